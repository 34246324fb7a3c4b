/*
 * A lazily created singleton that holds one Gson set up for dates in the yyyy-MM-dd'T'HH:mm:ss
 * form, with helpers to parse and serialize objects and lists. Null or empty input does not throw:
 * parsing it returns null and serializing it returns an empty string.
 */
package app.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 处理工具类
 */
public class JsonHelper {

    private static JsonHelper jsonHelper;
    private Gson _gson;

    private JsonHelper() {
        _gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
    }

    /**
     * The first call creates the instance; every later call returns the same object and therefore
     * the same Gson.
     */
    public static JsonHelper getInstance() {
        if (jsonHelper == null) {
            synchronized (JsonHelper.class) {
                if (jsonHelper == null) {
                    jsonHelper = new JsonHelper();
                }
            }
        }
        return jsonHelper;
    }

    public Gson getGson() {
        return _gson;
    }

    /**
     * 解析 JSON 数组，返回对应类型的对象集合
     */
    public <T> List<T> parseList(String strJson, Class<T> type) {
        // A null or empty string returns null, not an empty list. JSON that is not an array makes
        // getAsJsonArray throw.
        if (!TextUtils.isEmpty(strJson)) {
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(strJson).getAsJsonArray();
            if (jsonArray != null) {
                List<T> result = new ArrayList<>();
                for (JsonElement element : jsonArray) {
                    // Elements that fail to convert are printed and skipped, so the list can be
                    // shorter than the array. For example, a three-element array whose middle
                    // element fails gives a two-element list.
                    try {
                        result.add(_gson.fromJson(element, type));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * 将 JSON 字符串解析为指定类型的对象
     */
    public <T> T parse(String strJson, Class<T> type) {
        if (TextUtils.isEmpty(strJson)) {
            return null;
        }
        // Unlike parseList, this method does not catch conversion errors; they propagate to the
        // caller.
        return _gson.fromJson(strJson, type);
    }

    /**
     * 将对象集合转为 JSON 字符串
     */
    public <T> String toJsonList(List<T> data) {
        // Null becomes "" while an empty list becomes "[]", so callers can tell the two apart by
        // the output.
        return (data == null) ? "" : _gson.toJson(data);
    }

    /**
     * 将对象转为 JSON 字符串
     */
    public <T> String toJson(T data) {
        return (data == null) ? "" : _gson.toJson(data);
    }
}
