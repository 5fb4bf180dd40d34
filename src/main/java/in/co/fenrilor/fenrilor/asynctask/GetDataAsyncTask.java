/*
 * Downloads the subscriber's data on a background thread from four POST endpoints, called one
 * after another, and stores it in local table data sources and preferences. onPreExecute empties
 * the tables, shows a progress dialog that cannot be cancelled and sets the downloaded flag to
 * false. doInBackground then waits on each Volley future in turn, parses the channel date, weekly
 * data and week arrays with Gson, and copies each module's last-updated date into the preference
 * provider. Any exception clears the flag, the stored date keys and the tables again. In every
 * case the dialog is dismissed and the home screen replaces the current task.
 */
package in.co.fenrilor.fenrilor.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.db.ContactUsDataSource;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.ChannelDate;
import in.co.fenrilor.fenrilor.models.Week;
import in.co.fenrilor.fenrilor.models.WeeklyData;
import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.ui.HomeScreenActivity;
import in.co.fenrilor.fenrilor.utils.AppSingleton;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is always null, and onPostExecute ignores it.
 */
public class GetDataAsyncTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "GetDataAsyncTask";
    private SharedPreferenceProvider mProvider;
    private NetworkController mNetworkController;
    /**
     * This must be an Activity, not a plain Context, because the code calls runOnUiThread and
     * finishAffinity on it.
     */
    Activity context;
    /**
     * Created in onPreExecute and dismissed in the finally block of doInBackground, since
     * onPostExecute does nothing.
     */
    ProgressDialog progressDialog;
    private WeeklyDataDataSource mWeeklyDataDataSource;
    private WeekDataSource mWeekDataSource;
    private ChannelDateDataSource mChannelDateDataSource;
    private ContactUsDataSource mContactUsDataSource;


    /**
     * The four data sources are only constructed here, and each later use opens and closes them
     * itself.
     */
    public GetDataAsyncTask(Activity context, SharedPreferenceProvider mProvider, NetworkController mNetworkController) {
        this.context = context;
        this.mProvider = mProvider;
        this.mNetworkController = mNetworkController;
        mWeeklyDataDataSource = new WeeklyDataDataSource(context);
        mWeekDataSource = new WeekDataSource(context);
        mChannelDateDataSource = new ChannelDateDataSource(context);
        mContactUsDataSource = new ContactUsDataSource(context);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the download starts, so old rows never mix with new ones.
        clearDatabase();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.msg_subscriber_data));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Stays false unless every request and insert below succeeds.
        BARCSharedPrefs.getInstance(context).edit().putBoolean("is_data_downloaded", false).apply();

    }

    @Override
    protected String doInBackground(Void... params) {

        // The same body is sent with all four POST requests.
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("userMasterID", mProvider.getMasterId());
            requestJson.put("deviceID", DeviceUtils.getDeviceUniqueId(context));
            requestJson.put("isSubscribedUser", mProvider.getSubFeatureShowStatus());

            // The future serves as both the success and the error listener. get() blocks this
            // worker thread until Volley delivers a result, and a request error is thrown from
            // get() and handled by the catch below.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();

            String myPageDateUrl = "https://mobileapp.example/mobile/api/services" + File.separator + "V3GetMyPageDates";
            JsonArrayRequest myPageDateRequest = new JsonArrayRequest(Request.Method.POST,
                    myPageDateUrl, requestJson, future, future);
            mNetworkController.addRequestToQueue(myPageDateRequest, "myPageDateRequest");
            JSONArray response = future.get();
            // The table is opened only after the response has arrived.
            mChannelDateDataSource.open();

            Type type = new TypeToken<List<ChannelDate>>() {
            }.getType();


            // Gson maps each array element onto a ChannelDate. An empty array inserts nothing.
            List<ChannelDate> channelDates = new Gson().fromJson(response.toString(), type);
            for (ChannelDate channelDate : channelDates) {
                mChannelDateDataSource.createChannelDate(channelDate);
            }
            mChannelDateDataSource.close();
            
            // Each request starts only after the previous one has been stored. If one fails, the
            // later requests never run and the tables already filled are cleared in the catch
            // block.
            RequestFuture<JSONArray> weeklyDataFuture = RequestFuture.newFuture();

            String weeklyDataUrl = "https://mobileapp.example/mobile/api/services" + File.separator + "V3GetWeeklyData";
            JsonArrayRequest weeklyDataRequest = new JsonArrayRequest(Request.Method.POST,
                    weeklyDataUrl, requestJson, weeklyDataFuture, weeklyDataFuture);
            mNetworkController.addRequestToQueue(weeklyDataRequest, "weeklyDataRequest");
            JSONArray weeklyResponse = weeklyDataFuture.get();
            mWeeklyDataDataSource.open();

            Type weeklyType = new TypeToken<List<WeeklyData>>() {
            }.getType();


            List<WeeklyData> weeklyDataList = new Gson().fromJson(weeklyResponse.toString(), weeklyType);
            for (WeeklyData weeklyData : weeklyDataList) {
                mWeeklyDataDataSource.createWeeklyData(weeklyData);
            }
            mWeeklyDataDataSource.close();


            RequestFuture<JSONArray> weekDurationFuture = RequestFuture.newFuture();

            String weekDurationUrl = "https://mobileapp.example/mobile/api/services" + File.separator + "V3GetWeekDuration";
            JsonArrayRequest weekDurationRequest = new JsonArrayRequest(Request.Method.POST,
                    weekDurationUrl, requestJson, weekDurationFuture, weekDurationFuture);
            mNetworkController.addRequestToQueue(weekDurationRequest, "weekDurationRequest");
            JSONArray weekDurationResponse = weekDurationFuture.get();
            mWeekDataSource.open();

            Type weekDataListType = new TypeToken<List<Week>>() {
            }.getType();


            List<Week> weekList = new Gson().fromJson(weekDurationResponse.toString(), weekDataListType);
            for (Week week : weekList) {
                mWeekDataSource.createWeek(week);
            }
            mWeekDataSource.close();


            String lastUpdatedDateUrl = "https://mobileapp.example/mobile/api/services" + File.separator + "V3LastUpdated";

            RequestFuture<JSONArray> lastModuleUpdatedFuture = RequestFuture.newFuture();
            JsonArrayRequest lastModuleUpdatedRequest = new JsonArrayRequest(Request.Method.POST,
                    lastUpdatedDateUrl, requestJson,
                    lastModuleUpdatedFuture, lastModuleUpdatedFuture);
            mNetworkController.addRequestToQueue(lastModuleUpdatedRequest, "lastUpdatedRequest");


            JSONArray lastUpdatedResponse = lastModuleUpdatedFuture.get();
            // Each element must be a JSON object with a moduleType string. If not, the cast or the
            // getString call throws and the whole download counts as failed.
            for (int i = 0; i < lastUpdatedResponse.length(); i++) {

                JSONObject moduleJson = (JSONObject) lastUpdatedResponse.get(i);
                String moduleType = moduleJson.getString("moduleType");

                // For example, an element with moduleType "WSR" sends its lastUpdateDate to
                // setWSRDate. A moduleType matching none of the four strings is skipped.
                if (moduleType.equals("WSR")) {
                    String lastUpdateDate = moduleJson.getString("lastUpdateDate");
                    mProvider.setWSRDate(lastUpdateDate);
                } else if (moduleType.equals("Contact Us")) {
                    String lastUpdateDate = moduleJson.getString("lastUpdateDate");
                    mProvider.setContactUsUpdateDate(lastUpdateDate);
                } else if (moduleType.equals("News Letter")) {
                    String lastUpdateDate = moduleJson.getString("lastUpdateDate");
                    mProvider.setNewsUpdateDate(lastUpdateDate);
                } else if (moduleType.equals("My Page")) {
                    String lastUpdateDate = moduleJson.getString("lastUpdateDate");
                    mProvider.setMyPageDate(lastUpdateDate);
                }


            }

            // Reached only when all four responses were parsed and stored.
            BARCSharedPrefs.getInstance(context).edit().putBoolean("is_data_downloaded", true).apply();

        } catch (Exception e) {
            BARCSharedPrefs.getInstance(context).edit().putBoolean("is_data_downloaded", false).apply();
            // A Toast must be shown from the UI thread, and doInBackground runs on a worker
            // thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,
                            R.string.syncErr, Toast.LENGTH_LONG).show();
                }
            });
            SharedPreferences preferences = BARCSharedPrefs.getInstance(context);

            // Sets the four date keys to empty strings rather than removing them.
            preferences.edit().putString("last_updated_date_wsr", "").apply();
            preferences.edit().putString("last_updated_date_contact_us", "").apply();
            preferences.edit().putString("last_updated_date_news_letter", "").apply();
            preferences.edit().putString("last_updated_date_my_page", "").apply();
            // Records the failed download in the app-wide singleton.
            AppSingleton.getInstance().setErrorDownload(true);
            // Drops any rows that earlier requests in this run had already inserted.
            clearDatabase();
            e.printStackTrace();
        } finally {
            // Runs after both success and failure, so the user always leaves the dialog for the
            // home screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Intent homeIntent = new Intent(context, HomeScreenActivity.class);
            context.startActivity(homeIntent);
            // Finishes this activity and the ones below it in the task that share its affinity, so
            // the new home screen is left on top.
            ActivityCompat.finishAffinity(context);
        }
        return null;
    }

    /**
     * Opens all four data sources, drops and recreates their tables, then closes them. It is
     * called from onPreExecute on the UI thread and from the catch block on the worker thread.
     */
    private void clearDatabase() {
        mWeekDataSource.open();
        mWeeklyDataDataSource.open();
        mChannelDateDataSource.open();
        mContactUsDataSource.open();

        mWeekDataSource.dropTableAndCreate();
        mWeeklyDataDataSource.dropTableAndCreate();
        mChannelDateDataSource.dropTableAndCreate();
        mContactUsDataSource.dropTableAndCreate();
        mWeekDataSource.close();
        mWeeklyDataDataSource.close();
        mChannelDateDataSource.close();
        mContactUsDataSource.close();
    }


    /**
     * Left empty because all completion work happens in the finally block of doInBackground.
     */
    @Override
    protected void onPostExecute(String s) {

    }

}
