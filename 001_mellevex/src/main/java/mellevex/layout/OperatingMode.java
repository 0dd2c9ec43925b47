package mellevex.layout;

/**
 * How a layout is shown: its values only, or with inputs for the values that can be edited.
 */
public class OperatingMode
{
	private final boolean m_editing;

	OperatingMode(boolean editing)
	{
		m_editing = editing;
	}

	public boolean isEditing()
	{
		return m_editing;
	}
}
