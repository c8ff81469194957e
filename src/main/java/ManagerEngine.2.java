import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet implements CommandListener {
    public static ManagerEngine app;
    public static int screenWidth;
    public static int screenHeight;
    public static int[] extraValues;
    public static boolean optionFlag;
    public static int counter = 0;
    public static int auxIndex;
    public static int auxCount;
    public static boolean finishFlag = false;
    public static long[] timers = new long[25];
    public static String pendingText = null;
    public static int[][] colorSchemes = {{7816192, 10048768, 14252289, 7816192, 10048768, 14252289}};
    public static short[] moduleData;
    public static int[] commandScript;
    public static int bgMode = 0;
    public static boolean screenReady = false;
    public static Vector messages;
    public static int scrollLimit;
    public static int[] itemSlots = new int[8];
    public static int historyIndex = 0;
    // 20 history entries of 6 values each
    public static int[] screenHistory = new int[120];
    public static int[] screenState = new int[40];
    public static int rowHeight;
    public static int rowSpacing;
    public static int indentX;
    public static int cursorY;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int itemCount;
    public static int textIndex;
    public static int textColor;
    public static int shadeColor;
    public static byte[] rawBytes;
    public static short[][] shortTables;
    public static long[] longValues;
    public static byte[] byteTable;
    public static int auxOffset;
    public static int[] slotValues = new int[10];
    private static int[][] scripts;
    public static boolean loadAborted;
    public static int currentScreen;
    public static GameCanvas canvas;
    public static boolean fullLoad;
    public static int screenVariant;
    public static boolean loading = false;
    public static int frameCounter = 0;
    public static String[] customStrings = new String[64];
    public static int loadProgress;
    public static byte[] languageData;
    public static byte phase = 0;
    public static String defaultLanguage = "";
    public static String[][] languageMap = (String[][]) null;
    public static byte[] optionValues;
    public static int pendingScreen;
    public static int pendingVariant;
    public static int pendingBackground;
    public static final Font[] fonts = new Font[3];
    public static boolean outlineText;
    public static int viewX;
    public static int viewY;
    public static int prevWidth;
    public static int prevHeight;
    public static byte[] moduleFrames = new byte[71];
    public static short[] moduleX = new short[71];
    public static short[] moduleY = new short[71];
    public static int[] saveSlots;
    public static int scrollOffset;
    public static int baseValue = -5;

    public final int readHeader () {
	InputStream lis;
	try {
	    lis = getClass ().getResourceAsStream ("/ldf");
	} catch (Exception e) { return -1; }
	if (lis == null) return -1;
	try {
	    // parse the header
	    lis.read ();
	    phase = (byte) lis.read ();
	    // The byte cast makes lengths above 127 negative; the allocation then throws and -1 is
	    // returned.
	    byte lang[] = new byte[(byte) lis.read ()];
	    lis.read (lang);
	    defaultLanguage = new String (lang);
	    if (phase == 3) {
		byte length = (byte) lis.read ();
		languageMap = new String[length][2];
		for (int i = 0; i < length; i ++) {
		    byte key[] = new byte[(byte) lis.read ()];
		    lis.read (key);
		    languageMap[i][0] = new String (key);
		    byte value[] = new byte[(byte) lis.read ()];
		    lis.read (value);
		    languageMap[i][1] = new String (value);
		}
	    }
	} catch (Exception e) { return -1; }
	try {
	    lis.close ();
	} catch (Exception e) { return -1; }
	System.gc ();
	return 0;
    }

    private final int loadLanguage (String lang2) {
	int result = 0;
	try {
	    String lang = null;
	    // Phase 0 means no language files. An unmatched name in phase 3 falls back to the default
	    // below.
	    switch (phase) {
	    case 0:
		result = -1;
		break;
	    case 1:
		lang = defaultLanguage;
		break;
	    case 2:
		lang = lang2;
		break;
	    case 3:
		boolean flag = true;
		for (int i = 0; i < languageMap.length && flag; i ++)
		    if (languageMap[i][0].compareTo (lang2) == 0) {
			lang = languageMap[i][1];
			flag = false;
		    }
		break;
	    default:
		break;
	    }

	    if (result == -1) return result;

	    // load the language file
	    if (lang == null) lang = defaultLanguage;
	    InputStream lis = getClass ().getResourceAsStream ("/lang/" +
		lang + "." + "lng");
	    // A missing file for a mapped or requested language falls back to the default one.
	    if (lis == null && lang.compareTo (defaultLanguage) != 0) {
		lis = getClass ().getResourceAsStream ("/lang/" + defaultLanguage +
			    "." + "lng");
	    }
	    if (lis == null) {
		return -1;
	    }
	    byte TempBuff[] = new byte[2]; // a buffer used for reading
	    lis.read (TempBuff, 0, 2);
	    int length;
	    // The first two bytes give the file size, low byte first, counting themselves. Example:
	    // 0x10, 0x02 give 528, so 526 bytes follow. (x + 256) % 256 turns a signed byte into
	    // 0-255.
	    if ((length = (((TempBuff[1] + 256) % 256) << 8 |
		 ((TempBuff[0] + 256) % 256)) - 2) < 0) {
		return -1;
	    }
	    TempBuff = new byte[length];
	    lis.read (TempBuff, 0, length);
	    languageData = TempBuff;
	    try {
		lis.close ();
		return result;
	    } catch (Exception e) { /* empty */ }
	    return -1;
	} catch (Exception e) {
	    return result;
	}
    }

    public final void exitIfNegative (int value) {
	if (value < 0) destroyApp (true);
    }

    public static final String getString (int ident) {
	String result = null;
	if (phase == 0) return "BAADFOOD";
	ident++;
	// After the increment, entry n's start is little-endian at bytes 2n+3 and 2n+4 and its end is
	// the next entry's start. Example: n = 0 reads start from bytes 3-4 and end from bytes 5-6.
	int offset = ident * 2;
	if (offset < 0 || offset >= languageData.length) return "";
	// read the relative offset of the requested string
	int end = (((languageData[offset + 4] + 256) % 256) << 8 |
		   ((languageData[offset + 3] + 256) % 256)),
	    start = (((languageData[offset + 2] + 256) % 256) << 8 |
		     ((languageData[offset + 1] + 256) % 256));
	// read the string itself
	byte[] temp = new byte[end - start];
	System.arraycopy (languageData, start, temp, 0, temp.length);
	// Byte 0 selects the encoding; an unknown value or a readUTF failure returns null.
	switch (languageData[0]) {
	    case 0: // platform default encoding
		result = (new String (temp, 0, temp.length)).replace ('\r', '\n');
		break;
	    case 1: // two bytes per character, low byte first
		StringBuffer sb = new StringBuffer (temp.length / 2);
		for (int i = 0; i < (temp.length - 1); i += 2)
		    sb.append ((char) (((temp[i + 1] + 256) % 256) << 8 | ((temp[i] + 256) % 256)));
		result = (sb.toString()).replace('\r', '\n');
		break;
	    case 2: // UTF-8, read with a length prefix
		// readUTF expects a big-endian two-byte length before the bytes.
		byte[] newTemp = new byte[temp.length + 2];
		newTemp[0] = (byte) (temp.length >>> 8);
		newTemp[1] = (byte) (temp.length);
		System.arraycopy (temp, 0, newTemp, 2, temp.length);
		try {
		    result = (new DataInputStream (new ByteArrayInputStream (newTemp)).readUTF()).replace('\r', '\n');
		} catch (Exception e) { /* empty */ }
		break;
	    default:
		break;
	}
	return result;
    }

    /**
     * History slots as used here: 0 preselected item, 1 screen, 2 variant, 3 background, 4 scroll.
     */
    public static final void clearScreenState () {
	for (int i = 0; i < 6; i ++)
	    screenHistory[6 * historyIndex + i] = 0;
	for (int i = 0; i < 40; i ++)
	    screenState[i] = 0;
    }

    public static final void drawMenuItem (Graphics g, String text, int module, int frame, boolean selected, int style) {
	int color;
	if (style == 1) {
	    if (selected) color = blendColor (50, shadeColor, textColor);
	    else color = blendColor (30, shadeColor, textColor);
	} else {
	    // Styles below 2 other than 1 return without advancing cursorY, so they take no row.
	    if (style < 2) return;
	    if (selected) color = textColor;
	    else color = blendColor (50, shadeColor, textColor);
	}
	int y;
	// The row's screen position is cursorY plus clipTop minus the scroll in history slot 4; it is
	// drawn only if it overlaps clipTop to clipBottom.
	if ((y = cursorY + clipTop - screenHistory[6 * historyIndex + 4]) > clipTop - (rowHeight + rowSpacing) && y < clipBottom) {
	    int indent = 0;
	    if (module >= 0 && module < 71) {
		// Each module has 10 shorts: 2 width, 3 height, 4 and 5 drawing offsets. Icons are
		// right-aligned in a box at least 24 wide so labels line up.
		short width = moduleData[module * 10 + 2] > 24 ? moduleData[module * 10 + 2] : (short) 24;
		moduleFrames[module] = (byte) frame;
		moduleX[module] = (short) (indentX + clipLeft - moduleData[module * 10 + 4] + width - moduleData[module * 10 + 2]);
		moduleY[module] = (short) (y - (moduleData[module * 10 + 3] - rowHeight - rowSpacing) / 2 - moduleData[module * 10 + 5]);
		drawModule (g, module, 0, 0, 1, 1);
		indent = width + (rowSpacing + 2);
		// drawModule may change the clip, so the list clip is restored before the text.
		g.setClip (clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
	    }
	    int textX = indentX + clipLeft + indent;
	    int textY = y + (rowSpacing + rowHeight - g.getFont ().getHeight ()) / 2 + 2;
	    drawClippedString (g, text, textX, clipRight, textY, textY + rowHeight, color, selected, 4);
	}
	// Rows off screen still advance cursorY so later rows keep their place.
	cursorY += rowHeight + rowSpacing;
    }

    public static final void addText (String text, Font font) {
	if (messages == null) messages = new Vector<>();
	String[] lines = wrapText (text, font, clipRight - clipLeft, 0);
	// One entry per call; drawTextBlock consumes them in the same order.
	messages.addElement (lines);
    }

    public static final void drawTextBlock (Graphics g, boolean countItem) {
	Object entry;
	if (messages != null && textIndex < messages.size () && (entry = messages.elementAt (textIndex)) != null) {
	    String[] lines = (String[]) entry;
	    for (int i = 0; i < lines.length; i ++) {
		cursorY += rowSpacing / 2;
		int y;
		if ((y = cursorY - screenHistory[6 * historyIndex + 4]) > -g.getFont ().getHeight () && y < clipBottom - clipTop)
		    drawOutlinedString (g, lines[i], clipLeft, y + clipTop, 20, shadeColor, textColor);
		cursorY += rowSpacing / 2 + g.getFont ().getHeight ();
	    }
	}
	// textIndex advances even without an entry, keeping later blocks paired with the texts stored
	// in script order.
	textIndex++;
	if (countItem) itemCount++;
    }

    public static final void resetScript () {
	if (commandScript != null) {
	    commandScript = null;
	}
	for (int i = 0; i < 8; i ++)
	    itemSlots[i] = 0;
	messages = null;
    }

    // returns a copy of data with room for count more value pairs after the pair at position
    public static final int[] insertSpace (int[] data, int count, int position) {
	int extra = count << 1;
	int[] result = new int[data.length + extra];
	// Copies through the pair at position, then shifts the rest. Example: length 10, count 1,
	// position 2: indices 0-3 stay, 4-9 move to 6-11, and 4-5 stay zero.
	position += 2;
	for (int i = 0; i < position; i ++)
	    result[i] = data[i];
	for (int i = position; i < data.length; i ++)
	    result[i + extra] = data[i];
	return result;
    }

    public static final int[] insertEntries (int[] data, int[] entries, int position) {
	// entries must hold whole pairs; they land right after the pair at position.
	int[] result = insertSpace (data, entries.length >> 1, position);
	for (int i = 0; i < entries.length; i ++)
	    result[position + 2 + i] = entries[i];
	return result;
    }

    public static final void layoutScript () {
	scrollLimit = Integer.MAX_VALUE;
	scrollOffset = 0;
	if (commandScript != null) {
	    int type = commandScript[0] >> 23 & 0xff;
	    int itemWidth = commandScript[1] & 0x3ff;
	    int itemGap = commandScript[1] >> 10 & 0x3ff;
	    switch (type) {
	    case 1:
		itemSlots[6] = 502;
		itemSlots[7] = 503;
		itemSlots[3] = 500;
		break;
	    case 2:
		itemSlots[6] = 502;
		itemSlots[7] = 503;
		itemSlots[4] = 504;
		itemSlots[5] = 505;
		itemSlots[3] = 500;
		break;
	    default:
		break;
	    }
	    clipLeft = 0;
	    clipTop = 0;
	    clipRight = screenWidth;
	    clipBottom = screenHeight;
	    itemCount = 0;
	    int entries = 0;
	    int groupStart = -1;
	    // the script is a list of value pairs; the low 4 bits of the first value give the entry kind
	    for (int pos = 2; pos < commandScript.length; pos += 2) {
		switch (commandScript[pos] & 0xf) {
		case 1: {
		    int command = commandScript[pos] >> 4 & 0xff;
		    int arg1 = commandScript[pos + 1] & 0xffff;
		    int arg2 = commandScript[pos + 1] >> 16 & 0xffff;
		    int arg3 = commandScript[pos] >> 16 & 0xffff;
		    // handleCommand may replace commandScript with a longer copy. The loop reads
		    // commandScript on every pass, so entries inserted after pos are walked too.
		    handleCommand (command, arg1, arg2, arg3, commandScript, pos);
		    // getCommandSize gives how many further pairs the command occupies, and they are
		    // skipped here.
		    pos += 2 * getCommandSize (command, arg1, arg2, arg3, commandScript, pos);
		    break;
		}
		case 11:
		    // Group end: bits 4-11 take the position of the latest group start, which must stay
		    // below 256, and the start gets the item count in bits 14-21. An 11 entry needs an
		    // earlier 10 entry; with groupStart still -1 the index is out of range.
		    commandScript[pos] &= ~0xff0;
		    commandScript[pos] |= groupStart << 4;
		    commandScript[groupStart] &= ~0x3fc000;
		    commandScript[groupStart] |= itemCount << 14;
		    if (type == 2) {
			break;
		    }
		    // fall through
		case 2:
		case 3:
		    itemCount++;
		    // Bits 21-22 both set mark the item to preselect; its 1-based number goes to history
		    // slot 0.
		    if ((commandScript[pos] >> 21 & 3) == 3) {
			screenHistory[6 * historyIndex + 0] = itemCount;
		    }
		    entries++;
		    break;
		case 4:
		    if ((commandScript[pos + 1] >> 12 & 3) >= 2) {
			int value = commandScript[pos + 1] & 0x7ff;
			itemSlots[commandScript[pos] >> 4 & 0xff] = value | (commandScript[pos] >> 12 & 0x3ff) << 16;
		    }
		    break;
		case 5:
		    if ((commandScript[pos + 1] >> 12 & 3) >= 2) {
			int value = (commandScript[pos + 1] & 0x7ff) - 1;
			int flag = 0;
			if ((commandScript[pos + 1] >> 11 & 1) == 1) {
			    flag = 2048;
			}
			itemSlots[commandScript[pos] >> 4 & 0xff] = value | 0x400 | flag | (commandScript[pos] >> 12 & 0x3ff) << 12
				| (commandScript[pos] >> 22 & 0x3ff) << 22;
		    }
		    break;
		case 6:
		    clipLeft = commandScript[pos] >> 14 & 0x3ff;
		    clipRight = screenWidth - (commandScript[pos + 1] >> 10 & 0x3ff);
		    clipTop = commandScript[pos] >> 4 & 0x3ff;
		    clipBottom = screenHeight - (commandScript[pos + 1] & 0x3ff);
		    break;
		case 9:
		    addText (getText (commandScript[pos + 1] & 0xffff), fonts[commandScript[pos] >> 4 & 0x3f]);
		    break;
		case 10:
		    groupStart = pos;
		    // Keeps the low 24 bits, including any value handleCommand wrote into bits 4-11, and
		    // puts the item count so far in bits 24-31.
		    commandScript[pos] &= 0xffffff;
		    commandScript[pos] |= itemCount << 24;
		    break;
		default:
		    break;
		}
	    }
	    if (type == 2) {
		// The clip must hold at least one cell, else columns is 0 and the next line divides by
		// zero. Example: clip width 240, item width 40 and gap 8 give 5 columns; 12 entries give
		// (12 + 4) / 5 = 3 rows.
		int columns = (clipRight - clipLeft) / (itemGap + itemWidth);
		int rows = (entries + (columns - 1)) / columns;
		// Columns go in bits 20-23 and rows in bits 24-27, so each holds at most 15.
		commandScript[1] &= ~0xf00000;
		commandScript[1] |= columns << 20;
		commandScript[1] &= 0xf0ffffff;
		commandScript[1] |= rows << 24;
		return;
	    }
	    commandScript[1] &= 0xf0ffffff;
	    commandScript[1] |= entries << 24;
	}
    }

    public static final void setScript (int[] script) {
	// Messages are cleared before layoutScript refills them, so texts match the new script.
	resetScript ();
	// The same screen, variant and background keep the current history entry, so scroll and
	// selection survive a relayout.
	if (screenHistory[6 * historyIndex + 1] != currentScreen || screenHistory[6 * historyIndex + 2] != screenVariant
		|| screenHistory[6 * historyIndex + 3] != bgMode) {
	    // An all-zero entry is reused; otherwise the index moves round the 20-entry ring,
	    // overwriting the oldest.
	    if (screenHistory[6 * historyIndex + 1] != 0 || screenHistory[6 * historyIndex + 2] != 0
		    || screenHistory[6 * historyIndex + 3] != 0) {
		historyIndex = (historyIndex + 1 + 20) % 20;
	    }
	    clearScreenState ();
	    screenHistory[6 * historyIndex + 1] = currentScreen;
	    screenHistory[6 * historyIndex + 2] = screenVariant;
	    screenHistory[6 * historyIndex + 3] = bgMode;
	}
	commandScript = script;
	layoutScript ();
    }

    public static final boolean selectScript (int screen, int variant, int background) {
	if (scripts == null) {
	    return false;
	}
	int length = scripts.length;
	int i = 0;
	while (i < length) {
	    int[] script;
	    // Bits 7-14 hold screen + 1, bits 0-6 variant - 200, bits 15-22 the background; a zero
	    // field matches anything. The first matching script wins.
	    if ((script = scripts[i]) == null || (script[0] >> 7 & 0xff) - 1 != screen && (script[0] >> 7 & 0xff) - 1 != -1
		    || (script[0] & 0x7f) + 200 != variant && (script[0] & 0x7f) + 200 != 200
		    || (script[0] >> 15 & 0xff) != background && (script[0] >> 15 & 0xff) != 0) {
		i++;
		continue;
	    }
	    // Reselecting the installed script returns false and keeps its layout and history.
	    if (script != commandScript) {
		setScript (script);
		return true;
	    }
	    return false;
	}
	if (commandScript != null) {
	    setScript ((int[]) null);
	    return true;
	}
	return false;
    }

    public static final void handleCommand (int command, int arg1, int arg2, int arg3, int[] script, int pos) {
	switch (command) {
	case 2:
	    addText ("(c) 2006,\n" + getText (426) + "\n" + getText (58)
		    + "\nv. " + app.getAppProperty ("MIDlet-Version"), fonts[1]);
	    return;
	case 4: {
	    int lastSet = 0;
	    int count = 1;
	    for (int i = 0; i < 3; i ++) {
		int option;
		if (i == 0) {
		    option = arg1;
		} else if (i == 1) {
		    option = arg2;
		} else {
		    option = arg3;
		}
		// The first option outside 0-4 ends the list.
		if (option >= 5 || option < 0) {
		    break;
		}
		count++;
		if (optionValues[option] == 1) {
		    lastSet = i + 1;
		}
	    }
	    // Example: arg1 = 2 with its option set, arg2 = 0 unset, arg3 = 7 out of range: count is
	    // 3, lastSet is 1, value is 2. It goes into bits 4-11 of the next entry only when that is
	    // a group start.
	    int value = count - lastSet;
	    if (pos + 3 < script.length && (script[pos + 2] & 0xf) == 10) {
		script[pos + 2] &= ~0xff0;
		script[pos + 2] |= value << 4;
		return;
	    }
	    break;
	}
	case 5:
	    addText (getString (199) + ", " + getString (206) + ": " + getString (104) + "\n" + "\n"
		    + getString (200) + ", " + getString (208) + ": " + getString (108) + "\n" + "\n"
		    + getString (201) + ", " + getString (204) + ": " + getString (111) + "\n" + "\n"
		    + getString (198) + ", " + getString (210) + ": " + getString (103) + "\n" + "\n"
		    + getString (197) + ", " + getString (207) + ": " + getString (109) + "/ " + getString (105) + "\n" + "\n"
		    + getString (202) + ": " + getString (106) + "\n" + "\n"
		    + getString (215) + ": " + getString (348) + "/ " + getString (109) + "\n" + "\n"
		    + getString (216) + ": " + getString (91) + "\n" + "\n"
		    + getString (213) + ": " + getString (107) + "\n", fonts[1]);
	    return;
	case 6: {
	    byte value = optionValues[arg1];
	    // The option value goes into bits 4-19 of the entry two pairs ahead, only when the next
	    // entry is kind 13.
	    if (pos + 3 < script.length && (script[pos + 2] & 0xf) == 13) {
		script[pos + 2 + 2] &= ~0xffff0;
		script[pos + 2 + 2] |= value << 4;
		return;
	    }
	    break;
	}
	case 7: {
	    refreshSlots ();
	    int i;
	    for (i = 0; i < 1 && saveSlots[i * 3 + 0] > 0; i++) {}
	    if (i <= 0) {
		// 25 decodes as kind 9 with font 1, so this adds a text entry for string 316 after the
		// command when the first save slot holds no count above zero. The copy replaces
		// commandScript, not the script argument.
		int[] entries = {25, 316};
		commandScript = insertEntries (commandScript, entries, pos);
		return;
	    }
	    break;
	}
	default:
	    handleOtherCommand (command, arg1, arg2, arg3, script, pos);
	    break;
	}
    }

    public static final int getCommandSize (int command, int arg1, int arg2, int arg3, int[] script, int pos) {
	return computeCommandSize (command, arg1, arg2, arg3, script, pos);
    }

    public static final boolean checkCommand (int command, int arg1, int arg2, int arg3, int arg4, int[] script, int pos) {
	return evaluateCommand (command, arg1, arg2, arg3, arg4, script, pos);
    }

    public final void startApp () {
	if (canvas == null) canvas = new GameCanvas (this);
	if (canvas != null) {
	    canvas.setCommandListener (this);
	    Display.getDisplay (this).setCurrent (canvas);
	    viewX = 0;
	    viewY = 0;
	    prevWidth = screenWidth;
	    prevHeight = screenHeight;
	    screenWidth = canvas.getWidth ();
	    screenHeight = canvas.getHeight ();
	    canvas.startGameLoop (true, true);
	    if (currentScreen == -1) showScreen (1);
	}
    }

    public final void pauseApp () {
	GameCanvas.pauseGame ();
    }

    public final void destroyApp (boolean unconditional) {
	releaseResources ();
	notifyDestroyed ();
    }

    public final void commandAction (Command c, Displayable d) {}

    public static final void showScreen (int num) {
	showScreenWithFlag (num, false);
    }

    public static final void showScreenWithFlag (int num, boolean halt) {
	showScreenWithParams (num, 200, 0, halt);
    }

    public static final void showScreenWithParams (int num, int variant, int background, boolean halt) {
	startLoadingScreen (num, variant, background, halt, true);
    }

    public static final void startLoadingScreen (int num, int variant, int background, boolean halt, boolean newRunnable) {
	screenReady = false;
	loading = true;
	loadAborted = false;
	pendingScreen = num;
	pendingVariant = variant;
	pendingBackground = background;
	fullLoad = halt;
	Thread thread = new Thread () {
	    public final void run () {
		loadProgress = 0;
		loadAborted = false;
		loading = true;
		boolean reset = false;
		// -1 keeps the current screen; onScreenChanged runs only when the number changes.
		if (pendingScreen != currentScreen && pendingScreen != -1) {
		    reset = true;
		    currentScreen = pendingScreen;
		}
		// Variant 200 and background 0 keep the current value.
		if (pendingVariant != 200) screenVariant = pendingVariant;
		if (pendingBackground != 0) bgMode = pendingBackground;
		selectScript (currentScreen, screenVariant, bgMode);
		if (reset) onScreenChanged ();
		loading = false;
		screenReady = true;
		frameCounter = 0;
	    }
        };
	// With newRunnable false the load runs on the calling thread and is done on return.
	if (newRunnable) {
	    thread.start ();
	    return;
	}
	thread.run ();
    }

    public static final void setCustomString (int ident, String text) {
	if (ident >= 512) ident -= 512;
	customStrings[ident] = text;
    }

    // identifiers from 512 up refer to strings set at runtime
    public static final String getText (int ident) {
	if (ident < 512) return getString (ident);
	return customStrings[ident - 512];
    }

    public static final void readFonts (DataInputStream stream) throws Exception {
	for (int i = 0; i < 3; i ++)
	    fonts[i] = Font.getFont (stream.read (), stream.read (), stream.read ());
    }

    public static final void drawOutlinedString (Graphics g, String text, int x, int y, int anchor, int shade, int color) {
	if (text == null) return;
	if (outlineText) {
	    // Four black copies offset by one pixel form the outline; the colored text is drawn last,
	    // on top.
	    g.setColor (0);
	    g.drawString (text, x - 1, y, anchor);
	    g.drawString (text, x + 1, y, anchor);
	    g.drawString (text, x, y + 1, anchor);
	    g.drawString (text, x, y - 1, anchor);
	}
	g.setColor (color);
	g.drawString (text, x, y, anchor);
    }
}
