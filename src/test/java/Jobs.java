import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;

import crushftp.server.TaskBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/** The host's part for the tests: builds a job, runs it through Start.run and reads what came back. */
public class Jobs {
	static File dir;

	static{
		try{
			dir = Files.createTempDirectory("qualalor").toFile();
			String[] folders = {"jobs_location", "prefs", "users", "s3_root", "glacier_root", "glacier_vaults", "gpio_root"};
			for(int x=0; x<folders.length; x++){
				new File(dir, folders[x]).mkdirs();
				System.setProperty("crushftp." + folders[x], dir + "/" + folders[x] + "/");
			}
			System.setProperty("crushftp.log_location", dir + "/server.log");
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		Common.System2.put("persistent_variables", new Properties());
		Task.task_bridge = new TaskBridge();
	}

	/** Properties of key, value pairs. */
	static Properties props(String... kv){
		Properties p = new Properties();
		for(int x=0; x<kv.length; x+=2)
			p.put(kv[x], kv[x+1]);
		return p;
	}

	/** A task of the type with its name, then its prefs as key, value pairs. */
	static Properties task(String type, String name, String... prefs){
		Properties p = props(prefs);
		p.put("type", type);
		p.put("name", name);
		p.putIfAbsent("sourceFilter", "*");
		return p;
	}

	/** A job of the tasks with no connections, so Start wires them in list order. */
	static Properties job(Properties... tasks){
		Properties job = new Properties();
		job.put("scheduleName", "job_" + Common.makeBoundary(6));
		Vector v = new Vector();
		for(int x=0; x<tasks.length; x++)
			v.addElement(tasks[x]);
		job.put("tasks", v);
		return job;
	}

	static Properties run(Properties job, Vector items)throws Exception{
		return run(job, items, new Properties());
	}

	/** Runs the job as the host does on an event with the items, and returns the tracker. */
	static Properties run(Properties job, Vector items, Properties info)throws Exception{
		Start s = new Start();
		s.setSettings(job);
		info.put("action", "event");
		if(!info.containsKey("event")) info.put("event", new Properties());
		info.put("items", items);
		info.put("return_tracker", "true");
		s.run(info);
		return (Properties)info.get("tracker");
	}

	/** Files made in a new folder, name then content, as items. */
	static Vector files(String... names)throws Exception{
		File folder = Files.createTempDirectory(dir.toPath(), "in").toFile();
		Vector items = new Vector();
		for(int x=0; x<names.length; x+=2){
			File f = new File(folder, names[x]);
			Files.write(f.toPath(), names[x+1].getBytes("UTF8"));
			items.addElement(item(f));
		}
		return items;
	}

	static Properties item(File f)throws Exception{
		return new GenericClient("file://" + f.getPath(), "").stat(f.getPath());
	}

	/** The items that the named task passed on. */
	static Vector out(Properties tracker, String name){
		Vector active_items = (Vector)tracker.get("active_items");
		for(int x=active_items.size()-1; x>=0; x--){
			Properties activity = (Properties)active_items.elementAt(x);
			if(((Properties)activity.get("prefs")).getProperty("name").equals(name))
				return (Vector)activity.get("newItems");
		}
		return null;
	}

	/** The values of key in the items. */
	static Vector values(Vector items, String key){
		Vector v = new Vector();
		for(int x=0; x<items.size(); x++)
			v.addElement(((Properties)items.elementAt(x)).getProperty(key));
		return v;
	}

	static String read(String path)throws Exception{
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF8");
	}
}
