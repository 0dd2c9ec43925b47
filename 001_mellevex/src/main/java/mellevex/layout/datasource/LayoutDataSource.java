package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

/**
 * The values that a layout shows and edits, for a session: each field of a source, sources repeated (e.g. the
 * addenda of a report), the names of the form's inputs, and which fields can be edited.
 */
public abstract class LayoutDataSource
{
	/** A data source of a report's interpretations. */
	public interface InterpretationDataSource
	{
		/**
		 * @return true if the current interpretation is approved
		 */
		boolean isFinal();
	}

	private final IMSession m_session;

	public LayoutDataSource(IMSession session)
	{
		m_session = session;
	}

	public IMSession getSession()
	{
		return m_session;
	}

	/**
	 * @return the value of the field, null if it has none
	 */
	public String getValue(FieldPointer pointer)
	{
		return getValue_(pointer);
	}

	protected abstract String getValue_(FieldPointer pointer);

	/**
	 * @return how often the source repeats, -1 if it does not
	 */
	public abstract int getRepeatCount(SourcePointer pointer);

	public abstract int getRepeatPointer(SourcePointer pointer);

	/**
	 * Makes the given repetition of the source the current one.
	 */
	public abstract void setRepeatPointer(SourcePointer pointer, int value);

	/**
	 * @return the name of the field's input in a form
	 */
	public abstract String getFormInputName(FieldPointer pointer);

	public abstract boolean isEditable(FieldPointer pointer);

	public abstract boolean isEditable(SourcePointer source);
}
