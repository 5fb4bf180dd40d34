/*
 * Checks the server for new module dates. When the weekly (WSR) data or the My Page data has
 * changed, or the stored user type differs from the previous one, it empties and re-downloads the
 * matching local tables, then posts a notification, opens HomeScreenActivity, or both. Each intent
 * first blocks on a last-updated request that sets the change flags and keeps the server dates in
 * fields. An if/else-if chain, split by whether the stored user type is "Subscribe" or "Not
 * Subscribe", then picks at most one refresh per run. The WSR refresh chains two asynchronous
 * Volley requests whose callbacks read those same fields, while the My Page refresh blocks on a
 * single request. A server date is saved to preferences only after its data is stored, so a failed
 * refresh is tried again on a later run.
 */
package in.co.fenrilor.fenrilor.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.ChannelDate;
import in.co.fenrilor.fenrilor.models.Week;
import in.co.fenrilor.fenrilor.models.WeeklyData;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.sharedprefs.SecurePreferences;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService it handles intents one at a time on a single worker thread, so the blocking
 * future.get() calls below do not stall the UI; Volley listener callbacks, however, are delivered
 * on the main thread.
 */
public class DataUpdationService extends IntentService {

    private static final String TAG = DataUpdationService.class.getSimpleName();
    private static final String BASE_URL = "https://service.example/BarcMobile/api/services";
    /**
     * Both notification ids are 1, so a subscriber week notification and a user-status
     * notification replace each other in the shade instead of stacking.
     */
    private final static int NOTI_ID_SUBSCRIBER = 1;
    private final static int NOTI_ID_USER_STATUS = 1;
    /**
     * Rebuilt before each request; it holds the URL of the most recently built one.
     */
    String url;
    /**
     * Assigned at the start of each intent and also read by the Volley callbacks that finish
     * later.
     */
    SharedPreferences sharedPreferences;
    /**
     * The update flags are reset at the start of each intent, so a failed timestamp request leaves
     * them false rather than as an earlier run set them.
     */
    private boolean subscriberDataUpdated;
    private boolean userStatusChanged;
    private boolean myPageDataUpdated;
    /**
     * Server dates from the last-updated response, kept in fields so they can be written to
     * preferences only once the refreshed data has been stored.
     */
    private String lastUpdateWsr, lastUpdateMyTime;
    String userStatusType;

    /**
     * Compared below: any difference between the previous and the current stored user type forces
     * a refresh whatever the server dates say.
     */
    String oldUserType, newUserType;

    /**
     * The name is used for the worker thread that runs onHandleIntent.
     */
    public DataUpdationService() {
        super(TAG);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "onHandleIntent");
        // Preferences are read again on each intent, so changes made elsewhere since the last run
        // are seen.
        sharedPreferences = BARCSharedPrefs.getInstance(getApplicationContext());
        oldUserType = sharedPreferences.getString("user_type_old", "");
        newUserType = sharedPreferences.getString("user_type", "");
        subscriberDataUpdated = myPageDataUpdated = false;
        SecurePreferences securePreference = new SecurePreferences(getApplicationContext(), "barc_shared_prefs", "BARC", true);

        RequestQueue lastUpdatedQueue = Volley.newRequestQueue(getApplicationContext());
        // File.separator is "/" on Android, so this yields BASE_URL/V1lastupdated?Uids= followed
        // by the stored uids.
        url = BASE_URL + File.separator + "V1lastupdated?Uids=" + sharedPreferences.getString("uids", "");
        Log.v(getClass().getName(), "Alex Last Updated " + url);
        Log.i(TAG, url);
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        // The future is both the success and the error listener: get() returns the array, or
        // throws ExecutionException wrapping the VolleyError.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, future, future);
        // 120000 ms timeout with zero retries, so the request is attempted once.
        request.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        lastUpdatedQueue.add(request);

        try {
            // Blocking is allowed because onHandleIntent runs on the IntentService worker thread.
            // If the request fails or times out, the loop never runs, the flags stay false and no
            // date is read.
            JSONArray response = future.get(); // this will block
            int lengthOfresponse = response.length();
            for (int i = 0; i < lengthOfresponse; i++) {
                JSONObject jsonObject = (JSONObject) response.get(i);
                String moduleType = jsonObject.getString("moduleType");
                Log.v(TAG, "Alex inside loop [" + i + "] Module type [" + moduleType + "]");
                // Each module's chkStatus is stored under "checkStatus" plus its module type, for
                // example "checkStatusWSR" and "checkStatusMy Page" (with the space); the
                // non-subscriber branch reads these below.
                sharedPreferences.edit().putBoolean("checkStatus" + moduleType, jsonObject.getBoolean("chkStatus")).commit();
                if (moduleType.equals("WSR")) {
                    lastUpdateWsr = jsonObject.getString("lastUpdateDate");
                    // A change means any difference from the saved date, not a later one: if the
                    // server reports an older date than the one saved, the flag is still set.
                    subscriberDataUpdated = !sharedPreferences.getString("last_updated_date_wsr", "").equals(lastUpdateWsr);
                    Log.v(TAG, "Alex IF WSR Last Updated [" + lastUpdateWsr + "]shpdate[" + sharedPreferences.getString("last_updated_date_wsr", "") + "]");
                } else if (moduleType.equals("News Letter")) {
                    // news letter updates are not tracked
                } else if (moduleType.equals("My Page")) {
                    String lastUpdated = jsonObject.getString("lastUpdateDate");
                    lastUpdateMyTime = jsonObject.getString("lastUpdateDate");
                    // As with WSR, any mismatch with the saved My Page date counts as an update,
                    // and the server date waits in lastUpdateMyTime until the dates are stored.
                    myPageDataUpdated = !sharedPreferences.getString("last_updated_date_my_page", "").equals(lastUpdated);
                    Log.v(TAG, "Alex IF MY PAGE lastUpdated [" + lastUpdated + "] shpdate [" + sharedPreferences.getString("last_updated_date_my_page", "") + "]");
                }

            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // A new queue is created on each intent, so stopping it in finally ends its dispatcher
            // threads whatever the outcome.
            lastUpdatedQueue.stop();
        }

        String UIDS = sharedPreferences.getString("uids", "");
        // check for user type
        if (sharedPreferences.getString("user_type", "").equals("Subscribe")) {
            Log.i(TAG, "Alex Subscribed updated [" + sharedPreferences.getString("user_type", "") + "] WSR subscriberDataUpdated[" + subscriberDataUpdated + "]");

            // When both WSR and My Page changed, only WSR is refreshed now;
            // last_updated_date_my_page stays unsaved, so a later run still sees My Page as
            // changed and refreshes it then.
            if (subscriberDataUpdated || !oldUserType.equals(newUserType)) {

                Log.i(TAG, "Subscribed updated [" + subscriberDataUpdated + "]");
                WeeklyDataDataSource weeklyDataDataSource = new WeeklyDataDataSource(getApplicationContext());
                WeekDataSource weekDataSource = new WeekDataSource(getApplicationContext());
                // Both tables are emptied before anything is downloaded, so until the callbacks
                // below have run, readers find no week data.
                weekDataSource.open();
                weeklyDataDataSource.open();

                // drop tables
                weekDataSource.dropTableAndCreate();
                weeklyDataDataSource.dropTableAndCreate();
                weekDataSource.close();
                weeklyDataDataSource.close();

                // One queue serves both chained requests; it is stopped by the week duration
                // callback or by whichever error listener fires.
                RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                url = BASE_URL + File.separator + "V2GetWeeklyData?Uids=" + UIDS;
                Log.v(getClass().getName(), "Alex Week Data " + url);
                // Unlike the blocking check above, these listeners run asynchronously on the main
                // thread; onHandleIntent carries on and returns without waiting for them.
                JsonArrayRequest weeklyDataRequest = new JsonArrayRequest(Request.Method.POST, url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Log.i(TAG, "success" + response);
                        WeeklyDataDataSource weeklyDataDataSource = new WeeklyDataDataSource(getApplicationContext());
                        weeklyDataDataSource.open();

                        // TypeToken keeps the generic element type that erasure would otherwise
                        // drop, so Gson builds WeeklyData objects rather than maps.
                        Type typeofweeklydata = new TypeToken<List<WeeklyData>>() {
                        }.getType();
                        Log.v(TAG, "Week data list type [" + typeofweeklydata + "]");
                        List<WeeklyData> weeklyDataList = new Gson().fromJson(response.toString(), typeofweeklydata);
                        Log.v(TAG, "Week data list size [" + weeklyDataList.toString().length() + "]");
                        for (WeeklyData data : weeklyDataList) {
                            // Subscriber rows are stored with createWeeklyDataSimple; the
                            // non-subscriber path uses createWeeklyData.
                            weeklyDataDataSource.createWeeklyDataSimple(data);
                        }
                        weeklyDataDataSource.close();


                        // The week duration request is sent only from here, after the weekly rows
                        // are stored, so in this path Week rows are written only after weekly
                        // data.
                        String weekDurationUrl = BASE_URL + File.separator + "V1GetWeekDuration?Uids=" + UIDS;
                        Log.v(getClass().getName(), "Alex Week Duration " + weekDurationUrl);
                        JsonArrayRequest weekDurationRequest = new JsonArrayRequest(Request.Method.POST, weekDurationUrl, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // This is the last request of the chain, so the queue is stopped
                                // before the rows are written.
                                requestQueue.stop();
                                WeekDataSource dataSource = new WeekDataSource(getApplicationContext());
                                dataSource.open();
                                Type typeofweek = new TypeToken<List<Week>>() {
                                }.getType();
                                List<Week> weeks = new Gson().fromJson(response.toString(), typeofweek);
                                for (Week week : weeks) {
                                    dataSource.createWeek(week);
                                }
                                dataSource.close();

                                // Reads the fields when the callback runs, not when the request
                                // was sent.
                                if (subscriberDataUpdated || !oldUserType.equals(newUserType)) {
                                    dataSource.open();
                                    List<Week> allWeeks = dataSource.getWeeks(false);
                                    dataSource.close();
                                    // Takes the first row of getWeeks(false); an empty
                                    // week-duration response leaves no rows and no notification.
                                    if (!allWeeks.isEmpty()) {
                                        // With week 12, start S and end E, the text reads "Data
                                        // for week 12(STo E)".
                                        String message = "Data for week " + allWeeks.get(0).getWeek() + "(" + allWeeks.get(0).getWeekStartDate() + "To " + allWeeks.get(0).getWeekEndDate() + ")";
                                        createNotification(NOTI_ID_SUBSCRIBER, message);
                                    }
                                }

                                // Saved only here, after both tables are filled, so a failure of
                                // either request keeps the old date and the next run refreshes
                                // again.
                                sharedPreferences.edit().putString("last_updated_date_wsr", lastUpdateWsr).commit();

                                Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                                // A service context can start an activity only with
                                // FLAG_ACTIVITY_NEW_TASK.
                                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(homeIntent);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                requestQueue.stop();
                                Log.i(TAG, "error :" + error);
                            }
                        });
                        // 300000 ms timeout with zero retries, like the weekly data request.
                        weekDurationRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        requestQueue.add(weekDurationRequest);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        Log.i(TAG, "error :" + error);
                    }
                });

                weeklyDataRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(weeklyDataRequest);
            }
            else if (myPageDataUpdated || !oldUserType.equals(newUserType)) {

                Log.i(TAG, "My Page Data updated [" + myPageDataUpdated + "]");

                ChannelDateDataSource channelDateDataSource = new ChannelDateDataSource(getApplicationContext());
                channelDateDataSource.open();

                // drop tables
                channelDateDataSource.dropTableAndCreate();


                RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

                RequestFuture<JSONArray> myPageFuture = RequestFuture.newFuture();
                String myPageUrl = BASE_URL + File.separator + "V1GetMyPageDates?Uids=" + UIDS;
                Log.v(getClass().getName(), "Alex My Page Dates  " + myPageUrl);
                JsonArrayRequest myPageRequest = new JsonArrayRequest(Request.Method.POST, myPageUrl, myPageFuture, myPageFuture);
                myPageRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(myPageRequest);

                try {
                    // Because this blocks, the activity launch below waits until the dates are
                    // stored or the fetch has failed.
                    JSONArray response = myPageFuture.get(); // this will block

                    channelDateDataSource.open();
                    Type typeofchanneldate = new TypeToken<List<ChannelDate>>() {
                    }.getType();
                    List<ChannelDate> channelDateList = new Gson().fromJson(response.toString(), typeofchanneldate);

                    for (ChannelDate data : channelDateList) {
                        channelDateDataSource.createChannelDate(data);
                    }
                    channelDateDataSource.close();
                    // Saved only once the dates are stored: after a failed fetch the dropped table
                    // stays empty and the next run fetches it again.
                    sharedPreferences.edit().putString("last_updated_date_my_page", lastUpdateMyTime).commit();

                } catch (InterruptedException e) {

                } catch (ExecutionException e) {

                } finally {
                    requestQueue.stop();
                    channelDateDataSource.close();
                }

                // HomeScreenActivity opens whether or not the fetch succeeded.
                Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);


            }
            // no data updated, but user status changed
            else if (userStatusChanged || !oldUserType.equals(newUserType)) {

                Log.i(TAG, "User status updated [" + userStatusChanged + "]");
                Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                // Always false here, since this branch is reached only when subscriberDataUpdated
                // is false.
                homeIntent.putExtra("data_updated", subscriberDataUpdated);
                // NEW_TASK together with CLEAR_TASK replaces any existing task, so a tap opens a
                // fresh HomeScreenActivity.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, homeIntent, 0);

                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle("BARC India")
                        .setTicker("Data Updated")
                        .setContentText("User verified.")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        ;

                Notification notification = new Notification.BigTextStyle(builder)	// Overrides ContentText
                        .bigText(getResources().getString(R.string.msg_data_updated))
                        .build()
                        ;

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(NOTI_ID_USER_STATUS, notification);
            }
        }

        /**
         * getting the status of WSR, My page, News letter for Non subscriber
         */
        else if (sharedPreferences.getString("user_type", "").equals("Not Subscribe")) {

            Log.i(TAG, "WSR Non Subscribed updated [" + subscriberDataUpdated + "][" + sharedPreferences.getBoolean("checkStatusWSR", false) + "]");

            // Equivalent to checkStatusWSR && (subscriberDataUpdated || user type changed).
            if ((subscriberDataUpdated && sharedPreferences.getBoolean("checkStatusWSR", false)) || (!oldUserType.equals(newUserType) && sharedPreferences.getBoolean("checkStatusWSR", false))) {


                WeeklyDataDataSource weeklyDataDataSource = new WeeklyDataDataSource(getApplicationContext());
                WeekDataSource weekDataSource = new WeekDataSource(getApplicationContext());
                weekDataSource.open();
                weeklyDataDataSource.open();

                // drop tables
                weekDataSource.dropTableAndCreate();
                weeklyDataDataSource.dropTableAndCreate();
                weekDataSource.close();
                weeklyDataDataSource.close();

                RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                url = BASE_URL + File.separator + "V2GetWeeklyData?Uids=" + UIDS;
                // Same two-request chain as the subscriber path; only the way the weekly rows are
                // stored differs.
                JsonArrayRequest weeklyDataRequest = new JsonArrayRequest(Request.Method.POST, url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        Log.i(TAG, "success" + response);
                        WeeklyDataDataSource weeklyDataDataSource = new WeeklyDataDataSource(getApplicationContext());
                        weeklyDataDataSource.open();


                        Type typeofweeklydata = new TypeToken<List<WeeklyData>>() {
                        }.getType();
                        List<WeeklyData> weeklyDataList = new Gson().fromJson(response.toString(), typeofweeklydata);
                        for (WeeklyData data : weeklyDataList) {
                            weeklyDataDataSource.createWeeklyData(data);
                        }
                        weeklyDataDataSource.close();


                        String weekDurationUrl = BASE_URL + File.separator + "V1GetWeekDuration?Uids=" + UIDS;
                        Log.v(getClass().getName(), "Alex Week Duration " + weekDurationUrl);
                        JsonArrayRequest weekDurationRequest = new JsonArrayRequest(Request.Method.POST, weekDurationUrl, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                requestQueue.stop();
                                WeekDataSource dataSource = new WeekDataSource(getApplicationContext());
                                dataSource.open();
                                Type typeofweek = new TypeToken<List<Week>>() {
                                }.getType();
                                List<Week> weeks = new Gson().fromJson(response.toString(), typeofweek);
                                for (Week week : weeks) {
                                    dataSource.createWeek(week);
                                }
                                dataSource.close();

                                // checkStatusWSR is not read again here because this branch is
                                // entered only when it is true.
                                if (subscriberDataUpdated || !oldUserType.equals(newUserType)) {
                                    dataSource.open();
                                    List<Week> allWeeks = dataSource.getWeeks(false);
                                    dataSource.close();
                                    if (!allWeeks.isEmpty()) {
                                        String message = "Data for week " + allWeeks.get(0).getWeek() + "(" + allWeeks.get(0).getWeekStartDate() + "To " + allWeeks.get(0).getWeekEndDate() + ")";
                                        createNotification(NOTI_ID_SUBSCRIBER, message);
                                    }
                                }

                                sharedPreferences.edit().putString("last_updated_date_wsr", lastUpdateWsr).commit();

                                Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(homeIntent);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                requestQueue.stop();
                                Log.i(TAG, "error :" + error);
                            }
                        });
                        weekDurationRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        requestQueue.add(weekDurationRequest);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        Log.i(TAG, "error :" + error);
                    }
                });

                weeklyDataRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(weeklyDataRequest);
            } else if ((myPageDataUpdated && sharedPreferences.getBoolean("checkStatusMy Page", false)) || (!oldUserType.equals(newUserType) && sharedPreferences.getBoolean("checkStatusMy Page", false))) {

                ChannelDateDataSource channelDateDataSource = new ChannelDateDataSource(getApplicationContext());
                channelDateDataSource.open();

                // drop tables
                channelDateDataSource.dropTableAndCreate();


                RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

                RequestFuture<JSONArray> myPageFuture = RequestFuture.newFuture();
                String myPageUrl = BASE_URL + File.separator + "V1GetMyPageDates?Uids=" + UIDS;
                Log.v(getClass().getName(), "Alex My Page Dates  " + myPageUrl);
                JsonArrayRequest myPageRequest = new JsonArrayRequest(Request.Method.POST, myPageUrl, myPageFuture, myPageFuture);
                myPageRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(myPageRequest);


                try {
                    JSONArray response = myPageFuture.get(); // this will block

                    channelDateDataSource.open();
                    Type typeofchanneldate = new TypeToken<List<ChannelDate>>() {
                    }.getType();
                    List<ChannelDate> channelDateList = new Gson().fromJson(response.toString(), typeofchanneldate);

                    for (ChannelDate data : channelDateList) {
                        channelDateDataSource.createChannelDate(data);
                    }
                    channelDateDataSource.close();
                    sharedPreferences.edit().putString("last_updated_date_my_page", lastUpdateMyTime).commit();

                } catch (InterruptedException e) {

                } catch (ExecutionException e) {

                } finally {
                    requestQueue.stop();
                    channelDateDataSource.close();
                }

                Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);

            } else if (!userStatusChanged && oldUserType.equals(newUserType)) {

            } else {
                Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                // Unlike the subscriber status branch, this can be true here, when WSR changed but
                // checkStatusWSR is false.
                homeIntent.putExtra("data_updated", subscriberDataUpdated);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, homeIntent, 0);

                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle("BARC India")
                        .setTicker("Data Updated")
                        .setContentText("User verified.")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        ;

                Notification notification = new Notification.BigTextStyle(builder)	// Overrides ContentText
                        .bigText(getResources().getString(R.string.msg_data_updated))
                        .build()
                        ;

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(NOTI_ID_USER_STATUS, notification);

                // This path also opens HomeScreenActivity at once, besides posting the
                // notification.
                Intent homeScreenIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
                homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeScreenIntent);
            }
        }
    }


    public void updateData(String UID) {

    }


    /**
     * The super call still queues the intent for onHandleIntent. START_STICKY asks the system to
     * recreate the service if it is killed, and a restart may deliver a null intent, which
     * onHandleIntent does not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void createNotification(int notificationId, String message) {
        Intent homeIntent = new Intent(DataUpdationService.this, HomeScreenActivity.class);
        homeIntent.putExtra("data_updated", subscriberDataUpdated);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, homeIntent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("BARC India")
                .setTicker("Data Updated")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                ;

        Notification notification = new Notification.BigTextStyle(builder)	// Overrides ContentText
                .bigText(getResources().getString(R.string.msg_data_updated))
                .build()
                ;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting with an id that is already shown replaces that notification.
        mNotificationManager.notify(notificationId, notification);
    }
}
