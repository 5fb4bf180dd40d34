/*
 * Signs a user in by email. The address typed here is checked locally and posted to an
 * email-lookup service, and the reply decides whether the user goes to OTP verification, to
 * registration, or to a device-association call that opens the home screen. Before the lookup,
 * onLoginClick compares the typed address with the one held by the provider or, if that is empty,
 * the "user_name" preference, and wipes the favorites table when they differ. The username field
 * carries the typed address from onLoginClick into both server calls and into the provider. One
 * progressDialog is created by the lookup call and reused by the device call, so makeServerCall
 * must run before submitDeviceDetailsToTheServer.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import org.json.JSONObject;

/**
 * Login Activity.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText mEdtUsername;
    /**
     * Assigned only when the lookup request is queued. submitDeviceDetailsToTheServer shows it
     * again with a new message, and onDestroy dismisses it if it exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Extra key under which gotoRegistrationFlow hands the typed address to SignUpActivity.
     */
    public static final String USER_EMAIL = "email_id";
    /**
     * Last address read from the field, set on focus loss and on each login click. makeServerCall
     * posts it, and the lookup listener stores it in the provider.
     */
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Display display = getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();

        display.getSize(outPoint);
        int height = display.getHeight();

        TextView txtVersion = ((TextView) findViewById(R.id.txt_version));
        txtVersion.setText("Version: " + getVersionName());

        mEdtUsername = ((EditText) findViewById(R.id.edt_username));

        // Until a lookup succeeds and sets upgraded, the field is prefilled from the "user_name"
        // preference. The field stays empty when that preference is absent.
        if (!provider.isUpgraded()) {
            SharedPreferences sharedPrefs = BARCSharedPrefs.getInstance(getApplicationContext());
            String emailId = sharedPrefs.getString("user_name", "");

            mEdtUsername.setText(emailId);
        }


        // Checking on focus loss only marks the error and does not disable the button;
        // onLoginClick repeats the same email check before any request.
        mEdtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    username = mEdtUsername.getText().toString();
                    if (username == null || TextUtils.isEmpty(username) || !Patterns.EMAIL_ADDRESS.matcher(username).matches())
                        mEdtUsername.setError(getResources().getString(R.string.text_err_username));
                }
            }
        });

        Button feedbackBtn = (Button) findViewById(R.id.feedback);
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedback = new Intent(LoginActivity.this, FeedbackActivity.class);
                startActivity(feedback);
            }
        });

        TextView txtPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy_policy);
        txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PrivatePolicyActivity.class));
            }
        });


        final Button signInButton = (Button) findViewById(R.id.btn_login);

        // One typeface instance is shared by the field, the button and the version label.
        Typeface fontCustom = Typeface.createFromAsset((getAssets()), "font/Lato-Regular.ttf");
        mEdtUsername.setTypeface(fontCustom);
        signInButton.setTypeface(fontCustom);
        txtVersion.setTypeface(fontCustom);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });

        // The dialog only informs the user and the screen stays usable. makeLoginRequest checks
        // connectivity again on every attempt.
        if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
        }
    }

    /**
     * A rotation destroys this screen, and its windows with it, while a request may still be
     * running. Dismissing the progress dialog here makes the listener's later dismiss() do nothing
     * instead of throwing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Returns true when the device lacks a hardware Back key or a hardware Home key.
     */
    private boolean isNavigationBarAvailable() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        return (!hasBackKey || !hasHomeKey);
    }

    /**
     * Opens sign-up and finishes this screen, so Back from sign-up does not return here.
     */
    private void onRegisterClick() {
        startActivity(new Intent(LoginActivity.this, SignUpActivity.class));

        finish();
    }

    /**
     * Reads the versionName of this app's own package for the label set in onCreate.
     */
    private String getVersionName() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    private void onLoginClick() {
        username = mEdtUsername.getText().toString();
        if (!TextUtils.isEmpty(username) && Patterns.EMAIL_ADDRESS.matcher(username).matches()) {

            if (!provider.getUsername().isEmpty()) {
                if (!provider.getUsername().equals(username)) {
                    FavoritesDataSource dataSource = new FavoritesDataSource(getApplicationContext());
                    dataSource.open();
                    dataSource.dropTableAndCreate();
                    dataSource.close();
                }
                makeLoginRequest();

            } else {
                final SharedPreferences sharedPrefs = BARCSharedPrefs.getInstance(getApplicationContext());
                String emailId = sharedPrefs.getString("user_name", "");

                // An empty stored address counts as a match, so a first sign-in goes straight to
                // the lookup. Cancel only closes the dialog and leaves the favorites and the
                // stored address as they were.
                if (!emailId.isEmpty() && !emailId.equals(username)) {
                    new AlertDialog.Builder(LoginActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.message)
                            .setMessage(R.string.err_email_changed)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FavoritesDataSource dataSource = new FavoritesDataSource(getApplicationContext());
                                    dataSource.open();
                                    dataSource.dropTableAndCreate();
                                    dataSource.close();

                                    // Clearing the stored address sends later attempts down the
                                    // no-conflict branch, even if this lookup fails.
                                    sharedPrefs.edit().putString("user_name", "").apply();
                                    makeLoginRequest();
                                }
                            })
                            .setNegativeButton(R.string.text_cancel, null)
                            .create().show();
                } else {
                    makeLoginRequest();
                }
            }

        } else {
            mEdtUsername.setError(getResources().getString(R.string.text_err_username));
        }

    }

    private void resetFields() {
        mEdtUsername.setText("");
    }

    private void showInternetDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
        alertDialog.setTitle(R.string.text_login);
        alertDialog.setMessage(R.string.msg_no_internet);
        alertDialog.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Connectivity may have changed since onCreate. When offline, only the dialog is shown and no
     * request is built.
     */
    private void makeLoginRequest() {
        if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
        } else {
            makeServerCall();
        }
    }

    /**
     * Posts emailID and deviceID to the lookup endpoint. A JSON failure while building the body is
     * only printed, so the request still goes out with whatever keys were added.
     */
    private void makeServerCall() {
        String url = "https://mobileapp.tvratings.example/MobileApp/api/services" + File.separator + "V3UserEmailIDIsExists";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("emailID", username);
            jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Each read below uses getBoolean, getInt or getString, which throw JSONException
                // when a key is missing or has the wrong type. That exception lands in the catch
                // and shows the generic error instead of navigating.
                progressDialog.dismiss();
                try {
                    boolean isExists = response.getBoolean("isRegistered");
                    if (isExists) {
                        // The master id is stored before the isActive check, so an inactive
                        // account still leaves it in the provider while the other flags keep their
                        // old values.
                        provider.setUserMasterId(response.getInt("userMasterID"));
                        boolean isDeviceNew = response.getBoolean("isNewDevice");
                        boolean isVerifiedUser = response.getBoolean("isVerifiedUser");
                        boolean isSubscribedUser = response.getBoolean("isSubscribedUser");
                        boolean isOtpVerified = response.getBoolean("otpVerified");
                        boolean isSessionExpired = response.getBoolean("isLoginSessionExpired");

                        // All flags above are read before this check, so a reply for an inactive
                        // user that lacks any of them also ends in the generic error.
                        boolean isUserActive = response.getBoolean("isActive");
                        if (!isUserActive) {
                            String message = response.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                            return;
                        }

                        provider.setIsNewDevice(isDeviceNew);
                        provider.setIsVerified(isVerifiedUser);
                        provider.setIsSubscribed(isSubscribedUser);
                        provider.setSubFeatureShowStatus(isSubscribedUser);
                        provider.setIsOTPVerified(isOtpVerified);
                        provider.setSessionExpired(isSessionExpired);
                        provider.setUsername(username);
                        // Marking the provider upgraded stops onCreate from prefilling the field
                        // from the preference on later launches.
                        provider.setUpgraded(true);

                        // An unverified user or an expired session always needs OTP. Otherwise a
                        // new device needs OTP only for subscribers, and a known device needs it
                        // only for subscribers whose OTP is not yet verified. Example: verified,
                        // not expired, known device, subscribed and otpVerified false goes to the
                        // OTP screen; the same reply with subscribed false goes to the dashboard.
                        if(!isVerifiedUser || isSessionExpired) {
                            gotoOtpVerificationScreen();
                        }else{
                            if (isDeviceNew) {
                                if (isSubscribedUser) {
                                    gotoOtpVerificationScreen();
                                } else {
                                    gotoDashBoardScreen();
                                }

                            } else if (isSubscribedUser && !isOtpVerified) {
                                gotoOtpVerificationScreen();
                            } else {
                                gotoDashBoardScreen();
                            }
                        }
                    } else {
                        // An address the server does not know goes to sign-up with the typed email
                        // passed along.
                        Toast.makeText(getApplicationContext(), R.string.email_not_exist, Toast.LENGTH_LONG).show();

                        gotoRegistrationFlow();
                    }

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), R.string.err_something_went_wrong, Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.e("Service error ", error.toString());
                Toast.makeText(getApplicationContext(), R.string.err_something_went_wrong, Toast.LENGTH_LONG).show();
            }
        });

        // If queuing fails, the user only sees the toast and can tap again, and no dialog is
        // created.
        boolean isRequestSent = networkController.addRequestToQueue(jsonObjectRequest, "EmailVerification");
        if (!isRequestSent) {
            Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.msg_signing_in));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The logged-in flag is set before the device-association call, so it is already true however
     * that call ends.
     */
    private void gotoDashBoardScreen() {
        provider.setIsLoggedIn(true);

        submitDeviceDetailsToTheServer();

    }

    /**
     * Shows again the dialog that makeServerCall created and its listener dismissed, so this
     * method is only reached from a lookup response.
     */
    private void submitDeviceDetailsToTheServer() {
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.msg_insert_device_details));

        String httpLink = "https://mobileapp.tvratings.example/MobileApp/api/services" + File.separator
                + "V3InsertUserAndDeviceAssociation";
        JSONObject deviceDetails = new JSONObject();
        try {
            deviceDetails.put("UserMasterID", provider.getMasterId());
            deviceDetails.put("DeviceID",
                    DeviceUtils.getDeviceUniqueId(getApplicationContext()));
            deviceDetails.put("OTPVerified", provider.isSubscribed());

            deviceDetails.put("GCMID", DeviceUtils.getGCMID());
            deviceDetails.put("DeviceName", DeviceUtils.getDeviceName());
            deviceDetails.put("DeviceOperatingSystem", "A");
            deviceDetails.put("OSVersion", DeviceUtils.getOSVersion());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, httpLink,
                deviceDetails, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {

                    String status = response.getString("status");
                    // Only a status of "success", in any letter case, opens the home screen.
                    // finishAffinity then closes this activity and those below it in the task, so
                    // Back cannot return to login.
                    if (status.equalsIgnoreCase("success")) {
                        Intent intent = new Intent(LoginActivity.this, HomeScreenActivity.class);
                        startActivity(intent);
                        ActivityCompat.finishAffinity(LoginActivity.this);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.err_msg_inserterr, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    Toast.makeText(getApplicationContext(), R.string.err_msg_inserterr, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.err_msg_inserterr, Toast.LENGTH_LONG).show();
            }
        });
        boolean isRequestSent = networkController.addRequestToQueue(jsonRequest, "submitOtpRequest");
        // Here the dialog is already showing and cannot be cancelled, so a queuing failure must
        // dismiss it or it would stay on screen.
        if (!isRequestSent) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Starts OTP verification without finishing this screen, so Back returns to the login form.
     */
    private void gotoOtpVerificationScreen() {
        Intent intent = new Intent(LoginActivity.this, OTPVerificationActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the field again rather than the username field. finishAffinity clears the task so that
     * sign-up becomes its root.
     */
    private void gotoRegistrationFlow() {
        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
        intent.putExtra(USER_EMAIL, mEdtUsername.getText().toString());
        startActivity(intent);
        ActivityCompat.finishAffinity(LoginActivity.this);
    }

}
