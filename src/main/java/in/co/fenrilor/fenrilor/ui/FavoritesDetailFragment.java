/*
 * Lists the user's saved favorites for one category and group name, read from the local favorites
 * database for the email stored under "user_name". A background task loads the rows behind a
 * non-cancelable progress dialog, wraps each as an unselected VDFavorite, and hands them to a
 * ListView adapter. Tapping a row pushes a ReportFragment for that sub-category. A long press asks
 * for confirmation; on yes it deletes the row in a background task and removes it from the adapter
 * at once.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.FavoritesDataSource;
import in.co.fenrilor.fenrilor.models.Favorites;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class FavoritesDetailFragment extends BaseFragment {
    private static final String TAG = FavoritesDetailFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String GROUP_NAME = "group_name";
    private static final String CATEGORY = "category";
    /**
     * Set on every attach, so it holds this instance's current host activity.
     */
    private HomeScreenActivity activity;
    private ListView mLstFavSubCategory;
    private String mCategory;
    private String mGroupName;
    /**
     * Read by the adapter to show or hide the row checkboxes; it defaults to false.
     */
    private boolean inEditMode;
    private FavoriteSubCategoryAdapter mAdapterFavoriteSubCategory;

    public FavoritesDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Values go through the arguments bundle so they are restored if the system recreates the
     * fragment.
     */
    public static FavoritesDetailFragment newInstance(String groupName, String category) {
        FavoritesDetailFragment fragment = new FavoritesDetailFragment();
        Bundle args = new Bundle();
        args.putString(GROUP_NAME, groupName);
        args.putString(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, category and group stay null and are passed to the database query as
        // null.
        if (getArguments() != null) {
            mGroupName = getArguments().getString(GROUP_NAME);
            mCategory = getArguments().getString(CATEGORY);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host from getActivity; the cast throws if the host is not a
        // HomeScreenActivity.
        activity = (HomeScreenActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorites_detail, container, false);

        mLstFavSubCategory = (ListView) view.findViewById(R.id.lst_favorites_subcategory);
        mAdapterFavoriteSubCategory = new FavoriteSubCategoryAdapter(this);
        mLstFavSubCategory.setAdapter(mAdapterFavoriteSubCategory);

        mLstFavSubCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens the report for the tapped row's category, group and sub-category, pushed
                // under the favorites tab key.
                mActivity.pushFragments(FavoritesFragment.FAVORITES_FRAGMENT,
                        ReportFragment.newInstance(
                                mCategory,
                                mGroupName,
                                mAdapterFavoriteSubCategory.getItem(position)
                                        .favorite.getSubCategory(),
                                true), true);
            }
        });

        mLstFavSubCategory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                           long id) {
                // A fresh one-item list is passed because DeleteFavorite removes each item from
                // the list it gets. Handing it the adapter's own list would empty the adapter from
                // a background thread.
                List<VDFavorite> favorites = new ArrayList<VDFavorite>();
                favorites.add(mAdapterFavoriteSubCategory.getDataSource().get(position));
                showDeletionDialog(favorites, position);
                return true;
            }
        });

        return view;
    }

    //To show the deletion dialogue
    private void showDeletionDialog(final List<VDFavorite> deleteList, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Favourites");
        builder.setMessage("Are you sure you want to remove from Favourites?");

        // No is a no-op; the dialog just closes.
        builder.setNegativeButton(R.string.msg_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setPositiveButton(R.string.msg_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String emailId = BARCSharedPrefs
                                .getInstance(getActivity())
                                .getString("user_name", "");
                        // The delete runs in the background while the row is removed right away
                        // using the position captured at long-press time; the UI does not wait for
                        // the database.
                        new DeleteFavorite(getContext(), emailId).execute(deleteList);
                        mAdapterFavoriteSubCategory.getDataSource().remove(pos);
                        mAdapterFavoriteSubCategory.notifyDataSetChanged();
                    }
                });
        builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).showBackIcon(true);
        BARCApplication application = (BARCApplication) getActivity().getApplication();
        Crashlytics.log("Screen" + TAG);

        String emailId = BARCSharedPrefs.
                getInstance(getActivity()).getString("user_name", "");
        // Reloads from the database each time the activity is created, with the current user's
        // email as the filter.
        new GetFavoriteSubCategory(this, emailId).execute();

    }

    private void deleteFavoriteList(List<VDFavorite> favoriteList) {

    }

    /**
     * Keeps a reference to the fragment to reach its activity and its edit-mode flag.
     */
    private class FavoriteSubCategoryAdapter extends BaseAdapter {

        List<VDFavorite> vdFavoriteList;
        FavoritesDetailFragment fragment;

        public FavoriteSubCategoryAdapter(FavoritesDetailFragment fragment) {
            // Empty until GetFavoriteSubCategory delivers its list through setDataSources.
            vdFavoriteList = new ArrayList<>();
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return vdFavoriteList.size();
        }

        @Override
        public VDFavorite getItem(int position) {
            return vdFavoriteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when a row above is removed.
            return position;
        }

        private class ViewHolder {
            TextView txtSubCategory;
            CheckBox chkbxSelected;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final VDFavorite vdFavorite = getItem(position);
            // New views get a tagged ViewHolder; recycled ones reuse the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(fragment.getActivity()).inflate(
                        R.layout.element_favorite_detail, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtSubCategory = (TextView) convertView.findViewById(R.id.txt_sub_category);
            holder.chkbxSelected = (CheckBox) convertView.findViewById(R.id.chk_box_select);
            // The listener is replaced before setChecked below. Restoring the state therefore
            // writes this row's own value back, not into the item the recycled view showed before.
            holder.chkbxSelected
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            vdFavorite.selected = isChecked;
                        }
                    });

            holder.txtSubCategory.setText(vdFavorite.favorite.getSubCategory());
            holder.chkbxSelected.setChecked(vdFavorite.selected);
            // Checkboxes are visible only in edit mode; otherwise they are GONE and take no space.
            if (fragment.inEditMode) {
                holder.chkbxSelected.setVisibility(View.VISIBLE);
            } else {
                holder.chkbxSelected.setVisibility(View.GONE);
            }

            return convertView;
        }

        public List<VDFavorite> getDataSource() {
            return vdFavoriteList;
        }

        /**
         * Refreshes the list, then deletes the given items in the background; that task empties
         * the passed list as it goes.
         */
        public void notifyDataSetChanged(List<VDFavorite> deleted) {
            notifyDataSetChanged();
            String emailId = BARCSharedPrefs
                    .getInstance(getActivity())
                    .getString("user_name", "");
            new DeleteFavorite(fragment.getContext(), emailId).execute(deleted);
        }

        /**
         * The adapter keeps the caller's list by reference rather than copying it.
         */
        public void setDataSources(List<VDFavorite> vdFavoriteList) {
            this.vdFavoriteList = vdFavoriteList;
            notifyDataSetChanged();
        }
    }

    /*
    Removes the given favorites from the local data source
    *
     */

    private static class DeleteFavorite extends AsyncTask<List<VDFavorite>, Void, Void> {
        /**
         * Static nested class, so it holds only this context and email, not the fragment.
         */
        Context context;
        String emailId;

        public DeleteFavorite(Context context, String emailId) {
            this.context = context;
            this.emailId = emailId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(List<VDFavorite>... params) {
            FavoritesDataSource favoritesDataSource = new FavoritesDataSource(context);
            favoritesDataSource.open();
            for (final Iterator<VDFavorite> iter = params[0].iterator(); iter.hasNext();) {
                VDFavorite vdFavorite = iter.next();
                BARCSharedPrefs.getInstance(context).getString(
                        "user_name", "");

                favoritesDataSource.deleteFavorites(
                        vdFavorite.favorite.getCategory(), vdFavorite.favorite.getGroupName(),
                        vdFavorite.favorite.getSubCategory(), emailId);

                iter.remove();
            }
            favoritesDataSource.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Shown once after the loop, even if the list was empty.
            Toast.makeText(context, "Favorites updated...", Toast.LENGTH_SHORT).show();
        }
    }

    private static class GetFavoriteSubCategory
            extends AsyncTask<Void, Void, Void> {
        List<VDFavorite> groupList;
        FavoritesDetailFragment fragment;
        /**
         * Built and shown in onPreExecute, and dismissed in onPostExecute once the rows are ready.
         */
        private ProgressDialog progressDialog;
        String emailId;

        public GetFavoriteSubCategory(FavoritesDetailFragment fragment, String emailId) {
            this.fragment = fragment;
            groupList = new ArrayList<>();
            this.emailId = emailId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage("Loading...");
            // Not cancelable, so the user waits until the query finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the fragment's category and group fields on the background thread; they are
            // set in onCreate before this task starts.
            FavoritesDataSource favoritesDataSource = new FavoritesDataSource(fragment.getActivity());
            List<Favorites> subCategoryList;
            favoritesDataSource.open();
            subCategoryList = favoritesDataSource.getFavoriteByCategoryAndGroupName(
                    fragment.mCategory, fragment.mGroupName, emailId);
            Iterator iterator = subCategoryList.iterator();

            while (iterator.hasNext()) {
                Favorites favorites = (Favorites) iterator.next();
                // Every loaded favorite starts unselected.
                groupList.add(new VDFavorite(favorites, false));
            }
            favoritesDataSource.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Hands the filled list to the adapter on the UI thread, replacing its empty starting
            // list.
            fragment.mAdapterFavoriteSubCategory.setDataSources(groupList);
        }
    }

    /**
     * Pairs a stored favorite with a selection flag that the row checkbox writes and getView reads
     * back.
     */
    private static class VDFavorite {
        Favorites favorite;
        boolean selected;

        public VDFavorite(Favorites favorite, boolean selected) {
            this.favorite = favorite;
            this.selected = selected;
        }
    }
}
