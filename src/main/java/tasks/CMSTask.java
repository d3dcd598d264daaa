package tasks;

import java.util.Properties;
import java.util.Vector;

public class CMSTask extends Task{
	public CMSTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
