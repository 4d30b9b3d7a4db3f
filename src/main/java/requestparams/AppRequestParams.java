package requestparams;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.loopj.android.http.AsyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Query parameters that describe the app to its servers and pages: package name, version code,
 * saved language and premium state.
 */
public class AppRequestParams {

    public static int versionCode;

    public final JsonStore jsonStore;

    // The two trailing arguments are always passed as null by the callers and are not read.
    public AppRequestParams(Context context, String unused1, String unused2) {
        jsonStore = new JsonStore(context);
        try {
            versionCode = (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The query without a leading "?" or "&". */
    public String getQueryString(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean premium = prefs.getBoolean("purchased", false)
                || prefs.getBoolean("monthlySubscribed", false)
                || prefs.getBoolean("sixMonthSubscribed", false)
                || prefs.getBoolean("ConsumablePremiumFullApp", false);
        return "appname=" + encode(context.getPackageName())
                + "&versionCode=" + versionCode
                + "&lang=" + encode(prefs.getString("languageset", "en"))
                + "&premium=" + premium;
    }

    public String getUrlParams(Context context) {
        return "?" + getQueryString(context);
    }

    public String queryParams(Context context) {
        return "?" + getQueryString(context);
    }

    public String urlParams(Context context) {
        return "&" + getQueryString(context);
    }

    public AsyncHttpClient httpClient() {
        return new AsyncHttpClient();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps downloaded JSON in the app's preferences, readable back with getString(key). */
    public static class JsonStore {
        private final Context context;

        JsonStore(Context context) {
            this.context = context;
        }

        public void saveData(String data, String key) {
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString(key, data).apply();
        }
    }
}
