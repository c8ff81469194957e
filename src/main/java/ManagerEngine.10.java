import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet implements CommandListener {
    public static ManagerEngine app;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] valueTable;
    public static int stateValue;
    public static int auxValue;
    public static int[] resourceStates = new int[70];
    public static int loadedLevel;
    public static boolean conditionFlag;
    public static boolean redrawPending;
    public static boolean selectionActive;
    public static int waitTicks;
    public static int modeValue = 0;
    public static int selectedOption = -1;
    public static int[] mapData = new int[135];
    public static int itemIndex;
    public static int[] pathData;
    public static int optionMode = 0;
    public static boolean settingsLoaded = false;
    public static long[] timers = new long[25];
    public static int progressLevel = 0;
    public static boolean menuShown = false;
    public static int[][] colorPalette = {{7816192, 10048768, 14252289, 7816192, 10048768, 14252289}};
    public static int[] commandScript;
    public static int bgIndex = 0;
    public static boolean isInitialized;
    public static boolean scrollByItemDown;
    public static int eventTimer;
    public static int jumpCount;
    public static int bestCost;
    public static int[] itemSlots = new int[8];
    public static int historyIndex = 0;
    // Menu history: 20 entries of 6 values each
    public static int[] commandQueue = new int[120];
    public static int listValue;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int assetCount;
    public static int barWidth;
    public static int[] playerUnit;
    public static byte[] activeIndices;
    public static int[] extraData;
    public static short[][] cardData;
    public static int updateValue;
    public static int pageCount;
    public static int[] hitPoints = new int[2];
    public static int[] damage = new int[2];
    public static int actionCount = 0;
    public static int actionTarget;
    public static int battleMode;
    public static int overlayValue;
    private static int centerX = 0;
    private static int centerY = 0;
    public static boolean gameWon;
    public static int[] slotValues = new int[10];
    public static int[] slotTargets = new int[10];
    public static int backColor;
    public static int accentColor;
    public static boolean busy;
    public static int currentScreen;
    public static GameCanvas canvas;
    public static Graphics screenGraphics;
    public static boolean fullLoad;
    public static int actionDelay;
    public static boolean actionPending = false;
    public static int lastEvent = 0;
    public static int gameTicks;
    public static int frameCount;
    public static SoundPlayer display;
    public static int counter;
    public static String statusText = "";
    public static byte[] flags2;
    public static int pendingCount;
    private static boolean[] imageUsed = new boolean[71];
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] slotCounts;
    public static int pendingSoundId = -1;
    public static int[] foundUnit;
    public static int selectedSlot;
    public static int[] slotTimers = new int[10];
    public static boolean[] chosen = new boolean[10];
    public static boolean foundFlag;
    public static int activeJob;
    public static int stepValue;
    public static int moveKey;
    public static int actionKey;
    public static int repeatKey;
    public static int keyCode;
    /**
     * -5 means no key is queued.
     */
    public static int pendingKey = -5;
    public static int inputCooldown = 0;
    public static boolean transition;
    public static boolean inputLocked;
    public static Class engineClass;
    public static int loopCount = 1;
    public static boolean isLocked;
    public static int updateIndex;

    /**
     * Returns 0 for false and a positive value for true. Several cases return an argument plus one
     * instead of 1, and unknown conditions return 0.
     */
    public static final int evaluateCondition(int condition, int arg1, int arg2, int arg3, int[] script, int position) {
        switch (condition) {
            case 107:
                if (cardData[arg1][2] != arg2) {
                    return 1;
                }
                return 0;
            case 108:
                if (cardData[arg1][2] == arg2) {
                    return 1;
                }
                return 0;
            case 109:
                if (cardData[2][2] != 0 && cardData[3][2] != 0 && cardData[4][2] != 0 && cardData[5][2] != 0 && cardData[6][2] != 0
                        && cardData[7][2] != 0 && cardData[8][2] != 0) {
                    return 1;
                }
                return 0;
            case 110:
                // Returns 0 only when the card's field 5 differs from arg2 while its field 2 is 1.
                // Otherwise it returns arg3 if positive, else 1.
                if (cardData[arg1][5] != arg2 && cardData[arg1][2] == 1) {
                    return 0;
                }
                if (arg3 > 0) {
                    return arg3;
                }
                return 1;
            case 112:
                if (slotTargets[selectedSlot] < 0) {
                    return 0;
                }
                return 1;
            case 113:
                if (slotTargets[selectedSlot] < 0) {
                    return 1;
                }
                return 0;
            case 127:
                {
                    // mapData holds 5 records of 27 ints; the condition is true when no record has
                    // 8 in its word 2.
                    int count = 0;
                    for (int team = 0; team < 5; team++) {
                        if (mapData[2 + team * 27] == 8) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        return 1;
                    }
                    return 0;
                }
            case 128:
                if (progressLevel < arg1) {
                    return 1;
                }
                return 0;
            case 129:
                if (cardData[2][2] != 1 && cardData[3][2] != 1 && cardData[4][2] != 1 && cardData[5][2] != 1 && cardData[6][2] != 1
                        && cardData[8][2] != 1) {
                    return 1;
                }
                return 0;
            case 131:
                // arg2 0 tests that entry arg1 is chosen; any other arg2 tests that it is not.
                if (chosen[arg1] == (arg2 == 0)) {
                    return 1;
                }
                return 0;
            case 134:
                // With the flag clear this returns 1 + arg1. Condition 139 returns arg1 alone, so
                // arg1 0 makes it false.
                if (conditionFlag) {
                    return 0;
                }
                return 1 + arg1;
            case 139:
                if (conditionFlag) {
                    return 1;
                }
                return 0 + arg1;
            case 141:
                if (slotTimers[arg1] > 0) {
                    return 0;
                }
                return 1;
            case 144:
                {
                    int[] unit = findUnit(arg1, arg2);
                    // arg3 111 tests bits 23-29 of unit word 10 for below 50, and any other arg3
                    // tests for above 50. Exactly 50 fails both, leaving only the gameTicks test
                    // on bits 7-13 of word 11.
                    if (arg3 == 111) {
                        if ((unit[10] >> 23 & 0x7f) < 50) {
                            return 1;
                        }
                    } else if ((unit[10] >> 23 & 0x7f) > 50) {
                        return 1;
                    }
                    if ((unit[11] >> 7 & 0x7f) > gameTicks) {
                        return 1;
                    }
                    return 0;
                }
            case 152:
                {
                    int from = arg1;
                    int to = arg1;
                    // An arg1 of 99 or more checks every id from 0 to 99; otherwise only arg1 is
                    // checked. Ids without a case never fail.
                    if (arg1 >= 99) {
                        from = 0;
                        to = 99;
                    }
                    for (int id = from; id <= to; id++) {
                        switch (id) {
                            case 1:
                                if (cardData[2][5] > 0) {
                                    return 0;
                                }
                                break;
                            case 2:
                                if (cardData[4][5] > 0) {
                                    return 0;
                                }
                                break;
                            case 3:
                                if (cardData[4][5] > 0) {
                                    return 0;
                                }
                                break;
                            case 4:
                                if (cardData[3][5] > 0) {
                                    return 0;
                                }
                                break;
                            case 5:
                                // Id 5 allows one card and fails only from two.
                                if (cardData[3][5] > 1) {
                                    return 0;
                                }
                                break;
                            case 7:
                                if (cardData[6][5] > 0) {
                                    return 0;
                                }
                                break;
                            case 9:
                                if (cardData[5][5] > 0) {
                                    return 0;
                                }
                                break;
                            case 20:
                                if (cardData[6][5] > 0) {
                                    return 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return 1 + arg2;
                }
            case 153:
                if (optionMode == 1) {
                    return arg1;
                }
                return arg2;
            case 154:
                if (activeJob >= 0 && selectionActive) {
                    return 0;
                }
                return 1;
            case 156:
                {
                    int[] unit;
                    // The comparison is by reference, so only the player's own array matches.
                    if ((unit = findUnit(arg1, arg2)) == playerUnit) {
                        return arg3 + 1;
                    }
                    return 0;
                }
            case 157:
                if (!foundFlag && foundUnit != playerUnit && playerUnit[21] != 0) {
                    return 0;
                }
                return arg2 + 1;
            case 158:
                {
                    int[] unit;
                    if ((unit = findUnit(arg1, arg2)) != playerUnit) {
                        return arg3 + 1;
                    }
                    return 0;
                }
            case 160:
                {
                    int[] unit;
                    // A missing unit counts as true. The 0x7fffffff mask drops the top bit of word
                    // 15 before comparing.
                    if ((unit = findUnit(arg1, arg2)) != null && (unit[15] & 0x7fffffff) == 82) {
                        return 0;
                    }
                    return 1;
                }
            default:
                return 0;
        }
    }

    public static final boolean tryDefaultCommand(int command, int type, int arg1, int arg2, int arg3, int[] script, int position) {
        return false;
    }

    public ManagerEngine() {
        engineClass = this.getClass();
        app = this;
        System.out.println("Compiled on 07-07-2006");
        exitIfNegative(readHeader());
        String property;
        // Without a locale property, null is passed to loadLanguage. Otherwise the locale is
        // upper-cased, e.g. "en-US" becomes "EN-US".
        if ((property = System.getProperty("microedition.locale")) != null) {
            property = property.toUpperCase();
        }
        exitIfNegative(loadLanguage(property));
        currentScreen = -1;
        actionDelay = 200;
        bgIndex = 0;
        // No stored settings: create the defaults and save them
        if (loadSettings() != 0) {
            // Defaults: entries 0, 1 and 3 on, entry 2 off, and 10 for entry 4.
            flags2 = new byte[5];
            flags2[0] = 1;
            flags2[1] = 1;
            flags2[3] = 1;
            flags2[2] = 0;
            flags2[4] = 10;
            saveSettings();
        }
        screenGraphics = null;
        display = new SoundPlayer();
    }

    private static final void updateState() {
        counter = 0;
        if (fullLoad) {
            switch (currentScreen) {
                case 2:
                case 5:
                    requestSpriteRange(59, 68);
                    loadSpriteImages();
                    prepareMenu();
                    break;
                case 12:
                    lastEvent = 2;
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {}
                    // Loads sprites 0 to 70, all 71 ids tracked by imageUsed.
                    requestSpriteRange(0, 70);
                    loadSpriteImages();
                    newGame();
                    if (isLocked) {
                        // A locked start restores the saved state and then refreshes each of the
                        // pageCount tiles. Otherwise the game begins with initMenu further down.
                        loadState();
                        for (int tile = 0; tile < pageCount; tile++) {
                            GameCanvas.updateTile(tile, false);
                        }
                    }
                    setCommandRoute(playerUnit);
                    centerX = screenWidth / 2;
                    centerY = screenHeight / 2;
                    updateMovement();
                    // Redrawing under the backGraphics lock keeps the redraw from overlapping
                    // other code that draws to the back buffer.
                    synchronized (backGraphics) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}
                        redrawMap();
                    }
                    if (!isLocked) {
                        initMenu();
                    }
                    inputLocked = false;
                    break;
                default:
                    break;
            }
            // fullLoad is cleared only after loading, so the loading runs once per screen switch
            // that set it.
            fullLoad = false;
        }
        switch (currentScreen) {
            case 1:
                backColor = 14540253;
                accentColor = 16777215;
                transition = true;
                canvas.setPendingKey(3000, 25, true);
                return;
            case 2:
            case 5:
                GameCanvas.suspended = false;
                inputLocked = false;
                return;
            case 3:
                transition = true;
                actionDelay = 301;
                canvas.setPendingKey(3000, 1029, true);
                // The sound plays only when setting 3 is on and setting 2 is off.
                if (flags2[3] == 1 && flags2[2] != 1) {
                    pendingSoundId = -5;
                    playSound(14, 0);
                    return;
                }
                break;
            case 12:
                GameCanvas.suspended = true;
                // On screen 12, actionDelay selects the sound: 311 plays 19 and 312 plays 20.
                // Either plays only when setting 3 is on, and only after the other sounds are
                // stopped.
                switch (actionDelay) {
                    case 311:
                        if (flags2[3] == 1) {
                            SoundPlayer.stopAll();
                            playSound(19, 0);
                        }
                        return;
                    case 312:
                        if (flags2[3] == 1) {
                            SoundPlayer.stopAll();
                            playSound(20, 0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public static final void handleCommand(int command, int arg1, int arg2, int arg3) {
        // Commands flagged with 0x400 address a screen directly
        if ((command & 0x400) != 0) {
            // Only the low 10 bits are passed on, so 0x405 reaches handleScreenCommand as 5.
            handleScreenCommand(command & 0x3ff);
            return;
        }
        // The script and the menu history are walked under the commandQueue lock. A return inside
        // this block means a menu element consumed the command, so the global commands below run
        // only when none did.
        synchronized (commandQueue) {
            if (commandScript != null) {
                int length = commandScript.length;
                clipLeft = 0;
                clipTop = 0;
                clipRight = screenWidth;
                clipBottom = screenHeight;
                // Words 0 and 1 are the script header, and elements are two-word pairs from index
                // 2. A type-1 element keeps its type in bits 4-11 and value3 in the upper half of
                // the first word, with value1 and value2 in the low and high halves of the second
                // word.
                for (int pos = 2; pos < length; pos += 2) {
                    if ((commandScript[pos] & 0xf) == 1) {
                        int type = commandScript[pos] >> 4 & 0xff;
                        int value1 = commandScript[pos + 1] & 0xffff;
                        int value2 = commandScript[pos + 1] >> 16 & 0xffff;
                        int value3 = commandScript[pos] >> 16 & 0xffff;
                        if (tryCommand(command & 0x3ff, type, value1, value2, value3, commandScript, pos)) {
                            return;
                        }
                        // Skips the element's trailing data, two words per unit returned by
                        // getCommandLength, on top of the loop's own step of 2.
                        pos += 2 * getCommandLength(type, value1, value2, value3, commandScript, pos);
                    }
                }
                if ((command & 0x3ff) == 501) {
                    for (int step = 0; step <= arg1; step++) {
                        closeMenu();
                        // Steps back one history entry, wrapping 0 to 19 instead of going
                        // negative. The loop runs arg1 + 1 times, so arg1 = 0 goes back one level.
                        historyIndex = (historyIndex - 1 + 20) % 20;
                    }
                    // Each history entry is 6 ints: word 0 is the cursor, words 1 to 3 are the
                    // screen arguments restored here, and word 5 is the scroll offset.
                    showScreenWithParams(commandQueue[6 * historyIndex + 1], commandQueue[6 * historyIndex + 2],
                            commandQueue[6 * historyIndex + 3], false);
                } else if (barWidth > 1 && barWidth < commandScript.length - 1) {
                    int elementType;
                    switch (elementType = commandScript[barWidth] & 0xf) {
                        case 2:
                        case 3:
                            // Select acts only when bits 21-22 of the element are at least 2. Type
                            // 3 opens the screen id minus 1 with arguments from word +3, and type
                            // 2 runs a command.
                            if ((command & 0x3ff) == 500 && (commandScript[barWidth] >> 21 & 3) >= 2) {
                                if (elementType == 3) {
                                    showScreenWithParams((commandScript[barWidth] >> 4 & 0xffff) - 1,
                                            commandScript[barWidth + 1 + 2] >> 16 & 0xffff,
                                            commandScript[barWidth + 1 + 2] & 0xffff, false);
                                } else {
                                    handleCommand(commandScript[barWidth] >> 4 & 0xffff,
                                            commandScript[barWidth + 1 + 2] & 0xffff,
                                            commandScript[barWidth + 1 + 2] >>> 16 & 0xffff,
                                            commandScript[barWidth + 2] >>> 16 & 0xffff);
                                }
                                return;
                            }
                            break;
                        case 11:
                            if ((command & 0x3ff) == 500) {
                                int groupStart = commandScript[barWidth] >> 4 & 0xff;
                                if ((commandScript[groupStart] >> 12 & 3) >= 2) {
                                    int current = commandScript[groupStart] >> 4 & 0xff;
                                    // Elements are two words long, so halving the word distance
                                    // gives the option number, e.g. groupStart 4 and barWidth 10
                                    // give option 3. The group header keeps the current option in
                                    // bits 4-11. The command in bits 12-23 of the element fires
                                    // only when the option changes.
                                    int selection = barWidth - groupStart >> 1;
                                    if (current != selection) {
                                        commandScript[groupStart] &= ~0xff0;
                                        commandScript[groupStart] |= selection << 4;
                                        handleCommand(commandScript[barWidth] >> 12 & 0xfff, 0, 0, 0);
                                    }
                                }
                                return;
                            }
                            break;
                        case 13:
                            {
                                if ((command & 0x3ff) != 504 && (command & 0x3ff) != 505) {
                                    break;
                                }
                                // Slider layout: the value is in bits 4-19 of word +2, the maximum
                                // in bits 4-19 of the element word, and the minimum in the low
                                // half of word +3. 504 steps down and 505 steps up, clamped to
                                // that range. The new value is written back and passed as arg1 to
                                // the element's command.
                                int value = commandScript[barWidth + 2] >> 4 & 0xffff;
                                int max = commandScript[barWidth] >> 4 & 0xffff;
                                int min = commandScript[barWidth + 3] & 0xffff;
                                if ((command & 0x3ff) == 504) {
                                    if (--value < min) {
                                        value = min;
                                    }
                                } else if (++value > max) {
                                    value = max;
                                }
                                commandScript[barWidth + 2] &= ~0xffff0;
                                commandScript[barWidth + 2] |= value << 4;
                                handleCommand((commandScript[barWidth + 1] & 0xfff) & 0x3ff, value, 0, 0);
                                return;
                            }
                        default:
                            break;
                    }
                }
                if (commandScript != null) {
                    int layout = commandScript[0] >> 23 & 0xff;
                    int pageStep = commandScript[1] >> 20 & 0xf;
                    int count = assetCount;
                    switch (command & 0x3ff) {
                        case 502:
                            // In layout 2 the cursor moves by a page of pageStep items and stays
                            // put if that would leave the list. Other layouts either step the
                            // cursor by one, clamped, or scroll by a sixth of the screen height,
                            // e.g. 53 pixels on a 320 pixel screen.
                            if (layout == 2) {
                                int next;
                                if ((next = commandQueue[6 * historyIndex + 0] - pageStep) >= 0) {
                                    commandQueue[6 * historyIndex + 0] = next;
                                }
                            } else if (isInitialized) {
                                commandQueue[6 * historyIndex + 0]--;
                                if (commandQueue[6 * historyIndex + 0] < 0) {
                                    commandQueue[6 * historyIndex + 0] = 0;
                                }
                            } else {
                                commandQueue[6 * historyIndex + 5] -= screenHeight / 6;
                            }
                            return;
                        case 503:
                            if (layout == 2) {
                                int next;
                                if ((next = commandQueue[6 * historyIndex + 0] + pageStep) < count) {
                                    commandQueue[6 * historyIndex + 0] = next;
                                }
                            } else if (scrollByItemDown) {
                                commandQueue[6 * historyIndex + 0]++;
                                // With assetCount 0 this clamp sets the cursor to -1.
                                if (commandQueue[6 * historyIndex + 0] >= assetCount) {
                                    commandQueue[6 * historyIndex + 0] = assetCount - 1;
                                }
                            } else {
                                commandQueue[6 * historyIndex + 5] += screenHeight / 6;
                            }
                            return;
                        case 504:
                            {
                                int next;
                                // Left and right move the cursor only in layout 2; other layouts
                                // ignore them.
                                if (layout == 2 && (next = commandQueue[6 * historyIndex + 0] - 1) >= 0) {
                                    commandQueue[6 * historyIndex + 0] = next;
                                }
                                return;
                            }
                        case 505:
                            {
                                int next;
                                if (layout == 2 && (next = commandQueue[6 * historyIndex + 0] + 1) < count) {
                                    commandQueue[6 * historyIndex + 0] = next;
                                }
                                return;
                            }
                        default:
                            break;
                    }
                }
            }
        }
        switch (command & 0x3ff) {
            case 1:
                app.destroyApp(true);
                return;
            case 2:
                isLocked = false;
                showScreenWithParams(12, 201, 1, true);
                return;
            case 6:
                // Clears only the first three counts, then saves and goes back one menu level.
                for (int slot = 0; slot < 3; slot++) {
                    slotCounts[slot] = 0;
                }
                saveScores();
                handleCommand(501, 0, 0, 0);
                return;
            case 7:
                insertScore();
                showScreenWithParams(5, 301, 0, false);
                return;
            case 14:
                flags2[2] = 1;
                flags2[3] = 0;
                SoundPlayer.stopAll();
                return;
            case 15:
                flags2[2] = 0;
                flags2[3] = 1;
                SoundPlayer.stopAll();
                return;
            case 16:
                flags2[2] = 0;
                flags2[3] = 0;
                SoundPlayer.stopAll();
                return;
            case 17:
                // The cast keeps only the low 8 bits, so values above 127 become negative.
                flags2[4] = (byte) arg1;
                SoundPlayer.stopAll();
                return;
            case 18:
                {
                    // actionPending is set before the thread starts, so tick() ignores input and
                    // updates until the loader clears it.
                    actionPending = true;
                    busy = false;
                    new Thread() {
                        public final void run() {
                            ManagerEngine.loadGameState();
                            ManagerEngine.handleCommand(7, 0, 0, 0);
                            ManagerEngine.actionPending = false;
                        }
                    }.start();
                    return;
                }
            case 19:
                closeMenu();
                handleCommand(eventTimer, jumpCount, 0, 0);
                return;
            case 20:
                setProperty(512, getText(arg1));
                eventTimer = arg2;
                jumpCount = arg3;
                // Shows a confirm dialog with text arg1. The command arg2 and its argument arg3
                // are kept in eventTimer and jumpCount, and command 19 runs them once the dialog
                // closes.
                showScreenWithParams(-1, 202, 2, false);
                return;
            case 21:
                {
                    String first = getText(arg1);
                    String second = getText(arg2);
                    setProperty(512, first);
                    setProperty(513, second);
                    if (arg3 == 99) {
                        showScreenWithParams(5, 200, 0, false);
                        showScreenWithParams(12, 202, 3, false);
                    }
                    showScreenWithParams(-1, 202, 3, false);
                    return;
                }
            case 22:
                isLocked = true;
                showScreenWithParams(12, 201, 1, true);
                return;
            case 23:
                // With save data in slot 2, asks first using text 72 before command 2 starts a new
                // game; otherwise it starts directly.
                if (hasSaveData(2)) {
                    handleCommand(20, 72, 2, 0);
                    return;
                }
                handleCommand(2, 0, 0, 0);
                return;
            case 24:
                if (arg1 == 0) {
                    flags2[2] = 0;
                    flags2[3] = 0;
                }
                // After this, settings 2 and 3 are never both 1. Commands 14 to 16 likewise set at
                // most one of them.
                if (flags2[3] == 1 && flags2[2] == 1) {
                    flags2[3] = 0;
                }
                switchScreen(3, false);
                return;
            case 25:
                // This check keeps a second press from starting another loader thread.
                if (!actionPending) {
                    actionPending = true;
                    busy = false;
                    new Thread() {
                        public final void run() {
                            ManagerEngine.loadAssets();
                            if (ManagerEngine.flags2[3] != 1 && ManagerEngine.flags2[2] != 1) {
                                ManagerEngine.switchScreen(3, false);
                                ManagerEngine.transition = true;
                            } else {
                                ManagerEngine.switchScreen(2, true);
                            }
                            ManagerEngine.inputLocked = false;
                        }
                    }.start();
                    return;
                }
                break;
            default:
                GameCanvas.handleCommand(command, arg1, arg2, arg3);
                break;
        }
    }

    public final void tick() {
        frameCount++;
        if (!actionPending) {
            if (inputCooldown > 0) {
                inputCooldown--;
            }
            if (inputLocked) {
                SoundPlayer.stopAll();
                SoundPlayer.playing = false;
            } else {
                mother();
            }
            // In the game with no menu open and input locked, keys are dropped and the update loop
            // is skipped. A key queued in pendingKey is replayed once. -5 doubles as the empty
            // value, so a queued -5 cannot be told apart from no key.
            if (inputLocked && currentScreen == 12 && commandScript == null) {
                repeatKey = 0;
                keyCode = 0;
                moveKey = 0;
                actionKey = 0;
                if (pendingKey != -5) {
                    handleKey(pendingKey);
                    pendingKey = -5;
                    return;
                }
            } else {
                // While a menu is open, movement and action keys are cleared so the game loop
                // ignores them. Without a menu, menu key repeat is cancelled.
                if (commandScript != null) {
                    moveKey = 0;
                    actionKey = 0;
                } else {
                    repeatKey = 0;
                }
                boolean firstPress = false;
                if (keyCode != 0) {
                    if (repeatKey == 0) {
                        firstPress = true;
                    }
                    repeatKey = keyCode;
                }
                // A repeat fires once more than two frames have passed since bestCost, e.g. a
                // repeat at frame 100 allows the next at 103, or at once on a fresh key event.
                // When bestCost is Integer.MAX_VALUE, bestCost + 2 wraps to Integer.MIN_VALUE + 1,
                // so the frame test always passes and only repeatKey != 0 holds repeats back.
                if (repeatKey != 0 && (bestCost + 2 < frameCount || keyCode != 0)) {
                    int action = 0;
                    // Digit keys 2, 4, 5, 6 and 8 (codes 50 to 56) share the slot of the negative
                    // key code they are paired with, so either key triggers the same itemSlots
                    // action.
                    switch (repeatKey) {
                        case -7:
                            action = itemSlots[1];
                            break;
                        case -6:
                            action = itemSlots[2];
                            break;
                        case -5:
                        case 53:
                            action = itemSlots[3];
                            break;
                        case -4:
                        case 54:
                            action = itemSlots[5];
                            break;
                        case -3:
                        case 52:
                            action = itemSlots[4];
                            break;
                        case -2:
                        case 56:
                            action = itemSlots[7];
                            break;
                        case -1:
                        case 50:
                            action = itemSlots[6];
                            break;
                        default:
                            break;
                    }
                    // Scroll commands repeat while the key is held
                    switch (action & 0xffff) {
                        case 502:
                        case 503:
                        case 504:
                        case 505:
                            // On the first press the scroll runs once and all repeat state is
                            // reset. Only a scroll reached with repeatKey already set records the
                            // frame in bestCost and keeps repeating.
                            if (firstPress) {
                                repeatKey = 0;
                                keyCode = 0;
                                bestCost = Integer.MAX_VALUE;
                                break;
                            }
                            bestCost = frameCount;
                            keyCode = 0;
                            break;
                        default:
                            repeatKey = 0;
                            keyCode = 0;
                            bestCost = Integer.MAX_VALUE;
                            break;
                    }
                    if (action != 0) {
                        // Screen actions carry the 0x400 bit. Bits 0-9 give the screen, bits 12-21
                        // and 22-31 its two arguments, and 0x800 sets the last flag. Other actions
                        // are a command in the low 16 bits with a signed arg1 in the high 16 bits.
                        if ((action & 0x400) > 0) {
                            boolean flag = false;
                            if ((action & 0x800) > 0) {
                                flag = true;
                            }
                            showScreenWithParams(action & 0x3ff, action >> 12 & 0x3ff, action >> 22 & 0x3ff, flag);
                            return;
                        }
                        handleCommand(action & 0xffff, action >> 16, 0, 0);
                        return;
                    }
                    keyCode = 0;
                }
                updateIndex = 0;
                // Runs loopCount update passes per tick. Game logic runs only on screen 12 with
                // actionDelay 201.
                while (updateIndex < loopCount) {
                    if (currentScreen == 12 && actionDelay == 201) {
                        gameTicks++;
                        updateId();
                        updateUnits();
                        if (battleMode == 0 || battleMode == 1) {
                            GameCanvas.updatePlayer(moveKey);
                        }
                        GameCanvas.updateUnits();
                        GameCanvas.updateAnimations();
                        updateRound();
                        payIncome();
                        spawnDaily();
                        checkBonus();
                        if (battleMode != 0 && battleMode != 1) {
                            GameCanvas.clearMessage(1);
                            GameCanvas.showMessage(getText(346), 1, 0, 0, 0);
                            // Outside battle modes 0 and 1, the action key resets the route and
                            // blocks actions for 5 ticks.
                            if (actionKey != 0) {
                                inputCooldown = 5;
                                actionCount = 0;
                                actionTarget = 0;
                                setCommandRoute(playerUnit);
                            }
                        }
                        // Action keys are handled only on the first pass, so one press is not
                        // acted on several times when loopCount is above 1.
                        if (inputCooldown == 0 && updateIndex == 0) {
                            switch (actionKey) {
                                case -6:
                                    if (gameWon) {
                                        setProperty(512, pollMessage());
                                        showScreenWithParams(12, 301, 108, false);
                                    }
                                    break;
                                case -5:
                                case 53:
                                    {
                                        // Fire does nothing in any of these player states.
                                        // Otherwise it targets the entity findNearestEntity
                                        // returns, or the player itself through command 106 when
                                        // none is returned.
                                        if (playerUnit[3] == 2 || cardData[playerUnit[21]][2] != 1 || playerUnit[4] == 5
                                                || (playerUnit[15] & 0x7fffffff) == 7) {
                                            break;
                                        }
                                        int[] nearest;
                                        if ((nearest = findNearestEntity(playerUnit[0], playerUnit[1], playerUnit, 2, 900)) != null) {
                                            // An entity with 7 in word 15 is found but not opened.
                                            if ((nearest[15] & 0x7fffffff) != 7) {
                                                foundUnit = nearest;
                                                foundFlag = false;
                                                showScreenWithParams(12, 306, 101, false);
                                            }
                                            break;
                                        }
                                        foundUnit = playerUnit;
                                        handleCommand(106, 0, 0, 0);
                                        break;
                                    }
                                case 42:
                                    if (commandScript == null) {
                                        showScreenWithParams(12, 306, 140, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A command may have started a background load, so the remaining passes stop
                    // at once.
                    if (actionPending) {
                        return;
                    }
                    updateIndex++;
                }
            }
        } else {
            // While a background load runs, all key state is dropped, so presses made during
            // loading are not acted on afterwards.
            keyCode = 0;
            repeatKey = 0;
            moveKey = 0;
            actionKey = 0;
        }
    }
}
