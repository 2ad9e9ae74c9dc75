/*
 * Holds the single Volley queue the theme module uses to talk to the server, built on the
 * application context. postGetJsonObjectRequest can first hand a cached copy of the answer to
 * every listener at once, on the caller's thread, and then queues a GET tagged with its url.
 * Volley's answer or error is passed to a snapshot of the listeners together with that url, so
 * each listener tells its requests apart by url. cancelRequest drops the requests with one url,
 * and release cancels all of them, stops the queue, forgets the listeners and clears the
 * singleton.
 */
package com.lantavel.common.thememodule.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Process-wide access to the theme server over one Volley queue. Requests are tagged with their
 * url, and every listener hears each answer together with the url its request was made with.
 */
public class RemoteInteractor {
    private static final String TAG = RemoteInteractor.class.getSimpleName();

    /**
     * Guarded by the class lock in both getInstance and release.
     */
    private static RemoteInteractor sInstance = null;

    private RequestQueue mRequestQueue = null;
    /**
     * Registration order is notification order.
     */
    private final ArrayList<RemoteResponseListener> mListeners = new ArrayList<RemoteResponseListener>();

    public interface RemoteResponseListener {
        void onResponse(String requestUrl, Object response);

        void onCacheResponse(String requestUrl, Object response);

        void onErrorResponse(String requestUrl, VolleyError error);
    }

    public static synchronized RemoteInteractor getInstance(Context context) {
        if (null == sInstance) {
            // The application context keeps the queue from holding an activity.
            sInstance = new RemoteInteractor(context.getApplicationContext());
        }
        return sInstance;
    }

    private RemoteInteractor(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public void addListener(RemoteResponseListener listener) {
        // Duplicates are ignored, so one listener hears each answer once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(RemoteResponseListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @param shouldCache      keep the answer in the queue's cache
     * @param deliverCacheFirst hand a cached copy, if there is one, to onCacheResponse first
     */
    public void postGetJsonObjectRequest(final String url, boolean shouldCache, boolean deliverCacheFirst) {
        if (deliverCacheFirst) {
            // Volley keys the cache of a GET request by its url, which is why the url works as the
            // lookup key.
            Cache.Entry entry = mRequestQueue.getCache().get(url);
            if (null != entry) {
                try {
                    JSONObject cached = new JSONObject(new String(entry.data, "UTF-8"));
                    for (RemoteResponseListener listener : listeners()) {
                        listener.onCacheResponse(url, cached);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "cached answer of " + url + " is not readable: " + e);
                }
            }
        }

        // The cast selects the constructor that takes a JSON body; null sends none.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        for (RemoteResponseListener listener : listeners()) {
                            listener.onResponse(url, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        for (RemoteResponseListener listener : listeners()) {
                            listener.onErrorResponse(url, error);
                        }
                    }
                });
        request.setShouldCache(shouldCache);
        // The url tag lets cancelRequest find every queued request for that url, duplicates
        // included.
        request.setTag(url);
        mRequestQueue.add(request);
    }

    /** A copy, so that a listener may remove itself while it is told. */
    private ArrayList<RemoteResponseListener> listeners() {
        return new ArrayList<RemoteResponseListener>(mListeners);
    }

    public void cancelRequest(final String url) {
        if (null != url) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Tags are urls, so this matches all requests posted for the same url.
                    return url.equals(request.getTag());
                }
            });
        }
    }

    /**
     * Cancels every request, stops the queue and forgets the listeners; the next getInstance
     * makes a new queue.
     */
    public void release() {
        // Holding the class lock keeps getInstance from handing out this instance while it is
        // being taken apart.
        synchronized (RemoteInteractor.class) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            mRequestQueue.stop();
            mListeners.clear();
            // A newer instance made after this one is left in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
