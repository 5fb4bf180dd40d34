/*
 * Tabbed container built from a ViewPager backed by HomePagerAdapter and a PagerSlidingTabStrip.
 * Its pages are channels, programmes and new brands, plus MyPage when the preference provider's
 * sub-feature flag is on. The starting tab comes from the "position" argument. On scroll and
 * selection, tab views are restyled and the page shown is told through
 * FragmentInterface.onBecameVisible; every page must implement that interface, since each
 * notification casts the adapter item to it. mSelectedPosition is shared by the page callbacks and
 * the tab styling.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import in.co.fenrilor.fenrilor.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

public class BaseContainerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "BaseContainerFragment";
    public ViewPager mVpgrHolder;
    public HomePagerAdapter mHomePagerAdapter;

    /*
    notifyOnScroll is used to notify the visibility of the first fragment shown in the pager
     */
    private boolean notifyOnScroll = false;

    private int mSelectedPosition;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    public BaseContainerFragment() {
        // Retained across activity recreation, so field values such as mSelectedPosition are kept
        // rather than rebuilt.
        setRetainInstance(true);
    }

    public static BaseContainerFragment newInstance(int parentTabSelectedPosition) {
        BaseContainerFragment fragment = new BaseContainerFragment();
        Bundle args = new Bundle();
        args.putInt("position", parentTabSelectedPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the start position stays 0, the first tab.
        if (this.getArguments() != null)
            mSelectedPosition = this.getArguments().getInt("position");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params from the XML are not applied.
        View view = inflater.inflate(R.layout.fragment_base_container, null);
        mVpgrHolder = (ViewPager) view.findViewById(R.id.vpg_holder);
        // Runs before setViewPager on the strip, because the strip builds its tabs from the
        // pager's adapter.
        initialiseViewPager();

        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setBackgroundResource(android.R.color.white);
        mPagerSlidingTabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_18sp));
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "font/Lato-Regular.ttf");
        mPagerSlidingTabStrip.setTypeface(font, Typeface.NORMAL);
        mPagerSlidingTabStrip.setViewPager(mVpgrHolder);
        // The strip registers itself as the pager's listener and forwards events, so page
        // callbacks reach this fragment through the strip.
        mPagerSlidingTabStrip.setOnPageChangeListener(this);
        mVpgrHolder.setCurrentItem(mSelectedPosition);
        // Styles the tabs for the start position and notifies that page directly, without waiting
        // for a page callback.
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
            // Reflection clears the private mChildFragmentManager of the support Fragment on
            // detach. If that field name is missing from the support library in use, the
            // RuntimeException below is thrown.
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
    public void onAttach(Context context) {
        super.onAttach(context);
        notifyOnScroll = true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the leftmost visible page here, so during a drag this can differ from
        // the tab that ends up selected.
        mSelectedPosition = position;
        if (notifyOnScroll) {
            // For FragmentPagerAdapter, instantiateItem returns the fragment already held by the
            // FragmentManager for that position when there is one.
            FragmentInterface fragmentInterface = (FragmentInterface) mHomePagerAdapter.instantiateItem(mVpgrHolder, position);
            if (fragmentInterface != null) {
                fragmentInterface.onBecameVisible();
            }
            notifyOnScroll = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedPosition = position;
        Log.i(TAG, "count" + mPagerSlidingTabStrip.getChildCount());
        // Child 0 of the strip is its tab container, and each of its children is cast to TextView.
        ViewGroup vg = (ViewGroup) mPagerSlidingTabStrip.getChildAt(0);
        for (int i = 0; i < vg.getChildCount(); i++) {
            TextView tv = (TextView) vg.getChildAt(i);
            // With position 1, the second tab gets the selected background and red text, and every
            // other tab gets the unselected background and black text.
            if (i == position) {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_selected_background));
                tv.setTextColor(getResources().getColor(R.color.red_ed1b24));
            } else {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_unselected_background));
                tv.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
        FragmentInterface fragmentInterface = (FragmentInterface) mHomePagerAdapter.instantiateItem(mVpgrHolder, position);
        if (fragmentInterface != null) {
            fragmentInterface.onBecameVisible();
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {


    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Only stores the value: the pager does not move, and tabs are not restyled until
     * setUpTabStrip runs.
     */
    public void setSelectedPosition(int mSelectedPosition) {
        this.mSelectedPosition = mSelectedPosition;
    }

    private void initialiseViewPager() {
        List<BaseFragment> fragmentList = new Vector<BaseFragment>();
        fragmentList.add(ChannelsFragment.newInstance());
        fragmentList.add(ProgrammesFragment.newInstance());
        fragmentList.add(NewBrandsFragment.newInstance());
        // MyPage is appended only when the flag is on, so the list holds 3 or 4 pages.
        if (provider.getSubFeatureShowStatus()) {
            fragmentList.add(MyPageFragment.newInstance());
        }
        // The child fragment manager keeps the page fragments tied to this fragment rather than to
        // the activity.
        mHomePagerAdapter = new HomePagerAdapter(getChildFragmentManager(), fragmentList);
        mVpgrHolder.setAdapter(mHomePagerAdapter);

    }

    public void setUpTabStrip() {
        ViewGroup vg = (ViewGroup) mPagerSlidingTabStrip.getChildAt(0);
        for (int i = 0; i < vg.getChildCount(); i++) {
            TextView tv = (TextView) vg.getChildAt(i);
            if (i == mSelectedPosition) {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_selected_background));
                tv.setTextColor(getResources().getColor(R.color.red_ed1b24));
            } else {
                tv.setBackground(getResources().getDrawable(R.drawable.tab_unselected_background));
                tv.setTextColor(getResources().getColor(android.R.color.black));
            }
        }

        FragmentInterface fragmentInterface = (FragmentInterface) mHomePagerAdapter.instantiateItem(mVpgrHolder, mSelectedPosition);
        if (fragmentInterface != null) {
            fragmentInterface.onBecameVisible();
        }

    }


    public static class HomePagerAdapter extends FragmentPagerAdapter {
        /**
         * Read for the page count and titles; getItem builds pages from position and does not
         * return these instances.
         */
        List<BaseFragment> fragmentList;

        public HomePagerAdapter(FragmentManager fm, List<BaseFragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public CharSequence getPageTitle(int position) {
           /*
            Return the page title based on position in fragmentList
            */
            return fragmentList.get(position).getTagRepresentation();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 map to fixed pages. Any other position, which can only be 3 when
            // MyPage is in the list, gets MyPage.
            switch (position) {
                case 0: {
                    return ChannelsFragment.newInstance();
                }
                case 1: {
                    return ProgrammesFragment.newInstance();
                }
                case 2: {
                    return NewBrandsFragment.newInstance();
                }
                default:
                    return MyPageFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }


    }

    /**
     * Implemented by each page and called when that page becomes the visible tab.
     */
    public interface FragmentInterface {
        void onBecameVisible();
    }


}
