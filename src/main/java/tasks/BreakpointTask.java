package tasks;

import java.util.Properties;
import java.util.Vector;

public class BreakpointTask extends Task{
	public BreakpointTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
