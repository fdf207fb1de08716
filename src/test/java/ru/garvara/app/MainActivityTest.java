/*
 * Starts the app through AppPage and checks that the bridge holds the MonsterUpdate plugin, that
 * the WebView loaded the bridge's app URL, and that the bundled page exists among the assets.
 */
package ru.garvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startBuildsTheBridgeWithMonsterUpdateAndLoadsThePage() throws Exception {
    AppPage page = AppPage.start();
    Bridge bridge = page.activity.getBridge();

    assertNotNull(bridge.getPlugin("MonsterUpdate"));
    // Only the most recent load is compared, so a later load of another URL would fail this.
    assertEquals(bridge.getAppUrl(), shadowOf(page.webView).getLastLoadedUrl());
    assertNotNull(page.activity.getAssets().open("public/index.html"));
  }
}
