/*
 * Serves remote requests from parent and child devices that change a study's ownership, staged
 * devices and lifecycle state on this device. Each public handler first checks the caller's device
 * type and returns success without acting for callers outside the allowed types. It then holds the
 * per-study lock from m_lockManager while it works, usually loading the study's StoreState and
 * editing it through option vectors passed to modify. Ownership handlers also take the study's
 * system lock and either release it themselves or hand it to inheritOwnership or setChildOwner,
 * which release it or leave it held after queuing a SetStudyPrp child task. Failures inside the
 * locked section are logged and returned as FALSE or ERROR instead of being thrown.
 */
package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.singlestudy.NukeCall;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox.DeviceType;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.LockMgr;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ChangeStudyPrp {
  static Syslog logger = new Syslog("ChangeStudyPrp", 0, IMEnvBase.getEnv("LOG_FACILITY"));
  /**
   * Shared by all handlers in this process, so two requests for the same study run one after the
   * other.
   */
  static LockMgr m_lockManager = new LockMgr();
  
  /**
   * Returns the lock id, or null when the lock was not obtained; callers treat null as "study is
   * locked".
   */
  static String createSystemLock(IMSession session,String study)
  {
    return IMLock.createLocalStudyLock(study,session).lock(100);
  }

  static void removeSystemLock(IMSession session,String study,String lockid)
  {
    IMLock.createLocalStudyLock(study,session,lockid).unlock();
  }

  /**
   * Queues a SetStudyPrp child task; op setowner, device D and bRetrying true give
   * "<cases>.SetStudyPrp -u -s "S" -o setowner -H D". Only the study is quoted.
   */
  static void runRetryTask(IMScriptContext sctx,String study,String op,String device,boolean bRetrying)
  {
     StringBuffer buff = new StringBuffer(256);
     buff.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).append(".SetStudyPrp");
     if (bRetrying) 
       buff.append(" -u");
     buff.append(" -s \"").append(study).append("\" -o ").append(op ).append(" -H ").append(device);
     sctx.createChildTask("SET_STUDY_PROPERTY",buff.toString(),"class");
  }

  /**
   * Picks the first staged device, in set iteration order, that is not database-only. With none,
   * this device is marked owner and the system lock is released. Otherwise that device is recorded
   * as owner and a setowner task is queued, leaving the system lock held.
   */
  static void setChildOwner(IMSession session,IMScriptContext sctx,String study,StoreState ss,String lockid) throws Throwable
  {
    Set staged  = ss.getStagedDevices();
    String sd = null;
    Iterator it = staged.iterator();
    while (it.hasNext())
    {
      Object d = it.next();
      DotcomDevice dev = DotcomConfig.getConfig().getDevice((String)d);
      if (dev.isDbOnly()) continue;
      sd = (String)d;
      break;
    }
    if (sd==null)
    {
      Vector v = new Vector();
      v.add("--owner"); v.add("yes");
      ss.modify(v);
      removeSystemLock(session,study,lockid);
    }
    else
    {
      Vector v = new Vector();
      v.add("--setowner"); v.add(sd);
      runRetryTask(sctx,study,"setowner",sd,true);
      ss.modify(v);
    }
  }


  /**
   * Decides what follows a change of owner. Outside Database and Deleted mode the system lock is
   * simply released. Otherwise the next device toward the study top is told to set staged or
   * remove sender. With no such device and no staged devices the lock is released, else
   * setChildOwner runs.
   */
  static void inheritOwnership(IMSession session,IMScriptContext sctx,String study,StoreState ss,String lockid) throws Throwable
  {
     String mode                    = ss.getAttribute("ProcessMode");
     String[] children              = ss.getDotcomDevices();
     String staged                  = ss.getAttribute("StagedDevices");
     // An empty or literal "NULL" attribute both mean no staged devices.
     if ("".equals(staged) || "NULL".equals(staged))  staged = null;
     boolean bMore = false;
     if (!"Database".equals(mode) && !"Deleted".equals(mode))
                removeSystemLock(session,study,lockid);
     else
     {
       String child = ss.getNextToStudyTop(DotcomConfig.selfDevice());
       if (child!=null)
       {
         // Any dotcom device other than the chosen one selects setstaged: devices {A,B} with child
         // A give setstaged, while {A} alone gives removesender.
         for (int i=0;i<children.length;i++) 
            if (!child.equals(children[i])) 
            {
              bMore =true;
              break;
            }
         runRetryTask(sctx,study,(bMore?"setstaged":"removesender"),child,true);
       }
       else if (null==staged)
                removeSystemLock(session,study,lockid);
       else
         setChildOwner(session,sctx,study,ss,lockid);
     }
  }

  /**
   * Acts only when the caller is the recorded owner; a missing owner reads as "NULL". In Database
   * or Deleted mode, ownership moves on through setChildOwner. Otherwise this device becomes
   * owner, the caller is recorded as staged, and the system lock is released here.
   */
  public static Boolean takeOwnershipFromParent(RMIContext ctx, String study, IMScriptContext sctx) throws SQLException {
    IMSession session = (IMSession) ctx.getSession();
    String dev        = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'take study ownership from parent' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    String lockid = null;
    // The in-process lock is taken before the system lock, and the finally block releases it on
    // every return path.
    m_lockManager.lock(study);
    try {
      StoreState ss = new StoreState(study);
      ss.load();
      String od = ss.getAttribute("OwnerDevice","NULL");
      if (od.equals(dev)) {
        //Take the SystemLock
        lockid = createSystemLock(session, study);
        if (lockid==null) throw new IMException("The study "+study+" is locked");
        Vector v        = new Vector();
        String pm       = ss.getAttribute("ProcessMode","Deleted");
        if ("Deleted".equals(pm)||"Database".equals(pm)) {
          setChildOwner(session,sctx,study,ss,lockid);
        } else {
          ss.setMode(1);
          //Set me as the study owener
          v.add("--owner"); v.add("yes");
          //Replace both StagedDevice and OwnerDevice with currently
          //used devices.
          v.add("--setstaged"); v.add(od);
          ss.modify(v);
          removeSystemLock(session, study, lockid);
          // Cleared so the catch block does not release the lock a second time.
          lockid = null;
        }
      }
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'take study ownership from parent' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      if (lockid!=null)
      {
        removeSystemLock(session,study,lockid);
      }
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }

  /**
   * When the caller is the recorded owner, this device takes ownership and records the caller as
   * staged. inheritOwnership then owns the system lock and releases it or leaves it for a queued
   * task.
   */
  public static Boolean takeOwnershipFromChild(RMIContext ctx, String study, IMScriptContext sctx) throws SQLException {
    IMSession session = (IMSession) ctx.getSession();
    String dev        = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'take study ownership from child' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    String lockid = null;
    m_lockManager.lock(study);
    try {
      StoreState ss = new StoreState(study);
      ss.load();
      String od = ss.getAttribute("OwnerDevice","NULL");
      if (od.equals(dev)) {
        //Take the SystemLock
        lockid = createSystemLock(session,study);
        if (lockid==null) throw new IMException("The study "+study+" is locked");
        Vector v = new Vector();
        //Replace both StagedDevice and OwnerDevice with currently
        //used devices.
        v.add("--setstaged"); v.add(od);
        v.add("--owner"); v.add("yes");
  
        ss.setMode(1);
        ss.modify(v);
        inheritOwnership(session,sctx,study,ss,lockid);
        // From here the system lock belongs to inheritOwnership, so a later failure must not
        // release it here.
        lockid = null;
      }
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'take study ownership from child' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      if (lockid!=null)
      {
        removeSystemLock(session,study,lockid);
      }
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }

  /**
   * Drops the caller from the study's devices and removes its "child_<dev>" STUDYDIR reference; no
   * system lock is taken.
   */
  public static Boolean removeStaged(RMIContext ctx, String study) throws SQLException {
    String dev = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'remove staged' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    m_lockManager.lock(study);
    try {
      StoreState ss = new StoreState(study);
      ss.load();
      Vector v = new Vector();
      v.add("--removedevice");
      v.add(dev);
      ss.setMode(1);
      ss.modify(v);
      ReferenceCounter.removeReference("STUDYDIR", study, "child_" + dev);
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'remove staged' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }

  /**
   * Only the recorded owner can remove itself. This device then claims ownership, the caller's
   * STUDYDIR reference is dropped, and inheritOwnership settles the system lock.
   */
  public static Boolean removeOwner(RMIContext ctx, String study, IMScriptContext sctx) throws SQLException {
    IMSession session = (IMSession) ctx.getSession();
    String dev = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'remove owner' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    String lockid = null;
    m_lockManager.lock(study);
    try {
      StoreState ss = new StoreState(study);
      ss.load();
      // No default here, so a missing owner is null and the guard below skips the work.
      String od = ss.getAttribute("OwnerDevice");
      if (od!=null && od.equals(dev)) {
        Vector v = new Vector();
        v.add("--removedevice");
        v.add(od);
        v.add("--owner"); v.add("yes");
        lockid = createSystemLock(session,study);
        if (lockid==null) throw new IMException("The study "+study+" is locked");
        ss.setMode(1);
        ss.modify(v);
        ReferenceCounter.removeReference("STUDYDIR", study, "child_" + dev);
        inheritOwnership(session,sctx,study,ss,lockid);
        lockid = null;
      }
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'remove owner' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      if (lockid!=null)
      {
        removeSystemLock(session, study, lockid);
      }
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }

  /**
   * Refuses to hand ownership to the caller while forwarding to it is still pending. If study data
   * exists here and this device is owner, the caller becomes owner in place of any recorded owner
   * device. If another device owns it, a steal task may be queued and FALSE returned.
   */
  public static Boolean passOwnership(RMIContext ctx, String study, IMScriptContext sctx) throws SQLException {
    IMSession session = (IMSession) ctx.getSession();
    String dev        = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'pass study ownership' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    String lockid = null;
    m_lockManager.lock(study);
    try {
      StoreState ss = new StoreState(study);
      ss.load();

      String pathDir       = RepositoryHandler.getLocation(RepositoryHandler.DATA,study);
      String pathFileSub   = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + study;
      String pathDirSubRef = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + DirHash.getHashed(study);

      // grep exits 0 on a match, 1 on no match and 2 on an error such as a missing path. It looks
      // for "autofwd" or "forward_<dev>" under the hashed reference directory.
      String[] cmds = new String[] {"/bin/grep","-r","-e","autofwd","-e","forward_" + dev, pathDirSubRef};
      RunCommandResult runCommandResult = Helper.runCommandEx(cmds, null);
      // On an error the same search is rerun against the per-study reference file instead.
      if (runCommandResult.getExitCode() == 2) {
        cmds[cmds.length - 1] = pathFileSub;
        runCommandResult = Helper.runCommandEx(cmds, null);
      }
      if (runCommandResult.getExitCode() == 0) {
        throw new IMException("Study ownership cannot be passed, there are objects still being forwarded to " + dev + " for " + study);
      } else if (runCommandResult.getExitCode() == 1 && !"".equals(runCommandResult.getOutput())) {
        throw new IMException("Study ownership cannot be passed, there are objects still being forwarded to " + dev + " for " + study);
      } else if (runCommandResult.getExitCode() == 2 && pathDir != null &&
          (new File(pathDirSubRef).exists() || new File(pathFileSub).exists())) {
        throw new IMException("Error occurred during checking reference autoforward and forward on study: " + study);
      } else {
        // Without study data on this device nothing changes and TRUE is returned.
        if (pathDir != null) {
          // Handle the case when there is study files on this device
          if ("yes".equals(ss.getAttribute("StudyOwner"))) {
            //take the system lock.
            lockid = createSystemLock(session, study);
            if (lockid==null) throw new IMException("The study "+study+" is locked");
            Vector v = new Vector();
            // The previous owner device is removed before the caller is set, so only one owner
            // stays recorded.
            if (!"NULL".equals(ss.getAttribute("OwnerDevice","NULL"))) {
              v.add("--removedevice");
              v.add(ss.getAttribute("OwnerDevice"));
            }
            v.add("--setowner");
            v.add(dev);
            ss.modify(v);
            removeSystemLock(session, study, lockid);
            lockid = null;
          } else {
            String od = ss.getAttribute("OwnerDevice");
            // If the caller already owns the study, nothing changes and TRUE is returned.
            if (!dev.equals(od))
            {
              DotcomDevice conf = DotcomConfig.selfDevice();
              // The steal task is queued only when the current owner is a direct parent or child
              // of this device; FALSE is returned in either case.
              if (conf.isParent(od) || conf.isChild(od))
                sctx.createChildTask("STEAL_STUDY_OWNERSHIP", Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".StealOwnership -s \"" + study + "\"", "class", "DELTA_STEAL_STUDY_OWNERSHIP_PROXY");
              logger.syslog(7, "changestudyprp.jsp : Stealing ownership from "+od);
              // The finally block still releases the per-study lock on this early return.
              return Boolean.FALSE;
            }
          }
        }
      }
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'pass study ownership' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      if (lockid!=null)
      {
        removeSystemLock(session, study, lockid);
      }
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }

  /**
   * Accepted only from CHILD devices. StoreState is not loaded here; the process mode is taken
   * from self.rec, default "Process", the caller is set as owner, and the parent's staged devices
   * are then updated.
   */
  public static Boolean prepareStaged(RMIContext ctx, String study, IMScriptContext sctx) throws SQLException {
    String dev = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (DeviceType.CHILD != dt) {
      logger.syslog(3, "Ignoring unexpected 'prepare staged' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    m_lockManager.lock(study);
    try {
      StoreState ss = new StoreState(study);
      ss.setMode(0);
      Vector v = new Vector();

      v.add("--processmode");
      String conf = IMEnvBase.getEnv("CONF");
      v.add(IMEnv.getConfigProperty(conf + "/self.rec", "ProcessMode", "Process"));
      v.add("--setowner");
      v.add(dev);
      ss.modify(v);
      /* now set the staged devices underneath the parent stages*/
      DotcomToolbox.setParentStaged(null, study);
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'prepare staged' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }
  
  /**
   * Returns NO_SUCH_STUDY for an unknown study. If the inline removal returns false, a NUKE_STUDY
   * task is queued, with -c when cleanup is set. Either way OK is returned, so OK does not mean
   * the study is already gone.
   */
  public static NukeCall.Result nuke(RMIContext ctx, String study, boolean cleanup, IMScriptContext sctx) throws SQLException {
    String dev = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'nuke' request received from " + dev + " for " + study);
      return NukeCall.Result.OK;
    }
    m_lockManager.lock(study);
    try {
      if (!StudyToolbox.studyExists(study)) { 
        logger.syslog(6, "Nuke study " + study + " [study did not exist]");
        return NukeCall.Result.NO_SUCH_STUDY;
      }
      if (! StudyRemover.nukeStudy(sctx, study, dev, null, cleanup)) {
        StringBuilder b = new StringBuilder(256);
        b.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME"))).
          append(".NukeStudy -s \"").append(study).append("\" -H \"").append(dev).append("\"");
        if (cleanup) 
            b.append(" -c");
        sctx.createChildTask("NUKE_STUDY", b.toString(), "class");
      }
      logger.syslog(6, "Nuke study " + study);
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'nuke' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      return NukeCall.Result.ERROR;
    } finally {
      m_lockManager.release(study);
    }
    return NukeCall.Result.OK;
  }

  /**
   * Tries inline obsoletion first and queues an OBSOLETE_STUDY task when that returns false; TRUE
   * is returned in both cases.
   */
  public static Boolean obsolete(RMIContext ctx, String study, IMScriptContext sctx) throws SQLException {
    String dev = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'obsolete' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    m_lockManager.lock(study);
    try {
      if (! StudyRemover.obsoleteStudy(sctx, study, dev, null)) {
        sctx.createChildTask("OBSOLETE_STUDY",
          Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".ObsoleteStudy -s \"" + study +
          "\" -H \"" + dev + "\"", "class");
      }
      logger.syslog(6, "Obsolete study " + study);
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'obsolete' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }

  /**
   * Like obsolete, but the reason is passed inline and as "-t" to the same OBSOLETE_STUDY task
   * type.
   */
  public static Boolean invalidate(RMIContext ctx, String study, String reason, IMScriptContext sctx) throws SQLException {
    String dev = ctx.getCallerDevice();
    DeviceType dt = DicomToolbox.getType(dev);
    if (!EnumSet.of(DeviceType.PARENT, DeviceType.CHILD).contains(dt)) {
      logger.syslog(3, "Ignoring unexpected 'invalidate' request received from " + dev + " for " + study);
      return Boolean.TRUE;
    }
    m_lockManager.lock(study);
    try {
      if (! StudyRemover.invalidate(sctx, study, reason, dev, null)) {
        sctx.createChildTask("OBSOLETE_STUDY",
          Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".ObsoleteStudy -s \"" +
          study + "\" -H \"" + dev + "\"" + " -t \"" + reason + "\"", "class");
      }
      logger.syslog(6, "Invalidate study " + study + " [" + reason + "]");
    } catch (Throwable t) {
      logger.syslog(3, "Exception caught while serving 'invalidate' request from " + dev + " for " + study + ": " + Helper.throwable2String(t));
      return Boolean.FALSE;
    } finally {
      m_lockManager.release(study);
    }
    return Boolean.TRUE;
  }
}
