package mellevex.dicom;

/**
 * The tag of a DICOM element: its group and element number.
 */
public class DicomTag
{
	final int m_tag;

	public DicomTag(int group, int element)
	{
		m_tag = (group << 16) | (element & 0xffff);
	}

	@Override
	public String toString()
	{
		return String.format("(%04x,%04x)", m_tag >>> 16, m_tag & 0xffff);
	}
}
