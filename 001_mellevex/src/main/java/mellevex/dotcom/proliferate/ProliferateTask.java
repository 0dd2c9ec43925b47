/*
 * Task script that resends a ProliferateItem to one peer. createTask writes a PROLIFERATE task
 * file whose command is this class name followed by a single encoded argument. That argument holds
 * the item's parameters plus PEER, PICLASS and an optional DUPLICATEID. When the task runs,
 * parseArguments decodes the argument, and runCommand recreates the item from its class name and
 * sends it with the current RMI context.
 */
package mellevex.dotcom.proliferate;

import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

import mellevex.http.RMISubstitute;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Properties;

public class ProliferateTask extends IMNetScript implements Collapsible
{
	public static final String PEER = "PEER";
	public static final String PICLASS = "PICLASS";
	public static final String DUPLICATEID = "DUPLICATEID";

	protected String getPeer(Properties def)
	{
		return def.getProperty(PEER);
	}

	protected boolean parseArguments(String[] args, Properties def)
	{
		// Only a single argument, the encoded Properties, is accepted; anything else fails the
		// task.
		if (args.length != 1) {
			Helper.ERRORLOG("Incorrect argument list passed to "+getClass().getName()+": "+Helper.toString(args));
			return false;
		}
		try {
			ProliferateItem.decodeParameters(args[0], def);
			return true;
		} catch (IOException ioe) {
			Helper.ERRORLOG("Incorrect argument list passed to "+getClass().getName()+": "+Helper.toString(args));
			return false;
		}
	}

	protected int runCommand(Properties def, int retries, IMScriptContext isc)
	{
		try {
			// setAccessible allows the declared no-argument constructor to be used even if it is
			// not public. Any failure, including a wrong PICLASS, is rethrown as a
			// RuntimeException carrying the stack text.
			Constructor<?> constructor = Class.forName(def.getProperty(PICLASS)).getDeclaredConstructor();
			constructor.setAccessible(true);
			ProliferateItem pi = (ProliferateItem)(constructor.newInstance());
			return pi.sendProliferateItem(RMISubstitute.getContext(), def, retries, isc.toRmiSC());
		} catch (Exception e) {
			throw new RuntimeException(Helper.throwable2String(e));
		}
	}

	public static final void createTask(ProliferateItem pi, String peer) throws IOException
	{
		Properties def = new Properties();
		pi.getParametersTo(def);
		def.setProperty(PEER, peer);
		def.setProperty(PICLASS, pi.getClass().getName());
		String dedupID = pi.getDuplicateID();
		if (dedupID != null) def.setProperty(DUPLICATEID, dedupID);
		CreateTaskFile.createTaskFileNative("PROLIFERATE", ProliferateTask.class.getName()+" "+ProliferateItem.encodeParameters(def), "class");
		Helper.DEBUG("proliferate task created, command:" + ProliferateTask.class.getName()+" "+ProliferateItem.encodeParameters(def));
	}

	public TaskDuplicate getDuplicateID(Properties params)
	{
		// Items without a duplicate ID are never collapsed. Otherwise, class a.B with ID 7 gives
		// the key proliferate_a.B_7.
		if (params.getProperty(DUPLICATEID) == null) return null;
		return new TaskDuplicate("proliferate_"+params.getProperty(PICLASS)+"_"+params.getProperty(DUPLICATEID), 0);
	}
}
