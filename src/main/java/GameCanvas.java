/*
 * Runs a unit-and-room simulation on a tile map and also serves as the full-screen canvas whose
 * own thread drives the frame loop. The static methods read and write ManagerEngine's shared
 * static arrays. loadLevel must fill the map, joints, cards, path nodes, records and slots before
 * resetStates, rebuildRoom, findPath or the slot methods run, because those arrays are sized and
 * allocated only there. assignTask, findFreeSlot and reserveSlot plan unit tasks, and updateUnits,
 * updatePlayer and moveUnit advance units each tick. handleCommand turns numeric commands into
 * purchases, sales, hires and task orders. Units are int arrays read at fixed indices: position in
 * c[0] and c[1], kind in c[3], phase in c[4], current card in c[21], and priority in c[15] with a
 * lock in its bit 31.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCn implements Runnable {

	/**
	 * Set by findPath when the unit's priority is 82, then read by searchPath to pick the door
	 * rule that favours cards in state 7; both live in one static so findPath is synchronized.
	 */
	public static boolean pursuing;
	/**
	 * Set by the constructor and shared by every instance; paint, the key handlers and the run
	 * loop all forward to it.
	 */
	private static ManagerEngine engine;
	/**
	 * Milliseconds left before pendingCommand fires. The run loop subtracts each frame's measured
	 * time, and while the value is positive a key press cuts it to 1 and key releases are dropped.
	 */
	private int commandDelay;
	/**
	 * With bit 0x400 set, the low 10 bits are passed to showScreenWithFlag as a screen id;
	 * otherwise the whole value goes to ManagerEngine.handleCommand.
	 */
	private int pendingCommand;
	/**
	 * Forwarded with the screen id when a pending command with bit 0x400 fires.
	 */
	private boolean pendingFullLoad;
	/**
	 * The loop repeats only while this is true; showNotify clears it so that the thread it starts
	 * next replaces the old one.
	 */
	public static boolean running;
	/**
	 * Holds the wall-clock time taken after each frame's repaint, and -1 before the first frame.
	 */
	public static long frameEndTime = -1;
	/**
	 * Starts at 0, so on the first frame usedTime is the whole clock value: the loop does not
	 * sleep and commandDelay is not reduced, because the value is far above 1000.
	 */
	private long lastFrameTime;
	/**
	 * The only thread allowed to keep looping in run; a new start replaces it, and an older thread
	 * stops at its next loop check.
	 */
	private static Thread gameThread = null;
	public static boolean inGame = false;
	/**
	 * Ring of the last three pressed key codes, where 0 marks an empty entry; KEYPRESSED sends a
	 * release for any code it overwrites.
	 */
	private int[] keyHistory = new int[3];
	/**
	 * Index of the ring entry written last; KEYPRESSED advances it modulo 3 before writing.
	 */
	private int keyHistoryIndex = 0;

	/**
	 * Hides the given message slot, because drawMessages skips slots whose counter is negative.
	 */
	public static final void clearMessage(int slot) {
		ManagerEngine.messageTicks[slot] = -1;
	}

	/**
	 * Fills the given message slot; only slots 0 and 1 exist and other values are ignored. ticks is the
	 * number of draws the text stays visible, icons the number of icons drawn under it, and font an
	 * index into ManagerEngine.fonts.
	 */
	public static final void showMessage(String str, int ticks, int icons, int font,
			int slot) {
		if (slot > 1)
			return;
		ManagerEngine.messageTicks[slot] = ticks;
		ManagerEngine.messageIcons[slot] = icons;
		ManagerEngine.messages[slot] = str;
		ManagerEngine.messageFonts[slot] = font;
	}

	/**
	 * Draws message slots 0 and 1 stacked, and counts each one down on every draw in which it is
	 * shown.
	 */
	public static final void drawMessages(Graphics g) {
		for (int a = 0; a < 2; a++) {
			// A slot is drawn while its counter is 0 or more, and each draw lowers it by one, so a
			// counter set to 20 is shown 21 times.
			if (ManagerEngine.messageTicks[a] < 0 || ManagerEngine.messages[a] == null)
				continue;
			// While input is locked, neither slot is drawn or counted down, so messages keep their
			// remaining time across a pause.
			if (ManagerEngine.inputLocked)
				continue;
			// Slot 0 sits at 3/5 of the screen height and slot 1 one row lower, the row being the
			// icon height plus the font height plus 4. For slot 1, g.getFont() still returns the
			// font that slot 0 set on g.
			int y = ManagerEngine.screenHeight / 5 * 3
					+ (ManagerEngine.spriteTable[582] + g.getFont().getHeight() + 4) * a;
			ManagerEngine.outlineText = true;
			g.setFont(ManagerEngine.fonts[ManagerEngine.messageFonts[a]]);
			// The clip is reset to the whole screen so that a clip left by earlier drawing cannot
			// cut the text.
			g.setClip(0, 0, ManagerEngine.screenWidth, ManagerEngine.screenHeight);

			// The text is centred between x = 10 and screenWidth - 10 in colour 0xfcff00, on one
			// font-height line starting at y.
			ManagerEngine.drawScrollingText(g, ManagerEngine.messages[a],
					10, ManagerEngine.screenWidth - 10, y, y
							+ g.getFont().getHeight(), 0xfcff00, true, Graphics.HCENTER);
			ManagerEngine.messageTicks[a]--;

			// halfWidth is half the width of the icon row. With icons 10 px wide and 3 icons it is
			// 10*1 + 5*1 = 15, and with 2 icons it is 10.
			if (ManagerEngine.messageIcons[a] > 0) {
				int halfWidth = ManagerEngine.spriteTable[582]
						* (ManagerEngine.messageIcons[a] / 2)
						+ (ManagerEngine.spriteTable[582] / 2)
						* (ManagerEngine.messageIcons[a] & 1);

				// Walks icon centres across the row. With width 10 and 3 icons, x takes w/2-10,
				// w/2 and w/2+10, so the left edges are w/2-15, w/2-5 and w/2+5, which centres the
				// row; with 2 icons the left edges are w/2-10 and w/2.
				for (int x = ManagerEngine.screenWidth / 2 - halfWidth
						+ ManagerEngine.spriteTable[582] / 2; x < ManagerEngine.screenWidth
						/ 2 + halfWidth + 1; x += ManagerEngine.spriteTable[582]) {

					ManagerEngine.spriteFrames[58] = 0;
					ManagerEngine.spriteX[58] = (short) ((x - ManagerEngine.spriteTable[582] / 2) );
					ManagerEngine.spriteY[58] = (short) (y + g.getFont().getHeight());
					ManagerEngine.drawSprite(g, 58, 0, 0, 1, 1);
				}

			}
		}
	}

	/**
	 * Sets every card's state (column 2) and level (column 5) to 0, then puts cards 0, 1 and 7 at
	 * state 1 and level 1. It needs cardCount above 7 and needs loadLevel to have run.
	 */
	public static final void resetStates() {
		for (int a = 0; a < ManagerEngine.cardCount; a++) {
			ManagerEngine.cardData[a][2] = 0;
			ManagerEngine.cardData[a][5] = 0;

		}

		// State 1 is the working state: assignTask, findFreeSlot and isPassable treat only cards
		// in state 1 as open for normal use.
		ManagerEngine.cardData[0][2] = 1;
		ManagerEngine.cardData[0][5] = 1;

		ManagerEngine.cardData[1][2] = 1;
		ManagerEngine.cardData[1][5] = 1;

		ManagerEngine.cardData[7][2] = 1;
		ManagerEngine.cardData[7][5] = 1;

		// Must run after all states and levels are set, since rebuildRoom reads the card level.
		for (int a = 0; a < ManagerEngine.cardCount; a++)
			rebuildRoom(a, false);

	}

	/**
	 * Only writes state 9 to the card. The card thereby leaves state 1, so assignTask rejects it
	 * and findFreeSlot returns -2 for its slots.
	 */
	public static final void queueSale(int room) {

		ManagerEngine.cardData[room][2] = 9;

	}

	/**
	 * Writes state 3, so the card stops counting as open (state 1) for assignTask, findFreeSlot
	 * and door checks.
	 */
	public static final void queueUpgrade(int room) {

		ManagerEngine.cardData[room][2] = 3;

	}


	/**
	 * Writes state 5, which likewise takes the card out of state 1.
	 */
	public static final void queueDowngrade(int room) {

		ManagerEngine.cardData[room][2] = 5;

	}

	/**
	 * Rebuilds the entities of card room. Kind-4 entities whose record points at card room (record
	 * column 10) are removed first, so calling this twice does not duplicate them.
	 */
	public static final void rebuildRoom(int room, boolean isNew) {
		// Entity column 3 is the kind and column 11 indexes cardRecords; kind-4 entities created
		// from this card's records are the ones cleared.
		int entityIndex;
		for (entityIndex = 0; entityIndex < 160; entityIndex++)

			if (ManagerEngine.entities[entityIndex][3] == 4)

				if (ManagerEngine.cardRecords[ManagerEngine.entities[entityIndex][11]][10] == room)

					ManagerEngine.resetEntity(ManagerEngine.entities[entityIndex]);

		// A record is created when the card level is above 0 and either bit "level" of record
		// column 5 is set or isSceneProp allows it. Example: column 5 = 5 (binary 101) and
		// level 2 test bit 2, which is 1, so the record is created; level 1 tests bit 1, which is
		// 0. Bit 0 of the same column is passed on as a separate argument.
		for (int record = 0; record < ManagerEngine.cardRecordCount; record++) {

			if (ManagerEngine.cardRecords[record][10] == room)

				if (ManagerEngine.cardData[room][5] > 0) {

					if (((ManagerEngine.cardRecords[record][5] >> ManagerEngine.cardData[room][5]) & 1) == 1

					|| ManagerEngine.isSceneProp(room, record))

						ManagerEngine.createObject(
								ManagerEngine.cardRecords[record][0],
								ManagerEngine.cardRecords[record][1],
								ManagerEngine.cardRecords[record][3],
								ManagerEngine.cardRecords[record][4],

								record, ManagerEngine.cardRecords[record][5] & 1,

								ManagerEngine.cardRecords[record][6],
								ManagerEngine.cardRecords[record][7],
								ManagerEngine.cardRecords[record][8],
								ManagerEngine.cardRecords[record][9], false);
				}
			/**
			 * Called for every record, including records of other cards and cards at level 0; the
			 * card and the record index are both passed on.
			 */
			ManagerEngine.spawnRandomProp(room, record);
		}

	}

	/**
	 * Returns whether unit c may stand on tile (locX, locY). Only door tiles can block: a tile
	 * whose low 4 bits equal 3 is a door, and every other tile returns true.
	 */
	public static final boolean isPassable(int locX, int locY, int[] c) {
		if (((ManagerEngine.tileMap[locY * ManagerEngine.mapWidth + locX] & 15) == 3)) {

			// Bits 4-10 of a door tile index jointTable, so a tile value of 0x53 is a door with
			// joint entry 5.
			int entry = (ManagerEngine.tileMap[locY * ManagerEngine.mapWidth+ locX] >> 4) & 127;

			// Bits 12-15 and 8-11 of a joint entry name the two cards it connects; the door is
			// open when both cards are in state 1.
			if (ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 12) & 15][2] != 1

					|| ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 8) & 15][2] != 1) {

				// A unit on priority 82 may pass when either card is in state 7. Any other unit
				// may pass only while its current card c[21] is not in state 1.
				if ((c[15] & 0x7fffffff) == 82) {

					if (ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 12) & 15][2] != 7

							&& ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 8) & 15][2] != 7)

						return false;

					else
						return true;
				} else if (ManagerEngine.cardData[c[21]][2] != 1)

					return true;

				else
					return false;

			}

		}

		return true;
	}

	/**
	 * Finds the first moves from the node at tile (locX, locY) toward the node at tile (goalX, goalY);
	 * node positions sit in bits 16-31 of pathNodes as x<<8 | y. It returns 0 when both tiles map
	 * to the same node or neither is a node, and -1 when the fallback start equals the goal.
	 * Otherwise it returns the searchPath encoding. It is synchronized because the visit table and
	 * pursuing are static and shared with searchPath.
	 */
	public static final synchronized long findPath(int locX, int locY, int goalX, int goalY, int[] c) {

		// -1 marks "no node on this tile" for both ends.
		int toNode = -1;
		int fromNode = -1;
		// Clearing nodeDepth makes searchPath treat every node as unvisited; a stale table would
		// prune routes left over from an earlier search.
		for (int b = 0; b < ManagerEngine.pathNodeCount; b++)
			ManagerEngine.nodeDepth[b] = 0;

		for (int node = 0; node < ManagerEngine.pathNodeCount; node++) {
			// Compares against the packed tile position; tile (3, 7) is 0x0307.
			if (((int) (ManagerEngine.pathNodes[node] >>> 16) & 65535) == ((locX << 8) | (locY)))

				fromNode = node;

			if (((int) (ManagerEngine.pathNodes[node] >>> 16) & 65535) == ((goalX << 8) | (goalY)))

				toNode = node;
		}

		if (fromNode != toNode) {
			// When the unit is not on a node tile, the start becomes the nearest node whose centre
			// is in straight, clear view of the unit's pixel position and whose tile passes
			// isPassable.
			if (fromNode == -1) {
				int nearestNode = -1;
				int nearestDist = 9999999;
				for (int node = 0; node < ManagerEngine.pathNodeCount; node++) {

					// A node's pixel centre is tile * 24 + 12, so tile column 3 gives x = 84.
					int dist = ManagerEngine.squaredDistance((int) ((ManagerEngine.pathNodes[node] >>> 24) & 0xFF) * 24 + 12,

					(int) ((ManagerEngine.pathNodes[node] >>> 16) & 0xFF) * 24 + 12, c[0], c[1]);

					if (dist < nearestDist && ManagerEngine.isPathClear(

					(int) ((ManagerEngine.pathNodes[node] >>> 24) & 0xFF) * 24 + 12,

					(int) ((ManagerEngine.pathNodes[node] >>> 16) & 0xFF) * 24 + 12,

					c[0], c[1], c) && isPassable(

					(int) ((ManagerEngine.pathNodes[node] >>> 24) & 0xFF),

					(int) ((ManagerEngine.pathNodes[node] >>> 16) & 0xFF), c)) {

						nearestDist = dist;

						nearestNode = node;

					}
				}

				// If no node qualifies, fromNode stays -1 and searchPath below returns 0, because
				// it rejects negative nodes.
				if (nearestNode >= 0)

					fromNode = nearestNode;
			}

			// The start node goes into c[13] bits 0-7 and the goal into bits 24-31. A -1 is stored
			// as 255, which updateUnits reads back as no node.
			c[13] &= ~0xFF;
			c[13] |= (fromNode & 0xFF);

			c[13] &= ~(0xFF << 24);
			c[13] |= ((toNode & 0xFF) << 24);

			// The fallback may choose the goal node itself, which gives -1.
			if (fromNode != toNode) {
				pursuing = ((c[15] & 0x7fffffff) == 82);
				// Searches at most 30 levels from the start, with no previous node, length 0, and
				// the unit's current card as the zone for the door test.
				return searchPath(fromNode, toNode, 29, -1, 0, c[21]);
			} else
				return -1;

		} else
			return 0;

	}

	/**
	 * Depth-limited recursive search that tries the four links in a random rotation, so equal
	 * routes vary. Bits 32+8n of a node hold the index+1 of the neighbour in direction n, with 0
	 * meaning none. The result packs the step count in bits 58-63 and two bits per move from bit 0
	 * upward, first move lowest. A result of 0 means no route within depthLeft levels.
	 */
	public static final long searchPath(
			int node,
			int goalNode,
			int depthLeft,
			int prevNode,
			int length,
			int zone) {

		// 0 means no route has been found through this node yet.
		long bestRoute = 0;
		if (depthLeft >= 0 && node >= 0 && node < ManagerEngine.pathNodeCount) {

			// A neighbour is entered only if its depth is 0 (unseen) or was reached at a greater
			// length, so a longer revisit never repeats work.
			ManagerEngine.nodeDepth[node] = (byte) length;
			int firstDir = ManagerEngine.randomBelow(4);
			for (int dirIndex = firstDir; dirIndex < firstDir + 4; dirIndex++) {

				int n = dirIndex & 3;

				int connectedNode = (int) ((ManagerEngine.pathNodes[node] >>> (32 + n * 8)) & 0xff) - 1;

				// Skipping the node just left stops the search from stepping straight back.
				if (connectedNode < 0 || connectedNode >= ManagerEngine.pathNodeCount || connectedNode == prevNode)

					continue;

				// node type 1 is a door: check whether it may be passed
				if (((int) (ManagerEngine.pathNodes[connectedNode] & 0xff)) == 1) {
					// For a door node (type 1 in bits 0-7), bits 8-15 hold the joint index used in
					// the card tests.
					int entry = (int) (ManagerEngine.pathNodes[connectedNode] >>> 8 & 0xff);

					if ((ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 12) & 15][2] != 1

							|| ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 8) & 15][2] != 1)) {

						boolean blocked;
						// When pursuing, the door is open if one side is in state 7 and the other
						// in state 1. Otherwise it is open if one side is the unit's zone and the
						// other is in state 1.
						if (pursuing) {

							blocked = (ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 12) & 15][2] != 7

									|| ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 8) & 15][2] != 1)

									&& (ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 8) & 15][2] != 7

									|| ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 12) & 15][2] != 1);

						} else

							blocked = (((ManagerEngine.jointTable[entry] >> 12) & 15) != zone

									|| ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 8) & 15][2] != 1)

									&& (((ManagerEngine.jointTable[entry] >> 8) & 15) != zone

									|| ManagerEngine.cardData[(ManagerEngine.jointTable[entry] >> 12) & 15][2] != 1);

						if (blocked)

							continue;

					}
				}

				// Constant 0x800000000000000L is 1 << 59, so a direct link returns step field 2
				// with the move n in bits 0-1, and each level above adds 1.
				if (connectedNode == goalNode)

					return n | 0x800000000000000L;

				long found = 0;

				// The assignment inside the condition runs only when the neighbour passes the
				// depth test; found stays 0 otherwise.
				if ((ManagerEngine.nodeDepth[connectedNode] == 0 || ManagerEngine.nodeDepth[connectedNode] > length)
						&& (found = searchPath(
								connectedNode,
								goalNode,
								depthLeft - 1, node, length + 1,
								zone)) != 0) {
					// The neighbour's route length plus this step.
					long steps = (found >>> 58) + 1;
					if (steps <= (bestRoute >>> 58) || bestRoute == 0)

						bestRoute = ((found << 2 | n) & 0x3ffffffL) | steps << 58;
				}

			}
		}

		return bestRoute;
	}

	/**
	 * Reads the level in one fixed order: map size, tiles, joints, cards, path nodes, card records
	 * and slots, then centres the camera. Counts come from read(), so at end of stream -1 reaches
	 * the array size and new throws.
	 */
	public static final void loadLevel(DataInputStream in) throws Exception {

		// readByte is signed, so a width or height above 127 comes back negative.
		ManagerEngine.mapWidth = in.readByte();

		ManagerEngine.mapHeight = in.readByte();

		ManagerEngine.tileMap = new int[ManagerEngine.mapWidth * ManagerEngine.mapHeight];

		for (int a = 0; a < ManagerEngine.mapWidth * ManagerEngine.mapHeight; a++)

			ManagerEngine.tileMap[a] = in.readInt();
		ManagerEngine.initMapBuffer();

		// read() yields 0 to 255, so at most 255 joints, and the same limit holds for cards,
		// nodes, records and slots.
		ManagerEngine.jointCount = in.read();
		ManagerEngine.jointTable = new int[ManagerEngine.jointCount];
		for (int a = 0; a < ManagerEngine.jointCount; a++)

			ManagerEngine.jointTable[a] = in.readInt();

		ManagerEngine.cardCount = in.read();
		// Columns 0 and 1 hold the card's tile position, which handleCommand multiplies by 24 for
		// camera moves; columns 2 (state) and 5 (level) start at 0 until resetStates sets them.
		ManagerEngine.cardData = new short[ManagerEngine.cardCount][8];

		ManagerEngine.roomNames = new String[ManagerEngine.cardCount];

		for (int a = 0; a < ManagerEngine.cardCount; a++) {

			int b = in.readInt();

			ManagerEngine.cardData[a][0] = (short) ((b >> 8) & 0xff);

			ManagerEngine.cardData[a][1] = (short) (b & 0xff);

			// Room names are just the card index as text; moveUnit shows them in message slot 0.
			ManagerEngine.roomNames[a] = Integer.toString(a);
		}

		ManagerEngine.pathNodeCount = in.read();

		ManagerEngine.pathNodes = new long[ManagerEngine.pathNodeCount];

		ManagerEngine.nodeDepth = new byte[ManagerEngine.pathNodeCount];

		for (int a = 0; a < ManagerEngine.pathNodeCount; a++)
			ManagerEngine.pathNodes[a] = in.readLong();

		ManagerEngine.cardRecordCount = in.read();

		if (ManagerEngine.cardRecordCount > 0) {
			// Column 2 is not read from the stream and stays 0; column 10 names the card, which
			// rebuildRoom matches.
			ManagerEngine.cardRecords = new short[ManagerEngine.cardRecordCount + 0][11];

			for (int a = 0, b = (ManagerEngine.cardRecordCount); a < b; a++) {
				ManagerEngine.cardRecords[a][0] = (short) (in.readShort() / 1);

				ManagerEngine.cardRecords[a][1] = (short) (in.readShort() / 1);

				// The stored byte is offset by 41 before use as createObject's third argument.
				ManagerEngine.cardRecords[a][3] = (short) (in.readByte() + 41);

				// Columns 4-10 are signed bytes. rebuildRoom tests column 5 bit by bit and uses
				// column 10 as the card index.
				for (int c = 4; c < 11; c++)

					ManagerEngine.cardRecords[a][c] = in.readByte();

			}
		}

		ManagerEngine.slotCount = in.read();

		if (ManagerEngine.slotCount > 0) {

			// A new byte array starts at 0, while findFreeSlot accepts only occupant -1 and
			// reserveSlot accepts any negative value.
			ManagerEngine.slotOccupants = new byte[ManagerEngine.slotCount];
			// Each slot takes two ints: the first holds type, card and level mask, and the second
			// holds pixel x in bits 16-31 and pixel y in bits 0-15.
			ManagerEngine.slotData = new int[ManagerEngine.slotCount * 2];
			for (int a = 0; a < ManagerEngine.slotCount * 2; a += 2) {

				ManagerEngine.slotData[a + 1] = (short) (in.readShort() / 1) << 16;
				ManagerEngine.slotData[a + 1] |= (short) (in.readShort() / 1);

				// With bytes r1 and r2 the word becomes r1<<16 | (r2>>>3)<<8 | (r2&7). For r1 = 4
				// and r2 = 43 that is 0x040503: type 4, card 5, level mask 3.
				int r = in.read();
				ManagerEngine.slotData[a] = r << 8;

				r = in.read();
				ManagerEngine.slotData[a] |= r >>> 3;

				ManagerEngine.slotData[a] <<= 8;

				ManagerEngine.slotData[a] |= r & 0x7;

			}
		}

		// Tiles are 24 px, so this is the centre of the map in pixels.
		ManagerEngine.cameraX = (ManagerEngine.mapWidth * 24) / 2;
		ManagerEngine.cameraY = (ManagerEngine.mapHeight * 24) / 2;
		return;
	}

	/**
	 * Only the low 10 bits select the case; the run loop uses bit 0x400 to mean a screen id
	 * instead. Costs are checked with canAfford before spendCash, and a failed check clears state
	 * and shows a message.
	 */
	public static final void handleCommand(int command, int arg1, int arg2, int arg3) {

		int cmd;
		// cmd keeps the masked value so cases 112 and 113 can tell themselves apart after sharing
		// code.
		switch (cmd = command & 0x3ff) {

		// selectedRoom set here is what cases 101, 109, 110 and 142 later read.
		case 100:

			ManagerEngine.selectedRoom = arg1;

			ManagerEngine.showScreenWithParams(12, 300, 105, false);
			break;

		case 101: {

			// The full base price; a sale in case 142 returns 60 of each 100, so a base of 5000
			// costs 5000 and sells for 3000.
			int price = (ManagerEngine.basePrices[ManagerEngine.selectedRoom] * 100) / 100;
			if (!ManagerEngine.canAfford(price)) {
				ManagerEngine.clearScreenState();
				// Each failed purchase clears screen state, then dispatches command 21 with two
				// numeric arguments.
				ManagerEngine.handleCommand(21, 275, 308, 0);
				break;
			}

			ManagerEngine.spendCash(price);
			queueUpgrade(ManagerEngine.selectedRoom);

			// The same three cards are handled on sale in case 142: buying card 2 fills
			// supplyLevel to 100, while selling it sets supplyLevel to 0.
			switch (ManagerEngine.selectedRoom) {

			case 2:

				ManagerEngine.supplyLevel = 100;
				break;

			case 5:

				for (int i = 0; i < 10; i++)

					ManagerEngine.genreSupply[i] = 0;
				break;

			case 8:

				for (int i = 0; i < 10; i++)

					ManagerEngine.genreOwned[i] = false;
				break;

			}

			ManagerEngine.handleCommand(501, 2, 0, 0);
			ManagerEngine.showHintOnce(423);

			// The action queue is cleared before queueing, so the camera first moves to the card's
			// pixel position and then returns to the player's entity index.
			ManagerEngine.actionCount = 0;

			ManagerEngine.actionIndex = 0;

			ManagerEngine.queueCameraMove(1,

						ManagerEngine.cardData[ManagerEngine.selectedRoom][0] * 24,

						ManagerEngine.cardData[ManagerEngine.selectedRoom][1] * 24, 0);

			ManagerEngine.queueCameraMove(0, ManagerEngine.indexOfEntity(ManagerEngine.playerUnit), 0, 0);

			ManagerEngine.startCameraMoves();
			break;
		}

		case 102:

			ManagerEngine.selectedUnit = arg1;

			ManagerEngine.showScreenWithParams(12, 300, 107, false);
			break;

		case 103:

			ManagerEngine.foundUnit = ManagerEngine.getEntity(arg1);
			ManagerEngine.foundFlag = true;
			ManagerEngine.showScreenWithParams(12, 306, 101, false);
			break;

		case 104: {

			// A unit named in any cast column (2-5) of the ten scene records of an active project
			// cannot be dismissed.
			int[] unit =
					ManagerEngine.findUnit(arg1, arg2);

			boolean free;

			free = true;

			if (ManagerEngine.projectActive)
				for (int i = 0; i < 10; i++)

					if (ManagerEngine.getEntity(ManagerEngine.sceneData[i * 7 + 2]) == unit
							|| ManagerEngine.getEntity(ManagerEngine.sceneData[i * 7 + 3]) == unit
							|| ManagerEngine.getEntity(ManagerEngine.sceneData[i * 7 + 4]) == unit
							|| ManagerEngine.getEntity(ManagerEngine.sceneData[i * 7 + 5]) == unit) {

						free = false;

					}

			if (free) {
				// unit[12] is the unit's index in the staff list, the same index used for
				// unitPaths.
				ManagerEngine.dismissStaff(unit[12]);

				ManagerEngine.handleCommand(501, 1, 0, 0);
			} else {
				ManagerEngine.clearScreenState();

				ManagerEngine.handleCommand(21, 145, 89, 0);
			}
			break;
		}

		case 105: {

			int[] t;
			if ((t = ManagerEngine.hireCandidates[ManagerEngine.selectedUnit]) == null)
				break;

			// Reads bits 7-22 of t[10], the field where updateUnits stores unitValue; t[10] =
			// 0x0C8000 gives 6400.
			int price = ((t[10] >> 7) & 0xffff);
			if (!ManagerEngine.canAfford(price)) {
				ManagerEngine.clearScreenState();
				ManagerEngine.handleCommand(21, 269, 308, 0);
				break;
			}

			ManagerEngine.showHintOnce(418);

			ManagerEngine.hireCandidate(ManagerEngine.selectedUnit);

			ManagerEngine.spendCash(price);

			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;
		}

		case 106: {

			// Nothing happens while the player runs a task (kind 2) or stands on a card not in
			// state 1.
			if (ManagerEngine.playerUnit[3] == 2)
				break;
			if (ManagerEngine.cardData[ManagerEngine.playerUnit[21]][2] != 1)
				break;

			// Cards 1 to 8 each open their own screen; card 0 or any higher number opens none.
			switch (ManagerEngine.playerUnit[21]) {

			case 1:

				ManagerEngine.showScreenWithParams(12, 300, 101, false);
				break;

			case 2:

				ManagerEngine.showScreenWithParams(12, 303, 101, false);
				break;

			case 3:

				ManagerEngine.showScreenWithParams(12, 304, 101, false);
				break;

			case 4:

				ManagerEngine.showScreenWithParams(12, 305, 101, false);
				break;

			case 5:

				ManagerEngine.showScreenWithParams(12, 308, 101, false);
				break;

			case 6:

				ManagerEngine.showScreenWithParams(12, 307, 101, false);
				break;

			case 7:

				ManagerEngine.showScreenWithParams(12, 309, 101, false);
				break;

			case 8:

				ManagerEngine.showScreenWithParams(12, 310, 101, false);
				break;
			}
			break;

		}
		case 107: {

			int[] unit = ManagerEngine.findUnit(arg1, arg2);
			boolean t;
			t = true;
			// Action 4 needs 5000 and action 5 needs 15000. They become priorities 80 and 81 in
			// tryApplyAction, and updateUnits spends exactly these sums when the work finishes.
			switch (arg3) {

			case 4:

				if (!ManagerEngine.canAfford(5000)) {
					t = false;

					ManagerEngine.handleCommand(21, 386, 308, 0);
				}
				break;

			case 5:

				if (!ManagerEngine.canAfford(15000)) {
					t = false;

					ManagerEngine.handleCommand(21, 387, 308, 0);
				}
				break;
			}

			if (t) {
				tryApplyAction(unit, arg3);

				ManagerEngine.showScreenWithParams(12, 201, 0, false);

				ManagerEngine.foundUnit = null;
			}
			break;

		}

		case 109: {

			// Only levels 1 and 2 have an upgrade price; any other level keeps 99999.
			int price = 99999;

			if (ManagerEngine.cardData[ManagerEngine.selectedRoom][5] == 1)

				price = 4000;
			if (ManagerEngine.cardData[ManagerEngine.selectedRoom][5] == 2)

				price = 10000;
			if (!ManagerEngine.canAfford(price)) {
				ManagerEngine.clearScreenState();
				ManagerEngine.handleCommand(21, 425, 308, 0);
				break;
			}

			ManagerEngine.spendCash(price);
			queueUpgrade(ManagerEngine.selectedRoom);

			ManagerEngine.showScreenWithParams(12, 201, 0, false);
			break;
		}

		case 110:

			// Refunds 2000 at level 2 and 5000 at level 3, the same add-ons that case 142 pays on
			// sale.
			if (ManagerEngine.cardData[ManagerEngine.selectedRoom][5] == 2)

				ManagerEngine.addCash(2000);
			if (ManagerEngine.cardData[ManagerEngine.selectedRoom][5] == 3)

				ManagerEngine.addCash(5000);

			queueDowngrade(ManagerEngine.selectedRoom);

			ManagerEngine.showScreenWithParams(12, 201, 0, false);
			break;

		case 111:

			ManagerEngine.endScene(false);
			ManagerEngine.resetSession();
			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 112:
		case 113: {

			int[] unit =

			ManagerEngine.findUnit(arg1, arg2);
			if (cmd == 112) {

				// Lowers unit[10] bits 23-29 and unit[11] bits 0-6 by 20, not below 0. The mask
				// 0xc07fffff clears exactly bits 23-29.
				int mood = Math.max(0, ((unit[10] >> 23) & 127) - 20);
				unit[10] &= 0xc07fffff;
				unit[10] |= (mood & 127) << 23;
				int energy = Math.max(0, ((unit[11] >> 0) & 127) - 20);
				unit[11] &= ~127;
				unit[11] |= (energy & 127) << 0;
			} else {

				// Unlike case 112 there is no clamp, and the & 127 wraps: a field at 120 becomes
				// 140 & 127 = 12.
				int mood = ((unit[10] >> 23) & 127) + 20;
				unit[10] &= 0xc07fffff;
				unit[10] |= (mood & 127) << 23;
				int energy = ((unit[11] >> 0) & 127) + 20;
				unit[11] &= ~127;
				unit[11] |= (energy & 127) << 0;
			}

			// unit[11] bits 7-13 keep frameTick+300 modulo 128.
			int at = ManagerEngine.frameTick + 300;
			unit[11] &= ~(127 << 7);
			unit[11] |= (at & 127) << 7;

			ManagerEngine.showScreenWithParams(12, 201, 0, false);
			ManagerEngine.foundUnit = null;
			break;

		}

		case 114:

			ManagerEngine.selectedLog = arg1;

			// logStrings holds two strings per entry, at 2n and 2n+1.
			ManagerEngine.setCustomString(512, ManagerEngine.logStrings[ManagerEngine.selectedLog * 2 + 1]);
			ManagerEngine.setCustomString(513, ManagerEngine.logStrings[ManagerEngine.selectedLog * 2 + 0]);
			ManagerEngine.showScreenWithParams(-1, 200, 122, false);
			break;

		case 115: {

			int index;
			// Nulling the first string of the pair marks the log entry as handled.
			if (ManagerEngine.acceptJob(index = ManagerEngine.logJobs[ManagerEngine.selectedLog])) {
				ManagerEngine.logStrings[ManagerEngine.selectedLog * 2] = null;
				ManagerEngine.handleCommand(501, 0, 0, 0);
			} else
				ManagerEngine.showScreenWithParams(-1, 200, 121, false);
			break;

		}

		case 116: {

			int index;
			if ((index = ManagerEngine.logJobs[ManagerEngine.selectedLog]) >= 0)

				ManagerEngine.clearJob(index);
			ManagerEngine.logStrings[ManagerEngine.selectedLog * 2] = null;
			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;
		}

		case 117:

			// Cases 117 and 118 differ in forJob and in whether screen state is cleared: 117
			// clears it only when a job is active, 118 always.
			if (ManagerEngine.activeJob >= 0)

				ManagerEngine.clearScreenState();
			ManagerEngine.forJob = false;
			ManagerEngine.resetSession();

			ManagerEngine.showScreenWithParams(12, 309, 117, false);
			break;

		case 118:
			ManagerEngine.clearScreenState();

			ManagerEngine.forJob = true;
			ManagerEngine.resetSession();

			ManagerEngine.showScreenWithParams(12, 309, 117, false);
			break;

		case 119:

			if (ManagerEngine.sceneCount > 0)

				ManagerEngine.clearScreenState();

			// With an active job a screen opens; otherwise this falls into case 117.
			if (ManagerEngine.activeJob >= 0)

				ManagerEngine.showScreenWithParams(12, 309, 123, false);
			else

				ManagerEngine.handleCommand(117, 0, 0, 0);
			break;

		case 120:

			// An active project with scenes asks first; otherwise case 119 runs.
			if (ManagerEngine.projectActive && ManagerEngine.sceneCount > 0) {

				ManagerEngine.showScreenWithParams(12, 309, 124, false);
				break;
			}

			ManagerEngine.handleCommand(119, 0, 0, 0);
			break;

		case 121:

			ManagerEngine.editedScene = 0;
			// A scene record is in use when column 0 is above 0 and column 6 is 0 or more. The
			// first unused record of the ten is chosen.
			while (ManagerEngine.editedScene < 10 && ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + 0] > 0

			&& ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + 6] >= 0)

				ManagerEngine.editedScene++;
			if (ManagerEngine.editedScene < 10) {

				ManagerEngine.sceneCount++;

				// Column 6 = -1 keeps the new record unused by the line-850 test until case 123
				// writes a value.
				ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + 6] = -1;

				ManagerEngine.showScreenWithParams(-1, 200, 125, false);
			} else {

				// All ten records are in use; -1 tells later cases that nothing is being edited.
				ManagerEngine.editedScene = -1;

				ManagerEngine.handleCommand(21, 299, 88, 0);
			}
			break;

		case 122:

			ManagerEngine.editedScene = arg1;

			ManagerEngine.showScreenWithParams(-1, 200, 125, false);
			break;

		case 123: {

			// Case 123 stores the value first, so findSlotProblem checks the record as it now
			// stands.
			ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + 6] = arg1;

			String problem;
			if ((problem = ManagerEngine.findSlotProblem(ManagerEngine.editedScene, true)) != null) {

				ManagerEngine.setCustomString(512, problem);
				ManagerEngine.clearScreenState();
				ManagerEngine.handleCommand(21, 575, 512, 0);
			} else
				ManagerEngine.handleCommand(501, 0, 0, 0);
			break;
		}

		case 124:

			// Column 0 is the scene's card, and column 1 is stored as given.
			ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + 0] = arg1;

			ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + 1] = arg2;

			// Unit columns beyond the count from castLimit are cleared, e.g. a bonus of 2
			// clears columns 4 and 5.
			if (arg1 >= 0)

				for (int i = 0; i < 4; i++)

					if (i >= ManagerEngine.castLimit(arg1))

						ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + (2 + i)] = -1;
			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 125:

			// Removes record editedScene by moving the records above it down one; record 9, now
			// copied to 8, is then cleared.
			for (int id = ManagerEngine.editedScene; id < 9; id++)

				for (int i = 0; i < 7; i++)

					ManagerEngine.sceneData[id * 7 + i] = ManagerEngine.sceneData[(id + 1) * 7 + i];

			ManagerEngine.sceneCount--;

			ManagerEngine.clearSlot(9);

			ManagerEngine.handleCommand(501, arg1, arg2, arg3);
			break;

		case 126:
			ManagerEngine.selectedUnit = arg1;
			// An index outside 0-159 clears the cast column chosen in case 127; a valid one opens
			// a screen, and case 138 later stores selectedUnit there.
			if (ManagerEngine.selectedUnit >= 160 || ManagerEngine.selectedUnit < 0) {

				ManagerEngine.selectedUnit = -1;

				ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + (2 + ManagerEngine.castSlot)] = ManagerEngine.selectedUnit;

				ManagerEngine.handleCommand(501, 0, 0, 0);
			} else
				ManagerEngine.showScreenWithParams(12, 309, 136, false);
			break;

		case 127:
			ManagerEngine.castSlot = arg1;

			ManagerEngine.showScreenWithParams(12, 309, 128, false);
			break;

		case 128: {
			// Clears the current scene, the count and the reminder before the records are counted
			// again.
			ManagerEngine.shootingScene = -1;
			ManagerEngine.sceneCount = 0;
			ManagerEngine.reminderOff = false;

			String problem = null;
			// Counts confirmed records and stops at the first one that reports a problem, so
			// sceneCount then counts only up to that record.
			for (int r = 0; r < 10; r++) {

				ManagerEngine.sceneMarked[r] = false;
				if (ManagerEngine.sceneData[r * 7 + 0] > 0

				&& ManagerEngine.sceneData[r * 7 + 6] >= 0) {
					ManagerEngine.sceneCount++;

					if ((problem = ManagerEngine.getSlotProblem(r)) != null)
						break;
				}
			}

			if (ManagerEngine.sceneCount <= 0) {
				ManagerEngine.setCustomString(512, ManagerEngine.getText(290));
				ManagerEngine.handleCommand(21, 274, 512, 0);
			} else if (problem != null) {
				ManagerEngine.setCustomString(512, problem);
				ManagerEngine.handleCommand(21, 274, 512, 0);
			} else {

				// Reached only when at least one record is in use and none reports a problem.
				ManagerEngine.projectActive = true;

				ManagerEngine.projectTitle = ManagerEngine.newTitle();
				ManagerEngine.shiftRecords();

				ManagerEngine.clearScreenState();

				ManagerEngine.showScreenWithParams(12, 309, 118, false);
			}
			break;
		}

		case 129:
			ManagerEngine.selectedRoom = arg1;
			ManagerEngine.showScreenWithParams(12, 301, 130, false);
			break;

		case 130:
			ManagerEngine.selectedRoom = arg1;
			ManagerEngine.showScreenWithParams(12, 301, 131, false);
			break;

		case 131:
			ManagerEngine.selectedProject = arg1;
			ManagerEngine.showScreenWithParams(12, 309, 132, false);
			break;

		case 132: {

			// A project record is 27 ints: offset 2 gets arg1, offset 4 the expected income,
			// offsets 3 and 5 the paid price, and offsets 7 + 2i the scene genres.
			int expectedIncome = ManagerEngine.baseIncome(ManagerEngine.selectedProject, arg1);

			int price = ManagerEngine.estimateIncome(ManagerEngine.selectedProject, arg1, true, false);
			ManagerEngine.addCash(price);

			ManagerEngine.projectRecords[4 + (ManagerEngine.selectedProject * 27)] = expectedIncome;
			ManagerEngine.projectRecords[(5) + ManagerEngine.selectedProject * 27] = price;
			ManagerEngine.projectRecords[(3) + ManagerEngine.selectedProject * 27] = price;

			ManagerEngine.projectRecords[(2) + ManagerEngine.selectedProject * 27] = arg1;

			ManagerEngine.releasedProject = ManagerEngine.selectedProject;
			ManagerEngine.offerFirstJob();

			ManagerEngine.showScreenWithParams(12, 309, 135, false);
			break;
		}

		case 133: {

			int expectedIncome = ManagerEngine.baseIncome(ManagerEngine.selectedProject, arg1);

			int scenes = 0, saturation = 0;

			for (int i = 0; i < 10; i++) {

				int genre;
				// Only genres 0-9 count. Each adds 100 minus marketDemand[genre*7 + arg1]; demands
				// of 30 and 50 give (70 + 50) / 2 = 60.
				if ((genre = ManagerEngine.projectRecords[7 + (0 + i * 2) + ManagerEngine.selectedProject * 27]) >= 0
						&& genre < 10) {
					scenes++;
					saturation += 100 - ManagerEngine.marketDemand[genre * 7 + arg1];
				}
			}

			// An average of 0 or less, or no scenes, gives 0, and the result is capped at 100.
			saturation = Math.min(100, scenes > 0 && saturation / scenes > 0 ? saturation
					/ scenes : 0);

			ManagerEngine.projectRecords[6 + ManagerEngine.selectedProject * 27] = saturation;

			// Cases 133, 135, 137, 144 and 153 all build text in custom string 512 and then pass
			// command 20 with the number of the case that carries out the action.
			ManagerEngine.setCustomString(512, ManagerEngine.replaceFirst(

			ManagerEngine.replaceFirst(

			ManagerEngine.getText(377), "<cash>", Integer
			.toString(expectedIncome)), "<saturation>", Integer
			.toString(saturation)));
			ManagerEngine.handleCommand(20, 512, 132, arg1);
			break;
		}

		case 134: {

			// The cost rises as supplyLevel falls: supplyLevel 60 gives 40*5+200 = 400, and once it
			// is clamped at 0 the cost is at most 700.
			int price = (100 - ManagerEngine.supplyLevel) * 5 + 200;

			if (!ManagerEngine.canAfford(price)) {
				ManagerEngine.clearScreenState();

				ManagerEngine.handleCommand(21, 271, 308, 0);
				break;
			}

			ManagerEngine.spendCash(price);

			ManagerEngine.supplyLevel = 100;

			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;
		}

		case 135: {

			// More than 99 means supply is full and nothing can be bought.
			if (ManagerEngine.supplyLevel > 99) {
				ManagerEngine.handleCommand(21, 271, 351, 0);
				break;
			}

			// Clamping negatives keeps the shown price at or below 700, which matches the price
			// case 134 charges.
			if (ManagerEngine.supplyLevel < 0)
				ManagerEngine.supplyLevel = 0;
			int price = (100 - ManagerEngine.supplyLevel) * 5 + 200;

			ManagerEngine.setCustomString(512,

			ManagerEngine.getText(222)
					+ "\n"
					+

					ManagerEngine.getText(195)
					+ ": "
					+ ManagerEngine.supplyLevel
					+ "%"
					+ "\n"
					+

					ManagerEngine.getText(112) + ": "
					+ price);
			ManagerEngine.handleCommand(20, 512, 134, 0);
			break;
		}

		case 136:

			// A fixed 3000 sets that genre's supply to 100.
			if (!ManagerEngine.canAfford(3000)) {
				ManagerEngine.clearScreenState();

				ManagerEngine.handleCommand(21, 86, 308, 0);
				break;
			}

			ManagerEngine.spendCash(3000);
			ManagerEngine.genreSupply[arg1] = 100;

			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 137:

			if (ManagerEngine.genreSupply[arg1] > 99) {
				ManagerEngine.handleCommand(21, 86, 415, 0);
				break;
			}

			ManagerEngine.setCustomString(512,

			ManagerEngine.getText(334)
					+ "\n"
					+

					ManagerEngine.getText(413)
					+ ": "
					+ ManagerEngine.getGenreName(arg1)
					+ "\n"
					+

					ManagerEngine.getText(414) + ": "
					+ ManagerEngine.genreSupply[arg1] + "%" + "\n"
					+

					ManagerEngine.getText(112) + ": "
					+ 3000);
			ManagerEngine.handleCommand(20, 512, 136, arg1);
			break;

		case 138:

			ManagerEngine.sceneData[ManagerEngine.editedScene * 7 + (2 + ManagerEngine.castSlot)] = ManagerEngine.selectedUnit;

			ManagerEngine.handleCommand(501, 1, 0, 0);
			break;

		case 140:

			// Needs three eligible units; see gatherUnits.
			if (gatherUnits(3) == -1) {
				ManagerEngine.handleCommand(21, 354, 305, 0);
				break;
			}

			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 141:
			ManagerEngine.selectedRoom = arg1;

			// A card is free only if no scene record in use already names it.
			boolean free = true;
			for (int i = 0; i < 10; i++)
				if (ManagerEngine.sceneData[i * 7 + 0] > 0

				&& ManagerEngine.sceneData[i * 7 + 6] >= 0

				&& ManagerEngine.sceneData[i * 7 + 0] == arg1)
					free = false;
			if (free)

				ManagerEngine.showScreenWithParams(12, 300, 138, false);
			else

				ManagerEngine.handleCommand(21, 276, 304, 0);
			break;

		case 142:
			if (ManagerEngine.cardData[ManagerEngine.selectedRoom][2] == 1) {

				short roomLevel = ManagerEngine.cardData[ManagerEngine.selectedRoom][5];

				// Sale value is 60% of the base price, plus 2000 at level 2 or more and 5000 more
				// at level 3 or more; base 10000 at level 3 gives 13000.
				int price = (ManagerEngine.basePrices[ManagerEngine.selectedRoom] * 60) / 100;
				if (roomLevel >= 2)

					price += 2000;

				if (roomLevel >= 3)

					price += 5000;

				if (ManagerEngine.selectedRoom == 8)

					for (int i = 0; i < 10; i++)

						if (ManagerEngine.genreOwned[i])

							price += ManagerEngine.setPrices[i] / 2;
				// Cash is added before queueSale, while the card is still in state 1.
				ManagerEngine.addCash(price);

				queueSale(ManagerEngine.selectedRoom);

				switch (ManagerEngine.selectedRoom) {
				case 2:

					ManagerEngine.supplyLevel = 0;
					break;

				case 5:

					for (int i = 0; i < 10; i++)

						ManagerEngine.genreSupply[i] = 0;
					break;

				case 8:

					for (int i = 0; i < 10; i++)

						ManagerEngine.genreOwned[i] = false;
					break;

				}

				ManagerEngine.handleCommand(501, 2, 0, 0);

				ManagerEngine.actionCount = 0;

				ManagerEngine.actionIndex = 0;

				ManagerEngine.queueCameraMove(1,

						ManagerEngine.cardData[ManagerEngine.selectedRoom][0] * 24,

						ManagerEngine.cardData[ManagerEngine.selectedRoom][1] * 24, 0);

				ManagerEngine.queueCameraMove(0, ManagerEngine.indexOfEntity(ManagerEngine.playerUnit), 0, 0);

				ManagerEngine.startCameraMoves();
			} else {

				ManagerEngine.clearScreenState();

				ManagerEngine.handleCommand(21, 356, 357, 0);
			}
			break;

		case 143:

			// The check and the payment both use setPrices[arg1], so arg1 must be a genre index
			// 0-9.
			if (!ManagerEngine.canAfford(ManagerEngine.setPrices[arg1])) {
				ManagerEngine.clearScreenState();

				ManagerEngine.handleCommand(21, 85, 308, 0);
				break;
			}

			ManagerEngine.spendCash(ManagerEngine.setPrices[arg1]);
			ManagerEngine.genreOwned[arg1] = true;

			ManagerEngine.clearScreenState();

			ManagerEngine.handleCommand(21, 85, 395, 0);
			break;

		case 144:

			ManagerEngine.setCustomString(512,

			ManagerEngine.getText(396)
					+ "\n"
					+

					ManagerEngine.getText(394)
					+ ": "
					+ ManagerEngine.getGenreName(arg1)
					+ "\n"
					+

					ManagerEngine.getText(112) + ": "
					+ ManagerEngine.setPrices[arg1]);
			ManagerEngine.handleCommand(20, 512, 143, arg1);
			break;

		case 145:
			ManagerEngine.reminderOff = false;

			// When the current scene is already flagged, only arg1 is flagged. Otherwise the first
			// pending scene is looked up and prepared.
			if (ManagerEngine.shootingScene >= 0

					&& ManagerEngine.sceneMarked[ManagerEngine.shootingScene]) {

				ManagerEngine.sceneMarked[arg1] = true;

			} else {

				ManagerEngine.sceneMarked[arg1] = true;

				// findPendingSlot may return a negative value, and prepareScene runs only for a
				// flagged scene.
				ManagerEngine.shootingScene = ManagerEngine.findPendingSlot();

				if (ManagerEngine.shootingScene >= 0

				&& ManagerEngine.sceneMarked[ManagerEngine.shootingScene])

					ManagerEngine.prepareScene();
			}

			ManagerEngine.handleCommand(501, 1, 0, 0);
			break;

		case 146:

			if (ManagerEngine.activeJob < 0)

				ManagerEngine.setCustomString(512, ManagerEngine.getText(312));
			else

				ManagerEngine.setCustomString(512, ManagerEngine.describeJob(ManagerEngine.activeJob,

								true));
			ManagerEngine.handleCommand(21, 2, 512, 0);
			break;

		case 147: {
			int roomCost = ManagerEngine.roomCosts();

			int salaries = ManagerEngine.salaryCosts();
			String text =

			ManagerEngine.getText(114) + ": "
					+ roomCost + "$" + "\n"
					+

					ManagerEngine.getText(115) + ": "
					+ salaries + "$";

			int total = roomCost + salaries;

			if (ManagerEngine.cash < 0) {

				int interest = ManagerEngine.interestDue();

				total += interest;

				text +=

						"\n"
								+

								ManagerEngine.getText(113) + ": "
								+ interest + "$" + " ("
								+ 10 + "%)";
			}

			text += "\n" +

			ManagerEngine.getText(116) + ": "
					+ total + "$";

			ManagerEngine.setCustomString(512, text);

			ManagerEngine.handleCommand(21, 117, 512, 0);
			break;
		}

		case 150:
			String problem;

			if ((problem = ManagerEngine.getSlotProblem(ManagerEngine.editedScene)) != null) {

				ManagerEngine.setCustomString(512, problem);

				ManagerEngine.handleCommand(21, 299, 512, 0);
			} else

				ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 151:
			ManagerEngine.reminderOff = true;
			// If arg1 is the current event, endScene runs before its flag is cleared. A
			// pending event is then looked up when the current one is no longer flagged.
			if (ManagerEngine.shootingScene == arg1)

				ManagerEngine.endScene(false);
			ManagerEngine.sceneMarked[arg1] = false;

			ManagerEngine.projectRecords[7 + (1 + arg1 * 2) + 0] = -1;
			if (ManagerEngine.shootingScene < 0

			|| !ManagerEngine.sceneMarked[ManagerEngine.shootingScene]) {

				ManagerEngine.shootingScene = ManagerEngine.findPendingSlot();
				if (ManagerEngine.shootingScene >= 0

				&& ManagerEngine.sceneMarked[ManagerEngine.shootingScene])

					ManagerEngine.prepareScene();
			}

			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 152:
			// A set sells for half of setPrices, the same amount case 153 shows.
			ManagerEngine.addCash(ManagerEngine.setPrices[arg1] / 2);

			ManagerEngine.genreOwned[arg1] = false;

			ManagerEngine.handleCommand(501, 0, 0, 0);
			break;

		case 153:

			ManagerEngine.setCustomString(512,

			ManagerEngine
					.replaceFirst(

					ManagerEngine.getText(397),
							"<cash>", Integer
							.toString(ManagerEngine.setPrices[arg1] / 2))

					+ "\n"
					+

					ManagerEngine.getText(394)
					+ ": "
					+ ManagerEngine.getGenreName(arg1));
			ManagerEngine.handleCommand(20, 512, 152, arg1);
			break;

		case 154:

			// Both cases go through command 20, with fixed arguments.
			ManagerEngine.handleCommand(20, 60, 501, 1);
			break;

		case 155:

			ManagerEngine.handleCommand(20, 61, 125, 1);
			break;

		case 156: {
			int unit[];

			// findUnit may return null; action 22 sends the unit to the current scene's card at
			// priority 82.
			if ((unit = ManagerEngine.findUnit(arg1, arg2)) != null)

				tryApplyAction(unit, 22);
			break;

		}

		case 157:
			ManagerEngine.clearScreenState();

			ManagerEngine.handleCommand(20, 513, 105, 0);
			break;

		case 158:

			ManagerEngine.endScene(false);

			ManagerEngine.handleCommand(119, 0, 0, 0);
			break;

		}
	}

	/**
	 * Needs at least needed units, other than the one at the player's list index, whose c[11] low field
	 * exceeds 60. The first pass only counts, so with too few nothing is assigned. The second pass
	 * assigns card 6 at priority 9 and stops at needed. If fewer succeed it still returns -1, but the
	 * units already assigned keep the task. It also clears groupGathered, which allGathered sets
	 * again.
	 */
	public static final int gatherUnits(int needed) {

		int count = 0;
		ManagerEngine.groupGathered = false;

		// The staff list has 25 entries, where -1 means empty. A unit is eligible when its c[11]
		// bits 0-6 exceed 60, (7*8)+4.
		for (int index = 0; index < 25; index++)

			if (ManagerEngine.staffIds[index] >= 0

			&& index != ManagerEngine.playerUnit[12]

					&& ((ManagerEngine.entities[ManagerEngine.staffIds[index]][11] >> 0) & 127) > (7 * 8) + 4)
				count++;

		if (count < needed)
			return -1;

		int assigned = 0;
		// Because of &&, ++assigned runs only when tryAssign succeeds, and tryAssign refuses
		// locked units and units already at priority 9 or higher.
		for (int index = 0; index < 25; index++)

			if (ManagerEngine.staffIds[index] >= 0

			&& index != ManagerEngine.playerUnit[12]

					&& ((ManagerEngine.entities[ManagerEngine.staffIds[index]][11] >> 0) & 127) > (7 * 8) + 4

					&& tryAssign(ManagerEngine.entities[ManagerEngine.staffIds[index]], 6,

					9) && ++assigned >= needed)
				break;

		// Fewer successes than needed still returns -1, without undoing the units already sent.
		if (assigned < needed)
			return -1;
		return 0;
	}

	/**
	 * True only when every kind-2 entity with priority 9 is on card 6; only then is groupGathered
	 * set.
	 */
	public static final boolean allGathered() {
		for (int i = 0; i < 160; i++) {

			if (ManagerEngine.entities[i][3] != 2)
				continue;

			if ((ManagerEngine.entities[i][15] & 0x7fffffff) == 9

			&& ManagerEngine.entities[i][21] != 6)

				return false;
		}

		ManagerEngine.groupGathered = true;
		return true;
	}

	public static final int directionIndex(int keys) {

		// Only the low 4 bits count: codes 1-4 give directions 0-3, and 0 or any other code gives
		// 0. moveUnit reads 0 as +y, 1 as +x, 2 as -y and 3 as -x.
		switch (keys & 0xF) {

		case 1:

			return 0;

		case 2:

			return 1;

		case 3:

			return 2;

		case 4:

			return 3;
		}

		return 0;
	}


	public static final boolean positionChanged(int[] c) {

		// c[27] keeps the previous x in bits 16-31 and y in bits 0-15; x = 100 and y = 50 are
		// stored as 0x00640032.
		boolean moved = (c[27]) >> 16 != c[0]
		|| ((c[27]) & 0xFFFF) != c[1];

		// The position is stored on every call, so a second call in the same tick reports false.
		// After resetUnit sets c[27] to -1, the next call reports true unless x is -1.
		c[27] = c[0];
		c[27] = (c[27] << 16) | c[1] & 0xFFFF;
		return moved;
	}

	/**
	 * Draws five icons for rating in 0..100, one per 20 points, spaced by w + w/4. An empty icon gets a
	 * half overlay when rating falls in the upper half of its band, so rating 50 gives two full icons and a
	 * half on the third.
	 */
	public static final void drawRating(Graphics g, int x, int y, int rating) {

		int half, sx, sy;
		ManagerEngine.spriteFrames[58] = 0;

		// Frame 2 is a full icon and frame 1 an empty one. Rating 35 gives one full icon, a half
		// overlay on the second (35 is in 30-39) and three empty ones.
		for (int i = 0; i < 5; i++)

			if (rating / 20 >= i + 1) {

				half = 2;
				sx = x + (ManagerEngine.spriteTable[582] + ManagerEngine.spriteTable[582] / 4)
						* i;
				sy = y;

				ManagerEngine.spriteFrames[58] = (byte) half;
				ManagerEngine.spriteX[58] = (short) sx;
				ManagerEngine.spriteY[58] = (short) sy;

				ManagerEngine.drawSprite(g, 58, 0, 0, 1, 1);
			} else {

				ManagerEngine.spriteFrames[58] = (byte) (0x1);
				ManagerEngine.spriteX[58] = (short) (x + (ManagerEngine.spriteTable[582] + ManagerEngine.spriteTable[582] / 4)
						* i);
				ManagerEngine.spriteY[58] = (short) y;

				ManagerEngine.drawSprite(g, 58, 0, 0, 1, 1);

				// The overlay is drawn with frame 2 but a different second argument to drawSprite.
				if (rating >= (half = i * 20 + 10) && rating < (i + 1) * 20) {

					half = 2;
					sx = x
							+ (ManagerEngine.spriteTable[582] + ManagerEngine.spriteTable[582] / 4)
							* i;
					sy = y;
					ManagerEngine.spriteFrames[58] = (byte) half;
					ManagerEngine.spriteX[58] = (short) sx;
					ManagerEngine.spriteY[58] = (short) sy;

					ManagerEngine.drawSprite(g, 58, 1, 0, 1, 1);
				}
			}
		g.setClip(0, 0, ManagerEngine.screenWidth, ManagerEngine.screenHeight);

	}

	public static final void restorePlayerControl() {

		// Kind 1 lets updatePlayer act on keys again, and clearing bit 31 removes the lock.
		ManagerEngine.playerUnit[3] = 1;
		ManagerEngine.playerUnit[15] = (ManagerEngine.playerUnit[15] & 0x7fffffff);
	}

	/**
	 * Starts action order on unit c after clearing its current task. On success, bit 31 of c[15] is
	 * set, so tryAssign and resetUnit(c, true) leave the task alone. The player is also switched
	 * to kind 2, so updatePlayer ignores the keys.
	 */
	public static final boolean tryApplyAction(int[] c, int order) {

		boolean assigned = false;

		resetUnit(c, false);

		// Orders map to card and priority: 22 to the scene card at 82, 5 to card 3 at 81, 4 to
		// card 3 at 80, 3 and 21 to card 4 at 2, 1 to card 2 at 10, 2 and 20 to card 6 at 5. Any
		// other order assigns nothing, but the old task is already cleared.
		switch (order) {

		case 22:

			assigned = assignTask(c, ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0], 82);
			break;

		case 5:

			assigned = assignTask(c, 3, 81);
			break;

		case 4:

			assigned = assignTask(c, 3, 80);
			break;

		case 3:
		case 21:

			assigned = assignTask(c, 4, 2);
			break;

		case 1:

			assigned = assignTask(c, 2, 10);
			break;

		case 20:
		case 2:

			assigned = assignTask(c, 6, 5);
			break;

		// Orders 9-18 all use card 5 at priority 70.
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:

			assigned = assignTask(c, 5, 70);

			if (assigned) {

				// c[25] = order - 9 is the genre index 0-9 that updateUnits uses for genreSupply
				// and addStat.
				c[25] = order - 9;
			}
			break;

		}

		// The lock is set only after a successful assignment, so a failed order leaves the unit
		// reset and unlocked.
		if (assigned) {
			c[15] |= 0x80000000;

			if (ManagerEngine.playerUnit == c) {
				ManagerEngine.playerUnit[3] = 2;
			}
			return (true);
		}
		return (false);
	}

	public static final boolean tryAssign(int[] c, int room, int priority) {

		// Succeeds only when the requested priority is higher than the current one and the task is
		// not locked; a unit at priority 5 accepts 10 but not 5 again.
		if ((c[15] & 0x7fffffff) < priority && c[15] >>> 31 != 1) {

			return assignTask(c, room, priority);
		}
		return (false);
	}

	/**
	 * Sends unit c to card room at the given priority. The card must be in state 1, or in state 7
	 * for priority 82. Priorities 2, 80/81, 10, 5 and 70 also need a free slot of type 1, 3, 0, 4
	 * and 5; without one the call fails before the target or priority is changed.
	 */
	public static final boolean assignTask(int[] c, int room, int priority) {

		int slotIndex;
		if ((ManagerEngine.cardData[room][2] == 1)
				|| ((ManagerEngine.cardData[room][2] == 7)
						&& (priority == 82))) {

			// c[19] is the slot type this task needs, and -1 means no slot.
			c[19] = -1;

			switch (priority) {

			case 2:

				c[19] = 1;
				break;

			case 80:
			case 81:

				c[19] = 3;
				break;

			case 10:

				c[19] = 0;
				break;

			case 5:

				c[19] = 4;
				break;

			case 70:

				c[19] = 5;
				break;

			}

			// A -2 from findFreeSlot also fails here, and the unit's task fields are not yet
			// changed.
			if (c[19] > -1)

				if ((slotIndex = findFreeSlot(c[19])) < 0) {
					c[19] = -1;
					return false;
				}

			// Priorities 7 and 1 come from pairUnits, so the partner is released as well.
			if (((c[15] & 0x7fffffff) == 7) || ((c[15] & 0x7fffffff) == 1))

				resetPair(c);

			// Phase 1 is walking. If neither return below fires, false comes back with phase,
			// priority and target already set, and the 10-tick check in updateUnits then tries
			// again.
			c[4] = 1;

			c[15] = priority;

			c[14] = room;

			long path;

			// A non-zero path is stored at the unit's staff index for updatePath to follow.
			if ((path = ManagerEngine.computePath(c[0], c[1], room, c)) != 0) {

				ManagerEngine.unitPaths[c[12]] = path;
				return true;
			}

			// An empty path still succeeds when the unit already stands on the target card.
			if (c[21] == c[14]) {
				ManagerEngine.unitPaths[c[12]] = 0;
				return true;
			}
		}
		return (false);
	}

	public static final void retryTask(int[] c) {
		boolean locked = false;

		// Target and priority are read before resetUnit clears them.
		int room = c[14];
		int priority = (c[15] & 0x7fffffff);

		if (((c[15] >>> 31) & 1) == 1)

			locked = true;
		resetUnit(c, false);
		// resetUnit has already released a slot this unit held; this also drops a slot index that
		// was only remembered.
		c[18] = -1;

		assignTask(c, room, priority);

		// The lock bit is restored because resetUnit cleared c[15].
		if (locked)
			c[15] |= 0x80000000;
	}

	/**
	 * Returns the first unreserved slot of type slotType that is usable at its card's level, or -1 if
	 * none. It returns -2 as soon as a slot of that type belongs to a card not in state 1. The
	 * level test reads bit level−1 of the mask, so mask 3 allows levels 1 and 2.
	 */
	public static final int findFreeSlot(int slotType) {

		for (int slotIndex = 0; slotIndex < ManagerEngine.slotCount; slotIndex++) {

			if (((ManagerEngine.slotData[slotIndex * 2] >>> 16) & 0xFF) != slotType)

				continue;

			if (ManagerEngine.cardData[(ManagerEngine.slotData[slotIndex * 2] >> 8) & 0xFF][2] != 1)

				return -2;

			if (ManagerEngine.slotOccupants[slotIndex] == -1) {
				// At level 0 the shift count is -1, which Java reduces to 31, and bit 31 of this
				// word is always 0, so slots of cards at level 0 are never chosen.
				if (((ManagerEngine.slotData[slotIndex * 2] >>

				(ManagerEngine.cardData[(ManagerEngine.slotData[(slotIndex) * 2] >> 8) & 0xFF][5] - 1)) & 1) == 1)

					return slotIndex;
			}
		}
		return -1;
	}

	public static final boolean reserveSlot(int[] c, int slotIndex) {

		// Any negative value counts as free here, while findFreeSlot accepts only -1.
		if (ManagerEngine.slotOccupants[slotIndex] < 0) {

			// Phase 2 is working at the slot, with the work counter c[20] and animation c[8]
			// restarted.
			ManagerEngine.slotOccupants[slotIndex] = (byte) ManagerEngine.indexOfEntity(c);

			c[18] = slotIndex;
			c[4] = 2;
			c[20] = 0;
			c[8] = 0;
			return true;
		}
		return false;
	}

	public static final void releaseSlot(int[] c) {
		if (c[18] >= 0) {

			ManagerEngine.slotOccupants[c[18]] = -1;
			c[18] = -1;
		}
	}

	public static final boolean seekPartner(int[] e, int prio) {

		// A unit already paired (c[16] 0 or more) and approaching in phase 3 is unpaired once the
		// partner is out of clear view.
		if (e[16] >= 0) {
			if (e[4] == 3
					&& !ManagerEngine.isPathClear(e[0], e[1], ManagerEngine.entities[e[16]][0], ManagerEngine.entities[e[16]][1], e))

				resetPair(e);

		} else if ((e[15] & 0x7fffffff) < prio && e[21] == 0) {
			int maxDist = 99999999;
			int dist;
			// Candidates are other staff on card 0 below prio, either with a different bit 0 of
			// c[9] or with both c[22] bits 14-20 (stat 3) at 60 or more. maxDist is not lowered,
			// so the first candidate in staff order that is in clear view is paired.
			for (int unitIndex = 0; unitIndex < ManagerEngine.staffIds.length; unitIndex++) {

				if (ManagerEngine.staffIds[unitIndex] >= 0 && unitIndex != e[12]

				&& ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][21] == 0

						&& (ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][15] & 0x7fffffff) < prio

						&& ((((ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][9] >> 0) & 1) != ((e[9] >> 0) & 1))

						|| ((e[22] >> 14) & 127) >= 60

						&& ((ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][22] >> 14) & 127) >= 60)) {

					if ((dist = ManagerEngine.squaredDistance(e[0], e[1], ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][0], ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][1])) < maxDist)

						if (ManagerEngine.isPathClear(e[0], e[1], ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][0], ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]][1], e))

							if (pairUnits(e,
									ManagerEngine.entities[ManagerEngine.staffIds[unitIndex]], prio))

								return true;
				}
			}
		}
		return false;
	}

	/**
	 * Links first and second in phase 3 with the same priority and each other's index. Priority 1 never takes
	 * the player and refuses a partner whose c[10] bits 23-29 exceed 90.
	 */
	public static final boolean pairUnits(int[] first, int[] second, int priority) {


		// Priority 1 refuses the player and any partner whose c[10] bits 23-29 exceed 90.
		if (second == ManagerEngine.playerUnit && priority == 1)

			return false;
		switch (priority) {

		case 1:

			if ((((second[10]) >> 23) & 127) > 90)

				return false;
			break;
		}

		// Both become kind 2 and phase 3, with c[16] pointing at each other's entity index.
		first[3] = 2;
		second[3] = 2;

		first[4] = 3;
		first[15] = priority;
		first[16] = ManagerEngine.indexOfEntity(second);

		second[4] = 3;
		second[15] = priority;

		second[16] = ManagerEngine.indexOfEntity(first);
		return true;
	}

	public static final void resetPair(int[] c) {

		// The partner index is read first because resetUnit sets c[16] to -1.
		int partner = c[16];
		resetUnit(c, false);
		resetUnit(ManagerEngine.entities[partner], false);
	}

	/**
	 * Clears the unit's task, pairing and slot. With keepLocked set, a unit whose bit 31 is set is left as
	 * is. The slot is released only if this unit holds it.
	 */
	public static final void resetUnit(int[] c, boolean keepLocked) {

		if (keepLocked)

			if ((c[15] >>> 31) == 1)

				return;
		// Phase 0 with no target, partner, priority or slot type; clearing c[15] also clears the
		// lock.
		c[4] = 0;
		c[14] = -1;
		c[16] = -1;
		c[15] = 0;
		c[19] = -1;

		// -1 makes the next positionChanged call report movement.
		c[27] = -1;
		if (c[18] >= 0)

			if (ManagerEngine.slotOccupants[c[18]] == (byte) ManagerEngine.indexOfEntity(c))

				releaseSlot(c);

		if (c == ManagerEngine.playerUnit)

			restorePlayerControl();

		// Clearing the path makes updateUnits and updatePath start fresh.
		ManagerEngine.unitPaths[c[12]] = 0;
	}

	public static final void updateUnits() {
		// One joint is checked per tick in turn. jointCount must be above 0, or the modulo throws.
		int doorIndex = (ManagerEngine.frameTick) % ManagerEngine.jointCount;

		// Starts as whether the joint is open; any kind-1 or kind-2 entity within 24 px of it
		// clears the flag, and if it is still set after all entities the door is closed.
		ManagerEngine.canCloseJoint = (ManagerEngine.isDoorOpen(doorIndex));
		for (int index = 0; index < 160; index++) {

			int[] c = ManagerEngine.entities[index];

			switch (c[3]) {
				case 2: { // npc/player unit

					int pathDir = -1;
					boolean acted = false;

					// Non-player units drop a task whose card left state 1, except in phase 5 or
					// at priority 82 while that card is in state 7.
					if (c[14] >= 0 && ManagerEngine.cardData[c[14]][2] != 1 && c != ManagerEngine.playerUnit) {

						if (c[4] != 5 && (c[15] & 0x7fffffff) != 82)

							resetUnit(c, false);
						else if (ManagerEngine.cardData[c[14]][2] != 7)

							resetUnit(c, false);
					}

					if (c != ManagerEngine.playerUnit) {

						// An idle unit (priority 0 or 1) with energy under 90 and within 30 px of
						// the player (900 = 30 squared) pauses. In any other case the countdown in
						// c[17] runs down to -1 and the pause flag c[26] clears.
						if ((c[15] & 0x7fffffff) != 0 && (c[15] & 0x7fffffff) != 1

								|| ((c[11] >> 0) & 127) >= 90

								|| ManagerEngine.squaredDistance(c[0], c[1], ManagerEngine.playerUnit[0], ManagerEngine.playerUnit[1]) > 900) {

							if (c[17] >= 0 && --c[17] == -1)

								c[26] = 0;
						} else {

							// The 20-tick pause starts only when c[17] is negative. After it,
							// c[17] stays 0, so the unit pauses again only after first leaving
							// that state.
							if (c[26] == 0 && c[17] < 0) {

								c[26] = 1;

								c[8] = 0;

								c[17] = 20;
							}

							if (c[17] > 0 && --c[17] == 0)

								c[26] = 0;
						}
					}

					// Only units that are not paused and are in phase 0, 1 or 3 steer.
					if (c[26] == 0 && c[4] != 2 && c[4] != 4 && c[4] != 5) {

						if (c[4] != 3) {

							// Start node from findPath, where 255 stands for none (-1). A door node
							// that is no longer passable for this unit ends the task unless the
							// task is locked.
							int node = (c[13] & 255) == 255 ? -1 : c[13] & 255;

							if (node >= 0 && (int) (ManagerEngine.pathNodes[node] & 255) == 1

									&& !ManagerEngine.isUnitPassable((int) (ManagerEngine.pathNodes[node] >>> 8 & 255), c))

								resetUnit(c, true);

							// Steers toward the pixel centre of the start node kept in c[13], with
							// arguments 8 and 50.
							if (node >= 0 && ManagerEngine.unitPaths[c[12]] != 0)

								pathDir = ManagerEngine.chooseDirection(c[0], c[1],

										(int) ((ManagerEngine.pathNodes[c[13] & 255] >>> 24) & 255)

												* 24 + 12,

										(int) ((ManagerEngine.pathNodes[c[13] & 255] >>> 16) & 255)

												* 24 + 12, 8, 50);

							// With no direction, updatePath advances along the route; the flag is
							// true when the unit is idle.
							if (pathDir < 0)

								ManagerEngine.updatePath(c, (c[4] == 0));
						}

						// Arrival is handled when the path is used up, or for priority 82 once
						// counter exceeds 10.
						if (c[4] == 1 && (ManagerEngine.unitPaths[c[12]] == 0

								|| ManagerEngine.counter > 10 && (c[15] & 0x7fffffff) == 82)) {

							if (c[21] == c[14]) {

								// With c[19] = -1 no slot has that type, so the result is -1 and
								// the priority switch below runs instead.
								int slot = findFreeSlot(c[19]);

								if (slot >= 0) {

									// The first free slot is remembered; if a remembered slot is
									// already taken, the task is reissued.
									if (c[18] < 0)
										c[18] = slot;

									else if (ManagerEngine.slotOccupants[c[18]] >= 0)

										retryTask(c);

									if (c[18] >= 0) {

										pathDir = -2;

										acted = true;

										// A unit that did not move this tick but is within 48 px
										// of the slot counts as arrived.
										if (!positionChanged(c)
												&& ManagerEngine.squaredDistance(c[0], c[1],
														(short) (ManagerEngine.slotData[c[18] * 2 + 1] >>> 16),
														(short) (ManagerEngine.slotData[c[18] * 2 + 1] & 0xFFFF)) < (48 * 48))

											pathDir = -1;

										// Otherwise it steers to the slot's pixel position with
										// arguments 25 and 100.
										if (pathDir == -2)

											pathDir = ManagerEngine.chooseDirection(c[0], c[1],

													(short) (ManagerEngine.slotData[c[18] * 2 + 1] >>> 16),

													(short) (ManagerEngine.slotData[c[18] * 2 + 1] & 0xFFFF), 25, 100);

										// On arrival, counter is reset and the slot is reserved,
										// which moves the unit to phase 2.
										if (pathDir == -1) {

											ManagerEngine.counter = 0;

											reserveSlot(c, c[18]);
										}
									}
								} else
									switch (c[15] & 0x7fffffff) {

									// Priority 9 has no slot and works where it stands.
									case 9:

										c[4] = 2;
										c[20] = 0;
										c[8] = 0;
										ManagerEngine.counter = 0;
										break;

									case 82:

										// Heads for the card centre and enters phase 5 on arrival
										// or once counter passes 10.
										if ((pathDir = ManagerEngine.chooseDirection(c[0], c[1], ManagerEngine.cardData[c[21]][0] * 24 + 12, ManagerEngine.cardData[c[21]][1] * 24 + 12, 50, 50)) == -1 || ManagerEngine.counter > 10) {
											c[4] = 5;
											c[20] = 0;
											c[8] = 0;
											ManagerEngine.counter = 0;
											pathDir = -1;
										}
										break;
									// Any other task without a free slot is reissued unless it is
									// locked.
									default:

										if (c[15] >>> 31 != 1)
											retryTask(c);
									}

							} else if (ManagerEngine.frameTick % 2 == 0 && c[26] == 0) {

								// Off the target card, every other tick, a unit that has stopped
								// moving drops its task.
								acted = true;

								if (!positionChanged(c))

									resetUnit(c, false);
							}

						} else if (c[4] == 3) {

							// A paired unit that stopped moving breaks the pair; one within 5 px
							// of its partner puts both into phase 4.
							if (!positionChanged(c))

								resetPair(c);
							else if ((pathDir = ManagerEngine.chooseDirection(c[0], c[1],

									ManagerEngine.entities[c[16]][0],

									ManagerEngine.entities[c[16]][1], 5, 50)) == -1) {

								c[4] = 4;
								c[8] = 0;
								ManagerEngine.entities[c[16]][4] = 4;
								ManagerEngine.entities[c[16]][8] = 0;
							}
						}
					}

					// Every 10 ticks, a walking unit that neither moved nor acted is reissued its
					// task, or reset when it has no target.
					if (ManagerEngine.frameTick % 10 == 0 && c[26] == 0 && !acted && !positionChanged(c) && c[4] == 1) {

						if (c[14] == -1)

							resetUnit(c, false);
						else
							assignTask(c, c[14], c[15] & 0x7fffffff);
					}

					// c[7] is the facing; c[8] is the animation frame, which moveUnit needs above
					// 0 to move, so 0 stops the unit.
					if (pathDir >= 0) {

						c[7] = pathDir;
						if (c[8] == 0)
							c[8] = 1;
					} else
						c[8] = 0;

					// Every 10 ticks, work in phases 2, 4 and 5 advances by priority. food,
					// energy and mood are copies of c[9] bits 13-19, c[11] bits 0-6 and c[10] bits
					// 23-29; they are changed locally and passed to updateNeeds.
					if (ManagerEngine.frameTick % 10 == 0) {
						int food = (c[9] >> 13) & 127;
						int energy = (c[11] >> 0) & 127;
						int mood = (c[10] >> 23) & 127;
						int phase;

						if ((phase = c[4]) == 2 || phase == 4 || phase == 5) {
							switch (c[15] & 0x7fffffff) {

							case 9:

								// Waits for allGathered, then five counts. At the end, energy (the c[11] low
								// field) is set to 50 (0x32).
								if (!ManagerEngine.groupGathered)

									allGathered();
								else {

									c[20]++;

									if (c[20] >= 5) {

										energy = 0x32;

										resetUnit(c, false);

										if (ManagerEngine.settings[3] == 1)

											ManagerEngine.playRandomCue();
										break;
									}

									ManagerEngine.spawnEffect(c[0], c[1], 0,

											ManagerEngine.randomBelow(4) + 10);

									if ((c[20] & 1) == 0)
										if (ManagerEngine.settings[3] == 1)

											ManagerEngine.queueSound(6,

													0);
								}
								break;

							// Each count costs 10 energy. The pair ends when both energies are
							// used up or the partner's priority is no longer 7.
							case 7:

								energy -= 10;

								if (energy <= 0 && ((ManagerEngine.entities[c[16]][11] >> 0) & 127) <= 0

								|| (ManagerEngine.entities[c[16]][15] & 0x7fffffff) != 7) {

									resetPair(c);

									ManagerEngine.playRandomCue();
									break;
								}

								ManagerEngine.spawnEffect(c[0], c[1], 0, ManagerEngine.randomBelow(4) + 10);

								if (ManagerEngine.settings[3] == 1 && c[20] != 0) {

									ManagerEngine.queueSound(6, 0);
									c[20] = 0;
									break;
								}

								c[20] = 1;
								break;

							case 80:
							case 81:

								// c[20] starts at 0 in reserveSlot, so the first count is 1;
								// effects appear at count 4 and around the slot on every count.
								c[20]++;

								if (c[20] == 0 || c[20] == 4) {

									ManagerEngine.spawnEffect(c[0],

											c[1], -10, 3);

								}

								for (int sp = 0; sp < 6; sp++)

									ManagerEngine.spawnEffect((short) (ManagerEngine.slotData[c[18] * 2 + 1] >>> 16) + ManagerEngine.randomBelow(20) - 10,

											(short) (ManagerEngine.slotData[c[18] * 2 + 1] & 0xFFFF) + ManagerEngine.randomBelow(20) - 10,

											0, ManagerEngine.randomBelow(4) + 10);

								// On the fifth count, 80 raises c[9] bits 20-26 by 10 and spends
								// 5000, and 81 raises c[10] bits 0-6 and spends 15000, both capped
								// at 100.
								if (c[20] >= 5) {

									if ((c[15] & 0x7fffffff) == 80) {

										int raised = Math.min((100), Math.max(0,

												((c[9] >> 20) & 127) + 10));

										c[9] &= ~(127 << 20);

										c[9] |= (raised & 127) << 20;

										ManagerEngine.spendCash(5000);
									} else {

										int raised = Math.min((100), Math.max(0,

												((c[10] >> 0) & 127) + 10));

										c[10] &= ~127;

										c[10] |= (raised & 127) << 0;

										ManagerEngine.spendCash(15000);
									}

									resetUnit(c, false);
								} else if (c[20] == 1)

									if (ManagerEngine.settings[3] == 1)

										ManagerEngine.queueSound(11, 0);
								break;

							case 70: {

								// scoreIndex is the genre chosen in tryApplyAction; counts 1-4
								// play effects, and an empty supply ends the work early.
								int scoreIndex = c[25];
								c[20]++;

								if (c[20] < 5) {

									if ((c[20] & 1) == 0)

										if (ManagerEngine.settings[3] == 1)

											ManagerEngine.queueSound(6,

													0);

									for (int sp = 0; sp < 4; sp++)

										ManagerEngine.spawnEffect(

												(short) (ManagerEngine.slotData[c[18] * 2 + 1] >>> 16) + ManagerEngine.randomBelow(40) - 20,

												(short) (ManagerEngine.slotData[c[18] * 2 + 1] & 0xFFFF) + ManagerEngine.randomBelow(40) - 20 + 20,

												-20,

												ManagerEngine.randomBelow(4) + 10);

									if (ManagerEngine.genreSupply[scoreIndex] <= 0) {

										ManagerEngine.queueTimedMessage(ManagerEngine.getText(336), 2, false);

										resetUnit(c, false);
									}
									break;

								} else {

									// The gain scales with supply: supply 65 gives 1 + 65/20 = 4,
									// which addStat may lower to stay at 100 or below.
									int gain = 1 + ManagerEngine.genreSupply[scoreIndex] / 20;

									int raised = Math.min((100), Math.max(0,

									(((c[11] >> 14) & 127) + 1)));

									c[11] &= ~(127 << 14);

									c[11] |= (raised & 127) << 14;

									gain = addStat(c, scoreIndex, gain);

									// Supply drops by 10 to 19 per completed work, then is set
									// back to 0 if it went below.
									ManagerEngine.genreSupply[scoreIndex] -= 10 + ManagerEngine.randomBelow(10);

									ManagerEngine.pushMessage(

									ManagerEngine.replaceFirst(

									ManagerEngine.replaceFirst(

									ManagerEngine.replaceFirst(

											ManagerEngine.getText(55), "<n>",

											ManagerEngine.describeUnit((c[9] >> 1) & 0xFFF)), "<g>",

											ManagerEngine.getGenreName(scoreIndex)), "<v>",

											String.valueOf(gain)));

									if (ManagerEngine.genreSupply[scoreIndex] <= 0) {

										ManagerEngine.genreSupply[scoreIndex] = 0;

										ManagerEngine.queueTimedMessage(

												ManagerEngine.getText(335),

												2, true);

									}

									resetUnit(c, false);
								}
								break;
							}

							case 2:

								if (c[20] == 0 || c[20] == 6)

									ManagerEngine.spawnEffect(c[0],

											c[1], -10, 3);

								// After seven counts, mood gains 60.
								if (++c[20] > 6) {

									mood += 60;

									resetUnit(c, false);
								} else if (c[20] == 1)

									if (ManagerEngine.settings[3] == 1)

										ManagerEngine.queueSound(10,

												0);
								break;

							case 10:

								// While supplyLevel is above 0, the ninth count cuts it by 7 and
								// adds 60 to food. Each other unit doing the same work on
								// this card adds 3 to mood per count. When supplyLevel is used up,
								// mood (c[10] bits 23-29) drops by 15.
								if (ManagerEngine.supplyLevel > 0) {

									if (++c[20] > (8)) {

										ManagerEngine.supplyLevel -= 7;

										food += 60;

										resetUnit(c, false);
									} else {

										if (c[20] == 1)

											if (ManagerEngine.settings[3] == 1)

												ManagerEngine.queueSound(13,

														0);

										for (int other = 0; other < 160; other++)

											if (ManagerEngine.entities[other][3] == 2)

												if (ManagerEngine.entities[other] != c)

													if ((ManagerEngine.entities[other][15] & 0x7fffffff) == 10)

															if (ManagerEngine.entities[other][21] == c[21]) {

																mood += 3;

																ManagerEngine.spawnParticle(c[0] - ManagerEngine.spriteTable[602] / 2,

																		c[1] + 1, -(

																				ManagerEngine.spriteTable[c[8] * 10 + 3] * 2

																						+ ManagerEngine.spriteTable[c[8] * 10 + 3] / 2),

																		60, 10, 0, 0, 0, 0, 0, 90, true);
															}
									}
								} else {

									mood -= 15;

									resetUnit(c, false);
								}

								if (ManagerEngine.supplyLevel <= 0)

									ManagerEngine.queueTimedMessage(ManagerEngine.getText(221), 1, false);
								break;

							case 5:

								// After seven counts, mood and food each gain 30 to 49.
								if (++c[20] > 6) {

									mood += 30 + ManagerEngine.randomBelow(20);

									food += 30 + ManagerEngine.randomBelow(20);

									resetUnit(c, false);
								} else if (c[20] == 1)

									if (ManagerEngine.settings[3] == 1)

										ManagerEngine.queueSound(12,

												0);
								break;

							}

							// c[10] bits 7-22 (mask 0x7fff80) hold the 16-bit result of
							// unitValue.
							int hirePrice = ManagerEngine.unitValue(c);

							c[10] &= ~0x7fff80;

							c[10] |= (hirePrice & 65535) << 7;

						}

						// Changes to the local food, energy and mood take effect only through this
						// call.
						ManagerEngine.updateNeeds(c, food, energy, mood);

						// Read back from c[] after updateNeeds rather than reusing the
						// locals.
						int foodNow = c[9] >> 13 & 127;
						int moodNow = c[10] >> 23 & 127;

						// While a scene is being shot, a cast member with energy of 20 or more is
						// sent to the scene card in state 7 at priority 82; one with less is
						// flagged as too tired.
						if (ManagerEngine.shootingScene >= 0 && ManagerEngine.projectActive && ManagerEngine.sceneMarked[ManagerEngine.shootingScene]) {

							boolean tooTired = false;

							if ((c[15] & 0x7fffffff) != 82) {

								if (ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 2]) == c

								|| ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 3]) == c

								|| ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 4]) == c

								|| ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 5]) == c) {

									if ((c[11] & 127) >= 20

									&& ManagerEngine.cardData[ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0]][2] == 7)

										tryAssign(c, ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0], 82);
									else if ((c[11] & 127) < 20)

										tooTired = true;
								}
							} else if ((c[11] & 127) < 20)

								resetUnit(c, true);

							// id - 2 + 4 gives 4 to 7, one value per cast column.
							if (tooTired)
								for (int id = 2; id <= 5; id++) {

									int[] unit = ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + id]);
									if (unit == c)
										ManagerEngine.queueTimedMessage(
												ManagerEngine.replaceFirst(

												ManagerEngine.getText(307), "<name>",

												ManagerEngine.describeUnit((unit[9] >> 1) & 0xFFF))
												, id - 2 + 4, false);
								}
						}

						// Automatic needs apply in this order. While supplyLevel is above 0, a low
						// bonus (under 20, or under 40 when idle) tries card 2 at priority 10,
						// then card 6 at 5. A low c[10] field (under 50) tries card 4 at 2, then
						// card 6 at 5. A c[11] low field of 105 or more looks for a pairing at 7.
						if (ManagerEngine.supplyLevel > 0 && (foodNow < 20

						|| (c[4]) == 0 && foodNow < 40)

								&& !tryAssign(c, 2, 10))

							tryAssign(c, 6, 5);

						if (((c[10] >> 23 & 127) < 50)

								&& ((c[15] & 0x7fffffff) != 5)
								&& ((c[15] & 0x7fffffff) != 2)

								&& !tryAssign(c, 4, 2))

							tryAssign(c, 6, 5);

						if ((c[11] & 127) >= 105)

							seekPartner(c, 7);

						// Every 300 ticks, a unit whose mood is used up and that is in no event
						// record has about a 10 in 128 chance to trigger this.
						if (moodNow <= 0 && ManagerEngine.frameTick % 300 == 0

								&& (ManagerEngine.randomPositive() & 127) < 10

								&& c != ManagerEngine.playerUnit) {

							boolean quits = true;

							if (ManagerEngine.projectActive)
								for (int id = 0; id < 10; id++)

									if (ManagerEngine.getEntity(ManagerEngine.sceneData[id * 7 + 2]) == c

									|| ManagerEngine.getEntity(ManagerEngine.sceneData[id * 7 + 3]) == c

									|| ManagerEngine.getEntity(ManagerEngine.sceneData[id * 7 + 4]) == c

									|| ManagerEngine.getEntity(ManagerEngine.sceneData[id * 7 + 5]) == c)

										quits = false;
							if (quits) {

								ManagerEngine.pushMessage(
										ManagerEngine.replaceFirst(

										ManagerEngine.getText(56), "<name>",

										ManagerEngine.describeUnit((c[9] >> 1) & 0xFFF)));

								// dismissStaff takes the unit's staff index c[12].
								ManagerEngine.dismissStaff(c[12]);

							}
							// This break leaves the switch whether or not the unit quit, so the
							// shared kind-1 checks, door proximity included, are skipped for it
							// this tick.
							break;
						}
					}
				}
				// units fall through to the shared checks below

				case 1: {

					int mapX = c[0];
					int mapY = c[1];

					if (c[3] == 1) {

						// Every 8 ticks, with a 1 in 2 chance, a particle appears 10 px to the
						// side: -10 when facing 3, and none when facing 2.
						if ((ManagerEngine.frameTick & 7) == 0 && ManagerEngine.randomBelow(2) == 0) {

							int off = 10;

							if (c[7] != 2) {

								if (c[7] == 3)
									off = -10;

								ManagerEngine.spawnParticle(mapX + off,
										mapY + 1, -27, 4, 12, 3, 0, 0, -1, 1, 0, false);
							}
						}

						// Kind-1 cast members take priority 82 and the scene card directly, with
						// no path or slot.
						if (ManagerEngine.projectActive && ManagerEngine.shootingScene >= 0 && c[15] >>> 31 != 1

								&& (c[15] & 0x7fffffff) != 82

								&& ManagerEngine.cardData[ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0]][2] == 7

								&& (ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 2]) == c

								|| ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 3]) == c

								|| ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 4]) == c

								|| ManagerEngine.getEntity(ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 5]) == c)

								&& ((c[11] >> 0) & 127) >= 20) {

							c[15] = 82;

							c[14] = ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0];
						}
					}

					// Entities within 24 px of the checked joint's centre keep it open.
					if (ManagerEngine.canCloseJoint)
						if (ManagerEngine.isWithinRange(mapX, mapY,

								(ManagerEngine.jointTable[doorIndex] >> 24)
										* 24 + 12,
								((ManagerEngine.jointTable[doorIndex] >> 16) & 255)
										* 24 + 12, 24))

							ManagerEngine.canCloseJoint = false;
					break;
				}

				// Kind 3: c[5] is the remaining life, c[6] and c[8] are frame and move intervals,
				// and c[9] to c[11] are per-move offsets. c[5] = 3 survives three updates and is
				// removed on the fourth.
				case 3:

					if (c[5] >= 0)
						c[5]--;
					if (c[5] < 0)

						ManagerEngine.resetEntity(c);
					else {
						// A zero interval is skipped because the modulo would throw.
						if (c[6] != 0)

							if (ManagerEngine.frameTick % c[6] == 0)
								c[7]++;
						if (c[8] != 0)

							if (ManagerEngine.frameTick % c[8] == 0) {
								c[0] += c[9];
								c[1] += c[10];
								c[2] += c[11];
							}
					}
					break;
			}
		}

		// Clears bit 0 of the joint entry and plays the close sound.
		if (ManagerEngine.canCloseJoint) {

			ManagerEngine.jointTable[doorIndex] &= -1 ^ 1;

			ManagerEngine.playDoorClose(doorIndex);
		}
	}

	public static final void updatePlayer(int keys) {

		if (ManagerEngine.frameTick % 10 == 0) {

			// Every 10 ticks counter rises and needs update with unchanged values, since the
			// player does no timed work here.
			ManagerEngine.counter++;

			ManagerEngine.updateNeeds(ManagerEngine.playerUnit, (ManagerEngine.playerUnit[9] >> 13) & 127,
					(ManagerEngine.playerUnit[11] >> 0) & 127, (ManagerEngine.playerUnit[10] >> 23) & 127);

		}

		boolean moving = keys != 0;

		// A locked task hands the player to updateUnits as kind 2, so keys are ignored.
		if (ManagerEngine.playerUnit[15] >>> 31 == 1)

			ManagerEngine.playerUnit[3] = 2;

		if (ManagerEngine.playerUnit[3] != 1)
			return;

		// Priority 7 means paired, and keys are ignored.
		switch (ManagerEngine.playerUnit[15] & 0x7fffffff) {

		case 7:
			return;

		case 82:

			// When the player stands on the event card and castInRoom holds, the task is
			// reissued through tryAssign. c[15] is zeroed first so the priority and lock test
			// passes, and the lock is set again afterwards.
			if (ManagerEngine.playerUnit[21] == ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0])

				if (ManagerEngine.castInRoom()) {

					if (ManagerEngine.counter > 5)

						ManagerEngine.counter = 0;

					ManagerEngine.playerUnit[3] = 2;
					ManagerEngine.playerUnit[15] = 0;

					tryAssign(ManagerEngine.playerUnit,

							ManagerEngine.sceneData[ManagerEngine.shootingScene * 7 + 0], 82);
					ManagerEngine.playerUnit[15] |= 0x80000000;
					return;
				}
			break;
		}

		// With no key, the animation stops; the phase is left as it is.
		if (!moving) {

			ManagerEngine.playerUnit[8] = 0;
			return;
		} else {
			// A key cancels the current phase and sets the facing from the key.
			ManagerEngine.playerUnit[4] = 0;

			ManagerEngine.playerUnit[7] = directionIndex(keys);

			if (ManagerEngine.playerUnit[8] == 0)

				ManagerEngine.playerUnit[8] = 1;
		}

	}

	public static final void moveUnits() {

		// Kind 1 moves 6 px per step and kind 2 moves 4 px.
		for (int a = 0; a < 160; a++)

			switch (ManagerEngine.entities[a][3]) {

			case 1:

				moveUnit(ManagerEngine.entities[a], 6);
				break;

			case 2:

				moveUnit(ManagerEngine.entities[a], 4);
				break;
			}

	}

	public static final void moveUnit(int[] c, int speed) {

		int nX = c[0], nY = c[1], dir = c[7];

		// Units whose animation frame is 0 or below stay where they are.
		if (c[8] <= 0)
			return;

		// The value cycles 1..4 and only advances while updatePass is 0.
		if (ManagerEngine.updatePass == 0)

			if (++c[8] > 4)

				c[8] = 1;
		// The step is clamped to the map's pixel area; on a 20-tile-high map y = 478 moving +4
		// becomes 479.
		switch (dir) {

		case 0:

			nY = c[1] + speed > ManagerEngine.mapHeight * 24 ?

			ManagerEngine.mapHeight * 24 - 1 : c[1] + speed;
			break;

		case 2:

			nY = c[1] - speed < 0 ? 0 : c[1] - speed;
			break;

		case 1:

			nX = c[0] + speed > ManagerEngine.mapWidth * 24 ?

			ManagerEngine.mapWidth * 24 - 1 : c[0] + speed;
			break;

		case 3:

			nX = c[0] - speed < 0 ? 0 : c[0] - speed;
			break;
		}

		boolean leftFree = false, rightFree = false;

		// Probes 8 px (24/3) to each side of the new point for passable ground and no entity.
		if (ManagerEngine.isTilePassable(nX - 24 / 3, nY, c) && ManagerEngine.findEntityAt(nX - 24 / 3, nY) == -1)

			leftFree = true;
		if (ManagerEngine.isTilePassable(nX + 24 / 3, nY, c) && ManagerEngine.findEntityAt(nX + 24 / 3, nY) == -1)

			rightFree = true;

		// With both sides blocked the unit does not move at all.
		if (!leftFree && !rightFree)
			return;

		// With one side blocked the step turns sideways toward the free side by speed, and a
		// vertical mover turns to face that way.
		if (!rightFree) {
			nY = c[1];

			if (dir == 2 || dir == 0)

				c[7] = 3;
			nX -= speed;
		} else if (!leftFree) {
			nY = c[1];

			if (dir == 2 || dir == 0)

				c[7] = 1;
			nX += speed;
		}

		// Moving onto a door tile opens the door; only the player hears the opening sound.
		if ((ManagerEngine.tileMap[(nY / (24)) * ManagerEngine.mapWidth +

		(nX / (24))] & 15) == 3

				&& ManagerEngine.crossesTileBoundary(c[0], c[1], nX, nY)) {

			int n = (ManagerEngine.tileMap[(nY / (24)) * ManagerEngine.mapWidth +

			(nX / (24))] >>> 4) & 127;

			if (!ManagerEngine.isDoorOpen(n)) {

				if (c == ManagerEngine.playerUnit)

					ManagerEngine.playDoorOpen(n);
			}

			ManagerEngine.openDoor(n);

		}
		// Leaving a door tile sets the card from the joint: facing 0 uses bits 8-11 and facing 2
		// uses bits 12-15. A sideways exit keeps c[21].
		if ((ManagerEngine.tileMap[(c[1] / (24)) * ManagerEngine.mapWidth +

		(c[0] / (24))] & 15) == 3

				&& ManagerEngine.crossesTileBoundary(c[0], c[1], nX, nY)) {

			int newRoom = -1, n = (ManagerEngine.tileMap[(c[1] / (24)) * ManagerEngine.mapWidth +

			(c[0] / (24))] >>> 4) & 127;

			switch (c[7]) {

			case 0:

				newRoom = (ManagerEngine.jointTable[n] >> 8) & 15;
				break;

			case 2:

				newRoom = (ManagerEngine.jointTable[n] >> 12) & 15;
				break;

			}

			if (newRoom >= 0) {

				c[21] = newRoom;

				// Hint 420 shows once when the player enters card 7.
				if (newRoom == 7) {

					if (c == ManagerEngine.playerUnit) {

						ManagerEngine.showHintOnce(420);
					}
				}
			}

			// Only the entity held in followedEntity shows the room name, for 20 draws. It is skipped
			// while that entity stands on its priority-82 target.
			if (ManagerEngine.followedEntity == c)

				if ((c[15] & 0x7fffffff) != 82

				|| c[21] != c[14]) {

					// Slot 0 shows the card name for 20 draws in font 2, with icons equal to the
					// card's level (0 for card 0), and slot 1 is cleared.
					showMessage(ManagerEngine.roomNames[c[21]],

							20,

							c[21] != 0 ? ManagerEngine.cardData[c[21]][5] : 0, 2, 0);
					clearMessage(1);

					// Slot 1 then shows text 346 with "5" when the new card is above 0 and in
					// state 1.
					if (newRoom > 0)

						if (ManagerEngine.cardData[newRoom][2] == 1)

							showMessage(
							ManagerEngine.getText(346) + ": "

									+ "5", 20, 0, 0, 1);
				}
		}

		// The position is written only here, after all checks have passed.
		c[0] = nX;
		c[1] = nY;
	}

	/**
	 * Adds amount to the given stat but not above 100, and returns the amount actually added; e.g. stat 95
	 * plus 10 adds 5.
	 */
	public static final int addStat(int[] c, int stat, int amount) {

		int current = getStat(c, stat);

		// Only the upper bound is applied here. A negative amount is returned unchanged while
		// setStat stores at least 0, so stat 5 with -10 stores 0 and returns -10.
		if (current + (amount) > 100)

			amount = (100 - current);

		setStat(c, stat, current + (amount));

		return amount;
	}

	/**
	 * Stores value as the given stat, clamped to 0..100 in a 7-bit field. Stat 0 goes in c[11] bits 21-27, stats
	 * 1-4 in c[22] and 5-8 in c[23] at shifts 0, 7, 14 and 21, and stat 9 in c[24] bits 0-6. Other
	 * indices are ignored, and getStat returns 0 for them.
	 */
	public static final void setStat(int[] c, int stat, int value) {

		// The clamp comes before the 7-bit mask, so no value wraps.
		value = Math.min(100, Math.max(0, value));
		switch (stat) {

		case 0:

			c[11] &= ~(127 << 21);
			c[11] |= (value & 127) << 21;
			break;

		case 1:

			c[22] &= ~127;
			c[22] |= (value & 127) << 0;
			break;

		case 2:

			c[22] &= ~(127 << 7);
			c[22] |= (value & 127) << 7;
			break;

		case 3:

			c[22] &= ~(127 << 14);
			c[22] |= (value & 127) << 14;
			break;

		case 4:

			c[22] &= ~(127 << 21);
			c[22] |= (value & 127) << 21;
			break;

		case 5:

			c[23] &= ~127;
			c[23] |= (value & 127) << 0;
			break;

		case 6:

			c[23] &= ~(127 << 7);
			c[23] |= (value & 127) << 7;
			break;

		case 7:

			c[23] &= ~(127 << 14);
			c[23] |= (value & 127) << 14;

			break;

		case 8:

			c[23] &= ~(127 << 21);
			c[23] |= (value & 127) << 21;

			break;

		case 9:

			c[24] &= ~127;
			c[24] |= (value & 127) << 0;
			break;
		}

	}

	public static final int getStat(int[] c, int stat) {

		switch (stat) {

		case 0:

			return (c[11] >> 21) & 127;

		case 1:

			return (c[22] >> 0) & 127;

		case 2:

			return (c[22] >> 7) & 127;

		case 3:

			return (c[22] >> 14) & 127;

		case 4:

			return (c[22] >> 21) & 127;

		case 5:

			return (c[23] >> 0) & 127;

		case 6:

			return (c[23] >> 7) & 127;

		case 7:

			return (c[23] >> 14) & 127;

		case 8:

			return (c[23] >> 21) & 127;

		case 9:

			return (c[24] >> 0) & 127;
		}
		// Unknown stat indices read as 0, matching setStat ignoring them.
		return 0;
	}

	public final void sizeChanged(int w, int h) {
	}

	/**
	 * The engine is kept in a static field, so the last canvas constructed decides where every
	 * instance forwards.
	 */
	public GameCanvas(ManagerEngine sc) {

		super();

		engine = sc;

		setFullScreenMode(true);

	}

	public final void setPendingCommand(int delay, int command, boolean fullLoad) {
		// With 120 ms frames, a delay of 500 fires on the fifth frame: 500 - 4*120 = 20, then 20 -
		// 120 falls to 0 or below.
		commandDelay = delay;
		pendingCommand = command;
		pendingFullLoad = fullLoad;
	}

	/**
	 * Starts a new loop thread only when none exists or the current one was told to stop. An old
	 * thread still looping exits after its frame because it is no longer gameThread. The second flag is not
	 * used.
	 */
	public final void startGameLoop(boolean keepRunning, boolean b2) {

		if ((gameThread == null || !running)) {
			running = keepRunning;
			gameThread = new Thread(this);
			gameThread.start();
		}

	}

	/**
	 * Acts only during play (inGame): it stops all sounds and, unless a command script is
	 * running, locks input.
	 */
	public static final void pauseGame() {
		if (inGame) {
			SoundPlayer.stopAll();
			if (ManagerEngine.commandScript == null)
				ManagerEngine.inputLocked = true;
		}
	}

	public final void paint(Graphics g) {
		engine.paint(g);
	}

	public final void KEYPRESSED(int keyCode) {

		// During a delay a press shortens it to 1 ms, so the command fires on the next frame
		// instead of being skipped, and the press itself is dropped.
		if (commandDelay > 0) {
			commandDelay = 1;
			return;
		}

		// Advances to the next ring entry before checking whether it is occupied.
		keyHistoryIndex++;
		keyHistoryIndex %= 3;

		// If the entry is taken, the last empty entry is used instead. Only new codes are ever
		// written, so once three positive codes are stored every press first releases the code it
		// replaces.
		if (keyHistory[keyHistoryIndex] > 0) {

			for (int i = 0; i < 3; i++)

				if (keyHistory[i] == 0)

					keyHistoryIndex = i;

			if (keyHistory[keyHistoryIndex] > 0)

				engine.keyReleased(keyHistory[keyHistoryIndex]);
		}

		// The code is stored before keyPressed runs, so the ring already holds it during that
		// call.
		keyHistory[keyHistoryIndex] = keyCode;

		engine.keyPressed(keyCode);
	}

	public final void KEYREPEATED(int keyCode) {
	}

	public final void KEYRELEASED(int keyCode) {

		// Releases are dropped while a command is pending.
		if (commandDelay > 0)
			return;

		engine.keyReleased(keyCode);
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {

		// Clearing running and sleeping briefly gives the old loop a chance to finish its frame;
		// startGameLoop then sees running false and starts a new thread.
		pauseGame();
		running = false;
		// An interruption of the short sleep is ignored.
		try {
			Thread.sleep(10);
		} catch (Exception e) {
		}

		startGameLoop(true, true);
	}

	public final void run() {

		do {

			engine.tick();

			repaint();

			serviceRepaints();

			// Measured after the repaint, so the frame's tick and drawing both count toward the
			// 120 ms budget.
			frameEndTime = System.currentTimeMillis();
			long usedTime = (frameEndTime - lastFrameTime);
			// The loop sleeps off the rest of 120 ms, about eight frames a second; a slower frame
			// does not sleep.
			if (usedTime < 120)
				try {

					Thread.sleep(120 - usedTime);
				} catch (Exception e) {
				}

			// Measured again after the sleep, so the delay countdown uses the whole frame time.
			usedTime = (System.currentTimeMillis() - lastFrameTime);
			lastFrameTime = System.currentTimeMillis();

			// Only frame times from 1 to 999 ms count down the delay, so a long stall or the first
			// frame does not use it up.
			if (commandDelay > 0 && usedTime > 0 && usedTime < 1000) {
				commandDelay -= (int) usedTime;

				if (commandDelay <= 0) {
					commandDelay = 0;

					// The pending command fires once, and commandDelay is set to 0 first.
					if ((pendingCommand & 0x400) != 0) {

						ManagerEngine.showScreenWithFlag(
								pendingCommand & 0x3ff,

								pendingFullLoad);
					} else
						ManagerEngine.handleCommand(pendingCommand, 0, 0, 0);
				}
			}
		} while (running && gameThread == Thread.currentThread());

	}

}
