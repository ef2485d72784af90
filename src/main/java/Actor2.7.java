import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor2 {
    public int[] pos;
    public int depth;
    public int[] vertices;
    public int kind;
    public int frame2;
    public static int[][] polygons;
    public static int[][] backupPolygons;
    public static int polyCount;
    public static int balanceTime;
    public static int focusId;
    public static int gravity = -0x4000;
    public static int maxHeight = -0x4000;
    public static int jumpHeight = 20;
    public static int accel = 48;
    public int boost;
    private int dragA;
    public Image image;
    public int[] bounds;
    public static int[] groupSizes = {1, 3, 2, 2, 2, 3, 3, 2, 3, 2, 2, 3, 2, 2};
    public static int gridCount;
    public static int[] gridIndex;
    public static int[] rawExtras;
    public static int[] pointCounts;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[][] bitGrid;
    public static int TRACK_LENGTH;
    public static int cursor;
    public static int colorB;
    public static byte[] edgeFlags;
    public static int bestCount;
    public static int animPosition;
    public static int animLength;
    public static int baseColor;
    public static int color1;
    public static int blinkTick;
    public static boolean blocked;
    public static int alternateColor;
    public static boolean alternateState;
    public static int[] boundingBox;
    public boolean active;
    public boolean finished = false;
    public boolean visible;
    public boolean locked;
    public static boolean animRunning;
    public static Image gridImage;
    public static int colorD;
    public static int bonusDelay;
    public static int[] origin;

    public final void draw(Graphics g) {
        switch (kind) {
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
            int i = 0;
            while (i < 2) {
                menuVehicle.copyFrom(this);
                menuVehicle.kind = 15 + (kind - 9) * 2 + i;
                FixedMath.assignVector(menuVehicle.pos, pos);
                menuVehicle.frame2 = frame2;
                menuVehicle.updatePoints();
                menuVehicle.draw(g);
                i++;
            }
            break;
        default:
            g.setColor(color);
            Game.fillPolygon(g, vertices);
            g.setColor(boost);
            if (kind < 14)
                Game.drawPolygon(g, vertices);
            break;
        }
    }

    public static boolean resetting;
    public static int bestIdx2;
    private int dragY;
    public int color;
    public static int[][] grid0;
    public static Actor2 menuVehicle;
    public static int bitmapIndex;
    public static final int granularity = FixedMath.toFixed(50);
    public static final int gridCell = FixedMath.toFixed(8);
    public static int[] drawOrder = {0, 1, 2, 4, 5, 6, 7, 11, 12, 8, 9, 10, 3, 13};
    public int frame;

    public static void allocateBuffers() {
        grid0 = new int[10][129];
        gridIndex = new int[32];
        rawExtras = new int[96];
        gridCount = 0;
    }

    public static void releaseBuffers() {
        grid0 = null;
        gridIndex = null;
        rawExtras = null;
        gridCount = 0;
    }

    private static void allocateGrid(int w, int h) {
        // Rounds up to whole bytes: a width of 10 needs 3 bytes, since each byte holds four 2-bit
        // cells.
        int rowBytes = w / 4;
        if (w % 4 != 0)
            rowBytes++;
        bitGrid = new byte[h][rowBytes];
    }

    // each cell takes 2 bits, four cells per byte
    private static void setGridBit(int row, int x, int val) {
        int byteIdx = x / 4;
        int bitIdx = x % 4;
        int shiftCount = bitIdx * 2;
        // Clear both bits of the cell before OR-ing, so a smaller value can overwrite a larger
        // one; val must be 0 to 3 or it spills into the neighbouring cell.
        bitGrid[row][byteIdx] &= ~(3 << shiftCount);
        bitGrid[row][byteIdx] |= val << shiftCount;
    }

    private static int getGridBit(int row, int x) {
        int byteIdx = x / 4;
        int bitIdx = x % 4;
        // The byte is signed, so the shift can sign-extend; masking with 3 keeps only this cell's
        // two bits.
        return bitGrid[row][byteIdx] >> (bitIdx * 2) & 3;
    }

    private static void buildGridImage() {
        Game.prepareBuffer(4);
        for (int row = 0; row < gridHeight; row++) {
            int rowBase = row * gridWidth;
            for (int col = 0; col < gridWidth; col++) {
                int c = getGridBit(row, col);
                // Pixels are opaque black where the cell is 0 and fully transparent where it is
                // set, so the image masks everything outside the shape.
                Game.pixelBuffer[rowBase + col] = c != 0 ? 0 : 0xff000000;
            }
        }

        gridImage = Image.createRGBImage(Game.pixelBuffer, gridWidth, gridHeight, true);
    }

    /*
     * Copies the raw polygon buffers into polygons[] and pointCounts[],
     * converting the coordinates to fixed point with the y axis negated.
     */

    private static void prepareRenderData() {
        backupPolygons = null;

        polygons = new int[gridCount][];
        for (int i = 0; i < gridCount; i++) {
            // The first entry of each raw row is the point count; the x,y pairs follow, so n
            // points take 2n ints starting at index 1.
            polygons[i] = new int[grid0[i][0] << 1];
            System.arraycopy(grid0[i], 1, polygons[i], 0, grid0[i][0] << 1);
        }
        // gridIndex uses the same layout: a count at index 0, then that many values.
        pointCounts = new int[gridIndex[0]];
        System.arraycopy(gridIndex, 1, pointCounts, 0, gridIndex[0]);

        int lim = polygons.length;

        for (int n = 0; n < lim; n++) {
            int[] vs = polygons[n];
            for (int j = 0; j < vs.length; j++) {
                vs[j] = FixedMath.toFixed(vs[j]);
                if ((j & 1) == 1)
                    // flip the y axis
                    vs[j] = -vs[j];
            }
        }
    }

    public static void finalizePolygons() {
        polygons = new int[gridCount][];
        for (int i = 0; i < gridCount; i++) {
            polygons[i] = new int[grid0[i][0] << 1];
            System.arraycopy(grid0[i], 1, polygons[i], 0, grid0[i][0] << 1);
        }
        pointCounts = new int[gridIndex[0]];
        System.arraycopy(gridIndex, 1, pointCounts, 0, gridIndex[0]);

        int lim = polygons.length;
        for (int n = 0; n < lim; n++) {
            int[] vs = polygons[n];
            for (int j = 0; j < vs.length; j++) {
                vs[j] = FixedMath.toFixed(vs[j]);
                if ((j & 1) == 1)
                    vs[j] = FixedMath.toFixed(320) - vs[j];
            }
        }

        polyCount = gridCount;
        // The raw buffers are dropped here, so allocateBuffers must run again before another
        // polygon set is collected.
        releaseBuffers();
    }

    private static void updateAnimation() {
        if (!Game.guidesVisible || !animRunning)
            return;

        int duration = FixedMath.toFixed(Game.guideTarget);
        if (Game.paused)
            return;

        Game.guideOffset =
                FixedMath.approach(Game.guideOffset, animLength, duration);

        animPosition =
                        FixedMath.approach(animPosition, animLength, duration);

        // Compares against the duration, not animLength, so the animation only stops once the
        // position reaches that value.
        if (animPosition == duration)
            animRunning = false;
    }

    public static void drawOutlines() {
        if (!Game.guidesVisible)
            return;

        updateAnimation();

        int lim = polygons.length;
        int lineCount = 0;

        for (int q = 0; q < lim; q++) {
            int nPoints = polygons[q].length >> 1;

            int[] mid = new int[2];
            int[] deltaMid = null, p1 = null;

            for (int j = 0; j < nPoints; j++) {
                int k = j << 1;

                int[] p0 =
                                { polygons[q][k], polygons[q][k + 1] };

                if (j == nPoints - 1)
                    p1 =
                                    new int[] { polygons[q][0], polygons[q][1] };
                else
                    p1 =
                                    new int[] { polygons[q][k + 2], polygons[q][k + 3] };

                // Skip edges whose ends both lie off the same side of the view; 260 is the lowest
                // screen row used here.
                if (p0[0] < 0 && p1[0] < 0 || p0[0] > Game.viewWidth && p1[0] > Game.viewWidth
                                || Game.toScreenY(p0[1]) < 0 && Game.toScreenY(p1[1]) < 0
                                || Game.toScreenY(p0[1]) > 260 && Game.toScreenY(p1[1]) > 260)
                    continue;

                int[] diff = FixedMath.difference(p0, p1);
                int length = FixedMath.length(diff);
                FixedMath.normalize(diff);

                deltaMid = FixedMath.copy(diff);

                // Scaled to zero, this vector adds no offset to the dot positions.
                FixedMath.scale(deltaMid, 0);

                // Dots are spaced about 102400 fixed units apart; an edge shorter than that gives
                // zero steps and a single dot at its start.
                int nsteps = length / 102400;
                // Ensure we don't have division by zero
                int d = 102400;
                if (nsteps != 0)
                    d = length / nsteps;

                FixedMath.scale(diff, d);

                int scanLineStart = 0; // scan line ordinal to support animation
                                                               // of scan lines

                FixedMath.assignVector(mid, p0);

                do {
                    // Convert position from Fixed number to screen pixel values
                    int xo = Game.toScreenX(FixedMath.add(mid[0], deltaMid[0]));
                    int yo = Game.toScreenY(FixedMath.add(mid[1], deltaMid[1]));
                    // Every tenth dot along the outlines uses a different sprite frame.
                    int ang = lineCount % 10 == 0 ? 14 : 13;

                    // Only dots below the animated position are drawn, so the outline is revealed
                    // as animPosition moves.
                    if (Game.toScreenY(animPosition) <= yo
                                    && yo <= 260)
                        Game.drawSprite(0x23, ang, Game.frameCount + scanLineStart, xo, yo);

                    scanLineStart++;
                    lineCount++;
                    FixedMath.addTo(mid, diff);
                } while (--nsteps >= 0);
            }

            // The dot loop stops short of the closing vertex, so it gets its own mark here, using
            // the last edge's end point.
            if (p1 != null && deltaMid != null) {
                // Mark the end point of the polygon's last edge
                int xo = Game.toScreenX(FixedMath.add(p1[0], deltaMid[0]));
                int yo = Game.toScreenY(FixedMath.add(p1[1], deltaMid[1]));

                if (Game.toScreenY(animPosition) <= yo
                                && yo <= 260)
                    Game.drawSprite(0x23, 13, Game.frameCount, xo, yo);
            }
        }
    }

    private boolean hasCrossing() {
        int lim = polygons.length;
        for (int q = 0; q < lim; q++) {
            int nPoints = polygons[q].length >> 1;
            // Only open edges are tested; the edge from the last point back to the first is not
            // checked.
            for (int j = 0; j < nPoints - 1; j++) {
                int k = j << 1;
                int[] end0 = { polygons[q][k], polygons[q][k + 1] };
                k += 2;
                int[] end1 = { polygons[q][k], polygons[q][k + 1] };

                int[] bb = mergeBox(end0, end1);
                if (!boxContains(bb, bounds)
                                || !isApart(end0, end1, vertices, 1))
                    continue;

                return true;
            }
        }
        return false;
    }

    public static void buildPolygonData() {
        int dx, dy;

        prepareRenderData();

        int lim = polygons.length;

        int xMax = Integer.MIN_VALUE;
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;

        // pass 1: find x/y min max
        for (int q = 0; q < polyCount; q++) {
            int[] poly = polygons[q];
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

        int yFloor = ((Actor2) Game.actors
                        .elementAt(0)).getMaxY();

        // One cell per whole unit of extent, plus one so both edges fit: an x span of 0 to 40
        // gives 41 columns.
        gridWidth = FixedMath.toInt((xMax - xMin)) + 1;
        gridHeight = FixedMath.toInt((yMax - yMin)) + 1;

        // Centres the shape horizontally on TRACK_LENGTH and moves it so its lowest y sits at the
        // first actor's max y.
        dx = TRACK_LENGTH - ((xMax + xMin) >> 1);
        dy = yFloor - yMin;

        for (int q = 0; q < lim; q++) {
            int[] poly = polygons[q];
            for (int j = 0; j < poly.length; j++) {
                if ((j & 1) == 0)
                    poly[j] += dx;
                else
                    poly[j] += dy;
            }
        }

        // Stored as left, top, right, bottom, where top is the largest y; fillEdgeFlags scans rows
        // down from boundingBox[1].
        boundingBox = new int[] { xMin + dx, yMax + dy, xMax + dx, yMin + dy };

        // The grid is allocated after the shift and bounding box are set, because fillEdgeFlags
        // reads both.
        allocateGrid(gridWidth, gridHeight);

        // pass 2: fill the grid one scan line at a time
        boolean[] crossing = new boolean[gridWidth];
        for (int y = 0; y < gridHeight; y++) {
            boolean inside = false;
            // Even-odd fill: each edge crossing in a column flips inside for the cells that follow
            // on the row.
            fillEdgeFlags(y, gridWidth);

            for (int x = 0; x < gridWidth; x++) {
                int flag = edgeFlags[x];
                boolean wasIn = crossing[x];
                boolean isIn = inside;

                if ((flag & 1) == 1)
                    inside = !inside;

                boolean set = isIn ^ inside;

                // cells on an edge get 2, cells inside get 1
                setGridBit(y, x, set | wasIn ^ inside ? 2 : inside ? 1 : 0);

                crossing[x] = inside;
            }
        }

        int[][] personaPolys = new int[polygons.length][];

        bestIdx2 = 0;

        for (int q = 0; q < polygons.length; q++) {
            int[] poly = polygons[q];
            int pn = poly.length >> 1;
            // Polygons past polyCount are offset the other way, so holes and outer shapes move in
            // opposite directions.
            int off = q < polyCount ? 1 : -1;

            personaPolys[q] = new int[poly.length];

            boolean again = true;
            // The starting offset in fixed point; it drops by 2048 per pass until no corner flips
            // its turn direction.
            int safeDisplace = 24576;

            while (again) {
                for (int j = 0; j < pn; j++) {
                    int k = j << 1;
                    int[] cur = { poly[k], poly[k + 1] };
                    int nk = (j + 1) % pn << 1;
                    int[] next = { poly[nk], poly[nk + 1] };
                    int pk = (j - 1 + pn) % pn << 1;
                    int[] prev = { poly[pk], poly[pk + 1] };

                    int[] e1 = FixedMath.difference(prev, cur);
                    int[] e2 = FixedMath.difference(cur, next);

                    // The sign of the cross product tells convex corners from concave ones, and
                    // the bisector is flipped to match.
                    boolean bullge = FixedMath.cross(e1, e2) > 0;

                    FixedMath.normalize(e1);
                    FixedMath.scale(e1, safeDisplace);

                    FixedMath.normalize(e2);
                    FixedMath.scale(e2, safeDisplace);
                    FixedMath.negate(e2);

                    FixedMath.addTo(e1, e2);

                    if (bullge)
                        FixedMath.negate(e1);

                    if (off == -1)
                        FixedMath.negate(e1);

                    // Offset the corner along its bisector
                    personaPolys[q][j << 1] = cur[0] + e1[0];
                    personaPolys[q][(j << 1) + 1] = cur[1] + e1[1];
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

                    int turn1 = FixedMath.cross(FixedMath.difference(prev, cur),
                                    FixedMath.difference(cur, next));

                    int[] cur2 = { personaPolys[q][k], personaPolys[q][k + 1] };
                    int[] next2 = { personaPolys[q][nk], personaPolys[q][nk + 1] };
                    int[] prev2 = { personaPolys[q][pk], personaPolys[q][pk + 1] };

                    int turn2 = FixedMath.cross(FixedMath.difference(prev2, cur2),
                                    FixedMath.difference(cur2, next2));
                    // A corner whose turn sign changed means the offset folded the polygon, so the
                    // whole polygon is redone with a smaller offset.
                    if (turn1 > 0 && turn2 < 0 || turn1 < 0 && turn2 > 0) {
                        again = true;
                        safeDisplace -= 2048;
                    }
                }
            }
        }

        // The original outlines are kept for drawOverlay's markers, while polygons now holds the
        // offset copies.
        backupPolygons = polygons;
        polygons = personaPolys;

        // Dropping the old colour images means buildColorGrid must run again before drawOverlay.
        gridPixels = null;
    }

    public static int[] gridPixels;

    public static void buildColorGrid() {
        int transparent = 0;

        // Size of one colour plane; plane c starts at c * h in gridPixels.
        int h = gridWidth * gridHeight;

        int[] colors = { baseColor, colorB, color1 };

        gridPixels =
                        new int[gridWidth * gridHeight * colors.length];

        // one image per color
        for (int c = 0; c < colors.length; c++) {
            int col = colors[c];
            for (int y = 0; y < gridHeight; y++) {
                int rowBase = c * h + y * gridWidth;

                for (int x = 0; x < gridWidth; x++) {
                    int gb = getGridBit(y, x);

                    // Edge cells take colorD in every plane; filled cells take that plane's
                    // colour.
                    gridPixels[rowBase + x] = gb != 0 ? gb == 2 ? colorD : col
                                    : transparent;
                }
            }
        }
    }

    private static int[] insetPolygon(
                    int[] p,
                    int m,
                    boolean mitre) {
        int n = p[0];

        // Room for two points per corner, the most a mitred concave corner adds; polygon[0] is
        // then set to the count actually written.
        int[] polygon =
                        new int[(n << 2) + 1];

        polygon[0] = n << 1;
        int sh = m;
        int o = 0;
        for (int j = 0; j < n; j++) {
            int k = 1 + (j << 1);
            int[] cur = { p[k], p[k + 1] };
            k = 1 + ((j + 1) % n << 1);
            int[] a2 = { p[k], p[k + 1] };
            k = 1 + ((j - 1 + n) % n << 1);
            int[] a1 = { p[k], p[k + 1] };

            int[] u = FixedMath.difference(a1, cur);
            int[] v = FixedMath.difference(cur, a2);
            boolean bullge = FixedMath.cross(u, v) > 0;
            FixedMath.normalize(u);
            FixedMath.scale(u, sh);
            FixedMath.normalize(v);
            FixedMath.scale(v, sh);
            FixedMath.negate(v);

            k = 1 + (o << 1);

            if (bullge) {
                FixedMath.addTo(u, v);
                FixedMath.negate(u);

                polygon[k] = cur[0] + u[0];
                polygon[k + 1] = cur[1] + u[1];
                o++;
            } else {
                if (!mitre) {
                    FixedMath.addTo(u, v);
                    polygon[k] = cur[0] + u[0];
                    polygon[k + 1] = cur[1] + u[1];
                    o++;
                } else {
                    // With mitre, a concave corner becomes two points, one offset along each
                    // adjacent edge.
                    polygon[k] = cur[0] + v[0];
                    polygon[k + 1] = cur[1] + v[1];
                    polygon[k + 2] = cur[0] + u[0];
                    polygon[k + 3] = cur[1] + u[1];
                    o += 2;
                }
            }
        }
        polygon[0] = o;
        return polygon;
    }

    public static int computeCoverage() {
        // The result is cached in bonusDelay; a nonzero value is returned without recomputing.
        if (bonusDelay != 0)
            return bonusDelay;

        Actor2 udtCar =
                        (Actor2) Game.actors.elementAt(Game.actors
                                        .size() - 1);
        if (udtCar.image == null)
            return bonusDelay;

        int cover = 0;
        int count = 0;
        int marker = Integer.MAX_VALUE;

        Game.prepareBuffer(4);

        // Mark the grid cells that belong to the shape
        for (int y = 0; y < gridHeight; y++) {
            int rowBase = y * gridWidth;
            for (int x = 0; x < gridWidth; x++) {
                int gb = getGridBit(y, x);
                Game.pixelBuffer[rowBase + x] =
                                gb != 0 ? marker : 0;
            }
        }

        for (int j = Game.actors.size() - 1; j >= 0; j--) {
            Actor2 elm = (Actor2) Game.actors.elementAt(j);
            if (elm.kind >= 14)
                continue;

            Image image = elm.image;
            if (image == null)
                return 0;

            int width = image.getWidth();
            int height = image.getHeight();

            int[] px = new int[(int) width * (int) height];

            image.getRGB(px, 0, width, 0, 0, width, height);

            int r = drawOrder[elm.kind];
            int cx = Game.spriteWidth(r) >> 1;
            int cy = Game.spriteHeight(r) >> 1;
            int r2 = -shapeTables[elm.kind][1];
            int cy2 = shapeTables[elm.kind][2];
            if (elm.kind == 12) {
                r2 = -shapeTables[elm.kind][1];
                cy2 = shapeTables[elm.kind][6];
            }

            int[] ends =
                            FixedMath.vectorFrom(FixedMath.toFixed(cx),
                                            FixedMath.toFixed(cy2),
                                            FixedMath.toFixed(r2),
                                            FixedMath.toFixed(cy));

            rotateOffset(ends[0], ends[1], elm.frame2);

            int xOff =
                            Game.toScreenX(elm.pos[0]
                                            - origin[0])
                                            - Game.toScreenX(boundingBox[0]) + elm.dragY;
            int yOff =
                            Game.toScreenY(elm.pos[1]
                                            - origin[1])
                                            - Game.toScreenY(boundingBox[1]) + elm.dragA;
            for (int y = 0; y < height; y++) {
                int rowBase0 = y * width;
                int rowBase = (y + yOff) * gridWidth;
                for (int x = 0; x < width; x++) {
                    // prevent full transparent pixels from counting towards
                    // total coverage
                    if ((px[rowBase0 + x] & 0xFF000000) != 0) {
                        cover++;
                        int gx = rowBase + x + xOff;
                        // Only negative indices are skipped; pixels past the grid's right edge
                        // wrap onto the next row.
                        if (gx < 0)
                            continue;

                        // prevent repeated counting of cells already covered
                        if (Game.pixelBuffer[gx] != marker)
                            continue;

                        count++;
                        Game.pixelBuffer[gx] = px[rowBase0 + x];
                    }
                }
            }
        }

        Game.coverage =
                        count * 100 / cover;

        Game.coverage += 3;
        if (Game.coverage > 100)
            Game.coverage = 100;
        return bonusDelay = Game.coverage;

    }

    public static void drawOverlay(Graphics g) {
        boolean _drawAlternate = alternateState;

        int primary = baseColor;
        int secondary = colorB;
        int grid = 0;
        if (Game.gameState == 60)
            blocked = false;

        if (blocked) {
            primary = alternateColor;
            if (Game.settings.flashing && !_drawAlternate)
                primary =
                                (Game.frameCount & 1) == 1L ? secondary : baseColor;
        }
        if (_drawAlternate)
            primary = alternateColor;

        // Screen position of the grid's corner
        int gridXDraw =
                        Game.toScreenY(boundingBox[1]);
        int gridYDraw =
                        Game.toScreenX(boundingBox[0]);

        int h = gridWidth * gridHeight;

        // Plane 0 holds the base colour and plane 1 colorB; drawMode 1 always uses plane 2.
        grid = primary == baseColor ? 0 : h;
        if (Game.drawMode == 1)
            grid = h * 2;
        Game.drawRgb(g, gridPixels, grid, gridWidth, gridYDraw,
                        gridXDraw, gridWidth, gridHeight, true);

        if (Game.drawMode == 1) {
            // Two markers start at both ends of each outline and move
            // toward its middle, then the cycle starts over
            blinkTick++;

            for (int q = 0; q < polyCount; q++) {
                int[] pts = backupPolygons[q];
                int n = pts.length >> 1;
                // The tick wraps by the count of the last outline checked, so with several
                // outlines the cycle length comes from whichever is tested.
                if (blinkTick >= n * 3 + 4)
                    blinkTick = 0;

                int a = blinkTick / 3 % n;
                int b = n - 1 - blinkTick / 3 % n;
                // Once the markers cross, or the tick passes n, both stay at the middle point, or
                // at the two middle points for an even count.
                if (a > b || blinkTick >= n) {
                    if ((n & 1) == 1)
                        a = b = n >> 1;
                    else {
                        a = n >> 1;
                        b = a + 1;
                    }
                }

                int x = Game.toScreenX(pts[a * 2]);
                int y = Game.toScreenY(pts[a * 2 + 1]);
                Game.drawSprite(0x14, 0xc, Game.frameCount, x, y);

                if (a != b) {
                    x = Game.toScreenX(pts[b * 2]);
                    y = Game.toScreenY(pts[b * 2 + 1]);
                    Game.drawSprite(0x14, 0xc, Game.frameCount, x, y);
                }
            }
        }
    }

    private static void fillEdgeFlags(int y, int w) {
        // The buffer is reused across rows and only reallocated when the width changes.
        if (edgeFlags == null || edgeFlags.length != w)
            edgeFlags = new byte[w];

        for (int j = 0; j < w; j++)
            edgeFlags[j] = 0;

        int yCur = boundingBox[1];
        int xOff = boundingBox[0];
        int[] c = { 0, yCur - FixedMath.toFixed(y) };
        // A horizontal segment from x = 0 to 320 in fixed point at this row's y, used as the scan
        // line in segmentsCross.
        int[] u = { FixedMath.toFixed(320), c[1] };

        for (int n = 0; n < polygons.length; n++) {
            int[] pts = polygons[n];
            int vn = pts.length >> 1;

            for (int j = 0; j < vn; j++) {
                int k = j << 1;
                int[] cur = { pts[k], pts[k + 1] };
                int[] next;
                if (j == vn - 1)
                    next = new int[] { pts[0], pts[1] };
                else
                    next = new int[] { pts[k + 2], pts[k + 3] };

                k = FixedMath.toInt(yCur - cur[1]);

                int k2 = FixedMath.toInt(yCur - next[1]);
                // Edges that begin and end on the same row add no crossings.
                if (k != k2) {
                    // A vertex lying on the row is counted by only one of its edges, depending on
                    // direction, so a pass through a vertex flips the state once.
                    if (k == y) {
                        if ((cur[1] > next[1])) {
                            k = FixedMath.toInt(cur[0] - xOff);
                            edgeFlags[k]++;
                        }
                    } else if (k2 == y) {
                        if ((cur[1] < next[1])) {
                            k = FixedMath.toInt(next[0]
                                            - xOff);
                            edgeFlags[k]++;
                        }
                    } else {
                        if (!segmentsCross(cur, next, c, u))
                            continue;

                        // Get the x of this edge where it intersects the
                        // scan line
                        k = FixedMath.add(FixedMath.div(FixedMath.mul(FixedMath.sub(c[1], cur[1]),
                                                        FixedMath.sub(next[0],
                                                                        cur[0])),
                                                        FixedMath.sub(next[1],
                                                                        cur[1])),
                                        cur[0]);

                        k = FixedMath.toInt(k - xOff);
                        edgeFlags[k]++;
                    }
                }
            }
        }
    }
}
