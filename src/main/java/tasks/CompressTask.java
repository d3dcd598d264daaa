package tasks;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips each matching file to name.gz in destPath (its own folder by default) and passes on the .gz
 * files.
 */
public class CompressTask extends Task{
	public CompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		convertFiles(null, ".gz");
	}

	public void convert(InputStream in, OutputStream out, Properties item)throws Exception{
		GZIPOutputStream gz = new GZIPOutputStream(out);
		in.transferTo(gz);
		gz.finish();
	}
}
