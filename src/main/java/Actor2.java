import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Actor2 {
    public int[] pos;
    public int[] vel;
    public int frame2;
    public boolean selected = false;
    public boolean grabbed;
    public boolean landed = false;
    public boolean visible;
    public boolean sleeping;
    public boolean frozen;
    public boolean highlighted;
    public int rotation;
    public boolean resting;
    public int spin;
    public int kind = 0;
    public int color;
    public int colorIndex;
    public int baseColorIndex;
    public int lightColor;
    public boolean sticky = false;
    public boolean falling = false;
    public long spawnTime;
    static final int[] COLORS = {16776960, 255, 65280, 16711680, 9961723};
    static final int[] LIGHT_COLORS = {16777088, 8454016, 8421631, 16744576, 9994491};
    public boolean enabled;
    public boolean solid;
    public static int cameraX;
    public static int cameraY;
    public int groupId = -1;
    public static int offsetX = -16384;
    public static int offsetY = -16384;
    public static int jumpHeight = 20;
    public static int iconSize = 48;
    public static int[] groupSizes = {1, 3, 2, 2, 2, 3, 3, 2, 3, 2, 2, 3, 2, 2};
    public static final int TILT_LIMIT = FixedMath.intToFixed(50);
    public static final int BORDER_WIDTH = FixedMath.intToFixed(8);
    public static final int SHIFT = FixedMath.intToFixed(6);
    public static final int EDGE_OFFSET = FixedMath.intToFixed(29);
    public static final int[] speedLimits = {80, 100, 130};
    // Polygon outlines per kind: vertex count followed by x, y pairs
    public static int[][] shapeTables = {{4, -13, 13, 13, 13, 13, -13, -13, -13}, {4, -19, 19, 19, 19, 19, -19, -19, -19},
            {4, -31, 10, 31, 10, 31, -10, -31, -10}, {3, -12, 12, 26, 12, -12, -26}, {3, -26, 12, 12, 12, 12, -26},
            {3, -14, 22, 24, 22, -14, -32}, {3, -24, 22, 14, 22, 14, -32}, {3, -22, 13, 22, 13, 0, -25},
            {4, -27, 13, 27, 13, 13, -13, -13, -13}, {6, -18, 18, 26, 18, 26, 0, 0, 0, 0, -26, -18, -26},
            {6, -26, 18, 18, 18, 18, -26, 0, -26, 0, 0, -26, 0},
            {8, -29, 28, 29, 28, 29, 10, 9, 10, 9, -28, -9, -28, -9, 10, -29, 10},
            {12, -27, 7, -7, 7, -7, 27, 7, 27, 7, 7, 27, 7, 27, -7, 7, -7, 7, -27, -7, -27, -7, -7, -27, -7},
            {5, -19, 10, 19, 10, 19, -28, 0, -9, -19, -28}, {4, -98, 42, 98, 42, 98, 0, -98, 0},
            {4, -18, 18, 26, 18, 26, 0, 0, 0}, {4, 0, 0, 0, -38, -18, -38, -18, 18}, {4, -26, 18, 18, 18, 0, 0, -26, 0},
            {4, 18, 18, 18, -38, 0, -38, 0, 0}, {4, -29, 28, 29, 28, 29, 10, -29, 10},
            {4, 9, 10, 9, -28, -9, -28, -9, 10}, {4, -27, 7, 27, 7, 27, -7, -27, -7},
            {4, -7, 27, 7, 27, 7, -27, -7, -27}, {4, -19, 10, 0, 10, 0, -9, -19, -28},
            {4, 0, 10, 19, 10, 19, -28, 0, -9}, {4, -16, 16, 16, 16, 16, -16, -16, -16},
            {4, -27, -18, 28, -18, 28, 18, -27, 18}, {4, -27, -18, 27, -18, 27, 18, -27, 18},
            {4, -120, 42, 120, 42, 120, 0, -120, 0}, {4, -58, 42, 58, 42, 58, 0, -58, 0},
            {4, -27, 42, 27, 42, 27, 26, -27, 26}, {3, -4, 12, 0, 20, 4, 12},
            {6, -1, 0, -1, 15, 0, 15, 1, 15, 1, 0, 0, -2}};
    public static byte[] gearRatios = {1, 4, 2, 2, 2, 3, 3, 2, 2, 5, 5, 5, 4, 3};
    public static int[] drawOrder = {0, 1, 2, 4, 5, 6, 7, 11, 12, 8, 9, 10, 3, 13};
    public static int[] ROUTE_MODES = {0, 0, 0, 256, 256, 256, 256, 256, 256, 256, 256, 256, 0, 256};
    public static final int MIN_X = FixedMath.intToFixed(0);
    public static final int MAX_Y = FixedMath.intToFixed(240);
    public static final int maxSpeed = FixedMath.intToFixed(33);
    public static int[] startPos;
    public static int[] ENTRIES;
    public static int leftExtent;
    public static int rightExtent;
    public static int tilt;
    public static final int SWING_AMPLITUDE = FixedMath.intToFixed(50);
    public static int swingPhase;
    public static int swingOffset;
    public static boolean swingLocked;
    public static int tiltDirection;
    public static boolean swinging;
    public int status;
    public static long lastJumpTime;
    public static int holdTime;
    public static int releaseSpin;
    public static long releaseTime;
    public static boolean releasePending;
    public static int releaseCount;
    public static boolean releaseDone;
    public static int moveSpeed;
    public static int liftSpeed;
    public static boolean dropLocked;
    public static Actor2 lastDropped;
    public static final int BOOST_DELAY = FixedMath.intToFixed(20);
    public static final int BOOST_TIME = FixedMath.intToFixed(40);
    public static int boostTimer;
    public static int moveHoldTime;
    public static int lastSpin;
    public static boolean swapped;
    public static int restX;
    public static int restY;
    public static final int SPIN_STEP = FixedMath.intToFixed(3);
    public static final int CONTACT_FRICTION = FixedMath.intToFixed(3);
    public boolean boosted = false;
    public static int dropX;
    public static int fallSpeed;
    public static int dropY;
    public static int previewX;
    public static int previewY;
    public static int previewKind;
    public static int previewColor;
    public static int towerHeight;
    public static int towerBase;
    public static int towerTop;
    public static int bestHeight;
    public static int heightMarker;
    public static int markerTimer;
    public static int markerY;
    public static int panelHeight = 48;
    public static int contactCount;
    public static final int LEFT_BOUND = FixedMath.intToFixed(20);
    public static final int RIGHT_BOUND = FixedMath.intToFixed(220);
    public static final int INNER_LEFT = LEFT_BOUND + FixedMath.intToFixed(10);
    public static final int INNER_RIGHT = RIGHT_BOUND - FixedMath.intToFixed(10);
    public static final int MID_X = INNER_LEFT + INNER_RIGHT >> 1;
    public static final int LEAD_OFFSET = FixedMath.intToFixed(20);
    public static final int RIDER_OFFSET = FixedMath.intToFixed(20);
    public static final int hitDistance = FixedMath.intToFixed(140);
    public static int scrollY;
    public static boolean scrolling;
    public static final int SWAY_RATE = FixedMath.intToFixed(10);
    public static int swayTimer;
    public static Actor rearWheel;
    public static Actor frontWheel;
    public static int swaySpeed;
    public static int swayX;
    public static final int fallStep = FixedMath.intToFixed(5);
    public static int swaySpan;
    Actor frontAxle;
    Actor rearAxle;
    Actor2 partner = null;
    int lastPart = -1;
    int[] extra;
    public static int nextId = 0;
    public boolean exploded = false;
    public static int hitCount;
    public static Actor2 hitBody;
    public static int hitX;
    public static int hitY;
    public static int hitTimer;
    public static final int maxSpeed2 = FixedMath.intToFixed(130);
    public static boolean debug = false;
    public int[] dirVec = new int[2];
    public int[] cornerA = new int[2];
    public int settleTicks;
    public boolean wedged;
    public static boolean supported;
    public static boolean bouncing;
    public static Actor2 other;
    public static boolean celebrating;
    public static boolean finished2;
    public static int topY;
    public int airTicks;
    public static boolean frozenAll;
    public int direction = 1;
    public int[] boundsPad = new int[2];
    public int level;
    public static int maxDelta = 81920;
    public static int angleStep = 12867;
    public static int doubleAngleStep = angleStep * 2;
    public int[] vectorPos = new int[2];
    public int frameDelta;
    public static int dropCount;
    public static int placedCount;
    public static int fallenCount;
    public static int leftCount;
    public static int rightCount;
    public static int bonusCount;
    public static int penaltyCount;
    public static int comboCount;
    public static int maxCombo;
    public static int roundCount;
    private int[] scratchA = new int[2];
    public boolean aiming;
    public int[] edgeA = new int[2];
    public int[] anchorPos = new int[2];
    public int anchorProgress;
    public Actor2 leaderA;
    public Actor2 leaderB;
    public int linkPosA;
    public int linkPosB;
    public int linkSeparation;
    public boolean pendingMove;
    private int[] scratchB = new int[2];
    public int[] cachedPos = new int[2];
    public int cacheTick;
    public static Actor aura;
    public int innerForce;
    public int outerForce;
    public static Vector releasedBodies;
    public static int releasedCount;
    public static boolean releaseActive;
    public int fadeTimer;
    public static int groundIndex;
    public boolean fading;
    public int moveType;
    public boolean airborne;
    public int depth;
    public int angleIdx2;
    public static final int SIDE_KICK;
    public static int releaseStage;
    public static boolean finishedFlag;
    public static int bonusX;
    public static int bonusTimer;
    public static Actor2 current;
    public static boolean cannotRepair;
    public static int lowY;
    public static int endY;
    public static Actor2 probe;
    public int[] hull;
    public static int focusId;
    public static boolean isIntersecting;
    public static boolean intersects;
    public static int cachedSpan;
    public static int angleDelta;
    public static int gameSpeed;
    public static int targetY;
    public static int groupCount;
    public static int bonus;
    public static int bonusChance;
    public static boolean bestFlag;
    public static int bestIndex;
    public static boolean parity;
    public static int curColor;
    public static int[] checkA;
    public static int[] checkB;
    public static boolean flipping;
    public static int slotA;
    public static int slotB;
    public static int[] clipRect;
    public static boolean flagRaised;
    public static int startX;
    public static int startHeight;
    public static int endHeight;
    public static int scrollXPos;
    public static int horizonY;
    public static int msgTime;
    public static boolean atFinish;
    public static boolean armed;
    public static int lapTimer;
    public static int bonusDelay;
    public static int cursorPhase;
    public static int bonusAmount;
    public static boolean resetting;
    public static int homeX;
    public static int homeY;
    public static int homeSeparation;
    public static Actor2 groundProbe;
    public static boolean collidingWithTrees;
    public static int newX;
    public static int newY;
    public static int bounceSpeed;
    public static int gems;
    public static boolean rebuilding;
    public static boolean bouncing2;
    public static int[] goalPoint;
    public Image sprite;
    private int spriteX;
    private int spriteY;
    private int spriteW;
    private int spriteH;
    private int spriteFrame;
    private boolean spriteDirty;
    public static long bonusTime;
    public boolean marked;
    public static Actor2 cacheOwner;
    public int innerLen;
    public int outerLen;
    public int boundsWidth;
    boolean flagged;
    public static int[] imageIds;
    public static int[] imageFrames;
    public static Image[] images;
    public static int imageCount;
    public static int imageIndex;
    public static boolean imagesLoaded;
    public int[] vertices;
    public int variant;
    public static int[][] backgroundShapes;
    public static int[][] windowShapes;
    public static int backgroundCount;
    public static int backgroundIndex;
    public static int[][] cloudShapes;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudSpeed;
    public static int cloudCount;
    public static int[] starX;
    public static int starCount;
    public static int starTimer;
    public static byte[][] tileMap;
    public static Image background;
    public static int backgroundColor;
    public static boolean nightMode;
    public static final int LABEL_MARGIN;
    public static int[] labelPos;
    public static final int LABEL_WIDTH;
    public static int labelTimer;
    public static int labelColor;
    public static int labelShadow;
    public static int currentLabelColor;
    public static int bonusColor;
    public static int bonusShadow;
    public static boolean showLabel;
    public static boolean showBonus;
    public static int bonusValue;
    public static byte[] saveData;
    public static boolean saveDirty;
    public static Actor2 dragBody;
    public static int dragX;
    public static int dragY;
    public static final int DRAG_LIMIT;
    public Vector contacts;
    public MovingBody hook;
    public MovingBody dragger;
    public boolean canMove = true;
    public boolean linked;
    public static int bodyCount;
    public static Actor2[] parts;
    public static boolean canRepair;
    public static int maxFuel;
    public static int fuelStep;
    public static int fuelDrain;
    static int slotX;
    static int slotY;
    public static boolean inputEnabled;
    public static boolean scrollingLocked;
    public static int idleCounter;
    public static boolean stuck;
    public static Actor2 groundBody;

    static {
        new Actor2();
        releasedBodies = new Vector();
        SIDE_KICK = FixedMath.intToFixed(2);
        probe = new Actor2();
        checkA = new int[2];
        checkB = new int[2];
        clipRect = new int[4];
        groundProbe = new Actor2();
        goalPoint = new int[2];
        imageIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        imageFrames = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        images = new Image[15];
        imageCount = 0;
        int[][] houseOutlines = {{50, 277, 50, 252, 35, 252, 65, 222, 94, 252, 78, 252, 78, 277},
                {99, 277, 99, 240, 90, 240, 90, 201, 119, 172, 148, 201, 148, 240, 139, 240, 139, 277},
                {160, 277, 160, 252, 144, 252, 174, 222, 203, 252, 188, 252, 188, 277}};
        int[][] houseWindows = {{65, 277, 65, 180, 174, 180, 174, 277}, {85, 237, 85, 200, 91, 200, 91, 237},
                {111, 256, 111, 202, 128, 202, 128, 256}, {148, 258, 148, 221, 154, 221, 154, 258}};
        backgroundCount = 3;
        int[] roofSteps = {0, 0, 1, 3, 3, 5, 5, 3};
        int[] windowCounts = {9, 9, 2, 9, 2, 9};
        LABEL_MARGIN = FixedMath.intToFixed(10);
        LABEL_WIDTH = FixedMath.intToFixed(120);
        labelColor = -1626337264;
        labelShadow = -1610674160;
        currentLabelColor = labelColor;
        bonusColor = -1610612992;
        bonusShadow = -1610612992;
        DRAG_LIMIT = FixedMath.intToFixed(400);
        maxFuel = 80;
        fuelStep = 40;
        fuelDrain = 10;
    }

    /**
     * colorIndex must be 0 to 4 to index COLORS and LIGHT_COLORS; vertices is sized from the
     * kind's shape table.
     */
    public Actor2(int[] pos, int kind, int colorIndex) {
        color = COLORS[colorIndex];
        this.colorIndex = colorIndex;
        baseColorIndex = colorIndex;
        lightColor = LIGHT_COLORS[colorIndex];
        enabled = true;
        solid = true;
        this.kind = kind;
        this.pos = pos;
        vel = new int[2];
        vertices = new int[shapeTables[this.kind].length];
    }

    public Actor2() {
        enabled = true;
        solid = true;
        pos = new int[2];
        vel = new int[2];
    }

    // Sets up the vertical dividing line through the middle of the screen
    public static void initDivider() {
        startPos = new int[]{Game.screenWidth >> 1, 0};
        ENTRIES = new int[]{Game.screenWidth >> 1, FixedMath.intToFixed(Game.screenHeight)};
        tilt = 524288;
        Game.bestRecord = Integer.MAX_VALUE;
    }

    public final boolean isOnLeft() {
        // Positive cross product of the divider direction (startPos to ENTRIES) and the vector
        // from ENTRIES to this body counts as the left side; a body exactly on the line (cross of
        // 0) is treated as right.
        if (FixedMath.cross(FixedMath.vectorBetween(startPos, ENTRIES), FixedMath.vectorBetween(ENTRIES, pos)) > 0) {
            return true;
        }
        return false;
    }

    private boolean crossesDivider() {
        return crossesLine(startPos, ENTRIES, vertices, 1);
    }

    // Weight on the left side minus weight on the right side
    public static int computeBalance() {
        int leftWeight = 0;
        int rightWeight = 0;
        for (int i = 0; i < Game.bodies.size(); i++) {
            Actor2 body;
            // Kind 30 is excluded from the weight sum; every other body adds its groupSizes entry
            // to the side it sits on.
            if ((body = (Actor2) Game.bodies.elementAt(i)).kind != 30) {
                if (body.isOnLeft()) {
                    leftWeight += groupSizes[body.kind];
                } else {
                    rightWeight += groupSizes[body.kind];
                }
            }
        }
        return leftWeight - rightWeight;
    }

    private static int computeTilt() {
        // Balance is turned into fixed point and scaled by BORDER_WIDTH; for example a balance of
        // 2 gives 2 times 8 units.
        return FixedMath.fixedMul(FixedMath.intToFixed(computeBalance()), BORDER_WIDTH);
    }

    private static boolean updateSwing() {
        swingPhase += FixedMath.intToFixed(100);
        int sine = FixedMath.sin(swingPhase);
        int amplitude = SWING_AMPLITUDE;
        // Once the phase passes 1048576, the swing amplitude is halved.
        if (swingPhase > 1048576) {
            amplitude = SWING_AMPLITUDE >> 1;
        }
        // Past phase 524288 the non-kind-30 bodies are snapshotted into releasedBodies once;
        // swingLocked stops this from repeating and from then on only kind 30 bodies are moved by
        // the swing.
        if (swingPhase > 524288 && !swingLocked) {
            releasedBodies.removeAllElements();
            releasedCount = 0;
            for (int i = 0; i < Game.bodies.size(); i++) {
                Actor2 body = (Actor2) Game.bodies.elementAt(i);
                if (30 != body.kind) {
                    releasedBodies.addElement(body);
                    releasedCount++;
                }
            }
            releaseStage = 1;
            releasePending = true;
            swingLocked = true;
        }
        if (swingPhase <= 2097152) {
            int offset = FixedMath.fromLong((long) sine * amplitude);
            leftExtent = 0;
            rightExtent = 0;
            for (int i = 0; i < Game.bodies.size(); i++) {
                Actor2 body = (Actor2) Game.bodies.elementAt(i);
                if (!swingLocked || body.kind == 30) {
                    if (body.isOnLeft()) {
                        // Only the change since the last offset is applied, so positions do not
                        // build up error; left side moves opposite to right.
                        body.pos[1] -= offset - swingOffset;
                        body.updatePoints();
                        body.hull = body.computeHull();
                        leftExtent = Math.max(leftExtent, body.getExtent());
                    } else {
                        body.pos[1] += offset - swingOffset;
                        body.updatePoints();
                        body.hull = body.computeHull();
                        rightExtent = Math.max(rightExtent, body.getExtent());
                    }
                }
            }
            swingOffset = offset;
        }
        // The settle phase runs only when at most two bodies remain; kind 30 bodies approach
        // targetY in 8192 steps and the swing resets once all have reached it.
        if (swingPhase > 2097152 && Game.bodies.size() <= 2) {
            boolean allSettled = true;
            for (int i = 0; i < Game.bodies.size(); i++) {
                Actor2 body;
                if ((body = (Actor2) Game.bodies.elementAt(i)).kind == 30) {
                    body.pos[1] = FixedMath.approach(body.pos[1], 8192, targetY);
                    if (body.isOnLeft()) {
                        body.updatePoints();
                        body.hull = body.computeHull();
                        leftExtent = Math.max(leftExtent, body.getExtent());
                    } else {
                        body.updatePoints();
                        body.hull = body.computeHull();
                        rightExtent = Math.max(rightExtent, body.getExtent());
                    }
                    allSettled &= body.pos[1] == targetY;
                }
            }
            if (allSettled) {
                swinging = false;
                swingPhase = 0;
                swingOffset = 0;
                swingLocked = false;
            }
            return true;
        }
        return false;
    }

    public static boolean updateBalance() {
        if (Game.paused) {
            return false;
        }
        if (Game.mode == 0 && Game.settings[10] == 1 && Game.gameState == 0) {
            int balance;
            tiltDirection = (balance = computeTilt()) < 0 ? 819 : -819;
            if (balance == 0) {
                tiltDirection = 0;
            }
            int leftY = ((Actor2) Game.scalePans.elementAt(0)).pos[1];
            int rightY = ((Actor2) Game.scalePans.elementAt(1)).pos[1];
            // A tilt outside [0, 1048576] with a nonzero balance starts the swing. The pending
            // next body joins the bodies as non-solid first, so it takes part in the release.
            if (!FixedMath.inRange(tilt, 0, 1048576) && balance != 0) {
                if (!Game.waitingBodies.isEmpty()) {
                    Game.nextBody.solid = false;
                    Game.bodies.addElement(Game.nextBody);
                    Game.waitingBodies.removeElement(Game.nextBody);
                    Game.onBodiesChanged();
                }
                swinging = true;
            }
            if (swinging) {
                updateSwing();
                return false;
            }
            swingPhase = 0;
            swingOffset = 0;
            swingLocked = false;
            // Tilt comes from the height difference between the pans, halved, divided by twice
            // TILT_LIMIT and clamped to plus or minus 524288.
            tilt = FixedMath.fixedMul(rightY - leftY, 524288);
            tilt = FixedMath.fixedDiv(tilt, TILT_LIMIT * 2);
            tilt = FixedMath.clampAbs(tilt, 524288);
            return false;
        }
        // Returns true when balance mode is not active, so the caller handles normal play.
        tiltDirection = 0;
        return true;
    }

    public final Actor2 findOverlap() {
        hull = computeHull();
        for (int i = 0; i < Game.bodies.size(); i++) {
            Actor2 body;
            // Hulls of kind 14 and above are recomputed here before each test; for lower kinds the
            // stored hull is used.
            if ((body = (Actor2) Game.bodies.elementAt(i)).kind >= 14) {
                body.hull = body.computeHull();
            }
            if (hullsOverlap(hull, body.hull)) {
                return body;
            }
        }
        return null;
    }

    // Finds the nearest free position, stores it in restX/restY and restores the current one
    private void findFreeSpot() {
        hull = computeHull();
        int savedX = pos[0];
        int savedY = pos[1];
        // First pass moves the body down in 8192 steps (one eighth of a unit if FixedMath uses 16
        // fractional bits) until nothing overlaps; each step recomputes points and hull so the
        // next overlap test sees the new position.
        for (Actor2 body = findOverlap(); body != null && hullsOverlap(body.hull, hull); body = findOverlap()) {
            pos[1] += 8192;
            updatePoints();
            hull = computeHull();
        }
        Actor2 body = findOverlap();
        // The loop body never calls findOverlap again, so it keeps pushing away from the same body
        // it found first, stepping 8192 right when this body is already to its right and left
        // otherwise.
        while (body != null && hullsOverlap(body.hull, hull)) {
            pos[0] += pos[0] > body.pos[0] ? 8192 : -8192;
            updatePoints();
            hull = computeHull();
        }
        // The free spot is only recorded in restX/restY; pos is put back afterwards, but vertices
        // and hull still reflect the probed spot until updatePoints runs again.
        restX = pos[0];
        restY = pos[1];
        pos[0] = savedX;
        pos[1] = savedY;
    }

    private void handleInput() {
        int sign = 1;
        // For 15000 ms after Game.reverseStartTime, left and right controls are reversed.
        if (Game.currentTime() - Game.reverseStartTime < 15000L) {
            sign = -1;
        }
        boolean left = Game.isKeyDown(36868);
        boolean right = Game.isKeyDown(147464);
        boolean jump = Game.isKeyDown(1025);
        boolean lift = Game.isKeyDown(229378);
        if (!left && !right) {
            moveSpeed = 0;
        } else {
            if (moveSpeed == 0) {
                if (Game.fastDrop) {
                    moveSpeed = 37683;
                } else {
                    moveSpeed = 8192;
                }
                moveHoldTime = 0;
            }
            // Speed ramps only after movement has been held for at least 100 ms; the hold time is
            // clamped at 100 so it cannot overflow.
            if (moveHoldTime >= 100) {
                moveHoldTime = 100;
                int step = FixedMath.fixedMul(Game.frameTime, 16384) / 1000;
                moveSpeed += step;
                moveSpeed = Math.min(moveSpeed, 37683);
            }
            moveHoldTime = (int) (moveHoldTime + Game.elapsed);
        }
        if (left) {
            FixedMath.set(vel, -sign * moveSpeed, fallSpeed);
        }
        if (right) {
            FixedMath.set(vel, sign * moveSpeed, fallSpeed);
        }
        // A jump starts at most every 30 frames; within 4 frames of a start, holding the key keeps
        // the upward value, so a held jump lasts a few frames without restarting the timer.
        if (jump && (Game.frameCount - lastJumpTime > 30L || Game.frameCount - lastJumpTime < 4L)) {
            FixedMath.set(vel, vel[0], 39321);
            if (Game.frameCount - lastJumpTime > 30L) {
                lastJumpTime = Game.frameCount;
            }
        }
        if (lift) {
            if (liftSpeed == 0) {
                liftSpeed = fallSpeed;
            }
            int step = FixedMath.fixedMul(Game.frameTime, 13107) / 1000;
            liftSpeed -= step;
            liftSpeed = Math.min(liftSpeed, 14745);
            FixedMath.set(vel, vel[0], liftSpeed);
        } else {
            liftSpeed = 0;
        }
        boolean rotateLeft = Game.isKeyDown(512);
        boolean rotateRight = Game.isKeyDown(256) || Game.isKeyDown(2048) || Game.isKeyDown(8208);
        if (!rotateLeft && !rotateRight) {
            // Releasing both rotate keys after a hold stores a release spin and frame for a
            // follow-up effect.
            if (holdTime > 0) {
                releaseSpin = 58254;
                releaseTime = Game.frameCount;
            }
            holdTime = 0;
            lastSpin = 0;
        } else {
            // Rotation values scale with the chosen speed option: options[0] indexes speedLimits,
            // so option 2 gives 130 percent of the base values.
            int acceleration = 8192 * speedLimits[Game.options[0]] / 100;
            int limit = 69905 * speedLimits[Game.options[0]] / 100;
            int tapSpeed = 55924 * speedLimits[Game.options[0]] / 100;
            // Held under 300 ms a rotate key gives a fixed tap speed; after that spin ramps from
            // the last spin and is clamped to plus or minus limit.
            if (300 <= holdTime) {
                int step = FixedMath.fixedMul(Game.frameTime, acceleration) / 1000;
                spin = lastSpin + (rotateLeft ? step : -step);
                if (spin < -limit) {
                    spin = -limit;
                }
                if (spin > limit) {
                    spin = limit;
                }
            } else {
                spin = rotateLeft ? tapSpeed : -tapSpeed;
            }
            holdTime = (int) (holdTime + Game.elapsed);
            if (300 <= holdTime) {
                holdTime = 300;
            }
        }
        lastSpin = spin;
        // Wind pushes only bodies that are not touching anything, for 15000 ms after it starts.
        if (!hasContacts() && Game.currentTime() - Game.windStartTime < 15000L) {
            vel[0] += Game.windLeft ? -12561 : 12561;
        }
        // Swap the falling body with the first one in the queue
        if (!rotateLeft && !rotateRight && Game.mode == 1 && Game.wasKeyPressed(524288) && status == 0 && !Game.swapLocked && Game.queue.size() > 0) {
            int oldKind = this.kind;
            int oldColorIndex = this.colorIndex;
            int[] oldPos = {pos[0], pos[1]};
            Actor2 next = (Actor2) Game.queue.elementAt(0);
            Actor2 replacement;
            (replacement = new Actor2(new int[]{0, 0}, oldKind, oldColorIndex)).variant = variant;
            copyFrom(next);
            // copyFrom brings over the queued body's state; contacts and dragger are cleared so
            // the swapped body carries no contact links from the other one.
            contacts = null;
            dragger = null;
            // The position is restored after copyFrom so the swapped shape appears where the
            // falling body was, then findFreeSpot works out a nearby non-overlapping spot.
            FixedMath.set(pos, oldPos[0], oldPos[1]);
            frame2 = FixedMath.intToFixed(ROUTE_MODES[this.kind]);
            FixedMath.set(vel, 0, fallSpeed);
            Game.queue.removeElementAt(0);
            Game.queue.insertElementAt(replacement, 0);
            updatePoints();
            findFreeSpot();
            swapped = true;
            // Only colour index 4 keeps the sticky flag across a swap.
            if (this.colorIndex != 4) {
                sticky = false;
            }
        }
        // Remove the velocity component pointing into touching bodies
        if (Game.physicsMode != 0 && !Game.isKeyDown(65538) && hasContacts() && status == 0 && contactCount > 0) {
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                MovingBody contact;
                int[] normal = FixedMath.normalized((contact = (MovingBody) contacts.elementAt(i)).normal);
                int dot;
                if ((dot = FixedMath.dot(vel, normal)) < 0) {
                    FixedMath.scale(normal, dot);
                    FixedMath.subtract(vel, normal);
                }
            }
            FixedMath.truncate(vel);
            // After projection, velocity is truncated and scaled by CONTACT_FRICTION.
            FixedMath.scale(vel, CONTACT_FRICTION);
        }
    }

    /**
     * spin is cleared each frame so it only holds a value while a rotate key is down.
     */
    public final void update() {
        spin = 0;
        handleInput();
        integrate(Game.frameTime);
        level = computeLevel();
    }

    // Marks the body as wedged when it touches bodies on both sides of the divider
    private void checkWedged() {
        if (contacts == null) {
            return;
        }
        int size = contacts.size();
        boolean touchesLeft = false;
        boolean touchesRight = false;
        for (int i = 0; i < size; i++) {
            MovingBody contact;
            if ((contact = (MovingBody) contacts.elementAt(i)).body.isOnLeft()) {
                touchesLeft = true;
            } else {
                touchesRight = true;
            }
        }
        // Status 3 marks a body touching contacts on both sides of the divider; the change is
        // reported through onBodiesChanged.
        if (touchesLeft && touchesRight) {
            status = 3;
            updatePoints();
            wedged = true;
            Game.onBodiesChanged();
        }
    }
}
