package mellevex.layout;

import mellevex.exception.IMException;

import java.util.List;
import java.util.Map;

/**
 * A part of a layout that holds no parts; its properties must be among its valid ones, with one of their valid values
 * where it has a list of them.
 */
public abstract class ChildlessLayoutPart extends LayoutPart
{
	private final Map<String, Object> m_validProps;

	public ChildlessLayoutPart(LayoutPart parent, Map<String, Object> validProps)
	{
		super(parent);
		m_validProps = validProps;
	}

	@Override
	public void check() throws IMException
	{
		if (!m_children.isEmpty())
			throw new IMException("The part " + getID() + " holds no parts");
		for (String name : m_props.stringPropertyNames()) {
			if (!m_validProps.containsKey(name))
				throw new IMException("Unknown property of " + getID() + ": " + name);
			Object valid = m_validProps.get(name);
			if (valid instanceof List && !((List<?>) valid).contains(getProperty(name)))
				throw new IMException("Invalid value of " + name + " of " + getID() + ": " + getProperty(name));
		}
	}
}
