package tasks;

import java.util.Properties;
import java.util.Vector;

public class DeleteTask extends Task{
	public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
