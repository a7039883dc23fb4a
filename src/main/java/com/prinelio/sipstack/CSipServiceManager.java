/*
 * Sends and receives SIP MESSAGE text messages and maintains three SUBSCRIBE dialogs (general,
 * call-forward, do-not-disturb), acting as a callback registered with the SIP stack. Outgoing
 * texts are Base64-encoded in the configured SMS charset, kept in a map keyed by Call-ID, and
 * matched against MESSAGE responses so the service callback learns each send result. Incoming
 * MESSAGE and NOTIFY requests are parsed from plain text, header-style or XML bodies, answered
 * with 200 OK and passed to the service callback. Each subscription keeps its own stored message
 * and CSeq counter; the first Execute call builds and sends it, and later calls resend it with a
 * new CSeq and Via. Setting the call-forward or do-not-disturb body also creates the general
 * subscription if needed and resets its Expires, which the feature-event NOTIFY handling later
 * uses to send a single unsubscribe.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipMessageHeaderType;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CSipServiceManager implements ISipStackCallBack {

	/**
	 * Pending outgoing texts keyed by the Call-ID string from GetKey; every access in this class
	 * synchronizes on the map itself, and an entry is removed once a final response (status 200 or
	 * above) arrives.
	 */
	private HashMap<String, CSipSms>	m_clsSmsMap				= new HashMap<String, CSipSms>();
	/**
	 * Receives incoming texts, notifications and send results; while null, incoming MESSAGE
	 * requests are not answered and RecvRequest returns false for them.
	 */
	private ISipServiceCallBack			m_clsCallBack			= null;
	private CSipStack					m_clsSipStack;
	private CSipStackSetup				m_clsSetup;

	/**
	 * General subscription, kept so refreshes and the later unsubscribe reuse the same Call-ID;
	 * its counter is incremented before each use, so the first CSeq is 1.
	 */
	private CSipMessage					m_clsSubscribeMessage = null;
	private int							m_iSubscribeSeq = 0;
	
	/**
	 * Do-not-disturb subscription and its CSeq counter, advanced the same way as the general one.
	 */
	private CSipMessage					m_clsDoNotDisturbSubscribeMessage = null;
	private int							m_iDoNotDisturbSubscribeSeq = 0;
	
	/**
	 * Call-forward subscription and its CSeq counter, advanced the same way as the general one.
	 */
	private CSipMessage					m_clsCallForwardSubscribeMessage = null;
	private int							m_iCallForwardSubscribeSeq = 0;
	
	/**
	 * Callers must pass a non-null stack, because the other methods use the stack and the setup
	 * copied from it without checking them for null; registering here is what makes the stack call
	 * RecvRequest and RecvResponse.
	 */
	CSipServiceManager(CSipStack clsSipStack) {
		m_clsSipStack = clsSipStack;
		if (m_clsSipStack != null) {
			m_clsSipStack.AddCallBack(this);
			m_clsSetup = m_clsSipStack.m_clsSetup;
		}
	}

	/**
	 * Returns true only when the message was built, recorded and handed to the stack; a negative
	 * id, a null callee or text, or an id that is still pending gives false and sends nothing.
	 */
	public boolean SendSms(int iSmsId, String strCaller, String strCallee, String strSms) {
		boolean bReulst = false;
		if (iSmsId >= 0) {
			if (strCallee != null && strSms != null) {
				if (IsExist(iSmsId) == false) {
					CSipSms clsSms = new CSipSms();
					if (clsSms != null) {
						clsSms.m_iId = iSmsId;
						clsSms.m_strCaller = strCaller;
						clsSms.m_strCallee = strCallee;
						clsSms.m_strSms = strSms;
						
						// Encoding
						try {
							// Encoded with the configured SMS charset, EUC-KR when unset; if
							// encoding fails the exception is swallowed and the unencoded text
							// stays in m_strSms.
							byte[] arrSms = strSms.getBytes(m_clsSetup.m_strSMSCharSet == null ? "EUC-KR" :  m_clsSetup.m_strSMSCharSet);
							clsSms.m_strSms = CBase64.Encode(arrSms);
						} catch (Exception e) {
						}
					
						CSipMessage clsMessage = clsSms.CreateMessage(m_clsSetup);
						if (clsMessage != null) {
							// The entry is stored before sending so that RecvResponse can find it
							// by the response's Call-ID.
							String strKey = GetKey(clsMessage);
							
							synchronized (m_clsSmsMap) {
								m_clsSmsMap.put(strKey, clsSms);
							}
							m_clsSipStack.SendMessage(clsMessage);
							bReulst = true;
						}
					}
				}
			}
		}
		return bReulst;
	}

	/**
	 * Multi-callee variant with the same rejection rules; it returns the Call-ID key (null on
	 * rejection), which is the same key later passed to SentSms.
	 */
	public String SendSms(int iSmsId, String strCaller, String[] arrCallee, String strSms) {
		String strKey = null;
		if (iSmsId >= 0) {
			if (arrCallee != null && arrCallee.length != 0 && strSms != null) {
				if (IsExist(iSmsId) == false) {
					CSipSms clsSms = new CSipSms();
					if (clsSms != null) {
						clsSms.m_iId = iSmsId;
						clsSms.m_strCaller = strCaller;
						clsSms.m_arrCallee = arrCallee;
						clsSms.m_strSms = strSms;

						// Encoding
						try {
							byte[] arrSms = strSms.getBytes(m_clsSetup.m_strSMSCharSet == null ? "EUC-KR" :  m_clsSetup.m_strSMSCharSet);
							clsSms.m_strSms = CBase64.Encode(arrSms);
						} catch (Exception e) {
						}

						CSipMessage clsMessage = clsSms.CreateMessage(m_clsSetup);
						if (clsMessage != null) {
							strKey = GetKey(clsMessage);

							synchronized (m_clsSmsMap) {
								m_clsSmsMap.put(strKey, clsSms);
							}
							m_clsSipStack.SendMessage(clsMessage);
						}
					}
				}
			}
		}
		return strKey;
	}

	public void SetCallBack(ISipServiceCallBack clsCallBack) {
		m_clsCallBack = clsCallBack;
	}

	/**
	 * A request and its responses carry the same Call-ID, so this yields the same key on both the
	 * send and the receive side.
	 */
	String GetKey(CSipMessage clsMessage) {
		return clsMessage.m_clsCallId.toString();
	}

	@Override
	public boolean RecvRequest(CSipMessage clsMessage) {
		boolean bResult = false;
		if (clsMessage.IsMethod("MESSAGE")) {
			// Without a callback or a Content-Type, the MESSAGE gets no response at all.
			if (m_clsCallBack != null && clsMessage.m_clsContentType != null) {
				if (clsMessage.m_clsContentType.Equal("text", "plain")) {
					if (clsMessage.m_strBody == null) {
						return false;
					}
					// Plain-text messages take the sender from the Reply-To header rather than
					// From; a missing or unparsable Reply-To drops the message without a response.
					CSipHeader clsHeader = clsMessage.SelectHeader("Reply-To");
					if (clsHeader == null) {
						return false;
					}
					CSipFrom clsReplyTo = new CSipFrom();
					if (clsReplyTo == null) {
						return false;
					}
					if (clsReplyTo.Parse(clsHeader.m_strValue, 0) == -1) {
						return false;
					}
					if (clsReplyTo.m_clsUri == null || clsReplyTo.m_clsUri.m_strUser == null) {
						return false;
					}
					String strCaller = clsReplyTo.m_clsUri.m_strUser;
					String strMessage = clsMessage.m_strBody;

					String strDisplayName = "";
					if (clsReplyTo.m_strDisplayName != null) {
						try {
							// Display names arrive URL-encoded, e.g. "Front%20Desk" becomes "Front
							// Desk"; the configured charset is used, UTF-8 when unset, and on
							// failure the name stays empty.
							strDisplayName = URLDecoder.decode(clsReplyTo.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					CSipMessage clsResponse;
					if (m_clsCallBack != null) {
						// The 200 OK goes out before the callback runs, so the sender is
						// acknowledged whatever the callback does.
						clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
						m_clsSipStack.SendMessage(clsResponse);

						m_clsCallBack.RecvSms(strCaller, strDisplayName, strMessage);
						bResult = true;
					}
				} else if (clsMessage.m_clsContentType.Equal("application", "xnpim+xml")) {
					// The XML variant identifies the sender by the From header instead of
					// Reply-To.
					if ( clsMessage.m_clsFrom == null || clsMessage.m_clsFrom.m_clsUri == null || clsMessage.m_clsFrom.m_clsUri.m_strUser == null) {
						return false;
					}
					String strCaller = clsMessage.m_clsFrom.m_clsUri.m_strUser;
					String strDisplayName = "";
					if (clsMessage.m_clsFrom.m_strDisplayName != null) {
						try {
							strDisplayName = URLDecoder.decode(clsMessage.m_clsFrom.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The text sits Base64-encoded, in the SMS charset, in the context attribute
					// of the first sendMessage element; a missing element or attribute throws, the
					// catch returns nothing, and no response is sent.
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Do not resolve entities declared in the received body
						dbf.setExpandEntityReferences(false);
						try {
							// This feature is parser-specific; if the parser rejects it the
							// exception is ignored and parsing continues with only entity
							// expansion disabled.
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (Exception e) {
						}
						DocumentBuilder parser = dbf.newDocumentBuilder();
						Document dc = parser.parse(new InputSource(new StringReader(clsMessage.m_strBody)));

						NodeList clsList = dc.getElementsByTagName("sendMessage");

						NamedNodeMap clsMap = clsList.item(0).getAttributes();
						Node clsNode = clsMap.getNamedItem("context");

						byte[] arrData = CBase64.Decode(clsNode.getNodeValue());
						String strMessage = new String(arrData, m_clsSetup.m_strSMSCharSet == null ? "EUC-KR" :  m_clsSetup.m_strSMSCharSet);
						CSipMessage clsResponse;
						if (m_clsCallBack != null) {
							clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
							m_clsSipStack.SendMessage(clsResponse);

							m_clsCallBack.RecvSms(strCaller, strDisplayName, strMessage);
							bResult = true;
						}
					} catch (Exception e) {}
				}
			}
		} else if (clsMessage.IsMethod("NOTIFY")) {
			if ( m_clsSipStack.m_clsSipLog != null) {
				m_clsSipStack.m_clsSipLog.DebugLog( "Notify NOTIFY()" );
			}
			if (m_clsCallBack != null && clsMessage.m_clsContentType != null) {
				// Both Messages-Waiting and Voice-Message lines must be present for the 200 OK and
				// callback; otherwise the request falls through to the Call-ID checks below.
				if (clsMessage.m_clsContentType.Equal("application", "simple-message-summary")) {
					CSipMessageHeaderType clsBody = new CSipMessageHeaderType();
					clsBody.Parse(clsMessage.m_strBody);
					CSipHeader clsHeader1 = clsBody.SelectHeader("Messages-Waiting");
					CSipHeader clsHeader2 = clsBody.SelectHeader("Voice-Message");

					if (clsHeader1 != null && clsHeader2 != null) {
						CSipMessage clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
						m_clsSipStack.SendMessage(clsResponse);
						m_clsCallBack.RecvNotify("Voice-Message", clsHeader1.m_strValue, clsHeader2.m_strValue, "", "");
					}
				} else if (clsMessage.m_clsContentType.Equal("application", "x-as-feature-event+xml")) {
					
					// Feature-event NOTIFYs without a usable From user are rejected with false and
					// no response.
					if ( clsMessage.m_clsFrom == null || clsMessage.m_clsFrom.m_clsUri == null || clsMessage.m_clsFrom.m_clsUri.m_strUser == null) {
						return false;
					}

					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Do not resolve entities declared in the received body
						dbf.setExpandEntityReferences(false);
						try {
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (Exception e) {
						}
						DocumentBuilder parser = dbf.newDocumentBuilder();
						Document dc = parser.parse(new InputSource(new StringReader(clsMessage.m_strBody)));
						
						// The do-not-disturb event is checked first and ends with return true, so
						// a body carrying both events never reaches the forwarding branch; a
						// missing doNotDisturbOn element throws and yields false.
						Node node = dc.getElementsByTagName("DoNotDisturbEvent").item(0);
						if ( node != null ){
							Element fstElmnt = (Element)node;
							NodeList nameList = fstElmnt.getElementsByTagName("doNotDisturbOn").item(0).getChildNodes();
							String strStatus = nameList.item(0) != null ? nameList.item(0).getNodeValue() : "";
							
							if ( m_clsSipStack.m_clsSipLog != null) {
								m_clsSipStack.m_clsSipLog.DebugLog( "RecvNotify doNotDisturbOn()" + strStatus );
							}

							// Only when the callback accepts the event is the 200 OK sent and the
							// general subscription ended; if it declines, no response is sent yet
							// true is still returned.
							if ( m_clsCallBack.RecvNotify("DoNotDisturbEvent", strStatus, "", "", "") == true ){
								// 200 OK
								CSipMessage clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
								m_clsSipStack.SendMessage(clsResponse);
								
								// A general subscription built here takes its Expires from the
								// setup period, so if that period is non-zero it is sent straight
								// away as an unsubscribe; if building fails, the null dereference
								// below is caught and false is returned after the 200 OK was
								// already sent.
								if ( m_clsSubscribeMessage == null ) {
									m_clsSubscribeMessage = CreateSubscribeMessage();
								}
								
								// Non-zero Expires marks the subscription as still active; after
								// this block it is zero, so later events skip the unsubscribe
								// until a Set...Body call re-arms it.
								if ( m_clsSubscribeMessage.m_iExpires != 0 ){
									// CSeq 증가
									++m_iSubscribeSeq;
									// The existing CSeq object is updated in place, keeping the
									// dialog's Call-ID while moving to the next sequence number.
									m_clsSubscribeMessage.m_clsCSeq.m_iDigit = m_iSubscribeSeq;
									
									// Via 삭제 및 추가
									CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
									if (clsVia != null) {
										m_clsSubscribeMessage.m_clsViaList.clear();
										m_clsSubscribeMessage.m_clsViaList.add(clsVia);
									}
									
									// unsubscribe
									m_clsSubscribeMessage.m_iExpires = 0;
									// Body, type and length are cleared so the stored message
									// becomes a body-less Expires 0 request.
									m_clsSubscribeMessage.m_strBody = null;
									m_clsSubscribeMessage.m_clsContentType = null;
									m_clsSubscribeMessage.m_iContentLength = 0;
									m_clsSipStack.SendMessage( m_clsSubscribeMessage );
								}
							}
							return true;
						}
						
						// The forwarding event needs forwardStatus, forwardingType and forwardTo
						// elements to exist, or the lookup throws and false is returned; an
						// element without text gives an empty string.
						node = dc.getElementsByTagName("ForwardingEvent").item(0);
						if ( node != null ){	
							Element fstElmnt = (Element)node;
							String strStatus = "";
							String strForwardType = "";
							String strForwardTo = "";

							NodeList nameList = fstElmnt.getElementsByTagName("forwardStatus").item(0).getChildNodes();
							if ( nameList != null && nameList.item(0) != null ) {
				                strStatus = nameList.item(0).getNodeValue();
							}
							
							nameList = fstElmnt.getElementsByTagName("forwardingType").item(0).getChildNodes();
							if ( nameList != null && nameList.item(0) != null ) {
								strForwardType = nameList.item(0).getNodeValue();
							}
							
							nameList = fstElmnt.getElementsByTagName("forwardTo").item(0).getChildNodes();
							if ( nameList != null && nameList.item(0) != null ) {
								strForwardTo = nameList.item(0).getNodeValue();
							}
							
							// Same accept, reply and unsubscribe sequence as the do-not-disturb
							// branch, but afterwards control continues to the Call-ID checks
							// below.
							if ( m_clsCallBack.RecvNotify("ForwardingEvent", strStatus, strForwardType, strForwardTo, "") == true ){
								
								// 200 OK
								CSipMessage clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
								m_clsSipStack.SendMessage(clsResponse);
								
								if ( m_clsSubscribeMessage == null ) {
									m_clsSubscribeMessage = CreateSubscribeMessage();
								}
								
								if ( m_clsSubscribeMessage.m_iExpires != 0 ){
									// CSeq 증가
									++m_iSubscribeSeq;
									m_clsSubscribeMessage.m_clsCSeq.m_iDigit = m_iSubscribeSeq;
									
									// Via 삭제 및 추가
									CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
									if (clsVia != null) {
										m_clsSubscribeMessage.m_clsViaList.clear();
										m_clsSubscribeMessage.m_clsViaList.add(clsVia);
									}
									
									// unsubscribe
									m_clsSubscribeMessage.m_iExpires = 0;
									m_clsSubscribeMessage.m_strBody = null;
									m_clsSubscribeMessage.m_clsContentType = null;
									m_clsSubscribeMessage.m_iContentLength = 0;
									m_clsSipStack.SendMessage( m_clsSubscribeMessage );
								}
							}
						}						
					} catch (Exception e) {
						return false;
					}
				}
			}
			
			// NOTIFYs whose Call-ID belongs to the call-forward or do-not-disturb dialog get a 200
			// OK here and return true.
			if ( m_clsCallForwardSubscribeMessage != null ) {
				if ( m_clsSipStack.m_clsSipLog != null) {
					m_clsSipStack.m_clsSipLog.DebugLog( "Notify m_clsCallForwardSubscribeMessage()" );
				}
				if ( m_clsCallForwardSubscribeMessage.m_clsCallId.Equal(clsMessage.m_clsCallId)){
					CSipMessage clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
					m_clsSipStack.SendMessage(clsResponse);
					return true;
				}
			}
			
			if ( m_clsDoNotDisturbSubscribeMessage != null ) {
				if ( m_clsSipStack.m_clsSipLog != null) {
					m_clsSipStack.m_clsSipLog.DebugLog( "Notify m_clsDoNotDisturbSubscribeMessage()" );
				}
				if ( m_clsDoNotDisturbSubscribeMessage.m_clsCallId.Equal(clsMessage.m_clsCallId)){
					CSipMessage clsResponse = clsMessage.CreateResponse(200, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
					m_clsSipStack.SendMessage(clsResponse);
					return true;
				}
			}
			
			// A NOTIFY that matched nothing still returns true, without any response.
			return true;
		}
		return bResult;
	}

	@Override
	public boolean RecvResponse(CSipMessage clsMessage) {
		boolean bReuslt = false;
		if (clsMessage.IsMethod("MESSAGE")) {
			int iSize;
			synchronized (m_clsSmsMap) {
				iSize = m_clsSmsMap.size();
			}
			// The size check and the lookup are separate locked steps; if the entry disappears in
			// between, the lookup gives null and false is returned.
			if (iSize != 0) {
				String strKey = GetKey(clsMessage);

				CSipSms clsSms;
				synchronized (m_clsSmsMap) {
					clsSms = m_clsSmsMap.get(strKey);
				}
				if (clsSms != null) {
					if (m_clsCallBack != null) {
						m_clsCallBack.SentSms(clsSms.m_iId, clsMessage.m_iStatusCode, strKey);
						bReuslt = true;
					}
					
					if (clsMessage.m_iStatusCode >= 200) {
						synchronized (m_clsSmsMap) {
							m_clsSmsMap.remove(strKey);
						}
					}
					bReuslt = true;
				}
			}
		}
		return bReuslt;
	}

	/**
	 * Linear scan comparing the SMS id of every pending entry; an id becomes free again once its
	 * entry is removed on a final response.
	 */
	private boolean IsExist(int iSmsId) {
		boolean bRes = false;

		synchronized (m_clsSmsMap) {
			if (m_clsSmsMap.size() > 0) {
				Set<Map.Entry<String, CSipSms>> clsSet = m_clsSmsMap.entrySet();
				Iterator<Map.Entry<String, CSipSms>> clsIterator = clsSet.iterator();

				while (clsIterator.hasNext()) {
					Map.Entry<String, CSipSms> clsEntry = clsIterator.next();

					if (clsEntry.getValue().m_iId == iSmsId) {
						bRes = true;
						break;
					}
				}
			}
		}

		return bRes;
	}
	
	/**
	 * First call builds and sends the subscription; if building fails the field stays null and the
	 * next call tries again. Later calls resend the same dialog with a new CSeq, a fresh Via and a
	 * rebuilt body. False comes only from a failed CSeq or Via creation on a refresh.
	 */
	public boolean ExecuteCallForwardSubscirbe() {
		if( m_clsSipStack.m_clsSipLog != null ) {
			m_clsSipStack.m_clsSipLog.DebugLog( "ExecuteCallForwardSubscirbe()" );
		}
		
		if ( m_clsCallForwardSubscribeMessage == null ) {
			if ( m_clsSetup != null ){
				m_clsCallForwardSubscribeMessage = CreateCallForwardSubscribeMessage();

				if ( m_clsCallForwardSubscribeMessage != null ){
					m_clsSipStack.SendMessage(m_clsCallForwardSubscribeMessage);
				}
			}
		} else {
			// CSeq 증가
			++m_iCallForwardSubscribeSeq;
			
			// A new CSeq object replaces the old one; the counter is shared with creation, so
			// creation uses 1 and the first refresh 2.
			m_clsCallForwardSubscribeMessage.m_clsCSeq = CSipCSeq.Create(m_iCallForwardSubscribeSeq, "SUBSCRIBE");
			if (m_clsCallForwardSubscribeMessage.m_clsCSeq == null) {
				return false;
			}
			
			// Via 삭제 및 추가
			m_clsCallForwardSubscribeMessage.m_clsViaList.clear();
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if (clsVia == null) {
				return false;
			}
			m_clsCallForwardSubscribeMessage.m_clsViaList.add(clsVia);

			// Body & Expires 설정
			SetCallForwardSubscirbeBody(m_clsCallForwardSubscribeMessage);
			
			// 전송
			m_clsSipStack.SendMessage(m_clsCallForwardSubscribeMessage);
		}
		
		return true;
	}
	
	/**
	 * Returns null unless both the forwarding type and the forwarding target user are configured;
	 * otherwise builds a SUBSCRIBE to the domain with From and To set to the local user, a new
	 * Call-ID and a local Contact.
	 */
	CSipMessage CreateCallForwardSubscribeMessage() {
		CSipMessage clsMessage = null;
		if ( m_clsSetup.m_strCallForwardingType == null || m_clsSetup.m_strCallForwardingUserId == null ){
			return clsMessage;
		}
		
		clsMessage = new CSipMessage();
		if (clsMessage == null) {
			return null;
		}
		
		clsMessage.m_strSipMethod = "SUBSCRIBE";
		clsMessage.m_strSipVersion = "SIP/2.0";

		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) {
			return null;
		}

		// CSeq 증가
		++m_iCallForwardSubscribeSeq;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iCallForwardSubscribeSeq, "SUBSCRIBE");
		if (clsMessage.m_clsCSeq == null) {
			return null;
		}
		
		// Vai
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsVia == null) {
			return null;
		}
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) {
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
		
		// Caller ID
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		
		// CallID 설정
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		// Contact
        CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsContact == null) {
			return null;
		}
        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null) {
			return null;
        }
        clsMessage.m_clsContactList.add( clsContact );
        
        // Event
        clsMessage.AddHeader("Event","ipecs-feature-event");
        
        // Body
        SetCallForwardSubscirbeBody(clsMessage);

		return clsMessage;
	}
	
	/**
	 * Besides filling To, Expires and the SetForwarding body, this creates the general
	 * subscription if absent and sets its Expires to the same period, which re-arms the one-time
	 * unsubscribe in RecvRequest.
	 */
	void SetCallForwardSubscirbeBody(CSipMessage clsMessage) {
		// To
		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);
		
		clsMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod;  // second
		
		// Body
		clsMessage.m_clsContentType = CSipContentType.Create("application", "x-as-feature-event+xml");
		StringBuilder clsBody = new StringBuilder();
		clsBody.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
		clsBody.append("<SetForwarding xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\r\n");
		clsBody.append("<device>").append( m_clsSetup.m_strUserId ).append("</device>\r\n");
		clsBody.append("<forwardingType>").append( m_clsSetup.m_strCallForwardingType ).append("</forwardingType>\r\n");
		// The flag is read when the body is built, so a changed setting reaches the server only on
		// the next Execute call.
		clsBody.append("<activateForward>").append( m_clsSetup.m_bCallForwarding? "true" : "false" ).append("</activateForward>\r\n");
		clsBody.append("<forwardDN>").append(m_clsSetup.m_strCallForwardingUserId).append("</forwardDN>\r\n");
		// The ring count is fixed at 3.
		clsBody.append("<ringCount>").append( 3 ).append( "</ringCount>\r\n");
		clsBody.append("</SetForwarding>\r\n");
		clsMessage.m_strBody = clsBody.toString();
		// String length counts characters, which equals the byte count only when every character
		// encodes to one byte.
		clsMessage.m_iContentLength = clsMessage.m_strBody.length();

		if ( m_clsSubscribeMessage == null ) {
			m_clsSubscribeMessage = CreateSubscribeMessage();
		}
		
		// m_clsSubscribeMessage 의 Expires값을 변경.
		m_clsSubscribeMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod; 
	}
	
	/**
	 * Same create-or-refresh pattern as the call-forward subscription, for the general
	 * subscription; its refresh resets Expires to the setup period.
	 */
	public boolean ExecuteSubscirbe() {
		if( m_clsSipStack.m_clsSipLog != null ) {
			m_clsSipStack.m_clsSipLog.DebugLog( "ExecuteSubscirbe()" );
		}
		
		if ( m_clsSubscribeMessage == null ) {
			if ( m_clsSetup != null ){
				m_clsSubscribeMessage = CreateSubscribeMessage();

				if ( m_clsSubscribeMessage != null ){
					m_clsSipStack.SendMessage(m_clsSubscribeMessage);
				}
			}
		} else {
			// CSeq 증가
			++m_iSubscribeSeq;
			m_clsSubscribeMessage.m_clsCSeq = CSipCSeq.Create(m_iSubscribeSeq, "SUBSCRIBE");
			if (m_clsSubscribeMessage.m_clsCSeq == null) {
				return false;
			}
			
			// Via 삭제 및 추가
			m_clsSubscribeMessage.m_clsViaList.clear();
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if (clsVia == null) {
				return false;
			}
			m_clsSubscribeMessage.m_clsViaList.add(clsVia);

			// Body & Expires 설정
			SetSubscribeBody(m_clsSubscribeMessage);
			
			// 전송
			m_clsSipStack.SendMessage(m_clsSubscribeMessage);
		}
		return true;
	}
	
	/**
	 * Builds a body-less SUBSCRIBE with a new Call-ID and the same Event header as the feature
	 * subscriptions; unlike call-forward creation it checks no setup fields first.
	 */
	CSipMessage CreateSubscribeMessage() {
		
		CSipMessage clsMessage = new CSipMessage();
		if (clsMessage == null) {
			return null;
		}
		
		clsMessage.m_strSipMethod = "SUBSCRIBE";
		clsMessage.m_strSipVersion = "SIP/2.0";

		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) {
			return null;
		}

		// CSeq 증가
		++m_iSubscribeSeq;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSubscribeSeq, "SUBSCRIBE");
		if (clsMessage.m_clsCSeq == null) {
			return null;
		}
		
		// Vai
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsVia == null) {
			return null;
		}
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) {
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
		
		// Caller ID
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		
		// CallID 설정
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		// Contact
        CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsContact == null) {
			return null;
		}
        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null) {
			return null;
        }
        clsMessage.m_clsContactList.add( clsContact );
        
        // Event
        clsMessage.AddHeader("Event","ipecs-feature-event");

        // Body
        SetSubscribeBody(clsMessage);
		return clsMessage;
	}
	
	/**
	 * Also uses the call-forward period for Expires; the content type is left untouched, and the
	 * unsubscribe path clears it separately.
	 */
	void SetSubscribeBody(CSipMessage clsMessage) {
		// To
		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);
		clsMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod; // second
		// Body
		clsMessage.m_iContentLength = 0;
	}
	
	/**
	 * Same create-or-refresh pattern for the do-not-disturb subscription.
	 */
	public boolean ExecuteDoNotDisturbSubscirbe() {
		if( m_clsSipStack.m_clsSipLog != null ) {
			m_clsSipStack.m_clsSipLog.DebugLog( "ExecuteDoNotDisturbSubscirbe()" );
		}
		
		if ( m_clsDoNotDisturbSubscribeMessage == null ) {
			if ( m_clsSetup != null ){
				m_clsDoNotDisturbSubscribeMessage = CreateDoNotDisturbSubscribeMessage();

				if ( m_clsDoNotDisturbSubscribeMessage != null ){
					m_clsSipStack.SendMessage(m_clsDoNotDisturbSubscribeMessage);
				}
			}
		} else {
			// CSeq 증가
			++m_iDoNotDisturbSubscribeSeq;
			
			m_clsDoNotDisturbSubscribeMessage.m_clsCSeq = CSipCSeq.Create(m_iDoNotDisturbSubscribeSeq, "SUBSCRIBE");
			if (m_clsDoNotDisturbSubscribeMessage.m_clsCSeq == null) {
				return false;
			}
			
			// Via 삭제 및 추가
			m_clsDoNotDisturbSubscribeMessage.m_clsViaList.clear();
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if (clsVia == null) {
				return false;
			}
			m_clsDoNotDisturbSubscribeMessage.m_clsViaList.add(clsVia);

			// Body & Expires 설정
			SetDoNotDisturbBody(m_clsDoNotDisturbSubscribeMessage);
			
			// 전송
			m_clsSipStack.SendMessage(m_clsDoNotDisturbSubscribeMessage);
		}
		
		return true;
	}
	
	/**
	 * Same construction as the call-forward subscription, with no precondition on setup fields.
	 */
	CSipMessage CreateDoNotDisturbSubscribeMessage() {
		CSipMessage clsMessage = new CSipMessage();
		if (clsMessage == null) {
			return null;
		}
		
		clsMessage.m_strSipMethod = "SUBSCRIBE";
		clsMessage.m_strSipVersion = "SIP/2.0";

		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) {
			return null;
		}

		// CSeq 증가
		++m_iDoNotDisturbSubscribeSeq;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iDoNotDisturbSubscribeSeq, "SUBSCRIBE");
		if (clsMessage.m_clsCSeq == null) {
			return null;
		}
		
		// Vai
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsVia == null) {
			return null;
		}
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) {
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
		
		// Caller ID
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		
		// CallID 설정
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		// Contact
        CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsContact == null) {
			return null;
		}
        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null) {
			return null;
        }
        clsMessage.m_clsContactList.add( clsContact );
        
        // Event
        clsMessage.AddHeader("Event","ipecs-feature-event");
        
        // Body
        SetDoNotDisturbBody(clsMessage);

		return clsMessage;
	}
	
	/**
	 * The body carries the current do-not-disturb flag; like the call-forward body, this also
	 * creates the general subscription if absent and resets its Expires, re-arming the
	 * unsubscribe.
	 */
	void SetDoNotDisturbBody(CSipMessage clsMessage) {
		// To
		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);
		clsMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod; // second
		// Body
		clsMessage.m_clsContentType = CSipContentType.Create("application", "x-as-feature-event+xml");
		StringBuilder clsBody = new StringBuilder();
		clsBody.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
		clsBody.append("<SetDoNotDisturb xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\r\n");
		clsBody.append("<device>").append( m_clsSetup.m_strUserId ).append("</device>\r\n");
		clsBody.append("<doNotDisturbOn>").append( m_clsSetup.m_bDoNotDisturb? "true" : "false" ).append("</doNotDisturbOn>\r\n");
		clsBody.append("</SetDoNotDisturb>\r\n");
		
		clsMessage.m_strBody = clsBody.toString();
		clsMessage.m_iContentLength = clsMessage.m_strBody.length();

		if ( m_clsSubscribeMessage == null ) {
			m_clsSubscribeMessage = CreateSubscribeMessage();
		}
		
		// m_clsSubscribeMessage 의 Expires값을 변경.
		m_clsSubscribeMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod; 
	}
}
