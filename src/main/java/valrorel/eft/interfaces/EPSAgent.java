package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

/**
 * <code>EPSAgent</code> provides a structure for holding information about
 * an external funds provider. 
 *
 */
public class EPSAgent implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;
	private static EPSLogger log = EPSLogger.getEPSLogger(EPSAgent.class);

	/** The name of the funds provider */
	private String organisation;
	/** Reference to the specific account or agreement the funds are sourced from */
	private String reference;
	/** amount from a specific provider, scaled to the monetary decimal places */
	private BigDecimal value;

	/** No arg constructor */
	public EPSAgent()	{}

	/**
	 * @return Returns the organisation.
	 */
	public String getOrganisation() {
		return organisation;
	}

	/**
	 * @param organisation The organisation to set
	 */
	public EPSAgent setOrganisation(String organisation) {
		this.organisation = organisation;
		// Setters return this so calls can be chained.
		return this;
	}

	/**
	 * @return Returns the reference.
	 */
	public String getReference() {
		return reference;
	}
	/**
	 * @param reference The reference to set for a particular account or agreement with the organisation
	 */
	public EPSAgent setReference(String reference) {
		this.reference = reference;
		return this;
	}
	
	/**
	 * @param value The value to set; rounded if it has more decimal places than allowed
	 */
	public EPSAgent setValue(BigDecimal value) {
		if (value != null) {
			try {
				// setScale without a rounding mode throws ArithmeticException when digits would be
				// lost, so exact values only gain zeros. With 2dp, 1.5 becomes 1.50 silently,
				// while 1.005 logs a warning and rounds half up to 1.01.
				this.value = value.setScale(EFTLink.getMonetaryDP());
			}
			catch (ArithmeticException e) {
				log.warn("EPSTopUpDetail rounding value " + value + " to " + EFTLink.getMonetaryDP() + "dp");
				this.value = value.setScale(EFTLink.getMonetaryDP(),BigDecimal.ROUND_HALF_UP);
			}
		}
		else {
			// Null is stored as null, not rejected.
			this.value = value;
		}
		return this;
	}

	/**
	 * @return Returns the value.
	 */
	public BigDecimal getValue() {
		return value;
	}

	/**
	 * Return a copy of the object
	 * @return EPSAgent 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// A shallow copy is enough because every field is a String or BigDecimal, and both are
		// immutable.
		return (EPSAgent)super.clone();
	}

	/**
	 * Return a copy of the object
	 * @return EPSAgent 
	 */
	public EPSAgent copy()
	{
		try
		{
			return (EPSAgent)clone();
		}
		catch (Exception e)
		{
			return this;
		}
	}

	/**
	 * @return a string representation of the <code>EPSAgent</code> object
	 */
	@Override
	public String toString()
	{
		return "provider:" + organisation
		+ " reference:" + reference
		+ " value:" + value;
	}
}
