package tasks;

import java.util.Properties;
import java.util.Vector;

public class FindTask extends Task{
	public FindTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
