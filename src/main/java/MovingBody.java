/**
 * Describes one contact between two Actor2 bodies: a point of the primary rail set against an edge
 * of the secondary rail, with a contact normal. side chooses the roles. Side 0 takes the point
 * from body at rangeStart and the edge from otherBody starting at rangeEnd, and side 1 swaps both
 * the bodies and the indices. tryIntersect confirms the contact and refreshes normal.
 * isMovingInto, checkClearance and hasClearPath then compare normal and the contact points against
 * body's velocity, spin and other contacts.
 */
public final class MovingBody {
    /**
     * Contact normal in fixed point, of unit length after a successful tryIntersect.
     */
    public int[] normal;
    /**
     * Assigned by setAnchor only when the other contact's point is within 2.0 units.
     */
    public MovingBody anchor;
    public Actor2 body;
    public Actor2 otherBody;
    public int side;
    public int rangeStart;
    public int rangeEnd;

    /**
     * Returns whether the primary point crosses the secondary edge. The edge is stretched one unit
     * at each end and tested against a short probe through the point along the normal. On success,
     * normal becomes the edge's normalized left perpendicular, flipped for side 1.
     */
    public final boolean tryIntersect() {
        final int[] push = FixedMath.cloneVector(this.normal);
        Actor2 primaryRail;
        if (this.side == 0) {
            primaryRail = this.body;
        }
        else {
            primaryRail = this.otherBody;
        }
        Actor2 secondaryRail;
        if (this.side == 0) {
            secondaryRail = this.otherBody;
        }
        else {
            secondaryRail = this.body;
        }
        int primaryIndex;
        if (this.side == 0) {
            primaryIndex = this.rangeStart;
        }
        else {
            primaryIndex = this.rangeEnd;
        }
        int secondaryIndex;
        if (this.side == 0) {
            secondaryIndex = this.rangeEnd;
        }
        else {
            secondaryIndex = this.rangeStart;
        }
        final int[] segmentStart = secondaryRail.pointAt(secondaryIndex);
        final int[] segmentEnd = secondaryRail.nextPoint(secondaryIndex);
        final int[] edge = FixedMath.vectorBetween(segmentStart, segmentEnd);
        if (this.side == 0) {
            // Both neighbouring points must lie on the inner side of the edge
            final int pointCount = Actor2.shapeTables[primaryRail.kind][0];
            // Neighbour indices wrap with pointCount, so index 0 is paired with pointCount - 1 and
            // with 1.
            if (FixedMath.crossProduct(edge, FixedMath.vectorBetween(segmentEnd, primaryRail.positionAt((pointCount + primaryIndex - 1) % pointCount))) < 0) {
                return false;
            }
            if (FixedMath.crossProduct(edge, FixedMath.vectorBetween(segmentEnd, primaryRail.positionAt((primaryIndex + 1) % pointCount))) < 0) {
                return false;
            }
        }
        final int[] extension;
        // normalize gives length 4096, so the edge grows by 1.0 at each end and crossings just
        // past a vertex still count.
        FixedMath.normalize(extension = FixedMath.cloneVector(edge));
        FixedMath.subtractInPlace(segmentStart, extension);
        FixedMath.addVector(segmentEnd, extension);
        if (this.side == 0) {
            FixedMath.negate(push);
        }
        FixedMath.scaleInPlace(push, 4096);
        // The probe runs from point - push to point + push, so it spans both sides of the point
        // along the normal.
        final int[] probeStart = primaryRail.positionAt(primaryIndex);
        final int[] probeEnd;
        FixedMath.addVector(probeEnd = FixedMath.cloneVector(probeStart), push);
        FixedMath.subtractInPlace(probeStart, push);
        if (Actor2.segmentsCross(segmentStart, segmentEnd, probeStart, probeEnd)) {
            final int[] normal;
            FixedMath.normalize(normal = FixedMath.perpendicularLeft(edge));
            this.normal = FixedMath.cloneVector(normal);
            if (this.side == 1) {
                FixedMath.negate(this.normal);
            }
            return true;
        }
        return false;
    }

    /**
     * Adds one frame of gravity (frameStep times gravity, divided by 1000) to body's velocity and
     * reports whether the result points against normal, meaning a negative dot product. Only the y
     * part can change, since gravity's x is 0.
     */
    public final boolean isMovingInto() {
        final int[] gravity = { 0, Actor2.gravity };
        final int[] step;
        (step = new int[2])[0] = FixedMath.fixedMul(Game.frameStep, gravity[0]) / 1000;
        step[1] = FixedMath.fixedMul(Game.frameStep, gravity[1]) / 1000;
        final int[] velocity;
        FixedMath.addVector(velocity = FixedMath.cloneVector(this.body.vel), step);
        if (FixedMath.dotProduct(velocity, this.normal) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Rejects contacts whose normal has a y of 0 or less. Otherwise it takes the velocity's part
     * along the surface, which is the velocity minus its projection on normal, and fails if any
     * other contact of body has a normal opposing that direction.
     */
    public final boolean checkClearance() {
        if (this.normal[1] <= 0) {
            return false;
        }
        int[] tangent = FixedMath.cloneVector(this.body.vel);
        final int[] normalPart = FixedMath.cloneVector(this.normal);
        FixedMath.scaleInPlace(normalPart, FixedMath.dotProduct(this.body.vel, normalPart));
        FixedMath.subtractInPlace(tangent, normalPart);
        if (FixedMath.vectorLength(tangent) < 32) {
            // Too slow along the surface: use gravity instead of velocity
            tangent = new int[] { 0, Actor2.gravity };
            final int[] gravityPart = FixedMath.cloneVector(this.normal);
            FixedMath.scaleInPlace(gravityPart, FixedMath.dotProduct(tangent, gravityPart));
            FixedMath.subtractInPlace(tangent, gravityPart);
        }
        for (int i = 0; i < this.body.contacts.size(); ++i) {
            final MovingBody contact;
            // equals is not overridden in this class, so only this very object is skipped.
            if (!(contact = (MovingBody) this.body.contacts.elementAt(i)).equals(this) && FixedMath.dotProduct(tangent, contact.normal) < 0) {
                return false;
            }
        }
        return true;
    }

    public final Actor2 getPrimaryRail() {
        if (this.side == 0) {
            return this.body;
        }
        return this.otherBody;
    }

    public final int getFirstIndex() {
        if (this.side == 0) {
            return this.rangeStart;
        }
        return this.rangeEnd;
    }

    public final int getSecondIndex() {
        if (this.side == 0) {
            return this.rangeEnd;
        }
        return this.rangeStart;
    }

    public final Actor2 getSecondaryRail() {
        if (this.side == 0) {
            return this.otherBody;
        }
        return this.body;
    }

    /**
     * heading is the x offset from body's position to this contact point, replaced by spin when
     * spin is nonzero. Any other contact whose cross product, taken from this point toward it and
     * against its normal, has the sign opposite to heading blocks the path.
     */
    public final boolean hasClearPath() {
        final int[] position;
        int heading = (position = this.getPosition())[0] - this.body.pos[0];
        if (this.body.spin != 0) {
            heading = this.body.spin;
        }
        for (int i = 0; i < this.body.contacts.size(); ++i) {
            final MovingBody contact;
            int cross;
            if (!(contact = (MovingBody) this.body.contacts.elementAt(i)).equals(this)
                    && ((cross = FixedMath.crossProduct(FixedMath.vectorBetween(position, contact.getPosition()), contact.normal)) < 0 && heading > 0 || cross > 0 && heading < 0)) {
                return false;
            }
        }
        return true;
    }

    public final int[] getPosition() {
        return this.getCurrentPoint();
    }

    /**
     * Returns the start of the secondary edge; getFarPoint returns its end through nextPoint.
     */
    public final int[] getNearPoint() {
        Actor2 secondaryRail;
        if (this.side == 0) {
            secondaryRail = this.otherBody;
        }
        else {
            secondaryRail = this.body;
        }
        int secondaryIndex;
        if (this.side == 0) {
            secondaryIndex = this.rangeEnd;
        }
        else {
            secondaryIndex = this.rangeStart;
        }
        return secondaryRail.pointAt(secondaryIndex);
    }

    public final int[] getFarPoint() {
        Actor2 secondaryRail;
        if (this.side == 0) {
            secondaryRail = this.otherBody;
        }
        else {
            secondaryRail = this.body;
        }
        int secondaryIndex;
        if (this.side == 0) {
            secondaryIndex = this.rangeEnd;
        }
        else {
            secondaryIndex = this.rangeStart;
        }
        return secondaryRail.nextPoint(secondaryIndex);
    }

    public final int[] getCurrentPoint() {
        Actor2 primaryRail;
        if (this.side == 0) {
            primaryRail = this.body;
        }
        else {
            primaryRail = this.otherBody;
        }
        int primaryIndex;
        if (this.side == 0) {
            primaryIndex = this.rangeStart;
        }
        else {
            primaryIndex = this.rangeEnd;
        }
        return primaryRail.positionAt(primaryIndex);
    }

    /**
     * Compares otherBody, side and both indices, but not body.
     */
    public final boolean isSameSegment(final MovingBody other) {
        if (other.otherBody.equals(this.otherBody) && other.side == this.side && other.rangeStart == this.rangeStart && other.rangeEnd == this.rangeEnd) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the anchor only when the fixed-point squared distance is below 16384 (4.0), meaning
     * the points are under 2.0 apart. Points 1.5 apart give 6144, squared by fixedMul to 9216, so
     * the anchor is set.
     */
    public final void setAnchor(final MovingBody anchor) {
        if (16384 <= FixedMath.squaredLength(FixedMath.vectorBetween(anchor.getPosition(), this.getPosition()))) {
            return;
        }
        this.anchor = anchor;
    }
}
