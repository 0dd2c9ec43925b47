package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The settings of a device that this device asks for studies (another device of the tree, a Q/R provider, this
 * device's archive): $CONF/devices/&lt;id&gt;.rec.
 */
public class DeviceConfig
{
	/** The number of studies asked at most when a device sets none. */
	static final int DEFAULT_QUERY_RETRIEVE_LIMIT = 200;

	private final IMProperties m_settings = new IMProperties();

	public DeviceConfig(String deviceId)
	{
		m_settings.recRead(IMEnvBase.getEnv("CONF") + "/devices/" + deviceId + ".rec");
	}

	/**
	 * @return how many studies a query asks the device for at most (QueryRetrieveLimit)
	 */
	public int getQueryRetrieveLimit()
	{
		return Integer.parseInt(m_settings.getProperty("QueryRetrieveLimit", String.valueOf(DEFAULT_QUERY_RETRIEVE_LIMIT)));
	}
}
