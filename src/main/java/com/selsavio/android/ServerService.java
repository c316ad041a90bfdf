/*
 * Runs a foreground service that, once the "requested" pref is set, waits for a LAN address and
 * then serves the stored images over HTTP from one worker thread, handing each connection and each
 * UDP server loop to a shared thread pool. In OTA mode it lists ZIP images in a JSON manifest. In
 * the other modes it serves ISO images behind an iPXE menu, and PXE mode also binds proxy DHCP on
 * ports 67 and 4011 and TFTP on 69 for the firmware files. Every socket goes into one list so
 * onDestroy can close them and end each blocking loop. Progress is published as a static Status
 * snapshot that the UI reads through status(), together with a log of the last 100 requests, both
 * guarded by the class lock.
 */
package com.selsavio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the stored images on the LAN from the foreground: OTA packages with a manifest, an iPXE
 * menu of the ISO images over HTTP, and in PXE mode a proxy DHCP and a TFTP server beside it.
 * The settings come from ImageStore.prefs, so a restart with a null intent resumes as before.
 */
public final class ServerService extends Service {
    /**
     * The lifecycle stages carried in Status; stageLabel maps each one to the string used as the
     * notification title.
     */
    enum Stage { STOPPED, STARTING, WAITING, RUNNING, ERROR }

    /**
     * An immutable snapshot: url stays empty until HTTP is bound and is cleared after an error,
     * detail carries the waiting or error message, and logs is a copy of the recent request lines.
     */
    record Status(Stage stage, String url, String detail, List<String> logs) {
    }

    /**
     * Used both for binding and in the URLs handed out by the notification, the iPXE script and
     * the DHCP boot file.
     */
    static final int PORT = 8080;
    /**
     * The iPXE binaries that the build copies from Debian's ipxe package into the assets.
     */
    private static final List<String> FIRMWARE = List.of("undionly.kpxe", "ipxe.efi", "snponly.efi");
    private static final String CHANNEL = "server";
    /**
     * Matches one range only; a list such as "bytes=0-9,20-29" does not match and is answered with
     * 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /**
     * Static so the request log outlives a service instance; it is only touched under the
     * ServerService.class lock and is capped at 100 lines by log.
     */
    private static final ArrayDeque<String> logs = new ArrayDeque<>();
    /**
     * Replaced whole under the class lock and read without locking through status(), so volatile
     * makes each new snapshot visible to the UI thread.
     */
    private static volatile Status status = new Status(Stage.STOPPED, "", "", List.of());

    /**
     * Bound and accepted sockets are added here so onDestroy can close them; copy-on-write lets
     * pool threads add and remove entries while onDestroy iterates.
     */
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    /**
     * A cached pool starts a thread for each task that finds none idle, so long keep-alive
     * connections don't hold up new ones.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Set once per instance, so a repeated start command does not start a second server.
     */
    private Thread worker;
    /**
     * Set under the class lock in onDestroy; publish checks it, so the ERROR that follows closing
     * the sockets never overwrites STOPPED.
     */
    private boolean destroyed;
    /**
     * Full URL of the manifest or the iPXE script, set just before RUNNING; volatile because the
     * DHCP and HTTP threads and publish read it.
     */
    private volatile String url = "";

    static Status status() {
        return status;
    }

    static int stageLabel(Stage stage) {
        switch (stage) {
            case STARTING: return R.string.starting;
            case WAITING: return R.string.waiting;
            case RUNNING: return R.string.running;
            case ERROR: return R.string.failed;
            default: return R.string.stopped;
        }
    }

    /**
     * Makes a random path segment from 12 SecureRandom bytes, turned into text by ImageStore.hex.
     */
    static String token() {
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        return ImageStore.hex(bytes);
    }

    /**
     * The service is only started, never bound; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences options = ImageStore.prefs(this);
        // Recreated on every start; the channel must exist before startForeground posts on it.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.channel), NotificationManager.IMPORTANCE_LOW));
        // Goes to the foreground before the "requested" check, so even a start that ends at once
        // has called startForeground.
        startForeground(1, notification(status));
        // Without the "requested" pref the service stops at once, and this also ends a system
        // restart with a null intent.
        if (!options.getBoolean("requested", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start command only refreshes the notification and the return value.
        if (worker == null) {
            worker = new Thread(this::serve, "server");
            worker.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; with autoResume
        // off it stays stopped.
        return options.getBoolean("autoResume", true) ? START_STICKY : START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // The flag and the STOPPED status change together under the lock that publish takes, so a
        // publish in flight cannot slip a stale stage in after them; the logs are kept.
        synchronized (ServerService.class) {
            destroyed = true;
            status = new Status(Stage.STOPPED, "", "", status.logs());
        }
        // Interrupting wakes serve from its 3-second LAN wait, which then returns.
        if (worker != null) worker.interrupt();
        // Closing the sockets makes accept and receive throw, which ends the HTTP, DHCP and TFTP
        // loops; the ERROR that serve then publishes is dropped because destroyed is set.
        for (Closeable socket : sockets) close(socket);
        // shutdownNow interrupts pool threads; their sockets were already closed just above.
        workers.shutdownNow();
        super.onDestroy();
    }

    private void serve() {
        SharedPreferences options = ImageStore.prefs(this);
        String mode = options.getString("mode", "ota");
        // Any mode other than "http" or "pxe", including an unknown one, serves OTA packages.
        boolean ota = !"http".equals(mode) && !"pxe".equals(mode);
        publish(Stage.STARTING, "");
        Lan.Address lan;
        // Polls every 3 seconds until Lan.current finds an address, republishing WAITING on each
        // turn.
        while ((lan = Lan.current(this)) == null) {
            publish(Stage.WAITING, getString(R.string.no_lan));
            try {
                Thread.sleep(3000);
            } catch (InterruptedException stopped) {
                return;
            }
        }
        try {
            // The LAN address only goes into the URLs and into the DHCP replies as the server
            // address; every socket binds the wildcard address.
            InetAddress self = InetAddress.getByName(lan.ip());
            if ("pxe".equals(mode)) {
                // With useRoot the lowered port limit has to be in place before the binds below;
                // if it fails, start ends with ERROR.
                if (options.getBoolean("useRoot", false)) allowLowPorts();
                // Proxy DHCP listens on 67 for broadcasts and on 4011, the PXE boot server port,
                // using the same handler.
                for (int port : new int[]{67, 4011}) {
                    DatagramSocket dhcp = bind(new DatagramSocket(null), port);
                    workers.execute(() -> answerDhcp(dhcp, self));
                }
                // TFTP hands out the iPXE binaries that the DHCP replies name as boot files.
                DatagramSocket tftp = bind(new DatagramSocket(null), 69);
                workers.execute(() -> answerTftp(tftp));
            }
            // HTTP binds last, so in PXE mode a failed UDP bind stops the start before any URL is
            // published.
            ServerSocket http = bind(new ServerSocket(), PORT);
            // Requests must begin with "/<token>/"; a token "abc" gives the prefix "/abc/".
            String prefix = "/" + options.getString("token", "") + "/";
            url = "http://" + lan.ip() + ":" + PORT + prefix + (ota ? "manifest.json" : "boot.ipxe");
            publish(Stage.RUNNING, "");
            // Loops until accept throws, which happens once onDestroy closes the socket.
            while (true) {
                Socket client = http.accept();
                workers.execute(() -> answerHttp(client, prefix, ota));
            }
        } catch (IOException | RuntimeException e) {
            // Clearing url makes the notification show the error detail instead of an address that
            // no longer answers.
            url = "";
            // valueOf turns a null message into "null" rather than failing.
            publish(Stage.ERROR, String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Asks su to let unprivileged processes bind ports from 67 up, which DHCP and TFTP need.
     */
    private void allowLowPorts() throws IOException {
        try {
            // Writes 67 into the kernel setting for the lowest port an unprivileged process may
            // bind, so 67, 69 and 4011 all become bindable; this needs an su binary.
            Process su = new ProcessBuilder("su", "-c",
                    "echo 67 > /proc/sys/net/ipv4/ip_unprivileged_port_start").start();
            // Only exit code 0 counts; a non-zero code, a missing su or an interrupt all fall
            // through to root_missing.
            if (su.waitFor() == 0) return;
        } catch (IOException | InterruptedException ignored) {
        }
        throw new IOException(getString(R.string.root_missing));
    }

    private <T extends Closeable> T bind(T socket, int port) throws IOException {
        // Registered before binding, so onDestroy also closes it when the bind fails.
        sockets.add(socket);
        // Port only, so the socket listens on every local address.
        InetSocketAddress any = new InetSocketAddress(port);
        try {
            // Both socket kinds arrive unbound; broadcast is enabled on the UDP ones so answerDhcp
            // can send to 255.255.255.255.
            if (socket instanceof ServerSocket) {
                ((ServerSocket) socket).bind(any);
            } else {
                ((DatagramSocket) socket).setBroadcast(true);
                ((DatagramSocket) socket).bind(any);
            }
        } catch (BindException e) {
            // Android refuses ports below 1024 to an app without root.
            boolean denied = String.valueOf(e.getMessage()).contains("denied");
            // A message containing "denied" means the port needs privilege; any other
            // BindException is reported as the port being in use.
            throw new IOException(denied ? getString(R.string.root_needed)
                    : getString(R.string.port_busy, port));
        }
        return socket;
    }

    /**
     * One request a turn; HTTP/1.1 connections stay open for the next one, as iPXE's SAN boot
     * reads an image by many ranges.
     */
    private void answerHttp(Socket client, String prefix, boolean ota) {
        // Listed so onDestroy can close a connection blocked in a read; it is removed again in
        // finally.
        sockets.add(client);
        try (Socket connection = client) {
            // An idle keep-alive connection times out after 30 seconds with an IOException, which
            // closes it quietly.
            connection.setSoTimeout(30000);
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = connection.getOutputStream();
            String line;
            // An empty line or the end of the stream ends the connection, and so does a blank line
            // where a request line should be.
            while (!(line = readLine(input)).isEmpty()) {
                String[] request = line.split(" ");
                // Case-insensitive, so "range" and "Range" both find the header; a repeated header
                // keeps its last value, and lines with no colon or a leading colon are skipped.
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                String header;
                while (!(header = readLine(input)).isEmpty()) {
                    int colon = header.indexOf(':');
                    if (colon > 0) headers.put(header.substring(0, colon), header.substring(colon + 1).trim());
                }
                // Only a three-part HTTP/1.1 request line without "Connection: close" keeps the
                // connection; HTTP/1.0 clients get one response.
                boolean keep = request.length == 3 && request[2].equals("HTTP/1.1")
                        && !"close".equalsIgnoreCase(headers.get("Connection"));
                String path = request.length > 1 ? request[1] : "";
                // With prefix "/abc/", "GET /abc/a1.iso HTTP/1.1" gives the name "a1.iso"; a path
                // outside the prefix gives "", which matches no file.
                String name = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
                int code = respond(output, request[0], name, headers.get("Range"), ota, keep);
                // Logged after the response; "…" stands for a path outside the prefix.
                log(request[0] + " /" + (name.isEmpty() ? "…" : name) + " " + code + " "
                        + connection.getInetAddress().getHostAddress());
                // An IOException thrown by respond skips this and closes the connection through
                // the catch.
                if (!keep) break;
            }
        } catch (IOException ignored) {
        } finally {
            sockets.remove(client);
        }
    }

    private int respond(OutputStream output, String method, String name, String range, boolean ota,
            boolean keep) throws IOException {
        // HEAD takes the same path as GET and gets the same headers without the body.
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            return send(output, 405, "text/plain", new byte[0], head, keep);
        }
        // A fresh store on each request, so images added or removed since start are served at
        // once.
        ImageStore store = new ImageStore(this);
        // OTA mode serves only ZIP images and the other modes only ISO images, matched as
        // "<id>.zip" or "<id>.iso".
        String kind = ota ? "zip" : "iso";
        if (ota && name.equals("manifest.json")) {
            return send(output, 200, "application/json", manifest(store), head, keep);
        }
        if (!ota && name.equals("boot.ipxe")) {
            return send(output, 200, "text/plain", script(store), head, keep);
        }
        // Only FIRMWARE names after "boot/" are read from the assets; any other name falls through
        // to the image search.
        if (!ota && name.startsWith("boot/") && FIRMWARE.contains(name.substring(5))) {
            return send(output, 200, "application/octet-stream", firmware(name.substring(5)), head, keep);
        }
        // Linear search; the first image whose "<id>.<kind>" equals the name is streamed with
        // range support.
        for (ImageStore.Image image : store.list(kind)) {
            if (name.equals(image.id() + "." + kind)) {
                return sendFile(output, store.file(image), range, head, keep);
            }
        }
        return send(output, 404, "text/plain", new byte[0], head, keep);
    }

    private byte[] manifest(ImageStore store) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (ImageStore.Image image : store.list("zip")) {
                // The url is relative, "<id>.zip", so it resolves beside the manifest under the
                // same token prefix.
                array.put(new JSONObject().put("id", image.id()).put("name", image.name())
                        .put("size", image.size()).put("sha256", image.sha256())
                        .put("url", image.id() + ".zip"));
            }
        } catch (JSONException e) {
            // A JSON failure becomes an IOException, which closes the HTTP connection without a
            // response.
            throw new IOException(e);
        }
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An iPXE menu with one item a stored ISO; the chosen one is booted from its URL by sanboot.
     */
    private byte[] script(ImageStore store) {
        StringBuilder menu = new StringBuilder("#!ipxe\nmenu " + getString(R.string.app_name) + "\n");
        StringBuilder targets = new StringBuilder();
        // The field is read rather than rebuilt; serve sets it before accepting any connection.
        String base = url.replace("boot.ipxe", "");
        // For an image with id "a1" named "Rescue", this adds "item a1 Rescue" to the menu, and
        // the label ":a1" followed by "sanboot <base>a1.iso" to the targets.
        for (ImageStore.Image image : store.list("iso")) {
            menu.append("item ").append(image.id()).append(' ').append(image.name()).append('\n');
            targets.append(':').append(image.id()).append("\nsanboot ").append(base)
                    .append(image.id()).append(".iso\n");
        }
        // choose stores the picked id in ${image} and goto jumps to its label; "|| exit" leaves
        // iPXE when choose fails. The targets come after so the menu lines run first.
        menu.append("choose image || exit\ngoto ${image}\n").append(targets);
        return menu.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] firmware(String name) throws IOException {
        // Read whole on every request; a missing asset throws an IOException.
        try (InputStream input = getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    private int send(OutputStream output, int code, String type, byte[] body, boolean head,
            boolean keep) throws IOException {
        // Content-Length is the body length even for HEAD, so HEAD reports what GET would send.
        output.write(headers(code, type, body.length, "", keep));
        if (!head) output.write(body);
        // Flushed on each response because the connection may stay open for the next request.
        output.flush();
        return code;
    }

    /**
     * Answers one "bytes=first-last" range, or "bytes=-suffix", with 206; no range sends it all.
     */
    private int sendFile(OutputStream output, File file, String range, boolean head,
            boolean keep) throws IOException {
        try (RandomAccessFile image = new RandomAccessFile(file, "r")) {
            // For a 1000-byte file the defaults cover 0-999 and answer 200.
            long size = image.length();
            long first = 0;
            long last = size - 1;
            int code = 200;
            String extra = "Accept-Ranges: bytes\r\n";
            if (range != null) {
                Matcher match = RANGE.matcher(range.trim());
                // A range with both numbers empty, "bytes=-", is invalid.
                boolean valid = match.matches() && !(match.group(1) + match.group(2)).isEmpty();
                if (valid && match.group(1).isEmpty()) {
                    // Suffix form: "bytes=-300" on 1000 bytes starts at 700 and ends at 999; a
                    // suffix longer than the file starts at 0.
                    first = Math.max(0, size - Long.parseLong(match.group(2)));
                } else if (valid) {
                    first = Long.parseLong(match.group(1));
                    if (!match.group(2).isEmpty()) last = Math.min(last, Long.parseLong(match.group(2)));
                }
                // "bytes=2000-" on 1000 bytes gives first 2000 > last 999 and gets 416 with the
                // full size; an empty file has last -1, so any range on it gets 416.
                if (!valid || first > last) {
                    output.write(headers(416, "text/plain", 0, "Content-Range: bytes */" + size + "\r\n", keep));
                    output.flush();
                    return 416;
                }
                code = 206;
                extra += "Content-Range: bytes " + first + "-" + last + "/" + size + "\r\n";
            }
            // The length is the inclusive span last - first + 1, which is 100 bytes for 100-199.
            output.write(headers(code, "application/octet-stream", last - first + 1, extra, keep));
            if (!head) {
                // 256 KiB per read; the int cast holds because each chunk is at most the buffer
                // length.
                byte[] buffer = new byte[256 * 1024];
                image.seek(first);
                for (long left = last - first + 1; left > 0; ) {
                    int read = image.read(buffer, 0, (int) Math.min(buffer.length, left));
                    // A file cut short while streaming ends the connection, since the headers
                    // already promised the length.
                    if (read < 0) throw new IOException("The image file got shorter.");
                    output.write(buffer, 0, read);
                    left -= read;
                }
            }
            output.flush();
            return code;
        }
    }

    private static byte[] headers(int code, String type, long length, String extra, boolean keep) {
        // Any code not named here is labelled "Method Not Allowed", and only 405 reaches that
        // branch.
        String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 404
                ? "Not Found" : code == 416 ? "Range Not Satisfiable" : "Method Not Allowed";
        // The Connection header mirrors keep, telling the client whether answerHttp will read
        // another request.
        return ("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + length + "\r\n" + extra + "Connection: "
                + (keep ? "keep-alive" : "close") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a line up to LF without its CR; an empty string at the end of the stream.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int next;
        // A CR is dropped wherever it appears in the line, not only before LF.
        while ((next = input.read()) != -1 && next != '\n') {
            // Throws once the line holds more than 8192 bytes and another byte arrives, which ends
            // the connection.
            if (line.size() > 8192) throw new IOException("Header line too long.");
            if (next != '\r') line.write(next);
        }
        // ISO-8859-1 maps each byte to one char, so any header bytes decode without error.
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    /**
     * Proxy DHCP: answers PXE clients' DISCOVER and REQUEST with a boot file and this device as
     * next server, leaving the address to the LAN's own DHCP server.
     */
    private void answerDhcp(DatagramSocket socket, InetAddress self) {
        // Reused for every packet; parsing ends before the next receive overwrites it.
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // A packet shorter than 240 bytes or without the DHCP magic cookie yields no
                // options, so the type check below drops it.
                Map<Integer, byte[]> options = dhcpOptions(buffer, packet.getLength());
                byte[] type = options.get(53);
                String vendor = new String(options.getOrDefault(60, new byte[0]), StandardCharsets.US_ASCII);
                // Answers only client requests (op 1) of type DISCOVER (1) or REQUEST (3) whose
                // vendor class (option 60) starts with "PXEClient"; everything else is left to the
                // LAN's DHCP server.
                if (buffer[0] != 1 || type == null || (type[0] != 1 && type[0] != 3)
                        || !vendor.startsWith("PXEClient")) {
                    continue;
                }
                byte[] arch = options.get(93);
                // A user class (option 77) containing "iPXE" gets the HTTP script URL as its boot
                // file; other clients get a binary chosen by the client architecture (option 93):
                // undionly.kpxe when it is absent or two zero bytes, ipxe.efi otherwise.
                String file = new String(options.getOrDefault(77, new byte[0]),
                        StandardCharsets.US_ASCII).contains("iPXE") ? url
                        : arch == null || (arch[0] == 0 && arch[1] == 0) ? "undionly.kpxe" : "ipxe.efi";
                // 548 bytes leaves room for the fixed header and the options; only the part
                // written is sent.
                ByteBuffer reply = ByteBuffer.allocate(548);
                // op, htype, hlen, hops, xid, secs and flags, then ciaddr, yiaddr (none), siaddr,
                // giaddr and chaddr.
                reply.put((byte) 2).put(buffer, 1, 2).put((byte) 0).put(buffer, 4, 4).putShort((short) 0);
                reply.put(buffer, 10, 2).putInt(0).putInt(0).put(self.getAddress()).put(buffer, 24, 20);
                // The boot file name field starts at byte 108; the server name field before it
                // stays zero.
                reply.position(108);
                // Cut to 127 bytes, so a zero byte always ends the 128-byte field.
                reply.put(file.getBytes(StandardCharsets.US_ASCII), 0, Math.min(file.length(), 127));
                reply.position(236);
                // The reply type is OFFER (2) for a DISCOVER and ACK (5) for a REQUEST, followed
                // by the server identifier (option 54) set to this device.
                reply.putInt(0x63825363).put(new byte[]{53, 1, (byte) (type[0] == 1 ? 2 : 5), 54, 4});
                // Option 60 echoes "PXEClient", whose 9 bytes give the length.
                reply.put(self.getAddress()).put((byte) 60).put((byte) 9).put("PXEClient".getBytes(StandardCharsets.US_ASCII));
                // Tells PXE firmware to take the file name as it is, without boot server discovery.
                reply.put(new byte[]{43, 3, 6, 1, 8});
                // The client machine identifier (option 97) is echoed when present.
                byte[] uuid = options.get(97);
                if (uuid != null) reply.put((byte) 97).put((byte) uuid.length).put(uuid);
                reply.put((byte) 255);
                InetAddress to = packet.getAddress();
                boolean broadcast = to.isAnyLocalAddress();
                // reply.position() sends only the bytes written, not all 548.
                socket.send(new DatagramPacket(reply.array(), reply.position(),
                        broadcast ? InetAddress.getByName("255.255.255.255") : to,
                        broadcast ? 68 : packet.getPort()));
                log("DHCP " + (type[0] == 1 ? "offer " : "ack ") + file + " " + mac(buffer));
            } catch (IOException | RuntimeException e) {
                // A malformed packet is dropped; a closed socket ends the loop.
            }
        }
    }

    private static Map<Integer, byte[]> dhcpOptions(byte[] packet, int length) {
        Map<Integer, byte[]> options = new TreeMap<>();
        // Options start after the 236-byte fixed header and the 4-byte cookie at offset 236.
        if (length < 240 || ByteBuffer.wrap(packet, 236, 4).getInt() != 0x63825363) return options;
        // Walks type-length-value entries until the end option 255, or until fewer than two bytes
        // remain.
        for (int i = 240; i + 1 < length && (packet[i] & 0xff) != 255; ) {
            int code = packet[i] & 0xff;
            // The pad option 0 has no length byte.
            if (code == 0) {
                i++;
                continue;
            }
            int size = packet[i + 1] & 0xff;
            // A length running past the packet is cut to the bytes left, and a repeated code keeps
            // the last value; the bytes 53,1,3 store {53: [3]} and move i on by 3.
            byte[] value = new byte[Math.min(size, length - i - 2)];
            System.arraycopy(packet, i + 2, value, 0, value.length);
            options.put(code, value);
            i += 2 + size;
        }
        return options;
    }

    private static String mac(byte[] packet) {
        List<String> parts = new ArrayList<>();
        // hlen at byte 2 gives the hardware address length, capped at the 16-byte chaddr field at
        // offset 28; hlen 6 gives six pairs such as "aa:bb:cc:dd:ee:ff".
        for (int i = 0; i < Math.min(packet[2] & 0xff, 16); i++) {
            parts.add(String.format(Locale.ROOT, "%02x", packet[28 + i]));
        }
        return String.join(":", parts);
    }

    /**
     * TFTP read requests for the iPXE binaries, each answered from a socket of its own with the
     * blksize and tsize options that firmware sends.
     */
    private void answerTftp(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Only read requests (opcode 1) are handled; writes and stray packets are ignored.
                if (packet.getLength() < 4 || buffer[0] != 0 || buffer[1] != 1) continue;
                // The String copies the bytes, so the buffer can be reused while sendTftp runs;
                // the fields are file name, mode, then option and value pairs.
                String[] fields = new String(buffer, 2, packet.getLength() - 2,
                        StandardCharsets.US_ASCII).split("\0");
                InetSocketAddress client = (InetSocketAddress) packet.getSocketAddress();
                // Each transfer runs on its own thread, so a slow client does not hold up other
                // requests.
                workers.execute(() -> sendTftp(client, fields));
            } catch (IOException | RuntimeException e) {
                // A closed socket ends the loop.
            }
        }
    }

    private void sendTftp(InetSocketAddress client, String[] fields) {
        // A new socket on a free port serves as the transfer's own endpoint, which the client
        // answers; try-with-resources closes it when the transfer ends.
        try (DatagramSocket socket = new DatagramSocket()) {
            sockets.add(socket);
            // deliver resends after each 1-second timeout.
            socket.setSoTimeout(1000);
            // A leading "/" is stripped, so "/ipxe.efi" and "ipxe.efi" both match.
            String name = fields[0].startsWith("/") ? fields[0].substring(1) : fields[0];
            if (!FIRMWARE.contains(name)) {
                // TFTP ERROR (opcode 5) with error code 1 and its message.
                byte[] error = ("\0\5\0\1File not found\0").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(error, error.length, client));
                log("TFTP " + name + " not found " + client.getAddress().getHostAddress());
                return;
            }
            byte[] file = firmware(name);
            int blockSize = 512;
            StringBuilder accepted = new StringBuilder();
            // Options start at index 2, after name and mode; unknown options are skipped and not
            // acknowledged.
            for (int i = 2; i + 1 < fields.length; i += 2) {
                String option = fields[i].toLowerCase(Locale.ROOT);
                if (option.equals("blksize")) {
                    // Clamped to 8..1468, so a request for 65464 gets 1468; a non-numeric value
                    // throws and the transfer ends silently.
                    blockSize = Math.max(8, Math.min(1468, Integer.parseInt(fields[i + 1])));
                    accepted.append("blksize\0").append(blockSize).append('\0');
                } else if (option.equals("tsize")) {
                    // tsize is answered with the real file length, whatever the client sent.
                    accepted.append("tsize\0").append(file.length).append('\0');
                }
            }
            // If any option was accepted, an OACK (opcode 6) goes first and must be acknowledged
            // as block 0; without options the data starts at once.
            if (accepted.length() > 0 && !deliver(socket, client,
                    ("\0\6" + accepted).getBytes(StandardCharsets.US_ASCII), 0)) {
                return;
            }
            // Block n carries the bytes from (n-1)*blockSize on, and a block shorter than
            // blockSize ends the transfer; a 1024-byte file at 512 needs blocks 1 and 2 plus an
            // empty block 3.
            for (int block = 1; ; block++) {
                int start = (block - 1) * blockSize;
                // Max keeps the size at 0 for that empty closing block.
                int size = Math.max(0, Math.min(blockSize, file.length - start));
                ByteBuffer data = ByteBuffer.allocate(4 + size).putShort((short) 3).putShort((short) block);
                data.put(file, start, size);
                if (!deliver(socket, client, data.array(), block)) return;
                if (size < blockSize) break;
            }
            // Logged only after every block was acknowledged.
            log("TFTP " + name + " " + client.getAddress().getHostAddress());
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Sends one packet until the client acknowledges its block, at most five times.
     */
    private static boolean deliver(DatagramSocket socket, InetSocketAddress client, byte[] packet,
            int block) throws IOException {
        // Large enough for any TFTP packet with the default 512-byte block.
        byte[] ack = new byte[516];
        for (int attempt = 0; attempt < 5; attempt++) {
            socket.send(new DatagramPacket(packet, packet.length, client));
            try {
                // Keeps reading until the matching ACK or an ERROR arrives; other packets do not
                // cause a resend, only a timeout does.
                while (true) {
                    DatagramPacket answer = new DatagramPacket(ack, ack.length);
                    socket.receive(answer);
                    // An ERROR from the client abandons the transfer.
                    if (answer.getLength() >= 4 && ack[1] == 5) return false;
                    // An ACK (opcode 4) counts only if it carries the same block number, compared
                    // as 16 bits.
                    if (answer.getLength() >= 4 && ack[1] == 4
                            && ByteBuffer.wrap(ack, 2, 2).getShort() == (short) block) {
                        return true;
                    }
                }
            } catch (SocketTimeoutException resend) {
                // Sent again on the next turn.
            }
        }
        // Five timeouts in a row abandon the transfer.
        return false;
    }

    private void publish(Stage stage, String detail) {
        Status now;
        synchronized (ServerService.class) {
            // After onDestroy nothing may replace the STOPPED status or repost the notification.
            if (destroyed) return;
            now = new Status(stage, url, detail, status.logs());
            status = now;
        }
        // Posted outside the lock, using the snapshot taken inside it.
        getSystemService(NotificationManager.class).notify(1, notification(now));
    }

    private void log(String line) {
        synchronized (ServerService.class) {
            logs.addLast(line);
            // Keeps only the newest 100 lines.
            if (logs.size() > 100) logs.removeFirst();
            Status now = status;
            // Copied so the snapshot's list stays fixed while the deque changes; stage, url and
            // detail are kept, and the notification is not redrawn.
            status = new Status(now.stage(), now.url(), now.detail(), List.copyOf(logs));
        }
    }

    private Notification notification(Status now) {
        // The text is the URL once serving and the waiting or error detail otherwise; tapping the
        // notification opens MainActivity.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_service)
                .setContentTitle(getString(stageLabel(now.stage())))
                .setContentText(now.url().isEmpty() ? now.detail() : now.url())
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private static void close(Closeable socket) {
        try {
            // Close errors are ignored, so one failing socket does not stop onDestroy from closing
            // the rest.
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
