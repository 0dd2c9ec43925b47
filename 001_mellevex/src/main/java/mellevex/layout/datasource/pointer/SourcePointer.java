package mellevex.layout.datasource.pointer;

import java.util.Objects;

/**
 * A source of a layout's values: the table (or other source) a data source reads them from.
 */
public class SourcePointer
{
	public final String m_stable;

	public SourcePointer(String table)
	{
		m_stable = table;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SourcePointer && Objects.equals(m_stable, ((SourcePointer) o).m_stable);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_stable);
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_stable);
	}
}
