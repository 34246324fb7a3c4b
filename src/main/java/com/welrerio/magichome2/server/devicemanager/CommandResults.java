/*
 * Builds PushCommandResult values: makeResult sets a given code, widened to long, and a message;
 * successResult sets code 0 and leaves the message unset.
 */
package com.welrerio.magichome2.server.devicemanager;

import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

public class CommandResults {
    public static ControlMessages.PushCommandResult makeResult(int resultCode, String msg) {
        ControlMessages.PushCommandResult result = new ControlMessages.PushCommandResult();
        result.setResultCode((long) resultCode);
        result.setMsg(msg);
        return result;
    }

    public static ControlMessages.PushCommandResult successResult(){
        ControlMessages.PushCommandResult result = new ControlMessages.PushCommandResult();
        result.setResultCode((long) 0);
        return result;
    }
}
