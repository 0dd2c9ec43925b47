package mellevex.http;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * The parameters of a page request. A request may name a context ("cContext"): a set of parameters saved earlier in
 * a .rec file of $LOGIN_TMP, which the request's own parameters complete or override.
 */
public class IMRequest
{
	/** the name of the request's saved context, or null */
	public String m_context = null;

	private final Properties m_params = new Properties();

	/**
	 * A request without parameters, for a session that has no servlet request.
	 */
	public IMRequest()
	{
	}

	/**
	 * Takes the parameters of the session's servlet request (the first value of each).
	 *
	 * @param checkContext true to also take the parameters saved in the context the request names
	 */
	public IMRequest(IMSession session, boolean checkContext)
	{
		m_context = session.request.getParameter("cContext");
		if (checkContext && m_context != null) {
			IMProperties saved = new IMProperties();
			saved.recRead(getContextFileName(m_context));
			m_params.putAll(saved);
		}
		for (Map.Entry<String, String[]> param : session.request.getParameterMap().entrySet())
			m_params.setProperty(param.getKey(), param.getValue()[0]);
	}

	/**
	 * @return the file the parameters of the named context are saved in
	 */
	public String getContextFileName(String context)
	{
		return IMEnvBase.getEnv("LOGIN_TMP") + "/" + context + ".rec";
	}

	/**
	 * @return the value of the named parameter, or null if there is none
	 */
	public String getVal(String name)
	{
		return m_params.getProperty(name);
	}

	/**
	 * @throws IMContextException if the request names a context whose file is missing
	 */
	public void checkContext() throws IMContextException
	{
		if (m_context != null && !new File(getContextFileName(m_context)).exists())
			throw new IMContextException("The context " + m_context + " of the request is missing");
	}
}
