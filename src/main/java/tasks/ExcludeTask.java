package tasks;

import java.util.Properties;
import java.util.Vector;

public class ExcludeTask extends Task{
	public ExcludeTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
