/*
 * Validates and unpacks downloaded update material. verify checks a download against a SHA-256 hex
 * digest and optional length. adapters unpacks a flat zip of prototype/ files. extractAsar pulls
 * the single app.asar out of an installer zip, and renderer then parses that ASAR, matches its
 * package.json and totals against a fingerprint JSON, and writes the webview tree under root. Each
 * path taken from an archive goes through child, and copies are bounded by byte limits.
 */
package ax.maxim.deck.updates;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class Archives {
    /**
     * A 1 GiB cap that applies both to the extracted app.asar and to the sum of renderer file
     * sizes written by walk.
     */
    public static final long MAX_RENDERER_BYTES = 1024L * 1024L * 1024L;
    private Archives() { }

    public static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 255 maps the signed byte to 0..255, so -1 prints as ff; the result is 64
        // lowercase hex characters.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    public static void verify(File file, String checksum, long length) throws Exception {
        // A checksum that is not 64 lowercase hex digits fails before hashing, a negative length
        // skips the size test, and the cheap length check runs before the full hash; every failure
        // reports DOWNLOAD_CHECKSUM.
        if (!checksum.matches("[a-f0-9]{64}")
                || length >= 0 && file.length() != length
                || !sha256(file).equals(checksum)) throw new IOException("DOWNLOAD_CHECKSUM");
    }

    /** Resolves a relative archive path inside root, rejecting traversal and absolute paths. */
    public static File child(File root, String name) throws IOException {
        // Absolute paths, backslashes and NUL characters are refused outright.
        if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(0) >= 0)
            throw new IOException("ARCHIVE_PATH");
        // Splitting with limit -1 keeps trailing empty segments, so a/ and a//b fail alongside .
        // and .. parts.
        for (String part : name.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("ARCHIVE_PATH");
        File value = new File(root, name);
        // The canonical comparison also resolves symbolic links already on disk, and the appended
        // separator makes a sibling such as rootx fail against root.
        if (!value.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("ARCHIVE_PATH");
        return value;
    }

    public static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            // The check runs before writing, so output never exceeds limit bytes; with limit 100
            // and 90 copied, a 64 KiB read throws ARCHIVE_SIZE unwritten. Comparing against limit
            // - total avoids overflowing total + read.
            if (read > limit - total) throw new IOException("ARCHIVE_SIZE");
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    public static void adapters(File archive, File root) throws Exception {
        Set<String> names = new HashSet<>();
        long total = 0;
        try (ZipFile zip = new ZipFile(archive)) {
            for (Enumeration<? extends ZipEntry> list = zip.entries(); list.hasMoreElements();) {
                ZipEntry entry = list.nextElement();
                String name = entry.getName();
                // Directory entries are only path-checked, never created; parents come from mkdirs
                // on file entries below.
                if (entry.isDirectory()) { child(root, name.replaceAll("/$", "")); continue; }
                // Duplicate names and more than 256 file entries are refused; directories do not
                // count.
                if (!names.add(name) || names.size() > 256) throw new IOException("ARCHIVE_ENTRIES");
                // Only files directly inside prototype/ are allowed; a name like prototype/..
                // passes the pattern but child rejects it.
                if (!name.startsWith("prototype/") || !name.matches("prototype/[A-Za-z0-9._-]+"))
                    throw new IOException("ADAPTER_PATH");
                File value = child(root, name);
                if (!value.getParentFile().isDirectory() && !value.getParentFile().mkdirs())
                    throw new IOException("ARCHIVE_DIRECTORY");
                try (InputStream input = zip.getInputStream(entry); OutputStream output = new FileOutputStream(value)) {
                    // All adapter files together may not exceed 8 MiB.
                    total += copy(input, output, 8L * 1024L * 1024L - total);
                }
            }
        }
        // The three required files must be among the extracted names; on failure, files already
        // written remain in root.
        for (String required : new String[] {
            "prototype/boot.html", "prototype/boot.js", "prototype/renderer-config.json"
        }) if (!names.contains(required)) throw new IOException("ADAPTER_INCOMPLETE");
    }

    public static void extractAsar(File installer, File output) throws Exception {
        try (ZipFile zip = new ZipFile(installer)) {
            ZipEntry candidate = null;
            for (Enumeration<? extends ZipEntry> list = zip.entries(); list.hasMoreElements();) {
                ZipEntry entry = list.nextElement();
                // Exactly one entry may end with the app.asar path; a second match fails with
                // INSTALLER_LAYOUT.
                if (entry.getName().endsWith("/Contents/Resources/app.asar")) {
                    if (candidate != null) throw new IOException("INSTALLER_LAYOUT");
                    candidate = entry;
                }
            }
            // An unknown size, which ZipEntry reports as -1, falls below 16 and is refused, as is
            // anything over MAX_RENDERER_BYTES.
            if (candidate == null || candidate.getSize() < 16 || candidate.getSize() > MAX_RENDERER_BYTES)
                throw new IOException("INSTALLER_LAYOUT");
            try (InputStream input = zip.getInputStream(candidate); OutputStream target = new FileOutputStream(output)) {
                // The bytes actually decompressed must equal the declared entry size.
                if (copy(input, target, MAX_RENDERER_BYTES) != candidate.getSize())
                    throw new IOException("INSTALLER_SIZE");
            }
        }
    }

    public static JSONObject json(File file, int limit) throws Exception {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Files longer than limit bytes fail with ARCHIVE_SIZE before parsing; bytes are
            // decoded as UTF-8.
            copy(input, output, limit);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    public static void writeJson(File file, JSONObject value) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            // Syncing the descriptor pushes the JSON to storage before the stream closes.
            output.getFD().sync();
        }
    }

    public static void renderer(File asar, File root, JSONObject fingerprint) throws Exception {
        try (RandomAccessFile input = new RandomAccessFile(asar, "r")) {
            // ASAR header: little-endian pickle sizes followed by the JSON file index.
            long outer = uint(input), payload = uint(input), stringLength = uint(input), headerLength = uint(input);
            // With outer 4 and payload P, the string length must be P - 4, the JSON must fit in P
            // - 8 bytes, and file data starts at 8 + P; P = 1000 allows 992 header bytes with data
            // from byte 1008.
            if (outer != 4 || payload < 8 || stringLength != payload - 4
                    || headerLength > 64L * 1024L * 1024L || headerLength > payload - 8
                    || 8 + payload > input.length()) throw new IOException("ASAR_HEADER");
            byte[] headerBytes = new byte[(int) headerLength];
            input.readFully(headerBytes);
            JSONObject files = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8)).getJSONObject("files");
            long dataStart = 8 + payload;
            long[] packageEntry = bounds(input, dataStart, files.getJSONObject("package.json"));
            if (packageEntry[1] > 1024L * 1024L) throw new IOException("ASAR_PACKAGE");
            byte[] packageBytes = new byte[(int) packageEntry[1]];
            input.seek(packageEntry[0]);
            input.readFully(packageBytes);
            JSONObject packageJson = new JSONObject(new String(packageBytes, StandardCharsets.UTF_8));
            // The archive must match the fingerprint in both version and codexBuildNumber.
            if (!fingerprint.getString("appVersion").equals(packageJson.getString("version"))
                    || !fingerprint.getString("buildNumber").equals(packageJson.getString("codexBuildNumber")))
                throw new IOException("RENDERER_VERSION");
            long[] counts = {0, 0};
            // Only the webview subtree is extracted, its files mapped directly under root.
            JSONObject webview = files.getJSONObject("webview");
            if (webview.has("link") || webview.optBoolean("unpacked")) throw new IOException("ASAR_LINK");
            walk(input, dataStart, webview.getJSONObject("files"), root, "", counts, 0);
            // File count and byte total must equal the fingerprint exactly, then the three entry
            // paths must exist as regular files under root.
            if (counts[0] != fingerprint.getLong("fileCount") || counts[1] != fingerprint.getLong("totalBytes"))
                throw new IOException("RENDERER_INCOMPLETE");
            for (String key : new String[] {"entryModule", "sharedModule", "stylesheet"})
                if (!child(root, fingerprint.getString(key)).isFile()) throw new IOException("RENDERER_ENTRY");
        }
    }

    private static long uint(RandomAccessFile input) throws IOException {
        // readInt is big-endian, so reversing the bytes yields the little-endian value, widened
        // unsigned to 0..4294967295.
        return Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
    }

    /** Returns the absolute offset and size of a file entry, checked against the archive length. */
    private static long[] bounds(RandomAccessFile input, long dataStart, JSONObject entry) throws Exception {
        if (entry.has("link") || entry.optBoolean("unpacked")) throw new IOException("ASAR_LINK");
        String rawOffset = entry.getString("offset");
        // Limiting the decimal offset to 15 digits keeps parseLong far from overflow.
        if (!rawOffset.matches("[0-9]{1,15}")) throw new IOException("ASAR_BOUNDS");
        long offset = Long.parseLong(rawOffset), size = entry.getLong("size");
        // Comparing by subtraction avoids overflow in offset + size; the entry must lie wholly
        // inside the data region.
        if (size < 0 || offset > input.length() - dataStart || size > input.length() - dataStart - offset)
            throw new IOException("ASAR_BOUNDS");
        return new long[] {dataStart + offset, size};
    }

    private static void walk(RandomAccessFile input, long dataStart, JSONObject files, File root,
            String prefix, long[] counts, int depth) throws Exception {
        // Nesting deeper than 32 levels is refused, bounding the recursion.
        if (depth > 32) throw new IOException("ASAR_DEPTH");
        for (Iterator<String> names = files.keys(); names.hasNext();) {
            String name = names.next();
            if (name.contains("/")) throw new IOException("ARCHIVE_PATH");
            // Each name is checked as a single segment first, so empty, . and .. names fail even
            // for directories.
            child(root, name);
            String path = prefix + name;
            JSONObject entry = files.getJSONObject(name);
            if (entry.has("link") || entry.optBoolean("unpacked")) throw new IOException("ASAR_LINK");
            if (entry.has("files")) { walk(input, dataStart, entry.getJSONObject("files"), root, path + "/", counts, depth + 1); continue; }
            long[] bounds = bounds(input, dataStart, entry);
            // At most 50,000 files and MAX_RENDERER_BYTES in total; the cap is tested before
            // adding, so the sum never exceeds it.
            if (++counts[0] > 50000 || bounds[1] > MAX_RENDERER_BYTES - counts[1]) throw new IOException("ASAR_SIZE");
            counts[1] += bounds[1];
            File target = child(root, path);
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
                throw new IOException("ARCHIVE_DIRECTORY");
            try (OutputStream output = new FileOutputStream(target)) {
                input.seek(bounds[0]);
                long remaining = bounds[1];
                byte[] buffer = new byte[65536];
                while (remaining > 0) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // A negative read means the archive ended before size bytes were copied.
                    if (read < 0) throw new EOFException("ASAR_TRUNCATED");
                    output.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        }
    }

    public static void delete(File value) throws IOException {
        if (value.isDirectory()) {
            File[] children = value.listFiles();
            // A null listing means the directory could not be read, so deletion fails rather than
            // skipping its children.
            if (children == null) throw new IOException("CLEANUP_FAILED");
            for (File child : children) delete(child);
        }
        // A path that does not exist is skipped, so deleting a missing path succeeds.
        if (value.exists() && !value.delete()) throw new IOException("CLEANUP_FAILED");
    }
}
