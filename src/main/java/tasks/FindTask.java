package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

/**
 * Lists the folder at url through the host's client, down depth levels (1: that folder alone), and
 * passes on the files whose name matches findFilter. With cache_name it skips the files whose url is
 * in info's cache_<cache_name> and adds those it passes on; with stable_seconds it looks again after
 * that time and drops the files whose size changed.
 */
public class FindTask extends Task{
	public FindTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			String cache_name = prefs.getProperty("cache_name", "");
			Vector cache = (Vector)info.get("cache_" + cache_name);
			if(cache == null && !cache_name.equals(""))
				info.put("cache_" + cache_name, cache = new Vector());
			Vector found = new Vector();
			Vector v = matching(true);
			for(int x=0; x<v.size(); x++){
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL vrl = new VRL(url("url", item));
				GenericClient c = connect(vrl, item);
				try{
					find(c, vrl.getPath(), Integer.parseInt(prefs.getProperty("depth", "1")), replace_vars_line(prefs.getProperty("findFilter", "*"), item, info), cache, found);
				}finally{
					c.logout();
				}
			}
			if(found.size() == 0)
				throw new Exception("No items were found.");
			long stable = Long.parseLong(prefs.getProperty("stable_seconds", "0"));
			if(stable > 0){
				Thread.sleep(stable * 1000);
				for(int x=found.size()-1; x>=0; x--){
					Start.checkStatus(tracker, this);
					Properties p = (Properties)found.elementAt(x);
					Properties now = stat(p.getProperty("url"));
					if(now == null || !now.getProperty("size").equals(p.getProperty("size")))
						found.removeElementAt(x);
				}
				if(found.size() == 0)
					throw new Exception("No stable items were found.");
			}
			for(int x=0; x<found.size(); x++){
				Properties p = (Properties)found.elementAt(x);
				if(cache != null)
					cache.addElement(VRL.safe(p));
				done(p);
			}
		}catch(Exception e){
			failed(e);
		}
	}

	/** Adds the files below path, depth levels down, whose name matches filter and which are not in cache. */
	void find(GenericClient c, String path, int depth, String filter, Vector cache, Vector found)throws Exception{
		Vector list = c.list(path, new Vector());
		for(int x=0; x<list.size(); x++){
			Start.checkStatus(tracker, this);
			Properties p = (Properties)list.elementAt(x);
			if(p.getProperty("type").equals("DIR")){
				if(depth > 1)
					find(c, new VRL(p.getProperty("url")).getPath(), depth - 1, filter, cache, found);
			}else if(Common.do_search(filter, p.getProperty("name"), false, 0) && (cache == null || cache.indexOf(VRL.safe(p)) < 0))
				found.addElement(p);
		}
	}
}
