/*
 * Builds an outgoing SIP MESSAGE request that carries a text message from a caller to one callee
 * or to a list of callees. The domain, local address, identity and charset come from a
 * CSipStackSetup. CreateMessage fills the request line, CSeq, Via, From, To, Call-ID and Contact
 * in that order, then the body and its Content-Length; if any header factory returns null, the
 * whole result is null. With a callee list the body is an XML document naming every target,
 * otherwise it is the plain text. The CSeq counter is static and shared by every instance.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

class CSipSms
{
    /**
     * Incremented once for each request that reaches the CSeq step, so the first such request gets
     * CSeq 1; a later failure in the same call does not undo the increment.
     */
    static int m_iLocalSeq = 0;

    int      m_iId;

    /**
     * Sender id; CreateMessage replaces a null or empty value with the setup's SMS id, and the
     * replacement stays in this field.
     */
    public String   m_strCaller;
    public String   m_strCallee;
    /**
     * When non-null, the request uses the XML body with one target per entry, even if m_strCallee
     * was set directly.
     */
    public String[] m_arrCallee;
    /**
     * Message text; it becomes either the plain body or the escaped context attribute of the XML
     * body.
     */
    public String   m_strSms;

    // Content-Length counts the body's bytes in the charset that CSipStack sends it in.
    private static int ByteLength( String strBody, CSipStackSetup clsSetup )
    {
        // The body is encoded with the configured charset, or UTF-8 when none is set, and the
        // array length is the byte count.
        try
        {
            return strBody.getBytes( clsSetup.m_strCharSet == null ? "UTF-8" : clsSetup.m_strCharSet ).length;
        }
        catch ( UnsupportedEncodingException e )
        {
            // An unknown charset name falls back to the character count, which equals the byte
            // count only for ASCII text, for example 5 for hello.
            return strBody.length( );
        }
    }

    // XML 속성값에 들어갈 문자를 escape 한다
    private static String EscapeXml( String strValue )
    {
        // A null value stays null, and string concatenation then writes the text null into the
        // XML.
        if ( strValue == null )
        {
            return null;
        }

        // Ampersand goes first so the entities added by the later replacements are not escaped
        // again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return strValue.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&apos;" );
    }

    /**
     * Reads m_strSmsId, m_strSmsDomain, m_strDisplayName, m_strUserId, m_strLocalIp and
     * m_iLocalSipPort from the setup; when the SMS id and SMS domain are empty,
     * CSipStackSetup.Check fills them from the user id and the SIP domain.
     */
    CSipMessage CreateMessage( CSipStackSetup clsSetup )
    {
        CSipMessage clsMessage = null;
  
        if ( (m_strCaller == null) || (m_strCaller.length() == 0) )
        {
            m_strCaller = clsSetup.m_strSmsId;
        }

        // Only a null callee is replaced, by the first entry of the list; with no list or an empty
        // one, null is returned before any header is built or the counter moves.
        if ( m_strCallee == null )
        {
            if ((m_arrCallee == null)||(m_arrCallee.length == 0))
            {
                return null;
            };
            m_strCallee = m_arrCallee[0];
        }

        clsMessage  = new CSipMessage( );

        if ( clsMessage == null )
        {
            clsMessage = null;
        }
        else
        {
            //request-line을 SIP 규격으로 생성한다
            clsMessage.m_strSipMethod = "MESSAGE";
            clsMessage.m_strSipVersion     = CSipStackDefine.m_strSipVersion;
            // The request URI is built from the sip scheme, the callee and the SMS domain, not the
            // SIP domain.
            clsMessage.m_clsReqUri        = CSipUri.Create( "sip", m_strCallee, clsSetup.m_strSmsDomain );
    
            if ( clsMessage.m_clsReqUri == null )
            {
                clsMessage = null;
            }
            else
            {
                m_iLocalSeq++;

                //CSeq를 SIP 규격으로 생성한다
                clsMessage.m_clsCSeq = CSipCSeq.Create( m_iLocalSeq, "MESSAGE" );

                if ( clsMessage.m_clsCSeq == null )
                {
                    clsMessage = null;
                }
                else
                {
                    //Via를 SIP 규격으로 생성한다
                    CSipVia clsVia = CSipVia.Create(   "UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort );

                    if ( clsVia == null )
                    {
                        clsMessage = null;
                    }
                    else
                    {
                        //Via는 복수 개의 List이므로 Vector 자료형을 사용한다
                        clsMessage.m_clsViaList = new Vector<>( );
            
                        if ( clsMessage.m_clsViaList == null )
                        {
                            clsMessage = null;
                        }
                        else
                        {
                            clsMessage.m_clsViaList.add( clsVia );

                            //From을 SIP 규격으로 생성한다
                            clsMessage.m_clsFrom = CSipFrom.Create(    "sip", clsSetup.m_strDisplayName, m_strCaller, clsSetup.m_strSmsDomain, true );

                            if ( clsMessage.m_clsFrom == null )
                            {
                                clsMessage = null;
                            }
                            else
                            {
                                //To를 SIP 규격으로 생성한다
                                clsMessage.m_clsTo = CSipFrom.Create(  "sip", m_strCallee, clsSetup.m_strSmsDomain, false );

                                if ( clsMessage.m_clsTo == null )
                                {
                                    clsMessage = null;
                                }
                                else
                                {
                                    //CallId를 SIP 규격으로 생성한다
                                    clsMessage.m_clsCallId = CSipCallId.Create( clsSetup.m_strLocalIp );

                                    if ( clsMessage.m_clsCallId == null )
                                    {
                                        clsMessage = null;
                                    }
                                    else
                                    {
                                        //Contact을 SIP 규격으로 생성한다
                                         CSipFrom clsContact = CSipFrom.Create( "sip", clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort );
	
                                        if ( clsContact == null )
                                        {
                                            clsMessage = null;
                                        }
                                        else
                                        {
                                            //Contact 복수 개의 List이므로 Vector 자료형을 사용한다
                                            clsMessage.m_clsContactList = new Vector<>( );
            
                                            if ( clsMessage.m_clsContactList == null )
                                            {
                                                clsMessage = null;
                                            }
                                            else
                                            { 
                                                clsMessage.m_clsContactList.add( clsContact );

                                                // A callee list selects the application/xnpim+xml
                                                // body; otherwise the body is text/plain.
                                                if (m_arrCallee != null)
                                                {
                                                    clsMessage.m_clsContentType = CSipContentType.Create( "application", "xnpim+xml" );

                                                    if ( clsMessage.m_clsContentType == null )
                                                    {
                                                        clsMessage = null;
                                                    }
                                                    else
                                                    {
                                                        StringBuffer clsBuffer = new StringBuffer( );

                                                        if ( clsBuffer == null )
                                                        {
                                                            clsMessage = null;
                                                        }
                                                        else
                                                        {
                                                            clsBuffer.append("<msgbody>\r\n");
                                                            // Values are escaped so quotes or angle brackets
                                                            // cannot end an attribute early. An unset display
                                                            // name writes the literal text null into
                                                            // displayname.
                                                            clsBuffer.append("<sendMessage userid=\"" + EscapeXml( m_strCaller ) + "@" + EscapeXml( clsSetup.m_strSmsDomain ) + "\" " + "senderphonenum=\"" + EscapeXml( m_strCaller ) + "\" servicetype=\"3\" displayname=\"" + EscapeXml( clsSetup.m_strDisplayName ) +
                                                                    "\" subject=\"\" context=\"" + EscapeXml( m_strSms ) + "\">\r\n");

                                                            // Every list entry becomes a targetmember element,
                                                            // so three callees give three lines, including the
                                                            // first callee, which also appears in the request
                                                            // URI.
                                                            for (int i=0;i<m_arrCallee.length ;i++ )
                                                            {
                                                                clsBuffer.append("<targetmember phonenum=\"" + EscapeXml( m_arrCallee[i] ) + "\">" + "</targetmember>\r\n");
                                                            }
                        
                                                            clsBuffer.append("</sendMessage>\r\n");
                                                            clsBuffer.append("</msgbody>\r\n");
                        
                                                            // The closing blank line is part of the body and is
                                                            // counted in Content-Length.
                                                            clsBuffer.append( "\r\n" );

                                                            clsMessage.m_strBody = clsBuffer.toString( );	  
                                                            // Computed from the finished string so that the
                                                            // length matches the bytes sent; in UTF-8, a body of
                                                            // 100 ASCII characters and one Hangul syllable
                                                            // counts 103.
                                                            clsMessage.m_iContentLength = ByteLength( clsMessage.m_strBody, clsSetup );
                                                        }
                                                    }
                                                }
                                                else
                                                { 
                                                    clsMessage.m_clsContentType = CSipContentType.Create( "text", "plain" );

                                                    if ( clsMessage.m_clsContentType == null )
                                                    {
                                                        clsMessage = null;
                                                    }
                                                    else
                                                    {
                                                        // The text is sent as it is, without the XML
                                                        // escaping used for the list body.
                                                        clsMessage.m_strBody = m_strSms;
                                                        clsMessage.m_iContentLength = ByteLength( clsMessage.m_strBody, clsSetup );
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A null result means some part of the request could not be built.
        return clsMessage;
    }
}
