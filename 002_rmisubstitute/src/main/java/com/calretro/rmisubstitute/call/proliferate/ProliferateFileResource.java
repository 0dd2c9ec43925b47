/*
 * Packs a file resource, the target peer types, a mode and a deflate flag into string properties
 * of m_params, so the call travels as text. prepareForSending rebuilds the fields from those
 * properties. runLocal then deletes the file when the mode is DELETE, or otherwise fetches it
 * through the peer connection. Objects made with the no-argument constructor have null fields
 * until prepareForSending runs.
 */
package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.param.FileResource;

import java.util.Set;

/**
 * general purpose call class for advanced synchronizing<br>
 * will fetch the resource, or deletes the file in case of
 * {@link ProliferateMode#DELETE}.
 * 
 * 
 */
public class ProliferateFileResource extends ProliferateItem {

	private final static long serialVersionUID = 1L;

	public static final String CALLNAME = "Proliferate.FileResource";

	private static final String RESSTR = "FileResStr";

	private static final String MODESTR = "ModeStr";

	private static final String DEFLATEDSTR = "TransferDeflated";

	private FileResource m_fileResource;

	private Set<RmiPeerType> m_devTypesToCall;

	private boolean m_transferDeflated = false;

	private ProliferateMode m_mode;

	public boolean isTransferDeflated() {
		return m_transferDeflated;
	}

	public void setTransferDeflated(boolean transferDeflated) {
		m_transferDeflated = transferDeflated;
		// The flag is mirrored into m_params because prepareForSending restores m_transferDeflated
		// only from this property, stored as "true" or "false".
		m_params.setProperty(DEFLATEDSTR, "" + transferDeflated);
	}

	/**
	 * Leaves every field unset, so prepareForSending must fill them before runLocal or
	 * getDuplicateID dereference m_fileResource.
	 */
	ProliferateFileResource() {
	}

	public ProliferateFileResource(FileResource fileResource,
			Set<RmiPeerType> devTypesToCall, ProliferateMode mode) {
		m_devTypesToCall = devTypesToCall;
		m_fileResource = fileResource;
		m_mode = mode;
		// Each argument is stored as a string property so prepareForSending can decode it again.
		m_params.setProperty(DEVTYPESTOCALL, RmiPeerType
				.setToString(devTypesToCall));
		m_params.setProperty(RESSTR, FileResource.encodeResource(fileResource));
		// toString gives "DELETE" or "NORMAL", which fromString reads back.
		m_params.setProperty(MODESTR, mode.toString());
	}

	/**
	 * 
	 * @return {@link #m_devTypesToCall}
	 */
	public Set<RmiPeerType> getDevTypesToCall() {
		return m_devTypesToCall;
	}

	/**
	 * decode {@link #m_fileResource}, {@link #m_devTypesToCall} and
	 * {@link #m_mode}
	 * 
	 * @return 0
	 */
	public int prepareForSending(RMIContext rmiContext) {
		m_devTypesToCall = RmiPeerType
				.stringToSet(m_params
						.getProperty(ProliferateItem.DEVTYPESTOCALL));
		m_fileResource = FileResource.decodeResource(m_params.getProperty(RESSTR));
		m_mode = ProliferateMode.fromString(m_params.getProperty(MODESTR));
		// A missing property or any value other than "true" decodes as false, so deflated transfer
		// is off by default.
		m_transferDeflated = "true".equals(m_params.getProperty(DEFLATEDSTR));
		return 0;
	}

	/**
	 * will transfer/delete the file depending on {@link #m_mode}
	 * 
	 * @return result of operation
	 * 
	 * @see FileResource#doDelete()
	 * @see RmiFileTransfer#fetchResource(RMIContext, FileResource, boolean)
	 */
	public int runLocal(RMIContext rmiContext) {
		// The exception is thrown and caught only to pass it to HELPER.defaultCatch, and the call
		// returns 1 without touching the file.
		if (rmiContext.getPeer() == null) {
			try {
				throw new Exception(
						"ProliferateFileResource: peer is null, local call?");
			} catch (Exception e) {
				HELPER.defaultCatch(e);
				return 1;
			}
		}
		if (m_mode == ProliferateMode.DELETE) {
			// Passes the result of doDelete through unchanged as the call's result.
			return m_fileResource.doDelete();
		} else {
			try {
				RmiFileTransfer.fetchResource(rmiContext, m_fileResource,
						m_transferDeflated);
				return 0;
			} catch (Throwable e) {
				HELPER.ERRORLOG("ProliferateFileResource", HELPER.toString(e));
				return 1;
			}
		}
	}

	/**
	 * 
	 * @return {@link #CALLNAME}
	 */
	public String getCallName() {
		return CALLNAME;
	}

	public enum ProliferateMode {
		NORMAL(false), DELETE(true);
		private static String DELETESTR = "DELETE";

		boolean isDelete;

		ProliferateMode(boolean isDelete) {
			this.isDelete = isDelete;
		}

		public boolean isDelete() {
			return isDelete;
		}

		public String toString() {
			return isDelete ? DELETESTR : "NORMAL";
		}

		static ProliferateMode fromString(String inString) {
			// Any string other than "DELETE", including null, maps to NORMAL, so an unknown mode
			// leads to a fetch rather than a delete.
			return DELETESTR.equals(inString) ? DELETE : NORMAL;
		}

	}

	/**
	 * 
	 * @return resource id given with the file resource
	 * @see com.calretro.rmisubstitute.call.proliferate.ProliferateItem#getDuplicateID()
	 */
	@Override
	public String getDuplicateID() {
		// Two proliferations of the same resource share this ID.
		return m_fileResource.getResourceID();
	}

}
