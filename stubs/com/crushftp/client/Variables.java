// Stand-in of the host server's Variables: the date tokens of a line.
package com.crushftp.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Variables {
	Date d = new Date();

	public void setDate(Date d){
		this.d = d;
	}

	/** Replaces {yyyy}, {yy}, {MMM}, {MM}, {dd}, {HH}, {hh}, {mm}, {ss}, {SSS}, {EEE} and {a} with d's values. */
	public String replace_vars_line_date(String line, Properties p, String start, String end){
		String[] formats = {"yyyy", "yy", "MMM", "MM", "dd", "HH", "hh", "mm", "ss", "SSS", "EEE", "a"};
		for(int x=0; line != null && x<formats.length; x++)
			line = Common.replace_str(line, start + formats[x] + end, new SimpleDateFormat(formats[x]).format(d));
		return line;
	}
}
