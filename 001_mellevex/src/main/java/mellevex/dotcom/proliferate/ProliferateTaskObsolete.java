/*
 * Task script for ProliferateItemObsolete items, whose static sendProliferateItem writes it when a
 * send fails. Like ProliferateTask, it decodes one encoded argument into Properties, and
 * runCommand rebuilds the item from PICLASS and hands it those Properties.
 */
package mellevex.dotcom.proliferate;

import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;

import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

public class ProliferateTaskObsolete extends IMNetScript implements Collapsible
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
			// Only the declared no-argument constructor is used, and failures are rethrown as
			// RuntimeException with the stack text.
			ProliferateItemObsolete pi = (ProliferateItemObsolete)(Class.forName(def.getProperty(PICLASS)).getDeclaredConstructor().newInstance());
			return pi.sendProliferateItem(def, retries, isc);
		} catch (Exception e) {
			throw new RuntimeException(Helper.throwable2String(e));
		}
	}

	/**
	 * Writes PEER, PICLASS and DUPLICATEID into the caller's Properties before encoding them into
	 * the task command.
	 */
	public static final void createTask(String className, Properties def, String peer, String duplicateID) throws IOException
	{
		def.setProperty(PEER, peer);
		def.setProperty(PICLASS, className);
		if (duplicateID != null) def.setProperty(DUPLICATEID, duplicateID);
		CreateTaskFile.createTaskFileNative("PROLIFERATE", ProliferateTaskObsolete.class.getName()+" "+ProliferateItem.encodeParameters(def), "class");
	}

	public TaskDuplicate getDuplicateID(Properties params)
	{
		// A key is built even when DUPLICATEID is absent. String concatenation then makes its last
		// part the text null, so all such tasks of one class share a key.
		return new TaskDuplicate("proliferate_"+params.getProperty(PICLASS)+"_"+params.getProperty(DUPLICATEID), 0);
	}
}
