/*
 * Handles a peer's request to obsolete or invalidate a study as a network script. parseArguments
 * fills the properties from -s, -H and -t, getPeer takes the peer from them, and runCommand calls
 * StudyRemover with the study and peer, returning 0 once it succeeded.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Obsoletes (or, with a reason, invalidates) a study that a peer asked for while it could not be removed
 * (StudyRemover); retried until it is. Arguments: -s study -H peer [-t reason].
 */
public class ObsoleteStudy extends IMNetScript
{
  protected String getPeer(Properties p) {
    return p.getProperty("hostid");
  }

  protected boolean parseArguments(String[] args, Properties p)
  {
    boolean result = true;
    GetOpt g = new GetOpt(args, "s:H:t:");
    String opt;
    while (null != (opt = g.getNextOption())) {
      if ("s".equals(opt))
        p.setProperty("study", g.getArgument());
      else if ("H".equals(opt))
        p.setProperty("hostid", g.getArgument());
      else if ("t".equals(opt))
        p.setProperty("reason", g.getArgument());
      else
        result = false;
    }
    // An unknown option or a GetOpt error fails the parse, even when study and peer were both
    // given.
    return result && 0 == g.getError();
  }

  protected int runCommand(Properties p, int retries, IMScriptContext scx)
  {
    String study  = p.getProperty("study");
    String hostid = p.getProperty("hostid");
    String reason = p.getProperty("reason");
    // Study and peer are both required; their absence returns -1, unlike the 1 of a removal not
    // yet done.
    if (study == null || hostid == null) {
      Helper.ERRORLOG("ObsoleteStudy", "Missing arguments: [" + study + "/" + hostid + "]");
      return -1;
    }
    // Without -t the study is obsoleted; with -t it is invalidated with that reason, e.g. "-s
    // 1.2.3 -H dev2 -t dup" calls invalidate.
    boolean done = reason == null ? StudyRemover.obsoleteStudy(scx, study, hostid, null)
        : StudyRemover.invalidate(scx, study, reason, hostid, null);
    return done ? 0 : 1;
  }

  protected String getDisplayName(Properties p) {
    return "Obsolete study at the request of a peer";
  }
}
