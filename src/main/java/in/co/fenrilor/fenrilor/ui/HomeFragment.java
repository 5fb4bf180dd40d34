/*
 * Shows the home screen's four buttons. Each one opens a BaseContainerFragment section through the
 * activity's pushFragments under the "Home" tag: channels as 0, programmes as 1, brands as 2 and
 * the personal page as 3. Every button first checks that the weekly data table and the week table
 * both hold rows. If either is empty, a dialog appears instead, and its confirm button moves the
 * activity's tab host to tab 4. The personal page also needs provider.getSubFeatureShowStatus() to
 * be true; otherwise a toast says it is only for subscribed users.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.db.WeekDataSource;
import in.co.fenrilor.fenrilor.db.WeeklyDataDataSource;

import java.lang.reflect.Field;

public class HomeFragment extends BaseFragment implements HomeScreenActivity.FragmentInterface {

    /**
     * Passed as the first argument of every pushFragments call made from this screen.
     */
    public static String HOME_FRAGMENT = "Home";
    public static final String TAG = "HomeFragment";
    Button btnProgrammes;
    Button btnBrands;
    Button btnChannels;
    Button btnMyPage;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
        // The instance is retained across configuration changes; the button views are rebound in
        // each onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isAdded())
            return;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        btnProgrammes = (Button) view.findViewById(R.id.btn_programmes);
        btnBrands = (Button) view.findViewById(R.id.btn_brands);
        btnChannels = (Button) view.findViewById(R.id.btn_channels);
        btnMyPage = (Button) view.findViewById(R.id.btn_mypage);
        // The font is loaded from assets on each view creation, and all four buttons share this
        // one Typeface.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "font/Lato-Regular.ttf");
        btnProgrammes.setTypeface(font);
        btnBrands.setTypeface(font);
        btnChannels.setTypeface(font);
        btnMyPage.setTypeface(font);

        btnChannels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDataAvailability())
                    mActivity.pushFragments(HOME_FRAGMENT, BaseContainerFragment.newInstance(0), true);
            }
        });

        btnProgrammes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDataAvailability())
                    mActivity.pushFragments(HOME_FRAGMENT, BaseContainerFragment.newInstance(1), true);
            }
        });

        btnBrands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkDataAvailability())
                    mActivity.pushFragments(HOME_FRAGMENT, BaseContainerFragment.newInstance(2), true);
            }
        });

        btnMyPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The data check comes first, so with empty tables the dialog shows and the
                // subscription check is never reached.
                if (checkDataAvailability()) {
                    if (provider.getSubFeatureShowStatus())
                        mActivity.pushFragments(HOME_FRAGMENT, BaseContainerFragment.newInstance(3), true);
                    else
                        Toast.makeText(mActivity, "Only for subscribed users." , Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onBecameVisible() {
    }

    /**
     * Opens each data source only long enough to count its rows. It returns true only when both
     * counts are above zero. For example, 120 weekly rows with 0 weeks returns false and shows the
     * dialog.
     */
    private boolean checkDataAvailability() {
        WeeklyDataDataSource dataSource = new WeeklyDataDataSource(getActivity());
        dataSource.open();
        int count = dataSource.getCount();
        dataSource.close();

        WeekDataSource weekDataSource = new WeekDataSource(getActivity());
        weekDataSource.open();
        int weekCount = weekDataSource.getCount();
        weekDataSource.close();

        if (count > 0 && weekCount > 0)
            return true;
        else {
            showDataDownloadDialog();
            return false;
        }
    }

    private void showDataDownloadDialog() {
        // The dialog cannot be cancelled, so it closes only through Cancel, which does nothing
        // else, or the confirm button.
        final AlertDialog.Builder dataDownloadDialog = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setTitle(R.string.dataDownloadTitle)
                .setMessage(getActivity().getResources().getString(R.string.dataDownloadMessage))
                .setNegativeButton(R.string.text_cancel, null)
                .setPositiveButton(R.string.dataDownloadOkay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switches the activity's tab host to index 4 so the user can fetch the
                        // missing data.
                        mActivity.mTabHost.setCurrentTab(4);
                    }
                });
        dataDownloadDialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager field by reflection, so a later
            // getChildFragmentManager creates a new one. A missing field makes the detach throw a
            // RuntimeException.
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs "Screen" joined to TAG with no separator, giving "ScreenHomeFragment".
        Crashlytics.log("Screen" + TAG);
    }
}
