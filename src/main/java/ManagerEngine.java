import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ManagerEngine extends MIDlet implements CommandListener
{
	public static ManagerEngine app  ;
    public static int screenWidth, screenHeight;
    public static int[][] gridSlots = new int[4][2];
    public static int[] cellGroups;
    public static int[] levelStates;
    public static final int[] counters = new int[30];
    public static int[] groupNameIds;
    public static int[] itemValues;
    public static int frameCounter, scoreTotal;
    public static int[] cargoSlots = new int[70];
    public static int eventCount, bonusCounter, lastWeight, cursorIndex, edgeCount, activeSlot;
    public static boolean active;
    public static boolean[] flags = new boolean[10];
    public static boolean soundOn, gameOver;
    public static int currentSet, collectTicks;
    public static int idleTurns = 0, nodeCount;
    public static boolean armed;
    public static int counter = 0, currentState = -1;
    public static int[] slotValues;
    public static int[] mapData = new int[27 * 5];
    public static int cursor, elapsed, bestScore, bestSet, bestCount;
    public static int[] costs = new int[70];
    public static int[] baseQualities;
    public static int[] bonuses;
    public static int bonusFlag = 0, animFrame = 0;
    public static boolean bonusPending = false;
    public static final int[] pieceSizes = {30, 50, 8, 12, 30, 50};
    public static int[][] gridData = new int[6][5 * 6];
    public static int[] listIndex = new int[25];
    public static long[] timers = new long[25];
    public static int levelIndex = 0, activeCount = 0, currentSlot, healthValue = 0;
    public static int[] coinSlots = new int[10];
    public static boolean hasSelection = false;
    public static int bonusLevel = 0;
    public static String labelText = null;
    public static int[] itemData;
    public static int aiMode = 0;
    public static int[][] palette = 
	{
        {
            12282410, 16751435, 16763024		}	};
    public static int[][] colorPalette = 
	{
        {
            7816192, 10048768, 14252289, 7816192, 10048768, 14252289		}	};
    public static short[] shortTable;
    public static int[] commandScript;
    public static int bgMode = 0;
    public static boolean dirty = false;
    public static Vector messageQueue;
    public static boolean isInitialized, isOver;
    public static int eventTimer, jumpCount, bestCost;
    public static int[] itemSlots = new int[8];
    public static int menuIndex = 0;
    public static int[] commandQueue = new int[40 * 3];
    public static int[] jumpTable = new int[40];
    public static int animStep, lineHeight, difficultyLevel, attackCount, cursorY, baseY, flashFrame;
    public static int clipRight, clipBottom, assetCount, aliveCount, barWidth, colorMain;
    public static int viewOffset;
    public static int[] playerUnit;
    public static int[][] entities = new int[8 * 20][5 * 6];
    public static int[] quantityTable = new int[8 * 20];
    public static int updateTimer;
    public static byte[] activeIndices;
    public static int[] linkData;
    public static int[] keyTable;
    public static int[] jointTable;
    public static short[][] cardData;
    public static long[] bestTimes;
    public static byte[] byteTable;
    public static String[] roomNames;
    public static int mapWidth, unitCount, actionTimer, pageCount;
    public static boolean isBusy = false;
    public static int activePlayer = -1;
    public static int accumulator = 0;
    public static int currentRoom = 0;
    public static short[][] cardRecords;
    public static int effectCount = 0;
    public static int[] lastPick = new int[2];
    public static int[] hitPoints = new int[2];
    public static String[] messages = new String[2];
    public static int[] damage = new int[2];
    public static int[][] actionQueue = new int[3][4];
    public static int actionCount = 0, holdTimer = 0;
    public static int actionIndex, cameraX, delayTimer, audioVolume, buttonIndex, battleMode;
    public static int[] commandPath;
    public static int bonusTotal, awaitTick, attackTotal, commandPhase;
    public static int spawnTimer, turnTimer, dialogTimer, noticeTimer;
    private static int centerX = 0, centerY = 0;
    public static String[] labels = new String[5];
    public static boolean gameWon;
    public static int[] costs2 = new int[10];
    public static String[] cmdTitles = new String[20];
    public static int[] bonusSlots = new int[10];
    public static int[] cooldownUntil = new int[9];
    private static int[][] cachedRects;
    public static final Random random = new Random();
    public static int pulseTick, backColor, accentColor;
    public static boolean busy;
    public static int currentScreen;
    public static GameCanvas canvas;
    public static Graphics screenGraphics;
    public static boolean fullLoad;
    public static int actionDelay;
    public static boolean actionPending = false;
    public static int lastEvent = 0;
    public static String[] eventNames = new String[64];
    public static int frameTick, alertTimer;
    public static SoundPlayer display;
    public static int dirty2, loadIndex;
    public static byte[] byteBuffer;
    public static byte hintStage = 0;
    public static String statusText = "";
    public static String[][] textTable = (String[][]) null;
    public static byte[] flags2; 
	public int storeStatus = 0;
    /**
     * Word ends used by wrapText; the delimiter stays at the end of the word it closes.
     */
    private static char[] delimiters = 
	{
        '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'	};
    public static int spriteCount;
    public static int popupTimer, boxTimer;
    public static final Font[] fonts = new Font[3];
    public static boolean hudReady;
    public static int lineCount = 0;
    public static Font currentFont = null;
    public static int[] crcTable = null;
    public static Image[] sprites = new Image[71];
    public static boolean[] unlocked = new boolean[71];
    public static int clipX, clipY, clipWidth, clipHeight;
    private static boolean[] imageUsed = new boolean[71];
    public static byte[] byteTable2 = new byte[71];
    public static short[] spriteX = new short[71];
    public static short[] spriteY = new short[71];
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int fadeTimer, dropTimer, repairTimer, buildTimer, markerCount, groupCount, idleTimer, keyTimer;
    private static int scrollOffsetX, offsetTimer, queueTimer, moveTimer, scrollPixelX, hintTimer;
    public static int achievementFlags;
    public static int[] bufferB = new int[8];
    public static int keyHead, eventDelay, cash, waitTimer;
    public static int[] slotCounts;
    public static int selectedId, foundUnit[], focusTimer, buyTimer;
    public static int[] playerScores = new int[10];
    static 
	{
        selectedId = -1;
	}
    public static boolean[] chosen = new boolean[10];
    public static byte menuState = 0;
    public static boolean foundFlag;
    public static final int[] basePrices = 
	{
        0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0	};
    public static int gameTimer, effectTimer;
    public static int[] nearestSlots = new int[5 * 9];
    public static int activeJob, orderTimer, fillTimer, nextBonusTime;
    public static int animTimer = 0, barTimer, refreshTimer, sleepTimer, keyCode;
    public static int pendingValue = -5;
    public static int scoreTimer = 0;
    public static boolean busy2, inputLocked;
    public static Class engineClass;
    public static int loopCount = 1;
    public static boolean isLocked;
    public static int queueCount;
	
	/**
	 * Loads flags2 from BS store 1; when the store is missing, flags2 becomes null and -1 is
	 * returned.
	 */
	public final int loadSlot() 
    {
        flags2 = readBsRecord(1);
        return storeStatus;
    }

    /**
     * Writes flags2 to BS store 1 and returns the status codes of writeBsRecord.
     */
    public final int saveSlot() 
    {
        writeBsRecord(1, flags2);
        return storeStatus;
    }
	
	
	/**
	 * Stream layout is a row count, then for each row its length and that many ints, all
	 * big-endian. Rows may differ in length. A negative row count throws before cachedRects is
	 * replaced.
	 */
	private static final void readIntMatrix(DataInputStream in) throws Exception 
    {
        cachedRects = new int[in.readInt()][];
        for (int i = 0; i < cachedRects.length; i++) 
        {
            int n = in.readInt();
            cachedRects[i] = new int[n];
            for (int j = 0; j < n; j++) 
            {
                cachedRects[i][j] = in.readInt();
            }
        }
    }

    /**
     * Length-prefixed: an int count followed by that many big-endian shorts.
     */
    private static final short[] readShortArray(DataInputStream in) throws Exception 
    {
        short[] arr = new short[in.readInt()];
        for (int i = 0; i < arr.length; i++) 
        {
            arr[i] = in.readShort();
        }
        return arr;
    }

    /**
     * Length-prefixed: an int count followed by that many big-endian ints.
     */
    private static final int[] readIntArray(DataInputStream in) throws Exception
    {
        int[] arr = new int[in.readInt()];
        for (int i = 0; i < arr.length; i++) 
        {
            arr[i] = in.readInt();
        }
        return arr;
    }

    /**
     * Only the first occurrence is replaced, and src is returned as is when target is absent. An
     * empty target matches at 0, so the replacement is prepended.
     */
    public static final String replaceFirst(String src, String target, String replacement) 
    {
        int index = src.indexOf(target);
        if (index >= 0) {
			String prefix  = src.substring(0, index);
			String suffix  = src.substring(index + target.length(), src.length());
			return prefix + replacement + suffix;
        } else {
            return src;
        }
    }

    // Mixes c0 toward c1 per channel; weight is a percentage.
    public static final int blendColor(int weight, int c0, int c1) {
	// Each 8-bit channel is weighted separately and truncated, and the top byte is dropped.
	// Division binds before the shift and | comes last. Example: weight 50, c0 0x000000, c1
	// 0xFF0000 gives red 255*50/100 = 127, so 0x7F0000.
	return (((c0 & 0xff) * (100 - weight) + (c1 & 0xff) * weight) / 100 |
		(((c0 >> 8) & 0xff) * (100 - weight) + ((c1 >> 8) & 0xff) * weight) / 100 << 8 |
		(((c0 >> 16) & 0xff) * (100 - weight) + ((c1 >> 16) & 0xff) * weight) / 100 << 16);
    }

    /**
     * Clearing the sign bit keeps the remainder in 0 to limit-1. A limit of 0 or less returns 0
     * instead of throwing on % 0.
     */
    public static final int randomBelow(int limit) 
    {
        if (limit <= 0) {
            return 0;
        }
        return (random.nextInt() & 0x7fffffff) % limit;
    }

    public static final int randomPositive() 
    {
        return random.nextInt() & 0x7fffffff;
    }

    /**
     * Squared to avoid a square root, so compare it with a squared radius. Differences beyond
     * about 46340 overflow int.
     */
    public static final int squaredDistance(int x0, int y0, int x1, int y1) 
    {
        int dx = x0 - x1;
        int dy = y0 - y1;
        return dx * dx + dy * dy;
    }

    /**
     * This is a square test, not a circle: both |dx| and |dy| must be strictly below threshold.
     * Example: threshold 5 with dx 4 and dy -4 is inside; dx 5 is not.
     */
    public static final boolean isWithinRange(int x0, int y0, int x1, int y1, int threshold) 
    {
        return (x0 - x1 < 0 ? -(x0 - x1) : x0 - x1) < threshold && (y0 - y1 < 0 ? -(y0 - y1) : y0 - y1) < threshold;
    }

    /**
     * total must be nonzero. Example: value 30, total 120, w 100 fills 25 pixels and prints 25%.
     */
    private static final void drawPercentBar(Graphics g, int x, int y, int w, int h, int value, int total, int fillColor, int textColor) 
    {
        int width = value * w / total;
        g.setColor(1);
        // Color 1 frames the bar one pixel wider on every side.
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(fillColor);
        g.fillRect(x, y, width, h);
        g.setColor(textColor);
        // The label is drawn twice under two clips: in textColor over the empty part and in color
        // 1 over the filled part, so it stays readable where the fill crosses it. The clip is left
        // on the filled part on return.
        g.setClip(x + width, y, w - width, h);
        String percentText = new String();
        percentText = Integer.toString(value * 100 / total) + "%";
        g.setColor(textColor);
        // Anchor 20 is TOP|LEFT, so the label is centred by hand.
        g.drawString(percentText, x + (w - g.getFont().stringWidth(percentText) >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1) + 0, 20);
        g.setColor(1);
        g.setClip(x, y, width, h);
        g.drawString(percentText, x + (w - g.getFont().stringWidth(percentText) >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1) + 0, 20);
    }

    /**
     * Indeterminate animation: each call moves a 30-pixel block by w/15 pixels, and the clip keeps
     * it inside the bar. The block wraps once it passes w + 60. The clip is left set on return.
     */
    private static final void drawPulseBar(Graphics g, int x, int y, int w, int h, int fillColor, int textColor) 
    {
        ++pulseTick;
        int position = pulseTick * w / 15;
        int limit = 60 + w;
        if (position > limit) {
            pulseTick = 0;
        }
        g.setColor(1);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(fillColor);
        g.setClip(x, y, w, h);
        g.fillRect(position - 30, y, 30, h);
    }

    /**
     * value is clamped to total and total is forced to at least 1, so the percentage never divides
     * by zero. The first call only sets busy and draws nothing. Later calls draw a percentage bar,
     * or the pulse bar while value is 0 or less.
     */
    public static final void drawProgressBar(Graphics g, int value, int total) 
    {
        if (value > total) {
            value = total;
        }
        total = total > 0 ? total : 1;
        if (!busy) 
        {
            busy = true;
        } 
		else 
        {
            g.setFont(fonts[1]);
            // The bar sits one font line below three fifths of the screen height, 21 pixels in
            // from each side; with screenHeight 320, barY is 192.
            int barY = 3 * (screenHeight / 5);
            g.getFont().getHeight();
            g.getFont().getHeight();
            hudReady = true;
            g.setFont(fonts[0]);
            if (value > 0) {
                drawPercentBar(g, 21, barY + g.getFont().getHeight(), screenWidth - 42, g.getFont().getHeight(), value, total, backColor, accentColor);
            } else {
                drawPulseBar(g, 21, barY + g.getFont().getHeight(), screenWidth - 42, g.getFont().getHeight(), backColor, accentColor);
            }
        }
    }

    public static final void drawHud( Graphics g ) 
    {
        int textColor;
        ManagerEngine.drawMessages(g);
		
        // The clip is reset to the full screen so the HUD is not cut off by a clip left by earlier
        // drawing.
        ManagerEngine.clipX = 0;
        ManagerEngine.clipY = 0;
        ManagerEngine.clipWidth = screenWidth;
        ManagerEngine.clipHeight = screenHeight;
        g.setClip(ManagerEngine.clipX, ManagerEngine.clipY, ManagerEngine.clipWidth, ManagerEngine.clipHeight);
        ManagerEngine.hudReady = true;
        g.setFont(fonts[1]);
        String cashText = null;
        // Example: 150000000 shows 150M, 2500000 shows 2500K, and 100000 itself still shows
        // 100000$. Negative amounts always take the $ form.
        if (cash > 100000000) {
            cashText = Integer.toString(cash / 1000000) + "M";
        } else if (cash > 100000) {
            cashText = Integer.toString(cash / 1000) + "K";
        } else {
            cashText = Integer.toString(cash) + "$";
        }
        // blink the cash in red while it is negative
        textColor = cash < 0 && (frameTick & 1) == 0 ? 0xff0000 : 0xfcff00;
        // Anchor 24 is TOP|RIGHT, so the cash is right-aligned to the screen edge.
        drawShadowedString(g, cashText, screenWidth - 1, 1, 24, 1, textColor);
		
        // A turn lasts 300 frames, so frames 0 to 299 are turn 1.
        int turnNum = frameTick / 300 + 1;
        textColor = 0xfcff00;
        // The label flashes red on frames 0, 2 and 4 of each new turn; frameTick > 4 skips the
        // start of the first turn.
        if (frameTick > 4) {
            switch (frameTick % 300) {
                case 0: textColor = 0xff0000; break;
                case 2: textColor = 0xff0000; break;
                case 4: textColor = 0xff0000; break;
            }
        }
        drawShadowedString(g, new StringBuffer().append(getText(119)).append(" ").append(turnNum).toString(), 1, 1, 20, 1, textColor);
    }

    public static final void drawMessageBox( Graphics g ) 
    {
        String title = ManagerEngine.getText( 329 );
        g.setFont( ManagerEngine.fonts[ 2 ] );
        int textHeight = g.getFont().getHeight();
        int y =  ( screenHeight / 3 );				
        int w = screenWidth - (screenWidth >> 2);
        int textWidth = g.getFont().stringWidth( title  );
        if ( textWidth < w ) 
        {
            textWidth = g.getFont().stringWidth( title );
        }
        // The box is three quarters of the screen wide and starts at one eighth, so it is centred;
        // its height holds two text lines plus 10 pixels.
        int x = screenWidth >> 3;
        int startY = y - textHeight - 5;
        int h = (textHeight * 2) + 10;
        hudReady = true;
        ManagerEngine.drawScrollingText(g, title, x, x + w, startY + 5, startY + h - 5, 0xfcff00, true, 1);
        String details = new StringBuffer().append(ManagerEngine.getText(330)).append(" ").append(ManagerEngine.getText(202)).toString();
        g.setFont( ManagerEngine.fonts[ 1 ] );				
        // The details are bottom-aligned to the inner bottom edge of the box.
        ManagerEngine.drawScrollingText(g, details, x, x + w, (startY + h - 5) - g.getFont().getHeight(), startY + h - 5, 0xfcff00, true, 1);
    }

    /**
     * Opens without creating, so a missing store throws and gives false.
     */
    public static final boolean slotExists( int index ) 
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("ByteStorage").append(index).toString()), false);
			
        } catch (Exception e) {
            return false;
        }
        if (store != null) 
        {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
	}
		}
        return true;
    }

    /**
     * Returns null when the store or its record 1 is missing.
     */
    public static final byte[] readSlotBytes(int index) 
    {
        RecordStore store = null;
        byte[] result = (byte []) null;
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("ByteStorage").append(index).toString()), false);
	
            result = store.getRecord(1);
        } catch (Exception e) {
		}
        if (store != null) 
        {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Adds a one-byte stub when the store holds fewer than limit records, then overwrites record
     * number limit with size bytes only if at least twice size is free. Returns true only when the
     * stub was added and not overwritten, so a one-byte record is left behind.
     */
    public static final boolean writeRecord( byte[] buffer, RecordStore store, int limit, int size ) throws Exception 
    {
        boolean added = false;
        if ( store.getNumRecords() < limit ) 
        {
            store.addRecord( buffer, 0, 1 );
            added = true;
        }
        if ( store.getSizeAvailable() >= ( size * 2 ) ) 
        {
            store.setRecord( limit, buffer, 0, size );
            added = false;
        }
        return added;
    }

	
	    /**
	     * The store is deleted first, so the data always lands in record 1 of a fresh store;
	     * errors are swallowed. If less than twice data.length is free, only the one-byte stub
	     * from writeRecord remains.
	     */
	    public static final void writeSlot(byte[] data, int index) 
		{
        RecordStore store = null;
        try {
            String storeName = new String(new StringBuffer().append("ByteStorage").append(index).toString());
            try 
            {
                // This fails when the store does not exist yet; that case is ignored.
                RecordStore.deleteRecordStore( storeName );
            } catch (Exception e) {
            }    
            store = RecordStore.openRecordStore(storeName, true);
            ManagerEngine.writeRecord(data, store, 1, data.length);
        } catch (Exception e) {
        }
        if (store != null) 
        {
            try { store.closeRecordStore(); 
            } 
            catch (Exception e)
            { }
        }
    }

	
    /**
     * createIfNecessary is false, so a store that does not exist throws and the answer is false;
     * nothing is created.
     */
    private final boolean bsExists(int index) 
    {
        RecordStore store = null;
        boolean created = false;
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("BS").append(index).toString()), created);
        } catch (Exception e) {
            return false;
        }
        if (store != null) 
        {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Removes record 1 only when it is the sole record, then deletes the whole store. Every
     * failure is swallowed, so a missing store is a no-op.
     */
    private final void deleteBsStore(int slot) 
    {
        if (!bsExists(slot)) 
        {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(new String(new StringBuffer().append("BS").append(slot).toString()), false);
            if (store.getNumRecords() == 1) 
            {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(new String(new StringBuffer().append("BS").append(slot).toString()));
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 of store "BS" plus index, or null when the store or record is missing.
     * storeStatus stays -1 until the read succeeds, then becomes 0. The store is never created
     * here.
     */
    private final byte[] readBsRecord(int index) 
    {
        RecordStore store = null;
        byte[] result = null;
        storeStatus = -1;
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("BS").append(index).toString()), false);
            result = store.getRecord(1);
            storeStatus = 0;
        } catch (Exception e) 
        {
            storeStatus = -1;
        }
        if (store != null) 
        {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Stores data as record 1 of store "BS" plus slot and returns storeStatus: 0 written, 2 fewer
     * than twice data.length bytes free, -2 store not found, -1 any other failure.
     */
    private final int writeBsRecord(int slot, byte[] data) 
    {
        RecordStore store = null;
        boolean flag = false;
        storeStatus = 0;
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("BS").append(slot).toString()), true);
            if (store.getNumRecords() < 1) 
            {
                // A new store has no record 1 yet, so setRecord cannot address it; a one-byte stub
                // is added first.
                store.addRecord(data, 0, 1);
                flag = true;
            }
            // Twice the payload is required as headroom; when it is short, the record stays as it
            // was and status 2 is reported.
            if (store.getSizeAvailable() < data.length * 2) 
            {
                storeStatus = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                flag = false;
            }
        } catch (RecordStoreNotFoundException e) {
            storeStatus = -2;
        } catch (Exception e) {
            storeStatus = -1;
        }
        if (store != null) 
        {
            try {
                store.closeRecordStore();
                // a placeholder record that could not be filled is removed again
                if (flag) 
                {
                    deleteBsStore(slot);
                }
            } catch (Exception e) {
            }
        }
        return storeStatus;
    }

    // Splits text into lines that fit maxWidth, optionally indented by margin spaces.
    public static final String[] wrapText(String text, Font font, int maxWidth, int margin) 
    {
        int textLen, index, lineWidth, lineCount, wordWidth, charWidth;
        textLen = 0;
        index = 0;
        lineWidth = 0;
        lineCount = 0;
        wordWidth = 0;
        charWidth = 0;
        String line = new String();
        String word = null;
        String wrapped = new String();
        int i = 0;
        int fitCount = 0;
        if (margin > 0) {
            // Margin spaces are taken off the width here and prepended to every line at the end.
            maxWidth -= margin * font.charWidth(' ');
        }
        textLen = text.length();
        while (textLen > 0) 
        {
            // next word runs up to and including the nearest delimiter
            index = text.length();
            int j = 0;
            while (j < delimiters.length) 
            {
                index = (i = text.indexOf(delimiters[j++])) < index && i != -1 ? i : index;
            }
            if (index == text.length()) 
            {
                word = text.substring(0, index);
                text = "";
            } else {
                word = text.substring(0, index + 1);
                text = text.substring(index + 1, text.length());
            }
            // Words longer than one character are measured without surrounding whitespace; a lone
            // delimiter or space is measured as is.
            wordWidth = word.length() > 1 ? font.charsWidth(word.trim().toCharArray(), 0, word.trim().length()) : font.charsWidth(word.toCharArray(), 0, word.length());
            charWidth = 0;
            // A word that carried whitespace reserves one space width after it.
            if (word.trim().length() != word.length()) 
            {
                charWidth = font.charWidth(' ');
            }
            // A line that already holds a newline is closed even if the word would fit, so
            // embedded newlines force a break. The test is strict: a word that exactly reaches
            // maxWidth wraps.
            if (lineWidth + wordWidth < maxWidth && line.indexOf('\n') == -1) 
            {
                line = new String(new StringBuffer().append(line).append(word).toString());
                lineWidth = (lineWidth + wordWidth) + charWidth;
            } else {
                fitCount = 0;
                if (wordWidth > maxWidth) 
                {
                    // the word is wider than a line and gets split
                    while (fitCount < word.length()) 
                    {
                        if (lineWidth + font.charWidth(word.charAt(fitCount)) < maxWidth) 
                        {
                            lineWidth += font.charWidth(word.charAt(fitCount));
                            fitCount++;
                            continue;
                        }
                        // The part that fits, minus its last character, stays on the current line,
                        // and the rest is measured again.
                        if (fitCount > 1) 
                        {
                            line = new String(new StringBuffer().append(line).append(word.substring(0, fitCount - 1)).toString());
                            word = word.substring(fitCount - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        if (wordWidth < maxWidth) 
                        {
                            if (line.indexOf('\n') == 0) 
                            {
                                lineCount++;
                            }
                            wrapped = new String(new StringBuffer().append(wrapped).append(line).toString());
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) 
                            {
                                wrapped = new String(new StringBuffer().append(wrapped).append('\n').toString());
                            }
                            line = word;
                            lineWidth = charWidth + wordWidth;
                            lineCount++;
                            break;
                        } 
                        if (line.indexOf('\n') == 0) 
                        {
                            lineCount++;
                        }
                        wrapped = new String(new StringBuffer().append(wrapped).append(line).toString());
                        if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) 
                        {
                            wrapped = new String(new StringBuffer().append(wrapped).append('\n').toString());
                        }
                        line = new String();
                        lineCount++;
                        lineWidth = 0;
                        fitCount = 0;
                    }
                } else {
                    if (line.length() > 0) 
                    {
                        wrapped = new String(new StringBuffer().append(wrapped).append(line).toString());
                        if (line.indexOf('\n') == -1 
                                && word.indexOf('\n') != 0) 
                        {
                            wrapped = new String(new StringBuffer().append(wrapped).append('\n').toString());
                        }
                        if (word.indexOf('\n') != 0 || (text.indexOf('\n') == 0 && word.indexOf('\n') == 0) || line.indexOf('\n') != -1) 
                        {
                            lineCount++;
                        }
                    }
                    line = word;
                    lineWidth = charWidth + wordWidth;
                }
            }
            if (text.length() == 0 && word.length() > 0) 
            {
                wrapped = new String(new StringBuffer().append(wrapped).append(line).toString());
            }
            textLen = text.length();
        }
        // lineCount counts breaks, so the array has one more slot than there are breaks.
        String[] lines = new String[lineCount + 1];
        String padding = new String();
        if (margin > 0) 
        {
            for (int j = 0; j < margin; j++) 
            {
                padding = new String(new StringBuffer().append(padding).append(' ').toString());
            }
        }
        index = 0;
        int k = 0;
        for ( k = 0; index != -1 && lineCount + 1 != k; ++k ) 
        {
            index = wrapped.indexOf("\n");
            lines[k] = index == -1 ? wrapped.substring(0, wrapped.length())
                    : wrapped.substring(0, index);
            // Each line is trimmed, so its own leading and trailing spaces are lost before the
            // margin is added.
            lines[k] = lines[k].trim();
            if (margin > 0) 
            {
                lines[k] = new String(new StringBuffer().append(padding).append(lines[k]).toString());
            }
            if (index >= wrapped.length() || index == -1) 
            {
                wrapped = new String();
                break;
            }
            wrapped = wrapped.substring(index + 1, wrapped.length());
        }
        // Text left after the last newline goes into the slot after the last one filled.
        if (lineCount > 0 && wrapped.length() > 0) {
            lines[k] = margin > 0 ? new String(new StringBuffer().append(padding).append(wrapped).toString()) : wrapped;
        }
		
        return lines;
    }
	

    /**
     * Sums per-character widths; null yields 0.
     */
    public static final int measureTextWidth(String str, Font font) 
    {
        int width;
        width = 0;
        if (str == null) 
        {
            return 0;
        }
        for (int i = 0; i < str.length(); ++i) 
        {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }
	
	
}
