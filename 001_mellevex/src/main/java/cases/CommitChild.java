/*
 * Sends a storage-commitment request for one study file to a child server as a retryable network
 * task. startCommitChild queues this class as a child task of a parent context, with a freshly
 * generated transaction id, and passes study, file, device id and that id as command-line options.
 * parseArguments turns those options back into the properties study, file, hostid and transid, and
 * every other hook reads them. runCommand makes one remote CommitChildCall on the host named by
 * hostid and maps its Boolean reply to an exit code.
 */
package cases;

import com.calretro.rmisubstitute.call.singlestudy.CommitChildCall;

import mellevex.dotcom.TransactionManager;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CommitChild extends IMNetScript
{
  /**
   * The child command is CASES_HOME converted by Helper.convertPathForJavaTask, followed by
   * ".CommitChild" and the -f, -s, -H and -t options, each value in double quotes; the letters
   * must match those accepted by parseArguments.
   */
  public static void startCommitChild(IMScriptContext parent, String study, String file, String deviceId) throws SQLException {
    String transactionId = TransactionManager.generateTransactionID();
    parent.createChildTask("COMMIT_CHILD", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".CommitChild -f \"" + file + "\" -s \"" + study + "\" -H \"" + deviceId + "\" -t \"" + transactionId + "\"", "class");
  }

  protected String getPeer(Properties p) {
    return p.getProperty("hostid");
  }

  protected boolean parseArguments(String[] args, Properties p)
  {
    if (args == null) return false;
    boolean result = true;

    try {
      String opt = null;

      // Each of s, f, H and t carries a value fetched with getArgument. An unknown option clears
      // the result but reading goes on, and a nonzero GetOpt error or any Throwable also yields
      // false.
      GetOpt g = new GetOpt(args, "s:f:H:t:");

      while (null != (opt = g.getNextOption())) {
        if ("s".equals(opt))
          p.setProperty("study", g.getArgument());
        else if ("f".equals(opt))
          p.setProperty("file", g.getArgument());
        else if ("H".equals(opt))
          p.setProperty("hostid", g.getArgument());
        else if ("t".equals(opt))
          p.setProperty("transid", g.getArgument());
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
    String study  = p.getProperty("study");
    String file   = p.getProperty("file");
    String hostid = p.getProperty("hostid");
    String transid = p.getProperty("transid");
    // -3 survives only when study, file or hostid is missing; transid is not checked and goes to
    // CommitChildCall even when null.
    int    result = -3;

    if (study != null && file != null && hostid != null) {
      Boolean res = null;

      try {
        res = RMISubstitute.invokeThere(null, hostid, new CommitChildCall(study, file, transid));
      }
      catch (Exception ex) {
        // A failed invocation leaves res null, which is reported below as a commit error with
        // result 1.
        Helper.defaultCatch(ex);
      }

      if (res == null || ! res) {
        Helper.ERRORLOG("CommitChild", "Error committing on child (" + study + "/" + file + " " + hostid + ")");
        result = 1;
      }
      else result = 0;
    }
    else Helper.ERRORLOG("CommitChild", "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");

    return result;
  }

  protected String toPrintString(Properties p)
  {
    String study  = p.getProperty("study");
    String file   = p.getProperty("file");
    String hostid = p.getProperty("hostid");

    return "Committing object " + study +  "/" + file + " at child " + hostid;
  }

  protected DrWatson getWatsonMessage(Properties p, int retries, int state) {
    String study  = p.getProperty("study");
    String file   = p.getProperty("file");
    String hostid = p.getProperty("hostid");
    String drWatsonId      = p.getProperty("drWatsonId", "commit." + file + "." + hostid);
    String drWatsonMessage = p.getProperty("drWatsonMessage", "Committing on " + hostid + " (" + study + "/" + file + ")");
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

  protected String getDisplayName(Properties p) {
    return "Send storage commitment to child server";
  }

  protected String getProperty(String key, Properties p) {
    if ("1PST".equals(key))
      return p.getProperty("study", "Unknown study");
    else
      return super.getProperty(key, p);
  }

  protected List<String> getResources(Properties p) {
    ArrayList<String> result = new ArrayList<String>();
    final String hostid = getPeer(p);

    // The single resource is the target host's HTTP device, named from the same hostid that
    // runCommand calls.
    result.add("System.NET.Devices:" + hostid + ".HTTP");

    return result;
  }

}
