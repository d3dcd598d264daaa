// Stand-in of the host server's statistics: sessions are kept in the SESSIONS table of the in-memory
// H2 database jdbc:h2:mem:stats.
package crushftp.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

public class StatTools {
	Connection conn;
	long rid = System.currentTimeMillis();

	synchronized Connection db()throws Exception{
		if(conn == null){
			conn = DriverManager.getConnection("jdbc:h2:mem:stats;DB_CLOSE_DELAY=-1");
			conn.createStatement().execute("CREATE TABLE IF NOT EXISTS SESSIONS(RID BIGINT PRIMARY KEY, TYPE VARCHAR(64), USER_NAME VARCHAR(255), IP VARCHAR(64), SUCCESS BOOLEAN, SESSION VARCHAR(255), START_TIME TIMESTAMP, END_TIME TIMESTAMP)");
		}
		return conn;
	}

	/** A new session id. */
	public synchronized long u(){
		return ++rid;
	}

	public void add_login_stat(String type, String user_name, String ip, boolean success, String session, long rid)throws Exception{
		executeSql("INSERT INTO SESSIONS(RID, TYPE, USER_NAME, IP, SUCCESS, SESSION, START_TIME) VALUES(?, ?, ?, ?, ?, ?, ?)", new Object[]{rid, type, user_name, ip, success, session, new Date()});
	}

	public synchronized void executeSql(String sql, Object[] values)throws Exception{
		PreparedStatement ps = db().prepareStatement(sql);
		for(int x=0; x<values.length; x++)
			ps.setObject(x+1, values[x] instanceof Date ? new Timestamp(((Date)values[x]).getTime()) : values[x]);
		ps.execute();
		ps.close();
	}
}
