package com.selsavio.android;

import static com.selsavio.android.Screen.await;
import static com.selsavio.android.Screen.click;
import static com.selsavio.android.Screen.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ServiceController<ServerService> service;
    private int code;

    @Before
    public void network() {
        Screen.space();
        Screen.lan();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    private ImageStore.Image add(String name, byte[] content) throws IOException {
        return new ImageStore(app).importFile(Screen.file(name, content), () -> false, n -> { });
    }

    /** Chooses the mode and taps Start, then runs the service that MainActivity asked for. */
    private void start(String mode) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, mode);
        click(activity, "Start");
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
        await(() -> ServerService.status().stage().compareTo(ServerService.Stage.STARTING) > 0);
        Screen.idle();
    }

    /** A request to this machine with the path of the service's url and the given suffix. */
    private byte[] get(String path, String range) throws IOException {
        URL url = new URL("http://127.0.0.1:8080" + URI.create(ServerService.status().url())
                .getPath().replaceFirst("[^/]*$", "") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        code = connection.getResponseCode();
        try (InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return input == null ? new byte[0] : input.readAllBytes();
        }
    }

    private String clipboard() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
                .getText().toString();
    }

    @Test
    public void otaServesManifestAndPackagesUntilStopped() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry("payload.bin"));
            entries.write(new byte[100]);
        }
        ImageStore.Image image = add("update.zip", zip.toByteArray());
        start("OTA");
        String url = "http://192.0.2.10:8080/" + ImageStore.prefs(app).getString("token", "")
                + "/manifest.json";
        assertEquals(url, ServerService.status().url());
        assertTrue(shows(activity, url));
        assertTrue(shows(activity, "Running"));

        JSONObject entry = new JSONArray(new String(get("manifest.json", null),
                StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals("update.zip", entry.getString("name"));
        assertEquals(image.sha256(), entry.getString("sha256"));
        assertArrayEquals(zip.toByteArray(), get(entry.getString("url"), null));
        List<String> logs = ServerService.status().logs();
        assertTrue(logs.get(logs.size() - 1).startsWith("GET /" + image.id() + ".zip 200"));

        click(activity, "Images");
        assertFalse(shows(activity, "Remove"));
        click(activity, "Copy");
        assertEquals(url.replace("manifest.json", image.id() + ".zip"), clipboard());

        click(activity, "Service");
        click(activity, "Stop");
        assertFalse(ImageStore.prefs(app).getBoolean("requested", true));
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        service = null;
        assertEquals(ServerService.Stage.STOPPED, ServerService.status().stage());
        Screen.idle();
        assertTrue(shows(activity, "Stopped"));
    }

    @Test
    public void httpBootServesMenuRangesAndFirmware() throws Exception {
        byte[] iso = new byte[40000];
        new Random(1).nextBytes(iso);
        ImageStore.Image image = add("linux.iso", iso);
        start("HTTP boot");
        String url = ServerService.status().url();
        String script = new String(get("boot.ipxe", null), StandardCharsets.UTF_8);
        assertTrue(script, script.contains("item " + image.id() + " linux.iso"));
        assertTrue(script, script.contains("sanboot " + url.replace("boot.ipxe", image.id() + ".iso")));

        assertArrayEquals(Arrays.copyOfRange(iso, 100, 200), get(image.id() + ".iso", "bytes=100-199"));
        assertEquals(206, code);
        assertArrayEquals(Arrays.copyOfRange(iso, 39900, 40000), get(image.id() + ".iso", "bytes=-100"));
        get(image.id() + ".iso", "bytes=40000-");
        assertEquals(416, code);
        assertArrayEquals(Files.readAllBytes(Paths.get("/usr/lib/ipxe/ipxe.efi")), get("boot/ipxe.efi", null));
        get("../wrong/boot.ipxe", null);
        assertEquals(404, code);

        click(activity, "Copy");
        assertEquals(url, clipboard());
        click(activity, "Copy EFI link");
        assertEquals(url.replace("boot.ipxe", "boot/ipxe.efi"), clipboard());
        click(activity, "Copy ESXi boot options");
        assertEquals("networkBootProtocol = \"httpv4\"\nnetworkBootUri = \""
                + url.replace("boot.ipxe", "boot/snponly.efi") + "\"", clipboard());
        click(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void waitsWithoutLanAndFailsOnBusyPort() throws Exception {
        add("linux.iso", new byte[40000]);
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        start("HTTP boot");
        assertEquals(ServerService.Stage.WAITING, ServerService.status().stage());
        assertEquals("No Ethernet or Wi-Fi network", ServerService.status().detail());
        service.destroy();

        Screen.lan();
        try (ServerSocket taken = new ServerSocket(8080)) {
            click(activity, "Stop");
            start("HTTP boot");
            assertEquals(ServerService.Stage.ERROR, ServerService.status().stage());
            assertTrue(shows(activity, "Port 8080 is already in use."));
            assertTrue(shows(activity, "Failed"));
        }
    }

    @Test
    public void pxeOffersBootFilesAndServesThemOverTftp() throws Exception {
        add("linux.iso", new byte[40000]);
        start("PXE");
        ByteBuffer bios = dhcp("PXEClient:Arch:00000", new byte[]{0, 0}, null);
        assertEquals(0x12345678, bios.getInt(4));
        assertEquals(0, bios.getInt(16));
        assertEquals("192.0.2.10", InetAddress.getByAddress(Arrays.copyOfRange(bios.array(), 20, 24))
                .getHostAddress());
        assertEquals("undionly.kpxe", bootFile(bios));
        assertEquals("ipxe.efi", bootFile(dhcp("PXEClient:Arch:00007", new byte[]{0, 7}, null)));
        assertEquals(ServerService.status().url(),
                bootFile(dhcp("PXEClient:Arch:00007", new byte[]{0, 7}, "iPXE")));
        assertNull(dhcp("MSFT 5.0", null, null));

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            send(socket, 69, "\0\1undionly.kpxe\0octet\0blksize\0001024\0");
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            socket.receive(packet);
            assertEquals(6, packet.getData()[1]);
            for (int block = 0; ; block++) {
                byte[] ack = {0, 4, (byte) (block >> 8), (byte) block};
                socket.send(new DatagramPacket(ack, 4, packet.getSocketAddress()));
                if (block > 0 && packet.getLength() < 4 + 1024) break;
                socket.receive(packet);
                assertEquals(3, packet.getData()[1]);
                file.write(packet.getData(), 4, packet.getLength() - 4);
            }
            assertArrayEquals(Files.readAllBytes(Paths.get("/usr/lib/ipxe/undionly.kpxe")),
                    file.toByteArray());

            send(socket, 69, "\0\1missing.efi\0octet\0");
            socket.receive(packet);
            assertEquals(5, packet.getData()[1]);
        }
    }

    private static void send(DatagramSocket socket, int port, String packet) throws IOException {
        byte[] bytes = packet.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    /** Sends a DHCP DISCOVER to port 67 and returns the answer, or null when none comes. */
    private static ByteBuffer dhcp(String vendor, byte[] arch, String userClass) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(400);
        packet.put(new byte[]{1, 1, 6, 0}).putInt(0x12345678).position(28);
        packet.put(new byte[]{2, 0, 0, 0, 0, 1}).position(236);
        packet.putInt(0x63825363).put(new byte[]{53, 1, 1, 60, (byte) vendor.length()}).put(vendor.getBytes());
        if (arch != null) packet.put(new byte[]{93, 2}).put(arch);
        if (userClass != null) packet.put(new byte[]{77, 4}).put(userClass.getBytes());
        packet.put((byte) 255);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            send(socket, 67, new String(packet.array(), 0, packet.position(), StandardCharsets.ISO_8859_1));
            DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
            socket.receive(answer);
            return ByteBuffer.wrap(Arrays.copyOf(answer.getData(), answer.getLength()));
        } catch (SocketTimeoutException none) {
            return null;
        }
    }

    private static String bootFile(ByteBuffer reply) {
        return new String(reply.array(), 108, 128, StandardCharsets.US_ASCII).replaceFirst("\0.*", "");
    }
}
