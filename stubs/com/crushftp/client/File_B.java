// Stand-in of the host server's File_B: a plain java.io.File.
package com.crushftp.client;

public class File_B extends java.io.File {
	public File_B(String path){
		super(path);
	}
}
