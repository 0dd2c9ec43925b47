package mellevex.checkintegrity;

import java.io.Serializable;

/**
 * A referrer of a study's reference counter (ReferenceCounter): its type (STUDYDB, STUDYDIR, ...), the referrer's
 * name and its count.
 */
public class Reference implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_type;
	private final String m_study;
	private final String m_name;
	private final int m_count;

	public Reference(String type, String study, String name, int count)
	{
		m_type = type;
		m_study = study;
		m_name = name;
		m_count = count;
	}

	public String getType()
	{
		return m_type;
	}

	/**
	 * @return the referrer's name
	 */
	public String getReference()
	{
		return m_name;
	}

	/**
	 * @return the prefix of the integrity settings of the reference's type, e.g. "Reference.STUDYDB"
	 */
	public String getConfigPrefix()
	{
		return "Reference." + m_type;
	}

	@Override
	public String toString()
	{
		return m_type + " " + m_study + ": " + m_name + " (" + m_count + ")";
	}
}
