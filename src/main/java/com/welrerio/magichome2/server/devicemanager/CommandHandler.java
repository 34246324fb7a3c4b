/*
 * Contract for a command processor: enableHandleCommand says whether it takes a given CommInfo,
 * and handleCommand processes it and answers through the Result. The default method looks up
 * BoardHandlerManager on each call.
 */
package com.welrerio.magichome2.server.devicemanager;

import com.welrerio.magichome2.server.base.BoardHandlerManager;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import service.ServiceLocator;

public interface CommandHandler {

    boolean enableHandleCommand(ControlMessages.CommInfo commInfo);

    void handleCommand(ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> resultControlMessagesResult);


    default BoardHandlerManager getDisBoardServer(){
        return ServiceLocator.getService(BoardHandlerManager.class);
    }
}
