package tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Sets GPIO pin gpio_pin to gpio_value through the sysfs GPIO files under the folder in the system
 * property crushftp.gpio_root (default /sys/class/gpio), then passes the matching items on.
 */
public class RaspberryPi extends Task{
	public RaspberryPi(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public void run(){
		try{
			Vector v = matching(true);
			String pin = replace_vars(prefs.getProperty("gpio_pin", ""), v, info).trim();
			String value = replace_vars(prefs.getProperty("gpio_value", ""), v, info).trim();
			String root = System.getProperty("crushftp.gpio_root", "/sys/class/gpio") + "/";
			try{
				write(root + "export", pin);
			}catch(IOException e){
				// a pin that is exported already refuses a second export
				if(!new File(root + "gpio" + pin).exists())
					throw e;
			}
			write(root + "gpio" + pin + "/direction", "out");
			write(root + "gpio" + pin + "/value", value);
			msg("GPIO " + pin + "=" + value);
			for(int x=0; x<v.size(); x++)
				done((Properties)v.elementAt(x));
		}catch(Exception e){
			failed(e);
		}
	}

	void write(String path, String s)throws IOException{
		FileOutputStream out = new FileOutputStream(path);
		out.write(s.getBytes("UTF8"));
		out.close();
	}
}
