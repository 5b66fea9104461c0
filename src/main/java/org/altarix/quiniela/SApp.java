/*
 * Application subclass holding process-wide shared objects: a static instance set in onCreate, a
 * lazily built Volley request queue on Apache HttpClient with cookies kept across launches, a
 * bitmap memory cache for team drawables, and the default shared preferences. Other classes reach
 * all of these through getInstance(), so they depend on onCreate having run first. Requests are
 * tagged when queued, and onTerminate cancels those under the default tag. A static helper
 * reformats server date strings for display.
 */
package org.altarix.quiniela;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.loopj.android.http.PersistentCookieStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.altarix.quiniela.game.Game;

public class SApp extends Application {

    public static final String SHARED_PREFS_COOKIE_KEY = "Cookie-key";
    public static final String SHARED_PREFS_COOKIE_VALUE = "Cookie-value";
    public static final String COOKIE_KEY = "Cookie";
    public static final String SET_COOKIE_KEY = "Set-Cookie";
    public static final String SESSION_COOKIE_PREFIX = "remember_";

    public static final String INTENT_EXTRA = "extra";
    public static final String INTENT_EXTRA_NEWS = "is_news";

    public static final String TAG = "VolleyTag";

    public static int ROOM = 0;

    public static final String ANDROID = "android";

    /**
     * Only a placeholder until onCreate replaces it with the api_url string resource; code that
     * reads it earlier gets this literal.
     */
    public static String API_URL = "https://app-backend.example/su/api/";

    public static Game currentGame;


    private RequestQueue mRequestQueue;
    private SharedPreferences prefs;

    /**
     * Set once in onCreate and returned by getInstance(); it is null before that.
     */
    private static SApp app;

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;

        API_URL = getResources().getString(R.string.api_url);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // maxMemory() is in bytes, so this is the heap ceiling in kilobytes, the same unit sizeOf
        // reports.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // One eighth of the heap: a 64 MB ceiling gives 65536 KB, so the cache holds up to 8192 KB
        // of bitmaps.
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bitmap size in kilobytes so it matches the capacity's unit: a 100x100 ARGB_8888
                // bitmap has 400 row bytes, so 400*100/1024 = 39 KB after integer division.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        cancelPendingRequests(TAG);
    }

    public static synchronized SApp getInstance(){
        return app;
    }

    public RequestQueue getRequestQueue() {

        // Built on first use on the calling thread and reused afterwards; every addToRequestQueue
        // call goes through here.
        if (mRequestQueue == null) {
            BasicHttpParams cm_params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            // A thread-safe connection manager is needed because Volley's several network
            // dispatcher threads share this one client.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(cm_params, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, cm_params);
            // Cookies set by the server are stored persistently, so the session cookie goes out
            // with every later request, even after the app restarts.
            CookieStore myCookieStore = new PersistentCookieStore(getApplicationContext());
            httpClient.setCookieStore(myCookieStore);
            HttpStack httpStack = new HttpClientStack(httpClient);
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), httpStack);
        }

        return mRequestQueue;
    }

    protected LruCache<String, Bitmap> cache;

    /**
     * Stores only when the key is absent, so the first bitmap decoded for a key is kept.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            cache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return cache.get(key);
    }

    /**
     * The key must be one of the drawables map's keys ("1" to "32"); the cache key is the resource
     * id as a decimal string, the same key BitmapWorkerTask stores under.
     */
    public void loadBitmap(String key, ImageView imageView) {
        // bitmaps are cached under their resource id
        final Bitmap bitmap = getBitmapFromMemCache(String.valueOf(drawables.get(key)));

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            final int resId = drawables.get(key);
            // On a cache miss the view is still filled right away from the resource; the
            // background task only fills the cache for later calls.
            imageView.setImageResource(drawables.get(key));

            BitmapWorkerTask task = new BitmapWorkerTask();

            task.execute(resId);
        }
    }

    /**
     * Decodes a drawable off the main thread and puts it in the memory cache; it has no
     * onPostExecute, so it never touches an ImageView.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... params) {

            // params[0] is the drawable resource id passed by loadBitmap.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), params[0]);

            addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);

            return bitmap;
        }
    }


    /**
     * Maps team ids as strings to flag drawables t1 to t32; these keys match the ids
     * Equipo.getTeams assigns to its first 32 entries.
     */
    public static final Map<String, Integer> drawables = new HashMap<String, Integer>() {
        {
            put("1", R.drawable.t1);
            put("2", R.drawable.t2);
            put("3", R.drawable.t3);
            put("4", R.drawable.t4);
            put("5", R.drawable.t5);
            put("6", R.drawable.t6);
            put("7", R.drawable.t7);
            put("8", R.drawable.t8);
            put("9", R.drawable.t9);
            put("10", R.drawable.t10);
            put("11", R.drawable.t11);
            put("12", R.drawable.t12);
            put("13", R.drawable.t13);
            put("14", R.drawable.t14);
            put("15", R.drawable.t15);
            put("16", R.drawable.t16);
            put("17", R.drawable.t17);
            put("18", R.drawable.t18);
            put("19", R.drawable.t19);
            put("20", R.drawable.t20);
            put("21", R.drawable.t21);
            put("22", R.drawable.t22);
            put("23", R.drawable.t23);
            put("24", R.drawable.t24);
            put("25", R.drawable.t25);
            put("26", R.drawable.t26);
            put("27", R.drawable.t27);
            put("28", R.drawable.t28);
            put("29", R.drawable.t29);
            put("30", R.drawable.t30);
            put("31", R.drawable.t31);
            put("32", R.drawable.t32);
        }
    };

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        VolleyLog.d("Adding request to queue %s", req.getUrl());

        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Always uses the default tag.
        req.setTag(TAG);

        VolleyLog.d("Adding request to queue %s", req.getUrl());

        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if the queue was never built, rather than building one just to cancel on
        // it.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and reformats as "d / MMM / yyyy HH:mm" with the default
     * locale; input that doesn't parse returns "N/A". Formatters are made per call, so no instance
     * is shared between threads.
     */
    public static String getTimestamp(String date){
        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar c = Calendar.getInstance();
        String d = "N/A";
        try {
            c.setTime(currentFormat.parse(date));

            SimpleDateFormat desiredFormat = new SimpleDateFormat("d / MMM / yyyy HH:mm");

            d = desiredFormat.format(c.getTime());
        } catch (ParseException e) {
        }

        return d;
    }

    /**
     * Default shared preferences loaded in onCreate; null if called before then.
     */
    public SharedPreferences preferences(){
        return prefs;
    }
}
