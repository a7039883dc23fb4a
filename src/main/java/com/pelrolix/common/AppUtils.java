/*
 * Formats millisecond timestamps or Date objects as text, and checks whether a file path exists.
 */
package com.pelrolix.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {

	public static String DateToString(long lDate) {
		Date dtDate=new Date(lDate);
	 	// A new formatter is built on each call and uses the default locale and time zone. For
	 	// example, 0 in UTC gives 1970/01/01 00:00:00.
	 	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	 	String strDate=formatter.format(dtDate);
	 	return strDate;
		 
	}

	public static String DateToShortString(long lDate) {
		Date dtDate=new Date(lDate);
	 	// The short form drops the year and the seconds, so the same instant gives 01/01 00:00.
	 	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm");
	 	String strDate=formatter.format(dtDate);
	 	return strDate;
		 
	}

	public static String DateToString(Date dtDate) {
	 	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	 	String strDate=formatter.format(dtDate);
	 	return strDate;
		 
	}

	public static String DateToShortString(Date dtDate) {
	 	SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm");
	 	String strDate=formatter.format(dtDate);
	 	return strDate;
		 
	}

	public static boolean checkIfFileExists(String filePath) {
		boolean bExist = false;
		// A null path yields false instead of reaching the File constructor, which would throw.
		if (filePath != null) {
			File file = new File(filePath);
			bExist = file.exists();
		}
		return bExist;
	}

}
