package tasks;

import java.util.Properties;
import java.util.Vector;

public class PreviewTask extends Task{
	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
