/*
 * Wraps a native voice engine, loaded and initialized once when the class loads, behind the
 * IRtpFactory interface. Create starts the engine and builds a Handler, Open makes a channel and
 * returns a CGipsChannel holding the native channel id, and the other IRtp methods cast that
 * object back and pass the id to native calls. Native calls return 0 on success; on failure the
 * code logs GIPSVE_GetLastError and returns false. Per-channel arrays indexed by that id keep the
 * send destination, codec, send state and key state. Mute, delayed send retries, StopPlayout and
 * Close read these arrays, so callers need not repeat them. Create must succeed before Open
 * returns any channel.
 */
package com.prinelio.gips;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelrolix.app.settings.AppSettings;
import com.prinelio.sipstack.IRtp;
import com.prinelio.sipstack.IRtpFactory;

public class CGipsFactory implements IRtpFactory {

	private static final String DEBUG_TAG = "GipsFactory";
	public Qos_parameter pos_parameter;

	/**
	 * Set to true only after GIPSVE_Initialize returns 0 in Create; Open returns null while it is
	 * false.
	 */
	private boolean m_bInit;
	public boolean m_bVad;

	public int m_iVadMode;
	public boolean m_bVadDisableDtx;

	/**
	 * Per-channel flags indexed by the native channel id, so they hold state for channels 0 and 1.
	 * The two key flags decide whether ClearVariable, StopPlayout and the receive-key setters call
	 * the native disable first.
	 */
	public boolean[] m_bEnableSRTPSend;
	public boolean[] m_bEnableSRTPRecv;
	public boolean[] m_bEnableSend;
	public boolean[] m_bChannelOpened;

	/**
	 * Destination, port and codec of the last StartSend(IRtp, ...) per channel. StartSend(int)
	 * resends from these after unmute or a queued retry, and ClearVariable resets them.
	 */
	private String[] m_strDestIP;
	private int[] m_iDestPort;
	private int[] m_iCodec;

	/**
	 * what codes for messages posted to mHandler; the handler in Create acts on MSG_STARTPLAYOUT
	 * and MSG_RESTARTSEND, using arg1 as the channel id.
	 */
	final int MSG_STARTPLAYOUT = 4015;
	public final int MSG_RESTARTSEND = 4016;
	final int MSG_UNMUTEPROCESS = 4017;

	/**
	 * Stays null until Create succeeds, so sendHandleMessage posts nothing before then.
	 */
	private Handler mHandler = null;
	private int m_iOldVol;

	// Load the native voice engine wrapper and initialize it
	static {
		Log.d(DEBUG_TAG, "Loading GIPSVEAndroidJavaWrapper...");
		System.loadLibrary("GIPSVEAndroidJavaWrapper");
		Log.d(DEBUG_TAG, "Calling native init...");
		// A RuntimeException thrown from a static initializer fails class initialization, so
		// nothing in this class can be used if the native init fails.
		if (!NativeInit()) {
			Log.e(DEBUG_TAG, "Native init failed");
			throw new RuntimeException("Native init failed");
		}
		Log.d(DEBUG_TAG, "Native init successful");
	}
//--------------------------------------------------------------------------------------------
    private native static boolean NativeInit();
    /**
     * Each int-returning native call below reports 0 for success; the callers treat any other
     * value as failure, apart from Destroy, which checks only for -1.
     */
    private native int GIPSVE_Initialize(Context clsContext, int iFlag1, int iFlag2, int iFlag3, String strAuthKey, boolean bFlag);
    private native int GIPSVE_Final();
    private native int GIPSVE_OpenChannel(int iRtpPort);
    private native int GIPSVE_CloseChannel(int iChannel);
    private native int GIPSVE_SetVADStatus(int iChannel, boolean bEnable, int iMode, boolean bDisableDtx);
    private native int GIPSVE_StartSend(int iChannel, String strDestIp, int iDestPort, int iCodec);
    private native int GIPSVE_StopSend(int iChannel);
    private native int GIPSVE_StartPlayout(int iChannel);
    private native int GIPSVE_StopPlayout(int iChannel);
    private native int GIPSVE_StartRecordingMicrophone(String strFileName);
    private native int GIPSVE_StopRecordingMicrophone();
    private native int GIPSVE_StartRecordingPlayout(int iChannel, String strFileName);
    private native int GIPSVE_StopRecordingPlayout(int iChannel);
    private native int GIPSVE_SendDtmf(int iChannel, String strDtmf, boolean bOutBand);
    private native int GIPSVE_SetOnHoldStatus(int iChannel, boolean bEnable);
    private native boolean GIPSVE_GetOnHoldStatus(int iChannel);
    private native int GIPSVE_SetConferenceStatus(int iChannel, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel);
    private native int GIPSVE_EnableSRTPSend(int iChannel, String strKey);
    private native int GIPSVE_DisableSRTPSend(int iChannel);
    private native int GIPSVE_EnableSRTPReceive(int iChannel, String strKey);
    private native int GIPSVE_DisableSRTPReceive(int iChannel);
    private native int GIPSVE_EnableAriaSend(int iChannel, String strKey);
    private native int GIPSVE_EnableAriaReceive(int iChannel, String strKey);
    private native int GIPSVE_SetSendCNPayloadType(int iChannel, int iPayloadType, int iFrequency);
    private native int GIPSVE_SetNetEQPlayoutMode(int iChannel, int iMode);
    private native int GIPSVE_SetNetEQBGNMode(int iChannel, int iMode);
//--------------------------------------------------------------------------------------------
    public CGipsFactory() {
		// Java arrays start as false, 0 and null, so a new channel reads as closed, not sending,
		// with no keys and no stored destination until Open and StartSend fill them.
		this.m_bInit = false;
		this.m_bVad = false;
		this.m_iVadMode = 0;
		this.m_bVadDisableDtx = false;
		this.m_bEnableSRTPSend = new boolean[2];
		this.m_bEnableSRTPRecv = new boolean[2];
		this.m_bEnableSend = new boolean[2];
		this.m_bChannelOpened = new boolean[2];
	
		this.m_strDestIP = new String[2];
		this.m_iDestPort = new int[2];
		this.m_iCodec = new int[2];
		this.m_iOldVol = 0;
    }

    /**
     * Returns true once the engine is initialized and the Handler exists, and false when
     * GIPSVE_Initialize returns a nonzero code; in that case m_bInit stays false and no Handler is
     * created.
     */
    public boolean Create(Context clsContext){
    	Log.v(DEBUG_TAG, "-->Created GIPS VE()");
		int intReturnValue;
		try{				
			// Shuts down any engine left from an earlier Create before initializing again; an
			// exception here is only logged and does not stop initialization.
			GIPSVE_Final();							
		} catch(Exception gipv_fe){
			Log.e("CGipsFactory", "Exception == " + gipv_fe.toString());
		} 

		String strAuthKey = "====YUtFWRAAAAADBtPPyHQSQAJBFQRvNRKCBQSFJ8zqi3PlvBGQWGGPt6FpUEYHIJJLKcTBIDvcWZIuiHQvh45iTKBWDRNXQVEgACq8YQ6aBu/W74z0M0atojN1ZXV39MYPTgCQyjCSeUeD07e3v9zAYemNuFIlyLflEJ3MHz8LnLaK/4Y6MKrvtqzCaTI/ENyFRBeco1kVs0YJXortZGGKDTvDfPWSRrVpEUH8YD3lxZ8lKfpCf3TVWiOtJG+YOJfnDDfFVk3aR5GIeb78tQMY99LrkyDU9fzodu02Odwtko41qJ517Qg8ae3FhcukwGJhTByOCMmz0ULJ3jnV37rJJrVh=8W0v";		
		
		Log.i(DEBUG_TAG, "GIPSVE_Initialize = " + clsContext);
		try{				
			intReturnValue = GIPSVE_Initialize(clsContext, 0, 0, 0, strAuthKey, false);
			if(intReturnValue != 0)	{	
				Log.e(DEBUG_TAG, "GIPS init error");
				return false;
			}	
		} catch(Exception gipv_e){
			Log.e("CGipsFactory", "GIPSVE_Initialize Exception == " + gipv_e.toString());
		} 		    	
    	Log.v(DEBUG_TAG, "<--Created GIPS VE()");

		// Setting this flag is what lets Open create channels.
		this.m_bInit = true;

		// The no-argument Handler binds to the Looper of the thread calling Create, so delayed
		// retries run on that thread and Create needs a thread with a Looper.
		mHandler = new Handler() {
		   @Override
		   public void handleMessage(Message msg) {
			   Log.v(DEBUG_TAG, "handleMessage() msg.what=" + msg.what + ", msg.arg1=" + msg.arg1);
			   switch(msg.what) {

				// Calls the native playout start directly, skipping the Java wrapper and its
				// logging.
				case  MSG_STARTPLAYOUT: 
				{
					Log.v(DEBUG_TAG, "Prinelio_Debug StartPlayout 2");
					GIPSVE_StartPlayout(msg.arg1);
				}
					break;
				case MSG_RESTARTSEND: 
				{
					Log.i(DEBUG_TAG, "Prinelio_Debug MSG_RESTARTSEND ->  StartSend");
					// Retries the send with the stored destination; a failure here is only logged
					// and queues nothing further.
					StartSend(msg.arg1);
				}
					break;
				default:
					break;

			   }
		   }
		};

		return true;
	}

    /**
     * Posts a message carrying what and iData in arg1, delivered after delayMs milliseconds; it is
     * silently dropped when Create has not built the Handler.
     */
    private void sendHandleMessage(int what, long delayMs, int iData)
    {
    	if(mHandler != null) {
    		Message m = mHandler.obtainMessage();
    		m.what = what;
    		m.arg1 = iData;
    		mHandler.sendMessageDelayed(m, delayMs);
    	}
    }

    /**
     * Only a return of -1 from GIPSVE_Final counts as failure; m_bInit and mHandler are left as
     * they are, so Open still passes its init check afterwards.
     */
    public boolean Destroy(){
		int intReturnValue;
		Log.d(DEBUG_TAG, "20151219 CGipsFactory Destory()");

		try{
			intReturnValue = GIPSVE_Final();
			if(intReturnValue == -1)
			{
				Log.e(DEBUG_TAG, "sub-API CGipsFactory().Destroy() -> GIPSVE_Final() failed");
				return false;
			}
			Log.e(DEBUG_TAG, "sub-API CGipsFactory().Destroy() -> GIPSVE_Final() Success");
		}	
		catch(Exception gipfd_e) {
			Log.e("CGipsFactory", "Exception == " + gipfd_e.toString());
		} 

		return true;
	}

    /**
     * Turns off native encryption only where a flag says a key is active, then resets every
     * per-channel field. After this, StartSend(int) returns false until StartSend(IRtp, ...)
     * stores a destination again.
     */
    public void ClearVariable(int iChannel){

		if(this.m_bEnableSRTPSend[iChannel])
		{
			Log.v(DEBUG_TAG, "Prinelio_Debug ClearVariable GIPSVE_DisableSRTPSend");
			this.GIPSVE_DisableSRTPSend(iChannel);
		}
		if(this.m_bEnableSRTPRecv[iChannel])
		{
			Log.v(DEBUG_TAG, "Prinelio_Debug ClearVariable GIPSVE_DisableSRTPReceive");
			this.GIPSVE_DisableSRTPReceive(iChannel);
		}
		// The flags are reset even when the native disable fails, because its result is not
		// checked.
		this.m_bEnableSRTPSend[iChannel] = false;		
		this.m_bEnableSRTPRecv[iChannel] = false;
		System.out.println("vavenda 4 m_bEnableSRTPSend = false");
		System.out.println("vavenda 4 m_bEnableSRTPRecv = false");
		this.m_strDestIP[iChannel] = null;
		this.m_iDestPort[iChannel] = 0;
		this.m_iCodec[iChannel] = 0;
		this.m_bChannelOpened[iChannel] = false;
		this.m_bEnableSend[iChannel] = false; 	

		Log.v(DEBUG_TAG, "ClearVariable(" + iChannel + ") m_bChannelOpened[]" + this.m_bChannelOpened[iChannel]);
		
	}

    /**
     * Only iRtpPort[0] is used as the local RTP port. A negative id from the native open yields
     * null and leaves no Java state behind.
     */
    @Override
    public IRtp Open(int[] iRtpPort){
    	IRtp clsRtp;

		if (this.m_bInit == false) {
			return null;
		}

		clsRtp = new CGipsChannel();
		if (clsRtp == null) {
			return null;
		}

		CGipsChannel clsChannel = (CGipsChannel) clsRtp;
		clsChannel.m_iChannelId = (int)this.GIPSVE_OpenChannel(iRtpPort[0]);
		
		if (clsChannel.m_iChannelId < 0){
			clsRtp = null;
			return null;
		}

		Log.i(DEBUG_TAG, "channel(" + clsChannel.m_iChannelId + ") is opened. port=" + iRtpPort[0]);
		
		// ClearVariable sets m_bChannelOpened to false, so the opened flag has to be set after it,
		// not before.
		this.ClearVariable(clsChannel.m_iChannelId);  		
		this.Set_GIPSVEParam(clsChannel.m_iChannelId);
		Log.v(DEBUG_TAG, "Set_GIPSVEParam");		
		
 		this.m_bChannelOpened[clsChannel.m_iChannelId] = true;	
 		Log.v(DEBUG_TAG, "m_fVolumeScaling=" + AppSettings.m_fVolumeScaling + ",m_bChannelOpened[]=" + this.m_bChannelOpened[clsChannel.m_iChannelId]);

 		return clsRtp;
 	}


    /**
     * Pushes the audio settings from AppSettings to the engine. Speaker volume, noise suppression,
     * gain control, echo control and AECM mode apply to the whole engine; VAD and output volume
     * scaling apply only to iChannel. Each failure is only logged and the remaining settings are
     * still applied.
     */
    public void Set_GIPSVEParam(int iChannel){  
    	GIPSVE_SetSpeakerVolume(AppSettings.getEarGain());
    	Log.v(DEBUG_TAG, "GIPSVE_SetSpeakerVolume(" + AppSettings.getEarGain() + ")");
    	
		if(this.GIPSVE_SetVADStatus(iChannel, 
				AppSettings.m_bVadEnable, AppSettings.m_iVadMode, AppSettings.m_bVadDisableDtx) != 0){
			Log.e(DEBUG_TAG, "GIPSVE_SetVADStatus error");
		}
		if(this.GIPSVE_SetNSStatus(
				/*m_bNsEnable*/AppSettings.m_bNsEnable, /*m_iNsMode*/AppSettings.m_iNsMode) != 0){
			Log.e(DEBUG_TAG, "GIPSVE_SetNSStatus error");
		}

		if(this.GIPSVE_SetAGCStatus(
				/*m_bAgcEnable*/AppSettings.m_bAgcEnable, /*m_iAgcMode*/AppSettings.m_iAgcMode) != 0){
			Log.e(DEBUG_TAG, "GIPSVE_SetAGCStatus error");
		}
		if(this.GIPSVE_SetECStatus(
				/*m_bEcEnable*/AppSettings.m_bEcEnable, 
				/*m_iEcMode*/AppSettings.m_iEcMode, 
				/*m_iEcAesMode*/AppSettings.m_iEcAesMode, 
				/*m_iEcAesAttn*/AppSettings.m_iEcAesAttn) != 0){
			Log.e(DEBUG_TAG, "GIPSVE_SetECStatus error");
		}

		Log.e(DEBUG_TAG, "GIPSVE_SetAECMMode = " + AppSettings.m_iAECMMode);
				
		if(this.GIPSVE_SetAECMMode(
				/*m_iAECMMode*/AppSettings.m_iAECMMode, 
				/*m_bCNGEnable*/AppSettings.m_bCNGEnable) != 0){
			Log.e(DEBUG_TAG, "GIPSVE_SetAECMMode error");
		}

		// Set output channel volume scaling
		this.GIPSVE_SetChannelOutputVolumeScaling(iChannel, AppSettings.m_fVolumeScaling);

    }

	@Override
	public void SetSpeakerVolume(int nVolume){
		this.GIPSVE_SetSpeakerVolume(nVolume);
	}

	@Override
	public int GetSpeakerVolume(){
		return this.GIPSVE_GetSpeakerVolume();
	}

	/**
	 * Java state is cleared only when the native close returns 0; otherwise the stored destination
	 * and flags stay as they were and false is returned.
	 */
	@Override
	public boolean Close(IRtp clsRtp){
		Log.v(DEBUG_TAG, "GIPS GetSpeakerVolume() = " + this.GIPSVE_GetSpeakerVolume());

		if (clsRtp == null){
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;
		Log.i(DEBUG_TAG, "Close(" + clsChannel.m_iChannelId + ")");
		if (this.GIPSVE_CloseChannel(clsChannel.m_iChannelId) == 0){
			this.ClearVariable(clsChannel.m_iChannelId);
			return true;
		}
		else{
			Log.e(DEBUG_TAG, "Close(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		return false;
	}


	/**
	 * Muting stops sending and clears the send flag whatever the native stop returns. Unmuting
	 * resends through StartSend(int) to the stored destination. Either way the result is true,
	 * even when nothing is stored and no send starts.
	 */
	public boolean MuteSend( int iChannel, boolean bEnable ) {
	
		Log.e(DEBUG_TAG, "Prinelio_Debug MuteSend bEnable = " + bEnable);

		if(bEnable)
		{
			Log.i(DEBUG_TAG, "Prinelio_Debug MuteSend GIPSVE_StopSend");
			this.GIPSVE_StopSend( iChannel );
			this.m_bEnableSend[iChannel] = false;
		} else 
		{
			Log.i(DEBUG_TAG, "Prinelio_Debug MuteSend StartSend((iChannel)");
			this.StartSend( iChannel );
		}
		return true;
	}


	/**
	 * Mutes or unmutes the channel's input in the engine without stopping the RTP stream. If the
	 * engine already reports the requested state, nothing is called and false is returned;
	 * otherwise true only when GIPSVE_SetInputMute returns 0.
	 */
	public boolean MuteSend2( int iChannel, boolean bEnable ){
		
		boolean bResult = false;
		Log.e(DEBUG_TAG, "Prinelio_Debug MuteSend2 bEnable = " + bEnable);
		boolean abTemp = this.GIPSVE_GetInputMute(iChannel);
		if (abTemp == bEnable) {
			Log.e(DEBUG_TAG, "Cannot process GetInputMute(" + iChannel + ")");
		} else {
			if (this.GIPSVE_SetInputMute(iChannel, bEnable) == 0) {
				bResult = true;
				Log.e(DEBUG_TAG, "SetInputMute ok");
			}
			else {
				Log.e(DEBUG_TAG, "SetInputMute(" + iChannel + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		}
		
		return bResult;
	}

	/**
	 * On success m_bEnableSend is set for the channel. On failure a MSG_RESTARTSEND is queued
	 * AppSettings.m_iRestartSendTime milliseconds later, and false is returned at once. For
	 * example, with a time of 1000 the retry runs one second later on the Handler's thread.
	 */
	@Override
	public boolean StartSend(IRtp clsRtp, String strDestIp, int iDestPort, int iCodec){
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;
		Log.i(DEBUG_TAG, "Prinelio_Debug StartSend(Rtp) -> GIPSVE_StartSend");		
			
		Log.i(DEBUG_TAG, "20151113 iChannel 0 = " + clsChannel.m_iChannelId
				+ ", DestIP = " + strDestIp
				+ ", iDestPort = " + iDestPort
				+ ", iCodec = " + iCodec);

		// The destination, port and codec are stored first, so a retry after a failure and a later
		// unmute send to the destination asked for last.
		this.m_strDestIP[clsChannel.m_iChannelId] = strDestIp;
		this.m_iDestPort[clsChannel.m_iChannelId] = iDestPort;
		this.m_iCodec[clsChannel.m_iChannelId] = iCodec;
		if (this.GIPSVE_StartSend(clsChannel.m_iChannelId, strDestIp, iDestPort, iCodec) == 0){

			Log.i(DEBUG_TAG, "SDP prinelio StartSend(" + clsChannel.m_iChannelId + "," + strDestIp + "," + iDestPort + "," + iCodec + ")");

			this.m_bEnableSend[clsChannel.m_iChannelId] = true;

			bResult = true;
								
		}
		else{

			// A single retry is queued per failure; StartSend(int) does not queue another when it
			// fails.
			Log.e(DEBUG_TAG, "SDP prinelio StartSend(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");

			// Retry sending on this channel after a delay
			this.sendHandleMessage(MSG_RESTARTSEND, AppSettings.m_iRestartSendTime, clsChannel.m_iChannelId);
		}            

		return bResult;
	}


	/**
	 * The send flag is cleared only when the native stop returns 0; any active send key is left in
	 * place.
	 */
	@Override
	public boolean StopSend(IRtp clsRtp){

		boolean bResult = false;

		if (clsRtp != null){
			CGipsChannel clsChannel = (CGipsChannel) clsRtp;			
			Log.i(DEBUG_TAG, "Prinelio_Debug StopSend(Rtp) -> GIPSVE_StopSend");
			if(this.GIPSVE_StopSend(clsChannel.m_iChannelId) == 0)
			{				
				Log.i(DEBUG_TAG, "Prinelio_Debug StopSend(Rtp) -> GIPSVE_DisableSRTPSend");
				this.m_bEnableSend[clsChannel.m_iChannelId] = false;
				bResult = true;
			}
			else{
				Log.e(DEBUG_TAG, "prinelio Rtp StopSend(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		}
		return bResult;
	}

	/**
	 * This overload resends to the destination stored by the last StartSend(IRtp, ...).
	 * It does nothing and returns false while none is stored, for example right after Open or
	 * Close.
	 */
	public boolean StartSend(int iChannel)
	{
		// The codec reused here is the stored one, so a retry or unmute keeps the codec chosen by
		// the last StartSend(IRtp, ...).
		boolean bResult = false;
		Log.i(DEBUG_TAG, "StartSend StartSend(" + iChannel + ")");

		if(this.m_strDestIP[iChannel] != null )
		{			
			Log.i(DEBUG_TAG, "Prinelio_Debug StartSend((iChannel) ->  GIPSVE_StartSend");
			Log.i(DEBUG_TAG, "20151113 clsChannel 1 = " + iChannel
					+ ", m_strDestIP = " + m_strDestIP[iChannel]
					+ ", m_iDestPort = " + m_iDestPort[iChannel]);
					
			
			if (this.GIPSVE_StartSend(iChannel, this.m_strDestIP[iChannel], 
					m_iDestPort[iChannel], this.m_iCodec[iChannel]) == 0)
			{
				Log.i(DEBUG_TAG, "StartSend StartSend(" + iChannel + ","			
				+ m_strDestIP[iChannel] + "," + m_iDestPort[iChannel] + "," + this.m_iCodec[iChannel] + ")");	

				this.m_bEnableSend[iChannel] = true;
				bResult = true;
			}
			else {
				Log.e(DEBUG_TAG, "StartSend StartSend(" + iChannel + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		}

		return bResult;
	}

	/**
	 * Same as StopSend(IRtp) but takes the raw channel id, as MuteSend and other id-based callers
	 * hold.
	 */
	public boolean StopSend(int iChannel){
		boolean bResult = false;

		Log.i(DEBUG_TAG, "prinelio Channel StopSend(" + iChannel + ")");
	
		Log.i(DEBUG_TAG, "Prinelio_Debug StopSend(iChannel) -> GIPSVE_StopSend");		
						
		if(this.GIPSVE_StopSend(iChannel) == 0)
		{		
				Log.i(DEBUG_TAG, "Prinelio_Debug StopSend(iChannel) -> GIPSVE_DisableSRTPSend");

				this.m_bEnableSend[iChannel] = false;	

				bResult = true;
		}			
		else{
			Log.e(DEBUG_TAG, "prinelio Channel StopSend(" + iChannel + ") error(" + this.GIPSVE_GetLastError() + ")");

		}
  		
		
		return bResult;
	}

	/**
	 * Starts receiving and playing audio on the channel; the receive-key flag is only logged, not
	 * checked.
	 */
	@Override
	public boolean StartPlayout(IRtp clsRtp){

		CGipsChannel clsChannel;

		if (clsRtp == null) {
			return false;
		}
		clsChannel = (CGipsChannel) clsRtp;

		Log.i(DEBUG_TAG, "prinelio 2 Playout StartPlayout(" + clsChannel.m_iChannelId + ") m_bEnableSRTPRecv[" + clsChannel.m_iChannelId + "]=" + m_bEnableSRTPRecv[clsChannel.m_iChannelId]);

		if (this.GIPSVE_StartPlayout(clsChannel.m_iChannelId) == 0){
			return true;
		}
		else{
			Log.e(DEBUG_TAG, "Playout StartPlayout(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}

		return false;
	}

	public boolean StartPlayout(int iChannel)
	{
		boolean bResult = false;

		Log.i(DEBUG_TAG, "prinelio 1 Playout StartPlayout(" + iChannel + ") m_bEnableSRTPRecv[" + iChannel + "]=" + m_bEnableSRTPRecv[iChannel]);

		Log.v(DEBUG_TAG, "Prinelio_Debug StartPlayout4");
		if(this.GIPSVE_StartPlayout(iChannel) == 0)	
		{	
			bResult = true;	
		}
		else{
			Log.e(DEBUG_TAG, "prinelio 1 Playout StartPlayout(" + iChannel + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		return bResult;
	}

	/**
	 * Stops playout only; unlike StopPlayout(int) it leaves any receive key active.
	 */
	@Override
	public boolean StopPlayout(IRtp clsRtp){
		CGipsChannel clsChannel;

		if (clsRtp != null) {
			clsChannel = (CGipsChannel) clsRtp;
		}
		else {
			return false;
		}

			int iChannel = clsChannel.m_iChannelId;
			Log.i(DEBUG_TAG, "prinelio Rtp StopPlayout(" + iChannel + ")");
			
			Log.i(DEBUG_TAG, "Prinelio_Debug StopPlayout3");
			if(this.GIPSVE_StopPlayout(iChannel) == 0)	
			{
				return true;
			}
			else
			{
				Log.e(DEBUG_TAG, "prinelio Rtp StopPlayout(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		return false;
	}


	/**
	 * Turns off an active receive key before stopping playout. The flag is cleared even if that
	 * disable fails, so a later ClearVariable will not try again.
	 */
	public boolean StopPlayout(int iChannel){

		boolean bResult = false;

		Log.i(DEBUG_TAG, "prinelio StopPlayout(" + iChannel + ")");

			if(this.m_bEnableSRTPRecv[iChannel])
			{
				this.GIPSVE_DisableSRTPReceive(iChannel);
				this.m_bEnableSRTPRecv[iChannel] = false;
				System.out.println("vavenda 5 m_bEnableSRTPRecv = false");
			}

			Log.i(DEBUG_TAG, "Prinelio_Debug StopPlayout4");
			if(this.GIPSVE_StopPlayout(iChannel) == 0)	
			{
				bResult = true;
			}
			else{
				Log.e(DEBUG_TAG, "prinelio StopPlayout(" + iChannel + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		return bResult;
	}

	
    /**
     * Returns the native result code as-is, 0 for success.
     */
    public int SetLoudspeakerStatus(boolean bEnable){
		return this.GIPSVE_SetLoudspeakerStatus(bEnable);

	}


	/**
	 * bOutBand is passed through to the engine with the digit string; the result is true only when
	 * the native call returns 0.
	 */
	@Override
	public boolean SendDtmf(IRtp clsRtp, String strDtmf, boolean bOutBand){
		CGipsChannel clsChannel;

		if (clsRtp != null) {
			clsChannel = (CGipsChannel) clsRtp;
		}
		else {
			return false;
		}

		Log.i(DEBUG_TAG, "SendDtmf(" + clsChannel.m_iChannelId + ") (" + strDtmf + ")");
		if (this.GIPSVE_SendDtmf(clsChannel.m_iChannelId, strDtmf, bOutBand) == 0){
			return true;
		}
		else{
			Log.e(DEBUG_TAG, "SendDtmf(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		return false;
	}

	/**
	 * Overrides, for one channel, the VAD settings that Set_GIPSVEParam applied from AppSettings
	 * when the channel was opened.
	 */
	@Override
	public boolean SetVADStatus(IRtp clsRtp, boolean bEnable, int iMode, boolean bDisableDTX){
		CGipsChannel clsChannel;

		if (clsRtp != null) {
			clsChannel = (CGipsChannel) clsRtp;
		}
		else {
			return false;
		}

		Log.i(DEBUG_TAG, "SetVADStatus(" + clsChannel.m_iChannelId + ")");
		if (this.GIPSVE_SetVADStatus(clsChannel.m_iChannelId, bEnable, iMode, bDisableDTX) == 0){
			return true;
		}
		else{
			Log.e(DEBUG_TAG, "SetVADStatus(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		return false;
	}

	@Override
	public boolean SetConferenceStatus(IRtp clsRtp, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel){
		CGipsChannel clsChannel;

		if (clsRtp != null) {
			clsChannel = (CGipsChannel) clsRtp;
		}
		else {
			return false;
		}

		Log.i(DEBUG_TAG, "SetConferenceStatus(" + clsChannel.m_iChannelId + ")");

		if (this.GIPSVE_SetConferenceStatus(clsChannel.m_iChannelId, bEnable, bIncludeCSRCs, bIncludeVoiceLevel) == 0){
			Log.v(DEBUG_TAG, "ConferenceStatus enabled. iChannelId=" + clsChannel.m_iChannelId);
			return true;
		}
		else{
			Log.e(DEBUG_TAG, "SetConferenceStatus(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}

		return false;

	}


	/**
	 * The new key is applied without disabling an earlier one first, unlike EnableSRTPReceive. On
	 * success the flag makes ClearVariable disable it when the channel is cleared.
	 */
	@Override
	public boolean EnableSRTPSend(IRtp clsRtp, String strKey)	{
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;
			
		Log.v(DEBUG_TAG, "Prinelio_Debug EnableSRTPSend(Rtp) GIPSVE_EnableSRTPSend");				
					
		if (this.GIPSVE_EnableSRTPSend(clsChannel.m_iChannelId, strKey) == 0){
			Log.i(DEBUG_TAG, "EnableSRTPSend(" + clsChannel.m_iChannelId + ")");
			this.m_bEnableSRTPSend[clsChannel.m_iChannelId] = true;				
			bResult = this.m_bEnableSRTPSend[clsChannel.m_iChannelId];
		}
		else{
			Log.e(DEBUG_TAG, "EnableSRTPSend(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}

		return bResult;
	}


	@Override
	public boolean DisalbeSRTPSend(IRtp clsRtp)
	{
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;

		Log.v(DEBUG_TAG, "Prinelio_Debug DisalbeSRTPSend(Rtp) GIPSVE_DisableSRTPSend");						
					
		// Clearing the flag on success keeps ClearVariable from disabling the key again.
		if (this.GIPSVE_DisableSRTPSend(clsChannel.m_iChannelId) == 0){
			Log.i(DEBUG_TAG, "DisalbeSRTPSend(" + clsChannel.m_iChannelId + ")");
			
			this.m_bEnableSRTPSend[clsChannel.m_iChannelId] = false;
			System.out.println("vavenda 4 m_bEnableSRTPSend = false");
			bResult = this.m_bEnableSRTPSend[clsChannel.m_iChannelId];
		}
		else{
			Log.e(DEBUG_TAG, "DisalbeSRTPSend(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		
		return bResult;
	}


	/**
	 * If the earlier key cannot be disabled, its flag stays set and the new key is still
	 * attempted.
	 */
	@Override
	public boolean EnableSRTPReceive(IRtp clsRtp, String strKey){
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;

		// Disable an active receive key before setting the new one
		if(this.m_bEnableSRTPRecv[clsChannel.m_iChannelId])
		{
			
			if (this.GIPSVE_DisableSRTPReceive(clsChannel.m_iChannelId) == 0){
				this.m_bEnableSRTPRecv[clsChannel.m_iChannelId] = false;
				System.out.println("vavenda 1 m_bEnableSRTPRecv = false");
			}
			
		}
				
		if (this.GIPSVE_EnableSRTPReceive(clsChannel.m_iChannelId, strKey) == 0){
			Log.i(DEBUG_TAG, "EnableSRTPReceive(" + clsChannel.m_iChannelId + ")");
			this.m_bEnableSRTPRecv[clsChannel.m_iChannelId] = true;
			System.out.println("vavenda 1 m_bEnableSRTPRecv = true");
			bResult = this.m_bEnableSRTPRecv[clsChannel.m_iChannelId];				
						
		}
		else{
			Log.e(DEBUG_TAG, "EnableSRTPReceive(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}

		return bResult;
	}

	@Override
	public boolean DisalbeSRTPReceive(IRtp clsRtp){
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;

			// Clearing the flag on success keeps StopPlayout and ClearVariable from disabling the
			// receive key again.
			if (this.GIPSVE_DisableSRTPReceive(clsChannel.m_iChannelId) == 0){
				Log.i(DEBUG_TAG, "Prinelio_Deboug DisalbeSRTPReceive(" + clsChannel.m_iChannelId + ")");
				
				this.m_bEnableSRTPRecv[clsChannel.m_iChannelId] = false;
				System.out.println("vavenda 2 m_bEnableSRTPRecv = false");
				bResult = this.m_bEnableSRTPRecv[clsChannel.m_iChannelId];
						
			}
			else{
				Log.e(DEBUG_TAG, "DisalbeSRTPReceive(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		return bResult;
	}


	/**
	 * The ARIA key shares m_bEnableSRTPSend with SRTP, so the later cleanup calls
	 * GIPSVE_DisableSRTPSend for it too.
	 */
	@Override
	public boolean EnableARIASend(IRtp clsRtp, String strKey){
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;

		Log.i(DEBUG_TAG, "EnableAriaSend(" + clsChannel.m_iChannelId + ")");
				
		{		 
			Log.v(DEBUG_TAG, "Prinelio_Debug EnableARIASend(Rtp) GIPSVE_DisableSRTPSend");	
		
			// The send key is disabled here whether or not the flag is set, unlike the flag check
			// in EnableARIAReceive.
			if (this.GIPSVE_DisableSRTPSend(clsChannel.m_iChannelId) == 0){
				this.m_bEnableSRTPSend[clsChannel.m_iChannelId] = false;
				System.out.println("vavenda 1 m_bEnableSRTPSend = false");
			}		
		}

		Log.v(DEBUG_TAG, "Prinelio_Debug EnableARIASend(Rtp) GIPSVE_EnableAriaSend");					
		if (this.GIPSVE_EnableAriaSend(clsChannel.m_iChannelId, strKey) == 0){
			Log.i(DEBUG_TAG, "EnableAriaSend(" + clsChannel.m_iChannelId + ")");
			
			this.m_bEnableSRTPSend[clsChannel.m_iChannelId] = true;
			System.out.println("vavenda 2 m_bEnableSRTPSend = true");
			bResult = this.m_bEnableSRTPSend[clsChannel.m_iChannelId];

						
		}
		else{
			Log.e(DEBUG_TAG, "EnableAriaSend(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		
		return bResult;
	}


	/**
	 * The ARIA receive key shares m_bEnableSRTPRecv with SRTP, so StopPlayout and ClearVariable
	 * turn it off with GIPSVE_DisableSRTPReceive.
	 */
	@Override
	public boolean EnableARIAReceive(IRtp clsRtp, String strKey){
		boolean bResult = false;

		if (clsRtp == null) {
			return false;
		}
		CGipsChannel clsChannel = (CGipsChannel) clsRtp;

			if(this.m_bEnableSRTPRecv[clsChannel.m_iChannelId])
			{
				if (this.GIPSVE_DisableSRTPReceive(clsChannel.m_iChannelId) == 0)
				{
					this.m_bEnableSRTPRecv[clsChannel.m_iChannelId] = false;
					System.out.println("vavenda 3 m_bEnableSRTPRecv = false");
				}
						
			}

		if (this.GIPSVE_EnableAriaReceive(clsChannel.m_iChannelId, strKey) == 0)
		{						
			Log.i(DEBUG_TAG, "EnableAriaReceive(" + clsChannel.m_iChannelId + ")");
			this.m_bEnableSRTPRecv[clsChannel.m_iChannelId] = true;	
			System.out.println("vavenda 3 m_bEnableSRTPRecv = true");

			bResult = this.m_bEnableSRTPRecv[clsChannel.m_iChannelId];
					
		}
		else{
			Log.e(DEBUG_TAG, "EnableAriaReceive(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
		}

		return bResult;
	}

	/**
	 * Starts the playout file first and the microphone file only if that works. If the microphone
	 * start fails, the playout recording is stopped again, so true means both are running and
	 * false means neither was left started by this call.
	 */
	public boolean StartRecording(IRtp clsRtp, String strPlayoutFileName, String strMicrophoneFileName){
		CGipsChannel clsChannel;
		boolean bResult = false;

		if (clsRtp != null)
		{
			clsChannel = (CGipsChannel) clsRtp;
		}
		else
		{
			return false;
		}

		Log.v(DEBUG_TAG, "StartRecording(" + clsChannel.m_iChannelId + ")");
		if (this.GIPSVE_StartRecordingPlayout(clsChannel.m_iChannelId, strPlayoutFileName) != 0) 
		{
			Log.e(DEBUG_TAG, "StartRecordingPlayout(" + clsChannel.m_iChannelId + ", " + strPlayoutFileName + ") error(" + this.GIPSVE_GetLastError() + ")");
		}
		else if (this.GIPSVE_StartRecordingMicrophone(strMicrophoneFileName) != 0)
		{
			Log.e(DEBUG_TAG, "StartRecordingMicrophone(" + strMicrophoneFileName + ") error(" + this.GIPSVE_GetLastError() + ")");
			if (this.GIPSVE_StopRecordingPlayout(clsChannel.m_iChannelId) != 0)
			{
				Log.e(DEBUG_TAG, "StopRecordingPlayout(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		}
		else
		{
			bResult = true;
		}

		return bResult;
	}

	/**
	 * Tries to stop both recordings even if the first stop fails. Errors are only logged, so any
	 * non-null clsRtp gives true.
	 */
	public boolean StopRecording(IRtp clsRtp)
	{
		CGipsChannel clsChannel;
		boolean bResult = false;

		if (clsRtp != null)
		{
			clsChannel = (CGipsChannel) clsRtp;
		}
		else
		{
			return false;
		}

		if (this.GIPSVE_StopRecordingPlayout(clsChannel.m_iChannelId) != 0)
			{
				Log.e(DEBUG_TAG, "StopRecordingPlayout(" + clsChannel.m_iChannelId + ") error(" + this.GIPSVE_GetLastError() + ")");
			}
		if (this.GIPSVE_StopRecordingMicrophone() != 0)
		{
				Log.e(DEBUG_TAG, "StopRecordingMicrophone error(" + this.GIPSVE_GetLastError() + ")");
		}

		bResult = true;

		return bResult;
	}


	/**
	 * Does nothing and always returns false; callers that need a new destination have to go
	 * through StartSend(IRtp, ...).
	 */
	@Override
	public boolean SetRemoteIP(IRtp clsRtp, String strDestIp, int iDestPort, int iCodec)
	{
		return false;
	}


	/**
	 * Sets the flag without any native call. It only changes whether ClearVariable later calls
	 * GIPSVE_DisableSRTPSend.
	 */
	public void SetSrtpSendMode(int iChannel, boolean bMode){


		this.m_bEnableSRTPSend[iChannel] = bMode;	
		System.out.println("vavenda 444444 SetSrtpSendMode clsSetup.m_bEnableSRTPSend " + m_bEnableSRTPSend[iChannel]);

	}

	/**
	 * Sets the flag without any native call. It only changes whether StopPlayout, ClearVariable
	 * and the receive-key setters call GIPSVE_DisableSRTPReceive.
	 */
	public void SetSrtpRecvMode(int iChannel, boolean bMode){

		this.m_bEnableSRTPRecv[iChannel]  = bMode;				
		System.out.println("vavenda 333333 SetSrtpRecvMode clsSetup.m_bEnableSRTPRecv " + m_bEnableSRTPRecv[iChannel]);

	}

	/**
	 * Returns the native channel id stored by Open, or -1 for a null handle.
	 */
	@Override
	public int GetRtpChannel(IRtp clsRtp)
	{
		CGipsChannel clsChannel = null;

		if (clsRtp != null)
		{
			clsChannel = (CGipsChannel) clsRtp;
		}
		else
		{
			return -1;
		}

		return clsChannel.m_iChannelId;

	}


	@Override
	public void Logging(String strLogData){
		Log.d(DEBUG_TAG, strLogData);
	}


	// ----------------------------------------------------------------------------------------------------
	public native boolean GIPSVE_GetInputMute(int iChannel);
	/**
	 * Read right after a failed native call to put the engine's error code in the log.
	 */
	public native int GIPSVE_GetLastError();
   
	public native int GIPSVE_GetSpeakerVolume();
	public native int GIPSVE_SetSpeakerVolume(int nVolume);
	public native int GIPSVE_GetMicVolume();
	public native int GIPSVE_SetMicVolume(int iVolume);

	public native int GIPSVE_ResetAudioDevice();
	/**
	 * Scales the channel's output level; Set_GIPSVEParam calls it with
	 * AppSettings.m_fVolumeScaling when a channel opens.
	 */
	public native int GIPSVE_SetChannelOutputVolumeScaling(int iChannel, float fScale);
	public native int GIPSVE_SetLoudspeakerStatus(boolean bEnable);
	public native String GIPSVE_GetRTCPStatistics(int iChannel);
	public native int GIPSVE_GetRTPStatistics(int iChannel, int x,int y,int z);
	public native int GIPSVE_SetInputMute(int iChannel, boolean bEnable);
	public native int GIPSVE_SetNSStatus(boolean enable, int mode);
	public native int GIPSVE_SetAGCStatus(boolean enable, int mode);
	public native int GIPSVE_SetECStatus(boolean enable, int mode, int iAESMode, int iAESAttn);
	public native int GIPSVE_SetRxNSStatus(int iChannel, boolean enable, int mode);
	/**
	 * Called from Set_GIPSVEParam with AppSettings.m_iAECMMode and m_bCNGEnable.
	 */
	public native int GIPSVE_SetAECMMode(int i, boolean enable);

}
