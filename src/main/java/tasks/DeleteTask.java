/*
 * Removes the matched items through the host's client and passes on, in input order, every item it
 * did not remove: the unmatched ones and those whose delete returned false.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.util.Properties;
import java.util.Vector;

/** Deletes each matching item, a folder with what it holds; passes on the items it did not delete. */
public class DeleteTask extends Task{
	public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			// Runs over all items, not only v, so the items left in place keep their order among
			// the items passed on.
			for(int x=0; x<items.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				boolean deleted = false;
				if(v.indexOf(item) >= 0){
					VRL vrl = new VRL(item.getProperty("url"));
					msg("Delete:" + vrl.safe());
					GenericClient c = connect(vrl, item);
					try{
						deleted = c.delete(vrl.getPath());
					}finally{
						c.logout();
					}
					log(deleted, String.valueOf(deleted), item);
					addStat(item, deleted);
				}
				if(!deleted)
					newItems.addElement(item);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
