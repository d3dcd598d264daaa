package tasks;

import java.util.Properties;
import java.util.Vector;

public class DecompressTask extends Task{
	public DecompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
