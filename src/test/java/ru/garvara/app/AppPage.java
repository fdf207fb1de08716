package ru.garvara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and talks to its bridge as the page does. */
public final class AppPage {
  public final MainActivity activity;
  public final WebView webView;
  /** Every answer that the bridge sent to the page, in order. */
  public final List<JSONObject> answers = new ArrayList<>();
  private int nextCallbackId;

  private AppPage() {
    // The device's WebView package, which Robolectric does not have.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  public static AppPage start() {
    return new AppPage();
  }

  /** Posts a MonsterUpdate call to the bridge and returns its callbackId. */
  public String post(String method, String options) throws JSONException {
    String callbackId = String.valueOf(++nextCallbackId);
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", callbackId)
        .put("pluginId", "MonsterUpdate")
        .put("methodName", method)
        .put("options", new JSONObject(options));
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    return callbackId;
  }

  /** Calls a MonsterUpdate method and waits for its answer. */
  public JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  /** Waits, running the main looper one task at a time, for the next answer to callbackId. */
  public JSONObject answer(String callbackId) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    String last = shadowOf(webView).getLastEvaluatedJavascript();
    long deadline = System.currentTimeMillis() + 20000;
    int seen = answers.size();
    while (System.currentTimeMillis() < deadline) {
      while (!looper.isIdle()) {
        looper.runOneTask();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != last && script != null && script.startsWith("window.Capacitor.fromNative(")) {
          answers.add(new JSONObject(script.substring(28, script.length() - 1)));
        }
        last = script;
      }
      for (int i = seen; i < answers.size(); i++) {
        if (callbackId.equals(answers.get(i).optString("callbackId"))) return answers.get(i);
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to call " + callbackId);
  }
}
