package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import java.util.Properties;
import java.util.Vector;

/**
 * Runs the saved job link_job on the matching items with a new Start, waits for it and passes the
 * items on. A linked job that ends in error or completed-errors fails this task.
 */
public class LinkTask extends Task{
	public LinkTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			String name = replace_vars(prefs.getProperty("link_job", ""), v, info);
			Start.checkStatus(tracker, this);
			Start s = new Start();
			s.setSettings((Properties)Common.readXMLObject(new File_S(System.getProperty("crushftp.jobs_location", "./") + "jobs/" + name + "/job.XML")));
			Properties info2 = new Properties();
			info2.put("action", "event");
			info2.put("event", new Properties());
			info2.put("items", v.clone());
			info2.put("return_tracker", "true");
			if(info.get("user_info") != null)
				info2.put("user_info", info.get("user_info"));
			msg("Running linked job " + name);
			s.run(info2);
			String status = ((Properties)info2.get("tracker")).getProperty("status");
			msg("Linked job " + name + " ended:" + status);
			if(status.equals("error") || status.equals("completed-errors"))
				throw new Exception("Linked job " + name + " ended in " + status);
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}
	}
}
