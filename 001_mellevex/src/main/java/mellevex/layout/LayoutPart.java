package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.layout.macro.input.TextInputMacro;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A part of a layout (a page's form, e.g. the report form): its properties and the parts it holds. A part shows its
 * parts in a block; with the property "repeat" it shows them once for each repetition of that source of the data
 * source. A layout is kept as XML, an element a part: &lt;part&gt;, &lt;iframe&gt;, &lt;textInput&gt;,
 * &lt;reportButtons&gt; or &lt;studyElementIterator&gt;, its attributes the part's properties.
 */
public class LayoutPart
{
	public static final OperatingMode VIEWING = new OperatingMode(false);
	public static final OperatingMode EDITING = new OperatingMode(true);

	final LayoutPart m_parent;
	final Properties m_props = new Properties();
	final List<LayoutPart> m_children = new ArrayList<LayoutPart>();

	public LayoutPart(LayoutPart parent)
	{
		m_parent = parent;
		if (parent != null)
			parent.m_children.add(this);
	}

	/**
	 * @return a new part of the XML tag in the parent
	 */
	static LayoutPart createPart(String tag, LayoutPart parent) throws IMException
	{
		switch (tag) {
		case "part": return new LayoutPart(parent);
		case "iframe": return new Iframe(parent);
		case "textInput": return new TextInputMacro(parent);
		case "reportButtons": return new ReportButtonsMacro(parent);
		case StudyElementIterator.TAG: return new StudyElementIterator(parent);
		default: throw new IMException("Unknown part of a layout: " + tag);
		}
	}

	public String getProperty(String name)
	{
		return m_props.getProperty(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		return m_props.getProperty(name, defaultValue);
	}

	/**
	 * @return the part's property "id", else its place in the layout ("part" and the indexes of its ancestors)
	 */
	public String getID()
	{
		if (m_props.getProperty("id") != null)
			return m_props.getProperty("id");
		return m_parent == null ? "part" : m_parent.getID() + "_" + m_parent.m_children.indexOf(this);
	}

	public LayoutRoot getRoot()
	{
		return m_parent == null ? (LayoutRoot) this : m_parent.getRoot();
	}

	/**
	 * @return the part of the ID among this part and the parts below it, or null
	 */
	public LayoutPart getDescendant(String id)
	{
		if (id.equals(getID()))
			return this;
		for (LayoutPart child : m_children) {
			LayoutPart found = child.getDescendant(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Checks the parts below this one.
	 *
	 * @throws IMException if a part's properties are wrong
	 */
	public void check() throws IMException
	{
		for (LayoutPart child : m_children)
			child.check();
	}

	/**
	 * @return the part's HTML, repeated for each repetition of its source "repeat"
	 */
	public String getHtml(String headTag, OperatingMode mode, LayoutDataSource ds, String iframeTag)
	{
		String repeat = getProperty("repeat");
		if (repeat == null)
			return getNonXmlEditingHtml(headTag, mode, ds, iframeTag);
		SourcePointer source = new SourcePointer(repeat);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ds.getRepeatCount(source); i++) {
			ds.setRepeatPointer(source, i);
			sb.append(getNonXmlEditingHtml(headTag, mode, ds, iframeTag));
		}
		return sb.toString();
	}

	/**
	 * @return the HTML of the parts below this one in a block of the part's class (property "styleClass")
	 */
	public String getNonXmlEditingHtml(String headTag, OperatingMode mode, LayoutDataSource ds, String iframeTag)
	{
		StringBuilder sb = new StringBuilder("<div id='" + getID() + "' class='" + getProperty("styleClass", "part") + "'>\n");
		for (LayoutPart child : m_children)
			sb.append(child.getHtml(headTag, mode, ds, iframeTag));
		return sb.append("</div>\n").toString();
	}

	/**
	 * @return the part as the XML element of the tag, with the parts below it
	 */
	public String generateXML(String indent, String tag)
	{
		StringBuilder sb = new StringBuilder(indent).append('<').append(tag);
		for (String name : m_props.stringPropertyNames())
			sb.append(' ').append(name).append("=\"").append(Helper.htmlEncode(m_props.getProperty(name))).append('"');
		if (m_children.isEmpty())
			return sb.append("/>\n").toString();
		sb.append(">\n");
		for (LayoutPart child : m_children)
			sb.append(child.generateXML(indent + "\t", tagOf(child)));
		return sb.append(indent).append("</").append(tag).append(">\n").toString();
	}

	private static String tagOf(LayoutPart part)
	{
		if (part instanceof StudyElementIterator)
			return StudyElementIterator.TAG;
		if (part instanceof Iframe)
			return "iframe";
		if (part instanceof TextInputMacro)
			return "textInput";
		return part instanceof ReportButtonsMacro ? "reportButtons" : "part";
	}

	/**
	 * @return a form for the part's properties: a choice for those with valid values, a text input for the others
	 */
	@SuppressWarnings("unchecked")
	public String getPropertiesForm(String iframeHead, IMSession session, Map<String, Object> validProps, List<String> propsList, String extra)
	{
		StringBuilder sb = new StringBuilder(iframeHead).append("<form name='properties_").append(getID()).append("'><table>\n");
		for (String name : propsList) {
			String value = getProperty(name, "");
			sb.append("<tr><td>").append(Helper.htmlEncode(name)).append("</td><td>");
			if (validProps.get(name) instanceof List) {
				sb.append("<select name='").append(name).append("'>");
				for (String option : (List<String>) validProps.get(name))
					sb.append("<option").append(option.equals(value) ? " selected" : "").append('>').append(Helper.htmlEncode(option)).append("</option>");
				sb.append("</select>");
			} else {
				sb.append("<input name='").append(name).append("' value=\"").append(Helper.htmlEncode(value)).append("\">");
			}
			sb.append("</td></tr>\n");
		}
		return sb.append("</table>").append(extra == null ? "" : extra).append("</form>\n").toString();
	}

	/**
	 * Reads the part (its properties and the parts below it) from the first element of the tag in the XML.
	 *
	 * @param fileName the XML's name, for messages
	 * @throws IMException if the XML cannot be read or holds no such element
	 */
	public void parseXML(String fileName, BufferedReader reader, String tag) throws IMException
	{
		try {
			String xml = reader.lines().collect(Collectors.joining("\n"));
			Node element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName(tag).item(0);
			if (element == null)
				throw new IMException("No " + tag + " in " + fileName);
			load((Element) element);
		} catch (IMException e) {
			throw e;
		} catch (Exception e) {
			throw new IMException("The layout " + fileName + " cannot be read: " + e);
		}
	}

	private void load(Element element) throws IMException
	{
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			m_props.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element)
				createPart(nodes.item(i).getNodeName(), this).load((Element) nodes.item(i));
	}
}
