/*
 * Converts the text sources of a data folder into the binary files the game loads, stopping with
 * an IllegalStateException that names the file and line at the first inconsistency. main runs the
 * steps in a fixed order. readLayout fills the static tables from resources.txt, and checkImages
 * adds each PNG's size and largest embedded palette to them. Then the string tables, animations
 * and records are written, and resources.dat comes last. The static tables are filled once and
 * never cleared, and later steps depend on earlier ones: writeRecords needs the palette size and
 * resourcesDat the image sizes that checkImages stores. Each output path is a jar path from
 * resources.txt with its leading slash dropped, under the output folder.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the game's binary resources from the text sources in src/main/data.
 *
 * Usage: java tools/GenResources.java src/main/data target/generated-resources
 *
 * Writes /resources.dat (read by GameResources.initialize), the string tables of every locale,
 * the aedit animations, and the records (tuning, move table, palette) at the jar paths that
 * resources.txt names. The PNG and WAV files are read from src/main/resources (beside the data
 * folder) only to check them. The same input always gives the same bytes.
 */
public class GenResources {

    /** Field order of a tuning record, as GameState.loadTuning reads it (version 10). */
    static final String[] TUNING_FIELDS = {
        "version", "rollHigh", "rollMid", "rollLow",
        "farA", "farB", "farC", "farD", "farE", "farF", "farG",
        "midA", "midB", "midC", "midD", "midE", "midF", "midG",
        "nearA", "nearB", "nearC", "nearD", "nearE", "nearF", "nearG",
        "guardRoll", "unused1", "actionTimer", "defaultTimer", "dashCost", "capValue",
        "restChance", "sliderMax", "colorA", "colorB", "colorC",
        "statBase[3]", "statCapA[]", "statCapB[]", "tier", "unused2", "hidePalette?"
    };

    /** Trailing fields of the move table (GameState.loadFighterTable, version 7). */
    static final String[] MOVE_TAIL = {
        "roundTimeLimit", "countdownTime", "resultDelay", "flashTime", "scoreBonus", "blinkTime",
        "unused", "fadeInTime", "fadeOutTime", "comboWindow", "recoveryFrames"
    };

    /**
     * Folder holding resources.txt, the string files, tuning.txt, moves.txt, palette98.txt and the
     * anim folder.
     */
    static Path dataDir;
    /**
     * Sibling resources folder, where the PNG files checked by checkImages are found.
     */
    static Path resDir;
    /**
     * Receives every written file.
     */
    static Path outDir;

    // resources.txt, parsed
    static int[] header = new int[3];
    /**
     * Copied unchanged into resources.dat after the resource names.
     */
    static int cacheLimit;
    static TreeMap<Integer, String[]> resources = new TreeMap<>();   // id -> {path, kind, args...}
    /**
     * Insertion order follows resources.txt, and that order is the image index written into
     * resources.dat and into each frame. Width and height stay 0 until checkImages reads them.
     */
    static LinkedHashMap<String, int[]> images = new LinkedHashMap<>(); // name -> {res, embedded, w, h}
    /**
     * Image name to palette index to RGB, from the colour lines. A TreeMap per image keeps the
     * indexes sorted.
     */
    static Map<String, Map<Integer, int[]>> colours = new LinkedHashMap<>();
    /**
     * A band is a rectangle of one image. Objects refer to it by name and take its corner as their
     * position.
     */
    static LinkedHashMap<String, Object[]> bands = new LinkedHashMap<>(); // name -> {image, int[]{x,y,w,h}}
    /**
     * Sorted by id. checkImages requires the ids to run from 0 without gaps.
     */
    static TreeMap<Integer, Object[]> objects = new TreeMap<>();      // id -> {band, w, h}
    /**
     * Font id to its five numbers.
     */
    static TreeMap<Integer, int[]> fonts = new TreeMap<>();
    /**
     * Sound id to player slot.
     */
    static TreeMap<Integer, Integer> sounds = new TreeMap<>();
    /**
     * Player slot to its resource id and one byte-sized number.
     */
    static TreeMap<Integer, int[]> players = new TreeMap<>();
    /**
     * Stays -1 until a strings line is read, which readLayout checks at the end.
     */
    static int stringBase = -1;
    /**
     * Sizes of the string groups in order. Their sum is the number of strings every locale file
     * must define.
     */
    static List<Integer> groupSizes = new ArrayList<>();
    /**
     * Pairs of code and label. The first locale is the reference for placeholders.
     */
    static List<String[]> locales = new ArrayList<>();
    /**
     * Pairs of numbers written as they are at the end of resources.dat.
     */
    static List<int[]> extras = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java tools/GenResources.java <data dir> <output dir>");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        // For src/main/data this gives src/main/resources.
        resDir = dataDir.resolveSibling("resources");
        outDir = Path.of(args[1]);
        readLayout(dataDir.resolve("resources.txt"));
        checkImages();
        int stringCount = writeStrings();
        writeAnimations();
        writeRecords();
        write("/resources.dat", resourcesDat());
        System.out.println("GenResources: " + resources.size() + " resources, " + objects.size()
                + " objects, " + stringCount + " strings x " + locales.size() + " locales -> " + outDir);
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw fail(...) and the
     * compiler sees the branch end.
     */
    static RuntimeException fail(String message) {
        return new IllegalStateException(message);
    }

    // ---- resources.txt ----------------------------------------------------------------------

    static int[] range(String s) {
        int dots = s.indexOf("..");
        if (dots < 0) {
            int v = Integer.parseInt(s);
            return new int[] { v, v };
        }
        return new int[] { Integer.parseInt(s.substring(0, dots)), Integer.parseInt(s.substring(dots + 2)) };
    }

    /**
     * A '#' anywhere ends the line, so no value or label can contain one. Any RuntimeException
     * from a line, including a NumberFormatException or a missing word, is rethrown with the file
     * and line number.
     */
    static void readLayout(Path file) throws IOException {
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            try {
                readLayoutLine(t);
            } catch (RuntimeException e) {
                throw fail(file + ":" + lineNo + ": " + e.getMessage());
            }
        }
        // Checked only after the whole file, because the strings and locale lines may appear
        // anywhere.
        if (stringBase < 0 || locales.isEmpty()) {
            throw fail("resources.txt needs a strings line and at least one locale");
        }
    }

    /**
     * Each keyword fills one table. A band must come after its image and an obj after its band,
     * because they are looked up as soon as the line is read.
     */
    static void readLayoutLine(String[] t) {
        switch (t[0]) {
        case "header":
            for (int i = 0; i < 3; i++) header[i] = Integer.parseInt(t[1 + i]);
            break;
        case "cachelimit":
            cacheLimit = Integer.parseInt(t[1]);
            break;
        case "res": {
            // A range defines one resource per id with the same words, and a '*' in the path
            // becomes the id. For example, "res 2..3 /a*.png file" gives /a2.png and /a3.png.
            int[] r = range(t[1]);
            for (int id = r[0]; id <= r[1]; id++) {
                String[] entry = new String[t.length - 2];
                System.arraycopy(t, 2, entry, 0, entry.length);
                entry[0] = entry[0].replace("*", Integer.toString(id));
                // put returns the previous entry, which is how a duplicate id is detected.
                if (resources.put(id, entry) != null) throw fail("resource " + id + " defined twice");
            }
            break;
        }
        case "image":
            images.put(t[1], new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]), 0, 0 });
            break;
        case "colour":
            colours.computeIfAbsent(t[1], k -> new TreeMap<>()).put(Integer.parseInt(t[2]),
                    new int[] { Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]) });
            break;
        case "band":
            if (!images.containsKey(t[2])) throw fail("unknown image " + t[2]);
            bands.put(t[1], new Object[] { t[2], new int[] { Integer.parseInt(t[3]), Integer.parseInt(t[4]),
                    Integer.parseInt(t[5]), Integer.parseInt(t[6]) } });
            break;
        case "obj": {
            int[] r = range(t[1]);
            Object[] band = bands.get(t[2]);
            if (band == null) throw fail("unknown band " + t[2]);
            int w = Integer.parseInt(t[3]);
            int h = Integer.parseInt(t[4]);
            int[] b = (int[]) band[1];
            // Width and height must be positive and no larger than the band's. The object's
            // position is the band's corner.
            if (w <= 0 || h <= 0 || w > b[2] || h > b[3]) throw fail("object " + t[1] + " does not fit band " + t[2]);
            for (int id = r[0]; id <= r[1]; id++) {
                if (objects.put(id, new Object[] { t[2], w, h }) != null) throw fail("object " + id + " defined twice");
            }
            break;
        }
        case "font":
            fonts.put(Integer.parseInt(t[1]), new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                    Integer.parseInt(t[4]), Integer.parseInt(t[5]), Integer.parseInt(t[6]) });
            break;
        case "sound": {
            int[] r = range(t[1]);
            // "self" maps each sound to the player slot with its own id.
            for (int id = r[0]; id <= r[1]; id++) sounds.put(id, t[2].equals("self") ? id : Integer.parseInt(t[2]));
            break;
        }
        case "player": {
            int[] r = range(t[1]);
            for (int id = r[0]; id <= r[1]; id++) players.put(id, new int[] { Integer.parseInt(t[2]), Integer.parseInt(t[3]) });
            break;
        }
        case "strings":
            stringBase = Integer.parseInt(t[1]);
            for (int i = 2; i < t.length; i++) groupSizes.add(Integer.parseInt(t[i]));
            break;
        case "locale": {
            // The label is the rest of the line: a code, then a label that may hold spaces.
            StringBuilder label = new StringBuilder();
            // Words are rejoined with single spaces, so runs of spaces in a label collapse to one.
            for (int i = 2; i < t.length; i++) label.append(i > 2 ? " " : "").append(t[i]);
            locales.add(new String[] { t[1], label.toString() });
            break;
        }
        case "extra":
            extras.add(new int[] { Integer.parseInt(t[1]), Integer.parseInt(t[2]) });
            break;
        default:
            throw fail("unknown keyword " + t[0]);
        }
    }

    // ---- PNG checks -------------------------------------------------------------------------

    static int u32(byte[] b, int p) {
        // Reads four bytes big-endian, as PNG stores lengths and sizes. A value with the top bit
        // set comes back negative.
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    /** Largest PLTE (in bytes) among the embedded images; a palette record must be that long. */
    static int largestEmbeddedPalette;

    /** The colour lines of resources.txt must tell the PLTE of the PNG file, entry by entry. */
    static void checkColours(String name, Path png, byte[] b) {
        // Images without colour lines are not checked.
        Map<Integer, int[]> listed = colours.get(name);
        if (listed == null) return;
        // Walks the PNG chunks from offset 8, past the signature. Each chunk holds a 4-byte
        // length, a 4-byte type, the data and a 4-byte CRC, hence the step of 12 plus the length.
        for (int p = 8; p + 8 <= b.length; p += 12 + u32(b, p)) {
            if (b[p + 4] == 'P' && b[p + 5] == 'L' && b[p + 6] == 'T' && b[p + 7] == 'E') {
                // Three bytes per entry. For example, a 96-byte PLTE has 32 colours, and exactly
                // 32 must be listed.
                int entries = u32(b, p) / 3;
                if (entries != listed.size()) throw fail(png + ": PLTE has " + entries + " colours, resources.txt lists " + listed.size());
                for (int i = 0; i < entries; i++) {
                    int[] c = listed.get(i);
                    for (int k = 0; k < 3; k++) {
                        // c == null catches a gap in the listed indexes, such as 0, 1, 3 for a
                        // three-entry palette.
                        if (c == null || (b[p + 8 + i * 3 + k] & 0xff) != c[k]) throw fail(png + ": colour " + i + " differs from resources.txt");
                    }
                }
                return;
            }
        }
        throw fail(png + " has no PLTE, but resources.txt lists its colours");
    }

    static void checkImages() throws IOException {
        for (Map.Entry<String, int[]> e : images.entrySet()) {
            int[] img = e.getValue();
            String[] res = resources.get(img[0]);
            // The image's resource must be of kind file. Its jar path, without the leading slash,
            // locates the PNG under resDir.
            if (res == null || !res[1].equals("file")) throw fail("image " + e.getKey() + ": resource " + img[0] + " is not a file");
            Path png = resDir.resolve(res[0].substring(1));
            byte[] b = Files.readAllBytes(png);
            // 33 bytes cover the 8-byte signature and a complete IHDR chunk. Bytes 1 to 3 of the
            // signature are the letters PNG.
            if (b.length < 33 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') throw fail(png + " is not a PNG");
            // IHDR's width and height sit at offsets 16 and 20, after 8 signature bytes, 4 length
            // bytes and 4 type bytes.
            img[2] = u32(b, 16);
            img[3] = u32(b, 20);
            checkColours(e.getKey(), png, b);
            if (img[1] != 0) {
                // GameResources.decodeImage finds the PLTE chunk by walking the chunks after the
                // signature; BattleScreen.applyPalette rewrites up to 24 entries of it.
                int plte = -1;
                for (int p = 8; p + 8 <= b.length; p += 12 + u32(b, p)) {
                    if (b[p + 4] == 'P' && b[p + 5] == 'L' && b[p + 6] == 'T' && b[p + 7] == 'E') {
                        plte = u32(b, p);
                        break;
                    }
                }
                // Byte 25 is IHDR's colour type, where 3 means indexed. 72 bytes are 24 entries of
                // 3 bytes. If no PLTE is found, plte stays -1 and this check fails as well.
                if (b[25] != 3 || plte < 72) throw fail(png + ": an embedded image must be indexed with at least 24 PLTE entries");
                // Kept for writeRecords, which requires the palette record to be at least this
                // many bytes.
                largestEmbeddedPalette = Math.max(largestEmbeddedPalette, plte);
            }
        }
        for (Map.Entry<String, Object[]> e : bands.entrySet()) {
            int[] img = images.get((String) e.getValue()[0]);
            int[] b = (int[]) e.getValue()[1];
            // Runs after the first loop, because it needs the image sizes read there.
            if (b[0] + b[2] > img[2] || b[1] + b[3] > img[3]) throw fail("band " + e.getKey() + " lies outside its image");
        }
        int expected = 0;
        for (int id : objects.keySet()) {
            // expected++ compares and then advances. With ids 0, 1, 3 the check fails at 3 and
            // reports 2 as missing.
            if (id != expected++) throw fail("object ids must run from 0 without gaps; " + (expected - 1) + " is missing");
        }
    }

    // ---- resources.dat ----------------------------------------------------------------------

    static byte[] resourcesDat() throws IOException {
        // DataOutputStream writes shorts and ints big-endian, and the order of the writes below is
        // the file's layout.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each header value is written as one byte, so only its low 8 bits are kept.
        for (int h : header) out.writeByte(h);

        // A name is written for every id up to the largest, with an empty string for each unused
        // id, so a name's position equals its resource id.
        int nameCount = resources.lastKey() + 1;
        out.writeShort(nameCount);
        for (int id = 0; id < nameCount; id++) {
            String[] r = resources.get(id);
            writeShortString(out, r == null ? "" : r[0]);
        }

        out.writeInt(cacheLimit);

        // Objects: every object is a frame; frame numbers start after the images (frameBase).
        List<String> imageNames = new ArrayList<>(images.keySet());
        out.writeShort(objects.size());
        // With 3 images, object 0 is frame 3 and object 5 is frame 8.
        for (int id : objects.keySet()) out.writeShort(images.size() + id);

        out.writeShort(images.size());
        for (int[] img : images.values()) {
            out.writeShort(img[0]);
            out.writeBoolean(img[1] != 0);
            out.writeShort(img[2]);
            out.writeShort(img[3]);
        }

        out.writeShort(objects.size());
        for (Object[] o : objects.values()) {
            Object[] band = bands.get((String) o[0]);
            int[] b = (int[]) band[1];
            int w = (Integer) o[1];
            int h = (Integer) o[2];
            // Frame fields: image index in resources.txt order, the band's x and y, the object's
            // width and height, two zeros, then the width and height again.
            int[] frame = { imageNames.indexOf((String) band[0]), b[0], b[1], w, h, 0, 0, w, h };
            for (int v : frame) out.writeShort(v);
        }

        // Fonts, sounds and players are written densely from 0 to the highest id, so a gap fails
        // instead of leaving a hole.
        int fontCount = fonts.isEmpty() ? 0 : fonts.lastKey() + 1;
        out.writeShort(fontCount);
        for (int i = 0; i < fontCount; i++) {
            int[] f = fonts.get(i);
            if (f == null) throw fail("font " + i + " is missing");
            out.writeByte(f[0]);
            out.writeByte(f[1]);
            out.writeByte(f[2]);
            out.writeShort(f[3]);
            out.writeShort(f[4]);
        }

        out.writeShort(0); // sprite fonts
        out.writeShort(0); // sprite font data

        int soundCount = sounds.isEmpty() ? 0 : sounds.lastKey() + 1;
        int playerCount = players.isEmpty() ? 0 : players.lastKey() + 1;
        out.writeShort(soundCount);
        for (int i = 0; i < soundCount; i++) {
            Integer slot = sounds.get(i);
            // Each sound must point at an existing player slot. With players 0 to 2, a sound
            // mapped to 3 fails.
            if (slot == null || slot < 0 || slot >= playerCount) throw fail("sound " + i + " has no player");
            out.writeShort(slot);
        }
        out.writeShort(playerCount);
        for (int i = 0; i < playerCount; i++) {
            int[] p = players.get(i);
            if (p == null) throw fail("player " + i + " is missing");
            String[] r = resources.get(p[0]);
            if (r == null || !r[1].equals("file")) throw fail("player " + i + ": resource " + p[0] + " is not a file");
            out.writeShort(p[0]);
            // The second player number is written as one byte, keeping only its low 8 bits.
            out.writeByte(p[1]);
        }

        out.writeShort(stringBase);
        out.writeByte(groupSizes.size());
        for (int size : groupSizes) out.writeShort(size);
        out.writeShort(0); // read and skipped by initialize

        out.writeByte(locales.size());
        for (String[] l : locales) {
            writeShortString(out, l[0]);
            // Codes are length-prefixed ASCII, while labels use writeUTF, so labels may contain
            // accented letters.
            out.writeUTF(l[1]);
        }

        out.writeShort(extras.size());
        for (int[] x : extras) {
            // Any value with bit 15 set, such as 32768, is refused.
            if ((x[1] & 0x8000) != 0) throw fail("aliases are not supported");
            out.writeShort(x[0]);
            out.writeShort(x[1]);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** A u1 length and the bytes, as GameResources.readString reads them (ASCII only). */
    static void writeShortString(DataOutputStream out, String s) throws IOException {
        // getBytes replaces characters that are not ASCII, so decoding and comparing catches them.
        // Names over 255 bytes do not fit the one-byte length.
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        if (b.length > 255 || !new String(b, StandardCharsets.US_ASCII).equals(s)) throw fail("bad name " + s);
        out.writeByte(b.length);
        out.write(b);
    }

    // ---- strings ----------------------------------------------------------------------------

    static String unescape(String s, String where) {
        // Only \n, \s and \\ are known. Any other escape, or a backslash at the very end, fails
        // with the place given.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (++i >= s.length()) throw fail(where + ": lone backslash");
            char n = s.charAt(i);
            if (n == 'n') b.append('\n');
            else if (n == 's') b.append(' ');
            else if (n == '\\') b.append('\\');
            else throw fail(where + ": unknown escape \\" + n);
        }
        return b.toString();
    }

    /**
     * Reads strings_<code>.txt: "<id> <text>" per line, ids 0..N-1 each once. In the text, \n is a
     * line break, \s a space (trailing spaces are otherwise dropped) and \\ a backslash.
     */
    static String[] readStrings(String code, int count) throws IOException {
        Path file = dataDir.resolve("strings_" + code + ".txt");
        String[] texts = new String[count];
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String where = file + ":" + lineNo;
            // The id is the run of leading digits.
            int space = 0;
            while (space < line.length() && Character.isDigit(line.charAt(space))) space++;
            if (space == 0) throw fail(where + ": a line must start with a string id");
            int id = Integer.parseInt(line.substring(0, space));
            // The text starts one character after the digits, and the next check requires that
            // character to be a space or a tab.
            String text = space < line.length() ? line.substring(space + 1) : "";
            if (space < line.length() && line.charAt(space) != ' ' && line.charAt(space) != '\t') throw fail(where + ": id and text must be separated by one space");
            // count is the sum of the group sizes, so valid ids run from 0 to count - 1.
            if (id >= count) throw fail(where + ": id " + id + " is past the last group");
            if (texts[id] != null) throw fail(where + ": id " + id + " defined twice");
            // Trailing whitespace is stripped before unescaping, so "Hi\s" still ends in a space.
            texts[id] = unescape(text.stripTrailing(), where);
        }
        for (int i = 0; i < count; i++) {
            if (texts[i] == null) throw fail(file + ": string " + i + " is missing");
        }
        return texts;
    }

    /**
     * Lists the placeholders %0 to %9 used, as a string of digits. "%1 of %0" gives "01", so the
     * order in the text does not matter but each digit used does.
     */
    static String placeholders(String s) {
        StringBuilder b = new StringBuilder();
        for (int d = 0; d <= 9; d++) if (s.contains("%" + d)) b.append(d);
        return b.toString();
    }

    static int writeStrings() throws IOException {
        int count = 0;
        for (int size : groupSizes) count += size;
        String[] first = null;
        for (String[] locale : locales) {
            String[] texts = readStrings(locale[0], count);
            if (first == null) {
                first = texts;
            } else {
                for (int i = 0; i < count; i++) {
                    // Each locale must use exactly the placeholders of the first locale, string by
                    // string.
                    if (!placeholders(first[i]).equals(placeholders(texts[i]))) {
                        throw fail("strings_" + locale[0] + ".txt: string " + i + " must use the placeholders of " + locales.get(0)[0]);
                    }
                }
            }
            int start = 0;
            for (int g = 0; g < groupSizes.size(); g++) {
                String[] res = resources.get(stringBase + g);
                // Resource stringBase + g must be of kind strings with argument g. With stringBase
                // 5 and two groups, resources 5 and 6 are groups 0 and 1.
                if (res == null || !res[1].equals("strings") || Integer.parseInt(res[2]) != g) {
                    throw fail("resource " + (stringBase + g) + " must be string group " + g);
                }
                StringBuilder joined = new StringBuilder();
                StringBuilder lengths = new StringBuilder();
                for (int i = start; i < start + groupSizes.get(g); i++) {
                    joined.append(texts[i]);
                    // Each length is stored as one char. writeUTF throws if either joined string
                    // encodes to more than 65535 bytes.
                    lengths.append((char) texts[i].length());
                }
                start += groupSizes.get(g);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(joined.toString());
                out.writeUTF(lengths.toString());
                out.flush();
                // Each locale gets its own file for every group, at the path made by localized.
                write(localized(res[0], locale[0]), bytes.toByteArray());
            }
        }
        return count;
    }

    /** "/t/text0.bin" with code en gives "/t/text0_en.bin", as GameResources.findResource looks it up. */
    static String localized(String path, String code) {
        // Inserts _code before the last dot. A path without a dot just gets _code appended.
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path + "_" + code : path.substring(0, dot) + "_" + code + path.substring(dot);
    }

    // ---- animations -------------------------------------------------------------------------

    /** Tokens of an aedit file: bare words, or double-quoted runs, split by bytes <= ' '. */
    static List<String> tokens(byte[] b) {
        // Bytes are signed, so outside quotes every byte of a non-ASCII UTF-8 character counts as
        // a separator. A quoted token ends at the next quote, with no escapes. Setting p to q + 1
        // skips the closing quote or the separator.
        List<String> t = new ArrayList<>();
        int p = 0;
        while (true) {
            while (p < b.length && b[p] <= ' ') p++;
            if (p >= b.length) return t;
            int q;
            if (b[p] == '"') {
                q = ++p;
                while (q < b.length && b[q] != '"') q++;
            } else {
                q = p;
                while (q < b.length && b[q] > ' ') q++;
            }
            t.add(new String(b, p, q - p, StandardCharsets.UTF_8));
            p = q + 1;
        }
    }

    /** Parses an aedit file the way ixrovan.Animation does, and checks what the game needs. */
    static void checkAnimation(String name, byte[] b, int palbase) {
        List<String> t = tokens(b);
        // A one-element array serves as the cursor, because the lambda cannot change a local
        // variable.
        int[] pos = { 0 };
        // Reads the next token as a signed integer and advances the cursor. Running past the end
        // fails with "ends early".
        java.util.function.IntSupplier next = () -> {
            if (pos[0] >= t.size()) throw fail(name + ": ends early");
            String s = t.get(pos[0]++);
            if (!s.matches("-?[0-9]+")) throw fail(name + ": number expected, found \"" + s + "\"");
            return Integer.parseInt(s);
        };
        if (!t.get(pos[0]++).equals("aedit")) throw fail(name + ": must start with aedit");
        // Both version numbers must be 2. The third number is read and ignored.
        if (next.getAsInt() != 2 || next.getAsInt() != 2) throw fail(name + ": version must be 2 2");
        next.getAsInt();
        int cycles = next.getAsInt();
        List<String> names = new ArrayList<>();
        for (int a = 0; a < cycles; a++) {
            // Cycle names are read without the number check, so a name may be any token.
            String cycle = t.get(pos[0]++);
            if (names.contains(cycle)) throw fail(name + ": cycle " + cycle + " defined twice");
            names.add(cycle);
            int interval = next.getAsInt();
            int rows = next.getAsInt();
            if (interval < 1 || rows < 1) throw fail(name + ": cycle " + cycle + " needs an interval and rows");
            for (int r = 0; r < rows; r++) {
                int ticks = next.getAsInt();
                int parts = next.getAsInt();
                if (ticks < 1) throw fail(name + ": cycle " + cycle + " row " + r + " needs ticks >= 1");
                for (int i = 0; i < parts; i++) {
                    // Object numbers in the file are relative to palbase, the animation resource's
                    // second argument. With palbase 36, a part naming object 2 draws object 38.
                    int object = next.getAsInt() + palbase;
                    // Two numbers per part are read without checks. The fourth is a transform from
                    // 0 to 7.
                    next.getAsInt();
                    next.getAsInt();
                    int transform = next.getAsInt();
                    if (!objects.containsKey(object)) throw fail(name + ": cycle " + cycle + " draws object " + object + ", which is not defined");
                    if (transform < 0 || transform > 7) throw fail(name + ": bad transform " + transform);
                }
            }
        }
        // Tokens left after the declared number of cycles are refused.
        if (pos[0] != t.size()) throw fail(name + ": text after the last cycle");
    }

    static void writeAnimations() throws IOException {
        for (String[] r : resources.values()) {
            if (!r[1].equals("anim")) continue;
            // r[2] is the file name under the anim folder and r[3] its palbase. After the checks
            // the file is copied byte for byte.
            byte[] b = Files.readAllBytes(dataDir.resolve("anim").resolve(r[2]));
            checkAnimation(r[2], b, Integer.parseInt(r[3]));
            write(r[0], b);
        }
    }

    // ---- records ----------------------------------------------------------------------------

    /** Reads "key=value" words into a map; values are kept as text. */
    static void readAssignments(String[] words, int from, Map<String, String> into, String where) {
        // Splits at the first '=', so values may contain '='. A word with no key or no '=' fails,
        // and a repeated key keeps its last value.
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq <= 0) throw fail(where + ": key=value expected, found " + words[i]);
            into.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
    }

    /**
     * Uses the same comment and blank-line rules as resources.txt. Word 0 of each returned array
     * is "file:line" for messages, so the data words start at index 1.
     */
    static List<String[]> dataLines(String fileName) throws IOException {
        List<String[]> lines = new ArrayList<>();
        int lineNo = 0;
        for (String raw : Files.readAllLines(dataDir.resolve(fileName), StandardCharsets.UTF_8)) {
            lineNo++;
            int hash = raw.indexOf('#');
            String line = (hash >= 0 ? raw.substring(0, hash) : raw).trim();
            if (line.isEmpty()) continue;
            String[] words = line.split("\\s+");
            String[] withPlace = new String[words.length + 1];
            withPlace[0] = fileName + ":" + lineNo;
            System.arraycopy(words, 0, withPlace, 1, words.length);
            lines.add(withPlace);
        }
        return lines;
    }

    /**
     * The line was already split on whitespace, so lists are written without spaces. "1,2,3" gives
     * {1, 2, 3}.
     */
    static int[] ints(String s) {
        String[] parts = s.split(",");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i]);
        return v;
    }

    /**
     * Writes the fields in TUNING_FIELDS order. A '?' field is one boolean byte. A '[]' field is
     * an int count followed by the ints, so "1,2" writes 2, 1, 2. A '[n]' field is exactly n ints
     * with no count. Anything else is one int.
     */
    static byte[] tuningRecord(Map<String, String> values, String where) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String field : TUNING_FIELDS) {
            // The key is the name up to '[' or '?', so "statBase[3]" is looked up as statBase.
            String key = field.split("[\\[?]")[0];
            String value = values.get(key);
            if (value == null) throw fail(where + ": tuning field " + key + " has no value");
            if (field.endsWith("?")) {
                if (!value.equals("true") && !value.equals("false")) throw fail(where + ": " + key + " must be true or false");
                out.writeBoolean(value.equals("true"));
            } else if (field.endsWith("[]")) {
                int[] v = ints(value);
                out.writeInt(v.length);
                for (int x : v) out.writeInt(x);
            } else if (field.endsWith("]")) {
                int[] v = ints(value);
                int n = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1));
                if (v.length != n) throw fail(where + ": " + key + " needs " + n + " values");
                for (int x : v) out.writeInt(x);
            } else {
                int v = Integer.parseInt(value);
                if (key.equals("version") && v != 10) throw fail(where + ": only tuning version 10 is written");
                out.writeInt(v);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    static void writeRecords() throws IOException {
        // Tuning: a "default" line, then "level <n>" lines that override some fields.
        Map<String, String> defaults = new TreeMap<>();
        Map<Integer, Map<String, String>> levels = new TreeMap<>();
        Map<Integer, String> levelPlace = new TreeMap<>();
        for (String[] l : dataLines("tuning.txt")) {
            if (l[1].equals("default")) {
                readAssignments(l, 2, defaults, l[0]);
            } else if (l[1].equals("level")) {
                int level = Integer.parseInt(l[2]);
                Map<String, String> m = new TreeMap<>();
                readAssignments(l, 3, m, l[0]);
                if (levels.put(level, m) != null) throw fail(l[0] + ": level " + level + " given twice");
                levelPlace.put(level, l[0]);
            } else {
                throw fail(l[0] + ": default or level expected");
            }
        }
        int tuningCount = 0;
        for (Map.Entry<Integer, String[]> e : resources.entrySet()) {
            if (!e.getValue()[1].equals("tuning")) continue;
            int level = tuningCount++;
            // Tuning resources in id order get levels 0, 1 and so on, and level n must be resource
            // 45 + n.
            if (e.getKey() != 45 + level) throw fail("tuning records must be resources 45, 46, ...");
            // The defaults are copied first, then the level's own values override them.
            Map<String, String> values = new TreeMap<>(defaults);
            Map<String, String> own = levels.remove(level);
            // Every record needs its level line, even one with no assignments.
            if (own == null) throw fail("tuning.txt has no level " + level);
            values.putAll(own);
            write(e.getValue()[0], tuningRecord(values, levelPlace.get(level)));
        }
        // Levels still in the map had no tuning resource to go to.
        if (!levels.isEmpty()) throw fail("tuning.txt has levels without a record: " + levels.keySet());

        // Move table: version 7, the moves, then the trailing timing fields.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        TreeMap<Integer, int[]> moves = new TreeMap<>();
        Map<String, String> tail = new TreeMap<>();
        for (String[] l : dataLines("moves.txt")) {
            if (l[1].equals("move")) {
                // A range gives every move in it the same three numbers.
                int[] r = range(l[2]);
                for (int id = r[0]; id <= r[1]; id++) {
                    moves.put(id, new int[] { Integer.parseInt(l[3]), Integer.parseInt(l[4]), Integer.parseInt(l[5]) });
                }
            } else if (l[1].equals("tail")) {
                readAssignments(l, 2, tail, l[0]);
            } else {
                throw fail(l[0] + ": move or tail expected");
            }
        }
        out.writeInt(7);
        out.writeInt(moves.size());
        int expected = 0;
        for (Map.Entry<Integer, int[]> m : moves.entrySet()) {
            // Ids must run from 0 without gaps, so a size of 28 or more means moves 0 to 27 all
            // exist.
            if (m.getKey() != expected++) throw fail("moves.txt: move " + (expected - 1) + " is missing");
            out.writeInt(m.getValue()[0]); // damage (stamina percent)
            out.writeInt(m.getValue()[1]); // guard damage (percent)
            out.writeInt(m.getValue()[2]); // type
            // Four zero ints pad each move entry.
            for (int i = 0; i < 4; i++) out.writeInt(0);
        }
        if (moves.size() < 28) throw fail("moves.txt: the fight reads moves 0..27");
        // Tail fields are written in MOVE_TAIL order. Tail keys not listed there are ignored.
        for (String field : MOVE_TAIL) {
            String v = tail.get(field);
            if (v == null) throw fail("moves.txt: tail field " + field + " has no value");
            out.writeInt(Integer.parseInt(v));
        }
        out.flush();
        writeKind("moves", bytes.toByteArray());

        // Palette record: RGB triples.
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        for (String[] l : dataLines("palette98.txt")) {
            // l[0] is the place, so a colour line holds exactly three numbers.
            if (l.length != 4) throw fail(l[0] + ": r g b expected");
            for (int i = 1; i <= 3; i++) {
                int v = Integer.parseInt(l[i]);
                if (v < 0 || v > 255) throw fail(l[0] + ": colour out of range");
                // Each value is one byte, with no count prefix, so the record is just consecutive
                // RGB triples.
                pal.write(v);
            }
        }
        // Both sizes are in bytes. A 96-byte embedded PLTE needs at least 32 colour lines.
        if (pal.size() < largestEmbeddedPalette) {
            throw fail("palette98.txt: palette 0 copies the whole PLTE, so it needs at least "
                    + largestEmbeddedPalette / 3 + " colours");
        }
        writeKind("palette", pal.toByteArray());
    }

    /**
     * Only the first resource of the kind receives the data.
     */
    static void writeKind(String kind, byte[] data) throws IOException {
        for (String[] r : resources.values()) {
            if (r[1].equals(kind)) {
                write(r[0], data);
                return;
            }
        }
        throw fail("resources.txt has no " + kind + " resource");
    }

    static void write(String jarPath, byte[] data) throws IOException {
        // Dropping the leading '/' makes the jar path resolve inside outDir. Missing folders are
        // created and an existing file is replaced.
        Path file = outDir.resolve(jarPath.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
