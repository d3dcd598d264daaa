// Stand-in of the host server's object storage client: s3://<bucket>/<key> is the file <key> in the
// local folder <bucket> under the system property crushftp.s3_root (default ./s3/).
package com.crushftp.client;

public class S3CrushClient extends GenericClient {
	public S3CrushClient(String url){
		super(url, System.getProperty("crushftp.s3_root", "./s3/") + new VRL(url).getHost());
	}
}
