/*
 * Loads a property set from a file in a local folder when one exists, otherwise from a same-named
 * classpath resource, and can write it back with store. Construction does not throw: an invalid
 * folder, a missing resource or a read error is logged and leaves the set empty. A classpath or
 * URL load clears filename, which makes store do nothing. propertyFileExist becomes true only when
 * the local file is found.
 */
package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public class EPSFileProperties
  extends EPSProperties
{
  private static final long serialVersionUID = 1L;
  private EPSLogger log = EPSLogger.getEPSLogger(EPSFileProperties.class);

  private String filename;
  private boolean propertyFileExist;

  public EPSFileProperties(String filename)
  {
    this(filename, null);
  }
  
  public EPSFileProperties(String filename, String folder)
  {
    this.filename = filename;
    InputStream local = null;
    if (filename != null)
    {
      try
      {
        // A null folder or "." means the instance root; see getLocalFolder.
        File parent = getLocalFolder(folder);
        // An invalid folder throws into the generic catch below, so nothing is loaded, the
        // classpath is not tried, and propertyFileExist stays false.
        if ( ! EFTLink.isValidFolder(parent))
          throw new Exception("local folder not valid: " + parent.getCanonicalPath());

        if (parent != null && new File(parent, filename).exists())
        { // try local location override
          propertyFileExist = true;
          log.info("loading properties file " + filename + " from "
                   + parent.getCanonicalPath());
          try
          {
            local = new FileInputStream(new File(parent, filename));
            load(local);
          }
          finally
          {
            // Close errors are only logged, so a file that was read still counts as loaded.
            closeResource(local, filename);
          }
        }
        else
        { // use embedded location
          // Classpath resources use '/', so a name such as "conf\app.properties" becomes
          // "conf/app.properties" and is looked up from the classpath root.
          filename = filename.replace(File.separatorChar, '/');
          URL url = getClass().getResource("/" + filename);
          if (url != null)
            urlConstructor(url);
          else
          {
            log.warn("properties file error " + filename + " not found");
            propertyFileExist = false;
          }
        }
      }
      catch (IOException e)
      {
        log.error("file error reading properties from " + filename
                  + " - " + e);
      }
      catch (Exception e)
      {
        log.error("error reading properties " + e);
      }
    }
    else
    {
      propertyFileExist = false;
    }
  }

  /**
   * Null or "." give the instance root. A "./" or ".<separator>" prefix is appended to the root;
   * for example, "./cfg" under /opt/app gives /opt/app/./cfg, which names the same folder. Any
   * other path is used as given. Returns null when resolving the root's canonical path fails.
   */
  private File getLocalFolder(String localFolderPath)
  {
    File localFolder = null;
    try
    {
      if (localFolderPath == null || localFolderPath.equals("."))
      {
        localFolder = EFTLink.INSTANCE_ROOT();
      }
      else
      if (localFolderPath.startsWith("./") || localFolderPath.startsWith("." + File.separator))
      {
        String subFolder = localFolderPath.replace('/', File.separatorChar);
        localFolderPath = EFTLink.INSTANCE_ROOT().getCanonicalPath() + File.separatorChar + subFolder;
        localFolder = new File(localFolderPath);
      }
      else
      {
        localFolder = new File(localFolderPath);
      }
    }
    catch (IOException e)
    {
      log.error("error getting EFTLink primary root location: " + e);
    }
    return localFolder;
  }
  
  private void urlConstructor(URL url)
  {
    // Clearing filename makes store do nothing for classpath and URL loads.
    filename = null;
    log.info("loading properties file " + url.getPath());
    try
    {
      InputStream inputStream = url.openStream();
      try
      {
        load(inputStream);
      }
      finally
      {
        closeResource(inputStream, url.getPath());
      }
    }
    catch (IOException e)
    {
      log.error("file error reading properties from " + url.getPath()
                + " - " + e);
    }
  }

  /**
   * Loads straight from the URL; filename ends null and propertyFileExist false.
   */
  public EPSFileProperties(URL url)
  {
    urlConstructor(url);
  }

  public String getFilename()
  {
    return filename;
  }

  private void closeResource(InputStream resource, String ref)
  {
    if (resource != null)
    {
      try
      {
        resource.close();
      }
      catch (IOException e)
      {
        log.info("error closing <" + ref + "> - " + e);
      }
    }
  }

  private void closeResource(OutputStream resource, String ref)
  {
    if (resource != null)
    {
      try
      {
        resource.close();
      }
      catch (IOException e)
      {
        log.info("error closing <" + ref + "> - " + e);
      }
    }
  }

  public void store()
  {
    if (filename != null)
    {
      OutputStream outputStream = null;
      try
      {
        // Writes under the instance root by file name, whichever folder the set was read from.
        // Failures are logged, not thrown.
        outputStream = new FileOutputStream(new File(EFTLink.INSTANCE_ROOT(), filename));
        super.store(outputStream, null);
        log.debug("properties file " + filename + " updated/created");
      }
      catch (Exception e)
      {
        log.error("failed to store " + filename + " - " + e);
      }
      finally
      {
        closeResource(outputStream, filename);
      }
    }
  }

  public boolean isPropertyFileExist()
  {
    return propertyFileExist;
  }
}
