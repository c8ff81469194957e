import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state lives in static fields shared by the key handlers, the painter and the script menu
 * renderer. A menu is driven by commandScript, an int array of packed command pairs.
 */
public class ManagerEngine extends MIDlet implements CommandListener
{
    public static int screenWidth;
    public static int screenHeight;
    public static int scoreTotal;
    public static int[] cargoSlots = new int[70];
    public static int edgeCount;
    public static int counter = 0;
    public static int cursor;
    public static int[] bonuses;
    public static int bonusFlag = 0;
    public static long[] timers = new long[25];
    public static int[] coinSlots = new int[10];
    public static int bonusLevel = 0;
    public static String labelText = null;
    public static int[] itemData;
    public static short[] shortTable;
    public static int[] commandScript;
    public static boolean dirty = false;
    public static boolean isInitialized;
    public static boolean isOver;
    public static int bestCost;
    public static int[] itemSlots = new int[8];
    public static int axIndex = 0;
    // Six ints per menu level: [0] selected item, [4] current scroll offset, [5] target scroll offset.
    public static int[] commandQueue = new int[120];
    public static int[] jumpTable = new int[40];
    public static int animStep;
    public static int lineHeight;
    public static int itemSpacing;
    public static int attackCount;
    public static int cursorY;
    public static int baseY;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static int assetCount;
    public static int aliveCount;
    public static int barWidth;
    public static int colorMain;
    public static int backgroundColor;
    public static int[] playerUnit;
    public static byte[] byteData;
    public static short[][] shortTables;
    public static long[] longData;
    private static int centerX = 0;
    private static int centerY = 0;
    public static int[] statValues = new int[10];
    public static int backColor;
    public static int accentColor;
    public static int currentScreen;
    public static int actionDelay;
    public static boolean actionPending = false;
    public static int lastEvent = 0;
    public static int dirty2;
    public static int loadIndex;
    /**
     * Script font indexes must stay within these three entries.
     */
    public static final Font[] fonts = new Font[3];
    public static boolean hudReady;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * 71 slots, matching the sprite-id checks against 71.
     */
    public static byte[] byteTable2 = new byte[71];
    public static short[] spriteX = new short[71];
    public static short[] spriteY = new short[71];
    public static Graphics backGraphics;
    public static int[] slotCounts;
    // Last two direction keys, one nibble each (1 down, 2 right, 3 up, 4 left).
    public static int directionKeys;
    public static int pressedKey;
    public static int heldKey;
    public static int keyCode;
    public static int pendingKey = -5;
    public static boolean busy2;
    public static boolean inputLocked;

    public final void keyPressed(int keyCode)
    {
        // Nothing is processed while an action is pending, so key presses during that time are
        // dropped.
        if (actionPending) {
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
        // keyReleased sets bestCost back to Integer.MAX_VALUE.
        if (commandScript != null)
        {
            bestCost = 0;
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
        if (actionPending) {
            return;
        }
        // Releases are ignored while locked, so heldKey and bestCost keep the values they had
        // before the lock.
        if ((inputLocked) && (currentScreen == 12) && (commandScript == null)) {
            return;
        }
        heldKey = 0;
        bestCost = Integer.MAX_VALUE;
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
                    for (shift = 0; shift < 8; shift++) {
                        // The test slides a 4-bit window across every bit offset from 0 to 7, not
                        // only nibble boundaries. With 0x23 (right, then up) and right released,
                        // the window at offset 4 matches 0x20 and the value becomes 0x03, so up
                        // stays active.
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
        // paint. Synchronizing on null throws NullPointerException. The actionPending check is
        // repeated inside the lock.
        synchronized (backGraphics) {
            if (actionPending) {
                return;
            }
            switch (currentScreen)
            {
            case 12:
                switch (actionDelay)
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
                    updateMovement();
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
                if (dirty)
                {
                    lineHeight = (commandScript[1] & 0x3FF);
                    itemSpacing = (commandScript[1] >> 10 & 0x3FF);
                    attackCount = 0;
                    cursorY = 0;
                    baseY = 0;
                    clipTop = 0;
                    clipRight = screenWidth;
                    clipBottom = screenHeight;
                    assetCount = 0;
                    aliveCount = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Bits 23-30 of word 0 choose the layout: 1 draws text rows and 2 draws sprite
                    // cells in rows. Any other value skips the first switch, and only the generic
                    // commands below are drawn.
                    int layout = commandScript[0] >> 23 & 0xFF;
                    hudReady = false;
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
                    // int is the type. assetCount counts the selectable items drawn so far and is
                    // compared against the selected index held in commandQueue.
                    for (int pos = 2; pos < scriptLength; pos += 2)
                    {
                        if (commandQueue[(axIndex * 6 + 0)] == assetCount)
                        {
                            barWidth = pos;
                            if (selectedTop < 0) {
                                selectedTop = cursorY;
                            }
                        }
                        int itemNumber = assetCount;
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
                                // in assetCount, cannot be selected, and never updates the
                                // selection bottom. pos still advances by 2.
                                if ((visibility = commandScript[pos] >> 21 & 0x3) == 0) {
                                    continue;
                                }
                                graphics.setFont(fonts[1]);
                                boolean selected = commandQueue[(axIndex * 6 + 0)] == assetCount;
                                if (selected)
                                {
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    hudReady = true;
                                    graphics.setColor(21942);
                                    graphics.fillRect(attackCount + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + itemSpacing / 2, clipRight - baseY - attackCount, lineHeight);
                                }
                                drawMenuItem(graphics, getText(commandScript[(pos + 1)] >> 16 & 0xFFFF), commandScript[(pos + 1)] >> 8 & 0xFF, commandScript[(pos + 1)] & 0xFF, selected, visibility);
                                assetCount += 1;
                                hudReady = false;
                                break;
                            }
                            case 10:
                            {
                                graphics.setFont(fonts[1]);
                                int firstOption = commandScript[pos] >> 24 & 0xFF;
                                int lastOption = commandScript[pos] >> 14 & 0xFF;
                                // An option entry counts as selected when the index falls anywhere
                                // in assetCount..assetCount + (lastOption - firstOption).
                                // firstOption sits in bits 24-31 and lastOption in bits 14-21.
                                boolean selected = commandQueue[(axIndex * 6 + 0)] >= assetCount;
                                selected = (selected) && (commandQueue[(axIndex * 6 + 0)] <= assetCount + (lastOption - firstOption));
                                if (selected) {
                                    hudReady = true;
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
                                hudReady = false;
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
                                attackCount += 30;
                                boolean selected = commandQueue[(axIndex * 6 + 0)] == assetCount;
                                if (selected)
                                {
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    hudReady = true;
                                    graphics.setColor(21942);
                                    graphics.fillRect(attackCount + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + itemSpacing / 2, clipRight - baseY - attackCount, lineHeight);
                                }
                                drawMenuItem(graphics, getText(commandScript[(pos + 1)] & 0xFFFF), commandScript[(pos + 1)] >> 16 & 0xFF, commandScript[(pos + 1)] >> 24 & 0xFF, selected, visibility);
                                attackCount -= 30;
                                hudReady = false;
                                assetCount += 1;
                                break;
                            }
                            case 13:
                            {
                                int visibility;
                                if ((visibility = commandScript[(pos + 1)] >> 12 & 0x3) == 0) {
                                    continue;
                                }
                                boolean selected = commandQueue[(axIndex * 6 + 0)] == assetCount;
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
                                    hudReady = true;
                                    graphics.setColor(21942);
                                    // The highlight is itemSpacing + 2 * lineHeight tall so it
                                    // covers both the label row and the bar beneath it.
                                    graphics.fillRect(attackCount + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], clipRight - attackCount, itemSpacing + lineHeight * 2);
                                }
                                drawMenuItem(graphics, getText(commandScript[(pos + 1)] >> 16 & 0xFFFF), commandScript[(pos + 3)] >> 16 & 0xFF, commandScript[(pos + 3)] >> 24 & 0xFF, selected, commandScript[(pos + 1)] >> 12 & 0x3);
                                drawPercentBar(graphics, attackCount + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], clipRight - baseY - attackCount - 2, lineHeight / 2, commandScript[(pos + 2)] >> 4 & 0xFFFF, (commandScript[pos] >> 4 & 0xFFFF) - (commandScript[(pos + 3)] & 0xFFFF), blendColor(80, backgroundColor, barColor), barColor);
                                cursorY += itemSpacing / 2 + lineHeight;
                                hudReady = false;
                                assetCount += 1;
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
                                int itemY = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                // Centers a row of cells. With clipRight 176, baseY 8, lineHeight
                                // 20, itemSpacing 12 and 5 columns, (168 - 160) / 2 = 4 pixels are
                                // left on each side.
                                int rowOffset = (clipRight - baseY - (lineHeight + itemSpacing) * (commandScript[1] >> 20 & 0xF)) / 2;
                                if (commandQueue[(axIndex * 6 + 0)] == assetCount)
                                {
                                    clipX = baseY;
                                    clipY = clipTop;
                                    clipWidth = (clipRight - baseY);
                                    clipHeight = (clipBottom - clipTop);
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    graphics.setColor(21942);
                                    graphics.fillRect(attackCount + baseY + rowOffset, itemY, lineHeight + itemSpacing, lineHeight + itemSpacing);
                                    selectedCommand = pos;
                                }
                                if ((spriteId >= 0) && (spriteId < 71))
                                {
                                    clipX = baseY;
                                    clipY = clipTop;
                                    clipWidth = (clipRight - baseY);
                                    clipHeight = (clipBottom - clipTop);
                                    byteTable2[spriteId] = ((byte) (commandScript[(pos + 1)] & 0xFF));
                                    // shortTable holds 10 shorts per sprite. Entries 2 and 3 are
                                    // used as width and height, and entries 4 and 5 are subtracted
                                    // as offsets, which centers the sprite in its square cell.
                                    spriteX[spriteId] = ((short) (attackCount + baseY + rowOffset + (lineHeight + itemSpacing - shortTable[(spriteId * 10 + 2)]) / 2 - shortTable[(spriteId * 10 + 4)]));
                                    spriteY[spriteId] = ((short) (itemY + (lineHeight + itemSpacing - shortTable[(spriteId * 10 + 3)]) / 2 - shortTable[(spriteId * 10 + 5)]));
                                    drawSprite(graphics, spriteId, 0, 0, 1, 1);
                                }
                                attackCount += lineHeight + itemSpacing;
                                // attackCount is the horizontal offset within the current row.
                                // When the next cell would cross the right edge, the row wraps and
                                // cursorY moves down one cell.
                                if (attackCount + (lineHeight + itemSpacing) > clipRight - baseY)
                                {
                                    attackCount = 0;
                                    cursorY += lineHeight + itemSpacing;
                                }
                                assetCount += 1;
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
                                hudReady = true;
                                graphics.setFont(fonts[1]);
                                clipX = 0;
                                clipY = 0;
                                clipWidth = screenWidth;
                                clipHeight = screenHeight;
                                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                graphics.setColor(blendColor(10, backgroundColor, colorMain));
                                graphics.fillRect(baseY - 2, clipBottom - 2 - graphics.getFont().getHeight() - itemSpacing / 2, clipRight + 2 + 2 - baseY, graphics.getFont().getHeight() + 2 + 2 + itemSpacing / 2);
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
                                drawScrollingText(graphics, caption, baseY, clipRight, clipBottom - graphics.getFont().getHeight() - itemSpacing / 4, clipBottom, colorMain, true, 4);
                                // The caption strip is reserved at the bottom by lowering
                                // clipBottom. Later rows, the scroll limits and the down arrow all
                                // use the reduced height.
                                clipBottom -= graphics.getFont().getHeight() + itemSpacing;
                                // A partly filled row is closed so that the content after the
                                // caption starts on a fresh row.
                                if (attackCount > 0)
                                {
                                    attackCount = 0;
                                    cursorY += lineHeight + itemSpacing;
                                }
                                hudReady = false;
                                clipX = baseY;
                                clipY = clipTop;
                                clipWidth = (clipRight - baseY);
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
                                drawTextLines(graphics, true);
                                break;
                            case 5:
                                graphics.setFont(fonts[1]);
                                drawTextLines(graphics, true);
                                break;
                            case 7:
                            {
                                graphics.setFont(fonts[1]);
                                int halfLine = graphics.getFont().getHeight() >> 1;
                                int textWidth = clipRight - baseY;
                                int lineIndex = 0;
                                graphics.setFont(fonts[2]);
                                int textLeft = graphics.getFont().stringWidth("8") + baseY;
                                int textRight = textWidth + baseY;
                                int amount;
                                // Only slot 0 is shown, and nothing is drawn when its amount is 0
                                // or less. slotCounts holds triples: an amount, a value shown
                                // divided by 300, and a percentage.
                                for (int slot = 0; slot < 1 && (amount = slotCounts[(slot * 3 + 0)]) > 0; slot++)
                                {
                                    cursorY += halfLine;
                                    graphics.setFont(fonts[1]);
                                    int amountTop = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    cursorY += (halfLine << 1);
                                    int amountBottom = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    drawScrollingText(graphics, getText(372) + ": " + Integer.toString(amount), textLeft, textRight, amountTop, amountBottom, colorMain, true, 4);

                                    int demandTop = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    cursorY += (halfLine << 1);
                                    int demandBottom = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    drawScrollingText(graphics, getText(186) + ": " + Integer.toString(slotCounts[(slot * 3 + 2)]) + "%", textLeft, textRight, demandTop, demandBottom, colorMain, true, 4);

                                    int priceTop = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    cursorY += (halfLine << 1);
                                    int priceBottom = cursorY + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    drawScrollingText(graphics, getText(187) + ": " + Integer.toString(slotCounts[(slot * 3 + 1)] / 300), textLeft, textRight, priceTop, priceBottom, colorMain, true, 4);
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
                                drawTextLines(graphics, true);
                                break;
                            case 105:
                            {
                                hudReady = false;
                                graphics.setFont(fonts[1]);
                                // Flag 0x2 draws the portrait. itemData[5] packs the body sprite
                                // in its low 16 bits and an optional overlay in its high 16 bits;
                                // the overlay is drawn only when its id is 1..70. itemData[6] is
                                // placed one body height above them.
                                if ((flags & 0x2) != 0)
                                {
                                    cursorY += 0;
                                    int bodySprite = itemData[5] >> 0 & 0xFFFF;
                                    int overlaySprite = itemData[5] >> 16 & 0xFFFF;
                                    int topSprite = itemData[6];
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    short spriteHeight = shortTable[(bodySprite * 10 + 3)];
                                    cursorY += spriteHeight;
                                    int spriteCenterX = (clipRight - baseY) / 2 + baseY;
                                    int spriteTop = cursorY + spriteHeight + clipTop - commandQueue[(axIndex * 6 + 4)];
                                    int spriteShift = itemData[2];
                                    int frame = 0;
                                    byteTable2[bodySprite] = 0;
                                    spriteX[bodySprite] = ((short) spriteCenterX);
                                    spriteY[bodySprite] = ((short) (spriteTop + spriteShift));
                                    if ((overlaySprite > 0) && (overlaySprite >= 0) && (overlaySprite < 71))
                                    {
                                        byteTable2[overlaySprite] = 0;
                                        spriteX[overlaySprite] = ((short) spriteCenterX);
                                        spriteY[overlaySprite] = ((short) (spriteTop + spriteShift));
                                    }
                                    byteTable2[topSprite] = 0;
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
                                // itemData is compared by reference, so the label is skipped only
                                // when it is the very array held in playerUnit. The label defaults
                                // to text 8. Type 4 in itemData[4] takes precedence over the code
                                // in itemData[15], whose sign bit is masked off.
                                if (((flags & 0x40) != 0) && (itemData != playerUnit))
                                {
                                    labelText = getText(8);
                                    switch (itemData[4])
                                    {
                                    case 4:
                                        labelText = getText(13);
                                        break;
                                    default:
                                        switch (itemData[15] & 0x7FFFFFFF)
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
                                    drawScrollingText(graphics, labelText, baseY, clipRight, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], cursorY + graphics.getFont().getHeight() + clipTop - commandQueue[(axIndex * 6 + 4)], colorMain, true, 1);

                                    cursorY += graphics.getFont().getHeight();
                                }
                                if (((flags & 0x80) != 0) && (itemData != playerUnit))
                                {
                                    cursorY += graphics.getFont().getHeight() / 2;
                                    String str = "";
                                    // The price comes from bits 7-22 of itemData[10]. The first
                                    // line shows 3 percent of it and the second shows it whole:
                                    // 5000 appears as 150 and 5000.
                                    int textWidth = measureTextWidth(str = (itemData[10] >> 7 & 0xFFFF) * 3 / 100 + " $ ", fonts[1]);
                                    int lineShift = 0;
                                    // When the label and amount do not fit on one row, lineShift
                                    // moves the amount onto the next row, and the total advance
                                    // grows by the same height.
                                    if (baseY + measureTextWidth(getText(365) + ": ", fonts[1]) > clipRight - textWidth) {
                                        lineShift = graphics.getFont().getHeight();
                                    }
                                    drawScrollingText(graphics, getText(365) + ":", 5 + baseY, clipRight - baseY + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, 4);

                                    cursorY += lineShift;
                                    drawShadowedString(graphics, str, clipRight - baseY - textWidth + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], 20, backgroundColor, colorMain);

                                    cursorY += graphics.getFont().getHeight() + lineShift;

                                    str = (itemData[10] >> 7 & 0xFFFF) + " $ ";
                                    textWidth = measureTextWidth(str, fonts[1]);
                                    lineShift = 0;
                                    if (baseY + measureTextWidth(getText(189) + ": ", fonts[1]) > clipRight - textWidth) {
                                        lineShift = graphics.getFont().getHeight();
                                    }
                                    drawScrollingText(graphics, getText(189) + ":", 5 + baseY, clipRight - baseY + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, 4);

                                    cursorY += lineShift;
                                    drawShadowedString(graphics, str, clipRight - baseY - textWidth + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], 20, backgroundColor, colorMain);

                                    cursorY += graphics.getFont().getHeight() + lineShift;
                                }
                                // Five rating icons take (w + w / 4) * 5 pixels, where w is
                                // shortTable[582]. With w = 8 that is 50, so on a 176-pixel
                                // clipRight the ratings drop to their own line once bonusLevel +
                                // 10 exceeds 126.
                                int ratingX = bonusLevel + 5 + 5 + baseY;
                                int ratingShift = 0;
                                // Ratings move to their own line when the label leaves no room for them.
                                if (bonusLevel + 5 + 5 > clipRight - (shortTable[582] + shortTable[582] / 4) * 5)
                                {
                                    ratingShift = 0 + graphics.getFont().getHeight();
                                    ratingX = clipRight - (shortTable[582] + shortTable[582] / 4) * 5;
                                }
                                if (((flags & 0x4) != 0) || ((flags & 0x800) != 0) || ((flags & 0x1000) != 0))
                                {
                                    int firstRating = itemData[9] >> 20 & 0x7F;
                                    int secondRating = itemData[10] >> 0 & 0x7F;
                                    // Flag 0x4 shows all three ratings. 0x800 alone shows only the
                                    // first and 0x1000 alone only the second. The third appears
                                    // only when neither 0x800 nor 0x1000 is set.
                                    if (((flags & 0x4) != 0) || (((flags & 0x800) != 0) && ((flags & 0x1000) == 0)))
                                    {
                                        drawScrollingText(graphics, getText(220) + ":", 5 + baseY, clipRight - baseY + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, 4);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - commandQueue[(axIndex * 6 + 4)], firstRating);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                    if (((flags & 0x4) != 0) || (((flags & 0x1000) != 0) && ((flags & 0x800) == 0)))
                                    {
                                        String str;
                                        str = (itemData[9] >> 0 & 0x1) == 0 ? getText(400) : getText(399);
                                        drawScrollingText(graphics, str + ":", 5 + baseY, clipRight - baseY + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, 4);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - commandQueue[(axIndex * 6 + 4)], secondRating);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                    if (((flags & 0x800) == 0) && ((flags & 0x1000) == 0))
                                    {
                                        drawScrollingText(graphics, getText(142) + ":", 5 + baseY, clipRight - baseY + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], cursorY + clipTop - commandQueue[(axIndex * 6 + 4)] + graphics.getFont().getHeight(), colorMain, true, 4);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - commandQueue[(axIndex * 6 + 4)], itemData[11] >> 14 & 0x7F);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                }
                                if (((flags & 0x20) != 0) || ((flags & 0x100) != 0) || ((flags & 0x200) != 0))
                                {
                                    // Clamps bits 0-6 of itemData[11] to 0..100. The ±20 below is
                                    // applied after the clamp, so this value ranges from -20 to
                                    // 120 and adjustedRating from -20 to 147. Flag 0x100 wins when
                                    // both 0x100 and 0x200 are set.
                                    int cappedRating = 100 < ((itemData[11] >> 0 & 0x7F) > 0 ? itemData[11] >> 0 & 0x7F : 0) ? 100 : (itemData[11] >> 0 & 0x7F) > 0 ? itemData[11] >> 0 & 0x7F : 0;
                                    int adjustedRating = itemData[10] >> 23 & 0x7F;
                                    int extraRating = itemData[9] >> 13 & 0x7F;
                                    if ((flags & 0x100) != 0)
                                    {
                                        cappedRating -= 20;
                                        adjustedRating -= 20;
                                    }
                                    else if ((flags & 0x200) != 0)
                                    {
                                        cappedRating += 20;
                                        adjustedRating += 20;
                                    }
                                    drawShadowedString(graphics, getText(223) + ":", 5 + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], 20, backgroundColor, colorMain);

                                    GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - commandQueue[(axIndex * 6 + 4)], cappedRating);

                                    cursorY += graphics.getFont().getHeight() + ratingShift + 0;

                                    drawShadowedString(graphics, getText(230) + ":", 5 + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], 20, backgroundColor, colorMain);

                                    GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - commandQueue[(axIndex * 6 + 4)], adjustedRating);

                                    cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    // The third line needs 0x20 and is suppressed by 0x400.
                                    if (((flags & 0x20) != 0) && ((flags & 0x400) == 0))
                                    {
                                        drawShadowedString(graphics, getText(130) + ":", 5 + baseY, cursorY + clipTop - commandQueue[(axIndex * 6 + 4)], 20, backgroundColor, colorMain);

                                        GameCanvas.drawRating(graphics, ratingX, cursorY + ratingShift + clipTop - commandQueue[(axIndex * 6 + 4)], extraRating);

                                        cursorY += graphics.getFont().getHeight() + ratingShift + 0;
                                    }
                                }
                                int iconCount = 0;
                                // 0x10 takes precedence over 0x8. coinSlots has 10 entries,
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
                                for (int coin = 0; coin < iconCount; coin++) {
                                    // Only stats above zero get an icon. Each uses frame 53 plus
                                    // the stat id from coinSlots and is placed in one of two
                                    // half-width columns.
                                    if (GameCanvas.getStat(itemData, coinSlots[coin]) > 0)
                                    {
                                        byteTable2[60] = ((byte) (53 + coinSlots[coin]));
                                        spriteX[60] = ((short) (5 + baseY + iconsShown % 2 * ((clipRight - baseY) / 2)));
                                        spriteY[60] = ((short) (cursorY + clipTop - commandQueue[(axIndex * 6 + 4)]));
                                        drawSprite(graphics, 60, 0, 0, 1, 1);

                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        drawShadowedString(graphics, String.valueOf(GameCanvas.getStat(itemData, coinSlots[coin])), 5 + baseY + (iconsShown % 2 * ((clipRight - baseY) / 2) + shortTable[602] + 5), cursorY + shortTable[603] / 2 - fonts[1].getHeight() / 2 + 0 + clipTop - commandQueue[(axIndex * 6 + 4)], 20, backgroundColor, colorMain);

                                        // The row advances after every second icon by the taller
                                        // of the font height and the icon height. A trailing odd
                                        // icon is closed below the loop.
                                        if ((iconsShown + 1) % 2 == 0) {
                                            cursorY += (graphics.getFont().getHeight() > shortTable[603] ? graphics.getFont().getHeight() : shortTable[603]);
                                        }
                                        iconsShown++;
                                    }
                                }
                                if (iconsShown % 2 != 0) {
                                    cursorY += shortTable[603];
                                }
                                assetCount += 1;
                                break;
                            }
                            case 121:
                                graphics.setFont(fonts[1]);
                                drawTextLines(graphics, false);
                                break;
                            case 147:
                                // Drawn only when bonusFlag is 1 or the parameter is 1. The
                                // parameter also serves as the frame.
                                if ((bonusFlag != 1) && (param != 1)) {
                                    break;
                                }
                                cursorY += shortTable[693] / 2;

                                byteTable2[69] = ((byte) param);
                                spriteX[69] = ((short) (baseY + (clipRight - baseY) / 2));
                                spriteY[69] = ((short) (cursorY + clipTop - commandQueue[(axIndex * 6 + 4)]));
                                drawSprite(graphics, 69, 0, 0, 1, 1);

                                cursorY += shortTable[693] / 2 + 0;
                                break;
                            default:
                                break;
                            }
                            // A block can span more than one pair, and getCommandLength gives the
                            // extra pairs. When that reaches the end of the script, the continue
                            // skips the clip reset and the selection-bottom update, and the loop
                            // ends.
                            if ((pos += 2 * getCommandLength(blockType, param, param2, flags, commandScript, pos)) >= scriptLength - 1) {
                                continue;
                            }
                            clipX = baseY;
                            clipY = clipTop;
                            clipWidth = (clipRight - baseY);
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
                                // Only visibility 2 and 3 draw. When itemSlots[side] is 500, the
                                // sprite is shown only while the selected entry (read through
                                // barWidth) is type 2, 3, 11 or 13.
                                if (itemSlots[side] == 500)
                                {
                                    int hidden = 1;
                                    switch (commandScript[barWidth] & 0xF)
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
                                int spriteTop = screenHeight - shortTable[(spriteId * 10 + 3)] - 4;
                                // Side 2 sits 14 pixels from the left edge and side 1 sits 14
                                // pixels from the right. Any other side draws nothing.
                                if (side == 2)
                                {
                                    spriteX[spriteId] = 14;
                                    spriteY[spriteId] = ((short) spriteTop);
                                }
                                else if (side == 1)
                                {
                                    spriteX[spriteId] = ((short) (screenWidth - shortTable[(spriteId * 10 + 2)] - 14));
                                    spriteY[spriteId] = ((short) spriteTop);
                                }
                                else
                                {
                                    break;
                                }
                                if (!actionPending)
                                {
                                    byteTable2[spriteId] = ((byte) frame);
                                    drawSprite(graphics, spriteId, 0, 0, 1, 1);
                                }
                                clipX = baseY;
                                clipY = clipTop;
                                clipWidth = (clipRight - baseY);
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
                            baseY = (commandScript[pos] >> 14 & 0x3FF);
                            clipRight = (screenWidth - (commandScript[(pos + 1)] >> 10 & 0x3FF));
                            clipTop = (commandScript[pos] >> 4 & 0x3FF);
                            clipBottom = (screenHeight - (commandScript[(pos + 1)] & 0x3FF));
                            clipX = baseY;
                            clipY = clipTop;
                            clipWidth = (clipRight - baseY);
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
                            hudReady = true;
                            drawMenuItem(graphics, getText(commandScript[(pos + 1)] & 0xFFFF), titleValue, commandScript[(pos + 1)] >> 24 & 0xFF, true, 2);
                            cursorY += itemSpacing / 2;
                            hudReady = false;
                            break;
                        }
                        case 9:
                            // Bits 4-9 pick the font. fonts holds three entries, so only 0..2 are
                            // valid.
                            graphics.setFont(fonts[(commandScript[pos] >> 4 & 0x3F)]);
                            drawTextLines(graphics, true);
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
                                graphics.fillRect(baseY - 2, clipTop - 2, clipRight + 2, clipBottom + 2);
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
                        if (commandQueue[(axIndex * 6 + 0)] == itemNumber)
                        {
                            if ((selectedBottom = cursorY) == selectedTop) {
                                selectedBottom += lineHeight + itemSpacing;
                            }
                        }
                    }
                    // isInitialized and isOver report whether the top and bottom of the selected
                    // item lie inside the visible area at the current offset. An out-of-range
                    // index is clamped and the matching flag cleared. With no selectable items the
                    // index ends at -1 and is reset to 0 on the next pass.
                    isInitialized = (selectedTop - commandQueue[(axIndex * 6 + 4)] >= 0);
                    isOver = (selectedBottom - commandQueue[(axIndex * 6 + 4)] <= clipBottom - clipTop);
                    if (commandQueue[(axIndex * 6 + 0)] < 0)
                    {
                        isInitialized = false;
                        commandQueue[(axIndex * 6 + 0)] = 0;
                    }
                    if (commandQueue[(axIndex * 6 + 0)] >= assetCount)
                    {
                        isOver = false;
                        commandQueue[(axIndex * 6 + 0)] = (assetCount - 1);
                    }
                    // Keep the selected item inside the visible area.
                    if (selectedBottom - selectedTop <= clipBottom - clipTop - screenHeight / 8 * 2)
                    {
                        // A margin of screenHeight / 8 is kept above and below the selection: 26
                        // pixels on a 208-pixel screen. The rule applies only when the item plus
                        // both margins fits in the area.
                        if (selectedBottom + screenHeight / 8 > commandQueue[(axIndex * 6 + 4)] + (clipBottom - clipTop)) {
                            commandQueue[(axIndex * 6 + 5)] = (clipTop + selectedBottom + screenHeight / 8 - clipBottom);
                        }
                        if (selectedTop - screenHeight / 8 < commandQueue[(axIndex * 6 + 4)]) {
                            commandQueue[(axIndex * 6 + 5)] = (selectedTop - screenHeight / 8);
                        }
                    }
                    // Content that fits the area never scrolls. Otherwise the target is clamped to
                    // 0 through (content height - area height), and the arrows show whether more
                    // content lies above or below.
                    if (cursorY <= clipBottom - clipTop)
                    {
                        commandQueue[(axIndex * 6 + 5)] = 0;
                        showUpArrow = false;
                        showDownArrow = false;
                    }
                    else
                    {
                        if (commandQueue[(axIndex * 6 + 5)] >= cursorY - (clipBottom - clipTop))
                        {
                            commandQueue[(axIndex * 6 + 5)] = (cursorY - (clipBottom - clipTop));
                            showDownArrow = false;
                        }
                        else
                        {
                            showDownArrow = true;
                        }
                        if (commandQueue[(axIndex * 6 + 5)] <= 0)
                        {
                            commandQueue[(axIndex * 6 + 5)] = 0;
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
                    commandQueue[(axIndex * 6 + 4)] += (commandQueue[(axIndex * 6 + 5)] - commandQueue[(axIndex * 6 + 4)] >> 1);

                    short arrowWidth = shortTable[592];
                    short arrowHeight = shortTable[593];

                    // Both arrows use sprite 59, frame 4 for up and frame 5 for down, at the right
                    // edge of the final content rectangle.
                    if (showUpArrow)
                    {
                        byteTable2[59] = 4;
                        spriteX[59] = ((short) (clipRight - arrowWidth - 1));
                        spriteY[59] = ((short) (clipTop + 1));
                        drawSprite(graphics, 59, 0, 0, 1, 1);
                    }
                    if (showDownArrow)
                    {
                        byteTable2[59] = 5;
                        spriteX[59] = ((short) (clipRight - arrowWidth - 1));
                        spriteY[59] = ((short) (clipBottom - arrowHeight - 1));
                        drawSprite(graphics, 59, 0, 0, 1, 1);
                    }
                }
                else
                {
                    drawProgressBar(graphics, dirty2, loadIndex);
                }
            }
            return;
        }
    }

    public final void paint(Graphics i_graphics)
    {
        // animStep is reset on every paint. After a normal frame, jumpTable entries from animStep
        // through 39 are cleared, so all 40 are cleared unless drawing raises animStep.
        animStep = 0;
        switch (currentScreen)
        {
        case -1:
            i_graphics.setColor(0x00FFFFFF);
            i_graphics.fillRect(0, 0, screenWidth, screenHeight);
            break;
        case 1:
            try
            {
                // The splash is drawn once per busy2 setting, and the image is created anew each
                // time. Any failure leaves only the background fill.
                if (busy2)
                {
                    busy2 = false;
                    i_graphics.setColor(0x00FFFFFF);
                    i_graphics.fillRect(0, 0, screenWidth, screenHeight);
                    i_graphics.drawImage(Image.createImage("/65000.png"), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            catch (Exception localException1) { }
            break;
        case 3:
            try
            {
                if (busy2)
                {
                    busy2 = false;
                    // accentColor set here becomes the text color of the loading overlay.
                    backColor = 16774944;
                    accentColor = 0x00FFCC00;
                    i_graphics.setColor(0x00FF29BD);
                    i_graphics.fillRect(0, 0, screenWidth, screenHeight);
                    i_graphics.drawImage(Image.createImage("/65001.png"), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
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
            if (actionPending)
            {
                i_graphics.setClip(0, 0, screenWidth, screenHeight);
                // lastEvent 2 paints the full panel once and then drops to 1. Later paints refresh
                // only the message band and the progress bar.
                if (lastEvent >= 2)
                {
                    i_graphics.setColor(8789);
                    i_graphics.fillRect(15, 18, screenWidth + 4 - 34, screenHeight + 4 - 45);
                    paintBorders(i_graphics);
                    lastEvent = 1;
                }
                if (lastEvent >= 1)
                {
                    i_graphics.setColor(8789);
                    i_graphics.fillRect(17, screenHeight / 7 * 3 - i_graphics.getFont().getHeight(), screenWidth - 17 - 17, 3 * i_graphics.getFont().getHeight());
                    drawScrollingText(i_graphics, getText(339), 17, screenWidth - 17, screenHeight / 7 * 3, screenHeight - 25, accentColor, true, 1);
                }
                drawProgressBar(i_graphics, dirty2, loadIndex);
            }
            else
            {
                // Normal screens reset both colors to white before drawing.
                backColor = 16777215;
                accentColor = 16777215;
                drawScreen(i_graphics);
                int index = 0;
                // The message box is drawn last with a full-screen clip over the game screen, and
                // only while no script menu is open.
                if ((inputLocked) && (currentScreen == 12) && (commandScript == null))
                {
                    i_graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawMessageBox(i_graphics);
                }
                for (int slot = animStep; slot < 40; slot++) {
                    jumpTable[slot] = 0;
                }
            }
            break;
        }
    }

    public static final void restart()
    {
        updateState();
    }
}
