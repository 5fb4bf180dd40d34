/*
 * Keeps one Volley request queue for the given context and checks whether a network connection is
 * up. addRequestToQueue builds the queue on its first call, so isNetworkAvailable works even
 * before any request has been sent.
 */
package in.co.fenrilor.fenrilor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class NetworkController {
    private RequestQueue mRequestQueue;
    private Context mContext;

    public NetworkController(Context context) {
        this.mContext = context;
    }

    public boolean addRequestToQueue(Request request, String tag) {
        if (mRequestQueue == null) {
            createRequestQueue();
        }
        // A 5000 ms timeout with zero retries means a request that times out fails at once instead
        // of being resent; this replaces any retry policy the caller had set.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return mRequestQueue.add(request) != null;
    }

    private void createRequestQueue() {
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
        // A null active network means there is no connection at all, so it returns false before
        // isConnected is ever called.
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
