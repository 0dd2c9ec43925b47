package mellevex.archive;

import com.calretro.rmisubstitute.RMIContext;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The archives of this device as other devices ask them: the receiving half of ArchiveGetCall.
 */
public class Archive
{
	/** The request header that carries a remote call's context (RMISubstituteCore.CONTEXT_HEADER). */
	private static final String CONTEXT_HEADER = "RMI-Context";

	/**
	 * Retrieves the studies here (ArchiveRetrieve) and forwards them to the calling device.
	 *
	 * @param filter the studies, each with its source (see ArchiveRetrieve.getStudies)
	 * @param sourceGroupId the called AE of a C-STORE SCP that gets the studies too, or null
	 * @param isAlternative the retrieval is forced
	 * @param request the call's request, which names the calling device; null for none
	 * @return the localized error message, or null if all is well
	 */
	public static String retrieve(IMSession session, Properties filter, String sourceGroupId, boolean isAlternative, HttpServletRequest request)
			throws IOException, ClassNotFoundException
	{
		String header = request == null ? null : request.getHeader(CONTEXT_HEADER);
		String caller = header == null ? null : RMIContext.decodeContext(header).getPeer();
		Properties peer = null;
		if (caller != null) {
			peer = new Properties();
			peer.setProperty("ID", caller);
		}
		return new ArchiveRetrieve(session, null, peer, isAlternative, sourceGroupId).getStudies(filter);
	}
}
