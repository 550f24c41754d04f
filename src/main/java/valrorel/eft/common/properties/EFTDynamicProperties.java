/*
 * Holds one lazily created properties object for EFTLinkDynamic.properties and calls store() after
 * every setProperty, so each change is saved as it is made.
 */
package valrorel.eft.common.properties;

import valrorel.eft.interfaces.EPSFileProperties;

public class EFTDynamicProperties extends EPSFileProperties {

	private static final long serialVersionUID = 1L;

	private static final String FILENAME = "EFTLinkDynamic.properties";

	private static EFTDynamicProperties instance;
	public static EFTDynamicProperties getInstance()
	{
		if (instance == null)
			instance = new EFTDynamicProperties();
		return instance;
	}

	private EFTDynamicProperties()
	{
		super(FILENAME);
	}

	@Override
	public Object setProperty(String key, String value)
	{
		Object result = super.setProperty(key, value);
		store();
		return result;
	}
}
