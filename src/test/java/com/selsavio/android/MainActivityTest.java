/*
 * Drives MainActivity under Robolectric through its pages, the mode choice, local import through
 * LocalFilesActivity, the direct-link dialog and cancelling an import. A loopback HttpServer
 * answers every path under /files/ with 65536 zero bytes. For slow.iso it stalls after the first
 * 1024 bytes until the release latch opens, so a test can catch an import midway. Results are
 * checked through prefs, toasts, dialogs and the ImageStore.
 */
package com.selsavio.android;

import static com.selsavio.android.Screen.await;
import static com.selsavio.android.Screen.click;
import static com.selsavio.android.Screen.find;
import static com.selsavio.android.Screen.idle;
import static com.selsavio.android.Screen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Opened by the cancel test and by stop, which frees any handler still stalled.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().endsWith("slow.iso");
            // The full length is announced up front, so the client expects 65536 bytes even while
            // the body stalls.
            exchange.sendResponseHeaders(200, 65536);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(new byte[1024]);
                output.flush();
                // Holds slow.iso after 1 KiB until release counts down.
                if (slow) release.await();
                output.write(new byte[65536 - 1024]);
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw an IOException.
                throw new java.io.IOException(e);
            }
        });
        server.start();
        Screen.space();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Counted down before stop, so a stalled handler returns instead of blocking the shutdown.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void startsOnServicePageAndBackWalksOut() {
        // The app opens on the service page; with no catalog server, Server images shows the
        // connect hint and disables Refresh, and each back press goes one page up until the
        // activity finishes.
        assertTrue(shows(activity, "Start"));
        assertFalse(shows(activity, "Local file"));
        click(activity, "Images");
        click(activity, "Server images");
        assertTrue(shows(activity,
                "No image server is connected. Open a catalog link to connect one."));
        assertFalse(find(activity.getWindow().getDecorView(), "Refresh").isEnabled());
        activity.onBackPressed();
        assertTrue(shows(activity, "Local file"));
        activity.onBackPressed();
        assertTrue(shows(activity, "Start"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modeIsKeptAndShowsItsHelp() {
        // A mode is stored as soon as it is clicked; Use root is offered only in PXE mode.
        click(activity, "HTTP boot");
        assertEquals("http", ImageStore.prefs(activity).getString("mode", ""));
        assertTrue(shows(activity, activity.getString(R.string.http_help)));
        assertFalse(shows(activity, "Use root"));
        click(activity, "PXE");
        assertTrue(shows(activity, "Use root"));
        // A fresh activity shows the PXE help, so the choice survives recreation.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shows(again, activity.getString(R.string.pxe_help)));
    }

    @Test
    public void localImageIsImportedThroughThePicker() throws Exception {
        // Registers the external storage directory with Robolectric, so files written under it can
        // be listed.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        Screen.file("images/linux.iso", new byte[40000]);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A zip holding only readme.txt, which the app rejects with not_ota.
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry("readme.txt"));
        }
        Screen.file("images/notes.zip", zip.toByteArray());

        pick("linux.iso");
        await(() -> "Image imported.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(activity, "linux.iso"));
        assertTrue(shows(activity, Formatter.formatFileSize(activity, 40000) + "  \u00b7  on this device"));

        pick("notes.zip");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.not_ota),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected zip is not listed.
        assertFalse(shows(activity, "notes.zip"));
    }

    /** Opens the picker from the images page, walks app folder → images and picks name. */
    private void pick(String name) throws Exception {
        click(activity, "Images");
        click(activity, "Local file");
        // The picker intent that the activity started for a result is run in a real
        // LocalFilesActivity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        LocalFilesActivity picker = Robolectric.buildActivity(LocalFilesActivity.class, request)
                .setup().get();
        choose(picker, "App folder");
        choose(picker, "images");
        choose(picker, name);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the main activity, and idle then lets the pending work
        // run.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        idle();
    }

    private static void choose(Activity picker, String label) throws Exception {
        ListView list = Screen.all(picker.getWindow().getDecorView(), ListView.class).get(0);
        // Waits until the list contains the label, since the picker may fill it after setup.
        await(() -> list.getAdapter() != null && position(list, label) >= 0);
        list.performItemClick(null, position(list, label), 0);
    }

    private static int position(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) return i;
        }
        // -1 when the label is absent, which keeps await polling.
        return -1;
    }

    @Test
    public void directLinkIsDownloadedListedAndRemoved() throws Exception {
        click(activity, "Images");
        // An ftp address is refused and the dialog stays open, with the error on the address
        // field.
        AlertDialog dialog = linkDialog("ftp://127.0.0.1/a.iso", "");
        assertTrue(dialog.isShowing());
        assertEquals("Enter an http or https address.", fields(dialog).get(0).getError());
        // A name not ending in .zip gets an error on the name field, even with an .iso address.
        dialog = linkDialog(base + "a.iso", "linux.img");
        assertTrue(dialog.isShowing());
        assertEquals("The file must end in .zip.", fields(dialog).get(1).getError().toString());

        // An empty name is accepted, the dialog closes and the download of a.iso starts.
        dialog = linkDialog(base + "a.iso", "");
        assertFalse(dialog.isShowing());
        await(() -> shows(activity, "a.iso"));
        // Remove asks for confirmation; once confirmed, the image is gone from both the list and
        // the store.
        click(activity, "Remove");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shows(activity, "a.iso"));
        assertTrue(new ImageStore(activity).list("iso").isEmpty());
    }

    private AlertDialog linkDialog(String address, String name) {
        click(activity, "Direct link");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fields(dialog).get(0).setText(address);
        fields(dialog).get(1).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static List<EditText> fields(AlertDialog dialog) {
        return Screen.all(dialog.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void runningImportRefusesModeAndLinksAndCanBeCancelled() throws Exception {
        click(activity, "Images");
        // slow.iso stalls, so the import is still running while the rest of the test acts.
        linkDialog(base + "slow.iso", "");
        await(() -> shows(activity, "Cancel"));
        click(activity, "Service");
        find(activity.getWindow().getDecorView(), "PXE").performClick();
        // The PXE click is ignored during the import, and the mode stays "ota".
        assertEquals("ota", ImageStore.prefs(activity).getString("mode", "ota"));
        // A catalog link during the import is refused with server_images_busy.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("selsavio://catalog?server=http://127.0.0.1:1")));
        assertEquals(activity.getString(R.string.server_images_busy),
                ShadowToast.getTextOfLatestToast());

        click(activity, "Images");
        click(activity, "Cancel");
        assertTrue(shows(activity, "Cancelling…"));
        // Releasing the stalled response lets the download reach the cancel check.
        release.countDown();
        await(() -> "Import cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new ImageStore(activity).list("iso").isEmpty());
        // Cancelling leaves no partial file in the images folder.
        assertTrue(new File(activity.getFilesDir(), "images").list().length == 0);
    }
}
