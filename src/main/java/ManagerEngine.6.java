import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state lives in static fields. Record 1 holds the scores and record 2 the saved game.
 */
public class ManagerEngine extends MIDlet implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    public static int[][] nearestSlots = new int[4][2];
    public static int[] cellGroups;
    public static int[] levelStates;
    public static final int[] counters = new int[30];
    public static int[] groupNameIds;
    public static int[] itemValues;
    public static int day;
    public static int week;
    public static int[] buildingLevels = new int[70];
    public static int visitors;
    public static int income;
    public static int expenses;
    public static int debt;
    public static int tax;
    public static int loan;
    public static boolean loanActive;
    public static boolean[] eventSeen = new boolean[10];
    public static boolean bankrupt;
    public static boolean warned;
    public static int eventTimer;
    public static int eventId;
    public static int speed;
    public static int phase = 0;
    public static int selectedRoom = -1;
    public static int[] slotValues;
    public static int[] mapData = new int[135];
    public static int population;
    public static int reputation;
    public static int bestScore;
    public static int capacity;
    public static int weather;
    public static int[] buildingStates = new int[70];
    public static int[] baseQualities;
    public static int[] bonuses;
    public static int[][] gridData = new int[6][30];
    public static int[] memberIds = new int[25];
    public static long[] timers = new long[25];
    public static int gridRowCount = 0;
    public static int memberCount = 0;
    public static int condition = 0;
    public static int[] bonusSlots = new int[10];
    public static boolean tutorialSeen = false;
    public static short[] shortTable;
    public static boolean initialized = false;
    public static int[] itemSlots = new int[8];
    public static int selectedIndex;
    public static int lastLevel;
    public static int typeIndex;
    public static int colorMain;
    public static int colorSecondary;
    public static int[] playerUnit;
    public static int[][] entities = new int[160][30];
    public static byte[] activeIndices;
    public static int[] linkData;
    public static short[][] cardData;
    public static long[] timestamps;
    public static String[] roomNames;
    public static int cardCount;
    public static int difficulty = 0;
    public static short[][] cardRecords;
    public static int effectCount = 0;
    public static int[] markedCell = new int[2];
    public static int viewX;
    public static int viewY;
    public static String[] labels = new String[5];
    public static boolean finished;
    public static int[] statValues = new int[10];
    public static String[] messageLog = new String[20];
    public static int[] scoreValues = new int[10];
    private static int[][] layoutTable;
    public static boolean started;
    public static int gameState;
    public static boolean itemPending;
    public static int screenId;
    public static boolean interrupted = false;
    public static int frameTick;
    public static int idleTime;
    public static SoundPlayer soundPlayer;
    public static String statusText = "";
    public static byte[] flags2;
    public static Font font = null;
    public static Image[] sprites = new Image[71];
    public static boolean[] imageReady = new boolean[71];
    public static int imageCount;
    private static boolean[] imageRequested = new boolean[71];
    public static int tutorialStep;
    public static int cash;
    public static int earnedTotal;
    public static int[] highScores;
    public static int queuedCue = -1;
    public static int stamina;
    public static int[] taskProgress = new int[10];
    public static boolean[] taskDone = new boolean[10];
    public static byte resourceFlag = 0;
    public static int lastAmbientTick;
    public static int selection;
    public static int[] gridSlots = new int[45];
    public static int dailyIncome;
    public static int dailyCost;
    public static boolean suspended;
    public static Class engineClass;

    /**
     * Loads record 1 on first use. If that leaves nothing, it starts from three zeros.
     */
    public static final void ensureScores() {
        if (highScores == null) {
            loadScores();
        }
        if (highScores == null) {
            highScores = new int[3];
            for (int i = 0; i < 3; i++) {
                highScores[i] = 0;
            }
        }
    }

    public static final void insertScore() {
        ensureScores();
        // Cash above the 1000 baseline is added to the total before comparing, and cash below it
        // lowers the total. Example: earnedTotal 2000 and cash 1500 give 2500. earnedTotal changes
        // even when no record is set.
        earnedTotal += cash - 1000;
        // The table holds a single entry: total, ticks, rating
        for (int i = 0; i < 1; i++) {
            if (highScores[i] < earnedTotal) {
                for (int j = 0; j > i; j--) {
                    highScores[j * 3 + 0] = highScores[(j - 1) * 3 + 0];
                    highScores[j * 3 + 2] = highScores[(j - 1) * 3 + 2];
                    highScores[j * 3 + 1] = highScores[(j - 1) * 3 + 1];
                }
                highScores[i * 3 + 0] = earnedTotal;
                highScores[i * 3 + 2] = clampedBonus();
                highScores[i * 3 + 1] = frameTick;
                // Record 1 is rewritten only when the new total beats the stored one.
                saveScores();
                return;
            }
        }
    }

    /**
     * Income also counts toward earnedTotal. spendCash does not reduce it, so earnedTotal sums
     * gains only.
     */
    public static final void addCash(int amount) {
        cash += amount;
        earnedTotal += amount;
    }

    /**
     * True when cash covers the amount exactly, so cash 50 with amount 50 is allowed.
     */
    public static final boolean canAfford(int amount) {
        if ((cash - amount) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does not check the balance, so cash can go negative unless canAfford is tested first.
     */
    public static final void spendCash(int amount) {
        cash -= amount;
    }

    public static final void saveScores() {
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        try {
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);
            for (int i = 0; i < 3; i++) {
                output.writeInt(highScores[i]);
            }
            saveRecord(stream.toByteArray(), 1);
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
                output.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void loadScores() {
        try {
            byte[] data = loadRecord(1);
            // Records shorter than 8 bytes are ignored, and highScores stays as it was.
            if (data.length >= 8) {
                ByteArrayInputStream stream = null;
                DataInputStream input = null;
                try {
                    stream = new ByteArrayInputStream(data);
                    input = new DataInputStream(stream);
                    if (highScores == null) {
                        highScores = new int[3];
                    }
                    for (int i = 0; i < 3; i++) {
                        highScores[i] = input.readInt();
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static final void writeInts(DataOutputStream output, int[] values) throws Exception {
        writeInts(output, values, values.length);
    }

    public static final void readInts(DataInputStream input, int[] values) throws Exception {
        readInts(input, values, values.length);
    }

    /**
     * Writes only the first count entries, so count must not exceed values.length.
     */
    public static final void writeInts(DataOutputStream output, int[] values, int count)
            throws Exception {
        for (int i = 0; i < count; i++) {
            output.writeInt(values[i]);
        }
    }

    /**
     * Reads count ints and zeroes the rest of the array, so a shorter record still leaves the
     * whole array defined.
     */
    public static final void readInts(DataInputStream input, int[] values, int count)
            throws Exception {
        for (int i = 0; i < count; i++) {
            values[i] = input.readInt();
        }
        if (count < values.length) {
            for (int i = count; i < values.length; i++) {
                values[i] = 0;
            }
        }
    }

    public static final void writeShorts(DataOutputStream output, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            output.writeShort(values[i]);
        }
    }

    public static final void readShorts(DataInputStream input, short[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = input.readShort();
        }
    }

    public static final void writeBytes(DataOutputStream output, byte[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            output.writeByte(values[i]);
        }
    }

    public static final void readBytes(DataInputStream input, byte[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = input.readByte();
        }
    }

    public static final void writeBooleans(DataOutputStream output, boolean[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            output.writeBoolean(values[i]);
        }
    }

    public static final void readBooleans(DataInputStream input, boolean[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = input.readBoolean();
        }
    }

    /**
     * Each entry is a marker byte: 1 followed by the writeUTF text, or 0 for null. writeUTF throws
     * if a text encodes to more than 65535 bytes.
     */
    public static final void writeStrings(DataOutputStream output, String[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                output.writeByte(1);
                output.writeUTF(values[i]);
            } else {
                output.writeByte(0);
            }
        }
    }

    public static final void readStrings(DataInputStream input, String[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            byte present = input.readByte();
            // Any marker other than 1 reads as null.
            if (present == 1) {
                values[i] = input.readUTF();
            } else {
                values[i] = null;
            }
        }
    }

    public static final void saveGame() {
        ByteArrayOutputStream stream = null;
        DataOutputStream output = null;
        try {
            stream = new ByteArrayOutputStream();
            output = new DataOutputStream(stream);
            // Entities are stored as records led by a short tag. A tag of 0 means the full 30-int
            // entity follows. A positive tag n stands for n consecutive entities whose slot 3 is
            // neither 1 nor 2, and no data follows it. Example: entities 0-4 unused and 5 in use
            // give short 5, then short 0 and 30 ints.
            for (int i = 0; i < 160; i++) {
                int[] entity = entities[i];
                if (entity[3] != 1 && entity[3] != 2) {
                    // A run of unused entities is stored as its length only
                    int run = 0;
                    int[] next;
                    for (int j = i; j < 160 && (next = entities[j])[3] != 1 && next[3] != 2; j++) {
                        run++;
                    }
                    // The run always counts entity i itself, so it is at least 1 and never clashes
                    // with the 0 tag. One is subtracted because the loop adds one more. It is at
                    // most 160, so it fits a short.
                    i += run - 1;
                    output.writeShort((short) run);
                } else {
                    output.writeShort(0);
                    writeInts(output, entity, 30);
                }
            }
            writeInts(output, buildingStates);
            writeInts(output, memberIds);
            writeInts(output, mapData);
            output.writeByte(speed);
            output.writeInt(population);
            output.writeInt(reputation);
            output.writeInt(bestScore);
            output.writeByte(weather);
            output.writeInt(capacity);
            output.writeInt(day);
            output.writeInt(week);
            writeInts(output, buildingLevels);
            output.writeInt(visitors);
            output.writeInt(income);
            output.writeInt(expenses);
            output.writeInt(debt);
            output.writeInt(tax);
            output.writeInt(loan);
            output.writeBoolean(loanActive);
            writeBooleans(output, eventSeen);
            output.writeBoolean(bankrupt);
            output.writeBoolean(warned);
            output.writeInt(eventTimer);
            output.writeInt(eventId);
            output.writeInt(selectedRoom);
            writeStrings(output, messageLog);
            writeInts(output, scoreValues);
            writeInts(output, statValues);
            writeInts(output, counters);
            writeInts(output, gridSlots);
            output.writeInt(dailyIncome);
            output.writeInt(dailyCost);
            writeBytes(output, activeIndices);
            output.writeBoolean(tutorialSeen);
            output.writeByte(gridRowCount);
            for (int i = 0; i < gridRowCount; i++) {
                writeInts(output, gridData[i]);
            }
            writeInts(output, memberIds);
            output.writeInt(gridRowCount);
            output.writeInt(memberCount);
            output.writeInt(condition);
            output.writeInt(stamina);
            writeInts(output, taskProgress);
            writeBooleans(output, taskDone);
            output.writeInt(frameTick);
            output.writeInt(cash);
            output.writeInt(earnedTotal);
            for (int i = 0; i < cardCount; i++) {
                writeShorts(output, cardData[i]);
            }
            writeStrings(output, labels);
            output.writeBoolean(finished);
            output.writeInt(unitId(playerUnit));
            output.writeInt(tutorialStep);
            // Record 2 is written only once the whole buffer is built, so a failure part-way
            // leaves the stored save as it was.
            saveRecord(stream.toByteArray(), 2);
        } catch (Exception e) {
            reportFailure(21, 58, 135, 99);
        } finally {
            try {
                stream.close();
                output.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void loadGame() {
        try {
            byte[] data = loadRecord(2);
            // An empty record is skipped. Any exception, including one from loadRecord, ends in
            // the outer catch and changes nothing.
            if (data.length >= 1) {
                ByteArrayInputStream stream = null;
                DataInputStream input = null;
                try {
                    stream = new ByteArrayInputStream(data);
                    input = new DataInputStream(stream);
                    // Mirror of the run encoding in saveGame: a nonzero tag clears that many
                    // entities in place and skips past them.
                    for (int i = 0; i < 160; i++) {
                        short run = input.readShort();
                        if (run == 0) {
                            readInts(input, entities[i], 30);
                        } else {
                            for (int j = 0; j < run; j++) {
                                clearEntity(entities[i + j]);
                            }
                            i += run - 1;
                        }
                    }
                    // Every read below must match saveGame in type and order. The record holds no
                    // field names or array lengths, so each array must have the same size at load
                    // as at save.
                    readInts(input, buildingStates);
                    readInts(input, memberIds);
                    readInts(input, mapData);
                    // readByte sign-extends, so speed and weather round-trip only within
                    // -128..127.
                    speed = input.readByte();
                    population = input.readInt();
                    reputation = input.readInt();
                    bestScore = input.readInt();
                    weather = input.readByte();
                    capacity = input.readInt();
                    day = input.readInt();
                    week = input.readInt();
                    readInts(input, buildingLevels);
                    visitors = input.readInt();
                    income = input.readInt();
                    expenses = input.readInt();
                    debt = input.readInt();
                    tax = input.readInt();
                    loan = input.readInt();
                    loanActive = input.readBoolean();
                    readBooleans(input, eventSeen);
                    bankrupt = input.readBoolean();
                    warned = input.readBoolean();
                    eventTimer = input.readInt();
                    eventId = input.readInt();
                    selectedRoom = input.readInt();
                    readStrings(input, messageLog);
                    readInts(input, scoreValues);
                    readInts(input, statValues);
                    readInts(input, counters);
                    readInts(input, gridSlots);
                    dailyIncome = input.readInt();
                    dailyCost = input.readInt();
                    readBytes(input, activeIndices);
                    tutorialSeen = input.readBoolean();
                    // This byte says how many grid rows follow, and rows beyond it up to 6 are
                    // zeroed. The int read further down sets gridRowCount again.
                    gridRowCount = input.readByte();
                    for (int i = 0; i < 6; i++) {
                        int[] row = gridData[i];
                        if (i < gridRowCount) {
                            readInts(input, row);
                        } else {
                            for (int j = 0; j < row.length; j++) {
                                row[j] = 0;
                            }
                        }
                    }
                    readInts(input, memberIds);
                    gridRowCount = input.readInt();
                    memberCount = input.readInt();
                    condition = input.readInt();
                    stamina = input.readInt();
                    readInts(input, taskProgress);
                    readBooleans(input, taskDone);
                    frameTick = input.readInt();
                    cash = input.readInt();
                    earnedTotal = input.readInt();
                    // The card count is not stored, so cardCount and each cardData row length must
                    // equal their values at save time.
                    for (int i = 0; i < cardCount; i++) {
                        readShorts(input, cardData[i]);
                    }
                    readStrings(input, labels);
                    finished = input.readBoolean();
                    playerUnit = unitById(input.readInt());
                    tutorialStep = input.readInt();
                } catch (Exception e) {
                    // Fields read before the failure keep the loaded values, and later ones keep
                    // what they held before the load.
                    reportFailure(21, 58, 133, 99);
                } finally {
                    try {
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static final void resetCue() {
        queuedCue = -1;
        clearSelection();
    }

    /**
     * SoundPlayer.current doubles as a pause counter. After a stop it is -1 and drops by one per
     * call. A new track starts once it is below -4, that is on the fifth call after the stop (-1,
     * -2, -3, -4, -5, play).
     */
    public static final void updateMusic() {
        if (!suspended && !interrupted) {
            // Game states 0 to 2 silence everything and skip cue handling.
            if (gameState <= 2) {
                SoundPlayer.current = -1;
                SoundPlayer.stop();
                return;
            }
            if (queuedCue > -1) {
                SoundPlayer.current = -1;
                SoundPlayer.play(queuedCue);
                queuedCue = -1;
                return;
            }
            // While flags2[2] is 1, queuedCue is held at -1, which keeps queueAction from taking
            // new cues.
            if (flags2[2] == 1) {
                queuedCue = -1;
                // State 12 plays one of tracks 1 to 3 at random. Other states play track 0, and
                // only after idleTime passes 20.
                if (gameState == 12 && (!SoundPlayer.musicPlaying || SoundPlayer.current < 1
                        || SoundPlayer.current > 3)) {
                    // Negative values count down a pause before the next track
                    if (SoundPlayer.current < -4) {
                        SoundPlayer.musicPlaying = true;
                        SoundPlayer.current = 1 + randomBelow(3);
                        SoundPlayer.play(SoundPlayer.current);
                    } else {
                        SoundPlayer.musicPlaying = false;
                        if (SoundPlayer.current >= 0) {
                            SoundPlayer.stop();
                            SoundPlayer.current = -1;
                        } else {
                            SoundPlayer.current--;
                        }
                    }
                }
                if (idleTime > 20 && gameState != 12
                        && (!SoundPlayer.musicPlaying || SoundPlayer.current != 0)) {
                    if (SoundPlayer.current < -4) {
                        SoundPlayer.musicPlaying = true;
                        SoundPlayer.current = 0;
                        SoundPlayer.play(SoundPlayer.current);
                        return;
                    }
                    SoundPlayer.musicPlaying = false;
                    if (SoundPlayer.current >= 0) {
                        SoundPlayer.stop();
                        SoundPlayer.current = -1;
                        return;
                    }
                    SoundPlayer.current--;
                    return;
                }
            } else {
                // Counts down the cue cooldown. queueAction accepts a cue only once this is below
                // -4.
                queuedCue--;
            }
        }
    }

    /**
     * A request made during the cooldown is dropped, not kept for later.
     */
    public static final void queueAction(int cue, int i) {
        if (queuedCue < -4) {
            queuedCue = cue;
        }
    }

    /**
     * Card coordinates are in 24-pixel cells, and the unit goes to the cell centre. Example: cell
     * (3,2) gives (84,60). Slot 21 keeps the card index.
     */
    public static final void placePlayer(int index) {
        playerUnit[0] = cardData[index][0] * 24 + 12;
        playerUnit[1] = cardData[index][1] * 24 + 12;
        playerUnit[21] = index;
    }

    /**
     * Clamps bestScore to the range 0..100.
     */
    public static final int clampedBonus() {
        int b = bestScore;
        if (100 < (b > 0 ? b : 0)) {
            return 100;
        } else if (b > 0) {
            return b;
        } else {
            return 0;
        }
    }

    public static final void loadResources() {
        colorMain = 16777215;
        colorSecondary = 8789;

        InputStream is = null;
        Object resource = null;

        // Tables are read from resource "r" in a fixed order, each starting where the previous one
        // ended. An exception stops the reading and leaves the remaining tables as they were.
        try {
            is = engineClass.getResourceAsStream("r");
            DataInputStream dis = new DataInputStream(is);
            readHeader(dis);
            shortTable = readShortArray(dis);
            cellGroups = readIntArray(dis);
            levelStates = readIntArray(dis);
            groupNameIds = readIntArray(dis);
            bonuses = readIntArray(dis);
            baseQualities = readIntArray(dis);
            slotValues = readIntArray(dis);
            itemValues = readIntArray(dis);
            UnitStats.load(dis);

            // roomNames must already hold at least 9 slots.
            for (int i = 0; i < 9; ++i) {
                roomNames[i] = getText(i == 0 ? 355 : (i == 1 ? 360 : (i == 2 ? 358 : (i == 3 ? 361 : (i == 4 ? 363 : (i == 5 ? 362 : (i == 6 ? 354 : (i == 7 ? 359 : 364))))))));
            }

            loadFonts(dis);
            resourceFlag = dis.readByte();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        // Only card records with slot 3 equal to 42 and slot 4 equal to 2 get an entity here, and
        // only the low bit of slot 5 is passed.
        for (int i = 0; i < effectCount; i++) {
            if (cardRecords[i][3] == 42 && cardRecords[i][4] == 2) {
                createEntity(cardRecords[i][0], cardRecords[i][1],
                        cardRecords[i][3], cardRecords[i][4], i,
                        cardRecords[i][5] & 1, cardRecords[i][6],
                        cardRecords[i][7], cardRecords[i][8], cardRecords[i][9],
                        true);
            }
        }
        // linkData holds two ints per active index. The link type is in bits 16-23 of the first
        // int, and the second packs two signed shorts in its high and low halves for the position
        // lookup. At most 4 matches are kept in nearestSlots, and later ones are ignored.
        int n = 0;
        for (int i = 0; i < activeIndices.length; i++) {
            if (((linkData[(i << 1)] >>> 16) & 0xFF) == 4) {
                int eg = findEntityAt(
                        (short) (linkData[(i << 1) + 1] >>> 16),
                        (short) (linkData[(i << 1) + 1] & 0xFFFF));
                if (eg >= 0 && n < 4) {
                    nearestSlots[n][0] = i;
                    nearestSlots[n][1] = entities[eg][11];
                    n += 1;
                }
            }
        }
    }

    public static final void beginTutorial() {
        postMessage(512, getText(417));
        showDialog(12, 301, 108, false, false);
        showTip(getText(424));
        tutorialStep = 0;
    }

    public static final void newGame() {
        resetTables();
        resetEntities();
        resetRecords();
        resetMarkers();
        resetSchedule();
        resetItems();
        clearCounters();
        playerUnit = createUnit(1, 1);
        playerUnit[5] = 5;
        playerUnit[6] = 16;
        int i = 0;
        // Packed attribute fields of the player unit
        playerUnit[10] &= 0xc07fffff;
        // Bits 23-29 of slot 10 take 100. The mask clears exactly those 7 bits, and 100 fits in
        // them.
        playerUnit[10] |= 100 << 23;
        playerUnit[11] &= ~0x7f;
        // The low 7 bits of slot 11 become 0x32, that is 50.
        playerUnit[11] |= 0x32;
        playerUnit[9] &= ~0xfe000;
        // Bits 13-19 of slot 9 take 100.
        playerUnit[9] |= 100 << 13;
        int fixedHeight = getFixedHeight();
        playerUnit[9] &= ~0x1ffe;
        // Bits 1-12 of slot 9 hold the height cut to 12 bits. 660 fits, but anything above 4095
        // would lose its high bits.
        playerUnit[9] |= (fixedHeight & 0xfff) << 1;
        UnitStats.setSkill(playerUnit, 0, 10);
        UnitStats.setSkill(playerUnit, 1, 10);
        UnitStats.setSkill(playerUnit, 6, 10);
        UnitStats.setSkill(playerUnit, 2, 10);
        // Slot 0 is the player, and -1 marks an empty member slot.
        for (int j = 1; j < 25; j++) {
            memberIds[j] = -1;
        }
        memberIds[0] = unitId(playerUnit);
        memberCount = 1;
        UnitStats.reset();
        resetWorld();
        bestScore = 0;
        frameTick = 0;
        gridRowCount = 0;
        condition = 100;
        markedCell[0] = -1;
        markedCell[1] = -1;
        stamina = 100;
        phase = 0;
        for (int j = 0; j < 10; j++) {
            taskProgress[j] = 0;
            taskDone[j] = false;
        }
        registerUnit(playerUnit);
        screenId = 201;
        viewX = screenWidth / 2;
        viewY = screenHeight / 2;
        // -1 marks each active index as unset.
        for (int j = 0; j < activeIndices.length; j++) {
            activeIndices[j] = -1;
        }
    }

    /**
     * Indices 0 to 9 have their own text, and anything else gets a fallback text.
     */
    public static final String getDifficultyName(int i) {
        switch (i) {
            case 0: {
                return getText(162);
            }
            case 1: {
                return getText(161);
            }
            case 2: {
                return getText(160);
            }
            case 3: {
                return getText(157);
            }
            case 4: {
                return getText(156);
            }
            case 5: {
                return getText(154);
            }
            case 6: {
                return getText(159);
            }
            case 7: {
                return getText(153);
            }
            case 8: {
                return getText(158);
            }
            case 9: {
                return getText(155);
            }
            default: {
                return getText(315);
            }
        }
    }

    /**
     * Indices 0 to 6 have a name, and anything else gives an empty string.
     */
    public static final String getTypeName(int i) {
        switch (i) {
            case 0: {
                return getText(375);
            }
            case 1: {
                return getText(374);
            }
            case 2: {
                return getText(383);
            }
            case 3: {
                return getText(381);
            }
            case 4: {
                return getText(376);
            }
            case 5: {
                return getText(382);
            }
            case 6: {
                return getText(379);
            }
            default: {
                return "";
            }
        }
    }

    public static final void checkTimer() {
        // Runs at most once every 20 ticks. If frameTick has gone back below lastAmbientTick, as
        // when newGame sets it to 0, it fires at once. Example: with last tick 100, tick 119
        // returns and tick 120 fires.
        if ((lastAmbientTick + 20) > frameTick && frameTick >= lastAmbientTick) {
            return;
        } else {
            lastAmbientTick = frameTick;
        }
        // Picks one of cues 14 to 17 at random, still subject to the queueAction cooldown.
        if (flags2[3] == 1) {
            switch (randomBelow(4)) {
                case 0: {
                    queueAction(14, 0);
                    return;
                }
                case 1: {
                    queueAction(15, 0);
                    return;
                }
                case 2: {
                    queueAction(16, 0);
                    return;
                }
                case 3: {
                    queueAction(17, 0);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    public static final void clearSelection() {
        selection = -1;
    }

    public static final void setSelection(int id) {
        if (flags2[3] == 1) {
            queueAction(4, 0);
        }
        selection = id;
    }

    /**
     * Clears only when id still holds the selection, so a stale id leaves a newer selection alone.
     */
    public static final void clearSelectionIf(int id) {
        if (selection == id) {
            if (flags2[3] == 1) {
                queueAction(5, 0);
            }
            selection = -1;
        }
    }

    public static final void clearCounters() {
        for (int i = 0; i < 30; i++) {
            counters[i] = 0;
        }
    }

    /**
     * An item id packs a group index above bit 6 and a serial in the low 6 bits. The serial is
     * shown only when it is above 1.
     */
    public static final String describeItem(int p) {
        int cr = (p >>> 6);
        int cg = (p & 63);
        if (cg > 1) {
            return getText(groupNameIds[cr]) + " " + getText(266) + " " + cg;
        }
        return getText(groupNameIds[cr]);
    }

    /**
     * Example: group 5 with its counter now at 3 gives 5<<6|3 = 323. A counter must stay at 63 or
     * below, or it spills into the group bits.
     */
    public static final int allocateItem() {
        int cr = randomBelow(30);
        counters[cr] += 1;
        return cr << 6 | counters[cr];
    }

    /**
     * The row index sits above bit 5 and the state in the low 5 bits, so idx 70 gives row 2, state
     * 6. A text of two characters or fewer counts as absent, and if both are absent s1 is
     * returned.
     */
    public static final String describeUnit(int idx) {
        int cr = (idx >>> 5);
        int cg = (idx & 31);
        String s1 = getText(cellGroups[cr]);
        String s2 = getText(levelStates[cg]);
        if (s2 == null || s2.length() <= 2) {
            return s1;
        }
        if (s1 == null || s1.length() <= 2) {
            return s2;
        }
        return s1 + " " + s2;
    }

    /**
     * A constant that newGame packs into a 12-bit field, so it must stay at 4095 or below.
     */
    public static final int getFixedHeight() {
        return 660;
    }

}
