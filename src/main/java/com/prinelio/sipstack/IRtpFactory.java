package com.prinelio.sipstack;

/**
 * Abstracts the RTP media engine: Open returns an IRtp handle from the given socket array. Apart
 * from Logging and the speaker-volume pair, every method takes that handle to set the remote
 * address, turn SRTP or ARIA keys on per direction, start or stop sending and playout, send DTMF,
 * or set conference and VAD modes. Close releases the handle.
 */
public interface IRtpFactory {
    public void    Logging(String strLog);
    
	public int    	GetSpeakerVolume();
    public void    	SetSpeakerVolume(int iVolume);
    
    public IRtp     Open(int[] iRtpSocket);
    public boolean  Close(IRtp clsRtp);
    public boolean  SetRemoteIP(IRtp clsRtp, String strRemoteIP, int iRtpPort, int iRtcpPort);
    public int      GetRtpChannel(IRtp clsRtp);
    
    public boolean  EnableSRTPSend(IRtp clsRtp, String strKey);
    public boolean  EnableSRTPReceive(IRtp clsRtp, String strKey);
    public boolean  DisalbeSRTPSend(IRtp clsRtp);
    public boolean  DisalbeSRTPReceive(IRtp clsRtp);
    
    public boolean  EnableARIASend(IRtp clsRtp, String strKey);
    public boolean  EnableARIAReceive(IRtp clsRtp, String strKey);
    
    public boolean  StartSend(IRtp clsRtp, String strCodec, int iPayload, int iSilence);
    public boolean  StopSend(IRtp clsRtp);
    public boolean  StartPlayout(IRtp clsRtp);
    public boolean  StopPlayout(IRtp clsRtp);
    
    public boolean  SendDtmf(IRtp clsRtp, String strDTMF, boolean bAera);
    
    public boolean  SetConferenceStatus(IRtp clsRtp, boolean bConferenceMode, boolean bLocalMute, boolean bConferenceStatus);
    public boolean  SetVADStatus(IRtp clsRtp, boolean bVAD, int iMode, boolean bCNG);
}
