import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet implements CommandListener
{
    public static int viewWidth;
    public static int viewHeight;

    public static int[][] nearestSlots = new int[4][2];

    public static int score;
    public static int[] events  = new int[70];
    public static int selectedEvent;
    public static int endTime;
    public static boolean buildMode;
    public static boolean[] eventFlags = new boolean[10];
    public static boolean auxFlag;
    public static int maxCount = 0;
    public static int startLoc = -1;
    public static int[] eventSchedule = new int[135];
    public static int cursor;
    public static int gameState;
    public static int offsetX;
    public static boolean cheatsUnlocked = false;
    public static int[][] spawnQueue = new int[6][30];
    public static int[] unitSlots = new int[25];
    public static long[] unitPaths = new long[25];
    public static int spawnQueueCount = 0;
    public static int unitCount = 0;
    public static int gameCounter = 0;
    public static short[] spriteInfo;
    public static boolean eventFlag = false;
    public static int currentKey;
    public static int[] playerUnit;
    public static int[][] allItems = new int[160][30];
    public static int[] slotPositions;
    public static short[][] buildings;
    public static long[] waypoints;
    public static boolean pathFlag = false;
    public static int waypointCount = 0;
    public static short[][] sceneObjects;
    public static int[][] effectSlots = new int[3][4];
    public static int cameraSpeedX = 0;
    public static int cameraSpeedY;
    public static int cameraX;
    public static int cameraY;
    public static int screenOriginX;
    public static int screenOriginY;
    public static int stage;
    public static int[] counters = new int[10];
    public static String[] messages = new String[20];
    public static int[] scores = new int[10];
    public static Graphics graphics;
    public static boolean fastMode;
    public static int frameCount;
    public static byte mode = 0;
    public static String[][] texts = null;
    private static char[] separators = {
        '\n',' ',',','?','-',':',';','/','.','"','!'
    };
    public static final Font[] fonts = new Font[3];
    public static Font currentFont = null;
    public static Image[] sprites = new Image[71];
    public static byte[] spriteFrames = new byte[71];
    public static short[] spriteX = new short[71];
    public static short[] spriteY = new short[71];
    public static int[] cheatBuffers = new int[8];
    public static int cheatIndex;
    public static int lastCheat;
    public static int countdown;
    public static int countdownTicks;
    public static int speedMultiplier = 1;

    /**
     * Returns null when the element's sprite image is not loaded and bIf is false, so callers must
     * check the result. spriteInfo holds 10 shorts per sprite, and field 0 is the image index.
     */
    public static final int[] createObject(int x, int y, int frame, int type, int element, int time, int delay, int offX, int offY, int offXY, boolean bIf) {
        int[] object = null;

        // Solo se crea si el sprite del elemento está cargado, o si se fuerza
        if ((sprites[spriteInfo[sceneObjects[element][3] * 10 + 0]] != null) || bIf)
        {
            object = allocateEntity(4, x, y);
            object[4] = frame;
            object[5] = type;

            object[11] = element;
            object[6] = time;

            object[7] = delay / 1;
            object[8] = offX / 1;

            object[9] = offY / 1;
            object[10] = offXY / 1;
        }

        return object;
    }

    /**
     * dirY holds the horizontal result (1 right, 3 left), and dirX holds the vertical one (0 down,
     * 2 up). -1 comes back only when neither distance passes threshold.
     */
    public static final int chooseDirection(int x1, int y1, int x2, int y2, int threshold, int random) {
        int dirX_dist = x2 - x1;
        int dirY_dist = y2 - y1;
        if (dirX_dist < 0) dirX_dist = -dirX_dist;
        if (dirY_dist < 0) dirY_dist = -dirY_dist;

        int dirY = -1;
        int dirX = -1;

        if (dirX_dist > threshold) {
            if (x2 - x1 > 0) dirY = 1; // Dcha
            else dirY = 3;             // Izda
        }

        if (dirY_dist > threshold) {
            if (y2 - y1 > 0) dirX = 0; // Bajo
            else dirX = 2;             // Arriba
        }

        if (dirY == -1) dirY = dirX;
        if (dirX == -1) dirX = dirY;

        // The random byte is 0..255. With random = 128 each draw passes 127 times in 256, random
        // >= 255 never passes, and a negative random always returns the horizontal result.
        if ((randomPositive() & 0xFF) > random) return dirY; // Devolver horizontal
        if ((randomPositive() & 0xFF) > random) return dirX; // Devolver vertical

        // Si no, el eje con mayor distancia
        if (dirX_dist > dirY_dist) {
            return dirY;
        }
        else {
            return dirX;
        }
    } // end chooseDirection


    /**
     * Pixel coordinates are turned into 24-pixel tile indices, and each test samples a tile centre
     * (index * 24 + 12). Points in the same tile pass with no test at all.
     */
    public static final boolean isPathClear(int x1, int y1, int x2, int y2, int[] elemObj) {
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
            if (!isTilePassable(delStartTileX * 24 + 12, (delStartTileY + i) * 24 + 12, elemObj)) {
                canMoveX1Y1toX2 = false;
            }

            if (!isTilePassable(delEndTileX * 24 + 12, (delEndTileY - i) * 24 + 12, elemObj)) {
                canMoveX2Y2toX1 = false;
            }
        }

        // Sigo horizontalmente después
        for (i=0; i < (delEndTileX - delStartTileX); i++) {
            if (!isTilePassable((delStartTileX + i) * 24 + 12, delStartTileY * 24 + 12, elemObj)) {
                canMoveX1Y1toX2 = false;
            }

            if (!isTilePassable((delEndTileX - i) * 24 + 12, delEndTileY * 24 + 12, elemObj)) {
                canMoveX2Y2toX1 = false;
            }
        }

        return (canMoveX1Y1toX2 && canMoveX2Y2toX1);
    } // end isPathClear


    public static final long computePath(int xStart, int yStart, int objIndex, int[] elemObj) {
        return GameScreen.findPath(xStart, yStart, buildings[objIndex][0], buildings[objIndex][1], elemObj);
    } // end computePath


    public static final boolean updatePath(int[] pE, boolean bSearch) {
        int qTile;

        // A path is finished when unitPaths for the unit's slot (pE[12]) is 0 or -1, or when byte
        // 0 of pE[13] equals byte 3.
        if (!((unitPaths[pE[12]] == 0) || (unitPaths[pE[12]] == -1) || (((pE[13] & 0xFF) == ((pE[13] >> 24) & 0xFF))))) { // Hay camino. Seguirlo
            if (advanceEntityState(pE)) {
                decrementCounter(pE);
            }
            else { // El personaje ha acabado su camino
                unitPaths[pE[12]] = 0;
            }
        }
        else if (bSearch) { // Buscar camino a un punto al azar
            qTile = randomBelow(waypointCount);
            // Each waypoint packs its target tile: x in bits 24-31 and y in bits 16-23.
            unitPaths[pE[12]] = GameScreen.findPath(pE[0], pE[1], ((int)((waypoints[qTile] >>> 24) & 0xFF)), ((int)((waypoints[qTile] >>> 16) & 0xFF)), pE);
            if (unitPaths[pE[12]] != 0) return true;
        }
        else {
            unitPaths[pE[12]] = 0; // No hay camino. No hacer nada.
        }

        // True only when a new non-zero path was just found.
        return false;
    } // end updatePath


    public static final void bonusEvt4(int qNSEvt) {
        buildings[qNSEvt][2] = 8;
        buildings[qNSEvt][6] = 7;
        startLoc = events[selectedEvent * 7 + 6];
        // For a building other than the player's, the camera is queued to the building's pixel
        // position and then back to the player. The two queueAction calls must stay in this order.
        if (qNSEvt != playerUnit[21]) {
            GameScreen.clearMessage(0);
            GameScreen.clearMessage(1);

            cameraSpeedX = 0;
            cameraSpeedY = 0;
            queueAction(1, buildings[qNSEvt][0] * 24, buildings[qNSEvt][1] * 24, 0);
            queueAction(0, indexOfEntity(playerUnit), 0, 0);
            updateCamera();
        } // end if
    } // end bonusEvt4


    public static final void bonusEvt3(int qNSEvt) {
        buildings[qNSEvt][2] = 8;
        buildings[qNSEvt][6] = 1;
    } // end bonusEvt3

    public static final boolean isBuildingAvailable(int qTile, int qObj) {
        boolean canBuild = false;

        if (buildMode) {
            // Events are 7 ints each, so the 70 ints hold 10 events to match eventFlags. Bit 4 of
            // the scene object's field 5 must also be set.
            canBuild = ((selectedEvent >= 0) && (events[selectedEvent*7 + 0] > 0) && (events[selectedEvent*7 + 6] >= 0) &&
                    (events[selectedEvent*7 + 0] == qTile) && eventFlags[selectedEvent]);

            if (canBuild && (((sceneObjects[qObj][5] >> 4) & 1) == 1)) {
                return true;
            }
            else return false;
        }
        else {
            return false;
        }
    } // end isBuildingAvailable


    /**
     * Crea al azar el objeto de la escena indicado
     * @param qTile_cfaTile índice del edificio
     * @param timerQTile índice del objeto de la escena
     */
    public static final void updateQueueTile(int qTile_cfaTile, int timerQTile) {
        // Only building 8 spawns, and only for scene objects whose field 10 is 100, while building
        // 8's field 5 is positive, and then on a coin flip. Bit 0 of the object's field 5 becomes
        // the time argument.
        if ((qTile_cfaTile == 8) && (sceneObjects[timerQTile][10] == 100) && (buildings[qTile_cfaTile][5] > 0) && (randomBelow(2) == 0)) {
            createObject(sceneObjects[timerQTile][0], sceneObjects[timerQTile][1], sceneObjects[timerQTile][3], sceneObjects[timerQTile][4], timerQTile,
                    sceneObjects[timerQTile][5] & 1, sceneObjects[timerQTile][6], sceneObjects[timerQTile][7], sceneObjects[timerQTile][8], sceneObjects[timerQTile][9], false);
        }
    } // end updateQueueTile

    /**
     * A player unit is refused while it is not in state 82 and is one of the four entities in
     * fields 2-5 of the selected event. This requires selectedEvent >= 0 whenever unit is
     * playerUnit.
     */
    public static final boolean isCommandable(int[] unit) {
        if (unit == playerUnit && (unit[15] & 0x7fffffff) != 82 && (entityAt(events[selectedEvent * 7 + 2]) == unit || entityAt(events[selectedEvent * 7 + 3]) == unit
                || entityAt(events[selectedEvent * 7 + 4]) == unit || entityAt(events[selectedEvent * 7 + 5]) == unit)) {
            // The warning is shown only when the low 7 bits of field 11 are below 20.
            if ((unit[11] >> 0 & 0x7f) < 20) {
                GameScreen.showMessage(getText(306), 30, 0, 2, 0);
                playEffect(422);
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
    public static final void refreshSlots() {
        int objStat;

        // Slot 0 is skipped.
        for (int q=1; q<25; q++) {
            objStat = unitSlots[q];
            if (objStat>=0){
                GameScreen.resetUnit(allItems[objStat], false);
            }
        }
    }

    /**
     * Quita un elemento de la cola de aparición
     * @param qItem posición del elemento en la cola
     */
    private static final void removeSlot(int qItem) {
        int i, j;
        if (spawnQueueCount > 0) {
            // Copiar items hacia abajo
            if (qItem < spawnQueueCount - 1) {
                for (i=qItem; i<(spawnQueue.length - 2); i++) {
                    for (j = 0; j< 30; j++) {
                        spawnQueue[i][j] = spawnQueue[i + 1][j];
                    }
                }

                // Vaciar el último
                resetEntity(spawnQueue[spawnQueue.length - 1]);
            }

            spawnQueueCount--;

            // Vaciar los que quedan libres
            for (i=spawnQueueCount; i<spawnQueue.length; i++) {
                resetEntity(spawnQueue[i]);
            }
        }
    }

    /**
     * Libera la unidad que ocupa un slot
     * @param qSlot slot cuya unidad se desactiva
     */
    public static final void releaseSlot(int qSlot) {
        if (unitSlots[qSlot] > 0) {
            resetEntity(allItems[unitSlots[qSlot]]);
            // -1 marks the slot free for spawnFromQueue.
            unitSlots[qSlot] = -1;
            unitCount--;
        }
    }

    /**
     * Saca una unidad de la cola de aparición y la coloca en el primer edificio
     * @param qItem posición en la cola
     */
    public static final int[] spawnFromQueue(int qItem) {
        // The 30-int queue row is copied before removeSlot shifts the queue, so the new entity
        // keeps its own data.
        int[] object = allocateEntity(0,0,0);
        int i;
        int speedAW;
        int rndAndWPN;
        int rndGetAPW;

        // Copia de datos
        System.arraycopy(spawnQueue[qItem], 0, object, 0, 30);

        // The unit appears at the centre of building 0's tile, since tile coordinates are times 24
        // plus 12.
        object[0] = (buildings[0][0] * 24 + 12);
        object[1] = (buildings[0][1] * 24 + 12);

        object[21] = 0;

        speedAW =    70 + randomBelow(20);
        // The mask 0xC07FFFFF clears bits 23-29 only. Each random value is masked to 7 bits so it
        // cannot spill into neighbouring fields.
        object[10] &= 0xC07FFFFF;
        object[10] |= (speedAW & 0x7F) << 23;

        rndAndWPN = 40 + randomBelow(30);
        object[11] &= ~0x7F;
        object[11] |= (rndAndWPN & 0x7F) << 0;

        rndGetAPW = 80 + randomBelow(20);
        object[9] &= ~0xFE000;
        object[9] |= (rndGetAPW & 0x7F) << 13;

        object[17] = -1;
        object[18] = -1;
        object[19] = -1;

        // Takes the first free slot, where free is -1, and stores the slot index back in
        // object[12].
        for (i=0; i<25; i++) {
            if (unitSlots[i] == -1) {
                unitSlots[i] = indexOfEntity(object);
                object[12] = i;
                break;
            }
        }

        unitCount++;

        removeSlot(qItem);

        GameScreen.resetUnit(object, false);
        return object;
    }

    /**
     * Actualiza los tres valores de la unidad con el paso de los fotogramas
     */
    public static final void updatePosition(int[] pE, int iIncr, int iIncrSpd, int iIncrDffPrcnt) {
        // Frame 0 counts as a multiple of 40 and 50, so the periodic steps also run on the first
        // frame.
        if ((frameCount % 40) == 0) iIncr--;

        // This tests iIncr after the periodic decrement. Below 10 the third value drops on every
        // call instead of every 50 frames.
        if (iIncr < 10) {
            iIncrDffPrcnt--;
        }
        else {
            if ((frameCount % 50) == 0) {
                iIncrDffPrcnt--;
            }
        }

        // The player unit always gains the speed step, whatever its third value.
        if ((iIncrDffPrcnt >= 30) || (pE == playerUnit))  {
            if ((frameCount % 40) == 0) iIncrSpd++;
        }

        // Clamping to 0..100, or 0..105 for the speed, keeps each value within its 7-bit field.
        iIncr = (iIncr > 0)?iIncr:0;
        iIncr = (100 < iIncr)?100:iIncr;
        pE[9] &= ~0xFE000;
        pE[9] |= (iIncr & 0x7F) << 13;

        iIncrSpd = (iIncrSpd > 0)?iIncrSpd:0;
        iIncrSpd = (105 < iIncrSpd)?105:iIncrSpd;
        pE[11] &= ~0x7F;
        pE[11] |= (iIncrSpd & 0x7F) << 0;

        iIncrDffPrcnt = (iIncrDffPrcnt > 0)?iIncrDffPrcnt:0;
        iIncrDffPrcnt = (100 < iIncrDffPrcnt)?100:iIncrDffPrcnt;
        pE[10] &= 0xC07FFFFF;
        pE[10] |= (iIncrDffPrcnt & 0x7F) << 23;
    }


    /**
     * Dibuja los indicadores asociados a un objeto
     */
    public static final void drawEvtExx(Graphics g, int[] bTFrRespawn) {
        int spAnim;

        // Descartar si se encuentra fuera de la pantalla
        if ((bTFrRespawn == null) || ((screenOriginX - (cameraX - bTFrRespawn[0])) < -20) || ((screenOriginX - (cameraX - bTFrRespawn[0])) > (viewWidth + 20))) return;

        spAnim = bTFrRespawn[6];

        switch (bTFrRespawn[15] & 0x7FFFFFFF) {
            case 2:
                if (bTFrRespawn[20] != 0 && bTFrRespawn[20] != 6) {
                    spriteFrames[spAnim] = 0;
                    // The second int of each slotPositions pair packs x in its high 16 bits and y
                    // in its low 16 bits.
                    spriteX[spAnim] = (short)(screenOriginX - (cameraX - (short)(slotPositions[bTFrRespawn[18] * 2 + 1] >>> 16)));
                    spriteY[spAnim] = (short)(screenOriginY - (cameraY - (short)(slotPositions[bTFrRespawn[18] * 2 + 1] & 0xFFFF)));
                    drawSprite(g, spAnim, 0, 0, 1, 1);
                    return;
                }
                break;
            case 10:
                spriteFrames[60] = 38;
                // |frameCount % 16 - 8| is a 16-frame bounce: 8 at frame 0, 0 at frame 8 and 7 at
                // frame 15. spriteInfo[602] and [603] are fields 2 and 3 of sprite 60's 10-short
                // record.
                spriteX[60] = (short)(screenOriginX - (cameraX - (bTFrRespawn[0] - spriteInfo[602] / 2 + ((((frameCount % 16) - 8) < 0)?-((frameCount % 16) - 8):((frameCount % 16) - 8)))));
                spriteY[60] = (short)(screenOriginY - (cameraY - (bTFrRespawn[1] - spriteInfo[bTFrRespawn[8]*10 + 3] * 2)));
                drawSprite(g, 60, 0, 0, 1, 1);
                // sigue en el caso 5
            case 5:
                for (int q=0; q<4; q++) {
                    short[] slotObj;
                    // nearestSlots rows pair a slot id, compared with field 18, with a
                    // sceneObjects index.
                    if ((nearestSlots[q][0] == bTFrRespawn[18]) && ((slotObj = sceneObjects[nearestSlots[q][1]]) != null)) {
                        spriteFrames[42] = 3;
                        spriteX[42] = (short)(screenOriginX - (cameraX - slotObj[0]));
                        spriteY[42] = (short)(screenOriginY - (cameraY - slotObj[1]));
                        drawSprite(g, 42, 0, 0, 1, 1);

                        spriteFrames[spAnim] = 0;
                        spriteX[spAnim] = (short)(screenOriginX - (cameraX - slotObj[0]));
                        spriteY[spAnim] = (short)(screenOriginY - (cameraY - (slotObj[1] - 40)));
                        drawSprite(g, spAnim, 0, 0, 1, 1);

                        spriteFrames[60] = 76;
                        spriteX[60] = (short)(screenOriginX - (cameraX - (slotObj[0] + ((((frameCount % 16) - 8) < 0)?-((frameCount % 16) - 8):((frameCount % 16) - 8)))));
                        spriteY[60] = (short)(screenOriginY - (cameraY - (slotObj[1] - 80)));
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
    public static final void drawEvtRate(Graphics g, int[] object, int offX, int offY) {
        int dX    = screenOriginX - (cameraX - object[0]);
        int dY    = screenOriginY - (cameraY - object[1]);
        int altUnt = object[2];
        int dXY = object[5];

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
                    if (buildMode && selectedEvent >= 0 && eventFlags[selectedEvent] && (object[15] & 0x7FFFFFFF) == 82) {
                        selected = true;
                        if ((object[15] & 0x7FFFFFFF) == 82) {
                            blinkShift = 0;
                        }
                    }
                    // Icono de estado sobre la unidad
                    if (((frameCount >> blinkShift) & 1) == 0 && selected && playerUnit != object) {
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
                        spriteX[60] = (short)(dX - spriteInfo[602] / 2);
                        spriteY[60] = (short)(dY - spriteInfo[(object[5] >> 0 & 0xFFFF) * 10 + 3] + altUnt - spriteInfo[603] * 2);
                        drawSprite(g, 60, 0, 0, 1, 1);
                    }
                }
                break;
            case 3:
                spriteFrames[object[4]] = (byte)object[7];
                spriteX[object[4]] = (short)dX;
                spriteY[object[4]] = (short)(dY + altUnt);
                drawSprite(g, object[4], 0, 0, 1, 1);
                return;
            case 4:
                spriteFrames[object[4]] = (byte)dXY;
                spriteX[object[4]] = (short)dX;
                spriteY[object[4]] = (short)dY;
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
            spriteX[bodySprite] = (short)dX;
            spriteY[bodySprite] = (short)(dY + altUnt);
            if (extraSprite > 0 && extraSprite >= 0 && extraSprite < 71) {
                spriteFrames[extraSprite] = (byte)(facing + step * 4);
                spriteX[extraSprite] = (short)dX;
                spriteY[extraSprite] = (short)(dY + altUnt);
            }
            short bodyHeight = spriteInfo[bodySprite * 10 + 3];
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
            spriteX[topSprite] = (short)(dX + shiftX);
            spriteY[topSprite] = (short)(dY - bodyHeight + shiftY + altUnt);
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
    } // end drawEvtRate


    /**
     * Acumula las teclas pulsadas y comprueba si forman algún código especial
     * @param tecla tecla a procesar
     */
    public static final void handleKey(int tecla) {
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
            switch (tecla) {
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
                    gameCounter = 0;
                    gameState = 95;
                    break;
                case -751754928: triggerEvent(1); break;
                case -751754927: triggerEvent(2); break;
                case -751754926: triggerEvent(3); break;
                case -751754925: triggerEvent(4); break;
                case -751754924: triggerEvent(5); break;
                case -751754923: triggerEvent(6); break;
                case -751754922: triggerEvent(7); break;
                case -751754921: triggerEvent(8); break;
                case -751672733:
                    for (int q = 0; q < 25; q++) {
                        int[] unit;
                        if ((unit = entityAt(unitSlots[q])) != null) {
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
                        if ((unit = entityAt(unitSlots[q])) != null) {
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
                        eventSchedule[0 + q * 27] = randomBelow(70) + 15;
                        eventSchedule[1 + q * 27] = nextType();
                        eventSchedule[2 + q * 27] = 8;
                        int used = randomBelow(9) + 1;
                        for (int n = 0; n < 10; n++) {
                            if (n >= used) {
                                eventSchedule[7 + (0 + n * 2) + q * 27] = -1;
                            } else {
                                eventSchedule[7 + (0 + n * 2) + q * 27] = randomBelow(10);
                            }
                            eventSchedule[7 + (1 + n * 2) + q * 27] = randomBelow(30) - 15 + eventSchedule[0 + q * 27];
                        }
                    }
                    break;
                case -751476458:
                    cheatsUnlocked = true;
                    gameState = 99;
                    break;
                case -751418556:
                    for (int q = 0; q < 25; q++) {
                        int[] unit;
                        if ((unit = entityAt(unitSlots[q])) != null) {
                            // This writes bits 0-6 of field 10, bits 20-26 of field 9 and bits
                            // 14-20 of field 11. These are other packed fields than the ones in
                            // updatePosition.
                            unit[10] &= ~0x7F;
                            unit[10] |= 0x50;
                            unit[9] &= 0xF80FFFFF;
                            unit[9] |= 80 << 20;
                            unit[11] &= ~0x1FC000;
                            unit[11] |= 80 << 14;
                            for (int n = 0; n < 10; n++) {
                                GameScreen.setSkill(unit, n, 79 + randomBelow(20));
                            }
                        }
                    }
                    break;
                case -751413930:
                    for (int q = 0; q < buildings.length; q++) {
                        if (buildings[q][5] == 0) {
                            buildings[q][2] = 1;
                            buildings[q][4] = 0;
                            buildings[q][5] = 1;
                            GameScreen.resetBuilding(q, false);
                        }
                    }
                    break;
                case -751406489:
                    endStage();
                    break;
                case -550301341:
                    addCash(1999999);
                    break;
                case -550279648: speedMultiplier = 1; break;
                case -550279647: speedMultiplier = 2; break;
                case -550279646: speedMultiplier = 3; break;
                case -550279645: speedMultiplier = 4; break;
                case -550279644: speedMultiplier = 5; break;
                case -550279643: speedMultiplier = 8; break;
                case -550279642: speedMultiplier = 16; break;
                case -550279641: speedMultiplier = 32; break;
                case -550279640: speedMultiplier = 64; break;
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
    } // end handleKey


    /**
     * Reinicia la cuenta atrás
     */
    public static final void resetTimer() {
        // The countdown restarts at 1000 and its tick counter at 0.
        countdown = 1000;
        countdownTicks = 0;
    }
}
