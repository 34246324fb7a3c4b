package app.network2;

import android.util.Log;

import com.welrerio.wifi.Model.PreventConfusionModels.LedDetectInfo;
import com.welrerio.wifi.Model.PreventConfusionModels.LedDetectSession;
import com.welrerio.wifi.WebService.NewHttp.BaseResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import qo.b0_2;
import qo.x_2;
import qo.y_2;

import up.l_2;
import up.p_2;
import up.q_2;
import up.t_2;

import yk.h_2;

/**
 * LED 检测接口
 */
public class LedDetectApi extends RxSchedulers {

    public interface LedDetectService {
        @up.f_2
        h_2<BaseResponse<LedDetectSession>> getSession(@up.x_2 String url, @t_2("point") int point, @t_2("batch_size") int batchSize);


        @p_2
        @l_2
        h_2<BaseResponse<LedDetectInfo>> detect(@up.x_2 String url,
                                                @t_2("s_id") String sessionId,
                                                @t_2("idx") int idx,
                                                @t_2("mode") String mode,
                                                @t_2("version") int version,
                                                @q_2 y_2.c_2 imagePart);

    }


    private static LedDetectService api() {
        return ApiClient.getInstance().getService(LedDetectService.class);
    }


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
    public static h_2<LedDetectSession> fetchSession(String url, int point, int batchSize) {
        Log.i("http", "sessionIdGet point: " + point);
        return applySchedulers(api().getSession(url, point, batchSize)).o(resp -> unwrapSession(resp));
    }


    public static h_2<LedDetectInfo> uploadDetectImage(String url, String sessionId, int idx, String mode, byte[] imageBytes) {

        y_2.a_2 multipartBuilder = new y_2.a_2().f(y_2.k);

        b0_2 file = b0_2.create(imageBytes, x_2.g("image/jpeg"));

        multipartBuilder.b("image", idx + ".jpg", file);

        y_2.c_2 body = multipartBuilder.e().b(0);

        return applySchedulers(api().detect(url, sessionId, idx, mode, 1, body)).o(resp -> unwrapDetectInfo(resp));


    }

}
