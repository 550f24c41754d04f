/*
 * Gives one shared instance of the EftlinkConfig.properties file properties, cached in
 * EPSContextProperties under "EFTConfigProperties". getInstance returns the cached one or creates
 * and stores it. FILEPATH puts the file under EFTLink's instance root.
 */
package valrorel.eft.common.properties;

import java.io.File;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSContextProperties;
import valrorel.eft.interfaces.EPSFileProperties;

public class EFTConfigProperties extends EPSFileProperties {

	private static final long serialVersionUID = 1L;

	public static final String FILENAME = "EftlinkConfig.properties";
	public static String FILEPATH()
	{
		return EFTLink.INSTANCE_ROOT().getPath() + File.separator + FILENAME;
	}

	public static EFTConfigProperties getInstance()
	{
		EFTConfigProperties instance = (EFTConfigProperties)EPSContextProperties.get("EFTConfigProperties");
		if (instance == null)
		{
			instance = new EFTConfigProperties();
			EPSContextProperties.put("EFTConfigProperties", instance);
		}
		return instance;
	}
	private EFTConfigProperties()
	{
		super(FILENAME);
	}

}
