import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as the phone would, without a window: MicroEmulator's J2SE device, the real
 * resource packs, and Game's own frame step fed with key bits and a 50 ms clock.
 */
final class Play {
    static final int LEFT = Game.keyBit(Canvas.KEY_NUM4, 0);
    static final int RIGHT = Game.keyBit(Canvas.KEY_NUM6, 0);
    static final int UP = Game.keyBit(Canvas.KEY_NUM2, 0);
    static final int DROP = Game.keyBit(Canvas.KEY_NUM8, 0);
    static final int TURN_LEFT = Game.keyBit(Canvas.KEY_NUM1, 0);
    static final int TURN_RIGHT = Game.keyBit(Canvas.KEY_NUM3, 0);
    static final int FIRE = Game.keyBit(Canvas.KEY_NUM5, 0);
    static final int SWAP = Game.keyBit(Canvas.KEY_POUND, 0);
    static final int TAKE_BACK = Game.keyBit(-7, 0);

    /**
     * Advanced exactly FRAME_MS per frame, so every run sees the same times.
     */
    static long clock = 1000000L;
    static Image screen;
    private static boolean loaded;

    /** Sets up the device once and loads the packs; then starts the stage of the mode. */
    static void start(int mode, int stage) throws Exception {
        // The device and packs are static, so they are set up once per JVM and reused by every
        // later start.
        if (!loaded) {
            device();
            Game.loadResources();
            screen = Image.createImage(240, 320);
            loaded = true;
        }
        // Clears keys left held by a previous test.
        Game.keysHeld = 0;
        // The same pieces every run
        Game.random.setSeed(7);
        Game.speedPercent = 100;
        Game.reverseStartTime = 0;
        Game.windStartTime = 0;
        // Drives the stage choice through the menu. The mode must be in MODES, since RIGHT is
        // pressed until it matches.
        Game.screen = Game.SCREEN_MENU;
        Game.menuMode = 0;
        Game.menuRow = 0;
        Game.menuStage = 0;
        while (Game.MODES[Game.menuMode] != mode) {
            press(RIGHT);
        }
        press(DROP);
        // The stage index is the number of RIGHT presses from menuStage 0.
        for (int i = 0; i < stage; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Starts the stage of the level number from the start screen, in the stage's mode. */
    static void startLevel(int level) throws Exception {
        // The first start loads the packs, so the stage table can be read.
        start(0, 0);
        for (int i = 0; i < Game.stageTable().size(); i++) {
            // Field 0 of a table row's head is the level number and field 1 its mode. The stage
            // index is the row's position in that mode's stage list.
            int[] head = Game.numbers((String) ((java.util.Vector) Game.stageTable().elementAt(i)).elementAt(0));
            if (head[0] == level) {
                start(head[1], Game.stagesOf(head[1]).indexOf(new Integer(i)));
                return;
            }
        }
        throw new IllegalArgumentException("no level " + level);
    }

    /** Runs n frames holding the keys of mask. */
    static void frames(int n, int mask) {
        for (int i = 0; i < n; i++) {
            // Keys are set before every tick and cleared afterwards, so later calls start with
            // none held.
            Game.keysHeld = mask;
            clock += Game.FRAME_MS;
            Game.tick(clock);
            // Drawing each frame runs the draw code as on the device and leaves the last frame in
            // screen for pixel checks.
            Game.draw(screen.getGraphics());
        }
        Game.keysHeld = 0;
    }

    static void frames(int n) {
        frames(n, 0);
    }

    /** A key pressed and let go within one frame. */
    static void press(int mask) {
        // Latched for a single frame, so the press counts once, as an edge.
        Game.keysLatched = mask;
        frames(1, mask);
    }

    /** Runs frames until the falling piece has settled, at most n. */
    static boolean untilSettled(Actor2 piece, int n) {
        // Stops once the piece has left movingActors, even if its status is under 3. Returns true
        // only for status 3 or more.
        for (int i = 0; i < n && piece.status < 3 && Game.movingActors.contains(piece); i++) {
            frames(1);
        }
        return piece.status >= 3;
    }

    /** MicroEmulator's J2SE device without a window, as its headless start sets it up. */
    private static void device() throws Exception {
        final ClassLoader loader = Play.class.getClassLoader();
        final Class context = Class.forName("org.microemu.EmulatorContext");
        final Object[] parts = new Object[3];
        // The proxy stands in for EmulatorContext. It creates display, font manager and input
        // method once each and reuses them, and serves resources from the test classpath.
        Object emulator = Proxy.newProxyInstance(loader, new Class[]{context}, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] args) throws Exception {
                String name = m.getName();
                if (name.equals("getDeviceDisplay")) {
                    if (parts[0] == null) {
                        parts[0] = Class.forName("org.microemu.device.j2se.J2SEDeviceDisplay").getConstructor(context).newInstance(self);
                    }
                    return parts[0];
                }
                if (name.equals("getDeviceFontManager")) {
                    if (parts[1] == null) {
                        parts[1] = Class.forName("org.microemu.device.j2se.J2SEFontManager").newInstance();
                    }
                    return parts[1];
                }
                if (name.equals("getDeviceInputMethod")) {
                    if (parts[2] == null) {
                        parts[2] = Class.forName("org.microemu.device.j2se.J2SEInputMethod").newInstance();
                    }
                    return parts[2];
                }
                if (name.equals("getResourceAsStream")) {
                    return loader.getResourceAsStream((String) args[0]);
                }
                // Boolean.FALSE for boolean methods, because a proxy returning null for a
                // primitive result throws NullPointerException.
                return m.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null;
            }
        });
        // Builds the device from the large device description and installs it as the current
        // device before any LCDUI call.
        Object device = Class.forName("org.microemu.device.impl.DeviceImpl")
                .getMethod("create", context, ClassLoader.class, String.class, Class.class)
                .invoke(null, emulator, loader, "org/microemu/device/large/device.xml", Class.forName("org.microemu.device.j2se.J2SEDevice"));
        Class.forName("org.microemu.device.DeviceFactory").getMethod("setDevice", Class.forName("org.microemu.device.Device")).invoke(null, device);
    }
}
