/*
 * Shows a fixed list of brand categories read from a string-array resource, one coloured row with
 * an icon per entry. Tapping a row pushes a HolderFragment, given the row position and the
 * "Brands" category, onto the home fragment's stack through the hosting activity. The week-change
 * and visibility callbacks do nothing here, so the list never reloads after the view is built.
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
import in.co.fenrilor.fenrilor.models.Week;

import java.util.Arrays;
import java.util.List;

public class NewBrandsFragment extends BaseFragment implements BaseContainerFragment.FragmentInterface {

    public static final String NEW_BRANDS_FRAGMENT = "BRANDS";
    public static final String CATEGORY_BRAND = "Brands";
    private static final String TAG = "NewBrandsFragment";
    private ListView lstBrands;
    private NewBrandsAdapter mNewBrandAdapter;

    /**
     * The tag representation names this fragment for the container; the argument bundle is empty.
     */
    public static NewBrandsFragment newInstance() {
        NewBrandsFragment fragment = new NewBrandsFragment();
        fragment.setTagRepresentation(NEW_BRANDS_FRAGMENT);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onWeekChange(Week selectedWeek) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_programmes, null);
        lstBrands = (ListView) v.findViewById(R.id.lst_programmes);
        // Arrays.asList gives a fixed-size list backed by the resource array, and the row order
        // follows the array.
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.brands));
        mNewBrandAdapter = new NewBrandsAdapter(getActivity(), list);
        lstBrands.setAdapter(mNewBrandAdapter);
        lstBrands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the row position and category are passed, so HolderFragment has to map the
                // position back to the same brands array order.
                mActivity.pushFragments(HomeFragment.HOME_FRAGMENT, HolderFragment.newInstance(position, NewBrandsFragment.CATEGORY_BRAND), true);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs the screen name to Crashlytics once the activity has been created.
        Crashlytics.log("Screen" + TAG);
    }

    @Override
    public void onBecameVisible() {

    }

    public NewBrandsFragment() {
        // Retaining the instance keeps this fragment object across configuration changes.
        setRetainInstance(true);
    }

    private static class NewBrandsAdapter extends BaseAdapter {

        Context context;
        List<String> brandsList;

        public NewBrandsAdapter(Context context, List<String> list) {
            this.context = context;
            this.brandsList = list;
        }


        @Override
        public int getCount() {
            return brandsList.size();
        }

        @Override
        public String getItem(int position) {
            return brandsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            v = LayoutInflater.from(context).inflate(R.layout.element_programmes, null);
            RelativeLayout rltRootTitle = (RelativeLayout) v.findViewById(R.id.rlt_root);
            TextView txtTitle = (TextView) v.findViewById(R.id.txt_title);
            ImageView imgRepresentation = (ImageView) v.findViewById(R.id.img_representation);
            Typeface font = Typeface.createFromAsset(context.getAssets(), "font/Lato-Regular.ttf");
            String brand = brandsList.get(position);
            txtTitle.setTypeface(font);
            txtTitle.setText(brand);
            // Rows cycle through four background colours
            int p = position % 4;
            if (p == 0) {
                rltRootTitle.setBackgroundResource(R.color.red_b3ed1b24);
            } else if (p == 1) {
                rltRootTitle.setBackgroundResource(R.color.blue_b300adef);
            } else if (p == 2) {
                rltRootTitle.setBackgroundResource(R.color.yellow_b3fdbe0f);
            } else if (p == 3) {
                rltRootTitle.setBackgroundResource(R.color.green_b326b46c);
            }

            // Every row starts with the default icon, and only titles exactly equal, case
            // included, to the two names below get their own icon.
            imgRepresentation.setImageResource(R.drawable.ic_gec);

            if (brand.equals("TOP BRANDS")) {
                imgRepresentation.setImageResource(R.drawable.ic_brand_white);
            } else if (brand.equals("TOP ADVERTISERS")) {
                imgRepresentation.setImageResource(R.drawable.ic_advertiser_white);
            }

            return v;
        }
    }
}
