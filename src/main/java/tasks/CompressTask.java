package tasks;

import java.util.Properties;
import java.util.Vector;

public class CompressTask extends Task{
	public CompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
