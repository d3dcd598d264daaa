// Stand-in of the host server's Glacier client; the Glacier service is not here. A vault
// glacier://<vault>/ is the local folder <vault> under the system property crushftp.glacier_vaults
// (default ./glacier_vaults/): each file is an archive, its description in <file>.desc beside it or
// else its name. An inventory job is ready as soon as it is made. The local index of what the
// inventory found lies under crushftp.glacier_root (default ./glacier/), one XML file an archive, and
// list, stat, makedirs and mdtm work on that index.
package com.crushftp.client;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GlacierClient extends GenericClient {
	static Properties jobs = new Properties();
	String vault;

	public GlacierClient(String url){
		super(url, System.getProperty("crushftp.glacier_root", "./glacier/"));
		base = "glacier:/";
		vault = new VRL(url).getHost();
	}

	public String getVaultName(){
		return vault;
	}

	public String createGetInventoryJob(){
		String id = Common.makeBoundary(20);
		jobs.put(id, vault);
		return id;
	}

	public String getJobStatus(String id)throws Exception{
		if(!jobs.containsKey(id)) throw new Exception("The job " + id + " does not exist.");
		return "Succeeded";
	}

	/** The ArchiveList of the job's vault as JSON. */
	public String downloadInventory(String id)throws Exception{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		getJobStatus(id);
		JSONArray list = new JSONArray();
		File[] files = new File(System.getProperty("crushftp.glacier_vaults", "./glacier_vaults/") + jobs.getProperty(id)).listFiles();
		for(int x=0; files != null && x<files.length; x++){
			File desc = new File(files[x].getPath() + ".desc");
			if(files[x].getName().endsWith(".desc") || files[x].isDirectory()) continue;
			JSONObject archive = new JSONObject();
			archive.put("ArchiveId", files[x].getName());
			archive.put("ArchiveDescription", desc.exists() ? new String(Files.readAllBytes(desc.toPath()), "UTF8").trim() : files[x].getName());
			archive.put("CreationDate", sdf.format(new Date(files[x].lastModified())));
			archive.put("Size", files[x].length());
			list.add(archive);
		}
		JSONObject inventory = new JSONObject();
		inventory.put("VaultARN", jobs.getProperty(id));
		inventory.put("ArchiveList", list);
		return inventory.toJSONString();
	}

	/** Records the archive p at path in the vault's local index under root. */
	public static void writeFs(String root, String vault, Object session, String path, Properties p)throws Exception{
		File f = new File_U(root + vault + "/" + path);
		f.getParentFile().mkdirs();
		Common.writeXMLObject(f.getPath(), p, "archive");
	}

	/** An archive's item carries its recorded size and archiveId. */
	public Properties stat(String path)throws Exception{
		Properties item = super.stat(path);
		if(item != null && item.getProperty("type").equals("FILE")){
			Properties p = (Properties)Common.readXMLObject(file(path));
			item.put("size", p.getProperty("size", "0"));
			item.put("archiveId", p.getProperty("archiveId", ""));
		}
		return item;
	}
}
