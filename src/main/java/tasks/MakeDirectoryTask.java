/*
 * Expands the url setting for each matched item, creates that folder and its parents through the
 * host's client, and passes the item on only after makedirs returns true.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

/** Makes the folder at url, expanded for each matching item, with its parents; passes the items on. */
public class MakeDirectoryTask extends Task{
	public MakeDirectoryTask(Properties prefs, Vector items, Properties info, Vector threads) {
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
				msg("MakeDirectory:" + vrl.safe());
				// The client is opened with an empty item; the target comes from the url setting,
				// not from the item's own url.
				GenericClient c = connect(vrl, new Properties());
				try{
					if(!c.makedirs(vrl.getPath()))
						throw new Exception("Could not make the folder " + vrl.safe());
				}finally{
					c.logout();
				}
				done(item);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
