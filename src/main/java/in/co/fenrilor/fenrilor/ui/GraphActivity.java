/*
 * Shows a line chart of per-channel ratings across half-hour time points for one stored date, with
 * dialogs to change the date or the time slot. onCreate reads the channel names from the intent,
 * wires the views and calls onActivityCreated, which, when the network is up, runs
 * GetChannelDatesAsyncTask to read stored dates from the local database, newest first. That task
 * picks the newest date and starts GetGraphData, which posts the channels and date, parses the
 * JSON array with Gson and caches the records in mChannelGraphDataList. reloadGraphData then
 * places the cached records on the x-axis of the chosen slot; changing the slot only re-filters
 * the cache, while changing the date fetches again.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.ChannelDateDataSource;
import in.co.fenrilor.fenrilor.models.ChannelDate;
import in.co.fenrilor.fenrilor.models.ChannelGraphData;
import in.co.fenrilor.fenrilor.receivers.TimeAlarm;
import in.co.fenrilor.fenrilor.services.DataUpdationService;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chart listener methods below all have empty bodies, so selecting a value or making a gesture
 * triggers nothing in this class.
 */
public class GraphActivity extends BaseActivity implements OnChartGestureListener,
        OnChartValueSelectedListener {

    private static final String TAG = "GraphActivity";
    /**
     * Intent extra key whose value must be an ArrayList<String> of channel names; mChannelList is
     * looped over with no null check in reloadGraphData and GetGraphData, so callers must always
     * supply it.
     */
    public static final String ARG_GRAPH_ITEMS = "channel_list";

    /**
     * Wraps a ChannelDate so the date dialog's ArrayAdapter can show it through toString(). The
     * same dd/MM/yyyy text is sent as strDate in the graph request. There is no equals override,
     * so indexOf in showDateDialog matches by identity, which works because the selection is
     * always taken from the same list object.
     */
    private static class VDChannelDate {
        ChannelDate channelDate;

        public VDChannelDate(ChannelDate date) {
            this.channelDate = date;
        }

        @Override
        public String toString() {

            // getDate() is read as epoch milliseconds and formatted in the device's default time
            // zone, so the day sent to the server follows the device's zone.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            return format.format(new Date(channelDate.getDate()));
        }
    }

    private ImageButton mImgBtnWeekSelection, mImgBtnTimeSlotSelection;
    private LineChart mLnChrtAvgRating;
    private Toolbar mToolbar;
    /**
     * Channel names in intent order; this order fixes each data set's position in the legend and
     * its colour index in reloadGraphData.
     */
    private List<String> mChannelList;
    /**
     * Records for the selected date, sorted by their time string. They are kept so that switching
     * the time slot can redraw the chart without another request; each fetch replaces the list
     * rather than appending to it.
     */
    private List<ChannelGraphData> mChannelGraphDataList;
    /**
     * Slot labels; their positions 0 to 3 must stay in step with the four branches of
     * reloadGraphData (all hours, 6-12, 12-18, 18-26).
     */
    private ArrayList<String> timeSlotList;
    /**
     * Index into timeSlotList; it starts at 0, the full range, and is set back to 0 after every
     * fetch.
     */
    private int selectedTimeSlot;
    private TextView mTxtAvgRatingDate;
    private TextView mTxtTimeSlot;
    /**
     * Long form used only for the on-screen date header, unlike the dd/MM/yyyy form that
     * VDChannelDate produces for the request.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Stays null until GetChannelDatesAsyncTask finishes; showDateDialog treats null as "not
     * loaded yet" and reloads instead of opening the dialog.
     */
    private List<VDChannelDate> mVdChannelDateList;
    /**
     * Date whose graph is shown. It is null until dates load, and GetGraphData reads it when it
     * builds its request body.
     */
    private VDChannelDate mSelectedVdChannelDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        // Set the Toolbar as the Activity's ActionBar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Clears the action bar title so the toolbar shows only its own child views, such as the
        // back image.
        getSupportActionBar().setTitle("");
        // Inflate the Toolbar with the MainMenu
        mToolbar.inflateMenu(R.menu.menu_main);
        ImageView imgBack = (ImageView) mToolbar.findViewById(R.id.img_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GraphActivity.this.onBackPressed();
            }
        }));
        // Read once here; both later redraws and fetches use this same list.
        mChannelList = getIntent().getStringArrayListExtra(ARG_GRAPH_ITEMS);
        mChannelGraphDataList = new ArrayList<>();
        timeSlotList = new ArrayList<>();
        // Added in the order that reloadGraphData expects: index 0 covers every half hour from
        // 6:00 to 26:00, and indexes 1 to 3 split that range into three parts.
        timeSlotList.add("6-26");
        timeSlotList.add("6-12");
        timeSlotList.add("12-18");
        timeSlotList.add("18-26");
        // Header format, for example "05 March, 2016", shown in mTxtAvgRatingDate after each date
        // is chosen.
        dateFormat = new SimpleDateFormat("dd MMMM, yyyy");

        mLnChrtAvgRating = (LineChart) findViewById(R.id.chart);
        mTxtAvgRatingDate = (TextView) findViewById(R.id.txt_avg_rating_date);
        mImgBtnWeekSelection = (ImageButton) findViewById(R.id.img_btn_week_selection);
        mImgBtnWeekSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        mTxtTimeSlot = (TextView) findViewById(R.id.txt_time_slot);
        mImgBtnTimeSlotSelection = (ImageButton) findViewById(R.id.img_time_slot_selection);
        mImgBtnTimeSlotSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeSlotDialog();
            }
        });
        // Adds a breadcrumb to Crashlytics crash reports; the text joins with no space, giving
        // "ScreenGraphActivity".
        Crashlytics.log("Screen" + TAG);
        // This runs last, after every view is looked up, because the async tasks write to
        // mTxtAvgRatingDate and mTxtTimeSlot when they finish. With no network nothing is loaded,
        // and the date dialog is refused as well; once there is one, the date button loads it.
        onActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar, if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handles the home item, then still passes the item to super, whose return value is used.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns off the TimeAlarm receiver at the package-manager level, so it gets no broadcasts
     * until it is enabled again, and this setting outlasts app restarts. DONT_KILL_APP keeps the
     * running process alive through the change; stopping DataUpdationService afterwards ends any
     * run the receiver had already started.
     */
    private void stopRepeatingAlarm() {
        // disable the alarm receiver
        ComponentName receiver = new ComponentName(this, TimeAlarm.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // stop the service started by the receiver, if any
        stopService(new Intent(this, DataUpdationService.class));

    }

    /**
     * Network-gated entry point for the load chain. Dates come from the local database, but the
     * chain then always goes on to a network fetch, so the whole chain is skipped while offline.
     */
    public void onActivityCreated() {

        if (!networkController.isNetworkAvailable()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }

        new GetChannelDatesAsyncTask(this).execute();

    }

    /**
     * Opens a single-choice list of the stored dates. Picking one refetches the graph for that
     * date.
     */
    private void showDateDialog() {
        if (!networkController.isNetworkAvailable()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }

        // Opened offline, the dates were never loaded: they load now, with the first graph.
        if (mVdChannelDateList == null) {
            onActivityCreated();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select");
        final ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.select_dialog_singlechoice, mVdChannelDateList);
        // With no selection, indexOf returns -1, and the dialog then shows no item as checked.
        builder.setSingleChoiceItems(adapter, mVdChannelDateList.indexOf(mSelectedVdChannelDate), new
                DialogInterface
                .OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The header is updated before the fetch starts. The fetch's onPostExecute
                        // then sets the time slot back to the full range.
                        mSelectedVdChannelDate = mVdChannelDateList.get(item);
                        mTxtAvgRatingDate.setText(dateFormat.format(new Date(mSelectedVdChannelDate
                                .channelDate.getDate())));
                        dialog.dismiss();
                        // The channel list passed here is ignored by doInBackground, which reads
                        // context.mChannelList directly.
                        new GetGraphData(GraphActivity.this).execute(mChannelList);
                    }
                });

        builder.show();
    }

    /**
     * Lets the user pick one of the four slots. The choice is applied to the data already cached
     * in mChannelGraphDataList; no new request is made, although the network check still blocks
     * the dialog while offline.
     */
    private void showTimeSlotDialog() {
        if (!networkController.isNetworkAvailable()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select");
        final ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.select_dialog_singlechoice, timeSlotList);
        builder.setSingleChoiceItems(adapter, selectedTimeSlot, new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                selectedTimeSlot = item;
                mTxtTimeSlot.setText(timeSlotList.get(selectedTimeSlot));
                dialog.dismiss();
                // Redraws from the cache. A later date change will set the slot back to 0.
                reloadGraphData(selectedTimeSlot);
            }
        });

        builder.show();
    }

    /**
     * Builds the x-axis labels for the slot and a map from each server time range, such as "07:00
     * - 07:30", to its label. A record becomes an entry only when its trimmed time maps to a label
     * in this slot; it is placed at that label's index, with getRatings_000() as its y value. For
     * example, "07:00 - 07:30" maps to "7:00", which is index 2 in slots 0 and 1. In slot 2 the
     * map has no such key, so get returns null, timings.contains(null) is false, and the record is
     * skipped.
     */
    private void reloadGraphData(int timeSlot) {

        ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
        ArrayList<String> timings = new ArrayList<>();
        Map<String, String> labelMap = new HashMap<>();
        // creating xvals according to timeslot
        if (timeSlot == 0) {
            timings.add("6:00");
            timings.add("6:30");
            timings.add("7:00");
            timings.add("7:30");
            timings.add("8:00");
            timings.add("8:30");
            timings.add("9:00");
            timings.add("9:30");
            timings.add("10:00");
            timings.add("10:30");
            timings.add("11:00");
            timings.add("11:30");
            timings.add("12:00");
            timings.add("12:30");
            timings.add("13:00");
            timings.add("13:30");
            timings.add("14:00");
            timings.add("14:30");
            timings.add("15:00");
            timings.add("15:30");
            timings.add("16:00");
            timings.add("16:30");
            timings.add("17:00");
            timings.add("17:30");
            timings.add("18:00");
            timings.add("18:30");
            timings.add("19:00");
            timings.add("19:30");
            timings.add("20:00");
            timings.add("20:30");
            timings.add("21:00");
            timings.add("21:30");
            timings.add("22:00");
            timings.add("22:30");
            timings.add("23:00");
            timings.add("23:30");
            timings.add("24:00");
            timings.add("24:30");
            timings.add("25:00");
            timings.add("25:30");
            timings.add("26:00");

            // Keys use zero-padded hours such as "06:00", while labels do not, so the keys must
            // match the server text exactly and not the labels.
            labelMap.put("06:00 - 06:30", "6:00");
            labelMap.put("06:30 - 07:00", "6:30");
            labelMap.put("07:00 - 07:30", "7:00");
            labelMap.put("07:30 - 08:00", "7:30");
            labelMap.put("08:00 - 08:30", "8:00");
            labelMap.put("08:30 - 09:00", "8:30");
            labelMap.put("09:00 - 09:30", "9:00");
            labelMap.put("09:30 - 10:00", "9:30");
            labelMap.put("10:00 - 10:30", "10:00");
            labelMap.put("10:30 - 11:00", "10:30");
            labelMap.put("11:00 - 11:30", "11:00");
            labelMap.put("11:30 - 12:00", "11:30");
            labelMap.put("12:00 - 12:30", "12:00");
            labelMap.put("12:30 - 13:00", "12:30");
            labelMap.put("13:00 - 13:30", "13:00");
            labelMap.put("13:30 - 14:00", "13:30");
            labelMap.put("14:00 - 14:30", "14:00");
            labelMap.put("14:30 - 15:00", "14:30");
            labelMap.put("15:00 - 15:30", "15:00");
            labelMap.put("15:30 - 16:00", "15:30");
            labelMap.put("16:00 - 16:30", "16:00");
            labelMap.put("16:30 - 17:00", "16:30");
            labelMap.put("17:00 - 17:30", "17:00");
            labelMap.put("17:30 - 18:00", "17:30");
            labelMap.put("18:00 - 18:30", "18:00");
            labelMap.put("18:30 - 19:00", "18:30");
            labelMap.put("19:00 - 19:30", "19:00");
            labelMap.put("19:30 - 20:00", "19:30");
            labelMap.put("20:00 - 20:30", "20:00");
            labelMap.put("20:30 - 21:00", "20:30");
            labelMap.put("21:00 - 21:30", "21:00");
            labelMap.put("21:30 - 22:00", "21:30");
            labelMap.put("22:00 - 22:30", "22:00");
            labelMap.put("22:30 - 23:00", "22:30");
            labelMap.put("23:00 - 23:30", "23:00");
            labelMap.put("23:30 - 24:00", "23:30");
            labelMap.put("24:00 - 24:30", "24:00");
            labelMap.put("24:30 - 25:00", "24:30");
            labelMap.put("25:00 - 25:30", "25:00");
            labelMap.put("25:30 - 26:00", "25:30");


        } else if (timeSlot == 1) {
            timings.add("6:00");
            timings.add("6:30");
            timings.add("7:00");
            timings.add("7:30");
            timings.add("8:00");
            timings.add("8:30");
            timings.add("9:00");
            timings.add("9:30");
            timings.add("10:00");
            timings.add("10:30");
            timings.add("11:00");
            timings.add("11:30");
            timings.add("12:00");

            labelMap.put("06:00 - 06:30", "6:00");
            labelMap.put("06:30 - 07:00", "6:30");
            labelMap.put("07:00 - 07:30", "7:00");
            labelMap.put("07:30 - 08:00", "7:30");
            labelMap.put("08:00 - 08:30", "8:00");
            labelMap.put("08:30 - 09:00", "8:30");
            labelMap.put("09:00 - 09:30", "9:00");
            labelMap.put("09:30 - 10:00", "9:30");
            labelMap.put("10:00 - 10:30", "10:00");
            labelMap.put("10:30 - 11:00", "10:30");
            labelMap.put("11:00 - 11:30", "11:00");
            labelMap.put("11:30 - 12:00", "11:30");
            labelMap.put("12:00 - 12:30", "12:00");

        } else if (timeSlot == 2) {
            timings.add("12:30");
            timings.add("13:00");
            timings.add("13:30");
            timings.add("14:00");
            timings.add("14:30");
            timings.add("15:00");
            timings.add("15:30");
            timings.add("16:00");
            timings.add("16:30");
            timings.add("17:00");
            timings.add("17:30");
            timings.add("18:00");
            labelMap.put("12:30 - 13:00", "12:30");
            labelMap.put("13:00 - 13:30", "13:00");
            labelMap.put("13:30 - 14:00", "13:30");
            labelMap.put("14:00 - 14:30", "14:00");
            labelMap.put("14:30 - 15:00", "14:30");
            labelMap.put("15:00 - 15:30", "15:00");
            labelMap.put("15:30 - 16:00", "15:30");
            labelMap.put("16:00 - 16:30", "16:00");
            labelMap.put("16:30 - 17:00", "16:30");
            labelMap.put("17:00 - 17:30", "17:00");
            labelMap.put("17:30 - 18:00", "17:30");
            labelMap.put("18:00 - 18:30", "18:00");

        } else {
            timings.add("18:30");
            timings.add("19:00");
            timings.add("19:30");
            timings.add("20:00");
            timings.add("20:30");
            timings.add("21:00");
            timings.add("21:30");
            timings.add("22:00");
            timings.add("22:30");
            timings.add("23:00");
            timings.add("23:30");
            timings.add("24:00");
            timings.add("24:30");
            timings.add("25:00");
            timings.add("25:30");
            timings.add("26:00");
            labelMap.put("18:30 - 19:00", "18:30");
            labelMap.put("19:00 - 19:30", "19:00");
            labelMap.put("19:30 - 20:00", "19:30");
            labelMap.put("20:00 - 20:30", "20:00");
            labelMap.put("20:30 - 21:00", "20:30");
            labelMap.put("21:00 - 21:30", "21:00");
            labelMap.put("21:30 - 22:00", "21:30");
            labelMap.put("22:00 - 22:30", "22:00");
            labelMap.put("22:30 - 23:00", "22:30");
            labelMap.put("23:00 - 23:30", "23:00");
            labelMap.put("23:30 - 24:00", "23:30");
            labelMap.put("24:00 - 24:30", "24:00");
            labelMap.put("24:30 - 25:00", "24:30");
            labelMap.put("25:00 - 25:30", "25:00");
            labelMap.put("25:30 - 26:00", "25:30");

        }
        // Counts data sets so each channel gets a colour: 0 yellow, 1 green, 2 red, 3 the blue
        // resource, and 4 or more all cyan.
        int i = 0;
        // adding entries according to channel name and time
        for (String channel : mChannelList) {
            ArrayList<Entry> entries = new ArrayList<>();

            // mChannelGraphDataList is sorted by time string, and the zero-padded keys sort in
            // time order, so each channel's entries come out with rising x indexes. Two records
            // with the same channel and time would both land on the same index.
            for (ChannelGraphData graphData : mChannelGraphDataList) {
                if (channel.equals(graphData.getChannelName()) && timings.contains(labelMap.get
                        (graphData.getTime().trim()))) {
                    // The whole record is attached as the entry's data object, next to the value
                    // and x index.
                    entries.add(new Entry(graphData.getRatings_000(),
                            timings.indexOf
                                    (labelMap.get(graphData.getTime().trim())), graphData));
                }
            }
            // A channel with no matching records still gets an empty data set, so it stays in the
            // legend.
            LineDataSet dataSet = new LineDataSet(entries, channel);
            dataSet.setDrawCircles(true);
            if (i == 0) {
                dataSet.setCircleColor(Color.YELLOW);
                dataSet.setColor(Color.YELLOW);
            } else if (i == 1) {
                dataSet.setCircleColor(Color.GREEN);
                dataSet.setColor(Color.GREEN);
            } else if (i == 2) {
                dataSet.setCircleColor(Color.RED);
                dataSet.setColor(Color.RED);
            } else if (i == 3) {
                dataSet.setCircleColor(getResources().getColor(R.color.blue_00adef));
                dataSet.setColor(getResources().getColor(R.color.blue_00adef));
            } else {
                dataSet.setCircleColor(Color.CYAN);
                dataSet.setColor(Color.CYAN);
            }
            dataSet.setValueTextColor(getResources().getColor(android.R.color.white));
            lineDataSets.add(dataSet);
            i++;
        }

        // The display size is only written to the log and is not used in any layout here.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.i("dimes", "w" + displayMetrics.widthPixels + "h" + displayMetrics.heightPixels);

        // Labels are matched to entries by position: x index n shows timings.get(n).
        LineData data = new LineData(timings, lineDataSets);

        mLnChrtAvgRating.setDrawMarkerViews(true);
        // A new marker view is created on every redraw and replaces the previous one.
        mLnChrtAvgRating.setMarkerView(new MyMarkerView(this, R.layout.custom_marker_view));
        mLnChrtAvgRating.setData(data);
        mLnChrtAvgRating.setDescription("");
        mLnChrtAvgRating.getAxisRight().setEnabled(false);
        mLnChrtAvgRating.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLnChrtAvgRating.getXAxis().setTextColor(getResources().getColor(android.R
                .color.white));
        mLnChrtAvgRating.getLegend().setTextColor(getResources().getColor(android.R.color.white));
        mLnChrtAvgRating.getAxisRight().setDrawAxisLine(false);
        mLnChrtAvgRating.getAxisLeft().setTextColor(getResources().getColor(android.R.color
                .white));
        mLnChrtAvgRating.setGridBackgroundColor(getResources().getColor(R.color.blue_113f56));
        // Forces a redraw so that the new data and styling appear at once.
        mLnChrtAvgRating.invalidate();

    }

    /**
     * Left empty; a value selection on the chart has no effect.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture
            lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture
            lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    /**
     * Posts the selected date and channels and blocks on the reply in the background thread. It
     * then hands the sorted records to the UI thread, which resets the slot and redraws the chart.
     * As a non-static inner class, it also uses the activity's fields directly, next to its
     * context field.
     */
    private class GetGraphData extends AsyncTask<List<String>, Void, List<ChannelGraphData>> {
        ProgressDialog progressDialog;
        GraphActivity context;

        public GetGraphData(GraphActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it, and that happens even when the request fails.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<ChannelGraphData> doInBackground(List<String>... params) {
            // Joins the names with commas, so ["A", "B", "C"] becomes "A,B,C". The separator is
            // empty only before the first name.
            StringBuilder channels = new StringBuilder();
            String separator = "";
            for (String channelName : context.mChannelList) {
                channels.append(separator + channelName);
                separator = ",";
            }

            JSONObject jsonChannel = new JSONObject();
            // If any put throws, the trace is printed and the request is still sent, carrying only
            // the fields added before the failure.
            try {
                jsonChannel.put("userMasterID", provider.getMasterId());
                jsonChannel.put("deviceID", DeviceUtils.getDeviceUniqueId(getApplicationContext()));
                jsonChannel.put("isSubscribedUser", provider.getSubFeatureShowStatus());
                // Requires a selected date; both callers set mSelectedVdChannelDate before
                // starting this fetch.
                jsonChannel.put("strDate", context.mSelectedVdChannelDate.toString());
                jsonChannel.put("Channels", channels.toString().trim());

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The future serves as both the success and error listener. future.get() below blocks
            // this background thread until Volley delivers one or the other.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            String url = "https://mobileapp.example/MobileApp/api/services" + File.separator
                    + "V3GetMyPageList";
            JsonArrayRequest mypageGraphRequest = new JsonArrayRequest(Request.Method.POST, url,
                    jsonChannel, future, future);

            networkController.addRequestToQueue(mypageGraphRequest, "mypageGraphRequest");
            Type type = new TypeToken<List<ChannelGraphData>>() {
            }.getType();
            List<ChannelGraphData> graphData = new ArrayList<>();
            try {
                // On InterruptedException or ExecutionException, which covers network and server
                // errors, graphData stays empty. The chart then redraws with empty data sets, and
                // no message is shown.
                JSONArray response = future.get();
                graphData.addAll(new Gson().fromJson(response
                        .toString(), type));
                // Sorted by the raw time string, which gives time order only because the hours are
                // zero-padded; reloadGraphData relies on this order for rising x indexes.
                Collections.sort(graphData, new Comparator<ChannelGraphData>() {
                    @Override
                    public int compare(ChannelGraphData lhs, ChannelGraphData rhs) {
                        return lhs.getTime().compareTo(rhs.getTime());
                    }
                });
            } catch (InterruptedException e) {

            } catch (ExecutionException e) {

            }
            return graphData;
        }

        /**
         * Runs on the UI thread. It shows the full-range slot, swaps the cached records for the
         * new ones, closes the dialog, and only then redraws, so reloadGraphData reads the fresh
         * data.
         */
        @Override
        protected void onPostExecute(List<ChannelGraphData> channelGraphData) {
            //reset time slot
            context.selectedTimeSlot = 0;
            mTxtTimeSlot.setText(timeSlotList.get(selectedTimeSlot));

            mChannelGraphDataList.clear();
            mChannelGraphDataList.addAll(channelGraphData);
            progressDialog.dismiss();
            reloadGraphData(selectedTimeSlot);
        }
    }

    /**
     * Reads the stored dates from the local database off the UI thread and sorts them newest
     * first. On the UI thread it then selects the newest date and starts the graph fetch.
     */
    private class GetChannelDatesAsyncTask extends AsyncTask<Void, Void, List<VDChannelDate>> {
        ProgressDialog progressDialog;
        GraphActivity context;

        public GetChannelDatesAsyncTask(GraphActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<VDChannelDate> doInBackground(Void... params) {
            // The data source is opened just for this one read and closed straight after it.
            ChannelDateDataSource dataSource = new ChannelDateDataSource(context);
            dataSource.open();
            List<ChannelDate> channelDateList = dataSource.getAllChannelDates();
            dataSource.close();
            List<VDChannelDate> vdChannelDates = new ArrayList<>();
            for (ChannelDate channelDate : channelDateList) {
                vdChannelDates.add(new VDChannelDate(channelDate));
            }
            // newest date first
            Collections.sort(vdChannelDates, new Comparator<VDChannelDate>() {
                @Override
                public int compare(VDChannelDate lhs, VDChannelDate rhs) {
                    // Multiplying by -1 reverses the natural order: if lhs is older, compareTo
                    // gives -1, this returns 1, and lhs moves after rhs.
                    return new Date((lhs).channelDate.getDate()).compareTo(new Date
                            (rhs.channelDate.getDate())) * -1;
                }
            });
            return vdChannelDates;
        }

        @Override
        protected void onPostExecute(List<VDChannelDate> vdChannelDates) {
            // The list is stored even when empty. From then on showDateDialog opens an empty
            // dialog instead of reloading, because the list is no longer null.
            context.mVdChannelDateList = vdChannelDates;
            progressDialog.dismiss();
            // With no stored date there is nothing to select or fetch.
            if (vdChannelDates.isEmpty())
                return;
            // The list is sorted newest first, so the newest stored date becomes the default.
            // The selection must be set before GetGraphData runs, because its request reads it.
            context.mSelectedVdChannelDate = mVdChannelDateList.get(0);
            mTxtAvgRatingDate.setText(dateFormat.format(new Date(mSelectedVdChannelDate
                    .channelDate.getDate())));
            new GetGraphData(context).execute(context.mChannelList);

        }
    }
}
