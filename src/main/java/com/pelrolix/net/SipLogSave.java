/*
 * Appends timestamped text to a log file per day, named SIPLog_ plus today's date in yyyy-MM-dd
 * form with a .txt extension, under iPECS_Communicator/Log on external storage. Two helpers list
 * that directory to find the names of log files.
 */
package com.pelrolix.net;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SipLogSave {
	private static String TAG = "SipLogSave";
	
	private static final String DATASUBDIRECTORY = "iPECS_Communicator/Log";
	/**
	 * Gains one entry each time ReadFileList finds a log file; nothing here clears it.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	
	@SuppressLint("SimpleDateFormat")
	public void writeToFile(String strPacket, String strFileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
		Date date = new Date();
		String file_time = new String();
		String data_time = new String();
		SimpleDateFormat f_time = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat d_time= new SimpleDateFormat("HH:mm:ss.SSS");
		String s = new String();
		String SIPLogName = new String();
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {	
			file_time = f_time.format(date);
			data_time = d_time.format(date);
			s = data_time+"  "+strPacket;
			
			Log.i("SIPLog", " "+file_time);
			// The name it returns is only logged and does not affect which file is written.
			SIPLogName = ReadFileList("");
			Log.i("SIPLog", "Name = "+SIPLogName);
			
				File file = new File(dir, "SIPLog_"+file_time+".txt");;
				file.createNewFile();
				
				ByteBuffer buff = ByteBuffer.wrap(s.getBytes());
				FileOutputStream fos = new FileOutputStream(file, true);
				FileChannel channel = fos.getChannel();
				try {
					channel.write(buff);
				} catch (Exception e) {
				} finally {
					if(channel != null) {
						channel.close();
					}
				}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns the date part of the first SIPLog_*.txt file in listing order by cutting off the
	 * seven-character prefix and the four-character extension. Returns "" when there is no match
	 * or no directory. The filename argument is not used.
	 */
	public String ReadFileList(String filename) {
		File dirs = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
		final File[] files = dirs.listFiles();
		String SIPLogName = new String();
		
		if (files != null) {
		    for (File file : files) {
		    	if (file.getName().endsWith(".txt") && file.getName().startsWith("SIPLog_")) {
		    		int SIPLogNumber = file.getName().length();
		    		SIPLogName = file.getName().substring(7, SIPLogNumber-4);
		    		list.add(SIPLogName);
		    		return SIPLogName;
		    	}
		    }
		}
		return "";
	}
	
	/**
	 * Returns today's log file name only if that file already exists, otherwise "".
	 */
	public String getFileName() {
		File dirs = new File(Environment.getExternalStorageDirectory(), DATASUBDIRECTORY);
		final File[] files = dirs.listFiles();
		
		if (files != null) {
			Date date = new Date();
			String f_time = new String();
			
			SimpleDateFormat file_time = new SimpleDateFormat("yyyy-MM-dd");
			
			f_time = file_time.format(date);
			
		    for (File file : files) {
		    	if (file.getName().equals("SIPLog_"+f_time+".txt")) {
		    		return "SIPLog_"+f_time+".txt";
		    	}
		    }
		}
		
		return "";
	}
}
