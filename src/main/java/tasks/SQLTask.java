package tasks;

import QualaLor.Start;

import com.crushftp.client.Common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs the statement sql on the database at sql_url (sql_driver, sql_user, sql_pass) once for each
 * matching item, or once with none, binding the lines of sql_values, expanded for the item, to its
 * parameters. A query's rows are passed on as items (a copy of the item with the row's columns as
 * keys); an update's count goes into the item as sql_update_count. Passes on the items and the rows.
 */
public class SQLTask extends Task{
	public SQLTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		Connection con = null;
		try{
			Vector v = matching(true);
			if(!prefs.getProperty("sql_driver", "").equals(""))
				Class.forName(prefs.getProperty("sql_driver"));
			con = DriverManager.getConnection(replace_vars(prefs.getProperty("sql_url"), v, info), replace_vars(prefs.getProperty("sql_user", ""), v, info), Common.encryptDecrypt(prefs.getProperty("sql_pass", ""), false));
			String[] values = prefs.getProperty("sql_values", "").equals("") ? new String[0] : prefs.getProperty("sql_values").split("\r?\n");
			int count = 0;
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				PreparedStatement ps = con.prepareStatement(prefs.getProperty("sql"));
				for(int i=0; i<values.length; i++)
					ps.setString(i+1, replace_vars_line(values[i], item, info));
				Vector rows = new Vector();
				if(ps.execute()){
					ResultSet rs = ps.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					while(rs.next()){
						Properties row = (Properties)item.clone();
						row.put("url", "sql://" + count++ + "/");
						for(int i=1; i<=md.getColumnCount(); i++)
							row.put(md.getColumnLabel(i), rs.getString(i) == null ? "" : rs.getString(i));
						rows.addElement(row);
					}
				}else
					item.put("sql_update_count", String.valueOf(ps.getUpdateCount()));
				ps.close();
				done(item);
				for(int i=0; i<rows.size(); i++)
					done((Properties)rows.elementAt(i));
			}
		}catch(Exception e){
			failed(e);
		}finally{
			try{
				if(con != null)
					con.close();
			}catch(Exception e){
				msg(e);
			}
		}
	}
}
