package in.co.fenrilor.fenrilor;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab views on the TabHost instead of the TabWidget, where
 * HomeScreenActivity looks them up; these empty shadows (named in robolectric.properties) let the
 * real TabHost code run, as on a device.
 */
public class RealTabShadows {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
