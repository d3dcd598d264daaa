/*
 * Builds one zip from all matching items. The zip name and folder are expanded against the first
 * item, and a single upload stream stays open while each item is read through its own connection
 * and added recursively. Only the zip is passed on, by a stat made after the stream is closed.
 * With no matching items nothing is written or passed on. An exception ends the task, and failed()
 * passes on the item being added.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Puts the matching items, a folder with what it holds, into one zip file zip_name in the folder
 * destPath, and passes on the zip.
 */
public class ZipTask extends Task{
	public ZipTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			if(v.size() == 0)
				return;
			Properties first = (Properties)v.elementAt(0);
			String name = replace_vars_line(prefs.getProperty("zip_name", ""), first, info).trim();
			if(name.equals(""))
				name = first.getProperty("name") + ".zip";
			String url = folder("destPath", first) + name;
			VRL vrl = new VRL(url);
			GenericClient out_c = connect(vrl, first);
			out_c.makedirs(Common.all_but_last(vrl.getPath()));
			ZipOutputStream zout = new ZipOutputStream(out_c.upload(vrl.getPath(), 0, true, true));
			for(int x=0; x<v.size(); x++){
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL src = new VRL(item.getProperty("url"));
				GenericClient c = connect(src, item);
				add(c, src.getPath(), item.getProperty("name"), item, zout);
				c.logout();
			}
			zout.close();
			out_c.logout();
			done(stat(url));
		}catch(Exception e){
			failed(e);
		}
	}

	/** Adds the file as entry, or the folder and all it holds below entry/. */
	void add(GenericClient c, String path, String entry, Properties item, ZipOutputStream zout)throws Exception{
		Start.checkStatus(tracker, this);
		if(item.getProperty("type", "FILE").equals("DIR")){
			// A folder gets its own entry ending in /, so an empty folder still shows in the zip;
			// each listed child is then added under that prefix.
			zout.putNextEntry(new ZipEntry(entry + "/"));
			zout.closeEntry();
			Vector list = c.list(path, new Vector());
			for(int x=0; x<list.size(); x++){
				Properties p = (Properties)list.elementAt(x);
				add(c, new VRL(p.getProperty("url")).getPath(), entry + "/" + p.getProperty("name"), p, zout);
			}
		}else{
			zout.putNextEntry(new ZipEntry(entry));
			InputStream in = c.download(path, 0, -1, true);
			in.transferTo(zout);
			in.close();
			zout.closeEntry();
		}
	}
}
