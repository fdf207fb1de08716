/*
 * Drives the MonsterUpdate plugin through the bridge as the page does, against a local HTTP server
 * on a free port. The server answers version.json with a fixed manifest and .apk paths with files
 * from target/test-apk; every other path gets an empty 204. Each test starts a fresh app with
 * install permission off, sends calls with page.call, and reads failures by their error code.
 * Files land in the update folder under the cache dir, which the tests inspect directly.
 */
package ru.zenderex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import ru.garvara.app.AppPage;

@RunWith(RobolectricTestRunner.class)
public class MonsterUpdatePluginTest {
  /**
   * Counts every request the server receives, so a test can tell whether a repeated download went
   * back to the network.
   */
  private final AtomicInteger hits = new AtomicInteger();
  private HttpServer server;
  private String base;
  private AppPage page;
  private File dir;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, and base is then built from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.incrementAndGet();
      // Strips the leading slash, e.g. "/update.apk" becomes "update.apk".
      String name = exchange.getRequestURI().getPath().substring(1);
      byte[] body = name.equals("version.json") ? "{\"versionCode\":2}".getBytes() : null;
      if (name.endsWith(".apk")) body = Files.readAllBytes(Paths.get("target/test-apk", name));
      // A length of -1 sends no body, so unknown paths such as missing.json get a 204, which the
      // manifest and download tests expect to be reported as network errors.
      exchange.sendResponseHeaders(body == null ? 204 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // Each test has its own data folder, but FileProvider keeps the roots it parsed in a static cache.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    page = AppPage.start();
    // Off by default; info therefore reports canInstall false, and tests that need the permission
    // switch it on.
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    dir = new File(page.activity.getCacheDir(), "update");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Lower-case hex SHA-256 of a file in target/test-apk, in the form the download options expect.
   */
  private static String sha256(String apk) throws Exception {
    byte[] bytes = Files.readAllBytes(Paths.get("target/test-apk", apk));
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private String download(String apk, String sha256) {
    // versionCode 2 is why a successful download is expected as update-2.apk.
    return "{\"url\":\"" + base + apk + "\",\"sha256\":\"" + sha256 + "\",\"versionCode\":2}";
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("code");
  }

  @Test
  public void infoGivesTheVersionAndCleansTheUpdateFolder() throws Exception {
    // Leaves update files for versions 1, 2 and 3 (the last still partial) plus an unrelated file;
    // after info, only update-2.apk remains.
    dir.mkdirs();
    for (String name : new String[] {"update-1.apk", "update-2.apk", "update-3.apk.part", "notes.txt"}) {
      new File(dir, name).createNewFile();
    }
    JSONObject data = page.call("info", "{}").getJSONObject("data");

    assertEquals(1, data.getLong("versionCode"));
    assertFalse(data.getBoolean("canInstall"));
    assertArrayEquals(new String[] {"update-2.apk"}, dir.list());
  }

  @Test
  public void manifestReturnsTheTextOfVersionJson() throws Exception {
    JSONObject answer = page.call("manifest", "{\"url\":\"" + base + "version.json\"}");
    assertEquals("{\"versionCode\":2}", answer.getJSONObject("data").getString("text"));
  }

  @Test
  public void manifestRejectsNoUrlAStatusOtherThan200AndABadAddressAsNetwork() throws Exception {
    assertEquals("network", error(page.call("manifest", "{}")));
    assertEquals("network", error(page.call("manifest", "{\"url\":\"" + base + "missing.json\"}")));
    assertEquals("network", error(page.call("manifest", "{\"url\":\"no address\"}")));
  }

  @Test
  public void downloadLoadsTheCheckedApkWithProgressAndOnceOnly() throws Exception {
    // Posted without waiting, since the listener gets no single answer; its callbackId tags every
    // progress event.
    String listener = page.post("addListener", "{\"eventName\":\"progress\"}");
    String options = download("update.apk", sha256("update.apk"));
    String path = page.call("download", options).getJSONObject("data").getString("path");

    long size = Files.size(Paths.get("target/test-apk/update.apk"));
    JSONObject progress = null;
    // answers keeps arrival order, so the last match is the final progress event, whose loaded and
    // total must both equal the file size.
    for (JSONObject answer : page.answers) {
      if (answer.getString("callbackId").equals(listener)) progress = answer;
    }
    assertEquals(size, progress.getJSONObject("data").getLong("loaded"));
    assertEquals(size, progress.getJSONObject("data").getLong("total"));
    assertEquals(new File(dir, "update-2.apk").getAbsolutePath(), path);
    assertArrayEquals(new String[] {"update-2.apk"}, dir.list());

    // The same download again returns the same path, and hits stays at 1, so the existing file was
    // reused.
    assertEquals(path, page.call("download", options).getJSONObject("data").getString("path"));
    assertEquals(1, hits.get());
  }

  @Test
  public void downloadRejectsMissingArgumentsAWrongChecksumAnotherPackageAndAFailedLoad() throws Exception {
    // Without sha256 and versionCode the call fails as package, not checksum.
    assertEquals("package", error(page.call("download", "{\"url\":\"" + base + "update.apk\"}")));
    assertEquals("checksum", error(page.call("download", download("update.apk", sha256("other.apk")))));
    // The checksum matches other.apk, yet the file is still refused as package.
    assertEquals("package", error(page.call("download", download("other.apk", sha256("other.apk")))));
    // None of the rejected downloads leaves a file or a .part behind.
    assertEquals(0, dir.list().length);
    assertEquals("network", error(page.call("download", download("missing", "00"))));
  }

  /**
   * Puts update.apk in place as a finished download of version 2 without using the server.
   */
  private File downloaded() throws Exception {
    dir.mkdirs();
    File apk = new File(dir, "update-2.apk");
    Files.copy(Paths.get("target/test-apk/update.apk"), apk.toPath());
    return apk;
  }

  private void assertInstallerStarted(JSONObject answer) throws Exception {
    assertEquals("started", answer.getJSONObject("data").getString("state"));
    Intent installer = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The content URI maps the update folder through the app's FileProvider authority; the read
    // grant lets the installer open it.
    assertEquals("content://ru.garvara.app.monsterupdate/update/update-2.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installStartsTheInstallerForTheApkThroughUpdateFileProvider() throws Exception {
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertInstallerStarted(page.call("install", "{\"path\":\"" + downloaded() + "\"}"));
  }

  @Test
  public void installRejectsNoPathAPathOutsideTheUpdateFolderAndAMissingFile() throws Exception {
    // Right file name, but in the cache dir itself rather than the update folder.
    File outside = new File(page.activity.getCacheDir(), "update-2.apk");
    outside.createNewFile();
    assertEquals("package", error(page.call("install", "{}")));
    assertEquals("package", error(page.call("install", "{\"path\":\"" + outside + "\"}")));
    // Inside the update folder, but the file does not exist.
    assertEquals("package", error(page.call("install", "{\"path\":\"" + dir + "/update-3.apk\"}")));
  }

  @Test
  public void installWithoutPermissionOpensTheSettingsAndAnswersOnReturn() throws Exception {
    String options = "{\"path\":\"" + downloaded() + "\"}";
    // First round returns from settings without permission, second with it.
    for (boolean allowed : new boolean[] {false, true}) {
      // Posted rather than called, because the answer only comes after the settings screen
      // returns.
      String call = page.post("install", options);
      // Wait until the plugin's own thread has run install.
      CountDownLatch installed = new CountDownLatch(1);
      // The latch task is queued behind install on the bridge's thread, so once it runs the
      // settings start has been recorded.
      page.activity.getBridge().execute(installed::countDown);
      installed.await();
      Intent settings = shadowOf(page.activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
      assertEquals("package:ru.garvara.app", settings.getDataString());

      // Both rounds return RESULT_CANCELED, so the answer follows the permission set here, not the
      // result code.
      shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
      shadowOf(page.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
      if (allowed) {
        assertInstallerStarted(page.answer(call));
      } else {
        assertEquals("denied", page.answer(call).getJSONObject("data").getString("state"));
      }
    }
  }
}
