/*
 * Shows a searchable, single-choice list of channels and opens a graph screen for the one picked.
 * Each time the fragment becomes visible, GetChannelAsyncTask merges the locally stored channels
 * with a list fetched over the network, sorts them by name and hands them to ChannelAdapter.
 * Typing in the search box runs the adapter's ChannelFilter, which keeps the picked row's position
 * in step with the filtered, re-sorted rows. The chart button, only once a row is picked, starts
 * UpdateChannelAsyncTask, which rewrites the local table with that channel and launches
 * GraphActivity with its name. Both tasks share one static progress dialog, and onPause dismisses
 * it and cancels both tasks.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.ChannelDataSource;
import in.co.fenrilor.fenrilor.models.Channel;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPageFragment extends BaseFragment implements BaseContainerFragment.FragmentInterface {

    private static final int MAX_GRAPH_COUNT = 1;
    /**
     * Static so the static nested task classes can reach it; each task dismisses whatever dialog
     * is still showing before putting up its own, so only one is on screen at a time.
     */
    private static ProgressDialog progressDialog;
    public static final String MYPAGE_FRAGMENT = "MY PAGE";
    public static final String CATEGORY_MYPAGE = "MyPage";
    private static final String TAG = "MyPageFragment";
    /**
     * Both task references are kept only so onPause can cancel whichever is running.
     */
    private GetChannelAsyncTask getChannelAsyncTask;
    private UpdateChannelAsyncTask updateChannelAsyncTask;
    private ChannelAdapter mAdapterChannel;
    private ListView mLstChannels;
    private EditText mEdtChannel;
    private ImageButton mImgBtnChart;

    @Override
    public void onBecameVisible() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        BARCApplication application = (BARCApplication) getActivity().getApplication();
        Crashlytics.log("Screen" + TAG);
        getChannelAsyncTask = new GetChannelAsyncTask(this);
        getChannelAsyncTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if (getChannelAsyncTask != null && !getChannelAsyncTask.isCancelled())
            getChannelAsyncTask.cancel(true);
        if (updateChannelAsyncTask != null && !updateChannelAsyncTask.isCancelled())
            updateChannelAsyncTask.cancel(true);
    }

    /**
     * Static nested class with an explicit fragment reference; the constructor calls
     * fragment.getActivity(), so it must be built while the fragment is attached.
     */
    private static class GetChannelAsyncTask extends AsyncTask<Void, Void, LinkedList<VDChannel>> {
        MyPageFragment fragment;
        SharedPreferences sharedPreferences = null;

        public GetChannelAsyncTask(MyPageFragment fragment) {
            this.fragment = fragment;
            sharedPreferences = BARCSharedPrefs.getInstance(fragment.getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Log.v(getClass().getName(), "Amit My Page Channel onPreExecute ");

        }

        @Override
        protected LinkedList<VDChannel> doInBackground(Void... params) {
            LinkedList<VDChannel> vdChannelList = new LinkedList<VDChannel>();
            ChannelDataSource channelDataSource = new ChannelDataSource(fragment.getActivity());
            channelDataSource.open();

            if (fragment.networkController.isNetworkAvailable()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // If any put fails the exception is only printed, and the request is still
                    // sent with the fields that were set.
                    jsonObject.put("userMasterID", fragment.provider.getMasterId());
                    jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(fragment.getContext()));
                    jsonObject.put("isSubscribedUser", fragment.provider.getSubFeatureShowStatus());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                RequestFuture<JSONArray> future = RequestFuture.newFuture();
                String url = "https://mobileapp.example/AppMobile/api/services" + File.separator
                        + "V3GetMyPageChannels";
                // The future is passed as both success and error listener, so get() returns the
                // array or throws ExecutionException on a failed request.
                JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, jsonObject, future, future);
                fragment.networkController.addRequestToQueue(request, "mypageChannelListRequest");
                try {

                    // If the request fails, the stored channels are shown alone, as offline. If
                    // the thread is interrupted (cancel(true) in onPause), onPostExecute is skipped.
                    JSONArray jsonArray = future.get();
                    channelDataSource.open();
                    Type listType = new TypeToken<List<Channel>>() {
                    }.getType();
                    // The TypeToken keeps the generic element type so Gson builds Channel objects
                    // rather than maps.
                    List<Channel> channelMyPageList = new Gson().fromJson(jsonArray.toString(), listType);

                    List<Channel> channelList;
                    channelList = channelDataSource.getChannels();

                    channelDataSource.close();
                    // Locally stored channels come first and are marked selected
                    for (Channel channel : channelList) {
                        // addFirst reverses the stored order, which does not matter because
                        // onPostExecute sorts by name.
                        vdChannelList.addFirst(new VDChannel(channel, true));
                    }

                    // contains uses VDChannel.equals, which compares only the Channel, so a server
                    // copy of a stored channel is dropped and the stored, selected copy wins.
                    // Example: stored [A], server [A not favourite, B favourite] gives [A
                    // selected, B selected].
                    for (Channel channel : channelMyPageList) {
                        VDChannel vdChannel = new VDChannel(channel, channel.isFavorite());
                        if (!vdChannelList.contains(vdChannel))
                            vdChannelList.add(vdChannel);
                    }

                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    for (Channel channel : channelDataSource.getChannels()) {
                        vdChannelList.addFirst(new VDChannel(channel, true));
                    }
                }
            } else {
                List<Channel> channelList;
                channelList = channelDataSource.getChannels();
                channelDataSource.close();
                for (Channel channel : channelList) {
                    vdChannelList.addFirst(new VDChannel(channel, true));
                }
            }
            channelDataSource.close();


            return vdChannelList;
        }

        @Override
        protected void onPostExecute(final LinkedList<VDChannel> vdChannelList) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Collections.sort(vdChannelList, new Comparator<VDChannel>() {
                @Override
                public int compare(VDChannel lhs, VDChannel rhs) {
                    return lhs.channel.getChannelName().compareTo(rhs.channel.getChannelName());
                }
            });
            // setDataSources then selects the first entry flagged selected in this sorted order.
            fragment.mAdapterChannel.setDataSources(vdChannelList);
        }
    }

    /**
     * Saves the picked channel and opens the graph for it; started only from the chart button
     * after it checks that a row is picked.
     */
    private static class UpdateChannelAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {
        MyPageFragment fragment;

        public UpdateChannelAsyncTask(MyPageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {

            ArrayList<String> channelSelectedList = new ArrayList<>();
            ChannelDataSource channelDataSource = new ChannelDataSource(fragment.getActivity());
            channelDataSource.open();
            channelDataSource.dropTableAndCreate();

            VDChannel vdChannelSelected = fragment.mAdapterChannel.vdChannelFilteredList.get(fragment.mAdapterChannel.selectedPosition);
            vdChannelSelected.channel.setFavorite(true);
            channelDataSource.updateFavChannel(vdChannelSelected.channel);

            channelSelectedList.add(vdChannelSelected.channel.getChannelName());
            channelDataSource.close();
            return channelSelectedList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> channelList) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Intent intent = new Intent(fragment.mActivity, GraphActivity.class);
            intent.putStringArrayListExtra("channel_list", channelList);
            fragment.mActivity.startActivity(intent);
        }
    }

    /**
     * Keeps two lists: vdChannelList is the full set and vdChannelFilteredList is what the rows
     * show. selectedPosition indexes the filtered list, -1 meaning no pick, while selectedChannel
     * remembers the picked item so the position can be found again whenever the rows change.
     */
    private static class ChannelAdapter extends BaseAdapter implements Filterable {
        MyPageFragment fragment;
        List<VDChannel> vdChannelList;
        List<VDChannel> vdChannelFilteredList;
        ChannelFilter channelFilter;
        private VDChannel selectedChannel;
        private int selectedPosition = -1;

        public ChannelAdapter(MyPageFragment fragment) {
            this.fragment = fragment;
            vdChannelList = new ArrayList<>();
            vdChannelFilteredList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return vdChannelFilteredList.size();
        }

        @Override
        public VDChannel getItem(int position) {
            return vdChannelFilteredList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            VDChannel item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.element_mypage_detail, null);
                holder = new ViewHolder();
                holder.txtSubCategory = (TextView) convertView.findViewById(R.id.txt_sub_category);
                holder.chkbxSelected = (RadioButton) convertView.findViewById(R.id.chk_box_select);
                holder.imageView = (ImageView) convertView.findViewById(R.id.img_representation);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The image is hidden on every row.
            holder.imageView.setVisibility(View.GONE);
            holder.chkbxSelected.setChecked((position == selectedPosition));
            holder.chkbxSelected.setTag(position);
            holder.chkbxSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = (Integer) v.getTag();
                    selectedChannel = vdChannelFilteredList.get(selectedPosition);
                    notifyDataSetChanged();
                }
            });
            holder.txtSubCategory.setText(item.channel.getChannelName());

            return convertView;
        }

        public List<VDChannel> getDataSource() {
            // Returns the filtered list object itself, not a copy.
            return vdChannelFilteredList;
        }

        /**
         * Both lists get the same entries. If no entry is flagged selected, the channel already
         * picked stays selected at its place in the new list (-1 if it is not there).
         */
        public void setDataSources(List<VDChannel> dataSources) {
            vdChannelList.clear();
            vdChannelList.addAll(dataSources);
            vdChannelFilteredList.clear();
            vdChannelFilteredList.addAll(vdChannelList);
            // indexOf goes by VDChannel.equals, so the picked channel is found even in a newly
            // built list; with no pick yet, selectedChannel is null and the result is -1.
            selectedPosition = vdChannelFilteredList.indexOf(selectedChannel);
            int position = 0;
            // Example: sorted [A, B selected, C] gives selectedPosition 1 and selectedChannel B,
            // overriding any earlier pick.
            for (VDChannel vdChannel : vdChannelFilteredList) {
                if (vdChannel.selected) {
                    selectedPosition = position;
                    selectedChannel = vdChannel;
                    break;
                }
                position++;
            }
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            if (channelFilter == null) {
                channelFilter = new ChannelFilter();
            }
            return channelFilter;
        }

        private class ChannelFilter extends Filter {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                LinkedList<VDChannel> vdChannelListSearchResult = new LinkedList<>();
                if (constraint != null && constraint.length() != 0) {
                    for (VDChannel vdChannelData : vdChannelList) {
                        if (vdChannelData.channel.getChannelName().toUpperCase().contains(constraint.toString().
                                toUpperCase())) {
                            if (vdChannelData.selected) {
                                vdChannelListSearchResult.addFirst(vdChannelData);
                            } else
                                vdChannelListSearchResult.add(vdChannelData);
                        }
                    }
                    // Keep the current selection if it is still among the matches
                    if (selectedPosition != -1) {
                        // Reads the pick from the rows shown before this search, so
                        // selectedPosition must still index the current filtered list here.
                        selectedChannel = vdChannelFilteredList.get(selectedPosition);
                        if (vdChannelListSearchResult.contains(selectedChannel))
                            selectedPosition = vdChannelListSearchResult.indexOf(selectedChannel);
                        else
                            selectedPosition = -1;
                    }
                } else {
                    // Runs when the text is cleared. The picked channel (kept in selectedChannel on
                    // each pick) is found again in the full list; with no pick it stays -1.
                    if (vdChannelList.contains(selectedChannel)) {
                        selectedPosition = vdChannelList.indexOf(selectedChannel);
                    } else
                        selectedPosition = -1;
                    vdChannelListSearchResult.addAll(vdChannelList);
                }
                results.values = vdChannelListSearchResult;
                results.count = vdChannelListSearchResult.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Replaces the filtered list with the result list built by performFiltering; the
                // full list is untouched, so a cleared search can show every row again.
                vdChannelFilteredList = (List<VDChannel>) results.values;
                Collections.sort(vdChannelFilteredList, new Comparator<VDChannel>() {
                    @Override
                    public int compare(VDChannel lhs, VDChannel rhs) {
                        return lhs.channel.getChannelName().compareTo(rhs.channel.getChannelName());
                    }
                });
                // The sort moves rows, so the kept selection is looked up again in the new order.
                if (selectedPosition != -1)
                    selectedPosition = vdChannelFilteredList.indexOf(selectedChannel);
                ChannelAdapter.this.notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            TextView txtSubCategory;
            RadioButton chkbxSelected;
            ImageView imageView;

        }
    }

    /**
     * The tag representation names this fragment for the container; the argument bundle is empty.
     */
    public static MyPageFragment newInstance() {
        MyPageFragment fragment = new MyPageFragment();
        fragment.setTagRepresentation(MYPAGE_FRAGMENT);
        Bundle intentBundle = new Bundle();
        fragment.setArguments(intentBundle);
        return fragment;
    }

    public MyPageFragment() {
        // Retaining the instance keeps the fragment object, its fields and running task references
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_page, container, false);
        mLstChannels = (ListView) v.findViewById(R.id.lst_channels);
        mAdapterChannel = new ChannelAdapter(this);
        mLstChannels.setAdapter(mAdapterChannel);
        mEdtChannel = (EditText) v.findViewById(R.id.edt_channel);
        mImgBtnChart = (ImageButton) v.findViewById(R.id.img_btn_chart);

        mEdtChannel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change passes the whole current text, so an empty box runs the branch that
                // restores the full list.
                mAdapterChannel.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mImgBtnChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedPosition is -1 both when nothing was picked and when the pick is hidden
                // by the current search.
                if (mAdapterChannel.selectedPosition == -1) {
                    Toast.makeText(getContext(), "Please select minimum one channel.", Toast.LENGTH_SHORT).show();
                    return;
                }

                updateChannelAsyncTask = new UpdateChannelAsyncTask(MyPageFragment.this);
                updateChannelAsyncTask.execute();

            }
        });

        return v;
    }


    /**
     * Pairs a channel with a selected flag. equals and hashCode look only at the channel, so the
     * flag is ignored by contains and indexOf, which is what lets a stored copy and a server copy
     * of one channel count as the same entry.
     */
    private static class VDChannel {
        boolean selected;
        private Channel channel;

        public VDChannel(Channel channel, boolean selected) {
            this.channel = channel;
            this.selected = selected;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VDChannel)) return false;

            VDChannel vdChannel = (VDChannel) o;

            return channel.equals(vdChannel.channel);

        }

        @Override
        public int hashCode() {
            return channel.hashCode();
        }
    }
}
