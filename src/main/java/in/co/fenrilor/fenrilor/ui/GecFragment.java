/*
 * Lists the sub-category names for one category and channel type in the week currently selected in
 * the host activity, reading them from the activity's weekly-data source. newInstance packs the
 * category and channel type into arguments, which onCreate reads back. The list is reloaded on
 * every onStart and on each onWeekChange, each time opening the data source, replacing the
 * adapter's list and closing the source again. Tapping a row pushes a ReportFragment onto the home
 * tab, carrying the category, the channel type and the tapped sub-category.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.Week;

import java.util.ArrayList;
import java.util.List;

public class GecFragment extends BaseFragment implements HolderFragment.FragmentInterface {

    private static final String TAG = "GecFragment";
    private String mSelectedCategory;
    private String mChannelType;
    private ListView lstProgrammes;

    private WeeklyDataDataSource mWeeklyDataDataSource;

    private GecAdapter mGecAdapter;

    public static GecFragment newInstance(String subCategory, String channelType) {
        GecFragment fragment = new GecFragment();
        Bundle arguments = new Bundle();
        arguments.putString("subCategory", subCategory);
        arguments.putString("channelType", channelType);
        // The channel type is set directly and also stored in the arguments, and onCreate
        // overwrites the field with the same argument value.
        fragment.setChannelType(channelType);
        fragment.setArguments(arguments);
        return fragment;
    }

    public GecFragment() {
        super();
        // A retained instance keeps its fields across configuration changes, and onCreate is not
        // rerun for it, but onCreateView is, so a new adapter is built for each new view.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSelectedCategory = getArguments().getString("subCategory");
            mChannelType = getArguments().getString("channelType");
        }
        // The host must be a HomeScreenActivity, or this cast throws, and the fragment shares that
        // activity's data source object.
        mWeeklyDataDataSource = ((HomeScreenActivity) getActivity()).mWeeklyDataDataSource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, null);

        lstProgrammes = (ListView) view.findViewById(R.id.lst_programmes);
        // The list starts empty and is filled in onStart.
        mGecAdapter = new GecAdapter(getActivity(), new ArrayList<String>());
        lstProgrammes.setAdapter(mGecAdapter);
        lstProgrammes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes whichever list the adapter currently holds, which a reload
                // may have replaced.
                String subCategory = mGecAdapter.getDataSource().get(position);
                mActivity.pushFragments(HomeFragment.HOME_FRAGMENT, ReportFragment.newInstance(mSelectedCategory, mChannelType, subCategory, false), true);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public String getChannelType() {
        return mChannelType;
    }

    public void setChannelType(String channelType) {
        this.mChannelType = channelType;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading is skipped while the host activity is missing or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mWeeklyDataDataSource.open();
            // Clears the list object the adapter holds, the previous query result, before the new
            // result replaces it.
            mGecAdapter.getDataSource().clear();
            mGecAdapter.notifyDataSetChanged();
            // The comparison is exact and case-sensitive, so only "Programs" and "Brands" get
            // their own queries, and any other category gets the channel query.
            if (mSelectedCategory.equals("Programs")) {
                // The week is taken from the activity's week list at its selected index.
                mGecAdapter.setDataSource(mWeeklyDataDataSource.getSubCategoriesOfProgramsByChannelType(mChannelType, mActivity.mWeekList.get(mActivity.mSelectedWeek).getWeek()));
            } else if (mSelectedCategory.equals("Brands")) {
                mGecAdapter.setDataSource(mWeeklyDataDataSource.getSubCategoriesOfBrandsByChannelType(mChannelType, mActivity.mWeekList.get(mActivity.mSelectedWeek).getWeek()));
            } else {
                mGecAdapter.setDataSource(mWeeklyDataDataSource.getSubCategoriesOfChannelsByChannelType(mChannelType, mActivity.mWeekList.get(mActivity.mSelectedWeek).getWeek()));
            }
            // An empty result leaves the list blank and shows a short toast.
            if (mGecAdapter.getDataSource().isEmpty()) {
                Toast.makeText(getActivity(), "No data to display", Toast.LENGTH_SHORT).show();
            }
            // The source is opened and closed around each load, so it is never left open between
            // loads.
            mWeeklyDataDataSource.close();
        }
    }

    @Override
    public void onBecameVisible() {

    }

    /**
     * Repeats the onStart load for the given week instead of the activity's selected week, without
     * the activity check, so the data source and adapter must already exist when this is called.
     */
    public void onWeekChange(Week selectedWeek) {
        mWeeklyDataDataSource.open();
        mGecAdapter.getDataSource().clear();
        mGecAdapter.notifyDataSetChanged();
        if (mSelectedCategory.equals("Programs")) {
            mGecAdapter.setDataSource(mWeeklyDataDataSource.getSubCategoriesOfProgramsByChannelType(mChannelType, selectedWeek.getWeek()));
        } else if (mSelectedCategory.equals("Brands")) {
            mGecAdapter.setDataSource(mWeeklyDataDataSource.getSubCategoriesOfBrandsByChannelType(mChannelType, selectedWeek.getWeek()));
        } else {
            mGecAdapter.setDataSource(mWeeklyDataDataSource.getSubCategoriesOfChannelsByChannelType(mChannelType, selectedWeek.getWeek()));
        }
        if (mGecAdapter.getDataSource().isEmpty()) {
            Toast.makeText(getActivity(), "No data to display", Toast.LENGTH_SHORT).show();
        }
        mWeeklyDataDataSource.close();
    }

    private static class GecAdapter extends BaseAdapter {

        Context context;
        List<String> gecList;

        public GecAdapter(Context context, List<String> objects) {
            this.context = context;
            this.gecList = objects;
        }

        @Override
        public int getCount() {
            return gecList.size();
        }

        @Override
        public String getItem(int position) {
            return gecList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, ignoring convertView, and only the title text
            // is filled from the list entry.
            View view = LayoutInflater.from(context).inflate(R.layout.element_programmes, null);
            RelativeLayout root = (RelativeLayout) view.findViewById(R.id.rlt_root);
            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
            ImageView imgRepresentation = (ImageView) view.findViewById(R.id.img_representation);
            String subCategory = gecList.get(position);
            txtTitle.setText(subCategory);

            return view;
        }

        /**
         * Stores the given list reference itself and refreshes the view, so later clear() calls
         * empty that same list.
         */
        public void setDataSource(List<String> gecList) {
            this.gecList = gecList;
            this.notifyDataSetChanged();
        }

        public List<String> getDataSource() {
            return this.gecList;
        }
    }
}
