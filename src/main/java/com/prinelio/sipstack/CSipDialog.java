/*
 * Holds the state of one SIP call dialog and turns it into outgoing requests and media actions.
 * Incoming SDP from a response or a request goes through RecvResponse_SetRemoteSdp or
 * RecvRequest_SetRemoteSdp. These store the remote address, port, direction and SRTP key, choose
 * codecs into m_iCodec and drive the IRtp engine through the factory. The Create* methods build
 * INVITE, re-INVITE, REFER, NOTIFY and generic in-dialog requests from the shared tags, Call-ID,
 * Via branch and the two sequence counters m_iLocalSeq and m_iInfoSeq. An INVITE is normally built
 * first, because it fixes the local tag, Call-ID and branch that later requests reuse.
 */
package com.prinelio.sipstack;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sdpparser.CSdpMedia;
import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipStatusLine;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipUtility;
import com.prinelio.sipparser.CSipVia;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

class CSipDialog {
	// Sip Stack
	public CSipStack m_clsSipStack;
	// Dialog
	String  m_strLocalId;
	/**
	 * Filled from the generated From tag by the first INVITE built here, or overwritten by
	 * CreateReInviteMessage; later From headers reuse it.
	 */
	String  m_strLocalTag;
	/**
	 * User part for the Request-URI and the To header; RecvResponse_SetRemoteSdp replaces it with
	 * the user of a P-Asserted-Identity header.
	 */
	String  m_strRemoteId;
	String  m_strRemoteTag;
	/**
	 * Null until an INVITE creates or receives one; the CreateMessage without a dialog argument
	 * then falls back to the stack's Call-ID.
	 */
	String  m_strCallId;
	/**
	 * Via branch of the last INVITE built here; requests built with bNewBranch false reuse it and
	 * so share that INVITE's branch.
	 */
	String  m_strBranch;
	String  m_strDisplayName; 

	/**
	 * Codecs chosen from the last remote SDP, in offer order, padded with -1; slot 0 is the codec
	 * passed to StartSend. Holds at most ten entries.
	 */
	public int m_iCodec[] = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
	/**
	 * Base CSeq counter; every INVITE, and every request built with bIncreaseSeq, adds one to it
	 * before use.
	 */
	int m_iLocalSeq=0;
	/**
	 * Second counter starting at 1, raised by 407 retries and early-dialog INFO requests; once
	 * above 1, INVITE and BYE CSeq becomes m_iLocalSeq + m_iInfoSeq - 1.
	 */
	int m_iInfoSeq=1;
	int m_iLocalRtpPort=0;

	/**
	 * Direction written into every SDP built here; the remote SDP handlers set it to the mirror of
	 * the remote direction.
	 */
	String m_strLocalDirection="sendrecv";

	String  m_strRemoteIp;
	/**
	 * CSeq number of the last response that carried SDP; ACK requests reuse it.
	 */
	int     m_iRemoteSeq=0;
	int m_iRemoteRtpPort=0;
	String  m_strRemoteDirection;
	/**
	 * IsConnected compares it with 200, and the dialog-taking CreateMessage treats 180 and 183 as
	 * early state.
	 */
	int m_iStatusCode=0;
	int m_iNotifyCallId=-1;

	String m_strPAssertedId;

	/**
	 * Receives conference-mode queries, combined sequence updates and the restart request after an
	 * SRTP failure; each use checks it for null first.
	 */
	public ISipDialogCallBack m_clsCallBack;

	/**
	 * Media handle; while it is null the SDP handlers still update dialog state but start and stop
	 * no media.
	 */
	IRtp m_clsRtp=null;

	// Received INVITE of an incoming call (null for an outgoing one) and received REFER, kept to answer them
	CSipMessage m_clsInviteMessage;
	CSipMessage m_clsReferMessage;

	/**
	 * Key offered in outgoing SDP, created by CreateSrtpKey or supplied to CreateReInviteMessage,
	 * and used when SRTP sending is enabled.
	 */
	String m_strSrtpSendKey=null;
	String m_strSrtpRecvKey=null;
	/**
	 * Crypto suite named in the remote SDP; it also picks the cipher for the send direction.
	 */
	String m_strSrtpRecvAlgorithm;
	
	/**
	 * Results of the last SRTP disable and enable calls for each direction, as returned by the
	 * factory; IsSrtp reports true if either is set.
	 */
	boolean m_bSendSrtp=false;
	boolean m_bRecvSrtp=false;
	
	/**
	 * When set, INVITEs built by CreateInviteMessage and CreateReInviteMessage carry a
	 * service-info header with value system_conf.
	 */
	boolean m_bConference=false;
	
	public ISipServiceCallBack m_clsServiceCallBack;

	/**
	 * Thirty random bytes, a 16-byte master key followed by a 14-byte master salt, are
	 * Base64-encoded.
	 */
	static String CreateSrtpKey() {
		
		SecureRandom clsRandom;

		byte[] arrKey;
		String strEncodedKey;

		clsRandom = new SecureRandom();

		arrKey = new byte[30];
		clsRandom.nextBytes(arrKey);

		strEncodedKey = CBase64.Encode(arrKey);

		return strEncodedKey;
	}

	// Hides SRTP key material in log output
	private static String MaskKey(String strKey) {
		return (strKey == null) ? "null" : "****";
	}

	/**
	 * True only for status 200, so a dialog in 180 or 183 counts as not connected.
	 */
	boolean IsConnected() {

		if((m_iStatusCode == 200)) {
			return true;
		}

		return false;
	}

	// Working / Terminated
	public void SetCallBack(ISipDialogCallBack clsCallBackClass) {
		m_clsCallBack = clsCallBackClass;
	}

	// Recv Message
	boolean RecvResponse_SetRemoteSdp(CSipMessage   clsMessage,
			IRtpFactory clsRtpFactory,
			CSipStackSetup clsSetup) {

		// Without a factory nothing can be logged or started, so false is returned and the
		// P-Asserted-Identity step below is skipped as well.
		if(clsRtpFactory == null) {
			return false;
		}
		clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp ");

		// A message without an application/sdp body and a positive Content-Length skips all media
		// handling but still reaches the P-Asserted-Identity step and returns true.
		if((clsMessage.m_clsContentType == null) ||
				(clsMessage.m_iContentLength <= 0) ||
				!clsMessage.m_clsContentType.Equal("application", "sdp")) {

		} else {
			// A missing or unparsable body returns false before any dialog field changes.
			if(clsMessage.m_strBody == null) {
				return false;
			}

			CSdp clsSdp = new CSdp();
			if(!clsSdp.Parse(clsMessage.m_strBody)) {
				return false;
			}

			// These overwrite the previous remote values from the parsed SDP, whatever the getters
			// yield when the audio line is absent.
			m_strRemoteIp            = clsSdp.GetIp();
			m_iRemoteRtpPort         = clsSdp.GetPort("audio");
			m_strRemoteDirection     = clsSdp.GetDirection("audio");
			
			m_strSrtpRecvKey         = clsSdp.GetSrtpKey("audio");
			m_strSrtpRecvAlgorithm   = clsSdp.GetSrtpAlgorithm("audio");
			// Kept for ACK: the CreateMessage without a dialog argument builds ACK with this
			// number.
			m_iRemoteSeq             = CSipUtility.GetSeqNum(clsMessage);

			clsRtpFactory.Logging("Prinelio_Lege  m_iRemoteSeq  RecvResponse_SetRemoteSdp m_iRemoteSeq = " + m_iRemoteSeq);


			System.out.println("dev1 Check Algorithm = " + m_strSrtpRecvAlgorithm + ", Key = " + MaskKey(m_strSrtpRecvKey));

			// Single pass block; the breaks below skip to the P-Asserted-Identity handling
			do {
				// Non-audio lines and audio lines with port 0 are passed over; the first remaining
				// audio line fills m_iCodec. With no such line m_iCodec keeps its values from
				// earlier SDP.
				for(int i=0; i<clsSdp.m_clsMediaList.size(); i++) {
					CSdpMedia clsMedia = clsSdp.m_clsMediaList.get(i);
					if(!clsMedia.m_strMedia.equals("audio")) {
						continue;
					}
					if(clsMedia.m_iPort == 0) {
						continue;
					}

					// Clearing to -1 first lets the check after the scan see whether any format
					// matched.
					Arrays.fill(m_iCodec, -1);
					int iCount = 0;
					for(int j=0; j<clsMedia.m_clsFmtList.size(); j++) {
						int iCodec;
						try {
							// Non-numeric format tokens are skipped and take no slot.
							iCodec = Integer.parseInt(clsMedia.m_clsFmtList.get(j));
						} catch(NumberFormatException e) {
							continue;
						}
						if(clsSetup.m_arrAudioCodec != null) {
							for(int k=0; k<clsSetup.m_arrAudioCodec.length; k++) {
								// A format not in the local list takes no slot, so slot 0 holds
								// the first offered format that is also local.
								if((iCount < m_iCodec.length) && (iCodec == clsSetup.m_arrAudioCodec[k])) {
									System.out.println("dev1 m_iCodec = " + iCodec);
									// Example: offer 0 8 101 with local list {8, 0}: format 0
									// fills slot 0, 8 fills slot 1, 101 takes none, giving {0, 8,
									// -1, ...}. A codec listed twice locally takes two slots.
									m_iCodec[iCount++] = iCodec;
								}
							}
						} else {
							// With no local list, an offered format 0 loads the fixed list 18, 0,
							// 8, 0, 0 and ends the format scan; other formats leave the array
							// untouched.
							if(iCodec == 0) {
								m_iCodec[0] = 18;
								m_iCodec[1] = 0;
								m_iCodec[2] = 8;
								m_iCodec[3] = 0;
								m_iCodec[4] = 0;
								break;
							}
						}
					}

					// If nothing matched, the same fixed list is used, so slot 0 is never negative
					// after a usable audio line.
					if(m_iCodec[0] < 0) {
						m_iCodec[0] = 18;
						m_iCodec[1] = 0;
						m_iCodec[2] = 8;
						m_iCodec[3] = 0;
						m_iCodec[4] = 0;
					}
					// Only the first usable audio media line is taken
					break;
				}

				System.out.println("dev1 Check m_iCodec 11 = " + m_iCodec[0]);

				// SRTP setup needs both the factory and an RTP handle; without a handle the
				// direction handling below still runs but starts nothing.
				if(clsRtpFactory == null || m_clsRtp == null) {
				} else {

					// The channel index selects the per-channel SRTP flags kept in the setup
					// object.
					int iChannel = clsRtpFactory.GetRtpChannel(m_clsRtp);
					System.out.println("dev1 Check 000 = " + iChannel);
					if((m_strSrtpRecvAlgorithm != null) && (m_strSrtpRecvKey != null)) {

						System.out.println("dev1 Check 111 ");
						// An answer whose algorithm, key and port equal the values cached in the
						// setup object is taken as already configured and leaves SRTP untouched;
						// in this class only RecvRequest_SetRemoteSdp writes that cache.
						if((clsSetup.m_strSrtpRecvAlgorithm != null) &&
								(clsSetup.m_strSrtpRecvKey != null) &&
								clsSetup.m_strSrtpRecvAlgorithm.equals(m_strSrtpRecvAlgorithm) &&
								clsSetup.m_strSrtpRecvKey.equals(m_strSrtpRecvKey) &&
								(clsSetup.m_iRemoteRtpPort == m_iRemoteRtpPort)) {
							System.out.println("dev1 Check 222");
							clsRtpFactory.Logging("Prinelio_Lege 1 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));
						} else {
							System.out.println("dev1 Check 333");
							if(clsRtpFactory != null && m_clsRtp != null) {
								System.out.println("dev1 Check 444");
								// SRTP changes only when the setup enables it, and the receive
								// side is reconfigured only when the remote suite equals the
								// configured SRTP mode.
								if( clsSetup.m_bUseSrtp && (m_strSrtpRecvAlgorithm != null) ) {
									System.out.println("dev1 Check 555");
									if((m_strSrtpRecvKey != null) &&
											m_strSrtpRecvAlgorithm.equals(clsSetup.m_strSRTPMode)) {
										System.out.println("dev1 Check 666");
										// The receive side is disabled first and the returned flag
										// stored; only when that flag is false is a new key
										// installed, with the AES or ARIA call chosen by the
										// remote suite. Any other suite keeps the flag from the
										// disable call.
										clsSetup.m_bEnableSRTPRecv[iChannel] = clsRtpFactory.DisalbeSRTPReceive(m_clsRtp);
										m_bRecvSrtp = clsSetup.m_bEnableSRTPRecv[iChannel];
										if(!m_bRecvSrtp) {
											System.out.println("dev1 Check 777");
											if(m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80")) {
												System.out.println("dev1 Check 888");
												clsSetup.m_bEnableSRTPRecv[iChannel] = clsRtpFactory.EnableSRTPReceive(m_clsRtp, m_strSrtpRecvKey);
												m_bRecvSrtp = clsSetup.m_bEnableSRTPRecv[iChannel];
											} else if(m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80")) {
												System.out.println("dev1 Check 999");
												clsSetup.m_bEnableSRTPRecv[iChannel] = clsRtpFactory.EnableARIAReceive(m_clsRtp, m_strSrtpRecvKey);
												m_bRecvSrtp = clsSetup.m_bEnableSRTPRecv[iChannel];
											}
										}
									}

									// Sending needs a local key, normally set by an earlier
									// INVITE, and uses the suite the remote named rather than the
									// configured mode.
									if((m_strSrtpSendKey != null) && (m_strSrtpRecvAlgorithm != null)) {
										clsSetup.m_bEnableSRTPSend[iChannel] = clsRtpFactory.DisalbeSRTPSend(m_clsRtp);
										m_bSendSrtp = clsSetup.m_bEnableSRTPSend[iChannel];
										if(!m_bSendSrtp) {
											if(m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80")) {
												clsSetup.m_bEnableSRTPSend[iChannel] = clsRtpFactory.EnableSRTPSend(m_clsRtp, m_strSrtpSendKey);
												m_bSendSrtp = clsSetup.m_bEnableSRTPSend[iChannel];
											} else if(m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80")) {
												clsSetup.m_bEnableSRTPSend[iChannel] = clsRtpFactory.EnableARIASend(m_clsRtp, m_strSrtpSendKey);
												m_bSendSrtp = clsSetup.m_bEnableSRTPSend[iChannel];
											}
										}
									}

									clsRtpFactory.Logging("srtp m_bSendSrtp == " + m_bSendSrtp + ", m_bRecvSrtp == " + m_bRecvSrtp);
									// Anything other than both directions secured counts as
									// failure: the callback is asked to restart and false is
									// returned, skipping direction handling and the
									// P-Asserted-Identity step.
									if((!m_bSendSrtp && m_bRecvSrtp) ||
											(m_bSendSrtp && !m_bRecvSrtp) ||
											(!m_bSendSrtp && !m_bRecvSrtp) ) {
										System.out.println("srtp Failed Restore Gips Engine ");
										if(m_clsCallBack != null) {
											m_clsCallBack.restartPhoneanApp();
										}
										
										return false;
									}
								}
							}
						}
					}
				}

				// The breaks below leave the single-pass block, so exactly one direction case
				// runs.
				if(m_strRemoteDirection != null) {
					// Remote sendrecv: the local direction becomes sendrecv, and sending to the
					// remote address with codec slot 0 starts along with playout.
					if(m_strRemoteDirection.equals("sendrecv")) { 
						clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp m_strRemoteDirection sendrecv");
						if(!m_strLocalDirection.equals("sendrecv")) {
							m_strLocalDirection = "sendrecv";
						}                

						if(clsRtpFactory != null && m_clsRtp != null) {
							clsRtpFactory.Logging("20151113 RemoteIP = " + m_strRemoteIp + ", RemoteRtpPort = " + m_iRemoteRtpPort);
							clsRtpFactory.Logging("Prinelio_Debug 888 RecvResponse_SetRemoteSdp m_strRemoteDirection sendrecv StartSend");
							clsRtpFactory.StartSend((IRtp)m_clsRtp,
									m_strRemoteIp,
									m_iRemoteRtpPort,m_iCodec[0]);
							clsRtpFactory.Logging("Prinelio_Debug 888 RecvResponse_SetRemoteSdp m_strRemoteDirection sendrecv StartPlayout");
							clsRtpFactory.StartPlayout((IRtp)m_clsRtp);
						}
						break;
					}

					// Remote sendonly: the local direction becomes recvonly; both streams stop,
					// playout restarts, and sending restarts only when the response status is 183.
					if(m_strRemoteDirection.equals("sendonly")) { 

						clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp m_strRemoteDirection sendonly");
						if(!m_strLocalDirection.equals("recvonly")) {
							m_strLocalDirection = "recvonly";
						}

						if(clsRtpFactory != null && m_clsRtp != null) {

							clsRtpFactory.Logging("Prinelio_Debug SetRemoteSdp m_strRemoteDirection sendonly StopPlayout");
							clsRtpFactory.StopPlayout((IRtp)m_clsRtp);
							clsRtpFactory.StopSend((IRtp)m_clsRtp);

							clsRtpFactory.Logging("Prinelio_Debug SetRemoteSdp m_strRemoteDirection sendonly StartPlayout");
							clsRtpFactory.StartPlayout((IRtp)m_clsRtp);
							if(clsMessage.m_iStatusCode == 183) {
								clsRtpFactory.StartSend((IRtp)m_clsRtp,
										m_strRemoteIp,
										m_iRemoteRtpPort,m_iCodec[0]);
							}
						}
						break;           
					}


					// Remote recvonly: only the local direction changes; running streams are left
					// as they are.
					if(m_strRemoteDirection.equals("recvonly")) { 
						if(!m_strLocalDirection.equals("sendonly")) {
							m_strLocalDirection = "sendonly";
						}
						if(clsRtpFactory != null && m_clsRtp != null) {
							clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp m_strRemoteDirection recvonly");
						}
						break;
					}

					// Remote inactive: the local direction follows, with no media calls.
					if(m_strRemoteDirection.equals("inactive")) { 
						if(!m_strLocalDirection.equals("inactive")) {
							m_strLocalDirection = "inactive";
						}

					}
				} else {

					// No direction attribute is handled like sendrecv for media, starting playout
					// and sending, but m_strLocalDirection is left unchanged.
					if(clsRtpFactory != null && m_clsRtp != null) {
						clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp m_strRemoteDirection Default");
						clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp m_strRemoteDirection Default StartPlayout");
						clsRtpFactory.StartPlayout((IRtp)m_clsRtp);
						clsRtpFactory.Logging("Prinelio_Debug RecvResponse_SetRemoteSdp m_strRemoteDirection Default StartSend");
						clsRtpFactory.StartSend((IRtp)m_clsRtp,
								m_strRemoteIp,
								m_iRemoteRtpPort,m_iCodec[0]);
					}

				}
			} while(false);
		}

	// Runs for every response that got past the checks above, whether or not it carried SDP.
	CSipHeader  clsHeader = clsMessage.SelectHeader("P-Asserted-Identity");
	if(clsHeader != null)
	{
		if(clsHeader.m_strValue != null)
		{
			CSipFrom clsFrom = new CSipFrom();
			if(clsFrom != null)
			{
				// A parse result of -1 leaves the dialog's remote identity unchanged.
				if(clsFrom.Parse(clsHeader.m_strValue,0) != -1)
				{
					if(clsFrom.m_clsUri != null) 
					{
						try
						{
							if(clsFrom.m_strDisplayName != null)
							{
								 // The display name is URL-decoded with the configured charset, or
								 // UTF-8 when none is set; a decoding error stores the raw display
								 // name instead.
								 m_strPAssertedId = URLDecoder.decode(clsFrom.m_strDisplayName, (clsSetup.m_strCharSet == null)? "UTF-8" : clsSetup.m_strCharSet);
							}
						} catch(Exception e)
						{
						System.out.println("20150108 catch");
						m_strPAssertedId = clsFrom.m_strDisplayName;
						e.printStackTrace();
						}
						// The remote id becomes the asserted URI's user, so later Request-URIs and
						// To headers use it.
						m_strRemoteId = clsFrom.m_clsUri.m_strUser;
						System.out.println("20150108 m_strPAssertedId = "+m_strPAssertedId +", m_strRemoteId = "+m_strRemoteId );
					}
				}
			}
		}
	}

	return true;
}

/**
 * Same SDP handling as RecvResponse_SetRemoteSdp but for an incoming request. Playout stops first;
 * SRTP is re-keyed by disabling both directions before enabling, and the negotiated values are
 * cached in the setup object. A failed SRTP setup does not return false, remote sendrecv starts no
 * media, and m_iRemoteSeq and P-Asserted-Identity are not touched.
 */
boolean RecvRequest_SetRemoteSdp(CSipMessage   clsMessage,
		IRtpFactory clsRtpFactory,
		CSipStackSetup clsSetup)
{

	if(clsRtpFactory == null){
		return false;
	}
	clsRtpFactory.Logging("Prinelio_Debug1 Request_SetRemoteSdp ");


	// Without an SDP body nothing changes and true is returned.
	if((clsMessage.m_clsContentType == null) ||
			(clsMessage.m_iContentLength <= 0) ||
			!clsMessage.m_clsContentType.Equal("application", "sdp")) {

	} 
	else
	{
		if(clsMessage.m_strBody == null) {
			return false;
		}

		CSdp clsSdp = new CSdp();

		if(!clsSdp.Parse(clsMessage.m_strBody)) {
			return false;
		}

		m_strRemoteIp            = clsSdp.GetIp();
		m_iRemoteRtpPort         = clsSdp.GetPort("audio");
		m_strRemoteDirection     = clsSdp.GetDirection("audio");

		m_strSrtpRecvKey         = clsSdp.GetSrtpKey("audio");
		m_strSrtpRecvAlgorithm   = clsSdp.GetSrtpAlgorithm("audio");

		clsRtpFactory.Logging("Prinelio_Debug cry Request_SetRemoteSdp m_strSrtpRecvAlgorithm = " + m_strSrtpRecvAlgorithm);

		// Single pass block; the breaks below end the SDP handling
		do {
			// Codec selection matches the response path: offer order, filtered by the local list,
			// with the fixed fallback list.
			for(int i=0; i<clsSdp.m_clsMediaList.size(); i++) {
				CSdpMedia clsMedia = clsSdp.m_clsMediaList.get(i);
				if(!clsMedia.m_strMedia.equals("audio")) {
					continue;
				}
				if(clsMedia.m_iPort == 0) {
					continue;
				}


				Arrays.fill(m_iCodec, -1);
				int iCount = 0;
				for(int j=0; j<clsMedia.m_clsFmtList.size(); j++) {
					int iCodec;
					try {
						iCodec = Integer.parseInt(clsMedia.m_clsFmtList.get(j));
					} catch(NumberFormatException e) {
						continue;
					}
					if(clsSetup.m_arrAudioCodec != null) {
						for(int k=0; k<clsSetup.m_arrAudioCodec.length; k++) {
							if((iCount < m_iCodec.length) && (iCodec == clsSetup.m_arrAudioCodec[k])) {
								m_iCodec[iCount++] = iCodec;
							}
						}
					} else {
						if(iCodec == 0) {
							m_iCodec[0] = 18;
							m_iCodec[1] = 0;
							m_iCodec[2] = 8;
							m_iCodec[3] = 0;
							m_iCodec[4] = 0;
							break;
						}
					}
				}

				if(m_iCodec[0] < 0) {
					m_iCodec[0] = 18;
					m_iCodec[1] = 0;
					m_iCodec[2] = 8;
					m_iCodec[3] = 0;
					m_iCodec[4] = 0;
				}
				// Only the first usable audio media line is taken
				break;
			}
			System.out.println("dev1 Check m_iCodec 33 = " + m_iCodec[0]);
			clsRtpFactory.Logging("Prinelio_Debug 13 1 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));
			clsRtpFactory.Logging("Prinelio_Debug 13 1 Request_SetRemoteSdp m_clsRtp = " + m_clsRtp);
			if(clsRtpFactory != null && m_clsRtp != null) {
				clsRtpFactory.Logging("Prinelio_Debug 13 1-1 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));

				int iChannel = clsRtpFactory.GetRtpChannel(m_clsRtp);
				clsRtpFactory.Logging("Prinelio_Debug 13 2 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));
				// Playout is stopped before any re-keying; only the sendonly and missing-direction
				// cases below start it again.
				clsRtpFactory.StopPlayout((IRtp)m_clsRtp);

				if((m_strSrtpRecvAlgorithm != null) && (m_strSrtpRecvKey != null) ) {
					// An unchanged algorithm, key and port skip all SRTP calls.
					if(clsSetup.m_strSrtpRecvAlgorithm != null &&
							clsSetup.m_strSrtpRecvKey != null &&
							clsSetup.m_strSrtpRecvAlgorithm.equals(m_strSrtpRecvAlgorithm) &&
							clsSetup.m_strSrtpRecvKey.equals(m_strSrtpRecvKey)  && 
							m_iRemoteRtpPort == clsSetup.m_iRemoteRtpPort) {
						clsRtpFactory.Logging("Prinelio_Lege 1 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));
					} else {

						clsRtpFactory.Logging("Prinelio_Lege 2 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));
						// Both directions are disabled and the results stored before any new key
						// is set; the calling thread then sleeps 500 ms, and an interrupt only
						// prints the trace and continues.
						clsSetup.m_bEnableSRTPRecv[iChannel] = clsRtpFactory.DisalbeSRTPReceive(m_clsRtp);
						m_bRecvSrtp = clsSetup.m_bEnableSRTPRecv[iChannel];
						clsSetup.m_bEnableSRTPSend[iChannel] = clsRtpFactory.DisalbeSRTPSend(m_clsRtp);
						m_bSendSrtp = clsSetup.m_bEnableSRTPSend[iChannel];

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// New keys are installed only when the setup enables SRTP and the remote
						// suite equals the configured mode; otherwise both directions stay as the
						// disable calls left them.
						if( clsSetup.m_bUseSrtp && (m_strSrtpRecvAlgorithm != null) &&
								m_strSrtpRecvAlgorithm.equals(clsSetup.m_strSRTPMode)) {
							clsRtpFactory.Logging("Prinelio_Debug 13 3 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));

							if((m_strSrtpRecvKey != null) && (m_strSrtpRecvAlgorithm != null)) {
								clsRtpFactory.Logging("Prinelio_Debug 13 Request_SetRemoteSdp 13 DisalbeSRTPReceive m_bRecvSrtp = " + m_bRecvSrtp);
								// A receive key is installed only if the disable call returned
								// false, using the AES or ARIA call chosen by the remote suite.
								if(!m_bRecvSrtp) {
									if(m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80")) {
										clsSetup.m_bEnableSRTPRecv[iChannel] = clsRtpFactory.EnableSRTPReceive(m_clsRtp, m_strSrtpRecvKey);

										m_bRecvSrtp = clsSetup.m_bEnableSRTPRecv[iChannel];
										clsRtpFactory.Logging("Prinelio_Debug sRTP 13 Request_SetRemoteSdp Aes EnableSRTPReceive m_bRecvSrtp = " + m_bRecvSrtp);
									} else if(m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80")) {
										clsSetup.m_bEnableSRTPRecv[iChannel] = clsRtpFactory.EnableARIAReceive(m_clsRtp, m_strSrtpRecvKey);
										m_bRecvSrtp = clsSetup.m_bEnableSRTPRecv[iChannel];
										clsRtpFactory.Logging("Prinelio_Debug 13 sRTP Request_SetRemoteSdp Aria EnableARIAReceive m_bRecvSrtp = " + m_bRecvSrtp);
									}
								}
							}

							// Sending uses the local key, and the remote suite picks the cipher
							// here as well.
							if((m_strSrtpSendKey != null) && (m_strSrtpRecvAlgorithm != null)) {
								clsRtpFactory.Logging("Prinelio_Debug 13 Request_SetRemoteSdp DisalbeSRTPSend m_bSendSrtp = " + m_bSendSrtp);
								if(!m_bSendSrtp) {
									if(m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80")) {
										clsSetup.m_bEnableSRTPSend[iChannel] = clsRtpFactory.EnableSRTPSend(m_clsRtp, m_strSrtpSendKey);
										m_bSendSrtp = clsSetup.m_bEnableSRTPSend[iChannel];
										clsRtpFactory.Logging("Prinelio_Debug 13 sRTP Request_SetRemoteSdp Aes EnableSRTPSend m_bSendSrtp = " + m_bSendSrtp);
									} else if(m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80")) {
										clsSetup.m_bEnableSRTPSend[iChannel] = clsRtpFactory.EnableARIASend(m_clsRtp, m_strSrtpSendKey);
										m_bSendSrtp = clsSetup.m_bEnableSRTPSend[iChannel];
										clsRtpFactory.Logging("Prinelio_Debug 13 sRTP Request_SetRemoteSdp Aria EnableARIASend m_bSendSrtp = " + m_bSendSrtp);
									}
								}
							}
						}     
					}
				}

				// Caching the negotiated values lets a repeat of the same offer skip re-keying in
				// either handler; this happens only when an RTP handle exists.
				clsSetup.m_strSrtpRecvAlgorithm = m_strSrtpRecvAlgorithm;
				clsSetup.m_strSrtpRecvKey  = m_strSrtpRecvKey;
				clsSetup.m_iRemoteRtpPort = m_iRemoteRtpPort;
			}

			clsRtpFactory.Logging("Prinelio_Debug 13 1-12 Request_SetRemoteSdp m_strSrtpRecvKey = " + MaskKey(m_strSrtpRecvKey));
			if(m_strRemoteDirection != null) {
				// Remote sendrecv only sets the local direction here; no stream is started.
				if(m_strRemoteDirection.equals("sendrecv")) { 
					clsRtpFactory.Logging("Prinelio_Debug Request_SetRemoteSdp m_strRemoteDirection sendrecv");
					if(!m_strLocalDirection.equals("sendrecv")) {
						m_strLocalDirection = "sendrecv";
					}                
					break;
				}

				// Remote sendonly: the local direction becomes recvonly and playout is restarted;
				// sending is not touched.
				if(m_strRemoteDirection.equals("sendonly")) { 
					clsRtpFactory.Logging("Prinelio_Debug SetRemoteSdp m_strRemoteDirection sendonly");
					if(!m_strLocalDirection.equals("recvonly")) {
						m_strLocalDirection = "recvonly";
					}

					if(clsRtpFactory != null && m_clsRtp != null) {
						clsRtpFactory.StopPlayout((IRtp)m_clsRtp);
						clsRtpFactory.StartPlayout((IRtp)m_clsRtp);
					}
					break;           
				}

				if(m_strRemoteDirection.equals("recvonly")) { 
					if(!m_strLocalDirection.equals("sendonly")) {
						m_strLocalDirection = "sendonly";

					}
					break;
				}


				if(m_strRemoteDirection.equals("inactive")) { 
					if(!m_strLocalDirection.equals("inactive")) {
						m_strLocalDirection = "inactive";
					}

					if(clsRtpFactory != null && m_clsRtp != null) {
						clsRtpFactory.Logging("Prinelio_Debug Request_SetRemoteSdp m_strRemoteDirection inactive");
					}
				}
			} else {

				// A missing direction resets the local direction to sendrecv and starts playout
				// and sending with codec slot 0.
				if(!m_strLocalDirection.equals("sendrecv")) {
					System.out.println("20151211 m_strLocalDirection = sendrecv");
					m_strLocalDirection = "sendrecv";
				}
				if(clsRtpFactory != null && m_clsRtp != null) {	                   
					clsRtpFactory.StartPlayout((IRtp)m_clsRtp);
					clsRtpFactory.Logging("Prinelio_Debug Request_SetRemoteSdp m_strRemoteDirection Default StartSend");
					clsRtpFactory.StartSend((IRtp)m_clsRtp,m_strRemoteIp,m_iRemoteRtpPort, m_iCodec[0]);
					
				}
			}
		} while(false);
	}

	return true;
}

// Create Message
CSipMessage CreateInviteMessage(CSipStackSetup clsSetup, boolean bConference)
{
	// Records the conference choice, then builds a first INVITE with no triggering status.
	m_bConference = bConference;
	return CreateInviteMessage(clsSetup, 0);
}

CSipMessage CreateReInviteMessage(CSipStackSetup clsSetup, boolean bConference , String ToTag , String FromTag, int LocalSeq,  String Call_Id, String SrtpSendKey)
{
	// Records the conference choice, then builds the re-INVITE with no triggering status.
	m_bConference = bConference;
	return CreateReInviteMessage(clsSetup, 0 , ToTag, FromTag, LocalSeq,Call_Id, SrtpSendKey);
}

/**
 * Builds an INVITE with SDP from dialog state. nAuth is the status that caused this attempt: 407
 * raises m_iInfoSeq after this CSeq is chosen, and 488, 406, 603, 486 or 480 turn conference mode
 * off. Any failed header build returns null, by which point m_iLocalSeq may already have advanced.
 */
CSipMessage CreateInviteMessage(CSipStackSetup clsSetup, int nAuth)
{    
	CSipMessage clsMessage = new CSipMessage();
	if(clsMessage == null)
	{
		return null;
	}

	clsMessage.m_strSipMethod = "INVITE";
	clsMessage.m_strSipVersion = "SIP/2.0";
	clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId, clsSetup.m_strSipDomain);
	clsMessage.m_strStatusInfo = clsSetup.m_strStatusInfo;
	if(clsMessage.m_clsReqUri == null)
	{
		return null;
	}

	// CSeq example: a first INVITE takes m_iLocalSeq from 0 to 1, so CSeq 1. A retry with nAuth
	// 407 gets CSeq 2, then m_iInfoSeq becomes 2. A later INVITE has m_iLocalSeq 3 and CSeq 3 + 2
	// - 1 = 4.
	m_iLocalSeq++;
	if(m_iInfoSeq > 1)
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq + m_iInfoSeq - 1, 
				"INVITE");
	}

	else
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
				"INVITE");

	}

	if(clsMessage.m_clsCSeq == null)
	{
		return null;
	}

	// The raise comes after the CSeq above, so it shifts only later INVITE and BYE numbers.
	if(nAuth == 407) 
	{
		m_iInfoSeq++;
	}

	CSipVia clsVia = CSipVia.Create("UDP",
			clsSetup.m_strLocalIp,
			clsSetup.m_iLocalSipPort);
	if(clsVia == null)
	{
		return null;
	}


	clsMessage.m_clsViaList = new Vector<CSipVia>();
	if(clsMessage.m_clsViaList == null)
	{
		return null;
	}

	clsMessage.m_clsViaList.add(clsVia);
	System.out.println("20140318 CreateInviteMessage == " + clsVia.toString());
	// The generated branch is kept so that requests built with bNewBranch false share it.
	m_strBranch = clsVia.SelectPramemter("branch");


	clsMessage.m_strAllow = "UPDATE";

	if(m_clsSipStack == null)
	{
		// A stack object is created here when none was assigned, so the new tag can be stored in
		// it.
		m_clsSipStack = new CSipStack();
	}

	// First INVITE: the From header generates a fresh tag, which is stored in the dialog and the
	// stack; later INVITEs reuse it.
	if(m_strLocalTag == null)
	{
		clsMessage.m_clsFrom = CSipFrom.Create("sip",
				clsSetup.m_strDisplayName,
				m_strLocalId,
				clsSetup.m_strSipDomain,
				true);
		if(clsMessage.m_clsFrom == null)
		{
			return null;
		}

		m_strLocalTag = clsMessage.m_clsFrom.SelectPramemter("tag");
		m_clsSipStack.m_strLocalTAG = m_strLocalTag;
	}
	else
	{
		clsMessage.m_clsFrom = CSipFrom.Create("sip",
				clsSetup.m_strDisplayName,
				m_strLocalId,
				clsSetup.m_strSipDomain,
				m_strLocalTag);
		if(clsMessage.m_clsFrom == null)
		{
			return null;
		}
	}

	// Before the remote tag is known, To carries no tag; afterwards the stored tag is included.
	if(m_strRemoteTag == null)
	{
		clsMessage.m_clsTo = CSipFrom.Create("sip",
				null,
				m_strRemoteId,
				clsSetup.m_strSipDomain,
				false);
		if(clsMessage.m_clsTo == null)
		{
			return null;
		}
	}
	else
	{
		clsMessage.m_clsTo = CSipFrom.Create("sip",
				null, 
				m_strRemoteId,
				clsSetup.m_strSipDomain, 
				m_strRemoteTag);
		if(clsMessage.m_clsTo == null)
		{
			return null;
		}
	}
	
	// A Call-ID is made from the local IP only once; later INVITEs parse the stored value so the
	// call keeps its id.
	if(m_strCallId == null) {
		clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
		if(clsMessage.m_clsCallId == null)
		{
			return null;
		}

		m_strCallId = clsMessage.m_clsCallId.toString();
	} else {
		clsMessage.m_clsCallId = new CSipCallId();
		if(clsMessage.m_clsCallId == null)
		{
			return null;
		}
		clsMessage.m_clsCallId.Parse(m_strCallId,0);
	}

	CSipFrom clsContact = CSipFrom.Create("sip",clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
	if(clsContact == null)
	{
		return null;
	}

	clsMessage.m_clsContactList = new Vector<CSipFrom>();
	if(clsMessage.m_clsContactList == null)
	{
		return null;
	}

	clsMessage.m_clsContactList.add(clsContact);

	if(m_clsCallBack != null) {
		System.out.println("m_clsCallBack.GetConferenceMode()= " + m_clsCallBack.GetConferenceMode());
	}
	
	// Conference mode is dropped after these responses
	if(nAuth == 488 || nAuth == 406 || nAuth == 603 || nAuth == 486 || nAuth == 480) {
		m_bConference = false;
		System.out.println( nAuth + " => m_bConference = false");
	}
	
	System.out.println("m_bConference = " + m_bConference);
	// The check above runs first, so a listed failure status already drops the header from this
	// INVITE.
	if(m_bConference == true) {
		System.out.println("iPECS-ServiceInfo : system_conf");
		clsMessage.AddHeader("iPECS-ServiceInfo", "system_conf");
	}
	CSdp clsSdp;
	// With SRTP on, m_strSRTPMode must be non-null. A fresh send key is generated only while no
	// receive key is known; otherwise the current send key is offered again. The configured mode
	// is listed first and the other suite second.
	if(clsSetup.m_bUseSrtp) {
		if(m_strSrtpRecvKey != null) {
			System.out.println("m_strSrtpSendKey != null");
		} else {
			System.out.println("m_strSrtpSendKey == null, CreateSrtpKey()");
			m_strSrtpSendKey = CreateSrtpKey();
		}

		String[] arrAlgorithm = new String[2];
		if(clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80")) {
			arrAlgorithm[0] = "ARIA_CM_128_HMAC_SHA1_80";
			arrAlgorithm[1] = "AES_CM_128_HMAC_SHA1_80";
		} else {
			arrAlgorithm[0] = "AES_CM_128_HMAC_SHA1_80";
			arrAlgorithm[1] = "ARIA_CM_128_HMAC_SHA1_80";
		}

		clsSdp = CSdp.CreateWithSrtp(clsSetup.m_strLocalIp,
				m_iLocalRtpPort,
				m_strLocalDirection,
				clsSetup.m_arrAudioCodec,
				arrAlgorithm,
				m_strSrtpSendKey
				);
	} else {
		clsSdp = CSdp.Create(clsSetup.m_strLocalIp,
				m_iLocalRtpPort,
				m_strLocalDirection,
				clsSetup.m_arrAudioCodec
				);
	}

	// Content-Length is taken from the body string's length.
	clsMessage.m_clsContentType = CSipContentType.Create("application", "sdp");

	clsMessage.m_strBody = clsSdp.toString();
	clsMessage.m_iContentLength = clsMessage.m_strBody.length();

	return clsMessage;
}

/**
 * Builds an INVITE the same way as CreateInviteMessage, with the same CSeq, tag, Call-ID, branch
 * and SRTP rules, except that no conference header is added even when m_bConference is set.
 */
CSipMessage CreateInviteMessage_ForResume(CSipStackSetup clsSetup, int nAuth, boolean bHold)
{    
	CSipMessage clsMessage = new CSipMessage();
	if(clsMessage == null)
	{
		return null;
	}

	clsMessage.m_strSipMethod = "INVITE";
	clsMessage.m_strSipVersion = "SIP/2.0";
	clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId, clsSetup.m_strSipDomain);
	clsMessage.m_strStatusInfo = clsSetup.m_strStatusInfo;
	if(clsMessage.m_clsReqUri == null)
	{
		return null;
	}

	m_iLocalSeq++;
	if(m_iInfoSeq > 1)
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq + m_iInfoSeq - 1, 
				"INVITE");
	}

	else
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
				"INVITE");

	}

	if(clsMessage.m_clsCSeq == null)
	{
		return null;
	}


	if(nAuth == 407) 
	{
		m_iInfoSeq++;
	}

	CSipVia clsVia = CSipVia.Create("UDP",
			clsSetup.m_strLocalIp,
			clsSetup.m_iLocalSipPort);
	if(clsVia == null)
	{
		return null;
	}


	clsMessage.m_clsViaList = new Vector<CSipVia>();
	if(clsMessage.m_clsViaList == null)
	{
		return null;
	}

	clsMessage.m_clsViaList.add(clsVia);
	System.out.println("20140318 CreateInviteMessage_ForResume == " + clsVia.toString());
	m_strBranch = clsVia.SelectPramemter("branch");


	clsMessage.m_strAllow = "UPDATE";

	if(m_clsSipStack == null)
	{
		m_clsSipStack = new CSipStack();
	}

	if(m_strLocalTag == null)
	{
		clsMessage.m_clsFrom = CSipFrom.Create("sip",
				clsSetup.m_strDisplayName,
				m_strLocalId,
				clsSetup.m_strSipDomain,
				true);
		if(clsMessage.m_clsFrom == null)
		{
			return null;
		}

		m_strLocalTag = clsMessage.m_clsFrom.SelectPramemter("tag");
		m_clsSipStack.m_strLocalTAG = m_strLocalTag;
	}
	else
	{
		clsMessage.m_clsFrom = CSipFrom.Create("sip",
				clsSetup.m_strDisplayName,
				m_strLocalId,
				clsSetup.m_strSipDomain,
				m_strLocalTag);
		if(clsMessage.m_clsFrom == null)
		{
			return null;
		}
	}

	if(m_strRemoteTag == null)
	{
		clsMessage.m_clsTo = CSipFrom.Create("sip",
				null,
				m_strRemoteId,
				clsSetup.m_strSipDomain,
				false);
		if(clsMessage.m_clsTo == null)
		{
			return null;
		}
	}
	else
	{
		clsMessage.m_clsTo = CSipFrom.Create("sip",
				null, 
				m_strRemoteId,
				clsSetup.m_strSipDomain, 
				m_strRemoteTag);
		if(clsMessage.m_clsTo == null)
		{
			return null;
		}
	}

	if(m_strCallId == null) {
		clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
		if(clsMessage.m_clsCallId == null)
		{
			return null;
		}

		m_strCallId = clsMessage.m_clsCallId.toString();
	} else {
		clsMessage.m_clsCallId = new CSipCallId();
		if(clsMessage.m_clsCallId == null)
		{
			return null;
		}
		clsMessage.m_clsCallId.Parse(m_strCallId,0);
	}

	CSipFrom clsContact = CSipFrom.Create("sip",clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
	if(clsContact == null)
	{
		return null;
	}

	clsMessage.m_clsContactList = new Vector<CSipFrom>();
	if(clsMessage.m_clsContactList == null)
	{
		return null;
	}

	clsMessage.m_clsContactList.add(clsContact);

	if(m_clsCallBack != null) {
		System.out.println("m_clsCallBack.GetConferenceMode()= " + m_clsCallBack.GetConferenceMode());
	}
	
	// Conference mode is dropped after these responses
	if(nAuth == 488 || nAuth == 406 || nAuth == 603 || nAuth == 486 || nAuth == 480) {
		m_bConference = false;
		System.out.println( nAuth + " => m_bConference = false");
	}
	
	System.out.println("m_bConference = " + m_bConference);
	CSdp clsSdp;
	if(clsSetup.m_bUseSrtp) {
		if(m_strSrtpRecvKey != null) {
			System.out.println("m_strSrtpSendKey != null");
		} else {
			System.out.println("m_strSrtpSendKey == null, CreateSrtpKey()");
			m_strSrtpSendKey = CreateSrtpKey();
		}

		String[] arrAlgorithm = new String[2];
		if(clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80")) {
			arrAlgorithm[0] = "ARIA_CM_128_HMAC_SHA1_80";
			arrAlgorithm[1] = "AES_CM_128_HMAC_SHA1_80";
		} else {
			arrAlgorithm[0] = "AES_CM_128_HMAC_SHA1_80";
			arrAlgorithm[1] = "ARIA_CM_128_HMAC_SHA1_80";
		}

		clsSdp = CSdp.CreateWithSrtp(clsSetup.m_strLocalIp,
				m_iLocalRtpPort,
				m_strLocalDirection,
				clsSetup.m_arrAudioCodec,
				arrAlgorithm,
				m_strSrtpSendKey
				);
	} else {
		clsSdp = CSdp.Create(clsSetup.m_strLocalIp,
				m_iLocalRtpPort,
				m_strLocalDirection,
				clsSetup.m_arrAudioCodec
				);
	}

	clsMessage.m_clsContentType = CSipContentType.Create("application", "sdp");

	clsMessage.m_strBody = clsSdp.toString();
	clsMessage.m_iContentLength = clsMessage.m_strBody.length();

	return clsMessage;
}


/**
 * Builds a re-INVITE for a dialog whose identifiers come from the caller: ToTag becomes the local
 * tag, FromTag the remote tag and LocalSeq the sequence base, which is then raised by one for this
 * CSeq. Status-Info is fixed to busy.
 */
CSipMessage CreateReInviteMessage(CSipStackSetup clsSetup, int nAuth , String ToTag , String FromTag, int LocalSeq,  String Call_Id, String SrtpSendKey)
{    
	CSipMessage clsMessage = new CSipMessage();
	if(clsMessage == null)
	{
		return null;
	}

	m_strLocalTag=ToTag;
	m_strRemoteTag=FromTag;
	m_iLocalSeq=LocalSeq;

	clsMessage.m_strSipMethod = "INVITE";
	clsMessage.m_strSipVersion = "SIP/2.0";
	clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId, clsSetup.m_strSipDomain);
	clsMessage.m_strStatusInfo = "busy";
	if(clsMessage.m_clsReqUri == null)
	{
		return null;
	}

	m_iLocalSeq++;
	System.out.println("m_iInfoSeq = " + m_iInfoSeq);
	if(m_iInfoSeq > 1)
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq + m_iInfoSeq - 1, 
				"INVITE");
	}

	else
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
				"INVITE");

	}

	if(clsMessage.m_clsCSeq == null)
	{
		return null;
	}


	if(nAuth == 407) 
	{
		m_iInfoSeq++;
	}

	CSipVia clsVia = CSipVia.Create("UDP",
			clsSetup.m_strLocalIp,
			clsSetup.m_iLocalSipPort);
	if(clsVia == null)
	{
		return null;
	}


	clsMessage.m_clsViaList = new Vector<CSipVia>();
	if(clsMessage.m_clsViaList == null)
	{
		return null;
	}

	clsMessage.m_clsViaList.add(clsVia);
	m_strBranch = clsVia.SelectPramemter("branch");


	clsMessage.m_strAllow = "UPDATE";

	if(m_clsSipStack == null)
	{
		m_clsSipStack = new CSipStack();
	}

	if(m_strLocalTag == null)
	{
		clsMessage.m_clsFrom = CSipFrom.Create("sip",
				clsSetup.m_strDisplayName,
				m_strLocalId,
				clsSetup.m_strSipDomain,
				true);
		if(clsMessage.m_clsFrom == null)
		{
			return null;
		}

		m_strLocalTag = clsMessage.m_clsFrom.SelectPramemter("tag");
		m_clsSipStack.m_strLocalTAG = m_strLocalTag;
	}
	else
	{
		clsMessage.m_clsFrom = CSipFrom.Create("sip",
				clsSetup.m_strDisplayName,
				m_strLocalId,
				clsSetup.m_strSipDomain,
				m_strLocalTag);
		if(clsMessage.m_clsFrom == null)
		{
			return null;
		}
	}

	if(m_strRemoteTag == null)
	{
		clsMessage.m_clsTo = CSipFrom.Create("sip",
				null,
				m_strRemoteId,
				clsSetup.m_strSipDomain,
				false);
		if(clsMessage.m_clsTo == null)
		{
			return null;
		}
	}
	else
	{
		clsMessage.m_clsTo = CSipFrom.Create("sip",
				null, 
				m_strRemoteId,
				clsSetup.m_strSipDomain, 
				m_strRemoteTag);
		if(clsMessage.m_clsTo == null)
		{
			return null;
		}
	}

	// A null Call_Id creates a new one; otherwise the given id is parsed and stored in both the
	// stack and the dialog.
	if(Call_Id == null)
	{
		clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
		if(clsMessage.m_clsCallId == null)
		{
			return null;
		}

		m_strCallId = clsMessage.m_clsCallId.toString();
	}
	else
	{
		clsMessage.m_clsCallId = new CSipCallId();
		if(clsMessage.m_clsCallId == null)
		{
			return null;
		}

		clsMessage.m_clsCallId.Parse(Call_Id,0);

		m_clsSipStack.m_strCall_Id = Call_Id;
		m_strCallId = Call_Id;
	}

	CSipFrom clsContact = CSipFrom.Create("sip",clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
	if(clsContact == null)
	{
		return null;
	}

	clsMessage.m_clsContactList = new Vector<CSipFrom>();
	if(clsMessage.m_clsContactList == null)
	{
		return null;
	}

	clsMessage.m_clsContactList.add(clsContact);  
	// The conference header depends on m_bConference alone; nAuth does not clear it in this
	// method.
	if(m_bConference == true) {
		clsMessage.AddHeader("iPECS-ServiceInfo", "system_conf");
	}
	CSdp clsSdp;
	if(clsSetup.m_bUseSrtp) {
		// With SRTP on, SrtpSendKey must be non-null; an empty string generates a new key, and any
		// other value is offered as the send key.
		if(SrtpSendKey.equalsIgnoreCase("") || SrtpSendKey.length() <= 0) {
			System.out.println("CreateSrtpKey");
			m_strSrtpSendKey = CreateSrtpKey();
		} else {
			System.out.println("SrtpSendKey != null" + MaskKey(SrtpSendKey) + ", RecvKey = " + MaskKey(m_strSrtpRecvKey));
			m_strSrtpSendKey = SrtpSendKey;
		}

		String[] arrAlgorithm = new String[2];
		if(clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA_CM_128_HMAC_SHA1_80")) {
			arrAlgorithm[0] = "ARIA_CM_128_HMAC_SHA1_80";
			arrAlgorithm[1] = "AES_CM_128_HMAC_SHA1_80";
		} else {
			arrAlgorithm[0] = "AES_CM_128_HMAC_SHA1_80";
			arrAlgorithm[1] = "ARIA_CM_128_HMAC_SHA1_80";
		}

		clsSdp = CSdp.CreateWithSrtp(clsSetup.m_strLocalIp,
				m_iLocalRtpPort,
				m_strLocalDirection,
				clsSetup.m_arrAudioCodec,
				arrAlgorithm,
				m_strSrtpSendKey
				);
	} else {
		clsSdp = CSdp.Create(clsSetup.m_strLocalIp,
				m_iLocalRtpPort,
				m_strLocalDirection,
				clsSetup.m_arrAudioCodec
				);
	}

	clsMessage.m_clsContentType = CSipContentType.Create("application", "sdp");

	clsMessage.m_strBody = clsSdp.toString();
	clsMessage.m_iContentLength = clsMessage.m_strBody.length();

	return clsMessage;
}

/**
 * Builds a request without SDP from dialog state. bIncreaseSeq raises m_iLocalSeq first;
 * bNewBranch picks a fresh Via branch instead of the stored INVITE branch.
 */
CSipMessage CreateMessage(CSipStackSetup clsSetup, 
		String         strMethod, 
		boolean        bIncreaseSeq, 
		boolean        bNewBranch)
{
	CSipMessage clsMessage = new CSipMessage();
	if(clsMessage == null)
	{
		return null;
	}

	clsMessage.m_strSipMethod = strMethod;
	clsMessage.m_strSipVersion = "SIP/2.0";
	clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId,
			clsSetup.m_strSipDomain);
	if(clsMessage.m_clsReqUri == null)
	{
		return null;
	}

	if(bIncreaseSeq)
	{
		m_iLocalSeq++;
	}

	// ACK copies the CSeq number of the last SDP-bearing response, BYE adds the m_iInfoSeq offset
	// as INVITE does, and other methods use m_iLocalSeq as is.
	if (strMethod.equals("ACK"))
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iRemoteSeq, 
				strMethod);
	}    

	else if (strMethod.equals("BYE"))
	{
		// Example: with m_iLocalSeq 3 and m_iInfoSeq 2 after the optional increase, BYE gets CSeq
		// 3 + 2 - 1 = 4.
		if(m_iInfoSeq > 1)
		{
			clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq + m_iInfoSeq - 1, 
					strMethod);
		}

		else
		{
			clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
					strMethod);

		}
	}

	else
	{
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
				strMethod);
	}

	if(clsMessage.m_clsCSeq == null)
	{
		return null;
	}

	CSipVia clsVia = null;
	if(bNewBranch)
	{
		clsVia = CSipVia.Create("UDP",
				clsSetup.m_strLocalIp,
				clsSetup.m_iLocalSipPort);
	}
	else
	{
		clsVia = CSipVia.Create("UDP",
				clsSetup.m_strLocalIp,
				clsSetup.m_iLocalSipPort,
				m_strBranch);
	}
	if(clsVia == null)
	{
		return null;
	}

	clsMessage.m_clsViaList = new Vector<CSipVia>();
	if(clsMessage.m_clsViaList == null)
	{
		return null;
	}

	clsMessage.m_clsViaList.add(clsVia);


	// From and To carry the stored tags, passed to CSipFrom.Create as they are.
	clsMessage.m_clsFrom = CSipFrom.Create("sip",
			clsSetup.m_strDisplayName, 
			m_strLocalId,
			clsSetup.m_strSipDomain, 
			m_strLocalTag);
	if(clsMessage.m_clsFrom == null)
	{
		return null;
	}

	clsMessage.m_clsTo = CSipFrom.Create("sip",
			null,
			m_strRemoteId,
			clsSetup.m_strSipDomain,
			m_strRemoteTag);
	if(clsMessage.m_clsTo == null)
	{
		return null;
	}
	clsMessage.m_clsCallId = new CSipCallId();
	if(clsMessage.m_clsCallId == null)
	{
		return null;
	}

	// Without a dialog Call-ID the stack's Call-ID is used, so m_clsSipStack must be set in that
	// case.
	if(m_strCallId == null) {
		clsMessage.m_clsCallId.Parse(m_clsSipStack.m_strCall_Id, 0);
	} else {
		clsMessage.m_clsCallId.Parse(m_strCallId, 0);
	}

	CSipFrom clsContact = CSipFrom.Create("sip",
			clsSetup.m_strUserId, 
			clsSetup.m_strLocalIp, 
			clsSetup.m_iLocalSipPort);    

	if(clsContact == null)
	{
		return null;
	}

	clsMessage.m_clsContactList = new Vector<CSipFrom>();
	if(clsMessage.m_clsContactList == null)
	{
		return null;
	}

	clsMessage.m_clsContactList.add(clsContact); 

	return clsMessage;
}

/**
 * Like the other CreateMessage, except that CSeq depends on the state of clsDialog, which may be
 * this dialog; ACK and BYE get no special numbering, and the callback is told the combined
 * sequence.
 */
CSipMessage CreateMessage(CSipStackSetup clsSetup,
		CSipDialog    clsDialog, 
		String         strMethod, 
		boolean        bIncreaseSeq, 
		boolean        bNewBranch)
{
	CSipMessage clsMessage = new CSipMessage();
	if(clsMessage == null)
	{
		return null;
	}

	clsMessage.m_strSipMethod = strMethod;
	clsMessage.m_strSipVersion = "SIP/2.0";
	clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strRemoteId,
			clsSetup.m_strSipDomain);
	if(clsMessage.m_clsReqUri == null)
	{
		return null;
	}

	// In early state (180 or 183) INFO uses its own counter: with bIncreaseSeq, m_iInfoSeq is
	// pre-incremented and copied to the stack, for example 1 becomes 2 and the CSeq is 2. Other
	// methods use m_iLocalSeq.
	if((clsDialog.m_iStatusCode == 183) || (clsDialog.m_iStatusCode == 180))
	{
		if(strMethod.equals("INFO")){    
			System.out.println("INFO_DTMF --- 1 ");
			if(bIncreaseSeq)
			{
				m_clsSipStack.m_iInfoSeq = ++m_iInfoSeq;
				
				System.out.println("INFO_DTMF --- 1-1" + m_clsSipStack.m_iInfoSeq);
			}
			clsMessage.m_clsCSeq = CSipCSeq.Create(m_iInfoSeq,strMethod);
		}
		else
		{
			System.out.println("INFO_DTMF --- 2 ");
			if(bIncreaseSeq)
			{
				m_iLocalSeq++;
			}

			clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
					strMethod);
		}

	}    
	else
	{
		if(bIncreaseSeq)
		{


			m_iLocalSeq++;

		}

		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, 
				strMethod);
	}

	// Once m_iInfoSeq exceeds 1 the callback gets m_iLocalSeq + m_iInfoSeq, for example 3 + 2 = 5;
	// this runs before the CSeq null check below.
	if(m_clsCallBack != null) {
		if(m_iInfoSeq > 1)
		{
			System.out.println("m_iLocalSeq+m_iInfoSeq = " + m_iLocalSeq+m_iInfoSeq );
			m_clsCallBack.setLocalSeq(m_iLocalSeq + m_iInfoSeq);
		}
	}

	if(clsMessage.m_clsCSeq == null)
	{
		return null;
	}

	CSipVia clsVia = null;
	if(bNewBranch)
	{
		clsVia = CSipVia.Create("UDP",
				clsSetup.m_strLocalIp,
				clsSetup.m_iLocalSipPort);
	}
	else
	{
		clsVia = CSipVia.Create("UDP",
				clsSetup.m_strLocalIp,
				clsSetup.m_iLocalSipPort,
				m_strBranch);
	}
	if(clsVia == null)
	{
		return null;
	}

	clsMessage.m_clsViaList = new Vector<CSipVia>();
	if(clsMessage.m_clsViaList == null)
	{
		return null;
	}

	clsMessage.m_clsViaList.add(clsVia);


	clsMessage.m_clsFrom = CSipFrom.Create("sip",
			clsSetup.m_strDisplayName, 
			m_strLocalId,
			clsSetup.m_strSipDomain, 
			m_strLocalTag);
	if(clsMessage.m_clsFrom == null)
	{
		return null;
	}

	clsMessage.m_clsTo = CSipFrom.Create("sip",
			null,
			m_strRemoteId,
			clsSetup.m_strSipDomain,
			m_strRemoteTag);
	if(clsMessage.m_clsTo == null)
	{
		return null;
	}
	clsMessage.m_clsCallId = new CSipCallId();
	if(clsMessage.m_clsCallId == null)
	{
		return null;
	}

	// This variant parses m_strCallId directly, with no fallback to the stack's Call-ID.
	clsMessage.m_clsCallId.Parse(m_strCallId, 0);

	CSipFrom clsContact = CSipFrom.Create("sip",
			clsSetup.m_strUserId, 
			clsSetup.m_strLocalIp, 
			clsSetup.m_iLocalSipPort);    

	if(clsContact == null)
	{
		return null;
	}

	clsMessage.m_clsContactList = new Vector<CSipFrom>();
	if(clsMessage.m_clsContactList == null)
	{
		return null;
	}

	clsMessage.m_clsContactList.add(clsContact); 

	return clsMessage;
}

// Sip Method
CSipMessage CreateReferMessage(CSipStackSetup clsSetup, String strReferTo)
{
	// REFER always takes a new CSeq and a new Via branch.
	CSipMessage clsMessage = CreateMessage(clsSetup, "REFER",
			true, true);
	if(clsMessage == null)
	{
		return null;
	}

	// Refer-To is built from the target user, the SIP domain and the server port; Referred-By is
	// built from the local user id in the same way.
	CSipFrom clsReferTo = CSipFrom.Create("sip", 
			strReferTo, clsSetup.m_strSipDomain,
			clsSetup.m_iSipServerPort);
	if(clsReferTo == null)
	{
		return null;
	}

	clsMessage.m_strReferTo = clsReferTo.toString();

	CSipFrom  clsReferredBy = CSipFrom.Create("sip", 
			clsSetup.m_strUserId, clsSetup.m_strSipDomain,
			clsSetup.m_iSipServerPort);

	if(clsReferredBy == null)
	{
		return null;
	}

	clsMessage.m_strReferredBy = clsReferredBy.toString();

	return clsMessage;
}

CSipMessage CreateReferMessage(CSipStackSetup clsSetup, CSipDialog clsDialog)
{
	// Refer-To names the other dialog's remote user and carries a Replaces header parameter that
	// identifies that dialog.
	CSipMessage  clsMessage = CreateMessage(clsSetup, "REFER",
			true, true);
	if(clsMessage == null)
	{
		return null;
	}

	CSipFrom clsReferTo = CSipFrom.Create("sip",
			clsDialog.m_strRemoteId, clsSetup.m_strSipDomain,
			clsSetup.m_iSipServerPort);
	if(clsReferTo == null)
	{
		return null;
	}

	StringBuffer clsReplaces = new StringBuffer();
	if(clsReplaces == null)
	{
		return null;
	}
	// The Replaces value is the Call-ID, then to-tag and from-tag, joined by the percent-encoded
	// forms of ';' and '=' so they can sit inside the URI header parameter.
	clsReplaces.append(clsDialog.m_strCallId);
	clsReplaces.append("%3Bto-tag%3D");
	// The to-tag is the other dialog's remote tag and the from-tag its local tag, as seen from
	// that dialog.
	clsReplaces.append(clsDialog.m_strRemoteTag);
	clsReplaces.append("%3Bfrom-tag%3D");
	clsReplaces.append(clsDialog.m_strLocalTag);

	clsReferTo.m_clsUri.AddHeaderParameter("Replaces",
			clsReplaces.toString());        

	clsMessage.m_strReferTo = clsReferTo.toString();               
	// Unlike the other REFER, Referred-By uses the local SIP port instead of the server port.
	CSipFrom clsReferredBy = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strSipDomain,clsSetup.m_iLocalSipPort);

	if(clsReferredBy == null)
	{
		return null;
	}

	clsMessage.m_strReferredBy = clsReferredBy.toString();

	return clsMessage;
}

/**
 * Builds a NOTIFY for the refer event whose sipfrag body is the status line for iStatusCode. A 200
 * ends the subscription as terminated; any other code keeps it active.
 */
CSipMessage CreateNotifyMessage(CSipStackSetup clsSetup,int iStatusCode)
{
	// Each NOTIFY takes a new CSeq and a new branch.
	CSipMessage clsMessage = CreateMessage(clsSetup,
			"NOTIFY",
			true, 
			true);
	if(clsMessage == null)
	{
		return null;
	}

	CSipStatusLine clsStatusLine = CSipStatusLine.Create(iStatusCode);
	if(clsStatusLine == null)
	{
		return null;
	}
	String strBody = clsStatusLine.toString();
	if(strBody == null)
	{
		return null;
	}
	if(clsMessage.AddHeader("Event", "refer") == false)
	{
		return null;  
	}


	if(iStatusCode == 200)
	{
		if(clsMessage.AddHeader("Subscription-State",
				"terminated") == false) 
		{
			return null;
		}
	}
	else
	{
		if(clsMessage.AddHeader("Subscription-State",
				"active") == false) 
			return null;
	}

	clsMessage.m_clsContentType = CSipContentType.Create("message", "sipfrag");
	if(clsMessage.m_clsContentType == null)
	{
		return null;
	}

	clsMessage.m_clsContentType.AddParameter("version", "2.0");  

	// Content-Length follows the body's character count.
	clsMessage.m_iContentLength = strBody.length();   
	clsMessage.m_strBody = strBody;

	return clsMessage;
}

/**
 * True when SRTP ended up enabled in either direction after the last SDP handling.
 */
boolean IsSrtp() {
	return m_bSendSrtp || m_bRecvSrtp;
}

}
