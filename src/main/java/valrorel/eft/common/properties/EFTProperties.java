/*
 * Settings read from a named file; each constructor only passes the file name to the
 * EPSFileProperties base.
 */
package valrorel.eft.common.properties;

import valrorel.eft.interfaces.EPSFileProperties;

import org.apache.log4j.Logger;

public class EFTProperties extends EPSFileProperties
{
	public EFTProperties(String filename)
	{
		super(filename);
	}
	
	public EFTProperties(String filename, Logger log)
	{
		super(filename);
	}
}
