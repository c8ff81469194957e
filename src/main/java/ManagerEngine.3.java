import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ManagerEngine extends MIDlet implements CommandListener {
  public static int screenWidth;
  public static int screenHeight;

  public static int scoreTotal;
  public static int[] cargoSlots = new int[70];
  public static int edgeCount;
  public static boolean active;

  public static boolean[] flags = new boolean[10];

  public static int currentSet;

  public static int counter = 0;
  public static final int[] pieceSizes = { 30, 50, 8, 12, 30, 50 };
  public static int[] mapData = new int[135];
  public static int cursor;
  public static int bestSet;
  public static long[] timers = new long[25];
  public static int[] coinSlots = new int[10];
  public static int[][] palette = {
      {
          12282410, 16751435, 16763024
      }
  };
  /**
   * Each row holds variants of the matching palette row, each as long as that row.
   */
  public static int[][] colorPalette = {
      {
          7816192, 10048768, 14252289, 7816192, 10048768, 14252289
      }
  };

  public static short[] shortTable;

  public static int[] jumpTable = new int[40];
  public static int animStep;
  public static int shadowColor;
  public static int[][] entities = new int[160][30];
  public static int[] keyTable;
  public static int[] jointTable;

  public static short[][] cardData;

  public static String[] roomNames;

  public static int mapWidth;

  public static int unitCount;

  public static int pageCount;

  public static int accumulator = 0;

  public static short[][] cardRecords;

  public static int effectCount = 0;

  public static int[] hitPoints = new int[2];
  public static String[] messages = new String[2];
  public static int[][] actionQueue = new int[3][4];
  public static int actionCount = 0;
  public static int actionIndex;
  public static int cameraX;
  public static int cameraY;
  public static int battleMode;
  public static int[] commandPath;
  public static int bonusTotal;
  public static int awaitTick;
  public static int attackTotal;
  public static int commandPhase;
  private static int centerX = 0;
  private static int centerY = 0;
  public static int[] costs2 = new int[10];
  public static final Random random = new Random();
  public static GameCanvas canvas;
  public static Graphics screenGraphics;
  public static int frameTick;
  public static int lastLoaded;
  public static int loadIndex;
  public static int spriteCount;
  private static char[] delimiters = {
      '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'
  };

  public static int lineCount = 0;

  public static Font currentFont = null;

  public static int[] crcTable = null;

  public static Image[] sprites = new Image[71];

  public static boolean[] unlocked = new boolean[71];

  public static int clipX;

  public static int clipY;

  public static int clipWidth;

  public static int clipHeight;

  private static boolean[] imageUsed = new boolean[71];

  public static byte[] byteTable2 = new byte[71];

  public static short[] spriteX = new short[71];

  public static short[] spriteY = new short[71];

  public static Image backBuffer;
  public static Graphics backGraphics;
  public static int bufferColumns;
  public static int bufferRows;
  public static int bufferBaseColumn;
  public static int bufferBaseRow;
  public static int lastViewColumn;
  public static int lastViewRow;
  public static int bufferWidth;
  public static int bufferHeight;
  private static int viewColumn;
  private static int viewRow;
  public static Class engineClass;

  public static final void drawScrollingText(final Graphics g, String str, int x1, int x2, int y, int y2, int color, boolean effect, int pos) {
    if (str == null) {
      return;
    }

    // Strings longer than 50 characters are not drawn.
    if (str.length() > 50) {
      return;
    }
    int w = x2 - x1;
    int h = y2 - y;

    int sz = g.getFont().stringWidth(str);

    int n;
    if (sz > w && effect) {
      // Text wider than the box scrolls left, wrapping around after a 25 pixel gap
      g.setClip(x1, y, w, h);

      // Each call takes the next jumpTable slot, so a string keeps its offset only while calls
      // come in the same order until animStep is set back; there are 40 slots.
      n = jumpTable[animStep];

      // Advances 5 pixels per call; past the text width it restarts at -25, leaving a 25-pixel
      // gap.
      n += 5;
      if (n > sz) {
        n = -25;
      }

      pos = 4;
    } else {
      // 4 and 8 are Graphics.LEFT and RIGHT; any other value centers in the box.
      if (pos == 4) {
        n = 0;
      } else {
        if (pos == 8) {
          n = -w;
        } else {
          n = -w >> 1;
        }
      }
    }

    pos = pos | 0x10;

    drawShadowedString(g, str, x1 - n, y, pos, shadowColor, color);

    // Once the tail has scrolled in, a second copy follows 25 pixels behind to fill the box.
    if (((sz + (25 - n)) < w) && (sz > w) && effect) {
      drawShadowedString(g, str, x1 + sz + 25 - n, y, pos, shadowColor, color);
    }

    jumpTable[animStep] = n;
    animStep++;

    // Resets to the full screen, discarding any clip the caller had set.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public static final void updateMaxTextWidth(final String word) {
    if (measureTextWidth(word, currentFont) > lineCount) {
      lineCount = measureTextWidth(word, currentFont);
    }
  }

  private static final boolean isPng(final byte[] b) {
    boolean result = true;

    byte[] n = { -119, 80, 78, 71, 13, 10, 26, 10 };

    for (int i = 0; i < 8; i++) {
      if (n[i] != b[i]) {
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
    int l;
    int crc;

    {
      l = readBigEndianInt(b, pos);

      crc =
          ((b[pos + 8 + l + 0] + 256) % 256 << 24) | ((b[pos + 8 + l + 1] + 256) % 256 << 16)
          | ((b[pos + 8 + l + 2] + 256) % 256 << 8) | ((b[pos + 8 + l + 3] + 256) % 256);
    }

    {
      // The CRC covers type and data, not the length field.
      final int value = crc32(b, pos + 4, l + 4);

      if (crc == value) {
        return true;
      }
    }

    return false;
  }

  private static final void writeChunkCrc(final byte[] b, final int pos) {
    int l =
        ((b[pos + 0] + 256) % 256 << 24) | ((b[pos + 1] + 256) % 256 << 16)
        | ((b[pos + 2] + 256) % 256 << 8) | ((b[pos + 3] + 256) % 256);

    {
      final int value = crc32(b, pos + 4, l + 4);

      b[pos + 8 + l + 0] = (byte) (value >>> 24 & 0xFF);
      b[pos + 8 + l + 1] = (byte) (value >>> 16 & 0xFF);
      b[pos + 8 + l + 2] = (byte) (value >>> 8 & 0xFF);
      b[pos + 8 + l + 3] = (byte) (value >>> 0 & 0xFF);
    }
  }

  // Recolors the PLTE chunk of a PNG in place, rewrites its CRC and decodes the result
  public static final Image loadRecoloredImage(final byte[] b, final int len, final int n, final int[] p,
                                               final int[] pp) {
    try {
      if (!isPng(b)) {
        return null;
      }

      int pos = 8;

      while (pos < len) {
        int l;

        // A chunk is length, type, data and CRC, hence the step of l + 12; chunks of length zero,
        // or whose length has the top bit set, are stepped over unchanged.
        if ((l = readBigEndianInt(b, pos)) > 0) {
          // Only palette chunks with a matching stored CRC are recolored, and the CRC is then
          // rewritten so the decoder accepts the changed palette.
          if (verifyChunkCrc(b, pos)) {
            if (isPlteChunk(b, pos)) {
              remapPixels(b, pos + 8, l, n, p, pp);
              writeChunkCrc(b, pos);
            }
          }
        }

        pos += l + 12;
      }

      Image i;

      i = Image.createImage(b, 0, len);

      return i;
    } catch (Exception e) {
      return null;
    }
  }

  private static final void remapPixels(final byte[] b, final int start, final int len, final int set, final int[] p, final int[] pp) {
    // An exception stops remapping partway; entries already written stay changed.
    try {
      int foundCount = 0;

      int findCount = 0;

      // Palette entries are three bytes, red, green, blue; an entry equal to p[n] (0xRRGGBB) takes
      // pp[p.length * set + n], and only the first matching n applies. Example: set 1 with three
      // source colors uses pp[3] to pp[5].
      for (int i = start; i < start + len; i += 3) {
        boolean found = false;

        for (int n = 0; n < p.length; n++) {
          if (found || ((b[i + 0] & 0xFF) != (p[n] >> 16 & 0xFF))
              || ((b[i + 1] & 0xFF) != (p[n] >> 8 & 0xFF))
              || ((b[i + 2] & 0xFF) != (p[n] >> 0 & 0xFF))) {
            continue;
          }

          int target = p.length * set + n;

          found = true;

          b[i + 0] = (byte) (pp[target] >> 16 & 0xFF);
          b[i + 1] = (byte) (pp[target] >> 8 & 0xFF);
          b[i + 2] = (byte) (pp[target] >> 0 & 0xFF);
        }
      }
    } catch (Exception e) {
    }
  }

  public static final short[] readShortArray(final InputStream is) throws Exception {
    short s;

    byte[] b;

    is.read(b = new byte[2], 0, 2);

    // The first two bytes are a big-endian count; a count of 0x8000 or more is negative as a short
    // and the allocation throws.
    short[] value = new short[s = (short) ((b[0] << 8 & 0xFF00) | (b[1] & 0xFF))];

    for (int i = 0; i < s; i++) {
      is.read(b, 0, 2);

      value[i] = (short) ((b[0] << 8 & 0xFF00) | (b[1] & 0xFF));
    }

    return value;
  }

  public static final void loadSpriteImages() {
    lastLoaded = 0;
    loadIndex = 99999;

    short id = 0;

    int startIndex = -1;

    {
      // Images of locked slots are dropped; startIndex ends as the highest unlocked slot still
      // lacking an image, and if there is none the resource is not opened.
      for (int i = 0; i < 71; i++) {
        if (!unlocked[i]) {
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
        loadIndex = startIndex;

        int nn = 0;

        id = -1;

        byte[] image = null;

        is = engineClass.getResourceAsStream("/i");

        if (is != null) {
          short[] sizes = readShortArray(is);

          // Every blob is read even when no row uses it, keeping the stream positioned at the next
          // blob; a size of zero or less reads nothing.
          for (int i = 0; i < sizes.length; i++) {
            int size = sizes[i];

            if (size > 0) {
              image = new byte[size];

              is.read(image, 0, size);

              // Each shortTable row has ten shorts: [0] image slot, [1] blob index in the
              // resource, [2] and [3] frame size, [4] and [5] draw offset, [6] and [8] palette
              // sets (negative means none), [7] and [9] the variant within each set.
              for (int n = 0; n < shortTable.length / 10; n++) {
                if (shortTable[n * 10 + 1] != i) {
                  continue;
                }

                id = shortTable[n * 10 + 0];

                if (!unlocked[id]) {
                  continue;
                }

                if (sprites[id] != null) {
                  continue;
                }

                if (shortTable[n * 10 + 6] < 0) {
                  sprites[shortTable[n * 10 + 0]] = Image.createImage(image, 0, size);
                } else {
                  {
                    int[] sourceColors;

                    int[] recolor;

                    if (shortTable[n * 10 + 8] >= 0) {
                      int[] p = palette[shortTable[n * 10 + 6]];

                      int[] pp = palette[shortTable[n * 10 + 8]];

                      sourceColors = new int[p.length + pp.length];

                      System.arraycopy(p, 0, sourceColors, 0, p.length);
                      System.arraycopy(pp, 0, sourceColors, p.length, pp.length);

                      int[] k = colorPalette[shortTable[n * 10 + 6]];

                      int[] kk = colorPalette[shortTable[n * 10 + 8]];

                      recolor = new int[p.length + pp.length];

                      // Variant v of a set starts at p.length * v in its colorPalette row; with
                      // three base colors, variant 1 uses entries 3 to 5.
                      System.arraycopy(k, p.length * shortTable[n * 10 + 7], recolor, 0, p.length);
                      System.arraycopy(kk, pp.length * shortTable[n * 10 + 9], recolor, p.length, pp.length);
                    } else {
                      sourceColors = palette[shortTable[n * 10 + 6]];

                      recolor = new int[sourceColors.length];

                      System.arraycopy(colorPalette[shortTable[n * 10 + 6]], sourceColors.length * shortTable[n * 10 + 7], recolor, 0, sourceColors.length);
                    }

                    byte[] c;

                    // Recoloring rewrites the buffer in place, so each row recolors its own copy
                    // and the blob stays intact for other rows sharing it.
                    System.arraycopy(image, 0, c = new byte[size], 0, size);

                    sprites[shortTable[n * 10 + 0]] = loadRecoloredImage(c, size, 0, sourceColors, recolor);
                  }
                }
              }
            }

            lastLoaded = id;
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

  public static final void drawSprite(final Graphics g, final int i, int mode, final int n, final int wn, final int hn) {
    final int shortPos = i * 10;

    final Image image;

    if ((image = sprites[shortTable[shortPos + 0]]) == null) {
      return;
    }

    final short width = shortTable[shortPos + 2];

    final short height = shortTable[shortPos + 3];
    int imageCol = image.getWidth() / width;
    if (imageCol < 1) {
      imageCol = 1;
    }

    int imageRow = image.getHeight() / height;
    if (imageRow < 1) {
      imageRow = 1;
    }
    final int x = spriteX[i] + shortTable[shortPos + 4];

    final int y = spriteY[i] + shortTable[shortPos + 5];

    // Frames run row by row; a 96-pixel sheet of 24-pixel frames has 4 columns, so frame 6 is
    // column 2, row 1. A sheet narrower than one frame counts as one column.
    final int dxCol = byteTable2[i] % imageCol;

    final int dxRow = byteTable2[i] / imageCol % imageRow;

    // Mode 0 shows wn by hn frames; 1 and 2 the left or right half widened by n; 3 and 4 the top
    // or bottom half extended by n. Other modes keep the current clip.
    switch (mode) {
    case 1:
      clipToViewport(g, x, y, (width >> 1) + n, height * hn);
      break;
    case 2:
      clipToViewport(g, x + (width >> 1) - n, y, (width >> 1) + n, height * hn);
      break;
    case 0:
      clipToViewport(g, x, y, width * wn, height * hn);
      break;
    case 3:
      clipToViewport(g, x, y, width * wn, (height >> 1) + n);
      break;
    case 4:
      clipToViewport(g, x, y + (height >> 1) - n, width * wn, (height >> 1) + n);
      break;
    }

    // The sheet is shifted so the chosen frame lands at x, y; anchor 20 is TOP | LEFT.
    g.drawImage(image, x - dxCol * width, y - dxRow * height, 20);
  }

  public static final void requestSprite(final int i) {
    if (i < 0 || i >= 71) {
      return;
    }

    final short id = shortTable[i * 10 + 0];

    // The image is only created on the next loadSpriteImages call.
    unlocked[id] = true;
    imageUsed[i] = true;
  }

  public static final void requestSpriteRange(int n, final int range) {
    // The range is inclusive, and nothing is requested when n equals range.
    if (n < range) {
      for (; n <= range; n++) {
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

      // unitCount serves as the map height in tiles here.
      if (column < mapWidth && row < unitCount) {
        drawSpriteAt(backGraphics, column, row - 1, bufferColumn * 24, (bufferRow - 1) * 24);
      }
    }
  }

  public static final void drawMapRow(final int row) {
    int bufferRow = row % bufferRows;

    for (int i = 0; i < bufferColumns; i++) {
      int column = i + viewColumn;
      int bufferColumn = column % bufferColumns;

      if (column < mapWidth && row < unitCount) {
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

  public static final int getTileType(final int i, final int type) {
    // Bits 12-15 and 8-11 hold two types; this returns the one that is not type. Example: 0x3200
    // with type 3 gives 2, with any other type gives 3.
    if (((jointTable[i] >> 12) & 0xF) == type) {
      return (jointTable[i] >> 8) & 0xF;
    } else {
      return (jointTable[i] >> 12) & 0xF;
    }
  }

  public static final int getLevelBonus(final int support) {
    if (support < 0) {
      return 0;
    }

    short level = cardData[support][5];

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

  public static final boolean isUnitPassable(final int suport, final int[] unit) {
    int type;
    // A zero type is open; otherwise cardData[type][2] decides: 1 open, 7 open only when
    // isDefeated(unit) holds.
    if ((type = getTileType(suport, unit[21])) == 0) {
      return true;
    }
    switch (cardData[type][2]) {
    case 1:
      return true;
    case 7:
      return isDefeated(unit);
    }

    return false;
  }

  public static final boolean isTilePassable(int x, int y, final int[] unit) {
    // Negative pixels are rejected before dividing, since division would truncate -1 to -23 to
    // tile 0.
    if ((x < 0) || (y < 0)) {
      return false;
    }

    if ((x >= mapWidth * 24) || (y >= unitCount * 24)) {
      return false;
    }

    y /= 24;
    x /= 24;

    // Low nibble 1 blocks, 3 is a joint whose index sits in bits 4-10, anything else is open.
    if ((keyTable[y * mapWidth + x] & 0xF) == 1) {
      return false;
    } else if ((keyTable[y * mapWidth + x] & 0xF) == 3) {
      return isUnitPassable((keyTable[y * mapWidth + x] >> 4) & 0x7F, unit);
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

  public static final void markDiscovered(final int i) {
    if ((jointTable[i] & 1) == 0) {
      jointTable[i] |= 1;
    }
  }

  public static final boolean isDiscovered(final int i) {
    if ((jointTable[i] & 0x1) != 0) {
      return true;
    }

    return false;
  }

  // Decrements the count kept in the top six bits and shifts the low 24 bits right by two
  public static final void decrementCounter(final int[] tl) {
    final int n = tl[12];

    // The count is read before shifting; a count of 0 wraps to 63, since -1 shifted into the top
    // six bits sets them all. Bits 24 to 57 are always cleared. Example: count 5 with low bits
    // 0x10 becomes count 4 with low bits 0x4.
    long k = (timers[n] >>> 64 - 6) - 1L;

    timers[n] >>>= 2;
    timers[n] &= 0xFFFFFFL;
    timers[n] |= k << 64 - 6;
  }

  public static final boolean isFreeOfUnits(final int n) {
    int isFree = 1;

    for (int i = 0; i < 160; i++) {
      // Every matching entity is checked, so several state-1 units show the message several times.
      if (((entities[i][3] == 1) || (entities[i][3] == 2)) && (entities[i][21] == n)) {
        if (entities[i][3] == 1) {
          GameCanvas.showMessage(getText(338), 20, 0, 2, 0);
        }

        isFree = 0;
      }
    }

    return isFree != 0;
  }

  public static final void updateUnits() {
    if (accumulator > 0) {
      accumulator--;
    }

    for (int i = 0; i < pageCount; i++) {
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
          GameCanvas.updateTile(i, false);
        }

        if (--cardData[i][4] <= 0) {
          cardData[i][2] = cardData[i][6];
        } else {

          // Every third frameTick, records tied to this card, or records with [10] of 100 or more
          // when the card is 8, spawn a wanderer.
          if (frameTick % 3 == 0) {
            for (int j = 0; j < effectCount; j++) {
              if ((cardRecords[j][10] == i)
                  || ((cardRecords[j][10] >= 100) && (i == 8))) {
                spawnWanderer(cardRecords[j][0], cardRecords[j][1], 0, 10 + randomBelow(4));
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
    if (keyTable[(y1 / 24 * mapWidth) + x1 / 24] != keyTable[(y2 / 24 * mapWidth) + x2 / 24]) {
      return true;
    }

    return false;
  }

  public static final void queueCommand(final int arg0, final int arg1, final int arg2, final int arg3) {
    // Only three slots; actionCount keeps counting past three and later commands are dropped.
    if (++actionCount <= 3) {
      actionQueue[actionCount - 1][0] = arg0;
      actionQueue[actionCount - 1][1] = arg1;
      actionQueue[actionCount - 1][2] = arg2;
      actionQueue[actionCount - 1][3] = arg3;
    }
  }

  public static final void executeCommand() {
    // Only the first queued command runs; the queue and actionCount are left as they are.
    actionIndex = 0;

    switch (actionQueue[actionIndex][0]) {
    case 0:
      setCommandPath(entities[actionQueue[actionIndex][1]]);
      break;
    case 1:
      setCommandTarget(actionQueue[actionIndex][1], actionQueue[actionIndex][2]);
      break;
    }
  }

  public static final void setCommandPath(final int[] n) {
    if (n != null) {
      attackTotal = 0;
      commandPhase = 1;
      commandPath = n;
      battleMode = 2;
    }
  }

  public static final void setCommandTarget(final int p, final int t) {
    attackTotal = 0;
    commandPhase = 1;
    bonusTotal = p;
    awaitTick = t;
    battleMode = 3;
  }

  public static final void setCommandRoute(final int[] p) {
    if (p != null) {
      commandPath = p;
      battleMode = 1;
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

    if ((y > centerY) && (y < (unitCount * 24) - centerY)) {
      cameraY = y;
    } else {
      cameraY = (y <= centerY) ? centerY : ((unitCount * 24) - centerY);
    }

  }

  public static final void clampViewToPoint(final int pos[]) {
    clampView(pos[0], pos[1]);
  }
}
