package tasks;

import java.util.Properties;
import java.util.Vector;

public class ZipTask extends Task{
	public ZipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
