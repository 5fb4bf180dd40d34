/*
 * Holds the SQLite schema for the weekly_data table and a bean for one row, which can be a
 * channel, program or brand entry. The literal string NULL marks an absent program or brand.
 * equals and hashCode use that marker to pick the single field that identifies a row, so hashed
 * collections treat rows with the same identifying value as one, whatever their rank, week or
 * ratings.
 */
package in.co.fenrilor.fenrilor.models;

public class WeeklyData {

    /**
     * Rows hold the four-letter text NULL here, not SQL null, when no program applies; the brands
     * column follows the same rule.
     */
    public static final String COLUMN_PROGRAM = "programs";
    public static final String COLUMN_RANK = "rank";
    public static final String COLUMN_CHANNEL_NAME = "channel_name";
    public static final String COLUMN_CHANNEL_TYPE = "channel_type";
    public static final String COLUMN_BRAND = "brands";
    public static final String COLUMN_INSERTION = "insertion";
    public static final String COLUMN_COVERAGE = "coverage";
    public static final String COLUMN_RATING_000 = "rating_000";
    public static final String COLUMN_RATING = "rating";
    public static final String COLUMN_REACH = "reach";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_SUB_CATEGORY = "sub_category";
    public static final String COLUMN_WEEK = "week";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_HEADER = "header";

    public static final String TABLE_WEEKLY_DATA = "weekly_data";


    /**
     * Every value column is text, so ordering by rank or ratings in SQL compares characters and
     * puts 10 before 2. The statement has no if not exists and no unique constraint, so it fails
     * on an existing table and accepts duplicate rows.
     */
    public static final String TABLE_CREATE =
            "create table " + TABLE_WEEKLY_DATA + "(" +
                    " " + COLUMN_ID + " integer primary key autoincrement," +
                    " " + COLUMN_RANK + " text," +
                    " " + COLUMN_CHANNEL_NAME + " text," +
                    " " + COLUMN_PROGRAM + " text," +
                    " " + COLUMN_BRAND + " text," +
                    " " + COLUMN_INSERTION + " text," +
                    " " + COLUMN_COVERAGE + " text," +
                    " " + COLUMN_RATING_000 + " text," +
                    " " + COLUMN_RATING + " text," +
                    " " + COLUMN_REACH + " text," +
                    " " + COLUMN_CATEGORY + " text," +
                    " " + COLUMN_SUB_CATEGORY + " text," +
                    " " + COLUMN_HEADER + " text," +
                    " " + COLUMN_CHANNEL_TYPE + " text," +
                    " " + COLUMN_WEEK + " text " +
                    ");";

    private int id;
    private String rank;
    private String channelname;
    private String programs;
    private String brands;
    private String insertion;
    private String coverage;
    private String ratings000;
    private String rating;
    private String reach;
    private String category;
    private String subCategory;
    private String week;
    private String channeltype;
    private String header;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }

    public String getPrograms() {
        return programs;
    }

    public void setPrograms(String programs) {
        this.programs = programs;
    }

    public String getBrands() {
        return brands;
    }

    public void setBrands(String brands) {
        this.brands = brands;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }

    public String getCoverage() {
        return coverage;
    }

    public void setCoverage(String coverage) {
        this.coverage = coverage;
    }

    public String getRatings000() {
        return ratings000;
    }

    public void setRatings000(String ratings000) {
        this.ratings000 = ratings000;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReach() {
        return reach;
    }

    public void setReach(String reach) {
        this.reach = reach;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getChannelType() {
        return channeltype;
    }

    public void setChannelType(String channelType) {
        this.channeltype = channelType;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeeklyData)) return false;

        // The branch is chosen from this object's fields alone. A channel row has programs and
        // brands both NULL and a non-null channel name; a program row has a real program; a brand
        // row has a real brand and no program. For example, two channel rows named A with
        // different ranks are equal.
        WeeklyData that = (WeeklyData) o;

        // A channel row equals only a channel row, and a brand row only a brand row without a
        // program, so equals is symmetric and agrees with hashCode.
        if ("NULL".equals(programs) && "NULL".equals(brands) && channelname != null)
            return "NULL".equals(that.programs) && "NULL".equals(that.brands) && channelname.equals(that.channelname);
        else if (programs != null && !programs.equals("NULL"))
            return programs.equals(that.programs);
        else if (brands != null && !brands.equals("NULL"))
            return brands.equals(that.brands) && (that.programs == null || that.programs.equals("NULL"));
        // Reached when programs and brands are each null or NULL and the channel case did not
        // apply, for example channel A with brands null rather than NULL; such a row equals only
        // itself through the reference check above.
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Channel name counts only when programs and brands are both the literal "NULL", and brands
        // only without a program, which matches the branches of equals.
        result = channelname != null && "NULL".equals(programs) && "NULL".equals(brands) ? channelname.hashCode() : 0;
        // Worked example: a channel row hashes to channelname.hashCode() * 961, since the two
        // later terms add 0.
        result = 31 * result + (programs != null  && !programs.equals("NULL")? programs.hashCode() : 0);
        // A program row hashes to programs.hashCode() * 31 because this term is 0 once a program
        // is present. A brand row with no program hashes to brands.hashCode() alone, because both
        // earlier terms are 0.
        result = 31 * result + (brands != null && !brands.equals("NULL") && (programs == null || programs.equals("NULL")) ? brands.hashCode() : 0);
        // Int arithmetic wraps on overflow, which hashCode allows; equal rows still get equal
        // values because only the fields equals compares feed in.
        return result;
    }
}
