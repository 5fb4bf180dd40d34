/*
 * Shows a non-cancelable progress dialog when a broadcast with STATE "START" arrives while
 * HomeScreenActivity is the top activity of a running task, and on any other STATE dismisses the
 * dialog held from an earlier START. Every broadcast shows a toast with its action and "key"
 * extra.
 */
package in.co.fenrilor.fenrilor.services;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import in.co.fenrilor.fenrilor.R;

import java.util.List;

public class MyBroadcastReceiver extends BroadcastReceiver {

    Boolean isActivityFound;
    String TAG = getClass().getName();
    public static final String RECEIVE_BROADCAST = "in.co.fenrilor.fenrilor.ui.RECEIVE_BROADCAST";
    ProgressDialog progressDialog;
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Receiver called action["+intent.getAction()+"] key["+intent.getStringExtra("key")+"]",Toast.LENGTH_LONG).show();
        Log.v(TAG, "Context is ["+context+"]");

        if(isActivityRunning(context)) {
            // STATE must be present: getStringExtra returns null for a missing extra, and equals
            // would then throw.
            if(intent.getStringExtra("STATE").equals("START")) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.msg_subscriber_data));
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Scans each task returned by getRunningTasks and compares its top activity's component
     * string, ignoring case, with HomeScreenActivity; the flag is reset first so an earlier result
     * does not carry over.
     */
    public boolean isActivityRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        isActivityFound = false;

        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).topActivity.toString().equalsIgnoreCase("ComponentInfo{in.co.fenrilor.fenrilor/in.co.fenrilor.fenrilor.ui.HomeScreenActivity}")) {
                isActivityFound = true;
                break;
            }
        }

        return isActivityFound;
    }

}
