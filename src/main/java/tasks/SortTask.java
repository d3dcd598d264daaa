package tasks;

import java.util.Properties;
import java.util.Vector;

public class SortTask extends Task{
	public SortTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
