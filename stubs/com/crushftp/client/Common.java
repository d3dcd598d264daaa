// Stand-in of the host server's client Common: only the helpers that the plug-in calls, done simply.
package com.crushftp.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Common {
	public static Properties System2 = new Properties();

	public static String makeBoundary(int len){
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		for(int x=0; x<len; x++)
			sb.append(chars.charAt((int)(Math.random()*chars.length())));
		return sb.toString();
	}

	/**
	 * Writes nested Properties, Vector and String values as XML: a Properties element has t="p" and
	 * a child per key (attribute k), a Vector t="v" with its elements in order, anything else is text.
	 */
	public static void writeXMLObject(String path, Object obj, String root)throws Exception{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(toXML(doc, root, obj));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(bytes));
		FileOutputStream out = new FileOutputStream(path);
		out.write(bytes.toByteArray());
		out.close();
	}

	static Element toXML(Document doc, String name, Object obj){
		Element e = doc.createElement(name);
		if(obj instanceof Properties){
			e.setAttribute("t", "p");
			Properties p = (Properties)obj;
			for(Enumeration keys = p.keys(); keys.hasMoreElements();){
				Object key = keys.nextElement();
				Object val = p.get(key);
				if(val == null) continue;
				Element child = toXML(doc, "e", val);
				child.setAttribute("k", key.toString());
				e.appendChild(child);
			}
		}else if(obj instanceof Vector){
			e.setAttribute("t", "v");
			Vector v = (Vector)obj;
			for(int x=0; x<v.size(); x++){
				Object val = null;
				try{val = v.elementAt(x);}catch(Exception ex){}
				if(val != null) e.appendChild(toXML(doc, "e", val));
			}
		}else
			e.setTextContent(String.valueOf(obj));
		return e;
	}

	public static Object readXMLObject(File f)throws Exception{
		return fromXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement());
	}

	static Object fromXML(Element e){
		String t = e.getAttribute("t");
		if(t.equals("")) return e.getTextContent();
		Object obj = t.equals("p") ? new Properties() : new Vector();
		NodeList nodes = e.getChildNodes();
		for(int x=0; x<nodes.getLength(); x++){
			if(nodes.item(x).getNodeType() != Node.ELEMENT_NODE) continue;
			Element child = (Element)nodes.item(x);
			if(obj instanceof Properties)
				((Properties)obj).put(child.getAttribute("k"), fromXML(child));
			else
				((Vector)obj).addElement(fromXML(child));
		}
		return obj;
	}

	/** The path up to and including its last "/", a trailing "/" left out first. */
	public static String all_but_last(String s){
		if(s.endsWith("/")) s = s.substring(0, s.length()-1);
		return s.substring(0, s.lastIndexOf("/")+1);
	}

	public static String replace_str(String s, String find, String replace){
		if(s == null || find.equals("")) return s;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		while((pos = s.indexOf(find, start)) >= 0){
			sb.append(s, start, pos).append(replace);
			start = pos + find.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	public static String safe_filename_characters(String s){
		return s.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_");
	}

	/** Takes every ".." out of a path, so it can't climb out of its folder. */
	public static String dots(String s){
		while(s.indexOf("..") >= 0)
			s = replace_str(s, "..", "");
		return s;
	}

	public static String format_time_pretty(long secs){
		if(secs < 60) return secs + " secs";
		if(secs < 3600) return (secs/60) + " min, " + (secs%60) + " secs";
		return (secs/3600) + " hours, " + ((secs%3600)/60) + " min";
	}

	/** Decodes %XX escapes as UTF-8; a "+" stays as it is. */
	public static String url_decode(String s){
		if(s == null || s.indexOf('%') < 0) return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for(int x=0; x<b.length; x++){
			if(b[x] == '%' && x+2 < b.length && Character.digit(b[x+1], 16) >= 0 && Character.digit(b[x+2], 16) >= 0){
				out.write(Integer.parseInt(new String(b, x+1, 2, StandardCharsets.UTF_8), 16));
				x += 2;
			}else
				out.write(b[x]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Wildcard match of the whole text: "*" is any run of characters, "?" one character. A null
	 * pattern (none given) matches everything.
	 */
	public static boolean do_search(String pattern, String text, boolean case_sensitive, int depth){
		if(pattern == null) return true;
		if(text == null) return false;
		if(!case_sensitive){
			pattern = pattern.toLowerCase();
			text = text.toLowerCase();
		}
		int p = 0, t = 0, star = -1, mark = 0;
		while(t < text.length()){
			if(p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))){
				p++;
				t++;
			}else if(p < pattern.length() && pattern.charAt(p) == '*'){
				star = p++;
				mark = t;
			}else if(star >= 0){
				p = star + 1;
				t = ++mark;
			}else
				return false;
		}
		while(p < pattern.length() && pattern.charAt(p) == '*') p++;
		return p == pattern.length();
	}

	/** The host's reversible password encoding; this stand-in uses plain Base64. */
	public static String encryptDecrypt(String s, boolean encrypt){
		if(s == null || s.equals("")) return s;
		if(encrypt) return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
		return new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/** Deep copy of nested Properties and Vectors; other values are shared. */
	public static Object CLONE(Object obj){
		if(obj instanceof Properties){
			Properties p = new Properties();
			for(Enumeration keys = ((Properties)obj).keys(); keys.hasMoreElements();){
				Object key = keys.nextElement();
				p.put(key, CLONE(((Properties)obj).get(key)));
			}
			return p;
		}
		if(obj instanceof Vector){
			Vector v = new Vector();
			for(int x=0; x<((Vector)obj).size(); x++)
				v.addElement(CLONE(((Vector)obj).elementAt(x)));
			return v;
		}
		return obj;
	}

	public static void log(String tag, int level, String s){
		System.out.println(new Date() + "|" + tag + "|" + s);
	}

	public static void log(String tag, int level, Exception e){
		log(tag, level, String.valueOf(e));
	}

	/** The client for the url's protocol: file (the local disk), s3 or glacier; no other is served here. */
	public static GenericClient getClientReplication(String url, String logHeader, Object clientLogIn)throws Exception{
		String protocol = new VRL(url).getProtocol().toUpperCase();
		if(protocol.equals("S3")) return new S3CrushClient(url);
		if(protocol.equals("GLACIER")) return new GlacierClient(url);
		if(protocol.equals("FILE")) return new GenericClient(url, "");
		throw new Exception("No client for the protocol " + protocol + ": " + new VRL(url).safe());
	}

	/** Sign-in stand-in: Google can't be reached from here, so no token comes back. */
	public static Properties google_renew_tokens(String refresh_token, String client_id, String secret){
		return null;
	}
}
