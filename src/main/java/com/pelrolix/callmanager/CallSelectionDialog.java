/*
 * Takes a dialed number from the launching intent and routes the outgoing call one of three ways:
 * to the app's own call engine through StartCall, as a callback or call-through request made
 * through CallService, or to the phone's native dialer with ACTION_CALL. onCreate chooses a route
 * from the Receiver singleton's m_bLocalOutgoing flag and the AppSettings preferred-type values.
 * Most routes then go through CallSelectService, which reads the integrated-dial settings and may
 * open CallbackDlg; CallbackDlg builds its choices with getSourceNumber. The dialog callbacks
 * share strSrcNum and the Receiver's m_strCallOrg[0], m_bOutBoundSelection and login state. Both
 * onPause and onStop finish the activity, so it lasts only while it is in the foreground.
 */
package com.pelrolix.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrolix.app.CallService;
import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;

import java.util.ArrayList;

public class CallSelectionDialog extends Activity{
    /**
     * Log tag passed to every Log call in this activity.
     */
    String TAG = "CallSelectionDialog";
    /**
     * Request kinds passed as the first argument of callService: CallbackDlg sends CALLBACK and
     * the call-through choice in CallSelectService sends CALLTHROUGH.
     */
    public String CALLBACK = "callback"; 
    public String CALLTHROUGH = "callthrough";
    /**
     * Builder for the phone-number entry dialog that CallbackDlg opens when the direct-input entry
     * is chosen.
     */
    public AlertDialog.Builder mTextDlg;    
    /**
     * Builder for the two-item app-or-native chooser shown in onCreate's always-ask branch.
     */
    public AlertDialog.Builder m_CSDlg;
    /**
     * Builder for the message dialog shown when the preferred type matches none of the branches in
     * onCreate.
     */
    public AlertDialog.Builder m_CSDlg_net;
    /**
     * Builder for the non-cancelable single-choice dialog; CallbackDlg and the call-through branch
     * of CallSelectService each assign a new builder here.
     */
    public AlertDialog.Builder m_ChoiceCSDlg;
    /**
     * Makes the callback and call-through requests; every caller treats a returned "100" as
     * success, and other codes or null choose an error toast.
     */
    public CallService callservice = new CallService();   
	/**
	 * Assigned only in the VCC branch of CallSelectService.
	 */
	public WifiManager wm;       
    /**
     * Text of the entry currently chosen in a single-choice dialog; item clicks write it and the
     * OK handlers read it to pick the action, and the direct-input and call-through paths
     * overwrite it with a phone number.
     */
    String strSrcNum = new String();
    
	/**
	 * Chooses a route for the dialed number, either at once or through a chooser dialog, and
	 * finishes the activity on most paths.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate: ");

        // Removes the title bar; Android requires this call before any content is added to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The launching intent must carry data; the whole URI string, scheme included, becomes the
        // callee, the chooser title and the number later put after "tel:".
        Uri uri = getIntent().getData();
        String url = uri.toString();        
        final String strCallee = url;        
        
		// m_bLocalOutgoing is set outside this activity and is cleared here once used, so the next
		// launch goes through the preferred-type checks; while it is set, those checks are skipped
		// and the callee goes straight to CallSelectService.
		if(Receiver.getInstance().m_bLocalOutgoing){
			Log.i(TAG, "born m_bLocalOutgoing = true");
				Receiver.getInstance().m_bLocalOutgoing = false;
				Log.i(TAG, "born AppSettings.m_bUseVCC == false");
				CallSelectService(strCallee);				
		}else{
			Log.i(TAG, "born m_bLocalOutgoing = false");
			// With preferred-type use turned off, onCreate returns without showing anything; the
			// activity stays until onPause or onStop finishes it.
			if(!AppSettings.m_bUsePreferredType)
				return ;
			// The enum value is compared through its toString text; this branch asks the user each
			// time with a two-entry list.
			if (AppSettings.m_ePreferredType.toString().equals("E_Always_Ask")){ // ALWAYS ASK
				Log.i(TAG, "E_Always_Ask");
				// Entry 0 is the app and entry 1 is the general call; onClick decides by comparing
				// the entry text to the app name, not by the index.
				final String[] strSelecteditems = {getString(R.string.app_name),
						getString(R.string.generalcall_name)};
	            final EditText mCallText = new EditText(this);
				m_CSDlg = new AlertDialog.Builder(CallSelectionDialog.this);            
	            m_CSDlg.setIcon(R.drawable.icon22)
                .setTitle(url)
				.setItems(strSelecteditems, new DialogInterface.OnClickListener() {
											
					@Override
					public void onClick(DialogInterface dialog, int which) {                            
						// Choosing the app stores the callee in m_strCallOrg[0] and places the
						// call only when the SIP stack exists, is registered and m_bLogin is set;
						// otherwise it shows the login toast, asks the Receiver to start
						// registration and closes.
						if (strSelecteditems[which].equals(getString(R.string.app_name))){
							Receiver.getInstance().m_strCallOrg[0] = strCallee;
                            if( (Receiver.getInstance().mSipStack != null) && (Receiver.getInstance().mSipStack.isRegistered() && Receiver.getInstance().m_bLogin) ){
                                CallSelectService(Receiver.getInstance().m_strCallOrg[0]);                          
                            }else{
                                Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                                Receiver.getInstance().StateEvent(0, "startRegisterService");
                                dialog.dismiss();
                                finish();
                            }   
                            Log.i(TAG, "born 20131015 111");
						}else{
                            // Choosing the general call closes the activity first, then dials
                            // natively only when a line-1 number is readable; m_bOutBoundSelection
                            // records whether that native call was started.
                            Log.i(TAG, "20151208 m_bOutBoundSelection = true 0");
                            Log.i(TAG, "toast outboundcall");	    					
    						dialog.dismiss();
                            finish();
    						TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    						if (telManager.getLine1Number() != null){
    							Receiver.getInstance().m_bOutBoundSelection = true;
                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strCallee)));
                                Log.i(TAG, "born usim not null");
    						}else{
    							Receiver.getInstance().m_bOutBoundSelection = false;
                                Receiver.getInstance().displayToast(getString(R.string.HaveNoUSIM), Toast.LENGTH_SHORT);
    						} 
                            Log.i(TAG, "born 20131015 222");
                        }
					}
				})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    // Back press or an outside touch cancels the chooser, which closes the
                    // activity with RESULT_OK and places no call.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();                        
                    }
                });
	            m_CSDlg.create();
	            // show() on the builder creates the dialog and displays it.
	            m_CSDlg.show();
			} else if( AppSettings.m_ePreferredType.toString() == "E_GeneralCall_Only") {
                // General-call-only branch: dials natively with no chooser when a line-1 number
                // exists, or shows the no-USIM toast; it does not call finish, so onPause closes
                // the activity once the dialer covers it.
                Log.i(TAG, "20151208 m_bOutBoundSelection = true 1");
                Log.i(TAG, "toast E_GeneralCall_Only");             
				TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				if (telManager.getLine1Number() != null ){
                    Receiver.getInstance().m_bOutBoundSelection = true;
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strCallee)));
                    Log.i(TAG, "born usim not null");
    			}else{
    				Receiver.getInstance().m_bOutBoundSelection = false;
                    Receiver.getInstance().displayToast(getString(R.string.HaveNoUSIM), Toast.LENGTH_SHORT);
    			}        
            }else if( AppSettings.m_ePreferredType.toString() == "E_iPECS_Communicator_Available") { 
                // When m_bLogin is set this follows the same registered-stack check as the app
                // choice above; when it is not, it falls back to a native call through the line-1
                // number instead of asking for login.
                if(Receiver.getInstance().m_bLogin){
                    Receiver.getInstance().m_strCallOrg[0] = strCallee;
                    if( (Receiver.getInstance().mSipStack != null) && (Receiver.getInstance().mSipStack.isRegistered() && Receiver.getInstance().m_bLogin) ){
                        CallSelectService(Receiver.getInstance().m_strCallOrg[0]);
                    }else{
                        Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                        Receiver.getInstance().StateEvent(0, "startRegisterService");
                        finish();
                    }                
                }else{
                    Log.i(TAG, "20151208 m_bOutBoundSelection = true 2");
                    Log.i(TAG, "toast E_iPECS_Communicator_Available");  
                    finish();               
                    TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    if (telManager.getLine1Number() != null ){
                        Receiver.getInstance().m_bOutBoundSelection = true;
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strCallee)));
                        Log.i(TAG, "born usim not null");
                    }else{
                        Receiver.getInstance().m_bOutBoundSelection = false;
                        Receiver.getInstance().displayToast(getString(R.string.HaveNoUSIM), Toast.LENGTH_SHORT);
                    }
                }
            } else if(AppSettings.m_ePreferredType.toString() == "E_iPECS_Communicator_Only"){
            	// App-only branch: it never falls back to a native call. It checks registration
            	// first and login second, and either failure gives the same login toast and
            	// registration request.
            	Receiver.getInstance().m_strCallOrg[0] = strCallee;
    			if( (Receiver.getInstance().mSipStack != null) && (Receiver.getInstance().mSipStack.isRegistered()) ){
    				if(Receiver.getInstance().m_bLogin){
                        CallSelectService(Receiver.getInstance().m_strCallOrg[0]);
                    }else{
                        Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                        Receiver.getInstance().StateEvent(0, "startRegisterService");
                        finish();
                    }
    			}else{
    				Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                    Receiver.getInstance().StateEvent(0, "startRegisterService");
                    finish();
    			}
    		} else {
            	
            	// The last case shows the no-call-network message; the dialog has no buttons, so
            	// the user can only cancel it, which closes the activity.
            	m_CSDlg_net = new AlertDialog.Builder(this);
            			
            	m_CSDlg_net.setMessage(R.string.nocallnetwork).setTitle(R.string.app_name)
            	    .setIcon(R.drawable.icon22)
            	    .setCancelable(true)
            	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
            	        
            	        @Override
            	        public void onCancel(DialogInterface dialog) {
            	            dialog.dismiss();
            	            setResult(RESULT_OK);
                            finish();                            
                            finish();
            	        }
            	    });
            	m_CSDlg_net.create().show();
            }
		}
	}    
		
	/**
	 * Finishing in onStop keeps a hidden instance from coming back with stale dialog state when
	 * the user returns.
	 */
	@Override
	public void onStop() {   
        Log.i(TAG, "born 20131015 onStop");        
		super.onStop();
		setResult(RESULT_OK);
		finish();
	}
	
	 /**
	  * Finishing on pause means that starting the native dialer or any activity that covers this
	  * one also ends this activity.
	  */
	 @Override
	 public void onPause(){
	        super.onPause();
	        Log.d(TAG, "onPause: ");
	        setResult(RESULT_OK);
	        finish();
            Log.i(TAG, "born 20131015 onPause");
	 }
	 
     /**
      * Builds the CallbackDlg entries in order: Sip_Call first, then callback_name if the line-1
      * number is non-null and non-empty, then the configured source number if one is set, then
      * DirectInput last. Example: line number present and m_strSourceNum "1234" gives [Sip_Call,
      * callback_name, "1234", DirectInput]; no line number and an empty source gives [Sip_Call,
      * DirectInput]. The list always has two to four entries.
      */
     public ArrayList<String> getSourceNumber(){     
         ArrayList<String> strSrc = new ArrayList<String>();
         // iCount is always the current list size, so each add(iCount, …) appends to the end.
         int iCount = 0;
         // Reads the line number through the Receiver's stored context, so that context must
         // already be set.
         TelephonyManager telManager = (TelephonyManager)Receiver.getInstance().mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String getNumber = telManager.getLine1Number();
		
        strSrc.add(iCount, getString(R.string.Sip_Call));
        iCount++;
         if((getNumber != null) && (!getNumber.equals(""))){
             Log.i(TAG, "getNumber == not null ," + getNumber);
             strSrc.add(iCount, getString(R.string.callback_name));
             iCount++;
         }else{
             Log.i(TAG, "getNumber == null ,  "+ iCount);
         }
         

         // m_strSourceNum must be non-null here because equals is called on it; an empty string
         // counts as not configured.
         if (AppSettings.m_strSourceNum.equals("")){
             Log.i(TAG, "getStringNum No Source num , "+ iCount);
             strSrc.add(iCount, getString(R.string.DirectInput));
             iCount++;                     	
         }else{
             Log.i(TAG, "getStringNum GET Source num , "+ iCount);
             strSrc.add(iCount, AppSettings.m_strSourceNum);
             iCount++;
             strSrc.add(iCount, getString(R.string.DirectInput));
         }
         
         return strSrc;
     
     }
     
     /**
      * Shows a non-cancelable single-choice list of getSourceNumber's entries for calling
      * strDestNumber; OK acts on the text held in strSrcNum, and Cancel only closes the activity.
      */
     public void CallbackDlg(String strDestNumber) {
         Log.d(TAG, "CallbackDlg: strDestNumber=" + strDestNumber);                 
		m_ChoiceCSDlg = new AlertDialog.Builder(this);
		m_ChoiceCSDlg.setCancelable(false);
		final EditText mCallText = new EditText(this);
                // Phone input type on the field that the direct-input dialog later shows.
                mCallText.setInputType(InputType.TYPE_CLASS_PHONE);
        final String strDestNum = strDestNumber;
        ArrayList<String> strSrc = getSourceNumber();
        Log.i(TAG, "strSrc size = "+ strSrc.size());
        Log.i(TAG, "have USIM");                                                                                            
        // setSingleChoiceItems marks entry 0 as checked without calling the click listener, so
        // strSrcNum is preset here; pressing OK with no item touched takes the SIP path.
        strSrcNum = strSrc.get(0);
                
        // Copies the entries into an array because setSingleChoiceItems takes an array of items.
        final String[] strSourceNum2 = new String[strSrc.size()];
		for(int i = 0; i < strSrc.size(); i++){                                                                                                                         
			strSourceNum2[i] = strSrc.get(i);
            Log.i(TAG, "CallSelectService src num"+ strSourceNum2[i]);
		}

        m_ChoiceCSDlg.setTitle(R.string.callcontrol_selecttype)
							.setSingleChoiceItems(strSourceNum2, 0, new DialogInterface.OnClickListener() {
												
											@Override
											public void onClick(DialogInterface dialog, int which) {
														// Records the tapped entry's text; nothing happens
														// until OK is pressed.
														strSrcNum = strSourceNum2[which];
											}
							}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// SIP entry: closes the activity, then asks the
														// engine, if one exists, to place the call; this
														// handler already runs on the UI thread, so
														// runOnUiThread runs the Runnable at once.
														if (strSrcNum.equals(getString(R.string.Sip_Call))){
                                                            dialog.dismiss();
															finish();
    														runOnUiThread(new Runnable() {  													
                                                          	public void run() {
                                                                if( Receiver.getInstance().engine() != null ){
                                                                    if( !Receiver.getInstance().engine().StartCall( 0, strDestNum, false ) ); 
                                                                }							                
                                                            }
                                                            });
															
														}else{	
                                                            // The configured source number is checked before
                                                            // DirectInput and callback_name, so it wins if its
                                                            // text ever equals one of those labels. The request
                                                            // runs synchronously after finish; "100" shows
                                                            // CallbackRequest, "101" AuthFail, "102"
                                                            // permissionDeny, "103" CallRestricted, and anything
                                                            // else, null included, shows service_error. Example:
                                                            // a result of "102" shows the permission-denied
                                                            // toast.
                                                            if(strSrcNum.equals(AppSettings.m_strSourceNum)){ 
                                                                dialog.dismiss();
                                                                finish();
                                                                String result = callservice.callService(CALLBACK, strSrcNum, strDestNum, CallSelectionDialog.this);
                                                                if(result != null && result.equals("100")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.CallbackRequest), Toast.LENGTH_LONG );
                                                                }else if(result != null && result.equals("101")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_AuthFail), Toast.LENGTH_LONG );
                                                                }else if(result != null && result.equals("102")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.call_b_t_permissionDeny), Toast.LENGTH_LONG ); 
                                                                }else if(result != null && result.equals("103")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_CallRestricted), Toast.LENGTH_LONG );
                                                                }else{
                                                                    Receiver.getInstance().displayToast(getString(R.string.service_error), Toast.LENGTH_LONG);
                                                                }
                                                            }else if(strSrcNum.equals(getString(R.string.DirectInput))){ // Direct Input 
																// Direct input opens a second non-cancelable dialog
																// holding mCallText; the request is sent only after
																// the number is confirmed there.
																Log.i(TAG, "born DirectInput");																	
																mTextDlg = new AlertDialog.Builder(CallSelectionDialog.this);
																mTextDlg.setCancelable(false)
																	.setTitle(R.string.DirectInput)
																	.setView(mCallText)
																			.setNegativeButton(R.string.cancel ,new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.dismiss();
                                                                                    finish();
                                                                                }
                                                                            } )
    																.setPositiveButton(R.string.ok ,new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    // An empty entry shows the enter-number toast and
                                                                                    // closes the activity with no chance to retry.
                                                                                    if (mCallText.getText().toString().equals("")){
																			Receiver.getInstance().displayToast(getString(R.string.please_enter_phonenumber),Toast.LENGTH_SHORT);
                                                                            finish();
                                                                            dialog.dismiss();
																		}else{ 
																			// The typed number replaces the chosen label in
																			// strSrcNum and is used as the callback source; the
																			// generic failure toast puts this number in front of
																			// the message.
																			strSrcNum = mCallText.getText().toString();
																			Log.i(TAG, "born 20131012 strSrcNum = "+strSrcNum+", desnum = "+ strDestNum);
                                                                            
                                                                            String result = callservice.callService(CALLBACK, strSrcNum, strDestNum, CallSelectionDialog.this);                                               
                                                                            if(result != null && result.equals("100")){
                                                                                Receiver.getInstance().displayToast(getString(R.string.CallbackRequest), Toast.LENGTH_LONG );
                                                                            }else if(result != null && result.equals("101")){
                                                                                Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_AuthFail), Toast.LENGTH_LONG );
                                                                            }else if(result != null && result.equals("102")){
                                                                                Receiver.getInstance().displayToast(getString(R.string.call_b_t_permissionDeny), Toast.LENGTH_LONG ); 
                                                                            }else if(result != null && result.equals("103")){
                                                                                Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_CallRestricted), Toast.LENGTH_LONG );
                                                                            }else{
                                                                                Receiver.getInstance().displayToast(strSrcNum + " " + getString(R.string.service_error), Toast.LENGTH_LONG);
                                                                            }                                                                            
                                                                            
                                                                            dialog.dismiss();
                                                                            finish();
                                                                        }
                                                                                }
                                                                            });
                                                                        mTextDlg.create().show();                                                               	
                                                            }else if(strSrcNum.equals(getString(R.string.callback_name))){ // Callback 
                                                                // The line-1 number is read again when OK is clicked
                                                                // and used as the callback source; getSourceNumber
                                                                // listed this entry only when that number was
                                                                // non-empty earlier.
                                                                Context acontext = Receiver.getInstance().mContext;
																TelephonyManager telManager = (TelephonyManager)acontext.getSystemService(Context.TELEPHONY_SERVICE);
																String getSrcNumber = telManager.getLine1Number();
															
                                                                // Same result-code mapping as the configured-number
                                                                // branch, but here the dialog is dismissed and the
                                                                // activity finished after the request and its toast.
                                                                String result = callservice.callService(CALLBACK, getSrcNumber, strDestNum, CallSelectionDialog.this);                                               
                                                                if(result != null && result.equals("100")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.CallbackRequest), Toast.LENGTH_LONG );
                                                                }else if(result != null && result.equals("101")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_AuthFail), Toast.LENGTH_LONG );
                                                                }else if(result != null && result.equals("102")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.call_b_t_permissionDeny), Toast.LENGTH_LONG ); 
                                                                }else if(result != null && result.equals("103")){
                                                                    Receiver.getInstance().displayToast(getString(R.string.call_b_t_error_CallRestricted), Toast.LENGTH_LONG );
                                                                }else{
                                                                    Receiver.getInstance().displayToast(getString(R.string.service_error), Toast.LENGTH_LONG);
                                                                }
                                                                dialog.dismiss();
                                                                finish();
                                                            }    
														else { 
                                                                Receiver.getInstance().displayToast(R.string.service_error, Toast.LENGTH_SHORT);			
                                                   				 dialog.dismiss();
                     											finish();                          
                                            			} 
                                                }
    											}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								
														// Cancel only closes; no call or request is made.
														@Override
														public void onClick(DialogInterface dialog, int which) {
                                                			dialog.dismiss();
                                                			finish();
                                            			}
							}).show();    
    }
     	
    
    /**
     * CallSelectService( DEST NUM )
     *  Default Call에 대하여 Callback VCC등을 사용할 경우 Call Service를 처리 하는 함수
     *  
     */
    public void CallSelectService(String strDestNumber){
        // Clears the Receiver's bOutgoing and, if an engine exists, its m_bVCCincoming flag before
        // any route is chosen; the engine may be null, so each use below checks it first.
        Log.d(TAG, "CallSelectService: strDestNumber=" + strDestNumber);                 
        Receiver.getInstance().bOutgoing = false;
        if( Receiver.getInstance().engine() != null ){
            Receiver.getInstance().engine().m_clsSetup.m_bVCCincoming = false;
        }

        Log.i(TAG, "born "+ strDestNumber);
        // With the integrated dial type turned off, the call goes straight to the engine after the
        // activity finishes.
        if(AppSettings.m_bUseIntegratedDialType){ 	
            // Checks run in order: callback, then call-through (both require VCC to be off), then
            // VCC, then SIP. If none is enabled, nothing is placed and the activity stays until it
            // is paused. Callback dials m_strCallOrg[0], not the parameter.
            if(AppSettings.m_bUseCallBack && !AppSettings.m_bUseVCC){ 
                Log.i(TAG, "CallSelectService  callback"+ strDestNumber);
                CallbackDlg(Receiver.getInstance().m_strCallOrg[0]);
            }else if(AppSettings.m_bUseCallThrough && !AppSettings.m_bUseVCC){ 
                Log.i(TAG, "CallSelectService  callthrough");
                String[] strSourceNum2 ;
                final String strDestNum = strDestNumber;     
                // Sets the first five entries of the Receiver's s_avg_lv to 50 before the call is
                // set up.
                for( int i =0; i< 5; i++ ){
                    Receiver.getInstance().s_avg_lv[i] = 50; 
                }
                // With no call-through server number configured, no chooser is shown and the call
                // goes to the engine.
                if(AppSettings.m_strCallThroughServerNum.equals("")){
                    finish();
                    if( Receiver.getInstance().engine() != null ){
                        if( !Receiver.getInstance().engine().StartCall( 0, strDestNum, false ) )
                            return;
                    }
                }else{                        
                    // Two choices: index 0 is the SIP call and index 1 is call-through; strSrcNum
                    // is preset to index 0 because the checked item does not fire the listener.
                    strSourceNum2 = new String[2];
                    strSourceNum2[0] = getString(R.string.Sip_Call);
                    strSourceNum2[1] = getString(R.string.callthrough_name);
                    strSrcNum = strSourceNum2[0];

                    m_ChoiceCSDlg = new AlertDialog.Builder(this);
                    m_ChoiceCSDlg.setCancelable(false);
                    m_ChoiceCSDlg.setTitle(R.string.callcontrol_selecttype)
                    .setSingleChoiceItems(strSourceNum2, 0, new DialogInterface.OnClickListener() {
                                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            strSrcNum = strSourceNum2[which];
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            // Any text other than the SIP label takes the call-through path.
                            if(strSrcNum.equals(getString(R.string.Sip_Call))){
                                dialog.dismiss();
                                finish();
                                runOnUiThread(new Runnable() {                                     
                                    public void run() {
                                        if( Receiver.getInstance().engine() != null ){
                                            if( !Receiver.getInstance().engine().StartCall( 0, strDestNum, false ) ); 
                                        }                               
                                    }
                                });                                                                                                                                                                                                                         
                            }else{                     
                                // Call-through: closes the activity, then on the UI thread uses
                                // the line-1 number as the source; if it is null, the no-service
                                // toast is shown and no request is sent.
                                dialog.dismiss(); 

                                finish();
                                runOnUiThread(new Runnable() {                                     
                                    public void run() {
                                        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                                        if (telManager.getLine1Number() != null){
                                            Log.i(TAG, "born usim not null");
                                            strSrcNum = telManager.getLine1Number();
                                        }else{
                                            Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
                                            return;
                                        }
                                        // The CALLTHROUGH request runs synchronously; "100" sets
                                        // m_bOutBoundSelection and dials the server number
                                        // natively, "102" shows permissionDeny, and any other
                                        // result, null included, shows service_error after the
                                        // destination.
                                        String m_strResponse = callservice.callService(CALLTHROUGH, strSrcNum, strDestNum, CallSelectionDialog.this);                                            
                                        String strServerNum = AppSettings.m_strCallThroughServerNum;
                                        if (m_strResponse != null && (m_strResponse.equals("100"))){
                                            Receiver.getInstance().m_bOutBoundSelection = true;
                                            Log.i(TAG, "20151208 m_bOutBoundSelection = true 3");
                                            Log.i(TAG, "born "+strServerNum);
                                            // Encodes '#' so it stays part of the number in the
                                            // tel URI and is not read as a fragment marker;
                                            // example: "1234#" becomes "tel:1234%23".
                                            strServerNum = strServerNum.replaceAll("#", "%23"); 
                                            Log.i(TAG, "toast CallThrough");
                                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strServerNum)));                                                
                                        }else if (m_strResponse != null && ( (m_strResponse.equals("102")))){
                                            Receiver.getInstance().displayToast(getString(R.string.call_b_t_permissionDeny), Toast.LENGTH_LONG ); 
                                        }else {
                                            Receiver.getInstance().displayToast(strDestNum + " " + getString(R.string.service_error), Toast.LENGTH_LONG);
                                        }                         
                                    }
                                });
                            }						
                                                
                                }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                }).create();
                    m_ChoiceCSDlg.show();
                    
                }		
            }else if(AppSettings.m_bUseVCC){ 
                // bOutgoing was cleared at the top of this method, so the five levels are reset
                // here unless another writer changed that flag in between.
                if( ! Receiver.getInstance().bOutgoing ){
                    for( int i =0; i< 5; i++ ){
                        Receiver.getInstance().s_avg_lv[i] = 50; 
                    }
                }
                        Log.i(TAG, "CallSelectService  VCC");
                        wm = (WifiManager)getSystemService(WIFI_SERVICE);
                        wm.getConnectionInfo();
                        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                        // Both the Wi-Fi-connected branch and the other branch finish the activity
                        // and start the engine call in the same way; the check only changes which
                        // path logs.
                        if (manager != null && manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting() ) { 
                            Log.i(TAG, "born wifi state");
                            finish();                                               	                                          
                            if( Receiver.getInstance().engine() != null ){
                                if( !Receiver.getInstance().engine().StartCall( 0, strDestNumber, false ) );
                            }
                        }else{
                            Log.i(TAG, "born wifi state");
                            finish();                                               	
                            if( Receiver.getInstance().engine() != null ){
                                if( !Receiver.getInstance().engine().StartCall( 0, strDestNumber, false ) );
                            }
                        }
                }else if(AppSettings.m_bUseSIP){ 
                    // SIP is reached only when callback, call-through and VCC are all off; it
                    // finishes and starts the engine call.
                    Log.i(TAG, "CallSelectService  SIP");
                    finish();                                               	
                    if( Receiver.getInstance().engine() != null ){
                        if( !Receiver.getInstance().engine().StartCall( 0, strDestNumber, false ) );
                    }
            }                
        }else{
            // Integrated dial type off: finishes and starts the engine call with the number as
            // given.
            Log.i(TAG, "CallSelectService  Default");
            finish();                                               	
            if( Receiver.getInstance().engine() != null ){
                if( !Receiver.getInstance().engine().StartCall( 0, strDestNumber, false ) ); 
            }
        }
    }    
}
