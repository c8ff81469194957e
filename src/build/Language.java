/*
 * Builds the language resources of the game from readable sources.
 *
 *   java src/build/Language.java <res dir> <out dir>
 *
 * <res>/ldf.txt        -> <out>/ldf           language descriptor
 * <res>/lang/XX.txt    -> <out>/lang/XX.lng   string table, one per source file
 *
 * ldf (read by ManagerEngine readHeader):
 *   byte 0 (ignored by the game), byte phase (1 or 2), byte length L, L bytes default name.
 *
 * XX.lng (read by ManagerEngine loadLanguage/getString); 16-bit values are little-endian:
 *   uint16  total file size, counting these two bytes (at most 65535)
 *   byte    encoding: 0 = plain bytes (the sources are plain ASCII)
 *   uint16  the same value as offset 0 below, so that id -1 reads as an empty string
 *   uint16  offsets[513]: start of string k; string k ends where string k+1 starts
 *   bytes   the strings, back to back
 * Offsets count from the byte after the size field. The table always holds 512
 * strings (ids 0..511); ids missing from the source are empty.
 *
 * Source format of XX.txt: "id<TAB>text" per line; # starts a comment line; blank
 * lines are ignored; in the text \n is a line break and \\ a backslash.
 */

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Language {
    static final int COUNT = 512;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: java Language.java <res dir> <out dir>");
        }
        Path res = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out.resolve("lang"));

        Files.write(out.resolve("ldf"), ldf(res.resolve("ldf.txt")));

        try (var files = Files.list(res.resolve("lang"))) {
            for (Path src : files.filter(p -> p.toString().endsWith(".txt")).sorted().toList()) {
                String name = src.getFileName().toString().replaceFirst("\\.txt$", "");
                Files.write(out.resolve("lang").resolve(name + ".lng"), lng(src));
            }
        }
    }

    static byte[] ldf(Path src) throws Exception {
        int phase = -1;
        String name = null;
        for (String line : Files.readAllLines(src)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("phase=")) phase = Integer.parseInt(line.substring(6).strip());
            else if (line.startsWith("default=")) name = line.substring(8).strip();
            else throw new IllegalArgumentException(src + ": unknown line: " + line);
        }
        if (phase != 1 && phase != 2) throw new IllegalArgumentException(src + ": phase must be 1 or 2");
        if (name == null || name.isEmpty() || name.length() > 127 || !isAscii(name)) {
            throw new IllegalArgumentException(src + ": default must be 1..127 ASCII characters");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(phase);
        b.write(name.length());
        b.writeBytes(name.getBytes("US-ASCII"));
        return b.toByteArray();
    }

    static byte[] lng(Path src) throws Exception {
        String[] text = new String[COUNT];
        List<String> lines = Files.readAllLines(src);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            String where = src + ":" + (n + 1) + ": ";
            if (line.isBlank() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            if (tab < 0) throw new IllegalArgumentException(where + "expected id<TAB>text");
            int id = Integer.parseInt(line.substring(0, tab).strip());
            if (id < 0 || id >= COUNT) throw new IllegalArgumentException(where + "id outside 0.." + (COUNT - 1));
            if (text[id] != null) throw new IllegalArgumentException(where + "id " + id + " given twice");
            text[id] = unescape(line.substring(tab + 1), where);
        }

        int first = 3 + 2 * (COUNT + 1);          // where the strings start
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        int[] offsets = new int[COUNT + 1];
        for (int id = 0; id < COUNT; id++) {
            offsets[id] = first + strings.size();
            if (text[id] != null) strings.writeBytes(text[id].getBytes("US-ASCII"));
        }
        offsets[COUNT] = first + strings.size();

        int size = 2 + offsets[COUNT];
        if (size > 65535) throw new IllegalArgumentException(src + ": file would be " + size + " bytes, at most 65535");

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, size);
        b.write(0);                               // encoding 0
        u16(b, offsets[0]);
        for (int offset : offsets) u16(b, offset);
        strings.writeTo(b);
        return b.toByteArray();
    }

    static String unescape(String s, String where) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c > 0x7e) throw new IllegalArgumentException(where + "only printable ASCII is allowed");
            if (c == '\\') {
                char e = i + 1 < s.length() ? s.charAt(++i) : ' ';
                if (e == 'n') c = '\n';
                else if (e == '\\') c = '\\';
                else throw new IllegalArgumentException(where + "unknown escape \\" + e);
            }
            r.append(c);
        }
        return r.toString();
    }

    static boolean isAscii(String s) {
        return s.chars().allMatch(c -> c > 0x20 && c < 0x7f);
    }

    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xff);
        b.write(v >> 8 & 0xff);
    }
}
