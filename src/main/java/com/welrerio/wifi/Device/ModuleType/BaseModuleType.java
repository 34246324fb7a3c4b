/*
 * Derives an integer protocol version from a model code once, at construction, and answers feature
 * questions by comparing it with fixed thresholds. Instances are made only through forName.
 */
package com.welrerio.wifi.Device.ModuleType;

import java.io.Serializable;

/**
 * A module model code such as "AK001-ZJ2101" and what follows from it. The protocol version is the
 * two digits after "ZJ" (ZJ2101 gives 21, ZJ002 gives 0); 0 when the code has none.
 */
public class BaseModuleType implements Serializable {
    public final String moduleName;
    public final String moduleId;
    public final int version;
    public final int packetLength = 14;

    private BaseModuleType(String code) {
        // A null code becomes the empty string, so parsing never sees null and gives 0.
        this.moduleName = code == null ? "" : code;
        this.moduleId = this.moduleName;
        this.version = parseVersion(this.moduleName);
    }

    private static int parseVersion(String code) {
        int index = code.indexOf("ZJ");
        // Needs two characters after "ZJ", so "ZJ1" gives 0. Non-digits such as "ZJAB" fall to the
        // catch, while "ZJ-1" parses to -1, which isKnown also rejects.
        if (index < 0 || code.length() < index + 4) {
            return 0;
        }
        try {
            return Integer.parseInt(code.substring(index + 2, index + 4));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static BaseModuleType forName(String code) {
        return new BaseModuleType(code);
    }

    public boolean isKnown() {
        return version > 0;
    }

    /**
     * Framed (version 11 and above) modules take the new cloud server.
     */
    public boolean supportsNewServer() {
        return version >= 11;
    }

    public boolean hasCapability() {
        return version >= 11;
    }
}
