/*
 * Console helpers that encrypt values with an Encryptor keystore, print the hex results and
 * collect them into EPSProperties. handleEncryption makes sure the keystore exists, then walks the
 * question rows and encrypts either the shared input or a line read from standard input through
 * getEncryptedData, which returns the ciphertext and IV as hex. createKeystore and
 * recreateKeystore wrap keystore creation and migration, printing a message instead of throwing on
 * failure. All prompts share the one scanner on System.in.
 */
package valrorel.eft.common.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

public final class EncryptorUtils {
	/**
	 * getUserInput reads one line from this scanner per call and blocks until a line arrives.
	 */
	private static final Scanner scanner = new Scanner(System.in);

	private EncryptorUtils() {}
	
	
	public static EPSProperties handleEncryption(final String keyStoreName, final String propertyFile, final String userInput, final String[][] requiredUserInput)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		
		final Encryptor encryptor = new Encryptor(keyStoreName, propertyFile);
		// encrypt needs an existing keystore, so one is created here only when it is missing.
		if (!encryptor.keyExists()) {
				encryptor.createKeyStore();
		}

		String[] encryptedData = null;
		final EPSProperties encryptedProperties = new EPSProperties();
		try {
			// Each row is {question, property key, IV property key}, and missing trailing entries
			// become null. For example, {"Password: ", "db.pass"} stores the ciphertext under
			// db.pass and no IV.
			for (final String[] innerArray : requiredUserInput) {
				final String question = innerArray.length > 0 ? innerArray[0] : null;
				final String keyName = innerArray.length > 1 ? innerArray[1] : null;
				final String keyNameIv = innerArray.length > 2 ? innerArray[2] : null;
				
				// A non-empty userInput is encrypted again for every row, with no prompt shown.
				// Otherwise each row's question is printed and one line is read. A null question
				// makes getUserInput return null, getEncryptedData then returns null, and the row
				// is skipped.
				if (Utils.isNullOrEmpty(userInput)) {
					encryptedData = getEncryptedData(encryptor, getUserInput(question));
				} else {
					encryptedData = getEncryptedData(encryptor, userInput.getBytes());
				}
				
				if(!Utils.isNullOrEmpty(encryptedData) && !Utils.isNullOrEmpty(keyName)) {
					encryptedProperties.setProperty(keyName, encryptedData[0]);
					if (!Utils.isNullOrEmpty(keyNameIv)) {
						encryptedProperties.setProperty(keyNameIv, encryptedData[1]);
					}
				} else if (!Utils.isNullOrEmpty(encryptedData)){
					System.out.println("encrypted string: "+encryptedData[0]);
					System.out.println("encrypted string IV: "+encryptedData[1]);
					System.out.println("Please update the relevant property within the properties file with the new encrypted string.");
				}
			}
			
		} catch (final Exception e) {
			System.out.println("handleEncryption error");
			// Failures inside the loop are rethrown as IllegalStateException. Exceptions from
			// building the Encryptor or creating the keystore happen before the try and propagate
			// unwrapped.
			throw new IllegalStateException("handleEncryption error", e);
		}
		
		return encryptedProperties;
		
	}
	/**
	 * Decrypts the source value with its IV and encrypts the plaintext again, producing a new IV.
	 * The value is stored only when non-empty ciphertext comes back, and keyIv is set only when an
	 * IV was produced.
	 */
	private static void reEncryptProperties(final Encryptor encryptor, final EPSFileProperties sourceFileProperties, final EPSProperties encryptedProperties,
			final String key, final String keyIv) throws Exception {

		final String[] encryptedData = getEncryptedData(encryptor,
				getDecryptedData(encryptor, sourceFileProperties.getProperty(key), sourceFileProperties.getProperty(keyIv)));

		if (!Utils.isNullOrEmpty(encryptedData) && !Utils.isNullOrEmpty(encryptedData[0])) {
			encryptedProperties.setProperty(key, encryptedData[0]);

			if (encryptedData.length > 1 && !Utils.isNullOrEmpty(encryptedData[1])) {
				encryptedProperties.setProperty(keyIv, encryptedData[1]);
			}
		}
	}
	
	private static byte[] getDecryptedData(final Encryptor encryptor, final String encryptedData, final String encryptedDataIv)
			throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException {
		// Missing ciphertext yields null instead of an exception.
		if (Utils.isNullOrEmpty(encryptedData)) {
			System.out.println("encrypted data not found in the properties file. Aborting..");
			return null;
		}

		final EncryptionData ed = new EncryptionData();
		ed.setEncryptedDataFromHex(encryptedData);
		// The IV is optional. Without one, EncryptionData carries only the ciphertext.
		if (!Utils.isNullOrEmpty(encryptedDataIv)) {
			ed.setEncryptedDataIVFromHex(encryptedDataIv);
		}
		return encryptor.decrypt(ed);
	}

	public static String[] getEncryptedData(Encryptor encryptor, final byte[] plainData) throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidParameterSpecException, InvalidAlgorithmParameterException {
		if (Utils.isNullOrEmpty(plainData)) {
			return null;
		}

		final EncryptionData encryptionData = encryptor.encrypt(plainData);
		// Index 0 is the hex ciphertext and index 1 the hex IV. handleEncryption and
		// reEncryptProperties rely on this order.
		String encryptedData[] = new String[2];
		encryptedData[0] = encryptionData.getEncryptedDataHexString();
		encryptedData[1] = encryptionData.getEncryptedDataIVHexString();
		System.out.println("encrypted user input: " + encryptedData[0]);
		System.out.println("New encrypted IV for user input: " + encryptedData[1]);
		return encryptedData;
	}

	public static byte[] getUserInput(String msg) {
		if (Utils.isNullOrEmpty(msg)) {
			return null;
		}

		// print leaves no newline, so the typed answer follows the prompt on the same line.
		System.out.print(msg);
		final String data = scanner.nextLine();

		return data.getBytes();
	}

	public static void createKeystore(final String keyStoreName, final String optionalPropertyFile) {
		try {
			Encryptor encryptor = null;
			encryptor = new Encryptor(keyStoreName, optionalPropertyFile);
			encryptor.createKeyStore();
			System.out.println(keyStoreName + " created.");
		} catch (final Exception e) {
			System.out.println("createKeystore error");
		}
	}

	public static EPSProperties recreateKeystore(final String keyStoreName, final String propertyFile, final String optionalKeyGenType,
			final String optionalCipherType, final String optionalKeySize, final String optionalIterations,
			final HashMap<String, String> keyIVpropertiesMap) {

		// Starts empty so that a failed migration returns empty properties rather than null.
		EPSProperties encryptedProperties = new EPSProperties();
		System.out.println(keyStoreName + " recreation");
		if (optionalKeyGenType != null) {
			System.out.println(" keygen type: " + optionalKeyGenType);
		}
		if (optionalCipherType != null) {
			System.out.println(" cipher type: " + optionalCipherType);
		}
		if (optionalKeySize != null) {
			System.out.println(" key size: " + optionalKeySize);
		}
		if (optionalIterations != null) {
			System.out.println(" number of iterations: " + optionalIterations);
		}

		try {
			encryptedProperties = Encryptor.migrateKeyStore(keyStoreName, propertyFile, optionalKeyGenType, optionalCipherType, optionalKeySize,
					optionalIterations, keyIVpropertiesMap);
		} catch (final Exception e) {
			System.out.println("recreateKeystore error");
		}
		return encryptedProperties;
	}

}
