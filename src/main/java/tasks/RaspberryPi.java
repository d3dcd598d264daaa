package tasks;

import java.util.Properties;
import java.util.Vector;

public class RaspberryPi extends Task{
	public RaspberryPi(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
