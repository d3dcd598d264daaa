package tasks;

import java.util.Properties;
import java.util.Vector;

public class TunnelTask extends Task{
	public TunnelTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
