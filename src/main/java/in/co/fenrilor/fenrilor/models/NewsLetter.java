/*
 * Holds the SQLite schema for the news_letter table and a plain bean for one of its rows; nothing
 * here reads or writes the database.
 */
package in.co.fenrilor.fenrilor.models;

public class NewsLetter {
    public static final String TABLE_NEWSLETTER = "news_letter";


    public static final String COLUMN_ID = "_id";
    /**
     * The heading is stored in a column named group_name, so queries must use this constant rather
     * than a column called heading.
     */
    public static final String COLUMN_HEADING = "group_name";
    public static final String COLUMN_LOCAL_PATH = "local_path";
    /**
     * This column corresponds to the pdfPath field, not to localPath.
     */
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_DISPLAY_ORDER = "display_order";

    /**
     * A plain create table statement, so SQLite raises an error if the table already exists; run
     * it only where the table is absent.
     */
    public static final String TABLE_CREATE =
            "create table " + TABLE_NEWSLETTER + "(" +
                    " " + COLUMN_ID + " integer primary key autoincrement," +
                    " " + COLUMN_HEADING + " text," +
                    " " + COLUMN_LOCAL_PATH + " text," +
                    " " + COLUMN_PATH + " text," +
                    " " + COLUMN_DISPLAY_ORDER + " integer "+
                    ");";

    private long id;
    private String heading;
    private String pdfPath;
    private String localPath;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
    private int displayOrder;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
