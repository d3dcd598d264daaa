// Stand-in of the host server's ServerStatus: its settings (server_settings), its version and its
// statistics.
package crushftp.server;

import java.net.InetAddress;
import java.util.Properties;

public class ServerStatus {
	public static Properties server_settings = new Properties();
	public static ServerStatus thisObj = new ServerStatus();
	public crushftp.handlers.Common common_code = new crushftp.handlers.Common();
	public StatTools statTools = new StatTools();

	static{
		server_settings.put("stats_update_sessions", "UPDATE SESSIONS SET END_TIME=? WHERE RID=?");
	}

	public boolean BG(String key){
		return server_settings.getProperty(key, "false").equals("true");
	}

	public static String SG(String key){
		return server_settings.getProperty(key, "");
	}

	/** Server-level variables: {hostname}. */
	public static String change_vars_to_values_static(String s, Properties user, Properties user_info, Object session){
		try{
			return com.crushftp.client.Common.replace_str(s, "{hostname}", InetAddress.getLocalHost().getHostName());
		}catch(Exception e){
			return s;
		}
	}
}
