// Stands in for the Telink light SDK's AdvertiseFilterChain (the SDK is not served): by default one filter that
// takes every advertising device as a light.
package com.telink.bluetooth.light;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AdvertiseFilterChain {
    private static final AdvertiseFilterChain DEFAULT = new AdvertiseFilterChain();
    private final List<AdvertiseFilter> filters = Collections.singletonList((device, rssi, scanRecord) -> new LightPeripheral(device));

    public static AdvertiseFilterChain getDefault() {
        return DEFAULT;
    }

    public Iterator<AdvertiseFilter> iterator() {
        return filters.iterator();
    }
}
