/*
 * Runs a job made of task definitions linked by connection ids, and keeps a tracker Properties
 * that records the job's status, activities and errors. run() builds or restores the tracker,
 * persists it under jobs/<scheduleName>/inprogress, and calls doTasks twice: first with
 * waitThreads false to queue the start connections, then with waitThreads true to drain that
 * queue. Draining hands each connection to runConnection, which runs the matching task on its own
 * thread and queues that task's outgoing connections in the same pending_connections vector.
 * checkStatus is called between steps; it blocks while the tracker is paused and throws once it
 * shows cancel or error. Pooled clients are closed at the end, and a history copy of the tracker
 * is written.
 */
package QualaLor;

import com.crushftp.client.Common;
import com.crushftp.client.File_B;
import com.crushftp.client.File_S;
import com.crushftp.client.GenericClient;
import com.crushftp.client.Variables;
import com.crushftp.client.Worker;

import crushftp.server.ServerStatus;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import tasks.As2Task;
import tasks.BreakpointTask;
import tasks.CMSTask;
import tasks.CompressTask;
import tasks.CopyTask;
import tasks.DecompressTask;
import tasks.DeleteTask;
import tasks.EmailTask;
import tasks.ExcludeTask;
import tasks.ExecuteTask;
import tasks.FileParserTask;
import tasks.FindCacheTask;
import tasks.FindTask;
import tasks.GlacierTask;
import tasks.HttpTask;
import tasks.JumpTask;
import tasks.KafkaTask;
import tasks.KillTask;
import tasks.LinkTask;
import tasks.MakeDirectoryTask;
import tasks.MoveTask;
import tasks.PgpTask;
import tasks.PopImapTask;
import tasks.PreviewTask;
import tasks.RaspberryPi;
import tasks.RenameTask;
import tasks.SQLTask;
import tasks.SortTask;
import tasks.Task;
import tasks.TunnelTask;
import tasks.UnzipTask;
import tasks.UserVariableTask;
import tasks.UsersListTask;
import tasks.WaitTask;
import tasks.WriteFileTask;
import tasks.ZipTask;

/**
 * Holds one job definition in settings. run() can replace that field during a run, either with a
 * clone or with the settings saved in a restored tracker, so later calls on the same instance use
 * whatever run last installed.
 */
public class Start implements Serializable{
	/**
	 * Job definition: the tasks and connections vectors, scheduleName, and flags such as
	 * save_state, save_history, debug and the max_runtime limits.
	 */
	Properties settings = new Properties();
	String version = "7.0";
	/**
	 * Static lock shared by every Start instance. run() holds it while it builds a
	 * millisecond-stamped scheduleName, so two event jobs started together do not end up with the
	 * same job directory.
	 */
	public static Object temp_job_lock = new Object();
	
	public Start(){}
	
	/**
	 * Returns a new Properties on each call. tasks and connections default to empty strings, not
	 * Vectors, so run's instanceof check treats connections as absent and doTasks builds a linear
	 * chain for the tasks.
	 */
	public Properties getDefaults(){
		Properties p = new Properties();
		p.put("enabled", "true");
		p.put("debug", "false");
		p.put("save_history", "true");
		p.put("save_state", "true");
		p.put("version", version);
		p.put("tasks", "");
		p.put("connections", "");
		p.put("startPointPosition", "100,100");
		p.put("endPointPosition", "300,300");
		p.put("log_enabled", "true");
		return p;
	}
	
	/**
	 * Stores the caller's object itself, not a copy. Changes run and doTasks make later, such as
	 * the generated connections vector, show up in the caller's Properties unless run has cloned
	 * the settings first.
	 */
	public void setSettings(Properties p)throws Exception{
		settings = p;
	}
	
	/**
	 * Stamps the version into the live settings on every call before returning them.
	 */
	public Properties getSettings(){
		settings.put("version", version);
		return settings;
	}
	
	/**
	 * Acts only when info's action is "event". For any other action it only runs the final cleanup
	 * below. It always returns null; results reach the caller through info (new_job_id, log_file,
	 * and tracker when return_tracker is "true").
	 */
	public Object run(Properties info){
		// running_tasks is a process-wide vector holding the tracker of every live job. It is
		// created on first use, and each run adds its own tracker and removes it again at the end.
		if(Common.System2.get("running_tasks")==null)
			Common.System2.put("running_tasks", new Vector());
		
		// A disabled job returns before any tracker, file or thread is created.
		if(settings.getProperty("enabled", "true").equalsIgnoreCase("true") == false)
			return null;
		Properties tracker = null;
		Vector tasks = null;
		// When set, no history XML is written for this run. It is used for Find jobs that found
		// nothing and for jobs left in the polling state.
		boolean killTracker = false;
		// Connection pools keyed by name and handed to each task. Every client in them is closed
		// and logged out after the job, whether it succeeded or failed.
		Properties pools = new Properties();
		try{
			if(info.getProperty("action", "").equals("event")){
				String username = null;
				String user_ip = null;
				
				// The restore flag moves from the event into info, so the branch below can read it
				// and the event no longer carries it.
				if(info.containsKey("event")){
					Properties event = (Properties)info.get("event");
					info.put("restore_job", event.getProperty("restore_job", "false"));
					event.remove("restore_job");
				}
				// new job, we need to set a new ID in this special case.
				if(settings.getProperty("scheduleName", "").trim().equals("")){
					// Cloned before the per-run keys are added, so the Properties given to
					// setSettings never receives new_job_id or scheduleName. Hashtable.clone is
					// shallow, so the tasks and connections vectors are still shared.
					settings = (Properties)settings.clone();
					Properties event = (Properties)info.get("event");
					settings.put("new_job_id", event.getProperty("new_job_id", Common.makeBoundary(20)));
					settings.put("scheduleName", event.getProperty("scheduleName", Common.makeBoundary(4)));
					
					// Builds the name "__" + username + "_" + MMddyyHHmmssS. Without user_info the
					// username is null, and StringBuffer appends it as the text "null".
					SimpleDateFormat sdf = new SimpleDateFormat("MMddyyHHmmssS");
					if(info.containsKey("user_info")){
						Properties user_info = (Properties)info.get("user_info");
						username = user_info.getProperty("user_name");
						user_ip = user_info.getProperty("user_ip");
					}
					// we need to make sure one job doesn't read another job's XML file.
					synchronized(temp_job_lock){
						// The 1 ms sleep, taken while holding the shared lock, moves the
						// millisecond field past any name made just before by another thread.
						Thread.sleep(1);
						settings.put("scheduleName", new StringBuffer().append( "__").append(username).append( "_").append(sdf.format(new Date())).toString());
					}
					
					// job.XML, a snapshot of these settings, is written only when state or history
					// saving is on.
					if(settings.getProperty("save_state", "true").equals("true")
							|| settings.getProperty("save_history", "true").equals("true")){
						new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).toString()).mkdirs();
						Common.writeXMLObject(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/").append("job.XML").toString(), settings, "tracker");
					}
				}
					
				Vector connections = null;
				Vector pending_connections = new Vector();
				// Every thread started by runConnection is added to this vector and removes itself
				// when done. doTasks compares its size with the starting value to tell when all
				// sub-threads have ended.
				info.put("running_threads", new Vector());
				// Anything other than a Vector leaves connections null, which makes doTasks
				// generate the chain from the task order.
				if(settings.get("connections") instanceof Vector)
					connections = (Vector)settings.get("connections");
				
				// Restore branch: the tracker is rebuilt from inprogress/<id>.XML, where the id is
				// new_job_id or else new_job_id_run.
				if(info.getProperty("restore_job", "false").equals("true")){
					new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/inprogress/").toString()).mkdirs();
					File_S f = new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/inprogress/").append(settings.getProperty("new_job_id", settings.getProperty("new_job_id_run"))).append(".XML").toString());
					// flushTrackerToDisk first writes to the name ending in _new.XML and then
					// renames it. A resume target of that form is treated as a half-written file:
					// it is logged, the code waits 10 s, deletes it and aborts the job.
					if(f.getName().endsWith("_new.XML")){
						msg(new StringBuffer().append("Corrupt XML resume file for job:").append(f).toString());
						Thread.sleep(10000);
						f.delete();
						throw new Exception(new StringBuffer().append("Corrupt XML resume file for job:").append(f).toString());
					}
					try{
						tracker = (Properties)Common.readXMLObject(f);
						// Calling get on the result throws if the read returned null, so a null
						// tracker goes through the same delete-and-rethrow path as unreadable XML.
						tracker.get("settings");
					}catch(Exception e){
						msg(new StringBuffer().append("Corrupt XML resume file for job:").append(f).append(":").append(e).toString());
						f.delete();
						throw e;
					}
					
					info.remove("restore_job");
					// From here the job runs the settings saved in the tracker, not the ones
					// passed to setSettings.
					settings = (Properties)tracker.get("settings");
					// Clearing this flag makes doTasks start a new in-progress file updater for
					// this process. The old error list is also discarded.
					tracker.remove("file_time_updater_started");
					tracker.remove("errors");
					((Vector)Common.System2.get("running_tasks")).addElement(tracker);
					tasks = (Vector)settings.get("tasks");
					
					// Each FindCache task in read mode (the default) runs once, on this thread,
					// with an empty item list and the restored tracker, before any step is
					// replayed.
					for(int x=0; x<tasks.size(); x++){
						Properties p = (Properties)tasks.elementAt(x);
						if(p.getProperty("type").equalsIgnoreCase("FindCache") && p.getProperty("cache_mode", "read").equalsIgnoreCase("read") ){
							Task t = new FindCacheTask(p, new Vector(), info, new Vector());
							t.tracker = tracker;
							t.run();
						}
					}
					
					// The saved connection graph is taken out of the tracker and used as the job's
					// graph. doTasks puts it back on its next flush.
					connections = (Vector)tracker.remove("connections");
					Vector active_items = (Vector)tracker.get("active_items");
					// An activity still marked active was interrupted while running. It is marked
					// done and a success connection pointing at its own connectionId is queued
					// with its recorded items, so runConnection runs that same task again on the
					// same input.
					for(int x=0; x<active_items.size(); x++){
						Properties active_item = (Properties)active_items.elementAt(x);
						if(active_item.containsKey("items")){
							info.put("items", active_item.get("items"));
						}
						// Missing item lists are replaced with empty vectors so later readers of
						// the activity always find both.
						if(active_item.containsKey("items") == false)
							active_item.put("items", new Vector());
						if(active_item.containsKey("newItems") == false)
							active_item.put("newItems", new Vector());
						
						if(active_item.getProperty("status").equals("active")){
							active_item.put("status", "done");
							Vector new_connections = new Vector();
							Properties new_connection = new Properties();
							new_connections.addElement(new_connection);
							new_connection.put("type", "success");
							new_connection.put("connectionID", active_item.getProperty("connectionId"));
							
							// With waitThreads false this call only queues work. Nothing runs
							// until the doTasks call after the branches.
							doTasks(new_connections, tasks, tracker, (Vector)active_item.get("items"), info, new Vector(), new Date(), false, pending_connections, 500, pools, true);
						}
					}
				}else{
					tracker = new Properties();
					
					// A caller-supplied new_job_id_run becomes the tracker id. Otherwise a random
					// id from Common.makeBoundary(20) is used.
					if(settings.containsKey("new_job_id_run")){
						tracker.put("id", settings.getProperty("new_job_id_run"));
					}else
						tracker.put("id", Common.makeBoundary(20));
					
					
					// The job log directory is logs/jobs/ under the canonical path taken from
					// crushftp.log_location through Common.all_but_last, and it is created if
					// missing.
					String job_log_path = new StringBuffer().append(new File_S(Common.all_but_last(System.getProperty("crushftp.log_location", "./"))).getCanonicalFile().getPath()).append("/logs/jobs/").toString();
					File_S logFiles = new File_S(job_log_path);
					logFiles.mkdirs();
					// Three placeholder spellings all become the filename-safe scheduleName, and
					// {id} becomes the tracker id. Server and date variables are resolved next.
					// With the default template, scheduleName "Nightly" (which needs no
					// sanitizing) and id "ABC", the name becomes "Nightly_ABC.log".
					String job_log_name = settings.getProperty("job_log_name", "{scheduleName}_{id}.log");
					job_log_name = Common.replace_str(job_log_name, "{scheduleName}", Common.safe_filename_characters(settings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{schedul_name}", Common.safe_filename_characters(settings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{name}", Common.safe_filename_characters(settings.getProperty("scheduleName", "job")));
					job_log_name = Common.replace_str(job_log_name, "{id}", tracker.getProperty("id"));
					job_log_name = ServerStatus.change_vars_to_values_static(job_log_name, null, null, null);
					Variables vars = new Variables();
					vars.setDate(new Date());
					job_log_name = vars.replace_vars_line_date(job_log_name, new Properties(), "{", "}");
					// When the resolved name has directory parts, the parent directory is created
					// before the path is stored.
					if(Common.all_but_last(new StringBuffer().append(job_log_path).append(Common.dots(job_log_name)).toString()).endsWith(job_log_path)==false)
						new File_S(Common.all_but_last(new StringBuffer().append(job_log_path).append(Common.dots(job_log_name)).toString())).mkdirs();
					tracker.put("log_file", new StringBuffer().append(job_log_path).append(Common.dots(job_log_name)).toString());
					// The log path is copied into info so tasks and the caller can reach it.
					info.put("log_file", tracker.getProperty("log_file"));

					tracker.put("scheduleName", settings.getProperty("scheduleName", ""));
					
					tracker.put("status", "running");
					tracker.put("settings", settings);
					tracker.put("active_items", new Vector());
					tracker.put("start", new StringBuffer().append(System.currentTimeMillis()).toString());
					tasks = (Vector)settings.get("tasks");
					tracker.remove("file_time_updater_started");
					((Vector)Common.System2.get("running_tasks")).addElement(tracker);
					
					// info must carry an items vector here, since its size is read without a null
					// check.
					Vector items = (Vector)info.get("items");
					
					Task tt = new Task(new Properties(), new Vector(), info, new Vector());
					tt.tracker = tracker;
					tt.msg(new StringBuffer().append("QualaLor items size=").append(items.size()).toString());
					if(items.size() == 1){
						Properties p = (Properties)items.elementAt(0);
						if(p.containsKey("url") == false){
							p.put("url", "virtual://nothing");
						}
					}
					
					Vector threads = new Vector();
					doTasks(connections, tasks, tracker, items, info, threads, new Date(), false, pending_connections, 500, pools, true);
				}
				

				
				if(info.containsKey("user_info")){
					Properties user_info = (Properties)info.get("user_info");
					// A restored tracker keeps its existing user_log_path. Otherwise the user's
					// log directory and file name are joined.
					if(tracker.containsKey("user_log_path") == false)
						tracker.put("user_log_path", new StringBuffer().append(user_info.getProperty("user_log_path")).append(user_info.getProperty("user_log_file")).toString());
				}
				info.put("new_job_id", tracker.getProperty("id"));
				if(tracker!=null && ServerStatus.thisObj.common_code.V()>=9 && ServerStatus.thisObj.BG("job_statistics_enabled")){
					long rid = ServerStatus.thisObj.statTools.u();
					tracker.put("SESSION_RID", new StringBuffer().append(rid).toString());
					try{
						ServerStatus.thisObj.statTools.add_login_stat("Job", (username!=null?new StringBuffer().append("Event:").append(username).toString():"Schedule"), (user_ip==null?"127.0.0.2":user_ip), true, new StringBuffer().append(tracker.getProperty("id")).append("_").append(settings.getProperty("scheduleName", "job")).toString(), rid);
					}catch(Exception e){
						msg(e);
					}
				}
				// Driver call: with waitThreads true, doTasks loops until the queue and the task
				// threads have drained, or until the job is cancelled.
				doTasks(connections, tasks, tracker, null, info, new Vector(), new Date(), true, pending_connections, 500, pools, true);

				// Only a job still "running" becomes completed. cancelled, error and polling are
				// kept as they are.
				if(tracker.getProperty("status", "").equals("running")){
					tracker.put("status", "completed");
				}
			}
		}catch(Exception e){
			// A Find task in the first or second position that found nothing suppresses the
			// history file. Tasks [Find, Copy] set killTracker; tasks [Copy, Zip, Find] do not.
			if(new StringBuffer().append(e).toString().indexOf("No stable items were found.")>=0 || new StringBuffer().append(e).toString().indexOf("No items were found.")>=0){
				if(tasks!=null && tasks.size()>0){
					if(((Properties)tasks.elementAt(0)).getProperty("type").equals("Find")){
						killTracker = true;
					}else if(tasks.size()>1 && ((Properties)tasks.elementAt(1)).getProperty("type").equals("Find")){
						killTracker = true;
					}
				}
			}
			Properties alert = new Properties();
			// The alert goes to the shared alerts_queue only if that queue already exists.
			alert.put("msg", new StringBuffer().append("pluginMessage_").append(e).toString());
			if(Common.System2.get("alerts_queue")!=null)
				((Vector)Common.System2.get("alerts_queue")).addElement(alert);
			// A cancelled job keeps its cancelled status. Any other failure marks the tracker
			// error.
			if(tracker!=null && tracker.getProperty("status").equalsIgnoreCase("cancelled")==false){
				tracker.put("status", "error");
			}
			msg(e);
		}
		// Runs after both success and failure. Each pooled client is closed and then logged out,
		// and failures of either call are ignored so every client is attempted.
		Enumeration keys = pools.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			Vector pool = (Vector)pools.remove(key);
			while(pool.size()>0){
				GenericClient client = (GenericClient)pool.remove(0);
				try{
					client.close();
				}catch(Exception e){
				}
				try{
					client.logout();
				}catch(Exception e){
				}
			}
		}
		if(tracker!=null && info.getProperty("return_tracker", "false").equals("true")){
			info.put("tracker", tracker);
		}
		// A job left in the polling state writes no history.
		if(tracker!=null && tracker.getProperty("status").equals("polling")){
			killTracker = true;
		}
		if(tracker!=null && killTracker==false){
			// Any recorded task error turns the final status into completed-errors.
			Vector errors = (Vector)tracker.get("errors");
			if(errors!=null && errors.size()>0)
				tracker.put("status", "completed-errors");
			
			// No stable items were found.
			if(tasks!=null && tasks.size()>0 && new StringBuffer().append(errors).toString().indexOf("No stable items were found.")>=0){
				// The same Find-position rule as in the catch block, applied this time to the text
				// of the recorded task errors.
				if(((Properties)tasks.elementAt(0)).getProperty("type").equals("Find")){
					killTracker = true;
				}else if(tasks.size()>1 && ((Properties)tasks.elementAt(1)).getProperty("type").equals("Find")){
					killTracker = true;
				}
			}
		}
		// Deleting the in-progress XML means the job cannot be resumed later. It also ends the
		// updater worker, which stops about one second after the file disappears. A final_status
		// in the tracker replaces status first.
		if(settings.getProperty("scheduleName", "").equals("")==false){
			if(tracker!=null && (settings.getProperty("save_state", "true").equals("true") || settings.getProperty("save_history", "true").equals("true"))){
				if(tracker.getProperty("final_status", "").equals("")==false)
					tracker.put("status", tracker.getProperty("final_status"));
				new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/inprogress/").toString()).mkdirs();
				new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/inprogress/").append(tracker.getProperty("id")).append(".XML").toString()).delete();
			}
			new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/").toString()).delete();
		}
		try{
			if(tracker!=null){
				boolean override_save = false;
				// completed-errors forces a history file even when save_history is false.
				if(tracker.getProperty("status", "").equalsIgnoreCase("completed-errors"))
					override_save = true;
				tracker.put("end", new StringBuffer().append(System.currentTimeMillis()).toString());
				// With history off and no errors, the tracker stays in running_tasks for 3 s more
				// before it is removed.
				if(settings.getProperty("save_history", "true").equals("false") && !override_save)
					Thread.sleep(3000);
				((Vector)Common.System2.get("running_tasks")).remove(tracker);
				if(killTracker==false && (settings.getProperty("save_history", "true").equalsIgnoreCase("true") || override_save)){
					new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/").toString()).mkdirs();
					SimpleDateFormat yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
					// History file name: <id>_<yyMMddHHmmss>.XML in the job's directory.
					Common.writeXMLObject( new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/").append(tracker.getProperty("id")).append("_").append(yyMMddHHmmss.format(new Date())).append(".XML").toString(), tracker, "tracker");
				}
			}
		}catch(Exception e){
			msg(e);
		}
		try{
			// Closes the stats session opened earlier, under the same condition, using
			// SESSION_RID.
			if(tracker!=null && ServerStatus.thisObj.common_code.V()>=9 && ServerStatus.thisObj.BG("job_statistics_enabled"))
				ServerStatus.thisObj.statTools.executeSql(ServerStatus.SG("stats_update_sessions"), new Object[]{new Date(), tracker.getProperty("SESSION_RID")});
		}catch(Exception e){
			msg(e);
		}
		return null;
	}
	
	/**
	 * With waitThreads false it only appends {connections2, new_items} to pending_connections,
	 * building a default graph and starting the file updater if needed. With waitThreads true it
	 * is the scheduler loop: it hands queued connections to runConnection and watches task threads
	 * and runtime limits until everything drains or the job is cancelled.
	 */
	public void doTasks(Vector connections, Vector tasks, Properties tracker, Vector items_original, Properties info, Vector threads, Date d, boolean waitThreads, Vector pending_connections, int readyToExitMax, Properties pools, boolean block_canceling)throws Exception{
		Vector running_threads = (Vector)info.get("running_threads");
		Vector active_items = (Vector)tracker.get("active_items");
		// Normalizes jumpCount to an integer string. A value that is not numeric throws here.
		info.put("jumpCount", new StringBuffer().append(Integer.parseInt(info.getProperty("jumpCount", "0"))).toString());
		if(waitThreads==false){
			// Without a graph the tasks are chained in order. For tasks A and B: start→id1,
			// A.connectionID=id1 with a success connection to id2, B.connectionID=id2 with a
			// success connection to id3. id3 matches no task, so runConnection logs "Next ID
			// wasn't found" and the chain ends.
			if(connections==null){
				// we need to have a start and end
				Vector v = new Vector();
				Properties pp = new Properties();
				pp.put("type", "start");
				String last_id = Common.makeBoundary(11);
				pp.put("connectionID", last_id);
				v.addElement(pp);
				settings.put("connections", v);
				connections = v;
				Properties id_lookup = new Properties();
				for(int x=0; x<tasks.size(); x++){
					Properties p = (Properties)tasks.elementAt(x);
					p.put("connectionID", last_id);
					// Task names are uppercased so fail_jump matches them case-insensitively. With
					// duplicate names, the later task wins.
					id_lookup.put(p.getProperty("name").toUpperCase(), last_id);
					v = new Vector();
					pp = new Properties();
					pp.put("type", "success");
					last_id = Common.makeBoundary(11);
					pp.put("connectionID", last_id);
					v.addElement(pp);
					p.put("connections", v);
				}
				// add connections for the failures
				for(int x=0; x<tasks.size(); x++){
					Properties p = (Properties)tasks.elementAt(x);
					if(p.getProperty("fail_jump", "").trim().equals("")==false){
						Vector connections2 = (Vector)p.get("connections");
						pp = new Properties();
						pp.put("type", "failure");
						pp.put("connectionID", id_lookup.getProperty(p.getProperty("fail_jump", "").toUpperCase()));
						connections2.addElement(pp);
						p.remove("fail_jump");
					}
				}
			}
			// Task threads also flush the tracker, so the graph update and the write happen under
			// the tracker's lock.
			synchronized(tracker){	
				if(connections!=null)
					tracker.put("connections", connections);
				flushTrackerToDisk(tracker);
				
				// keep the in-progress file's modified time updated while it exists
				if(tracker.getProperty("file_time_updater_started", "false").equals("false")){
					tracker.put("file_time_updater_started", "true");
					if(settings.getProperty("save_state", "true").equals("true"))
						Worker.startWorker(new Runnable(){
							public void run(){
								new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/inprogress/").toString()).mkdirs();
								File_S f = new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/inprogress/").append(tracker.getProperty("id")).append(".XML").toString());
								int loops = 0;
								while(loops++<10){
									while(f.exists()){
										loops = 0;
										f.setLastModified(System.currentTimeMillis());
										try{Thread.sleep(1000);}catch(Exception e){
										}
									}
									try{Thread.sleep(100);}catch(Exception e){
									}
								}
				
							}
						}, new StringBuffer().append(settings.getProperty("scheduleName")).append(" /inprogress/").append(tracker.getProperty("id")).append(".XML updater").toString());
				}
			}
			// Queue entry format read by the scheduler loop: connections2 are the connections to
			// follow, and new_items are the items passed to the tasks they reach.
			Properties pend = new Properties();
			pend.put("connections2", connections);
			pend.put("new_items", items_original);
			pending_connections.addElement(pend);
		}else{
			long hours = 0;
			long minutes = 0;
			long seconds = 0;
			long job_milliseconds = 0;
			long task_milliseconds = 0;
			long start_time = System.currentTimeMillis();
			try{
				// Blank limits are normalized to "00" so parseLong does not fail. The settings
				// limit is used first, and info's job_max_runtime values only when both settings
				// values are zero. A parse error is logged, and any limit not yet computed stays
				// 0, meaning no limit.
				if(settings.getProperty("max_runtime_hours", "0").trim().equals("")) settings.put("max_runtime_hours", "00");
				if(settings.getProperty("max_runtime_minutes", "0").trim().equals("")) settings.put("max_runtime_minutes", "00");
				hours = Long.parseLong(settings.getProperty("max_runtime_hours", "0"));
				minutes = Long.parseLong(settings.getProperty("max_runtime_minutes", "0"));
				if(hours==0 && minutes==0){
					if(info.getProperty("job_max_runtime_hours", "").equals("")==false || info.getProperty("job_max_runtime_minutes", "").equals("")==false){
						if(info.getProperty("job_max_runtime_hours", "").equals("")) info.put("job_max_runtime_hours", "00");
						if(info.getProperty("job_max_runtime_minutes", "").equals("")) info.put("job_max_runtime_minutes", "00");
						hours = Long.parseLong(info.getProperty("job_max_runtime_hours", "0"));
						minutes = Long.parseLong(info.getProperty("job_max_runtime_minutes", "0"));
					}
				}
				// Negative minutes mean seconds. Hours 0 and minutes -30 give 30 s, which is 30000
				// ms. Hours 1 and minutes 30 give 5,400,000 ms.
				if(minutes<0){
					seconds = minutes*-1;
					minutes = 0;
				}
				job_milliseconds = (hours*60l*60l*1000l) + (minutes*60l*1000l) + (seconds*1000l);
				// The per-task limit comes only from info and uses the same rule: blank becomes
				// "00" and negative minutes mean seconds.
				if(info.getProperty("task_max_runtime_hours", "").equals("")==false || info.getProperty("task_max_runtime_minutes", "").equals("")==false){
					long task_hours = 0;
					long task_minutes = 0;
					long task_seconds = 0;
					if(info.getProperty("task_max_runtime_hours", "").equals("")) info.put("task_max_runtime_hours", "00");
					if(info.getProperty("task_max_runtime_minutes", "").equals("")) info.put("task_max_runtime_minutes", "00");
					task_hours = Long.parseLong(info.getProperty("task_max_runtime_hours", "0"));
					task_minutes = Long.parseLong(info.getProperty("task_max_runtime_minutes", "0"));
					if(task_minutes<0){
						task_seconds = task_minutes*-1;
						task_minutes = 0;
					}
					task_milliseconds = (task_hours*60l*60l*1000l) + (task_minutes*60l*1000l) + (task_seconds*1000l);
				}
			}catch(Exception e){
				msg(e);
			}
			
			// readyToExit counts idle 10 ms passes. The loop keeps running while the job is not
			// cancelled and there are threads, queued entries, or fewer than readyToExitMax idle
			// passes.
			int readyToExit = 0;
			int start_running_threads_size = running_threads.size();
			String original_name = Thread.currentThread().getName();
			while(tracker.getProperty("status", "").equalsIgnoreCase("cancelled")==false
				&& (threads.size()>0 || pending_connections.size()>0 || readyToExit < readyToExitMax)
			){
				// The job limit is checked on every pass. Going over it sets cancelled and raises
				// an alert, and zeroing the limit makes that happen only once.
				if(job_milliseconds>0 && (System.currentTimeMillis() - start_time) > job_milliseconds){
					// job is taking too long to run, so cancel it.
					Task t = new Task(new Properties(), new Vector(), info, new Vector());
					t.tracker = tracker;
					t.msg(new StringBuffer().append("Job runtime reached! Canceling job. ").append(Common.format_time_pretty(job_milliseconds/1000)).toString());
					// cancel the job, we'll check as soon as we return from a task.
					tracker.put("status", "cancelled");
					jobErrorAlert(new StringBuffer().append("Job runtime reached! Canceling job. ").append(Common.format_time_pretty(job_milliseconds/1000)).toString());
					job_milliseconds = 0;
				}
				// running_threads back at its starting size, with nothing queued or watched, means
				// every thread started since this call has ended.
				if(running_threads.size()==start_running_threads_size && pending_connections.size()==0 && threads.size()==0){
					// All of our sub threads have ended, so might as well exit.
					break;
				}
				
				if(pending_connections.size()>0){
					while(pending_connections.size()>0){
						// Each entry flushes the tracker and raises jumpCount under the lock. Its
						// first connection receives the entry's items vector and every further
						// connection a clone, so parallel branches never share one list.
						Properties pend2 = (Properties)pending_connections.remove(0);
						msg(new StringBuffer().append("Processing next Job step:").append(info.getProperty("jumpCount", "0")).toString());
						Properties activity = (Properties)pend2.get("activity");
						Vector connections2 = (Vector)pend2.remove("connections2");
						Vector new_items = (Vector)pend2.remove("new_items");
						int x;
						
						synchronized(tracker){	
							if(connections!=null)
								tracker.put("connections", connections);
							flushTrackerToDisk(tracker);
							info.put("jumpCount", new StringBuffer().append(Integer.parseInt(info.getProperty("jumpCount", "0"))+1).toString());
							x = 0;
						}
						for(; x<connections2.size(); x++){
							Vector items;
							if(x>0){
								items = (Vector)new_items.clone();
							}else
								items = new_items;
							Properties connection = (Properties)connections2.elementAt(x);
							// Only success and start connections are followed. Failure paths
							// arrive here only after runConnection has turned them into success
							// connections.
							if(connection.getProperty("type").equals("success") || connection.getProperty("type").equals("start")){
								if(activity!=null){
									// The activity that produced this entry records every
									// connection id it led to, as a comma-separated list.
									activity.put("next_id", new StringBuffer().append(activity.getProperty("next_id")).append(",").append(connection.getProperty("connectionID")).toString());
								}
								// Returns once the new task thread has registered its task or has
								// finished, so the loop can go on to the next connection while
								// tasks keep running.
								runConnection(items, info, threads, tasks, connection.getProperty("connectionID"), active_items, tracker, this, d, pending_connections, pools, running_threads);
							}
						}
					}
				}else{
					boolean break_now = false;
					// Scans backwards so removing an element does not shift the indexes still to
					// be visited. Dead threads are dropped, and a task running longer than
					// task_milliseconds since its started_time cancels the whole job once.
					for(int xx=threads.size()-1; xx>=0; xx--){
						Task t_temp = null;
						try{t_temp = (Task)threads.elementAt(xx);}catch(Exception e){}
						if(t_temp.thread!=null && t_temp.thread.isAlive()==false){
							threads.removeElementAt(xx);
						}else if(task_milliseconds>0 && (System.currentTimeMillis() - Long.parseLong(t_temp.activity.getProperty("started_time", new StringBuffer().append(System.currentTimeMillis()).toString()))) > task_milliseconds){
							// job is taking too long to run, so cancel it.
							Task t = new Task(new Properties(), new Vector(), info, new Vector());
							t.tracker = tracker;
							t.msg(new StringBuffer().append("Job task runtime reached! Canceling job. ").append(Common.format_time_pretty(task_milliseconds/1000)).toString());
							// cancel the job, we'll check as soon as we return from a task.
							tracker.put("status", "cancelled");
							jobErrorAlert(new StringBuffer().append("Job task runtime reached! Canceling job. ").append(Common.format_time_pretty(task_milliseconds/1000)).toString());
							task_milliseconds = 0;
						}
						t_temp.waitingForExit = true;
						// Once the tracker says cancelled, every still-running task thread is
						// interrupted on each pass.
						if(t_temp.thread!=null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("cancelled") && t_temp.thread.isAlive()){
							// stop the thread!!!
							t_temp.thread.interrupt();
						}
						// A task seen in the canceling state makes this loop return early, but
						// only when block_canceling is false.
						if(t_temp.thread!=null && t_temp.tracker.getProperty("status", "").equalsIgnoreCase("canceling") && t_temp.thread.isAlive() && block_canceling==false){
							break_now = true;
						}
					}
					if(break_now){
						Thread.currentThread().setName(original_name);
						return;
					}
					// Only a pass with no watched threads and no queued entries counts toward
					// exiting. Any activity resets the count.
					if(threads.size()==0 && pending_connections.size()==0){
						// chill so we can receive new events.
						readyToExit++;
					}else{
						readyToExit = 0;
					}
				}
				Thread.sleep(10);
				// The thread name shows live scheduler state for thread dumps, and it is restored
				// on every exit path.
				Thread.currentThread().setName(new StringBuffer().append(original_name).append(":status=").append(tracker.getProperty("status", "")).append(", threads=").append(threads.size()).append(", pending_connections=").append(pending_connections.size()).append(", readyToExit=").append(readyToExit).toString());
			}
			Thread.currentThread().setName(original_name);
		}
	}
	
	/**
	 * Skipped when save_state is off or once final_status is set. The tracker is written to
	 * <id>_new.XML, the old <id>.XML is deleted, and the new file is renamed into its place. A
	 * restore that finds only the _new name treats it as corrupt.
	 */
	public void flushTrackerToDisk(Properties tracker)throws Exception{
		synchronized(tracker){
			if(settings.getProperty("save_state", "true").equals("true") && tracker.getProperty("final_status", "").equals("")){
				new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName")).append("/inprogress/").toString()).mkdirs();
				Common.writeXMLObject(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/inprogress/").append(tracker.getProperty("id")).append("_new.XML").toString(), tracker, "tracker");
				new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/inprogress/").append(tracker.getProperty("id")).append(".XML").toString()).delete();
				new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/inprogress/").append(tracker.getProperty("id")).append("_new.XML").toString()).renameTo(new File_S(new StringBuffer().append(System.getProperty("crushftp.jobs_location", "./")).append("jobs/").append(settings.getProperty("scheduleName", "")).append("/inprogress/").append(tracker.getProperty("id")).append(".XML").toString()));
			}
		}
	
	}
	
	/**
	 * Sends "pluginMessage_<scheduleName>:<line>" and the settings to runPluginMessageAlert on a
	 * new Task's task_bridge through reflection. Nothing happens when there is no bridge, and
	 * reflection errors are only logged.
	 */
	public void jobErrorAlert(String line){
		try{
			Task t = new Task();
			if(t.task_bridge!=null){
				Method m = t.task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[]{String.class, Properties.class});
		        m.invoke(t.task_bridge, new Object[]{new StringBuffer().append("pluginMessage_").append(settings.getProperty("scheduleName")).append(":").append(line).toString(), settings});
			}
		}catch(Exception e){
			msg(e);
		}
	}
	
	/**
	 * Starts one thread that runs the task whose connectionID equals nextId. A null, empty or
	 * "EndPoint" id starts nothing. The caller waits, backing off from 1 to 100 ms, until the
	 * thread signals through added_task, and a pause or cancel seen while waiting blocks or throws
	 * here.
	 */
	public void runConnection(final Vector items, final Properties info, final Vector threads, final Vector tasks, final String nextId, final Vector active_items, final Properties tracker, final Start thisObj, final Date d, final Vector pending_connections, final Properties pools, final Vector running_threads) throws Exception{
		// Signal vector between this method and its thread. It is filled when the task joins
		// threads or when the thread ends, and it is cleared before the method returns.
		final Vector added_task = new Vector();
		Runnable r = new Runnable(){
				public void run(){
					Thread.currentThread().setName(new StringBuffer().append("Job task:").append(settings.getProperty("scheduleName", "")).append(":").append(tracker.getProperty("id")).toString());
					Properties p = null;
					int x = 0;
					try{
						// The first task whose trimmed connectionID equals nextId is used. With no
						// match, the thread logs the id and ends, which still signals the waiting
						// caller through finally.
						for(; x < tasks.size(); x++){
							Properties p_temp = (Properties)tasks.elementAt(x);
							
							// find the task whose connectionID matches the next id
							if(p_temp.getProperty("connectionID", "").trim().equals(nextId)){
								p = p_temp;
								break;
							}
						}
						if(p==null){
							msg(new StringBuffer().append("Next ID wasn't found, exiting thread:").append(nextId).toString());
							return;
						}
						
						// A job whose connections loop back on themselves stops here once
						// jumpCount passes 500,000.
						if(Integer.parseInt(info.getProperty("jumpCount", "0"))>500000){
							throw new Exception("Task is looping!  Maximum jump count of 500,000 reached.");
						}
						Task t = null;
						msg(new StringBuffer().append("Running task type=").append(p.getProperty("type")).append("name=").append(p.getProperty("name", "")).append(" items=").append(items.size()).append(" jumps=").append(info.getProperty("jumpCount", "0")).toString());
						Thread.currentThread().setName(new StringBuffer().append("Job task:").append(settings.getProperty("scheduleName", "")).append(":").append(tracker.getProperty("id")).append(":type=").append(p.getProperty("type")).append("name=").append(p.getProperty("name", "")).append(" items=").append(items.size()).append(" jumps=").append(info.getProperty("jumpCount", "0")).toString());
						
						// Type names are compared without regard to case. An unknown type leaves t
						// null, so no thread is watched and no further connections are queued from
						// this step.
						if(p.getProperty("type").equalsIgnoreCase("Rename"))
							t = new RenameTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Move"))
							t = new MoveTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Copy"))
							t = new CopyTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Execute")){
							t = new ExecuteTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Delete"))
							t = new DeleteTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Exclude"))
							t = new ExcludeTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Wait"))
							t = new WaitTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Jump"))
							t = new JumpTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Link"))
							t = new LinkTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Breakpoint"))
							t = new BreakpointTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Email"))
							t = new EmailTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Preview"))
							t = new PreviewTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("As2"))
							t = new As2Task(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Pgp"))
							t = new PgpTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("PopImap"))
							t = new PopImapTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("MakeDirectory"))
							t = new MakeDirectoryTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("SQL"))
							t = new SQLTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("FileParser"))
							t = new FileParserTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Http"))
							t = new HttpTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Tunnel"))
							t = new TunnelTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("WriteFile"))
							t = new WriteFileTask(p, items, info, threads);
						else if(p.getProperty("type").equalsIgnoreCase("Unzip")){
							t = new UnzipTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Zip")){
							t = new ZipTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("UsersList")){
							t = new UsersListTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("UserVariable")){
							t = new UserVariableTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Find")){
							t = new FindTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("FindCache")){
							t = new FindCacheTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Compress")){
							t = new CompressTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Decompress")){
							t = new DecompressTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Kill")){
							t = new KillTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Sort")){
							t = new SortTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("RaspberryPi")){
							t = new RaspberryPi(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Kafka")){
							t = new KafkaTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Glacier")){
							t = new GlacierTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Cms")){
							t = new CMSTask(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Java") && p.getProperty("full_class").indexOf("Raspberry")>=0){
							// Java tasks naming a Raspberry class run as RaspberryPi tasks
							t = new RaspberryPi(p, items, info, threads);
						}else if(p.getProperty("type").equalsIgnoreCase("Java")){
							// A Java type loads full_class with this class's loader. The class
							// must extend Task and have a (Properties, Vector, Properties, Vector)
							// constructor. The String values in each prop_item entry then have
							// their variables replaced, and the results are written back into the
							// shared task definition.
							Class c = Class.forName(p.getProperty("full_class"), true, getClass().getClassLoader());
							Constructor con = c.getConstructor(new Class[]{Properties.class, Vector.class, Properties.class, Vector.class});
							t = (Task)con.newInstance(new Object[]{p, items, info, threads});
							t.tracker = tracker;
							msg("Converting variable names...");
							Vector v = (Vector)p.get("prop_item");
							for(int x1 = 0; v != null && x1 < v.size(); x1++) {
								Properties pp = (Properties) v.elementAt(x1);
								Enumeration keys = pp.keys();
								while(keys.hasMoreElements()){
						            String key = keys.nextElement().toString();
						            if(pp.get(key)==null) continue;
						            if(pp.get(key) instanceof String == false) continue;
						            String val = pp.getProperty(key);
						            String val2 = t.replace_vars(val, t.items, t.info);
						            if(val.equals(val2)==false)
						            	msg(new StringBuffer().append("Converted ").append(key).append("=").append(val).append("->").append(val2).toString());
						            pp.put(key, val2);
						        }
							}
						}
						// A paused job blocks here before the task is registered. A cancelled job
						// or one in error throws, and the catch only logs it.
						checkStatus(tracker, t);
						Vector connections2 = (Vector)p.get("connections");
						if(connections2==null){
							connections2 = new Vector();
							p.put("connections", connections2);
						}
						if(t != null){
							// Adding the task to threads puts it under the scheduler loop's watch,
							// and added_task releases the caller waiting in runConnection.
							threads.addElement(t);
							added_task.addElement("");
							// The activity goes into the tracker's active_items and is saved to
							// disk. Its status, connectionId and items are what a restore uses to
							// run an interrupted task again.
							Properties activity = new Properties();
							t.activity = activity;
							activity.put("prefs", p);
							activity.put("type", "task");
							info.put("items", items);
							activity.put("items", items);
							activity.put("newItems", t.getNewItems());
							activity.put("status", "active");
							activity.put("connectionId", nextId);
							msg(new StringBuffer().append("Processing id :").append(nextId).append(" for task type:").append(p.getProperty("type")).toString());
							active_items.addElement(activity);
							t.setTasks(tasks);
							t.setStart(thisObj);
							t.tracker = tracker;
							t.pools = pools;
							t.debug = (settings.getProperty("debug", "true").equals("true") || System.getProperty("crushftp.audit_job_logs", "false").equals("true"));
							t.msg("Starting...");
							checkStatus(tracker, t);
							// Values whose keys end in _script are resolved in place in the task
							// definition before the task runs.
							replaceScriptVars(p, t, items, info);
							t.prefs.put("multiThreaded", "false");
							// The scheduler loop uses this thread to test liveness and to
							// interrupt on cancel.
							t.thread = Thread.currentThread();
							
							// Flushed before the task runs, so an interrupted job is saved with
							// this activity marked active.
							flushTrackerToDisk(tracker);
							
							t.activity.put("started_time", new StringBuffer().append(System.currentTimeMillis()).toString());
							// Runs the task synchronously on this thread. Its outgoing items are
							// read from getNewItems afterwards.
							t.go(d);
							Vector newItems = t.getNewItems();
							info.put("newItems", newItems);
							checkStatus(tracker, t);
							
							// On error the message is added to the errors shared by info and the
							// tracker, a JOB_FAILURE email template is sent if the bridge provides
							// one, and the outgoing connections are replaced by the failure paths.
							if(t.error!=null){
								if(info.containsKey("errors")==false){
									info.put("errors", new Vector());
								}
								if(info.containsKey("error_tasks")==false){
									info.put("error_tasks", new Vector());
								}
								Vector errors = (Vector)info.get("errors");
								tracker.put("errors", errors);
								Vector error_tasks = (Vector)info.get("error_tasks");
								info.put("last_error", t.error);
								errors.addElement(t.error);
								error_tasks.addElement(t.prefs);
								try{
									Task temp = new Task();
									if(temp.task_bridge!=null){
										msg("Load JOB_FAILURE email template.");
										Method m = temp.task_bridge.getClass().getDeclaredMethod("getEmailTemplate", new Class[]{String.class});
								        Properties template = (Properties)m.invoke(temp.task_bridge, new Object[]{"JOB_FAILURE"});
								        if(template!=null){
								        	msg("Send JOB_FAILURE email.");
								        	Vector v = new Vector();
								        	v.addAll(t.newItems);
								        	if(v.size()==0){
									        	Properties fake_item = new Properties();
									        	fake_item.put("url", "virtual://nothing");
									        	v.addElement(fake_item);
									        }
								        	String from = t.replace_vars(template.getProperty("emailFrom", ""), v, t.info);
								        	String to = t.replace_vars(template.getProperty("emailTo", ""), v, t.info);
								        	String cc = t.replace_vars(template.getProperty("emailCc", ""), v, t.info);
								        	String bcc = t.replace_vars(template.getProperty("emailBcc", ""), v, t.info);
								        	String subject = t.replace_vars(template.getProperty("emailSubject", ""), v, t.info);
								        	String body = t.replace_vars(template.getProperty("emailBody", ""), v, t.info);
								        	
								        	// send the failure email
								        	Method m2 = temp.task_bridge.getClass().getDeclaredMethod("sendEmail", new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, File_B[].class, Vector.class, Vector.class});
								        	String emailResult = new StringBuffer().append(m2.invoke(temp.task_bridge, new Object[]{to, cc, bcc, from, "", subject, body, new File_B[]{}, new Vector(), new Vector()})).toString();
								        	msg(emailResult);
								        }
									}
								}catch(Exception e){
									msg(e);
								}
								// Failure or fail connections are cloned as success connections so
								// the scheduler loop follows them. Without any, every task named
								// "Default Failure" (trimmed, any case) becomes the next step, and
								// if there is none the branch ends.
								Vector connections_temp = new Vector();
								for(int xx=0; xx<connections2.size(); xx++){
									Properties connection = (Properties)connections2.elementAt(xx);
									if(connection.getProperty("type").equalsIgnoreCase("failure") ||
											connection.getProperty("type").equalsIgnoreCase("fail")){
										connection = (Properties)connection.clone();
										connection.put("type", "success");
										connections_temp.addElement(connection);
									}
								}
								if(connections_temp.size()==0){
									for(int x1=0; x1<tasks.size(); x1++){
										Properties pp = (Properties)tasks.elementAt(x1);
										if(pp.getProperty("name", "").trim().equalsIgnoreCase("Default Failure")){
											Properties connection = new Properties();
											connection.put("type", "success");
											connection.put("connectionID", pp.getProperty("connectionID"));
											connections_temp.addElement(connection);
										}
									}
								}
								connections2 = connections_temp;
								activity.put("status", "done");
								activity.put("error", new StringBuffer().append(t.error).toString());
							}else{
								activity.put("status", "done");
							}
								
							// With crushftp.qualalor.store_job_items false, the activity keeps
							// only a summary item with the incoming and outgoing counts. Otherwise
							// it stores copies when both lists are under clone_activity_max
							// (default 1000) and cloning is on, and keeps the live vectors when
							// they are larger.
							if(System.getProperty("crushftp.qualalor.store_job_items", "true").equalsIgnoreCase("true")==false){
								Vector items2 = new Vector();
								Properties fake_item = new Properties();
					        	fake_item.put("url", "SUMMARY INFO ONLY");
					        	fake_item.put("incoming_count", new StringBuffer().append(items.size()).toString());
					        	fake_item.put("outgoing_count", new StringBuffer().append(newItems.size()).toString());
					        	items2.addElement(fake_item);
								
								activity.put("newItems", items2);
								activity.put("items", items2);
							}else if( items.size() < Integer.parseInt(System.getProperty("crushftp.qualalor.clone_activity_max", "1000")) && newItems.size() < Integer.parseInt(System.getProperty("crushftp.qualalor.clone_activity_max", "1000")) && System.getProperty("crushftp.qualalor.clone_activity", "true").equals("true") ){
								activity.put("newItems", Common.CLONE(newItems));
								activity.put("items", Common.CLONE(items));
							}
							
							flushTrackerToDisk(tracker);
							
							// A task that sets end_here ends its branch: nothing it produced is
							// queued.
							if(t.end_here==false){
								Properties pend = new Properties();
								pend.put("connections2", connections2);
								pend.put("new_items", t.getNewItems());
								pend.put("activity", activity);
								pending_connections.addElement(pend);
							}
							
						}
						checkStatus(tracker, t, thisObj);
					}catch(Exception e){
						msg(e);
						e.printStackTrace();
					}finally{
						// Leaving running_threads lets doTasks detect completion. The extra signal
						// releases runConnection when the task was never registered.
						running_threads.remove(Thread.currentThread());
						added_task.addElement("");
					}
				}
			};
		checkStatus(tracker, null, thisObj);

			int loops = 1;
			if(nextId!=null && nextId.equals("")==false && nextId.equalsIgnoreCase("EndPoint")==false){
				Thread t = new Thread(r);
				running_threads.addElement(t);
				t.start();
				while(added_task.size()==0){
					checkStatus(tracker, null, thisObj);
					Thread.sleep(loops);
					if(loops<100)loops++;
				}
			}
		added_task.clear();
	}
		

	/**
	 * Each value whose key ends in _script is resolved through the task's replace_vars. A failure
	 * is logged and the old value is kept.
	 */
	private void replaceScriptVars(Properties p, Task t, Vector items, Properties info) {
		Enumeration keys = p.keys();
		while(keys.hasMoreElements()){
            String key = keys.nextElement().toString();
            if(key.endsWith("_script")==false) continue;
            String val = p.getProperty(key);
            try {
				p.put(key, t.replace_vars(val, items, info));
			} catch (Exception e) {
				msg(e);
			}
        }
	}

	/**
	 * Passes no Start, so the task must be non-null whenever the job is paused or cancelled,
	 * because messages are then sent through it.
	 */
	public static void checkStatus(Properties tracker, Task task)throws Exception{
		checkStatus(tracker, task, null);
	}
	
	/**
	 * A status containing "paused" in any case is polled every 500 ms until it changes. Afterwards
	 * any status containing "cancel" or "error" (case-sensitive) throws, which also covers
	 * "canceling" and "completed-errors".
	 */
	public static void checkStatus(Properties tracker, Task task, Start thisObj)throws Exception{
		if(tracker.getProperty("status", "").toLowerCase().indexOf("paused")>=0){
			if(task!=null)
				task.msg("Job paused.");
			else
				thisObj.msg("Job paused.");
			while(tracker.getProperty("status", "").toLowerCase().indexOf("paused")>=0){
				Thread.sleep(500);
			}
			if(task!=null)
				task.msg("Job resumed.");
			else
				thisObj.msg("Job resumed.");
		}
		if(tracker.getProperty("status", "").indexOf("cancel")>=0 || tracker.getProperty("status", "").indexOf("error")>=0){
			if(task!=null)
				task.msg("Job cancelled.");
			else
				thisObj.msg("Job cancelled.");
			throw new Exception("Task cancelled!");
		}
	}
	
	public String get(String key){
		return settings.getProperty(key);
	}
	
	/**
	 * Logs only when debug is "true". A missing key counts as true, although getDefaults sets it
	 * to false.
	 */
	public void msg(String s){
		if(settings.getProperty("debug", "true").equals("true")){
			Common.log("SERVER", 0, new StringBuffer().append("QualaLor:").append(s).toString());
		}
	}
	public void msg(Exception e){
		if(settings.getProperty("debug", "true").equals("true")){
			Common.log("SERVER", 0, e);
		}
	}

	/**
	 * Builds a stats record from an item. The path comes from alt_path, else path, else
	 * the_file_path, else "". A failure negates the speed: 250 becomes "-250", and a missing speed
	 * becomes "-1". A speed that is not numeric throws.
	 */
	public Properties getStatItem(Properties item, String alt_path, boolean success) {
		Properties item2 = new Properties();
		item2.put("the_file_path", (alt_path!=null?alt_path:item.getProperty("path", item.getProperty("the_file_path", ""))));
		item2.put("the_file_name", item.getProperty("name"));
		item2.put("url", item.getProperty("url"));
		int speed = Integer.parseInt(item.getProperty("the_file_speed", "1"));
		item2.put("the_file_speed", (success?""+speed:""+(speed*-1)));
		item2.put("the_file_size", item.getProperty("size", "0"));
		return item2;
	}
}
