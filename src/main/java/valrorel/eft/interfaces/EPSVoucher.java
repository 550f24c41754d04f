/*
 * Holds one voucher or coupon as three ints, two strings and a BigDecimal value, with a getter and
 * setter per field and no validation. Copies are made only through copy(), because the copy
 * constructor is private. Serializable with a fixed serialVersionUID.
 */
package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A voucher or coupon used as a tender or a discount.
 */
public class EPSVoucher implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The int fields default to 0 and value to null when not set.
     */
    private int type;
    private int entryMode;
    private int count;
    private String code;
    private String description;
    private BigDecimal value;

    public EPSVoucher() {
    }

    /**
     * Leaves entryMode and count at 0 and value null; callers set them afterwards.
     */
    public EPSVoucher(final int type, final String code, final String description) {
        this.type = type;
        this.code = code;
        this.description = description;
    }

    /**
     * Private so copy() is the only way to copy. BigDecimal and String are immutable, so sharing
     * the references keeps the copy independent; a new field must also be copied here.
     */
    private EPSVoucher(final EPSVoucher other) {
        type = other.type;
        entryMode = other.entryMode;
        count = other.count;
        code = other.code;
        description = other.description;
        value = other.value;
    }

    public EPSVoucher copy() {
        return new EPSVoucher(this);
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(final int entryMode) {
        this.entryMode = entryMode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(final BigDecimal value) {
        this.value = value;
    }
}
