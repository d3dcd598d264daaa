// Stand-in of the host server's VRL: a url split into protocol, user, password, host, port and path.
// A file: url has no host: file:/a, file://a, file:///a and the plain path /a all have the path /a.
package com.crushftp.client;

import java.util.Properties;

public class VRL {
	String url;
	String protocol;
	String username = "";
	String password = "";
	String host = "";
	int port = 0;
	String path = "/";

	public VRL(String url){
		this.url = url;
		if(url.startsWith("/")) url = "file:" + url;
		protocol = url.substring(0, url.indexOf(":"));
		String rest = url.substring(url.indexOf(":")+1);
		if(protocol.equalsIgnoreCase("file")){
			while(rest.startsWith("//")) rest = rest.substring(1);
			path = rest;
			return;
		}
		if(rest.startsWith("//")) rest = rest.substring(2);
		String auth = rest.indexOf("/") < 0 ? rest : rest.substring(0, rest.indexOf("/"));
		if(rest.indexOf("/") >= 0) path = rest.substring(rest.indexOf("/"));
		if(auth.lastIndexOf("@") >= 0){
			String user = auth.substring(0, auth.lastIndexOf("@"));
			auth = auth.substring(auth.lastIndexOf("@")+1);
			username = Common.url_decode(user.indexOf(":") < 0 ? user : user.substring(0, user.indexOf(":")));
			if(user.indexOf(":") >= 0) password = Common.url_decode(user.substring(user.indexOf(":")+1));
		}
		if(auth.lastIndexOf(":") >= 0){
			port = Integer.parseInt(auth.substring(auth.lastIndexOf(":")+1));
			auth = auth.substring(0, auth.lastIndexOf(":"));
		}
		host = auth;
	}

	public String getProtocol(){ return protocol; }
	public String getUsername(){ return username; }
	public String getPassword(){ return password; }
	public String getHost(){ return host; }
	public int getPort(){ return port; }
	public String getPath(){ return path; }
	public String toString(){ return url; }

	/** The url with its password hidden. */
	public String safe(){
		if(password.equals("")) return url;
		return Common.replace_str(url, ":" + password + "@", ":********@");
	}

	public static String safe(Properties item){
		return new VRL(item.getProperty("url")).safe();
	}
}
