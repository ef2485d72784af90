import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Actor2 
{
	private boolean reachedLimit() 
	{
		int maxY = Game.cameraY - FixedMath.intToFixed(260);
		if (Game.goalBoxes.size() > 0) 
		{
			// Takes the smallest getMinY() over all goal boxes, starting from the first one.
			maxY = ((Actor2) Game.goalBoxes.elementAt(0)).getMinY();
			for (int i = 1; i < Game.goalBoxes.size(); i++) 
			{
				Actor2 curBox = (Actor2) Game.goalBoxes.elementAt(i);
				if (maxY > curBox.getMinY()) { maxY = curBox.getMinY(); }
			}
		}
		// The limit never lies above cameraY - 260, even when every goal box sits higher.
		if (maxY > Game.cameraY - FixedMath.intToFixed(260)) { maxY = Game.cameraY - FixedMath.intToFixed(260); }

		// Each call that returns true also increments Game.limitCount, so calling this twice in a
		// frame counts twice.
		if (getMaxY() < maxY) { Game.limitCount++; return true; }
		return false;
	}

	private boolean isStopped()
	{
		// The actor counts as stopped once its y is at or below zero.
		if (pos[1] <= 0) return true;
		return false;
	}

	private static void showPopup(Actor2 target)
	{
		Game.score += bonus2;
		Game.totalScore += bonus2;
		// The popups form a ring of 10 slots, so the eleventh popup overwrites the oldest one
		// (index 9 wraps to 0).
		Game.popupIndex = (Game.popupIndex + 1) % 10;
		Game.popupValues[Game.popupIndex] = bonus2;
		Game.popupTimes[Game.popupIndex] = Game.currentTime;
		Game.popupLife[Game.popupIndex] = 120;
		Game.popupY[Game.popupIndex] = Game.cameraY - maxSpeed;
		// The popup x is half the box's rounded height plus 8.
		Game.popupX[Game.popupIndex] = FixedMath.roundFixed(target.getMaxY() - target.pos[1]) / 2 + 8;
	}

	private static void raiseBonus(int value)
	{
		// The bonus only ratchets up within a scoring run; smaller values are ignored.
		if (bonus2 < value) bonus2 = value;
		// On levels 54 and 55 the bonus is forced to 100, even if that lowers it.
		if (Game.level == 54 || Game.level == 55) bonus2 = 100;
	}

	public static void resetGroups()
	{
		// Each groupId is an index into Game.groups, so every id must be cleared to -1 (ungrouped)
		// when the list is replaced.
		Game.groups = new Vector();
		for (int i = 0; i < Game.boxes.size(); i++)
		{
			Actor2 curBox = (Actor2) Game.boxes.elementAt(i);
			curBox.groupId = -1;
		}
	}

	private void createGroup(Actor2 other)
	{
		Vector group = new Vector();
		// The group keeps join order, with the existing box first and this box second.
		group.addElement(other);
		group.addElement(this);
		Game.groups.addElement(group);
		// The new group is last, so its id is size - 1.
		assignGroup(Game.groups.size() - 1);
		raiseBonus(200);
		if (!Game.groupHintShown) { Game.showHint(13); Game.groupHintShown = true; }
	}

	private static void assignGroup(int newId)
	{
		// This keeps the rule that every member's groupId equals its group's index in Game.groups.
		Vector group = (Vector) Game.groups.elementAt(newId);
		for (int i = 0; i < group.size(); i++)
		{
			Actor2 curBox2 = (Actor2) group.elementAt(i);
			curBox2.groupId = newId;
		}
	}

	// Splits the group around the given box into the parts before and after it.
	private static void removeFromGroup(Actor2 curBox)
	{
		if (curBox.groupId < 0) return;
		int id;
		// A groupId beyond the current list is ignored.
		if ((id = curBox.groupId)>=Game.groups.size()) return;
		Vector group = (Vector) Game.groups.elementAt(id);

		int rem = 0;
		Actor2 curBox2;
		// This searches from the end; if the box is not found, rem stays 0.
		for (int i = group.size()-1; i >= 0; i--)
		{
			curBox2 = (Actor2) group.elementAt(i);
			if (curBox2.equals(curBox))
			{
				rem = i;
				break;
			}
		}
		if (rem <= 0 && rem >= group.size()-1) return;
		Vector newGroup1 = new Vector();
		Vector newGroup2 = new Vector();
		// The removed box goes into neither part. Elements before it form part 1 and elements
		// after it form part 2.
		for (int i = 0; i < rem; i++) newGroup1.addElement(group.elementAt(i));
		for (int i = rem+1; i < group.size(); i++) newGroup2.addElement(group.elementAt(i));
		// A one-box part becomes ungrouped, and an empty part is dropped. Only parts of two or
		// more boxes become groups.
		if (newGroup1.size() == 1)
		{
			curBox2 = (Actor2) newGroup1.elementAt(0);
			curBox2.groupId = -1;
		}
		else if (newGroup1.size() > 1)
		{
			Game.groups.addElement(newGroup1);
		}
		if (newGroup2.size() == 1)
		{
			curBox2 = (Actor2) newGroup2.elementAt(0);
			curBox2.groupId = -1;
		}
		else if (newGroup2.size() > 1)
		{
			Game.groups.addElement(newGroup2);
		}
		// Removing the old group shifts later groups down by one, and the new parts were appended
		// at the end. Ids from id onward are therefore renumbered.
		Game.groups.removeElementAt(id);
		for (int i = id; i < Game.groups.size(); i++) assignGroup(i);
	}

	private void addToGroup(int newId, Actor2 curBox2)
	{
		if (newId >= Game.groups.size()) return;
		Vector newGroup;
		// A box joins only a group whose first member has the same colorIndex.
		if (((Actor2) (newGroup = (Vector) Game.groups.elementAt(newId)).elementAt(0)).colorIndex != colorIndex) return;
		curBox2.groupId = newId;
		newGroup.addElement(curBox2);
		if (Game.bonusMode) { raiseBonus(1000); }
		// colorIndex 4 is the merged colour. Boxes already at 4 do not trigger a new combo, and a
		// group needs at least 4 members.
		if (Game.mergeEnabled && newGroup.size() >= 4 && curBox2.colorIndex < 4)
		{
			Game.comboReached = true;
			// The loop re-reads size(), so partners appended below are also recoloured and can
			// pull in their own partners.
			for (int i=0; i < newGroup.size(); i++)
			{
				Actor2 curBox = (Actor2) newGroup.elementAt(i);
				curBox.colorIndex = 4;
				curBox.color = COLORS[curBox.colorIndex];
				if (curBox.partner != null)
				{
					if (curBox.partner.groupId < 0)
					{
						curBox.partner.groupId = curBox.groupId;
						newGroup.addElement(curBox.partner);
					}
				}
			}
			// Every merged-colour group touching this one is absorbed. After each merge the scan
			// restarts from 0, because indices have shifted.
			for (int i = 0; i < Game.groups.size(); i++)
			{
				if (i == ((Actor2) newGroup.elementAt(0)).groupId) continue;
				Vector otherGroup;
				if (((Actor2) (otherGroup = (Vector) Game.groups.elementAt(i)).elementAt(0)).colorIndex != 4) continue;
				boolean combine = false;
				for (int j = 0; j < newGroup.size(); j++)
				{
					Actor2 cb1 = (Actor2) newGroup.elementAt(j);
					for (int k = 0; k < otherGroup.size(); k++)
					{
						Actor2 cb2 = (Actor2) otherGroup.elementAt(k);
						if (cb1.isAdjacent(cb2))
						{
							// mergeGroup removes group i, so all ids from i onward are renumbered.
							cb1.mergeGroup(i);
							for (int l = i; l < Game.groups.size(); l++) assignGroup(l);
							combine = true;
							break;
						}
					}
					if (combine) break;
				}
				if (combine)
				{
					// Setting i to -1 makes the loop increment restart the scan at index 0.
					i = -1;
					continue;
				}
			}
		}
		// The bonus uses this box's own group size, at 100 per member.
		raiseBonus(((Vector) Game.groups.elementAt(groupId)).size()*100);
	}

	private static void detachFromGroup(Actor2 curBox)
	{
		if (curBox.groupId < 0) return;
		if (curBox.groupId >= Game.groups.size()) return;
		Vector group;
		(group = (Vector) Game.groups.elementAt(curBox.groupId)).removeElement(curBox);
		// An emptied group is removed from the list.
		if (group.size() == 0) Game.groups.removeElement(group);
	}

	private void mergeGroup(int newId)
	{
		if (groupId >= Game.groups.size()) return;
		Vector annoyingvariablename;
		// l1 is the size before the merge. The combo fires if the group first reaches 4 here, or
		// if its last member is not yet the merged colour.
		int l1 = (annoyingvariablename = (Vector) Game.groups.elementAt(groupId)).size();
		Vector newGroup = (Vector) Game.groups.elementAt(newId);
		for (int i = 0; i < newGroup.size(); i++)
		{
			Actor2 curBox2 = (Actor2) newGroup.elementAt(i);
			curBox2.groupId = groupId;
			annoyingvariablename.addElement(curBox2);
		}
		// The absorbed group is removed only after its members are copied and re-tagged.
		Game.groups.removeElementAt(newId);
		if (Game.mergeEnabled && annoyingvariablename.size() >= 4 && (l1 < 4 || ((Actor2) annoyingvariablename.lastElement()).colorIndex < 4))
		{
			Game.comboReached = true;
			for (int i=0; i < annoyingvariablename.size(); i++)
			{
				Actor2 curBox2 = (Actor2) annoyingvariablename.elementAt(i);
				curBox2.colorIndex = 4;
				curBox2.color = COLORS[curBox2.colorIndex];
				if (curBox2.partner != null)
				{
					if (curBox2.partner.groupId < 0)
					{
						curBox2.partner.groupId = curBox2.groupId;
						annoyingvariablename.addElement(curBox2.partner);
					}
				}
			}
			for (int i = 0; i < Game.groups.size(); i++)
			{
				if (i == ((Actor2) annoyingvariablename.elementAt(0)).groupId) continue;
				// The absorbed group's old index is skipped, along with this group's own index.
				if (i == newId) continue;
				Vector otherGroup;
				if (((Actor2) (otherGroup = (Vector) Game.groups.elementAt(i)).elementAt(0)).colorIndex != 4) continue;
				boolean combine = false;
				for (int j = 0; j < annoyingvariablename.size(); j++)
				{
					Actor2 cb1 = (Actor2) annoyingvariablename.elementAt(j);
					for (int k = 0; k < otherGroup.size(); k++)
					{
						Actor2 cb2 = (Actor2) otherGroup.elementAt(k);
						if (cb1.isAdjacent(cb2))
						{
							cb1.mergeGroup(i);
							for (int l = i; l < Game.groups.size(); l++) assignGroup(l);
							combine = true;
							break;
						}
					}
					if (combine) break;
				}
				if (combine)
				{
					i = -1;
					continue;
				}
			}
		}
		raiseBonus(annoyingvariablename.size()*100);
	}

	private boolean collidesAt(int idOne, Actor2 other2)
	{
		int[] pos1 = positionAt(idOne);
		int points1 = other2.pointCount();

		for (int i = 0; i < points1; i++)
		{
			int[] pos2 = other2.pointAt(i);
			int norm;
			int[] edge;
			norm = FixedMath.vectorLength(edge = FixedMath.vectorBetween(pos2, other2.nextPoint(i)));

			int[] toPoint = FixedMath.vectorBetween(pos2, pos1);
			int[] vec2;
			FixedMath.normalize(vec2 = FixedMath.cloneVector(edge));
			int ddp;
			// The point's projection must fall within the edge's length; its perpendicular
			// distance to the edge must then be at most 4096 to count as touching.
			if ((ddp = FixedMath.dotProduct(toPoint, vec2)) >= 0 && Math.abs(ddp) <= norm)
			{
				int[] perp;
				FixedMath.normalize(perp = FixedMath.perpendicularLeft(edge));
				int l3;
				if ((l3 = Math.abs(FixedMath.dotProduct(toPoint, perp))) <= 4096)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean isAdjacent(Actor2 other)
	{
		int i, idOne, idTwo;
		int points;
		if (links != null)
		{
			int links2;
			MovingBody bias;
			if ((links2 = links.size()) > 0)
			{
				for (i = 0; i < links2; i++)
				{
					// An existing link whose rightRail is the other box counts as adjacency
					// without any geometry test.
					if ((bias = (MovingBody) links.elementAt(i)).rightRail.equals(other)) return true;
				}
			}
		}
		// shapeTables[kind][0] holds this shape's point count.
		points = shapeTables[kind][0];
		for (idOne = 0; idOne < points; idOne++)
		{
			if (collidesAt(idOne, other)) return true;
		}
		// collidesAt only tests one shape's vertices against the other's edges, so both directions
		// are needed.
		points = shapeTables[other.kind][0];
		for (idTwo = 0; idTwo < points; idTwo++)
		{
			if (other.collidesAt(idTwo, this)) return true;
		}
		return false;
	}

	private void saveLastPosition()
	{
		// The reference position is taken from the first entry of Game.boxes.
		Actor2 curBox = (Actor2) Game.boxes.elementAt(0);
		FixedMath.assignVector(dirVecB, curBox.pos);
		FixedMath.assignVector(dirVec, pos);
		savedIdx = frame2;
	}

	public final static int MIN_X = FixedMath.intToFixed(0);
	public final static int MAX_X = FixedMath.intToFixed(240);
	public final static int baseSpeed = FixedMath.intToFixed(50);
	public int[] pos;
	public int[] vel;
	public int frame2;
	public boolean finished;
	public boolean locked = false;
	public boolean airborne;
	public boolean blocked2;
	public boolean halted;
	public int depth;
	public boolean blocked3;

	public int kind = 0;
	public int color;
	public int colorIndex;
	public int brake;

	public static byte[] gearRatios = { 1, 4, 2, 2, 2, 3, 3, 2, 2, 5, 5, 5, 4, 3 };

	static final int[] COLORS = {0xFFFF00, 0xFF, 0xFF00, 0xFF0000, 0x9800FB};
	public int groupId = -1;
	public int boost;
	public int height;
	public static int gravity = -0x4000;
	public static int[] ENTRIES;
	public static int counter;
	public static int frameTick;
	public static int balance;
	public final static int SPIN_STEP = FixedMath.intToFixed(3);
	public static int lapTimer;
	public static int phase;
	public static boolean flagRaised;
	public static int bestCount;
	public final static int fastStep = FixedMath.intToFixed(3);
	public boolean boosted = false;
	public static boolean armed;
	public int state;
	public static int groupCount;
	public static int angleDelta;
	public static long elapsedMs;
	public static int elapsed;
	public static int brakeLevel;
	public static boolean ready;
	public static int homeY;
	public static int aiFrames;
	public static int autoJoin;
	public final static int hitDistance = FixedMath.intToFixed(140);
	public static boolean debug;
	Actor2 partner = null;
	public static int bonus2;
	public final static int maxSpeed = FixedMath.intToFixed(130);
	public int[] dirVec = new int[2];
	public int[] dirVecB = new int[2];
	public int savedIdx;
	public boolean hasAI;
	public static boolean cleared;
	public static boolean cleared2;
	public static Actor2 other;
	public static boolean bouncing;
	public static boolean canMove;
	public static int angleIdx;
	public int moveType;
	public static boolean braking;
	public int[] boundsPad = new int[2];
	public int lastDelta;
	public static int maxDelta = 80*1024;
	public static int doubleGravity = gravityForce*2;
	public int contactCount;
	public static int cross1;
	public static int cross2;
	public static int cross3;
	public static int cross4;
	public static int cross5;
	public static int cross6;
	public static int crossA;
	public static int crossB;
	public static int crossC;
	public static int crossD;
	public boolean aiming;
	public int[] anchorPos = new int[2];
	public int anchorProgress;
	public static boolean canSlide;
	public static int bestTime;
	public static int bestOffset;
	public static Actor2 bestTarget;
	public static boolean bestFlag;
	public static int bestX;
	public static int bestY;
	public static int overallBest;
	public static int bestSegEnd;
	public static int bestSegIdx;
	public static Image[] frames;
	public static int gridWidth;
	public static int gridHeight;
	public static byte[][] bitGrid;
	public static Image gridImage;
	public static int animPosition;
	public static boolean animRunning;
	public final static int animLength;
	public Vector links;
	public MovingBody contact;
	public MovingBody hitB;
	public boolean collidable = true;
	public boolean hasHit;

	private boolean updateMove()
	{
		bouncing = linkNeighbours();
		saveLastPosition();
		boolean moved = false, slid = false;
		// Both movement passes below set blocked3. After the first pass, further calls return here
		// until blocked3 is cleared.
		if (blocked3) return moved;
		boolean handled = state != 0 && height == 0 && !hasLinks();
		contact = findActive();
		slid = trySlideX();
		other = bestTarget;
		hitB = pickNext();
		if (hitB == null && links != null && links.size() >= 2) handled = true;
		if (hitB != null && hitB.target[1] < 0 && links.size() <= 1) handled = true;
		if (!handled)	{
			moved = snapToTarget();
			if (null != bestTarget) other = bestTarget;
		}
		// The link count is captured before removeDone() can change links.
		int linkCount = (links == null) ? 0 : links.size();
		removeDone();
		hasAI = updateStall();
		if (!hasAI) hasAI = updateIdle(linkCount);
		if (hasAI) FixedMath.cloneVector(pos);
		return slid || moved;
	}

	private boolean snapToTarget()
	{
		boolean smx = false;
		adjustDirection(Game.frameDelta);

		FixedMath.assignVector(anchorPos,pos);
		anchorProgress = frame2;
		sweepAll();

		smx = canMove;
		if (canMove)
		{
			// bestFlag flips the direction of the trial move.
			moveAlongLeader(bestFlag?-overallBest:overallBest);
			canMove = overlaps2(bestTarget);
			// This restores pos and frame2 saved just before sweepAll(), so the trial move leaves
			// no trace.
			resetToAnchor();
		}
		if (canMove)
		{
			applyTurn(FixedMath.fixedMul(angleIdx, Game.frameDelta));
			lastDelta = computeStep();
			collidable = true;
			if (hasHit)
			{
				collideWith(bestTarget, true);
			}
			blocked3 = true;
			cleared = bestTarget.dying;
			cleared2 = bestTarget.airborne;
		}
		else
		{
			applySlide(Game.frameDelta);
			lastDelta = computeStep();
			blocked3 = true;
		}
		moveType = 2;
		refreshNeighbors();
		return smx;
	}

	private static boolean isCrossing(Actor2 curBox, int indexA, Actor2 other, int indexB)
	{
		int[] axisStart = curBox.pointAt(indexA);
		int[] axisEnd = curBox.nextPoint(indexA);
		int[] axisVec = FixedMath.vectorBetween(axisStart, axisEnd);
		int[] point = other.positionAt(indexB);
		if (!isBetween(point, axisStart, axisEnd)) return false;

		int[] pNext = other.nextPoint(indexB);
		int[] pLast = other.pointAt(indexB-1);
		int[] vn = FixedMath.vectorBetween(point, pNext);
		int[] vl = FixedMath.vectorBetween(point, pLast);

		boolean nLeft, nRight;
		nLeft = FixedMath.crossProduct(axisVec, vn) >= 0;
		nRight = FixedMath.crossProduct(axisVec, vl) >= 0;

		int rn, rl;
		// Cross products at or above zero mean a side counts as left. A neighbour whose
		// cornerDistance is below 46603 is also treated as left.
		if (!nLeft && (rn = cornerDistance(axisStart, axisEnd, pNext)) < 46603) nLeft = true;
		if (nLeft && !nRight && (rl = cornerDistance(axisStart, axisEnd, pLast)) < 46603) nRight = true;

		if (!nLeft || !nRight) return false;
		return true;
	}

	private boolean isBlocked(Actor2 other, boolean segStart)
	{
		Actor2 eAlong = bestFlag ? this : other,	eTrail = bestFlag ? other : this;
		int i1p = segStart ? bestSegIdx : bestX,
				i2p = segStart ? bestSegEnd : bestY;
		int[] v1a = eAlong.pointAt(i1p),
				v1b = eAlong.nextPoint(i1p);

		int points2 = shapeTables[eTrail.kind][0];
		// Neighbouring indices wrap around the shape. For example, with 4 points and i2p = 0, they
		// are 3 and 1.
		int[] pTrailL = eTrail.positionAt((i2p - 1 + points2) % points2),
				pTrailN = eTrail.positionAt((i2p + 1) % points2);
		if (!isBehind(pTrailL, v1a, v1b) && !isBehind(pTrailN, v1a, v1b)) return true;

		int[] vo = FixedMath.cloneVector(boundsPad);
		if (bestFlag) FixedMath.negate(vo);
		int[] vStart, vMoved;
		FixedMath.addVector(vMoved = FixedMath.cloneVector(vStart = eTrail.positionAt(i2p)), vo);
		int points1 = shapeTables[eAlong.kind][0];
		// With bestOffset below 2048 the segment's start vertex is used; otherwise its end vertex
		// is used.
		int i1q = (bestOffset < 2048) ? i1p : (i1p + 1) % points1;
		int[] vAlongL = eAlong.positionAt((i1q - 1 + points1) % points1),
				vAlongN = eAlong.positionAt((i1q + 1) % points1);
		// Opposite orientation signs put the two neighbours on different sides of the move.
		if (orientation(vAlongL, vStart, vMoved) * orientation(vAlongN, vStart, vMoved) < 0) return true;
		return false;
	}

	private boolean isValidLink(Actor2 other)
	{
		if (!overlapsBounds(other)) return false;
		return handleCollision(other);
	}

	private void refreshNeighbors()
	{
		Actor2 curBox;
		updatePoints();
		for (int i = 0; i < Game.activeBoxes.size(); i++)
		{
			if (!(curBox = (Actor2) Game.activeBoxes.elementAt(i)).equals(this)) isValidLink(curBox);
		}
		for (int i = 0; i < Game.boxes.size(); i++)
		{
			curBox = (Actor2) Game.boxes.elementAt(i);
			// This return ends the whole method, so later boxes are not checked.
			if (braking && curBox.kind < 14) return;
			isValidLink(curBox);
		}
	}

	private void normalizeOffset()
	{
		int[] unit;
		FixedMath.normalize(unit = FixedMath.cloneVector(boundsPad));
		FixedMath.addVector(boundsPad, unit);
	}

	private boolean trySlideX()
	{
		canSlide = false;
		boolean smx = false;
		clampOffset(Game.frameDelta);
		normalizeOffset();
		collideAll();
		smx = canSlide;
		if (canSlide && state == 2 && !isBlocked(bestTarget, false))
		{
			canSlide = false;
		}
		if (canSlide)
		{
			advanceTrack(FixedMath.fixedMul(bestTime, Game.frameDelta));
			collideWith(bestTarget, false);
			blocked3 = true;
			cleared = bestTarget.dying;
			cleared2 = bestTarget.airborne;
		}
		else
		{
			advanceTrack(Game.frameDelta);
			blocked3 = true;
		}
		moveType = 1;
		refreshNeighbors();
		return smx;
	}

	private void clampOffset(int li)
	{
		int[] next = stepPosition(li);
		if (bouncing)
		{
			next[0] = vel[0];
			next[1] = vel[1];
			bouncing = false;
		}
		// The offset is the step length times the summed current and next velocity, divided by
		// 2000.
		boundsPad[0] = FixedMath.fixedMul(li, FixedMath.fixedAdd(vel[0], next[0]))/2000;
		boundsPad[1] = FixedMath.fixedMul(li, FixedMath.fixedAdd(vel[1], next[1]))/2000;
		int eval;
		// In game mode 2 the clamp always applies. In other modes it applies only while x lies
		// within MIN_X to MAX_X.
		if (((eval = (pos[0] < MIN_X ||pos[0] > MAX_X)?1:0) == 0 && Game.gameMode != 2) || Game.gameMode == 2)
		{
			if (state == 0 && !hasLinks())
			{
				if (pos[0] + boundsPad[0] < MIN_X + Game.cameraX) boundsPad[0] = MIN_X + Game.cameraX - pos[0];
				if (pos[0] + boundsPad[0] > MAX_X + Game.cameraX) boundsPad[0] = MAX_X + Game.cameraX - pos[0];
			}
		}
		// Only the controlled box, in state 0 or 1, follows the camera shift.
		if (Game.gameMode == 2 && equals(Game.controlledBox) && (state == 0 || state == 1)) boundsPad[0] += Game.cameraShift;
	}

	private static int scaleAngle(int curveIndex)
	{
		int tieAngle;
		return FixedMath.fixedDiv((tieAngle = FixedMath.fixedMul(curveIndex, 2097152)), doubleGravity);
	}

	private int maxStep()
	{
		// For example, kind 1 gives 512 * 4 = 2048 in fixed point. gearRatios has 14 entries, so
		// kind must lie in 0 to 13.
		return FixedMath.intToFixed(512*gearRatios[kind]);
	}

	private int computeStep()
	{
		int vx, nodeCount;
		int[] target, offset;
		// When the x offset is zero but the positions differ, x is replaced by ±maxDelta. Since
		// offset[0] is 0 here, the ternary yields -maxDelta.
		if (Math.abs((offset=FixedMath.vectorBetween(target = getPosition(), pos))[0]) == 0 && !FixedMath.vectorEquals(target,pos)) offset[0] = offset[0]>0?maxDelta:-maxDelta;
		vx = FixedMath.fixedMul(gravity, offset[0]);
		if ((nodeCount = FixedMath.vectorLength(offset)) <= 0) return 0;
		int tieAngle;
		// A zero result becomes 4096, so the returned step is never zero once the offset is
		// non-zero.
		if ((tieAngle = scaleAngle((FixedMath.fixedDiv(vx, maxStep())) * 1)) == 0) tieAngle = 4096;
		aiming = false;
		// aiming marks a sign flip relative to the previous step.
		if ( (lastDelta > 0 && tieAngle < 0) || (lastDelta < 0 && tieAngle > 0)) aiming = true;
		return tieAngle;
	}

	private int computeSpeed(int minSpeed)
	{
		int speed, speedScale;
		return (	height + (speed = FixedMath.fixedDiv(FixedMath.fixedMul(speedScale = computeStep(), minSpeed),FixedMath.intToFixed(1000)))	);
	}

	/**
	 * The move is only trial: pos and frame2 are restored from the anchor after sampling.
	 */
	private int[] computeTarget(int eCoord, int aIndex)
	{
		moveAlongLeader(eCoord);
		int[] aPos = positionAt(aIndex);
		FixedMath.assignVector(pos, anchorPos);
		frame2 = anchorProgress;
		return aPos;
	}

	private void adjustDirection(int li)
	{
		int extra = computeSpeed(li);
		contactCount = FixedMath.fixedMul(li/2000,FixedMath.fixedAdd(height,extra));
		if (state != 0) return;
		// The angle is adjusted only on the frame whose time matches elapsedMs. Otherwise
		// angleDelta is cleared.
		if (elapsedMs == Game.currentTime)
		{
			if (angleDelta == 0) return;
			angleDelta = Math.abs(angleDelta);
			int a0 = 262144,
					a1 = FixedMath.normalizeAngle(frame2)%262144,
					a2 = a1+angleDelta;
			if (FixedMath.isInRangeWrapped(262144,a1,angleDelta))
			{
				if (a0 != a1 && a0 != a2)
				{
					contactCount = axisDelta(a0,a1,angleDelta);
					return;
				}
			}
			// If the positive direction fails, the negative direction is tried against angle 0.
			angleDelta = -angleDelta;
			a0 = 0;
			a2 = a1+angleDelta;
			if (FixedMath.isInRangeWrapped(a0,a1,angleDelta))
			{
				if (a0 != a1 && a0 != a2)
				{
					contactCount = axisDelta(a0,a1,angleDelta);
				}
			}
		}
		else	{
			angleDelta = 0;
		}
	}

	private int[] getPosition()
	{
		if (hitB != null) return hitB.getCurrentPoint();
		return pos;
	}

	public static boolean segmentsCross(int[] a1, int[] a2, int[] b1, int[] b2)
	{
		// This is a bounding-box rejection before the cross products.
		if (!boxContains(
			mergeBox(a1, a2),
			mergeBox(b1, b2)
		)) return false;
		// The intermediate results live in static fields, so this method must not run on two
		// threads at once.
		cross1 = FixedMath.fixedSub(a2[0], a1[0]);
		cross2 = FixedMath.fixedSub(a2[1], a1[1]);
		cross3 = FixedMath.fixedSub(b1[0], a1[0]);
		cross4 = FixedMath.fixedSub(b1[1], a1[1]);
		cross5 = FixedMath.fixedSub(b2[0], a1[0]);
		cross6 = FixedMath.fixedSub(b2[1], a1[1]);
		crossA = FixedMath.fixedSub(
			FixedMath.fixedMul(cross3, cross2), FixedMath.fixedMul(cross4, cross1));
		crossB = FixedMath.fixedSub(
			FixedMath.fixedMul(cross1, cross6), FixedMath.fixedMul(cross2, cross5));
		// Cross products of equal sign, including zero, mean b1 and b2 lie on opposite sides of
		// line a, or on it. Touching therefore counts as crossing.
		boolean valid = crossA >= 0 && crossB >= 0 || crossA <= 0 && crossB <= 0;
		if (!valid) return false;
		crossC = FixedMath.fixedSub(b2[0], b1[0]);
		crossD = FixedMath.fixedSub(b2[1], b1[1]);
		cross3 = FixedMath.fixedSub(a1[0], b1[0]);
		cross4 = FixedMath.fixedSub(a1[1], b1[1]);
		cross5 = FixedMath.fixedSub(a2[0], b1[0]);
		cross6 = FixedMath.fixedSub(a2[1], b1[1]);
		crossA = FixedMath.fixedSub(
			FixedMath.fixedMul(cross3, crossD), FixedMath.fixedMul(cross4, crossC));
		crossB = FixedMath.fixedSub(
			FixedMath.fixedMul(crossC, cross6), FixedMath.fixedMul(crossD, cross5));
		// This repeats the same test with the roles of a and b swapped.
		valid = crossA >= 0 && crossB >= 0 || crossA <= 0 && crossB <= 0;
		return valid;
	}
}
