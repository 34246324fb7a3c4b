/*
 * Retrofit calls for LED detection: one fetches a session for a point and batch size, the other
 * uploads one JPEG frame per index to be detected within that session. Each call subscribes on the
 * IO scheduler, is observed on the main thread, and is unwrapped from BaseResponse. Subscribers
 * therefore get the data alone, or a RequestErrorException through onError.
 */
package app.network;

import android.util.Log;

import com.welrerio.wifi.Model.PreventConfusionModels.LedDetectInfo;
import com.welrerio.wifi.Model.PreventConfusionModels.LedDetectSession;
import com.welrerio.wifi.WebService.NewHttp.BaseResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import io.reactivex.Observable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * LED 检测接口
 */
public class LedDetectApi extends RxSchedulers {

    public interface LedDetectService {
        @GET
        Observable<BaseResponse<LedDetectSession>> getSession(@Url String url, @Query("point") int point, @Query("batch_size") int batchSize);


        @POST
        @Multipart
        Observable<BaseResponse<LedDetectInfo>> detect(@Url String url,
                                                @Query("s_id") String sessionId,
                                                @Query("idx") int idx,
                                                @Query("mode") String mode,
                                                @Query("version") int version,
                                                @Part MultipartBody.Part imagePart);

    }


    /**
     * The service is looked up from RetrofitClient on every call instead of being kept here.
     */
    private static LedDetectService api() {
        return RetrofitClient.getInstance().getService(LedDetectService.class);
    }


    /**
     * Code 0 means success. A success with null data becomes code -99, and any other code carries
     * the server's msg. A throw inside map reaches subscribers as onError, and ErrorConsumer
     * passes it on unchanged.
     */
    private static LedDetectSession unwrapSession(BaseResponse<LedDetectSession> resp) {
        if (resp.code == 0) {
            if (resp.data == null) throw new RequestErrorException(-99, "null data exception");
            return resp.data;
        }
        throw new RequestErrorException(resp.code, resp.msg);
    }


    private static LedDetectInfo unwrapDetectInfo(BaseResponse<LedDetectInfo> resp) {
        if (resp.code == 0) {
            if (resp.data == null) throw new RequestErrorException(-99, "null data exception");
            return resp.data;
        }
        throw new RequestErrorException(resp.code, resp.msg);
    }


    /**
     * 领取数据
     */
    public static Observable<LedDetectSession> fetchSession(String url, int point, int batchSize) {
        Log.i("http", "sessionIdGet point: " + point);
        // The map is applied after observeOn, so unwrapping runs on the main thread.
        return applySchedulers(api().getSession(url, point, batchSize)).map(resp -> unwrapSession(resp));
    }


    public static Observable<LedDetectInfo> uploadDetectImage(String url, String sessionId, int idx, String mode, byte[] imageBytes) {

        // A one-part form is built only to take its first Part. For example, idx 3 gives a part
        // named image with the file name 3.jpg.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        RequestBody file = RequestBody.create(imageBytes, MediaType.get("image/jpeg"));

        multipartBuilder.addFormDataPart("image", idx + ".jpg", file);

        MultipartBody.Part body = multipartBuilder.build().part(0);

        // The version query parameter is always sent as 1.
        return applySchedulers(api().detect(url, sessionId, idx, mode, 1, body)).map(resp -> unwrapDetectInfo(resp));


    }

}
