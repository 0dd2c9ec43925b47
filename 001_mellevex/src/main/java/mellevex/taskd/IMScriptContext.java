package mellevex.taskd;

import com.calretro.rmisubstitute.param.RmiScriptContext;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * The context of a job: the task being run (or the work started anywhere else) and the tasks it creates as its
 * children. It travels to peer devices as an RmiScriptContext.
 */
public class IMScriptContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	String m_jobID;
	String m_subJobID;
	String m_peerJobInfo;
	int m_priority;
	String m_user;
	String m_displayName;
	HashMap<String, Integer> m_childMap;

	/**
	 * The job a new context stands for.
	 */
	public static class JobInfo
	{
		final String m_jobId;
		final String m_description;

		/**
		 * @param jobId the id of the job, or null for a new job
		 * @param description what the job does
		 */
		public JobInfo(String jobId, String description)
		{
			m_jobId = jobId;
			m_description = description;
		}
	}

	/**
	 * A context for a new job.
	 */
	public IMScriptContext()
	{
		this(new JobInfo(null, null));
	}

	public IMScriptContext(JobInfo jobInfo)
	{
		m_jobID = jobInfo.m_jobId != null ? jobInfo.m_jobId : System.currentTimeMillis() + "_" + Helper.getCounter();
		m_displayName = jobInfo.m_description;
		m_childMap = new HashMap<String, Integer>();
	}

	/**
	 * The context of a job that a peer device passed with its call.
	 */
	public IMScriptContext(RmiScriptContext rmiContext)
	{
		m_jobID = rmiContext.m_jobID;
		m_subJobID = rmiContext.m_subJobID;
		m_peerJobInfo = rmiContext.m_peerJobInfo;
		m_priority = rmiContext.m_peerRelativePriority;
		m_user = rmiContext.m_user;
		m_displayName = rmiContext.m_displayName;
		m_childMap = rmiContext.m_childMap;
	}

	/**
	 * @return this context to pass with a call to a peer device
	 */
	public RmiScriptContext toRmiSC()
	{
		return new RmiScriptContext(m_jobID, m_subJobID, m_peerJobInfo, m_priority, m_user, m_displayName, m_childMap);
	}

	public boolean createChildTask(String taskType, String command, String kind)
	{
		return createChildTask(taskType, command, kind, null);
	}

	/**
	 * Writes a task of this job into the folder TASKS for the task runner; childMap counts the children by type.
	 *
	 * @param command the class name of the task's IMScript and its arguments
	 * @param duplicateKey no new task is written while a task with this key waits; null for none
	 * @return false when the task could not be written
	 */
	public boolean createChildTask(String taskType, String command, String kind, String duplicateKey)
	{
		File dir = new File(IMEnvBase.getEnv("TASKS"));
		long now = System.currentTimeMillis();
		Properties task = new Properties();
		task.setProperty(TaskRunner.TYPE, taskType);
		task.setProperty(TaskRunner.KIND, kind);
		task.setProperty(TaskRunner.COMMAND, command);
		task.setProperty(TaskRunner.RETRIES, "0");
		task.setProperty(TaskRunner.DUE, String.valueOf(now));
		task.setProperty(TaskRunner.JOB, m_jobID);
		try {
			dir.mkdirs();
			if (duplicateKey != null) {
				for (File waiting : TaskRunner.taskFiles(dir))
					if (duplicateKey.equals(TaskRunner.load(waiting).getProperty(TaskRunner.DUPLICATE)))
						return true;
				task.setProperty(TaskRunner.DUPLICATE, duplicateKey);
			}
			TaskRunner.store(new File(dir, String.format("%d_%06d%s", now, Helper.getCounter(), TaskRunner.SUFFIX)), task);
		} catch (IOException e) {
			Helper.ERRORLOG("IMScriptContext", "Task " + taskType + " [" + command + "] could not be written: " + Helper.throwable2String(e));
			return false;
		}
		m_childMap.merge(taskType, 1, Integer::sum);
		return true;
	}
}
