/*
 * Encrypts and decrypts bytes with a symmetric key held in a keystore under the entry "key",
 * beside entries naming the key algorithm, cipher transformation, key size and iteration count.
 * The constructor reads default settings from properties. createKeyStore or recreateKeyStore must
 * write a key before encrypt or decrypt can run. Those two read the key and the stored algorithm
 * and cipher names on each call, and fall back to the constructor's settings if reading the names
 * throws. Results are EncryptionData holding hex ciphertext and IV. recreateKeyStoreAndPassword
 * moves one password from the old key to a new one.
 */
package valrorel.eft.common.encryption;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSKeyStoreManager;
import valrorel.eft.interfaces.EPSProperties;

public class Encryptor {
    public static final String KEY_NAME = "key";
    public static final String ALG_NAME = "alg";
    public static final String KEYSTORE_KEYGEN_TYPE = "KeyGenType";
    public static final String KEYSTORE_KEYGEN_TYPE_DEFAULT = "AES";
    public static final String KEYSTORE_CIPHER_TYPE = "CipherType";
    public static final String KEYSTORE_CIPHER_TYPE_DEFAULT = "AES/CBC/PKCS5Padding";
    public static final String KEYSTORE_KEYSIZE = "Keysize";
    public static final String KEYSTORE_KEYSIZE_DEFAULT = "128";
    public static final String KEYSTORE_ITERATIONS = "Iterations";
    public static final String KEYSTORE_ITERATIONS_DEFAULT = "100000";

    /**
     * Property names read by the constructor. The KEYSTORE_ names above are the keystore entry
     * names, and the _DEFAULT values apply when a property is absent.
     */
    public static final String CRYPTO_ITERATIONS = "crypto.iterations";
    public static final String CRYPTO_KEY_SIZE = "crypto.keySize";
    public static final String CRYPTO_CYPHER_TYPE = "crypto.cipherType";
    public static final String CRYPTO_KEY_GEN_TYPE = "crypto.keygenType";

    private final String keygenType;
    private final String cipherType;
    private final String keySize;
    private final String iterations;

    private final String keystore;
    private final EPSKeyStoreManager keystoreManager;

    /**
     * Reassigned by each encrypt and decrypt call rather than kept from one call to the next.
     */
    private SecretKeySpec skeySpec;
    private Cipher cipher;

    public Encryptor(String keystore, String propertiesFile) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this(keystore, new EPSFileProperties(propertiesFile));
    }

    /**
     * The four settings stay as strings, so a non-numeric key size only shows up when generateKey
     * parses it.
     */
    public Encryptor(String keystore, EPSProperties props) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.keystore = keystore;
        keystoreManager = new EPSKeyStoreManager(keystore);
        keygenType = props.getProperty(CRYPTO_KEY_GEN_TYPE, KEYSTORE_KEYGEN_TYPE_DEFAULT);
        cipherType = props.getProperty(CRYPTO_CYPHER_TYPE, KEYSTORE_CIPHER_TYPE_DEFAULT);
        keySize = props.getProperty(CRYPTO_KEY_SIZE, KEYSTORE_KEYSIZE_DEFAULT);
        iterations = props.getProperty(CRYPTO_ITERATIONS, KEYSTORE_ITERATIONS_DEFAULT);
    }
    
    public String getKeygenType() {
		return keygenType;
	}
    
    public String getCipherType() {
    	return cipherType;
    }

	public String getKeySize() {
		return keySize;
	}
	
	public String getIterations() {
		return iterations;
	}
	
	public String getKeyStore() {
		return keystore;
	}

	/**
	 * True once an entry named "key" has been written by createKeyStore or recreateKeyStore.
	 */
	public boolean keyExists() {
		return (null != keystoreManager.getBytes(KEY_NAME));
	}
    
    /**
     * Generates the key from the constructor's settings and writes it first, then writes the four
     * settings themselves.
     */
    public void createKeyStore() throws NoSuchAlgorithmException {
    	keystoreManager.putBytes(KEY_NAME, generateKey());
    	keystoreManager.putBytes(KEYSTORE_KEYGEN_TYPE, getKeygenType().getBytes());
    	keystoreManager.putBytes(KEYSTORE_CIPHER_TYPE, getCipherType().getBytes());
    	keystoreManager.putBytes(KEYSTORE_KEYSIZE, getKeySize().getBytes());
    	keystoreManager.putBytes(KEYSTORE_ITERATIONS, getIterations().getBytes());
    }
    
    /**
     * Each argument that is null or empty falls back to the constructor's value. For example,
     * recreateKeyStore(null, null, "256", null) makes a 256-bit key of the configured type and
     * keeps the configured cipher and iteration count.
     */
    public void recreateKeyStore(String argKeyGenType, String argCipherType, String argKeySize, String argIterations)
    		throws NoSuchAlgorithmException {
    	byte[] key = null;
    	String keySizeTemp = null;
    	// determine keysize for the new key
    	if ((null != argKeySize) && !Utils.isNullOrEmpty(argKeySize))
    		keySizeTemp = argKeySize;
    	else
    		keySizeTemp = keySize;
    	// the cipher name is checked before any entry is written
    	String cipherTemp = ((null != argCipherType) && !Utils.isNullOrEmpty(argCipherType)) ? argCipherType : cipherType;
    	// Checking the cipher name first means an unknown transformation throws before any
    	// keystore entry is written. A padding error is rethrown as NoSuchAlgorithmException to
    	// fit this method's throws clause.
    	try {
    		Cipher.getInstance(cipherTemp);
    	}
    	catch (NoSuchPaddingException e) {
    		throw new NoSuchAlgorithmException(e.getMessage(), e);
    	}
		// The key is generated before its type entry is written, so a bad type or size also throws
		// before any write.
		if ((null != argKeyGenType) && !Utils.isNullOrEmpty(argKeyGenType)) {
    		key = generateKey(argKeyGenType, keySizeTemp);
        	keystoreManager.putBytes(KEYSTORE_KEYGEN_TYPE, argKeyGenType.getBytes());
		}
		else {
    		key = generateKey(keygenType, keySizeTemp);
    		keystoreManager.putBytes(KEYSTORE_KEYGEN_TYPE, keygenType.getBytes());
		}
    	if ((null != argCipherType) && !Utils.isNullOrEmpty(argCipherType))
    		keystoreManager.putBytes(KEYSTORE_CIPHER_TYPE, argCipherType.getBytes());
    	else
    		keystoreManager.putBytes(KEYSTORE_CIPHER_TYPE, cipherType.getBytes());
    	// keysize must match
    	keystoreManager.putBytes(KEYSTORE_KEYSIZE, keySizeTemp.getBytes());
    	if ((null != argIterations) && !Utils.isNullOrEmpty(argIterations))
    		keystoreManager.putBytes(KEYSTORE_ITERATIONS, argIterations.getBytes());
    	else
    		keystoreManager.putBytes(KEYSTORE_ITERATIONS, iterations.getBytes());
    	// The key is written only after all four setting entries.
    	keystoreManager.putBytes(KEY_NAME, key);
    }

    /**
     * The password and IV arrive as hex text, and an IV of "null" in any case is skipped, so
     * decrypt gets no IV. The password is decrypted under the current key and settings, the
     * keystore is recreated, and the password is encrypted under the new key. Its plaintext bytes
     * are then zeroed.
     */
    public EncryptionData recreateKeyStoreAndPassword(String encryptedPassword, String encryptionIV,
    		String keyGenType, String cipherType, String keySize, String iterations)
    		throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, 
    				NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
    				InvalidParameterSpecException {
    	EncryptionData ed = new EncryptionData();
    	ed.setEncryptedDataFromHex(encryptedPassword);
    	if (!"null".equalsIgnoreCase(encryptionIV))
    		ed.setEncryptedDataIVFromHex(encryptionIV);
    	byte[] password = decrypt(ed);

    	recreateKeyStore(keyGenType, cipherType, keySize, iterations);
    	ed = encrypt(password);
    	for(int clearLp = 0; clearLp < password.length; clearLp++) {
    		password[clearLp] = 0;
    	}
    	return ed;
    }

    public byte[] generateKey() throws NoSuchAlgorithmException {
    	return generateKey(keygenType, keySize);
    }

    /**
     * keySize is parsed as a decimal bit count, so "128" gives a 16-byte AES key. A non-numeric
     * value throws NumberFormatException.
     */
    public byte[] generateKey(String keygenType, String keySize) throws NoSuchAlgorithmException {
    	KeyGenerator keyGen = KeyGenerator.getInstance(keygenType);
        keyGen.init(Integer.valueOf(keySize).intValue());
        SecretKey secretKey = keyGen.generateKey();
        return secretKey.getEncoded();
    }
    
    /**
     * The text becomes bytes in the platform default charset, so decrypting gives those bytes, not
     * the string.
     */
    public EncryptionData encrypt(final String plainData) 
    		throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
    				NoSuchAlgorithmException, NoSuchPaddingException, InvalidParameterSpecException,
    				InvalidAlgorithmParameterException {
    	return encrypt(plainData.getBytes());
    }
        
    public EncryptionData encrypt(byte[] plainData) 
    		throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
    				NoSuchAlgorithmException, NoSuchPaddingException, InvalidParameterSpecException,
    				InvalidAlgorithmParameterException {
        // A key entry must exist, because with none, key.length below throws.
        byte[] key = keystoreManager.getBytes(KEY_NAME);
        String cryptalgorithm, cryptcipher;
        // Any exception while reading either name switches both names to the constructor's
        // settings. For example, a missing entry makes new String throw.
        try {
        	byte[] alg = keystoreManager.getBytes(KEYSTORE_KEYGEN_TYPE);
        	byte[] cip = keystoreManager.getBytes(KEYSTORE_CIPHER_TYPE);
        	cryptalgorithm = new String(alg);
        	cryptcipher = new String(cip);
        }
        catch (Exception ex) {
        	cryptalgorithm = keygenType;
        	cryptcipher = cipherType;
        }
        skeySpec = new SecretKeySpec(key, 0, key.length, cryptalgorithm);
        cipher = Cipher.getInstance(cryptcipher);
        IvParameterSpec ivParams = null;
        // If the cipher reports parameters before init and the runtime is not 1.7, their IV is
        // passed to init. Otherwise ivParams stays null and init may choose its own IV.
        AlgorithmParameters params = cipher.getParameters();
        if (null != params && !Utils.isJava17()) {
        	IvParameterSpec ps =
			        params.getParameterSpec(IvParameterSpec.class);
        	byte[] iv2 = null;
	        if (null != ps)
	        	iv2 = ps.getIV();
	        if (null != iv2)
	        	ivParams = new IvParameterSpec(iv2);
	    }
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
        byte[] encrypted = cipher.doFinal(plainData);
        EncryptionData ed = new EncryptionData();
        ed.setEncryptedDataToHex(encrypted);
        // The IV is stored as hex when one was passed to init. On 1.7, when no parameters existed
        // before init, the IV the cipher chose during init is read back instead. In every other
        // case no IV is stored.
        if (null != ivParams && null != ivParams.getIV()) {
        	ed.setEncryptedDataIVToHex(ivParams.getIV());
        }
        else if (Utils.isJava17() && params == null) {
        	params = cipher.getParameters();
        	if (null != params) {
        		IvParameterSpec ps =
				        params.getParameterSpec(IvParameterSpec.class);
    	    	byte[] iv2 = null;
    	        if (null != ps)
    	        	iv2 = ps.getIV();
    	        if (null != iv2)
    	        	ed.setEncryptedDataIVToHex(iv2);
			}
        }
        return ed;
    }
    
    /**
     * Reads the key and names the same way encrypt does, then decodes the hex ciphertext and IV
     * from the EncryptionData.
     */
    public byte[] decrypt(EncryptionData ed)
    		throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
    				NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        byte[] key = keystoreManager.getBytes(KEY_NAME);
        String cryptalgorithm, cryptcipher;
        try {
        	byte[] alg = keystoreManager.getBytes(KEYSTORE_KEYGEN_TYPE);
        	byte[] cip = keystoreManager.getBytes(KEYSTORE_CIPHER_TYPE);
        	cryptalgorithm = new String(alg);
        	cryptcipher = new String(cip);
        }
        catch (Exception ex) {
        	cryptalgorithm = keygenType;
        	cryptcipher = cipherType;
        }
        skeySpec = new SecretKeySpec(key, 0, key.length, cryptalgorithm);
        cipher = Cipher.getInstance(cryptcipher);
        byte[] bytes = ed.getEncryptedDataBytes();
        IvParameterSpec ivParams = null;
        AlgorithmParameters params = cipher.getParameters();
        // The stored IV goes to init whenever the cipher reports parameters. On 1.7 it goes to
        // init only when it is non-empty and its text is not "null". In all other cases init gets
        // a null spec.
        if (null != params ||
        	(Utils.isJava17() && null != ed.getEncryptedDataIVBytes() && 
        		ed.getEncryptedDataIVBytes().length > 0 && 
        			!"null".equalsIgnoreCase(ed.getEncryptedDataIVHexString()))){
        	byte[] iv2 = ed.getEncryptedDataIVBytes();
	        ivParams = null;
	        if (null != iv2)
	        	ivParams = new IvParameterSpec(iv2);
	    }
        // The key and IV must be those used by encrypt. Otherwise doFinal can throw
        // BadPaddingException or return wrong bytes.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
        return cipher.doFinal(bytes);
    }
}
