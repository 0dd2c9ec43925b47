package mellevex.layout;

import mellevex.exception.IMException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The top part of a layout, read from the layout file &lt;name&gt;.xml shipped beside this class.
 */
public class LayoutRoot extends LayoutPart
{
	LayoutRoot()
	{
		super(null);
	}

	/**
	 * @throws IllegalStateException if the layout cannot be read
	 */
	public static LayoutRoot createLayoutRoot(String name)
	{
		LayoutRoot root = new LayoutRoot();
		try (InputStream is = LayoutRoot.class.getResourceAsStream(name + ".xml")) {
			if (is == null)
				throw new IMException("There is no layout " + name);
			root.parseXML(name + ".xml", new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)), "layout");
			root.check();
		} catch (Exception e) {
			throw new IllegalStateException("The layout " + name + " cannot be read", e);
		}
		return root;
	}
}
