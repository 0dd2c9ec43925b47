package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;

/**
 * The parameters of a session's worklist as its study list page shows it: those of its request (and the context the
 * request names), completed by the page's defaults.
 */
public class WorklistTableParams extends TableParams
{
	/**
	 * @param user the worklist's user, the session's
	 * @param expandedWorkflow unused: the worklist is the same
	 */
	public WorklistTableParams(IMSession session, String user, boolean expandedWorkflow)
	{
		super(session.imRequest);
		setDefaults("/cases/index.jsp", session);
	}
}
