import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the game state in static fields: an entity pool, a five-entry message list, a slot log and
 * the camera scrolling.
 */
public class ManagerEngine extends MIDlet implements CommandListener
{
public static int screenWidth;
public static int screenHeight;
public static int[] valueTable;
public static int modeValue;
public static int stateCounter = 0;
public static int activeSlot;
public static final int[] TILE_POINT_COUNTS = { 30, 50, 8, 12, 30, 50 };
public static long[] timers = new long[25];
public static short[] shortTable;
public static int[] commandScript;
/**
 * 160 records of 30 ints: u[0] and u[1] are pixel x and y, u[3] the type, 0 meaning free.
 */
public static int[][] entities = new int[160][30];
/**
 * Draw order: indices into entities, sorted by y before each map render.
 */
public static int[] quantityTable = new int[160];
public static int activeCount;
public static byte[] activeIndices;
public static int[] tileMap;
public static int[] jointTable;
public static short[][] cardData;
public static long[] bestTimes;
public static int mapWidth;
public static int unitCount;
public static int pageCount;
public static boolean sceneFlag = false;
public static short[][] shortGrid;
public static int[][] actionQueue = new int[3][4];
public static int actionCount = 0;
public static int actionDelay = 0;
public static int actionIndex;
public static int cameraX;
public static int cameraY;
public static int audioVolume;
public static int buttonIndex;
public static int battleMode;
public static int[] commandPath;
public static int bonusTotal;
public static int awaitTick;
public static int attackTotal;
public static int commandPhase;
public static int stepX;
public static int stepY;
public static int lastCameraX;
public static int lastCameraY;
private static int centerX = 0;
private static int centerY = 0;
public static String[] labels = new String[5];
public static boolean gameWon;
public static int[] costs2 = new int[10];
public static String[] cmdTitles = new String[20];
public static int[] bonusSlots = new int[10];
public static int[] cooldownUntil = new int[9];
private static int[][] cachedRects;
public static int frameTick;
public static SoundPlayer display;
public static byte hintStage = 0;
public static byte[] flags2;
public static byte[] byteTable2 = new byte[71];
public static short[] spriteX = new short[71];
public static short[] spriteY = new short[71];
public static Image backBuffer;
public static int backgroundCol;
public static int backgroundRow;
public static int backgroundWidth;
public static int backgroundHeight;
private static int scrollOffsetX;
private static int scrollOffsetY;
private static int firstCol;
private static int firstRow;
private static int scrollPixelX;
private static int scrollPixelY;
public static int achievementFlags;
public static int auxValue;
public static int renderGuard;
public static boolean inputLocked;


public static final void updateMovement()
{
// Saved first so a frame where clamping stopped the camera counts as arrival and the queue still
// moves on.
lastCameraX = cameraX;
lastCameraY = cameraY;
// While a delay counts down the method returns early, so the scroll fields below keep last frame's
// values.
if ( (!inputLocked) && (actionDelay > 0) )
        {
        --actionDelay;
        return;
        }
        if (!inputLocked)
        {
        switch (battleMode)
        {
        case 1:

                        clampViewToPoint( commandPath );
break;
        case 2:

                        bonusTotal = commandPath[0];
awaitTick = commandPath[1];
                        // falls through: move towards the new target
case 3:
                        // The step grows by one pixel per frame, up to 6.
                        if ( attackTotal < 6 )
                                ++attackTotal;
                        commandPhase = 1;
                        // A gap of 2 or less snaps straight onto the target, so the step never
                        // overshoots it.
                        if ( ( (cameraX - bonusTotal) < 0 ? - (cameraX - bonusTotal) : (cameraX - bonusTotal) ) <= 2 )
                                stepX = bonusTotal;
                        else {
                                if ( ( (cameraX - bonusTotal) < 0 ? - (cameraX - bonusTotal) : (cameraX - bonusTotal) ) <= 20 )
                                        commandPhase = 2;
                                // The inner quotient is the sign of the gap, +1 or -1, so the
                                // camera moves attackTotal pixels toward the target, or half that
                                // within 20 pixels. Example: cameraX 100, target 50 and
                                // attackTotal 6 give stepX 94; at a gap of 15 it moves 3.
                                stepX = cameraX - ( (attackTotal / commandPhase) * ( (cameraX - bonusTotal) / ( (cameraX - bonusTotal) < 0 ? - (cameraX - bonusTotal) : (cameraX - bonusTotal) ) ) );
                                }
                        // Reset before the Y axis so a slowdown chosen for X does not halve the Y
                        // step.
                        commandPhase = 1;
                        if ( ( (cameraY - awaitTick) < 0 ? - (cameraY - awaitTick) : (cameraY - awaitTick) ) <= 2 )
                                stepY = awaitTick;
                        else {
                                if ( ( (cameraY - awaitTick) < 0 ? - (cameraY - awaitTick) : (cameraY - awaitTick) ) <= 20 )
                                        commandPhase = 2;
                                stepY = cameraY - ( (attackTotal / commandPhase) * ( (cameraY - awaitTick) / ( (cameraY - awaitTick) < 0 ? - (cameraY - awaitTick) : (cameraY - awaitTick) ) ) );
                                }
                        clampView( stepX, stepY );
break;
default:
                        break;
        }

        // target reached or camera did not move: run the next queued action
        if ( ( ( (stepX - bonusTotal) < 0 ? -(stepX - bonusTotal) : (stepX - bonusTotal) ) <= 2 && ( (stepY - awaitTick) < 0 ? -(stepY - awaitTick) : (stepY - awaitTick) ) <= 2 ) || cameraX == lastCameraX && cameraY == lastCameraY )
                if ( actionIndex < ( actionCount - 1 ) && actionCount > 0 )
                        {
                        // The delay of the entry just finished is read before advancing, so the
                        // pause falls between that entry and the next.
                        actionDelay = actionQueue[actionIndex][3];
                        ++actionIndex;
                        switch ( actionQueue[actionIndex][0] )
                                {
                                case 0:

                                        setCommandPath( entities[actionQueue[actionIndex][1]] );
break;
                                case 1:

                                        setCommandTarget( actionQueue[actionIndex][1], actionQueue[actionIndex][2] );
break;
default:
                                        break;
                                }

                        }
                else
                        {
                        // Queue used up: mode 2 falls back to mode 1.
                        if ( battleMode == 2 )
                                battleMode = 1;
                        }
        }

        // Java's / and % truncate toward zero, so these tile and pixel offsets match the grid only
        // for a nonnegative scrollPixel. Example: scrollPixelX 130 gives firstCol 5 and a 10 pixel
        // remainder, shifting the first column 10 pixels left.
        scrollPixelX = (cameraX - centerX);
scrollPixelY = (cameraY - centerY);
firstCol = (scrollPixelX / 24);
firstRow = (scrollPixelY / 24);
scrollOffsetX = (audioVolume - (cameraX - scrollPixelX)) - (scrollPixelX % 24);
scrollOffsetY = (buttonIndex - (cameraY - scrollPixelY)) - (scrollPixelY % 24);
return;
}


private static final void drawTileSprite( Graphics graphics, int index, int shift, int x, int y, int frame, int variant )
{
// Reads a 7-bit field starting at bit (shift - 1) * 7 + 4 and subtracts one, so a zero field
// yields sprite -1. Shift 4 reads bits 25 to 31; shift 1 reads bits 4 to 10, the field renderMap
// reads for kind-3 tiles.
byteTable2[0] = (byte) ( ( (tileMap[index] >>> ( (shift - 1) * 7 + 4) ) & 127) - 1 );
spriteX[0] = (short) x;
spriteY[0] = (short) y;
drawSprite( graphics, 0, frame, variant, 1, 1 );
return;
}


 private static final void drawSpriteVariant( Graphics graphics, int index, int x, int y, int frame, int variant )
{
drawTileSprite( graphics, index, 4, x, y, frame, variant );
return;
}


private static final void drawSpriteAt( Graphics graphics, int col, int row, int x, int y )
{
if ( row < ( unitCount - 1 ) )
        if ( (tileMap[( (row + 1) * mapWidth + col)] & 15) == 1 )
                {
                int n_col = -1;
int s_col = -1;
                // A neighbour outside the map stays -1, whose low bit is 1, so map edges count as
                // odd tiles and get no side overlay.
                if ( col > 0 )
                        n_col = (tileMap[( (row + 1) * mapWidth + (col - 1))] & 15);
                if ( col < ( mapWidth - 1 ) )
                        s_col = (tileMap[( (row + 1) * mapWidth + (col + 1))] & 15);
        int chosen = (row + 1) * mapWidth + col;
if ( (n_col & 1) == 0 )
                        drawSpriteVariant( graphics, ( chosen - 1 ), x, y + 24, 1, -5 );
                if ( (s_col & 1) == 0 )
                        drawSpriteVariant( graphics, ( chosen + 1 ), x, y + 24, 2, -5 );
                if ( row == (unitCount - 2) )
                        {
                        byteTable2[0] = 1;
spriteX[0] = (short) x;
spriteY[0] = (short) (y + 0);
drawSprite( graphics, 0, 0, 0, 1, 1 );
spriteX[0] = (short) x;
spriteY[0] = (short) (y + 24);
drawSprite( graphics, 0, 0, 0, 1, 1 );
                        }
                }
        else if ( row >= (unitCount - 2) || (tileMap[( (row + 2) * mapWidth + col)] & 15) != 1 || col > 0 && (tileMap[( (row + 2) * mapWidth + (col - 1))] & 15 & 1) == 0 || col < (mapWidth - 1) && (tileMap[( (row + 2) * mapWidth + (col + 1))] & 15 & 1) == 0 )
                    drawSpriteVariant( graphics, ( (row + 1) * mapWidth + col), x, y + 24, 0, 0 );
        return;
}


private static final void drawSpriteCentered( Graphics graphics, int index, int x, int y, int frame, int u2 )
{
byteTable2[0] = (byte) ( ( (tileMap[index] >>> 11) & 127 ) - 1 );
spriteX[0] = (short) x;
spriteY[0] = (short) y;
drawSprite( graphics, 0, frame, u2, 1, 2 );
return;
}


private static final void drawEntityIcon( Graphics graphics, int x, int y, int index )
{
int iconType =  10;

        if( !isDiscovered(index) ) {
                // An undiscovered tile's icon depends on cardData[...][2] for the 4-bit indexes in
                // bits 12 to 15 and 8 to 11 of jointTable: a 0 gives 9, a 7 gives 11, both 1 gives
                // 8, otherwise 12. Discovered tiles keep 10.
                short u2 = ( cardData[( (jointTable[index] >> 12) & 15)][2] );
short u3 = ( cardData[( (jointTable[index] >> 8) & 15)][2] );
if (  (  u2  != 0 &&  u3  != 0 ) ) {
                    if (  (  u2  != 7 &&  u3  != 7 )  ) {
                        if (  (  u2  != 1 ||  u3  != 1 )  ) 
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
        byteTable2[0] = (byte) iconType;
        spriteX[0] = (short) x;
spriteY[0] = (short) (y - 24);
drawSprite( graphics, 0, 0, 0, 1, 2 );
return;
}


private static final void drawTileBorders( Graphics graphics, int col, int row, int x, int y )
{
   
	// Missing neighbours stay -1; since -1 & 1 is 1, an edge acts as an odd neighbour in every bit
	// test below.
	int eCol = -1;
	int wCol = -1;
	int sCol = -1;
	int nCol = -1;
	// Distinct negative defaults mean two corners left unset never compare equal, and the c1 > 0
	// and c3 >= 0 tests keep unset corners from being drawn.
	int c1 = -1;
	int c2 = -2;
	int c3 = -3;
	int c4 = -4;
	

  if ( col > 0 )
            wCol = (tileMap[( row * mapWidth + (col - 1))] & 15);
        if ( col < ( mapWidth - 1 ) )
        eCol = (tileMap[( row * mapWidth + (col + 1))] & 15);
if ( row > 0 )
            sCol = (tileMap[( (row - 1) * mapWidth + col)] & 15);
        if ( row < ( unitCount - 1 ) )
        nCol = (tileMap[( (row + 1) * mapWidth + col)] & 15);
int index = row * mapWidth + col;
// side overlays are skipped while the guard holds this value
if ( renderGuard != -550272700 )
        {
                if ( (nCol & 1) == 0 )
                        {
                                if ( ((eCol & 1) == 1) && ((wCol & 1) == 1) )
                                        drawSpriteCentered( graphics, index, x, y - 24, 0, 0 );
                                else if ( ((wCol & 1) == 0) && ((eCol & 1) == 1) )
                                    drawSpriteCentered( graphics, ( index + 1), x, y - 24, 2, 5 );
                            else if ( ((eCol & 1) == 0) && ((wCol & 1) == 1) )
                                drawSpriteCentered( graphics, ( index - 1), x, y - 24, 1, 5 );
                        }
                        else if ( ((eCol & 1) == 1) && ((wCol & 1) == 1) )
                            {
                        drawSpriteCentered( graphics, ( index - 1), x, y - 24, 1, -5 );
drawSpriteCentered( graphics, ( index + 1), x, y - 24, 2, -5 );
                        }
                        else if ( ((eCol & 1) == 0) && ((wCol & 1) == 1) )
                                drawSpriteCentered( graphics, ( index - 1), x, y - 24, 1, -5 );
                            else if ( ((wCol & 1) == 0) && ((eCol & 1) == 1) )
                                drawSpriteCentered( graphics, ( index + 1), x, y - 24, 2, -5 );
        }
                if ( nCol < 0 )
                nCol = 1;
                if ( (wCol & 1) == 0 )
                {
                    if ( (sCol & 1) == 1 )
                    {
                        if ( (nCol & 1) == 1 )
                            c1 = 1;
                        else
                            c1 = 2;
                    }
                    else if ( (nCol & 1) == 1 )
                            c1 = 4;
                }
                else if ( (sCol & 1) == 1 )
                {
                    if ( (nCol & 1) == 1 )
                        c1 = 6;
                    else
                        c1 = 5;
                }
                else if ( (nCol & 1) == 1 )
                        c1 = 3;
                    else
                        c1 = 0;
                
                if ( eCol == 0 )
                {
                if ( (sCol & 1) == 1 )
                    {
                    if ( (nCol & 1) == 1 )
                        c2 = 1;
                    else
                        c2 = 5;
                    }
                    else if ( (nCol & 1) == 1 )
                            c2 = 3;
                }
                else if ( (sCol & 1) == 1 )
                {
                    if ( (nCol & 1) == 1 )
                        c2 = 6;
                    else
                        c2 = 2;
                }
                else if ( (nCol & 1) == 1 )
                        c2 = 4;
                    else
                        c2 = 0;
                if ( (sCol & 1) == 0 )
                {
                    if ( (eCol & 1) == 0 )
                    {
                        if ( (wCol & 1) == 1 )
                            c3 = 3;
                    }
                    else if ( (wCol & 1) == 0 )
                                c3 = 4;
                            else
                                c3 = 0;
                }
                else if ( (eCol & 1) == 0 )
                    {
                    if ( (wCol & 1) == 0 )
                        c3 = 1;
                    else
                        c3 = 5;
                    }
                    else if ( (wCol & 1) == 0 )
                            c3 = 2;
                        else
                            c3 = 6;
                if ( (nCol & 1) == 0 )
                    {
                    if ( (eCol & 1) == 0 )
                    {
                        if ( (wCol & 1) == 1 )
                            c4 = 5;
                    }
                    else if ( (wCol & 1) == 0 )
                                c4 = 2;
                            else
                                c4 = 0;
                    }
                else if ( (eCol & 1) == 0 )
                {
                    if ( (wCol & 1) == 0 )
                        c4 = 1;
                    else
                        c4 = 3;
                }
                else if ( (wCol & 1) == 0 )
                            c4 = 4;
                        else
                            c4 = 6;
spriteX[0] = (short) x;
spriteY[0] = (short) (y - 24);
// Equal halves mean one piece covers the top, drawn with frame 0 or, when c3 and c4 differ, as
// frames 3 and 4; unequal halves use frames 1 and 2.
if ( c1 == c2 )
        {
        if ( (c3 != c4) && (c3 >= 0) )
                {
                byteTable2[0] = (byte) c3;
drawSprite( graphics, 0, 3, 0, 1, 1 );
byteTable2[0] = (byte) c4;
drawSprite( graphics, 0, 4, 0, 1, 1 );
                }
                else if ( c1 > 0 )
            {
                byteTable2[0] = (byte) c1;
drawSprite( graphics, 0, 0, 0, 1, 1 );
            }
        }
        else
                {
                byteTable2[0] = (byte) c1;
drawSprite( graphics, 0, 1, 0, 1, 1 );
byteTable2[0] = (byte) c2;
drawSprite( graphics, 0, 2, 0, 1, 1 );
                }
return;
}


public static final void renderMap( Graphics graphics, int w, int h )
{
int col = 0;
int row = 0;
int e_count = 0;
int col_count = 0;
int row_count = 0;
int bgX = 0;
int bgY = 0;
// The row loop walks quantityTable once in ascending y, so it must be sorted first.
sortEntitiesByY();
if ( w > ( screenWidth / 2 ) )
    w = screenWidth / 2;
if ( h > ( screenHeight / 2 ) )
h = screenHeight / 2;
col_count = (w + audioVolume - scrollOffsetX) / 24 + 1;
row_count = (h + buttonIndex - scrollOffsetY) / 24 + 2;

updateMapView();
bgX = audioVolume - (cameraX - backgroundCol * 24);
bgY = buttonIndex - (cameraY - backgroundRow * 24);
// Four copies in a 2 by 2 grid cover twice the image's width and height from bgX, bgY.
graphics.drawImage( backBuffer, bgX, bgY, 20 );
graphics.drawImage( backBuffer, bgX + backgroundWidth, bgY, 20 );
graphics.drawImage( backBuffer, bgX, bgY + backgroundHeight, 20 );
graphics.drawImage( backBuffer, bgX + backgroundWidth, bgY + backgroundHeight, 20 );
// Starts one row early and runs two rows past the visible count because borders are drawn one row
// late and icons two rows late.
for ( row = firstRow - 1; row < firstRow + row_count + 2; ++row )
        {
        if ( (row >= -1) && (row < unitCount) )
                {
                for ( col = firstCol; col < firstCol + col_count; ++col )
                        {
                        if ( (col >= 0) && (col < mapWidth) )
                                {
                                int tileX = scrollOffsetX + (col - firstCol) * 24;
int tileY = scrollOffsetY + (row - firstRow) * 24;
                                // Borders of row - 1 and icons of row - 2 are painted here, before
                                // the entities of row - 1 below, so those entities appear over
                                // them.
                                if ( (row > 0) && (tileMap[( (row - 1) * mapWidth + col)] & 15) == 1 )
                                        drawTileBorders( graphics, col, ( row - 1), tileX, tileY - 24 );
                                if ( (row > 1) && (tileMap[( (row - 2) * mapWidth + col)] & 15) == 3 )
                                        drawEntityIcon( graphics, tileX, tileY - 48, ( (tileMap[( (row - 2) * mapWidth + col)] >>> 4) & 127) );
                                }
                        }
                }
                // entities are sorted by y, so draw those on the previous row
                if ( row > 0 )
                {
                // e_count carries over between rows, so the sorted entries are visited in one
                // pass; the loop stops at the first entity below row - 1.
                while ( e_count < 160 )
                    {
                    int[] u = entities[quantityTable[e_count]];
                    int entityRow = u[1] / 24;
                    if ( entityRow == ( row - 1 ) )
                            {
                            // Culls with a 20 pixel margin; type-3 entities with u[12] set are
                            // left for the final pass so they are drawn over everything else.
                            if ( ( audioVolume - ( cameraX - u[0] ) ) > -20 &&  ( audioVolume - ( cameraX - u[0] ) ) < ( screenWidth + 20 ) && ( u[3] != 3 || ( u[3] == 3 && u[12] == 0 ) ) )
                                drawUnitStatus( graphics, u, scrollPixelX, scrollPixelY );
                            }
                        if ( entityRow > ( row - 1 ) )
                            break;
                        ++e_count;
                        }
                    }
                }
        for ( col = 0; col < activeCount; ++col )
            {
            if ( activeIndices[col] >= 0 )
                drawUnit( graphics, entities[activeIndices[col]] );
            }
col = 0;
// Late pass for type-3 entities created with no_col, drawn after the map and units.
while ( col < 160 )
        {
        int[] u = getEntity( col );
        if ( (u[3] == 3 && u[12] == 1) && ( ( audioVolume - ( cameraX - u[0] ) ) > -20 &&  ( audioVolume - ( cameraX - u[0] ) ) < ( screenWidth + 20 ) && buttonIndex - (cameraY - u[1]) > -40 && buttonIndex - (cameraY - u[1]) < (screenWidth + 40)) )
                drawUnitStatus( graphics, u, scrollPixelX, scrollPixelY );
        ++col;
            }

// Leaves the clip at the full screen for whatever draws next.
graphics.setClip( 0, 0, screenWidth, screenHeight );
return;
}


/**
 * Slot i uses cmdTitles[2i] for the title, [2i + 1] for the text, costs2[i] for the frame written
 * and bonusSlots[i] for its group, -1 meaning none.
 */
public static final void clearMessageSlots()
{
int index = 0;
for ( index = 0; index < 10; ++index )
{
    cmdTitles[index * 2] = null;
cmdTitles[index * 2 + 1] = null;
costs2[index] = 0;
bonusSlots[index] = -1;
}
return;
}


public static final void logEvent(String text, String title, int group)
{
final int GM = 10;
int l_index = -1;
int oldest = -1;
int index = 0;
int base = 0;
if ( group < 0 )
        {
        for ( index = 0; index < GM; ++index )
                {
                // With a negative group, slots whose own group is negative are freed first and so
                // are reused before grouped ones.
                if ( (bonusSlots[index] < 0) && cmdTitles[index * 2] != null )
                        cmdTitles[index * 2] = null;
                }
        }
for ( index = 0; index < GM; ++index )
        {
        if( (cmdTitles[index * 2] == null) )
                {
                l_index = index;
                break;
                }
        }
// no free slot: reuse the oldest one
if ( l_index < 0 )
        {
        // The slot with the smallest frame stamp is the oldest; ties keep the lowest index.
        oldest = 0x7FFFFFFF;
for ( index = 0; index < GM; ++index )
                {
                if( (ManagerEngine.costs2[index] < oldest) )
                    {
                    oldest = ManagerEngine.costs2[index];
                    l_index = index;
                    }
                }
}
if ( cmdTitles[l_index * 2] == null )
 cmdTitles[l_index * 2] = null;
        base = l_index * 2;
        cmdTitles[base] = title;
// The entry text carries frameTick / 300, e.g. 2 at frame 750.
cmdTitles[base + 1] = new StringBuffer().append( text ).append( " (" ).append( getText( 119 ) ).append( " " ).append( frameTick / 300 ).append( ")" ).toString();
        ManagerEngine.costs2[l_index] = frameTick;
bonusSlots[l_index] = group;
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
(labels[index]) = null;
gameWon =  false;
for ( index = 0; index < 9; ++index )
(cooldownUntil[index]) = -9999;
return;
}


public static final void pushMessage( String message )
{
int index = 0;
if ( (commandScript == null) && (flags2[3] == 1) )
        {
        if ( labels[4] != null )
            SoundPlayer.play( 9 );
        else
            SoundPlayer.play( 8 );
        }
// labels[0] is newest; the shift drops labels[4], which is why the sound above differs when that
// slot is full.
for ( index = 4; index > 0; --index )
    (labels[index]) = labels[index - 1];
labels[0] = message;
// gameWon marks that the list holds messages; pollMessage clears it when the last one is taken.
gameWon =  true;
return;
}


public static final boolean showHintOnce( int hint_id )
{
int type = 0;

type = 0;
// Each known id owns one bit of achievementFlags, so its hint shows once until those flags are
// cleared.
switch ( hint_id )
{
case 418:
 type = 4;
                        break;
case 419:
type = 32;
break;
case 420:
type = 1;
break;
case 421:
type = 2;
break;
case 422:
type = 16;
break;
case 423:
type = 8;
break;
case 184:
type = 64;
break;
default:
type = 0;
break;
}

// An unknown id maps to 0, so this test always passes and its text is pushed on every call.
if ( (achievementFlags & type) == 0 )
        {
        achievementFlags = achievementFlags | type;
pushMessage( getText( hint_id ) );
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
int l_index = -1;
int index = 0;
String message = null;
for ( index = 0; index < 5; ++index )
    {
    if ( labels[index] != null )
        l_index = index;
    }
// Takes the oldest entry, the highest filled index, and returns null when all five are empty.
if ( l_index >= 0 )
        {
        if ( l_index == 0 )
    gameWon =  false;
message = labels[l_index];
(labels[l_index]) = null;
}
return message;
}


public static final void drawMessages( Graphics graphics )
{
int index = 0;
int p_x = 0;
int p_y = 0;
int v_sep = 0;
if ( !gameWon )
        return;
p_x = 5;
// One icon per message along the bottom, 5 pixels above the edge, each shortTable[602] + 2 pixels
// after the last; null entries leave no gap.
p_y = screenHeight - (shortTable[603] + 5);
v_sep = shortTable[602];
byteTable2[60] = 18;
for ( index = 0; index < 5; ++index )
        {
        if ( (labels[index] == null) )
                continue;
        // the newest entry blinks
        if ( (p_x <= (screenWidth - v_sep)) && ( (((frameTick >> 1) & 1 )) == 0 || index > 0 ) )
            {
            spriteX[60] = (short) p_x;
spriteY[60] = (short) p_y;
drawSprite( graphics, 60, 0, 0, 1, 1 );
}
p_x += v_sep + 2;
}
return;
}


public static final boolean advanceEntityState( int[] u )
{
int k = 0;
int n = 0;
int mult = 0;
long seq = 0L;

// The low byte of u[13] selects the bestTimes entry and is then replaced with the next value; the
// upper bits are kept.
seq = bestTimes[(u[13] & 255)];
// mult is -1 unless the top six bits of the timer are set, otherwise its low two bits.
mult = (int) (timers[u[12]] >>> 58 > 0L ? timers[u[12]] & 3L : -1L);
// Selects one byte of seq: bits 24 to 31 for mult -1, and from bit 32 + 8 * mult for 0 to 3.
// Example: mult 1 reads bits 40 to 47.
k = (int) ( (seq >>> (32 + (mult * 8))) & 255);
n = k - 1;
// A zero byte gives n = -1, so the entity is left unchanged and false is returned.
if ( (n < 0) || (n >= 255) )
        return false;
u[13] &= ~255;
u[13] |= (n & 255);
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
int u = 0;
int i = 0;
for ( u = 0; u < 160; ++u )
    {
    resetEntity( entities[u] );
// Restores the identity draw order before any sort.
quantityTable[u] = u;
    }
for ( i = 0; i < pageCount; ++i )
    MapLayer.updateTile( i, false );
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
                if( (entities[quantityTable[i]][1] > entities[quantityTable[(i + 1)]][1]) )
                        {
                        done = 0;
int a_swap = quantityTable[( i + 1 )];
quantityTable[( i + 1 )] = quantityTable[i];
quantityTable[i] = a_swap;
                        }
                }
        }
return;
}


public static final int[] findNearestEntity( int col, int row, int[] u_not, int type, int max_dist )
{
int i = 0;
int[] candidate = null;
int dist = 0;
int mDist = 0x7FFFFFFF;
int c_index = -1;
// A negative max_dist removes the limit; type 0 or below matches any entity with u[3] > 0.
if ( max_dist < 0 )
        max_dist = 0x7FFFFFFF;
        {
        for ( i = 0; i < 160; ++i )
                {
                if( (( candidate = entities[i] ) != u_not) && (candidate[3] > 0) && ((type <= 0) || (type == candidate[3])) && (dist = squaredDistance(col, row, candidate[0], candidate[1]) ) < mDist && (dist <= max_dist) )
                        {
                        mDist = dist;
                        c_index = i;
                        }
                }
        }
// Strict < keeps the lowest index on ties; returns null when nothing qualifies.
return getEntity( c_index );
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
public static final int[] allocateEntity( int t, int c, int r )
{
int[] u = null;
int n_index = -1;
int i_index = -1;
int i = 0;
for ( i = 0; i < 160; ++i )
        {
        if ( entities[i][3] == 0 )
                {
                n_index = i;
break;
                }
            else
            {
            if ( entities[i][3] == 3 )
                i_index = i;
            }
        }
// The last type-3 slot found is reused. A detached array is not in entities, so it is never drawn
// and indexOfEntity gives -1 for it.
if ( n_index < 0 )
    {
    if ( i_index < 0 )
        return new int[30];
u = entities[i_index];
}
else
    u = entities[n_index];
resetEntity( u );
u[3] = t;
u[0] = c;
u[1] = r;
return u;
}


public static final int[] spawnAtTile( int t, int tI )
{
int[] u;
(u = allocateEntity( t, cardData[tI][0] * 24 + 12, cardData[tI][1] * 24 + 12 ))[21] = tI;
return u;
}


public static final int[] createEntity( int h, int s, int f, int ft, int m, int tr, int pt, int sk, int ca, int cd, int pc, boolean no_col )
{
int[] u;
(u = allocateEntity( 3, h, s ))[2] = f;
u[4] = ft;
u[5] = m;
u[6] = tr;
u[7] = pc;
u[8] = cd;
u[9] = pt;
u[10] = sk;
u[11] = ca;
// u[12] set sends the entity to the late drawing pass in renderMap.
u[12] = no_col ? 1 : 0;
return u;
}


public static final void spawnWanderer( int h, int s, int f, int tI )
{
int type = 1 + randomBelow( 3 );
if ( type == 1 )
    createEntity( h + randomBelow( 20 ) - 10, s + randomBelow( 20 ) - 10, f, type, tI, 1, 0, 0, 0, 0, 0, true );
else if ( type == 2 )
    createEntity( h + randomBelow( 20 ) - 10, s + randomBelow( 20 ) - 10, f, type, tI, 1, 0, 0, 0, 0, 0, true );
else if ( type == 3 )
    createEntity( h + randomBelow( 20 ) - 10, s + randomBelow( 20 ) - 10, f, type, tI, 1, 0, 0, 0, 0, 0, true );
return;
}


}
