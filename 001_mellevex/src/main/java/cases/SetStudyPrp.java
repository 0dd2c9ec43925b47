/*
 * Applies one study-level operation to a peer host through a remote call and, when asked, then
 * releases local study ownership. parseArguments maps the options to the properties study, oper,
 * hostid, timestamp, unlock and completed, and runCommand reads them to pick the call. Nuke,
 * obsolete and invalidate each have their own call type; any other name is looked up as an
 * OwnerMgmtCall operation. The remaining hooks build log text, alert messages, the per-host
 * resource and a duplicate key from the same properties.
 */
package cases;

import com.calretro.rmisubstitute.call.singlestudy.InvalidateCall;
import com.calretro.rmisubstitute.call.singlestudy.NukeCall;
import com.calretro.rmisubstitute.call.singlestudy.ObsoleteCall;
import com.calretro.rmisubstitute.call.singlestudy.OwnerMgmtCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SetStudyPrp extends IMNetScript implements Collapsible
{
  protected String getPeer(Properties p) {
    return p.getProperty("hostid");
  }

  protected boolean parseArguments(String[] args, Properties p)
  {
    if (args == null) return false;
    boolean result = true;

    try {
      String opt = null;

      // The c and u flags set completed and unlock to "true", while s, o, H and t take a value
      // through getArgument. An unknown option, a nonzero GetOpt error or any Throwable makes the
      // result false.
      GetOpt g = new GetOpt(args, "cs:o:H:t:u");

      while (null != (opt = g.getNextOption())) {
        if ("s".equals(opt))
          p.setProperty("study", g.getArgument());
        else if ("o".equals(opt))
          p.setProperty("oper", g.getArgument());
        else if ("H".equals(opt))
          p.setProperty("hostid", g.getArgument());
        else if ("t".equals(opt))
          p.setProperty("timestamp", g.getArgument());
        else if ("u".equals(opt))
          p.setProperty("unlock", "true");
        else if ("c".equals(opt))
          p.setProperty("completed", "true");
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
    String oper    = p.getProperty("oper");
    String hostid  = p.getProperty("hostid");
    boolean unlock = "true".equals(p.getProperty("unlock"));
    // The operation is resolved before the argument check and is used again in the fallback branch
    // and in the exception log text.
    OwnerMgmtCall.Oper operation = OwnerMgmtCall.Oper.forName(oper);
    // -3 is kept when study, oper or hostid is missing, and it is also returned for an operation
    // name that no branch recognises.
    int    result  = -3;

    if (study != null && oper != null && hostid != null) {

      try {

        // Each failed remote call returns 1 at once, so the unlock step below runs only after the
        // operation has succeeded.
        if ("nuke".equals(oper)) {
          boolean completed = "true".equals(p.getProperty("completed"));
          NukeCall.Result res =
              RMISubstitute.invokeThere(null, hostid,
                  new NukeCall(study, completed, scx.toRmiSC()));
          // A null reply counts as ERROR. NO_SUCH_STUDY counts as success: the child_<hostid>
          // reference on STUDYDIR is dropped, so host H7 removes the reference child_H7.
          if (res == null || NukeCall.Result.ERROR.equals(res)) {
            Helper.ERRORLOG("SetStudyPrp", "Nuke " + study + " at " + hostid + " FAILED");
            return 1;
          } else if (NukeCall.Result.NO_SUCH_STUDY.equals(res)) {
            Helper.INFOLOG("SetStudyPrp: Nuke " + study + " at " + hostid
                + " returned 'nosuchstudy'; removing child_"
                + hostid + " reference");
            ReferenceCounter.removeReference("STUDYDIR", study, "child_" + hostid);
            result = 0;
          } else {
            result = 0;
          }
        }
        else if ("obsolete".equals(oper)) {
          Boolean res =
              RMISubstitute.invokeThere(null, hostid,
                  new ObsoleteCall(study, scx.toRmiSC()));
          if (res == null || ! res) {
            Helper.ERRORLOG("SetStudyPrp", "Obsolete " + study + " at " + hostid + " FAILED");
            return 1;
          }
          else result = 0;
        }

        else if ("invalidate".equals(oper)) {
          // The timestamp comes from -t and is passed on unchecked, so it may be null.
          String timestamp = p.getProperty("timestamp");
          Boolean res =
              RMISubstitute.invokeThere(null, hostid,
                  new InvalidateCall(study, timestamp, scx.toRmiSC()));
          if (res == null || ! res) {
            Helper.ERRORLOG("SetStudyPrp", "Invalidate " + study + " at " + hostid + " FAILED");
            return 1;
          }
          else result = 0;
        }

        else if (operation != null) {
          Boolean res =
              RMISubstitute.invokeThere(null, hostid,
                  new OwnerMgmtCall(operation, study, scx.toRmiSC()));

          if (res == null || ! res) {
            Helper.ERRORLOG("SetStudyPrp", operation + "(" + oper + ") for " + study +
                            " at " + hostid + " FAILED");
            return 1;
          }
          else result = 0;
        }
        else {
          Helper.ERRORLOG("SetStudyPrp", "Unrecognized operation: " + oper);
          return -3;
        }

      }
      catch (Exception ex) {
        // An exception from any of the calls is logged with both names and reported as 1, and the
        // unlock step is skipped.
        Helper.ERRORLOG("SetStudyPrp", "Invoking " + oper + "(" + operation + ") for " + study +
            " at " + hostid + " failed. Exception: " + Helper.throwable2String(ex));
        return 1;
      }

      // Unlocking first deletes LOCK_VAR/r_<study>, so the file is gone even if the store update
      // then fails. Only when the store state lists dotcom devices is it set to mode 1 and
      // rewritten with --owner no. An IMException here turns the result into 1, although the
      // remote operation has already been done.
      if (unlock) {
        File lockFile = new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + study);
        if (lockFile.exists()) lockFile.delete();

        try {
          StoreState store = new StoreState(study);
          store.load();
          String dotcomDeviceID[] = store.getDotcomDevices();

          // Release ownership only when dotcom devices are registered
          if(dotcomDeviceID != null && dotcomDeviceID.length > 0) {
            Vector<String> v = new Vector<String>();
            v.add("--owner"); v.add("no");
            store.setMode(1);
            store.modify(v);
          }
        }
        catch (IMException iex) {
          Helper.ERRORLOG("SetStudyPrp", "updating storestate.rec file for " + study + " FAILED");
          result= 1;
        }
      }
    }
    else Helper.ERRORLOG("SetStudyPrp", "Missing arguments: [" + study + "/" + oper + "/" + hostid + "]");

    return result;
  }

  protected String toPrintString(Properties p)
  {
    String study   = p.getProperty("study");
    String oper    = p.getProperty("oper");
    String hostid  = p.getProperty("hostid");
    boolean unlock = "true".equals(p.getProperty("unlock"));
    OwnerMgmtCall.Oper operation   = OwnerMgmtCall.Oper.forName(oper);
    StringBuilder sb = new StringBuilder(128);

    sb.append("Invoking ").append(oper);
    if (operation != null) {
      sb.append("(").append(operation).append(")");
    }
    sb.append(" for ").append(study).append(" at ").append(hostid);
    if (unlock) sb.append(" (with unlock)");

    return sb.toString();
  }

  protected DrWatson getWatsonMessage(Properties p, int retries, int state) {
    String study  = p.getProperty("study");
    String oper   = p.getProperty("oper");
    String hostid = p.getProperty("hostid");
    String drWatsonId      = p.getProperty("drWatsonId", "setstudyprp." + study + "." + oper + "." + hostid);
    String drWatsonMessage = p.getProperty("drWatsonMessage", "Setting study dotcom property [" + oper + "] on " + hostid + " (" + study + ")");
    DrWatson msg = null;

    // State -1 gives a FAILED alert and a positive state gives an ERROR alert on retries 0, 10, 20
    // and so on; otherwise null is returned.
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

  protected String getDisplayName(Properties p) {
    return "Setting dotcom property for study on peer";
  }

  protected String getProperty(String key, Properties p) {
    // The keys 1PST and 1PPE return study and hostid with fallback text, and all other keys go to
    // the superclass.
    if ("1PST".equals(key))
      return p.getProperty("study", "Unknown study");
    else
    if ("1PPE".equals(key))
      return p.getProperty("hostid", "Unknown peer");
    else
      return super.getProperty(key, p);
  }

  protected List<String> getResources(Properties p) {
    ArrayList<String> result = new ArrayList<String>();
    final String hostid = getPeer(p);
    result.add("System.NET.Devices:" + hostid + ".HTTP");
    return result;
  }

  public TaskDuplicate getDuplicateID(Properties p){
    String study   = p.getProperty("study");
    String oper    = p.getProperty("oper");
    String hostid  = p.getProperty("hostid");
    String unlock  = p.getProperty("unlock", "false");

    // Tasks that differ only in timestamp or completed share a key. For example, study S1 with
    // oper nuke on host H2 and no -u gives "S1_nuke_H2_false".
    return new TaskDuplicate(study + "_" + oper + "_" + hostid + "_" + unlock, 0);
  }

}
