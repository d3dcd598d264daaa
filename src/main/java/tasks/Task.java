package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Variables;

import crushftp.server.ServerStatus;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The base of every task type. Start makes a task with its prefs, items and the job's info, hands it
 * the tracker, the job's task list and itself, and calls go(Date). run() does the task's work and puts
 * the items it passes on into newItems.
 */
public class Task implements Runnable{
	/** The host's task bridge: email templates, sendEmail and runPluginMessageAlert. Set by the host. */
	public static Object task_bridge = null;
	public Properties prefs = new Properties();
	public Vector items = new Vector();
	public Vector newItems = new Vector();
	public Properties info = new Properties();
	public Properties tracker = null;
	public Properties activity = null;
	public Properties pools = null;
	public Vector tasks = new Vector();
	public Start parentObj = null;
	public Thread thread = null;
	public boolean debug = false;
	public boolean end_here = false;
	public boolean waitingForExit = false;
	public Exception error = null;
	public Properties lastItem = null;
	public Date d = new Date();
	public Object clientLogIn = null;
	StringBuffer log_buffer = new StringBuffer();

	public Task(){}

	public Task(Properties prefs, Vector items, Properties info, Vector threads){
		this.prefs = prefs;
		this.items = items;
		this.info = info;
	}

	public Task go(Date d){
		this.d = d;
		try{
			return go();
		}finally{
			drainLog();
		}
	}

	public Task go(){
		run();
		return null;
	}

	public void run(){
	}

	public Vector getNewItems(){
		return newItems;
	}

	/** The job's task list, which jumps search by name and connectionID. */
	public void setTasks(Vector tasks){
		this.tasks = tasks;
	}

	public void setStart(Start start){
		parentObj = start;
	}

	public void msg(String s){
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		String line = new StringBuffer().append(sdf.format(new Date())).append("|").append(prefs.getProperty("type", "Job")).append(":").append(prefs.getProperty("name", "")).append("|").append(s).toString();
		if(debug)
			Common.log("SERVER", 0, line);
		log_buffer.append(line).append("\r\n");
		drainLog();
	}

	public void msg(Exception e){
		msg(String.valueOf(e));
	}

	/** One line of the job log for a handled item. */
	public void log(boolean success, String result, Properties item){
		msg(new StringBuffer().append(success ? "SUCCESS:" : "FAILURE:").append(result).append(item == null ? "" : ":" + VRL.safe(item)).toString());
	}

	/** Writes the buffered lines to the job log, tracker's log_file. */
	public synchronized void drainLog(){
		if(tracker == null || tracker.getProperty("log_file") == null || log_buffer.length() == 0)
			return;
		try{
			FileOutputStream out = new FileOutputStream(tracker.getProperty("log_file"), true);
			out.write(log_buffer.toString().getBytes("UTF8"));
			out.close();
			log_buffer.setLength(0);
		}catch(Exception e){
			Common.log("SERVER", 0, e);
		}
	}

	/** Keeps the item's transfer stat in the tracker's stats. */
	public void addStat(Properties item, boolean success){
		if(parentObj == null || item == null)
			return;
		synchronized(tracker){
			if(tracker.get("stats") == null)
				tracker.put("stats", new Vector());
			((Vector)tracker.get("stats")).addElement(parentObj.getStatItem(item, null, success));
		}
	}

	public void setClientConfig(Properties prefs, GenericClient c, VRL vrl){
		c.setConfig("debug", String.valueOf(debug));
	}

	/** Whether the item's url matches sourceFilter. */
	public boolean matches(Properties item){
		return Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0);
	}

	/**
	 * The items that match sourceFilter, only the first of them with process_first. With no items and
	 * placeholder true, the placeholder item alone, which done() never passes on.
	 */
	public Vector matching(boolean placeholder){
		Vector v = new Vector();
		if(items.size() == 0 && placeholder){
			Properties fake_item = new Properties();
			fake_item.put("url", "virtual://nothing");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			v.addElement(fake_item);
		}
		for(int x=0; x<items.size(); x++){
			if(matches((Properties)items.elementAt(x))){
				v.addElement(items.elementAt(x));
				if(prefs.getProperty("process_first", "false").equals("true"))
					break;
			}
		}
		return v;
	}

	/** A handled item: logged, counted and passed on (the placeholder is not passed on). */
	public void done(Properties item){
		log(true, "true", item);
		addStat(item, true);
		if(!item.getProperty("url", "").startsWith("virtual://"))
			newItems.addElement(item);
	}

	/** The task failed: the error is kept and logged, and the last item is passed on. */
	public void failed(Exception e){
		error = e;
		msg(e);
		log(false, e.toString(), null);
		if(lastItem != null && !lastItem.getProperty("url", "").startsWith("virtual://") && newItems.indexOf(lastItem) < 0)
			newItems.addElement(lastItem);
	}

	/** The host's client for the url, configured for the item and logged in. */
	public GenericClient connect(VRL vrl, Properties item)throws Exception{
		GenericClient c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn);
		setClientConfig(prefs, c, vrl);
		c.setupConfig(GenericClient.copyConnectionItems(item), item);
		c.login(vrl.getUsername(), vrl.getPassword(), getClass().getSimpleName());
		return c;
	}

	/** The item at the url, through the host's client; null when there is none. */
	public Properties stat(String url)throws Exception{
		VRL vrl = new VRL(url);
		GenericClient c = connect(vrl, new Properties());
		try{
			return c.stat(vrl.getPath());
		}finally{
			c.logout();
		}
	}

	/** The url in prefs key, expanded for the item; a plain path becomes a file: url. */
	public String url(String key, Properties item){
		String s = replace_vars_line(prefs.getProperty(key, ""), item, info).trim();
		return s.startsWith("/") ? "file://" + s : s;
	}

	/** The folder url in prefs key, expanded for the item, ending in "/"; the item's own folder when it is empty. */
	public String folder(String key, Properties item){
		String s = url(key, item);
		if(s.equals(""))
			s = Common.all_but_last(item.getProperty("url"));
		return s.endsWith("/") ? s : s + "/";
	}

	/**
	 * For each matching file writes what convert() makes of it to the file of the same name in destPath
	 * (default its own folder), less ending when ending is given (other files are skipped), else with
	 * add, and passes the written files on.
	 */
	public void convertFiles(String ending, String add){
		try{
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				String name = item.getProperty("name");
				if(ending != null && !name.toLowerCase().endsWith(ending))
					continue;
				lastItem = item;
				VRL vrl = new VRL(item.getProperty("url"));
				String url = folder("destPath", item) + (ending != null ? name.substring(0, name.length() - ending.length()) : name + add);
				VRL dvrl = new VRL(url);
				GenericClient c = connect(vrl, item);
				GenericClient dc = connect(dvrl, item);
				dc.makedirs(Common.all_but_last(dvrl.getPath()));
				InputStream in = c.download(vrl.getPath(), 0, -1, true);
				OutputStream out = dc.upload(dvrl.getPath(), 0, true, true);
				convert(in, out, item);
				in.close();
				out.close();
				c.logout();
				dc.logout();
				done(stat(url));
			}
		}catch(Exception e){
			failed(e);
		}
	}

	/** What convertFiles writes of one file; the task that converts files gives it. */
	public void convert(InputStream in, OutputStream out, Properties item)throws Exception{
	}

	/**
	 * Replaces each {key} with its value: from the item, the user_info, the job's variables in info
	 * and the tracker, and the GLOBAL_ and PERSIST_ variables; then the date tokens and the server's
	 * variables. With {connect_start} and {connect_end} in the line only what stands between them is
	 * left. info's last_scope becomes "item" when an item value was used, else "static".
	 */
	public String replace_vars_line(String line, Properties item, Properties info){
		if(line == null)
			return null;
		String original = line;
		line = replace_from(line, item);
		info.put("last_scope", line.equals(original) ? "static" : "item");
		line = replace_from(line, (Properties)info.get("user_info"));
		line = replace_from(line, info);
		line = replace_from(line, tracker);
		line = replace_from(line, (Properties)Common.System2.get("global_variables"));
		line = replace_from(line, (Properties)Common.System2.get("persistent_variables"));
		Variables vars = new Variables();
		vars.setDate(d);
		line = vars.replace_vars_line_date(line, item, "{", "}");
		line = ServerStatus.change_vars_to_values_static(line, null, null, null);
		if(line.indexOf("{connect_start}") >= 0 && line.indexOf("{connect_end}") > line.indexOf("{connect_start}"))
			line = line.substring(line.indexOf("{connect_start}") + "{connect_start}".length(), line.indexOf("{connect_end}"));
		return line;
	}

	String replace_from(String line, Properties p){
		if(p == null || line.indexOf("{") < 0)
			return line;
		for(Enumeration keys = p.keys(); keys.hasMoreElements();){
			Object key = keys.nextElement();
			if(p.get(key) instanceof String)
				line = Common.replace_str(line, "{" + key + "}", p.getProperty(key.toString()));
		}
		return line;
	}

	/** replace_vars_line against the first of the items. */
	public String replace_vars(String line, Vector items, Properties info){
		return replace_vars_line(line, items.size() > 0 ? (Properties)items.elementAt(0) : new Properties(), info);
	}

	/** The parts of a connection's url. */
	public Properties loadConnectProfile(VRL vrl){
		Properties p = new Properties();
		p.put("url", vrl.toString());
		p.put("protocol", vrl.getProtocol());
		p.put("username", vrl.getUsername());
		p.put("password", vrl.getPassword());
		p.put("host", vrl.getHost());
		p.put("port", String.valueOf(vrl.getPort()));
		p.put("path", vrl.getPath());
		return p;
	}
}
