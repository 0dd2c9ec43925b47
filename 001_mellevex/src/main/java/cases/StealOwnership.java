/*
 * Takes ownership of a study for the local server from the device recorded as its owner.
 * runCommand reads the study's store state and leaves orders, locally owned studies and studies
 * without an owner device as they are. Otherwise it breaks the local study lock, then locks, backs
 * up and rewrites the store state to stage the old owner and mark local ownership, and asks the
 * old owner to pass ownership. getPeer reads the same OwnerDevice attribute, so resources and
 * alerts target the current owner's host. On a failed remote call the backup is restored.
 */
package cases;

import com.calretro.rmisubstitute.call.singlestudy.OwnerMgmtCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class StealOwnership extends IMNetScript implements Collapsible
{
  /**
   * A load failure is only logged and the attribute is still read. A missing OwnerDevice and the
   * literal NULL both give null, so the task then has no peer.
   */
  protected String getPeer(Properties p) {
    String study   = p.getProperty("study");
    String hostid  = null;

    if (study != null) {
      StoreState store = new StoreState(study);
      try {
        store.load();
      }
      catch (IMException iex) {
        Helper.ERRORLOG("StealOwnership", "Error loading storestate.rec for " + study);
      }
      hostid = store.getAttribute("OwnerDevice");
      if (hostid == null || "NULL".equals(hostid)) hostid = null;
    }
    return hostid;
  }

  protected boolean parseArguments(String[] args, Properties p)
  {
    if (args == null) return false;
    boolean result = true;

    try {
      String opt = null;

      // Only -s is accepted; any other option, a GetOpt error or a Throwable makes parsing fail.
      GetOpt g = new GetOpt(args, "s:");

      while (null != (opt = g.getNextOption())) {
        if ("s".equals(opt))
          p.setProperty("study", g.getArgument());
        else
          result = false;
      }
      if (0 != g.getError())
        result = false;
    }
    catch (Throwable ex) { result = false; }

    return result;
  }

  protected int runCommand(Properties p, int retries, IMScriptContext scx)
  {
    String study   = p.getProperty("study");
    // The result is -1 for a missing study, 0 for each case where nothing needs taking, and 1 for
    // any failure along the way.
    if (study == null) return  -1;

    if (StudyToolbox.isOrder(study)) {
      Syslog.debugLog("StealOwnership", "Called for an order (" + study + "); ownership must not be stolen for orders");
      return 0;
    }

    StoreState store = new StoreState(study);
    try {
      store.load();
    }
    catch (IMException iex) {
      Syslog.debugLog("StealOwnership", "Error loading storestate.rec for " + study);
      return 1;
    }

    String owner   = store.getAttribute("StudyOwner");
    // StudyOwner "yes" means the local store already owns the study, so there is nothing to take.
    if ("yes".equals(owner)) {
      return 0;
    }
    else {
      String oldOwner = store.getAttribute("OwnerDevice");
      if (oldOwner == null || "NULL".equals(oldOwner)) {
        return 0;
      }
      else {  // Must steal
        IMSession sx = new IMSession("#SYSTEM#", "System", null);
        // The system session id is "01" followed by the current milliseconds and a counter value.
        sx.COOKIE.setProperty("sessionid", "01" + System.currentTimeMillis() + Helper.getCounter());
        IMLock lock  = IMLock.createLocalStudyLock(study, sx, "stealownership." + Helper.getCounter());

        // Any existing local lock on the study is broken before the store-state file is locked. On
        // every exit after this, the study lock is released, and the store lock is released on
        // every exit after it is taken.
        lock.breakLock();

        // Steal ownership now
        try {
          boolean r = store.lock();
          if (! r) {
            Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " is locked");
            lock.unlock();
            return 1;
          }
        }
        catch (Throwable ex) {
          Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " could not be locked: " + Helper.throwable2String(ex));
          lock.unlock();
          return 1;
        }

        try {
          // The backup is taken before modify, so the failure path below can bring back the
          // previous ownership with store.restore.
          store.backup();
        }
        catch (IMException eim) {
          Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " could not be backed up: " + Helper.throwable2String(eim));
          store.unlock();
          lock.unlock();
          return 1;
        }

        // --setstaged records the old owner device and --owner yes marks local ownership, both in
        // one modify call.
        Vector<String> v = new Vector<String>();
        v.add("--setstaged"); v.add(oldOwner);
        v.add("--owner");     v.add("yes");
        try {
          store.modify(v);
        }
        catch (IMException eim) {
          Helper.ERRORLOG("StealOwnership", "Storestate file of " + study + " could not be modified: " + Helper.throwable2String(eim));
          store.unlock();
          lock.unlock();
          return 1;
        }

        OwnerMgmtCall.Oper operation = OwnerMgmtCall.Oper.PASS_OWNERSHIP;
        Boolean res = null;
        // An exception leaves res null, and the check below treats that the same as a false reply.
        try {
          res = RMISubstitute.invokeThere(null, oldOwner,
              new OwnerMgmtCall(operation, study, scx.toRmiSC()));
        }
        catch (Exception ex) {
          Helper.ERRORLOG("StealOwnership", "Invoking " + operation + "(" + operation.getLegacyName() + ") for " + study +
                          " at " + oldOwner + " failed. Exception: " + Helper.throwable2String(ex));
        }

        if (res != null && res) {
          Helper.INFOLOG("Ownership was stolen for study " + study + " from " + oldOwner);
          store.unlock();
          lock.unlock();
          return 0;
        }
        else {
          Helper.ERRORLOG("StealOwnership", "Stealing ownership for study " + study + " from " + oldOwner + " failed [" + res + "]");
          // The backup is restored while the store state is still locked, and only then are both
          // locks released.
          store.restore();
          store.unlock();
          lock.unlock();
          return 1;
        }
      }
    }
  }

  protected String getProperty(String key, Properties p) {
    if ("1PST".equals(key))
      return p.getProperty("study", "Unknown study");
    else
      return super.getProperty(key, p);
  }

  protected String getDisplayName(Properties p) {
    return "Steal study ownership from study owner";
  }
  
  protected List<String> getResources(Properties p) {
    String hostid = getPeer(p);
    ArrayList<String> result = new ArrayList<String>();
    // Without an owner device, the task claims the plain System resource instead of a device's
    // HTTP resource.
    result.add(hostid == null ? "System" : "System.NET.Devices:" + hostid + ".HTTP");
    return result;
  }

  protected DrWatson getWatsonMessage(Properties p, int retries, int state) {
    String study  = p.getProperty("study");
    String drWatsonId      = p.getProperty("drWatsonId", "stealownership." + study);
    // The default message calls getPeer, which loads the store state again. Alerts are FAILED for
    // state -1, and ERROR for a positive state on every tenth retry.
    String drWatsonMessage = p.getProperty("drWatsonMessage", "Ownership for " + study + " cannot be stolen from study owner device [" + getPeer(p) + "]");
    DrWatson msg = null;

    if (state == -1) {
      msg = new DrWatson(drWatsonId + ".failed", 1, 0,
                         "FAILED: " + drWatsonMessage);
    }
    else if (state > 0 && retries % 10 == 0) {
      msg = new DrWatson(drWatsonId + "." + retries, 1, 0,
                         "ERROR: " + drWatsonMessage + " [Retry #" + retries + "]");
    }

    return msg;
  }

  protected String toPrintString(Properties p) {
    String study   = p.getProperty("study");
    StringBuilder msg = new StringBuilder(256);

    msg.append("Steal ownership of study ").append(study).append(" from study owner device");

    return msg.toString();
  }

  public TaskDuplicate getDuplicateID(Properties p){
    String study   = p.getProperty("study");
    // There is one key per study, so two steal tasks for the same study share
    // "StealOwnership_<study>".
    return new TaskDuplicate("StealOwnership_"+study, 0);
  }
}
