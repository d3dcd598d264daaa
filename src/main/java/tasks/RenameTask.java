package tasks;

import java.util.Properties;
import java.util.Vector;

public class RenameTask extends Task{
	public RenameTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
