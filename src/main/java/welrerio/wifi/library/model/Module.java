/*
 * Value object built only through parse from a module's comma-separated reply; it is Serializable,
 * so instances can be stored or passed whole.
 */
package welrerio.wifi.library.model;

import java.io.Serializable;

/**
 * A Wi-Fi module as it answers the LAN probe or the AT query: "ip,mac,model", with the model code
 * as its module id.
 */
public class Module implements Serializable {
    private String ipAddress;
    private String macAddress;
    private String moduleId;
    private String customUuid;

    /**
     * Returns null unless the text holds at least the three fields; a fourth one, when present,
     * is the module's own uuid.
     */
    public static Module parse(String info) {
        // Trimmed first so a trailing CR LF stays out of the last field; "a,b,c\r\n" gives ip a,
        // MAC b and id c, and split drops trailing empty fields.
        String[] fields = info.trim().split(",");
        if (fields.length < 3) {
            return null;
        }
        Module module = new Module();
        module.ipAddress = fields[0];
        module.macAddress = fields[1];
        module.moduleId = fields[2];
        // An empty fourth field leaves customUuid null rather than empty.
        if (fields.length > 3 && !fields[3].isEmpty()) {
            module.customUuid = fields[3];
        }
        return module;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getCustomUuid() {
        return customUuid;
    }
}
