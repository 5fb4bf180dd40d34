package in.co.fenrilor.fenrilor.models;

/**
 * One My Page date from the channel_date table or the server's date list. The date is kept as the
 * text the server sent, which the screens hand to new Date(String).
 */
public class ChannelDate {

    private int id;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
