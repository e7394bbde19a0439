/*
 * Loads the game's resource tables from /resources.dat and serves them to the rest of the program:
 * localized strings, images kept in a pixel-bounded LRU cache, system and bitmap fonts, MMAPI
 * sound players, and a thin drawing and key-event layer. initialize must run before anything else,
 * because nearly every static method indexes the arrays it fills. Resource bytes come from
 * findResource, which tries a record-store copy first, then localized jar paths, then the plain
 * path. Images are decoded by decodeImage, which can rewrite a PNG palette, and are then chained
 * per image and linked into one LRU list. Instance methods draw through the Graphics given to
 * setGraphics and drain a ring buffer of key events in processFrame.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements PlayerListener so that one shared instance, created inside initialize, can be
 * registered on each started player; playerUpdate then stops non-looping sounds when their media
 * ends.
 */
public class GameResources implements PlayerListener {
    /**
     * Content types for Manager.createPlayer. createPlayer indexes this array with the per-player
     * type byte read from resources.dat.
     */
    private static final String[] mimeTypes = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp", "audio/x-pmd" };

    /**
     * Category tags kept in soundCategories. stopMusic, refreshPlayback and playSound compare
     * against them to choose which mute flag and which volume apply.
     */
    private static final byte CATEGORY_EFFECT = 1;
    private static final byte CATEGORY_MUSIC = 2;

    // PNG signature stored in reverse order
    private static final byte[] pngSignature = { (byte) '\n', (byte) 0x1A, (byte) '\n', (byte) '\r', (byte) 'G', (byte) 'N', (byte) 'P', (byte) 0x89 };

    /**
     * 256-entry CRC-32 lookup table. decodeImage builds it the first time a palette is rewritten
     * and keeps it for later calls.
     */
    private static long[] crcTable;

    /**
     * Low bits of resourceFlags. isCacheable returns true when either bit is set, and that allows
     * reads from and writes to a record-store copy of the resource.
     */
    private static final byte FLAG_CACHE = 1;
    private static final byte FLAG_STREAMING = 2;

    /**
     * Per-sound time of the last effect start, in milliseconds. playEffect starts an effect only
     * when the clock has moved past this value, so a second request in the same millisecond is
     * skipped.
     */
    private static long[] lastStartTimes;

    // Cache entries are Object[6]: {lruPrev, lruNext, image, palette, chainNext, chainPrev}
    private static Object[] imageCache;
    /**
     * Sentinel nodes of the LRU list. lruHead[1] is the most recently used entry and lruTail[0]
     * the least recently used; when the list is empty they point at each other.
     */
    private static Object[] lruHead;
    private static Object[] lruTail;
    /**
     * Limit for cacheBytes. initialize replaces the default with a value from resources.dat. The
     * unit is pixels (width times height), so a 100x50 image counts as 5000.
     */
    private static int cacheLimit = 5242880;
    private static int cacheBytes;

    /**
     * Font ids below fonts.length select these system fonts. Ids from fonts.length upward select
     * sprite fonts through spriteData pairs.
     */
    private static Font[] fonts;
    /**
     * Added to the system font height in fontHeight.
     */
    private static short[] fontYOffsets;
    /**
     * Distance subtracted from y for BASELINE anchoring with a system font, in alignYWithFont.
     */
    private static short[] fontBaselines;

    /**
     * Both fields are set together by setCurrentFont. A negative sprite index means the current
     * font is a system font.
     */
    private static int currentFontId;
    private static int currentSpriteIndex = -1;

    /**
     * Per sprite font, a glyph table of triples (char, linear pixel start, width) sorted by char
     * so that findGlyphIndex can binary-search it.
     */
    private static short[][] spriteGlyphs;
    /**
     * Eight shorts per sprite font: [0] object index of the glyph image, [2] glyph height, [3]
     * spacing between glyphs, [4] extra height, [5] width used for a missing glyph, [6] vertical
     * block factor, [7] baseline distance.
     */
    private static short[] spriteHeaders;

    /**
     * String group g is stored in the resource at index resourceBase + g.
     */
    private static int resourceBase;
    /**
     * Parallel to resourceIds and resourceAliases. The low bits are FLAG_CACHE or FLAG_STREAMING,
     * and the high bit means an alias string follows in the file.
     */
    private static short[] resourceFlags;

    /**
     * Only one non-base string group is held at a time; this records which one, and -1 means none.
     */
    private static int extraStringsLevel;
    private static String[] baseStrings;
    /**
     * Last sound id passed to playSound, or -1. isPlaying and refreshPlayback consider only this
     * id.
     */
    private static int pendingIndex = -1;
    private static String[] extraStrings;

    /**
     * Sound id whose player was last started, or -1. clearPendingIndex resets it together with
     * pendingIndex.
     */
    private static int playingIndex = -1;
    /**
     * Number of strings in each group. getString subtracts these in order to turn a global id into
     * a group and an index within it.
     */
    private static int[] groupSizes;

    /**
     * While true, processFrame returns 100 without touching the queue, and paint draws only once
     * until pause clears the deferred flag.
     */
    static boolean suspended;

    private static MIDlet midlet;
    /**
     * Index into localeCodes. setLocale changes it, and findResource and currentLocaleName read
     * it.
     */
    private static int currentLocaleIndex;
    /**
     * Listener added to and removed from players in playSound, stopPlayer and closePlayer; the
     * private constructor sets it during initialize.
     */
    private static GameResources instance;

    /**
     * Jar paths indexed by resource id. They are also the base of record-store names built by
     * buildResourceName.
     */
    private static String[] resourceNames;
    private static String[] localeCodes;
    private static String[] localeLabels;

    /**
     * Number of entries in resourceIds, resourceFlags and resourceAliases; 0 when the file has no
     * such table.
     */
    private static int extraCount;
    private static short[] resourceIds;
    /**
     * Maps a sound id to its slot in players, so several sound ids may share one player slot.
     */
    private static short[] playerSlots;

    private static Player[] players;
    private static String[] resourceAliases;

    /**
     * Per player slot: the resource id to stream and the index into mimeTypes.
     */
    private static int[] playerResourceIds;
    private static short[] playerTypes;
    /**
     * Number of sound ids. It sizes playerSlots, lastStartTimes, soundCategories and
     * playerLooping.
     */
    private static short soundCount;

    /**
     * When set, playEffect passes muted=true to playSound, which then starts nothing.
     */
    private static boolean effectsMuted;

    private static boolean musicMuted;

    /**
     * Volumes passed by playMusic and playEffect. The two fields after them stay -1 until a sound
     * of that category has played, then hold the volume last applied.
     */
    private static int defaultEffectVolume = 60;
    private static int defaultMusicVolume = 60;
    private static int musicVolume = -1;
    private static int effectVolume = -1;
    /**
     * Per sound id, the category and loop flag last recorded by playSound.
     */
    private static byte[] soundCategories;
    private static boolean[] playerLooping;
    /**
     * Per image: embedded images are always decoded from bytes and are the only ones whose palette
     * can be rewritten.
     */
    private static boolean[] isEmbedded;

    /**
     * When false, decodeImage purges every cached copy of an embedded object's image before
     * decoding a new one.
     */
    private static boolean cachingEnabled = true;

    /**
     * Two bytes per sprite font: [2k] is the index into spriteHeaders and spriteGlyphs, and [2k+1]
     * multiplies the vertical block offset in drawGlyph.
     */
    private static byte[] spriteData;
    /**
     * Nine shorts per frame: [0] image type, [1..4] source region x, y, width and height, [5..6]
     * drawing offset, [7..8] logical width and height.
     */
    private static short[] frameData;
    /**
     * Equal to the image count. An objectTable slot below it is a whole image; a slot at or above
     * it is frame number slot - frameBase.
     */
    private static int frameBase;
    private static short[] objectTable;

    /**
     * Per image: the resource id of its data, and width and height stored as pairs at [2n] and
     * [2n+1].
     */
    static int[] imageResourceIds;
    static short[] imageSizes;
    /**
     * Set once a suspended paint has drawn, so later suspended paints are skipped; pause clears
     * it.
     */
    private boolean deferred;
    private boolean pendingResume;
    private long stateLow;
    private long stateHigh;
    /**
     * Events older than this many milliseconds are dropped unprocessed by flushQueue, and
     * Integer.MAX_VALUE turns dropping off. Drawing methods also pass this field to
     * loadCachedImage as the palette.
     */
    private int queueDelay;
    /**
     * Bit 0 makes fillOrDrawRect fill and bit 1 makes it draw an outline. processFrame also uses
     * it as the maximum number of events delivered per frame.
     */
    private int paintMode;
    /**
     * One slot always stays empty so that a full ring can be told apart from an empty one, so at
     * most 63 events wait at once.
     */
    private static final int QUEUE_MAX = 64;
    private int[] queueValues;
    private byte[] queueTypes;
    private long[] queueTimes;
    /**
     * Ring indexes; head equal to tail means the queue is empty.
     */
    private int queueHead;
    private int queueTail;
    /**
     * Set by resume. The next processFrame then discards queued events instead of delivering them.
     */
    private boolean ended;

    private Graphics graphics;
    /**
     * Color used for outlines, lines, fillRect and text.
     */
    private int drawColor;

    // Looks in the record store first (if writable), then in the localized and plain resource paths
    private static Object findResource(int index, String unused) {
        Object record;
        // Record-store copies exist only for ids flagged in the alias table. The store whose name
        // carries the locale is tried before the plain one.
        if (isCacheable(index)) {
            record = openRecordStore(buildResourceName(index, currentLocaleName()));
            if (record == null) {
                record = openRecordStore(buildResourceName(index, null));
            }
            if (record != null) {
                return record;
            }
        }
        // Jar lookup order, for /img/a.png with locale en: first /img/a_en.png, then the locale
        // folder /img/en/a.png, then /img/a.png itself. The result is a RecordStore, an
        // InputStream or null.
        String baseName = resourceNames[index];
        String localeName = currentLocaleName();
        int pos = baseName.lastIndexOf('.');
        String localizedPath;
        if (pos != -1) {
            localizedPath = baseName.substring(0, pos) + '_' + localeName + baseName.substring(pos);
        } else {
            localizedPath = baseName + '_' + localeName;
        }
        InputStream input = openResourceStream(localizedPath);
        if (input == null) {
            String altLocale = currentLocaleName();
            int slash = baseName.lastIndexOf('/');
            String altPath;
            if (slash != -1) {
                altPath = baseName.substring(0, slash + 1) + altLocale + baseName.substring(slash);
            } else {
                altPath = altLocale + '/' + baseName;
            }
            input = openResourceStream(altPath);
        }
        if (input == null) {
            return openResourceStream(resourceNames[index]);
        }
        return input;
    }

    /**
     * Returns the whole resource as one array, read from a jar stream in 1000-byte chunks or from
     * record 1 of a record store; returns null when nothing is found or a read throws.
     */
    public static byte[] readResourceBytes(int index) {
        Object input = findResource(index, null);
        if (input != null) {
            if (input instanceof InputStream) {
                DataInputStream dis = new DataInputStream((InputStream) input);
                byte[] chunk = new byte[1000];
                try {
                    // The first read sizes the result. If the stream is empty this read returns
                    // -1, the negative array size throws, and the catch returns null.
                    byte[] result = new byte[dis.read(chunk)];

                    System.arraycopy(chunk, 0, result, 0, result.length);
                    int bytesRead;
                    // Each later chunk is appended by copying into a new array that is longer by
                    // the bytes just read.
                    while ((bytesRead = dis.read(chunk)) != -1) {
                        byte[] newBuffer = new byte[result.length + bytesRead];
                        System.arraycopy(result, 0, newBuffer, 0, result.length);
                        System.arraycopy(chunk, 0, newBuffer, result.length, bytesRead);
                        result = newBuffer;
                    }
                    return result;
                } catch (Exception e) {
                    return null;
                } finally {
                    // The stream is closed on every path, including the early return from the
                    // catch.
                    closeStream(dis);
                }
            } else if (input instanceof RecordStore) {
                return readRecordBytes((RecordStore) input);
            }
        }
        return null;
    }

    /**
     * A group holds two UTF strings: all texts joined together, then one char per text giving its
     * length. For example, texts "Hi" and "You" are stored as "HiYou" with lengths 2 and 3, giving
     * substrings [0,2) and [2,5).
     */
    private static String[] readStringTable(int index) {
        DataInputStream source;
        if (true) {
            source = new DataInputStream(openResource(resourceBase + index));
        } else {
            byte[] bytes = readResourceBytes(resourceBase + index);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            source = new DataInputStream(bais);
        }
        String strings = null;
        String lengths = null;
        try {
            strings = source.readUTF();
            lengths = source.readUTF();
        } catch (IOException e) {
        } finally {
            closeStream(source);
        }
        int len = lengths.length();
        String[] result = new String[len];
        int offset = 0;
        for (int i = 0; i < len; ++i) {
            // Each char is used as an unsigned length, and offset accumulates, so the texts must
            // appear in table order.
            int next = lengths.charAt(i) & '\uffff';
            result[i] = strings.substring(offset, offset + next);
            offset += next;
        }
        return result;
    }

    /**
     * Stores a byte array as record 1 of a store named after the resource plus suffix, creating
     * the store if needed. Only ids that isCacheable accepts may be written; returns false when a
     * store operation throws.
     */
    public static boolean saveRecord(int index, byte[] record, String suffix) {
        boolean result = false;
        if (isCacheable(index)) {
            RecordStore store = null;
            String name = buildResourceName(index, suffix);
            try {
                store = RecordStore.openRecordStore(name, true);
                // The first save adds the record, which becomes id 1; later saves overwrite record
                // 1, the one readRecordBytes reads.
                if (store.getNumRecords() <= 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
                result = true;
            } catch (Throwable e) {
            } finally {
                closeRecordStore(store);
            }
        } else {
            throw new IllegalArgumentException("Attempt to overwrite a read only resource " + index);
        }
        return result;
    }

    /**
     * imageCache[image] is a head node whose palette field is null, so it never matches. Only
     * the nodes chained through [4] are compared. palette -2 matches any palette.
     */
    private static Object[] findCacheEntry(int image, int palette) {
        Object[] entry = (Object[]) imageCache[image];
        if (entry[4] != null) {
            while (true) {
                Object styleObj = entry[3];
                if (styleObj != null) {
                    if (((Integer) styleObj).intValue() == palette || palette == -2) {
                        return entry;
                    }
                }
                Object next = entry[4];
                if (next == null) {
                    return null;
                }
                entry = (Object[]) next;
            }
        }
        return null;
    }

    /**
     * Compares target with the part of each locale code after its last '-', or with the whole code
     * when it has none. For example, "pt-BR" is compared as "BR". Returns the first match, or -1.
     */
    private static int findLocaleIndex(String target) {
        for (int i = 0; i < localeCodes.length; i++) {
            String code = localeCodes[i].substring(
                localeCodes[i].lastIndexOf('-') + 1,
                localeCodes[i].length()
            );
            if (code.equals(target)) return i;
        }
        return -1;
    }

    /**
     * Allocates only two queue values, which drawObjectTransformed uses as scratch space for its
     * offsets; the queue type and time arrays are left null.
     */
    GameResources(boolean flag, boolean otherFlag) {
        queueValues = new int[2];
        queueHead = -1;
        queueDelay = -1;
    }

    /**
     * Full event-queue instance: events never expire, and paintMode 1 means fill only and one
     * event per frame.
     */
    public GameResources() {
        queueDelay = Integer.MAX_VALUE;
        paintMode = 1;
        queueValues = new int[QUEUE_MAX];
        queueTypes = new byte[QUEUE_MAX];
        queueTimes = new long[QUEUE_MAX];
    }

    /**
     * Reads /resources.dat in a fixed order, so the read sequence below must match the file layout
     * exactly. After the tables are loaded, it picks the starting locale from application
     * properties.
     */
    static void initialize(MIDlet parentMidlet) {
        midlet = parentMidlet;
        InputStream input = openResourceStream("/resources.dat");
        DataInputStream dataSource = new DataInputStream(input);
        try {
            // Three leading header bytes are read and discarded.
            dataSource.readUnsignedByte();
            dataSource.readUnsignedByte();
            dataSource.readUnsignedByte();
            int nameCount = dataSource.readUnsignedShort();
            resourceNames = new String[nameCount];
            for (int i = 0; i < resourceNames.length; i++) {
                resourceNames[i] = readString(dataSource);
            }

            cacheLimit = dataSource.readInt();
            int objectCount = dataSource.readUnsignedShort();
            objectTable = new short[objectCount];
            for (int k = 0; k < objectTable.length; k++) {
                objectTable[k] = dataSource.readShort();
            }

            int itemCount = dataSource.readUnsignedShort();
            imageCache = new Object[itemCount];
            imageResourceIds = new int[itemCount];
            imageSizes = new short[itemCount << 1];
            isEmbedded = new boolean[itemCount];
            for (int n = 0; n < imageCache.length; n++) {
                // Each image starts with an empty head node; cached decodes are chained after it
                // through slot [4].
                imageCache[n] = new Object[6];
                imageResourceIds[n] = dataSource.readUnsignedShort();
                isEmbedded[n] = dataSource.readBoolean();
                imageSizes[n << 1] = dataSource.readShort();
                imageSizes[(n << 1) + 1] = dataSource.readShort();
            }

            // Slots at or past the image count refer to frames, as getObjectType, getObjectWidth
            // and getObjectHeight assume.
            frameBase = itemCount;
            int frameCount = dataSource.readUnsignedShort();
            frameData = new short[frameCount * 9];
            for (int p = 0; p < frameData.length; p++) {
                frameData[p] = dataSource.readShort();
            }

            // An empty LRU list is the two sentinels linked to each other, so linkCacheEntry and
            // pollCacheEntry need no null checks.
            lruHead = new Object[6];
            lruTail = new Object[6];
            lruHead[1] = lruTail;
            lruTail[0] = lruHead;

            int fontCount = dataSource.readUnsignedShort();
            fonts = new Font[fontCount];
            fontYOffsets = new short[fontCount];
            fontBaselines = new short[fontCount];
            for (int r = 0; r < fonts.length; r++) {
                int face = dataSource.readByte();
                int style = dataSource.readByte();
                int size = dataSource.readByte();
                // The face, style and size bytes are passed straight to Font.getFont, so they must
                // be valid MIDP constants.
                fonts[r] = Font.getFont(face, style, size);
                fontYOffsets[r] = dataSource.readShort();
                fontBaselines[r] = dataSource.readShort();
            }

            int spriteCount = dataSource.readUnsignedShort();
            spriteGlyphs = new short[spriteCount][];
            spriteHeaders = new short[spriteCount << 3];
            for (int t = 0; t < spriteCount; t++) {
                for (int i6 = 0; i6 < 8; i6++) {
                    spriteHeaders[(t << 3) + i6] = dataSource.readShort();
                }

                // Each sprite font's glyph table length is a count of shorts, three per glyph.
                int glyphCount = dataSource.readUnsignedShort();
                spriteGlyphs[t] = new short[glyphCount];
                for (int g = 0; g < spriteGlyphs[t].length; g++) {
                    spriteGlyphs[t][g] = dataSource.readShort();
                }
            }

            int dataSize = dataSource.readUnsignedShort();
            spriteData = new byte[dataSize];
            dataSource.readFully(spriteData);
            soundCount = (short) dataSource.readUnsignedShort();
            playerSlots = new short[soundCount];
            lastStartTimes = new long[soundCount];
            for (int u = 0; u < soundCount; u++) {
                playerSlots[u] = dataSource.readShort();
                lastStartTimes[u] = 0;
            }

            int playerCount = dataSource.readUnsignedShort();
            playerResourceIds = new int[playerCount];
            playerTypes = new short[playerCount];
            for (int u = 0; u < playerResourceIds.length; u++) {
                playerResourceIds[u] = dataSource.readUnsignedShort();
                playerTypes[u] = (short) dataSource.readUnsignedByte();
            }
            players = new Player[playerCount];
            soundCategories = new byte[soundCount];
            playerLooping = new boolean[soundCount];
            // The private constructor stores this object in instance for use as the player
            // listener.
            new GameResources(false);
            resourceBase = dataSource.readUnsignedShort();
            int groupCount = dataSource.readUnsignedByte();
            groupSizes = new int[groupCount];
            for (int v = 0; v < groupSizes.length; v++) {
                groupSizes[v] = dataSource.readUnsignedShort();
            }

            resetStringCaches();
            // A short is read and discarded to keep the stream aligned with the locale table that
            // follows.
            dataSource.readUnsignedShort();
            int localeCount = dataSource.readUnsignedByte();
            localeCodes = new String[localeCount];
            localeLabels = new String[localeCount];
            for (int w = 0; w < localeCodes.length; w++) {
                localeCodes[w] = readString(dataSource);
                localeLabels[w] = dataSource.readUTF();
            }
            // The alias table is optional at the end of the file; without it, isCacheable returns
            // false for every id.
            if (dataSource.available() > 0) {
                extraCount = dataSource.readShort();
                if (extraCount > 0) {
                    resourceIds = new short[extraCount];
                    resourceFlags = new short[extraCount];
                    resourceAliases = new String[extraCount];
                    for (int x = 0; x < resourceIds.length; x++) {
                        resourceIds[x] = dataSource.readShort();
                        resourceFlags[x] = dataSource.readShort();
                        // Only the high bit (0x8000) of the flags short decides whether an alias
                        // string follows.
                        if ((resourceFlags[x] & ~0x7fff) != 0) {
                            resourceAliases[x] = readString(dataSource);
                        }
                    }
                }
            } else {
                extraCount = 0;
            }
        } catch (Exception e) {
        } finally {
            // Any read error stops parsing quietly, leaving the tables after that point unset.
            closeStream(dataSource);
        }
        // The locale comes from the Locale property, then Force-Locale, then microedition.locale,
        // then a placeholder that normally matches nothing.
        String localeProp = null;
        try {
            localeProp = midlet.getAppProperty("Locale");
            if (localeProp == null) {
                localeProp = midlet.getAppProperty("Force-Locale");
            }
            if (localeProp == null) {
                localeProp = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            localeProp = null;
        }
        if (localeProp == null) {
            localeProp = "no locale";
        }
        // With codes {"en","de"} and property "de-AT", the first lookup fails, the part before the
        // dash "de" matches index 1, and with no match at all index 0 is used.
        int localeIdx = findLocaleIndex(localeProp);
        if (localeIdx < 0) {
            int dash = localeProp.indexOf('-');
            if (dash >= 0) {
                localeIdx = findLocaleIndex(localeProp.substring(0, dash));
            }
        }
        if (localeIdx < 0) {
            localeIdx = 0;
        }
        setLocale(localeCodes[localeIdx]);
    }

    private GameResources(boolean unused) {
        instance = this;
    }

    /**
     * Forces getString to reload string tables on its next call, for example after the locale
     * changes.
     */
    public static void resetStringCaches() {
        baseStrings = null;
        extraStrings = null;
        extraStringsLevel = -1;
    }

    public static void exitApp() {
        Framework.exitApp();
    }

    /**
     * One unsigned length byte followed by that many bytes decoded with the platform default
     * encoding, so the result is at most 255 bytes long.
     */
    private static String readString(DataInputStream input) throws IOException {
        int len = input.readUnsignedByte();
        byte[] buf = new byte[len];
        input.readFully(buf);
        return new String(buf);
    }

    public static String currentLocaleName() {
        return localeCodes[currentLocaleIndex];
    }

    public static final boolean platformRequest(String url) {
        try {
            return Framework.instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    /**
     * Resolves the path against Framework.instance's class and returns null when the resource is
     * absent.
     */
    static InputStream openResourceStream(String path) {
        return Framework.instance.getClass().getResourceAsStream(path);
    }

    /**
     * Palette -1 selects the image's unmodified colors.
     */
    public static void loadSprite(int index) {
        loadSprite(index, -1);
    }

    public static void stopSound(int resourceId) {
        stopPlayer(resourceId, true, false);
    }

    /**
     * Wraps around the ring, so 63 is followed by 0.
     */
    private int nextQueueIndex(int index) {
        return (index + 1) % QUEUE_MAX;
    }

    /**
     * Hook whose return value processFrame passes back to its caller.
     */
    protected int onFrame(int now) {
        return 0;
    }

    public static int measureStringWidth(int fontId, String text) {
        return measureSubstring(fontId, text, 0, text.length());
    }

    /**
     * Decodes the object's image into the cache ahead of drawing and discards the returned image.
     */
    public static void loadSprite(int objectIndex, int palette) {
        loadCachedImage(getObjectType(objectIndex), objectIndex, palette);
    }

    public static void playMusic(int resourceId, boolean loop) {
        playSound(resourceId, loop, musicMuted, CATEGORY_MUSIC, false, defaultMusicVolume);
    }

    /**
     * Reads record 1, the only record saveRecord writes, and closes the store before returning.
     */
    private static byte[] readRecordBytes(RecordStore store) {
        try {
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(store);
        }
    }

    /**
     * Objects that are not record stores, including streams and null, are ignored.
     */
    private static void closeRecordStore(Object record) {
        try {
            if (record instanceof RecordStore) {
                ((RecordStore) record).closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * createIfNecessary is false, so a missing store throws and the method returns null.
     */
    private static RecordStore openRecordStore(String name) {
        try {
            return RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The application property is checked first, then the system property.
     */
    public static String getAppProperty(String key) {
        try {
            String value = Framework.instance.getAppProperty(key);
            if (value == null) {
                value = System.getProperty(key);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example with groupSizes {100, 50}: id 120 passes group 0 (120 >= 100), leaves remaining 20,
     * stops at level 1 and returns extraStrings[20]. The id must be below the sum of all group
     * sizes.
     */
    public static String getString(int id) {
        int level = 0;
        int remaining = id;
        while (remaining >= groupSizes[level]) {
            remaining = remaining - groupSizes[level];
            level++;
        }
        if (level == 0) {
            if (baseStrings == null) {
                baseStrings = readStringTable(level);
            }
            return baseStrings[remaining];
        }
        // Only one non-base group is cached, so alternating between two such groups reloads a
        // table on each switch.
        if (extraStringsLevel != level) {
            extraStrings = readStringTable(level);
            extraStringsLevel = level;
        }
        return extraStrings[remaining];
    }

    /**
     * Removes leading slashes, shortens the name so it plus the locale fit in 31 characters, and
     * appends the locale. For example, "/data/save.bin" with "en" becomes "data/save.binen".
     */
    private static String buildResourceName(int index, String localeCode) {
        String name;
        String suffix;
        int maxLength;
        for (name = resourceNames[index]; name.charAt(0) == '/'; name = name.substring(1)) {
        }
        if (localeCode == null) {
            localeCode = "";
        }
        suffix = "";
        // record store names are limited to 32 characters
        maxLength = 31 - localeCode.length() - suffix.length();
        if (name.length() > maxLength) {
            name = name.substring(0, maxLength);
        }
        return name + suffix + localeCode;
    }

    /**
     * Binary search over the (char, start, width) triples. It returns the offset of the matching
     * triple, always a multiple of three, or -1.
     */
    private static int findGlyphIndex(short[] glyphTable, char target) {
        int count = glyphTable.length / 3;
        int low = 0;
        int high = count - 1;
        // mid is kept as an element offset, while low and high count triples.
        int mid = (low + high) >> 1;
        mid *= 3;
        while (low < high && glyphTable[mid] != target) {
            if (glyphTable[mid] <= target) {
                low = mid / 3 + 1;
            } else {
                high = mid / 3 - 1;
            }
            mid = ((low + high) >> 1) * 3;
        }
        // For an empty table, high is -1, so mid becomes -3, the loop is skipped, and this bounds
        // check returns -1.
        if (mid >= 0 && mid < glyphTable.length && glyphTable[mid] == target) {
            return mid;
        }
        return -1;
    }

    /**
     * Falls back to 320x240 when no root screen exists yet.
     */
    public static int screenWidth() {
        if (Framework.rootScreen != null) {
            return Framework.rootScreen.getScreenWidth();
        }
        return 320;
    }

    public static int screenHeight() {
        if (Framework.rootScreen != null) {
            return Framework.rootScreen.getScreenHeight();
        }
        return 240;
    }

    /**
     * An unknown code leaves the current locale unchanged and returns false.
     */
    public static boolean setLocale(String code) {
        int idx = findLocaleIndex(code);
        if (idx >= 0) {
            currentLocaleIndex = idx;
            return true;
        }
        return false;
    }

    /**
     * Record-store contents are read fully and wrapped in a ByteArrayInputStream so that callers
     * always receive a stream.
     */
    static InputStream openResource(int resourceId) {
        Object raw = findResource(resourceId, null);
        if (raw != null) {
            if (raw instanceof InputStream) {
                return (InputStream) raw;
            } else if (raw instanceof RecordStore) {
                byte[] data = readRecordBytes((RecordStore) raw);
                return new ByteArrayInputStream(data);
            }
        }
        return null;
    }

    /**
     * True only for the id last passed to playSound. A looping sound counts as playing in any
     * player state; any other sound only when its player is STARTED.
     */
    public static synchronized boolean isPlaying(int resourceId) {
        if (resourceId >= 0) {
            int slot = playerSlot(resourceId);
            if (players[slot] != null) {
                if (pendingIndex == resourceId) {
                    // A looping sound counts as playing even between loops.
                    if (playerLooping[resourceId] || players[slot].getState() == Player.STARTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear search of the alias table. Ids not in the table, or with neither low flag set, have
     * no record-store copy.
     */
    public static boolean isCacheable(int resourceId) {
        int aliasIndex = -1;
        int k = 0;
        while (k < extraCount) {
            if (resourceIds[k] == resourceId) {
                aliasIndex = k;
                break;
            }
            k++;
        }
        if (aliasIndex >= 0) {
            int flags = resourceFlags[aliasIndex] & (FLAG_CACHE | FLAG_STREAMING);
            return flags != 0;
        }
        return false;
    }

    /**
     * Removes every cached decode of the object's image, whatever its palette (the -2 wildcard),
     * from both the image chain and the LRU list, and subtracts its pixels from cacheBytes.
     */
    public static void purgeCache(int objectIndex) {
        if (objectIndex >= 0) {
            int type = getObjectType(objectIndex);
            while (true) {
                Object[] entry = findCacheEntry(type, -2);
                if (entry == null) {
                    return;
                }
                detachCacheEntry(entry);
                unlinkCacheEntry(entry);
                releaseCacheEntry(entry);
            }
        }
    }

    /**
     * Flushing right away drops events that are already older than the new timeout.
     */
    public void setTimeout(int timeout) {
        this.queueDelay = timeout;
        flushQueue();
    }

    public void setDrawColor(int color) {
        this.drawColor = color;
    }

    public void setPaintMode(int mode) {
        this.paintMode = mode;
    }

    public void setFillColor(int color) {
        // The fill color is read by fillOrDrawRect when bit 0 of paintMode is set.
        this.queueTail = color;
    }

    public void setPalette(int palette) {
        // Drawing methods pass this value to loadCachedImage as the palette for embedded images.
        this.queueDelay = palette;
    }

    /**
     * Must be called before any drawing. It resets to color 0 and outline-only mode, and sets
     * queueDelay to -1, which makes flushQueue drop every pending event.
     */
    public void setGraphics(Graphics g) {
        graphics = g;
        drawColor = 0;
        queueTail = 0;
        paintMode = 2;
        queueDelay = -1;
    }

    /**
     * Empties the ring by making head and tail equal and clears both state words.
     */
    public void resetQueue() {
        queueTail = 0;
        queueHead = 0;
        stateLow = 0;
        stateHigh = 0;
    }

    static void onStartApp() {
    }

    static void onStopApp() {
    }

    protected void onPrepare() {
    }

    protected void init() {
    }

    protected void onShutdown() {
    }

    protected void onPause() {
    }

    protected void onRender() {
    }

    protected void onResume() {
    }

    protected void onKeyReleased(int keyCode) {
    }

    protected void onKeyPressed(int keyCode) {
    }

    protected void onPaint(GameResources g) {
    }

    /**
     * Called by decodeImage through Framework.engine with data positioned at the PLTE payload. It
     * must edit the bytes in place without changing their length, because the chunk CRC is
     * recomputed afterwards.
     */
    protected void recolorPalette(byte[] data, int offset, int length, int objectIndex, int palette) {
    }

    /**
     * Draws one glyph of the current sprite font and returns the horizontal advance: glyph spacing
     * plus the glyph width, or the missing-glyph width from header slot 5.
     */
    private int drawGlyph(char ch, int x, int y) {
        int pairIndex = currentSpriteIndex * 2;
        short object = spriteHeaders[spriteData[pairIndex] * 8 + 0];
        short height = spriteHeaders[spriteData[pairIndex] * 8 + 2];
        // Selects a block of rows in the glyph image: header [6] times the glyph height times the
        // second spriteData byte.
        int vertAlign = spriteHeaders[spriteData[pairIndex] * 8 + 6] * height * spriteData[pairIndex + 1];
        int image = getObjectType(object);
        Object img = loadCachedImage(image, object, queueDelay);
        int imageWidth = imageSizes[image << 1];
        int textOffset = glyphSpacing(currentFontId);
        int glyphIdx = findGlyphIndex(spriteGlyphs[spriteData[pairIndex]], ch);
        int offset = textOffset;
        if (glyphIdx == -1) {
            offset += spriteHeaders[spriteData[pairIndex] * 8 + 5];
        } else {
            int glyphWidth = spriteGlyphs[spriteData[pairIndex]][glyphIdx + 2];
            int glyphStart = spriteGlyphs[spriteData[pairIndex]][glyphIdx + 1];
            // The glyph start is a linear pixel offset into the image. With an image width of 64
            // and a start of 130, the row is 2, the column is 2, and the source y is 2*height plus
            // the block offset.
            int row = glyphStart / imageWidth;
            int col = row != 0 ? glyphStart % imageWidth : glyphStart;
            graphics.drawRegion(
                    (Image) img,
                    col,
                    height * row + vertAlign,
                    glyphWidth,
                    height,
                    0,
                    x,
                    y,
                    0
            );
            offset += glyphWidth;
        }
        return offset;
    }

    /**
     * Sprite-font widths come from the glyph triple, or from header slot 5 for characters the font
     * lacks.
     */
    public static int glyphWidth(int fontId, char ch) {
        if (fontId >= fonts.length) {
            int pairIndex = (fontId - fonts.length) * 2;
            int glyphIdx = findGlyphIndex(spriteGlyphs[spriteData[pairIndex]], ch);
            return (glyphIdx < 0) ? spriteHeaders[spriteData[pairIndex] * 8 + 5] : spriteGlyphs[spriteData[pairIndex]][glyphIdx + 2];
        }
        return fonts[fontId].charWidth(ch);
    }

    /**
     * Spacing added between sprite-font glyphs; system fonts use 0.
     */
    public static int glyphSpacing(int fontId) {
        return (fontId - fonts.length >= 0) ? spriteHeaders[spriteData[(fontId - fonts.length) * 2] * 8 + 3] : 0;
    }

    /**
     * Sprite fonts add header slots 2 and 4; system fonts add fontYOffsets to Font.getHeight.
     */
    public static int fontHeight(int fontId) {
        if (fontId >= fonts.length) {
            return spriteHeaders[spriteData[(fontId - fonts.length) * 2] * 8 + 2] + spriteHeaders[spriteData[(fontId - fonts.length) * 2] * 8 + 4];
        }
        return fonts[fontId].getHeight() + fontYOffsets[fontId];
    }

    /**
     * With frameBase 10, slot 12 is frame 2, so the width is frameData[2*9 + 7]; slot 4 is image
     * 4, so the width is imageSizes[8].
     */
    public static int getObjectWidth(int objectIndex) {
        short slot = objectTable[objectIndex];
        if (slot < frameBase) {
            return imageSizes[slot << 1];
        } else {
            return frameData[((slot - frameBase) * 9) + 7];
        }
    }

    public static int getObjectHeight(int objectIndex) {
        short slot = objectTable[objectIndex];
        if (slot >= frameBase) {
            return frameData[((slot - frameBase) * 9) + 8];
        } else {
            return imageSizes[(slot << 1) + 1];
        }
    }

    /**
     * For a frame, returns the image it is cut from; for a whole image, the slot itself.
     */
    public static int getObjectType(int objectIndex) {
        short slot = objectTable[objectIndex];
        if (slot >= frameBase) {
            return frameData[((slot - frameBase) * 9) + 0];
        }
        return slot;
    }

    public static void stopAllSounds() {
        for (int i = 0; i < soundCount; i++) {
            stopPlayer(i, true, false);
        }
    }

    /**
     * Closes every sound's player slot and clears the pending and playing ids through closePlayer.
     */
    static void releaseAll() {
        for (int i = 0; i < soundCount; i++) {
            closePlayer(i);
        }
    }

    /**
     * Only adjusts the pixel count; callers must already have unlinked the entry from both lists.
     */
    private static void releaseCacheEntry(Object[] releasedEntry) {
        Image releasedImg = (Image) releasedEntry[2];
        cacheBytes -= releasedImg.getWidth() * releasedImg.getHeight();
    }

    /**
     * Removes the least recently used entry from the LRU list and its image chain, and returns it;
     * returns null when the list holds only sentinels.
     */
    private static Object[] pollCacheEntry() {
        Object oldestRaw = lruTail[0];
        if (oldestRaw != lruHead) {
            Object[] oldestNode = (Object[]) oldestRaw;
            unlinkCacheEntry(oldestNode);
            detachCacheEntry(oldestNode);
            return oldestNode;
        }
        return null;
    }

    /**
     * Inserts the entry right after lruHead, marking it as the most recently used.
     */
    private static void linkCacheEntry(Object[] entry) {
        Object[] mruNextAsObj = (Object[]) lruHead[1];
        mruNextAsObj[0] = entry;
        lruHead[1] = entry;
        entry[1] = mruNextAsObj;
        entry[0] = lruHead;
    }

    private static void unlinkCacheEntry(Object[] entry) {
        Object[] prevAsObj = (Object[]) entry[0];
        Object[] nextAsObj = (Object[]) entry[1];
        nextAsObj[0] = prevAsObj;
        prevAsObj[1] = nextAsObj;
    }

    /**
     * Unlinks from the per-image chain. The previous link is never null because the image's head
     * node precedes every chained entry.
     */
    private static void detachCacheEntry(Object[] entry) {
        Object[] hashNextAsObj = (Object[]) entry[4];
        Object[] hashPrevAsObj = (Object[]) entry[5];
        if (hashNextAsObj != null) {
            hashNextAsObj[5] = hashPrevAsObj;
        }
        hashPrevAsObj[4] = hashNextAsObj;
    }

    /**
     * Several sound ids may map to one slot, so stopping or creating a player affects every id
     * that shares it.
     */
    private static int playerSlot(int resourceId) {
        return resourceId >= 0 ? playerSlots[resourceId] : -1;
    }

    /**
     * A change is pushed to the current pending sound of that category: muting stops it, and
     * unmuting restarts it only if it loops.
     */
    public static void setMusicMuted(boolean muted) {
        if (musicMuted != muted) {
            musicMuted = muted;
            refreshPlayback(muted, CATEGORY_MUSIC);
        }
    }

    public static void setEffectsMuted(boolean muted) {
        if (effectsMuted != muted) {
            effectsMuted = muted;
            refreshPlayback(muted, CATEGORY_EFFECT);
        }
    }

    /**
     * Clears both ids only when the given id is the one playing, so stopping some other sound
     * leaves the state alone.
     */
    private static void clearPendingIndex(int resourceId) {
        if (playingIndex == resourceId) {
            pendingIndex = -1;
            playingIndex = -1;
        }
    }

    /**
     * Sprite fonts are drawn by drawGlyph; only system fonts are set on the Graphics, which must
     * already have been given through setGraphics.
     */
    public void setCurrentFont(int fontId) {
        currentFontId = fontId;
        currentSpriteIndex = fontId - fonts.length;
        if (currentSpriteIndex < 0) {
            graphics.setFont(fonts[fontId]);
        }
    }

    /**
     * With exactly one player slot, creates and prefetches it ahead of the first play.
     */
    public static void preloadSingle() {
        if (players.length == 1) {
            createPlayer(0);
        }
    }

    public static synchronized void stopMusic() {
        if (playingIndex >= 0 && soundCategories[playingIndex] == CATEGORY_MUSIC) {
            stopPlayer(playingIndex, true, false);
        }
    }

    /**
     * Runs on the player's event thread and locks the class like the other synchronized sound
     * methods. A looping sound keeps its player at end of media; a non-looping one is stopped and
     * closed.
     */
    public void playerUpdate(Player source, String event, Object data) {
        synchronized (GameResources.class) {
            if (playingIndex >= 0 && event.equals("endOfMedia")) {
                int slot = playerSlot(playingIndex);
                if (source == players[slot] && !playerLooping[playingIndex]) {
                    stopPlayer(playingIndex, true, false);
                }
            }
        }
    }

    public static void playEffect(int resourceId, boolean loop) {
        long currentTimeMs = System.currentTimeMillis();
        if (lastStartTimes[resourceId] + 0 < currentTimeMs) {
            lastStartTimes[resourceId] = currentTimeMs;
            playSound(resourceId, loop, effectsMuted, CATEGORY_EFFECT, false, defaultEffectVolume);
        }
    }

    /**
     * Expired events are dropped before the new one is added. When the ring is full, the new event
     * is discarded.
     */
    private void enqueue(int item, byte type) {
        long currentTimeMs = System.currentTimeMillis();
        flushQueue();
        int newTail = nextQueueIndex(queueTail);
        if (newTail != queueHead) {
            queueValues[queueTail] = item;
            queueTypes[queueTail] = type;
            queueTimes[queueTail] = currentTimeMs;
            queueTail = newTail;
        }
    }

    /**
     * Type 1 is a key press and type 2 a key release. With process false the event is removed
     * without calling the hooks.
     */
    private void dequeue(boolean process) {
        int item = queueValues[queueHead];
        switch (queueTypes[queueHead]) {
            case 1:
                stateHigh |= 0;
                if (process) {
                    stateLow |= 0;
                    onKeyPressed(item);
                }
                break;
            case 2:
                stateHigh &= ~0;
                if (process) {
                    onKeyReleased(item);
                } else {
                    stateLow &= ~0;
                }
                break;
        }
        queueHead = nextQueueIndex(queueHead);
    }

    /**
     * Returns 100 while suspended. The first frame after resume discards the queue. Otherwise, up
     * to paintMode pending events are delivered before onFrame runs.
     */
    int processFrame(int now) {
        if (suspended) {
            return 100;
        }
        if (ended) {
            resetQueue();
            ended = false;
        } else {
            flushQueue();

            int items = paintMode;
            while (queueHead != queueTail && items-- > 0) {
                dequeue(true);
            }

            this.stateLow = 0;
        }

        return onFrame(now);
    }

    /**
     * Drops events whose age has reached queueDelay, oldest first, and stops at the first one
     * still young. With queueDelay -1, every event qualifies, so the queue is emptied.
     */
    private void flushQueue() {
        if (queueDelay == Integer.MAX_VALUE) return;

        while (queueHead != queueTail) {
            long timestamp = queueTimes[queueHead];
            if (timestamp + queueDelay <= System.currentTimeMillis()) {
                dequeue(false);
            } else {
                break;
            }
        }
    }

    /**
     * Clearing deferred lets the next suspended paint draw once more before onPause runs.
     */
    void pause() {
        if (false) {
            pendingResume = false;
            suspended = true;
        }
        deferred = false;
        onPause();
    }

    /**
     * Marks the queue for discarding on the next processFrame, so keys pressed before the resume
     * are not delivered.
     */
    void resume() {
        if (true) {
            ended = true;
            onResume();
        } else {
            pendingResume = true;
        }
    }

    /**
     * While suspended, paints only once until deferred is cleared; otherwise paints every call.
     */
    void paint(GameResources g) {
        if (suspended) {
            if (!this.deferred) {
                if (true) {
                    onPaint(g);
                }
                this.deferred = true;
            }
        } else {
            onPaint(g);
        }
    }

    void queueKeyReleased(int value) {
        if (false && suspended) {
            if (true && pendingResume) {
                suspended = false;
                ended = true;
                onResume();
            }
            return;
        }
        enqueue(value, (byte) 2);
    }

    void queueKeyPressed(int value) {
        if (true || !suspended) {
            enqueue(value, (byte) 1);
        }
    }

    /**
     * Every sound is stopped and its player closed when the application pauses.
     */
    static void onPauseApp(boolean manual) {
        stopAllSounds();
    }

    /**
     * Only the pending sound is affected, and only if its category matches. Unmuting restarts it
     * with forceRestart set and the category's default volume.
     */
    private static void refreshPlayback(boolean muted, byte soundType) {
        if (pendingIndex >= 0 && soundType == soundCategories[pendingIndex]) {
            if (muted) {
                stopPlayer(pendingIndex, true, false);
            } else if (playerLooping[pendingIndex]) {
                playSound(
                    pendingIndex,
                    true,
                    false,
                    soundType,
                    true,
                    soundType == CATEGORY_MUSIC ? defaultMusicVolume
                            : soundType == CATEGORY_EFFECT ? defaultEffectVolume : 0
                );
            }
        }
    }

    /**
     * Stops and closes every player first, so one player at most is open at a time. It then
     * creates the player from the slot's resource stream, realizes it and prefetches it. Failures
     * are ignored and may leave the slot null.
     */
    public static synchronized void createPlayer(int resourceId) {
        stopAllSounds();
        int slot = playerSlot(resourceId);
        try {
            int index = playerResourceIds[slot];
            if (false) {
                players[slot] = Manager.createPlayer(
                    new ByteArrayInputStream(readResourceBytes(index)),
                    mimeTypes[playerTypes[slot]]
                );
            } else {
                players[slot] = Manager.createPlayer(
                    openResource(playerResourceIds[slot]),
                    mimeTypes[playerTypes[slot]]
                );
            }
            players[slot].realize();
        } catch (Exception e) {
        }
        try {
            players[playerSlot(resourceId)].prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * The listener is removed before stopping so that no endOfMedia callback arrives for this
     * stop. The player is then rewound and closed, so the next play creates a new one.
     */
    private static synchronized void stopPlayer(int resourceId, boolean clearPending, boolean full) {
        if (resourceId >= 0) {
            if (clearPending) {
                clearPendingIndex(resourceId);
            }
            int slot = playerSlot(resourceId);
            try {
                if (players[slot] != null) {
                    try {
                        players[slot].removePlayerListener(instance);
                        players[slot].stop();
                    } catch (Exception e) {
                    }
                    try {
                        players[slot].setMediaTime(0);
                    } catch (Exception e) {
                    }
                }
                closePlayer(resourceId);
            } catch (Exception e) {
            }
        }
    }

    public static synchronized void closePlayer(int resourceId) {
        int slot = playerSlot(resourceId);
        clearPendingIndex(resourceId);
        if (players[slot] != null) {
            try {
                players[slot].removePlayerListener(instance);
                players[slot].close();
            } catch (Exception e) {
            }
            players[slot] = null;
        }
    }

    /**
     * The sound is restarted only if it is not playing, if the caller forces it, or if its loop
     * flag, category or category volume differ from the current ones. A sound still playing is not
     * restarted. When muted is true nothing starts. Loop, category and pending index are
     * recorded in every case.
     */
    public static synchronized void playSound(int targetIndex, boolean loop, boolean muted, byte category, boolean forceRestart, int volume) {
        // Example: music id 3 is playing looped at volume 60. Calling playMusic(3, true) again
        // changes nothing, but calling it with loop false restarts the sound, because the loop
        // flag differs.
        if (!muted && (forceRestart || !isPlaying(targetIndex) || playingIndex == targetIndex && (playerLooping[playingIndex] != loop || soundCategories[playingIndex] != category || category == CATEGORY_MUSIC && musicVolume != volume || category == CATEGORY_EFFECT && effectVolume != volume))) {
            if (category == CATEGORY_MUSIC) {
                musicVolume = volume;
            } else if (category == CATEGORY_EFFECT) {
                effectVolume = volume;
            }
            boolean forcePauseSharedCheck = playerSlot(playingIndex) != playerSlot(targetIndex);
            // Stopping the current sound clears playingIndex; createPlayer then closes every
            // player again before opening the target's player.
            stopPlayer(playingIndex, true, forcePauseSharedCheck);
            createPlayer(targetIndex);
            int slot = playerSlot(targetIndex);
            try {
                // Only volumes from 1 to 100 are applied; any other value leaves the player at its
                // own level.
                if (volume > 0 && volume <= 100) {
                    Player player = players[slot];
                    try {
                        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                        if (volumeControl != null) {
                            volumeControl.setLevel(volume);
                        }
                    } catch (Exception e) {
                    }
                }
                // A loop count of -1 repeats until stopped; 1 plays once, after which playerUpdate
                // stops the sound.
                players[slot].setLoopCount(loop ? -1 : 1);
                players[slot].addPlayerListener(instance);
                playingIndex = targetIndex;
                players[slot].start();
            } catch (Exception e) {
            }
        }
        // Recorded even when nothing started, so isPlaying and refreshPlayback see the latest
        // request.
        playerLooping[targetIndex] = loop;
        soundCategories[targetIndex] = category;
        pendingIndex = targetIndex;
    }

    /**
     * "%" followed by a digit inserts that argument, and "%%" gives a literal percent sign. "Score
     * %0 of %1" with {"5","9"} becomes "Score 5 of 9". Digits with no matching argument, and a
     * lone trailing '%', produce nothing.
     */
    public static String formatString(int id, String[] args) {
        String text = getString(id);
        int sourceLength = text.length();
        StringBuffer result = new StringBuffer(sourceLength);
        boolean argumentMode = false;
        for (int i = 0; i < sourceLength; ) {
            int step;
            if (argumentMode) {
                if ('%' != text.charAt(i)) {
                    int argIndex = text.charAt(i) - '0';
                    if (argIndex >= 0 && argIndex < args.length) {
                        result.append(args[argIndex]);
                    }
                } else {
                    result.append('%');
                }
                argumentMode = false;
                step = 1;
            } else {
                if ('%' != text.charAt(i)) {
                    result.append(text.charAt(i));
                } else {
                    argumentMode = true;
                }
                step = 1;
            }
            i += step;
        }
        return result.toString();
    }

    /**
     * For sprite fonts, glyph widths are summed with spacing between them. Widths 5, 6 and 7 with
     * spacing 1 give 5+1+6+1+7 = 20. System fonts use Font.substringWidth, and a length of 0
     * returns 0.
     */
    public static int measureSubstring(int fontId, String text, int offset, int length) {
        if (length != 0) {
            if (fontId >= fonts.length) {
                int textWidth = 0;
                int extra = glyphSpacing(fontId);
                for (int i = offset; i < offset + length; i++) {
                    char ch = text.charAt(i);
                    int glyphWidth = glyphWidth(fontId, ch);
                    textWidth += extra + glyphWidth;
                }
                return textWidth - extra;
            }
            return fonts[fontId].substringWidth(text, offset, length);
        }
        return 0;
    }

    /**
     * System fonts have a spacing of 0, so the final subtraction leaves their summed character
     * widths unchanged.
     */
    public static int measureBuffer(int fontId, StringBuffer text) {
        int bufferLength = text.length();
        int offset = 0;
        if (bufferLength == 0) {
            return 0;
        }
        int totalWidth = 0;
        int extra = glyphSpacing(fontId);
        int length = bufferLength + offset;
        boolean xFontMode = fontId >= fonts.length;
        for (int i = offset; i < length; i++) {
            if (xFontMode) {
                int w = glyphWidth(fontId, text.charAt(i));
                totalWidth = totalWidth + extra + w;
            } else {
                totalWidth += fonts[fontId].charWidth(text.charAt(i));
            }
        }
        return totalWidth - extra;
    }

    /**
     * Skips characters up to 0x20. At a line break it stops just after it, consuming a CR-LF or
     * LF-CR pair as one break. For "  \r\nX" starting at 0, it returns 4.
     */
    public static int skipWhitespace(String text, int index) {
        int length = text.length();
        while (index < length) {
            char ch = text.charAt(index);
            if (ch == '\r' || ch == '\n') {
                index++;
                if (index <= length - 1) {
                    char next = text.charAt(index);
                    if ((next == '\r' || next == '\n') && next != ch) {
                        index++;
                    }
                }
                return index;
            }
            if ((ch & 0xFFFF) > 0x20)
                return index;

            index++;
        }
        return index;
    }

    /**
     * Returns the cached decode for this image and palette, moving it to the front of the LRU
     * list, or decodes and caches a new one. Non-embedded images always use palette -1, so they
     * share one entry.
     */
    private static Object loadCachedImage(int type, int objectIndex, int palette) {
        if (!isEmbedded[type]) {
            palette = -1;
        }
        Object[] slot = findCacheEntry(type, palette);
        if (slot == null || slot[2] == null) {
            Image img = null;
            try {
                Framework.initPlatform();
                img = (Image) decodeImage(type, objectIndex, palette, true);
                Framework.initPlatform();
            } catch (OutOfMemoryError e) {
                // evict least recently used images until decoding succeeds or the cache is empty
                boolean cacheEmpty;
                do {
                    slot = pollCacheEntry();
                    cacheEmpty = slot == null;
                    if (!cacheEmpty) {
                        releaseCacheEntry(slot);
                    }
                    try {
                        img = (Image) decodeImage(type, objectIndex, palette, true);
                    } catch (Throwable t) {
                    }
                } while (!cacheEmpty && img == null);
            } catch (Throwable t) {
            }
            if (img != null) {
                // New entry layout: [2] image, [3] palette as Integer. It is inserted right after
                // the per-image head node in imageCache[type] and also linked into the LRU list.
                // Both links must be set for purge and eviction to unlink it.
                slot = new Object[6];
                slot[2] = img;
                slot[3] = new Integer(palette);
                Object[] oldAsObj = (Object[]) imageCache[type];
                Object[] nextAsObj = (Object[]) oldAsObj[4];
                slot[4] = nextAsObj;
                if (nextAsObj != null) {
                    nextAsObj[5] = slot;
                }
                oldAsObj[4] = slot;
                slot[5] = oldAsObj;
                linkCacheEntry(slot);
                // Trims the oldest entries until the pixel count fits. The new entry sits at the
                // head, so it is evicted last, but it is still returned even if it too was
                // evicted.
                while (cacheBytes > cacheLimit) {
                    Object[] oldestEntry = pollCacheEntry();
                    if (oldestEntry == null) {
                        break;
                    }
                    releaseCacheEntry(oldestEntry);
                }
            }
        } else {
            // A cache hit moves the entry to the front of the LRU list.
            unlinkCacheEntry(slot);
            linkCacheEntry(slot);
        }
        return slot[2];
    }

    /**
     * Reads bytes for images that are cacheable or embedded; other images are created straight
     * from their jar path. For embedded images with a palette, the PLTE chunk is recolored before
     * decoding. When cacheImg is set, the pixel count is added to cacheBytes.
     */
    private static Object decodeImage(int type, int objectIndex, int palette, boolean cacheImg) throws IOException {
        byte[] data = null;
        int index = imageResourceIds[type];
        boolean useCachedImgData = isCacheable(index);

        if (useCachedImgData || isEmbedded[type]) {
            data = readResourceBytes(index);
        }
        if (isEmbedded[type]) {
            if (!cachingEnabled) {
                purgeCache(objectIndex);
            }
            if (objectIndex != -1 && palette != -1 && isEmbedded[type]) {
                // locate the PLTE chunk, let the engine rewrite the palette, then refresh the chunk CRC
                int pngPosition = 0;
                int paletteStart = 0;
                int offset;
                int length = data.length;
                int sign = pngSignature.length;
                try {
                    // The first eight bytes are compared with the signature from its last element
                    // backwards, which is file order; a mismatch leaves paletteStart at 0 and
                    // skips recoloring.
                    while (pngPosition < length) {
                        if (--sign >= 0) {
                            if (pngSignature[sign] == data[pngPosition++]) {
                                continue;
                            } else {
                                break;
                            }
                        }
                        // At each chunk, bytes +4..+7 are the type. Otherwise the four big-endian
                        // length bytes are consumed and the data plus 8 bytes (type and CRC) are
                        // skipped. A truncated file ends in the catch, with no recoloring.
                        if (data[pngPosition + 4] == (byte) 'P' && data[pngPosition + 5] == (byte) 'L' && data[pngPosition + 6] == (byte) 'T' && data[pngPosition + 7] == (byte) 'E') {
                            paletteStart = pngPosition + 8;
                            break;
                        }
                        offset = ((((data[pngPosition++] & 0xFF) << 8) + (data[pngPosition++] & 0xFF) << 8) + (data[pngPosition++] & 0xFF) << 8) + (data[pngPosition++] & 0xFF);
                        pngPosition += offset + 8;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    paletteStart = 0;
                }
                if (paletteStart > 0) {
                    // The palette length is taken from the low two bytes of the chunk's length
                    // field; a 16-color palette gives 48.
                    offset = (data[paletteStart - 5] & 0xFF) + ((data[paletteStart - 6] & 0xFF) << 8);
                    // The CRC covers the type field and palette data (4 + length bytes) and is
                    // stored right after the data.
                    int crcOffset = paletteStart + offset;
                    int crcSize = 4 + offset;
                    int chunkStart = paletteStart - 4;
                    Framework.engine.recolorPalette(
                        data,
                        paletteStart,
                        offset,
                        objectIndex,
                        palette
                    );
                    if (crcTable == null) {
                        crcTable = new long[256];
                        for (int g = 0; g < 256; g++) {
                            long c = g;
                            for (int k = 0; k < 8; k++) {
                                // Standard reflected CRC-32 polynomial, as used for PNG chunk
                                // CRCs.
                                c = (c & 1) == 0 ? c >> 1 : 3988292384L ^ c >> 1;
                            }
                            crcTable[g] = c;
                        }
                    }
                    long crc = 4294967295L;
                    for (int limit = chunkStart + crcSize, n = chunkStart; n < limit; n++) {
                        crc = crcTable[(int) (crc ^ data[n]) & 0xFF] ^ crc >> 8;
                    }
                    crc ^= 4294967295L;
                    // Stored big-endian, as PNG requires.
                    data[crcOffset] = (byte) ((crc >> 24) & 0xFF);
                    data[crcOffset + 1] = (byte) ((crc >> 16) & 0xFF);
                    data[crcOffset + 2] = (byte) ((crc >> 8) & 0xFF);
                    data[crcOffset + 3] = (byte) (crc & 0xFF);
                }
            }
        }
        Image image;
        if (!useCachedImgData && !isEmbedded[type]) {
            image = Image.createImage(resourceNames[index]);
        } else {
            image = Image.createImage(data, 0, data.length);
        }
        if (image != null && cacheImg) {
            cacheBytes += image.getWidth() * image.getHeight();
        }
        return image;
    }

    /**
     * Returns the index where a line starting at lineStart should end. If "ab cd" fits only up to
     * "ab c", the overflow at 'd' returns 2, the space after "ab". A single word too wide is cut
     * at the first character that overflows. A newline ends the line at the newline, or at the
     * break before trailing spaces.
     */
    public static int wrapText(String text, int lineStart, int fontId, int maxWidth) {
        boolean afterAt = false;
        int length = text.length();
        boolean spaceAfterWord = false;
        boolean inSpace = false;
        boolean wordSeen = false;
        int totalSpacing;
        if (fontId >= fonts.length) {
            totalSpacing = glyphSpacing(fontId);
        } else {
            totalSpacing = 0;
        }
        int breakIndex = lineStart;
        int wordStart = lineStart;
        int index = lineStart;
        // Starts at minus the spacing, so n glyphs count n-1 gaps.
        int lineWidth = -totalSpacing;
        int end;
        while (true) {
            if (index == length) {
                end = index;
                break;
            }
            char c = text.charAt(index);
            if (c == '\r' || c == '\n') {
                if (!inSpace) {
                    return index;
                }
                return breakIndex;
            }
            lineWidth += glyphWidth(fontId, c) + totalSpacing;
            boolean isSeparator = (c & 0xFFFF) <= 0x20;
            // A character just after '@' is handled like a separator, which allows a break there.
            if (isSeparator || false || afterAt) {
                if (wordSeen) {
                    spaceAfterWord = true;
                }
                if (!inSpace || !spaceAfterWord) {
                    breakIndex = index;
                }
                inSpace = true;
            }
            if (!isSeparator) {
                if (inSpace) {
                    wordStart = index;
                }
                if (!spaceAfterWord) {
                    breakIndex = index;
                }
                if (lineWidth > maxWidth) {
                    if (!spaceAfterWord) {
                        end = index;
                        break;
                    }
                    end = wordStart;
                    break;
                }
                inSpace = false;
                wordSeen = true;
            }
            afterAt = c == '@';
            index++;
        }
        // The whole rest of the text fits and does not end in spaces, so its end is returned.
        if (end == length && !inSpace) {
            return end;
        }
        return breakIndex;
    }

    /**
     * Whole images are drawn with alignment against their real size. Frames draw their source
     * region, shifted back by the frame offset (slots 5 and 6) and aligned against their logical
     * size. Anchor 20 is TOP|LEFT, because alignment is done here.
     */
    public void drawObject(int index, int x, int y, int anchor) {
        int type = getObjectType(index);
        short slot = objectTable[index];
        Image img = (Image) loadCachedImage(type, index, queueDelay);
        int frame = slot - frameBase;
        if (frame >= 0) {
            int w = getObjectWidth(index);
            int h = getObjectHeight(index);
            int baseIndex = frame * 9;

            graphics.drawRegion(
                img,
                frameData[baseIndex + 1],
                frameData[baseIndex + 2],
                frameData[baseIndex + 3],
                frameData[baseIndex + 4],
                0,
                alignX(
                    x - frameData[baseIndex + 5],
                    w,
                    anchor
                ),
                alignY(
                    y - frameData[baseIndex + 6],
                    h,
                    anchor
                ),
                20
            );
            return;
        }
        graphics.drawImage(img, alignX(x, img.getWidth(), anchor), alignY(y, img.getHeight(), anchor), 20);
    }

    public void drawString(String text, int x, int y, int anchor) {
        if (text != null) {
            // y is adjusted for the anchor using font height, or baseline distance for BASELINE.
            int calculated_y = alignYWithFont(y, anchor, currentFontId);
            if (currentSpriteIndex < 0) {
                int calculated_x = x;
                // Width is measured only when not left-anchored, since alignX returns x unchanged
                // for left anchoring.
                if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
                    int stringWidth = measureStringWidth(currentFontId, text);
                    calculated_x = alignX(x, stringWidth, anchor);
                }
                if (false) {
                    Graphics graphics = this.graphics;
                    int fillColor = queueHead < 0 ? queueTail : queueHead;
                    graphics.setColor(fillColor);
                    int outline = 0 & 4;
                    if (outline != 0) {
                        graphics.drawString(text, calculated_x - 1, calculated_y, 0);
                    }
                    if (outline != 0) {
                        graphics.drawString(text, calculated_x + 1, calculated_y, 0);
                    }
                    if (outline != 0) {
                        graphics.drawString(text, calculated_x, calculated_y - 1, 0);
                    }
                    if (outline != 0) {
                        graphics.drawString(text, calculated_x, calculated_y + 1, 0);
                    }
                }
                graphics.setColor(drawColor);
                graphics.drawString(text, calculated_x, calculated_y, 0);
            } else {
                int offset = 0;
                int calculated_x_byte = x;
                int length = text.length();
                int i = 0;

                if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
                    int width = measureSubstring(currentFontId, text, 0, length);
                    calculated_x_byte = alignX(x, width, anchor);
                }
                while (i < length) {
                    offset += drawGlyph(
                        text.charAt(i),
                        calculated_x_byte + offset,
                        calculated_y
                    );
                    i++;
                }
            }
        }
    }

    /**
     * The TOP test skips alignment only when TOP is set. For other anchors, y is aligned with the
     * current font's height or baseline.
     */
    public void drawChars(char[] text, int offset, int length, int x, int y, int anchor) {
        int fontId = currentFontId;

        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            y = alignYWithFont(y, anchor, fontId);
        }

        if (currentSpriteIndex >= 0) {
            int textOffset = offset;
            int textEnd = offset + length;
            int layout_x = x;

            if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
                int extraSpacing = glyphSpacing(currentFontId);
                int totalWidth = 0;

                for (int i = textOffset; i < textEnd; i++) {
                    totalWidth += glyphWidth(fontId, text[i]) + extraSpacing;
                }
                totalWidth -= extraSpacing;

                layout_x = alignX(x, totalWidth, anchor);
            }

            int currentDrawX = layout_x;
            while (textOffset < textEnd) {
                currentDrawX += drawGlyph(text[textOffset], currentDrawX, y);
                textOffset++;
            }

        } else {
            graphics.setColor(drawColor);
            int layout_x = x;

            if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
                // currentSpriteIndex is negative here, so fontId is a system font id and the first
                // branch applies.
                int width = fontId < fonts.length
                        ? fonts[fontId].charsWidth(text, offset, length)
                        : measureBuffer(fontId, new StringBuffer(new String(text, offset, length)));

                layout_x = alignX(x, width, anchor);
            }

            graphics.drawChars(
                text,
                offset,
                length,
                layout_x,
                y,
                0
            );
        }
    }

    /**
     * The same layout is used for both font kinds: the width for alignment is summed per
     * character, then each character is drawn at its running advance.
     */
    public void drawStringBuffer(StringBuffer text, int x, int y, int anchor) {
        int fontId = currentFontId;
        int length = text.length();

        if ((anchor & Graphics.TOP) != Graphics.TOP) {
            y = alignYWithFont(y, anchor, fontId);
        }

        if (currentSpriteIndex < 0) {
            graphics.setColor(drawColor);
        }
        int advance = 0;
        if ((anchor & Graphics.LEFT) != Graphics.LEFT) {
            int extraPx = glyphSpacing(fontId);
            for (int i = 0; i < length; i++) {
                advance += glyphWidth(fontId, text.charAt(i)) + extraPx;
            }
            x = alignX(x, advance - extraPx, anchor);
            advance = 0;
        }
        for (int i = 0; i < length; i++) {
            if (currentSpriteIndex < 0) {
                char ch = text.charAt(i);
                graphics.drawChar(ch, x + advance, y, 0);
                // Advances by the Graphics font, which setCurrentFont set to fonts[currentFontId].
                advance += graphics.getFont().charWidth(ch);
            } else {
                advance += drawGlyph(text.charAt(i), x + advance, y);
            }
        }
    }

    /**
     * Transform codes are the drawRegion transforms from MIDP's Sprite class. Codes 4 to 7 turn
     * the region a quarter turn, so the logical width and height swap before alignment.
     */
    public void drawObjectTransformed(int i, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            drawObject(i, x, y, anchor);
            return;
        }
        short slot = objectTable[i];
        int type = getObjectType(i);
        int dataIndex = (slot - frameBase) * 9;
        Object img = loadCachedImage(type, i, queueDelay);
        int w = getObjectWidth(i);
        int h = getObjectHeight(i);
        if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
            int temp = w;
            w = h;
            h = temp;
        }
        // Maps the frame's drawing offset into the transformed frame. For mirror (code 2), dx = w
        // - region width + offset x, so the image lands where its unmirrored padding would be.
        if ((slot - frameBase) >= 0) {
            // The two-element queueValues array serves as scratch storage for the computed
            // offsets.
            queueValues[1] = 0;
            queueValues[0] = 0;
            int dx = queueValues[0];
            int dy = queueValues[1];
            switch (transform) {
                case 1:
                    dx = -frameData[dataIndex + 5];
                    dy = (h - frameData[dataIndex + 4]) + frameData[dataIndex + 6];
                    break;
                case 2:
                    dx = (w - frameData[dataIndex + 3]) + frameData[dataIndex + 5];
                    dy = -frameData[dataIndex + 6];
                    break;
                case 3:
                    dx = (w - frameData[dataIndex + 3]) + frameData[dataIndex + 5];
                    dy = (h - frameData[dataIndex + 4]) + frameData[dataIndex + 6];
                    break;
                case 4:
                    dx = -frameData[dataIndex + 6];
                    dy = -frameData[dataIndex + 5];
                    break;
                case 5:
                    dx = (w - frameData[dataIndex + 4]) + frameData[dataIndex + 6];
                    dy = -frameData[dataIndex + 5];
                    break;
                case 6:
                    dx = -frameData[dataIndex + 6];
                    dy = (h - frameData[dataIndex + 3]) + frameData[dataIndex + 5];
                    break;
                case 7:
                    dx = (w - frameData[dataIndex + 4]) + frameData[dataIndex + 6];
                    dy = (h - frameData[dataIndex + 3]) + frameData[dataIndex + 5];
                    break;
            }
            queueValues[0] = dx;
            queueValues[1] = dy;
            drawImageRegion(
                (Image) img,
                frameData[dataIndex + 1],
                frameData[dataIndex + 2],
                frameData[dataIndex + 3],
                frameData[dataIndex + 4],
                transform,
                alignX(x, w, anchor) + queueValues[0],
                alignY(y, h, anchor) + queueValues[1]
            );
            return;
        }
        // Whole images use their full bounds, aligned against the swapped width and height.
        drawImageRegion(
            (Image) img,
            0,
            0,
            ((Image) img).getWidth(),
            ((Image) img).getHeight(),
            transform,
            alignX(x, w, anchor),
            alignY(y, h, anchor)
        );
    }

    private void drawImageRegion(Image source, int x, int y, int width, int height, int rotation, int xDest, int yDest) {
        // Anchor 20 (TOP|LEFT), because callers have already aligned the destination.
        graphics.drawRegion(source, x, y, width, height, rotation, xDest, yDest, 20);
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Bit 0 fills with the fill color and bit 1 outlines with drawColor. The outline is one pixel
     * smaller so that it covers the same pixels as the fill.
     */
    public void fillOrDrawRect(int x, int y, int width, int height) {
        if ((paintMode & 1) != 0) {
            graphics.setColor(queueTail);
            graphics.fillRect(x, y, width, height);
        }
        if ((paintMode & 2) != 0) {
            graphics.setColor(drawColor);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.setColor(drawColor);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Fills with drawColor, not the fill color that fillOrDrawRect uses.
     */
    public void fillRect(int x, int y, int width, int height) {
        graphics.setColor(drawColor);
        graphics.fillRect(x, y, width, height);
    }

    private static int alignX(int x, int width, int align) {
        // RIGHT takes precedence over HCENTER; any other anchor leaves x as given.
        return (align & Graphics.RIGHT) == Graphics.RIGHT ? x - width : (align & Graphics.HCENTER) == Graphics.HCENTER ? x - width / 2 : x;
    }

    private static int alignY(int y, int height, int align) {
        // BASELINE is centered like VCENTER here; alignYWithFont handles text baselines
        // separately.
        return (align & Graphics.BOTTOM) == Graphics.BOTTOM ? y - height : ((align & Graphics.VCENTER) == Graphics.VCENTER || (align & Graphics.BASELINE) == Graphics.BASELINE) ? y - height / 2 : y;
    }

    /**
     * For baseline anchoring, the stored baseline distance is subtracted: fontBaselines for system
     * fonts, header slot 7 for sprite fonts.
     */
    private static int alignYWithFont(int y, int align, int fontId) {
        if ((align & Graphics.BASELINE) == Graphics.BASELINE) {
            if (fontId < fonts.length) {
                return y - fontBaselines[fontId];
            } else {
                return y - spriteHeaders[spriteData[(fontId - fonts.length) * 2] * 8 + 7];
            }
        } else {
            // For anchors other than BASELINE, the font height is used as the text height, so
            // BOTTOM raises the text by its full height.
            return alignY(y, fontHeight(fontId), align);
        }
    }

}
