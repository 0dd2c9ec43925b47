package mellevex.jsputil;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Steps through the objects of a fingerprint that count for it: images and objects of the watched SOP classes (and
 * those read from a stored fingerprint, whose class is not known).
 */
public class FPIterator implements Iterator<ObjectFingerPrint>
{
	private final Iterator<ObjectFingerPrint> m_objects;
	private ObjectFingerPrint m_next;

	public FPIterator(FingerPrint fingerPrint)
	{
		m_objects = fingerPrint.iterator();
		advance();
	}

	private void advance()
	{
		m_next = null;
		while (m_next == null && m_objects.hasNext()) {
			ObjectFingerPrint candidate = m_objects.next();
			if (candidate.isImage() || candidate.getSopClassUID() == null || FingerPrint.isFingerprintSOPClass(candidate.getSopClassUID()))
				m_next = candidate;
		}
	}

	@Override
	public boolean hasNext()
	{
		return m_next != null;
	}

	@Override
	public ObjectFingerPrint next()
	{
		if (m_next == null)
			throw new NoSuchElementException();
		ObjectFingerPrint next = m_next;
		advance();
		return next;
	}
}
