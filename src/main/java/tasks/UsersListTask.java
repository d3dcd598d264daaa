/*
 * Runs a chosen task once for each user picked from a user connection group. Users start as the
 * members of named groups or the whole list, lose members of excluded groups, are kept only if a
 * find pattern matches, lose any that match an exclude pattern, and can be narrowed to users with
 * a virtual directory whose URL matches a pattern. For each user left, both user and user_info in
 * info point to that user's record, the task named by taskToCall or jump_task_id is run through
 * parentObj.doTasks with that user's matched directory entries as items, and the original maps are
 * restored afterward.
 */
package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import crushftp.handlers.UserTools;
import crushftp.server.VFS;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class UsersListTask extends Task {

	public UsersListTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	
	}

	public void run() {
		try {
			// newItems is the same Vector as items, so incoming items pass through unchanged.
			newItems = items;
			Vector users = new Vector();
			Vector allowedGroupUsernames = new Vector();
			Vector excludeGroupUsernames = new Vector();
			
			// Only used to expand variables in the settings; when items exist, the first one
			// supplies the values instead.
			Properties fake_item = new Properties(); 
			fake_item.put("url", "virtual://");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			
			if( items.size()>0 ) {
				fake_item = ((Properties)items.elementAt(0));
			}
			
			String findGroups = replace_vars_line(prefs.getProperty("findGroups", "").trim(), fake_item, info);
			String findUserFilters = replace_vars_line(prefs.getProperty("findUserFilters", "").trim(), fake_item, info);
			String excludeGroups = replace_vars_line(prefs.getProperty("excludeGroups", "").trim(), fake_item, info);
			String excludeUserFilters = replace_vars_line(prefs.getProperty("excludeUserFilters", "").trim(), fake_item, info);
			String includeVFSURL = replace_vars_line(prefs.getProperty("includeVFSURL", "").trim(), fake_item, info);
			String userConnectionGroup = replace_vars_line(prefs.getProperty("userConnectionGroup", "").trim(), fake_item, info);
			
			// An empty value or "*" means every user in the connection group.
			if (!findGroups.equals("") && !findGroups.equals("*")) {
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String[] groups2 = findGroups.split(",");
				for (int xx = 0; xx < groups2.length; xx++) {
					Vector v = (Vector) groups.get(groups2[xx].trim());
					if (v != null) {
						allowedGroupUsernames.addAll(v);
						msg("Adding find group users:" + groups2[xx].trim());
					}
					Start.checkStatus(tracker, this);
				}

				// Removes duplicate names when a user belongs to more than one named group.
				for (int x = 0; x < allowedGroupUsernames.size(); x++) {
					String s = allowedGroupUsernames.elementAt(x).toString();
					if( users.indexOf(s)<0 ) {
						users.addElement(s);
						msg("Adding user:" + s);
					}
					Start.checkStatus(tracker, this);
				}
			} else {
				UserTools.refreshUserList(userConnectionGroup, users);
			}
			msg("Loaded user list:" + users.size());
			if (!excludeGroups.equals("") && !excludeGroups.equals("*")) {
				Properties groups = UserTools.getGroups(userConnectionGroup);
				String[] groups2 = excludeGroups.split(",");
				for (int xx = 0; xx < groups2.length; xx++) {
					Vector v = (Vector) groups.get(groups2[xx].trim());
					if (v != null) {
						// Each group's member Vector is stored whole, so this is a list of lists.
						excludeGroupUsernames.addElement(v);
						msg("Adding exclude group users:" + groups2[xx].trim());
					}
					Start.checkStatus(tracker, this);
				}

				for (int x = 0; x < users.size(); x++) {
					String s = users.elementAt(x).toString();
					for (int xx = 0; xx < excludeGroupUsernames.size(); xx++) {
						Vector exclude_users = (Vector) excludeGroupUsernames.get(xx);
						if (exclude_users.indexOf(s) >= 0) {
							// Loops until every copy of the name is gone.
							while (users.removeElement(s)) {
								msg("Removing user:" + s);
							}
							// the next user has moved into this slot
							x--;
							break;
						}
					}
					Start.checkStatus(tracker, this);
				}
				
			}

			msg("Loaded user list:" + users.size());
			Vector filteredUsers = new Vector();
			for (int x = 0; x < users.size(); x++) {
				String s = users.elementAt(x).toString();
				// A user is kept if any comma-separated pattern matches; the indexOf check stops a
				// second match from adding it again.
				String[] filters = findUserFilters.split(",");
				for (int xx = 0; xx < filters.length; xx++) {
					if( filteredUsers.indexOf(s)<0 ) {
						if (Common.do_search(filters[xx].trim(), s, false, 0)) {
							filteredUsers.addElement(s);
							msg("Adding user:" + s);
						}
					}
				}
				Start.checkStatus(tracker, this);
			}
			// Walks backwards so removeElementAt does not shift entries not yet checked; one
			// matching pattern is enough to remove.
			for (int x = filteredUsers.size() - 1; x >= 0; x--) {
				String s = filteredUsers.elementAt(x).toString();
				String[] filters = excludeUserFilters.split(",");
				for (int xx = 0; xx < filters.length; xx++) {
					if (Common.do_search(filters[xx].trim(), s, false, 0)) {
						filteredUsers.removeElementAt(x);
						msg("Removing user:" + s);
						break;
					}
				}
				Start.checkStatus(tracker, this);
			}
			
			// Maps each username to the vItems entries that matched, later passed as that user's
			// items.
			Properties filter_lookup = new Properties();
			Vector filteredUsers2 = new Vector();
			// Only the first vItems entry of each virtual directory is tested. Users with no
			// matching URL are dropped, and the list comes out in reverse order. A user is added
			// once, with each matching directory.
			if( !includeVFSURL.equals("") && !includeVFSURL.equals("*") ) {
				// These patterns are split on semicolons, unlike the comma-separated lists above.
				String[] filters = includeVFSURL.split(";");
				for(int x=filteredUsers.size()-1; x>=0; x--) {
					String s = filteredUsers.elementAt(x).toString();
					VFS uVFS = UserTools.ut.getVFS(userConnectionGroup, s);
					for(int y=0; y<uVFS.homes.size(); y++) {
						Properties virtual = (Properties)uVFS.homes.elementAt(y);
						for(Enumeration keys = virtual.keys(); keys.hasMoreElements(); ) {
							String key = keys.nextElement().toString();
							// Only Properties-valued entries in a home are read as directories.
							if( virtual.get(key) instanceof Properties ) {
								Properties dir_item = (Properties)virtual.get(key);
								if( dir_item.containsKey("vItems") ) {
									Vector vItems = (Vector)dir_item.get("vItems");
									if( vItems.size()>0 ) {
										dir_item = (Properties)vItems.elementAt(0);
										String vfs_url = dir_item.getProperty("url", "");
										for (int xx = 0; xx < filters.length; xx++) {
											if (Common.do_search(filters[xx].trim(), vfs_url, false, 0)) {
												if( filteredUsers2.indexOf(s)<0 )
													filteredUsers2.addElement(s);
												Vector v = (Vector)filter_lookup.get(s);
												if( v == null ) {
													v = new Vector();
												}
												v.addElement(dir_item);
												filter_lookup.put(s, v);
												msg("Adding user:" + s);
												break;
											}
										}
									}
								}
								Start.checkStatus(tracker, this);
							}
							Start.checkStatus(tracker, this);
						}
					}
				}
				// With no include filter, filteredUsers is unchanged and filter_lookup stays
				// empty, so each run gets an empty item list.
				filteredUsers = filteredUsers2;
			}
			
			msg("Loaded user list:" + filteredUsers.size());
			// user_info is removed for the loop and both maps are restored in finally, but only if
			// they existed before.
			Properties originalUser = (Properties) info.get("user");
			Properties originalUserInfo = (Properties) info.remove("user_info");
			try {
				for (int x = 0; x < filteredUsers.size(); x++) {
					Start.checkStatus(tracker, this);
					String s = filteredUsers.elementAt(x).toString();
					// Users for whom getUser returns null are skipped.
					Properties user = UserTools.ut.getUser(userConnectionGroup, s, true, false);
					if (user != null) {
						msg("Running task for user:" + s);
						info.put("user", user);
						info.put("user_info", user);
						for (int xx = 0; xx < tasks.size(); xx++) {
							Start.checkStatus(tracker, this);
							Properties pp = (Properties) tasks.elementAt(xx);
							// Matches by name against taskToCall, or by connectionID against
							// jump_task_id or taskToCall, ignoring case; the break keeps only the
							// first match.
							if (pp.getProperty("name", "").equalsIgnoreCase(prefs.getProperty("taskToCall", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("jump_task_id", "")) || pp.getProperty("connectionID", "none").equalsIgnoreCase(prefs.getProperty("taskToCall", ""))) {
								// A single success connection aimed at the matched task's
								// connectionID.
								Vector connections = new Vector();
								Properties p = new Properties();
								p.put("type", "success");
								p.put("hasBreakPoint", "false");
								p.put("connectionID", pp.getProperty("connectionID"));
								connections.addElement(p);

								Vector threads2 = new Vector();
								Vector tempItems = (Vector) filter_lookup.get(s);
								if( tempItems == null ) {
									tempItems = new Vector();
								}
								Vector pending_connections = new Vector();
								// Both calls share threads2 and pending_connections and differ
								// only in the two boolean arguments.
								parentObj.doTasks(connections, tasks, tracker, tempItems, info, threads2, d, false, pending_connections, 1, pools, true);
								parentObj.doTasks(connections, tasks, tracker, tempItems, info, threads2, d, true, pending_connections, 1, pools, false);
								// Lowers jumpCount by one after each run, so "3" becomes "2" and a
								// missing value becomes "-1".
								info.put("jumpCount", "" + (Integer.parseInt(info.getProperty("jumpCount", "0")) - 1));
								break;
							}
						}
					}
				}
			} finally {
				if (originalUser != null) {
					info.put("user", originalUser);
				}
				if (originalUserInfo != null) {
					info.put("user_info", originalUserInfo);
				}
			}
		} catch (Exception e) {
			// Any failure, including one thrown by checkStatus, ends the whole run; users not yet
			// reached are skipped.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

}
