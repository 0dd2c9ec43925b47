package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * The configuration files of the device that the lists use.
 */
public class ConfigFileResult
{
	/**
	 * @return the folder of the device's configuration that holds the calculated fields ($CALCFIELDS_DIR, by
	 *         default $CONF/calcfields): the expression of field F for the expression set E is the file E/F.exp
	 */
	public static String getCalculatedFieldsDir()
	{
		return IMEnvBase.getEnv("CALCFIELDS_DIR");
	}
}
