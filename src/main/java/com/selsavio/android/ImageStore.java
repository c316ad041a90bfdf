/*
 * Keeps imported disk images as files named by id and kind in the app's private images directory,
 * with their metadata as a JSON array in shared preferences. importStream copies a stream into a
 * temporary .partial file while hashing it, then checks size, hash and content. Under a class-wide
 * lock it then skips duplicates by hash, renames the file into place and rewrites the list.
 * readAll drops records whose file is gone, so callers only see images present on disk. remove and
 * the end of import both read, change and rewrite the list under that same lock.
 */
package com.selsavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImageStore {
    /**
     * Name of the private preferences file whose KEY entry holds the image list.
     */
    static final String PREFS = "easypxe";
    private static final String KEY = "images";

    private final Context context;
    private final File directory;

    ImageStore(Context context) {
        // The application context is kept rather than the caller's context.
        this.context = context.getApplicationContext();
        directory = new File(context.getFilesDir(), "images");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Exact string match, so kind must be lowercase "iso" or "zip" as importStream stores it.
     */
    List<Image> list(String kind) {
        return readAll().stream().filter(it -> it.kind().equals(kind)).collect(Collectors.toList());
    }

    /**
     * The path is derived from id and kind, so a record alone locates its file.
     */
    File file(Image image) {
        return new File(directory, image.id() + "." + image.kind());
    }

    private List<Image> readAll() {
        List<Image> images = new ArrayList<>();
        try {
            // A missing key reads as an empty list.
            JSONArray array = new JSONArray(prefs(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Image image = new Image(item.getString("id"), item.getString("name"),
                        item.getString("kind"), item.getString("sha256"), item.getLong("size"));
                // Records without a file are left out; the next write persists that removal.
                if (file(image).isFile()) images.add(image);
            }
        } catch (JSONException ignored) {
        }
        return images;
    }

    /**
     * Case-insensitive, e.g. "Disk.ISO" gives "iso" and "a.tar.gz" gives null; a null name also
     * gives null.
     */
    static String fileKind(String name) {
        if (name == null) return null;
        name = name.toLowerCase(Locale.ROOT);
        if (name.endsWith(".iso")) {
            return "iso";
        }
        return name.endsWith(".zip") ? "zip" : null;
    }

    Image importFile(File source, BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        String name = source.getName();
        String kind = fileKind(name);
        if (kind == null) {
            throw new IOException(context.getString(R.string.local_image_type));
        }
        try (InputStream input = new FileInputStream(source)) {
            // Local files have no expected hash, so "" disables that check, and the file length
            // serves as expected size.
            return importStream(input, name, kind, source.length(), "", cancelled, progress);
        }
    }

    Image importStream(InputStream input, String name, String kind, long expectedSize,
            String expectedSha256, BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        // The name must end in the kind's extension, ignoring case.
        if (!name.toLowerCase(Locale.ROOT).endsWith("." + kind)) {
            throw new IOException(context.getString(R.string.invalid_type, "." + kind));
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create the image directory.");
        }
        // Only the expected size is compared with free space, so an unknown length of -1 always
        // passes.
        if (expectedSize > new StatFs(directory.getPath()).getAvailableBytes()) {
            throw new IOException(context.getString(R.string.no_space));
        }
        checkCancelled(cancelled);
        // A random 32-hex-digit id names both the temporary and the final file, so concurrent
        // imports use distinct files.
        String id = UUID.randomUUID().toString().replace("-", "");
        File temporary = new File(directory, id + ".partial");
        File target = new File(directory, id + "." + kind);
        try {
            MessageDigest sha256;
            try {
                sha256 = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is required on every Java platform, so this branch is not expected to
                // run.
                throw new AssertionError(e);
            }
            long size = 0;
            long nextProgress = 0;
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after each read, before the chunk is written.
                    checkCancelled(cancelled);
                    output.write(buffer, 0, read);
                    sha256.update(buffer, 0, read);
                    size += read;
                    // With full 256 KiB reads, progress is reported at 0.25 MiB, 16.25 MiB, 32.25
                    // MiB and so on.
                    if (size >= nextProgress) {
                        progress.accept(size);
                        nextProgress = size + 16L * 1024 * 1024;
                    }
                }
                checkCancelled(cancelled);
                // Flushes the data to storage before it is validated and renamed.
                output.getFD().sync();
            }
            // An expected size of zero or less skips this check.
            if (expectedSize > 0 && size != expectedSize) {
                throw new IOException(context.getString(R.string.incomplete_import));
            }
            String actual = hex(sha256.digest());
            if (!expectedSha256.isEmpty() && !expectedSha256.equalsIgnoreCase(actual)) {
                throw new IOException(context.getString(R.string.hash_mismatch));
            }
            if (kind.equals("zip")) {
                // Accept only archives that look like Android OTA packages.
                try (ZipFile zip = new ZipFile(temporary)) {
                    if (zip.getEntry("META-INF/com/android/metadata") == null
                            && zip.getEntry("META-INF/com/android/metadata.pb") == null
                            && zip.getEntry("payload.bin") == null
                            && zip.getEntry("META-INF/com/google/android/update-binary") == null) {
                        throw new IOException(context.getString(R.string.not_ota));
                    }
                }
            } else if (size < 32768) {
                throw new IOException(context.getString(R.string.invalid_type, ".iso"));
            }

            Image image = new Image(id, name, kind, actual, size);
            // The lock spans reading, duplicate check, rename and write so parallel imports and
            // removals cannot overwrite each other's list; cancellation is checked a last time
            // before committing.
            synchronized (ImageStore.class) {
                checkCancelled(cancelled);
                List<Image> images = readAll();
                for (Image existing : images) {
                    if (existing.sha256().equals(image.sha256()) && existing.kind().equals(kind)) {
                        // An earlier image with the same hash and kind is returned; the new copy
                        // stays .partial and is deleted in finally.
                        return existing;
                    }
                }
                // After a successful rename, the delete in finally finds nothing under the
                // temporary name.
                if (!temporary.renameTo(target)) {
                    throw new IOException("Cannot finalize the imported image.");
                }
                images.add(image);
                try {
                    write(images);
                } catch (IOException e) {
                    // Deletes the renamed file when the list cannot be saved, so it does not sit
                    // on disk unrecorded.
                    target.delete();
                    throw e;
                }
                return image;
            }
        } finally {
            // Removes the partial file after any failure, cancellation or duplicate.
            temporary.delete();
        }
    }

    private static void checkCancelled(BooleanSupplier cancelled) throws InterruptedIOException {
        // Cancellation surfaces as InterruptedIOException, so the finally block in importStream
        // still cleans up.
        if (cancelled.getAsBoolean()) throw new InterruptedIOException();
    }

    void remove(Image image) throws IOException {
        synchronized (ImageStore.class) {
            List<Image> images = readAll();
            // Matches by id only, so any record with the same id removes the entry.
            images.removeIf(it -> it.id().equals(image.id()));
            write(images);
            // The file is deleted only after the list saves; if write throws, it stays.
            file(image).delete();
        }
    }

    private void write(List<Image> images) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Image image : images) {
                array.put(new JSONObject()
                        .put("id", image.id()).put("name", image.name())
                        .put("kind", image.kind()).put("sha256", image.sha256())
                        .put("size", image.size()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // commit() writes synchronously and returns false on failure, which becomes an
        // IOException.
        if (!prefs(context).edit().putString(KEY, array.toString()).commit()) {
            throw new IOException("Cannot save the image list.");
        }
    }

    /**
     * Lowercase hex with two characters per byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
     */
    static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            output[i * 2] = alphabet[value >>> 4];
            output[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(output);
    }

    /**
     * One stored image: id and kind name the file, sha256 is the lowercase hex digest and size is
     * its length in bytes.
     */
    record Image(String id, String name, String kind, String sha256, long size) {
    }
}
