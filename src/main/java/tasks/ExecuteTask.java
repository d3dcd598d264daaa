package tasks;

import QualaLor.Start;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * Runs execute_command with execute_args for each matching item (once with none), in execute_dir when
 * set. The args are split on spaces before each part is expanded for the item, so a path with spaces
 * stays one argument. The output is kept in the item as execute_log; a non-zero exit fails the task.
 */
public class ExecuteTask extends Task{
	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(true);
			for(int x=0; x<v.size(); x++){
				Start.checkStatus(tracker, this);
				Properties item = (Properties)v.elementAt(x);
				lastItem = item;
				Vector cmd = new Vector();
				cmd.addElement(replace_vars_line(prefs.getProperty("execute_command", ""), item, info));
				String[] args = prefs.getProperty("execute_args", "").split(" ");
				for(int xx=0; xx<args.length; xx++){
					if(!args[xx].equals(""))
						cmd.addElement(replace_vars_line(args[xx], item, info));
				}
				msg("Execute:" + cmd);
				ProcessBuilder pb = new ProcessBuilder(cmd);
				pb.redirectErrorStream(true);
				String dir = replace_vars_line(prefs.getProperty("execute_dir", ""), item, info);
				if(!dir.equals(""))
					pb.directory(new File(dir));
				Process p = pb.start();
				String out = new String(p.getInputStream().readAllBytes(), "UTF8");
				int code = p.waitFor();
				item.put("execute_log", out);
				msg(out);
				if(code != 0)
					throw new Exception("Exit code " + code + ":" + out);
				done(item);
			}
		}catch(Exception e){
			failed(e);
		}
	}
}
