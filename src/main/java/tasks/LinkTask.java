package tasks;

import java.util.Properties;
import java.util.Vector;

public class LinkTask extends Task{
	public LinkTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
