package mellevex.http.rmi;

import com.calretro.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;

import mellevex.http.RMISubstitute;

import java.io.Serializable;
import java.util.Map;

/**
 * BatchStudyCaller with the context of the calling thread's session.
 */
public class BatchStudyCallerFacade
{
	/**
	 * @return the results of all the studies' devices, combined as the executable combines them
	 */
	public static <T extends Serializable> T makeCallCombined(String[] studies, AbstractStudyExecutable<T> executable) throws Exception
	{
		return BatchStudyCaller.makeCallCombined(RMISubstitute.getContext(), studies, executable);
	}

	/**
	 * @return the result of each device, by device ID
	 */
	public static <T extends Serializable> Map<String, T> makeCallWithSession(String[] studies, AbstractStudyExecutable<T> executable) throws Exception
	{
		return BatchStudyCaller.makeCall(RMISubstitute.getContext(), studies, executable);
	}
}
