package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An inconsistency that a study's integrity check found; its text (toString) is the message shown. An error that can
 * be recovered chooses its recovery from the device's integrity settings (ErrorList.getSetting).
 */
public abstract class IntegrityError implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String m_study;
	protected String m_settingName;
	protected String m_settingValue;
	protected Collection<String> m_validSettings = new ArrayList<String>();
	protected String m_recoveryMethod;

	protected IntegrityError(String study)
	{
		m_study = study;
	}

	protected void DEBUG(String msg)
	{
		Helper.DEBUG(getClass().getSimpleName(), msg);
	}

	/**
	 * Chooses the recovery (m_recoveryMethod) that the settings give the error.
	 *
	 * @return 0 if the error can be recovered, 2 if not (the default: an error without a recovery)
	 */
	public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException
	{
		return 2;
	}

	/**
	 * @return 0 if the error was recovered, 2 if not
	 */
	public int recover() throws IOException, SQLException, IMException
	{
		return 2;
	}
}
