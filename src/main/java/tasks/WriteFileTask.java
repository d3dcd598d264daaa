/*
 * Writes one file per matching item, or once when there are none, because matching(true) then
 * yields the placeholder that done() drops. Each file gets a fresh connection, which is logged out
 * even when the write fails.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/** Writes content, expanded for each matching item, to the file at url, expanded; passes on the items and the written files. */
public class WriteFileTask extends Task{
	public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(true);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL vrl = new VRL(url("url", item));
				msg("WriteFile:" + vrl.safe());
				// No item connection settings are passed, so the client is set up from the url.
				GenericClient c = connect(vrl, new Properties());
				try{
					c.makedirs(Common.all_but_last(vrl.getPath()));
					OutputStream out = c.upload(vrl.getPath(), 0, true, true);
					out.write(replace_vars_line(prefs.getProperty("content", ""), item, info).getBytes("UTF8"));
					out.close();
					done(item);
					// Both the item and the written file go on to the next task.
					done(c.stat(vrl.getPath()));
				}finally{
					c.logout();
				}
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
