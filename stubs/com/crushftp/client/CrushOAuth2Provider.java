// Stand-in of the host server's XOAUTH2 sign-in provider. It only registers a name: the sign-in
// service is not rebuilt here.
package com.crushftp.client;

public class CrushOAuth2Provider extends java.security.Provider {
	public CrushOAuth2Provider(){
		super("XOAUTH2 stand-in", "1.0", "Plain stand-in of the host's XOAUTH2 provider");
	}
}
