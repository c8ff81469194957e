/*
 * Turns the text sources in a resource directory into the game's binary files: the combined
 * resource file r, the image container i, and the plain splash and sound files. main runs every
 * parser first (scripts, sprites, int tables, level, fonts), and only then writes r in one fixed
 * section order that the reader must follow. Each parser throws IllegalArgumentException with a
 * "file:line" prefix on bad input. The Sprites and Level objects keep their parsed state for the
 * later table, imageContainer and write calls, so those calls need a successful parse first. The
 * shared lines, num, err and check helpers give every parser the same comment stripping, number
 * syntax and error format.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's binary resources from the readable sources in src/main/res.
 *
 * Usage: java src/build/Resources.java SRC_DIR OUT_DIR
 *   e.g. java src/build/Resources.java src/main/res target/generated-resources/game
 *
 * Reads (all text, '#' starts a comment):
 *   SRC/scripts.txt  menu command scripts  (r table 1)
 *   SRC/sprites.txt  sprite table and the placeholder images (r table 2, file i)
 *   SRC/tables.txt   the seven int tables  (r tables 3..9)
 *   SRC/level.txt    the level            (r table 10)
 *   SRC/fonts.txt    three fonts and the flag byte (r tables 11, 12)
 *   SRC/files.txt    blank splash images and sound placeholders
 * Writes OUT/r, OUT/i, OUT/65000.png, OUT/65001.png and the sound files.
 *
 * Every multi-byte value is big-endian (DataOutputStream), as the game reads it.
 */
public class Resources {

    // ------------------------------------------------------------------ entry point

    public static void main(String[] args) throws Exception {
        // Exits with status 2, before creating any directory, when the two directory arguments are
        // not given.
        if (args.length != 2) {
            System.err.println("usage: java src/build/Resources.java SRC_DIR OUT_DIR");
            System.exit(2);
        }
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);

        // All sources are parsed before any byte is written, so a bad line in any file stops the
        // run without producing an r file.
        List<int[]> scripts = new Scripts().parse(src.resolve("scripts.txt"));
        Sprites sprites = new Sprites();
        sprites.parse(src.resolve("sprites.txt"));
        Map<String, int[]> tables = parseTables(src.resolve("tables.txt"));
        Level level = new Level();
        level.parse(src.resolve("level.txt"));
        int[] fonts = parseFonts(src.resolve("fonts.txt"));

        // r is assembled in memory and written in one step. DataOutputStream makes every int,
        // short and long big-endian. Inserting or reordering a section shifts everything the
        // reader expects after it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(bytes);
        // 1. scripts: int count, then per script int length + ints (ManagerEngine.readIntMatrix)
        r.writeInt(scripts.size());
        for (int[] s : scripts) {
            r.writeInt(s.length);
            for (int v : s) r.writeInt(v);
        }
        // 2. sprite table: int count, then shorts (ManagerEngine.readShortArray)
        short[] st = sprites.table();
        r.writeInt(st.length);
        for (short v : st) r.writeShort(v);
        // 3..9. int tables in the order ManagerEngine.loadResources reads them
        for (String name : TABLE_ORDER) {
            int[] t = tables.get(name);
            // A table in tables.txt that is absent from TABLE_ORDER cannot reach this point,
            // because parseTables rejects names outside TABLE_MIN. This check catches one of the
            // seven left out of the source.
            if (t == null) throw new IllegalArgumentException("tables.txt: missing table " + name);
            r.writeInt(t.length);
            for (int v : t) r.writeInt(v);
        }
        // 10. level (GameCanvas.loadLevel)
        level.write(r);
        // 11. fonts: 3 x (face, style, size) bytes; 12. flag byte
        for (int i = 0; i < 9; i++) r.writeByte(fonts[i]);
        // The tenth byte is the flag value from fonts.txt, written after the three face/style/size
        // triples.
        r.writeByte(fonts[9]);
        r.flush();
        Files.write(out.resolve("r"), bytes.toByteArray());

        Files.write(out.resolve("i"), sprites.imageContainer());

        writeFiles(src.resolve("files.txt"), out);

        // st.length / 10 counts sprite rows because each row takes ten shorts, which gives 71 for
        // a complete table.
        System.out.println("Resources: " + scripts.size() + " scripts, " + st.length / 10 + " sprite rows, "
                + sprites.blobs.size() + " images, level " + level.w + "x" + level.h + ", r = "
                + bytes.size() + " bytes -> " + out);
    }

    /**
     * Fixes the order of tables 3..9 in r. Each name here must also be a key of TABLE_MIN, or
     * parseTables reports it as unknown.
     */
    static final String[] TABLE_ORDER = {
        "firstNameIds", "lastNameIds", "groupNameIds", "bonuses", "baseDemand", "releaseRules", "setPrices"
    };
    /**
     * Minimum value counts per table. A table may be longer, since main writes its actual length
     * before the values.
     */
    static final Map<String, Integer> TABLE_MIN = Map.of(
        "firstNameIds", 21, "lastNameIds", 21, "groupNameIds", 30, "bonuses", 70,
        "baseDemand", 70, "releaseRules", 21, "setPrices", 10);

    // ------------------------------------------------------------------ shared helpers

    static List<String[]> lines(Path p) throws IOException {
        // Each kept line becomes its whitespace-split tokens with a "file:line" string at index 0.
        // Keywords therefore start at index 1, and err can prefix messages with the location.
        List<String[]> res = new ArrayList<>();
        int no = 0;
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            no++;
            // Everything from the first '#' on is dropped, so '#' can never be part of a token;
            // Level.parse reads its map rows raw for that reason.
            int hash = line.indexOf('#');
            String body = hash >= 0 ? line.substring(0, hash) : line;
            body = body.trim();
            if (body.isEmpty()) continue;
            String[] tok = body.split("\\s+");
            String[] withNo = new String[tok.length + 1];
            withNo[0] = p.getFileName() + ":" + no;
            System.arraycopy(tok, 0, withNo, 1, tok.length);
            res.add(withNo);
        }
        return res;
    }

    /**
     * Accepts decimal or 0x/0X hexadecimal with an optional leading minus. It parses as a long so
     * that a full 32-bit hex value fits before the cast: "0xFF000000" becomes -16777216 and
     * "-0x10" becomes -16.
     */
    static int num(String s) {
        s = s.trim();
        boolean neg = s.startsWith("-");
        if (neg) s = s.substring(1);
        long v;
        if (s.startsWith("0x") || s.startsWith("0X")) v = Long.parseLong(s.substring(2), 16);
        else v = Long.parseLong(s);
        return (int) (neg ? -v : v);
    }

    /**
     * Only builds the exception, with the location token t[0] as the message prefix; callers throw
     * it.
     */
    static IllegalArgumentException err(String[] t, String msg) {
        return new IllegalArgumentException(t[0] + ": " + msg);
    }

    /**
     * Throws the located error when ok is false; the parsers route their range rules through this.
     */
    static void check(boolean ok, String[] t, String msg) {
        if (!ok) throw err(t, msg);
    }

    // ------------------------------------------------------------------ scripts (r table 1)

    /**
     * Script source, one entry per line (see scripts.txt for the full syntax):
     *   screen S V B [list|grid|none] [row=H] [gap=G]   starts a script; S, V, B may be '*' (any)
     *   end                                              ends it
     *   macro NAME ... endmacro, use NAME                shared lines
     * Entries: block, item, goto, key, keyscreen, margins, spacer, title, text, group, option,
     * caption, slider, colors.
     */
    static class Scripts {
        /**
         * Macro bodies by name, kept as raw token lines and expanded only when a script uses them.
         * A macro must therefore come before the first script that uses it, and a second macro
         * with the same name replaces the first for later uses.
         */
        final Map<String, List<String[]>> macros = new HashMap<>();
        /**
         * Finished scripts as flat int arrays of word pairs, header pair first; parse returns this
         * list.
         */
        final List<int[]> scripts = new ArrayList<>();
        final List<String> triples = new ArrayList<>();

        List<int[]> parse(Path p) throws IOException {
            List<String[]> all = lines(p);
            // cur is non-null only between screen and end. macro is non-null only between macro
            // and endmacro, and while it is set every line except endmacro, including screen and
            // end, is stored in the body rather than interpreted.
            List<Integer> cur = null;
            String[] header = null;
            String macro = null;
            List<String[]> macroBody = null;
            for (String[] t : all) {
                String kw = t[1];
                if (macro != null) {
                    if (kw.equals("endmacro")) { macros.put(macro, macroBody); macro = null; }
                    else macroBody.add(t);
                    continue;
                }
                switch (kw) {
                    case "macro":
                        check(cur == null, t, "macro inside a script");
                        macro = t[2];
                        macroBody = new ArrayList<>();
                        break;
                    case "screen":
                        check(cur == null, t, "screen inside a script (missing end?)");
                        cur = new ArrayList<>();
                        header = t;
                        // Placeholder words that encodeHeader overwrites, so the packed header
                        // always occupies indices 0 and 1.
                        cur.add(0);
                        cur.add(0);
                        encodeHeader(t, cur);
                        break;
                    case "end":
                        check(cur != null, t, "end without screen");
                        int[] s = new int[cur.size()];
                        for (int i = 0; i < s.length; i++) s[i] = cur.get(i);
                        // The script is checked only once it is complete, and errors carry the
                        // location of its screen line.
                        validate(header, s);
                        scripts.add(s);
                        triples.add(header[2] + "," + header[3] + "," + header[4]);
                        cur = null;
                        break;
                    default:
                        // Every other keyword inside a script, including use, becomes one or two
                        // word pairs appended to cur.
                        check(cur != null, t, "entry outside a script");
                        entry(t, cur, 0);
                }
            }
            // Reaching the end of the file while a script is still open is an error.
            if (cur != null) throw new IllegalArgumentException("scripts.txt: last script has no end");
            return scripts;
        }

        void entry(String[] t, List<Integer> cur, int depth) {
            // use expands a macro body by recursion, and depth counts nested uses. Past eight
            // levels the same error as for an unknown name is raised, which stops a macro that
            // uses itself.
            if (t[1].equals("use")) {
                List<String[]> body = macros.get(t[2]);
                check(body != null && depth < 8, t, "unknown macro " + t[2]);
                for (String[] m : body) entry(m, cur, depth + 1);
                return;
            }
            // A token with '=' after its first character becomes a key/value option; all other
            // tokens are positional in order. Options and positional arguments may therefore be
            // mixed freely.
            Map<String, String> kv = new HashMap<>();
            List<String> pos = new ArrayList<>();
            for (int i = 2; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                if (eq > 0) kv.put(t[i].substring(0, eq), t[i].substring(eq + 1));
                else pos.add(t[i]);
            }
            int w0, w1;
            switch (t[1]) {
                // Example: block 5 a1=2 a2=3 gives w0 = 1 | 5 << 4 = 81 and w1 = 2 | 3 << 16 =
                // 196610. a3 fills the upper half of w0, above the 8-bit command in bits 4..11.
                case "block": {      // kind 1: block/command CMD [a1=] [a2=] [a3=]
                    int cmd = arg(t, pos, 0);
                    check(cmd >= 0 && cmd <= 255, t, "block command must be 0..255");
                    w0 = 1 | cmd << 4 | u16(t, kv, "a3", 0) << 16;
                    w1 = u16(t, kv, "a1", 0) | u16(t, kv, "a2", 0) << 16;
                    add(cur, w0, w1);
                    return;
                }
                // Items take two pairs. The first holds the kind, the 16-bit command in bits
                // 4..19, vis in bits 21..22 and the label word. The second holds a3 in the high
                // half of its first word and a1/a2 in its second.
                case "item": {       // kind 2: item CMD text=T [a1=] [a2=] [a3=] [vis=] [icon=] [frame=]
                    int cmd = arg(t, pos, 0);
                    check(cmd >= 0 && cmd <= 0xFFFF, t, "item command must be 0..65535");
                    w0 = 2 | cmd << 4 | vis(t, kv, 2) << 21;
                    w1 = label(t, kv);
                    add(cur, w0, w1);
                    add(cur, u16(t, kv, "a3", 0) << 16, u16(t, kv, "a1", 0) | u16(t, kv, "a2", 0) << 16);
                    return;
                }
                // The screen is stored plus one, so -1 becomes 0. Variant and background go into
                // the second pair, each masked to 16 bits.
                case "goto": {       // kind 3: goto SCREEN VARIANT BG text=T [vis=] [icon=] [frame=]
                    int screen = arg(t, pos, 0), variant = arg(t, pos, 1), bg = arg(t, pos, 2);
                    check(screen >= -1 && screen < 0xFFFF, t, "bad screen");
                    w0 = 3 | (screen + 1) << 4 | vis(t, kv, 2) << 21;
                    w1 = label(t, kv);
                    add(cur, w0, w1);
                    add(cur, 0, (bg & 0xFFFF) | (variant & 0xFFFF) << 16);
                    return;
                }
                // w0 holds the slot in bits 4..6 and arg in bits 12..20. w1 holds the 11-bit
                // command, vis from bit 12, frame from bit 16 and sprite in bits 24..31; the
                // default sprite 255 sets the sign bit of w1.
                case "key": {        // kind 4: key SLOT CMD [arg=] [vis=] [sprite=] [frame=]
                    int slot = arg(t, pos, 0), cmd = arg(t, pos, 1);
                    check(slot >= 0 && slot <= 7, t, "key slot must be 0..7");
                    check(cmd >= 0 && cmd <= 0x7FF, t, "key command must be 0..2047");
                    int a = kv.containsKey("arg") ? num(kv.get("arg")) : 0;
                    check(a >= 0 && a <= 0x1FF, t, "key arg must be 0..511");
                    w0 = 4 | slot << 4 | a << 12;
                    w1 = cmd | vis(t, kv, 2) << 12 | u8(t, kv, "frame", 0) << 16 | u8(t, kv, "sprite", 0xFF) << 24;
                    add(cur, w0, w1);
                    return;
                }
                // Variant and background are masked to 10 bits each in w0. In w1 the screen is
                // stored plus one and load sits at bit 11; vis, frame and sprite are placed as for
                // key.
                case "keyscreen": {  // kind 5: keyscreen SLOT SCREEN VARIANT BG [load=1] [vis=] [sprite=] [frame=]
                    int slot = arg(t, pos, 0), screen = arg(t, pos, 1), variant = arg(t, pos, 2), bg = arg(t, pos, 3);
                    w0 = 5 | slot << 4 | (variant & 0x3FF) << 12 | (bg & 0x3FF) << 22;
                    w1 = (screen + 1) | u8(t, kv, "load", 0) << 11 | vis(t, kv, 2) << 12
                            | u8(t, kv, "frame", 0) << 16 | u8(t, kv, "sprite", 0xFF) << 24;
                    add(cur, w0, w1);
                    return;
                }
                // Top and left go into w0 at bits 4 and 14, bottom and right into w1 at bits 0 and
                // 10, so each side has ten bits.
                case "margins": {    // kind 6: margins TOP LEFT BOTTOM RIGHT (pixels)
                    w0 = 6 | arg(t, pos, 0) << 4 | arg(t, pos, 1) << 14;
                    w1 = arg(t, pos, 2) | arg(t, pos, 3) << 10;
                    add(cur, w0, w1);
                    return;
                }
                case "spacer":       // kind 7
                    // A spacer carries no data; both words are constants.
                    add(cur, 7, 0);
                    return;
                case "title":        // kind 8: title TEXT [icon=] [frame=]
                    add(cur, 8, (arg(t, pos, 0) & 0xFFFF) | u8(t, kv, "icon", 0xFF) << 16 | u8(t, kv, "frame", 0) << 24);
                    return;
                case "text": {       // kind 9: text TEXT [font=0..2]
                    // The font defaults to 1 when font= is absent and is stored in bits 4..5 of
                    // the first word.
                    int font = kv.containsKey("font") ? num(kv.get("font")) : 1;
                    check(font >= 0 && font <= 2, t, "font must be 0..2");
                    add(cur, 9 | font << 4, arg(t, pos, 0) & 0xFFFF);
                    return;
                }
                case "group": {      // kind 10: group LABEL [vis=] [icon=] [frame=]
                    // cur.size() is the index the group's first word will receive, and this rule
                    // keeps that index below 256.
                    check(cur.size() < 256, t, "option group header must sit below script index 256");
                    add(cur, 10 | vis(t, kv, 2) << 12,
                            (arg(t, pos, 0) & 0xFFFF) | u8(t, kv, "icon", 0xFF) << 16 | u8(t, kv, "frame", 0) << 24);
                    return;
                }
                case "option": {     // kind 11: option CMD text=T [icon=] [frame=]
                    int cmd = arg(t, pos, 0);
                    // The command takes bits 12..23 of the first word and leaves bits 4..11 zero;
                    // text= is required.
                    check(cmd >= 0 && cmd <= 0xFFF, t, "option command must be 0..4095");
                    add(cur, 11 | cmd << 12, (num(need(t, kv, "text")) & 0xFFFF)
                            | u8(t, kv, "icon", 0xFF) << 16 | u8(t, kv, "frame", 0) << 24);
                    return;
                }
                case "caption":      // kind 12 (grid layout only)
                    add(cur, 12, 0);
                    return;
                case "slider": {     // kind 13: slider CMD label=T min= max= [value=] [vis=] [icon=] [frame=]
                    int cmd = arg(t, pos, 0);
                    // Pair one holds the kind with max in bits 4..19, then the command, vis from
                    // bit 12 and the label id in the high half. Pair two holds the start value
                    // from bit 4, then min with icon and frame. Example: slider 3 label=40 min=0
                    // max=10 gives 13 | 10 << 4 = 173 and 3 | 2 << 12 | 40 << 16 = 2629635.
                    int min = num(need(t, kv, "min")), max = num(need(t, kv, "max"));
                    check(max != min && min >= 0 && max <= 0xFFFF, t, "slider needs min != max, 0..65535");
                    check(cmd >= 0 && cmd <= 0x3FF, t, "slider command must be 0..1023");
                    int value = kv.containsKey("value") ? num(kv.get("value")) : min;
                    add(cur, 13 | max << 4, cmd | vis(t, kv, 2) << 12 | (num(need(t, kv, "label")) & 0xFFFF) << 16);
                    add(cur, value << 4, min | u8(t, kv, "icon", 0xFF) << 16 | u8(t, kv, "frame", 0) << 24);
                    return;
                }
                case "colors":       // kind 14: colors BACKGROUND_RGB TEXT_RGB
                    // Both colours are masked to 24 bits; the background goes above the 4-bit
                    // kind, in bits 4..27.
                    add(cur, 14 | (arg(t, pos, 0) & 0xFFFFFF) << 4, arg(t, pos, 1) & 0xFFFFFF);
                    return;
                default:
                    throw err(t, "unknown entry '" + t[1] + "'");
            }
        }

        /**
         * Every entry adds whole pairs, which is why validate can require an even length.
         */
        static void add(List<Integer> cur, int a, int b) { cur.add(a); cur.add(b); }

        /**
         * Positional arguments count from 0 after the keyword, so a missing one is reported as
         * number i + 1.
         */
        static int arg(String[] t, List<String> pos, int i) {
            check(i < pos.size(), t, "missing argument " + (i + 1));
            return num(pos.get(i));
        }

        static String need(String[] t, Map<String, String> kv, String k) {
            check(kv.containsKey(k), t, "missing " + k + "=");
            return kv.get(k);
        }

        /**
         * u16, u8 and vis read an optional key with a default and reject values too wide for the
         * field before the caller shifts them into a word.
         */
        static int u16(String[] t, Map<String, String> kv, String k, int def) {
            int v = kv.containsKey(k) ? num(kv.get(k)) : def;
            check(v >= 0 && v <= 0xFFFF, t, k + " must be 0..65535");
            return v;
        }

        static int u8(String[] t, Map<String, String> kv, String k, int def) {
            int v = kv.containsKey(k) ? num(kv.get(k)) : def;
            check(v >= 0 && v <= 0xFF, t, k + " must be 0..255");
            return v;
        }

        static int vis(String[] t, Map<String, String> kv, int def) {
            int v = kv.containsKey("vis") ? num(kv.get("vis")) : def;
            check(v >= 0 && v <= 3, t, "vis must be 0..3");
            return v;
        }

        // kinds 2/3 word 1: frame | icon<<8 | text<<16
        static int label(String[] t, Map<String, String> kv) {
            // text= is required; icon defaults to 255 and frame to 0.
            return u8(t, kv, "frame", 0) | u8(t, kv, "icon", 0xFF) << 8 | (num(need(t, kv, "text")) & 0xFFFF) << 16;
        }

        /**
         * Word 0 packs the variant in bits 0..6 (V - 200, 0 for any), the screen in bits 7..14 (S
         * + 1, 0 for any), the background in bits 15..22 and the layout from bit 23 (0 none, 1
         * list, 2 grid). Word 1 packs the row height in bits 0..9 and the gap from bit 10.
         * Example: screen 3 205 7 grid gives 5 | 4 << 7 | 7 << 15 | 2 << 23 = 17007109, and the
         * defaults row 20 and gap 4 give 4116.
         */
        static void encodeHeader(String[] t, List<Integer> cur) {
            // screen S V B [list|grid|none] [row=H] [gap=G]
            check(t.length >= 5, t, "screen needs S V B");
            int screen = t[2].equals("*") ? 0 : num(t[2]) + 1;
            int variant = t[3].equals("*") ? 0 : num(t[3]) - 200;
            int bg = t[4].equals("*") ? 0 : num(t[4]);
            check(screen >= 0 && screen <= 0xFF, t, "screen must be -1..254 or *");
            check(t[3].equals("*") || (variant >= 1 && variant <= 0x7F), t, "variant must be 201..327 or *");
            check(bg >= 0 && bg <= 0xFF, t, "background must be 0..255 or *");
            int layout = 1, row = 20, gap = 4;
            for (int i = 5; i < t.length; i++) {
                String s = t[i];
                if (s.equals("list")) layout = 1;
                else if (s.equals("grid")) layout = 2;
                else if (s.equals("none")) layout = 0;
                else if (s.startsWith("row=")) row = num(s.substring(4));
                else if (s.startsWith("gap=")) gap = num(s.substring(4));
                else throw err(t, "unknown header option " + s);
            }
            // Both values must fit the 10-bit fields of word 1.
            check(row > 0 && row < 1024 && gap >= 0 && gap < 1024, t, "row/gap out of range");
            cur.set(0, variant | screen << 7 | bg << 15 | layout << 23);
            cur.set(1, row | gap << 10);
        }

        /**
         * Unpacks the header and rejects a script whose screen, variant and background could all
         * match. That means screen 12 or any, variant 201 or any, and background any, 1 or 101.
         * Example: screen * 201 5 passes, while screen 12 * 1 is rejected.
         */
        static void validate(String[] h, int[] s) {
            // The running game (12,201,*) must never find a script.
            int scr = s[0] >> 7 & 0xFF, var = s[0] & 0x7F, bg = s[0] >> 15 & 0xFF;
            boolean screenHits = scr == 0 || scr - 1 == 12;
            boolean variantHits = var == 0 || var + 200 == 201;
            check(!(screenHits && variantHits && (bg == 0 || bg == 1 || bg == 101)), h,
                    "script would match the running game (12,201,*)");
            check(s.length % 2 == 0 && s.length >= 2, h, "script length must be even");
        }
    }

    // ------------------------------------------------------------------ sprites (r table 2, file i)

    /**
     *   image N W H RGB [RGB ...]   blob N: a W x (H * colours) PNG, one flat frame per colour
     *                               (0xAARRGGBB, or 0xRRGGBB = opaque), frames stacked vertically
     *   row R IMAGE FW FH [OX OY]   sprite row R: image slot R, blob IMAGE, frame size, draw offset
     *   rows R1-R2 IMAGE FW FH [OX OY]
     */
    static class Sprites {
        /**
         * PNG bytes by blob number. The map keeps insertion order, but imageContainer writes the
         * blobs by ascending number.
         */
        final Map<Integer, byte[]> blobs = new LinkedHashMap<>();
        /**
         * One ten-short record per sprite row 0..70; parse requires each row to be filled exactly
         * once.
         */
        final short[][] rows = new short[71][];

        void parse(Path p) throws IOException {
            for (String[] t : lines(p)) {
                switch (t[1]) {
                    case "image": {
                        int n = num(t[2]), w = num(t[3]), h = num(t[4]);
                        check(n >= 0 && w > 0 && h > 0 && t.length > 5, t, "image N W H RGB...");
                        // Each colour argument becomes one frame of H pixel rows, so frame f
                        // covers y from f * H to f * H + H - 1 in a W by H * frames image.
                        int frames = t.length - 5;
                        BufferedImage img = new BufferedImage(w, h * frames, BufferedImage.TYPE_INT_ARGB);
                        for (int f = 0; f < frames; f++) {
                            String c = t[5 + f];
                            int rgb = num(c);
                            // A colour of at most eight characters, such as 0x00FF00, gets full
                            // alpha and becomes 0xFF00FF00; a ten-character 0xAARRGGBB keeps its
                            // own alpha.
                            if (c.length() <= 8) rgb |= 0xFF000000; // 0xRRGGBB: opaque
                            for (int y = 0; y < h; y++)
                                for (int x = 0; x < w; x++) img.setRGB(x, f * h + y, rgb);
                        }
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(img, "png", png);
                        // The limit matches the signed 16-bit size field that imageContainer
                        // writes with writeShort.
                        check(png.size() <= 32767, t, "PNG larger than 32767 bytes");
                        check(!blobs.containsKey(n), t, "image " + n + " defined twice");
                        blobs.put(n, png.toByteArray());
                        break;
                    }
                    case "row":
                    case "rows": {
                        int a, b;
                        if (t[1].equals("rows")) {
                            // rows A-B splits on '-', and every row in the inclusive range gets
                            // the same image, frame size and offset.
                            String[] ab = t[2].split("-");
                            a = num(ab[0]);
                            b = num(ab[1]);
                        } else {
                            a = b = num(t[2]);
                        }
                        int img = num(t[3]), fw = num(t[4]), fh = num(t[5]);
                        int ox = t.length > 6 ? num(t[6]) : 0, oy = t.length > 7 ? num(t[7]) : 0;
                        check(fw > 0 && fh > 0, t, "frame size must be > 0");
                        for (int r = a; r <= b; r++) {
                            check(r >= 0 && r <= 70, t, "row must be 0..70");
                            check(rows[r] == null, t, "row " + r + " defined twice");
                            // [0] image slot, [1] blob, [2..3] frame size, [4..5] offset,
                            // [6..9] palette sets/variants: -1 = no recolouring
                            rows[r] = new short[] {(short) r, (short) img, (short) fw, (short) fh,
                                    (short) ox, (short) oy, -1, 0, -1, 0};
                        }
                        break;
                    }
                    default:
                        throw err(t, "unknown sprite entry " + t[1]);
                }
            }
            // Every row must exist because table() copies each row without a null check.
            for (int r = 0; r <= 70; r++)
                if (rows[r] == null) throw new IllegalArgumentException("sprites.txt: row " + r + " missing");
        }

        short[] table() {
            // 71 rows of ten shorts each, with row r starting at index r * 10.
            short[] t = new short[710];
            for (int r = 0; r < 71; r++) System.arraycopy(rows[r], 0, t, r * 10, 10);
            return t;
        }

        /** File i: uint16 count N, N x int16 sizes, then the PNG blobs back to back. */
        byte[] imageContainer() throws IOException {
            // The count is one past the highest blob number, and missing numbers below it become
            // entries of size 0 with no bytes. Blobs 0 and 3 give a count of 4 and sizes len0, 0,
            // 0, len3.
            int n = 0;
            for (int k : blobs.keySet()) n = Math.max(n, k + 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeShort(n);
            for (int k = 0; k < n; k++) o.writeShort(blobs.containsKey(k) ? blobs.get(k).length : 0);
            // Blob bytes follow in the same ascending order as the sizes, so blob k starts after
            // the sum of the sizes before it.
            for (int k = 0; k < n; k++) if (blobs.containsKey(k)) o.write(blobs.get(k));
            o.flush();
            return bytes.toByteArray();
        }
    }

    // ------------------------------------------------------------------ int tables (r tables 3..9)

    /** "table NAME" followed by numbers (any number per line) until the next "table". */
    static Map<String, int[]> parseTables(Path p) throws IOException {
        // acc keeps each table's values in source order; cur is the list of the table opened most
        // recently.
        Map<String, List<Integer>> acc = new LinkedHashMap<>();
        List<Integer> cur = null;
        for (String[] t : lines(p)) {
            if (t[1].equals("table")) {
                check(t.length == 3, t, "table NAME");
                check(!acc.containsKey(t[2]), t, "table defined twice");
                cur = new ArrayList<>();
                acc.put(t[2], cur);
                continue;
            }
            check(cur != null, t, "numbers before the first table");
            for (int i = 1; i < t.length; i++) {
                // N*V repeats V N times, so 3*0 appends three zeros; a count of zero or less
                // appends nothing.
                if (t[i].contains("*")) {       // N*V repeats V N times
                    String[] nv = t[i].split("\\*");
                    for (int k = num(nv[0]); k > 0; k--) cur.add(num(nv[1]));
                } else {
                    cur.add(num(t[i]));
                }
            }
        }
        Map<String, int[]> res = new HashMap<>();
        for (Map.Entry<String, List<Integer>> e : acc.entrySet()) {
            int[] a = e.getValue().stream().mapToInt(Integer::intValue).toArray();
            Integer min = TABLE_MIN.get(e.getKey());
            // Only the seven names in TABLE_MIN are accepted. Lengths are checked only after all
            // lines are read, so a table may span any number of lines.
            if (min == null) throw new IllegalArgumentException("tables.txt: unknown table " + e.getKey());
            if (a.length < min)
                throw new IllegalArgumentException("tables.txt: " + e.getKey() + " needs at least " + min + " values");
            res.put(e.getKey(), a);
        }
        return res;
    }

    // ------------------------------------------------------------------ level (r table 10)

    /**
     *   map W H  + H lines of W chars:  '#' wall, '.' floor, '+' door
     *   floor F / wall F                sprite-row-0 frames for floor and wall tops
     *   door X Y ABOVE BELOW            joint for the door tile at X,Y between card ABOVE and BELOW
     *   card N X Y                      card (room) N at tile X,Y (must be a node)
     *   node X Y                        path node at tile X,Y; a node on a door tile is a door node.
     *                                   Neighbours are linked automatically: the nearest node in
     *                                   each straight direction with no wall between
     *   record X Y ROW FRAME LEVELS X1 Y1 X2 Y2 OWNER   scene object (pixels; ROW = sprite row 0..70)
     *   slot X Y TYPE CARD LEVELS      work slot at pixel X,Y; LEVELS bit L-1 = usable at level L
     */
    static class Level {
        /**
         * Map size in tiles; after parse, grid[y][x] holds '#', '.' or '+'.
         */
        int w, h;
        char[][] grid;
        /**
         * Sprite-row-0 frames for floor and wall tops, 0 and 1 unless the file says otherwise;
         * tile words store each frame plus one.
         */
        int floorFrame = 0, wallFrame = 1;
        /**
         * A door's list index is its joint index, written into door tiles and door nodes, so the
         * order of door lines fixes those numbers.
         */
        final List<int[]> doors = new ArrayList<>();   // x, y, above, below
        /**
         * Card number to {x, y} tile; validate requires the keys to be exactly 0..N-1.
         */
        final Map<Integer, int[]> cards = new HashMap<>();
        final List<int[]> nodes = new ArrayList<>();   // x, y
        final List<int[]> records = new ArrayList<>();
        final List<int[]> slots = new ArrayList<>();

        void parse(Path p) throws IOException {
            // The map rows use '#' for walls, so they are read raw: the H lines after "map W H".
            List<String> raw = Files.readAllLines(p, StandardCharsets.UTF_8);
            // First pass: tokenise each line with its location and, on map, read the next H raw
            // lines as grid rows. A second pass then interprets the other entries, so map may
            // appear anywhere in the file.
            List<String[]> all = new ArrayList<>();
            for (int no = 0; no < raw.size(); no++) {
                String line = raw.get(no);
                int hash = line.indexOf('#');
                String body = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (body.isEmpty()) continue;
                String[] tok = body.split("\\s+");
                String[] t = new String[tok.length + 1];
                t[0] = p.getFileName() + ":" + (no + 1);
                System.arraycopy(tok, 0, t, 1, tok.length);
                all.add(t);
                if (tok[0].equals("map")) {
                    check(tok.length == 3, t, "map W H");
                    w = num(tok[1]);
                    h = num(tok[2]);
                    check(w >= 1 && w <= 127 && h >= 1 && h <= 127, t, "map size 1..127");
                    grid = new char[h][];
                    for (int y = 0; y < h; y++) {
                        // Advancing no here makes the outer loop skip the map rows, so their '#'
                        // characters are never taken as comments.
                        no++;
                        String[] where = {p.getFileName() + ":" + (no + 1)};
                        check(no < raw.size(), where, "map ends early");
                        String row = raw.get(no).trim();
                        check(row.length() == w, where, "map row must be " + w + " chars");
                        grid[y] = row.toCharArray();
                        for (char c : grid[y]) check(c == '#' || c == '.' || c == '+', where, "map char " + c);
                    }
                }
            }
            for (int i = 0; i < all.size(); i++) {
                String[] t = all.get(i);
                switch (t[1]) {
                    case "map":
                        break;
                    case "floor": floorFrame = num(t[2]); break;
                    case "wall": wallFrame = num(t[2]); break;
                    case "door":
                        // Fields are x, y, the card above and the card below; card ranges are
                        // checked in validate once all cards are known.
                        doors.add(new int[] {num(t[2]), num(t[3]), num(t[4]), num(t[5])});
                        check(doors.size() <= 127, t, "at most 127 doors");
                        break;
                    case "card":
                        check(!cards.containsKey(num(t[2])), t, "card twice");
                        cards.put(num(t[2]), new int[] {num(t[3]), num(t[4])});
                        break;
                    case "node":
                        nodes.add(new int[] {num(t[2]), num(t[3])});
                        break;
                    case "record": {
                        check(t.length == 12, t, "record X Y ROW FRAME LEVELS X1 Y1 X2 Y2 OWNER");
                        int[] r = new int[10];
                        for (int k = 0; k < 10; k++) r[k] = num(t[2 + k]);
                        // The range matters because write stores the row as row - 41 in a single
                        // byte.
                        check(r[2] >= 0 && r[2] <= 70, t, "record sprite row must be 0..70");
                        records.add(r);
                        break;
                    }
                    case "slot": {
                        int[] s = {num(t[2]), num(t[3]), num(t[4]), num(t[5]), num(t[6])};
                        // Fields are pixel x, pixel y, type, card and a level bit mask. Card and
                        // levels must fit the 5- and 3-bit parts of the byte that write packs them
                        // into.
                        check(s[1] >= 0 && s[0] >= 0, t, "slot position must be >= 0");
                        check(s[3] >= 0 && s[3] <= 31 && s[4] >= 0 && s[4] <= 7 && s[2] >= 0 && s[2] <= 255, t,
                                "slot type 0..255, card 0..31, levels 0..7");
                        slots.add(s);
                        break;
                    }
                    default:
                        throw err(t, "unknown level entry " + t[1]);
                }
            }
            validate();
        }

        /**
         * Returns the index of the first door line at tile x,y, or -1, by linear scan.
         */
        int doorAt(int x, int y) {
            for (int j = 0; j < doors.size(); j++)
                if (doors.get(j)[0] == x && doors.get(j)[1] == y) return j;
            return -1;
        }

        /**
         * Returns the index of the node at tile x,y, or -1; nodeWord calls it at each step of its
         * straight-line walks.
         */
        int nodeAt(int x, int y) {
            for (int j = 0; j < nodes.size(); j++)
                if (nodes.get(j)[0] == x && nodes.get(j)[1] == y) return j;
            return -1;
        }

        boolean in(int x, int y) { return x >= 0 && y >= 0 && x < w && y < h; }

        /**
         * Enforces the rules write depends on: door lines and '+' tiles correspond, cards are
         * numbered 0..N-1 with 9 <= N <= 16 so they fit the 4-bit card fields of the door word,
         * and every card sits on a non-wall tile that has a node. Nodes, slots and records must
         * also fit their one-byte counts.
         */
        void validate() {
            if (grid == null) throw new IllegalArgumentException("level.txt: no map");
            int count = 0;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if (grid[y][x] == '+') {
                        count++;
                        if (doorAt(x, y) < 0)
                            throw new IllegalArgumentException("level.txt: door tile " + x + "," + y + " has no door line");
                    }
            // Since every '+' tile has a door line, equal counts mean each door line sits on its
            // own '+' tile.
            if (count != doors.size()) throw new IllegalArgumentException("level.txt: door lines without '+' tiles");
            if (doors.isEmpty()) throw new IllegalArgumentException("level.txt: need at least one door (joint)");
            int nCards = 0;
            // N is one past the highest card number, and cards.size() == N means no number below N
            // is missing. For example, cards 0..9 give N = 10 with ten entries.
            for (int c : cards.keySet()) nCards = Math.max(nCards, c + 1);
            if (nCards < 9 || nCards > 16 || cards.size() != nCards)
                throw new IllegalArgumentException("level.txt: cards must be 0..N-1 with 9 <= N <= 16");
            for (int[] d : doors)
                if (d[2] >= nCards || d[3] >= nCards) throw new IllegalArgumentException("level.txt: door card out of range");
            for (Map.Entry<Integer, int[]> e : cards.entrySet()) {
                int[] c = e.getValue();
                if (!in(c[0], c[1]) || grid[c[1]][c[0]] == '#' || nodeAt(c[0], c[1]) < 0)
                    throw new IllegalArgumentException("level.txt: card " + e.getKey() + " must sit on a floor node");
            }
            // At most 254 nodes, so a neighbour stored as its index plus one fits in a byte, with
            // 0 left for none.
            if (nodes.isEmpty() || nodes.size() > 254) throw new IllegalArgumentException("level.txt: 1..254 nodes");
            for (int[] n : nodes)
                if (!in(n[0], n[1]) || grid[n[1]][n[0]] == '#')
                    throw new IllegalArgumentException("level.txt: node " + n[0] + "," + n[1] + " not on floor");
            if (slots.isEmpty() || slots.size() > 255) throw new IllegalArgumentException("level.txt: 1..255 slots");
            if (records.size() > 255) throw new IllegalArgumentException("level.txt: at most 255 records");
            for (int[] s : slots) {
                // Slot pixels map to 24-pixel tiles, so a slot at 50,30 lies on tile 2,1, which
                // must be plain floor ('.') and not a door.
                int tx = s[0] / 24, ty = s[1] / 24;
                if (!in(tx, ty) || grid[ty][tx] != '.' || s[3] >= nCards)
                    throw new IllegalArgumentException("level.txt: slot " + s[0] + "," + s[1] + " not on floor / bad card");
            }
        }

        /**
         * Packs a node into 64 bits. Bit 0 is set for a door node, with the joint index from bit
         * 8. y is in bits 16..23 and x in bits 24..31. For each direction d, the byte at bit 32 +
         * 8d holds the neighbour's index plus one, or 0 for none.
         */
        long nodeWord(int i) {
            int[] n = nodes.get(i);
            long v = 0;
            int door = grid[n[1]][n[0]] == '+' ? doorAt(n[0], n[1]) : -1;
            if (door >= 0) v |= 1 | (long) door << 8;      // type 1 = door, joint index
            v |= (long) n[1] << 16 | (long) n[0] << 24;
            // directions as the game moves: 0 = +y, 1 = +x, 2 = -y, 3 = -x
            int[][] dirs = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
            // Each direction walks tile by tile until the map edge or a wall and takes the first
            // node met. A node at 3,5 with node 2 at 3,7 and floor between gets 3 in bits 32..39.
            for (int d = 0; d < 4; d++) {
                int x = n[0], y = n[1];
                while (true) {
                    x += dirs[d][0];
                    y += dirs[d][1];
                    if (!in(x, y) || grid[y][x] == '#') break;
                    int k = nodeAt(x, y);
                    if (k >= 0) { v |= (long) (k + 1) << (32 + 8 * d); break; }
                }
            }
            return v;
        }

        /**
         * Relies on a validated parse: cards 0..N-1 are read directly, and doorAt always finds a
         * line for a '+' tile.
         */
        void write(DataOutputStream o) throws IOException {
            o.writeByte(w);
            o.writeByte(h);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int word;
                    // Bits 0..3 hold the kind (1 wall, 3 door), a door's joint index goes from bit
                    // 4, the wall frame plus one from bit 11, and the floor frame plus one from
                    // bit 25. With floor 0 and wall 1, a floor tile is 1 << 25 = 33554432 and a
                    // wall is 1 | 2 << 11 | 1 << 25 = 33558529.
                    switch (grid[y][x]) {
                        case '#': word = 1 | (wallFrame + 1) << 11 | (floorFrame + 1) << 25; break;
                        case '+': word = 3 | doorAt(x, y) << 4 | (floorFrame + 1) << 25; break;
                        default: word = (floorFrame + 1) << 25;
                    }
                    o.writeInt(word);
                }
            o.writeByte(doors.size());
            // x in bits 24..31, y in 16..23, the card above in 12..15 and the card below in 8..11.
            for (int[] d : doors) o.writeInt(d[0] << 24 | d[1] << 16 | d[2] << 12 | d[3] << 8);
            int nCards = cards.size();
            o.writeByte(nCards);
            // Card word x << 8 | y, written for cards 0..N-1 in number order.
            for (int c = 0; c < nCards; c++) o.writeInt(cards.get(c)[0] << 8 | cards.get(c)[1]);
            o.writeByte(nodes.size());
            for (int i = 0; i < nodes.size(); i++) o.writeLong(nodeWord(i));
            o.writeByte(records.size());
            // Pixel x and y go out as shorts, then the row byte and seven more bytes (frame,
            // levels, the X1 Y1 X2 Y2 box and owner) in source order.
            for (int[] r : records) {
                o.writeShort(r[0]);
                o.writeShort(r[1]);
                o.writeByte(r[2] - 41);      // stored as row - 41
                for (int k = 3; k < 10; k++) o.writeByte(r[k]);
            }
            o.writeByte(slots.size());
            for (int[] s : slots) {
                o.writeShort(s[0]);
                o.writeShort(s[1]);
                o.writeByte(s[2]);
                // Card in the high five bits and level mask in the low three: card 5 with levels 3
                // gives 5 << 3 | 3 = 43.
                o.writeByte(s[3] << 3 | s[4]);
            }
        }
    }

    // ------------------------------------------------------------------ fonts, flag, plain files

    /** "font FACE STYLE SIZE" three times, then "flag N". */
    static int[] parseFonts(Path p) throws IOException {
        // res[3n..3n+2] hold font n's face, style and size in the order given; res[9] holds the
        // flag.
        int[] res = new int[10];
        int n = 0;
        boolean flag = false;
        for (String[] t : lines(p)) {
            if (t[1].equals("font")) {
                check(n < 3, t, "only three fonts");
                int face = num(t[2]), style = num(t[3]), size = num(t[4]);
                check(face == 0 || face == 32 || face == 64, t, "face 0, 32 or 64");
                check((style & ~7) == 0, t, "style bits 1, 2, 4");
                check(size == 0 || size == 8 || size == 16, t, "size 0, 8 or 16");
                res[n * 3] = face;
                res[n * 3 + 1] = style;
                res[n * 3 + 2] = size;
                n++;
            } else if (t[1].equals("flag")) {
                // A repeated flag line overwrites the earlier value.
                res[9] = num(t[2]);
                flag = true;
            } else {
                throw err(t, "unknown font entry");
            }
        }
        // Exactly three font lines and at least one flag line are needed before main writes the
        // ten bytes.
        if (n != 3 || !flag) throw new IllegalArgumentException("fonts.txt: need three fonts and a flag");
        return res;
    }

    /**
     *   png NAME W H RGB   a flat PNG
     *   midi NAME          an empty format-0 MIDI file (header + empty track)
     *   amr NAME           an AMR-NB file with no frames (just the "#!AMR\n" magic)
     */
    static void writeFiles(Path p, Path out) throws IOException {
        for (String[] t : lines(p)) {
            // The second token is the output file name, resolved inside the output directory.
            Path f = out.resolve(t[2]);
            switch (t[1]) {
                case "png": {
                    // Full alpha is always forced here, unlike in sprite images, so any alpha
                    // given in the colour is replaced.
                    int w = num(t[3]), h = num(t[4]), rgb = num(t[5]) | 0xFF000000;
                    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
                    try (OutputStream o = new FileOutputStream(f.toFile())) { ImageIO.write(img, "png", o); }
                    break;
                }
                case "midi":
                    Files.write(f, new byte[] {
                        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
                    break;
                case "amr":
                    Files.write(f, "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                    break;
                default:
                    throw err(t, "unknown file kind " + t[1]);
            }
        }
    }
}
