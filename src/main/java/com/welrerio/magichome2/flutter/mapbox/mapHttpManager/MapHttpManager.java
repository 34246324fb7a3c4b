package com.welrerio.magichome2.flutter.mapbox.mapHttpManager;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.magichome2.flutter.mapbox.bean.GeocodeResult;
import com.welrerio.magichome2.flutter.mapbox.bean.TDTMapResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import qo.a0_2;
import qo.c0_2;
import qo.e_2;
import qo.f_2;
import qo.z_2;

/**
 * Holds one listener and one call at a time. Starting a new lookup cancels the previous call so
 * only the latest request is kept.
 */
public class MapHttpManager {
    private static final String TIAN_DI_TU_URL = "http://api.tianditu.gov.cn/geocoder";

    private final z_2 client;
    private  IGeocodeResultListener listener;
    private e_2 call;

    public MapHttpManager() {
        client = new z_2.a_2()
                .e(4, TimeUnit.SECONDS)
                .S(4, TimeUnit.SECONDS)
                .d(4, TimeUnit.SECONDS)
                .c();

        call=null;
    }

    private void getUrl(String url) {
        a0_2 request = new a0_2.a_2()
                .t(url)
                .d()
                .b();
        // call is stored before enqueueing so cancelRequest and the next lookup can cancel this
        // request.
        call =  client.c(request);

        call.s(new f_2() {
            @Override
            public void onFailure(e_2 call, IOException e) {

                // The listener is read when the reply arrives, so removing it first drops the
                // result silently.
                if(listener == null){
                    return;
                }

                listener.onFailure(e.getMessage());

            }

            @Override
            public void onResponse(e_2 call, c0_2 response) throws IOException {
                if (listener == null){
                    return;
                }

                if(!response.n()){
                    listener.onFailure(response.o());
                    return;
                }

                String json = response.a().string();

                Log.d("TAG", "requestGeocodeByLatLog json:" + json);

                // The TypeToken makes Gson build the result as GeocodeResult, which is what the
                // cast below relies on.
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
        // Once call is null, further calls do nothing.
        if (call!=null){
            call.cancel();
            call=null;
        }
    }
    public void  removeGeocodeListener(){
        listener=null;
    }

    /**
     * Coordinates use Java's default double text, with lon before lat. For example, lat 31.2 and
     * lng 121.5 give postStr={'lon':121.5,'lat':31.2,'ver':1}.
     */
    public void  requestGeocodeByLatLog(double lat,double lng){

        //这里将URL拼接上传入的经纬度和后台填写好的参数
        String url = TIAN_DI_TU_URL + "?postStr={'lon':"+lng+",'lat':"+lat+",'ver':1}&type=geocode&tk=YOUR_TIANDITU_TOKEN";
        //如果还有请求没有断开，先断开
        if (call != null){
            call.cancel();
            call=null;
        }
        getUrl(url);
    }
}
