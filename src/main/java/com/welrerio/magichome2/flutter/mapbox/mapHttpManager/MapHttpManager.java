/*
 * Turns a latitude/longitude pair into an address by sending a GET to a geocoder service and
 * passing the parsed reply to a single registered listener. requestGeocodeByLatLog builds the URL
 * and cancels any call still running, then getUrl enqueues the new call. The stored call field is
 * what cancelRequest and the next lookup cancel. Callbacks run on an OkHttp background thread, so
 * a listener has to switch threads itself before it touches UI. Register a listener with
 * addGeocodeListener before requesting, because a reply that arrives with no listener is dropped.
 */
package com.welrerio.magichome2.flutter.mapbox.mapHttpManager;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.magichome2.flutter.mapbox.bean.GeocodeResult;
import com.welrerio.magichome2.flutter.mapbox.bean.TDTMapResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.util.SettingsStore;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MapHttpManager {
    /**
     * Fallback endpoint, used when the settings store has no geocoder_url value.
     */
    private static final String TIAN_DI_TU_URL = "http://api.tianditu.gov.cn/geocoder";

    private final OkHttpClient client;
    private  IGeocodeResultListener listener;
    private Call call;

    public MapHttpManager() {
        // Connect, read and write each give up after four seconds, and a timeout reaches the
        // listener through onFailure with the IOException message.
        client = new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .build();

        call=null;
    }

    private void getUrl(String url) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // Kept in the field so that a later lookup or cancelRequest can cancel this exact call.
        call =  client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled for a newer lookup (or by cancelRequest) reports nothing.
                if (call.isCanceled()) return;

                // The listener is read once when the reply arrives, so removing it first drops
                // the result silently.
                IGeocodeResultListener listener = MapHttpManager.this.listener;
                if(listener == null){
                    return;
                }

                listener.onFailure(e.getMessage());

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                IGeocodeResultListener listener = MapHttpManager.this.listener;
                if (listener == null){
                    return;
                }

                // A non-2xx HTTP status is reported with its status message, and the body is not
                // parsed.
                if(!response.isSuccessful()){
                    listener.onFailure(response.message());
                    return;
                }

                String json = response.body().string();

                Log.d("TAG", "requestGeocodeByLatLog json:" + json);

                // The TypeToken makes Gson build the result as a GeocodeResult, but the variable
                // is declared raw, which is why the cast below is needed.
                TDTMapResponse tdtMapResponse = new Gson().fromJson(json, new TypeToken<TDTMapResponse<GeocodeResult>>() {
                }.getType());

                // status "0" marks a successful lookup
                if (tdtMapResponse.getStatus().equals("0")) {
                    listener.onSuccess((GeocodeResult) tdtMapResponse.getResult());
                } else {
                    listener.onFailure(tdtMapResponse.getMsg());
                }

            }
        });
    }

    public void addGeocodeListener(IGeocodeResultListener listener){
        this.listener =listener;
    }

    public void cancelRequest(){
        if (call!=null){
            call.cancel();
            call=null;
        }
    }
    public void  removeGeocodeListener(){
        listener=null;
    }

    /**
     * The service expects longitude first: lat 30.5 and lng 114.3 give
     * postStr={'lon':114.3,'lat':30.5,'ver':1}.
     */
    public void  requestGeocodeByLatLog(double lat,double lng){

        //这里将URL拼接上传入的经纬度和后台填写好的参数
        String url = SettingsStore.getInstance().getString("geocoder_url", TIAN_DI_TU_URL) + "?postStr={'lon':"+lng+",'lat':"+lat+",'ver':1}&type=geocode&tk=YOUR_TIANDITU_TOKEN";
        //如果还有请求没有断开，先断开
        if (call != null){
            call.cancel();
            call=null;
        }
        getUrl(url);
    }
}
