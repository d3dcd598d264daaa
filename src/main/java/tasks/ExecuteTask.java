package tasks;

import java.util.Properties;
import java.util.Vector;

public class ExecuteTask extends Task{
	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
