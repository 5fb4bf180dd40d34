/*
 * Base for the report screens. On creation it takes the host as HomeScreenActivity and asks the
 * application's provider to fill the two @Inject fields, which subclasses then use.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Inject;

public class BaseFragment extends Fragment {

    private String tagRepresentation;

    HomeScreenActivity mActivity;
    @Inject
    SharedPreferenceProvider provider;

    @Inject
    NetworkController networkController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException under any other host. The injection that follows
        // reads the application from mActivity, so mActivity must be set first.
        mActivity = ((HomeScreenActivity) getActivity());
        ((BARCApplication) mActivity.getApplication()).getProvider().inject(this);
    }

    public String getTagRepresentation() {
        return tagRepresentation;
    }

    public void setTagRepresentation(String tagRepresentation) {
        this.tagRepresentation = tagRepresentation;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Empty hook; BrandsFragment overrides it to clean up its files.
     */
    public void onBackPressed() {
    }
}
