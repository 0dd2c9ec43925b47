package mellevex.dicom;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A DICOM file, read by its parser.
 */
public class DicomFile
{
	private final DicomParser m_parser;

	private DicomFile(DicomParser parser)
	{
		m_parser = parser;
	}

	/**
	 * Reads the parser's file.
	 *
	 * @throws UncheckedIOException if it cannot be read
	 */
	public static DicomFile createDicomFile(DicomParser parser)
	{
		try {
			parser.parse();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new DicomFile(parser);
	}

	public DicomParser getDicomParser()
	{
		return m_parser;
	}
}
