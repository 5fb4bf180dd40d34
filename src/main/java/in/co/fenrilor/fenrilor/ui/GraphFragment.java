/*
 * Shows a line chart of ratings per half-hour slot for the channels passed in as arguments, on one
 * stored date. When the activity is created, GetChannelDatesAsyncTask loads the stored dates from
 * the local database, selects the first one and starts GetGraphData. GetGraphData posts the
 * channels and the date to a web service, blocks its background thread on a Volley future, and
 * sorts the parsed records by time slot. Its onPostExecute refills mChannelGraphDataList and calls
 * reloadGraphData, which builds one coloured line per channel. The date button runs the same chain
 * again through showDateDialog, and both tasks read and write the fragment's fields directly.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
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
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the chart gesture and value listeners with empty bodies. All state is kept in the
 * fields below, which the two nested tasks fill in their main-thread callbacks.
 */
public class GraphFragment extends BaseFragment implements OnChartGestureListener, OnChartValueSelectedListener {

    /**
     * Bundle key under which newInstance stores the channel names and onCreate reads them back.
     */
    private static final String ARG_GRAPH_ITEMS = "channel_list";

    /**
     * Channel names in argument order; this order sets each line's colour and the comma-joined
     * list sent to the server. It is null when no arguments were set.
     */
    private List<String> mChannelList;
    /**
     * Created empty in onCreate and refilled in place by GetGraphData, so reloadGraphData reads
     * the latest response.
     */
    private List<ChannelGraphData> mChannelGraphDataList;
    /**
     * showDateDialog treats null as "dates not loaded yet" and checks it before building the list.
     */
    private List<VDChannelDate> mVdChannelDateList;

    private ImageButton mImgBtnWeekSelection;
    private TextView mTxtAvgRatingDate;
    private LineChart mLnChrtAvgRating;

    /**
     * Display format for the date label, created in onCreateView: day, full month name, year. The
     * request uses VDChannelDate.toString instead.
     */
    private SimpleDateFormat dateFormat;
    /**
     * GetGraphData reads this on its background thread, so both callers set it before starting
     * that task.
     */
    private VDChannelDate mSelectedVdChannelDate;

    /**
     * Passes the channel list through fragment arguments, so it is restored when the fragment is
     * recreated.
     */
    public static GraphFragment newInstance(ArrayList<String> channelList) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_GRAPH_ITEMS, channelList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is created before any task can run, so GetGraphData can clear it without a null
        // check.
        mChannelGraphDataList = new ArrayList<>();
        if (getArguments() != null) {
            mChannelList = getArguments().getStringArrayList(ARG_GRAPH_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dateFormat = new SimpleDateFormat("dd MMMM, yyyy");
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        mTxtAvgRatingDate = (TextView) view.findViewById(R.id.txt_avg_rating_date);
        mLnChrtAvgRating = (LineChart) view.findViewById(R.id.chart);
        mImgBtnWeekSelection = (ImageButton) view.findViewById(R.id.img_btn_week_selection);
        mImgBtnWeekSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a network neither task starts, so mVdChannelDateList stays null until the date
        // button finds a network.
        if (!networkController.isNetworkAvailable()) {
            Toast.makeText(getContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
        } else {
            new GetChannelDatesAsyncTask(this).execute();
        }
    }

    /**
     * Lists what GetChannelDatesAsyncTask set in mVdChannelDateList; that task is the only place it
     * is assigned. Until it has run (opened offline), the button starts it once there is a network.
     */
    private void showDateDialog() {
        // Without loaded dates, the tap loads them instead of opening the dialog. That load also
        // selects the first date and fetches its graph.
        if (mVdChannelDateList == null) {
            if (!networkController.isNetworkAvailable())
                Toast.makeText(getContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            else
                new GetChannelDatesAsyncTask(this).execute();
            return;
        }
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Select");

        ArrayAdapter<VDChannelDate> arrayAdapter = new ArrayAdapter<VDChannelDate>(getActivity(),
                android.R.layout.select_dialog_singlechoice, mVdChannelDateList);

        // indexOf returns -1 when no date has been selected yet, which leaves no item checked;
        // otherwise the current date is pre-checked.
        builderSingle.setSingleChoiceItems(arrayAdapter, mVdChannelDateList.indexOf(mSelectedVdChannelDate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        // which is the tapped position in mVdChannelDateList, because the adapter
                        // shows that same list in order.
                        mSelectedVdChannelDate = mVdChannelDateList.get(which);
                        mTxtAvgRatingDate.setText(dateFormat.format(new Date(
                                mSelectedVdChannelDate.channelDate.getDate())));
                        dialog.dismiss();

                        // A new fetch starts on every tap, even for the date already selected.
                        // GetGraphData ignores this argument and reads mChannelList from the
                        // fragment.
                        new GetGraphData(GraphFragment.this).execute(mChannelList);
                    }
                });
        builderSingle.show();
    }

    /**
     * Rebuilds the whole chart from mChannelList and mChannelGraphDataList. The hash turns each
     * record's slot text into a label, the label's position in labels gives the x index, and each
     * channel gets one LineDataSet.
     */
    private void reloadGraphData() {

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        ArrayList<String> labels = new ArrayList<String>();

        // Fixed x-axis of 50 labels: "0:00" at index 0, then half-hour steps from "2:00" to
        // "26:00". A label's position in this list is the x index used for entries.
        labels.add("0:00");
        labels.add("2:00");
        labels.add("2:30");
        labels.add("3:00");
        labels.add("3:30");
        labels.add("4:00");
        labels.add("4:30");
        labels.add("5:00");
        labels.add("5:30");
        labels.add("6:00");
        labels.add("6:30");
        labels.add("7:00");
        labels.add("7:30");
        labels.add("8:00");
        labels.add("8:30");
        labels.add("9:00");
        labels.add("9:30");
        labels.add("10:00");
        labels.add("10:30");
        labels.add("11:00");
        labels.add("11:30");
        labels.add("12:00");
        labels.add("12:30");
        labels.add("13:00");
        labels.add("13:30");
        labels.add("14:00");
        labels.add("14:30");
        labels.add("15:00");
        labels.add("15:30");
        labels.add("16:00");
        labels.add("16:30");
        labels.add("17:00");
        labels.add("17:30");
        labels.add("18:00");
        labels.add("18:30");
        labels.add("19:00");
        labels.add("19:30");
        labels.add("20:00");
        labels.add("20:30");
        labels.add("21:00");
        labels.add("21:30");
        labels.add("22:00");
        labels.add("22:30");
        labels.add("23:00");
        labels.add("23:30");
        labels.add("24:00");
        labels.add("24:30");
        labels.add("25:00");
        labels.add("25:30");
        labels.add("26:00");

        // Maps the time slot text of the response to the x-axis label
        HashMap<String, String> reformattedLabelsHash = new HashMap<>();
        // Example: "02:00 - 02:30" maps to "2:00", which is at index 1 of labels. The "0:00" and
        // "26:00" labels have no key. A slot text with no key yields null, and indexOf then
        // returns -1.
        reformattedLabelsHash.put("02:00 - 02:30", "2:00");
        reformattedLabelsHash.put("02:30 - 03:00", "2:30");

        reformattedLabelsHash.put("03:00 - 03:30", "3:00");
        reformattedLabelsHash.put("03:30 - 04:00", "3:30");
        reformattedLabelsHash.put("04:00 - 04:30", "4:00");
        reformattedLabelsHash.put("04:30 - 05:00", "4:30");
        reformattedLabelsHash.put("05:00 - 05:30", "5:00");
        reformattedLabelsHash.put("05:30 - 06:00", "5:30");
        reformattedLabelsHash.put("06:00 - 06:30", "6:00");
        reformattedLabelsHash.put("06:30 - 07:00", "6:30");
        reformattedLabelsHash.put("07:00 - 07:30", "7:00");
        reformattedLabelsHash.put("07:30 - 08:00", "7:30");
        reformattedLabelsHash.put("08:00 - 08:30", "8:00");
        reformattedLabelsHash.put("08:30 - 09:00", "8:30");
        reformattedLabelsHash.put("09:00 - 09:30", "9:00");
        reformattedLabelsHash.put("09:30 - 10:00", "9:30");
        reformattedLabelsHash.put("10:00 - 10:30", "10:00");
        reformattedLabelsHash.put("10:30 - 11:00", "10:30");
        reformattedLabelsHash.put("11:00 - 11:30", "11:00");
        reformattedLabelsHash.put("11:30 - 12:00", "11:30");
        reformattedLabelsHash.put("12:00 - 12:30", "12:00");
        reformattedLabelsHash.put("12:30 - 13:00", "12:30");
        reformattedLabelsHash.put("13:00 - 13:30", "13:00");
        reformattedLabelsHash.put("13:30 - 14:00", "13:30");
        reformattedLabelsHash.put("14:00 - 14:30", "14:00");
        reformattedLabelsHash.put("14:30 - 15:00", "14:30");
        reformattedLabelsHash.put("15:00 - 15:30", "15:00");
        reformattedLabelsHash.put("15:30 - 16:00", "15:30");
        reformattedLabelsHash.put("16:00 - 16:30", "16:00");
        reformattedLabelsHash.put("16:30 - 17:00", "16:30");
        reformattedLabelsHash.put("17:00 - 17:30", "17:00");
        reformattedLabelsHash.put("17:30 - 18:00", "17:30");
        reformattedLabelsHash.put("18:00 - 18:30", "18:00");
        reformattedLabelsHash.put("18:30 - 19:00", "18:30");
        reformattedLabelsHash.put("19:00 - 19:30", "19:00");
        reformattedLabelsHash.put("19:30 - 20:00", "19:30");
        reformattedLabelsHash.put("20:00 - 20:30", "20:00");
        reformattedLabelsHash.put("20:30 - 21:00", "20:30");
        reformattedLabelsHash.put("21:00 - 21:30", "21:00");
        reformattedLabelsHash.put("21:30 - 22:00", "21:30");
        reformattedLabelsHash.put("22:00 - 22:30", "22:00");
        reformattedLabelsHash.put("22:30 - 23:00", "22:30");
        reformattedLabelsHash.put("23:00 - 23:30", "23:00");
        reformattedLabelsHash.put("23:30 - 24:00", "23:30");
        reformattedLabelsHash.put("24:00 - 24:30", "24:00");
        reformattedLabelsHash.put("24:30 - 25:00", "24:30");
        reformattedLabelsHash.put("25:00 - 25:30", "25:00");
        reformattedLabelsHash.put("25:30 - 26:00", "25:30");


        // Counts channels so that each one gets a colour by its position.
        int index = 0;
        for (String channelName : mChannelList) {
            ArrayList<Entry> entries = new ArrayList<Entry>();
            // Scans the full response once per channel, so entries keep the time order
            // GetGraphData sorted them into. A channel with no records gets an empty data set.
            for (ChannelGraphData channelGraphData : mChannelGraphDataList) {
                if (channelName.equals(channelGraphData.getChannelName())) {
                    // The record is carried as the entry's data object, which MyMarkerView
                    // reads, alongside the rating value and x index.
                    entries.add(new Entry(channelGraphData.getRatings_000(),
                            labels.indexOf(reformattedLabelsHash.get(channelGraphData.getTime())),
                            channelGraphData));
                }
            }

            LineDataSet dataset = new LineDataSet(entries, channelName);
            dataset.setDrawCircles(true);
            // Colours by channel position: first yellow, second green, third red, fourth a colour
            // resource, and cyan for every later channel, so channels from the fifth on share one
            // colour.
            if (index == 0) {
                dataset.setCircleColor(Color.YELLOW);
                dataset.setColor(Color.YELLOW);
            } else if (index == 1) {
                dataset.setCircleColor(Color.GREEN);
                dataset.setColor(Color.GREEN);
            } else if (index == 2) {
                dataset.setCircleColor(Color.RED);
                dataset.setColor(Color.RED);
            } else if (index == 3) {
                dataset.setCircleColor(getActivity().getResources().getColor(R.color.blue_00adef));
                dataset.setColor(getActivity().getResources().getColor(R.color.blue_00adef));
            } else {
                dataset.setCircleColor(Color.CYAN);
                dataset.setColor(Color.CYAN);
            }

            dataset.setValueTextColor(getActivity().getResources().getColor(android.R.color.white));
            dataSets.add(dataset);
            index++;
        }

        // All data sets share one label list, so every line uses the same x positions.
        LineData data = new LineData(labels, dataSets);
        mLnChrtAvgRating.setDrawMarkerViews(true);

        // A new marker view is set on each reload; the marker reads the record carried by the
        // tapped entry.
        mLnChrtAvgRating.setMarkerView(new MyMarkerView(getContext(), R.layout.custom_marker_view));

        mLnChrtAvgRating.setData(data);
        mLnChrtAvgRating.setDescription("");
        mLnChrtAvgRating.getAxisRight().setEnabled(false);
        mLnChrtAvgRating.getLegend().setTextColor(getActivity().getResources().getColor(android.R.color.white));
        mLnChrtAvgRating.getAxisRight().setDrawAxisLine(false);
        mLnChrtAvgRating.setGridBackgroundColor(getActivity().getResources().getColor(R.color.blue_113f56));
        mLnChrtAvgRating.invalidate();

    }

    /**
     * Loads the stored dates off the main thread. When at least one exists, it selects the first
     * date and starts GetGraphData. It is a static nested class that holds the fragment in a field
     * and works on it from both threads.
     */
    private static class GetChannelDatesAsyncTask extends AsyncTask<Void, Void, List<VDChannelDate>> {

        GraphFragment fragment;
        ProgressDialog progressDialog;

        public GetChannelDatesAsyncTask(GraphFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<VDChannelDate> doInBackground(Void... params) {
            // Opens the data source, reads all dates once and closes it again. getActivity is
            // called on the background thread here.
            ChannelDateDataSource channelDateDataSource = new ChannelDateDataSource(fragment.getActivity());
            channelDateDataSource.open();
            List<ChannelDate> channelDates = channelDateDataSource.getAllChannelDates();
            channelDateDataSource.close();

            List<GraphFragment.VDChannelDate> vdChannelDates = new ArrayList<>();

            // Wraps every row without filtering and keeps the data source's order, so index 0 is
            // whichever date the source returns first.
            for (ChannelDate channelDate : channelDates) {
                vdChannelDates.add(new GraphFragment.VDChannelDate(channelDate));
            }
            return vdChannelDates;
        }

        @Override
        protected void onPostExecute(List<VDChannelDate> vdChannelDates) {
            // A fragment detached meanwhile (the screen was rotated) has no screen to update.
            if (fragment.getActivity() == null)
                return;
            // Set before the empty check, so after an empty result showDateDialog opens an empty
            // dialog instead of loading the dates again.
            fragment.mVdChannelDateList = vdChannelDates;
            progressDialog.dismiss();
            // With no stored date there is nothing to select or fetch.
            if (vdChannelDates.isEmpty())
                return;
            // Selected before GetGraphData starts, because that task reads it for the request
            // body.
            fragment.mSelectedVdChannelDate = fragment.mVdChannelDateList.get(0);
            fragment.mTxtAvgRatingDate.setText(fragment.dateFormat.format(new Date(
                    fragment.mSelectedVdChannelDate.channelDate.getDate())));

            new GetGraphData(fragment).execute(fragment.mChannelList);

        }
    }

    /**
     * Fetches the rating records for mChannelList on the selected date and hands them to
     * reloadGraphData. A failed request yields an empty list, and the chart is rebuilt with no
     * points.
     */
    private static class GetGraphData extends AsyncTask<List<String>, Void, List<ChannelGraphData>> {

        ProgressDialog progressDialog;
        GraphFragment fragment;

        public GetGraphData(GraphFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<ChannelGraphData> doInBackground(List<String>... params) {
            // Joins the names with commas and no trailing separator, because the separator is
            // empty only before the first name: ["A", "B"] gives "A,B".
            StringBuilder sb = new StringBuilder();
            String separator = "";
            for (String channelName : fragment.mChannelList) {
                sb.append(separator + channelName);
                separator = ",";
            }
            // An exception while filling the body is printed, and the request still goes out with
            // the fields added before it.
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("userMasterID", fragment.provider.getMasterId());
                requestBody.put("deviceID", DeviceUtils.getDeviceUniqueId(fragment.getContext()));
                requestBody.put("isSubscribedUser", fragment.provider.getSubFeatureShowStatus());
                // Sent in the MM/dd/yyyy form that VDChannelDate.toString returns.
                requestBody.put("strDate", fragment.mSelectedVdChannelDate.toString());
                // Uri.encode also escapes the commas, so "A,B" is sent as "A%2CB".
                requestBody.put("Channels", Uri.encode(sb.toString().trim()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The future serves as both the success and the error listener, so this background
            // thread can wait synchronously for Volley's result.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            String url = "https://mobileapp.ratings.example/Mobile/api/services" + File.separator + "V3GetMyPageList";
            final JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, requestBody, future,
                    future);
            fragment.networkController.addRequestToQueue(request, "myPageListRequest");

            List<ChannelGraphData> list = new ArrayList<>();
            try {
                // get blocks until a response or an error arrives. An error or an interruption is
                // swallowed, and the method returns the empty list, which clears the chart.
                JSONArray response = future.get();
                Type channelListType = new TypeToken<List<ChannelGraphData>>() {
                }.getType();
                list.addAll(new Gson().<List<ChannelGraphData>>fromJson(response.toString(), channelListType));
                // Sorts by slot text. Because the hours are zero-padded, string order matches time
                // order: "09:30 - 10:00" sorts before "10:00 - 10:30".
                Collections.sort(list, new Comparator<ChannelGraphData>() {
                    @Override
                    public int compare(ChannelGraphData lhs, ChannelGraphData rhs) {
                        return lhs.getTime().compareTo(rhs.getTime());
                    }
                });
            } catch (InterruptedException |
                    ExecutionException ignored) {
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ChannelGraphData> list) {
            // A fragment detached meanwhile (the screen was rotated) has no screen to update.
            if (fragment.getActivity() == null)
                return;
            // Refills the existing list in place instead of replacing it, then redraws the chart.
            fragment.mChannelGraphDataList.clear();
            fragment.mChannelGraphDataList.addAll(list);
            progressDialog.dismiss();
            fragment.reloadGraphData();
        }
    }

    /**
     * Wraps a ChannelDate so that toString gives MM/dd/yyyy. The dialog's ArrayAdapter shows this
     * text, and GetGraphData sends it as strDate.
     */
    private static class VDChannelDate {
        ChannelDate channelDate;

        public VDChannelDate(ChannelDate channelDate) {
            this.channelDate = channelDate;
        }

        @Override
        public String toString() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            return dateFormat.format(new Date(channelDate.getDate()));
        }
    }


    /**
     * The chart listener callbacks from here on have empty bodies, so gestures, taps and value
     * selection cause no action in this fragment.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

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
     * Selecting a point does nothing here.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
