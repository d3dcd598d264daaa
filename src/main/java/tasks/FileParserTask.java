package tasks;

import QualaLor.Start;

import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Reads each matching text file and passes on one item a line (a copy of the file's item with the
 * line's fields as keys): fields split by parser_delimiter (default ","), named by the first line when
 * parser_header is true, else column1, column2, ...
 */
public class FileParserTask extends Task{
	public FileParserTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(false);
			String delimiter = Pattern.quote(prefs.getProperty("parser_delimiter", ","));
			int count = 0;
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				VRL vrl = new VRL(item.getProperty("url"));
				GenericClient c = connect(vrl, item);
				BufferedReader r = new BufferedReader(new InputStreamReader(c.download(vrl.getPath(), 0, -1, true), "UTF8"));
				String header = prefs.getProperty("parser_header", "false").equals("true") ? r.readLine() : null;
				String[] names = header == null ? new String[0] : header.split(delimiter, -1);
				for(String line = r.readLine(); line != null; line = r.readLine()){
					Start.checkStatus(tracker, this);
					String[] fields = line.split(delimiter, -1);
					Properties row = (Properties)item.clone();
					row.put("url", "parser://" + count++ + "/");
					for(int i=0; i<fields.length; i++)
						row.put(i < names.length ? names[i] : "column" + (i+1), fields[i]);
					done(row);
				}
				r.close();
				c.logout();
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
