package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * A failure of a page, shown as a message box whose OK button leads back, else to the page url (relative to the
 * root).
 */
public class IMGeneralException extends IMMessageBoxException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param session the session of the page (the message is already in its language)
	 */
	public IMGeneralException(IMSession session, String message, String url, String title, String back)
	{
		this(message, url, title, back);
	}

	public IMGeneralException(String message, String url, String title, String back)
	{
		super(message, title, back != null ? back : "/" + url);
	}
}
