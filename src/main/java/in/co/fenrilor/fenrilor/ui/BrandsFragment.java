/*
 * Shows the weekly brands report: one week's rows are read synchronously from the host activity's
 * WeeklyDataDataSource, sorted by rank and bound through an inner adapter. The host calls
 * onBecameVisible, which takes the week at the activity's selected index and passes it to
 * onWeekChange; that clears the adapter's list and reloads it through getWeeklyReport. The share
 * button stitches the logo, report title, column header and every adapter row into one bitmap,
 * writes it as a JPEG under external storage and offers it through a chooser. onBackPressed
 * removes that storage folder tree again.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.Week;
import in.co.fenrilor.fenrilor.models.WeeklyData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BrandsFragment extends BaseFragment implements BaseContainerFragment.FragmentInterface {

    public static final String BRAND_FRAGMENT = "BRANDS";

    private static final String CATEGORY_BRANDS = "Brands";
    private static final String TAG = "BrandsFragment";

    private LinearLayout mLnrBrandReportHeader;
    private LinearLayout mLnrRating;
    private LinearLayout mLnrProgramReportHeader;
    private LinearLayout mLnrChannelReportHeader;
    private TextView mTxtReportHeader;
    private ListView mLstReportData;
    private ReportBrandsAdapter mReportBrandsAdapter;
    private ImageButton mBtnShare;

    private WeeklyDataDataSource mWeeklyDataDataSource;

    private View view;
    /**
     * Set on the first screenshot attempt and never reset. onBackPressed uses it only as a sign
     * that screenshot files may exist.
     */
    private File mFolder;

    /**
     * Holds one week's rows. setDataSource swaps in the caller's list, and onWeekChange clears
     * that same list in place.
     */
    private static class ReportBrandsAdapter extends BaseAdapter {

        List<WeeklyData> weeklyDataList;
        Context context;

        public ReportBrandsAdapter(Context context) {
            this.context = context;
            this.weeklyDataList = new ArrayList<WeeklyData>();
        }

        @Override
        public int getCount() {
            return weeklyDataList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public WeeklyData getItem(int position) {
            return weeklyDataList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder lViewHolder;

            // A holder is created only for fresh views, but every call still looks up all six
            // children again, so reuse saves the inflate and not the lookups.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.element_report_brands_data, null);
                lViewHolder = new ViewHolder();
                convertView.setTag(lViewHolder);
            } else {
                lViewHolder = (ViewHolder) convertView.getTag();
            }
            lViewHolder.lnrRoot = (LinearLayout) convertView.findViewById(R.id.lnr_root);
            lViewHolder.txtRank = (TextView) convertView.findViewById(R.id.txt_rank);
            lViewHolder.txtBrand = (TextView) convertView.findViewById(R.id.txt_brand);
            lViewHolder.txtLastWeek = (TextView) convertView.findViewById(R.id.txt_last_week);
            lViewHolder.txtThisWeek = (TextView) convertView.findViewById(R.id.txt_this_week);
            lViewHolder.txtGainLoss = (TextView) convertView.findViewById(R.id.txt_gain_loss);

            WeeklyData lWeeklyData = getItem(position);

            // Only rank, brand and insertion count are written; txtLastWeek and txtGainLoss keep
            // the layout's own text.
            lViewHolder.txtRank.setText(lWeeklyData.getRank());
            lViewHolder.txtBrand.setText(lWeeklyData.getBrands());
            lViewHolder.txtThisWeek.setText(lWeeklyData.getInsertion());

            return convertView;
        }

        private class ViewHolder {
            LinearLayout lnrRoot;
            TextView txtRank;
            TextView txtBrand;
            TextView txtLastWeek;
            TextView txtThisWeek;
            TextView txtGainLoss;
        }

        public void setDataSource(List<WeeklyData> weeklyDataList) {
            // Sorts the caller's list in place by rank parsed as an integer, so "9" comes before
            // "10" (string order would put "10" first). A rank that is not a whole number makes
            // Integer.valueOf throw NumberFormatException, which escapes to getWeeklyReport.
            Collections.sort(weeklyDataList, new Comparator<WeeklyData>() {
                @Override
                public int compare(WeeklyData o1, WeeklyData o2) {
                    return (Integer.valueOf(o1.getRank()).compareTo(Integer.valueOf(o2.getRank())));
                }
            });

            // Keeps the caller's list itself, so later clear() calls on getDataSource() empty that
            // list as well.
            this.weeklyDataList = weeklyDataList;
            notifyDataSetChanged();
        }

        public List<WeeklyData> getDataSource() {
            return weeklyDataList;
        }
    }

    /**
     * Factory: stores channelType and subCategory in the arguments bundle and tags the instance
     * with BRAND_FRAGMENT.
     */
    public static BrandsFragment newInstance(String subCategoryName, String channelType) {
        BrandsFragment brandsFragment = new BrandsFragment();
        Bundle args = new Bundle();

        brandsFragment.setTagRepresentation(BRAND_FRAGMENT);
        args.putString("channelType", channelType);
        args.putString("subCategory", subCategoryName);
        brandsFragment.setArguments(args);

        return brandsFragment;
    }

    public BrandsFragment() {
        // Retained, so the same object comes back after the activity is recreated. onCreateView
        // still builds a new, empty adapter each time, so rows reappear only after the next
        // onWeekChange.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        mActivity = (HomeScreenActivity) getActivity();
        // Borrows the activity's data source; getWeeklyReport opens and closes it around each
        // query.
        mWeeklyDataDataSource = mActivity.mWeeklyDataDataSource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_report, container, false);

        mLnrBrandReportHeader = (LinearLayout) view.findViewById(R.id.lnr_brands_report_header);
        mLnrChannelReportHeader = (LinearLayout) view.findViewById(R.id.lnr_channel_report_header);
        mLnrProgramReportHeader = (LinearLayout) view.findViewById(R.id.lnr_program_report_header);
        mLnrRating = (LinearLayout) view.findViewById(R.id.lnr_rating);
        mLstReportData = (ListView) view.findViewById(R.id.lst_report_data);
        mReportBrandsAdapter = new ReportBrandsAdapter(getContext());
        mLstReportData.setAdapter(mReportBrandsAdapter);
        mTxtReportHeader = (TextView) view.findViewById(R.id.txt_report_header);
        // The layout carries headers for channel, program and brand reports. Only the brand header
        // stays visible, and the rating strip and favourite button are hidden.
        mLnrRating.setVisibility(View.GONE);
        mLnrProgramReportHeader.setVisibility(View.GONE);
        mLnrBrandReportHeader.setVisibility(View.VISIBLE);
        mLnrChannelReportHeader.setVisibility(View.GONE);
        mBtnShare = (ImageButton) view.findViewById(R.id.btn_share);
        ImageButton mFav = (ImageButton) view.findViewById(R.id.btn_fav);
        mFav.setVisibility(View.GONE);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = takeScreenshot();
                // Without a screenshot written there is nothing to share.
                if (fileName.isEmpty()) {
                    return;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A content URI from the app's FileProvider (authority: the package name), which
                // the chosen app may read through the grant below.
                Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), new File(fileName));
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Taken again from each new host: the retained instance outlives its activity, while
        // onCreate runs only once.
        mActivity = (HomeScreenActivity) getActivity();
        mWeeklyDataDataSource = mActivity.mWeeklyDataDataSource;
        Crashlytics.log("Screen" + TAG);
    }

    public void onWeekChange(Week mSelectedWeek) {
        mReportBrandsAdapter.getDataSource().clear();
        mReportBrandsAdapter.notifyDataSetChanged();
        getWeeklyReport(mSelectedWeek);
    }

    /**
     * Stitches the report through getWholeListViewItemsToBitmap and writes it at full JPEG quality
     * to BARC/screenshots/ under external storage, named by the current epoch milliseconds plus
     * ".jpg". Any Throwable, such as an OutOfMemoryError from the large bitmap or an IOException,
     * is caught and leaves the returned path empty.
     */
    private String takeScreenshot() {
        Date now = new Date();
        String mPath = "";
        try {
            // image naming and path  to include sd card  appending name you choose for file
            mFolder = new File(Environment.getExternalStorageDirectory() + "/BARC" + "/screenshots/");

            if (!mFolder.exists()) {
                // The mkdirs result is only logged. If it fails, opening the output stream below
                // throws and the catch returns an empty path.
                boolean created = mFolder.mkdirs();

                Log.i(TAG, "mkdirs " + created);
            }

            View parent = getActivity().getWindow().getDecorView().getRootView();
            parent.setDrawingCacheEnabled(true);
            Bitmap viewBitmap = getWholeListViewItemsToBitmap();
            parent.setDrawingCacheEnabled(false);

            File imageFile = new File(mFolder, now.getTime() + ".jpg");
            FileOutputStream outputStream = new FileOutputStream(imageFile);
//            QUALITY is from 1-100 where 100 is best quality
            viewBitmap.compress(Bitmap.CompressFormat.JPEG, /*1-100*/100, outputStream);
            outputStream.flush();
            outputStream.close();
            mPath = imageFile.getAbsolutePath();
            Log.i("TAG", "" + mPath);
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }

        return mPath;
    }


    /**
     * Renders every adapter row, not only the visible ones. Each piece is measured at the list's
     * width with unbounded height, laid out at the origin, cached and stacked top to bottom.
     * Example: a 120 px logo, a 40 px title, a 60 px column header and 10 rows of 80 px give a
     * 1020 px tall ARGB_8888 bitmap; at 1080 px wide and 4 bytes per pixel that is about 4.4 MB.
     */
    public Bitmap getWholeListViewItemsToBitmap() {

        ListView listview = mLstReportData;
        int itemscount = listview.getAdapter().getCount();
        ListAdapter adapter = listview.getAdapter();
        int allitemsheight = 0;
        List<Bitmap> bmps = new ArrayList<Bitmap>();

        int childHeightsSum = 0;

        ImageView mBarcLogo = new ImageView(getContext());
        mBarcLogo.setImageResource(R.drawable.barc_logo_footer);
        mBarcLogo.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        int listWidth = listview.getWidth();
        // An EXACTLY width with an UNSPECIFIED height lets each view take its natural height.
        // Laying it out at that size makes getHeight equal the measured height, which the running
        // total relies on.
        mBarcLogo.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mBarcLogo.layout(0, 0, mBarcLogo.getMeasuredWidth(), mBarcLogo.getMeasuredHeight());
        mBarcLogo.setDrawingCacheEnabled(true);
        mBarcLogo.buildDrawingCache();

        bmps.add(mBarcLogo.getDrawingCache());
        allitemsheight = mBarcLogo.getHeight() + childHeightsSum;

        TextView mHeader = new TextView(getContext());
        mHeader.setPadding(10, 10, 10, 10);
        mHeader.setTextColor(getResources().getColor(android.R.color.white));
        mHeader.setBackgroundColor(getResources().getColor(R.color.gray_212121));
        mHeader.setText(mTxtReportHeader.getText());
        mHeader.setTextSize(12);

        mHeader.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
        mHeader.setDrawingCacheEnabled(true);
        mHeader.buildDrawingCache();

        bmps.add(mHeader.getDrawingCache());
        allitemsheight += mHeader.getHeight();

        mLnrBrandReportHeader.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mLnrBrandReportHeader.layout(0, 0, mLnrBrandReportHeader.getMeasuredWidth(), mLnrBrandReportHeader.getMeasuredHeight());
        mLnrBrandReportHeader.setDrawingCacheEnabled(true);
        mLnrBrandReportHeader.buildDrawingCache();

        // Recycling this copy later leaves the live header's own drawing cache alone. The logo and
        // title caches above belong to throwaway views, so they are added directly.
        Bitmap bitmap = Bitmap.createBitmap(mLnrBrandReportHeader.getDrawingCache(true));
        bmps.add(bitmap);

        allitemsheight += mLnrBrandReportHeader.getHeight();

        for (int i = 0; i < itemscount; i++) {

            // A null convertView forces a fresh inflate for each row, so every row is a detached
            // view, separate from what the ListView shows.
            View childView = adapter.getView(i, null, listview);
            childView.measure(View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bmps.add(Bitmap.createBitmap(childView.getDrawingCache(true)));
            allitemsheight += childView.getMeasuredHeight();
        }

        Bitmap bigbitmap = Bitmap.createBitmap(listview.getMeasuredWidth(), allitemsheight, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bigbitmap);

        Paint paint = new Paint();
        int iHeight = 0;

        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            // Null entries are skipped, since a drawing cache can be null, for example for a
            // zero-sized view. Each bitmap is recycled right after drawing to free its memory
            // before the JPEG is written.
            if (bmp != null && !bmp.isRecycled()) {
                bigcanvas.drawBitmap(bmp, 0f, iHeight, paint);
                iHeight += bmp.getHeight();
                bmp.recycle();
            }
        }
        return bigbitmap;
    }

    /**
     * Loads one week's brand rows synchronously on the calling thread. The data source is opened,
     * queried with the week's value and closed in finally, so it is closed even if the query or
     * the rank sort throws. The progress dialog is shown and dismissed around that work.
     */
    private void getWeeklyReport(final Week mSelectedWeek) {

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        mWeeklyDataDataSource.open();

        try {
            mReportBrandsAdapter.setDataSource(mWeeklyDataDataSource.getAllBrandsReportDataByWeek(mSelectedWeek.getWeek()));
        } finally {
            mWeeklyDataDataSource.close();
        }
        // After sorting, row 0 holds the lowest rank, and its header text becomes the report
        // title. For an empty week a toast is shown and the title keeps its previous text.
        if (mReportBrandsAdapter.getDataSource().isEmpty()) {
            Toast.makeText(getActivity(), "No data to display",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (!mReportBrandsAdapter.getDataSource().isEmpty()) {
                mTxtReportHeader.setText(mReportBrandsAdapter.getDataSource().get(0).getHeader());
            } else {
                mTxtReportHeader.setText("---");
            }

        }

        // view stays null until onCreateView has run.
        if (view != null) {
            view.invalidate();
        }
        progressDialog.dismiss();
    }


    /**
     * FragmentInterface callback that reloads on every call. It returns early when the fragment is
     * detached or the activity is finishing, because the reload needs a context for the dialog and
     * the toast. mSelectedWeek is an index into mWeekList; an index at or past the end, such as 0
     * on an empty list, leaves the current rows in place.
     */
    @Override
    public void onBecameVisible() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Crashlytics.log("Screen" + TAG);

        if (mActivity.mSelectedWeek < mActivity.mWeekList.size()) {
            onWeekChange(mActivity.mWeekList.get(mActivity.mSelectedWeek));
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Delete all files
        if (mFolder != null) {
            // mFolder is non-null once takeScreenshot has run in this instance. In that case the
            // whole BARC folder on external storage is removed, not only its screenshots
            // subfolder.
            File home = new File(Environment.getExternalStorageDirectory() + "/BARC");
            deleteScreenshots(home);
        }
    }

    /**
     * Delete all files and folder
     */
    private void deleteScreenshots(File file) {

        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // non-empty directory. Delete results are ignored, so anything that cannot be removed
        // stays without notice.
        if (file.exists() && file.isDirectory())
            for (File child : file.listFiles())
                deleteScreenshots(child);
        file.delete();
    }

}
