// Stand-in of the host server's File_S: a plain java.io.File.
package com.crushftp.client;

public class File_S extends java.io.File {
	public File_S(String path){
		super(path);
	}
}
