/*
 * Runs the app's home screen: five bottom tabs, each with its own stack of fragments, and a week
 * bar whose arrows move through weeks stored on the device and pass the chosen week to the report
 * on screen. mStacks, mCurrentTab and mSelectedWeek are shared by the tab, back and arrow
 * handlers, so each change to one of them must keep the others in step. On create it loads the
 * weeks, builds the tabs, schedules a daily alarm and asks the server for the latest app version.
 * If no newer Android build is listed, HomeRequestAsyncTask checks the session and the data dates,
 * then either starts a full data download or fetches notifications. Those notifications are
 * stored, counted on the More tab badge and shown in a popup. One progressDialog is reused by
 * every step of this chain.
 */
package in.co.fenrilor.fenrilor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.asynctask.GetDataAsyncTask;
import in.co.fenrilor.fenrilor.db.NotificationDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.NotificationModel;
import in.co.fenrilor.fenrilor.models.Week;
import in.co.fenrilor.fenrilor.receivers.TimeAlarm;
import in.co.fenrilor.fenrilor.services.RegistrationIntentService;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.BooleanTypeAdapter;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import in.co.fenrilor.fenrilor.utils.ImageCacheManager;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the tab bar and week selector; fragments reach its public fields (mTabHost,
 * mWeekList, mSelectedWeek, mRltWeekWrapper) directly, so those fields are read from outside this
 * class as well.
 */
public class HomeScreenActivity extends BaseActivity implements
		TabHost.OnTabChangeListener {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "HomeScreenActivity";
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the storage permission
	 * request made by checkUserpermission.
	 */
	private static final int RC_PERMISSION = 100;
	// RELATIVE LAYOUT FOR WEEK WRAPPER
	public RelativeLayout mRltWeekWrapper;
	HomeRequestAsyncTask homeRequestAsyncTask;
	// WEEK NUMBER AND RANGE
	private TextView mTxtWeekNo, mTxtWeekValue;
	private ProgressDialog progressDialog;
	/**
	 * Tab tag to TabInfo, filled in initialiseTabHost in the same order the tabs are added.
	 */
	private HashMap mapTabInfo;
	/**
	 * One stack per tab tag: the bottom element is the tab's root fragment and the top element is
	 * the fragment currently shown for that tab. The back, pop and week-arrow code all read the
	 * stack under mCurrentTab, so every tab tag must have an entry here.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	/**
	 * Tag of the selected tab and the key into mStacks; onTabChanged changes it, and it starts as
	 * the Home tag.
	 */
	private String mCurrentTab;
	private ImageView mImgBack;
	private ImageButton mImgBtnLeft, mImgBtnRight; // LEFT AND RIGHT NAVIGATION BUTTONS
	private Toolbar mToolbar;
	/**
	 * Tap counters for the double-tap-to-root behaviour in initialiseTabHost; a counter reaching 2
	 * means the same tab was tapped twice in a row.
	 */
	private int homeTabPressedCount;
	private int moreTabPressedCount;
	private int favTabPressedCount;
	// CURRENT SELECTED WEEK TAB
	public int mSelectedWeek = -1;
	public List<Week> mWeekList;
	public WeekDataSource mWeekDataSource;
	public WeeklyDataDataSource mWeeklyDataDataSource;
	// PUBLIC MEMBER VARIABLES
	public FragmentTabHost mTabHost;
	private static final String RC_DEVICE_MAX_LIMIT = "device_max_limit";
	/**
	 * Markers that doInBackground returns in place of a server message, so onPostExecute can tell
	 * a session or status case from text to display.
	 */
	private static final String RC_SESSION_EXPIRED = "session_expired";
	private static final String RC_STATUS_CHANGED = "status_changed";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progressDialog = new ProgressDialog(HomeScreenActivity.this);
		progressDialog.setCancelable(false);
		// Created here so fragments can use it; it is not opened in this class.
		mWeeklyDataDataSource = new WeeklyDataDataSource(this);
		// GETTING WEEKS FROM LOCAL DB
		mWeekDataSource = new WeekDataSource(this);
		// Opened before checkForUserTypeUpdateData, which opens it again and closes it only when
		// weeks exist.
		mWeekDataSource.open();
		// INITIALISING TOOLBAR
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setTitle("");
		mToolbar.inflateMenu(R.menu.menu_main);
		mImgBack = (ImageView) mToolbar.findViewById(R.id.img_back);
		mImgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// WHEN USER TAPS ON BACK BUTTON FROM TOOLBAR
				onBackPressed();
			}
		});
		TextSwitcher mTxtSwitch = findViewById(R.id.txt_week);
		mTxtWeekNo = findViewById(R.id.txt_week_no);
		mTxtWeekValue = findViewById(R.id.txt_week_value);
		mImgBtnLeft = findViewById(R.id.imgBtn_left);
		mImgBtnRight = findViewById(R.id.imgBtn_right);
		mTxtSwitch.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.slide_in_left));
		mTxtSwitch.setOutAnimation(AnimationUtils.loadAnimation(
				this, android.R.anim.slide_out_right));
		mRltWeekWrapper = findViewById(R.id.rlt_week_wrapper);
		// Must run after the arrow buttons are bound, because it sets their visibility; it fills
		// mWeekList and picks a starting mSelectedWeek.
		checkForUserTypeUpdateData();
		// Closes the week table on the path where checkForUserTypeUpdateData returned early
		// because no weeks were found.
		mWeekDataSource.close();
		// With more than one week this replaces the default from checkForUserTypeUpdateData with
		// the newest week, e.g. four weeks: index 2 becomes 3. With one week, index 0 is kept.
		// With none, the result is still -1.
		if (mWeekList.size() != 1)
			// SELECTING THE LATEST WEEK
			mSelectedWeek = mWeekList.size() - 1;
		// DEFAULT TAB
		mCurrentTab = HomeFragment.HOME_FRAGMENT;
		homeTabPressedCount = 1;
		moreTabPressedCount = 0;
		favTabPressedCount = 1;
		// The stacks must exist before initialiseTabHost, which pushes each tab's root fragment
		// into them.
		mStacks = new HashMap<>();
		mStacks.put(HomeFragment.HOME_FRAGMENT,
				new Stack<Fragment>());
		mStacks.put(FavoritesFragment.FAVORITES_FRAGMENT,
				new Stack<Fragment>());
		mStacks.put(NewsLetterFragment.NEWS_LETTER_FRAGMENT,
				new Stack<Fragment>());
		mStacks.put(ContactUsFragment.CONTACT_US_FRAGMENT,
				new Stack<Fragment>());
		mStacks.put("Notifications", new Stack<Fragment>());
		mStacks.put(MoreFragment.MORE_FRAGMENT,
				new Stack<Fragment>());
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			// SET THE TAB AS PER THE SAVED STATE
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		// BY DEFAULT INVISIBLE AS LATEST WEEK IS SELECTED BY DEFAULT
		mImgBtnRight.setVisibility(View.INVISIBLE);
		// Moves to the previous week and sends it to whatever shows weekly data at the top of the
		// current tab. Example: at index 1, a tap gives 0, which hides the left arrow and shows
		// the right one.
		mImgBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PREVIOUS WEEK DATA TO BE SHOWN
				mSelectedWeek--;
				// Clamps at the first week so mWeekList.get never receives -1.
				if (mSelectedWeek < 0) {
					mSelectedWeek = 0;
					mImgBtnLeft.setVisibility(View.INVISIBLE);
					return;
				}
				if (mSelectedWeek == 0) {
					mImgBtnLeft.setVisibility(View.INVISIBLE);
				}
				mImgBtnRight.setVisibility(View.VISIBLE);
				mTxtWeekNo.setText("Week " + mWeekList.get(mSelectedWeek).getWeek() + "-");
				mTxtWeekValue.setText(mWeekList.get(mSelectedWeek).getWeekStartDate() + " to " + mWeekList.get(mSelectedWeek).getWeekEndDate());
				// The fragment on top of the current tab's stack decides who receives the new
				// week.
				Fragment fragment = mStacks.get(mCurrentTab).lastElement();
				if (fragment instanceof ReportFragment) {
					((ReportFragment) fragment).onWeekChange(mWeekList.get(mSelectedWeek));
				} else if (fragment instanceof BaseContainerFragment && ((BaseContainerFragment) fragment).getSelectedPosition() == 2) {
					BaseContainerFragment containerFragment = ((BaseContainerFragment) fragment);
					NewBrandsFragment newBrandsFragment = (NewBrandsFragment) containerFragment.mHomePagerAdapter.instantiateItem(containerFragment.mVpgrHolder, 2);
					if (newBrandsFragment != null) {
						newBrandsFragment.onWeekChange(mWeekList.get(mSelectedWeek));
					}
				} else if (fragment instanceof HolderFragment) {
					HolderFragment holderFragment = (HolderFragment) fragment;
					// Asks the holder's pager adapter for the fragment at the holder's selected
					// page; only ReportFragment and GecFragment pages are told about the week.
					Object object = holderFragment.mHomePagerAdapter.instantiateItem(holderFragment.mVpgrHolder, holderFragment.mSelectedPosition);
					if (object != null && object instanceof ReportFragment)
						((ReportFragment) object).onWeekChange(mWeekList.get(mSelectedWeek));
					else if (object != null && object instanceof GecFragment)
						((GecFragment) object).onWeekChange(mWeekList.get(mSelectedWeek));
				}
			}
		});
		// Mirror of the left arrow. Example: with three weeks at index 1, a tap gives 2, the last
		// index, so the right arrow hides and the left arrow shows.
		mImgBtnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NEXT WEEK DATA WILL BE SHOWN
				mSelectedWeek++;
				// Clamps at the newest week so the index never passes the end of mWeekList.
				if (mSelectedWeek >= mWeekList.size()) {
					mSelectedWeek = mWeekList.size() - 1;
					mImgBtnRight.setVisibility(View.INVISIBLE);
					return;
				}
				if (mSelectedWeek == mWeekList.size() - 1)
					mImgBtnRight.setVisibility(View.INVISIBLE);
				mImgBtnLeft.setVisibility(View.VISIBLE);
				mTxtWeekNo.setText("Week " + mWeekList.get(mSelectedWeek).getWeek() + "-");
				mTxtWeekValue.setText(mWeekList.get(mSelectedWeek).getWeekStartDate() + " to " + mWeekList.get(mSelectedWeek).getWeekEndDate());
				Fragment fragment = mStacks.get(mCurrentTab).lastElement();
				if (fragment instanceof ReportFragment) {
					((ReportFragment) fragment).onWeekChange(mWeekList.get(mSelectedWeek));
				} else if (fragment instanceof BaseContainerFragment &&
						((BaseContainerFragment) fragment).getSelectedPosition() == 2) {
					BaseContainerFragment containerFragment = ((BaseContainerFragment) fragment);
					NewBrandsFragment newBrandsFragment =
							(NewBrandsFragment) containerFragment.mHomePagerAdapter.
									instantiateItem(containerFragment.mVpgrHolder,
											2);
					if (newBrandsFragment != null) {
						newBrandsFragment.onWeekChange(
								mWeekList.get(mSelectedWeek));
					}
				} else if (fragment instanceof HolderFragment) {
					HolderFragment holderFragment = (HolderFragment) fragment;
					Object object = holderFragment.
							mHomePagerAdapter.instantiateItem(holderFragment.
									mVpgrHolder, holderFragment.
									mSelectedPosition);
					if (object != null && object instanceof ReportFragment)
						((ReportFragment) object).onWeekChange(
								mWeekList.get(mSelectedWeek));
					else if (object != null && object instanceof GecFragment)
						((GecFragment) object).onWeekChange(mWeekList.get(mSelectedWeek));
				}
			}
		});
		// The root fragment of each tab is showing at start, so there is nothing to go back to.
		showBackIcon(false);
		// The dialog only informs the user; setup continues without a connection.
		if (!networkController.isNetworkAvailable()) {
			showInternetDialog();
		}
		// Skipped when no weeks are stored, because mSelectedWeek is then -1 and get would throw.
		if (mWeekList.size() != 0) {
			mTxtWeekNo.setText("Week " + mWeekList.get(mSelectedWeek).getWeek() + "-");
			mTxtWeekValue.setText(mWeekList.get(mSelectedWeek).getWeekStartDate() +
					" to " + mWeekList.get(mSelectedWeek).getWeekEndDate());
		}
		startRepeatingAlarm();
		// Starts the version check, which leads to the data refresh; both run asynchronously after
		// onCreate returns.
		doSanityChecks();
	}

	private void startRepeatingAlarm() {
		// run the alarm receiver once a day; the same PendingIntent replaces an earlier alarm
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, TimeAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first run is one day from now; RTC does not wake the device, and inexact repeating
		// lets the system batch the alarm with others.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, alarmIntent);
	}

	/**
	 * Stores permission_granted as true when storage write access is already held. Otherwise it
	 * asks for access, and onRequestPermissionsResult records the answer.
	 */
	public void checkUserpermission() {
		int writePermission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERMISSION);
		} else {
			SharedPreferences defaultSharedPreferences = BARCSharedPrefs.getInstance(getApplicationContext());
			defaultSharedPreferences.edit().putBoolean("permission_granted", true).apply();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == RC_PERMISSION) {
			SharedPreferences defaultSharedPreferences = BARCSharedPrefs.getInstance(getApplicationContext());
			// An empty result array, as when the request is interrupted, leaves the stored flag
			// unchanged.
			if (grantResults.length == 0)
				return;
			// Only the first result is read, because only one permission is requested.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				defaultSharedPreferences.edit().putBoolean("permission_granted", true).apply();
			} else {
				defaultSharedPreferences.edit().putBoolean("permission_granted", false).apply();
			}
		}
	}

	/**
	 * Entry point for the startup checks; the version check is currently the only one.
	 */
	private void doSanityChecks() {
		checkForVersionUpdate();
	}

	/**
	 * POSTs to the version service and compares its entries with the installed versionCode.
	 * Example: installed 12 with an active entry {os "A", applicationCode 14} shows the update
	 * dialog and skips the data refresh. Entries for other os values, or inactive ones, are
	 * ignored. A network error only closes the progress dialog, so no data refresh runs either.
	 */
	private void checkForVersionUpdate() {
		progressDialog.setMessage(getResources().
				getString(R.string.msg_app_upgrade_check));
		progressDialog.show();
		// File.separator is "/" on Android, so this joins the base path and the service name.
		String versionCheckUrl = "https://mobile-api.example/services/api" + File.separator + "ApplicationVersionDetails";
		JsonArrayRequest mVersionRequest = new JsonArrayRequest(Request.Method.POST, versionCheckUrl,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						boolean isUpdateAvailable = false;
						try {
							// An empty list offers no update, so the data refresh starts as it does
							// when no entry is newer.
							if (response.length() > 0) {
								PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
								int versionCode = pInfo.versionCode;
								for (int i = 0; i < response.length(); i++) {
									JSONObject jsonObject = response.getJSONObject(i);
									String os = jsonObject.getString("os");
									// getBoolean and getInt throw when a field is missing, which
									// lands in the catch below.
									if (os.equals("A") && jsonObject.getBoolean("isActive")) {
										if (versionCode < jsonObject.getInt("applicationCode")) {
											isUpdateAvailable = true;
											break;
										}
									}
								}
							}
							if (isUpdateAvailable) {
								progressDialog.dismiss();
								showUpdateAvailableDialog();
							} else {
								// The refresh task shows its own message in the same progress
								// dialog, which stays open here.
								new HomeRequestAsyncTask(HomeScreenActivity.this).execute();
							}
						} catch (Exception e) {
							// An entry that cannot be read ends the check as a failed request does.
							progressDialog.dismiss();
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
					}
				});
		networkController.addRequestToQueue(mVersionRequest, "newVersionCheckRequest");
	}

	/**
	 * Shows a blocking message whose OK button chooses the next screen. With shouldLogOut the user
	 * is logged out; a user who is not subscribed has subscription features hidden and this
	 * activity restarted with its task cleared; anyone else is marked session-expired and sent to
	 * OTP verification without a cancel option.
	 */
	private void showErrorMessage(String msg, final boolean shouldLogOut) {
		progressDialog.dismiss();
		final AlertDialog build = new AlertDialog.Builder(HomeScreenActivity.this).setCancelable
				(false).setTitle(R.string.message)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (shouldLogOut) {
							performLogoutOperation();
						} else if (!provider.isSubscribed()) {
							provider.setSubFeatureShowStatus(false);
							Intent intent = new Intent(HomeScreenActivity.this, HomeScreenActivity.class);
							startActivity(intent);
							ActivityCompat.finishAffinity(HomeScreenActivity.this);
						} else {
							provider.setSessionExpired(true);
							Intent intent = new Intent(HomeScreenActivity.this, OTPVerificationActivity.class);
							intent.putExtra("should_hide_cancel", true);
							intent.putExtra("is_session_expired_case", true);
							intent.putExtra("is_status_changed", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}
				}).create();
		build.show();

	}

	/**
	 * Records in the provider that an upgrade is pending before asking; both buttons only close
	 * the dialog, so the data refresh does not start on this path.
	 */
	private void showUpdateAvailableDialog() {
		provider.setUpgraded(false);
		provider.setIsUpgradeAvailable(true);
		final AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setCancelable(false);
		downloadDialog.setTitle(getResources().getString(R.string.version_update_title));
		downloadDialog.setMessage(getResources().getString(R.string.version_update_message));
		downloadDialog.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The store address comes from a string resource with this app's package name
				// appended.
				intent.setData(Uri.parse(getResources().getString(R.string.playstore_url) + getPackageName()));
				startActivity(intent);
				dialog.dismiss();

			}
		});
		downloadDialog.setNegativeButton(R.string.msg_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		downloadDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the More tab badge each time the screen returns; this relies on mTabHost being
		// set up in onCreate.
		showUnreadNotificationCount();
	}

	/**
	 * Reloads the weeks visible to the current subscription state and keeps mSelectedWeek when it
	 * is still in range. Otherwise it picks a default: one week gives 0, two give 1, and more give
	 * the second newest, e.g. five weeks give index 3. Then it sets the arrows for that position.
	 */
	private void checkForUserTypeUpdateData() {
		mWeekDataSource.open();
		boolean subscriptionStatus = provider.getSubFeatureShowStatus();
		if (mWeekList != null) {
			mWeekList.clear();
		}
		mWeekList = mWeekDataSource.getWeeks(subscriptionStatus);
		// With no weeks the method returns before closing the table and before touching the
		// arrows.
		if (mWeekList.size() == 0) {
			return;
		}
		if (mSelectedWeek == -1 || mSelectedWeek > mWeekList.size() - 1) {
			if (mWeekList.size() == 1)
				mSelectedWeek = 0;
			else if (mWeekList.size() == 2)
				mSelectedWeek = 1;
			else
				mSelectedWeek = mWeekList.size() - 2;
		}
		mWeekDataSource.close();
		// Only subscribed users can step between weeks; everyone else sees no arrows at all.
		if (subscriptionStatus) {
			if (mSelectedWeek == mWeekList.size() - 1) {
				mImgBtnLeft.setVisibility(View.VISIBLE);
				mImgBtnRight.setVisibility(View.GONE);
			} else if (mSelectedWeek == 0) {
				mImgBtnLeft.setVisibility(View.GONE);
				mImgBtnRight.setVisibility(View.VISIBLE);
			} else {
				mImgBtnLeft.setVisibility(View.VISIBLE);
				mImgBtnRight.setVisibility(View.VISIBLE);
			}
		} else {
			mImgBtnLeft.setVisibility(View.GONE);
			mImgBtnRight.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		// The tab's root fragment is showing, so back leaves the activity instead of popping.
		if (mStacks.get(mCurrentTab).size() == 1) {
			// EXIT IN CASE OF FIRST FRAGMENT IN TAB
			finish();
			return;
		}
		// After this pop only the root remains, which has nothing behind it, so the back icon
		// hides.
		if (mStacks.get(mCurrentTab).size() == 2) {
			showBackIcon(false);
		}
		// The top fragment is told before it is popped; every fragment pushed into a stack must
		// extend BaseFragment or this cast fails.
		BaseFragment baseFragment = (BaseFragment) mStacks.get(mCurrentTab).
				lastElement();
		baseFragment.onBackPressed();
		popFragments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being displayed, even though the toolbar
		// inflates one in onCreate.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabChanged(String tabId) {
		Log.i(TAG, "onTabChanged");
		mCurrentTab = tabId;
		showBackIcon(false);
		if (!mCurrentTab.equals(ContactUsFragment.CONTACT_US_FRAGMENT) &&
				!mCurrentTab.equals(NewsLetterFragment.NEWS_LETTER_FRAGMENT) &&
				!mCurrentTab.equals(MoreFragment.MORE_FRAGMENT) && !mCurrentTab.equals("Notifications")) {
			checkForUserTypeUpdateData();
			mRltWeekWrapper.setVisibility(View.VISIBLE);
		} else {
			mRltWeekWrapper.setVisibility(View.GONE);
		}
		// Stacks are filled in initialiseTabHost, so this branch runs only if a stack has been
		// emptied.
		if (mStacks.get(tabId).size() == 0) {
			Fragment fragment;
			if (tabId.equals(HomeFragment.HOME_FRAGMENT)) {
				fragment = HomeFragment.newInstance();
				pushFragments(tabId, fragment, true);
			} else {
				fragment = mStacks.get(tabId).lastElement();
				pushFragments(tabId, fragment, false);
			}
		} else {
			// IF CURRENT TAB IS HOME
			if (tabId.equals(HomeFragment.HOME_FRAGMENT)) {
				mStacks.get(tabId).removeAllElements();
				HomeFragment homeFragment = HomeFragment.newInstance();
				pushFragments(tabId, homeFragment, true);
			} else if (tabId.equals("Newsletter")) {
				// NEWSLETTER TAB KEEPS ITS CURRENT STACK
			} else {
				// Keeps only the root, e.g. a More stack of [More, NotificationList] becomes
				// [More] and More is shown.
				Fragment fragment = mStacks.get(tabId).firstElement();
				mStacks.get(tabId).removeAllElements();
				pushFragments(tabId, fragment, true);
			}
		}
	}

	/**
	 * Pushes the fragment onto the tab's stack when shouldAdd is true; false means it is already
	 * there and is only being shown again. The container is replaced only when the fragment the
	 * manager holds under the tab tag is a different one.
	 */
	public void pushFragments(String tag, Fragment fragment,
							  boolean shouldAdd) {
		if (shouldAdd)
			mStacks.get(tag).push(fragment);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (manager.findFragmentByTag(tag) != fragment) {
			ft.replace(R.id.realtabcontent, fragment);
			// Records the replacement in the fragment manager's back stack under the tab tag; the
			// tab stacks in mStacks are kept separately.
			ft.addToBackStack(tag);
			ft.commit();
		}
		// Rebuilds the options menu when the notification list is shown.
		if (fragment instanceof NotificationListFragment)
			invalidateOptionsMenu();
	}

	/**
	 * Needs at least two fragments in the current tab's stack. It shows the one below the top,
	 * then pops the top. Example: [A, B, C] shows B and leaves [A, B]. This replacement is not
	 * added to the manager's back stack.
	 */
	public void popFragments() {
		Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);
		mStacks.get(mCurrentTab).pop();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
		if (!(fragment instanceof NotificationListFragment)) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing until onCreate has bound mImgBack; any failure is logged to Crashlytics rather
	 * than thrown.
	 */
	public void showBackIcon(boolean canShow) {
		try {
			if (mImgBack != null) {
				if (canShow)
					mImgBack.setVisibility(View.VISIBLE);
				else {
					mImgBack.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.log(e.getLocalizedMessage());
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Home, Favorites and Newsletter fragments are told when they attach; each must implement
		// FragmentInterface or the cast throws.
		if (fragment instanceof HomeFragment || fragment instanceof FavoritesFragment || fragment instanceof NewsLetterFragment) {
			((FragmentInterface) fragment).onBecameVisible();
		}
	}

	/**
	 * Information-only dialog; its OK button just closes it.
	 */
	private void showInternetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Home");
		builder.setMessage(R.string.msg_no_internet);
		builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initialiseTabHost(Bundle args) {
		mTabHost = findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mapTabInfo = new HashMap<>();
		HomeFragment fragment = HomeFragment.newInstance();
		mStacks.get(HomeFragment.HOME_FRAGMENT).push(fragment);
		TabHost.TabSpec spec = mTabHost.newTabSpec(HomeFragment.HOME_FRAGMENT).setIndicator(HomeFragment.HOME_FRAGMENT);
		TabInfo tabInfo = new TabInfo(HomeFragment.HOME_FRAGMENT,
				HomeFragment.class, args, fragment);
		addTab(this, mTabHost, spec, tabInfo);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		FavoritesFragment favoritesFragment = FavoritesFragment.newInstance();
		mStacks.get(FavoritesFragment.FAVORITES_FRAGMENT).push(favoritesFragment);
		spec = mTabHost.newTabSpec(FavoritesFragment.FAVORITES_FRAGMENT).setIndicator(FavoritesFragment.FAVORITES_FRAGMENT);
		tabInfo = new TabInfo(FavoritesFragment.FAVORITES_FRAGMENT,
				FavoritesFragment.class, args, favoritesFragment);
		addTab(this, mTabHost, spec, tabInfo);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		NewsLetterFragment newsLetter = NewsLetterFragment.newInstance();
		mStacks.get(NewsLetterFragment.NEWS_LETTER_FRAGMENT).push(newsLetter);
		spec = mTabHost.newTabSpec(NewsLetterFragment.NEWS_LETTER_FRAGMENT).setIndicator(NewsLetterFragment.NEWS_LETTER_FRAGMENT);
		tabInfo = new TabInfo(NewsLetterFragment.NEWS_LETTER_FRAGMENT, NewsLetterFragment.class, args, newsLetter);
		addTab(this, mTabHost, spec, tabInfo);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		ContactUsFragment contactUsFragment = ContactUsFragment.newInstance();
		mStacks.get(ContactUsFragment.CONTACT_US_FRAGMENT).push(contactUsFragment);
		spec = mTabHost.newTabSpec(ContactUsFragment.CONTACT_US_FRAGMENT).setIndicator(ContactUsFragment.CONTACT_US_FRAGMENT);
		tabInfo = new TabInfo(ContactUsFragment.CONTACT_US_FRAGMENT, ContactUsFragment.class, args, contactUsFragment);
		addTab(this, mTabHost, spec, tabInfo);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		MoreFragment moreFragment = MoreFragment.newInstance();
		mStacks.get(MoreFragment.MORE_FRAGMENT).push(moreFragment);
		spec = mTabHost.newTabSpec(MoreFragment.MORE_FRAGMENT).setIndicator(MoreFragment.MORE_FRAGMENT);
		tabInfo = new TabInfo(MoreFragment.MORE_FRAGMENT, MoreFragment.class, args, moreFragment);
		addTab(this, mTabHost, spec, tabInfo);
		mapTabInfo.put(tabInfo.tag, tabInfo);
		// Set after all tabs exist, so adding tabs does not trigger onTabChanged.
		mTabHost.setOnTabChangedListener(this);
		//Setting Double tap for Tabs
		int tabCount = mTabHost.getTabWidget().getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View v = mTabHost.getTabWidget().getChildAt(i);
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					String tag = (String) v.getTag();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Home starts at 1, so tapping Home while on Home makes 2 and clears the
						// current stack back toward its root. Coming from another tab, Home has
						// dropped to 0, so the first tap gives 1 and only a second tap clears.
						if (tag.equals(HomeFragment.HOME_FRAGMENT)) {
							homeTabPressedCount++;
							moreTabPressedCount--;
							favTabPressedCount--;
							if (homeTabPressedCount == 2) {
								if (mStacks.get(mCurrentTab).size() != 1) {
									// Pops while the loop index is below the shrinking size, then
									// once more if the root is not yet on top. For a stack of four
									// this pops three times and leaves the root.
									for (int i = 0; i < mStacks.get(mCurrentTab).size(); i++)
										popFragments();
									if (mStacks.get(mCurrentTab).size() != 1)
										popFragments();
								}
								homeTabPressedCount = 1;
							}
						} else if (tag.equals(FavoritesFragment.FAVORITES_FRAGMENT)) {
							homeTabPressedCount--;
							moreTabPressedCount--;
							favTabPressedCount++;
							// Favorites and More clear only when the current tab already matches
							// their literal tags.
							if (favTabPressedCount == 2 && mCurrentTab.equals("Favorites")) {
								if (mStacks.get(mCurrentTab).size() != 1) {
									for (int i = 0; i < mStacks.get(mCurrentTab).size(); i++)
										popFragments();
									if (mStacks.get(mCurrentTab).size() != 1)
										popFragments();
								}
								favTabPressedCount = 1;
							}
						} else if (tag.equals(NewsLetterFragment.NEWS_LETTER_FRAGMENT)) {
							homeTabPressedCount--;
							moreTabPressedCount--;
							favTabPressedCount--;
						} else if (tag.equals(ContactUsFragment.CONTACT_US_FRAGMENT)) {
							homeTabPressedCount--;
							moreTabPressedCount--;
							favTabPressedCount--;
						} else if (tag.equals(MoreFragment.MORE_FRAGMENT)) {
							homeTabPressedCount--;
							moreTabPressedCount++;
							favTabPressedCount--;
							if (moreTabPressedCount == 2 && mCurrentTab.equals("More")) {
								if (mStacks.get(mCurrentTab).size() != 1) {
									for (int i = 0; i < mStacks.get(mCurrentTab).size(); i++)
										popFragments();
									if (mStacks.get(mCurrentTab).size() != 1)
										popFragments();
								}
								moreTabPressedCount = 1;
							}
						}
						// Clamping at zero stops repeated taps on other tabs from pushing a
						// counter so low that it could not reach 2.
						if (homeTabPressedCount < 0)
							homeTabPressedCount = 0;
						if (moreTabPressedCount < 0)
							moreTabPressedCount = 0;
						if (favTabPressedCount < 0)
							favTabPressedCount = 0;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Fragment interface
	 */
	public interface FragmentInterface {
		void onBecameVisible();
	}

	/**
	 * TAB FACTORY
	 */
	private class TabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View view = new View(mContext);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}

	/**
	 * @param activity
	 * @param tabHost
	 * @param tabSpec
	 * @param tabInfo
	 */
	private static void addTab(HomeScreenActivity activity, FragmentTabHost tabHost,
							   TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		View tabIndicator = LayoutInflater.from(activity).inflate(
				R.layout.tab_background, null);
		// IN TAB IS THERE A TEXTVIEW
		TextView txtTab = (TextView) tabIndicator.findViewById(R.id.txt_label);
		// IN TAB IS THERE AN IMAGE FOR THE CORRESPONDING TAB
		ImageView img = (ImageView) tabIndicator
				.findViewById(R.id.img_representation);
		// PUTTING TEXT
		txtTab.setText(tabInfo.tag);
		// PUTTING CUSTOM FONT
		txtTab.setTypeface(Typeface.createFromAsset(activity.getAssets(),
				"font/Lato-Regular.ttf"));
		txtTab.setGravity(Gravity.CENTER_VERTICAL);
		// PUTTING TAB IMAGE OBJECTS
		if (tabInfo.tag.equals(HomeFragment.HOME_FRAGMENT)) {
			img.setImageResource(R.drawable.ic_home);
		} else if (tabInfo.tag.equals(FavoritesFragment.FAVORITES_FRAGMENT)) {
			img.setImageResource(R.drawable.ic_favourite);
		} else if (tabInfo.tag.equals(NewsLetterFragment.NEWS_LETTER_FRAGMENT)) {
			img.setImageResource(R.drawable.ic_newsletter);
		} else if (tabInfo.tag.equals(ContactUsFragment.CONTACT_US_FRAGMENT)) {
			img.setImageResource(R.drawable.ic_contact_us);
		} else if (tabInfo.tag.equals(MoreFragment.MORE_FRAGMENT)) {
			img.setImageResource(R.drawable.ic_more);
		}
		//FOR DOUBLE TAP BEHAVIOUR
		tabIndicator.setTag(tabInfo.tag);
		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(activity.new TabFactory(activity));
		// The host builds its own fragment from the class with no arguments; TabInfo.args is not
		// passed on.
		tabHost.addTab(tabSpec, tabInfo.fragment.getClass(), null);
	}

	/**
	 * POSTs the user and device ids to the logout service. On status true it empties the
	 * notification table, clears shown notifications, opens login with the email filled in and
	 * ends the task. Any failure shows a toast and leaves the user logged in.
	 */
	private void performLogoutOperation() {
		String logOutUrl = "https://mobile-api.example/services/api" + File.separator + "V3LogoutUser";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userMasterID", provider.getMasterId());
			jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		JsonObjectRequest logOutRequest = new JsonObjectRequest
				(Request.Method.POST, logOutUrl, jsonObject,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								progressDialog.dismiss();
								try {
									if (response.getBoolean("status")) {
										NotificationDataSource
												notificationDataSource = new NotificationDataSource(
												getApplicationContext());
										notificationDataSource.open();
										notificationDataSource.dropTableAndCreate();
										notificationDataSource.close();
										NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
										notificationManager.cancelAll();
										Intent intent = new Intent(HomeScreenActivity.this, LoginActivity.class);
										// The username is read before resetPrefs clears it, so
										// these two lines must keep this order.
										intent.putExtra("email_id", provider.getUsername());
										provider.resetPrefs();
										startActivity(intent);
										ActivityCompat.finishAffinity(HomeScreenActivity.this);
									} else {
										Toast.makeText(getApplicationContext(), R.string.err_logout, Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), R.string.err_logout, Toast.LENGTH_LONG).show();
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.err_logout, Toast.LENGTH_LONG).show();
					}
				});
		// The progress dialog is shown only when the request was queued; otherwise a toast reports
		// the failure.
		boolean requestStatus = networkController.addRequestToQueue(logOutRequest, "logOutRequest");
		if (!requestStatus)
			Toast.makeText(getApplicationContext(), R.string.volley_error, Toast.LENGTH_LONG).show();
		else {
			progressDialog.setMessage(getResources().getString(R.string.mg_log_out));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * TABINFO
	 */
	private static class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clazz, Bundle args, Fragment fragment) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
			this.fragment = fragment;
		}
	}

	/**
	 * When the activity was opened from a push carrying alert_message, that message is shown
	 * directly and nothing is fetched. Otherwise it sends the date of the newest stored
	 * notification as strDate, so the server can return later ones, which go to
	 * parseNotificationData. Each exit path closes the shared progress dialog if it is showing.
	 */
	private void fetchNotifications() {
		progressDialog.setMessage(getResources().getString(R.string.msg_fetching_notification));
		String notificationMessage = getIntent().getStringExtra("alert_message");
		Log.d(TAG, "push notification message is : " + notificationMessage);
		if (notificationMessage != null && !notificationMessage.isEmpty()) {
			// A user who is not logged in is sent to login and the task is finished.
			if (!provider.isLoggedIn()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				ActivityCompat.finishAffinity(this);
			}
			showNotification(notificationMessage,
					getIntent().getStringExtra("picture_notification_path"),
					getIntent().getIntExtra("notification_id", 0));
			progressDialog.dismiss();
			return;
		}
		final NotificationDataSource dataSource = new NotificationDataSource(this);
		dataSource.open();
		String latestNotificationsTime = dataSource.getLatestNotificationDate();
		Log.d(TAG, latestNotificationsTime);
		dataSource.close();
		if (!networkController.isNetworkAvailable()) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			Toast.makeText(getApplicationContext(), R.string.msg_no_internet, Toast.LENGTH_LONG).show();
			return;
		}
		JSONObject notificationRequestObject = new JSONObject();
		String fetchNotificationUrl = "";
		try {
			notificationRequestObject.put("userMasterID", provider.getMasterId());
			notificationRequestObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
			// The date read from the table just above lets the server limit the list it returns.
			notificationRequestObject.put("strDate", latestNotificationsTime);
			fetchNotificationUrl = "https://mobile-api.example/services/api" + File.separator +
					"V3GetMyNotificationList";
		} catch (Exception e) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			e.printStackTrace();
		}
		JsonArrayRequest fetchNotificationRequest = new JsonArrayRequest(Request.Method.POST,
				fetchNotificationUrl,
				notificationRequestObject,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// An empty list means nothing new, so only the dialog is closed.
						if (response.length() > 0) {
							parseNotificationData(response, dataSource);
						} else {
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.notificationError,
								Toast.LENGTH_LONG).show();
					}
				});
		networkController.addRequestToQueue(fetchNotificationRequest, "notificationListRequest");
	}

	/**
	 * Parses the array with Gson, registering BooleanTypeAdapter for Integer fields, and inserts
	 * each notification into the table. It then refreshes the badge and pops up the newest unread
	 * notification.
	 */
	private void parseNotificationData(JSONArray jsonArray, NotificationDataSource dataSource) {
		dataSource.open();
		List<NotificationModel> notificationList;
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Integer.class, new BooleanTypeAdapter());
		Gson gson = gsonBuilder.create();
		Type listType = new TypeToken<List<NotificationModel>>() {
		}.getType();
		notificationList = gson.fromJson(jsonArray.toString(), listType);
		for (NotificationModel notificationModel : notificationList) {
			dataSource.createNotification(notificationModel);
		}
		dataSource.close();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		showUnreadNotificationCount();
		showPendingNotification();
	}

	/**
	 * Reads the unread count from the table and shows it on the badge in tab index 4, the More tab
	 * given the order in initialiseTabHost. A count of zero hides the badge.
	 */
	public void showUnreadNotificationCount() {
		final NotificationDataSource dataSource = new NotificationDataSource(this);
		dataSource.open();
		int unreadCount = dataSource.getUnreadNotificationCount();
		dataSource.close();
		TextView badgeView = (TextView) mTabHost.getTabWidget().
				getChildTabViewAt(4).findViewById(R.id.badgeView);
		if (unreadCount > 0) {
			if (badgeView != null) {
				badgeView.setVisibility(View.VISIBLE);
				badgeView.setText(String.valueOf(unreadCount));
			}
		} else {
			if (badgeView != null)
				badgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the newest unread notification is shown; the others remain counted on the badge.
	 */
	private void showPendingNotification() {
		final NotificationDataSource dataSource = new NotificationDataSource(this);
		dataSource.open();
		NotificationModel notificationToShow = dataSource.getLastUnreadNotification();
		dataSource.close();
		if (notificationToShow != null) {
			if (!notificationToShow.isRead())
				showNotification(notificationToShow.getNotificationText(),
						notificationToShow.getNotificationImagePath(),
						(int) notificationToShow.getNotificationID());
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Shows a notification popup, with an image only when imagePath is non-null. OK switches to
	 * the More tab and pushes a new notification list. The server is told the notification was
	 * read as soon as the popup appears, not when OK is pressed.
	 */
	public void showNotification(String notificationText, final String imagePath, int notificationId) {
		final Dialog dialog = new Dialog(HomeScreenActivity.this);
		dialog.setContentView(R.layout.notification_popup);
		dialog.setTitle("Notification");
		TextView text = dialog.findViewById(R.id.notificationContent);
		Button ok = dialog.findViewById(R.id.ok);
		NetworkImageView notificationImageView = dialog.findViewById(R.id.notificationImageView);
		text.setText(notificationText);
		if (imagePath != null) {
			notificationImageView.setVisibility(View.VISIBLE);
			loadImage(notificationImageView, imagePath);
		} else {
			notificationImageView.setVisibility(View.GONE);
		}
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag(MoreFragment.MORE_FRAGMENT);
				NotificationListFragment notificationListFragment = NotificationListFragment.newInstance();
				pushFragments(MoreFragment.MORE_FRAGMENT, notificationListFragment, true);
				dialog.dismiss();
			}
		});
		dialog.show();
		// Applied after show() so the full-width layout takes effect on the dialog's created
		// window.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		updateNotificationReadStatusOnServer(notificationId);
	}

	/**
	 * Sends the read mark and only logs the reply; errors are ignored and no local state changes.
	 */
	private void updateNotificationReadStatusOnServer(long notificationId) {
		JSONObject jsonObject = new JSONObject();
		String notificationUpdateURl = "";
		try {
			jsonObject.put("userMasterID", provider.getMasterId());
			jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
			jsonObject.put("notificationID", notificationId);
			notificationUpdateURl = "https://mobile-api.example/services/api" + File.separator +
					"V3UpdateUserNotificationIsRead";
		} catch (Exception e) {
			e.printStackTrace();
		}

		JsonObjectRequest readStatusRequest = new JsonObjectRequest(Request.Method.POST,
				notificationUpdateURl,
				jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		networkController.addRequestToQueue(readStatusRequest, "notificationReadRequest");
	}

	/**
	 * Volley's NetworkImageView fetches the image through the app's shared ImageLoader, so images
	 * are cached across popups.
	 */
	private void loadImage(NetworkImageView imageView, String url) {
		imageView.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing the dialog here keeps it from outliving the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (homeRequestAsyncTask != null && !homeRequestAsyncTask.isCancelled())
			homeRequestAsyncTask.cancel(true);
	}

	/**
	 * Background refresh that runs two Volley requests one after the other, using
	 * RequestFuture.get(). Those calls block, which is why they run in doInBackground. It returns
	 * null to go on with the refresh, a marker code, or a server message that onPostExecute shows
	 * before logging the user out.
	 */
	private class HomeRequestAsyncTask extends AsyncTask<Void, Void, String> {
		/**
		 * Each flag becomes true when the server's last-update date for WSR or My Page differs
		 * from the date stored in the provider.
		 */
		private boolean subscriberDataUpdated, myPageDataUpdated;
		private String lastUpdateWsr;
		private String lastUpdateMyTime;
		HomeScreenActivity activity;
		String url;

		public HomeRequestAsyncTask(HomeScreenActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(activity.getResources().
					getString(R.string.msg_update_data));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// CHECK DEVICE LIMIT AND SESSION STATUS
			url = "https://mobile-api.example/services/api" + File.separator + "V3MaxUserDeviceLimitReached";
			RequestFuture<JSONObject> maxDeviceLimitFuture = RequestFuture.newFuture();
			// The same body of user id, device id and GCMID is sent with the last-updated request
			// as well.
			JSONObject requestObject = new JSONObject();
			try {
				requestObject.put("userMasterID", provider.getMasterId());
				requestObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
				requestObject.put("GCMID", DeviceUtils.getGCMID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			JsonObjectRequest maxDeviceRequest = new JsonObjectRequest(Request.Method.POST,
					url,
					requestObject,
					maxDeviceLimitFuture,
					maxDeviceLimitFuture);
			networkController.addRequestToQueue(maxDeviceRequest, "deviceRequest");
			try {
				JSONObject responseObject = maxDeviceLimitFuture.get();
				// status is read outside the inner try, so a missing status field goes to the
				// outer catch and skips straight to the date check.
				boolean status = responseObject.getBoolean("status"), shouldOverrideResponse = false;
				boolean isSessionExpired = false;
				boolean isSubscribedUser = false;
				boolean isUserActive = false;
				// If a field is missing, that field and the ones after it keep their false
				// defaults. For example, a missing isActive leaves isUserActive false, so the
				// message branch below is taken.
				try {
					status = responseObject.getBoolean("status");
					isSessionExpired = responseObject.getBoolean("isLoginSessionExpired");
					isSubscribedUser = responseObject.getBoolean("isSubscribedUser");
					isUserActive = responseObject.getBoolean("isActive");
					// Compared before the provider is updated, so a change in subscription since
					// the last check is detected.
					if (isSubscribedUser != provider.isSubscribed())
						shouldOverrideResponse = true;
					provider.setSessionExpired(isSessionExpired);
					provider.setIsSubscribed(isSubscribedUser);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
				// Checked in order: inactive user, failed status (which also hides subscription
				// features for non-subscribers), expired session once OTP is verified, then a
				// changed subscription.
				if (!isUserActive) {
					return responseObject.getString("message");
				} else if (!status) {
					if (!isSubscribedUser)
						provider.setSubFeatureShowStatus(false);
					return responseObject.getString("message");
				} else if (isSessionExpired && provider.isOTPVerified()) {
					return RC_SESSION_EXPIRED;
				} else if (shouldOverrideResponse) {
					return RC_STATUS_CHANGED;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// GET LAST UPDATED DATE
			url = "https://mobile-api.example/services/api" + File.separator + "V3LastUpdated";
			RequestFuture<JSONArray> lastUpdateFuture = RequestFuture.newFuture();
			JsonArrayRequest lastUpdateRequest = new JsonArrayRequest(Request.Method.POST,
					url, requestObject,
					lastUpdateFuture,
					lastUpdateFuture);
			networkController.addRequestToQueue(lastUpdateRequest, "lastUpdatedRequest");
			try {
				JSONArray jsonArray = lastUpdateFuture.get();
				JSONObject jsonObject;
				// Only the WSR and My Page entries matter; entries for other modules are ignored.
				for (int i = 0, length = jsonArray.length(); i < length; i++) {
					jsonObject = (JSONObject) jsonArray.get(i);
					String module = jsonObject.getString("moduleType");
					if (module.equals("WSR")) {
						lastUpdateWsr = jsonObject.getString("lastUpdateDate");
						subscriberDataUpdated = !(provider.getWSRDate()).equals(lastUpdateWsr);
					} else if (module.equals("My Page")) {
						String myPage = jsonObject.getString("lastUpdateDate");
						lastUpdateMyTime = jsonObject.getString("lastUpdateDate");
						myPageDataUpdated = !(provider.getMyPageDate()).equals(myPage);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// null tells onPostExecute the account checks passed, including when one of the
			// requests failed and was only logged.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			boolean shouldFetchNotifications = false;
			if (result != null && result.equals(RC_SESSION_EXPIRED)) {
				showErrorMessage(getResources().getString(R.string.msg_session_expired), false);
				return;
			} else if (result != null && result.equals(RC_STATUS_CHANGED)) {
				showErrorMessage(getResources().getString(R.string.msg_status_changed), false);
				return;
			} else if (result != null) {
				showErrorMessage(result, true);
				return;
			}
			if (subscriberDataUpdated || myPageDataUpdated) {
				progressDialog.dismiss();
				new GetDataAsyncTask(activity, provider, networkController).execute();
				// The new dates are stored right after the download task starts, so the next check
				// sees no change for these dates.
				provider.setWSRDate(lastUpdateWsr);
				provider.setMyPageDate(lastUpdateMyTime);
			} else {
				shouldFetchNotifications = true;
			}
			if (shouldFetchNotifications) {
				fetchNotifications();
			} else if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// checkPlayServices returns true, so the registration service is started after every
			// refresh that gets this far.
			if (checkPlayServices()) {
				// Start the registration IntentService
				Intent intent = new Intent(HomeScreenActivity.this, RegistrationIntentService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Always reports Play Services as available, without checking.
	 */
	private boolean checkPlayServices() {
		return true;
	}
}
