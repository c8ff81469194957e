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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ManagerEngine extends MIDlet implements CommandListener
{
	public static ManagerEngine app  ;
    public static int screenWidth, screenHeight;
    public static int[][] slotObjects = new int[4][2];
    public static int[] firstNameIds;
    public static int[] lastNameIds;
    public static final int[] counters = new int[30];
    public static int[] groupNameIds;
    public static int[] setPrices;
    public static int ratingSum, weightSum;
    public static int[] sceneData = new int[70];
    public static int shootingScene, sceneRating, lastWeight, sceneCount, editedScene, castSlot;
    public static boolean projectActive;
    public static boolean[] sceneMarked = new boolean[10];
    public static boolean shooting, forJob;
    public static int projectTitle, collectTicks;
    public static int idleTurns = 0, releasedProject;
    public static boolean reminderOff;
    public static int counter = 0, shootGenre = -1;
    public static int[] releaseRules;
    public static int[] projectRecords = new int[27 * 5];
    public static int selectedProject, projectsDone, bestScore, bestTitle, bestScenes;
    public static int[] marketDemand = new int[70];
    public static int[] baseDemand;
    public static int[] bonuses;
    public static int awardRank = 0, awardRating = 0;
    public static boolean forceAward = false;
    public static final int[] eventOdds = {30, 50, 8, 12, 30, 50};
    public static int[][] hireCandidates = new int[6][5 * 6];
    public static int[] staffIds = new int[25];
    public static long[] unitPaths = new long[25];
    public static int candidateCount = 0, staffCount = 0, selectedUnit, candidateRefreshTick = 0;
    public static int[] statOrder = new int[10];
    public static boolean groupGathered = false;
    public static int labelWidth = 0;
    public static String labelText = null;
    public static int[] panelUnit;
    public static int wrapWidth = 0;
    public static int[][] palette = 
	{
        {
            12282410, 16751435, 16763024		}	};
    public static int[][] colorPalette = 
	{
        {
            7816192, 10048768, 14252289, 7816192, 10048768, 14252289		}	};
    public static short[] spriteTable;
    public static int[] commandScript;
    public static int bgMode = 0;
    public static boolean screenReady = false;
    public static Vector textBlocks;
    public static boolean topVisible, bottomVisible;
    public static int confirmCommand, confirmArg, repeatTime;
    public static int[] keyBindings = new int[8];
    public static int historyIndex = 0;
    public static int[] screenHistory = new int[40 * 3];
    public static int[] scrollOffsets = new int[40];
    public static int scrollSlot, lineHeight, itemSpacing, indentX, cursorY, clipLeft, clipTop;
    public static int clipRight, clipBottom, itemCount, textIndex, selectedPos, colorMain;
    public static int backgroundColor;
    public static int[] playerUnit;
    public static int[][] entities = new int[8 * 20][5 * 6];
    public static int[] drawOrder = new int[8 * 20];
    public static int slotCount;
    public static byte[] slotOccupants;
    public static int[] slotData;
    public static int[] tileMap;
    public static int[] jointTable;
    public static short[][] cardData;
    public static long[] pathNodes;
    public static byte[] nodeDepth;
    public static String[] roomNames;
    public static int mapWidth, mapHeight, jointCount, cardCount;
    public static boolean canCloseJoint = false;
    public static int selectedRoom = -1;
    public static int accumulator = 0;
    public static int pathNodeCount = 0;
    public static short[][] cardRecords;
    public static int cardRecordCount = 0;
    public static int[] messageTicks = new int[2];
    public static int[] messageIcons = new int[2];
    public static String[] messages = new String[2];
    public static int[] messageFonts = new int[2];
    public static int[][] actionQueue = new int[3][4];
    public static int actionCount = 0, holdTimer = 0;
    public static int actionIndex, cameraX, cameraY, cameraScreenX, cameraScreenY, cameraMode;
    public static int[] followedEntity;
    public static int targetX, targetY, cameraSpeed, stepDivisor;
    public static int stepX, stepY, lastCameraX, lastCameraY;
    private static int centerX = 0, centerY = 0;
    public static String[] pendingMessages = new String[5];
    public static boolean hasMessages;
    public static int[] logTimes = new int[10];
    public static String[] logStrings = new String[20];
    public static int[] logJobs = new int[10];
    public static int[] cooldownUntil = new int[9];
    private static int[][] menuScripts;
    public static final Random random = new Random();
    public static int pulseTick, barFillColor, accentColor;
    public static boolean progressStarted;
    public static int currentScreen;
    public static GameCanvas canvas;
    public static Graphics screenGraphics;
    public static boolean fullLoad;
    public static int screenVariant;
    public static boolean loading = false;
    public static int panelRedraw = 0;
    public static String[] customStrings = new String[64];
    public static int frameTick, tickCount;
    public static SoundPlayer soundPlayer;
    public static int loadProgress, loadTotal;
    public static byte[] languageData;
    public static byte languageMode = 0;
    public static String defaultLanguage = "";
    public static String[][] languageMap = null;
    public static byte[] settings; 
	public int storeStatus = 0;
    /**
     * Word ends used by wrapText; the delimiter stays at the end of the word it closes.
     */
    private static char[] delimiters = 
	{
        '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'	};
    public static int pendingScreen;
    public static int pendingVariant, pendingBackground;
    public static final Font[] fonts = new Font[3];
    public static boolean outlineText;
    public static int maxTextWidth = 0;
    public static Font currentFont = null;
    public static int[] crcTable = null;
    public static Image[] sprites = new Image[71];
    public static boolean[] imageRequested = new boolean[71];
    public static int clipX, clipY, clipWidth, clipHeight;
    private static boolean[] spriteRequested = new boolean[71];
    public static byte[] spriteFrames = new byte[71];
    public static short[] spriteX = new short[71];
    public static short[] spriteY = new short[71];
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferColumns, bufferRows, bufferBaseColumn, bufferBaseRow, lastViewColumn, lastViewRow, bufferWidth, bufferHeight;
    private static int scrollOffsetX, scrollOffsetY, viewColumn, viewRow, scrollPixelX, scrollPixelY;
    public static int hintsShown;
    public static int[] cheatBuffers = new int[8];
    public static int cheatIndex, lastCheat, cash, earnedTotal;
    public static int[] highScores;
    public static int queuedCue, foundUnit[], selectedLog, supplyLevel;
    public static int[] genreSupply = new int[10];
    static 
	{
        queuedCue = -1;
	}
    public static boolean[] genreOwned = new boolean[10];
    public static byte lookVariant = 0;
    public static boolean foundFlag;
    public static final int[] basePrices = 
	{
        0, 1500, 2500, 20000, 8000, 2000, 1500, 1500, 30000, 0, 0, 0	};
    public static int lastAmbientTick, selectedJoint;
    public static int[] jobOffers = new int[5 * 9];
    public static int activeJob, jobCount, minNextJobTime, maxNextJobTime;
    public static int pickedSlot = 0, directionKeys, pressedKey, heldKey, keyCode;
    public static int pendingKey = -5;
    public static int actionCooldown = 0;
    public static boolean splashPending, inputLocked;
    public static Class engineClass;
    public static int loopCount = 1;
    public static boolean continueSaved;
    public static int updatePass;
	
	/**
	 * Loads settings from BS store 1; when the store is missing, settings becomes null and -1 is
	 * returned.
	 */
	public final int loadSettings() 
    {
        settings = readBsRecord(1);
        return storeStatus;
    }

    /**
     * Writes settings to BS store 1 and returns the status codes of writeBsRecord.
     */
    public final int saveSettings() 
    {
        writeBsRecord(1, settings);
        return storeStatus;
    }
	
	
	/**
	 * Stream layout is a row count, then for each row its length and that many ints, all
	 * big-endian. Rows may differ in length. A negative row count throws before menuScripts is
	 * replaced.
	 */
	private static final void readIntMatrix(DataInputStream in) throws Exception 
    {
        menuScripts = new int[in.readInt()][];
        for (int i = 0; i < menuScripts.length; i++) 
        {
            int n = in.readInt();
            menuScripts[i] = new int[n];
            for (int j = 0; j < n; j++) 
            {
                menuScripts[i][j] = in.readInt();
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
        // The anchor is TOP | LEFT, so the label is centred by hand.
        g.drawString(percentText, x + (w - g.getFont().stringWidth(percentText) >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1) + 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(1);
        g.setClip(x, y, width, h);
        g.drawString(percentText, x + (w - g.getFont().stringWidth(percentText) >> 1), y + (h >> 1) - (g.getFont().getHeight() >> 1) + 0, Graphics.TOP | Graphics.LEFT);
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
        g.fillRect(x + position - 30, y, 30, h);
    }

    /**
     * value is clamped to total and total is forced to at least 1, so the percentage never divides
     * by zero. The first call only sets progressStarted and draws nothing. Later calls draw a percentage bar,
     * or the pulse bar while value is 0 or less.
     */
    public static final void drawProgressBar(Graphics g, int value, int total) 
    {
        if (value > total) {
            value = total;
        }
        total = total > 0 ? total : 1;
        if (!progressStarted) 
        {
            progressStarted = true;
        } 
		else 
        {
            g.setFont(fonts[1]);
            // The bar sits one font line below three fifths of the screen height, 21 pixels in
            // from each side; with screenHeight 320, barY is 192.
            int barY = 3 * (screenHeight / 5);
            g.getFont().getHeight();
            g.getFont().getHeight();
            outlineText = true;
            g.setFont(fonts[0]);
            if (value > 0) {
                drawPercentBar(g, 21, barY + g.getFont().getHeight(), screenWidth - 42, g.getFont().getHeight(), value, total, barFillColor, accentColor);
            } else {
                drawPulseBar(g, 21, barY + g.getFont().getHeight(), screenWidth - 42, g.getFont().getHeight(), barFillColor, accentColor);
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
        ManagerEngine.outlineText = true;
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
        drawOutlinedString(g, cashText, screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT, 1, textColor);
		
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
        drawOutlinedString(g, new StringBuffer().append(getText(119)).append(" ").append(turnNum).toString(), 1, 1, Graphics.TOP | Graphics.LEFT, 1, textColor);
    }

    public static final void drawPauseBox( Graphics g ) 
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
        outlineText = true;
        ManagerEngine.drawScrollingText(g, title, x, x + w, startY + 5, startY + h - 5, 0xfcff00, true, Graphics.HCENTER);
        String details = new StringBuffer().append(ManagerEngine.getText(330)).append(" ").append(ManagerEngine.getText(202)).toString();
        g.setFont( ManagerEngine.fonts[ 1 ] );				
        // The details are bottom-aligned to the inner bottom edge of the box.
        ManagerEngine.drawScrollingText(g, details, x, x + w, (startY + h - 5) - g.getFont().getHeight(), startY + h - 5, 0xfcff00, true, Graphics.HCENTER);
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
        byte[] result = null;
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
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("BS").append(index).toString()), false);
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
        boolean stubAdded = false;
        storeStatus = 0;
        try {
            store = RecordStore.openRecordStore(new String(new StringBuffer().append("BS").append(slot).toString()), true);
            if (store.getNumRecords() < 1) 
            {
                // A new store has no record 1 yet, so setRecord cannot address it; a one-byte stub
                // is added first.
                store.addRecord(data, 0, 1);
                stubAdded = true;
            }
            // Twice the payload is required as headroom; when it is short, the record stays as it
            // was and status 2 is reported.
            if (store.getSizeAvailable() < data.length * 2) 
            {
                storeStatus = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                stubAdded = false;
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
                if (stubAdded) 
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
        int textLen, index, lineWidth, lineCount, wordWidth, spaceWidth;
        textLen = 0;
        index = 0;
        lineWidth = 0;
        lineCount = 0;
        wordWidth = 0;
        spaceWidth = 0;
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
            spaceWidth = 0;
            // A word that carried whitespace reserves one space width after it.
            if (word.trim().length() != word.length()) 
            {
                spaceWidth = font.charWidth(' ');
            }
            // A line that already holds a newline is closed even if the word would fit, so
            // embedded newlines force a break. The test is strict: a word that exactly reaches
            // maxWidth wraps.
            if (lineWidth + wordWidth < maxWidth && line.indexOf('\n') == -1) 
            {
                line = new String(new StringBuffer().append(line).append(word).toString());
                lineWidth = (lineWidth + wordWidth) + spaceWidth;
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
                            lineWidth = spaceWidth + wordWidth;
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
                    lineWidth = spaceWidth + wordWidth;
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

    public final int readHeader () {
	InputStream lis;
	try {
	    lis = getClass ().getResourceAsStream ("/ldf");
	} catch (Exception e) { return -1; }
	if (lis == null) return -1;
	try {
	    // parse the header
	    lis.read ();
	    languageMode = (byte) lis.read ();
	    // The byte cast makes lengths above 127 negative; the allocation then throws and -1 is
	    // returned.
	    byte lang[] = new byte[(byte) lis.read ()];
	    lis.read (lang);
	    defaultLanguage = new String (lang);
	    if (languageMode == 3) {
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

    private final int loadLanguage (String requested) {
	int result = 0;
	try {
	    String lang = null;
	    // Phase 0 means no language files. An unmatched name in phase 3 falls back to the default
	    // below.
	    switch (languageMode) {
	    case 0:
		result = -1;
		break;
	    case 1:
		lang = defaultLanguage;
		break;
	    case 2:
		lang = requested;
		break;
	    case 3:
		boolean searching = true;
		for (int i = 0; i < languageMap.length && searching; i ++)
		    if (languageMap[i][0].compareTo (requested) == 0) {
			lang = languageMap[i][1];
			searching = false;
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
	    byte buffer[] = new byte[2]; // a buffer used for reading
	    lis.read (buffer, 0, 2);
	    int length;
	    // The first two bytes give the file size, low byte first, counting themselves. Example:
	    // 0x10, 0x02 give 528, so 526 bytes follow. (x + 256) % 256 turns a signed byte into
	    // 0-255.
	    if ((length = (((buffer[1] + 256) % 256) << 8 |
		 ((buffer[0] + 256) % 256)) - 2) < 0) {
		return -1;
	    }
	    buffer = new byte[length];
	    lis.read (buffer, 0, length);
	    languageData = buffer;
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
	if (languageMode == 0) return "BAADFOOD";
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
	    scrollOffsets[i] = 0;
    }

    public static final void drawMenuItem (Graphics g, String text, int module, int frame, boolean selected, int style) {
	int color;
	if (style == 1) {
	    if (selected) color = blendColor (50, backgroundColor, colorMain);
	    else color = blendColor (30, backgroundColor, colorMain);
	} else {
	    // Styles below 2 other than 1 return without advancing cursorY, so they take no row.
	    if (style < 2) return;
	    if (selected) color = colorMain;
	    else color = blendColor (50, backgroundColor, colorMain);
	}
	int y;
	// The row's screen position is cursorY plus clipTop minus the scroll in history slot 4; it is
	// drawn only if it overlaps clipTop to clipBottom.
	if ((y = cursorY + clipTop - screenHistory[6 * historyIndex + 4]) > clipTop - (lineHeight + itemSpacing) && y < clipBottom) {
	    int indent = 0;
	    if (module >= 0 && module < 71) {
		// Each module has 10 shorts: 2 width, 3 height, 4 and 5 drawing offsets. Icons are
		// right-aligned in a box at least 24 wide so labels line up.
		short width = spriteTable[module * 10 + 2] > 24 ? spriteTable[module * 10 + 2] : (short) 24;
		spriteFrames[module] = (byte) frame;
		spriteX[module] = (short) (indentX + clipLeft - spriteTable[module * 10 + 4] + width - spriteTable[module * 10 + 2]);
		spriteY[module] = (short) (y - (spriteTable[module * 10 + 3] - lineHeight - itemSpacing) / 2 - spriteTable[module * 10 + 5]);
		drawSprite (g, module, 0, 0, 1, 1);
		indent = width + (itemSpacing + 2);
		// drawModule may change the clip, so the list clip is restored before the text.
		g.setClip (clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
	    }
	    int textX = indentX + clipLeft + indent;
	    int textY = y + (itemSpacing + lineHeight - g.getFont ().getHeight ()) / 2 + 2;
	    drawScrollingText (g, text, textX, clipRight, textY, textY + lineHeight, color, selected, Graphics.LEFT);
	}
	// Rows off screen still advance cursorY so later rows keep their place.
	cursorY += lineHeight + itemSpacing;
    }

    public static final void addText (String text, Font font) {
	if (textBlocks == null) textBlocks = new Vector<>();
	// One entry per call; drawTextBlock consumes them in the same order.
	textBlocks.addElement (wrapText (text, font, clipRight - clipLeft, 0));
    }

    public static final void drawTextBlock (Graphics g, boolean countItem) {
	Object entry;
	if (textBlocks != null && textIndex < textBlocks.size () && (entry = textBlocks.elementAt (textIndex)) != null) {
	    String[] lines = (String[]) entry;
	    for (int i = 0; i < lines.length; i ++) {
		cursorY += itemSpacing / 2;
		int y;
		if ((y = cursorY - screenHistory[6 * historyIndex + 4]) > -g.getFont ().getHeight () && y < clipBottom - clipTop)
		    drawOutlinedString (g, lines[i], clipLeft, y + clipTop, Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);
		cursorY += itemSpacing / 2 + g.getFont ().getHeight ();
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
	    keyBindings[i] = 0;
	textBlocks = null;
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
	repeatTime = Integer.MAX_VALUE;
	heldKey = 0;
	if (commandScript != null) {
	    int type = commandScript[0] >> 23 & 0xff;
	    int itemWidth = commandScript[1] & 0x3ff;
	    int itemGap = commandScript[1] >> 10 & 0x3ff;
	    switch (type) {
	    case 1:
		keyBindings[6] = 502;
		keyBindings[7] = 503;
		keyBindings[3] = 500;
		break;
	    case 2:
		keyBindings[6] = 502;
		keyBindings[7] = 503;
		keyBindings[4] = 504;
		keyBindings[5] = 505;
		keyBindings[3] = 500;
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
			keyBindings[commandScript[pos] >> 4 & 0xff] = value | (commandScript[pos] >> 12 & 0x3ff) << 16;
		    }
		    break;
		case 5:
		    if ((commandScript[pos + 1] >> 12 & 3) >= 2) {
			int value = (commandScript[pos + 1] & 0x7ff) - 1;
			int flag = 0;
			if ((commandScript[pos + 1] >> 11 & 1) == 1) {
			    flag = 2048;
			}
			keyBindings[commandScript[pos] >> 4 & 0xff] = value | 0x400 | flag | (commandScript[pos] >> 12 & 0x3ff) << 12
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
	if (menuScripts == null) {
	    return false;
	}
	int length = menuScripts.length;
	int i = 0;
	while (i < length) {
	    int[] script;
	    // Bits 7-14 hold screen + 1, bits 0-6 variant - 200, bits 15-22 the background; a zero
	    // field matches anything. The first matching script wins.
	    if ((script = menuScripts[i]) == null || (script[0] >> 7 & 0xff) - 1 != screen && (script[0] >> 7 & 0xff) - 1 != -1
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
	    setScript (null);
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
		if (settings[option] == 1) {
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
	    byte value = settings[arg1];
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
	    ensureScores ();
	    int i;
	    for (i = 0; i < 1 && highScores[i * 3 + 0] > 0; i++) {}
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
	    refreshScreen (command, arg1, arg2, arg3, script, pos);
	    break;
	}
    }

    public static final int getCommandSize (int command, int arg1, int arg2, int arg3, int[] script, int pos) {
	return evaluateCondition (command, arg1, arg2, arg3, script, pos);
    }

    public static final boolean checkCommand (int command, int arg1, int arg2, int arg3, int arg4, int[] script, int pos) {
	return tryDefaultCommand (command, arg1, arg2, arg3, arg4, script, pos);
    }

    public final void startApp () {
	if (canvas == null) canvas = new GameCanvas (this);
	if (canvas != null) {
	    canvas.setCommandListener (this);
	    Display.getDisplay (this).setCurrent (canvas);
	    clipX = 0;
	    clipY = 0;
	    clipWidth = screenWidth;
	    clipHeight = screenHeight;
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

    // Silences the sound device before the MIDlet is destroyed.
    private static final void releaseResources () {
	SoundPlayer.stopAll ();
    }

    public final void commandAction (Command c, Displayable d) {}

    public static final void showScreen (int screen) {
	showScreenWithFlag (screen, false);
    }

    public static final void showScreenWithFlag (int screen, boolean doFullLoad) {
	showScreenWithParams (screen, 200, 0, doFullLoad);
    }

    public static final void showScreenWithParams (int screen, int variant, int background, boolean doFullLoad) {
	startLoadingScreen (screen, variant, background, doFullLoad, true);
    }

    public static final void startLoadingScreen (int screen, int variant, int background, boolean doFullLoad, boolean newRunnable) {
	screenReady = false;
	loading = true;
	progressStarted = false;
	pendingScreen = screen;
	pendingVariant = variant;
	pendingBackground = background;
	fullLoad = doFullLoad;
	Thread thread = new Thread () {
	    public final void run () {
		loadProgress = 0;
		progressStarted = false;
		loading = true;
		boolean screenChanged = false;
		// -1 keeps the current screen; enterScreen runs only when the number changes.
		if (pendingScreen != currentScreen && pendingScreen != -1) {
		    screenChanged = true;
		    currentScreen = pendingScreen;
		}
		// Variant 200 and background 0 keep the current value.
		if (pendingVariant != 200) screenVariant = pendingVariant;
		if (pendingBackground != 0) bgMode = pendingBackground;
		selectScript (currentScreen, screenVariant, bgMode);
		if (screenChanged) enterScreen ();
		loading = false;
		screenReady = true;
		panelRedraw = 0;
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

  public static final void drawScrollingText(final Graphics g, String str, int x1, int x2, int y, int y2, int color, boolean scrollable, int anchor) {
    if (str == null) {
      return;
    }

    // Strings longer than 50 characters are not drawn.
    if (str.length() > 50) {
      return;
    }
    int w = x2 - x1;
    int h = y2 - y;

    int textWidth = g.getFont().stringWidth(str);

    int offset;
    if (textWidth > w && scrollable) {
      // Text wider than the box scrolls left, wrapping around after a 25 pixel gap
      g.setClip(x1, y, w, h);

      // Each call takes the next scrollOffsets slot, so a string keeps its offset only while calls
      // come in the same order until scrollSlot is set back; there are 40 slots.
      offset = scrollOffsets[scrollSlot];

      // Advances 5 pixels per call; past the text width it restarts at -25, leaving a 25-pixel
      // gap.
      offset += 5;
      if (offset > textWidth) {
        offset = -25;
      }

      anchor = Graphics.LEFT;
    } else {
      // Any other value centers in the box.
      if (anchor == Graphics.LEFT) {
        offset = 0;
      } else {
        if (anchor == Graphics.RIGHT) {
          offset = -w;
        } else {
          offset = -w >> 1;
        }
      }
    }

    anchor = anchor | Graphics.TOP;

    drawOutlinedString(g, str, x1 - offset, y, anchor, backgroundColor, color);

    // Once the tail has scrolled in, a second copy follows 25 pixels behind to fill the box.
    if (((textWidth + (25 - offset)) < w) && (textWidth > w) && scrollable) {
      drawOutlinedString(g, str, x1 + textWidth + 25 - offset, y, anchor, backgroundColor, color);
    }

    scrollOffsets[scrollSlot] = offset;
    scrollSlot++;

    // Resets to the full screen, discarding any clip the caller had set.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static final void updateMaxTextWidth(final String word) {
    if (measureTextWidth(word, currentFont) > maxTextWidth) {
      maxTextWidth = measureTextWidth(word, currentFont);
    }
  }

  private static final boolean isPng(final byte[] b) {
    boolean result = true;

    byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };

    for (int i = 0; i < 8; i++) {
      if (signature[i] != b[i]) {
        result = false;
      }
    }

    return result;
  }

  private static final int readBigEndianInt(final byte[] b, int i) {
    // (x + 256) % 256 turns a signed byte into 0..255; bytes 00 00 01 2C give 300.
    int value =
        ((b[i + 0] + 256) % 256 << 24) | ((b[i + 1] + 256) % 256 << 16)
        | ((b[i + 2] + 256) % 256 << 8) | ((b[i + 3] + 256) % 256);

    // A value with the top bit set is treated as 0.
    if (value < 0) {
      value = 0;
    }

    return value;
  }

  private static final boolean isPlteChunk(final byte[] b, final int pos) {
    // Masking out bit 0x20 lets the type letters match in either ASCII case.
    if ((b[pos + 4 + 0] & 0xFFFFFFDF) != 80) {
      return false;
    }

    if ((b[pos + 4 + 1] & 0xFFFFFFDF) != 76) {
      return false;
    }

    if ((b[pos + 4 + 2] & 0xFFFFFFDF) != 84) {
      return false;
    }

    if ((b[pos + 4 + 3] & 0xFFFFFFDF) != 69) {
      return false;
    }

    return true;
  }

  // CRC-32 as used by PNG chunks
  private static final int crc32(final byte[] b, final int start, final int length) {
    if (crcTable == null) {
      crcTable = new int[256];

      for (int n = 0; n < 256; n++) {
        int k = n;

        for (int o = 0; o < 8; o++) {
          if ((k & 0x1) == 1) {
            k = 0xEDB88320 ^ k >>> 1;
          } else {
            k >>>= 1;
          }
        }

        crcTable[n] = k;
      }
    }

    int n = 0xFFFFFFFF;

    for (int p = start; p < start + length; p++) {
      n = crcTable[(n ^ b[p]) & 0xFF] ^ n >>> 8;
    }

    return n ^ 0xFFFFFFFF;
  }

  private static final boolean verifyChunkCrc(final byte[] b, final int pos) {
    int chunkLength;
    int crc;

    {
      chunkLength = readBigEndianInt(b, pos);

      crc =
          ((b[pos + 8 + chunkLength + 0] + 256) % 256 << 24) | ((b[pos + 8 + chunkLength + 1] + 256) % 256 << 16)
          | ((b[pos + 8 + chunkLength + 2] + 256) % 256 << 8) | ((b[pos + 8 + chunkLength + 3] + 256) % 256);
    }

    {
      // The CRC covers type and data, not the length field.
      if (crc == crc32(b, pos + 4, chunkLength + 4)) {
        return true;
      }
    }

    return false;
  }

  private static final void writeChunkCrc(final byte[] b, final int pos) {
    int chunkLength =
        ((b[pos + 0] + 256) % 256 << 24) | ((b[pos + 1] + 256) % 256 << 16)
        | ((b[pos + 2] + 256) % 256 << 8) | ((b[pos + 3] + 256) % 256);

    {
      final int value = crc32(b, pos + 4, chunkLength + 4);

      b[pos + 8 + chunkLength + 0] = (byte) (value >>> 24 & 0xFF);
      b[pos + 8 + chunkLength + 1] = (byte) (value >>> 16 & 0xFF);
      b[pos + 8 + chunkLength + 2] = (byte) (value >>> 8 & 0xFF);
      b[pos + 8 + chunkLength + 3] = (byte) (value >>> 0 & 0xFF);
    }
  }

  // Recolors the PLTE chunk of a PNG in place, rewrites its CRC and decodes the result
  public static final Image loadRecoloredImage(final byte[] b, final int len, final int colorSet, final int[] fromColors,
                                               final int[] toColors) {
    try {
      if (!isPng(b)) {
        return null;
      }

      int pos = 8;

      while (pos < len) {
        int chunkLength;

        // A chunk is length, type, data and CRC, hence the step of chunkLength + 12; chunks of length zero,
        // or whose length has the top bit set, are stepped over unchanged.
        if ((chunkLength = readBigEndianInt(b, pos)) > 0) {
          // Only palette chunks with a matching stored CRC are recolored, and the CRC is then
          // rewritten so the decoder accepts the changed palette.
          if (verifyChunkCrc(b, pos)) {
            if (isPlteChunk(b, pos)) {
              remapPixels(b, pos + 8, chunkLength, colorSet, fromColors, toColors);
              writeChunkCrc(b, pos);
            }
          }
        }

        pos += chunkLength + 12;
      }

      Image image;

      image = Image.createImage(b, 0, len);

      return image;
    } catch (Exception e) {
      return null;
    }
  }

  private static final void remapPixels(final byte[] b, final int start, final int len, final int set, final int[] fromColors, final int[] toColors) {
    // An exception stops remapping partway; entries already written stay changed.
    try {
      int foundCount = 0;

      int findCount = 0;

      // Palette entries are three bytes, red, green, blue; an entry equal to fromColors[n] (0xRRGGBB) takes
      // toColors[fromColors.length * set + n], and only the first matching n applies. Example: set 1 with three
      // source colors uses toColors[3] to toColors[5].
      for (int i = start; i < start + len; i += 3) {
        boolean found = false;

        for (int n = 0; n < fromColors.length; n++) {
          if (found || ((b[i + 0] & 0xFF) != (fromColors[n] >> 16 & 0xFF))
              || ((b[i + 1] & 0xFF) != (fromColors[n] >> 8 & 0xFF))
              || ((b[i + 2] & 0xFF) != (fromColors[n] >> 0 & 0xFF))) {
            continue;
          }

          int target = fromColors.length * set + n;

          found = true;

          b[i + 0] = (byte) (toColors[target] >> 16 & 0xFF);
          b[i + 1] = (byte) (toColors[target] >> 8 & 0xFF);
          b[i + 2] = (byte) (toColors[target] >> 0 & 0xFF);
        }
      }
    } catch (Exception e) {
    }
  }

  public static final short[] readShortArray(final InputStream is) throws Exception {
    short count;

    byte[] b;

    DataInputStream in = new DataInputStream(is);

    in.readFully(b = new byte[2], 0, 2);

    // The first two bytes are a big-endian count; a count of 0x8000 or more is negative as a short
    // and the allocation throws.
    short[] value = new short[count = (short) ((b[0] << 8 & 0xFF00) | (b[1] & 0xFF))];

    for (int i = 0; i < count; i++) {
      in.readFully(b, 0, 2);

      value[i] = (short) ((b[0] << 8 & 0xFF00) | (b[1] & 0xFF));
    }

    return value;
  }

  public static final void loadSpriteImages() {
    loadProgress = 0;
    loadTotal = 99999;

    short id = 0;

    int startIndex = -1;

    {
      // Images of slots not requested are dropped; startIndex ends as the highest requested slot still
      // lacking an image, and if there is none the resource is not opened.
      for (int i = 0; i < 71; i++) {
        if (!imageRequested[i]) {
          sprites[i] = null;

          continue;
        }

        if (sprites[i] == null) {
          startIndex = i;
        }
      }
    }

    InputStream is = null;

    // Any exception ends loading quietly; images created so far stay in sprites.
    try {
      if (startIndex >= 0) {
        loadTotal = startIndex;

        int nn = 0;

        id = -1;

        byte[] image = null;

        is = engineClass.getResourceAsStream("/i");

        if (is != null) {
          DataInputStream in = new DataInputStream(is);
          short[] sizes = readShortArray(is);

          // Every blob is read even when no row uses it, keeping the stream positioned at the next
          // blob; a size of zero or less reads nothing.
          for (int i = 0; i < sizes.length; i++) {
            int size = sizes[i];

            if (size > 0) {
              image = new byte[size];

              in.readFully(image, 0, size);

              // Each spriteTable row has ten shorts: [0] image slot, [1] blob index in the
              // resource, [2] and [3] frame size, [4] and [5] draw offset, [6] and [8] palette
              // sets (negative means none), [7] and [9] the variant within each set.
              for (int n = 0; n < spriteTable.length / 10; n++) {
                if (spriteTable[n * 10 + 1] != i) {
                  continue;
                }

                id = spriteTable[n * 10 + 0];

                if (!imageRequested[id]) {
                  continue;
                }

                if (sprites[id] != null) {
                  continue;
                }

                if (spriteTable[n * 10 + 6] < 0) {
                  sprites[spriteTable[n * 10 + 0]] = Image.createImage(image, 0, size);
                } else {
                  {
                    int[] sourceColors;

                    int[] recolor;

                    if (spriteTable[n * 10 + 8] >= 0) {
                      int[] firstColors = palette[spriteTable[n * 10 + 6]];

                      int[] secondColors = palette[spriteTable[n * 10 + 8]];

                      sourceColors = new int[firstColors.length + secondColors.length];

                      System.arraycopy(firstColors, 0, sourceColors, 0, firstColors.length);
                      System.arraycopy(secondColors, 0, sourceColors, firstColors.length, secondColors.length);

                      int[] firstRecolor = colorPalette[spriteTable[n * 10 + 6]];

                      int[] secondRecolor = colorPalette[spriteTable[n * 10 + 8]];

                      recolor = new int[firstColors.length + secondColors.length];

                      // Variant v of a set starts at firstColors.length * v in its colorPalette row; with
                      // three base colors, variant 1 uses entries 3 to 5.
                      System.arraycopy(firstRecolor, firstColors.length * spriteTable[n * 10 + 7], recolor, 0, firstColors.length);
                      System.arraycopy(secondRecolor, secondColors.length * spriteTable[n * 10 + 9], recolor, firstColors.length, secondColors.length);
                    } else {
                      sourceColors = palette[spriteTable[n * 10 + 6]];

                      recolor = new int[sourceColors.length];

                      System.arraycopy(colorPalette[spriteTable[n * 10 + 6]], sourceColors.length * spriteTable[n * 10 + 7], recolor, 0, sourceColors.length);
                    }

                    byte[] blobCopy;

                    // Recoloring rewrites the buffer in place, so each row recolors its own copy
                    // and the blob stays intact for other rows sharing it.
                    System.arraycopy(image, 0, blobCopy = new byte[size], 0, size);

                    sprites[spriteTable[n * 10 + 0]] = loadRecoloredImage(blobCopy, size, 0, sourceColors, recolor);
                  }
                }
              }
            }

            loadProgress = id;
          }
        }
      }
    } catch (Exception e) {
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }
  }

  public static final void clipToViewport(final Graphics g, int x, int y, int width, int height) {
    // Intersects with the clip fields, not with g's current clip.
    int x1 = x > clipX ? x : clipX;

    int y1 = y > clipY ? y : clipY;

    int x2 = clipX + clipWidth < x + width ? clipX + clipWidth : x + width;

    int y2 = clipY + clipHeight < y + height ? clipY + clipHeight : y + height;

    width = x2 - x1;
    height = y2 - y1;
    g.setClip(x1, y1, width, height);
  }

  public static final void drawSprite(final Graphics g, final int i, int mode, final int extra, final int framesWide, final int framesHigh) {
    final int shortPos = i * 10;

    final Image image;

    if ((image = sprites[spriteTable[shortPos + 0]]) == null) {
      return;
    }

    final short width = spriteTable[shortPos + 2];

    final short height = spriteTable[shortPos + 3];
    int sheetCols = image.getWidth() / width;
    if (sheetCols < 1) {
      sheetCols = 1;
    }

    int sheetRows = image.getHeight() / height;
    if (sheetRows < 1) {
      sheetRows = 1;
    }
    final int x = spriteX[i] + spriteTable[shortPos + 4];

    final int y = spriteY[i] + spriteTable[shortPos + 5];

    // Frames run row by row; a 96-pixel sheet of 24-pixel frames has 4 columns, so frame 6 is
    // column 2, row 1. A sheet narrower than one frame counts as one column.
    final int frameCol = spriteFrames[i] % sheetCols;

    final int frameRow = spriteFrames[i] / sheetCols % sheetRows;

    // Mode 0 shows framesWide by framesHigh frames; 1 and 2 the left or right half widened by extra; 3 and 4 the top
    // or bottom half extended by extra. Other modes keep the current clip.
    switch (mode) {
    case 1:
      clipToViewport(g, x, y, (width >> 1) + extra, height * framesHigh);
      break;
    case 2:
      clipToViewport(g, x + (width >> 1) - extra, y, (width >> 1) + extra, height * framesHigh);
      break;
    case 0:
      clipToViewport(g, x, y, width * framesWide, height * framesHigh);
      break;
    case 3:
      clipToViewport(g, x, y, width * framesWide, (height >> 1) + extra);
      break;
    case 4:
      clipToViewport(g, x, y + (height >> 1) - extra, width * framesWide, (height >> 1) + extra);
      break;
    }

    // The sheet is shifted so the chosen frame lands at x, y.
    g.drawImage(image, x - frameCol * width, y - frameRow * height, Graphics.TOP | Graphics.LEFT);
  }

  public static final void requestSprite(final int i) {
    if (i < 0 || i >= 71) {
      return;
    }

    // The image is only created on the next loadSpriteImages call.
    imageRequested[spriteTable[i * 10 + 0]] = true;
    spriteRequested[i] = true;
  }

  public static final void requestSpriteRange(int n, final int last) {
    // The range is inclusive, and nothing is requested when n equals last.
    if (n < last) {
      for (; n <= last; n++) {
        requestSprite(n);
      }
    }
  }

  public static final void initMapBuffer() {
    // 24-pixel tiles plus two spare columns and rows; a 240 by 320 screen gives 12 by 15 tiles, a
    // 288 by 360 buffer.
    bufferColumns = screenWidth / 24 + 2;
    bufferRows = screenHeight / 24 + 2;

    backBuffer = Image.createImage(24 * bufferColumns, 24 * bufferRows);
    backGraphics = backBuffer.getGraphics();

    bufferWidth = backBuffer.getWidth();
    bufferHeight = backBuffer.getHeight();
  }

  public static final void drawMapColumn(final int column) {
    // The buffer wraps: map column c always lands in buffer column c % bufferColumns, so scrolling
    // redraws only the strip that entered.
    int bufferColumn = column % bufferColumns;

    for (int i = 0; i < bufferRows; i++) {
      int row = i + viewRow;
      int bufferRow = row % bufferRows;

      // mapHeight serves as the map height in tiles here.
      if (column < mapWidth && row < mapHeight) {
        drawSpriteAt(backGraphics, column, row - 1, bufferColumn * 24, (bufferRow - 1) * 24);
      }
    }
  }

  public static final void drawMapRow(final int row) {
    int bufferRow = row % bufferRows;

    for (int i = 0; i < bufferColumns; i++) {
      int column = i + viewColumn;
      int bufferColumn = column % bufferColumns;

      if (column < mapWidth && row < mapHeight) {
        drawSpriteAt(backGraphics, column, row - 1, bufferColumn * 24, (bufferRow - 1) * 24);
      }
    }
  }

  public static final void redrawMap() {
    // drawSprite clips against these fields, so they must cover the whole buffer before drawing
    // into it.
    clipX = 0;
    clipY = 0;
    clipWidth = backBuffer.getWidth();
    clipHeight = backBuffer.getHeight();

    backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

    bufferBaseColumn = viewColumn / bufferColumns * bufferColumns;
    bufferBaseRow = viewRow / bufferRows * bufferRows;

    for (int i = 0; i < bufferColumns; i++) {
      drawMapColumn(viewColumn + i);
    }
  }

  public static final void updateMapView() {
    clipX = 0;
    clipY = 0;
    clipWidth = backBuffer.getWidth();
    clipHeight = backBuffer.getHeight();

    backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

    bufferBaseColumn = viewColumn / bufferColumns * bufferColumns;
    bufferBaseRow = viewRow / bufferRows * bufferRows;

    int adx = viewColumn - lastViewColumn;

    if (adx < 0) {
      adx = -adx;
    }

    int ady = viewRow - lastViewRow;

    if (ady < 0) {
      ady = -ady;
    }

    // Only a one-tile step along a single axis is drawn incrementally
    if (((adx > 1) || (ady > 1)) || ((adx > 0) && (ady > 0))) {
      redrawMap();
    } else {
      if (viewColumn < lastViewColumn) {
        drawMapColumn(viewColumn);
      }

      if (viewColumn > lastViewColumn) {
        // A step right exposes the column at the far edge of the buffer window.
        drawMapColumn(viewColumn + (bufferColumns - 1));
      }

      if (viewRow < lastViewRow) {
        drawMapRow(viewRow);
      }

      if (viewRow > lastViewRow) {
        drawMapRow(viewRow + (bufferRows - 1));
      }
    }

    lastViewColumn = viewColumn;
    lastViewRow = viewRow;
  }

  public static final int otherRoom(final int joint, final int room) {
    // Bits 12-15 and 8-11 hold two types; this returns the one that is not room. Example: 0x3200
    // with room 3 gives 2, with any other room gives 3.
    if (((jointTable[joint] >> 12) & 0xF) == room) {
      return (jointTable[joint] >> 8) & 0xF;
    } else {
      return (jointTable[joint] >> 12) & 0xF;
    }
  }

  public static final int castLimit(final int room) {
    if (room < 0) {
      return 0;
    }

    short level = cardData[room][5];

    if (level == 1) {
      return 2;
    } else if (level == 2) {
      return 3;
    } else if (level == 3) {
      return 4;
    } else {
      return 2;
    }
  }

  public static final boolean isUnitPassable(final int joint, final int[] unit) {
    int room;
    // A zero room is open; otherwise cardData[room][2] decides: 1 open, 7 open only when
    // isDefeated(unit) holds.
    if ((room = otherRoom(joint, unit[21])) == 0) {
      return true;
    }
    switch (cardData[room][2]) {
    case 1:
      return true;
    case 7:
      return canEnterShoot(unit);
    }

    return false;
  }

  public static final boolean isTilePassable(int x, int y, final int[] unit) {
    // Negative pixels are rejected before dividing, since division would truncate -1 to -23 to
    // tile 0.
    if ((x < 0) || (y < 0)) {
      return false;
    }

    if ((x >= mapWidth * 24) || (y >= mapHeight * 24)) {
      return false;
    }

    y /= 24;
    x /= 24;

    // Low nibble 1 blocks, 3 is a joint whose index sits in bits 4-10, anything else is open.
    if ((tileMap[y * mapWidth + x] & 0xF) == 1) {
      return false;
    } else if ((tileMap[y * mapWidth + x] & 0xF) == 3) {
      return isUnitPassable((tileMap[y * mapWidth + x] >> 4) & 0x7F, unit);
    } else {
      return true;
    }
  }

  public static final int findEntityAt(final int x, final int y) {
    for (int i = 0; i < 160; i++) {
      if (entities[i][3] != 4) {
        continue;
      }

      // Only entities in state 4 are hit-tested; the box [7]..[10] is relative to [0], [1], edges
      // inclusive, and the lowest index wins.
      if ((x >= entities[i][7] + entities[i][0]) && (x <= entities[i][9] + entities[i][0])
          && (y >= entities[i][8] + entities[i][1]) && (y <= entities[i][10] + entities[i][1])) {
        return i;
      }
    }

    return -1;
  }

  public static final void openDoor(final int joint) {
    if ((jointTable[joint] & 1) == 0) {
      jointTable[joint] |= 1;
    }
  }

  public static final boolean isDoorOpen(final int joint) {
    if ((jointTable[joint] & 0x1) != 0) {
      return true;
    }

    return false;
  }

  // Decrements the count kept in the top six bits and shifts the low 24 bits right by two
  public static final void popPathStep(final int[] unit) {
    final int pathSlot = unit[12];

    // The count is read before shifting; a count of 0 wraps to 63, since -1 shifted into the top
    // six bits sets them all. Bits 24 to 57 are always cleared. Example: count 5 with low bits
    // 0x10 becomes count 4 with low bits 0x4.
    long stepsLeft = (unitPaths[pathSlot] >>> 64 - 6) - 1L;

    unitPaths[pathSlot] >>>= 2;
    unitPaths[pathSlot] &= 0xFFFFFFL;
    unitPaths[pathSlot] |= stepsLeft << 64 - 6;
  }

  public static final boolean isFreeOfUnits(final int room) {
    int isFree = 1;

    for (int i = 0; i < 160; i++) {
      // Every matching entity is checked, so several state-1 units show the message several times.
      if (((entities[i][3] == 1) || (entities[i][3] == 2)) && (entities[i][21] == room)) {
        if (entities[i][3] == 1) {
          GameCanvas.showMessage(getText(338), 20, 0, 2, 0);
        }

        isFree = 0;
      }
    }

    return isFree != 0;
  }

  public static final void updateRooms() {
    if (accumulator > 0) {
      accumulator--;
    }

    for (int i = 0; i < cardCount; i++) {
      // States 3, 5, 9 and 8 wait until no unit stands on the card, then enter state 2 for 50 (or
      // 20) ticks; [6] is the state to return to and [5] the level, which 3 raises, 5 lowers and 9
      // resets.
      switch (cardData[i][2]) {
      case 3:
        if (isFreeOfUnits(i)) {
          cardData[i][2] = 2;
          cardData[i][6] = 1;
          cardData[i][4] = 50;
          cardData[i][7] = 50;
          cardData[i][5]++;
        }
        break;
      case 5:
        if (isFreeOfUnits(i)) {
          cardData[i][2] = 2;
          cardData[i][6] = 1;
          cardData[i][4] = 50;
          cardData[i][7] = 50;
          cardData[i][5]--;
        }
        break;
      case 9:
        if (isFreeOfUnits(i)) {
          cardData[i][2] = 2;
          cardData[i][6] = 0;
          cardData[i][4] = 50;
          cardData[i][7] = 50;
          cardData[i][5] = 0;
        }
        break;
      case 8:
        if (isFreeOfUnits(i)) {
          cardData[i][4] = 20;
          cardData[i][7] = 20;
          cardData[i][2] = 2;
        }
        break;
      case 2:
        // Checked before decrementing, so with a duration of 50 the tile updates once, at 25.
        if (cardData[i][4] == (cardData[i][7] / 2)) {
          GameCanvas.rebuildRoom(i, false);
        }

        if (--cardData[i][4] <= 0) {
          cardData[i][2] = cardData[i][6];
        } else {

          // Every third frameTick, records tied to this card, or records with [10] of 100 or more
          // when the card is 8, spawn a wanderer.
          if (frameTick % 3 == 0) {
            for (int j = 0; j < cardRecordCount; j++) {
              if ((cardRecords[j][10] == i)
                  || ((cardRecords[j][10] >= 100) && (i == 8))) {
                spawnEffect(cardRecords[j][0], cardRecords[j][1], 0, 10 + randomBelow(4));
              }
            }
          }
        }
        break;
      }
    }
  }

  public static final boolean crossesTileBoundary(final int x1, final int y1, final int x2, final int y2) {
    // Compares key values, so two tiles with equal keys count as no crossing. Both points must lie
    // inside the map.
    if (tileMap[(y1 / 24 * mapWidth) + x1 / 24] != tileMap[(y2 / 24 * mapWidth) + x2 / 24]) {
      return true;
    }

    return false;
  }

  public static final void queueCameraMove(final int kind, final int arg1, final int arg2, final int delay) {
    // Only three slots; actionCount keeps counting past three and later commands are dropped.
    if (++actionCount <= 3) {
      actionQueue[actionCount - 1][0] = kind;
      actionQueue[actionCount - 1][1] = arg1;
      actionQueue[actionCount - 1][2] = arg2;
      actionQueue[actionCount - 1][3] = delay;
    }
  }

  public static final void startCameraMoves() {
    // Only the first queued command runs; the queue and actionCount are left as they are.
    actionIndex = 0;

    switch (actionQueue[actionIndex][0]) {
    case 0:
      panToEntity(entities[actionQueue[actionIndex][1]]);
      break;
    case 1:
      panToPoint(actionQueue[actionIndex][1], actionQueue[actionIndex][2]);
      break;
    }
  }

  public static final void panToEntity(final int[] entity) {
    if (entity != null) {
      cameraSpeed = 0;
      stepDivisor = 1;
      followedEntity = entity;
      cameraMode = 2;
    }
  }

  public static final void panToPoint(final int x, final int y) {
    cameraSpeed = 0;
    stepDivisor = 1;
    targetX = x;
    targetY = y;
    cameraMode = 3;
  }

  public static final void followEntity(final int[] entity) {
    if (entity != null) {
      followedEntity = entity;
      cameraMode = 1;
    }
  }

  public static final void clampView(final int x, final int y) {
    // Keeps the camera at least centerX from either edge; on a 960-pixel map with centerX 120,
    // cameraX stays in 120..840.
    if ((x > centerX) && (x < (mapWidth * 24) - centerX)) {
      cameraX = x;
    } else {
      cameraX = (x <= centerX) ? centerX : ((mapWidth * 24) - centerX);
    }

    if ((y > centerY) && (y < (mapHeight * 24) - centerY)) {
      cameraY = y;
    } else {
      cameraY = (y <= centerY) ? centerY : ((mapHeight * 24) - centerY);
    }

  }

  public static final void clampViewToPoint(final int pos[]) {
    clampView(pos[0], pos[1]);
  }

public static final void updateCamera()
{
// Saved first so a frame where clamping stopped the camera counts as arrival and the queue still
// moves on.
lastCameraX = cameraX;
lastCameraY = cameraY;
// While a delay counts down the method returns early, so the scroll fields below keep last frame's
// values.
if ( (!inputLocked) && (holdTimer > 0) )
        {
        --holdTimer;
        return;
        }
        if (!inputLocked)
        {
        switch (cameraMode)
        {
        case 1:

                        clampViewToPoint( followedEntity );
break;
        case 2:

                        targetX = followedEntity[0];
targetY = followedEntity[1];
                        // falls through: move towards the new target
case 3:
                        // The step grows by one pixel per frame, up to 6.
                        if ( cameraSpeed < 6 )
                                ++cameraSpeed;
                        stepDivisor = 1;
                        // A gap of 2 or less snaps straight onto the target, so the step never
                        // overshoots it.
                        if ( ( (cameraX - targetX) < 0 ? - (cameraX - targetX) : (cameraX - targetX) ) <= 2 )
                                stepX = targetX;
                        else {
                                if ( ( (cameraX - targetX) < 0 ? - (cameraX - targetX) : (cameraX - targetX) ) <= 20 )
                                        stepDivisor = 2;
                                // The inner quotient is the sign of the gap, +1 or -1, so the
                                // camera moves cameraSpeed pixels toward the target, or half that
                                // within 20 pixels. Example: cameraX 100, target 50 and
                                // cameraSpeed 6 give stepX 94; at a gap of 15 it moves 3.
                                stepX = cameraX - ( (cameraSpeed / stepDivisor) * ( (cameraX - targetX) / ( (cameraX - targetX) < 0 ? - (cameraX - targetX) : (cameraX - targetX) ) ) );
                                }
                        // Reset before the Y axis so a slowdown chosen for X does not halve the Y
                        // step.
                        stepDivisor = 1;
                        if ( ( (cameraY - targetY) < 0 ? - (cameraY - targetY) : (cameraY - targetY) ) <= 2 )
                                stepY = targetY;
                        else {
                                if ( ( (cameraY - targetY) < 0 ? - (cameraY - targetY) : (cameraY - targetY) ) <= 20 )
                                        stepDivisor = 2;
                                stepY = cameraY - ( (cameraSpeed / stepDivisor) * ( (cameraY - targetY) / ( (cameraY - targetY) < 0 ? - (cameraY - targetY) : (cameraY - targetY) ) ) );
                                }
                        clampView( stepX, stepY );
break;
default:
                        break;
        }

        // target reached or camera did not move: run the next queued action
        if ( ( ( (stepX - targetX) < 0 ? -(stepX - targetX) : (stepX - targetX) ) <= 2 && ( (stepY - targetY) < 0 ? -(stepY - targetY) : (stepY - targetY) ) <= 2 ) || cameraX == lastCameraX && cameraY == lastCameraY )
                if ( actionIndex < ( actionCount - 1 ) && actionCount > 0 )
                        {
                        // The delay of the entry just finished is read before advancing, so the
                        // pause falls between that entry and the next.
                        holdTimer = actionQueue[actionIndex][3];
                        ++actionIndex;
                        switch ( actionQueue[actionIndex][0] )
                                {
                                case 0:

                                        panToEntity( entities[actionQueue[actionIndex][1]] );
break;
                                case 1:

                                        panToPoint( actionQueue[actionIndex][1], actionQueue[actionIndex][2] );
break;
default:
                                        break;
                                }

                        }
                else
                        {
                        // Queue used up: mode 2 falls back to mode 1.
                        if ( cameraMode == 2 )
                                cameraMode = 1;
                        }
        }

        // Java's / and % truncate toward zero, so these tile and pixel offsets match the grid only
        // for a nonnegative scrollPixel. Example: scrollPixelX 130 gives firstCol 5 and a 10 pixel
        // remainder, shifting the first column 10 pixels left.
        scrollPixelX = (cameraX - centerX);
scrollPixelY = (cameraY - centerY);
viewColumn = (scrollPixelX / 24);
viewRow = (scrollPixelY / 24);
scrollOffsetX = (cameraScreenX - (cameraX - scrollPixelX)) - (scrollPixelX % 24);
scrollOffsetY = (cameraScreenY - (cameraY - scrollPixelY)) - (scrollPixelY % 24);
return;
}


private static final void drawTileSprite( Graphics graphics, int index, int shift, int x, int y, int mode, int extra )
{
// Reads a 7-bit field starting at bit (shift - 1) * 7 + 4 and subtracts one, so a zero field
// yields sprite -1. Shift 4 reads bits 25 to 31; shift 1 reads bits 4 to 10, the field renderMap
// reads for kind-3 tiles.
spriteFrames[0] = (byte) ( ( (tileMap[index] >>> ( (shift - 1) * 7 + 4) ) & 127) - 1 );
spriteX[0] = (short) x;
spriteY[0] = (short) y;
drawSprite( graphics, 0, mode, extra, 1, 1 );
return;
}


 private static final void drawSpriteVariant( Graphics graphics, int index, int x, int y, int mode, int extra )
{
drawTileSprite( graphics, index, 4, x, y, mode, extra );
return;
}


private static final void drawSpriteAt( Graphics graphics, int col, int row, int x, int y )
{
if ( row < ( mapHeight - 1 ) )
        if ( (tileMap[( (row + 1) * mapWidth + col)] & 15) == 1 )
                {
                int belowLeft = -1;
int belowRight = -1;
                // A neighbour outside the map stays -1, whose low bit is 1, so map edges count as
                // odd tiles and get no side overlay.
                if ( col > 0 )
                        belowLeft = (tileMap[( (row + 1) * mapWidth + (col - 1))] & 15);
                if ( col < ( mapWidth - 1 ) )
                        belowRight = (tileMap[( (row + 1) * mapWidth + (col + 1))] & 15);
        int belowIndex = (row + 1) * mapWidth + col;
if ( (belowLeft & 1) == 0 )
                        drawSpriteVariant( graphics, ( belowIndex - 1 ), x, y + 24, 1, -5 );
                if ( (belowRight & 1) == 0 )
                        drawSpriteVariant( graphics, ( belowIndex + 1 ), x, y + 24, 2, -5 );
                if ( row == (mapHeight - 2) )
                        {
                        spriteFrames[0] = 1;
spriteX[0] = (short) x;
spriteY[0] = (short) (y + 0);
drawSprite( graphics, 0, 0, 0, 1, 1 );
spriteX[0] = (short) x;
spriteY[0] = (short) (y + 24);
drawSprite( graphics, 0, 0, 0, 1, 1 );
                        }
                }
        else if ( row >= (mapHeight - 2) || (tileMap[( (row + 2) * mapWidth + col)] & 15) != 1 || col > 0 && (tileMap[( (row + 2) * mapWidth + (col - 1))] & 15 & 1) == 0 || col < (mapWidth - 1) && (tileMap[( (row + 2) * mapWidth + (col + 1))] & 15 & 1) == 0 )
                    drawSpriteVariant( graphics, ( (row + 1) * mapWidth + col), x, y + 24, 0, 0 );
        return;
}


private static final void drawSpriteCentered( Graphics graphics, int index, int x, int y, int mode, int extra )
{
spriteFrames[0] = (byte) ( ( (tileMap[index] >>> 11) & 127 ) - 1 );
spriteX[0] = (short) x;
spriteY[0] = (short) y;
drawSprite( graphics, 0, mode, extra, 1, 2 );
return;
}


private static final void drawDoorIcon( Graphics graphics, int x, int y, int joint )
{
int iconType =  10;

        if( !isDoorOpen(joint) ) {
                // An undiscovered tile's icon depends on cardData[...][2] for the 4-bit indexes in
                // bits 12 to 15 and 8 to 11 of jointTable: a 0 gives 9, a 7 gives 11, both 1 gives
                // 8, otherwise 12. Discovered tiles keep 10.
                short stateA = ( cardData[( (jointTable[joint] >> 12) & 15)][2] );
short stateB = ( cardData[( (jointTable[joint] >> 8) & 15)][2] );
if (  (  stateA  != 0 &&  stateB  != 0 ) ) {
                    if (  (  stateA  != 7 &&  stateB  != 7 )  ) {
                        if (  (  stateA  != 1 ||  stateB  != 1 )  ) 
                                iconType =  12 ;
                        else {
                        iconType =  8 ;
                        }
                        }
                    else {
                    iconType =  11 ;
                    }
                }
                else
                    iconType =  9 ;
        }
        spriteFrames[0] = (byte) iconType;
        spriteX[0] = (short) x;
spriteY[0] = (short) (y - 24);
drawSprite( graphics, 0, 0, 0, 1, 2 );
return;
}


private static final void drawTileBorders( Graphics graphics, int col, int row, int x, int y )
{
   
	// Missing neighbours stay -1; since -1 & 1 is 1, an edge acts as an odd neighbour in every bit
	// test below.
	int rightTile = -1;
	int leftTile = -1;
	int aboveTile = -1;
	int belowTile = -1;
	// Distinct negative defaults mean two corners left unset never compare equal, and the leftFrame > 0
	// and topFrame >= 0 tests keep unset corners from being drawn.
	int leftFrame = -1;
	int rightFrame = -2;
	int topFrame = -3;
	int bottomFrame = -4;
	

  if ( col > 0 )
            leftTile = (tileMap[( row * mapWidth + (col - 1))] & 15);
        if ( col < ( mapWidth - 1 ) )
        rightTile = (tileMap[( row * mapWidth + (col + 1))] & 15);
if ( row > 0 )
            aboveTile = (tileMap[( (row - 1) * mapWidth + col)] & 15);
        if ( row < ( mapHeight - 1 ) )
        belowTile = (tileMap[( (row + 1) * mapWidth + col)] & 15);
int index = row * mapWidth + col;
// side overlays are skipped while the guard holds this value
if ( lastCheat != -550272700 )
        {
                if ( (belowTile & 1) == 0 )
                        {
                                if ( ((rightTile & 1) == 1) && ((leftTile & 1) == 1) )
                                        drawSpriteCentered( graphics, index, x, y - 24, 0, 0 );
                                else if ( ((leftTile & 1) == 0) && ((rightTile & 1) == 1) )
                                    drawSpriteCentered( graphics, ( index + 1), x, y - 24, 2, 5 );
                            else if ( ((rightTile & 1) == 0) && ((leftTile & 1) == 1) )
                                drawSpriteCentered( graphics, ( index - 1), x, y - 24, 1, 5 );
                        }
                        else if ( ((rightTile & 1) == 1) && ((leftTile & 1) == 1) )
                            {
                        drawSpriteCentered( graphics, ( index - 1), x, y - 24, 1, -5 );
drawSpriteCentered( graphics, ( index + 1), x, y - 24, 2, -5 );
                        }
                        else if ( ((rightTile & 1) == 0) && ((leftTile & 1) == 1) )
                                drawSpriteCentered( graphics, ( index - 1), x, y - 24, 1, -5 );
                            else if ( ((leftTile & 1) == 0) && ((rightTile & 1) == 1) )
                                drawSpriteCentered( graphics, ( index + 1), x, y - 24, 2, -5 );
        }
                if ( belowTile < 0 )
                belowTile = 1;
                if ( (leftTile & 1) == 0 )
                {
                    if ( (aboveTile & 1) == 1 )
                    {
                        if ( (belowTile & 1) == 1 )
                            leftFrame = 1;
                        else
                            leftFrame = 2;
                    }
                    else if ( (belowTile & 1) == 1 )
                            leftFrame = 4;
                }
                else if ( (aboveTile & 1) == 1 )
                {
                    if ( (belowTile & 1) == 1 )
                        leftFrame = 6;
                    else
                        leftFrame = 5;
                }
                else if ( (belowTile & 1) == 1 )
                        leftFrame = 3;
                    else
                        leftFrame = 0;
                
                if ( (rightTile & 1) == 0 )
                {
                if ( (aboveTile & 1) == 1 )
                    {
                    if ( (belowTile & 1) == 1 )
                        rightFrame = 1;
                    else
                        rightFrame = 5;
                    }
                    else if ( (belowTile & 1) == 1 )
                            rightFrame = 3;
                }
                else if ( (aboveTile & 1) == 1 )
                {
                    if ( (belowTile & 1) == 1 )
                        rightFrame = 6;
                    else
                        rightFrame = 2;
                }
                else if ( (belowTile & 1) == 1 )
                        rightFrame = 4;
                    else
                        rightFrame = 0;
                if ( (aboveTile & 1) == 0 )
                {
                    if ( (rightTile & 1) == 0 )
                    {
                        if ( (leftTile & 1) == 1 )
                            topFrame = 3;
                    }
                    else if ( (leftTile & 1) == 0 )
                                topFrame = 4;
                            else
                                topFrame = 0;
                }
                else if ( (rightTile & 1) == 0 )
                    {
                    if ( (leftTile & 1) == 0 )
                        topFrame = 1;
                    else
                        topFrame = 5;
                    }
                    else if ( (leftTile & 1) == 0 )
                            topFrame = 2;
                        else
                            topFrame = 6;
                if ( (belowTile & 1) == 0 )
                    {
                    if ( (rightTile & 1) == 0 )
                    {
                        if ( (leftTile & 1) == 1 )
                            bottomFrame = 5;
                    }
                    else if ( (leftTile & 1) == 0 )
                                bottomFrame = 2;
                            else
                                bottomFrame = 0;
                    }
                else if ( (rightTile & 1) == 0 )
                {
                    if ( (leftTile & 1) == 0 )
                        bottomFrame = 1;
                    else
                        bottomFrame = 3;
                }
                else if ( (leftTile & 1) == 0 )
                            bottomFrame = 4;
                        else
                            bottomFrame = 6;
spriteX[0] = (short) x;
spriteY[0] = (short) (y - 24);
// Equal halves mean one piece covers the top, drawn with frame 0 or, when topFrame and bottomFrame differ, as
// frames 3 and 4; unequal halves use frames 1 and 2.
if ( leftFrame == rightFrame )
        {
        if ( (topFrame != bottomFrame) && (topFrame >= 0) )
                {
                spriteFrames[0] = (byte) topFrame;
drawSprite( graphics, 0, 3, 0, 1, 1 );
spriteFrames[0] = (byte) bottomFrame;
drawSprite( graphics, 0, 4, 0, 1, 1 );
                }
                else if ( leftFrame > 0 )
            {
                spriteFrames[0] = (byte) leftFrame;
drawSprite( graphics, 0, 0, 0, 1, 1 );
            }
        }
        else
                {
                spriteFrames[0] = (byte) leftFrame;
drawSprite( graphics, 0, 1, 0, 1, 1 );
spriteFrames[0] = (byte) rightFrame;
drawSprite( graphics, 0, 2, 0, 1, 1 );
                }
return;
}


public static final void renderMap( Graphics graphics, int w, int h )
{
int col = 0;
int row = 0;
int drawIndex = 0;
int colCount = 0;
int rowCount = 0;
int bgX = 0;
int bgY = 0;
// The row loop walks drawOrder once in ascending y, so it must be sorted first.
sortEntitiesByY();
if ( w > ( screenWidth / 2 ) )
    w = screenWidth / 2;
if ( h > ( screenHeight / 2 ) )
h = screenHeight / 2;
colCount = (w + cameraScreenX - scrollOffsetX) / 24 + 1;
rowCount = (h + cameraScreenY - scrollOffsetY) / 24 + 2;

updateMapView();
bgX = cameraScreenX - (cameraX - bufferBaseColumn * 24);
bgY = cameraScreenY - (cameraY - bufferBaseRow * 24);
// Four copies in a 2 by 2 grid cover twice the image's width and height from bgX, bgY.
graphics.drawImage( backBuffer, bgX, bgY, Graphics.TOP | Graphics.LEFT );
graphics.drawImage( backBuffer, bgX + bufferWidth, bgY, Graphics.TOP | Graphics.LEFT );
graphics.drawImage( backBuffer, bgX, bgY + bufferHeight, Graphics.TOP | Graphics.LEFT );
graphics.drawImage( backBuffer, bgX + bufferWidth, bgY + bufferHeight, Graphics.TOP | Graphics.LEFT );
// Starts one row early and runs two rows past the visible count because borders are drawn one row
// late and icons two rows late.
for ( row = viewRow - 1; row < viewRow + rowCount + 2; ++row )
        {
        if ( (row >= -1) && (row < mapHeight) )
                {
                for ( col = viewColumn; col < viewColumn + colCount; ++col )
                        {
                        if ( (col >= 0) && (col < mapWidth) )
                                {
                                int tileX = scrollOffsetX + (col - viewColumn) * 24;
int tileY = scrollOffsetY + (row - viewRow) * 24;
                                // Borders of row - 1 and icons of row - 2 are painted here, before
                                // the entities of row - 1 below, so those entities appear over
                                // them.
                                if ( (row > 0) && (tileMap[( (row - 1) * mapWidth + col)] & 15) == 1 )
                                        drawTileBorders( graphics, col, ( row - 1), tileX, tileY - 24 );
                                if ( (row > 1) && (tileMap[( (row - 2) * mapWidth + col)] & 15) == 3 )
                                        drawDoorIcon( graphics, tileX, tileY - 48, ( (tileMap[( (row - 2) * mapWidth + col)] >>> 4) & 127) );
                                }
                        }
                }
                // entities are sorted by y, so draw those on the previous row
                if ( row > 0 )
                {
                // drawIndex carries over between rows, so the sorted entries are visited in one
                // pass; the loop stops at the first entity below row - 1.
                while ( drawIndex < 160 )
                    {
                    int[] u = entities[drawOrder[drawIndex]];
                    int entityRow = u[1] / 24;
                    if ( entityRow == ( row - 1 ) )
                            {
                            // Culls with a 20 pixel margin; type-3 entities with u[12] set are
                            // left for the final pass so they are drawn over everything else.
                            if ( ( cameraScreenX - ( cameraX - u[0] ) ) > -20 &&  ( cameraScreenX - ( cameraX - u[0] ) ) < ( screenWidth + 20 ) && ( u[3] != 3 || ( u[3] == 3 && u[12] == 0 ) ) )
                                drawEntity( graphics, u, scrollPixelX, scrollPixelY );
                            }
                        if ( entityRow > ( row - 1 ) )
                            break;
                        ++drawIndex;
                        }
                    }
                }
        for ( col = 0; col < slotCount; ++col )
            {
            if ( slotOccupants[col] >= 0 )
                drawTaskOverlay( graphics, entities[slotOccupants[col]] );
            }
col = 0;
// Late pass for type-3 entities created with drawLast, drawn after the map and units.
while ( col < 160 )
        {
        int[] u = getEntity( col );
        if ( (u[3] == 3 && u[12] == 1) && ( ( cameraScreenX - ( cameraX - u[0] ) ) > -20 &&  ( cameraScreenX - ( cameraX - u[0] ) ) < ( screenWidth + 20 ) && cameraScreenY - (cameraY - u[1]) > -40 && cameraScreenY - (cameraY - u[1]) < (screenHeight + 40)) )
                drawEntity( graphics, u, scrollPixelX, scrollPixelY );
        ++col;
            }

// Leaves the clip at the full screen for whatever draws next.
graphics.setClip( 0, 0, screenWidth, screenHeight );
return;
}


/**
 * Slot i uses logStrings[2i] for the title, [2i + 1] for the text, logTimes[i] for the frame written
 * and logJobs[i] for its group, -1 meaning none.
 */
public static final void clearMessageSlots()
{
int index = 0;
for ( index = 0; index < 10; ++index )
{
    logStrings[index * 2] = null;
logStrings[index * 2 + 1] = null;
logTimes[index] = 0;
logJobs[index] = -1;
}
return;
}


public static final void logEvent(String text, String title, int group)
{
final int slotTotal = 10;
int slot = -1;
int oldest = -1;
int index = 0;
int base = 0;
if ( group < 0 )
        {
        for ( index = 0; index < slotTotal; ++index )
                {
                // With a negative group, slots whose own group is negative are freed first and so
                // are reused before grouped ones.
                if ( (logJobs[index] < 0) && logStrings[index * 2] != null )
                        logStrings[index * 2] = null;
                }
        }
for ( index = 0; index < slotTotal; ++index )
        {
        if( (logStrings[index * 2] == null) )
                {
                slot = index;
                break;
                }
        }
// no free slot: reuse the oldest one
if ( slot < 0 )
        {
        // The slot with the smallest frame stamp is the oldest; ties keep the lowest index.
        oldest = 0x7FFFFFFF;
for ( index = 0; index < slotTotal; ++index )
                {
                if( (ManagerEngine.logTimes[index] < oldest) )
                    {
                    oldest = ManagerEngine.logTimes[index];
                    slot = index;
                    }
                }
}
if ( logStrings[slot * 2] == null )
 logStrings[slot * 2] = null;
        base = slot * 2;
        logStrings[base] = title;
// The entry text carries frameTick / 300, e.g. 2 at frame 750.
logStrings[base + 1] = new StringBuffer().append( text ).append( " (" ).append( getText( 119 ) ).append( " " ).append( frameTick / 300 ).append( ")" ).toString();
        ManagerEngine.logTimes[slot] = frameTick;
logJobs[slot] = group;
        // The first logged event shows hint 419 instead of the event line; later events push the
        // prefixed text.
        if ( !showHintOnce( 419 ) )
        pushMessage( new StringBuffer().append( getText( 401 ) ).append( ": " ).append( text ).toString() );
        return;
        }


public static final void resetMessages()
{
int index = 0;
for ( index = 0; index < 5; ++index )
(pendingMessages[index]) = null;
hasMessages =  false;
for ( index = 0; index < 9; ++index )
(cooldownUntil[index]) = -9999;
return;
}


public static final void pushMessage( String message )
{
int index = 0;
if ( (commandScript == null) && (settings[3] == 1) )
        {
        if ( pendingMessages[4] != null )
            SoundPlayer.playSound( 9 );
        else
            SoundPlayer.playSound( 8 );
        }
// pendingMessages[0] is newest; the shift drops pendingMessages[4], which is why the sound above differs when that
// slot is full.
for ( index = 4; index > 0; --index )
    (pendingMessages[index]) = pendingMessages[index - 1];
pendingMessages[0] = message;
// hasMessages marks that the list holds messages; pollMessage clears it when the last one is taken.
hasMessages =  true;
return;
}


public static final boolean showHintOnce( int hintId )
{
int hintBit = 0;

hintBit = 0;
// Each known id owns one bit of hintsShown, so its hint shows once until those flags are
// cleared.
switch ( hintId )
{
case 418:
 hintBit = 4;
                        break;
case 419:
hintBit = 32;
break;
case 420:
hintBit = 1;
break;
case 421:
hintBit = 2;
break;
case 422:
hintBit = 16;
break;
case 423:
hintBit = 8;
break;
case 184:
hintBit = 64;
break;
default:
hintBit = 0;
break;
}

// An unknown id maps to 0, so this test always passes and its text is pushed on every call.
if ( (hintsShown & hintBit) == 0 )
        {
        hintsShown = hintsShown | hintBit;
pushMessage( getText( hintId ) );
return true;
}
return false;
}


public static final void queueTimedMessage( String text, int group, boolean force )
{
// Group indexes cooldownUntil, so it must be 0 to 8; a sent message blocks its group for 600
// frames unless forced.
if ( (cooldownUntil[group] < frameTick) || force )
        {
        pushMessage( text );
cooldownUntil[group] = frameTick + 600;
        }
return;
}


public static final String pollMessage()
{
int oldest = -1;
int index = 0;
String message = null;
for ( index = 0; index < 5; ++index )
    {
    if ( pendingMessages[index] != null )
        oldest = index;
    }
// Takes the oldest entry, the highest filled index, and returns null when all five are empty.
if ( oldest >= 0 )
        {
        if ( oldest == 0 )
    hasMessages =  false;
message = pendingMessages[oldest];
(pendingMessages[oldest]) = null;
}
return message;
}


public static final void drawMessages( Graphics graphics )
{
int index = 0;
int iconX = 0;
int iconY = 0;
int iconWidth = 0;
if ( !hasMessages )
        return;
iconX = 5;
// One icon per message along the bottom, 5 pixels above the edge, each spriteTable[602] + 2 pixels
// after the last; null entries leave no gap.
iconY = screenHeight - (spriteTable[603] + 5);
iconWidth = spriteTable[602];
spriteFrames[60] = 18;
for ( index = 0; index < 5; ++index )
        {
        if ( (pendingMessages[index] == null) )
                continue;
        // the newest entry blinks
        if ( (iconX <= (screenWidth - iconWidth)) && ( (((frameTick >> 1) & 1 )) == 0 || index > 0 ) )
            {
            spriteX[60] = (short) iconX;
spriteY[60] = (short) iconY;
drawSprite( graphics, 60, 0, 0, 1, 1 );
}
iconX += iconWidth + 2;
}
return;
}


public static final boolean advanceEntityState( int[] u )
{
int k = 0;
int nextNode = 0;
int mult = 0;
long seq = 0L;

// The low byte of u[13] selects the pathNodes entry and is then replaced with the next value; the
// upper bits are kept.
seq = pathNodes[(u[13] & 255)];
// mult is -1 unless the top six bits of the timer are set, otherwise its low two bits.
mult = (int) (unitPaths[u[12]] >>> 58 > 0L ? unitPaths[u[12]] & 3L : -1L);
// Selects one byte of seq: bits 24 to 31 for mult -1, and from bit 32 + 8 * mult for 0 to 3.
// Example: mult 1 reads bits 40 to 47.
k = (int) ( (seq >>> (32 + (mult * 8))) & 255);
nextNode = k - 1;
// A zero byte gives nextNode = -1, so the entity is left unchanged and false is returned.
if ( (nextNode < 0) || (nextNode >= 255) )
        return false;
u[13] &= ~255;
u[13] |= (nextNode & 255);
return true;
}


public static final void resetEntity( int[] u )
{
int i = 0;
for ( i = 0; i < 30; ++i )
(u[i]) = 0;
// u[3] of 0 marks the slot free for allocateEntity.
u[19] = u[18] = -1;
return;
}


public static final void resetEntities()
{
int index = 0;
int i = 0;
for ( index = 0; index < 160; ++index )
    {
    resetEntity( entities[index] );
// Restores the identity draw order before any sort.
drawOrder[index] = index;
    }
for ( i = 0; i < cardCount; ++i )
    GameCanvas.rebuildRoom( i, false );
return;
}


/**
 * Sorts only the index table by u[1], so entity arrays never move and references stay valid.
 * Passes repeat until none swaps; equal y keep their order.
 */
public static final void sortEntitiesByY()
{
int done = 0;
int i = 0;
done = 0;
while ( done == 0 )
        {
        done = 1;
for ( i = 0; i < 159; ++i )
                {
                if( (entities[drawOrder[i]][1] > entities[drawOrder[(i + 1)]][1]) )
                        {
                        done = 0;
int temp = drawOrder[( i + 1 )];
drawOrder[( i + 1 )] = drawOrder[i];
drawOrder[i] = temp;
                        }
                }
        }
return;
}


public static final int[] findNearestEntity( int x, int y, int[] exclude, int type, int maxDist )
{
int i = 0;
int[] candidate = null;
int dist = 0;
int bestDist = 0x7FFFFFFF;
int bestIndex = -1;
// A negative maxDist removes the limit; type 0 or below matches any entity with u[3] > 0.
if ( maxDist < 0 )
        maxDist = 0x7FFFFFFF;
        {
        for ( i = 0; i < 160; ++i )
                {
                if( (( candidate = entities[i] ) != exclude) && (candidate[3] > 0) && ((type <= 0) || (type == candidate[3])) && (dist = squaredDistance(x, y, candidate[0], candidate[1]) ) < bestDist && (dist <= maxDist) )
                        {
                        bestDist = dist;
                        bestIndex = i;
                        }
                }
        }
// Strict < keeps the lowest index on ties; returns null when nothing qualifies.
return getEntity( bestIndex );
}


public static final int[] getEntity( int index )
{
if ( (index < 0) || (index >= 160) )
        return null;
return entities[index];
}


public static final int indexOfEntity( int[] u )
{
int i = 0;
for ( i = 0; i < 160; ++i )
    {
    if ( entities[i] == u )
        return i;
    }
return -1;
}


// takes a free slot, else reuses a type-3 slot, else returns a detached array
public static final int[] allocateEntity( int type, int x, int y )
{
int[] u = null;
int freeIndex = -1;
int reuseIndex = -1;
int i = 0;
for ( i = 0; i < 160; ++i )
        {
        if ( entities[i][3] == 0 )
                {
                freeIndex = i;
break;
                }
            else
            {
            if ( entities[i][3] == 3 )
                reuseIndex = i;
            }
        }
// The last type-3 slot found is reused. A detached array is not in entities, so it is never drawn
// and indexOfEntity gives -1 for it.
if ( freeIndex < 0 )
    {
    if ( reuseIndex < 0 )
        return new int[30];
u = entities[reuseIndex];
}
else
    u = entities[freeIndex];
resetEntity( u );
u[3] = type;
u[0] = x;
u[1] = y;
return u;
}


public static final int[] spawnAtTile( int type, int room )
{
int[] u;
(u = allocateEntity( type, cardData[room][0] * 24 + 12, cardData[room][1] * 24 + 12 ))[21] = room;
return u;
}


public static final int[] spawnParticle( int x, int y, int offsetY, int sprite, int lifetime, int framePeriod, int velX, int velY, int velOffset, int movePeriod, int frame, boolean drawLast )
{
int[] u;
(u = allocateEntity( 3, x, y ))[2] = offsetY;
u[4] = sprite;
u[5] = lifetime;
u[6] = framePeriod;
u[7] = frame;
u[8] = movePeriod;
u[9] = velX;
u[10] = velY;
u[11] = velOffset;
// u[12] set sends the entity to the late drawing pass in renderMap.
u[12] = drawLast ? 1 : 0;
return u;
}


public static final void spawnEffect( int x, int y, int offsetY, int lifetime )
{
int sprite = 1 + randomBelow( 3 );
if ( sprite == 1 )
    spawnParticle( x + randomBelow( 20 ) - 10, y + randomBelow( 20 ) - 10, offsetY, sprite, lifetime, 1, 0, 0, 0, 0, 0, true );
else if ( sprite == 2 )
    spawnParticle( x + randomBelow( 20 ) - 10, y + randomBelow( 20 ) - 10, offsetY, sprite, lifetime, 1, 0, 0, 0, 0, 0, true );
else if ( sprite == 3 )
    spawnParticle( x + randomBelow( 20 ) - 10, y + randomBelow( 20 ) - 10, offsetY, sprite, lifetime, 1, 0, 0, 0, 0, 0, true );
return;
}

    /**
     * Returns null when the record's sprite image is not loaded and force is false, so callers must
     * check the result. spriteInfo holds 10 shorts per sprite, and field 0 is the image index.
     */
    public static final int[] createObject(int x, int y, int sprite, int spriteFrame, int record, int time, int boxLeft, int boxTop, int boxRight, int boxBottom, boolean force) {
        int[] object = null;

        // Solo se crea si el sprite del elemento está cargado, o si se fuerza
        if ((sprites[spriteTable[cardRecords[record][3] * 10 + 0]] != null) || force)
        {
            object = allocateEntity(4, x, y);
            object[4] = sprite;
            object[5] = spriteFrame;

            object[11] = record;
            object[6] = time;

            object[7] = boxLeft / 1;
            object[8] = boxTop / 1;

            object[9] = boxRight / 1;
            object[10] = boxBottom / 1;
        }

        return object;
    }

    /**
     * horizontalDir holds the horizontal result (1 right, 3 left), and verticalDir the vertical one (0 down,
     * 2 up). -1 comes back only when neither distance passes threshold.
     */
    public static final int chooseDirection(int x1, int y1, int x2, int y2, int threshold, int randomCutoff) {
        int distX = x2 - x1;
        int distY = y2 - y1;
        if (distX < 0) distX = -distX;
        if (distY < 0) distY = -distY;

        int horizontalDir = -1;
        int verticalDir = -1;

        if (distX > threshold) {
            if (x2 - x1 > 0) horizontalDir = 1; // Dcha
            else horizontalDir = 3;             // Izda
        }

        if (distY > threshold) {
            if (y2 - y1 > 0) verticalDir = 0; // Bajo
            else verticalDir = 2;             // Arriba
        }

        if (horizontalDir == -1) horizontalDir = verticalDir;
        if (verticalDir == -1) verticalDir = horizontalDir;

        // The random byte is 0..255. With randomCutoff = 128 each draw passes 127 times in 256, randomCutoff
        // >= 255 never passes, and a negative randomCutoff always returns the horizontal result.
        if ((randomPositive() & 0xFF) > randomCutoff) return horizontalDir; // Devolver horizontal
        if ((randomPositive() & 0xFF) > randomCutoff) return verticalDir; // Devolver vertical

        // Si no, el eje con mayor distancia
        if (distX > distY) {
            return horizontalDir;
        }
        else {
            return verticalDir;
        }
    } // end chooseDirection


    /**
     * Pixel coordinates are turned into 24-pixel tile indices, and each test samples a tile centre
     * (index * 24 + 12). Points in the same tile pass with no test at all.
     */
    public static final boolean isPathClear(int x1, int y1, int x2, int y2, int[] unit) {
        int i;
        boolean canMoveX1Y1toX2 = true;
        boolean canMoveX2Y2toX1 = true;

        int delStartTileX;
        int delStartTileY;
        int delEndTileX;
        int delEndTileY;

        if (y2 < y1) { // Arriba
            delStartTileY = y2 / 24;
            delEndTileY = y1 / 24;
        }
        else { // Abajo
            delStartTileY = y1 / 24;
            delEndTileY = y2 / 24;
        }

        if (x2 < x1) { // Izda
            delStartTileX = x2 / 24;
            delEndTileX = x1 / 24;
        }
        else { // Dcha
            delStartTileX = x1 / 24;
            delEndTileX = x2 / 24;
        }

        // Cambio verticalmente primero
        for (i=0; i < (delEndTileY - delStartTileY); i++) {
            if (!isTilePassable(delStartTileX * 24 + 12, (delStartTileY + i) * 24 + 12, unit)) {
                canMoveX1Y1toX2 = false;
            }

            if (!isTilePassable(delEndTileX * 24 + 12, (delEndTileY - i) * 24 + 12, unit)) {
                canMoveX2Y2toX1 = false;
            }
        }

        // Sigo horizontalmente después
        for (i=0; i < (delEndTileX - delStartTileX); i++) {
            if (!isTilePassable((delStartTileX + i) * 24 + 12, delStartTileY * 24 + 12, unit)) {
                canMoveX1Y1toX2 = false;
            }

            if (!isTilePassable((delEndTileX - i) * 24 + 12, delEndTileY * 24 + 12, unit)) {
                canMoveX2Y2toX1 = false;
            }
        }

        return (canMoveX1Y1toX2 && canMoveX2Y2toX1);
    } // end isPathClear


    public static final long computePath(int xStart, int yStart, int room, int[] unit) {
        return GameCanvas.findPath(xStart, yStart, cardData[room][0], cardData[room][1], unit);
    } // end computePath


    public static final boolean updatePath(int[] unit, boolean wander) {
        int node;

        // A path is finished when unitPaths for the unit's slot (unit[12]) is 0 or -1, or when byte
        // 0 of unit[13] equals byte 3.
        if (!((unitPaths[unit[12]] == 0) || (unitPaths[unit[12]] == -1) || (((unit[13] & 0xFF) == ((unit[13] >> 24) & 0xFF))))) { // Hay camino. Seguirlo
            if (advanceEntityState(unit)) {
                popPathStep(unit);
            }
            else { // El personaje ha acabado su camino
                unitPaths[unit[12]] = 0;
            }
        }
        else if (wander) { // Buscar camino a un punto al azar
            node = randomBelow(pathNodeCount);
            // Each waypoint packs its target tile: x in bits 24-31 and y in bits 16-23.
            unitPaths[unit[12]] = GameCanvas.findPath(unit[0], unit[1], ((int)((pathNodes[node] >>> 24) & 0xFF)), ((int)((pathNodes[node] >>> 16) & 0xFF)), unit);
            if (unitPaths[unit[12]] != 0) return true;
        }
        else {
            unitPaths[unit[12]] = 0; // No hay camino. No hacer nada.
        }

        // True only when a new non-zero path was just found.
        return false;
    } // end updatePath


    public static final void closeRoomForShoot(int room) {
        cardData[room][2] = 8;
        cardData[room][6] = 7;
        shootGenre = sceneData[shootingScene * 7 + 6];
        // For a building other than the player's, the camera is queued to the building's pixel
        // position and then back to the player. The two queueSound calls must stay in this order.
        if (room != playerUnit[21]) {
            GameCanvas.clearMessage(0);
            GameCanvas.clearMessage(1);

            actionCount = 0;
            actionIndex = 0;
            queueCameraMove(1, cardData[room][0] * 24, cardData[room][1] * 24, 0);
            queueCameraMove(0, indexOfEntity(playerUnit), 0, 0);
            startCameraMoves();
        } // end if
    } // end closeRoomForShoot


    public static final void reopenRoom(int room) {
        cardData[room][2] = 8;
        cardData[room][6] = 1;
    } // end reopenRoom

    public static final boolean isSceneProp(int room, int prop) {
        boolean sceneHere = false;

        if (projectActive) {
            // Events are 7 ints each, so the 70 ints hold 10 events to match eventFlags. Bit 4 of
            // the scene object's field 5 must also be set.
            sceneHere = ((shootingScene >= 0) && (sceneData[shootingScene*7 + 0] > 0) && (sceneData[shootingScene*7 + 6] >= 0) &&
                    (sceneData[shootingScene*7 + 0] == room) && sceneMarked[shootingScene]);

            if (sceneHere && (((cardRecords[prop][5] >> 4) & 1) == 1)) {
                return true;
            }
            else return false;
        }
        else {
            return false;
        }
    } // end isSceneProp


    /**
     * Crea al azar el objeto de la escena indicado
     * @param room índice del edificio
     * @param prop índice del objeto de la escena
     */
    public static final void spawnRandomProp(int room, int prop) {
        // Only building 8 spawns, and only for scene objects whose field 10 is 100, while building
        // 8's field 5 is positive, and then on a coin flip. Bit 0 of the object's field 5 becomes
        // the time argument.
        if ((room == 8) && (cardRecords[prop][10] == 100) && (cardData[room][5] > 0) && (randomBelow(2) == 0)) {
            createObject(cardRecords[prop][0], cardRecords[prop][1], cardRecords[prop][3], cardRecords[prop][4], prop,
                    cardRecords[prop][5] & 1, cardRecords[prop][6], cardRecords[prop][7], cardRecords[prop][8], cardRecords[prop][9], false);
        }
    } // end spawnRandomProp

    /**
     * A player unit is refused while it is not in state 82 and is one of the four entities in
     * fields 2-5 of the selected event. This requires selectedEvent >= 0 whenever unit is
     * playerUnit.
     */
    public static final boolean canEnterShoot(int[] unit) {
        if (unit == playerUnit && (unit[15] & 0x7fffffff) != 82 && (getEntity(sceneData[shootingScene * 7 + 2]) == unit || getEntity(sceneData[shootingScene * 7 + 3]) == unit
                || getEntity(sceneData[shootingScene * 7 + 4]) == unit || getEntity(sceneData[shootingScene * 7 + 5]) == unit)) {
            // The warning is shown only when the low 7 bits of field 11 are below 20.
            if ((unit[11] >> 0 & 0x7f) < 20) {
                GameCanvas.showMessage(getText(306), 30, 0, 2, 0);
                showHintOnce(422);
            }
            return false;
        }
        if ((unit[15] & 0x7fffffff) == 82) {
            return true;
        }
        return false;
    }

    /**
     * Reinicia el estado de las unidades de los slots 1 a 24
     */
    public static final void resetStaffTasks() {
        int entityIndex;

        // Slot 0 is skipped.
        for (int q=1; q<25; q++) {
            entityIndex = staffIds[q];
            if (entityIndex>=0){
                GameCanvas.resetUnit(entities[entityIndex], false);
            }
        }
    }

    /**
     * Quita un elemento de la cola de aparición
     * @param candidateIndex posición del elemento en la cola
     */
    private static final void removeCandidate(int candidateIndex) {
        int i, j;
        if (candidateCount > 0) {
            // Copiar items hacia abajo
            if (candidateIndex < candidateCount - 1) {
                for (i=candidateIndex; i<(hireCandidates.length - 2); i++) {
                    for (j = 0; j< 30; j++) {
                        hireCandidates[i][j] = hireCandidates[i + 1][j];
                    }
                }

                // Vaciar el último
                resetEntity(hireCandidates[hireCandidates.length - 1]);
            }

            candidateCount--;

            // Vaciar los que quedan libres
            for (i=candidateCount; i<hireCandidates.length; i++) {
                resetEntity(hireCandidates[i]);
            }
        }
    }

    /**
     * Libera la unidad que ocupa un slot
     * @param staffSlot slot cuya unidad se desactiva
     */
    public static final void dismissStaff(int staffSlot) {
        if (staffIds[staffSlot] > 0) {
            // Its task ends first, so a work slot it holds is free again.
            GameCanvas.resetUnit(entities[staffIds[staffSlot]], false);
            resetEntity(entities[staffIds[staffSlot]]);
            // -1 marks the slot free for hireCandidate.
            staffIds[staffSlot] = -1;
            staffCount--;
        }
    }

    /**
     * Saca una unidad de la cola de aparición y la coloca en el primer edificio
     * @param candidateIndex posición en la cola
     */
    public static final int[] hireCandidate(int candidateIndex) {
        // The 30-int queue row is copied before removeCandidate shifts the queue, so the new entity
        // keeps its own data.
        int[] object = allocateEntity(0,0,0);
        int i;
        int mood;
        int energy;
        int food;

        // Copia de datos
        System.arraycopy(hireCandidates[candidateIndex], 0, object, 0, 30);

        // The unit appears at the centre of building 0's tile, since tile coordinates are times 24
        // plus 12.
        object[0] = (cardData[0][0] * 24 + 12);
        object[1] = (cardData[0][1] * 24 + 12);

        object[21] = 0;

        mood =    70 + randomBelow(20);
        // The mask 0xC07FFFFF clears bits 23-29 only. Each random value is masked to 7 bits so it
        // cannot spill into neighbouring fields.
        object[10] &= 0xC07FFFFF;
        object[10] |= (mood & 0x7F) << 23;

        energy = 40 + randomBelow(30);
        object[11] &= ~0x7F;
        object[11] |= (energy & 0x7F) << 0;

        food = 80 + randomBelow(20);
        object[9] &= ~0xFE000;
        object[9] |= (food & 0x7F) << 13;

        object[17] = -1;
        object[18] = -1;
        object[19] = -1;

        // Takes the first free slot, where free is -1, and stores the slot index back in
        // object[12].
        for (i=0; i<25; i++) {
            if (staffIds[i] == -1) {
                staffIds[i] = indexOfEntity(object);
                object[12] = i;
                break;
            }
        }

        staffCount++;

        removeCandidate(candidateIndex);

        GameCanvas.resetUnit(object, false);
        return object;
    }

    /**
     * Actualiza los tres valores de la unidad con el paso de los fotogramas
     */
    public static final void updateNeeds(int[] unit, int food, int energy, int mood) {
        // Frame 0 counts as a multiple of 40 and 50, so the periodic steps also run on the first
        // frame.
        if ((frameTick % 40) == 0) food--;

        // This tests food after the periodic decrement. Below 10 the third value drops on every
        // call instead of every 50 frames.
        if (food < 10) {
            mood--;
        }
        else {
            if ((frameTick % 50) == 0) {
                mood--;
            }
        }

        // The player unit always gains the speed step, whatever its third value.
        if ((mood >= 30) || (unit == playerUnit))  {
            if ((frameTick % 40) == 0) energy++;
        }

        // Clamping to 0..100, or 0..105 for the speed, keeps each value within its 7-bit field.
        food = (food > 0)?food:0;
        food = (100 < food)?100:food;
        unit[9] &= ~0xFE000;
        unit[9] |= (food & 0x7F) << 13;

        energy = (energy > 0)?energy:0;
        energy = (105 < energy)?105:energy;
        unit[11] &= ~0x7F;
        unit[11] |= (energy & 0x7F) << 0;

        mood = (mood > 0)?mood:0;
        mood = (100 < mood)?100:mood;
        unit[10] &= 0xC07FFFFF;
        unit[10] |= (mood & 0x7F) << 23;
    }


    /**
     * Dibuja los indicadores asociados a un objeto
     */
    public static final void drawTaskOverlay(Graphics g, int[] unit) {
        int topSprite;

        // Descartar si se encuentra fuera de la pantalla
        if ((unit == null) || ((cameraScreenX - (cameraX - unit[0])) < -20) || ((cameraScreenX - (cameraX - unit[0])) > (screenWidth + 20))) return;

        topSprite = unit[6];

        switch (unit[15] & 0x7FFFFFFF) {
            case 2:
                if (unit[20] != 0 && unit[20] != 6) {
                    spriteFrames[topSprite] = 0;
                    // The second int of each slotPositions pair packs x in its high 16 bits and y
                    // in its low 16 bits.
                    spriteX[topSprite] = (short)(cameraScreenX - (cameraX - (short)(slotData[unit[18] * 2 + 1] >>> 16)));
                    spriteY[topSprite] = (short)(cameraScreenY - (cameraY - (short)(slotData[unit[18] * 2 + 1] & 0xFFFF)));
                    drawSprite(g, topSprite, 0, 0, 1, 1);
                    return;
                }
                break;
            case 10:
                spriteFrames[60] = 38;
                // |frameCount % 16 - 8| is a 16-frame bounce: 8 at frame 0, 0 at frame 8 and 7 at
                // frame 15. spriteInfo[602] and [603] are fields 2 and 3 of sprite 60's 10-short
                // record.
                spriteX[60] = (short)(cameraScreenX - (cameraX - (unit[0] - spriteTable[602] / 2 + ((((frameTick % 16) - 8) < 0)?-((frameTick % 16) - 8):((frameTick % 16) - 8)))));
                spriteY[60] = (short)(cameraScreenY - (cameraY - (unit[1] - spriteTable[unit[8]*10 + 3] * 2)));
                drawSprite(g, 60, 0, 0, 1, 1);
                // sigue en el caso 5
            case 5:
                for (int q=0; q<4; q++) {
                    short[] slotObj;
                    // jobOffers rows pair a slot id, compared with field 18, with a
                    // sceneObjects index.
                    if ((slotObjects[q][0] == unit[18]) && ((slotObj = cardRecords[slotObjects[q][1]]) != null)) {
                        spriteFrames[42] = 3;
                        spriteX[42] = (short)(cameraScreenX - (cameraX - slotObj[0]));
                        spriteY[42] = (short)(cameraScreenY - (cameraY - slotObj[1]));
                        drawSprite(g, 42, 0, 0, 1, 1);

                        spriteFrames[topSprite] = 0;
                        spriteX[topSprite] = (short)(cameraScreenX - (cameraX - slotObj[0]));
                        spriteY[topSprite] = (short)(cameraScreenY - (cameraY - (slotObj[1] - 40)));
                        drawSprite(g, topSprite, 0, 0, 1, 1);

                        spriteFrames[60] = 76;
                        spriteX[60] = (short)(cameraScreenX - (cameraX - (slotObj[0] + ((((frameTick % 16) - 8) < 0)?-((frameTick % 16) - 8):((frameTick % 16) - 8)))));
                        spriteY[60] = (short)(cameraScreenY - (cameraY - (slotObj[1] - 80)));
                        drawSprite(g, 60, 0, 0, 1, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dibuja un objeto según su tipo
     */
    public static final void drawEntity(Graphics g, int[] object, int offX, int offY) {
        int screenX    = cameraScreenX - (cameraX - object[0]);
        int screenY    = cameraScreenY - (cameraY - object[1]);
        int offsetY = object[2];
        int frame = object[5];

        // Types 1 and 2 continue to the body drawing below. Types 3 and 4 draw a single sprite and
        // return.
        switch (object[3]) {
            case 1:
                break;
            case 2:
                if (object[4] != 2) {
                    int icon = -1;
                    boolean selected = false;
                    int blinkShift = 1;
                    if (projectActive && shootingScene >= 0 && sceneMarked[shootingScene] && (object[15] & 0x7FFFFFFF) == 82) {
                        selected = true;
                        if ((object[15] & 0x7FFFFFFF) == 82) {
                            blinkShift = 0;
                        }
                    }
                    // Icono de estado sobre la unidad
                    if (((frameTick >> blinkShift) & 1) == 0 && selected && playerUnit != object) {
                        icon = 88;
                    } else if ((object[11] >> 0 & 0x7F) > 95) {
                        icon = 72;
                    } else if ((object[10] >> 23 & 0x7F) < 20) {
                        icon = 87;
                    } else if ((object[9] >> 13 & 0x7F) < 20) {
                        icon = 38;
                    }
                    if (icon != -1) {
                        spriteFrames[60] = (byte)icon;
                        spriteX[60] = (short)(screenX - spriteTable[602] / 2);
                        spriteY[60] = (short)(screenY - spriteTable[(object[5] >> 0 & 0xFFFF) * 10 + 3] + offsetY - spriteTable[603] * 2);
                        drawSprite(g, 60, 0, 0, 1, 1);
                    }
                }
                break;
            case 3:
                spriteFrames[object[4]] = (byte)object[7];
                spriteX[object[4]] = (short)screenX;
                spriteY[object[4]] = (short)(screenY + offsetY);
                drawSprite(g, object[4], 0, 0, 1, 1);
                return;
            case 4:
                spriteFrames[object[4]] = (byte)frame;
                spriteX[object[4]] = (short)screenX;
                spriteY[object[4]] = (short)screenY;
                drawSprite(g, object[4], 0, 0, 1, 1);
                return;
            default:
                return;
        }

        // object[5] packs the body sprite in its low 16 bits and an extra sprite in its high 16
        // bits.
        int bodySprite = object[5] >> 0 & 0xFFFF;
        int extraSprite = object[5] >> 16 & 0xFFFF;
        int topSprite = object[6];
        int facing = object[7];
        int step = object[8];
        boolean visible = false;

        // Decidir si la unidad se ve según su estado
        decide: switch (object[4]) {
            case 2:
                switch (object[15] & 0x7FFFFFFF) {
                    case 2:
                        if (object[20] != 0 && object[20] != 6) {
                            break decide;
                        }
                        visible = true;
                        break decide;
                    case 5:
                        break decide;
                    case 70:
                        if (object[20] > 1) {
                            break decide;
                        }
                        break;
                    case 80:
                    case 81:
                        if (object[20] != 0 && object[20] != 4) {
                            break decide;
                        }
                        visible = true;
                        break decide;
                    default:
                        break;
                }
                visible = true;
                break;
            default:
                visible = true;
                break;
        }

        if (visible) {
            // The frame is facing + step * 4, so facing 2 with step 3 gives frame 14.
            spriteFrames[bodySprite] = (byte)(facing + step * 4);
            spriteX[bodySprite] = (short)screenX;
            spriteY[bodySprite] = (short)(screenY + offsetY);
            if (extraSprite > 0 && extraSprite >= 0 && extraSprite < 71) {
                spriteFrames[extraSprite] = (byte)(facing + step * 4);
                spriteX[extraSprite] = (short)screenX;
                spriteY[extraSprite] = (short)(screenY + offsetY);
            }
            short bodyHeight = spriteTable[bodySprite * 10 + 3];
            int shiftX = 0;
            int shiftY = 0;
            // Desplazamiento de la parte superior según orientación y paso
            switch (facing) {
                case 0:
                    if (step == 1) {
                        shiftX = -1;
                        shiftY = 1;
                    }
                    if (step == 3) {
                        shiftX = 1;
                        shiftY = 1;
                    }
                    break;
                case 1:
                    if (step == 1) {
                        shiftX++;
                    }
                    if (step == 3) {
                        shiftX++;
                    }
                    shiftX++;
                    break;
                case 2:
                    if (step == 1) {
                        shiftX = 1;
                    }
                    if (step == 3) {
                        shiftX = -1;
                    }
                    break;
                case 3:
                    if (step == 1) {
                        shiftX--;
                    }
                    if (step == 3) {
                        shiftX--;
                    }
                    shiftX--;
                    break;
                default:
                    break;
            }
            spriteFrames[topSprite] = (byte)facing;
            spriteX[topSprite] = (short)(screenX + shiftX);
            spriteY[topSprite] = (short)(screenY - bodyHeight + shiftY + offsetY);
            // Mirando hacia abajo la parte superior se pinta encima
            if (facing != 0) {
                drawSprite(g, topSprite, 0, 0, 1, 1);
            }
            drawSprite(g, bodySprite, 0, 0, 1, 1);
            if (extraSprite > 0 && extraSprite >= 0 && extraSprite < 71) {
                drawSprite(g, extraSprite, 0, 0, 1, 1);
            }
            if (facing == 0) {
                drawSprite(g, topSprite, 0, 0, 1, 1);
                return;
            }
        }
    } // end drawEntity


    /**
     * Acumula las teclas pulsadas y comprueba si forman algún código especial
     * @param key tecla a procesar
     */
    public static final void handleCheatKey(int key) {
        // The buffer at the next index restarts from the fixed seed on every key. The eight
        // buffers therefore start eight keys apart, and a code is found wherever it begins in the
        // key stream.
        cheatIndex = (cheatIndex + 1) % 8;
        cheatBuffers[cheatIndex] = 889855;
        int i = 0;
        // Buffers are tested in index order. The first one that matches wins, and after a match
        // the rest are not updated for this key.
        while (i < 8) {
            int digit;
            switch (key) {
                case -4: digit = 12; break;
                case -3: digit = 11; break;
                case -2: digit = 10; break;
                case -1: digit = 9; break;
                // Codes 49 to 57 are the MIDP number keys 1 to 9, mapped to digits 0 to 8.
                case 49: digit = 0; break;
                case 50: digit = 1; break;
                case 51: digit = 2; break;
                case 52: digit = 3; break;
                case 53: digit = 4; break;
                case 54: digit = 5; break;
                case 55: digit = 6; break;
                case 56: digit = 7; break;
                case 57: digit = 8; break;
                // An unmapped key leaves every buffer unchanged but has already reset one of them
                // above.
                default: return; // Tecla no soportada
            }
            // Each key shifts the buffer left four bits and mixes in a digit from 0 to 12, which
            // fits the four freed bits. The mask clears bit 29 on every step, so a code matches
            // only on the low bits of its last keys.
            cheatBuffers[i] = (cheatBuffers[i] << 4 ^ digit) & 0xDFFFFFFF;

            boolean matched = true;
            switch (cheatBuffers[i]) {
                case -751757482:
                    candidateRefreshTick = 0;
                    bestScore = 95;
                    break;
                case -751754928: placePlayer(1); break;
                case -751754927: placePlayer(2); break;
                case -751754926: placePlayer(3); break;
                case -751754925: placePlayer(4); break;
                case -751754924: placePlayer(5); break;
                case -751754923: placePlayer(6); break;
                case -751754922: placePlayer(7); break;
                case -751754921: placePlayer(8); break;
                case -751672733:
                    for (int q = 0; q < 25; q++) {
                        int[] unit;
                        if ((unit = getEntity(staffIds[q])) != null) {
                            unit[10] &= 0xC07FFFFF;
                            unit[10] |= 80 << 23;
                            unit[11] &= ~0x7F;
                            unit[11] |= 0x50;
                            unit[9] &= ~0xFE000;
                            unit[9] |= 80 << 13;
                        }
                    }
                    break;
                case -751610280:
                    for (int q = 0; q < 25; q++) {
                        int[] unit;
                        if ((unit = getEntity(staffIds[q])) != null) {
                            unit[11] &= ~0x7F;
                            unit[11] |= 0x7E;
                        }
                    }
                    break;
                case -751478999:
                    playerUnit[1] -= 48;
                    break;
                case -751478998:
                    playerUnit[1] += 48;
                    break;
                case -751478997:
                    playerUnit[0] -= 48;
                    break;
                case -751478996:
                    playerUnit[0] += 48;
                    break;
                case -751478990:
                    for (int q = 0; q < 5; q++) {
                        // Five entries of 27 ints each. In entry q, fields 7+2n and 8+2n for n =
                        // 0..9 form ten pairs, and a first value of -1 marks a pair past the used
                        // count.
                        projectRecords[0 + q * 27] = randomBelow(70) + 15;
                        projectRecords[1 + q * 27] = newTitle();
                        projectRecords[2 + q * 27] = 8;
                        int used = randomBelow(9) + 1;
                        for (int n = 0; n < 10; n++) {
                            if (n >= used) {
                                projectRecords[7 + (0 + n * 2) + q * 27] = -1;
                            } else {
                                projectRecords[7 + (0 + n * 2) + q * 27] = randomBelow(10);
                            }
                            projectRecords[7 + (1 + n * 2) + q * 27] = randomBelow(30) - 15 + projectRecords[0 + q * 27];
                        }
                    }
                    break;
                case -751476458:
                    forceAward = true;
                    bestScore = 99;
                    break;
                case -751418556:
                    for (int q = 0; q < 25; q++) {
                        int[] unit;
                        if ((unit = getEntity(staffIds[q])) != null) {
                            // This writes bits 0-6 of field 10, bits 20-26 of field 9 and bits
                            // 14-20 of field 11. These are other packed fields than the ones in
                            // updateNeeds.
                            unit[10] &= ~0x7F;
                            unit[10] |= 0x50;
                            unit[9] &= 0xF80FFFFF;
                            unit[9] |= 80 << 20;
                            unit[11] &= ~0x1FC000;
                            unit[11] |= 80 << 14;
                            for (int n = 0; n < 10; n++) {
                                GameCanvas.setStat(unit, n, 79 + randomBelow(20));
                            }
                        }
                    }
                    break;
                case -751413930:
                    for (int q = 0; q < cardData.length; q++) {
                        if (cardData[q][5] == 0) {
                            cardData[q][2] = 1;
                            cardData[q][4] = 0;
                            cardData[q][5] = 1;
                            GameCanvas.rebuildRoom(q, false);
                        }
                    }
                    break;
                case -751406489:
                    endStage();
                    break;
                case -550301341:
                    addCash(1999999);
                    break;
                case -550279648: loopCount = 1; break;
                case -550279647: loopCount = 2; break;
                case -550279646: loopCount = 3; break;
                case -550279645: loopCount = 4; break;
                case -550279644: loopCount = 5; break;
                case -550279643: loopCount = 8; break;
                case -550279642: loopCount = 16; break;
                case -550279641: loopCount = 32; break;
                case -550279640: loopCount = 64; break;
                case -550272700:
                    break;
                case 323311142:
                    applyCheatValue(123456789);
                    break;
                default:
                    matched = false;
                    break;
            }
            if (!matched) {
                i++;
                continue;
            }
            // Código reconocido: se vacían todos los buffers
            lastCheat = cheatBuffers[i];
            for (int q = 0; q < 8; q++) {
                cheatBuffers[q] = 889855;
            }
            break;
        } // end while
    } // end handleCheatKey

    // Ends the scene being shot now, as if its round had run out.
    public static final void endStage() {
        finishScene();
    }

    // Sets the cash to the given amount.
    public static final void applyCheatValue(int value) {
        cash = value;
    }


    /**
     * Reinicia la cuenta atrás
     */
    public static final void resetCash() {
        // The countdown restarts at 1000 and its tick counter at 0.
        cash = 1000;
        earnedTotal = 0;
    }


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
                highScores[i * 3 + 2] = bestRating();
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
            writeSlot(stream.toByteArray(), 1);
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
            byte[] data = readSlotBytes(1);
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
            writeInts(output, marketDemand);
            writeInts(output, staffIds);
            writeInts(output, projectRecords);
            output.writeByte(releasedProject);
            output.writeInt(selectedProject);
            output.writeInt(projectsDone);
            output.writeInt(bestScore);
            output.writeByte(bestScenes);
            output.writeInt(bestTitle);
            output.writeInt(ratingSum);
            output.writeInt(weightSum);
            writeInts(output, sceneData);
            output.writeInt(shootingScene);
            output.writeInt(sceneRating);
            output.writeInt(lastWeight);
            output.writeInt(sceneCount);
            output.writeInt(editedScene);
            output.writeInt(castSlot);
            output.writeBoolean(projectActive);
            writeBooleans(output, sceneMarked);
            output.writeBoolean(shooting);
            output.writeBoolean(forJob);
            output.writeInt(projectTitle);
            output.writeInt(collectTicks);
            output.writeInt(shootGenre);
            writeStrings(output, logStrings);
            writeInts(output, logJobs);
            writeInts(output, logTimes);
            writeInts(output, counters);
            writeInts(output, jobOffers);
            output.writeInt(activeJob);
            output.writeInt(jobCount);
            writeBytes(output, slotOccupants);
            output.writeBoolean(groupGathered);
            output.writeByte(candidateCount);
            for (int i = 0; i < candidateCount; i++) {
                writeInts(output, hireCandidates[i]);
            }
            writeInts(output, staffIds);
            output.writeInt(candidateCount);
            output.writeInt(staffCount);
            output.writeInt(candidateRefreshTick);
            output.writeInt(supplyLevel);
            writeInts(output, genreSupply);
            writeBooleans(output, genreOwned);
            output.writeInt(frameTick);
            output.writeInt(cash);
            output.writeInt(earnedTotal);
            for (int i = 0; i < cardCount; i++) {
                writeShorts(output, cardData[i]);
            }
            writeStrings(output, pendingMessages);
            output.writeBoolean(hasMessages);
            output.writeInt(indexOfEntity(playerUnit));
            output.writeInt(hintsShown);
            // Record 2 is written only once the whole buffer is built, so a failure part-way
            // leaves the stored save as it was.
            writeSlot(stream.toByteArray(), 2);
        } catch (Exception e) {
            handleCommand(21, 58, 135, 99);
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
            byte[] data = readSlotBytes(2);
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
                                resetEntity(entities[i + j]);
                            }
                            i += run - 1;
                        }
                    }
                    // Every read below must match saveGame in type and order. The record holds no
                    // field names or array lengths, so each array must have the same size at load
                    // as at save.
                    readInts(input, marketDemand);
                    readInts(input, staffIds);
                    readInts(input, projectRecords);
                    // readByte sign-extends, so speed and weather round-trip only within
                    // -128..127.
                    releasedProject = input.readByte();
                    selectedProject = input.readInt();
                    projectsDone = input.readInt();
                    bestScore = input.readInt();
                    bestScenes = input.readByte();
                    bestTitle = input.readInt();
                    ratingSum = input.readInt();
                    weightSum = input.readInt();
                    readInts(input, sceneData);
                    shootingScene = input.readInt();
                    sceneRating = input.readInt();
                    lastWeight = input.readInt();
                    sceneCount = input.readInt();
                    editedScene = input.readInt();
                    castSlot = input.readInt();
                    projectActive = input.readBoolean();
                    readBooleans(input, sceneMarked);
                    shooting = input.readBoolean();
                    forJob = input.readBoolean();
                    projectTitle = input.readInt();
                    collectTicks = input.readInt();
                    shootGenre = input.readInt();
                    readStrings(input, logStrings);
                    readInts(input, logJobs);
                    readInts(input, logTimes);
                    readInts(input, counters);
                    readInts(input, jobOffers);
                    activeJob = input.readInt();
                    jobCount = input.readInt();
                    readBytes(input, slotOccupants);
                    groupGathered = input.readBoolean();
                    // This byte says how many grid rows follow, and rows beyond it up to 6 are
                    // zeroed. The int read further down sets gridRowCount again.
                    candidateCount = input.readByte();
                    for (int i = 0; i < 6; i++) {
                        int[] row = hireCandidates[i];
                        if (i < candidateCount) {
                            readInts(input, row);
                        } else {
                            for (int j = 0; j < row.length; j++) {
                                row[j] = 0;
                            }
                        }
                    }
                    readInts(input, staffIds);
                    candidateCount = input.readInt();
                    staffCount = input.readInt();
                    candidateRefreshTick = input.readInt();
                    supplyLevel = input.readInt();
                    readInts(input, genreSupply);
                    readBooleans(input, genreOwned);
                    frameTick = input.readInt();
                    cash = input.readInt();
                    earnedTotal = input.readInt();
                    // The card count is not stored, so cardCount and each cardData row length must
                    // equal their values at save time.
                    for (int i = 0; i < cardCount; i++) {
                        readShorts(input, cardData[i]);
                    }
                    readStrings(input, pendingMessages);
                    hasMessages = input.readBoolean();
                    playerUnit = getEntity(input.readInt());
                    hintsShown = input.readInt();
                } catch (Exception e) {
                    // Fields read before the failure keep the loaded values, and later ones keep
                    // what they held before the load.
                    handleCommand(21, 58, 133, 99);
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
        forgetDoor();
    }

    /**
     * SoundPlayer.current doubles as a pause counter. After a stop it is -1 and drops by one per
     * call. A new track starts once it is below -4, that is on the fifth call after the stop (-1,
     * -2, -3, -4, -5, play).
     */
    public static final void updateMusic() {
        if (!inputLocked && !loading) {
            // Game states 0 to 2 silence everything and skip cue handling.
            if (currentScreen <= 2) {
                SoundPlayer.currentId = -1;
                SoundPlayer.stopAll();
                return;
            }
            if (queuedCue > -1) {
                SoundPlayer.currentId = -1;
                SoundPlayer.playSound(queuedCue);
                queuedCue = -1;
                return;
            }
            // While settings[2] is 1, queuedCue is held at -1, which keeps queueSound from taking
            // new cues.
            if (settings[2] == 1) {
                queuedCue = -1;
                // State 12 plays one of tracks 1 to 3 at random. Other states play track 0, and
                // only after idleTime passes 20.
                if (currentScreen == 12 && (!SoundPlayer.playing || SoundPlayer.currentId < 1
                        || SoundPlayer.currentId > 3)) {
                    // Negative values count down a pause before the next track
                    if (SoundPlayer.currentId < -4) {
                        SoundPlayer.playing = true;
                        SoundPlayer.currentId = 1 + randomBelow(3);
                        SoundPlayer.playSound(SoundPlayer.currentId);
                    } else {
                        SoundPlayer.playing = false;
                        if (SoundPlayer.currentId >= 0) {
                            SoundPlayer.stopAll();
                            SoundPlayer.currentId = -1;
                        } else {
                            SoundPlayer.currentId--;
                        }
                    }
                }
                if (tickCount > 20 && currentScreen != 12
                        && (!SoundPlayer.playing || SoundPlayer.currentId != 0)) {
                    if (SoundPlayer.currentId < -4) {
                        SoundPlayer.playing = true;
                        SoundPlayer.currentId = 0;
                        SoundPlayer.playSound(SoundPlayer.currentId);
                        return;
                    }
                    SoundPlayer.playing = false;
                    if (SoundPlayer.currentId >= 0) {
                        SoundPlayer.stopAll();
                        SoundPlayer.currentId = -1;
                        return;
                    }
                    SoundPlayer.currentId--;
                    return;
                }
            } else {
                // Counts down the cue cooldown. queueSound accepts a cue only once this is below
                // -4.
                queuedCue--;
            }
        }
    }

    /**
     * A request made during the cooldown is dropped, not kept for later.
     */
    public static final void queueSound(int cue, int i) {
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
    public static final int bestRating() {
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
        backgroundColor = 8789;

        InputStream is = null;
        Object resource = null;

        // Tables are read from resource "r" in a fixed order, each starting where the previous one
        // ended. An exception stops the reading and leaves the remaining tables as they were.
        try {
            is = engineClass.getResourceAsStream("r");
            DataInputStream dis = new DataInputStream(is);
            readIntMatrix(dis);
            spriteTable = readShortArray(dis);
            firstNameIds = readIntArray(dis);
            lastNameIds = readIntArray(dis);
            groupNameIds = readIntArray(dis);
            bonuses = readIntArray(dis);
            baseDemand = readIntArray(dis);
            releaseRules = readIntArray(dis);
            setPrices = readIntArray(dis);
            GameCanvas.loadLevel(dis);

            // roomNames must already hold at least 9 slots.
            for (int i = 0; i < 9; ++i) {
                roomNames[i] = getText(i == 0 ? 355 : (i == 1 ? 360 : (i == 2 ? 358 : (i == 3 ? 361 : (i == 4 ? 363 : (i == 5 ? 362 : (i == 6 ? 354 : (i == 7 ? 359 : 364))))))));
            }

            readFonts(dis);
            lookVariant = dis.readByte();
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
        for (int i = 0; i < cardRecordCount; i++) {
            if (cardRecords[i][3] == 42 && cardRecords[i][4] == 2) {
                createObject(cardRecords[i][0], cardRecords[i][1],
                        cardRecords[i][3], cardRecords[i][4], i,
                        cardRecords[i][5] & 1, cardRecords[i][6],
                        cardRecords[i][7], cardRecords[i][8], cardRecords[i][9],
                        true);
            }
        }
        // slotData holds two ints per active index. The link type is in bits 16-23 of the first
        // int, and the second packs two signed shorts in its high and low halves for the position
        // lookup. At most 4 matches are kept in jobOffers, and later ones are ignored.
        int n = 0;
        for (int i = 0; i < slotOccupants.length; i++) {
            if (((slotData[(i << 1)] >>> 16) & 0xFF) == 4) {
                int entityIndex = findEntityAt(
                        (short) (slotData[(i << 1) + 1] >>> 16),
                        (short) (slotData[(i << 1) + 1] & 0xFFFF));
                if (entityIndex >= 0 && n < 4) {
                    slotObjects[n][0] = i;
                    slotObjects[n][1] = entities[entityIndex][11];
                    n += 1;
                }
            }
        }
    }

    public static final void beginTutorial() {
        setCustomString(512, getText(417));
        startLoadingScreen(12, 301, 108, false, false);
        pushMessage(getText(424));
        hintsShown = 0;
    }

    public static final void newGame() {
        resetState();
        resetEntities();
        clearMessageSlots();
        resetCue();
        resetJobs();
        resetMessages();
        clearCounters();
        playerUnit = spawnAtTile(1, 1);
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
        int nameId = playerNameId();
        playerUnit[9] &= ~0x1ffe;
        // Bits 1-12 of slot 9 hold the name id cut to 12 bits. 660 fits, but anything above 4095
        // would lose its high bits.
        playerUnit[9] |= (nameId & 0xfff) << 1;
        GameCanvas.setStat(playerUnit, 0, 10);
        GameCanvas.setStat(playerUnit, 1, 10);
        GameCanvas.setStat(playerUnit, 6, 10);
        GameCanvas.setStat(playerUnit, 2, 10);
        // Slot 0 is the player, and -1 marks an empty member slot.
        for (int j = 1; j < 25; j++) {
            staffIds[j] = -1;
        }
        staffIds[0] = indexOfEntity(playerUnit);
        staffCount = 1;
        GameCanvas.resetStates();
        resetCash();
        bestScore = 0;
        frameTick = 0;
        candidateCount = 0;
        candidateRefreshTick = 100;
        messageTicks[0] = -1;
        messageTicks[1] = -1;
        supplyLevel = 100;
        counter = 0;
        for (int j = 0; j < 10; j++) {
            genreSupply[j] = 0;
            genreOwned[j] = false;
        }
        followEntity(playerUnit);
        screenVariant = 201;
        cameraScreenX = screenWidth / 2;
        cameraScreenY = screenHeight / 2;
        // -1 marks each active index as unset.
        for (int j = 0; j < slotOccupants.length; j++) {
            slotOccupants[j] = -1;
        }
    }

    /**
     * Indices 0 to 9 have their own text, and anything else gets a fallback text.
     */
    public static final String getGenreName(int i) {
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

    public static final void playRandomCue() {
        // Runs at most once every 20 ticks. If frameTick has gone back below lastAmbientTick, as
        // when newGame sets it to 0, it fires at once. Example: with last tick 100, tick 119
        // returns and tick 120 fires.
        if ((lastAmbientTick + 20) > frameTick && frameTick >= lastAmbientTick) {
            return;
        } else {
            lastAmbientTick = frameTick;
        }
        // Picks one of cues 14 to 17 at random, still subject to the queueSound cooldown.
        if (settings[3] == 1) {
            switch (randomBelow(4)) {
                case 0: {
                    queueSound(14, 0);
                    return;
                }
                case 1: {
                    queueSound(15, 0);
                    return;
                }
                case 2: {
                    queueSound(16, 0);
                    return;
                }
                case 3: {
                    queueSound(17, 0);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    public static final void forgetDoor() {
        selectedJoint = -1;
    }

    public static final void playDoorOpen(int id) {
        if (settings[3] == 1) {
            queueSound(4, 0);
        }
        selectedJoint = id;
    }

    /**
     * Clears only when id still holds the selection, so a stale id leaves a newer selection alone.
     */
    public static final void playDoorClose(int id) {
        if (selectedJoint == id) {
            if (settings[3] == 1) {
                queueSound(5, 0);
            }
            selectedJoint = -1;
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
    public static final String filmTitle(int titleId) {
        int group = (titleId >>> 6);
        int serial = (titleId & 63);
        if (serial > 1) {
            return getText(groupNameIds[group]) + " " + getText(266) + " " + serial;
        }
        return getText(groupNameIds[group]);
    }

    /**
     * Example: group 5 with its counter now at 3 gives 5<<6|3 = 323. A counter must stay at 63 or
     * below, or it spills into the group bits.
     */
    public static final int newTitle() {
        int group = randomBelow(30);
        counters[group] += 1;
        return group << 6 | counters[group];
    }

    /**
     * The row index sits above bit 5 and the state in the low 5 bits, so nameId 70 gives row 2, state
     * 6. A text of two characters or fewer counts as absent, and if both are absent firstName is
     * returned.
     */
    public static final String describeUnit(int nameId) {
        int firstIndex = (nameId >>> 5);
        int lastIndex = (nameId & 31);
        String firstName = getText(firstNameIds[firstIndex]);
        String lastName = getText(lastNameIds[lastIndex]);
        if (lastName == null || lastName.length() <= 2) {
            return firstName;
        }
        if (firstName == null || firstName.length() <= 2) {
            return lastName;
        }
        return firstName + " " + lastName;
    }

    /**
     * A constant that newGame packs into a 12-bit field, so it must stay at 4095 or below.
     */
    public static final int playerNameId() {
        return 660;
    }


    // Five job offers of nine ints each: [0] penalty, [1] budget, [2] days left in ticks,

    // Picks a random cell (column in the upper bits, row in the low five bits) that no
    // listed entity and no grid entry occupies yet; mode 1 uses the upper range.
    public static final int pickNameId(int mode) {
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
            // Starts at 1, so the entity in staffIds[0] never blocks a cell; negative entries are
            // empty.
            for (int k = 1; k < 25; k++) {
                if (staffIds[k] >= 0 && (entities[staffIds[k]][9] >> 1 & 0xfff) == cell) {
                    free = false;
                    break;
                }
            }
            for (int k = 0; k < candidateCount; k++) {
                if ((hireCandidates[k][9] >> 1 & 0xfff) == cell) {
                    free = false;
                    break;
                }
            }
        } while (!free);
        return cell;
    }

    public static final int[] findUnit(int source, int index) {
        // Sources 1 and 2 use selectedUnit, and only 3 uses index; a source outside 0..4 gives
        // null.
        switch (source) {
            case 0:
                return foundUnit;
            case 1:
                return getEntity(selectedUnit);
            case 2:
                return hireCandidates[selectedUnit];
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
        spriteFrames[67] = 0;
        for (int iter = spriteTable[662]; iter < screenWidth - spriteTable[682]; iter += spriteTable[672]) {
            spriteX[67] = (short) iter;
            spriteY[67] = 0;
            drawSprite(g, 67, 0, 0, 1, 1);
        }
        spriteFrames[64] = 0;
        for (int iter = spriteTable[663]; iter < screenHeight - spriteTable[613]; iter += spriteTable[643]) {
            spriteX[64] = 0;
            spriteY[64] = (short) iter;
            drawSprite(g, 64, 0, 0, 1, 1);
        }
        spriteFrames[65] = 0;
        for (int iter = spriteTable[683]; iter < screenHeight - spriteTable[633]; iter += spriteTable[653]) {
            spriteX[65] = (short) (screenWidth - spriteTable[652]);
            spriteY[65] = (short) iter;
            drawSprite(g, 65, 0, 0, 1, 1);
        }
        spriteFrames[62] = 0;
        for (int iter = spriteTable[612]; iter < screenWidth - spriteTable[632]; iter += spriteTable[622]) {
            spriteX[62] = (short) iter;
            spriteY[62] = (short) (screenHeight - spriteTable[623]);
            drawSprite(g, 62, 0, 0, 1, 1);
        }
        spriteFrames[66] = 0;
        spriteX[66] = 0;
        spriteY[66] = 0;
        drawSprite(g, 66, 0, 0, 1, 1);
        spriteFrames[68] = 0;
        spriteX[68] = (short) (screenWidth - spriteTable[682]);
        spriteY[68] = 0;
        drawSprite(g, 68, 0, 0, 1, 1);
        spriteFrames[61] = 0;
        spriteX[61] = 0;
        spriteY[61] = (short) (screenHeight - spriteTable[613]);
        drawSprite(g, 61, 0, 0, 1, 1);
        spriteFrames[63] = 0;
        spriteX[63] = (short) (screenWidth - spriteTable[632]);
        spriteY[63] = (short) (screenHeight - spriteTable[633]);
        drawSprite(g, 63, 0, 0, 1, 1);
    }

    public static final void resetJobs() {
        for (int num = 0; num < 5; num++) {
            clearJob(num);
        }

        jobCount = 0;
        activeJob = -1;
        forJob = false;
        minNextJobTime = 0;
        maxNextJobTime = 0;
    }

    /**
     * Only one job runs at a time; accepting pays its budget and returns false while another is
     * active.
     */
    public static final boolean acceptJob(int job) {
        if (activeJob < 0) {
            addCash(jobOffers[job * 9 + 1]);
            activeJob = job;
            return true;
        }

        return false;
    }

    /**
     * Entry n of logJobs owns titles 2n and 2n+1 in logStrings; all entries pointing at this
     * offer are dropped.
     */
    public static final void clearJob(int job) {
        for (int entry = 0; entry < 10; entry++) {
            if (logJobs[entry] == job) {
                logStrings[entry * 2 + 0] = null;
                logStrings[entry * 2 + 1] = null;
                logJobs[entry] = -1;
            }
        }

        // Zero days marks the slot free: createJob reuses it and updateJobsAndMarket stops counting down its
        // expiry.
        jobOffers[job * 9 + 2] = 0;
    }

    public static final void offerFirstJob() {
        // The first offer is built only while jobCount is 0; later offers come from createJob.
        if (jobCount > 0) {
            return;
        }

        showHintOnce(184);
        jobOffers[3] = 0;
        jobOffers[6] = 18000;
        jobOffers[2] = 2700;
        jobOffers[4] = 7;
        jobOffers[5] = 2;
        // 900 + 7 * 500 * 2 = 7900, so the penalty becomes 8000.
        jobOffers[1] = 900 + jobOffers[4] * 500 * 2;
        jobOffers[0] = jobOffers[1] + 100;
        jobOffers[8] = 0;
        jobOffers[7] = 7;
        // The next offer may come after 1500 ticks and is forced after 3000, checked every 300
        // ticks in updateJobsAndMarket.
        minNextJobTime = frameTick + 1500;
        maxNextJobTime = frameTick + 3000;
        jobCount = 1;
        logEvent(getText(283) + " " + jobCount, describeJob(0, true), 0);
    }

    public static final int createJob() {
        for (int job = 0; job < 5; job++) {
            if (jobOffers[job * 9 + 2] <= 0 && activeJob != job) {
                int base = job * 9;
                // jobCount is raised first, so every formula below sees at least 1 and scenes are
                // never below 2.
                jobCount++;
                clearJob(job);
                minNextJobTime = frameTick + 1500;
                maxNextJobTime = frameTick + 3000;
                int genre = randomBelow(10);
                // About 20 in 128 offers get genre 10, which settleJob matches with any genre.
                if ((randomPositive() & 0x7f) < 20) {
                    genre = 10;
                }
                jobOffers[base + 3] = genre;
                jobOffers[base + 6] = randomBelow(9000) + 4500;
                // Scenes are 2 to 6, and at most jobCount + 1.
                int scenes = Math.min(jobCount + 1, 2 + randomBelow(5));
                // Quality is at least 8 and at most 80; for jobCount 5 it lies from 10 to 19.
                int quality = Math.min(80, Math.max(8, randomBelow(jobCount * 2) + jobCount * 2));
                // 300 ticks make one shown day; with 3 scenes this gives 1200 to 3596 ticks, or 4
                // to 11 days.
                int days = randomBelow(1500) + 750 + scenes * (randomBelow(300) + 150);
                // For quality 10 and 3 scenes: (5000..5499) * 2 = 10000..10998; never below 2000.
                int minBudget = Math.max(2000, (randomBelow(500) + quality * 500) * (scenes - 1));
                // Room 9 means any room; after five jobs about 57 in 128 offers name a room from 1
                // up to jobCount - 3.
                int room = 9;
                if (jobCount > 5 && (randomPositive() & 0x7f) > 70) {
                    room = Math.min(randomBelow(9) + 1, 2 + jobCount - 5);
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
                    jobOffers[base + 3] %= 3;
                    days += 600;
                    budget += 200;
                    // Lower penalty, but never below 2200 or budget + 1.
                    penalty = budget + 1 > (2200 > penalty - 300 ? 2200 : penalty - 300) ? budget + 1
                            : 2200 > penalty - 300 ? 2200 : penalty - 300;
                }
                if (quality > 80) {
                    quality = 80;
                }
                jobOffers[base + 2] = days;
                jobOffers[base + 4] = quality;
                jobOffers[base + 5] = scenes;
                jobOffers[base + 1] = budget;
                // Keeps the penalty from falling below the budget.
                if (penalty < budget) {
                    penalty = budget + 100;
                }
                jobOffers[base + 0] = penalty;
                jobOffers[base + 8] = requiredFame;
                jobOffers[base + 7] = room;
                return job;
            }
        }

        return -1;
    }

    /**
     * Settles the running job against ten cargo slots of seven ints ([0] room, [2..5] entity ids,
     * [6] genre) and charges the penalty unless every check passes.
     */
    public static final void settleJob() {
        if (activeJob < 0) {
            return;
        }

        int base = activeJob * 9;
        int genre = jobOffers[base + 3];
        int scenes = jobOffers[base + 5];
        int requiredFame = jobOffers[base + 8];
        int filled = 0;
        int roomMatches = 0;
        int genreMatches = 0;
        int room = jobOffers[base + 7];
        boolean famousEnough = true;
        int minFame = 999;

        for (int scene = 0; scene < 10; scene++) {
            int slotGenre = sceneData[scene * 7 + 6];
            // Only slots with genre 0..9 count as filled scenes.
            if (slotGenre >= 0 && slotGenre < 10) {
                filled++;
                // A job genre outside 0..9, such as 10, matches every scene; the same holds for a
                // room outside 0..8.
                if (slotGenre == genre || genre < 0 || genre >= 10) {
                    genreMatches++;
                }
                if (sceneData[scene * 7 + 0] == room || room < 0 || room >= 9) {
                    roomMatches++;
                }
                int maxFame = 0;
                for (int k = 0; k < 4; k++) {
                    int[] entity = getEntity(sceneData[scene * 7 + (2 + k)]);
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
        int quality = ratingSum * 100 / weightSum;
        int requiredQuality = jobOffers[base + 4];
        int penalty = jobOffers[base + 0];
        String roomName;

        if (room < 9 && room >= 0) {
            roomName = roomNames[room];
        } else {
            roomName = getText(125);
        }

        String genreName;

        if (genre >= 0 && genre < 10) {
            genreName = getGenreName(genre);
        } else {
            genreName = getText(125);
        }

        String report = "\n" + getText(267) + ": " + quality + "% / " + requiredQuality + "%\n" + getText(370) + ": "
                + filled + " / " + scenes + "\n" + getText(152) + ": " + genreName + " (" + genreMatches + " / " + scenes
                + ")" + "\n" + getText(142) + ": " + minFame + "% / " + requiredFame + "%\n" + getText(353) + ": "
                + roomName + " (" + roomMatches + " / " + scenes + ")";
        String penaltyLine = "\n" + getText(331) + ": " + penalty + "$";
        String message;

        // Checks run in this order: fame, then quality and scene count, then genre, then room;
        // only the last branch charges nothing.
        if (!famousEnough) {
            message = replaceFirst(getText(97), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
            spendCash(penalty);
        } else if (quality >= requiredQuality && filled >= scenes) {
            if (genreMatches < scenes) {
                message = replaceFirst(getText(99), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
                spendCash(penalty);
            } else if (roomMatches < scenes && room < 9 && room >= 0) {
                message = replaceFirst(getText(100), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
                spendCash(penalty);
            } else {
                message = getText(98) + report;
            }
        } else {
            message = replaceFirst(getText(96), "<penalty>", Integer.toString(penalty)) + penaltyLine + report;
            spendCash(penalty);
        }

        pushMessage(message);
        clearJob(activeJob);
        activeJob = -1;
        forJob = false;
    }

    public static final String describeJob(int job, boolean template) {
        int base = job * 9;
        int days = jobOffers[base + 2];
        int genre = jobOffers[base + 3];
        int budget = jobOffers[base + 1];
        int penalty = jobOffers[base + 0];
        int quality = jobOffers[base + 4];
        int scenes = jobOffers[base + 5];
        int room = jobOffers[base + 7];
        int requiredFame = jobOffers[base + 8];
        String roomName;

        if (room < 9) {
            roomName = roomNames[room];
        } else {
            roomName = getText(125);
        }

        String genreName;

        if (genre >= 0 && genre < 10) {
            genreName = getGenreName(genre);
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

    public static final void updateJobsAndMarket() {
        // Every eighth tick the cost table drifts back towards the middle range.
        if ((frameTick & 7) == 0) {
            for (int i = 0; i < 10; i++) {
                for (int type = 0; type < 7; type++) {
                    // Values are first clamped to 1..99; above 70 they drop by 0 or 1, below 30
                    // they rise by 0 or 1.
                    int v = 99 < (marketDemand[i * 7 + type] > 1 ? marketDemand[i * 7 + type] : 1) ? 99
                            : marketDemand[i * 7 + type] > 1 ? marketDemand[i * 7 + type] : 1;

                    if (v > 70) {
                        v -= randomBelow(2);
                    }

                    if (v < 30) {
                        v += randomBelow(2);
                    }

                    marketDemand[i * 7 + type] = v;
                }
            }
        }

        // After the report releasedProject returns to -1, so the next one has no studio section unless
        // it is set again.
        if (frameTick % 4500 == 0) {
            showStats(releasedProject);
            releasedProject = -1;
        }

        if (activeJob >= 0) {
            int base = activeJob * 9;
            // The running job loses one tick per call; at zero its penalty is charged and it ends.
            jobOffers[base + 2]--;

            if (jobOffers[base + 2] <= 0) {
                int penalty = jobOffers[base + 0];
                pushMessage(replaceFirst(getText(412), "<penalty>", Integer.toString(penalty)));
                spendCash(penalty);
                activeJob = -1;
                forJob = false;
            }
        }

        // Once per 300-tick day, open offers that are not running lose a day of expiry and are
        // dropped at 0.
        if (frameTick % 300 == 0) {
            for (int k = 0; k < 5; k++) {
                int base = k * 9;

                if (jobOffers[k * 9 + 2] > 0 && activeJob != k) {
                    jobOffers[base + 6] -= 300;

                    if (jobOffers[base + 6] <= 0) {
                        jobOffers[base + 6] = 0;
                        clearJob(k);
                    }
                }
            }

            int newJob;
            // Needs offerFirstJob to have run, tick 3000 and minNextJobTime passed; then 12 in 128 checks
            // add an offer, or any check once maxNextJobTime is reached, if a slot is free.
            if (jobCount > 0 && frameTick >= 3000 && ((randomPositive() & 0x7f) <= 11 || frameTick >= maxNextJobTime)
                    && frameTick >= minNextJobTime && (newJob = createJob()) >= 0) {
                logEvent(getText(283) + " " + jobCount, describeJob(newJob, true), newJob);
            }
        }
    }

    public static final String getSlotProblem(int scene) {
        return findSlotProblem(scene, false);
    }

    /**
     * Returns null when scene passes, else one message; room problems come first, then unsuitable
     * entities, then room 8's chosen genres, then cast rules. ignoreWarnings drops the
     * minimum-size checks and the slot prefix.
     */
    public static final String findSlotProblem(int scene, boolean ignoreWarnings) {
        int genre = sceneData[scene * 7 + 6];
        int room = sceneData[scene * 7 + 0];
        boolean valid = true;
        boolean roomAvailable = true;
        boolean allSuitable = true;
        int assigned = 0;
        int unflaggedCount = 0;
        int flaggedCount = 0;
        String problems = getText(291);

        for (int k = 0; k < 4; k++) {
            // Positions past the room's bonus count are cleared in sceneData as a side effect;
            // the first is always kept.
            if (k >= castLimit(room) && k >= 1) {
                sceneData[scene * 7 + (2 + k)] = -1;
            } else {
                int id;
                int[] entity;
                if ((id = sceneData[scene * 7 + (2 + k)]) >= 0 && (entity = entities[id]) != null) {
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

        if (room == 8 && genre >= 0 && !genreOwned[genre]) {
            roomAvailable = false;
        }

        String prefix;

        if (ignoreWarnings) {
            prefix = "";
        } else {
            prefix = "\n\n" + getText(369) + " " + (scene + 1) + ": ";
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
            if (genreOwned[genre]) {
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
        releasedProject = -1;
        projectsDone = 0;

        for (int i = 0; i < 135; i++) {
            projectRecords[i] = 0;
        }

        // Five studio records of 27 ints; field 2 is set to 9, which showStats treats as no type.
        for (int i = 0; i < 5; i++) {
            projectRecords[2 + i * 27] = 9;
        }

        // marketDemand holds 10 genres by 7 types; baseDemand needs at least 70 entries, and the
        // jitter of -5..+5 is clamped later in updateJobsAndMarket.
        System.arraycopy(baseDemand, 0, marketDemand, 0, 70);

        for (int i = 0; i < marketDemand.length; i++) {
            marketDemand[i] += randomBelow(11) - 5;
        }
    }

    /**
     * Names the genre row and type column with the largest cost sums, ties keeping the lower
     * index; for project 0..4 it adds its type and genres.
     */
    public static final void showStats(int project) {
        int bestGenreSum = 0;
        int bestGenre = 0;

        for (int row = 0; row < 10; row++) {
            int sum = 0;

            for (int col = 0; col < 7; col++) {
                sum += marketDemand[row * 7 + col];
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
                sum += marketDemand[row * 7 + col];
            }

            if (sum > bestTypeSum) {
                bestType = col;
                bestTypeSum = sum;
            }
        }

        String report = getText(227) + "\n\n" + getText(81) + ": " + getTypeName(bestType) + "\n\n" + getText(82) + ": "
                + getGenreName(bestGenre) + "\n";
        int type;

        if (project >= 0 && (type = projectRecords[2 + project * 27]) >= 0 && type != 8 && type != 9) {
            report = report + "\n" + getText(57) + ":\n\n" + getText(124) + ": " + getTypeName(type) + "\n";
            int[] listed = new int[10];

            for (int k = 0; k < 10; k++) {
                int genre;

                // Genres sit in every other int from field 7; listed shows each once and needs
                // genres below 10.
                if ((genre = projectRecords[7 + k * 2 + project * 27]) >= 0 && listed[genre] < 1) {
                    listed[genre]++;
                    // Shown as 100 minus cost: cost 30 reads 70%.
                    report = report + getGenreName(genre) + " = " + (100 - marketDemand[genre * 7 + type]) + "%\n";
                }
            }
        }

        logEvent(getText(226), report, -1);
    }

    public static final int baseIncome(int index, int value) {
        return estimateIncome(index, value, false, true);
    }


    public static final int estimateIncome( int project, int releaseType, boolean update, boolean bonus )
    {
        int income = 0;
        int filmRating = projectRecords[ 0 + project * 27 ];
        int scenes = 0;

        for( int c = 0; c < 10; c++ )
        {
            // A negative field marks an empty pair.
            if ( projectRecords[ 7 + 0 + c * 2 + project * 27 ] >= 0 )
            {
                scenes++;
            }
        }

        filmRating = filmRating < 1 ? 1 : filmRating;

        // The record needs at least slotsChange[d*3] fields and a rating of at least
        // slotsChange[d*3+2]; a rating below 1 counts as 1.
        if ( scenes < releaseRules[ releaseType * 3 + 0 ] || filmRating < releaseRules[ releaseType * 3 + 2 ] )
        {
            return 0;
        }

        final int minScenes = releaseRules[ releaseType * 3 + 0 ];

        for ( int m = 0; m < 10; m++ )
        {
            int genre = projectRecords[ 7 + 0 + m * 2 + project * 27 ];
            int sceneScore = projectRecords[ 7 + 1 + m * 2 + project * 27 ];
            if ( genre < 0 || genre >= 10 ) continue;

            int partial = 50;
            if ( !bonus )
            {
                partial = marketDemand[ genre * 7 + releaseType ];
            }
            // Held to 1..100 percent; bonus mode uses a flat 50.
            partial = partial > 1 ? partial : 1;
            partial = partial < 100 ? partial : 100; // 100% max multiplier

            // The field count credited is capped at minScenes + 2.
            int bonusFactor = ( scenes < ( minScenes + 2 ) ? scenes : ( minScenes + 2 ) ) * 350;
            int minScore = 50;

            // By precedence this is minScore + (sceneScore + minRating / 2) * 100 + bonusFactor, scaled
            // by partial percent. With sceneScore 60, minRating 20, three fields, minScenes 2 and partial
            // 40: (50 + 70 * 100 + 1050) * 40 / 100 = 3240.
            int sceneIncome = ( minScore + ( sceneScore + ( ( releaseRules[ releaseType * 3 + 2 ] ) / 2 ) ) * 100 + bonusFactor ) * partial / 100;
            income += sceneIncome;
        }

        int incomeCap = releaseRules[ releaseType * 3 + 1 ];
        if ( income > incomeCap )
        {
            // Only a quarter of the excess over the cap is kept: cap 10000 and income 14000 give
            // 11000.
            income = incomeCap + ( income - incomeCap ) / 4;
        }

        if ( update )
        {
            for ( int c = 0; c < 10; c++ )
            {
                int genre;
                if ( ( genre = projectRecords[ 7 + 0 + c * 2 + project * 27 ] ) < 0 )
                {
                    continue;
                }


                // Each rated field nudges marketDemand: 17 entries picked by randomBelow(70) go up by 2,
                // while this field's row and the releaseType column go down by 2. All entries are
                // then held to 1..99.
                for ( int k = 0; k < 17; k++ )
                {
                    marketDemand[ randomBelow( 70 ) ] += 2;
                }


                for ( int m = 0; m < 7; m++ )
                {
                    marketDemand[ genre * 7 + m ] -= 2;
                }


                for ( int m = 0; m < 10; m++ )
                {
                    marketDemand[ m * 7 + releaseType ] -= 2;
                }

            }
            for ( int p = 0; p < 10; p++ )
            {
                for ( int d = 0; d < 7; d++ )
                {
                    marketDemand[ p * 7 + d ] = marketDemand[ p * 7 + d ] > 1 ? marketDemand[ p * 7 + d ] : 1;
                    marketDemand[ p * 7 + d ] = marketDemand[ p * 7 + d ] < 99 ? marketDemand[ p * 7 + d ] : 99;
                }
            }
        }
        return income;
    }

    /**
     * -1 in all seven ints marks the slot empty; room -1 fails the room > 0 test in
     * findPendingSlot.
     */
    public static final void clearSlot( int scene )
    {
        for ( int p = 0; p < 7; p++ )
        {
            sceneData[ scene * 7 + p ] = -1;
        }

    }

    public static final void resetSession()
    {
        ratingSum = 0;
        weightSum = 0;
        // -1 means no slot or bid is selected.
        shootingScene = -1;
        editedScene = -1;
        // The scene records are cleared below, so the scene count goes with them.
        sceneCount = 0;
        projectActive = false;
        for ( int m = 0; m < 10; m++ )
        {
            clearSlot( m );
        }
    }

    /**
     * Finds the first of records 0..3 whose state is not 8 (finished), or 4 if all are. Records
     * below it move up one index, so an unfinished record is overwritten while finished ones are
     * kept; with all four finished the last record is dropped. Only ints 0..25 are copied and
     * cleared, so int 26 keeps its old value.
     */
    public static final void shiftRecords()
    {
        int firstUnfinished = 4;
        for ( int p = 0; p < 4; p++ )
        {
            final int i = p;
            if ( projectRecords[ 2 + i * 27 ] != 8 )
            {
                firstUnfinished = i;
                break;
            }
        }

        for ( int p = firstUnfinished; p > 0; p-- )
        {
            for ( int c = 0; c < 26; c++ )
            {
                final int m = c;
                projectRecords[ m + p * 27 ] = projectRecords[ m + ( p - 1 ) * 27 ];
            }
        }

        for ( int p = 0; p < 26; p++ )
        {
            projectRecords[ p ] = -1;
        }

        projectRecords[ 2 + 0 * 27 ] = 9;
    }

    public static final void prepareScene()
    {
        // Only a processed slot is handed to selectUnit.
        if ( shootingScene >= 0 && sceneMarked[ shootingScene ] )
        {
            closeRoomForShoot( sceneData[ shootingScene * 7 + 0 ] );
            resetStaffTasks();
        }
        collectTicks = 0;
        shooting = false;
    }

    public static final int rateScene( int scene )
    {
        int room = sceneData[ scene * 7 + 0 ];
        int score = 0, maxScore = 0, unitcount = 0;
        int genre = sceneData[ scene * 7 + 6 ];
        for ( int p = 2; p <= 5; p++ )
        {
            int[] unit = getEntity( sceneData[ scene * 7 + p ] );
            if ( unit == null ) continue;
            unitcount++;

            int unitScore = GameCanvas.getStat( unit, genre );

            unitScore += ( unit[ 9 ] >> 20 ) & 127;
            unitScore += ( unit[ 10 ] >> 0 ) & 127;
            unitScore += ( ( unit[ 10 ] >> 23 ) & 127 ) + 10;
            unitScore += ( unit[ 11 ] >> 14 ) & 127;


            score += ( unitScore < 1 ? 1 : unitScore );
            maxScore += 475;
        }
        // Each present unit adds 475 to the denominator. One unit scoring 200 with affinity 30
        // gives ((200 * 100 / 475 + 2) * 2 + 30) / 3 = (88 + 30) / 3 = 39. At least one of slots
        // 2..5 must resolve to a unit, or maxScore stays 0 and the division throws
        // ArithmeticException.
        int rate = ( score * 100 / maxScore + unitcount * 2 ) * 2 + computeSlotScore( genre, room );
        rate /= 3;

        rate = rate > 100 ? 100 : rate; // cap
        return rate;
    }

    public static final void rateSelected()
    {
        if ( shootingScene < 0 ) return;
        sceneRating = rateScene( shootingScene );
        lastWeight = 100;
        ratingSum += sceneRating;
        weightSum += lastWeight;
    }

    public static final void endScene( boolean improveCast )
    {
        if ( shootingScene < 0 ) return;
        // Room 8 is not reset; its card flag [2] is set instead, which roomCosts counts as
        // owned.
        if ( sceneData[ shootingScene * 7 + 0 ] != 8 )
        {
            reopenRoom( sceneData[ shootingScene * 7 + 0 ] );
        }
        else
        {
            cardData[ sceneData[ shootingScene * 7 + 0 ] ][ 2 ] = 1;
        }
        for ( int p = 2; p <= 5; p++ )
        {
            int[] unit = getEntity( sceneData[ shootingScene * 7 + p ] );
            if ( unit == null ) continue;
            if ( improveCast )
            { // raise level
                // Bits 14..20 of unit[11] are the field rateScene and unitValue also read.
                int fame = ( unit[ 11 ] >> 14 ) & 127;
                fame += 2;
                unit[ 11 ] &= ~0x1fc000;
                unit[ 11 ] |= ( ( fame & 0x7f ) << 14 );
                GameCanvas.addStat( unit, sceneData[ shootingScene * 7 + 6 ], 1 );
            }
            GameCanvas.resetUnit( unit, false );
        }
        // Restarts the 10-call wait in isCastReady for the next slot.
        idleTurns = 0;
    }

    public static final int findPendingSlot()
    {
        int id = -1;
        for ( int m = 0; m < 10; m++ )
        {
            final int c = m;
            // Pending means a room above 0, a field set, and no rating yet in record 0. The first
            // processed match wins; otherwise the last unprocessed match, or -1.
            if ( sceneData[ c * 7 + 0 ] > 0 && sceneData[ c * 7 + 6 ] >= 0 && projectRecords[ 7 + 1 + c * 2 + 0 * 27 ] < 0 ) // unfinished
            {
                id = c;
                if ( sceneMarked[ c ] )
                {
                    return c;
                }
            }
        }
        return id;
    }

    public static final void finishScene()
    {
        if ( shootingScene < 0 ) return;
        // Written before findPendingSlot, which treats a slot as done once its rating is stored
        // here.
        projectRecords[ 7 + 0 + shootingScene * 2 + 0 * 27 ] = sceneData[ shootingScene * 7 + 6 ]; // remember field
        projectRecords[ 7 + 1 + shootingScene * 2 + 0 * 27 ] = rateScene( shootingScene );

        endScene( true );
        shootingScene = findPendingSlot();
        if ( shootingScene < 0 )
        { // done with all slots
            // summarize
            ratingSum = weightSum = 0;
            int cnt = 0;
            for ( int p = 0; p < 10; p++ )
            {
                int genre;
                if ( ( genre = projectRecords[ 7 + 0 + p * 2 + 0 * 27 ] ) < 0 )
                {
                    continue;
                }
                int rating = projectRecords[ 7 + 1 + p * 2 + 0 * 27 ];
                ratingSum += rating;
                weightSum += 100;
                cnt++;
            }
            // Every stored rating carries weight 100, so this is their plain average: ratings 80
            // and 60 give 140 * 100 / 200 = 70.
            ratingSum = ratingSum * 100 / weightSum;
            weightSum = 100;
            projectRecords[ 0 + 0 ] = ratingSum;
            // State 8 marks the record finished, which shiftRecords then keeps.
            projectRecords[ 2 + 0 ] = 8;
            projectRecords[ 1 + 0 ] = projectTitle;
            if ( forJob )
            {
                settleJob();
                forJob = false;
            }

            String text = getText( 235 ) + "\n" +
                    getText( 282 ) + ": " + filmTitle( projectTitle ) + "\n" +
                    getText( 267 ) + ": " + ratingSum + "%\n";

            // With >= a later round with an equal rating replaces the stored map and count.
            if ( ratingSum >= bestScore )
            {
                bestScore = ratingSum;
                bestTitle = projectTitle;
                bestScenes = cnt;
            }

            pushMessage( text );
            showHintOnce( 421 );
            projectsDone++;

            resetSession();
            return;
        }
        if ( shootingScene >= 0 && sceneMarked[ shootingScene ] )
        {
            prepareScene();
        }
        else if ( !reminderOff )
        {
            queueTimedMessage( getText( 303 ), 3, true );
        }
    }

    public static final void updateShooting()
    {
        if ( !projectActive )
        {
            return;
        }
        if ( shootingScene < 0 )
        {
            queueTimedMessage( getText( 302 ), 3, false );
            return;
        }

        if ( !sceneMarked[ shootingScene ] )
        {
            if ( !reminderOff )
            {
                queueTimedMessage( getText( 303 ), 3, false );
            }
            return;
        }

        if ( ( playerUnit[ 15 ] & 0x7fffffff ) == 'R' && playerUnit[ 4 ] != 5 )
        {
            queueTimedMessage( replaceFirst( getText( 301 ), "<room>", roomNames[ sceneData[ shootingScene * 7 + 0 ] ] ), 3, false );
            return;
        }

        if ( shooting )
        {
            if ( frameTick % 5 != 0 ) return; // every 5th tick

            // stepCount is read before the increment, so the action is queued on steps 0, 2 and 4,
            // and only when settings[3] is 1.
            if ( ( collectTicks & 1 ) == 0 && collectTicks < 5 && settings[ 3 ] == 1 )
            {
                queueSound( 7, 0 );
            }

            // The eighth update finishes the round, so units move on seven updates; at one update
            // every 5 ticks that is about 40 ticks.
            if ( ( ++collectTicks ) >= 8 )
            {
                finishScene();
                // finishScene clears this only when it moves straight on to a processed slot, so
                // it is cleared here for the other paths.
                shooting = false;
                playRandomCue();
                return;
            }


            for ( int p = 2; p <= 5; p++ )
            {
                int[] unit = getEntity( sceneData[ shootingScene * 7 + p ] );
                if ( unit == null ) continue;

                spawnEffect( unit[ 0 ], unit[ 1 ], 0, randomBelow( 4 ) + 10 );
                // reduce energy
                int energy = ( ( unit[ 11 ] >> 0 ) & 127 ) - 4;
                energy = energy < 100 ? energy : 100;
                energy = energy > 0 ? energy : 0;
                unit[ 11 ] &= ~0x7f;
                unit[ 11 ] |= ( ( energy & 0x7f ) << 0 );
            }
        }
        else
        {
            if ( isCastReady() )
            {
                shooting = true;
                rateSelected();
            }
        }
    }

    /**
     * Empty unit slots are skipped, so no units at all counts as a match. Needs slotIndex >= 0.
     */
    public static boolean castInRoom()
    {
        for ( int p = 2; p <= 5; p++ )
        {
            int[] unit = getEntity( sceneData[ shootingScene * 7 + p ] );
            if ( unit == null ) continue;
            if ( unit[ 21 ] != sceneData[ shootingScene * 7 + 0 ] )
            {
                return false;
            }
        }
        return true;
    }

    public static final boolean isCastReady()
    {
        if ( shootingScene < 0 ) return false;
        // waitTicks counts only while a slot is selected; endScene resets it, so each slot
        // waits 10 calls before it can collect.
        if ( ++idleTurns < 10 ) return false;

        for ( int p = 2; p <= 5; p++ )
        {
            int[] unit = getEntity( sceneData[ shootingScene * 7 + p ] );
            if ( unit == null ) continue;

            // A unit passes only with state 5 and standing in the slot's room. Empty unit slots
            // are skipped, so a slot with no units passes.
            if ( unit[ 4 ] == 5 && unit[ 21 ] == sceneData[ shootingScene * 7 + 0 ] )
            {
                continue;
            }
            return false;
        }
        return true;
    }

    public static final int unitValue( int[] unit )
    {
        // unit_sp_ability weighs nothing; the test compares references.
        if ( unit == playerUnit ) return 0;
        int value = 100 + ( ( ( unit[ 9 ] >> 20 ) & 127 ) * 10 );
        value += ( ( unit[ 10 ] >> 0 ) & 127 ) * 10;
        value += ( ( ( unit[ 11 ] >> ( 0 + 14 ) ) & 127 ) * 15 );
        for ( int p = 0; p < 10; p++ )
        {
            value += ( GameCanvas.getStat( unit, p ) * 5 );
        }
        return value;
    }

    public static final int roomCosts()
    {
        int cost = 0;
        for ( int a = 0; a < cardCount; a++ )
        {
            if ( cardData[ a ][ 2 ] == 0 ) continue;
            switch ( a )
            {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                    cost += basePrices[ a ] + 5000;
                    break;
            }
        }

        // One percent of the owned prices: card 3 alone gives (20000 + 5000) / 100 = 250.
        cost = cost * 1 / 100;

        return cost;
    }

    public static final int salaryCosts()
    {
        int total = 0;
        for ( int u = 0; u < 25; u++ )
        {
            int[] unit = getEntity( staffIds[ u ] );
            if ( unit == null )
            {
                continue; // empty spot
            }
            // Bits 7..22 of unit[10] times 3, truncated per unit: 500 gives 15, while anything
            // below 34 adds nothing.
            int level = ( ( unit[ 10 ] >> 7 ) & 0xffff ) * 3;
            total += level / 100 * 1;
        }
        return total;
    }

    public static final int interestDue()
    {
        // Only called when cash is negative, so the result is positive: cash -2000 gives 200,
        // which payDailyCosts adds to the amount passed to spendCash.
        int interest = -cash * 10 / 100;
        interest *= 1;
        return interest;
    }

    public static final void payDailyCosts()
    {
        // Runs every 300 ticks, including tick 0.
        if ( ( frameTick % 300 ) != 0 )
        {
            return;
        }

        int costs = 0;
        costs += roomCosts();
        costs += salaryCosts();

        if ( cash < 0 )
        {
            costs += interestDue(); // when negative
        }
        spendCash( costs );

        String text;
        // The message appears only once cash is below 50 after the deduction; the lost-game screen
        // needs it below -5000.
        if ( cash < 50 )
        { // last chance
            text = getText( 229 ) + "\n" +
                    getText( 112 ) + ": " + costs + "$\n" +
                    getText( 3 ) + ": " + cash + "$";

            queueTimedMessage( text, 0, false );
            if ( cash < -5000 )
            {
                if ( settings[ 3 ] == 1 ) SoundPlayer.playSound( 20 );
                showScreenWithParams( 12, 312, 0, false ); // lost game
                return;
            }
        }
    }

    public final void checkAward( )
    {
        // Runs at 9150, 18150 and so on; the next check skips tick 150 itself.
        if ( ( frameTick % 9000 ) != 150 ) return;

        if ( frameTick <= 150 ) return;

        if ( bestScore >= 1 )
        {
            awardRating = bestScore;

            if ( forceAward )
            {
                awardRank = 1;
                forceAward = false;
            }
            else
            {
                if ( bestScore >= 98 && bestScenes >= 3 )
                {
                    if ( bestScore >= 100 )
                    {
                        awardRank = 1;
                    }
                    else
                    {
                        // A rate of 98 draws randomBelow(3) + 1 and a rate of 99 draws
                        // randomBelow(2) + 1.
                        awardRank = randomBelow( 100 - ( bestScore - 1 ) ) + 1;
                    }
                }
                else
                {
                    // A rate of 60 gives 20 plus randomBelow(10). The floor of 2 leaves 1 to the
                    // forced and high-rate paths only.
                    awardRank = 50 - bestScore / 2 + randomBelow( 10 );
                    awardRank = awardRank < 60 ? awardRank : 60; // max
                    awardRank = awardRank > 2 ? awardRank : 2; // min
                }
            }

            if ( awardRank == 1 && settings[ 3 ] == 1 )
            {
                SoundPlayer.playSound( 19 );
            }

            showScreenWithParams( 12, 311, 0, false );

        }
    }

    public static final void rollEvents( )
    {
        if ( frameTick < 51 * 100 ) return;

        if ( ( frameTick % 300 ) != 0 ) return;

        // Re-arms pickRandomStaff for this pass.
        pickedSlot = -1;

        // Event i runs when randomBelow(odds[i]) returns 0, so several may run in one pass, in
        // index order. Starts at tick 5100, then every 300 ticks.
        for ( int i = 0; i < eventOdds.length; i++ )
        {
            if ( randomBelow( eventOdds[ i ] ) != 0 ) continue;
            applyEvent( i );
        }
    }

    /**
     * Picks at most one unit per rollEvents pass. rollEvents sets pickedSlot to -1 and the pick leaves it
     * non-negative, so a second call in the same pass returns null. Needs more than one active
     * unit, and pushes the message only when the picked staffIds entry resolves to a unit.
     */
    public static final int[] pickRandomStaff( String txt )
    {
        int pos = -1;
        int[] unit = null;
        if ( pickedSlot < 0 && staffCount > 1 )
        {
            while ( pickedSlot < 0 )
            {
                pos = randomBelow( 24 ) + 1;
                pickedSlot = pos;
            }

            unit = getEntity( staffIds[ pickedSlot ] );
            if ( unit != null )
            {
                pos = ( unit[ 9 ] >> 1 ) & 4095;
                txt = replaceFirst( txt, "<name>", describeUnit( pos ) );

                pushMessage( txt );
            }
        }
        return unit;
    }

    public static final void applyEvent( int id )
    {
        int target = -1;
        int genre = -1;

        int[] unit = null;
        String txt;

        switch ( id )
        {
            case 0:
                {
                    genre = randomBelow( 10 );
                    target = randomBelow( 7 );
                    txt = getText( 140 );
                    txt = replaceFirst( txt, "<genre>", getGenreName( genre ) );
                    txt = replaceFirst( txt, "<dist>", getTypeName( target ) );


                    // Everything rises first, then the chosen entries fall by 20..39, floored at 0
                    // rather than the 1 estimateIncome keeps.
                    for ( int a = 0; a < marketDemand.length; a++ )
                    {
                        int delta = 2 + randomBelow( 5 );
                        marketDemand[ a ] = ( marketDemand[ a ] + delta ) > 0 ? marketDemand[ a ] + delta : 0;
                    }

                    for ( int b = 0; b < 7; b++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        marketDemand[ genre * 7 + b ] = marketDemand[ genre * 7 + b ] - delta > 0 ? marketDemand[ genre * 7 + b ] - delta : 0;
                    }

                    for ( int c = 0; c < 10; c++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        marketDemand[ c * 7 + target ] = marketDemand[ c * 7 + target ] - delta > 0 ? marketDemand[ c * 7 + target ] - delta : 0;
                    }

                    pushMessage( txt );
                    break;
                }
            case 1:
                {
                    // Fires only while supplyLevel is positive and card 2 is owned, then clears
                    // supplyLevel.
                    if ( supplyLevel > 0 && cardData[ 2 ][ 2 ] != 0 )
                    {
                        txt = getText( 138 );
                        pushMessage( txt );

                        supplyLevel = 0;
                    }
                    break;
                }
            case 2:
                {
                    if ( ( unit = pickRandomStaff( getText( 137 ) ) ) != null )
                    {
                        // Sets three 7-bit fields to 100: bits 13..19 of unit[9], the energy bits
                        // 0..6 of unit[11] and bits 23..29 of unit[10]. Case 3 sets the same
                        // fields to 20.
                        int food = 100;
                        unit[ 9 ] &= ~0x000fe000;
                        unit[ 9 ] |= ( ( food & 0x7f ) << 13 );

                        int energy = 100;
                        unit[ 11 ] &= ~0x7f;
                        unit[ 11 ] |= ( ( energy & 0x7f ) << 0 );

                        int mood = 100;
                        unit[ 10 ] &= ~0x3f800000;
                        unit[ 10 ] |= ( ( mood & 0x7f ) << 23 );

                    }
                    break;
                }
            case 3:
                {
                    if ( ( unit = pickRandomStaff( getText( 136 ) ) ) != null )
                    {
                        int food = 20;
                        unit[ 9 ] &= ~0x000fe000;
                        unit[ 9 ] |= ( ( food & 0x7f ) << 13 );

                        int energy = 20;
                        unit[ 11 ] &= ~0x7f;
                        unit[ 11 ] |= ( ( energy & 0x7f ) << 0 );

                        int mood = 20;
                        unit[ 10 ] &= ~0x3f800000;
                        unit[ 10 ] |= ( ( mood & 0x7f ) << 23 );
                    }
                    break;
                }
            case 4:
                {
                    // Mirror of case 0: everything falls by 2..6 with a floor of 0, then the
                    // chosen entries rise by 20..39, capped at 100.
                    for ( int a = 0; a < marketDemand.length; a++ )
                    {
                        int delta = 2 + randomBelow( 5 );
                        marketDemand[ a ] = ( marketDemand[ a ] - delta ) > 0 ? marketDemand[ a ] - delta : 0;
                    }

                    genre = randomBelow( 10 );
                    target = randomBelow( 7 );
                    txt = getText( 139 );
                    txt = replaceFirst( txt, "<genre>", getGenreName( genre ) );
                    txt = replaceFirst( txt, "<dist>", getTypeName( target ) );

                    for ( int b = 0; b < 7; b++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        marketDemand[ genre * 7 + b ] = marketDemand[ genre * 7 + b ] + delta < 100 ? marketDemand[ genre * 7 + b ] + delta : 100;
                    }

                    for ( int c = 0; c < 10; c++ )
                    {
                        int delta = 20 + randomBelow( 20 );
                        marketDemand[ c * 7 + target ] = marketDemand[ c * 7 + target ] + delta < 100 ? marketDemand[ c * 7 + target ] + delta : 100;
                    }

                    pushMessage( txt );
                    break;
                }
            case 5:
                {
                    boolean anyOwned = false;
                    // true when at least one set is still available
                    for ( int i = 0; i < genreOwned.length; i++ )
                    {
                        anyOwned = !genreOwned[ i ] && !anyOwned ? false : true;
                    }
                    // Returns before the retry loop, which could never end with no set enabled.
                    if ( !anyOwned ) return;

                    target = randomBelow( 10 );
                    while ( !genreOwned[ target ] )
                    {
                        target = randomBelow( 10 );
                    }

                    txt = getText( 141 );
                    txt = replaceFirst( txt, "<set>", String.valueOf( getGenreName( target ) ) );

                    pushMessage( txt );

                    genreOwned[ target ] = false; // now disabled
                    break;
                }
        }
    }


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
                    if (frameTick > candidateRefreshTick) {
                        // Candidates are rebuilt at most once every 150 ticks; until then the same
                        // hireCandidates rows are listed again.
                        candidateRefreshTick = frameTick + 150;
                        if (bestScore > 0) {
                            candidateCount = randomBelow(4) + 2;
                            // Keeps staffCount plus the new units at 24 or fewer, within the 25
                            // list entries. For example, with staffCount 22 and a roll of 5, only
                            // 2 units are generated; with staffCount 25 or more the count drops
                            // to 0.
                            if (staffCount + candidateCount >= 25) {
                                candidateCount = 24 - staffCount;
                            }
                            if (candidateCount < 0) {
                                candidateCount = 0;
                            }
                        } else {
                            candidateCount = 0;
                        }
                        for (int k = 0; k < hireCandidates.length; k++) {
                            resetEntity(hireCandidates[k]);
                        }
                        for (int k = 0; k < candidateCount; k++) {
                            int[] unit = hireCandidates[k];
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
                            int acting = Math.min(90, Math.max(0, randomBelow(20) + level));
                            // Bits 20-26 of unit[9] hold this value; the mask clears exactly 0x7f
                            // << 20.
                            unit[9] &= 0xf80fffff;
                            unit[9] |= (acting & 0x7f) << 20;
                            int charisma = Math.min(90, Math.max(0, randomBelow(20 + level)));
                            // Bits 0-6 of unit[10] hold this value.
                            unit[10] &= ~0x7f;
                            unit[10] |= (charisma & 0x7f) << 0;
                            int variant = randomBelow(2);
                            int look = randomBelow(6) * 2;
                            if (role == 1) {
                                if (lookVariant == 1 && randomBelow(3) == 0) {
                                    unit[5] = 6 + randomBelow(1) + variant * 1 << 0;
                                } else {
                                    unit[5] = 6 + randomBelow(1) + variant * 1 << 0 | randomBelow(2) + 12 << 16;
                                }
                                unit[6] = 17 + variant * 6 * 2 + look;
                            } else {
                                unit[5] = 8 + randomBelow(2) + variant * 2;
                                if (lookVariant == 0 || randomBelow(2) == 0) {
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
                                GameCanvas.setStat(unit, stat, value);
                            }
                            // Runs level / 20 + 3 times. For example, level 45 gives 5 draws. Each
                            // draw sets a random stat to at least 10, and a stat drawn twice keeps
                            // only its last value.
                            for (int n = level / 20 + 2; n >= 0; n--) {
                                GameCanvas.setStat(unit, randomBelow(10), 10 + randomBelow(20 + level / 2));
                            }
                            int roleBit = role;
                            // Bit 0 of unit[9] is the role. The rest of this file reads it back
                            // with (unit[9] >> 0 & 1).
                            unit[9] &= ~1;
                            unit[9] |= (roleBit & 1) << 0;
                            int nameId = pickNameId(role);
                            // Bits 1-12 of unit[9] hold the name id that describeUnit reads back
                            // through (unit[9] >> 1 & 0xfff).
                            unit[9] &= ~0x1ffe;
                            unit[9] |= (nameId & 0xfff) << 1;
                            int mood = 25 + randomBelow(50);
                            // Bits 23-29 of unit[10] hold the mood value, which is 25..74.
                            unit[10] &= 0xc07fffff;
                            unit[10] |= (mood & 0x7f) << 23;
                            int energy = 25 + randomBelow(50);
                            // Bits 0-6 of unit[11] hold the energy value, which is 25..74.
                            unit[11] &= ~0x7f;
                            unit[11] |= (energy & 0x7f) << 0;
                            int food = 25 + randomBelow(50);
                            // Bits 13-19 of unit[9] hold the food value, which is 25..74.
                            unit[9] &= ~0xfe000;
                            unit[9] |= (food & 0x7f) << 13;
                            // unitValue gets the unit only after every other field is written, so
                            // this step must stay last. Bits 7-22 of unit[10] hold the 16-bit
                            // result, which case 161 shows as cash.
                            int hirePrice = unitValue(unit);
                            unit[10] &= ~0x7fff80;
                            unit[10] |= (hirePrice & 0xffff) << 7;
                        }
                    }
                    if (candidateCount > 0) {
                        for (int k = 0; k < candidateCount; k++) {
                            setCustomString(512 + k, describeUnit(hireCandidates[k][9] >> 1 & 0xfff));
                            // Text id 512 + k labels row k, and the last value k is the hireCandidates
                            // row index.
                            int[] item = {4195938, 512 + k << 16 | hireCandidates[k][6] << 8 | 0, 0, 0 | k};
                            commandScript = insertEntries(commandScript, item, insertAt);
                        }
                        break;
                    }
                    // With no candidates, a single fixed row is inserted instead and the method
                    // returns.
                    int[] empty = {25, 310};
                    commandScript = insertEntries(commandScript, empty, insertAt);
                    return;
                }
            case 104:
                {
                    int requiredStat = -1;
                    // A negative editedScene means there is no current scene, so no stat is
                    // required.
                    if (editedScene >= 0) {
                        requiredStat = sceneData[editedScene * 7 + 6];
                    }
                    // First pass lists units of state 1, second pass those of state 2
                    for (int k = 0; k < 25; k++) {
                        if (staffIds[k] >= 0) {
                            int listed = staffIds[k];
                            int[] unit = entities[listed];
                            int level = 1;
                            // With param 1, a unit lacking the required stat stays at state 1;
                            // otherwise it starts at state 2.
                            if (param != 1 || requiredStat < 0 || GameCanvas.getStat(unit, requiredStat) >= 1) {
                                level = 2;
                            }
                            if (param == 1) {
                                for (int j = 0; j < 4; j++) {
                                    int assigned = sceneData[editedScene * 7 + (2 + j)];
                                    // A unit already placed in another of this scene's four slots
                                    // drops back to state 1. Its own slot (castSlot) is ignored.
                                    if (castSlot != j && assigned == listed) {
                                        level = 1;
                                    }
                                }
                            }
                            if (level == 1) {
                                int[] item = {0 | level << 21 | 0 | baseId << 4 | 2, 512 + k << 16 | unit[6] << 8 | 0,
                                        0, 0 | listed};
                                commandScript = insertEntries(commandScript, item, insertAt);
                                setCustomString(512 + k, describeUnit(unit[9] >> 1 & 0xfff));
                            }
                        }
                    }
                    for (int k = 0; k < 25; k++) {
                        if (staffIds[k] >= 0) {
                            int listed = staffIds[k];
                            int[] unit = entities[listed];
                            int level = 1;
                            if (param != 1 || requiredStat < 0 || GameCanvas.getStat(unit, requiredStat) >= 1) {
                                level = 2;
                            }
                            if (param == 1) {
                                for (int j = 0; j < 4; j++) {
                                    int assigned = sceneData[editedScene * 7 + (2 + j)];
                                    if (castSlot != j && assigned == listed) {
                                        level = 1;
                                    }
                                }
                            }
                            if (level == 2) {
                                int[] item = {0 | level << 21 | 0 | baseId << 4 | 2, 512 + k << 16 | unit[6] << 8 | 0,
                                        0, 0 | listed};
                                commandScript = insertEntries(commandScript, item, insertAt);
                                setCustomString(512 + k, describeUnit(unit[9] >> 1 & 0xfff));
                            }
                        }
                    }
                    // param 1 adds one further fixed row after the units.
                    if (param == 1) {
                        int[] item = {0x400000 | baseId << 4 | 2, 20265986, 0, 160};
                        commandScript = insertEntries(commandScript, item, insertAt);
                        return;
                    }
                    break;
                }
            case 105:
                {
                    panelUnit = findUnit(baseId, param);
                    wrapWidth = clipRight - clipLeft;
                    wrapText(describeUnit(panelUnit[9] >> 1 & 0xfff), fonts[0], wrapWidth, 0);
                    // maxTextWidth is reset so that, after the label measurements, labelCount holds
                    // exactly the labels counted here.
                    maxTextWidth = 0;
                    currentFont = fonts[1];
                    updateMaxTextWidth(new StringBuffer().append(getText(365)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(189)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(220)).append(":").toString());
                    // The role bit picks which of two labels is measured.
                    if ((panelUnit[9] >> 0 & 1) == 0) {
                        updateMaxTextWidth(new StringBuffer().append(getText(400)).append(":").toString());
                    } else {
                        updateMaxTextWidth(new StringBuffer().append(getText(399)).append(":").toString());
                    }
                    updateMaxTextWidth(new StringBuffer().append(getText(142)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(230)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(223)).append(":").toString());
                    updateMaxTextWidth(new StringBuffer().append(getText(130)).append(":").toString());
                    labelWidth = maxTextWidth;
                    for (int k = 0; k < 10; k++) {
                        statOrder[k] = k;
                    }
                    // Optionally sort the stats by value, highest first
                    if ((targetId & 0x10) != 0) {
                        boolean swapped = true;
                        while (swapped) {
                            swapped = false;
                            for (int k = 0; k < 9; k++) {
                                if (GameCanvas.getStat(panelUnit, statOrder[k]) < GameCanvas.getStat(panelUnit, statOrder[k + 1])) {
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
                    setCustomString(targetId, describeUnit(findUnit(baseId, param)[9] >> 1 & 0xfff));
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
                            int time = logTimes[k];
                            if (logStrings[k * 2] != null && time > lastTime && time < next) {
                                next = time;
                            }
                        }
                        lastTime = next;
                        for (int k = 0; k < 10; k++) {
                            // Every slot sharing the picked time is shown in the same round. Later
                            // rounds then find nothing new.
                            if (logStrings[k * 2] != null && lastTime == logTimes[k]) {
                                setCustomString(512 + k, logStrings[k * 2 + 1]);
                                int[] item = {0x400000 | baseId << 4 | 2, 512 + k << 16 | 0x3c00 | 0x2a, 0, 0 | k};
                                commandScript = insertEntries(commandScript, item, insertAt);
                                shown++;
                            }
                        }
                    }
                    if (shown == 0) {
                        int[] empty = {25, 313};
                        commandScript = insertEntries(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 114:
                for (int k = 9; k >= 0; k--) {
                    // Room 0 counts as no room here, while case 115 accepts any room of 0 or more.
                    if (sceneData[k * 7 + 0] > 0 && sceneData[k * 7 + 6] >= 0) {
                        int room = sceneData[k * 7 + 0];
                        int item = sceneData[k * 7 + 6];
                        setCustomString(512 + k,
                                new StringBuffer().append(getText(369)).append(" ").append(k + 1).append(": ")
                                .append(roomNames[room]).append(", ").append(getGenreName(item)).toString());
                        int[] row = {0x400000 | baseId << 4 | 2, 512 + k << 16 | 0x3c00 | 0x1c, 0, 0 | k};
                        commandScript = insertEntries(commandScript, row, insertAt);
                    }
                }
                break;
            case 115:
                {
                    int item;
                    // A negative item is still passed to filmTitle, without the label prefix.
                    if ((item = sceneData[editedScene * 7 + 6]) >= 0) {
                        setCustomString(512, new StringBuffer().append(getText(152)).append(": ").append(getGenreName(item))
                                .toString());
                    } else {
                        setCustomString(512, getGenreName(item));
                    }
                    int room;
                    if ((room = sceneData[editedScene * 7 + 0]) >= 0) {
                        setCustomString(513, new StringBuffer().append(getText(353)).append(": ").append(roomNames[room])
                                .toString());
                    } else {
                        setCustomString(513, getText(318));
                    }
                    for (int j = 0; j < 4; j++) {
                        int unitIndex;
                        String text;
                        // A negative unit index leaves the slot empty and shows a fixed text.
                        if ((unitIndex = sceneData[editedScene * 7 + (2 + j)]) >= 0) {
                            int[] unit = entities[unitIndex];
                            text = new StringBuffer().append(getText(4)).append(": ")
                                    .append(describeUnit(unit[9] >> 1 & 0xfff)).toString();
                        } else {
                            text = getText(309);
                        }
                        setCustomString(514 + j, text);
                    }
                    setCustomString(575, new StringBuffer().append(getText(369)).append(" ").append(editedScene + 1).toString());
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
                        if (cardData[room][2] != 0) {
                            int chance = computeSlotScore(sceneData[editedScene * 7 + 6], room);
                            int maxCast = castLimit(room);
                            setCustomString(baseId + k,
                                    new StringBuffer().append(getText(rooms[k * 2 + 1])).append(" (").append(chance)
                                    .append("%, ").append(maxCast).append(" ").append(getText(6)).append(")").toString());
                            int[] item = {4196290, baseId + k << 16 | 0x3c00 | 0x13, 0, 0 | room};
                            commandScript = insertEntries(commandScript, item, insertAt);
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
                            int room = sceneData[editedScene * 7 + 0];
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
                                    setCustomString(baseId + k,
                                            new StringBuffer().append(getText(items[k * 3 + 1])).append(" (")
                                            .append(chance).append("%)").toString());
                                } else {
                                    setCustomString(baseId + k, getText(items[k * 3 + 1]));
                                }
                                int skilled = 0;
                                for (int j = 0; j < 25; j++) {
                                    int[] unit;
                                    // Skill is tested with stat index k, the table position. This
                                    // equals itemIndex only because the table lists items 0..9 in
                                    // order.
                                    if ((unit = getEntity(staffIds[j])) != null && GameCanvas.getStat(unit, k) >= 1) {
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
                                    commandScript = insertEntries(commandScript, item, insertAt);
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
                    if (cardData[selectedRoom][5] == 1) {
                        price = 4000;
                    }
                    if (cardData[selectedRoom][5] == 2) {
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
                    if (cardData[selectedRoom][5] == 2) {
                        refund = 2000;
                    }
                    if (cardData[selectedRoom][5] == 3) {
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
                    if (projectActive && sceneCount > 0) {
                        int done = 0;
                        for (int k = 0; k < 10; k++) {
                            // Reads the per-scene values of project 0 (offset 0), whatever
                            // selectedProject is.
                            if (sceneData[k * 7 + 0] > 0 && sceneData[k * 7 + 6] >= 0
                                    && projectRecords[7 + (1 + k * 2) + 0] >= 0) {
                                done++;
                            }
                        }
                        String head = new StringBuffer().append(filmTitle(projectTitle)).append("\n")
                                .append(getText(234)).append(": ").append(done).append("/").append(sceneCount)
                                .append("\n").append(getText(267)).append(": ").toString();
                        String withProgress;
                        if (weightSum > 0) {
                            // Integer division rounds down. For example, 3 of 8 done shows 37. A
                            // zero total shows 0 and avoids dividing by zero.
                            withProgress = new StringBuffer().append(head).append(ratingSum * 100 / weightSum)
                                    .toString();
                        } else {
                            withProgress = new StringBuffer().append(head).append("0").toString();
                        }
                        text = new StringBuffer().append(withProgress).append("%").toString();
                        if (forJob && activeJob >= 0) {
                            text = new StringBuffer().append(text).append("\n\n").append(getText(95)).append(":\n")
                                    .append(describeJob(activeJob, false)).append("\n").toString();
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
                        if (projectRecords[2 + k * 27] == 8) {
                            setCustomString(512 + k, filmTitle(projectRecords[1 + k * 27]));
                            int[] item = {0x400000 | baseId << 4 | 2, 512 + k << 16 | 0x3c00 | 0x18, 0, 0 | k};
                            commandScript = insertEntries(commandScript, item, insertAt);
                            shown++;
                        }
                    }
                    if (shown == 0) {
                        int[] empty = {25, 314};
                        commandScript = insertEntries(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 123:
                {
                    String name = describeUnit(findUnit(baseId, param)[9] >> 1 & 0xfff);
                    setCustomString(targetId, new StringBuffer().append(getText(68)).append("\n").append(getText(4))
                            .append(": ").append(name).toString());
                    return;
                }
            case 124:
                {
                    int titleId = projectRecords[1 + selectedProject * 27];
                    int quality = projectRecords[0 + selectedProject * 27];
                    String text = new StringBuffer().append(getText(282)).append(": ").append(filmTitle(titleId))
                            .append("\n").append(getText(267)).append(": ").append(quality).append("%\n")
                            .append(getText(370)).append(":\n").toString();
                    for (int k = 0; k < 10; k++) {
                        int item = projectRecords[7 + (0 + k * 2) + selectedProject * 27];
                        int percent = projectRecords[7 + (1 + k * 2) + selectedProject * 27];
                        if (item >= 0) {
                            text = new StringBuffer().append(text).append("  ").append(k + 1).append(" ")
                                    .append(getGenreName(item)).append(" ").append(percent).append("%\n").toString();
                        }
                    }
                    setCustomString(baseId, text);
                    return;
                }
            case 125:
                for (int k = 0; k < 7; k++) {
                    int expectedIncome = baseIncome(selectedProject, k);
                    int total = 0;
                    int count = 0;
                    if (expectedIncome > 0) {
                        for (int j = 0; j < 10; j++) {
                            int item;
                            // Only item indices 0..9 are averaged, matching the ten items of seven
                            // categories in itemWear.
                            if ((item = projectRecords[7 + (0 + j * 2) + selectedProject * 27]) >= 0 && item < 10) {
                                count++;
                                // Condition is 100 minus wear, averaged over counted scenes. For
                                // example, wears 20 and 40 give (80 + 60) / 2 = 70%.
                                total += 100 - marketDemand[item * 7 + k];
                            }
                        }
                        if (count > 0) {
                            total /= count;
                        }
                    }
                    // Clamps to 0..100. A zero expectedIncome leaves total at 0.
                    int percent = 100 < (total > 0 ? total : 0) ? 100 : total > 0 ? total : 0;
                    setCustomString(baseId + k,
                            new StringBuffer().append(getTypeName(k)).append(": ").append(expectedIncome).append("$ / ")
                            .append(percent).append("%").toString());
                    // Bits 21-22 hold the row state
                    if (expectedIncome > 0) {
                        // Row k of the patched block starts at insertAt + 2 + 4 * k, with four
                        // ints per row. A positive expectedIncome sets state 2 in bits 21-22; otherwise the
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
                    int titleId = projectRecords[1 + selectedProject * 27];
                    int quality = projectRecords[0 + selectedProject * 27];
                    int releaseType = projectRecords[2 + selectedProject * 27];
                    int earned = projectRecords[3 + selectedProject * 27];
                    int expected = projectRecords[4 + selectedProject * 27];
                    int saturation = projectRecords[6 + selectedProject * 27];
                    setCustomString(baseId, new StringBuffer().append(title).append(getText(282)).append(": ")
                            .append(filmTitle(titleId)).append("\n").append(getText(267)).append(": ").append(quality)
                            .append("%\n").append(getText(124)).append(": ").append(getTypeName(releaseType))
                            .append("\n\n").append(getText(233)).append(": ").append(expected).append("$\n")
                            .append(getText(228)).append(": ").append(saturation).append("%\n").append(getText(232))
                            .append(": ").append(earned).append("$").toString());
                    return;
                }
            case 130:
                {
                    // Refund is 60% of the base price plus cumulative level bonuses. For example,
                    // a room priced 20000 at level 3 gives 12000 + 2000 + 5000 = 19000.
                    int refund = basePrices[selectedRoom] * 60 / 100;
                    short level;
                    if ((level = cardData[selectedRoom][5]) >= 2) {
                        refund += 2000;
                    }
                    if (level >= 3) {
                        refund += 5000;
                    }
                    if (selectedRoom == 8) {
                        for (int k = 0; k < 10; k++) {
                            // Room 8 also returns half the cost of every owned slot.
                            if (genreOwned[k]) {
                                refund += setPrices[k] / 2;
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
                        if (!genreOwned[k]) {
                            allOwned = false;
                        }
                    }
                    if (allOwned) {
                        int[] empty = {25, 320};
                        commandScript = insertEntries(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 133:
                setCustomString(baseId, describeJob(activeJob, false));
                return;
            case 136:
                for (int k = 9; k >= 0; k--) {
                    if (sceneData[k * 7 + 0] > 0 && sceneData[k * 7 + 6] >= 0) {
                        int room = sceneData[k * 7 + 0];
                        int item = sceneData[k * 7 + 6];
                        String text = new StringBuffer().append(getText(353)).append(": ").append(roomNames[room])
                                .append("\n").append(getText(152)).append(": ").append(getGenreName(item)).append("\n")
                                .append(getText(6)).append(": ").toString();
                        for (int j = 0; j < 4; j++) {
                            int[] unit;
                            if ((unit = getEntity(sceneData[k * 7 + (2 + j)])) != null) {
                                text = new StringBuffer().append(text).append("\n")
                                        .append(describeUnit(unit[9] >> 1 & 0xfff)).toString();
                            }
                        }
                        setCustomString(baseId + k + 10,
                                new StringBuffer().append(getText(369)).append(" ").append(Integer.toString(k + 1))
                                .toString());
                        // Each scene uses three strings: baseId + k, baseId + k + 10 and baseId +
                        // k + 20. baseId therefore needs 30 free ids.
                        setCustomString(baseId + k, replaceFirst(getText(406), "<scene>", Integer.toString(k + 1)));
                        setCustomString(baseId + k + 20, text);
                        int state = 2;
                        // Scenes with their flag set get state 0 instead of 2.
                        if (sceneMarked[k]) {
                            state = 0;
                        }
                        int[] row = {8, 0x583c0000 | baseId + k + 10, 25, baseId + k + 20,
                                0 | state << 21 | 0 | 0x910 | 2, baseId + k << 16 | 0x3c00 | 0x20, 0, 0 | k};
                        commandScript = insertEntries(commandScript, row, insertAt);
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
                        if (genreSupply[k] > 0) {
                            noOrders = false;
                        }
                    }
                    if (noOrders) {
                        int[] empty = {25, 416};
                        commandScript = insertEntries(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 143:
                foundUnit = findUnit(baseId, param);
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
                    setCustomString(baseId, text);
                    return;
                }
            case 146:
                {
                    int[] unit = findUnit(baseId, param);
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
                    String head = new StringBuffer().append(getText(433)).append(" ").append(filmTitle(bestTitle))
                            .append("\n").append(getText(267)).append(": ").append(awardRating).append("%\n").toString();
                    String text;
                    // Rank 1 has its own text; any other rank is put into the <rank> template.
                    if (awardRank == 1) {
                        text = new StringBuffer().append(head).append(getText(326)).toString();
                    } else {
                        text = new StringBuffer().append(head)
                                .append(replaceFirst(getText(325), "<rank>", String.valueOf(awardRank))).toString();
                    }
                    setCustomString(baseId, text);
                    break;
                }
            case 151:
                {
                    int shown = 0;
                    for (int k = 9; k >= 0; k--) {
                        if (sceneMarked[k] && sceneData[k * 7 + 0] > 0 && sceneData[k * 7 + 6] >= 0) {
                            String text = replaceFirst(getText(408), "<scene>", Integer.toString(k + 1));
                            int quality = projectRecords[7 + (1 + k * 2) + 0];
                            String qualityText = "?";
                            if (quality >= 0) {
                                qualityText = Integer.toString(quality);
                            }
                            setCustomString(baseId + k, replaceFirst(text, "<quality>", qualityText));
                            int[] item = {4196722, baseId + k << 16 | 0x3c00 | 0x1e, 0, 0 | k};
                            commandScript = insertEntries(commandScript, item, insertAt);
                            shown++;
                        }
                    }
                    if (shown <= 0) {
                        int[] empty = {25, 319};
                        commandScript = insertEntries(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 155:
                {
                    boolean noneOwned = true;
                    for (int k = 0; k < 10; k++) {
                        if (genreOwned[k]) {
                            noneOwned = false;
                        }
                    }
                    if (noneOwned) {
                        int[] empty = {25, 321};
                        commandScript = insertEntries(commandScript, empty, insertAt);
                        return;
                    }
                    break;
                }
            case 159:
                {
                    int room = sceneData[editedScene * 7 + 0];
                    int slot = insertAt + 2;
                    int state;
                    // The row is enabled only when a room is set and baseId is below that room's
                    // level bonus.
                    if (room >= 0 && baseId < castLimit(room)) {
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
                    int[] unit = findUnit(baseId, param);
                    setCustomString(targetId, replaceFirst(getText(69), "<cash>", Integer.toString(unit[10] >> 7 & 0xffff)));
                    return;
                }
            case 162:
                setCustomString(targetId, describeUnit(findUnit(baseId, param)[9] >> 1 & 0xfff));
                return;
            case 163:
                {
                    int state = 1;
                    for (int k = 9; k >= 0; k--) {
                        if (sceneMarked[k] && sceneData[k * 7 + 0] > 0 && sceneData[k * 7 + 6] >= 0) {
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
                if (logJobs[selectedLog] < 0) {
                    return 0;
                }
                return 1;
            case 113:
                if (logJobs[selectedLog] < 0) {
                    return 1;
                }
                return 0;
            case 127:
                {
                    // projectRecords holds 5 records of 27 ints; the condition is true when no record has
                    // 8 in its word 2.
                    int count = 0;
                    for (int project = 0; project < 5; project++) {
                        if (projectRecords[2 + project * 27] == 8) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        return 1;
                    }
                    return 0;
                }
            case 128:
                if (staffCount < arg1) {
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
                // arg2 0 tests that genre arg1 is owned; any other arg2 tests that it is not.
                if (genreOwned[arg1] == (arg2 == 0)) {
                    return 1;
                }
                return 0;
            case 134:
                // With the flag clear this returns 1 + arg1. Condition 139 returns arg1 alone, so
                // arg1 0 makes it false.
                if (projectActive) {
                    return 0;
                }
                return 1 + arg1;
            case 139:
                if (projectActive) {
                    return 1;
                }
                return 0 + arg1;
            case 141:
                if (genreSupply[arg1] > 0) {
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
                    if ((unit[11] >> 7 & 0x7f) > frameTick) {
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
                if (awardRank == 1) {
                    return arg1;
                }
                return arg2;
            case 154:
                if (activeJob >= 0 && forJob) {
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
        screenVariant = 200;
        bgMode = 0;
        // No stored settings: create the defaults and save them
        if (loadSettings() != 0) {
            // Defaults: entries 0, 1 and 3 on, entry 2 off, and 10 for entry 4.
            settings = new byte[5];
            settings[0] = 1;
            settings[1] = 1;
            settings[3] = 1;
            settings[2] = 0;
            settings[4] = 10;
            saveSettings();
        }
        screenGraphics = null;
        soundPlayer = new SoundPlayer();
    }

    // Nothing needs preparing once the menu sprites are loaded.
    private static final void prepareMenu() {
    }

    private static final void enterScreen() {
        loadProgress = 0;
        if (fullLoad) {
            switch (currentScreen) {
                case 2:
                case 5:
                    requestSpriteRange(59, 68);
                    loadSpriteImages();
                    prepareMenu();
                    break;
                case 12:
                    panelRedraw = 2;
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {}
                    // Loads sprites 0 to 70, all 71 ids tracked by spriteRequested.
                    requestSpriteRange(0, 70);
                    loadSpriteImages();
                    newGame();
                    if (continueSaved) {
                        // A locked start restores the saved state and then refreshes each of the
                        // cardCount tiles. Otherwise the game begins with initMenu further down.
                        loadGame();
                        for (int room = 0; room < cardCount; room++) {
                            GameCanvas.rebuildRoom(room, false);
                        }
                    }
                    followEntity(playerUnit);
                    centerX = screenWidth / 2;
                    centerY = screenHeight / 2;
                    updateCamera();
                    // Redrawing under the backGraphics lock keeps the redraw from overlapping
                    // other code that draws to the back buffer.
                    synchronized (backGraphics) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}
                        redrawMap();
                    }
                    if (!continueSaved) {
                        beginTutorial();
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
                barFillColor = 14540253;
                accentColor = 16777215;
                splashPending = true;
                canvas.setPendingCommand(3000, 25, true);
                return;
            case 2:
            case 5:
                GameCanvas.inGame = false;
                inputLocked = false;
                return;
            case 3:
                splashPending = true;
                screenVariant = 301;
                canvas.setPendingCommand(3000, 1029, true);
                // The sound plays only when setting 3 is on and setting 2 is off.
                if (settings[3] == 1 && settings[2] != 1) {
                    queuedCue = -5;
                    queueSound(14, 0);
                    return;
                }
                break;
            case 12:
                GameCanvas.inGame = true;
                // On screen 12, screenVariant selects the sound: 311 plays 19 and 312 plays 20.
                // Either plays only when setting 3 is on, and only after the other sounds are
                // stopped.
                switch (screenVariant) {
                    case 311:
                        if (settings[3] == 1) {
                            SoundPlayer.stopAll();
                            queueSound(19, 0);
                        }
                        return;
                    case 312:
                        if (settings[3] == 1) {
                            SoundPlayer.stopAll();
                            queueSound(20, 0);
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
            showScreen(command & 0x3ff);
            return;
        }
        // The script and the menu history are walked under the screenHistory lock. A return inside
        // this block means a menu element consumed the command, so the global commands below run
        // only when none did.
        synchronized (screenHistory) {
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
                        if (checkCommand(command & 0x3ff, type, value1, value2, value3, commandScript, pos)) {
                            return;
                        }
                        // Skips the element's trailing data, two words per unit returned by
                        // getCommandLength, on top of the loop's own step of 2.
                        pos += 2 * getCommandSize(type, value1, value2, value3, commandScript, pos);
                    }
                }
                if ((command & 0x3ff) == 501) {
                    for (int step = 0; step <= arg1; step++) {
                        clearScreenState();
                        // Steps back one history entry, wrapping 0 to 19 instead of going
                        // negative. The loop runs arg1 + 1 times, so arg1 = 0 goes back one level.
                        historyIndex = (historyIndex - 1 + 20) % 20;
                    }
                    // Each history entry is 6 ints: word 0 is the cursor, words 1 to 3 are the
                    // screen arguments restored here, and word 5 is the scroll offset.
                    showScreenWithParams(screenHistory[6 * historyIndex + 1], screenHistory[6 * historyIndex + 2],
                            screenHistory[6 * historyIndex + 3], false);
                } else if (selectedPos > 1 && selectedPos < commandScript.length - 1) {
                    int elementType;
                    switch (elementType = commandScript[selectedPos] & 0xf) {
                        case 2:
                        case 3:
                            // Select acts only when bits 21-22 of the element are at least 2. Type
                            // 3 opens the screen id minus 1 with arguments from word +3, and type
                            // 2 runs a command.
                            if ((command & 0x3ff) == 500 && (commandScript[selectedPos] >> 21 & 3) >= 2) {
                                if (elementType == 3) {
                                    showScreenWithParams((commandScript[selectedPos] >> 4 & 0xffff) - 1,
                                            commandScript[selectedPos + 1 + 2] >> 16 & 0xffff,
                                            commandScript[selectedPos + 1 + 2] & 0xffff, false);
                                } else {
                                    handleCommand(commandScript[selectedPos] >> 4 & 0xffff,
                                            commandScript[selectedPos + 1 + 2] & 0xffff,
                                            commandScript[selectedPos + 1 + 2] >>> 16 & 0xffff,
                                            commandScript[selectedPos + 2] >>> 16 & 0xffff);
                                }
                                return;
                            }
                            break;
                        case 11:
                            if ((command & 0x3ff) == 500) {
                                int groupStart = commandScript[selectedPos] >> 4 & 0xff;
                                if ((commandScript[groupStart] >> 12 & 3) >= 2) {
                                    int current = commandScript[groupStart] >> 4 & 0xff;
                                    // Elements are two words long, so halving the word distance
                                    // gives the option number, e.g. groupStart 4 and selectedPos 10
                                    // give option 3. The group header keeps the current option in
                                    // bits 4-11. The command in bits 12-23 of the element fires
                                    // only when the option changes.
                                    int selection = selectedPos - groupStart >> 1;
                                    if (current != selection) {
                                        commandScript[groupStart] &= ~0xff0;
                                        commandScript[groupStart] |= selection << 4;
                                        handleCommand(commandScript[selectedPos] >> 12 & 0xfff, 0, 0, 0);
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
                                int value = commandScript[selectedPos + 2] >> 4 & 0xffff;
                                int max = commandScript[selectedPos] >> 4 & 0xffff;
                                int min = commandScript[selectedPos + 3] & 0xffff;
                                if ((command & 0x3ff) == 504) {
                                    if (--value < min) {
                                        value = min;
                                    }
                                } else if (++value > max) {
                                    value = max;
                                }
                                commandScript[selectedPos + 2] &= ~0xffff0;
                                commandScript[selectedPos + 2] |= value << 4;
                                handleCommand((commandScript[selectedPos + 1] & 0xfff) & 0x3ff, value, 0, 0);
                                return;
                            }
                        default:
                            break;
                    }
                }
                if (commandScript != null) {
                    int layout = commandScript[0] >> 23 & 0xff;
                    int pageStep = commandScript[1] >> 20 & 0xf;
                    int count = itemCount;
                    switch (command & 0x3ff) {
                        case 502:
                            // In layout 2 the cursor moves by a page of pageStep items and stays
                            // put if that would leave the list. Other layouts either step the
                            // cursor by one, clamped, or scroll by a sixth of the screen height,
                            // e.g. 53 pixels on a 320 pixel screen.
                            if (layout == 2) {
                                int next;
                                if ((next = screenHistory[6 * historyIndex + 0] - pageStep) >= 0) {
                                    screenHistory[6 * historyIndex + 0] = next;
                                }
                            } else if (topVisible) {
                                screenHistory[6 * historyIndex + 0]--;
                                if (screenHistory[6 * historyIndex + 0] < 0) {
                                    screenHistory[6 * historyIndex + 0] = 0;
                                }
                            } else {
                                screenHistory[6 * historyIndex + 5] -= screenHeight / 6;
                            }
                            return;
                        case 503:
                            if (layout == 2) {
                                int next;
                                if ((next = screenHistory[6 * historyIndex + 0] + pageStep) < count) {
                                    screenHistory[6 * historyIndex + 0] = next;
                                }
                            } else if (bottomVisible) {
                                screenHistory[6 * historyIndex + 0]++;
                                // With itemCount 0 this clamp sets the cursor to -1.
                                if (screenHistory[6 * historyIndex + 0] >= itemCount) {
                                    screenHistory[6 * historyIndex + 0] = itemCount - 1;
                                }
                            } else {
                                screenHistory[6 * historyIndex + 5] += screenHeight / 6;
                            }
                            return;
                        case 504:
                            {
                                int next;
                                // Left and right move the cursor only in layout 2; other layouts
                                // ignore them.
                                if (layout == 2 && (next = screenHistory[6 * historyIndex + 0] - 1) >= 0) {
                                    screenHistory[6 * historyIndex + 0] = next;
                                }
                                return;
                            }
                        case 505:
                            {
                                int next;
                                if (layout == 2 && (next = screenHistory[6 * historyIndex + 0] + 1) < count) {
                                    screenHistory[6 * historyIndex + 0] = next;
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
                continueSaved = false;
                showScreenWithParams(12, 201, 1, true);
                return;
            case 6:
                // Clears only the first three counts, then saves and goes back one menu level.
                for (int slot = 0; slot < 3; slot++) {
                    highScores[slot] = 0;
                }
                saveScores();
                handleCommand(501, 0, 0, 0);
                return;
            case 7:
                insertScore();
                showScreenWithParams(5, 301, 0, false);
                return;
            case 14:
                settings[2] = 1;
                settings[3] = 0;
                SoundPlayer.stopAll();
                return;
            case 15:
                settings[2] = 0;
                settings[3] = 1;
                SoundPlayer.stopAll();
                return;
            case 16:
                settings[2] = 0;
                settings[3] = 0;
                SoundPlayer.stopAll();
                return;
            case 17:
                // The cast keeps only the low 8 bits, so values above 127 become negative.
                settings[4] = (byte) arg1;
                SoundPlayer.stopAll();
                return;
            case 18:
                {
                    // loading is set before the thread starts, so tick() ignores input and
                    // updates until the loader clears it.
                    loading = true;
                    progressStarted = false;
                    new Thread() {
                        public final void run() {
                            ManagerEngine.saveGame();
                            ManagerEngine.handleCommand(7, 0, 0, 0);
                            ManagerEngine.loading = false;
                        }
                    }.start();
                    return;
                }
            case 19:
                clearScreenState();
                handleCommand(confirmCommand, confirmArg, 0, 0);
                return;
            case 20:
                setCustomString(512, getText(arg1));
                confirmCommand = arg2;
                confirmArg = arg3;
                // Shows a confirm dialog with text arg1. The command arg2 and its argument arg3
                // are kept in confirmCommand and confirmArg, and command 19 runs them once the dialog
                // closes.
                showScreenWithParams(-1, 202, 2, false);
                return;
            case 21:
                {
                    String first = getText(arg1);
                    String second = getText(arg2);
                    setCustomString(512, first);
                    setCustomString(513, second);
                    if (arg3 == 99) {
                        showScreenWithParams(5, 200, 0, false);
                        showScreenWithParams(12, 202, 3, false);
                    }
                    showScreenWithParams(-1, 202, 3, false);
                    return;
                }
            case 22:
                continueSaved = true;
                showScreenWithParams(12, 201, 1, true);
                return;
            case 23:
                // With save data in slot 2, asks first using text 72 before command 2 starts a new
                // game; otherwise it starts directly.
                if (slotExists(2)) {
                    handleCommand(20, 72, 2, 0);
                    return;
                }
                handleCommand(2, 0, 0, 0);
                return;
            case 24:
                if (arg1 == 0) {
                    settings[2] = 0;
                    settings[3] = 0;
                }
                // After this, settings 2 and 3 are never both 1. Commands 14 to 16 likewise set at
                // most one of them.
                if (settings[3] == 1 && settings[2] == 1) {
                    settings[3] = 0;
                }
                showScreenWithFlag(3, false);
                return;
            case 25:
                // This check keeps a second press from starting another loader thread.
                if (!loading) {
                    loading = true;
                    progressStarted = false;
                    new Thread() {
                        public final void run() {
                            ManagerEngine.loadResources();
                            if (ManagerEngine.settings[3] != 1 && ManagerEngine.settings[2] != 1) {
                                ManagerEngine.showScreenWithFlag(3, false);
                                ManagerEngine.splashPending = true;
                            } else {
                                ManagerEngine.showScreenWithFlag(2, true);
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
        tickCount++;
        if (!loading) {
            if (actionCooldown > 0) {
                actionCooldown--;
            }
            if (inputLocked) {
                SoundPlayer.stopAll();
                SoundPlayer.playing = false;
            } else {
                updateMusic();
            }
            // In the game with no menu open and input locked, keys are dropped and the update loop
            // is skipped. A key queued in pendingKey is replayed once. -5 doubles as the empty
            // value, so a queued -5 cannot be told apart from no key.
            if (inputLocked && currentScreen == 12 && commandScript == null) {
                heldKey = 0;
                keyCode = 0;
                directionKeys = 0;
                pressedKey = 0;
                if (pendingKey != -5) {
                    handleCheatKey(pendingKey);
                    pendingKey = -5;
                    return;
                }
            } else {
                // While a menu is open, movement and action keys are cleared so the game loop
                // ignores them. Without a menu, menu key repeat is cancelled.
                if (commandScript != null) {
                    directionKeys = 0;
                    pressedKey = 0;
                } else {
                    heldKey = 0;
                }
                boolean firstPress = false;
                if (keyCode != 0) {
                    if (heldKey == 0) {
                        firstPress = true;
                    }
                    heldKey = keyCode;
                }
                // A repeat fires once more than two frames have passed since repeatTime, e.g. a
                // repeat at frame 100 allows the next at 103, or at once on a fresh key event.
                // When repeatTime is Integer.MAX_VALUE, repeatTime + 2 wraps to Integer.MIN_VALUE + 1,
                // so the frame test always passes and only repeatKey != 0 holds repeats back.
                if (heldKey != 0 && (repeatTime + 2 < tickCount || keyCode != 0)) {
                    int action = 0;
                    // Digit keys 2, 4, 5, 6 and 8 (codes 50 to 56) share the slot of the negative
                    // key code they are paired with, so either key triggers the same keyBindings
                    // action.
                    switch (heldKey) {
                        case -7:
                            action = keyBindings[1];
                            break;
                        case -6:
                            action = keyBindings[2];
                            break;
                        case -5:
                        case 53:
                            action = keyBindings[3];
                            break;
                        case -4:
                        case 54:
                            action = keyBindings[5];
                            break;
                        case -3:
                        case 52:
                            action = keyBindings[4];
                            break;
                        case -2:
                        case 56:
                            action = keyBindings[7];
                            break;
                        case -1:
                        case 50:
                            action = keyBindings[6];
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
                            // frame in repeatTime and keeps repeating.
                            if (firstPress) {
                                heldKey = 0;
                                keyCode = 0;
                                repeatTime = Integer.MAX_VALUE;
                                break;
                            }
                            repeatTime = tickCount;
                            keyCode = 0;
                            break;
                        default:
                            heldKey = 0;
                            keyCode = 0;
                            repeatTime = Integer.MAX_VALUE;
                            break;
                    }
                    if (action != 0) {
                        // Screen actions carry the 0x400 bit. Bits 0-9 give the screen, bits 12-21
                        // and 22-31 its two arguments, and 0x800 sets the last flag. Other actions
                        // are a command in the low 16 bits with a signed arg1 in the high 16 bits.
                        if ((action & 0x400) > 0) {
                            boolean loadFully = false;
                            if ((action & 0x800) > 0) {
                                loadFully = true;
                            }
                            showScreenWithParams(action & 0x3ff, action >> 12 & 0x3ff, action >> 22 & 0x3ff, loadFully);
                            return;
                        }
                        handleCommand(action & 0xffff, action >> 16, 0, 0);
                        return;
                    }
                    keyCode = 0;
                }
                updatePass = 0;
                // Runs loopCount update passes per tick. Game logic runs only on screen 12 with
                // screenVariant 201.
                while (updatePass < loopCount) {
                    if (currentScreen == 12 && screenVariant == 201) {
                        frameTick++;
                        updateJobsAndMarket();
                        updateRooms();
                        if (cameraMode == 0 || cameraMode == 1) {
                            GameCanvas.updatePlayer(directionKeys);
                        }
                        GameCanvas.updateUnits();
                        GameCanvas.moveUnits();
                        updateShooting();
                        payDailyCosts();
                        rollEvents();
                        checkAward();
                        if (cameraMode != 0 && cameraMode != 1) {
                            GameCanvas.clearMessage(1);
                            GameCanvas.showMessage(getText(346), 1, 0, 0, 0);
                            // Outside battle modes 0 and 1, the action key resets the route and
                            // blocks actions for 5 ticks.
                            if (pressedKey != 0) {
                                actionCooldown = 5;
                                actionCount = 0;
                                actionIndex = 0;
                                followEntity(playerUnit);
                            }
                        }
                        // Action keys are handled only on the first pass, so one press is not
                        // acted on several times when loopCount is above 1.
                        if (actionCooldown == 0 && updatePass == 0) {
                            switch (pressedKey) {
                                case -6:
                                    if (hasMessages) {
                                        setCustomString(512, pollMessage());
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
                    if (loading) {
                        return;
                    }
                    updatePass++;
                }
            }
        } else {
            // While a background load runs, all key state is dropped, so presses made during
            // loading are not acted on afterwards.
            keyCode = 0;
            heldKey = 0;
            directionKeys = 0;
            pressedKey = 0;
        }
    }


    public final void keyPressed(int keyCode)
    {
        // Nothing is processed while an action is pending, so key presses during that time are
        // dropped.
        if (loading) {
            return;
        }
        if ((keyCode == -7) && (currentScreen == 12) && (commandScript == null))
        {
            showScreenWithParams(13, 301, 0, false);
            return;
        }
        // This check runs before the locked check below, so the 0 key (value 48, Canvas.KEY_NUM0)
        // can still unlock while other keys are being diverted into pendingKey. Locking also stops
        // all sound.
        if ((keyCode == 48) && (currentScreen == 12) && (commandScript == null))
        {
            if (inputLocked)
            {
                inputLocked = false;
            }
            else
            {
                if (currentScreen == 12) {
                    inputLocked = true;
                    SoundPlayer.stopAll();
                }
            }
            return;
        }
        // While a script menu is open, every key is only recorded and nothing below runs.
        // keyReleased sets repeatTime back to Integer.MAX_VALUE.
        if (commandScript != null)
        {
            repeatTime = 0;
            heldKey = keyCode;
            ManagerEngine.keyCode = keyCode;
            return;
        }
        // While locked, only the latest key is kept in pendingKey, and direction state is left
        // untouched.
        if ((inputLocked) && (currentScreen == 12) && (commandScript == null))
        {
            pendingKey = keyCode;
            return;
        }
        switch (currentScreen)
        {
        case 12:
            // The previous direction moves into the high nibble and the 0xFF mask keeps only two.
            // Pressing right then up gives 0x23. Any other key clears both.
            directionKeys <<= 4;
            switch (keyCode)
            {
            case -4: case 54:
                directionKeys |= 0x2;
                break;
            case -3: case 52:
                directionKeys |= 0x4;
                break;
            case -2: case 56:
                directionKeys |= 0x1;
                break;
            case -1: case 50:
                directionKeys |= 0x3;
                break;
            default:
                directionKeys = 0;
            }
            directionKeys &= 0xFF;
            pressedKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (loading) {
            return;
        }
        // Releases are ignored while locked, so heldKey and repeatTime keep the values they had
        // before the lock.
        if ((inputLocked) && (currentScreen == 12) && (commandScript == null)) {
            return;
        }
        heldKey = 0;
        repeatTime = Integer.MAX_VALUE;
        switch (currentScreen)
        {
        case 12:
            int direction = 0;
            switch (keyCode)
            {
            case -4:
            case 54:
                direction = 2;
                break;
            case -3:
            case 52:
                direction = 4;
                break;
            case -2:
            case 56:
                direction = 1;
                break;
            case -1:
            case 50:
                direction = 3;
            }
            if (direction > 0)
            {
                int shift;
                // Releasing the newest direction drops it and keeps shifting until a nonzero
                // nibble or an empty value remains. From 0x23, releasing up gives 0x02, so right
                // becomes current again.
                if ((directionKeys & 0xF) == direction)
                {
                    do
                    {
                        if (directionKeys <= 0) {
                            break;
                        }
                        directionKeys >>>= 4;
                    } while ((directionKeys & 0xF) <= 0);
                }
                else
                {
                    for (shift = 0; shift < 8; shift += 4) {
                        // Each of the two nibbles is tested. With 0x23 (right, then up) and right
                        // released, the nibble at offset 4 matches 0x20 and the value becomes
                        // 0x03, so up stays active.
                        if ((directionKeys & 15 << shift) == direction << shift) {
                            directionKeys &= (0xFFFFFFFF ^ 15 << shift);
                        }
                    }
                }
            }
            pressedKey = 0;
        }
    }

    private final void drawScreen(Graphics graphics)
    {
        // Drawing holds the lock on backGraphics, so that field must be assigned before the first
        // paint. Synchronizing on null throws NullPointerException. The loading check is
        // repeated inside the lock.
        synchronized (backGraphics) {
            if (loading) {
                return;
            }
            switch (currentScreen)
            {
            case 12:
                switch (screenVariant)
                {
                case 201:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    centerX = (screenWidth / 2);
                    centerY = (screenHeight / 2);
                    clipX = 0;
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    updateCamera();
                    renderMap(graphics, centerX, centerY);
                    GameCanvas.drawMessages(graphics);
                    drawHud(graphics);
                    break;
                }
                break;
            }
            if (commandScript != null)
            {
                // The script is laid out only while dirty is set; otherwise only the progress bar
                // is drawn. Word 1 packs lineHeight in bits 0-9, itemSpacing in bits 10-19 and the
                // grid column count in bits 20-23. For example, 0x303014 gives lineHeight 20,
                // itemSpacing 12 and 3 columns.
                if (screenReady)
                {
                    lineHeight = (commandScript[1] & 0x3FF);
                    itemSpacing = (commandScript[1] >> 10 & 0x3FF);
                    indentX = 0;
                    cursorY = 0;
                    clipLeft = 0;
                    clipTop = 0;
                    clipRight = screenWidth;
                    clipBottom = screenHeight;
                    itemCount = 0;
                    textIndex = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Bits 23-30 of word 0 choose the layout: 1 draws text rows and 2 draws sprite
                    // cells in rows. Any other value skips the first switch, and only the generic
                    // commands below are drawn.
                    int layout = commandScript[0] >> 23 & 0xFF;
                    outlineText = false;
                    clipX = 0;
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    int scriptLength = commandScript.length;
                    int startIndex = 0;
                    int selectedTop = -1;
                    int selectedBottom = 0;
                    int selectedCommand = 0;
                    int backgroundDrawn = 0;
                    int extraX = 0;
                    int extraY = 0;
                    boolean showUpArrow = false;
                    boolean showDownArrow = false;
                    // Commands are int pairs starting at index 2, and the low nibble of the first
                    // int is the type. itemCount counts the selectable items drawn so far and is
                    // compared against the selected index held in screenHistory.
                    for (int pos = 2; pos < scriptLength; pos += 2)
                    {
                        if (screenHistory[(historyIndex * 6 + 0)] == itemCount)
                        {
                            selectedPos = pos;
                            if (selectedTop < 0) {
                                selectedTop = cursorY;
                            }
                        }
                        int itemNumber = itemCount;
                        int commandType = commandScript[pos] & 0xF;
                        switch (layout)
                        {
                        case 1:
                            switch (commandType)
                            {
                            case 2:
                            case 3:
                            {
                                int visibility;
                                // A hidden item skips the rest of the loop body. It is not counted
                                // in itemCount, cannot be selected, and never updates the
                                // selection bottom. pos still advances by 2.
                                if ((visibility = commandScript[pos] >> 21 & 0x3) == 0) {
                                    continue;
                                }
                                graphics.setFont(fonts[1]);
                                boolean selected = screenHistory[(historyIndex * 6 + 0)] == itemCount;
                                if (selected)
                                {
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    outlineText = true;
                                    graphics.setColor(21942);
                                    graphics.fillRect(indentX + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + itemSpacing / 2, clipRight - clipLeft - indentX, lineHeight);
                                }
                                drawMenuItem(graphics, getText(commandScript[(pos + 1)] >> 16 & 0xFFFF), commandScript[(pos + 1)] >> 8 & 0xFF, commandScript[(pos + 1)] & 0xFF, selected, visibility);
                                itemCount += 1;
                                outlineText = false;
                                break;
                            }
                            case 10:
                            {
                                graphics.setFont(fonts[1]);
                                int firstOption = commandScript[pos] >> 24 & 0xFF;
                                int lastOption = commandScript[pos] >> 14 & 0xFF;
                                // An option entry counts as selected when the index falls anywhere
                                // in itemCount..itemCount + (lastOption - firstOption).
                                // firstOption sits in bits 24-31 and lastOption in bits 14-21.
                                boolean selected = screenHistory[(historyIndex * 6 + 0)] >= itemCount;
                                selected = (selected) && (screenHistory[(historyIndex * 6 + 0)] <= itemCount + (lastOption - firstOption));
                                if (selected) {
                                    outlineText = true;
                                }
                                int optionPos;
                                // The chosen option's entry lies (bits 4-11) pairs further on. Its
                                // text is joined to the label as "label: option".
                                if ((optionPos = pos + 2 * (commandScript[pos] >> 4 & 0xFF)) > 0)
                                {
                                    drawMenuItem(graphics, getText(commandScript[(pos + 1)] & 0xFFFF) + ": " + getText(commandScript[(optionPos + 1)] & 0xFFFF), commandScript[(pos + 1)] >> 16 & 0xFF, commandScript[(pos + 1)] >> 24 & 0xFF, selected, commandScript[pos] >> 12 & 0x3);
                                }
                                else
                                {
                                    drawMenuItem(graphics, getText(commandScript[(pos + 1)] & 0xFFFF), commandScript[(pos + 1)] >> 16 & 0xFF, commandScript[(pos + 1)] >> 24 & 0xFF, selected, commandScript[pos] >> 12 & 0x3);
                                }
                                outlineText = false;
                                break;
                            }
                            case 11:
                            {
                                // Bits 4-11 give the absolute script index of the parent entry.
                                // The parent's bits 12-13 decide whether this sub-item is visible.
                                int parentPos = commandScript[pos] >> 4 & 0xFF;
                                int indent = 0;
                                graphics.setFont(fonts[0]);
                                int visibility;
                                if ((visibility = commandScript[parentPos] >> 12 & 0x3) == 0) {
                                    continue;
                                }
                                // The 30-pixel indent is undone after drawing, so following rows
                                // keep the original left edge.
                                indentX += 30;
                                boolean selected = screenHistory[(historyIndex * 6 + 0)] == itemCount;
                                if (selected)
                                {
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    outlineText = true;
                                    graphics.setColor(21942);
                                    graphics.fillRect(indentX + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + itemSpacing / 2, clipRight - clipLeft - indentX, lineHeight);
                                }
                                drawMenuItem(graphics, getText(commandScript[(pos + 1)] & 0xFFFF), commandScript[(pos + 1)] >> 16 & 0xFF, commandScript[(pos + 1)] >> 24 & 0xFF, selected, visibility);
                                indentX -= 30;
                                outlineText = false;
                                itemCount += 1;
                                break;
                            }
                            case 13:
                            {
                                int visibility;
                                if ((visibility = commandScript[(pos + 1)] >> 12 & 0x3) == 0) {
                                    continue;
                                }
                                boolean selected = screenHistory[(historyIndex * 6 + 0)] == itemCount;
                                int barColor = 0;
                                // Visibility 1 uses the dimmer blends for the bar. Visibility 2 or
                                // above uses colorMain when selected. Visibility 0 never reaches
                                // here.
                                if (visibility == 1)
                                {
                                    if (selected) {
                                        barColor = blendColor(50, backgroundColor, colorMain);
                                    } else {
                                        barColor = blendColor(30, backgroundColor, colorMain);
                                    }
                                }
                                else if (visibility >= 2) {
                                    if (selected) {
                                        barColor = colorMain;
                                    } else {
                                        barColor = blendColor(50, backgroundColor, colorMain);
                                    }
                                }
                                graphics.setFont(fonts[1]);
                                if (selected)
                                {
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    outlineText = true;
                                    graphics.setColor(21942);
                                    // The highlight is itemSpacing + 2 * lineHeight tall so it
                                    // covers both the label row and the bar beneath it.
                                    graphics.fillRect(indentX + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], clipRight - indentX, itemSpacing + lineHeight * 2);
                                }
                                drawMenuItem(graphics, getText(commandScript[(pos + 1)] >> 16 & 0xFFFF), commandScript[(pos + 3)] >> 16 & 0xFF, commandScript[(pos + 3)] >> 24 & 0xFF, selected, commandScript[(pos + 1)] >> 12 & 0x3);
                                drawPercentBar(graphics, indentX + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], clipRight - clipLeft - indentX - 2, lineHeight / 2, commandScript[(pos + 2)] >> 4 & 0xFFFF, (commandScript[pos] >> 4 & 0xFFFF) - (commandScript[(pos + 3)] & 0xFFFF), blendColor(80, backgroundColor, barColor), barColor);
                                cursorY += itemSpacing / 2 + lineHeight;
                                outlineText = false;
                                itemCount += 1;
                                break;
                            }
                            default:
                                break;
                            }
                            break;
                        case 2:
                            switch (commandType)
                            {
                            case 2:
                            case 3:
                            {
                                int visibility;
                                if ((visibility = commandScript[pos] >> 21 & 0x3) == 0) {
                                    continue;
                                }
                                int spriteId = commandScript[(pos + 1)] >> 8 & 0xFF;
                                int itemY = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                // Centers a row of cells. With clipRight 176, clipLeft 8, lineHeight
                                // 20, itemSpacing 12 and 5 columns, (168 - 160) / 2 = 4 pixels are
                                // left on each side.
                                int rowOffset = (clipRight - clipLeft - (lineHeight + itemSpacing) * (commandScript[1] >> 20 & 0xF)) / 2;
                                if (screenHistory[(historyIndex * 6 + 0)] == itemCount)
                                {
                                    clipX = clipLeft;
                                    clipY = clipTop;
                                    clipWidth = (clipRight - clipLeft);
                                    clipHeight = (clipBottom - clipTop);
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    graphics.setColor(21942);
                                    graphics.fillRect(indentX + clipLeft + rowOffset, itemY, lineHeight + itemSpacing, lineHeight + itemSpacing);
                                    selectedCommand = pos;
                                }
                                if ((spriteId >= 0) && (spriteId < 71))
                                {
                                    clipX = clipLeft;
                                    clipY = clipTop;
                                    clipWidth = (clipRight - clipLeft);
                                    clipHeight = (clipBottom - clipTop);
                                    spriteFrames[spriteId] = ((byte) (commandScript[(pos + 1)] & 0xFF));
                                    // spriteTable holds 10 shorts per sprite. Entries 2 and 3 are
                                    // used as width and height, and entries 4 and 5 are subtracted
                                    // as offsets, which centers the sprite in its square cell.
                                    spriteX[spriteId] = ((short) (indentX + clipLeft + rowOffset + (lineHeight + itemSpacing - spriteTable[(spriteId * 10 + 2)]) / 2 - spriteTable[(spriteId * 10 + 4)]));
                                    spriteY[spriteId] = ((short) (itemY + (lineHeight + itemSpacing - spriteTable[(spriteId * 10 + 3)]) / 2 - spriteTable[(spriteId * 10 + 5)]));
                                    drawSprite(graphics, spriteId, 0, 0, 1, 1);
                                }
                                indentX += lineHeight + itemSpacing;
                                // indentX is the horizontal offset within the current row.
                                // When the next cell would cross the right edge, the row wraps and
                                // cursorY moves down one cell.
                                if (indentX + (lineHeight + itemSpacing) > clipRight - clipLeft)
                                {
                                    indentX = 0;
                                    cursorY += lineHeight + itemSpacing;
                                }
                                itemCount += 1;
                                break;
                            }
                            case 12:
                            {
                                // selectedCommand is set only by grid cells earlier in the script.
                                // The caption therefore reflects the selection only when those
                                // cells precede this command; before any match it still points at
                                // index 0. The caption is "---" unless the selected entry is type
                                // 2 or 3.
                                int selectedType = commandScript[selectedCommand] & 0xF;
                                outlineText = true;
                                graphics.setFont(fonts[1]);
                                clipX = 0;
                                clipY = 0;
                                clipWidth = screenWidth;
                                clipHeight = screenHeight;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                graphics.setColor(blendColor(10, backgroundColor, colorMain));
                                graphics.fillRect(clipLeft - 2, clipBottom - 2 - graphics.getFont().getHeight() - itemSpacing / 2, clipRight + 2 + 2 - clipLeft, graphics.getFont().getHeight() + 2 + 2 + itemSpacing / 2);
                                graphics.setColor(colorMain);
                                String caption;
                                if (selectedType != 3 && selectedType != 2)
                                {
                                    caption = "---";
                                }
                                else
                                {
                                    if ((commandScript[selectedCommand] >> 21 & 0x3) == 1) {
                                        graphics.setColor(blendColor(50, backgroundColor, colorMain));
                                    }
                                    caption = getText(commandScript[(selectedCommand + 1)] >> 16 & 0xFFFF);
                                }
                                drawScrollingText(graphics, caption, clipLeft, clipRight, clipBottom - graphics.getFont().getHeight() - itemSpacing / 4, clipBottom, colorMain, true, Graphics.LEFT);
                                // The caption strip is reserved at the bottom by lowering
                                // clipBottom. Later rows, the scroll limits and the down arrow all
                                // use the reduced height.
                                clipBottom -= graphics.getFont().getHeight() + itemSpacing;
                                // A partly filled row is closed so that the content after the
                                // caption starts on a fresh row.
                                if (indentX > 0)
                                {
                                    indentX = 0;
                                    cursorY += lineHeight + itemSpacing;
                                }
                                outlineText = false;
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = (clipRight - clipLeft);
                                clipHeight = (clipBottom - clipTop);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            }
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                        switch (commandType)
                        {
                        case 1:
                        {
                            int param = commandScript[(pos + 1)] & 0xFFFF;
                            int param2 = commandScript[(pos + 1)] >> 16 & 0xFFFF;
                            int flags = commandScript[pos] >> 16 & 0xFFFF;
                            int blockType;
                            switch (blockType = commandScript[pos] >> 4 & 0xFF)
                            {
                            case 2:
                                graphics.setFont(fonts[1]);
                                drawTextBlock(graphics, true);
                                break;
                            case 5:
                                graphics.setFont(fonts[1]);
                                drawTextBlock(graphics, true);
                                break;
                            case 7:
                            {
                                graphics.setFont(fonts[1]);
                                int halfLine = graphics.getFont().getHeight() >> 1;
                                int textWidth = clipRight - clipLeft;
                                int lineIndex = 0;
                                graphics.setFont(fonts[2]);
                                int textLeft = graphics.getFont().stringWidth("8") + clipLeft;
                                int textRight = textWidth + clipLeft;
                                int amount;
                                // Only slot 0 is shown, and nothing is drawn when its amount is 0
                                // or less. highScores holds triples: an amount, a value shown
                                // divided by 300, and a percentage.
                                for (int slot = 0; slot < 1 && (amount = highScores[(slot * 3 + 0)]) > 0; slot++)
                                {
                                    cursorY += halfLine;
                                    graphics.setFont(fonts[1]);
                                    int amountTop = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    cursorY += (halfLine << 1);
                                    int amountBottom = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    drawScrollingText(graphics, getText(372) + ": " + Integer.toString(amount), textLeft, textRight, amountTop, amountBottom, colorMain, true, Graphics.LEFT);

                                    int bestFilmTop = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    cursorY += (halfLine << 1);
                                    int bestFilmBottom = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    drawScrollingText(graphics, getText(186) + ": " + Integer.toString(highScores[(slot * 3 + 2)]) + "%", textLeft, textRight, bestFilmTop, bestFilmBottom, colorMain, true, Graphics.LEFT);

                                    int daysTop = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    cursorY += (halfLine << 1);
                                    int daysBottom = cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    drawScrollingText(graphics, getText(187) + ": " + Integer.toString(highScores[(slot * 3 + 1)] / 300), textLeft, textRight, daysTop, daysBottom, colorMain, true, Graphics.LEFT);
                                }
                                break;
                            }
                            case 101:
                                paintBorders(graphics);
                                break;
                            case 102:
                            case 118:
                            case 119:
                            case 130:
                                graphics.setFont(fonts[1]);
                                drawTextBlock(graphics, true);
                                break;
                            case 105:
                            {
                                outlineText = false;
                                graphics.setFont(fonts[1]);
                                // Flag 0x2 draws the portrait. panelUnit[5] packs the body sprite
                                // in its low 16 bits and an optional overlay in its high 16 bits;
                                // the overlay is drawn only when its id is 1..70. panelUnit[6] is
                                // placed one body height above them.
                                if ((flags & 0x2) != 0)
                                {
                                    cursorY += 0;
                                    int bodySprite = panelUnit[5] >> 0 & 0xFFFF;
                                    int overlaySprite = panelUnit[5] >> 16 & 0xFFFF;
                                    int topSprite = panelUnit[6];
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    short spriteHeight = spriteTable[(bodySprite * 10 + 3)];
                                    cursorY += spriteHeight;
                                    int spriteCenterX = (clipRight - clipLeft) / 2 + clipLeft;
                                    int spriteTop = cursorY + spriteHeight + clipTop - screenHistory[(historyIndex * 6 + 4)];
                                    int spriteShift = panelUnit[2];
                                    int frame = 0;
                                    spriteFrames[bodySprite] = 0;
                                    spriteX[bodySprite] = ((short) spriteCenterX);
                                    spriteY[bodySprite] = ((short) (spriteTop + spriteShift));
                                    if ((overlaySprite > 0) && (overlaySprite >= 0) && (overlaySprite < 71))
                                    {
                                        spriteFrames[overlaySprite] = 0;
                                        spriteX[overlaySprite] = ((short) spriteCenterX);
                                        spriteY[overlaySprite] = ((short) (spriteTop + spriteShift));
                                    }
                                    spriteFrames[topSprite] = 0;
                                    spriteX[topSprite] = ((short) spriteCenterX);
                                    spriteY[topSprite] = ((short) (spriteTop - spriteHeight + spriteShift));
                                    drawSprite(graphics, bodySprite, 0, 0, 1, 1);
                                    if ((overlaySprite > 0) && (overlaySprite >= 0) && (overlaySprite < 71)) {
                                        drawSprite(graphics, overlaySprite, 0, 0, 1, 1);
                                    }
                                    drawSprite(graphics, topSprite, 0, 0, 1, 1);

                                    // The clip is reset to the full screen here. The content clip
                                    // comes back through the reset that follows the block switch.
                                    clipX = 0;
                                    clipY = 0;
                                    clipWidth = screenWidth;
                                    clipHeight = screenHeight;
                                    graphics.setClip(0, 0, screenWidth, screenHeight);

                                    cursorY += spriteHeight + graphics.getFont().getHeight() / 2;
                                }
                                // panelUnit is compared by reference, so the label is skipped only
                                // when it is the very array held in playerUnit. The label defaults
                                // to text 8. Type 4 in panelUnit[4] takes precedence over the code
                                // in panelUnit[15], whose sign bit is masked off.
                                if (((flags & 0x40) != 0) && (panelUnit != playerUnit))
                                {
                                    labelText = getText(8);
                                    switch (panelUnit[4])
                                    {
                                    case 4:
                                        labelText = getText(13);
                                        break;
                                    default:
                                        switch (panelUnit[15] & 0x7FFFFFFF)
                                        {
                                        case 2:
                                            labelText = getText(11);
                                            break;
                                        case 70:
                                            labelText = getText(14);
                                            break;
                                        case 5:
                                            labelText = getText(12);
                                            break;
                                        case 81:
                                        case 80:
                                            labelText = getText(10);
                                            break;
                                        case 82:
                                            labelText = getText(9);
                                            break;
                                        case 10:
                                            labelText = getText(7);
                                            break;
                                        }
                                        break;
                                    }
                                    cursorY += graphics.getFont().getHeight() / 2;
                                    drawScrollingText(graphics, labelText, clipLeft, clipRight, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], cursorY + graphics.getFont().getHeight() + clipTop - screenHistory[(historyIndex * 6 + 4)], colorMain, true, Graphics.HCENTER);

                                    cursorY += graphics.getFont().getHeight();
                                }
                                if (((flags & 0x80) != 0) && (panelUnit != playerUnit))
                                {
                                    cursorY += graphics.getFont().getHeight() / 2;
                                    String str = "";
                                    // The price comes from bits 7-22 of panelUnit[10]. The first
                                    // line shows 3 percent of it and the second shows it whole:
                                    // 5000 appears as 150 and 5000.
                                    int textWidth = measureTextWidth(str = (panelUnit[10] >> 7 & 0xFFFF) * 3 / 100 + " $ ", fonts[1]);
                                    int lineShift = 0;
                                    // When the label and amount do not fit on one row, lineShift
                                    // moves the amount onto the next row, and the total advance
                                    // grows by the same height.
                                    if (clipLeft + measureTextWidth(getText(365) + ": ", fonts[1]) > clipRight - textWidth) {
                                        lineShift = graphics.getFont().getHeight();
                                    }
                                    drawScrollingText(graphics, getText(365) + ":", 5 + clipLeft, clipRight - clipLeft + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, Graphics.LEFT);

                                    cursorY += lineShift;
                                    drawOutlinedString(graphics, str, clipRight - clipLeft - textWidth + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);

                                    cursorY += graphics.getFont().getHeight();

                                    str = (panelUnit[10] >> 7 & 0xFFFF) + " $ ";
                                    textWidth = measureTextWidth(str, fonts[1]);
                                    lineShift = 0;
                                    if (clipLeft + measureTextWidth(getText(189) + ": ", fonts[1]) > clipRight - textWidth) {
                                        lineShift = graphics.getFont().getHeight();
                                    }
                                    drawScrollingText(graphics, getText(189) + ":", 5 + clipLeft, clipRight - clipLeft + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, Graphics.LEFT);

                                    cursorY += lineShift;
                                    drawOutlinedString(graphics, str, clipRight - clipLeft - textWidth + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);

                                    cursorY += graphics.getFont().getHeight();
                                }
                                // Five rating icons take (w + w / 4) * 5 pixels, where w is
                                // spriteTable[582]. With w = 8 that is 50, so on a 176-pixel
                                // clipRight the ratings drop to their own line once labelWidth +
                                // 10 exceeds 126.
                                int ratingX = labelWidth + 5 + 5 + clipLeft;
                                int ratingShift = 0;
                                // Ratings move to their own line when the label leaves no room for them.
                                if (labelWidth + 5 + 5 > clipRight - (spriteTable[582] + spriteTable[582] / 4) * 5)
                                {
                                    ratingShift = 0 + graphics.getFont().getHeight();
                                    ratingX = clipRight - (spriteTable[582] + spriteTable[582] / 4) * 5;
                                }
                                if (((flags & 0x4) != 0) || ((flags & 0x800) != 0) || ((flags & 0x1000) != 0))
                                {
                                    int acting = panelUnit[9] >> 20 & 0x7F;
                                    int charisma = panelUnit[10] >> 0 & 0x7F;
                                    // Flag 0x4 shows all three ratings. 0x800 alone shows only the
                                    // first and 0x1000 alone only the second. The third appears
                                    // only when neither 0x800 nor 0x1000 is set.
                                    if (((flags & 0x4) != 0) || (((flags & 0x800) != 0) && ((flags & 0x1000) == 0)))
                                    {
                                        drawScrollingText(graphics, getText(220) + ":", 5 + clipLeft, clipRight - clipLeft + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, Graphics.LEFT);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - screenHistory[(historyIndex * 6 + 4)], acting);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                    if (((flags & 0x4) != 0) || (((flags & 0x1000) != 0) && ((flags & 0x800) == 0)))
                                    {
                                        String str;
                                        str = (panelUnit[9] >> 0 & 0x1) == 0 ? getText(400) : getText(399);
                                        drawScrollingText(graphics, str + ":", 5 + clipLeft, clipRight - clipLeft + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, Graphics.LEFT);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - screenHistory[(historyIndex * 6 + 4)], charisma);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                    if (((flags & 0x800) == 0) && ((flags & 0x1000) == 0))
                                    {
                                        drawScrollingText(graphics, getText(142) + ":", 5 + clipLeft, clipRight - clipLeft + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, Graphics.LEFT);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - screenHistory[(historyIndex * 6 + 4)], panelUnit[11] >> 14 & 0x7F);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                }
                                if (((flags & 0x20) != 0) || ((flags & 0x100) != 0) || ((flags & 0x200) != 0))
                                {
                                    // Clamps bits 0-6 of panelUnit[11] to 0..100. The ±20 below is
                                    // applied after the clamp, so this value ranges from -20 to
                                    // 120 and mood from -20 to 147. Flag 0x100 wins when
                                    // both 0x100 and 0x200 are set.
                                    int energy = 100 < ((panelUnit[11] >> 0 & 0x7F) > 0 ? panelUnit[11] >> 0 & 0x7F : 0) ? 100 : (panelUnit[11] >> 0 & 0x7F) > 0 ? panelUnit[11] >> 0 & 0x7F : 0;
                                    int mood = panelUnit[10] >> 23 & 0x7F;
                                    int food = panelUnit[9] >> 13 & 0x7F;
                                    if ((flags & 0x100) != 0)
                                    {
                                        energy -= 20;
                                        mood -= 20;
                                    }
                                    else if ((flags & 0x200) != 0)
                                    {
                                        energy += 20;
                                        mood += 20;
                                    }
                                    drawOutlinedString(graphics, getText(223) + ":", 5 + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);

                                    GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - screenHistory[(historyIndex * 6 + 4)], energy);

                                    cursorY += graphics.getFont().getHeight() + ratingShift + 0;

                                    drawOutlinedString(graphics, getText(230) + ":", 5 + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);

                                    GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - screenHistory[(historyIndex * 6 + 4)], mood);

                                    cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    // The third line needs 0x20 and is suppressed by 0x400.
                                    if (((flags & 0x20) != 0) && ((flags & 0x400) == 0))
                                    {
                                        drawOutlinedString(graphics, getText(130) + ":", 5 + clipLeft, cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)], Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - screenHistory[(historyIndex * 6 + 4)], food);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                }
                                int iconCount = 0;
                                // 0x10 takes precedence over 0x8. statOrder has 10 entries,
                                // matching the larger count.
                                if ((flags & 0x10) != 0)
                                {
                                    iconCount = 3;
                                }
                                else if ((flags & 0x8) != 0)
                                {
                                    iconCount = 10;
                                }
                                cursorY += 5;
                                int iconsShown = 0;
                                // Stat icons are laid out two per row.
                                for (int statPos = 0; statPos < iconCount; statPos++) {
                                    // Only stats above zero get an icon. Each uses frame 53 plus
                                    // the stat id from statOrder and is placed in one of two
                                    // half-width columns.
                                    if (GameCanvas.getStat(panelUnit, statOrder[statPos]) > 0)
                                    {
                                        spriteFrames[60] = ((byte) (53 + statOrder[statPos]));
                                        spriteX[60] = ((short) (5 + clipLeft + iconsShown % 2 * ((clipRight - clipLeft) / 2)));
                                        spriteY[60] = ((short) (cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)]));
                                        drawSprite(graphics, 60, 0, 0, 1, 1);

                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        drawOutlinedString(graphics, String.valueOf(GameCanvas.getStat(panelUnit, statOrder[statPos])), 5 + clipLeft + (iconsShown % 2 * ((clipRight - clipLeft) / 2) + spriteTable[602] + 5), cursorY + spriteTable[603] / 2 - fonts[1].getHeight() / 2 + 0 + clipTop - screenHistory[(historyIndex * 6 + 4)], Graphics.TOP | Graphics.LEFT, backgroundColor, colorMain);

                                        // The row advances after every second icon by the taller
                                        // of the font height and the icon height. A trailing odd
                                        // icon is closed below the loop.
                                        if ((iconsShown + 1) % 2 == 0) {
                                            cursorY += (graphics.getFont().getHeight() > spriteTable[603] ? graphics.getFont().getHeight() : spriteTable[603]);
                                        }
                                        iconsShown++;
                                    }
                                }
                                if (iconsShown % 2 != 0) {
                                    cursorY += spriteTable[603];
                                }
                                itemCount += 1;
                                break;
                            }
                            case 121:
                                graphics.setFont(fonts[1]);
                                drawTextBlock(graphics, false);
                                break;
                            case 147:
                                // Drawn only when awardRank is 1 or the parameter is 1. The
                                // parameter also serves as the frame.
                                if ((awardRank != 1) && (param != 1)) {
                                    break;
                                }
                                cursorY += spriteTable[693] / 2;

                                spriteFrames[69] = ((byte) param);
                                spriteX[69] = ((short) (clipLeft + (clipRight - clipLeft) / 2));
                                spriteY[69] = ((short) (cursorY + clipTop - screenHistory[(historyIndex * 6 + 4)]));
                                drawSprite(graphics, 69, 0, 0, 1, 1);

                                cursorY += spriteTable[693] / 2 + 0;
                                break;
                            default:
                                break;
                            }
                            // A block can span more than one pair, and getCommandLength gives the
                            // extra pairs. When that reaches the end of the script, the continue
                            // skips the clip reset and the selection-bottom update, and the loop
                            // ends.
                            if ((pos += 2 * getCommandSize(blockType, param, param2, flags, commandScript, pos)) >= scriptLength - 1) {
                                continue;
                            }
                            clipX = clipLeft;
                            clipY = clipTop;
                            clipWidth = (clipRight - clipLeft);
                            clipHeight = (clipBottom - clipTop);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            break;
                        }
                        case 4:
                        case 5:
                        {
                            int spriteId = commandScript[(pos + 1)] >> 24 & 0xFF;
                            if ((spriteId < 0) || (spriteId >= 71)) {
                                break;
                            }
                            int frame = commandScript[(pos + 1)] >> 16 & 0xFF;
                            int side = commandScript[pos] >> 4 & 0xFF;
                            int visibility;
                            if (((visibility = commandScript[(pos + 1)] >> 12 & 0x3) == 2) || (visibility == 3))
                            {
                                // Only visibility 2 and 3 draw. When keyBindings[side] is 500, the
                                // sprite is shown only while the selected entry (read through
                                // selectedPos) is type 2, 3, 11 or 13.
                                if (keyBindings[side] == 500)
                                {
                                    int hidden = 1;
                                    switch (commandScript[selectedPos] & 0xF)
                                    {
                                    case 2:
                                    case 3:
                                    case 11:
                                    case 13:
                                        hidden = 0;
                                    }
                                    if (hidden != 0) {
                                        break;
                                    }
                                }
                                clipX = 0;
                                clipY = 0;
                                clipWidth = screenWidth;
                                clipHeight = screenHeight;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                int spriteTop = screenHeight - spriteTable[(spriteId * 10 + 3)] - 4;
                                // Side 2 sits 14 pixels from the left edge and side 1 sits 14
                                // pixels from the right. Any other side draws nothing.
                                if (side == 2)
                                {
                                    spriteX[spriteId] = 14;
                                    spriteY[spriteId] = ((short) spriteTop);
                                }
                                else if (side == 1)
                                {
                                    spriteX[spriteId] = ((short) (screenWidth - spriteTable[(spriteId * 10 + 2)] - 14));
                                    spriteY[spriteId] = ((short) spriteTop);
                                }
                                else
                                {
                                    break;
                                }
                                if (!loading)
                                {
                                    spriteFrames[spriteId] = ((byte) frame);
                                    drawSprite(graphics, spriteId, 0, 0, 1, 1);
                                }
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = (clipRight - clipLeft);
                                clipHeight = (clipBottom - clipTop);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            break;
                        }
                        case 6:
                            // Sets the content rectangle from four 10-bit margins: left (bits
                            // 14-23) and top (bits 4-13) from the first int, right (bits 10-19)
                            // and bottom (bits 0-9) from the second. clipRight and clipBottom are
                            // absolute edges, so a right margin of 8 on a 176-pixel screen gives
                            // 168.
                            clipLeft = (commandScript[pos] >> 14 & 0x3FF);
                            clipRight = (screenWidth - (commandScript[(pos + 1)] >> 10 & 0x3FF));
                            clipTop = (commandScript[pos] >> 4 & 0x3FF);
                            clipBottom = (screenHeight - (commandScript[(pos + 1)] & 0x3FF));
                            clipX = clipLeft;
                            clipY = clipTop;
                            clipWidth = (clipRight - clipLeft);
                            clipHeight = (clipBottom - clipTop);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            break;
                        case 7:
                            cursorY += lineHeight / 2;
                            break;
                        case 8:
                        {
                            // A title gets half a line of space above it unless it is first on the
                            // page, and it is always drawn in the selected style.
                            if (cursorY > 0) {
                                cursorY += lineHeight / 2;
                            }
                            int titleValue = commandScript[(pos + 1)] >> 16 & 0xFF;
                            int textX = 0;
                            int textY = 0;
                            graphics.setFont(fonts[2]);
                            outlineText = true;
                            drawMenuItem(graphics, getText(commandScript[(pos + 1)] & 0xFFFF), titleValue, commandScript[(pos + 1)] >> 24 & 0xFF, true, 2);
                            cursorY += itemSpacing / 2;
                            outlineText = false;
                            break;
                        }
                        case 9:
                            // Bits 4-9 pick the font. fonts holds three entries, so only 0..2 are
                            // valid.
                            graphics.setFont(fonts[(commandScript[pos] >> 4 & 0x3F)]);
                            drawTextBlock(graphics, true);
                            break;
                        case 14:
                            backgroundColor = commandScript[pos] >> 4 & 0xFFFFFF;
                            colorMain = commandScript[(pos + 1)] & 0xFFFFFF;
                            // Only the first color command in a pass fills the background; later
                            // ones change the colors alone.
                            if (backgroundDrawn == 0)
                            {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(backgroundColor);
                                graphics.fillRect(clipLeft - 2, clipTop - 2, clipRight + 2 + 2 - clipLeft, clipBottom + 2 + 2 - clipTop);
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                backgroundDrawn = 1;
                            }
                            break;
                        default:
                            break;
                        }
                        // The selected item's bottom is cursorY after drawing it. An item that did
                        // not advance cursorY, such as a grid cell in mid-row, is given one cell
                        // of height.
                        if (screenHistory[(historyIndex * 6 + 0)] == itemNumber)
                        {
                            if ((selectedBottom = cursorY) == selectedTop) {
                                selectedBottom += lineHeight + itemSpacing;
                            }
                        }
                    }
                    // topVisible and bottomVisible report whether the top and bottom of the selected
                    // item lie inside the visible area at the current offset. An out-of-range
                    // index is clamped and the matching flag cleared. With no selectable items the
                    // index ends at -1 and is reset to 0 on the next pass.
                    topVisible = (selectedTop - screenHistory[(historyIndex * 6 + 4)] >= 0);
                    bottomVisible = (selectedBottom - screenHistory[(historyIndex * 6 + 4)] <= clipBottom - clipTop);
                    if (screenHistory[(historyIndex * 6 + 0)] < 0)
                    {
                        topVisible = false;
                        screenHistory[(historyIndex * 6 + 0)] = 0;
                    }
                    if (screenHistory[(historyIndex * 6 + 0)] >= itemCount)
                    {
                        bottomVisible = false;
                        screenHistory[(historyIndex * 6 + 0)] = (itemCount - 1);
                    }
                    // Keep the selected item inside the visible area.
                    if (selectedBottom - selectedTop <= clipBottom - clipTop - screenHeight / 8 * 2)
                    {
                        // A margin of screenHeight / 8 is kept above and below the selection: 26
                        // pixels on a 208-pixel screen. The rule applies only when the item plus
                        // both margins fits in the area.
                        if (selectedBottom + screenHeight / 8 > screenHistory[(historyIndex * 6 + 4)] + (clipBottom - clipTop)) {
                            screenHistory[(historyIndex * 6 + 5)] = (clipTop + selectedBottom + screenHeight / 8 - clipBottom);
                        }
                        if (selectedTop - screenHeight / 8 < screenHistory[(historyIndex * 6 + 4)]) {
                            screenHistory[(historyIndex * 6 + 5)] = (selectedTop - screenHeight / 8);
                        }
                    }
                    // Content that fits the area never scrolls. Otherwise the target is clamped to
                    // 0 through (content height - area height), and the arrows show whether more
                    // content lies above or below.
                    if (cursorY <= clipBottom - clipTop)
                    {
                        screenHistory[(historyIndex * 6 + 5)] = 0;
                        showUpArrow = false;
                        showDownArrow = false;
                    }
                    else
                    {
                        if (screenHistory[(historyIndex * 6 + 5)] >= cursorY - (clipBottom - clipTop))
                        {
                            screenHistory[(historyIndex * 6 + 5)] = (cursorY - (clipBottom - clipTop));
                            showDownArrow = false;
                        }
                        else
                        {
                            showDownArrow = true;
                        }
                        if (screenHistory[(historyIndex * 6 + 5)] <= 0)
                        {
                            screenHistory[(historyIndex * 6 + 5)] = 0;
                            showUpArrow = false;
                        }
                        else
                        {
                            showUpArrow = true;
                        }
                    }
                    // The subtraction binds before the shift, so the offset moves half of the
                    // remaining distance each frame: from 0 toward 100 it goes 50, 75, 87, 93. The
                    // shift rounds toward negative infinity, so a remaining gap of -1 still steps
                    // by -1 while a gap of +1 steps by 0.
                    screenHistory[(historyIndex * 6 + 4)] += (screenHistory[(historyIndex * 6 + 5)] - screenHistory[(historyIndex * 6 + 4)] >> 1);

                    short arrowWidth = spriteTable[592];
                    short arrowHeight = spriteTable[593];

                    // Both arrows use sprite 59, frame 4 for up and frame 5 for down, at the right
                    // edge of the final content rectangle.
                    if (showUpArrow)
                    {
                        spriteFrames[59] = 4;
                        spriteX[59] = ((short) (clipRight - arrowWidth - 1));
                        spriteY[59] = ((short) (clipTop + 1));
                        drawSprite(graphics, 59, 0, 0, 1, 1);
                    }
                    if (showDownArrow)
                    {
                        spriteFrames[59] = 5;
                        spriteX[59] = ((short) (clipRight - arrowWidth - 1));
                        spriteY[59] = ((short) (clipBottom - arrowHeight - 1));
                        drawSprite(graphics, 59, 0, 0, 1, 1);
                    }
                }
                else
                {
                    drawProgressBar(graphics, loadProgress, loadTotal);
                }
            }
            return;
        }
    }

    public final void paint(Graphics g)
    {
        // scrollSlot is reset on every paint. After a normal frame, scrollOffsets entries from scrollSlot
        // through 39 are cleared, so all 40 are cleared unless drawing raises scrollSlot.
        scrollSlot = 0;
        switch (currentScreen)
        {
        case -1:
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
        case 1:
            try
            {
                // The splash is drawn once per splashPending setting, and the image is created anew each
                // time. Any failure leaves only the background fill.
                if (splashPending)
                {
                    splashPending = false;
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(Image.createImage("/65000.png"), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            catch (Exception localException1) { }
            break;
        case 3:
            try
            {
                if (splashPending)
                {
                    splashPending = false;
                    // accentColor set here becomes the text color of the loading overlay.
                    barFillColor = 16774944;
                    accentColor = 0x00FFCC00;
                    g.setColor(0x00FF29BD);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(Image.createImage("/65001.png"), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            catch (Exception localException3)
            {
                break;
            }
            break;
        case 6:
        case 2:
        case 4:
        case 5:
        case 7:
        case 8:
        default:
            if (loading)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                // panelRedraw 2 paints the full panel once and then drops to 1. Later paints refresh
                // only the message band and the progress bar.
                if (panelRedraw >= 2)
                {
                    g.setColor(8789);
                    g.fillRect(15, 18, screenWidth + 4 - 34, screenHeight + 4 - 45);
                    paintBorders(g);
                    panelRedraw = 1;
                }
                if (panelRedraw >= 1)
                {
                    g.setColor(8789);
                    g.fillRect(17, screenHeight / 7 * 3 - g.getFont().getHeight(), screenWidth - 17 - 17, 3 * g.getFont().getHeight());
                    drawScrollingText(g, getText(339), 17, screenWidth - 17, screenHeight / 7 * 3, screenHeight - 25, accentColor, true, Graphics.HCENTER);
                }
                drawProgressBar(g, loadProgress, loadTotal);
            }
            else
            {
                // Normal screens reset both colors to white before drawing.
                barFillColor = 16777215;
                accentColor = 16777215;
                drawScreen(g);
                int index = 0;
                // The message box is drawn last with a full-screen clip over the game screen, and
                // only while no script menu is open.
                if ((inputLocked) && (currentScreen == 12) && (commandScript == null))
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawPauseBox(g);
                }
                for (int slot = scrollSlot; slot < 40; slot++) {
                    scrollOffsets[slot] = 0;
                }
            }
            break;
        }
    }

    public static final void restart()
    {
        enterScreen();
    }
}
