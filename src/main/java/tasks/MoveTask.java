package tasks;

import java.util.Properties;
import java.util.Vector;

public class MoveTask extends Task{
	public MoveTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
