package mellevex.exception;

/**
 * The program's own failure. A localized exception carries a message key and its parameters instead of a plain
 * message.
 */
public class IMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String[] m_params;

	public IMException()
	{
		this(null, null);
	}

	public IMException(String message)
	{
		this(message, null);
	}

	/**
	 * @param messageKey the key of a localized message
	 * @param params the parameters of a compound message, or null for a simple one
	 */
	public IMException(String messageKey, String[] params)
	{
		super(messageKey);
		m_params = params;
	}

	public boolean isLocalized()
	{
		return m_params != null;
	}

	public boolean isCompound()
	{
		return m_params != null && m_params.length > 0;
	}

	public String[] getMessageParams()
	{
		return m_params;
	}
}
