/*
 * Collects a feedback form of name, email, phone, designation, organisation and message, checks
 * it, and sends it as a JSON POST through Volley. A tap on submit first checks the network. Then
 * validateAllFields copies each field into a member and stops at the first bad one, and only after
 * that does performServerCall build a request whose body reads those members. The reply is
 * expected to be an integer; the result message replaces the progress text for three seconds, and
 * on success the screen then closes.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import in.co.fenrilor.fenrilor.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    private EditText mNameEd;
    private EditText mMailEd;
    private EditText mContactEd;
    private EditText mDesEd;
    private EditText mOrgEd;
    private EditText mMsgEd;
    /**
     * Filled by validateAllFields on each submit and read later by getBody when the request is
     * sent.
     */
    private String mName;
    private String mEmail;
    private String mContact;
    private String mDes;
    private String mOrga = "";
    private String mMsg = "";
    private Button mSubmit;
    private Toolbar mToolbar;
    private ImageView mImgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mNameEd = (EditText) findViewById(R.id.edt_username);
        mMailEd = (EditText) findViewById(R.id.edt_email);
        mContactEd = (EditText) findViewById(R.id.edt_number);
        mDesEd = (EditText) findViewById(R.id.edt_designation);
        mOrgEd = (EditText) findViewById(R.id.edt_organisation);
        mMsgEd = (EditText) findViewById(R.id.edt_msg);
        mSubmit = (Button) findViewById(R.id.submit);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mImgBack = (ImageView) mToolbar.findViewById(R.id.img_back);
        mImgBack.setVisibility(View.VISIBLE);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Offline on start only shows a warning; the submit button repeats the network check
        // before every send.
        if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
        }
        // Opens the keyboard on entry and resizes the window around it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The listener is set again on every start and replaces the previous one, so one tap still
        // triggers only one submit.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!networkController.isNetworkAvailable()) {
                    showInternetDialog();
                } else if (validateAllFields()) {
                    performServerCall();
                }
            }
        });
    }

    private boolean validateAllFields() {
        mName = mNameEd.getText().toString();
        mEmail = mMailEd.getText().toString();
        mContact = mContactEd.getText().toString();
        mDes = mDesEd.getText().toString();
        mOrga = mOrgEd.getText().toString();
        mMsg = mMsgEd.getText().toString();
        // Checks run in form order and stop at the first failure, so each tap shows an error on at
        // most one field and moves focus to it.
        boolean validated = true;
        if (mName == null || mName.isEmpty()) {
            validated = false;
            mNameEd.setError(getResources().getString(R.string.err_name));
            mNameEd.requestFocus();
        } else if (mEmail == null || mEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            validated = false;
            mMailEd.setError(getResources().getString(R.string.err_mail));
            mMailEd.requestFocus();
        } else if (mContact == null || mContact.isEmpty() || !Patterns.PHONE.matcher(mContact).matches()
                || mContact.length() > 10 || mContact.length() < 10) {
            validated = false;
            mContactEd.setError(getResources().getString(R.string.err_contact));
            mContactEd.requestFocus();
        } else if (mDes == null || mDes.isEmpty()) {
            validated = false;
            mDesEd.setError(getResources().getString(R.string.err_des));
            mDesEd.requestFocus();
        } else if (mOrga == null || mOrga.isEmpty()) {
            validated = false;
            mOrgEd.setError(getResources().getString(R.string.err_org));
            mOrgEd.requestFocus();
        } else if (mMsg == null || mMsg.isEmpty()) {
            validated = false;
            mMsgEd.setError(getResources().getString(R.string.err_msg));
            mMsgEd.requestFocus();
        }
        return validated;
    }

    private void performServerCall() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.msg_feedback_send));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Instantiate the RequestQueue.
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        String url = "https://mobileapp.ratings.example/mobile/api/services" + File.separator + "V1InsertFeedBackData";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        try {
                            // Any reply that parses to a positive integer, such as "1", counts as
                            // success. "0", a negative number, or text that does not parse (caught
                            // below) shows the error message and keeps the form open.
                            if (Integer.parseInt(response) > 0) {
                                closeProgressWithMsg(progressDialog, getResources().getString(R.string.msg_feedback_success), true);
                            } else {
                                closeProgressWithMsg(progressDialog, getResources().getString(R.string.msg_feedback_err), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeProgressWithMsg(progressDialog, getResources().getString(R.string.msg_feedback_err), false);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d("error response", error.toString());
                closeProgressWithMsg(progressDialog, getResources().getString(R.string.msg_feedback_err), false);
            }
        }) {
            @Override
            public byte[] getBody() {
                JSONObject o = new JSONObject();
                try {
                    o.put("Name", mName);
                    o.put("Email", mEmail);
                    o.put("ContactNo", mContact);
                    o.put("Designation", mDes);
                    o.put("Organization", mOrga);
                    o.put("Message", mMsg);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return o.toString().getBytes();
            }

            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }
        };
        // A 500000 ms timeout with zero retries means the POST is sent once and may wait about 500
        // seconds; with no retries the backoff multiplier has no effect.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Shows the outcome in the still-open progress dialog for 3000 ms, then dismisses it, and
     * closes the screen only when shouldFinish is true. The Handler uses the calling thread's
     * looper, which is the main thread because Volley delivers its listeners there.
     */
    private void closeProgressWithMsg(final ProgressDialog progressDialog, String msg, final boolean shouldFinish) {
        progressDialog.setMessage(msg);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A rotation or a finish destroys this screen and the dialog's window with it,
                // and dismissing the dialog then would throw.
                if (!isFinishing() && !isChangingConfigurations()) {
                    progressDialog.dismiss();
                }
                // Finishing runs even when the dismissal above was skipped.
                if (shouldFinish) {
                    FeedbackActivity.this.finish();
                }
            }
        }, 3000);
    }

    /**
     * Offers only an OK button, which closes the dialog without retrying or leaving the screen.
     */
    private void showInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_err_internet);
        builder.setMessage(R.string.msg_no_internet);
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { //this is the ok button
            }
        });
        builder.show();
    }
}
