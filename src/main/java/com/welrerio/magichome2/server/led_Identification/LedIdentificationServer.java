/*
 * Sends LED identification commands from Android to Dart over a single message channel. Attaching
 * creates the channel and registers this instance. Every send method uses that channel, so they
 * work only after onAttachedToEngine.
 */
package com.welrerio.magichome2.server.led_Identification;

import android.app.Activity;

import androidx.annotation.Keep;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

import service.CommandHandler;
import service.RequestCallback;

@Keep
public class LedIdentificationServer implements FlutterPlugin, CommandHandler {

    private BasicMessageChannel<Object> sendCommandChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        sendCommandChannel = new BasicMessageChannel<>(binding.getBinaryMessenger(), "ledIdentificationServer.send_command",new StandardMessageCodec());
        registerService(LedIdentificationServer.class,this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregisters with the same class key that attach used.
        unRegisterService(LedIdentificationServer.class);
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(this);
    }

    /**
     * Wraps the arguments as {method, data}; for example, (12, "s", 3) sends data with
     * point_count=12, take_count=3 and server="s". Note that multiple is sent as take_count.
     */
    public void recordingStartIdentify(int count,String server,int multiple){
        Map<String,Object> data = new HashMap<>();
        data.put("point_count",count);
        data.put("take_count",multiple);
        data.put("server",server);
        Map<String,Object> command = new HashMap<>();
        command.put("method", "recordingStartIdentify");
        command.put("data",data);
        sendCommandChannel.send(command);
    }


    /**
     * Sends the caller's map unchanged and does not wait for a reply.
     */
    public void sendCommand(Map<String, Object> command){
        sendCommandChannel.send(command);
    }

    public void sendCommandWithResult(Map<String, Object> command, RequestCallback<Map<Object,Object>> callback){
        // No answer (no Dart handler, or its handler failed) is a failed command.
        sendCommandChannel.send(command, ret -> {
            // A non-null reply is cast to a map, so a reply that is not a map throws
            // ClassCastException in this callback.
            if (ret == null) callback.onFailure(-1, "no reply");
            else callback.onSuccess((Map<Object, Object>) ret);
        });
    }
}
