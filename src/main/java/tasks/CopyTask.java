package tasks;

import java.util.Properties;
import java.util.Vector;

public class CopyTask extends Task{
	public CopyTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
