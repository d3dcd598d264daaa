/*
 * Sets the tracker's final status from end_status: completed and polling first hold the status at
 * canceling for about ten seconds, while any other value cancels at once.
 */
package tasks;

import java.util.Properties;
import java.util.Vector;

public class KillTask extends Task{

	public KillTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go(){
		this.run();
		return null;
	}
	
	public void run(){
		// Items are always kept as the task's items out, whatever the status, and no task after it runs.
		newItems.addAll(items);
		end_here = true;

		msg("Killing task");
		if( prefs.getProperty("end_status", "").equalsIgnoreCase("completed") ){
			tracker.put("final_status", "completed");
			if( items.size() > 0 ){
				addStat((Properties)items.elementAt(0), true);
			}
			try{
				// status is re-put each second, then restored to running; an interrupted sleep
				// skips the restore.
				for( int x = 0; x < 10; x++ ){
					tracker.put("status", "canceling");
					Thread.sleep(1000);
				}
				if( tracker.get("errors") != null )
					((Vector)tracker.get("errors")).removeAllElements();
				tracker.put("status", "running");
			}catch(Exception e){
			}
		}else if( prefs.getProperty("end_status", "").equalsIgnoreCase("polling") ){
			if( items.size() > 0 )
				addStat((Properties)items.elementAt(0), false);
			tracker.put("final_status", "polling");
			try{
				for( int x = 0; x < 10; x++ ){
					tracker.put("status", "canceling");
					Thread.sleep(1000);
				}
				tracker.put("status", "polling");
			}catch(Exception e){
			}
		}else{
			if( items.size() > 0 )
				addStat((Properties)items.elementAt(0), false);
			tracker.put("final_status", "cancelled");
			// Only the completed and cancelled paths clear the tracker's errors.
			if( tracker.get("errors") != null )
				((Vector)tracker.get("errors")).removeAllElements();
			tracker.put("status", "cancelled");
		}
	}


}
