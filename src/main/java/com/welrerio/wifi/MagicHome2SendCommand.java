/*
 * A process-wide singleton Flutter plugin that receives device commands from Dart. It routes each
 * command to a registered CommandHandler that accepts it and answers -101 when none does. It keeps
 * one callback API per attached engine, keyed by that engine's BinaryMessenger, and getNotifyApi
 * exposes the current one. Attaching an engine makes its callback current, and detaching hands the
 * role back to another engine still attached. Other code adds and removes the handlers. The two
 * request-info methods throw instead of returning data.
 */
package com.welrerio.wifi;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.welrerio.magichome2.server.devicemanager.CommandHandler;
import com.welrerio.magichome2.server.devicemanager.CommandResults;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.network.JsonHelper;

@Keep
public class MagicHome2SendCommand implements FlutterPlugin, ControlMessages.FlutterDeviceControlApi {

    /**
     * Created on the first getInstance call and then shared by every engine that adds it as a
     * plugin.
     */
    private static MagicHome2SendCommand INSTANCE;

    /**
     * A HashSet, so the order in which handlers are asked is not defined, and adding the same
     * handler twice keeps only one copy.
     */
    private Set<CommandHandler> commandHandlers = new HashSet<>();

    /**
     * The callback for the most recently attached engine.
     */
    private ControlMessages.NativeDeviceControlCallbackApi notifyApi;

    /** Each attached engine's callback, in attach order. */
    private final Map<BinaryMessenger, ControlMessages.NativeDeviceControlCallbackApi> notifyApis = new LinkedHashMap<>();




    public static MagicHome2SendCommand getInstance() {
        if (INSTANCE == null) {
            synchronized (MagicHome2SendCommand.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MagicHome2SendCommand();
                }
            }
        }
        return INSTANCE;
    }
    public void addCommandHandler(CommandHandler commandHandler) {
        commandHandlers.add(commandHandler);
    }

    public void removeCommandHandler(CommandHandler commandHandler) {
        commandHandlers.remove(commandHandler);
    }

    /**
     * Null until the first engine attaches.
     */
    public ControlMessages.NativeDeviceControlCallbackApi getNotifyApi(){
        return notifyApi;
    }



    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Each attachment replaces the current callback with one for the new engine. It also
        // registers this object as the Dart-facing control API on that engine's messenger.
        this.notifyApi = new ControlMessages.NativeDeviceControlCallbackApi(binding.getBinaryMessenger());
        notifyApis.put(binding.getBinaryMessenger(), notifyApi);
        ControlMessages.FlutterDeviceControlApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The last engine still attached gets the callbacks again.
        notifyApis.remove(binding.getBinaryMessenger());
        // Iteration follows attach order. If no engine remains, the loop does not run and
        // notifyApi keeps the detached engine's callback.
        for (ControlMessages.NativeDeviceControlCallbackApi attached : notifyApis.values()) notifyApi = attached;
    }




    @Override
    public void requestDeviceInfo(ControlMessages.RequestDeviceInfoAgreementBean agreement, ControlMessages.Result<ControlMessages.DeviceAgreementBean> result) {
        // Data requests through this API are refused at once with an exception.
        throw new RuntimeException("Please do not use this method to get data!");
    }

    @Override
    public void requestGroupInfo(ControlMessages.RequestGroupInfoAgreementBean agreement, ControlMessages.Result<ControlMessages.GroupAgreementBean> result) {
        throw new RuntimeException("Please do not use this method to get data!");
    }

    @Override
    public void pushCommand(ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        // The first handler that accepts the command handles it. If none accepts, the device is
        // unknown.
        for (CommandHandler commandHandler : commandHandlers) {
            if (commandHandler.enableHandleCommand(commInfo)) {
                commandHandler.handleCommand(commInfo, result);
                return;
            }
        }
        // The result is null when the call comes from pushCommandList, so a missed device in a
        // list gets no answer.
        if (result != null) {
            result.success(CommandResults.makeResult(-101, "Not found device: " + commInfo.getControlId()));
        }
    }

    @Override
    public void pushCommandList(ControlMessages.CommandList commandListBean, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        for (Object object : commandListBean.getCommands()) {
            ControlMessages.CommInfo commInfo = JsonHelper.getInstance().parse((String) object, ControlMessages.CommInfo.class);
            pushCommand(commInfo, null);
        }
        result.success(CommandResults.successResult());
    }
}
