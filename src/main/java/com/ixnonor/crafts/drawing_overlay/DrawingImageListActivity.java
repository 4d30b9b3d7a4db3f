/*
 * Shows a list of tracing-image categories built from a JSON array that is cached in shared
 * preferences and refreshed from a web endpoint at most once per local calendar day. onCreate
 * first renders any cached JSON, then calls fetchImages when shouldRefetch finds that
 * lastFetchDate differs from today. cacheResponse stores the new JSON and date, but rebuilds the
 * list only when there was no cache, so a refreshed payload appears on the next launch. Whether
 * "tracingImagesJson" is empty decides both the rendering and whether a progress dialog is shown.
 * A gallery button opens OptionChooserActivity in gallery mode.
 */
package com.ixnonor.crafts.drawing_overlay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import requestparams.AppRequestParams;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import rstream.diy.papercrafts.R;

import tracing.CategoryItem;
import tracing.TracingCategoryAdapter;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DrawingImageListActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read through getPrefs; it holds the "tracingImagesJson" cache and
     * the "lastFetchDate" stamp.
     */
    private SharedPreferences sharedPreferences;
    private RecyclerView categoryRecyclerView;
    private TracingCategoryAdapter tracingCategoryAdapter;
    /**
     * Created only when fetchImages starts with an empty cache, so it stays null during refresh
     * fetches; every reader checks for null or reaches it through getProgressDialog inside a
     * catch.
     */
    private ProgressDialog progressDialog;

    /**
     * Built in onCreate to supply the query parameters appended to the endpoint URL.
     */
    private AppRequestParams requestParams;

    // Fails like an unset lateinit property when onCreate has not assigned the preferences yet.
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = sharedPreferences;
        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sharedPreferences");
            throw null;
        }
        return preferences;
    }

    // Fails like an unset lateinit property when no progress dialog was created.
    private ProgressDialog getProgressDialog() {
        ProgressDialog dialog = progressDialog;
        if (dialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressDialog");
            throw null;
        }
        return dialog;
    }

    /**
     * Issues an asynchronous GET, and the handler callbacks later reach back into the activity
     * through DrawingImageListActivity.this. A dialog is created only when nothing is cached; with
     * a cache the list is already visible, so the refresh runs with no dialog.
     */
    private final void fetchImages(String url) {
        try {
            // StringsKt.equals with ignoreCase false is a null-safe equality, so a missing key
            // (default "") and a stored empty string both count as no cache.
            if (StringsKt.equals(getPrefs().getString("tracingImagesJson", ""), "", false)) {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.downloading_images) + "...");
                // Back presses cannot dismiss it; only the response callbacks or onDestroy close
                // it.
                dialog.setCancelable(false);
                dialog.show();
                progressDialog = dialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Nothing is cached on failure and lastFetchDate is left unchanged, so the next
                // onCreate tries again, and any cached list stays on screen.
                Log.e("API_ERROR", "Request failed: " + (error != null ? error.getMessage() : null));
                ProgressDialog dialog = DrawingImageListActivity.this.progressDialog;
                // The null check covers refresh fetches, where no dialog was ever created.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Intrinsics.checkNotNullParameter(responseBody, "responseBody");
                try {
                    // The cache is still empty at this point because cacheResponse runs after this
                    // check, so the condition that created the dialog also selects it for
                    // dismissal. If the dialog is null, getProgressDialog throws and the catch
                    // only prints the trace.
                    if (StringsKt.equals(DrawingImageListActivity.this.getPrefs().getString("tracingImagesJson", ""), "", false)) {
                        DrawingImageListActivity.this.getProgressDialog().dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The body is decoded as UTF-8 before it is logged and parsed.
                String response = new String(responseBody, Charsets.UTF_8);
                Log.d("API_RESPONSE", response);
                DrawingImageListActivity.this.cacheResponse(response);
            }
        });
    }

    /**
     * Formats the device's current local date as year-month-day. shouldRefetch compares the stored
     * string with this one, so refreshes follow the local calendar day rather than a 24-hour
     * interval.
     */
    private final String todayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String format = sdf.format(new Date());
        Intrinsics.checkNotNullExpressionValue(format, "sdf.format(Date())");
        return format;
    }

    /**
     * Sends fromGallery as true, which makes OptionChooserActivity launch the system image picker
     * instead of loading an image link.
     */
    private static final void openGallery(DrawingImageListActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intent intent = new Intent(activity, OptionChooserActivity.class);
        intent.putExtra("fromGallery", true);
        activity.startActivity(intent);

    }

    /**
     * Expects a JSON array of objects, each with string fields "category" and "name" and an
     * "images" array of strings. For example, [{"category":"A","name":"B","images":["u1","u2"]}]
     * yields one CategoryItem holding two image strings.
     */
    private final void populateCategories(String jsonString) {
        RecyclerView recyclerView = this.categoryRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("categoryRecyclerView");
            throw null;
        }
        recyclerView.setVisibility(View.VISIBLE);
        ArrayList<CategoryItem> categories = new ArrayList<>();
        // The catch sits outside the loop, so a bad element ends parsing but keeps the categories
        // already read; invalid JSON leaves an empty list, and the adapter is built either way.
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int i = 0;
            for (int categoryCount = jsonArray.length(); i < categoryCount; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String categoryName = jsonObject.getString("category");
                String name = jsonObject.getString("name");
                JSONArray imagesArray = jsonObject.getJSONArray("images");
                ArrayList<String> images = new ArrayList<>();
                int j = 0;
                for (int imageCount = imagesArray.length(); j < imageCount; j++) {
                    images.add(imagesArray.getString(j));
                }
                Intrinsics.checkNotNullExpressionValue(categoryName, "category");
                Intrinsics.checkNotNullExpressionValue(name, "name");
                categories.add(new CategoryItem(categoryName, name, images));
            }
        } catch (Exception e) {
            Log.e("categoryCheck", "JSON Parsing Error: " + e.getMessage());
        }
        
        Log.e("categoryCheck", "Category size: " + categories.size());
        for (CategoryItem category : categories) {
            Log.e("categoryCheck", "Category: " + category.getCategory() + ", image: " + category.getImage());
        }

        // Each call installs a new adapter in place of any previous one.
        tracingCategoryAdapter = new TracingCategoryAdapter(categories, this);
        RecyclerView categoryList = this.categoryRecyclerView;
        if (categoryList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("categoryRecyclerView");
            throw null;
        }
        TracingCategoryAdapter adapter = this.tracingCategoryAdapter;
        if (adapter != null) {
            categoryList.setAdapter(adapter);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("tracingCategoryAdapter");
            throw null;
        }
    }

    /**
     * Renders the data only when nothing was cached before; otherwise the screen keeps the older
     * cache that onCreate rendered. It then stores the data and today's date together with
     * apply(), which writes asynchronously, so a later shouldRefetch on the same day returns
     * false.
     */
    private final void cacheResponse(String data) {
        if (StringsKt.equals(getPrefs().getString("tracingImagesJson", ""), "", false)) {
            populateCategories(data);
        }

        getPrefs().edit().putString("tracingImagesJson", data).putString("lastFetchDate", todayDate()).apply();
        Log.d("JSON_DATA", data);
    }

    /**
     * True when no fetch has been stored yet (an empty string never equals a date) or when the
     * last stored fetch is from a different day.
     */
    private final boolean shouldRefetch() {
        String last = getPrefs().getString("lastFetchDate", "");
        return !Intrinsics.areEqual(last, todayDate());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_image_list);

        // A private preferences file named after the package; OptionChooserActivity opens the same
        // file.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(pac…me, Context.MODE_PRIVATE)");
        this.sharedPreferences = sharedPreferences;
        View findViewById = findViewById(R.id.categoryRecyclerView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.categoryRecyclerView)");
        this.categoryRecyclerView = (RecyclerView) findViewById;

        RecyclerView recyclerView = this.categoryRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("categoryRecyclerView");
            throw null;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The endpoint URL gets the query string produced by AppRequestParams appended to it.
        String apiUrl = "https://api.example/sparkle-drawing.php" + (requestParams = new AppRequestParams(this, null, null)).getUrlParams(this);
        // Cached JSON is rendered straight away, without waiting for the network.
        if (!StringsKt.equals(getPrefs().getString("tracingImagesJson", ""), "", false)) {
            populateCategories(String.valueOf(getPrefs().getString("tracingImagesJson", "")));
        }
        // On first launch both the cache and lastFetchDate are empty, so the fetch runs and
        // fetchImages shows its dialog.
        if (shouldRefetch()) {
            fetchImages(apiUrl);
        }


        findViewById(R.id.button_gallery).setOnClickListener((view) -> {
            openGallery(this, view);
        });
    }

    @Override
    protected void onDestroy() {
        // The download may outlast the screen; its dialog must not outlast the window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
