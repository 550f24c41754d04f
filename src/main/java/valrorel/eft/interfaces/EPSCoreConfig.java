/*
 * Holds one core's configuration. The number and implementing-class spec are fixed at
 * construction; the alias and properties stay null until their setters are called.
 */
package valrorel.eft.interfaces;

public class EPSCoreConfig
{
  private int coreNumber;
  private String coreSpec;
  private String alias;
  private EPSProperties properties;

  public EPSCoreConfig(int coreNumber,
                       String implementingClass)
  {
    this.coreNumber = coreNumber;
    // The constructor argument implementingClass is stored as coreSpec, which getCoreSpec returns.
    this.coreSpec = implementingClass;
  }

  public int getCoreNumber()
  {
    return coreNumber;
  }

  public String getCoreSpec()
  {
    return coreSpec;
  }

  public String getAlias()
  {
    return alias;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public EPSProperties getProperties()
  {
    return properties;
  }

  public void setProperties(EPSProperties properties)
  {
    this.properties = properties;
  }
}
