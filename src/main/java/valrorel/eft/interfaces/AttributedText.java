/*
 * Pairs a line of text with optional formatting attribute names, taken from the string constants
 * such as bold, barcode kinds, alignment and receipt copy. A null attribute array means none; the
 * getter turns that into an empty array. Cloning copies the attribute array so copies can be
 * changed independently, and toString prefixes the attributes in braces.
 */
package valrorel.eft.interfaces;

import java.io.Serializable;

public class AttributedText implements Serializable, Cloneable {

	public static final String BOLD = "Bold";
	public static final String BARCODE = "Barcode";
	public static final String BARCODE_128 = "Barcode128";
	public static final String BARCODE_EAN13 = "BarcodeEAN13";
	public static final String BARCODE_EAN8 = "BarcodeEAN8";
	public static final String BARCODE_ITF = "BarcodeITF";
	public static final String DOUBLE_HEIGHT = "DoubleHeight";
	public static final String DOUBLE_WIDTH = "DoubleWidth";
	public static final String CENTRE = "Centre";
	public static final String RIGHT = "Right";
	public static final String SPLIT = "Split";
	public static final String JOURNAL = "Journal";
	public static final String MERCHANT = "Merchant";
	public static final String PAPER_CUT = "PaperCut";
	public static final String FISCAL = "Fiscal";
	
	public static final String SPLIT_MARKER = "^";
	
	private static final long serialVersionUID = 1L;
	
	private String 		text;
	private String[]		attributes;
	
	public AttributedText(String text) {
		this.text = text;
		// Null stands for no attributes; getAttributes reports it as an empty array.
		this.attributes = null;
	}
	
	public AttributedText(String text, String attribute) {
		this.text = text;
		attributes = new String[] { attribute };
	}
	
	public AttributedText(String text, String[] attributes) {
		this.text = text;
		// The caller's array is kept as given, so later changes to it show through this object.
		this.attributes = attributes;
	}
	
	// gettors
	public String getText() {
		return text;
	}
	
	public String[] getAttributes() {
		if (attributes == null) {
			// A new empty array each call lets callers loop without a null check; a non-null array
			// is returned directly, not copied.
			return new String[0];
		} else {
			return attributes;
		}
	}
	
	// settors
	public void setText(String text) {
		this.text = text;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	// generic methods
	public Object clone()
		throws CloneNotSupportedException 
	{
		AttributedText newObj;	// the clone that we're creating
			
		// first make a shallow copy of the fields 
		newObj = (AttributedText) super.clone();
			
		// now make a deep copy of non-primitive fields
		if (attributes != null) {
			// A fresh array keeps the clone's attributes separate from the original's; the String
			// elements themselves can be shared since strings cannot change.
			newObj.attributes = new String[attributes.length];
			for (int i = 0; i < attributes.length; i++) {
				newObj.attributes[i] = attributes[i];
			}
		}
			
		return newObj;
	}
	
	public AttributedText copy() {
		AttributedText result;
		try {
			result = (AttributedText) clone();
		} catch (Exception e) {
			// Falls back to this same instance if cloning throws.
			result = this;
		}
		return result;
	}

	public String toString() {
		String attributesStr = "";
		String result = "";
		
		if (attributes != null) {
			// For attributes {Bold, Centre} and text "Total" this builds ",Bold,Centre", then
			// "{Bold,Centre}" after dropping the leading comma, giving "{Bold,Centre}Total"; an
			// empty array adds no braces.
			for (int ii = 0; ii < attributes.length; ii++) {
				attributesStr = attributesStr + "," + attributes[ii];
			}
			if (attributesStr.length() > 0) {
				attributesStr = "{" + attributesStr.substring(1) + "}"; 
			}
		}
		
		result = result + attributesStr + text;
		
		return result;
	}
	
}
