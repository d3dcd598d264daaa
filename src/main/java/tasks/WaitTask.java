package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

/** Waits wait_seconds, expanded, pausable and cancellable; then passes the matching items on. */
public class WaitTask extends Task{
	public WaitTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			long ms = (long)(Double.parseDouble(replace_vars(prefs.getProperty("wait_seconds", "0"), items, info).trim()) * 1000);
			msg("Waiting " + ms + " ms.");
			// only the time slept counts, so a pause does not shorten the wait
			for(; ms > 0; ms -= 100){
				Start.checkStatus(tracker, this);
				Thread.sleep(Math.min(ms, 100));
			}
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}
	}
}
