package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * The fields of the archive lists. Its mode tells which archives a list asks; the enterprise archive is this
 * device's study table, the old-style archive its Archive table.
 */
public class ArchivesFieldManager extends IMFieldManager
{
	public enum MODE
	{
		QR_ARCHIVES, EP_ARCHIVES, AUTORETRIEVES, ENTERPRISE_ONLY, OLD_STYLE_ONLY
	}

	/** Who asks: this device's own page, or another device. */
	public enum ISSUER
	{
		LOCAL, REMOTE
	}

	private final MODE m_mode;

	/**
	 * @param issuer who asks; the fields are the same for both
	 */
	public ArchivesFieldManager(MODE mode, ISSUER issuer)
	{
		super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
				new String[] { mode == MODE.OLD_STYLE_ONLY ? "Archive" : IMEnvBase.getEnv("STUDYTBL") });
		m_mode = mode;
	}

	public MODE getMode()
	{
		return m_mode;
	}
}
