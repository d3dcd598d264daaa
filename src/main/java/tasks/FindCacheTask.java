/*
 * Loads or saves a Vector of found-file records, kept as a serialized Java object at cache_folder
 * plus cache_name, depending on cache_mode (read by default). run builds that location from the
 * first item and connects through GenericClient. In read mode it deserializes the file into info
 * under "cache_" plus cache_name, where a later write run picks up the same Vector. Write mode
 * serializes that shared Vector to a .tmp file, removes the old file and renames the temp file
 * into place. Reading goes through cacheInputStream, which limits the classes it will resolve.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.S3CrushClient;
import com.crushftp.client.VRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps Find's cache of found files: cache_mode read loads the file at cache_folder+cache_name into
 * info's cache_<cache_name>; write saves that Vector back through a .tmp file and a rename.
 */
public class FindCacheTask extends Task{
	public FindCacheTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	
	public void run(){
		Properties fake_item = null;
		try{
			// newItems is copied before any placeholder is added, so the outputs mirror the real
			// input items.
			newItems = (Vector)items.clone();

			// With no input items, a placeholder item gives replace_vars_line and the connection
			// setup something to read; it is removed from newItems at the end.
			if( items.size() == 0 ){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}	
			Properties item = (Properties)items.elementAt(0);
			
			String url = replace_vars_line(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info);
			if( url.startsWith("/") )
				url = "file:/" + url;
			if( url.indexOf(":////")<0 ){
				url = Common.replace_str(url, "\\", "/");
				url = Common.replace_str(url, "://", ":\\\\");
				url = Common.replace_str(url, "//", "/");
				url = Common.replace_str(url, ":\\\\", "://");
			}
				
			VRL vrl = new VRL(url);
			msg("FindCache:" + vrl.safe());
			Properties tempPrefs = GenericClient.copyConnectionItems(item);
			GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", null);
			setClientConfig(prefs, c, vrl);
			c.setupConfig(tempPrefs, null);
			if( c instanceof S3CrushClient ){
				// S3 clients log in with the cache file's parent folder as the third argument;
				// other clients get the task name.
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			}else{
				c.login(vrl.getUsername(), vrl.getPassword(), "FindCacheTask");
			}
			Start.checkStatus(tracker, this);

			Vector listCache = null;
			try{
				if( prefs.getProperty("cache_mode", "read").equals("read") ){
					// A missing cache file yields an empty Vector, and that Vector is not stored
					// into info.
					if( c.stat(vrl.getPath()) == null ){
						listCache = new Vector();
					}else{
						ObjectInputStream ois = cacheInputStream(c.download(vrl.getPath(), 0, -1, true));
						try{
							listCache = (Vector)ois.readObject();
						}finally{
							ois.close();
						}
						if( listCache==null )
							listCache = new Vector();
						info.put("cache_" + prefs.getProperty("cache_name"), listCache);
					}
				}else{
					listCache = (Vector)info.get("cache_" + prefs.getProperty("cache_name"));
					if( listCache!=null ){
						// Holding the Vector's monitor keeps code that synchronizes on the same
						// Vector from changing it while it is being serialized.
						synchronized(listCache){
							
							VRL vrl_tmp = new VRL(replace_vars_line(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info));
							if( vrl_tmp.getProtocol().equalsIgnoreCase("FILE") ){
								new File_U(vrl_tmp.getPath()).exists();
							}
							ObjectOutputStream oos = new ObjectOutputStream(c.upload(vrl.getPath() + ".tmp", 0, true, true));
							try{
								oos.writeObject(listCache);
							}finally{
								oos.close();
							}
							// The old file is removed before the rename, and a failed rename
							// throws, so a write that did not land is not counted as a success.
							if( vrl_tmp.getProtocol().equalsIgnoreCase("FILE") ){
								new File_U(vrl_tmp.getPath()).delete();
							}else if( c.stat(vrl.getPath()) != null ){
								c.delete(vrl.getPath());
							}
							if( !c.rename(vrl.getPath() + ".tmp", vrl.getPath()) )
								throw new Exception("Rename of temp cache file to real name failed! " + vrl.safe() + ".tmp");
						}
					}
				}			
				addStat(item, true);
			}catch(Exception e){
				// Exceptions whose text contains "exists" are swallowed; any other exception is
				// rethrown to the outer handler, which records it in error.
				if( (e + "").toLowerCase().indexOf("exists")<0 )
					throw e;
			}finally{
				c.logout();
			}
		}catch(Exception e){
			error = e;
			msg( e );
			log( false, e.toString(), null );
		}
		if( fake_item != null )
			newItems.remove(fake_item);
	}

	private static ObjectInputStream cacheInputStream(InputStream in) throws IOException{
		return new ObjectInputStream(in){
			// Strips array "[" prefixes and the "L...;" wrapper, so "[Ljava.util.Properties;"
			// becomes "java.util.Properties". Only java.lang. and java.util. classes or
			// single-letter primitive codes are resolved; anything else throws
			// InvalidClassException.
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
				String name = desc.getName();
				while( name.startsWith("[") )
					name = name.substring(1);
				if( name.startsWith("L") && name.endsWith(";") )
					name = name.substring(1, name.length() - 1);
				if( name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.") )
					throw new InvalidClassException(desc.getName(), "Unexpected class in cache file");
				return super.resolveClass(desc);
			}
		};
	}
}
