package tasks;

import com.crushftp.client.Worker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.Vector;

/**
 * Forwards TCP connections from tunnel_local_port on localhost to tunnel_host:tunnel_port while the
 * job runs, so later tasks reach the far side through it; then passes the matching items on.
 */
public class TunnelTask extends Task{
	public TunnelTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(true);
			final String host = replace_vars(prefs.getProperty("tunnel_host", ""), v, info);
			final int port = Integer.parseInt(replace_vars(prefs.getProperty("tunnel_port", ""), v, info).trim());
			int local_port = Integer.parseInt(replace_vars(prefs.getProperty("tunnel_local_port", ""), v, info).trim());
			final ServerSocket ss = new ServerSocket(local_port, 50, InetAddress.getByName("localhost"));
			ss.setSoTimeout(500);
			Worker.startWorker(new Runnable(){
				public void run(){
					while(running()){
						try{
							Socket s = ss.accept();
							try{
								Socket far = new Socket(host, port);
								pipe(s, far);
								pipe(far, s);
							}catch(Exception e){
								msg(e);
								s.close();
							}
						}catch(Exception e){
						}
					}
					try{ss.close();}catch(Exception e){}
				}
			}, "Tunnel localhost:" + local_port);
			msg("Tunnel localhost:" + local_port + " to " + host + ":" + port);
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}
	}

	boolean running(){
		String status = tracker.getProperty("status", "");
		return status.equals("running") || status.equals("paused");
	}

	/** Copies in to out until in ends or the job stops; the sockets close when both ways are done. */
	void pipe(final Socket in, final Socket out){
		Worker.startWorker(new Runnable(){
			public void run(){
				try{
					in.setSoTimeout(500);
					byte[] b = new byte[32768];
					for(int n = 0; n >= 0 && running(); ){
						try{
							n = in.getInputStream().read(b);
							if(n > 0)
								out.getOutputStream().write(b, 0, n);
						}catch(SocketTimeoutException e){
						}
					}
					synchronized(TunnelTask.this){
						out.shutdownOutput();
						if(running() && !in.isOutputShutdown())
							return;
					}
				}catch(Exception e){
				}
				try{in.close();}catch(Exception e){}
				try{out.close();}catch(Exception e){}
			}
		}, "Tunnel pipe");
	}
}
