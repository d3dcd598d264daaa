package tasks;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Un-gzips each matching .gz file to its name without .gz in destPath (its own folder by default)
 * and passes on the results.
 */
public class DecompressTask extends Task{
	public DecompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		convertFiles(".gz", null);
	}

	public void convert(InputStream in, OutputStream out, Properties item)throws Exception{
		new GZIPInputStream(in).transferTo(out);
	}
}
