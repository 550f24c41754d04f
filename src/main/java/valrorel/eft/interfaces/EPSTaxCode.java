package valrorel.eft.interfaces;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import valrorel.eft.common.EFTLink;

/**
* A class to provide details of tax.
*/
public class EPSTaxCode implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	// The list of tax rates

	private static ArrayList<EPSTaxCode> codeList = new ArrayList<EPSTaxCode>();

	// The letter used in tax calculations

	private char letter;

	// The associated rate

	private BigDecimal rate = new BigDecimal(0).setScale(EFTLink.getMonetaryDP());

	// The associated reference

    private String reference;

	// The tax description

    private String description;

    /**
     * Constructs an EPSTaxCode object with the given letter and rate
     *
     * @param letter the letter
     * @param rate  the rate
     */
    public EPSTaxCode(char letter, BigDecimal rate)
    {
        setLetter(letter);
        setRate(rate);
    }

    /**
     * Constructs an EPSTaxCode object with the given letter
     *
     * @param letter the letter
     */
    public EPSTaxCode(char letter)
    {
        // The rate is copied from the registered code with the same letter at construction time.
        // An unknown letter gives zero, padded to monetary DP. A later add() does not change
        // instances already built.
        setLetter(letter);
        setRate(lookup(letter));
    }

    /**
     * Adds a tax code to the list
     *
     * @param taxCode the tax code
     */
    public static void add(EPSTaxCode taxCode)
    {
        // Removing first keeps at most one registered code per letter; the newest replaces the old
        // one and goes to the end of the list.
        remove(taxCode.letter);
        codeList.add(taxCode);
    }

    /**
     * Remove a tax code from the list
     *
     * @param letter the letter
     */
    private static void remove(char letter)
    {
        // Stopping at the first match relies on add() keeping letters unique.
        for (int i = 0; i < codeList.size(); i++)
        {
            if (codeList.get(i).letter == letter)
            {
                codeList.remove(i);
                break;
            }
        }
    }


    /**
     * Lookup the given letter
     *
     * @param letter the letter
     *
     * @return the associated rate
     */
    private static BigDecimal lookup(char letter)
    {
        for (int i = 0; i < codeList.size(); i++)
        {
            if (codeList.get(i).letter == letter)
            {
                return codeList.get(i).rate;
            }
        }

        return new BigDecimal(0);
    }

    /**
     * Returns the letter
     *
     * @return the letter
     */
    public char getLetter()
    {
        return letter;
    }

    /**
     * Sets the letter
     *
     * @param letter the letter
     */
    public void setLetter(char letter)
    {
        this.letter = letter;
    }

    /**
     * Sets the rate
     *
     * @param rate the rate
     */
    public void setRate(BigDecimal rate)
    {
    	// Rates with at least monetary DP decimals are kept as given, and shorter ones are padded.
    	// For example, with 2 DP, 20 becomes 20.00. A null rate throws NullPointerException.
    	if (rate.scale() >= EFTLink.getMonetaryDP())
    	{
        	this.rate = rate;
    	}
    	else
    	{
    		this.rate = rate.setScale(EFTLink.getMonetaryDP());
    	}
    }

    /**
     * Returns the rate
     *
     * @return the rate
     */
    public BigDecimal getRate()
    {
        return rate;
    }

    /**
     * Returns the reference
     *
     * @return the reference
     */
    public String getReference()
    {
        return reference;
    }

    /**
     * Sets the reference
     *
     * @param reference the reference
     */
    public void setReference(String reference)
    {
        this.reference = reference;
    }

    /**
     * Returns the description
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description
     *
     * @param description the description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Implementation of clone function
     *
     * @return the cloned object
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Shallow copy; the BigDecimal and String fields are shared, which is harmless because
        // both are immutable.
        return (EPSTaxCode)super.clone();
    }

    /**
     * A copy function that catches the clones exception
     *
     * @return the cloned object
     */
    public EPSTaxCode copy()
    {
        try
        {
            return (EPSTaxCode)clone();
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
        // For example, "A/20.00".
        return "" + letter + "/" + rate;
    }
}
