/*
 * Lets the web layer update the app from a downloaded APK through a Capacitor plugin named
 * MonsterUpdate. info reports the installed version code and whether installs are allowed, and
 * prunes the cache "update" folder. manifest fetches a small text file over HTTP. download stores
 * an APK in that folder after checking its SHA-256, package name and version code, then returns
 * its path. install hands that path to the system installer through a FileProvider URI, passing
 * through the unknown-sources settings screen when permission is missing. manifest and download
 * work on their own threads and resolve the call from there.
 */
package ru.zenderex.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

@CapacitorPlugin(name = "MonsterUpdate")
public class MonsterUpdatePlugin extends Plugin {

  private static final String DIR = "update";
  private static final String APK_TYPE = "application/vnd.android.package-archive";

  /** На что способен клиент: версию и умеет ли ставить. */
  @PluginMethod
  public void info(PluginCall call) {
    // Falls back to 0 when the own package cannot be looked up, so only files with code 0 or less,
    // unparsable names and partial downloads get pruned.
    long current = currentCode();
    // Чистим папку: недокачанные .part и APK не новее установленной версии.
    File[] files = dir().listFiles();
    // listFiles returns null on an I/O error, and pruning is then skipped.
    if (files != null) {
      for (File f : files) {
        long code = codeOf(f);
        // Names not starting with update- get code -1 and are deleted as well. With current 42,
        // update-41.apk, update-42.apk and any .part file go, while update-43.apk stays.
        if (f.getName().endsWith(".part") || code <= current) f.delete();
      }
    }

    JSObject data = new JSObject();
    data.put("versionCode", current);
    data.put("canInstall", canInstall());
    call.resolve(data);
  }

  /** version.json — нативом, обычным HTTP-запросом без кэша. */
  @PluginMethod
  public void manifest(PluginCall call) {
    String url = call.getString("url");
    if (url == null) {
      call.reject("нет url", "network");
      return;
    }
    // Blocking network I/O is kept off the plugin's calling thread.
    new Thread(() -> {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");

        try {
          int status = conn.getResponseCode();
          // Any status other than 200 becomes an IOException, which the outer catch reports as a
          // "network" rejection.
          if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);

          // ответ читаем не дальше 64 КиБ
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          try (InputStream in = conn.getInputStream()) {
            int n;
            // The size is checked before each write, so the text can exceed 64 KiB by up to one
            // buffer (8 KiB less one byte). Anything after that is silently cut off.
            while ((n = in.read(buf)) > 0 && out.size() < 64 * 1024) {
              out.write(buf, 0, n);
            }
          }

          JSObject data = new JSObject();
          data.put("text", out.toString("UTF-8"));
          call.resolve(data);
        } finally {
          conn.disconnect();
        }
      } catch (Exception e) {
        call.reject("version.json не получен: " + e, "network");
      }
    }).start();
  }

  @PluginMethod
  public void download(PluginCall call) {
    String url = call.getString("url");
    String expected = call.getString("sha256", "");
    // versionCode is read from the raw call data. If it is missing, -1 is used, and the check
    // below rejects it.
    long code = call.getData().optLong("versionCode", -1);

    // sha256 defaults to "", so a missing hash is rejected here rather than skipping verification.
    if (url == null || code <= 0 || expected.isEmpty()) {
      call.reject("url, sha256 и versionCode обязательны", "package");
      return;
    }

    new Thread(() -> {
      // The version code in the file name is what codeOf parses back when info prunes old files.
      final File apk = new File(dir(), "update-" + code + ".apk");
      try {
        // Повтор download возвращает уже проверенный файл и не качает ещё раз.
        if (apk.isFile()
            && expected.equalsIgnoreCase(sha256(apk))
            && samePackage(apk, code)) {
          resolvePath(call, apk);
          return;
        }

        // The APK is written under a .part name so that an interrupted download never passes for a
        // finished one. info removes such leftovers.
        File partial = new File(dir(), "update-" + code + ".apk.part");
        fetch(url, partial);

        if (!expected.equalsIgnoreCase(sha256(partial))) {
          partial.delete();
          call.reject("контрольная сумма не совпала", "checksum");
          return;
        }

        if (!samePackage(partial, code)) {
          partial.delete();
          call.reject("это не обновление этого приложения", "package");
          return;
        }

        // Clears a stale file of the same name left by an earlier failed check. A failed rename
        // surfaces as a "network" rejection.
        if (apk.exists()) apk.delete();
        if (!partial.renameTo(apk)) throw new IOException("rename");
        resolvePath(call, apk);
      } catch (IOException e) {
        // getMessage can be null, and String.valueOf turns it into "null" so that toLowerCase
        // cannot throw.
        String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        String kind = (msg.contains("enospc") || msg.contains("no space"))
            ? "space"
            : "network";
        call.reject("не скачалось: " + e.getMessage(), kind);
      } catch (Exception e) {
        call.reject("не скачалось: " + e, "network");
      }
    }).start();
  }

  @PluginMethod
  public void install(PluginCall call) {
    // The path comes from JS. fileOf accepts it only if it names an existing file directly inside
    // the update folder.
    File apk = fileOf(call);
    if (apk == null) {
      call.reject("нет скачанного обновления", "package");
      return;
    }

    if (canInstall()) {
      launchInstaller(call, apk);
      return;
    }

    // Разрешения нет. Ведём в системные настройки этого приложения
    // и по возвращении продолжаем с этим же файлом.
    Intent settings = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName()));
    // Capacitor routes the result to afterSettings with the same call, so the path is read and
    // checked again there.
    startActivityForResult(call, settings, "afterSettings");
  }

  @ActivityCallback
  private void afterSettings(PluginCall call, ActivityResult result) {
    File apk = fileOf(call);
    if (apk == null) {
      call.reject("нет скачанного обновления", "package");
      return;
    }

    // The user may come back without granting permission. That outcome resolves with state
    // "denied" rather than rejecting.
    if (canInstall()) {
      launchInstaller(call, apk);
      return;
    }

    JSObject data = new JSObject();
    data.put("state", "denied");
    call.resolve(data);
  }

  private void launchInstaller(PluginCall call, File apk) {
    Context context = getContext();
    // The authority is the package name plus ".monsterupdate", which must match a FileProvider
    // declared for that authority.
    Uri uri = FileProvider.getUriForFile(
        context, context.getPackageName() + ".monsterupdate", apk);

    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, APK_TYPE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

    try {
      context.startActivity(intent);

      JSObject data = new JSObject();
      data.put("state", "started");
      // "started" only means that the installer screen opened, not that installation finished.
      call.resolve(data);
    } catch (Exception e) {
      call.reject("установщик не открылся: " + e, "package");
    }
  }

  private void fetch(String url, File destFile) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(20000);
    conn.setReadTimeout(60000);
    conn.setInstanceFollowRedirects(true);

    try {
      int status = conn.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + status);

      // This is -1 when the server sends no Content-Length, and then no progress events are sent.
      long total = conn.getContentLengthLong();
      long loaded = 0;
      long last = -1;
      byte[] buf = new byte[65536];

      try (InputStream in = conn.getInputStream();
           OutputStream out = new FileOutputStream(destFile)) {
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          loaded += n;

          if (total > 0) {
            // An event is emitted only when the whole percentage changes, so there are at most 101
            // per download. For example, 65,536 of 1,000,000 bytes gives 6.
            long percent = loaded * 100 / total;
            if (percent != last) {
              last = percent;
              JSObject event = new JSObject();
              event.put("loaded", loaded);
              event.put("total", total);
              notifyListeners("progress", event);
            }
          }
        }
      }
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Чужой APK не может стать обновлением, поэтому проверяем не только SHA,
   * но и package/versionCode до возврата пути JS.
   */
  private boolean samePackage(File apk, long code) {
    PackageInfo info = getContext().getPackageManager()
        .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    // getPackageArchiveInfo returns null for a file that is not a parsable APK, which counts as a
    // mismatch.
    return info != null
        && getContext().getPackageName().equals(info.packageName)
        && PackageInfoCompat.getLongVersionCode(info) == code;
  }

  /** Можно ли ставить APK. До Android 8 (API 26) отдельное разрешение не нужно. */
  private boolean canInstall() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || getContext().getPackageManager().canRequestPackageInstalls();
  }

  private long currentCode() {
    try {
      Context context = getContext();
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return PackageInfoCompat.getLongVersionCode(info);
    } catch (PackageManager.NameNotFoundException e) {
      return 0;
    }
  }

  private File dir() {
    File dir = new File(getContext().getCacheDir(), DIR);
    // The folder is recreated on every use if it is missing. The result of mkdirs is ignored.
    if (!dir.isDirectory()) dir.mkdirs();
    return dir;
  }

  /** Путь приходит от JS — доверяем ему только файлы нашей папки. */
  private File fileOf(PluginCall call) {
    String path = call.getString("path");
    if (path == null) return null;

    File file = new File(path);
    try {
      // Comparing canonical parents rejects ../ paths, symlinks leading outside and files in
      // subfolders.
      if (file.getCanonicalFile().getParentFile().equals(dir().getCanonicalFile())
          && file.isFile()) {
        return file;
      }
    } catch (IOException e) {
      return null;
    }
    return null;
  }

  private static long codeOf(File file) {
    String name = file.getName();
    if (!name.startsWith("update-")) return -1;

    try {
      // The first dot ends the number, so update-42.apk.part gives 42. With no dot, or a
      // non-number such as update-x.apk, an exception is caught and -1 is returned.
      int dot = name.indexOf('.');
      return Long.parseLong(name.substring("update-".length(), dot));
    } catch (RuntimeException e) {
      return -1;
    }
  }

  private static void resolvePath(PluginCall call, File file) {
    JSObject data = new JSObject();
    data.put("path", file.getAbsolutePath());
    // JS later passes this absolute path back to install.
    call.resolve(data);
  }

  private static String sha256(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);

      StringBuilder out = new StringBuilder();
      // Produces 64 lowercase hex characters. Callers compare them with equalsIgnoreCase, so an
      // uppercase expected hash also matches.
      for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b));
      return out.toString();
    } catch (NoSuchAlgorithmException e) {
      // Wrapping this exception lets callers handle a single exception type.
      throw new IOException(e);
    }
  }
}
