package mellevex.imtables;

/**
 * A part of a query's condition, e.g. " and NUMOFIMG>0".
 */
public class QueryPart
{
	private final String m_sql;

	public QueryPart(String sql)
	{
		m_sql = sql;
	}

	/**
	 * @return the part as SQL
	 */
	public String sql()
	{
		return m_sql;
	}
}
