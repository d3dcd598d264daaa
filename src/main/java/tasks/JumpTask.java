/*
 * Evaluates a configured condition on each input item that passes the source filter, sorting items
 * into a true list and a false list, then hands those lists to other tasks in the same task list.
 * In the default mode each nonempty list is run at once through parentObj.doTasks at its target
 * task, the connections left pending by both runs are then run together, and every input item is
 * passed on. In if_else_scenario mode the true list is still run, but the task also rewrites its
 * own prefs connections so the job continues along either the true target or the false target.
 * Counts and results are reported through msg and the shared info properties.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.util.Properties;
import java.util.Vector;

public class JumpTask extends Task{

	public JumpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Runs the task on the calling thread and returns null.
	 */
	public Task go(){
		run();
		return null;
	}
	
	public void run(){
		Properties fake_item = null;
		try{
			// A condition name that matches none of the branches below puts matching items in
			// neither list.
			String cond = prefs.getProperty("variableCondition", "equals");
			
			Vector tempItems_true = new Vector();
			Vector tempItems_false = new Vector();
			
			// placeholder item so the conditions are still evaluated without input items
			if( items.size()==0 ){
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				
				items.addElement(fake_item);
			}
			
			// The first pass only counts items whose decoded URL matches the sourceFilter pattern,
			// with variables replaced per item, and publishes that count as
			// user_info.filtered_count before any condition is checked.
			int filtered_count = 0;
			for( int x = 0; x < items.size(); x++ ){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				if( Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) ){
					filtered_count++;
				}
			}
			// user_info is created when absent and stored back into info, so the count is visible
			// through info.
			Properties user_info = (Properties)info.get("user_info");
			if( user_info == null )
				user_info = new Properties();
			info.put("user_info", user_info);
			user_info.put("filtered_count", new StringBuffer().append(filtered_count).toString());
			
			int processed = 0;
			Properties messages = new Properties();
			String perm_var1 = null;
			String perm_var2 = null;
			// The loop stops after the first processed item only when process_first and
			// if_else_scenario are both set to something other than false; either one left at
			// false keeps it going through all items.
			for( int x = 0; x < items.size() && (processed == 0 || prefs.getProperty("process_first", "false").equals("false") || prefs.getProperty("if_else_scenario", "false").equals("false")); x++ ){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)items.elementAt(x);
				// The placeholder sits alone at index 0, so removing it here empties items while
				// this iteration still evaluates it; the item lists handed on later no longer hold
				// it.
				if( x == 0 && item == fake_item ){
					items.remove(0);
				}
				
				lastItem = item;
				String url = item.getProperty("url");
				// Without an enterprise_level above zero the conditions are skipped and every item
				// goes to the true list, including items that fail the source filter.
				if( Integer.parseInt(Common.System2.getProperty("enterprise_level", "0")) <= 0 ){
					if( !prefs.getProperty("variable1", "").equals("") || !prefs.getProperty("variable2", "").equals("") ){
						msg("Conditionals only apply for Enterprise licenses.");
					}
					tempItems_true.addElement(item);
				}else{
					if( Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0) ){
						processed++;
						
						String var1 = prefs.getProperty("variable1", "");
						
						// The count is the current size of items; e.g. 3 input items give "3", and
						// with only the placeholder, already removed above, the value is "0".
						if( var1.equals("{item_count}") || var1.equals("{items_count}") ){
							var1 = new StringBuffer().append(items.size()).toString();
							if( fake_item != null && items.indexOf(fake_item) >= 0 ){
								var1 = new StringBuffer().append(items.size() - 1).toString();
							}
						}else if( var1.startsWith("{load_item_value_no_variable_replacement}") ){
							String key = var1.substring("{load_item_value_no_variable_replacement}".length());
							var1 = item.getProperty(key, "");
						}else{
							// When replacement leaves info.last_scope as static, the resolved
							// value is cached in perm_var1 and reused for every later item instead
							// of being resolved again.
							if( perm_var1 != null ){
								var1 = perm_var1;
							}else{
								var1 = replace_vars_line(var1, item, info);
								if( info.getProperty("last_scope", "").equals("static") )
									perm_var1 = var1;
							}
						}
						
						String var2 = prefs.getProperty("variable2", "");
						if( perm_var2 != null ){
							var2 = perm_var2;
						}else{
							// var2 is cached the same way, and also when it is a literal: no brace
							// after replacement and equal to the raw pref.
							var2 = replace_vars_line(var2, item, info);
							if( info.getProperty("last_scope", "").equals("static") )
								perm_var2 = var2;
							else if( var2.indexOf("{") < 0 && var2.equals(prefs.getProperty("variable2", "")) )
								perm_var2 = var2;
						}
						
						// Remembering the false list size lets the message below tell whether this
						// item went to the false list.
						int false_count_start = tempItems_false.size();
						if( cond.equals("equals") ){
							if( var1.equals(var2) ){
								tempItems_true.addElement(item);
							}else{
								tempItems_false.addElement(item);
							}
						}else if( cond.equals("contains") ){
							if( var1.indexOf(var2) >= 0 ){
								tempItems_true.addElement(item);
							}else{
								tempItems_false.addElement(item);
							}
						}else if( cond.equals("matches pattern") ){
							// For the pattern conditions var2 is the pattern and var1 the text
							// searched.
							if( Common.do_search(var2, var1, false, 0) ){
								tempItems_true.addElement(item);
							}else{
								tempItems_false.addElement(item);
							}
						}else if( cond.equals("doesn't equal") || cond.equals("!equal") ){
							if( !var1.equals(var2) ){
								tempItems_true.addElement(item);
							}else{
								tempItems_false.addElement(item);
							}
						}else if( cond.equals("doesn't contain") || cond.equals("!contain") ){
							if( var1.indexOf(var2) < 0 ){
								tempItems_true.addElement(item);
							}else{
								tempItems_false.addElement(item);
							}
						}else if( cond.equals("doesn't match pattern") || cond.equals("!match pattern") ){
							if( !Common.do_search(var2, var1, false, 0) ){
								tempItems_true.addElement(item);
							}else{
								tempItems_false.addElement(item);
							}
						}else if( cond.equals("greater than") ){
							// A value that does not parse as a float is caught and leaves the item
							// in neither list; e.g. "abc" greater than "5" adds nothing.
							try{
								if( Float.parseFloat(var1.trim()) > Float.parseFloat(var2.trim()) ){
									tempItems_true.addElement(item);
								}else{
									tempItems_false.addElement(item);
								}
							}catch(Exception e){
							}
						}else if( cond.equals("less than") ){
							try{
								if( Float.parseFloat(var1.trim()) < Float.parseFloat(var2.trim()) ){
									tempItems_true.addElement(item);
								}else{
									tempItems_false.addElement(item);
								}
							}catch(Exception e){
							}
						}else if( cond.equals("greater than or equal") ){
							try{
								if( Float.parseFloat(var1.trim()) >= Float.parseFloat(var2.trim()) ){
									tempItems_true.addElement(item);
								}else{
									tempItems_false.addElement(item);
								}
							}catch(Exception e){
							}
						}else if( cond.equals("less than or equal") ){
							try{
								if( Float.parseFloat(var1.trim()) <= Float.parseFloat(var2.trim()) ){
									tempItems_true.addElement(item);
								}else{
									tempItems_false.addElement(item);
								}
							}catch(Exception e){
							}
						}
						
						// The result reads false only when the false list grew, so an item placed
						// in neither list reports true; each distinct message is logged once per
						// run.
						String s = "Checking the condition " + var1 + " " + cond + " " + var2 + " results in: " + (tempItems_false.size() != false_count_start ? "false" : "true");
						if( !messages.containsKey(s)){
							msg(s);
							messages.put(s, "");
						}
						
						// In if_else_scenario mode the first true item ends the evaluation loop.
						if( prefs.getProperty("if_else_scenario", "false").equals("true") && tempItems_true.size() > 0 )
							break;
					}
				}
			}
			
			msg("Found " + tempItems_true.size() + " matching the condition " + prefs.getProperty("variable1", "") + " " + cond + " " + prefs.getProperty("variable2", ""));
			Vector pending_connections1 = new Vector();
			// Every task whose name matches jump_task or whose connectionID matches jump_task_id
			// is run now with the true items, starting from a synthetic success connection; its id
			// is appended to activity.next_id and info.jumpCount is lowered by one after each run.
			// pending_connections1 collects what that run leaves for the final doTasks call.
			if( tempItems_true.size() > 0 ){
				String jump_job = prefs.getProperty("jump_job", "").trim();
				if( jump_job.equals("") )
					jump_job = "(This Job)";
				msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the true items.");
				
				for( int x = 0; x < tasks.size(); x++ ){
					Properties pp = (Properties)tasks.elementAt(x);
					if( pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) 
							|| pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))){
						Vector threads2 = new Vector();
						Vector connections = new Vector();
						Properties p = new Properties();
						p.put("type", "success");
						p.put("connectionID", pp.getProperty("connectionID"));
						connections.addElement(p);
						activity.put("next_id", new StringBuffer().append(activity.getProperty("next_id"))
												.append(",").append(pp.getProperty("connectionID")).toString());
						parentObj.doTasks(connections, tasks, tracker, tempItems_true, info, threads2, d, false, pending_connections1, 500, pools, true);
						info.put("jumpCount", new StringBuffer().append(Integer.parseInt(info.getProperty("jumpCount", "0"))-1).toString());
					}
				}
			}
			
			Vector pending_connections2 = new Vector();
			// False items jump only by jump_false_task_id, never by name, and only outside
			// if_else_scenario mode.
			if( tempItems_false.size() > 0 && prefs.getProperty("if_else_scenario", "false").equals("false") ){
				msg("Jumping to task " + prefs.getProperty("jump_task", "") + " with the false items.");
				
				for( int x = 0; x < tasks.size(); x++ ){
					Properties pp = (Properties)tasks.elementAt(x);
					if( pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", "")) ){
						Vector threads2 = new Vector();
						Vector connections = new Vector();
						Properties p = new Properties();
						p.put("type", "success");
						p.put("connectionID", pp.getProperty("connectionID"));
						connections.addElement(p);
						activity.put("next_id", new StringBuffer().append(activity.getProperty("next_id"))
											.append(",").append(pp.getProperty("connectionID")).toString());
						parentObj.doTasks(connections, tasks, tracker, tempItems_false, info, threads2, d, false, pending_connections2, 500, pools, true);
						info.put("jumpCount", new StringBuffer().append(Integer.parseInt(info.getProperty("jumpCount", "0"))-1).toString());
					}
				}
			}
			
			// In if_else_scenario mode the task's own connections are replaced: with any true item
			// they point at the true target, otherwise at the false target, and one stat is
			// recorded from the first item of the chosen list. All input items are passed on.
			if( !prefs.getProperty("if_else_scenario", "false").equals("false") ){
				newItems = (Vector)items.clone();
				Vector connections = (Vector)prefs.get("connections");
				// Clearing this vector changes the connections list held in prefs in place rather
				// than a copy.
				connections.removeAllElements();
				String jump_job = prefs.getProperty("jump_job", "").trim();
				if( jump_job.equals("") )
					jump_job = "(This Job)";
				msg("Jumping to task " + prefs.getProperty("jump_task", "") + " in the job " + jump_job + " with the true items.");
				
				for( int x = 0; x < tasks.size(); x++ ){
					Properties pp = (Properties)tasks.elementAt(x);
					if( tempItems_true.size() > 0 ){
						if( pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("jump_task", "")) 
								|| pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", ""))){
							addStat((Properties)tempItems_true.elementAt(0), true);
							Properties p = new Properties();
							p.put("type", "success");
							p.put("connectionID", pp.getProperty("connectionID"));
							connections.addElement(p);
							msg("Jumping on true condition to:" + pp.getProperty("connectionID"));
						}
					}else{
						if( pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_false_task_id", "")) ){
							if( tempItems_false.size() > 0 )
								addStat((Properties)tempItems_false.elementAt(0), false);
							Properties p = new Properties();
							p.put("type", "success");
							p.put("connectionID", pp.getProperty("connectionID"));
							connections.addElement(p);
							msg("Jumping on false condition to:" + pp.getProperty("connectionID"));
						}
					}
				}
			}else{
				// Pending connections from both jumps are run together in one doTasks call with no
				// new connections and null items.
				Vector pending_connections = new Vector();
				pending_connections.addAll(pending_connections1);
				pending_connections.addAll(pending_connections2);
				Vector threads2 = new Vector();
				parentObj.doTasks(new Vector(), tasks, tracker, null, info, threads2, d, true, pending_connections, 500, pools, true);
				newItems.addAll(items);
			}
			
			// The placeholder must not reach later tasks, so it is taken out of the output.
			if( fake_item != null ){
				newItems.remove(fake_item);
			}
		}catch(Exception e){
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// On failure the last item examined is still passed on, added only if not already
			// present.
			if( newItems.indexOf(lastItem) < 0 )
				newItems.addElement(lastItem);
		}
	}

}
