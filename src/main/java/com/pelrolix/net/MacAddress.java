/*
 * Finds the machine's physical address by running "ipconfig /all" and returning the value on the
 * first output line that starts with "Physical Address", or an empty string if no line matches;
 * the method is static and keeps no state between calls.
 */
package com.pelrolix.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;

public class MacAddress {

    public static String getMacAddress() throws Exception {  

        // Retrieve physical address through "ipconfig /all"  
        String cmd = "ipconfig /all";  
        Process pProcess = Runtime.getRuntime().exec(cmd);  
        InputStream clsStdInput = pProcess.getInputStream();  
        InputStream clsStdError = pProcess.getErrorStream();

        String strRead = "", strMacAddr = "";
        // Each byte is cast straight to a char, so only single-byte output is read faithfully; the
        // loop ends at -1, when the process closes its output.
        int iTmp = clsStdInput.read();
        while( iTmp != -1 ) {
            strRead += new Character((char)iTmp).toString();
            iTmp = clsStdInput.read();
        }
        clsStdInput.close();
        clsStdError.close();

        BufferedReader clsBr = new BufferedReader(new StringReader(strRead));   
        String strLine = null;  
        while ((strLine = clsBr.readLine()) != null) {       
            strLine = strLine.trim();  
            if (strLine.startsWith("Physical Address")) {  
                // Takes the text after the first colon, so "Physical Address. . . : 00-11" yields
                // "00-11".
                strMacAddr = strLine.substring(strLine.indexOf(":") + 1, strLine.length()).trim();  
                break;  
            }  
        }  

        return strMacAddr;  
    } 
}
