/*
 * Provides the program's 20.12 fixed-point arithmetic, where 4096 stands for 1.0, along with 2D
 * vector helpers on two-element int arrays, table-driven sine, tangent and square root, random
 * numbers, and a reader for packed resource files. Angles use the same scale with 512 table steps
 * per turn, so a full turn is 2097152 and a quarter turn is 524288. loadResource must open a pack
 * first. loadTables, readEntry and readImage then reach entries through entrySeek, which shares
 * stream, readBytes, offsets and entryLengths with the byte readers. sinFixed, cosFixed, angleOf
 * and sqrtFixed need loadTables to have filled the tables.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class FixedMath {
    /**
     * State shared by lcgInRange and lcgRange; it starts at 0, so the first call leaves it at
     * 177148.
     */
    private static long lcgState;
    /**
     * Bracketing indices left by the last binarySearchIndex call; angleOf reads them right after
     * the search.
     */
    public static int lowIndex, highIndex;
    /**
     * Unseeded at class load, and reseeded from Game.randomSeed() each time loadTables runs.
     */
    static Random rnd;
    private static InputStream stream;
    private static String openResourceName = null;
    /**
     * Bytes consumed since the end of the pack header; loadResource resets it, so it can be
     * compared directly with offsets.
     */
    private static int readBytes;
    private static int entryCount;
    /**
     * Start of each entry, counted from the first byte after the header.
     */
    private static int[] offsets;
    /**
     * Byte size of each entry: the gap to the next offset, or to the trailing end offset for the
     * last entry.
     */
    private static int[] entryLengths;
    private static int headerSize;
    /**
     * Scratch space for skipBytes, allocated on first use and then kept.
     */
    private static byte[] buffer;
    // Sine, tangent and square-root tables
    static short[] sin;
    static int[] tan;
    static int[] sqrtTable;

    // Linear congruential generator mapped into [lowerBound, upperBound]
    public static int lcgInRange(final int lowerBound, final int upperBound) {
        // The state stays in 0..14348906 because it starts non-negative, so the modulo picks an
        // offset in 0..(upperBound - lowerBound); for example, the first call with (0, 9) gives
        // 177148 % 10 = 8.
        return (int)(lcgState = (lcgState * 59050L + 177148L) % 14348907L) % (upperBound - lowerBound + 1) + lowerBound;
    }

    /**
     * Draws from rnd rather than the LCG, and a one-value range returns at once without using a
     * random number. For example, (3, 5) with nextInt() = -10 flips to 10 and returns 3 + 10 % 3 =
     * 4.
     */
    static int randomInRange(final int lowerBound, final int upperBound) {
        if (upperBound == lowerBound) {
            return upperBound;
        }
        int value = FixedMath.rnd.nextInt();
        if (value < 0) {
            value *= -1;
        }
        return lowerBound + value % (upperBound - lowerBound + 1);
    }

    /**
     * Uses the same formula and the same shared lcgState as lcgInRange, so calls to either method
     * advance one sequence.
     */
    public static int lcgRange(final int lowerBound, final int upperBound) {
        return (int)(lcgState = (lcgState * 59050L + 177148L) % 14348907L) % (upperBound - lowerBound + 1) + lowerBound;
    }

    /**
     * Rounds a fixed-point value to the nearest integer, with halves going away from zero, by
     * rounding the magnitude: 6144 (1.5) becomes (6144 + 2048) >> 12 = 2, and -6144 becomes -2.
     */
    public static int roundFixed(final int value) {
        if (value > 0) {
            return value + 2048 >> 12;
        }
        if (value < 0) {
            return -(-value + 2048 >> 12);
        }
        return 0;
    }

    public static void addVector(final int[] vector1, final int[] vector2) {
        vector1[0] = fixedAdd(vector1[0], vector2[0]);
        vector1[1] = fixedAdd(vector1[1], vector2[1]);
    }

    /**
     * Accepts nulls: two nulls are equal and one null is not; otherwise only the two components
     * are compared.
     */
    public static boolean vectorEquals(final int[] vector1, final int[] vector2) {
        if (vector1 == null && vector2 != null) {
            return false;
        }
        if (vector1 != null && vector2 == null) {
            return false;
        }
        if (vector1 == null && vector2 == null) {
            return true;
        }
        if (vector1[0] == vector2[0] && vector1[1] == vector2[1]) {
            return true;
        }
        return false;
    }

    /**
     * Rotates a quarter turn, so (1, 0) becomes (0, 1); perpendicularRight gives (0, -1) for the
     * same input.
     */
    public static int[] perpendicularLeft(final int[] vector) {
        return new int[] { -vector[1], vector[0] };
    }

    public static int[] perpendicularRight(final int[] vector) {
        return new int[] { vector[1], -vector[0] };
    }

    public static int[] vectorFromPoints(final int x1, final int y1, final int x2, final int y2) {
        return new int[] { fixedSub(x2, x1), fixedSub(y2, y1) };
    }

    public static int[] vectorBetween(final int[] vector1, final int[] vector2) {
        return new int[] { fixedSub(vector2[0], vector1[0]), fixedSub(vector2[1], vector1[1]) };
    }

    /**
     * Both components are widened to long before squaring, and because each carries the 4096
     * scale, the integer root lands back on that scale: (3.0, 4.0) = (12288, 16384) gives
     * integerSqrt(419430400) = 20480, which is 5.0. An axis-aligned vector skips the root.
     */
    public static int vectorLength(final int[] vector) {
        if (vector[0] == 0) {
            return Math.abs(vector[1]);
        }
        if (vector[1] == 0) {
            return Math.abs(vector[0]);
        }
        return (int)integerSqrt((long)vector[0] * vector[0] + (long)vector[1] * vector[1]);
    }

    /**
     * The result is the squared length in fixed point, with each product rescaled by fixedMul.
     */
    public static int squaredLength(final int[] vector) {
        return fixedAdd(fixedMul(vector[0], vector[0]), fixedMul(vector[1], vector[1]));
    }

    /**
     * Divides by the length so the result has length 4096 (1.0); a zero vector stays zero instead
     * of dividing by zero.
     */
    public static void normalize(final int[] vector) {
        final int len;
        if ((len = vectorLength(vector)) != 0) {
            vector[0] = fixedDiv(vector[0], len);
            vector[1] = fixedDiv(vector[1], len);
            return;
        }
        vector[0] = 0;
        vector[1] = 0;
    }

    public static int dotProduct(final int[] vector1, final int[] vector2) {
        return fixedAdd(fixedMul(vector1[0], vector2[0]), fixedMul(vector1[1], vector2[1]));
    }

    /**
     * Z part of the 2D cross product; its sign tells which side of vector1 vector2 points to,
     * which MovingBody relies on for edge tests.
     */
    public static int crossProduct(final int[] vector1, final int[] vector2) {
        return fixedSub(fixedMul(vector1[0], vector2[1]), fixedMul(vector1[1], vector2[0]));
    }

    public static void negate(final int[] vector) {
        vector[0] = -vector[0];
        vector[1] = -vector[1];
    }

    public static void scaleInPlace(final int[] vector, final int factor) {
        vector[0] = fixedMul(vector[0], factor);
        vector[1] = fixedMul(vector[1], factor);
    }

    public static void setVector(final int[] dest, final int x, final int y) {
        dest[0] = x;
        dest[1] = y;
    }

    public static void copyVector(final int[] dest, final int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static void subtractInPlace(final int[] vector1, final int[] vector2) {
        vector1[0] = fixedSub(vector1[0], vector2[0]);
        vector1[1] = fixedSub(vector1[1], vector2[1]);
    }

    public static void assignVector(final int[] dest, final int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
    }

    public static int[] cloneVector(final int[] vector) {
        final int[] copy;
        assignVector(copy = new int[2], vector);
        return copy;
    }

    /**
     * Shifts the magnitude, so negative values truncate toward zero: -6144 gives -1, where a plain
     * >> 12 would give -2.
     */
    public static int longToFixedInt(final long value) {
        if (value > 0L) {
            return (int)(value >> 12);
        }
        if (value < 0L) {
            return (int)(-(-value >> 12));
        }
        return 0;
    }

    public static int intToFixed(final int value) {
        if (value > 0) {
            return value << 12;
        }
        if (value < 0) {
            return -(-value << 12);
        }
        return 0;
    }

    public static int fixedAdd(final int a, final int b) {
        return a + b;
    }

    public static int fixedSub(final int a, final int b) {
        return a - b;
    }

    public static int fixedMul(final int a, final int b) {
        // The product is formed in long before the 12 fraction bits are dropped: 6144 * 8192 (1.5
        // * 2.0) = 50331648, and >> 12 gives 12288 (3.0).
        return (int)(a * (long)b >> 12);
    }

    public static int fixedDiv(final int a, final int b) {
        // The dividend is widened and shifted first so the quotient keeps 12 fraction bits; b == 0
        // throws ArithmeticException.
        return (int)(((long)a << 12) / b);
    }

    /**
     * Reads from the pack that loadResource opened, and a negative index skips that table. Values
     * are little-endian: 512 16-bit sine entries, sign-extended by the short cast, then 128
     * tangent ints and 256 square-root ints.
     */
    static void loadTables(final int sinIndex, final int tanIndex, final int sqrtIndex) throws Exception {
        if (sinIndex >= 0) {
            entrySeek(sinIndex);
            FixedMath.sin = new short[512];
            for (int i = 0; i < 512; ++i) {
                FixedMath.sin[i] = (short)(readByte() & 0xFF | (readByte() & 0xFF) << 8);
            }
        }
        if (tanIndex >= 0) {
            entrySeek(tanIndex);
            tan = new int[128];
            for (int i = 0; i < 128; ++i) {
                tan[i] = readLittleEndianInt();
            }
        }
        if (sqrtIndex >= 0) {
            entrySeek(sqrtIndex);
            sqrtTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                sqrtTable[i] = readLittleEndianInt();
            }
        }
        // The shared generator is reseeded on every call, which restarts randomInRange's sequence.
        FixedMath.rnd = new Random(Game.randomSeed());
    }

    /**
     * Moves current by step toward target without overshooting: 10 with step 4 toward 12 gives 14,
     * which is clamped to 12.
     */
    static int stepToward(final int fixedCurrent, final int fixedStep, final int target) {
        if (fixedCurrent == target) {
            return fixedCurrent;
        }
        final boolean increasing = fixedCurrent < target;
        int newCurrent;
        if (increasing) {
            newCurrent = fixedCurrent + fixedStep;
        }
        else {
            newCurrent = fixedCurrent - fixedStep;
        }
        if (increasing && newCurrent >= target) {
            newCurrent = target;
        }
        if (!increasing && newCurrent <= target) {
            newCurrent = target;
        }
        return newCurrent;
    }

    /**
     * Returns the delta from (x1, y1) to (x2, y2), shortened to length scale when it is longer,
     * using approxHypot instead of a true root. For example, (0, 0) to (3000, 4000) with scale
     * 1000 measures 4966 and yields (604, 805).
     */
    public static int[] scaledSegment(final int x1, final int y1, final int x2, final int y2, final int scale) {
        if (scale <= 0) {
            return new int[] { 0, 0 };
        }
        final int dy = y2 - y1;
        final int dx;
        final int length;
        if ((length = approxHypot((dx = x2 - x1), dy)) == 0) {
            return new int[] { 0, 0 };
        }
        if (length <= scale) {
            return new int[] { dx, dy };
        }
        // Widened to long so that dx * scale cannot overflow int before the division.
        final long longDx = dx;
        final long longDy = dy;
        final long longScale = scale;
        return new int[] { (int)(longDx * longScale / length), (int)(longDy * longScale / length) };
    }

    // Approximate length of (major, minor) without a square root
    private static int approxHypot(int major, int minor) {
        if (major < 0) {
            major = -major;
        }
        if (minor < 0) {
            minor = -minor;
        }
        // Orders the pair so that major holds the larger magnitude.
        if (minor >= major) {
            final int swap = major;
            major = minor;
            minor = swap;
        }
        if (major == 0) {
            return 0;
        }
        // Below 4400, minor * minor * 110 stays under Integer.MAX_VALUE (4400 * 4400 * 110 =
        // 2129600000); larger values are shifted down by 8 first. The estimate is major plus
        // 110/256 of minor squared over major, so (4000, 3000) gives 4000 + 966 = 4966.
        if (minor < 4400) {
            return major + (minor * minor * 110 / major >> 8);
        }
        return major + (minor >> 8) * (minor >> 8) * 110 / (major >> 8);
    }

    /**
     * Tests the inclusive span start..start+length against the angle as given and shifted one turn
     * either way, so a span crossing zero still matches: start 2000000, length 200000 and angle
     * 50000 match through 50000 + 2097152 = 2147152.
     */
    static boolean isInRangeWrapped(final int angle, final int start, final int length) {
        final int end = start + length;
        if (isWithin(angle, start, end)) {
            return true;
        }
        if (isWithin(angle + 2097152, start, end)) {
            return true;
        }
        if (isWithin(angle - 2097152, start, end)) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive test that accepts the bounds in either order; the swap through their sum stays
     * correct even if the sum overflows, because the wraparound cancels out.
     */
    static boolean isWithin(int value, int low, int high) {
        if (low > high) {
            final int sum = high + low;
            low = sum - low;
            high = sum - low;
        }
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    /**
     * Performs the same test as isWithin.
     */
    static boolean isWithinRange(int value, int low, int high) {
        if (low > high) {
            final int sum = high + low;
            low = sum - low;
            high = sum - low;
        }
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    /**
     * Rounds an angle to the nearest whole table step and wraps it into one turn. 6000 becomes
     * 8048 after the half step, minus 8048 % 4096 = 3952, giving 4096. 2097000 wraps to 1896 and
     * snaps to 0. An input of exactly 0 takes the -2048 branch and still returns 0.
     */
    public static int snapAngle(final int fixedAngle) {
        final int normalized;
        final int wrapped;
        return (wrapped = ((normalized = normalizeAngle(fixedAngle)) + ((normalized > 0) ? 2048 : -2048)) % 2097152) - wrapped % 4096;
    }

    /**
     * Returns the quarter-turn number, 1 to 4: 600000 / 524288 = 1, so 600000 gives 2.
     */
    public static int angleSector(final int angle) {
        return normalizeAngle(angle) / 524288 + 1;
    }

    /**
     * For negatives this computes -(-(value - 2048) >> 12), which matches roundFixed's result for
     * every input.
     */
    static int roundFixedAway(final int value) {
        if (value > 0) {
            final int shifted = value + 2048;
            return shifted >> 12;
        }
        if (value < 0) {
            final int shifted = value - 2048;
            return -(-shifted >> 12);
        }
        return 0;
    }

    /**
     * Adds whole turns until the angle is non-negative, then reduces it into 0..2097151.
     */
    static int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 2097152;
        }
        return angle % 2097152;
    }

    static int toFixed(final int value) {
        return value << 12;
    }

    /**
     * Uses an arithmetic shift, so negatives round down: -6144 gives -2, unlike longToFixedInt.
     */
    static int toInt(final int value) {
        return value >> 12;
    }

    /**
     * Clamps into -limit..limit; for example, 5000 with limit 4096 gives 4096.
     */
    static int clampAbs(final int value, final int limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * Normalizes a copy and leaves the input unchanged.
     */
    public static int[] normalized(final int[] vector) {
        final int[] copy;
        normalize(copy = cloneVector(vector));
        return copy;
    }

    // Drops the fraction of each component, rounding toward zero
    public static void truncate(final int[] vector) {
        // -6144 / 4096 is -1, so -6144 becomes -4096 rather than -8192.
        vector[0] = vector[0] / 4096 * 4096;
        vector[1] = vector[1] / 4096 * 4096;
    }

    /**
     * Rounds the fixed angle to a table index and reads the sine a quarter turn (128 steps) away,
     * since cos(a) = sin(quarter - a).
     */
    static int cosFixed(final int angle) {
        return cosineTableAt(roundFixedAway(angle));
    }

    static int cosineTableAt(final int index) {
        return sineTableAt(128 - index);
    }

    static int sinFixed(final int angle) {
        return sineTableAt(roundFixedAway(angle));
    }

    /**
     * Masking with 0x1FF wraps any index, including negative ones, into the 512 entries; for
     * example, -1 reads entry 511.
     */
    static int sineTableAt(final int index) {
        return FixedMath.sin[index & 0x1FF];
    }

    /**
     * Extends the 128-entry first-quarter table over a full turn by symmetry. It returns
     * Integer.MAX_VALUE and Integer.MIN_VALUE at the quarter and three-quarter points and 0 at the
     * half turn, and reads indices below 128 straight from the table.
     */
    private static int tanTableAt(final int index) {
        if (index == 128) {
            return Integer.MAX_VALUE;
        }
        if (index > 128 && index < 256) {
            return -FixedMath.tan[256 - index];
        }
        if (index == 256) {
            return 0;
        }
        if (index > 256 && index < 384) {
            return FixedMath.tan[index - 256];
        }
        if (index == 384) {
            return Integer.MIN_VALUE;
        }
        if (index > 384 && index < 512) {
            return -FixedMath.tan[512 - index];
        }
        if (index == 512) {
            return 0;
        }
        return FixedMath.tan[index];
    }

    // Leaves the bracketing indices in lowIndex and highIndex
    private static int binarySearchIndex(final int[] table, final int value) {
        int low = 0;
        int high = table.length - 1;
        int mid;
        // Assumes an ascending table; the loop stops on an exact hit or once low and high are
        // adjacent, and the last mid is returned.
        for (mid = low + high >> 1; table[mid] != value && Math.abs(low - high) > 1; mid = low + high >> 1) {
            if (table[mid] < value) {
                low = mid;
            }
            else {
                high = mid;
            }
        }
        FixedMath.lowIndex = low;
        FixedMath.highIndex = high;
        return mid;
    }

    /**
     * Returns the angle of (x, y) in fixed table steps over a full turn. Points on an axis return
     * fixed values. Otherwise the first-quadrant angle for |y / x| is looked up in the tangent
     * table and mirrored into the point's quadrant.
     */
    static int angleOf(final int y, final int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (x == 0 && y > 0) {
            return 524288;
        }
        if (x == 0 && y < 0) {
            return 1572864;
        }
        int ratio;
        // A ratio that rounds to 0, such as y = 1 with x = 8192, is treated as lying on the x axis
        // and returns 0 or a half turn.
        if ((ratio = fixedDiv(y, x)) == 0) {
            if (x > 0) {
                return 0;
            }
            if (x < 0) {
                return 1048576;
            }
        }
        if (ratio < 0) {
            ratio = -ratio;
        }
        final int index;
        int angle;
        // Without an exact table hit, the angle starts at lowIndex and moves up one step when the
        // ratio is past halfway to the next tangent.
        if (tanTableAt(index = binarySearchIndex(FixedMath.tan, ratio)) != ratio) {
            final int lowTan = tanTableAt(FixedMath.lowIndex);
            final int tanSpan = fixedSub(tanTableAt(FixedMath.highIndex), lowTan);
            angle = intToFixed(FixedMath.lowIndex);
            if (tanSpan != 0) {
                // past the midpoint between table entries: round up one step
                if (fixedDiv(fixedSub(ratio, lowTan), tanSpan) > 2048) {
                    angle += 4096;
                }
                angle = normalizeAngle(angle);
            }
        }
        else {
            angle = normalizeAngle(intToFixed(index));
        }
        // Quadrant mapping: a first-quadrant angle A becomes half turn minus A for x < 0 < y, half
        // turn plus A when both are negative, and full turn minus A for y < 0 < x.
        if (x > 0 && y > 0) {
            return angle;
        }
        if (x < 0 && y > 0) {
            return 1048576 - angle;
        }
        if (x < 0 && y < 0) {
            return 1048576 + angle;
        }
        if (x > 0 && y < 0) {
            return 2097152 - angle;
        }
        return angle;
    }

    /**
     * Each branch scales the value into 0..255 to index sqrtTable and shifts the result back by
     * the matching amount; negative input returns 0.
     */
    static int sqrtFixed(final int value) {
        // For example, 65536 falls in the bucket below 262144, so it reads sqrtTable[65536 >> 10],
        // which is entry 64, and shifts the result left by 1.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return FixedMath.sqrtTable[value >> 24] << 8;
                    }
                    return FixedMath.sqrtTable[value >> 22] << 7;
                }
                else {
                    if (value >= 67108864) {
                        return FixedMath.sqrtTable[value >> 20] << 6;
                    }
                    return FixedMath.sqrtTable[value >> 18] << 5;
                }
            }
            else if (value >= 1048576) {
                if (value >= 4194304) {
                    return FixedMath.sqrtTable[value >> 16] << 4;
                }
                return FixedMath.sqrtTable[value >> 14] << 3;
            }
            else {
                if (value >= 262144) {
                    return FixedMath.sqrtTable[value >> 12] << 2;
                }
                return FixedMath.sqrtTable[value >> 10] << 1;
            }
        }
        else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return FixedMath.sqrtTable[value >> 8];
                }
                return FixedMath.sqrtTable[value >> 6] >> 1;
            }
            else {
                if (value >= 1024) {
                    return FixedMath.sqrtTable[value >> 4] >> 2;
                }
                return FixedMath.sqrtTable[value >> 2] >> 3;
            }
        }
        else {
            if (value >= 0) {
                return FixedMath.sqrtTable[value] >> 4;
            }
            return 0;
        }
    }

    /**
     * Computes a digit-by-digit integer root, two bits per step starting at 4 to the power 31. It
     * returns the floor of the square root, and 0 for negative input because no comparison
     * succeeds.
     */
    public static long integerSqrt(long value) {
        long root = 0L;
        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            }
            else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Opens a pack and parses its header, returning false when the resource is missing. The early
     * return compares references, so only the identical String object counts as already open.
     */
    public static boolean loadResource(final String resourceName) throws Exception {
        if (resourceName == FixedMath.openResourceName) {
            return true;
        }
        // The previous pack is closed before the new one opens, because only one stream is shared.
        if (FixedMath.stream != null) {
            FixedMath.stream.close();
            FixedMath.stream = null;
            Game.loadingTick();
        }
        FixedMath.openResourceName = resourceName;
        FixedMath.stream = FixedMath.openResourceName.getClass().getResourceAsStream(resourceName);
        FixedMath.readBytes = 0;
        if (FixedMath.stream == null) {
            return false;
        }
        // Header: entry count, one offset per entry, then the end offset
        FixedMath.entryCount = readCount();
        FixedMath.headerSize += 2;
        FixedMath.offsets = new int[FixedMath.entryCount];
        FixedMath.entryLengths = new int[FixedMath.entryCount];
        for (int i = 0; i < FixedMath.entryCount; ++i) {
            FixedMath.offsets[i] = readOffset();
            if (i >= 1) {
                FixedMath.entryLengths[i - 1] = FixedMath.offsets[i] - FixedMath.offsets[i - 1];
            }
        }
        FixedMath.headerSize += 4 * FixedMath.entryCount;
        // The end offset supplies the last entry's length, since that entry has no following
        // offset.
        final int endOffset = readOffset();
        FixedMath.entryLengths[FixedMath.entryCount - 1] = endOffset - FixedMath.offsets[FixedMath.entryCount - 1];
        FixedMath.headerSize += 4;
        // Resetting here makes readBytes count from the first data byte, which matches how offsets
        // are counted.
        FixedMath.readBytes = 0;
        Game.loadingTick();
        return true;
    }

    // Reopens the resource when the entry lies behind the current position
    private static void entrySeek(final int index) throws Exception {
        int distance = FixedMath.offsets[index];
        // The stream cannot rewind, so a target behind readBytes forces a reopen. Clearing
        // openResourceName first stops loadResource's same-name shortcut, and the fresh stream
        // then skips the whole offset.
        if (FixedMath.readBytes > distance) {
            final String resourceName = FixedMath.openResourceName;
            FixedMath.openResourceName = null;
            loadResource(resourceName);
        }
        else {
            distance -= FixedMath.readBytes;
        }
        skipBytes(distance);
    }

    private static void skipBytes(final int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (FixedMath.buffer == null) {
            FixedMath.buffer = new byte[256];
        }
        int remaining = count;
        int read;
        // Only what read returns is counted, so readBytes stays with the stream; it stops at the end.
        while (remaining > 0 && (read = FixedMath.stream.read(FixedMath.buffer, 0, remaining > 256 ? 256 : remaining)) > 0) {
            remaining -= read;
            FixedMath.readBytes += read;
        }
    }

    /**
     * Does nothing when no pack is open; otherwise it also drops offsets and entryLengths, so
     * loadResource must run again before any further entry read.
     */
    static void closeResource() throws Exception {
        if (FixedMath.openResourceName != null) {
            if (FixedMath.stream != null) {
                FixedMath.stream.close();
                FixedMath.stream = null;
            }
            FixedMath.openResourceName = null;
            FixedMath.offsets = null;
            FixedMath.entryLengths = null;
            Game.loadingTick();
        }
    }

    /**
     * Returns null for an index outside 0..entryCount-1.
     */
    static byte[] readEntry(final int index) throws Exception {
        int read = 0;
        if (index >= 0 && index < FixedMath.entryCount) {
            entrySeek(index);
            final byte[] data = new byte[FixedMath.entryLengths[index]];
            // A read may return fewer bytes than asked, so it reads on until the entry is full or
            // the stream ends.
            int chunk;
            while (read < data.length && (chunk = FixedMath.stream.read(data, read, data.length - read)) > 0) {
                read += chunk;
            }
            // readBytes advances by the bytes actually read, so the next entrySeek measures from
            // the true position.
            FixedMath.readBytes += read;
            return data;
        }
        return null;
    }

    /**
     * Decodes the entry's bytes with Image.createImage and ticks the loading progress after each
     * image.
     */
    static Image readImage(final int index) throws Exception {
        final Image image;
        final byte[] data;
        image = Image.createImage((data = readEntry(index)), 0, data.length);
        Game.loadingTick();
        return image;
    }

    private static int readCount() throws Exception {
        return readUnsignedShort();
    }

    /**
     * Big-endian with the high byte first; the header's count and offsets use this order, while
     * loadTables data is little-endian.
     */
    private static int readUnsignedShort() throws Exception {
        return (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    private static int readOffset() throws Exception {
        return readBigEndianInt();
    }

    // Little-endian 32-bit read
    private static int readLittleEndianInt() throws Exception {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
    }

    // Big-endian 32-bit read
    private static int readBigEndianInt() throws Exception {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    /**
     * Counts only real bytes, so end of stream (-1) does not move readBytes.
     */
    private static int readByte() throws Exception {
        final int read;
        if ((read = FixedMath.stream.read()) >= 0) {
            ++FixedMath.readBytes;
        }
        return read;
    }

    static {
        // rnd starts unseeded here until loadTables reseeds it.
        FixedMath.rnd = new Random();
        FixedMath.stream = null;
        FixedMath.openResourceName = null;
        FixedMath.readBytes = 0;
        FixedMath.entryCount = 0;
        FixedMath.headerSize = 0;
    }
}
