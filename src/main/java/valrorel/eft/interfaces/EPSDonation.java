/*
 * Base for a donation attached to a transaction: a description, a monetary value normalised to the
 * configured decimal places, and optional customer and merchant references. Subclasses state
 * whether the acquirer manages the donation. Copies are shallow, and toString joins whichever
 * fields are set.
 */
package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public abstract class EPSDonation
  implements Cloneable, Serializable
{
  private static final long serialVersionUID = 1L;

  private static EPSLogger log = EPSLogger.getEPSLogger(EPSDonation.class);

  /**
   * This default survives only the value-only constructor; the other constructors overwrite it,
   * even with null.
   */
  private String description = "Charity";
  private BigDecimal value;
  private String customerReference;
  private String merchantReference;

  protected EPSDonation(String description,
                        BigDecimal value,
                        String customerReference,
                        String merchantReference)
  {
    setDescription(description);
    setValue(value);
    setCustomerReference(customerReference);
    setMerchantReference(merchantReference);
  }

  /**
   * Both references stay null with this constructor.
   */
  protected EPSDonation(String description,
                        BigDecimal value)
  {
    setDescription(description);
    setValue(value);
  }

  protected EPSDonation(BigDecimal value)
  {
    setValue(value);
  }

  
  public abstract boolean isAcquirerManaged();

  /**
   * Returns the description.
   * @return String
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Sets the description.
   * @param description The description to set
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Returns the value.
   * @return BigDecimal
   */
  public BigDecimal getValue()
  {
    return value;
  }

  /**
   * Sets the value.
   * @param value The value to set
   */
  public void setValue(BigDecimal value)
  {
    // The value must be non-null. Setting the scale without rounding succeeds only when no digits
    // are lost. With 2 dp, 1.5 becomes 1.50, while 1.005 throws and is then rounded half up to
    // 1.01 with a warning.
    try
    {
      this.value = value.setScale(EFTLink.getMonetaryDP());
    }
    catch (ArithmeticException e)
    {
      log.warn("EPSDonatin rounding value " + value + " to " + EFTLink.getMonetaryDP() +"dp");
      this.value = value.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);      
    }
  }

  /**
   * Returns the customerReference.
   * @return String
   */
  public String getCustomerReference()
  {
    return customerReference;
  }

  /**
   * Sets the customerReference.
   * @param customerReference The customerReference to set
   */
  public void setCustomerReference(String customerReference)
  {
    this.customerReference = customerReference;
  }

  /**
   * Returns the merchantReference.
   * @return String
   */
  public String getMerchantReference()
  {
    return merchantReference;
  }

  /**
   * Sets the merchantReference.
   * @param merchantReference The merchantReference to set
   */
  public void setMerchantReference(String merchantReference)
  {
    this.merchantReference = merchantReference;
  }


  public Object clone() throws CloneNotSupportedException
  {
    return super.clone(); // shallow
  }

  /**
   * If cloning throws, this same instance is returned instead of a copy, so the result is not
   * guaranteed to be a separate object.
   */
  public EPSDonation copy()
  {
    try
    {
      return (EPSDonation) clone();
    }
    catch (Exception e)
    {
      return this;
    }
  }

  public String toString()
  {
    String displayText = "";

    if (description != null)
    {
      displayText += description + " ";
    }
    // The value is always included and each part ends with a space. For example, description
    // Charity, value 2.50 and no references give "Charity 2.50 ".
    displayText += value + " ";
    if (customerReference != null)
    {
      displayText += customerReference + " ";
    }
    if (merchantReference != null)
    {
      displayText += merchantReference + " ";
    }
    return displayText;
  }
}
