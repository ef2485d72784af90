/**
 * Holds static item-id tables and level indices. applyMode sets activeIds and the level indices
 * from Game.gameMode; the static initializer leaves activeIds unset, so it depends on applyMode
 * running first.
 */
public final class ItemIdTable {
    public static int maxLevelIndex;
    public static int firstLevel;
    public static int secondLevel;
    public static int thirdLevel;
    public static int fourthLevel;

    public static int[] idList;

    public static final int[] groupA;

    public static int defaultSlot;

    public static final int[] groupB;

    public static final int[] groupC;

    public static final int[] groupD;
    public static final int[] groupE;
    public static final int[] groupF;
    public static int[] activeIds;
    public static final int[] groupG;
    public static final int[] groupH;
    public static final int[] groupI;
    public static int[] groupJ;

    static {
        // Starting level indices; applyMode overwrites these.
        maxLevelIndex = 8;
        firstLevel = 1;
        secondLevel = 2;
        thirdLevel = 5;
        fourthLevel = 6;

        ItemIdTable.idList = new int[] { 2, 30, 3, 5, 6, 7, 8, 9, 10 };
        groupA = new int[] { 56, 57, 58, 59 };
        defaultSlot = 9;
        groupB = new int[] { 20, 52, 25 };
        groupC = new int[] { 4, 27, 28, 29 };
        groupD = new int[] { 71, 72, 73, 74, 75, 76, 77, 78, 79, 327, 81 };
        groupE = new int[] { 319, 320, 321, 322, 323 };
        groupF = new int[] { 
                87, 88, 89, 90, 91, 92, 93, 94, 95 
            };
        groupG = new int[] { 43, 44, 8, 7, 45, 47, 10 };
        groupH = new int[] { 32, 35, 36, 34, 33, 37, 38, 39, 40 };
        groupI = new int[] { 60, 61, 62, 63, 64, 65, 66 };
        groupJ = new int[] { 16, 105, 106, 107, 108, 109 };
    }

    /**
     * Mode 1 copies all seven groupG ids, and any other mode drops groupG[4]. In both cases
     * maxLevelIndex ends up equal to the new activeIds.length.
     */
    public static void applyMode() {
        if (Game.gameMode == 1) {
            ItemIdTable.activeIds = new int[ItemIdTable.groupG.length];
            System.arraycopy(ItemIdTable.groupG, 0, ItemIdTable.activeIds, 0, ItemIdTable.groupG.length);
            ItemIdTable.maxLevelIndex = 7;
            ItemIdTable.firstLevel = 4;
            ItemIdTable.secondLevel = 1;
            ItemIdTable.thirdLevel = 5;
            ItemIdTable.fourthLevel = 6;
            return;
        }
        // Same ids without the fifth entry
        ItemIdTable.activeIds = new int[ItemIdTable.groupG.length - 1];
        ItemIdTable.activeIds[0] = ItemIdTable.groupG[0];
        ItemIdTable.activeIds[1] = ItemIdTable.groupG[1];
        ItemIdTable.activeIds[2] = ItemIdTable.groupG[2];
        ItemIdTable.activeIds[3] = ItemIdTable.groupG[3];
        ItemIdTable.activeIds[4] = ItemIdTable.groupG[5];
        ItemIdTable.activeIds[5] = ItemIdTable.groupG[6];
        // firstLevel is left untouched here, so it keeps its prior value, which is 4 if mode 1 was
        // applied earlier.
        ItemIdTable.maxLevelIndex = 6;
        ItemIdTable.secondLevel = 1;
        ItemIdTable.thirdLevel = 4;
        ItemIdTable.fourthLevel = 5;
    }
}
