/*
 * Shows a weekly ranked report for one category (Programs, Brands or Channels) of one channel type
 * and sub-category, read from the host's local weekly data source, with each row compared against
 * the previous week. The arguments fix the selection; onCreateView picks one of three adapters and
 * the matching column-header row, and the three metric buttons store the chosen column in
 * mSelectedAvgRating, which the program and channel adapters read in getView. onBecameVisible
 * loads the host's selected week through onWeekChange and getWeeklyReport, which fill the adapter
 * and mLastWeekDataMap, then clicks the rating button so a metric is chosen and the header and
 * footer match the loaded rows. Share stacks a logo, the header, the column row and every counted
 * row into one bitmap, saves it as a JPEG and offers it through a chooser. The favourite button
 * saves the current selection on a background task, and the subscription flag from provider caps
 * row counts and hides previous-week columns.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.Favorites;
import in.co.fenrilor.fenrilor.models.Week;
import in.co.fenrilor.fenrilor.models.WeeklyData;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ReportFragment extends BaseFragment implements HolderFragment.FragmentInterface {

    /**
     * Tag for Log.i output and part of the screen name sent to Crashlytics.
     */
    private static final String TAG = "ReportFragment";
    private TextView mTxtReportHeader;
    /**
     * Exactly one of these three column-header rows is made visible, chosen by mSelectedCategory;
     * takeScreenshot renders the same one.
     */
    private LinearLayout mLnrProgramReportHeader, mLnrBrandReportHeader, mLnrChannelReportHeader;
    private ReportAdapter mReportAdapter;
    private Button mBtnRating, mBtnRatingPer, mBtnCoverage;
    private ImageButton mBtnShare, mBtnFavorite;
    private ListView mLstReportData;
    /**
     * mSelectedAvgRating holds "rating000", "rating" or "coverage"; getView calls equals on it, so
     * a button must have set it before rows are drawn.
     */
    private String mSelectedSubCategory;
    private String mSelectedCategory;
    private String mSelectedAvgRating;
    private String mChannelType;
    /**
     * True when the favorite argument was set; onCreateView then hides the favourite button.
     */
    private boolean mFavorite;
    private WeeklyDataDataSource mWeeklyDataDataSource;
    private AddToFavoriteAsyncTask mAddToFavoriteAsyncTask;
    private HomeScreenActivity mActivity;
    /**
     * Added below the list only for Programs with at least one row, and always removed before
     * being added so it never appears twice.
     */
    private View footerView;
    /**
     * Set by takeScreenshot; non-null means a screenshot folder was created during this instance,
     * which onBackPressed uses to decide whether to delete it.
     */
    private File mFolder;
    /**
     * Keyed by the current week's rows; previous-week rows are matched against these keys with
     * containsKey, so matching depends on WeeklyData's equals and hashCode.
     */
    private HashMap<WeeklyData, VDWeekData> mLastWeekDataMap;
    private TextView mTxtBrandTitle;
    private TextView mTxtLabelGainLossC;
    private TextView mTxtLabelLastWeekC;
    private TextView mTxtLabelThisWeekC;
    private TextView mTxtLabelGainLossP;
    private TextView mTxtLabelLastWeekP;
    private TextView mTxtLabelThisWeekP;
    private LinearLayout mLnrRating;
    /**
     * Read on every getCount and getView call, so its value at draw time decides row caps and
     * which columns are visible.
     */
    private boolean userSubscribe;


    /**
     * The selection is put in the arguments so onCreate can restore it, and the channel type is
     * also set on the field at once so getChannelType works before onCreate runs.
     */
    public static ReportFragment newInstance(String category, String channelType, String subCategory, boolean favorites) {
        ReportFragment mReportFragment = new ReportFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channelType", channelType);
        bundle.putString("subCategory", subCategory);
        bundle.putString("category", category);
        bundle.putBoolean("favorite", favorites);
        mReportFragment.setArguments(bundle);
        mReportFragment.setChannelType(channelType);
        return mReportFragment;
    }

    /**
     * A retained fragment keeps its fields across configuration changes, and onCreate is not
     * called again for it.
     */
    public ReportFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChannelType = getArguments().getString("channelType");
            mSelectedSubCategory = getArguments().getString("subCategory");
            mSelectedCategory = getArguments().getString("category");
            mFavorite = getArguments().getBoolean("favorite");
        }
        // The host must be a HomeScreenActivity, or this cast throws ClassCastException.
        mActivity = (HomeScreenActivity) getActivity();
        mWeeklyDataDataSource = mActivity.mWeeklyDataDataSource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);

        // A fresh map for each new view, so keys from an earlier view never carry over.
        mLastWeekDataMap = new HashMap<>();
        mLnrBrandReportHeader = (LinearLayout) rootView.findViewById(R.id.lnr_brands_report_header);
        mLnrChannelReportHeader = (LinearLayout) rootView.findViewById(R.id.lnr_channel_report_header);
        mLnrProgramReportHeader = (LinearLayout) rootView.findViewById(R.id.lnr_program_report_header);
        mBtnRating = (Button) rootView.findViewById(R.id.btn_rating);
        mBtnRatingPer = (Button) rootView.findViewById(R.id.btn_rating_per);
        mBtnCoverage = (Button) rootView.findViewById(R.id.btn_coverage);
        mBtnShare = (ImageButton) rootView.findViewById(R.id.btn_share);
        mBtnFavorite = (ImageButton) rootView.findViewById(R.id.btn_fav);
        mLstReportData = (ListView) rootView.findViewById(R.id.lst_report_data);
        mLnrRating = (LinearLayout) rootView.findViewById(R.id.lnr_rating);
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_report, null);
        mTxtReportHeader = (TextView) rootView.findViewById(R.id.txt_report_header);
        mTxtLabelGainLossC = (TextView) rootView.findViewById(R.id.txt_label_gain_loss_c);
        mTxtLabelLastWeekC = (TextView) rootView.findViewById(R.id.txt_label_last_week_c);
        mTxtLabelThisWeekC = (TextView) rootView.findViewById(R.id.txt_label_this_week_c);
        mTxtLabelGainLossP = (TextView) rootView.findViewById(R.id.txt_label_gain_loss_p);
        mTxtLabelLastWeekP = (TextView) rootView.findViewById(R.id.txt_label_last_week_p);
        mTxtLabelThisWeekP = (TextView) rootView.findViewById(R.id.txt_label_this_week_p);
        mTxtBrandTitle = (TextView) rootView.findViewById(R.id.txtBrandTitle);

        // mSelectedCategory must be non-null and one of the three names; any other value leaves
        // mReportAdapter unset, and the rest of the fragment calls methods on it.
        if(mSelectedCategory.equals("Programs")){
            mLnrProgramReportHeader.setVisibility(View.VISIBLE);
            mLnrBrandReportHeader.setVisibility(View.GONE);
            mLnrChannelReportHeader.setVisibility(View.GONE);
            mReportAdapter = new ReportProgramAdapter(getContext());
        }else if(mSelectedCategory.equals("Brands")){
            // Only these two channel types change the brand column title; any other keeps the
            // layout's text.
            if(mChannelType.equals("TOP BRANDS")){
                mTxtBrandTitle.setText("Brands");
            }else if(mChannelType.equals("TOP ADVERTISERS")){
                mTxtBrandTitle.setText("Advertisers");
            }
            mLnrProgramReportHeader.setVisibility(View.GONE);
            mLnrBrandReportHeader.setVisibility(View.VISIBLE);
            mLnrChannelReportHeader.setVisibility(View.GONE);
            mReportAdapter = new ReportBrandAdapter(getContext());
        }else if(mSelectedCategory.equals("Channels")){
            mLnrProgramReportHeader.setVisibility(View.GONE);
            mLnrBrandReportHeader.setVisibility(View.GONE);
            mLnrChannelReportHeader.setVisibility(View.VISIBLE);
            mReportAdapter = new ReportChannelAdapter(getContext());
        }

        mLstReportData.setAdapter(mReportAdapter);

        // The chosen button gets the darker gray_373737 and the other two gray_494949; the header
        // always comes from the first row's getHeader.
        mBtnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnRating.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_373737));
                mBtnRatingPer.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_494949));
                mBtnCoverage.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_494949));

                if(!mReportAdapter.getDataSource().isEmpty()){
                    mTxtReportHeader.setText(mReportAdapter.getDataSource().get(0).getHeader());
                }
                // This button selects the "rating000" column; onBecameVisible clicks it, so it is
                // the column shown first after each load.
                mSelectedAvgRating = "rating000";
                mReportAdapter.notifyDataSetChanged();

                // Removing before adding keeps a single footer however often this is clicked.
                mLstReportData.removeFooterView(footerView);
                if(!mReportAdapter.getDataSource().isEmpty()) {
                    if (mSelectedCategory.equals("Programs")) {
                        mLstReportData.addFooterView(footerView);
                    }
                }
            }
        });

        mBtnRatingPer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnRating.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_494949));
                mBtnRatingPer.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_373737));
                mBtnCoverage.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_494949));

                if(!mReportAdapter.getDataSource().isEmpty()){
                    mTxtReportHeader.setText(mReportAdapter.getDataSource().get(0).getHeader());
                }
                // Selects the "rating" column; notifyDataSetChanged makes getView redraw the rows
                // with it.
                mSelectedAvgRating = "rating";
                mReportAdapter.notifyDataSetChanged();
            }
        });

        mBtnCoverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnRating.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_494949));
                mBtnRatingPer.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_494949));
                mBtnCoverage.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_373737));

                if(!mReportAdapter.getDataSource().isEmpty()){
                    mTxtReportHeader.setText(mReportAdapter.getDataSource().get(0).getHeader());
                }
                // Selects the "coverage" column for the program and channel adapters.
                mSelectedAvgRating = "coverage";
                mReportAdapter.notifyDataSetChanged();
            }
        });

        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scrolls the list back to its first row before the capture.
                mLstReportData.setSelectionAfterHeaderView();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Without a screenshot written there is nothing to share.
                File screenshot = takeScreenshot();
                if (screenshot == null) {
                    return;
                }
                // The authority passed is the package name, so a FileProvider must be declared
                // under that same authority for this call to succeed.
                Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName(), screenshot);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(shareIntent, "Share Via");

                try {
                    getActivity().startActivity(chooser);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        mBtnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task on every click, since an AsyncTask can be executed only once.
                mAddToFavoriteAsyncTask = new AddToFavoriteAsyncTask(ReportFragment.this);
                mAddToFavoriteAsyncTask.execute();
            }
        });

        BARCSharedPrefs.getInstance(getActivity()).getString("user_type", "");
        // Decides row caps, metric buttons and previous-week columns for this view.
        userSubscribe = provider.getSubFeatureShowStatus();

        // Subscribed users on Channels see all three metric buttons; others see only the rating
        // button.
        if(mSelectedCategory.equals("Channels")){
            if (userSubscribe){
                mBtnRating.setVisibility(View.VISIBLE);
                mBtnCoverage.setVisibility(View.VISIBLE);
                mBtnRatingPer.setVisibility(View.VISIBLE);
            }else {
                mBtnRating.setVisibility(View.VISIBLE);
                mBtnCoverage.setVisibility(View.GONE);
                mBtnRatingPer.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the empty columns' width, so the labels stay lined
            // up with the row cells below.
            if(userSubscribe){
                mTxtLabelGainLossC.setVisibility(View.VISIBLE);
                mTxtLabelLastWeekC.setVisibility(View.VISIBLE);
                mTxtLabelThisWeekC.setVisibility(View.VISIBLE);
            }else {
                mTxtLabelGainLossC.setVisibility(View.INVISIBLE);
                mTxtLabelLastWeekC.setVisibility(View.INVISIBLE);
                mTxtLabelThisWeekC.setVisibility(View.VISIBLE);
            }

        }else if(mSelectedCategory.equals("Brands")){
            // Brand rows show only an insertion value, so the metric bar is hidden.
            mLnrRating.setVisibility(View.GONE);
            mBtnShare.setVisibility(View.VISIBLE);
        }else if(mSelectedCategory.equals("Programs")){
            // Programs show only the rating button, already highlighted as selected.
            mBtnRating.setVisibility(View.VISIBLE);
            mBtnRating.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_373737));
            mBtnCoverage.setVisibility(View.GONE);
            mBtnRatingPer.setVisibility(View.GONE);

            // In both subscription states only the this-week label shows, and INVISIBLE keeps the
            // column widths lined up with the rows.
            if(userSubscribe){
                mTxtLabelGainLossP.setVisibility(View.INVISIBLE);
                mTxtLabelLastWeekP.setVisibility(View.INVISIBLE);
                mTxtLabelThisWeekP.setVisibility(View.VISIBLE);
            }else {
                mTxtLabelGainLossP.setVisibility(View.INVISIBLE);
                mTxtLabelLastWeekP.setVisibility(View.INVISIBLE);
                mTxtLabelThisWeekP.setVisibility(View.VISIBLE);
            }
        }

        if(mFavorite){
            mBtnFavorite.setVisibility(View.GONE);
        }else {
            mBtnFavorite.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs each time the fragment is attached to an activity, so the report is reloaded for
        // every new host.
        super.onActivityCreated(savedInstanceState);
        // Taken again from each new host: the retained instance outlives its activity, while
        // onCreate runs only once.
        mActivity = (HomeScreenActivity) getActivity();
        mWeeklyDataDataSource = mActivity.mWeeklyDataDataSource;
        ((HomeScreenActivity)getActivity()).showBackIcon(true);
        // Loads the selected week and chooses the first metric once the host references are
        // current.
        onBecameVisible();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The path matches the one takeScreenshot builds, and the whole folder is removed,
        // including files from earlier shares.
        if (mFolder !=  null ) {
            deleteScreenshots(new File(getContext().getExternalFilesDir(null).getPath() + "/BARC/screenshots/"));
        }
    }

    /**
     * Skips work while the host is absent or finishing, since the load shows a dialog and toasts
     * that need a live activity.
     */
    @Override
    public void onBecameVisible() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        Crashlytics.log("Screen"+TAG);

        // The index is bounds-checked, so a negative or stale mSelectedWeek loads nothing and the
        // earlier rows stay.
        if (mActivity.mSelectedWeek >= 0 && mActivity.mSelectedWeek < mActivity.mWeekList.size()) {
            onWeekChange(mActivity.mWeekList.get(mActivity.mSelectedWeek));
        }
        // Runs after the load so the click's header and footer reflect the new rows, and it sets
        // the metric that getView reads.
        mBtnRating.performClick();
    }

    /**
     * Empty base adapter holding the context and row list; each subclass sets both in its
     * constructor and supplies its own count and row views.
     */
    private static class ReportAdapter extends BaseAdapter {

        Context context;
        List<WeeklyData> weeklyDataList;

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Keeps the given list itself, not a copy, so later changes to that list show in the
         * adapter after a notify.
         */
        public void setDataSource(List<WeeklyData> weeklyDataList) {
            this.weeklyDataList = weeklyDataList;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

        /**
         * Returns the live list; onWeekChange clears it in place through this reference.
         */
        public List<WeeklyData> getDataSource() {
            return weeklyDataList;
        }

    }

    /**
     * Program rows, capped by subscription; for example 12 rows show all 12 to a subscriber and 5
     * to others. The screenshot uses getCount too, so it carries the same cap.
     */
    private class ReportProgramAdapter extends ReportAdapter {

        public ReportProgramAdapter(Context context) {
            this.context = context;
            this.weeklyDataList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // At most 20 rows when subscribed and 5 otherwise; a shorter list shows all its rows.
            if(userSubscribe){
                if (weeklyDataList.size() < 20){
                    return  weeklyDataList.size();
                }else{
                    return  20;
                }
            }else {
                if (weeklyDataList.size() < 5) {
                    return weeklyDataList.size();
                } else {
                    return 5;
                }
            }
        }

        @Override
        public WeeklyData getItem(int position) {
            // Positions come below getCount, which never exceeds the list size, so this stays in
            // range.
            return weeklyDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A new row view gets a holder stored as its tag; a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.element_report_program_data, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.lnrRoot = (LinearLayout) convertView.findViewById(R.id.lnr_root);
            viewHolder.txtRank = (TextView) convertView.findViewById(R.id.txt_rank);
            viewHolder.txtChannelName = (TextView) convertView.findViewById(R.id.txt_channel_name);
            viewHolder.txtProgramme = (TextView) convertView.findViewById(R.id.txt_programme);
            viewHolder.txtLastWeek = (TextView) convertView.findViewById(R.id.txt_last_week);
            viewHolder.txtThisWeek = (TextView) convertView.findViewById(R.id.txt_this_week);
            viewHolder.txtGainLoss = (TextView) convertView.findViewById(R.id.txt_gain_loss);

            WeeklyData weeklyData = getItem(position);
            viewHolder.txtRank.setText(weeklyData.getRank());
            viewHolder.txtChannelName.setText(weeklyData.getChannelname());
            viewHolder.txtProgramme.setText(weeklyData.getPrograms());

            String rating = weeklyData.getRating();
            String ratingPer = weeklyData.getRatings000();
            String coverage = weeklyData.getCoverage();

            // Null, empty or the literal "NULL" count as 0; any other text that isn't a number
            // makes parseDouble throw NumberFormatException.
            double ratingData = Double.parseDouble((weeklyData.getRating() == null || weeklyData.getRating().equals("") || weeklyData.getRating().equals("NULL")) ? "0" : weeklyData.getRating());
            double ratingPerData = Double.parseDouble((weeklyData.getRatings000() == null || weeklyData.getRatings000().equals("") || weeklyData.getRatings000().equals("NULL")) ? "0" : weeklyData.getRatings000());
            double coverageData = Double.parseDouble((weeklyData.getCoverage() == null || weeklyData.getCoverage().equals("") || weeklyData.getCoverage().equals("NULL")) ? "0" : weeklyData.getCoverage());

            // Gain/loss is this week minus last week, e.g. rating "3.5" against "2" gives 1.5,
            // shown as "1.50"; an empty last-week value counts as 0, so 3.5 shows "3.50".
            if(mSelectedAvgRating.equals("rating")){
                viewHolder.txtThisWeek.setText(rating);
                // getWeeklyReport gives every current row an entry before the list draws, so this
                // get returns a value for any shown row.
                double gainLoss = ratingData - Double.parseDouble(mLastWeekDataMap.get(weeklyData).rating.equals("") ? "0" : mLastWeekDataMap.get(weeklyData).rating);

                // In the rating column the previous-week values also need the network to be
                // available; otherwise dashes are shown.
                if(userSubscribe && networkController.isNetworkAvailable())
                {
                    String lastWeek = mLastWeekDataMap.get(weeklyData).rating;
                    viewHolder.txtLastWeek.setText(lastWeek);
                    viewHolder.txtGainLoss.setText(checkForDecimalValue(gainLoss));

                }else {
                    viewHolder.txtLastWeek.setText("-");
                    viewHolder.txtGainLoss.setText("-");
                }
            }else if(mSelectedAvgRating.equals("rating000")){
                viewHolder.txtThisWeek.setText(ratingPer);
                double gainLoss = ratingPerData -  Double.parseDouble(mLastWeekDataMap.get(weeklyData).rating000.equals("") ? "0" : mLastWeekDataMap.get(weeklyData).rating000);

                if(userSubscribe)
                {
                    String lastWeek = mLastWeekDataMap.get(weeklyData).rating000;
                    viewHolder.txtLastWeek.setText(lastWeek);
                    viewHolder.txtGainLoss.setText(checkForDecimalValue(gainLoss));
                }else {
                    viewHolder.txtLastWeek.setText("-");
                    viewHolder.txtGainLoss.setText("-");
                }
            }else if(mSelectedAvgRating.equals("coverage")){
                viewHolder.txtThisWeek.setText(coverage);
                double gainLoss = coverageData - Double.parseDouble(mLastWeekDataMap.get(weeklyData).coverage.equals("") ? "0" : mLastWeekDataMap.get(weeklyData).coverage);

                if(userSubscribe){
                    String lastWeek = mLastWeekDataMap.get(weeklyData).coverage;
                    viewHolder.txtLastWeek.setText(lastWeek);
                    viewHolder.txtGainLoss.setText(checkForDecimalValue(gainLoss));
                }else {
                    viewHolder.txtLastWeek.setText("-");
                    viewHolder.txtGainLoss.setText("-");
                }
            }

            // In both states only this week's value is visible; last-week and gain/loss texts are
            // still set but stay INVISIBLE, which keeps the row's column widths.
            if(userSubscribe){
                viewHolder.txtGainLoss.setVisibility(View.INVISIBLE);
                viewHolder.txtLastWeek.setVisibility(View.INVISIBLE);
                viewHolder.txtThisWeek.setVisibility(View.VISIBLE);
            }else {
                viewHolder.txtGainLoss.setVisibility(View.INVISIBLE);
                viewHolder.txtLastWeek.setVisibility(View.INVISIBLE);
                viewHolder.txtThisWeek.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public void setDataSource(List<WeeklyData> weeklyDataList) {
            this.weeklyDataList = weeklyDataList;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            LinearLayout lnrRoot;
            TextView txtRank, txtChannelName, txtProgramme, txtLastWeek, txtThisWeek, txtGainLoss;
        }
    }

    /**
     * Channel rows; unlike programs, the cap depends on the channel type and sub-category as well
     * as the subscription.
     */
    private class ReportChannelAdapter extends ReportAdapter {

        public ReportChannelAdapter(Context context) {
            this.context = context;
            this.weeklyDataList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            // "ACROSS GENRES" shows at most 10 rows whatever the subscription; "GEC" with "Hindi"
            // shows 20 or 10; every other type shows 20 or 5. For example 15 Hindi GEC rows show
            // 10 to a non-subscriber.
            if (mChannelType.equals("ACROSS GENRES")) {
                if (weeklyDataList.size() < 10) {
                    return weeklyDataList.size();
                } else {
                    return 10;
                }
            } else if (mChannelType.equals("GEC") && mSelectedSubCategory.equals("Hindi")){
                if (userSubscribe){
                    if(weeklyDataList.size() < 20){
                        return weeklyDataList.size();
                    }else {
                        return 20;
                    }
                }else {
                    if (weeklyDataList.size() < 10) {
                        return weeklyDataList.size();
                    } else {
                        return 10;
                    }
                }
            }
            else {
                if(userSubscribe){
                    if(weeklyDataList.size() < 20){
                        return weeklyDataList.size();
                    }else {
                        return 20;
                    }
                }else {
                    if (weeklyDataList.size() < 5) {
                        return weeklyDataList.size();
                    } else {
                        return 5;
                    }
                }
            }
        }

        @Override
        public WeeklyData getItem(int position) {
            return weeklyDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.element_report_channel_data, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.lnrRoot = (LinearLayout) convertView.findViewById(R.id.lnr_root);
            viewHolder.txtRank = (TextView) convertView.findViewById(R.id.txt_rank);
            viewHolder.txtChannelName = (TextView) convertView.findViewById(R.id.txt_channel_name);
            viewHolder.txtLastWeek = (TextView) convertView.findViewById(R.id.txt_last_week);
            viewHolder.txtThisWeek = (TextView) convertView.findViewById(R.id.txt_this_week);
            viewHolder.txtGainLoss = (TextView) convertView.findViewById(R.id.txt_gain_loss);

            WeeklyData weeklyData = getItem(position);
            viewHolder.txtRank.setText(weeklyData.getRank());
            viewHolder.txtChannelName.setText(weeklyData.getChannelname());

            String rating = weeklyData.getRating();
            String ratingPer = weeklyData.getRatings000();
            String coverage = weeklyData.getCoverage();

            // The same rule as for programs: null, empty or "NULL" parse as 0, and other text that
            // isn't a number throws.
            double ratingData = Double.parseDouble((rating == null || rating.equals("") || rating.equals("NULL")) ? "0" : rating);
            double ratingPerData = Double.parseDouble((ratingPer == null || ratingPer.equals("") || ratingPer.equals("NULL")) ? "0" : ratingPer);
            double coverageData = Double.parseDouble((coverage == null || coverage.equals("") || coverage.equals("NULL")) ? "0" : coverage);

            // Gain/loss and the last-week value use the same metric as the this-week column, e.g.
            // coverage "40" against "38" gives 2.0, shown as "2".
            if (mSelectedAvgRating.equals("rating")) {
                viewHolder.txtThisWeek.setText(rating);
                double gainLoss = ratingData - Double.parseDouble(mLastWeekDataMap.get(weeklyData).rating.equals("") ? "0" : mLastWeekDataMap.get(weeklyData).rating);

                if (userSubscribe) {
                    String lastWeek = mLastWeekDataMap.get(weeklyData).rating;
                    viewHolder.txtLastWeek.setText(lastWeek);
                    viewHolder.txtGainLoss.setText(checkForDecimalValue(gainLoss));
                } else {
                    viewHolder.txtLastWeek.setText("-");
                    viewHolder.txtGainLoss.setText("-");
                }
            } else if (mSelectedAvgRating.equals("rating000")) {
                viewHolder.txtThisWeek.setText(ratingPer);
                double gainLoss = ratingPerData - Double.parseDouble(mLastWeekDataMap.get(weeklyData).rating000.equals("") ? "0" : mLastWeekDataMap.get(weeklyData).rating000);

                if (userSubscribe) {
                    String lastWeek = mLastWeekDataMap.get(weeklyData).rating000;
                    viewHolder.txtLastWeek.setText(lastWeek);
                    viewHolder.txtGainLoss.setText(checkForDecimalValue(gainLoss));
                } else {
                    viewHolder.txtLastWeek.setText("-");
                    viewHolder.txtGainLoss.setText("-");
                }
            } else if (mSelectedAvgRating.equals("coverage")) {
                viewHolder.txtThisWeek.setText(coverage);
                double gainLoss = coverageData - Double.parseDouble(mLastWeekDataMap.get(weeklyData).coverage.equals("") ? "0" : mLastWeekDataMap.get(weeklyData).coverage);

                if (userSubscribe) {
                    String lastWeek = mLastWeekDataMap.get(weeklyData).coverage;
                    viewHolder.txtLastWeek.setText(lastWeek);
                    viewHolder.txtGainLoss.setText(checkForDecimalValue(gainLoss));
                } else {
                    viewHolder.txtLastWeek.setText("-");
                    viewHolder.txtGainLoss.setText("-");
                }
            }

            // Subscribers see last week, this week and gain/loss; others see only this week, with
            // the hidden cells keeping their width.
            if(userSubscribe){
                viewHolder.txtGainLoss.setVisibility(View.VISIBLE);
                viewHolder.txtLastWeek.setVisibility(View.VISIBLE);
                viewHolder.txtThisWeek.setVisibility(View.VISIBLE);
            }else {
                viewHolder.txtGainLoss.setVisibility(View.INVISIBLE);
                viewHolder.txtLastWeek.setVisibility(View.INVISIBLE);
                viewHolder.txtThisWeek.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public void setDataSource(List<WeeklyData> weeklyDataList) {
            this.weeklyDataList = weeklyDataList;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            LinearLayout lnrRoot;
            TextView txtRank, txtChannelName, txtLastWeek, txtThisWeek, txtGainLoss;
        }
    }

    /**
     * Brand rows have no count cap, show the insertion value as this week's figure, and read
     * neither mSelectedAvgRating nor mLastWeekDataMap.
     */
    private class ReportBrandAdapter extends ReportAdapter {

        public ReportBrandAdapter(Context context) {
            this.context = context;
            this.weeklyDataList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return weeklyDataList.size();
        }

        @Override
        public WeeklyData getItem(int position) {
            return weeklyDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.element_report_brands_data, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.lnrRoot = (LinearLayout) convertView.findViewById(R.id.lnr_root);
            viewHolder.txtRank = (TextView) convertView.findViewById(R.id.txt_rank);
            viewHolder.txtBrand = (TextView) convertView.findViewById(R.id.txt_brand);
            viewHolder.txtThisWeek = (TextView) convertView.findViewById(R.id.txt_this_week);

            WeeklyData weeklyData = getItem(position);
            viewHolder.txtRank.setText(weeklyData.getRank());
            viewHolder.txtBrand.setText(weeklyData.getBrands());
            viewHolder.txtThisWeek.setText(weeklyData.getInsertion());

            return convertView;
        }

        @Override
        public void setDataSource(List<WeeklyData> weeklyDataList) {
            this.weeklyDataList = weeklyDataList;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            LinearLayout lnrRoot;
            TextView txtRank, txtBrand, txtThisWeek;
        }
    }

    /**
     * Also set by newInstance before the arguments are read, so this works on a fragment that has
     * not been created yet.
     */
    public String getChannelType() {
        return mChannelType;
    }

    public void setChannelType(String channelType) {
        this.mChannelType = channelType;
    }

    /**
     * Inner class, so doInBackground reads the fragment's selection fields from the background
     * thread; the result says whether a new favourite row was created.
     */
    private class AddToFavoriteAsyncTask extends AsyncTask<Void, Void, Boolean> {
        ReportFragment reportFragment;

        public AddToFavoriteAsyncTask(ReportFragment reportFragment) {
            this.reportFragment = reportFragment;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            FavoritesDataSource favoritesDataSource = new FavoritesDataSource(reportFragment.getActivity());
            Favorites favorites = new Favorites();
            favorites.setGroupName(mChannelType);
            favorites.setSubCategory(mSelectedSubCategory);
            favorites.setCategory(mSelectedCategory);

            // Fixed order per channel type, from 1 for "ACROSS GENRES" to 14 for "TOP
            // ADVERTISERS"; any other type sets no priority.
            if (mChannelType.equals("ACROSS GENRES")) {
                favorites.setPriority(1);
            } else if (mChannelType.equals("GEC")) {
                favorites.setPriority(2);
            } else if (mChannelType.equals("MOVIES")) {
                favorites.setPriority(3);
            } else if (mChannelType.equals("REGIONAL")) {
                favorites.setPriority(4);
            } else if (mChannelType.equals("MUSIC")) {
                favorites.setPriority(5);
            } else if (mChannelType.equals("YOUTH")) {
                favorites.setPriority(6);
            } else if (mChannelType.equals("NEWS")) {
                favorites.setPriority(7);
            } else if (mChannelType.equals("BUSINESS NEWS")) {
                favorites.setPriority(8);
            } else if (mChannelType.equals("KIDS")) {
                favorites.setPriority(9);
            } else if (mChannelType.equals("SPORTS")) {
                favorites.setPriority(10);
            } else if (mChannelType.equals("INFOTAINMENT")) {
                favorites.setPriority(11);
            } else if (mChannelType.equals("LIFESTYLE")) {
                favorites.setPriority(12);
            } else if (mChannelType.equals("TOP BRANDS")) {
                favorites.setPriority(13);
            } else if (mChannelType.equals("TOP ADVERTISERS")) {
                favorites.setPriority(14);
            }


            // The source is opened before the lookup and closed after the create; the stored user
            // name ties the favourite to a user, or "" when none is saved.
            favoritesDataSource.open();
            String userName = BARCSharedPrefs.getInstance(getActivity()).getString("user_name", "");
            favorites.setUserEmailId(userName);


            // False means the same favourite already existed, which onPostExecute reports as
            // already added.
            boolean result = favoritesDataSource.createFavoriteIfNotExists(favorites);
            favoritesDataSource.close();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean added) {
            // The user may have left the report meanwhile, and a toast needs its activity.
            if (reportFragment.getActivity() == null) {
                return;
            }
            // Runs on the main thread; the text depends only on whether a new row was created.
            if (added) {
                Toast.makeText(reportFragment.getActivity(), "Adding to Favourites...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(reportFragment.getActivity(), "Already added to Favourites", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Previous-week values for one current row, kept as strings: "" means no matching row was
     * found, and "0" replaces a null, empty or "NULL" value from the match.
     */
    private static class VDWeekData {
        String rating;
        String rating000;
        String coverage;

        public VDWeekData(String rating, String rating000, String coverage) {
            this.rating = rating;
            this.rating000 = rating000;
            this.coverage = coverage;
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * directory that still has entries. Any exception is printed and not passed on.
     */
    private void deleteScreenshots(File directory) {
        try {
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                for (File file : files) {
                    deleteScreenshots(file);
                }
            }
            directory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the current list and notifying first empties the list view before the new week is
     * read.
     */
    public void onWeekChange(Week selectedWeek) {
        mReportAdapter.getDataSource().clear();
        mReportAdapter.notifyDataSetChanged();
        getWeeklyReport(selectedWeek);
    }

    /**
     * Runs all its queries on the calling thread; the progress dialog is shown and dismissed
     * within this same call. The current rows are loaded, the map gets an entry per row,
     * previous-week rows are merged in, and then the header and footer are updated.
     */
    private void getWeeklyReport(final Week selectedWeek) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.msg_fetching_data));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Old keys are dropped so rows of an earlier week can't match the new previous-week rows.
        mLastWeekDataMap.clear();
        List<WeeklyData> weeklyDataList;
        mWeeklyDataDataSource.open();
        // Any category other than Programs or Brands reads channel data.
        if(mSelectedCategory.equals("Programs")){
            weeklyDataList = mWeeklyDataDataSource.getAllProgramsReportDataByWeekAndChannelType(selectedWeek.getWeek(), mChannelType,mSelectedSubCategory);
        }else if(mSelectedCategory.equals("Brands")){
            weeklyDataList = mWeeklyDataDataSource.getAllBrandsReportDataByWeekAndChannelType(selectedWeek.getWeek(), mChannelType,mSelectedSubCategory);
        }else {
            weeklyDataList = mWeeklyDataDataSource.getAllChannelsReportDataByChannelTypeAndWeek(selectedWeek.getWeek(), mChannelType,mSelectedSubCategory);
        }
        mReportAdapter.setDataSource(weeklyDataList);
        mWeeklyDataDataSource.close();

        // Every current row gets an entry here before any previous-week lookup, because getView
        // reads mLastWeekDataMap.get(row) for every visible row. A row missing from the
        // map would fail there. An empty string means no matching row last week, and the gain/loss
        // treats it as 0.
        for (WeeklyData weeklyData : weeklyDataList) {
            mLastWeekDataMap.put(weeklyData, new VDWeekData("", "", ""));
        }
        mReportAdapter.setDataSource(weeklyDataList);
        List<WeeklyData> secondList;
        // The previous-week query gets the same week, channel type and sub-category as the current
        // one.
        mWeeklyDataDataSource.open();
        if(mSelectedCategory.equals("Programs"))
            secondList = mWeeklyDataDataSource.getLastProgramWeekData(selectedWeek.getWeek(), mChannelType,mSelectedSubCategory);
        else if(mSelectedCategory.equals("Brands"))
            secondList = mWeeklyDataDataSource.getLastBrandWeekData(selectedWeek.getWeek(), mChannelType,mSelectedSubCategory);
        else
            secondList = mWeeklyDataDataSource.getLastChannelWeekData(selectedWeek.getWeek(), mChannelType,mSelectedSubCategory);
        mWeeklyDataDataSource.close();

        // Previous-week rows with no equal current row are ignored. For example, a current row
        // whose previous-week match has rating "NULL" and coverage "12" gets rating "0" and
        // coverage "12".
        for (WeeklyData secondWeeklyData : secondList) {
            if (mLastWeekDataMap.containsKey(secondWeeklyData)) {
                VDWeekData vdWeekData = mLastWeekDataMap.get(secondWeeklyData);

                vdWeekData.rating = (secondWeeklyData.getRating() == null || secondWeeklyData.getRating().equals("") || secondWeeklyData.getRating().equals("NULL")) ? "0" : secondWeeklyData.getRating();
                vdWeekData.rating000 = (secondWeeklyData.getRatings000() == null || secondWeeklyData.getRatings000().equals("") || secondWeeklyData.getRatings000().equals("NULL")) ? "0" : secondWeeklyData.getRatings000();
                vdWeekData.coverage = (secondWeeklyData.getCoverage() == null || secondWeeklyData.getCoverage().equals("") || secondWeeklyData.getCoverage().equals("NULL")) ? "0" : secondWeeklyData.getCoverage();

            }
        }

        // The report title is the first row's header; with no rows the earlier title stays.
        if(!mReportAdapter.getDataSource().isEmpty()){
            mTxtReportHeader.setText(mReportAdapter.getDataSource().get(0).getHeader());

        }

        // Same remove-then-add rule as the rating button, so only non-empty program reports end
        // with one footer.
        mLstReportData.removeFooterView(footerView);
        if(!mReportAdapter.getDataSource().isEmpty()) {
            if (mSelectedCategory.equals("Programs")) {
                mLstReportData.addFooterView(footerView);
            }
        }

        progressDialog.dismiss();

        // With no rows the list is redrawn empty and a toast reports it.
        if (mReportAdapter.getDataSource().isEmpty()){
            mReportAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "No data to display", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Writes the stacked report image as a JPEG named after the current time in milliseconds and
     * returns the file, or null on any Throwable, which makes the share click return early.
     */
    private File takeScreenshot() {
        Date now = new Date();

        try {

            // screenshots are kept in the app's external files directory
            mFolder = new File(getContext().getExternalFilesDir(null).getPath() + "/BARC/screenshots/");

            // mkdirs creates any missing parent folders; its result is only logged.
            if (!mFolder.exists()) {
                Log.i(TAG, "mkdirs " + mFolder.mkdirs());
            }

            // create bitmap screen capture
            View rootView = getActivity().getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = getWholeListViewItemsToBitmap();
            rootView.setDrawingCacheEnabled(false);

            // A millisecond name keeps each share's file distinct within the folder.
            File imageFile = new File(mFolder, now.getTime() + ".jpg");

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            // 100 is the highest JPEG quality Bitmap.compress takes.
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            return imageFile;

        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the image from fresh views rather than from the screen: the logo, the header text,
     * the current column-header row, then every row up to the adapter's getCount, so off-screen
     * rows are included and the same row caps apply. Each piece is measured to the list's width
     * with unbounded height and cached as a bitmap.
     */
    public Bitmap getWholeListViewItemsToBitmap() {

        ListView listview = mLstReportData;
        ListAdapter adapter = listview.getAdapter();
        // Uses the adapter's count, so the footer view and rows beyond the cap are not drawn.
        int itemscount = adapter.getCount();
        int allItemsHeight = 0;
        List<Bitmap> bmps = new ArrayList<Bitmap>();

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.barc_logo_footer);
        imageView.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        imageView.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();
        bmps.add(imageView.getDrawingCache());
        // getHeight is valid here because layout ran just above with the measured height.
        allItemsHeight += imageView.getHeight();

        TextView txtHeader = new TextView(getContext());
        txtHeader.setPadding(10,10,10,10);
        txtHeader.setTextColor(getResources().getColor(android.R.color.white));
        txtHeader.setBackgroundColor(getResources().getColor(R.color.gray_212121));
        txtHeader.setText(mTxtReportHeader.getText());
        txtHeader.setTextSize(12f);
        txtHeader.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        txtHeader.layout(0, 0, txtHeader.getMeasuredWidth(), txtHeader.getMeasuredHeight());
        txtHeader.setDrawingCacheEnabled(true);
        txtHeader.buildDrawingCache();
        bmps.add(txtHeader.getDrawingCache());
        allItemsHeight += txtHeader.getHeight();

        if(mSelectedCategory.equals("Programs")){
            mLnrProgramReportHeader.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mLnrProgramReportHeader.layout(0, 0, mLnrProgramReportHeader.getMeasuredWidth(), mLnrProgramReportHeader.getMeasuredHeight());
            mLnrProgramReportHeader.setDrawingCacheEnabled(true);
            mLnrProgramReportHeader.buildDrawingCache();
            bmps.add(Bitmap.createBitmap(mLnrProgramReportHeader.getDrawingCache(true)));
            allItemsHeight += mLnrProgramReportHeader.getHeight();
        }else if(mSelectedCategory.equals("Brands")){
            mLnrBrandReportHeader.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mLnrBrandReportHeader.layout(0, 0, mLnrBrandReportHeader.getMeasuredWidth(), mLnrBrandReportHeader.getMeasuredHeight());
            mLnrBrandReportHeader.setDrawingCacheEnabled(true);
            mLnrBrandReportHeader.buildDrawingCache();
            bmps.add(Bitmap.createBitmap(mLnrBrandReportHeader.getDrawingCache(true)));
            allItemsHeight += mLnrBrandReportHeader.getHeight();
        }else{
            mLnrChannelReportHeader.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mLnrChannelReportHeader.layout(0, 0, mLnrChannelReportHeader.getMeasuredWidth(), mLnrChannelReportHeader.getMeasuredHeight());
            mLnrChannelReportHeader.setDrawingCacheEnabled(true);
            mLnrChannelReportHeader.buildDrawingCache();
            bmps.add(Bitmap.createBitmap(mLnrChannelReportHeader.getDrawingCache(true)));
            allItemsHeight += mLnrChannelReportHeader.getHeight();
        }


        for (int i = 0; i < itemscount; i++) {
            // A null convertView makes the adapter inflate a new row, so the list's own rows are
            // not touched.
            View childView = adapter.getView(i, null, listview);
            childView.measure(View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bmps.add(Bitmap.createBitmap(childView.getDrawingCache(true)));
            allItemsHeight += childView.getMeasuredHeight();
        }

        // The total height is the sum of all pieces, e.g. 80 for the logo, 40 for the header, 50
        // for the column row and 5 rows of 60 give 470.
        Bitmap bigbitmap = Bitmap.createBitmap(listview.getMeasuredWidth(), allItemsHeight, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bigbitmap);

        Paint paint = new Paint();
        // Vertical offset where the next piece starts; it grows by each drawn piece's height.
        int iHeight = 0;

        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            // A null or already recycled piece is skipped and adds no height.
            if (bmp != null && !bmp.isRecycled()) {
                bigcanvas.drawBitmap(bmp, 0, iHeight, paint);
                iHeight += bmp.getHeight();
                // Each piece is freed once copied into the big bitmap, including the temporary
                // logo and header views' drawing caches.
                bmp.recycle();
            }
        }

        return bigbitmap;
    }

    /**
     * Whole values print without decimals and others with two, e.g. 2.0 gives "2", -1.0 gives "-1"
     * and 1.5 gives "1.50". The cast truncates toward zero, and String.format uses the default
     * locale, so the decimal separator can differ by locale.
     */
    public static String checkForDecimalValue(double amountInDouble) {
        long longValue = (long) amountInDouble;
        if (amountInDouble == longValue)
            return String.format("%d", longValue);
        else
            return String.format("%.2f", amountInDouble);
    }
}
