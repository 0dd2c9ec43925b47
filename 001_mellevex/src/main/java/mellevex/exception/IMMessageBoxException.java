package mellevex.exception;

import mellevex.util.Button;
import mellevex.util.MessageBox;

/**
 * A failure that a page shows as a message box: its title, the message (HTML) and an OK button leading back.
 */
public class IMMessageBoxException extends IMException
{
	private static final long serialVersionUID = 1L;

	private final String m_title;
	private final String m_back;

	/**
	 * @param back the URL the OK button leads to
	 */
	public IMMessageBoxException(String message, String title, String back)
	{
		super(message);
		m_title = title;
		m_back = back;
	}

	/**
	 * @return the message box's HTML
	 */
	public String getPrintable()
	{
		MessageBox mb = new MessageBox(m_title, "");
		mb.setMessage(getMessage());
		mb.addButton(new Button(m_back, "BUTTON_OK", "BUTTON_NULL"));
		return mb.getPrintable();
	}
}
