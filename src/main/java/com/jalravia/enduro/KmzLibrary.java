/*
 * Keeps an in-memory list of imported map entries in step with one folder per import under the
 * app's files directory. The constructor loads every meta.json and starts a background pass that
 * fills in missing content hashes. Import unzips a KMZ into a fresh timestamp folder and parses
 * its GroundOverlays into tiles. It then derives the overall bounds, renders a thumbnail, hashes
 * the content and writes meta.json, and deletes the folder if any step fails. Callers must pass
 * the returned entry to Add themselves. Pack and ContentHash skip the same two files, meta.json
 * and the thumbnail, so a packed entry carries exactly the hashed content.
 */
package com.jalravia.enduro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * On-device library of imported KMZ maps. Each import is unpacked into its own folder:
 *
 *   kmz_library/&lt;id&gt;/meta.json   -> {@link Entry}
 *   kmz_library/&lt;id&gt;/thumb.jpg   -> thumbnail for the list (north up), if one could be made
 *   kmz_library/&lt;id&gt;/...         -> the unpacked KMZ content (KML and images)
 *
 * The folder name (the id) is the import time in epoch millis.
 */
public final class KmzLibrary {

    /** One imported KMZ in the user's library. */
    static final class Entry {
        /** Folder name under {@link #root}. */
        String id;
        /** Label from the file name, or the KML document name when the file name is empty. */
        String name;
        /**
         * Set during Import to the wall-clock time after unpacking; Load sorts entries by it,
         * newest first.
         */
        long addedAt;
        /**
         * Length of the source KMZ file, not the size of the unpacked folder.
         */
        long sizeBytes;
        /**
         * Starting values for a new import; nothing in this class changes them.
         */
        boolean visible = true;
        float opacity = 1f;
        /**
         * Union of all tile bounds in degrees, filled by ComputeBounds; MakeThumbnail takes the
         * thumbnail's aspect ratio from them.
         */
        double north, south, east, west;
        /**
         * Thumbnail file name relative to the entry folder, or null when none was written; Pack
         * and ContentHash both skip this file.
         */
        String thumb;
        /** SHA-256 (hex) over the folder content; null until computed. */
        String contentHash;
        boolean shared;
        String sharedGroup;
        String fromGroupUser;
        String remotePath;
        String remoteGroup;
        long remoteUpdated;
        /**
         * Never empty for a listed entry, because Load drops and Import rejects entries without
         * tiles.
         */
        List<Tile> tiles = new ArrayList<>();

        /**
         * Not taken from meta.json; Load and Import point it at the entry's folder, and Resolve,
         * Save, Delete, Pack and EnsureHash all depend on it.
         */
        transient File dir;

        public Entry() {}

        /**
         * Turns a stored relative path, such as Tile.image, back into a file inside the entry
         * folder.
         */
        public File Resolve(String relativePath) { return new File(dir, relativePath); }

        public boolean IsFromGroup() { return fromGroupUser != null; }
    }

    /** One georeferenced image of a KMZ (a GroundOverlay). */
    static final class Tile {
        /**
         * Path relative to the entry folder, cut from the canonical path, so it keeps the
         * platform's separator.
         */
        String image;
        double north, south, east, west;
        /**
         * Degrees from the LatLonBox rotation element, 0 when that element is absent; stays 0 for
         * quad overlays.
         */
        float rotation;
        /** gx:LatLonQuad corners as lon,lat pairs; null when the overlay used a LatLonBox. */
        double[] quad;
        public Tile() {}
    }

    private static final String META = "meta.json";
    private static final String DIR = "kmz_library";
    /**
     * Length in pixels of the thumbnail's longer side.
     */
    private static final int THUMB_PX = 192;
    /**
     * Tiles after this many are left out of the thumbnail, which bounds the decoding work for
     * large maps.
     */
    private static final int THUMB_MAX_TILES = 64;

    private final File root;
    /**
     * Kept newest first: Load sorts this way and Add inserts at the front.
     */
    private final List<Entry> entries = new ArrayList<>();
    private final Gson gson = new Gson();

    public KmzLibrary(Context context) {
        root = new File(context.getFilesDir(), DIR);
        Load();
        // Hash entries that still lack a content hash on a low-priority background thread,
        // since hashing reads every file of the entry.
        ArrayList<Entry> todo = new ArrayList<>();
        // The background thread walks this separate list rather than entries itself.
        for (Entry e : entries) if (e.contentHash == null) todo.add(e);
        if (!todo.isEmpty()) {
            Thread t = new Thread(() -> {
                for (Entry e : todo) EnsureHash(e);
            }, "KmzHash");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /** Reads every folder's meta.json; entries without tiles are skipped. Sorted newest import first. */
    private void Load() {
        entries.clear();
        File[] dirs = root.listFiles();
        // listFiles returns null when the library folder does not exist yet, which leaves the
        // library empty.
        if (dirs == null) return;
        for (File d : dirs) {
            File meta = new File(d, META);
            if (!meta.isFile()) continue;
            try (Reader reader = new InputStreamReader(new FileInputStream(meta), StandardCharsets.UTF_8)) {
                Entry e = gson.fromJson(reader, TypeToken.get(Entry.class));
                if (e != null && e.tiles != null && !e.tiles.isEmpty()) {
                    // The id and dir always come from the folder itself, whatever id meta.json
                    // holds.
                    e.id = d.getName();
                    e.dir = d;
                    entries.add(e);
                }
            }
            catch (Exception ex) {
                // A broken meta.json only drops that entry; the other folders still load.
                System.err.println(ex.getLocalizedMessage());
            }
        }
        // The arguments are swapped in the compare to sort in descending order, so larger addedAt
        // values come first.
        Collections.sort(entries, (first, second) -> Long.compare(second.addedAt, first.addedAt));
    }

    /** The internal list, newest import first. Change it through {@link #Add}/{@link #Delete}. */
    public List<Entry> Entries() { return entries; }

    /** Inserts an entry at the top of the list. */
    public void Add(Entry entry) {
        entries.add(0, entry);
    }

    /** Returns the entry whose on-device id/folder matches, or null. */
    public Entry Find(String id) {
        // Ids are folder names, so at most one entry can match.
        for (Entry e : entries) if (e.id.equals(id)) return e;
        return null;
    }

    /** Returns another entry with the same content hash, or null (also when the given entry
     *  has no hash yet). */
    public Entry FindSameContent(Entry e) {
        if (e.contentHash == null) return null;
        for (Entry other : entries) {
            // The identity check keeps the entry from matching itself.
            if (other != e && e.contentHash.equals(other.contentHash)) return other;
        }
        return null;
    }

    /**
     * Unpacks one source KMZ into the library and returns the new entry (not yet added to
     * {@link #Entries()}). The source file is read, never moved or modified.
     *
     * @throws Exception if the file cannot be unzipped or read; nothing is kept
     * @return the new entry, or null when the KMZ holds no usable KML, images or overlays
     */
    public Entry Import(File kmz, String displayName) throws Exception {
        // The library folder must exist before the per-import folder can be created inside it.
        root.mkdirs();
        File dir;
        long stamp = System.currentTimeMillis();
        synchronized (KmzLibrary.class) { // id must be unique even for a burst of imports
            // Counts up from the current millis until a free folder name appears; two imports in
            // the same millisecond 1000 get folders 1000 and 1001, so an id can lie slightly after
            // the real import time.
            for (; ; stamp++) {
                dir = new File(root, Long.toString(stamp));
                if (!dir.exists()) { dir.mkdirs(); break; }
            }
        }

        // Stays false on every early return and every exception, so the finally block removes the
        // folder in all of those cases.
        boolean bakedOk = false;
        try {
            if (!MapsActivity.unzip(kmz, dir)) {
                throw new Exception("Error: Wrong or corrupted KMZ file!");
            }

            // Prefer doc.kml, else the first KML found; collect every image.
            File kml = null;
            List<File> images = new ArrayList<>();
            List<File> files = new ArrayList<>();
            ListFiles(dir, files);
            for (File f : files) {
                String l = f.getName().toLowerCase(Locale.ROOT);
                // doc.kml wins wherever it appears; without it the first KML in listFiles order is
                // used, and that order is not fixed.
                if (l.endsWith(".kml") && (kml == null || l.equals("doc.kml"))) kml = f;
                else if (l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png")
                        || l.endsWith(".gif") || l.endsWith(".webp")) images.add(f);
            }
            if (kml == null || images.isEmpty()) return null; // not a georeferenced map

            Entry e = new Entry();
            e.id = dir.getName();
            e.dir = dir;
            // For example, "trail.kmz" becomes "trail". A name like ".kmz" keeps its dot because
            // the dot is at index 0.
            e.name = StripExtension(displayName);
            e.sizeBytes = kmz.length();
            e.addedAt = System.currentTimeMillis();
            // The trailing separator stops the prefix checks from matching a sibling folder:
            // ".../1000/" is not a prefix of ".../10001/a.jpg".
            String folder = dir.getCanonicalPath() + File.separator;
            // Fills e.tiles. A number in a quad that cannot be parsed throws out of here, so the
            // whole import fails and its folder is deleted.
            String kmlName = ParseKml(kml, images, folder, e);
            if (e.tiles.isEmpty()) return null;
            if (e.name == null || e.name.isEmpty()) e.name = kmlName != null && !kmlName.isEmpty() ? kmlName : "KMZ";

            // Order matters here. The thumbnail needs the bounds, the hash must know the thumbnail
            // name so it can exclude it, and Save must come last so it records all of these.
            ComputeBounds(e);
            MakeThumbnail(e);
            e.contentHash = ContentHash(dir, e.thumb);
            Save(e);
            bakedOk = true;
            return e;
        }
        finally {
            if (!bakedOk) DeleteRecursive(dir); // a partial import must not linger as a phantom entry
        }
    }

    /** Removes the entry and its folder. */
    public synchronized void Delete(Entry entry) {
        // The folder is deleted even if the entry was not in the list.
        entries.remove(entry);
        DeleteRecursive(entry.dir);
    }

    /** Computes and saves the content hash (thumbnail and meta.json excluded) if it is missing. */
    public void EnsureHash(Entry entry) {
        if (entry.contentHash != null) return;
        try {
            // The hash is written to meta.json right away, so the next Load does not queue this
            // entry again.
            entry.contentHash = ContentHash(entry.dir, entry.thumb);
            Save(entry);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    public synchronized void Save(Entry entry) {
        // Overwrites meta.json. Failures are only logged, so the caller never learns that the save
        // failed.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(entry.dir, META)), StandardCharsets.UTF_8)) {
            JsonWriter out = gson.newJsonWriter(w);
            // Fields that are null, such as an unset thumb, are left out of the file.
            out.setSerializeNulls(false);
            gson.toJson(entry, Entry.class, out);
        }
        catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    /** Zips the entry's folder (without meta.json and the thumbnail) into the given file. */
    public void Pack(Entry entry, File dest) throws IOException {
        List<File> files = new ArrayList<>();
        ListFiles(entry.dir, files);
        String dirPath = entry.dir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[65536];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dest))) {
            for (File f : files) {
                String path = f.getCanonicalPath();
                // Files whose canonical path leads outside the folder are left out of the zip.
                if (!path.startsWith(dirPath)) continue; // stay inside the entry folder
                // Zip entry names always use '/' whatever the platform separator is.
                String rel = path.substring(dirPath.length()).replace('\\', '/');
                if (rel.equals(META)) continue;
                // meta.json and the thumbnail are skipped, so the zip holds exactly the files that
                // ContentHash covers.
                if (entry.thumb != null && rel.equals(entry.thumb)) continue;
                zip.putNextEntry(new ZipEntry(rel));
                try (FileInputStream in = new FileInputStream(f)) {
                    for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
                }
                zip.closeEntry();
            }
        }
    }

    // --- Bake ------------------------------------------------------------------------

    /**
     * Adds one {@link Tile} per GroundOverlay whose image resolves inside the entry folder and
     * returns the first document-level name, or null.
     *
     * An overlay with a gx:LatLonQuad keeps the quad and is bounded by its corners; otherwise
     * the LatLonBox (north/south/east/west, rotation) is used. Overlays with an unusable quad or
     * an incomplete box are skipped.
     */
    private static String ParseKml(File kmlFile, List<File> resources, String dirPath, Entry entry) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false); // "gx:LatLonQuad" is matched by its literal tag name
        try { // an imported file must not pull in external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {}
        Document doc = factory.newDocumentBuilder().parse(kmlFile);
        // Merges adjacent text nodes so that getTextContent returns each value in one piece.
        doc.getDocumentElement().normalize();

        NodeList overlays = doc.getElementsByTagName("GroundOverlay");
        for (int i = 0; i < overlays.getLength(); i++) {
            Element overlay = (Element) overlays.item(i);
            // Text searches all descendants, so the href nested inside Icon is found.
            File src = ResolveImage(kmlFile, Text(overlay, "href"), resources);
            if (src == null) continue; // dangling link: drop
            String path = src.getCanonicalPath();
            if (!path.startsWith(dirPath)) continue; // image outside the entry folder

            Tile t = new Tile();
            t.image = path.substring(dirPath.length());
            NodeList quads = overlay.getElementsByTagName("gx:LatLonQuad");
            if (quads.getLength() > 0) {
                List<Double> coords = new ArrayList<>();
                String c = Text((Element) quads.item(0), "coordinates");
                if (c != null) {
                    // Tuples are separated by whitespace and their fields by commas. A third field
                    // such as altitude is ignored, and only the first four pairs are kept.
                    for (String pair : c.trim().split("\\s+")) {
                        String[] f = pair.split(",");
                        if (f.length >= 2) {
                            coords.add(Double.parseDouble(f[0]));
                            coords.add(Double.parseDouble(f[1]));
                        }
                    }
                }
                // Fewer than four lon,lat pairs cannot place the image.
                if (coords.size() < 8) continue; // unusable quad -> unplaceable, skip
                t.quad = new double[8];
                for (int k = 0; k < 8; k++) t.quad[k] = coords.get(k);
                // Corners (9,45) (11,45) (11,46) (9,46) give north 46, south 45, east 11 and west
                // 9.
                t.north = Math.max(Math.max(t.quad[1], t.quad[3]), Math.max(t.quad[5], t.quad[7]));
                t.south = Math.min(Math.min(t.quad[1], t.quad[3]), Math.min(t.quad[5], t.quad[7]));
                t.east = Math.max(Math.max(t.quad[0], t.quad[2]), Math.max(t.quad[4], t.quad[6]));
                t.west = Math.min(Math.min(t.quad[0], t.quad[2]), Math.min(t.quad[4], t.quad[6]));
            }
            else {
                // These tags are found anywhere under the overlay, including inside LatLonBox. A
                // tag that is missing or cannot be parsed yields NaN, and the check below then
                // drops the overlay.
                t.north = Number(overlay, "north", Double.NaN);
                t.south = Number(overlay, "south", Double.NaN);
                t.east = Number(overlay, "east", Double.NaN);
                t.west = Number(overlay, "west", Double.NaN);
                if (Double.isNaN(t.north) || Double.isNaN(t.south) || Double.isNaN(t.east) || Double.isNaN(t.west)) continue;
                t.rotation = (float) Number(overlay, "rotation", 0);
            }
            entry.tiles.add(t);
        }

        String name = null;
        Node doclevel = doc.getDocumentElement().getFirstChild();
        while (doclevel != null) { // doc name only from element nodes, not comments
            if (doclevel instanceof Element) {
                // Text searches descendants too, so the name can come from deeper inside the first
                // element child that contains any name element.
                name = Text((Element) doclevel, "name");
                if (name != null) break;
            }
            doclevel = doclevel.getNextSibling();
        }
        return name;
    }

    private static void ComputeBounds(Entry entry) {
        // Starting from inverted extremes means the first tile sets all four bounds; Import only
        // calls this when at least one tile exists.
        entry.north = -90;
        entry.south = 90;
        entry.east = -180;
        entry.west = 180;
        for (Tile t : entry.tiles) {
            entry.north = Math.max(entry.north, t.north);
            entry.south = Math.min(entry.south, t.south);
            entry.east = Math.max(entry.east, t.east);
            entry.west = Math.min(entry.west, t.west);
        }
    }

    // --- Thumbnail -------------------------------------------------------------------

    private void MakeThumbnail(Entry entry) {
        try {
            double n = entry.north;
            double s = entry.south;
            double e = entry.east;
            double w = entry.west;
            double spanLat = n - s;
            // Example: north 46, south 45, east 11, west 9 gives spanLat 1 and spanLng
            // 2·cos(45.5°) ≈ 1.40.
            double spanLng = (e - w) * Math.cos(Math.toRadians((n + s) / 2)); // degrees-longitude shrink with latitude
            // A single point, or east not greater than west, produces no thumbnail.
            if (spanLat <= 0 || spanLng <= 0) return;
            int tw, th;
            // Continuing the example: the width is 192 and the height is (int)(192 / 1.40) = 136.
            if (spanLng >= spanLat) { tw = THUMB_PX; th = Math.max(1, (int) (THUMB_PX * spanLat / spanLng)); }
            else { th = THUMB_PX; tw = Math.max(1, (int) (THUMB_PX * spanLng / spanLat)); }

            // North up; tile rotations are ignored, so the thumbnail is an approximation.
            Bitmap bm = Bitmap.createBitmap(tw, th, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bm);
            // Background for any area no tile covers.
            canvas.drawColor(0xFF808080);
            int i = 0;
            for (Tile t : entry.tiles) {
                if (i++ >= THUMB_MAX_TILES) break;
                // Tiles are placed linearly in raw degrees within the bounds. y grows downward
                // from north because row 0 is the top of the bitmap.
                int x1 = (int) Math.round((t.west - w) / (e - w) * tw);
                int x2 = (int) Math.round((t.east - w) / (e - w) * tw);
                int y1 = (int) Math.round((n - t.north) / (n - s) * th);
                int y2 = (int) Math.round((n - t.south) / (n - s) * th);
                // Decodes at about twice the tile's drawn size, and never smaller than 64 pixels
                // on a side, to keep memory low for large source images.
                Bitmap tile = DecodeSampled(entry.Resolve(t.image), Math.max(THUMB_PX / 3, Math.max(x2 - x1, y2 - y1) * 2));
                if (tile == null) continue;
                // A null source rect draws the whole bitmap; the destination is kept at least 1
                // pixel wide and high.
                canvas.drawBitmap(tile, null, new Rect(x1, y1, Math.max(x1 + 1, x2), Math.max(y1 + 1, y2)), null);
                // Each tile is freed at once so that only one decoded tile is held at a time.
                tile.recycle();
            }
            try (FileOutputStream out = new FileOutputStream(new File(entry.dir, "thumb.jpg"))) {
                bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            bm.recycle();
            // Set only after the JPEG has been written, so a failure leaves thumb null.
            entry.thumb = "thumb.jpg";
        }
        catch (Throwable t) { // OOM or bad file: an entry without a thumbnail is fine
            System.err.println(t.getLocalizedMessage());
        }
    }

    /** Power-of-two-downsampled decode; JPEGs are decoded as RGB_565. */
    public static Bitmap DecodeSampled(File file, int maxSide) {
        try {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            // Only the size and MIME type are read here; no pixels are decoded.
            BitmapFactory.decodeFile(file.getPath(), probe);
            int sample = 1;
            while (Math.max(probe.outWidth, probe.outHeight) / sample > maxSide) sample *= 2;
            boolean jpeg = "image/jpeg".equals(probe.outMimeType);
            probe.inJustDecodeBounds = false;
            probe.inSampleSize = sample;
            // JPEGs have no alpha, so RGB_565 halves memory without any visible loss of
            // transparency.
            probe.inPreferredConfig = jpeg ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(file.getPath(), probe);
        }
        catch (Throwable t) {
            // Returns null on any failure, including running out of memory; MakeThumbnail then
            // skips the tile.
            return null;
        }
    }

    // --- Helpers ---------------------------------------------------------------------

    /** Locates the overlay image inside the unpacked KMZ: exact relative path first, then the
     *  bare file name, then the only image if there is just one. null = dangling link. */
    public static File ResolveImage(File kmlFile, String href, List<File> images) {
        if (images.isEmpty()) return null;
        String ref = href == null ? "" : href.trim().replace('\\', '/');
        // "+" is escaped first so it survives decoding as a literal plus: "a+b%20c.jpg" becomes
        // "a+b c.jpg", not "a b c.jpg".
        try { ref = URLDecoder.decode(ref.replace("+", "%2B"), "UTF-8"); } catch (Exception ignored) {}

        if (!ref.isEmpty()) {
            try {
                // A relative href is resolved against the folder holding the KML, and then
                // compared to each image's canonical path ignoring case.
                String path = new File(kmlFile.getParentFile(), ref).getCanonicalPath();
                for (File f : images) {
                    if (f.getCanonicalPath().equalsIgnoreCase(path)) return f;
                }
            } catch (Exception ignored) {}

            // Fallback for hrefs whose folder part does not match: only the part after the last
            // '/' is compared, ignoring case.
            String base = ref.substring(ref.lastIndexOf('/') + 1);
            for (File f : images) {
                if (f.getName().equalsIgnoreCase(base)) return f;
            }
        }
        // An empty or unmatched href still resolves when the KMZ holds exactly one image.
        return images.size() == 1 ? images.get(0) : null;
    }

    private static void ListFiles(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // Collects only files, depth first; folders themselves are never added.
        for (File k : kids) if (k.isDirectory()) ListFiles(k, out); else out.add(k);
    }

    private static void DeleteRecursive(File f) {
        if (f == null) return;
        File[] kids = f.listFiles();
        // Children go first because File.delete fails on a folder that is not empty.
        if (kids != null) for (File k : kids) DeleteRecursive(k);
        f.delete();
    }

    private static double Number(Element e, String tag, double def) {
        // Returns def when the tag is missing or its text is not a number.
        try { String s = Text(e, tag); if (s != null) return Double.parseDouble(s); }
        catch (NumberFormatException ignored) {}
        return def;
    }

    private static String StripExtension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String ContentHash(File dir, String exclude) throws IOException, NoSuchAlgorithmException {
        // Hashes each relative path, a zero byte, then the file's bytes, in path order.
        List<File> files = new ArrayList<>();
        ListFiles(dir, files);
        String dirPath = dir.getCanonicalPath() + File.separator;
        // TreeMap sorts by relative path, so the same content gives the same hash whatever order
        // listFiles returns.
        Map<String, File> sorted = new TreeMap<>(); // deterministic order; key = rel path with '/'
        for (File f : files) {
            String path = f.getCanonicalPath();
            if (!path.startsWith(dirPath)) continue;
            String rel = path.substring(dirPath.length()).replace('\\', '/');
            // When exclude is null this comparison is simply false, so only meta.json is skipped.
            if (rel.equals(META) || rel.equals(exclude)) continue; // meta holds the hash itself
            sorted.put(rel, f);
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        for (Map.Entry<String, File> e : sorted.entrySet()) {
            digest.update(e.getKey().getBytes(StandardCharsets.UTF_8)); // name, then separator, then bytes
            // The zero byte marks where the name ends and the content begins, so different splits
            // of name and bytes hash differently.
            digest.update((byte) 0);
            try (FileInputStream in = new FileInputStream(e.getValue())) {
                for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters for SHA-256.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    private static String Text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) return null;
        Node n = nodes.item(0);
        // Takes the first match at any depth below parent and trims surrounding whitespace.
        return n.getTextContent() != null ? n.getTextContent().trim() : null;
    }
}
