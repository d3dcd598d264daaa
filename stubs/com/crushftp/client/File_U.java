// Stand-in of the host server's File_U: a plain java.io.File.
package com.crushftp.client;

public class File_U extends java.io.File {
	public File_U(String path){
		super(path);
	}
}
