package ru.garvara.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {
    /**
     * Плагин обновлений регистрируется через рефлексию: если его класса нет в сборке,
     * активность стартует без него.
     */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration has to come before super.onCreate, because the bridge is built there and only
    // picks up plugins already registered.
    try {
      Class<? extends Plugin> cls =
        Class.forName("ru.zenderex.update.MonsterUpdatePlugin")
          .asSubclass(Plugin.class);
      registerPlugin(cls);
    } catch (ClassNotFoundException ignored) {
    }
    super.onCreate(savedInstanceState);
  }
}
