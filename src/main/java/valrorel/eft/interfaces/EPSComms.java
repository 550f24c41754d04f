package valrorel.eft.interfaces;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.opi.messages.OPISession;

/**
 * EPSComms holds the certificate status of the comms.
 * 
 */
public class EPSComms implements Cloneable, Serializable {

	private static final long serialVersionUID=1L;
    // Unknown State
	public static final int E_UNKNOWN = -1;

    // Certificate Valid
    public static final int E_VALID = 0;
    
    // Certificate Expiring Soon
    public static final int E_EXPIRING = 1;
    
    // Certificate Expired
    public static final int E_EXPIRED = 2;
    
    // Certificate Not Yet Valid
    public static final int E_NOTYETVALID = 3;
    
	/**
	 * Built once by the static block below. Each description is passed through Text.translate when
	 * the class loads, not on each lookup.
	 */
	private static List<ErrorCode> errorList = new ArrayList<>();

	static {
		errorList.add(new ErrorCode(E_VALID, "TXT_CERT_VALID"));
		errorList.add(new ErrorCode(E_EXPIRING, "TXT_CERT_EXPIRING"));
		errorList.add(new ErrorCode(E_EXPIRED, "TXT_CERT_EXPIRED"));
		errorList.add(new ErrorCode(E_NOTYETVALID, "TXT_CERT_NOT_YET_VALID"));
		errorList.add(new ErrorCode(E_UNKNOWN, "UnknownStatus"));
	}

    
	/**
	 * Static initialisers run in textual order, so this logger is still null while the static
	 * block above runs. Code reached from that block must not use log.
	 */
	private static final EPSLogger log = EPSLogger.getEPSLogger(EPSComms.class);
	
	private String earliestCertificateExpiryDate;
	private long earliestCertificateExpiryDays;
	private boolean certificateExpired;
	private String commErrorDescription;
	
    /**
     * Accepts only the five status constants, -1 to 3.
     */
    private boolean isErrorCodeValid(int val) {
    	boolean isValid = false;
    	
        if (val==E_UNKNOWN || val==E_VALID || val==E_EXPIRING || val==E_EXPIRED || val==E_NOTYETVALID) {
            isValid = true;
        }
        
        return isValid;
    }
    
	/**
	 * Field initialisers run before every constructor body. Constructors that do not assign the
	 * code therefore leave it at E_UNKNOWN.
	 */
	private int commsErrorCode = E_UNKNOWN;
	private List<Certificate> localCerts = new ArrayList<>();
	private List<Certificate> peerCerts = new ArrayList<>();
	 
	/**
	 * EPSComms constructor builds the status of error from the session handled.
	 * @param session
	 */
	public EPSComms(OPISession session) {
	    
	    // Starts as VALID, and setExpiryDate may lower it. With no socket it stays VALID, and the
	    // date stays "UNDETERMINED".
	    commsErrorCode = E_VALID;
	    earliestCertificateExpiryDate = "UNDETERMINED";	    
	    
		// A plain socket (TLS off) has no certificates, so there is no expiry date to warn of.
		if (session.getSocket() != null && !(session.getSocket() instanceof SSLSocket)) {
			earliestCertificateExpiryDate = "";
			return;
		}
		SSLSocket socket = (SSLSocket) session.getSocket(); 
		
		log.trace("obtaining peer certs");
		Certificate[] peerChain=null;
		if (socket != null) { 
			try {
				// If the peer is unverified, this is logged and peerChain stays null. The local
				// certificates are still read and checked.
				peerChain=socket.getSession().getPeerCertificates();
			} catch (SSLPeerUnverifiedException ue) {
				log.error("unable to obtain peer certificates");
			}
		
			log.trace("obtaining local certs");
			Certificate[] localChain=socket.getSession().getLocalCertificates();
			log.trace("certs obtained");
		
			if (peerChain!=null) {
				appendPeerCerts(peerChain);
			}
			if (localChain!=null) {
				appendLocalCerts(localChain);
			}
			// Only local certificates take part in the status and expiry checks. Peer certificates
			// are only kept for toString and clone.
			setExpiryDate();
		} else {
			log.error("EPSComms: unable to obtain socket");
		}
	}

	/**
	 * Default constructor
	 */
	public EPSComms() {
	    commsErrorCode = E_UNKNOWN;
	}

	/**
	 * EPSComms constructor with a message set
	 * @param errorCode The new commsErrorCode
	 * @param commsErrorDescription the description to return for the error code.
	 */
	public EPSComms(int errorCode, String commsErrorDescription) {
	    // An invalid code is logged, and the E_UNKNOWN set by the field initialiser is kept.
	    if (isErrorCodeValid(errorCode)) {
	        commsErrorCode = errorCode;
	    } else
	    {
	    	log.warn("Attempt to set an invalid error code: "+errorCode+". Defaulting to -1(Unknown state)");
	    }
	    
	    this.commErrorDescription=commsErrorDescription;
	}

	/**
	 * EPSComms constructor with overridden error description
	 * @param commsErrorDescription the description to return for the error code.
	 */
	public EPSComms(String commsErrorDescription) {
	    this.commErrorDescription=commsErrorDescription;
	}

	/**
	 * EPSComms constructor for boolean
	 * @param valid 
	 *      Valid Certificate?, true = Certificate(valid) , false Certificate(Not Valid)
	 *  
	 */
	public EPSComms(boolean valid) {
		// false always maps to E_EXPIRED, never to E_NOTYETVALID.
		commsErrorCode = valid?E_VALID:E_EXPIRED;
	}

	/**
	 * constructor
	 * @param object unused
	 * @param comms unused
	 */
	public EPSComms(Object object, EPSComms comms) {
	}

	private void setExpiryDate() {
	    
	    Date today=Calendar.getInstance().getTime();
	    LocalDate earliestDate=null;
	    long minDays=0;
	    
	    boolean checkExpired=false;
	    boolean checkNotYetValid=false;
	    boolean checkExpiring=false;
	    
	    for(Certificate certif : localCerts) {
	        
	        if (certif instanceof X509Certificate)
	        {
		    	X509Certificate localCert=(X509Certificate)certif;
		    
		    	Date validFrom = localCert.getNotBefore();
		    	Date validTo = localCert.getNotAfter();
	    
		        log.debug(" certificate valid from: " + validFrom);
		        log.debug(" certificate valid to: " + validTo);
			    
	            if (validFrom.after(today)) {
					log.debug(" ****************************");
					log.debug(" certificate is not yet valid");
					log.debug(" ****************************");
	                checkNotYetValid=true;
	            }
	            if (validTo.before(today)) {
					log.debug(" ***********************");
					log.debug(" certificate has expired");
					log.debug(" ***********************");
	                checkExpired=true;
	            }
	            
	            // Both instants are cut to dates in the system default zone, so the count is in
	            // whole calendar days. A certificate ending ten days from today gives 10, and one
	            // that ended yesterday gives -1.
	            LocalDate ldtoday = today.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	            LocalDate ldvalidTo = validTo.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	                    
	            long noOfDaysBetween = ChronoUnit.DAYS.between(ldtoday, ldvalidTo);
	            
	            // if this date is earlier, use it.
	            if (earliestDate==null || ldvalidTo.isBefore(earliestDate)) {
	            	earliestDate=ldvalidTo;
	            	minDays=noOfDaysBetween;
	            }

	        	// time remaining until expiry
	        	Period remainingPeriod = Period.between(ldtoday, ldvalidTo);
	        	        	
	        	String validDiff = remainingPeriod.getYears() + " years, " + remainingPeriod.getMonths() + " months, " + remainingPeriod.getDays() + " days"; 
	            
	            log.debug(" certificate time remaining : " + validDiff + "  | Total Days: " + noOfDaysBetween);
	            
	            // The configuration file is read again for each certificate. The warning period
	            // defaults to 90 days.
	            EPSProperties properties=new EPSFileProperties("EftlinkConfig.properties");
	            int tlsExpiryWarningMessageDays=properties.getInteger("TLSExpiryWarningMessageDays",90);

	            // certificate expires within the warning period
	            if ( noOfDaysBetween>0 && noOfDaysBetween<tlsExpiryWarningMessageDays && tlsExpiryWarningMessageDays > 0 ) {
	    			log.debug(" ************************************************************");
	    			log.debug("  WARNING - TLS certificates are due to expire in " + noOfDaysBetween + " days ");
	    			log.debug(" ************************************************************");
	                checkExpiring=true;
	            }
                
	        }
	    }

        // any certificate has expired
        if (checkExpired)
        {
            // Precedence when several certificates differ: expired, then not yet valid, then
            // expiring. certificateExpired is set for both expired and not-yet-valid certificates.
            commsErrorCode = E_EXPIRED;
            certificateExpired=true;
        }
        // any certificate is not yet valid
        else if (checkNotYetValid)
        {
            commsErrorCode = E_NOTYETVALID;
            certificateExpired=true;
        } else if (checkExpiring) {
            // a certificate is going to expire soon
            commsErrorCode = E_EXPIRING;
        }
        // Otherwise, our certificate is valid!
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddMMyy");

        // Without any X509 local certificate, the date keeps its earlier value and the day count
        // stays 0.
        if (earliestDate!=null){
        	earliestCertificateExpiryDate=earliestDate.format(formatter);
	        earliestCertificateExpiryDays=minDays;
        }
	    
	}
	
	/**
	 * EPSComms.getEarliest
	 * @return earliestCertificateExpiryDate as a String in DDMMYY format.
	 */
	public String getEarliestCertificateExpiryDate() {
		return earliestCertificateExpiryDate;
	}
	
	/**
	 * EPSComms.setEarliest
	 * @param certificateExpiryDate earliestCertificateExpiryDate as a String.
	 */
	public void setEarliestCertificateExpiryDate(String certificateExpiryDate) {
		this.earliestCertificateExpiryDate=certificateExpiryDate;
	}

	/**
	 * EPSComms.getEarliest
	 * @return earliestCertificateExpiryDays as a long indicating days until expiry
	 */
	public long getEarliestCertificateExpiryDays() {
		return earliestCertificateExpiryDays;
	}
	
	/**
	 * EPSComms.setEarliest
	 * @param certificateExpiryDays earliestCertificateExpiryDays as a long indicating days until expiry
	 */
	public void setEarliestCertificateExpiryDays(long certificateExpiryDays) {
		this.earliestCertificateExpiryDays=certificateExpiryDays;
	}

	/**
	 * EPSComms.getCertificateExpired
	 * @return is a boolean for certificateExpired for simple interrogation
	 */
	public boolean getCertificateExpired() {
		return certificateExpired;
	}
	
	/**
	 * EPSComms.setCertificateExpired
	 * @param certificateExpired certificate expired flag
	 */
	public void setCertificateExpired(boolean certificateExpired) {
		this.certificateExpired=certificateExpired;
	}
	
	/** EPSComms.clone
	 * @return clone of this instance
	 * @throws CloneNotSupportedException Object is not cloneable
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		EPSComms comms= (EPSComms)super.clone();
		// The lists are copied into new lists so that the clone's remove methods leave this
		// instance intact. The Certificate objects themselves are shared.
		if (peerCerts!=null) {
		    // copy members only
		    comms.peerCerts=new ArrayList<>();
			for(int i=0; i<peerCerts.size();i++) {
			    comms.peerCerts.add(peerCerts.get(i));
			}
		}
		if (localCerts!=null) {
		    // copy members only
		    comms.localCerts=new ArrayList<>(); 
			for(int i=0; i<localCerts.size();i++) {
			    comms.localCerts.add(localCerts.get(i));
			}
		}
		comms.commsErrorCode = this.commsErrorCode;
		comms.certificateExpired = this.certificateExpired;
		comms.earliestCertificateExpiryDate = this.earliestCertificateExpiryDate;
		
        return comms;
	}

	/**
	 * EPSComms.copy
	 * Wraps clone() to handle any possible exceptions
	 * @return a clone, or this instance if cloning fails
	 */
	public EPSComms copy() {
        try {
        	// On any failure the same instance is returned, so the result may not be independent.
        	return (EPSComms)clone();
        } catch(CloneNotSupportedException e) {
        	log.error("clone not supported");
    		return this;
        } catch(Exception e) {
        	log.error("cloning exception "+e.getMessage());
    		return this;
        }
	}
	
	/**
	 * getErrorCode
	 * @return error code 
	 */
	public int getErrorCode() {
		return commsErrorCode;
	}
	/**
	 * getCommsErrorDescription
	 * @return error description as string. 
	 */
	public String getCommsErrorDescription() {
	    // allow overriding description, otherwise lookup
	    if (commErrorDescription!=null) {
			return commErrorDescription;
		} else {
			return ErrorCode.lookup(commsErrorCode);
		}
	}
	
	/**
	 * removes all localCert records
	 */
	public void removeLocalCerts() {
	    localCerts.clear();
	}
	/**
	 * removes all peerCert records
	 */
	public void removePeerCerts() {
	    peerCerts.clear();
	}
	/**
	 * removes all localCert and peerCert records 
	 */
	public void removeCerts() {
	    localCerts.clear();
	    peerCerts.clear();
	}
 
	/**
	 * EPSComms.setErrorCode
	 * @param errorCode
	 *      Error code to set the error text from.
	 */
	public void setErrorCode(int errorCode) {
        // Unlike the two-argument constructor, an invalid code here resets the status to
        // E_UNKNOWN.
        if (isErrorCodeValid(errorCode)) {
            commsErrorCode = errorCode;
        } else
        {
        	log.warn("Attempt to set an invalid error code: "+errorCode+". Defaulting to -1(Unknown state)");
        	commsErrorCode = E_UNKNOWN;
        }        

	}
	
	/** EPSComms.toString
	 * @return string with the status and certificates of this instance
	 */
	public String toString() {
		
	    String result;
	    switch(commsErrorCode) {
	    case E_UNKNOWN: result="UNKNOWN"; break;
	    case E_VALID: result="VALID"; break;
	    case E_EXPIRING: result="EXPIRING"; break;
	    case E_EXPIRED: result="EXPIRED"; break;
	    case E_NOTYETVALID: result="NOTYETVALID"; break;
	    default: result="UNKNOWN("+commsErrorCode+")";
	    }
	    
        // Certificate lists are printed only when the status is known.
        if (commsErrorCode!=E_UNKNOWN) {
	
		    if (peerCerts!=null && peerCerts!=null && peerCerts.size()>0) {
		        result += " peerCerts:{";
				for(int i=0; i<peerCerts.size();i++) {
			        result += "<"+peerCerts.get(i).toString()+">";
				}
			    result += "}";
			}
		    if (localCerts!=null && localCerts!=null && localCerts.size()>0) {
		        result += " localCerts:{";
				for(int i=0; i<localCerts.size();i++) {
			        result += "<"+localCerts.get(i).toString()+">";
				}
			    result += "}";
			}
        }	
	    return result;
	}

	private void appendLocalCerts(Certificate[] certs) {
	    if (localCerts==null) {
            localCerts=new ArrayList<>();
	    } else if (certs!=null) {
	        // Only X509 certificates are kept. They are appended after any already held, in chain
	        // order.
	        for(Certificate certif : certs) {
                if (certif instanceof X509Certificate)
                {
			        localCerts.add(certif);
                }
			}
	    }
	}
	private void appendPeerCerts(Certificate[] certs) {
	    if (peerCerts==null) {
            peerCerts=new ArrayList<>();
	    } else if (certs!=null) {
	        for(Certificate certif : certs) {
                if (certif instanceof X509Certificate)
                {
			        peerCerts.add(certif);
                }
	        }
	    }
	}
	/**
	 * local class to store a status/error code 
	 */
	private static class ErrorCode
	{
		private int value;
		private String description;
    
		/**
		 * Linear search that returns the first matching description, or null when no entry has
		 * that code.
		 */
		private static String lookup(int value)
		{
	        String resString=null;
			for (int i=0; i<errorList.size(); i++){
				ErrorCode errorResponse = errorList.get(i);
				if (errorResponse.value == value)
				{
					resString = errorResponse.description;
					break;
				}
			}
			return resString;
		}
    
		private ErrorCode(int value, String description) {
			this.value = value;
			this.description = Text.translate(description);
		}
	}
}
