package mellevex.http;

import mellevex.exception.IMContextException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The parameters of a page request. A request may name a context ("cContext"): a set of parameters saved earlier in
 * a .rec file of $LOGIN_TMP, which the request's own parameters complete or override.
 */
public class IMRequest
{
	/** the name of the request's saved context, or null */
	public String m_context = null;

	private final Map<String, String[]> m_params = new LinkedHashMap<String, String[]>();
	private String m_queryString;

	/**
	 * A request without parameters, for a session that has no servlet request.
	 */
	public IMRequest()
	{
	}

	/**
	 * Takes the parameters of the session's servlet request.
	 *
	 * @param checkContext true to also take the parameters saved in the context the request names
	 */
	public IMRequest(IMSession session, boolean checkContext)
	{
		// The context name is kept even when checkContext is false; dugUp and save use it later.
		m_context = session.request.getParameter("cContext");
		m_queryString = session.request.getQueryString();
		// The saved context goes in first and the request's own parameters after, so the request
		// overrides it.
		if (checkContext && m_context != null)
			putContext(m_params);
		m_params.putAll(session.request.getParameterMap());
	}

	private void putContext(Map<String, String[]> params)
	{
		IMProperties saved = new IMProperties();
		saved.recRead(getContextFileName(m_context));
		// A name saved in the context replaces one already in params.
		for (String name : saved.stringPropertyNames())
			params.put(name, saved.getValues(name));
	}

	/**
	 * Completes the request's parameters with those saved in the named context (none for null).
	 */
	public void loadContext(String context)
	{
		if (context == null)
			return;
		// putContext reads the file that m_context names, so the given name is set for the read
		// and the request's own is restored afterwards.
		String own = m_context;
		m_context = context;
		Map<String, String[]> saved = new LinkedHashMap<String, String[]>();
		putContext(saved);
		m_context = own;
		// Only parameters the request lacks are taken; the request's own values win.
		for (Map.Entry<String, String[]> param : saved.entrySet())
			m_params.putIfAbsent(param.getKey(), param.getValue());
	}

	/**
	 * Saves the request's parameters as a new context, which the request names from then on.
	 *
	 * @return the context's name
	 */
	public String backupContext()
	{
		IMProperties saved = new IMProperties();
		for (Map.Entry<String, String[]> param : m_params.entrySet())
			saved.setValues(param.getKey(), param.getValue());
		// The new name replaces the old one in m_context; the old context file is left in place.
		m_context = "ctx" + System.currentTimeMillis() + "_" + Helper.getCounter();
		saved.recWrite(getContextFileName(m_context));
		return m_context;
	}

	/**
	 * @return the file the parameters of the named context are saved in (in $LOGIN_TMP, whatever folders the name holds)
	 */
	public String getContextFileName(String context)
	{
		// getName keeps only the last part of the name, so "../x/ctx1" reads $LOGIN_TMP/ctx1.rec.
		return IMEnvBase.getEnv("LOGIN_TMP") + "/" + new File(context).getName() + ".rec";
	}

	/**
	 * @return the (first) value of the named parameter, or null if there is none
	 */
	public String getVal(String name)
	{
		String[] values = m_params.get(name);
		// A parameter with an empty array of values reads as missing.
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * @return the (first) value of the named parameter, or defaultValue if there is none
	 */
	public String getVal(String name, String defaultValue)
	{
		String value = getVal(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * @return the values of the named parameter, or null if there is none
	 */
	public String[] getVals(String name)
	{
		return m_params.get(name);
	}

	public void setProperty(String name, String[] values)
	{
		m_params.put(name, values);
	}

	public void delProperty(String name)
	{
		m_params.remove(name);
	}

	/**
	 * Saves the request's parameters as its context, a new one if it names none.
	 */
	public void save()
	{
		// Without a context a new one is made, and the request names it from then on.
		if (m_context == null) {
			backupContext();
			return;
		}
		IMProperties saved = new IMProperties();
		for (Map.Entry<String, String[]> param : m_params.entrySet())
			saved.setValues(param.getKey(), param.getValue());
		saved.recWrite(getContextFileName(m_context));
	}

	/**
	 * @return the query string of the request, or null
	 */
	public String getQueryString()
	{
		return m_queryString;
	}

	/**
	 * @return the parameters of the request and of the context it names, the request's first
	 */
	private Map<String, String[]> dugUp()
	{
		// Each call reads the context file again. getListDescriptor therefore reads it once per
		// parameter, and again for each value it looks up.
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		if (m_context != null)
			putContext(params);
		params.putAll(m_params);
		return params;
	}

	/**
	 * @return the (first) value of the parameter in the request, else in the context the request names
	 */
	public String digUpVal(String name)
	{
		String[] values = digUpVals(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * @return the values of the parameter in the request, else in the context the request names
	 */
	public String[] digUpVals(String name)
	{
		return dugUp().get(name);
	}

	/**
	 * @return the names of the parameters of the request and of the context it names
	 */
	public Set<String> digUpParameterNames()
	{
		// The set belongs to a fresh map, so changing it does not change the request.
		return dugUp().keySet();
	}

	/**
	 * @return true when the request asks for a list with its items expanded (cExpMode)
	 */
	public boolean isListExpanded()
	{
		return Result.ExpandMode.getExpandModeFor(digUpVal("cExpMode")) != Result.ExpandMode.EXP_NONE;
	}

	/**
	 * @return the saved list that the request names (cList_&lt;type&gt;=&lt;owner&gt;/&lt;name&gt;, cListState)
	 */
	public ListDescriptor getListDescriptor()
	{
		for (String name : digUpParameterNames()) {
			String value = digUpVal(name);
			// The first cList_ parameter whose value has an owner before a '/' wins. The context's
			// names come first, then the request's. For example, cList_3=u/Mine gives type 3,
			// owner u and name Mine. A type that is not a number throws NumberFormatException.
			if (name.startsWith("cList_") && value != null && value.indexOf('/') > 0)
				return new ListDescriptor(Integer.parseInt(name.substring("cList_".length())), value.substring(0, value.indexOf('/')),
						value.substring(value.indexOf('/') + 1), digUpVal("cListState"));
		}
		// Without such a parameter the list has type 0 and no owner or name, and keeps only the
		// list state.
		return new ListDescriptor(0, null, null, digUpVal("cListState"));
	}

	/**
	 * @throws IMContextException if the request names a context whose file is missing
	 */
	public void checkContext() throws IMContextException
	{
		// A request that names no context passes the check.
		if (m_context != null && !new File(getContextFileName(m_context)).exists())
			throw new IMContextException("The context " + m_context + " of the request is missing");
	}
}
