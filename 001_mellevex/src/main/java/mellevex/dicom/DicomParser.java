package mellevex.dicom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a DICOM file (Part 10, or a bare data set) in little endian, explicit or implicit VR, with its sequences and
 * private elements. A value of implicit VR is a sequence when it has an undefined length or begins with an item;
 * else it is read as text, unless the tag is one of the binary elements of the file meta and pixel groups.
 */
public class DicomParser
{
	private static final int ITEM = 0xfffee000;
	private static final int ITEM_END = 0xfffee00d;
	private static final int SEQUENCE_END = 0xfffee0dd;
	private static final int UNDEFINED = -1;
	private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	private static final Set<String> LONG_LENGTH_VRS = new HashSet<String>(Arrays.asList("OB", "OD", "OF", "OL", "OW", "SQ", "UC", "UN", "UR", "UT"));

	private final String m_fileName;
	private DicomItem m_dataset;

	public DicomParser(String fileName)
	{
		m_fileName = fileName;
	}

	/**
	 * Reads the file.
	 *
	 * @throws IOException if it cannot be read or is no DICOM file of a transfer syntax read here
	 */
	public void parse() throws IOException
	{
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(m_fileName))).order(ByteOrder.LITTLE_ENDIAN);
		boolean explicit = false;
		if (buf.limit() >= 132 && "DICM".equals(new String(buf.array(), 128, 4, StandardCharsets.ISO_8859_1))) {
			buf.position(132);
			DicomItem meta = new DicomItem();
			while (buf.remaining() >= 8 && buf.getShort(buf.position()) == 0x0002)
				readElement(buf, meta, true);
			String syntax = meta.getElementValue(new DicomTag(0x0002, 0x0010));
			if (syntax == null)
				throw new IOException(m_fileName + " names no transfer syntax");
			if (!syntax.equals(IMPLICIT_LE) && !syntax.equals("1.2.840.10008.1.2.1"))
				throw new IOException(m_fileName + ": the transfer syntax " + syntax + " is not read here");
			explicit = !syntax.equals(IMPLICIT_LE);
		} else {
			// a bare data set: explicit VR if two letters follow the first tag
			explicit = buf.limit() >= 6 && Character.isUpperCase(buf.get(4)) && Character.isUpperCase(buf.get(5));
		}
		try {
			m_dataset = readItem(buf, buf.limit(), explicit);
		} catch (RuntimeException e) {
			throw new IOException(m_fileName + " is no DICOM file: " + e, e);
		}
	}

	public DicomItem getDataset()
	{
		return m_dataset;
	}

	private DicomItem readItem(ByteBuffer buf, int end, boolean explicit)
	{
		DicomItem item = new DicomItem();
		while (buf.position() < end && buf.remaining() >= 8) {
			if (buf.getInt(buf.position()) == (ITEM_END >>> 16 | ITEM_END << 16)) {
				buf.position(buf.position() + 8);
				break;
			}
			readElement(buf, item, explicit);
		}
		return item;
	}

	private static int tagAt(ByteBuffer buf)
	{
		return (buf.getShort() & 0xffff) << 16 | (buf.getShort() & 0xffff);
	}

	private void readElement(ByteBuffer buf, DicomItem item, boolean explicit)
	{
		int tag = tagAt(buf);
		String vr = null;
		int length;
		if (explicit && (tag >>> 16) != 0xfffe) {
			vr = new String(new byte[] { buf.get(), buf.get() }, StandardCharsets.ISO_8859_1);
			if (LONG_LENGTH_VRS.contains(vr)) {
				buf.getShort();
				length = buf.getInt();
			} else {
				length = buf.getShort() & 0xffff;
			}
		} else {
			length = buf.getInt();
		}
		boolean sequence = "SQ".equals(vr) || (vr == null || "UN".equals(vr)) && (length == UNDEFINED
				|| length >= 8 && buf.remaining() >= 4 && tagAt(buf.duplicate().order(ByteOrder.LITTLE_ENDIAN)) == ITEM);
		if (sequence) {
			item.m_elements.put(tag, readSequence(buf, length, explicit && !"UN".equals(vr)));
			return;
		}
		byte[] value = new byte[length];
		buf.get(value);
		item.m_elements.put(tag, text(vr, tag, value));
	}

	private DicomSequence readSequence(ByteBuffer buf, int length, boolean explicit)
	{
		DicomSequence sequence = new DicomSequence();
		int end = length == UNDEFINED ? Integer.MAX_VALUE : buf.position() + length;
		while (buf.position() < end && buf.remaining() >= 8) {
			int tag = tagAt(buf);
			int itemLength = buf.getInt();
			if (tag == SEQUENCE_END)
				break;
			if (tag != ITEM)
				throw new IllegalStateException("no item in a sequence at " + buf.position());
			sequence.m_items.add(readItem(buf, itemLength == UNDEFINED ? Integer.MAX_VALUE : buf.position() + itemLength, explicit));
		}
		return sequence;
	}

	/**
	 * @return the value as text: numbers of binary VRs in decimal, other values trimmed of their padding
	 */
	private static String text(String vr, int tag, byte[] value)
	{
		ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder sb = new StringBuilder();
		if ("US".equals(vr) || vr == null && ((tag >>> 16) == 0x0028 && value.length == 2)) {
			while (b.remaining() >= 2)
				sb.append(sb.length() > 0 ? "\\" : "").append(b.getShort() & 0xffff);
			return sb.toString();
		}
		if ("UL".equals(vr) || "SL".equals(vr) || vr == null && (tag & 0xffff) == 0 && value.length == 4) {
			while (b.remaining() >= 4)
				sb.append(sb.length() > 0 ? "\\" : "").append("UL".equals(vr) || vr == null ? b.getInt() & 0xffffffffL : b.getInt());
			return sb.toString();
		}
		if ("SS".equals(vr)) {
			while (b.remaining() >= 2)
				sb.append(sb.length() > 0 ? "\\" : "").append(b.getShort());
			return sb.toString();
		}
		if ("FL".equals(vr) || "FD".equals(vr)) {
			while (b.remaining() >= ("FL".equals(vr) ? 4 : 8))
				sb.append(sb.length() > 0 ? "\\" : "").append("FL".equals(vr) ? b.getFloat() : b.getDouble());
			return sb.toString();
		}
		String s = new String(value, StandardCharsets.ISO_8859_1);
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0))
			end--;
		return s.substring(0, end);
	}
}
