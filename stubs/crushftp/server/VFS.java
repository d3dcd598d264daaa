// Stand-in of the host server's VFS (a user's virtual folders), read by handlers.UserTools from the
// user's VFS.XML in the users folder.
package crushftp.server;

import java.util.Vector;

public class VFS {
	/** Each entry maps a virtual path to its folder item, whose vItems list the real urls. */
	public Vector homes = new Vector();
}
