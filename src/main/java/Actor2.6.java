/**
 * 实体类：包围盒、碰撞扫掠检测与场景平移。
 */
public final class Actor2 {
    public int[] pos;   // 当前位置 [x, y]
    public int[] vel;
    public int frame2;
    public boolean finished;
    public boolean locked = false;
    public boolean active;
    public boolean airborne;
    public boolean blocked2;
    public int depth;
    public boolean blocked3;
    public int height;
    public int kind = 0;
    public int color;
    public int colorIndex;
    public int brake;
    public int boost;
    public boolean pitting = false;
    public long timer;

    static final int[] COLORS = {0xFFFF00, 0x0000FF, 0x00FF00, 0xFF0000, 0x9800FB};
    static final int[] PALETTE_B = {0xFFFF80, 0x80FF80, 0x8080FF, 0xFF8080, 0x9880FB}; // COLORS 的浅色版本。
    public boolean enabled;
    public boolean active2;
    public static int bestScore;
    public int groupId = -1;
    public static int accel = 48;
    public static int counter;
    public static int frameTick;
    public static int cursorPhase;
    public static int lapTimer;
    public static boolean flagRaised;
    public static int bestCount;
    public static boolean armed;
    public int state;
    public static long bonusTime;
    public static int groupCount;
    public static int angleDelta;
    public static int elapsed;
    public static boolean flipping;
    public static int lastHit;
    public static int brakeLevel;
    public static boolean ready;
    public static int scoreK;
    public static int scoreL;
    public static int fuel = 48;
    public static boolean canMove;
    public int moveType;
    public static boolean braking;
    public int[] boundsPad = new int[2];
    public static int maxSpeed = ((Actor2) null).gravityForce * 2;
    public int[] direction2 = new int[2];
    public int contactCount;
    public int[] edgeA = new int[2];
    public int[] anchorPos = new int[2];
    public int anchorProgress;
    public static boolean canSlide;
    public static int bestTime;
    public static int bestOffset;
    public static Actor2 bestTarget;
    public static boolean bestFlag;
    public static int bestX;
    public static int bestY;
    public static Actor2 probe; // 用于反向检测的探测实体。
    public int[] bounds; // 缓存的包围盒 [minX, maxY, maxX, minY]。
    public static int accumAngle;
    public static boolean checkingA;
    public static boolean checkingB;
    public static int checkA; // 本帧的 X 平移量。
    public static int checkB; // 本帧的 Y 平移量。
    public static int anchorX;
    public static int anchorY;
    public static int checkD;
    public static int boostAmount;
    public static int checkF;
    public static boolean frozen;
    public static int checkG;
    public static boolean draining;
    public static int checkH;
    public static int[] pathX;
    public static int[] pathY;
    public static boolean anyHit;
    public static int mode;
    public static int bestIndex2;
    public static int[] expandedBounds;
    public static boolean anyHitAll;
    public static int bestDistAll;
    public static int bestStepAll;
    public static int bestIndexAll;
    public static int overallBest;
    public static int bestSegEnd;
    public static int bestSegIdx;
    public static boolean finishedFlag2;
    public static boolean anyHitS;
    public static int bestSweep;
    public static int bestEdge;
    public static int bestIdx2;
    public static int bestIdx3;
    public static boolean endFlag;
    public static int bestDist;
    public static int bestDepth;
    public static int bestIndex3;
    public int[] vertices;
    public static boolean alternateState;
    public boolean collidable = true;

    /** 顶点包围盒；active2 时并入各顶点的扩展范围。 */
    private int[] computeBounds() {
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
        if (active2) {
            for (int i = 0; i < n; i++) {
                computeExpanded(i, contactCount);
                if (minX > expandedBounds[0]) minX = expandedBounds[0];
                if (maxX < expandedBounds[2]) maxX = expandedBounds[2];
                if (maxY < expandedBounds[1]) maxY = expandedBounds[1];
                if (minY > expandedBounds[3]) minY = expandedBounds[3];
            }
        }
        return new int[]{minX - 16384, maxY + 16384, maxX + 16384, minY - 16384};
    }

    /**
     * Vertex box widened on one side only by boundsPad: a negative pad moves the min side, a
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
        if (boundsPad[0] < 0) minX += boundsPad[0];
        if (boundsPad[0] > 0) maxX += boundsPad[0];
        if (boundsPad[1] < 0) minY += boundsPad[1];
        if (boundsPad[1] > 0) maxY += boundsPad[1];
        return new int[]{minX - 16384, maxY + 16384, maxX + 16384, minY - 16384};
    }

    private static boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (by2 <= ay1 && by1 >= ay2 && bx2 >= ax1 && bx1 <= ax2) return true;
        return false;
    }

    private static boolean pointInBox(int[] p, int[] box) {
        if (p[0] >= box[0] && p[0] <= box[2] && p[1] <= box[1] && p[1] >= box[3]) return true;
        return false;
    }

    private static boolean boxContains(int[] a, int[] b) {
        if (a == null || b == null) return false;
        return rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * A cached box is rebuilt only while active2 is set, so an inactive actor keeps its first box.
     */
    public final void updateBounds(boolean usePoints) {
        if (!active2 && bounds != null) return;
        if (usePoints) this.bounds = computeBounds();
        else this.bounds = getBounds();
    }

    private boolean overlapsBounds(Actor2 other) {
        int[] b = this.bounds, ob = other.bounds;
        if (rectsOverlap(b[0], b[1], b[2], b[3], ob[0], ob[1], ob[2], ob[3])) return true;
        return false;
    }

    /** 计算本帧的场景平移量 (checkA, checkB)。 */
    public static void updatePan() {
        if (Game.paused) return;
        checkingA = Game.phase == 0 && scoreK == 1 && bestScore > scoreL;
        Actor2 first = (Actor2) Game.actors.elementAt(0);
        int dx = first.pos[0] - anchorX, dy = first.pos[1] - anchorY;
        // In phase 2 there is no vertical follow.
        if (Game.phase == 2) dy = 0;
        if (!checkingA) {
            accumAngle = 0;
            checkD = 0;
            checkA = -dx;
            checkB = -dy;
            if (Game.stage == 0 && Game.keys[10] == 1) checkB = 0;
            return;
        }
        checkF = FixedMath.fixedMul(fuel, FixedMath.fixedSub(bestScore, scoreL));
        int boostDelta = FixedMath.intToFixed(Math.abs(Game.keys[0])) - scoreL;
        if (Game.stage == 4) {
            boostDelta = FixedMath.intToFixed(Math.abs(Game.keys[1])) - scoreL;
        }
        // boostDelta can be zero; what fixedDiv does then is up to FixedMath.
        checkF = FixedMath.fixedDiv(checkF, boostDelta);
        accumAngle += accel + checkF;
        checkD = FixedMath.stepToward(checkD, 2048, boostAmount);
        int cosX = FixedMath.cosIndex(accumAngle);
        int absSin = Math.abs(FixedMath.sineTableAt(accumAngle));
        int fixedX = FixedMath.longToFixedInt((long) cosX * checkD);
        int fixedYRaw = FixedMath.longToFixedInt((long) absSin * checkD) - checkD;
        // The vertical swing is a quarter of the raw value.
        int fixedY = fixedYRaw >> 2;
        checkA = fixedX - dx;
        checkB = fixedY - dy;
        if (Game.stage == 0 && Game.keys[10] == 1) checkB = 0;
        // The key press and the flag happen only once per run, because checkingB is never cleared
        // here.
        if (Game.lastKey == 55 && !checkingB && boostAmount >= 2048) {
            Game.pressKey(10);
            checkingB = true;
        }
    }

    /** 返回零偏移。 */
    public static int[] zeroOffset() {
        return new int[]{0, 0};
    }

    /** 将本帧的平移量应用到场景中的点和实体上。 */
    public static void applyScroll() {
        // Nothing to move when there is no pan and no bestCount shift.
        if (checkA == 0 && checkB == 0 && bestCount == 0) return ;
        if ((Game.stage != 0 || Game.keys[10] != 1) && Scene.pointA != null) {
            Scene.pointA[0] += checkA;
            Scene.pointA[1] += checkB;
            Scene.pointB[0] += checkA;
            Scene.pointB[1] += checkB;
            Game.focus.offsetX += checkA;
            Game.focus.offsetY += checkB;
        }
        boolean translated = false;
        if (Game.leader != null && Game.leader.active2) {
            if (Game.leader != null && Game.leader.state != 0) {
                Game.leader.pos[0] += checkA;
                Game.leader.pos[1] += checkB;
                if (bestCount != 0) {
                    if (Game.leader.isFlipped()) Game.leader.pos[1] += bestCount;
                    else Game.leader.pos[1] -= bestCount;
                }
                Game.leader.updatePoints();
                Game.leader.bounds = Game.leader.getBounds();
            } else if (Game.leader != null && Game.leader.state == 0) {
                Game.leader.boundsPad[0] = -checkA;
                Game.leader.boundsPad[1] = -checkB;
                if (bestCount != 0) {
                    // bestCount is added or removed depending on isFlipped, the opposite of the
                    // way it is applied to pos.
                    if (Game.leader.isFlipped()) Game.leader.boundsPad[1] -= bestCount;
                    else Game.leader.boundsPad[1] += bestCount;
                }
                Game.leader.normalizeOffset();
                Game.leader.collideAll();
                if (canSlide) {
                    Game.leader.pos[0] += checkA;
                    Game.leader.pos[1] += checkB;
                    if (bestCount != 0) {
                        if (Game.leader.isFlipped()) Game.leader.pos[1] += bestCount;
                        else Game.leader.pos[1] -= bestCount;
                    }
                    Game.leader.updatePoints();
                    Game.leader.bounds = Game.leader.getBounds();
                    Game.leader.moveType = 1;
                    Game.leader.edgeA[0] = checkA;
                    Game.leader.edgeA[1] = checkB;
                    translated = true;
                }
            }
        }
        // frameTick and counter collect the largest getMaxY of non-flipped and flipped actors
        // while they are moved.
        frameTick = 0;
        counter = 0;
        for (int i = 0; i < Game.actors.size(); i++) {
            Actor2 le = (Actor2) Game.actors.elementAt(i);
            le.pos[0] += checkA;
            le.pos[1] += checkB;
            boolean upFlag = le.isFlipped();
            if (bestCount != 0) {
                if (upFlag) le.pos[1] += bestCount;
                else le.pos[1] -= bestCount;
            }
            le.updatePoints();
            le.bounds = le.getBounds();
            if (upFlag) counter = Math.max(counter, le.getMaxY());
            else frameTick = Math.max(frameTick, le.getMaxY());
        }
        if (translated) Game.leader.refreshNeighbors();
    }

    /**
     * Tests this actor against one other in both directions: own vertices against the probe copy's
     * edges, then the probe's vertices against this actor. The winner is kept in the static best*
     * fields only when its bestSweep is smaller than bestTime, so bestTime must be reset by the
     * caller before a batch of calls.
     */
    private void trySweepWith(Actor2 other) {
        other.updateBounds(false);
        // Both passes run against the probe copy, not against other, so state changed during the
        // sweep does not touch other; bestTarget still records other itself.
        Actor2.probe.copyFrom(other);
        if (other.active2) {}
        // The probe's padding is zeroed after copying, so its bounds overlap test ignores other's
        // pending pan offset.
        Actor2.probe.boundsPad[1] = 0;
        Actor2.probe.boundsPad[0] = 0;
        if (!overlapsBounds(Actor2.probe)) return;

        // 第一轮：自身对探测体。
        this.captureTrackState(probe);
        // captureTrackState must come before the sweep and restoreTrackState after it, so the
        // sweep's trial moves leave the tracked state as it was.
        this.sweepSegments(probe);
        this.restoreTrackState();
        canSlide = canSlide || Actor2.anyHitS;
        if (Actor2.anyHitS && Actor2.bestTime > Actor2.bestSweep) {
            Actor2.bestTime = Actor2.bestSweep;
            Actor2.bestOffset = Actor2.bestEdge;
            Actor2.bestTarget = other;
            Actor2.bestX = Actor2.bestIdx2;
            Actor2.bestY = Actor2.bestIdx3;
            // bestFlag false means this actor's vertices hit; true (set in the second pass) means
            // the probe's vertices hit this actor.
            Actor2.bestFlag = false;
        }

        // 第二轮：探测体对自身。
        Actor2.probe.captureTrackState(this);
        Actor2.probe.sweepSegments(this);
        Actor2.probe.restoreTrackState();
        canSlide = canSlide || Actor2.anyHitS;
        if (Actor2.anyHitS && Actor2.bestTime > Actor2.bestSweep) {
            Actor2.bestTime = Actor2.bestSweep;
            Actor2.bestOffset = Actor2.bestEdge;
            Actor2.bestTarget = other;
            Actor2.bestX = Actor2.bestIdx2;
            Actor2.bestY = Actor2.bestIdx3;
            Actor2.bestFlag = true;
        }
    }

    /**
     * overallBest starts at MAX_VALUE so the first hit always wins; own bounds are refreshed
     * before the sweep.
     */
    private void resetSweep() {
        Actor2.canMove = false;
        Actor2.bestTarget = null;
        Actor2.overallBest = Integer.MAX_VALUE;
        Actor2.bestFlag = false;
        updateBounds(true);
    }

    /**
     * Resets the sweep results, then sweeps every other actor in allActors and then every entry of
     * actors. When braking is set, the second loop returns at the first entry whose kind is below
     * 14, skipping every later entry.
     */
    private void sweepAll() {
        resetSweep();
        for (int i = 0; i < Game.allActors.size(); i++) {
            Actor2 le = (Actor2) Game.allActors.elementAt(i);
            // Skips itself so an actor is never swept against its own edges.
            if (le.equals(this)) continue;
            sweepPair(le);
        }
        for (int i = 0; i < Game.actors.size(); i++) {
            Actor2 le = (Actor2) Game.actors.elementAt(i);
            if (Actor2.braking && le.kind < 14) return;
            sweepPair(le);
        }
    }

    /**
     * Returns start minus from if start, or start shifted by 2097152 either way, lies within
     * from..from+span. Example: start 2097000, from 0, span 8192: only start minus 2097152, which
     * is -152, falls in range only if span is negative, so the result is 0 unless one of the three
     * checks passes. Returns 0 when none match.
     */
    private static int axisDelta(int start, int from, int span) {
        int end = from + span;
        if (FixedMath.isWithin(start, from, end)) return start - from;
        if (FixedMath.isWithin(start + 2097152, from, end)) return start + 2097152 - from;
        if (FixedMath.isWithin(start - 2097152, from, end)) return (start - 2097152) - from;
        return 0;
    }

    private static int[] rotateVector(int[] angle, int scale, int[] ref) {
        int[] dir = FixedMath.vectorBetween(ref, angle);
        int len = FixedMath.vectorLength(dir);
        int[] rotated = FixedMath.perpendicularLeft(dir);
        FixedMath.normalize(rotated);
        FixedMath.scaleInPlace(rotated, FixedMath.fixedDiv(FixedMath.fixedMul(scale, len), 2097152));
        return rotated;
    }

    private int[] computeRotated(int[] angle, int scale, int[] ref) {
        int[] result = FixedMath.cloneVector(vel);
        FixedMath.addVector(result, rotateVector(angle, scale, ref));
        return result;
    }

    /**
     * Rounds value away from zero, moves one step toward zero, then adds or subtracts 2047,
     * clamped so it never passes limit. Callers pass limit 0, so repeated calls shrink the value
     * toward zero and stop there.
     */
    private static int stepAngle(int value, boolean up, int limit) {
        int i2 = FixedMath.roundFixedAway(value);
        int b1 = FixedMath.intToFixed(i2 + (up ? -1 : 1));
        int stepped = b1 + (up ? 2047 : -2047);
        if (up && stepped < limit) stepped = limit;
        if (!up && stepped > limit) stepped = limit;
        return stepped;
    }

    /**
     * Shrinks value toward zero until the target point is no longer behind the edge from is to
     * is1. Zero input returns at once, and the loop also stops on reaching zero, so it always
     * ends.
     */
    private int scaleSweep(int value, int i1, int[] is, int[] is1) {
        if (value == 0) return value;
        Object marker = null;
        while (isBehindLocal(computeTargetLocal(value, i1), is, is1)) {
            value = stepAngle(value, value > 0, 0);
            if (value == 0) break;
        }
        return value;
    }

    /**
     * Like scaleSweep, but moves other along its track for each trial and puts it back with
     * resetToAnchor, so other ends where it started.
     */
    private int stepTransfer(int value, int[] is, Actor2 other, int i1) {
        if (value == 0) return value;
        for (;;) {
            other.moveAlongLeader(value);
            int[] is1 = other.pointAt(i1);
            int[] is2 = other.nextPoint(i1);
            other.resetToAnchor();
            if (!isBehindLocal(is, is1, is2)) return value;
            value = stepAngle(value, value > 0, 0);
            if (value == 0) break;
        }
        return value;
    }

    private static int cornerDistance(int[] is, int[] is1, int[] is2) {
        int[] is3 = FixedMath.vectorBetween(is, is1);
        int[] is4 = FixedMath.perpendicularLeft(is3);
        FixedMath.normalize(is4);
        int[] is5 = FixedMath.vectorBetween(is, is2);
        int abs = Math.abs(FixedMath.dotProduct(is5, is4));
        FixedMath.normalize(is3);
        int abs2 = Math.abs(FixedMath.dotProduct(is5, is3));
        return FixedMath.angleOf(abs, abs2);
    }

    private static boolean segmentHits(int[] is, int[] is1, int[] is2) {
        int[] is3 = FixedMath.vectorBetween(is1, is2);
        int[] is4 = FixedMath.perpendicularLeft(is3);
        FixedMath.normalize(is4);
        int[] is5 = FixedMath.vectorBetween(is1, is);
        int d1 = FixedMath.dotProduct(is5, is4);
        if (Math.abs(d1) > 2048) return false;
        int c = FixedMath.vectorLength(is3);
        FixedMath.normalize(is3);
        int d2 = FixedMath.dotProduct(is5, is3);
        if (d2 < 0 || d2 > c) return false;
        return true;
    }

    private static int lineDistance(int[] is, int[] is1, int[] is2) {
        int[] is3 = FixedMath.vectorBetween(is1, is2);
        int[] is4 = FixedMath.perpendicularLeft(is3);
        FixedMath.normalize(is4);
        int[] is5 = FixedMath.vectorBetween(is1, is);
        return Math.abs(FixedMath.dotProduct(is5, is4));
    }

    private static boolean isBetween(int[] is, int[] is1, int[] is2) {
        int[] is3 = FixedMath.vectorBetween(is1, is2);
        if (FixedMath.dotProduct(is3, FixedMath.vectorBetween(is2, is)) > 0) return false;
        if (FixedMath.dotProduct(is3, FixedMath.vectorBetween(is1, is)) < 0) return false;
        return true;
    }

    /**
     * Finds where the sweep around point is crosses the edge i2 of other and writes the smallest
     * signed correction to checkG; frozen tells whether any crossing was found. checkG is
     * MAX_VALUE and frozen false on every early return.
     */
    private void checkSegment(int[] is, int angle, int scale, Actor2 other, int i2) {
        int[] is1 = positionAt(angle);
        int[] is2 = other.pointAt(i2);
        int[] is3 = other.nextPoint(i2);
        checkG = Integer.MAX_VALUE;
        frozen = false;
        // A zero scale or a vertex that sits on the pivot cannot sweep, so there is nothing to
        // test.
        if (scale == 0) return;
        int[] is4 = FixedMath.vectorBetween(is, is1);
        if (is4[0] == 0 && is4[1] == 0) return;
        int[] is5 = FixedMath.vectorBetween(is2, is3);
        int[] is6 = FixedMath.cloneVector(is5);
        FixedMath.normalize(is6);
        FixedMath.addVector(is3, is6);
        FixedMath.multiplyInPlace(is2, is6);
        int[] is7 = FixedMath.perpendicularLeft(is5);
        FixedMath.normalize(is7);
        int d1 = FixedMath.dotProduct(is5, FixedMath.vectorBetween(is, is1));
        // Motion along or toward the edge direction with an absolute scale under 1048576 cannot
        // reach it, so such cases return early.
        if (d1 == 0 && Math.abs(scale) < 1048576) return;
        if ((d1 > 0 && scale > 0) || (d1 < 0 && scale < 0)) {
            if (Math.abs(scale) < 1048576) return;
        }
        int[] is8 = FixedMath.vectorBetween(is2, is);
        int d2 = FixedMath.dotProduct(is8, is7);
        int[] is9 = FixedMath.vectorBetween(is, is1);
        long l = (long) is9[0] * is9[0] + (long) is9[1] * is9[1];
        long l1 = (long) d2 * d2;
        // If the edge's line is farther from the pivot than the vertex radius, the circle never
        // reaches it; l and l1 are long so the squares do not overflow int.
        if (l1 > l) return;
        // The square root gives the half chord; the two crossing points are at d3 plus and minus
        // it along the edge direction.
        int i3 = (int) FixedMath.integerSqrt(l - l1);
        int d3 = FixedMath.dotProduct(is8, is6);
        int[] is10 = FixedMath.cloneVector(is2);
        int[] is11 = FixedMath.cloneVector(is6);
        FixedMath.scaleInPlace(is11, d3 + i3);
        FixedMath.addVector(is10, is11);
        int[] is12 = FixedMath.cloneVector(is2);
        FixedMath.assignVector(is11, is6);
        FixedMath.scaleInPlace(is11, d3 - i3);
        FixedMath.addVector(is12, is11);
        int h1 = FixedMath.angleOf(is4[1], is4[0]);
        int i4;
        int i5;
        // The tested angle range starts a quarter turn of 4096 off the vertex angle and is widened
        // by 8192 in the direction of the scale sign.
        if (scale > 0) {
            i4 = h1 - 4096;
            i5 = scale + 8192;
        } else {
            i4 = h1 + 4096;
            i5 = scale - 8192;
        }
        int f = FixedMath.normalizeAngle(i4);
        boolean b1 = segmentHits(is10, is2, is3);
        int h2;
        int[] is13;
        int c;
        if (b1 && FixedMath.isInRangeWrapped(h2 = FixedMath.angleOf((is13 = FixedMath.vectorBetween(is, is10))[1], is13[0]), f, i5)) {
            frozen = true;
            checkG = axisDelta(h2, f, i5);
            if (!finishedFlag2) checkG = scaleSweep(checkG, angle, is2, is3);
            else checkG = -stepTransfer(-checkG, is1, other, i2);
        }
        boolean b2 = segmentHits(is12, is2, is3);
        int h3;
        int[] is14;
        if (b2 && FixedMath.isInRangeWrapped(h3 = FixedMath.angleOf((is14 = FixedMath.vectorBetween(is, is12))[1], is14[0]), f, i5)) {
            frozen = true;
            c = axisDelta(h3, f, i5);
            int a1 = (!finishedFlag2) ? scaleSweep(c, angle, is2, is3) : -stepTransfer(-c, is1, other, i2);
            // The smaller of the two crossing corrections by absolute value wins.
            if (Math.abs(checkG) > Math.abs(a1)) checkG = a1;
        }
    }

    /**
     * Tests vertex angle against edge i1 of other. The edge runs from vertex i1 to the next one,
     * wrapping to vertex 0 after the last, with each vertex taking two ints after the count in
     * vertices[0]. The result is left in draining and checkH.
     */
    private void checkEdge(int angle, Actor2 other, int i1) {
        Actor2.draining = false;
        int contact = this.contactCount;
        int i2 = 1 + (i1 << 1);
        Actor2.pathX[0] = other.vertices[i2];
        Actor2.pathX[1] = other.vertices[i2 + 1];
        int i3 = (i1 == other.vertices[0] - 1) ? 1 : 1 + ((i1 + 1) << 1);
        Actor2.pathY[0] = other.vertices[i3];
        Actor2.pathY[1] = other.vertices[i3 + 1];
        int[] is = mergeBox(Actor2.pathX, Actor2.pathY);
        if (!rectsOverlap(Actor2.expandedBounds[0], Actor2.expandedBounds[1], Actor2.expandedBounds[2], Actor2.expandedBounds[3],
            is[0], is[1], is[2], is[3])) return;
        checkSegment(direction2, angle, contact, other, i1);
        // A found crossing is kept only if moving by checkG really makes the shapes cross; the
        // actor is reset to its anchor afterwards.
        if (Actor2.frozen) {
            moveAlongLeader(checkG);
            if (!isCrossingLocal(other, i1, this, angle)) Actor2.frozen = false;
            resetToAnchor();
        }
        Actor2.draining = frozen;
        Actor2.checkH = Actor2.checkG;
    }

    /**
     * Writes into the shared static expandedBounds the box a vertex can reach while sweeping: the
     * vertex position plus or minus its distance from direction2, scaled by maxSpeed and the
     * absolute value of i1, plus a fixed margin of 8192.
     */
    private void computeExpanded(int i, int i1) {
        int[] bP = this.direction2;
        int[] pt = positionAt(i);
        int[] diff = FixedMath.vectorBetween(bP, pt);
        int len = FixedMath.vectorLength(diff);
        int scaled = FixedMath.fixedMul(maxSpeed, len);
        int unit = FixedMath.fixedDiv(scaled, 2097152);
        int half = FixedMath.fixedMul(unit, Math.abs(i1));
        Actor2.expandedBounds[0] = pt[0] - half;
        Actor2.expandedBounds[2] = pt[0] + half;
        Actor2.expandedBounds[1] = pt[1] + half;
        Actor2.expandedBounds[3] = pt[1] - half;
        Actor2.expandedBounds[0] -= 8192;
        Actor2.expandedBounds[1] += 8192;
        Actor2.expandedBounds[2] += 8192;
        Actor2.expandedBounds[3] -= 8192;
    }

    /**
     * Keeps in mode the correction with the smallest absolute value over all edges of other, and
     * its edge index in bestIndex2. mode stays MAX_VALUE when nothing hits.
     */
    private void sweepEdge(int i, Actor2 other) {
        Actor2.anyHit = false;
        Actor2.mode = Integer.MAX_VALUE;
        computeExpanded(i, contactCount);
        if (!boxContains(Actor2.expandedBounds, other.bounds)) return;
        int edgeCount = other.getSpanLocal();
        for (int i1 = 0; i1 < edgeCount; i1++) {
            checkEdge(i, other, i1);
            Actor2.anyHit = Actor2.anyHit || Actor2.draining;
            if (Actor2.draining && Math.abs(Actor2.mode) > Math.abs(Actor2.checkH)) {
                Actor2.mode = Actor2.checkH;
                Actor2.bestIndex2 = i1;
            }
        }
    }

    /**
     * Runs sweepEdge for every vertex of this shape and keeps the smallest absolute correction
     * with its vertex and edge indices.
     */
    private void sweepAllEdges(Actor2 other) {
        Actor2.anyHitAll = false;
        Actor2.bestDistAll = Integer.MAX_VALUE;
        int count = shapeTables[kind][0];
        for (int i1 = 0; i1 < count; i1++) {
            sweepEdge(i1, other);
            Actor2.anyHitAll = Actor2.anyHitAll || Actor2.anyHit;
            if (Actor2.anyHit && Math.abs(Actor2.bestDistAll) > Math.abs(Actor2.mode)) {
                Actor2.bestDistAll = Actor2.mode;
                Actor2.bestIndexAll = Actor2.bestIndex2;
                Actor2.bestStepAll = i1;
            }
        }
    }

    /**
     * Prints a message and pushes the actor out by the method that matches moveType: 1 is a
     * translation, 2 is a rotation. Returns true on any overlap, even when moveType is neither.
     */
    private boolean handleCollision(Actor2 other) {
        if (overlaps(other)) {
            if (moveType == 1) {
                System.out.println("Sorry , Translate Transpierce!!");
                snapToRest(other);
            }
            if (moveType == 2) {
                System.out.println("Sorry , Rotate Transpierce!! : " + Game.levelName);
                settleDrift(other);
                height = 0;
            }
            this.collidable = true;
            return true;
        }
        return false;
    }

    /**
     * Two-way sweep against one actor: this actor's vertices against other's edges, then a probe
     * copy of other, given this actor's heading, against this actor. A result replaces the running
     * best only when its absolute value is strictly smaller, so ties keep the earlier target.
     */
    private void sweepPair(Actor2 other) {
        other.updateBounds(true);
        if (!overlapsBounds(other)) return;
        int[] is = getPositionLocal();
        FixedMath.setVector(direction2, is);
        // finishedFlag2 picks the correction in checkSegment: false uses scaleSweep, true uses the
        // negated stepTransfer for the reversed pass.
        Actor2.finishedFlag2 = false;
        sweepAllEdges(other);
        Actor2.canMove = Actor2.canMove || Actor2.anyHitAll;
        if (Actor2.anyHitAll && Math.abs(Actor2.overallBest) > Math.abs(Actor2.bestDistAll)) {
            Actor2.overallBest = Actor2.bestDistAll;
            Actor2.bestTarget = other;
            Actor2.bestSegIdx = Actor2.bestIndexAll;
            Actor2.bestSegEnd = Actor2.bestStepAll;
            Actor2.bestFlag = false;
        }
        // other's anchor position and progress are saved before it is copied into the probe, so
        // resetToAnchor in the second pass returns to this pose.
        FixedMath.assignVector(other.anchorPos, other.pos);
        other.anchorProgress = other.frame2;
        Actor2.probe.copyFrom(other);
        Actor2.probe.copyHeading(this);
        Actor2.finishedFlag2 = true;
        Actor2.probe.sweepAllEdges(this);
        Actor2.canMove = Actor2.canMove || Actor2.anyHitAll;
        if (Actor2.anyHitAll && Math.abs(Actor2.overallBest) > Math.abs(Actor2.bestDistAll)) {
            Actor2.overallBest = Actor2.bestDistAll;
            Actor2.bestTarget = other;
            Actor2.bestSegIdx = Actor2.bestIndexAll;
            Actor2.bestSegEnd = Actor2.bestStepAll;
            Actor2.bestFlag = true;
        }
    }

    /**
     * Finds the nearest contact over every vertex. bestSweep and bestEdge start at 8192, so only
     * contacts nearer than that are recorded.
     */
    private void sweepSegments(Actor2 other) {
        Actor2.anyHitS = false;
        Actor2.bestSweep = 8192;
        Actor2.bestEdge = 8192;
        int count = shapeTables[kind][0];
        for (int i1 = 0; i1 < count; i1++) {
            findContact(i1, other);
            Actor2.anyHitS = Actor2.anyHitS || Actor2.endFlag;
            if (Actor2.endFlag && Actor2.bestSweep > Actor2.bestDist) {
                Actor2.bestSweep = Actor2.bestDist;
                Actor2.bestIdx2 = Actor2.bestIndex3;
                Actor2.bestIdx3 = i1;
                Actor2.bestEdge = Actor2.bestDepth;
            }
        }
    }
}
