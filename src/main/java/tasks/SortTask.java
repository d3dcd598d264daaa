package tasks;

import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

/**
 * Passes the matching items on sorted by the item key sort_key (default name), sort_order asc or
 * desc; two values that are both numbers compare as numbers.
 */
public class SortTask extends Task{
	public SortTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			String key = replace_vars(prefs.getProperty("sort_key", "name"), items, info);
			int order = replace_vars(prefs.getProperty("sort_order", "asc"), items, info).equalsIgnoreCase("desc") ? -1 : 1;
			Collections.sort(v, (a, b) -> {
				String s1 = ((Properties)a).getProperty(key, "");
				String s2 = ((Properties)b).getProperty(key, "");
				try{
					return order * Double.compare(Double.parseDouble(s1), Double.parseDouble(s2));
				}catch(NumberFormatException e){
					return order * s1.compareTo(s2);
				}
			});
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}
	}
}
