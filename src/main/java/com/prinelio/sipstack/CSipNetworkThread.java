/*
 * Receives SIP traffic for a CSipStack on one transport, UDP, TCP or TLS, chosen when the thread
 * is built, and hands each message that parses to the stack's RecvMessage on this thread. run
 * picks the loop for that transport. The UDP loop treats each datagram as one message. The TCP and
 * TLS loops append decoded text to a buffer and let GetMessage cut complete messages off its front
 * by their Content-Length. Each loop polls the volatile stop flag that SetStop sets, and a socket
 * read timeout wakes it to do so; the TCP and TLS loops, when they end, close the stack's socket
 * and set that field to null.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class CSipNetworkThread extends Thread
{
    /**
     * Stack whose sockets are read and whose RecvMessage gets each parsed message; it stays null
     * when a constructor is given a null stack.
     */
    private CSipStack m_clsSipStack;

    /**
     * Size of the UDP byte buffer and of the TCP and TLS char buffers; a datagram longer than 4096
     * bytes does not fit whole into the packet.
     */
    private  int m_iRecvBufSize = 4096;
    /**
     * Volatile so that a SetStop call made on another thread is seen by the receive loop without
     * other synchronization.
     */
    private volatile boolean m_bStop = false;
    /**
     * Stays UDP for the one-argument constructor and when the two-argument one gets a null
     * protocol.
     */
    private ESipProtocol    m_eProtocol     = ESipProtocol.E_UDP;

    
    /**
     * With a null stack only a message is printed, and the thread keeps its default name and a
     * null stack field.
     */
    CSipNetworkThread( CSipStack clsSipStack )
    {
        if ( clsSipStack == null )
        {
            System.out.println ( "CSipNetworkThread, clsSipStack null" );
        }
        else
        {
            m_clsSipStack = clsSipStack;
            setName("SipNetworkThread" );
        }
    }
    
    /**
     * A null stack or a null protocol prints a message and leaves both fields at their defaults;
     * otherwise the thread name shows the transport, for example SipNetworkThread(TCP).
     */
    CSipNetworkThread( CSipStack clsSipStack, ESipProtocol eProtocol )
    {
        if ( clsSipStack == null )
        {
            System.out.println ( "CSipNetworkThread, clsSipStack null" );
        }
        else if ( eProtocol == null )
        {
            System.out.println ( "CSipNetworkThread, eProtocol null" );
        }
        else
        {
            m_clsSipStack = clsSipStack;
            m_eProtocol = eProtocol;

            switch (m_eProtocol) {
                case E_UDP: {
                    setName("SipNetworkThread(UDP)");
                    break;
                }
                case E_TCP: {
                    setName("SipNetworkThread(TCP)");
                    break;
                }
                case E_TLS: {
                    setName("SipNetworkThread(TLS)");
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /*****************************************************************************
     * <BR><B>Function:</B>   GetMessage(StringBuffer clsBuffer)
     * <BR><B>Purpose:</B>    TCP로 전송된 데이터를 해석하여 SIP 메시지 한개분 추출
     * <BR><B>Comment:</B>
     * <BR> 
     * <BR>                   실제 body의 길이가 content-Length보다 짧은 경우는
     * <BR>                   메시지가 완전하지 않으므로 메시지를 제생하지 않는다
     * <BR> 
     * <BR><B>Return:</B>     성공: SIP 메시지String,  실패:null
     *****************************************************************************/
    static String GetMessage(StringBuffer clsBuffer )
    {
        String strResult = null;

        // Null is returned whenever no complete message is ready, and the buffer is left for the
        // next read to extend; only leading blank lines may have been removed by then.
        if ( clsBuffer == null )
        {
            System.out.println ( "GetMessage, clsBuffer null" );
        }
        else
        {
            int iContentLength = -1;
            int iPos = -1;
            int i = 0;
            int iChar = 0;
            int iBufferLen = clsBuffer.length( );

            // Under 20 characters nothing is examined, so a short fragment waits for more data.
            if ( iBufferLen < 20 )
            {
               
            } else
            {
                // Leading CRLF pairs, such as keep-alive blank lines between messages, are deleted
                // two characters at a time; the 20-character check before each pass keeps
                // charAt(1) inside the buffer.
                while( true )
                {
                    if ( (clsBuffer.charAt(0) == 0x0d) && (clsBuffer.charAt(1)==0x0a))
                    {
                        clsBuffer.delete(0, 2);
                        iBufferLen = clsBuffer.length( );
                        if ( iBufferLen < 20 )
                        {
                            return null;
                        }
                    }
                    else
                        break;
                }

                // The search is for the exact, case-sensitive header name anywhere in the buffer,
                // and a buffer without it returns null.
                int iContentLengthPos = clsBuffer.indexOf("Content-Length");

                if ( iContentLengthPos == -1 )
                {
                }
                else
                {
                    // Scanning starts right after the 14 letters of the name, skips colons, spaces
                    // and tabs, marks the first other character in iPos and stops at the carriage
                    // return. For "Content-Length: 50\r\n", iPos lands on the 5 and the value
                    // parsed is 50.
                    for( i = iContentLengthPos + 14;  i < iBufferLen; i++ )
                    {
                        iChar = clsBuffer.charAt(i);

                        if ( ( (iChar == ':') || (iChar == ' ') || (iChar == '\t' ) ) )
                        {
                            continue;
                        }

                        if ( iChar == '\r' )
                        {
                            String strContentLength;

                            if ( iPos != -1 )
                            {
                                strContentLength = clsBuffer.substring(iPos, i);
                                // A value that is not a decimal integer makes parseInt throw
                                // NumberFormatException, and a negative one throws the same
                                // exception below; neither is caught in this method, so the
                                // caller's handler decides what follows.
                                iContentLength = Integer.parseInt(strContentLength);

                                if ( iContentLength < 0 )
                                {
                                    throw new NumberFormatException( "Content-Length: " + strContentLength );
                                }

                                // iPos moves to the carriage return so the header-end search
                                // starts after the Content-Length line.
                                iPos = i;
                            }

                            // A carriage return with no value before it leaves the length at -1,
                            // and null is returned below.
                            break;
                        }

                        if (iPos==-1)
                        {
                            iPos = i;
                        }
                   }

                    // The length is still -1 when the line's carriage return has not arrived yet,
                    // so null is returned until more text comes.
                    if( iContentLength != -1 )
                    {
                        // The blank line that ends the headers is searched for from the
                        // Content-Length line on; without it the headers are incomplete and null
                        // is returned.
                        int iHeaderEndPos = clsBuffer.indexOf( "\r\n\r\n", iPos );

                        if ( iHeaderEndPos == -1 )
                        {
                        }
                        else
                        {
                            i = iHeaderEndPos + 4;

                            // Content-Length counts the body's UTF-8 bytes, so the characters after
                            // the header end are stepped over until they make that many bytes.
                            // Example: the header end at 200 gives i = 204. With Content-Length 50
                            // and an ASCII body the buffer needs at least 254 characters.
                            // Characters 0..253 are then returned and removed, and any following
                            // message stays in the buffer.
                            int iBytes = 0;
                            while ( iBytes < iContentLength && i < iBufferLen )
                            {
                                int iCodePoint = clsBuffer.codePointAt( i );
                                i += Character.charCount( iCodePoint );
                                // These are the UTF-8 encoding widths: below 0x80 one byte, below
                                // 0x800 two, below 0x10000 three, else four, so a Hangul syllable
                                // such as U+AC00 counts 3.
                                iBytes += iCodePoint < 0x80 ? 1 : iCodePoint < 0x800 ? 2 : iCodePoint < 0x10000 ? 3 : 4;
                            }

                            // A short body returns null and leaves the buffer as it is. The count
                            // can pass Content-Length when a multi-byte character crosses that
                            // limit, and this still counts as complete.
                            if ( iBytes < iContentLength )
                            {
                            }
                            else
                            {
                                strResult = clsBuffer.substring( 0, i );
                                clsBuffer.delete( 0, i );
                            }
                        }
                    }
                }
            }
        }
        
        return strResult;
    }

    /**
     * The loops read the flag only between reads, so stopping waits for the current read to return
     * or time out, up to 1 second for UDP and TCP and 5 seconds for TLS.
     */
    void SetStop( )
    {
        m_bStop = true;
    }

    void UdpProcess( )
    {
        // One buffer and packet serve every datagram, so each message is decoded into a String
        // before the next receive overwrites the bytes.
        byte	arrBuf[]   = new byte[m_iRecvBufSize];
        DatagramPacket clsPacket  = new DatagramPacket( arrBuf, arrBuf.length );

        try
        {
            // A one-second timeout makes receive return regularly so the stop flag gets checked;
            // if setting it fails, the error is ignored and the socket keeps whatever timeout it
            // had.
            m_clsSipStack.m_clsUdpSocket.setSoTimeout( 1000 );
        }
        catch (SocketException e)
        {
        }

        while ( m_bStop == false )
        {
            try
            {
                // receive shrinks the packet length to the last datagram's size, so it is reset to
                // the full buffer before each call; without this a later, longer datagram would be
                // cut short.
                clsPacket.setLength( arrBuf.length );
            	m_clsSipStack.m_clsUdpSocket.receive( clsPacket );
                
                // Datagrams of 20 bytes or fewer, such as CRLF keep-alives, are dropped without
                // parsing.
                if ( clsPacket.getLength() <= 20 )
                {
                }
                else
                {
                    // Decoded with the configured charset, or UTF-8 when none is set; an unknown
                    // charset name throws UnsupportedEncodingException, an IOException, which ends
                    // the loop below.
                    String strMessage = new String( clsPacket.getData(), 0, clsPacket.getLength(), m_clsSipStack.m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSipStack.m_clsSetup.m_strCharSet );

                    if ( strMessage != null )
                    {
                    	CSipMessage clsMessage = new CSipMessage( );

                        if ( clsMessage == null )
                    	{
                    		break;
                    	}
                        else
                        {
                   	        // A message whose Parse returns -1 is dropped. RecvMessage runs on
                   	        // this thread, so the next datagram is read only after it returns.
                   	        if ( clsMessage.Parse( strMessage )  != -1 )
                    	    {
                        	    m_clsSipStack.RecvMessage( clsMessage );
                    	    }
                        }
                    }			
                }
            }
			catch (SocketTimeoutException e )
			{
			}
            catch (IOException e)
            {
            	// Timeouts only continue the loop; any other IOException, such as one from a
            	// closed socket, ends the thread.
            	break;
            }
        }
    }

    /**
     * Reads the stack's TCP connection until stopped or until an error other than a timeout
     * occurs. It then closes the stream and socket and sets the stack's socket field to null.
     */
    void TcpProcess( )
    {
        InputStream clsStream	= null;

        System.out.println("Fatal 20141001 TcpProcess() 0" + m_clsSipStack.m_clsSetup.m_strLocalIp );

        if ( m_clsSipStack == null )
        {
            System.out.println("Fatal 20141001 TcpProcess() 1, m_clsSipStack null");
        }
        else
        {
            // A null socket is only logged; the getInputStream call below then throws, and the
            // outer catch and the finally block handle it.
            if ( m_clsSipStack.m_clsTcpSocket == null )
            {
                System.out.println("Fatal 20141001 TcpProcess() 2, m_clsSipStack.m_clsTcpSocket null");
            }

            try
            {
                System.out.println("Fatal 20141001 TcpProcess() 3");

                clsStream = m_clsSipStack.m_clsTcpSocket.getInputStream( );

                System.out.println("Fatal 20141001 TcpProcess() 4");


                //가변길이 빈버퍼를 만들어 놓는다

    		System.out.println("Fatal 20141001 TcpProcess() 5");

                // A reader keeps a multi-byte character that is split between two reads whole.
                InputStreamReader clsReader = new InputStreamReader( clsStream, m_clsSipStack.m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSipStack.m_clsSetup.m_strCharSet );
                char	arrBuf[]   = new char[m_iRecvBufSize];
                System.out.println("Fatal 20141001 TcpProcess() 6");


                // Holds text across reads, so a message split over several reads is completed here
                // before GetMessage returns it.
                StringBuffer clsBuffer  = new StringBuffer( );
                System.out.println("Fatal 20141001 TcpProcess() 7");


                System.out.println("Fatal 20141001 TcpProcess() 8");
    
                System.out.println("Fatal 20141001 TcpProcess() 9");



                // The one-second timeout lets a blocked read return so the stop flag is checked.
                m_clsSipStack.m_clsTcpSocket.setSoTimeout( 1000 );
    

                System.out.println("Fatal 20141001 TcpProcess() 10");


                while( true )
                {
                    if ( m_bStop == true )
                    {
                        break;
                    }
    

                    try
                    {
                        // read waits until characters arrive, the timeout expires or the stream
                        // ends; a count of zero or less adds nothing, and the loop reads again.
                        int iLen = clsReader.read( arrBuf );

                        System.out.println("Fatal 20141001 TcpProcess() 11");



                        if ( iLen <= 0 )
                        {
                        }
                        else
                        {
                            System.out.println("Fatal 20141001 TcpProcess() 12");

                            String strPacket    = new String( arrBuf, 0, iLen );

                            System.out.println("Fatal 20141001 TcpProcess() 13");

                            clsBuffer.append( strPacket );

                            System.out.println("Fatal 20141001 TcpProcess() 14");


                            // One read can carry several messages, so GetMessage is called until
                            // it returns null; each message it returns is already removed from the
                            // buffer.
                            while ( true )
                            {
                                String strMessage = GetMessage( clsBuffer );

                                if ( strMessage == null )
                                {
                                    break;
                                }

                                CSipMessage clsMessage = new CSipMessage( );

                                System.out.println("Fatal 20141001 TcpProcess() 15");


                                if ( clsMessage == null )
                                {
                                    System.out.println("Fatal 20141001 TcpProcess() 16");

                                    break;
                                }
                                else
                                {
                                    System.out.println("Fatal 20141001 TcpProcess() 17");


                                    // An unparsable message is skipped with continue; it is
                                    // already out of the buffer, so the next pass moves on to the
                                    // following message.
                                    if ( clsMessage.Parse( strMessage )  == -1 )
                                    {
                                        System.out.println("Fatal 20141001 TcpProcess() 18");

                                        continue;
                                    }
                                    else
                                    {
                                        System.out.println("Fatal 20141001 TcpProcess() 19");

                                        m_clsSipStack.RecvMessage( clsMessage );

                                        System.out.println("Fatal 20141001 TcpProcess() 20");

                                    }
                                }	
                            }
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                    }
                    catch ( Exception e )
                    {
                        // Any exception other than a timeout ends the loop, including a
                        // NumberFormatException from GetMessage for a bad Content-Length and any
                        // exception thrown by RecvMessage.
                        System.out.println("Exceptoin, Fatal 20141001 TcpProcess() 21\n" + e );
                        break;
                    }
                }
            }
            catch (Exception eE )
            {
                System.out.println("TcpProcess() Execption, " + eE );
            }
            finally
    		{
                // The stream and socket are closed here however the loop ended, by stop flag or by
                // error; an IOException from either close is only logged.
                try
                {
                    System.out.println("Fatal 20141001 TcpProcess() 21");


                    if ( clsStream != null )
                    {
                        System.out.println("Fatal 20141001 TcpProcess() 22");

                        clsStream.close();
                        System.out.println("Fatal 20141001 TcpProcess() 23");

    	            }

                	if ( m_clsSipStack.m_clsTcpSocket != null )
                    {
                    	System.out.println("Fatal 20141001 TcpProcess() 24");


                        m_clsSipStack.m_clsTcpSocket.close( );
                    	System.out.println("Fatal 20141001 TcpProcess() 25");


                	}
                }
                catch ( IOException e )
                {
                	System.out.println("Fatal 20141001 TcpProcess() 26 \n" + e );

                }

                System.out.println("Fatal 20141001 TcpProcess() 27");

                // Cleared after the close calls even when one of them failed, so the stack no
                // longer holds this connection.
                m_clsSipStack.m_clsTcpSocket = null;
                System.out.println("Fatal 20141001 TcpProcess() 28");

            }
        }
    }

    
    /**
     * Follows the same buffer, GetMessage and RecvMessage path as TcpProcess, on the stack's TLS
     * socket, with a 5-second read timeout and without step logging.
     */
    void TlsProcess( )
    {
    	int iTLStimeout = 5000;
        InputStream clsStream	= null;

        try
        {
			try
			{
	            clsStream = m_clsSipStack.m_clsTlsSocket.getInputStream( );

                //가변길이 빈버퍼를 만들어 놓는다
                // A reader keeps a multi-byte character that is split between two reads whole.
                InputStreamReader clsReader = new InputStreamReader( clsStream, m_clsSipStack.m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSipStack.m_clsSetup.m_strCharSet );
                char	arrBuf[]   = new char[m_iRecvBufSize];


                StringBuffer clsBuffer  = new StringBuffer( );

                // Five seconds between stop-flag checks, where the other loops use one second.
                m_clsSipStack.m_clsTlsSocket.setSoTimeout( iTLStimeout );

                while( true )
                {
                    if ( m_bStop == true )
                    {
                        break;
                    }

                    try
                    {
                        int iLen = clsReader.read( arrBuf );


                        if ( iLen <= 0 )
                        {
                        }
                        else
                        {
                            String strPacket    = new String( arrBuf, 0, iLen );

                            clsBuffer.append( strPacket );

                            // Drains every complete message in the buffer; an unparsable one is
                            // dropped, and the loop goes on to the next.
                            while ( true )
                            {
                                String strMessage       = GetMessage( clsBuffer );

                                if ( strMessage == null )
                                {
                                    break;
                                }

                                CSipMessage clsMessage = new CSipMessage( );

                                if ( clsMessage == null )
                                {
                                    break;
                                }
                                else
                                {
                   	                if ( clsMessage.Parse( strMessage )  != -1 )
                    	            {
                        	            m_clsSipStack.RecvMessage( clsMessage );
                    	            }
                                }
                            }
                        }
                    }
                    catch (SocketTimeoutException e)
                    {

                    }
                }
            }
            catch (Exception e)
            {
            	// Any exception other than a read timeout, including a NumberFormatException from
            	// GetMessage or an IOException from the connection, is printed and ends
            	// processing.
            	System.out.println(e);
			}
        }
        finally
		{
            // Runs however the loop ended; close errors are ignored, and the stack's TLS socket
            // field is set to null afterwards in every case.
            try
            {
                if ( clsStream != null )
                {
                    clsStream.close();
	            }

            	if ( m_clsSipStack.m_clsTlsSocket != null )
                {
                    m_clsSipStack.m_clsTlsSocket.close( );
            	}
            }
            catch( IOException e )
            {
            }

            m_clsSipStack.m_clsTlsSocket = null;
        }
    }

    @Override
    public void run()
    {
        // The flag is cleared at start, so a SetStop call made before the thread began running is
        // lost.
        m_bStop = false;

        // The protocol fixed at construction picks the loop, and run returns when that loop ends.
        switch ( m_eProtocol )
        {
            case E_UDP:
            {
                UdpProcess();
                break;
            }
        
            case E_TCP:
            {
                TcpProcess();
                break;
            }
        
            case E_TLS:
            {
                TlsProcess();
                break;
            }
            default:
                break;
        }

    }
}
