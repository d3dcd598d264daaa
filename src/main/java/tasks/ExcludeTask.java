package tasks;

import java.util.Properties;
import java.util.Vector;

/** Passes on only the items that do not match sourceFilter. */
public class ExcludeTask extends Task{
	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			for(int x=0; x<items.size(); x++){
				lastItem = (Properties)items.elementAt(x);
				if(v.indexOf(lastItem) < 0)
					done(lastItem);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
