package mellevex.util;

/**
 * A button of a page that runs a script.
 */
public class OnclickButton extends Button
{
	public OnclickButton(String onclick, String textKey, String altKey)
	{
		super(onclick, textKey, altKey);
	}

	@Override
	String onclick()
	{
		return m_action;
	}
}
