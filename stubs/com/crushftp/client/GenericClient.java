// Stand-in of the host server's GenericClient. This one works on the local disk (file: urls): a path
// is a local path below root, which is empty for file: urls and a local folder for the stand-ins of
// remote stores that extend it.
package com.crushftp.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class GenericClient {
	String base;
	String root;
	Properties config = new Properties();

	public GenericClient(String url, String root){
		VRL vrl = new VRL(url);
		base = url.substring(0, url.length() - vrl.getPath().length());
		this.root = root;
	}

	/** The connect_ settings an item carries for the client that reaches it. */
	public static Properties copyConnectionItems(Properties item){
		Properties p = new Properties();
		for(Enumeration keys = item.keys(); keys.hasMoreElements();){
			String key = keys.nextElement().toString();
			if(key.startsWith("connect_")) p.put(key, item.get(key));
		}
		return p;
	}

	public void setupConfig(Properties prefs, Properties item){
		config.putAll(prefs);
	}

	public void setConfig(String key, Object val){
		config.put(key, val);
	}

	public String login(String username, String password, String clientid)throws Exception{
		return "Success";
	}

	public void logout()throws Exception{
	}

	public void close()throws Exception{
	}

	File file(String path){
		return new File_U(root + path);
	}

	public Vector list(String path, Vector list)throws Exception{
		File[] files = file(path).listFiles();
		if(!path.endsWith("/")) path += "/";
		for(int x=0; files != null && x<files.length; x++){
			Properties item = stat(path + files[x].getName());
			if(item != null) list.addElement(item);
		}
		return list;
	}

	/** The item at path, or null when there is none. */
	public Properties stat(String path)throws Exception{
		File f = file(path);
		if(!f.exists()) return null;
		if(path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length()-1);
		Properties item = new Properties();
		item.put("url", base + path + (f.isDirectory() && !path.endsWith("/") ? "/" : ""));
		item.put("name", f.getName());
		item.put("the_file_name", f.getName());
		item.put("path", Common.all_but_last(path));
		item.put("the_file_path", Common.all_but_last(path));
		item.put("size", String.valueOf(f.isDirectory() ? 0 : f.length()));
		item.put("modified", String.valueOf(f.lastModified()));
		item.put("type", f.isDirectory() ? "DIR" : "FILE");
		return item;
	}

	public InputStream download(String path, long startPos, long endPos, boolean binary)throws Exception{
		InputStream in = new FileInputStream(file(path));
		in.skip(startPos);
		return in;
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary)throws Exception{
		return new FileOutputStream(file(path), !truncate);
	}

	public boolean makedirs(String path)throws Exception{
		return file(path).mkdirs() || file(path).isDirectory();
	}

	/** Deletes the file, or the folder with all it holds; a link is deleted, not what it points to. */
	public boolean delete(String path)throws Exception{
		File[] files = Files.isSymbolicLink(file(path).toPath()) ? null : file(path).listFiles();
		for(int x=0; files != null && x<files.length; x++)
			delete(path + "/" + files[x].getName());
		return file(path).delete();
	}

	public boolean rename(String from, String to)throws Exception{
		return file(from).renameTo(file(to));
	}

	public boolean mdtm(String path, long modified)throws Exception{
		return file(path).setLastModified(modified);
	}
}
