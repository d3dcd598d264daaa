package tasks;

import java.util.Properties;
import java.util.Vector;

public class WriteFileTask extends Task{
	public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
