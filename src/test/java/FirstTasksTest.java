/*
 * Tests for the flow and lookup tasks: conditional jumps, kill, user variables, the users list,
 * find and the find cache. The enterprise level is set in Common.System2 only inside try/finally
 * blocks, so the other tests run without it. Several jobs use wired: only the first task starts,
 * and the other tasks run only when a jump or a taskToCall reaches them.
 */
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.crushftp.client.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FirstTasksTest {
	/** A job starting at its first task; each task's connectionID is its name, with no connections. */
	static Properties wired(Properties... tasks){
		// Giving each task its name as connectionID and no outgoing connections stops tasks from
		// chaining in list order.
		Properties job = Jobs.job(tasks);
		for(Properties t : tasks){
			t.put("connectionID", t.getProperty("name"));
			t.put("connections", new Vector());
		}
		// The job's single "start" connection points at the first task, so that task is the only
		// entry point.
		job.put("connections", new Vector(asList(Jobs.task("start", "", "connectionID", tasks[0].getProperty("name")))));
		return job;
	}

	static Properties jump(String limit, String ifElse){
		// Compares each item's byte size against limit with "greater than". Items that match go to
		// the "yes" task and the rest to "no"; both are empty Jump tasks used only to collect
		// items.
		return wired(Jobs.task("Jump", "jump", "jump_task", "yes", "jump_false_task_id", "no", "variable1", "{size}", "variableCondition", "greater than", "variable2", limit, "if_else_scenario", ifElse), Jobs.task("Jump", "yes"), Jobs.task("Jump", "no"));
	}

	/** Sorted names of the items the task passed on. */
	static String names(Properties t, String task){
		Vector v = Jobs.out(t, task);
		// When the task never ran, out returns null and this method returns "null".
		if(v != null) Collections.sort(v = Jobs.values(v, "name"));
		return String.valueOf(v);
	}

	/** The local folder of the items, ending in "/". */
	static String folder(Vector items){
		return Common.all_but_last(((Properties)items.get(0)).getProperty("url")).substring(7);
	}

	/** The items that went to yes, then to no. */
	static String branches(Properties t){
		return names(t, "yes") + " " + names(t, "no");
	}

	@Test
	void jumpSplitsByConditionAtEnterpriseLevelOnly()throws Exception{
		Vector files = Jobs.files("a.txt", "12", "b.txt", "345");
		Properties t = Jobs.run(jump("2", "false"), files);
		// Without the enterprise level, the condition is not applied: both files go to yes, "no"
		// never runs, and the log notes why.
		assertEquals("[a.txt, b.txt] null", branches(t));
		assertTrue(Jobs.read(t.getProperty("log_file")).contains("Conditionals only apply for Enterprise licenses."));
		Common.System2.put("enterprise_level", "1");
		try{
			// With limit 2, b.txt (3 bytes) is greater and goes to yes, while a.txt (2 bytes) goes
			// to no.
			assertEquals("[b.txt] [a.txt]", branches(Jobs.run(jump("2", "false"), files)));
			// With if_else_scenario true, all items take a single branch together. Limit 2 sends
			// both to yes, and limit 5 sends both to no.
			assertEquals("[a.txt, b.txt] null", branches(Jobs.run(jump("2", "true"), files)));
			assertEquals("null [a.txt, b.txt]", branches(Jobs.run(jump("5", "true"), files)));
		}finally{
			Common.System2.remove("enterprise_level");
		}
	}

	// polling takes completed's 10 s path with another status
	@Test
	void killEndsTheJobWithItsStatus()throws Exception{
		// Pairs of requested end_status and expected tracker status: completed stays completed,
		// and stop ends as cancelled.
		String[] end = {"completed", "completed", "stop", "cancelled"};
		for(int x=0; x<end.length; x+=2){
			Properties t = Jobs.run(Jobs.job(Jobs.task("Kill", "kill", "end_status", end[x]), Jobs.task("Jump", "after")), Jobs.files("a.txt", "1"));
			assertEquals(end[x+1], t.getProperty("status"));
			// The task after Kill never runs, so there is no activity for "after".
			assertNull(Jobs.out(t, "after"));
		}
	}

	@Test
	void userVariablesReachLaterTasksAndLaterRuns()throws Exception{
		// Clears any persistent variables left by earlier runs, so PERSIST_p is known to come from
		// this run.
		Common.System2.remove("persistent_variables");
		// Each name/value pair sets one variable. The prefixes GLOBAL_, PERSIST_, USER_INFO_,
		// ITEM_ and INFO_ set variables of different scopes. The parse markers turn a properties
		// text into k=7 and JSON into j values.
		String[] vars = {"v", "1", "GLOBAL_g", "2", "PERSIST_p", "3", "USER_INFO_u", "4", "ITEM_i", "5", "INFO_n", "6",
				"p", "{properties_parse_start}k=7{properties_parse_end}", "o", "{json_parse_start}{\"j\":8}{json_parse_end}", "l", "{json_parse_start}[{\"j\":9}]{json_parse_end}"};
		// The task's name holds an ftp url between the connect markers; {connect_host} later reads
		// its host, h.
		Properties set = Jobs.task("UserVariable", "{connect_start}ftp://u:p@h/{connect_end}");
		for(int x=0; x<vars.length; x+=2){
			// The first pair uses varName and varValue, and the later pairs use varName1, varName2
			// and so on.
			set.put("varName" + (x == 0 ? "" : x/2), vars[x]);
			set.put("varValue" + (x == 0 ? "" : x/2), vars[x+1]);
		}
		Properties t = Jobs.run(Jobs.job(set, Jobs.task("UserVariable", "read", "varName", "ITEM_all", "varValue", "{v}{GLOBAL_g}{PERSIST_p}{USER_INFO_u}{ITEM_i}{INFO_n}{k}{j}{connect_host}")), Jobs.files("a.txt", "1"));
		// "read" passes on two items that differ only in {j}: 8 from the JSON object and 9 from
		// the one element of the JSON array.
		assertEquals(asList("12345678h", "12345679h"), Jobs.values(Jobs.out(t, "read"), "ITEM_all"));
		// the host starting again loads the persistent variables from their file
		Common.System2.put("persistent_variables", Common.readXMLObject(new File(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML")));
		t = Jobs.run(Jobs.job(Jobs.task("UserVariable", "again", "varName", "ITEM_p", "varValue", "{PERSIST_p}")), Jobs.files("b.txt", "2"));
		// This run sets no variables of its own, so the 3 can only come from PERSIST_p, stored by
		// the earlier job and reloaded above.
		assertEquals(asList("3"), Jobs.values(Jobs.out(t, "again"), "ITEM_p"));
	}

	/** UsersList over users ann, bob, cat and dan; says who ran with which items. */
	static String users(String... prefs)throws Exception{
		String root = Jobs.dir + "/users/";
		Properties groups = new Properties(), info = new Properties();
		for(String g : "staff=ann,bob,cat guests=dan banned=cat".split(" "))
			groups.put(g.split("=")[0], new Vector(asList(g.split("=")[1].split(","))));
		Common.writeXMLObject(root + "groups.XML", groups, "groups");
		for(String name : new String[]{"ann", "bob", "cat", "dan"}){
			new File(root + name).mkdirs();
			Properties user = new Properties(), home = new Properties(), dir = new Properties(), vitem = new Properties();
			user.put("user_name", name);
			Common.writeXMLObject(root + name + "/user.XML", user, "user");
			vitem.put("url", (name.equals("bob") ? "s3://b/" : "file:/") + name);
			vitem.put("name", name);
			dir.put("vItems", new Vector(asList(vitem)));
			home.put(name, dir);
			Common.writeXMLObject(root + name + "/VFS.XML", new Vector(asList(home)), "VFS");
		}
		info.put("seen", "");
		// The "each" task is wired, so it runs only when UsersList calls it for a user. The same
		// info object is used across calls, so seen accumulates one "user:url " entry per call.
		Jobs.run(wired(Jobs.task("UsersList", "users", prefs), Jobs.task("UserVariable", "each", "varName", "seen", "varValue", "{seen}{user_name}:{url} ")), new Vector(), info);
		String[] seen = info.getProperty("seen").split(" ");
		Arrays.sort(seen);
		return String.join(" ", seen).replace(":virtual://nothing", "");
	}

	@Test
	void usersListRunsTheTaskForEachUser()throws Exception{
		assertEquals("ann bob cat dan", users("taskToCall", "each", "findUserFilters", "*"));
	}

	@Test
	void usersListIncludesAndExcludes()throws Exception{
		// staff plus guests gives all four users; excluding d* drops dan. The VFS url patterns,
		// separated by ";", keep ann and cat, whose file: urls match, and drop bob, whose url is
		// on s3.
		assertEquals("ann:file:/ann cat:file:/cat", users("taskToCall", "each", "findGroups", "staff,guests", "findUserFilters", "*", "excludeUserFilters", "d*", "includeVFSURL", "file:*;*n"));
		// staff minus banned drops cat, leaving ann and bob.
		assertEquals("ann bob", users("taskToCall", "each", "findGroups", "staff", "excludeGroups", "banned", "findUserFilters", "a*,b*,c*"));
	}

	@Test
	void findListsDownDepthLevels()throws Exception{
		Vector files = Jobs.files("a.txt", "1", "b.log", "2");
		new File(folder(files) + "sub").mkdir();
		new File(folder(files) + "sub/c.txt").createNewFile();
		for(String depth : new String[]{"1", "2"})
			assertEquals(depth.equals("1") ? "[a.txt]" : "[a.txt, c.txt]", names(Jobs.run(Jobs.job(Jobs.task("Find", "find", "url", folder(files), "findFilter", "*.txt", "depth", depth)), new Vector()), "find"));
	}

	@Test
	void findFindsEachFileOnceAcrossRunsWithFindCache()throws Exception{
		// The cache is tried both in a local folder and at an s3 url.
		for(String cache : new String[]{Jobs.dir + "/", "s3://bucket/cache/"}){
			Vector files = Jobs.files("a.txt", "1");
			// Each run loads the "seen" cache, finds files not yet in it, and saves the cache
			// again. The second run therefore finds only the new c.txt, and the third finds
			// nothing and reports an error.
			Properties job = Jobs.job(Jobs.task("FindCache", "load", "cache_folder", cache, "cache_name", "seen"),
					Jobs.task("Find", "find", "url", folder(files), "cache_name", "seen"),
					Jobs.task("FindCache", "save", "cache_mode", "write", "cache_folder", cache, "cache_name", "seen"));
			assertEquals("[a.txt]", names(Jobs.run(job, new Vector()), "find"));
			new File(folder(files) + "c.txt").createNewFile();
			assertEquals("[c.txt]", names(Jobs.run(job, new Vector()), "find"));
			assertTrue(String.valueOf(Jobs.run(job, new Vector()).get("errors")).contains("No items were found."));
		}
	}

	@Test
	void findDropsFilesStillGrowing()throws Exception{
		Vector files = Jobs.files("a.txt", "1", "b.txt", "2");
		for(String filter : new String[]{"*", "b*"}){
			// Appends a byte to b.txt 300 ms in, while Find is still waiting out stable_seconds,
			// so b.txt counts as still growing.
			new Thread(() -> { try{ Thread.sleep(300); try(FileOutputStream o = new FileOutputStream(folder(files) + "b.txt", true)){ o.write(3); } }catch(Exception e){} }).start();
			Properties t = Jobs.run(Jobs.job(Jobs.task("Find", "find", "url", folder(files), "findFilter", filter, "stable_seconds", "1")), new Vector());
			// With "*", only a.txt is left. With "b*", nothing stable is left, and the run reports
			// an error instead.
			assertTrue(filter.equals("*") ? names(t, "find").equals("[a.txt]") : String.valueOf(t.get("errors")).contains("No stable items were found."));
		}
	}
}
