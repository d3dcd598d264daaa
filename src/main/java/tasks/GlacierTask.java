/*
 * Reads the archive inventory of an Amazon Glacier vault and turns it into items. run connects to
 * the vault at url and creates an inventory job only when the tracker has no amazon_job_id. It
 * then checks the job's status, either once or, with wait_till_complete, repeatedly in a worker
 * thread while the calling thread waits on is_running. When the status is "Succeeded",
 * processInventory downloads the inventory JSON, recreates folders, records each archive's path,
 * id and size in the local Glacier index, sets its modified time and adds its stat to newItems.
 * The job id, status and inventory text are mirrored into both tracker and info.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Base64;
import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.GlacierClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Runs an inventory job on the Glacier vault at url, waits for it with wait_till_complete, records each
 * archive in the local index under crushftp.glacier_root and passes the archives on as items.
 */
public class GlacierTask extends Task{
	/**
	 * run sets this before starting the worker, and the worker clears it in its finally block. The
	 * calling thread polls it every 100 ms, so it must be volatile.
	 */
	volatile boolean is_running = false;
	public GlacierTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}
	
	/**
	 * Runs the task on the calling thread and returns no follow-up task.
	 */
	public Task go(){
		run();
		return null;
	}
	
	public void run(){

		Properties fake_item = null;
		Properties item = null;
		GenericClient client = null;
		try{
			// An empty item list gets a placeholder, so replace_vars_line still has an item for
			// the url variables.
			if( items.size() == 0 ){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				item = fake_item;
			}else{
				item = (Properties)items.get(0);
			}

			VRL vrl = new VRL(replace_vars_line(prefs.getProperty("url"), item, info));
			msg("Glacier : " + vrl.safe());
			
			final GenericClient  c =  Common.getClientReplication(vrl.toString(), "QualaLor7", null);
			client = c;
			setClientConfig(prefs, c, vrl);

			// Only GlacierClient supports the job calls below, so any other protocol stops the
			// task with an error.
			if( !(c instanceof GlacierClient) )
				throw new Exception("The url must point to an Amazone Glacier location!");
			
			c.login(vrl.getUsername(), vrl.getPassword(), "GlacierTask");
			c.list(vrl.getPath(), new Vector());
			final String vaultName = ((GlacierClient)c).getVaultName();
			
			// The new job id is put in the tracker and flushTrackerToDisk is called, so a later
			// run whose tracker holds the id checks the existing job instead of creating another
			// one.
			if( tracker.getProperty("amazon_job_id", "").equals("") ){
				String job_id = ((GlacierClient)c).createGetInventoryJob();
				msg("Created Amazone Job! The job Id : " + job_id );
				tracker.put("amazon_job_id",  job_id);
				parentObj.flushTrackerToDisk(tracker);
				info.put("amazon_job_id",  job_id);
			}
			
			if( prefs.getProperty("wait_till_complete", "false").equals("true") ){
				is_running = true;
				Runnable r = new Runnable(){
					public void run(){
						try{							
							// The status is checked once up front, so a job that has already
							// finished is processed without waiting a full polling interval.
							String status = ((GlacierClient)c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
							msg("JOB STATUS : " + status.toUpperCase()+ " id : " +tracker.getProperty("amazon_job_id", ""));
							tracker.put("amazon_job_satus",  status);
							info.put("amazon_job_satus",  status);
							
							if( status.equals("Succeeded")){
								processInventory(c, vaultName);
							}
							
							// poll the job status roughly once a minute
							int min = 0;
							while( !status.equals("Succeeded")){
								Start.checkStatus(tracker, GlacierTask.this);
								
								// With 100 ms sleeps, 600 iterations come to about 60 seconds
								// between status requests. The loop ends on the iteration after
								// processInventory runs.
								if( min == 600  ){
									status = ((GlacierClient)c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
									msg("JOB STATUS : " + status.toUpperCase()+ " id : " +tracker.getProperty("amazon_job_id", ""));
									tracker.put("amazon_job_satus",  status);
									info.put("amazon_job_satus",  status);
									
									if( status.equals("Succeeded")){
										processInventory(c, vaultName);
									}
									min = 0;
								}
								Thread.sleep( 100 );
								min++;
							}
						}catch(Exception e){
							// Failures inside the worker are recorded in error and the log is
							// drained here, since the waiting thread only sees is_running change.
							error = e;
							msg( e );
							log( false, e.toString(), null );
							drainLog();
						}finally{
							synchronized( GlacierTask.this ){
								is_running = false;
							}
						}
					}
				};
				Worker.startWorker(r);
				// Blocks run until the worker finishes, so the logout in the outer finally cannot
				// happen while the worker still uses the client.
				while( is_running ){
					Start.checkStatus(tracker, this);
					Thread.sleep( 100 );
				}
				
			}else{
				// Without waiting, the status is read once, and the inventory is processed only if
				// the job has already succeeded.
				String status = ((GlacierClient)c).getJobStatus(tracker.getProperty("amazon_job_id", ""));
				msg("JOB STATUS : " + status.toUpperCase()+ " id : " +tracker.getProperty("amazon_job_id", ""));
				tracker.put("amazon_job_satus",  status);
				info.put("amazon_job_satus",  status);
				
				if( status.equals("Succeeded")){
					processInventory(c, vaultName);
				}
			}

		}catch(Exception e){
			error = e;
			msg( e );
			log( false, e.toString(), null );
		}finally{
			try{
				if( client != null )
					client.logout();
			}catch(Exception e){
			}
		}
		if( fake_item != null )
			newItems.remove(fake_item);
	}

	private void processInventory(GenericClient  c, String vaultName) throws Exception{
		msg("Download inventory and process it.");
		String result = ((GlacierClient)c).downloadInventory(tracker.getProperty("amazon_job_id", ""));
		tracker.put("amazon_inventory_result",  result);
		info.put("amazon_inventory_result",  result);
		msg("Download Success!");
		// ArchiveList entries that are not JSON objects are skipped, and so is the whole list if
		// it is not an array.
		Object obj = ((JSONObject)JSONValue.parse(result)).get("ArchiveList");
		if( obj instanceof JSONArray ){
			JSONArray ja = (JSONArray)obj;	
			for( int x = 0; x < ja.size(); x++ ){
				Object obj2 = ja.get(x);
				if( obj2 instanceof JSONObject   ){
					// Errors for one archive are caught per entry, logged and skipped, so the rest
					// of the inventory still loads.
					try{
						Properties arv_item = new Properties();
						JSONObject jo = (JSONObject)obj2;
						Object  [] a = jo.entrySet().toArray();
						for( int i = 0; i < a.length; i++  ){
							// Each key is taken as the text before the first "=" in the entry's
							// string form, then looked up again on the JSON object.
							String key2 = (a[i] + "").split("=")[0];
							arv_item.put( key2.trim(), (jo.get(key2) + "").trim() );
						}
						
						msg(  arv_item.getProperty("ArchiveDescription")  );
						
						String path = arv_item.getProperty("ArchiveDescription");
						// Descriptions starting with "<m><v>" carry a Base64 path between "<p>"
						// and "</p>", which is decoded as UTF-8. Other descriptions are used as
						// the path directly.
						if( arv_item.getProperty("ArchiveDescription").startsWith("<m><v>") ){
							String arvDesc = arv_item.getProperty("ArchiveDescription");
							
							String encoded_path = arvDesc.substring(arvDesc.indexOf("<p>")+"<p>".length(), arvDesc.indexOf("</p>") );
							
							path = new String(Base64.decode(encoded_path), "UTF8");
						}
						
						if( !path.startsWith("/") )
							path = "/" + path;
						
						msg( "path :/" + vaultName + path );
						// A path ending in "/" is treated as a folder and is only created. Files
						// are recorded in the local index under crushftp.glacier_root, which
						// defaults to ./glacier/.
						if( path.endsWith("/") ){
							c.makedirs("/" + vaultName + path);
							msg("Created folder : /" + vaultName + path );
						}else{
							Properties p = new Properties();
							p.put("path", "/" + vaultName + path);
							p.put( "archiveId",  arv_item.get("ArchiveId")  );
							p.put( "size",  arv_item.get("Size")  );
							GlacierClient.writeFs(System.getProperty("crushftp.glacier_root", "./glacier/"), vaultName, null, "/" + path, p);
							
							
							// CreationDate is parsed as an ISO-8601 UTC timestamp and becomes the
							// file's modified time in milliseconds.
							SimpleDateFormat yyyyMMddTHHmmssZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							yyyyMMddTHHmmssZ.setTimeZone(TimeZone.getTimeZone("UTC"));
							c.mdtm("/" + vaultName + path, yyyyMMddTHHmmssZ.parse(  arv_item.getProperty("CreationDate")  ).getTime());
							
							Properties created_item = c.stat("/" + vaultName + path);
							msg("Created file : /" + vaultName +path);
							
							if( created_item != null )
								newItems.addElement(created_item);
						}
						
					}catch(Exception e){
						msg(e);
					}					
				}
			}
		}
	}
	
}
