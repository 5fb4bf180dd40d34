package in.co.fenrilor.fenrilor.models;

/**
 * One point of the My Page graph: a channel's programme and rating in one half-hour slot, where
 * time is the slot text such as "06:30 - 07:00".
 */
public class ChannelGraphData {

    private String channelName;
    private String programeName;
    private String time;
    private float ratings_000;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getProgrameName() {
        return programeName;
    }

    public void setProgrameName(String programeName) {
        this.programeName = programeName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public float getRatings_000() {
        return ratings_000;
    }

    public void setRatings_000(float ratings_000) {
        this.ratings_000 = ratings_000;
    }
}
