/*
 * Camera-based LED position mapping. onCreate picks a detection server from a JSON address map
 * passed in the intent and posts the camera setup. The Start button fetches a session listing the
 * points to light, and sendNextFrameCommand asks the device to show one point at a time.
 * PreviewCapture photographs each point, uploads it through uploadFrame and calls back for the
 * next point, mutating this activity's package-private cursor, size and first-frame fields. When
 * the server reports completion, the detected spots are drawn and sent to the device as a preview,
 * and Save returns them as mappingInfo JSON.
 */
package com.welrerio.magichome2.flutter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.network.HeaderInterceptor;
import app.network.JsonHelper;
import app.network.LedDetectApi;
import app.network.NetworkBinder;
import app.network.ErrorConsumer;
import app.util.CameraCapture;

import logging.AppLogger;

import com.lanlevio.view.LedPointView;
import com.briturn.light.R;
import com.google.gson.reflect.TypeToken;
import com.welrerio.magichome2.server.led_Identification.LedIdentificationServer;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.PreventConfusionModels.Spot;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import device.util.InstanceCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import service.RequestCallback;
import service.ServiceLocator;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class LedIdentificationActivity extends ActivityBase {
    /**
     * Keys are locale country codes, "userCountryServer" and the "Def" fallback, each mapping to a
     * base URL.
     */
    private HashMap<String, String> serverAddresses;
    private LedPointView pointView;
    private CompositeDisposable disposables;
    private String sessionId;
    private LedIdentificationServer identificationServer;
    private CameraCapture cameraCapture;
    private String serverUrl;
    /**
     * Null until a detection run completes; also sent with the stop-preview command.
     */
    private List<Spot> spots;

    /**
     * Written by PreviewCapture from the size of each captured image.
     */
    int previewWidth, previewHeight;
    private final int modeId=1;
    int totalPoints;
    private int pointCount;
    /**
     * One entry per point in the session; its size sets totalPoints.
     */
    private List<List<Integer>> sessionPoints;
    /**
     * Cursor over the session's points, advanced by PreviewCapture after each capture and reset
     * when a new session arrives.
     */
    int roundIndex, pointIndex;
    /**
     * Reused for every frame; count and index are overwritten before each send.
     */
    private Map<String,Object> commandParams;
    /**
     * The first captured image of a run, kept as the background for pointView.
     */
    byte[] firstFrame;

    /**
     * Wraps a consumer in an Rx Observer whose subscriptions join disposables so onDestroy cancels
     * them. On an error it retries the whole session request once against "Def" if the current URL
     * is another one. After the switch serverUrl equals "Def", so a second failure reaches
     * handleError. An upload error also restarts from requestSessionId, not from the failed frame.
     */
    private <T> Observer<T> createCallback(Consumer<T> consumer) {
        return new Observer<T>() {

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onError(Throwable e) {
                if (serverAddresses.get("Def")!=null &&!serverUrl.equals(serverAddresses.get("Def"))){
                    serverUrl = serverAddresses.get("Def");
                    requestSessionId();
                }else {
                    handleError(e);
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(T data) {
                consumer.accept(data);
            }
        };
    }

    /**
     * Returns RESULT_OK with no data, so the caller gets no mapping.
     */
    private void onNavigateBack(View view) {
        setResult(RESULT_OK);
        finish();
    }
    private void onStartClicked(View view){
        requestSessionId();
    }
    /**
     * Tells the device to stop its preview; the counters are reset only when Start fetches a new
     * session.
     */
    private void onRestartClicked(View view){
        updateUiState(IdentificationState.READY);
        stopPreview();
    }
    /**
     * Width receives previewHeight and height receives previewWidth, the same order
     * buildMappingJson and the Spot constructor use.
     */
    private void onSaveClicked(View view){
        stopPreview();
        Intent data = new Intent();
        HashMap<String, Object> result   = new HashMap<>();
        result.put("width", previewHeight);
        result.put("height", previewWidth);
        result.put("points", spots);
        String resultStr = JsonHelper.getInstance().toJson(result);
        data.putExtra("mappingInfo",resultStr);
        setResult(RESULT_OK,data);
        finish();
    }

    /**
     * Posted on the view finder from onCreate so it runs after that view is attached; the activity
     * serves as context and lifecycle owner.
     */
    private void setupCameraPreview(){
        cameraCapture = new PreviewCapture(this,  this, this, findViewById(R.id.view_finder));

        updateUiState(IdentificationState.READY);

        // Click listeners for the start, restart and save buttons
        findViewById(R.id.button_start).setOnClickListener(this::onStartClicked);
        findViewById(R.id.button_restart).setOnClickListener(this::onRestartClicked);
        findViewById(R.id.button_save).setOnClickListener(this::onSaveClicked);
    }

    /**
     * ErrorConsumer turns the throwable into a RequestErrorException, whose code becomes the alert
     * title. Confirming resets the UI and finishes; anything thrown while handling is only
     * printed.
     */
    private void handleError(Throwable e) {
        dismissLoading();
        try {
            new ErrorConsumer() {
                @Override
                public void onError(RequestErrorException requestErrorException) {
                    showConfirmAlert("" + requestErrorException.getCode(), requestErrorException.getMessage(), this::finishWithResult);
                }

                private void finishWithResult(boolean confirmed) {
                    setResult(RESULT_OK);
                    updateUiState(IdentificationState.READY);
                    finish();
                }
            }.accept(e);
        } catch (Exception t) {
            t.printStackTrace();
        }
    }
    private void sendMappingCommand(String action, List<Spot> list){
        Map<String,Object> command=new HashMap<>();
        command.put("method",action);
        command.put("mappingResult",buildMappingJson(list));
        identificationServer.sendCommand(command);
    }

    /**
     * READY and ACCESS show the first panel, READY with Start enabled and ACCESS with it disabled;
     * COMPLETE shows the last panel and the pulsing point view.
     */
    private void updateUiState(IdentificationState state) {
        switch (state) {
            case READY:
                findViewById(R.id.ll_first).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_last).setVisibility(View.GONE);
                ((Button)findViewById(R.id.button_start)).setText(R.string.str_start);
                ((Button)findViewById(R.id.button_start)).setEnabled(true);
                pointView.setVisibility(View.GONE);
                pointView.stopPulse();
                break;
            case ACCESS:
                findViewById(R.id.ll_first).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_last).setVisibility(View.GONE);
                ((Button)findViewById(R.id.button_start)).setText(R.string.str_identifying);
                ((Button)findViewById(R.id.button_start)).setEnabled(false);
                pointView.setVisibility(View.GONE);
                break;
            case COMPLETE:
                findViewById(R.id.ll_first).setVisibility(View.GONE);
                findViewById(R.id.ll_last).setVisibility(View.VISIBLE);
                pointView.setVisibility(View.VISIBLE);
                pointView.startPulse();
                break;
        }
    }
    final void updateProgress(boolean show,int progress){
        findViewById(R.id.progress_bar).setVisibility(show?View.VISIBLE:View.GONE);
        ((ProgressBar)findViewById(R.id.progress_bar)).setProgress(progress,true);
    }

    public LedIdentificationActivity() {

    }

    /**
     * The identify recording starts before the network check, and the session request waits until
     * the network is ready.
     */
    private void requestSessionId() {
        updateUiState(IdentificationState.ACCESS);
        updateProgress(true, 0);
        identificationServer.recordingStartIdentify(pointCount,this.serverUrl, 1);

        InstanceCache.getInstance(NetworkBinder.class).checkNetwork(new NetworkBinder.NetworkReadyListener() {
            @Override
            public void onNetworkReady() {
                // serverUrl is joined directly with the endpoint name, so it must carry its own
                // trailing separator.
                LedDetectApi.fetchSession(serverUrl+"session_id_get", pointCount,1)
                        .subscribe(createCallback(ledSession -> {
                            AppLogger.log("http LedDetectService", "sessionIdGetResult:" + ledSession.toString());
                            showToast("obtain success");

                            sessionPoints = ledSession.getPoint();
                            sessionId = ledSession.getS_id();
                            totalPoints=sessionPoints.size();

                            // The session's points, serialized as a JSON list, are sent to the
                            // device with every frame command.
                            String signalColors = JsonHelper.getInstance().toJsonList(sessionPoints);
                            commandParams = new HashMap<>();
                            commandParams.put("method", "onSendMapping");
                            commandParams.put("signalColors", signalColors);

                            // Resetting the cursor and first frame makes each new session start at
                            // point 0 with a fresh background.
                            roundIndex =0;
                            pointIndex = 0;
                            firstFrame=null;
                            sendNextFrameCommand();
                        }));
            }

        });

    }
    private void stopPreview() {
        sendMappingCommand("onStopPreview",spots);
    }

    private String buildMappingJson(List<Spot> spots) {
        HashMap<String, Object> result   = new HashMap<>();
        result.put("width", previewHeight);
        result.put("height", previewWidth);
        result.put("points", spots);
        return JsonHelper.getInstance().toJson(result);
    }

    /**
     * Uploads one captured frame. Responses that are not complete are ignored, so only the final
     * server reply ends the run.
     */
    final void uploadFrame(byte[] frame,int index){

        InstanceCache.getInstance(NetworkBinder.class).checkNetwork(new NetworkBinder.NetworkReadyListener() {
            @Override
            public void onNetworkReady() {
                LedDetectApi.uploadDetectImage(serverUrl+"async_led_detect", sessionId,index,"", frame)
                        .subscribe(createCallback(ledDetectInfo -> {
                            AppLogger.log("httpLedDetectService", "asyncLedDetectResult:" + ledDetectInfo.toString());
                            if (ledDetectInfo.isCompleted()) {
                                dismissLoading();
                                // Once detection is complete, the network binding is released and
                                // the progress bar is hidden.
                                InstanceCache.getInstance(NetworkBinder.class).unbindNetwork();
                                updateProgress(false, 0);

                                // Each detected point becomes a Spot built with the preview height
                                // before the width.
                                spots = ledDetectInfo.getPoints().stream()
                                        .map(ledPoint -> new Spot(ledPoint, previewHeight, previewWidth))
                                        .collect(Collectors.toList());

                                pointView.setSpots(spots,firstFrame);
                                // The preview command is posted through App.getHandler() instead
                                // of being sent from the callback directly.
                                App.getHandler().post(()->sendMappingCommand("onSendPreview",spots));
                                System.out.println("sendPreview Android");
                                updateUiState(IdentificationState.COMPLETE);
                            }
                        }));
            }

        });


    }
    /**
     * Asks the server to show the current point. When the result is true, it schedules a capture
     * after 1000 ms for index 0 and 100 ms otherwise; a false result or a failed command shows the
     * error and finishes once it is confirmed. Example: totalPoints 5, roundIndex 0,
     * pointIndex 3 gives index 3.
     */
    final void sendNextFrameCommand(){
        // count carries the position within the round, while index counts across rounds.
        commandParams.put("count",pointIndex);

        int index = roundIndex *totalPoints+pointIndex;
        commandParams.put("index",index);

        AppLogger.log("http LedDetectService", "sendCommand Start");
        identificationServer.sendCommandWithResult(commandParams, new RequestCallback<Map<Object, Object>>() {
            @Override
            public void onFailure(int code, String msg) {
                AppLogger.log("http LedDetectService", "sendCommand failed");
                showConfirmAlert("", getString(R.string.str_identify_error), this::finishAfterDismiss);
            }

            @Override
            public void onSuccess(Map<Object, Object> reply) {
                AppLogger.log("http LedDetectService", "sendCommand result");

                // reply must hold a Boolean under "result".
                boolean result = (boolean) reply.get("result");
                if (result) {
                    // A new Timer is created per frame, so takePicture runs on that timer's
                    // thread.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            AppLogger.log("LedDetectService", "takePicture Start");
                            cameraCapture.takePicture(index);
                        }
                    }, index==0?1000:100);

                } else {
                    showConfirmAlert("", getString(R.string.str_identify_error), this::finishAfterDismiss);
                }
            }

            private void finishAfterDismiss(boolean confirmed) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Set before super so that leaving by Back still reports RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the content view for the activity
        setContentView(R.layout.activity_led_identification);
        identificationServer = ServiceLocator.getService(LedIdentificationServer.class);
        // Defaults to 0 points when the extra is absent.
        pointCount=getIntent().getIntExtra("pointCount",0);
        String addressesJson = getIntent().getStringExtra("serverAddress");
        serverAddresses = JsonHelper.getInstance().getGson().fromJson(addressesJson, new TypeToken<HashMap<String, String>>() {}.getType());
        // Example: with no userCountryServer and locale country DE, a DE entry is used and, if it
        // differs from Def, set as the header interceptor's bypass pattern. With no DE entry, Def
        // is used. A userCountryServer entry is taken directly without setting a bypass.
        String appServer ="userCountryServer";
        String defAddress;
        if (serverAddresses.get(appServer)== null){
            String country = getResources().getConfiguration().getLocales().get(0).getCountry();
            serverUrl = serverAddresses != null ? serverAddresses.get(country) : null;
            defAddress="Def";
            if (serverUrl != null && !serverUrl.equals(serverAddresses.get(defAddress))) {
                HeaderInterceptor.setBypassPattern(serverUrl);
            }
            if (serverUrl==null){
                serverUrl = serverAddresses.get(defAddress);
            }
        }else {
            serverUrl = serverAddresses.get(appServer);
        }

        // Created before any request can subscribe, since createCallback adds every subscription
        // to it.
        disposables = new CompositeDisposable();
        pointView=findViewById(R.id.led_point_view);
        ((Toolbar) findViewById(R.id.toolbar_progress)).setNavigationOnClickListener(this::onNavigateBack);
        findViewById(R.id.view_finder).post(this::setupCameraPreview);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels pending requests, then releases and drops the cached NetworkBinder so the next
        // activity gets a new instance.
        disposables.dispose();
        InstanceCache.getInstance(NetworkBinder.class).unbindNetwork();
        InstanceCache.removeInstance(NetworkBinder.class);
    }

}
