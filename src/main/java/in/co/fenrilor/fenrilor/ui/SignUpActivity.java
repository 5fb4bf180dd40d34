/*
 * Registration screen that collects full name, email, company, department and designation, checks
 * them, and posts them as JSON to a remote registration service through the base class's network
 * controller. When the reply's status is "success", the user id and account flags are stored
 * through the provider and the OTP verification screen opens. Any other status is shown in a
 * toast. Focus listeners flag empty or malformed fields as the user leaves them, and
 * validateFields re-reads and re-checks everything on submit. A progress dialog appears only once
 * the request is queued, and is closed by whichever response listener runs or by onDestroy.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();
    private Button mBtnSignUp;
    private Button mBtnLogin;
    private EditText mEdtCompany;
    private EditText mEdtUsername;
    private EditText mEdtDept;
    private EditText mEdtDesignation;
    private EditText mEdtFullname;
    private RelativeLayout mRltWrapper;
    private TextView mTxtPrivacyPolicy;
    private CheckBox mChkBoxTermsCondition;
    private TextView mTxtVersion;
    private TextView mTxtTermsCondition;
    /**
     * Null until the first request is queued; a new dialog replaces it on each queued request.
     */
    private ProgressDialog progressDialog;
    /**
     * company through fullName hold the last text read from the inputs. Focus listeners store it
     * untrimmed, then validateFields overwrites it trimmed just before doSignUpTheUser reads it.
     */
    private String company;
    private String username;
    private String dept;
    private String designation;
    private String fullName;
    private ImageView mImgLogo;
    private RelativeLayout mRltContentWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display height in pixels. The logo and the content wrapper are both set to this value
        // minus one bar height.
        int height = display.getHeight();

        mImgLogo = (ImageView) findViewById(R.id.img_logo);
        mRltContentWrapper = (RelativeLayout) findViewById(R.id.rlt_sign_up_content_wrapper);

        // Adjust the height of the image equivalent to the free space - dp
        int barHeight;
        int newImageHeight;
        int newContentHeight;
        // With a navigation bar, nav_bar_height is subtracted; otherwise status_bar_height is. For
        // example, a 1920 px display and a 144 px bar give both views a height of 1776 px.
        if (isNavigationBarAvailable()) {
            barHeight = getResources().getDimensionPixelSize(R.dimen.nav_bar_height);
        } else {
            barHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        }
        newImageHeight = height - barHeight;
        newContentHeight = newImageHeight;
        mImgLogo.getLayoutParams().height = newImageHeight;
        mImgLogo.requestLayout();
        mRltContentWrapper.getLayoutParams().height = newContentHeight;
        mRltContentWrapper.requestLayout();
        // The root content view is invalidated after the two layout requests so the new heights
        // are redrawn.
        getWindow().getDecorView().findViewById(android.R.id.content).invalidate();

        mChkBoxTermsCondition = (CheckBox) findViewById(R.id.chk_box_terms_and_condition);
        mTxtVersion = (TextView) findViewById(R.id.txt_version);
        getVersionName();
        // The label shows versionName from the package manager, for example "Version: 2.1".
        mTxtVersion.setText("Version: " + getVersionName());
        mTxtTermsCondition = (TextView) findViewById(R.id.txt_terms_and_conditions);

        mTxtTermsCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, TermsAndConditionActivity.class);
                startActivity(intent);
            }
        });
        mEdtCompany = (EditText) findViewById(R.id.edt_company);
        mEdtCompany.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when focus leaves the field. The text is not trimmed here,
                // so a field holding only spaces passes this check but fails validateFields.
                if (!hasFocus) {
                    company = mEdtCompany.getText().toString();
                    if (company == null || TextUtils.isEmpty(company)) {
                        mEdtCompany.setError(getResources().getString(R.string.text_err_company));
                    }
                }
            }
        });

        mEdtUsername = (EditText) findViewById(R.id.edt_username);
        mEdtUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    username = mEdtUsername.getText().toString();
                    if (username == null || TextUtils.isEmpty(username) || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                        mEdtUsername.setError(getResources().getString(R.string.text_err_username));
                    }
                }
            }
        });

        mEdtUsername.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right drawable. The layout must give the field one.
                final int DRAWABLE_RIGHT = 2;
                // Tap on the right compound drawable shows the sign-up hint
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as hitting the icon when its x falls within the rightmost
                    // drawable-width pixels; with a 600 px field and a 48 px icon, that means x >=
                    // 552. Returning true consumes the tap, while returning false leaves normal
                    // editing to the EditText.
                    if (motionEvent.getX() >= (mEdtUsername.getWidth() - mEdtUsername.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        showAlertDialog();
                        return true;
                    }
                }
                return false;
            }
        });

        // Department and designation get no focus check and are never required by validateFields.
        mEdtDept = (EditText) findViewById(R.id.edt_department);
        mEdtDesignation = (EditText) findViewById(R.id.edt_designation);
        mEdtFullname = (EditText) findViewById(R.id.edt_fullname);
        mEdtFullname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    fullName = mEdtFullname.getText().toString();
                    if (fullName == null || TextUtils.isEmpty(fullName)) {
                        mEdtFullname.setError(getResources().getString(R.string.text_err_fullname));
                    }
                }
            }
        });
        mBtnSignUp = (Button) findViewById(R.id.btn_sign_up);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mRltWrapper = (RelativeLayout) findViewById(R.id.rlt_privacy_policy);
        mTxtPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy_policy);
        // The font is read from the app's assets at this path and applied to every input, both
        // buttons and the policy link.
        Typeface regularfont = Typeface.createFromAsset(getAssets(), "font/Lato-Regular.ttf");
        mEdtFullname.setTypeface(regularfont);
        mEdtDesignation.setTypeface(regularfont);
        mEdtUsername.setTypeface(regularfont);
        mEdtDept.setTypeface(regularfont);
        mEdtCompany.setTypeface(regularfont);
        mBtnSignUp.setTypeface(regularfont);
        mBtnLogin.setTypeface(regularfont);
        mTxtPrivacyPolicy.setTypeface(regularfont);

        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeLogin();
            }
        });
        mRltWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, PrivatePolicyActivity.class);
                startActivity(intent);
            }
        });

        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClick();
            }
        });

        // The offline dialog here is only a warning. The form stays usable, and onSignUpClick
        // checks the network again.
        if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
        }

        // A non-empty email_id extra pre-fills the email field; an absent or empty extra leaves
        // the field unchanged.
        Intent intent = getIntent();
        if(null != intent) {
            String emailId = intent.getStringExtra("email_id");
            if (null != emailId && !emailId.isEmpty()) {
                mEdtUsername.setText(emailId);
            }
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
     * When offline, shows the dialog and clears all five inputs. When online, sends the request
     * only if every validation passes.
     */
    private void onSignUpClick() {
        if (!networkController.isNetworkAvailable()) {
            showInternetDialog();
            resetFields();
        } else {
            if (!validateFields()) {
                return;
            }
            doSignUpTheUser();
        }
    }

    private void doSignUpTheUser() {
        // File.separator is "/" on Android, so the service name is appended as a path segment.
        String url = "https://mobileapp.example/mobile/api/services" + File.separator + "V3RegisterUserDetails";

        JSONObject jsonObject = new JSONObject();
        try {
            // Name, company, department and designation are percent-encoded with Uri.encode, so
            // "R&D Team" becomes "R%26D%20Team". The email is sent as typed, and Lat and Long are
            // sent as the string "0.0".
            jsonObject.put("Name", Uri.encode(fullName));
            jsonObject.put("Email", username);
            jsonObject.put("Company", Uri.encode(company));
            jsonObject.put("Department", Uri.encode(dept));
            jsonObject.put("Designation", Uri.encode(designation));
            jsonObject.put("Lat", String.valueOf(0.00));
            jsonObject.put("Long", String.valueOf(0.00));
            // The same device identifier goes out under both IMEINo and DeviceID.
            jsonObject.put("IMEINo", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
            jsonObject.put("DeviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest signUpRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is closed first, so it disappears whatever the reply
                        // contains.
                        progressDialog.dismiss();
                        try {
                            String status = response.getString("registrationStatus");
                            // The status is compared without regard to case. Any other value is
                            // shown verbatim in a toast. A reply missing any key read below throws
                            // JSONException, which is caught and printed, and the user stays on
                            // this screen.
                            if (status.equalsIgnoreCase("success")) {
                                int userMasterId = response.getInt("userMasterID");
                                provider.setUserMasterId(userMasterId);
                                boolean isNewDevice = response.getBoolean("isNewDevice");
                                boolean isVerified = response.getBoolean("isVerifiedUser");
                                boolean isSubscribed = response.getBoolean("isSubscribedUser");
                                provider.setIsNewDevice(isNewDevice);
                                provider.setIsVerified(isVerified);
                                provider.setIsSubscribed(isSubscribed);
                                // The sub-feature flag mirrors the subscription flag. The
                                // OTP-verified and session-expired flags are reset to false for
                                // the newly registered user.
                                provider.setSubFeatureShowStatus(isSubscribed);
                                provider.setUsername(username);
                                provider.setIsOTPVerified(false);
                                provider.setSessionExpired(false);
                                // This screen is not finished, so pressing back on the OTP screen
                                // returns here.
                                gotoOtpVerification();
                            } else {
                                Toast.makeText(getApplicationContext(), response.getString("registrationStatus"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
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


        // If the controller refuses the request, only a toast appears and no dialog is created.
        // The dialog is created only after the request has been accepted, and the listeners close
        // it.
        if (!networkController.addRequestToQueue(signUpRequest, "signUpRequest")) {
            Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.msg_signing_in));
            // Not cancelable, so the back key cannot close it while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    private void gotoOtpVerification() {
        Intent intent = new Intent(this, OTPVerificationActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the hint opened from the email field's right icon; the OK button only closes the
     * dialog.
     */
    private void showAlertDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle("Sign Up");
        builder.setMessage("BARC India subscribers: Please register with official email Id to access full range of Subscriber features");
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    private void showInternetDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle(R.string.title_activity_sign_up);
        builder.setMessage(R.string.msg_no_internet);
        builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Clears all five inputs. It is called when a submit finds no network.
     */
    private void resetFields() {
        mEdtDept.setText("");
        mEdtCompany.setText("");
        mEdtUsername.setText("");
        mEdtDesignation.setText("");
        mEdtFullname.setText("");
    }

    /**
     * Returns this package's versionName as reported by the package manager.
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

    private boolean validateFields() {
        company = mEdtCompany.getText().toString().trim();
        username = mEdtUsername.getText().toString().trim();
        dept = mEdtDept.getText().toString().trim();
        designation = mEdtDesignation.getText().toString().trim();
        fullName = mEdtFullname.getText().toString().trim();
        if (fullName == null || TextUtils.isEmpty(fullName)) {
            mEdtFullname.requestFocus();
            mEdtFullname.setError(getResources().getString(R.string.text_err_fullname));
            return false;
        }
        if (username == null || TextUtils.isEmpty(username) || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            mEdtUsername.requestFocus();
            mEdtUsername.setError(getResources().getString(R.string.text_err_username));
            return false;
        }

        if (company == null || TextUtils.isEmpty(company)) {
            mEdtCompany.requestFocus();
            mEdtCompany.setError(getResources().getString(R.string.text_err_company));
            return false;
        }
        if (!mChkBoxTermsCondition.isChecked()) {
            Toast.makeText(getApplicationContext(), R.string.termandcondition_err, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The pattern allows 8 to 25 characters drawn from letters, digits and the listed symbols, and
     * needs at least one letter, one digit and one symbol. The ^ and $ anchors make find() test
     * the whole string, so "Passw0rd!" matches and "password1" does not.
     */
    private boolean checkPassword(String password) {
        String PASSWORD_PATTERN = "^(?=.*[a-zA-Z])(?=.*[0-9])(?=.*[!\"#$%&+.:;\\\\?@\\]\\[_{}])[A-Za-z!\"#$%&+.:;\\\\?@\\]\\[_{}\\d]{8,25}$";
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    /**
     * This screen is finished so that pressing back on the login screen does not return to it.
     */
    private void makeLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reports a navigation bar when the device lacks either a hardware back key or a hardware home
     * key.
     */
    private boolean isNavigationBarAvailable() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return (!hasBackKey || !hasHomeKey);
    }

}
