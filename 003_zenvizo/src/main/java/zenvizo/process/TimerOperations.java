/*
 * Removes the Quartz timers of one deployed application whose job data "info" matches a timer id.
 * It loads the application's zenvizo-ea.xml descriptor and collects the JNDI name of every bean
 * and message-driven bean; message-driven names get a "MessageDriven/apps/<name>/" prefix. Each
 * name is used as a trigger group in the scheduler. A trigger whose job info matches is
 * unscheduled and its job deleted. The matching entries are then dropped from the management-side
 * job and trigger groups.
 */
package zenvizo.process;

import java.io.File;
import java.util.ArrayList;

import zenvizo.server.Manager;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.management.J2EEServer;
import zenvizo.server.management.MObjectRegistration;
import zenvizo.server.management.QuartzJobGroup;
import zenvizo.server.management.QuartzTriggerGroup;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class TimerOperations {

	public static void removeTimer(String name, String id) {

		// The descriptor path is relative to the working directory; for example, name "shop" gives
		// "apps/shop" on Unix.
		StringBuilder sb = new StringBuilder("apps");
			sb.append(File.separator).append(name);

		try {

			String[] jndi=null;
			ArrayList jndiList = new ArrayList();

			ZenvizoEa jea = (ZenvizoEa) DeployDescriptor.load(null,
					sb.toString(),"zenvizo-ea.xml");
			

			EnterpriseApplication[] ea = jea.getEnterpriseApplication();

			for (int i = 0; i < ea.length; i++) {

					RtEjbJar[] rtJar = ea[i].getRtEjbJar();

					for (int j = 0; j < rtJar.length; j++) {

						if (rtJar[j].getRtEjb() != null) {
							RtEjb[] rt = rtJar[j].getRtEjb();

							for (int k = 0; k < rt.length; k++) {
								jndiList.add(rt[k].getJndiName());
							}
						}

						if (rtJar[j].getRtMessageDriven() != null) {
							RtMessageDriven[] rt = rtJar[j].
								getRtMessageDriven();

							for (int k = 0; k < rt.length; k++) {
								jndiList.add("MessageDriven/apps/"+name+"/"+
									rt[k].getJndiName());
							}
						}

						// jndi is rebuilt from the whole list after each jar, so after the loops
						// it holds every name collected so far. It stays null if no application
						// has a jar.
						jndi = (String[]) jndiList.toArray(new String[
								jndiList.size()]);
					}
			}

			// With no bean names there is no trigger group to search, so the method returns
			// without touching the scheduler.
			if (jndi == null || jndi.length == 0) {
				return;
			}

			Manager mgr = Manager.getInstance();

			Scheduler scheduler = Manager.getInstance().getScheduler();

			MObjectRegistration mObjectRegistration = mgr.getMObjectRegistration();

			J2EEServer j2ee=mObjectRegistration.getJ2EEServer();

			// These management-side group arrays are looked up by group name below, so their
			// entries can be removed after the scheduler deletes a job. Either array may be null,
			// and the loops check for that.
			QuartzJobGroup[] qjg = j2ee.getQuartzScheduler().
				getQuartzJobGroup();

			QuartzTriggerGroup[] qtg = j2ee.getQuartzScheduler().
				getQuartzTriggerGroup();

			// Trigger groups are named after the bean's JNDI name
			for (int loop = 0; loop < jndi.length; loop++) {
				String[] tn = scheduler.getTriggerNames(jndi[loop]);

				for (int i = 0; i < tn.length; i++) {

					Trigger trig;
					JobDetail jbd;

					try {

						trig = scheduler.getTrigger(tn[i], jndi[loop]);

						jbd = scheduler.getJobDetail(trig.getJobName(),
								trig.getJobGroup());

						String info = (String) jbd.getJobDataMap()
							.get("info");

						// Jobs with no info string carry no timer id and are skipped.
						if (info == null) {
							continue;
						}

						// The info is "id [scope [unsuspend]]": an id of "7" matches the info strings
						// "7" and "7 3" but not "71".
						if (info.equals(id) || info.startsWith(id + " ")) {
							scheduler.unscheduleJob(trig.getName(),
									trig.getGroup());
							scheduler.deleteJob(trig.getJobName(), trig.
									getJobGroup());

							// Only the first group in each array whose name equals the job's group
							// is updated.
							String grp = trig.getJobGroup();
							String job = trig.getJobName();

							for (int j=0;qjg != null && j<qjg.length; j++)
								if (qjg[j].getGroupName().equals(grp)) {
									qjg[j].removeJob(job);
									break;
								}

							String tname = trig.getName();

							for (int j=0;qtg != null && j<qtg.length; j++) {
								if (qtg[j].getGroupName().equals(grp)) {
									qtg[j].removeTrigger(tname);
									break;
								}
							}
						}

					} catch (Exception xx) {
						// A failure on one trigger is printed with the trigger's name, and the
						// loop goes on to the next trigger.
						System.err.println(tn[i]+" "+xx);
					}
				}
			}

		} catch (Exception x) {
			// A failure outside the trigger loop, such as loading the descriptor, ends the method
			// with only a printed stack trace. The caller sees no exception.
			x.printStackTrace();
		}
	}
}
