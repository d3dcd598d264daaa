package tasks;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task{
	public MakeDirectoryTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
