package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A donation that is managed by the retailer rather than the acquirer.
 */
public class EPSRetailerManagedDonation extends EPSDonation implements Cloneable, Serializable {

	/**
	 * Changing this makes previously serialized donations fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public EPSRetailerManagedDonation( String description, BigDecimal value, String customerReference, String merchantReference ) {
		super( description, value, customerReference, merchantReference );
	}
    
    public EPSRetailerManagedDonation( String description, BigDecimal value ) {
		super( description, value );
    }
	
	public EPSRetailerManagedDonation( BigDecimal value ) {
		super( value );
	}
	
	@Override
	public boolean isAcquirerManaged() {
		// Always false, whatever the constructor arguments.
		return false;
	}

	/** 
	 * Create a copy of this donation and returns that copy
	 * 
	 * @return a copy of this <code>EPSRetailerManagedDonation</code>
	 * @throws CloneNotSupportedException 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Adds no fields, so nothing is copied beyond what EPSDonation.clone() copies.
		return super.clone();
	}
}
