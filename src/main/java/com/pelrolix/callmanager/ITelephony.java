package com.pelrolix.callmanager;

	/**
	 * Call-control contract covering ringer silencing, ending or answering a call, and muting.
	 * Only endCall() reports a result.
	 */
	interface ITelephony {
    /**
     * Silence the ringer if an incoming call is currently ringing.
     */
    void silenceRinger();
    
    /**
     * End call if there is a call in progress, or dismiss the incoming call.
     */
    boolean endCall();
    
    /**
     * Answer the incoming call.
     */
    void answerRingingCall();

    void setMute(boolean on);

}
