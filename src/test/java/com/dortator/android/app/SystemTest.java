/*
 * Exercises the system Weex module's version, update, file and route calls against a JDK
 * HttpServer on a free loopback port. The server answers any path found in served with 200 and its
 * bytes, and any other path with 404, so tests stage a download by filling the map before the
 * call. Each call goes through Pages.call and waits for the first answer. Files are checked under
 * the dortator folder on external storage, where the package was unpacked.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The system module's package and file calls, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * Maps request paths to response bodies. Tests fill it, and the handler reads it on the
     * server's thread.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String base;
    private MainActivity main;
    private WXSDKInstance page;
    private final File root = new File(Environment.getExternalStorageDirectory(), "dortator");

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; otherwise the exact body length is
            // announced.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The server is running before the page opens, so every call in a test can reach it.
        main = Pages.openMain().get();
        page = Pages.page();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test.
        server.stop(0);
    }

    private JSONObject call(String method, String param) throws Exception {
        return Pages.call(page, "system", method, param);
    }

    @Test
    public void getVersionAnswersThePackageJson() throws Exception {
        JSONObject answer = call("getVersion", "{}");
        assertEquals("0000", answer.getString("code"));
        assertEquals("1.7.0+1", answer.getJSONObject("data").getString("version"));

        // Overwriting main/index.json with text that is not JSON turns the next getVersion into
        // error L0011, with error set.
        Files.write(new File(root, "main/index.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        answer = call("getVersion", "{}");
        assertEquals("L0011", answer.getString("code"));
        assertTrue(answer.getBooleanValue("error"));
    }

    /** A zip is unpacked into main/. */
    @Test
    public void updateVersionInstallsAZipIntoMain() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry sits under update/ in the zip but lands as main/index.js, so the archive's
            // top folder is replaced by main.
            out.putNextEntry(new ZipEntry("update/index.js"));
            out.write("// version 2".getBytes(StandardCharsets.UTF_8));
        }
        served.put("/update.zip", zip.toByteArray());
        JSONObject answer = call("updateVersion", "{\"url\":\"" + base + "/update.zip\"}");
        assertEquals("0000", answer.getString("code"));
        assertEquals("升级成功", answer.getString("message"));
        assertEquals("// version 2", new String(Files.readAllBytes(new File(root, "main/index.js").toPath()),
                StandardCharsets.UTF_8));
    }

    /** An apk goes to the installer through the app's FileProvider. */
    @Test
    public void updateVersionHandsAnApkToTheInstaller() throws Exception {
        served.put("/app.apk", new byte[] {1, 2, 3});
        page.callModuleMethod("system", "updateVersion", "{\"url\":\"" + base + "/app.apk\"}", new Pages.Answers());
        // The test waits for the installer intent, not an answer, polling up to 10 s (500 times 20
        // ms).
        Intent installer = null;
        for (int i = 0; i < 500 && installer == null; i++) {
            Thread.sleep(20);
            installer = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The download is saved as root/app.apk and handed out as a content URI under the app's
        // FileProvider authority.
        assertEquals("content://com.dortator.android.app.cn.nxp.weex.framework/root/dortator/app.apk",
                installer.getData().toString());
        assertTrue(new File(root, "app.apk").isFile());
    }

    @Test
    public void updateVersionErrors() throws Exception {
        // Each failure has its own code: an empty URL gives L0022, a non-HTTP scheme L0021, a 404
        // L0023, and a body that is not a zip L0024.
        assertEquals("L0022", call("updateVersion", "{\"url\":\"\"}").getString("code"));
        assertEquals("L0021", call("updateVersion", "{\"url\":\"ftp://127.0.0.1/a.zip\"}").getString("code"));
        assertEquals("L0023", call("updateVersion", "{\"url\":\"" + base + "/missing.zip\"}").getString("code"));
        served.put("/broken.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
        assertEquals("L0024", call("updateVersion", "{\"url\":\"" + base + "/broken.zip\"}").getString("code"));
    }

    /** The update answers its own call, also when the page calls the module again meanwhile. */
    @Test
    public void updateVersionAnswersItsOwnCallback() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // This handler holds the download until the latch opens, so the update is still pending
        // while getVersion runs on the same module.
        server.createContext("/slow.zip", exchange -> {
            try {
                asked.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // No body follows, so the exchange is closed explicitly after the headers.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Pages.Answers update = new Pages.Answers();
        page.callModuleMethod("system", "updateVersion", "{\"url\":\"" + base + "/slow.zip\"}", update);
        assertEquals("0000", call("getVersion", "{}").getString("code"));
        asked.countDown();
        // The delayed 404 reaches the update's own callback, not the getVersion callback that
        // answered in between.
        assertEquals("L0023", JSON.parseObject(update.await(1)).getString("code"));
    }

    @Test
    public void updateFileSavesUnderPathBesideTheLaunchPage() throws Exception {
        served.put("/logo.txt", "logo".getBytes(StandardCharsets.UTF_8));
        // path names a folder under main, beside index.js, and the file keeps the last segment of
        // the URL as its name.
        assertEquals("0000", call("updateFile", "{\"url\":\"" + base + "/logo.txt\",\"path\":\"images\"}").getString("code"));
        File saved = new File(root, "main/images/logo.txt");
        assertEquals("logo", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("L0023", call("updateFile", "{\"url\":\"" + base + "/missing.txt\",\"path\":\"images\"}").getString("code"));
    }

    /** getRoute and getLaunchUrl. */
    @Test
    public void getRouteAndGetLaunchUrlAnswerFullUrls() throws Exception {
        // Both calls report the launch script as a file URL under root.
        String launchUrl = "file://" + root + "/main/index.js";
        assertEquals(launchUrl, call("getLaunchUrl", "{}").getJSONObject("data").getString("url"));
        assertEquals(launchUrl, call("getRoute", "{}").getJSONObject("data").getString("home"));

        // Without route.json, getRoute fails with L0011, the same code as an unreadable version
        // file.
        new File(root, "main/route.json").delete();
        assertEquals("L0011", call("getRoute", "{}").getString("code"));
    }
}
