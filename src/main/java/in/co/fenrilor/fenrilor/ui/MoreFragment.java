/*
 * Backs a settings tab: it shows the app version, the signed-in address and an unread-notification
 * badge, and sends each button to a sub-screen, a data refresh or a server logout. Sub-screens are
 * pushed onto this tab's stack through the host's pushFragments under MORE_FRAGMENT. A confirmed
 * logout clears the notification store, the posted notifications and the provider prefs before
 * returning to LoginActivity. onResume recomputes the badge from the notification store, and
 * onPause cancels a refresh task started by the Refresh button.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.asynctask.GetDataAsyncTask;
import in.co.fenrilor.fenrilor.db.NotificationDataSource;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Settings tab: version, logged-in email, unread notification badge, data refresh, logout, about,
 * change password, feedback and notifications.
 */
public class MoreFragment extends BaseFragment {
    private static final String TAG = MoreFragment.class.getSimpleName();
    /**
     * Key naming this tab's stack in the host's pushFragments calls.
     */
    public static String MORE_FRAGMENT = "More";

    private TextView mTxtVersion;
    private TextView mTxtBadge;
    private TextView mTxtUserEmail;
    private Button mBtnLogout;
    /**
     * Assigned only when the logout request is queued; both logout listeners dismiss it.
     */
    private ProgressDialog progressDialog;
    private Button mBtnAboutUs;
    private Button mBtnFeedback;
    private Button mBtnRefresh;
    private Button mBtnNotifications;
    /**
     * Kept in a field so onPause can cancel a refresh that is still running.
     */
    private GetDataAsyncTask getDataAsyncTask;
    private Button mBtnChangePassword;


    /**
     * The arguments are an empty Bundle, and nothing in this class reads them.
     */
    public static MoreFragment newInstance() {
        MoreFragment moreFragment = new MoreFragment();
        Bundle arguments = new Bundle();
        moreFragment.setArguments(arguments);
        return moreFragment;
    }


    /**
     * Retaining the instance keeps fields such as getDataAsyncTask across configuration changes,
     * while onCreateView rebuilds the views.
     */
    public MoreFragment() {
        this.setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container,
                false);

        mTxtBadge = (TextView) view.findViewById(R.id.txtBadgeCount);
        // Hidden until onResume finds unread notifications.
        mTxtBadge.setVisibility(View.GONE);
        mTxtVersion = (TextView) view.findViewById(R.id.txt_version);

        mTxtVersion.setText("Version: " + DeviceUtils.getApplicationVersion(getContext()));

        String emailId = provider.getUsername();
        mTxtUserEmail = (TextView) view.findViewById(R.id.txt_user_email);

        mTxtUserEmail.setText(Html.fromHtml("Logged in as: " + emailId));

        mBtnRefresh = (Button) view.findViewById(R.id.btn_refresh);
        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForDataUpdation();
            }
        });

        mBtnLogout = (Button) view.findViewById(R.id.btn_logout);
        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogoutOperation();
            }
        });

        mBtnAboutUs = (Button) view.findViewById(R.id.btn_about_us);
        mBtnAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.pushFragments(MORE_FRAGMENT, AboutUsFragment.newInstance(), true);
            }
        });

        mBtnChangePassword = (Button) view.findViewById(R.id.btn_change_password);
        mBtnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.pushFragments(MORE_FRAGMENT, ChangePasswordFragment.newInstance(), true);
            }
        });

        mBtnFeedback = (Button) view.findViewById(R.id.btn_feedback);
        mBtnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        mBtnNotifications = (Button) view.findViewById(R.id.btn_notification);
        mBtnNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.pushFragments(MORE_FRAGMENT, NotificationListFragment.newInstance(), true);
            }
        });


        return view;
    }

    /**
     * Local data is cleared only when the server answers with a boolean status of true. A false
     * status, a missing key or a network error just shows the logout error and leaves the user
     * signed in.
     */
    private void performLogoutOperation() {

        String httpLink = "https://mobileapp.tvratings.example/MobileApp/api/services" + File.separator
                + "V3LogoutUser";
        JSONObject logoutRequest = new JSONObject();
        try {
            logoutRequest.put("userMasterID", provider.getMasterId());
            logoutRequest.put("deviceID",
                    DeviceUtils.getDeviceUniqueId(getContext()));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, httpLink,
                logoutRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {

                    boolean status = response.getBoolean("status");
                    if (status) {
                        NotificationDataSource notificationDataSource = new NotificationDataSource(mActivity);
                        notificationDataSource.open();
                        notificationDataSource.dropTableAndCreate();
                        notificationDataSource.close();
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        // cancelAll removes every notification this app has posted.
                        notificationManager.cancelAll();
                        // Provider prefs are reset after the local notification data is cleared.
                        // LoginActivity is then started, and finishAffinity closes the screens
                        // below it.
                        provider.resetPrefs();

                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(intent);
                        ActivityCompat.finishAffinity(getActivity());
                    } else {
                        Toast.makeText(getContext(), R.string.err_logout, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    Toast.makeText(getContext(), R.string.err_logout, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), R.string.err_logout, Toast.LENGTH_LONG).show();

            }
        });
        boolean isRequestSent = networkController.addRequestToQueue(jsonRequest, "logOutRequest");
        // The dialog is built only after successful queuing and cannot be cancelled, so it stays
        // until a listener dismisses it.
        if (!isRequestSent) {
            Toast.makeText(getContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
        } else {

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.mg_log_out));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        getNotificationCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The count is recomputed on each resume, so coming back from the notification list
        // updates the badge.
        showUnreadNotificationCount();
    }

    /**
     * Queries the unread count from the notification store on the calling thread. A positive count
     * shows its number on the badge, and zero hides the badge.
     */
    public void showUnreadNotificationCount() {
        NotificationDataSource notificationDataSource = new NotificationDataSource(getContext());

        notificationDataSource.open();
        int unreadNotificationCount = notificationDataSource.getUnreadNotificationCount();
        notificationDataSource.close();

        if (unreadNotificationCount > 0) {
            if (mTxtBadge != null) {
                mTxtBadge.setVisibility(View.VISIBLE);
                mTxtBadge.setText(String.valueOf(unreadNotificationCount));
            } else {
                mTxtBadge.setVisibility(View.GONE);
            }
        } else {
            if (mTxtBadge != null) {
                mTxtBadge.setVisibility(View.GONE);
            }
        }
    }

    private void getNotificationCount() {

        NotificationDataSource notificationDataSource = new NotificationDataSource(getActivity());
        notificationDataSource.open();
        notificationDataSource.close();

    }

    /**
     * Needs a connection; when offline it only shows a toast. The version code is saved right
     * after the task starts, not when it completes, and any exception in this block is printed and
     * ignored.
     */
    private void checkForDataUpdation() {
        if (networkController.isNetworkAvailable()) {
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                int versionCode = packageInfo.versionCode;

                getDataAsyncTask = new GetDataAsyncTask(getActivity(), provider,
                        networkController);

                getDataAsyncTask.execute();

                BARCSharedPrefs.setAppVersionCode(versionCode, getActivity());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();

        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The cast assumes HomeScreenActivity hosts this fragment; any other host throws
        // ClassCastException. The back icon is hidden while this screen is shown.
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).showBackIcon(false);

        // Adds a breadcrumb naming this screen to crash reports.
        Crashlytics.log("Screen" + TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears Fragment's private child fragment manager by reflection after detach, so the
        // support Fragment builds a new one on next use instead of keeping the one tied to the old
        // host. If the library has no field of that name, the RuntimeException crashes the app.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels with interruption each time the fragment pauses, so leaving the screen stops a
        // refresh in progress. Cancelling a task that has already finished has no effect.
        if (getDataAsyncTask != null && !getDataAsyncTask.isCancelled()) {
            getDataAsyncTask.cancel(true);
        }
    }
}
