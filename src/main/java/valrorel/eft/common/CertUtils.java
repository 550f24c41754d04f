package valrorel.eft.common;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import valrorel.eft.common.log.EPSLogger;

/**
 * Utilities related to X509 certificate.
 */
public class CertUtils {
	private static final EPSLogger LOG = EPSLogger.getEPSLogger(CertUtils.class);

	/**
	 * Throwing here also blocks instantiation through reflection, not only through the private
	 * constructor.
	 */
	private CertUtils() {
		// class cannot be instantiated
		throw new IllegalStateException("CertUtils class");
	}
	
	/**
	 * Checks if certificate is not yet valid at this moment
	 * 
	 * @param cert X509Certificate
	 * @return true if is not yet valid at this moment, else false
	 */
	public static boolean isNotYetValid(final X509Certificate cert) {
		// checkValidity tests the current time; the two exceptions tell "not yet valid" from
		// "expired", and only the first counts as true here.
		try {
			cert.checkValidity();
			return false;
		} catch (final CertificateNotYetValidException e) {
			return true;
		} catch (final CertificateExpiredException e) {
			return false;
		}
	}

	/**
	 * Checks if certificate has expired (validity period elapsed) at this moment.
	 * 
	 * @param cert X509Certificate
	 * @return true if has expired (validity period elapsed) at this moment, else
	 *         false
	 */
	public static boolean isExpired(final X509Certificate cert) {
		// Mirrors isNotYetValid; only the expired case returns true, so a certificate that is not
		// yet valid is not reported as expired.
		try {
			cert.checkValidity();
			return false;
		} catch (final CertificateExpiredException e) {
			return true;
		} catch (final CertificateNotYetValidException e) {
			return false;
		}
	}

	/**
	 * LocalDateTime from which certificate is valid
	 * 
	 * @param cert X509Certificate
	 * @return LocalDateTime from which certificate is valid
	 */
	public static LocalDateTime getValidFrom(final X509Certificate cert) {
		// Converted in the JVM default time zone, so the same certificate shows different local
		// times on hosts in different zones.
		return cert.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	/**
	 * LocalDateTime until which certificate is valid
	 * 
	 * @param cert X509Certificate
	 * @return LocalDateTime until which certificate is valid
	 */
	public static LocalDateTime getValidTo(final X509Certificate cert) {
		return cert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	/**
	 * Retrieves the details of the provided certificate.
	 * 
	 * @param cert X509Certificate
	 * @return a String representing the X509Certificate details
	 */
	public static String getDetails(final X509Certificate cert) {
		final StringBuilder sb = new StringBuilder();
		
		// Any failure is logged and whatever text was built before it is returned; this method
		// never throws.
		try {
			// The serial is printed as uppercase hex, e.g. 255 becomes 0xFF.
			sb.append("certificate serial number: 0x"+cert.getSerialNumber().toString(16).toUpperCase());
			sb.append("\nowner: "+cert.getSubjectX500Principal().getName());
			sb.append("\nissuer: "+cert.getIssuerX500Principal().getName());
			sb.append("\nvalid from: "+getValidFrom(cert).format(DateTimeFormatter.ISO_DATE_TIME));
			sb.append(" ,to: "+getValidTo(cert).format(DateTimeFormatter.ISO_DATE_TIME));
			sb.append("\nremaining days: "+getRemainingDays(cert));
		} catch (final Exception e) {
			LOG.error(e);
		}
		
		return sb.toString();
	}

	
	/**
	 * Get the remaining validity period of the Certificate up to today
	 *
	 * @param cert X509Certificate
	 * @return Period since now until certificate is valid 
	 */
	public static Period getRemainingPeriod(final X509Certificate cert) {
		// Compares calendar dates only; the Period is negative once the expiry date has passed.
		final LocalDate ldvalidTo = cert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return Period.between(LocalDate.now(), ldvalidTo);
	}
	/**
	 * Retrieves the number of remaining days that certificate is valid.
	 * 
	 * @param cert X509Certificate
	 * @return the number of remaining days for certificate validity
	 */
	public static long getRemainingDays(final X509Certificate cert) {
		final LocalDateTime validTo = getValidTo(cert);
		// Partial days are truncated: 23 hours left gives 0, and an expired certificate gives a
		// negative count.
		return ChronoUnit.DAYS.between(LocalDateTime.now(), validTo);
	}
	
	/**
	 * Gets the remaining time until expiry of certificate
	 * 
	 * @param cert X509Certificate
	 * @return X years, Y months, Z days
	 */
	public static String getRemainingTime(final X509Certificate cert) {
		final Period p = getRemainingPeriod(cert);
		return p.getYears() + " years, " + p.getMonths() + " months, " + p.getDays()+" days";
	}
	
	/**
	 * Checks Certificate Chain for the following
	 * <ol>
	 * <li>If Certificate hasn't started its validity period - NOT VALID</li>
	 * <li>If Certificate has expired (Valid period elapsed) - NOT VALID</li>
	 * <li>If any of the Certificates expiry is within the specified days - log
	 * warning</li>
	 * </ol>
	 * 
	 * @param chain                    Certificate[]
	 * @param tlsExpiryWarningLogDays int
	 * @return boolean - true if chain is valid
	 */
	public static boolean checkCertificateChain(final Certificate[] chain, final int tlsExpiryWarningLogDays) {
		LOG.debug("checking certificate chain");
		// earliestCert stays null until a certificate has been recorded.
		long earliestExpiration = 0;
		X509Certificate earliestCert = null;
		for (final Certificate certif : chain) {
			// Entries that are not X509 are neither validated nor counted toward the earliest
			// expiry.
			if (certif instanceof X509Certificate) {
				final X509Certificate cert = (X509Certificate) certif;
				// The first invalid certificate ends the check; later entries are not examined.
				if (!isValidCertificate(cert)) {
					return false;
				} else {
					final long noOfDaysBetween = getRemainingDays(cert);
					if ((earliestCert == null) || (noOfDaysBetween < earliestExpiration)) {
						earliestExpiration = noOfDaysBetween;
						earliestCert = cert;
					}
				}
			}
		}
		
		// Strictly less than: a certificate with exactly the threshold number of days left does
		// not warn.
		if (earliestExpiration < tlsExpiryWarningLogDays) {
			LOG.warn("TLS certificates are due to expire in " + earliestExpiration + " days" + "\n"
					+ getDetails(earliestCert));
		}

		return true;
	}


	/**
	 * Checks if certificate provided is currently valid
	 * 
	 * @param cert X509Certificate
	 * @return true when certificate is currently valid, false otherwise
	 */
	public static boolean isValidCertificate(final X509Certificate cert) {
		// Details are built only when debug is on, to avoid formatting cost on every check.
		if (LOG.isDebugEnabled()) {
			LOG.debug(getDetails(cert));
		}
		
		if (isNotYetValid(cert)) {
			LOG.warn("certificate is not yet valid:\n" + getDetails(cert));
			return false;
		}
		if (isExpired(cert)) {
			LOG.warn("certificate has expired:\n" + getDetails(cert));
			return false;
		}
		return true;
	}
	
	
	/**
	 * Info logs certificate details.
	 * 
	 * @param serverKeystore   KeyStore
	 * @param clientKeystore   KeyStore
	 * @param privateKeyAlias  String
	 * @param certificateAlias String
	 */
	public static void showCertsInfo(final KeyStore serverKeystore, final KeyStore clientKeystore,
			final String privateKeyAlias, final String certificateAlias) {

		// The outer catch turns any failure, such as a null certificate for an unknown alias, into
		// a warning, so this method never throws.
		try {
			Certificate servercert = null;
			Certificate clientcert = null;
			X509Certificate x509servercert = null;
			X509Certificate x509clientcert = null;
			try {
				servercert = serverKeystore.getCertificate(privateKeyAlias);
				clientcert = clientKeystore.getCertificate(certificateAlias);
			} catch (final KeyStoreException e) {
				// The certificates stay null here, and the logging below then fails into the outer
				// catch.
				LOG.warn("Cannot obtain certificates from keystores");
			}

			x509servercert = (X509Certificate) servercert;
			x509clientcert = (X509Certificate) clientcert;

			LOG.info("Certificates information");
			LOG.info("server  " + x509servercert.getIssuerDN());
			LOG.info("expires " + x509servercert.getNotAfter());
			LOG.info("client  " + x509clientcert.getIssuerDN());
			LOG.info("expires " + x509clientcert.getNotAfter());
		} catch (final Exception e) {
			LOG.warn("Error certificate information - " + e.getMessage());
		}
	}
}
