// Stand-in of the host server's object storage client: s3://<bucket>/<key> is the file <key> in the
// local folder <bucket> under the system property crushftp.s3_root (default ./s3/). As in object
// storage, a key needs no folders made first.
package com.crushftp.client;

import java.io.OutputStream;

public class S3CrushClient extends GenericClient {
	public S3CrushClient(String url){
		super(url, System.getProperty("crushftp.s3_root", "./s3/") + new VRL(url).getHost());
	}

	public OutputStream upload(String path, long startPos, boolean truncate, boolean binary)throws Exception{
		file(path).getParentFile().mkdirs();
		return super.upload(path, startPos, truncate, binary);
	}
}
