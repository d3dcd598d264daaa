// Stand-in of the host server's Base64 helper.
package com.crushftp.client;

public class Base64 {
	public static byte[] decode(String s){
		return java.util.Base64.getDecoder().decode(s.trim());
	}
}
