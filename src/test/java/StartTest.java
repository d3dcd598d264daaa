/*
 * Tests the job runner end to end by building jobs from task Properties, running them and checking
 * the tracker Properties they return: status, per-task outputs, variables, history and log files,
 * failure mail, alerts and statistics rows. Most tests call Jobs.run and wait for it; start runs a
 * job on its own thread and finds its tracker in Common.System2 "running_tasks", so a test can
 * change "status" on that live tracker while the job runs. Tests that change
 * ServerStatus.server_settings or system properties undo the change in finally, because later
 * tests share that state.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.crushftp.client.Common;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import crushftp.server.ServerStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import QualaLor.Start;

import org.junit.jupiter.api.Test;

class StartTest {
	/**
	 * Type "Java" with full_class TestTask makes the job run TestTask, so prefs such as wait_ms
	 * and fail set how long it waits and whether it fails.
	 */
	static Properties java(String name, String... prefs){
		Properties p = Jobs.task("Java", name, prefs);
		p.put("full_class", "TestTask");
		return p;
	}

	/**
	 * Gives the task the id others point at, and one "success" connection for each id in next, in
	 * order; with no ids the connections Vector is empty.
	 */
	static Properties wire(Properties task, String id, String... next){
		task.put("connectionID", id);
		Vector v = new Vector();
		for(int x=0; x<next.length; x++)
			v.addElement(Jobs.props("type", "success", "connectionID", next[x]));
		task.put("connections", v);
		return task;
	}

	/** Runs the job in a thread, returns its tracker once it shows in running_tasks. */
	static Properties start(Properties job, Properties info)throws Exception{
		// Any exception from the run is dropped, so a test learns the outcome only from the
		// tracker.
		new Thread(() -> {try{Jobs.run(job, Jobs.files("a", "1"), info);}catch(Exception e){}}).start();
		// Polls every 10 ms with no limit, so a job that never shows up hangs the test.
		for(;;){
			Vector running = (Vector)Common.System2.get("running_tasks");
			for(int x=0; running != null && x<running.size(); x++){
				Properties t = (Properties)running.elementAt(x);
				// A job with no scheduleName is matched to the first running tracker whose name
				// starts with "__"; otherwise the names must be equal.
				if(job.getProperty("scheduleName", "").equals("") ? t.getProperty("scheduleName").startsWith("__") : t.getProperty("scheduleName").equals(job.getProperty("scheduleName"))) return t;
			}
			Thread.sleep(10);
		}
	}

	static void waitFor(Properties tracker, String status)throws Exception{
		while(!tracker.containsKey("end")) Thread.sleep(20);
		// The status is read 300 ms after "end" appears, not the moment it appears.
		Thread.sleep(300);
		assertEquals(status, tracker.getProperty("status"));
	}

	static String[] history(Properties t){
		// History files are the names in jobs/<scheduleName> that start with "<id>_".
		return new File(System.getProperty("crushftp.jobs_location") + "jobs/" + t.getProperty("scheduleName")).list((d, n) -> n.startsWith(t.getProperty("id") + "_"));
	}

	@Test
	void runsAJobOfFirstCommitTasks()throws Exception{
		// The expected values trace as follows: greeting becomes "hi b.txt" from the last item,
		// and ITEM_size2 is "{greeting}:{size}" for each item, giving 2 and 3, the lengths of "12"
		// and "345".
		Properties t = Jobs.run(Jobs.job(Jobs.task("UserVariable", "vars", "varName", "greeting", "varValue", "hi {name}", "varName1", "ITEM_size2", "varValue1", "{greeting}:{size}"), Jobs.task("Jump", "pass")), Jobs.files("a.txt", "12", "b.txt", "345"));
		assertEquals("completed", t.getProperty("status"));
		assertEquals(Arrays.asList("hi b.txt:2", "hi b.txt:3"), Jobs.values(Jobs.out(t, "pass"), "ITEM_size2"));
		assertEquals("hi b.txt", t.getProperty("greeting"));
	}

	@Test
	void wiredJobRunsBothBranches()throws Exception{
		Properties job = Jobs.job(wire(Jobs.task("UserVariable", "A", "varName", "v", "varValue", "1"), "a", "b", "c"), wire(java("B"), "b"), wire(java("C"), "c"));
		// The job's own connections start the flow at "a"; A then fans out to both B and C, each
		// of which sees both items.
		job.put("connections", wire(new Properties(), "", "a").get("connections"));
		Properties t = Jobs.run(job, Jobs.files("x", "1", "y", "2"));
		assertEquals("completed", t.getProperty("status"));
		assertEquals(2, Jobs.out(t, "B").size());
		assertEquals(2, Jobs.out(t, "C").size());
		assertEquals(3, ((Vector)t.get("active_items")).size());
	}

	@Test
	void failuresFollowFailJumpElseDefaultFailureAndSendTheFailureEmail()throws Exception{
		// F fails with "boom" and its fail_jump names Recover, so X is skipped and Recover runs.
		Properties t = Jobs.run(Jobs.job(java("F", "fail", "boom", "fail_jump", "Recover"), java("X"), java("Recover")), Jobs.files("a", "1"));
		assertNull(Jobs.out(t, "X"));
		assertNotNull(Jobs.out(t, "Recover"));
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		ServerStatus.server_settings.put("smtp_server", "localhost:" + mail.getSmtp().getPort());
		ServerStatus.server_settings.put("email_templates", new Vector(Arrays.asList(Jobs.props("name", "JOB_FAILURE", "emailTo", "ops@example.com", "emailFrom", "job@example.com", "emailSubject", "{scheduleName} failed"))));
		try{
			// With no fail_jump, the run is expected to go to the task named "Default Failure" and
			// to send the JOB_FAILURE template, its {scheduleName} filled in.
			Properties job = Jobs.job(java("F", "fail", "boom"), java("X"), java("Default Failure"));
			job.put("save_history", "false");
			t = Jobs.run(job, Jobs.files("a", "1"));
			assertEquals("completed-errors", t.getProperty("status"));
			assertEquals("[java.lang.Exception: boom]", t.get("errors").toString());
			assertNull(Jobs.out(t, "X"));
			assertNotNull(Jobs.out(t, "Default Failure"));
			assertEquals(1, history(t).length);
			assertEquals(job.getProperty("scheduleName") + " failed", mail.getReceivedMessages()[0].getSubject());
			assertEquals("ops@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		}finally{
			ServerStatus.server_settings.remove("email_templates");
			mail.stop();
		}
	}

	@Test
	void runtimeLimitsCancelAndAlert()throws Exception{
		Properties job = Jobs.job(java("slow", "wait_ms", "5000"));
		// A limit of -1 minutes is already exceeded, so the job is cancelled; the alert below
		// reports "1 secs".
		job.put("max_runtime_minutes", "-1");
		assertEquals("cancelled", Jobs.run(job, Jobs.files("a", "1")).getProperty("status"));
		Properties info = new Properties();
		// The same limit given through info applies to each task and raises its own alert.
		info.put("task_max_runtime_minutes", "-1");
		assertEquals("cancelled", Jobs.run(Jobs.job(java("slow", "wait_ms", "5000")), Jobs.files("a", "1"), info).getProperty("status"));
		assertTrue(Common.System2.get("alerts_queue").toString().contains(job.getProperty("scheduleName") + ":Job runtime reached! Canceling job. 1 secs"));
		assertTrue(Common.System2.get("alerts_queue").toString().contains("Job task runtime reached!"));
	}

	@Test
	void hostPausesResumesAndCancels()throws Exception{
		Properties job = Jobs.job(java("slow", "wait_ms", "300"), Jobs.task("UserVariable", "vars", "varName", "v", "varValue", "1"));
		Properties t = start(job, new Properties());
		// TestTask calls Start.checkStatus every 20 ms, so setting "paused" here holds the job.
		t.put("status", "paused");
		// One second is longer than the 300 ms wait, so "v" would be set by now if the pause did
		// not hold.
		Thread.sleep(1000);
		assertFalse(t.containsKey("v"));
		t.put("status", "running");
		waitFor(t, "completed");
		assertEquals("1", t.getProperty("v"));
		t = start(Jobs.job(java("slow", "wait_ms", "20000")), new Properties());
		t.put("status", "cancelled");
		waitFor(t, "cancelled");
	}

	@Test
	void jobFiles()throws Exception{
		Properties job = Jobs.job(java("slow", "wait_ms", "500"));
		// With no scheduleName, start matches a generated name that starts with "__".
		job.remove("scheduleName");
		job.put("job_log_name", "{name}/{id}-{yyyy}.log");
		Properties t = start(job, new Properties());
		String folder = System.getProperty("crushftp.jobs_location") + "jobs/" + t.getProperty("scheduleName") + "/";
		File inprogress = new File(folder + "inprogress/" + t.getProperty("id") + ".XML");
		// Waits up to 100 × 10 ms for the in-progress file before asserting that it exists.
		for(int x=0; !inprogress.exists() && x<100; x++) Thread.sleep(10);
		assertTrue(inprogress.exists());
		waitFor(t, "completed");
		assertFalse(inprogress.exists());
		assertTrue(new File(folder + "job.XML").exists());
		assertEquals(1, history(t).length);
		// The log path expands {name} to the schedule name, {id} to the tracker id and {yyyy} to
		// the current year.
		assertTrue(t.getProperty("log_file").endsWith("/logs/jobs/" + t.getProperty("scheduleName") + "/" + t.getProperty("id") + "-" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()) + ".log"));
		assertTrue(Jobs.read(t.getProperty("log_file")).contains("Starting..."));
	}

	@Test
	void resumesAnInProgressJob()throws Exception{
		Properties job = Jobs.job(Jobs.task("FindCache", "cache", "cache_folder", Jobs.dir + "/", "cache_name", "c.cache"), wire(Jobs.task("UserVariable", "vars", "varName", "v", "varValue", "{name}"), "uv"));
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Jobs.dir + "/c.cache"));
		// The cache is preloaded with ["seen"] so the resumed FindCache is expected to load it
		// into info as "cache_c.cache".
		out.writeObject(new Vector(Arrays.asList("seen")));
		out.close();
		Properties tracker = Jobs.props("id", "R1", "status", "running", "log_file", Jobs.dir + "/r1.log", "scheduleName", job.getProperty("scheduleName"));
		tracker.put("settings", job);
		// The saved active item waits at connection "uv", so on resume the UserVariable task gets
		// saved.txt and sets v to "saved.txt".
		Properties active = Jobs.props("status", "active", "connectionId", "uv");
		active.put("items", Jobs.files("saved.txt", "1"));
		tracker.put("active_items", new Vector(Arrays.asList(active)));
		String folder = System.getProperty("crushftp.jobs_location") + "jobs/" + job.getProperty("scheduleName") + "/inprogress/";
		new File(folder).mkdirs();
		Common.writeXMLObject(folder + "R1.XML", tracker, "tracker");
		Common.writeXMLObject(folder + "R2.XML", "<broken", "tracker");
		Properties info = new Properties();
		info.put("event", Jobs.props("restore_job", "true"));
		Properties resumed = (Properties)job.clone();
		resumed.put("new_job_id", "R1");
		Properties t = Jobs.run(resumed, new Vector(), info);
		assertEquals("completed", t.getProperty("status"));
		assertEquals("saved.txt", t.getProperty("v"));
		assertEquals("[seen]", info.get("cache_c.cache").toString());
		resumed.put("new_job_id", "R2");
		// Replaces R2.XML with text that is not well-formed XML; restoring it must give no tracker
		// and remove the file.
		new java.io.FileWriter(folder + "R2.XML").append("<broken").close();
		info.put("event", Jobs.props("restore_job", "true"));
		info.remove("tracker");
		Jobs.run(resumed, new Vector(), info);
		assertNull(info.get("tracker"));
		assertFalse(new File(folder + "R2.XML").exists());
	}

	@Test
	void recordsJobStatistics()throws Exception{
		ServerStatus.server_settings.put("job_statistics_enabled", "true");
		try{
			Properties t = Jobs.run(Jobs.job(java("J")), Jobs.files("a", "1"));
			// Reads the statistics row back from the in-memory H2 database by the SESSION_RID the
			// run put on the tracker.
			ResultSet rs = DriverManager.getConnection("jdbc:h2:mem:stats").createStatement().executeQuery("SELECT SESSION, USER_NAME, END_TIME FROM SESSIONS WHERE RID=" + t.getProperty("SESSION_RID"));
			assertTrue(rs.next());
			assertEquals(t.getProperty("id") + "_" + t.getProperty("scheduleName"), rs.getString(1));
			assertEquals("Schedule", rs.getString(2));
			assertNotNull(rs.getTimestamp(3));
		}finally{
			ServerStatus.server_settings.remove("job_statistics_enabled");
		}
	}

	@Test
	void javaTaskGetsItsPropItemsExpanded()throws Exception{
		Properties task = java("J");
		// The {name} in prop_item is expected to be filled in on this very Vector, since the check
		// reads the task object passed in.
		task.put("prop_item", new Vector(Arrays.asList(Jobs.props("greeting", "hi {name}"))));
		Properties t = Jobs.run(Jobs.job(task), Jobs.files("a.txt", "1"));
		assertEquals(1, Jobs.out(t, "J").size());
		assertEquals("hi a.txt", ((Properties)((Vector)task.get("prop_item")).elementAt(0)).getProperty("greeting"));
	}

	@Test
	void settingsAndSummaryItems()throws Exception{
		Start s = new Start();
		assertEquals("true", s.getDefaults().getProperty("save_history"));
		Properties job = Jobs.job(java("J"));
		s.setSettings(job);
		assertEquals("7.0", s.getSettings().getProperty("version"));
		// When items are not stored, the first active item's list is expected to become one
		// summary entry counting 2 items in and 2 out.
		System.setProperty("crushftp.qualalor.store_job_items", "false");
		try{
			Vector items = (Vector)((Properties)((Vector)Jobs.run(job, Jobs.files("a", "1", "b", "2")).get("active_items")).elementAt(0)).get("items");
			assertEquals(Jobs.props("url", "SUMMARY INFO ONLY", "incoming_count", "2", "outgoing_count", "2"), items.elementAt(0));
		}finally{
			System.clearProperty("crushftp.qualalor.store_job_items");
		}
	}
}
