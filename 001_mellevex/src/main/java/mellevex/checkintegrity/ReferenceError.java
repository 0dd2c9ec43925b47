package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;

/**
 * An error of a study's reference: the referrer is wrong where it is found.
 */
public abstract class ReferenceError extends IntegrityError
{
	private static final long serialVersionUID = 1L;

	protected Reference m_reference;

	/**
	 * @throws IMException if the reference is not one of the error's kind
	 */
	public ReferenceError(String study, Reference reference) throws IMException
	{
		super(study);
		m_reference = reference;
		checkReference();
	}

	abstract void checkReference() throws IMException;

	/**
	 * Removes the referrer from the study's reference counter.
	 *
	 * @return 0 if it was removed, 2 if not
	 */
	protected int removeReference()
	{
		return ReferenceCounter.removeReference(m_reference.getType(), m_study, m_reference.getReference()) ? 0 : 2;
	}
}
