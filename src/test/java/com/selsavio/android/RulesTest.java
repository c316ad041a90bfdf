package com.selsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.zip.ZipOutputStream;

/**
 * The rules that imports, downloads, the LAN address and the catalog origin rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageStore store = new ImageStore(app);

    private String importError(int size, String name, long expectedSize, String sha256) {
        return assertThrows(IOException.class, () -> store.importStream(new ByteArrayInputStream(
                new byte[size]), name, "iso", expectedSize, sha256, () -> false, n -> { })).getMessage();
    }

    @Test
    public void importsCheckTypeSizeAndHashAndKeepOneCopy() throws Exception {
        Screen.space();
        assertEquals("The file must end in .iso.", importError(40000, "linux.img", 0, ""));
        assertEquals("The file must end in .iso.", importError(32767, "tiny.iso", 0, ""));
        assertEquals("The file ended before its expected size.", importError(40000, "a.iso", 50000, ""));
        assertEquals("The file does not match its SHA-256.", importError(40000, "a.iso", 40000, "00"));
        ImageStore.Image first = store.importStream(new ByteArrayInputStream(new byte[40000]), "a.iso",
                "iso", 40000, "", () -> false, n -> { });
        ImageStore.Image again = store.importStream(new ByteArrayInputStream(new byte[40000]), "b.ISO",
                "iso", 0, first.sha256().toUpperCase(), () -> false, n -> { });
        assertEquals(first, again);
        assertEquals(1, new File(app.getFilesDir(), "images").list().length);
    }

    @Test
    public void downloadsFollowCheckedRedirectsOnly() throws Exception {
        Screen.space();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String location = path.equals("/hop") ? "files/linux.iso" : path.equals("/ftp")
                    ? "ftp://127.0.0.1/linux.iso" : path.equals("/loop") ? "/loop" : null;
            if (location != null) exchange.getResponseHeaders().set("Location", location);
            int code = location != null ? 302 : path.equals("/files/linux.iso") ? 200 : 404;
            exchange.sendResponseHeaders(code, code == 200 ? 40000 : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                if (code == 200) output.write(new byte[40000]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            download(base + "/hop");
            assertEquals("linux.iso", store.list("iso").get(0).name());
            assertEquals("Enter an http or https address.", downloadError(base + "/ftp"));
            assertEquals("Too many redirects.", downloadError(base + "/loop"));
            assertEquals("The server answered with HTTP 404.", downloadError(base + "/gone"));
        } finally {
            server.stop(0);
        }
    }

    private void download(String address) throws IOException {
        CloudImages.download(app, store, new CloudImages.Entry("", "", "iso", 0, URI.create(address), ""),
                () -> false, n -> { });
    }

    private String downloadError(String address) {
        return assertThrows(IOException.class, () -> download(address)).getMessage();
    }

    @Test
    public void lanPrefersEthernetAndSkipsUnreachableAddresses() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).clearAllNetworks();
        Network wifi = Screen.network(1, NetworkCapabilities.TRANSPORT_WIFI, "192.0.2.20/24");
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(wifi));
        Screen.network(3, NetworkCapabilities.TRANSPORT_ETHERNET, "169.254.1.1/16", "192.0.2.30/24");
        Lan.Address lan = Lan.current(app);
        assertEquals("192.0.2.30", lan.ip());
        assertEquals("Ethernet", lan.transport());
    }

    @Test
    public void recordWithoutComponentsPrintsEmptyForm() {
        assertEquals("Lan[]", RecordToString.toStringOf(new Object[0], Lan.class, ""));
    }

    @Test
    public void apkWithoutSigningBlockHasNoOrigin() throws Exception {
        File zip = new File(app.getCacheDir(), "plain.apk");
        new ZipOutputStream(new FileOutputStream(zip)).close();
        assertEquals("", ApkCatalogOrigin.read(zip.getPath()));
        assertEquals("", ApkCatalogOrigin.read(new File(app.getCacheDir(), "missing.apk").getPath()));
    }
}
