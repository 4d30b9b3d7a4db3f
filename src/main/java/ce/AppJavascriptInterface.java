package ce;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/** The share card page's "appInterface". Calls arrive on a background thread. */
public class AppJavascriptInterface {

    private final Activity activity;

    public AppJavascriptInterface(Activity activity) {
        this.activity = activity;
    }

    /** Offers the card's text to other apps through the share sheet. */
    @JavascriptInterface
    public void shareCard(String text) {
        activity.runOnUiThread(() -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(send, null));
        });
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(activity::finish);
    }
}
