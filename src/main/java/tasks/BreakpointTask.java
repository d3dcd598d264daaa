package tasks;

import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

/**
 * Pauses the job: its status becomes paused, so it waits in Start.checkStatus until the host resumes
 * it (running) or cancels it. Then the matching items are passed on.
 */
public class BreakpointTask extends Task{
	public BreakpointTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			tracker.put("status", "paused");
			Start.checkStatus(tracker, this);
			Vector v = matching(false);
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}
	}
}
