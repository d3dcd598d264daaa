/*
 * Builds one message for all matched items: attachments are downloaded first, the text is
 * expanded, the bridge's sendEmail is called by reflection, and the items are passed on only after
 * it returns.
 */
package tasks;

import com.crushftp.client.File_B;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * Sends one email through the host's task bridge, its subject and body expanded against the matching
 * items, whose files are fetched through the host's client into temporary files and attached when
 * emailAttach is true. No bridge, or a failed send, fails the task.
 */
public class EmailTask extends Task{
	public EmailTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		// Declared outside the try so the finally block can remove any copies made before a
		// failure.
		Vector files = new Vector();
		try{
			Vector v = matching(false);
			if(task_bridge == null)
				throw new Exception("No task bridge to send email.");
			// With emailAttach not exactly "true" the loop never runs and the attachment array
			// stays empty.
			for(int x=0; x<v.size() && prefs.getProperty("emailAttach", "false").equals("true"); x++){
				Properties item = (Properties)v.elementAt(x);
				VRL vrl = new VRL(item.getProperty("url"));
				GenericClient c = connect(vrl, item);
				// A new temporary folder for each attachment keeps items with the same name apart;
				// the finally block deletes each file and then its folder.
				File_B f = new File_B(Files.createTempDirectory("email") + "/" + item.getProperty("name"));
				files.addElement(f);
				InputStream in = c.download(vrl.getPath(), 0, -1, true);
				try{
					Files.copy(in, f.toPath());
				}finally{
					in.close();
					c.logout();
				}
			}
			String[] keys = {"emailTo", "emailCc", "emailBcc", "emailFrom", "emailReplyTo", "emailSubject", "emailBody"};
			// Slots 0 to 6 follow keys in order, 7 holds the attachments, and 8 and 9 stay empty
			// vectors.
			Object[] args = new Object[10];
			for(int x=0; x<keys.length; x++)
				args[x] = replace_vars(prefs.getProperty(keys[x], ""), v, info);
			args[7] = files.toArray(new File_B[0]);
			args[8] = new Vector();
			args[9] = new Vector();
			// getDeclaredMethod finds only a method declared on the bridge's own class with
			// exactly these ten parameter types.
			Method m = task_bridge.getClass().getDeclaredMethod("sendEmail", new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, File_B[].class, Vector.class, Vector.class});
			try{
				msg("Email:" + m.invoke(task_bridge, args));
			}catch(InvocationTargetException e){
				throw new Exception(String.valueOf(e.getCause()));
			}
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}finally{
			for(int x=0; x<files.size(); x++){
				((File_B)files.elementAt(x)).delete();
				((File_B)files.elementAt(x)).getParentFile().delete();
			}
		}
	}
}
