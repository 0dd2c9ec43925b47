package mellevex.tables;

/**
 * A row of a result on its own, known by its ID (a study's UID).
 */
public class SingleRowResult
{
	private final String m_rowId;

	public SingleRowResult(String rowId)
	{
		m_rowId = rowId;
	}

	public String getRowID()
	{
		return m_rowId;
	}
}
