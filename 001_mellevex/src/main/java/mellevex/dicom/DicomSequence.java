package mellevex.dicom;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a sequence element: its items, each a data set.
 */
public class DicomSequence
{
	final List<DicomItem> m_items = new ArrayList<DicomItem>();
}
