package mellevex.checkintegrity;

/**
 * An inconsistency the integrity check found but has no error class (and no recovery) for: only its message is kept.
 */
public class UnhandledIntegrityError extends IntegrityError {

	private static final long serialVersionUID = -4466010235471829093L;

	private final String m_message;

	public UnhandledIntegrityError(String message) {
		super(null);
		m_message = message;
	}

	public String toString() {
		return "Unhandled integrity error: " + m_message;
	}
}
