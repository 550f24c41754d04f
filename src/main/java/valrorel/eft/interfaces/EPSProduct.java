package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

/**
 * Product line of an EFT transaction. The fuel, dispensable and blacklist code lists are static,
 * so one setting applies to every instance.
 */
public class EPSProduct implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  private static EPSLogger log = EPSLogger.getEPSLogger(EPSProduct.class);

  /**
   * Each list is null until set, and otherwise is held as ",a,b,c," so a search for ",code," never
   * matches part of a longer code.
   */
  private static String fuelProductCodeList;
  private static String dispensableFuelProductCodeList;
  private static String productCodeBlacklist;

  private String eftCode;
  private String department = null;
  private EPSTaxCode taxCode;
  private BigDecimal quantity;
  private BigDecimal value;
  private BigDecimal originalValue;         // null unless explicitly set
  private BigDecimal unitPrice = new BigDecimal(0).setScale(EFTLink.getMonetaryDP());
  private EPSUnitMeasure unitMeasure;
  private String id;

  private int lineItem;
  private String formattedLineItem;

  private String description;
  private Boolean accepted = null;
  private boolean inPromotion = false;

  @Deprecated
  public EPSProduct(int eftCode, BigDecimal quantity, BigDecimal value)
  {
    this(String.valueOf(eftCode), quantity, value);
  }

  public EPSProduct(String eftCode, BigDecimal quantity, BigDecimal value)
  {
    this(eftCode, quantity, value, new BigDecimal(0), null, null);
  }

  @Deprecated
  public EPSProduct(int eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description)
  {
    this(String.valueOf(eftCode), quantity, value, unitPrice, sku, description);
  }
  
  public EPSProduct(String eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description)
  {
    this(eftCode, quantity, value, unitPrice, sku, description, null);
  }

  @Deprecated
  public EPSProduct(int eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description, EPSTaxCode taxCode)
  {
    this(String.valueOf(eftCode), quantity, value, unitPrice, sku, description, taxCode, null);
  }
  
  public EPSProduct(String eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description, EPSTaxCode taxCode)
  {
    this(eftCode, quantity, value, unitPrice, sku, description, taxCode, null);
  }

  @Deprecated
  public EPSProduct(int eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description, EPSTaxCode taxCode, String department)
  {
    this(String.valueOf(eftCode), quantity, value, unitPrice, sku, description, taxCode, department);
  }
  
  /**
   * Goes through the setters so the same scaling and rounding apply as on later updates. A null
   * quantity or value throws NullPointerException here.
   */
  public EPSProduct(String eftCode, BigDecimal quantity, BigDecimal value, BigDecimal unitPrice, String sku, String description, EPSTaxCode taxCode, String department)
  {
    setEftCode(eftCode);
    setQuantity(quantity);
    setValue(value);
    setUnitPrice(unitPrice);
    setId(sku);
    setDescription(description);
    setTaxCode(taxCode);
    setDepartment(department);
  }
  
  /**
   * Parses and transforms a comma separated list of values to a single string
   * of comma separated values where ranges have been expanded.
   * 
   * @param csvList csv string.
   * @return the extracted comma separated values string.
   */
  public static String parseProductList(String csvList)
  {
    // Null passes through as null, which leaves the matching list unset.
    if (csvList != null)
    {
      // Example: "1..3, 7" becomes ",1,2,3,7,". Range bounds must be integers or
      // NumberFormatException escapes. A range whose start exceeds its end adds nothing.
      csvList = csvList.replaceAll(" ", "");
      String[] products = csvList.split(",");
      // This leading comma, plus the comma added after every entry, gives the bracketed form that
      // isFuel, isDispensableFuel and isBlacklisted search.
      csvList = ",";
      for (int i = 0; i < products.length; i++)
      {
        int ind = products[i].indexOf("..");
        if (ind != -1)
        {
          int start = Integer.parseInt( products[i].substring(0, ind) );
          int end = Integer.parseInt( products[i].substring(ind + 2) );
          for (int j = start; j <= end; j++)
          {
            csvList += j + ",";
          }
        }
        else
        {
          csvList += products[i] + ",";
        }
      }
    }
    return csvList;
  }

  /**
   * Sets the fuel product code list. This list will instruct the application on
   * how to decide weither a product is a fuel or not.
   * When this list is specified, products that have their EFT product code 
   * present in this list will be considered as fuel. In other words the 
   * isFuel() method will return true for these products.
   * It's also possible to define the subset of products that are dispensable,
   * that is with volumetric properties that can be modified.
   * 
   * @param productList csv string. Accepts 1..10 expressions for range.
   */
  public static void setFuelProductCodeList(String productList)
  {
    setFuelProductCodeList(productList, null);
  }
  
  public static void setFuelProductCodeList(String productList, String dispensableProductList)
  {
    fuelProductCodeList = parseProductList(productList);
    if (fuelProductCodeList != null)
    {
      log.info("fuel product codes: " + fuelProductCodeList);

      // When either argument is null the dispensable list is left untouched, so an earlier setting
      // stays in force, including through the one-argument overload.
      if (dispensableProductList != null)
        dispensableFuelProductCodeList = parseProductList(dispensableProductList);

      if (dispensableFuelProductCodeList != null)
        log.info("dispensable fuel product codes: " + dispensableFuelProductCodeList);
    }
  }
  
  /**
   * Sets the product blacklist. This list will instruct the application on
   * how to decide weither a product should be denied or not.
   * When this list is specified, products that have their EFT product code 
   * present in this list will be denied. In other word the 
   * isBlacklisted() method will return true for these products.
   * 
   * @param productList csv string. Accepts 1..10 expressions for range.
   */
  public static void setProductCodeBlacklist(String productList)
  {
    productCodeBlacklist = parseProductList(productList);
    if (productCodeBlacklist != null)
    {
      log.info("product code blacklist: " + productCodeBlacklist);
    }
  }
  
  public static String getProductCodeBlacklist()
  {
    return productCodeBlacklist;
  }

  @Deprecated
  public void setEftCode(int eftCode)
  {
    setEftCode(String.valueOf(eftCode));
  }
  
  public void setEftCode(String eftCode)
  {
    this.eftCode = eftCode;
  }

  @Deprecated
  public int getEftCode()
  {
    // Throws NumberFormatException for a non-numeric code.
    return Integer.parseInt(getEftCodeString());
  }
  
  @Deprecated
  public String getEftCodeString()
  {
    return eftCode;
  }

  public void setDepartment(String department)
  {
    this.department = department;
  }

  public void setDepartment(int department)
  {
    this.department = "" + department;
  }

  public int getDepartment()
  {
    // -1 stands for both an unset and a non-numeric department; getDepartmentId returns the raw
    // text.
    if (department == null)
      return -1;
    
    try
    {
      return Integer.parseInt(department);
    }
    catch (NumberFormatException nfe)
    {
      log.warn("Non-numeric department <" + department + ">");
      return -1;
    }
  }

  public String getDepartmentId()
  {
    return department;
  }

  public void setTaxCode(EPSTaxCode taxCode)
  {
    this.taxCode = taxCode;
  }

  public EPSTaxCode getTaxCode()
  {
    return taxCode;
  }

  public void setQuantity(BigDecimal quantity)
  {
    this.quantity = quantity;
    // Null throws here. More than 3 decimals is rounded half-up, e.g. 1.23456 becomes 1.235. Fewer
    // decimals are kept as given.
    if (quantity.scale() > 3)
    {
      log.warn("EPSProduct rounding quantity " + quantity + " to 3dp");
      this.quantity = quantity.setScale(3, BigDecimal.ROUND_HALF_UP);
    }
  }

  public BigDecimal getQuantity()
  {
    return quantity;
  }

  public void setValue(BigDecimal value)
  {
    try
    {
      // setScale without a rounding mode throws ArithmeticException only when digits would be
      // lost. So exact values are just padded (1.5 to 1.50 at 2dp), and only lossy ones are
      // rounded (1.005 to 1.01). Null throws NullPointerException, which is not caught.
      this.value = value.setScale(EFTLink.getMonetaryDP());
    }
    catch (ArithmeticException e)
    {
      log.warn("EPSProduct rounding value " + value + " to " + EFTLink.getMonetaryDP() + "dp");
      this.value = value.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  public BigDecimal getValue()
  {
    return value;
  }

  public void setOriginalValue(BigDecimal originalValue)
  {
    try
    {
      // Same padding-then-rounding rule as setValue.
      this.originalValue = originalValue.setScale(EFTLink.getMonetaryDP());
    }
    catch (ArithmeticException e)
    {
      log.warn("EPSProduct rounding original value " + originalValue + " to " + EFTLink.getMonetaryDP() + "dp");
      this.originalValue = originalValue.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_HALF_UP);
    }
  }

  public BigDecimal getOriginalValue()
  {
    return originalValue;
  }
  
  public BigDecimal getUnitPrice()
  {
    return unitPrice;
  }

  public void setUnitPrice(BigDecimal unitPrice)
  {
    // Null is stored as is. A scale at or above the monetary precision is kept, so prices finer
    // than the currency unit survive. Smaller scales are padded, which never loses digits.
    if (unitPrice == null)
      this.unitPrice = unitPrice;
    else if (unitPrice.scale() >= EFTLink.getMonetaryDP())
      this.unitPrice = unitPrice;
    else  
      this.unitPrice = unitPrice.setScale(EFTLink.getMonetaryDP());
  }

  public EPSUnitMeasure getUnitMeasure()
  {
    return unitMeasure;
  }

  public void setUnitMeasure(EPSUnitMeasure unitMeasure)
  {
    this.unitMeasure = unitMeasure;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id) 
  {
    this.id = id;
  }

  public int getLineItem()
  {
    return lineItem;
  }


  public String getFormattedLineItem()
  {
    return formattedLineItem;
  }

  /**
   * Sets product line item. It is traditionally represented as a keyword prefix
   * and an integer (ex: "item12"). The method will extract the integer part
   * of the line item and set it to the EPSProduct object.<p>
   * The original string value (ex: "item12") is kept as the formatted line
   * item.
   * 
   * @param lineItem can be alphanumeric identifier (ex: "item12")
   */
  public void setLineItem(String lineItem)
  {
    try
    {
      if (lineItem != null)
      {
        // Example: "item12" gives prefix "item" and line item 12. A string with no trailing digits
        // makes parseInt fail, which resets both fields.
        String prefix = "";
        int digits = 0;
        // look for numeric trailing characters to get integer part
        for (int j = lineItem.length()-1; j >= 0; j--)
        {
          if (!Character.isDigit( lineItem.charAt(j) ))
            break;
          digits++;
          if (digits <= lineItem.length())
            prefix = lineItem.substring(0, lineItem.length()-digits);
        }
        this.lineItem = Integer.parseInt( lineItem.substring(prefix.length()) );
        this.formattedLineItem = lineItem;
      }
      else
      {
        this.lineItem = 0;
        this.formattedLineItem = null;
      }
    }
    catch (Exception e)
    {
      // Any failure leaves line item 0 and no formatted value, the same as a null argument.
      log.error("invalid LineItem <" + lineItem + ">");
      this.lineItem = 0;
      this.formattedLineItem = null;
    }
  }

  public void setLineItem(int lineItem)
  {
    this.lineItem = lineItem;
    // Formatted form for a numeric line item, e.g. 5 becomes "_5".
    this.formattedLineItem = "_" + lineItem;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * accepted is tri-state: until setAccepted is called, isAccepted and isNotAccepted both return
   * false.
   */
  public boolean isAccepted()
  {
    if (accepted != null)
      return accepted.booleanValue();
    else
      return false;
  }

  public boolean isNotAccepted()
  {
    if (accepted != null)
      return !accepted.booleanValue();
    else
      return false;
  }
  
  public void setAccepted(boolean accepted)
  {
    this.accepted = new Boolean(accepted);
  }

  public boolean isInPromotion()
  {
    return inPromotion;
  }

  public void setInPromotion(boolean inPromotion)
  {
    this.inPromotion = inPromotion;
  }

  /**
   * Method determines weither the product is a fuel or not. The methods relies
   * on the content of a list listing the EFT product codes used for all
   * products to be considered as fuel.
   * Set the fuel product code list using the method
   * setFuelProductCodeList(String productList).
   * 
   * @return true is the EPSProduct is a fuel product.
   */
  public boolean isFuel()
  {
    return fuelProductCodeList != null &&
      fuelProductCodeList.indexOf("," + eftCode + ",") != -1;
  }
  
  /**
   * Method determines weither the fuel product has volumetric properties that
   * can be modified.
   * Set the dispensable fuel product code list using the method
   * setFuelProductCodeList(String productList, String dispensableProductList).
   * If this list is not excplicitly specified, then all fuel EFT products can
   * be considered as dispensables.
   * 
   * @return true is the EPSProduct is a dispensable fuel product.
   */
  public boolean isDispensableFuel()
  {
    // A null dispensable list makes every fuel code dispensable.
    return this.isFuel() && 
      (dispensableFuelProductCodeList == null ||
       dispensableFuelProductCodeList.indexOf("," + eftCode + ",") != -1);
  }
  
  /**
   * Method determines weither the product should not be allowed to be purchased
   * at all.
   * Set the product code blacklist using the method
   * setProductCodeBlacklist(String productList).
   * 
   * @return true is the EPSProduct should be in the blacklist.
   */
  public boolean isBlacklisted()
  {
    return productCodeBlacklist != null &&
      productCodeBlacklist.indexOf("," + eftCode + ",") != -1;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Shallow copy; the clone shares field references with the original.
    return (EPSProduct) super.clone();
  }

  public EPSProduct copy()
  {
    try
    {
      return (EPSProduct) clone();
    }
    catch (Exception e)
    {
    }
    // Reached only when cloning fails; the same instance is returned, not a copy.
    return this;
  }

  public String toString()
  {
    String text;
    // Line item 0 counts as unset and is omitted. In the brackets, "A" marks accepted and "P"
    // marks in promotion.
    if (lineItem != 0)
      text = "(" + lineItem + ") ";
    else
      text = "";

    if (inPromotion || isAccepted())
    {
      text += "[";
      
      if (isAccepted())
        text += "A";
      
      if (inPromotion)
        text += "P";

      text += "] ";
    }
    
    text += description + "/" + id + " code:" + eftCode + " " + value;

    if (originalValue != null)
      text += " (" + originalValue + ")";

    // Dispensable fuel quantities are shown in litres.
    if (isDispensableFuel())
      text +=  " (" + quantity + "L @" + unitPrice + ")";
    else
      text +=  " (" + quantity + " @" + unitPrice + ")";

    if (taxCode != null)
      text += " tax:" + taxCode;

    if (unitMeasure != null)
      text += " unit:" + unitMeasure;
      
    return text;
  }
}
