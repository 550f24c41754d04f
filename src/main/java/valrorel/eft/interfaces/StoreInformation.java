/*
 * Holds a store's name, address, phone number and position as plain fields with a getter and
 * setter each and no checks. Serializable with a fixed serialVersionUID. Unset strings are null
 * and unset coordinates are 0.0, so a consumer cannot tell a store at 0,0 from one whose position
 * was never set.
 */
package valrorel.eft.interfaces;

import java.io.Serializable;

/**
 * Details of the store that the POS logs on from.
 */
public class StoreInformation implements Serializable {

    /**
     * Fixed so serialized instances keep matching this class across builds.
     */
    private static final long serialVersionUID = 1L;

    private String storeName;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String phoneNumber;
    /**
     * Stored as float, which holds about seven significant digits: 51.507351 is kept only to
     * roughly 51.50735, an error under a metre at these magnitudes.
     */
    private float latitude;
    private float longitude;

    /**
     * No required fields; every value is filled by setters.
     */
    public StoreInformation() {
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(final String storeName) {
        this.storeName = storeName;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(final String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(final String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(final float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(final float longitude) {
        this.longitude = longitude;
    }
}
