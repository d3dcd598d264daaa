package tasks;

import QualaLor.Start;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Sends http_method (default GET) to http_url with http_body and http_headers (one "Name: value" a
 * line) for each matching item (once with none), and keeps the response body and code as the job
 * variables http_response and http_response_code. A code of 400 or above fails the task.
 */
public class HttpTask extends Task{
	public HttpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(true);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				String url = replace_vars_line(prefs.getProperty("http_url", ""), item, info);
				HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
				con.setRequestMethod(replace_vars_line(prefs.getProperty("http_method", "GET"), item, info));
				String[] headers = replace_vars_line(prefs.getProperty("http_headers", ""), item, info).split("\r?\n");
				for(int xx=0; xx<headers.length; xx++){
					if(headers[xx].indexOf(":") > 0)
						con.setRequestProperty(headers[xx].substring(0, headers[xx].indexOf(":")).trim(), headers[xx].substring(headers[xx].indexOf(":") + 1).trim());
				}
				String body = replace_vars_line(prefs.getProperty("http_body", ""), item, info);
				if(!body.equals("")){
					con.setDoOutput(true);
					OutputStream out = con.getOutputStream();
					out.write(body.getBytes("UTF8"));
					out.close();
				}
				int code = con.getResponseCode();
				InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
				String response = in == null ? "" : new String(in.readAllBytes(), "UTF8");
				con.disconnect();
				msg("HTTP " + con.getRequestMethod() + " " + url + ":" + code);
				tracker.put("http_response", response);
				info.put("http_response", response);
				tracker.put("http_response_code", String.valueOf(code));
				info.put("http_response_code", String.valueOf(code));
				if(code >= 400)
					throw new Exception("HTTP " + code + ":" + response);
				done(item);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
