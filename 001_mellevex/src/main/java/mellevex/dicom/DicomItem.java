package mellevex.dicom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DICOM data set (a file's, or an item of a sequence): its elements by tag, each a text value or a sequence.
 */
public class DicomItem
{
	final Map<Integer, Object> m_elements = new LinkedHashMap<Integer, Object>();

	/**
	 * @return the element's value as text (numbers of binary values in decimal, several values separated by '\'),
	 *         or null if the data set has no such element or it is a sequence
	 */
	public String getElementValue(DicomTag tag)
	{
		Object value = m_elements.get(tag.m_tag);
		return value instanceof String ? (String) value : null;
	}
}
