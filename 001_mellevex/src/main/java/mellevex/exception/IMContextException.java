package mellevex.exception;

/**
 * The context of a request is missing or invalid.
 */
public class IMContextException extends IMException
{
	private static final long serialVersionUID = 1L;

	public IMContextException(String message)
	{
		super(message);
	}
}
