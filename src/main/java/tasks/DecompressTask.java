package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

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
		try{
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				String name = item.getProperty("name");
				if(!name.toLowerCase().endsWith(".gz"))
					continue;
				lastItem = item;
				VRL vrl = new VRL(item.getProperty("url"));
				String url = folder("destPath", item) + name.substring(0, name.length() - 3);
				VRL dvrl = new VRL(url);
				GenericClient c = connect(vrl, item);
				GenericClient dc = connect(dvrl, item);
				dc.makedirs(Common.all_but_last(dvrl.getPath()));
				InputStream in = new GZIPInputStream(c.download(vrl.getPath(), 0, -1, true));
				OutputStream out = dc.upload(dvrl.getPath(), 0, true, true);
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
