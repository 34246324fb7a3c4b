/*
 * Drives a Wi-Fi module's setup over UDP in three stages: find it and read its MAC and firmware,
 * send it the router name and key, then, once it has joined the router, find it again by broadcast
 * and point it at a server. Each stage opens a fresh UdpClient and wraps the outcome in a Result.
 * session does the shared handshake and collects the answers in command order. Failures come back
 * as error text or code -99 rather than exceptions.
 */
package udp;

import com.welrerio.wifi.Common.App;

import java.io.IOException;

import app.wifi.WifiHelper;
import common.Result;
import network.IpUtils;
import welrerio.wifi.library.model.Module;

/**
 * The module's AT settings over UDP 48899 while the phone is on the module's own access point. A
 * session opens with the probe "HF-A11ASSISTHREAD" and "+ok"; each AT command is answered "+ok"
 * (or "+ok=value").
 */
public class RouterConfigBuilder {

    /**
     * Filled from the first and second answers of one session, each being the text after '=' in
     * the module's reply.
     */
    public static class ModuleInfo {
        public String macId;
        public String firmwareVer;
    }

    /** The module answering the probe at the phone's gateway: the module itself on its access point. */
    public static Result<Module> queryModule() {
        Result<Module> result = new Result<>();
        // The gateway integer becomes dotted text; while the phone is on the module's access
        // point, that gateway is the module.
        String ip = IpUtils.intToIp(new WifiHelper(App.getInstance()).getGatewayAddress());
        UdpClient client = new UdpClient(ip);
        try {
            // A failed open skips the probe and is reported as no module, the same as a missing or
            // unparsable reply.
            Module module = client.open() ? parse(client.sendAndReceive("HF-A11ASSISTHREAD", 2500)) : null;
            if (module == null) {
                result.setError("No module at " + ip);
            } else {
                result.setData(module);
            }
        } catch (IOException e) {
            result.setError(e.getMessage());
        } finally {
            client.close();
        }
        return result;
    }

    private static Module parse(String reply) {
        return reply == null ? null : Module.parse(reply);
    }

    public static Result<ModuleInfo> readModuleInfo(String ip) {
        return readModuleInfo(ip, "AT+LVER\r");
    }

    public static Result<ModuleInfo> readModuleInfoLegacy(String ip) {
        return readModuleInfo(ip, "AT+VER\r");
    }

    /**
     * MAC is asked first and version second; the answer indexes below depend on that order.
     */
    private static Result<ModuleInfo> readModuleInfo(String ip, String versionCommand) {
        Result<ModuleInfo> result = new Result<>();
        String[] answers = session(ip, "AT+WSMAC\r", versionCommand);
        if (answers == null) {
            result.setError("Module did not answer");
        } else {
            ModuleInfo info = new ModuleInfo();
            info.macId = answers[0];
            info.firmwareVer = answers[1];
            result.setData(info);
        }
        return result;
    }

    /** Station mode on the router, restarting the module when its settings are taken. */
    public static Result<Integer> configureRouter(String ip, String ssid, String auth, String encrypt, String password, String extra) {
        // Name, then auth, encryption and password joined by commas, then station mode; auth
        // WPA2PSK, encrypt AES and password abc give "AT+WSKEY=WPA2PSK,AES,abc".
        return configure(ip, "AT+WSSSID=" + ssid + "\r", "AT+WSKEY=" + auth + "," + encrypt + "," + password + "\r", "AT+WMODE=STA\r");
    }

    /** For modules whose security is fixed: only the router name and password. */
    public static Result<Integer> configureRouterSimple(String ip, String ssid, String auth, String encrypt, String password) {
        return configure(ip, "AT+WSSSID=" + ssid + "\r", "AT+WSKEY=" + auth + "," + encrypt + "," + password + "\r");
    }

    public static Result<Integer> configureRouterExtended(String ip, String ssid, String auth, String encrypt, String password, String extra) {
        return configureRouter(ip, ssid, auth, encrypt, password, extra);
    }

    private static Result<Integer> configure(String ip, String... commands) {
        Result<Integer> result = new Result<>();
        String[] answers = session(ip, commands);
        if (answers == null) {
            // Every command before the one that went unanswered was already acknowledged with
            // "+ok".
            result.setResult(-99, "Module did not take the router settings");
            return result;
        }
        // The restart goes out on a new socket after session has closed its own, and no reply is
        // awaited.
        UdpClient client = new UdpClient(ip);
        try {
            if (client.open()) {
                client.send("AT+Z\r", ip, 48899);
            }
        } catch (IOException e) {
            result.setResult(-99, e.getMessage());
            return result;
        } finally {
            client.close();
        }
        result.setResult(0, "");
        return result;
    }

    /** The values of the module's "+ok[=value]" answers, or null when one is missing. */
    private static String[] session(String ip, String... commands) {
        UdpClient client = new UdpClient(ip);
        try {
            // The probe reply is only checked for presence; any text passes.
            if (!client.open() || client.sendAndReceive("HF-A11ASSISTHREAD", 2500) == null) {
                return null;
            }
            // Sent without waiting for an answer; it completes the handshake before the first AT
            // command.
            client.send("+ok", ip, 48899);
            String[] answers = new String[commands.length];
            for (int i = 0; i < commands.length; i++) {
                String reply = client.sendAndReceive(commands[i], 2500);
                // A missing or non-"+ok" reply aborts the remaining commands.
                if (reply == null || !reply.startsWith("+ok")) {
                    return null;
                }
                int equals = reply.indexOf('=');
                // Text after the first '=', trimmed: "+ok=1.0.2\r\n" gives "1.0.2", and a bare
                // "+ok" gives "".
                answers[i] = equals < 0 ? "" : reply.substring(equals + 1).trim();
            }
            return answers;
        } catch (IOException e) {
            return null;
        } finally {
            client.close();
        }
    }

    /**
     * Once the module is on the router: finds it on the LAN by its MAC (the probe sent to the
     * subnet's broadcast address) and points its socket at the cloud server ("host:port").
     */
    public static Result<Integer> sendServerConfig(String mac, String serverAddress, String moduleName) {
        Result<Integer> result = new Result<>();
        String ip = findOnLan(mac);
        String[] hostPort = serverAddress == null ? new String[0] : serverAddress.replaceFirst("^[a-z]+://", "").split(":");
        if (ip == null || hostPort.length < 2) {
            result.setResult(-99, "Module " + mac + " not found or no server port");
            return result;
        }
        // Port comes before host in this command.
        if (session(ip, "AT+NETP=TCP,Client," + hostPort[1] + "," + hostPort[0] + "\r") == null) {
            result.setResult(-99, "Module did not take the server");
            return result;
        }
        result.setResult(0, "");
        return result;
    }

    private static String findOnLan(String mac) {
        int phoneIp = new WifiHelper(App.getInstance()).getIpAddress();
        UdpClient client = new UdpClient(IpUtils.getIpPrefix(phoneIp) + "255");
        try {
            if (!client.open()) {
                return null;
            }
            String reply = client.sendAndReceive("HF-A11ASSISTHREAD", 2500);
            // Several modules may answer the broadcast; replies are read one at a time, each wait
            // up to 2.5 s, until a MAC matches without regard to case or a wait times out.
            while (reply != null) {
                Module module = Module.parse(reply);
                if (module != null && module.getMacAddress().equalsIgnoreCase(mac)) {
                    return module.getIpAddress();
                }
                reply = client.receive(2500);
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            client.close();
        }
    }
}
