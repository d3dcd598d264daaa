// The example start: it does the host's part and no more. It loads a job file, makes items of the
// files named after it, runs the job through Start.run and prints what came back.
//   mvn -q compile exec:java -Dexec.args="example/job.XML a.txt b.txt"
// The folders the code reads come from the system properties crushftp.*, by default under ./run/.
import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;

import crushftp.server.ServerStatus;
import crushftp.server.TaskBridge;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import tasks.Task;

public class RunJob {
	public static void main(String[] args)throws Exception{
		String[][] folders = {{"crushftp.jobs_location", "run/"}, {"crushftp.log_location", "run/server.log"}, {"crushftp.prefs", "run/prefs/"}, {"crushftp.users", "run/users/"}, {"crushftp.s3_root", "run/s3/"}, {"crushftp.glacier_root", "run/glacier/"}, {"crushftp.glacier_vaults", "run/glacier_vaults/"}};
		for(int x=0; x<folders.length; x++){
			if(System.getProperty(folders[x][0]) == null)
				System.setProperty(folders[x][0], new File(folders[x][1]).getAbsolutePath() + (folders[x][1].endsWith("/") ? "/" : ""));
		}
		new File(System.getProperty("crushftp.prefs")).mkdirs();
		// the host's settings and persistent job variables, loaded as the host loads them when it starts
		File prefs = new File(System.getProperty("crushftp.prefs") + "prefs.XML");
		if(prefs.exists())
			ServerStatus.server_settings.putAll((Properties)Common.readXMLObject(prefs));
		File persistent = new File(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML");
		Common.System2.put("persistent_variables", persistent.exists() ? Common.readXMLObject(persistent) : new Properties());
		Task.task_bridge = new TaskBridge();

		Vector items = new Vector();
		for(int x=1; x<args.length; x++){
			String path = new File(args[x]).getCanonicalPath();
			Properties item = new GenericClient("file://" + path, "").stat(path);
			if(item == null) throw new Exception("No such file: " + path);
			items.addElement(item);
		}
		Start s = new Start();
		s.setSettings((Properties)Common.readXMLObject(new File(args[0])));
		Properties info = new Properties();
		info.put("action", "event");
		info.put("event", new Properties());
		info.put("items", items);
		info.put("return_tracker", "true");
		s.run(info);

		Properties tracker = (Properties)info.get("tracker");
		System.out.println("status: " + tracker.getProperty("status"));
		System.out.println("errors: " + tracker.get("errors"));
		Vector active_items = (Vector)tracker.get("active_items");
		for(int x=0; x<active_items.size(); x++){
			Properties activity = (Properties)active_items.elementAt(x);
			Vector out = (Vector)activity.get("newItems");
			System.out.println("task " + ((Properties)activity.get("prefs")).getProperty("name") + ": " + out.size() + " items out");
			for(int xx=0; xx<out.size(); xx++)
				System.out.println("  " + ((Properties)out.elementAt(xx)).getProperty("url"));
		}
		System.out.println("job log: " + tracker.getProperty("log_file"));
	}
}
