/*
 * Holds one cheque read for a payment as nine strings plus one boolean flag, with a getter and
 * setter per field and no checks on any value. The public copy constructor and copy() both produce
 * a new object holding the same field values, so a caller can change the copy's fields without
 * touching the object it came from. Serializable with a fixed serialVersionUID, so a serialized
 * cheque stays readable after recompiling as long as the fields stay compatible.
 */
package valrorel.eft.interfaces;

import java.io.Serializable;

/**
 * Details of a cheque read for a cheque payment.
 */
public class EPSCheque implements Serializable {

    /**
     * Fixed so serialized instances keep matching this class; change it only when the fields
     * change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private String name;
    private String number;
    private String account;
    private String routing;
    private String idType;
    private String idDetails;
    private String rawData;
    /**
     * Kept as a String like every other field here; no encoding or size rule is applied by this
     * class.
     */
    private String image;
    /**
     * A primitive, so a new cheque starts with false until the setter is called.
     */
    private boolean eccApproved;

    public EPSCheque() {
    }

    /**
     * Field-by-field copy. The strings are immutable, so sharing them leaves the two objects
     * independent; a new field must be added here too or copies will silently drop it.
     */
    public EPSCheque(final EPSCheque other) {
        type = other.type;
        name = other.name;
        number = other.number;
        account = other.account;
        routing = other.routing;
        idType = other.idType;
        idDetails = other.idDetails;
        rawData = other.rawData;
        image = other.image;
        eccApproved = other.eccApproved;
    }

    /**
     * Same as the copy constructor, offered as a method so callers can copy without naming the
     * class.
     */
    public EPSCheque copy() {
        return new EPSCheque(this);
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(final String account) {
        this.account = account;
    }

    public String getRouting() {
        return routing;
    }

    public void setRouting(final String routing) {
        this.routing = routing;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(final String idType) {
        this.idType = idType;
    }

    public String getIdDetails() {
        return idDetails;
    }

    public void setIdDetails(final String idDetails) {
        this.idDetails = idDetails;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(final String rawData) {
        this.rawData = rawData;
    }

    public String getImage() {
        return image;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    public boolean isEccApproved() {
        return eccApproved;
    }

    public void setEccApproved(final boolean eccApproved) {
        this.eccApproved = eccApproved;
    }
}
