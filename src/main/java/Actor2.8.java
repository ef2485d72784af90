import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor2 {
   public int[] pos;
   public int[] vel;
   public int frame2;
   public boolean dying = false;
   public boolean finished;
   public boolean backStroke;
   public boolean active;
   public boolean grounded;
   public boolean airborne;
   public boolean flipped;
   public int depth;
   public boolean heavy;
   public int height;
   public boolean loaded;
   public int kind = 0;
   public int colorIndex;
   public long timer;
   public static int[] groupSizes = new int[]{1, 3, 2, 2, 2, 3, 3, 2, 3, 2, 2, 3, 2, 2};
   public static final int frameDelta = FixedMath.intToFixed(50);
   public static final int SHIFT = FixedMath.intToFixed(6);
   public static final int SNAP_LIMIT = FixedMath.intToFixed(29);
   public static final int[] speedLimits = new int[]{80, 100, 130};
   public static byte[] gearRatios = new byte[]{1, 4, 2, 2, 2, 3, 3, 2, 2, 5, 5, 5, 4, 3};
   public static int[] ROUTE_MODES = new int[]{0, 0, 0, 256, 256, 256, 256, 256, 256, 256, 256, 256, 0, 256};
   public static final int MIN_X = FixedMath.intToFixed(0);
   public static final int baseSpeed = FixedMath.intToFixed(50);
   public static int cursorPhase;
   public static boolean flagRaised;
   public static int bestCount;
   public static boolean armed;
   public int state;
   public static boolean ready;
   public static int bitmapIndex;
   public static int homeX;
   public static int homeY;
   public static final int SPIN_STEP = FixedMath.intToFixed(3);
   public static final int fastStep = FixedMath.intToFixed(3);
   public boolean boosted = false;
   public static int score;
   public static int aiFrames;
   public static int lives;
   public static int combo;
   public static int bonus;
   public static boolean bouncing;
   public boolean celebrating;
   public int celebrateTimer;
   public static int bestX;
   public static int bestIdx2;
   public static int[] curveTable;
   public int[] vertices;
   public static int[][] polygons;
   public static int polyCount;
   public static int gridCount;
   public static int[][] grid;
   public static int[] gridIndex;
   public static int[] rawExtras;
   public static int[] pointCounts;
   public static int gridWidth;
   public static int gridHeight;
   public static Image gridImage;
   public static boolean blocked;
   public static Actor2 cursor2;
   public static int rawA;
   public static int rawB;
   public static int rawSize;
   public Vector links;
   public MovingBody contact;
   public MovingBody hitB;
   public boolean collidable = true;
   public boolean hasHit;
   public static int partIndex;
   public static Actor2[] partList;
   public static boolean flagA;
   public static int gameSpeed;
   public static int gameMaxA;
   public static int gameMaxB;
   static int gameSlotA;
   static int gameSlotB;
   public static boolean flagB;
   public static boolean finished2;
   public static int fadeProgress;
   public static boolean fadingIn;
   public static Actor2 focusPoint;

   // True when the point lies on the inner side of every edge (cross product test).
   private static boolean isPathClear(int[] pointArr, int[] polyArr, int offset) {
      // The polygon is stored as flat x,y pairs starting at offset, and the subtraction binds
      // before the shift. For example, length 9 with offset 1 gives 4 vertices. The last edge
      // wraps back to the first vertex.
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

         // This is the cross product of the edge with the vector from the edge's end to the point.
         // A positive value puts the point on the outer side for this vertex winding. A zero value
         // (point on the edge line) still counts as clear.
         int vx = FixedMath.fixedSub(pointArr[0], p1x);
         int vy = FixedMath.fixedSub(pointArr[1], p1y);
         int ex = FixedMath.fixedSub(p1x, p0x);
         int ey = FixedMath.fixedSub(p1y, p0y);
         int cr = FixedMath.fixedSub(FixedMath.fixedMul(ex, vy), FixedMath.fixedMul(vx, ey));
         if (cr > 0) {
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
      // The ray runs 320 units right of the point in fixed point. Only crossings within that span
      // are counted.
      int[] pHigher = new int[]{pointArr[0] + FixedMath.intToFixed(320), pointArr[1]};
      int segCountUnused = 0;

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

         // Horizontal edges never cross a horizontal ray, so they are skipped.
         if (p0y != p1y) {
            // A vertex lying exactly on the ray counts only for the edge whose other end has the
            // smaller y. A vertex shared by two edges is therefore counted once, or twice at a
            // peak, and the parity stays right.
            if (p0y == pointArr[1]) {
               if (FixedMath.isWithin(p0x, pointArr[0], pHigher[0]) && p0y > p1y) {
                  ++crossCount;
               }
            } else if (p1y == pointArr[1]) {
               if (FixedMath.isWithin(p1x, pointArr[0], pHigher[0]) && p1y > p0y) {
                  ++crossCount;
               }
            } else {
               p0[0] = p0x;
               p0[1] = p0y;
               p1[0] = p1x;
               p1[1] = p1y;
               if (segmentsCross(p0, p1, pointArr, pHigher)) {
                  ++crossCount;
               }
            }
         }
      }

      byte inside = 0;
      // An odd crossing count means the point is inside.
      if ((crossCount & 1) == 1) {
         inside = 1;
      }

      return inside == 1;
   }

   // Both end points inside and no polygon edge crossing the segment.
   private static boolean isSegmentInside(int[] seg1, int[] seg2, int[] polyArr, int offset) {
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
    * This is true when either end point is inside the polygon, or when both are outside but the
    * segment crosses one of its edges. It is false only when the segment lies wholly outside.
    */
   private static boolean isApart(int[] seg1, int[] seg2, int[] polyArr, int offset) {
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
    * This is true only when every edge of this actor's outline lies inside the polygon, meaning
    * the outline is contained.
    */
   private boolean isClearOf(int[] polyArr, int offset) {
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
    * This is true as soon as any outline edge reaches into or across the polygon.
    */
   public final boolean intersects(int[] polyArr, int offset) {
      int nPoints = this.pointCount();

      for(int i = 0; i < nPoints; ++i) {
         boolean clearPath = false;
         int[] p0 = this.pointAt(i);
         int[] p1 = this.nextPoint(i);
         if (clearPath = isApart(p0, p1, polyArr, offset)) {
            return true;
         }
      }

      return false;
   }

   /**
    * This adds the case that intersects misses: a polygon lying wholly inside this outline. That
    * is caught by testing the polygon's vertices against vertices, whose points start at index 1.
    */
   private boolean overlapsPath(int[] polyArr, int offset) {
      if (this.intersects(polyArr, offset)) {
         return true;
      } else {
         int nPoints = polyArr.length - offset >> 1;
         int[] tmp = new int[2];

         for(int i = 0; i < nPoints; ++i) {
            tmp[0] = polyArr[offset + (i << 1)];
            tmp[1] = polyArr[offset + (i << 1) + 1];
            // The outline array keeps its point data from index 1, so offset 1 is passed here.
            if (isInsidePolygon(tmp, this.vertices, 1)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The first polyCount polygons are areas the outline must sit fully inside, and the rest must
    * not be touched. It returns true only when the outline is inside one of the first group and
    * overlaps none of the rest. blocked records any overlap found on the way.
    */
   private boolean updateBlocked() {
      boolean hitViewport = false;
      blocked = false;

      for(int i = 0; i < polyCount; ++i) {
         hitViewport |= this.isClearOf(polygons[i], 0);
         if (this.overlapsPath(polygons[i], 0)) {
            blocked = true;
         }

         // The scan stops at the first containing polygon, so later polygons of the first group
         // are not checked for overlap.
         if (hitViewport) {
            break;
         }
      }

      if (!hitViewport) {
         return false;
      } else {
         // Here blocked is set only by this second group before returning false.
         for(int i = polyCount; i < polygons.length; ++i) {
            if (this.overlapsPath(polygons[i], 0)) {
               blocked = true;
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A copy of the selected actor is stepped forward with rawA/rawB as velocity, and each step is
    * drawn. This happens only while input points exist and the selected actor is in state 0.
    */
   public static void drawTrajectory(Graphics g) {
      if (!Game.inputPoints.isEmpty() && Game.selectedActor != null && Game.selectedActor.state == 0) {
         // One cursor actor is reused across frames to avoid allocating each draw.
         if (cursor2 == null) {
            cursor2 = new Actor2();
         }

         cursor2.copyFrom(Game.selectedActor);
         cursor2.vel[0] = rawA;
         cursor2.vel[1] = rawB;
         cursor2.state = 1;
         int[] bl = new int[2];
         g.setColor(16711935);
         Actor2 a0 = (Actor2)Game.actors.elementAt(0);
         // Stepping continues until the copy's y drops below the lowest y of the first actor.
         int yEnd = a0.getMaxY();
         int index = 0;

         // Dashed line: every other step draws a segment, the others a dot.
         do {
            FixedMath.assignVector(bl, cursor2.pos);
            cursor2.advanceTrack(rawSize);
            if (index != 0) {
               Game.drawWorldLine(g, bl[0], bl[1], cursor2.pos[0], cursor2.pos[1]);
               // A second line 4096 units to the right doubles the stroke width.
               Game.drawWorldLine(g, bl[0] + 4096, bl[1], cursor2.pos[0] + 4096, cursor2.pos[1]);
            } else {
               // Steps with index 0 draw only a short dash at the midpoint of the step, which
               // gives the dashed look.
               bl[0] = bl[0] + cursor2.pos[0] >> 1;
               bl[1] = bl[1] + cursor2.pos[1] >> 1;
               Game.drawWorldLine(g, bl[0], bl[1], bl[0] + 4096, bl[1]);
            }

            index = index == 0 ? 1 : 0;
         } while(cursor2.pos[1] >= yEnd);

      }
   }

   /**
    * If a link to the same segment exists, only its target is updated and true is returned.
    * Otherwise each earlier link is offered as the new body's anchor (the last one wins), and the
    * body is appended.
    */
   private boolean addLink(MovingBody b1) {
      if (this.links == null) {
         this.links = new Vector();
      }

      for(int i = 0; i < this.links.size(); ++i) {
         MovingBody b2 = (MovingBody)this.links.elementAt(i);
         if (b2.isSameSegment(b1)) {
            FixedMath.assignVector(b2.target, b1.target);
            return true;
         }

         b1.setAnchor(b2);
      }

      this.links.addElement(b1);
      if (b1.anchor != null) {
         // Neighbours are relinked only when an anchor was set. The resulting state is published
         // through the static bouncing flag.
         bouncing = this.linkNeighbours();
         this.height = 0;
      }

      return false;
   }

   /**
    * This holds the per-kind range indices that may not be used as a link slot. Kind 12 rejects
    * every third count starting at 1, kind 11 rejects 3 and 6, kinds 9 and 13 reject 3, and kind
    * 10 rejects 4.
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
    * For each link whose anchor is also linked, velocity is set to the sum of both targets,
    * normalised and scaled to 8192. Anchors not present in the list are cleared instead.
    */
   private boolean linkNeighbours() {
      if (this.links == null) {
         this.links = new Vector();
      }

      boolean linked = false;

      for(int i = 0; i < this.links.size(); ++i) {
         MovingBody anchor = (MovingBody)this.links.elementAt(i);
         if (anchor.anchor != null && this.links.contains(anchor.anchor)) {
            boolean blocked = false;
            blocked |= anchor.side == 0 && this.isBlockedSlot(anchor.rangeStart);
            blocked |= anchor.anchor.side == 0 && this.isBlockedSlot(anchor.anchor.rangeStart);
            blocked |= anchor.side == 1 && anchor.anchor.side == 1 && this.isBlockedSlot(Math.max(anchor.rangeStart, anchor.anchor.rangeStart));
            if (!blocked) {
               int[] sum = FixedMath.cloneVector(anchor.anchor.target);
               FixedMath.addVector(sum, anchor.target);
               // Opposite targets cancel to zero, which cannot be normalised. In that case the
               // direction from the body to this actor is used.
               if (sum[0] == 0 && sum[1] == 0) {
                  sum = FixedMath.vectorBetween(anchor.getPosition(), this.pos);
               }

               FixedMath.normalize(sum);
               FixedMath.scaleInPlace(sum, 8192);
               FixedMath.assignVector(vel, sum);
               linked = true;
            }
         } else {
            anchor.anchor = null;
         }
      }

      return linked;
   }

   private void removeDone() {
      if (this.links != null && this.links.size() > 0) {
         // The list is walked backwards so that removing an element does not skip the next one.
         for(int i = this.links.size() - 1; i >= 0; --i) {
            MovingBody b = (MovingBody)this.links.elementAt(i);
            boolean ok = true;
            if (this.colorIndex == 4) {
               ok = b.rightRail.active;
            } else if (this.grounded) {
               ok = b.rightRail.active;
            }

            if (ok && !b.tryIntersect()) {
               if (b.equals(this.contact)) {
                  this.contact = null;
               }

               if (b.equals(this.hitB)) {
                  this.hitB = null;
               }

               this.links.removeElementAt(i);
            }
         }

         // An actor left with no links falls back to state 1, unless it is in state 4.
         if (this.links.size() <= 0 && this.state != 4) {
            this.state = 1;
         }

      }
   }

   /**
    * This returns the first link with clearance, or the first link when none has it. It returns
    * null only when there are no links.
    */
   private MovingBody findActive() {
      if (this.links == null) {
         return null;
      } else if (this.links.size() <= 0) {
         return null;
      } else {
         for(int i = 0; i < this.links.size(); ++i) {
            MovingBody b = (MovingBody)this.links.elementAt(i);
            if (b.checkClearance()) {
               return b;
            }
         }

         return (MovingBody)this.links.elementAt(0);
      }
   }

   private MovingBody pickNext() {
      // Once collidable is cleared, the previously chosen hitB is kept rather than re-chosen.
      if (!this.collidable && this.hitB != null) {
         return this.hitB;
      } else {
         this.collidable = false;
         this.hasHit = true;
         if (this.links == null) {
            return null;
         } else if (this.links.size() <= 0) {
            return null;
         } else {
            boolean side = true;
            int count = 0;
            int rangeStart = -1;
            int ownerCount = 0;
            Actor2 currentOwner = null;

            int i;
            for(i = 0; i < this.links.size(); ++i) {
               MovingBody b = (MovingBody)this.links.elementAt(i);
               // This counts changes of owner while walking the list, so the count assumes links
               // sharing an owner are adjacent.
               if (!b.rightRail.equals(currentOwner)) {
                  ++ownerCount;
               }

               if (currentOwner == null) {
                  currentOwner = b.rightRail;
               }

               if (b.side == 1) {
                  if (rangeStart == -1 || rangeStart != b.rangeStart) {
                     ++count;
                  }
               } else {
                  side = false;
               }

               if (rangeStart == -1) {
                  rangeStart = b.rangeStart;
               }

               if (b.hasClearPath()) {
                  this.hasHit = true;
                  return b;
               }
            }

            this.hasHit = false;
            // The cheapest link is used only when all links share one owner and are not spread
            // over several side-1 ranges. Otherwise the result is null.
            if (ownerCount < 2 && (!side || count <= 1)) {
               return this.findCheapest();
            }

            return null;
         }
      }
   }

   /**
    * The strict comparison keeps the first of equally cheap candidates. The result is null when
    * there are no links.
    */
   private MovingBody findCheapest() {
      MovingBody best = null;
      int bestScore = Integer.MAX_VALUE;

      for(int i = 0; i < this.links.size(); ++i) {
         MovingBody cand = (MovingBody)this.links.elementAt(i);
         int score = pointCountCost(cand.getPosition(), cand.getNearPoint(), cand.getFarPoint());
         if (bestScore > score) {
            bestScore = score;
            best = cand;
         }
      }

      return best;
   }

   private boolean hasLinks() {
      return this.links != null && this.links.size() > 0;
   }

   // True when all linked bodies lie on the same side of this actor.
   private boolean isSplit() {
      if (this.links == null) {
         return false;
      } else if (this.links.size() <= 1) {
         return false;
      } else {
         boolean left = false;
         boolean right = false;

         for(int i = 0; i < this.links.size(); ++i) {
            MovingBody b = (MovingBody)this.links.elementAt(i);
            int[] p2 = b.getPosition();
            if (this.pos[0] <= p2[0]) {
               left = true;
            }

            if (this.pos[0] > p2[0]) {
               right = true;
            }
         }

         return left ^ right;
      }
   }

   /**
    * Each distinct rightRail gets jointB raised by exactly one, however many links share it.
    */
   private void markOwners() {
      Vector done = new Vector();

      for(int i = 0; i < this.links.size(); ++i) {
         MovingBody b = (MovingBody)this.links.elementAt(i);
         if (!done.contains(b.rightRail)) {
            ++b.rightRail.jointB;
            done.addElement(b.rightRail);
         }
      }

   }

   /**
    * partIndex is a countdown in frame-time units. Above 800 it only counts down. Below that,
    * parts are drawn on 5 of every 6 ticks.
    */
   public static void J() {
      if (partIndex > 0) {
         if (partIndex > 800) {
            partIndex = (int)((long)partIndex - Game.frameTime);
         } else {
            int count = pointCounts.length;
            if (partList == null) {
               partList = new Actor2[count];
            }

            int parts;
            if ((Game.tickCount % 6L) <= 4L) {
               for(parts = 0; parts < count; ++parts) {
                  int pc = pointCounts[parts];
                  if (partList[parts] == null) {
                     partList[parts] = new Actor2(new int[]{0, 0}, pc, Game.colorIndex());
                     // rawExtras holds three values per part: the frame, then x and y in whole
                     // units.
                     int idx = parts * 3;
                     partList[parts].frame2 = rawExtras[idx] << 12;
                     partList[parts].pos[0] = FixedMath.intToFixed(rawExtras[idx+1]);
                     partList[parts].pos[1] = FixedMath.intToFixed(rawExtras[idx+2]);
                  }

                  // A part with a zero coordinate ends the sequence by zeroing the countdown.
                  if (partList[parts].pos[0] != 0 && partList[parts].pos[1] != 0) {
                     partList[parts].render(Game.graphics);
                  } else {
                     partIndex = 0;
                  }
               }
            }

            partIndex = (int)((long)partIndex - Game.frameTime);
            // When the countdown is used up, the parts are released so that they are rebuilt on
            // the next run.
            if (partIndex <= 0) {
               partList = null;
            }

         }
      }
   }

   public static void K() {
      if (Game.outroActive) {
         if (!Game.isPaused() && Game.banner != null) {
            if (!finished2) {
               Game.banner.autoHide = false;
               Game.banner.draw(Game.graphics, true);
               boolean allDone = false;

               for(int i = 0; i < Game.actors.size(); ++i) {
                  Actor2 a = (Actor2)Game.actors.elementAt(i);
                  if (a.dying || a.active) {
                     // The timer rises by 8 per call, so reaching 256 takes 32 calls.
                     a.celebrateTimer += 8;
                     if (a.celebrateTimer >= 256) {
                        a.celebrateTimer = 0;
                        a.celebrating = false;
                        allDone = true;
                     }
                  }
               }

               // The banner runs animation 10, then 7, then 9. The outro ends only after the last
               // one and after a celebrating actor has completed its timer.
               if (Game.banner.done) {
                  if (Game.banner.animation == 10) {
                     Game.banner.setAnimation(7, Game.banner.mode);
                     return;
                  }

                  if (Game.banner.animation == 7) {
                     Game.banner.setAnimation(9, Game.banner.mode);
                     return;
                  }

                  if (allDone) {
                     finished2 = true;
                     Game.banner = null;
                  }
               }

            }
         }
      }
   }

   public static void L() {
      if (flagA) {
         grid = new int[1][];
         // The array holds the point count first, followed by gameMaxB x,y pairs.
         grid[0] = new int[gameMaxB * 2 + 1];
         polyCount = 1;
         gridCount = 1;
         grid[0][0] = gameMaxB;
         int ymax = -FixedMath.intToFixed(gameSpeed);
         int ymin = -FixedMath.intToFixed(gameMaxA);
         // gameMaxB must be nonzero, because the 2097152 span is divided evenly among the points.
         int step = 2097152 / gameMaxB;

         for(int i = 0; i < gameMaxB; ++i) {
            // Points alternate between the two y values, which gives a star-like outline.
            int y = (i & 1) == 0 ? ymax : ymin;
            buildGridEntry(0, y, step * i);
            grid[0][1 + i * 2] = FixedMath.roundFixed(curveTable[0]);
            grid[0][1 + i * 2 + 1] = FixedMath.roundFixed(curveTable[1]);
         }

         gridIndex = new int[4];
         gridIndex[0] = 3;
         buildGridImage();
         fillFade();
         finished2 = false;
         fadeProgress = -1;
         fadingIn = true;
      }
   }

   public static void M() {
      if (flagA) {
         if (finished2) {
            if (fadingIn) {
               if (focusPoint != null) {
                  int tx = Game.toScreenX(focusPoint.pos[0]);
                  int ty = Game.toScreenY(focusPoint.pos[1]);
                  if (flagB) {
                     // The focus point is approached 32 pixels per call while flagB is set, then
                     // tracked directly.
                     gameSlotA = FixedMath.stepToward(gameSlotA, 32, tx);
                     gameSlotB = FixedMath.stepToward(gameSlotB, 32, ty);
                     if (gameSlotA == tx && gameSlotB == ty) {
                        flagB = false;
                     }
                  } else {
                     gameSlotA = tx;
                     gameSlotB = ty;
                  }

                  // The centre is kept within the 260-pixel screen height.
                  if (gameSlotB > 260) {
                     gameSlotB = 260;
                  }
               }

               int clipY = gameSlotB - (gridHeight >> 1);
               int clipX = gameSlotA - (gridWidth >> 1);
               Game.graphics.setClip(clipX, clipY, gridWidth, gridHeight);
            }
         }
      }
   }

   private static void drawFade() {
      if (fadeProgress < 0) {
         return;
      }

      if (focusPoint == null) {
         gameSlotA = 120;
         gameSlotB = 130;
      } else {
         gameSlotA = Game.toScreenX(focusPoint.pos[0]);
         gameSlotB = Game.toScreenY(focusPoint.pos[1]);
      }

      Game.setDrawMode(4);
      boolean alt = false;

      int x;
      for(int y = 0; y < gridHeight; ++y) {
         int ptIndex = y * gridWidth;

         for(x = 0; x < gridWidth; ++x) {
            // This builds a mask: pixels whose grid cell is nonzero become fully transparent (0),
            // and the rest become opaque black (-16777216).
            int c = cellAt(y, x);
            Game.pixelBuffer[ptIndex + x] = c != 0 ? 0 : -16777216;
         }
      }

      int ox = gameSlotA - (gridWidth >> 1);
      int oy = gameSlotB - (gridHeight >> 1);
      int yTop = oy;
      int yBot = oy + gridHeight;
      int xLeft = ox;
      int xRight = ox + gridWidth;
      Game.graphics.setColor(0);
      int s = fadeProgress;
      if (!fadingIn) {
         // When fading out, progress runs backwards.
         s = 500 - s;
      }

      // The four black bands close in from each screen edge as the fade advances.
      s = 320 * s / 500;
      Game.graphics.setClip(0, gameSlotB - 320, 240, s);
      Game.fillRect(0, 0, 240, yTop);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(0, gameSlotB + 320 - s, 240, s);
      Game.fillRect(0, yBot, 240, 260 - yBot);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(gameSlotA - 320, 0, s, 260);
      Game.fillRect(0, 0, xLeft, 260);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(gameSlotA + 320 - s, 0, s, 260);
      Game.fillRect(xRight, 0, 240 - xRight, 260);
      Game.drawRGB(Game.graphics, Game.pixelBuffer, 0, gridWidth, ox, oy, gridWidth, gridHeight, true);
      Game.graphics.setClip(0, 0, 240, 260);
      // Progress advances by the frame time, so the fade lasts about 500 time units.
      fadeProgress = (int)((long)fadeProgress + Game.frameTime);
      if (fadeProgress >= 500) {
         if (Game.banner.animation == 7) {
            Game.banner.setAnimation(9, Game.banner.mode);
         }

         if (Game.banner.done) {
            finished2 = true;
         }
      }

   }

   public static void N() {
      Game.graphics.setClip(0, 0, 240, 260);
      if (flagA) {
         // This draws while the fade runs, or the static masked image once the fade has finished
         // in.
         if (fadingIn || !finished2) {
            if (!Game.isPaused() || finished2 || !fadingIn) {
               if (Game.banner != null) {
                  if (!finished2) {
                     drawFade();
                     Game.banner.autoHide = false;
                     Game.banner.draw(Game.graphics, true);
                     if (Game.banner.done && Game.banner.animation == 10) {
                        Game.banner.setAnimation(7, Game.banner.mode);
                     }

                     if (Game.banner.done && fadeProgress < 0) {
                        fadeProgress = 0;
                     }

                     Game.graphics.setClip(0, 0, 240, 260);
                  } else {
                     Game.graphics.setClip(0, 0, 240, 260);
                     Game.setDrawMode(4);
                     int ox = gameSlotA - (gridWidth >> 1);
                     int oy = gameSlotB - (gridHeight >> 1);
                     Game.graphics.drawImage(gridImage, ox, oy, 0);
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

}
