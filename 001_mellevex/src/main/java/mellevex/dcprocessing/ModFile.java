package mellevex.dcprocessing;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

/**
 * The changes of an edit to the DICOM headers of a study's files, as processedit.sh and seriesedit.sh read them:
 * one line "(gggg,eeee)=value" for each DICOM element. A field of several elements (tags gggg,eeee joined by '_') takes
 * the parts of its value split at '_'; a field without a DICOM tag changes no header.
 */
public class ModFile
{
	private final StringBuilder m_lines = new StringBuilder();

	public void addModEntry(String name, String value)
	{
		String dicomTag = IMBaseFieldManager.staticGetDicomTag(name);
		if (dicomTag == null || dicomTag.length() == 0)
			return;
		String[] tags = dicomTag.split("_");
		String[] values = tags.length == 1 ? new String[] { value } : value.split("_", -1);
		for (int i = 0; i < tags.length; i++)
			m_lines.append('(').append(tags[i]).append(")=").append(i < values.length ? values[i] : "").append('\n');
	}

	public boolean hasChanges()
	{
		return m_lines.length() > 0;
	}

	public void writeToFile(String fileName)
	{
		Helper.writeTextFile(fileName, m_lines.toString());
	}
}
