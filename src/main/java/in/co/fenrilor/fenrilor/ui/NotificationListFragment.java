/*
 * Shows the user's notifications, stored in a local database and refreshed from the server. On
 * view creation, and again on each swipe-to-refresh, it deletes expired rows, sends the newest
 * stored date to the server, saves any returned notifications and then always redraws from the
 * database, not from the response. Offline, an empty reply and a request error all fall back to
 * the stored rows. Tapping a row marks it read both locally and on the server, then pushes a
 * detail view; the activity's unread count is refreshed along the way.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.NotificationDataSource;
import in.co.fenrilor.fenrilor.models.NotificationModel;
import in.co.fenrilor.fenrilor.utils.BooleanTypeAdapter;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListFragment extends BaseFragment {
    public static final String TAG = "Notifications";

    private RecyclerView mNotificationListView ;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mNoDataTxtView ;

    /**
     * The adapter's only data; it is replaced in place by populateFromLocalData so the adapter
     * keeps the same list reference.
     */
    private List<NotificationModel> mData = new ArrayList<>();
    private NotificationListAdapter mAdapter ;
    /**
     * Kept from onAttach; it shadows any activity field of BaseFragment and is used for the unread
     * badge, navigation and inflation.
     */
    private HomeScreenActivity mActivity;

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    public NotificationListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The cast fails with ClassCastException for any host other than HomeScreenActivity; that is
     * caught and logged, and mActivity then stays unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (HomeScreenActivity) context;
            if (mActivity != null) {
                (((HomeScreenActivity) getActivity())).showBackIcon(true);
            } else {
                Crashlytics.log("Notification List Fragment : onAttach - mActivity is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(e.getLocalizedMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNoDataTxtView = (TextView)view.findViewById(R.id.noData);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout) ;
        mNotificationListView = (RecyclerView) view.findViewById(R.id.notificaitonList);

        mNotificationListView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mNotificationListView.setLayoutManager(layoutManager);

        mAdapter = new NotificationListAdapter() ;
        mNotificationListView.setAdapter(mAdapter);

        // Expired rows are removed once per view creation, before the first fetch, so they never
        // reach the list.
        NotificationDataSource dataSource = new NotificationDataSource(getContext()) ;
        dataSource.open();
        dataSource.deleteExpiredNotifications();
        dataSource.close();

        // Each swipe repeats the same fetch; the spinner is cleared by every outcome of
        // getNotificationFromServer.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotificationFromServer();
            }
        });

        getNotificationFromServer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return, so rows marked read while the detail view was open show the read
        // colour.
        mAdapter.notifyDataSetChanged();
    }

    private void getNotificationFromServer() {
        // Shown before any work so every path, including offline, turns it off again.
        mRefreshLayout.setRefreshing(true);
        final NotificationDataSource dataSource = new NotificationDataSource(mActivity) ;
        dataSource.open();
        // Read and closed immediately; the same dataSource object is reopened later by the
        // callbacks, so NotificationDataSource must allow open after close.
        String latestDate   = dataSource.getLatestNotificationDate();
        Log.d(TAG,latestDate) ;
        dataSource.close();
        // Offline shows the stored list with a toast and sends nothing to the server.
        if (!networkController.isNetworkAvailable()) {
            Toast.makeText(getContext(), R.string.msg_no_internet, Toast.LENGTH_LONG).show();
            populateFromLocalData(dataSource);
            mRefreshLayout.setRefreshing(false);
            return;
        }
        String url = "" ;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userMasterID", provider.getMasterId());
            jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getContext()));
            jsonObject.put("strDate", latestDate);
            url  =  "https://api.example/mobile/api/services" + File.separator + "V3GetMyNotificationList";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Volley delivers both callbacks on the main thread, so they may touch the views directly.
        JsonArrayRequest obReq = new JsonArrayRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                mRefreshLayout.setRefreshing(false);
                // An empty array means nothing new to save, so the stored list is shown unchanged.
                if (response.length()>0) {
                    parseNotificationData(response, dataSource);
                }else{
                    populateFromLocalData(dataSource);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRefreshLayout.setRefreshing(false);
                Toast.makeText(mActivity, R.string.notificationError , Toast.LENGTH_LONG).show();
                populateFromLocalData(dataSource);
            }
        });
        networkController.addRequestToQueue(obReq, "notificationListRequest");
    }

    /**
     * Every parsed item is written through createNotification before the list is reloaded, so the
     * screen reflects the database after the insert.
     */
    private void parseNotificationData(JSONArray jsonArray, NotificationDataSource dataSource) {
        dataSource.open();
        GsonBuilder gsonBuilder = new GsonBuilder() ;
        // Registered for Integer.class, so Gson routes boxed Integer values in NotificationModel
        // through BooleanTypeAdapter.
        gsonBuilder.registerTypeAdapter(Integer.class, new BooleanTypeAdapter());
        Gson gson = gsonBuilder.create() ;
        Type listType = new TypeToken<List<NotificationModel>>() {}.getType();
        List<NotificationModel> notificationModels = gson.fromJson(jsonArray.toString(), listType);

        for (NotificationModel mod : notificationModels) {
            dataSource.createNotification(mod);
        }
        dataSource.close();
        populateFromLocalData(dataSource);
    }

    /**
     * Reopens the shared dataSource to read every stored notification; an empty result hides the
     * list and shows the no-data text instead.
     */
    private void populateFromLocalData(NotificationDataSource dataSource) {
        dataSource.open();
        List<NotificationModel> thisList = dataSource.getNotification();
        dataSource.close();

        if (thisList.size() == 0) {
            mNotificationListView.setVisibility(View.GONE);
            mNoDataTxtView.setVisibility(View.VISIBLE);
            dataSource.close();
            return;
        }
        mNotificationListView.setVisibility(View.VISIBLE);
        mNoDataTxtView.setVisibility(View.GONE);
        dataSource.close();
        // Cleared and refilled rather than reassigned, because the adapter reads mData directly.
        mData.clear();
        mData.addAll(thisList);
        mAdapter.notifyDataSetChanged();
        // Refreshes the activity's unread badge after the rows are reloaded from the database.
        mActivity.showUnreadNotificationCount() ;
    }

    /**
     * Inner, not static: it reads the fragment's mData, mActivity and resources.
     */
    private class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NotificationViewHolder(
                    LayoutInflater.from(mActivity)
                            .inflate(R.layout.notification_row_view, parent, false));
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            holder.bind(mData.get(position)) ;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            private ImageView notificationType ;
            private TextView notificationContent ;
            private TextView notificationHead;
            private TextView notificationTime ;

            public NotificationViewHolder(final View itemView) {
                super(itemView);
                notificationContent = (TextView)itemView.findViewById(R.id.notificationContent) ;
                notificationTime    = (TextView) itemView.findViewById(R.id.notificationDate);
                notificationType    = (ImageView) itemView.findViewById(R.id.logo);

                // Uses getAdapterPosition at click time so the row's current position is used even
                // after the list has been refreshed.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationDataSource dataSource = new NotificationDataSource(getContext());
                        dataSource.open() ;
                        // The local read flag is set before the server call, so the badge refresh
                        // in updateNotificationReadStatusOnServer already counts this row as read.
                        dataSource.setReadStatusForId(mData.get(getAdapterPosition()).getNotificationID());
                        dataSource.close();
                        updateNotificationReadStatusOnServer(mData.get(getAdapterPosition()).getNotificationID());
                        // Builds the detail view from the in-memory model, which still holds the
                        // read state from before this click.
                        NotificationView notificationView = NotificationView.newInstance(mData.get(getAdapterPosition()));
                        mActivity.pushFragments(MoreFragment.MORE_FRAGMENT, notificationView, true);
                    }
                });
            }

            public void bind(NotificationModel model) {
                // Type 1 uses the text icon, 2 the image icon, and any other value, such as 3 or
                // 0, the survey icon.
                long type   = model.getNotificationTypeID() ;

                String head = getResources().getString(type == 1 ? R.string.textNotification
                        : (type == 2 ? R.string.imageNotification : R.string.surveyNotificaiton)) ;

                int iconId  =  type == 1 ? R.drawable.ic_notification :  (type == 2 ? R.drawable.ic_image : R.drawable.ic_survey) ;

                notificationContent.setText(model.getNotificationText());
                notificationTime.setText(model.getNotificationCreatedOn());

                // Read rows are drawn in gray and unread rows in white.
                if (model.isRead()) {
                    notificationContent.setTextColor(getResources().getColor(R.color.gray_525252));
                } else {
                    notificationContent.setTextColor(getResources().getColor(android.R.color.white));
                }
                notificationType.setImageResource(iconId);
            }
        }
    }

    /**
     * Fire-and-forget: the reply is only logged, errors are ignored, and the local read flag is
     * not rolled back on failure.
     */
    private void updateNotificationReadStatusOnServer (long notificationID) {
        mActivity.showUnreadNotificationCount();
        String url = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userMasterID", provider.getMasterId());
            jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(getContext()));
            jsonObject.put("notificationID", notificationID);
            url  =  "https://api.example/mobile/api/services" + File.separator + "V3UpdateUserNotificationIsRead";
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest obReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        }, new Response.ErrorListener() {
            // Errors are deliberately left without handling; the row stays read locally.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        networkController.addRequestToQueue(obReq, "notificationReadRequest");
    }
}
