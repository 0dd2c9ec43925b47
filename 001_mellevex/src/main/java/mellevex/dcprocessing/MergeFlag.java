package mellevex.dcprocessing;

/**
 * How a merge takes a field: soft (S, a temporary correction) or hard (H), and whether an empty value is forced
 * onto the study too ("!"). The default is soft, not forced.
 */
public class MergeFlag
{
	private final boolean m_temporary;
	private final boolean m_forceEmpty;

	public MergeFlag()
	{
		this("S");
	}

	/**
	 * @param flag S, H, S! or H!
	 */
	MergeFlag(String flag)
	{
		m_temporary = !flag.startsWith("H");
		m_forceEmpty = flag.endsWith("!");
	}

	public boolean isTemporary()
	{
		return m_temporary;
	}

	public boolean isForceEmpty()
	{
		return m_forceEmpty;
	}

	@Override
	public String toString()
	{
		return (m_temporary ? "S" : "H") + (m_forceEmpty ? "!" : "");
	}
}
