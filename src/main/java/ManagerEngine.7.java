import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int[] cellGroups;
    public static int frameCounter;
    public static int timeLimit;
    public static int[] cargoSlots = new int[70];
    public static int selectedIndex;
    public static boolean jobActive;
    public static boolean gameOver;
    public static int nodeCount;
    public static int counter = 0;
    public static int cursor = -1;
    public static int[] mapData = new int[135];
    public static int currentState;
    public static int edgeCount;
    public static int[] costs = new int[70];
    public static int[] baseQualities;
    public static int[] bonuses;
    public static int[][] gridData = new int[6][30];
    public static int[] listIndex = new int[25];
    public static long[] entityStates = new long[25];
    public static int levelIndex = 0;
    public static int currentSlot;
    public static int[][] colorSchemes = {{12282410, 16751435, 16763024}};
    public static short[] shortTable;
    public static int cmdIndex;
    public static int cmdFrame;
    public static int[] playerUnit;
    public static int[][] entities = new int[160][30];
    public static short[][] cardData;
    public static String[] roomNames;
    public static int currentRoom = 0;
    public static short[][] cardRecords;
    public static int[][] actionQueue = new int[3][4];
    public static String[] labels = new String[5];
    public static int[] slotValues = new int[10];
    public static String[] cmdTitles = new String[20];
    public static int[] bonusSlots = new int[10];
    public static int lastEvent = 0;
    public static int frameTick;
    public static SoundPlayer display;
    public static Font currentFont = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static byte[] byteTable2 = new byte[71];
    public static short[] spriteX = new short[71];
    public static short[] spriteY = new short[71];
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int drawMode;
    public static int[] foundUnit;
    public static boolean[] chosen = new boolean[10];
    // Five job offers of nine ints each: [0] penalty, [1] budget, [2] days left in ticks,
    // [3] genre, [4] quality, [5] scenes, [6] offer expiry, [7] room, [8] required fame.
    public static int[] gridSlots = new int[45];
    public static int activeJob;
    public static int jobCount;
    public static int minNextJobTime;
    public static int nextBonusTime;

    // Picks a random cell (column in the upper bits, row in the low five bits) that no
    // listed entity and no grid entry occupies yet; mode 1 uses the upper range.
    public static final int pickFreeCell(int mode) {
        int cell;
        boolean free;
        do {
            int column;
            int row;
            if (mode == 1) {
                column = randomBelow(10) + 10;
                row = randomBelow(10) + 10;
            } else {
                column = randomBelow(10);
                row = randomBelow(10);
            }
            // Rows stay below 32, so they fit the low five bits; entities and grid entries store
            // the same cell one bit higher in field 9, above a flag in bit 0.
            cell = column << 5 | row;
            free = true;
            // Starts at 1, so the entity in listIndex[0] never blocks a cell; negative entries are
            // empty.
            for (int k = 1; k < 25; k++) {
                if (listIndex[k] >= 0 && (entities[listIndex[k]][9] >> 1 & 0xfff) == cell) {
                    free = false;
                    break;
                }
            }
            for (int k = 0; k < levelIndex; k++) {
                if ((gridData[k][9] >> 1 & 0xfff) == cell) {
                    free = false;
                    break;
                }
            }
        } while (!free);
        return cell;
    }

    public static final int[] selectBuffer(int source, int index) {
        // Sources 1 and 2 use currentSlot, and only 3 uses index; a source outside 0..4 gives
        // null.
        switch (source) {
            case 0:
                return foundUnit;
            case 1:
                return getEntity(currentSlot);
            case 2:
                return gridData[currentSlot];
            case 3:
                return getEntity(index);
            case 4:
                return playerUnit;
            default:
                return null;
        }
    }

    /**
     * Tiles the four edges, then places the four corner sprites; each edge run stops where the
     * corner at its far end is placed.
     */
    public static final void paintBorders(Graphics g) {
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        byteTable2[67] = 0;
        for (int iter = shortTable[662]; iter < screenWidth - shortTable[682]; iter += shortTable[672]) {
            spriteX[67] = (short) iter;
            spriteY[67] = 0;
            drawSprite(g, 67, 0, 0, 1, 1);
        }
        byteTable2[64] = 0;
        for (int iter = shortTable[663]; iter < screenHeight - shortTable[613]; iter += shortTable[643]) {
            spriteX[64] = 0;
            spriteY[64] = (short) iter;
            drawSprite(g, 64, 0, 0, 1, 1);
        }
        byteTable2[65] = 0;
        for (int iter = shortTable[683]; iter < screenHeight - shortTable[633]; iter += shortTable[653]) {
            spriteX[65] = (short) (screenWidth - shortTable[652]);
            spriteY[65] = (short) iter;
            drawSprite(g, 65, 0, 0, 1, 1);
        }
        byteTable2[62] = 0;
        for (int iter = shortTable[612]; iter < screenWidth - shortTable[632]; iter += shortTable[622]) {
            spriteX[62] = (short) iter;
            spriteY[62] = (short) (screenHeight - shortTable[623]);
            drawSprite(g, 62, 0, 0, 1, 1);
        }
        byteTable2[66] = 0;
        spriteX[66] = 0;
        spriteY[66] = 0;
        drawSprite(g, 66, 0, 0, 1, 1);
        byteTable2[68] = 0;
        spriteX[68] = (short) (screenWidth - shortTable[682]);
        spriteY[68] = 0;
        drawSprite(g, 68, 0, 0, 1, 1);
        byteTable2[61] = 0;
        spriteX[61] = 0;
        spriteY[61] = (short) (screenHeight - shortTable[613]);
        drawSprite(g, 61, 0, 0, 1, 1);
        byteTable2[63] = 0;
        spriteX[63] = (short) (screenWidth - shortTable[632]);
        spriteY[63] = (short) (screenHeight - shortTable[633]);
        drawSprite(g, 63, 0, 0, 1, 1);
    }

    public static final void resetUI() {
        for (int num = 0; num < 5; num++) {
            clearSlot(num);
        }

        jobCount = 0;
        activeJob = -1;
        gameOver = false;
        minNextJobTime = 0;
        nextBonusTime = 0;
    }

    /**
     * Only one job runs at a time; accepting pays its budget and returns false while another is
     * active.
     */
    public static final boolean startFirst(int job) {
        if (activeJob < 0) {
            aftermathAdd(gridSlots[job * 9 + 1]);
            activeJob = job;
            return true;
        }

        return false;
    }

    /**
     * Entry n of bonusSlots owns titles 2n and 2n+1 in cmdTitles; all entries pointing at this
     * offer are dropped.
     */
    public static final void clearSlot(int job) {
        for (int count = 0; count < 10; count++) {
            if (bonusSlots[count] == job) {
                cmdTitles[count * 2 + 0] = null;
                cmdTitles[count * 2 + 1] = null;
                bonusSlots[count] = -1;
            }
        }

        // Zero days marks the slot free: createJob reuses it and updateUI stops counting down its
        // expiry.
        gridSlots[job * 9 + 2] = 0;
    }

    public static final void initUI() {
        // The first offer is built only while jobCount is 0; later offers come from createJob.
        if (jobCount > 0) {
            return;
        }

        showHintOnce(184);
        gridSlots[3] = 0;
        gridSlots[6] = 18000;
        gridSlots[2] = 2700;
        gridSlots[4] = 7;
        gridSlots[5] = 2;
        // 900 + 7 * 500 * 2 = 7900, so the penalty becomes 8000.
        gridSlots[1] = 900 + gridSlots[4] * 500 * 2;
        gridSlots[0] = gridSlots[1] + 100;
        gridSlots[8] = 0;
        gridSlots[7] = 7;
        // The next offer may come after 1500 ticks and is forced after 3000, checked every 300
        // ticks in updateUI.
        minNextJobTime = frameTick + 1500;
        nextBonusTime = frameTick + 3000;
        jobCount = 1;
        logEvent(getText(283) + " " + jobCount, describeJob(0, true), 0);
    }

    public static final int createJob() {
        for (int num = 0; num < 5; num++) {
            if (gridSlots[num * 9 + 2] <= 0 && activeJob != num) {
                int base = num * 9;
                // jobCount is raised first, so every formula below sees at least 1 and scenes are
                // never below 2.
                jobCount++;
                clearSlot(num);
                minNextJobTime = frameTick + 1500;
                nextBonusTime = frameTick + 3000;
                int genre = randomBelow(10);
                // About 20 in 128 offers get genre 10, which finishFirst matches with any genre.
                if ((randomPositive() & 0x7f) < 20) {
                    genre = 10;
                }
                gridSlots[base + 3] = genre;
                gridSlots[base + 6] = randomBelow(9000) + 4500;
                // Scenes are 2 to 6, and at most jobCount + 1.
                int scenes = jobCount + 1 < 2 + randomBelow(5) ? jobCount + 1 : 2 + randomBelow(5);
                // Quality is at least 8 and at most 80; for jobCount 5 it lies from 10 to 19.
                int quality = 80 < (randomBelow(jobCount * 2) + jobCount * 2 > 8 ? randomBelow(jobCount * 2) + jobCount * 2 : 8) ? 80
                        : randomBelow(jobCount * 2) + jobCount * 2 > 8 ? randomBelow(jobCount * 2) + jobCount * 2 : 8;
                // 300 ticks make one shown day; with 3 scenes this gives 1200 to 3596 ticks, or 4
                // to 11 days.
                int days = randomBelow(1500) + 750 + scenes * (randomBelow(300) + 150);
                // For quality 10 and 3 scenes: (5000..5499) * 2 = 10000..10998; never below 2000.
                int minBudget = 2000 > (randomBelow(500) + quality * 500) * (scenes - 1) ? 2000
                        : (randomBelow(500) + quality * 500) * (scenes - 1);
                // Room 9 means any room; after five jobs about 57 in 128 offers name a room from 1
                // up to jobCount - 3.
                int room = 9;
                if (jobCount > 5 && (randomPositive() & 0x7f) > 70) {
                    room = randomBelow(9) + 1 < 2 + jobCount - 5 ? randomBelow(9) + 1 : 2 + jobCount - 5;
                }
                int famous = randomBelow(75 < 5 * jobCount ? 75 : 5 * jobCount) + 5;
                // 70 in 128 offers need no fame; before the fifth job the rest lose 7 and may fall
                // to 0.
                if ((randomPositive() & 0x7f) < 70) {
                    famous = 0;
                } else if (jobCount < 5) {
                    famous -= 7;
                }
                int requiredFame = 100 < (famous > 0 ? famous : 0) ? 100 : famous > 0 ? famous : 0;
                // Each point of required fame adds 80 to the budget.
                int budget = minBudget + 80 * requiredFame;
                // At least the budget and 2200, and higher for spare days: with 3 scenes the
                // reference is (1500 + 900) / 2 = 1200, so 2400 days adds 2400.
                int penalty = budget
                        > (2200 > budget + (days - (1500 + scenes * 300) / 2) * 2 ? 2200 : budget + (days - (1500 + scenes * 300) / 2) * 2)
                        ? budget
                        : 2200 > budget + (days - (1500 + scenes * 300) / 2) * 2 ? 2200 : budget + (days - (1500 + scenes * 300) / 2) * 2;
                // An open room and an open genre each cost 10% of budget and add 10% penalty; both
                // can apply.
                if (room >= 9) {
                    budget = budget * 90 / 100;
                    penalty = penalty * 110 / 100;
                }
                if (genre >= 10) {
                    budget = budget * 90 / 100;
                    penalty = penalty * 110 / 100;
                }
                // Early jobs are easier: fewer genres, more time and money.
                if (jobCount < 5) {
                    // Reduces the genre to 0..2; genre 10 becomes 1 but keeps the budget and
                    // penalty change above.
                    gridSlots[base + 3] %= 3;
                    days += 600;
                    budget += 200;
                    // Lower penalty, but never below 2200 or budget + 1.
                    penalty = budget + 1 > (2200 > penalty - 300 ? 2200 : penalty - 300) ? budget + 1
                            : 2200 > penalty - 300 ? 2200 : penalty - 300;
                }
                if (quality > 80) {
                    quality = 80;
                }
                gridSlots[base + 2] = days;
                gridSlots[base + 4] = quality;
                gridSlots[base + 5] = scenes;
                gridSlots[base + 1] = budget;
                // Keeps the penalty from falling below the budget.
                if (penalty < budget) {
                    penalty = budget + 100;
                }
                gridSlots[base + 0] = penalty;
                gridSlots[base + 8] = requiredFame;
                gridSlots[base + 7] = room;
                return num;
            }
        }

        return -1;
    }

    /**
     * Settles the running job against ten cargo slots of seven ints ([0] room, [2..5] entity ids,
     * [6] genre) and charges the penalty unless every check passes.
     */
    public static final void finishFirst() {
        if (activeJob < 0) {
            return;
        }

        int base = activeJob * 9;
        int genre = gridSlots[base + 3];
        int scenes = gridSlots[base + 5];
        int requiredFame = gridSlots[base + 8];
        int filled = 0;
        int roomMatches = 0;
        int genreMatches = 0;
        int room = gridSlots[base + 7];
        boolean famousEnough = true;
        int minFame = 999;

        for (int num = 0; num < 10; num++) {
            int slotGenre = cargoSlots[num * 7 + 6];
            // Only slots with genre 0..9 count as filled scenes.
            if (slotGenre >= 0 && slotGenre < 10) {
                filled++;
                // A job genre outside 0..9, such as 10, matches every scene; the same holds for a
                // room outside 0..8.
                if (slotGenre == genre || genre < 0 || genre >= 10) {
                    genreMatches++;
                }
                if (cargoSlots[num * 7 + 0] == room || room < 0 || room >= 9) {
                    roomMatches++;
                }
                int maxFame = 0;
                for (int k = 0; k < 4; k++) {
                    int[] entity = getEntity(cargoSlots[num * 7 + (2 + k)]);
                    int fame;
                    // Fame sits in bits 14..20 of field 11, so 0..127; a scene counts its most
                    // famous entity.
                    if (entity != null && (fame = entity[11] >> 14 & 0x7f) > maxFame) {
                        maxFame = fame;
                    }
                }
                if (maxFame < requiredFame) {
                    famousEnough = false;
                }
                // The report shows the weakest scene, or 999 when no slot is filled.
                minFame = maxFame < minFame ? maxFame : minFame;
            }
        }

        // timeLimit must not be zero, or this throws ArithmeticException; 450 of 600 gives 75%.
        int quality = frameCounter * 100 / timeLimit;
        int requiredQuality = gridSlots[base + 4];
        int penalty = gridSlots[base + 0];
        String roomName;

        if (room < 9 && room >= 0) {
            roomName = roomNames[room];
        } else {
            roomName = getText(125);
        }

        String genreName;

        if (genre >= 0 && genre < 10) {
            genreName = getDifficultyName(genre);
        } else {
            genreName = getText(125);
        }

        String report = "\n" + getText(267) + ": " + quality + "% / " + requiredQuality + "%\n" + getText(370) + ": "
                + filled + " / " + scenes + "\n" + getText(152) + ": " + genreName + " (" + genreMatches + " / " + scenes
                + ")" + "\n" + getText(142) + ": " + minFame + "% / " + requiredFame + "%\n" + getText(353) + ": "
                + roomName + " (" + roomMatches + " / " + scenes + ")";
        String penaltyLine = "\n" + getText(331) + ": " + penalty + "$";
        String st;

        // Checks run in this order: fame, then quality and scene count, then genre, then room;
        // only the last branch charges nothing.
        if (!famousEnough) {
            st = replaceFirst(getText(97), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
            deductTime(penalty);
        } else if (quality >= requiredQuality && filled >= scenes) {
            if (genreMatches < scenes) {
                st = replaceFirst(getText(99), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
                deductTime(penalty);
            } else if (roomMatches < scenes && room < 9 && room >= 0) {
                st = replaceFirst(getText(100), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
                deductTime(penalty);
            } else {
                st = getText(98) + report;
            }
        } else {
            st = replaceFirst(getText(96), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
            deductTime(penalty);
        }

        addMessage(st);
        clearSlot(activeJob);
        activeJob = -1;
        gameOver = false;
    }

    public static final String describeJob(int job, boolean template) {
        int base = job * 9;
        int days = gridSlots[base + 2];
        int genre = gridSlots[base + 3];
        int budget = gridSlots[base + 1];
        int penalty = gridSlots[base + 0];
        int quality = gridSlots[base + 4];
        int scenes = gridSlots[base + 5];
        int room = gridSlots[base + 7];
        int requiredFame = gridSlots[base + 8];
        String roomName;

        if (room < 9) {
            roomName = roomNames[room];
        } else {
            roomName = getText(125);
        }

        String genreName;

        if (genre >= 0 && genre < 10) {
            genreName = getDifficultyName(genre);
        } else {
            genreName = getText(125);
        }

        if (template) {
            // Days are shown whole: 2700 ticks reads 9.
            String text = replaceFirst(getText(284), "<days>", Integer.toString(days / 300));
            text = replaceFirst(text, "<quality>", Integer.toString(quality) + "%");
            text = replaceFirst(text, "<genre>", genreName);
            text = replaceFirst(text, "<budget>", Integer.toString(budget));
            text = replaceFirst(text, "<famous>", Integer.toString(requiredFame) + "%");
            text = replaceFirst(text, "<scenes>", Integer.toString(scenes));
            text = replaceFirst(text, "<penalty>", Integer.toString(penalty));
            return replaceFirst(text, "<room>", roomName);
        }

        return getText(411) + ": " + Integer.toString(days / 300) + " " + getText(120) + "\n" + getText(267) + ": "
                + quality + "%\n" + getText(152) + ": " + genreName + "\n" + getText(142) + ": " + requiredFame + "%\n"
                + getText(353) + ": " + roomName + "\n" + getText(370) + ": " + scenes;
    }

    public static final void updateUI() {
        // Every eighth tick the cost table drifts back towards the middle range.
        if ((frameTick & 7) == 0) {
            for (int i = 0; i < 10; i++) {
                for (int x = 0; x < 7; x++) {
                    // Values are first clamped to 1..99; above 70 they drop by 0 or 1, below 30
                    // they rise by 0 or 1.
                    int v = 99 < (costs[i * 7 + x] > 1 ? costs[i * 7 + x] : 1) ? 99
                            : costs[i * 7 + x] > 1 ? costs[i * 7 + x] : 1;

                    if (v > 70) {
                        v -= randomBelow(2);
                    }

                    if (v < 30) {
                        v += randomBelow(2);
                    }

                    costs[i * 7 + x] = v;
                }
            }
        }

        // After the report nodeCount returns to -1, so the next one has no studio section unless
        // it is set again.
        if (frameTick % 4500 == 0) {
            showStats(nodeCount);
            nodeCount = -1;
        }

        if (activeJob >= 0) {
            int j = activeJob * 9;
            // The running job loses one tick per call; at zero its penalty is charged and it ends.
            gridSlots[j + 2]--;

            if (gridSlots[j + 2] <= 0) {
                int penalty = gridSlots[j + 0];
                addMessage(replaceFirst(getText(412), "<penalty>", Integer.toString(penalty)));
                deductTime(penalty);
                activeJob = -1;
                gameOver = false;
            }
        }

        // Once per 300-tick day, open offers that are not running lose a day of expiry and are
        // dropped at 0.
        if (frameTick % 300 == 0) {
            for (int k = 0; k < 5; k++) {
                int j = k * 9;

                if (gridSlots[k * 9 + 2] > 0 && activeJob != k) {
                    gridSlots[j + 6] -= 300;

                    if (gridSlots[j + 6] <= 0) {
                        gridSlots[j + 6] = 0;
                        clearSlot(k);
                    }
                }
            }

            int newJob;
            // Needs initUI to have run, tick 3000 and minNextJobTime passed; then 12 in 128 checks
            // add an offer, or any check once nextBonusTime is reached, if a slot is free.
            if (jobCount > 0 && frameTick >= 3000 && ((randomPositive() & 0x7f) <= 11 || frameTick >= nextBonusTime)
                    && frameTick >= minNextJobTime && (newJob = createJob()) >= 0) {
                logEvent(getText(283) + " " + jobCount, describeJob(newJob, true), newJob);
            }
        }
    }

    public static final String getSlotProblem(int s) {
        return findSlotProblem(s, false);
    }

    /**
     * Returns null when slot s passes, else one message; room problems come first, then unsuitable
     * entities, then room 8's chosen genres, then cast rules. ignoreWarnings drops the
     * minimum-size checks and the slot prefix.
     */
    public static final String findSlotProblem(int s, boolean ignoreWarnings) {
        int genre = cargoSlots[s * 7 + 6];
        int room = cargoSlots[s * 7 + 0];
        boolean valid = true;
        boolean roomAvailable = true;
        boolean allSuitable = true;
        int assigned = 0;
        int unflaggedCount = 0;
        int flaggedCount = 0;
        String problems = getText(291);

        for (int k = 0; k < 4; k++) {
            // Positions past the room's bonus count are cleared in cargoSlots as a side effect;
            // the first is always kept.
            if (k >= getLevelBonus(room) && k >= 1) {
                cargoSlots[s * 7 + (2 + k)] = -1;
            } else {
                int id;
                int[] entity;
                if ((id = cargoSlots[s * 7 + (2 + k)]) >= 0 && (entity = entities[id]) != null) {
                    // Bit 0 of field 9 splits entities into two groups for the cast rules.
                    int flag = entity[9] >> 0 & 1;

                    if (GameCanvas.getStat(entity, genre) <= 0) {
                        allSuitable = false;
                    }

                    assigned++;

                    if (flag != 1) {
                        unflaggedCount++;
                    } else {
                        flaggedCount++;
                    }
                }
            }
        }

        if (room == 8 && !chosen[genre]) {
            roomAvailable = false;
        }

        String prefix;

        if (ignoreWarnings) {
            prefix = "";
        } else {
            prefix = "\n\n" + getText(369) + " " + (s + 1) + ": ";
        }

        // Genre 1 allows at most one entity; 3 needs two or more from one group; 5 needs four; 0
        // and 6 have no rule; the rest need both groups and at least two.
        switch (genre) {
            case -1:
                return getText(288);
            case 0:
            case 6:
                break;
            case 1:
                if (assigned > 1) {
                    valid = false;
                    problems = problems + prefix + getText(297);
                }

                break;
            case 3:
                if (unflaggedCount > 0 && flaggedCount > 0) {
                    valid = false;
                    problems = problems + prefix + getText(295);
                }

                if (assigned < 2 && !ignoreWarnings) {
                    valid = false;
                    problems = problems + prefix + getText(292);
                }

                break;
            case 5:
                if (assigned < 4 && !ignoreWarnings) {
                    valid = false;
                    problems = problems + prefix + getText(293);
                }

                break;
            default:
                if (!ignoreWarnings) {
                    if (unflaggedCount <= 0 || flaggedCount <= 0) {
                        valid = false;
                        problems = problems + prefix + getText(294);
                    }

                    if (assigned < 2 && valid) {
                        valid = false;
                        problems = problems + prefix + getText(292);
                    }
                }

                break;
        }

        if (assigned <= 0 && valid && !ignoreWarnings) {
            valid = false;
            problems = problems + prefix + getText(296);
        }

        // With ignoreWarnings a room of -1 passes, but a set room still needs a positive score.
        if (room < 0 && !ignoreWarnings || room >= 9 && !ignoreWarnings
                || computeSlotScore(genre, room) <= 0 && (!ignoreWarnings || room > -1)) {
            return getText(298);
        }

        if (!allSuitable) {
            return getText(289);
        }

        if (!roomAvailable) {
            return getText(287);
        }

        if (!valid) {
            return problems;
        }

        return null;
    }

    /**
     * Gives 0..100; 0 for a negative room or genre, or a room whose cardData field 2 is 0.
     */
    public static final int computeSlotScore(int genre, int room) {
        int percent = 0;

        if (room < 0) {
            return 0;
        }

        if (genre < 0) {
            return 0;
        }

        if (cardData[room][2] == 0) {
            return 0;
        }

        if (room == 8) {
            if (chosen[genre]) {
                percent = 100;
            }
        } else {
            // Rooms 1..7 map to columns 0..6 of the genre's 7-wide row.
            percent = bonuses[genre * 7 + (room - 1)];
        }

        // Field 5 scales the bonus: 1 gives 30%, 2 gives 65%, 3 full; 80 at 2 gives 52. Other
        // values leave it unscaled, so the division turns 80 into 0.
        switch (cardData[room][5]) {
            case 1:
                percent *= 30;
                break;
            case 2:
                percent *= 65;
                break;
            case 3:
                percent *= 100;
                break;
            default:
                break;
        }

        int score = percent / 100;

        if (score > 100) {
            score = 100;
        }

        return score;
    }

    public static final void resetState() {
        nodeCount = -1;
        edgeCount = 0;

        for (int i = 0; i < 135; i++) {
            mapData[i] = 0;
        }

        // Five studio records of 27 ints; field 2 is set to 9, which showStats treats as no type.
        for (int i = 0; i < 5; i++) {
            mapData[2 + i * 27] = 9;
        }

        // costs holds 10 genres by 7 types; baseQualities needs at least 70 entries, and the
        // jitter of -5..+5 is clamped later in updateUI.
        System.arraycopy(baseQualities, 0, costs, 0, 70);

        for (int i = 0; i < costs.length; i++) {
            costs[i] += randomBelow(11) - 5;
        }
    }

    /**
     * Names the genre row and type column with the largest cost sums, ties keeping the lower
     * index; for studio 0..4 it adds its type and genres.
     */
    public static final void showStats(int studio) {
        int bestGenreSum = 0;
        int bestGenre = 0;

        for (int row = 0; row < 10; row++) {
            int sum = 0;

            for (int col = 0; col < 7; col++) {
                sum += costs[row * 7 + col];
            }

            if (sum > bestGenreSum) {
                bestGenre = row;
                bestGenreSum = sum;
            }
        }

        int bestTypeSum = 0;
        int bestType = 0;

        for (int col = 0; col < 7; col++) {
            int sum = 0;

            for (int row = 0; row < 10; row++) {
                sum += costs[row * 7 + col];
            }

            if (sum > bestTypeSum) {
                bestType = col;
                bestTypeSum = sum;
            }
        }

        String st = getText(227) + "\n\n" + getText(81) + ": " + getTypeName(bestType) + "\n\n" + getText(82) + ": "
                + getDifficultyName(bestGenre) + "\n";
        int type;

        if (studio >= 0 && (type = mapData[2 + studio * 27]) >= 0 && type != 8 && type != 9) {
            st = st + "\n" + getText(57) + ":\n\n" + getText(124) + ": " + getTypeName(type) + "\n";
            int[] listed = new int[10];

            for (int k = 0; k < 10; k++) {
                int genre;

                // Genres sit in every other int from field 7; listed shows each once and needs
                // genres below 10.
                if ((genre = mapData[7 + k * 2 + studio * 27]) >= 0 && listed[genre] < 1) {
                    listed[genre]++;
                    // Shown as 100 minus cost: cost 30 reads 70%.
                    st = st + getDifficultyName(genre) + " = " + (100 - costs[genre * 7 + type]) + "%\n";
                }
            }
        }

        logEvent(getText(226), st, -1);
    }

    public static final int findSlotState(int index, int value) {
        return estimateScore(index, value, false, true);
    }
}
