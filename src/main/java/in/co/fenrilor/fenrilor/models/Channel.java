package in.co.fenrilor.fenrilor.models;

/**
 * A My Page channel, from the channel table or the server's channel list. Two channels are equal
 * when their names are, so a server entry matches the stored copy of the same channel.
 */
public class Channel {

    private int id;
    private String channelName;
    private boolean favorite;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;

        Channel that = (Channel) o;
        return channelName != null ? channelName.equals(that.channelName) : that.channelName == null;
    }

    @Override
    public int hashCode() {
        return channelName != null ? channelName.hashCode() : 0;
    }
}
