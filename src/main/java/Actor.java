/*
 * Animated figures whose behaviour is chosen by `mode`: each game tick `update()` runs one
 * per-mode state machine, and `render()` draws the current animation group from `Game.sheets` and
 * advances its frames. The state machines do not call each other. They coordinate through `Game`'s
 * shared globals (current piece, stations, players, countdowns, camera, messages) and through the
 * `Actor2` bodies held in `target` and `piece`. Many transitions wait for `finished`, which only
 * `advanceFrame` sets while drawing, so `render` has to run between updates for animation-driven
 * states to progress. The swing, lane and stepping bookkeeping sits in static fields, so every
 * instance using those modes shares one copy.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor
extends Sprite {

    /**
     * Index into `Game.sheets`. `setAnim`, `render` and the frame-advance code all reach the
     * sprite sheet through it; when that slot is null, `setAnim` only records the group and
     * `render` draws nothing.
     */
    public int kind;
    /**
     * Current animation group, -1 until the first `setAnim`. `setAnim` restarts the frame counters
     * only when this value changes, so calling it every tick with the same group leaves playback
     * running.
     */
    public int anim = -1;
    /**
     * Second animation group advanced by `advanceOverlay` alongside the main one; a negative value
     * makes `advanceOverlay` return at once.
     */
    public int overlayAnim = -1;
    public int frame;
    /**
     * Ticks spent on the current frame. A negative value makes `advanceFrame` return before doing
     * anything, which freezes the animation.
     */
    public int frameTick;
    public int animTime;
    public int overlayFrame;
    public int overlayTick;
    public int overlayTime;
    /**
     * When false, the last frame is held at the end of a group instead of wrapping to frame 0; the
     * same flag governs the overlay.
     */
    public boolean loop = true;
    /**
     * Set by `advanceFrame` on the tick the group runs past its last frame, and cleared at the
     * start of the next advance. Update code therefore sees it true only on the update that
     * follows that draw.
     */
    public boolean finished;
    /**
     * Units depend on mode. Modes 5, 7, 8, 16, 17 and 18 keep fixed-point world coordinates and
     * convert with `Game.toScreenX`/`toScreenY` when drawing. Modes 0, 9, 10, 13 and 14 store
     * screen pixels directly and are drawn without conversion.
     */
    public int posX;
    public int posY;
    public int state;
    /**
     * `velX` and `velY` are used mostly as ±1 direction flags or small whole-unit speeds rather
     * than velocities. The lane modes step lane indices by `velX`, the slide picks the left edge
     * when `velX` is 1, the station chain treats `velY == 1` as a stage-advance flag, and `drift`
     * adds both as whole units per tick.
     */
    public int velX = 1;
    public int velY = -1;
    public int event;
    /**
     * Milliseconds accumulated by `updateTravel`. It is static, so it is shared by every
     * traveller; reaching 20000 sends the swing into state 10, which resets it once animation 7
     * finishes.
     */
    public static int stateMs;
    /**
     * Fixed-point resting height of the stepping actor; free-roam hops wobble around it and are
     * steered back once they drift more than `tolerance` away.
     */
    public static int baseY;
    public static final int tolerance;
    public static final int[] pulseFrames;
    /**
     * Screen row of a collected pickup; trigger state 3 lowers it by 3 every tick until the pickup
     * animation finishes.
     */
    public int screenY = 0;
    /**
     * 0 selects the left reach edge and default facing 0; any other value selects the right edge
     * and facing 1.
     */
    public int side;
    /**
     * Up to three animation groups (indices 0..2) played one after another by `advanceAnim`; -1
     * entries are skipped. Any `setAnim` call clears it.
     */
    public int[] animSequence;
    public int seqIndex;
    /**
     * Facing passed to the sheet as the draw transform. The lane and platform code set 0 when
     * heading toward larger x and 1 toward smaller x.
     */
    public int dir;
    /**
     * Per-tick horizontal step (2 units in fixed point) for platform holders following the piece.
     * It is also the dead zone inside which they stop moving.
     */
    public int margin = FixedMath.intToFixed(2);
    /**
     * Fixed-point 25 units: a platform actor's x is always pulled back to within this distance of
     * its body's x.
     */
    public static final int clampRange;
    /**
     * Body this actor follows or drives: the moving platform in mode 7, the pickup's body in mode
     * 5, and the body whose reach positions the actor in modes 9, 10 and 13.
     */
    public Actor2 target;
    /**
     * Body carried along with the actor each tick in the lane, stepping, travel and timed-station
     * modes.
     */
    public Actor2 piece;
    /**
     * Chooses both the update state machine in `update()` and the drawing branch in `render()`.
     */
    public int mode;
    public Actor2[] bodies;
    /**
     * -1 until the pickup first floats. `drift` only bounces off the screen edges during the 15 s
     * after this time.
     */
    public long startTime = -1L;
    /**
     * Vertical jolt for platforms. While nonzero it is added to the body's y each tick and then
     * counted down, with -6 wrapping to 3. Starting at 3 it applies 3, 2, 1 and stops at 0;
     * starting at -1 it applies -1 through -6, then 3, 2, 1. A catch in `updatePlatform` completes
     * only once it is 0.
     */
    int bob = 0;
    /**
     * Direction of the platform body's last move: 0 unchanged, 1 y grew, 3 y shrank, 2 x shrank, 4
     * x grew. `render` adds `arrowSet * 9` to it to pick the arrow frame.
     */
    int moveDir = 0;
    /**
     * Counts animated draws in trigger state 4; `updateTriggers` leaves that state once it reaches
     * the sheet's total for group 10.
     */
    public long timer;
    /**
     * Position on the circular platform path, kept in `[0, 2097152)`. The code converts it to
     * degrees with `* 360 / 2097152`.
     */
    public int angle = 0;
    public int radius = 0;
    /**
     * Direction of the shared swing parameter `lerpT`; it flips when `lerpT` reaches 4096 or falls
     * to 0.
     */
    public static boolean lerpForward;
    public static boolean beforeFirstLanding;
    /**
     * Goal for `stepToward`. It is fixed-point in world modes and pixels in screen modes. In mode
     * 7 it holds whole-unit path points, compared with `roundFixed` of the body position.
     */
    public int targetX;
    public int targetY;
    /**
     * y of the piece at the moment a holder of type 0..2 threw it; `owner` records which holder
     * that was.
     */
    public static int lastY;
    /**
     * x component of the platform body's last move. Holders add it to `stepX` to give a thrown
     * piece its horizontal speed.
     */
    int lastVelX = 0;
    /**
     * Ticks the linear platform rests at a path end; set to 2 on each arrival, and movement
     * resumes when it counts back to 0.
     */
    int pause = 0;
    /**
     * Per-actor configuration whose meaning depends on mode. In mode 7: [0],[1] and [3],[4] are
     * the path ends or circle centre, [2] the angular factor (0 selects the straight path), [6]
     * the holder type, [7] the speed, [8] the follow flag. Modes 9 and 13 also read [0], [6], [7]
     * and [15].
     */
    public int[] params;
    public static int[] pointB;
    /**
     * Per-tick change of `lerpT`, set by `startSwing` from the segment length so that longer
     * segments take more ticks to cross.
     */
    public static int lerpStep;
    /**
     * Milliseconds in the current swing sub-state. Like `pointA`, `pointB`, `lerpT` and `lerpStep`
     * it is static, so every swinging actor shares one swing.
     */
    public static int stateTimer;
    /**
     * Mode 13: time allowance recomputed from how many pieces are still needed; once 0 it is no
     * longer recomputed. Mode 9: scales the camera pan speed, and a 0 value makes state 3 run the
     * release phase.
     */
    public int delay;
    /**
     * Swing parameter from 0 to 4096. Because it is stepped by `lerpStep` and only tested
     * afterwards, it can pass either end by less than one step before turning.
     */
    public static int lerpT;
    public static int[] pointA;
    public static Actor owner;
    /**
     * Horizontal step applied this tick while following the piece; standing and holding states
     * reset it to 0.
     */
    int stepX = 0;
    /**
     * Screen x of the five lanes used by `updateLaneMove`, 50 px apart.
     */
    private static final int[] lanes;
    private static int laneIndex;
    /**
     * Fixed-point 6 units: the per-tick step for lane walking and exits; `stepLarge` is 10 units
     * for the stepping walker.
     */
    private static final int stepSmall;
    /**
     * Three rows of lane x positions; `updateStepping` walks the row indexed by `cycle`. Every row
     * starts at 20 and ends at 220, so the end tests against row 0 match any row. Row 2 is not
     * ordered (20, 70, 55, 120, 90, ...), so walking it zigzags back and forth.
     */
    public static final int[][] lanePositions;
    public static int stepLaneIndex;
    private static final int stepLarge;
    /**
     * Round counter 0..3 for the stepping walker. Values 0..2 pick a `lanePositions` row and 3 is
     * the free-roam round; it advances each time an end lane is reached.
     */
    public static int cycle;

    /**
     * `finished` is cleared here because `setAnim` only clears it when the group changes; reusing
     * an actor with the same group would otherwise carry over a stale completion.
     */
    public final void reset(int newKind, int newAnim) {
        this.kind = newKind;
        this.finished = false;
        this.setAnim(newAnim, 0);
    }

    /**
     * Call once per tick before `render`. Modes without a case here (1, 3, 4, 6 and 12) only draw.
     */
    public final void update() {
        switch (this.mode) {
            case 5: {
                this.updateTriggers();
                return;
            }
            case 7: {
                this.updatePlatform();
                return;
            }
            case 13: {
                this.updateTimedStation();
                return;
            }
            case 0: {
                // Mode 0 has two roles: the pair of hands chasing the piece in game modes 0, 1, 2
                // and 4, and the rescue hands in any other game mode.
                if (Game.gameMode == 0 || Game.gameMode == 2 || Game.gameMode == 1 || Game.gameMode == 4) {
                    this.updateChase();
                    return;
                }
                this.updateRescueHands();
                return;
            }
            case 16: {
                this.updateLaneMove();
                return;
            }
            case 17: {
                this.updateStepping();
                return;
            }
            case 9: {
                this.updateStationChain();
                return;
            }
            case 8: {
                this.updateNervousMascot();
                return;
            }
            case 18: {
                this.updateTravel();
                return;
            }
            case 10: {
                this.updateSlide();
                return;
            }
            case 14: {
                this.updateAnchored();
                return;
            }
            case 15: {
                this.resetAnim();
                return;
            }
            case 11: {
                this.updateHoming();
                return;
            }
            case 2: {
                this.updateIdle();
                return;
            }
        }
    }

    /**
     * Lane walker for mode 16. States: 0 drops in, 1 waits for the reveal, 2 walks to the next
     * lane, 5 pauses, 6 plays a reaction, 3 exits. `laneIndex` is static, so the lane sequence is
     * shared.
     */
    private void updateLaneMove() {
        switch (this.state) {
            case 0: {
                if (this.anim == 10 && this.finished) {
                    this.setAnim(0, this.dir);
                    // After intro animation 10, the actor switches to group 0 and descends 5 units
                    // per tick to y 39, then waits in state 1 with group 7.
                    this.targetY = FixedMath.intToFixed(39);
                }
                if (this.anim == 0) {
                    this.posY = FixedMath.stepToward(this.posY, FixedMath.intToFixed(5), this.targetY);
                    if (this.posY != this.targetY) break;
                    this.setState(1, 7);
                    break;
                }
                break;
            }
            case 1: {
                // Once the reveal has grown to `Game.revealLimit`, walking starts from the centre
                // lane (x 120) toward lane 1.
                if (Actor2.revealY >= FixedMath.intToFixed(Game.revealLimit)) {
                    this.setState(2, 8);
                    laneIndex = 1;
                    this.velX = -1;
                    this.posX = FixedMath.intToFixed(lanes[2]);
                    this.targetX = FixedMath.intToFixed(lanes[laneIndex]);
                    break;
                }
                // `animRunning` ensures the reveal is started only once, at half of `revealRange`,
                // after group 7 first completes.
                if (this.anim == 7 && this.finished && !Actor2.animRunning) {
                    Actor2.animRunning = true;
                    Actor2.revealY = Game.revealRange >> 1;
                    break;
                }
                break;
            }
            case 2: {
                this.posX = FixedMath.stepToward(this.posX, stepSmall, this.targetX);
                // The carried body is re-placed every walking tick so it moves with the actor.
                this.piece.pos[0] = this.posX;
                this.piece.pos[1] = this.posY;
                this.piece.updatePoints();
                if (this.posX != this.targetX) break;
                // End lanes reverse the heading, the centre lane picks one at random, and lanes 1
                // and 3 keep the current heading. Example: at lane 1 heading -1, the next lane is
                // 0; arriving there sets `velX` to 1, so the next target is lane 1 (x 70).
                if (laneIndex == 0) {
                    this.velX = 1;
                } else if (laneIndex == 4) {
                    this.velX = -1;
                } else if (laneIndex == 2) {
                    this.velX = FixedMath.randomInRange(0, 100) < 50 ? 1 : -1;
                }
                laneIndex += this.velX;
                this.targetX = FixedMath.intToFixed(lanes[laneIndex]);
                // The next lane is already stored in `targetX`; state 5 counts these 2000 ms down
                // before walking again.
                Game.countdown = 2000L;
                this.setState(5, 8);
                break;
            }
            case 3: {
                this.posX = FixedMath.stepToward(this.posX, stepSmall, this.targetX);
                this.posY = FixedMath.stepToward(this.posY, stepSmall, this.targetY);
                // While the actor sits at its exit point these messages are requested on every
                // tick; `missCount` 3 and below 3 pick different messages.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    if (Game.missCount == 3) {
                        Game.showMessage(34);
                    } else if (Game.missCount < 3) {
                        Game.showMessage(35);
                    }
                }
                if (this.anim != 9 || !this.finished) break;
                // After exit animation 9, the actor is parked above the screen with its target
                // equal to its position, so it stays there.
                this.posY = FixedMath.intToFixed(-100);
                this.targetY = this.posY;
                break;
            }
            case 5: {
                Game.countdown -= Game.frameTime;
                if (Game.countdown >= 0L) break;
                Game.countdown = 0L;
                // Facing follows the heading chosen on arrival: 0 for increasing x, 1 for
                // decreasing.
                if (this.velX == 1) {
                    this.dir = 0;
                } else {
                    this.dir = 1;
                }
                this.setState(2, 1);
                break;
            }
            case 6: {
                if (this.anim == 5 && this.finished) {
                    // Reaction: group 5, then 7, then walking resumes. With three misses, the
                    // second `setState` replaces the walk with an exit toward (120, 130).
                    this.setAnim(7, this.dir);
                }
                if (this.anim != 7 || !this.finished) break;
                this.setState(2, 1);
                if (Game.missCount != 3) break;
                this.setState(3, 6);
                this.targetX = FixedMath.intToFixed(120);
                this.targetY = FixedMath.intToFixed(130);
                break;
            }
        }
    }

    /**
     * Stepping walker for mode 17, built like the lane walker but faster. It rotates through the
     * `lanePositions` rows and a free-roam round, pausing 400 ms after each hop.
     */
    private void updateStepping() {
        this.piece.pos[0] = this.posX;
        // The carried body is kept 10 units above the actor on every tick and in every state.
        this.piece.pos[1] = this.posY - FixedMath.intToFixed(10);
        this.piece.updatePoints();
        switch (this.state) {
            case 0: {
                if (this.anim == 10 && this.finished) {
                    // Starts on row 0 heading toward lane 1 (x 70) at height `baseY`.
                    this.setState(2, 19);
                    stepLaneIndex = 1;
                    this.velX = -1;
                    cycle = 0;
                    this.targetX = FixedMath.intToFixed(lanePositions[0][stepLaneIndex]);
                    this.targetY = baseY;
                    break;
                }
                break;
            }
            case 2: {
                this.posX = FixedMath.stepToward(this.posX, stepLarge, this.targetX);
                this.posY = FixedMath.stepToward(this.posY, stepLarge, this.targetY);
                if (this.posX != this.targetX || this.posY != this.targetY) break;
                // Arriving at either end reverses the heading and advances `cycle`. Example: in
                // cycle 0 at the left end, `cycle` becomes 1 and `stepLaneIndex` 0, so the next
                // target is row 1 entry 1 (x 85). At the right end in cycle 2, `stepLaneIndex`
                // becomes 7 and the next target is entry 6 (x 150).
                if (Game.toScreenX(this.posX) == lanePositions[0][0]) {
                    this.velX = 1;
                    cycle = (cycle + 1) % 4;
                    if (cycle <= 2) {
                        stepLaneIndex = 0;
                    }
                } else if (Game.toScreenX(this.posX) == lanePositions[0][4]) {
                    this.velX = -1;
                    cycle = (cycle + 1) % 4;
                    if (cycle <= 2) {
                        stepLaneIndex = lanePositions[cycle].length - 1;
                    }
                }
                // A random heading is chosen only at the centre of row 0, and only in cycle 0.
                if (Game.toScreenX(this.posX) == lanePositions[0][2] && cycle == 0) {
                    this.velX = FixedMath.randomInRange(0, 100) < 50 ? 1 : -1;
                }
                // Rows 1 and 2 have 4 and 8 entries, so the index must be reset at each end
                // (above) before indexing with the new `cycle`.
                if (cycle <= 2) {
                    stepLaneIndex += this.velX;
                    this.targetX = FixedMath.intToFixed(lanePositions[cycle][stepLaneIndex]);
                    this.targetY = baseY;
                } else {
                    // free roaming round: random horizontal hop with a bounded vertical wobble
                    int n = FixedMath.intToFixed(50);
                    int n2 = FixedMath.intToFixed(80);
                    this.targetX += this.velX * FixedMath.lcgRange(n, n2);
                    // A hop landing within 20 px of an end snaps onto that end, so the end tests
                    // above match exactly on a later arrival. Example: a target at screen x 215
                    // exceeds 220 - 20 and becomes 220.
                    if (Game.toScreenX(this.targetX) < lanePositions[0][0] + 20) {
                        this.targetX = FixedMath.intToFixed(lanePositions[0][0]);
                    }
                    if (Game.toScreenX(this.targetX) > lanePositions[0][4] - 20) {
                        this.targetX = FixedMath.intToFixed(lanePositions[0][4]);
                    }
                    // At an end lane the walker returns to `baseY`. Elsewhere it moves up or down
                    // at random by 30 to 40 units, forced back toward `baseY` once more than
                    // `tolerance` away. Example: a target 35 units below `baseY` forces `n` to 1.
                    if (Game.toScreenX(this.targetX) == lanePositions[0][0] || Game.toScreenX(this.targetX) == lanePositions[0][4]) {
                        this.targetY = baseY;
                    } else {
                        n = 1;
                        if (FixedMath.lcgRange(0, 100) < 50) {
                            n = -1;
                        }
                        if (this.targetY < baseY - tolerance) {
                            n = 1;
                        }
                        if (this.targetY > baseY + tolerance) {
                            n = -1;
                        }
                        this.targetY += n * FixedMath.lcgRange(FixedMath.intToFixed(30), FixedMath.intToFixed(40));
                    }
                }
                // Pause of 400 ms (counted in state 5) before the next hop.
                Game.countdown = 400L;
                this.setState(5, 8);
                break;
            }
            case 3: {
                this.posX = FixedMath.stepToward(this.posX, stepSmall, this.targetX);
                this.posY = FixedMath.stepToward(this.posY, stepSmall, this.targetY);
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    if (Game.missCount == 3) {
                        // Messages 51 and 52 distinguish `missCount` 3 from fewer; they repeat
                        // each tick while the actor is at its exit point.
                        Game.showMessage(51);
                    } else if (Game.missCount < 3) {
                        Game.showMessage(52);
                    }
                }
                if (this.anim != 9 || !this.finished) break;
                this.posY = FixedMath.intToFixed(-100);
                this.targetY = this.posY;
                break;
            }
            case 5: {
                Game.countdown -= Game.frameTime;
                if (Game.countdown >= 0L) break;
                Game.countdown = 0L;
                if (this.velX == 1) {
                    this.dir = 0;
                } else {
                    this.dir = 1;
                }
                this.setState(2, 19);
                break;
            }
            case 6: {
                // Reaction: group 18, then 7, then stepping resumes.
                if (this.anim == 18 && this.finished) {
                    this.setAnim(7, this.dir);
                }
                if (this.anim != 7 || !this.finished) break;
                this.setState(2, 19);
                if (Game.missCount != 3) {
                    // Setting `launchReady` here is what lets a type-2 platform holder throw
                    // (`updatePlatform` state 1).
                    Game.launchReady = true;
                    break;
                }
                this.setState(3, 6);
                this.targetX = FixedMath.intToFixed(120);
                this.targetY = baseY;
                break;
            }
        }
    }

    /**
     * Enters swing state 2. `lerpStep` is `fixedDiv(8192, length)`, so a longer segment gives a
     * smaller step. A zero-length segment, as at a corner where the endpoint is a copy of the
     * point, gives step 0, and `lerpT` then never moves.
     */
    private void startSwing() {
        this.state = 2;
        int segmentLength = FixedMath.vectorLength(FixedMath.vectorBetween(pointB, pointA));
        if (segmentLength != 0) {
            lerpStep = FixedMath.fixedDiv(8192, segmentLength);
        } else {
            lerpStep = 0;
        }
        stateTimer = 0;
    }

    /**
     * Finds the vertex of `Actor2.recordPiece` the swinger uses, taking vertex 0 of the first
     * placed body when none is recorded. It writes that vertex and a neighbour into the caller's
     * arrays. The neighbour is on the side whose edge has the smaller `angleOf` value. When both
     * edges exceed 262144 the vertex counts as a corner, the endpoint is the vertex itself, and
     * true is returned.
     */
    private static boolean computeEndpoints(int[] pointOut, int[] endpointOut) {
        if (Actor2.recordPiece == null) {
            Actor2.recordPiece = (Actor2)Game.placedActors.elementAt(0);
            Actor2.recordVertex = 0;
        }
        int[] point = Actor2.recordPiece.positionAt(Actor2.recordVertex);
        int[] nextPoint = Actor2.recordPiece.nextPoint(Actor2.recordVertex);
        int[] prevPoint = Actor2.recordPiece.pointAt(Actor2.recordVertex - 1);
        // Absolute differences make both angles ignore which way the edge runs; only the size of
        // the slope matters.
        int nextAngle = FixedMath.angleOf(Math.abs(FixedMath.fixedSub(point[1], nextPoint[1])), Math.abs(FixedMath.fixedSub(point[0], nextPoint[0])));
        int prevAngle = FixedMath.angleOf(Math.abs(FixedMath.fixedSub(point[1], prevPoint[1])), Math.abs(FixedMath.fixedSub(point[0], prevPoint[0])));
        boolean atCorner = nextAngle > 262144 && prevAngle > 262144;
        int[] endpoint;
        if (!atCorner) {
            endpoint = nextAngle > prevAngle ? prevPoint : nextPoint;
        } else {
            endpoint = FixedMath.cloneVector(point);
        }
        FixedMath.assignVector(pointOut, point);
        FixedMath.assignVector(endpointOut, endpoint);
        return atCorner;
    }

    /**
     * Mode 18 traveller. State -1 plays an intro at a fixed screen spot, -2 and 1 walk to the
     * recorded vertex, 2 swings along the segment, 3 rests, 10 plays the 20-second action, 6
     * reacts. Swing data lives in the shared statics.
     */
    private void updateTravel() {
        int[] point = new int[2];
        int[] endpoint = new int[2];
        boolean atCorner = Actor.computeEndpoints(point, endpoint);
        if (-1 == this.state) {
            // Screen point (120, 86) converted to world coordinates; group 10 then 7 play here
            // before state -2 walks to the vertex.
            this.posX = Game.toWorldX(120);
            this.posY = Game.toWorldY(86);
            if (this.finished) {
                if (this.anim == 10) {
                    this.setAnim(7, 0);
                    Actor2.index = FixedMath.intToFixed(Actor2.jumpHeight);
                } else if (this.anim == 7) {
                    this.state = -2;
                }
            }
            return;
        }
        // State 0 places the actor at the vertex, or at the segment midpoint. `>>` binds after
        // `+`, so the sum is halved: endpoint x 100 and 140 give 120.
        if (this.state == 0) {
            if (atCorner) {
                this.posX = point[0];
                this.posY = point[1];
            } else {
                this.posX = point[0] + endpoint[0] >> 1;
                this.posY = point[1] + endpoint[1] >> 1;
            }
            this.setAnim(1, 0);
            pointA = FixedMath.cloneVector(point);
            pointB = FixedMath.cloneVector(endpoint);
            this.startSwing();
        }
        // A moved vertex restarts the approach walk, except during reaction state 6 and the intro
        // walk -2.
        if (!FixedMath.vectorEquals(point, pointA) && this.state != 6 && -2 != this.state) {
            stateTimer = 0;
            this.state = 1;
        }
        // A pending release always restarts the approach walk.
        if (Actor2.releasePending) {
            stateTimer = 0;
            this.state = 1;
        }
        // Walks 2 units per tick toward the vertex. On arrival it starts swinging from `lerpT`
        // 4096. In state -2 it returns early, skipping the `stateMs` update and the body sync
        // below.
        if (this.state == 1 || -2 == this.state) {
            int goalX = point[0];
            int goalY = point[1];
            this.posX = FixedMath.stepToward(this.posX, FixedMath.intToFixed(2), goalX);
            this.posY = FixedMath.stepToward(this.posY, FixedMath.intToFixed(2), goalY);
            if (this.posX == goalX && this.posY == goalY) {
                this.state = 2;
                lerpT = 4096;
                pointA = FixedMath.cloneVector(point);
                pointB = FixedMath.cloneVector(endpoint);
                this.startSwing();
            }
            this.setAnim(6, this.posX > point[0] ? 1 : 0);
            if (-2 == this.state) {
                return;
            }
        } else if (this.state == 2) {
            // swing back and forth along the segment between pointB and pointA
            int[] offset = FixedMath.vectorBetween(pointB, pointA);
            // Ping-pong: `lerpT` climbs to 4096, then falls to 0, and so on, with `lerpStep` per
            // tick.
            if (lerpForward) {
                lerpT += lerpStep;
                if (lerpT >= 4096) {
                    lerpForward = false;
                }
            } else {
                lerpT -= lerpStep;
                if (lerpT <= 0) {
                    lerpForward = true;
                }
            }
            // Position is `pointB` plus the `pointB`→`pointA` offset scaled by `lerpT`, so the two
            // ends of `lerpT` are the two turnaround points.
            FixedMath.scaleInPlace(offset, lerpT);
            int prevX = this.posX;
            this.posX = FixedMath.fixedAdd(pointB[0], offset[0]);
            this.posY = FixedMath.fixedAdd(pointB[1], offset[1]);
            // At a corner the segment has zero length, so the actor stands in group 0. Otherwise
            // it faces the way x moved this tick.
            if (atCorner) {
                this.setAnim(0, this.dir);
            } else {
                this.setAnim(1, this.posX > prevX ? 0 : 1);
            }
            // After 1 s of swinging it rests 2 s in state 3, then swings again. Once `stateMs`
            // reaches 20000, either state jumps to 10 instead.
            stateTimer = (int)((long)stateTimer + Game.frameTime);
            if (stateMs >= 20000) {
                stateTimer = 0;
                this.state = 10;
            } else if (stateTimer > 1000L) {
                stateTimer = 0;
                this.state = 3;
            }
        } else if (this.state == 3) {
            this.setAnim(0, this.dir);
            stateTimer = (int)((long)stateTimer + Game.frameTime);
            if (stateMs >= 20000) {
                stateTimer = 0;
                this.state = 10;
            } else if (stateTimer > 2000L) {
                stateTimer = 0;
                this.state = 2;
            }
        } else if (this.state == 10) {
            this.setAnim(7, this.dir);
            if (this.finished) {
                // When group 7 completes, `Actor2.index` is set from `jumpHeight`, and the 20 s
                // clock and sub-state timer restart.
                Actor2.index = FixedMath.intToFixed(Actor2.jumpHeight);
                stateTimer = 0;
                this.state = 2;
                stateMs = 0;
            }
        } else if (this.state == 6) {
            this.setAnim(5, this.dir);
            if (this.finished) {
                stateTimer = 0;
                this.state = 2;
            }
        }
        // Accumulated in every state that reaches this point, including the rest and reaction
        // states.
        stateMs = (int)((long)stateMs + Game.frameTime);
        this.piece.pos[0] = this.posX;
        this.piece.pos[1] = this.posY;
        this.piece.updatePoints();
    }

    /**
     * Mode 8 mascot: the same vertex-and-swing scheme as the traveller, with different groups and
     * a longer rest cycle. It shares the static swing data and does not touch `stateMs`. A level
     * ending with `endState` 1 only plays group 8.
     */
    private void updateNervousMascot() {
        if (Game.endState == 1) {
            this.setAnim(8, this.dir);
            return;
        }
        int[] point = new int[2];
        int[] endpoint = new int[2];
        boolean atCorner = Actor.computeEndpoints(point, endpoint);
        if (this.state == 0) {
            if (atCorner) {
                this.posX = point[0];
                this.posY = point[1];
            } else {
                this.posX = point[0] + endpoint[0] >> 1;
                this.posY = point[1] + endpoint[1] >> 1;
            }
            this.setAnim(15, 0);
            pointA = FixedMath.cloneVector(point);
            pointB = FixedMath.cloneVector(endpoint);
            this.startSwing();
        }
        // Only state 4 is exempt from the restart, so its group-17 phase always runs its full 3 s
        // unless a release is pending.
        if (!FixedMath.vectorEquals(point, pointA) && this.state != 4) {
            stateTimer = 0;
            this.state = 1;
        }
        if (Actor2.releasePending) {
            stateTimer = 0;
            this.state = 1;
        }
        // This measures how far leanGauge is from 524288, in fixed-point units.
        int groundOffset = Math.abs(Actor2.leanGauge - 524288);
        // keepSwinging is 0 only when leanGauge is within 524286 of 524288 and energy is above
        // 30000; otherwise the actor keeps swinging with animation 18 and never enters the pause in
        // state 3.
        int keepSwinging = groundOffset <= 524286 && Game.energy > 30000 ? 0 : 1;
        if (this.state == 1) {
            int goalX = point[0];
            int goalY = point[1];
            this.posX = FixedMath.stepToward(this.posX, FixedMath.intToFixed(2), goalX);
            this.posY = FixedMath.stepToward(this.posY, FixedMath.intToFixed(2), goalY);
            if (this.posX == goalX && this.posY == goalY) {
                this.state = 2;
                lerpT = 4096;
                pointA = FixedMath.cloneVector(point);
                pointB = FixedMath.cloneVector(endpoint);
                this.startSwing();
            }
            // Approach walk uses group 4, facing the vertex.
            this.setAnim(4, this.posX > point[0] ? 1 : 0);
        } else if (this.state == 2) {
            int[] offset = FixedMath.vectorBetween(pointB, pointA);
            if (lerpForward) {
                lerpT += lerpStep;
                if (lerpT >= 4096) {
                    lerpForward = false;
                }
            } else {
                lerpT -= lerpStep;
                if (lerpT <= 0) {
                    lerpForward = true;
                }
            }
            FixedMath.scaleInPlace(offset, lerpT);
            int prevX = this.posX;
            this.posX = FixedMath.fixedAdd(pointB[0], offset[0]);
            this.posY = FixedMath.fixedAdd(pointB[1], offset[1]);
            if (atCorner) {
                // At a corner (zero-length segment) it stands in group 8.
                this.setAnim(8, this.dir);
            } else {
                this.setAnim(keepSwinging != 0 ? 18 : 15, this.posX > prevX ? 0 : 1);
            }
            stateTimer = (int)((long)stateTimer + Game.frameTime);
            // The pause in state 3 is only entered while keepSwinging is 0; state 3 then leads to 5
            // and then 4, which returns to the swing after 3 s.
            if (stateTimer > 1000L && keepSwinging == 0) {
                stateTimer = 0;
                this.state = 3;
                return;
            }
        } else if (this.state == 3) {
            this.setAnim(8, this.dir);
            stateTimer = (int)((long)stateTimer + Game.frameTime);
            if (stateTimer > 2000L) {
                stateTimer = 0;
                this.state = 5;
                return;
            }
        } else if (this.state == 4) {
            // Last step of the rest cycle (states 3 → 5 → 4 → 2 take 2 s, 2 s and 3 s).
            this.setAnim(17, this.dir);
            stateTimer = (int)((long)stateTimer + Game.frameTime);
            if (stateTimer > 3000L) {
                stateTimer = 0;
                this.state = 2;
                return;
            }
        } else if (this.state == 5) {
            this.setAnim(3, this.dir);
            stateTimer = (int)((long)stateTimer + Game.frameTime);
            if (stateTimer > 2000L) {
                stateTimer = 0;
                this.state = 4;
                return;
            }
        }
    }

    /**
     * Puts the actor in state 6 with group 4 and picks a random target. The x is clamped to
     * `spawnRangeX` of the recorded piece and kept at least `spawnGap` from it, and the y lies in
     * `[recordHeight, recordHeight + spawnRangeY]`. Example in one unit: with limits 10..230,
     * leader 30, range 60 and gap 30, the limits become 10..90. The left side is blocked (0 < 10),
     * so x is drawn from 60..90.
     */
    public final void pickTarget() {
        int pickLeft;
        this.setState(6, 4);
        int leaderX = Actor2.recordPiece.pos[0];
        int minY = Actor2.recordHeight;
        int maxY = minY + Game.spawnRangeY;
        // minX and maxX start from the same left margin of levelFlags[1] plus 10 px; maxX becomes
        // the right screen edge (240 - 10) only when levelFlags 5..8 are all zero.
        int minX = Math.abs(Game.levelFlags[1]) + FixedMath.intToFixed(10);
        int maxX = Math.abs(Game.levelFlags[1]) + FixedMath.intToFixed(10);
        if (Game.levelFlags[5] == 0 && Game.levelFlags[6] == 0 && Game.levelFlags[7] == 0 && Game.levelFlags[8] == 0) {
            maxX = FixedMath.intToFixed(240) - FixedMath.intToFixed(10);
        }
        if (leaderX - Game.spawnRangeX > minX) {
            minX = leaderX - Game.spawnRangeX;
        }
        if (leaderX + Game.spawnRangeX < maxX) {
            maxX = leaderX + Game.spawnRangeX;
        }
        boolean leftBlocked = false;
        boolean rightBlocked = false;
        // leftBlocked and rightBlocked mark when the spawnGap zone around the leader reaches the
        // left or right limit; the pick then avoids the side that has no room.
        if (leaderX - Game.spawnGap < minX) {
            leftBlocked = true;
        }
        if (leaderX + Game.spawnGap > maxX) {
            rightBlocked = true;
        }
        if (leftBlocked && rightBlocked) {
            this.targetX = FixedMath.lcgInRange(minX, maxX);
        } else if (!leftBlocked && !rightBlocked) {
            pickLeft = FixedMath.lcgInRange(0, 1) == 0 ? 1 : 0;
            if (pickLeft != 0) {
                this.targetX = FixedMath.lcgInRange(minX, leaderX - Game.spawnGap);
            } else {
                this.targetX = FixedMath.lcgInRange(leaderX + Game.spawnGap, maxX);
            }
        } else if (leftBlocked) {
            this.targetX = FixedMath.lcgInRange(leaderX + Game.spawnGap, maxX);
        } else {
            this.targetX = FixedMath.lcgInRange(minX, leaderX - Game.spawnGap);
        }
        // targetY lies between minY and maxY = minY + spawnRangeY, so spawnRangeY must be
        // non-negative for lcgInRange.
        this.targetY = FixedMath.lcgInRange(minY, maxY);
    }

    /**
     * Mode 7 platform holder: `updateMovement` carries its body along a path while these states
     * catch, hold and throw the current piece. `params[6]` is the holder type: 0 and 1 throw on a
     * key press, 2 hands the piece to the carrier or throws once `launchReady` is set, and 3
     * throws automatically.
     */
    private void updatePlatform() {
        if (Game.currentPiece == null && this.state != 5) {
            return;
        }
        // beforeFirstLanding is set true in the static block and never cleared here, so updateMovement
        // only runs when other code clears it.
        if (!beforeFirstLanding) {
            this.updateMovement();
        }
        // A non-zero `endState` puts the actor in state 4 with an end animation chosen by holder
        // type and outcome. State 4 has no case below, so the actor then only plays that
        // animation.
        if (Game.endState != 0) {
            if (this.params[6] == 3) {
                this.setState(4, Game.endState == 1 ? 3 : 8);
            } else {
                this.setState(4, Game.endState == 1 ? 1 : 19);
            }
        }
        switch (this.state) {
            // Parked state, allowed even with no current piece: it waits for group 0 to finish,
            // then shows group 3.
            case 5: {
                if (this.finished && this.anim == 0) {
                    this.setAnim(3, this.dir);
                }
                return;
            }
            case 0: {
                if (this.params[6] != 3) {
                    if (this.anim != 5 && this.anim != 11 && this.anim != 6 && this.anim != 12) {
                        // `params[8]` 0 makes the holder stand and turn toward the piece.
                        // Otherwise it follows the piece by `margin` per tick, held within
                        // `clampRange` of its body.
                        if (this.params[8] == 0) {
                            this.stepX = 0;
                            this.setAnim(0, this.dir);
                            if (this.posX < Game.currentPiece.pos[0]) {
                                this.dir = 0;
                            } else if (this.posX > Game.currentPiece.pos[0]) {
                                this.dir = 1;
                            }
                        } else {
                            // Below a fifth of `maxEnergy` a different group is shown. For
                            // example, with a max of 100000 the switch happens below 20000.
                            if (Game.energy < Game.maxEnergy / 5) {
                                this.setAnim(18, this.dir);
                            } else {
                                this.setAnim(15, this.dir);
                            }
                            if (this.posX < Game.currentPiece.pos[0] - this.margin) {
                                this.stepX = this.margin;
                                this.dir = 0;
                            } else if (this.posX > Game.currentPiece.pos[0] + this.margin) {
                                this.stepX = -this.margin;
                                this.dir = 1;
                            }
                            this.posX += this.stepX;
                            // The clamp is applied only when the piece has a rear axle; hitting a
                            // limit shows group 3 while the axle's state is at most 1.
                            if (Game.currentPiece.rearAxle != null) {
                                if (this.posX >= this.target.pos[0] + clampRange) {
                                    this.posX = this.target.pos[0] + clampRange;
                                    if (Game.currentPiece.rearAxle.state <= 1) {
                                        this.setAnim(3, this.dir);
                                    }
                                }
                                if (this.posX <= this.target.pos[0] - clampRange) {
                                    this.posX = this.target.pos[0] - clampRange;
                                    if (Game.currentPiece.rearAxle.state <= 1) {
                                        this.setAnim(3, this.dir);
                                    }
                                }
                            }
                        }
                    }
                    // Catch groups 5 and 11 lead into the holding group: 12 for type 2, 6
                    // otherwise.
                    if ((this.anim == 5 || this.anim == 11) && this.finished) {
                        if (this.params[6] == 2) {
                            this.setAnim(12, this.dir);
                        } else {
                            this.setAnim(6, this.dir);
                        }
                    }
                    // The catch completes only once the platform's jolt (`bob`) has died out; then
                    // the holder enters state 1.
                    if (this.anim != 5 && this.anim != 11 && this.anim != 6 && this.anim != 12 || this.bob != 0) break;
                    if (this.params[6] == 2) {
                        this.setState(1, 12);
                    } else {
                        this.setState(1, 6);
                    }
                    // Types 0 and 1 become `Game.holder`. Type 2 either releases when
                    // `levelFlags[3]` is 0, or passes the piece to the carrier and sets both
                    // players to state 1.
                    if (this.params[6] < 2) {
                        Game.holder = this;
                        break;
                    }
                    if (Game.levelFlags[3] == 0) {
                        Game.holder = null;
                        break;
                    }
                    Game.holder = this;
                    Game.currentPiece.kind = 25;
                    Game.currentPiece.status = 0;
                    Game.carrier.target = Game.currentPiece;
                    Game.carrier.target.landed = true;
                    Game.carrier.target.kind = 0;
                    Game.carrier.target.vertices = new int[Actor2.shapeTables[Game.carrier.target.kind].length];
                    Game.carrier.target.updatePoints();
                    Game.carrier.setState(1, 0);
                    Game.players[0].setState(1, 12);
                    Game.players[1].setState(1, 12);
                    break;
                }
                // Type 3 follows the piece in group 6 until group 16 is started elsewhere; 16 then
                // leads to 7 and into state 1.
                if (this.anim != 16) {
                    if (this.params[8] == 0) {
                        this.stepX = 0;
                        this.setAnim(6, this.dir);
                        if (this.posX < Game.currentPiece.pos[0]) {
                            this.dir = 0;
                        } else if (this.posX > Game.currentPiece.pos[0]) {
                            this.dir = 1;
                        }
                    } else {
                        this.setAnim(6, this.dir);
                        if (this.posX < Game.currentPiece.pos[0] - this.margin) {
                            this.stepX = this.margin;
                            this.dir = 0;
                        } else if (this.posX > Game.currentPiece.pos[0] + this.margin) {
                            this.stepX = -this.margin;
                            this.dir = 1;
                        }
                        this.posX += this.stepX;
                        if (this.posX >= this.target.pos[0] + clampRange) {
                            this.posX = this.target.pos[0] + clampRange;
                        }
                        if (this.posX <= this.target.pos[0] - clampRange) {
                            this.posX = this.target.pos[0] - clampRange;
                        }
                    }
                }
                if (this.anim == 16 && this.finished) {
                    this.setAnim(7, this.dir);
                }
                if (this.anim != 16 && this.anim != 7 || this.bob != 0) break;
                this.setState(1, 7);
                Game.holder = null;
                return;
            }
            case 3: {
                // Waits for the current group to finish, then returns to standing in group 15.
                if (!this.finished) break;
                this.setState(0, 15);
                return;
            }
            case 2: {
                // After the throw animation: types 0 and 1 rest in state 3, type 2 resets both
                // players, and type 3 goes back to following.
                if (!this.finished) break;
                if (this.params[6] < 2) {
                    this.setState(3, 8);
                    return;
                }
                if (this.params[6] == 2) {
                    this.setState(0, 0);
                    Game.players[0].setState(1, 0);
                    Game.players[1].setState(1, 0);
                    return;
                }
                this.setState(0, 6);
                return;
            }
            case 1: {
                // `stepX` is zeroed, so the throw speed below comes only from `lastVelX`, the
                // platform's own last x movement.
                this.stepX = 0;
                if (this.params[6] != 2) {
                    // A ball with landed set is taken from the active list and the carrier is released
                    // before the throw input is read.
                    if (Game.currentPiece.landed) {
                        Game.movingActors.removeElement(Game.currentPiece);
                        Game.carrier.setState(4, 1);
                        Game.currentPiece.updatePoints();
                        this.setState(0, 6);
                    }
                    // The holder faces the way its platform last moved; with no x movement the
                    // facing is kept.
                    if (this.lastVelX > 0) {
                        this.dir = 0;
                    } else if (this.lastVelX < 0) {
                        this.dir = 1;
                    }
                    // Reads as (key 8208 pressed and type 0 or 1) or type 3, so a type-3 holder
                    // throws on the first holding tick.
                    if (Game.wasKeyPressed(8208) && this.params[6] < 2 || this.params[6] == 3) {
                        Game.playSound(-1, 1);
                        int throwVelX = this.stepX + this.lastVelX;
                        if (this.params[6] == 3) {
                            // automatic throw in a random direction
                            throwVelX = FixedMath.intToFixed(5);
                            int directionRoll = FixedMath.lcgRange(0, 90);
                            // directionRoll lies in [0, 90]: the throw goes right (0..30), left
                            // (31..60) or straight up (61..90).
                            if (directionRoll > 60) {
                                throwVelX = 0;
                            } else if (directionRoll > 30) {
                                throwVelX = -throwVelX;
                            }
                        }
                        // Vertical speed is always `Actor2.throwSpeed`; only the horizontal part
                        // varies.
                        int throwVelY = Actor2.throwSpeed;
                        FixedMath.setVector(Game.currentPiece.vel, throwVelX * 10 / 10, throwVelY);
                        // Marks the piece as thrown: status 1, the catch scan restarted, and
                        // `belowFlags` sized to the current actor count.
                        Game.currentPiece.status = 1;
                        Game.currentPiece.catchScanStart = -1;
                        Game.currentPiece.belowFlags = new int[Game.actors.size()];
                        if (this.params[6] <= 2) {
                            this.setState(2, 7);
                            lastY = Game.currentPiece.pos[1];
                            owner = this;
                        } else {
                            this.setState(2, 17);
                        }
                        Game.holder = null;
                        return;
                    }
                    break;
                }
                // Type 2 with `levelFlags[3]` clear gives up holding, setting state 3 without a
                // new group, so it waits on whatever group is playing.
                if (Game.levelFlags[3] == 0) {
                    Game.players[0].setState(1, 0);
                    Game.players[1].setState(1, 0);
                    Game.holder = null;
                    this.state = 3;
                    return;
                }
                // Type 2 throws only when both the key is pressed and `launchReady` is set by the
                // stepping walker.
                if (!Game.wasKeyPressed(8208) || !Game.launchReady) break;
                Game.playSound(-1, 1);
                int throwVelX = this.stepX + this.lastVelX;
                int throwVelY = Actor2.throwSpeed;
                FixedMath.setVector(Game.currentPiece.vel, throwVelX * 10 / 10, throwVelY);
                Game.currentPiece.status = 1;
                Game.currentPiece.catchScanStart = -1;
                Game.currentPiece.belowFlags = new int[Game.actors.size()];
                this.setState(2, 10);
                Game.holder = null;
                return;
            }
        }
    }

    /**
     * Moves the platform body (`target`) one tick and drags this actor by the same delta. The
     * straight path shuttles between `params[0..1]` and `params[3..4]` at speed `params[7]` with a
     * 2-tick pause at each end. A non-zero `params[2]` instead moves the body around a circle
     * centred on `params[3..4]`. It then records `moveDir` for the arrow.
     */
    private void updateMovement() {
        // Snapshot before moving, used afterward to work out `moveDir`.
        int[] prevTargetPos = new int[]{this.target.pos[0], this.target.pos[1]};
        if (this.params[2] == 0) {
            int[] step = new int[2];
            if (this.pause == 0) {
                // The target advances by a step of params[7] along the segment toward (targetX,
                // targetY); during a pause step stays zero, so nothing moves.
                step = FixedMath.scaledSegment(this.target.pos[0], this.target.pos[1], FixedMath.intToFixed(this.targetX), FixedMath.intToFixed(this.targetY), FixedMath.intToFixed(this.params[7]));
            } else {
                this.pause -= 1;
                this.lastVelX = 0;
            }
            this.target.pos[0] = this.target.pos[0] + step[0];
            this.target.pos[1] = this.target.pos[1] + step[1];
            // This overwrites the 0 set during the pause just above; the value is the same because
            // step is zero then.
            this.lastVelX = step[0];
            this.posX += step[0];
            this.posY += step[1];
            int[] unbobbedPos = new int[2];
            unbobbedPos[0] = this.target.pos[0];
            unbobbedPos[1] = this.target.pos[1];
            if (this.bob != 0) {
                // bob offset counts down and wraps from -6 back to 3
                this.target.pos[1] += FixedMath.intToFixed(this.bob);
                this.posY += FixedMath.intToFixed(this.bob);
                this.bob = this.bob == -6 ? 3 : this.bob - 1;
            }
            if (this.posX >= this.target.pos[0] + clampRange) {
                this.posX = this.target.pos[0] + clampRange;
            }
            if (this.posX <= this.target.pos[0] - clampRange) {
                this.posX = this.target.pos[0] - clampRange;
            }
            // Arrival is tested on the position before the jolt, rounded to whole units, against
            // the whole-unit target. Example: at `params[3..4]` the target becomes `params[0..1]`,
            // and at any other arrival it becomes `params[3..4]`.
            if (FixedMath.roundFixed(unbobbedPos[0]) == this.targetX && FixedMath.roundFixed(unbobbedPos[1]) == this.targetY && this.pause == 0) {
                if (this.targetX == this.params[3] && this.targetY == this.params[4]) {
                    this.targetX = this.params[0];
                    this.targetY = this.params[1];
                } else {
                    this.targetX = this.params[3];
                    this.targetY = this.params[4];
                }
                this.pause = 2;
                // Facing flips only when the two path ends differ, so a single-point path keeps
                // its facing.
                if (this.params[0] != this.params[3] || this.params[1] != this.params[4]) {
                    if (this.dir == 0) {
                        this.dir = 1;
                    } else if (this.dir == 1) {
                        this.dir = 0;
                    }
                }
            }
            // Rounded comparisons ignore sub-unit motion. Unchanged gives 0, pure vertical motion
            // gives 1 or 3, pure horizontal 2 or 4, and diagonal motion reports the vertical
            // direction.
            if (FixedMath.roundFixed(prevTargetPos[0]) == FixedMath.roundFixed(this.target.pos[0]) && FixedMath.roundFixed(prevTargetPos[1]) == FixedMath.roundFixed(this.target.pos[1])) {
                this.moveDir = 0;
            } else if (FixedMath.roundFixed(prevTargetPos[0]) == FixedMath.roundFixed(this.target.pos[0])) {
                if (FixedMath.roundFixed(prevTargetPos[1]) > FixedMath.roundFixed(this.target.pos[1])) {
                    this.moveDir = 3;
                } else {
                    this.moveDir = 1;
                }
            } else if (FixedMath.roundFixed(prevTargetPos[1]) == FixedMath.roundFixed(this.target.pos[1])) {
                if (FixedMath.roundFixed(prevTargetPos[0]) > FixedMath.roundFixed(this.target.pos[0])) {
                    this.moveDir = 2;
                } else {
                    this.moveDir = 4;
                }
            } else if (FixedMath.roundFixed(prevTargetPos[1]) > FixedMath.roundFixed(this.target.pos[1])) {
                this.moveDir = 3;
            } else {
                this.moveDir = 1;
            }
        } else {
            // circular path around (params[3], params[4])
            this.angle -= 5825 * this.params[2] * this.params[7];
            if (this.angle >= 2097152) {
                this.angle -= 2097152;
            }
            if (this.angle < 0) {
                this.angle = 2097152 + this.angle;
            }
            // Delta is the new circle point minus the current body position. Adding the same delta
            // to the body and the actor keeps their offset.
            int deltaX = FixedMath.intToFixed(this.params[3]) + this.radius * FixedMath.sinFixed(this.angle) - this.target.pos[0];
            int deltaY = FixedMath.intToFixed(this.params[4]) + this.radius * FixedMath.cosFixed(this.angle) - this.target.pos[1];
            this.target.pos[0] += deltaX;
            this.target.pos[1] += deltaY;
            this.lastVelX = deltaX;
            this.posX += deltaX;
            this.posY += deltaY;
            if (this.bob != 0) {
                this.target.pos[1] += FixedMath.intToFixed(this.bob);
                this.posY += FixedMath.intToFixed(this.bob);
                this.bob = this.bob == -6 ? 3 : this.bob - 1;
            }
            if (this.posX >= this.target.pos[0] + clampRange) {
                this.posX = this.target.pos[0] + clampRange;
            }
            if (this.posX <= this.target.pos[0] - clampRange) {
                this.posX = this.target.pos[0] - clampRange;
            }
            // Near the sides of the circle (45–135° and 225–315°) the arrow shows horizontal
            // motion, elsewhere vertical. Example: angle 524288 gives 90°. The largest angle times
            // 360 is 754,974,360, which still fits in an int.
            if (this.angle * 360 / 2097152 >= 45 && this.angle * 360 / 2097152 <= 135 || this.angle * 360 / 2097152 >= 225 && this.angle * 360 / 2097152 <= 315) {
                if (FixedMath.roundFixed(prevTargetPos[0]) > FixedMath.roundFixed(this.target.pos[0])) {
                    this.moveDir = 2;
                } else {
                    this.moveDir = 4;
                }
            } else if (FixedMath.roundFixed(prevTargetPos[1]) > FixedMath.roundFixed(this.target.pos[1])) {
                this.moveDir = 3;
            } else {
                this.moveDir = 1;
            }
            // No rounded movement overrides the zone choice with 0.
            if (FixedMath.roundFixed(prevTargetPos[0]) == FixedMath.roundFixed(this.target.pos[0]) && FixedMath.roundFixed(prevTargetPos[1]) == FixedMath.roundFixed(this.target.pos[1])) {
                this.moveDir = 0;
            }
        }
        this.target.updatePoints();
    }

    /**
     * Rescue hands (mode 0 outside the chase game modes), in screen pixels. Each hand is placed at
     * the nearer reach of the ball, at least 10 px, plus 7 px on its side. Example: ball x 100
     * with reach edges 80 and 130 gives reach 20 and hands at 73 and 127.
     */
    private void updateRescueHands() {
        int leftX = 0;
        int rightX = 0;
        if (Game.currentPiece != null) {
            int ballX = Game.toScreenX(Game.currentPiece.pos[0]);
            try {
                leftX = Game.toScreenX(Game.currentPiece.reachX2(true));
                rightX = Game.toScreenX(Game.currentPiece.reachX2(false));
                // The hand offset is the nearer reach of the ball, at least 10 px, plus 7 px of
                // padding on each side; if reachX2 throws, leftX and rightX keep their partial
                // values.
                int reach = Math.max(Math.min(Math.abs(ballX - leftX), Math.abs(rightX - ballX)), 10);
                leftX = ballX - reach - 7;
                rightX = ballX + reach + 7;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (this.side == 1) {
            this.dir = 1;
        } else {
            this.dir = 0;
        }
        switch (this.state) {
            case 0: {
                // Expects the last entry of `Game.actors` to be an `Actor`. The hands sit 20 px
                // either side of it and, when `levelFlags[3]` is set, copy its animation and frame
                // state so both play in step.
                Actor actor = (Actor)Game.actors.lastElement();
                if (this.side == 0) {
                    this.posX = Game.toScreenX(actor.posX) - 20;
                } else {
                    this.posX = Game.toScreenX(actor.posX) + 20;
                }
                this.posY = Game.toScreenY(actor.posY);
                if (Game.levelFlags[3] != 0) {
                    this.anim = actor.anim;
                    this.frame = actor.frame;
                    this.frameTick = actor.frameTick;
                    this.animTime = actor.animTime;
                    break;
                }
                if (!this.finished) break;
                this.setAnim(1, this.dir);
                break;
            }
            case 1: {
                // State 1 holds the camera still while the hands cling 12 px below the ball. When
                // their group finishes they switch to state 2 with group 3 and set the piece's
                // status to 5.
                Game.cameraFollow = false;
                Actor actor = (Actor)Game.actors.lastElement();
                if (Game.levelFlags[3] != 0) {
                    if (this.side == 0) {
                        this.posX = Game.toScreenX(actor.posX) - 20;
                    } else {
                        this.posX = Game.toScreenX(actor.posX) + 20;
                    }
                    this.posY = Game.toScreenY(actor.posY);
                    this.anim = actor.anim;
                    this.frame = actor.frame;
                    this.frameTick = actor.frameTick;
                    this.animTime = actor.animTime;
                    break;
                }
                this.posX = this.side == 0 ? leftX : rightX;
                this.posY = Game.toScreenY(Game.currentPiece.pos[1]) + 12;
                if (!this.finished) break;
                this.setState(2, 3);
                Game.currentPiece.status = 5;
                break;
            }
            case 2: {
                // Lifting: the timer stops and the camera follows. The hands rise 5 px per tick,
                // snapping to the ball's edges while it moves sideways and closing 2 px per tick
                // while it is still.
                Game.timerRunning = false;
                Game.cameraFollow = true;
                this.targetX = this.side == 0 ? leftX : rightX;
                if (Game.currentPiece.vel[0] != 0) {
                    this.posX = this.targetX;
                } else {
                    this.posX = FixedMath.stepToward(this.posX, 2, this.targetX);
                }
                this.posY -= 5;
                break;
            }
        }
    }

    /**
     * Mode 10 slider beside `target` with 9 px of padding. State 1 slides 5 px per tick to the
     * left edge when `velX` is 1 (right edge otherwise), then switches to group 14 and stays stuck
     * to that edge in state 2. State 0 does nothing.
     */
    private void updateSlide() {
        if (this.state == 0) {
            return;
        }
        int leftX = 0;
        int rightX = 0;
        int centerX = Game.toScreenX(this.target.pos[0]);
        try {
            leftX = Game.toScreenX(this.target.reachX2(true));
            rightX = Game.toScreenX(this.target.reachX2(false));
            int reach = Math.max(Math.min(Math.abs(centerX - leftX), Math.abs(rightX - centerX)), 10);
            leftX = centerX - reach - 9;
            rightX = centerX + reach + 9;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        switch (this.state) {
            case 1: {
                this.setAnim(15, this.dir);
                this.targetX = this.velX == 1 ? leftX : rightX;
                this.posX = FixedMath.stepToward(this.posX, 5, this.targetX);
                if (this.posX != this.targetX) break;
                this.setState(2, 14);
                break;
            }
            case 2: {
                this.posX = this.velX == 1 ? leftX : rightX;
                break;
            }
        }
    }

    /**
     * Mode 14 marker pinned to the body's screen position in states 1 and 4. State 0 keeps it
     * parked at y -100; state 4 parks it the same way once its group finishes.
     */
    private void updateAnchored() {
        if (this.state == 1 || this.state == 4) {
            this.posX = Game.toScreenX(this.target.pos[0]);
            this.posY = Game.toScreenY(this.target.pos[1]);
        }
        switch (this.state) {
            case 0: {
                this.posY = -100;
                break;
            }
            case 1: {
                break;
            }
            case 4: {
                if (!this.finished) break;
                this.setState(0, 0);
                this.posY = -100;
                break;
            }
        }
    }

    /**
     * Mode 15 one-shot player. State 0 pins the animation at frame 0, and state 1 plays it once,
     * then returns to state 0.
     */
    private void resetAnim() {
        switch (this.state) {
            case 0: {
                this.frameTick = 0;
                this.frame = 0;
                this.finished = false;
                break;
            }
            case 1: {
                if (!this.finished) break;
                // `setState` with the same group does not restart playback, so the counters are
                // reset by hand.
                this.setState(0, this.anim);
                this.frameTick = 0;
                this.frame = 0;
                this.finished = false;
                break;
            }
        }
    }

    /**
     * Mode 13 timed station, in screen pixels, with the carried body re-placed every tick. State 1
     * runs the round countdown, 6 reacts to a landing, 3 clears excess pieces and restarts the
     * round, 2 exits after three misses, and 5 → 7 → 8 walks off to hand over to `Game.station`.
     */
    private void updateTimedStation() {
        int placedCount;
        // Only while waiting or playing does the station stick to the body's edge (padding 15 px;
        // `params[6]` 1 picks the left edge).
        if (this.state == 0 || this.state == 1 || this.state == 3) {
            int leftX = 0;
            int rightX = 0;
            int centerX = Game.toScreenX(this.target.pos[0]);
            try {
                leftX = Game.toScreenX(this.target.reachX2(true));
                rightX = Game.toScreenX(this.target.reachX2(false));
                int reach = Math.max(Math.min(Math.abs(centerX - leftX), Math.abs(rightX - centerX)), 10);
                leftX = centerX - reach - 15;
                rightX = centerX + reach + 15;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (this.params[6] == 1) {
                this.posX = leftX;
            } else {
                this.posX = rightX;
            }
        }
        // The carried body takes this screen position converted back to world coordinates.
        this.piece.pos[0] = Game.toWorldX(this.posX);
        this.piece.pos[1] = Game.toWorldY(this.posY);
        this.piece.updatePoints();
        switch (this.state) {
            case 4: {
                break;
            }
            case 2: {
                Game.cameraFollow = true;
                // Exit walk at 5 px per tick; on arrival group 8 plays and message 1 or 2 is shown
                // depending on whether three misses were reached.
                this.posX = FixedMath.stepToward(this.posX, 5, this.targetX);
                this.posY = FixedMath.stepToward(this.posY, 5, this.targetY);
                if (this.posY != this.targetY || this.posX != this.targetX) break;
                this.setAnim(8, this.dir);
                if (Game.missCount == 3) {
                    Game.showMessage(1);
                    break;
                }
                Game.showMessage(2);
                break;
            }
            case 5: {
                // After group 10 the station walks to screen y 243 (state 7), then horizontally to
                // the current station's x (state 8).
                if (this.anim != 10 || !this.finished) break;
                this.setState(7, 0);
                this.targetY = 243;
                break;
            }
            case 6: {
                // Landing reaction: when group 5 completes, state 3 is entered and the marker
                // appears at the top of the current station's first body.
                if (this.anim == 5 && this.finished) {
                    this.setState(3, 7);
                    Game.marker.state = 1;
                    Game.marker.posX = Game.toScreenX(Game.station.bodies[0].pos[0]);
                    Game.marker.posY = Game.toScreenY(Game.station.bodies[0].getMaxY());
                }
                // With no group 5 and the bonus time used up, the round ends outright: the
                // countdown resets to 30 s, the carrier is reset, and the piece is marked status 3
                // and moved above the screen.
                if (this.anim != 5 && Game.bonusTime <= 0L) {
                    Game.countdown = 30000L;
                    this.setState(3, 7);
                    Game.marker.state = 1;
                    Game.marker.posX = Game.toScreenX(Game.station.bodies[0].pos[0]);
                    Game.marker.posY = Game.toScreenY(Game.station.bodies[0].getMaxY());
                    Game.carrier.setState(0, 0);
                    Game.currentPiece.status = 3;
                    Game.currentPiece.pos[1] = FixedMath.intToFixed(-100);
                    Game.currentPiece.updatePoints();
                }
                // Three misses override either outcome with the exit walk to screen (120, 130).
                if (Game.missCount == 3) {
                    this.setState(2, 6);
                    this.targetX = 120;
                    this.targetY = 130;
                    break;
                }
                break;
            }
            case 7: {
                this.posY = FixedMath.stepToward(this.posY, 5, this.targetY);
                if (this.posY != this.targetY) break;
                this.setState(8, 1);
                this.targetX = Game.station.posX;
                break;
            }
            case 8: {
                this.posX = FixedMath.stepToward(this.posX, 5, this.targetX);
                if (this.posX != this.targetX) break;
                // On arrival it faces by the current station's side and sets that station to state
                // 8 with group 6, sending it toward x -20.
                this.dir = Game.station.params[6] == 1 ? 0 : 1;
                this.setAnim(2, this.dir);
                Game.station.setState(8, 6);
                Game.station.targetX = -20;
                break;
            }
            case 9: {
                if (!this.finished) break;
                this.posY = -100;
                break;
            }
            case 1: {
                // Score is placed bodies minus one minus the station's base count `params[15]`.
                // While `delay` is non-zero it is rescaled to the share still needed. Example:
                // `params[7]` 300, `params[0]` 10 and score 4 give 300*6/10 = 180, then 180 at
                // `speedPercent` 100. `params[0]` must be non-zero.
                Game.timerRunning = true;
                Game.scoreTable[0][0] = Game.placedActors.size() - 1 - Game.station.params[15];
                if (this.delay != 0) {
                    this.delay = this.params[7] * (this.params[0] - Game.scoreTable[0][0]) / this.params[0];
                    this.delay = this.delay * Game.speedPercent / 100;
                }
                Game.countdown -= Game.frameTime;
                if (Game.countdown < 0L) {
                    Game.countdown = 0L;
                }
                // Once time runs out short of the goal with no round flag, `delay` is set to 0,
                // which stops the rescaling above.
                if (Game.countdown > 0L || Game.scoreTable[0][0] >= this.params[0] || Game.roundFlag != 0) break;
                this.delay = 0;
                Game.roundFlag = 0;
                break;
            }
            case 3: {
                Game.timerRunning = false;
                // The out-of-time notice is shown once, and nothing else happens on that tick.
                if (Game.noticePending && Game.countdown <= 0L) {
                    Game.showMessage(4);
                    Game.noticePending = false;
                    return;
                }
                // Waits until the marker has been cleared. The current piece is moved, hidden,
                // from the moving list to the placed list.
                if (Game.marker.state == 0) {
                    if (Game.movingActors.size() > 0) {
                        Game.currentPiece.visible = false;
                        Game.placedActors.addElement(Game.currentPiece);
                        Game.movingActors.removeElement(Game.currentPiece);
                    }
                    placedCount = Game.placedActors.size();
                    if (placedCount > Game.baseActors.size() + Game.station.params[15]) {
                        if (!Actor2.releasePending) {
                            Actor2.releasedBodies.removeAllElements();
                            // At most two of the topmost excess bodies are queued per batch, and a
                            // new batch is only queued once no release is pending. Example: 5 base
                            // bodies, `params[15]` 1 and 9 placed queue entries 8 and 7.
                            for (int i = 0; i < 2; ++i) {
                                if (placedCount <= Game.baseActors.size() + Game.station.params[15]) continue;
                                Actor2.releasedBodies.addElement(Game.placedActors.elementAt(placedCount - 1));
                                --placedCount;
                                Actor2.releasePending = true;
                            }
                        }
                        Actor2.advanceRelease();
                        return;
                    }
                    // With no excess left, a new round starts: 30 s countdown, `delay` reset to
                    // `params[7]`, groups and score table cleared, and both players back to state
                    // 0 with group 5.
                    Game.countdown = 30000L;
                    Game.stageCleared = false;
                    this.setState(1, 2);
                    this.delay = this.params[7];
                    Actor2.resetGroups();
                    Game.scoreTable = new int[6][2];
                    Game.players[0].setState(0, 5);
                    Game.players[1].setState(0, 5);
                }
                break;
            }
        }
    }

    /**
     * Mode 9 station chain: sticks to its body's edge, pans the camera between stages, and hands
     * control to `Game.nextStation`. State 0 pans in, 1 is play, 2 scrolls to the next stage, 3
     * clears excess pieces, 8 walks away for the hand-over, 7 waits.
     */
    private void updateStationChain() {
        int placedCount;
        if (this.state != 8) {
            int leftX = 0;
            int rightX = 0;
            int centerX = Game.toScreenX(this.target.pos[0]);
            try {
                leftX = Game.toScreenX(this.target.reachX2(true));
                rightX = Game.toScreenX(this.target.reachX2(false));
                Math.max(Math.min(Math.abs(centerX - leftX), Math.abs(rightX - centerX)), 10);
                // The left spot is 6 px beyond the left reach edge and the right spot 11 px beyond
                // the right one. Example: centre 120 and left edge 100 give 120 - 20 - 11 + 5 =
                // 94.
                leftX = centerX - Math.abs(centerX - leftX) - 11 + 5;
                rightX = centerX + Math.abs(rightX - centerX) + 11;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (this.params[6] == 1) {
                this.posX = leftX;
            } else {
                this.posX = rightX;
            }
        }
        switch (this.state) {
            case 0: {
                Game.timerRunning = false;
                // Pans the camera by `delay * params[6] * 2` per tick until it is within 20 of the
                // relevant camera edge; `params[6]` 1 pans toward `cameraLeft`.
                if (this.params[6] == 1 && FixedMath.roundFixed(Game.cameraX) > FixedMath.roundFixed(Game.cameraLeft) - 20 || this.params[6] == -1 && FixedMath.roundFixed(Game.cameraX) < FixedMath.roundFixed(Game.cameraRight) + 20 - 240) {
                    Game.cameraX -= this.delay * this.params[6] * 2;
                    return;
                }
                // With `levelFlags[1]` clear it plays group 8 and then starts play; otherwise it
                // waits in state 7 and shows message 3.
                if (Game.levelFlags[1] == 0) {
                    this.setAnim(8, this.dir);
                    if (this.finished) {
                        this.setState(1, 14);
                        return;
                    }
                    break;
                }
                this.setState(7, 0);
                Game.showMessage(3);
                return;
            }
            case 1: {
                Game.timerRunning = true;
                Game.cameraFollow = false;
                break;
            }
            case 2: {
                Game.timerRunning = false;
                Game.cameraFollow = true;
                if (Game.partner.state != 2) break;
                // The first tick after the partner reaches state 2 picks the scroll direction and
                // target from `cameraOffset` and starts group 14.
                if (this.velX == 0) {
                    if (this.params[6] == 1 && Game.cameraX > -FixedMath.intToFixed(120) + Game.cameraOffset || this.params[6] == -1 && Game.cameraX > -FixedMath.intToFixed(120) + Game.cameraOffset) {
                        this.velX = -1;
                    } else {
                        this.velX = 1;
                    }
                    if (this.params[6] == 1) {
                    }
                    this.targetX = -FixedMath.intToFixed(120) + Game.cameraOffset;
                    this.setAnim(14, this.dir);
                    return;
                }
                // Camera moves `delay * 3` per tick. On arrival with group 14, the station
                // switches to group 1 and sets `velY` to 1. A later arrival with that flag set
                // loads the next stage and parks the partner.
                Game.cameraX = FixedMath.stepToward(Game.cameraX, this.delay * 3, this.targetX);
                if (Game.cameraX == this.targetX && this.anim != 1) {
                    if (this.velY == 1) {
                        Game.stageIndex += 1;
                        Game.loadStage(Game.stageIndex);
                        Game.partner.state = 0;
                        Game.partner.posY = -100;
                    }
                    if (this.anim == 14) {
                        this.setAnim(1, this.dir);
                        Game.partner.setAnim(1, Game.partner.dir);
                        this.velY = 1;
                    }
                }
                // After group 1 finishes, if more stages remain both play group 14 and a new
                // scroll target beyond the camera edges is chosen; at the last stage `stageIndex`
                // is only incremented.
                if (this.finished && this.anim == 1) {
                    if (Game.stageIndex < Game.stageList.size() - 1) {
                        this.setAnim(14, this.dir);
                        Game.partner.setAnim(14, Game.partner.dir);
                        if (this.params[6] == 1) {
                            if (this.velX == -1) {
                                this.targetX = -FixedMath.intToFixed(240) - FixedMath.intToFixed(20) + Game.cameraLeft;
                                return;
                            }
                            this.targetX = Game.cameraRight;
                            return;
                        }
                        if (this.velX == -1) {
                            this.targetX = -FixedMath.intToFixed(240) - FixedMath.intToFixed(20) + Game.cameraLeft;
                            return;
                        }
                        this.targetX = Game.cameraRight;
                        return;
                    }
                    Game.stageIndex += 1;
                    return;
                }
                break;
            }
            case 8: {
                // Walk-away at 5 px per tick; on arrival this station is set to state 4, the next
                // station starts in state 1, `Game.station` is switched to it, and `Game.switched`
                // is set.
                this.posX = FixedMath.stepToward(this.posX, 5, this.targetX);
                if (this.posX != this.targetX) break;
                this.posX = -100;
                Game.station.setState(4, 6);
                Game.nextStation.setState(1, 2);
                Game.station = Game.nextStation;
                Game.switched = true;
                break;
            }
            case 7: {
                return;
            }
            case 3: {
                Game.timerRunning = false;
                Game.cameraFollow = true;
                // While `delay` is 0, group 20 leads to 19, and during 19 excess pieces are
                // released two at a time, as in the timed station but also counted in
                // `droppedCount`. Then play restarts with a fresh `delay`.
                if (this.delay == 0) {
                    if (this.anim == 20 && this.finished) {
                        this.setAnim(19, this.dir);
                    }
                    if (this.anim != 19) break;
                    placedCount = Game.placedActors.size();
                    if (placedCount > Game.baseActors.size() + Game.station.params[15]) {
                        if (!Actor2.releasePending) {
                            Actor2.releasedBodies.removeAllElements();
                            for (int i = 0; i < 2; ++i) {
                                if (placedCount <= Game.baseActors.size() + Game.station.params[15]) continue;
                                Actor2.releasedBodies.addElement(Game.placedActors.elementAt(placedCount - 1));
                                --placedCount;
                                ++Game.droppedCount;
                                Actor2.releasePending = true;
                            }
                        }
                        Actor2.advanceRelease();
                        return;
                    }
                    this.setState(1, 14);
                    this.delay = this.params[7];
                    Actor2.resetGroups();
                    Game.scoreTable = new int[6][2];
                    return;
                }
                this.setAnim(19, this.dir);
                break;
            }
        }
    }

    /**
     * Chase hands (mode 0 in game modes 0, 1, 2 and 4), in screen pixels, placed like the rescue
     * hands 7 px beyond the ball's nearer reach.
     */
    private void updateChase() {
        int leftX = 0;
        int rightX = 0;
        if (Game.currentPiece != null) {
            int ballX = Game.toScreenX(Game.currentPiece.pos[0]);
            try {
                leftX = Game.toScreenX(Game.currentPiece.reachX2(true));
                rightX = Game.toScreenX(Game.currentPiece.reachX2(false));
                int reach = Math.max(Math.min(Math.abs(ballX - leftX), Math.abs(rightX - ballX)), 10);
                leftX = ballX - reach - 7;
                rightX = ballX + reach + 7;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // facing is mirrored for 15 seconds after the mirror pickup
        if (Game.currentTime() - Game.reverseStartTime < 15000L) {
            if (this.side != 0) {
                this.dir = 0;
            } else {
                this.dir = 1;
            }
        } else if (this.side == 0) {
            this.dir = 0;
        } else {
            this.dir = 1;
        }
        switch (this.state) {
            case 1: {
                // State 1 clings 12 px below the ball; when its group finishes the hands enter
                // state 2 with group 3.
                this.posX = this.side == 0 ? leftX : rightX;
                this.posY = Game.toScreenY(Game.currentPiece.pos[1]) + 12;
                if (!this.finished) break;
                this.setState(2, 3);
                break;
            }
            case 2: {
                if (Game.currentPiece != null) {
                    this.targetX = this.side == 0 ? leftX : rightX;
                    if (Game.currentPiece.vel[0] != 0) {
                        this.posX = this.targetX;
                    } else {
                        // Tracks the ball at 4 px per tick while it is still and snaps to it while
                        // it moves sideways. As soon as the piece's status leaves 0, `launchPiece`
                        // is called.
                        this.posX = FixedMath.stepToward(this.posX, 4, this.targetX);
                    }
                    this.posY = Game.toScreenY(Game.currentPiece.pos[1]) + 12;
                    if (Game.currentPiece.status != 0) {
                        Game.launchPiece();
                        return;
                    }
                }
                return;
            }
            case 3: {
                // Follows player 0's height, then parks in state 0 once its group finishes.
                this.posY = Game.players[0].posY;
                if (!this.finished) break;
                this.setState(0, 5);
                break;
            }
            case 0: {
                // Parked off screen at (-50, -50) showing group 5.
                this.posX = -50;
                this.posY = -50;
                this.setAnim(5, this.dir);
                break;
            }
        }
    }

    /**
     * Mode 11 homing: moves 5 px per tick on both axes toward the target, then parks at (-100,
     * -100) in state 0.
     */
    private void updateHoming() {
        switch (this.state) {
            case 1: {
                this.posX = FixedMath.stepToward(this.posX, 5, this.targetX);
                this.posY = FixedMath.stepToward(this.posY, 5, this.targetY);
                if (this.posX != this.targetX || this.posY != this.targetY) break;
                this.state = 0;
                this.posX = -100;
                this.posY = -100;
                break;
            }
            case 0: {
                break;
            }
        }
    }

    /**
     * Plays the current group once in state 1, then drops to state 0, where nothing happens.
     */
    private void updateIdle() {
        switch (this.state) {
            case 1: {
                if (!this.finished) break;
                this.state = 0;
                break;
            }
            case 0: {
                break;
            }
        }
    }

    /**
     * Turns this actor into a kind-20 effect. The start is a world position converted to screen,
     * the goal is in screen pixels, and `setState` with -1 keeps the just-set group.
     */
    private void startEffect(int worldX, int worldY, int effectAnim, int goalX, int goalY) {
        this.reset(20, effectAnim);
        this.setState(1, -1);
        this.posX = Game.toScreenX(worldX);
        this.posY = Game.toScreenY(worldY);
        this.targetX = goalX;
        this.targetY = goalY;
    }

    /**
     * Moves a floating pickup by whole units per tick. During its first 15 s it re-rolls speeds on
     * reaching 16 px from the left, right or top edges. The floor test at the end applies at any
     * time.
     */
    private void drift() {
        if (Game.currentTime() - this.startTime <= 15000L) {
            if (Game.toScreenX(this.posX) <= 16) {
                this.velX = FixedMath.lcgInRange(1, 2);
            }
            if (Game.toScreenX(this.posX) >= 224) {
                this.velX = FixedMath.lcgInRange(-2, -1);
            }
            if (Game.toScreenY(this.posY) <= 16) {
                this.velY = FixedMath.lcgInRange(-2, -1);
                this.velX = FixedMath.lcgInRange(-2, 2);
            }
        }
        // Zero speeds are replaced by 2, so the pickup never stops on either axis.
        if (this.velX == 0) {
            this.velX = 2;
        }
        if (this.velY == 0) {
            this.velY = 2;
        }
        this.posX += FixedMath.intToFixed(this.velX);
        this.posY += FixedMath.intToFixed(this.velY);
        // Within 16 px of the floor the vertical speed is re-rolled.
        if (Game.toScreenY(this.posY) >= FixedMath.roundFixed(Game.floorY) - 16) {
            this.velY = FixedMath.lcgInRange(1, 2);
        }
    }

    /**
     * Mode 5 pickup. State 1 rides its body; state 4 plays a release; state 2 floats and is
     * collected on contact with the current piece; state 3 plays the collect animation. Nothing
     * happens while the body is held and highlighted.
     */
    private void updateTriggers() {
        int[] offset;
        if (this.target.isHeld() && this.target.highlighted) {
            return;
        }
        switch (this.state) {
            case 0: {
                return;
            }
            case 1: {
                offset = this.target.zeroOffset();
                this.posX = this.target.pos[0] + offset[0];
                this.posY = this.target.pos[1] + offset[1];
                // When the body is stuck (status 3) in a group of at least three, the pickup is
                // released with the group for its event; status 4 hides it.
                if (this.target.status == 3 && this.target.groupId != -1 && ((Vector)Game.groups.elementAt(this.target.groupId)).size() >= 3) {
                    this.setState(4, 0 + this.event);
                    this.timer = 0L;
                }
                if (this.target.status != 4) break;
                this.state = 0;
                return;
            }
            case 2: {
                // Floating only drifts when its event is not 9, it is not highlighted and the game
                // is not paused.
                if (this.event != 9 && !this.target.highlighted && !Game.isPaused()) {
                    if (this.startTime < 0L) {
                        this.startTime = Game.currentTime();
                    }
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                    this.drift();
                    // Leaving past x -16 or 256, or above y -16 on screen, ends the float.
                    if (Game.toScreenX(this.posX) < -16 || Game.toScreenX(this.posX) > 256 || Game.toScreenY(this.posY) < -16) {
                        this.state = 0;
                    }
                    if (this.posX == this.posX && this.posY == this.targetY) {
                        this.state = 0;
                    }
                }
                // A highlighted pickup moves with the `Actor2` pan instead of drifting.
                if (this.target.highlighted && !Game.isPaused()) {
                    this.posX += Actor2.panX;
                    this.posY += Actor2.panY;
                }
                // The body is moved to the pickup's position so the intersection test below uses
                // the current spot.
                FixedMath.setVector(this.target.pos, this.posX, this.posY);
                this.target.updatePoints();
                this.target.updateBounds(false);
                // Collection is skipped while drops are locked, with no piece, or when the piece
                // is stuck (status 3).
                if (Actor2.dropLocked) break;
                if (Game.currentPiece == null) break;
                if (Game.currentPiece.status == 3) break;
                if (!this.target.intersects(Game.currentPiece.vertices, 1)) break;
                this.state = 3;
                // record the pickup in the popup ring buffer
                Game.popupIndex = (Game.popupIndex + 1) % 10;
                // Pickup popups store 251658240 plus the event code, while the score popup further
                // down stores the plain value 1000.
                Game.popupValues[Game.popupIndex] = 251658240 + this.event;
                Game.popupTimes[Game.popupIndex] = Game.ticks;
                Game.popupX[Game.popupIndex] = Game.toScreenX(Game.focusX);
                Game.popupY[Game.popupIndex] = Actor2.recordPiece.pos[1];
                Game.popupLife[Game.popupIndex] = 90;
                Game.lastPopup = Game.popupIndex;
                this.setAnim(11, this.dir);
                this.screenY = Game.toScreenY(this.posY);
                switch (this.event) {
                    case 4: {
                        Game.playSound(11, 1);
                        Game.reverseStartTime = Game.currentTime();
                        break;
                    }
                    case 0: {
                        Game.playSound(-1, 1);
                        // The effect flies to x 131 to 234, further right as energy fills;
                        // maxEnergy must be nonzero.
                        int goalX = 131 + 103 * Game.energy / Game.maxEnergy;
                        Game.energyEffect.startEffect(this.posX, this.posY, 4, goalX, 300);
                        // Energy grows by 10000 and is capped: 95000 of 100000 becomes 105000 and
                        // is then set back to 100000.
                        if ((Game.energy += 10000) <= Game.maxEnergy) break;
                        Game.energy = Game.maxEnergy;
                        break;
                    }
                    case 1: {
                        Game.playSound(-1, 1);
                        // Score and total score both gain 1000, with a second popup at the piece.
                        Game.scoreEffect.startEffect(this.posX, this.posY, 4, 95, 232);
                        Game.score += 1000;
                        Game.totalScore += 1000;
                        Game.popupIndex = (Game.popupIndex + 1) % 10;
                        Game.popupValues[Game.popupIndex] = 1000;
                        Game.popupTimes[Game.popupIndex] = Game.ticks;
                        Game.popupX[Game.popupIndex] = Game.toScreenX(Game.currentPiece.pos[0]);
                        Game.popupY[Game.popupIndex] = Game.currentPiece.pos[1];
                        Game.popupLife[Game.popupIndex] = 90;
                        break;
                    }
                    case 2: {
                        Game.playSound(-1, 1);
                        // Colour slot 4 marks the sticky piece.
                        Game.currentPiece.sticky = true;
                        Game.currentPiece.colorIndex = 4;
                        Game.currentPiece.color = Actor2.COLORS[Game.currentPiece.colorIndex];
                        Game.currentPiece.lightColor = Actor2.LIGHT_COLORS[Game.currentPiece.colorIndex];
                        break;
                    }
                    case 3: {
                        Game.playSound(11, 1);
                        Game.windStartTime = Game.currentTime();
                        // Wind direction comes from the parity of the tick counter.
                        Game.windLeft = Game.ticks % 2L != 0L;
                        break;
                    }
                    case 5: {
                        Game.playSound(11, 1);
                        Game.currentPiece.falling = true;
                        Game.currentPiece.spawnTime = Game.currentTime();
                        // Cycles the piece's colour among slots 0..3 and sets `hurtTimer` to 500.
                        Game.currentPiece.colorIndex = (Game.currentPiece.colorIndex + 1) % 4;
                        Game.currentPiece.color = Actor2.COLORS[Game.currentPiece.colorIndex];
                        Game.currentPiece.lightColor = Actor2.LIGHT_COLORS[Game.currentPiece.colorIndex];
                        Game.currentPiece.hurtTimer = 500;
                        break;
                    }
                    case 6: {
                        Game.playSound(-1, 1);
                        Game.changeSpeed(-Game.slowStep);
                        break;
                    }
                    case 7: {
                        Game.playSound(11, 1);
                        Game.changeSpeed(Game.fastStep);
                        break;
                    }
                    case 8: {
                        Game.playSound(-1, 1);
                        // The reshape only applies to a piece that is neither stuck nor in status
                        // 4: it becomes shape 0, is marked grabbed, and stops its riding platform.
                        if (Game.currentPiece.status == 3) break;
                        if (Game.currentPiece.status == 4) break;
                        Game.currentPiece.kind = 0;
                        Game.currentPiece.contacts = null;
                        Game.currentPiece.heading = 0;
                        Game.currentPiece.vertices = new int[Actor2.shapeTables[Game.currentPiece.kind].length];
                        Game.currentPiece.updatePoints();
                        Game.currentPiece.hull = Game.currentPiece.getBounds();
                        Game.currentPiece.grabbed = true;
                        if (Game.currentPiece.ridingPlatform == null) break;
                        Game.currentPiece.ridingPlatform.state = 0;
                        break;
                    }
                    case 9: {
                        Game.playSound(-1, 1);
                        // The carrier takes the piece as its target, in shape 0 and marked landed.
                        Game.carrier.target = Game.currentPiece;
                        Game.carrier.target.landed = true;
                        Game.carrier.target.kind = 0;
                        Game.carrier.target.vertices = new int[Actor2.shapeTables[Game.carrier.target.kind].length];
                        Game.carrier.target.updatePoints();
                        Game.carrier.setState(1, 0);
                        break;
                    }
                }
                return;
            }
            case 3: {
                // Collected pickup rises 3 px per tick until its animation finishes.
                if (this.finished) {
                    this.state = 0;
                }
                this.screenY -= 3;
                break;
            }
            case 4: {
                // The release ends once the counted draws reach the sheet total for group 10. The
                // pickup then floats with a random speed on a new kind-25 body, after the old
                // body's platform link is cleared. The first such release shows a hint once per
                // game.
                if (this.timer < Game.sheets[this.kind].getGroupTotal(10)) break;
                this.state = 2;
                this.velX = FixedMath.lcgInRange(-2, 2);
                this.velY = FixedMath.lcgInRange(1, 2);
                this.target.ridingPlatform = null;
                this.target = new Actor2(new int[]{this.posX, this.posY}, 25, 2);
                this.target.updatePoints();
                if (Game.hintShown) break;
                Game.hintShown = true;
                Game.showMessage(19);
                Game.showPopup(0, 42, 20, Game.toScreenX(this.posX), Game.toScreenY(this.posY) - 20, 1);
                break;
            }
        }
    }

    /**
     * Draws a mode-5 pickup by state: 0 hidden, 1 a static frame for its event, 2 to 5 the
     * animated group. Only states 3 and 4 use `anim`; state 4 also overlays the release effect.
     */
    private void drawSprite(Graphics graphics, boolean animate) {
        int drawX = Game.toScreenX(this.posX);
        int drawY = Game.toScreenY(this.posY);
        if (this.state == 0) {
            return;
        }
        if (this.state == 1) {
            Game.sheets[this.kind].drawFrame(graphics, 0 + this.event, drawX, drawY, this.dir);
            return;
        }
        if (this.state == 3) {
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, drawX, drawY, this.dir);
            this.advanceAnim(animate);
        } else if (this.state == 4) {
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, drawX, drawY, this.dir);
            // timer is only advanced on ticks where animate is true, so it counts drawn animation
            // steps, not milliseconds.
            Game.drawAnim(25, 10, this.timer, drawX, drawY);
            if (animate) {
                this.timer += 1L;
            }
            this.advanceAnim(animate);
        } else if (this.state == 2 || this.state == 5) {
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, drawX, drawY, this.dir);
            this.advanceAnim(animate);
        }
    }

    /**
     * A negative group keeps the current animation; otherwise `setAnim` is called with the present
     * facing.
     */
    public final void setState(int newState, int newAnim) {
        this.state = newState;
        if (newAnim >= 0) {
            this.setAnim(newAnim, this.dir);
        }
    }

    /**
     * Always updates facing and drops any queued sequence, but restarts playback only for a
     * different, non-negative group. This is why update code can call it every tick. With no sheet
     * loaded it only records the group.
     */
    public final void setAnim(int newAnim, int newDir) {
        if (Game.sheets[this.kind] == null) {
            this.anim = newAnim;
            return;
        }
        this.dir = newDir;
        this.animSequence = null;
        if (newAnim != this.anim && newAnim != -1) {
            this.anim = newAnim;
            this.frame = 0;
            this.frameTick = 0;
            this.animTime = 0;
            this.finished = false;
        }
    }

    /**
     * Draws according to `mode`; most branches then advance the animation by one tick when
     * `animate` is true. Mode 7 is drawn only within screen y -40..370 and not for holder type 2,
     * and it also draws the direction arrow at its body.
     */
    public final void render(Graphics graphics, boolean animate) {
        if (Game.sheets[this.kind] == null) {
            return;
        }
        if (this.mode == 1) {
            Game.sheets[this.kind].drawFrame(graphics, this.anim, this.frame, this.posX, this.posY, this.dir, 4096, 4096, -1, -1, -1, -1);
            this.advanceAnim(animate);
            return;
        }
        if (this.mode == 5) {
            this.drawSprite(graphics, animate);
            return;
        }
        if (this.mode == 7) {
            if (Game.toScreenY(this.posY) > -40 && Game.toScreenY(this.posY) < 370 && this.params[6] != 2) {
                Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, Game.toScreenX(this.posX), Game.toScreenY(this.posY), this.dir);
            }
            Game.drawAnim(19, this.moveDir + Game.arrowSet * 9, Game.ticks, Game.toScreenX(this.target.pos[0]), Game.toScreenY(this.target.pos[1]));
            this.advanceAnim(animate);
        } else if (this.mode == 18 || this.mode == 8) {
            if (Actor2.recordPiece == null) {
                Actor2.findTopPiece();
            }
            if (this.mode == 18) {
                int markerY = Game.toScreenY(this.posY) - 35;
                int markerX = Game.toScreenX(this.posX) - 8;
                for (int i = 0; i < 3; ++i) {
                    // Three life icons: the first `3 - missCount` use frame 11, the rest frame 12.
                    // Example: `missCount` 1 gives 11, 11, 12.
                    int markerFrame = i < 3 - Game.missCount ? 11 : 12;
                    Game.drawAnim(35, markerFrame, Game.ticks, markerX, markerY);
                    markerX += 6;
                }
            }
            int[] offset = Actor2.recordPiece.zeroOffset();
            int drawX = Game.toScreenX(this.posX + offset[0]);
            int drawY = Game.toScreenY(this.posY + offset[1]);
            if (Game.showMarker) {
                Game.drawAnim(42, 20, Game.ticks, drawX, drawY - 30);
            }
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, drawX, drawY, this.dir);
            this.advanceAnim(animate);
            if (Game.showArrow) {
                if (drawX < 120) {
                    Game.drawAnim(42, 19, Game.ticks, drawX + 25, drawY - 15);
                } else {
                    Game.drawAnim(42, 21, Game.ticks, drawX - 15, drawY - 15);
                }
            }
        } else if (this.mode == 13) {
            int markerY = Game.nextStation.posY - 32;
            int markerX = Game.nextStation.posX - 7;
            for (int i = 0; i < 3; ++i) {
                int markerFrame = i < 3 - Game.missCount ? 11 : 12;
                Game.drawAnim(35, markerFrame, Game.ticks, markerX, markerY);
                markerX += 6;
            }
            if (Game.switched && Game.currentPiece != null && Game.currentPiece.landed && Game.missCount == 0 && Game.nextStation.state == 6) {
                Game.drawAnim(42, 20, Game.ticks, Game.nextStation.posX, Game.nextStation.posY - 35);
            }
            int dialX = Game.toScreenX(Game.station.bodies[0].pos[0]) - 9;
            int dialY = Game.toScreenY(Game.station.bodies[0].pos[1]) - 9;
            // countdown dial: red disc with a green arc for the remaining time
            graphics.setColor(0xFF0000);
            graphics.fillArc(dialX, dialY, 18, 18, 0, 360);
            graphics.setColor(65280);
            int sweep;
            if (Game.bonusTime <= 0L) {
                // Dial sweep in degrees, counted in whole seconds. A 30 s countdown at 15999 ms
                // gives 15 * 360 / 30 = 180; the bonus uses a 10 s scale.
                sweep = (int)(Game.countdown / 1000L * 360L / 30L);
            } else {
                sweep = (int)(Game.bonusTime / 1000L * 360L / 10L);
            }
            graphics.fillArc(dialX, dialY, 18, 18, 90, sweep);
            Game.sheets[25].drawFrame(graphics, 260, dialX + 18 / 2, dialY + 18 / 2, Sprite.transformOrder[0]);
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, this.posX, this.posY + 0, this.dir);
            this.advanceAnim(animate);
        } else if (this.mode == 16 || this.mode == 17) {
            int markerY = Game.toScreenY(this.posY) - 32;
            int markerX = Game.toScreenX(this.posX) - 7;
            for (int i = 0; i < 3; ++i) {
                int markerFrame = i < 3 - Game.missCount ? 11 : 12;
                Game.drawAnim(35, markerFrame, Game.ticks, markerX, markerY);
                markerX += 6;
            }
            int drawX = Game.toScreenX(this.posX);
            int drawY = Game.toScreenY(this.posY);
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, drawX, drawY + 0, this.dir);
            this.advanceAnim(animate);
        } else if (this.mode == 0 && Game.currentPiece != null && Game.currentPiece.sleeping) {
            if (Game.currentPiece.status == 0) {
                int markerY = Game.toScreenY(Game.currentPiece.reachY(true));
                Game.drawAnim(35, 6, Game.ticks, Game.toScreenX(Game.currentPiece.pos[0]), markerY);
            }
            this.advanceAnim(animate);
        } else {
            Game.sheets[this.kind].drawGroupEntry(graphics, this.anim, this.frame, this.posX, this.posY, this.dir);
            this.advanceAnim(animate);
        }
        if (this.mode == 12) {
            Game.drawPanel(0, -1, 0, 246, 240, 14);
        }
    }

    /**
     * After advancing, a finished group steps `animSequence` on to its next entry, restarting the
     * counters unless the entry is -1. Nothing advances while `Game.frozen` is set.
     */
    private void advanceAnim(boolean animate) {
        if (animate && !Game.frozen) {
            this.advanceFrame();
            this.advanceOverlay();
            if (this.animSequence != null && this.finished && this.seqIndex < 2) {
                ++this.seqIndex;
                if (this.animSequence[this.seqIndex] != -1) {
                    this.anim = this.animSequence[this.seqIndex];
                    this.frame = 0;
                    this.frameTick = 0;
                    this.animTime = 0;
                    this.finished = false;
                }
            }
        }
    }

    /**
     * Each frame lasts its sheet duration in ticks. With duration 3, the first two calls raise
     * `frameTick` to 1 and 2, and the third moves to the next frame. Duration 0 holds the frame
     * forever while `animTime` still counts.
     */
    private void advanceFrame() {
        if (this.frameTick < 0) {
            return;
        }
        ++this.animTime;
        this.finished = false;
        int frameLength = Game.sheets[this.kind].getGroupEntryDuration(this.anim, this.frame);
        if (frameLength == 0) {
            return;
        }
        ++this.frameTick;
        if (frameLength > this.frameTick) {
            return;
        }
        this.frameTick = 0;
        ++this.frame;
        if (this.frame >= Game.sheets[this.kind].getGroupSize(this.anim)) {
            // Past the last frame, a looping group restarts at 0, while a non-looping one stays on
            // the last frame and sets `finished` again on every duration.
            this.frame = this.loop ? 0 : this.frame - 1;
            this.finished = true;
        }
    }

    /**
     * Same timing as `advanceFrame`, for the overlay group, but it never sets `finished`.
     */
    private void advanceOverlay() {
        if (this.overlayTick < 0 || this.overlayAnim < 0) {
            return;
        }
        ++this.overlayTime;
        int frameLength = Game.sheets[this.kind].getGroupEntryDuration(this.overlayAnim, this.overlayFrame);
        if (frameLength == 0) {
            return;
        }
        ++this.overlayTick;
        if (frameLength > this.overlayTick) {
            return;
        }
        this.overlayTick = 0;
        ++this.overlayFrame;
        if (this.overlayFrame >= Game.sheets[this.kind].getGroupSize(this.overlayAnim)) {
            this.overlayFrame = this.loop ? 0 : this.overlayFrame - 1;
        }
    }

    /**
     * Fields keep their declared defaults (`loop` true, `anim` -1 before `setAnim`); `mode` and
     * `state` start at 0.
     */
    public Actor(int newKind, int newAnim) {
        this.kind = newKind;
        this.setAnim(newAnim, 0);
    }

    static {
        // Static lane tables and step sizes are built once; the fixed-point values come from
        // `FixedMath.intToFixed`.
        clampRange = FixedMath.intToFixed(25);
        lanes = new int[]{20, 70, 120, 170, 220};
        laneIndex = 0;
        stepSmall = FixedMath.intToFixed(6);
        lanePositions = new int[][]{{20, 70, 120, 170, 220}, {20, 85, 155, 220}, {20, 70, 55, 120, 90, 170, 150, 220}};
        stepLaneIndex = 0;
        stepLarge = FixedMath.intToFixed(10);
        cycle = 0;
        baseY = 0;
        tolerance = FixedMath.intToFixed(30);
        beforeFirstLanding = true;
        lastY = 0;
        pulseFrames = new int[]{96, 97, 98, 99, 100, 101, 102, 103, 104, 104};
    }
}
