import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The screen, the loop, the keys, the clock and the state that the other classes read. Every
 * member is static: the other classes reach them as Game.x.
 */
public final class Game extends Canvas implements Runnable {

    // Screens of the flow
    static final int SCREEN_LOADING = 0;
    static final int SCREEN_MENU = 1;
    static final int SCREEN_PLAY = 2;
    static final int SCREEN_RESULT = 3;
    static final int FRAME_MS = 50;
    // The pieces' speeds count per tenth of a second: their physics runs ten steps of time to a
    // real one (sideways 20 to 92 px/s, gravity 400 px/s^2)
    static final int PHYSICS_RATE = 10;
    /**
     * It is negative because the world's y runs up; it is 3 px per tenth of a second.
     */
    static final int FALL_SPEED = -FixedMath.intToFixed(3);

    // Resource packs and the entries of pack /0
    static final String PACK_TABLES = "/0";
    static final int ENTRY_SIN = 0;
    static final int ENTRY_TAN = 1;
    static final int ENTRY_SQRT = 2;
    static final int ENTRY_SHEET_TABLE = 3;
    // Bytes per sheet row of tableBytes
    static final int SHEET_ROW = 9;

    static GloftWOBL midlet;
    static int screen = SCREEN_LOADING;
    static int menuRow;
    static int menuMode;
    static int menuStage;
    static boolean running = true;

    // Clock
    static long lastFrameMs;
    // The last frame's length: in milliseconds, and in fixed-point milliseconds
    static int frameTime = FRAME_MS;
    static int frameStep = FixedMath.intToFixed(FRAME_MS * PHYSICS_RATE);
    static long ticks;

    // Keys: bit masks of held keys, and of keys pressed since the last frame
    static int keysHeld;
    static int keysPressed;
    static int keysLatched;
    static int lastKey;

    // Screen and drawing
    // The width in fixed point, as the pieces measure it; the height in pixels
    static int screenWidth = FixedMath.intToFixed(240);
    static int screenHeight = 320;
    static Graphics graphics;
    static int[] pixelBuffer = new int[240 * 320];
    static Sprite[] sheets;
    static byte[] tableBytes;
    static int drawMode;

    // Stage set-up
    static int gameMode;
    static int mode;
    static int levelNumber;
    // The stages of the mode being played (their indexes in the table) and the one played
    static int stageIndex;
    static Vector stageList = new Vector();
    static Vector allStages = new Vector();
    static String levelName = "";
    static int[] settings = new int[16];
    static int[] levelConfig = new int[8];
    static int[] levelFlags = new int[16];
    static int[] options = new int[4];
    static int[] tutorialFlags = new int[64];
    static int[][] stats = new int[8][2];
    static int[][] scoreTable = new int[6][2];
    static int physicsMode;
    static int gameState;
    static int phase;
    static int endState;
    static int result;
    static int resultState;
    static int resultTimer;
    static int resumeIndex;
    static boolean levelDone;
    static boolean stageCleared;
    static boolean soloPlay;
    static boolean bonusMode;
    static boolean mergeEnabled;
    static boolean matchSimilar;
    static boolean holdAll;
    static boolean fastDrop;
    static boolean swapLocked;
    static boolean paused;
    static boolean frozen;
    static boolean outroActive;
    static boolean explosiveHit;
    static boolean forceLand;

    // Score and lives
    static int score;
    static int totalScore;
    static int remainingLives;
    static int energy;
    static int maxEnergy = 100000;
    static int tutorialStep;
    static int tutorialPage;
    static int bonusCount;
    static int finishCount;
    static int lostCount;
    static int rescued;
    static int limitCount;
    static int droppedCount;
    static int missCount;
    static int coverage;
    static int bestRecord;
    static int comboTimer;
    static boolean comboReached;
    static long bonusTime;
    static long bonusDuration;
    static long countdown;
    static boolean timerRunning;
    static int roundFlag;
    static int speedPercent = 100;
    static int slowStep = 20;
    static int fastStep = 20;

    // Lists of pieces
    static Vector placedActors = new Vector();
    static Vector baseActors = new Vector();
    static Vector movingActors = new Vector();
    static Vector ammoQueue = new Vector();
    static Vector groups = new Vector();
    static Vector resultList = new Vector();
    static Vector removedActors = new Vector();
    static Vector goalBoxes = new Vector();
    static Vector scalePans = new Vector();
    static Vector platforms = new Vector();
    static Vector actors = new Vector();
    static Actor2 currentPiece;
    static boolean groupsDirty;
    static boolean groupHintShown;

    // Characters
    static Actor[] players = new Actor[2];
    static Actor station;
    static Actor nextStation;
    static Actor carrier;
    static Actor holder;
    static Actor partner;
    static Actor marker;
    static Actor indicator;
    static Actor exitTarget;
    static Actor bonusTarget;
    static Actor energyEffect;
    static Actor scoreEffect;
    static Actor banner;

    // Field geometry, all fixed point
    static int bottomLine;
    static int scrollX;
    static int scrollY;
    static int cameraX = -FixedMath.intToFixed(120);
    static int cameraY = FixedMath.intToFixed(260);
    static int cameraOffset;
    static int cameraLeft;
    static int cameraRight;
    static int cameraShift;
    static int lastCameraX;
    static int homeY;
    static final int FOLLOW_TOP = FixedMath.intToFixed(160);
    static boolean cameraFollow = true;
    static int floorY = FixedMath.intToFixed(246);
    static int focusX = FixedMath.intToFixed(120);
    static int focusY;
    static int spawnGap = FixedMath.intToFixed(30);
    static int spawnRangeX = FixedMath.intToFixed(80);
    static int spawnRangeY = FixedMath.intToFixed(20);
    static int slideSpeed = FixedMath.intToFixed(2);
    static int guideOffset;
    static int guideTarget = 260;
    static boolean guidesVisible;
    static int revealLimit = 220;
    static int revealRange = FixedMath.intToFixed(200);
    static int arrowSet;

    // Effects and events
    static long reverseStartTime;
    static long windStartTime;
    static boolean windLeft;
    static long idleStart;
    static int idleTicks;
    static int shakeTimer;
    static int warningTimer;
    static int pendingEvents;
    static int popupState;
    static boolean inputEnabled = true;
    static boolean aimVisible;
    static boolean introShown;
    static boolean hintA;
    static boolean hintB;
    static boolean hintShown;
    static boolean launchReady;
    static boolean noticePending;
    static boolean switched;
    static boolean showArrow;
    static boolean showMarker;
    static boolean flashingEnabled = true;
    static boolean hudVisible = true;
    static int message = -1;
    static long messageTime;
    static int hint = -1;
    static int track = -1;

    // Score popups: a ring of ten
    static int popupIndex;
    static int lastPopup;
    static int[] popupX = new int[10];
    static int[] popupY = new int[10];
    static int[] popupValues = new int[10];
    static long[] popupTimes = new long[10];
    static int[] popupLife = new int[10];

    static Random random = new Random();

    public Game(GloftWOBL midlet) {
        Game.midlet = midlet;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        // The loop starts only after the canvas is current; until loading ends the screen stays at
        // SCREEN_LOADING, which draws only black.
        new Thread(this).start();
    }

    public void run() {
        try {
            loadResources();
        } catch (Exception e) {
            // A failed load still goes on to the menu, with whatever sheets were loaded.
            e.printStackTrace();
        }
        screen = SCREEN_MENU;
        lastFrameMs = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            tick(start);
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                // The thread sleeps at least 5 ms even after a frame that overran, so the key and
                // paint events still get time. For example, a 30 ms frame sleeps 20 ms.
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread.
                return;
            }
        }
    }

    /** One frame: the clock, the keys and the screen's update. */
    static void tick(long now) {
        // The frame length is clamped to 1..200 ms, so a long stall moves the pieces at most 200
        // ms worth and a zero-length frame still moves them.
        frameTime = (int) Math.min(200L, Math.max(1L, now - lastFrameMs));
        // For example, a 50 ms frame gives intToFixed(500): ten physics time steps per real one.
        frameStep = FixedMath.intToFixed(frameTime * PHYSICS_RATE);
        lastFrameMs = now;
        ticks++;
        synchronized (Game.class) {
            // The key thread ORs into keysLatched; copying and clearing it under the same lock
            // means a press that arrives between the two steps is never lost.
            keysPressed = keysLatched;
            keysLatched = 0;
        }
        if (screen == SCREEN_MENU) {
            updateMenu();
        } else if (screen == SCREEN_PLAY) {
            updatePlay();
        } else if (screen == SCREEN_RESULT) {
            // resultTimer is counted down only while resultState is 1, because the && skips the
            // subtraction otherwise.
            if (resultState == 1 && (resultTimer -= frameTime) > 0) {
                // After a release the play runs on for resultTimer ms under the result (the pans settle)
                updatePlay();
            } else if ((wasKeyPressed(8208) || wasKeyPressed(65538)) && (!outroActive || banner == null)) {
                leaveResult();
            }
        }
    }

    protected void paint(Graphics g) {
        draw(g);
    }

    /** Draws the screen; the characters' animations advance as they are drawn. */
    static void draw(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (screen == SCREEN_MENU) {
            drawMenu(g);
        } else if (screen == SCREEN_PLAY || screen == SCREEN_RESULT) {
            drawPlay(g);
            if (screen == SCREEN_RESULT && (!outroActive || banner == null)) {
                drawResult(g);
            }
        }
    }

    // ---- keys ----

    /** The bit of a phone key; the masks that the pieces test are a key and its alias. */
    static int keyBit(int keyCode, int action) {
        // Number keys are matched before game actions, so a number key keeps its own bit even
        // where the device also maps it to an action; masks such as 1025 then test both.
        switch (keyCode) {
            case KEY_NUM0: return 1 << 8;
            case KEY_NUM1: return 1 << 9;
            case KEY_NUM2: return 1 << 10;
            case KEY_NUM3: return 1 << 11;
            case KEY_NUM4: return 1 << 12;
            case KEY_NUM5: return 1 << 13;
            case KEY_NUM6: return 1 << 14;
            case KEY_NUM7: return 1 << 15;
            case KEY_NUM8: return 1 << 16;
            case KEY_NUM9: return 1 << 17;
            case KEY_STAR: return 1 << 18;
            case KEY_POUND: return 1 << 19;
            case -6: return 1 << 24;
            case -7: return 1 << 20;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 1 << 1;
            case LEFT: return 1 << 2;
            case RIGHT: return 1 << 3;
            case FIRE: return 1 << 4;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode, actionOf(keyCode));
        synchronized (Game.class) {
            keysHeld |= bit;
            keysLatched |= bit;
        }
        lastKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode, actionOf(keyCode));
        // Only the held bit is cleared, so a press released within the same frame still counts as
        // pressed.
        synchronized (Game.class) {
            keysHeld &= ~bit;
        }
    }

    private int actionOf(int keyCode) {
        try {
            // getGameAction throws for a code that is no key; 0 then maps to no bit.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean wasKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    static void pressKey(int bit) {
        keysLatched |= 1 << bit;
    }

    // ---- clock ----

    static long currentTime() {
        return System.currentTimeMillis();
    }

    static long randomSeed() {
        return System.currentTimeMillis();
    }

    static boolean isPaused() {
        return paused;
    }

    // ---- coordinates: world values are fixed point, screen values pixels ----

    static int toScreenX(int x) {
        // At the home view (cameraX at -120 px) world x 0 is drawn at the screen's left edge.
        return FixedMath.roundFixed(x + cameraX) + 120;
    }

    /** The world's y runs up from the bottom of the play area. */
    static int toScreenY(int y) {
        // The play area's bottom is screen row 260: with no scroll, world y of 10 px is drawn at
        // row 250.
        return 260 - FixedMath.roundFixed(y + scrollY);
    }

    /**
     * The inverse of toScreenX, apart from rounding.
     */
    static int toWorldX(int x) {
        return FixedMath.intToFixed(x - 120) - cameraX;
    }

    static int toWorldY(int y) {
        return FixedMath.intToFixed(260 - y) - scrollY;
    }

    // ---- loading ----

    static void loadingTick() {
    }

    /**
     * Loads the maths tables and the sheet table from pack /0, then every sheet record, then every
     * sheet's images. A pack is reopened only when a row names another one.
     */
    static void loadResources() throws Exception {
        if (!FixedMath.loadResource(PACK_TABLES)) {
            throw new Exception(PACK_TABLES);
        }
        FixedMath.loadTables(ENTRY_SIN, ENTRY_TAN, ENTRY_SQRT);
        tableBytes = FixedMath.readEntry(ENTRY_SHEET_TABLE);
        FixedMath.closeResource();
        reserveBuffer(0);
        // Each row is SHEET_ROW bytes: the pack number, the record's entry (read unsigned), and a
        // value passed on with the sheet's images. Trailing bytes short of a full row are ignored.
        sheets = new Sprite[tableBytes.length / SHEET_ROW];
        int packNumber = -1;
        for (int k = 0; k < sheets.length; k++) {
            int row = k * SHEET_ROW;
            // The pack is reopened only when the number changes, so the rows of one pack should be
            // listed together; a pack that comes back after another is opened again.
            if (tableBytes[row] != packNumber) {
                packNumber = tableBytes[row];
                String pack = "/" + packNumber;
                if (!FixedMath.loadResource(pack)) {
                    throw new Exception(pack);
                }
            }
            byte[] record = FixedMath.readEntry(tableBytes[row + 1] & 0xFF);
            if (record == null) {
                // A missing record leaves its sheet null; the image pass and drawAnim both skip
                // null sheets.
                continue;
            }
            sheets[k] = new Sprite();
            sheets[k].load(record, 0, 0, -1);
            loadingTick();
        }
        FixedMath.closeResource();
        // Each cell is a region of one image per palette, so every sheet needs its images
        for (int k = 0; k < sheets.length; k++) {
            if (sheets[k] != null) {
                sheets[k].loadResourceImages(k, tableBytes[k * SHEET_ROW + 2]);
            }
        }
        FixedMath.closeResource();
    }

    static Image makeImage(byte[] data, int index) {
        return Image.createImage(data, 0, data.length);
    }

    static void reserveBuffer(int mode) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[240 * 320];
        }
    }

    // ---- sound ----

    /** Plays a sound effect; -1 stops the effect that plays. */
    static void playSound(int id, int loops) {
        if (id < 0) {
            return;
        }
        try {
            InputStream in = Game.class.getResourceAsStream("/s" + id + ".wav");
            if (in != null) {
                Player p = Manager.createPlayer(in, "audio/x-wav");
                // A loop count below 1 plays the sound once; a missing file or a player error is
                // silently ignored.
                p.setLoopCount(loops < 1 ? 1 : loops);
                p.start();
            }
        } catch (Exception e) {
        }
    }

    static void setTrack(int id) {
        track = id;
        playSound(id, 1);
    }

    // ---- drawing helpers ----

    /** Plays an animation by its frame durations, time counted in frames. */
    static void drawAnim(int sheet, int anim, long time, int x, int y) {
        Sprite s = sheets == null ? null : sheets[sheet];
        if (s == null || graphics == null) {
            return;
        }
        int total = s.getGroupTotal(anim);
        // An empty animation is skipped, which also avoids the modulo by zero below.
        if (total <= 0) {
            return;
        }
        // The time wraps over the animation's total length, so the animation loops.
        s.drawGroupEntry(graphics, anim, s.findGroupIndex(anim, (int) (time % total)), x, y, 0);
    }

    static void drawPanel(int sheet, int anim, int x, int y, int w, int h) {
        graphics.setColor(0x202040);
        graphics.fillRect(x, y, w, h);
    }

    static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        if (!alpha) {
            g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
            return;
        }
        // The emulator's drawRGB drops the alpha; an image made of the pixels keeps it
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            // Only w of each scan-long row is copied, giving a tightly packed w x h image.
            System.arraycopy(rgb, offset + row * scan, pixels, row * w, w);
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawWorldLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2));
    }

    static void showPopup(int sheet, int anim, int time, int x, int y, int count) {
        // The index moves before the write, so the first popup goes in slot 1, and the eleventh
        // one overwrites the oldest.
        popupIndex = (popupIndex + 1) % 10;
        popupX[popupIndex] = x;
        // The y is kept in world units so the popup moves with the scroll; the x stays in screen
        // pixels.
        popupY[popupIndex] = toWorldY(y);
        popupValues[popupIndex] = -anim;
        popupTimes[popupIndex] = ticks;
        popupLife[popupIndex] = time;
    }

    static void showMessage(int id) {
        message = id;
        messageTime = currentTime();
    }

    static void showHint(int id) {
        hint = id;
        messageTime = currentTime();
    }

    // ---- the flow ----

    static final int[] MODES = {0, 1, 2, 3, 4};
    // How a stage moves its pieces
    static final int RULE_DROP = 0;
    static final int RULE_STATION = 1;
    static final int RULE_THROW = 2;
    static final int RULE_PLATFORM = 3;

    static int rule;
    static int targetHeight;
    static int spawnX = FixedMath.intToFixed(120);
    static int spawnY = FixedMath.intToFixed(230);
    static int pieceKinds = 8;
    // The sheet of the banner; the half size of a piece's image that the coverage reads
    static final int BANNER_SHEET = 10;
    static final int SPRITE_HALF = 48;

    static void updateMenu() {
        // 1025 is bit 10 (KEY_NUM2) with bit 0 (UP).
        if (wasKeyPressed(1025)) {
            menuRow = 0;
        }
        if (wasKeyPressed(1 << 1 | 1 << 16)) {
            menuRow = 1;
        }
        // 36868 is bits 15, 12 and 2 (KEY_NUM7, KEY_NUM4, LEFT); 147464 is bits 17, 14 and 3
        // (KEY_NUM9, KEY_NUM6, RIGHT).
        int step = wasKeyPressed(36868) ? -1 : wasKeyPressed(147464) ? 1 : 0;
        if (menuRow == 0 && step != 0) {
            // Adding MODES.length keeps the modulo from going negative: mode 0 stepped by -1 gives
            // (0 - 1 + 5) % 5 = 4. A mode change goes back to the first stage.
            menuMode = (menuMode + step + MODES.length) % MODES.length;
            menuStage = 0;
        } else if (step != 0) {
            // With no stages in the mode the upper bound is -1, and the max brings the row back to
            // 0.
            menuStage = Math.max(0, Math.min(stagesOf(MODES[menuMode]).size() - 1, menuStage + step));
        }
        if (wasKeyPressed(8208)) {
            startGame(MODES[menuMode], menuStage);
        }
    }

    /** Reads the stage table: one stage a block, "stage ID MODE" up to "end". */
    static Vector stageTable() {
        // The table is read once and kept; a failed read leaves it empty, and the next call tries
        // again.
        if (allStages.size() == 0) {
            try {
                InputStream in = Game.class.getResourceAsStream("/stages");
                StringBuffer text = new StringBuffer();
                for (int c = in.read(); c >= 0; c = in.read()) {
                    // Each byte becomes one char, so the file is read as single-byte text.
                    text.append((char) c);
                }
                in.close();
                Vector block = null;
                int start = 0;
                String all = text.toString();
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end).trim();
                    start = end + 1;
                    // trim also removes a trailing carriage return; lines before the first "stage"
                    // line belong to no block and are dropped.
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    if (line.startsWith("stage")) {
                        block = new Vector();
                        allStages.addElement(block);
                    }
                    if (block != null) {
                        block.addElement(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allStages;
    }

    static Vector stagesOf(int chosenMode) {
        Vector found = new Vector();
        Vector all = stageTable();
        for (int i = 0; i < all.size(); i++) {
            // The first line of a block is its stage line, and its second number is the mode; a
            // stage line with fewer than two numbers throws here.
            int[] head = numbers((String) ((Vector) all.elementAt(i)).elementAt(0));
            if (head[1] == chosenMode) {
                // The entries are indexes into the stage table, not the blocks themselves.
                found.addElement(new Integer(i));
            }
        }
        return found;
    }

    /** The whole numbers of a line, after its first word. */
    static int[] numbers(String line) {
        Vector values = new Vector();
        // A line without a space has no numbers. Runs of spaces are skipped, tabs are not
        // separators, and a word that is not a number throws: "queue 3 1  5 2" gives {3, 1, 5, 2}.
        int i = line.indexOf(' ');
        while (i >= 0 && i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int end = line.indexOf(' ', i);
            if (end < 0) {
                end = line.length();
            }
            if (end > i) {
                values.addElement(new Integer(Integer.parseInt(line.substring(i, end))));
            }
            i = end;
        }
        int[] out = new int[values.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = ((Integer) values.elementAt(k)).intValue();
        }
        return out;
    }

    static void startGame(int chosenMode, int stage) {
        gameMode = chosenMode;
        ItemIdTable.applyMode();
        score = 0;
        totalScore = 0;
        remainingLives = 3;
        energy = maxEnergy;
        stageList = stagesOf(chosenMode);
        loadStage(stage);
        screen = SCREEN_PLAY;
    }

    static boolean isLastStage() {
        // An empty list counts as the last stage as well.
        return stageIndex >= stageList.size() - 1;
    }

    static boolean isEndless() {
        return targetHeight == 0 && levelConfig[1] == 0;
    }

    /** Loads stage index of the mode's stages: its settings, its pieces and its characters. */
    static void loadStage(int index) {
        stageIndex = index;
        Vector block = (Vector) stageTable().elementAt(((Integer) stageList.elementAt(index)).intValue());
        placedActors.removeAllElements();
        baseActors.removeAllElements();
        movingActors.removeAllElements();
        ammoQueue.removeAllElements();
        groups.removeAllElements();
        resultList.removeAllElements();
        removedActors.removeAllElements();
        goalBoxes.removeAllElements();
        scalePans.removeAllElements();
        platforms.removeAllElements();
        actors.removeAllElements();
        Actor2.releasedBodies.removeAllElements();
        Actor2.releasePending = false;
        Actor2.releasedCount = 0;
        Actor2.releaseStage = 0;
        Actor2.dropLocked = false;
        Actor2.recordPiece = null;
        Actor2.lastDropped = null;
        Actor2.fallSpeed = FALL_SPEED;
        Actor2.swaySpeed = 100;
        // Outlines, hint pieces and the dark mask of the stage
        Actor2.allocateBuffers();
        Actor2.targetPolygonCount = 0;
        Actor2.revealY = 0;
        Actor2.animRunning = false;
        Actor2.cachedCoverage = 0;
        Actor2.pendingBonus = 0;
        Actor2.partsTimer = 0;
        Actor2.parts = null;
        Actor2.darkStage = false;
        Actor2.inputEnabled = false;
        Actor2.groundBody = null;
        guidesVisible = false;
        drawMode = 0;
        banner = null;
        outroActive = false;
        settings = new int[16];
        levelConfig = new int[8];
        levelFlags = new int[16];
        stats = new int[8][2];
        currentPiece = null;
        levelDone = false;
        stageCleared = false;
        result = 0;
        resultState = 0;
        paused = false;
        frozen = false;
        rule = RULE_DROP;
        mergeEnabled = false;
        bonusMode = false;
        matchSimilar = false;
        soloPlay = false;
        targetHeight = 0;
        missCount = 0;
        launchReady = false;
        bonusCount = 0;
        rescued = 0;
        cameraX = -FixedMath.intToFixed(120);
        // The side edges of the stage's play area about its home view: a chain stage opens with
        // its scroll past one and pans on past the other
        cameraLeft = cameraX + Actor2.MIN_X;
        cameraRight = cameraX + Actor2.MAX_X;
        scrollY = 0;
        bottomLine = FixedMath.intToFixed(10);
        Actor2.leanGauge = 524288;
        Actor2.swayEnabled = 0;
        lastCameraX = cameraX;
        players[0] = hand(0);
        players[1] = hand(1);
        station = character(3);
        nextStation = character(3);
        carrier = character(4);
        marker = character(5);
        partner = character(6);
        indicator = character(7);
        bonusTarget = character(8);
        exitTarget = character(9);
        energyEffect = effect();
        scoreEffect = effect();
        // The carrier rides the piece that it takes over
        carrier.mode = 14;
        actors.addElement(carrier);
        // Lines are read in order, and some rely on earlier ones: "bubble" needs a queued piece
        // before it, "station" needs a placed piece before it, and the first base line sets the
        // home view.
        for (int i = 0; i < block.size(); i++) {
            String line = (String) block.elementAt(i);
            int[] v = numbers(line);
            if (line.startsWith("stage")) {
                levelNumber = v[0];
                // The stage line overrides the mode chosen in the menu; without a third number the
                // rule is RULE_DROP.
                gameMode = v[1];
                rule = v.length > 2 ? v[2] : RULE_DROP;
            } else if (line.startsWith("settings")) {
                // A line with more numbers than the array holds (16 here, 8 for config) throws.
                System.arraycopy(v, 0, settings, 0, v.length);
            } else if (line.startsWith("config")) {
                System.arraycopy(v, 0, levelConfig, 0, v.length);
            } else if (line.startsWith("flags")) {
                System.arraycopy(v, 0, levelFlags, 0, v.length);
            } else if (line.startsWith("goal")) {
                targetHeight = FixedMath.intToFixed(v[0]);
                // The numbers after the height fill the goal station's params, at most 16 of them.
                System.arraycopy(v, 1, station.params, 0, v.length - 1);
            } else if (line.startsWith("base") || line.startsWith("pan")) {
                Actor2 piece = piece(v[0], v.length > 3 ? v[3] : 0, v[1], v[2]);
                piece.status = 3;
                piece.visible = true;
                piece.solid = false;
                baseActors.addElement(piece);
                placedActors.addElement(piece);
                if (line.startsWith("pan")) {
                    // The balance's pans, left first: updateBalance tilts the beam by their heights
                    scalePans.addElement(piece);
                }
            } else if (line.startsWith("queue")) {
                for (int k = 0; k + 1 < v.length; k += 2) {
                    ammoQueue.addElement(new Actor2(new int[2], v[k], v[k + 1]));
                }
            } else if (line.startsWith("bubble")) {
                // A pickup of effect EVENT rides the piece queued last
                Actor2 carried = (Actor2) ammoQueue.lastElement();
                Actor a = new Actor(25, 0);
                a.mode = 5;
                a.params = new int[16];
                a.event = v[0];
                a.target = carried;
                a.state = 1;
                carried.ridingPlatform = a;
                actors.addElement(a);
            } else if (line.startsWith("sway")) {
                Actor2.swayEnabled = 1;
                Actor2.swayStartHeight = FixedMath.intToFixed(v[0]);
                Actor2.baseBoost = FixedMath.intToFixed(v[1]);
            } else if (line.startsWith("kinds")) {
                pieceKinds = v[0];
            } else if (line.startsWith("bonus")) {
                place(bonusTarget, v[0], v[1]);
            } else if (line.startsWith("exit")) {
                place(exitTarget, v[0], v[1]);
            } else if (line.startsWith("groups")) {
                mergeEnabled = v[0] != 0;
                bonusMode = v.length > 1 && v[1] != 0;
                matchSimilar = v.length > 2 && v[2] != 0;
            } else if (line.startsWith("solo")) {
                soloPlay = true;
            } else if (line.startsWith("outline") || line.startsWith("forbid")) {
                // shape[0] holds the vertex count (pairs of numbers) and the coordinates follow;
                // an odd trailing number is copied but not counted.
                int[] shape = Actor2.rawPolygons[Actor2.rawPolygonCount++];
                shape[0] = v.length / 2;
                System.arraycopy(v, 0, shape, 1, v.length);
                if (line.startsWith("outline")) {
                    // Only polygons up to the last outline count as targets, so a block lists its
                    // outlines before its forbidden areas.
                    Actor2.targetPolygonCount = Actor2.rawPolygonCount;
                }
            } else if (line.startsWith("hints")) {
                Actor2.partsTimer = v[0];
                // After the timer, each group of four numbers is a kind and its three placement
                // values; rawPartKinds[0] counts the kinds, which start at index 1. An incomplete
                // last group is dropped.
                for (int k = 1; k + 3 < v.length; k += 4) {
                    Actor2.partPlacements[3 * Actor2.rawPartKinds[0]] = v[k + 1];
                    Actor2.partPlacements[3 * Actor2.rawPartKinds[0] + 1] = v[k + 2];
                    Actor2.partPlacements[3 * Actor2.rawPartKinds[0] + 2] = v[k + 3];
                    Actor2.rawPartKinds[++Actor2.rawPartKinds[0]] = v[k];
                }
            } else if (line.startsWith("dark")) {
                Actor2.darkStage = true;
            } else if (line.startsWith("drawmode")) {
                drawMode = v[0];
            } else if (line.startsWith("station")) {
                // The timed station stands by the last base, the stand of its pieces: params 15
                // counts the stand, so it stays placed but is no base
                Actor a = character(v[1]);
                a.mode = v[0];
                // The station's position is used as written, unlike an "actor" line, whose
                // position is converted to fixed point.
                a.posX = v[2];
                a.posY = v[3];
                System.arraycopy(v, 4, a.params, 0, Math.min(16, v.length - 4));
                a.target = (Actor2) placedActors.lastElement();
                baseActors.removeElement(a.target);
                a.bodies = new Actor2[]{a.target};
                a.setState(6, 5);
                a.delay = a.params[7];
                // Before any station line the station is the plain character made above (mode 2),
                // so the first station line always takes this else branch.
                if (station.mode == 9) {
                    // A second station of the chain waits for the first to leave
                    nextStation = a;
                } else {
                    station = a;
                    actors.addElement(marker);
                }
                actors.addElement(a);
            } else if (line.startsWith("actor")) {
                Actor a = new Actor(v[1], 0);
                a.mode = v[0];
                a.posX = FixedMath.intToFixed(v[2]);
                a.posY = FixedMath.intToFixed(v[3]);
                a.params = new int[16];
                System.arraycopy(v, 4, a.params, 0, Math.min(16, v.length - 4));
                a.target = currentPiece;
                // A platform's params are read as: start x, start y, unused, target x, target y,
                // radius.
                if (a.mode == 7) {
                    // A platform: its body starts at the first waypoint and heads for the second
                    a.target = piece(30, 0, a.params[0], a.params[1]);
                    a.targetX = a.params[3];
                    a.targetY = a.params[4];
                    a.radius = a.params[5];
                    platforms.addElement(a);
                }
                a.piece = piece(0, 0, v[2], v[3]);
                if (a.mode == 16 || a.mode == 17) {
                    // The lane carrier comes in with its opening animation
                    a.setState(0, 10);
                } else if (a.mode == 18) {
                    // The mascot comes in with its opening animation, then jumps onto the top
                    a.setState(-1, 10);
                }
                actors.addElement(a);
            }
        }
        if (levelNumber == 56) {
            // The grouping hint waits for the first piece that joins a group
            tutorialPage = 1;
        }
        // The view keeps the first base piece at its home point
        if (placedActors.size() > 0) {
            // This is the first base in the block's order, and the view is homed on it.
            Actor2.homeBaseX = ((Actor2) placedActors.elementAt(0)).pos[0];
            Actor2.targetY = homeY = ((Actor2) placedActors.elementAt(0)).pos[1];
        }
        // The station's body is moved 400 px below the world's bottom; updatePoints at the end of
        // this set-up refreshes its outline.
        station.piece.pos[1] = -FixedMath.intToFixed(400);
        if (Actor2.rawPolygonCount > 0) {
            // A silhouette stage: the outlines sit on the base, drawn as guides and as an overlay
            Actor2.buildPolygonData();
            Actor2.buildColorGrid();
            Actor2.origin = new int[]{FixedMath.intToFixed(SPRITE_HALF), -FixedMath.intToFixed(SPRITE_HALF)};
            guidesVisible = true;
        }
        if (Actor2.darkStage) {
            // A dark stage: the star mask, then the bands close in behind the banner
            Actor2.buildStarMask();
            banner = newBanner();
        }
        station.piece.updatePoints();
        // The throwers stand still at the sides while the piece is aimed
        if (rule == RULE_THROW) {
            players[0].mode = 2;
            players[1].mode = 2;
        }
        Actor2.leftPlayer = players[0];
        Actor2.rightPlayer = players[1];
        Actor.beforeFirstLanding = true;
        Actor.owner = null;
        Actor2.initDivider();
        Actor2.findTopPiece();
        // The first piece is dealt only after the queue, the platforms and the hands are set,
        // because nextPiece reads all three.
        nextPiece();
    }

    static Actor hand(int side) {
        Actor a = new Actor(1, 5);
        a.side = side;
        a.params = new int[16];
        return a;
    }

    /** The banner in the middle of the play area, starting with animation 10. */
    static Actor newBanner() {
        Actor a = character(BANNER_SHEET);
        a.setAnim(10, 0);
        a.posX = 120;
        a.posY = 130;
        return a;
    }

    static Actor character(int kind) {
        Actor a = new Actor(kind, 0);
        a.params = new int[16];
        a.mode = 2;
        a.piece = piece(0, 0, -400, -400);
        a.target = a.piece;
        a.bodies = new Actor2[]{a.piece};
        return a;
    }

    /** The energy or score effect that a pickup starts: it homes on its gauge in screen pixels. */
    static Actor effect() {
        Actor a = new Actor(20, 0);
        a.mode = 11;
        a.params = new int[16];
        actors.addElement(a);
        return a;
    }

    /** Puts a character's body at pixel (x, y) of the world. */
    static void place(Actor a, int x, int y) {
        a.piece.pos[0] = FixedMath.intToFixed(x);
        a.piece.pos[1] = FixedMath.intToFixed(y);
        a.piece.updatePoints();
    }

    /** A piece of the kind and colour at pixel (x, y) of the world. */
    static Actor2 piece(int kind, int color, int x, int y) {
        Actor2 p = new Actor2(new int[]{FixedMath.intToFixed(x), FixedMath.intToFixed(y)}, kind, color);
        p.heading = FixedMath.intToFixed(Actor2.START_ANGLES[kind % Actor2.START_ANGLES.length]);
        p.updatePoints();
        p.hull = p.getBounds();
        return p;
    }

    /** Puts the next piece of the queue at the top, in the hands. */
    static void nextPiece() {
        Actor2 p;
        if (ammoQueue.size() > 0) {
            p = (Actor2) ammoQueue.elementAt(0);
            ammoQueue.removeElementAt(0);
        } else {
            // Stage-queued pieces come first; after them pieces are random, of a kind below
            // pieceKinds and a colour 0 to 3.
            p = new Actor2(new int[2], random.nextInt(pieceKinds), colorIndex());
        }
        // The queue is refilled so that it is never empty after a deal: the piece after this one
        // always exists.
        if (ammoQueue.size() == 0) {
            ammoQueue.addElement(new Actor2(new int[2], random.nextInt(pieceKinds), colorIndex()));
        }
        p.pos = new int[]{spawnX, spawnY};
        p.heading = FixedMath.intToFixed(Actor2.START_ANGLES[p.kind % Actor2.START_ANGLES.length]);
        FixedMath.setVector(p.vel, 0, Actor2.fallSpeed);
        p.status = 0;
        p.updatePoints();
        p.hull = p.getBounds();
        movingActors.addElement(p);
        currentPiece = p;
        if (rule == RULE_PLATFORM) {
            // The piece rides the first platform, which holds it ready to throw
            Actor first = (Actor) platforms.elementAt(0);
            p.ridingPlatform = first;
            // One flag per character, sized to the characters as they are at this deal.
            p.belowFlags = new int[actors.size()];
            first.setState(1, 6);
        } else {
            players[0].setState(1, 0);
            players[1].setState(1, 0);
        }
        // In the dark the light glides to the new piece, which waits until it is there
        Actor2.groundBody = p;
        Actor2.inputEnabled = true;
    }

    static int colorIndex() {
        return random.nextInt(4);
    }

    /** The piece's turn is over; the next one comes once it has settled or gone (updatePlay). */
    static void resetTurn() {
    }

    /** A piece's turn is over: settled, or lost past the limit, when it leaves the moving pieces. */
    static void registerActor(Actor2 piece) {
        if (piece.status == 4) {
            movingActors.removeElement(piece);
            removedActors.addElement(piece);
            lostCount++;
            if (gameMode == 1) {
                // A piece lost in the lane round (mode 1) is a miss; past the limit modes 1 and 2 skip the loss track
                missCount++;
            }
        }
    }

    /** The hands come back for the piece that is taken back. */
    static void recallHands() {
        players[0].setState(1, 0);
        players[1].setState(1, 0);
    }

    /** The hands let the piece go. */
    static void launchPiece() {
        players[0].setState(3, 4);
        players[1].setState(3, 4);
    }

    static boolean isReplay() {
        return false;
    }

    static boolean canSlide() {
        return levelConfig[2] != 0;
    }

    static boolean slideRight() {
        return levelConfig[2] > 0;
    }

    static void changeSpeed(int percent) {
        // The change adds up over calls and never drops below 20%: at 100 a change of -50 gives
        // 50, which halves the fall speed.
        speedPercent = Math.max(20, speedPercent + percent);
        // Integer division truncates toward zero, so the negative speed can only get smaller in
        // size.
        Actor2.fallSpeed = FALL_SPEED * speedPercent / 100;
    }

    static void updateCombo(int step) {
        comboTimer = step;
    }

    static int countColor(int color) {
        int count = 0;
        // This assumes the base pieces are the first elements of placedActors, so only pieces
        // stacked on them are counted.
        for (int i = baseActors.size(); i < placedActors.size(); i++) {
            if (((Actor2) placedActors.elementAt(i)).colorIndex == color) {
                count++;
            }
        }
        return count;
    }

    static void setArrowSet(int set) {
        arrowSet = set;
    }

    static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    static int spriteWidth(int index) {
        return Actor2.images[index] == null ? 0 : Actor2.images[index].getWidth();
    }

    static int spriteHeight(int index) {
        return Actor2.images[index] == null ? 0 : Actor2.images[index].getHeight();
    }

    /** A one-shot animation of sheet at the world point (x, y). */
    static Actor spawnEffect(int sheet, int x, int y, int state, int anim) {
        Actor a = new Actor(sheet, anim);
        a.mode = 15;
        a.loop = false;
        // The position is converted to screen pixels once, so the effect does not follow later
        // scrolling.
        a.posX = toScreenX(x);
        a.posY = toScreenY(y);
        a.state = state;
        // Ahead of the characters: in mode 3 the hands mirror the last one
        actors.insertElementAt(a, 0);
        return a;
    }

    static void updatePlay() {
        // Bit 18 is KEY_STAR. Pausing stops only the view's follow and pan below; pieces and
        // characters keep updating.
        if (wasKeyPressed(1 << 18)) {
            paused = !paused;
        }
        // The piece in play moves with the camera's sideways shift since the last frame
        cameraShift = lastCameraX - cameraX;
        lastCameraX = cameraX;
        // The world y of the top of the play area; pieces below it by 260 px are lost
        cameraY = toWorldY(0);
        for (int i = 0; i < movingActors.size(); i++) {
            // A piece moves once a frame
            ((Actor2) movingActors.elementAt(i)).resting = false;
        }
        Actor lane = null;
        // Only a drop-rule stage has a lane carrier; if there are several, the last one in the
        // list is used.
        for (int i = 0; i < actors.size() && rule == RULE_DROP; i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.mode == 16 || a.mode == 17) {
                lane = a;
            }
        }
        if (lane != null && currentPiece.status == 0) {
            // The lane carrier carries the piece in play under its body until it drops it at a lane
            currentPiece.pos[0] = lane.posX;
            currentPiece.updatePoints();
        }
        // Going backwards keeps the unvisited indexes valid when a piece leaves movingActors
        // during its update; the size check stops the loop if more than one piece left at once.
        for (int i = movingActors.size() - 1; i >= 0 && i < movingActors.size(); i--) {
            Actor2 p = (Actor2) movingActors.elementAt(i);
            if (rule == RULE_DROP) {
                p.updateDropMode();
            } else if (rule == RULE_STATION) {
                p.updatePhysics();
            } else if (rule == RULE_THROW) {
                p.update2();
            } else {
                p.updateMovement();
            }
        }
        if (Actor2.releasePending && Actor2.releasedCount > 0) {
            Actor2.advanceRelease();
        }
        if (gameMode == 0 && settings[10] == 1) {
            // Each side's pieces rise or sink by the tilt, when the scroll below is applied
            Actor2.updateBalance();
        }
        if (!paused && placedActors.size() > 0) {
            if (isEndless()) {
                // Without a goal the view follows the tower: its top stays at FOLLOW_TOP or below
                Actor2 base = (Actor2) placedActors.elementAt(0);
                Actor2.targetY = Math.min(homeY, FOLLOW_TOP - (Actor2.recordHeight - base.pos[1]));
            }
            Actor2.updatePan();
            Actor2.applyScroll();
        }
        players[0].update();
        players[1].update();
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            // The drop key is 65538, KEY_NUM8 or DOWN.
            if ((a.mode == 16 || a.mode == 17) && a.state == 5 && wasKeyPressed(65538)) {
                // The lane carrier drops the piece while it pauses at a lane
                a.setState(6, a.mode == 16 ? 5 : 18);
                if (rule == RULE_DROP && currentPiece.status == 0) {
                    currentPiece.status = 1;
                }
            }
            a.update();
        }
        if (station.mode == 13) {
            updateStation();
        } else if (station.mode == 9) {
            updateStationChain();
        }
        Actor2.findTopPiece();
        // updatePlay also runs under the result screen while the pans settle; returning here keeps
        // a stage from ending, scoring and opening its result a second time.
        if (screen != SCREEN_PLAY) {
            return;
        }
        if (lane != null && (lane.state == 2 || lane.state == 5) && (missCount == 3 || targetHeight > 0 && Actor2.recordHeight >= targetHeight)) {
            // The third miss, or the goal, ends the lane round: the carrier walks to the middle as after its drop
            lane.setState(3, 6);
            lane.targetX = FixedMath.intToFixed(120);
            lane.targetY = lane.mode == 16 ? FixedMath.intToFixed(130) : Actor.baseY;
        } else if (lane != null && lane.state == 3 && lane.posX == lane.targetX && lane.posY == lane.targetY) {
            // There it shows its message; the stage is done unless by the third miss
            levelDone = missCount < 3;
            if (!levelDone) {
                showScreen(64);
                return;
            }
        } else if (lane == null && targetHeight > 0 && Actor2.recordHeight >= targetHeight) {
            levelDone = true;
        }
        // A rescue stage is done once its target of pieces is rescued
        if (rule == RULE_PLATFORM && levelConfig[0] > 0 && rescued >= levelConfig[0]) {
            levelDone = true;
        }
        if (levelDone) {
            // This runs once per stage, because showScreen below leaves the play screen and the
            // check above then returns early.
            score += 1000;
            if (guidesVisible) {
                measureCoverage();
            }
            if (isLastStage()) {
                // The ending: the banner runs its animations 10, 7 and 9 while the pieces' timers run
                outroActive = true;
                // A dark stage's bands open again first (drawPlay lets its mask go once they have)
                Actor2.stuck = false;
                Actor2.fadeProgress = 0;
                Actor2.scrollingLocked = false;
                banner = newBanner();
            }
            showScreen(64);
            return;
        }
        // The next piece comes once the last one has settled or is gone, and while a timed round runs
        if ((currentPiece == null || currentPiece.status >= 3 || !movingActors.contains(currentPiece)) && !Actor2.releasePending && !Actor2.dropLocked
                && (station.mode != 13 && station.mode != 9 || station.state == 1)) {
            nextPiece();
        }
        if (warningTimer > 0) {
            // Both timers count frames, not milliseconds.
            warningTimer--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
    }

    /** The share of the pieces inside the silhouette, from an image of each placed piece. */
    static int measureCoverage() {
        int size = 2 * SPRITE_HALF;
        int[] rgb = new int[size * size];
        for (int i = 0; i < placedActors.size(); i++) {
            Actor2 p = (Actor2) placedActors.elementAt(i);
            // A piece whose image is already made keeps it, so each piece is drawn at most once,
            // at the screen position it has at that call; kinds 14 and up get no image.
            if (p.kind >= 14 || p.sprite != null) {
                continue;
            }
            Image image = Image.createImage(size, size);
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, size, size);
            // The 96 x 96 image is centred on the piece: its screen point lands at (48, 48), so
            // vertices farther than 48 px from it are cut off.
            g.translate(SPRITE_HALF - toScreenX(p.pos[0]), SPRITE_HALF - toScreenY(p.pos[1]));
            // OR-ing 0x808080 keeps every channel at 128 or more, so a filled pixel can never be
            // pure black and be taken for the background in the pass below.
            g.setColor(p.color | 0x808080);
            fillPolygon(g, p.vertices);
            image.getRGB(rgb, 0, size, 0, 0, size, size);
            // Black background pixels become fully transparent (0) and every drawn pixel becomes
            // fully opaque, whatever alpha getRGB returned.
            for (int k = 0; k < rgb.length; k++) {
                rgb[k] = (rgb[k] & 0xFFFFFF) == 0 ? 0 : rgb[k] | 0xFF000000;
            }
            p.sprite = Image.createRGBImage(rgb, size, size, true);
        }
        return Actor2.computeCoverage();
    }

    /**
     * The timed station's round: its pieces stacked in time send it away, and the stage is done
     * once it has left; time up is a miss, and the third miss ends the run.
     */
    static void updateStation() {
        if (station.state == 1 && scoreTable[0][0] >= station.params[0]) {
            station.setState(5, 10);
        } else if (station.state == 1 && countdown == 0) {
            missCount++;
            noticePending = true;
            station.setState(6, -1);
        } else if (station.state == 8 && station.posX == -20) {
            levelDone = true;
        } else if (station.state == 2 && station.posX == station.targetX && station.posY == station.targetY) {
            showScreen(64);
        }
    }

    /**
     * The station chain: the first station starts its round, and once its pieces are stacked it
     * walks off and the next station takes over; when the last one's are stacked, it and the partner
     * pan the view on to the next stage.
     */
    static void updateStationChain() {
        // The station's score is the placed pieces minus one and minus params[15]: 7 placed with
        // params[15] at 2 gives 4.
        scoreTable[0][0] = placedActors.size() - 1 - station.params[15];
        if (stageIndex == stageList.size()) {
            // The last station's pan has stepped past the mode's last stage: the chain is done
            levelDone = true;
        } else if (station.state == 6) {
            station.setState(0, -1);
        } else if (station.state == 1 && scoreTable[0][0] >= station.params[0]) {
            if (station != nextStation && nextStation.mode == 9) {
                station.setState(8, 2);
                station.targetX = -20;
            } else {
                // Its sideways step is chosen afresh for the pan
                station.setState(2, -1);
                station.velX = 0;
                partner.state = 2;
            }
        }
    }

    static void showScreen(int id) {
        result = id;
        screen = SCREEN_RESULT;
    }

    static void leaveResult() {
        // A cleared stage goes on to the next; a failed one is replayed while lives remain;
        // otherwise play returns to the menu.
        if (levelDone && stageIndex + 1 < stageList.size()) {
            loadStage(stageIndex + 1);
            screen = SCREEN_PLAY;
        } else if (!levelDone && remainingLives > 0) {
            loadStage(stageIndex);
            screen = SCREEN_PLAY;
        } else {
            screen = SCREEN_MENU;
        }
    }

    // ---- drawing ----

    static void fillPolygon(Graphics g, int[] vertices) {
        // The layout is {count, x0, y0, x1, y1, ...}, in world fixed point.
        int count = vertices[0];
        int x0 = toScreenX(vertices[1]);
        int y0 = toScreenY(vertices[2]);
        // The polygon is filled as a fan of triangles from its first vertex, which fills convex
        // shapes correctly; with fewer than three vertices nothing is drawn.
        for (int i = 1; i + 1 < count; i++) {
            g.fillTriangle(x0, y0, toScreenX(vertices[1 + 2 * i]), toScreenY(vertices[2 + 2 * i]),
                    toScreenX(vertices[3 + 2 * i]), toScreenY(vertices[4 + 2 * i]));
        }
    }

    static void drawPolygon(Graphics g, int[] vertices) {
        int count = vertices[0];
        for (int i = 0; i < count; i++) {
            // The modulo joins the last vertex back to the first, so the outline is closed.
            int j = (i + 1) % count;
            g.drawLine(toScreenX(vertices[1 + 2 * i]), toScreenY(vertices[2 + 2 * i]),
                    toScreenX(vertices[1 + 2 * j]), toScreenY(vertices[2 + 2 * j]));
        }
    }

    static void drawMenu(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
        for (int row = 0; row < 2; row++) {
            int y = 110 + row * 60;
            g.setColor(row == menuRow ? 0xFFFF00 : 0x808080);
            g.fillTriangle(40, y + 10, 52, y, 52, y + 20);
            g.fillTriangle(200, y + 10, 188, y, 188, y + 20);
            // Row 0 shows the mode number and row 1 the stage, counted from 1.
            g.drawString(String.valueOf(row == 0 ? MODES[menuMode] : menuStage + 1), 120, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void drawPlay(Graphics g) {
        // Pieces and characters are clipped to the 260 px play area; the HUD is drawn below once
        // the clip is reset.
        g.setClip(0, 0, 240, 260);
        g.setColor(0x5080C0);
        g.fillRect(0, 0, 240, 260);
        g.setColor(0xFF0000);
        int line = toScreenY(bottomLine);
        g.drawLine(0, line, 240, line);
        if (guidesVisible) {
            Actor2.drawOverlay(g);
        }
        Actor2.clipToMask();
        drawPieces(g, placedActors);
        drawPieces(g, movingActors);
        if (rule == RULE_THROW) {
            bonusTarget.piece.draw(g);
            Actor2.drawTrajectory(g);
        }
        Actor2.drawOutlines();
        Actor2.drawParts();
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).render(g, true);
        }
        players[0].render(g, true);
        players[1].render(g, true);
        drawPopups(g);
        // The dark mask is drawn after the pieces and characters so that it covers them.
        Actor2.drawDarkMask();
        if (!Actor2.darkStage) {
            Actor2.updateOutro();
        } else if (!Actor2.stuck && Actor2.scrollingLocked) {
            // The dark stage's bands have opened again: the mask goes and the ending starts
            Actor2.darkStage = false;
            Actor2.scrollingLocked = false;
            banner = newBanner();
        }
        g.setClip(0, 0, 240, 320);
        drawPanel(0, -1, 0, 246, 240, 14);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(score), 4, 262, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(remainingLives), 236, 262, Graphics.TOP | Graphics.RIGHT);
        if (targetHeight > 0) {
            g.setColor(0xFFFF00);
            int goal = toScreenY(targetHeight);
            g.drawLine(0, goal, 240, goal);
        }
    }

    /** The score popups of the ring float up one pixel a frame while they live. */
    static void drawPopups(Graphics g) {
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 10; i++) {
            long age = ticks - popupTimes[i];
            if (popupLife[i] > 0 && age < popupLife[i] && popupValues[i] > 0 && popupValues[i] < 251658240) {
                g.drawString(String.valueOf(popupValues[i]), popupX[i], toScreenY(popupY[i]) - (int) age, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    static void drawPieces(Graphics g, Vector pieces) {
        for (int i = 0; i < pieces.size(); i++) {
            Actor2 p = (Actor2) pieces.elementAt(i);
            if (p.airborne) {
                // A piece that topples off tumbles: its outline follows the position that advanceRelease moves
                p.updatePoints();
            }
            if (p.vertices != null && p.vertices[0] > 0 && p.fading) {
                // A piece taken back fades out: its colours go over to the sky's as fadeLevel runs down from 4096
                int color = p.color;
                int light = p.lightColor;
                // The faded colours last only for this draw; the piece's own colours are restored
                // right after.
                p.color = fade(color, p.fadeLevel);
                p.lightColor = fade(light, p.fadeLevel);
                p.draw(g);
                p.color = color;
                p.lightColor = light;
            } else if (p.vertices != null && p.vertices[0] > 0) {
                p.draw(g);
            }
        }
    }

    static int fade(int color, int level) {
        int mixed = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int sky = 0x5080C0 >> shift & 255;
            // Each channel is mixed linearly toward the sky: level 4096 keeps the colour, and 0 or
            // below gives the sky. For example, a channel of 200 over a sky of 128 at level 2048
            // gives 128 + 72 * 2048 / 4096 = 164.
            mixed |= sky + ((color >> shift & 255) - sky) * Math.max(level, 0) / 4096 << shift;
        }
        return mixed;
    }

    static void drawResult(Graphics g) {
        g.setColor(0x000040);
        g.fillRect(30, 100, 180, 90);
        // The frame is green for a cleared stage and red otherwise; the coverage line appears only
        // on silhouette stages.
        g.setColor(levelDone ? 0x00FF00 : 0xFF0000);
        g.drawRect(30, 100, 180, 90);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(score), 120, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(remainingLives), 120, 150, Graphics.TOP | Graphics.HCENTER);
        if (guidesVisible) {
            g.drawString(String.valueOf(coverage), 120, 170, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
