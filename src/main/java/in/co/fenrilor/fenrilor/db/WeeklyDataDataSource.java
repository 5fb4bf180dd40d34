package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.co.fenrilor.fenrilor.models.WeeklyData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Data Access Object
 */
public class WeeklyDataDataSource {

	// Database fields
	private SQLiteDatabase database;
	private BARCSqliteHelper dbHelper;
	/**
	 * cursorToWeeklyData looks columns up by name, so the order here does not matter. Every name must
	 * still exist in the weekly_data table or the query fails.
	 */
	private String[] allColumns = { "_id",
			"coverage", "brands",
			"category", "channel_name",
			"channel_type", "insertion",
			"programs", "rank",
			"rating", "rating_000",
			"week", "sub_category",
			"header", "reach" };

	/**
	 * Database Object Constructor
	 * @param context
	 */
	public WeeklyDataDataSource(Context context) {
		dbHelper = new BARCSqliteHelper(context);
	}

	/**
	 * Open Database
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Every other method uses database, which stays null until open is called.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Close Database
	 */
	public void close() {
		// Closing the helper closes database too. open must be called again before any further
		// query.
		dbHelper.close();
	}

	/**
	 * Insert data into database
	 * @param data
	 * @return
	 */
	public WeeklyData createWeeklyData(WeeklyData data) {
		ContentValues values = new ContentValues();
		values.put("brands", data.getBrands());
		values.put("category", data.getCategory());
		values.put("channel_name", data.getChannelname());
		values.put("channel_type", data.getChannelType());
		values.put("coverage", data.getCoverage());
		values.put("insertion", data.getInsertion());
		values.put("programs", data.getPrograms());
		values.put("rank", data.getRank());
		values.put("rating", data.getRating());
		values.put("rating_000", data.getRatings000());
		values.put("reach", data.getReach());
		values.put("week", data.getWeek());
		values.put("sub_category", data.getSubCategory());
		values.put("header", data.getHeader());
		// insert returns the new row's _id, or -1 when the insert fails. The row is then read back
		// so the returned object carries the database-assigned _id.
		long insertId = database.insert("weekly_data",
				null, values);
		Cursor cursor = database.query("weekly_data",
				allColumns, "_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		WeeklyData newWeeklyData = cursorToWeeklyData(cursor);
		cursor.close();
		return newWeeklyData;
	}

	/**
	 * Simple insert into db
	 * @param data
	 */
	public void createWeeklyDataSimple(WeeklyData data) {
		ContentValues values = new ContentValues();
		values.put("brands", data.getBrands());
		values.put("category", data.getCategory());
		values.put("channel_name", data.getChannelname());
		values.put("channel_type", data.getChannelType());
		values.put("coverage", data.getCoverage());
		values.put("insertion", data.getInsertion());
		values.put("programs", data.getPrograms());
		values.put("rank", data.getRank());
		values.put("rating", data.getRating());
		values.put("rating_000", data.getRatings000());
		values.put("reach", data.getReach());
		values.put("week", data.getWeek());
		values.put("sub_category", data.getSubCategory());
		values.put("header", data.getHeader());
		// The insert result is discarded, so a failed insert goes unreported here.
		database.insert("weekly_data", null, values);
	}

	/**
	 * Deleting data from db
	 * @param weeklyData
	 */
	public void deleteWeeklyData(WeeklyData weeklyData) {
		// Only the _id of the given object is used. Its other fields do not affect which row is
		// removed.
		long id = weeklyData.getId();
		database.delete("weekly_data",
				"_id = " + id, null);
	}

	/**
	 * Getting all the weekly data from db
	 * @return
	 */
	public List<WeeklyData> getAllWeeklyData() {
		List<WeeklyData> weeklyDatas = new ArrayList<>();

		// There is no filter, so every row in the table is loaded into memory.
		Cursor cursor = database.query("weekly_data",
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatas.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return weeklyDatas;
	}

	/**
	 * Get Common data that is used in diff. reports
	 * @param cursor
	 * @return
	 */
	private WeeklyData cursorToWeeklyData(Cursor cursor) {
		WeeklyData weeklyData = new WeeklyData();
		weeklyData.setId(cursor.getInt(cursor
				.getColumnIndex("_id")));
		weeklyData.setChannelname(cursor.getString(cursor
				.getColumnIndex("channel_name")));
		weeklyData.setBrands(cursor.getString(cursor
				.getColumnIndex("brands")));

		weeklyData.setWeek(cursor.getString(cursor
				.getColumnIndex("week")));
		weeklyData.setChannelType(cursor.getString(cursor
				.getColumnIndex("channel_type")));
		weeklyData.setCategory(cursor.getString(cursor
				.getColumnIndex("category")));
		weeklyData.setInsertion(cursor.getString(cursor
				.getColumnIndex("insertion")));
		weeklyData.setPrograms(cursor.getString(cursor
				.getColumnIndex("programs")));
		weeklyData.setRank(cursor.getString(cursor
				.getColumnIndex("rank")));
		weeklyData.setRating(cursor.getString(cursor
				.getColumnIndex("rating")));
		weeklyData.setRatings000(cursor.getString(cursor
				.getColumnIndex("rating_000")));

		weeklyData.setCoverage(cursor.getString(cursor
				.getColumnIndex("coverage")));
		weeklyData.setSubCategory(cursor.getString(cursor
				.getColumnIndex("sub_category")));
		weeklyData.setHeader(cursor.getString(cursor
				.getColumnIndex("header")));
		weeklyData.setReach(cursor.getString(cursor
				.getColumnIndex("reach")));

		return weeklyData;
	}

	/**
	 * get all programs that belong to specific channel type & week
	 * @param week
	 * @param channelType
	 * @param category
	 * @return
	 */
	public List<WeeklyData> getAllProgramsReportDataByWeekAndChannelType(
			String week, String channelType, String category) {

		List<WeeklyData> weeklyDatasPrograms = new ArrayList<>();
		String whereClause = "";
		String[] whereArgs;
		// The text "NULL" in programs is treated like a SQL NULL. A null or empty category drops
		// the category filter. whereArgs must follow placeholder order: week, category, channel
		// type.
		if (category != null && !category.equals("")) {
			whereClause = "programs IS NOT NULL AND programs != 'NULL'"
					+ " AND week = ? AND category = ?"
					+ " AND channel_type = ?";
			whereArgs = new String[] { week, category, channelType };
		} else {
			whereClause = "programs IS NOT NULL AND programs != 'NULL'"
					+ " AND week = ? AND channel_type = ?";
			whereArgs = new String[] { week, channelType };
		}

		Cursor cursor = database.query("weekly_data",
				allColumns, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatasPrograms.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Collections.sort(weeklyDatasPrograms, new Comparator<WeeklyData>() {
			@Override
			public int compare(WeeklyData lhs, WeeklyData rhs) {
				// Ranks are compared as integers, not as text, so "9" sorts before "10". Every
				// matched row must hold a decimal integer rank, or the sort throws
				// NumberFormatException.
				return Integer.valueOf(lhs.getRank()).compareTo(
						Integer.valueOf(rhs.getRank()));
			}
		});
		return weeklyDatasPrograms;
	}

	/**
	 * get data based on the channel type & week
	 * @param week
	 * @param channelType
	 * @param category
	 * @return
	 */
	public List<WeeklyData> getAllBrandsReportDataByWeekAndChannelType(
			String week, String channelType, String category) {
		List<WeeklyData> weeklyDatasBrands = new ArrayList<>();
		/*
		 * Handles the case of naming difference in different channel type
		 */
		if (channelType.equals("BRANDS")) {
			channelType = "TOP BRANDS";
		} else if (channelType.equals("ADVERTISERS")) {
			channelType = "TOP ADVERTISERS";
		}
		String whereClause = "";
		String[] whereArgs;
		// The text "NULL" in brands is treated like a SQL NULL. A null or empty category drops the
		// category filter, and the arguments follow placeholder order.
		if (category != null && !category.equals("")) {
			whereClause = "brands IS NOT NULL AND brands != 'NULL'"
					+ " AND week = ? AND category = ?"
					+ " AND channel_type = ?";
			whereArgs = new String[] { week, category, channelType };
		} else {
			whereClause = "brands IS NOT NULL AND brands != 'NULL'"
					+ " AND week = ? AND channel_type = ?";
			whereArgs = new String[] { week, channelType };
		}

		Cursor cursor = database.query("weekly_data",
				allColumns, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatasBrands.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Collections.sort(weeklyDatasBrands, new Comparator<WeeklyData>() {
			@Override
			public int compare(WeeklyData lhs, WeeklyData rhs) {
				// Ranks are compared numerically, so "2" comes before "10". A matched row with a
				// non-numeric rank makes the sort throw NumberFormatException.
				return Integer.valueOf(lhs.getRank()).compareTo(
						Integer.valueOf(rhs.getRank()));
			}
		});
		return weeklyDatasBrands;
	}

	/**
	 * get data based on the channel type & week
	 * @param week
	 * @param channelType
	 * @param category
	 * @return
	 */
	public List<WeeklyData> getAllChannelsReportDataByChannelTypeAndWeek(
			String week, String channelType, String category) {
		List<WeeklyData> weeklyDatasChannels = new ArrayList<>();
		String whereClause = "";
		String[] whereArgs;
		if (category != null && !category.equals("")) {
			whereClause = "(programs IS NULL OR programs = 'NULL')"
					+ " AND (brands IS NULL OR brands = 'NULL')"
					+ " AND category = ?"
					+ " AND week = ? AND channel_type = ?";
			whereArgs = new String[] { category, week, channelType };
		} else {
			whereClause = "(programs IS NULL OR programs = 'NULL')"
					+ " AND (brands IS NULL OR brands = 'NULL')"
					+ " AND week = ? AND channel_type = ?";
			whereArgs = new String[] { week, channelType };
		}

		Cursor cursor = database.query("weekly_data",
				allColumns, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			if (weeklyData.getPrograms() == null || weeklyData.getPrograms().equals("NULL")) {
				weeklyDatasChannels.add(weeklyData);
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		Collections.sort(weeklyDatasChannels, new Comparator<WeeklyData>() {
			@Override
			public int compare(WeeklyData lhs, WeeklyData rhs) {
				// Ranks are compared numerically, so "2" comes before "10". A matched row with a
				// non-numeric rank makes the sort throw NumberFormatException.
				return Integer.valueOf(lhs.getRank()).compareTo(
						Integer.valueOf(rhs.getRank()));
			}
		});
		return weeklyDatasChannels;
	}

	/**
	 * get data based on brand data week
	 * @param week
	 * @return
	 */
	public List<WeeklyData> getAllBrandsReportDataByWeek(String week) {
		List<WeeklyData> weeklyDatasBrands = new ArrayList<>();
		// This selects brand rows for one week across all channel types and categories, with no
		// sorting.
		Cursor cursor = database.query("weekly_data",
				allColumns, "brands IS NOT NULL AND brands != 'NULL'"
						+ " AND week = ?", new String[] { week }, null,
				null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatasBrands.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return weeklyDatasBrands;
	}

	/**
	 * get the category/subcategory/language of data present for the specified
	 * channel type and week
	 * @param channelType
	 * @param week
	 * @return
	 */
	public List<String> getSubCategoriesOfProgramsByChannelType(
			String channelType, String week) {
		List<String> weeklyDataSubCategories = new LinkedList<>();
		// The distinct query returns each category once. Rows with a SQL NULL category still add a
		// single null entry to the list.
		Cursor cursor = database.query(true, "weekly_data",
				new String[] { "category" },
				"programs IS NOT NULL AND programs != 'NULL'"
						+ " AND channel_type = ? AND week = ? ",
				new String[] { channelType, week }, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			weeklyDataSubCategories.add(cursor.getString(0));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		// Only GEC results are put in order, using case-sensitive String order, so "Zeta" comes
		// before "alpha", and a null entry last. Other channel types keep the order the query
		// returned.
		if (channelType.equals("GEC")) {
			Collections.sort(weeklyDataSubCategories,
					new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							return lhs == null ? (rhs == null ? 0 : 1) : (rhs == null ? -1 : lhs.compareTo(rhs));
						}
					});
		}
		return weeklyDataSubCategories;
	}

	/**
	 * get the category/subcategory of brands present for the specified channel
	 * type and week
	 *
	 * @param channelType
	 * @param week
	 * @return
	 */
	public List<String> getSubCategoriesOfBrandsByChannelType(
			String channelType, String week) {
		List<String> weeklyDataSubCategories = new LinkedList<>();
		// This is the same short-name mapping as the report query. It must run before the query,
		// and the later "GEC" check sees the mapped value.
		if (channelType.equals("BRANDS")) {
			channelType = "TOP BRANDS";
		} else if (channelType.equals("ADVERTISERS")) {
			channelType = "TOP ADVERTISERS";
		}
		// The distinct query returns each category once. Both SQL NULL and the text "NULL" are
		// excluded from brands and from category.
		Cursor cursor = database.query(true, "weekly_data",
				new String[] { "category" },
				"brands IS NOT NULL AND brands != 'NULL'"
						+ " AND category IS NOT NULL AND category != 'NULL'"
						+ " AND channel_type = ? AND week = ? "
				, new String[] { channelType, week }, null, null, null,
				null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			weeklyDataSubCategories.add(cursor.getString(0));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		// channelType was already mapped above, so "BRANDS" and "ADVERTISERS" never reach this
		// check.
		if (channelType.equals("GEC")) {
			Collections.sort(weeklyDataSubCategories, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
		}
		return weeklyDataSubCategories;
	}

	/**
	 * get the category/subcategory/language of channels present for the
	 * specified channel type and week
	 * @param channelType
	 * @param week
	 * @return
	 */
	public List<String> getSubCategoriesOfChannelsByChannelType(
			String channelType, String week) {
		List<String> weeklyDataSubCategories = new LinkedList<>();
		// The parentheses group each OR, so rows must lack both programs and brands. Each category
		// appears once.
		Cursor cursor = database.query(true, "weekly_data",
				new String[] { "category" },
				"(programs IS NULL OR programs = 'NULL') AND "
						+ "(brands IS NULL OR brands = 'NULL') "
						+ " AND channel_type = ? AND week = ? ",
				new String[] { channelType, week }, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			weeklyDataSubCategories.add(cursor.getString(0));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		// Only REGIONAL results are sorted, using case-sensitive String order, a null category
		// last. Other channel types keep the order the query returned.
		if (channelType.equals("REGIONAL")) {
			Collections.sort(weeklyDataSubCategories,
					new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							return lhs == null ? (rhs == null ? 0 : 1) : (rhs == null ? -1 : lhs.compareTo(rhs));
						}
					});
		}
		return weeklyDataSubCategories;
	}

	/**
	 * get the categories of all brand data
	 * @return
	 */
	public List<String> getSubCategoriesOfBrands() {
		List<String> itemsSubCategory = new ArrayList<>();
		// This query applies no week or channel type filter, so categories from every stored week
		// are returned, each once.
		Cursor cursor = database.query(true, "weekly_data",
				new String[] { "category" },
				"brands IS NOT NULL AND brands != 'NULL'", null, null,
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			itemsSubCategory.add(cursor.getString(0));
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return itemsSubCategory;
	}

	/**
	 * get the last week(currentWeek -1)'s data(refer to channelType) of
	 * programs with specify category
	 * @param currentWeek
	 * @param category
	 * @param channelType
	 * @return
	 */
	public List<WeeklyData> getLastProgramWeekData(String currentWeek,
			String channelType, String category) {
		List<WeeklyData> weeklyDatas = new LinkedList<>();
		// week 1 wraps around to week 52
		String previousWeek = "";
		// The previous week is derived from currentWeek, which must be a decimal integer string or
		// parseInt throws NumberFormatException. Week "15" gives "14", week "1" gives "52", and
		// week "0" gives "-1", which matches no data. The result has no leading zero, so "06"
		// becomes "5", and it only matches rows whose week text is stored unpadded.
		if (Integer.parseInt(currentWeek) - 1 == 0) {
			previousWeek = "52";
		} else {
			previousWeek = String.valueOf(Integer.parseInt(currentWeek) - 1);
		}
		String whereClause = "";
		String[] whereArgs;
		if (category != null && !category.equals("")) {
			whereClause = "programs IS NOT NULL AND programs != 'NULL'"
					+ " AND channel_type = ? AND category = ?"
					+ " AND week = ?";
			whereArgs = new String[] { channelType, category, previousWeek };
		} else {
			whereClause = "programs IS NOT NULL AND programs != 'NULL'"
					+ " AND channel_type = ? AND week = ?";
			whereArgs = new String[] { channelType, previousWeek };
		}
		Cursor cursor = database.query("weekly_data",
				allColumns, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatas.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return weeklyDatas;
	}

	/**
	 * get the last week(currentWeek -1)'s data(refer to channelType) of brands
	 * with specify category
	 * @param currentWeek
	 * @param channelType
	 * @param category
	 * @return
	 */
	public List<WeeklyData> getLastBrandWeekData(String currentWeek,
			String channelType, String category) {
		List<WeeklyData> weeklyDatas = new LinkedList<>();
		// This is the same short-name mapping, applied before channelType is bound into the query.
		if (channelType.equals("BRANDS")) {
			channelType = "TOP BRANDS";
		} else if (channelType.equals("ADVERTISERS")) {
			channelType = "TOP ADVERTISERS";
		}
		// week 1 wraps around to week 52
		String previousWeek = "";
		// The same previous-week rule applies here. "1" gives "52", "15" gives "14", non-numeric
		// input throws, and stored weeks must be unpadded to match the derived text.
		if (Integer.parseInt(currentWeek) - 1 == 0) {
			previousWeek = "52";
		} else {
			previousWeek = String.valueOf(Integer.parseInt(currentWeek) - 1);
		}
		String whereClause = "";
		String[] whereArgs;
		if (category != null && !category.equals("")) {
			whereClause = "brands IS NOT NULL AND brands != 'NULL'"
					+ " AND channel_type = ? AND category = ?"
					+ " AND week = ?";
			whereArgs = new String[] { channelType, category, previousWeek };
		} else {
			whereClause = "brands IS NOT NULL AND brands != 'NULL'"
					+ " AND channel_type = ? AND week = ?";
			whereArgs = new String[] { channelType, previousWeek };
		}
		Cursor cursor = database.query("weekly_data",
				allColumns, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatas.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return weeklyDatas;
	}

	/**
	 * get the last week(currentWeek -1)'s data(refer to channelType) of
	 * channels with specify category
	 * @param currentWeek
	 * @param channelType
	 * @param category
	 * @return
	 */
	public List<WeeklyData> getLastChannelWeekData(String currentWeek,
			String channelType, String category) {
		List<WeeklyData> weeklyDatas = new ArrayList<>();

		// week 1 wraps around to week 52
		String previousWeek = "";
		// The same previous-week rule applies here. "1" gives "52", "15" gives "14", non-numeric
		// input throws, and stored weeks must be unpadded to match the derived text.
		if (Integer.parseInt(currentWeek) - 1 == 0) {
			previousWeek = "52";
		} else {
			previousWeek = String.valueOf(Integer.parseInt(currentWeek) - 1);
		}
		String whereClause = "";
		String[] whereArgs;
		if (category != null && !category.equals("")) {
			whereClause = "(programs IS NULL OR programs = 'NULL')"
					+ " AND (brands IS NULL OR brands = 'NULL')"
					+ " AND channel_type = ? AND category = ?"
					+ " AND week = ?";
			whereArgs = new String[] { channelType, category, previousWeek };
		} else {
			whereClause = "(programs IS NULL OR programs = 'NULL')"
					+ " AND (brands IS NULL OR brands = 'NULL')"
					+ " AND channel_type = ? AND week = ?";
			whereArgs = new String[] { channelType, previousWeek };
		}
		Cursor cursor = database.query("weekly_data",
				allColumns, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WeeklyData weeklyData = cursorToWeeklyData(cursor);
			weeklyDatas.add(weeklyData);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return weeklyDatas;
	}

	/**
	 * Drops the weekly data table and creates it again
	 */
	public void dropTableAndCreate() {
		// DROP TABLE has no IF EXISTS, so this throws SQLException when the table is absent. The
		// new schema must keep every column named in allColumns, because all row queries request
		// them.
		database.execSQL("DROP TABLE weekly_data");
		database.execSQL("create table weekly_data"
				+ "( "
				+ "_id integer primary key autoincrement, "
				+ "rank text, "
				+ "channel_name text, "
				+ "programs text, "
				+ "brands text, "
				+ "insertion text, "
				+ "coverage text, "
				+ "rating_000 text, " + "rating text, " + "reach text, "
				+ "category text, " + "sub_category text, " + "header text, "
				+ "channel_type text, " + "week text " + ");");
	}

	/**
	 * Checks if table is empty
	 * @return
	 */
	public boolean isEmpty() {
		// This loads every row just to test for one. An empty table gives an empty list and true.
		return getAllWeeklyData().isEmpty();
	}

	/**
	 * Checks if Language is available for Top brands
	 * @return
     */
	public Boolean getIsLanguageAvailableForTopBrands() {

		Cursor cursor = database.query(false,
				"weekly_data",
				new String[]{"category"},
				"sub_category ='Top Brands' AND channel_type = 'TOP BRANDS'",
				null, null, null, null, null);
		// An empty result returns false without reading any row.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int count = 0;
			/*
			 * If the count > 0, means the language category is not null or not
			 * empty
			 */
			while (!cursor.isAfterLast()) {
				String category = cursor.getString(cursor
						.getColumnIndex("category"));
				// Only the exact texts "NULL" and "null" are excluded, so "Null" counts as a
				// value. One qualifying row is enough to return true.
				if (category != null && !category.equals("NULL")
						&& !category.equals("null")) {
					count++;
				}
				cursor.moveToNext();
			}
			if (count > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Checks if Language is available for Top Advertisers
	 * @return
     */
	public Boolean getIsLanguageAvailableForTopAdvertisers() {

		Cursor cursor = database.query(
				false,
				"weekly_data",
				new String[]{"category"},
				"sub_category ='Top Brands' AND channel_type = 'TOP ADVERTISERS'",
				null, null, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int count = 0;
			/*
			 * If the count > 0, means the language category is not null or not
			 * empty
			 */
			while (!cursor.isAfterLast()) {
				String category = cursor.getString(cursor
						.getColumnIndex("category"));
				// Only the exact texts "NULL" and "null" are excluded, so "Null" counts as a
				// value. One qualifying row is enough to return true.
				if (category != null && !category.equals("NULL")
						&& !category.equals("null")) {
					count++;
				}
				cursor.moveToNext();
			}
			if (count > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Checks if the data for particular channel type & week is of language or
	 * not
	 * @param channelType
	 * @param week
	 * @return
	 */
	public boolean isLanguageAvailableForChannelType(String channelType,
													 String week) {
		Cursor cursor = database.query(
				false,
				"weekly_data",
				new String[]{"category"},
				"channel_type = ? AND week = ?",
				new String[] { channelType, week },
				null, null, null, null);

		// An empty result for this channel type and week returns false.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int count = 0;
			while (!cursor.isAfterLast()) {
				String category = cursor.getString(cursor
						.getColumnIndex("category"));

				// Rows whose category equals the channel type, ignoring case, do not count. Only
				// the exact texts "NULL" and "null" are excluded, so "Null" would still count. One
				// qualifying row is enough to return true.
				if (category != null && !category.equals("NULL")
						&& !category.equals("null")
						&& !category.equalsIgnoreCase(channelType)) {
					count++;
				}
				cursor.moveToNext();
			}
			if (count > 0) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Return count
	 * @return
     */
	public int getCount() {
		// The count comes from fetching every row. An empty table gives 0.
		String countQuery = "SELECT  * FROM weekly_data";
		Cursor cursor = database.rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		// return count
		return cnt;
	}

}
