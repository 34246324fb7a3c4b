package com.welrerio.magichome2.server.led_Identification;

import android.app.Activity;

import androidx.annotation.Keep;

import ij.a_2;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

import service.CommandHandler;
import service.RequestCallback;

@Keep
public class LedIdentificationServer implements a_2, CommandHandler {

    private rj.b_2<Object> sendCommandChannel;

    @Override
    public void onAttachedToEngine(a_2.b_2 binding) {
        sendCommandChannel = new rj.b_2<>(binding.b(), "ledIdentificationServer.send_command",new StandardMessageCodec());
        registerService(LedIdentificationServer.class,this);
    }

    @Override
    public void onDetachedFromEngine(a_2.b_2 binding) {
        unRegisterService(LedIdentificationServer.class);
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.q().b(this);
    }

    public void recordingStartIdentify(int count,String server,int multiple){
        Map<String,Object> data = new HashMap<>();
        data.put("point_count",count);
        data.put("take_count",multiple);
        data.put("server",server);
        Map<String,Object> command = new HashMap<>();
        command.put("method", "recordingStartIdentify");
        command.put("data",data);
        sendCommandChannel.c(command);
    }


    public void sendCommand(Map<String, Object> command){
        sendCommandChannel.c(command);
    }

    public void sendCommandWithResult(Map<String, Object> command, RequestCallback<Map<Object,Object>> callback){
        sendCommandChannel.d(command, ret -> callback.onSuccess((Map<Object, Object>) ret));
    }
}
