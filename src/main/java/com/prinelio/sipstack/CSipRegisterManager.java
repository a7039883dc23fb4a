/*
 * Handles SIP REGISTER for login, refresh and logout: it builds a REGISTER request, sends it
 * through the stack, and interprets the REGISTER responses the stack passes back through the
 * callback interface. ExecuteRegister and ExecuteReRegister create or update the one stored
 * request, m_clsMessage, setting its CSeq, Via, Expires, status info and credentials. RecvResponse
 * accepts a 200 only when the To tag equals a two-round MD5 hash built from the Call-ID, server
 * model, version and user. On 401 and 407 it stores the challenge and resends once with
 * credentials, and other codes report an error and drop the stored request. The sequence counter,
 * the login flag and the setup object, which is shared with the stack, tie these calls together.
 * The stored request's Expires decides whether an exchange counts as a login (greater than 0) or a
 * logout (0).
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipChallenge;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipUtility;
import com.prinelio.sipparser.CSipVia;
import com.prinelio.sipparser.ESipProtocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Registered with the stack as a callback so that REGISTER responses reach RecvResponse, and it
 * reports results to the listener set through SetCallBack.
 */
public class CSipRegisterManager implements ISipStackCallBack {
	//! 로그 출력
	public ISipLog m_clsSipLog = null;
	/**
	 * Set only when a 200 carries server info with a non-empty model name, and otherwise left at
	 * its last value.
	 */
	public String m_strServerName = null;
	
	//! SipStack
	private CSipStack		m_clsSipStack;
	//! 설정 정보
	private CSipStackSetup	m_clsSetup;
	//! 시퀀스 번호
	private int		m_iSeq = 0;
	
	// 응답 수신 여부
	private boolean		m_bRecvResponse = false;
	// 로그인 여부
	private boolean		m_bLogin = false;
	//! CallBack Interface
	ISipRegisterCallBack	m_clsCallBack;

	//! 동작하는 REGISTER 메시지 정보
	private CSipMessage		m_clsMessage;

	
	/**
	 * Registers this object with the stack and keeps a reference to the stack's own setup object,
	 * so any Contact address, timeout or challenge written here is also seen by the stack; with a
	 * null stack the setup stays null.
	 */
	CSipRegisterManager(CSipStack clsSipStack) {
		m_clsSipStack = clsSipStack;
		
		if(m_clsSipStack != null) {
			m_clsSipStack.AddCallBack(this);
			m_clsSetup = m_clsSipStack.m_clsSetup;	
		}
	}

	/*============================================================ 
	| 기능 	: 콜백 설정
	| 입력 	: -
	| 출력 	: -
	===============================================================*/
	public void SetCallBack(ISipRegisterCallBack clsCallBack) {
		m_clsCallBack = clsCallBack;
	}
	
	/**
	 * Returns the MD5 of the platform-default bytes of the input as 32 lowercase hex characters,
	 * or null when MD5 is unavailable.
	 */
	public String Md5String(String strInput)
	{
		MessageDigest clsMd5;
		try {
			clsMd5 = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException ne) {
			return null;
		}
		
		clsMd5.update(strInput.getBytes());
		byte arrBuf[] = clsMd5.digest();

		int iLen = arrBuf.length;
		StringBuffer clsBuffer = new StringBuffer();
		if(clsBuffer == null)
			return null;
		
		for(int i=0; i<iLen; i++) {			
		    // Masking with 0xFF makes a negative byte such as -1 print as "ff" instead of a
		    // sign-extended value.
		    clsBuffer.append(String.format("%02x", arrBuf[i] & 0xFF));
		}
		
		return clsBuffer.toString();
	}
	
	/*============================================================ 
	| 기능 	: Request 메시지 수신
	| 입력 	: -
	| 출력 	: -
	===============================================================*/
	@Override
	public boolean RecvRequest(CSipMessage clsMessage) {
		// Requests are never handled here: the method returns false for every request.
		return false;
	}

	/*============================================================ 
	| 기능 	: Response 메시지 수신
	| 입력 	: -
	| 출력 	: -
	===============================================================*/
	@Override
	public boolean RecvResponse(CSipMessage clsMessage) {
		//! REGISTER Method 가 아니면
		if(clsMessage.IsMethod("REGISTER") == false)
			return false;
		
		// Returning true means the REGISTER response was consumed; the one path that returns false
		// is a response whose method is not REGISTER.
		switch(clsMessage.m_iStatusCode) {
		case 100:
			// A provisional 100 changes no state and triggers no callback.
			break;
			
		case 200: {
			// Marked before validation, so IsRecvResponse turns true whether the To tag check
			// passes or fails.
			m_bRecvResponse = true;
			
			// May move the local address to the one the server saw, and may disable SIP ping,
			// before the To and server info are read below.
			ReWriteContact(clsMessage);

			// Fills these only when they are unset, whereas 401 and 407 overwrite them every time.
			if(m_clsSetup.m_clsTo == null) {
				m_clsSetup.m_clsTo = clsMessage.m_clsTo;
			}

			if(m_clsSetup.m_clsServerInfo == null) {
				m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
			}

			// Server Information			
			String strCallId;
			// When the server returns a Call-ID, the stored request adopts it, so every later
			// REGISTER sent by ExecuteRegister reuses that Call-ID.
			if (clsMessage.m_clsCallId.m_strName == null || clsMessage.m_clsCallId.m_strName.length() == 0)
			{
				strCallId = "Default@sipvendor.example";
			} else {
				strCallId = clsMessage.m_clsCallId.toString();
			
				if(m_clsMessage != null){
					m_clsMessage.m_clsCallId = clsMessage.m_clsCallId;
				}
			}
			
			String strUser, strHashData, strHashDataOne, strHashDataTow,strServerModel;
						
            // The user part used in the second hash round comes from the stored To URI, with a
            // fixed default when it is empty.
            if (m_clsSetup.m_clsTo.m_clsUri.m_strUser == null || m_clsSetup.m_clsTo.m_clsUri.m_strUser.length() == 0)
            {
                strUser = "Default_User";
            } else
            {
               strUser = m_clsSetup.m_clsTo.m_clsUri.m_strUser;
            }
            m_clsCallBack.PrintLog("login", "sipvendor"+" strUser("+strUser+")");
            
						
			// The To tag is the value that the computed hash must match.
			String strToTag = clsMessage.m_clsTo.SelectPramemter("Tag");
			if (strToTag == null || strToTag.length() == 0)
				strToTag = "Default_Tag";
            m_clsCallBack.PrintLog("login","sipvendor"+" strToTag("+strToTag+")");
			
			// A non-empty model name is used for the hash and also copied to m_strServerName.
			if(m_clsSetup.m_clsServerInfo != null && m_clsSetup.m_clsServerInfo.m_strModelName != null && m_clsSetup.m_clsServerInfo.m_strModelName.length() != 0) {
				strServerModel = m_clsSetup.m_clsServerInfo.m_strModelName;
				m_strServerName = m_clsSetup.m_clsServerInfo.m_strModelName;
			}
			else
				strServerModel = "Default_Model";
				
			m_clsCallBack.PrintLog("login","sipvendor"+" strServerModel("+strServerModel.toLowerCase()+")");
			
			String m_strVersion;
			
			if(m_clsSetup.m_clsServerInfo != null && m_clsSetup.m_clsServerInfo.m_strVersion != null && m_clsSetup.m_clsServerInfo.m_strVersion.length() != 0)
			{
				int nLength =  m_clsSetup.m_clsServerInfo.m_strVersion.length();
				// Drops the first character, so a version "V3.5" becomes "3.5"; when no version is
				// present, the fixed default text is used instead.
				m_strVersion = m_clsSetup.m_clsServerInfo.m_strVersion.substring(1, nLength);
			}
			else
				m_strVersion = "DFT";
    		

			if(strServerModel.equals("iPECS-LIK")){
				strHashData = strCallId + "@pbxvendor.example(" + m_strVersion + ")";
			}else{
				strHashData = strCallId + "@" + strServerModel.toLowerCase() + ".com(" + m_strVersion + ")";    			
			}
			
			if(strServerModel.equals("iPECS-UCP")){
				System.out.println("iPECS-UCP");
			}

            m_clsCallBack.PrintLog("login", "sipvendor"+" strHashData ("+strHashData+")");
            
            // Two rounds: the hex MD5 of the hash input is joined with ":" and the user, then
            // hashed again; only this second hex value is compared with the To tag.
            strHashDataOne = Md5String(strHashData);
            m_clsCallBack.PrintLog("login", "sipvendor"+" strHashData 1 ("+strHashDataOne+")");
            strHashDataTow = Md5String(strHashDataOne+":"+strUser);
            m_clsCallBack.PrintLog("login", "sipvendor"+" strHashData 2 ("+strHashDataTow+")");

            m_clsCallBack.PrintLog("login","sipvendor"+" strToTag  ("+strToTag+")");	
            
			// To 태그가 서버 정보로 만든 해시 값과 같아야 등록 성공으로 처리
            if(strToTag.equals(strHashDataTow)) 
			{
				m_clsCallBack.PrintLog("login","sipvendor"+" strToTag");
				
				// Saves the accepted CSeq in the stack; CreateRegisterMessage continues from it
				// when the stack has a non-empty local tag.
				m_clsSipStack.m_iRegiSeq = m_iSeq;
				m_clsCallBack.PrintLog("login","RegiSeq" + " == " +m_clsSipStack.m_iRegiSeq);
			
				if(m_clsSetup.m_clsServerInfo != null) {
					System.out.println("20140616 m_clsSetup.m_clsServerInfo != null");
					// A disabled server reports an error and then unregisters at once through
					// Logout, which sends Expires 0.
					if(m_clsSetup.m_clsServerInfo.m_bEnabled == false) {
						System.out.println("20140616 m_clsSetup.m_clsServerInfo.m_bEnabled == false");
						m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
						
						Logout();
						
						return true;
					}
				}
				else {
					System.out.println("20140616 m_clsSetup.m_clsServerInfo == null");
				}
				
				// The refresh interval is half the granted lifetime, so Expires 3600 gives 1800;
				// any value of 0 or more, including 0, is used as is.
				if(clsMessage.m_iExpires > -1) {
					m_clsSetup.m_iRegisterTimeout = clsMessage.m_iExpires/2;
				}
				else {
					// With no usable Expires, the expires parameter of the first Contact is halved
					// instead; if that parameter is absent too, the timeout stays unchanged.
					if(clsMessage.m_clsContactList != null) {
						CSipFrom clsContact = clsMessage.m_clsContactList.get(0);
						if(clsContact != null) {
							String strExpires = clsContact.SelectPramemter("expires");
							if(strExpires != null) {
								m_clsSetup.m_iRegisterTimeout = Integer.parseInt(strExpires)/2;
							}
						}
					}
				}			

				if(m_clsCallBack == null && m_clsSipStack != null) {
					m_clsSipStack.AddCallBack(this);
					m_clsSetup = m_clsSipStack.m_clsSetup;
				}

				if(m_clsCallBack != null) {
					
					boolean bExecuteCallBack = false;
					
					// The listener hears only of state changes: a login while logged out sets
					// m_bLogin, and a logout while logged in clears it. A refresh 200 in an
					// unchanged state fires no callback on its own.
					if(IsLoginMessage() == true) {
						if(m_bLogin == false) {
							System.out.println("20140616 IsLoginMessage() && m_bLogin == false");
								
							bExecuteCallBack = true;
							m_bLogin = true;
						}
					}						
					else {							
						if(m_bLogin == true) {
							System.out.println("20140616 IsLoginMessage() false && m_bLogin == true");
							bExecuteCallBack = true;
							m_bLogin = false;
						}
					}
						
					System.out.println("20140616 IsLoginMessage() = " + IsLoginMessage() + ", m_bLogin = " + m_bLogin + ", bExecuteCallBack = " + bExecuteCallBack);
					
					if(bExecuteCallBack == true) {
						System.out.println("20140616 bExecuteCallBack = " + bExecuteCallBack);
						m_clsCallBack.RegisterSuccess(IsLoginMessage(), clsMessage.m_iStatusCode);
					}
					else {
						// With a non-empty local tag in the stack, success is reported even when
						// the login state did not change.
						if(m_clsSipStack.m_strLocalTAG != null &&
							m_clsSipStack.m_strLocalTAG.length() > 0 && !m_clsSipStack.m_strLocalTAG.equals("")) {
							System.out.println("20140616 bExecuteCallBack HandOver = " + bExecuteCallBack);
							m_clsCallBack.RegisterSuccess(IsLoginMessage(), clsMessage.m_iStatusCode);
						}
					}
				}		
				else {
					System.out.println("20140616 m_clsCallBack == null");
				}
			}
			else {
				// A To tag that does not match the hash counts as a failed registration; dropping
				// the stored request makes the next ExecuteRegister build a new one.
				m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
				
				m_bRecvResponse = true;
				m_clsMessage = null;
				
				m_bLogin = false;
				
				return true;
			}
			}
			break;
			
		case 401:
			// Acts only while a request is outstanding, and takes the first WWW-Authenticate
			// challenge as the stored challenge used for later requests.
			if(m_clsMessage != null) {
				m_clsSetup.m_clsTo = clsMessage.m_clsTo;
				m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
				
				// 인증 정보 재설정
				m_clsSetup.m_clsChallenge = clsMessage.m_clsWwwAuthenticateList.get(0);
				if(m_clsSetup.m_clsServerInfo != null && m_clsSetup.m_clsServerInfo.m_bEnabled == false) {	
					System.out.println("20140623 m_clsSetup.m_clsServerInfo.m_bEnabled == false");
					m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
					
					return true;
				}

				// Resends only when the outstanding request carried no credentials. If
				// AddAuthorization set credentials on the resend, a second 401 ends in
				// RegisterError instead of another retry.
				if(m_clsMessage.m_clsAuthorizationList == null &&
					m_clsMessage.m_clsProxyAuthorizationList == null) {
				
					ReWriteContact(clsMessage);
	
					// ExecuteRegister takes the existing-message path here, so the resend gets the
					// next CSeq and the credentials for the stored challenge.
					ExecuteRegister(clsMessage, true);
				}
				else {
					System.out.println("20140623 m_clsMessage.m_clsAuthorizationList == null");
					
					m_bLogin = false;
					
					m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
					
				}
			}
			break;
			
		case 407:
			if(m_clsMessage != null){
				m_clsSetup.m_clsTo = clsMessage.m_clsTo;
				
				// 인증 정보 재설정
				m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
				// Same flow as 401, except that the challenge comes from the first
				// Proxy-Authenticate header.
				m_clsSetup.m_clsChallenge = clsMessage.m_clsProxyAuthenticateList.get(0);
				
				if(m_clsSetup.m_clsServerInfo != null && m_clsSetup.m_clsServerInfo.m_bEnabled == false) {
					m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
					
					return true;
				}				

				// The same single-retry rule as for 401: a request that already carried
				// credentials is not resent.
				if(m_clsMessage.m_clsAuthorizationList == null &&
					m_clsMessage.m_clsProxyAuthorizationList == null) {
				
					ReWriteContact(clsMessage);
	
					ExecuteRegister(clsMessage, true);
				}
				else {
					m_bLogin = false;
					
					m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
				}
			}
			break;
			
		case 408:
			m_bRecvResponse = true;
			
			// asked before the message is dropped, as in default: a timed-out login is a login error
			if(m_clsCallBack != null)
				m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
			
			m_clsMessage = null;
			
			m_bLogin = false;
			break;
			
		// Any other final code is reported as an error, and the request is dropped so that a new
		// one is built on the next attempt.
		default:
			if(m_clsCallBack != null)
				m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
			
			m_bRecvResponse = true;
			m_clsMessage = null;
			
			m_bLogin = false;
			break;
		}
		return true;
	}

	/*============================================================ 
	| 기능 	: 로그인 여부 확인
	| 입력 	: -
	| 출력 	: 로그인 여부
	===============================================================*/
	boolean IsLogin() {
		return m_bLogin;
	}
	
	/*============================================================ 
	| 기능 	: 로그아웃 설정
	| 입력 	: -
	| 출력 	: -
	===============================================================*/
	void SetLogout() {
		m_bLogin = false;
	}
	
	/*============================================================ 
	| 기능 	: 로그인 메시지인지 확인
	| 입력 	: -
	| 출력 	: -
	===============================================================*/
	private boolean IsLoginMessage() {
		// Decided by the stored request only: Expires greater than 0 means login, and 0 or no
		// stored request means logout. Callers therefore ask before m_clsMessage is cleared.
		if(m_clsMessage != null && m_clsMessage.m_iExpires > 0)
			return true;
		
		return false;
	}

    /*============================================================ 
	| 기능 	: 로그아웃
	| 입력 	: -
	| 출력 	: 성공 여부
	===============================================================*/
	boolean Logout() {
		// A register period of 0 becomes the Expires of the next request, whether ExecuteRegister
		// reuses the stored message or builds a new one.
		m_clsSetup.m_iRegisterPeriod = 0;
		return ExecuteRegister(null, true);
	}

	/*============================================================ 
	| 기능 	: 응답 수신 여부 확인
	| 입력 	: -
	| 출력 	: 성공 여부
	===============================================================*/
	boolean IsRecvResponse() {
		return m_bRecvResponse;
	}	
	
	/*============================================================ 
	| 기능 	: 레지스터 서비스 수행
	| 입력 	: clsResponse 	이전에 들어온 응답 메시지
	|		  bSendStatusInfo 상태 정보 전송 여부
	| 출력 	: 성공 여부
	===============================================================*/
	public boolean ExecuteRegister(CSipMessage clsResponse, boolean bSendStatusInfo) {
		// Without a stored request, it builds a new one, with clsResponse unused, and may first
		// parse a saved challenge string. With a stored request, it bumps the CSeq, resets the Via
		// and credentials, and resends the same request.
		System.out.println("clsSetup  ExecuteRegister in");
		
		// Cleared before sending; a later 200, 408 or other final response sets it again.
		m_bRecvResponse = false;
		
		if(m_clsMessage == null) {
			System.out.println("clsSetup  ExecuteRegister in 0 ");
			if(m_clsSetup != null) {
				// A saved challenge string is parsed only when both the stack's local tag and the
				// string are non-empty.
				if(m_clsSipStack.m_strLocalTAG != null &&
						m_clsSetup.m_strChallenge != null &&
						!m_clsSipStack.m_strLocalTAG.equals("") &&
						!m_clsSetup.m_strChallenge.equals("")) {


					// When the configured local IP differs from the stack's current address,
					// nothing is sent and the method returns false.
					if(m_clsSetup.m_strLocalIp.equals(m_clsSipStack.getLocalIpAddress()) == false) {
						System.out.println("clsSetup  ExecuteRegister in 000222 m_clsSetup.m_strLocalIp " + m_clsSetup.m_strLocalIp);
						System.out.println("clsSetup  ExecuteRegister in 000222 m_clsSipStack.getLocalIpAddress() " + m_clsSipStack.getLocalIpAddress());
						return false;
					}

					System.out.println("clsSetup  ExecuteRegister in 1" + m_clsSetup.m_strChallenge);
					
					m_clsSetup.m_clsChallenge = new CSipChallenge();
					if(m_clsSetup.m_clsChallenge == null) {
						System.out.println("clsSetup  ExecuteRegister in 1-1 " + m_clsSetup.m_strChallenge);
						return false;
					}

					System.out.println("clsSetup  ExecuteRegister in 2");
					
					// A parse failure aborts before any message is built, leaving m_clsMessage
					// null.
					if(m_clsSetup.m_clsChallenge.Parse(m_clsSetup.m_strChallenge, 0) == -1) {
						System.out.println("20140405 m_clsChallenge Parse iPos == -1");
						
						return false;
					}

					System.out.println("clsSetup  ExecuteRegister in 3" + m_clsSetup.m_clsChallenge.toString());
				}

				System.out.println("clsSetup  ExecuteRegister in 0-1");
				// The new request is stored, so the next response or call works on this same
				// object.
				m_clsMessage = CreateRegisterMessage();
				
				// 이전에 사용하던 인증 정보가 있으면
				if(m_clsSetup.m_clsChallenge != null) {
					System.out.println("clsSetup.m_clsChallenge != null 111");
					CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, null);
				}
				
				if(m_clsMessage != null)
					m_clsSipStack.SendMessage(m_clsMessage);
			}
		}
		else {
			System.out.println("clsSetup ExceuteRegister strLocalTag != null 1" + m_clsSipStack.m_strLocalTAG);
			if(m_clsSipStack.m_strLocalTAG != null &&
				m_clsSipStack.m_strLocalTAG.length() > 0 && !m_clsSipStack.m_strLocalTAG.equals("")) {
				System.out.println("clsSetup ExceuteRegister strLocalTag != null 2");
				if(m_clsSetup.m_strLocalIp != null &&
						m_clsSipStack.getLocalIpAddress() != null) {
						if(m_clsSetup.m_strLocalIp.equals(m_clsSipStack.getLocalIpAddress()) == false) {
							System.out.println("clsSetup ExceuteRegister m_clsSetup.m_strLocalIp = " + m_clsSetup.m_strLocalIp + ", " + m_clsSipStack.getLocalIpAddress());
						}
					}
			}
			
			// Each resend takes the next CSeq, so a request sent with 1 goes out again with 2
			// after a 401.
			m_iSeq++;
			m_clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSeq, "REGISTER");
			if(m_clsMessage.m_clsCSeq == null) {
				System.out.println("clsSetup  ExecuteRegister in 3 error");
				return false;
			}			
			
			// The old Via is removed and a single new one is added below with the current local
			// address.
			m_clsMessage.m_clsViaList.clear();
			
			// Old credentials are cleared so they are never resent; they are added again below
			// only from a stored challenge or from the response.
			m_clsMessage.m_clsAuthorizationList = null;
			m_clsMessage.m_clsProxyAuthorizationList = null;
			m_clsMessage.m_iExpires = m_clsSetup.m_iRegisterPeriod;

			if(bSendStatusInfo == true) {
				// From CSeq 3 on, an "idle" status is left out, so CSeq 2 still carries "idle" and
				// CSeq 3 carries none; any other status is always copied.
				if(m_clsMessage.m_clsCSeq.m_iDigit > 2 && m_clsSetup.m_strStatusInfo != null &&
					m_clsSetup.m_strStatusInfo.equals("idle")) {
					System.out.println("20151221 Seq > 2 m_strStatusInfo = null");
					m_clsMessage.m_strStatusInfo = null;
				}
				else {
					m_clsMessage.m_strStatusInfo = m_clsSetup.m_strStatusInfo;
				}
			
			}
			else {
				m_clsMessage.m_strStatusInfo = null;
			}
			
			// The Via transport is always UDP, whatever GetSipProtocol would choose.
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if(clsVia == null)
				return false;
			m_clsMessage.m_clsViaList.add(clsVia);
			
			// 이전에 사용하던 인증 정보가 있으면
			if(m_clsSetup.m_clsChallenge != null) {
				System.out.println("clsSetup.m_clsChallenge != null 222");
				// The stored challenge is preferred, and the passed response is used for
				// credentials only when no challenge is stored.
				CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, null);
			}
			else if(clsResponse != null) {
				System.out.println("clsResponse != null");
				CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, clsResponse);
			}
			m_clsSipStack.SendMessage(m_clsMessage);
		}
		
		return true;
	}

	/**
	 * Always builds a new request and replaces any stored one, so the CSeq follows
	 * CreateRegisterMessage. Unlike ExecuteRegister it does not compare local IPs, and it returns
	 * true even when nothing was sent.
	 */
	public boolean ExecuteReRegister() {
		System.out.println("clsSetup  Execute Re-Register in");
		
		m_bRecvResponse = false;
		System.out.println("clsSetup  Execute Re-Register in 0 ");
			if(m_clsSetup != null) {
				if(m_clsSipStack.m_strLocalTAG != null &&
						m_clsSetup.m_strChallenge != null &&
						!m_clsSipStack.m_strLocalTAG.equals("") &&
						!m_clsSetup.m_strChallenge.equals("")) {

					System.out.println("20140616 m_strLocalTAG notnull");
										
					System.out.println("clsSetup  Execute Re-Register in 1" + m_clsSetup.m_strChallenge);
										
					m_clsSetup.m_clsChallenge = new CSipChallenge();
					if(m_clsSetup.m_clsChallenge == null) {
						System.out.println("clsSetup  Execute Re-Register in 1-1 " + m_clsSetup.m_strChallenge);
						return false;
					}

					System.out.println("clsSetup  Execute Re-Register in 2");
					
					if(m_clsSetup.m_clsChallenge.Parse(m_clsSetup.m_strChallenge, 0) == -1) {
						System.out.println("20140405 m_clsChallenge Parse iPos == -1");
						
						return false;
					}

					System.out.println("clsSetup  Execute Re-Register in 3" + m_clsSetup.m_clsChallenge.toString());
				}

				System.out.println("clsSetup  Execute Re-Register in 0-1");
				m_clsMessage = CreateRegisterMessage();
				
				// 이전에 사용하던 인증 정보가 있으면
				if(m_clsSetup.m_clsChallenge != null) {
					System.out.println("clsSetup.m_clsChallenge != null 111");
					CSipAuthUtility.AddAuthorization(m_clsSetup, m_clsMessage, null);
				}
				
				if(m_clsMessage != null)
					m_clsSipStack.SendMessage(m_clsMessage);
			}
		
		
		return true;
	}
	
	/*============================================================ 
	| 기능 	: SIP Protocol 설정
	| 입력 	: clsMessage 	Sip Message
	| 출력 	: SIP Protocol
	===============================================================*/
	ESipProtocol GetSipProtocol(CSipMessage clsMessage) {
		// Returns the transport cached on the message when one is set; otherwise it works it out
		// and stores it on the message, so later calls return at once.
		if(clsMessage.m_eProtocol != ESipProtocol.E_NONE)
			return clsMessage.m_eProtocol;
		
		// Requests use the Request-URI: the "sips" scheme means TLS, and transport=tcp or
		// transport=tls (in any case) picks TCP or TLS. Anything else falls back to the configured
		// protocol.
		if(clsMessage.IsRequest() == true) {
			if(clsMessage.m_clsReqUri != null) {
				if(clsMessage.m_clsReqUri.m_strProtocol != null &&
					clsMessage.m_clsReqUri.m_strProtocol.equals("sips")) {
					clsMessage.m_eProtocol = ESipProtocol.E_TLS;
					
					return ESipProtocol.E_TLS;
				}
				
				String strTransport =  CSipUtility.ParameterSearch(clsMessage.m_clsReqUri.m_clsUriParameterList, "transport");
				if(strTransport != null) {
					if(strTransport.equalsIgnoreCase("tcp")) {
						clsMessage.m_eProtocol = ESipProtocol.E_TCP;
						
						return ESipProtocol.E_TCP;
					}
					else if(strTransport.equalsIgnoreCase("tls")) {
						clsMessage.m_eProtocol = ESipProtocol.E_TLS;
						
						return ESipProtocol.E_TLS;
					}
				}
			}
			
			clsMessage.m_eProtocol = m_clsSetup.m_eProtocol;
			
			return m_clsSetup.m_eProtocol;
		}
		else {
			// Responses use the transport of the first Via; a missing or unknown transport
			// defaults to UDP.
			if(clsMessage.m_clsViaList != null && clsMessage.m_clsViaList.size() > 0) {
				CSipVia clsVia = clsMessage.m_clsViaList.get(0);
				if(clsVia != null && clsVia.m_strTransport != null) {
					if(clsVia.m_strTransport.equalsIgnoreCase("udp")) {
						clsMessage.m_eProtocol = ESipProtocol.E_UDP;
						
						return ESipProtocol.E_UDP;
					}
					else if(clsVia.m_strTransport.equalsIgnoreCase("tcp")) {
						clsMessage.m_eProtocol = ESipProtocol.E_TCP;
						
						return ESipProtocol.E_TCP;
					}
					else if(clsVia.m_strTransport.equalsIgnoreCase("tls")) {
						clsMessage.m_eProtocol = ESipProtocol.E_TLS;
						
						return ESipProtocol.E_TLS;
					}
				}
			}
			
			clsMessage.m_eProtocol = ESipProtocol.E_UDP;						
			
			return ESipProtocol.E_UDP;
		}
	}

	/**
	 * Reads rport and received from the first Via of a response. When both match the local port
	 * and IP there is no address translation, and the SIP ping period is set to 0.
	 */
	private void ReWriteContact(CSipMessage clsMessage) {
		if(clsMessage.m_clsViaList != null) {
			CSipVia clsVia = clsMessage.m_clsViaList.get(0);
			if(clsVia != null) {
				String strPort = clsVia.SelectPramemter("rport");
				String strIp = clsVia.SelectPramemter("received");
				
				if(strPort != null && strIp != null) {
					// 주소 변환이 없으면 SIP Ping 을 사용하지 않고 주기적으로 Binding 전송
					if(m_clsSetup.m_iLocalSipPort == Integer.parseInt(strPort) &&
						m_clsSetup.m_strLocalIp.equals(strIp)) {
						m_clsSetup.m_iSipPingPeriod = 0;
					}
				}
			}
			
			if(m_clsSetup.m_bReWriteContact == true) {
				CSipVia clsVia2 = clsMessage.m_clsViaList.get(0);
				if(clsVia2 != null) {
					String strPort2 = clsVia2.SelectPramemter("rport");
					String strIp2 = clsVia2.SelectPramemter("received");
					
					if(strPort2 != null && strIp2 != null) {
						// 주소 변환이 없으면 SIP Ping 을 사용하지 않고 주기적으로 Binding 전송
						if(m_clsSetup.m_iLocalSipPort == Integer.parseInt(strPort2) &&
							m_clsSetup.m_strLocalIp.equals(strIp2)) {
							m_clsSetup.m_iSipPingPeriod = 0;
						}
						
						m_clsSetup.m_strLocalIp = strIp2;
						m_clsSetup.m_iLocalSipPort = Integer.parseInt(strPort2);
						
						// The stored request's Contact is replaced with the new address, so the
						// next REGISTER advertises it.
						CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
						if(clsContact != null) {
							m_clsMessage.m_clsContactList.clear();
							m_clsMessage.m_clsContactList.add(clsContact);
						}
					}
				}
			}		
		}
	}

	/*============================================================ 
	| 기능 	: 레지스터 메시지 생성
	| 입력 	: -
	| 출력 	: CSipMessage 레지스터 메시지 정보
	===============================================================*/
	private CSipMessage CreateRegisterMessage() {
		// Builds a new REGISTER addressed to the SIP domain and returns null if any required part
		// cannot be created.
		System.out.println("clsSetup CreateRegisterManage m_clsSetup.m_strLocalIp = " + m_clsSetup.m_strLocalIp + ", m_clsSetup.m_iLocalSipPort = " +  m_clsSetup.m_iLocalSipPort);
		
		CSipMessage clsMessage = new CSipMessage();
		if(clsMessage == null)
			return null;
		
		// Start Line
		clsMessage.m_strSipMethod = "REGISTER";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if(clsMessage.m_clsReqUri == null)
			return null;

		System.out.println("m_clsSipStack.m_strLocalTAG" + " == " +m_clsSipStack.m_strLocalTAG);
		// With a non-empty local tag, numbering continues from the sequence the stack saved on the
		// last accepted 200; for example, a saved 5 gives CSeq 6. Otherwise it continues from this
		// object's counter.
		if(m_clsSipStack.m_strLocalTAG != null && !m_clsSipStack.m_strLocalTAG.equals(""))
		{
			m_iSeq = m_clsSipStack.m_iRegiSeq;
			System.out.println("Seq = " +m_iSeq+", m_clsSipStack.m_iRegiSeq = " + m_clsSipStack.m_iRegiSeq);
		}
		
		m_iSeq++;
		
		// CSeq
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSeq, "REGISTER");
		if(clsMessage.m_clsCSeq == null)
			return null;
				
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if(clsVia == null)
			return null;
		
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if(clsMessage.m_clsViaList == null)
			return null;
		
		// 상태 정보
		if(m_clsSipStack.m_strLocalTAG != null && !m_clsSipStack.m_strLocalTAG.equals(""))
		{
			// The initial status info is "busy" when the stack has a non-empty local tag and
			// "idle" otherwise.
			clsMessage.m_strStatusInfo = "busy";	
		}else{
			clsMessage.m_strStatusInfo = "idle";
		}
		
		clsMessage.m_clsViaList.add(clsVia);

		// From, To , Call-Id
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);
		// A new Call-ID is built from the local IP, and a 200 carrying a Call-ID later replaces it
		// in the stored request.
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		// Expires
		clsMessage.m_iExpires = m_clsSetup.m_iRegisterPeriod;			
							
		System.out.println("20140616 m_clsSetup.m_strLocalIp = " + m_clsSetup.m_strLocalIp + "m_clsSetup.m_iLocalSipPort = " +  m_clsSetup.m_iLocalSipPort);
		
		// Contact
		CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if(clsContact == null)
			return null;
		
		// The Contact carries the user ID and the current local IP and port; ReWriteContact may
		// replace it after a response.
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if(clsMessage.m_clsContactList == null)
			return null;
		
		clsMessage.m_clsContactList.add(clsContact);

		return clsMessage;
	}
	
}
