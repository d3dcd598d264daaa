/*
 * Builds a thumbnail for each matching item in turn: the file is read through one connection,
 * which is logged out once ImageIO has decoded it, and the scaled copy is uploaded through a
 * second connection to the destination folder. Any exception ends the loop, and failed() then
 * passes on the item in progress.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes a JPEG preview of each matching image, at most preview_size pixels on its longer side, to
 * name.jpg in destPath, sets the item's preview_url to it and passes the items on. A file that is not
 * an image gets no preview.
 */
public class PreviewTask extends Task{
	public PreviewTask(Properties prefs, Vector items, Properties info, Vector threads) {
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
				GenericClient c = connect(vrl, item);
				InputStream in = c.download(vrl.getPath(), 0, -1, true);
				BufferedImage img = ImageIO.read(in);
				in.close();
				c.logout();
				if(img == null){
					msg("Not an image, skipped:" + vrl.safe());
					newItems.addElement(item);
					continue;
				}
				int size = Integer.parseInt(replace_vars_line(prefs.getProperty("preview_size", "160"), item, info).trim());
				// The factor is capped at 1, so small images are never enlarged; an 800x600 image
				// with size 160 gives 160/800 = 0.2, so 160x120.
				double scale = Math.min(1.0, (double)size / Math.max(img.getWidth(), img.getHeight()));
				// The floor of 1 keeps a very thin image valid: 1000x2 at 0.16 gives 0.32, which
				// rounds to 0.
				int w = Math.max(1, (int)Math.round(img.getWidth() * scale));
				int h = Math.max(1, (int)Math.round(img.getHeight() * scale));
				BufferedImage preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = preview.createGraphics();
				// The RGB canvas has no alpha, so transparent pixels are painted over white before
				// JPEG encoding.
				g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
				g.dispose();
				// The full name is kept, so a.png becomes a.png.jpg.
				String url = folder("destPath", item) + item.getProperty("name") + ".jpg";
				VRL dvrl = new VRL(url);
				GenericClient dc = connect(dvrl, item);
				dc.makedirs(Common.all_but_last(dvrl.getPath()));
				OutputStream out = dc.upload(dvrl.getPath(), 0, true, true);
				ImageIO.write(preview, "jpg", out);
				out.close();
				dc.logout();
				item.put("preview_url", url);
				done(item);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
