package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Nukes a study that a peer asked to nuke while it could not be removed (StudyRemover.nukeStudy); retried until it
 * is. Arguments: -s study -H peer [-c] (with its state).
 */
public class NukeStudy extends IMNetScript
{
  protected String getPeer(Properties p) {
    return p.getProperty("hostid");
  }

  protected boolean parseArguments(String[] args, Properties p)
  {
    boolean result = true;
    GetOpt g = new GetOpt(args, "s:H:c");
    String opt;
    while (null != (opt = g.getNextOption())) {
      if ("s".equals(opt))
        p.setProperty("study", g.getArgument());
      else if ("H".equals(opt))
        p.setProperty("hostid", g.getArgument());
      else if ("c".equals(opt))
        p.setProperty("cleanup", "true");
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
    // The study and the peer are both required; -1 marks missing arguments, while 1 asks for the
    // task to be tried again.
    if (study == null || hostid == null) {
      Helper.ERRORLOG("NukeStudy", "Missing arguments: [" + study + "/" + hostid + "]");
      return -1;
    }
    // With -c the study's state file goes too; without it the state stays, marked Deleted and
    // without the peer.
    return StudyRemover.nukeStudy(scx, study, hostid, null, "true".equals(p.getProperty("cleanup"))) ? 0 : 1;
  }

  protected String getDisplayName(Properties p) {
    return "Nuke study at the request of a peer";
  }
}
