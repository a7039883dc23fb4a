package com.prinelio.sipstack;

/**
 * Callback interface for SIP services outside calls: received and sent SMS results, page state and
 * generic NOTIFY contents.
 */
public interface ISipServiceCallBack
{
	public void RecvSms(String strContenttype, String strFrom, String strSMSMessage);	
	public void SentSms(int iSeq, int iSMSResultCode, String strSMSResultReason);	
	public boolean PageStateNotify(boolean strPageState);
	public boolean RecvNotify(String strFrom, String strTo, String strCallId, String strEvent, String strBodyContent);
}
