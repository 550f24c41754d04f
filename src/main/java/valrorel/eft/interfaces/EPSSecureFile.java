/*
 * Keeps a byte stream in a file under the EFTLink data directory, encrypted with AES/CBC under a
 * 16-byte key held in a keystore entry. The class's first load creates that key with SecureRandom
 * if it is missing. Callers write plaintext into the buffer from getOutputStream and then call
 * store, which writes the ciphertext followed by the IV. getInputStream splits the trailing IV off
 * the file, decrypts, and caches the result. Errors are logged, not thrown, so a failed read
 * returns null.
 */
package valrorel.eft.interfaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public class EPSSecureFile
{
	private static EPSLogger log = EPSLogger.getEPSLogger(valrorel.eft.interfaces.EPSSecureFile.class);

	private static final String EFTLINK_SECURE_FILE_KEYSTORE = "eftlink.file.jks";
	private static final String KEY_NAME = "key";
   private static final String ALGORITHM = "AES";
   private static final String CIPHER = "AES/CBC/PKCS5Padding";

   private static EPSKeyStoreManager keyStoreManager;

   static
   {
      // Initialise keystore

      keyStoreManager = new EPSKeyStoreManager(EFTLINK_SECURE_FILE_KEYSTORE);

      keyStoreManager = new EPSKeyStoreManager(EFTLINK_SECURE_FILE_KEYSTORE);

      // A null result means no key is stored yet, so a key is generated only then; an existing key
      // is kept and earlier files stay readable.
      byte[] bytes = keyStoreManager.getBytes(KEY_NAME);

      if (bytes == null)
      {
         log.info("initialising secure file keystore");

      	// Generate and store the keystore key

         SecureRandom random = new SecureRandom();

         // Sixteen random bytes give an AES-128 key.
         byte[] key = new byte[16];

         random.nextBytes(key);

         keyStoreManager.putBytes(KEY_NAME, key);
      }
   }

   private File file;
	private ByteArrayOutputStream byteArrayOutputStream;
	private ByteArrayInputStream byteArrayInputStream;

   public EPSSecureFile(String filename)
   {
   	file = new File(EFTLink.DATA(), filename);
   }

   public OutputStream getOutputStream()
   {
   	// The buffer is created once per instance, so everything written through any returned stream
   	// before store is encrypted together.
   	if (byteArrayOutputStream == null)
   	{
   		byteArrayOutputStream = new ByteArrayOutputStream();
   	}

   	return byteArrayOutputStream;
   }

   public InputStream getInputStream()
   {
   	// The file is decrypted only on the first successful call, and later calls return the same
   	// cached stream without rereading the file.
   	if (byteArrayInputStream == null)
   	{
   		FileInputStream fis = null;

   		try
   		{
      		fis = new FileInputStream(file);

	         byte[] encryptedData = new byte[(int)file.length()];

	         fis.read(encryptedData);

	         byte[] key = keyStoreManager.getBytes(KEY_NAME);

	         SecretKeySpec skeySpec = new SecretKeySpec(key, 0, key.length, ALGORITHM);

	         Cipher cipher = Cipher.getInstance(CIPHER);

	         IvParameterSpec ivParams = null;

	         // The IV reported by this uninitialised cipher serves only to learn the IV length,
	         // which is 16 bytes for AES, because the stored IV replaces it below.
	         AlgorithmParameters params = cipher.getParameters();

	         if (params != null)
	         {
		         IvParameterSpec paramSpec = params.getParameterSpec(IvParameterSpec.class);

		         byte[] ivBytes = null;

		         if (paramSpec != null)
		         {
			         ivBytes = paramSpec.getIV();
		         }

	         	// The IV is stored after the encrypted data, so strip it from the end

	         	if ((encryptedData != null) &&
	         	    (ivBytes != null)       && (ivBytes.length > 0) &&
	         	    (encryptedData.length > ivBytes.length))
	         	{
	         		// For example, a 48-byte file with a 16-byte IV splits into bytes 32 to 47 as
	         		// the IV and bytes 0 to 31 as the ciphertext.
	         		ivBytes = Arrays.copyOfRange(encryptedData, encryptedData.length - ivBytes.length, encryptedData.length);
	         		encryptedData = Arrays.copyOfRange(encryptedData, 0, encryptedData.length - ivBytes.length);
	         	}

		         if ((ivBytes != null) && (ivBytes.length > 0))
		         {
	            	ivParams = new IvParameterSpec(ivBytes);
		         }
	         }

	         // CBC decryption needs an IV, so when none was found this call throws and the error
	         // is logged.
	         cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);

	         byte[] decryptedData = cipher.doFinal(encryptedData);

	         byteArrayInputStream = new ByteArrayInputStream(decryptedData);
         }
         catch (Exception e)
         {
      		log.info("error reading <" + file.getName() + "> - " + e);
         }
         finally
      	{
      		if (fis != null)
      		{
      			try
      			{
			         fis.close();
      			}
               catch (IOException e)
               {
            		log.info("error closing FileInputStream for <" + file.getName() + "> - " + e);
               }
      		}
      	}
   	}

   	return byteArrayInputStream;
   }

   public void store()
   {
   	FileOutputStream fos = null;

		try
		{
		   byte[] key = keyStoreManager.getBytes(KEY_NAME);

	      SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);

	      Cipher cipher = Cipher.getInstance(CIPHER);

	    	// If getOutputStream was never called, the buffer is null and the resulting exception
	    	// is only logged, leaving the file untouched.
	    	byte[] rawData = byteArrayOutputStream.toByteArray();

	      IvParameterSpec ivParams = null;

	      // The IV the cipher reports is passed back into init, so the bytes appended after the
	      // ciphertext are exactly the IV used to encrypt.
	      AlgorithmParameters params = cipher.getParameters();

	      if (params != null)
	      {
		      IvParameterSpec paramSpec = params.getParameterSpec(IvParameterSpec.class);

		      byte[] ivBytes = null;

		      if (paramSpec != null)
		      {
			      ivBytes = paramSpec.getIV();
		      }

		      if (ivBytes != null)
		      {
	         	ivParams = new IvParameterSpec(ivBytes);
		      }
	      }

	      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

	    	byte[] encryptedData = cipher.doFinal(rawData);

	    	// The file is opened only after encryption succeeds, so an encryption error leaves the
	    	// previous contents in place.
	    	fos = new FileOutputStream(file);

      	fos.write(encryptedData);

      	if ((ivParams != null) && (ivParams.getIV() != null))
      	{
      		// Putting the IV last gives the layout that getInputStream expects when it strips the
      		// IV from the end.
      		fos.write(ivParams.getIV());
      	}

	    	fos.close();
		}
		catch (Exception e)
		{
    		log.info("error writing <" + file.getName() + ">", e);
		}
   	finally
   	{
   		if (fos != null)
   		{
   			try
   			{
		    		fos.close();
   			}
            catch (IOException e)
            {
         		log.info("error closing FileOutputStream for <" + file.getName() + "> - " + e);
            }
   		}
   	}
   }
}
