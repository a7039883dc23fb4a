/*
 * Handles a call request by asking a call-through service to set up the call, then dialing out
 * through the configured server number. The callee comes from the launching intent's data URI, and
 * the source is the device's line-1 number. A response of "100" marks the call as an outgoing,
 * routed call in the shared Receiver state and starts a phone call to
 * AppSettings.m_strCallThroughServerNum. The codes "101" to "103" and any other result each show a
 * toast. Every path ends in finish().
 */
package com.pelrolix.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.pelrolix.app.CallService;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;

public class CallSelectionVCCDialog extends Activity
{
    String TAG="CallSelectionVCCDialog";
    public AlertDialog.Builder m_CSDlg;
    public AlertDialog.Builder m_CSDlg_net;
    public AlertDialog.Builder m_ChoiceCSDlg;
public WifiManager wm; 	 
	
    public AlertDialog.Builder mTextDlg;
    public  String CALLTHROUGH="callthrough";

	
	    
    public CallService callservice = new CallService();
	   @Override
	   protected void onCreate(Bundle paramBundle)
	   {
		   super.onCreate(paramBundle);

		   Log.d(TAG, "onCreate: ");
		   requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title bar

		   Uri pUriData = getIntent().getData();
		   // The whole URI string, scheme included, is passed as the callee; for example, tel:123
		   // stays "tel:123".
		   String strCallee = pUriData.toString();
		   String SourceNumber = new String();
	        
		   TelephonyManager pTelephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		   
		   // Without a line-1 number, only the toast is shown before the activity finishes.
		   if (pTelephoneManager.getLine1Number()!= null)
		   {
			   	SourceNumber = pTelephoneManager.getLine1Number();
			   	// When Receiver already flags an outgoing call, no request is sent and the
			   	// activity just finishes.
			   	if( Receiver.getInstance().bOutgoing == false )
			   	{
			   		String m_strResponse = callservice.callService(CALLTHROUGH, SourceNumber, strCallee, this);
		   			if((m_strResponse!=null) && (m_strResponse.equals("100"))) 
		   			{
		   				// A missing server number ends the activity before any Receiver flag is
		   				// changed.
		   				if( (AppSettings.m_strCallThroughServerNum == null) || (AppSettings.m_strCallThroughServerNum.length() == 0) )
		   		    	{
		   					finish();
		   					return ;
		   		    	}
		   				Receiver.getInstance().bOutgoing = true;
		   				if( Receiver.getInstance().engine() != null ){
		   					Receiver.getInstance().engine().m_clsSetup.m_bVCCincoming = true;
		   				}
		   				Receiver.getInstance().m_bOutBoundSelection = true;
		   			
		   				Log.i(TAG, "20151208 m_bOutBoundSelection = true 4");
		   				// The '#' is percent-encoded because it would otherwise start the fragment
		   				// of the tel: URI; for example, "*12#" becomes "tel:*12%23".
		   				String strDestA = AppSettings.m_strCallThroughServerNum.replaceAll("#", "%23");
						Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strDestA));
						startActivity(intent1);
						Receiver.getInstance().bWifi_Scan = false;
						Log.i(TAG, "bWifi_Scan = false; 9");
		   			}
		   			else if((m_strResponse!=null) && (m_strResponse.equals("101")))
		   			{
		   				Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_AuthFail),Toast.LENGTH_LONG);
		   			}
		   			else if((m_strResponse!=null) && (m_strResponse.equals("102")))
		   			{
		   				Receiver.getInstance().displayToast(getString(R.string.call_b_t_permissionDeny),Toast.LENGTH_LONG);
		   			}
		   			else if((m_strResponse!=null) && (m_strResponse.equals("103")))
		   			{
		   				Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_CallRestricted),Toast.LENGTH_LONG);
		   			}
		   			else
		   			{
		   				// Reached for a null response or any code not handled above; the toast
		   				// names the caller from slot 0, or from slot 1 when slot 0 is empty.
		   				String strNumber;

		   				if(Receiver.getInstance().m_strCaller[0].equals(""))
		   				{
		   					strNumber = Receiver.getInstance().m_strCaller[1];
		   				}
		   				else
		   				{
		   					strNumber = Receiver.getInstance().m_strCaller[0];
		   				}
		   				Receiver.getInstance().displayToast(strNumber+" "+getString(R.string.service_error),Toast.LENGTH_SHORT);
		   			}
			   	}
			   	finish();
		   	}
		   else
		   {
			   	Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice),Toast.LENGTH_SHORT);
			   	finish();
		   }	
	   }

}
