/*
 * Refreshes the locally stored weekly data, week and channel-date tables before the home screen
 * opens. A progress dialog is shown on the main thread, and doInBackground then asks the server
 * which modules changed. It saves each module's check flag in shared preferences and compares each
 * module's last-update date with the stored one. Based on the stored user type ("Subscribe" or
 * "Not Subscribe"), those flags and whether the user type changed, it either refills the two week
 * tables through a chain of two requests, or refills the channel-date table through one blocking
 * request. onPostExecute then dismisses the dialog and starts HomeScreenActivity, whatever
 * happened.
 */
package in.co.fenrilor.fenrilor.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters and reports no progress. The String result is null on every path, so
 * onPostExecute receives null.
 */
public class HomeScreenAsyncTask extends AsyncTask<Void, Void, String> {

    private static final int NOTI_ID_SUBSCRIBER = 1;
    private static final int NOTI_ID_USER_STATUS = 1;
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, both on the main thread,
     * so it stays up for the whole background refresh.
     */
    ProgressDialog progressDialog;
    private WeeklyDataDataSource mWeeklyDataDataSource;
    private WeekDataSource mWeekDataSource;
    private ChannelDateDataSource mChannelDateDataSource;
    private static final String TAG = "HomeScreenAsyncTask";
    /**
     * WSR date from the last-updated response, written to preferences only by a successful
     * week-duration callback. It stays null when the response has no WSR entry or the request
     * fails.
     */
    private String lastUpdateWsr;
    /**
     * Defaults to false, so a failed last-updated request counts as "WSR unchanged".
     */
    private boolean subscriberDataUpdated;
    Activity context;
    private boolean userStatusChanged;
    /**
     * oldUserType and newUserType are read once at the start of doInBackground. Whenever they
     * differ, the week or channel data is fetched again even if the dates match.
     */
    String url,oldUserType,newUserType;
    /**
     * My Page date kept for the channel-date steps, which save it after their inserts succeed.
     */
    private String lastUpdateMyTime;
    /**
     * Like subscriberDataUpdated, this stays false when the last-updated request fails or has no
     * My Page entry.
     */
    private boolean myPageDataUpdated;
    String userStatusType;


    /**
     * The data sources are only built here, not opened. Each step opens and closes them around its
     * own work. The context must be an Activity because it hosts the dialog and starts the next
     * screen.
     */
    public HomeScreenAsyncTask(Activity context) {
        this.context = context;
        mWeeklyDataDataSource = new WeeklyDataDataSource(context);
        mWeekDataSource = new WeekDataSource(context);
        mChannelDateDataSource = new ChannelDateDataSource(context);
    }

    @Override
    protected void onPreExecute() {
        // Not cancelable, so the user cannot close the dialog while tables are emptied and
        // refilled.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.msg_update_data));
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected String doInBackground(Void... params) {

        // Shared by every step below, including the Volley callbacks, which capture it from this
        // method.
        SharedPreferences shpPrefs = BARCSharedPrefs.getInstance(context);
        RequestQueue queue = Volley.newRequestQueue(context);
        final JSONArray[] result = new JSONArray[1];

        // Both default to "", so a missing pair still compares as equal and forces no refetch.
        oldUserType = shpPrefs.getString("user_type_old","");
        newUserType = shpPrefs.getString("user_type","");

        // An empty uids preference yields a URL ending in "?Uids=".
        url = "https://mobileapp.example/MobileApp/api/services" + File.separator +
                "V1lastupdated" + "?Uids=" + shpPrefs.getString("uids", "");
        Log.v(getClass().getName(), "Alex Last Updated " + url);

        // The future serves as both the success and error listener. Its get() blocks this
        // background thread until Volley delivers a result. Volley delivers on the main thread, so
        // this call must stay off the main thread.
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        JsonArrayRequest lastUpdatedRequest = new JsonArrayRequest(Request.Method.POST, url, future, future);
        // 120000 ms socket timeout with zero retries, so one slow or failed attempt ends the step.
        lastUpdatedRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(lastUpdatedRequest);
        try {
            result[0] = future.get();

            // Entries are handled in server order. A JSONException part way through keeps whatever
            // flags and dates were set by earlier entries.
            for(int i=0 ;i < result[0].length();i++) {
                JSONObject jsonObject = (JSONObject) result[0].get(i);
                String moduleType = jsonObject.getString("moduleType");
                Log.v(TAG, "Alex inside loop ["+i+"] Module type ["+moduleType+"]");
                // The key is "checkStatus" plus the module type, for example "checkStatusWSR" or
                // "checkStatusMy Page", which the non-subscriber branch reads later.
                shpPrefs.edit().putBoolean("checkStatus"+moduleType,jsonObject.getBoolean("chkStatus")).commit();
                if (moduleType.equals("WSR")) {
                    lastUpdateWsr = jsonObject.getString("lastUpdateDate");
                    // The new date is saved only once the weeks are stored, so a run that does not
                    // fetch them, or fails to, leaves it changed for a later run. On first run the
                    // stored default "" differs from any non-empty date, so it counts as updated.
                    subscriberDataUpdated = !shpPrefs.getString("last_updated_date_wsr","").equals(lastUpdateWsr);
                    Log.v(TAG, "Alex IF WSR Last Updated [" + lastUpdateWsr+"]shpdate["+shpPrefs.getString("last_updated_date_wsr", "")+"]");
                } else if (moduleType.equals("News Letter")) {
                    // nothing is cached for the news letter
                } else if (moduleType.equals("My Page")) {
                    // Both variables hold the same date. The local one is used for the comparison
                    // and the field is kept for saving later.
                    String lastUpdateMyPage = jsonObject.getString("lastUpdateDate");
                    lastUpdateMyTime = jsonObject.getString("lastUpdateDate");
                    // As for WSR, the new date (lastUpdateMyTime) is saved only once the channel
                    // dates are stored.
                    myPageDataUpdated = !shpPrefs.getString("last_updated_date_my_page", "").equals(lastUpdateMyPage);
                    Log.v(TAG, "Alex IF MY PAGE lastUpdated [" + lastUpdateMyPage + "] shpdate [" + shpPrefs.getString("last_updated_date_my_page", "") + "]");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Stops this queue's worker threads whether the request succeeded or not.
            queue.stop();
        }

        // Read once more here so the request URLs below and the callbacks share one value.
        String UIDS = shpPrefs.getString("uids","");

        // Only the exact values "Subscribe" and "Not Subscribe" lead to a download. Any other user
        // type leaves all three tables as they are.
        if (shpPrefs.getString("user_type","").equals("Subscribe")) {

            Log.i(TAG,"Alex Subscribed updated [" + shpPrefs.getString("user_type","") + "] WSR subscriberDataUpdated["+subscriberDataUpdated+"]");
            // Taken only when the WSR date is unchanged and the user type is unchanged.
            if (!subscriberDataUpdated && oldUserType.equals(newUserType)) {
                // Inside this branch the user types already match, so myPageDataUpdated alone
                // decides whether channel dates are fetched again.
                if (myPageDataUpdated || !oldUserType.equals(newUserType)) {
                    Log.i(TAG, "My Page Data updated [" + myPageDataUpdated + "]");
                    // The table is emptied before the request is sent. A failed fetch therefore
                    // leaves it empty with its date unsaved, and the next run fetches it again.
                    mChannelDateDataSource.open();
                    mChannelDateDataSource.dropTableAndCreate();
                    RequestQueue requestQueue = Volley.newRequestQueue(context);
                    RequestFuture<JSONArray> futureMyPageDates = RequestFuture.newFuture();

                    String url = "https://mobileapp.example/MobileApp/api/services" + File.separator + "V1GetMyPageDates" + "?Uids=" + UIDS;
                    Log.v(getClass().getName(), "Alex My Page Dates  " + url);
                    JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, futureMyPageDates, futureMyPageDates);
                    // 300000 ms, five minutes, with no retries, longer than the 120000 ms used for
                    // the last-updated check.
                    request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    requestQueue.add(request);
                    try {
                        // Blocks until the response or an error arrives. An error surfaces as
                        // ExecutionException.
                        JSONArray myPageDatesResponse = futureMyPageDates.get();
                        mChannelDateDataSource.open();
                        Type channelDateType = new TypeToken<List<ChannelDate>>() {
                        }.getType();
                        // Gson maps each array element onto a ChannelDate by field name. An empty
                        // array gives an empty list, so nothing is inserted and the date is still
                        // saved.
                        List<ChannelDate> channelDates = new Gson().fromJson(myPageDatesResponse.toString(), channelDateType);

                        for (ChannelDate channelDate : channelDates) {
                            mChannelDateDataSource.createChannelDate(channelDate);
                        }
                        mChannelDateDataSource.close();
                        // Saved only after every row is inserted, so a failure before this point
                        // leaves the stored date old.
                        shpPrefs.edit().putString("last_updated_date_my_page", lastUpdateMyTime).commit();
                    } catch (InterruptedException e) {
                        // ignored, the channel dates stay empty until a later run
                    } catch (ExecutionException e) {
                        // ignored, the channel dates stay empty until a later run
                    } finally {
                        // The finally block stops the queue and closes the data source on success
                        // and on every caught failure.
                        requestQueue.stop();
                        mChannelDateDataSource.close();
                    }
                }
            }else {
                // Reached when the WSR date changed or the user type changed. The channel dates
                // are left untouched in this case.
                Log.i(TAG, "Subscribed updated [" + subscriberDataUpdated + "]");
                // Only the tables that are downloaded again are emptied first.
                mWeekDataSource.open();
                mWeeklyDataDataSource.open();
                mWeekDataSource.dropTableAndCreate();
                mWeeklyDataDataSource.dropTableAndCreate();
                mWeekDataSource.close();
                mWeeklyDataDataSource.close();
                // These requests are queued from callbacks; doInBackground waits on weeksStored
                // until the chain ends, so HomeScreenActivity starts after the weekly data and
                // weeks are stored.
                final CountDownLatch weeksStored = new CountDownLatch(1);
                // A dedicated queue, so the chained second request can be added to it from the
                // first callback and stopped after the wait.
                RequestQueue weekDataRequestQueue = Volley.newRequestQueue(context);

                url = "https://mobileapp.example/MobileApp/api/services" + File.separator + "V2GetWeeklyData" + "?Uids=" + UIDS;
                Log.v(getClass().getName(), "Alex Week Data " + url);
                JsonArrayRequest weeklyDataRequest = new JsonArrayRequest(Request.Method.POST, url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                Log.i(TAG, "success" + response);
                                mWeeklyDataDataSource.open();
                                //insert WeeklyData in DB
                                Type weeklyDataType = new TypeToken<List<WeeklyData>>() {
                                }.getType();
                                Log.v(TAG,"Week data list type ["+weeklyDataType+"]");
                                // Each element becomes a WeeklyData by field name. All rows are
                                // inserted before the week duration request is queued.
                                List<WeeklyData> weeklyDatas = new Gson().fromJson(response.toString(), weeklyDataType);
                                Log.v(TAG,"Week data list size ["+weeklyDatas.toString().length()+"]");
                                for (WeeklyData weeklyData : weeklyDatas) {
                                    // Subscribers are stored with createWeeklyDataSimple;
                                    // non-subscribers at the matching step use createWeeklyData.
                                    mWeeklyDataDataSource.createWeeklyDataSimple(weeklyData);
                                }
                                mWeeklyDataDataSource.close();
                                // Queued only after the weekly data is stored. If the first
                                // request fails, this one is never sent.
                                String url = "https://mobileapp.example/MobileApp/api/services" + File.separator + "V1GetWeekDuration" + "?Uids=" + UIDS;
                                Log.v(getClass().getName(), "Alex Week Duration " + url);
                                JsonArrayRequest weekDurationRequest = new JsonArrayRequest(Request.Method.POST, url,
                                        new Response.Listener<JSONArray>() {
                                            @Override
                                            public void onResponse(JSONArray response) {
                                                // Weeks are inserted into the table emptied
                                                // before the download; nothing here clears it again.
                                                mWeekDataSource.open();
                                                Type weekType = new TypeToken<List<Week>>() {
                                                }.getType();
                                                List<Week> weekList = new Gson().fromJson(response.toString(), weekType);

                                                for (Week week : weekList) {
                                                    mWeekDataSource.createWeek(week);
                                                }
                                                mWeekDataSource.close();
                                                // Runs inside a network callback on the main
                                                // thread while doInBackground waits. It reads the
                                                // field values as they stand at that time.
                                                if (subscriberDataUpdated || !oldUserType.equals(newUserType)) {
                                                    mWeekDataSource.open();
                                                    List<Week> weeks = mWeekDataSource.getWeeks(false);
                                                    mWeekDataSource.close();
                                                    if (!weeks.isEmpty()) {
                                                        String weekLabel = "Data for week " + weeks.get(0).getWeek() +"(" + weeks.get(0).getWeekStartDate() +
                                                                "To " + weeks.get(0).getWeekEndDate() + ")";
                                                    }
                                                }
                                                // The WSR date is saved only after both tables are
                                                // filled. For example, if the weekly data is stored
                                                // but this request fails, the date stays old and the
                                                // next run refetches both tables.
                                                shpPrefs.edit().putString("last_updated_date_wsr", lastUpdateWsr).commit();
                                                // This is one of three countDown calls in this
                                                // chain, and exactly one of them runs per chain. It
                                                // releases the await below.
                                                weeksStored.countDown();
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i(TAG,"error :"+error);
                                        // The weekly data is already stored but the weeks table
                                        // stays empty. The date is not saved, so a later run
                                        // repeats the download.
                                        weeksStored.countDown();
                                    }
                                });
                                weekDurationRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                weekDataRequestQueue.add(weekDurationRequest);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG,"error :"+error);
                        // The first request failed, so both tables stay empty and the second
                        // request is never sent.
                        weeksStored.countDown();
                    }
                });
                weeklyDataRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                weekDataRequestQueue.add(weeklyDataRequest);
                try {
                    // Holds the background thread so onPostExecute runs only after the chain ends
                    // in success or error.
                    weeksStored.await();
                } catch (InterruptedException e) {
                    // the home screen opens with what is stored so far
                }
                // Stopped only after the wait, because the second request is queued on this queue
                // from inside the first callback.
                weekDataRequestQueue.stop();
            }
        }else if (shpPrefs.getString("user_type","").equals("Not Subscribe")){
            Log.i(TAG,"WSR Non Subscribed updated [" + subscriberDataUpdated + "]["+shpPrefs.getBoolean("checkStatusWSR",false)+"]");
            // Both alternatives require checkStatusWSR to be true. For example, a changed WSR date
            // with checkStatusWSR false skips this branch and goes on to test My Page.
            if ((subscriberDataUpdated && shpPrefs.getBoolean("checkStatusWSR",false))||(!oldUserType.equals(newUserType) && shpPrefs.getBoolean("checkStatusWSR",false))) {
                mWeekDataSource.open();
                mWeeklyDataDataSource.open();
                mWeekDataSource.dropTableAndCreate();
                mWeeklyDataDataSource.dropTableAndCreate();
                mWeekDataSource.close();
                mWeeklyDataDataSource.close();
                final CountDownLatch weeksStored = new CountDownLatch(1);
                RequestQueue weekDataRequestQueue = Volley.newRequestQueue(context);

                // Same endpoint as the subscriber path. The rows are stored with createWeeklyData
                // instead.
                url = "https://mobileapp.example/MobileApp/api/services" + File.separator + "V2GetWeeklyData" + "?Uids=" + UIDS;

                // Same chained sequence as the subscriber path: weekly data, then week duration on
                // success. Both requests are asynchronous, and awaited below.
                JsonArrayRequest weeklyDataRequest = new JsonArrayRequest(Request.Method.POST, url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                Log.i(TAG, "success" + response);
                                mWeeklyDataDataSource.open();
                                Type weeklyDataType = new TypeToken<List<WeeklyData>>() {
                                }.getType();
                                List<WeeklyData> weeklyDatas = new Gson().fromJson(response.toString(), weeklyDataType);

                                for (WeeklyData weeklyData : weeklyDatas) {
                                    mWeeklyDataDataSource.createWeeklyData(weeklyData);
                                }
                                mWeeklyDataDataSource.close();
                                String url = "https://mobileapp.example/MobileApp/api/services" + File.separator + "V1GetWeekDuration" + "?Uids=" + UIDS;
                                Log.v(getClass().getName(), "Alex Week Duration " + url);
                                JsonArrayRequest weekDurationRequest = new JsonArrayRequest(Request.Method.POST, url,
                                        new Response.Listener<JSONArray>() {
                                            @Override
                                            public void onResponse(JSONArray response) {
                                                mWeekDataSource.open();
                                                Type weekType = new TypeToken<List<Week>>() {
                                                }.getType();
                                                List<Week> weekList = new Gson().fromJson(response.toString(), weekType);

                                                for (Week week : weekList) {
                                                    mWeekDataSource.createWeek(week);
                                                }
                                                mWeekDataSource.close();
                                                // Reads the fields as they stand when this callback
                                                // runs on the main thread.
                                                if (subscriberDataUpdated || !oldUserType.equals(newUserType)) {
                                                    mWeekDataSource.open();
                                                    List<Week> weeks = mWeekDataSource.getWeeks(false);
                                                    mWeekDataSource.close();
                                                    if (!weeks.isEmpty()) {
                                                        String weekLabel = "Data for week " + weeks.get(0).getWeek() +"(" + weeks.get(0).getWeekStartDate() +
                                                                "To " + weeks.get(0).getWeekEndDate() + ")";
                                                    }
                                                }
                                                // As in the subscriber chain, the date is saved only
                                                // after both tables are filled.
                                                shpPrefs.edit().putString("last_updated_date_wsr", lastUpdateWsr).commit();
                                                // Releases the await below. The two error listeners
                                                // in this chain also count down once each.
                                                weeksStored.countDown();
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.i(TAG,"error :"+error);
                                        weeksStored.countDown();
                                    }
                                });
                                weekDurationRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                weekDataRequestQueue.add(weekDurationRequest);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG,"error :"+error);
                        // The first request failed, so both tables stay empty and the WSR date is
                        // not saved.
                        weeksStored.countDown();
                    }
                });
                weeklyDataRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                weekDataRequestQueue.add(weeklyDataRequest);
                try {
                    // Blocks until one of the three listeners above counts down.
                    weeksStored.await();
                } catch (InterruptedException e) {
                    // the home screen opens with what is stored so far
                }
                weekDataRequestQueue.stop();
            }else if ((myPageDataUpdated && shpPrefs.getBoolean("checkStatusMy Page",false)) || (!oldUserType.equals(newUserType) && shpPrefs.getBoolean("checkStatusMy Page",false))) {
                mChannelDateDataSource.open();
                // The table is cleared right before the refetch. A failed fetch leaves it empty
                // and its date unsaved, so a later run fetches it again.
                mChannelDateDataSource.dropTableAndCreate();
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                RequestFuture<JSONArray> futureMyPageDates = RequestFuture.newFuture();

                String url = "https://mobileapp.example/MobileApp/api/services" + File.separator + "V1GetMyPageDates" + "?Uids=" + UIDS;
                Log.v(getClass().getName(), "Alex My Page Dates  " + url);
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, futureMyPageDates, futureMyPageDates);
                request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
                try {
                    // Blocking wait on the background thread, with the five-minute timeout set
                    // above.
                    JSONArray myPageDatesResponse = futureMyPageDates.get();
                    mChannelDateDataSource.open();
                    Type channelDateType = new TypeToken<List<ChannelDate>>() {
                    }.getType();
                    List<ChannelDate> channelDates = new Gson().fromJson(myPageDatesResponse.toString(), channelDateType);

                    for (ChannelDate channelDate : channelDates) {
                        mChannelDateDataSource.createChannelDate(channelDate);
                    }
                    mChannelDateDataSource.close();
                    // The stored My Page date moves forward only after every channel date is
                    // inserted.
                    shpPrefs.edit().putString("last_updated_date_my_page", lastUpdateMyTime).commit();
                } catch (InterruptedException e) {
                    // ignored, the channel dates stay empty until a later run
                } catch (ExecutionException e) {
                    // ignored, the channel dates stay empty until a later run
                } finally {
                    requestQueue.stop();
                    mChannelDateDataSource.close();
                }
            }
        }



        // Whatever happened above, the task returns null and moves on to the home screen.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Dismissed before the next screen starts, while this activity still owns the dialog.
        progressDialog.dismiss();
        Intent intent = new Intent(context, HomeScreenActivity.class);
        // NEW_TASK together with CLEAR_TASK makes HomeScreenActivity the only activity in its
        // task, so Back does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // Called last, after the dialog is closed and the next activity is started.
        super.onPostExecute(s);
    }
}
