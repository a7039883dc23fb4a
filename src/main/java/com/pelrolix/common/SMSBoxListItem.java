/*
 * Holds one message row: row id, number, timestamp, text, an integer type and an integer new flag,
 * all set by the constructor. Every field except the row id can be replaced later through its
 * setter.
 */
package com.pelrolix.common;

public class SMSBoxListItem {

    private long mRowId = 0;
    private String mNumber = null;
    private String mMessage = null;
    /**
     * Stored and returned as a raw long; nothing here converts or formats it.
     */
    private long mDate = 0;
    private int mType = 0;
    /**
     * An int rather than a boolean, so the class keeps whatever value callers pass.
     */
    private int mNew = 0;
    
    public SMSBoxListItem(long lRowId, String strNumber, long lDate, String strMessage, int iType, int iNew){
    	this.mRowId		= lRowId;
    	this.mNumber	= strNumber;
    	this.mDate		= lDate;
    	this.mMessage	= strMessage;
    	this.mType		= iType;
    	this.mNew		= iNew;
    }
    
    public void setNumber(String strNumber){
    	this.mNumber = strNumber;
    }
    
    public void setMesage(String strMessage){
    	this.mMessage = strMessage;
    }
    
    public void setDate(long lDate){
    	this.mDate = lDate;
    }
    
    public void setType(int itype){
    	this.mType = itype;
    }
    
    public void setNew(int iNew){
    	this.mNew = iNew;
    }
    
    public long getRowId(){
    	return mRowId;
    }
    
    public String getNumber(){
    	return mNumber;
    }
    
    public String getMessage(){
    	return mMessage;
    }
    
    public long getDate(){
    	return mDate;
    }
    
    public int getType(){
    	return mType;
    }
    
    public int getNew(){
    	return mNew;
    }

}
