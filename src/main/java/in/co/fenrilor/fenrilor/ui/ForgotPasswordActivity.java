/*
 * Collects an email address, checks it against Android's email pattern and for a network
 * connection, then runs a background task that POSTs the address to a password-reset service and
 * reports the returned status in a toast. onSubmitClick stores the trimmed address in the username
 * field, and the task reads that field from the activity it holds to build the request URL, so the
 * field must be set before the task is executed. While the task runs, a non-cancelable progress
 * dialog blocks the screen. The activity finishes only when the server reports that the password
 * was sent.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {

    private static final String TAG = "ForgotPasswordActivity";

    private EditText mEdtEmailId;
    private Button mBtnCancel;
    private Button mBtnSubmit;

    /**
     * Trimmed email from the latest valid submit, read by ForgotPasswordAsyncTask when it builds
     * the query string.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"font/Lato-Regular.ttf");

        mEdtEmailId = (EditText) findViewById(R.id.edt_username);
        mEdtEmailId.setTypeface(typeface);

        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCancel.setTypeface(typeface);

        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setTypeface(typeface);

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEdtEmailId.setText("");
                onBackPressed();
            }
        });

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }
        });
        Crashlytics.log("Screen" + TAG);
    }

    private void onSubmitClick() {
        username = mEdtEmailId.getText().toString().trim();
        if (username == null || TextUtils.isEmpty(username) || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            mEdtEmailId.setError(getResources().getString(R.string.text_err_username));
            return;
        }
        if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
            return;
        }

        // Each valid click starts a new task with its own request queue.
        new ForgotPasswordAsyncTask(this).execute();
    }

    private void showInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_forgot_password);
        builder.setMessage(R.string.msg_no_internet);
        // The listener does nothing, so OK only closes the dialog, as AlertDialog buttons do by
        // default.
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Static, so it keeps no implicit outer reference, and reaches the activity's views and
     * username through the explicit activity field.
     */
    static private class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, String> {
        ForgotPasswordActivity activity;
        ProgressDialog progressDialog;

        public ForgotPasswordAsyncTask(ForgotPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getResources().getString(R.string.msg_sending_info));
            // Not cancelable, so the user cannot tap Submit again until onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // A fresh queue is made for each run and stopped in the finally block, so its
            // dispatcher threads end with the request.
            RequestQueue queue = Volley.newRequestQueue(activity);
            // Uri.encode escapes characters such as '@' and '+', so the address survives as a
            // single query value.
            String url = "https://api.tvratings.example/MobileApp/api/services" + File.separator
                    + "V1CheckForgotPassword?Email=" + Uri.encode(activity.username);
            // The future is both the success and the error listener, so future.get() blocks this
            // worker thread until Volley delivers either one.
            final RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, future, future);
            // 1,000,000 ms is about 16.7 minutes, and with zero retries the request is sent once.
            int socketTimeout = 1000000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            request.setRetryPolicy(policy);
            queue.add(request);

            // Stays empty if the wait is interrupted, the request fails (wrapped in
            // ExecutionException), or the response has no "status" string, and onPostExecute maps
            // any of these to the generic error toast.
            String status = "";
            try {
                JSONObject response = future.get();
                status = response.getString("status");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                queue.stop();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            // A rotation or a finish destroys the activity and the dialog's window with it, and
            // dismissing the dialog then would throw.
            if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
                progressDialog.dismiss();
            }

            // Only these two exact server strings are recognised, and anything else, including the
            // empty status, falls to the last branch.
            if (result.equals("Password Sent")) {
                Toast.makeText(activity, "Password sent to registered email id.", Toast.LENGTH_LONG).show();
                activity.mEdtEmailId.setText("");
                // Finishing only on success leaves the user on the screen to retry after an error.
                activity.finish();
            } else if (result.equals("Invalid User")) {
                Toast.makeText(activity, R.string.msg_invalid_sign_in, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
