/*
 * Holds the settings an application fills in before the stack runs: server addresses and ports,
 * credentials, transport, RTP port range, codecs and feature switches. Check completes and
 * normalizes them. It requires a server IP, fills empty domains and ids from other fields, copies
 * a custom User-Agent into CSipStackDefine and repairs the RTP port range.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipChallenge;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipServerInfo;
import com.prinelio.sipparser.ESipProtocol;

public class CSipStackSetup
{
    public int      m_iLocalUdpPort = 0;
    public int      m_iLocalTcpPort = 5060;
    public int      m_iLocalTlsPort = 5061;

    public int m_nServerAddressCount = 1;
    public int m_nSipServerAddressNo = 0;

    public String[] m_nSipServerAddress = new String[10];

    public int      m_iSipServerPort = 5060;
    public int      m_iRegisterTimeout = 300;
    public int      m_iSipStackExecuteMiliSecond = 1000;
    public int      m_iSipStackRegisterExecuteMiliSecond = 5000;
    public boolean  m_bReWriteContact = true;
    public ESipProtocol    m_eProtocol     = ESipProtocol.E_UDP;
    public int      m_iSipPingPeriod = 0;
    public String   m_strTLSMode = "AES_ECC";
    
    public boolean  m_bUseSrtp          = false;
    public int      m_iRemoteRtpPort    = 0;
    public String   m_strSrtpRecvKey = null;
    public String   m_strSrtpRecvAlgorithm = null;
    public String   m_strSRTPMode = "AES_CM_128_HMAC_SHA1_80";
    public boolean[] m_bEnableSRTPSend = new boolean[2];
    public boolean[] m_bEnableSRTPRecv = new boolean[2];

    public String   m_strLocalIp;
    public String   m_strUserId;
    public String   m_strAuthUserId;
    public String   m_strUserPassWord;
    public String   m_strSmsId;
    public String   m_strDisplayName;
    public String   m_strSipServerIp;
    public String   m_strSipDomain;
    public String   m_strSmsDomain;
    public String   m_strUserAgent    = null;

    public int      m_iConnectionTimeout = 2000;
    /**
     * Charset used to decode received messages and to count the bytes of outgoing bodies; null
     * means UTF-8.
     */
    public String   m_strCharSet = null;
    public String   m_strSMSCharSet = null;
    
    public int      m_iRtpStartPort = 4000;
    public int      m_iRtpEndPort   = 4100; 

    public int[]    m_arrAudioCodec = null;
    public EDtmfType   m_eDtmfType = EDtmfType.E_IN_BAND;

    public int      m_iCallForwardSubscribePeriod = 0;

    public String m_strCallForwardingType = null;
    public String m_strCallForwardingUserId = null;
    public boolean m_bCallForwarding = false;
    public boolean m_bDoNotDisturb = false;

    public int m_iRegisterNotifyTimeout = 1000;
    public boolean m_iRegisterNotify = false;

    public int      m_iLocalSipPort = 0;

    public CSipFrom         m_clsTo             = null;
    public String           m_strStatusInfo     = null;
    public CSipServerInfo    m_clsServerInfo     = null; 
    public CSipChallenge   m_clsChallenge  = null; 
    public CSipMessage     m_clsMessage = null; 
	public String  m_strMultiServerInfo   = null;
	public String  m_strChallenge   = null;
	public boolean  m_bVCCincoming = false;
	int							m_iRegisterPeriod = 300;

    /**
     * Returns false only when the server IP is missing, before any field is changed; otherwise it
     * edits fields in place and returns true.
     */
    public boolean Check( )
    {
        if ( (m_strSipServerIp == null) || (m_strSipServerIp.length() == 0) )
        {
            return false;
        }

        // The SIP domain is filled first, so an empty SMS domain can take the server IP through
        // it: with only the server IP set, both domains become that IP.
        if ( (m_strSipDomain == null) || (m_strSipDomain.length() == 0) )
        {
            m_strSipDomain = m_strSipServerIp;
        }

        if ( (m_strSmsDomain == null) || (m_strSmsDomain.length() == 0) )
        {
            m_strSmsDomain = m_strSipDomain;
        }

        // Empty auth and SMS ids copy the user id, which may itself be null.
        if ( (m_strAuthUserId == null) || (m_strAuthUserId.length() == 0) )
        {
            m_strAuthUserId = m_strUserId;
        }

        if ( (m_strSmsId == null) || (m_strSmsId.length() == 0) )
        {
            m_strSmsId = m_strUserId;
        }

        // This writes a static field, so the value applies to every stack in the process; a null
        // here leaves any earlier value in place.
        if ( m_strUserAgent != null )
        {
            CSipStackDefine.m_strUserAgent = m_strUserAgent;
        }

        // A start port outside 1 to 65535 is reset to 4000 before the end port is checked against
        // it.
        if ( (m_iRtpStartPort > 0) && (m_iRtpStartPort <= 65535) )
        {
        }
        else
        {
            m_iRtpStartPort = 4000;
        }

        // An invalid end port becomes start plus 1000, so 5000 for a start of 4000, capped at 65535.
        if ( (m_iRtpEndPort > 0) && (m_iRtpEndPort <= 65535) )
        {
        }
        else
        {
            m_iRtpEndPort = Math.min( m_iRtpStartPort + 1000, 65535 );
        }
            
        // An inverted range becomes start..start+1000, capped at 65535. An equal pair is widened by 4, so 4000,4000
        // gives 4000..4004.
        if ( m_iRtpStartPort > m_iRtpEndPort )
        {
            m_iRtpEndPort = Math.min( m_iRtpStartPort + 1000, 65535 );
        }
        else if ( m_iRtpStartPort == m_iRtpEndPort )
        {
            m_iRtpEndPort = m_iRtpStartPort + 4;
        }

        return true;
    }
}
