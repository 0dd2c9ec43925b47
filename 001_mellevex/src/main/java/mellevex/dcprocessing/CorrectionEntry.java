package mellevex.dcprocessing;

/**
 * A correction of a field: its value and how it is applied (soft or hard, forced or not).
 */
public class CorrectionEntry
{
	private final EditStudy.CorrectionFlag m_flag;
	private final String m_value;

	public CorrectionEntry(EditStudy.CorrectionFlag flag, String value)
	{
		m_flag = flag;
		m_value = value;
	}

	public String getValue()
	{
		return m_value;
	}

	public EditStudy.CorrectionFlag getFlag()
	{
		return m_flag;
	}
}
