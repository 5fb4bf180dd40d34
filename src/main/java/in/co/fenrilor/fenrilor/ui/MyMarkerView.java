package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.models.ChannelGraphData;

/**
 * Chart marker that shows the value of the highlighted entry.
 */
public class MyMarkerView extends MarkerView {

    private TextView tvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Candle entries show only the high, with 0 decimals and thousands separators.
        if (e instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) e;
            tvContent.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {

            // Every other entry must carry ChannelGraphData as its data. Otherwise the cast fails,
            // or getTime() throws on null.
            ChannelGraphData channelGraphData = (ChannelGraphData) e.getData();

            // Shows only the text before the first space. With no space, the whole string is used.
            String[] time = channelGraphData.getTime().split(" ");

            // The int cast truncates the rating. For example, 12.9 is shown as 12.
            tvContent.setText(channelGraphData.getProgrameName() + "- (" + time[0] + ", " + (int)channelGraphData.getRatings_000() + ")");
        }
    }

    @Override
    public int getXOffset(float xpos) {
        // this will center the marker-view horizontally
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }
}
