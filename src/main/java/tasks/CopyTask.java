package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Copies each matching item, a folder with what it holds, into the folder destPath under its own
 * name, and passes on the copies.
 */
public class CopyTask extends Task{
	public CopyTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL from = new VRL(item.getProperty("url"));
				VRL to = new VRL(folder("destPath", item) + item.getProperty("name"));
				if(place(from).equals(place(to)))
					throw new Exception("Source and destination are the same: " + from.safe());
				msg(new StringBuffer().append(getClass().getSimpleName()).append(":").append(from.safe()).append(" -> ").append(to.safe()).toString());
				GenericClient c1 = connect(from, item);
				GenericClient c2 = connect(to, new Properties());
				try{
					c2.makedirs(Common.all_but_last(to.getPath()));
					copy(c1, from.getPath(), c2, to.getPath());
					copied(c1, from.getPath());
					done(c2.stat(to.getPath()));
				}finally{
					c1.logout();
					c2.logout();
				}
			}
		}catch(Exception e){
			failed(e);
		}
	}

	/** Copies the file or folder at path from through c1 to the path to through c2. */
	void copy(GenericClient c1, String from, GenericClient c2, String to)throws Exception{
		Start.checkStatus(tracker, this);
		Properties stat = c1.stat(from);
		if(stat == null)
			throw new Exception("No such item: " + from);
		if(stat.getProperty("type").equals("DIR")){
			c2.makedirs(to);
			Vector list = c1.list(from, new Vector());
			for(int x=0; x<list.size(); x++){
				Properties p = (Properties)list.elementAt(x);
				copy(c1, new VRL(p.getProperty("url")).getPath(), c2, to + "/" + p.getProperty("name"));
			}
		}else{
			InputStream in = c1.download(from, 0, -1, true);
			OutputStream out = c2.upload(to, 0, true, true);
			try{
				in.transferTo(out);
			}finally{
				in.close();
				out.close();
			}
		}
	}

	/** The protocol, host and path of the url, with no doubled or ending "/". */
	String place(VRL v){
		return (v.getProtocol() + ":" + v.getHost() + v.getPath()).replaceAll("/+", "/").replaceAll("/$", "");
	}

	/** Done after an item is copied: nothing here; MoveTask deletes the source. */
	void copied(GenericClient c, String path)throws Exception{
	}
}
