/*
 * Runs the transport and transaction side of a SIP user agent. Start creates four transaction
 * lists, the register, dialog and service managers and a UDP socket, then starts the network and
 * stack threads and a background sender that drains a shared queue. Outgoing messages pass from
 * SendMessage or the queue through doSendMessage, which files them in a transaction list, and then
 * through SendPacket, which picks UDP, TCP or TLS via GetSipProtocol and opens connections on
 * first use. Incoming messages pass through RecvMessage into the matching list and then to
 * callbacks, tried in order. Stop reverses the setup, and the other methods expect Start to have
 * run first.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUtility;
import com.prinelio.sipparser.CSipVia;
import com.prinelio.sipparser.ESipProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every piece of stack state lives in instance fields. The helper threads and transaction lists
 * receive this instance in their constructors, and many fields are public or package-visible so
 * those helpers can read them directly.
 */
public class CSipStack {
	//
	// 리턴값
	//
	// 0:성공
	public static final int ERROR_RESULT_1 = 1;	// m_clsTcpSocket == null
	/**
	 * Codes 1 to 9 are the nonzero results of SendPacket; doSendMessage treats any nonzero result
	 * as a failed send and logs it.
	 */
	public static final int ERROR_RESULT_2 = 2;	// SSLSocketFactory == null
	public static final int ERROR_RESULT_3 = 3;	// m_clsTlsSocket == null client
	public static final int ERROR_RESULT_4 = 4;	// TLS 소켓 생성 또는 연결 실패
	public static final int ERROR_RESULT_5 = 5;	// m_clsTlsSocket == null
	public static final int ERROR_RESULT_6 = 6;	// clsStream == null
	public static final int ERROR_RESULT_7 = 7;	// UnknownHostException
	public static final int ERROR_RESULT_8 = 8;	// IOException
	public static final int ERROR_RESULT_9 = 9;	// 기타예외
	
	//
	// 스택구동에 필요한 설정값
	//
	CSipStackSetup					m_clsSetup;

	//
	// 송신패킷 임시 리스트
	//
	private ArrayList<CSipMessage> mMessageList = new ArrayList<CSipMessage>();
	/**
	 * Volatile, so the sender thread sees Stop's request without taking a lock; Start resets it to
	 * false before it creates a new sender.
	 */
	private volatile boolean m_bStopThreadSend = false;
	/**
	 * Start sets this only when binding the configured server port fails, to that port plus 2; for
	 * example, 5060 becomes 5062.
	 */
	private int m_iUdpProt = 5062; 
	
	//
	// 서버의 Request, Response 요청을 메신저별로 대기할 수 있도록 한다.
	// CallBack List ( 등록 Call Back, 다이얼 로그 Call Back 등 )
	//
	Vector<ISipStackCallBack>		m_clsCallBackList;
	
	//
	// 공유하는 트랜젝션 리스트
	//
	private CSipICTList				m_clsICT;
	/**
	 * Start creates each of these four lists once, passing this stack; Stop sets them to null and
	 * Execute ticks them. RecvMessage and doSendMessage choose a list by request versus response
	 * and by INVITE versus other methods.
	 */
	private CSipNICTList			m_clsNICT;
	private CSipISTList				m_clsIST;
	private CSipNISTList			m_clsNIST;
	
	//
	// 전송 스레드 ( 송신 및 수신 )
	//
	private CSipNetworkThread 		m_clsUdpThread = null;
	/**
	 * SendPacket creates this thread when it first opens the TCP connection, not Start; SendText
	 * and the IOException path ask it to stop.
	 */
	public CSipNetworkThread		m_clsTcpThread = null;
	private CSipStackThread			m_clsStackThread = null;
	/**
	 * Created and started in SendPacket only after a TLS connect succeeds.
	 */
	private CSipNetworkThread		m_clsTlsThread = null;
	/**
	 * Start creates the TCP server thread only when the setup protocol is E_TCP and the field is
	 * still null.
	 */
	private CSipNetworkServerThread	m_clsTcpServerThread = null;
	private CSipNetworkServerThread	m_clsTlsServerThread = null;
	
	//
	// 세션, 등롱, 서비스 관리
	//
	CSipDialogManager				m_clsDialogManager;		// 멀티 다이얼로그관리
	public CSipRegisterManager		m_clsRegisterManager;	// 1개 등록 관리
	CSipServiceManager				m_clsServiceManager;	// 1개 서비스 관리
	
	//
	// 전송 소켓
	//
	public DatagramSocket			m_clsUdpSocket = null;
	/**
	 * SendPacket opens the TCP and TLS client sockets on first use and closes and clears them on
	 * an IOException, so the next send reconnects.
	 */
	public Socket					m_clsTcpSocket = null;
	public SSLSocket				m_clsTlsSocket = null;
	ServerSocket					m_clsTcpServerSocket = null;
	SSLServerSocket					m_clsTlsServerSocket = null;
	
	//
	// RTP ( 미디어 스트림등 )
	//
	public IRtpFactory				m_clsRtpFactory = null;
	
	//
	// TLS 지원을 위한
	//
	public SocketFactory			m_clsSslSocketFactory = null;			// Client
	public ServerSocketFactory		m_clsSslServerSocketFactory = null;		// Server
	
	//
	// 로그 출력
	//
	public ISipLog m_clsSipLog = null;
	
	//
	// 원격 tag
	//
	public String					m_strRemoteTAG = null;
	
	//
	// 로컬 tag
	//
	public String					m_strLocalTAG = null;
	
	public int						m_iLocalSeq = 0;
	public int						m_iInfoSeq = 0;
	public int						m_iRegiSeq = 0;
	
	//
	// 식별자
	// call id 값
	//
	public String					m_strCall_Id = null;
	
	//
	// 로컬 rtp 포트 정보
	//
	public int						m_iLocalRtpPort = 0;
	
	// SRTP
	public String					m_strSrtpSendKey = null;	
	
	/**
	 * Scans the interfaces in two passes and returns the first match, or null when nothing matches
	 * or enumeration throws SocketException. In each pass an address on an interface named ppp0 is
	 * returned even if it is IPv6; otherwise only an IPv4 address qualifies.
	 */
	public String getLocalIpAddress() { 
		String strIpAddr = null; 
		try 
		{ 
			for (Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{ 
				NetworkInterface intf = en.nextElement(); 
				for (Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{ 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) 
					{
						if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) 
						{
							strIpAddr = inetAddress.getHostAddress().toString(); 
							return strIpAddr;
						}
						else if(inetAddress instanceof Inet4Address)
						{
							strIpAddr = inetAddress.getHostAddress().toString(); 
							return strIpAddr;
						}
					}			
				} 
			} 
			// The second pass drops the site-local and link-local filters, so a public or
			// link-local IPv4 address can be returned here.
			for (Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{ 
				NetworkInterface intf = en.nextElement(); 
				for (Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses(); enumIpAddr.hasMoreElements();) 
				{ 
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress()) 
					{
						if (!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) 
						{
							strIpAddr = inetAddress.getHostAddress().toString(); 
							return strIpAddr;
						}
						else if(inetAddress instanceof Inet4Address)
						{
							strIpAddr = inetAddress.getHostAddress().toString(); 
							return strIpAddr;
						}
					}			
				} 
			} 
		} 
		catch (SocketException e) 
		{
		} 
		return null; 
	} 
	
	/**
	 * Returns null on success. On failure it returns an error string: a fixed message when the
	 * setup is null or fails Check, or the exception text plus the strMsg marker when socket work
	 * throws. Each component is built only if its field is still null, and each thread is started
	 * only if it is not alive. A second Start without Stop therefore keeps the existing objects
	 * but replaces m_clsSetup.
	 */
	public String Start(CSipStackSetup clsSetup, IRtpFactory clsRtpFactory) {
		//
		// 입력간 검사
		//
		if ( clsSetup == null || clsSetup.Check() == false ) {
			return "clsSetup is not avalible";
		}
		
		//
		// rtp 매체 공급자
		//
		m_clsRtpFactory = clsRtpFactory;
		
		//
		// 트랜젝션 리스트
		//
		if ( m_clsICT == null ) {
			m_clsICT = new CSipICTList(this);
		}
		if ( m_clsNICT == null ) {
			m_clsNICT = new CSipNICTList(this);
		}
		if ( m_clsIST == null ) {
			m_clsIST = new CSipISTList(this);
		}
		if ( m_clsNIST == null ) {
			m_clsNIST = new CSipNISTList(this);
		}
		
		//
		// 콜백 리스트
		//
		if ( m_clsCallBackList == null ) {
			m_clsCallBackList = new Vector<ISipStackCallBack>(); 
		}
		
		//
		// 설정값
		//
		m_clsSetup = clsSetup;
		
		//
		// 초기 등록 유지 주기 설정 ( 등록 타임 아웃 값 )
		//
		m_clsSetup.m_iRegisterPeriod = m_clsSetup.m_iRegisterTimeout;
		
		//
		// 등록 매니저
		//
		if ( m_clsRegisterManager == null ) {
			m_clsRegisterManager = new CSipRegisterManager(this);
		}
		
		//
		// 세션 매니저
		//
		if ( m_clsDialogManager == null ) {
			m_clsDialogManager = new CSipDialogManager(this);
		}
		
		//
		// 서비스 매니저
		//
		if ( m_clsServiceManager == null ) {
			m_clsServiceManager = new CSipServiceManager(this);
		}
		
		//
		// 소켓
		//
		String strMsg = null;
		try {
			// The UDP socket is bound even when the setup protocol is TCP or TLS, and IsRun
			// reports the stack as running from this socket alone.
			if ( m_clsUdpSocket == null ) {
				// 서버 포트로 바인드하고, 실패하면 서버 포트 + 2 로 바인드한다.
				try {
					// The bound port is written back as m_iLocalSipPort, which RecvRequest later
					// passes to CreateResponse. If the fallback bind also fails, for example with
					// both 5060 and 5062 taken, the SocketException escapes to the outer catch and
					// Start returns its text.
					m_clsUdpSocket = new DatagramSocket(clsSetup.m_iSipServerPort);
					clsSetup.m_iLocalSipPort = clsSetup.m_iSipServerPort;
				}
				catch (Exception e) {
					System.out.println("20141217 m_clsSetup.m_iSipServerPort = " + clsSetup.m_iSipServerPort); 
					m_iUdpProt = clsSetup.m_iSipServerPort + 2;   
					m_clsUdpSocket = new DatagramSocket(m_iUdpProt);
					clsSetup.m_iLocalSipPort = m_iUdpProt;
				}
			}
			
			// LocalIp가 아직 없을때
			if( m_clsSetup.m_strLocalIp == null || m_clsSetup.m_strLocalIp.length() == 0 ){
				System.out.println("2050707 m_clsSetup.m_strLocalIp == null"); 
				m_clsSetup.m_strLocalIp = getLocalIpAddress();
			}
			
			// strMsg records the last stage reached, so a returned exception text tells where
			// setup stopped. A bind failure, for example, ends in " strmsg:null" because no stage
			// marker has been set yet.
			strMsg = "1";
			
			//
			// 모든 전송 스레드다. - 송신
			//
			strMsg = "2";
			if ( m_clsUdpThread == null ) {
				m_clsUdpThread = new CSipNetworkThread(this);
			}
			if ( m_clsStackThread == null ) {
				m_clsStackThread = new CSipStackThread(this);
			}
			
			strMsg = "3";
			//
			// 스레드 우선순위
			//
			m_clsUdpThread.setPriority(Thread.MAX_PRIORITY);
			
			//
			// 스레드 구동 - 송신
			//
			if ( m_clsUdpThread.isAlive() == false ) {
				m_clsUdpThread.start();
			}
			if ( m_clsStackThread.isAlive() == false ) {
				m_clsStackThread.start();
			}
			// The TCP server thread is started at most once per Start/Stop cycle, because Stop
			// clears the field.
			if ( m_clsSetup.m_eProtocol == ESipProtocol.E_TCP && m_clsTcpServerThread == null ) {
				m_clsTcpServerThread = new CSipNetworkServerThread(this, ESipProtocol.E_TCP);
				m_clsTcpServerThread.start();
			}
			
			strMsg = "4";
			
			// Emptying the queue first means that messages added with AddSendMessage before this
			// Start are discarded rather than sent.
			synchronized (mMessageList) {
				mMessageList.clear();
			}
			// A new sender is made only when none is running. threadSend is static, so every stack
			// instance in the process shares this one slot.
			if ( threadSend == null || threadSend.isAlive() == false ) {
			m_bStopThreadSend = false;
			threadSend = new Thread() {
				@Override
				public void run() {
					// The loop exits when the stop flag is set or when threadSend no longer refers
					// to this thread, which is how Stop ends it without a join.
					while(!m_bStopThreadSend && threadSend == this){
				        try {
				        	CSipMessage data = null;
				        	synchronized (mMessageList) {
				        		// Reads the head under the lock but sends outside it, so
				        		// AddSendMessage can enqueue during a slow send. The message is
				        		// removed after doSendMessage returns, whatever the result, and
				        		// the loop then sleeps 10 ms, or 200 ms when the queue was empty.
				        		if(mMessageList.size() > 0) {
				        			data = mMessageList.get(0);
				        		}
				        	}
				        	if(data != null) {
				        		doSendMessage(data);
				        		synchronized (mMessageList) {
				        			mMessageList.remove(data);
				        		}
				        		sleep(10);
				        	} else {
				        		sleep(200);
				        	}
				        } catch (Exception e) { }
				    }
				}
	        };
	        threadSend.start();	
			}
 
		}
		catch (SocketException e) {
			e.printStackTrace();
			return e.toString() + " strmsg:" + strMsg;
		}
		catch (IOException e) {
			e.printStackTrace();
			return e.toString() + " strmsg:" + strMsg;
		}
		
		CSipMessage clsMessage = new CSipMessage();
		if(clsMessage != null){
			System.out.println("20140312 CSipStack tag= "+clsMessage.m_strTag);
		}
		
		return null;
	}
	
	/**
	 * Static and volatile: the running sender reads it on every pass to learn whether it has been
	 * replaced or cleared.
	 */
	private static volatile Thread threadSend = null;
	
	/**
	 * Returns false and does nothing when no dialog manager exists, that is before Start or after
	 * a previous Stop. Otherwise it tears down in order and returns true even if some thread
	 * outlives the bounded waits.
	 */
	public boolean Stop(boolean bClearCall) {
		boolean bResult = true;
		
		if ( m_clsDialogManager == null ) {
			bResult = false;
		}
		else {
        	
			if ( bClearCall == true ) {
				m_clsDialogManager.StopCallAll();
			}
			
			// Pending queued messages are dropped, not flushed. The sender is not joined: setting
			// the flag and clearing threadSend let it finish its current send or sleep and then
			// leave its loop.
			synchronized (mMessageList) {
				mMessageList.clear();
			}
			if (threadSend != null && threadSend.isAlive()) {
				try {
					m_bStopThreadSend = true;
					threadSend = null;
				} catch (Exception e) {
					
				}
			}
			
			int iCount = 0;
			
			//
			// 로그아웃 응답 대기 ( 20ms 간격, 최대 100회 )
			//
			if ( m_clsRegisterManager != null && m_clsRegisterManager.IsLogin() == true ) {
				if ( m_clsRegisterManager.Logout() ) {
					while ( m_clsRegisterManager != null && m_clsRegisterManager.IsRecvResponse() == false ) {
						if ( iCount >= 100 ) {
							break;
						}
						try {
							Thread.sleep(20);
							iCount++;
						} catch (InterruptedException e) {
						}
					}
				}
			}
			
			//
			// 모든 스레드 STOP
			//
			iCount = 0;
			// Every pass calls SetStop on each existing thread and then sleeps 20 ms. The loop
			// ends when none is alive or after 100 passes, and the fields are cleared either way.
			do {
				try {
					if ( m_clsUdpThread != null ) {m_clsUdpThread.SetStop();}
					if ( m_clsTcpThread != null ) {m_clsTcpThread.SetStop();}
					if ( m_clsTlsThread != null ) {m_clsTlsThread.SetStop();}
					if ( m_clsStackThread != null ) {m_clsStackThread.SetStop();}
					if ( m_clsTcpServerThread != null ) {m_clsTcpServerThread.SetStop();}
					if ( m_clsTlsServerThread != null ) {m_clsTlsServerThread.SetStop();}
					Thread.sleep(20);
					iCount++;		// 2 second wait
				} catch (InterruptedException e) {
				}
				if ( iCount >= 100 ) {
					break;
				}
			} while ( ( m_clsUdpThread != null && m_clsUdpThread.isAlive() == true )
					|| ( m_clsTcpThread != null && m_clsTcpThread.isAlive() == true )
					|| ( m_clsTlsThread != null && m_clsTlsThread.isAlive() == true )
					|| ( m_clsStackThread != null && m_clsStackThread.isAlive() == true )
					|| ( m_clsTcpServerThread != null && m_clsTcpServerThread.isAlive() == true )
					|| ( m_clsTlsServerThread != null && m_clsTlsServerThread.isAlive() == true ) );
			m_clsUdpThread = null;
			m_clsTcpThread = null;
			m_clsTlsThread = null;
			m_clsStackThread = null;
			m_clsTcpServerThread = null;
			m_clsTlsServerThread = null;
			

			//
			// 모든 소켓 파기
			//
			if ( m_clsUdpSocket != null ) {
				m_clsUdpSocket.close();
				m_clsUdpSocket = null;
			}
			if ( m_clsTcpSocket != null ) {
				try {
					m_clsTcpSocket.close();
					m_clsTcpSocket = null;
				} catch (IOException e) {
				}
			}
			if ( m_clsTcpServerSocket != null ) {
				try {
					m_clsTcpServerSocket.close();
					m_clsTcpServerSocket = null;
				} catch (IOException e) {
				}
			}
			if ( m_clsTlsSocket != null ) {
				try {
					m_clsTlsSocket.close();
					m_clsTlsSocket = null;
				} catch (IOException e) {
				}
			}
			if ( m_clsTlsServerSocket != null ) {
				try {
					m_clsTlsServerSocket.close();
					m_clsTlsServerSocket = null;
				} catch (IOException e) {
				}
			}
			
			//
			// 나머지 기타 변수적리
			//
			m_clsRegisterManager = null;
			m_clsDialogManager = null;
			m_clsCallBackList = null;
			m_clsICT = null;
			m_clsNICT = null;
			m_clsIST = null;
			m_clsNIST = null;
			m_clsRtpFactory = null;
		}
		
		return bResult;
	}
	
	/**
	 * Tied only to the UDP socket, which Start binds before anything else and Stop closes.
	 */
	public boolean IsRun() {
		return m_clsUdpSocket == null ? false : true;
	}
	
	
	/**
	 * Null is ignored. Callbacks are tried in the order they were added, and the first one that
	 * returns true ends the search in RecvRequest and RecvResponse. Requires Start, which creates
	 * the list; Stop sets it to null.
	 */
	public void AddCallBack(ISipStackCallBack clsCallBackClass) {
		if ( clsCallBackClass != null ) {
			m_clsCallBackList.add(clsCallBackClass);
		}
	}
	
	/**
	 * Returns null before Start and after Stop, while GetServiceManager keeps returning the last
	 * manager after Stop.
	 */
	public CSipDialogManager GetDialogManager() {
		return m_clsDialogManager;
	}
	
	public CSipRegisterManager GetRegisterManager() {
		return m_clsRegisterManager;
	}
	
	public CSipServiceManager GetServiceManager() {
		return m_clsServiceManager;
	}
	
	
	//
	// 스택스레드 실행 ( 시간경과에 따른 콜백 )
	//
	void Execute(long iTime) {
		if ( m_clsICT != null ) {
			m_clsICT.Execute(iTime);
		}
		if ( m_clsNICT != null ) {
			m_clsNICT.Execute(iTime);
		}
		if ( m_clsIST != null ) {
			m_clsIST.Execute(iTime);
		}
		if ( m_clsNIST != null ) {
			m_clsNIST.Execute(iTime);
		}
	}
	
	/**
	 * Requests other than INVITE and ACK go to m_clsNIST and INVITE and ACK go to m_clsIST; INVITE
	 * responses go to m_clsICT and all other responses to m_clsNICT. Callbacks see the message
	 * only when the list's Insert returns true. The method returns false for null or a missing
	 * list, and true otherwise, even when Insert refused the message.
	 */
	boolean RecvMessage(CSipMessage clsMessage) {
		boolean bResult = false;
		
		if ( clsMessage == null ) {
			System.out.println("Fatal 20141001 RecvMessage == null return"); 
		}
		else {
			System.out.println("Fatal 20141001 RecvMessage 0"); 
			if ( clsMessage.IsRequest() == true ) {
				System.out.println("Fatal 20141001 RecvMessage 1"); 
				if ( clsMessage.IsMethod("INVITE") == false && clsMessage.IsMethod("ACK") == false ) {
					if ( m_clsNIST == null ) {
						System.out.println("Fatal 20141001 m_clsNIST == null return;"); 
						return bResult;
					}
					
					if ( m_clsNIST.Insert(clsMessage) == true ) {
						System.out.println("Fatal 20141001 RecvMessage 5"); 
						RecvRequest( clsMessage );
						System.out.println("Fatal 20141001 RecvMessage 6"); 
					}				
				}
				else {
					System.out.println("Fatal 20141001 RecvMessage 2"); 
					if ( m_clsIST == null ) {
						System.out.println("Fatal 20141001 m_clsIST == null return"); 
						return bResult;
					}
					
					if ( m_clsIST.Insert(clsMessage) == true ) {
						System.out.println("Fatal 20141001 RecvMessage 3"); 
						RecvRequest( clsMessage );
						System.out.println("Fatal 20141001 RecvMessage 4"); 
					}
				}
			}
			else {
				if ( clsMessage.IsMethod("INVITE") == true ) {
					if ( m_clsICT == null ) {
						System.out.println("Fatal 20141001 m_clsICT == null return"); 
						return bResult;
					}
					if ( m_clsICT.Insert(clsMessage) == true ) {
						System.out.println("Fatal 20141001 RecvMessage 7"); 
						RecvResponse( clsMessage );
						System.out.println("Fatal 20141001 RecvMessage 8"); 
					}
				}
				else {
					
					if ( m_clsSipLog != null ) {
						m_clsSipLog.DebugLog("LEGE RecvMessage = " + clsMessage); 
					}
					
					if ( m_clsNICT == null ) {
						System.out.println("Fatal 20141001 m_clsNICT == null return"); 
						return bResult;
					}
					
					if ( m_clsNICT.Insert(clsMessage) == true ) {
						System.out.println("Fatal 20141001 RecvMessage 9"); 
						RecvResponse( clsMessage );
						System.out.println("Fatal 20141001 RecvMessage 10"); 
					}
				}
			}
			
			bResult = true;
		}
		
		return bResult;
	}
	
	
	//
	// request를 받게 되면
	//
	void RecvRequest( CSipMessage clsMessage ) {
		System.out.println("Fatal 20141001 RecvRequest 0"); 
		if ( clsMessage == null ) {
			System.out.println("Fatal 20141001 RecvRequest clsMessage == null 0-0"); 
			return ;
		}
		
		int iSize = m_clsCallBackList.size();
		System.out.println("Fatal 20141001 RecvRequest 1"); 
		boolean bSendResponse = false;
		
		//
		// 요청 콜백
		//
		System.out.println("Fatal 20141001 RecvRequest 2"); 
		if ( m_clsSipLog != null ) {
			System.out.println("Fatal 20141001 RecvRequest 3");
			m_clsSipLog.RecvLog( clsMessage.toString() );
			m_clsSipLog.SaveLog("Recv" , clsMessage.toString());
			System.out.println("Fatal 20141001 RecvRequest 4");
		}
		for ( int i = 0 ; i < iSize ; i++ ) {
			// A null entry ends the method at once, so neither the remaining callbacks nor the 501
			// fallback run.
			if( m_clsCallBackList.get(i) == null ) {
				System.out.println("Fatal 20141001 RecvRequest 5"); 
						return;
			}
			
			if ( m_clsCallBackList.get(i).RecvRequest(clsMessage) ) {
				System.out.println("Fatal 20141001 RecvRequest 6"); 
				bSendResponse = true;
				System.out.println("Fatal 20141001 RecvRequest 7"); 
				break;
			}
		}
		
		//
		// 요청을 처리하는 콜백이 없는 경ㅇ
		//
		if ( bSendResponse == false ) {
			System.out.println("Fatal 20141001 RecvRequest 8"); 
			CSipMessage clsResponse = clsMessage.CreateResponse(501, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			System.out.println("Fatal 20141001 RecvRequest 9"); 
			SendMessage(clsResponse);
			System.out.println("Fatal 20141001 RecvRequest 10"); 
		}
	}
	
	
	//
	// response를 받게 되면
	//
	void RecvResponse( CSipMessage clsMessage ) {
		if ( m_clsSipLog != null ) {
			m_clsSipLog.RecvLog( clsMessage.toString() );
			m_clsSipLog.SaveLog("Recv" , clsMessage.toString());
		}
		
		int iSize = m_clsCallBackList.size();	
		//
		// 응답 콜백
		//
		for ( int i = 0 ; i < iSize ; i++ ) {
			if ( m_clsCallBackList.get(i).RecvResponse(clsMessage) ) {
				break;
			}
		}
	}
	
	/**
	 * Queues the message for the background sender, which sends it with doSendMessage on a later
	 * pass; always returns true. Messages queued while no sender runs are discarded by the next
	 * Start.
	 */
	public boolean AddSendMessage(CSipMessage clsMessage) {
		synchronized (mMessageList) {
			mMessageList.add(clsMessage);
		}
		
		return true;
	}
	
	
	//
	// send message 전송
	//
	public boolean SendMessage(CSipMessage clsMessage) {
		System.out.println("Fatal 20141001 SendMessage 0"); 
		if ( clsMessage == null ) {
			System.out.println("Fatal 20141001 SendMessage == null return 0"); 
			return false;
		}
		
		if ( m_clsSipLog != null ) {
			m_clsSipLog.DebugLog(" --> SendMessage");
		}
		System.out.println("Fatal 20141001 SendMessage 1"); 
		boolean bReturn = doSendMessage(clsMessage); 
		System.out.println("Fatal 20141001 SendMessage 2"); 
		if ( m_clsSipLog != null ) {
			m_clsSipLog.DebugLog(" <-- SendMessage Return = " + bReturn);
		}
		return bReturn;
	}
	
	
	
	/**
	 * Only a message that its list's Insert accepts is sent. The result is true whenever Insert
	 * accepted the message, even if SendPacket then failed, so a caller cannot spot transport
	 * failures from this value.
	 */
	public boolean doSendMessage(CSipMessage clsMessage) {
		System.out.println("Fatal 20141001 doSendMessage 0"); 
		if(clsMessage == null) {
			System.out.println("Fatal 20141001 doSendMessage clsMessage == null return 0"); 
			return false;
		}
		
		
		System.out.println("born doSendMessage = "+clsMessage.GetMethod());
		
		boolean bSend = false;
		
		if ( clsMessage.IsRequest() == true ) {
			System.out.println("Fatal 20141001 doSendMessage 1"); 
			// Requests get the stack's User-Agent here, overwriting any value already on the
			// message.
			clsMessage.m_strUserAgent = CSipStackDefine.m_strUserAgent;
			System.out.println("Fatal 20141001 doSendMessage 2"); 
			// A negative value means unset and becomes 70, while 0 and positive values are kept;
			// for example, -1 becomes 70 and 0 stays 0.
			if ( clsMessage.m_iMaxForwards < 0 )
			{
				System.out.println("Fatal 20141001 doSendMessage 3"); 
				clsMessage.m_iMaxForwards = 70;		// 최대 홉 70
				System.out.println("Fatal 20141001 doSendMessage 4"); 
			}
			
			// An outgoing ACK joins the INVITE client list, whereas RecvMessage files an incoming
			// ACK in m_clsIST.
			if ( clsMessage.IsMethod("INVITE") == true || clsMessage.IsMethod("ACK") == true ) {
				System.out.println("Fatal 20141001 doSendMessage 5"); 
				if ( m_clsICT == null ) {
					return false;
				}
				
				if ( m_clsICT.Insert(clsMessage) == true ) {
					System.out.println("Fatal 20141001 doSendMessage 6"); 
					if ( m_clsSipLog != null ) {
						m_clsSipLog.DebugLog(" --> SendPacket 1");
					}
					System.out.println("Fatal 20141001 doSendMessage 7"); 
					int iResult = SendPacket(clsMessage);
					System.out.println("Fatal 20141001 doSendMessage 8"); 
					if ( m_clsSipLog != null ) {
						m_clsSipLog.DebugLog(" <-- SendPacket 1 iResult = " + iResult);
					}
					// Any nonzero code from SendPacket is a failure, and the message is passed to
					// the list's SetReSend.
					if ( iResult != 0  ) {
						if ( m_clsICT != null ) {
							System.out.println("Fatal 20141001 doSendMessage 9"); 
							
							if ( m_clsSipLog != null ) {
								m_clsSipLog.DebugLog("--> SetReSend 1");
							}
							
							m_clsICT.SetReSend(clsMessage);
							
							System.out.println("Fatal 20141001 doSendMessage 10"); 
							if ( m_clsSipLog != null ) {
								m_clsSipLog.DebugLog("--> SetReSend 1");
							}
						}
					}
					bSend = true;
				}
			}
			else {
				System.out.println("Fatal 20141001 doSendMessage 11"); 
				if ( m_clsNICT == null ) {
					return false;
				}
				
				if ( m_clsNICT.Insert(clsMessage) == true ) {
					System.out.println("Fatal 20141001 doSendMessage 12"); 
					if ( m_clsSipLog != null ) {
						m_clsSipLog.DebugLog(" --> SendPacket 2");
					}
					int iResult = SendPacket(clsMessage);
					System.out.println("Fatal 20141001 doSendMessage 13"); 
					if ( m_clsSipLog != null ) {
						m_clsSipLog.DebugLog(" <-- SendPacket 2 iResult = " + iResult);
					}
					if ( iResult != 0 ) {
						if ( m_clsNICT != null ) {
							System.out.println("Fatal 20141001 doSendMessage 14"); 
							if ( m_clsSipLog != null ) {
								m_clsSipLog.DebugLog(" --> SetReSend 2");
							}
							
							if ( m_clsSipLog != null ) {
								m_clsSipLog.DebugLog("clsMessage method="+clsMessage.GetMethod()+", result="+iResult);
							}
							
							m_clsNICT.SetReSend(clsMessage);
							
							System.out.println("Fatal 20141001 doSendMessage 15"); 
							if ( m_clsSipLog != null ) {
								m_clsSipLog.DebugLog(" <-- SetReSend 2");
							}
						}
					}
					bSend = true;
				}
			}
		}
		else {
			System.out.println("Fatal 20141001 doSendMessage 16"); 
			if ( clsMessage.IsMethod("INVITE") == true ) {
				System.out.println("Fatal 20141001 doSendMessage 17"); 
				if ( m_clsIST != null ) {
					if ( m_clsIST.Insert(clsMessage) == true ) {
						System.out.println("Fatal 20141001 doSendMessage 18"); 
						if ( m_clsSipLog != null ) {
							m_clsSipLog.DebugLog(" --> SendPacket 3");
						}
						System.out.println("Fatal 20141001 doSendMessage 19"); 
						int iResult = SendPacket(clsMessage);
						System.out.println("Fatal 20141001 doSendMessage 20"); 
						if ( m_clsSipLog != null ) {
							m_clsSipLog.DebugLog(" <-- SendPacket 3 iResult = " + iResult);
						}
						// Responses have no resend path here, so a failed send is only logged.
						if ( iResult != 0 ) {
							System.out.println("Fatal 20141001 doSendMessage 21"); 
							if ( m_clsSipLog != null ) {
								m_clsSipLog.DebugLog("clsMessage method="+clsMessage.GetMethod()+", result="+iResult);
							}
						}
						
						System.out.println("Fatal 20141001 doSendMessage 22"); 
						bSend = true;
					}
				}
			}
			else {
				System.out.println("Fatal 20141001 doSendMessage 23"); 
				if ( m_clsNIST != null ) {
					if ( m_clsNIST.Insert(clsMessage) == true ) {
						System.out.println("Fatal 20141001 doSendMessage 24"); 
						if ( m_clsSipLog != null ) {
							m_clsSipLog.DebugLog(" --> SendPacket 4");
						}
						int iResult = SendPacket(clsMessage);
						System.out.println("Fatal 20141001 doSendMessage 25"); 
						if ( m_clsSipLog != null ) {
							System.out.println("Fatal 20141001 doSendMessage 25 -1"); 
							m_clsSipLog.DebugLog(" <-- SendPacket 4 iResult = " + iResult);
						}
						if ( iResult != 0 ) {
							System.out.println("Fatal 20141001 doSendMessage 26"); 
							if ( m_clsSipLog != null ) {
								System.out.println("Fatal 20141001 doSendMessage 26-1 "); 
								m_clsSipLog.DebugLog("clsMessage method="+clsMessage.GetMethod()+", result="+iResult);
							}
						}
						bSend = true;
					}
				}
			}
		}
		
		return bSend;
	}
	
	
	//
	// SendPacket
	// 0 : 성공
	// -1 : null 패킷
	// 1 ~ 9 : ERROR_RESULT_1 ~ ERROR_RESULT_9
	//
	int SendPacket(CSipMessage clsMessage) {
		System.out.println("Fatal 20141001 SendPacket 0"); 
		if ( clsMessage == null ) {
			System.out.println("Fatal 20141001 SendPacket clsMessage == null 0"); 
			return -1;
		}
		
		System.out.println("Fatal 20141001 SendPacket 1"); 
		//
		// 프로토콜 얻기
		//
		ESipProtocol eProtocol = GetSipProtocol(clsMessage);
		System.out.println("Fatal 20141001 SendPacket 2"); 
		
		System.out.println("born m_clsSetup.m_strSipServerIp == " + m_clsSetup.m_strSipServerIp);
		
		try {
			switch ( eProtocol ) {
				case E_UDP:
					// UDP resolves the server name on every send and always targets the configured
					// server address and port, whatever the message's Request-URI or Via says.
					InetAddress clsAddress = InetAddress.getByName(m_clsSetup.m_strSipServerIp);
					String strMessage = clsMessage.toString();
					if ( m_clsSipLog != null ) {
						m_clsSipLog.SendLog(strMessage);
						m_clsSipLog.SaveLog("Send" , strMessage);
					}
					// The charset falls back to UTF-8 when setup leaves it null. An unknown
					// charset name throws UnsupportedEncodingException, an IOException, so the
					// result is 8.
					byte[] arrBuf = strMessage.getBytes(m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
					DatagramPacket clsPacket = new DatagramPacket( arrBuf , arrBuf.length, clsAddress, m_clsSetup.m_iSipServerPort );
					
					m_clsUdpSocket.send(clsPacket);
					
					break;
				case E_TCP:
					// The check and the connect both run under this lock, so the queue thread and
					// a direct SendMessage cannot both find the socket null and open two
					// connections.
					synchronized (this) {
					if ( m_clsTcpSocket == null ) {
						System.out.println("Fatal 20141001 SendPacket 3"); 
						System.out.println("20140424 SendPacket == null"); 
						m_clsTcpSocket = new Socket();
						System.out.println("Fatal 20141001 SendPacket 4" + m_clsSetup.m_strLocalIp); 
						if ( m_clsTcpSocket == null ) {
							System.out.println("Fatal 20141001 SendPacket 5"); 
							return ERROR_RESULT_1;
						}

						System.out.println("Fatal 20141001 SendPacket 6"); 
						// The timeout is in milliseconds. If connect fails or times out, the
						// IOException handler below closes the new socket, clears the field and
						// returns 8, and no reader thread is started.
						m_clsTcpSocket.connect( new InetSocketAddress( m_clsSetup.m_strSipServerIp, m_clsSetup.m_iSipServerPort ), m_clsSetup.m_iConnectionTimeout );
						System.out.println("Fatal 20141001 SendPacket 7" + m_clsSetup.m_strLocalIp); 
						m_clsTcpThread = new CSipNetworkThread(this, ESipProtocol.E_TCP);
						System.out.println("Fatal 20141001 SendPacket 8"); 
						m_clsTcpThread.start();
						System.out.println("Fatal 20141001 SendPacket 9"); 
					}
					}
					
					// The headers are rewritten in place for TCP. Via gets transport TCP and the
					// connection's local port, and Route and Contact get transport=tcp only when
					// they have no transport parameter yet.
					if ( clsMessage.m_clsViaList != null ) {
						System.out.println("Fatal 20141001 SendPacket 10"); 
						CSipVia clsVia = clsMessage.m_clsViaList.get(0);
						System.out.println("Fatal 20141001 SendPacket 11"); 
						if ( clsVia != null ) {
							System.out.println("Fatal 20141001 SendPacket 12"); 
							clsVia.m_strTransport = "TCP";
							System.out.println("Fatal 20141001 SendPacket 13"); 
							System.out.println("m_clsSetup.m_iLocalTcpPort = " + m_clsSetup.m_iLocalTcpPort +", clsVia.m_iPort = " + clsVia.m_iPort); 
							// The local port of the connection, for example 49152, is also stored
							// as m_iLocalSipPort, so later messages built from it, such as
							// RecvRequest's 501, advertise the TCP port instead of the UDP one.
							clsVia.m_iPort = m_clsTcpSocket.getLocalPort();
							System.out.println("Fatal 20141001 SendPacket 14"); 
							m_clsSetup.m_iLocalSipPort = clsVia.m_iPort;
							System.out.println("Fatal 20141001 SendPacket 15"); 
						}
					}
					
					if ( clsMessage.m_clsRouteList != null ) {
						System.out.println("Fatal 20141001 SendPacket 16"); 
						CSipFrom clsRoute = clsMessage.m_clsRouteList.get(0);
						System.out.println("Fatal 20141001 SendPacket 17"); 
						if ( clsRoute != null && clsRoute.m_clsUri != null ) {
							System.out.println("Fatal 20141001 SendPacket 18"); 
							if ( clsRoute.m_clsUri.SelectUriPramemter("transport") == null ) {
								System.out.println("Fatal 20141001 SendPacket 19"); 
								clsRoute.m_clsUri.AddUriParameter("transport", "tcp");
							}
						}
					}
					
					if ( clsMessage.m_clsContactList != null ) {
						System.out.println("Fatal 20141001 SendPacket 20"); 
						CSipFrom clsContact = clsMessage.m_clsContactList.get(0);
						System.out.println("Fatal 20141001 SendPacket 21"); 
						if ( clsContact != null && clsContact.m_clsUri != null ) {
							System.out.println("Fatal 20141001 SendPacket 22"); 
							// Contact's port is replaced only in this branch, so a Contact that
							// already has a transport parameter keeps its port as well.
							if ( clsContact.m_clsUri.SelectUriPramemter("transport") == null ) {
								System.out.println("Fatal 20141001 SendPacket 23"); 
								clsContact.m_clsUri.AddUriParameter("transport", "tcp");
								System.out.println("Fatal 20141001 SendPacket 24"); 
								clsContact.m_clsUri.m_iPort = m_clsTcpSocket.getLocalPort();
								System.out.println("Fatal 20141001 SendPacket 25"); 
							}
						}
					}
					
					
					System.out.println("Fatal 20141001 SendPacket 26"); 
					OutputStream clsStream = m_clsTcpSocket.getOutputStream();
					System.out.println("Fatal 20141001 SendPacket 27"); 
					// Serialization comes after the header rewrites, so the bytes sent include
					// them. Logging follows the write, so a failed write is not logged as sent,
					// unlike UDP, which logs first.
					strMessage = clsMessage.toString();
					System.out.println("Fatal 20141001 SendPacket 28"); 
					
					arrBuf = strMessage.getBytes(m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
					
					System.out.println("Fatal 20141001 SendPacket 29"); 
					clsStream.write(arrBuf);
					System.out.println("Fatal 20141001 SendPacket 30"); 
					if ( m_clsSipLog != null ) {
						m_clsSipLog.SendLog(strMessage);
						m_clsSipLog.SaveLog("Send" , strMessage);
					}
					
					break;
					
				// TLS connects on first use through the configured client factory or, when none is
				// set, the JVM default SSL factory. Since nothing here starts the handshake,
				// SSLSocket performs it on the first write.
				case E_TLS:
					
					if (m_clsTlsSocket == null) {
						
						if (m_clsSslSocketFactory == null)
						{
							SocketFactory socketFactory = SSLSocketFactory.getDefault();
							
							if (socketFactory == null) {
								return ERROR_RESULT_2;
							}
		
							// The cast expects the factory to produce an SSLSocket; any other
							// socket type throws ClassCastException, which the generic catch
							// returns as 9.
							m_clsTlsSocket = (SSLSocket) socketFactory.createSocket();

							System.out.println("20151201 socketFactory");
		
							if (m_clsTlsSocket == null) {
								return ERROR_RESULT_3;
							}
						}
						else 
						{
							m_clsTlsSocket = (SSLSocket) m_clsSslSocketFactory.createSocket();
							System.out.println("20151201 m_clsSslSocketFactory");
							// A null socket from a custom factory returns 4, the same code as a
							// failed connect, while the default-factory path returns 3.
							if (m_clsTlsSocket == null) {
								return ERROR_RESULT_4;
							}
						}
											
						try
						{
							System.out.println("TLS m_clsTlsSocket.connect start");
							// A timeout and any other I/O failure both return ERROR_RESULT_4. On either
							// failure the socket is closed and cleared, so the
							// next send builds a new one.
							m_clsTlsSocket.connect(
									new InetSocketAddress(m_clsSetup.m_strSipServerIp,
											m_clsSetup.m_iSipServerPort), 
											m_clsSetup.m_iConnectionTimeout);							
							System.out.println("TLS m_clsTlsSocket.connect end");
						}
						catch(SocketTimeoutException e)
						{
							System.out.println("TLS Connect SocketTimeoutException = " + e.toString());
							if (m_clsTlsSocket != null) {
								m_clsTlsSocket.close();
								m_clsTlsSocket = null;
							}
							
							return ERROR_RESULT_4;
						}
						catch(IOException e)
						{
							System.out.println("TLS Connect IOException = " + e.toString());
							
							if (m_clsTlsSocket != null) {
								m_clsTlsSocket.close();
								m_clsTlsSocket = null;
							}
							
							return ERROR_RESULT_4;
						}
						
						m_clsTlsThread = new CSipNetworkThread(this, ESipProtocol.E_TLS);
						m_clsTlsThread.start();
					}
					
					// TLS rewrites differ from TCP. Via and Contact use m_iLocalTlsPort when it is
					// positive and the socket's local port otherwise: 5061 gives 5061 in both
					// headers, 0 gives the connection's port. m_iLocalSipPort is not changed.
					if ( clsMessage.m_clsViaList != null ) {
						CSipVia clsVia = clsMessage.m_clsViaList.get(0);
						if ( clsVia != null ) {
							clsVia.m_strTransport = "TLS";
							if ( m_clsSetup.m_iLocalTlsPort > 0 ) {
								clsVia.m_iPort = m_clsSetup.m_iLocalTlsPort;
							}
							else {
								clsVia.m_iPort = m_clsTlsSocket.getLocalPort();
							}
						}
					}
					
					if ( clsMessage.m_clsRouteList != null )
					{
						CSipFrom clsRoute = clsMessage.m_clsRouteList.get(0);
						if ( clsRoute != null && clsRoute.m_clsUri != null ) {
							if ( clsRoute.m_clsUri.SelectUriPramemter("transport") == null ) {
								clsRoute.m_clsUri.AddUriParameter("transport", "tls");
							}
						}
					}
					
					if ( clsMessage.m_clsContactList != null )
					{
						CSipFrom clsContact = clsMessage.m_clsContactList.get(0);
						if ( clsContact != null && clsContact.m_clsUri != null ) {
							if ( clsContact.m_clsUri.SelectUriPramemter("transport") == null ) {
								clsContact.m_clsUri.AddUriParameter("transport", "tls");
								if ( m_clsSetup.m_iLocalTlsPort > 0 ) {
									clsContact.m_clsUri.m_iPort = m_clsSetup.m_iLocalTlsPort;
								}
								else {
									clsContact.m_clsUri.m_iPort = m_clsTlsSocket.getLocalPort();
								}
								
								// Contact switches to the sips scheme only when it had no
								// transport parameter, the same condition under which its port is
								// set.
								clsContact.m_clsUri.m_strProtocol = "sips";
							}
						}
					}
					
					// The Request-URI is forced to sips only when it already has a scheme; a null
					// scheme stays null.
					if ( clsMessage.m_clsReqUri != null && clsMessage.m_clsReqUri.m_strProtocol != null )
					{
						clsMessage.m_clsReqUri.m_strProtocol = "sips";
					}
					
					if ( m_clsTlsSocket == null )
						return ERROR_RESULT_5;
						
					clsStream = m_clsTlsSocket.getOutputStream();
					
					if ( clsStream == null )
						return ERROR_RESULT_6;
							
					strMessage = clsMessage.toString();
	
					if ( m_clsSipLog != null ) {
						m_clsSipLog.SendLog(strMessage);
						m_clsSipLog.SaveLog("Send" , strMessage);						
					}
						
					arrBuf = strMessage.getBytes(m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
					
					clsStream.write(arrBuf);
					
					break;
			}
		}
		catch (UnknownHostException e) {
			return ERROR_RESULT_7;
		}
		catch (IOException e) {
			System.out.println("m_clsTcpSocket IOException 0000");
			e.printStackTrace();
			// On I/O failure the TCP or TLS socket is closed and cleared and its reader thread
			// told to stop, so the next SendPacket reconnects. UDP keeps its socket and just
			// returns 8.
			switch ( eProtocol ) {
				case E_TCP:
					if ( m_clsTcpSocket != null ) {
						try {
							if ( m_clsTcpThread != null ) {
								m_clsTcpThread.SetStop();
							}
							m_clsTcpSocket.close();
							m_clsTcpSocket = null;
						} catch (Exception e1) {
						}
					}
					break;
					
				case E_TLS:
					if ( m_clsTlsSocket != null ) {
						try {
							if ( m_clsTlsThread != null ) {
								m_clsTlsThread.SetStop();
							}
							m_clsTlsSocket.close();
							m_clsTlsSocket = null;
						} catch (Exception e1) {
						}
					}
					break;
			}
			
			return ERROR_RESULT_8;
		}
		catch(Exception e) {
			return ERROR_RESULT_9;
		}
		
		return 0;
	}
	
	
	/**
	 * Writes raw text outside the transaction lists, encoded with the platform default charset
	 * rather than m_strCharSet, and always returns true. UDP errors are ignored, and a failed TCP
	 * write stops the reader thread but leaves the socket open.
	 */
	public boolean SendText(String strText, ESipProtocol eSipProtocolType) {
		
		byte[] arrBuf = strText.getBytes();
		
		if(eSipProtocolType == ESipProtocol.E_UDP) {
			try {
				InetAddress clsAddress = InetAddress.getByName(m_clsSetup.m_strSipServerIp);
				DatagramPacket clsPacket = new DatagramPacket( arrBuf , arrBuf.length, clsAddress, m_clsSetup.m_iSipServerPort );
				m_clsUdpSocket.send( clsPacket );
			} catch ( Exception e ) {
				
			}
			
		}
		else if(eSipProtocolType == ESipProtocol.E_TCP) {
			if(m_clsTcpSocket != null) {
				try {
					// TCP소켓이 있는 경우
					CSipMessage clsMessage = new CSipMessage();
					if(clsMessage != null){
						System.out.println("20140312 CSipStack tag= "+clsMessage.m_strTag);
					}
					
					clsMessage.m_eProtocol = ESipProtocol.E_TCP;
					m_clsTcpSocket.getOutputStream().write(arrBuf);
				} catch(Exception e) {
					if ( m_clsTcpThread != null ) {
						m_clsTcpThread.SetStop();
					}
				}
			} else {
				CSipMessage clsMessage = new CSipMessage();
				
				if(clsMessage != null){
					System.out.println("20140312 CSipStack tag= "+clsMessage.m_strTag);
				}
				
				SendPacket(clsMessage);
			}
			
			
		}
		else {
			System.out.println("TLS Null Packet 1");
			if ( m_clsTlsSocket != null ) {
				try {
					OutputStream clsStream = m_clsTlsSocket.getOutputStream();
					clsStream.write(arrBuf);
				}
				catch(Exception e) {
					if ( m_clsTlsThread != null ) {
						m_clsTlsThread.SetStop();
					}
				}
			}
		}
		
		return true;
	}
	
	
	//
	// 프로토콜 결정하기
	//
	ESipProtocol GetSipProtocol(CSipMessage clsMessage) {
		ESipProtocol eProtocol;

		if ( clsMessage.m_eProtocol != ESipProtocol.E_NONE ) {
			eProtocol = clsMessage.m_eProtocol;
		}
		else if ( clsMessage.IsRequest() == true ) {
			//
			// 요청
			// sips
			//
			if ( clsMessage.m_clsReqUri != null ) {
				// For requests a sips Request-URI means TLS, compared case-sensitively. Next comes
				// a transport parameter of tcp or tls in any case; anything else falls back to the
				// setup protocol. For example, transport=TLS gives E_TLS, while transport=udp
				// gives whatever the setup says.
				if ( clsMessage.m_clsReqUri.m_strProtocol != null
						&& clsMessage.m_clsReqUri.m_strProtocol.equals("sips") == true ) {

					eProtocol = ESipProtocol.E_TLS;
					
					clsMessage.m_eProtocol = eProtocol;
					
					return eProtocol;
				}
	
				//
				// 요청
				// Uri -> Transport
				//
				String strTransport = CSipUtility.ParameterSearch( clsMessage.m_clsReqUri.m_clsUriParameterList, "transport" );
	
				if ( strTransport != null ) {
					if ( strTransport.equalsIgnoreCase("tcp") == true ) {
						eProtocol = ESipProtocol.E_TCP;
						
						clsMessage.m_eProtocol = eProtocol;
						return eProtocol;
					}
					else if ( strTransport.equalsIgnoreCase("tls") == true ) {
						eProtocol = ESipProtocol.E_TLS;
						clsMessage.m_eProtocol = eProtocol;
						return eProtocol;
					}
				}
				
			}
			
			//
			// 클라이언트 설정에 따라
			//
			eProtocol = m_clsSetup.m_eProtocol;
			clsMessage.m_eProtocol = m_clsSetup.m_eProtocol; 
		}
		else {
			// For responses the first Via's transport, udp, tcp or tls in any case, decides.
			if ( clsMessage.m_clsViaList != null && clsMessage.m_clsViaList.size() > 0 ) {
				CSipVia clsVia = clsMessage.m_clsViaList.get(0);
				if ( clsVia != null && clsVia.m_strTransport != null ) {
					if ( clsVia.m_strTransport.equalsIgnoreCase("udp") == true ) {
						eProtocol = ESipProtocol.E_UDP;
						clsMessage.m_eProtocol = eProtocol;
						return eProtocol;
					}
					else if ( clsVia.m_strTransport.equalsIgnoreCase("tcp") == true ) {
						eProtocol = ESipProtocol.E_TCP;
						clsMessage.m_eProtocol = eProtocol;
						return eProtocol;
					}
					else if ( clsVia.m_strTransport.equalsIgnoreCase("tls") == true ) {
						eProtocol = ESipProtocol.E_TLS;
						clsMessage.m_eProtocol = eProtocol;
						return eProtocol;
					}
				}
			}
			
			
			// Responses without a usable first Via default to UDP regardless of the setup
			// protocol.
			eProtocol = ESipProtocol.E_UDP;
			clsMessage.m_eProtocol = eProtocol;
		}
		
		return eProtocol;
	}
	
}
