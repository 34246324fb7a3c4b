package com.welrerio.wifi.Model;

import java.io.Serializable;

/**
 * A Wi-Fi network the app remembers (SettingsStore.saveWifiInfo serialises it).
 */
public class WifiInfo implements Serializable {
}
