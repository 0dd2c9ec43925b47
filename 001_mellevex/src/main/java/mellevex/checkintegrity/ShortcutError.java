package mellevex.checkintegrity;

/**
 * The study is a shortcut of a source study whose STUDYDB reference counter lacks the shortcut's referrer
 * ("link_&lt;study&gt;").
 */
public class ShortcutError extends IntegrityError {

	private static final long serialVersionUID = 1953720436170593386L;

	private final String m_sourceStudy;

	public ShortcutError(String study, String sourceStudy) {
		super(study);
		m_sourceStudy = sourceStudy;
	}

	public String toString() {
		return "Shortcut " + m_study + " is not referenced by its source study " + m_sourceStudy
				+ " (no STUDYDB referrer link_" + m_study + ")";
	}
}
