/*
 * Validates and submits a password change for the user whose name is stored under "user_name". The
 * three text fields are bound in onCreateView. onSubmitClick copies their trimmed text into the
 * fragment's string fields, runs the checks in a fixed order and starts ChangePasswordAsyncTask
 * only when every check passes. The task reads those same fields on a background thread and blocks
 * on a single Volley request. It hands the server's "status" string back to the UI thread, where
 * the result decides whether the new password is stored. The fields are then cleared.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.sharedprefs.SecurePreferences;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for changing the signed-in user's password. Input is checked locally first, including the
 * old password against the stored copy when there is one. It is then posted to the server, and the
 * stored copy is replaced only when the server reports success.
 */
public class ChangePasswordFragment extends BaseFragment {

    private static final String TAG = ChangePasswordFragment.class.getSimpleName();
    /**
     * Snapshots taken by onSubmitClick just before the task starts; doInBackground sends username,
     * oldPassword and newPassword, and onPostExecute stores newPassword, so they must not change
     * while a request is running.
     */
    private String username;
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private EditText mEdtOldPassword;
    private EditText mEdtNewPassword;
    private EditText mEdtConfirmPassword;
    private Button mBtnCancel;
    private Button mBtnSubmit;

    /**
     * Arguments are an empty Bundle, so getArguments() in onCreate is non-null but carries no
     * values.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment mFragment = new ChangePasswordFragment();
        Bundle mBundle = new Bundle();
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).showBackIcon(true);
        Crashlytics.log("Screen" + TAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        mEdtOldPassword = (EditText) view.findViewById(R.id.edt_old_password);
        mEdtNewPassword = (EditText) view.findViewById(R.id.edt_new_password);
        mEdtConfirmPassword = (EditText) view.findViewById(R.id.edt_confirm_password);

        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // The font is loaded from assets each time the view is created and applied to all three
        // fields and both buttons.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/Lato-Regular.ttf");

        mEdtOldPassword.setTypeface(typeface);
        mEdtNewPassword.setTypeface(typeface);
        mEdtConfirmPassword.setTypeface(typeface);

        mBtnCancel.setTypeface(typeface);
        mBtnSubmit.setTypeface(typeface);

        view.findViewById(R.id.txt_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears all three fields before leaving through the host activity's back
                // handling.
                mEdtOldPassword.setText("");
                mEdtNewPassword.setText("");
                mEdtConfirmPassword.setText("");
                mActivity.onBackPressed();
            }

        });

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }

        });

        return view;
    }

    private void onSubmitClick() {
        // Trimming drops leading and trailing spaces, so " abc1234! " is validated and sent as
        // "abc1234!"; only inner spaces survive to the checks below.
        oldPassword = mEdtOldPassword.getText().toString().trim();
        newPassword = mEdtNewPassword.getText().toString().trim();
        confirmPassword = mEdtConfirmPassword.getText().toString().trim();
        // Falls back to "", which is then sent as the "Email" value.
        username = BARCSharedPrefs.getInstance(getActivity()).getString("user_name", "");
        SecurePreferences securePreferences = new SecurePreferences(getActivity(), "barc_shared_prefs", "<secure-prefs-key>", true);
        // When a copy is stored under "user_password" (written in onPostExecute after a successful
        // change), the old password must equal it; before the first change the server decides.
        String storedPassword = securePreferences.getString("user_password");
        // Checks run in order and the first failure wins: one field gets focus and an error, and
        // nothing is sent.
        if (!storedPassword.isEmpty() && !storedPassword.equals(oldPassword)) {
            mEdtOldPassword.requestFocus();
            mEdtOldPassword.setError(getResources().getString(R.string.text_err_password));
        } else if (newPassword == null || TextUtils.isEmpty(newPassword)) {
            mEdtNewPassword.requestFocus();
            mEdtNewPassword.setError("Enter valid data. " + "Field cannot be empty.");
        // 8-25 characters with at least one letter, one digit and one special character
        } else if (!Pattern.compile("^(?=.*[a-zA-Z])(?=.*[0-9])(?=.*[!\"#$%&+.:;\\\\?@\\]\\[_{}])[A-Za-z!\"#$%&+.:;\\\\?@\\]\\[_{}\\d]{8,25}$")
                .matcher(newPassword).find()) {
            mEdtNewPassword.requestFocus();
            mEdtNewPassword.setError(getResources().getString(R.string.text_err_password_minimum));
        } else if (newPassword.contains(" ")) {
            mEdtNewPassword.requestFocus();
            mEdtNewPassword.setError(getResources().getString(R.string.text_err_password_no_space));
        } else if (!newPassword.equals(confirmPassword)) {
            mEdtConfirmPassword.requestFocus();
            mEdtConfirmPassword.setError(getResources().getString(R.string.text_err_password_no_match));
        } else if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
        } else {
            // The task reads the fragment's fields that were set at the top of this method.
            new ChangePasswordAsyncTask(this).execute();
        }
    }

    private void showInternetDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.text_change_password);
        alertBuilder.setMessage(R.string.msg_no_internet);
        // The listener body is empty; AlertDialog dismisses itself when a button is pressed.
        alertBuilder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertBuilder.show();
    }

    @Override
    public void onBackPressed() {
        // Only hides the keyboard; no navigation happens here.
        closeKeyboard();
    }

    private void closeKeyboard() {
        // The keyboard is hidden only when some view has focus, because its window token is
        // needed.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Static, so the only link to the fragment is the reference passed to the constructor.
     */
    private static class ChangePasswordAsyncTask extends AsyncTask<Void, Void, String> {
        ChangePasswordFragment fragment;
        ProgressDialog progressDialog;

        public ChangePasswordAsyncTask(ChangePasswordFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage(fragment.getActivity().getResources().getString(R.string.msg_sending_info));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected String doInBackground(Void... params) {
            // Stays "" on interruption, on a network or server error wrapped in
            // ExecutionException, or when the response lacks "status"; onPostExecute treats all of
            // these as failure.
            String status = "";
            // A new queue is created for each submission and stopped in finally, whatever the
            // outcome.
            RequestQueue requestQueue = Volley.newRequestQueue(fragment.mActivity);
            String url = "https://mobileapp.example/AppMobile/api/services" + File.separator + "V1ChangePasswordPost";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Email", fragment.username);
                jsonObject.put("oldPassword", fragment.oldPassword);
                jsonObject.put("newPassword", fragment.newPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The future serves as both the success and the error listener, so future.get() below
            // blocks this background thread until Volley delivers one or the other.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,future, future);
            // Timeout 1000000 ms with 0 retries: the request is sent once and may wait about 16.7
            // minutes, and get() itself has no timeout.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(1000000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(jsonRequest);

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
                requestQueue.stop();
            }

            return status;
        }

        @Override
        protected void onPostExecute(String s) {
            // After a rotation the fragment is detached (getActivity() is null) and its activity is
            // destroyed with the dialog's window, so dismissing would throw. The activity kept in
            // mActivity still stores the password and shows the result.
            if (!fragment.mActivity.isFinishing() && !fragment.mActivity.isChangingConfigurations()) {
                progressDialog.dismiss();
            }

            // Only the exact text "Password Changed" counts as success; any other status,
            // including "", shows the error toast.
            if(s.equals("Password Changed")){
                SecurePreferences securePreferences = new SecurePreferences(fragment.mActivity, "barc_shared_prefs", "<secure-prefs-key>", true);
                // Becomes the value onSubmitClick compares the old password against on the next
                // attempt.
                securePreferences.put("user_password", fragment.newPassword);
                Toast.makeText(fragment.mActivity, "Password Changed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(fragment.mActivity, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
            }
            // Fields are cleared on both outcomes, so a failed attempt must be typed again.
            fragment.mEdtOldPassword.setText("");
            fragment.mEdtNewPassword.setText("");
            fragment.mEdtConfirmPassword.setText("");
        }
    }

}
