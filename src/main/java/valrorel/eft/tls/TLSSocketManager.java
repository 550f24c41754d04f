/*
 * Builds and caches the four SSL socket factories used between the POS and EFTLink sides: a client
 * and a server factory for each. Each factory takes its key manager from one side's private JKS
 * keystore and its trust manager from the other side's public keystore, so each end presents its
 * own certificate and checks the peer's. Keystore and key passwords are not stored; getPassword
 * derives them from the keystore file name or from the private key alias joined with a
 * side-specific suffix. Keystores are read from EFTLink.PRIMARY_ROOT or its keys subfolder. A
 * failure is logged with a numbered step code and yields null, which is not cached, so the next
 * call tries again.
 */
package valrorel.eft.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.MsgBits;
import valrorel.eft.common.log.EPSLogger;

public class TLSSocketManager
{

	/**
	 * Each name is both the file looked up by loadKeystore and the input getPassword turns into
	 * that keystore's password.
	 */
	protected static final String EFTLINK_PRIVATE       = "eftlink.private.jks";
	protected static final String EFTLINK_PUBLIC        = "eftlink.public.jks";
	protected static final String EFTLINK_CERTIFICATE   = "eftlink.public.cer";
	protected static final String POS_PRIVATE           = "pos.private.jks";
	protected static final String POS_PUBLIC            = "pos.public.jks";
	protected static final String POS_CERTIFICATE       = "pos.public.cer";

	/**
	 * Only used here as the prefix of the string from which the private key password is derived.
	 */
	protected static final String PRIVATE_KEY_ALIAS     = "privatekey";
	protected static final String CERTIFICATE_ALIAS     = "certificate";
	protected static final String PARENT_CERTIFICATE_ALIAS     = "parentcertificate";

	protected static final String KEYS_FOLDER			= "keys";

    protected static final String ERROR_XX              = "certificate error ";

    private static final String ERROR_TLS               = "failed to create TLS socket factory - ";
    /**
     * Codes 01 and 02 mark a failed getter call; 03 to 11 name the step inside getSocketFactory
     * that threw.
     */
    protected static final String ERROR_01              = ERROR_XX + "01";
    protected static final String ERROR_02              = ERROR_XX + "02";
    protected static final String ERROR_03              = ERROR_XX + "03";
    protected static final String ERROR_04              = ERROR_XX + "04";
    protected static final String ERROR_05              = ERROR_XX + "05";
    protected static final String ERROR_06              = ERROR_XX + "06";
    protected static final String ERROR_07              = ERROR_XX + "07";
    protected static final String ERROR_08              = ERROR_XX + "08";
    protected static final String ERROR_09              = ERROR_XX + "09";
    protected static final String ERROR_10              = ERROR_XX + "10";
    protected static final String ERROR_11              = ERROR_XX + "11";

    /**
     * Server-side codes: 51 and 52 for the getters, 53 to 61 for the steps inside
     * getServerSocketFactory.
     */
    protected static final String ERROR_51              = ERROR_XX + "51";
    protected static final String ERROR_52              = ERROR_XX + "52";
    protected static final String ERROR_53              = ERROR_XX + "53";
    protected static final String ERROR_54              = ERROR_XX + "54";
    protected static final String ERROR_55              = ERROR_XX + "55";
    protected static final String ERROR_56              = ERROR_XX + "56";
    protected static final String ERROR_57              = ERROR_XX + "57";
    protected static final String ERROR_58              = ERROR_XX + "58";
    protected static final String ERROR_59              = ERROR_XX + "59";
    protected static final String ERROR_60              = ERROR_XX + "60";
    protected static final String ERROR_61              = ERROR_XX + "61";
	
	/**
	 * Appended to PRIVATE_KEY_ALIAS to form the string from which the private key password for
	 * that side is derived.
	 */
	private static final String POS_PASSWORD_ADDITION   = "POSSecureFile";
	private static final String EFTLINK_PASSWORD_ADDITION = "EFTLinkSecureFile";

    private static EPSLogger log = EPSLogger.getEPSLogger(TLSSocketManager.class);

    private static SecureRandom secureRandom;
    /**
     * One value is drawn at class load so any self-seeding of the generator happens here rather
     * than during the first SSLContext initialisation.
     */
    static
    {
        secureRandom = new java.security.SecureRandom();
        secureRandom.nextInt();
    }

    /**
     * Cached per process; each stays null until its getter succeeds once.
     */
    private static SSLSocketFactory posClientSocketFactory = null;
    private static SSLSocketFactory eftlinkClientSocketFactory = null;
    private static SSLServerSocketFactory posServerSocketFactory = null;
    private static SSLServerSocketFactory eftlinkServerSocketFactory = null;

	private static KeyStore loadKeystore(String filename, char[] password)
			throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
	{
		// The file is looked for in PRIMARY_ROOT first and then in its keys subfolder; if neither
		// exists, FileInputStream throws FileNotFoundException, which the calling method catches
		// and logs.
		File file = new File(EFTLink.PRIMARY_ROOT, filename);
		if (!file.exists())
			file = new File(EFTLink.PRIMARY_ROOT, (KEYS_FOLDER + File.separator) + filename);

		// The stream is closed by try-with-resources whether or not KeyStore.load succeeds; a
		// wrong password makes load throw.
		try (final InputStream input = new FileInputStream(file)) {
			final KeyStore keystore = KeyStore.getInstance("JKS");

			keystore.load(input, password);

			return keystore;
		}
	}

    public static SSLSocketFactory getPOSClientSocketFactory()
	{
    	// Lazy creation: a failed build leaves the field null, so a later call retries instead of
    	// returning a stored failure.
    	if(posClientSocketFactory == null)
    	{
			log.debug("getPOSClientSocketFactory");

			// The POS client trusts certificates in EFTLink's public keystore and presents the POS
			// private key.
			String serverKeystoreFile = EFTLINK_PUBLIC ;
			String clientKeystoreFile = POS_PRIVATE ;
			String clientKey = PRIVATE_KEY_ALIAS + POS_PASSWORD_ADDITION;

			posClientSocketFactory = getSocketFactory(serverKeystoreFile,clientKeystoreFile, clientKey);
			if (posClientSocketFactory == null) {
				log.error(ERROR_TLS + ERROR_01);
			}
		}

		return posClientSocketFactory;
	}

	public static SSLSocketFactory getEFTLinkClientSocketFactory()
	{
		if(eftlinkClientSocketFactory == null) {
			log.debug("getEFTLinkClientSocketFactory");

			// Mirror of the POS client: trusts the POS public keystore and presents EFTLink's
			// private key.
			String serverKeystoreFile = POS_PUBLIC;
			String clientKeystoreFile = EFTLINK_PRIVATE;
			String clientKey = PRIVATE_KEY_ALIAS + EFTLINK_PASSWORD_ADDITION;

			eftlinkClientSocketFactory = getSocketFactory(serverKeystoreFile,clientKeystoreFile, clientKey);
			if (eftlinkClientSocketFactory == null) {
				log.error(ERROR_TLS + ERROR_02);
			}
		}

		return eftlinkClientSocketFactory;
	}

	private static SSLSocketFactory getSocketFactory(String serverKeystoreFile,
													 String clientKeystoreFile,
													 String clientKey)
	{
		// Three passwords are derived: for the client keystore file, the trust keystore file, and
		// the private key entry inside the client keystore.
		char[] clientPassword = getPassword(clientKeystoreFile);
		char[] serverPassword = getPassword(serverKeystoreFile);
		char[] clientKeyPassword = getPassword(clientKey);

		String additionalMessage = "";

		try
		{
			// additionalMessage is set before each step, so the catch block reports the step that
			// threw; for example, a missing public keystore is logged with certificate error 03.
			additionalMessage =  ERROR_03;
			KeyStore serverKeystore = loadKeystore(serverKeystoreFile, serverPassword);

			additionalMessage =  ERROR_04;
			KeyStore clientKeystore = loadKeystore(clientKeystoreFile, clientPassword);

			additionalMessage =  ERROR_05;
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");

			additionalMessage =  ERROR_06;
			// Only certificates in the peer's public keystore are trusted by this context.
			tmf.init(serverKeystore);

			additionalMessage =  ERROR_07;
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

			additionalMessage =  ERROR_08;
			// The key password is separate from the keystore password and must match the one used
			// to protect the private key entry.
			kmf.init(clientKeystore, clientKeyPassword);

			additionalMessage =  ERROR_09;
			SSLContext sslContext = SSLContext.getInstance("TLS");

			additionalMessage =  ERROR_10;
			// Passing null for the random source would leave the choice to the provider; the
			// shared generator is passed instead.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), secureRandom);

			additionalMessage =  ERROR_11;
			return sslContext.getSocketFactory();
		}
		catch (Exception e)
		{
			// Every checked or runtime exception from the steps above ends here and becomes a null
			// return.
			log.error(ERROR_TLS + additionalMessage, e);
		}

		return null;
	}

    public static SSLServerSocketFactory getPOSServerSocketFactory()
	{
		if(posServerSocketFactory == null) {
			log.debug("getPOSServerSocketFactory");

			// The POS acts as server: it presents the POS private key and trusts EFTLink's public
			// keystore.
			String serverKeystoreFile = POS_PRIVATE;
			String clientKeystoreFile = EFTLINK_PUBLIC;
			String serverKey = PRIVATE_KEY_ALIAS + POS_PASSWORD_ADDITION;

			posServerSocketFactory = getServerSocketFactory(serverKeystoreFile, clientKeystoreFile, serverKey);
			if (posServerSocketFactory == null) {
				log.error(ERROR_TLS + ERROR_51);
			}
		}
		return posServerSocketFactory;
	}

	public static SSLServerSocketFactory getEFTLinkServerSocketFactory()
	{
		if(eftlinkServerSocketFactory == null) {
			log.debug("getEFTLinkServerSocketFactory");

			// The EFTLink server presents its own private key and trusts clients whose
			// certificates are in the POS public keystore.
			String serverKeystoreFile = EFTLINK_PRIVATE;
			String clientKeystoreFile = POS_PUBLIC;
			String serverKey = PRIVATE_KEY_ALIAS + EFTLINK_PASSWORD_ADDITION;


			eftlinkServerSocketFactory = getServerSocketFactory(serverKeystoreFile, clientKeystoreFile, serverKey);
			if (eftlinkServerSocketFactory == null) {
				log.error(ERROR_TLS + ERROR_52);
			}
		}
		return eftlinkServerSocketFactory;
	}

	/**
	 * Same step sequence as getSocketFactory but builds a server factory, and it is public so
	 * callers can pass their own file and key names, which then bypass the cache.
	 */
	public static SSLServerSocketFactory getServerSocketFactory(String serverKeystoreFile,
																String clientKeystoreFile,
																String serverKey)
	{
		char[] serverPassword = getPassword(serverKeystoreFile);
		char[] clientPassword = getPassword(clientKeystoreFile);
		char[] serverKeyPassword = getPassword(serverKey);

		String additionalMessage = "";

		try
		{
			additionalMessage =  ERROR_53;
			KeyStore serverKeystore = loadKeystore(serverKeystoreFile, serverPassword);

			additionalMessage =  ERROR_54;
			KeyStore clientKeystore = loadKeystore(clientKeystoreFile, clientPassword);

			additionalMessage =  ERROR_55;
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");

			additionalMessage =  ERROR_56;
			// The trust side of the server context comes from the peer's public keystore, so the
			// server can verify client certificates if the socket requests them.
			tmf.init(clientKeystore);  // Public keystore for POS or eftlink

			additionalMessage = ERROR_57;
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

			additionalMessage =  ERROR_58;
			kmf.init(serverKeystore, serverKeyPassword);

			additionalMessage =  ERROR_59;
			SSLContext sslContext = SSLContext.getInstance("TLS");

			additionalMessage =  ERROR_60;
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), secureRandom);

			additionalMessage =  ERROR_61;
			return sslContext.getServerSocketFactory();
		}
		catch (Exception e)
		{
			log.error(ERROR_TLS + additionalMessage, e);
		}

		return null;
	}

	/**
	 * Builds a password of the same length as input by swapping the two 4-bit halves of each
	 * character's 8-bit value and keeping the result only when it is an ASCII letter or digit.
	 */
	protected static char[] getPassword(String input)
    {
        char[] chars = new char[input.length()];
        for (int i = 0; i < input.length(); i++)
        {
            char chr = input.charAt(i);  // get char
            // The two 4-bit fields are exchanged, so which field counts as low does not change the
            // result.
            MsgBits msgBits = new MsgBits(8, chr);  // get nibble bits
            long lowNibble = msgBits.getValue(0, 3);
            long highNibble = msgBits.getValue(4, 7);
            msgBits.setValue(0, 3, highNibble);  // write nibbles in reverse order
            msgBits.setValue(4, 7, lowNibble);
            char decoded = (char) (msgBits.getValue());  // read as binary

            // Example: '6' is 0x36, swaps to 0x63, which is 'c' and is kept; 'A' is 0x41, swaps to
            // 0x14, a control character, so 'A' itself is used.
            boolean ok = (decoded >= 'A' && decoded <= 'Z') || (decoded >= 'a' && decoded <= 'z') ||
                    (decoded >= '0' && decoded <= '9');  // check if char is A-Z, a-z or 0-9
            if(!ok)
                decoded = chr;  // If not in range use the input character
            chars[i] = decoded;  // save into array
        }
        return chars;
    }
}
