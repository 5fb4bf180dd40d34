/*
 * Runs OTP sign-in for the current user. onCreate immediately asks the server to send a code, and
 * each successful response starts two countdowns: one for the code's lifetime and one that locks
 * Resend. Submit sends the typed code for checking, while Skip registers the device without
 * verification and is shown only for certain session and account states read from provider. Both
 * successful paths store flags in provider and go through gotoDashboard, which opens the home
 * screen and clears this task's stack. Every request shows a non-cancelable progress dialog that
 * its listeners dismiss, and resendCount and maxAttemptCount are shared between the Resend button
 * and the OTP response to cap resends.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTPVerificationActivity extends BaseActivity {

    public static final String IS_SESSION_EXPIRED_CASE = "is_session_expired_case";
    /**
     * Intent extra. True makes Cancel invisible while it keeps its layout space.
     */
    public static final String SHOULD_HIDE_CANCEL = "should_hide_cancel";
    /**
     * Intent extra. True shows the Skip button in the same way an expired session does.
     */
    public static final String IS_STATUS_CHANGED = "is_status_changed";
    private TextView mOTPCounterText;
    private Button mSubmit,mResend,mCancel;
    private EditText mOTPText;
    /**
     * Lifetime countdown for the current code. It is replaced on each new code and cancelled in
     * onDestroy.
     */
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mResendTimer;
    /**
     * Holds the dialog of the latest request; each request replaces it with a new one.
     */
    private ProgressDialog progressDialog;
    private Button mSkipOtp;
    /**
     * 1-based number of the current OTP request. It also picks that request's entry in the
     * server's resend-interval array.
     */
    private int resendCount = 1;
    /**
     * Set from the length of that array on each successful response, and 0 until the first
     * response arrives.
     */
    private int maxAttemptCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverification);
        mOTPCounterText = (TextView)findViewById(R.id.otp_counter_text);
        mSubmit =(Button)findViewById(R.id.btn_submit);
        mResend = (Button)findViewById(R.id.btn_resend);
        mCancel = (Button)findViewById(R.id.btn_cancel);
        mSkipOtp = (Button)findViewById(R.id.btn_skip_otp);
        mOTPText = (EditText)findViewById(R.id.edt_otp);
        // Requested in onCreate rather than onStart, so a code is sent once per created instance,
        // including recreation, and not each time the screen becomes visible.
        requestNewOTPFromServer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if(intent != null && intent.getBooleanExtra(SHOULD_HIDE_CANCEL,false)) {
            mCancel.setVisibility(View.INVISIBLE);
        } else {
            mCancel.setVisibility(View.VISIBLE);
        }
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OTPVerificationActivity.this.finish();
            }
        });
        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: intervals [1, 2, 5] make maxAttemptCount 3, so two resends are allowed
                // (count 2, then 3) and the next tap finishes the screen. Before any response the
                // limit is 0, so a tap finishes at once.
                if(resendCount<maxAttemptCount) {
                    resendCount++;
                    requestNewOTPFromServer();
                }else {
                    Toast.makeText(getApplicationContext(), R.string.err_otp_max_attempt, Toast.LENGTH_LONG).show();
                    OTPVerificationActivity.this.finish();
                }
            }
        });
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               validateEnteredOTP();
            }
        });
        // These account flags are read on every start, so a changed state updates Skip's
        // visibility when the screen returns.
        boolean isVerified =provider.isVerified();
        boolean isNewDevice =provider.isNewDevice();
        boolean isSubscribed =provider.isSubscribed();
        boolean isOTPVerified =provider.isOTPVerified();
        boolean isSessionExpired =provider.isSessionExpired();

        boolean isStatusChanged = getIntent() != null ? getIntent().getBooleanExtra(IS_STATUS_CHANGED,false) :false;

        if(isSessionExpired || isStatusChanged) {
            mSkipOtp.setVisibility(View.VISIBLE);
            mSkipOtp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSkipTheOTPVerification();
                }
            });
        } else {
            mSkipOtp.setVisibility(View.GONE);
            // Without an expired session or a status change, Skip is offered to a verified user on
            // a new subscribed device, or to a verified user whose OTP is not yet verified.
            if ((isVerified && isNewDevice && isSubscribed) || (isVerified && !isOTPVerified)) {
                mSkipOtp.setVisibility(View.VISIBLE);
                mSkipOtp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doSkipTheOTPVerification();
                    }
                });
            } else {
                mSkipOtp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both countdowns update this screen's views, so they end with it. A rotation destroys its
     * windows while a request may still be running; dismissing the progress dialog here makes the
     * listener's later dismiss() do nothing instead of throwing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        if (mResendTimer != null)
            mResendTimer.cancel();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void doSkipTheOTPVerification() {
        // Registers this device for the user with OTPVerified false. This is the path taken
        // instead of entering a code.
        String url = "https://api.example/mobile/api/services"+ File.separator+"V3InsertUserAndDeviceAssociation";
        JSONObject params = new JSONObject();
        try {
            params.put("UserMasterID", provider.getMasterId());
            params.put("DeviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
            params.put("OTPVerified", false);
            params.put("GCMID",DeviceUtils.getGCMID());
            params.put("DeviceName",DeviceUtils.getDeviceName());
            params.put("DeviceOperatingSystem","A");
            params.put("OSVersion",DeviceUtils.getOSVersion());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Volley calls these listeners on the main thread after this method has returned, so
        // progressDialog is already assigned when they dismiss it.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    progressDialog.dismiss();
                    try {
                        String status = response.getString("status");
                        // Any status other than success only closes the dialog, and the user stays
                        // on this screen.
                        if (status.equalsIgnoreCase("success")) {
                            // Turns the sub-feature flag off and records the device as not
                            // OTP-verified before leaving.
                            provider.setSubFeatureShowStatus(false);
                            provider.setIsOTPVerified(false);
                            gotoDashboard();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.err_msg_retry, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                }
            });

        // The dialog is shown only when queueing succeeded, because only then will a listener
        // dismiss it.
        boolean queueResult = networkController.addRequestToQueue(jsObjRequest, "submitOtpRequest");
        if (!queueResult) {
            Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.msg_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }
    private void validateEnteredOTP() {
        String otpValue=mOTPText.getText().toString().trim();
        // Only emptiness is checked here; whether the code is right is decided by the server.
        if(otpValue.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.err_incorrect_otp, Toast.LENGTH_SHORT).show();
            return;
        }
        validateOTPWithServer(otpValue);
    }

    private void validateOTPWithServer(String otpValue) {

        String url = "https://api.example/mobile/api/services" +File.separator+"V3OTPAuthentication";
    JSONObject params = new JSONObject();
        try {
        params.put("userMasterID", provider.getMasterId());
        params.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
        params.put("otpString", otpValue);
        params.put("GCMID",DeviceUtils.getGCMID());
        params.put("DeviceName",DeviceUtils.getDeviceName());
        params.put("OSVersion",DeviceUtils.getOSVersion());
        params.put("DeviceOperatingSystem","A");

    } catch (Exception e) {
        e.printStackTrace();
    }
    JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
            new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            progressDialog.dismiss();
            try {
            String status = response.getString("status");
            // This endpoint reports success as the string true, compared case-insensitively,
            // unlike the other two requests, which expect success.
            if (status.equalsIgnoreCase("true")) {
                // The sub-feature flag follows the subscription flag held by provider.
                provider.setSubFeatureShowStatus(provider.isSubscribed());
                // The server now holds this device as OTP-verified (the skip path stores false);
                // the home screen's session check reads this flag.
                provider.setIsOTPVerified(true);
                gotoDashboard();
            } else {
                // Any other status is shown to the user as the server's own text.
                Toast.makeText(getApplicationContext(), response.getString("status"), Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
        }
    });

    boolean queueResult = networkController.addRequestToQueue(jsObjRequest, "submitOtpRequest");
        if (!queueResult) {
        Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
    } else {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.msg_submit_otp));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
    private void gotoDashboard() {
        // The user is marked as logged in before the home screen opens.
        provider.setIsLoggedIn(true);
        Intent intent = new Intent(this, HomeScreenActivity.class);
        startActivity(intent);
        // Finishes this activity and those below it in the task, so Back from the home screen does
        // not return here or to earlier screens.
        ActivityCompat.finishAffinity(this);
    }

    private void requestNewOTPFromServer() {
        // Asks the server to send a new code. The response decides the lifetime, the resend
        // intervals and the resend limit.
        String url = "https://api.example/mobile/api/services" +File.separator+"V3GenerateOTPForAuthentication";
        JSONObject params = new JSONObject();
        try {
            params.put("userMasterID", provider.getMasterId());
            params.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        try {
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                Toast.makeText(getApplicationContext(), R.string.otp_success, Toast.LENGTH_LONG).show();
                                Log.d("OTP response", response.toString());
                                // A lifetime of "0" counts as a failed request and starts no
                                // timers.
                                if (!response.getString("otpExpiredOnMinutes").equalsIgnoreCase("0")) {
                                    JSONArray arr = response.getJSONArray("otpResendIntervalTimeInMinutes");
                                    maxAttemptCount = arr.length();
                                    // resendCount - 1 turns the 1-based request number into an
                                    // index, so the second request reads element 1. A non-integer
                                    // element or an index past the end throws, and the catch shows
                                    // the request-error toast.
                                    int minutes = (Integer) arr.get(resendCount - 1);
                                    startTimeUpdate(response.getString("otpExpiredOnMinutes"));
                                    startResendUpdate(String.valueOf(minutes));
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.err_otp_request, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("status"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.err_otp_request, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network failures show the Volley error text itself.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        });

        boolean queueResult = networkController.addRequestToQueue(jsObjRequest, "otpRequest");
        if (!queueResult) {
            Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.msg_req_otp));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    /**
     * Locks Resend for the given minutes, e.g. "2" gives 120000 ms. The int arithmetic holds up to
     * 35791 minutes. The timer is kept so that onDestroy can cancel it.
     */
    private void startResendUpdate(String minutes) {
        long timeout = 0;
        // A non-numeric value throws NumberFormatException, which the response listener's catch
        // turns into the request-error toast.
        int time = Integer.parseInt(minutes);
        time = time * 60;
        time = time * 1000;

        timeout = time;
        mResendTimer = new CountDownTimer(timeout,1000) {

            @Override
            public void onTick(long millisUntilFinished) {


                // Whole seconds left. /60 gives minutes and %60 gives
                // seconds, padded to two digits, e.g. 125000 ms shows "2:05 min".
                long secondsLeft = millisUntilFinished/1000;
                long minutesLeft = secondsLeft/60;
                String remaining="";
			if(secondsLeft%60 < 10) {
				remaining = minutesLeft + ":" + "0" + secondsLeft%60 + " min";
				mResend.setText("Resend OTP "+remaining);

			}else {
				remaining = minutesLeft + ":" + secondsLeft%60 + " min";
				mResend.setText("Resend OTP "+remaining);

			}
                // Every tick greys out Resend and makes it unclickable. Only onFinish restores the
                // red, clickable state.
                mResend.setBackgroundColor(getResources().getColor(R.color.grey_66000000));
                mResend.setClickable(false);

            }

            @Override
            public void onFinish() {
                mResend.setText("Resend OTP");
                mResend.setClickable(true);
                mResend.setBackgroundColor(getResources().getColor(R.color.red_ed1b24));
            }
        }.start();
    }
    /**
     * Shows the code's remaining lifetime next to the username. For example, "5" counts down from
     * 300000 ms, using the same int arithmetic as startResendUpdate.
     */
    private void startTimeUpdate(String minutes) {
        long timeout = 0;
        int time = Integer.parseInt(minutes);
        time = time * 60;
        time = time * 1000;

        timeout = time;
        // A new code replaces the previous countdown, so only one timer writes the counter text.
        if(mCountDownTimer != null)
            mCountDownTimer.cancel();
        mCountDownTimer = new CountDownTimer(timeout,1000) {

            @Override
            public void onTick(long millisUntilFinished) {


                long secondsLeft = millisUntilFinished/1000;
                long minutesLeft = secondsLeft/60;
                String remaining="";
			if(secondsLeft%60 < 10) {
				remaining = minutesLeft + ":" + "0" + secondsLeft%60+ " minutes";
mOTPCounterText.setText("Enter the One Time Password (OTP) we have sent to your e-mail ID.\n "+provider.getUsername()+"\nThis OTP is valid for "+remaining);

			}else {
				remaining = minutesLeft + ":" + secondsLeft%60 + " minutes";
mOTPCounterText.setText("Enter the One Time Password (OTP) we have sent to your e-mail ID.\n "+provider.getUsername()+"\nThis OTP is valid for "+remaining);

			}

            }

            @Override
            public void onFinish() {
                // Only the text changes on expiry, and Submit stays enabled.
                mOTPCounterText.setText("Your one time password(OTP) has expired.please resend otp");
            }
        };
        mCountDownTimer.start();
    }
}
