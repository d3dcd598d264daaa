package tasks;

import java.util.Properties;
import java.util.Vector;

public class HttpTask extends Task{
	public HttpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
