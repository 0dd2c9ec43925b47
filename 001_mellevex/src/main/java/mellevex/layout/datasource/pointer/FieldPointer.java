/*
 * Names one field of a layout by two parts, its source and its ID there; equality, hash and text
 * all use both parts, and either part may be null.
 */
package mellevex.layout.datasource.pointer;

import java.util.Objects;

/**
 * A field of a layout: its source and its ID there.
 */
public class FieldPointer
{
	public final SourcePointer m_source;
	public final String m_sfieldID;

	/**
	 * Wraps the table name in a new SourcePointer, so this pointer equals one built from an equal
	 * SourcePointer.
	 */
	public FieldPointer(String table, String field)
	{
		this(new SourcePointer(table), field);
	}

	public FieldPointer(SourcePointer source, String field)
	{
		m_source = source;
		m_sfieldID = field;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof FieldPointer && Objects.equals(m_source, ((FieldPointer) o).m_source)
				&& Objects.equals(m_sfieldID, ((FieldPointer) o).m_sfieldID);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_source, m_sfieldID);
	}

	@Override
	public String toString()
	{
		return m_source + "." + m_sfieldID;
	}
}
