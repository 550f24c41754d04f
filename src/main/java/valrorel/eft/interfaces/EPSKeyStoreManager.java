/*
 * Keeps secret strings in a JCEKS keystore file under the data folder. Each value is stored as the
 * password of a PBE secret key and recovered through that key's spec. The keystore password and
 * every entry password are derived from the file name or entry name by exchanging bit fields of
 * each character. Opening loads the data-folder file, else a classpath copy, else creates an empty
 * store with a test entry. A load failure or missing test entry leaves keyStore null, after which
 * reads return null and writes return false. Every put rewrites the whole file.
 */
package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.MsgBits;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;

public class EPSKeyStoreManager
{
  private static final String JCEKS = "JCEKS";
  private static final String PBE = "PBE";
  private static final String SALT = "EPSKeyStoreManager";
  /**
   * This is below setEntry's floor of 100000, so writes actually use 100000 iterations.
   */
  private static final int ITERATIONS = 10000;
  /**
   * Written into every newly created store and read back on every open, to confirm the derived
   * passwords match the store.
   */
  private static final String TEST_ENTRY = "test";

  private EPSLogger log = EPSLogger.getEPSLogger(EPSKeyStoreManager.class);

  private File keyStoreFile;
  private KeyStore keyStore;
  /**
   * Chooses the keystore password mapping: true keeps every swapped character, false uses the
   * alphanumeric-restricted form. updateKeystore must use the same choice so the file reopens.
   */
  private boolean useFullPassword = true;

  public EPSKeyStoreManager(String filename)
  {
    epsKeyStoreManager(filename, true, true);
  }

  public EPSKeyStoreManager(String localFolderPath, String filename)
  {
    epsKeyStoreManager(localFolderPath, filename, true, true);
  }
  
  public EPSKeyStoreManager(String filename, boolean searchClassPath, boolean useFullPassword)
  {
    epsKeyStoreManager(filename, searchClassPath, useFullPassword);
  }

  public void epsKeyStoreManager(String filename, boolean searchClassPath, boolean useFullPassword)
  {
    epsKeyStoreManager(null, filename, searchClassPath, useFullPassword);
  }
  
  /**
   * Resets keyStoreFile and the mapping first, so this public method can reopen a store on an
   * existing instance. localFolderPath is resolved through EFTLink.DATA; the shorter form passes
   * null.
   */
  public void epsKeyStoreManager(String localFolderPath, String filename, boolean searchClassPath, boolean useFullPassword)
  {
    keyStoreFile = null;
    this.useFullPassword = useFullPassword;

    if (!Utils.isNullOrEmpty(filename))
    {
      keyStoreFile = new File(EFTLink.DATA(localFolderPath), filename);
    }
    // Only a null or empty filename leaves keyStoreFile null, and the store then stays unset.
    if (keyStoreFile == null && Utils.isNullOrEmpty(filename))
    {
      log.error("Unable to locate keystore");
      return;
    }

    InputStream is = null;
    try
    {
      char[] keyStorePassword = null;

      // The keystore password depends only on the file name, so renaming the file changes the
      // password needed to open it.
      if (keyStoreFile.getName() != null && useFullPassword)
      {
        keyStorePassword = getPassword(keyStoreFile.getName());
      }
      else if (keyStoreFile.getName() != null)
      {
        keyStorePassword = getAsciiPassword(keyStoreFile.getName());
      }

      // A file in the data folder takes precedence over a copy under /keys on the classpath.
      // Classpath lookup errors are ignored and fall through to creating a new store.
      if (keyStoreFile.getName() != null && keyStoreFile.exists())
      {
        log.info("loading keystore <" + keyStoreFile.getName() + ">");
        is = new FileInputStream(keyStoreFile);
      }
      else
      {
        try
        {
          URL url = (new EFTLink()).getClass().getResource("/keys/" + filename);
          if (url != null)
          {
            log.info("loading keystore <" + url.getPath() + ">");
            is = url.openStream();
          }
        }
        catch (Exception e)
        {
          // ignore
        }
      }

      // load an existing keystore
      if (is != null)
      {
        keyStore = KeyStore.getInstance(JCEKS);
        try
        {
          // A wrong password or a damaged file throws here, and the outer catch then leaves
          // keyStore null.
          keyStore.load(is, keyStorePassword);
        }
        finally
        {
          is.close();
          is = null;
        }
      }
      else
      // create a new keystore
      {
        // The new store lives only in memory until a put calls updateKeystore.
        keyStore = KeyStore.getInstance(JCEKS);
        keyStore.load(null, keyStorePassword);
        setEntry(TEST_ENTRY, TEST_ENTRY.toCharArray(), SALT, ITERATIONS);
      }

      // check test entry exists
      if (getChars(TEST_ENTRY) == null)
      {
        String keyStoreFileName = null;
        if (keyStoreFile.getName() != null)
          keyStoreFileName = keyStoreFile.getName();
        log.error("invalid keystore - test entry not found: <" + keyStoreFileName + "> ");
        // With keyStore null, every later getChars returns null and every putChars returns false.
        keyStore = null;
      }
    }
    catch (Exception e)
    {
      log.error("failed to create/open keystore <" + filename + ">", e);
      keyStore = null;
    }
    finally
    {
      try
      {
        if (is != null)
        {
          is.close();
        }
      }
      catch (Exception e)
      {
        // ignore
      }
    }
  }

  private void updateKeystore() throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException
  {
    // Writes always go to the data-folder file, even for a store loaded from the classpath; the
    // first put creates the file.
    boolean newFile = !keyStoreFile.exists();
    if (newFile)
    {
      log.info("creating new keystore <" + keyStoreFile.getName() + ">");
    }
    else
    {
      log.info("updating keystore <" + keyStoreFile.getName() + ">");
    }
    FileOutputStream fos = null;
    try
    {
      // Uses the same mapping as the constructor, so the rewritten file reopens with the password
      // derived at open.
      char[] ksPassword = useFullPassword ? getPassword(keyStoreFile.getName()) : getAsciiPassword(keyStoreFile.getName());

      fos = new FileOutputStream(keyStoreFile);
      keyStore.store(fos, ksPassword);
    }

    finally
    {
      if (fos != null)
      {
        fos.close();
      }
    }
  }

  private char[] getAsciiPassword(String name)
  {
    return getPassword(name, true);
  }

  private char[] getPassword(String name)
  {
    return getPassword(name, false);
  }

  /**
   * Exchanges bit fields 0-3 and 4-7 of each character through MsgBits; the output has the same
   * length as the name. In ASCII mode, a result outside A-Z, a-z and 0-9 falls back to the
   * original character, so each output character is alphanumeric whenever the mapped or the
   * original one is.
   */
  private char[] getPassword(String name, boolean ascii)
  {
    char[] chars = new char[name.length()];

    for (int i = 0; i < name.length(); i++)
    {
      char ch = name.charAt(i);

      MsgBits msgBits = new MsgBits(8, ch);
      long lowNibble = msgBits.getValue(0, 3);
      long highNibble = msgBits.getValue(4, 7);
      msgBits.setValue(0, 3, highNibble);
      msgBits.setValue(4, 7, lowNibble);

      char mapped = (char) msgBits.getValue();
      if (ascii)
      {
        boolean ok = mapped >= 'A' && mapped <= 'Z'
                     || mapped >= 'a' && mapped <= 'z'
                     || mapped >= '0' && mapped <= '9';
        if ( !ok)
          mapped = ch;
      }
      chars[i] = mapped;
    }
    return chars;
  }

  /**
   * Returns null and logs an error when the store is unset or the entry is missing or unreadable.
   * A missing entry surfaces as an exception from getEntry and ends here.
   */
  public char[] getChars(String entryName)
  {
    if (keyStore != null)
    {
      try
      {
        return getEntry(entryName);
      }
      catch (Exception e)
      {
        log.error("keystore <" + keyStoreFile.getName() + "> entry <" + entryName + "> invalid or not found - " + e);
        return null;
      }
    }
    else
    {
      log.error("invalid keystore <" + (keyStoreFile == null ? null : keyStoreFile.getName()) + ">");
      return null;
    }
  }

  public byte[] getBytes(String entryName)
  {
    char[] chars = getChars(entryName);
    if (chars != null)
    {
      // Expects two uppercase hex characters per byte, as putBytes writes them; an odd trailing
      // character is ignored. For example, "1F" gives 1*16 + 15 = 31.
      byte[] bytes = new byte[chars.length / 2];

      byte hiByte;
      byte loByte;
      for (int i = 0; i < bytes.length; i++)
      {

        // Hi Byte
        hiByte = (byte) chars[i * 2];
        if (hiByte >= 'A')
        {
          hiByte -= 'A';
          hiByte += 10;
        }
        else
        {
          hiByte -= '0';
        }

        // Lo Byte
        loByte = (byte) chars[i * 2 + 1];
        if (loByte >= 'A')
        {
          loByte -= 'A';
          loByte += 10;
        }
        else
        {
          loByte -= '0';
        }

        // combine
        bytes[i] = (byte) (hiByte * 16 + loByte);
      }
      return bytes;
    }
    return null;
  }

  public boolean putChars(String entryName, char[] entryValue)
  {
    if (keyStore != null)
    {
      try
      {
        setEntry(entryName, entryValue, SALT, ITERATIONS);
        // The whole keystore file is rewritten after each put, using the same password mapping
        // the keystore was opened with.
        updateKeystore();
        return true;
      }
      catch (Exception e)
      {
        log.error("keystore <" + keyStoreFile.getName() + "> entry <" + entryName + "> invalid - " + e);
        return false;
      }
    }
    else
    {
      log.error("invalid keystore <" + (keyStoreFile == null ? null : keyStoreFile.getName()) + ">");
      return false;
    }
  }

  public boolean putBytes(String entryName, byte[] entryValue)
  {
    if (entryValue != null)
    {
      char[] charEntryValue = new char[entryValue.length * 2];
      for (int i = 0; i < entryValue.length; i++)
      {
        // Java bytes are signed, so -1 becomes 255 and is written as "FF".
        int unsigned = entryValue[i];
        if (unsigned < 0)
          unsigned += 256;
        int hiByte = unsigned / 16;
        if (hiByte < 10)
        {
          charEntryValue[i * 2] = (char) ('0' + hiByte);
        }
        else
        {
          charEntryValue[i * 2] = (char) ('A' + hiByte - 10);
        }
        int loByte = unsigned % 16;
        if (loByte < 10)
        {
          charEntryValue[i * 2 + 1] = (char) ('0' + loByte);
        }
        else
        {
          charEntryValue[i * 2 + 1] = (char) ('A' + loByte - 10);
        }
      }
      return putChars(entryName, charEntryValue);
    }
    // A null value goes through putChars to setEntry, which deletes the entry.
    return putChars(entryName, null);
  }

  private void setEntry(String entryName, char[] entryValue, String salt, int iterations) throws NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException
  {
    // A count is used only when it lies strictly between 100000 and 1000000; any other count,
    // including ITERATIONS, gives 100000.
    int localiterations = 100000;
    if (iterations > localiterations && iterations < 1000000)
    {
      localiterations = iterations;
    }
    if (entryValue == null)
    {
      keyStore.deleteEntry(entryName);
    }
    else
    {
      // Each entry is protected by a password derived from its own name in ASCII mode, which
      // getEntry recomputes the same way to read it back.
      char[] entryPassword = getAsciiPassword(entryName);
      KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(entryPassword);
      SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE);
      // The secret value becomes the PBE key's password, which getEntry recovers via getKeySpec.
      PBEKeySpec kspec = new PBEKeySpec(entryValue, salt.getBytes(), localiterations);
      SecretKey generatedSecret = factory.generateSecret(kspec);
      keyStore.setEntry(entryName, new KeyStore.SecretKeyEntry(generatedSecret), keyStorePP);
    }
  }

  private char[] getEntry(String entryName) throws NoSuchAlgorithmException, InvalidKeySpecException, KeyStoreException, UnrecoverableEntryException
  {
    // get the key - need to know the password used
    char[] entryPassword = getAsciiPassword(entryName);
    KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(entryPassword);
    SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE);
    KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) keyStore.getEntry(entryName, keyStorePP);
    PBEKeySpec keySpec = (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
    return keySpec.getPassword();
  }
}
