package valrorel.eft.interfaces;

import java.io.Serializable;
import java.util.Enumeration;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.messages.OPISession;

/**
 * EPSCard is a class used to hold card data
 */
public class EPSCard implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private static EPSLogger log = EPSLogger.getEPSLogger(EPSCard.class);

    // card entry modes
    /** entry mode unknown */
    public static final int UNKNOWN=0;
    /** CARD number entered manually */
    public static final int MANUAL=1;
    /** CARD details from a magnetic stripe reader */
    public static final int MSR=2;
    /** CARD details from Chip card */
    public static final int ICC=3;
    /** CARD details from contactless */
    public static final int RFI=4;
    /** CARD details stored */
    public static final int STORED=5;
    /** CARD details from a barcode scanner */
    public static final int SCAN=6;
    
    // card categories
    /** Category Credit card */
    public static final int CREDIT=1;
    /** Category Debit card */
    public static final int DEBIT=2;
    /** Category Purchasing card */
    public static final int PURCHASING=3;
    /** Category Fuel card */
    public static final int FUEL=4;
    /** Category Bunkering card */
    public static final int BUNKERING=5;
    /** Category Loyalty card */
    public static final int LOYALTY=6;
	/** Category Local Account card */
    public static final int LOCAL_ACCOUNT=7;
	/** Category Open Value card */
    public static final int OPEN_VALUE=8;
	/** Category Preset Value card */
    public static final int PRESET_VALUE=9;
	/** Category EBT Food card */
    public static final int EBT_FOOD=10;
	/** Category EBT Cash card */
    public static final int EBT_CASH=11;  
    
    private int type;        		  // level
    private int category;    		  // category
	private String name;			          // name
	private boolean nameFixed;
    private String pan;           	  // number PAN
    private String hash;              // hash of PAN
    private String startMMYY;         // start date MMYY
    private String expiryMMYY;        // expiry date MMYY
    private String issue;             // issue
    private String securityCode;		  // secure code
    private String track1;           	  // MSR track 1
    private String track2;           	  // MSR track 2
    private String track3;           	  // MSR track 3
    
    private String cardholder;        // name of cardholder
    private String cardHolderName;    // name of card holder
    private String cardHolderEmail;   // email address of card holder
    private String cardBin;           // card BIN
    private String cardLast4;         // last four digits of card number
    private String cardCountryCode;         // card country code

    private boolean held=false;           // card is held
    private boolean manualEntry;          // card manual entry
    private int entryMode;                // card entry mode
    private boolean fallback=false;       // card is in fallback mode
    private String pinpadType;            // card pinpad type
    private String applicationID;         // EMV application ID
    private String cryptogram;            // EMV cryptogram
    private EPSProperties attributes;     // card attributes

    private String token;                 // card token
    private String transactionReference;                 // transactionReference

	private String vaultCardToken = null; // vault card token
	private String customerId = null;     // customer id
	private String cardAlias = null;      // card alias

	/**
	 * constructor
	 */
	public EPSCard() {}

	/**
	 * constructor
	 */
	public EPSCard(String pan) {
		this.pan=pan;
	}

	/**
	 * get  tender level
	 * @return tender level 
	 */
	public int getType() {
		return type;
	}

	/**
	 *  set card level
	 * @param type level
	 */
	public void setType(int type) {
		this.type=type;
	}

	/**
	 *  get card category
	 * @return category
	 */
	public int getCategory() {
		// A stored category of 0 means unset. In that case the value is parsed from the "Category"
		// attribute each time, and the field itself is left unchanged.
		int result=category;
		if (result==0) {
			if (attributes != null) {
				if (attributes.getProperty("Category") != null) {
					result=OPISession.parseCardCategory(attributes.getProperty("Category"));
				}
			}
		}
		return result;
	}

	/**
	 * set card category
	 * @param category tender category
	 */
	public void setCategory(int category) {
		this.category=category;
	}
	
	/**
	 *  get card name
	 * @return card name
	 */
	public String getName() {
		return name;
	}

	/**
	 *  set card name
	 * @param name card name
	 */
	public void setName(String name) {
		setName(name,false);
	}

	/**
     *  set card name, including nameFixed flag
     * @param name card name
	 * @param nameFixed true indicates that card name must not be modified
     */
	public void setName(String name, boolean nameFixed) {
		this.name=name;
		this.nameFixed=nameFixed;
	}

	/**
     *  true indicates that card name must not be modified
     * @return boolean
     */
    public boolean isNameFixed() {
        return nameFixed;
    }
    
	/**
     *  true indicates that card name must not be modified
     * @param nameFixed boolean
     */
    public void setNameFixed(boolean nameFixed) {
        this.nameFixed=nameFixed;
    }
    
	/**
	 *  get card PAN
	 * @return pan
	 */
	public String getPan() {
		return pan;
	}

	/**
	 *  set card PAN
	 * @param pan PAN
	 */
	public void setPan(String pan) {
		this.pan=pan;
	}

	/**
	 * @return PAN hash 
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * @param hash PAN hash
	 */
	public void setHash(String hash) {
		this.hash=hash;
	}
        
	/**
	 * @return start date YYMM
	 */
	public String getStartYYMM() {
    	if (startMMYY!=null) {
    		// Swaps the two halves of the stored MMYY value, e.g. "0425" becomes "2504". The
    		// setters only store null or 4-character values, so both substrings are in range.
    		return startMMYY.substring(2)+startMMYY.substring(0,2);
    	} else {
    		return null;
    	}
	}

	/**
	 * @return start date MMYY
	 */
	public String getStartMMYY() {
    	return startMMYY;
	}

	/**
	 * @return hasStartDate
	 */
	public boolean hasStartdate() {
    	return startMMYY!=null;
	}

	/**
	 * @param start start date YYMM
	 */
	public void setStartYYMM(String start) {
		if (start!=null) {
			if (start.length()==4) {
				// Turns YYMM into MMYY (e.g. "2504" becomes "0425") and passes it to setStartMMYY,
				// which repeats the length check.
				setStartMMYY(start.substring(2)+start.substring(0,2));
			} else {
				// Input of the wrong length clears any start date already held rather than keeping
				// it.
				log.error("invalid start date <"+start+">");
				startMMYY=null;
			}
		} else {
			startMMYY=null;
		}
	}

	/**
	 * @param start start date MMYY
	 */
	public void setStartMMYY(String start) {
		// Null clears the start date. Any non-null value must be exactly 4 characters; only the
		// length is checked, not whether the characters are digits.
		if (start!=null && start.length() != 4) {
			log.error("invalid start date <"+start+">");
			startMMYY = null;
		} else {
			startMMYY=start;
		}
	}

	/**
	 * @return expiry date YYMM
	 */
	public String getExpiryYYMM() {
		
		if (expiryMMYY!=null) {
    		// Same swap as getStartYYMM, e.g. expiry "1227" gives "2712".
    		return expiryMMYY.substring(2)+expiryMMYY.substring(0,2);
    	} else {
    		return null;
    	}
	}

	/**
	 * @return expiry date MMYY
	 */
	public String getExpiryMMYY() {
    	return expiryMMYY;
	}

	/**
	 * @return hasExpirydate
	 */
	public boolean hasExpirydate() {
    	return expiryMMYY!=null;
	}
	
	/**
	 * @param expiry expiry date YYMM
	 */
	public void setExpiryYYMM(String expiry) {
		if (expiry!=null) {
			if (expiry.length()==4) {
				// Turns YYMM into MMYY and delegates so that the length rule lives in one place.
				setExpiryMMYY(expiry.substring(2)+expiry.substring(0,2));
			} else {
				log.error("invalid expiry date <"+expiry+">");
				expiryMMYY = null;
			}
		} else {
			expiryMMYY = null;
		}
	}

	/**
	 * @param expiry expiry date MMYY
	 */
	public void setExpiryMMYY(String expiry) {
		// Null clears the expiry. A value of the wrong length is logged and also clears it, so a
		// bad value never leaves the old expiry in place.
		if (expiry!=null && expiry.length() != 4) {
			log.error("invalid expiry date <"+expiry+">");
			expiryMMYY = null;
		} else {
			expiryMMYY = expiry;
		}
	}

	/**
	 * @return issue
	 */
	public String getIssue() {
		return issue;
	}

	/**
	 * @param issue
	 */
	public void setIssue(String issue) {
		this.issue=issue;
	}

	/**
	 * @return securityCode - CSC
	 */
	public String getSecurityCode() {
		return securityCode;
	}

	/**
	 * @param securityCode CSC
	 */
	public void setSecurityCode(String securityCode) {
		this.securityCode=securityCode;
	}

	/**
	 * @return track 1 data
	 */
	public String getTrack1() {
		return track1;
	}

	/**
	 * @param track1
	 */
	public void setTrack1(String track1) {
		this.track1=track1;
	}

	/**
	 * @return track 2 data
	 */
	public String getTrack2() {
		return track2;
	}

	/**
	 * @param track2
	 */
	public void setTrack2(String track2) {
		this.track2=track2;
	}

	/**
	 * @return track 3 data
	 */
	public String getTrack3() {
		return track3;
	}

	/**
	 * @param track3
	 */
	public void setTrack3(String track3) {
		this.track3=track3;
	}

	/**
	 * @return cardholder
	 */
	public String getCardholder() {
		return cardholder;
	}

	/**
	 * @param cardholder
	 */
	public void setCardholder(String cardholder) {
		this.cardholder=cardholder;
	}

	/**
	 * @return cardHolderName
	 */
	public String getCardHolderName() { 
		return cardHolderName;
	}

	/**
	 * @param cardHolderName
	 */
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName=cardHolderName;
	}

	/**
	 * @param cardHolderEmail
	 */
	public void setCardHolderEmail(String cardHolderEmail) {
		this.cardHolderEmail=cardHolderEmail;
	}

	/**
	 * @return cardHolderEmail
	 */
	public String getCardHolderEmail() {
		return cardHolderEmail;
	}
	
	/**
	 * @return cardBin
	 */
	public String getCardBin() {
		return cardBin;
	}

	/**
	 * @param cardBin
	 */
	public void setCardBin(String cardBin) {
		this.cardBin=cardBin;
	}

	/**
	 * @return cardLast4
	 */
	public String getCardLast4() {
		return cardLast4;
	}

	/**
	 * @param cardLast4
	 */
	public void setCardLast4(String cardLast4) {
		this.cardLast4=cardLast4;
	}
	
	/**
	 * @return cardCountryCode
	 */
	public String getCardCountryCode() {
		return cardCountryCode;
	}

	/**
	 * @param cardCountryCode
	 */
	public void setCardCountryCode(String cardCountryCode) {
		this.cardCountryCode=cardCountryCode;
	}
	
	/**
	 * true indicates that the card is held
	 * @return boolean
	 */
	public boolean isHeld() {
		return held;
	}

	/**
	 * @param held
	 */
	public void setHeld(boolean held) {
		this.held=held;
	}

	/**
	 * @return entry mode
	 */
	public int getEntryMode() {
		return entryMode;
	}

	/**
	 * @param entryMode
	 */
	public void setEntryMode(int entryMode) {
    	this.entryMode=entryMode;
	}

	/**
	 * @return fallback
	 */
	public boolean isFallback() {
	    return fallback;
	}

	/**
	 * @param fallback true if card is fallback
	 */
	public void setFallback(boolean fallback) {
	    this.fallback=fallback;
	}
	
	/**
	 * @return pinpadType
	 */
	public String getPinpadType() {
	    return pinpadType;
	}

	/**
	 * @param pinpadType
	 */
	public void setPinpadType(String pinpadType) {
	    this.pinpadType=pinpadType;
	}

	/**
	 * @return applicationID
	 */
	public String getApplicationID() {
	    return applicationID;
	}

	/**
	 * @param applicationID
	 */
	public void setApplicationID(String applicationID) {
	    this.applicationID=applicationID;
	}
	
	/**
	 * @return cryptogram
	 */
	public String getCryptogram() {
	    return cryptogram;
	}

	/**
	 * @param cryptogram
	 */
	public void setCryptogram(String cryptogram) {
	    this.cryptogram=cryptogram;
	}
	
	/**
	 * @return attributes 
	 */
	public EPSProperties getAttributes() {
		return attributes;
	}

	/**
	 * set attributes for tender.
	 * @param attributes the attributes
	 */
	public void setAttributes(EPSProperties attributes) {
		// The first non-null map is stored by reference, so later merges also change the caller's
		// object. Passing null drops all attributes. Otherwise the keys are merged in, and
		// same-named keys are overwritten.
		if (this.attributes == null || attributes == null) {
			this.attributes = attributes;
		} else {
			this.attributes.putAll(attributes);
		}
	}

	/**
	 * set attribute for tender.
	 * @param key key
	 * @param value value
	 */
	public void setAttribute(String key, String value) {
		// The map is created on first use, so a single attribute can be set without calling
		// setAttributes first.
		if (attributes == null) {
			attributes = new EPSProperties();
		}
		attributes.setProperty(key, value);
	}

	/**
	 * @return token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * @param transactionReference
	 */
	public void setTransactionReference(String transactionReference) {
		this.transactionReference = transactionReference;
	}
	
	/**
	 * @return transactionReference
	 */
	public String getTransactionReference() {
		return transactionReference;
	}
	
	/**
	 * @return VaultCardToken
	 */
	public String getVaultCardToken() {
		return vaultCardToken;
	}

	/**
	 * Store the vault card token
	 * @param vaultCardToken
	 */
	public void setVaultCardToken(String vaultCardToken) {
		this.vaultCardToken=vaultCardToken;
	}

	/**
	 * @return CustomerId
	 */
	public String getCustomerId() {
		return customerId;
	}

	/**
	 * Store the customerId
	 * @param customerId
	 */
	public void setCustomerId(String customerId) {
		this.customerId=customerId;
	}

	/**
	 * @return cardAlias
	 */
	public String getCardAlias() {
		return cardAlias;
	}

	/**
	 * Store the cardAlias
	 * @param cardAlias
	 */
	public void setCardAlias(String cardAlias) {
		this.cardAlias=cardAlias;
	}
	
	/**
	 * true indicates extended data is present
	 * @return boolean
	 */
	public boolean hasExtendedData() {
		return (transactionReference != null
				|| cardholder != null
				|| cardHolderName != null
				|| cardHolderEmail != null
				|| cardBin != null
				|| cardLast4 != null
				|| cardCountryCode != null
				|| hash != null
				|| token != null
				|| applicationID != null
				|| cryptogram != null
				|| vaultCardToken != null
				|| customerId != null);
	}

	/**
	 * true indicates extended attributes are present
	 * @return boolean
	 */
	public boolean hasExtendedAttributes() {
		// Attributes count as extended unless the map is null or holds nothing but the "Tender"
		// key. An empty map also counts, because it has no "Tender" key.
		return (attributes!=null && (attributes.size()>1 || attributes.getProperty("Tender")==null));
	}

	/**
	 * update this card from a card ( used to merge cards)
	 * @param card
	 * @return boolean indicates that card has updated
	 */
	public boolean update(EPSCard card) {
		// Merges by filling gaps only. A field is copied from the given card only while it is 0,
		// null or false here, so values already set are never overwritten. Flags can only be
		// switched on. Returns true if anything was copied. The argument must not be null.
		boolean updated=false;
		if (type == 0 && card.type != 0) {
			type=card.type;
			updated=true;
		}
		if (category == 0 && card.category != 0) {
			category=card.category;
			updated=true;
		}
		if (name == null && card.name!=null) {
			name=card.name;
			// nameFixed is taken over only together with the name. A fixed flag on the other card
			// is ignored when this card already has a name.
			if (card.nameFixed) {
				nameFixed=true;
			}
			updated=true;
		}
		if (pan == null && card.pan!=null) {
			pan=card.pan;
			updated=true;
		}
		if (hash == null && card.hash!=null) {
			hash=card.hash;
			updated=true;
		}
		if (startMMYY == null && card.startMMYY!=null) {
			startMMYY=card.startMMYY;
			updated=true;
		}
		if (expiryMMYY == null && card.expiryMMYY!=null) {
			expiryMMYY=card.expiryMMYY;
			updated=true;
		}
		if (issue == null && card.issue!=null) {
			issue=card.issue;
			updated=true;
		}
		if (securityCode == null && card.securityCode!=null) {
			securityCode=card.securityCode;
			updated=true;
		}
		if (track1 == null && card.track1!=null) {
			track1=card.track1;
			updated=true;
		}
		if (track2 == null && card.track2!=null) {
			track2=card.track2;
			updated=true;
		}
		if (track3 == null && card.track3!=null) {
			track3=card.track3;
			updated=true;
		}
		if (!held && card.held) {
			held=true;
			updated=true;
		}
		if (!manualEntry && card.manualEntry) {
			manualEntry=true;
			updated=true;
		}
		if (entryMode == 0 && card.entryMode!=0) {
			entryMode=card.entryMode;
			updated=true;
		}
		// Since fallback is false here, this is true exactly when the other card's fallback is
		// true.
		if (!fallback && card.fallback!=fallback) {
			fallback=true;
			updated=true;
		}
		if (pinpadType==null && card.pinpadType!=null) {
			pinpadType=card.pinpadType;
			updated=true;
		}
		if (applicationID==null && card.applicationID!=null) {
			applicationID=card.applicationID;
			updated=true;
		}
		if (cryptogram==null && card.cryptogram!=null) {
			cryptogram=card.cryptogram;
			updated=true;
		}
		if (attributes==null && card.attributes!=null) {
			// The attribute map is shared with the other card, not merged, so later changes to
			// either card's map show in both.
			attributes=card.attributes;
			updated=true;
		}
		if (token==null && card.token!=null) {
			token=card.token;
			updated=true;
		}
		if (transactionReference==null && card.transactionReference!=null) {
			transactionReference=card.transactionReference;
			updated=true;
		}
		return updated;
	}

	/**
	 * @return clone of this card
   * @throws CloneNotSupportedException Object is not cloneable
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the String fields are immutable, but the attribute map is shared, so
		// setAttribute on the clone also changes the original.
		return (EPSCard)super.clone();
	}

	/**
	 * @return copy of this card, or this card if cloning fails
	 */
	public EPSCard copy() {
        // If cloning fails the same instance is returned, so callers cannot rely on getting an
        // independent object.
        try {
        	return (EPSCard)clone();
        } catch (Exception e) {
    		return this;
        }
	}

	/**
	 * @return string
	 */
	public String toString() {
		String result="type:"+type+" name:"+name+" PAN:"+Utils.maskString(pan,'#',0)+" expiry:"+Utils.maskString(expiryMMYY,'#',0);
		if (startMMYY!=null) {
			result += " start "+startMMYY;
		}
		if (issue!=null) {
			result += " issue "+issue;
		}
		if (securityCode!=null) {
			result += " (csc set)";
		}
		// Entry mode 0 (UNKNOWN) prints nothing. SCAN and any value without a case print "()".
		if (entryMode>0) {
			String mode="";
			switch(entryMode) {
			case MANUAL:
				mode="manual";
				break;
			case ICC:
				mode="ICC";
				break;
			case MSR:
				mode="MSR";
				break;
			case RFI:
				mode="CONTACTLESS";
				break;
			case STORED:
				mode="stored";
				break;
			}
			result += " ("+mode+")";
		}
		if (pinpadType!=null) {
			result += " pinpad:<"+pinpadType+">";
		}
        if (applicationID!=null) {
			result += " AID:<"+applicationID+">";
		}
        if (cryptogram!=null) {
			result += " cryptogram:<"+cryptogram+">";
		}
		if (hash!=null) {
			result += " hash:<"+hash+">";
		}
		if (token!=null) {
			result += " token:<"+token+">";
		}
		if (track1!=null) {
			result += " track1:<"+Utils.maskString(track1,'#',0)+">";
		}
		if (track2!=null) {
			result += " track2:<"+Utils.maskString(track2,'#',0)+">";
		}
		if (track3!=null) {
			result += " track3:<"+Utils.maskString(track3,'#',0)+">";
		}
		if (transactionReference!=null) {
			result += " transactionReference:<"+transactionReference+">";
		}
		if (attributes!=null && attributes.size()>0) {
			result += " attributes:<";
			// Attributes are printed as key=value pairs separated by commas.
			Enumeration<?> propertyList = attributes.propertyNames();
			String delimiter="";
			while(propertyList.hasMoreElements()) {
				String key = (String) propertyList.nextElement();
				result += delimiter+key+"="+attributes.getProperty(key);
				delimiter=",";
			}
			result += ">";
		}
        return result;
	}
}
