package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

/**
 * A class to provide details of tender
 */
public class EPSTender implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * dpMode values for setValue: STANDARD_DP forces monetary DP, and DYNAMIC_DP keeps the
	 * caller's scale.
	 */
	public static final int STANDARD_DP = 0;
	public static final int DYNAMIC_DP  = 1;
	
	private static EPSLogger log = EPSLogger.getEPSLogger(valrorel.eft.interfaces.EPSTender.class);

	/**
	 * The id of the tender
	 */
	private String id;

	/**
	 * The monetary value of the tender
	 */
    private BigDecimal value;

	/**
	 * The exchange rate for currency conversion
	 */
    private BigDecimal exchangeRate;

	/**
	 * The currency
	 */
    private String currency;

	/**
	 * The line item no
	 */
    private int lineItem;

    /**
     * Constructs an EPSTender object with the given ID, value, currency and exchange rate
     *
     * @param id           the id of the tender
     * @param value        the monetary value
     * @param currency     the currency
     * @param exchangeRate the exchange rate for currency conversion
     *
     */
    public EPSTender(String id, BigDecimal value, String currency, BigDecimal exchangeRate)
    {
        // setValue runs in standard mode, so a null value throws NullPointerException here.
        setId(id);

        setValue(value);

        setCurrency(currency);

        setExchangeRate(exchangeRate);
    }

    /**
     * Constructs an EPSTender object with the given ID, value and currency
     *
     * @param id             the id of the tender
     * @param value          the monetary value
     * @param currency       the currency
     */
    public EPSTender(String id, BigDecimal value, String currency)
    {
        // A null exchange rate means toString() omits the "@rate" part.
        this(id, value, currency, null);
    }

    /**
     * Constructs an EPSTender object with the given ID and value
     *
     * @param id             the id of the tender
     * @param value          the monetary value
     */
    public EPSTender(String id, BigDecimal value)
    {
        this(id, value, null);
    }

    /**
     * Returns the id
     *
     * @return the id
     */

    public String getId()
    {
        return id;
    }

    /**
     * Sets the id of the tender
     *
     * @param id the id of the tender
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Sets the value of the tender
     *
     * @param value the value of the tender
     */
    public void setValue(BigDecimal value)
    {
    	setValue(value, STANDARD_DP);
    }

    /**
     * Any dpMode other than DYNAMIC_DP is treated as standard. Padding is exact; extra digits make
     * setScale throw, and the value is then rounded HALF_UP with a warning. With 2 DP, 1.5 becomes
     * 1.50 and 1.005 becomes 1.01.
     */
    public void setValue(BigDecimal value, int dpMode)
    {
    	if (dpMode == DYNAMIC_DP)
    	{
        	this.value = value;
    	}
    	else
    	{
    		try
    		{
        		this.value = value.setScale(EFTLink.getMonetaryDP());
    		}
    		catch (ArithmeticException e)
    		{
                log.warn("EPSProduct rounding value " + value + " to " + EFTLink.getMonetaryDP() + "dp");
                this.value = value.setScale(EFTLink.getMonetaryDP(), RoundingMode.HALF_UP);
    		}
    	}
    }

    /**
     * Returns the value
     *
     * @return the value
     */
    public BigDecimal getValue()
    {
        return value;
    }

    /**
     * Returns the exchange rate
     *
     * @return the exchange rate
     */
    public BigDecimal getExchangeRate()
    {
        return exchangeRate;
    }

    /**
     * Sets the exchange rate
     *
     * @param exchangeRate the exchange rate
     */
    public void setExchangeRate(BigDecimal exchangeRate)
    {
        this.exchangeRate = exchangeRate;
    }

    /**
     * Returns the currency
     *
     * @return the currency
     */
    public String getCurrency()
    {
        return currency;
    }

    /**
     * Sets the currency
     *
     * @param currency the currency
     */
    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    /**
     * Returns the line item no
     *
     * @return the line item no
     */
    public int getLineItem()
    {
        return lineItem;
    }

    /**
     * Sets the line item no
     *
     * @param lineItemNo the line item no
     */
    public void setLineItem(int lineItemNo)
    {
        lineItem = lineItemNo;
    }

    /**
     * Implementation of clone function
     *
     * @return the cloned object
     *
     * @exception CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Shallow copy; the value, rate, id and currency are immutable types shared with the
        // original.
        return (EPSTender)super.clone();
    }

    /**
     * A copy function that catches the clones exception
     *
     * @return the cloned object
     */
    public EPSTender copy()
    {
        try
        {
            return (EPSTender)clone();
        }
        catch (Exception e)
        {
            return this;
        }
    }

    /**
     * Returns the string representation of the object
     */
    @Override
    public String toString()
    {
        String displayText = "";

        if (id != null)
        {
            displayText = id + " ";
        }

        if (currency != null)
        {
            displayText += currency + " " + value;

            if (exchangeRate != null)
            {
                displayText += "@" + exchangeRate;
            }
        }
        else
        {
            displayText += value;
        }

        return displayText;
    }
}
