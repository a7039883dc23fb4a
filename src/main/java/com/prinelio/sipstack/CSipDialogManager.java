/*
 * Manages at most two SIP call dialogs on top of a CSipStack. Outgoing calls start as INVITE
 * requests built by CSipDialog. Incoming traffic arrives through the ISipStackCallBack methods
 * RecvRequest and RecvResponse. Each dialog is stored in m_clsMap under its Call-ID string, and
 * the slot arrays m_arrCall and m_lCall map call index 0 or 1 to that key and its start time, so
 * public operations validate the index with CheckValidCallId and then look the dialog up by key.
 * Events go to the ISipDialogCallBack given to SetCallBack. RTP sessions come from the stack's
 * factory, with ports taken in turn from a configured range.
 */
package com.prinelio.sipstack;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipParameter;
import com.prinelio.sipparser.CSipReason;
import com.prinelio.sipparser.CSipStatusLine;
import com.prinelio.sipparser.CSipUtility;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Registers itself as a stack callback in the constructor. The iCallId values it passes to
 * ISipDialogCallBack are the same slot indexes, 0 or 1, that its public methods accept, so a
 * listener can answer an event by calling back with the index it received. StartCall,
 * StartReInviteCall, RecvRequest and RecvResponse serialise on mCallLock, while the other public
 * operations read and change the slot table without taking that lock.
 */
public class CSipDialogManager implements ISipStackCallBack
{
	//------------------------------------------------------------------------------------------------------------
	//	Variables
	//------------------------------------------------------------------------------------------------------------
	public static final int				ERROR_CALL_1				= 1;
	/**
	 * Return codes of StartCall and StartReInviteCall: 1 when not registered, 2 for a slot index
	 * of 2 or more, 4 when no dialog object was produced, 5 when no RTP port could be opened, 6
	 * when the INVITE could not be built, and 7 when the slot still holds a call started no more
	 * than three seconds ago. AcceptCall also returns 5 when RTP or SRTP setup fails.
	 */
	public static final int				ERROR_CALL_2				= 2;
	public static final int				ERROR_CALL_3				= 3;
	public static final int				ERROR_CALL_4				= 4;
	public static final int				ERROR_CALL_5				= 5;
	public static final int				ERROR_CALL_6				= 6;
	public static final int				ERROR_CALL_7				= 7;
	/**
	 * Results of CheckValidCallId besides 0: 11 for an index outside 0..1, 12 for a slot that
	 * holds no call key. Most public methods return these unchanged, so callers see 11 or 12
	 * alongside the method's own small codes 1 to 6.
	 */
	public static final int				ERROR_VALIDCALLID_1			= 11;
	public static final int				ERROR_VALIDCALLID_2			= 12;
	
	private CSipStack					m_clsSipStack;
	/**
	 * Receives every call event. It is null until SetCallBack, and most notifications check for
	 * null, but DeleteCall, HoldCall and some error paths in AcceptCall and RecvResponse call it
	 * directly, so it must be set before calls are held, accepted or deleted.
	 */
	private ISipDialogCallBack 			m_clsCallBack;
	
	/**
	 * Set while parsing an incoming INVITE whose Call-Info call-type is command_page or
	 * command_conf, and reset on each new incoming INVITE. RecvResponse reads it on 480 and 488 to
	 * decide whether to end the call with BYE instead of reporting it.
	 */
	boolean								bCommand					= false;
	/**
	 * Setup object shared with the stack. Besides reading identity and addresses from it, this
	 * class writes into it: the remote RTP port and SRTP receive key and algorithm of the last
	 * accepted call, per-slot SRTP enable flags, the challenge, and the m_bVCCincoming flag.
	 */
	public CSipStackSetup				m_clsSetup;
	
	/**
	 * Dialogs keyed by Call-ID text (see GetKey). Entries are added together with a slot in
	 * m_arrCall and removed together with it in DeleteCall and in StartCall when an old slot is
	 * reused.
	 */
	private HashMap<String, CSipDialog>	m_clsMap					= new HashMap<String, CSipDialog>();
	/**
	 * Slot table: index i holds the Call-ID key of call i, or null when free. Incoming INVITEs
	 * take the first null slot, and GetCallId searches it linearly to turn a key back into an
	 * index.
	 */
	private String[]					m_arrCall					= new String[2];
	/**
	 * Millisecond time at which each slot was filled; DeleteCall sets it back to 0. StartCall uses
	 * it to refuse overwriting a slot that is younger than 3000 ms or has a stamp of 0.
	 */
	private long[]						m_lCall						= new long[2];
	/**
	 * Lock shared by the outgoing-call starters and the two stack callbacks, so a response cannot
	 * be processed while a dialog is half stored.
	 */
	private Object 						mCallLock 					= new Object();
	/**
	 * Default RTP port range, replaced in the constructor when the setup range passes
	 * SetRtpPortRange. m_iEndPort is exclusive: CreateRtp never opens a port equal to it.
	 */
	private int							m_iStartPort				= 4000;
	private int							m_iEndPort					= 4100;
	/**
	 * Next port CreateRtp tries first. After each successful open it moves two past the used port
	 * and wraps to m_iStartPort at m_iEndPort, so with 4000..4100 the ports go 4000, 4002, up to
	 * 4098, then 4000 again.
	 */
	private int							m_iPort						= m_iStartPort;
	
	

	//------------------------------------------------------------------------------------------------------------
	//	Constructor
	//------------------------------------------------------------------------------------------------------------
	CSipDialogManager( CSipStack clsSipStack )
	{
		m_clsSipStack	= clsSipStack;
		
		// With a null stack nothing is registered and m_clsSetup stays null; every other method
		// dereferences the stack or setup, so the manager is only usable with a real stack.
		if( m_clsSipStack != null )
		{
			m_clsSipStack.AddCallBack( this );
			m_clsSetup = m_clsSipStack.m_clsSetup;
			// The configured range replaces the 4000..4100 defaults only when both ends are in
			// 1..65535 and start is not above end; otherwise the defaults stay and the false
			// result is ignored.
			SetRtpPortRange( m_clsSetup.m_iRtpStartPort, m_clsSetup.m_iRtpEndPort );
		}
	}

	//------------------------------------------------------------------------------------------------------------
	//	public function : StartCall( int iCallId, String strCallee, int iNotifyCallId, boolean bConference )
	//------------------------------------------------------------------------------------------------------------
	public int StartCall( int iCallId, String strCallee, int iNotifyCallId, boolean bConference )
	{
		// Default result; each early exit returns its own code, and only the full path through
		// sending the INVITE sets 0.
		int iResult = ERROR_CALL_2;
		
		//------------------------------------------------------------------------------------------------------------
		//	Validation
		//------------------------------------------------------------------------------------------------------------
		synchronized ( mCallLock )
		{
		    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall iCallId  ("+iCallId+")" );
		    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall iNotifyCallId  ("+iNotifyCallId+")" );
			
			// Calls can only be placed while the register manager reports a login.
			if ( m_clsSipStack.m_clsRegisterManager.IsLogin() == false )
			{
				return ERROR_CALL_1;
			}
			
			// Only slots 0 and 1 exist.
			if( iCallId >= 2 )
			{
				return ERROR_CALL_2;
			}
			
			// Dashes are removed from the dialled number, so "010-1234" is called as "0101234".
			strCallee = strCallee.replace( "-", "" );
			
			if ( m_arrCall[iCallId] != null && m_arrCall[iCallId].length() > 0)
			{
				// An occupied slot is taken over only when it was filled more than 3000 ms ago; a
				// stamp of 0 or a younger call returns ERROR_CALL_7. E.g. filled at 10,000 ms and
				// called at 12,500 ms gives 2500, which is at most 3000, so 7; at 13,001 ms the
				// old dialog is dropped.
				if(m_lCall[iCallId] == 0 || new Date().getTime() - m_lCall[iCallId] <= 3000)
					return ERROR_CALL_7;
			    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall remove iCallId  ("+iCallId+")" );
				// Before reuse the old dialog's RTP session is closed and its map entry and slot
				// cleared, so the new call starts with its own port and key.
				if ( m_clsSipStack.m_clsRtpFactory != null )
					{
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall if (m_clsSipStack.m_clsRtpFactory != null)  ("+iNotifyCallId+")" );
							CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
							m_clsSipStack.m_clsRtpFactory.Close( clsDialog.m_clsRtp );
						}
	
				m_clsMap.remove( m_arrCall[iCallId] );
				m_arrCall[iCallId] = null;
				
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Create CSipDialog
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = new CSipDialog();
			
			if ( clsDialog == null )
			{
				return ERROR_CALL_4;
			}
			
			// The new dialog knows only local user, callee and notify slot here; tags, Call-ID and
			// sequence are filled by CreateInviteMessage.
			clsDialog.m_strLocalId 		= m_clsSetup.m_strUserId;
			clsDialog.m_strRemoteId 	= strCallee;
			clsDialog.m_iNotifyCallId 	= iNotifyCallId;
			
			// With an RTP factory a port is opened by CreateRtp and its number goes into the SDP;
			// without one, port 4000 is advertised and no media session exists.
			if ( m_clsSipStack.m_clsRtpFactory != null )
			{
				if( CreateRtp( clsDialog ) == false )
				{
					return ERROR_CALL_5;
				}
			}
			else
			{
				clsDialog.m_iLocalRtpPort = 4000;
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Create INVITE Message
			//------------------------------------------------------------------------------------------------------------
			CSipMessage clsMessage = clsDialog.CreateInviteMessage( m_clsSetup, bConference );
			
			// A null INVITE ends the attempt with 6 before anything is stored in the map or slot
			// table.
			if( clsMessage == null )
			{
				return ERROR_CALL_6;
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Make CallId (Database Key)
			//------------------------------------------------------------------------------------------------------------
			String strKey = GetKey( clsMessage );
	  	    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall CreateInviteMessage  ("+strKey+")" );
			
			//------------------------------------------------------------------------------------------------------------
			//	Store Database
			//------------------------------------------------------------------------------------------------------------
			m_clsMap.put( strKey, clsDialog );
			
			//------------------------------------------------------------------------------------------------------------
			//	Store Map (to Index)
			//------------------------------------------------------------------------------------------------------------
			m_arrCall[iCallId] = strKey;
			// Start time for the 3000 ms reuse guard in StartCall and StartReInviteCall.
			m_lCall[iCallId] = new Date().getTime();
			// The INVITE goes out only after the dialog is stored under its Call-ID, and
			// RecvResponse waits on mCallLock, so even an immediate response finds the dialog.
			m_clsSipStack.SendMessage( clsMessage );
			iResult = 0;
		}
		return iResult;
	}
	//------------------------------------------------------------------------------------------------------------
	//	public function : StartReInviteCall( ... )
	//------------------------------------------------------------------------------------------------------------
	public int StartReInviteCall( int iCallId, String strCallee, int iNotifyCallId, boolean bConference, String ToTag, String FromTag, int LocalSeq, String Call_Id, String SrtpSendKey )
	{
		int iResult = ERROR_CALL_2;
		
		System.out.println("20151113 callid : " + iCallId + ", Callee : " + strCallee + ", iNoti : " + iNotifyCallId + ", bConference : " + bConference
				+ ", ToTag : " + ToTag + ", FromTag: " + FromTag + ", LocalSeq: " + LocalSeq + ", Call_Id: " + Call_Id);
		//------------------------------------------------------------------------------------------------------------
		//	Validation
		//------------------------------------------------------------------------------------------------------------
		synchronized ( mCallLock )
		{
		    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall iCallId  ("+iCallId+")" );
		    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall iNotifyCallId  ("+iNotifyCallId+")" );
			
			if ( m_clsSipStack.m_clsRegisterManager.IsLogin() == false )
			{
				return ERROR_CALL_1;
			}
			
			if( iCallId >= 2 )
			{
				return ERROR_CALL_2;
			}

			strCallee = strCallee.replace( "-", "" );
            
			// Unlike StartCall, an occupied slot older than 3000 ms is only logged here; its RTP
			// session and map entry are left as they are, and the slot is overwritten further
			// down.
			if ( m_arrCall[iCallId] != null && m_arrCall[iCallId].length() > 0)
			{
				if(m_lCall[iCallId] == 0 || new Date().getTime() - m_lCall[iCallId] <= 3000)
					return ERROR_CALL_7;
			    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall remove iCallId  ("+iCallId+")" );
				if ( m_clsSipStack.m_clsRtpFactory != null )
				{
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall if (m_clsSipStack.m_clsRtpFactory != null)  ("+iNotifyCallId+")" );
				}
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Create CSipDialog
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = new CSipDialog();
			
			if ( clsDialog == null )
			{
				return ERROR_CALL_4;
			}
			
			clsDialog.m_strLocalId 		= m_clsSetup.m_strUserId;
			clsDialog.m_strRemoteId 	= strCallee;
			clsDialog.m_iNotifyCallId 	= iNotifyCallId;
			
			// The new dialog takes the RTP session still held by slot iCallId (GetIRtp reads the
			// slot before it is overwritten) and the local RTP port the stack recorded at the last
			// accept or 200 OK, so the re-INVITE keeps the existing media port instead of opening
			// another.
			if ( m_clsSipStack.m_clsRtpFactory != null )
			{
				if( clsDialog.m_clsRtp == null )
				{	
					clsDialog.m_clsRtp = GetIRtp( iCallId );
					System.out.println("Acme_Debug clsDialog.m_clsRtp == null");
				}
				if( m_clsSipStack.m_iLocalRtpPort > 0  )
				{
					clsDialog.m_iLocalRtpPort = m_clsSipStack.m_iLocalRtpPort;
				}
			}
			else
			{
				clsDialog.m_iLocalRtpPort = 4000;
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Create INVITE Message
			//------------------------------------------------------------------------------------------------------------
			CSipMessage clsMessage = clsDialog.CreateReInviteMessage( m_clsSetup, bConference, ToTag, FromTag, LocalSeq, Call_Id, SrtpSendKey);
			
			// The tags, CSeq, Call-ID and SRTP key given by the caller are passed straight to
			// CreateReInviteMessage; a null message returns 6 before anything is stored.
			if( clsMessage == null )
			{
				System.out.println("20151113 clsMessage = null");
				return ERROR_CALL_6;
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Make CallId (Database Key)
			//------------------------------------------------------------------------------------------------------------
			String strKey = GetKey( clsMessage );
	  	    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "StartCall CreateInviteMessage  ("+strKey+")" );
			
			//------------------------------------------------------------------------------------------------------------
			//	Store Database
			//------------------------------------------------------------------------------------------------------------
			m_clsMap.put( strKey, clsDialog );
			
			//------------------------------------------------------------------------------------------------------------
			//	Store Map (to Index)
			//------------------------------------------------------------------------------------------------------------
			m_arrCall[iCallId] = strKey;
			m_lCall[iCallId] = new Date().getTime();
			m_clsSipStack.SendMessage( clsMessage );
			iResult = 0;
		}
		return iResult;
	}
	//------------------------------------------------------------------------------------------------------------
	//	public function : StopCall( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	public int StopCall( int iCallId )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		System.out.println("20140408 StopCall iResult = " + iResult );
		
		// An already empty slot still produces a StopCall(603) callback and a DeleteCall, which
		// clears the stack-wide call values; the method then returns 12, since the code below runs
		// only for 0.
		if( iResult == ERROR_VALIDCALLID_2)
		{
			if( m_clsCallBack != null )
			{
				m_clsCallBack.StopCall( iCallId, 603 );
			}
			DeleteCall( iCallId ); 
		}
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				// The last status code decides how the call ends: 200 sends BYE, 1xx sends CANCEL
				// for an outgoing call or 603 for an incoming one, and 0 deletes without
				// signalling and returns 2. Any other code, such as a final error, sends nothing
				// and returns 0.
				if ( clsDialog.m_iStatusCode == 200 )
				{
					//------------------------------------------------------------------------------------------------------------
					//	Send BYE Message
					//------------------------------------------------------------------------------------------------------------
					CSipMessage clsBye = clsDialog.CreateMessage( m_clsSetup, "BYE", true, true );
					// The dialog stays in the slot after the BYE; RecvResponse deletes it and
					// reports StopCall(200) when the BYE's response arrives.
					m_clsSipStack.SendMessage( clsBye );
					
					System.out.println("20140408 Send BYE");
				}
				else if ( clsDialog.m_iStatusCode >= 100 && clsDialog.m_iStatusCode < 200 )
				{
					// m_clsInviteMessage is set only for incoming calls in RecvRequest, so null
					// means this side sent the INVITE and must CANCEL it.
					if ( clsDialog.m_clsInviteMessage == null )
					{
						//------------------------------------------------------------------------------------------------------------
						//	Send CANCEL Message
						//------------------------------------------------------------------------------------------------------------
						CSipMessage clsCancel = clsDialog.CreateMessage( m_clsSetup, "CANCEL", false, false );
						// No deletion here: the INVITE's 487 final response reaches the default
						// branch of RecvResponse, which ACKs, reports and deletes the call.
						m_clsSipStack.SendMessage( clsCancel );
					}
					else
					{
						//------------------------------------------------------------------------------------------------------------
						//	Response(603)
						//------------------------------------------------------------------------------------------------------------
						CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 603, 
								clsDialog.m_strLocalTag, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						// An incoming ringing call is refused with 603, the page state callback is
						// raised, and the slot is freed at once because no response to wait for
						// will arrive.
						m_clsSipStack.SendMessage( clsResponse );

						if( m_clsCallBack != null )
						{
							m_clsCallBack.PageStateNotify( true );
						}	
						if( m_clsCallBack != null )
						{
							m_clsCallBack.StopCall( iCallId, 603 );
						}	
						DeleteCall( iCallId ); 
					}
				}
				else if( clsDialog.m_iStatusCode == 0 )
				{
					// A dialog with status 0 has never seen a response, so it is dropped silently
					// and 2 is returned.
					DeleteCall( iCallId ); 
					return 2; 
				}
				
				iResult = 0;
			}
		}
		
		return iResult;
	}
	/**
	 * Like StopCall but ignores the status code: an outgoing call is always cancelled and an
	 * incoming one always refused with 603, and in both cases the callback gets StopCall(603) and
	 * the slot is freed immediately instead of waiting for a response. Empty slots are handled as
	 * in StopCall.
	 */
	public int StopCancelCall( int iCallId )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == ERROR_VALIDCALLID_2)
		{
			if( m_clsCallBack != null )
			{
				m_clsCallBack.StopCall( iCallId, 603 );
			}
			DeleteCall( iCallId ); 
		}
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				if ( clsDialog.m_clsInviteMessage == null )
				{
					//------------------------------------------------------------------------------------------------------------
					//	Send CANCEL Message
					//------------------------------------------------------------------------------------------------------------
					CSipMessage clsCancel = clsDialog.CreateMessage( m_clsSetup, "CANCEL", false, false );
					m_clsSipStack.SendMessage( clsCancel );

					if( m_clsCallBack != null )
					{
						m_clsCallBack.StopCall( iCallId, 603 );
					}	
					DeleteCall( iCallId ); 
				}
				else
				{
					//------------------------------------------------------------------------------------------------------------
					//	Response(603)
					//------------------------------------------------------------------------------------------------------------
					CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 603, 
							clsDialog.m_strLocalTag, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );

					if( m_clsCallBack != null )
					{
						m_clsCallBack.PageStateNotify( true );
					}	
					if( m_clsCallBack != null )
					{
						m_clsCallBack.StopCall( iCallId, 603 );
					}	
					DeleteCall( iCallId ); 
				}
				iResult = 0;
			}
		}
		
		return iResult;
	}
	/**
	 * Returns the Call-ID key stored in a slot, or null for a free slot; the index must be 0 or 1.
	 * The private GetCallId(String) does the reverse lookup.
	 */
	public String GetCallId(int iCallId){
		return m_arrCall[iCallId];
	}
	//------------------------------------------------------------------------------------------------------------
	//	public function : AcceptCall( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	public int AcceptCall( int iCallId )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "AcceptCall Error 1" );
				iResult = 1;
			}
			else
			{

				// An incoming call gets its RTP port only when accepted. If no port opens, the
				// caller is answered with 500, but the dialog stays in its slot and 5 is returned.
				if( m_clsSipStack.m_clsRtpFactory != null )
				{
					System.out.println("20140825 handover? 0" );
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( " CreateRtp m_clsSipStack.m_clsRtpFactory != null" );
					if( CreateRtp( clsDialog ) == false )
					{
						System.out.println("20140825 handover? 1" );
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CreateRtp( clsDialog ) == false" );
						if ( clsDialog != null && clsDialog.m_clsInviteMessage != null )
						{
							CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 500, clsDialog.m_strLocalTag, 
									m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
						}
						return ERROR_CALL_5;
					}
					System.out.println("20140825 handover? 2" );
				}
				else
				{
					System.out.println("20140825 handover? 3" );
					clsDialog.m_iLocalRtpPort = 4000;
				}
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "AcceptCall 200 _OK" );
				// Status 200 marks the dialog connected, so StopCall then sends BYE and DenyCall
				// and ForwardCall return 2.
				clsDialog.m_iStatusCode = 200;
				
				//------------------------------------------------------------------------------------------------------------
				//	Send Response(200)
				//------------------------------------------------------------------------------------------------------------
				if ( clsDialog.m_clsInviteMessage == null )
				{
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "AcceptCall m_clsInviteMessage == null" );
					iResult = 6;
				}
				else
				{
					CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 200, clsDialog.m_strLocalTag, 
							m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );

					// The stack keeps Call-ID, local and remote tag and sequence of the current
					// call for later re-INVITEs; for an accepted incoming call the remote CSeq
					// number becomes the stack's local sequence.
					m_clsSipStack.m_strCall_Id = clsDialog.m_clsInviteMessage.m_clsCallId.toString();
					m_clsSipStack.m_strLocalTAG = clsDialog.m_strLocalTag; 	
					m_clsSipStack.m_strRemoteTAG = clsDialog.m_strRemoteTag;
					m_clsSipStack.m_iLocalSeq = clsDialog.m_iRemoteSeq;
					System.out.println("m_clsSipStack.m_strCall_Id =" + m_clsSipStack.m_strCall_Id);
					
					//------------------------------------------------------------------------------------------------------------
					//	Create and Add Sdp
					//------------------------------------------------------------------------------------------------------------
					CSdp clsSdp = CreateSdp( clsDialog );
					
					//	SRTP setup, skipped when the same remote media was already set up
					if(clsDialog.m_strSrtpRecvKey != null && clsDialog.m_strSrtpRecvAlgorithm != null){
						// SRTP setup is skipped when the setup already holds the same remote RTP
						// port, receive key and algorithm as this dialog, that is the same media
						// was set up by an earlier accept; the values compared here are written
						// into setup after this block.
						if( (m_clsSetup.m_strSrtpRecvAlgorithm != null && m_clsSetup.m_strSrtpRecvKey != null)
										&&( (m_clsSetup.m_iRemoteRtpPort == clsDialog.m_iRemoteRtpPort)
												&& ( m_clsSetup.m_strSrtpRecvKey.equals(clsDialog.m_strSrtpRecvKey))
												&& ( m_clsSetup.m_strSrtpRecvAlgorithm.equals(clsDialog.m_strSrtpRecvAlgorithm) ) ) )
						{
							System.out.println( "CSipDialog devA 20140128" );
						}
						else if ( m_clsSetup.m_bUseSrtp && clsDialog.m_strSrtpRecvKey != null &&  clsDialog.m_strSrtpRecvAlgorithm != null
								&& clsDialog.m_strSrtpRecvAlgorithm.equals( m_clsSetup.m_strSRTPMode ) )
						{
							//	Enable SRTP
							if( clsDialog.m_strSrtpRecvAlgorithm.equals( "AES_CM_128_HMAC_SHA1_80" ))
							{
								// Receive and then send protection are enabled only once per
								// dialog, and each result is mirrored into the per-slot flag in
								// setup. The send key is the one CreateSdp generated just above,
								// so the key enabled here matches the key offered in the SDP.
								if( clsDialog.m_bRecvSrtp == false && m_clsSipStack.m_clsRtpFactory != null )
								{
									m_clsSetup.m_bEnableSRTPRecv[iCallId] = m_clsSipStack.m_clsRtpFactory.EnableSRTPReceive( clsDialog.m_clsRtp, 
											clsDialog.m_strSrtpRecvKey);
									clsDialog.m_bRecvSrtp = m_clsSetup.m_bEnableSRTPRecv[iCallId];
									// Each enabling step is followed by a 100 ms pause, so SRTP
									// setup adds up to 200 ms to the accept.
									try {Thread.sleep(100); } catch (InterruptedException e){}
								}
								if( clsDialog.m_bSendSrtp == false && m_clsSipStack.m_clsRtpFactory != null )
								{
									m_clsSetup.m_bEnableSRTPSend[iCallId] = m_clsSipStack.m_clsRtpFactory.EnableSRTPSend( clsDialog.m_clsRtp,
											clsDialog.m_strSrtpSendKey );
									clsDialog.m_bSendSrtp = m_clsSetup.m_bEnableSRTPSend[iCallId];
									try {Thread.sleep(100); } catch (InterruptedException e){}
								}
							}
							else if( clsDialog.m_strSrtpRecvAlgorithm.equals( "ARIA_CM_128_HMAC_SHA1_80" ))
							{
								if( clsDialog.m_bRecvSrtp == false && m_clsSipStack.m_clsRtpFactory != null )
								{
									m_clsSetup.m_bEnableSRTPRecv[iCallId] = m_clsSipStack.m_clsRtpFactory.EnableARIAReceive( clsDialog.m_clsRtp, 
											clsDialog.m_strSrtpRecvKey);
									clsDialog.m_bRecvSrtp = m_clsSetup.m_bEnableSRTPRecv[iCallId];
									try {Thread.sleep(100); } catch (InterruptedException e){}
								}
								if( clsDialog.m_bSendSrtp == false && m_clsSipStack.m_clsRtpFactory != null )
								{
									m_clsSetup.m_bEnableSRTPSend[iCallId] = m_clsSipStack.m_clsRtpFactory.EnableARIASend( clsDialog.m_clsRtp,
											clsDialog.m_strSrtpSendKey );
									clsDialog.m_bSendSrtp = m_clsSetup.m_bEnableSRTPSend[iCallId];
									try {Thread.sleep(100); } catch (InterruptedException e){}
								}
							}
							System.out.println( "srtp clsDialog.m_bSendSrtp == " + clsDialog.m_bSendSrtp + ", m_bRecvSrtp == " + clsDialog.m_bRecvSrtp   );
							// Anything except both directions enabled counts as failure: the
							// callback restarts the application and 5 is returned before the 200
							// response is sent. An algorithm matching the mode but neither listed
							// suite enables neither direction.
							if( (clsDialog.m_bSendSrtp == false && clsDialog.m_bRecvSrtp == true) || (clsDialog.m_bSendSrtp == true && clsDialog.m_bRecvSrtp == false)
									||( clsDialog.m_bSendSrtp == false && clsDialog.m_bRecvSrtp == false ))
							{
								System.out.println( "srtp accept Failed Restore Gips Engine " );
								m_clsCallBack.restartPhoneanApp();
								return ERROR_CALL_5;
							}
						}
					}
					// Remembers this call's media for the comparison above on the next accept; the
					// stack keeps the send key and local RTP port, which StartReInviteCall reads
					// later.
					m_clsSetup.m_iRemoteRtpPort = clsDialog.m_iRemoteRtpPort;
					m_clsSetup.m_strSrtpRecvKey = clsDialog.m_strSrtpRecvKey;
					m_clsSetup.m_strSrtpRecvAlgorithm = clsDialog.m_strSrtpRecvAlgorithm;
					m_clsSipStack.m_strSrtpSendKey = clsDialog.m_strSrtpSendKey;
					m_clsSipStack.m_iLocalRtpPort = clsDialog.m_iLocalRtpPort;
					System.out.println( "port == " + m_clsSetup.m_iRemoteRtpPort 
							+ ", Algorithm == " + m_clsSetup.m_strSrtpRecvAlgorithm);
					
					if( m_clsSipStack.m_clsRtpFactory != null )
					{
						// Sending starts here only when the offer had no connection address, using
						// the SIP server address instead; with an address, SendMediaEvent starts
						// sending below.
						if(clsDialog.m_strRemoteIp == null)
						{
							System.out.println("devA 20131223 m_strRemoteIp == null");
							m_clsSipStack.m_clsRtpFactory.StartSend( clsDialog.m_clsRtp, m_clsSetup.m_strSipServerIp, clsDialog.m_iRemoteRtpPort, clsDialog.m_iCodec[0] );
						}
						else
							System.out.println("devA 20131223 m_strRemoteIp != null");
					}

					// The answer SDP is attached as application/sdp, and Content-Length is the
					// body's character count.
					clsResponse.m_clsContentType = CSipContentType.Create( "application", "sdp" );
					clsResponse.m_strBody = clsSdp.toString();
					clsResponse.m_iContentLength = clsResponse.m_strBody.length();
					m_clsSipStack.SendMessage( clsResponse );

					// Accepted incoming calls are reported with pickup false; only the 200 branch
					// of RecvResponse can report a pickup.
					if ( m_clsCallBack != null )
						m_clsCallBack.EstablishedCall( iCallId, GetPAssertedId( iCallId ), clsDialog.m_strRemoteId, 200, false );
					
					
					System.out.println("20151211 - 1 clsDialog " + clsDialog.m_strRemoteDirection );
					SendMediaEvent( iCallId, clsDialog );
	
					iResult = 0;
				}
			}
		}
		
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : DenyCall( int iCallId, int iStatusCode )
	//------------------------------------------------------------------------------------------------------------
	public int DenyCall( int iCallId, int iStatusCode )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				// An answered call cannot be denied (2), and only an incoming call with its stored
				// INVITE can be refused (3).
				if ( clsDialog.m_iStatusCode == 200 )
				{
					iResult = 2;
				}
				else if ( clsDialog.m_clsInviteMessage == null )
				{
					iResult = 3;
				}
				else
				{
					CSipMessage clsResponse;
					
					// 488 and 491 are sent as 486 and reported to the callback as 487; any other
					// code is sent and reported unchanged. E.g. DenyCall(0, 491) puts 486 on the
					// wire and raises StopCall(0, 487).
					if(iStatusCode == 488 || iStatusCode == 491 )
						clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 486, clsDialog.m_strLocalTag, 
								m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					else 
						clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( iStatusCode, clsDialog.m_strLocalTag, 
								m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					if( clsResponse == null )
					{
						iResult = 4;
					}
					else
					{
						m_clsSipStack.SendMessage( clsResponse );
						if(iStatusCode == 488 || iStatusCode == 491 )
						{
							if(m_clsCallBack != null)
								m_clsCallBack.StopCall( iCallId, 487 );
						}
						else if( m_clsCallBack != null )
							m_clsCallBack.StopCall( iCallId, iStatusCode );
						// The slot is freed right after the final response, since a refused INVITE
						// leaves no dialog to tear down.
						DeleteCall( iCallId );
						iResult = 0;
					}
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : ForwardCall( int iCallId, String strCallee )
	//------------------------------------------------------------------------------------------------------------
	public int ForwardCall( int iCallId, String strCallee )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				if ( clsDialog.m_iStatusCode == 200 )
				{
					iResult = 2;
				}
				else if ( clsDialog.m_clsInviteMessage == null )
				{
					iResult = 3;
				}
				else
				{
					// Redirect: a 302 whose only Contact is strCallee at the configured SIP domain
					// and server port; on success the callback gets StopCall(302) and the slot is
					// freed.
					CSipMessage clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 302, clsDialog.m_strLocalTag, 
							m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					if( clsResponse == null )
					{
						iResult = 4;
					}
					else
					{
						// The Contact uses the sip scheme with the SIP server port, not the local
						// SIP port.
						CSipFrom clsContact = CSipFrom.Create( "sip", strCallee, m_clsSetup.m_strSipDomain, m_clsSetup.m_iSipServerPort );
						if( clsContact == null )
						{
							iResult = 5;
						}
						else
						{
							clsResponse.m_clsContactList = new Vector<CSipFrom>();
							if( clsResponse.m_clsContactList == null )
							{
								iResult = 6;
							}
							else
							{
								clsResponse.m_clsContactList.add( clsContact );
								m_clsSipStack.SendMessage( clsResponse );
								
								if( m_clsCallBack != null )
									m_clsCallBack.StopCall( iCallId, 302 );
								
								DeleteCall( iCallId );
								iResult = 0;
							}
						}
					}
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : HoldCall( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	public int HoldCall( int iCallId )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				if ( clsDialog.IsConnected() == false )
				{
					iResult = 2;
				}
				else
				{
					// The callback's conference mode is copied onto the dialog before the INVITE
					// is built.
					clsDialog.m_bConference = m_clsCallBack.GetConferenceMode();
					 
					if( m_clsSipStack.m_clsSipLog != null ) m_clsSipStack.m_clsSipLog.DebugLog( "HoldCall GetConferenceMode =" + clsDialog.m_bConference );
					// Setting sendonly makes the re-INVITE's SDP a hold offer; the media state is
					// reported later, when the 200 response reaches SendMediaEvent.
					clsDialog.m_strLocalDirection = "sendonly";
					CSipMessage clsInvite = clsDialog.CreateInviteMessage( m_clsSetup, 0 );
					m_clsSipStack.SendMessage( clsInvite );
					iResult = 0;
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : ResumeCall( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	public int ResumeCall( int iCallId )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				if ( clsDialog.IsConnected() == false )
				{
					iResult = 2;
				}
				else if ( clsDialog.m_strLocalDirection.equals( "sendrecv" ) )
				{
					// A call already in sendrecv is not resumed again and returns 3 with nothing
					// sent.
					iResult = 3;
				}
				else
				{
					clsDialog.m_strLocalDirection = "sendrecv";
					CSipMessage clsInvite = clsDialog.CreateInviteMessage( m_clsSetup, 0 );
					m_clsSipStack.SendMessage( clsInvite );
					
				    if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug ResumeCall StartCall " );

					// Sending and playout are stopped right after the resume INVITE;
					// SendMediaEvent starts them again toward the address in the 200 response when
					// the direction is sendrecv.
					if ( m_clsSipStack.m_clsRtpFactory != null )
					{
						m_clsSipStack.m_clsRtpFactory.StopPlayout( clsDialog.m_clsRtp );
						m_clsSipStack.m_clsRtpFactory.StopSend( clsDialog.m_clsRtp );
					}
					iResult = 0;
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : SendDtmf( int iCallId, String strDtmf )
	//------------------------------------------------------------------------------------------------------------
	public int SendDtmf( int iCallId, String strDtmf )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				// Media path first: with a factory and an RTP session, in-band (false flag) or RFC
				// 2833 (true flag) sending is used and returns 0 on success, 3 or 4 on failure.
				// Any other DTMF type, or no RTP session, falls through to SIP INFO.
				if ( m_clsSipStack.m_clsRtpFactory != null && clsDialog.m_clsRtp != null )
				{
					if ( m_clsSetup.m_eDtmfType == EDtmfType.E_IN_BAND )
					{
						if ( m_clsSipStack.m_clsRtpFactory.SendDtmf( clsDialog.m_clsRtp, strDtmf, false ) == true )
						{
							return 0;
						}
						return 3;
					}
					if ( m_clsSetup.m_eDtmfType == EDtmfType.E_RFC_2833 )
					{
						if ( m_clsSipStack.m_clsRtpFactory.SendDtmf( clsDialog.m_clsRtp, strDtmf, true ) == true )
						{
							return 0;
						}
						return 4;
					}
				}
				
				//	Otherwise send each digit as SIP INFO
				for( int i = 0; i < strDtmf.length(); i++ )
				{
					// Each digit goes in its own INFO with an application/dtmf-relay body; for
					// "12" two INFOs are sent, the first with body "Signal=1" and "Duration=160"
					// on two lines. This path returns 6, not 0, after sending all digits.
					CSipMessage clsMessage = clsDialog.CreateMessage( m_clsSetup,  clsDialog, "INFO", true, true );
					if( clsMessage == null )
					{
						// A failure partway returns 5 after the earlier digits were already sent.
						return 5;
					}
					clsMessage.m_clsContentType = CSipContentType.Create( "application", "dtmf-relay" );
					clsMessage.m_strBody = "Signal=" + strDtmf.charAt( i ) + "\r\nDuration=160";
					clsMessage.m_iContentLength = clsMessage.m_strBody.length();
					m_clsSipStack.SendMessage( clsMessage );
				}
				return 6;
			}
		}
		return iResult;
	}

	//------------------------------------------------------------------------------------------------------------
	//	public function : SetVADStatus( int iCallId, boolean bEnable, int iMode, boolean bDisableDTX )
	//------------------------------------------------------------------------------------------------------------
	public int SetVADStatus( int iCallId, boolean bEnable, int iMode, boolean bDisableDTX )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				// VAD needs a connected dialog and an RTP session; 3 means the factory refused the
				// setting, 4 means there is no factory or session.
				if ( clsDialog.IsConnected() == false )
				{
					iResult = 2;
				}
				else
				{
					if ( m_clsSipStack.m_clsRtpFactory != null && clsDialog.m_clsRtp != null )
					{
						if ( m_clsSipStack.m_clsRtpFactory.SetVADStatus( clsDialog.m_clsRtp, bEnable, iMode, bDisableDTX ) == true )
						{
							iResult = 0;
						}
						else
						{
							iResult = 3;
						}
					}
					else
					{
						iResult = 4;
					}
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : SetConferenceStatus( int iCallId, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel )
	//------------------------------------------------------------------------------------------------------------
	public int SetConferenceStatus( int iCallId, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				// Same checks and codes as SetVADStatus: 2 not connected, 3 factory refused, 4 no
				// factory or RTP session.
				if ( clsDialog.IsConnected() == false )
				{
					iResult = 2;
				}
				else
				{
					if ( m_clsSipStack.m_clsRtpFactory != null && clsDialog.m_clsRtp != null )
					{
						if ( m_clsSipStack.m_clsRtpFactory.SetConferenceStatus( clsDialog.m_clsRtp, bEnable, bIncludeCSRCs, bIncludeVoiceLevel ) == true )
						{
							iResult = 0;
						}
						else
						{
							iResult = 3;
						}
					}
					else
					{
						iResult = 4;
					}
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : TransferCall( int iCallId, String strReferTo )
	//------------------------------------------------------------------------------------------------------------
	public int TransferCall( int iCallId, String strReferTo )
	{
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else
			{
				if ( clsDialog.IsConnected() == false )
				{
					iResult = 2;
				}
				else
				{
					// Blind transfer: a REFER toward strReferTo on this dialog; 0 or 3 follows
					// SendMessage's result. The outcome arrives later as a NOTIFY sipfrag in
					// RecvRequest or a non-202 REFER response in RecvResponse, both reported
					// through TransferCall.
					CSipMessage clsRefer = clsDialog.CreateReferMessage( m_clsSetup, strReferTo );
					
					if ( m_clsSipStack.SendMessage( clsRefer ) == true )
					{
						iResult = 0;
					}
					else
					{
						iResult = 3;
					}
				}
			}
		}
		return iResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : TransferCall( int iCallId, int iTransferCallId )
	//------------------------------------------------------------------------------------------------------------
	public int TransferCall( int iCallId, int iTransferCallId )
	{
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall iCallId ("+iCallId+")  iTransferCallId ("+iTransferCallId+")" );
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		// Attended transfer: both slots must be valid, and the first failing check's code, 11 or
		// 12, is returned unchanged, so the result alone does not say which slot failed.
		if( iResult != 0 )
		{
			if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (iResult != 0)  iCallId = "+iCallId );
		}
		else
		{
			//------------------------------------------------------------------------------------------------------------
			//	Check( iTransferCallId )
			//------------------------------------------------------------------------------------------------------------
			iResult = CheckValidCallId( iTransferCallId );
		
			// Only iCallId must be connected; the target dialog only has to exist, since its
			// identity goes into the REFER built on iCallId.
			if ( iResult != 0 )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (iResult != 0)  iTransferCallId = "+iTransferCallId );
			}
			else
			{
				//------------------------------------------------------------------------------------------------------------
				//	Get CSipDialog from iCallId
				//------------------------------------------------------------------------------------------------------------
				CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
			
				if ( clsDialog == null )
				{
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (clsDialog == null)" );
					iResult = 1;
				}
				else
				{
					if ( clsDialog.IsConnected() == false )
					{
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (clsDialog.IsConnected( ) == false)" );
						iResult = 2;
					}
					else
					{
						//------------------------------------------------------------------------------------------------------------
						//	Get CSipDialog from iTransferCallId
						//------------------------------------------------------------------------------------------------------------
						CSipDialog clsTransferDialog = m_clsMap.get( m_arrCall[iTransferCallId] );
					
						if ( clsTransferDialog == null )
						{
							if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (clsTransferDialog == null)" );
							iResult = 3;
						}
						else
						{
							CSipMessage clsRefer = clsDialog.CreateReferMessage( m_clsSetup, clsTransferDialog );
							
							if ( m_clsSipStack.SendMessage( clsRefer ) == true )
							{
								if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (m_clsSipStack.SendMessage( clsRefer ) == true)" );
								iResult = 0;
							}
							else
							{
								if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "TransferCall if (m_clsSipStack.SendMessage( clsRefer ) == false)" );
								iResult = 4;
							}
						}
					}
				}
			}
		}
		return iResult;
	}	
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : AnswerTransferCall( int iCallId, int iStatusCode )
	//------------------------------------------------------------------------------------------------------------
	public int AnswerTransferCall( int iCallId, int iStatusCode )
	{
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "AnswerTransferCall iCallId ("+iCallId+")  iStatusCode ("+iStatusCode+")" );
		//------------------------------------------------------------------------------------------------------------
		//	Check( iCallId )
		//------------------------------------------------------------------------------------------------------------
		int iResult = CheckValidCallId( iCallId );
		
		// Accepts a REFER stored earlier by RecvRequest; iStatusCode is only logged, because the
		// response is always 202.
		if( iResult == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog == null )
			{
				iResult = 1;
			}
			else if ( clsDialog.IsConnected() == false )
			{
				iResult = 2;
			}
			else if ( clsDialog.m_clsReferMessage == null )
			{
				iResult = 3;
			}
			else
			{
				// The 202 uses the dialog's local tag, so it belongs to the existing call rather
				// than starting a new one.
				CSipMessage clsResponse = clsDialog.m_clsReferMessage.CreateResponse( 202, clsDialog.m_strLocalTag, 
						m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
				if( clsResponse == null )
				{
					iResult = 4;
				}
				else
				{
					m_clsSipStack.SendMessage( clsResponse );
					// Clearing the stored REFER makes a second call return 3 instead of answering
					// twice.
					clsDialog.m_clsReferMessage = null;
					
					iResult = 0;
				}
			}
		}
		return iResult;
	}

	//------------------------------------------------------------------------------------------------------------
	//	public function : StopCallAll()
	//------------------------------------------------------------------------------------------------------------
	public void StopCallAll()
	{
		// Ends slots 0 and 1 in turn and ignores the results; an empty slot still raises a
		// StopCall(603) callback through StopCall's empty-slot path.
		for( int i = 0; i < 2; i++ )
		{
			StopCall( i );
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : GetPAssertedId( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	public String GetPAssertedId( int iCallId )
	{
		String strResult = null;
		// Returns the dialog's P-Asserted identity URL-decoded, or null when the slot is invalid
		// or no identity was stored.
		if( CheckValidCallId( iCallId ) == 0 )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
		
			if ( clsDialog != null )
			{
                if ( clsDialog.m_strPAssertedId != null )
				{
	                try 
	                {
	                    // Decodes with the setup charset, UTF-8 when none is set; "A%20B" and
	                    // "A+B" both become "A B". An unknown charset or bad escape returns the
	                    // raw text.
	                    strResult = URLDecoder.decode( clsDialog.m_strPAssertedId, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet );
	                }
	                catch( Exception e )
	                {
	                    e.printStackTrace();
		                strResult = clsDialog.m_strPAssertedId;
	                }
				}
			}
		}
		
		return strResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : SetCallBack( ISipDialogCallBack clsCallBackClass )
	//------------------------------------------------------------------------------------------------------------
	public void SetCallBack( ISipDialogCallBack clsCallBackClass )
	{
		// Replaces any earlier callback; there is a single listener for all slots.
		m_clsCallBack = clsCallBackClass;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : IRtp GetIRtp( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	public IRtp GetIRtp( int iCallId )
	{
		// Returns the slot's RTP session, or null when there is no factory, the slot is free, or
		// its dialog has no session; the index must be 0 or 1.
		if ( m_clsSipStack.m_clsRtpFactory != null )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
			
			if ( clsDialog != null )
				return clsDialog.m_clsRtp;
		}
		
		return null;
	}
	
	
	
	//------------------------------------------------------------------------------------------------------------
	//	function : String GetKey( CSipMessage clsMessage )
	//------------------------------------------------------------------------------------------------------------
	String GetKey( CSipMessage clsMessage )
	{
		// The Call-ID text is the key for every lookup, and all requests and responses of one call
		// share it, which is how RecvRequest and RecvResponse find the dialog. An absent Call-ID
		// must yield an empty string, which the handlers check.
		return clsMessage.m_clsCallId.toString();
 	}
	
	//------------------------------------------------------------------------------------------------------------
	//	public function : RecvRequest( CSipMessage clsMessage )
	//------------------------------------------------------------------------------------------------------------
	@Override
	public boolean RecvRequest( CSipMessage clsMessage )
	{
		// All incoming requests are handled under mCallLock, so slot allocation cannot race
		// StartCall.
		synchronized ( mCallLock )
		{
			if ( clsMessage.IsMethod( "INVITE" ) == true )
			{
				CSipMessage clsResponse;
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE" );

				String strKey = GetKey( clsMessage );
				// A request without Call-ID text cannot be matched to a dialog and is rejected
				// with 400.
				if( strKey.length() == 0 )
				{
					clsResponse = clsMessage.CreateResponse( 400, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
				}
				else if( m_clsSetup.m_bDoNotDisturb == true )
				{
					// 603 응답
					clsResponse = clsMessage.CreateResponse( 603, null,
							m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					// Do-not-disturb refuses every INVITE with 603, including re-INVITEs for a
					// known call, since this check comes before the dialog lookup.
					m_clsSipStack.SendMessage( clsResponse );
				}
				else
				{
					// iReplacesID stays -1 unless the INVITE replaces one of our calls;
					// iScreenedType is added to the call type passed to RecvCall.
					int iReplacesID = -1;
					int iScreenedType = 0;

					//------------------------------------------------------------------------------------------------------------
					//	Replaces
					//------------------------------------------------------------------------------------------------------------
					if( clsMessage.m_clsReplaces != null)
					{
						// An INVITE with Replaces naming one of our calls ends that call first
						// through Processing487, with code 700 unless a Reason header in this
						// INVITE selects another, which also frees its slot for the new call.
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> Replaces" );
						iReplacesID = GetCallId ( clsMessage.m_clsReplaces.m_clsCallId.toString() );
						if(iReplacesID != -1)
						{
							CSipDialog clsDialog = m_clsMap.get( m_arrCall[iReplacesID] );
							if( clsDialog != null )
							{
								// A replaced call without an RTP session was never answered,
								// giving screened type 1; an answered call gives 0.
								if (clsDialog.m_clsRtp == null)
								{
									iScreenedType = 1;
								}
								else
								{
									iScreenedType = 0;
								}
								Processing487( clsDialog, iReplacesID, clsMessage, 700 ); 
							}
						}
					}
					
					//------------------------------------------------------------------------------------------------------------
					//	Get CSipDialog from Database
					//------------------------------------------------------------------------------------------------------------
					int iCallId = GetCallId( strKey );
					
					// -1 means a new call; a Call-ID already in a slot is a re-INVITE, handled in
					// the else branch.
					if( iCallId == -1 )		// Create CSipDialog and put database
					{
						//------------------------------------------------------------------------------------------------------------
						//	Create CallId
						//------------------------------------------------------------------------------------------------------------
						for( int i = 0; i < 2; i++ )
						{
							// The first free slot wins; with both busy iCallId stays -1 and the
							// caller gets 486.
							if( m_arrCall[i] == null )
							{
								iCallId = i;
								break;
							}
						}
						
						//------------------------------------------------------------------------------------------------------------
						//	Create LocalTag
						//------------------------------------------------------------------------------------------------------------
						Random clsRandom = new Random();
						// The local tag is a random decimal number in 0..999,999,999, used in
						// every response for this dialog.
						String strToTag = String.valueOf( clsRandom.nextInt( 1000000000 ) );
						
						//------------------------------------------------------------------------------------------------------------
						//	Response(486)
						//------------------------------------------------------------------------------------------------------------
						if( iCallId == -1 )
						{	// Busy Here
							clsResponse = clsMessage.CreateResponse( 486, strToTag, m_clsSetup.m_strUserId,
									m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
							return true;
						}
						
						// A caller without a user part in From cannot be shown, so the INVITE is
						// refused with 400.
						if ( clsMessage.m_clsFrom == null || clsMessage.m_clsFrom.m_clsUri == null || clsMessage.m_clsFrom.m_clsUri.m_strUser == null )
						{
							clsResponse = clsMessage.CreateResponse( 400, strToTag, 
									m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
							return true;
						}

	                    String strDisplayName = null;
	                    // The From display name is URL-decoded with the setup charset (UTF-8 by
	                    // default), and a decode error keeps the raw text; P-Asserted-Identity may
	                    // replace it below.
	                    if( clsMessage.m_clsFrom.m_strDisplayName != null ) 
	                    {
	    					try 
	                        {
	    					    strDisplayName = URLDecoder.decode( clsMessage.m_clsFrom.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet );
	                        }
	                        catch( Exception e )
	                        {
	                        	strDisplayName = clsMessage.m_clsFrom.m_strDisplayName;
	                            e.printStackTrace();
	                        }
	                    }
						String strCaller = clsMessage.m_clsFrom.m_clsUri.m_strUser;

						//------------------------------------------------------------------------------------------------------------
						//	Create CSipDialog
						//------------------------------------------------------------------------------------------------------------
						CSipDialog clsDialog = new CSipDialog();
						
						if ( clsDialog == null )
						{
							clsResponse = clsMessage.CreateResponse( 500, strToTag, 
									m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
							return true;
						}
						
						// Storing the INVITE marks the dialog as incoming; StopCall, DenyCall,
						// ForwardCall and AcceptCall build their responses from it.
						clsDialog.m_clsInviteMessage 	= clsMessage;
						clsDialog.m_strLocalId 			= CSipUtility.GetToId( clsMessage );
						clsDialog.m_strLocalTag 		= strToTag;
						clsDialog.m_strCallId 			= clsMessage.m_clsCallId.toString();
						
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> Replaces -> SetRemoteSdp" );
						// An offer RecvRequest_SetRemoteSdp cannot use is refused with 406 and
						// nothing is stored.
						if ( clsDialog.RecvRequest_SetRemoteSdp( clsMessage, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup ) == false )
						{
							clsResponse = clsMessage.CreateResponse( 406, strToTag, 
									m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
							return true;
						}
						
						// An offered SRTP key is accepted only with AES_CM_128_HMAC_SHA1_80 or
						// ARIA_CM_128_HMAC_SHA1_80; a missing or other algorithm gets 488.
						if ( clsDialog.m_strSrtpRecvKey != null )
						{
							if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> Replaces -> clsDialog.m_strSrtpRecvKey != null" );
							if ( clsDialog.m_strSrtpRecvAlgorithm == null || 
									(!clsDialog.m_strSrtpRecvAlgorithm.equals( "AES_CM_128_HMAC_SHA1_80" ) && !clsDialog.m_strSrtpRecvAlgorithm.equals( "ARIA_CM_128_HMAC_SHA1_80" )) )
							{
								if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> Replaces -> clsDialog.m_strSrtpRecvKey != null -> Error" );
								clsResponse = clsMessage.CreateResponse( 488, strToTag, 
										m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
								m_clsSipStack.SendMessage( clsResponse );
								return true;
							}
						}
						
						// Status 180 makes the call ringing, the 1xx case StopCall handles with
						// 603.
						clsDialog.m_strRemoteId 	= CSipUtility.GetFromId( clsMessage );
						clsDialog.m_strRemoteTag 	= CSipUtility.GetFromTag( clsMessage );
						clsDialog.m_iRemoteSeq 		= CSipUtility.GetSeqNum( clsMessage );
						
						clsDialog.m_iStatusCode = 180;
						
						//------------------------------------------------------------------------------------------------------------
						//	Send Response(180); Ringing
						//------------------------------------------------------------------------------------------------------------
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest SendMessage = CSipStatusCode._180_RINGING" );
						clsResponse = clsMessage.CreateResponse( 180, strToTag, 
								m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						
						m_clsSipStack.SendMessage( clsResponse );
						
						// Map and slot are filled only after 180 is sent, so every earlier
						// rejection leaves no trace in either.
						m_clsMap.put( strKey, clsDialog );
						m_arrCall[iCallId] = strKey;
						m_lCall[iCallId] = new Date().getTime();
						
						boolean bAlertInfo = false;
						// An Alert-Info header turns off the Call-Info checks below, so broadcast,
						// wakeup, auto-answer and command all stay false.
						CSipHeader clsAlertHeader = clsMessage.SelectHeader( "Alert-Info" );
						if( clsAlertHeader != null )
						{	
						    bAlertInfo = true;
						}
						
						boolean bBroadcast 		= false;
						boolean bWakeup	 		= false;
						boolean bAutoAnswer		= false;
						// Reset per incoming INVITE, so a command flag from an earlier call does
						// not leak into this one.
						bCommand 				= false;
						
						CSipHeader clsHeader = clsMessage.SelectHeader( "Call-Info" );
						
						//------------------------------------------------------------------------------------------------------------
						//		(1) Broadcast Call
						//		(2) Wakeup
						//		(3) Auto Answer
						//		(4) Command( Page & Conference )
						//------------------------------------------------------------------------------------------------------------
						if ( bAlertInfo == false && clsHeader != null )
						{
				        	Vector<CSipParameter> clsList = new Vector<CSipParameter>();
							if( clsList != null )
							{
								int iStartPos = 0;
						        int iLen = clsHeader.m_strValue.length();
						        
						        // Walks the Call-Info value: spaces, tabs and semicolons are
						        // skipped, and ParameterParse consumes one parameter at iStartPos
						        // into clsList and returns how many characters it used; a
						        // non-positive count stops the loop, so a malformed value cannot
						        // loop forever.
						        for( ; iStartPos < iLen; )
						        {
						        	char cChar = clsHeader.m_strValue.charAt( iStartPos );
						        	
									if ( cChar == ' ' || cChar == '\t' || cChar == ';' )
									{
										iStartPos++;
									}
									else
									{
										int iPos = CSipUtility.ParameterParse( clsList, clsHeader.m_strValue, iStartPos );
										if ( iPos > 0 )
											iStartPos += iPos;
										else
											break;
									}
						        }
						        
						        if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest (iAnswerAfter) " );
						        // answer-after=0 means broadcast and 1 means auto answer; any
						        // other number, or text that fails to parse (kept as -1), sets
						        // neither.
						        String strAnswerAfter = CSipUtility.ParameterSearch( clsList, "answer-after" );
						        if( strAnswerAfter != null )
						        {
						        	if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest (iAnswerAfter != ) " );
						        	int iAnswerAfter = -1;
						        	try
						        	{
						        		iAnswerAfter = Integer.parseInt( strAnswerAfter.trim() );
						        	}
						        	catch( NumberFormatException e )
						        	{
						        		iAnswerAfter = -1;
						        	}
						        	if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest (iAnswerAfter = "+iAnswerAfter );
						        	if ( iAnswerAfter == 0 )
									{
						        		bBroadcast = true;
									}
						        	else if ( iAnswerAfter == 1 )
									{
										//---
										// 	Auto Answer
										//---
						        		bAutoAnswer = true;
									}
						    	}
						        
						        // call-type is compared case-insensitively: "wakeup" sets bWakeup,
						        // "command_page" or "command_conf" sets the shared bCommand.
						        String strCallType = CSipUtility.ParameterSearch( clsList, "call-type" );
						        if( strCallType != null )
						        {
							        if ( strCallType.equalsIgnoreCase( "wakeup" ) )
									{
							        	if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest wakeup = true " );
										bWakeup = true;
									}
							        else if ( strCallType.equalsIgnoreCase( "command_page" ) || strCallType.equalsIgnoreCase( "command_conf" ) )
									{
							        	bCommand = true;
									}
						        }
							}
						}
						
						//------------------------------------------------------------------------------------------------------------
						//	P-Asserted-Identity
						//------------------------------------------------------------------------------------------------------------
						clsHeader = clsMessage.SelectHeader( "P-Asserted-Identity" );
						// When P-Asserted-Identity parses and has a URI, its user replaces the
						// From user as caller, and its decoded display name, if present, replaces
						// the From one.
						if(clsHeader != null  && clsHeader.m_strValue != null ){
							System.out.println("20150108 clsHeader != null");
							CSipFrom clsFrom = new CSipFrom();
			    	        if( clsFrom != null )
			    	        {	
			    	        	System.out.println("20150108 clsFrom != null");
			    	            if( clsFrom.Parse( clsHeader.m_strValue, 0 ) != -1 )
			    	            {
				    	        	System.out.println("20150108 Parse != -1");
			    	                if ( clsFrom.m_clsUri != null )
									{
										System.out.println("20150108 Uri != null");
										
										try 
										{
											if( clsFrom.m_strDisplayName != null )
											{
											    strDisplayName = URLDecoder.decode( clsFrom.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet );
											}
									    }
										catch( Exception e )
										{
											System.out.println("20150108 catch");
											strDisplayName = clsFrom.m_strDisplayName;
											e.printStackTrace();
										}
										
										strCaller = clsFrom.m_clsUri.m_strUser;
			    	        			System.out.println("20150108 Number == " + strCaller);
									}
			    	            }
			    	        }
						}
						
				        // Call type priority: broadcast 1, wakeup 2, auto answer 3, then a
				        // replacing INVITE also 3; the command flag does not change it. The
				        // screened type is added, so a replacing INVITE for an unanswered call
				        // reports 3 + 1 = 4.
				        int iCallType = 0;
						
						if( bBroadcast )
						{
							iCallType = 1;
						}
						else if( bWakeup )
						{
							iCallType = 2;
						}
						else if ( bAutoAnswer )
						{
							iCallType = 3;
						}
						else if ( iReplacesID != -1 )
						{
							iCallType = 3;
						}
				        
				        if( m_clsCallBack != null )
				        {
				        	if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest RecCall (CallId = "+iCallId+", strDisplayName = "+strDisplayName+", strCaller = "+strCaller+", CallType = "+iCallType+", ScreenedType = "+iScreenedType+")" );
				        	// RecvCall is raised after the dialog is stored, so the listener can
				        	// call AcceptCall or DenyCall with the given index right away.
				        	m_clsCallBack.RecvCall( iCallId, strDisplayName, strCaller, iCallType + iScreenedType );
				        }
					}
					else // Re-SetSdp
					{
						// A known Call-ID is a re-INVITE such as hold or resume: the caller may be
						// refreshed from P-Asserted-Identity, the new offer is applied, and a 200
						// with a fresh answer SDP is sent.
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> RE-INVITE" );
				        String strDisplayName	= null;
				        String strCaller 		= null;
				        
						CSipHeader clsHeader = clsMessage.SelectHeader( "P-Asserted-Identity" );
						System.out.println("20150108_2 clsHeader" );
						if(clsHeader != null  && clsHeader.m_strValue != null ){
							System.out.println("20150108_2 clsHeader != null");
							CSipFrom clsFrom = new CSipFrom();
			    	        if( clsFrom != null )
			    	        {	
			    	        	System.out.println("20150108_2 clsFrom != null");
			    	            if( clsFrom.Parse( clsHeader.m_strValue, 0 ) != -1 )
			    	            {
				    	        	System.out.println("20150108_2 Parse != -1");
			    	                if ( clsFrom.m_clsUri != null )
									{
										System.out.println("20150108_2 m_clsUri != null");
										
										try 
										{
											if( clsFrom.m_strDisplayName != null )
											{
											    strDisplayName = URLDecoder.decode( clsFrom.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet );
											}
									    }
										catch( Exception e )
										{
											System.out.println("20150108_2 catch");
											strDisplayName = clsFrom.m_strDisplayName;
											e.printStackTrace();
										}
										
										strCaller = clsFrom.m_clsUri.m_strUser;
			    	        			System.out.println("20150108_2 strCaller == " + strCaller);
									}
			    	            }
			    	        }
						}
						
				        // ReinviteCall is raised only when P-Asserted-Identity gave a caller;
				        // otherwise the re-INVITE is processed silently.
				        if( strCaller != null )
				        {
				        	if( m_clsCallBack != null )
				        	{
					        	if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest ReinviteCall (CallId = "+iCallId+", strDisplayName = "+strDisplayName+", strCaller = "+strCaller+")" );
					        	m_clsCallBack.ReinviteCall( iCallId, strDisplayName, strCaller, 0 );
							}
				        }
						CSipDialog clsDialog = m_clsMap.get( strKey );
						clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag, m_clsSetup.m_strUserId,
								m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						// The re-INVITE's CSeq number becomes the stack's local sequence, as in
						// AcceptCall.
						m_clsSipStack.m_iLocalSeq = clsMessage.m_clsCSeq.m_iDigit;
						
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> RE-INVITE -> SetRemoteSdp" );
						if ( clsDialog.RecvRequest_SetRemoteSdp( clsMessage, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup ) == false )
						{
							clsResponse = clsMessage.CreateResponse( 406, clsDialog.m_strLocalTag, 
									m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
							return true;
						}
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> RE-INVITE -> 20140310" );
						//------------------------------------------------------------------------------------------------------------
						//	Create and Add Sdp
						//------------------------------------------------------------------------------------------------------------
						CSdp clsSdp = CreateSdp( clsDialog );
						clsResponse.m_clsContentType = CSipContentType.Create( "application", "sdp" );
						clsResponse.m_strBody = clsSdp.toString();
						clsResponse.m_iContentLength = clsResponse.m_strBody.length();
						m_clsSipStack.SendMessage( clsResponse );
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> RE-INVITE -> Send CreateSdp" );
								
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest INVITE -> RE-INVITE -> SendMediaEvent" );
							System.out.println("20151211 - 2 clsDialog " + clsDialog.m_strRemoteDirection );	
						// A missing remote direction defaults to sendrecv; SendMediaEvent branches
						// on the local direction set by the SDP handling.
						if(clsDialog.m_strRemoteDirection == null)
							clsDialog.m_strRemoteDirection = "sendrecv";
						SendMediaEvent( iCallId, clsDialog );
					}
				}
				
				return true;
			}
			else if ( clsMessage.IsMethod( "CANCEL" ) == true )
			{
				CSipMessage clsResponse;
				
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest CANCEL" );
				
				String strKey = GetKey( clsMessage );
				
				if( strKey.length() == 0 )
				{
					clsResponse = clsMessage.CreateResponse( 400, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
				}
				else
				{
					int iCallId = GetCallId( strKey );
					
					// CANCEL for an unknown Call-ID gets 481.
					if( iCallId == -1 )		// Call/Transaction Does Not Exist
					{	
						// 481 응답		
						clsResponse = clsMessage.CreateResponse( 481, null, m_clsSetup.m_strUserId, 
								m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						m_clsSipStack.SendMessage( clsResponse );
					}
					else
					{
						//------------------------------------------------------------------------------------------------------------
						//	Get CSipDialog from Database
						//------------------------------------------------------------------------------------------------------------
						CSipDialog clsDialog = m_clsMap.get( strKey );

						// Only an incoming call can be cancelled: 200 answers the CANCEL, then
						// Processing487 answers the INVITE with 487, or BYE when media already
						// exists, reports 200 unless a Reason header selects another code, and
						// frees the slot. An outgoing dialog gets 500 below.
						if( clsDialog != null && clsDialog.m_clsInviteMessage != null )
						{
							//------------------------------------------------------------------------------------------------------------
							//	Response(200)
							//------------------------------------------------------------------------------------------------------------
							clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag, m_clsSetup.m_strUserId, 
									m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
							
							//------------------------------------------------------------------------------------------------------------
							//	Response(487)
							//------------------------------------------------------------------------------------------------------------
							Processing487( clsDialog, iCallId, clsMessage, 200 ); 
						}
						else
						{
							//------------------------------------------------------------------------------------------------------------
							//	Response(500)
							//------------------------------------------------------------------------------------------------------------
							clsResponse = clsMessage.CreateResponse( 500, null, m_clsSetup.m_strUserId, 
									m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
							m_clsSipStack.SendMessage( clsResponse );
						}
					}
				}
				
				return true;
			}
			else if ( clsMessage.IsMethod( "BYE" ) == true )
			{
				CSipMessage clsResponse;
				
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest BYE" );
				
				String strKey = GetKey( clsMessage );
				
				// A BYE without Call-ID text is rejected with 400.
				if( strKey.length() == 0 )
				{
					clsResponse = clsMessage.CreateResponse( 400, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
					
					return true;
				}
				
				int iCallId = GetCallId( strKey );
				
				// BYE for an unknown Call-ID gets 481.
				if( iCallId == -1 )		// Call/Transaction Does Not Exist
				{
					// 481 응답		
					clsResponse = clsMessage.CreateResponse( 481, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest BYE _481_CALL_TRANSACTION_DOES_NOT_EXIST  ("+strKey+")" );
				}
				else
				{
					//------------------------------------------------------------------------------------------------------------
					//	Get CSipDialog from Database
					//------------------------------------------------------------------------------------------------------------
					CSipDialog clsDialog = m_clsMap.get( strKey );
					
					if ( clsDialog == null )
					{
						//------------------------------------------------------------------------------------------------------------
						//	Response(500)
						//------------------------------------------------------------------------------------------------------------
						clsResponse = clsMessage.CreateResponse( 500, null, m_clsSetup.m_strUserId, 
								m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						m_clsSipStack.SendMessage( clsResponse );
					}
					else
					{
						//------------------------------------------------------------------------------------------------------------
						//	Response(200)
						//------------------------------------------------------------------------------------------------------------
						clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag, m_clsSetup.m_strUserId, 
								m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						// The peer's BYE is answered 200 first; the callback then gets RecordCheck
						// and StopCall(200) for the slot before DeleteCall closes RTP and clears
						// it.
						m_clsSipStack.SendMessage( clsResponse );
						
						if( m_clsCallBack != null )
						{
							m_clsCallBack.RecordCheck( iCallId );
							m_clsCallBack.StopCall( iCallId, 200 );
						}
						
						DeleteCall( iCallId );
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvRequest BYE iCallId ("+iCallId+")" );
					}
				}

				return true;
			}   
			else if ( clsMessage.IsMethod( "ACK" ) == true )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest ACK" );
				// Only an ACK carrying SDP matters, the answer to an offer sent in our 200; its
				// SDP is applied and the media state re-evaluated. RecvRequest_SetRemoteSdp's
				// result is ignored, and an ACK is never answered.
				if ( clsMessage.m_clsContentType != null && clsMessage.m_clsContentType.Equal( "application", "sdp" ) )
				{
					String strKey = GetKey( clsMessage );
					if( strKey.length() > 0 )
					{
						int iCallId = GetCallId( strKey );
						
						if( iCallId != -1 )
						{
							CSipDialog clsDialog = m_clsMap.get( strKey );
							
							if ( clsDialog != null )
							{
								clsDialog.RecvRequest_SetRemoteSdp( clsMessage, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup );
								System.out.println("20151211 - 3 clsDialog " + clsDialog.m_strRemoteDirection );
								SendMediaEvent( iCallId, clsDialog );
							}
						}
					}
				}
				// An ACK is never answered
				return true;
			}
			else if ( clsMessage.IsMethod( "NOTIFY" ) == true )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest NOTIFY" );
				
				String strKey = GetKey( clsMessage );
				if( strKey.length() > 0 )
				{
					int iCallId = GetCallId( strKey );
					
					if( iCallId != -1 )
					{
						CSipDialog clsDialog = m_clsMap.get( strKey );
						
						if ( clsDialog != null )
						{
							// Transfer progress: a message/sipfrag body such as "SIP/2.0 180
							// Ringing" is answered 200 and its status code, here 180, passed to
							// TransferCall; other bodies get 488.
							if ( clsMessage.m_clsContentType != null && clsMessage.m_clsContentType.Equal( "message", "sipfrag" ) && clsMessage.m_strBody != null )
							{
								CSipMessage clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag, 
										m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
								m_clsSipStack.SendMessage( clsResponse );
								CSipStatusLine clsStatusLine = CSipStatusLine.Create( clsMessage.m_strBody ); 
								if ( clsStatusLine != null )
								{
									if( m_clsCallBack != null )
										m_clsCallBack.TransferCall( iCallId, clsStatusLine.m_iStatusCode );
								}
							}
							else
							{
								CSipMessage clsResponse = clsMessage.CreateResponse( 488, clsDialog.m_strLocalTag, 
										m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
								m_clsSipStack.SendMessage( clsResponse );
							}
							return true;
						}
					}
				}
			}
			else if ( clsMessage.IsMethod( "REFER" ) == true )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest REFER" );
				
				String strKey = GetKey( clsMessage );
				if( strKey.length() > 0 )
				{
					int iCallId = GetCallId( strKey );
				
					if( iCallId != -1 )
					{
						//------------------------------------------------------------------------------------------------------------
						//	Get CSipDialog from Database
						//------------------------------------------------------------------------------------------------------------
						CSipDialog clsDialog = m_clsMap.get( strKey );
						
						if ( clsDialog != null )
						{
							//------------------------------------------------------------------------------------------------------------
							//	Refer-To
							//------------------------------------------------------------------------------------------------------------
							String strReferToId = CSipUtility.GetReferToId( clsMessage );
							
							// A REFER without a usable Refer-To target is refused with 400 and not
							// stored.
							if ( strReferToId == null || strReferToId.length() == 0 )
							{
								CSipMessage clsResponse = clsMessage.CreateResponse( 400, clsDialog.m_strLocalTag, 
										m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
								m_clsSipStack.SendMessage( clsResponse );
							}
							else
							{
								// Stored so AnswerTransferCall can 202 it later; nothing is sent
								// now, and a newer REFER replaces an unanswered one.
								clsDialog.m_clsReferMessage = clsMessage;
								
								if( m_clsCallBack != null )
									m_clsCallBack.RecvTransferCall( iCallId, strReferToId );
							}
						}
						return true;
					}
				}
			}
			else if ( clsMessage.IsMethod( "UPDATE" ) == true )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvRequest UPDATE" );
				//------------------------------------------------------------------------------------------------------------
				//	Get CSipDialog from Database
				//------------------------------------------------------------------------------------------------------------
				CSipMessage clsResponse;
				String strKey = GetKey( clsMessage );
				if( strKey.length() == 0 )
				{
					clsResponse = clsMessage.CreateResponse( 400, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
					
					return true;
				}
				
				int iCallId = GetCallId( strKey );
				if( iCallId == -1 )		// Call/Transaction Does Not Exist
				{
					// 481 응답		
					clsResponse = clsMessage.CreateResponse( 481, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
					
					return true;
				}
				
				CSipDialog clsDialog = m_clsMap.get( strKey );

				if ( clsDialog == null )
				{
					//------------------------------------------------------------------------------------------------------------
					//	Response(500)
					//------------------------------------------------------------------------------------------------------------
					clsResponse = clsMessage.CreateResponse( 500, null, m_clsSetup.m_strUserId, 
							m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
					m_clsSipStack.SendMessage( clsResponse );
					
					return true;
				}
				
				//------------------------------------------------------------------------------------------------------------
				//	Response(200)
				//------------------------------------------------------------------------------------------------------------
				clsResponse = clsMessage.CreateResponse( 200, clsDialog.m_strLocalTag, m_clsSetup.m_strUserId, 
						m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
				// UPDATE is accepted with 200 and no SDP; its body is not applied to the dialog.
				m_clsSipStack.SendMessage( clsResponse );
				
				return true;
			}
			// Returns false for any other method, and for NOTIFY or REFER whose Call-ID matches no
			// slot, leaving the request unanswered here.
			return false;
		}
	}
	//------------------------------------------------------------------------------------------------------------
	//	public function : Processing487( CSipDialog clsDialog, int iCallId, CSipMessage clsMessage, int iStatusCode )
	//------------------------------------------------------------------------------------------------------------
	public void Processing487( CSipDialog clsDialog, int iCallId, CSipMessage clsMessage, int iStatusCode )
	{
		CSipMessage clsResponse;
		// Without an RTP session the incoming INVITE was never accepted and is completed with 487;
		// with media up, the call is ended by BYE instead. The dialog must hold its INVITE for the
		// first branch.
		if ( clsDialog.m_clsRtp == null )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Response(487)
			//------------------------------------------------------------------------------------------------------------
			clsResponse = clsDialog.m_clsInviteMessage.CreateResponse( 487, clsDialog.m_strLocalTag, 
					m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
			m_clsSipStack.SendMessage( clsResponse );
		}
		else
		{
			//------------------------------------------------------------------------------------------------------------
			//	Send BYE Message
			//------------------------------------------------------------------------------------------------------------
			CSipMessage clsBye = clsDialog.CreateMessage( m_clsSetup, "BYE", true, true );
			m_clsSipStack.SendMessage( clsBye );
		}
        // The Reason header is read from clsMessage, the CANCEL or replacing INVITE, not from the
        // dialog.
        String strReason = "";
		CSipHeader clsHeader = clsMessage.SelectHeader( "Reason" );
		CSipReason clsSipReason;
		if( clsHeader != null )
		{
			strReason = clsHeader.m_strValue;
		}
		if( m_clsCallBack != null )
		{
			// Callback code from Reason's cause: no cause gives 200, cause=200 gives 700,
			// cause=400 gives 701, any other cause gives iStatusCode; without a Reason header
			// iStatusCode is used. E.g. a CANCEL with "SIP;cause=200" gives StopCall(id, 700).
			if(strReason.length()>0)
			{
				clsSipReason = new CSipReason();
				clsSipReason.Parse( strReason, 0 );
				if( clsSipReason.SelectPramemter( "cause" ) == null)
				{	
					m_clsCallBack.StopCall( iCallId, 200 );
				}
				else 
				{
					if(clsSipReason.SelectPramemter( "cause" ).equalsIgnoreCase( "200" ) )
					{
						m_clsCallBack.StopCall( iCallId, 700 );
					}
					else if(clsSipReason.SelectPramemter( "cause" ).equalsIgnoreCase( "400" ) )
					{
						m_clsCallBack.StopCall( iCallId, 701 );
					}
					else
					{
						m_clsCallBack.StopCall( iCallId, iStatusCode );
					}
				}
			}
			else
			{                     
				m_clsCallBack.StopCall( iCallId, iStatusCode );	
			}
		}
		// The slot is freed in every case, so the caller of Processing487 must not use the slot
		// afterwards.
		DeleteCall( iCallId ); 
	}
	//------------------------------------------------------------------------------------------------------------
	//	public function : RecvResponse( CSipMessage clsMessage )
	//------------------------------------------------------------------------------------------------------------
	@Override
	public boolean RecvResponse( CSipMessage clsMessage )
	{
		// Responses are handled under mCallLock, so the waits in the 200 branch delay every other
		// message.
		synchronized ( mCallLock )
		{
		//------------------------------------------------------------------------------------------------------------
		//	INVITE
		//------------------------------------------------------------------------------------------------------------
		if ( clsMessage.IsMethod( "INVITE" ) == true )
		{
			String strKey = GetKey( clsMessage );
			int iCallId = GetCallId( strKey );
			
			// Responses for a Call-ID held by no slot return false.
			if( iCallId == -1 )
			{
				return false;
			}
			
			CSipDialog clsDialog = m_clsMap.get( strKey );
			
			if ( clsDialog == null )
			{
				return false;
			}
			// The response's CSeq number is stored as the dialog's remote sequence.
			clsDialog.m_iRemoteSeq = CSipUtility.GetSeqNum( clsMessage );
			
			// The first To tag seen is kept and copied to the stack; later responses do not change
			// it, except 401/407, which clear it before re-sending.
			if ( clsDialog.m_strRemoteTag == null || clsDialog.m_strRemoteTag.length() == 0 )
			{	// Get RemoteTag
				clsDialog.m_strRemoteTag = clsMessage.m_clsTo.SelectPramemter( "tag" );
				m_clsSipStack.m_strRemoteTAG = clsDialog.m_strRemoteTag;
			}
			System.out.println("20140312 RemoteTag12= " + m_clsSipStack.m_strRemoteTAG);
			
			boolean bModifyStatusCode = false;
			
			// Once a dialog reaches 200 its status is frozen: later re-INVITE responses leave it
			// at 200 and bModifyStatusCode false, so EstablishedCall is raised only for the first
			// 200.
			if( clsDialog.m_iStatusCode != 200 )
			{
				bModifyStatusCode = true;
				clsDialog.m_iStatusCode = clsMessage.m_iStatusCode;
			}
			
			switch ( clsMessage.m_iStatusCode )
			{
			case 100:
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvResponse INVITE CSipStatusCode._100_TRYING" );
				
				break;
			// Ringing is reported and the Call-ID copied to the stack; no SDP is read from a 180.
			case 180:
				if( m_clsCallBack != null )
				{
					m_clsCallBack.Ring( iCallId, clsMessage.m_iStatusCode );
						
				}
				m_clsSipStack.m_strCall_Id = clsMessage.m_clsCallId.toString();
				break;
			// Early media: the 183's SDP is applied. If it is unusable, the INVITE is cancelled,
			// the callback gets StopCall(183) and RestorGisp, and the slot is freed.
			case 183:	// (1) Modify SDP
				if( m_clsCallBack != null )
				{
					m_clsCallBack.Ring( iCallId, clsMessage.m_iStatusCode );
						
				}
				if( m_clsCallBack != null )
				{
					clsDialog.SetCallBack( m_clsCallBack );
				}
				m_clsSipStack.m_strCall_Id = clsMessage.m_clsCallId.toString();
				
				if ( clsDialog.RecvResponse_SetRemoteSdp( clsMessage, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup ) == false )
				{
					System.out.println( "srtp _183_SESSION_PROGRESS -- 1"  );

					//------------------------------------------------------------------------------------------------------------
					//	Send CANCEL Message
					//------------------------------------------------------------------------------------------------------------
					CSipMessage clsCancel = clsDialog.CreateMessage( m_clsSetup, "CANCEL", true, false );
					m_clsSipStack.SendMessage( clsCancel );
					if( m_clsCallBack != null )
					{
						m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
					}	
					DeleteCall( iCallId ); 
					
					m_clsCallBack.RestorGisp();
				}
				
				break;
			case 200:			// (1) Modify SDP
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "m_clsCallBack != null && m_clsSetup.m_bVCCincoming == " + m_clsSetup.m_bVCCincoming );
				if(clsDialog != null)
				{	
					// Tags, sequences, send key and local RTP port of the answered call are copied
					// to the stack for later in-dialog requests.
					m_clsSipStack.m_strLocalTAG = clsDialog.m_strLocalTag; 	
					m_clsSipStack.m_strRemoteTAG = clsDialog.m_strRemoteTag;
					m_clsSipStack.m_iLocalSeq = clsDialog.m_iLocalSeq;
					m_clsSipStack.m_iInfoSeq = clsDialog.m_iInfoSeq;
					m_clsSipStack.m_strSrtpSendKey = clsDialog.m_strSrtpSendKey;
					System.out.println("20140312 tag= " + m_clsSipStack.m_strLocalTAG);
					System.out.println("20140312 RemoteTag= " + m_clsSipStack.m_strRemoteTAG);
					System.out.println("20140312 iLocalSeq= " + m_clsSipStack.m_iLocalSeq);
					m_clsSipStack.m_iLocalRtpPort = clsDialog.m_iLocalRtpPort;
				}
				// With m_bVCCincoming set, waits up to 30 × 100 ms = 3 s for getPhoneState() to
				// return 2, then another 2000 ms, before processing the 200; the flag is cleared,
				// so this happens once per setting.
				if( m_clsCallBack != null && m_clsSetup.m_bVCCincoming == true )
				{
					int nCount = 0;
					while( nCount < 30 )
					{
						if( m_clsCallBack.getPhoneState() == 2 )
						{
							if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "m_clsCallBack.getPhoneState() == 2 " );
							break;
						}
						else 
						{
							try 
							{
								if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "m_clsCallBack.getPhoneState() == 2 " );
								Thread.sleep( 100 );
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
							nCount++;
						}
					}
					try 
					{
						if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "m_clsCallBack.getPhoneState() == 2 sleep 1000ms" );
						Thread.sleep( 2000 );
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					m_clsSetup.m_bVCCincoming = false;
					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "m_clsCallBack != null && m_clsSetup.m_bVCCincoming == true" );
				}
				if( m_clsCallBack != null )
				{
					clsDialog.SetCallBack( m_clsCallBack );
				}

				// An unusable answer SDP is still ACKed, as every 2xx must be, then the call is
				// ended with BYE, StopCall(200) and RestorGisp, and the slot is freed.
				if ( clsDialog.RecvResponse_SetRemoteSdp( clsMessage, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup ) == false )
				{
					System.out.println( "srtp _200_OK -- 1"  );
					//------------------------------------------------------------------------------------------------------------
					//	Send ACK
					//------------------------------------------------------------------------------------------------------------
					SendAck( clsDialog );
					//------------------------------------------------------------------------------------------------------------
					//	Send BYE Message
					//------------------------------------------------------------------------------------------------------------
					CSipMessage clsBye = clsDialog.CreateMessage( m_clsSetup, "BYE", true, true );
					m_clsSipStack.SendMessage( clsBye );
					if( m_clsCallBack != null )
					{
						m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
					}	
					DeleteCall( iCallId ); 
					
					m_clsCallBack.RestorGisp();

					break;	
				}
				// ACK is sent for every accepted 200, including re-INVITE answers.
				SendAck( clsDialog );
				if( bModifyStatusCode )
				{
				    if( m_clsCallBack != null )
				    {
						// Pickup is true only when the service-info header value is exactly
						// "pickup_log".
						boolean bPickup = false;
						CSipHeader clsHeader = clsMessage.SelectHeader( "iPECS-ServiceInfo" );
						clsHeader = clsMessage.SelectHeader( "iPECS-ServiceInfo" );
						if( clsHeader != null && clsHeader.m_strValue != null ) 
						{ 
							if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "iPECS-ServiceInfo = "+clsHeader.m_strValue );
							if( clsHeader.m_strValue.equals( "pickup_log" ) ) 
							{ 
								bPickup = true; 
							} 
						}
						m_clsCallBack.EstablishedCall( iCallId, GetPAssertedId( iCallId ), clsDialog.m_strRemoteId, clsMessage.m_iStatusCode, bPickup );
					}
				}
				if( clsDialog.m_bConference == true )
				{
					System.out.println( "CSipDialogManager clsDialog.m_bConference == true" );
				}
				System.out.println("20151211 - 4 clsDialog " + clsDialog.m_strRemoteDirection );		
				SendMediaEvent( iCallId, clsDialog );
				break;
			// Authentication challenge: ACK the 401/407, clear the remote tag so the retried
			// INVITE carries none, and resend with Authorization built from this response's
			// challenge. The dialog and slot stay as they are.
			case 407:
			case 401:
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvResponse INVITE CSipStatusCode._401_UNAUTHORIZED" );
				SendAck( clsDialog );	
				clsDialog.m_strRemoteTag = null;
				CSipMessage clsInvite = clsDialog.CreateInviteMessage( m_clsSetup, 401 );
				CSipAuthUtility.AddAuthorization( m_clsSetup, clsInvite, clsMessage );
				m_clsSipStack.SendMessage( clsInvite );
				
				break;
			// For a command call while GetCommandState is true, a BYE is sent. Otherwise the
			// callback gets StopCall(480), the slot is deleted only for a non-conference call on
			// one fixed server model name, and GetHold is raised.
			case 480:
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvResponse INVITE CSipStatusCode._480_TEMPORARILY_UNAVAILABLE" );
				SendAck( clsDialog );
				m_clsSetup.m_bVCCincoming = false;
				if(m_clsCallBack != null)
				{System.out.println("m_clsCallBack != null" );
					if( bCommand == true && m_clsCallBack.GetCommandState() == true )
					{
						System.out.println( "CSipDialogManager bCommand == true _480_TEMPORARILY_UNAVAILABLE"  );
						CSipMessage clsBye = clsDialog.CreateMessage( m_clsSetup, "BYE", true, true );
						m_clsSipStack.SendMessage( clsBye );
					}
					else
					{
						System.out.println("devA 20140204 iCallID == " + iCallId);
					    clsMessage.SelectHeader( "iPECS-ServiceInfo" );
	                    if(clsDialog.m_bConference == true)
	                    {
	                    	if( m_clsCallBack != null )
								m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
	                    	
	                    }
	                    else
	                    {
	                    	System.out.println("m_strModelName == " + m_clsSetup.m_clsServerInfo.m_strModelName );
	                    	if( m_clsCallBack != null )
							{m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
	                		}
	                    	System.out.println("m_clsServerInfo.m_strModelName == " + m_clsSetup.m_clsServerInfo.m_strModelName );
		                    if(m_clsSetup.m_clsServerInfo.m_strModelName.equals("iPECS-LIK"))
		                    	DeleteCall( iCallId ); 
	                    }
	                    
						m_clsCallBack.GetHold(iCallId,clsMessage.m_iStatusCode);
					}
				}
				break;
			// NotAcceptableHere is always raised. A command call is then ended with BYE; otherwise
			// a non-conference sendrecv call on that fixed model name with CSeq 1 or 2 is reported
			// and deleted, and GetHold is raised.
			case 488:
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvResponse INVITE CSipStatusCode._488_NOT_ACCEPTABLE_HERE" );
				
				SendAck( clsDialog );
				m_clsSetup.m_bVCCincoming = false;
				if( m_clsCallBack != null )
				{
					System.out.println("m_clsCallBack != null" );
					m_clsCallBack.NotAcceptableHere( iCallId );
					
					if( bCommand == true && m_clsCallBack.GetCommandState() == true )
					{
						System.out.println( "CSipDialogManager bCommand == true 488_NOT_ACCEPTABLE_HERE"  );
						CSipMessage clsBye = clsDialog.CreateMessage( m_clsSetup, "BYE", true, true );
						m_clsSipStack.SendMessage( clsBye );
					}
					else
					{
						System.out.println("devA 20140204 iCallID == " + iCallId);
					    clsMessage.SelectHeader( "iPECS-ServiceInfo" );
	                    if(clsDialog.m_bConference == false)
	                    {
	                    	System.out.println("m_clsServerInfo.m_strModelName == " + m_clsSetup.m_clsServerInfo.m_strModelName );
	                    	System.out.println("clsDialog.m_strLocalDirection == " + clsDialog.m_strLocalDirection );
	                    	System.out.println("clsMessage.m_clsCSeq.m_iDigit == " + clsMessage.m_clsCSeq.m_iDigit );
		                    if(m_clsSetup.m_clsServerInfo.m_strModelName.equals("iPECS-LIK") && clsDialog.m_strLocalDirection.equals("sendrecv") && ( (clsMessage.m_clsCSeq.m_iDigit == 1) || (clsMessage.m_clsCSeq.m_iDigit == 2)) )
		                    {
		                    	if( m_clsCallBack != null )
		                    	{
									m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
		                    	}
		                    	 DeleteCall( iCallId ); 
		                    	
		                    }
	                    }
					m_clsCallBack.GetHold(iCallId,clsMessage.m_iStatusCode);
					}
				}
				break;
			// Request pending: ACK, then GetHold and Pending let the listener retry the hold or
			// resume later.
			case 491:
				SendAck( clsDialog );
				//------------------------------------------------------------------------------------------------------------
				//	Modify
				//------------------------------------------------------------------------------------------------------------
				if( m_clsCallBack != null )
				{	
					m_clsCallBack.GetHold(iCallId,clsMessage.m_iStatusCode);
					m_clsCallBack.Pending( iCallId );
				}
				break;
			// Any other final code above 200, such as 486, 487 after a CANCEL, or 603, is ACKed,
			// reported and deleted; other provisional codes are ignored.
			default:
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CSipDialogManager clsMessage.m_iStatusCode == " +clsMessage.m_iStatusCode );
				if( clsMessage.m_iStatusCode > 200 )
				{
					SendAck( clsDialog );
					//------------------------------------------------------------------------------------------------------------
					//	Remove
					//------------------------------------------------------------------------------------------------------------
					if( m_clsCallBack != null )
						m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );

					if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CSipDialogManager Delete Call iCallId == " +iCallId );
					DeleteCall( iCallId ); 
				}
			}
			
			//------------------------------------------------------------------------------------------------------------
			//	Notify
			//------------------------------------------------------------------------------------------------------------
			if ( clsDialog.m_iNotifyCallId != -1 )
			{
				// For a call started with a notify slot, each INVITE response is relayed as a
				// NOTIFY on the other slot's dialog, except a 200 on a dialog without an RTP
				// session. clsDialog is still usable even if the call was deleted above.
				if ( clsDialog.m_clsRtp == null && clsMessage.m_iStatusCode == 200 )
				{
					return true;
				}
				// A notify slot that is free yields no dialog, so no NOTIFY is sent.
				CSipDialog clsNotifyDialog = m_clsMap.get( m_arrCall[clsDialog.m_iNotifyCallId] );
				
				if( clsNotifyDialog != null )
				{
					CSipMessage clsNotify = clsNotifyDialog.CreateNotifyMessage( m_clsSetup, clsMessage.m_iStatusCode );
					m_clsSipStack.SendMessage( clsNotify );
				}
			}
			return true;
		}
		//------------------------------------------------------------------------------------------------------------
		//	CANCEL
		//------------------------------------------------------------------------------------------------------------
		else if ( clsMessage.IsMethod( "CANCEL" ) == true )
		{	
			// Responses to our CANCEL also clear the m_bVCCincoming flag.
			m_clsSetup.m_bVCCincoming = false;
			String strKey = GetKey( clsMessage );
			int iCallId = GetCallId( strKey );
			
			if( iCallId == -1 )
			{
				return false;
			}
			
			CSipDialog clsDialog = m_clsMap.get( strKey );
			
			if ( clsDialog == null )
			{
				return false;
			}
			
			switch ( clsMessage.m_iStatusCode )
			{
			// A challenged CANCEL is resent with Authorization and the remote tag cleared, as for
			// INVITE.
			case 401:
			case 407:
				//------------------------------------------------------------------------------------------------------------
				//	Send CANCEL Message( Authorization )
				//------------------------------------------------------------------------------------------------------------
				clsDialog.m_strRemoteTag = null;
				CSipMessage clsCancel = clsDialog.CreateMessage( m_clsSetup, "CANCEL", true, false );
				CSipAuthUtility.AddAuthorization( m_clsSetup, clsCancel, clsMessage );
				m_clsSipStack.SendMessage( clsCancel );
				
				break;
			// A 408 to the CANCEL ends the call locally; other CANCEL responses change nothing,
			// since the INVITE's 487 drives deletion. This branch always falls through to return
			// false.
			case 408:
				if( m_clsCallBack != null )
					m_clsCallBack.StopCall( iCallId, clsMessage.m_iStatusCode );
				DeleteCall( iCallId ); 
				
				break;
			}
		}
		//------------------------------------------------------------------------------------------------------------
		//	BYE
		//------------------------------------------------------------------------------------------------------------
		else if ( clsMessage.IsMethod( "BYE" ) == true )
		{
			// Any BYE response ends the call whatever its status code.
			m_clsSetup.m_bVCCincoming = false;
			if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvResponse BYE" );
			String strKey = GetKey( clsMessage );
			int iCallId = GetCallId( strKey );
			
			if( iCallId == -1 )
			{
				return false;
			}
			// Here the slot is deleted before StopCall(200) is raised, the opposite order of the
			// incoming-BYE path.
			DeleteCall( iCallId );
			if( m_clsCallBack != null )
				m_clsCallBack.StopCall( iCallId, 200 );
			if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvTransferCall RecvResponse BYE" );
			return true;
		}
		//------------------------------------------------------------------------------------------------------------
		//	REFER
		//------------------------------------------------------------------------------------------------------------
		else if ( clsMessage.IsMethod( "REFER" ) == true )
		{
			if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug RecvResponse REFER" );
			String strKey = GetKey( clsMessage );
			int iCallId = GetCallId( strKey );
			
			if( iCallId == -1 )
			{
				return false;
			}
			
			CSipDialog clsDialog = m_clsMap.get( strKey );
			
			if ( clsDialog == null )
			{
				return false;
			}
			
			// 202 is silent; any other code, for example 403, is passed to TransferCall.
			if ( clsMessage.m_iStatusCode != 202 && m_clsCallBack != null )
			{
				m_clsCallBack.TransferCall( iCallId, clsMessage.m_iStatusCode );
			}
			return true;
		}
		//------------------------------------------------------------------------------------------------------------
		//	SUBSCRIBE ( answer 408 after the register notify timeout )
		//------------------------------------------------------------------------------------------------------------
		else if ( clsMessage.IsMethod( "SUBSCRIBE" ) == true )
		{
			// A thread sleeps m_iRegisterNotifyTimeout ms and, if the register-notify flag is then
			// true, sends a 408 built from this message; the handler returns false without
			// waiting.
			final CSipMessage clsNewMessage = clsMessage;
			new Thread()
			{
				@Override
				public void run() 
				{
					System.out.println( "devA SUBSCRIBE _202_ACCEPTED Thread"  );
					try 
					{
						Thread.sleep( m_clsSetup.m_iRegisterNotifyTimeout );
					} 
					catch (InterruptedException e1) {
					}
					if( m_clsSetup.m_iRegisterNotify == true )
					{
						System.out.println( "devA m_iRegisterNotify != true"  );
						CSipMessage clsResponse = clsNewMessage.CreateResponse( 408, null, m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort );
						m_clsSipStack.SendMessage( clsResponse );				
					}
				}
			}.start();
		}
		// SUBSCRIBE, CANCEL and any unhandled method report false to the stack.
		return false;
		}
	}
	//------------------------------------------------------------------------------------------------------------
	//	private function : GetCallId( String strKey )
	//------------------------------------------------------------------------------------------------------------
	private int GetCallId( String strKey )
	{
		// Linear search of both slots; -1 when the key is in neither.
		for( int i = 0; i < 2; i++ )
		{
			if( m_arrCall[i] != null && m_arrCall[i].equals( strKey ) == true )
				return i;
		}
		
		return -1;
	}

	//------------------------------------------------------------------------------------------------------------
	//	private function : CheckValidCallId( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	private int CheckValidCallId( int iCallId )
	{
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "MaxCall CheckValidCallId  iCallId = "+iCallId);
		
		// Rejects indexes outside 0..1 before the array is read.
		if ( iCallId >= 2 || iCallId < 0 )
			return ERROR_VALIDCALLID_1;
		
		if( m_arrCall[iCallId] == null )
		{
			if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "RecvTransferCall this="+this+", CheckValidCallId() m_arrCall["+iCallId+"]="+m_arrCall[iCallId]);
			return ERROR_VALIDCALLID_2;
		}
		
		return 0;
	}
	//------------------------------------------------------------------------------------------------------------
	//	private function : DeleteCall( int iCallId )
	//------------------------------------------------------------------------------------------------------------
	private void DeleteCall( int iCallId )
	{
		// Closes the slot's RTP session when a factory exists; a free slot gives a null lookup and
		// nothing is closed.
		if ( m_clsSipStack.m_clsRtpFactory != null )
		{
			//------------------------------------------------------------------------------------------------------------
			//	Get CSipDialog from iCallId
			//------------------------------------------------------------------------------------------------------------
			CSipDialog clsDialog = m_clsMap.get( m_arrCall[iCallId] );
	
			if( clsDialog != null && clsDialog.m_clsRtp != null )
				m_clsSipStack.m_clsRtpFactory.Close( clsDialog.m_clsRtp );
		}
		
		// Map entry, slot and time stamp are cleared together, keeping the slot table and map in
		// step.
		m_clsMap.remove( m_arrCall[iCallId] );
		m_arrCall[iCallId] = null;
		m_lCall[iCallId] = 0;
		
		// Stack-wide call values (Call-ID, tags, challenge, local RTP port) are cleared only
		// outside conference mode, so a remaining conference leg keeps them.
		if ( m_clsCallBack.GetConferenceMode() == false )
		{
			m_clsSipStack.m_strCall_Id = "";
			m_clsSipStack.m_strLocalTAG = "";
			m_clsSipStack.m_strRemoteTAG = "";
			m_clsSetup.m_strChallenge = null;
			m_clsSipStack.m_iLocalRtpPort = 0;
		}
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog("RecvTransferCall DeleteCall() m_arrCall["+iCallId+"]="+m_arrCall[iCallId]);
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	private function : SendAck( CSipDialog clsDialog )
	//------------------------------------------------------------------------------------------------------------
	private boolean SendAck( CSipDialog clsDialog )
	{
		boolean bResult = false;
		// Builds ACK like CANCEL, with both flags false, and returns whether one was sent; callers
		// ignore the result.
		CSipMessage clsAck = clsDialog.CreateMessage( m_clsSetup, "ACK", false, false );
		
		if( clsAck != null )
		{
			m_clsSipStack.SendMessage( clsAck );
			bResult = true;
		}
		return bResult;
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	private function : SendMediaEvent( int iCallId, CSipDialog clsDialog )
	//------------------------------------------------------------------------------------------------------------
	private void SendMediaEvent( int iCallId, CSipDialog clsDialog )
	{
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "acme SendMediaEvent() iCallId["+iCallId+"]" );
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "acme SendMediaEvent() 20151211 " + clsDialog.m_strLocalDirection );
		// Branches on the local direction: sendrecv raises MediaActive and starts sending to the
		// remote address and port with the first codec plus playout; sendonly raises
		// MediaLocalHold; recvonly raises MediaRemoteHold; inactive stops send and playout and
		// raises MediaNone. Without a callback nothing happens, and any other value is ignored.
		if ( clsDialog.m_strLocalDirection.equals( "sendrecv" ) )
		{
			if ( m_clsCallBack != null )
			{
				System.out.println("devA 20131223 m_clsCallBack != null");
				m_clsCallBack.MediaActive( iCallId );
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "acme SendMediaEvent() sendrecv " );
				
				if ( m_clsSipStack.m_clsRtpFactory != null )
				{
				m_clsSipStack.m_clsRtpFactory.Logging("Acme_Debug SendMediaEvent m_strRemoteDirection sendrecv StartSend");
				
				m_clsSipStack.m_clsRtpFactory.StartSend( clsDialog.m_clsRtp, clsDialog.m_strRemoteIp, clsDialog.m_iRemoteRtpPort, clsDialog.m_iCodec[0] );
				m_clsSipStack.m_clsRtpFactory.Logging("Acme_Debug SendMediaEvent m_strRemoteDirection sendrecv StartPlayout");
				m_clsSipStack.m_clsRtpFactory.StartPlayout( clsDialog.m_clsRtp );
				}
			}
		}
		else if ( clsDialog.m_strLocalDirection.equals( "sendonly" ) )
		{
			if ( m_clsCallBack != null )
			{
				m_clsCallBack.MediaLocalHold( iCallId );
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "acme SendMediaEvent() sendonly MediaLocalHold" );
			}
		}
		else if ( clsDialog.m_strLocalDirection.equals( "recvonly" ) )
		{
			if ( m_clsCallBack != null )
			{
				m_clsCallBack.MediaRemoteHold( iCallId );
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "acme SendMediaEvent() recvonly MediaRemoteHold" );
			}
		}
		else if ( clsDialog.m_strLocalDirection.equals( "inactive" ) )
		{
			if ( m_clsCallBack != null )
			{
				if ( m_clsSipStack.m_clsRtpFactory != null )
				{
				m_clsSipStack.m_clsRtpFactory.Logging("Acme_Debug SendMediaEvent m_strRemoteDirection inactive StopPlayout");
				m_clsSipStack.m_clsRtpFactory.StopSend( clsDialog.m_clsRtp );
				m_clsSipStack.m_clsRtpFactory.StopPlayout( clsDialog.m_clsRtp );
				m_clsSipStack.m_clsRtpFactory.Logging("Acme_Debug SendMediaEvent m_strRemoteDirection inactive StopSend");
				}
				m_clsCallBack.MediaNone( iCallId );
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "acme SendMediaEvent() inactive MediaNone" );
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------
	//	private function : CreateRtp( CSipDialog clsDialog )
	//------------------------------------------------------------------------------------------------------------
	private synchronized boolean CreateRtp( CSipDialog clsDialog )
	{
		// Holds the manager's own monitor, not mCallLock, so concurrent opens from StartCall and
		// AcceptCall cannot hand out the same port.
		boolean bResult = false;
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CreateRtp() m_iPort="+m_iPort );
	        int [] iPort = new int[1];
	        
	        iPort[0] = m_iPort;
	    
			clsDialog.m_iLocalRtpPort = m_iPort;
			
			boolean bWrapped = false;
			// Scans from m_iPort in steps of 2 until Open succeeds, wrapping once to m_iStartPort
			// at m_iEndPort and stopping before reaching the start again. E.g. range 4000..4010
			// with m_iPort 4006 tries 4006, 4008, 4000, 4002, 4004, then stops.
			while ( clsDialog.m_iLocalRtpPort < m_iEndPort && ( bWrapped == false || clsDialog.m_iLocalRtpPort < m_iPort ) )
			{
				iPort[0] = clsDialog.m_iLocalRtpPort;
				clsDialog.m_clsRtp = m_clsSipStack.m_clsRtpFactory.Open( iPort );
				
				if( clsDialog.m_clsRtp != null )
				{
					break;
				}
				clsDialog.m_iLocalRtpPort = clsDialog.m_iLocalRtpPort + 2;
				if ( clsDialog.m_iLocalRtpPort >= m_iEndPort && bWrapped == false )
				{
					clsDialog.m_iLocalRtpPort = m_iStartPort;
					bWrapped = true;
				}
			}
			
			if ( clsDialog.m_clsRtp == null )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CreateRtp() m_iPort="+m_iPort );
			}
			else
			{
				if ( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
					m_clsSipStack.m_clsSipLog.DebugLog( "m_clsSipStack.m_clsRtpFactory.Open(iPort="+iPort[0]+")" );
				
				// The port left in the array after Open is stored as the dialog's port.
				clsDialog.m_iLocalRtpPort = iPort[0];
				
				// The next search starts two past the used port, wrapping to m_iStartPort at
				// m_iEndPort: 4098 in a 4000..4100 range gives 4100, so 4000.
				m_iPort = clsDialog.m_iLocalRtpPort + 2;
				
				if ( m_iPort >= m_iEndPort )
					m_iPort = m_iStartPort;
				
				bResult = true;
			}
		
		return bResult;
	}
	/**
	 * Reopens the port just before m_iPort, normally the last one handed out, in a single attempt
	 * with no scan; on success m_iPort advances as in CreateRtp.
	 */
	private synchronized boolean ReCreateRtp( CSipDialog clsDialog )
	{
		boolean bResult = false;
		if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CreateRtp() m_iPort="+m_iPort );
	        int [] iPort = new int[1];
	        
	        iPort[0] = m_iPort;
	        // E.g. m_iPort 4008 retries 4006, while m_iPort at or below the start retries
	        // m_iStartPort.
	        if( m_iPort > m_iStartPort )
	        	clsDialog.m_iLocalRtpPort = m_iPort-2;
	        else 
	        	clsDialog.m_iLocalRtpPort = m_iStartPort;
			iPort[0] = clsDialog.m_iLocalRtpPort;
			clsDialog.m_clsRtp = m_clsSipStack.m_clsRtpFactory.Open( iPort );
			if ( clsDialog.m_clsRtp == null )
			{
				if( m_clsSipStack.m_clsSipLog != null) m_clsSipStack.m_clsSipLog.DebugLog( "CreateRtp() m_iPort="+m_iPort );
			}
			else
			{
				if ( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
					m_clsSipStack.m_clsSipLog.DebugLog( "m_clsSipStack.m_clsRtpFactory.Open(iPort="+iPort[0]+")" );
				
				clsDialog.m_iLocalRtpPort = iPort[0];
				
				m_iPort = clsDialog.m_iLocalRtpPort + 2;
				
				if ( m_iPort >= m_iEndPort )
					m_iPort = m_iStartPort;
				
				bResult = true;
			}
		return bResult;
	}

	//------------------------------------------------------------------------------------------------------------
	//	private function : SetRtpPortRange( int iStartPort, int iEndPort )
	//------------------------------------------------------------------------------------------------------------
	private boolean SetRtpPortRange( int iStartPort, int iEndPort )
	{
		boolean bResult = false;
		// Both ends must be in 1..65535 with start not above end; otherwise nothing changes and
		// false is returned. A valid range also resets the next port to its start.
		if ( ( iStartPort > 0 && iStartPort <= 65535 ) && ( iEndPort > 0 && iEndPort <= 65535 ) && iStartPort <= iEndPort )
		{
			m_iStartPort	= iStartPort;
			m_iEndPort		= iEndPort;
			m_iPort			= iStartPort;
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Builds the answer SDP: local IP, the dialog's local RTP port, direction always sendrecv, and
	 * up to five codecs, with an SRTP crypto line when the offer qualifies.
	 */
	private CSdp CreateSdp( CSipDialog clsDialog )
	{
		// Copies up to five codec numbers; when the dialog has fewer, the copy stops at the first
		// missing index and later entries stay 0. E.g. codecs {0, 8} give {0, 8, 0, 0, 0}.
		int []	arrAudioCodec = new int[5];
		int i = 0;
		try {
			for(i=0; i < arrAudioCodec.length; i++ )
			{
					arrAudioCodec[i] = clsDialog.m_iCodec[i];
					System.out.println( "devC Check arrAudioCodec[" +i +"] = " + arrAudioCodec[i]);
			}
		}catch(IndexOutOfBoundsException e ) {
			// fewer codecs than slots: keep the ones copied so far
		}
		if( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
			m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug devB sRTP CreateSdp Start" );
		if( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
			m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug devB sRTP CreateSdp Start" );
		if( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
			m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug devB sRTP CreateSdp Start m_strSrtpRecvAlgorithm = " + clsDialog.m_strSrtpRecvAlgorithm );
		if( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
			m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug devB sRTP CreateSdp Start m_clsSetup.m_strSRTPMode = " + m_clsSetup.m_strSRTPMode );
		CSdp clsSdp;
		
		// SRTP is offered only when it is enabled in setup, the peer sent key and algorithm, the
		// algorithm equals the configured mode, and it is one of the two listed suites; every
		// other case gets a plain SDP.
		if ( m_clsSetup.m_bUseSrtp && clsDialog.m_strSrtpRecvKey != null && clsDialog.m_strSrtpRecvAlgorithm != null	)
		{
			if ( clsDialog.m_strSrtpRecvAlgorithm.equals(m_clsSetup.m_strSRTPMode) )
			{ 
				// The send key is generated once per dialog and then reused, so AcceptCall enables
				// sending with the same key this SDP offers.
				if( clsDialog.m_strSrtpSendKey == null ) clsDialog.m_strSrtpSendKey = CSipDialog.CreateSrtpKey();
				if( m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
					m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug devB CreateSdp CreateSrtpKey" );
				
				if( clsDialog.m_strSrtpRecvAlgorithm.equals( "AES_CM_128_HMAC_SHA1_80" ) )
				{
					clsSdp = CSdp.CreateWithSrtp( m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec, "AES_CM_128_HMAC_SHA1_80", clsDialog.m_strSrtpSendKey );
				}
				else if( clsDialog.m_strSrtpRecvAlgorithm.equals( "ARIA_CM_128_HMAC_SHA1_80" ) )
				{
					clsSdp = CSdp.CreateWithSrtp( m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec, "ARIA_CM_128_HMAC_SHA1_80", clsDialog.m_strSrtpSendKey );
				}
				else
					clsSdp = CSdp.Create( m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec );
			}
			else
			{
				clsSdp = CSdp.Create( m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec );
			}
		}
		else
		{
			clsSdp = CSdp.Create( m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec );
		}
		if(m_clsSipStack != null && m_clsSipStack.m_clsSipLog != null )
			m_clsSipStack.m_clsSipLog.DebugLog( "Acme_Debug sRTP CreateSdp End" );
		return clsSdp;
	}
}
