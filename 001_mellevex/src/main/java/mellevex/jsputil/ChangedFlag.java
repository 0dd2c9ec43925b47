package mellevex.jsputil;

/**
 * How a study's objects compare with a fingerprint of it: the same, some of them changed, or objects added.
 */
public enum ChangedFlag
{
	UNCHANGED(0), CHANGED(1), EXTENDED(2);

	private final int m_value;

	ChangedFlag(int value)
	{
		m_value = value;
	}

	public int getIntValue()
	{
		return m_value;
	}
}
