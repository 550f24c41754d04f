package valrorel.eft.interfaces;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class representing the various units of measure.
 */
public class EPSUnitMeasure implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Must be declared before the constants, because static initialisers run in textual order and
	 * each constructor adds to this list. Declared later, it would still be null and class
	 * initialisation would fail.
	 */
	private static ArrayList<EPSUnitMeasure> objectList = new ArrayList<EPSUnitMeasure>();

    public final static EPSUnitMeasure EACH         = new EPSUnitMeasure("EA");
    public final static EPSUnitMeasure FOOT         = new EPSUnitMeasure("FOT");
    public final static EPSUnitMeasure GALLON_IMP   = new EPSUnitMeasure("GLI");
    public final static EPSUnitMeasure GALLON_US    = new EPSUnitMeasure("GLL");
    public final static EPSUnitMeasure GRAM         = new EPSUnitMeasure("GRM");
    public final static EPSUnitMeasure INCH         = new EPSUnitMeasure("INCH");
    public final static EPSUnitMeasure KILOGRAM     = new EPSUnitMeasure("KGM");
    public final static EPSUnitMeasure POUND        = new EPSUnitMeasure("LBR");
    public final static EPSUnitMeasure METRE        = new EPSUnitMeasure("MTR");
    public final static EPSUnitMeasure CENTIMETRE   = new EPSUnitMeasure("CM");
    public final static EPSUnitMeasure LITRE        = new EPSUnitMeasure("LTR");
    public final static EPSUnitMeasure CENTILITRE   = new EPSUnitMeasure("CL");

	/**
	 * The units of measure text string
	 */
    private String text;

    /**
     * Constructs an EPSUnitMeasure object with the given text
     *
     * @param text the units of measure
     */
    private EPSUnitMeasure(String text)
    {
        // The constructor is private, so the lookup set is fixed to the constants below.
        this.text = text;

        objectList.add(this);
    }

    /**
     * Returns the string representation of the object
     */
    @Override
    public String toString()
    {
        return getText();
    }

    /**
     * Returns the text
     *
     * @return the text
     */

    public String getText()
    {
        return text;
    }

    /**
     * Compare the objects text with another
     *
     * @param unitOfMeasure the unit of measure to compare with
     *
     * @return whether they are equal
     */
    public boolean equals(EPSUnitMeasure unitOfMeasure)
    {
        // Case-insensitive. This overloads rather than overrides equals(Object), so collections
        // still compare by identity. A null argument throws NullPointerException.
        return text.equalsIgnoreCase(unitOfMeasure.text);
    }

    /**
     * Lookup a unit of measure
     *
     * @param text the text
     *
     * @return the object
     */
    public static EPSUnitMeasure lookup(String text)
    {
        // Case-insensitive linear search that returns null for unknown text. Null text throws
        // NullPointerException.
        EPSUnitMeasure result = null;

        for (int i = 0; i < objectList.size(); i++)
        {
            if (text.equalsIgnoreCase((objectList.get(i)).text))
            {
                result = objectList.get(i);
                break;
            }
        }

        return result;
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
        // A clone is not added to objectList, so lookup never returns it and == against a constant
        // fails, though equals(EPSUnitMeasure) still matches.
        return (EPSUnitMeasure)super.clone();
    }
}
