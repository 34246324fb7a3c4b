/*
 * Base for activities that open one Flutter page through a shared splash route. A subclass names
 * the page and may add a params string. getInitialRoute packs these, together with an app key and
 * secure value, into JSON under the route's "params" query. The Dart entrypoint comes from
 * manifest meta-data when present, and the entrypoint args carry the same key and secure value.
 */
package com.welrerio.magichome2.flutter;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.network.JsonHelper;

import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.embedding.android.FlutterActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class NewFlutterEngineActivity extends FlutterActivity {

    public static final String splashPageRoute = "108/new_engine_splash_page";

    /**
     * Must not return null, because getInitialRoute passes it through requireNonNull.
     */
    abstract String getPageName();

    /**
     * The default null leaves the "pageParams" key out of the route JSON.
     */
    String getPageParams() {
        return null;
    }

    @NonNull
    @Override
    public String getDartEntrypointFunctionName() {
        // Lookup order: app meta-data "welrerio.flutter.Entrypoint", then "io.flutter.Entrypoint" on
        // MagicHome2FlutterActivity, then the FlutterActivity default. Any exception, such as a
        // missing meta-data bundle, also falls back to the default.
        try {
            ApplicationInfo info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData.getString("welrerio.flutter.Entrypoint");
            if (value != null) {
                return value;
            }
            ComponentName componentName = new ComponentName(this.getPackageName(), MagicHome2FlutterActivity.class.getName());
            ActivityInfo activityInfo = this.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            value = activityInfo.metaData.getString("io.flutter.Entrypoint");
            if (value != null) {
                return value;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.getDartEntrypointFunctionName();
    }

    @Override
    public List<String> getDartEntrypointArgs() {
        // AppKey, Secure
        return Arrays.asList("YOUR_APP_KEY", "YOUR_APP_SECURE");
    }

    /**
     * For example, page "110/productsListPage" gives "108/new_engine_splash_page?params=" followed
     * by a JSON object with page, appKey and appSecure. The JSON is appended without URL encoding,
     * and HashMap sets no key order.
     */
    @Override
    public String getInitialRoute() {
        Map<String, String> params = new HashMap<>();
        params.put("page", Objects.requireNonNull(getPageName()));
        params.put("appKey", "YOUR_APP_KEY");
        params.put("appSecure", "YOUR_APP_SECURE");
        String pageParams = getPageParams();
        if (pageParams != null) {
            params.put("pageParams", pageParams);
        }

        String query = JsonHelper.getInstance().toJson(params);

        return splashPageRoute + "?params=" + query;
    }
}
