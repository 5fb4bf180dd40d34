/*
 * Plain holder for one office's location name, address text, phone and mobile numbers, map
 * coordinates and display order, read and written only through its getters and setters. It does
 * not override equals or hashCode, so two objects carrying the same office compare unequal.
 */
package in.co.fenrilor.fenrilor.models;

/**
 * One office address from the contact_us table or the server's m_addressDetailList. The fields
 * carry the same names as the table's columns.
 */
public class ContactUs {

    private String location;
    private String addressText;
    private String phoneNumber;
    private String mobileNumber;
    /**
     * Latitude and longitude are 0.0 until set, so an entry that was never filled in holds the
     * point 0,0 rather than "no position".
     */
    private double latitude;
    private double longitude;
    /**
     * Stays 0 when never set, and nothing here keeps orders unique, so two entries can share the
     * same value.
     */
    private int displayOrder;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddressText() {
        return addressText;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
}
