/*
 * Shows office addresses in a two-column grid, followed by one full-width footer row with contact
 * emails and social links. On each start it fetches the list from the server when the network is
 * up, otherwise it reads the local database. A server reply is parsed with Gson and replaces the
 * stored table, and its two email fields go into shared prefs. The screen is then reloaded from
 * the database, so the list on screen is only ever filled from local storage. The adapter and the
 * span lookup both read the shared mAddresses list, and the map images open geo intents.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.ContactUsDataSource;
import in.co.fenrilor.fenrilor.models.ContactUs;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class ContactUsFragment extends BaseFragment {

    public static String CONTACT_US_FRAGMENT = "Contact Us";
    private static final String TAG = ContactUsFragment.class.getSimpleName();
    private ImageView mImgMap;
    private RecyclerView mAddressList;
    private AddressListAdapter mAdapter;
    /**
     * Shared by the adapter and the span lookup; created in onCreate and changed only by
     * loadDataFromLocal, which clears it and refills it in place so the adapter keeps the same
     * list.
     */
    private List<ContactUs> mAddresses;

    public ContactUsFragment() {
        // A retained instance is reused across configuration changes, so onCreate does not run
        // again and mAddresses keeps its contents.
        setRetainInstance(true);
    }

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static ContactUsFragment newInstance() {
        ContactUsFragment fragment = new ContactUsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        mAddresses = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View parentView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        mImgMap = (ImageView) parentView.findViewById(R.id.img_map);

        mAddressList = (RecyclerView) parentView.findViewById(R.id.addressList);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView

        mAddressList.setHasFixedSize(true);

        // Two spans per row; the lookup below decides how many of them each position uses.
        final GridLayoutManager layoutManager
                = new GridLayoutManager(mActivity, 2);
        // Addresses take one column each; the footer spans the full width
        layoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With no addresses the only item is the footer at position 0, so it takes
                        // the whole row.
                        if (mAddresses.size() == 0) {
                            return 2;
                        }
                        // This must agree with getItemViewType. With 3 addresses, positions 0 and
                        // 1 fill the first row and position 2 takes one span of the second. The
                        // footer at position 3 needs both spans, so it wraps to a row of its own.
                        if (position < mAddresses.size() && mAddresses.size() > 0) {
                            return 1;
                        }
                        return 2;
                    }
                }
        );

        mAddressList.setLayoutManager(layoutManager);
        mImgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double latitude = 19.002076;
                double longitude = 72.842051;

                String label = "Ratings Office";

                // Locale.ENGLISH keeps a dot as the decimal separator, which the geo URI needs.
                // With the values above, %f gives six decimals, e.g.
                // "geo:19.002076,72.842051?q=19.002076,72.842051(Ratings Office)".
                String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                        latitude, longitude, latitude, longitude, label);
                Uri uri = Uri.parse(uriString);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        uri);
                startActivity(intent);
            }
        });

        return parentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is set and the data reloaded on every start, so returning to the screen
        // fetches or reads the addresses again.
        mAdapter = new AddressListAdapter();
        mAddressList.setAdapter(mAdapter);
        populateAddress();
    }

    private void populateAddress() {
        // A reachable network only decides the first source; a failed request still falls back to
        // local data in the error listener.
        if (networkController.isNetworkAvailable()) {
            getAddressFromServer();
        } else {
            loadDataFromLocal();
        }

    }

    private void loadDataFromLocal() {
        // The data source is opened and closed around the single read.
        ContactUsDataSource localDataSource = new ContactUsDataSource(mActivity);
        localDataSource.open();
        List<ContactUs> contactUsList = localDataSource.getAddress();
        localDataSource.close();
        // An empty local result leaves the list already on screen untouched and only shows a
        // toast.
        if (contactUsList.size() > 0) {
            mAddresses.clear();
            mAddresses.addAll(contactUsList);
            mAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.contactUsErr),
                    Toast.LENGTH_SHORT).show();
        }

    }

    private void getAddressFromServer() {
        String baseURL = "https://mobileapp.ratings.example/MobileApp/",
                apiName = "GetContactusDetails";

        // The path is api/services/GetContactusDetails under the base URL; File.separator is "/"
        // on Android, so it joins the last segment like the others.
        String contactUsUrl = baseURL + "api"
                + "/services" + File.separator +
                apiName;
        // Each fetch builds its own queue, and both callbacks stop it once the single request
        // ends.
        final RequestQueue queue = Volley.newRequestQueue(this.getContext());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, contactUsUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        queue.stop();
                        // A null or empty JSON reply stores nothing and loads nothing, so the list
                        // stays as it was, with no fallback to local data.
                        if (response != null && response.length() > 0) {
                            storeNewAddress(response);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // On any Volley error, including the timeout below, the stored addresses
                        // are shown instead.
                        loadDataFromLocal();
                    }
                }
        );

        // A 500000 ms (500 s) timeout with 0 retries means one attempt; a slow server is reported
        // as an error only after that wait.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);

    }

    private void storeNewAddress(JSONObject response) {
        ContactUsDataSource localDataSource = new ContactUsDataSource(mActivity);
        try {
            // TypeToken keeps the generic element type, so Gson builds ContactUs objects rather
            // than maps.
            Type addressType = new TypeToken<List<ContactUs>>(){}.getType();
            Gson gson = new Gson();
            // A missing "m_addressDetailList" key throws here, before the table is dropped, so the
            // stored rows survive.
            List<ContactUs> addresses =  gson.fromJson(
                    response.getJSONArray("m_addressDetailList").toString(), addressType);
            localDataSource.open();
            // The whole table is replaced. If an insert or an email read below throws, the table
            // holds only the rows written so far, and the prefs keep their earlier emails.
            localDataSource.dropTableAndCreate();
            for (ContactUs contactUs: addresses) {
                localDataSource.createAddress(contactUs);
            }

            // Handle remaining json fields
            String emailAddress = response.getString("m_emailAddress");
            // getString throws if either key is missing; the addresses are already written by
            // then.
            String subsEmailAddress = response.getString("m_subscriptionEmailAddress");
            BARCSharedPrefs.getInstance(getContext())
                    .edit().putString("contact_us_email", emailAddress).apply();
            BARCSharedPrefs.getInstance(getContext())
                    .edit().putString("contact_us_sub_email", subsEmailAddress)
                    .apply();
        } catch (Exception e) {
            // Failures are only printed; the fall-through below still refreshes the screen.
            e.printStackTrace();
        } finally {
            localDataSource.close();
        }
        // Runs after success or failure, so the grid always shows what the database holds after
        // the attempt.
        loadDataFromLocal();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).showBackIcon(false);
        Crashlytics.log("Screen" + TAG);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the support Fragment's private child manager field to null by reflection. If
            // the field is absent or inaccessible, the RuntimeException surfaces from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Item count is the address count plus one. Positions below the count are address cards, and
     * the last position is the footer.
     */
    private class AddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_LIST = 0;
        private static final int TYPE_FOOTER = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            // Only the two types from getItemViewType reach the switch, so a holder is always
            // created.
            RecyclerView.ViewHolder holder = null;
            View view;
            switch (viewType) {
                case TYPE_LIST:
                    view = LayoutInflater.from(mActivity)
                            .inflate(R.layout.address_row, parent, false);
                    holder = new ListHolder(view);
                    break;
                case TYPE_FOOTER:
                    view = LayoutInflater.from(mActivity)
                            .inflate(R.layout.contact_us_footer, parent, false);
                    holder = new OtherInfoHolder(view);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Same test as getItemViewType: position equal to the count, or an empty list, is the
            // footer.
            if (mAddresses.size() == 0 || position == mAddresses.size()) {
                OtherInfoHolder hold = (OtherInfoHolder) holder;
                // Reads the emails saved by storeNewAddress; both are empty strings until a fetch
                // has succeeded.
                String contactUsEmail = BARCSharedPrefs.getInstance(ContactUsFragment.this.getContext())
                        .getString("contact_us_email", "");
                String contactUsSubEmail = BARCSharedPrefs.getInstance(ContactUsFragment.this.getContext())
                        .getString("contact_us_sub_email", "");
                hold.txtEmailId.setText(contactUsEmail);
                hold.txtSubscription.setText(contactUsSubEmail);
            } else {
                ContactUs contactUs = mAddresses.get(position);
                ListHolder hold = (ListHolder) holder;
                String location = contactUs.getLocation();
                String address = contactUs.getAddressText();
                String contactNumber = contactUs.getPhoneNumber();
                hold.locationTxt.setText(location);
                hold.addressText.setText(address);
                hold.numberBtn.setText(contactNumber);
            }

        }

        @Override
        public int getItemViewType(int position) {
            if (mAddresses.size() == 0) {
                return TYPE_FOOTER;
            }
            // Example: with 2 addresses, positions 0 and 1 are TYPE_LIST and position 2 is
            // TYPE_FOOTER.
            return (position < mAddresses.size() && mAddresses.size() > 0) ?
                    TYPE_LIST : TYPE_FOOTER;
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the footer, so the count is never zero and the footer shows even with
            // no addresses.
            return mAddresses.size() + 1;
        }

        public class ListHolder extends RecyclerView.ViewHolder {
            TextView addressText;
            TextView locationTxt;
            Button numberBtn;
            ImageView locationMap;

            public ListHolder(View holder) {
                super(holder);

                addressText = (TextView) holder.findViewById(R.id.address);
                locationTxt = (TextView) holder.findViewById(R.id.location);
                numberBtn = (Button) holder.findViewById(R.id.btn_telephone_number);
                locationMap = (ImageView) holder.findViewById(R.id.locationMap);

                locationMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time, so the map opens for the address
                        // currently bound to this row, not the one bound when the listener was
                        // set.
                        final int adapterPosition = getAdapterPosition();
                        ContactUs contactUs = mAddresses.get(adapterPosition);
                        // Each address uses its own stored coordinates, but the same fixed label
                        // as the header map.
                        double latitude = contactUs.getLatitude();
                        double longitude = contactUs.getLongitude();

                        String label = "Ratings Office";

                        String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                                latitude, longitude, latitude, longitude, label);
                        Uri uri = Uri.parse(uriString);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                uri);
                        startActivity(intent);
                    }
                });
            }

        }

        public class OtherInfoHolder extends RecyclerView.ViewHolder {

            private ImageButton imgBtnFacebook;
            private ImageButton imgBtnTwitter;
            private TextView txtEmailId;
            private TextView txtSubscription;


            public OtherInfoHolder(View v) {
                super(v);
                imgBtnFacebook = (ImageButton) v.findViewById(R.id.imgBtn_facebook);
                imgBtnTwitter = (ImageButton) v.findViewById(R.id.imgBtn_twitter);
                txtEmailId = (TextView) v.findViewById(R.id.txt_emailid);
                txtSubscription = (TextView) v.findViewById(R.id.txt_subscription);


                txtEmailId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Addresses the mail to whatever text the footer shows, so it is empty
                        // until the prefs hold an email.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                                txtEmailId.getText().toString(), null));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{txtEmailId.getText()
                                .toString()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        // A chooser is shown so the user picks the mail app each time.
                        startActivity(Intent.createChooser(intent, "Send email..."));
                    }
                });

                txtSubscription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                                txtSubscription.getText().toString(), null));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{txtSubscription.getText()
                                .toString()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        startActivity(Intent.createChooser(intent, "Send email..."));
                    }
                });

                imgBtnFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.facebook.com" +
                                                "/RatingsOffice"));
                        startActivity(intent);
                    }
                });

                imgBtnTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/RatingsOffice"));
                        startActivity(intent);
                    }
                });

            }


        }

    }
}
