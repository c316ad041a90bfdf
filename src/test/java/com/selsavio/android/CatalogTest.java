package com.selsavio.android;

import static com.selsavio.android.Screen.await;
import static com.selsavio.android.Screen.click;
import static com.selsavio.android.Screen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;

import com.sun.net.httpserver.HttpServer;

import imageserver.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String address;
    private byte[] rescue = new byte[40000];

    @Before
    public void start() throws Exception {
        Screen.space();
        // A fixed seed gives the same image bytes, and so the same digest, on every run.
        new Random(2).nextBytes(rescue);
        Files.write(folder.getRoot().toPath().resolve("rescue.iso"), rescue);
        // Port 0 lets the system pick a free port, which is then read back into the address.
        server = CatalogServer.start(folder.getRoot(), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static Intent link(String server) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("selsavio://catalog?server=" + server));
    }

    @Test
    public void linkConnectsLoadsRefreshesAndDownloads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link(address)).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The first link to a server asks for confirmation and shows its address.
        assertEquals(address, shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shows(activity, "rescue"));
        assertTrue(shows(activity, "rescue.iso  \u00b7  " + Formatter.formatFileSize(activity, 40000)));
        assertEquals(address, ImageStore.prefs(activity).getString("cloud_server", ""));

        // A file added after loading only appears once Refresh reloads the list.
        Files.write(folder.getRoot().toPath().resolve("second.iso"), new byte[40000]);
        click(activity, "Refresh");
        await(() -> shows(activity, "second"));
        activity.onBackPressed();
        assertTrue(shows(activity, "Local file"));

        ShadowAlertDialog.reset();
        // The same server again loads the list without a new confirmation, as the null dialog
        // shows.
        activity.onNewIntent(link(address));
        await(() -> shows(activity, "rescue"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(activity, "Download");
        await(() -> "Image imported.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(activity, "rescue.iso"));
        // The import counts as complete only if the stored digest equals the digest of the served
        // bytes.
        assertEquals(ImageStore.hex(MessageDigest.getInstance("SHA-256").digest(rescue)),
                new ImageStore(activity).list("iso").get(0).sha256());
    }

    @Test
    public void catalogThatIsNoImageListFailsToLoad() throws Exception {
        HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrong.createContext("/api/images", exchange -> {
            // Answers with "{}", a JSON object rather than a list, declared as 2 bytes.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write("{}".getBytes());
            }
        });
        wrong.start();
        try {
            // commit rather than apply, so the server is stored before the activity reads it.
            ImageStore.prefs(RuntimeEnvironment.getApplication()).edit().putString("cloud_server",
                    "http://127.0.0.1:" + wrong.getAddress().getPort()).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(activity, "Images");
            click(activity, "Server images");
            await(() -> shows(activity,
                    "Could not load the images: The server did not send a valid image list."));
        } finally {
            wrong.stop(0);
        }
    }

    @Test
    public void originInTheApkBindsTheCatalog() throws Exception {
        File apk = folder.newFile("app.apk");
        Files.write(apk.toPath(), signedWithOrigin(address));
        // Points the app's own APK path at the built file, which is where the origin is read from.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Images");
        click(activity, "Server images");
        await(() -> shows(activity, "rescue"));

        // Once bound, a link to another server is refused with a toast.
        activity.onNewIntent(link("http://127.0.0.1:1"));
        assertEquals(activity.getString(R.string.catalog_bound_to_installation),
                ShadowToast.getTextOfLatestToast());
    }

    /** An APK signing block holding the origin pair, an empty central directory and its end. */
    private static byte[] signedWithOrigin(String origin) {
        byte[] value = origin.getBytes();
        int pair = 4 + 2 + value.length;
        ByteBuffer file = ByteBuffer.allocate(8 + 8 + pair + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // Counts the pair's 8-byte length, the pair itself and the closing 8-byte size with the
        // 16-byte magic: 60 for that example, for a 90-byte file of 8+8+28+24+22.
        long blockSize = 8 + pair + 24;
        file.putLong(blockSize).putLong(pair).putInt(0x45505842).putShort((short) value.length).put(value);
        file.putLong(blockSize).put("APK Sig Block 42".getBytes());
        // The central directory offset points just past the block, where the end record starts, so
        // the block sits directly before it.
        int centralDirectory = file.position();
        // The 22-byte ZIP end of central directory record, with zero entries and a zero-length
        // comment.
        file.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(centralDirectory).putShort((short) 0);
        return file.array();
    }
}
