// Stand-in of the host server's handlers Common: the client Common's helpers, and the host's version.
package crushftp.handlers;

public class Common extends com.crushftp.client.Common {
	public int V(){
		return 11;
	}
}
