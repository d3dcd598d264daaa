package tasks;

import com.crushftp.client.GenericClient;

import java.util.Properties;
import java.util.Vector;

/** Copies each matching item into the folder destPath as CopyTask does, then deletes the source; passes on the moved items. */
public class MoveTask extends CopyTask{
	public MoveTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	void copied(GenericClient c, String path)throws Exception{
		if(!c.delete(path))
			throw new Exception("Could not delete " + path);
	}
}
