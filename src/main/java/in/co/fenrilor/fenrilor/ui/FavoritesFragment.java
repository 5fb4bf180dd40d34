/*
 * Shows the user's favourites as an expandable list, with one group per group name and that
 * group's categories as children, and lets the user open or delete each entry. Every onStart runs
 * GetFavoritesAsyncTask, which reads the favourite rows in the background and folds them into a
 * map keyed by VDFavorite; its onPostExecute then sorts the groups by priority and hands both to
 * FavoritesExpandableAdapter. The fragment is retained, so onAttach and onActivityCreated must
 * refresh the host references before onStart starts a load. A child tap picks a detail or report
 * screen from weekly data, and a long tap confirms a removal that DeleteFavorite applies to the
 * database while the adapter drops the row at once.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;
import in.co.fenrilor.fenrilor.models.Favorites;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FavoritesFragment extends BaseFragment implements HomeScreenActivity.FragmentInterface {
    /**
     * Passed as the first argument of pushFragments whenever a screen is opened from this list.
     */
    public static String FAVORITES_FRAGMENT = "Favourites";
    private static final String TAG = "FavoritesFragment";
    /**
     * The load task below reaches the host activity through this field. It must be set in onAttach
     * before onStart starts a load.
     */
    private HomeScreenActivity activity;
    private GetFavoritesAsyncTask mGetFavoritesAsyncTask;
    private FavoritesDataSource mFavoritesDataSource;
    private FavoritesExpandableAdapter mFavoritesExpandableAdapter;
    private ExpandableListView mLstFavorites;
    private TextView mTxtNoFav;

    public FavoritesFragment() {
        // Keeps this instance and its fields across activity recreation, which is why the host
        // references are read again in onAttach and onActivityCreated rather than kept from an
        // earlier activity.
        setRetainInstance(true);
    }

    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (HomeScreenActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        mFavoritesDataSource = new FavoritesDataSource(getActivity());
        mTxtNoFav = (TextView) view.findViewById(R.id.txt_no_favorites);
        mLstFavorites = (ExpandableListView) view.findViewById(R.id.expanded_lst_favorites);

        // The adapter starts with an empty list and map. Real data arrives only through
        // setDataSources after a load, and each later load replaces both rather than appending to
        // them.
        mFavoritesExpandableAdapter = new FavoritesExpandableAdapter(getActivity(), new ArrayList<VDFavorite>(), new HashMap<VDFavorite, Set<String>>());
        mLstFavorites.setAdapter(mFavoritesExpandableAdapter);

        mLstFavorites.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consume group clicks so groups stay expanded
                return true;
            }
        });
        // Expand all the Groups
        for (int i = 0; i < mFavoritesExpandableAdapter.getGroupCount(); i++) {
            mLstFavorites.expandGroup(i);
        }
        mLstFavorites.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group name doubles as the language key checked against weekly data for the
                // week currently selected in the host.
                String groupName = mFavoritesExpandableAdapter.getGroup(groupPosition);
                BaseFragment fragment = null;
                WeeklyDataDataSource weeklyDataDataSource = new WeeklyDataDataSource(mActivity);
                weeklyDataDataSource.open();
                // The selected index is looked up in the host's week list, so that list must be
                // loaded and the index valid before a child can be tapped.
                boolean isChannelDataAvailable = weeklyDataDataSource.isLanguageAvailableForChannelType(groupName, mActivity.mWeekList.get(mActivity.mSelectedWeek).getWeek());
                weeklyDataDataSource.close();
                // When the group has weekly data for that week, the favourite opens in the detail
                // screen; otherwise it opens as a report with an empty third argument and the flag
                // set to true.
                if (isChannelDataAvailable) {
                    fragment = FavoritesDetailFragment.newInstance(groupName, mFavoritesExpandableAdapter.getChild(groupPosition, childPosition));
                } else {
                    fragment = ReportFragment.newInstance(mFavoritesExpandableAdapter.getChild(groupPosition, childPosition), groupName, "", true);
                }
                mActivity.pushFragments(FAVORITES_FRAGMENT, fragment, true);
                // Returning false leaves the click unconsumed even though the new screen has
                // already been pushed.
                return false;
            }
        });
        mLstFavorites.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only long presses whose id decodes as a child position open the deletion dialog;
                // group headers fall through and the event is not consumed.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int childPosition = ExpandableListView.getPackedPositionChild(id);
                    showDeletionDialog(groupPosition, childPosition);
                    return true; // true because we consumed the event
                }
                return false;
            }
        });

        Log.i(TAG, "onCreateView");
        return view;
    }

    /**
     * Asks for confirmation before removing one favourite; "No" only closes the dialog.
     */
    private void showDeletionDialog(final int groupPosition, final int childPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Favourites");
        builder.setMessage("Are you sure you want to remove from Favourites?");
        builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Group name and category are read before removeChildItem runs, because removal
                // shifts child positions and, when a group empties, group positions too. The
                // database delete runs in the background while the list updates immediately, so
                // the row disappears before the delete has finished.
                new DeleteFavorite(getActivity()).execute(mFavoritesExpandableAdapter.getGroup(groupPosition), mFavoritesExpandableAdapter.getChild(groupPosition, childPosition));
                mFavoritesExpandableAdapter.removeChildItem(groupPosition, childPosition);
            }
        });
        builder.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        // The retained instance outlives its activity, so the host is taken again from each new one.
        mActivity = activity;
        activity.showBackIcon(false);
        // Records a Crashlytics breadcrumb that accompanies later crash reports; the same entry is
        // logged again on each onStart.
        Crashlytics.log("Screen" + TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child fragment manager field by reflection
            // after every detach. The field name is fixed in code, so if the library has no such
            // field or denies access, onDetach throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load starts only when a host exists and is not finishing. Each start creates a new
        // task because an AsyncTask instance can run only once.
        if (null != getActivity() && !(getActivity().isFinishing())) {
            mGetFavoritesAsyncTask = new GetFavoritesAsyncTask(this);
            mGetFavoritesAsyncTask.execute();
            Crashlytics.log("Screen" + TAG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A load still running is dropped with its dialog while this activity still has its
        // window; the next onStart loads again.
        if (mGetFavoritesAsyncTask != null) {
            // cancel(false) does not interrupt the database read, but once the task is cancelled
            // it skips onPostExecute, so its results never reach the adapter.
            mGetFavoritesAsyncTask.cancel(false);
            // progressDialog is assigned in onPreExecute, which execute runs synchronously on the
            // main thread, so it is already set by the time onStop can run.
            mGetFavoritesAsyncTask.progressDialog.dismiss();
        }
    }

    /**
     * Does nothing; the list refreshes only through onStart.
     */
    @Override
    public void onBecameVisible() {
    }

    /**
     * Expects params[0] to be the group name and params[1] to be the category. The user name is
     * read through the given context and defaults to "" when not stored.
     */
    private static class DeleteFavorite extends AsyncTask<String, Void, Void> {
        Context context;

        public DeleteFavorite(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            FavoritesDataSource mFavoritesDataSource = new FavoritesDataSource(context);
            mFavoritesDataSource.open();
            String name = BARCSharedPrefs.getInstance(context).getString("user_name", "");
            // deleteFavorites takes the category first and the group name second, the reverse of
            // the order used in execute.
            mFavoritesDataSource.deleteFavorites(params[1], params[0], "", name);
            mFavoritesDataSource.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The toast uses the context captured at construction, which is the activity that was
            // current when the user confirmed.
            Toast.makeText(context, "Favourites updated...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps a favourite row so that equality and hash depend only on its group name, which makes
     * rows of the same group collapse into one map key and one set entry; getGroupName must not
     * return null.
     */
    private static class VDFavorite {
        Favorites favorite;

        public VDFavorite(Favorites favorite) {
            this.favorite = favorite;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VDFavorite)) return false;

            VDFavorite that = (VDFavorite) o;
            return this.favorite.getGroupName().equals(that.favorite.getGroupName());

        }

        @Override
        public int hashCode() {
            return this.favorite.getGroupName().hashCode();
        }
    }

    /**
     * Group order comes from favoritesGroups, and children come from the set stored under each
     * group in favoritesGroupsData. Both must hold the same groups, since counts come from the map
     * while positions come from the list.
     */
    private static class FavoritesExpandableAdapter extends BaseExpandableListAdapter {
        Context context;
        List<VDFavorite> favoritesGroups;
        HashMap<VDFavorite, Set<String>> favoritesGroupsData;

        public FavoritesExpandableAdapter(Context context, List<VDFavorite> favoritesGroups, HashMap<VDFavorite, Set<String>> favoritesGroupsData) {
            this.context = context;
            this.favoritesGroups = favoritesGroups;
            this.favoritesGroupsData = favoritesGroupsData;
        }

        public void setDataSources(List<VDFavorite> favoritesGroups, HashMap<VDFavorite, Set<String>> favoritesGroupsData) {
            this.favoritesGroups = favoritesGroups;
            this.favoritesGroupsData = favoritesGroupsData;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            // The map size equals the list length only while both describe the same groups, which
            // setDataSources and removeChildItem keep in step.
            return favoritesGroupsData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return favoritesGroupsData.get(favoritesGroups.get(groupPosition)).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return favoritesGroups.get(groupPosition).favorite.getGroupName();
        }

        /**
         * Walks the group's set to the child at childPosition and removes it through the iterator;
         * an out-of-range position removes nothing. When the set becomes empty, the group leaves
         * both the map and the list, so every later group moves up by one.
         */
        public void removeChildItem(int groupPosition, int childPosition) {
            int i = 0;
            Iterator<String> iterator = favoritesGroupsData.get(favoritesGroups.get(groupPosition)).iterator();
            while (iterator.hasNext()) {
                iterator.next();
                if (i == childPosition)
                    iterator.remove();
                i++;
            }
            if (favoritesGroupsData.get(favoritesGroups.get(groupPosition)).isEmpty()) {
                favoritesGroupsData.remove(favoritesGroups.get(groupPosition));
                favoritesGroups.remove(groupPosition);
            }
            notifyDataSetChanged();
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            int i = 0;
            // A set has no index, so children are counted in its iteration order. Positions stay
            // consistent only while the set is unchanged, and a position past the end yields "".
            for (String child : favoritesGroupsData.get(favoritesGroups.get(groupPosition))) {
                if (i == childPosition) {
                    return child;
                }
                i++;
            }
            return "";
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions and hasStableIds reports false, so the list cannot follow a
            // row across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String groupName = getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.element_favorite_header, null);
            }
            LinearLayout lnrRoot = (LinearLayout) convertView.findViewById(R.id.lnr_root);
            TextView txtGroupName = (TextView) convertView.findViewById(R.id.txt_group_name);
            ImageView imgGroupIcon = (ImageView) convertView.findViewById(R.id.img_group_name);

            txtGroupName.setText(groupName);
            // Each group name maps to a fixed header icon; REGIONAL, GEC and any unlisted name
            // share the ic_gec icon.
            if (groupName.equals("ACROSS GENRES")) {
                imgGroupIcon.setImageResource(R.drawable.ic_across_genres);
            } else if (groupName.equals("REGIONAL")) {
                imgGroupIcon.setImageResource(R.drawable.ic_gec);
            } else if (groupName.equals("MOVIES")) {
                imgGroupIcon.setImageResource(R.drawable.ic_movies);
            } else if (groupName.equals("SPORTS")) {
                imgGroupIcon.setImageResource(R.drawable.ic_sports);
            } else if (groupName.equals("NEWS")) {
                imgGroupIcon.setImageResource(R.drawable.ic_news);
            } else if (groupName.equals("KIDS")) {
                imgGroupIcon.setImageResource(R.drawable.ic_kids);
            } else if (groupName.equals("MUSIC")) {
                imgGroupIcon.setImageResource(R.drawable.ic_music);
            } else if (groupName.equals("YOUTH")) {
                imgGroupIcon.setImageResource(R.drawable.ic_youth);
            } else if (groupName.equals("INFOTAINMENT")) {
                imgGroupIcon.setImageResource(R.drawable.ic_info);
            } else if (groupName.equals("BUSINESS NEWS")) {
                imgGroupIcon.setImageResource(R.drawable.ic_business_news);
            } else if (groupName.equals("ENGLISH ENTERTAINMENT")) {
                imgGroupIcon.setImageResource(R.drawable.ic_eec);
            } else if (groupName.equals("GEC")) {
                imgGroupIcon.setImageResource(R.drawable.ic_gec);
            } else if (groupName.equals("TOP BRANDS")) {
                imgGroupIcon.setImageResource(R.drawable.ic_brand_white);
            } else if (groupName.equals("TOP ADVERTISERS")) {
                imgGroupIcon.setImageResource(R.drawable.ic_advertiser_white);
            } else {
                imgGroupIcon.setImageResource(R.drawable.ic_gec);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String msg = getChild(groupPosition, childPosition);
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.element_favorite_item, null);
            }
            TextView txtChildItem = (TextView) convertView.findViewById(R.id.txt_category);
            txtChildItem.setText(msg);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Holds the fragment directly and builds its results in fields, so that onPostExecute can
     * publish them on the main thread.
     */
    private static class GetFavoritesAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private FavoritesFragment fragment;
        Set<VDFavorite> groupList;
        HashMap<VDFavorite, Set<String>> favoriteDataMap;

        public GetFavoritesAsyncTask(FavoritesFragment fragment) {
            this.fragment = fragment;
            groupList = new HashSet<>();
            favoriteDataMap = new HashMap<>();
        }

        @Override
        protected void onPreExecute() {
            // The dialog is built on the host activity and cannot be cancelled, so it blocks
            // input until onPostExecute (or onStop) dismisses it.
            progressDialog = new ProgressDialog(fragment.activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The database is opened with the application context, while the user name is read
            // from shared preferences through the activity; a missing name reads as "".
            FavoritesDataSource mFavoritesDataSource = new FavoritesDataSource(fragment.activity.getApplicationContext());
            mFavoritesDataSource.open();
            List<Favorites> favorites = mFavoritesDataSource.getFavoriteGroups(BARCSharedPrefs.getInstance(fragment.activity).getString("user_name", ""));
            // Example: rows (NEWS, A, priority 2), (MOVIES, B, 1) and (NEWS, C, 2) give groupList
            // {NEWS, MOVIES} and a map of NEWS to {A, C} and MOVIES to {B}; a repeated category
            // within a group is stored once. HashSet.add and HashMap.put keep the first equal key,
            // so the first row seen for a group supplies its priority.
            for (Favorites f : favorites) {
                VDFavorite vdFavorite = new VDFavorite(f);
                groupList.add(vdFavorite);
                if (favoriteDataMap.containsKey(vdFavorite)) {
                    // Already exist, update it.
                    favoriteDataMap.get(vdFavorite).add(f.getCategory());
                } else {
                    // create new.
                    Set<String> category = new HashSet<>();
                    category.add(f.getCategory());
                    favoriteDataMap.put(vdFavorite, category);
                }
            }
            mFavoritesDataSource.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            List<VDFavorite> sortedGroup = new ArrayList<VDFavorite>();
            sortedGroup.addAll(groupList);
            // Groups sort by ascending priority, so in the example MOVIES (1) comes before NEWS
            // (2). Groups with equal priority have no defined order, because their input comes
            // from a HashSet.
            Collections.sort(sortedGroup, new Comparator<VDFavorite>() {
                @Override
                public int compare(final VDFavorite object1, final VDFavorite object2) {
                    return object1.favorite.getPriority() - object2.favorite.getPriority();
                }
            });
            // With no groups, the "no favourites" text is shown in place of the list.
            if (!sortedGroup.isEmpty()) {
                fragment.mTxtNoFav.setVisibility(View.GONE);
                fragment.mLstFavorites.setVisibility(View.VISIBLE);
            } else {
                fragment.mTxtNoFav.setVisibility(View.VISIBLE);
                fragment.mLstFavorites.setVisibility(View.GONE);
            }
            fragment.mFavoritesExpandableAdapter.setDataSources(sortedGroup, favoriteDataMap);
            // Every group is expanded after each load, and the group click listener keeps groups
            // from collapsing.
            for (int i = 0; i < fragment.mFavoritesExpandableAdapter.getGroupCount(); i++) {
                fragment.mLstFavorites.expandGroup(i);
            }
        }
    }

}
