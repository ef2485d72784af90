import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Mutable game piece with fixed-point position and velocity; many fields are static and shared by
 * every instance, so they hold per-turn or per-round state rather than per-piece state.
 */
public final class Actor2 {
    public int[] pos;
    public int[] vel;
    public int depth;
    public boolean finished;
    public boolean finished2 = false;
    public boolean airborne;
    public boolean grounded;
    public boolean active;
    public boolean blocked2;
    public int groundIndex;
    public int height;
    public int kind = 0;
    public int color;
    public int colorIndex;
    public int matchColor;
    public int highlightColor;
    public boolean pitting = false;
    public boolean animating = false;
    public long timer;
    /**
     * COLORS and PALETTE_B are indexed by colorIndex 0..4; the color cycle in update only walks
     * 0..3, so index 4 is reached only when a piece is built with it.
     */
    static final int[] COLORS = {16776960, 255, 65280, 16711680, 9961723};
    static final int[] PALETTE_B = {16777088, 8454016, 8421631, 16744576, 9994491};
    public boolean active2;
    public static int bestScore;
    public static int cameraY;
    public int groupId = -1;
    public static final int DEFAULT_SPEED = FixedMath.intToFixed(50);
    public static int[] sortOrder = {0, 1, 2, 4, 5, 6, 7, 11, 12, 8, 9, 10, 3, 13};
    public static final int MAX_SPEED = FixedMath.intToFixed(33);
    public static int[] pointBuffer;
    public static int[] lineBuffer;
    public static int bestX;
    public static int bestY;
    public static int bestCount;
    public static boolean showScoreLabels;
    public static int combo;
    public int state;
    public static long elapsedMs;
    public static int angleDelta;
    public static int lives;
    public static long lastTickMs;
    public static boolean done;
    public static int aiFrames;
    public static boolean autoJoin;
    public static int groupCount;
    public static int settleTicks;
    public static boolean ready;
    public static Actor2 current;
    public static final int BOOST_DELAY = FixedMath.intToFixed(20);
    public static final int BOOST_TIME = FixedMath.intToFixed(40);
    public static int bitmapIndex;
    public static boolean resetting;
    public static int homeX;
    public static int homeY;
    public static final int SPIN_STEP = FixedMath.intToFixed(3);
    public boolean boosted = false;
    public static int frame2;
    public static int spawnCount;
    public static int dropCount;
    public static int clearCount;
    public static int streak;
    public static int moveCount;
    public static int idleCounter;
    public static final int cornerB = FixedMath.intToFixed(20);
    public static final int hitDistance = FixedMath.intToFixed(140);
    public static int cachedSpan;
    public static boolean flipping;
    public static int baseY;
    public static final int fallStep = FixedMath.intToFixed(5);
    public static int frame;
    Actor chain;
    Actor2 partner = null;
    public static Actor2 bestRacer;
    public static int bestGroup;
    public static int bestIndex;
    public static int bonus2;
    public static boolean finishedFlag = false;
    public boolean hasAI;
    public static boolean cleared;
    public static boolean cleared2;
    public static Actor2 other;
    public static boolean braking;
    public int cacheTick;
    public static Actor sharedChain;
    public static Vector pathList;
    public static int pathLength;
    public int chainTag;
    public int yOffset;
    public static final int STEP_SIZE;
    public static int dropTimer;
    public static int tick;
    public static int tickLimit;
    public static int roundNumber;
    public static boolean wrapped;
    public static int delayTicks;
    public static boolean dirty;
    public Image image;
    public int flashTimer;
    public int countdown;
    public static Image[] images;
    public int[] vertices;
    public int level;
    public static int[][] grid;
    public static int eventCode;
    public static boolean alternateState;
    public static boolean flagB2;
    public Vector links;
    public static boolean locked;
    public static boolean flagB;
    public static boolean flagA;
    public static Actor2 focusPoint;

    /**
     * Per-frame step. The early returns run in priority order: a reset glide, then the grounded
     * settle, then the mode 0/1 launch handling, then the slide-only branch. Reordering them
     * changes which of these wins in the same frame.
     */
    public final void update() {
        // Cleared every frame so it only reports a finish that happened during this call.
        finishedFlag = false;
        if (resetting) {
            // Glides back toward the home point by at most SPIN_STEP per axis each frame; nothing
            // else runs until both axes arrive.
            pos[0] = FixedMath.stepToward(pos[0], SPIN_STEP, homeX);
            pos[1] = FixedMath.stepToward(pos[1], SPIN_STEP, homeY);
            if (pos[0] == homeX && pos[1] == homeY) {
                resetting = false;
            }
            return;
        }
        if (grounded && state == 0) {
            // While grounded in state 0 the piece only drops toward baseY; frame is reset to 0
            // whenever it is not yet there.
            pos[1] = FixedMath.stepToward(pos[1], fallStep, baseY);
            if (pos[1] == baseY) {
                // On first arrival frame is set to 999, so the next frame's delta pushes it past
                // 1000 and ends the turn almost at once. Later arrivals accumulate frameDelta from
                // 0 until 1000.
                if (frame == 0) {
                    if (Game.tutorialFlags[38] == 0) {
                        Game.triggerEvent(53);
                        Game.tutorialFlags[38] = 1;
                    }
                    frame = 999;
                    return;
                }
                frame = (int)(frame + Game.frameDelta);
                if (frame >= 1000) {
                    frame = 0;
                    state = 1;
                    Game.resetTurn();
                    return;
                }
            } else {
                frame = 0;
            }
            
            return;
        }

        alternateState = false;

        if (Game.gameMode == 1 || Game.gameMode == 0) {

            // While locked, updates are skipped unless flagA is set and flagB is clear.
            if (locked && (flagB || !flagA)) {
                return;
            }
            if (Game.paused && !flagA) {
                return;
            }

            // A launch needs the held input, no launch already in progress, at least one placed
            // piece beyond the anchors, and a life left; lastElement is only read after the size
            // check guarantees it exists.
            if (Game.isHeld(1048576)
                    && !ready
                    && !Game.holdAll
                    && Game.placed.size() > Game.anchors.size()
                    && Game.remainingLives > 0) {
                Actor2.current = (Actor2) Game.placed.lastElement();
                if (Actor2.current.chain != null) {
                    Game.pendingEvents = Actor2.current.chain.event;
                }
                boolean joined;
                // A blocked last piece assigns its chain event but never starts the launch.
                if (!(joined = Actor2.current.blocked2)) {

                    ready = true;

                    state = 0;

                    pathList.removeAllElements();

                    current = (Actor2) Game.placed.lastElement();

                    focusPoint = current;

                    pathList.addElement(current);
                    pathLength = 1;

                    // done guards the life and link cleanup so they happen at most once per
                    // launch; level 57 does not use up a life.
                    if (!done) {
                        done = true;
                        if (Game.levelNumber != 57) {
                            Game.remainingLives--;
                        }
                        if (links != null) {
                            links.removeAllElements();
                        }
                    }
                    Game.shakeTimer = 20;
                    Game.energy -= 2;
                }
            }

            if (ready) {
                if (Game.players[0].state == 0 || Game.players[0].state == 3) {
                    Game.endRound();
                    return;
                }
                // While ready the piece falls by BOOST_DELAY each frame; once it passes limitY by
                // BOOST_TIME a fresh piece of the same kind and color is queued at the front of
                // actorList and this one leaves the active list.
                pos[1] = pos[1] + BOOST_DELAY;
                if (!done && pos[1] > Game.limitY + BOOST_TIME) {
                    Actor2 spawn = new Actor2(new int[]{0, 0}, kind, colorIndex);
                    spawn.level = level;
                    if (chain != null) {
                        chain.setState(0, 0);
                    }
                    Game.actorList.insertElementAt(spawn, 0);
                    Game.activeList.removeElement(this);
                    if (current != null) {
                        // The focused piece is replaced by a new ungrouped copy before it is taken
                        // out of its group, so the queue keeps both kinds.
                        Actor2 spawnBase = new Actor2(new int[]{0, 0}, current.kind, current.colorIndex);
                        spawnBase.level = current.level;
                        spawnBase.groupId = -1;
                        Game.actorList.insertElementAt(spawnBase, 0);

                        removeFromGroup(current);
                        current = null;
                    }
                    ready = false;
                    Game.players[0].setState(0, 5);
                    Game.players[1].setState(0, 5);
                }

                return;
            }
        }

        // After done is set, only sliding input still moves the piece.
        if (done) {
            if (Game.canSlide()) {
                vel[1] = FixedMath.fixedAdd(vel[1], Game.slideRight() ? Game.slideSpeed : -Game.slideSpeed);
            }
            return;
        }
        if (Game.players[0].state == 1) {
            return;
        }

        if (updateMove()) {
            if (Game.mode != 1 && Game.mode != 2) {
                Game.playSound(11);
            }
            state = 4;
            Game.onActorDone(this);
            // Finishing through updateMove without either finish flag costs 5000 bonus points.
            if (!finished && !finished2) {
                Game.bonusPoints -= 5000;
                Game.flashFrames = 32;
            }
        }

        if (state == 0) {
            // Every 500 ms the color steps through indices 0..3 and wraps, for example 3 becomes
            // 0; matchColor follows so matching uses the shown color.
            if (animating && Game.now() - timer > 500L) {
                matchColor = colorIndex = (colorIndex + 1) % 4;
                color = COLORS[colorIndex];
                highlightColor = PALETTE_B[colorIndex];
                timer = Game.now();
            }

            FixedMath.setVector(vel, 0, frame2);
            height = 0;
            height = 0;

            boolean consume = false;

            // Each pending code fires its event once, then is set to 5 so it does not fire again.
            // consume stops the same frame's held input from also ending the turn.
            if (Game.pendingSound == 0) {
                Game.pendingSound = 5;
                Game.triggerEvent(5);
                consume = true;
            }

            if (Game.pendingSound == 6) {
                Game.pendingSound = 5;
                Game.triggerEvent(6);
                Game.hintA = true;
                consume = true;
            }

            if (Game.pendingSound == 7) {
                Game.pendingSound = 5;
                Game.triggerEvent(7);
                Game.hintB = true;
                consume = true;
            }

            handleInput();

            // handleInput can start a reset; the rest of the frame is skipped so the glide starts
            // clean.
            if (resetting) {
                return;
            }

            // timeout is true once the piece, shifted by offsetY, has risen above limitY.
            boolean timeout = pos[1] + Game.offsetY < Game.limitY;

            if (Game.isHeld(65538) && !consume && !Game.frozen && !Game.isHeld(16777216) || timeout || grounded) {
                state = 1;
                Game.resetTurn();
                Game.playSound(-1);
            }
        }

        if (Game.canSlide()) {
            vel[1] = FixedMath.fixedAdd(vel[1], Game.slideRight() ? Game.slideSpeed : -Game.slideSpeed);
        }

        cleared = false;
        cleared2 = false;
        // braking mirrors holdAll only for the duration of the collision pass below.
        braking = Game.holdAll;

        final boolean flipped;

        if ((flipped = checkCollisionsAndMove()) && Game.gameMode == 0 && Game.unlocks[10] == 1) {
            checkCollisions();
        }

        braking = false;
        if (flipped) {
            // With one energy left and a long idle, lastTick is moved 50000 ms into the past and
            // the idle count is reset.
            if (Game.energy == 1 && Game.idleTicks > 50) {
                Game.lastTick = Game.now() - 50000L;
                Game.idleTicks = 0;
            }

            settleTicks = 0;

            if (cleared) {
                state = 3;
                active2 = false;
                Game.placed.addElement(this);
                Game.activeList.removeElement(this);
                pathList.removeAllElements();
                pathList.addElement(this);
                pathLength = 1;
                done = true;
                updatePoints();
                Game.resetTurn();
                return;
            }
            if (finished) {
                Game.activeList.removeElement(this);
                Game.resetTurn();
                updatePoints();
                if (other != null && other.grounded) {
                    other.active = true;
                    Game.popupState = 1;
                }
                return;
            }
        }
        if (finished2) {
            if (intersects(Game.goal.piece.vertices, 1)) {
                Game.goalCount++;
                Game.goal.setState(6, 5);
                Game.activeList.removeElement(this);
                Game.resetTurn();
                Game.mainActor.setState(4, 1);
                pos[1] = Game.scaleFor(225);
                updatePoints();
                return;
            }
            if (isAdjacent((Actor2) Game.anchors.elementAt(0))) {
                Game.activeList.removeElement(this);
                Game.resetTurn();
                Game.mainActor.setState(4, 1);
                pos[1] = Game.scaleFor(243);
                updatePoints();
                return;
            }
        }

        cameraY = getMaxY();

        if (flipped) {
            // Rules for sticking on contact: in normal mode a color-4 piece or a pitting piece
            // sticks when the touched piece is not airborne; fast mode sticks next to the last
            // placed piece; grounded pieces always stick. other is read without a null check, so
            // it must be set whenever flipped is true.
            if (!Game.fastMode && colorIndex == 4 && !other.airborne && !cleared && !cleared2
                    || Game.fastMode && isAdjacent((Actor2) Game.placed.elementAt(Game.placed.size() - 1))
                    || !Game.fastMode && pitting && !other.airborne
                    || grounded && !other.airborne) {
                state = 3;
                hasAI = true;
                chainTag = other.chainTag;
                if (Game.autoPlay || colorIndex == 4) {
                    Game.queueEffect(10, 1);
                    finishedFlag = true;
                }
                ((Actor2) Game.placed.elementAt(Game.placed.size() - 1)).boosted = false;
                updatePoints();
                Game.resetTurn();
                if (grounded && other != null) {
                    // The countdown starts on the last frame of animation 18 of sprite 20.
                    other.countdown = Game.sprites[20].frameCount(18) - 1;
                }
                if (other.colorIndex < 4) {
                    other.partner = this;
                }
            }
        }

        if (Game.gameMode == 1) {
            alternateState = isBusy();
        }

        if (Game.holdAll && hasCrossing()) {
            state = 3;
            pathList.removeAllElements();
            pathList.addElement(this);
            pathLength = 1;
            done = true;
            Game.resetTurn();
            Game.mainActor.target = this;
            Game.mainActor.setState(4, 1);
        }
        if (state != 0 && hasAI) {
            boolean hasScore = false;

            // In mode 1, hasAI pieces hold their state for 1000 ms of accumulated frameDelta
            // before being finalized; bitmapIndex then wraps to 0 for the next piece.
            if (Game.gameMode == 1 && !alternateState) {
                if (bitmapIndex == 0 && Game.mode != 1 && Game.mode != 2) {
                    Game.playSound(11);
                }

                bitmapIndex = (int)(bitmapIndex + Game.frameDelta);

                if (bitmapIndex < 1000) {
                    hasScore = true;
                } else {
                    bitmapIndex = 0;
                }
            }

            if (!hasScore) {
                state = 3;
                updatePoints();
            }
        }
        // If a contact or linked piece sits in state 0, the turn is forced on after 500 ms, or
        // after 200 ms when the input is pressed.
        if ((flipped || hasLinks()) && state == 0) {
            if (Game.players[0].state != 0 && Game.players[0].state != 3) {
                idleCounter = (int)(idleCounter + Game.frameDelta);
                if (Game.wasPressed(65538) && idleCounter > 200
                        || idleCounter >= 500) {
                    Game.resetTurn();
                    state = 1;
                    idleCounter = 0;
                }
            }
        } else {
            idleCounter = 0;
        }

        if (state == 3) {

            Game.clearAnim(0);

            if (hasAI) {
                done = isSplit();
            }

            if (Game.gameMode == 0 && hitsTrack() && Game.unlocks[10] == 1) {
                pathList.removeAllElements();
                pathList.addElement(this);
                pathLength = 1;
                done = true;
            }
            if (!done && (!Game.fastMode || !(isAdjacent((Actor2) Game.placed.elementAt(Game.placed.size() - 1))))) {
                ((Actor2) Game.placed.elementAt(Game.placed.size() - 1)).boosted = false;
            }

            int[] velocity = vel;
            vel[1] = 0;
            velocity[0] = 0;
            flashTimer = 500;
            bonus2 = 100;

            if (!done) {
                // Scans only the non-anchor placed pieces, newest first. A match is the same
                // color, a similar color when matchSimilar is on, or an ungrouped color-4 piece;
                // it also needs adjacency and either no group on this piece or a different group
                // on the other.
                for (int i = Game.placed.size() - 1; i >= Game.anchors.size(); i--) {
                    Actor2 other = (Actor2) Game.placed.elementAt(i);

                    if ((matchColor == other.matchColor && Game.matchSimilar
                            || colorIndex == other.colorIndex
                            || other.colorIndex == 4 && other.groupId < 0)
                            && (groupId >= 0 && groupId != other.groupId
                            || groupId < 0) && isAdjacent(other)) {
                        if (other.groupId < 0) {
                            // An ungrouped color-4 neighbour becomes the partner instead of
                            // joining a group, unless this piece is color 4 too.
                            if (other.colorIndex == 4 && colorIndex != 4) {
                                partner = other;
                                continue;
                            }
                        }
                        if (other.groupId < 0) {
                            if (groupId < 0) {
                                createGroup(other);
                            } else {
                                addToGroup(groupId, other);
                            }
                            continue;
                        }
                        if (groupId < 0) {
                            addToGroup(other.groupId, this);
                            if (Game.pendingSound == 1 && Game.levelNumber == 56) {
                                Game.hintsEnabled = false;
                                Game.pendingSound = 5;
                                Game.triggerEvent(14);
                                Game.hintsEnabled = true;
                            }
                            continue;
                        }
                        // mergeGroup can shift the group list, so every group from the merged
                        // index onward is reassigned.
                        int prevB = other.groupId;
                        mergeGroup(other.groupId);

                        for (int k = prevB; k < Game.groupList.size(); k++) {
                            assignGroup(k);
                        }
                    }
                }

                if (Game.levelNumber != 54 && Game.levelNumber != 55) {
                    Game.turnDone = true;
                    if (groupId >= 0) {
                        // A stale groupId past the end of the list makes all groups be reassigned
                        // before it is used as an index.
                        if (groupId >= Game.groupList.size()) {
                            for (int i = 0; i < Game.groupList.size(); i++) {
                                assignGroup(i);
                            }
                        }
                        Vector vector = (Vector) Game.groupList.elementAt(groupId);

                        for (int i = 0; i < vector.size(); i++) {
                            Game.resultList.addElement(vector.elementAt(i));
                        }
                        // The bonus is 100 per member; a group of 3 gives 300.
                        raiseBonus(vector.size() * 100);
                    }
                }

                if (groupId >= 0) {
                    Vector vector = (Vector) Game.groupList.elementAt(groupId);

                    if ((Game.gameMode != 1 || alternateState) && !Game.isBusy() && !finishedFlag) {
                        if (Game.levelNumber != 54 && Game.levelNumber != 55) {
                            // The effect is chosen by group size: 7 for two, 8 for three, 9 for
                            // more. Levels 54 and 55 always use 6.
                            if (vector.size() == 2) {
                                Game.queueEffect(7, 1);
                            } else if (vector.size() == 3) {
                                Game.queueEffect(8, 1);
                            } else {
                                Game.queueEffect(9, 1);
                            }
                        } else {
                            Game.queueEffect(6, 1);
                        }
                    }
                } else {
                    if ((Game.gameMode != 1 || alternateState) && !Game.isBusy()) {
                        Game.queueEffect(6, 1);
                    }
                }

                if ((Game.gameMode != 1 || alternateState) && getMaxY() >= Game.limitY - Game.offsetY) {
                    showPopup(this);
                }
            }

            active2 = false;

            // The piece is added to placed after the match scan, so the scan never compares it
            // with itself.
            Game.placed.addElement(this);

            Game.activeList.removeElement(this);

            if (Game.gameMode == 0 && Game.unlocks[10] == 1) {

                final boolean b1 = isFlipped();

                updatePoints();

                if (b1) {
                    bestX = Math.max(bestX, getMaxY());
                } else {
                    bestY = Math.max(bestY, getMaxY());
                }
            }

            if (!done) {
                Game.onActorDone(this);
            }

            final int maxY;

            // The record height only updates for pieces that did not end the round.
            if (!done && (maxY = getMaxY()) > bestScore) {
                bestScore = maxY;
                bestIndex = bestGroup;
                bestRacer = this;
            }

            if (!Game.introShown) {
                Game.triggerEvent(16);
                Game.showBanner(0, 42, 20, 220, 240, 1);
                Game.introShown = true;
            }
        } else if (state == 4) {
            active2 = false;

            Game.activeList.removeElement(this);

            Game.doneList.addElement(this);

            if (Game.tutorialFlags[15] == 0 && Game.gameMode == 0) {
                Game.triggerEvent(15);
                Game.tutorialFlags[15] = 1;
                Game.setHudVisible(true);
            }
        }

        if (Game.gameMode == 1 && (state == 3 || state == 4) && !alternateState) {
            pathList.removeAllElements();
            pathList.addElement(this);
            pathLength = 1;
            done = true;
            if (state == 3) {
                Game.finishCount++;
            }
            Actor2 spawn = new Actor2(new int[]{0, 0}, kind, colorIndex);
            spawn.level = level;
            Game.actorList.insertElementAt(spawn, 0);
            if (!flagB2) {
                Game.triggerEvent(28);
                flagB2 = true;
            }
        }

        if (Game.gameMode == 0 && (state == 3 || state == 4)) {
            if (!isOffscreen() && state != 4) {
                aiFrames = 0;
            } else {
                aiFrames++;

                // When the piece ends offscreen or in state 4 and auto-join is on, the path
                // restarts from the best racer unless its kind is the resume index.
                if (autoJoin && bestRacer != null && bestRacer.kind != Game.resumeIndex) {
                    pathList.removeAllElements();
                    pathList.addElement(bestRacer);
                    pathLength = 1;
                    done = true;
                }
            }

            if (aiFrames >= 3) {
                aiFrames = 0;
            }
        }
    }

    /**
     * cachedSpan is lazily set to hitDistance when unset or not positive, so the result is at
     * least hitDistance plus cornerB.
     */
    public static int getSpan() {
        if (cachedSpan <= 0) {
            cachedSpan = hitDistance;
        }
        return cachedSpan + cornerB;
    }

    // Positive root of the quadratic, falling back to the other root when it is not positive.
    private static int combine(int x, int y, int scale) {
        // Computes root = sqrt(2*scale/y + (x/y)^2) and returns root - x/y, or -root - x/y if that
        // is not positive. y must be nonzero.
        int twiceScale = scale << 1;
        int discriminant = FixedMath.fixedAdd(FixedMath.fixedDiv(twiceScale, y),
                FixedMath.fixedDiv(FixedMath.fixedMul(x, x), FixedMath.fixedMul(y, y)));
        long wide = discriminant;
        // Shifting left by 12 before the square root keeps the fixed-point scale of the result.
        // The widening to long first stops the shift from overflowing int.
        long shifted = wide << 12;
        int root = (int) FixedMath.sqrt(shifted);
        int ratio = FixedMath.fixedDiv(x, y);
        int result;
        if ((result = FixedMath.fixedSub(root, ratio)) > 0) {
            return result;
        }
        return FixedMath.fixedSub(-root, ratio);
    }
}
