package mellevex.checkintegrity;

/**
 * The study (or one of its objects) has no reference counter file of the type (e.g. STUDYDB), though it must have one.
 */
public class NoRefCountFileError extends IntegrityError {

	private static final long serialVersionUID = 3172957052840866140L;

	private final String m_type;
	private final String m_object;

	/**
	 * @param object the object of the study whose counter is missing, or null for the study's own counter
	 */
	public NoRefCountFileError(String type, String study, String object) {
		// The study is passed to IntegrityError, which toString reads back as m_study.
		super(study);
		m_type = type;
		m_object = object;
	}

	public String toString() {
		// Without an object the message is about the study's own counter.
		return "No " + m_type + " reference counter file exists for study " + m_study
				+ (m_object == null ? "" : " object " + m_object);
	}
}
