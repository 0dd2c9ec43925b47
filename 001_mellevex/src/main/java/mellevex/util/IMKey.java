package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Keys that let a session open a study it was shown, and the Base64 encoding the pages use.
 */
public class IMKey
{
	/** Encodes bytes as Base64 text. */
	public static class Base64Encoder
	{
		public String encode(byte[] data)
		{
			return Base64.getEncoder().encodeToString(data);
		}
	}

	public static final Base64Encoder m_base64Encoder = new Base64Encoder();

	/**
	 * @return the key of the study for the session: the digest of both, so that no other session can use it
	 */
	public static String genStudyKey(String study, String sessionId)
	{
		try {
			return m_base64Encoder.encode(MessageDigest.getInstance("SHA-256").digest((study + "|" + sessionId).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
