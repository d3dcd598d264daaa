// Stand-in of the host server's user store. Users live in the folder in the system property
// crushftp.users (default ./users/), one folder a user group: <group>/<user>/user.XML (the user's
// Properties), <group>/<user>/VFS.XML (a Vector of the user's virtual folders, see VFS) and
// <group>/groups.XML (Properties: group name to a Vector of user names), all in the XML format of
// Common.writeXMLObject.
package crushftp.handlers;

import crushftp.server.VFS;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class UserTools {
	public static UserTools ut = new UserTools();

	static File file(String serverGroup, String name){
		return new File(System.getProperty("crushftp.users", "./users/") + serverGroup + "/" + name);
	}

	public static Properties getGroups(String serverGroup)throws Exception{
		File f = file(serverGroup, "groups.XML");
		return f.exists() ? (Properties)Common.readXMLObject(f) : new Properties();
	}

	public static void refreshUserList(String serverGroup, Vector users){
		File[] files = file(serverGroup, "").listFiles();
		for(int x=0; files != null && x<files.length; x++){
			if(files[x].isDirectory()) users.addElement(files[x].getName());
		}
	}

	public VFS getVFS(String serverGroup, String username)throws Exception{
		VFS vfs = new VFS();
		File f = file(serverGroup, username + "/VFS.XML");
		if(f.exists()) vfs.homes = (Vector)Common.readXMLObject(f);
		return vfs;
	}

	public Properties getUser(String serverGroup, String username, boolean flattenInheritance, boolean clone)throws Exception{
		File f = file(serverGroup, username + "/user.XML");
		return f.exists() ? (Properties)Common.readXMLObject(f) : null;
	}
}
