package tasks;

import java.util.Properties;
import java.util.Vector;

public class EmailTask extends Task{
	public EmailTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
