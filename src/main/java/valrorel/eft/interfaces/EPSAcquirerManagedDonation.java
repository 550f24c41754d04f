/*
 * An EPSDonation variant whose isAcquirerManaged answer is fixed at true; its constructors pass
 * their arguments straight to the parent, and cloning relies on the parent's clone.
 */
package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

public class EPSAcquirerManagedDonation extends EPSDonation implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    public EPSAcquirerManagedDonation(String aDescription, BigDecimal aValue, String aCustomerRef, String aMerchantRef) {
        super(aDescription, aValue, aCustomerRef, aMerchantRef);
    }

    public EPSAcquirerManagedDonation(String aDescription, BigDecimal aValue) {
        super(aDescription, aValue);
    }

    public EPSAcquirerManagedDonation(BigDecimal aValue) {
        super(aValue);
    }
    
    /**
    * Indicates whether the donation is managed by the acquirer
    * @return <code>true</code> always for this type.
    */
    @Override
    public boolean isAcquirerManaged()
    {
        // The result is fixed and does not depend on any value given to the constructor.
        return true;
    }
 
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	// Copying is left entirely to the parent's clone; this override adds no copying of its
    	// own.
    	return super.clone();
    }
}
