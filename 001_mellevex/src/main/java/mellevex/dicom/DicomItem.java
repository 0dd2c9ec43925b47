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

	/**
	 * @return the element's value (text or DicomSequence), or null
	 */
	public Object getElement(int group, int element)
	{
		return m_elements.get(group << 16 | element);
	}

	/**
	 * @return the element's text value in the data set, else the first found in the items of its sequences, or null
	 */
	public String getElementValueRecursively(int group, int element)
	{
		Object value = getElement(group, element);
		if (value instanceof String)
			return (String) value;
		for (Object nested : m_elements.values())
			if (nested instanceof DicomSequence)
				for (DicomItem item : ((DicomSequence) nested).m_items) {
					String found = item.getElementValueRecursively(group, element);
					if (found != null)
						return found;
				}
		return null;
	}
}
