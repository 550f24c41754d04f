/*
 * Holds one card range entry (index, match string, start and end PAN, name, core and card type)
 * plus an optional list of XML attributes. The typed attribute getters scan that list in order and
 * use the first attribute whose name matches exactly. They fall back to a caller default, or to
 * null, when the list is unset, the name is absent or conversion throws. The static PAN masking
 * lengths are fixed once per JVM from the default locale's country.
 */
package valrorel.eft.cardrange;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.xml.XMLAttribute;

public class CardRange {
	
	private int				index;
	private String			match;
	private String			startPAN;
	private String			endPAN;
	private String			name;
	private int				cardType;
	private int     		core;
	private List<XMLAttribute> attributes;
	
	/**
	 * Commas on both ends let a name match only as a whole entry: ",MaskFrom," is found, but
	 * ",Mask," is not, even though MaskFrom contains it.
	 */
	private static String baseAttributes = ",MaskFrom,MaskTo,MaskLast,SuppressLast,ClearTextPAN,Disabled,Prevalidation,MinimumSpend,CashbackAllowed,";
	
	private static final int DEFAULT_UNMASKED_PAN_START_LENGTH = 6;
	private static final int US_UNMASKED_PAN_START_LENGTH = 0;
	/**
	 * Number of leading PAN digits left visible. It is 6 by default and 0 when the default
	 * locale's country is US, where only the last 4 digits stay visible.
	 */
	private static int unmaskedPANStartLength = DEFAULT_UNMASKED_PAN_START_LENGTH;
	
	private static final int DEFAULT_UNMASKED_PAN_END_LENGTH = 4;
	private static final int US_UNMASKED_PAN_END_LENGTH = 4;
	private static int unmaskedPANEndLength = DEFAULT_UNMASKED_PAN_END_LENGTH;
	
	static {
		try {
			String country = Locale.getDefault().getCountry();
			
			if ("US".equals(country)) {
				unmaskedPANStartLength = US_UNMASKED_PAN_START_LENGTH;
				unmaskedPANEndLength = US_UNMASKED_PAN_END_LENGTH;
			} else {
				unmaskedPANStartLength = DEFAULT_UNMASKED_PAN_START_LENGTH;
				unmaskedPANEndLength = DEFAULT_UNMASKED_PAN_END_LENGTH;
			}
		} catch (Exception e) {
			// Any exception while reading the locale keeps the 6/4 defaults.
			unmaskedPANStartLength = DEFAULT_UNMASKED_PAN_START_LENGTH;
			unmaskedPANEndLength = DEFAULT_UNMASKED_PAN_END_LENGTH;
		}
	}

	
	protected CardRange(String name) {
		this.name = name;
		this.attributes = null;
	} 

	protected CardRange(int index, String match, String startPAN, String endPAN, String name, int core, int cardType) {
		this(name);
		
		this.index = index;
		this.match = match;
		this.startPAN = startPAN;
		this.endPAN = endPAN;
		
		this.core = core;
		this.cardType = cardType;
			
	}		

	
	public static int getUnmaskedPANStartLength() {
		return unmaskedPANStartLength;
	}

	public static int getUnmaskedPANEndLength() {
		return unmaskedPANEndLength;
	}

	public int getIndex() {
		return index;
	}

	protected String getMatch() {
		return match;
	}

	protected String getStartPAN() {
		return startPAN;
	}

	protected String getEndPAN() {
		return endPAN;
	}

	public String getName() {
		return name;
	}
	
	public int getCardType() {
		return cardType;
	}
		
	public int getCore() {
		return core;
	}

	public List<XMLAttribute> getAttributes() {
		return attributes;
	}
	
	/**
	 * Returns null when no list is set. Otherwise it returns a new property set holding only the
	 * attributes not named in baseAttributes; for example, MaskFrom=1 and Tender=X give just
	 * Tender=X.
	 */
	public EPSProperties getExtendedAttributes() {
		if (attributes == null) {
			return null;
		}
		
		EPSProperties properties = new EPSProperties();
		Iterator<XMLAttribute> attributesIterator = attributes.iterator();
		XMLAttribute attribute;
		String name;
		while (attributesIterator.hasNext()) {
			attribute = attributesIterator.next();
			name = attribute.getName();
			if (baseAttributes.indexOf("," + name + ",") == -1) {
				properties.put(name, attribute.getValue());
			}
		}
		
		return properties;
	}

	public void setAttributes(List<XMLAttribute> attributes) {
		this.attributes = attributes;
	}
	
	public XMLAttribute getAttribute(String name) {
		XMLAttribute result = null;
		
		if (attributes != null) {
			Iterator<XMLAttribute> attributesIterator = attributes.iterator();
			XMLAttribute attribute;
			while (attributesIterator.hasNext()) {
				attribute = attributesIterator.next();
				if (attribute.getName().equals(name)) {
					result = attribute;
					break;
				}					
			}
		}
		
		return result;
	}
	
	/**
	 * Only the first attribute with a matching name is used. If its value fails to convert, the
	 * loop still stops there and defaultValue is returned, so later attributes with the same name
	 * are never tried.
	 */
	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		boolean result = defaultValue;
		
		if (attributes != null) {
			Iterator<XMLAttribute> attributesIterator = attributes.iterator();
			XMLAttribute attribute;
			while (attributesIterator.hasNext()) {
				attribute = attributesIterator.next();
				if (attribute.getName().equals(name)) {
					try {
						result = attribute.getValueAsBoolean();  
					} catch (Exception e) {}
					break;
				}					
			}
		}
		
		return result;
	}
	
	/**
	 * Follows the same first-match rule: a failed int conversion returns defaultValue without
	 * looking further.
	 */
	public int getIntAttribute(String name, int defaultValue) {
		int result = defaultValue;
		
		if (attributes != null) {
			Iterator<XMLAttribute> attributesIterator = attributes.iterator();
			XMLAttribute attribute;
			while (attributesIterator.hasNext()) {
				attribute = attributesIterator.next();
				if (attribute.getName().equals(name)) {
					try {
						result = attribute.getValueAsInt();  
					} catch (Exception e) {}
					break;
				}					
			}
		}
		
		return result;
	}
	
	/**
	 * When the attribute list is unset or has no Tender entry, getValue is called on a null
	 * result, and the caught exception makes the method return null.
	 */
	public String getTender() {
		String result = null;
		
		try {
			XMLAttribute attribute = getAttribute("Tender");
			
			result = attribute.getValue();
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
}
