package tasks;

import java.util.Properties;
import java.util.Vector;

public class PgpTask extends Task{
	public PgpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
