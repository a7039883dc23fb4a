/*
 * Maps integer call and SMS type codes to one of three forms: a drawable resource id, a Drawable,
 * or a display string, each through its own switch. Codes 1, 2 and 3 are incoming, outgoing and
 * missed calls. It extends View only to use getResources() in GetBullet. The methods differ for
 * unknown codes. GetResource returns the code unchanged, GetBullet loads it as a drawable id, and
 * GetString returns the unknown-call text.
 */
package com.pelrolix.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelrolix.app.R;

public class CallType extends View {

	public static final int REJECT_CALL = 4;
	public static final int BLIND_CALL = 14;
	
	/**
	 * The SMS codes lie far above the call codes 1 to 14, so both kinds share each switch without
	 * clashing.
	 */
	public static final int SMS_OUTGOING = 813;
	public static final int SMS_OUTGOING_PROCESSING = 812;
	public static final int SMS_INCOMING = 814;
	public static final int SMS_RECEIVE = 820;
	
	private Context mContext;

	public CallType(Context context) 
	{
		super(context);
		mContext = context;
	}
	
	// ResourceのID取得
	public int GetResource(int callType)
	{
		// Starts as the input, so an unknown code comes back unchanged. For example,
		// GetResource(5) returns 5, and a caller may pass a drawable id straight through.
		int currentIcon = callType;
		
		switch( callType )
		{
			case 1: // 着信
				currentIcon = R.drawable.ic_incoming_call;
				break;
			
			case 2: // 発信
				currentIcon = R.drawable.ic_outgoing_call;
				break;
	    		
			case 3: // 不在着信
				currentIcon = R.drawable.ic_missed_call;
				break;
			
			case REJECT_CALL:
				currentIcon = R.drawable.ic_reject_call;
				break;   
			case BLIND_CALL:
				currentIcon = R.drawable.sym_action_add;
				break;
				
			case SMS_OUTGOING:
				currentIcon = R.drawable.sms_outgoing;
				break;
			
			case SMS_OUTGOING_PROCESSING:
				currentIcon = R.drawable.sms_outgoing_fail;
				break;
			
			case SMS_INCOMING:
				currentIcon = R.drawable.sym_action_email; // MessageICON
				break;
			
			case SMS_RECEIVE:
				currentIcon = R.drawable.read_sym_action_email; // MessageICON
				break;
			
			default:
				break;
		}	
		
		return currentIcon;
	}
	
	// Iconの取得
	public Drawable GetBullet(int callType)
	{
		Drawable currentIcon;
		
		switch( callType )
		{
			case 1: // 着信
				currentIcon = getResources().getDrawable(R.drawable.ic_incoming_call);
				break;
			
			case 2: // 発信
				currentIcon = getResources().getDrawable(R.drawable.ic_outgoing_call);
				break;
	    		
			case 3: // 不在着信
				currentIcon = getResources().getDrawable(R.drawable.ic_missed_call);
				break;
			
			case REJECT_CALL:
				currentIcon = getResources().getDrawable(R.drawable.ic_reject_call);
				break;   
			case BLIND_CALL:
				currentIcon = getResources().getDrawable(R.drawable.sym_action_add);
				break;

			case SMS_OUTGOING:
				currentIcon = getResources().getDrawable(R.drawable.sms_outgoing);
				break;
				
			case SMS_OUTGOING_PROCESSING:
				currentIcon = getResources().getDrawable(R.drawable.sms_outgoing_fail);
				break;
			
			case SMS_INCOMING:
				currentIcon = getResources().getDrawable(R.drawable.sym_action_email); // MessageICON
				break;
				
			case SMS_RECEIVE:
				currentIcon = getResources().getDrawable(R.drawable.read_sym_action_email); // MessageICON
				break;
			
			default:
				// An unknown code is taken as a drawable id. If it is not a valid resource,
				// getDrawable throws Resources.NotFoundException.
				currentIcon = getResources().getDrawable(callType);
				break;
		}	
		
		return currentIcon;
	}
	
	// TextViewに表示される文字列の取得
	public String GetString(int callType)
	{
		String strStatus;
		int nCallType = callType;
		switch( nCallType )
		{
			case 1: // 着信
				strStatus = mContext.getString(R.string.incomingcall);
				break;
			
			case 2: // 発信
				strStatus = mContext.getString(R.string.outgoingcall);
				break;
	    		
			case 3: // 不在着信
				strStatus = mContext.getString(R.string.missedcall);
				break;
			
			case REJECT_CALL:
				strStatus = mContext.getString(R.string.notify_rejectcall);
				break;   
			
			case BLIND_CALL:
				strStatus = mContext.getString(R.string.callidrestriction);
				break;
				
			// SMS_OUTGOING_PROCESSING (812) has no case here and gets the unknown-call string. The
			// other two methods give it the failed-send icon.
			case SMS_OUTGOING:
				strStatus = mContext.getString(R.string.outgoingsms);
				break;
				
			case SMS_INCOMING:
				strStatus = mContext.getString(R.string.incomingsms);
				break;
			
			case SMS_RECEIVE:
				strStatus = mContext.getString(R.string.sms);
				break;
			
			default:
				strStatus = mContext.getString(R.string.unknowncall);
				break;
		}	

		return strStatus;
	}
	
	
}
