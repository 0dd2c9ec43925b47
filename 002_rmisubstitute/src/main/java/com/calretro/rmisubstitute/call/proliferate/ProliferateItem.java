package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * base class for proliferation of call
 * 
 */
public abstract class ProliferateItem extends AbstractSimpleCall<Integer> {

	protected static final String CALLPREFIX = "Proliferate.";

	private static final long serialVersionUID = 1L;

	protected final static String DEVTYPESTOCALL = "DEVTYPESTOCALL";

	public final static String RMICONTEXT = "rmiContext";

	public final static String PEER = "PEER";

	/**
	 * parameters of the call
	 */
	protected Properties m_params = new Properties();

	/**
	 * {@link #RMICONTEXT} will be converted here on call to
	 * {@link #getRmiContext()}
	 */
	private RMIContext m_context;

	/**
	 * @param input
	 * @return url encoding of a string using UTF-8 encoding
	 */
	public static String URLEncodeUTF8(final String input) {
		try {
			return URLEncoder.encode(input, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding \"UTF-8\" not implemented.");
		}
	}

	/**
	 * @see URLEncodeUTF8
	 * @param input
	 * @return UTF-8 decoding of URL string
	 */
	public static String URLDecodeUTF8(final String input) {
		try {
			return URLDecoder.decode(input, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding \"UTF-8\" not implemented.");
		}
	}

	/**
	 * decoding the rmi context (if any).
	 * 
	 * @return null-context if not defined (or error)
	 * @throws SQLException
	 */
	public RMIContext getRmiContext() throws SQLException {
		// Decoding is attempted only while nothing is cached. On failure the error is logged, null
		// is returned, and m_context stays null, so the next call tries again.
		if ((m_context == null) && m_params.containsKey(RMICONTEXT)) {
			try {
				m_context = RMIContext.decodeContext(m_params
						.getProperty(RMICONTEXT));
			} catch (IOException e) {
				HELPER.ERRORLOG("deserializing RMI context failed: "
						+ HELPER.toString(e));
			} catch (ClassNotFoundException e) {
				HELPER.ERRORLOG("deserializing RMI context failed: "
						+ HELPER.toString(e));
			}

		}
		return m_context;
	}

	/** 
	 * add/sets a parameter of the call
	 * 
	 * @param name
	 * @param value
	 */
	public void setParameter(String name, String value) {
		m_params.setProperty(name, value);
	}

	/** 
	 * will add the calls parameters to given props
	 * 
	 * @param properties
	 */
	public void getParametersTo(Properties properties) {
		// Keys that already exist in the target are overwritten.
		properties.putAll(m_params);
	}

	/**
	 * utility to decode from the given encoded string all the properties
	 * 
	 * @param encoded
	 * @param props
	 * @throws IOException
	 */
	public final static void decodeParameters(String encoded, Properties props)
			throws IOException {
		// Reverses encodeParameters: the text is URL-decoded first, then parsed in properties
		// format.
		props.load(new StringReader(URLDecodeUTF8(encoded)));
	}

	/**
	 * will encode the properties list to a url encoding using UTF-8
	 * 
	 * @param props
	 * @return encoded string of props
	 * @throws IOException
	 */
	public final static String encodeParameters(Properties props)
			throws IOException {
		// convert to string
		StringWriter sw = new StringWriter();
		try {
			// store always writes a date comment line, so encoding the same props twice can give
			// different strings. load ignores that line.
			props.store(sw, null);
			// URL-encoding also encodes the line breaks, so the whole property set travels as one
			// string.
			return URLEncodeUTF8(sw.getBuffer().toString());
		} finally {
			sw.close();
		}
	}

	/**
	 * all parameters of the call encoded to a (UTF-8, url) string
	 * 
	 * @return {@link ProliferateItem#encodeParameters(Properties)} all
	 *         parameters
	 * 
	 * @throws IOException
	 */
	String getEncodedParameters() throws IOException {
		return encodeParameters(m_params);
	}

	/**
	 * adds the given parameters to the call, prepares it and sends it to the
	 * peer given in the {@link #PEER} parameter (a failure creates no task).
	 * 
	 * @param context
	 * @param params
	 * @param flags
	 * @param scriptContext
	 * @return the peer's result, or 1 if it could not be sent
	 * @throws SQLException
	 */
	public final int sendProliferateItem(RMIContext context, Properties params,
			int flags, RmiScriptContext scriptContext) throws SQLException {
		// The given params override existing keys, including PEER, before prepareForSending runs,
		// so the preparation sees them.
		m_params.putAll(params);
		prepareForSending(context);
		try {
			// Any failure returns 1 and, unlike the static overload, creates no task.
			return RMISubstituteCore.invokeThere(context, m_params.getProperty(PEER), this).intValue();
		} catch (Exception e) {
			HELPER.ERRORLOG("Sending " + this + " to " + m_params.getProperty(PEER) + " failed:" + HELPER.toString(e));
			return 1;
		}
	}

	/**
	 * will send the proliferation item to the given peer. If sending is not
	 * successful, then a task will be created to send at a later time.
	 * 
	 * @param context
	 *            the actual rmi context
	 * @param peer
	 *            proliferation target
	 * @param pitem
	 *            item to send
	 * @param skipInvoke
	 *            skips the actual sending, just creates a Task !!!
	 * @return 0 if sent successfully, otherwise non-zero
	 */
	protected final static int sendProliferateItem(RMIContext context,
			String peer, ProliferateItem pitem, boolean skipInvoke) {
		// Starts non-zero, so skipInvoke=true always ends in a task being created.
		int res = -1;
		if (!skipInvoke) {
			try {
				res = RMISubstituteCore.invokeThere(context, peer, pitem).intValue();
			} catch (Exception e) {
				HELPER.ERRORLOG("Sending " + pitem + " to " + peer + " failed:"
						+ HELPER.toString(e));
				// Any non-zero value leads to a task. 1 is also what the caller receives.
				res = 1; // needed to create task file
			}
		}
		if (res != 0) {
			/** need to create Proliferation task */
			try {
				// A task failure is only logged. The caller still gets the non-zero send result.
				createTask(context, peer, pitem);
			} catch (IOException e) {
				HELPER.ERRORLOG("creating task file for proliferation ("
						+ pitem.getClass().getName() + " -> " + peer
						+ ") failed: " + HELPER.toString(e));
			}
		} else {
			if (res != 0) {
				HELPER.DEBUG("Skipped creating task toward " + peer
						+ ", with params " + HELPER.toString(pitem.m_params));
			}
		}
		return res;
	}

	/**
	 * will create a task for the given rmi context and peer to proliferate the
	 * given ProliferateItem
	 * 
	 * @param context
	 * @param peer
	 * @param pitem
	 * @throws IOException
	 */
	public final static void createTask(RMIContext context, String peer,
			ProliferateItem pitem) throws IOException {
		HELPER.DEBUG("Creating task toward " + peer + ", with params "
				+ HELPER.toString(pitem.m_params));

		// put the context data into the call
		if (context != null) {
			// encode the context
			pitem.m_params.setProperty(RMICONTEXT,
					RMIContext.encodeContext(context));
		}
		HELPER.createProliferateTask(pitem, peer);
	}

	/**
	 * sends this item to the given peer (from the given context)
	 * 
	 * */
	private final int sendProliferateItem(RMIContext context, String peer,
			boolean skipInvoke) {
		return sendProliferateItem(context, peer, this, skipInvoke);
	}

	/**
	 * will proliferate the ProliferateItem to parent/children/backup
	 * 
	 * @param context
	 */
	public void proliferateOnly(RMIContext context) {

		// Runs once before all sends, so every peer receives the same prepared state.
		prepareForSending(context);

		Set visited = new HashSet();

		// This line is outside the try, so a null context throws here. Devices already in the
		// context are never called back, which stops the item from bouncing between peers.
		visited.addAll(context.getDevices());

		Set devTypesToCall = getDevTypesToCall();
		try {
			String parent = DOTCOMHELPER.getParentDeviceID();
			// The parent is only considered when getDevTypesToCall includes PARENT.
			if ((parent != null) && !visited.contains(parent)
					&& devTypesToCall.contains(RmiPeerType.PARENT)) {
				// proliferate up only if mixed versions are allowed or we have same version
				if (callMixedVersion()
						|| DOTCOMHELPER.isSameDeviceVersion(parent)) {

					HELPER.DEBUG("Proliferating toward " + parent
							+ ", original source is " + HELPER.toString(visited));
					sendProliferateItem(context, parent, false);
				} else {
					HELPER.DEBUG("NOT proliferating toward " + parent
							+ ", because it's on different version");
				}
				// The parent is marked even when skipped for its version, so it cannot be reached
				// again as a child or backup target.
				visited.add(parent);
			}

			// Children are called when CHILD is requested, or when HUB is requested and
			// isSelfDbOnly holds.
			if (devTypesToCall.contains(RmiPeerType.CHILD)
					|| (devTypesToCall.contains(RmiPeerType.HUB) && DOTCOMHELPER
							.isSelfDbOnly())) {
				for (String child : DOTCOMHELPER.selfChildren()) {
					if (visited.contains(child))
						continue;
					// proliferate call toward children only when mixed
					// versions are allowed or we are under the same version
					if (callMixedVersion()
							|| DOTCOMHELPER.isSameDeviceVersion(child)) {
						HELPER.DEBUG("Proliferating toward " + child
								+ ", original source is " + HELPER.toString(visited));
						sendProliferateItem(context, child, false);
						visited.add(child);
					} else {
						HELPER.DEBUG("NOT proliferating toward " + child
								+ ", because it's on different version");
						// A skipped child is still marked, so the backup step does not send to it
						// either.
						visited.add(child);
					}
				}
			}
			if (devTypesToCall.contains(RmiPeerType.BACKUP_TARGET)) {
				String backupTarget = DOTCOMHELPER.selfBackupTarget();
				if ((backupTarget != null) && (visited != null)
						&& !visited.contains(backupTarget)) {
					if (callMixedVersion()
							|| DOTCOMHELPER.isSameDeviceVersion(backupTarget)) {
						HELPER.DEBUG("Proliferating toward " + backupTarget
								+ ", original source is " + HELPER.toString(visited));
						sendProliferateItem(context, backupTarget, false);
					} else {
						HELPER.DEBUG("NOT proliferating toward "
								+ backupTarget
								+ ", because it's on different version");
					}
					visited.add(backupTarget);
				}
			}
		} catch (Exception e) {
			HELPER.ERRORLOG("Proliferation (" + getClass().getName()
					+ ") failed: " + HELPER.toString(e));
		}
	}

	/**
	 * runs locally, if success will proliferate itself.
	 * 
	 * @return result of {@link #runLocal(RMIContext)} if non-zero, otherwise 0
	 */
	public Integer run(RMIContext rmiContext) {

		HELPER.DEBUG("run called, RMIContext is " + rmiContext);

		// Forwarding happens only after local success. A non-zero local result is returned
		// unchanged and nothing is proliferated.
		int res = runLocal(rmiContext);
		if (res != 0) {
			return Integer.valueOf(res);
		}

		proliferateOnly(rmiContext);

		return Integer.valueOf(0);
	}

	/**
	 * 
	 * @return {@link RmiPeerType#PCB}
	 */
	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PCB;
	}

	/**
	 * 
	 * @return true
	 */
	public boolean callMixedVersion() {
		// Because this default returns true, isSameDeviceVersion is never consulted unless a
		// subclass overrides it.
		return true;
	}

	/**
	 * will be called to prepare the call for sending.<br>
	 * Like for loading additional data from rmi context to the call's
	 * parameters, or to load global variables
	 */
	public abstract int prepareForSending(RMIContext rmiContext);

	/**
	 * executes the call on the local device
	 * 
	 * @param rmiContext
	 * @return 0 on success
	 */
	public abstract int runLocal(RMIContext rmiContext);

	/**
	 * 
	 * @return id used to identify duplicate items
	 */
	public abstract String getDuplicateID();

	/**
	 * 
	 * @return false (not collapsed)
	 */
	public boolean isPostCollapsed() {
		return false;
	}

	public String toString() {
		// Used in the send-failure log messages, so those messages show only the class name, not
		// the params.
		return getClass().getName();
	}

}
