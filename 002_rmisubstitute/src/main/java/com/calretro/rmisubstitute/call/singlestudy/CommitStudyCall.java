package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

public class CommitStudyCall extends AbstractSingleCall<CommitStudyCall.CommitResult>
{
	private static final long	serialVersionUID	= 1L;

	public static final String CALLNAME = "Single.CommitStudyCall";

	@Override
	public final String getCallName()
	{
		return CALLNAME;
	}

	/**
	 * Edit mode
	 *
	 */
	public static enum EditMode {
		DEFAULT, SOFT, HARD
	}

	/**
	 * What to do when 'fieldneditmode' indicates shortcut editting
	 */
	public static enum ShortcutMode {
		/**
		 * Not editting a field
		 */
		NONE("NONE", false),
		/**
		 * Editting a field, but changing a study (referenced by a shortcut)
		 */
		STUDY("STUDY", false),
		/**
		 * Editting a field, and updating a shortcut
		 */
		SHORTCUT("SHORTCUT", true),
		/**
		 * Editting a field in a study detached from a shortcut, so
		 * * shortcut fields will be updated.
		 */
		SHORTCUT_DETACH("SHORTCUT_DETACH", true);
		;
		String	m_value;
		boolean	m_isShortcut;

		ShortcutMode(String value, boolean isShortcut)
		{
			m_value = value;
			m_isShortcut = isShortcut;
		}

		public boolean isEditShortcut()
		{
			return m_isShortcut;
		}

		public String getValue()
		{
			return m_value;
		}

		public static ShortcutMode toEnum(String value)
		{
			for (ShortcutMode e : ShortcutMode.values())
			{
				if (e.m_value.equals(value))
					return (e);
			}
			return (NONE);
		}
	}

	private final CommitRequest m_commitreq;

	public CommitStudyCall(CommitRequest commitreq)
	{
		m_commitreq = commitreq;
	}

	@Override
	public CommitResult run(RMIContext context)
		throws Exception
	{
		return (RmiSubstituteStub.getPhonebook().commitStudy(context, m_commitreq));
	}

	@Override
	public boolean sessionless()
	{
		return (true);
	}

	/**
	 * Inner class containing all the parameters to commitStudy
	 *
	 */
	public static class CommitRequest implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Normal fields
		 */
		private HashMap<String, String[]>	params;

		/**
		 * The study to commit
		 */
		private String						origStudy;
		/**
		 *  The shortcut to commit, else null
		 */
		private String						shortcut;
		/**
		 * Selects edit mode:
		 * 			none, (normal edit of study)
		 * 			shortcut edit (edit through shortcut)
		 * 			shortcut detach (save edited fields to study, write all shortcut fields
		 * 				to study, and remove shortcut)
		 */
		private ShortcutMode shMode;
		/**
		 * Specifies hard/soft editing
		 */
		private EditMode	editMode;
		/**
		 * Logging info
		 */
		private Properties						logPrp;

		/**
		 * New field values
		 */
		private HashMap<String, String>			newValues;

		/**
		 * Whether to check lock info
		 */
		private boolean		checkLock;
		/**
		 * Current lock ID (to update lock time, unlock, etc.).  If checkLock is FALSE, you should supply
		 *  the current owning session's sessionid, or null.
		 */
		private String		lockId;
		/**
		 * Whether to drop the lock on the current study (iff (checkLock && lockId != null))
		 */
		private boolean		unlock;

		/**
		 * Whether to create a new study
		 */
		private boolean		mkStudy;
		/**
		 * Initial status of new staged study
		 */
		private int				status;

		public CommitRequest(String origStudy, EditMode mode,
				HashMap<String, String[]> params, Properties logPrp,
				HashMap<String, String> newValues)
		{
			setParams(params);
			setOrigStudy(origStudy);
			setShortcut(null);
			setShMode(ShortcutMode.NONE);
			setEditMode(mode);
			setLogPrp(logPrp);
			setNewValues(newValues);
			setCheckLock(false);
			setLockId(null);
			setUnlock(false);
			setMkStudy(false);
			setStatus(0);
		}

		public void setShortcut(String shortcut, String study, ShortcutMode shMode)
		{
			this.shortcut = shortcut;
			setOrigStudy(study);
			setShMode(shMode);
		}

		public void setLockInfo(boolean checkLock, String lockId, boolean unlock)
		{
			setCheckLock(checkLock);
			setLockId(lockId);
			setUnlock(unlock);
		}

		public void setMkStudy(int status)
		{
			mkStudy = true;
			setStatus(status);
		}

		public boolean isMkStudy()
		{
			return mkStudy;
		}

		public void setMkStudy(boolean mkStudy)
		{
			this.mkStudy = mkStudy;
		}

		public String getOrigStudy()
		{
			return origStudy;
		}

		public void setOrigStudy(String origStudy)
		{
			this.origStudy = origStudy;
		}

		public String getShortcut()
		{
			return shortcut;
		}

		public void setShortcut(String shortcut)
		{
			this.shortcut = shortcut;
		}

		public boolean isCheckLock()
		{
			return checkLock;
		}

		public void setCheckLock(boolean checkLock)
		{
			this.checkLock = checkLock;
		}

		public ShortcutMode getShMode()
		{
			return shMode;
		}

		public void setShMode(ShortcutMode shMode)
		{
			this.shMode = shMode;
		}

		public EditMode getEditMode()
		{
			return editMode;
		}

		public void setEditMode(EditMode editMode)
		{
			this.editMode = editMode;
		}

		public HashMap<String, String[]> getParams()
		{
			return params;
		}

		public void setParams(HashMap<String, String[]> params)
		{
			this.params = params;
		}

		public Properties getLogPrp()
		{
			return logPrp;
		}

		public void setLogPrp(Properties logPrp)
		{
			this.logPrp = logPrp;
		}

		public HashMap<String, String> getNewValues()
		{
			return newValues;
		}

		public void setNewValues(HashMap<String, String> newValues)
		{
			this.newValues = newValues;
		}

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public String getLockId()
		{
			return lockId;
		}

		public void setLockId(String lockId)
		{
			this.lockId = lockId;
		}

		public boolean isUnlock()
		{
			return unlock;
		}

		public void setUnlock(boolean unlock)
		{
			this.unlock = unlock;
		}
	}

	public static class CommitResult  implements Serializable
	{
		private static final long	serialVersionUID	= 1L;
		public final Properties		m_resultPrp;
		public final String			m_error;
		public final RMIException	m_rmiException;

		public CommitResult(Properties resultPrp)
		{
			m_resultPrp = resultPrp;
			m_error = null;
			m_rmiException = null;
		}

		public CommitResult(String error)
		{
			m_resultPrp = null;
			m_error = error;
			m_rmiException = null;
		}

		public CommitResult(RMIException rmiException)
		{
			m_resultPrp = null;
			m_error = null;
			m_rmiException = rmiException;
		}

	}
}
