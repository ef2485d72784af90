import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor2 {
    /**
     * Position {x, y} in fixed point. The full constructor stores the caller's array itself
     * instead of copying it, so callers pass a fresh {0, 0}. getPivot can return this same array.
     */
    public int[] pos;
    /**
     * Velocity {x, y}. Moves scale it by dt/1000. advanceTrack replaces this array with the new
     * one returned by stepVelocity, so any other holder of the old array stops seeing updates.
     */
    public int[] vel;
    /**
     * Rotation angle that updatePoints feeds to cosFixed and sinFixed, on the scale where 2097152
     * is a full turn. positionAt treats any change of it as a reason to rebuild vertices.
     */
    public int heading;
    /**
     * Placed bodies with this flag are skipped by findTopPiece. A landing on such a body sets
     * supported, which places the piece and releases it at once.
     */
    public boolean selected = false;
    /**
     * A grabbed piece that hits something in updateDropMode leaves movingActors without being
     * placed.
     */
    public boolean grabbed;
    /**
     * Marks a piece aimed at a bonus station or base rather than the stack. reachedLimit costs no
     * points while grabbed or landed is set, and updatePhysics moves such pieces without sweeping
     * them.
     */
    public boolean landed = false;
    /**
     * Read on the body that was touched. findTopPiece and updateLean skip visible bodies, a
     * visible rail scales friction by its rotation, and colour-4 or sleeping pieces keep their
     * links only to visible bodies.
     */
    public boolean visible;
    /**
     * A sleeping held piece only sinks to sleepTargetY and then ends its turn. A sleeping piece
     * also sticks to anything that is not frozen.
     */
    public boolean sleeping;
    /**
     * A frozen body never takes a sticking piece, and touching it sets the static bouncing flag.
     */
    public boolean frozen;
    /**
     * When the newest placed piece is highlighted, the skip key in updateDropMode passes on its
     * platform event but does not start the take-back.
     */
    public boolean highlighted;
    /**
     * Percentage used when this body, acting as a visible rail, scales the friction of a piece
     * resting on it.
     */
    public int rotation;
    /**
     * Set by both movement passes during a frame. While it stays set, updateMove returns at once
     * after its first two calls.
     */
    public boolean resting;
    /**
     * Angular speed added to the heading. Input and collisions set it, and resolveCollision clears
     * it once its size drops below 8192.
     */
    public int spin;
    /**
     * Index into shapeTables and the per-kind tables. kindWeights, gearRatios, kindSprites and
     * START_ANGLES hold 14 entries, so only kinds 0 to 13 can index them; several loops treat
     * kinds 14 and up as fixed scenery.
     */
    public int kind = 0;
    /**
     * Fill colour taken from COLORS. Whenever colorIndex changes, this must be refreshed too, as
     * the colour cycle and the merge combo both do.
     */
    public int color;
    /**
     * A value from 0 to 4. Colour 4 is the merged colour: it sticks on contact, plays the blast
     * sound, and can become the partner of a piece of another colour.
     */
    public int colorIndex;
    /**
     * Colour compared under Game.matchSimilar. The colour cycle keeps it equal to colorIndex.
     */
    public int baseColorIndex;
    /**
     * Outline colour from LIGHT_COLORS, drawn around kinds below 14.
     */
    public int lightColor;
    /**
     * A sticky piece sticks to any body that is not frozen, unless forceLand is on. A swap clears
     * this flag for every colour except 4.
     */
    public boolean sticky = false;
    /**
     * While this is set and the piece is held, the colour steps through 0 to 3 every 500 ms, timed
     * from spawnTime.
     */
    public boolean falling = false;
    /**
     * Time of the last colour step, measured with Game.currentTime().
     */
    public long spawnTime;
    /**
     * Five fill colours indexed by colorIndex 0 to 4, with LIGHT_COLORS giving the matching
     * outline colours.
     */
    static final int[] COLORS = {16776960, 255, 65280, 16711680, 9961723};
    static final int[] LIGHT_COLORS = {16777088, 8454016, 8421631, 16744576, 9994491};
    public boolean enabled;
    /**
     * Cleared when a piece is placed or dropped and set again by advanceRelease. collideWith
     * builds a contact only against a body whose solid flag is clear, and updateBounds keeps the
     * old hull of a non-solid body.
     */
    public boolean solid;
    /**
     * Highest top, meaning the largest max y, of any placed piece outside a release. update2 aims
     * throws at it and updatePan sways once it passes swayStartHeight.
     */
    public static int recordHeight;
    /**
     * Top of this piece after the last update, copied from getMaxY each frame.
     */
    public static int cameraY;
    /**
     * Index of this body's Vector in Game.groups, or -1 when ungrouped. assignGroup and the
     * renumbering loops keep it equal to the group's current position in that list.
     */
    public int groupId = -1;
    /**
     * Acceleration applied along y. It is negative, so free bodies move toward smaller y, and a
     * larger y means higher up the stack.
     */
    public static int gravity = -16384;
    public static int offsetY = -16384;
    public static int jumpHeight = 20;
    public static int iconSize = 48;
    /**
     * Weight of each kind on the balance scale. computeBalance sums these per side.
     */
    public static int[] kindWeights = {1, 3, 2, 2, 2, 3, 3, 2, 3, 2, 2, 3, 2, 2};
    /**
     * Pan height difference that, when doubled, turns the beam a quarter turn in updateBalance.
     */
    public static final int TILT_LIMIT = FixedMath.intToFixed(50);
    /**
     * Factor from weight balance to tilt, applied in computeTilt.
     */
    public static final int BALANCE_SCALE = FixedMath.intToFixed(8);
    /**
     * Scale between a body's lean and its ground direction in updateLean.
     */
    public static final int LEAN_SCALE = FixedMath.intToFixed(6);
    /**
     * Ground direction at which updateLean releases the stack; it is also the full-scale value for
     * leanGauge.
     */
    public static final int EDGE_OFFSET = FixedMath.intToFixed(29);
    /**
     * Percentages for the three rotation speed options, selected by Game.options[0].
     */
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
    /**
     * Per-kind factor. maxStep uses 512 units times this value, so a larger ratio turns more
     * slowly under computeLevel. updateLean multiplies the trunk offset by it, so a larger ratio
     * also leans more.
     */
    public static byte[] gearRatios = {1, 4, 2, 2, 2, 3, 3, 2, 2, 5, 5, 5, 4, 3};
    /**
     * Sprite index for each kind, passed to Game.spriteWidth and Game.spriteHeight in
     * computeCoverage.
     */
    public static int[] kindSprites = {0, 1, 2, 4, 5, 6, 7, 11, 12, 8, 9, 10, 3, 13};
    /**
     * Start heading of each kind in whole units. It is converted with intToFixed when a piece is
     * swapped in.
     */
    public static int[] START_ANGLES = {0, 0, 0, 256, 256, 256, 256, 256, 256, 256, 256, 256, 0, 256};
    /**
     * Horizontal range, shifted by Game.cameraOffset, that a held piece is kept inside.
     */
    public static final int MIN_X = FixedMath.intToFixed(0);
    public static final int MAX_X = FixedMath.intToFixed(240);
    public static final int throwSpeed = FixedMath.intToFixed(33);
    /**
     * Ends of the vertical divider set up by initDivider. isOnLeft and crossesDivider measure
     * against them.
     */
    public static int[] dividerStart;
    public static int[] dividerEnd;
    /**
     * Largest max y found on the left and on the right of the divider while bodies are moved.
     */
    public static int leftExtent;
    public static int rightExtent;
    /**
     * Beam angle. 524288 is level, and leaving [0, 1048576] starts a swing.
     */
    public static int tilt;
    /**
     * Size of the beam swing; it is halved once swingPhase passes 1048576.
     */
    public static final int SWING_AMPLITUDE = FixedMath.intToFixed(50);
    /**
     * Angle that drives the swing. It grows by intToFixed(100) per frame and goes back to 0 when
     * the swing ends.
     */
    public static int swingPhase;
    /**
     * Offset applied on the previous swing frame, so each frame moves bodies only by the change.
     */
    public static int swingOffset;
    /**
     * Set once the swinging bodies have been handed to the release. From then on, only kind-30
     * bodies follow the swing.
     */
    public static boolean swingLocked;
    /**
     * Per-frame vertical shift from the balance. applyScroll adds it to bodies on the left and
     * takes it from bodies on the right.
     */
    public static int tiltDirection;
    /**
     * While set, updateBalance runs updateSwing instead of recomputing tilt.
     */
    public static boolean swinging;
    /**
     * Life stage: 0 held, 1 flying, 2 resting against contacts, 3 placed, 4 dropped, 5 floating
     * off in the platform mode.
     */
    public int status;
    /**
     * Game.ticks value of the last accepted jump.
     */
    public static long lastJumpTime;
    /**
     * Milliseconds the rotate keys have been held, capped at 300.
     */
    public static int holdTime;
    /**
     * Angle range for the snap after rotation stops. adjustDirection uses it only on the tick
     * stored in releaseTime.
     */
    public static int releaseSpin;
    public static long releaseTime;
    /**
     * Round-over flag. While it is set, the release animation runs and the per-mode updates return
     * early; advanceRelease clears it when the timers run out.
     */
    public static boolean releasePending;
    /**
     * Number of consecutive frames a finished gameMode 0 piece has been offscreen or dropped,
     * reset when it reaches 3.
     */
    public static int releaseCount;
    public static boolean releaseDone;
    /**
     * Sideways speed of a held piece. It grows while a move key stays down and returns to 0 on
     * release.
     */
    public static int moveSpeed;
    /**
     * Vertical speed while the lift key is down; 0 means not lifting.
     */
    public static int liftSpeed;
    /**
     * Set by the skip key while the last placed piece is being taken back. It blocks a second skip
     * and drives the fall of the current piece.
     */
    public static boolean dropLocked;
    /**
     * Placed piece taken back by the skip key. A copy of it is queued and its group is split
     * around it.
     */
    public static Actor2 lastDropped;
    /**
     * Per-frame fall of the current piece while dropLocked is set.
     */
    public static final int DROP_STEP = FixedMath.intToFixed(20);
    /**
     * How far past Game.bottomLine that fall goes before the pieces are queued again.
     */
    public static final int DROP_MARGIN = FixedMath.intToFixed(40);
    /**
     * Milliseconds a wedged piece has been held in gameMode 1, up to 1000.
     */
    public static int wedgeTimer;
    /**
     * Milliseconds a move key has been held, capped at 100.
     */
    public static int moveHoldTime;
    /**
     * Spin from the last frame; a long rotate hold accelerates from it.
     */
    public static int lastSpin;
    /**
     * Set after a swap while the piece glides to restX/restY. Until it arrives, every update
     * returns right after the glide step.
     */
    public static boolean swapped;
    /**
     * Free position found by findFreeSpot, the glide target after a swap.
     */
    public static int restX;
    public static int restY;
    /**
     * Per-axis glide step while swapped.
     */
    public static final int GLIDE_STEP = FixedMath.intToFixed(3);
    /**
     * Scale applied to a held piece's velocity after the contact projection in handleInput.
     */
    public static final int CONTACT_FRICTION = FixedMath.intToFixed(3);
    /**
     * Cleared on the newest placed piece when another piece lands next to it.
     */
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
    /**
     * Milliseconds a held piece has been touching something while the players are active. Pressing
     * the key after 200 ms, or waiting 500 ms, launches it.
     */
    public static int contactCount;
    /**
     * Play-area edges. aimX swings between INNER_LEFT and INNER_RIGHT, 10 units inside them.
     */
    public static final int LEFT_BOUND = FixedMath.intToFixed(20);
    public static final int RIGHT_BOUND = FixedMath.intToFixed(220);
    public static final int INNER_LEFT = LEFT_BOUND + FixedMath.intToFixed(10);
    public static final int INNER_RIGHT = RIGHT_BOUND - FixedMath.intToFixed(10);
    /**
     * Because + binds before >>, this is (INNER_LEFT + INNER_RIGHT) / 2. With inner bounds at 30
     * and 210 units, it is 120 units.
     */
    public static final int MID_X = INNER_LEFT + INNER_RIGHT >> 1;
    /**
     * Vertical launch speed of a throw.
     */
    public static final int LAUNCH_SPEED = FixedMath.intToFixed(20);
    /**
     * Added to scrollY in getSpan to give the aiming height.
     */
    public static final int RIDER_OFFSET = FixedMath.intToFixed(20);
    /**
     * Value scrollY takes when it is not positive.
     */
    public static final int hitDistance = FixedMath.intToFixed(140);
    /**
     * Aiming base height, separate from Game.scrollY; getSpan fills it lazily.
     */
    public static int scrollY;
    /**
     * Direction the aim point is currently moving.
     */
    public static boolean aimMovingRight;
    /**
     * Aim speed at a swaySpeed of 100.
     */
    public static final int SWAY_RATE = FixedMath.intToFixed(10);
    /**
     * Horizontal point a throw is aimed at.
     */
    public static int aimX;
    /**
     * Thrower animations on the left and right of MID_X.
     */
    public static Actor leftPlayer;
    public static Actor rightPlayer;
    /**
     * Percentage of SWAY_RATE that aimX moves per frame.
     */
    public static int swaySpeed;
    /**
     * Height a sleeping held piece sinks to.
     */
    public static int sleepTargetY;
    /**
     * Per-frame step toward sleepTargetY.
     */
    public static final int fallStep = FixedMath.intToFixed(5);
    /**
     * Milliseconds spent at sleepTargetY. The value 999 marks the first arrival.
     */
    public static int sleepTimer;
    /**
     * Platform this piece rides in status 0 of the platform mode; its position is copied every
     * frame.
     */
    Actor ridingPlatform;
    Actor rearAxle;
    /**
     * Colour-4 piece next to this one. When this piece's group turns colour 4, an ungrouped
     * partner is pulled into the group.
     */
    Actor2 partner = null;
    /**
     * First platform index still to check for a catch, or -1 while no scan runs.
     */
    int catchScanStart = -1;
    /**
     * One entry per Game.platforms element: 1 when that platform's top was at or below this
     * piece's bottom on the last frame.
     */
    int[] belowFlags;
    /**
     * Platform index of the last catch; reset to 0 on a rescue.
     */
    public static int nextId = 0;
    /**
     * Set when a piece touches placed body 0 in updatePhysics. During the release it then moves
     * with Game.scrollX.
     */
    public boolean exploded = false;
    public static int hitCount;
    /**
     * Placed piece that holds recordHeight; recordVertex is its highest vertex.
     */
    public static Actor2 recordPiece;
    /**
     * Vertex index of the last getMaxY result. Every getMaxY call overwrites it.
     */
    public static int maxYVertex;
    public static int recordVertex;
    /**
     * Points for the next popup. raiseBonus only ever raises it, and landing code sets it back to
     * 100.
     */
    public static int pendingBonus;
    /**
     * Distance below Game.cameraY at which popups appear.
     */
    public static final int popupOffset = FixedMath.intToFixed(130);
    /**
     * Set when the blast sound played this frame, so the group sound is skipped.
     */
    public static boolean blastPlayed = false;
    /**
     * Position saved on each move by saveLastPosition. It is the fallback for backOutMove and the
     * reference for the stall and idle tests.
     */
    public int[] stillPos = new int[2];
    /**
     * Copy of the first placed body's position, taken on each move.
     */
    public int[] cornerA = new int[2];
    /**
     * Heading saved together with stillPos.
     */
    public int settleTicks;
    /**
     * Set when the piece has stalled, idled or is held on both sides; the updates then finalise it
     * as placed.
     */
    public boolean wedged;
    /**
     * Set when the body hit this frame is selected. The piece that hit it is then placed and
     * released at once.
     */
    public static boolean supported;
    public static boolean bouncing;
    /**
     * Body hit last by a sweep, read after updateMove.
     */
    public static Actor2 other;
    /**
     * Tells computeMoveStep to take vel as the next velocity after pushOutOfCorner has set it.
     */
    public static boolean velocityForced;
    /**
     * Whether the last turn sweep found a hit.
     */
    public static boolean turnHit;
    public static int topY;
    /**
     * Kind of the last move: 1 for a slide, 2 for a turn. handleCollision picks how to undo an
     * overlap from it.
     */
    public int lastMoveKind;
    /**
     * Copy of Game.holdAll during the collision pass. While set, sweeps stop at the first placed
     * body of kind below 14.
     */
    public static boolean frozenAll;
    public int direction = 1;
    /**
     * Displacement planned for this frame by computeMoveStep. getBounds widens the hull by it.
     */
    public int[] moveStep = new int[2];
    /**
     * Turning rate from computeLevel: how fast gravity turns the body about its pivot.
     */
    public int level;
    /**
     * Lever used when the pivot sits straight above or below pos.
     */
    public static int maxDelta = 81920;
    /**
     * twoPiFixed is twice this value, and scaleAngle divides by it.
     */
    public static int piFixed = 12867;
    public static int twoPiFixed = piFixed * 2;
    /**
     * Pivot of the current turn sweep, copied from getPivot.
     */
    public int[] pivotPos = new int[2];
    /**
     * Angle change planned for this frame.
     */
    public int turnStep;
    /**
     * Scratch results of segmentsCross, kept as static fields and overwritten on every call.
     */
    public static int segDxA;
    public static int segDyA;
    public static int startDx;
    public static int startDy;
    public static int endDx;
    public static int endDy;
    public static int crossB1;
    public static int crossB2;
    public static int segDxB;
    public static int segDyB;
    /**
     * Friction for status 2, built by computeForce and applied by stepVelocity.
     */
    private int[] scratchA = new int[2];
    /**
     * Set by computeLevel when the turning rate changed sign this frame. It raises the friction
     * factor in computeForce.
     */
    public boolean aiming;
    /**
     * Last applied move, which backOutMove undoes step by step.
     */
    public int[] lastMove = new int[2];
    /**
     * Position and heading before a trial turn. resetToAnchor and vertexAfterTurn restore both.
     */
    public int[] anchorPos = new int[2];
    public int anchorProgress;
    /**
     * Link recorded by linkTo: the two bodies plus the vertex and edge indices that a turn rotates
     * about.
     */
    public Actor2 leaderA;
    public Actor2 leaderB;
    public int linkPosA;
    public int linkPosB;
    /**
     * Angle applied by the last linkTo; backOutTurn takes it back.
     */
    public int linkSeparation;
    /**
     * Whether the leaderA/leaderB link is used by moveAlongLink.
     */
    public boolean pendingMove;
    /**
     * Holds moveStep while it is made relative to another body during a sweep.
     */
    private int[] scratchB = new int[2];
    /**
     * Position and heading at which positionAt last rebuilt vertices.
     */
    public int[] cachedPos = new int[2];
    public int cacheTick;
    /**
     * Contact effect, spawned only while this is null.
     */
    public static Actor aura;
    /**
     * Milliseconds without moving, counted by updateIdle and updateStall.
     */
    public int idleTime;
    public int stallTime;
    /**
     * Bodies animated by advanceRelease; only the first releasedCount entries are used.
     */
    public static Vector releasedBodies;
    public static int releasedCount;
    /**
     * Sets which way released bodies are kicked sideways and spun.
     */
    public static boolean releaseActive;
    /**
     * Lean of this body. updateLean builds it from the body's supports, and a piece copies it from
     * the body it sticks to.
     */
    public int lean;
    /**
     * Balance gauge centred on 524288.
     */
    public static int leanGauge;
    /**
     * Stage-0 release: fadeLevel counts down from 4096 while fading is set.
     */
    public boolean fading;
    public int fadeLevel;
    /**
     * Stage-1 release: airborne bodies fly while depth counts down from 160.
     */
    public boolean airborne;
    public int depth;
    public int angleIdx2;
    /**
     * Sideways release speed, assigned in the static block.
     */
    public static final int SIDE_KICK;
    /**
     * 1 flies released bodies away, 0 fades them out.
     */
    public static int releaseStage;
    /**
     * Results of the slide sweep: whether anything was hit, the fraction of the move, the hit edge
     * and vertex, which body was hit, and whose vertex touched.
     */
    public static boolean sweepHit;
    public static int slideFraction;
    public static int slideEdgeFraction;
    public static Actor2 current;
    public static boolean rolesSwapped;
    public static int slideHitEdge;
    public static int slideHitVertex;
    /**
     * Shared scratch copy of the other body, used by the sweeps.
     */
    public static Actor2 probe;
    /**
     * Bounding box {minX, maxY, maxX, minY}, padded by 16384 and widened by the move.
     */
    public int[] hull;
    public static int focusId;
    public static boolean isIntersecting;
    public static boolean intersects;
    public static int cachedSpan;
    public static int angleDelta;
    /**
     * Home x and y of the base body, the point updatePan pans back to.
     */
    public static int homeBaseX;
    public static int targetY;
    public static int groupCount;
    /**
     * Sway strength set by updateLean.
     */
    public static int boost;
    public static int bonusChance;
    public static boolean bestFlag;
    public static int bestIndex;
    public static boolean parity;
    public static int curColor;
    public static int[] checkA;
    public static int[] checkB;
    public static boolean vertexHit;
    public static int vertexCorrection;
    public static int slotB;
    /**
     * Box {minX, maxY, maxX, minY} that a vertex can reach during a turn, written by
     * computeExpanded.
     */
    public static int[] clipRect;
    public static boolean flagRaised;
    public static int startX;
    public static int startHeight;
    public static int endHeight;
    /**
     * Best turn hit: the correction angle, plus the vertex and edge below.
     */
    public static int turnCorrection;
    public static int turnHitVertex;
    public static int turnHitEdge;
    public static boolean atFinish;
    public static boolean armed;
    public static int lapTimer;
    public static int cachedCoverage;
    public static int cursorPhase;
    public static int bonusAmount;
    public static boolean resetting;
    public static int homeX;
    public static int homeY;
    public static int homeSeparation;
    /**
     * Scratch body for drawing the two halves of compound kinds.
     */
    public static Actor2 groundProbe;
    public static boolean collidingWithTrees;
    public static int newX;
    public static int newY;
    public static int bounceSpeed;
    public static int gems;
    public static boolean rebuilding;
    public static boolean bouncing2;
    /**
     * Output of rotateOffset.
     */
    public static int[] turnedPoint;
    /**
     * Image of this body used by computeCoverage; advanceRelease clears it.
     */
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
    /**
     * Set to 500 when a piece is placed and to 0 by advanceRelease.
     */
    public int outerLen;
    public int boundsWidth;
    boolean flagged;
    /**
     * Image cache of 15 slots; -1 marks an empty slot.
     */
    public static int[] imageIds;
    public static int[] imageFrames;
    public static Image[] images;
    public static int imageCount;
    public static int imageIndex;
    public static boolean imagesLoaded;
    /**
     * Outline in world space: vertices[0] is the count, followed by x, y pairs built by
     * updatePoints. A zero count means the outline has not been built yet.
     */
    public int[] vertices;
    /**
     * Carried over to copies made for the ammo queue.
     */
    public int variant;
    /**
     * Silhouette polygons as flat x, y arrays. After buildPolygonData these are the offset copies.
     */
    public static int[][] outlinePolygons;
    public static int[][] windowShapes;
    /**
     * Number of leading outline polygons that are target areas; the rest are forbidden areas.
     */
    public static int targetPolygonCount;
    public static int rawPolygonCount;
    /**
     * Raw polygons loaded for a level: a count followed by that many x, y pairs in whole units.
     */
    public static int[][] rawPolygons;
    /**
     * A count followed by the kinds of the outro parts.
     */
    public static int[] rawPartKinds;
    /**
     * Three values per part: frame, x and y.
     */
    public static int[] partPlacements;
    public static int[] partKinds;
    public static int cloudCount;
    public static int[] starX;
    /**
     * Size of the fill grid in whole units.
     */
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Fill grid with 2 bits per cell: 0 outside, 1 inside, 2 edge.
     */
    public static byte[][] tileMap;
    /**
     * Mask image built from tileMap.
     */
    public static Image background;
    /**
     * Height the guide reveal has reached.
     */
    public static int revealY;
    /**
     * In gameMode 1, whether the current piece touches something.
     */
    public static boolean inContact;
    public static final int LABEL_MARGIN;
    public static int[] labelPos;
    public static final int LABEL_WIDTH;
    public static int labelTimer;
    public static int labelColor;
    public static int labelShadow;
    public static int currentLabelColor;
    public static int bonusColor;
    public static int bonusShadow;
    /**
     * Set once the gameMode 1 finish hint has shown.
     */
    public static boolean showLabel;
    public static boolean showBonus;
    public static int bonusValue;
    public static byte[] saveData;
    /**
     * Set when the piece overlaps any outline polygon; drawOverlay flashes while it is set.
     */
    public static boolean saveDirty;
    /**
     * Scratch body simulated by drawTrajectory.
     */
    public static Actor2 dragBody;
    /**
     * Launch velocity of the current throw, refreshed every aiming frame.
     */
    public static int throwVelX;
    public static int throwVelY;
    /**
     * Time step used for each drawTrajectory step.
     */
    public static final int DRAG_LIMIT;
    /**
     * MovingBody links to touching bodies; null until the first link is added or pushOutOfCorner
     * runs.
     */
    public Vector contacts;
    /**
     * Link the body is sliding on, read by computeForce.
     */
    public MovingBody hook;
    /**
     * Link chosen as the turning pivot; getPivot and moveAlongLeader use it.
     */
    public MovingBody dragger;
    /**
     * While this is clear and a dragger exists, pickNext keeps the current dragger.
     */
    public boolean canMove = true;
    /**
     * Whether pickNext found a link with a clear path.
     */
    public boolean linked;
    /**
     * Countdown for the outro parts display, in frame-time units.
     */
    public static int partsTimer;
    /**
     * Outro parts, built on first draw.
     */
    public static Actor2[] parts;
    /**
     * Dark stage: the screen outside the star mask is blacked out.
     */
    public static boolean darkStage;
    /**
     * Star mask radii in whole units, with starPoints as its point count.
     */
    public static int starOuterRadius;
    public static int starInnerRadius;
    public static int starPoints;
    /**
     * Screen centre of the mask.
     */
    static int maskX;
    static int maskY;
    /**
     * During the dark stage, set while the mask eases toward its focus.
     */
    public static boolean inputEnabled;
    /**
     * Set once the dark-stage intro has finished.
     */
    public static boolean scrollingLocked;
    /**
     * Fade time in ms; -1 means no fade is running.
     */
    public static int fadeProgress;
    /**
     * Whether the mask is closing in (true) or opening out.
     */
    public static boolean stuck;
    /**
     * Body the mask follows; advanceRelease also sets it to the first released body.
     */
    public static Actor2 groundBody;

    static {
        new Actor2();
        releasedBodies = new Vector();
        SIDE_KICK = FixedMath.intToFixed(2);
        // probe and groundProbe are shared scratch bodies, so their contents last only until the
        // next sweep or draw that uses them.
        probe = new Actor2();
        checkA = new int[2];
        checkB = new int[2];
        clipRect = new int[4];
        groundProbe = new Actor2();
        turnedPoint = new int[2];
        // -1 marks empty image slots.
        imageIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        imageFrames = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        images = new Image[15];
        imageCount = 0;
        // Three target polygons by default, until finalizePolygons or buildStarMask sets the real
        // count.
        targetPolygonCount = 3;
        LABEL_MARGIN = FixedMath.intToFixed(10);
        LABEL_WIDTH = FixedMath.intToFixed(120);
        // Label and bonus colours are written as ARGB pixel values by buildColorGrid.
        labelColor = -1626337264;
        labelShadow = -1610674160;
        currentLabelColor = labelColor;
        bonusColor = -1610612992;
        bonusShadow = -1610612992;
        DRAG_LIMIT = FixedMath.intToFixed(400);
        // Default star: 10 points alternating between radius 80 and radius 40.
        starOuterRadius = 80;
        starInnerRadius = 40;
        starPoints = 10;
    }

    /**
     * Builds a piece of the given kind and colour. The fill, base and light colours all come from
     * colorIndex, which must be 0 to 4. pos is kept as given, vel starts at zero, and vertices is
     * sized to the kind's shapeTables row but stays zero until updatePoints runs.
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

    /**
     * Bare body used as scratch (probe, groundProbe, dragBody). kind stays 0 and vertices stays
     * null until copyFrom or updatePoints gives it an outline.
     */
    public Actor2() {
        enabled = true;
        solid = true;
        pos = new int[2];
        vel = new int[2];
    }

    // Sets up the vertical dividing line through the middle of the screen
    public static void initDivider() {
        dividerStart = new int[]{Game.screenWidth >> 1, 0};
        dividerEnd = new int[]{Game.screenWidth >> 1, FixedMath.intToFixed(Game.screenHeight)};
        // 524288 is a quarter turn, the level position that updateBalance measures from.
        tilt = 524288;
        Game.bestRecord = Integer.MAX_VALUE;
    }

    public final boolean isOnLeft() {
        // Positive cross product of the divider direction (dividerStart to dividerEnd) and the vector
        // from dividerEnd to this body counts as the left side; a body exactly on the line (cross of
        // 0) is treated as right.
        if (FixedMath.crossProduct(FixedMath.vectorBetween(dividerStart, dividerEnd), FixedMath.vectorBetween(dividerEnd, pos)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests every edge of the outline as it currently stands, so vertices must be current before
     * this is called.
     */
    private boolean crossesDivider() {
        return crossesLine(dividerStart, dividerEnd, vertices, 1);
    }

    // Weight on the left side minus weight on the right side
    public static int computeBalance() {
        int leftWeight = 0;
        int rightWeight = 0;
        for (int i = 0; i < Game.placedActors.size(); i++) {
            Actor2 body;
            // Kind 30 is excluded from the weight sum; every other body adds its kindWeights entry
            // to the side it sits on.
            if ((body = (Actor2) Game.placedActors.elementAt(i)).kind != 30) {
                if (body.isOnLeft()) {
                    leftWeight += kindWeights[body.kind];
                } else {
                    rightWeight += kindWeights[body.kind];
                }
            }
        }
        // A positive result means the left side is heavier. For example, two kind-1 bodies (weight
        // 3 each) on the left and one kind-0 body (weight 1) on the right give 3 + 3 - 1 = 5.
        return leftWeight - rightWeight;
    }

    private static int computeTilt() {
        // Balance is turned into fixed point and scaled by BALANCE_SCALE; for example a balance of
        // 2 gives 2 times 8 units.
        return FixedMath.fixedMul(FixedMath.intToFixed(computeBalance()), BALANCE_SCALE);
    }

    /**
     * Animates the beam after it tips. swingPhase drives sinFixed, the pans move opposite ways by
     * the sine times the amplitude, the bodies are handed to the release once midway, and after a
     * full turn the kind-30 bodies glide to targetY. Returns true only in that final phase with
     * two or fewer placed bodies.
     */
    private static boolean updateSwing() {
        // intToFixed(100) per call, so the full 2097152 turn takes about 5 calls if intToFixed
        // multiplies by 4096.
        swingPhase += FixedMath.intToFixed(100);
        int sine = FixedMath.sinFixed(swingPhase);
        int amplitude = SWING_AMPLITUDE;
        // Past half a turn the swing continues at half amplitude.
        if (swingPhase > 1048576) {
            amplitude = SWING_AMPLITUDE >> 1;
        }
        // The first call past a quarter turn copies every placed body except kind 30 into
        // releasedBodies and starts releaseStage 1. swingLocked stops this from repeating and
        // leaves those bodies out of the offset loop below.
        if (swingPhase > 524288 && !swingLocked) {
            releasedBodies.removeAllElements();
            releasedCount = 0;
            for (int i = 0; i < Game.placedActors.size(); i++) {
                Actor2 body = (Actor2) Game.placedActors.elementAt(i);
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
            // The product is taken in long so that sine times amplitude cannot overflow before it
            // is scaled back.
            int offset = FixedMath.longToFixedInt((long) sine * amplitude);
            leftExtent = 0;
            rightExtent = 0;
            for (int i = 0; i < Game.placedActors.size(); i++) {
                Actor2 body = (Actor2) Game.placedActors.elementAt(i);
                // Once locked, only kind-30 bodies keep following the swing.
                if (!swingLocked || body.kind == 30) {
                    if (body.isOnLeft()) {
                        // Only the change since the last frame is applied, so the bodies follow
                        // the sine without drift. Left bodies move against the offset and right
                        // bodies with it.
                        body.pos[1] -= offset - swingOffset;
                        body.updatePoints();
                        // hull is refreshed after each move because findOverlap and the sweeps
                        // read it.
                        body.hull = body.getBounds();
                        leftExtent = Math.max(leftExtent, body.getMaxY());
                    } else {
                        body.pos[1] += offset - swingOffset;
                        body.updatePoints();
                        body.hull = body.getBounds();
                        rightExtent = Math.max(rightExtent, body.getMaxY());
                    }
                }
            }
            // Remembers this frame's offset so the next frame applies only the difference.
            swingOffset = offset;
        }
        // After a full turn the swing can finish only once two or fewer bodies remain placed. The
        // kind-30 ones then step 8192 per frame toward targetY.
        if (swingPhase > 2097152 && Game.placedActors.size() <= 2) {
            boolean allSettled = true;
            for (int i = 0; i < Game.placedActors.size(); i++) {
                Actor2 body;
                if ((body = (Actor2) Game.placedActors.elementAt(i)).kind == 30) {
                    body.pos[1] = FixedMath.stepToward(body.pos[1], 8192, targetY);
                    if (body.isOnLeft()) {
                        body.updatePoints();
                        body.hull = body.getBounds();
                        leftExtent = Math.max(leftExtent, body.getMaxY());
                    } else {
                        body.updatePoints();
                        body.hull = body.getBounds();
                        rightExtent = Math.max(rightExtent, body.getMaxY());
                    }
                    // The swing ends only when every kind-30 body has reached targetY exactly.
                    allSettled &= body.pos[1] == targetY;
                }
            }
            if (allSettled) {
                swinging = false;
                swingPhase = 0;
                swingOffset = 0;
                swingLocked = false;
            }
            // Returns true on every call in this final phase, whether settled or not.
            return true;
        }
        return false;
    }

    /**
     * Runs the balance-scale rule each frame when gameMode is 0, settings[10] is 1 and gameState
     * is 0. It picks tiltDirection from the weight difference, starts a swing once tilt is out of
     * range, and otherwise recomputes tilt from the pan heights. Returns false while paused or
     * while the rule is active, and true only when the rule does not apply.
     */
    public static boolean updateBalance() {
        if (Game.paused) {
            return false;
        }
        if (Game.gameMode == 0 && Game.settings[10] == 1 && Game.gameState == 0) {
            int balance;
            // With the left heavier (balance > 0) the value is -819, which applyScroll adds to
            // left bodies, moving them toward smaller y. The right side rises by the same amount.
            tiltDirection = (balance = computeTilt()) < 0 ? 819 : -819;
            if (balance == 0) {
                tiltDirection = 0;
            }
            // Game.scalePans must hold the left pan at 0 and the right pan at 1.
            int leftY = ((Actor2) Game.scalePans.elementAt(0)).pos[1];
            int rightY = ((Actor2) Game.scalePans.elementAt(1)).pos[1];
            // tilt is checked before being recomputed, so the value from the previous frame
            // decides whether a swing starts. A balance of zero never starts one.
            if (!FixedMath.isWithin(tilt, 0, 1048576) && balance != 0) {
                // A piece still in play is moved into placedActors with solid cleared and the turn
                // reset, so it swings with the rest.
                if (!Game.movingActors.isEmpty()) {
                    Game.currentPiece.solid = false;
                    Game.placedActors.addElement(Game.currentPiece);
                    Game.movingActors.removeElement(Game.currentPiece);
                    Game.resetTurn();
                }
                swinging = true;
            }
            if (swinging) {
                updateSwing();
                return false;
            }
            // Outside a swing the swing state is kept at rest, ready for the next one.
            swingPhase = 0;
            swingOffset = 0;
            swingLocked = false;
            // Tilt is the beam's angle, a quarter turn (524288) when level as initDivider sets it:
            // the height difference between the pans gives a quarter turn per twice TILT_LIMIT,
            // so the beam leaves [0, 1048576] once the pans are more than that apart.
            tilt = FixedMath.fixedMul(rightY - leftY, 524288);
            // Worked example: pans 100 units apart, which is twice TILT_LIMIT, give 524288 here,
            // so tilt becomes 1048576, the top of its range. The clamp below keeps tilt within
            // [-524288, 1572864].
            tilt = FixedMath.fixedDiv(tilt, TILT_LIMIT * 2);
            tilt = 524288 + FixedMath.clampAbs(tilt, 1048576);
            return false;
        }
        // With the rule inactive nothing shifts bodies vertically.
        tiltDirection = 0;
        return true;
    }

    /**
     * Returns the first placed body whose hull overlaps this body's freshly computed hull, or
     * null. Bodies of kind 14 and up get their hull rebuilt first; the rest are compared using the
     * hull they already hold, so that hull must already exist.
     */
    public final Actor2 findOverlap() {
        hull = getBounds();
        for (int i = 0; i < Game.placedActors.size(); i++) {
            Actor2 body;
            if ((body = (Actor2) Game.placedActors.elementAt(i)).kind >= 14) {
                body.hull = body.getBounds();
            }
            if (hullsOverlap(hull, body.hull)) {
                return body;
            }
        }
        return null;
    }

    // Finds the nearest free position, stores it in restX/restY and restores the current one
    private void findFreeSpot() {
        hull = getBounds();
        int savedX = pos[0];
        int savedY = pos[1];
        // First steps toward larger y, 8192 at a time, rebuilding the outline and hull after each
        // step, until no placed body overlaps.
        for (Actor2 body = findOverlap(); body != null && hullsOverlap(body.hull, hull); body = findOverlap()) {
            pos[1] += 8192;
            updatePoints();
            hull = getBounds();
        }
        // Then steps sideways by 8192, away from the overlapped body's x.
        Actor2 body = findOverlap();
        while (body != null && hullsOverlap(body.hull, hull)) {
            pos[0] += pos[0] > body.pos[0] ? 8192 : -8192;
            updatePoints();
            hull = getBounds();
        }
        // Only the result is kept. pos is put back so the caller can glide to the spot, which
        // updateDropMode does at GLIDE_STEP per axis while swapped is set.
        restX = pos[0];
        restY = pos[1];
        pos[0] = savedX;
        pos[1] = savedY;
    }

    /**
     * Turns held keys into this frame's velocity, spin, jump and lift, then applies wind, the swap
     * key and the contact projection in that order. It must run after the caller has reset vel and
     * spin, because left, right and lift set vel wholesale.
     */
    private void handleInput() {
        int sign = 1;
        // Within 15000 ms of Game.reverseStartTime the left and right keys are swapped.
        if (Game.currentTime() - Game.reverseStartTime < 15000L) {
            sign = -1;
        }
        boolean left = Game.isKeyHeld(36868);
        boolean right = Game.isKeyHeld(147464);
        boolean jump = Game.isKeyHeld(1025);
        boolean lift = Game.isKeyHeld(229378);
        if (!left && !right) {
            moveSpeed = 0;
        } else {
            // A press starts at 8192, or at 37683 under fastDrop, and moveHoldTime restarts, so
            // the first frames of a press move slowly.
            if (moveSpeed == 0) {
                if (Game.fastDrop) {
                    moveSpeed = 37683;
                } else {
                    moveSpeed = 8192;
                }
                moveHoldTime = 0;
            }
            // From 100 ms of holding on, speed grows by frameStep*16384/1000 per frame up to
            // 37683, with moveHoldTime pinned at 100.
            if (moveHoldTime >= 100) {
                moveHoldTime = 100;
                int step = FixedMath.fixedMul(Game.frameStep, 16384) / 1000;
                moveSpeed += step;
                moveSpeed = Math.min(moveSpeed, 37683);
            }
            moveHoldTime = moveHoldTime + Game.frameTime;
        }
        // Both keys set vel in full with fallSpeed for y, so right wins when both are held because
        // it is applied second.
        if (left) {
            FixedMath.setVector(vel, -sign * moveSpeed, fallSpeed);
        }
        if (right) {
            FixedMath.setVector(vel, sign * moveSpeed, fallSpeed);
        }
        // A jump is accepted more than 30 ticks after the last one, or within 4 ticks of it, so a
        // held key keeps lifting for a few ticks. Only the first case restarts lastJumpTime.
        if (jump && (Game.ticks - lastJumpTime > 30L || Game.ticks - lastJumpTime < 4L)) {
            FixedMath.setVector(vel, vel[0], 39321);
            if (Game.ticks - lastJumpTime > 30L) {
                lastJumpTime = Game.ticks;
            }
        }
        // Lift starts from fallSpeed and changes by frameStep*13107/1000 each frame, with Math.min
        // keeping it at or below 14745.
        if (lift) {
            if (liftSpeed == 0) {
                liftSpeed = fallSpeed;
            }
            int step = FixedMath.fixedMul(Game.frameStep, 13107) / 1000;
            liftSpeed -= step;
            liftSpeed = Math.min(liftSpeed, 14745);
            FixedMath.setVector(vel, vel[0], liftSpeed);
        } else {
            // Without the lift key the next press starts again from fallSpeed.
            liftSpeed = 0;
        }
        boolean rotateLeft = Game.isKeyHeld(512);
        boolean rotateRight = Game.isKeyHeld(256) || Game.isKeyHeld(2048) || Game.isKeyHeld(8208);
        // Releasing after any rotate hold arms releaseSpin 58254 for the current tick, which
        // adjustDirection uses to snap the heading. Hold time and lastSpin then reset.
        if (!rotateLeft && !rotateRight) {
            if (holdTime > 0) {
                releaseSpin = 58254;
                releaseTime = Game.ticks;
            }
            holdTime = 0;
            lastSpin = 0;
        } else {
            // All three rates scale by the speedLimits percentage of option 0. For example, at
            // option 0 (80 percent) the limit is 69905*80/100 = 55924 and the acceleration is
            // 6553.
            int acceleration = 8192 * speedLimits[Game.options[0]] / 100;
            int limit = 69905 * speedLimits[Game.options[0]] / 100;
            int tapSpeed = 55924 * speedLimits[Game.options[0]] / 100;
            // Holds shorter than 300 ms spin at the fixed tapSpeed. From 300 ms on, spin builds
            // from lastSpin by frameStep*acceleration/1000 per frame, clamped to plus or minus
            // limit. Rotating left counts as positive.
            if (300 <= holdTime) {
                int step = FixedMath.fixedMul(Game.frameStep, acceleration) / 1000;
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
            holdTime = holdTime + Game.frameTime;
            if (300 <= holdTime) {
                holdTime = 300;
            }
        }
        // Kept as the base for next frame's acceleration.
        lastSpin = spin;
        // Within 15000 ms of Game.windStartTime, pieces without contacts get 12561 added sideways
        // on top of the input velocity.
        if (!hasLinks() && Game.currentTime() - Game.windStartTime < 15000L) {
            vel[0] += Game.windLeft ? -12561 : 12561;
        }
        // Swap the falling body with the first one in the queue
        if (!rotateLeft && !rotateRight && Game.gameMode == 1 && Game.wasKeyPressed(524288) && status == 0 && !Game.swapLocked && Game.ammoQueue.size() > 0) {
            // The falling piece takes the queue head's state through copyFrom, while a replacement
            // with the old kind, colour and variant goes back to the head of the queue. The
            // position is kept, and the heading comes from the new kind's START_ANGLES.
            int oldKind = this.kind;
            int oldColorIndex = this.colorIndex;
            int[] oldPos = {pos[0], pos[1]};
            Actor2 next = (Actor2) Game.ammoQueue.elementAt(0);
            Actor2 replacement;
            (replacement = new Actor2(new int[]{0, 0}, oldKind, oldColorIndex)).variant = variant;
            copyFrom(next);
            // copyFrom leaves this piece's own links in place, so they are cleared here to drop
            // contacts made by the old shape.
            contacts = null;
            dragger = null;
            FixedMath.setVector(pos, oldPos[0], oldPos[1]);
            heading = FixedMath.intToFixed(START_ANGLES[this.kind]);
            FixedMath.setVector(vel, 0, fallSpeed);
            Game.ammoQueue.removeElementAt(0);
            Game.ammoQueue.insertElementAt(replacement, 0);
            updatePoints();
            // findFreeSpot fills restX/restY, and swapped then makes the update glide there.
            findFreeSpot();
            swapped = true;
            if (this.colorIndex != 4) {
                sticky = false;
            }
        }
        // Remove the velocity component pointing into touching bodies
        if (Game.physicsMode != 0 && !Game.isKeyHeld(65538) && hasLinks() && status == 0 && contactCount > 0) {
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                // Each contact normal is normalised. A negative dot product means the velocity
                // points into the contact, so that component is subtracted, leaving motion along
                // the surface.
                int[] normal = FixedMath.normalized(((MovingBody) contacts.elementAt(i)).normal);
                int dot;
                if ((dot = FixedMath.dotProduct(vel, normal)) < 0) {
                    FixedMath.scaleInPlace(normal, dot);
                    FixedMath.subtractInPlace(vel, normal);
                }
            }
            // After the projections the velocity is truncated and then scaled by CONTACT_FRICTION.
            FixedMath.truncate(vel);
            FixedMath.scaleInPlace(vel, CONTACT_FRICTION);
        }
    }

    /**
     * Simplest per-frame path: spin is cleared so only this frame's input sets it, then input,
     * then plain integration without collision, then the turning rate about the pivot.
     */
    public final void update() {
        spin = 0;
        handleInput();
        integrate(Game.frameStep);
        level = computeLevel();
    }

    // Marks the body as wedged when it touches bodies on both sides of the divider
    private void checkWedged() {
        // A body without links cannot be wedged.
        if (contacts == null) {
            return;
        }
        int size = contacts.size();
        boolean touchesLeft = false;
        boolean touchesRight = false;
        // Each link's otherBody is sorted by isOnLeft; a body exactly on the divider counts as
        // right.
        for (int i = 0; i < size; i++) {
            if (((MovingBody) contacts.elementAt(i)).otherBody.isOnLeft()) {
                touchesLeft = true;
            } else {
                touchesRight = true;
            }
        }
        // Touching both sides at once places the piece, marks it wedged and ends the turn.
        if (touchesLeft && touchesRight) {
            status = 3;
            updatePoints();
            wedged = true;
            Game.resetTurn();
        }
    }

    // The falling piece's per-frame step, then the span and quadratic-root helpers


    /**
     * Per-frame step. The early returns run in priority order: a reset glide, then the sleeping
     * settle, then the mode 0/1 launch handling, then the slide-only branch. Reordering them
     * changes which of these wins in the same frame.
     */
    public final void updateDropMode() {
        // Cleared every frame because the sticking branch sets it and the group sound reads it.
        blastPlayed = false;
        if (swapped) {
            // Glides back toward the home point by at most GLIDE_STEP per axis each frame; nothing
            // else runs until both axes arrive.
            pos[0] = FixedMath.stepToward(pos[0], GLIDE_STEP, restX);
            // stepToward never overshoots, so equality below ends the glide exactly on the target.
            pos[1] = FixedMath.stepToward(pos[1], GLIDE_STEP, restY);
            if (pos[0] == restX && pos[1] == restY) {
                swapped = false;
            }
            return;
        }
        if (sleeping && status == 0) {
            // While sleeping in status 0 the piece only drops toward sleepTargetY; sleepTimer is reset to 0
            // whenever it is not yet there.
            pos[1] = FixedMath.stepToward(pos[1], fallStep, sleepTargetY);
            if (pos[1] == sleepTargetY) {
                // On first arrival sleepTimer is set to 999, so the next frame's delta pushes it past
                // 1000 and ends the turn almost at once. Later arrivals accumulate frameTime from
                // 0 until 1000.
                if (sleepTimer == 0) {
                    if (Game.tutorialFlags[38] == 0) {
                        Game.showHint(53);
                        Game.tutorialFlags[38] = 1;
                    }
                    sleepTimer = 999;
                    return;
                }
                sleepTimer = sleepTimer + Game.frameTime;
                if (sleepTimer >= 1000) {
                    sleepTimer = 0;
                    status = 1;
                    Game.resetTurn();
                    return;
                }
            } else {
                sleepTimer = 0;
            }
            
            return;
        }

        // Cleared every frame; only gameMode 1 sets it again later in this method.
        inContact = false;

        if (Game.gameMode == 1 || Game.gameMode == 0) {

            // While darkStage, updates are skipped unless scrollingLocked is set and inputEnabled is clear.
            if (darkStage && (inputEnabled || !scrollingLocked)) {
                return;
            }
            if (Game.paused && !scrollingLocked) {
                return;
            }

            // A take-back needs the key, no take-back already running, holdAll off, at least one
            // placed piece beyond the base ones, and a life left.
            if (Game.isKeyHeld(1048576)
                    && !dropLocked
                    && !Game.holdAll
                    && Game.placedActors.size() > Game.baseActors.size()
                    && Game.remainingLives > 0) {
                // The newest placed piece is the one taken back; its platform event reaches
                // Game.pendingEvents even when the take-back does not start.
                Actor2.lastDropped = (Actor2) Game.placedActors.lastElement();
                if (Actor2.lastDropped.ridingPlatform != null) {
                    Game.pendingEvents = Actor2.lastDropped.ridingPlatform.event;
                }
                // A highlighted last piece assigns its ridingPlatform event but never starts the launch.
                if (!Actor2.lastDropped.highlighted) {

                    // dropLocked stops the key from starting a second take-back until the pieces
                    // are requeued.
                    dropLocked = true;

                    // The current piece goes back to being held, so it can fall away below.
                    status = 0;

                    releasedBodies.removeAllElements();

                    lastDropped = (Actor2) Game.placedActors.lastElement();

                    // The mask in the dark stage follows the taken-back piece.
                    groundBody = lastDropped;

                    // That piece becomes the only released body, and the release animation removes
                    // it from the stack.
                    releasedBodies.addElement(lastDropped);
                    releasedCount = 1;

                    // releasePending guards the life and contact cleanup so they happen at most once per
                    // launch; level 57 does not use up a life.
                    if (!releasePending) {
                        releasePending = true;
                        if (Game.levelNumber != 57) {
                            Game.remainingLives--;
                        }
                        if (contacts != null) {
                            contacts.removeAllElements();
                        }
                    }
                    // Shakes the screen for 20 frames; the tutorial step moves back by two.
                    Game.shakeTimer = 20;
                    Game.tutorialStep -= 2;
                }
            }

            if (dropLocked) {
                // While player 0 is in state 0 or 3 the hands are recalled and nothing else
                // happens this frame.
                if (Game.players[0].state == 0 || Game.players[0].state == 3) {
                    Game.recallHands();
                    return;
                }
                // While dropLocked the piece falls by DROP_STEP each frame; once it passes bottomLine by
                // DROP_MARGIN a fresh piece of the same kind and color is queued at the front of
                // ammoQueue and this one leaves movingActors.
                pos[1] = pos[1] + DROP_STEP;
                // Requeuing waits until the release animation has cleared releasePending.
                if (!releasePending && pos[1] > Game.bottomLine + DROP_MARGIN) {
                    // The current piece goes back to the front of the queue as a fresh copy.
                    Actor2 spawn = new Actor2(new int[]{0, 0}, kind, colorIndex);
                    spawn.variant = variant;
                    // The platform this piece rode is returned to state 0.
                    if (ridingPlatform != null) {
                        ridingPlatform.setState(0, 0);
                    }
                    Game.ammoQueue.insertElementAt(spawn, 0);
                    Game.movingActors.removeElement(this);
                    // The taken-back piece's copy is inserted after this piece's, so it ends up at
                    // the front and is served next. removeFromGroup then splits its colour group
                    // around it.
                    if (lastDropped != null) {
                        Actor2 spawnBase = new Actor2(new int[]{0, 0}, lastDropped.kind, lastDropped.colorIndex);
                        spawnBase.variant = lastDropped.variant;
                        spawnBase.groupId = -1;
                        Game.ammoQueue.insertElementAt(spawnBase, 0);

                        removeFromGroup(lastDropped);
                        lastDropped = null;
                    }
                    // Both players are set to state (0, 5) once the pieces are requeued.
                    dropLocked = false;
                    Game.players[0].setState(0, 5);
                    Game.players[1].setState(0, 5);
                }

                return;
            }
        }

        // After releasePending is set, only sliding input still moves the piece.
        if (releasePending) {
            if (Game.canSlide()) {
                vel[1] = FixedMath.fixedAdd(vel[1], Game.slideRight() ? Game.slideSpeed : -Game.slideSpeed);
            }
            return;
        }
        // While player 0 is in state 1 the piece is left alone.
        if (Game.players[0].state == 1) {
            return;
        }

        // Passing the height limit drops the piece (status 4). Track 11 is set except in modes 1
        // and 2.
        if (reachedLimit()) {
            if (Game.mode != 1 && Game.mode != 2) {
                Game.setTrack(11);
            }
            status = 4;
            Game.registerActor(this);
            // Finishing through reachedLimit without grabbed or landed costs 5000 score points.
            if (!grabbed && !landed) {
                Game.score -= 5000;
                Game.warningTimer = 32;
            }
        }

        if (status == 0) {
            // Every 500 ms the color steps through indices 0..3 and wraps, for example 3 becomes
            // 0; baseColorIndex follows so matching uses the shown color.
            if (falling && Game.currentTime() - spawnTime > 500L) {
                baseColorIndex = colorIndex = (colorIndex + 1) % 4;
                color = COLORS[colorIndex];
                lightColor = LIGHT_COLORS[colorIndex];
                spawnTime = Game.currentTime();
            }

            // A held piece gets its velocity reset to straight down at fallSpeed every frame
            // before input, so motion never builds up across frames.
            FixedMath.setVector(vel, 0, fallSpeed);
            spin = 0;
            spin = 0;

            // Set when a tutorial hint opened this frame; the launch key is then ignored for the
            // frame.
            boolean consume = false;

            // Tutorial pages 0, 6 and 7 each show their hint once and move the page to 5.
            if (Game.tutorialPage == 0) {
                Game.tutorialPage = 5;
                Game.showHint(5);
                consume = true;
            }

            if (Game.tutorialPage == 6) {
                Game.tutorialPage = 5;
                Game.showHint(6);
                Game.hintA = true;
                consume = true;
            }

            if (Game.tutorialPage == 7) {
                Game.tutorialPage = 5;
                Game.showHint(7);
                Game.hintB = true;
                consume = true;
            }

            handleInput();

            // A swap started by handleInput ends this frame so the glide begins next frame.
            if (swapped) {
                return;
            }

            // aboveBottomLine is true once the piece, shifted by Game.scrollY, has risen above bottomLine.
            boolean aboveBottomLine = pos[1] + Game.scrollY < Game.bottomLine;
            // In the silhouette stages a piece outside the target areas, or on a forbidden one, is held
            boolean blocked = Game.guidesVisible && !fitsOutline();

            // The key (65538) launches unless a hint consumed the frame, the game is frozen, key
            // 16777216 is held, or the outline blocks it. && binds before ||, so rising above
            // bottomLine or sleeping launches whatever the key.
            if (Game.isKeyHeld(65538) && !consume && !Game.frozen && !Game.isKeyHeld(16777216) && !blocked || aboveBottomLine || sleeping) {
                status = 1;
                Game.resetTurn();
                Game.setTrack(-1);
            }
        }

        // The slide input changes vertical speed in every status, not only while held.
        if (Game.canSlide()) {
            vel[1] = FixedMath.fixedAdd(vel[1], Game.slideRight() ? Game.slideSpeed : -Game.slideSpeed);
        }

        // Both flags are reset here and set again only by trySlide or tryTurn from the body they
        // hit.
        supported = false;
        bouncing = false;
        // frozenAll mirrors holdAll only for the duration of the collision pass below.
        frozenAll = Game.holdAll;

        final boolean collided;

        // updateMove returns true on a slide or turn hit. checkWedged runs only under the
        // balance-scale rule.
        if ((collided = updateMove()) && Game.gameMode == 0 && Game.settings[10] == 1) {
            checkWedged();
        }

        frozenAll = false;
        if (collided) {
            // With tutorialStep 1 and a long idle, idleStart is moved 50000 ms into the past and
            // the idle count is reset.
            if (Game.tutorialStep == 1 && Game.idleTicks > 50) {
                // Moving idleStart back lets the idle logic act at once after a long idle.
                Game.idleStart = Game.currentTime() - 50000L;
                Game.idleTicks = 0;
            }

            // Any hit ends a lift, so the next lift starts again from fallSpeed.
            liftSpeed = 0;

            // Landing on a selected body places the piece and sends it straight into the release
            // animation as the only released body.
            if (supported) {
                status = 3;
                solid = false;
                Game.placedActors.addElement(this);
                Game.movingActors.removeElement(this);
                releasedBodies.removeAllElements();
                releasedBodies.addElement(this);
                releasedCount = 1;
                releasePending = true;
                updatePoints();
                Game.resetTurn();
                return;
            }
            // A grabbed piece leaves play without being placed; a sleeping body it touched becomes
            // visible and opens the popup.
            if (grabbed) {
                Game.movingActors.removeElement(this);
                Game.resetTurn();
                updatePoints();
                if (other != null && other.sleeping) {
                    other.visible = true;
                    Game.popupState = 1;
                }
                return;
            }
        }
        if (landed) {
            // Touching the station's outline counts a bonus, removes the piece and parks it at
            // screen y 225.
            if (intersects(Game.station.piece.vertices, 1)) {
                Game.bonusCount++;
                Game.station.setState(6, 5);
                Game.movingActors.removeElement(this);
                Game.resetTurn();
                Game.indicator.setState(4, 1);
                pos[1] = Game.toWorldY(225);
                updatePoints();
                return;
            }
            // Touching the first base actor removes the piece and parks it at screen y 243.
            if (isAdjacent((Actor2) Game.baseActors.elementAt(0))) {
                Game.movingActors.removeElement(this);
                Game.resetTurn();
                Game.indicator.setState(4, 1);
                pos[1] = Game.toWorldY(243);
                updatePoints();
                return;
            }
        }

        // Updated before the sticking rules so cameraY follows even a piece that is about to be
        // placed.
        cameraY = getMaxY();

        if (collided) {
            // Rules for sticking on contact: unless forceLand, a color-4 piece or a sticky piece
            // sticks when the touched piece is not frozen; forceLand sticks next to the last
            // placed piece; sleeping pieces always stick. other is read without a null check, so
            // it must be set whenever collided is true.
            if (!Game.forceLand && colorIndex == 4 && !other.frozen && !supported && !bouncing
                    || Game.forceLand && isAdjacent((Actor2) Game.placedActors.elementAt(Game.placedActors.size() - 1))
                    || !Game.forceLand && sticky && !other.frozen
                    || sleeping && !other.frozen) {
                // A sticking piece is placed as wedged, so the wedged handling below finalises it.
                status = 3;
                wedged = true;
                // The new piece inherits the lean of the body it stuck to.
                lean = other.lean;
                // An explosive hit or colour 4 plays sound 10 and sets blastPlayed, which mutes
                // the group sound this frame.
                if (Game.explosiveHit || colorIndex == 4) {
                    Game.playSound(10, 1);
                    blastPlayed = true;
                }
                ((Actor2) Game.placedActors.elementAt(Game.placedActors.size() - 1)).boosted = false;
                // Vertices are rebuilt before the turn resets, so the placed outline matches the
                // final position.
                updatePoints();
                Game.resetTurn();
                if (sleeping && other != null) {
                    // The outerLen countdown starts on the last frame of animation 18 of sheet 20.
                    other.outerLen = Game.sheets[20].getGroupSize(18) - 1;
                }
                // A sticking piece becomes the partner of the body it touched, unless that body is
                // colour 4.
                if (other.colorIndex < 4) {
                    other.partner = this;
                }
            }
        }

        // In gameMode 1 a piece that still touches something is busy and is not finalised.
        if (Game.gameMode == 1) {
            inContact = isBusy();
        }

        // Under holdAll, touching any outline edge places the piece and releases it alone.
        if (Game.holdAll && hasCrossing()) {
            status = 3;
            releasedBodies.removeAllElements();
            releasedBodies.addElement(this);
            releasedCount = 1;
            releasePending = true;
            Game.resetTurn();
            Game.indicator.target = this;
            Game.indicator.setState(4, 1);
        }
        if (status != 0 && wedged) {
            boolean stillHolding = false;

            // In mode 1, wedged pieces hold their status for 1000 ms of accumulated frameTime
            // before being finalized; wedgeTimer then wraps to 0 for the next piece.
            if (Game.gameMode == 1 && !inContact) {
                // Track 11 starts only on the first wedged frame and not in modes 1 and 2.
                if (wedgeTimer == 0 && Game.mode != 1 && Game.mode != 2) {
                    Game.setTrack(11);
                }

                wedgeTimer = wedgeTimer + Game.frameTime;

                // For example, with 40 ms frames the hold lasts 25 frames before wedgeTimer wraps
                // to 0.
                if (wedgeTimer < 1000) {
                    stillHolding = true;
                } else {
                    wedgeTimer = 0;
                }
            }

            // Outside gameMode 1, or with contact, the wedged piece is finalised at once.
            if (!stillHolding) {
                status = 3;
                updatePoints();
            }
        }
        // For example, with 40 ms frames the automatic launch comes on the 13th touching frame
        // (520 ms), or from the 6th (240 ms) if the key is pressed.
        if ((collided || hasLinks()) && status == 0) {
            // Contact time only counts while player 0 is not in state 0 or 3.
            if (Game.players[0].state != 0 && Game.players[0].state != 3) {
                contactCount = contactCount + Game.frameTime;
                if (Game.wasKeyPressed(65538) && contactCount > 200
                        || contactCount >= 500) {
                    Game.resetTurn();
                    status = 1;
                    contactCount = 0;
                }
            }
        } else {
            // Any frame without contact, or outside status 0, restarts the count.
            contactCount = 0;
        }

        if (status == 3) {

            // Arrow set 0 is shown for a placed piece.
            Game.setArrowSet(0);

            // updateLean can set releasePending, which skips the scoring below and adds the stack
            // to the release.
            if (wedged) {
                releasePending = updateLean();
            }

            // Under the balance-scale rule, a piece lying across the divider is released alone.
            if (Game.gameMode == 0 && crossesDivider() && Game.settings[10] == 1) {
                releasedBodies.removeAllElements();
                releasedBodies.addElement(this);
                releasedCount = 1;
                releasePending = true;
            }
            // boosted stays on the newest placed piece only under forceLand next to it.
            if (!releasePending && (!Game.forceLand || !(isAdjacent((Actor2) Game.placedActors.elementAt(Game.placedActors.size() - 1))))) {
                ((Actor2) Game.placedActors.elementAt(Game.placedActors.size() - 1)).boosted = false;
            }

            // A placed piece stops, and its landing timer and popup bonus restart at 500 and 100.
            // raiseBonus can only raise the bonus from there.
            vel[1] = 0;
            vel[0] = 0;
            innerLen = 500;
            pendingBonus = 100;

            if (!releasePending) {
                // Scans only the non-anchor placed pieces, newest first. A match is the same
                // color, a similar baseColorIndex when matchSimilar is on, or an ungrouped color-4 piece;
                // it also needs adjacency and either no group on this piece or a different group
                // on the other.
                for (int i = Game.placedActors.size() - 1; i >= Game.baseActors.size(); i--) {
                    // This other hides the static other only inside the loop.
                    Actor2 other = (Actor2) Game.placedActors.elementAt(i);

                    if ((baseColorIndex == other.baseColorIndex && Game.matchSimilar
                            || colorIndex == other.colorIndex
                            || other.colorIndex == 4 && other.groupId < 0)
                            && (groupId >= 0 && groupId != other.groupId
                            || groupId < 0) && isAdjacent(other)) {
                        // An ungrouped colour-4 neighbour of a piece of another colour becomes its
                        // partner instead of joining a group.
                        if (other.groupId < 0) {
                            if (other.colorIndex == 4 && colorIndex != 4) {
                                partner = other;
                                continue;
                            }
                        }
                        // An ungrouped neighbour either forms a new two-piece group with this
                        // piece or joins this piece's group.
                        if (other.groupId < 0) {
                            if (groupId < 0) {
                                createGroup(other);
                            } else {
                                addToGroup(groupId, other);
                            }
                            continue;
                        }
                        // This ungrouped piece joins the neighbour's group. On level 56, tutorial
                        // page 1 shows hint 14 with input turned off around it.
                        if (groupId < 0) {
                            addToGroup(other.groupId, this);
                            if (Game.tutorialPage == 1 && Game.levelNumber == 56) {
                                Game.inputEnabled = false;
                                Game.tutorialPage = 5;
                                Game.showHint(14);
                                Game.inputEnabled = true;
                            }
                            continue;
                        }
                        // Both are grouped in different groups: the neighbour's group is absorbed
                        // into this one, and every group from its old index on is renumbered,
                        // because removing it shifts the later entries down.
                        int mergedGroup = other.groupId;
                        mergeGroup(other.groupId);

                        for (int k = mergedGroup; k < Game.groups.size(); k++) {
                            assignGroup(k);
                        }
                    }
                }

                // Levels 54 and 55 skip the result list and the size bonus.
                if (Game.levelNumber != 54 && Game.levelNumber != 55) {
                    Game.groupsDirty = true;
                    if (groupId >= 0) {
                        // If merges left groupId past the end, every group is renumbered before it
                        // is read.
                        if (groupId >= Game.groups.size()) {
                            for (int i = 0; i < Game.groups.size(); i++) {
                                assignGroup(i);
                            }
                        }
                        // Every member goes into Game.resultList, and the bonus becomes at least
                        // 100 per member; for example, a group of 3 gives 300.
                        Vector members = (Vector) Game.groups.elementAt(groupId);

                        for (int i = 0; i < members.size(); i++) {
                            Game.resultList.addElement(members.elementAt(i));
                        }
                        raiseBonus(members.size() * 100);
                    }
                }

                // The sound depends on group size: 2 plays sound 7, 3 plays 8, larger plays 9.
                // Levels 54 and 55 always play 6, and blastPlayed mutes all of them.
                if (groupId >= 0) {
                    Vector members = (Vector) Game.groups.elementAt(groupId);

                    if ((Game.gameMode != 1 || inContact) && !Game.isReplay() && !blastPlayed) {
                        if (Game.levelNumber != 54 && Game.levelNumber != 55) {
                            if (members.size() == 2) {
                                Game.playSound(7, 1);
                            } else if (members.size() == 3) {
                                Game.playSound(8, 1);
                            } else {
                                Game.playSound(9, 1);
                            }
                        } else {
                            Game.playSound(6, 1);
                        }
                    }
                } else {
                    // An ungrouped landing plays sound 6 unless this is a replay.
                    if ((Game.gameMode != 1 || inContact) && !Game.isReplay()) {
                        Game.playSound(6, 1);
                    }
                }

                // The score popup only appears if the piece's top is at or above bottomLine minus
                // Game.scrollY.
                if ((Game.gameMode != 1 || inContact) && getMaxY() >= Game.bottomLine - Game.scrollY) {
                    showPopup(this);
                }
            }

            // Cleared so the collision code treats the placed piece as a contact target.
            solid = false;

            // The piece is added to placedActors after the match scan, so the scan never compares it
            // with itself.
            Game.placedActors.addElement(this);

            // The piece now exists only in placedActors.
            Game.movingActors.removeElement(this);

            // Under the balance-scale rule, the side extents take in the new piece.
            if (Game.gameMode == 0 && Game.settings[10] == 1) {

                final boolean onLeft = isOnLeft();

                updatePoints();

                if (onLeft) {
                    leftExtent = Math.max(leftExtent, getMaxY());
                } else {
                    rightExtent = Math.max(rightExtent, getMaxY());
                }
            }

            // A piece placed during a release is not registered and does not set a record.
            if (!releasePending) {
                Game.registerActor(this);
            }

            final int maxY;

            // Note that getMaxY also updates maxYVertex, which is copied just below.
            if (!releasePending && (maxY = getMaxY()) > recordHeight) {
                recordHeight = maxY;
                recordVertex = maxYVertex;
                recordPiece = this;
            }

            // The intro hint and popup show once per run.
            if (!Game.introShown) {
                Game.showHint(16);
                Game.showPopup(0, 42, 20, 220, 240, 1);
                Game.introShown = true;
            }
        } else if (status == 4) {
            // A dropped piece leaves the moving list for removedActors and is never placed.
            solid = false;

            Game.movingActors.removeElement(this);

            Game.removedActors.addElement(this);

            // Hint 15 shows once in gameMode 0 and turns the HUD on.
            if (Game.tutorialFlags[15] == 0 && Game.gameMode == 0) {
                Game.showHint(15);
                Game.tutorialFlags[15] = 1;
                Game.setHudVisible(true);
            }
        }

        // In gameMode 1, a finished piece without contact is released alone, and a fresh copy of
        // the same kind, colour and variant goes to the front of the queue. Only status 3 counts
        // as a finish.
        if (Game.gameMode == 1 && (status == 3 || status == 4) && !inContact) {
            releasedBodies.removeAllElements();
            releasedBodies.addElement(this);
            releasedCount = 1;
            releasePending = true;
            // finishCount counts placements only; drops do not count.
            if (status == 3) {
                Game.finishCount++;
            }
            Actor2 spawn = new Actor2(new int[]{0, 0}, kind, colorIndex);
            spawn.variant = variant;
            Game.ammoQueue.insertElementAt(spawn, 0);
            // Hint 28 shows only the first time.
            if (!showLabel) {
                Game.showHint(28);
                showLabel = true;
            }
        }

        if (Game.gameMode == 0 && (status == 3 || status == 4)) {
            // An onscreen placed piece resets the counter; an offscreen or dropped one adds to it.
            if (!isOffscreen() && status != 4) {
                releaseCount = 0;
            } else {
                releaseCount++;

                // When the piece ends offscreen or in status 4 and releaseDone is on, the path
                // restarts from recordPiece unless its kind is the resume index.
                if (releaseDone && recordPiece != null && recordPiece.kind != Game.resumeIndex) {
                    releasedBodies.removeAllElements();
                    releasedBodies.addElement(recordPiece);
                    releasedCount = 1;
                    releasePending = true;
                }
            }

            // The counter only wraps; nothing else reads the value 3 here.
            if (releaseCount >= 3) {
                releaseCount = 0;
            }
        }
    }

    /**
     * scrollY is lazily set to hitDistance when unset or not positive, so the result is at
     * least hitDistance plus RIDER_OFFSET.
     */
    public static int getSpan() {
        if (scrollY <= 0) {
            scrollY = hitDistance;
        }
        return scrollY + RIDER_OFFSET;
    }

    // Positive root of the quadratic, falling back to the other root when it is not positive.
    private static int flightTime(int x, int y, int scale) {
        // Solves scale = x*t + y*t*t/2 for the time t, which gives t = sqrt(2*scale/y + (x/y)^2) -
        // x/y. Callers pass the launch speed as x, gravity as y and the height gap as scale.
        int twiceScale = scale << 1;
        int discriminant = FixedMath.fixedAdd(FixedMath.fixedDiv(twiceScale, y),
                FixedMath.fixedDiv(FixedMath.fixedMul(x, x), FixedMath.fixedMul(y, y)));
        long wide = discriminant;
        // The value is shifted left by 12 before integerSqrt, so the square root of a fixed-point
        // value comes back in fixed point.
        long shifted = wide << 12;
        int root = (int) FixedMath.integerSqrt(shifted);
        int ratio = FixedMath.fixedDiv(x, y);
        int result;
        if ((result = FixedMath.fixedSub(root, ratio)) > 0) {
            return result;
        }
        return FixedMath.fixedSub(-root, ratio);
    }
    // Per-frame updates of the throwing, platform and stacking modes, and the shape extents


  /**
   * Per-frame update for one actor in the aim-and-shoot mode. Order matters: the skip key is
   * handled first and can set releasePending (the round-done flag), which ends every later frame early.
   */
  public final void update2() {
    // Cleared each frame; the forced-landing branch sets it to mute the group sound.
    blastPlayed = false;
    // Skip: while skips remain, an actor that is not still aiming is parked as placed (status 3)
    // and the newest placed actor becomes the only camera target. Only the first skip takes a
    // charge, and stage 57 never takes one.
    if (Game.isKeyHeld(1048576))
    {
      // Only an actor already launched is parked. The group around lastDropped, if any, is split.
      if (this.status != 0 && Game.remainingLives > 0)
      {
        this.status = 3;
        this.solid = false;
        Game.placedActors.addElement(this);
        Game.movingActors.removeElement(this);
        if(lastDropped != null){
                removeFromGroup(lastDropped);
        }
      }
      // The skip releases the newest placed actor alone and shakes the screen.
      if (Game.placedActors.size() > Game.baseActors.size() && Game.remainingLives > 0)
      {
        releasedBodies.removeAllElements();

        Actor2 last = ((Actor2)Game.placedActors.lastElement());

        releasedBodies.addElement(last);

        releasedCount = 1;
        // releasePending also makes the skip take a life only once per round.
        if (!releasePending)
        {
          releasePending = true;
          if (Game.levelNumber != 57)
            Game.remainingLives -= 1;
        }
        Game.shakeTimer = 20;
      }

    }
    if (releasePending)
      return;
    // Going past the limit drops the actor (status 4) and costs 5000 points. The track change is
    // skipped in game modes 1 and 2.
    if (reachedLimit()) {
      if(Game.mode != 1 && Game.mode != 2)
                    Game.setTrack(11);
        status = 4;
        Game.registerActor(this);
        Game.warningTimer = 32;
        Game.score -= 5000;
    }
    // The two throwers are pinned to fixed positions every frame.
    leftPlayer.posX = 20;
    leftPlayer.posY = 90;
    rightPlayer.posX = 220;
    rightPlayer.posY = 90;
    // Once launched, a thrower whose animation finished falls back to animation 3.
    if (status != 0) {
        if(leftPlayer.finished)
      leftPlayer.setAnim(3, leftPlayer.dir);
        if(rightPlayer.finished)
      rightPlayer.setAnim(3, rightPlayer.dir);
    }
    if (status == 0) {
            int spanHeight = getSpan();
            int minY = getMinY();
            
            // Status 0 (aiming): shift the shape so its lowest y lands on getSpan(), keeping the
            // vertex offsets.
            pos[1] = spanHeight + (pos[1] - minY);
            // Vertices follow the shift before the side test and the throw math read them.
            updatePoints();
            boolean leftSide;
            // The thrower on the piece's side of MID_X plays animation 6 and the other plays 3.
            if( (leftSide = pos[0] - MID_X < 0) ) {
                leftPlayer.setAnim(6, leftPlayer.dir); rightPlayer.setAnim(3, rightPlayer.dir);
            }else{
                rightPlayer.setAnim(6, rightPlayer.dir); leftPlayer.setAnim(3, leftPlayer.dir);                
            }            
            // Key 8208 fires; the thrower on the piece's side plays animation 7.
            if (Game.wasKeyPressed(8208)) {
                if (leftSide) {
                  leftPlayer.setAnim(7, leftPlayer.dir);
                } else {
                  rightPlayer.setAnim(7, rightPlayer.dir);
                }
                // On fire, the horizontal speed is worked out to reach the current aim point,
                // aimX, over the height gap to recordHeight (the best height). The vertical speed is fixed at
                // LAUNCH_SPEED, and the actor switches to status 1 (flying).
                int gap = recordHeight - pos[1];
                // flightTime gives the time to climb the gap, and dividing the horizontal distance
                // to aimX by it gives the sideways speed that arrives over aimX at that moment.
                throwVelX = FixedMath.fixedDiv(aimX - pos[0], flightTime(LAUNCH_SPEED, gravity, gap));
                throwVelY = LAUNCH_SPEED;

                FixedMath.setVector(vel, throwVelX, LAUNCH_SPEED);
                // The actor returns here, so the flight starts with next frame's movement.
                status = 1;
                return;
            }

            // swing the aim point back and forth between the bounds
            int step = SWAY_RATE * swaySpeed / 100;
            // aimX bounces between INNER_LEFT and INNER_RIGHT. For example, swaySpeed 50 moves it
            // intToFixed(5) per frame.
            if (aimMovingRight) {
                aimX += step;

                if (aimX > INNER_RIGHT) {
                    aimX = INNER_RIGHT;
                  aimMovingRight = false;
                }
            } else {
              aimX -= step;

              if (aimX < INNER_LEFT) {
                aimX = INNER_LEFT;
                aimMovingRight = true;
              }
            }

            // throwVelX and throwVelY are refreshed every aiming frame so a preview can show the current
            // throw.
            int gap = recordHeight - pos[1];
            throwVelX = FixedMath.fixedDiv(aimX - pos[0], flightTime(LAUNCH_SPEED, gravity, gap));
            throwVelY = LAUNCH_SPEED;

            return;
    }

    boolean moved;
    // As in updateDropMode, a hit after a long tutorial idle moves idleStart back and clears the
    // idle count.
    if ( (moved = updateMove()) && (Game.tutorialStep == 1) && (Game.idleTicks > 50))
    {
      Game.idleStart = Game.currentTime() - 50000L;
      Game.idleTicks = 0;
    }
    
    // cameraY follows the piece's top every frame of flight.
    cameraY = getMaxY();
    if (landed) 
    {
      // An actor with landed set ends its flight on touching the bonus target, or on any move, without being
      // placed.
      if (intersects(Game.bonusTarget.piece.vertices, 1))
      {
        // A bonus hit counts, switches the target to state (6, 5), removes the actor and clears
        // the combo timer.
        Game.bonusCount += 1;
        Game.bonusTarget.setState(6, 5);
        Game.movingActors.removeElement(this);
        Game.indicator.setState(4, 1);
        Game.comboTimer = 0;
        updatePoints();
        return;
      }
      // A landed actor that hits anything else is removed in the same way without the bonus.
      if (moved)
      {
        Game.indicator.setState(4, 1);
        Game.movingActors.removeElement(this);
        updatePoints();
        Game.comboTimer = 0;
        return;
      }
    }

      // Without a forced landing this actor settles as placed. When wedged is set, gameMode 1
      // may hold it in flight for up to 1000 ms of wedgeTimer first.
      if ( ((!Game.forceLand && colorIndex != 4 && !sticky) || !moved))
    {
      // A wedged actor is placed (status 3), and the owners of its links are marked.
      if ((status != 0) && (wedged))
      {
          boolean keepFlying = false;
          // In gameMode 1 without contact, the actor keeps flying for up to 1000 ms of wedgeTimer
          // first.
          if (Game.gameMode == 1 && !inContact)
          {
            wedgeTimer = wedgeTimer + Game.frameTime;

            if (wedgeTimer < 1000)
              keepFlying = true;
            else
              wedgeTimer = 0;
          }
          if (!keepFlying)
          {
            status = 3;

            // markOwners raises ownerMarks once per distinct body this actor touches.
            markOwners();

            updatePoints();
          }
      }
    } else {
      // A forced landing, a colour-4 hit or a sticky hit places the actor at once.
      status = 3;
      // A forced landing copies lean (the ground index) of `other`. A colour-4 or explosive hit plays
      // sound 10 and sets blastPlayed (the finished flag), which mutes the group sound below.
      lean = other.lean;
      if (Game.explosiveHit || colorIndex == 4)
      {
        Game.playSound(10, 1);
          blastPlayed = true;
      }
      updatePoints();
      Game.resetTurn();
      // The touched actor takes this one as its partner unless it is colour 4.
      if (other.colorIndex < 4) other.partner = this;
    }
    // A held actor that moved or has links launches at once, without the contact timer used in the
    // other modes.
    if (((moved) || (hasLinks())) && (status == 0) && (Game.players[0].state != 0) && (Game.players[0].state != 3))
    {
      Game.resetTurn();
      status = 1;
    }

    // Status 3 (landed): zero the velocity and start the flash, then group with neighbours unless
    // updateLean ended the round.
    if (status == 3)
    {
      // updateLean can end the round, in which case grouping and scoring are skipped.
      if (wedged)
        releasePending = updateLean();
      // The placed actor stops, and its landing timer and popup bonus restart.
      vel[1] = (vel[0] = 0);
      innerLen = 500;
      pendingBonus = 100;

      if (!releasePending)
      {
        // Starts at 1, so placed entry 0 never joins a group here.
        for (int j = 1; j < Game.placedActors.size(); j++)
        {
          Actor2 other = (Actor2)Game.placedActors.elementAt(j);
        
            // Neighbours match on equal baseColorIndex, equal colour, or an ungrouped colour-4 actor, and
            // must not already share this actor's group.
            if( 
            (this.baseColorIndex == other.baseColorIndex || this.colorIndex == other.colorIndex || (other.colorIndex == 4 && other.groupId < 0))
            
          
          && ( (groupId >= 0 && groupId != other.groupId) || groupId < 0) 
          && isAdjacent(other))
          {
            // An ungrouped neighbour either becomes the partner (colour 4 next to another colour)
            // or forms or joins a group.
            if (other.groupId < 0)
            {
              if(other.colorIndex == 4 && colorIndex != 4)
              { 
                  partner = other;
              }else{                
                  if (groupId < 0) {
                    createGroup(other);
                  } else { 
                    addToGroup(groupId, other);
                  }
              }
            } else {
              // This ungrouped actor joins the neighbour's group; on level 56, tutorial page 1
              // shows hint 14.
              if (groupId < 0) {
                addToGroup(other.groupId, this);
                
                if(Game.tutorialPage == 1 && Game.levelNumber == 56){
                    Game.inputEnabled = false;
                    Game.tutorialPage = 5;
                     Game.showHint(14);
                    Game.inputEnabled = true;
                }
              } else {
                // Two different groups merge into this actor's group, and every group from the
                // absorbed index on is renumbered.
                int absorbedId = other.groupId;
                mergeGroup(other.groupId);
                for (int k = absorbedId; k < Game.groups.size(); k++)
                  assignGroup(k);
              }
            }
          }
        }
        // Levels 54 and 55 skip the result list and the size bonus.
        if((Game.levelNumber != 54) && (Game.levelNumber != 55))
        {

          
          Game.groupsDirty = true;

          if (groupId >= 0)
          {
            // A groupId past the end after merges triggers a full renumber first.
            if (groupId >= Game.groups.size())
            {
              for (int j = 0; j < Game.groups.size(); j++)
                assignGroup(j);
            }
            Vector group = (Vector)Game.groups.elementAt(groupId);
            for (int j = 0; j < group.size(); j++) {
              Game.resultList.addElement(group.elementAt(j));
            }
            // For example, a group of 4 raises the bonus to at least 400.
            raiseBonus(group.size() * 100);
          }
        }

        if (groupId >= 0)
        {
          Vector group = (Vector)Game.groups.elementAt(groupId);
          
          // Sound 7, 8 or 9 for a group of 2, 3 or more, muted by blastPlayed and in replays.
          if ((Game.gameMode != 1 || inContact) && !Game.isReplay() && !blastPlayed)
          {
            if (group.size() == 2) {
              Game.playSound(7, 1);
            }
            else if (group.size() == 3) {
              Game.playSound(8, 1);
            }
            else {
              Game.playSound(9, 1);
            }
          }
        } else {
          if (((Game.gameMode != 1 || inContact) && !Game.isReplay()))
            Game.playSound(6, 1);
        }
        // The combo is updated once per landing, before the popup.
        Game.updateCombo(0);
        // Popups appear only for tops at or above bottomLine minus Game.scrollY.
        if (getMaxY() >= Game.bottomLine - Game.scrollY)
        {
          showPopup(this);
        }
      }

      solid = false;
      // Added to placedActors after the scan, so the scan never compares the actor with itself.
      Game.placedActors.addElement(this);
      Game.movingActors.removeElement(this);
       // Registered even during a release, unlike updateDropMode.
       Game.registerActor(this);
      int maxY;
      // recordHeight holds the highest max y among placed actors, and recordVertex holds the vertex
      // index that reached it.
      if( (!releasePending) && ((maxY = getMaxY()) > recordHeight) ) {
         recordHeight= maxY;
         recordVertex = maxYVertex;
         recordPiece = this;
      }
    } else if (status == 4) {
      // A dropped actor goes to removedActors and the method ends.
      solid = false;
      Game.movingActors.removeElement(this);
      Game.removedActors.addElement(this);
      return;
    }

  }

  /**
   * Movement for the platform-hopping mode. Status 0 rides ridingPlatform, status 1 flies and looks for a
   * landing, status 5 floats up off screen.
   */
  public final void updateMovement() {
   // Falling out loses the actor and counts it in lostCount, except before the first landing.
   if ((hasFallenOut()) &&(status != 4) && (!Actor.beforeFirstLanding))
    {
        if(Game.mode != 1 && Game.mode != 2)
                    Game.setTrack(11);
        
      status = 4;
      Game.lostCount += 1;
    }
    if (status == 0)
    {
      // A riding actor copies the platform's x every frame and is not moved by physics.
      pos[0] = ridingPlatform.posX;
      // On a type-2 platform with levelConfig[3] set, pos itself sits 18 units above the platform.
      // Otherwise the shape is lifted so its lowest vertex sits there, since pos[1] - minY keeps
      // the offset from pos to the bottom.
      if ((ridingPlatform.params[6] == 2) && (Game.levelConfig[3] == 1))
      {
        pos[1] = ridingPlatform.posY + FixedMath.intToFixed(18);
      } else {
        // findMinIndex returns the array index of the lowest y, so vertices[findMinIndex()] is the
        // bottom of the outline.
        pos[1] = (ridingPlatform.posY + FixedMath.intToFixed(18) + (pos[1] - vertices[findMinIndex()]));
      }
      updatePoints();
      return;
    }
    if (status == 1)
    {
      // An actor with landed set reaching the exit counts as rescued and earns a bonus of 1000. Input is
      // switched off at this point.
      if ((landed) && (intersects(Game.exitTarget.piece.vertices, 1)))
      {
        // A rescue counts a bonus, plays the exit's state (6, 18), removes the actor and parks it
        // at the exit's height.
        Game.bonusCount += 1;
        Game.exitTarget.setState(6, 18);
        Game.movingActors.removeElement(this);
        Game.indicator.setState(4, 1);
       
        updatePoints();
        Game.inputEnabled = false;
       
        // The actor is parked at the exit's height.
        pos[1] = Game.exitTarget.piece.pos[1];
        Game.rescued += 1;
        nextId = 0;
        // Rescue scores 1000 through raiseBonus and the popup, then the bonus returns to 100.
        raiseBonus(1000);
        showPopup(this);
        pendingBonus = 100;
      
        return;
      }
      // A flying actor moves without the collision sweep; catches are found by the platform scan
      // below.
      advanceTrack(Game.frameStep);
      updatePoints();
      if (Game.mode == 0)
      {
        // catchScanStart -1 means no scan is running. The scan starts on the first frame the actor
        // falls (vel[1] < 0). It holds the highest platform whose top is at or below the actor.
        // belowFlags[j] is 1 for such platforms, and belowFlags must hold at least platforms.size()
        // entries.
        if ((vel[1] < 0) && (catchScanStart == -1))
        {
          // The first falling frame picks the highest platform index whose top is at or below the
          // actor's bottom.
          int minY = getMinY();
          catchScanStart = 0;

          for (int j = 0; j < Game.platforms.size(); j++) {
            if (((Actor)Game.platforms.elementAt(j)).target.getMaxY() <= minY) {
              catchScanStart = j;
            }
          }
          // Flags are taken in the same pass so the crossing test below has a previous frame to
          // compare with.
          for (int j = 0; j < Game.platforms.size(); j++) {
            if( ((Actor)Game.platforms.elementAt(j)).target.getMaxY() > minY)
              belowFlags[j] = 0;
            else
              belowFlags[j] = 1;
          }
        }

        if (catchScanStart >= 0)
        {
          int minY = getMinY();
          int minX = getMinX();
          int maxX = getMaxX();
          // Candidates are checked from catchScanStart downward. Only platforms that were below on the
          // previous frame and are above now count, meaning the actor crossed them this frame.
          for (int j = catchScanStart; j >= 0; j--)
          {
            // Only platforms that were below on the previous frame can catch.
            if (belowFlags[j] != 0)
            {
              Actor platform = (Actor)Game.platforms.elementAt(j);
              // The actor's bottom is now below that platform's top, so it crossed the top this
              // frame.
              if (minY < platform.target.getMaxY())
              {
                // A catch needs the horizontal spans to overlap within 8 units of the platform's
                // x, widened to 28 units when the scan starts at the last platform.
                int catchWidth = FixedMath.intToFixed(8);
                if( (catchScanStart) == Game.platforms.size() - 1)
                  catchWidth = FixedMath.intToFixed(28);
                if ((minX < platform.posX + catchWidth) && (maxX > platform.posX - catchWidth))
                {
                  // The catching platform starts riding: its state goes to 0, it plays a landing
                  // animation by type (11 for type 2, 16 for type 3, 5 otherwise), and it bobs by
                  // -6.
                  nextId = j;
                  Game.aimVisible = false;
                  ridingPlatform = platform;
                  ridingPlatform.state = 0;
                  if (platform.params[6] != 3)
                  {
                    if(platform.params[6] == 2) 
                        platform.setAnim(11, platform.dir);
                    else
                    platform.setAnim(5, platform.dir);
                  }
                  else
                    platform.setAnim(16, platform.dir);
                  
                  platform.bob = -6;

                  // Back to riding, with the scan stopped and the shape set on the platform as in
                  // status 0.
                  status = 0;
                  catchScanStart = -1;
                  pos[0] = ridingPlatform.posX;
                  pos[1] = (ridingPlatform.posY + FixedMath.intToFixed(18) + (pos[1] - vertices[findMinIndex()]));
                  updatePoints();
                  if ((platform.params[6] <= 2) && (!Actor.beforeFirstLanding))
                  {
                    // Bonus 100 only for a higher catch on a different platform of type 2 or
                    // lower, after the first landing.
                    if ((FixedMath.roundFixed(pos[1] - Actor.lastY) > 0) && (Actor.owner != null) && (!Actor.owner.equals(platform)))
                    {
                      raiseBonus(100);
                      Actor.lastY = pos[1];
                      Actor.owner = platform;
                      showPopup(this);
                      pendingBonus = 100;
                    }
                  }
                  Actor.beforeFirstLanding = false;
                  // An effect is spawned at the platform, and aura keeps it.
                  aura = Game.spawnEffect(0, ridingPlatform.posX, ridingPlatform.posY, 2, 0);
                  break;
                }
                if (j == catchScanStart) {
                  if (catchScanStart >= 0)
                    catchScanStart -= 1;
                  else if (catchScanStart == 0)
                    catchScanStart = -2;
                }
              }
            }
          }
        }
        // Flags are refreshed every frame so that next frame finds the platforms crossed in
        // between.
        int minY = getMinY();
        for (int j = 0; j < Game.platforms.size(); j++) {
            if( ((Actor)Game.platforms.elementAt(j)).target.getMaxY() > minY)
              belowFlags[j] = 0;
            else
              belowFlags[j] = 1;
          }
      }
    } else if (status == 4) { 
      // A lost actor leaves movingActors for removedActors.
      solid = false;
      Game.movingActors.removeElement(this);
      Game.removedActors.addElement(this);
      return;
    } else if (status == 5) {
      // Status 5 rises 5 units per frame and is removed once its screen y is above -30. Both
      // players are rearmed only while levelConfig[0] still exceeds rescued.
      pos[1] += FixedMath.intToFixed(5);

      // Once the rising actor passes screen y -30 it is removed and counted as rescued.
      if (Game.toScreenY(pos[1]) < -30)
      {
        Game.movingActors.removeElement(this);
        Game.removedActors.addElement(this);
        Game.rescued += 1;
        // The players are rearmed only while more rescues remain for the level.
        if ((Game.levelConfig[0] - Game.rescued) > 0)
        {
          Game.players[0].setState(0, 2);
          Game.players[1].setState(0, 2);
        }
        // The next catch scan reference goes back to platform 0.
        nextId = 0;
      }
    }
  }

    /**
     * Per-frame update for the stacking mode with a station. The order is glide, take-back key,
     * take-back fall, release, limit check, held input, move, station and base tests, and the
     * game-over touch on placed body 0; placement, grouping and records follow.
     */
    public final void updatePhysics()
  {
    blastPlayed = false;
    // While swapped (the reset glide) is set, the actor steps GLIDE_STEP per axis toward restX/restY and does nothing else until
    // it arrives.
    if (swapped) {
      pos[0] = FixedMath.stepToward(pos[0], GLIDE_STEP, restX);
      pos[1] = FixedMath.stepToward(pos[1], GLIDE_STEP, restY);

      if ((pos[0] == restX) && (pos[1] == restY))
        swapped = false;
      return;
    }

    // The take-back key needs no take-back running, a piece that is not landed, and no release in
    // progress.
    if (Game.isKeyHeld(1048576)) {
        if( !dropLocked ) {
        if (!landed && !releasePending) {
            // A skip here needs more placed actors than the base count plus station.params[15]. It
            // makes the last placed actor lastDropped and sets dropLocked.
            if (Game.placedActors.size() > Game.baseActors.size() + Game.station.params[15] && Game.remainingLives > 0) {
              // The current piece goes back to held while the newest placed piece is taken back
              // through the release.
              status = 0;
              releasedBodies.removeAllElements();
              lastDropped = ((Actor2) Game.placedActors.lastElement());
              releasedBodies.addElement(lastDropped);
              releasedCount = 1;

              // releasePending is still false here, so a life is taken and dropLocked is set in
              // the same step.
              if (!releasePending) {
                releasePending = true;
                Game.remainingLives -= 1;
                dropLocked = true;
              }
               Game.shakeTimer = 20;
            }
        }
      }
    }

    // While a take-back runs, the release keeps animating alongside the drop.
    if (dropLocked) {
      if (releasePending) {
        advanceRelease();
      }
      // While player 0 is in state 0 or 3 the hands are recalled and nothing else happens.
      if(Game.players[0].state == 0 || Game.players[0].state == 3) {
        Game.recallHands();
        return;
      }
      else{
        // While dropLocked and player state 2 is active, the actor drops DROP_STEP per frame. Past
        // bottomLine plus DROP_MARGIN, fresh copies go to the front of ammoQueue. lastDropped is
        // inserted last, so it is fired first.
        if (Game.players[0].state == 2) {
            // Only player state 2 lets the current piece fall.
            pos[1] += DROP_STEP;
            if (pos[1] > Game.bottomLine + DROP_MARGIN) {
                Actor2 copy;
                (copy = new Actor2(new int[]{0, 0}, kind, colorIndex)).variant = variant;
                Game.ammoQueue.insertElementAt(copy, 0);
                Game.movingActors.removeElement(this);
                if (lastDropped != null) { 
                    (copy = new Actor2(new int[]{0, 0},  lastDropped.kind, lastDropped.colorIndex)).variant = lastDropped.variant;
                    copy.groupId = -1;
                    Game.ammoQueue.insertElementAt(copy, 0);
                    removeFromGroup(lastDropped);
                    lastDropped = null;
                }
                dropLocked = false;
                Game.players[0].setState(0, 5);
                Game.players[1].setState(0, 5);
            }
        }
        return;
      }
    }

    // During a release nothing else moves. An exploded piece is carried by Game.scrollX so it
    // stays in view.
    if (releasePending)
    {
      advanceRelease();
      if (exploded){
        pos[0] += Game.scrollX;
        updatePoints();
      }
      return;
    }

    // Passing the height limit drops the piece. Unlike updateDropMode, this costs no points here.
    if (reachedLimit()) {
        if(Game.mode != 1 && Game.mode != 2)
            Game.setTrack(11);
      status = 4;
      Game.registerActor(this);
    }

    if (status == 0)
    {
        // cycle through the four colours while falling (the colour-cycle flag) is set
        if( falling && (Game.currentTime() - spawnTime) > 500L )
        {
            baseColorIndex = colorIndex = (colorIndex+1)%4;
            color = COLORS[colorIndex];
            lightColor = LIGHT_COLORS[colorIndex];
            spawnTime = Game.currentTime();
        }
      // A held piece is reset to straight down at fallSpeed before input, with no spin.
      FixedMath.setVector(vel, 0, fallSpeed);
      spin = 0;
      spin = 0;
      
      handleInput();
     
       // Rising above bottomLine launches the piece whatever the key.
       boolean offscreen = (pos[1] + Game.scrollY) < Game.bottomLine;
      // The key launches unless the game is frozen or key 16777216 is held; track -1 is set on
      // launch.
      if ((Game.isKeyHeld(65538) && !Game.frozen && !Game.isKeyHeld(16777216)) 
      || offscreen
              )
      {
        Game.setTrack(-1);
        status = 1;
      }
    }

    boolean moved = false;
    
    // A landed piece is moved without the sweep, straight along its velocity.
    if (!landed)
    {
      // A hit ends any lift.
      if (moved = updateMove()) {
        liftSpeed = 0;
      }
    } else {
      computeMoveStep(Game.frameStep);
      advanceTrack(Game.frameStep);
    }

    if (landed) {
      // Reaching the station restarts a 30000 ms bonus period and parks the piece at screen y 238.
      if (intersects(Game.station.piece.vertices, 1))
      {
        Game.bonusTime = 0L;
        Game.bonusDuration = 30000L;
        Game.levelDone = false;
        Game.bonusCount += 1;
        Game.station.setState(6, 5);
        Game.movingActors.removeElement(this);
        Game.resetTurn();
        Game.indicator.setState(4, 1);
        pos[1] = Game.toWorldY(238);
        updatePoints();
        return;
      }
      // Reaching the first base actor removes the piece and parks it at screen y 243.
      if (intersects(((Actor2)Game.baseActors.elementAt(0)).vertices, 1))
      {
        Game.movingActors.removeElement(this);
        Game.resetTurn();
        Game.indicator.setState(4, 1);
        pos[1] = Game.toWorldY(243);
        updatePoints();
        return;
      }
    }

    // Touching placed actor 0 while landed is clear ends the run: releasePending and exploded are set and lostCount
    // goes up.
    if (isAdjacent((Actor2)Game.placedActors.elementAt(0)) && !landed)
    {
      // The piece is released alone, and the round counts as lost.
      releasePending = true;
      exploded = true;
      releasedBodies.removeAllElements();
      releasedBodies.addElement(this);
      releasedCount = 1;
      Game.resetTurn();

      Game.lostCount += 1;
      return;
    }

    // With levelConfig[1] set, a forced landing never happens; the piece is placed only once it is
    // wedged.
    if ( ((!Game.forceLand && colorIndex != 4 && !sticky) || !moved) || (Game.levelConfig[1] != 0))
    {
      // Wedged and launched: placed, with link owners marked.
      if ((status != 0) && (wedged))
      {
            status = 3;

            markOwners();

            updatePoints();
      }
    } else {
      // A forced, colour-4 or sticky landing places the piece at once; colour 4 or an explosive
      // hit plays sound 10.
      status = 3;
     if (Game.explosiveHit || colorIndex == 4)
      {
        Game.playSound(10, 1);
        blastPlayed = true;
      }
      updatePoints();
      Game.resetTurn();
    }

    // Here the launch timer also runs after a link alone, not only after a hit.
    if ((moved || hasLinks()) && (status == 0))
    {
        if( Game.players[0].state != 0 && Game.players[0].state != 3 )
        {
            // After moving or linking, launch happens after 200 ms of contactCount if the key is
            // pressed, or by itself at 500 ms. contactCount resets whenever this condition fails.
            contactCount = contactCount + Game.frameTime;
            if((Game.wasKeyPressed(65538) && contactCount > 200) || contactCount >= 500){
                Game.resetTurn();
                status = 1;
                contactCount = 0;
            }
        }
    }
    else {
        // Any other frame restarts the count.
        contactCount = 0;
    }
    

    if (status == 3)
    {
      // updateLean can end the round and skip grouping.
      if (wedged)
        releasePending = updateLean();

      // A placed piece stops, and its landing timer and popup bonus restart.
      vel[1] = (vel[0] = 0);
      innerLen = 500;
      pendingBonus = 100;

      if (!releasePending)
      {
          // Starts at 1, so placed entry 0 never groups.
          for (int j = 1; j < Game.placedActors.size(); j++) {
            Actor2 other = (Actor2)Game.placedActors.elementAt(j);

            // Here matching uses the exact fill colour only, with no colour-4 partner rule.
            if ((color == other.color) &&
                    ((groupId >= 0 && groupId != other.groupId) || (groupId < 0)) &&  (isAdjacent(other))) {
              if (other.groupId < 0) {
                if (groupId < 0) {
                  createGroup(other);
                } else
                  addToGroup(groupId, other);
              } else if (groupId < 0) { addToGroup(other.groupId, this); } else {
                  // Different groups merge into this piece's group, and the later groups are
                  // renumbered.
                  int absorbedId = other.groupId;
                  mergeGroup(other.groupId);
                  for (int k = absorbedId; k < Game.groups.size(); k++)
                    assignGroup(k);
              }
            }
          }
          // A popup shows for every placement outside a release, whatever the height.
          showPopup(this);
      }

      // Sound 7, 8 or 9 by group size, muted by blastPlayed, in replays, and in gameMode 1 without
      // contact.
      if (groupId >= 0)
      {
        Vector group = (Vector)Game.groups.elementAt(groupId);
        
          if ((Game.gameMode != 1 || inContact) && !Game.isReplay() && !blastPlayed)
          {
            if (group.size() == 2) {
              Game.playSound(7, 1);
            }
            else if (group.size() == 3) {
              Game.playSound(8, 1);
            }
            else {
              Game.playSound(9, 1);
            }
          }
      } else {
          if ((Game.gameMode != 1 || inContact) && !Game.isReplay())
              Game.playSound(6, 1);
      }

      solid = false;
      Game.placedActors.addElement(this);
      Game.movingActors.removeElement(this);

      // Records are kept only outside a release and only when levelConfig[1] is 0.
      if( (!releasePending) && (Game.levelConfig[1]==0) ) {
        Game.registerActor(this);
        int maxY;
        if( (maxY = getMaxY()) > recordHeight) {
          // The old record is converted to a screen y before it changes, so the crossing tests
          // below can compare old and new.
          int oldScreenY = Game.toScreenY(recordHeight);
           recordHeight= maxY;
           recordVertex = maxYVertex;
           recordPiece = this;
            
           // Crossing screen y 145 on the way up halves station.delay. Crossing y 50 sets it to 0,
           // except in endless mode.
           if( Game.toScreenY(recordHeight) < 145 && oldScreenY > 145 ) {
               Game.station.delay /= 2;
           }
           if( Game.toScreenY(recordHeight) < 50 && oldScreenY > 50 && !Game.isEndless()) Game.station.delay = 0;
        }
      }

      // When levelConfig[1] is 1, stat 4 is counted and capped at station.params[5]. Reaching a
      // positive cap completes the level.
      if( Game.levelConfig[1]==1 && !releasePending ){
            // On the last stage, the level result is set to 1 here.
            if( Game.isLastStage() )
                {
                     Game.result = 1;
                }
                // The colour-4 count goes into stats[5][0].
                Game.stats[5][0] =  Game.countColor(4);
             if( Game.stats[5][0]  >=  Game.station.params[5] && Game.station.params[5] > 0 )
            {
                Game.stats[5][0] =  Game.station.params[5];
                Game.levelDone = true;
            }
      }
    } else if (status == 4) {
      solid = false;
      Game.movingActors.removeElement(this);
      Game.removedActors.addElement(this);
    }
  }

  /**
   * Rebuilds recordHeight (the best height) from placed actors that are neither selected (selected) nor
   * visible (active). Because the start is 0, a max y of 0 or less is never recorded.
   */
  public static void findTopPiece() {
    recordHeight = 0;
    // With no piece on it the top is the first base piece, as Actor takes it
    if (Game.placedActors.size() > 0) {
      // Until a higher piece is found, the first placed body and its vertex 0 stand as the record.
      recordPiece = (Actor2) Game.placedActors.elementAt(0);
      recordVertex = 0;
    }
    Actor2 actor;
    for (int i = 0; i < Game.placedActors.size(); i++) {
      if ((!(actor = (Actor2)Game.placedActors.elementAt(i)).selected) && (!actor.visible)) {
        int maxY;
        if( (maxY = actor.getMaxY()) > recordHeight) {
          recordHeight= maxY;
          recordVertex = maxYVertex;
          recordPiece = actor;
        }
      }
    }
  }

  /**
   * vertices holds vertex i at x = 1+2i and y = 2+2i; for example, vertex 3 has y at index 8.
   * shapeTables[kind][0] gives the count. This also sets the static maxYVertex to the top vertex.
   */
  public final int getMaxY() {
    // Scans the y of each vertex and keeps the first of any equal maxima.
    int count = shapeTables[kind][0];
    int max = vertices[2];
    maxYVertex = 0;
    
          for (int i = 1; i < count; i++)
          {
            int offset = 2 + (i << 1);
            if (vertices[offset] > max) {
              max = vertices[offset]; 
              maxYVertex = i;
              
            }
          }
    return max;
  }

  /**
   * Lowest y over the outline, with vertex layout as in getMaxY.
   */
  public final int getMinY() {
    int count = shapeTables[kind][0];
    int min = vertices[2];
    for (int i = 1; i < count; i++)
    {
      int offset = 2 + (i << 1);
      if (min > vertices[offset])
        min = vertices[offset];
    }
    return min;
  }

  /**
   * Leftmost x over the outline; x of vertex i is at 1 + 2i.
   */
  public final int getMinX() {
    int count = shapeTables[kind][0];
    int min = vertices[1];
    for (int i = 1; i < count; i++)
    {
      int offset = 1 + (i << 1);
      if (min > vertices[offset])
        min = vertices[offset];
    }
    return min;
  }

  /**
   * Rightmost x over the outline.
   */
  public final int getMaxX() {
    int count = shapeTables[kind][0];
    int max = vertices[1];
    for (int i = 1; i < count; i++) {
      int offset = 1 + (i << 1);
      if (max < vertices[offset]) {
        max = vertices[offset];
      }
    }
    return max;
  }

  /**
   * Returns an array index, not a vertex number: it scans the even indices 2, 4, 6 and so on,
   * which hold the y values. For example, a lowest vertex 3 gives 8. The first minimum wins on
   * ties.
   */
  public final int findMinIndex() {
    int index = 2;
    int min = vertices[2];
    for (int i = 2; i < vertices.length; i += 2)
    {
      if (vertices[i] < min) {
        min = vertices[i];
        index = i;
      }
    }
    return index;
  }
    // Height limit, bonus popups, colour groups, and the contact and movement steps
	private boolean reachedLimit() 
	{
		// The limit is 260 units below cameraY, or the lowest bottom of any goal box if that is
		// lower still.
		int limitY = Game.cameraY - FixedMath.intToFixed(260);
		if (Game.goalBoxes.size() > 0) 
		{
			limitY = ((Actor2) Game.goalBoxes.elementAt(0)).getMinY();
			for (int i = 1; i < Game.goalBoxes.size(); i++) 
			{
				Actor2 goalBox = (Actor2) Game.goalBoxes.elementAt(i);
				if (limitY > goalBox.getMinY()) { limitY = goalBox.getMinY(); }
			}
		}
		if (limitY > Game.cameraY - FixedMath.intToFixed(260)) { limitY = Game.cameraY - FixedMath.intToFixed(260); }

		// The piece is past the limit when its top is below it; each such call adds to
		// Game.limitCount.
		if (getMaxY() < limitY) { Game.limitCount++; return true; }
		return false;
	}

	private boolean hasFallenOut()
	{
		// The actor counts as fallen out once its y is at or below zero.
		if (pos[1] <= 0) return true;
		return false;
	}

	/**
	 * Books pendingBonus into both scores and shows it in a ring of 10 popups.
	 */
	private static void showPopup(Actor2 target)
	{
		Game.score += pendingBonus;
		Game.totalScore += pendingBonus;
		// The index moves before writing, so starting from 0 the first popup uses slot 1 and slot
		// 0 comes after slot 9.
		Game.popupIndex = (Game.popupIndex + 1) % 10;
		Game.popupValues[Game.popupIndex] = pendingBonus;
		Game.popupTimes[Game.popupIndex] = Game.ticks;
		Game.popupLife[Game.popupIndex] = 120;
		Game.popupY[Game.popupIndex] = Game.cameraY - popupOffset;
		// x is half the whole-unit height of the piece's top above its pos, plus 8.
		Game.popupX[Game.popupIndex] = FixedMath.roundFixed(target.getMaxY() - target.pos[1]) / 2 + 8;
	}

	/**
	 * Keeps the largest bonus offered this landing; levels 54 and 55 always keep 100.
	 */
	private static void raiseBonus(int value)
	{
		if (pendingBonus < value) pendingBonus = value;
		if (Game.levelNumber == 54 || Game.levelNumber == 55) pendingBonus = 100;
	}

	/**
	 * Empties the group list and marks every placed body ungrouped; this must run before the first
	 * grouping on a fresh stack.
	 */
	public static void resetGroups()
	{
		Game.groups = new Vector();
		for (int i = 0; i < Game.placedActors.size(); i++)
		{
			Actor2 curBox = (Actor2) Game.placedActors.elementAt(i);
			curBox.groupId = -1;
		}
	}

	/**
	 * The new group holds other first and then this piece, takes the last index, and raises the
	 * bonus to 200. Hint 13 shows on the first group only.
	 */
	private void createGroup(Actor2 other)
	{
		Vector group = new Vector();
		group.addElement(other);
		group.addElement(this);
		Game.groups.addElement(group);
		assignGroup(Game.groups.size() - 1);
		raiseBonus(200);
		if (!Game.groupHintShown) { Game.showHint(13); Game.groupHintShown = true; }
	}

	/**
	 * Writes index newId into every member of that group; this must run again whenever earlier
	 * groups are removed.
	 */
	private static void assignGroup(int newId)
	{
		Vector group = (Vector) Game.groups.elementAt(newId);
		for (int i = 0; i < group.size(); i++)
		{
			Actor2 member = (Actor2) group.elementAt(i);
			member.groupId = newId;
		}
	}

	// Splits the group around the given box into the parts before and after it.
	private static void removeFromGroup(Actor2 box)
	{
		// An ungrouped box, or one pointing past the end of the list, has nothing to split.
		if (box.groupId < 0) return;
		int id;
		if ((id = box.groupId)>=Game.groups.size()) return;
		Vector group = (Vector) Game.groups.elementAt(id);

		int boxIndex = 0;
		Actor2 member;
		// This searches from the end; if the box is not found, boxIndex stays 0.
		for (int i = group.size()-1; i >= 0; i--)
		{
			member = (Actor2) group.elementAt(i);
			if (member.equals(box))
			{
				boxIndex = i;
				break;
			}
		}
		if (boxIndex <= 0 && boxIndex >= group.size()-1) return;
		Vector partBefore = new Vector();
		Vector partAfter = new Vector();
		// Members before and after the box become separate lists. A part of one member is
		// ungrouped, and larger parts are appended as new groups.
		for (int i = 0; i < boxIndex; i++) partBefore.addElement(group.elementAt(i));
		for (int i = boxIndex+1; i < group.size(); i++) partAfter.addElement(group.elementAt(i));
		if (partBefore.size() == 1)
		{
			member = (Actor2) partBefore.elementAt(0);
			member.groupId = -1;
		}
		else if (partBefore.size() > 1)
		{
			Game.groups.addElement(partBefore);
		}
		if (partAfter.size() == 1)
		{
			member = (Actor2) partAfter.elementAt(0);
			member.groupId = -1;
		}
		else if (partAfter.size() > 1)
		{
			Game.groups.addElement(partAfter);
		}
		// Removing the old group shifts later groups down. The loop renumbers from its old index,
		// which also covers the parts just appended.
		Game.groups.removeElementAt(id);
		for (int i = id; i < Game.groups.size(); i++) assignGroup(i);
		box.groupId = -1;
	}

	/**
	 * Adds box to group newId only if the group's first member has this piece's colorIndex. Adding
	 * it can trigger the colour-4 combo and chain merges with adjacent colour-4 groups.
	 */
	private void addToGroup(int newId, Actor2 box)
	{
		if (newId >= Game.groups.size()) return;
		Vector group;
		if (((Actor2) (group = (Vector) Game.groups.elementAt(newId)).elementAt(0)).colorIndex != colorIndex) return;
		box.groupId = newId;
		group.addElement(box);
		// Game.bonusMode makes every join worth at least 1000.
		if (Game.bonusMode) { raiseBonus(1000); }
		// Reaching 4 or more members with mergeEnabled turns the whole group colour 4 and pulls in
		// ungrouped partners.
		if (Game.mergeEnabled && group.size() >= 4 && box.colorIndex < 4)
		{
			Game.comboReached = true;
			for (int i=0; i < group.size(); i++)
			{
				Actor2 member = (Actor2) group.elementAt(i);
				member.colorIndex = 4;
				member.color = COLORS[member.colorIndex];
				if (member.partner != null)
				{
					if (member.partner.groupId < 0)
					{
						member.partner.groupId = member.groupId;
						group.addElement(member.partner);
					}
				}
			}
			// Any other colour-4 group that touches a member is merged. After a merge the scan
			// restarts from 0, because indices have shifted and the grown group may touch more.
			for (int i = 0; i < Game.groups.size(); i++)
			{
				if (i == ((Actor2) group.elementAt(0)).groupId) continue;
				Vector otherGroup;
				if (((Actor2) (otherGroup = (Vector) Game.groups.elementAt(i)).elementAt(0)).colorIndex != 4) continue;
				boolean merged = false;
				for (int j = 0; j < group.size(); j++)
				{
					Actor2 ownMember = (Actor2) group.elementAt(j);
					for (int k = 0; k < otherGroup.size(); k++)
					{
						Actor2 otherMember = (Actor2) otherGroup.elementAt(k);
						if (ownMember.isAdjacent(otherMember))
						{
							ownMember.mergeGroup(i);
							for (int l = i; l < Game.groups.size(); l++) assignGroup(l);
							merged = true;
							break;
						}
					}
					if (merged) break;
				}
				if (merged)
				{
					i = -1;
					continue;
				}
			}
		}
		// The bonus uses this piece's own groupId, which must already be valid.
		raiseBonus(((Vector) Game.groups.elementAt(groupId)).size()*100);
	}

	/**
	 * Detaches box from its group without splitting the rest.
	 */
	private static void detachFromGroup(Actor2 box)
	{
		if (box.groupId < 0) return;
		if (box.groupId >= Game.groups.size()) return;
		Vector group;
		(group = (Vector) Game.groups.elementAt(box.groupId)).removeElement(box);
		// An emptied group is removed from the list, and the groups after it move down and are
		// renumbered; the detached box is left ungrouped.
		if (group.size() == 0)
		{
			Game.groups.removeElement(group);
			for (int i = box.groupId; i < Game.groups.size(); i++) assignGroup(i);
		}
		box.groupId = -1;
	}

	/**
	 * Moves every member of group newId into this piece's group, then removes the absorbed group
	 * and renumbers. The combo and chain merges then run as in addToGroup.
	 */
	private void mergeGroup(int newId)
	{
		// A stale groupId past the end leaves the groups untouched.
		if (groupId >= Game.groups.size()) return;
		Vector group;
		// sizeBefore is the size before the merge. The combo fires if the group first reaches 4 here, or
		// if its last member is not yet the merged colour.
		int sizeBefore = (group = (Vector) Game.groups.elementAt(groupId)).size();
		Vector absorbed = (Vector) Game.groups.elementAt(newId);
		// Members are re-tagged with the current groupId before the removal shifts indices.
		for (int i = 0; i < absorbed.size(); i++)
		{
			Actor2 member = (Actor2) absorbed.elementAt(i);
			member.groupId = groupId;
			group.addElement(member);
		}
		// The absorbed group is removed only after its members are copied and re-tagged; the groups
		// after it, this one among them if it came later, move down and are renumbered.
		Game.groups.removeElementAt(newId);
		for (int i = newId; i < Game.groups.size(); i++) assignGroup(i);
		// For example, a group of 2 absorbing 2 reaches 4 and fires the combo.
		if (Game.mergeEnabled && group.size() >= 4 && (sizeBefore < 4 || ((Actor2) group.lastElement()).colorIndex < 4))
		{
			Game.comboReached = true;
			for (int i=0; i < group.size(); i++)
			{
				Actor2 member = (Actor2) group.elementAt(i);
				member.colorIndex = 4;
				member.color = COLORS[member.colorIndex];
				if (member.partner != null)
				{
					if (member.partner.groupId < 0)
					{
						member.partner.groupId = member.groupId;
						group.addElement(member.partner);
					}
				}
			}
			// Chain merges restart the scan from 0 after each merge, as in addToGroup.
			for (int i = 0; i < Game.groups.size(); i++)
			{
				if (i == ((Actor2) group.elementAt(0)).groupId) continue;
				Vector otherGroup;
				if (((Actor2) (otherGroup = (Vector) Game.groups.elementAt(i)).elementAt(0)).colorIndex != 4) continue;
				boolean merged = false;
				for (int j = 0; j < group.size(); j++)
				{
					Actor2 ownMember = (Actor2) group.elementAt(j);
					for (int k = 0; k < otherGroup.size(); k++)
					{
						Actor2 otherMember = (Actor2) otherGroup.elementAt(k);
						if (ownMember.isAdjacent(otherMember))
						{
							ownMember.mergeGroup(i);
							for (int l = i; l < Game.groups.size(); l++) assignGroup(l);
							merged = true;
							break;
						}
					}
					if (merged) break;
				}
				if (merged)
				{
					i = -1;
					continue;
				}
			}
		}
		// The bonus becomes at least 100 per member of the merged group.
		raiseBonus(group.size()*100);
	}

	/**
	 * True when vertex pointIndex lies within one unit (4096) of one of other's edges and between
	 * that edge's ends: its projection along the edge lies in [0, length] and its perpendicular
	 * distance is at most 4096.
	 */
	private boolean collidesAt(int pointIndex, Actor2 other)
	{
		int[] point = positionAt(pointIndex);
		int edgeCount = other.pointCount();

		for (int i = 0; i < edgeCount; i++)
		{
			int[] edgeStart = other.pointAt(i);
			int edgeLength;
			int[] edge;
			edgeLength = FixedMath.vectorLength(edge = FixedMath.vectorBetween(edgeStart, other.nextPoint(i)));

			int[] toPoint = FixedMath.vectorBetween(edgeStart, point);
			int[] edgeDir;
			FixedMath.normalize(edgeDir = FixedMath.cloneVector(edge));
			int along;
			if ((along = FixedMath.dotProduct(toPoint, edgeDir)) >= 0 && Math.abs(along) <= edgeLength)
			{
				int[] perp;
				FixedMath.normalize(perp = FixedMath.perpendicularLeft(edge));
				if (Math.abs(FixedMath.dotProduct(toPoint, perp)) <= 4096)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adjacency is an existing link to other, or any vertex of either body within one unit of an
	 * edge of the other.
	 */
	private boolean isAdjacent(Actor2 other)
	{
		int i, ownPoint, otherPoint;
		int points;
		if (contacts != null)
		{
			int linkCount;
			if ((linkCount = contacts.size()) > 0)
			{
				for (i = 0; i < linkCount; i++)
				{
					// An existing link whose otherBody is the other box counts as adjacency
					// without any geometry test.
					if (((MovingBody) contacts.elementAt(i)).otherBody.equals(other)) return true;
				}
			}
		}
		// Both directions are tested because a corner of other can touch this body's edge while
		// none of this body's corners touch other.
		points = shapeTables[kind][0];
		for (ownPoint = 0; ownPoint < points; ownPoint++)
		{
			if (collidesAt(ownPoint, other)) return true;
		}
		points = shapeTables[other.kind][0];
		for (otherPoint = 0; otherPoint < points; otherPoint++)
		{
			if (other.collidesAt(otherPoint, this)) return true;
		}
		return false;
	}

	/**
	 * Saves the fallback state that backOutMove returns to when stepping back runs out.
	 */
	private void saveLastPosition()
	{
		// The reference position is taken from the first entry of Game.placedActors.
		Actor2 firstPlaced = (Actor2) Game.placedActors.elementAt(0);
		// assignVector copies into this body's own arrays, so later moves of the first body do not
		// change cornerA.
		FixedMath.assignVector(cornerA, firstPlaced.pos);
		FixedMath.assignVector(stillPos, pos);
		settleTicks = heading;
	}
	public static int brakeLevel;

	/**
	 * One frame of contact movement: pushOutOfCorner may set vel, the slide runs, then the turn
	 * unless handled, then lost links are dropped and the stall and idle tests decide wedged.
	 * Returns true when either pass hit something.
	 */
	private boolean updateMove()
	{
		// When two anchored contacts push together, vel is replaced, and velocityForced tells
		// computeMoveStep to use it unchanged.
		velocityForced = pushOutOfCorner();
		saveLastPosition();
		boolean moved = false, slid = false;
		// Both movement passes below set resting. After the first pass, further calls return here
		// until resting is cleared.
		if (resting) return moved;
		// A launched body with no spin and no links skips the turn pass.
		boolean handled = status != 0 && spin == 0 && !hasLinks();
		// hook is read by computeForce during the slide, so it is picked first.
		hook = findActive();
		slid = trySlide();
		// The slide's hit body is kept, and the turn overwrites it only if the turn hit something.
		other = current;
		dragger = pickNext();
		// With two or more contacts and no pivot, or a pivot link whose normal points down with at
		// most one contact, the body does not turn.
		if (dragger == null && contacts != null && contacts.size() >= 2) handled = true;
		if (dragger != null && dragger.normal[1] < 0 && contacts.size() <= 1) handled = true;
		if (!handled)	{
			moved = tryTurn();
			if (null != current) other = current;
		}
		// The link count is captured before dropLostContacts() can change contacts.
		int linkCount = (contacts == null) ? 0 : contacts.size();
		// dropLostContacts can drop every link and set status back to 1.
		dropLostContacts();
		// The stall test runs first; the tighter idle test runs only if the body has not stalled.
		wedged = updateStall();
		if (!wedged) wedged = updateIdle(linkCount);
		if (wedged) FixedMath.cloneVector(pos);
		return slid || moved;
	}

	private boolean tryTurn()
	{
		boolean hit = false;
		// adjustDirection fills turnStep, the angle the sweep tries this frame.
		adjustDirection(Game.frameStep);

		// The pre-turn state is saved so trial turns in the sweep can be undone.
		FixedMath.assignVector(anchorPos,pos);
		anchorProgress = heading;
		sweepAll();

		hit = turnHit;
		if (turnHit)
		{
			// rolesSwapped flips the direction of the trial move.
			moveAlongLeader(rolesSwapped?-turnCorrection:turnCorrection);
			// The hit counts only if the trial turn still leaves the vertex crossing the edge; the
			// anchor state is restored either way.
			turnHit = overlaps2(current);
			resetToAnchor();
		}
		if (turnHit)
		{
			// A confirmed hit turns only as far as the contact, then contact handling runs like
			// the slide's.
			applyTurn(FixedMath.fixedMul(topY, Game.frameStep));
			level = computeLevel();
			canMove = true;
			if (linked)
			{
				collideWith(current, true);
			}
			resting = true;
			// supported and bouncing take the hit body's selected and frozen flags.
			supported = current.selected;
			bouncing = current.frozen;
		}
		else
		{
			// Without a hit the full turnStep is applied.
			applyFreeTurn(Game.frameStep);
			level = computeLevel();
			resting = true;
		}
		lastMoveKind = 2;
		// Any overlap left after the turn is undone by backOutTurn, because lastMoveKind is 2.
		resolveOverlaps();
		return hit;
	}

	/**
	 * True when vertex indexB of other lies between the ends of box's edge indexA and both of its
	 * neighbours lie on the left of that edge.
	 */
	private static boolean isCrossing(Actor2 box, int indexA, Actor2 other, int indexB)
	{
		int[] axisStart = box.pointAt(indexA);
		int[] axisEnd = box.nextPoint(indexA);
		int[] axisVec = FixedMath.vectorBetween(axisStart, axisEnd);
		int[] point = other.positionAt(indexB);
		// A vertex outside the edge's span along its direction cannot be crossing it.
		if (!isBetween(point, axisStart, axisEnd)) return false;

		int[] pNext = other.nextPoint(indexB);
		int[] pLast = other.pointAt(indexB-1);
		int[] toNext = FixedMath.vectorBetween(point, pNext);
		int[] toLast = FixedMath.vectorBetween(point, pLast);

		boolean nextLeft, lastLeft;
		nextLeft = FixedMath.crossProduct(axisVec, toNext) >= 0;
		lastLeft = FixedMath.crossProduct(axisVec, toLast) >= 0;

		// Cross products at or above zero mean a side counts as left. A neighbour whose
		// cornerAngle is below 46603 is also treated as left.
		if (!nextLeft && cornerAngle(axisStart, axisEnd, pNext) < 46603) nextLeft = true;
		if (nextLeft && !lastLeft && cornerAngle(axisStart, axisEnd, pLast) < 46603) lastLeft = true;

		if (!nextLeft || !lastLeft) return false;
		return true;
	}

	/**
	 * Decides whether a slide hit blocks the move. True when both neighbours of the trailing
	 * vertex lie on or in front of the hit edge, or when the vertex's move runs between the
	 * neighbours of the nearer end of the edge.
	 */
	private boolean isBlocked(Actor2 other, boolean segStart)
	{
		Actor2 eAlong = rolesSwapped ? this : other,	eTrail = rolesSwapped ? other : this;
		int alongIndex = segStart ? turnHitEdge : slideHitEdge,
				trailIndex = segStart ? turnHitVertex : slideHitVertex;
		int[] edgeStart = eAlong.pointAt(alongIndex),
				edgeEnd = eAlong.nextPoint(alongIndex);

		int trailPoints = shapeTables[eTrail.kind][0];
		// Neighbouring indices wrap around the shape. For example, with 4 points and trailIndex = 0, they
		// are 3 and 1.
		int[] pTrailL = eTrail.positionAt((trailIndex - 1 + trailPoints) % trailPoints),
				pTrailN = eTrail.positionAt((trailIndex + 1) % trailPoints);
		if (!isBehind(pTrailL, edgeStart, edgeEnd) && !isBehind(pTrailN, edgeStart, edgeEnd)) return true;

		int[] offset = FixedMath.cloneVector(moveStep);
		if (rolesSwapped) FixedMath.negate(offset);
		int[] vStart, vMoved;
		FixedMath.addVector(vMoved = FixedMath.cloneVector(vStart = eTrail.positionAt(trailIndex)), offset);
		int alongPoints = shapeTables[eAlong.kind][0];
		// With slideEdgeFraction below 2048 the segment's start vertex is used; otherwise its end vertex
		// is used.
		int alongVertex = (slideEdgeFraction < 2048) ? alongIndex : (alongIndex + 1) % alongPoints;
		int[] vAlongL = eAlong.positionAt((alongVertex - 1 + alongPoints) % alongPoints),
				vAlongN = eAlong.positionAt((alongVertex + 1) % alongPoints);
		// Opposite orientations of the two neighbours mean the moved vertex passes between them.
		if (orientation(vAlongL, vStart, vMoved) * orientation(vAlongN, vStart, vMoved) < 0) return true;
		return false;
	}

	/**
	 * A hull overlap gates the exact polygon test.
	 */
	private boolean resolveOverlapWith(Actor2 other)
	{
		if (!overlapsBounds(other)) return false;
		return handleCollision(other);
	}

	/**
	 * Checks every moving body and then the placed ones, undoing any overlap left by the last
	 * move.
	 */
	private void resolveOverlaps()
	{
		Actor2 box;
		// Vertices are rebuilt first, because the overlap test reads them.
		updatePoints();
		for (int i = 0; i < Game.movingActors.size(); i++)
		{
			if (!(box = (Actor2) Game.movingActors.elementAt(i)).equals(this)) resolveOverlapWith(box);
		}
		for (int i = 0; i < Game.placedActors.size(); i++)
		{
			box = (Actor2) Game.placedActors.elementAt(i);
			// Under frozenAll only the leading scenery bodies are checked.
			if (frozenAll && box.kind < 14) return;
			resolveOverlapWith(box);
		}
	}

	/**
	 * Extends moveStep by one unit along its own direction, so the sweep finds contacts a unit
	 * before they happen.
	 */
	private void lengthenMoveStep()
	{
		int[] unit;
		FixedMath.normalize(unit = FixedMath.cloneVector(moveStep));
		FixedMath.addVector(moveStep, unit);
	}

	/**
	 * Moves the body along moveStep. If the sweep finds a hit, the body moves only the hit
	 * fraction and a contact is made; otherwise it moves the whole way.
	 */
	private boolean trySlide()
	{
		sweepHit = false;
		boolean hit = false;
		// moveStep comes from computeMoveStep and is then lengthened before the sweep.
		computeMoveStep(Game.frameStep);
		lengthenMoveStep();
		collideAll();
		hit = sweepHit;
		// A resting body (status 2) ignores hits that do not block its slide.
		if (sweepHit && status == 2 && !isBlocked(current, false))
		{
			sweepHit = false;
		}
		if (sweepHit)
		{
			// slideFraction is on a 4096-per-move scale. For example, a hit halfway (2048)
			// advances by half of frameStep.
			advanceTrack(FixedMath.fixedMul(slideFraction, Game.frameStep));
			collideWith(current, false);
			// supported and bouncing take the hit body's selected and frozen flags.
			resting = true;
			supported = current.selected;
			bouncing = current.frozen;
		}
		else
		{
			advanceTrack(Game.frameStep);
			resting = true;
		}
		// Marks the move as a slide, so an overlap is undone by backOutMove.
		lastMoveKind = 1;
		resolveOverlaps();
		return hit;
	}

	/**
	 * Plans this frame's displacement from the average of the current and next velocity (trapezoid
	 * rule), then keeps a held piece inside the camera bounds.
	 */
	private void computeMoveStep(int dt)
	{
		int[] next = stepVelocity(dt);
		if (velocityForced)
		{
			next[0] = vel[0];
			next[1] = vel[1];
			velocityForced = false;
		}
		// (v + next) * dt / 2000 is the average velocity times dt/1000.
		moveStep[0] = FixedMath.fixedMul(dt, FixedMath.fixedAdd(vel[0], next[0]))/2000;
		moveStep[1] = FixedMath.fixedMul(dt, FixedMath.fixedAdd(vel[1], next[1]))/2000;
		// The clamp applies to bodies already inside MIN_X..MAX_X, or to any body in gameMode 2.
		if ((((pos[0] < MIN_X ||pos[0] > MAX_X)?1:0) == 0 && Game.gameMode != 2) || Game.gameMode == 2)
		{
			if (status == 0 && !hasLinks())
			{
				// Only a held body with no links is clamped; the step is shortened so pos ends
				// exactly on the bound.
				if (pos[0] + moveStep[0] < MIN_X + Game.cameraOffset) moveStep[0] = MIN_X + Game.cameraOffset - pos[0];
				if (pos[0] + moveStep[0] > MAX_X + Game.cameraOffset) moveStep[0] = MAX_X + Game.cameraOffset - pos[0];
			}
		}
		// Only the controlled box, in status 0 or 1, follows the camera shift.
		if (Game.gameMode == 2 && equals(Game.currentPiece) && (status == 0 || status == 1)) moveStep[0] += Game.cameraShift;
	}

	/**
	 * Converts radians to the 2097152-per-turn scale by multiplying by 2097152 and dividing by
	 * twoPiFixed.
	 */
	private static int scaleAngle(int radians)
	{
		return FixedMath.fixedDiv(FixedMath.fixedMul(radians, 2097152), twoPiFixed);
	}

	/**
	 * Largest turning rate divisor for the kind: 512 units times its gear ratio.
	 */
	private int maxStep()
	{
		return FixedMath.intToFixed(512*gearRatios[kind]);
	}

	/**
	 * Turning rate from gravity acting on the horizontal lever between the pivot and pos, divided
	 * by maxStep and converted to angle units.
	 */
	private int computeLevel()
	{
		int vx;
		int[] target, offset;
		// When pos is straight above or below a separate pivot, the lever is replaced with a
		// maxDelta-sized value so the body still turns.
		if (Math.abs((offset=FixedMath.vectorBetween(target = getPivot(), pos))[0]) == 0 && !FixedMath.vectorEquals(target,pos)) offset[0] = offset[0]>0?maxDelta:-maxDelta;
		vx = FixedMath.fixedMul(gravity, offset[0]);
		// With the pivot at pos there is no lever, so the rate is 0.
		if (FixedMath.vectorLength(offset) <= 0) return 0;
		int newLevel;
		// A rate that rounds to 0 becomes 4096, so a tilted body never stops turning entirely.
		if ((newLevel = scaleAngle((FixedMath.fixedDiv(vx, maxStep())) * 1)) == 0) newLevel = 4096;
		aiming = false;
		// aiming marks a sign change of the rate since the last call.
		if ( (level > 0 && newLevel < 0) || (level < 0 && newLevel > 0)) aiming = true;
		return newLevel;
	}

	/**
	 * Spin plus the gravity turn over dt milliseconds.
	 */
	private int computeSpeed(int dt)
	{
		return (	spin + FixedMath.fixedDiv(FixedMath.fixedMul(computeLevel(), dt),FixedMath.intToFixed(1000))	);
	}

	/**
	 * Returns where vertex pointIndex would be after turning by delta, then restores pos and
	 * heading from the anchor; anchorPos must already be set.
	 */
	private int[] vertexAfterTurn(int delta, int pointIndex)
	{
		moveAlongLeader(delta);
		int[] point = positionAt(pointIndex);
		FixedMath.assignVector(pos, anchorPos);
		heading = anchorProgress;
		return point;
	}

	private void adjustDirection(int dt)
	{
		int speed = computeSpeed(dt);
		// turnStep combines spin and the computed speed over half of dt.
		turnStep = FixedMath.fixedMul(dt/2000,FixedMath.fixedAdd(spin,speed));
		if (status != 0) return;
		// The angle is adjusted only on the frame whose time matches releaseTime. Otherwise
		// releaseSpin is cleared.
		if (releaseTime == Game.ticks)
		{
			if (releaseSpin == 0) return;
			releaseSpin = Math.abs(releaseSpin);
			// The heading is taken modulo 262144. If turning by releaseSpin from there reaches
			// 262144, turnStep is set to land on it exactly.
			int targetAngle = 262144,
					angle = FixedMath.normalizeAngle(heading)%262144,
					endAngle = angle+releaseSpin;
			if (FixedMath.isInRangeWrapped(262144,angle,releaseSpin))
			{
				if (targetAngle != angle && targetAngle != endAngle)
				{
					turnStep = axisDelta(targetAngle,angle,releaseSpin);
					return;
				}
			}
			// Otherwise the negative direction is tried toward 0, the lower multiple.
			releaseSpin = -releaseSpin;
			targetAngle = 0;
			endAngle = angle+releaseSpin;
			if (FixedMath.isInRangeWrapped(targetAngle,angle,releaseSpin))
			{
				if (targetAngle != angle && targetAngle != endAngle)
				{
					turnStep = axisDelta(targetAngle,angle,releaseSpin);
				}
			}
		}
		else	{
			// On any other tick the pending snap is dropped.
			releaseSpin = 0;
		}
	}

	/**
	 * Turns happen about the pivot link's current point, or about pos itself when there is no
	 * pivot; the returned array is pos, not a copy.
	 */
	private int[] getPivot()
	{
		if (dragger != null) return dragger.getCurrentPoint();
		return pos;
	}

	/**
	 * True when segment a1-a2 and segment b1-b2 touch or cross. The box test rules out far
	 * segments, then the cross products must show each segment's ends on opposite sides of, or on,
	 * the other's line.
	 */
	public static boolean segmentsCross(int[] a1, int[] a2, int[] b1, int[] b2)
	{
		if (!boxesOverlap(
			mergeBox(a1, a2),
			mergeBox(b1, b2)
		)) return false;
		segDxA = FixedMath.fixedSub(a2[0], a1[0]);
		segDyA = FixedMath.fixedSub(a2[1], a1[1]);
		startDx = FixedMath.fixedSub(b1[0], a1[0]);
		startDy = FixedMath.fixedSub(b1[1], a1[1]);
		endDx = FixedMath.fixedSub(b2[0], a1[0]);
		endDy = FixedMath.fixedSub(b2[1], a1[1]);
		crossB1 = FixedMath.fixedSub(
			FixedMath.fixedMul(startDx, segDyA), FixedMath.fixedMul(startDy, segDxA));
		crossB2 = FixedMath.fixedSub(
			FixedMath.fixedMul(segDxA, endDy), FixedMath.fixedMul(segDyA, endDx));
		// Worked example in units: a from (0,0) to (4,0) and b from (2,-1) to (2,1) give crossB1 =
		// 2*0 - (-1)*4 = 4 and crossB2 = 4*1 - 0*2 = 4, both non-negative, so this side passes.
		boolean valid = crossB1 >= 0 && crossB2 >= 0 || crossB1 <= 0 && crossB2 <= 0;
		if (!valid) return false;
		segDxB = FixedMath.fixedSub(b2[0], b1[0]);
		segDyB = FixedMath.fixedSub(b2[1], b1[1]);
		startDx = FixedMath.fixedSub(a1[0], b1[0]);
		startDy = FixedMath.fixedSub(a1[1], b1[1]);
		endDx = FixedMath.fixedSub(a2[0], b1[0]);
		endDy = FixedMath.fixedSub(a2[1], b1[1]);
		crossB1 = FixedMath.fixedSub(
			FixedMath.fixedMul(startDx, segDyB), FixedMath.fixedMul(startDy, segDxB));
		crossB2 = FixedMath.fixedSub(
			FixedMath.fixedMul(segDxB, endDy), FixedMath.fixedMul(segDyB, endDx));
		// Zero counts on either side, so touching and collinear overlaps count as crossing.
		valid = crossB1 >= 0 && crossB2 >= 0 || crossB1 <= 0 && crossB2 <= 0;
		return valid;
	}
    // ---- motion, contact response, balance and release ----

    public static int baseBoost;
    public static int bonusBoost;
    public static int coverageCache;

    /**
     * Builds the net force for this step: gravity by default, nothing in status 0, and in status 2
     * gravity projected along the contact normal plus a resisting force along the surface kept in
     * scratchA for stepVelocity.
     */
    private int[] computeForce() {
        int[] force = new int[2];
        FixedMath.setVector(force, 0, gravity);
        if (this.status == 0) {
            // A held body gets no force.
            FixedMath.setVector(force, 0, 0);
        }
        if (this.status == 2) {
            // Sliding into the hook: force keeps only its part along the surface, vel loses its
            // part into the surface, and the normal part's size sets the friction.
            if (this.hook != null && this.hook.isMovingInto()) {
                int[] proj = FixedMath.cloneVector(this.hook.normal);
                FixedMath.scaleInPlace(proj, FixedMath.dotProduct(force, proj));
                FixedMath.subtractInPlace(force, proj);
                int netMag = FixedMath.vectorLength(proj);
                FixedMath.assignVector(proj, this.hook.normal);
                FixedMath.scaleInPlace(proj, FixedMath.dotProduct(this.vel, proj));
                FixedMath.subtractInPlace(this.vel, proj);
                if (FixedMath.vectorLength(this.vel) != 0) {
                    // Friction opposes the motion, or the remaining force when the body is still.
                    FixedMath.assignVector(this.scratchA, this.vel);
                } else {
                    FixedMath.assignVector(this.scratchA, force);
                }
                FixedMath.normalize(this.scratchA);
                FixedMath.negate(this.scratchA);
                FixedMath.scaleInPlace(this.scratchA, netMag);
                // The friction factor is 10240 normally and 1638 when resting on a single side-1
                // contact while not aiming.
                if (this.aiming || this.contacts.size() != 1 || this.hook.side != 1) {
                    FixedMath.scaleInPlace(this.scratchA, 10240);
                } else {
                    FixedMath.scaleInPlace(this.scratchA, 1638);
                }
                if (this.hook.otherBody.visible) {
                    // A visible right rail scales the resistance by rotation / 100 in fixed point, so
                    // rotation 50 gives 2048, half strength.
                    FixedMath.scaleInPlace(this.scratchA, 4096 * this.hook.otherBody.rotation / 100);
                }
                if (this.hook.otherBody.sleeping) {
                    // A sleeping rail cuts friction to 819/4096 of its strength.
                    FixedMath.scaleInPlace(this.scratchA, 819);
                }
            } else if (this.contacts.size() > 0 && (this.hook == null || this.hook.normal[1] > 0 || this.contacts.size() != 1)) {
                this.scratchA[1] = 0;
                this.scratchA[0] = 0;
                FixedMath.setVector(force, 0, 0);
            } else {
                // Otherwise it falls freely under gravity with no friction.
                this.scratchA[1] = 0;
                this.scratchA[0] = 0;
                FixedMath.setVector(force, 0, gravity);
            }
        }
        // A linked body in status 0 gets no vertical force while contactCount is positive.
        if (this.hasLinks() && this.status == 0 && contactCount > 0) {
            force[1] = 0;
        }
        return force;
    }

    private int[] stepVelocity(int dt) {
        int[] force = this.computeForce();
        int[] accel = new int[2];
        // Acceleration is force times dt/1000.
        accel[0] = FixedMath.fixedMul(dt, force[0]) / 1000;
        if (this.status == 0) {
        }
        accel[1] = FixedMath.fixedMul(dt, force[1]) / 1000;
        int[] newVel = new int[2];
        FixedMath.assignVector(newVel, this.vel);
        FixedMath.addVector(newVel, accel);
        // Resistance applies only while the new velocity still runs against scratchA, so it can
        // slow the body but never push it backwards.
        if (this.status == 2 && FixedMath.dotProduct(newVel, this.scratchA) < 0) {
            // Old components are kept so a sign flip caused by friction can be detected.
            int oldX = newVel[0];
            int oldY = newVel[1];
            accel[0] = FixedMath.fixedMul(dt, this.scratchA[0]) / 1000;
            accel[1] = FixedMath.fixedMul(dt, this.scratchA[1]) / 1000;
            FixedMath.addVector(newVel, accel);
            // a component that changed sign is stopped at zero
            if (oldX <= 0 && newVel[0] >= 0 || oldX >= 0 && newVel[0] <= 0) {
                newVel[0] = 0;
            }
            if (oldY <= 0 && newVel[1] >= 0 || oldY >= 0 && newVel[1] <= 0) {
                newVel[1] = 0;
            }
        }
        return newVel;
    }

    /**
     * Rotates by the offset between the new and current position before moving, then adds
     * turnedPoint to the new position and advances frame2 by dt.
     */
    private int[] rotateAbout(int[] newPos, int dt) {
        // orient runs from newPos to the old pos; rotateOffset turns it by dt into turnedPoint.
        int[] orient = FixedMath.vectorBetween(newPos, this.pos);
        this.rotateOffset(orient[0], orient[1], dt);
        FixedMath.assignVector(this.pos, newPos);
        FixedMath.addVector(this.pos, turnedPoint);
        // heading moves by dt, so dt here is an angle rather than a time.
        this.heading += dt;
        return this.pos;
    }

    /**
     * Copies state from source while giving this actor its own vertices and hull arrays; leaderA and
     * leaderB stay shared references.
     */
    public final void copyFrom(Actor2 source) {
        FixedMath.assignVector(this.vel, source.vel);
        FixedMath.assignVector(this.pos, source.pos);
        this.heading = source.heading;
        this.colorIndex = source.colorIndex;
        this.baseColorIndex = source.baseColorIndex;
        this.spin = source.spin;
        this.kind = source.kind;
        this.variant = source.variant;
        this.direction = source.direction;
        this.solid = source.solid;
        // A zero first vertex means source's points were never computed, so they are built before
        // copying.
        if (source.vertices[0] == 0) {
            source.updatePoints();
        }
        // A fresh array sized to the kind means later updatePoints calls on this body do not touch
        // source's outline.
        this.vertices = new int[shapeTables[this.kind].length];
        System.arraycopy(source.vertices, 0, this.vertices, 0, this.vertices.length);
        FixedMath.assignVector(this.pos, source.pos);
        // The hull is copied too, so a probe has bounds without recomputing.
        if (source.hull != null) {
            this.hull = new int[4];
            System.arraycopy(source.hull, 0, this.hull, 0, 4);
        } else {
            this.hull = null;
        }
        this.color = source.color;
        this.lightColor = source.lightColor;
        this.enabled = source.enabled;
        this.leaderA = source.leaderA;
        this.leaderB = source.leaderB;
        this.linkPosA = source.linkPosA;
        this.linkPosB = source.linkPosB;
        this.linkSeparation = source.linkSeparation;
        this.pendingMove = source.pendingMove;
        FixedMath.assignVector(this.anchorPos, source.anchorPos);
        this.anchorProgress = source.anchorProgress;
        FixedMath.assignVector(this.lastMove, source.lastMove);
        this.lastMoveKind = source.lastMoveKind;
        this.groupId = source.groupId;
    }

    /**
     * Backs the actor out along lastMove one unit at a time until it no longer overlaps other.
     */
    private void backOutMove(Actor2 other) {
        // With no recorded move there is nothing to undo.
        if (this.lastMove[0] == 0 && this.lastMove[1] == 0) {
            return;
        }
        int[] unitStep = FixedMath.cloneVector(this.lastMove);
        int mag = FixedMath.vectorLength(unitStep);
        FixedMath.normalize(unitStep);
        // The number of steps is the move length in whole units, plus one when there is a fraction
        // left.
        int steps = FixedMath.roundFixed(mag);
        if (mag % 4096 != 0) {
            ++steps;
        }
        int i = 0;
        // step while still overlapping; when the steps run out, fall back to the saved position
        do {
            // If stepping back runs out, the body returns to the saved stillPos and heading, and
            // lastMove is cleared.
            if (i >= steps - 1) {
                FixedMath.assignVector(this.pos, this.stillPos);
                this.heading = this.settleTicks;
                this.lastMove[1] = 0;
                this.lastMove[0] = 0;
                return;
            }
            // pos and lastMove shrink together, so lastMove always holds what is left to undo.
            FixedMath.subtractInPlace(this.pos, unitStep);
            FixedMath.subtractInPlace(this.lastMove, unitStep);
            this.updatePoints();
            ++i;
        } while (this.intersects(other.vertices, 1));
    }

    /**
     * Clamping keeps x within MIN_X..MAX_X around the camera, but only for unlinked actors in
     * status 0 that were already inside, or in any case in game mode 2.
     */
    private void clampToBounds(int[] delta) {
        // The outside test uses the position before the move.
        boolean wasOutside = this.pos[0] < MIN_X || this.pos[0] > MAX_X;
        FixedMath.addVector(this.pos, delta);
        if ((!wasOutside || 2 == Game.gameMode) && 0 == this.status && !this.hasLinks()) {
            if (this.pos[0] < MIN_X + Game.cameraOffset) {
                this.pos[0] = MIN_X + Game.cameraOffset;
            }
            if (this.pos[0] > MAX_X + Game.cameraOffset) {
                this.pos[0] = MAX_X + Game.cameraOffset;
            }
        }
    }

    /**
     * The order matters: offset clamp, then the move by moveStep, then the velocity update; the
     * move is remembered in lastMove so backOutMove can undo it.
     */
    private void advanceTrack(int dt) {
        this.computeMoveStep(dt);
        this.clampToBounds(this.moveStep);
        // vel becomes the new array from stepVelocity after the move, so the move uses the old
        // velocity.
        this.vel = this.stepVelocity(dt);
        FixedMath.assignVector(this.lastMove, this.moveStep);
    }

    /**
     * Turns only as far as the sweep's turnCorrection, negated when roles were swapped, then
     * updates spin.
     */
    private void applyTurn(int dt) {
        this.adjustDirection(dt);
        // The new spin is computed before the turn applies, so the contact turn does not affect
        // it.
        int newSpin = this.computeSpeed(dt);
        this.turnStep = turnCorrection;
        if (rolesSwapped) {
            this.turnStep = -this.turnStep;
        }
        this.linkTo(this.turnStep);
        this.spin = newSpin;
    }

    /**
     * Undoes linkSeparation in unit steps against its sign until the overlap with other ends; with
     * less than one unit left, it falls back to the anchor position.
     */
    private void backOutTurn(Actor2 other) {
        if (this.linkSeparation == 0) {
            return;
        }
        int step = 4096;
        // Each step moves one unit against the sign of what was applied.
        if (this.linkSeparation > 0) {
            step = -4096;
        }
        do {
            // Less than one unit left means stepping cannot clear it, so the anchor state is
            // restored.
            if (Math.abs(this.linkSeparation) < 4096) {
                FixedMath.assignVector(this.pos, this.anchorPos);
                this.heading = this.anchorProgress;
                this.linkSeparation = 0;
                return;
            }
            this.moveAlongLink(step);
            this.linkSeparation += step;
            this.updatePoints();
            // Both outlines are rebuilt each step, so the intersection test sees the current
            // shapes.
            other.updatePoints();
        } while (this.intersects(other.vertices, 1));
    }

    /**
     * Places this actor at linkA's vertex vertexA; when linkA is this actor it adds the drift of
     * that vertex caused by the move, otherwise it pushes along the normal of linkB's edge edgeB
     * until the vertex is on the positive side.
     */
    private void rotateAboutVertex(Actor2 linkA, Actor2 linkB, int vertexA, int edgeB, boolean linkAIsSelf, int offset) {
        int[] entry = linkA.positionAt(vertexA);
        // rotateAbout turns this body and moves it so that linkA's vertex stays where it was.
        this.rotateAbout(entry, offset);
        if (linkAIsSelf) {
            int[] moved = linkA.positionAt(vertexA);
            int[] shift = FixedMath.vectorBetween(moved, entry);
            FixedMath.addVector(this.pos, shift);
            return;
        }
        int[] anchor = linkA.positionAt(vertexA);
        int[] segStart = linkB.pointAt(edgeB);
        int[] segEnd = linkB.nextPoint(edgeB);
        int[] normal = FixedMath.perpendicularLeft(FixedMath.vectorBetween(segStart, segEnd));
        FixedMath.normalize(normal);
        // The segment is re-read from linkB on every pass; this loop only ends once orientation
        // turns positive.
        for (; orientation(anchor, segStart, segEnd) <= 0; segStart = linkB.pointAt(edgeB), segEnd = linkB.nextPoint(edgeB)) {
            FixedMath.subtractInPlace(this.pos, normal);
        }
    }

    /**
     * Repeats the last recorded link turn by delta, or only changes the heading when no link is
     * recorded.
     */
    private void moveAlongLink(int delta) {
        if (this.pendingMove) {
            this.rotateAboutVertex(this.leaderA, this.leaderB, this.linkPosA, this.linkPosB, this.leaderA.equals(this), delta);
        } else {
            this.heading += delta;
        }
    }

    /**
     * Puts pos and heading back to their values before the trial turn.
     */
    private void resetToAnchor() {
        FixedMath.assignVector(this.pos, this.anchorPos);
        this.heading = this.anchorProgress;
    }

    /**
     * Turns by delta about the current dragger's link. Without a dragger the heading alone
     * changes, so the body turns about pos.
     */
    private void moveAlongLeader(int delta) {
        if (this.dragger != null) {
            Actor2 primary = this.dragger.getPrimaryRail();
            Actor2 secondary = this.dragger.getSecondaryRail();
            int primaryIndex = this.dragger.getFirstIndex();
            int secondaryIndex = this.dragger.getSecondIndex();
            // A zero delta leaves the body where it is.
            if (delta != 0) {
                this.rotateAboutVertex(primary, secondary, primaryIndex, secondaryIndex, primary.equals(this), delta);
            }
        } else {
            this.heading += delta;
        }
    }

    /**
     * Records the rail pair and indices from dragger so later moves can follow the same link; with no
     * hit it just advances frame2.
     */
    private void linkTo(int delta) {
        // pendingMove is cleared first, so a call without a dragger leaves no stale link.
        this.pendingMove = false;
        if (this.dragger != null) {
            Actor2 primary = this.dragger.getPrimaryRail();
            Actor2 secondary = this.dragger.getSecondaryRail();
            int primaryIndex = this.dragger.getFirstIndex();
            int secondaryIndex = this.dragger.getSecondIndex();
            this.pendingMove = true;
            this.leaderA = primary;
            this.leaderB = secondary;
            this.linkPosA = primaryIndex;
            this.linkPosB = secondaryIndex;
            if (delta != 0) {
                this.rotateAboutVertex(primary, secondary, primaryIndex, secondaryIndex, primary.equals(this), delta);
            }
        } else {
            this.pendingMove = false;
            this.heading += delta;
        }
        // linkSeparation keeps the applied delta so backOutTurn can take it back.
        this.linkSeparation = delta;
    }

    /**
     * Turns freely by the full turnStep, then updates spin.
     */
    private void applyFreeTurn(int dt) {
        this.adjustDirection(dt);
        int newSpin = this.computeSpeed(dt);
        this.linkTo(this.turnStep);
        this.spin = newSpin;
    }

    /**
     * Puts back the moveStep saved by captureTrackState; it must follow that call.
     */
    private void restoreTrackState() {
        FixedMath.assignVector(this.moveStep, this.scratchB);
    }

    /**
     * Saves moveStep, then makes it relative to other's moveStep, so the sweep treats other as
     * still.
     */
    private void captureTrackState(Actor2 other) {
        FixedMath.assignVector(this.scratchB, this.moveStep);
        FixedMath.subtractInPlace(this.moveStep, other.moveStep);
    }

    /**
     * The probe turns about this body's pivot in the opposite direction, which gives the reverse
     * view of the same relative turn.
     */
    private void copyHeading(Actor2 other) {
        int[] otherPos = other.getPivot();
        FixedMath.copyVector(this.pivotPos, otherPos);
        this.turnStep = -other.turnStep;
    }

    /**
     * Re-enables pivot choice, and builds a contact only against bodies whose solid flag is clear.
     */
    private void collideWith(Actor2 other, boolean turning) {
        this.canMove = true;
        if (!other.solid) {
            this.resolveCollision(other, turning);
        }
    }

    /**
     * Rebuilds vertices when they are missing or pos or heading changed since the last rebuild,
     * then returns a new array for vertex i.
     */
    public final int[] positionAt(int i) {
        if (this.vertices[0] == 0 || this.cacheTick != this.heading || this.pos[0] != this.cachedPos[0] || this.pos[1] != this.cachedPos[1]) {
            this.updatePoints();
            FixedMath.assignVector(this.cachedPos, this.pos);
            this.cacheTick = this.heading;
        }
        return new int[]{this.vertices[(i << 1) + 1], this.vertices[(i << 1) + 2]};
    }

    /**
     * Checks whether the recorded turn hit still crosses, with roles taken from rolesSwapped.
     */
    private boolean overlaps2(Actor2 other) {
        Actor2 edgeOwner = rolesSwapped ? this : other;
        Actor2 vertexOwner = rolesSwapped ? other : this;
        return isCrossing(edgeOwner, turnHitEdge, vertexOwner, turnHitVertex);
    }

    /**
     * Records a contact link for the last hit, then bounces the velocity, changes the spin, spawns
     * an effect on a hard hit, and turns a slow flight into resting.
     */
    private void resolveCollision(Actor2 other, boolean turning) {
        int[] center = this.getPivot();
        // rolesSwapped decides whose edge supplies the normal; with the roles swapped, the stored
        // normal is negated so it still points the same way relative to this actor.
        Actor2 edgeOwner = rolesSwapped ? this : other;
        Actor2 vertexOwner = rolesSwapped ? other : this;
        int edgeIdx = turning ? turnHitEdge : slideHitEdge;
        int vertexIdx = turning ? turnHitVertex : slideHitVertex;
        int[] edgeStart = edgeOwner.pointAt(edgeIdx);
        int[] edgeEnd = edgeOwner.nextPoint(edgeIdx);
        int[] segment = FixedMath.vectorBetween(edgeStart, edgeEnd);
        int[] normal = FixedMath.perpendicularLeft(segment);
        FixedMath.normalize(normal);
        int[] linkNormal = FixedMath.cloneVector(normal);
        if (rolesSwapped) {
            FixedMath.negate(linkNormal);
        }
        // The link stores the normal, both bodies, which side owns the edge, and the vertex and
        // edge indices.
        MovingBody link = new MovingBody();
        link.normal = linkNormal;
        link.otherBody = other;
        link.body = this;
        if (turning) {
            link.rangeEnd = rolesSwapped ? turnHitVertex : turnHitEdge;
        } else {
            link.rangeEnd = rolesSwapped ? slideHitVertex : slideHitEdge;
        }
        link.side = rolesSwapped ? 1 : 0;
        if (turning) {
            link.rangeStart = !rolesSwapped ? turnHitVertex : turnHitEdge;
        } else {
            link.rangeStart = !rolesSwapped ? slideHitVertex : slideHitEdge;
        }
        // addLink either updates a link already on this segment or adds a new one, possibly
        // pushing out of a corner.
        this.addLink(link);
        int[] contact = vertexOwner.positionAt(vertexIdx);
        // Contact velocity includes the turn, so a spinning body hits harder on its leading side.
        int[] contactVel = this.pointVelocity(contact, this.spin, center);
        int mag = FixedMath.dotProduct(contactVel, normal);
        int[] normalPart = FixedMath.cloneVector(normal);
        FixedMath.scaleInPlace(normalPart, mag);
        int[] bounce = FixedMath.cloneVector(normalPart);
        int[] tangent = FixedMath.vectorBetween(bounce, this.vel);
        FixedMath.negate(bounce);
        int[] bounceCheck = FixedMath.cloneVector(bounce);
        FixedMath.subtractInPlace(bounceCheck, normalPart);
        // Both the reversed normal part and the remainder are scaled by 409/4096, so about a tenth
        // of the speed survives the hit.
        FixedMath.scaleInPlace(bounce, 409);
        FixedMath.scaleInPlace(tangent, 409);
        int[] slide = FixedMath.cloneVector(bounce);
        FixedMath.subtractInPlace(slide, normalPart);
        FixedMath.assignVector(this.vel, tangent);
        FixedMath.addVector(this.vel, bounce);
        int[] neighbor = vertexOwner.nextPoint(vertexIdx);
        int[] edge = FixedMath.vectorBetween(contact, neighbor);
        // A neighbouring vertex edge parallel to the hit edge means a flat contact, which adds no
        // spin.
        boolean flatContact = segment[1] * edge[0] == segment[0] * edge[1];
        if (!flatContact) {
            neighbor = vertexOwner.pointAt(vertexIdx - 1);
            int[] prevEdge = FixedMath.vectorBetween(contact, neighbor);
            flatContact = segment[1] * prevEdge[0] == segment[0] * prevEdge[1];
        }
        // A flat contact that has an end of the hit edge between the vertex and its neighbour
        // counts as a corner after all.
        if (flatContact) {
            if (isBetween(edgeStart, contact, neighbor)) {
                flatContact = false;
            } else if (isBetween(edgeEnd, contact, neighbor)) {
                flatContact = false;
            }
        }
        int[] lever = FixedMath.vectorBetween(center, contact);
        int cross = FixedMath.crossProduct(lever, slide);
        FixedMath.vectorLength(lever);
        // The lever cross the slide gives the spin the contact would add.
        int contactSpin = scaleAngle(FixedMath.fixedDiv(cross, this.maxStep()));
        // Opposing means the contact would turn against the current spin, or there is no spin.
        boolean opposing = cross < 0 && this.spin > 0 || cross > 0 && this.spin < 0 || this.spin == 0;
        if (flatContact) {
            contactSpin = 0;
        }
        boolean split = this.allOnOneSide();
        // Opposing contacts damp the spin to a tenth, unless all contacts are on one side.
        if (opposing) {
            if (!split) {
                this.spin = FixedMath.fixedMul(this.spin, 409);
            }
        } else {
            int[] toPos = FixedMath.vectorBetween(center, this.pos);
            int[] toContact = FixedMath.vectorBetween(contact, this.pos);
            // Same side: the contact's spin is added at a tenth. Otherwise the spin is damped to a
            // tenth.
            boolean sameSide = FixedMath.fixedMul(toPos[0], toContact[0]) >= 0;
            if (sameSide) {
                int add = FixedMath.fixedMul(contactSpin, 409);
                this.spin += add;
            } else {
                this.spin = FixedMath.fixedMul(this.spin, 409);
            }
        }
        // Spin below 8192 is dropped, so small residues do not keep turning the body.
        if (Math.abs(this.spin) < 8192) {
            this.spin = 0;
        }
        int hitSpeed = FixedMath.dotProduct(this.vel, normal);
        // aura limits effects to one while it is set.
        if (this.colorIndex >= 4 && !this.landed && !other.visible && aura == null) {
            aura = Game.spawnEffect(11, contact[0], contact[1], 2, 0);
        }
        // A hit faster than one unit along the normal spawns two effects.
        if (Math.abs(hitSpeed) > 4096 && aura == null) {
            aura = Game.spawnEffect(0, contact[0], contact[1], 2, 0);
            Game.spawnEffect(0 + FixedMath.lcgInRange(1, 2), contact[0], contact[1], 2, 0);
        }
        // A slow hit (normal speed under 10 units) turns a status 1 body into resting contact,
        // status 2.
        if (this.status == 1 && Math.abs(hitSpeed) < 40960) {
            this.status = 2;
        }
    }

    /**
     * Counts milliseconds while the actor stays within a small squared distance of stillPos; after
     * 2000 ms it captures its hull and reports a stall.
     */
    private boolean updateStall() {
        // A held body never stalls.
        if (this.status == 0) {
            this.stallTime = 0;
            return false;
        }
        int[] orig = new int[2];
        FixedMath.assignVector(orig, this.pos);
        int[] drift = FixedMath.vectorBetween(orig, this.stillPos);
        int driftSq = FixedMath.squaredLength(drift);
        // Moving farther than the stall radius, while above y 0, restarts the clock and the
        // reference point.
        if (driftSq > 2048 && this.pos[1] > 0) {
            this.stallTime = 0;
            FixedMath.assignVector(this.stillPos, this.pos);
        } else {
            this.stallTime = this.stallTime + Game.frameTime;
        }
        if (this.stallTime >= 2000) {
            this.hull = this.getBounds();
            return true;
        }
        return false;
    }

    /**
     * Same idea as updateStall with a tighter radius and a 500 ms limit, applied only with contacts
     * and maxDelta above 1.
     */
    private boolean updateIdle(int maxDelta) {
        if (this.status == 0) {
            this.idleTime = 0;
            return false;
        }
        // The maxDelta parameter is the link count passed by updateMove, not the static field;
        // with one link or none the idle test does not run.
        if (this.contacts != null && maxDelta > 1) {
            int[] orig = new int[2];
            FixedMath.assignVector(orig, this.pos);
            int[] drift = FixedMath.vectorBetween(orig, this.stillPos);
            int driftSq = FixedMath.squaredLength(drift);
            // The idle radius is half the stall radius's squared value, and the limit is 500 ms.
            if (driftSq > 1024) {
                this.idleTime = 0;
                FixedMath.assignVector(this.stillPos, this.pos);
            } else {
                this.idleTime = this.idleTime + Game.frameTime;
            }
            if (this.idleTime >= 500) {
                this.hull = this.getBounds();
                return true;
            }
            return false;
        }
        this.idleTime = 0;
        return false;
    }

    /**
     * Works out the balance offset of the leader from its hold points and sets leanGauge and
     * boost; returns true and fills releasedBodies once the offset reaches EDGE_OFFSET.
     */
    public static boolean updateLean() {
        int leanOffset;
        int index;
        // Settings 15 at 3 turns leaning off in gameMode 0.
        if (0 == Game.gameMode && Game.settings[15] == 3) {
            return false;
        }
        if (Game.paused) {
            return false;
        }
        // recordPiece is filled before it is used as the fallback leader.
        if (recordPiece == null) {
            Actor2.findTopPiece();
        }
        // The current piece leads when it has contacts; otherwise the record piece does.
        Actor2 leader = Game.currentPiece;
        if (leader == null || leader.contacts == null || leader.contacts.size() <= 0) {
            leader = recordPiece;
        }
        if (!Game.soloPlay || Game.placedActors.size() <= 1) {
            if (leader != null && leader.contacts != null && leader.contacts.size() > 0) {
                int count = leader.contacts.size();
                int groundSum = 0;
                int minLegSense = Integer.MAX_VALUE;
                int maxLegSense = Integer.MIN_VALUE;
                for (int i = 0; i < count; ++i) {
                    int j;
                    MovingBody link = (MovingBody)leader.contacts.elementAt(i);
                    // groundSum adds up the lean of each supporting body.
                    groundSum += link.otherBody.lean;
                    // A support without contacts, or of kind 14 and up, stands on the ground. The
                    // leader is then centred on itself with no inherited lean.
                    if (link.otherBody.contacts == null || link.otherBody.contacts.size() <= 0 || link.otherBody.kind >= 14) {
                        maxLegSense = minLegSense = leader.pos[0];
                        groundSum = 0;
                        break;
                    }
                    // The x range of the supports' own contact points gives the base under the
                    // leader.
                    for (j = 0; j < link.otherBody.contacts.size(); ++j) {
                        MovingBody legLink = (MovingBody)link.otherBody.contacts.elementAt(j);
                        int[] legPos = legLink.getPosition();
                        if (minLegSense > legPos[0]) {
                            minLegSense = legPos[0];
                        }
                        if (maxLegSense < legPos[0]) {
                            maxLegSense = legPos[0];
                        }
                    }
                }
                // Worked example: support contacts at x 100 and 140 units and the leader at 130
                // give trunkSense = 130 - 120 = 10 units, and lean = groundSum/count + 10 units
                // times the gear ratio over 2.
                int trunkSense = leader.pos[0] - (maxLegSense + minLegSense >> 1);
                leader.lean = groundSum / count + trunkSense * gearRatios[leader.kind] / 2;
                // This uses recordPiece without a null check, so findTopPiece must leave it set when
                // the leader has contacts.
                if (leader.getMaxY() < recordPiece.getMaxY()) {
                    return false;
                }
            } else {
                // Without contacts the gauge rests at its centre.
                leanGauge = 524288;
                return false;
            }
        } else {
            // In solo play, or with more than one placed body, lean is forced just past
            // EDGE_OFFSET times LEAN_SCALE, so the stack goes at once.
            leader.lean = FixedMath.fixedMul(- EDGE_OFFSET - 24576, LEAN_SCALE);
        }
        if (Game.soloPlay) {
            leader.lean = FixedMath.fixedMul(- EDGE_OFFSET - 24576, LEAN_SCALE);
        }
        int groundDir = FixedMath.fixedDiv(leader.lean, LEAN_SCALE);
        // groundShift is the lean over EDGE_OFFSET mapped onto 524288.
        int groundShift = FixedMath.fixedDiv(FixedMath.fixedMul(Math.abs(groundDir), 524288), EDGE_OFFSET);
        // leanGauge is centred on 524288 and shifted against the lean direction, in proportion
        // to the lean over EDGE_OFFSET.
        Actor2.leanGauge = (groundDir > 0 ? - groundShift : groundShift) + 524288;
        // Boost tiers: near full scale gives baseBoost plus a quarter, past 407778 gives
        // baseBoost, and below that it scales with leanOffset over 262143.
        if ((leanOffset = Math.abs(leanGauge - 524288)) > 524286) {
            Actor2.boost = baseBoost + (baseBoost >> 2);
        } else if (leanOffset > 407778) {
            Actor2.boost = baseBoost;
        } else {
            Actor2.boost = FixedMath.fixedMul(baseBoost, leanOffset);
            Actor2.boost = FixedMath.fixedDiv(boost, 262143);
        }
        Actor2.boost += bonusBoost;
        // At or past EDGE_OFFSET the leader and every regular, non-visible placed body are
        // released.
        if (Math.abs(groundDir) >= EDGE_OFFSET) {
            releasedBodies.removeAllElements();
            releasedBodies.addElement(leader);
            // releasedCount is added to rather than reset, so it counts on from any earlier value.
            ++releasedCount;
            for (index = 0; index < Game.placedActors.size(); ++index) {
                Actor2 actor = (Actor2)Game.placedActors.elementAt(index);
                if (actor.kind >= 14 || actor.visible) continue;
                releasedBodies.addElement(actor);
                ++releasedCount;
            }
            releaseStage = 1;
            if (Game.soloPlay) {
                Actor2.leanGauge = 524288;
            }
            return true;
        }
        return false;
    }

    /**
     * Animates every entry in releasedBodies and, once every timer has run out (releasePending cleared), removes
     * them, shows the results screen, and resets the race state before selecting again.
     */
    public static void advanceRelease() {
        int i;
        int share;
        // dist is three fifths of the screen width, for example 144 on a 240-wide screen, and
        // serves as the motion time step.
        int dist = Game.screenWidth * 3 / 5;
        for (i = 0; i < releasedBodies.size(); ++i) {
            Actor2 body = (Actor2)releasedBodies.elementAt(i);
            if (i == 0) {
                groundBody = body;
            }
            // A body riding a platform has that platform returned to state 0, with effects at the
            // body.
            if (null != body.ridingPlatform && 0 != body.ridingPlatform.state) {
                body.ridingPlatform.state = 0;
                Game.spawnEffect(0, body.pos[0], body.pos[1], 2, 0);
                Game.spawnEffect(0 + FixedMath.lcgInRange(1, 2), body.pos[0], body.pos[1], 2, 0);
            }
            // Released bodies lose their sprite and become solid again, so later sweeps see them.
            body.sprite = null;
            body.solid = true;
            body.innerLen = 0;
            if (1 == releaseStage) {
                body.airborne = true;
                // depth starts at 160 and drops 160 per 1000 ms of frameTime, so a fly lasts about
                // a second; the first body to run out clears releasePending.
                if (body.depth <= 0) {
                    body.depth = 160;
                } else {
                    body.depth = (int)((long)body.depth - 160L * Game.frameTime / 1000L);
                    if (body.depth <= 0) {
                        releasePending = false;
                    }
                }
                // Spreads the entries over the path: entry i gets (i+1)/releasedCount of 699050, so
                // with 3 entries the first gets 233016.
                share = 699050 * (i + 1) / releasedCount;
                int advance = FixedMath.fixedMul(dist, share) / 1000;
                if (!releaseActive) {
                    advance = - advance;
                }
                body.vel[0] = releaseActive ? - SIDE_KICK : SIDE_KICK ;
                // Gravity is added to vertical speed, then both speeds move the body over
                // dist/1000.
                body.vel[1] = body.vel[1] + FixedMath.fixedMul(dist, gravity) / 1000;
                body.pos[0] = body.pos[0] + FixedMath.fixedMul(dist, body.vel[0]) / 1000;
                body.pos[1] = body.pos[1] + FixedMath.fixedMul(dist, body.vel[1]) / 1000;
                // The heading turns by a share that grows with the entry's index, so later bodies
                // spin more.
                body.heading += advance;
            } else if (releaseStage == 0) {
                body.fading = true;
                if (body.fadeLevel <= 0) {
                    // Fades last about 500 ms, because 4096 drops at twice 4096 per second.
                    body.fadeLevel = 4096;
                } else {
                    body.fadeLevel = (int)((long)body.fadeLevel - 4096L * Game.frameTime * 2L / 1000L);
                    if (body.fadeLevel <= 0) {
                        releasePending = false;
                    }
                }
            }
            // Stops at releasedCount entries even if releasedBodies holds more.
            if (i == releasedCount - 1) break;
        }
        // Removal waits until a timer has run out.
        if (releasePending) {
            return;
        }
        cacheOwner = null;
        if (Game.soloPlay) {
            // Solo play shows screen 43. A multi-body fall shows screen 70 under the balance rule
            // and 64 otherwise.
            Game.showScreen(43);
        } else if (releaseStage == 1 && releasedCount > 1) {
            // resultTimer is 1500 except in gameMode 2.
            if (Game.gameMode != 2) {
                Game.resultState = 1;
                Game.resultTimer = 1500;
            }
            if (Game.gameMode == 0 && Game.settings[10] == 1) {
                Game.showScreen(70);
            } else {
                Game.showScreen(64);
            }
        }
        for (i = 0; i < releasedBodies.size(); ++i) {
            Actor2 body = (Actor2)releasedBodies.elementAt(i);
            // An actor is removed from Game.movingActors only if it was not in Game.placedActors.
            if (!Game.placedActors.removeElement(body)) {
                Game.movingActors.removeElement(body);
            }
            // Groups are left alone during a take-back, since removeFromGroup already split them.
            if (!dropLocked) {
                Actor2.detachFromGroup(body);
            }
            if (i == releasedCount - 1) break;
        }
        // The record is rebuilt from what remains.
        Actor2.findTopPiece();
        // After a stack fall in gameMode 0 without the balance rule, the base body returns to its
        // home point.
        if (releasedCount > 1 && 0 == Game.gameMode && !(Game.settings[10] == 1)) {
            Actor2 body = (Actor2)Game.baseActors.elementAt(0);
            body.pos[0] = Actor2.homeBaseX;
            body.pos[1] = Actor2.targetY;
            body.updatePoints();
            body.hull = body.getBounds();
        }
        releasedBodies.removeAllElements();
        Actor2.releasedCount = 0;
        Actor2.releaseStage = 0;
        // Recomputes the gauge and boost for the remaining stack.
        Actor2.updateLean();
        // After a normal release the mask follows the current piece again and eases to it.
        if (!dropLocked) {
            groundBody = Game.currentPiece;
            inputEnabled = true;
        }
    }

    private void resetSlideSearch() {
        Actor2.sweepHit = false;
        Actor2.current = null;
        // slideFraction starts at 8192, above any real fraction (at most 4096), so the first hit
        // always wins.
        Actor2.slideFraction = 8192;
        Actor2.rolesSwapped = false;
        // The hull is widened by moveStep, so the prefilter covers the whole move.
        this.updateBounds(false);
    }

    /**
     * Resets the best-hit search, then sweeps against every other piece (Game.movingActors) and then
     * against the pieces in Game.placedActors; under frozenAll, that second pass stops at the first
     * piece of kind below 14.
     */
    private void collideAll() {
        // Results collect in the static sweep fields; nothing is returned.
        int j;
        this.resetSlideSearch();
        for (j = 0; j < Game.movingActors.size(); ++j) {
            Actor2 target = (Actor2)Game.movingActors.elementAt(j);
            if (target.equals(this)) continue;
            this.trySweepWith(target);
        }
        for (j = 0; j < Game.placedActors.size(); ++j) {
            Actor2 target = (Actor2)Game.placedActors.elementAt(j);
            if (Actor2.frozenAll && target.kind < 14) break;
            this.trySweepWith(target);
        }
    }
    // ---- camera sway, sweep results, bounds, scrolling and the sweep tests ----

    public static int swayRate = 48;
    public static int lastHit;
    public static int swayEnabled;
    /**
     * Record height above which the stack starts swaying.
     */
    public static int swayStartHeight;
    /**
     * How strongly sway speed grows with height.
     */
    public static int swaySpeedUpGain = 48;
    /**
     * Sway angle, grown each swaying frame.
     */
    public static int accumAngle;
    public static boolean swaying;
    public static boolean swayKeySent;
    public static int panX; // 本帧的 X 平移量。
    public static int panY;
    /**
     * Current sway size, easing toward boost.
     */
    public static int swayAmplitude;
    public static int swaySpeedUp;
    /**
     * Per-edge and per-vertex turn sweep results collected by checkSegment, checkEdge, sweepEdge
     * and sweepAllEdges.
     */
    public static boolean segmentHit;
    public static int segmentCorrection;
    public static boolean edgeHit;
    public static int edgeCorrection;
    public static int bestEdgeIndex;
    public static boolean anyHitAll;
    public static int bestCorrectionAll;
    public static int bestVertexAll;
    public static int bestEdgeAll;
    public static boolean reversePass;
    /**
     * Per-pair slide sweep results collected by sweepSegments from findContact.
     */
    public static boolean anyHitS;
    public static int bestSweep;
    public static int bestEdgeFraction;
    public static int bestSweepEdge;
    public static int bestSweepVertex;
    public static boolean contactFound;
    public static int bestDist;
    public static int bestDepth;
    public static int bestDistEdge;

    /** 顶点包围盒；solid 时并入各顶点的扩展范围。 */
    private int[] computeBounds() {
        // Box order is {minX, maxY, maxX, minY}, matching mergeBox and rectsOverlap.
        int minX = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE;
        int n = shapeTables[kind][0];  // 顶点数量
        for (int i = 0; i < n; i++) {
            int[] p = positionAt(i);
            if (minX > p[0]) minX = p[0];
            if (maxX < p[0]) maxX = p[0];
            if (maxY < p[1]) maxY = p[1];
            if (minY > p[1]) minY = p[1];
        }
        // computeExpanded writes each vertex's reach into the shared clipRect, which is merged in
        // here.
        if (solid) {
            for (int i = 0; i < n; i++) {
                computeExpanded(i, turnStep);
                if (minX > clipRect[0]) minX = clipRect[0];
                if (maxX < clipRect[2]) maxX = clipRect[2];
                if (maxY < clipRect[1]) maxY = clipRect[1];
                if (minY > clipRect[3]) minY = clipRect[3];
            }
        }
        // Every side is padded by 16384, four units if one unit is 4096.
        return new int[]{minX - 16384, maxY + 16384, maxX + 16384, minY - 16384};
    }

    /**
     * Vertex box widened on one side only by moveStep: a negative pad moves the min side, a
     * positive one the max side, then padded by 16384 all round.
     */
    public final int[] getBounds() {
        int minX = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE;
        int n = shapeTables[kind][0];
        for (int i = 0; i < n; i++) {
            int[] p = positionAt(i);
            if (minX > p[0]) minX = p[0];
            if (maxX < p[0]) maxX = p[0];
            if (maxY < p[1]) maxY = p[1];
            if (minY > p[1]) minY = p[1];
        }
        if (moveStep[0] < 0) minX += moveStep[0];
        if (moveStep[0] > 0) maxX += moveStep[0];
        if (moveStep[1] < 0) minY += moveStep[1];
        if (moveStep[1] > 0) maxY += moveStep[1];
        return new int[]{minX - 16384, maxY + 16384, maxX + 16384, minY - 16384};
    }

    /**
     * Boxes are (minX, maxY, maxX, minY). They overlap when each one's range reaches the other's
     * on both axes, and touching edges count.
     */
    private static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (by2 <= ay1 && by1 >= ay2 && bx2 >= ax1 && bx1 <= ax2) return true;
        return false;
    }

    /**
     * Inclusive containment in a box laid out as {minX, maxY, maxX, minY}.
     */
    private static boolean pointInBox(int[] p, int[] box) {
        if (p[0] >= box[0] && p[0] <= box[2] && p[1] <= box[1] && p[1] >= box[3]) return true;
        return false;
    }

    /**
     * A missing box never overlaps.
     */
    private static boolean boxesOverlap(int[] a, int[] b) {
        if (a == null || b == null) return false;
        return rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * A cached box is rebuilt only while solid is set, so an inactive actor keeps its first box.
     */
    public final void updateBounds(boolean usePoints) {
        if (!solid && hull != null) return;
        if (usePoints) this.hull = computeBounds();
        else this.hull = getBounds();
    }

    /**
     * Both hulls must be built.
     */
    private boolean overlapsBounds(Actor2 other) {
        int[] b = this.hull, ob = other.hull;
        if (rectsOverlap(b[0], b[1], b[2], b[3], ob[0], ob[1], ob[2], ob[3])) return true;
        return false;
    }

    /** 计算本帧的场景平移量 (panX, panY)。 */
    public static void updatePan() {
        if (Game.paused) return;
        // Sway runs only in phase 0, with sway enabled, once the record height passes
        // swayStartHeight.
        swaying = Game.phase == 0 && swayEnabled == 1 && recordHeight > swayStartHeight;
        Actor2 first = (Actor2) Game.placedActors.elementAt(0);
        // dx and dy measure how far the first placed body has left its home point, and the pan
        // undoes that.
        int dx = first.pos[0] - homeBaseX, dy = first.pos[1] - targetY;
        if (Game.phase == 2) dy = 0;
        // Without sway the scene simply pans back, and the sway state resets.
        if (!swaying) {
            accumAngle = 0;
            swayAmplitude = 0;
            panX = -dx;
            panY = -dy;
            if (Game.gameMode == 0 && Game.settings[10] == 1) panY = 0;
            return;
        }
        // Sway speeds up in proportion to how far the record is above the start, over the stage's
        // height range.
        swaySpeedUp = FixedMath.fixedMul(swaySpeedUpGain, FixedMath.fixedSub(recordHeight, swayStartHeight));
        int swayRange = FixedMath.intToFixed(Math.abs(Game.settings[0])) - swayStartHeight;
        if (Game.gameMode == 4) {
            swayRange = FixedMath.intToFixed(Math.abs(Game.settings[1])) - swayStartHeight;
        }
        // swayRange can be zero; what fixedDiv does then is up to FixedMath.
        swaySpeedUp = FixedMath.fixedDiv(swaySpeedUp, swayRange);
        accumAngle += swayRate + swaySpeedUp;
        // The size eases toward boost by 2048 per frame.
        swayAmplitude = FixedMath.stepToward(swayAmplitude, 2048, boost);
        int cosX = FixedMath.cosineTableAt(accumAngle);
        int absSin = Math.abs(FixedMath.sineTableAt(accumAngle));
        int fixedX = FixedMath.longToFixedInt((long) cosX * swayAmplitude);
        // The y offset is (|sin| times size minus size) / 4, so it stays between -size/4 and 0.
        int fixedYRaw = FixedMath.longToFixedInt((long) absSin * swayAmplitude) - swayAmplitude;
        int fixedY = fixedYRaw >> 2;
        panX = fixedX - dx;
        panY = fixedY - dy;
        // Under the balance rule nothing pans vertically.
        if (Game.gameMode == 0 && Game.settings[10] == 1) panY = 0;
        // The key press and the flag happen only once per run, because swayKeySent is never cleared
        // here.
        if (Game.lastKey == Game.KEY_NUM7 && !swayKeySent && boost >= 2048) {
            Game.pressKey(10);
            swayKeySent = true;
        }
    }

    /** 返回零偏移。 */
    public static int[] zeroOffset() {
        return new int[]{0, 0};
    }

    /** 将本帧的平移量应用到场景中的点和实体上。 */
    public static void applyScroll() {
        // Nothing to move when there is no pan and no tiltDirection shift.
        if (panX == 0 && panY == 0 && tiltDirection == 0) return ;
        // Outside the balance rule the focus point and Actor's two points move with the scene.
        if ((Game.gameMode != 0 || Game.settings[10] != 1) && Actor.pointA != null) {
            Actor.pointA[0] += panX;
            Actor.pointA[1] += panY;
            Actor.pointB[0] += panX;
            Actor.pointB[1] += panY;
            Game.focusX += panX;
            Game.focusY += panY;
        }
        boolean translated = false;
        if (Game.currentPiece != null && Game.currentPiece.solid) {
            // A launched current piece moves with the scene, plus the tilt shift for its side.
            if (Game.currentPiece != null && Game.currentPiece.status != 0) {
                Game.currentPiece.pos[0] += panX;
                Game.currentPiece.pos[1] += panY;
                if (tiltDirection != 0) {
                    if (Game.currentPiece.isOnLeft()) Game.currentPiece.pos[1] += tiltDirection;
                    else Game.currentPiece.pos[1] -= tiltDirection;
                }
                Game.currentPiece.updatePoints();
                Game.currentPiece.hull = Game.currentPiece.getBounds();
            } else if (Game.currentPiece != null && Game.currentPiece.status == 0) {
                // A held piece is swept by the opposite of the pan, which is its motion relative
                // to the moving stack.
                Game.currentPiece.moveStep[0] = -panX;
                Game.currentPiece.moveStep[1] = -panY;
                if (tiltDirection != 0) {
                    // tiltDirection is added or removed depending on isOnLeft, the opposite of the
                    // way it is applied to pos.
                    if (Game.currentPiece.isOnLeft()) Game.currentPiece.moveStep[1] -= tiltDirection;
                    else Game.currentPiece.moveStep[1] += tiltDirection;
                }
                Game.currentPiece.lengthenMoveStep();
                Game.currentPiece.collideAll();
                // If the stack would run into it, the held piece is carried along with the stack,
                // and the move is recorded as a slide so it can be undone.
                if (sweepHit) {
                    Game.currentPiece.pos[0] += panX;
                    Game.currentPiece.pos[1] += panY;
                    if (tiltDirection != 0) {
                        if (Game.currentPiece.isOnLeft()) Game.currentPiece.pos[1] += tiltDirection;
                        else Game.currentPiece.pos[1] -= tiltDirection;
                    }
                    Game.currentPiece.updatePoints();
                    Game.currentPiece.hull = Game.currentPiece.getBounds();
                    Game.currentPiece.lastMoveKind = 1;
                    Game.currentPiece.lastMove[0] = panX;
                    Game.currentPiece.lastMove[1] = panY;
                    translated = true;
                }
            }
        }
        // rightExtent and leftExtent collect the largest getMaxY of the actors on the right and on
        // the left while they are moved.
        rightExtent = 0;
        leftExtent = 0;
        for (int i = 0; i < Game.placedActors.size(); i++) {
            Actor2 actor = (Actor2) Game.placedActors.elementAt(i);
            // Every placed body moves by the pan, and by the tilt shift for its side.
            actor.pos[0] += panX;
            actor.pos[1] += panY;
            boolean onLeft = actor.isOnLeft();
            if (tiltDirection != 0) {
                if (onLeft) actor.pos[1] += tiltDirection;
                else actor.pos[1] -= tiltDirection;
            }
            actor.updatePoints();
            actor.hull = actor.getBounds();
            if (onLeft) leftExtent = Math.max(leftExtent, actor.getMaxY());
            else rightExtent = Math.max(rightExtent, actor.getMaxY());
        }
        // Any overlap from carrying the held piece is undone after the stack has moved.
        if (translated) Game.currentPiece.resolveOverlaps();
    }

    /**
     * Tests this actor against one other in both directions: own vertices against the probe copy's
     * edges, then the probe's vertices against this actor. The winner is kept in the static best*
     * fields only when its bestSweep is smaller than slideFraction, so slideFraction must be reset by the
     * caller before a batch of calls.
     */
    private void trySweepWith(Actor2 other) {
        // other's hull is rebuilt with its move, if it is solid.
        other.updateBounds(false);
        // Both passes run against the probe copy, not against other, so status changed during the
        // sweep does not touch other; current still records other itself.
        Actor2.probe.copyFrom(other);
        if (other.solid) {}
        // The probe's padding is zeroed after copying, so its hull overlap test ignores other's
        // pending pan offset.
        Actor2.probe.moveStep[1] = 0;
        Actor2.probe.moveStep[0] = 0;
        // Pairs whose hulls do not overlap are skipped.
        if (!overlapsBounds(Actor2.probe)) return;

        // 第一轮：自身对探测体。
        this.captureTrackState(probe);
        // captureTrackState must come before the sweep and restoreTrackState after it, so the
        // sweep's trial moves leave the tracked status as it was.
        this.sweepSegments(probe);
        this.restoreTrackState();
        // sweepHit collects hits from either pass, even those not kept as best.
        sweepHit = sweepHit || Actor2.anyHitS;
        if (Actor2.anyHitS && Actor2.slideFraction > Actor2.bestSweep) {
            Actor2.slideFraction = Actor2.bestSweep;
            Actor2.slideEdgeFraction = Actor2.bestEdgeFraction;
            Actor2.current = other;
            Actor2.slideHitEdge = Actor2.bestSweepEdge;
            Actor2.slideHitVertex = Actor2.bestSweepVertex;
            // rolesSwapped false means this actor's vertices hit; true (set in the second pass) means
            // the probe's vertices hit this actor.
            Actor2.rolesSwapped = false;
        }

        // 第二轮：探测体对自身。
        Actor2.probe.captureTrackState(this);
        Actor2.probe.sweepSegments(this);
        Actor2.probe.restoreTrackState();
        sweepHit = sweepHit || Actor2.anyHitS;
        if (Actor2.anyHitS && Actor2.slideFraction > Actor2.bestSweep) {
            Actor2.slideFraction = Actor2.bestSweep;
            Actor2.slideEdgeFraction = Actor2.bestEdgeFraction;
            Actor2.current = other;
            Actor2.slideHitEdge = Actor2.bestSweepEdge;
            Actor2.slideHitVertex = Actor2.bestSweepVertex;
            Actor2.rolesSwapped = true;
        }
    }

    /**
     * turnCorrection starts at MAX_VALUE so the first hit always wins; own hull are refreshed
     * before the sweep.
     */
    private void resetSweep() {
        Actor2.turnHit = false;
        Actor2.current = null;
        Actor2.turnCorrection = Integer.MAX_VALUE;
        Actor2.rolesSwapped = false;
        updateBounds(true);
    }

    /**
     * Resets the sweep results, then sweeps every other actor in Game.movingActors and then every entry of
     * Game.placedActors. When frozenAll is set, the second loop returns at the first entry whose kind is below
     * 14, skipping every later entry.
     */
    private void sweepAll() {
        resetSweep();
        for (int i = 0; i < Game.movingActors.size(); i++) {
            Actor2 actor = (Actor2) Game.movingActors.elementAt(i);
            if (actor.equals(this)) continue;
            sweepPair(actor);
        }
        for (int i = 0; i < Game.placedActors.size(); i++) {
            Actor2 actor = (Actor2) Game.placedActors.elementAt(i);
            if (Actor2.frozenAll && actor.kind < 14) return;
            sweepPair(actor);
        }
    }

    /**
     * Returns how far from `from` the angle start is, trying start and start plus or minus a full
     * turn so a wrapped target still counts; returns 0 when none lies in the range. For example,
     * from 2000000 with span 200000 and start 50000, start + 2097152 lands in range and gives
     * 147152.
     */
    private static int axisDelta(int start, int from, int span) {
        int end = from + span;
        if (FixedMath.isWithin(start, from, end)) return start - from;
        if (FixedMath.isWithin(start + 2097152, from, end)) return start + 2097152 - from;
        if (FixedMath.isWithin(start - 2097152, from, end)) return (start - 2097152) - from;
        return 0;
    }

    /**
     * Velocity of point due to spinning about center: perpendicular to the arm, with size spinRate
     * times arm length over 2097152.
     */
    private static int[] spinVelocity(int[] point, int spinRate, int[] center) {
        int[] arm = FixedMath.vectorBetween(center, point);
        int len = FixedMath.vectorLength(arm);
        int[] rotated = FixedMath.perpendicularLeft(arm);
        FixedMath.normalize(rotated);
        FixedMath.scaleInPlace(rotated, FixedMath.fixedDiv(FixedMath.fixedMul(spinRate, len), 2097152));
        return rotated;
    }

    /**
     * The body's velocity plus the spin part at point.
     */
    private int[] pointVelocity(int[] point, int spinRate, int[] center) {
        int[] result = FixedMath.cloneVector(vel);
        FixedMath.addVector(result, spinVelocity(point, spinRate, center));
        return result;
    }

    /**
     * Moves value to the whole unit one step nearer zero, plus or minus 2047, without crossing
     * limit, so repeated calls shrink it to 0.
     */
    private static int stepAngle(int value, boolean up, int limit) {
        int rounded = FixedMath.roundFixedAway(value);
        int base = FixedMath.intToFixed(rounded + (up ? -1 : 1));
        int stepped = base + (up ? 2047 : -2047);
        if (up && stepped < limit) stepped = limit;
        if (!up && stepped > limit) stepped = limit;
        return stepped;
    }

    /**
     * Shrinks correction toward zero until the target point is no longer behind the edge from
     * edgeStart to edgeEnd. Zero input returns at once, and the loop also stops on reaching zero,
     * so it always ends.
     */
    private int scaleSweep(int correction, int vertex, int[] edgeStart, int[] edgeEnd) {
        if (correction == 0) return correction;
        while (isBehind(vertexAfterTurn(correction, vertex), edgeStart, edgeEnd)) {
            correction = stepAngle(correction, correction > 0, 0);
            if (correction == 0) break;
        }
        return correction;
    }

    /**
     * As scaleSweep, but turns other by correction and tests this fixed point against its moved
     * edge, restoring other each time; other's anchor must be set.
     */
    private int stepTransfer(int correction, int[] point, Actor2 other, int edge) {
        if (correction == 0) return correction;
        for (;;) {
            other.moveAlongLeader(correction);
            int[] edgeStart = other.pointAt(edge);
            int[] edgeEnd = other.nextPoint(edge);
            other.resetToAnchor();
            if (!isBehind(point, edgeStart, edgeEnd)) return correction;
            correction = stepAngle(correction, correction > 0, 0);
            if (correction == 0) break;
        }
        return correction;
    }

    /**
     * Angle of point seen from axisStart, from its distance across the axis and its distance along
     * it.
     */
    private static int cornerAngle(int[] axisStart, int[] axisEnd, int[] point) {
        int[] axis = FixedMath.vectorBetween(axisStart, axisEnd);
        int[] normal = FixedMath.perpendicularLeft(axis);
        FixedMath.normalize(normal);
        int[] toPoint = FixedMath.vectorBetween(axisStart, point);
        int across = Math.abs(FixedMath.dotProduct(toPoint, normal));
        FixedMath.normalize(axis);
        int along = Math.abs(FixedMath.dotProduct(toPoint, axis));
        return FixedMath.angleOf(across, along);
    }

    /**
     * True when point is within half a unit (2048) of the segment's line and between its ends.
     */
    private static boolean segmentHits(int[] point, int[] segStart, int[] segEnd) {
        int[] segment = FixedMath.vectorBetween(segStart, segEnd);
        int[] normal = FixedMath.perpendicularLeft(segment);
        FixedMath.normalize(normal);
        int[] toPoint = FixedMath.vectorBetween(segStart, point);
        int across = FixedMath.dotProduct(toPoint, normal);
        if (Math.abs(across) > 2048) return false;
        int length = FixedMath.vectorLength(segment);
        FixedMath.normalize(segment);
        int along = FixedMath.dotProduct(toPoint, segment);
        if (along < 0 || along > length) return false;
        return true;
    }

    /**
     * Distance from point to the infinite line through the two points.
     */
    private static int lineDistance(int[] point, int[] lineStart, int[] lineEnd) {
        int[] line = FixedMath.vectorBetween(lineStart, lineEnd);
        int[] normal = FixedMath.perpendicularLeft(line);
        FixedMath.normalize(normal);
        int[] toPoint = FixedMath.vectorBetween(lineStart, point);
        return Math.abs(FixedMath.dotProduct(toPoint, normal));
    }

    /**
     * True when point's projection onto from-to lies between the ends, whatever its distance from
     * the line.
     */
    private static boolean isBetween(int[] point, int[] from, int[] to) {
        int[] span = FixedMath.vectorBetween(from, to);
        if (FixedMath.dotProduct(span, FixedMath.vectorBetween(to, point)) > 0) return false;
        if (FixedMath.dotProduct(span, FixedMath.vectorBetween(from, point)) < 0) return false;
        return true;
    }

    /**
     * Finds where the sweep around pivot crosses other's edge number edge and writes the smallest
     * signed correction to segmentCorrection; segmentHit tells whether any crossing was found.
     * segmentCorrection is MAX_VALUE and segmentHit false on every early return.
     */
    private void checkSegment(int[] pivot, int vertex, int sweep, Actor2 other, int edge) {
        int[] vertexPos = positionAt(vertex);
        int[] edgeStart = other.pointAt(edge);
        int[] edgeEnd = other.nextPoint(edge);
        segmentCorrection = Integer.MAX_VALUE;
        segmentHit = false;
        // A zero sweep or a vertex that sits on the pivot cannot sweep, so there is nothing to
        // test.
        if (sweep == 0) return;
        int[] arm = FixedMath.vectorBetween(pivot, vertexPos);
        if (arm[0] == 0 && arm[1] == 0) return;
        int[] edgeVec = FixedMath.vectorBetween(edgeStart, edgeEnd);
        int[] edgeDir = FixedMath.cloneVector(edgeVec);
        FixedMath.normalize(edgeDir);
        // The edge is stretched by one unit at each end, so a vertex grazing a corner still hits.
        FixedMath.addVector(edgeEnd, edgeDir);
        FixedMath.subtractInPlace(edgeStart, edgeDir);
        int[] edgeNormal = FixedMath.perpendicularLeft(edgeVec);
        FixedMath.normalize(edgeNormal);
        int alongEdge = FixedMath.dotProduct(edgeVec, FixedMath.vectorBetween(pivot, vertexPos));
        // Motion along or toward the edge direction with an absolute sweep under 1048576 cannot
        // reach it, so such cases return early.
        if (alongEdge == 0 && Math.abs(sweep) < 1048576) return;
        if ((alongEdge > 0 && sweep > 0) || (alongEdge < 0 && sweep < 0)) {
            if (Math.abs(sweep) < 1048576) return;
        }
        int[] fromEdge = FixedMath.vectorBetween(edgeStart, pivot);
        int lineDist = FixedMath.dotProduct(fromEdge, edgeNormal);
        int[] radius = FixedMath.vectorBetween(pivot, vertexPos);
        // radiusSq is the squared distance of the vertex from the pivot, the circle it sweeps.
        long radiusSq = (long) radius[0] * radius[0] + (long) radius[1] * radius[1];
        long lineDistSq = (long) lineDist * lineDist;
        // If the edge's line is farther from the pivot than the vertex radius, the circle never
        // reaches it; radiusSq and lineDistSq are long so the squares do not overflow int.
        if (lineDistSq > radiusSq) return;
        // The square root gives the half chord; the two crossing points are at foot plus and minus
        // it along the edge direction.
        int halfChord = (int) FixedMath.integerSqrt(radiusSq - lineDistSq);
        int foot = FixedMath.dotProduct(fromEdge, edgeDir);
        int[] crossA = FixedMath.cloneVector(edgeStart);
        int[] offset = FixedMath.cloneVector(edgeDir);
        FixedMath.scaleInPlace(offset, foot + halfChord);
        FixedMath.addVector(crossA, offset);
        int[] crossB = FixedMath.cloneVector(edgeStart);
        FixedMath.assignVector(offset, edgeDir);
        FixedMath.scaleInPlace(offset, foot - halfChord);
        FixedMath.addVector(crossB, offset);
        // angleOf takes y first and then x.
        int armAngle = FixedMath.angleOf(arm[1], arm[0]);
        int rangeStart;
        int rangeSpan;
        // The tested angle range starts a quarter turn of 4096 off the vertex angle and is widened
        // by 8192 in the direction of the sweep sign.
        if (sweep > 0) {
            rangeStart = armAngle - 4096;
            rangeSpan = sweep + 8192;
        } else {
            rangeStart = armAngle + 4096;
            rangeSpan = sweep - 8192;
        }
        int rangeFrom = FixedMath.normalizeAngle(rangeStart);
        boolean onEdgeA = segmentHits(crossA, edgeStart, edgeEnd);
        int angleA;
        int[] toCrossA;
        int deltaB;
        // Each crossing point counts only if it lies on the stretched edge and inside the swept
        // angle range.
        if (onEdgeA && FixedMath.isInRangeWrapped(angleA = FixedMath.angleOf((toCrossA = FixedMath.vectorBetween(pivot, crossA))[1], toCrossA[0]), rangeFrom, rangeSpan)) {
            segmentHit = true;
            segmentCorrection = axisDelta(angleA, rangeFrom, rangeSpan);
            // The forward pass shrinks this vertex's turn; the reverse pass shrinks other's turn
            // and flips the sign back.
            if (!reversePass) segmentCorrection = scaleSweep(segmentCorrection, vertex, edgeStart, edgeEnd);
            else segmentCorrection = -stepTransfer(-segmentCorrection, vertexPos, other, edge);
        }
        boolean onEdgeB = segmentHits(crossB, edgeStart, edgeEnd);
        int angleB;
        int[] toCrossB;
        if (onEdgeB && FixedMath.isInRangeWrapped(angleB = FixedMath.angleOf((toCrossB = FixedMath.vectorBetween(pivot, crossB))[1], toCrossB[0]), rangeFrom, rangeSpan)) {
            segmentHit = true;
            deltaB = axisDelta(angleB, rangeFrom, rangeSpan);
            int correctionB = (!reversePass) ? scaleSweep(deltaB, vertex, edgeStart, edgeEnd) : -stepTransfer(-deltaB, vertexPos, other, edge);
            // Of the two crossings, the one needing the smaller turn wins.
            if (Math.abs(segmentCorrection) > Math.abs(correctionB)) segmentCorrection = correctionB;
        }
    }

    /**
     * Tests this actor's vertex number vertex against other's edge number edge. That edge runs from
     * other's vertex number edge to the next one, wrapping to vertex 0 after the last, with each
     * vertex taking two ints after the count in vertices[0]. The result is left in edgeHit and
     * edgeCorrection.
     */
    private void checkEdge(int vertex, Actor2 other, int edge) {
        Actor2.edgeHit = false;
        int sweep = this.turnStep;
        int startAt = 1 + (edge << 1);
        Actor2.checkA[0] = other.vertices[startAt];
        Actor2.checkA[1] = other.vertices[startAt + 1];
        // The last edge wraps to vertex 0 at index 1.
        int endAt = (edge == other.vertices[0] - 1) ? 1 : 1 + ((edge + 1) << 1);
        Actor2.checkB[0] = other.vertices[endAt];
        Actor2.checkB[1] = other.vertices[endAt + 1];
        int[] edgeBox = mergeBox(Actor2.checkA, Actor2.checkB);
        // Edges outside the vertex's reach box, left in clipRect by computeExpanded, are skipped.
        if (!rectsOverlap(Actor2.clipRect[0], Actor2.clipRect[1], Actor2.clipRect[2], Actor2.clipRect[3],
            edgeBox[0], edgeBox[1], edgeBox[2], edgeBox[3])) return;
        checkSegment(pivotPos, vertex, sweep, other, edge);
        // A found crossing is kept only if moving by segmentCorrection really makes the shapes
        // cross; the actor is reset to its anchor afterwards.
        if (Actor2.segmentHit) {
            moveAlongLeader(segmentCorrection);
            if (!isCrossing(other, edge, this, vertex)) Actor2.segmentHit = false;
            resetToAnchor();
        }
        Actor2.edgeHit = segmentHit;
        Actor2.edgeCorrection = Actor2.segmentCorrection;
    }

    /**
     * Writes into the shared static clipRect the box a vertex can reach while sweeping: the
     * vertex position plus or minus its distance from pivotPos, scaled by twoPiFixed and the
     * absolute value of sweep, plus a fixed margin of 8192.
     */
    private void computeExpanded(int vertex, int sweep) {
        // pivotPos must be set for the current sweep.
        int[] pivot = this.pivotPos;
        int[] pt = positionAt(vertex);
        int[] diff = FixedMath.vectorBetween(pivot, pt);
        int len = FixedMath.vectorLength(diff);
        int scaled = FixedMath.fixedMul(twoPiFixed, len);
        int unit = FixedMath.fixedDiv(scaled, 2097152);
        // The reach is the arc length for |sweep| at this radius, using twoPiFixed over a full
        // turn.
        int half = FixedMath.fixedMul(unit, Math.abs(sweep));
        Actor2.clipRect[0] = pt[0] - half;
        Actor2.clipRect[2] = pt[0] + half;
        Actor2.clipRect[1] = pt[1] + half;
        Actor2.clipRect[3] = pt[1] - half;
        Actor2.clipRect[0] -= 8192;
        Actor2.clipRect[1] += 8192;
        Actor2.clipRect[2] += 8192;
        Actor2.clipRect[3] -= 8192;
    }

    /**
     * Keeps in vertexCorrection the correction with the smallest absolute value over all edges of other, and
     * its edge index in bestEdgeIndex. vertexCorrection stays MAX_VALUE when nothing hits.
     */
    private void sweepEdge(int vertex, Actor2 other) {
        Actor2.vertexHit = false;
        Actor2.vertexCorrection = Integer.MAX_VALUE;
        computeExpanded(vertex, turnStep);
        // Other bodies whose hull lies outside the vertex's reach are skipped.
        if (!boxesOverlap(Actor2.clipRect, other.hull)) return;
        int edgeCount = other.pointCount();
        for (int edge = 0; edge < edgeCount; edge++) {
            checkEdge(vertex, other, edge);
            Actor2.vertexHit = Actor2.vertexHit || Actor2.edgeHit;
            if (Actor2.edgeHit && Math.abs(Actor2.vertexCorrection) > Math.abs(Actor2.edgeCorrection)) {
                Actor2.vertexCorrection = Actor2.edgeCorrection;
                Actor2.bestEdgeIndex = edge;
            }
        }
    }

    /**
     * Picks, over every vertex of this body, the edge hit that needs the smallest turn;
     * bestCorrectionAll stays MAX_VALUE when nothing hits.
     */
    private void sweepAllEdges(Actor2 other) {
        Actor2.anyHitAll = false;
        Actor2.bestCorrectionAll = Integer.MAX_VALUE;
        int count = shapeTables[kind][0];
        for (int vertex = 0; vertex < count; vertex++) {
            sweepEdge(vertex, other);
            Actor2.anyHitAll = Actor2.anyHitAll || Actor2.vertexHit;
            if (Actor2.vertexHit && Math.abs(Actor2.bestCorrectionAll) > Math.abs(Actor2.vertexCorrection)) {
                Actor2.bestCorrectionAll = Actor2.vertexCorrection;
                Actor2.bestEdgeAll = Actor2.bestEdgeIndex;
                Actor2.bestVertexAll = vertex;
            }
        }
    }

    /**
     * Prints a message and pushes the actor out by the method that matches lastMoveKind: 1 is a
     * translation, 2 is a rotation. Returns true on any overlap, even when lastMoveKind is neither.
     */
    private boolean handleCollision(Actor2 other) {
        // Prints a message and backs out of any overlap with other.
        if (intersects(other.vertices, 1)) {
            if (lastMoveKind == 1) {
                System.out.println("Sorry , Translate Transpierce!!");
                backOutMove(other);
            }
            if (lastMoveKind == 2) {
                System.out.println("Sorry , Rotate Transpierce!! : " + Game.levelName);
                backOutTurn(other);
                spin = 0;
            }
            this.canMove = true;
            return true;
        }
        return false;
    }

    private void sweepPair(Actor2 other) {
        other.updateBounds(true);
        if (!overlapsBounds(other)) return;
        // Turns are swept about this body's pivot.
        int[] center = getPivot();
        FixedMath.assignVector(pivotPos, center);
        // reversePass picks the correction in checkSegment: false uses scaleSweep, true uses the
        // negated stepTransfer for the reversed pass.
        Actor2.reversePass = false;
        sweepAllEdges(other);
        Actor2.turnHit = Actor2.turnHit || Actor2.anyHitAll;
        if (Actor2.anyHitAll && Math.abs(Actor2.turnCorrection) > Math.abs(Actor2.bestCorrectionAll)) {
            Actor2.turnCorrection = Actor2.bestCorrectionAll;
            Actor2.current = other;
            Actor2.turnHitEdge = Actor2.bestEdgeAll;
            Actor2.turnHitVertex = Actor2.bestVertexAll;
            Actor2.rolesSwapped = false;
        }
        // other's anchor is saved so stepTransfer can turn it and put it back.
        FixedMath.assignVector(other.anchorPos, other.pos);
        other.anchorProgress = other.heading;
        // The probe is a copy of other that turns opposite to this body, so its vertices can be
        // swept against this body's edges.
        Actor2.probe.copyFrom(other);
        Actor2.probe.copyHeading(this);
        Actor2.reversePass = true;
        Actor2.probe.sweepAllEdges(this);
        Actor2.turnHit = Actor2.turnHit || Actor2.anyHitAll;
        if (Actor2.anyHitAll && Math.abs(Actor2.turnCorrection) > Math.abs(Actor2.bestCorrectionAll)) {
            Actor2.turnCorrection = Actor2.bestCorrectionAll;
            Actor2.current = other;
            Actor2.turnHitEdge = Actor2.bestEdgeAll;
            Actor2.turnHitVertex = Actor2.bestVertexAll;
            Actor2.rolesSwapped = true;
        }
    }

    /**
     * Finds the nearest contact over every vertex. bestSweep and bestEdgeFraction start at 8192,
     * so only contacts nearer than that are recorded.
     */
    private void sweepSegments(Actor2 other) {
        Actor2.anyHitS = false;
        Actor2.bestSweep = 8192;
        Actor2.bestEdgeFraction = 8192;
        int count = shapeTables[kind][0];
        for (int vertex = 0; vertex < count; vertex++) {
            findContact(vertex, other);
            Actor2.anyHitS = Actor2.anyHitS || Actor2.contactFound;
            if (Actor2.contactFound && Actor2.bestSweep > Actor2.bestDist) {
                Actor2.bestSweep = Actor2.bestDist;
                Actor2.bestSweepEdge = Actor2.bestDistEdge;
                Actor2.bestSweepVertex = vertex;
                Actor2.bestEdgeFraction = Actor2.bestDepth;
            }
        }
    }
    // Silhouette outlines: their fill grid, the offset copies and the dotted guides

    public static int[][] backupPolygons;
    public static int balanceTime;
    public static int cursor;
    public static byte[] edgeFlags;
    public static int blinkTick;
    public static int[] boundingBox;
    public boolean finished = false;
    public boolean locked;
    public static boolean animRunning;
    public static int[] origin;

    /**
     * Kinds 9 to 13 are drawn as two halves, 15 + (kind - 9) * 2 and the one after; for example,
     * kind 11 draws kinds 19 and 20. Other kinds are filled, and kinds below 14 get an outline.
     */
    public final void draw(Graphics g) {
        switch (kind) {
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            int i = 0;
            while (i < 2) {
                // groundProbe is overwritten for each half, so it holds nothing between calls.
                groundProbe.copyFrom(this);
                groundProbe.kind = 15 + (kind - 9) * 2 + i;
                FixedMath.assignVector(groundProbe.pos, pos);
                groundProbe.heading = heading;
                groundProbe.updatePoints();
                groundProbe.draw(g);
                i++;
            }
            break;
        default:
            g.setColor(color);
            Game.fillPolygon(g, vertices);
            g.setColor(lightColor);
            if (kind < 14)
                Game.drawPolygon(g, vertices);
            break;
        }
    }

    /**
     * Room for 10 polygons of up to 64 points (1 + 128 ints), 31 part kinds after the count, and
     * 32 parts of 3 values each.
     */
    public static void allocateBuffers() {
        rawPolygons = new int[10][129];
        rawPartKinds = new int[32];
        partPlacements = new int[96];
        rawPolygonCount = 0;
    }

    /**
     * Frees the raw buffers once the polygons are built.
     */
    public static void releaseBuffers() {
        rawPolygons = null;
        rawPartKinds = null;
        partPlacements = null;
        rawPolygonCount = 0;
    }

    private static void allocateGrid(int w, int h) {
        // Rows round up to whole bytes; for example, width 10 takes 3 bytes.
        int rowBytes = w / 4;
        if (w % 4 != 0)
            rowBytes++;
        tileMap = new byte[h][rowBytes];
    }

    // each cell takes 2 bits, four cells per byte
    private static void setGridCell(int row, int x, int val) {
        // Example: x 6 is in byte 1 at bits 4 and 5.
        int byteIdx = x / 4;
        int bitIdx = x % 4;
        int shiftCount = bitIdx * 2;
        tileMap[row][byteIdx] &= ~(3 << shiftCount);
        tileMap[row][byteIdx] |= val << shiftCount;
    }

    /**
     * Reads the 2 bits of cell x in row; the & 3 drops any sign bits from the byte shift.
     */
    private static int getGridCell(int row, int x) {
        int byteIdx = x / 4;
        int bitIdx = x % 4;
        return tileMap[row][byteIdx] >> (bitIdx * 2) & 3;
    }

    /**
     * Builds the dark-stage mask: inside cells are transparent and outside cells opaque black.
     */
    private static void buildMaskImage() {
        // Game.pixelBuffer must hold at least gridWidth * gridHeight values.
        Game.reserveBuffer(4);
        for (int row = 0; row < gridHeight; row++) {
            int rowBase = row * gridWidth;
            for (int col = 0; col < gridWidth; col++) {
                int c = getGridCell(row, col);
                Game.pixelBuffer[rowBase + col] = c != 0 ? 0 : 0xff000000;
            }
        }

        background = Image.createRGBImage(Game.pixelBuffer, gridWidth, gridHeight, true);
    }

    /*
     * Copies the raw polygon buffers into outlinePolygons[] and partKinds[],
     * converting the coordinates to fixed point with the y axis negated.
     */

    private static void prepareRenderData() {
        // Clears any earlier offset copies.
        backupPolygons = null;

        outlinePolygons = new int[rawPolygonCount][];
        for (int i = 0; i < rawPolygonCount; i++) {
            outlinePolygons[i] = new int[rawPolygons[i][0] << 1];
            System.arraycopy(rawPolygons[i], 1, outlinePolygons[i], 0, rawPolygons[i][0] << 1);
        }
        // rawPartKinds uses the same layout: a count at index 0, then that many values.
        partKinds = new int[rawPartKinds[0]];
        System.arraycopy(rawPartKinds, 1, partKinds, 0, rawPartKinds[0]);

        int lim = outlinePolygons.length;

        for (int n = 0; n < lim; n++) {
            int[] vs = outlinePolygons[n];
            for (int j = 0; j < vs.length; j++) {
                vs[j] = FixedMath.toFixed(vs[j]);
                if ((j & 1) == 1)
                    // flip the y axis
                    vs[j] = -vs[j];
            }
        }
    }

    /**
     * Like prepareRenderData, but y becomes 320 minus y instead of its negation, and every polygon
     * becomes a target; the raw buffers are then freed.
     */
    public static void finalizePolygons() {
        outlinePolygons = new int[rawPolygonCount][];
        for (int i = 0; i < rawPolygonCount; i++) {
            outlinePolygons[i] = new int[rawPolygons[i][0] << 1];
            System.arraycopy(rawPolygons[i], 1, outlinePolygons[i], 0, rawPolygons[i][0] << 1);
        }
        partKinds = new int[rawPartKinds[0]];
        System.arraycopy(rawPartKinds, 1, partKinds, 0, rawPartKinds[0]);

        int lim = outlinePolygons.length;
        for (int n = 0; n < lim; n++) {
            int[] vs = outlinePolygons[n];
            for (int j = 0; j < vs.length; j++) {
                vs[j] = FixedMath.toFixed(vs[j]);
                if ((j & 1) == 1)
                    vs[j] = FixedMath.toFixed(320) - vs[j];
            }
        }

        targetPolygonCount = rawPolygonCount;
        releaseBuffers();
    }

    /**
     * Moves the guides and the reveal height toward Game.guideTarget by LABEL_MARGIN per frame,
     * not while paused.
     */
    private static void updateAnimation() {
        if (!Game.guidesVisible || !animRunning)
            return;

        int target = FixedMath.toFixed(Game.guideTarget);
        if (Game.paused)
            return;

        Game.guideOffset =
                FixedMath.stepToward(Game.guideOffset, LABEL_MARGIN, target);

        revealY =
                        FixedMath.stepToward(revealY, LABEL_MARGIN, target);

        // Compares against the target, not the step LABEL_MARGIN, so the animation only stops once the
        // position reaches that value.
        if (revealY == target)
            animRunning = false;
    }

    /**
     * Draws each outline edge as dots about 25 units apart, up to the reveal height and above
     * screen y 260.
     */
    public static void drawOutlines() {
        if (!Game.guidesVisible)
            return;

        updateAnimation();

        int lim = outlinePolygons.length;
        int dotCount = 0;

        for (int q = 0; q < lim; q++) {
            int nPoints = outlinePolygons[q].length >> 1;

            int[] mid = new int[2];
            int[] deltaMid = null, p1 = null;

            for (int j = 0; j < nPoints; j++) {
                int k = j << 1;

                int[] p0 =
                                { outlinePolygons[q][k], outlinePolygons[q][k + 1] };

                if (j == nPoints - 1)
                    p1 =
                                    new int[] { outlinePolygons[q][0], outlinePolygons[q][1] };
                else
                    p1 =
                                    new int[] { outlinePolygons[q][k + 2], outlinePolygons[q][k + 3] };

                // Edges wholly off one side of the screen are skipped.
                if (p0[0] < 0 && p1[0] < 0 || p0[0] > Game.screenWidth && p1[0] > Game.screenWidth
                                || Game.toScreenY(p0[1]) < 0 && Game.toScreenY(p1[1]) < 0
                                || Game.toScreenY(p0[1]) > 260 && Game.toScreenY(p1[1]) > 260)
                    continue;

                int[] diff = FixedMath.vectorBetween(p0, p1);
                int length = FixedMath.vectorLength(diff);
                FixedMath.normalize(diff);

                deltaMid = FixedMath.cloneVector(diff);

                // deltaMid is zeroed, so dots sit on the edge itself.
                FixedMath.scaleInPlace(deltaMid, 0);

                // For example, a 60-unit edge gives 2 steps of 30 units, and the do-while draws
                // dots at 0, 30 and 60.
                int nsteps = length / 102400;
                // Ensure we don't have division by zero
                int spacing = 102400;
                if (nsteps != 0)
                    spacing = length / nsteps;

                FixedMath.scaleInPlace(diff, spacing);

                int dotIndex = 0; // dot ordinal, so the dots of an edge animate out of step

                FixedMath.assignVector(mid, p0);

                do {
                    // Convert position from Fixed number to screen pixel values
                    int xo = Game.toScreenX(FixedMath.fixedAdd(mid[0], deltaMid[0]));
                    int yo = Game.toScreenY(FixedMath.fixedAdd(mid[1], deltaMid[1]));
                    // Every tenth dot uses frame 14 instead of 13.
                    int frame = dotCount % 10 == 0 ? 14 : 13;

                    // Only dots below the animated position are drawn, so the outline is revealed
                    // as revealY moves.
                    if (Game.toScreenY(revealY) <= yo
                                    && yo <= 260)
                        Game.drawAnim(0x23, frame, Game.ticks + dotIndex, xo, yo);

                    dotIndex++;
                    dotCount++;
                    FixedMath.addVector(mid, diff);
                } while (--nsteps >= 0);
            }

            if (p1 != null && deltaMid != null) {
                // Mark the end point of the polygon's last edge
                int xo = Game.toScreenX(FixedMath.fixedAdd(p1[0], deltaMid[0]));
                int yo = Game.toScreenY(FixedMath.fixedAdd(p1[1], deltaMid[1]));

                if (Game.toScreenY(revealY) <= yo
                                && yo <= 260)
                    Game.drawAnim(0x23, 13, Game.ticks, xo, yo);
            }
        }
    }

    /**
     * True when any edge of the outline polygons touches this piece's outline. Each polygon is
     * walked from its first to its last point; the closing edge is not tested.
     */
    private boolean hasCrossing() {
        int lim = outlinePolygons.length;
        for (int q = 0; q < lim; q++) {
            int nPoints = outlinePolygons[q].length >> 1;
            for (int j = 0; j < nPoints - 1; j++) {
                int k = j << 1;
                int[] end0 = { outlinePolygons[q][k], outlinePolygons[q][k + 1] };
                k += 2;
                int[] end1 = { outlinePolygons[q][k], outlinePolygons[q][k + 1] };

                int[] box = mergeBox(end0, end1);
                if (!boxesOverlap(box, hull)
                                || !segmentTouches(end0, end1, vertices, 1))
                    continue;

                return true;
            }
        }
        return false;
    }

    public static void buildPolygonData() {
        int dx, dy;

        // The polygons are copied to fixed point first.
        prepareRenderData();

        int lim = outlinePolygons.length;

        int xMax = Integer.MIN_VALUE;
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;

        // pass 1: find x/y min max
        for (int q = 0; q < targetPolygonCount; q++) {
            int[] poly = outlinePolygons[q];
            int pn = poly.length >> 1;

            for (int j = 0; j < pn; j++) {
                int k = j << 1;
                int x = poly[k], y = poly[k + 1];
                if (xMin > x)
                    xMin = x;
                if (xMax < x)
                    xMax = x;
                if (yMax < y)
                    yMax = y;
                if (yMin > y)
                    yMin = y;
            }
        }

        // The silhouette's bottom is set on the top of the first placed body.
        int yFloor = ((Actor2) Game.placedActors
                        .elementAt(0)).getMaxY();

        // The grid covers the target polygons' box in whole units, plus one cell.
        gridWidth = FixedMath.toInt((xMax - xMin)) + 1;
        gridHeight = FixedMath.toInt((yMax - yMin)) + 1;

        // Centres the shape horizontally on LABEL_WIDTH and moves it so its lowest y sits at the
        // first actor's max y.
        dx = LABEL_WIDTH - ((xMax + xMin) >> 1);
        dy = yFloor - yMin;

        for (int q = 0; q < lim; q++) {
            int[] poly = outlinePolygons[q];
            for (int j = 0; j < poly.length; j++) {
                if ((j & 1) == 0)
                    poly[j] += dx;
                else
                    poly[j] += dy;
            }
        }

        boundingBox = new int[] { xMin + dx, yMax + dy, xMax + dx, yMin + dy };

        allocateGrid(gridWidth, gridHeight);

        // pass 2: fill the grid one scan line at a time
        boolean[] prevRowInside = new boolean[gridWidth];
        for (int y = 0; y < gridHeight; y++) {
            boolean inside = false;
            fillEdgeFlags(y, gridWidth);

            for (int x = 0; x < gridWidth; x++) {
                int flag = edgeFlags[x];
                boolean wasIn = prevRowInside[x];
                boolean isIn = inside;

                // An odd count of edges crossing at this cell toggles the inside state.
                if ((flag & 1) == 1)
                    inside = !inside;

                boolean onEdge = isIn ^ inside;

                // cells on an edge get 2, cells inside get 1
                setGridCell(y, x, onEdge | wasIn ^ inside ? 2 : inside ? 1 : 0);

                prevRowInside[x] = inside;
            }
        }

        int[][] offsetPolys = new int[outlinePolygons.length][];

        bestSweepEdge = 0;

        for (int q = 0; q < outlinePolygons.length; q++) {
            int[] poly = outlinePolygons[q];
            int pn = poly.length >> 1;
            // Polygons past targetPolygonCount are offset the other way, so holes and outer shapes move in
            // opposite directions.
            int direction = q < targetPolygonCount ? 1 : -1;

            offsetPolys[q] = new int[poly.length];

            boolean again = true;
            // Offsets start at 6 units and shrink by half a unit until no corner changes its turn
            // direction.
            int safeDisplace = 24576;

            while (again) {
                for (int j = 0; j < pn; j++) {
                    int k = j << 1;
                    int[] cur = { poly[k], poly[k + 1] };
                    int nk = (j + 1) % pn << 1;
                    int[] next = { poly[nk], poly[nk + 1] };
                    int pk = (j - 1 + pn) % pn << 1;
                    int[] prev = { poly[pk], poly[pk + 1] };

                    int[] e1 = FixedMath.vectorBetween(prev, cur);
                    int[] e2 = FixedMath.vectorBetween(cur, next);

                    // The sign of the corner's turn decides which way along the bisector to move.
                    boolean convex = FixedMath.crossProduct(e1, e2) > 0;

                    FixedMath.normalize(e1);
                    FixedMath.scaleInPlace(e1, safeDisplace);

                    FixedMath.normalize(e2);
                    FixedMath.scaleInPlace(e2, safeDisplace);
                    FixedMath.negate(e2);

                    // The sum of the scaled incoming edge and the reversed outgoing edge points
                    // along the corner's bisector.
                    FixedMath.addVector(e1, e2);

                    if (convex)
                        FixedMath.negate(e1);

                    if (direction == -1)
                        FixedMath.negate(e1);

                    // Offset the corner along its bisector
                    offsetPolys[q][j << 1] = cur[0] + e1[0];
                    offsetPolys[q][(j << 1) + 1] = cur[1] + e1[1];
                }

                // shrink the offset while any corner turns the other way
                again = false;
                for (int j = 0; j < pn; j++) {
                    int k = j << 1;
                    int[] cur = { poly[k], poly[k + 1] };
                    int nk = (j + 1) % pn << 1;
                    int[] next = { poly[nk], poly[nk + 1] };
                    int pk = (j - 1 + pn) % pn << 1;
                    int[] prev = { poly[pk], poly[pk + 1] };

                    int turn1 = FixedMath.crossProduct(FixedMath.vectorBetween(prev, cur),
                                    FixedMath.vectorBetween(cur, next));

                    int[] cur2 = { offsetPolys[q][k], offsetPolys[q][k + 1] };
                    int[] next2 = { offsetPolys[q][nk], offsetPolys[q][nk + 1] };
                    int[] prev2 = { offsetPolys[q][pk], offsetPolys[q][pk + 1] };

                    int turn2 = FixedMath.crossProduct(FixedMath.vectorBetween(prev2, cur2),
                                    FixedMath.vectorBetween(cur2, next2));
                    // A corner whose turn flipped means the offset folded the polygon, so the
                    // whole polygon is redone smaller.
                    if (turn1 > 0 && turn2 < 0 || turn1 < 0 && turn2 > 0) {
                        again = true;
                        safeDisplace -= 2048;
                        break;
                    }
                }
            }
        }

        // The original outlines are kept for drawOverlay's markers, while outlinePolygons now holds the
        // offset copies.
        backupPolygons = outlinePolygons;
        outlinePolygons = offsetPolys;

        // The color grid is stale until buildColorGrid runs again.
        gridPixels = null;
    }

    public static int[] gridPixels;

    /**
     * Builds three image planes the size of the grid: labelColor, labelShadow and bonusColor for
     * filled cells, with transparent cells outside.
     */
    public static void buildColorGrid() {
        int transparent = 0;

        int planeSize = gridWidth * gridHeight;

        int[] colors = { labelColor, labelShadow, bonusColor };

        gridPixels =
                        new int[gridWidth * gridHeight * colors.length];

        // one image per color
        for (int c = 0; c < colors.length; c++) {
            int color = colors[c];
            for (int y = 0; y < gridHeight; y++) {
                int rowBase = c * planeSize + y * gridWidth;

                for (int x = 0; x < gridWidth; x++) {
                    int cell = getGridCell(y, x);

                    // Edge cells take bonusShadow in every plane; filled cells take that plane's
                    // colour.
                    gridPixels[rowBase + x] = cell != 0 ? cell == 2 ? bonusShadow : color
                                    : transparent;
                }
            }
        }
    }

    /**
     * Moves each corner of a vertices-layout shape by margin along its bisector. With mitre,
     * concave corners get two points instead of one; the output count is written at index 0.
     */
    private static int[] insetPolygon(
                    int[] shape,
                    int margin,
                    boolean mitre) {
        int n = shape[0];

        int[] polygon =
                        new int[(n << 2) + 1];

        polygon[0] = n << 1;
        int distance = margin;
        int outCount = 0;
        for (int j = 0; j < n; j++) {
            int k = 1 + (j << 1);
            int[] cur = { shape[k], shape[k + 1] };
            k = 1 + ((j + 1) % n << 1);
            int[] next = { shape[k], shape[k + 1] };
            k = 1 + ((j - 1 + n) % n << 1);
            int[] prev = { shape[k], shape[k + 1] };

            int[] u = FixedMath.vectorBetween(prev, cur);
            int[] v = FixedMath.vectorBetween(cur, next);
            boolean convex = FixedMath.crossProduct(u, v) > 0;
            FixedMath.normalize(u);
            FixedMath.scaleInPlace(u, distance);
            FixedMath.normalize(v);
            FixedMath.scaleInPlace(v, distance);
            FixedMath.negate(v);

            k = 1 + (outCount << 1);

            // Convex corners move inward along the reversed bisector.
            if (convex) {
                FixedMath.addVector(u, v);
                FixedMath.negate(u);

                polygon[k] = cur[0] + u[0];
                polygon[k + 1] = cur[1] + u[1];
                outCount++;
            } else {
                if (!mitre) {
                    FixedMath.addVector(u, v);
                    polygon[k] = cur[0] + u[0];
                    polygon[k + 1] = cur[1] + u[1];
                    outCount++;
                } else {
                    // A mitred concave corner gets a point along each of its two edges.
                    polygon[k] = cur[0] + v[0];
                    polygon[k + 1] = cur[1] + v[1];
                    polygon[k + 2] = cur[0] + u[0];
                    polygon[k + 3] = cur[1] + u[1];
                    outCount += 2;
                }
            }
        }
        polygon[0] = outCount;
        return polygon;
    }

    public static int computeCoverage() {
        // The result is cached in cachedCoverage; a nonzero value is returned without recomputing.
        if (cachedCoverage != 0)
            return cachedCoverage;

        // Nothing is computed until the newest placed piece has a sprite.
        Actor2 lastActor =
                        (Actor2) Game.placedActors.elementAt(Game.placedActors
                                        .size() - 1);
        if (lastActor.sprite == null)
            return cachedCoverage;

        int opaqueCount = 0;
        int coveredCount = 0;
        // Shape cells are marked with MAX_VALUE, so each can be counted once.
        int marker = Integer.MAX_VALUE;

        Game.reserveBuffer(4);

        // Mark the grid cells that belong to the shape
        for (int y = 0; y < gridHeight; y++) {
            int rowBase = y * gridWidth;
            for (int x = 0; x < gridWidth; x++) {
                int cell = getGridCell(y, x);
                Game.pixelBuffer[rowBase + x] =
                                cell != 0 ? marker : 0;
            }
        }

        // Stamps every regular piece, newest first. A piece without a sprite returns 0 without
        // caching.
        for (int j = Game.placedActors.size() - 1; j >= 0; j--) {
            Actor2 actor = (Actor2) Game.placedActors.elementAt(j);
            if (actor.kind >= 14)
                continue;

            Image image = actor.sprite;
            if (image == null)
                return 0;

            int width = image.getWidth();
            int height = image.getHeight();

            int[] pixels = new int[width * height];

            image.getRGB(pixels, 0, width, 0, 0, width, height);

            int spriteIndex = kindSprites[actor.kind];
            int cx = Game.spriteWidth(spriteIndex) >> 1;
            int cy = Game.spriteHeight(spriteIndex) >> 1;
            int shapeX = -shapeTables[actor.kind][1];
            int shapeY = shapeTables[actor.kind][2];
            if (actor.kind == 12) {
                shapeX = -shapeTables[actor.kind][1];
                shapeY = shapeTables[actor.kind][6];
            }

            int[] ends =
                            FixedMath.vectorFromPoints(FixedMath.toFixed(cx),
                                            FixedMath.toFixed(shapeY),
                                            FixedMath.toFixed(shapeX),
                                            FixedMath.toFixed(cy));

            // The sprite's anchor offset is turned by the piece's heading into turnedPoint.
            rotateOffset(ends[0], ends[1], actor.heading);

            // The offsets place the sprite relative to the grid's top-left corner.
            int xOff =
                            Game.toScreenX(actor.pos[0]
                                            - origin[0])
                                            - Game.toScreenX(boundingBox[0]) + actor.spriteX;
            int yOff =
                            Game.toScreenY(actor.pos[1]
                                            - origin[1])
                                            - Game.toScreenY(boundingBox[1]) + actor.spriteY;
            for (int y = 0; y < height; y++) {
                int srcRow = y * width;
                int rowBase = (y + yOff) * gridWidth;
                for (int x = 0; x < width; x++) {
                    // prevent full transparent pixels from counting towards
                    // total coverage
                    if ((pixels[srcRow + x] & 0xFF000000) != 0) {
                        opaqueCount++;
                        int cellIndex = rowBase + x + xOff;
                        // Pixels above the grid or past its left or right edge are skipped,
                        // so none wraps onto another row.
                        if (cellIndex < 0 || x + xOff < 0 || x + xOff >= gridWidth)
                            continue;

                        // prevent repeated counting of cells already covered
                        if (Game.pixelBuffer[cellIndex] != marker)
                            continue;

                        coveredCount++;
                        Game.pixelBuffer[cellIndex] = pixels[srcRow + x];
                    }
                }
            }
        }

        // Example: 900 covered cells of 1000 opaque pixels give 90, plus 3 makes 93, capped at
        // 100.
        Game.coverage =
                        coveredCount * 100 / opaqueCount;

        Game.coverage += 3;
        if (Game.coverage > 100)
            Game.coverage = 100;
        return cachedCoverage = Game.coverage;

    }

    /**
     * Draws the color grid plane chosen by the overlap state, then in drawMode 1 the end markers
     * on the target outlines.
     */
    public static void drawOverlay(Graphics g) {
        boolean alternate = inContact;

        int primary = labelColor;
        int secondary = labelShadow;
        int planeOffset = 0;
        // State 60 clears the overlap flag.
        if (Game.gameState == 60)
            saveDirty = false;

        if (saveDirty) {
            primary = currentLabelColor;
            // While overlapping, flashing alternates colours on odd and even ticks.
            if (Game.flashingEnabled && !alternate)
                primary =
                                (Game.ticks & 1) == 1L ? secondary : labelColor;
        }
        if (alternate)
            primary = currentLabelColor;

        // Screen position of the grid's corner
        int gridY =
                        Game.toScreenY(boundingBox[1]);
        int gridX =
                        Game.toScreenX(boundingBox[0]);

        int planeSize = gridWidth * gridHeight;

        // Plane 0 holds labelColor and plane 1 labelShadow; drawMode 1 always uses plane 2.
        planeOffset = primary == labelColor ? 0 : planeSize;
        if (Game.drawMode == 1)
            planeOffset = planeSize * 2;
        Game.drawRGB(g, gridPixels, planeOffset, gridWidth, gridX,
                        gridY, gridWidth, gridHeight, true);

        if (Game.drawMode == 1) {
            // Two markers start at both ends of each outline and move
            // toward its middle, then the cycle starts over
            blinkTick++;

            for (int q = 0; q < targetPolygonCount; q++) {
                int[] pts = backupPolygons[q];
                int n = pts.length >> 1;
                // blinkTick wraps after three frames per point plus four.
                if (blinkTick >= n * 3 + 4)
                    blinkTick = 0;

                // Markers step one point every three ticks from each end. Once they meet or pass,
                // they rest on the middle point or points.
                int a = blinkTick / 3 % n;
                int b = n - 1 - blinkTick / 3 % n;
                if (a > b || blinkTick >= n) {
                    if ((n & 1) == 1)
                        a = b = n >> 1;
                    else {
                        a = (n >> 1) - 1;
                        b = a + 1;
                    }
                }

                int x = Game.toScreenX(pts[a * 2]);
                int y = Game.toScreenY(pts[a * 2 + 1]);
                Game.drawAnim(0x14, 0xc, Game.ticks, x, y);

                if (a != b) {
                    x = Game.toScreenX(pts[b * 2]);
                    y = Game.toScreenY(pts[b * 2 + 1]);
                    Game.drawAnim(0x14, 0xc, Game.ticks, x, y);
                }
            }
        }
    }

    /**
     * Counts, for scan row y, the edge crossings at each grid column in edgeFlags.
     */
    private static void fillEdgeFlags(int y, int w) {
        if (edgeFlags == null || edgeFlags.length != w)
            edgeFlags = new byte[w];

        for (int j = 0; j < w; j++)
            edgeFlags[j] = 0;

        int top = boundingBox[1];
        int left = boundingBox[0];
        // The scan line runs across at the row's y, from 0 to 320 units.
        int[] lineStart = { 0, top - FixedMath.toFixed(y) };
        int[] lineEnd = { FixedMath.toFixed(320), lineStart[1] };

        for (int n = 0; n < outlinePolygons.length; n++) {
            int[] pts = outlinePolygons[n];
            int vn = pts.length >> 1;

            for (int j = 0; j < vn; j++) {
                int k = j << 1;
                int[] cur = { pts[k], pts[k + 1] };
                int[] next;
                if (j == vn - 1)
                    next = new int[] { pts[0], pts[1] };
                else
                    next = new int[] { pts[k + 2], pts[k + 3] };

                k = FixedMath.toInt(top - cur[1]);

                int nextRow = FixedMath.toInt(top - next[1]);
                // Horizontal edges are skipped.
                if (k != nextRow) {
                    // A vertex on the row counts only for the edge running downward from it, so
                    // shared vertices count once.
                    if (k == y) {
                        if ((cur[1] > next[1])) {
                            k = FixedMath.toInt(cur[0] - left);
                            edgeFlags[k]++;
                        }
                    } else if (nextRow == y) {
                        if ((cur[1] < next[1])) {
                            k = FixedMath.toInt(next[0]
                                            - left);
                            edgeFlags[k]++;
                        }
                    } else {
                        // Other edges count where they cross the row, at the x found by
                        // interpolation.
                        if (!segmentsCross(cur, next, lineStart, lineEnd))
                            continue;

                        // Get the x of this edge where it intersects the
                        // scan line
                        k = FixedMath.fixedAdd(FixedMath.fixedDiv(FixedMath.fixedMul(FixedMath.fixedSub(lineStart[1], cur[1]),
                                                        FixedMath.fixedSub(next[0],
                                                                        cur[0])),
                                                        FixedMath.fixedSub(next[1],
                                                                        cur[1])),
                                        cur[0]);

                        k = FixedMath.toInt(k - left);
                        edgeFlags[k]++;
                    }
                }
            }
        }
    }
    // Point-in-polygon tests, the throw trajectory, links to touching bodies and the dark-stage mask

   public boolean backStroke;
   public boolean flipped;
   public boolean heavy;
   public boolean loaded;
   public static int bestCount;
   public static int score;
   public static int lives;
   public static int combo;

   // True when the point lies on the inner side of every edge (cross product test).
   private static boolean isInsideConvex(int[] pointArr, int[] polyArr, int offset) {
      // The polygon has (length - offset) / 2 points.
      int pathLen = polyArr.length - offset >> 1;

      for(int i = 0; i < pathLen; ++i) {
         int p0x = polyArr[(offset + (i << 1))];
         int p0y = polyArr[(offset + (i << 1) + 1)];
         int p1x;
         int p1y;
         if (i == pathLen - 1) {
            p1x = polyArr[offset + 0];
            p1y = polyArr[offset + 1];
         } else {
            p1x = polyArr[(offset + (i << 1) + 2)];
            p1y = polyArr[(offset + (i << 1) + 3)];
         }

         int vx = FixedMath.fixedSub(pointArr[0], p1x);
         int vy = FixedMath.fixedSub(pointArr[1], p1y);
         int ex = FixedMath.fixedSub(p1x, p0x);
         int ey = FixedMath.fixedSub(p1y, p0y);
         int cross = FixedMath.fixedSub(FixedMath.fixedMul(ex, vy), FixedMath.fixedMul(vx, ey));
         if (cross > 0) {
            return false;
         }
      }

      return true;
   }

   // Ray casting to the right: an odd number of edge crossings means inside.
   private static boolean isInsidePolygon(int[] pointArr, int[] polyArr, int offset) {
      int crossCount = 0;
      int ptCount = polyArr.length - offset >> 1;
      int[] p0 = new int[2];
      int[] p1 = new int[2];
      // The ray runs 320 units to the right.
      int[] rayEnd = new int[]{pointArr[0] + FixedMath.intToFixed(320), pointArr[1]};

      for(int i = 0; i < ptCount; ++i) {
         int p0x = polyArr[offset + (i << 1)];
         int p0y = polyArr[offset + (i << 1) + 1];
         int p1x;
         int p1y;
         if (i == ptCount - 1) {
            p1x = polyArr[offset + 0];
            p1y = polyArr[offset + 1];
         } else {
            p1x = polyArr[offset + (i << 1) + 2];
            p1y = polyArr[offset + (i << 1) + 3];
         }

         // Horizontal edges are skipped, and a vertex on the ray counts only as the upper end of
         // its edge.
         if (p0y != p1y) {
            if (p0y == pointArr[1]) {
               if (FixedMath.isWithin(p0x, pointArr[0], rayEnd[0]) && p0y > p1y) {
                  ++crossCount;
               }
            } else if (p1y == pointArr[1]) {
               if (FixedMath.isWithin(p1x, pointArr[0], rayEnd[0]) && p1y > p0y) {
                  ++crossCount;
               }
            } else {
               p0[0] = p0x;
               p0[1] = p0y;
               p1[0] = p1x;
               p1[1] = p1y;
               if (segmentsCross(p0, p1, pointArr, rayEnd)) {
                  ++crossCount;
               }
            }
         }
      }

      byte inside = 0;
      if ((crossCount & 1) == 1) {
         inside = 1;
      }

      return inside == 1;
   }

   // Both end points inside and no polygon edge crossing the segment.
   private static boolean isSegmentInside(int[] seg1, int[] seg2, int[] polyArr, int offset) {
      // Both ends must be inside and no edge may cross, so a segment leaving and re-entering is
      // rejected.
      if (isInsidePolygon(seg1, polyArr, offset) && isInsidePolygon(seg2, polyArr, offset)) {
         int pathLen = polyArr.length - offset >> 1;

         for(int i = 0; i < pathLen; ++i) {
            int p0x = polyArr[offset + (i << 1)];
            int p0y = polyArr[offset + (i << 1) + 1];
            int[] p0 = new int[]{p0x, p0y};
            int[] p1;
            if (i == pathLen - 1) {
               p1 = new int[]{polyArr[offset + 0], polyArr[offset + 1]};
            } else {
               p1 = new int[]{polyArr[offset + (i << 1) + 2], polyArr[offset + (i << 1) + 3]};
            }

            if (segmentsCross(p0, p1, seg1, seg2)) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * True when either end is inside the polygon or any edge crosses the segment.
    */
   private static boolean segmentTouches(int[] seg1, int[] seg2, int[] polyArr, int offset) {
      if (!isInsidePolygon(seg1, polyArr, offset) && !isInsidePolygon(seg2, polyArr, offset)) {
         int pathLen = polyArr.length - offset >> 1;

         for(int i = 0; i < pathLen; ++i) {
            int p0x = polyArr[offset + (i << 1)];
            int p0y = polyArr[offset + (i << 1) + 1];
            int[] p0 = new int[]{p0x, p0y};
            int[] p1;
            if (i == pathLen - 1) {
               p1 = new int[]{polyArr[offset + 0], polyArr[offset + 1]};
            } else {
               p1 = new int[]{polyArr[offset + (i << 1) + 2], polyArr[offset + (i << 1) + 3]};
            }

            if (segmentsCross(p0, p1, seg1, seg2)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * True when every edge of this outline lies inside the polygon.
    */
   private boolean isContainedIn(int[] polyArr, int offset) {
      int nPoints = this.pointCount();

      for(int i = 0; i < nPoints; ++i) {
         int[] p0 = this.pointAt(i);
         int[] p1 = this.nextPoint(i);
         if (!isSegmentInside(p0, p1, polyArr, offset)) {
            return false;
         }
      }

      return true;
   }

   /**
    * True when any edge of this outline touches the polygon.
    */
   public final boolean intersects(int[] polyArr, int offset) {
      int nPoints = this.pointCount();

      for(int i = 0; i < nPoints; ++i) {
         int[] p0 = this.pointAt(i);
         int[] p1 = this.nextPoint(i);
         if (segmentTouches(p0, p1, polyArr, offset)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Also counts a polygon vertex inside this outline, which catches a polygon wholly inside the
    * piece.
    */
   private boolean overlapsPath(int[] polyArr, int offset) {
      if (this.intersects(polyArr, offset)) {
         return true;
      } else {
         int nPoints = polyArr.length - offset >> 1;
         int[] point = new int[2];

         for(int i = 0; i < nPoints; ++i) {
            point[0] = polyArr[offset + (i << 1)];
            point[1] = polyArr[offset + (i << 1) + 1];
            if (isInsidePolygon(point, this.vertices, 1)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The first targetPolygonCount polygons are areas the outline must sit fully inside, and the rest must
    * not be touched. It returns true only when the outline is inside one of the first group and
    * overlaps none of the rest. saveDirty records any overlap found on the way.
    */
   private boolean fitsOutline() {
      boolean contained = false;
      saveDirty = false;

      for(int i = 0; i < targetPolygonCount; ++i) {
         contained |= this.isContainedIn(outlinePolygons[i], 0);
         if (this.overlapsPath(outlinePolygons[i], 0)) {
            saveDirty = true;
         }

         if (contained) {
            break;
         }
      }

      if (!contained) {
         return false;
      } else {
         // Here saveDirty is set only by this second group before returning false.
         for(int i = targetPolygonCount; i < outlinePolygons.length; ++i) {
            if (this.overlapsPath(outlinePolygons[i], 0)) {
               saveDirty = true;
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A copy of the selected actor is stepped forward with throwVelX/throwVelY as velocity, and each step is
    * drawn. This happens only while pieces are in play and the piece in play is in status 0.
    */
   public static void drawTrajectory(Graphics g) {
      if (!Game.movingActors.isEmpty() && Game.currentPiece != null && Game.currentPiece.status == 0) {
         if (dragBody == null) {
            dragBody = new Actor2();
         }

         dragBody.copyFrom(Game.currentPiece);
         dragBody.vel[0] = throwVelX;
         dragBody.vel[1] = throwVelY;
         dragBody.status = 1;
         int[] prev = new int[2];
         g.setColor(16711935);
         // The path stops once it drops below the top of the first placed body.
         Actor2 firstActor = (Actor2)Game.placedActors.elementAt(0);
         int yEnd = firstActor.getMaxY();
         int phase = 0;

         // Dashed line: every other step draws a segment, the others a dot.
         do {
            FixedMath.assignVector(prev, dragBody.pos);
            // Each step moves by advanceTrack over DRAG_LIMIT with gravity, so the path follows
            // the real motion rules.
            dragBody.advanceTrack(DRAG_LIMIT);
            if (phase != 0) {
               Game.drawWorldLine(g, prev[0], prev[1], dragBody.pos[0], dragBody.pos[1]);
               // A second line one unit to the right thickens the stroke.
               Game.drawWorldLine(g, prev[0] + 4096, prev[1], dragBody.pos[0] + 4096, dragBody.pos[1]);
            } else {
               // + binds before >>, so this is the midpoint of the step.
               prev[0] = prev[0] + dragBody.pos[0] >> 1;
               prev[1] = prev[1] + dragBody.pos[1] >> 1;
               Game.drawWorldLine(g, prev[0], prev[1], prev[0] + 4096, prev[1]);
            }

            phase = phase == 0 ? 1 : 0;
         } while(dragBody.pos[1] >= yEnd);

      }
   }

   /**
    * Keeps one link per segment: a match only refreshes the normal and returns true. A new link is
    * anchored to the earlier links, and an anchored one triggers pushOutOfCorner.
    */
   private boolean addLink(MovingBody link) {
      if (this.contacts == null) {
         this.contacts = new Vector();
      }

      for(int i = 0; i < this.contacts.size(); ++i) {
         MovingBody other = (MovingBody)this.contacts.elementAt(i);
         if (other.isSameSegment(link)) {
            FixedMath.assignVector(other.normal, link.normal);
            return true;
         }

         link.setAnchor(other);
      }

      this.contacts.addElement(link);
      if (link.anchor != null) {
         // Neighbours are relinked only when an anchor was set. The resulting state is published
         // through the static velocityForced flag.
         velocityForced = this.pushOutOfCorner();
         this.spin = 0;
      }

      return false;
   }

   /**
    * True for the listed kind and index pairs: kind 12 with 1, 4, 7 and so on; kind 11 with 3 or
    * 6; kinds 9 and 13 with 3; kind 10 with 4.
    */
   private boolean isBlockedSlot(int count) {
      if (kind != 12 || count % 3 != 1) {
         if (kind != 11 || count != 3 && count != 6) {
            if (kind != 9 || count != 3) {
               if (kind != 10 || count != 4) {
                  if (kind != 13 || count != 3) {
                     return false;
                  }
               }
            }
         }
      }
      return true;
   }

   /**
    * For each link whose anchor is still a contact and neither slot is blocked, sets vel to 2
    * units along the two normals' sum. If the normals cancel, vel points from the link's point to
    * pos instead. Links whose anchor has gone lose it.
    */
   private boolean pushOutOfCorner() {
      if (this.contacts == null) {
         this.contacts = new Vector();
      }

      boolean linked = false;

      for(int i = 0; i < this.contacts.size(); ++i) {
         MovingBody link = (MovingBody)this.contacts.elementAt(i);
         if (link.anchor != null && this.contacts.contains(link.anchor)) {
            boolean blocked = false;
            blocked |= link.side == 0 && this.isBlockedSlot(link.rangeStart);
            blocked |= link.anchor.side == 0 && this.isBlockedSlot(link.anchor.rangeStart);
            blocked |= link.side == 1 && link.anchor.side == 1 && this.isBlockedSlot(Math.max(link.rangeStart, link.anchor.rangeStart));
            if (!blocked) {
               int[] sum = FixedMath.cloneVector(link.anchor.normal);
               FixedMath.addVector(sum, link.normal);
               if (sum[0] == 0 && sum[1] == 0) {
                  sum = FixedMath.vectorBetween(link.getPosition(), this.pos);
               }

               FixedMath.normalize(sum);
               FixedMath.scaleInPlace(sum, 8192);
               FixedMath.assignVector(vel, sum);
               linked = true;
            }
         } else {
            link.anchor = null;
         }
      }

      return linked;
   }

   /**
    * Walks the links backward so removals do not skip entries.
    */
   private void dropLostContacts() {
      if (this.contacts != null && this.contacts.size() > 0) {
         for(int i = this.contacts.size() - 1; i >= 0; --i) {
            MovingBody b = (MovingBody)this.contacts.elementAt(i);
            boolean ok = true;
            // For colour-4 and sleeping bodies, links to bodies that are not visible are never
            // dropped; the others go once tryIntersect fails.
            if (this.colorIndex == 4) {
               ok = b.otherBody.visible;
            } else if (this.sleeping) {
               ok = b.otherBody.visible;
            }

            if (ok && !b.tryIntersect()) {
               if (b.equals(this.hook)) {
                  this.hook = null;
               }

               if (b.equals(this.dragger)) {
                  this.dragger = null;
               }

               this.contacts.removeElementAt(i);
            }
         }

         // An actor left with no contacts falls back to status 1, unless it is in status 4.
         if (this.contacts.size() <= 0 && this.status != 4) {
            this.status = 1;
         }

      }
   }

   /**
    * Returns the first link with clearance, otherwise the first link, or null without links.
    */
   private MovingBody findActive() {
      if (this.contacts == null) {
         return null;
      } else if (this.contacts.size() <= 0) {
         return null;
      } else {
         for(int i = 0; i < this.contacts.size(); ++i) {
            MovingBody b = (MovingBody)this.contacts.elementAt(i);
            if (b.checkClearance()) {
               return b;
            }
         }

         return (MovingBody)this.contacts.elementAt(0);
      }
   }

   private MovingBody pickNext() {
      // Once canMove is cleared, the previously chosen dragger is kept rather than re-chosen.
      if (!this.canMove && this.dragger != null) {
         return this.dragger;
      } else {
         // Choosing clears canMove until collideWith sets it again.
         this.canMove = false;
         this.linked = true;
         if (this.contacts == null) {
            return null;
         } else if (this.contacts.size() <= 0) {
            return null;
         } else {
            boolean allSideOne = true;
            int rangeCount = 0;
            int firstRange = -1;
            int ownerCount = 0;
            Actor2 currentOwner = null;

            int i;
            for(i = 0; i < this.contacts.size(); ++i) {
               MovingBody b = (MovingBody)this.contacts.elementAt(i);
               // currentOwner is fixed to the first link's owner, so ownerCount is 1 plus the
               // later links whose owner differs.
               if (!b.otherBody.equals(currentOwner)) {
                  ++ownerCount;
               }

               if (currentOwner == null) {
                  currentOwner = b.otherBody;
               }

               if (b.side == 1) {
                  // firstRange is fixed to the first link's rangeStart, so rangeCount counts
                  // side-1 links that are first or differ from it.
                  if (firstRange == -1 || firstRange != b.rangeStart) {
                     ++rangeCount;
                  }
               } else {
                  allSideOne = false;
               }

               if (firstRange == -1) {
                  firstRange = b.rangeStart;
               }

               // A link with a clear path is taken at once.
               if (b.hasClearPath()) {
                  this.linked = true;
                  return b;
               }
            }

            this.linked = false;
            // Otherwise the nearest link is used only with a single owner and either a side-0 link
            // or at most one range; else there is no pivot.
            if (ownerCount < 2 && (!allSideOne || rangeCount <= 1)) {
               return this.findCheapest();
            }

            return null;
         }
      }
   }

   /**
    * Picks the link whose point lies nearest its near-far line; ties keep the first.
    */
   private MovingBody findCheapest() {
      MovingBody best = null;
      int bestScore = Integer.MAX_VALUE;

      for(int i = 0; i < this.contacts.size(); ++i) {
         MovingBody cand = (MovingBody)this.contacts.elementAt(i);
         int score = lineDistance(cand.getPosition(), cand.getNearPoint(), cand.getFarPoint());
         if (bestScore > score) {
            bestScore = score;
            best = cand;
         }
      }

      return best;
   }

   /**
    * True when contacts exist and hold at least one link.
    */
   private boolean hasLinks() {
      return this.contacts != null && this.contacts.size() > 0;
   }

   // True when all linked bodies lie on the same side of this actor.
   private boolean allOnOneSide() {
      if (this.contacts == null) {
         return false;
      } else if (this.contacts.size() <= 1) {
         return false;
      } else {
         boolean left = false;
         boolean right = false;

         for(int i = 0; i < this.contacts.size(); ++i) {
            MovingBody b = (MovingBody)this.contacts.elementAt(i);
            int[] linkPos = b.getPosition();
            // A link at exactly pos's x counts as on the left.
            if (this.pos[0] <= linkPos[0]) {
               left = true;
            }

            if (this.pos[0] > linkPos[0]) {
               right = true;
            }
         }

         return left ^ right;
      }
   }

   /**
    * Each distinct otherBody gets ownerMarks raised by exactly one, however many links share it.
    */
   private void markOwners() {
      // done stops an owner from being counted twice.
      Vector done = new Vector();

      for(int i = 0; i < this.contacts.size(); ++i) {
         MovingBody b = (MovingBody)this.contacts.elementAt(i);
         if (!done.contains(b.otherBody)) {
            ++b.otherBody.ownerMarks;
            done.addElement(b.otherBody);
         }
      }

   }

   /**
    * partsTimer is a countdown in frame-time units. Above 800 it only counts down. Below that,
    * parts are drawn on 5 of every 6 ticks.
    */
   public static void drawParts() {
      if (partsTimer > 0) {
         if (partsTimer > 800) {
            partsTimer = partsTimer - Game.frameTime;
         } else {
            int count = partKinds.length;
            if (parts == null) {
               parts = new Actor2[count];
            }

            int part;
            if ((Game.ticks % 6L) <= 4L) {
               for(part = 0; part < count; ++part) {
                  int partKind = partKinds[part];
                  if (parts[part] == null) {
                     parts[part] = new Actor2(new int[]{0, 0}, partKind, Game.colorIndex());
                     // partPlacements holds three values per part: the frame, then x and y in whole
                     // units.
                     int idx = part * 3;
                     parts[part].heading = partPlacements[idx] << 12;
                     parts[part].pos[0] = FixedMath.intToFixed(partPlacements[idx+1]);
                     parts[part].pos[1] = FixedMath.intToFixed(partPlacements[idx+2]);
                     parts[part].updatePoints();
                  }

                  // A part placed at x 0 or y 0 ends the display.
                  if (parts[part].pos[0] != 0 && parts[part].pos[1] != 0) {
                     parts[part].draw(Game.graphics);
                  } else {
                     partsTimer = 0;
                  }
               }
            }

            partsTimer = partsTimer - Game.frameTime;
            if (partsTimer <= 0) {
               parts = null;
            }

         }
      }
   }

   /**
    * Plays the outro banner and raises selected or visible bodies by 8 depth per frame; the banner
    * steps from animation 10 to 7 to 9 as each finishes.
    */
   public static void updateOutro() {
      if (Game.outroActive) {
         if (!Game.isPaused() && Game.banner != null) {
            if (!scrollingLocked) {
               Game.banner.loop = false;
               Game.banner.render(Game.graphics, true);
               boolean allDone = false;

               for(int i = 0; i < Game.placedActors.size(); ++i) {
                  Actor2 a = (Actor2)Game.placedActors.elementAt(i);
                  if (a.selected || a.visible) {
                     a.depth += 8;
                     if (a.depth >= 256) {
                        a.depth = 0;
                        a.airborne = false;
                        allDone = true;
                     }
                  }
               }

               if (Game.banner.finished) {
                  if (Game.banner.anim == 10) {
                     Game.banner.setAnim(7, Game.banner.dir);
                     return;
                  }

                  if (Game.banner.anim == 7) {
                     Game.banner.setAnim(9, Game.banner.dir);
                     return;
                  }

                  // Once the banner has finished and a body has completed, the outro locks and the
                  // banner is dropped.
                  if (allDone) {
                     scrollingLocked = true;
                     Game.banner = null;
                  }
               }

            }
         }
      }
   }

   public static void buildStarMask() {
      if (darkStage) {
         rawPolygons = new int[1][];
         // The array holds the point count first, followed by starPoints x,y pairs.
         rawPolygons[0] = new int[starPoints * 2 + 1];
         targetPolygonCount = 1;
         rawPolygonCount = 1;
         rawPolygons[0][0] = starPoints;
         int outerY = -FixedMath.intToFixed(starOuterRadius);
         int innerY = -FixedMath.intToFixed(starInnerRadius);
         // starPoints must be nonzero, because the 2097152 span is divided evenly among the points.
         int step = 2097152 / starPoints;

         // Example: 10 points give a step of 209715, and even points use the outer radius, so the
         // outline alternates 80 and 40 around the centre.
         for(int i = 0; i < starPoints; ++i) {
            int y = (i & 1) == 0 ? outerY : innerY;
            rotateOffset(0, y, step * i);
            rawPolygons[0][1 + i * 2] = FixedMath.roundFixed(turnedPoint[0]);
            rawPolygons[0][1 + i * 2 + 1] = FixedMath.roundFixed(turnedPoint[1]);
         }

         // Three part kinds are declared, each left at kind 0.
         rawPartKinds = new int[4];
         rawPartKinds[0] = 3;
         // The star then goes through the same grid and offset build as a silhouette, and becomes
         // the mask image.
         buildPolygonData();
         buildMaskImage();
         scrollingLocked = false;
         fadeProgress = -1;
         stuck = true;
      }
   }

   /**
    * Clips drawing to the mask's box around groundBody once the dark-stage intro is over.
    */
   public static void clipToMask() {
      if (darkStage) {
         if (scrollingLocked) {
            if (stuck) {
               if (groundBody != null) {
                  int tx = Game.toScreenX(groundBody.pos[0]);
                  int ty = Game.toScreenY(groundBody.pos[1]);
                  if (inputEnabled) {
                     // The focus point is approached 32 pixels per call while inputEnabled is set, then
                     // tracked directly.
                     maskX = FixedMath.stepToward(maskX, 32, tx);
                     maskY = FixedMath.stepToward(maskY, 32, ty);
                     if (maskX == tx && maskY == ty) {
                        inputEnabled = false;
                     }
                  } else {
                     maskX = tx;
                     maskY = ty;
                  }

                  // The mask centre is kept at or above screen y 260.
                  if (maskY > 260) {
                     maskY = 260;
                  }
               }

               int clipY = maskY - (gridHeight >> 1);
               int clipX = maskX - (gridWidth >> 1);
               Game.graphics.setClip(clipX, clipY, gridWidth, gridHeight);
            }
         }
      }
   }

   /**
    * Draws the closing or opening black bands around the mask and advances fadeProgress by
    * frameTime.
    */
   private static void drawFade() {
      if (fadeProgress < 0) {
         return;
      }

      if (groundBody == null) {
         maskX = 120;
         maskY = 130;
      } else {
         maskX = Game.toScreenX(groundBody.pos[0]);
         maskY = Game.toScreenY(groundBody.pos[1]);
      }

      Game.reserveBuffer(4);

      int x;
      for(int y = 0; y < gridHeight; ++y) {
         int rowBase = y * gridWidth;

         for(x = 0; x < gridWidth; ++x) {
            int c = getGridCell(y, x);
            Game.pixelBuffer[rowBase + x] = c != 0 ? 0 : -16777216;
         }
      }

      int ox = maskX - (gridWidth >> 1);
      int oy = maskY - (gridHeight >> 1);
      int yTop = oy;
      int yBot = oy + gridHeight;
      int xLeft = ox;
      int xRight = ox + gridWidth;
      Game.graphics.setColor(0);
      int progress = fadeProgress;
      // Opening runs the progress backward.
      if (!stuck) {
         progress = 500 - progress;
      }

      // The four black bands close in from each screen edge as the fade advances.
      progress = 320 * progress / 500;
      // For example, progress 250 of 500 gives 160 pixels for each band.
      Game.graphics.setClip(0, maskY - 320, 240, progress);
      Game.fillRect(0, 0, 240, yTop);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(0, maskY + 320 - progress, 240, progress);
      Game.fillRect(0, yBot, 240, 260 - yBot);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(maskX - 320, 0, progress, 260);
      Game.fillRect(0, 0, xLeft, 260);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(maskX + 320 - progress, 0, progress, 260);
      Game.fillRect(xRight, 0, 240 - xRight, 260);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(0, 0, 240, 260);
      fadeProgress = fadeProgress + Game.frameTime;
      // At 500 ms the banner moves from animation 7 to 9 and, once finished, the intro locks.
      if (fadeProgress >= 500) {
         if (Game.banner.anim == 7) {
            Game.banner.setAnim(9, Game.banner.dir);
         }

         if (Game.banner.finished) {
            scrollingLocked = true;
         }
      }

   }

   /**
    * During the dark stage, plays the intro fade and banner until locked, then draws the mask
    * image with black around it.
    */
   public static void drawDarkMask() {
      Game.graphics.setClip(0, 0, 240, 260);
      if (darkStage) {
         if (stuck || !scrollingLocked) {
            if (!Game.isPaused() || scrollingLocked || !stuck) {
               if (Game.banner != null) {
                  if (!scrollingLocked) {
                     drawFade();
                     Game.banner.loop = false;
                     Game.banner.render(Game.graphics, true);
                     if (Game.banner.finished && Game.banner.anim == 10) {
                        Game.banner.setAnim(7, Game.banner.dir);
                     }

                     // The fade starts once the banner's first animation finishes.
                     if (Game.banner.finished && fadeProgress < 0) {
                        fadeProgress = 0;
                     }

                     Game.graphics.setClip(0, 0, 240, 260);
                  } else {
                     Game.graphics.setClip(0, 0, 240, 260);
                     Game.reserveBuffer(4);
                     int ox = maskX - (gridWidth >> 1);
                     int oy = maskY - (gridHeight >> 1);
                     Game.graphics.drawImage(background, ox, oy, 0);
                     int yTop = oy;
                     int yBot = oy + gridHeight;
                     int xLeft = ox;
                     int xRight = ox + gridWidth;
                     Game.graphics.setColor(0);
                     Game.fillRect(0, 0, 240, yTop);
                     Game.fillRect(0, yBot, 240, 260 - yBot);
                     Game.fillRect(0, 0, xLeft, 260);
                     Game.fillRect(xRight, 0, 240 - xRight, 260);
                  }

               }
            }
         }
      }
   }

    // Outline points, movement and small geometry helpers

    public static int index;
    public int hurtTimer;
    public int ownerMarks;

    /** Rebuilds vertices (count, then x, y pairs) from the shape of the kind, turned by frame2 and placed at pos. */
    public final void updatePoints() {
        int[] shape = shapeTables[kind];
        int count = shape[0];
        // vertices is reallocated only when it is too short for the kind.
        if (vertices == null || vertices.length < shape.length) {
            vertices = new int[shape.length];
        }
        int cos = FixedMath.cosFixed(heading);
        int sin = FixedMath.sinFixed(heading);
        vertices[0] = count;
        for (int i = 0; i < count; i++) {
            int x = FixedMath.intToFixed(shape[1 + 2 * i]);
            int y = FixedMath.intToFixed(shape[2 + 2 * i]);
            // Standard rotation by the heading: x' = x cos - y sin, y' = x sin + y cos, then pos
            // is added.
            vertices[1 + 2 * i] = pos[0] + FixedMath.fixedMul(x, cos) - FixedMath.fixedMul(y, sin);
            vertices[2 + 2 * i] = pos[1] + FixedMath.fixedMul(x, sin) + FixedMath.fixedMul(y, cos);
        }
    }

    /**
     * Number of outline points for the kind.
     */
    public final int pointCount() {
        return shapeTables[kind][0];
    }

    /** Vertex i of the outline; the index wraps both ways. */
    public final int[] pointAt(int i) {
        int count = pointCount();
        return positionAt((i % count + count) % count);
    }

    /**
     * The vertex after i, wrapping to 0 after the last.
     */
    public final int[] nextPoint(int i) {
        return pointAt(i + 1);
    }

    /** Writes (x, y) turned by angle into turnedPoint. */
    public static void rotateOffset(int x, int y, int angle) {
        int cos = FixedMath.cosFixed(angle);
        int sin = FixedMath.sinFixed(angle);
        turnedPoint[0] = FixedMath.fixedMul(x, cos) - FixedMath.fixedMul(y, sin);
        turnedPoint[1] = FixedMath.fixedMul(x, sin) + FixedMath.fixedMul(y, cos);
    }

    /** The box of two points as {minX, maxY, maxX, minY}. */
    public static int[] mergeBox(int[] p, int[] q) {
        return new int[]{Math.min(p[0], q[0]), Math.max(p[1], q[1]), Math.max(p[0], q[0]), Math.min(p[1], q[1])};
    }

    /**
     * Both arrays are in the {minX, maxY, maxX, minY} layout.
     */
    private static boolean hullsOverlap(int[] a, int[] b) {
        return rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /** The sign of the cross product (b - a) x (p - a): positive when p is left of a to b. */
    private static int orientation(int[] p, int[] a, int[] b) {
        int cross = FixedMath.crossProduct(FixedMath.vectorBetween(a, b), FixedMath.vectorBetween(a, p));
        return cross > 0 ? 1 : cross < 0 ? -1 : 0;
    }

    /**
     * True when p is strictly to the right of the line from a to b.
     */
    private static boolean isBehind(int[] p, int[] a, int[] b) {
        return orientation(p, a, b) < 0;
    }

    /** True when an edge of the outline in verts (points from offset on) crosses the segment a to b. */
    private static boolean crossesLine(int[] a, int[] b, int[] verts, int offset) {
        int count = verts[0];
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            int[] p = {verts[offset + 2 * i], verts[offset + 2 * i + 1]};
            int[] q = {verts[offset + 2 * j], verts[offset + 2 * j + 1]};
            if (segmentsCross(a, b, p, q)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the body by its velocity and spin over dt, fixed-point milliseconds. */
    private void integrate(int dt) {
        pos[0] += FixedMath.fixedMul(vel[0], dt) / 1000;
        pos[1] += FixedMath.fixedMul(vel[1], dt) / 1000;
        heading = FixedMath.normalizeAngle(heading + FixedMath.fixedMul(spin, dt) / 1000);
        updatePoints();
    }

    /**
     * Offscreen means wholly left of 0, right of 240 units, or with its top below y 0.
     */
    private boolean isOffscreen() {
        return getMaxX() < 0 || getMinX() > FixedMath.intToFixed(240) || getMaxY() < 0;
    }

    /** In the swap mode a piece that already touches others ends its turn at once. */
    private boolean isBusy() {
        return hasLinks();
    }

    /** The piece is still in the player's hands. */
    public final boolean isHeld() {
        return status == 0;
    }

    /** The x of the left (true) or right edge. */
    public final int reachX2(boolean left) {
        return left ? getMinX() : getMaxX();
    }

    /** The y of the bottom (true) or top edge. */
    public final int reachY(boolean bottom) {
        return bottom ? getMinY() : getMaxY();
    }

    /**
     * Sweeps vertex i of this shape along moveStep against the edges of other: contactFound tells a
     * hit, bestDist the nearest fraction of the move (4096 = all of it), bestDistEdge that edge and
     * bestDepth the fraction along it.
     */
    private void findContact(int i, Actor2 other) {
        Actor2.contactFound = false;
        Actor2.bestDist = 8192;
        int[] v = pointAt(i);
        // Move and edge components are taken as long, so their products cannot overflow.
        long dx = moveStep[0];
        long dy = moveStep[1];
        int count = other.pointCount();
        for (int j = 0; j < count; j++) {
            int[] a = other.pointAt(j);
            int[] b = other.nextPoint(j);
            long ex = b[0] - a[0];
            long ey = b[1] - a[1];
            // A zero denominator means the move runs parallel to the edge, so that edge is
            // skipped.
            long denom = dx * ey - dy * ex;
            if (denom == 0) {
                continue;
            }
            long wx = a[0] - v[0];
            long wy = a[1] - v[1];
            // t is the fraction of the move and u the fraction along the edge, both out of 4096.
            // Example: a move of (0, -10) from the origin against the edge (-5, -4) to (5, -4)
            // gives denom 100, t = 40*4096/100 = 1638 and u = 50*4096/100 = 2048.
            long t = (wx * ey - wy * ex) * 4096 / denom;
            long u = (wx * dy - wy * dx) * 4096 / denom;
            if (t >= 0 && t <= 4096 && u >= 0 && u <= 4096 && t < Actor2.bestDist) {
                Actor2.contactFound = true;
                Actor2.bestDist = (int) t;
                Actor2.bestDistEdge = j;
                Actor2.bestDepth = (int) u;
            }
        }
    }
}
