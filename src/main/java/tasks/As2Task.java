package tasks;

import java.util.Properties;
import java.util.Vector;

public class As2Task extends Task{
	public As2Task(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
