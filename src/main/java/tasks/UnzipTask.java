/*
 * Reads each matching zip as a stream from its source connection while a second connection writes
 * every entry under the destination folder. Each written file is passed on by a stat of its url as
 * soon as it is stored, and the zip itself is not passed on. Directory entries only create
 * folders. An exception ends all remaining work, and failed() passes on the zip in progress.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts each matching zip into destPath (the zip's own folder by default) and passes on the
 * extracted files.
 */
public class UnzipTask extends Task{
	public UnzipTask(Properties prefs, Vector items, Properties info, Vector threads) {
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
				String dest = folder("destPath", item);
				VRL dvrl = new VRL(dest);
				GenericClient c = connect(vrl, item);
				GenericClient dc = connect(dvrl, item);
				ZipInputStream zin = new ZipInputStream(c.download(vrl.getPath(), 0, -1, true));
				ZipEntry ze;
				while((ze = zin.getNextEntry()) != null){
					Start.checkStatus(tracker, this);
					// entry names stay inside dest
					String name = Common.dots(ze.getName());
					if(ze.isDirectory()){
						dc.makedirs(dvrl.getPath() + name);
						continue;
					}
					dc.makedirs(Common.all_but_last(dvrl.getPath() + name));
					OutputStream out = dc.upload(dvrl.getPath() + name, 0, true, true);
					// transferTo stops at the end of the current entry, so the next getNextEntry
					// call starts the following one.
					zin.transferTo(out);
					out.close();
					done(stat(dest + name));
				}
				zin.close();
				c.logout();
				dc.logout();
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
