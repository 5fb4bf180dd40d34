/*
 * Builds a ViewPager whose pages are plain centred TextViews, one per entry of the tour_pages
 * string array, created and removed by an inline PagerAdapter as the user swipes. A single done
 * button starts the login screen and closes the tour.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.R;

/**
 * The one-time tour that the splash screen opens: a few swipeable pages of text, and a button that
 * goes on to the login screen.
 */
public class ViewPagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        // The page count is the array length; an empty array shows no pages, but the done button
        // still works.
        final String[] pages = getResources().getStringArray(R.array.tour_pages);
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager_tour);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its view, so a view matches only the TextView that
                // instantiateItem returned for it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new TextView is made each time; the pager keeps only pages near the current
                // one and destroyItem removes the rest, so pages are rebuilt when the user swipes
                // back to them.
                TextView page = new TextView(ViewPagerActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(20);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        findViewById(R.id.btn_tour_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ViewPagerActivity.this, LoginActivity.class));
                // Finishing removes the tour from the back stack, so Back on the login screen does
                // not return to it.
                finish();
            }
        });
    }
}
