/*
 * Base class for items that are run on a remote peer through RMISubstitute and then passed on
 * through the device tree. run executes the item with runLocal and forwards it to the parent and
 * children with proliferateOnly only when runLocal returns zero. When allowed, a send that returns
 * non-zero or throws becomes a queued ProliferateTaskObsolete task. That task's command carries
 * the item's m_params, including the encoded RMI context. When the task runs,
 * sendProliferateItem(Properties, ...) merges those params back in and resends the item once,
 * without queuing another task.
 */
package mellevex.dotcom.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.iface.RmiExecutable;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public abstract class ProliferateItemObsolete extends RmiExecutable
{
	private static final long serialVersionUID = 1L;

	public static final String RMICONTEXT = "rmiContext";

	/**
	 * Holds the parameters sent with the item and copied into task files. An item rebuilt from a
	 * task also holds PEER and RMICONTEXT here.
	 */
	protected Properties	m_params = new Properties();
	private RMIContext m_context = null;
	
	/**
	 * Resolves the context lazily and caches it in m_context. It first decodes the RMICONTEXT
	 * parameter; if that is absent or fails to decode, with errors only logged, it generates a
	 * fresh context.
	 */
	public RMIContext getRmiContext() throws IMException, SQLException {
		if (m_context == null) {
			if (m_params.containsKey(RMICONTEXT)) {
				try { m_context = RMIContext.decodeContext(m_params.getProperty(RMICONTEXT)); }
				catch (IOException e) { Helper.ERRORLOG("deserializing RMI context failed: " + Helper.toString(e)); }
				catch (ClassNotFoundException e) { Helper.ERRORLOG("deserializing RMI context failed: " + Helper.toString(e)); }
			}
			if (m_context == null)
				m_context = RMISubstitute.genContext(null);
		}
		return m_context;
	}

	public void setParameter(String name, String value)
	{
		m_params.setProperty(name, value);
	}

	/**
	 * Reverses encodeParameters by URL-decoding the text and loading it as Properties. Entries are
	 * added to result, which is not cleared first.
	 */
	static final void decodeParameters(String encoded, Properties result) throws IOException
	{
		result.load(new StringReader(Helper.URLDecodeUTF8(encoded)));
	}

	static final String encodeParameters(Properties props) throws IOException
	{
		StringWriter w = new StringWriter();
		try {
			props.store(w, null);
			return Helper.URLEncodeUTF8(w.getBuffer().toString());
		} finally {
			w.close();
		}
	}

	String getEncodedParameters() throws IOException
	{
		return encodeParameters(m_params);
	}

	public abstract int prepareForSending();

	public abstract int runLocal();

	public abstract String getDuplicateID();
	
	/**
	 * Runs when a queued task fires: the task file's params are merged in, then the item is sent
	 * to PEER with allowTask false, so a failed resend does not queue yet another task.
	 */
	public final int sendProliferateItem (Properties def, final int retries, IMScriptContext sc) throws IMException, SQLException {
		m_params.putAll(def);
		prepareForSending();
		return sendProliferateItem(getRmiContext(), m_params.getProperty(ProliferateTaskObsolete.PEER), false);
	}

	/**
	 * Returns the peer's integer result, or 1 if the invocation throws. When allowTask is set, any
	 * non-zero result is queued as a retry task.
	 */
	protected static final int sendProliferateItem(RMIContext context, String peer, ProliferateItemObsolete pi, boolean allowTask) {
		int retVal;
		try { retVal = ((Integer) (RMISubstitute.invokeThere(context, peer, pi))).intValue(); }
		catch (Exception e) {
			Helper.ERRORLOG("Sending "+pi.getClass().getName()+" to "+peer+" failed:"+Helper.toString(e));
			// a failed invocation counts as a failure
			retVal = 1;
		}

		// any non-zero result is queued as a task when tasks are allowed
		if (retVal != 0 && allowTask) {
			try {
				Helper.DEBUG("Creating task toward " + peer + ", with params " + Helper.toString(pi.m_params));
				Helper.debugTrace ();
				// Storing the context lets getRmiContext on the rebuilt item decode it rather than
				// generate a new one.
				if (context != null) pi.m_params.setProperty(ProliferateItemObsolete.RMICONTEXT, RMIContext.encodeContext(context)); // serialize the RMI context
				// A copy is passed because createTask adds PEER, PICLASS and DUPLICATEID to the
				// Properties it receives, and these would otherwise end up in pi.m_params.
				Properties ptcProps = new Properties();
				ptcProps.putAll(pi.m_params);
				ProliferateTaskObsolete.createTask(pi.getClass().getName(), ptcProps, peer, pi.getDuplicateID());
			} catch (IOException e) {
				Helper.ERRORLOG("creating task file for proliferation (" + pi.getClass().getName() + " -> " + peer + ") failed: " + Helper.toString(e));
			}
		} else if (retVal != 0){
			Helper.DEBUG("Skipped creating task toward " + peer + ", with params " + Helper.toString(pi.m_params));
		}
		return retVal;
	}
	
	private final int sendProliferateItem(RMIContext context, String peer, boolean allowTask)
	{
		return sendProliferateItem(context, peer, this, allowTask);
	}
	
	public void proliferateOnly() {
		try {
			proliferateOnly(RMISubstitute.genContext(null));
		} catch (IMException e) {
			Helper.ERRORLOG("Proliferation (" + this.getClass().getName() + ") failed: "+Helper.toString(e));
		}
	}

	public void proliferateOnly(RMIContext rmic) {
		prepareForSending();
		
		// Devices already listed in the context count as reached, so the item is never sent back
		// to them. For example, if the context lists the parent, only the children are called.
		Set<String> sent = new HashSet<String> ();
		sent.addAll(rmic.getDevices());
		
		Set<RmiPeerType> devTypesToCall = getDevTypesToCall();

		try {
			//send to parent
			String selfParent = DotcomConfig.selfParent();
			if (selfParent != null && !sent.contains(selfParent) && devTypesToCall.contains(RmiPeerType.PARENT)) {
				Helper.DEBUG("Proliferating toward " + selfParent + ", original source is " + Helper.toString(sent));
				sendProliferateItem(rmic, selfParent, true);
				sent.add(selfParent);
			}

			//send to children
			if (devTypesToCall.contains(RmiPeerType.CHILD) || (devTypesToCall.contains(RmiPeerType.HUB) && DotcomConfig.selfDevice().isDbOnly())) {
				for (String child : DotcomConfig.selfChildren()) {
					if (!sent.contains(child)) {
						Helper.DEBUG("Proliferating toward " + child + ", original source is " + Helper.toString(sent));
						sendProliferateItem(rmic, child, true);
						sent.add(child);
					}
				}
			}
		} catch (IMException e) {
			Helper.ERRORLOG("Proliferation (" + this.getClass().getName() + ") failed: "+Helper.toString(e));
		}
	}

	public Serializable run(RMIContext rmic)
	{
		Helper.DEBUG("run called, RMIContext is " + rmic);

		// A non-zero local result stops proliferation and is returned unchanged.
		Integer retVal = runLocal();
		if (retVal.intValue() != 0) return retVal;

		proliferateOnly(rmic);
		
		return new Integer(0);
	}
	
	@Override
	public String toString()
	{
		return getClass().getName();
	}
}
