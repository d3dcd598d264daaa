/*
 * Sets job variables from numbered name/value settings, once per item whose URL matches the source
 * filter. A first pass counts matching items into user_info as filtered_count. Then, for each
 * pair, both strings are expanded against each matching item and the value is routed by key
 * prefix: process-wide globals, a persisted variables file, user_info, the item, info, or both
 * tracker and info. Values may also carry embedded properties or JSON, which is merged into the
 * item or becomes extra items. A placeholder item lets the pairs run when no items arrive, and it
 * is removed at the end.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.VRL;

import crushftp.handlers.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserVariableTask extends Task {

	public UserVariableTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	
	}

	public void run() {
		// Declared outside the try so the placeholder is removed after both normal and failed
		// runs.
		Properties fake_item = null;
		try {
			// Shallow clone: adding or removing entries leaves items alone, but the item
			// Properties are shared, so puts on them show in both lists.
			newItems = (Vector) items.clone();
		
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				newItems.addElement(fake_item);
			}
			boolean found_item = false;
			Properties connectProfile = new Properties();
			// When the task name holds {connect_start}, the expanded name is loaded as a
			// connection profile, and its entries are copied onto each matching item as connect_
			// keys.
			if (prefs.getProperty("name").indexOf("{connect_start}") >= 0) {
				String name = prefs.getProperty("name");
				Properties fake_item2 = new Properties();
				fake_item2.put("url", "virtual://nothing");
				name = replace_vars_line(name, fake_item2, info);
				connectProfile = loadConnectProfile(new VRL(name));
			}
			int filtered_count = 0;
			for (int x = 0; x < newItems.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) newItems.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// sourceFilter is expanded for each item, and both the pattern and the URL are
				// URL-decoded before matching.
				if (com.crushftp.client.Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
					filtered_count++;
				}
			}
			// user_info is put back into info, creating it if needed, so filtered_count and
			// USER_INFO_ keys land in the shared map.
			Properties user_info = (Properties)info.get("user_info");
			if( user_info == null ) {
				user_info = new Properties();
			}
			info.put("user_info", user_info);
			user_info.put("filtered_count", "" + filtered_count);
			Vector extra_items = new Vector();
			// Pairs are read as varName, varName1, varName2 and so on, up to 1000; the first
			// missing name ends the scan, so with varName1 and varName3 only varName and varName1
			// run.
			for (int xx = 0; xx < 1000; xx++) {
				String addon = "" + xx;
				if (xx == 0) {
					addon = "";
				}
				if (!prefs.containsKey("varName" + addon)) {
					break;
				}

				for (int x = 0; x < newItems.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) newItems.elementAt(x);
					lastItem = item;
					String url = item.getProperty("url");
					if (com.crushftp.client.Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
						found_item = true;
						lastItem = item;
						Start.checkStatus(tracker, this);
						for (Enumeration keys = connectProfile.keys(); keys.hasMoreElements();) {
							String key = keys.nextElement().toString();
							item.put("connect_" + key, connectProfile.getProperty(key));
						}
						String key = replace_vars_line(prefs.getProperty("varName" + addon, ""), item, info);
						String val = replace_vars_line(prefs.getProperty("varValue" + addon, ""), item, info);

						// Prefixes are tested upper-cased and in order, and the key keeps its own
						// case, so item_color is stored as item_color; ITEM_EXECUTE_LOG must be
						// tested before ITEM_ because it also starts with ITEM_.
						if (key.toUpperCase().startsWith("GLOBAL_")) {
							// global_variables lives in the process-wide System2 map, so it
							// outlasts this job.
							if (com.crushftp.client.Common.System2.get("global_variables") == null) {
								com.crushftp.client.Common.System2.put("global_variables", new Properties());
							}
							Properties global_variables = (Properties) com.crushftp.client.Common.System2.get("global_variables");
							global_variables.put(key, val);
						} else if (key.toUpperCase().startsWith("PERSIST_")) {
							Properties persistent_variables = (Properties) com.crushftp.client.Common.System2.get("persistent_variables");
							if (persistent_variables == null) {
								persistent_variables = new Properties();
								com.crushftp.client.Common.System2.put("persistent_variables", persistent_variables);
							}
							persistent_variables.put(key, val);
							// An empty value deletes the key; the whole table, with a fresh time
							// entry, is then saved under the crushftp.prefs directory, and the
							// file's modified time is set to that same time.
							if( val.equals("") ) {
								persistent_variables.remove(key);
							}
							long time = System.currentTimeMillis();
							persistent_variables.put("time", "" + time);
							Common.writeXMLObject(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML", persistent_variables, "variables");
							new File(System.getProperty("crushftp.prefs") + "persistent_job_variables.XML").setLastModified(time);
						} else if (key.toUpperCase().startsWith("USER_INFO_")) {
							user_info.put(key, val);
						} else if (key.toUpperCase().startsWith("ITEM_EXECUTE_LOG")) {
							item.put("execute_log",val);
						} else if (key.toUpperCase().startsWith("ITEM_")) {
							item.put(key, val);
						} else if (key.toUpperCase().startsWith("INFO_")) {
							info.put(key, val);
						} else {
							tracker.put(key, val);
							info.put(key, val);
						}
						//quick properties text added to item
						if( val.indexOf("{properties_parse_start}")>=0 ) {
							val = val.substring(val.indexOf("{properties_parse_start}")+"{properties_parse_start}".length(), val.indexOf("{properties_parse_end}"));
							Properties tmp = new Properties();
							tmp.load(new ByteArrayInputStream(val.getBytes("UTF8")));
							item.putAll(tmp);
						}
						//quick json array of items added to job or quick json object added to item
						if( val.indexOf("{json_parse_start}")>=0 ) {
							val = val.substring(val.indexOf("{json_parse_start}")+"{json_parse_start}".length(), val.indexOf("{json_parse_end}"));
							Object obj = JSONValue.parse(val);
							if( obj instanceof JSONArray ) {
								JSONArray ja = (JSONArray)obj;
								for(int xxx=0; xxx<ja.size(); xxx++) {
									Properties item2 = (Properties)item.clone();
									item2.put("url", "json://"+xxx+"/");
									Object obj2 = ja.get(xxx);
									if( obj2 instanceof JSONObject ) {
										JSONObject jo = (JSONObject)obj2;
										Object a[] = jo.entrySet().toArray();
										for(int i=0; i<a.length; i++) {
											String key2 = a[i].toString().split("=")[0];
											item2.put(key2, jo.get(key2)+"");
										}
									}
									extra_items.addElement(item2);
								}
							} else if( obj instanceof JSONObject ) {
								JSONObject jo = (JSONObject)obj;
								Object a[] = jo.entrySet().toArray();
								for(int i=0; i<a.length; i++) {
									String key2 = a[i].toString().split("=")[0];
									item.put(key2, jo.get(key2)+"");
								}
							}
						}

						log(true, "true", item);
						// Masking changes only the logged message; the real value was already
						// stored.
						if( key.toLowerCase().indexOf("password")>=0 ) {
							val = "**********";
						}
						msg(key + "=" + val);
						addStat(item, true);
						// Stops at the first matching item for this pair only; the next pair
						// starts again from the first item.
						if (prefs.getProperty("use_first", "false").equals("true") || prefs.getProperty("process_first", "false").equals("true")) {
							break;
						}
					}
				}
			}
			// Extra items are appended only after every pair, so the loops never visit them.
			newItems.addAll(extra_items);

			// lastItem is the last item the loops visited, which need not be one that matched.
			if (found_item && prefs.getProperty("remove_item", "false").equals("true")) {
				newItems.remove(lastItem);
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// Puts the item in process back if it is missing from the list, so a failure does not
			// drop it.
			if (lastItem != null && newItems.indexOf(lastItem) < 0) {
				newItems.addElement(lastItem);
			}
		}
		if (fake_item != null) {
			newItems.remove(fake_item);
		}
	}
	
}
