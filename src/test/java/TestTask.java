import QualaLor.Start;

import java.util.Properties;
import java.util.Vector;

import tasks.Task;

/** A user's own task, run as type Java: waits wait_ms (pausable, cancellable), fails with fail, else passes the items on. */
public class TestTask extends Task {
	public TestTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			for(long end = System.currentTimeMillis() + Long.parseLong(prefs.getProperty("wait_ms", "0")); System.currentTimeMillis() < end;){
				Start.checkStatus(tracker, this);
				Thread.sleep(20);
			}
			if(prefs.containsKey("fail")) throw new Exception(prefs.getProperty("fail"));
			newItems.addAll(items);
		}catch(Exception e){
			failed(e);
		}
	}
}
