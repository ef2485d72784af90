import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Actor2 {
    public int[] pos;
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
    public boolean animating = false;
    public long timer;
    public boolean enabled;
    public boolean active2;
    public int groupId = -1;
    public static int gravity = -16384;
    public static final int frameDelta = FixedMath.intToFixed(50);
    public static final int BORDER_WIDTH = FixedMath.intToFixed(8);
    public static final int SHIFT = FixedMath.intToFixed(6);
    public static final int SNAP_LIMIT = FixedMath.intToFixed(29);
    public static byte[] gearRatios = new byte[]{1, 4, 2, 2, 2, 3, 3, 2, 2, 5, 5, 5, 4, 3};
    public static final int MIN_X = FixedMath.intToFixed(0);
    public static final int MAX_X = FixedMath.intToFixed(240);
    public static boolean flagRaised;
    public static int bestCount;
    public static boolean armed;
    public int state;
    public static long bonusTime;
    public static int groupCount;
    public static int angleDelta;
    public static long elapsedMs;
    public static boolean done;
    public static int elapsed;
    public static boolean ready;
    public static int aiFrames;
    public static int lives;
    public static int baseBoost;
    public static int bonusBoost;
    public static int idleCounter;
    Actor chain;
    public static Actor2 bestRacer;
    public int[] dirVec = new int[]{0, 0};
    public int savedIdx;
    public int moveType;
    public static boolean braking;
    public int direction = 1;
    public int[] boundsPad = new int[]{0, 0};
    public int[] direction2 = new int[]{0, 0};
    public int contactCount;
    private int[] innerForce = new int[]{0, 0};
    public boolean aiming;
    public int[] edgeA = new int[]{0, 0};
    public int[] anchorPos = new int[]{0, 0};
    public int anchorProgress;
    public Actor2 leaderA;
    public Actor2 leaderB;
    public int linkPosA;
    public int linkPosB;
    public int pendingMove;
    public boolean linked;
    private int[] outerForce = new int[]{0, 0};
    public int[] cachedPos = new int[]{0, 0};
    public int cacheTick;
    public static Actor aura;
    public int bodyMin;
    public int bodyMax;
    public static Vector pathList;
    public static int pathLength;
    public static boolean rebuilding;
    public int groundIndex;
    public static int groundLevel;
    public boolean airTime;
    public int fadeTimer;
    public boolean celebrating;
    public int celebrateTimer;
    public static final int SIDE_KICK;
    public static int raceMode;
    public static boolean canSlide;
    public static int bestTime;
    public static Actor2 bestTarget;
    public static boolean bestFlag;
    public static int bestX;
    public static int bestY;
    public int[] bounds;
    public static int anchorX;
    public static int anchorY;
    public static int boostAmount;
    public static boolean anyHit;
    public static int mode;
    public static int overallBest;
    public static int bestSegEnd;
    public static int bestSegIdx;
    public static int[] curveTable;
    public Image image;
    public static Actor2 cacheOwner;
    public int flashTimer;
    public int[] vertices;
    public int level;
    public static final int TRACK_LENGTH;
    public static int bonusDelay;
    public Vector links;
    public MovingBody contact;
    public MovingBody hitB;
    public boolean collidable = true;
    public static boolean flagB;
    public static Actor2 focusPoint;

    /**
     * Builds the net force for this step: gravity by default, nothing in state 0, and in state 2
     * gravity projected along the contact normal plus a resisting force along the surface kept in
     * innerForce for stepPosition.
     */
    private int[] computeForce() {
        int[] force = new int[2];
        FixedMath.setVector(force, 0, gravity);
        if (this.state == 0) {
            FixedMath.setVector(force, 0, 0);
        }
        if (this.state == 2) {
            // Subtracting the projection onto the contact normal leaves only the tangential part
            // of gravity, so the body slides along the surface instead of pushing into it.
            if (this.contact != null && this.contact.isNearby()) {
                int[] proj = FixedMath.cloneVector(this.contact.target);
                FixedMath.scaleInPlace(proj, FixedMath.dotProduct(force, proj));
                FixedMath.multiplyInPlace(force, proj);
                // netMag is the length of the removed normal part; it scales the resisting force
                // so that it grows with how hard gravity presses into the surface.
                int netMag = FixedMath.vectorLength(proj);
                FixedMath.assignVector(proj, this.contact.target);
                // The same normal-part removal is applied to the velocity, so an in-contact body
                // keeps only its motion along the surface.
                FixedMath.scaleInPlace(proj, FixedMath.dotProduct(this.vel, proj));
                FixedMath.multiplyInPlace(this.vel, proj);
                // The resisting force points against the current motion; with zero velocity it
                // points against the sliding force instead, so a body at rest still resists
                // starting to slide.
                if (FixedMath.vectorLength(this.vel) != 0) {
                    FixedMath.assignVector(this.innerForce, this.vel);
                } else {
                    FixedMath.assignVector(this.innerForce, force);
                }
                FixedMath.normalize(this.innerForce);
                FixedMath.negate(this.innerForce);
                FixedMath.scaleInPlace(this.innerForce, netMag);
                // A single link touching on side 1 while not aiming gets the smaller factor (1638
                // against 10240), so that case resists sliding far less.
                if (this.aiming || this.links.size() != 1 || this.contact.side != 1) {
                    FixedMath.scaleInPlace(this.innerForce, 10240);
                } else {
                    FixedMath.scaleInPlace(this.innerForce, 1638);
                }
                if (this.contact.rightRail.active) {
                    // An active right rail scales the resistance by depth / 100 in fixed point, so
                    // depth 50 gives 2048, half strength.
                    FixedMath.scaleInPlace(this.innerForce, 4096 * this.contact.rightRail.depth / 100);
                }
                if (this.contact.rightRail.grounded) {
                    FixedMath.scaleInPlace(this.innerForce, 819);
                }
            } else if (this.links.size() > 0 && (this.contact == null || this.contact.target[1] > 0 || this.links.size() != 1)) {
                this.innerForce[1] = 0;
                this.innerForce[0] = 0;
                FixedMath.setVector(force, 0, 0);
            } else {
                this.innerForce[1] = 0;
                this.innerForce[0] = 0;
                FixedMath.setVector(force, 0, gravity);
            }
        }
        // A linked body in state 0 gets no vertical force while idleCounter is positive.
        if (this.hasLinks() && this.state == 0 && idleCounter > 0) {
            force[1] = 0;
        }
        return force;
    }

    /**
     * Returns the new velocity and does not write it back; dt is in milliseconds, hence the
     * division by 1000 after the fixed-point multiply.
     */
    private int[] stepPosition(int dt) {
        int[] force = this.computeForce();
        int[] accel = new int[2];
        accel[0] = FixedMath.fixedMul(dt, force[0]) / 1000;
        if (this.state == 0) {
        }
        accel[1] = FixedMath.fixedMul(dt, force[1]) / 1000;
        int[] newVel = new int[2];
        FixedMath.assignVector(newVel, this.vel);
        FixedMath.addVector(newVel, accel);
        // Resistance applies only while the new velocity still runs against innerForce, so it can
        // slow the body but never push it backwards.
        if (this.state == 2 && FixedMath.dotProduct(newVel, this.innerForce) < 0) {
            int oldX = newVel[0];
            int oldY = newVel[1];
            accel[0] = FixedMath.fixedMul(dt, this.innerForce[0]) / 1000;
            accel[1] = FixedMath.fixedMul(dt, this.innerForce[1]) / 1000;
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
     * curveTable to the new position and advances frame2 by dt.
     */
    private int[] applyDelta(int[] delta, int dt) {
        int[] orient = FixedMath.vectorBetween(delta, this.pos);
        this.rotateOffset(orient[0], orient[1], dt);
        FixedMath.assignVector(this.pos, delta);
        FixedMath.addVector(this.pos, curveTable);
        this.frame2 += dt;
        return this.pos;
    }

    /**
     * Copies state from a2 while giving this actor its own vertices and bounds arrays; leaderA and
     * leaderB stay shared references.
     */
    public final void copyFrom(Actor2 a2) {
        FixedMath.assignVector(this.vel, a2.vel);
        FixedMath.assignVector(this.pos, a2.pos);
        this.frame2 = a2.frame2;
        this.colorIndex = a2.colorIndex;
        this.brake = a2.brake;
        this.height = a2.height;
        this.kind = a2.kind;
        this.level = a2.level;
        this.direction = a2.direction;
        this.active2 = a2.active2;
        // A zero first vertex means a2's points were never computed, so they are built before
        // copying.
        if (a2.vertices[0] == 0) {
            a2.updatePoints();
        }
        // The vertex count comes from the shape table of the newly copied kind, so kind must be
        // assigned before this line.
        this.vertices = new int[shapeTables[this.kind].length];
        System.arraycopy(a2.vertices, 0, this.vertices, 0, this.vertices.length);
        FixedMath.assignVector(this.pos, a2.pos);
        if (a2.bounds != null) {
            this.bounds = new int[4];
            System.arraycopy(a2.bounds, 0, this.bounds, 0, 4);
        } else {
            this.bounds = null;
        }
        this.color = a2.color;
        this.boost = a2.boost;
        this.enabled = a2.enabled;
        this.leaderA = a2.leaderA;
        this.leaderB = a2.leaderB;
        this.linkPosA = a2.linkPosA;
        this.linkPosB = a2.linkPosB;
        this.pendingMove = a2.pendingMove;
        this.linked = a2.linked;
        FixedMath.assignVector(this.anchorPos, a2.anchorPos);
        this.anchorProgress = a2.anchorProgress;
        FixedMath.assignVector(this.edgeA, a2.edgeA);
        this.moveType = a2.moveType;
        this.groupId = a2.groupId;
    }

    /**
     * Backs the actor out along edgeA one unit at a time until it no longer overlaps other.
     */
    private void snapToRest(Actor2 other) {
        if (this.edgeA[0] == 0 && this.edgeA[1] == 0) {
            return;
        }
        int[] target = FixedMath.cloneVector(this.edgeA);
        int mag = FixedMath.vectorLength(target);
        FixedMath.normalize(target);
        // The step count is the length rounded, plus one when there is a fractional remainder; for
        // example a length of 2.5 units (10240) gives 3 steps.
        int steps = FixedMath.roundFixed(mag);
        if (mag % 4096 != 0) {
            ++steps;
        }
        int i = 0;
        // step while still overlapping; when the steps run out, fall back to the saved position
        do {
            if (i >= steps - 1) {
                FixedMath.assignVector(this.pos, this.dirVec);
                this.frame2 = this.savedIdx;
                this.edgeA[1] = 0;
                this.edgeA[0] = 0;
                return;
            }
            FixedMath.multiplyInPlace(this.pos, target);
            FixedMath.multiplyInPlace(this.edgeA, target);
            this.updatePoints();
            ++i;
        } while (this.overlaps(other));
    }

    /**
     * Clamping keeps x within MIN_X..MAX_X around the camera, but only for unlinked actors in
     * state 0 that were already inside, or in any case in game mode 2.
     */
    private void clampToBounds(int[] delta) {
        // Whether the actor was out of range is recorded before the move, so one that started
        // outside is not snapped back in.
        boolean old = this.pos[0] < MIN_X || this.pos[0] > MAX_X;
        FixedMath.addVector(this.pos, delta);
        if ((!old || 2 == Game.gameMode) && 0 == this.state && !this.hasLinks()) {
            if (this.pos[0] < MIN_X + Game.cameraOffset) {
                this.pos[0] = MIN_X + Game.cameraOffset;
            }
            if (this.pos[0] > MAX_X + Game.cameraOffset) {
                this.pos[0] = MAX_X + Game.cameraOffset;
            }
        }
    }

    /**
     * The order matters: offset clamp, then the move by boundsPad, then the velocity update; the
     * move is remembered in edgeA so snapToRest can undo it.
     */
    private void advanceTrack(int dt) {
        this.clampOffset(dt);
        this.clampToBounds(this.boundsPad);
        this.vel = this.stepPosition(dt);
        FixedMath.assignVector(this.edgeA, this.boundsPad);
    }

    private void applyTurn(int dt) {
        this.adjustDirection(dt);
        int s = this.computeSpeed(dt);
        this.contactCount = overallBest;
        if (bestFlag) {
            this.contactCount = -this.contactCount;
        }
        this.linkTo(this.contactCount);
        this.height = s;
    }

    /**
     * Undoes pendingMove in unit steps against its sign until the overlap with other ends; with
     * less than one unit left, it falls back to the anchor position.
     */
    private void settleDrift(Actor2 other) {
        if (this.pendingMove == 0) {
            return;
        }
        int step = 4096;
        if (this.pendingMove > 0) {
            step = -4096;
        }
        do {
            if (Math.abs(this.pendingMove) < 4096) {
                FixedMath.assignVector(this.pos, this.anchorPos);
                this.frame2 = this.anchorProgress;
                this.pendingMove = 0;
                return;
            }
            this.moveAlongLink(step);
            this.pendingMove += step;
            this.updatePoints();
            other.updatePoints();
        } while (this.overlaps(other));
    }

    /**
     * Places this actor at linkA's vertex posA; in the low-resolution case it adds the drift of
     * that vertex caused by the move, otherwise it pushes along linkB's segment normal until the
     * vertex is on the positive side.
     */
    private void interpolateLink(Actor2 linkA, Actor2 linkB, int posA, int posB, boolean lowRes, int offset) {
        int[] entry = linkA.positionAt(posA);
        this.applyDelta(entry, offset);
        if (lowRes) {
            int[] moved = linkA.positionAt(posA);
            int[] shift = FixedMath.vectorBetween(moved, entry);
            FixedMath.addVector(this.pos, shift);
            return;
        }
        int[] anchor = linkA.positionAt(posA);
        int[] segStart = linkB.pointAt(posB);
        int[] segEnd = linkB.nextPoint(posB);
        int[] normal = FixedMath.perpendicularLeft(FixedMath.vectorBetween(segStart, segEnd));
        FixedMath.normalize(normal);
        // The segment is re-read from linkB on every pass; this loop only ends once sideOfSegment
        // turns positive.
        for (; sideOfSegment(anchor, segStart, segEnd) <= 0; segStart = linkB.pointAt(posB), segEnd = linkB.nextPoint(posB)) {
            FixedMath.multiplyInPlace(this.pos, normal);
        }
    }

    private void moveAlongLink(int delta) {
        if (this.linked) {
            this.interpolateLink(this.leaderA, this.leaderB, this.linkPosA, this.linkPosB, this.leaderA.equals(this), delta);
        } else {
            this.frame2 += delta;
        }
    }

    private void resetToAnchor() {
        FixedMath.assignVector(this.pos, this.anchorPos);
        this.frame2 = this.anchorProgress;
    }

    private void moveAlongLeader(int delta) {
        if (this.hitB != null) {
            Actor2 obj = this.hitB.getPrimaryRail();
            Actor2 other = this.hitB.getSecondaryRail();
            int objIndex = this.hitB.getFirstIndex();
            int otherIndex = this.hitB.getSecondIndex();
            if (delta != 0) {
                this.interpolateLink(obj, other, objIndex, otherIndex, obj.equals(this), delta);
            }
        } else {
            this.frame2 += delta;
        }
    }

    /**
     * Records the rail pair and indices from hitB so later moves can follow the same link; with no
     * hit it just advances frame2.
     */
    private void linkTo(int delta) {
        this.linked = false;
        if (this.hitB != null) {
            Actor2 obj = this.hitB.getPrimaryRail();
            Actor2 other = this.hitB.getSecondaryRail();
            int objIndex = this.hitB.getFirstIndex();
            int otherIndex = this.hitB.getSecondIndex();
            this.linked = true;
            this.leaderA = obj;
            this.leaderB = other;
            this.linkPosA = objIndex;
            this.linkPosB = otherIndex;
            if (delta != 0) {
                this.interpolateLink(obj, other, objIndex, otherIndex, obj.equals(this), delta);
            }
        } else {
            this.linked = false;
            this.frame2 += delta;
        }
        // pendingMove keeps the applied delta so settleDrift can take it back.
        this.pendingMove = delta;
    }

    private void applySlide(int dt) {
        this.adjustDirection(dt);
        int speed = 0;
        int s = this.computeSpeed(dt);
        this.linkTo(this.contactCount);
        this.height = s;
    }

    private void restoreTrackState() {
        FixedMath.assignVector(this.boundsPad, this.outerForce);
    }

    private void captureTrackState(Actor2 other) {
        FixedMath.assignVector(this.outerForce, this.boundsPad);
        FixedMath.multiplyInPlace(this.boundsPad, other.boundsPad);
    }

    private void copyHeading(Actor2 other) {
        int[] a1 = other.getPosition();
        FixedMath.copyVector(this.direction2, a1);
        this.contactCount = -other.contactCount;
    }

    private void collideWith(Actor2 other, boolean record) {
        this.collidable = true;
        if (!other.active2) {
            this.resolveCollision(other, record);
        }
    }

    /**
     * Vertices are rebuilt only when empty or when frame2 or pos changed since the last cache;
     * vertex i lives at offsets 2i+1 and 2i+2.
     */
    public final int[] positionAt(int i) {
        if (this.vertices[0] == 0 || this.cacheTick != this.frame2 || this.pos[0] != this.cachedPos[0] || this.pos[1] != this.cachedPos[1]) {
            this.updatePoints();
            FixedMath.assignVector(this.cachedPos, this.pos);
            this.cacheTick = this.frame2;
        }
        return new int[]{this.vertices[(i << 1) + 1], this.vertices[(i << 1) + 2]};
    }

    private boolean overlaps2(Actor2 other) {
        Actor2 a1 = bestFlag ? this : other;
        Actor2 a2 = bestFlag ? other : this;
        return isCrossing(a1, bestSegIdx, a2, bestSegEnd);
    }

    /**
     * Resolves a hit on the chosen segment pair: records a MovingBody link, splits velocity into
     * normal and tangential parts, and damps both by 409/4096 (about 0.1).
     */
    private void resolveCollision(Actor2 other, boolean overlapping) {
        int[] postL = this.getPosition();
        // bestFlag decides whose edge supplies the normal; with the roles swapped, the stored
        // normal is negated so it still points the same way relative to this actor.
        Actor2 a1 = bestFlag ? this : other;
        Actor2 a2 = bestFlag ? other : this;
        int segIdx = overlapping ? bestSegIdx : bestX;
        int segEnd = overlapping ? bestSegEnd : bestY;
        int[] p1 = a1.pointAt(segIdx);
        int[] p2 = a1.nextPoint(segIdx);
        int[] segment = FixedMath.vectorBetween(p1, p2);
        int[] normal = FixedMath.perpendicularLeft(segment);
        FixedMath.normalize(normal);
        int[] normal2 = FixedMath.cloneVector(normal);
        if (bestFlag) {
            FixedMath.negate(normal2);
        }
        MovingBody link = new MovingBody();
        link.target = normal2;
        link.rightRail = other;
        link.leftRail = this;
        if (overlapping) {
            link.rangeEnd = bestFlag ? bestSegEnd : bestSegIdx;
        } else {
            link.rangeEnd = bestFlag ? bestY : bestX;
        }
        link.side = bestFlag ? 1 : 0;
        if (overlapping) {
            link.rangeStart = !bestFlag ? bestSegEnd : bestSegIdx;
        } else {
            link.rangeStart = !bestFlag ? bestY : bestX;
        }
        this.addLink(link);
        int[] pv = a2.positionAt(segEnd);
        int[] rotated = this.computeRotated(pv, this.height, postL);
        int mag = FixedMath.dotProduct(rotated, normal);
        int[] normalPart = FixedMath.cloneVector(normal);
        FixedMath.scaleInPlace(normalPart, mag);
        int[] bounce = FixedMath.cloneVector(normalPart);
        int[] rv = FixedMath.vectorBetween(bounce, this.vel);
        FixedMath.negate(bounce);
        int[] bounceCheck = FixedMath.cloneVector(bounce);
        FixedMath.multiplyInPlace(bounceCheck, normalPart);
        FixedMath.scaleInPlace(bounce, 409);
        FixedMath.scaleInPlace(rv, 409);
        int[] slide = FixedMath.cloneVector(bounce);
        FixedMath.multiplyInPlace(slide, normalPart);
        FixedMath.assignVector(this.vel, rv);
        FixedMath.addVector(this.vel, bounce);
        int[] rv2 = a2.nextPoint(segEnd);
        int[] edge = FixedMath.vectorBetween(pv, rv2);
        // The cross-multiply test checks whether the contact edge is parallel to the hit segment;
        // a flat contact along an edge produces no spin unless an end point of the segment lies on
        // it.
        boolean iVar1 = segment[1] * edge[0] == segment[0] * edge[1];
        if (!iVar1) {
            rv2 = a2.pointAt(segEnd - 1);
            int[] prevEdge = FixedMath.vectorBetween(pv, rv2);
            iVar1 = segment[1] * prevEdge[0] == segment[0] * prevEdge[1];
        }
        if (iVar1) {
            if (isBetween(p1, pv, rv2)) {
                iVar1 = false;
            } else if (isBetween(p2, pv, rv2)) {
                iVar1 = false;
            }
        }
        int[] lever = FixedMath.vectorBetween(postL, pv);
        int cross = FixedMath.crossProduct(lever, slide);
        FixedMath.vectorLength(lever);
        int spin = scaleAngle(FixedMath.fixedDiv(cross, this.maxStep()));
        // Spin is damped when the contact torque opposes the current rotation or there is none;
        // otherwise it is added only if the contact lies on the same horizontal side as the
        // movement.
        boolean iVar3 = cross < 0 && this.height > 0 || cross > 0 && this.height < 0 || this.height == 0;
        if (iVar1) {
            spin = 0;
        }
        boolean iVar4 = this.isSplit();
        if (iVar3) {
            if (!iVar4) {
                this.height = FixedMath.fixedMul(this.height, 409);
            }
        } else {
            int[] toPos = FixedMath.vectorBetween(postL, this.pos);
            int[] toContact = FixedMath.vectorBetween(pv, this.pos);
            boolean iVar5 = FixedMath.fixedMul(toPos[0], toContact[0]) >= 0;
            if (iVar5) {
                int add = FixedMath.fixedMul(spin, 409);
                this.height += add;
            } else {
                this.height = FixedMath.fixedMul(this.height, 409);
            }
        }
        // Rotation under 2 units (8192) is dropped to zero so that resting bodies stop spinning.
        if (Math.abs(this.height) < 8192) {
            this.height = 0;
        }
        int i = FixedMath.dotProduct(this.vel, normal);
        if (this.colorIndex >= 4 && !this.locked && !other.active && aura == null) {
            aura = Game.spawnEffect(11, pv[0], pv[1], 2, 0);
        }
        if (Math.abs(i) > 4096 && aura == null) {
            aura = Game.spawnEffect(0, pv[0], pv[1], 2, 0);
            Game.spawnEffect(0 + FixedMath.lcgInRange(1, 2), pv[0], pv[1], 2, 0);
        }
        // A slow hit (normal speed under 10 units) turns a state 1 body into resting contact,
        // state 2.
        if (this.state == 1 && Math.abs(i) < 40960) {
            this.state = 2;
        }
    }

    /**
     * Counts milliseconds while the actor stays within a small squared distance of dirVec; after
     * 2000 ms it captures its bounds and reports a stall.
     */
    private boolean updateStall() {
        if (this.state == 0) {
            this.bodyMax = 0;
            return false;
        }
        int[] orig = new int[2];
        FixedMath.assignVector(orig, this.pos);
        int[] s1 = FixedMath.vectorBetween(orig, this.dirVec);
        int len = FixedMath.squaredLength(s1);
        if (len > 2048 && this.pos[1] > 0) {
            this.bodyMin = 0;
            FixedMath.assignVector(this.dirVec, this.pos);
        } else {
            this.bodyMax = (int)((long)this.bodyMax + Game.frameTime);
        }
        if (this.bodyMax >= 2000) {
            this.bounds = this.getBounds();
            return true;
        }
        return false;
    }

    /**
     * Same idea as updateStall with a tighter radius and a 500 ms limit, applied only with links
     * and maxDelta above 1.
     */
    private boolean updateIdle(int maxDelta) {
        if (this.state == 0) {
            this.bodyMin = 0;
            return false;
        }
        if (this.links != null && maxDelta > 1) {
            int[] orig = new int[2];
            FixedMath.assignVector(orig, this.pos);
            int[] s1 = FixedMath.vectorBetween(orig, this.dirVec);
            int len = FixedMath.squaredLength(s1);
            if (len > 1024) {
                this.bodyMin = 0;
                FixedMath.assignVector(this.dirVec, this.pos);
            } else {
                this.bodyMin = (int)((long)this.bodyMin + Game.frameTime);
            }
            if (this.bodyMin >= 500) {
                this.bounds = this.getBounds();
                return true;
            }
            return false;
        }
        this.bodyMin = 0;
        return false;
    }

    /**
     * Works out the balance offset of the leader from its hold points and sets groundLevel and
     * boostAmount; returns true and fills pathList once the offset reaches SNAP_LIMIT.
     */
    public static boolean selectWinners() {
        int leaderBounds;
        int startShift;
        if (0 == Game.gameMode && Game.unlocks[15] == 3) {
            return false;
        }
        if (Game.paused) {
            return false;
        }
        if (bestRacer == null) {
            Actor2.findLeader();
        }
        Actor2 leader = Game.player;
        if (leader == null || leader.links == null || leader.links.size() <= 0) {
            leader = bestRacer;
        }
        if (!Game.soloPlay || Game.racers.size() <= 1) {
            if (leader != null && leader.links != null && leader.links.size() > 0) {
                int maxGroup;
                int count = leader.links.size();
                int groundSum = 0;
                int minLegSense = Integer.MAX_VALUE;
                int maxLegSense = Integer.MIN_VALUE;
                for (int i = 0; i < count; ++i) {
                    int j;
                    MovingBody holdLink = (MovingBody)leader.links.elementAt(i);
                    groundSum += holdLink.rightRail.groundIndex;
                    if (holdLink.rightRail.links == null || holdLink.rightRail.links.size() <= 0 || holdLink.rightRail.kind >= 14) {
                        maxLegSense = minLegSense = leader.pos[0];
                        groundSum = 0;
                        break;
                    }
                    for (j = 0; j < holdLink.rightRail.links.size(); ++j) {
                        MovingBody ml = (MovingBody)holdLink.rightRail.links.elementAt(j);
                        int[] pp = ml.getPosition();
                        if (minLegSense > pp[0]) {
                            minLegSense = pp[0];
                        }
                        if (maxLegSense < pp[0]) {
                            maxLegSense = pp[0];
                        }
                    }
                }
                // trunkSense is the leader's x minus the midpoint of all leg positions; the
                // average ground index plus this offset weighted by the gear ratio of its kind
                // gives the lean.
                int trunkSense = leader.pos[0] - (maxLegSense + minLegSense >> 1);
                leader.groundIndex = groundSum / count + trunkSense * (int)gearRatios[leader.kind] / 2;
                // This uses bestRacer without a null check, so findLeader must leave it set when
                // the leader has links.
                if ((maxGroup = leader.getMaxY()) < bestRacer.getMaxY()) {
                    return false;
                }
            } else {
                groundLevel = 524288;
                return false;
            }
        } else {
            leader.groundIndex = FixedMath.fixedMul(- SNAP_LIMIT - 24576, SHIFT);
        }
        if (Game.soloPlay) {
            leader.groundIndex = FixedMath.fixedMul(- SNAP_LIMIT - 24576, SHIFT);
        }
        int groundDir = FixedMath.fixedDiv(leader.groundIndex, SHIFT);
        int groundShift = FixedMath.fixedDiv(FixedMath.fixedMul(Math.abs(groundDir), 524288), SNAP_LIMIT);
        // groundLevel is centred on 524288 and shifted against the lean direction, in proportion
        // to the lean over SNAP_LIMIT.
        Actor2.groundLevel = (groundDir > 0 ? - groundShift : groundShift) + 524288;
        // Near full lean the boost is 1.25 times baseBoost; at moderate lean it is baseBoost;
        // below that it scales linearly with the offset.
        if ((leaderBounds = Math.abs(groundLevel - 524288)) > 524286) {
            Actor2.boostAmount = baseBoost + (baseBoost >> 2);
        } else if (leaderBounds > 407778) {
            Actor2.boostAmount = baseBoost;
        } else {
            Actor2.boostAmount = FixedMath.fixedMul(baseBoost, leaderBounds);
            Actor2.boostAmount = FixedMath.fixedDiv(boostAmount, 262143);
        }
        Actor2.boostAmount += bonusBoost;
        if (Math.abs(groundDir) >= SNAP_LIMIT) {
            pathList.removeAllElements();
            pathList.addElement(leader);
            ++pathLength;
            for (startShift = 0; startShift < Game.racers.size(); ++startShift) {
                Actor2 ai = (Actor2)Game.racers.elementAt(startShift);
                if (ai.kind >= 14 || ai.active) continue;
                pathList.addElement(ai);
                ++pathLength;
            }
            raceMode = 1;
            if (Game.soloPlay) {
                Actor2.groundLevel = 524288;
            }
            return true;
        }
        return false;
    }

    /**
     * Animates every entry in pathList and, once every timer has run out (done cleared), removes
     * them, shows the results screen, and resets the race state before selecting again.
     */
    public static void advanceRace() {
        int i;
        int mul;
        int dist = Game.viewWidth * 3 / 5;
        for (i = 0; i < pathList.size(); ++i) {
            Actor2 cursor = (Actor2)pathList.elementAt(i);
            if (i == 0) {
                focusPoint = cursor;
            }
            if (null != cursor.chain && 0 != cursor.chain.state) {
                cursor.chain.state = 0;
                Game.spawnEffect(0, cursor.pos[0], cursor.pos[1], 2, 0);
                Game.spawnEffect(0 + FixedMath.lcgInRange(1, 2), cursor.pos[0], cursor.pos[1], 2, 0);
            }
            cursor.image = null;
            cursor.active2 = true;
            cursor.flashTimer = 0;
            if (1 == raceMode) {
                cursor.celebrating = true;
                if (cursor.celebrateTimer <= 0) {
                    cursor.celebrateTimer = 160;
                } else {
                    cursor.celebrateTimer = (int)((long)cursor.celebrateTimer - 160L * Game.frameTime / 1000L);
                    if (cursor.celebrateTimer <= 0) {
                        done = false;
                    }
                }
                // Spreads the entries over the path: entry i gets (i+1)/pathLength of 699050, so
                // with 3 entries the first gets 233016.
                mul = 699050 * (i + 1) / pathLength;
                int tmp = FixedMath.fixedMul(dist, mul) / 1000;
                if (!rebuilding) {
                    tmp = - tmp;
                }
                cursor.vel[0] = rebuilding ? - SIDE_KICK : SIDE_KICK ;
                cursor.vel[1] = cursor.vel[1] + FixedMath.fixedMul(dist, gravity) / 1000;
                cursor.pos[0] = cursor.pos[0] + FixedMath.fixedMul(dist, cursor.vel[0]) / 1000;
                cursor.pos[1] = cursor.pos[1] + FixedMath.fixedMul(dist, cursor.vel[1]) / 1000;
                cursor.frame2 += tmp;
            } else if (raceMode == 0) {
                cursor.airTime = true;
                if (cursor.fadeTimer <= 0) {
                    cursor.fadeTimer = 4096;
                } else {
                    cursor.fadeTimer = (int)((long)cursor.fadeTimer - 4096L * Game.frameTime * 2L / 1000L);
                    if (cursor.fadeTimer <= 0) {
                        done = false;
                    }
                }
            }
            // Stops at pathLength entries even if pathList holds more.
            if (i == pathLength - 1) break;
        }
        if (done) {
            return;
        }
        cacheOwner = null;
        if (Game.soloPlay) {
            Game.showScreen(43);
        } else if (raceMode == 1 && pathLength > 1) {
            if (Game.gameMode != 2) {
                Game.resultState = 1;
                Game.resultTimer = 1500;
            }
            if (Game.gameMode == 0 && Game.unlocks[10] == 1) {
                Game.showScreen(70);
            } else {
                Game.showScreen(64);
            }
        }
        for (i = 0; i < pathList.size(); ++i) {
            Actor2 a1 = (Actor2)pathList.elementAt(i);
            // An actor is removed from actors only if it was not in racers.
            if (!Game.racers.removeElement(a1)) {
                Game.actors.removeElement(a1);
            }
            if (!ready) {
                Actor2.detachFromGroup(a1);
            }
            if (i == pathLength - 1) break;
        }
        Actor2.findLeader();
        if (pathLength > 1 && 0 == Game.gameMode && !(Game.unlocks[10] == 1)) {
            Actor2 a1 = (Actor2)Game.standings.elementAt(0);
            a1.pos[0] = Actor2.anchorX;
            a1.pos[1] = Actor2.anchorY;
            a1.updatePoints();
            a1.bounds = a1.getBounds();
        }
        pathList.removeAllElements();
        Actor2.pathLength = 0;
        Actor2.raceMode = 0;
        Actor2.selectWinners();
        if (!ready) {
            focusPoint = Game.player;
            flagB = true;
        }
    }

    private void resetRaceState() {
        Actor2.canSlide = false;
        Actor2.bestTarget = null;
        Actor2.bestTime = 8192;
        Actor2.bestFlag = false;
        this.updateBounds(false);
    }

    /**
     * Resets the best-hit search, then sweeps against every other actor and then against the
     * racers; under braking, the racer pass stops at the first racer of kind below 14.
     */
    private void collideAll() {
        int j;
        this.resetRaceState();
        for (j = 0; j < Game.actors.size(); ++j) {
            Actor2 a1 = (Actor2)Game.actors.elementAt(j);
            if (a1.equals(this)) continue;
            this.trySweepWith(a1);
        }
        for (j = 0; j < Game.racers.size(); ++j) {
            Actor2 a1 = (Actor2)Game.racers.elementAt(j);
            if (Actor2.braking && a1.kind < 14) break;
            this.trySweepWith(a1);
        }
    }

}
