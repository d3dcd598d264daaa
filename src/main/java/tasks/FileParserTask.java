package tasks;

import java.util.Properties;
import java.util.Vector;

public class FileParserTask extends Task{
	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
}
