/*
 * Fetches a JSON image catalog from a server and downloads chosen entries into an ImageStore.
 * serverAddress normalizes the user's server text. load reads /api/images below it, keeps iso and
 * zip entries and resolves their URLs against the catalog address. download streams one entry into
 * ImageStore.importStream with its file name, kind, content length and expected SHA-256. Both
 * requests go through connect, which follows redirects itself, checks each target with address and
 * polls the cancellation flag before every request.
 */
package com.selsavio.android;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudImages {
    /**
     * Catalog body limit of 2 MiB, enforced while reading so an oversized response fails before
     * being fully buffered.
     */
    private static final int MAX_CATALOG = 2 * 1024 * 1024;

    private CloudImages() {
    }

    /**
     * Accepts only absolute http or https URIs with a host and no user-info; parse failures and
     * rejected forms both become an IOException with a localized message.
     */
    static URI address(Context context, String text) throws IOException {
        try {
            URI uri = URI.create(text.trim());
            String scheme = uri.getScheme();
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getRawUserInfo() == null) {
                return uri;
            }
        } catch (IllegalArgumentException ignored) {
        }
        throw new IOException(context.getString(R.string.bad_http_address));
    }

    static URI serverAddress(Context context, String text) throws IOException {
        URI server = address(context, text);
        if (server.getRawQuery() != null || server.getRawFragment() != null) {
            throw new IOException(context.getString(R.string.bad_server_address));
        }
        return URI.create(server.toASCIIString().replaceFirst("/+$", ""));
    }

    static List<Entry> load(Context context, URI server) throws IOException {
        URI catalog = URI.create(server.toASCIIString() + "/api/images");
        // The catalog request can never be cancelled.
        HttpURLConnection connection = connect(context, catalog, () -> false);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so a body of exactly 2 MiB is accepted and any read
                // crossing the limit throws.
                if (output.size() + read > MAX_CATALOG) {
                    throw catalogError(context);
                }
                output.write(buffer, 0, read);
            }
            // The body must be a JSON array of objects; a missing title, name, kind or url throws
            // JSONException, reported as the catalog error below.
            JSONArray images = new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
            List<Entry> result = new ArrayList<>();
            for (int i = 0; i < images.length(); ++i) {
                JSONObject image = images.getJSONObject(i);
                String kind = image.getString("kind");
                // Other kinds are skipped rather than failing the whole catalog.
                if (!kind.equals("iso") && !kind.equals("zip")) {
                    continue;
                }
                URI download = catalog.resolve(image.getString("url"));
                // A missing size becomes 0 and a missing sha256 becomes "", which importStream
                // treats as no hash check.
                result.add(new Entry(
                        image.getString("title"), image.getString("name"), kind,
                        image.optLong("size"), address(context, download.toASCIIString()),
                        image.optString("sha256")));
            }
            return result;
        } catch (JSONException | IllegalArgumentException e) {
            throw catalogError(context);
        } finally {
            // Runs on success and failure alike.
            connection.disconnect();
        }
    }

    static void download(Context context, ImageStore store, Entry entry, BooleanSupplier cancelled,
            LongConsumer progress) throws IOException {
        String expectedKind = entry.kind();
        HttpURLConnection connection = connect(context, entry.download(), cancelled);
        try (InputStream input = connection.getInputStream()) {
            // A non-blank catalog name is used; otherwise the last path segment of the final URL
            // after redirects is percent-decoded, falling back to "download.iso" or "download.zip"
            // when it lacks the expected extension.
            String name = entry.name().trim();
            if (name.isEmpty()) {
                String path = connection.getURL().getPath();
                name = Uri.decode(path.substring(path.lastIndexOf('/') + 1));
                if (!name.toLowerCase(Locale.ROOT).endsWith("." + expectedKind)) {
                    name = "download." + expectedKind;
                }
            }
            // Slashes, backslashes and control characters become underscores so the result is a
            // single file name.
            name = name.replaceAll("[/\\\\\\p{Cntrl}]", "_");
            // Content length is -1 when unknown, which passes importStream's space check and skips
            // its size check.
            store.importStream(input, name, expectedKind, connection.getContentLengthLong(),
                    entry.sha256(), cancelled, progress);
        } finally {
            connection.disconnect();
        }
    }

    // Follows redirects by hand so every hop is checked by address().
    private static HttpURLConnection connect(Context context, URI initial, BooleanSupplier cancelled)
            throws IOException {
        URI target = initial;
        // Six requests at most, so five redirects can be followed; a redirect answer to the sixth
        // request ends the loop with too_many_redirects.
        for (int redirects = 0; redirects < 6; ++redirects) {
            if (cancelled.getAsBoolean()) {
                throw new InterruptedIOException();
            }
            HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
            // Automatic redirects are off so every Location is checked by address() below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            // Identity encoding keeps the stream and Content-Length describing the same bytes,
            // which importStream compares.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status;
            try {
                status = connection.getResponseCode();
            } catch (IOException failure) {
                connection.disconnect();
                throw failure;
            }
            // Only 200 is success; any other status, 206 included, is either a redirect or an
            // error.
            if (status == HttpURLConnection.HTTP_OK) {
                return connection;
            }
            // Read before disconnecting, since the header is needed afterwards.
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // HttpURLConnection has no named constants for 307 and 308.
            boolean redirect = status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308;
            if (!redirect || location == null) {
                throw new IOException(context.getString(R.string.download_http_error, status));
            }
            try {
                // Location may be relative, so it is resolved against the current target.
                target = address(context, target.resolve(location).toASCIIString());
            } catch (IllegalArgumentException e) {
                throw new IOException(context.getString(R.string.bad_http_address));
            }
        }
        throw new IOException(context.getString(R.string.too_many_redirects));
    }

    private static IOException catalogError(Context context) {
        return new IOException(context.getString(R.string.bad_catalog));
    }

    /**
     * One catalog item; kind is "iso" or "zip", size is 0 when the catalog omits it and sha256 may
     * be empty.
     */
    record Entry(String title, String name, String kind, long size, URI download, String sha256) {
    }
}
