package mellevex.checkintegrity;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The errors of a study's integrity check, and their recovery as the device's integrity settings ($CONF/integrity.cfg,
 * else the defaults beside this class: lines name=recovery) allow.
 */
public class ErrorList implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<IntegrityError> m_errors = new ArrayList<IntegrityError>();
	private final List<String> m_recovered = new ArrayList<String>();

	/**
	 * @param out unused: handleErrors and printAll are given their writer
	 */
	public ErrorList(Writer out)
	{
	}

	public int size()
	{
		return m_errors.size();
	}

	public void add(IntegrityError error)
	{
		m_errors.add(error);
	}

	public void addAll(ErrorList errors)
	{
		m_errors.addAll(errors.m_errors);
		m_recovered.addAll(errors.m_recovered);
	}

	/**
	 * @return the setting's value if it is one of the valid settings, else null (no recovery)
	 */
	public String getSetting(String name, Collection<String> validSettings)
	{
		IMProperties settings = new IMProperties();
		File file = new File(IMEnvBase.getEnv("CONF"), "integrity.cfg");
		if (file.exists())
			settings.recRead(file.getPath());
		else
			try {
				settings.recLoad(ErrorList.class.getResourceAsStream("integrity.cfg"));
			} catch (IOException e) {
				Helper.ERRORLOG("ErrorList", Helper.throwable2String(e));
			}
		String value = settings.getProperty(name);
		return validSettings.contains(value) ? value : null;
	}

	/**
	 * Recovers each error whose recovery the settings give; a recovered error leaves the list (printAll names it).
	 */
	public void handleErrors(Writer out) throws IOException
	{
		for (IntegrityError error : new ArrayList<IntegrityError>(m_errors)) {
			try {
				if (error.calcRecoveryMethod(this) != 0)
					continue;
				if (error.recover() == 0) {
					m_errors.remove(error);
					m_recovered.add(error.toString());
				} else {
					out.write("Recovery failed: " + error + "\n");
				}
			} catch (Exception e) {
				out.write("Recovery failed: " + error + ": " + Helper.throwable2String(e) + "\n");
			}
		}
	}

	/**
	 * Writes the recovered errors and the errors left, one a line.
	 */
	public void printAll(Writer out) throws IOException
	{
		for (String recovered : m_recovered)
			out.write("Recovered: " + recovered + "\n");
		for (IntegrityError error : m_errors)
			out.write("Error: " + error + "\n");
		out.flush();
	}
}
