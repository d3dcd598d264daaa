package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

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
		try{
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL vrl = new VRL(item.getProperty("url"));
				String url = folder("destPath", item) + item.getProperty("name") + ".gz";
				VRL dvrl = new VRL(url);
				GenericClient c = connect(vrl, item);
				GenericClient dc = connect(dvrl, item);
				dc.makedirs(Common.all_but_last(dvrl.getPath()));
				InputStream in = c.download(vrl.getPath(), 0, -1, true);
				OutputStream out = new GZIPOutputStream(dc.upload(dvrl.getPath(), 0, true, true));
				in.transferTo(out);
				in.close();
				out.close();
				c.logout();
				dc.logout();
				done(stat(url));
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
