package mellevex.layout;

import mellevex.layout.datasource.LayoutDataSource;

/**
 * A frame of a layout, in which other parts show what is clicked (e.g. an attachment of the study).
 */
public class Iframe extends LayoutPart
{
	public Iframe(LayoutPart parent)
	{
		super(parent);
	}

	@Override
	public String getNonXmlEditingHtml(String headTag, OperatingMode mode, LayoutDataSource ds, String iframeTag)
	{
		return "<iframe id='" + getID() + "' name='" + getID() + "' class='" + getProperty("styleClass", "preview") + "'></iframe>\n";
	}
}
