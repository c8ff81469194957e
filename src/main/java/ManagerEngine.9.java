import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet implements CommandListener {
    public static int[] slotCosts;
    public static int progressDone;
    public static int progressTotal;
    // 10 scenes, 7 values each: room, ?, four unit slots, item
    public static int[] cargoSlots = new int[70];
    public static int requiredScenes;
    public static int edgeCount;
    public static int activeSlot;
    public static boolean projectActive;
    public static boolean[] sceneFlags = new boolean[10];
    public static boolean jobShown;
    public static int projectType;
    public static int modeState = 0;
    // 5 projects, 27 values each
    public static int[] projectData = new int[135];
    public static int selectedProject;
    public static int bestScore;
    public static int rankedType;
    /**
     * Indexed as item * 7 + category, for ten items and seven categories.
     */
    public static int[] itemWear = new int[70];
    public static int rank = 0;
    public static int rankPercent = 0;
    public static int[][] gridData = new int[6][30];
    /**
     * Each entry is an index into entities; negative entries are skipped.
     */
    public static int[] listIndex = new int[25];
    public static long[] listTimes = new long[25];
    public static int aiMode = 0;
    public static int activeCount = 0;
    public static int healthValue = 0;
    public static int[] statOrder = new int[10];
    public static int labelCount = 0;
    public static String messageText = null;
    public static int[] itemData;
    public static int textWidth = 0;
    public static int[] commandScript;
    public static int leftMargin;
    public static int rightEdge;
    public static int cursorIndex;
    public static int[][] entities = new int[160][30];
    public static short[][] roomStats;
    public static long[] roomTimers;
    public static String[] roomNames;
    public static int selectedRoom = -1;
    public static int itemCursor = 0;
    public static short[][] itemTable;
    public static String[] projectTitles = new String[5];
    public static int[] saveSlotTimes = new int[10];
    public static String[] saveSlotTexts = new String[20];
    public static int frameTick;
    public static final Font[] fonts = new Font[3];
    public static int lineCount = 0;
    public static Font currentFont = null;
    public static boolean[] itemUnlocked = new boolean[71];
    public static short[] itemCounts = new short[71];
    public static Image backgroundImage;
    public static int scrollOffset;
    public static int[] pendingItem;
    public static int[] pendingOrders = new int[10];
    public static boolean[] slotOwned = new boolean[10];
    public static byte gameVariant = 0;
    public static final int[] basePrices = {0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0};
    public static int currentJob;
    public static boolean sessionFlag;

    /**
     * Prepares texts and menu rows for one screen stage. A stage either adds text, sets strings by
     * id, inserts rows into commandScript at insertAt, or patches the state bits of rows already
     * there. Unknown stages do nothing.
     */
    public static final void refreshScreen(int stage, int baseId, int param, int targetId, int[] out, int insertAt) {
        switch (stage) {
            case 102:
                {
                    int price = basePrices[selectedRoom] * 100 / 100;
                    // Price is the full base price and the fee is 1% of it. For example, 20000
                    // gives a fee of 200.
                    int fee = basePrices[selectedRoom] * 1 / 100;
                    String creditInfo = new StringBuffer().append(getText(62)).append("\n").append(getText(353))
                            .append(": ").append(roomNames[selectedRoom]).append("\n").append(getText(112))
                            .append(": ").append(price).append("$\n").append(getText(350)).append(": ").append(fee)
                            .append("$").toString();
                    addText(creditInfo, fonts[1]);
                    return;
                }
            case 103:
                {
                    // Regenerate the candidate units once the timer has run out
                    if (frameTick > healthValue) {
                        // Candidates are rebuilt at most once every 150 ticks; until then the same
                        // gridData rows are listed again.
                        healthValue = frameTick + 150;
                        if (bestScore > 0) {
                            aiMode = randomBelow(4) + 2;
                            // Keeps activeCount plus the new units at 24 or fewer, within the 25
                            // list entries. For example, with activeCount 22 and a roll of 5, only
                            // 2 units are generated; with activeCount 25 or more the count drops
                            // to 0.
                            if (activeCount + aiMode >= 25) {
                                aiMode = 24 - activeCount;
                            }
                            if (aiMode < 0) {
                                aiMode = 0;
                            }
                        } else {
                            aiMode = 0;
                        }
                        for (int k = 0; k < gridData.length; k++) {
                            resetEntity(gridData[k]);
                        }
                        for (int k = 0; k < aiMode; k++) {
                            int[] unit = gridData[k];
                            unit[3] = 2;
                            int role = randomBelow(2);
                            // The first two units take roles 0 and 1, so both roles appear
                            // whenever at least two units are generated.
                            if (k < 2) {
                                role = k;
                            }
                            int statLevel = randomBelow(5 + bestScore);
                            // Adds a bonus when the low seven bits fall in 0..9, which is 10 of
                            // 128 values.
                            if ((randomPositive() & 0x7f) < 10) {
                                statLevel += randomBelow(bestScore + 1) + 5;
                            }
                            // Clamps the level to 0..90 so it fits the seven-bit field written
                            // below.
                            int level = 90 < (statLevel > 0 ? statLevel : 0) ? 90 : statLevel > 0 ? statLevel : 0;
                            // Bits 14-20 of unit[11] hold the level; the bits are cleared before
                            // the new value is ORed in, so no old value leaks through.
                            unit[11] &= ~0x1fc000;
                            unit[11] |= (level & 0x7f) << 14;
                            int reflex = 90 < (randomBelow(20) + level > 0 ? randomBelow(20) + level : 0) ? 90
                                    : randomBelow(20) + level > 0 ? randomBelow(20) + level : 0;
                            // Bits 20-26 of unit[9] hold this value; the mask clears exactly 0x7f
                            // << 20.
                            unit[9] &= 0xf80fffff;
                            unit[9] |= (reflex & 0x7f) << 20;
                            int defence = 90 < (randomBelow(20 + level) > 0 ? randomBelow(20 + level) : 0) ? 90
                                    : randomBelow(20 + level) > 0 ? randomBelow(20 + level) : 0;
                            // Bits 0-6 of unit[10] hold this value.
                            unit[10] &= ~0x7f;
                            unit[10] |= (defence & 0x7f) << 0;
                            int variant = randomBelow(2);
                            int look = randomBelow(6) * 2;
                            if (role == 1) {
                                if (gameVariant == 1 && randomBelow(3) == 0) {
                                    unit[5] = 6 + randomBelow(1) + variant * 1 << 0;
                                } else {
                                    unit[5] = 6 + randomBelow(1) + variant * 1 << 0 | randomBelow(2) + 12 << 16;
                                }
                                unit[6] = 17 + variant * 6 * 2 + look;
                            } else {
                                unit[5] = 8 + randomBelow(2) + variant * 2;
                                if (gameVariant == 0 || randomBelow(2) == 0) {
                                    if ((unit[5] - 8 & 1) == 0) {
                                        unit[5] |= 0xe0000;
                                    } else {
                                        unit[5] |= 0xf0000;
                                    }
                                }
                                unit[6] = 18 + variant * 6 * 2 + look;
                            }
                            for (int stat = 0; stat < 10; stat++) {
                                int value;
                                // Rolls below 5 count as 0, so a low level mostly leaves stats
                                // empty.
                                if ((value = randomBelow(5 + level / 2)) < 5) {
                                    value = 0;
                                }
                                UnitStats.setStat(unit, stat, value);
                            }
                            // Runs level / 20 + 3 times. For example, level 45 gives 5 draws. Each
                            // draw sets a random stat to at least 10, and a stat drawn twice keeps
                            // only its last value.
                            for (int n = level / 20 + 2; n >= 0; n--) {
                                UnitStats.setStat(unit, randomBelow(10), 10 + randomBelow(20 + level / 2));
                            }
                            int roleBit = role;
                            // Bit 0 of unit[9] is the role. The rest of this file reads it back
                            // with (unit[9] >> 0 & 1).
                            unit[9] &= ~1;
                            unit[9] |= (roleBit & 1) << 0;
                            int nameId = pickFreeCell(role);
                            // Bits 1-12 of unit[9] hold the name id that describeUnit reads back
                            // through (unit[9] >> 1 & 0xfff).
                            unit[9] &= ~0x1ffe;
                            unit[9] |= (nameId & 0xfff) << 1;
                            int appearance = 25 + randomBelow(50);
                            // Bits 23-29 of unit[10] hold the appearance value, which is 25..74.
                            unit[10] &= 0xc07fffff;
                            unit[10] |= (appearance & 0x7f) << 23;
                            int morale = 25 + randomBelow(50);
                            // Bits 0-6 of unit[11] hold the morale value, which is 25..74.
                            unit[11] &= ~0x7f;
                            unit[11] |= (morale & 0x7f) << 0;
                            int loyalty = 25 + randomBelow(50);
                            // Bits 13-19 of unit[9] hold the loyalty value, which is 25..74.
                            unit[9] &= ~0xfe000;
                            unit[9] |= (loyalty & 0x7f) << 13;
                            // cardWeight gets the unit only after every other field is written, so
                            // this step must stay last. Bits 7-22 of unit[10] hold the 16-bit
                            // result, which case 161 shows as cash.
                            int weight = cardWeight(unit);
                            unit[10] &= ~0x7fff80;
                            unit[10] |= (weight & 0xffff) << 7;
                        }
                    }
                    if (aiMode > 0) {
                        for (int k = 0; k < aiMode; k++) {
                            setString(512 + k, describeUnit(gridData[k][9] >> 1 & 0xfff));
                            // Text id 512 + k labels row k, and the last value k is the gridData
                            // row index.
                            int[] item = {4195938, 512 + k << 16 | gridData[k][6] << 8 | 0, 0, 0 | k};
                            commandScript = insertArray(commandScript, item, insertAt);
                        }
                        break;
                    }
                    // With no candidates, a single fixed row is inserted instead and the method
                    // returns.
                    int[] empty = {25, 310};
                    commandScript = insertArray(commandScript, empty, insertAt);
                    return;
                }
            case 104:
                {
                    int requiredStat = -1;
                    // A negative edgeCount means there is no current scene, so no stat is
                    // required.
                    if (edgeCount >= 0) {
                        requiredStat = cargoSlots[edgeCount * 7 + 6];
                    }
                    // First pass lists units of state 1, second pass those of state 2
                    for (int k = 0; k < 25; k++) {
                        if (listIndex[k] >= 0) {
                            int listed = listIndex[k];
                            int[] unit = entities[listed];
                            int level = 1;
                            // With param 1, a unit lacking the required stat stays at state 1;
                            // otherwise it starts at state 2.
                            if (param != 1 || requiredStat < 0 || UnitStats.getStat(unit, requiredStat) >= 1) {
                                level = 2;
                            }
                            if (param == 1) {
                                for (int j = 0; j < 4; j++) {
                                    int assigned = cargoSlots[edgeCount * 7 + (2 + j)];
                                    // A unit already placed in another of this scene's four slots
                                    // drops back to state 1. Its own slot (activeSlot) is ignored.
                                    if (activeSlot != j && assigned == listed) {
                                        level = 1;
                                    }
                                }
                            }
                            if (level == 1) {
                                int[] item = {0 | level << 21 | 0 | baseId << 4 | 2, 512 + k << 16 | unit[6] << 8 | 0,
                                        0, 0 | listed};
                                commandScript = insertArray(commandScript, item, insertAt);
                                setString(512 + k, describeUnit(unit[9] >> 1 & 0xfff));
                            }
                        }
                    }
                    for (int k = 0; k < 25; k++) {
                        if (listIndex[k] >= 0) {
                            int listed = listIndex[k];
                            int[] unit = entities[listed];
                            int level = 1;
                            if (param != 1 || requiredStat < 0 || UnitStats.getStat(unit, requiredStat) >= 1) {
                                level = 2;
                            }
                            if (param == 1) {
                                for (int j = 0; j < 4; j++) {
                                    int assigned = cargoSlots[edgeCount * 7 + (2 + j)];
                                    if (activeSlot != j && assigned == listed) {
                                        level = 1;
                                    }
                                }
                            }
                            if (level == 2) {
                                int[] item = {0 | level << 21 | 0 | baseId << 4 | 2, 512 + k << 16 | unit[6] << 8 | 0,
                                        0, 0 | listed};
                                commandScript = insertArray(commandScript, item, insertAt);
                                setString(512 + k, describeUnit(unit[9] >> 1 & 0xfff));
                            }
                        }
                    }
                    // param 1 adds one further fixed row after the units.
                    if (param == 1) {
                        int[] item = {0x400000 | baseId << 4 | 2, 20265986, 0, 160};
                        commandScript = insertArray(commandScript, item, insertAt);
                        return;
                    }
                    break;
                }
            case 105:
                {
                    itemData = selectBuffer(baseId, param);
                    textWidth = rightEdge - leftMargin;
                    wrapText(describeUnit(itemData[9] >> 1 & 0xfff), fonts[0], textWidth, 0);
                    // lineCount is reset so that, after the label measurements, labelCount holds
                    // exactly the labels counted here.
                    lineCount = 0;
                    currentFont = fonts[1];
                    updateMaxTextWidth(new StringBuffer().append(getText(365)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(189)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(220)).append(":").toString());
                    // The role bit picks which of two labels is measured.
                    if ((itemData[9] >> 0 & 1) == 0) {
                        updateMaxTextWidth(new StringBuffer().append(getText(400)).append(":").toString());
                    } else {
                        updateMaxTextWidth(new StringBuffer().append(getText(399)).append(":").toString());
                    }
                    updateMaxTextWidth(new StringBuffer().append(getText(142)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(230)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(223)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(130)).append(":").toString());
                    labelCount = lineCount;
                    for (int k = 0; k < 10; k++) {
                        statOrder[k] = k;
                    }
                    // Optionally sort the stats by value, highest first
                    if ((targetId & 0x10) != 0) {
                        boolean swapped = true;
                        while (swapped) {
                            swapped = false;
                            for (int k = 0; k < 9; k++) {
                                if (UnitStats.getStat(itemData, statOrder[k]) < UnitStats.getStat(itemData, statOrder[k + 1])) {
                                    int tmp = statOrder[k];
                                    statOrder[k] = statOrder[k + 1];
                                    statOrder[k + 1] = tmp;
                                    swapped = true;
                                }
                            }
                        }
                    }
                    break;
                }
            case 106:
                {
                    int[] unit = selectBuffer(baseId, param);
                    setString(targetId, describeUnit(unit[9] >> 1 & 0xfff));
                    return;
                }
            case 111:
                {
                    // Lists the saved entries ordered by their time value
                    int shown = 0;
                    int lastTime = -1;
                    // Each round picks the smallest time above the last one shown, so entries come
                    // out in ascending time order. Ten rounds cover all ten slots. Only slots with
                    // a time of 0 or more can be picked, since lastTime starts at -1.
                    for (int round = 0; round < 10; round++) {
                        int next = Integer.MAX_VALUE;
                        for (int k = 0; k < 10; k++) {
                            int time = saveSlotTimes[k];
                            if (saveSlotTexts[k * 2] != null && time > lastTime && time < next) {
                                next = time;
                            }
                        }
                        lastTime = next;
                        for (int k = 0; k < 10; k++) {
                            // Every slot sharing the picked time is shown in the same round. Later
                            // rounds then find nothing new.
                            if (saveSlotTexts[k * 2] != null && lastTime == saveSlotTimes[k]) {
                                setString(512 + k, saveSlotTexts[k * 2 + 1]);
                                int[] item = {0x400000 | baseId << 4 | 2, 512 + k << 16 | 0x3c00 | 0x2a, 0, 0 | k};
                                commandScript = insertArray(commandScript, item, insertAt);
                                shown++;
                            }
                        }
                    }
                    if (shown == 0) {
                        int[] empty = {25, 313};
                        commandScript = insertArray(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 114:
                for (int k = 9; k >= 0; k--) {
                    // Room 0 counts as no room here, while case 115 accepts any room of 0 or more.
                    if (cargoSlots[k * 7 + 0] > 0 && cargoSlots[k * 7 + 6] >= 0) {
                        int room = cargoSlots[k * 7 + 0];
                        int item = cargoSlots[k * 7 + 6];
                        setString(512 + k,
                                new StringBuffer().append(getText(369)).append(" ").append(k + 1).append(": ")
                                .append(roomNames[room]).append(", ").append(describeItem(item)).toString());
                        int[] row = {0x400000 | baseId << 4 | 2, 512 + k << 16 | 0x3c00 | 0x1c, 0, 0 | k};
                        commandScript = insertArray(commandScript, row, insertAt);
                    }
                }
                break;
            case 115:
                {
                    int item;
                    // A negative item is still passed to describeItem, without the label prefix.
                    if ((item = cargoSlots[edgeCount * 7 + 6]) >= 0) {
                        setString(512, new StringBuffer().append(getText(152)).append(": ").append(describeItem(item))
                                .toString());
                    } else {
                        setString(512, describeItem(item));
                    }
                    int room;
                    if ((room = cargoSlots[edgeCount * 7 + 0]) >= 0) {
                        setString(513, new StringBuffer().append(getText(353)).append(": ").append(roomNames[room])
                                .toString());
                    } else {
                        setString(513, getText(318));
                    }
                    for (int j = 0; j < 4; j++) {
                        int unitIndex;
                        String text;
                        // A negative unit index leaves the slot empty and shows a fixed text.
                        if ((unitIndex = cargoSlots[edgeCount * 7 + (2 + j)]) >= 0) {
                            int[] unit = entities[unitIndex];
                            text = new StringBuffer().append(getText(4)).append(": ")
                                    .append(describeUnit(unit[9] >> 1 & 0xfff)).toString();
                        } else {
                            text = getText(309);
                        }
                        setString(514 + j, text);
                    }
                    setString(575, new StringBuffer().append(getText(369)).append(" ").append(edgeCount + 1).toString());
                    return;
                }
            case 116:
                {
                    // Pairs of room index and text id
                    int[] rooms = {8, 364, 1, 360, 7, 359, 2, 358, 3, 361, 4, 363, 5, 362, 6, 354};
                    // Loops over the pairs from the last to the first; only rooms whose
                    // roomStats[room][2] is non-zero get a row.
                    for (int k = rooms.length / 2 - 1; k >= 0; k--) {
                        int room = rooms[k * 2];
                        if (roomStats[room][2] != 0) {
                            int chance = computeSlotScore(cargoSlots[edgeCount * 7 + 6], room);
                            int bonus = getLevelBonus(room);
                            setString(baseId + k,
                                    new StringBuffer().append(getText(rooms[k * 2 + 1])).append(" (").append(chance)
                                    .append("%, ").append(bonus).append(" ").append(getText(6)).append(")").toString());
                            int[] item = {4196290, baseId + k << 16 | 0x3c00 | 0x13, 0, 0 | room};
                            commandScript = insertArray(commandScript, item, insertAt);
                        }
                    }
                    break;
                }
            case 117:
                {
                    // Triples of item index, text id and icon
                    int[] items = {0, 162, 53, 1, 161, 54, 2, 160, 55, 3, 157, 56, 4, 156, 57, 5, 154, 58, 6, 159, 59, 7,
                            153, 60, 8, 158, 61, 9, 155, 62};
                    // First pass lists unavailable entries, second pass available ones
                    for (int pass = 0; pass < 2; pass++) {
                        for (int k = items.length / 3 - 1; k >= 0; k--) {
                            int itemIndex = items[k * 3];
                            int icon = items[k * 3 + 2];
                            int room = cargoSlots[edgeCount * 7 + 0];
                            int usable = 0;
                            // An item is listed only if it scores above 0 in at least one of rooms
                            // 1..7.
                            for (int r = 1; r < 8; r++) {
                                if (computeSlotScore(itemIndex, r) > 0) {
                                    usable = 1;
                                }
                            }
                            if (usable != 0) {
                                // A chance is shown only when the scene has a room; with no room,
                                // the bare name is shown.
                                if (room >= 0) {
                                    int chance = computeSlotScore(itemIndex, room);
                                    setString(baseId + k,
                                            new StringBuffer().append(getText(items[k * 3 + 1])).append(" (")
                                            .append(chance).append("%)").toString());
                                } else {
                                    setString(baseId + k, getText(items[k * 3 + 1]));
                                }
                                int skilled = 0;
                                for (int j = 0; j < 25; j++) {
                                    int[] unit;
                                    // Skill is tested with stat index k, the table position. This
                                    // equals itemIndex only because the table lists items 0..9 in
                                    // order.
                                    if ((unit = getEntity(listIndex[j])) != null && UnitStats.getStat(unit, k) >= 1) {
                                        skilled++;
                                    }
                                }
                                int available = 1;
                                switch (k) {
                                    // Items 0, 1 and 6 are always available.
                                    case 0:
                                    case 1:
                                    case 6:
                                        break;
                                    case 5:
                                        // Item 5 needs at least 4 skilled units. The fall-through
                                        // test for 2 is then already met.
                                        if (skilled < 4) {
                                            available = 0;
                                        }
                                        // falls through
                                    default:
                                        if (skilled < 2) {
                                            available = 0;
                                        }
                                        break;
                                }
                                int state;
                                if (available != 0) {
                                    state = 2;
                                } else {
                                    state = 1;
                                }
                                // Pass 0 inserts unavailable items and pass 1 available ones, so
                                // each item is inserted exactly once.
                                if ((pass == 1 ? 1 : 0) == available) {
                                    int[] item = {0 | state << 21 | 0 | 0x7b0 | 2, baseId + k << 16 | 0x3c00 | icon << 0,
                                            0, 0 | itemIndex};
                                    commandScript = insertArray(commandScript, item, insertAt);
                                }
                            }
                        }
                    }
                    break;
                }
            case 118:
                {
                    int price = 0;
                    // Level 1 costs 4000 and level 2 costs 10000; any other level shows 0.
                    if (roomStats[selectedRoom][5] == 1) {
                        price = 4000;
                    }
                    if (roomStats[selectedRoom][5] == 2) {
                        price = 10000;
                    }
                    String text = new StringBuffer().append(getText(76)).append("\n").append(getText(353)).append(": ")
                            .append(roomNames[selectedRoom]).append("\n").append(getText(112)).append(": ").append(price)
                            .toString();
                    addText(text, fonts[1]);
                    return;
                }
            case 119:
                {
                    int refund = 0;
                    // Unlike case 130, these amounts are not added together: level 2 gives 2000,
                    // level 3 gives 5000, and any other level gives 0.
                    if (roomStats[selectedRoom][5] == 2) {
                        refund = 2000;
                    }
                    if (roomStats[selectedRoom][5] == 3) {
                        refund = 5000;
                    }
                    String text = new StringBuffer().append(getText(67)).append("\n").append(getText(353)).append(": ")
                            .append(roomNames[selectedRoom]).append("\n").append(getText(147)).append(": ").append(refund)
                            .append("$").toString();
                    addText(text, fonts[1]);
                    return;
                }
            case 121:
                {
                    String text;
                    if (projectActive && requiredScenes > 0) {
                        int done = 0;
                        for (int k = 0; k < 10; k++) {
                            // Reads the per-scene values of project 0 (offset 0), whatever
                            // selectedProject is.
                            if (cargoSlots[k * 7 + 0] > 0 && cargoSlots[k * 7 + 6] >= 0
                                    && projectData[7 + (1 + k * 2) + 0] >= 0) {
                                done++;
                            }
                        }
                        String head = new StringBuffer().append(getTypeName(projectType)).append("\n")
                                .append(getText(234)).append(": ").append(done).append("/").append(requiredScenes)
                                .append("\n").append(getText(267)).append(": ").toString();
                        String withProgress;
                        if (progressTotal > 0) {
                            // Integer division rounds down. For example, 3 of 8 done shows 37. A
                            // zero total shows 0 and avoids dividing by zero.
                            withProgress = new StringBuffer().append(head).append(progressDone * 100 / progressTotal)
                                    .toString();
                        } else {
                            withProgress = new StringBuffer().append(head).append("0").toString();
                        }
                        text = new StringBuffer().append(withProgress).append("%").toString();
                        if (jobShown && currentJob >= 0) {
                            text = new StringBuffer().append(text).append("\n\n").append(getText(95)).append(":\n")
                                    .append(describeJob(currentJob, false)).append("\n").toString();
                        }
                    } else {
                        text = getText(317);
                    }
                    addText(text, fonts[1]);
                    return;
                }
            case 122:
                {
                    int shown = 0;
                    for (int k = 4; k >= 0; k--) {
                        // Only projects whose value at offset 2 is 8 are listed.
                        if (projectData[2 + k * 27] == 8) {
                            setString(512 + k, getTypeName(projectData[1 + k * 27]));
                            int[] item = {0x400000 | baseId << 4 | 2, 512 + k << 16 | 0x3c00 | 0x18, 0, 0 | k};
                            commandScript = insertArray(commandScript, item, insertAt);
                            shown++;
                        }
                    }
                    if (shown == 0) {
                        int[] empty = {25, 314};
                        commandScript = insertArray(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 123:
                {
                    String name = describeUnit(selectBuffer(baseId, param)[9] >> 1 & 0xfff);
                    setString(targetId, new StringBuffer().append(getText(68)).append("\n").append(getText(4))
                            .append(": ").append(name).toString());
                    return;
                }
            case 124:
                {
                    int type = projectData[1 + selectedProject * 27];
                    int quality = projectData[0 + selectedProject * 27];
                    String text = new StringBuffer().append(getText(282)).append(": ").append(getTypeName(type))
                            .append("\n").append(getText(267)).append(": ").append(quality).append("%\n")
                            .append(getText(370)).append(":\n").toString();
                    for (int k = 0; k < 10; k++) {
                        int item = projectData[7 + (0 + k * 2) + selectedProject * 27];
                        int percent = projectData[7 + (1 + k * 2) + selectedProject * 27];
                        if (item >= 0) {
                            text = new StringBuffer().append(text).append("  ").append(k + 1).append(" ")
                                    .append(describeItem(item)).append(" ").append(percent).append("%\n").toString();
                        }
                    }
                    setString(baseId, text);
                    return;
                }
            case 125:
                for (int k = 0; k < 7; k++) {
                    int cost = findSlotState(selectedProject, k);
                    int total = 0;
                    int count = 0;
                    if (cost > 0) {
                        for (int j = 0; j < 10; j++) {
                            int item;
                            // Only item indices 0..9 are averaged, matching the ten items of seven
                            // categories in itemWear.
                            if ((item = projectData[7 + (0 + j * 2) + selectedProject * 27]) >= 0 && item < 10) {
                                count++;
                                // Condition is 100 minus wear, averaged over counted scenes. For
                                // example, wears 20 and 40 give (80 + 60) / 2 = 70%.
                                total += 100 - itemWear[item * 7 + k];
                            }
                        }
                        if (count > 0) {
                            total /= count;
                        }
                    }
                    // Clamps to 0..100. A zero cost leaves total at 0.
                    int percent = 100 < (total > 0 ? total : 0) ? 100 : total > 0 ? total : 0;
                    setString(baseId + k,
                            new StringBuffer().append(getCategoryName(k)).append(": ").append(cost).append("$ / ")
                            .append(percent).append("%").toString());
                    // Bits 21-22 hold the row state
                    if (cost > 0) {
                        // Row k of the patched block starts at insertAt + 2 + 4 * k, with four
                        // ints per row. A positive cost sets state 2 in bits 21-22; otherwise the
                        // row is set to state 1.
                        commandScript[insertAt + 2 + 4 * k] &= ~0x600000;
                        commandScript[insertAt + 2 + 4 * k] |= 0x400000;
                    } else {
                        commandScript[insertAt + 2 + 4 * k] &= ~0x600000;
                        commandScript[insertAt + 2 + 4 * k] |= 0x200000;
                    }
                }
                break;
            case 126:
                {
                    String title = new StringBuffer().append(getText(378)).append(":\n\n").toString();
                    int type = projectData[1 + selectedProject * 27];
                    int quality = projectData[0 + selectedProject * 27];
                    int category = projectData[2 + selectedProject * 27];
                    int spent = projectData[3 + selectedProject * 27];
                    int budget = projectData[4 + selectedProject * 27];
                    int share = projectData[6 + selectedProject * 27];
                    setString(baseId, new StringBuffer().append(title).append(getText(282)).append(": ")
                            .append(getTypeName(type)).append("\n").append(getText(267)).append(": ").append(quality)
                            .append("%\n").append(getText(124)).append(": ").append(getCategoryName(category))
                            .append("\n\n").append(getText(233)).append(": ").append(budget).append("$\n")
                            .append(getText(228)).append(": ").append(share).append("%\n").append(getText(232))
                            .append(": ").append(spent).append("$").toString());
                    return;
                }
            case 130:
                {
                    // Refund is 60% of the base price plus cumulative level bonuses. For example,
                    // a room priced 20000 at level 3 gives 12000 + 2000 + 5000 = 19000.
                    int refund = basePrices[selectedRoom] * 60 / 100;
                    short level;
                    if ((level = roomStats[selectedRoom][5]) >= 2) {
                        refund += 2000;
                    }
                    if (level >= 3) {
                        refund += 5000;
                    }
                    if (selectedRoom == 8) {
                        for (int k = 0; k < 10; k++) {
                            // Room 8 also returns half the cost of every owned slot.
                            if (slotOwned[k]) {
                                refund += slotCosts[k] / 2;
                            }
                        }
                    }
                    String text = new StringBuffer().append(getText(74)).append("\n").append(getText(353)).append(": ")
                            .append(roomNames[selectedRoom]).append("\n").append(getText(147)).append(": ").append(refund)
                            .append("$").toString();
                    addText(text, fonts[1]);
                    return;
                }
            case 132:
                {
                    boolean allOwned = true;
                    for (int k = 0; k < 10; k++) {
                        if (!slotOwned[k]) {
                            allOwned = false;
                        }
                    }
                    if (allOwned) {
                        int[] empty = {25, 320};
                        commandScript = insertArray(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 133:
                setString(baseId, describeJob(currentJob, false));
                return;
            case 136:
                for (int k = 9; k >= 0; k--) {
                    if (cargoSlots[k * 7 + 0] > 0 && cargoSlots[k * 7 + 6] >= 0) {
                        int room = cargoSlots[k * 7 + 0];
                        int item = cargoSlots[k * 7 + 6];
                        String text = new StringBuffer().append(getText(353)).append(": ").append(roomNames[room])
                                .append("\n").append(getText(152)).append(": ").append(describeItem(item)).append("\n")
                                .append(getText(6)).append(": ").toString();
                        for (int j = 0; j < 4; j++) {
                            int[] unit;
                            if ((unit = getEntity(cargoSlots[k * 7 + (2 + j)])) != null) {
                                text = new StringBuffer().append(text).append("\n")
                                        .append(describeUnit(unit[9] >> 1 & 0xfff)).toString();
                            }
                        }
                        setString(baseId + k + 10,
                                new StringBuffer().append(getText(369)).append(" ").append(Integer.toString(k + 1))
                                .toString());
                        // Each scene uses three strings: baseId + k, baseId + k + 10 and baseId +
                        // k + 20. baseId therefore needs 30 free ids.
                        setString(baseId + k, replaceFirst(getText(406), "<scene>", Integer.toString(k + 1)));
                        setString(baseId + k + 20, text);
                        int state = 2;
                        // Scenes with their flag set get state 0 instead of 2.
                        if (sceneFlags[k]) {
                            state = 0;
                        }
                        int[] row = {8, 0x583c0000 | baseId + k + 10, 25, baseId + k + 20,
                                0 | state << 21 | 0 | 0x910 | 2, baseId + k << 16 | 0x3c00 | 0x20, 0, 0 | k};
                        commandScript = insertArray(commandScript, row, insertAt);
                    }
                }
                break;
            case 140:
                {
                    int slot = insertAt + 2;
                    int state;
                    if (slotExists(2)) {
                        state = 2;
                    } else {
                        state = 0;
                    }
                    // Bits 21-22 of the existing row take the state; the other bits stay as they
                    // are.
                    commandScript[slot] &= ~0x600000;
                    commandScript[slot] |= state << 21;
                    return;
                }
            case 142:
                {
                    boolean noOrders = true;
                    for (int k = 0; k < 10; k++) {
                        if (pendingOrders[k] > 0) {
                            noOrders = false;
                        }
                    }
                    if (noOrders) {
                        int[] empty = {25, 416};
                        commandScript = insertArray(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 143:
                pendingItem = selectBuffer(baseId, param);
                return;
            case 145:
                {
                    String template = getText(param);
                    String text;
                    // Text 71 uses 15000 cash and every other text 5000; the increase is always
                    // 10.
                    if (param == 71) {
                        text = replaceFirst(replaceFirst(template, "<cash>", Integer.toString(15000)), "<increase>",
                                Integer.toString(10));
                    } else {
                        text = replaceFirst(replaceFirst(template, "<cash>", Integer.toString(5000)), "<increase>",
                                Integer.toString(10));
                    }
                    setString(baseId, text);
                    return;
                }
            case 146:
                {
                    int[] unit = selectBuffer(baseId, param);
                    int icon = 66;
                    // Role bit 1 selects icon 65, otherwise 66. Only the low eight bits of the
                    // row's second int are replaced.
                    if ((unit[9] >> 0 & 1) == 1) {
                        icon = 65;
                    }
                    commandScript[insertAt + 2 + 1] &= ~0xff;
                    commandScript[insertAt + 2 + 1] |= icon;
                    return;
                }
            case 148:
                {
                    String head = new StringBuffer().append(getText(433)).append(" ").append(getTypeName(rankedType))
                            .append("\n").append(getText(267)).append(": ").append(rankPercent).append("%\n").toString();
                    String text;
                    // Rank 1 has its own text; any other rank is put into the <rank> template.
                    if (rank == 1) {
                        text = new StringBuffer().append(head).append(getText(326)).toString();
                    } else {
                        text = new StringBuffer().append(head)
                                .append(replaceFirst(getText(325), "<rank>", String.valueOf(rank))).toString();
                    }
                    setString(baseId, text);
                    break;
                }
            case 151:
                {
                    int shown = 0;
                    for (int k = 9; k >= 0; k--) {
                        if (sceneFlags[k] && cargoSlots[k * 7 + 0] > 0 && cargoSlots[k * 7 + 6] >= 0) {
                            String text = replaceFirst(getText(408), "<scene>", Integer.toString(k + 1));
                            int quality = projectData[7 + (1 + k * 2) + 0];
                            String qualityText = "?";
                            if (quality >= 0) {
                                qualityText = Integer.toString(quality);
                            }
                            setString(baseId + k, replaceFirst(text, "<quality>", qualityText));
                            int[] item = {4196722, baseId + k << 16 | 0x3c00 | 0x1e, 0, 0 | k};
                            commandScript = insertArray(commandScript, item, insertAt);
                            shown++;
                        }
                    }
                    if (shown <= 0) {
                        int[] empty = {25, 319};
                        commandScript = insertArray(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 155:
                {
                    boolean noneOwned = true;
                    for (int k = 0; k < 10; k++) {
                        if (slotOwned[k]) {
                            noneOwned = false;
                        }
                    }
                    if (noneOwned) {
                        int[] empty = {25, 321};
                        commandScript = insertArray(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 159:
                {
                    int room = cargoSlots[edgeCount * 7 + 0];
                    int slot = insertAt + 2;
                    int state;
                    // The row is enabled only when a room is set and baseId is below that room's
                    // level bonus.
                    if (room >= 0 && baseId < getLevelBonus(room)) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                    commandScript[slot] &= ~0x600000;
                    commandScript[slot] |= state << 21;
                    return;
                }
            case 161:
                {
                    int[] unit = selectBuffer(baseId, param);
                    setString(targetId, replaceFirst(getText(69), "<cash>", Integer.toString(unit[10] >> 7 & 0xffff)));
                    return;
                }
            case 162:
                setString(targetId, describeUnit(selectBuffer(baseId, param)[9] >> 1 & 0xfff));
                return;
            case 163:
                {
                    int state = 1;
                    for (int k = 9; k >= 0; k--) {
                        if (sceneFlags[k] && cargoSlots[k * 7 + 0] > 0 && cargoSlots[k * 7 + 6] >= 0) {
                            state = 2;
                            break;
                        }
                    }
                    commandScript[insertAt + 2] &= ~0x600000;
                    commandScript[insertAt + 2] |= state << 21;
                    return;
                }
            default:
                break;
        }
    }
}
