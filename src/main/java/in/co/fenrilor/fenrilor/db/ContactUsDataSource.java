/*
 * Keeps location entries (address text, phone numbers, coordinates and a display order) in the
 * contact_us table and returns them sorted by display order. As with the other sources, open must
 * run before any call and close releases the connection. createAddress inserts a row and reads it
 * back through cursorToAddress.
 */
package in.co.fenrilor.fenrilor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import in.co.fenrilor.fenrilor.models.ContactUs;

import java.util.ArrayList;
import java.util.List;

public class ContactUsDataSource {

    private SQLiteDatabase database;
    private BARCSqliteHelper dbHelper;
    /**
     * Listing every column lets cursorToAddress find each one by name.
     */
    private String[] allColumns =
            {"_id","location","addressText","phoneNumber","mobileNumber","latitude","longitude","displayOrder"};

    public ContactUsDataSource(Context context) {
        dbHelper = new BARCSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the stored copy rather than the argument, built from the row found by the generated
     * id.
     */
    public ContactUs createAddress(ContactUs address) {
        ContentValues values = new ContentValues();
        values.put("location", address.getLocation());
        values.put("addressText", address.getAddressText());
        values.put("phoneNumber", address.getPhoneNumber());
        values.put("mobileNumber", address.getMobileNumber());
        values.put("latitude", address.getLatitude());
        values.put("longitude", address.getLongitude());
        values.put("displayOrder", address.getDisplayOrder());

        long insertId = database.insert("contact_us", null, values);
        Cursor cursor =
                database.query("contact_us", allColumns, "_id = "
                        + insertId, null, null, null, null);
        cursor.moveToFirst();
        ContactUs contactUs = cursorToAddress(cursor);
        cursor.close();
        return contactUs;
    }

    /**
     * Does not copy _id, so addresses returned here carry no row id. Coordinates are read as
     * doubles and displayOrder as an int.
     */
    private ContactUs cursorToAddress(Cursor cursor) {
        ContactUs address = new ContactUs();
        address.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        address.setAddressText(cursor.getString(cursor.getColumnIndex("addressText")));
        address.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
        address.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobileNumber")));
        address.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        address.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        address.setDisplayOrder(cursor.getInt(cursor.getColumnIndex("displayOrder")));

        return address;
    }

    /**
     * Sorted by displayOrder ascending, so entries with orders 3, 1, 2 come back as 1, 2, 3. Rows
     * with equal order have no set sequence.
     */
    public List<ContactUs> getAddress() {
        List<ContactUs> addresses = new ArrayList<>();
        Cursor cursor =
                database.query("contact_us", allColumns, null, null,
                        null, null, "displayOrder ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContactUs address = cursorToAddress(cursor);
            addresses.add(address);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return addresses;
    }
    /**
     * Deletes all addresses by dropping and recreating the table with the onCreate schema, so the
     * two definitions must stay identical. DROP without IF EXISTS throws when the table is absent.
     */
    public void dropTableAndCreate(){
        database.execSQL("DROP TABLE contact_us");
        database.execSQL("create table contact_us(" +
                "_id integer primary key autoincrement, " +
                "location text, " +
                "addressText text, " +
                "phoneNumber text, " +
                "mobileNumber text, " +
                "latitude integer, " +
                "longitude integer, " +
                "displayOrder integer " +
                "); ");
    }
}
