package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Sends each matching file to the AS2 partner at as2_url (from as2_from to as2_to, with as2_subject)
 * and asks for a synchronous MDN, which it keeps in the item as as2_mdn. An HTTP status of 300 or
 * above fails the task. Passes on the sent items.
 */
public class As2Task extends Task{
	public As2Task(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				String from = replace_vars_line(prefs.getProperty("as2_from", ""), item, info);
				HttpURLConnection h = (HttpURLConnection)new URL(replace_vars_line(prefs.getProperty("as2_url"), item, info)).openConnection();
				h.setRequestMethod("POST");
				h.setDoOutput(true);
				h.setInstanceFollowRedirects(false);
				h.setRequestProperty("AS2-Version", "1.2");
				h.setRequestProperty("AS2-From", from);
				h.setRequestProperty("AS2-To", replace_vars_line(prefs.getProperty("as2_to", ""), item, info));
				h.setRequestProperty("Message-ID", "<" + Common.makeBoundary(20) + "@" + h.getURL().getHost() + ">");
				h.setRequestProperty("Subject", replace_vars_line(prefs.getProperty("as2_subject", ""), item, info));
				// no Receipt-Delivery-Option: the MDN comes back in the reply
				h.setRequestProperty("Disposition-Notification-To", from);
				h.setRequestProperty("Content-Type", "application/octet-stream");
				VRL vrl = new VRL(item.getProperty("url"));
				GenericClient c = connect(vrl, item);
				InputStream in = c.download(vrl.getPath(), 0, -1, true);
				OutputStream out = h.getOutputStream();
				in.transferTo(out);
				in.close();
				out.close();
				c.logout();
				if(h.getResponseCode() >= 300)
					throw new Exception("AS2 partner answered HTTP " + h.getResponseCode());
				InputStream mdn = h.getInputStream();
				item.put("as2_mdn", new String(mdn.readAllBytes(), "UTF8"));
				mdn.close();
				done(item);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
