/*
 * Keeps the current call state code and reports every change to the Receiver singleton.
 */
package com.pelrolix.net;

import com.pelrolix.callmanager.Receiver;

public class SipUserAgent {

	public static final int UA_STATE_IDLE=			0x000;
	public static final int UA_STATE_INCOMING_CALL=	0x001;
	public static final int UA_STATE_OUTGOING_CALL=	0x002;
	public static final int UA_STATE_INCALL=			0x003;
	public static final int UA_STATE_HOLD=			0x004;
	public static final int UA_STATE_REINVITE_CALL=  0x005;
	public static final int UA_STATE_CONNECTING=     0x009;
	public static final int UA_STATE_CONFERENCE_CALL=    0x00a;
	
	int call_state = UA_STATE_IDLE;

	/**
	 * Reports the change with call ID 0 and null display name and caller.
	 */
	protected void changeStatus(int state) {
		changeStatus(state, 0, null, null);

	}
	
	/**
	 * The state is stored and onState is called while this instance's lock is held.
	 */
	protected synchronized void changeStatus(int state,int callID,String strDisplayName,String strCaller){
		call_state = state;
		
		Receiver.getInstance().onState(state, callID, strDisplayName,strCaller,0,0);
	}
	
	protected boolean statusIs(int state) {
		return call_state == state;
	}
}
