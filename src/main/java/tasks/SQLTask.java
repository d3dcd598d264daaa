package tasks;

import java.util.Properties;
import java.util.Vector;

public class SQLTask extends Task{
	public SQLTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
