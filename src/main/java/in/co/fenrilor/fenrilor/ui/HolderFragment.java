/*
 * Shows one top-level category as a row of swipeable sub-category pages under a tab strip.
 * newInstance stores the starting page and category in the arguments, onCreate reads them, and
 * onCreateView builds the pages, binds the tab strip to the pager and opens the stored page. Each
 * page is a GecFragment when language data exists for that sub-category in the activity's selected
 * week, otherwise a ReportFragment. Page callbacks keep mSelectedPosition current, restyle the
 * tabs and call onBecameVisible on the page shown, so every page must implement FragmentInterface.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class HolderFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = "HolderFragment";

    public ViewPager mVpgrHolder;
    /**
     * Index of the page to show. It starts from the arguments and is then updated on every scroll
     * and selection. Because the instance is retained, a rebuilt view reopens the last page rather
     * than the starting one.
     */
    public int mSelectedPosition;
    private String mSelectedCategory;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    /**
     * One-shot flag. While true, the next onPageScrolled call tells the current page it became
     * visible and then clears the flag. newInstance and onAttach both set it.
     */
    public boolean notifyOnScroll = false;
    public HomePagerAdapter mHomePagerAdapter;

    public HolderFragment() {
        // The instance is retained, so onCreate runs only once and a configuration change does not
        // reset mSelectedPosition from the arguments.
        setRetainInstance(true);
    }

    public static HolderFragment newInstance(int position, String category) {
        HolderFragment holderFragment = new HolderFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("subCategory", category);
        holderFragment.setArguments(args);
        holderFragment.notifyOnScroll = true;
        return holderFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSelectedPosition = getArguments().getInt("position");
            mSelectedCategory = getArguments().getString("subCategory");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_container, null);
        mVpgrHolder = (ViewPager) view.findViewById(R.id.vpg_holder);
        // The adapter must be set here, before setViewPager below, which builds one tab per page
        // from the adapter's titles.
        initialiseViewPager();

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setBackgroundResource(android.R.color.white);
        mPagerSlidingTabStrip.setTextColorResource(R.color.red_ed1b24);
        mPagerSlidingTabStrip.setViewPager(mVpgrHolder);
        // Pager events reach this fragment through the strip, which forwards them to this
        // listener.
        mPagerSlidingTabStrip.setOnPageChangeListener(this);
        mPagerSlidingTabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_18sp));
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "font/Lato-Regular.ttf");
        mPagerSlidingTabStrip.setTypeface(font, Typeface.NORMAL);

        mVpgrHolder.setCurrentItem(mSelectedPosition);

        // This must run after setViewPager, because the tab views it styles are created there. It
        // also notifies the starting page that it is visible.
        setUpTabStrip();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).showBackIcon(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to clear the support Fragment's private child manager field, so the
            // next call to getChildFragmentManager builds a new one. If the field is absent, the
            // lookup fails and the detach throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void initialiseViewPager() {
        List<String> subCategories;
        // mSelectedCategory must be non-null, which holds when the fragment is built through
        // newInstance. Any value other than "Programs" or "Brands" falls through to the channel
        // list.
        if (mSelectedCategory.equals("Programs")) {
            subCategories = Arrays.asList(getResources().getStringArray(R.array.programmes));
        } else if (mSelectedCategory.equals("Brands")) {
            subCategories = Arrays.asList(getResources().getStringArray(R.array.brands));
        } else {
            subCategories = Arrays.asList(getResources().getStringArray(R.array.channels));
        }

        // Pages are added in string-array order, and HomePagerAdapter.getItem relies on index i
        // matching sub-category i.
        List<Fragment> fragmentList = new Vector<>();
        for (String item : subCategories) {
            // A data source is opened and closed for each sub-category to ask whether language
            // data exists for it in the week at mWeekList[mSelectedWeek].
            WeeklyDataDataSource dataSource = new WeeklyDataDataSource(mActivity);
            dataSource.open();
            boolean isLanguageAvailable = dataSource.isLanguageAvailableForChannelType(item, mActivity.mWeekList.get(mActivity.mSelectedWeek).getWeek());
            dataSource.close();
            if (isLanguageAvailable) {
                fragmentList.add(GecFragment.newInstance(mSelectedCategory, item));
            } else {
                fragmentList.add(ReportFragment.newInstance(mSelectedCategory, item, "", false));
            }
        }
        mHomePagerAdapter = new HomePagerAdapter(getChildFragmentManager(), fragmentList);
        mVpgrHolder.setAdapter(mHomePagerAdapter);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mSelectedPosition = position;
        if (notifyOnScroll) {
            // instantiateItem returns the page already added at this position or has the adapter
            // create it. The cast fails for a page that does not implement FragmentInterface.
            FragmentInterface fragment = (FragmentInterface) mHomePagerAdapter.instantiateItem(mVpgrHolder, position);
            if (fragment != null) {
                fragment.onBecameVisible();
            }
            notifyOnScroll = false;
        }
    }
    @Override
    public void onPageSelected(int position) {
        mSelectedPosition = position;
        // Child 0 of the strip is the row holding one TextView per tab. The tab at the selected
        // index gets the selected background and red text; every other tab gets the unselected
        // background and black text.
        ViewGroup currentTabView = (ViewGroup) mPagerSlidingTabStrip.getChildAt(0);
        for (int i = 0; i < currentTabView.getChildCount(); i++) {
            TextView tv = (TextView) currentTabView.getChildAt(i);
            if (i == position) {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_selected_background));
                tv.setTextColor(getResources().getColor(R.color.red_ed1b24));
            } else {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_unselected_background));
                tv.setTextColor(getResources().getColor(android.R.color.black));
            }
        }

        FragmentInterface fragment = (FragmentInterface) mHomePagerAdapter.instantiateItem(mVpgrHolder, position);
        if (fragment != null) {
            fragment.onBecameVisible();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        notifyOnScroll = true;
    }

    /**
     * Applies the same styling as onPageSelected, but keyed on mSelectedPosition, then sends the
     * visibility call. It is used when the view is first built.
     */
    public void setUpTabStrip() {
        ViewGroup currentTabView = (ViewGroup) mPagerSlidingTabStrip.getChildAt(0);
        for (int i = 0; i < currentTabView.getChildCount(); i++) {
            TextView tv = (TextView) currentTabView.getChildAt(i);
            if (i == mSelectedPosition) {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_selected_background));
                tv.setTextColor(getResources().getColor(R.color.red_ed1b24));
            } else {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_unselected_background));
                tv.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
        FragmentInterface fragment = (FragmentInterface) mHomePagerAdapter.instantiateItem(mVpgrHolder, mSelectedPosition);
        if (fragment != null) {
            fragment.onBecameVisible();
        }
    }
    public interface FragmentInterface {
        void onBecameVisible();
    }

    /**
     * fragmentList holds one template per page. The templates supply only the page count, the page
     * type and the title; getItem returns a fresh fragment of the same type.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragmentList;

        public HomePagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int i) {
            // Reads the same array initialiseViewPager used, so subCategories.get(i) names
            // template i's sub-category. For example, with category "Brands" and i = 2 it is the
            // third entry of the brands array.
            List<String> subCategories;
            if (mSelectedCategory.equals("Programs")) {
                subCategories = Arrays.asList(getResources().getStringArray(R.array.programmes));
            } else if (mSelectedCategory.equals("Brands")) {
                subCategories = Arrays.asList(getResources().getStringArray(R.array.brands));
            } else {
                subCategories = Arrays.asList(getResources().getStringArray(R.array.channels));
            }

            Fragment fragment = fragmentList.get(i);

            if (fragment instanceof GecFragment) {
                return GecFragment.newInstance(mSelectedCategory, subCategories.get(i));
            } else {
                return ReportFragment.newInstance(mSelectedCategory, subCategories.get(i), "", false);
            }
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            Fragment fragment = fragmentList.get(i);

            if (fragment instanceof GecFragment) {
                return ((GecFragment) fragment).getChannelType();
            } else if (fragment instanceof ReportFragment) {
                return ((ReportFragment) fragment).getChannelType();
            }
            // A page of any other type is titled with its class's simple name.
            return fragment.getClass().getSimpleName();
        }
    }
}
