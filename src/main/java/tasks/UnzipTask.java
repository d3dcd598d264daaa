package tasks;

import java.util.Properties;
import java.util.Vector;

public class UnzipTask extends Task{
	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
