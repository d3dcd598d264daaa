package tasks;

import java.util.Properties;
import java.util.Vector;

public class WaitTask extends Task{
	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
