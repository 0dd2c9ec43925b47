package cases;

import mellevex.dotcom.CheckResult;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Sends the attributes of a study to a peer (StudyAttributes.setAttributes), recursively below it; retried until
 * the peer took them. Arguments: -s study -H peer [-f] (send them all, not only those the peer is not known to have).
 */
public class SetStudyAttribute extends IMNetScript
{
  protected String getPeer(Properties p) {
    return p.getProperty("hostid");
  }

  protected boolean parseArguments(String[] args, Properties p)
  {
    boolean result = true;
    GetOpt g = new GetOpt(args, "s:H:f");
    String opt;
    while (null != (opt = g.getNextOption())) {
      if ("s".equals(opt))
        p.setProperty("study", g.getArgument());
      else if ("H".equals(opt))
        p.setProperty("hostid", g.getArgument());
      else if ("f".equals(opt))
        p.setProperty("confirmFirst", "true");
      else
        result = false;
    }
    // An option outside the string, or an error GetOpt noted, fails the parsing.
    return result && 0 == g.getError();
  }

  protected int runCommand(Properties p, int retries, IMScriptContext scx)
  {
    String study  = p.getProperty("study");
    String hostid = p.getProperty("hostid");
    if (study == null || hostid == null) {
      Helper.ERRORLOG("SetStudyAttribute", "Missing arguments: [" + study + "/" + hostid + "]");
      return -1;
    }
    try {
      StudyAttributes attributes = new StudyAttributes(study, hostid, scx);
      // Removing the flag file first makes setAttributes send all attributes, not only those the
      // peer is not known to have.
      if ("true".equals(p.getProperty("confirmFirst")))
        attributes.removeFlagFile();
      // Any result other than CheckResult.OK gives 1, so the task is tried again.
      return CheckResult.OK == attributes.setAttributes(true, false) ? 0 : 1;
    }
    catch (IMException ex) {
      Helper.ERRORLOG("SetStudyAttribute", "Attributes of " + study + " for " + hostid + ": " + Helper.throwable2String(ex));
      return 1;
    }
  }

  protected String getDisplayName(Properties p) {
    return "Send study attributes to a peer";
  }
}
