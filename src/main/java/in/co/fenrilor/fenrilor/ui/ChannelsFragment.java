/*
 * Shows the channel categories from the R.array.channels resource as a list of coloured rows with
 * icons. Tapping a row asks the host activity to push a HolderFragment built from the row's
 * position and the "Channels" category onto the home stack. ChannelsAdapter draws each row,
 * choosing its background from the position and its icon from the exact title text.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;

import java.util.Arrays;
import java.util.List;

public class ChannelsFragment extends BaseFragment implements BaseContainerFragment.FragmentInterface {

    private static final String TAG = ChannelsFragment.class.getSimpleName();
    /**
     * CHANNEL_FRAGMENT is this fragment's tag representation; CATEGORY_CHANNEL is passed to
     * HolderFragment with each tapped position.
     */
    public static final String CHANNEL_FRAGMENT = "CHANNELS";
    public static final String CATEGORY_CHANNEL = "Channels";
    private ListView lstChannels;
    private ChannelsAdapter mChannelAdapter;

    public static ChannelsFragment newInstance() {
        ChannelsFragment mChannelFragment = new ChannelsFragment();
        mChannelFragment.setTagRepresentation(CHANNEL_FRAGMENT);
        Bundle mBundle = new Bundle();
        mChannelFragment.setArguments(mBundle);
        return mChannelFragment;
    }

    public ChannelsFragment() {
        // The instance survives configuration changes, but onCreateView still rebuilds the list
        // and adapter each time.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_programmes, null);
        lstChannels = (ListView) mView.findViewById(R.id.lst_programmes);
        // Arrays.asList gives a fixed-size list in resource order, so a row's position is its
        // index in the string array.
        mChannelAdapter = new ChannelsAdapter(getActivity(), Arrays.asList(getResources().getStringArray(R.array.channels)));
        lstChannels.setAdapter(mChannelAdapter);
        lstChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // HolderFragment gets only the index and the category, not the title, so it
                // depends on the same array order.
                mActivity.pushFragments(HomeFragment.HOME_FRAGMENT, HolderFragment.newInstance(position,CATEGORY_CHANNEL), true);
            }
        });
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Crashlytics.log("Screen" + TAG);
    }

    @Override
    public void onBecameVisible() {

    }

    private static class ChannelsAdapter extends BaseAdapter {

        List<String> channelsList;
        Context context;

        public ChannelsAdapter(Context context, List<String> channelsList){
            this.context=context;
            this.channelsList=channelsList;
        }

        @Override
        public int getCount() {
            return channelsList.size();
        }

        @Override
        public String getItem(int position) {
            return channelsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, matching the id passed to onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is overwritten, so a new row is inflated, and the font is loaded from
            // assets, for every call.
            convertView = LayoutInflater.from(context).inflate(R.layout.element_programmes, null);
            RelativeLayout rltRoot = (RelativeLayout) convertView.findViewById(R.id.rlt_root);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
            ImageView imgRepresentation = (ImageView) convertView.findViewById(R.id.img_representation);
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/Lato-Regular.ttf");
            String title = channelsList.get(position);
            txtTitle.setTypeface(typeface);
            txtTitle.setText(title);

            // Background colour cycles through four colours by row
            int pos = position % 4;
            // Example: position 5 gives 5 % 4 = 1, the blue background; position 8 gives 0, red.
            if (pos == 0) {
                rltRoot.setBackgroundResource(R.color.red_b3ed1b24);
            } else if (pos == 1) {
                rltRoot.setBackgroundResource(R.color.blue_b300adef);
            } else if (pos == 2) {
                rltRoot.setBackgroundResource(R.color.yellow_b3fdbe0f);
            } else if (pos == 3) {
                rltRoot.setBackgroundResource(R.color.green_b326b46c);
            }

            // ic_gec is set first as the default, so any title not matched below keeps it.
            // Matching is exact and case-sensitive, so "Movies" would not get ic_movies.
            imgRepresentation.setImageResource(R.drawable.ic_gec);
            if (title.equals("ACROSS GENRES")) {
                imgRepresentation.setImageResource(R.drawable.ic_across_genres);
            } else if (title.equals("REGIONAL")) {
                imgRepresentation.setImageResource(R.drawable.ic_gec);
            } else if (title.equals("MOVIES")) {
                imgRepresentation.setImageResource(R.drawable.ic_movies);
            } else if (title.equals("SPORTS")) {
                imgRepresentation.setImageResource(R.drawable.ic_sports);
            } else if (title.equals("NEWS")) {
                imgRepresentation.setImageResource(R.drawable.ic_news);
            } else if (title.equals("KIDS")) {
                imgRepresentation.setImageResource(R.drawable.ic_kids);
            } else if (title.equals("MUSIC")) {
                imgRepresentation.setImageResource(R.drawable.ic_music);
            } else if (title.equals("YOUTH")) {
                imgRepresentation.setImageResource(R.drawable.ic_youth);
            } else if (title.equals("INFOTAINMENT")) {
                imgRepresentation.setImageResource(R.drawable.ic_info);
            } else if (title.equals("BUSINESS NEWS")) {
                imgRepresentation.setImageResource(R.drawable.ic_business_news);
            } else if (title.equals("GEC")) {
                imgRepresentation.setImageResource(R.drawable.ic_eec);
            } else if (title.equals("LIFESTYLE")) {
                imgRepresentation.setImageResource(R.drawable.ic_lifestyle);
            }
            return convertView;
        }
    }

}
