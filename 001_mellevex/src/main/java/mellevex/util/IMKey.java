package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

	/** the secret of this process that the keys are made with, so that no client can make one */
	private static final byte[] m_secret = new byte[32];
	static {
		new SecureRandom().nextBytes(m_secret);
	}

	/**
	 * @return the key of the study for the session: the HMAC-SHA256 of both with the process's secret, so that no other
	 *         session can use it and no client can make it
	 */
	public static String genStudyKey(String study, String sessionId)
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(m_secret, "HmacSHA256"));
			return m_base64Encoder.encode(mac.doFinal((study + "|" + sessionId).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
