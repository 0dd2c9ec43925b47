/*
 * Applies a coercion file to a study. When Dotcom reports a proxy device for the study, a coercion
 * call is sent to that device; otherwise processedit.sh runs locally with the file. The
 * two-argument coerce wraps the three-argument one in a study lock, keeps the lock ID in the
 * session as IMLockID while it runs, and releases the lock afterwards. The coercion file path is
 * instance state and may be repointed to a locally fetched copy.
 */
package mellevex.dcprocessing;

import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.call.singlestudy.CoerceCall;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiLockResult;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Study level coercion.
 *
 */
public class StudyCoercer
{
    /**
     * Path of the coercion file. After a fetch from another device it holds the local copy's path,
     * so later calls on the same instance use that copy.
     */
    String m_coercionFile;
    

    public StudyCoercer(String coercionFile)
    {
        m_coercionFile = coercionFile;
    }

    /**
     * Locks the study and coerces. 
     *
     */
    public boolean coerce(IMSession session, String studyUID)
    {
        // lock the study
        RmiLockResult res;
        String lockID;
        // A null lock ID aborts before any edit, and the lock result is logged.
        if ((res = IMLock.lockStudy(session, studyUID, IMLock.StudyLockOper.LOCK)).m_lockID == null) 
        {
            Helper.ERRORLOG("coerce","Study (" + studyUID + ") could not be locked " + res);
            return false;
        }
        lockID = res.m_lockID;
        if (session.sessionVariables == null)
        {
            session.sessionVariables = new Properties();
        }
        session.sessionVariables.setProperty("IMLockID", lockID);

        // edit study 
        boolean ret = false;
        try
        {
            // Null params make the three-argument coerce build its own parameters for a remote
            // call; IMException and SQLException are logged and leave the result false.
            ret = coerce(session, studyUID, null);
        }
        catch (IMException e)
        {
            Helper.ERRORLOG("coerce","Exception caught while coercing study (" + studyUID + "): " + 
                            Helper.throwable2String(e));
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("coerce","Exception caught while coercing study (" + studyUID + "): " + 
                            Helper.throwable2String(e));
        }

        // reset locks
        IMLock.lockStudy(session, studyUID, IMLock.StudyLockOper.UNLOCK, lockID);
        // The IMLockID entry is removed after the unlock, so the session keeps no ID of a released
        // lock.
        session.sessionVariables.remove("IMLockID");

        return ret;
    }

    public boolean coerce(IMSession session, String studyUID, Properties params) throws IMException, SQLException
    {
        // A non-null proxy ID sends the work to that device. Parameters built here give the study,
        // the coercion file and this device's own ID as device.
        String proxy = Dotcom.getProxyID(session, studyUID , false);
        if (proxy != null)
        {
            try
            {
                if (params == null) 
                {
                    params = new Properties();
                    params.setProperty("study", studyUID);
                    params.setProperty("cCoercionFile", m_coercionFile);
                    params.setProperty("device", DotcomConfig.selfId());
                }
		// Returns the remote call's Boolean result; any throwable goes to Helper.defaultCatch and
		// gives false.
		return RMISubstitute.invokeThere(
		    RMISubstitute.getContext(session),
		    proxy, new CoerceCall(params)).booleanValue();
            }
	    catch (Throwable t)
	    {
		Helper.defaultCatch(t);
		return false;
	    }
        }
        else
        {
            boolean ret = false;
            try
	    {
                Vector cmd = new Vector();
	        // Only when params name a device other than this one is the coercion file fetched from
	        // it into /home/medsrv/tmp, with m_coercionFile repointed there; a failed fetch
	        // returns false.
	        if (params != null)
 	        {
	            String deviceID = params.getProperty("device");
	            if (!DotcomConfig.selfId().equals(deviceID))
		    {
		        try 
		        {
                            Helper.DEBUG("Fetch attachments from " + deviceID);
                            FileResource.DeviceIdResolver deviceResolver = new FileResource.DeviceIdResolver(deviceID);
                            FileResource resource = new FileResource.AbsoluteFileResource(m_coercionFile,
                                                                                          deviceResolver);
                            RmiFileTransfer.fetchResource(resource, false, new File("/home/medsrv/tmp"));
                            m_coercionFile = "/home/medsrv/tmp/" + resource.getFileName();
                            Helper.DEBUG("File fetched to " + m_coercionFile);
                        }
                        catch (Throwable t)
                        {
                            Helper.defaultCatch(t);
                            return false;
                        }
                    }
		}
                cmd.add(IMEnvBase.getEnv("IFACE_HOME") + "/processedit.sh"); 
                cmd.add("-s");
                cmd.add(studyUID);
                cmd.add("-C");
                cmd.add(m_coercionFile);
                cmd.add("-u");
                cmd.add(session.regID);
                RunCommandResult r = Helper.runCommandEx((String[])cmd.toArray(new String[0]), null);
                ret = r.getExitCode() == 0;
                StringBuilder logTxt = new StringBuilder();
                for (Iterator i = cmd.iterator(); i.hasNext();)
                {
                    String arg = (String) i.next();
                    logTxt.append(" ").append(arg);
                }
                Helper.INFOLOG(logTxt.substring(1) + " :: [" + r.getExitCode() + "]");
                if (!ret)
                {
                    return ret;
                }
	    }
            catch (Throwable t)
            {  
                // Exceptions are logged, and the method returns ret, which is true only if the
                // command had already exited with 0.
                Helper.ERRORLOG("coerce", Helper.throwable2String(t));
                return ret;
            }
	    return true;
        }
    }
}
