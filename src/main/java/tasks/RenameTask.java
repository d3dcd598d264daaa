/*
 * Renames each matching item in place with one connection per item and passes on the stat of the
 * new path, not the old item. A refused rename ends the loop through failed(). The finally block
 * still logs the connection out.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

/** Renames each matching item, in its own folder, to rename_to expanded for the item; passes on the renamed items. */
public class RenameTask extends Task{
	public RenameTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL vrl = new VRL(item.getProperty("url"));
				// rename_to is appended to the item's folder, so it names an entry beside the
				// original.
				String to = Common.all_but_last(vrl.getPath()) + replace_vars_line(prefs.getProperty("rename_to", ""), item, info);
				msg("Rename:" + vrl.safe() + " -> " + to);
				GenericClient c = connect(vrl, item);
				try{
					if(!c.rename(vrl.getPath(), to))
						throw new Exception("Rename failed: " + vrl.safe() + " -> " + to);
					done(c.stat(to));
				}finally{
					c.logout();
				}
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
