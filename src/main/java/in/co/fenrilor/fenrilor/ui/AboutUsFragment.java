/*
 * Fragment that shows an about-us text and the app's version name. On view creation it styles a
 * scrolling TextView. If the network controller reports a connection, it fetches the text over
 * HTTP with Volley; otherwise it renders the copy stored under "about_us" in BARCSharedPrefs. A
 * successful fetch stores the trimmed response and then re-renders from preferences, so both paths
 * display the stored copy. The host activity must be a HomeScreenActivity, because
 * onActivityCreated casts to it to show the back icon.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;

/**
 * Custom class for about US.
 */
public class AboutUsFragment extends BaseFragment {
    private static final String TAG = "AboutUsFragment";
    /**
     * Assigned in onCreateView before showAboutUsData runs; the success listener later writes into
     * it through showDataFromLocal.
     */
    private TextView tv;

    public AboutUsFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; no options are passed to this screen.
     */
    public static AboutUsFragment newInstance() {
        AboutUsFragment fragment = new AboutUsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("About us Fragment", "onAttach has been called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("About us Fragment", "onCreate has been called");
        getArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("About us Fragment", "onActivityCreated has been called");
        ((HomeScreenActivity) getActivity()).showBackIcon(true);
        // Logs "ScreenAboutUsFragment", since no separator is added between the two parts.
        Crashlytics.log("Screen" + TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("About us Fragment", "onCreateView has been called");
        // Loaded from assets each time the view is built, and applied to both the about text and
        // the version label.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/Lato-Regular.ttf");
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        tv = (TextView) view.findViewById(R.id.txt_private_policy);
        tv.setTypeface(typeface);
        // Lets the TextView scroll its own content when the text is taller than the view.
        tv.setMovementMethod(new ScrollingMovementMethod());
        // Must come after tv is assigned, because both branches write into tv.
        showAboutUsData();
        TextView txtVersion = (TextView) view.findViewById(R.id.txt_version);
        // For a versionName of 1.2 this shows "Version: 1.2".
        txtVersion.setText("Version: " + getVersionName());
        txtVersion.setTypeface(typeface);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("About us Fragment", "onStart has been called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("About us Fragment", "onResume has been called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("About us Fragment", "onPause has been called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("About us Fragment", "onStop has been called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("About us Fragment", "onDestroyView has been called");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("About us Fragment", "onDestroy has been called");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("About us Fragment", "onDetach has been called");
    }

    private void showAboutUsData() {
        // With no connection, falls back to the last stored copy, which shows as empty text if
        // nothing was ever fetched.
        if (networkController.isNetworkAvailable()) {
            getAboutUsDataFromServer();
        } else {
            showDataFromLocal();
        }
    }

    private void showDataFromLocal() {
        // The stored value is parsed as HTML; a missing key gives the empty default and a blank
        // view.
        String aboutUsString = BARCSharedPrefs.getInstance(getContext()).getString("about_us", "");
        tv.setText(Html.fromHtml(aboutUsString));
    }

    private void getAboutUsDataFromServer() {

        // The application context outlives this screen, which may be gone when the answer arrives.
        final Context context = getContext().getApplicationContext();
        // A new queue is created per call and stopped in both listeners, so each queue serves only
        // this one request.
        final RequestQueue queue = Volley.newRequestQueue(getContext());
        // File.separator is "/" on Android, so this joins the base path and the service name with
        // a slash.
        String url = "https://mobileapp.example/Mobile/api/services" + File.separator + "GetAboutusDetails";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // A null or empty response leaves both the stored copy and the displayed
                        // text unchanged.
                        if (response == null || response.isEmpty()) return;
                        String aboutUs = response.trim();
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so the read in showDataFromLocal right after already sees the new
                        // value.
                        BARCSharedPrefs.getInstance(context).edit().
                                putString("about_us", aboutUs).apply();
                        showDataFromLocal();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // getContext returns null once the fragment is detached, and the toast is skipped
                // in that case.
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.about_us_err, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 500000 ms timeout with zero retries, so a failure or timeout goes straight to the error
        // listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /*Get version name*/
    private String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for no extra package details; only versionName is read from the result.
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        return packageInfo.versionName;

    }
}
