/*
 * Composes a text message and sends it over the SIP engine held by Receiver to one or more
 * comma-separated recipients. onCreate loads contact numbers into a suggestion list, installs
 * input filters and text watchers, and then Inintialize fills the sender id, recipient and body
 * from the launching intent's extras. The send button checks registration and login, splits and
 * normalizes the recipients, and passes them to sendSMS. sendSMS makes one send for all recipients
 * and records one outbox row per recipient while holding the SMS box lock. Receiver's m_nSms
 * fields carry the suggestion watcher's previous change from one event to the next, and sendSMS
 * resets them.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.ByteLengthFilter;
import com.pelrolix.common.HangulUtils;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageSMSWrite extends Activity {
	
	private static final String TAG = "PageSMSWrite";
	
	EditText txtSmsNumFrom;
	MultiAutoCompleteTextView txtSmsNumTo;
	EditText txtMessage;
	TextView txtMessageLength;
	Button btnSendSMS;
	Button btnFindContacts;
	private static boolean bReloadList = false;
	private static boolean bReloadListAddr = false;
	private static Thread t = null;
	/**
	 * Upper bound given to the body's ByteLengthFilter and to the counter shown beside the body.
	 */
	private static final int MAXMESSAGELEN = 80;	
	private Handler m_clsHandler = null;
	/**
	 * Message code posted to m_clsHandler to rebuild the contact suggestion list.
	 */
	final int MSG_RELOADLIST = 1;
	
	/**
	 * Contacts cursor, opened in doReloadList and closed and set to null at the end of a
	 * successful run.
	 */
	private static Cursor C = null;
	private long mRowId;				// db id
	/**
	 * 812 marks a reopened outbox entry, and sendSMS then deletes row mRowId after a successful
	 * send.
	 */
	private int m_iCallType;			// call type
	
	public static class strAddrInfo{
		public String Name;
		public String Value;
		strAddrInfo(String name, String Value)
		{
			this.Name	= new String();
			this.Name	= name; 
			this.Value	= new String();
			this.Value	= Value;
		}
	}
	
	ArrayAdapter<String> adapter;
	ArrayList<strAddrInfo> ListNumber = new ArrayList<strAddrInfo>();
	/**
	 * Backs adapter; doReloadList appends to this same list, so the adapter shows the new entries
	 * after notifyDataSetChanged.
	 */
	ArrayList<String> strListNumber = new ArrayList<String>();
	
	boolean m_bOverLengthLimit = false;
	private InputFilter[] mFilter = null;
	private int m_iListCount = 0;
	private String m_strFirstNumber = null;
	public String m_strServerName = null;
	private int nCallCount = 0;


public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.d(TAG, "onCreate: ");
	
	setContentView(R.layout.pagesmswrite);
	
	btnSendSMS = (Button)findViewById(R.id.btnSendSMS);
	txtSmsNumFrom = (EditText)findViewById(R.id.smsNumFrom);
	txtSmsNumTo = (MultiAutoCompleteTextView)findViewById(R.id.search_box);
	
	txtMessage = (EditText)findViewById(R.id.txtMessage);
	txtMessageLength = (TextView)findViewById(R.id.txtMessageLength);
	ImageView ivSmsNumFrom = (ImageView) findViewById(R.id.smsFromImg);
	ivSmsNumFrom.setPadding(8, 0, 8, 0);
	ImageView ivSmsMessgeImg = (ImageView) findViewById(R.id.smsMessgeImg);
	ivSmsMessgeImg.setPadding(8, 0, 8, 0);
	
	// Runs before adapter exists because doReloadList only detaches an adapter from txtSmsNumTo;
	// the filled list is wrapped on the next line.
	doReloadList();
	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, strListNumber);
	
	Receiver.getInstance();
	
	// Uses the server name from the SIP register manager when there is one, otherwise a fixed
	// default.
	if(Receiver.mSipStack != null && Receiver.mSipStack.m_clsSipStack.GetRegisterManager().m_strServerName != null){
		
		Receiver.getInstance();
		m_strServerName = Receiver.mSipStack.m_clsSipStack.GetRegisterManager().m_strServerName;
	}
	else
	{
		m_strServerName = "iPECS"; 
	}
	
	InputFilter[] filters = null;
	if (m_strServerName == null && m_strServerName.length() <= 0){
		filters = new InputFilter[] { new ByteLengthFilter(MAXMESSAGELEN, "KSC5601") };
	}
	else
	{
		filters = new InputFilter[] { new ByteLengthFilter(MAXMESSAGELEN, "KSC5601") };
		
	}	
	
			
	// Limits the body through ByteLengthFilter, which is given MAXMESSAGELEN and the KSC5601
	// charset name.
	txtMessage.setFilters(filters);
	
	// Recipient filters run in array order: LengthFilter caps the field at 60 characters, then the
	// filter below reshapes each insertion.
	mFilter = new InputFilter[2];
	mFilter[0] = new InputFilter.LengthFilter(60);
	mFilter[1] = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			boolean m_bMatch = false;
			String strAvalible = "";
			
			// a picked suggestion "number(name)" keeps only the number part
			Pattern p = Pattern.compile("\\(");
			m_bMatch = p.matcher(source.toString().trim()).find(0);					
			
			if(m_bMatch){
				Log.i(TAG, "get Char == "+source+", Spanned Dest = "+dest.toString()+", start = "+start+", end = "+end);
				String[] strSplit = source.toString().split("\\(", 2);
				Log.i(TAG, "strSplit == "+strSplit[0]);	
				source = strSplit[0]+", ";
			}
			
			// Keeps only dialable characters and commas, e.g. a picked "010-1234(Home)" becomes
			// "010-1234, " above and then "010-1234," here, dropping the space; the returned
			// string replaces the inserted text.
			for(int i=start; i< source.length(); i++){
			if( "0123456789#*+-,".indexOf(source.charAt(i)) >= 0 ){
				strAvalible += source.charAt(i);
				}
			}
			Log.i(TAG, "strAvalible = "+strAvalible);
			return strAvalible;
		}
	};
	txtSmsNumFrom.setInputType(InputType.TYPE_CLASS_TEXT);
	txtSmsNumFrom.setTextColor(Color.RED);

	// Shows the phone keyboard, but the filters still decide which characters are kept.
	txtSmsNumTo.setInputType(InputType.TYPE_CLASS_PHONE);
	txtSmsNumTo.setFilters(mFilter);
	
	btnSendSMS.setOnClickListener(new Button.OnClickListener() {
		public void onClick(View view) {
			
		 	// Sending needs a SIP stack that is registered and a logged-in Receiver; each failing
		 	// check shows login_first and asks Receiver to start the register service.
		 	if(Receiver.getInstance().mSipStack != null){
		 		Receiver.getInstance();
		 		if(Receiver.mSipStack.isRegistered()){
		 			Receiver.getInstance();
		 			if(Receiver.m_bLogin){
		 				
		 				String strSmsNumFrom = txtSmsNumFrom.getText().toString().trim(); 
		 				if(txtSmsNumTo != null && txtSmsNumTo.getText().toString().trim().length() <= 0)
					 		return;
		 				
		 				// Counts commas to cap recipients, so ten or more commas, e.g. eleven
		 				// numbers, are rejected with sms_maximum.
		 				Pattern p = Pattern.compile(",");
						Matcher m = p.matcher(txtSmsNumTo.getText().toString().trim());
						int count = 0;
						for(int i = 0; m.find(i); i = m.end()) {
							count++;
						}

						if(count >= 10)
						{
							Receiver.getInstance().displayToast(R.string.sms_maximum, Toast.LENGTH_LONG);
							
							return;
						}
		 				
		 				boolean bExistTo = true;
						
						String message = txtMessage.getText().toString();
						
			            // HangulUtils.StringLength is checked against 100 here, a separate limit
			            // from the 80 used by the filter and the counter.
			            int nLength = HangulUtils.StringLength(message);
			            
			            if(nLength > 100 )
			            {
			            	Receiver.getInstance().displayToast(getBaseContext().getResources().getString(R.string.exceedmessagelimit)	, Toast.LENGTH_SHORT);
					 		
					 		return;
			            }
			            
					 	if(strSmsNumFrom.trim().length() != 0 && bExistTo){
					 		if(message.length() == 0){
					 			Receiver.getInstance().displayToast(getBaseContext().getResources().getString(R.string.please_enter_message)	, Toast.LENGTH_SHORT);
					 			return;
					 		}else{
					 			if(strSmsNumFrom.length() > 0 && bExistTo && message.length() > 0){
									ArrayList<String> arrTo = new ArrayList<String>(); 
									StringTokenizer st;
									// Splits on commas and stops at the first one-character token;
									// for "0101234, 0205678, " it keeps "0101234" and " 0205678",
									// whose space SetReplaceStartCallNumber strips, and the final
									// " " ends the loop.
									st = new StringTokenizer(txtSmsNumTo.getText().toString(), ","); 
									Log.v(TAG, "SMS3 ArrTo Data Count = "+ st.countTokens());
								 
										while(st.hasMoreTokens()) 
										{ 
										String strNextNumber = st.nextToken(); 
										
										if(strNextNumber == null || strNextNumber.length() == 1)
											break;
											
										strNextNumber = SetReplaceStartCallNumber(strNextNumber);	
											
										arrTo.add(strNextNumber); 
										
										Log.v(TAG, "SMS3 ArrTo Data 2 = " + strNextNumber);
										} 
									
									String[] strTo = new String[arrTo.size()];
									strTo = arrTo.toArray(strTo);
								
									// Reopening an outbox entry keeps its old row until a send
									// succeeds; sendSMS then replaces it with a fresh 812 row.
									sendSMS(strSmsNumFrom, strTo, message);
								}
							}
			
						}else{
							Receiver.getInstance().displayToast(getBaseContext().getResources().getString(R.string.please_enter_phonenumber)	, Toast.LENGTH_SHORT);
				 			return;
						}
		 			}else{
		 				Receiver.getInstance().displayToast(getString(R.string.login_first)	, Toast.LENGTH_SHORT);
				 		Receiver.getInstance().StateEvent(0, "startRegisterService");
		 			}
		 		}else{
		 			Receiver.getInstance().displayToast(getString(R.string.login_first)	, Toast.LENGTH_SHORT);
			 		Receiver.getInstance().StateEvent(0, "startRegisterService");
		 		}
		 	}else{
		 		Receiver.getInstance().displayToast(getString(R.string.login_first)	, Toast.LENGTH_SHORT);
		 		Receiver.getInstance().StateEvent(0, "startRegisterService");
		 	}
		}
		
	});
	
	// attaches the suggestion list while recipient numbers are typed
	txtSmsNumTo.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
					
			// Records a one-character deletion in Receiver for the repeat check below.
			if(before == 1)
			{
				Receiver.getInstance().m_nSmsbefore = before;
			}
		
			if(count == 0){
				
				return;
			}
				// When count and start both match the stored previous change the method returns in
				// every case; the else branch only refreshes m_nSmsbefore to this event's value
				// first.
				if(Receiver.getInstance().m_nSmsDigitCount == count)
				{
					if(Receiver.getInstance().m_nSmsstart == start)
					{
						if(Receiver.getInstance().m_nSmsbefore != 1)
						{
							return;
						}
						else
						{
							Receiver.getInstance().m_nSmsbefore = before;
							if(Receiver.getInstance().m_nSmsDigitCount == count){
								return;
							}
						}
					}
				}
			
			
			// Kept in Receiver so the values persist between events until sendSMS resets them.
			Receiver.getInstance().m_nSmsDigitCount = count;
			Receiver.getInstance().m_nSmsstart = start;
			
			// Threshold 1 shows suggestions after one typed character, and CommaTokenizer
			// completes each comma-separated part on its own.
			txtSmsNumTo.setThreshold(1);  
		    txtSmsNumTo.setAdapter(adapter);
		    txtSmsNumTo.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		    adapter.notifyDataSetChanged(); 
		    
		} 

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
		
	});
	
	txtMessage.addTextChangedListener(new TextWatcher() { 
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int nLength = 0;
			
			// Clamps the count to MAXMESSAGELEN, e.g. a length of 95 displays as "80" above "/80".
			if (m_strServerName == null && m_strServerName.length() <= 0){
				nLength = HangulUtils.StringLength(txtMessage.getText().toString()); 
					
	            if(nLength > MAXMESSAGELEN )
	            	nLength = MAXMESSAGELEN;
	            
	            txtMessageLength.setText(String.valueOf(nLength) + "\n/" + String.valueOf(MAXMESSAGELEN));		
			}
			else
			{
				nLength = HangulUtils.StringLength(txtMessage.getText().toString());
				
				if(nLength > MAXMESSAGELEN)
					nLength = MAXMESSAGELEN;
				
				txtMessageLength.setText(String.valueOf(nLength) + "\n/" + String.valueOf(MAXMESSAGELEN));
			}

			}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	});
	
	Log.v(TAG, "SMS1 6");
	
	// Must follow the setup above, since Inintialize appends text through these filtered views.
	Inintialize(getIntent());
	
	Log.v(TAG, "SMS1 7");
	
	// Set while this writer is open; cleared on back press or after a successful send.
	PageSMSBox.m_bShowWriter = true;
	
	// Rebuilds suggestions on MSG_RELOADLIST, on the thread that created this handler in onCreate.
	m_clsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				case MSG_RELOADLIST:
					Log.i(TAG, "SMS1 MSG_RELOADLIST");
					doReloadList();
					break;
				}
		
			}	
		};
	}

	/**
	 * Only logs, so a reused instance keeps its current fields and does not rerun Inintialize.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent: ");
	}	
	
	private void Inintialize(Intent intent){
		Log.d(TAG, "Inintialize: ");
		RemoveSmsTo(false); 
		txtSmsNumFrom.setText(null);
		AddSmsTo();		
		if(Receiver.getInstance().engine() != null){
			txtSmsNumFrom.append(Receiver.getInstance().engine().m_clsSetup.m_strSmsId);
		}
		// Missing extras default to 0, so a missing calltype never matches 812 and causes no
		// outbox delete in sendSMS.
		mRowId = intent.getLongExtra("rowid", 0);
		
		m_iCallType = intent.getIntExtra("calltype", 0);
		String strNumber = intent.getStringExtra("number");
		Log.v(TAG, "Inintialize Number = " + strNumber);
		if(strNumber != null){
			strNumber = SetReplaceStartCallNumber(strNumber);	
			Log.v(TAG, "Inintialize Number 2 = " + strNumber);
		}
		
		// With a preset recipient the focus goes to the body, otherwise to the recipient field.
		if( strNumber != null && strNumber.length() > 0){
			txtSmsNumTo.append(strNumber);
			txtMessage.requestFocus();
		}else{
			txtSmsNumTo.requestFocus();
		}
		
		if(intent.getStringExtra("contents") != null && intent.getStringExtra("contents").length() > 0)
			txtMessage.append(intent.getStringExtra("contents"));
	}	
	
	/**
	 * Rejects the whole send if any two recipients are equal, e.g. {"0101","0202","0101"} stops at
	 * i=0, k=2; otherwise one SendSms call carries every recipient, and a non-null key means
	 * success and tags each inserted row.
	 */
	private void sendSMS(String strFrom, String[] strTo, String message){
		Log.v(TAG, "SMS sendSMS");
		int iSmsId = 0;		// id of outgoing sms should set for receiver and delete
		
		if(Receiver.getInstance().engine() != null){
			
			for (int i = 0 ; i < strTo.length; i ++ )	// supported multi-send
			{
				
				Log.v(TAG, "SMS3 strTo = " + strTo[i]);
			
				for (int k = 0; k < strTo.length; k++)//duplicate_check
				{
					if ( i == k )
						continue;
					if ( strTo[i].equals(strTo[k]) ) 
					{    
					    Receiver.getInstance().displayToast(getString(R.string.duplicated_number), Toast.LENGTH_SHORT);
					    
					    return;
					}
					
				}//duplcate_check end_				
			}
			
			if(Receiver.getInstance().engine() != null){
				Log.v(TAG, "SMS sendSMS Start if (Receiver.getInstance().engine() != null)");
				// Sent under the SMS box lock too: Receiver.SentSms takes it to move the rows by
				// their key, so an answer that comes back at once waits for the rows below.
				synchronized (DatabaseManager.engine(null).mLockSMSBox) {
				String strKey = Receiver.getInstance().engine().m_clsSipStack.GetServiceManager().SendSms(iSmsId,strFrom, strTo, message); 
				if(strKey != null){
					Log.v(TAG, "SMS sendSMS if (strKey != null)");
					Log.v(TAG, "SMS sendSMS strTo = " + strTo);
					
					 // Re-entering a monitor the thread already holds is allowed in Java, so this
					 // inner block does not wait.
					 synchronized (DatabaseManager.engine(null).mLockSMSBox) {   
						
						 Receiver.getInstance().displayToast(getBaseContext().getResources().getString(R.string.sms_was_sent), Toast.LENGTH_SHORT);
						 
						 PageSMSBox.m_bShowWriter = false;	
						
						// All rows share one Date and strKey, so Receiver can find the whole batch
						// by its key.
						Date date = new Date();
						
						if(m_iCallType == 812){	// delete the outbox sms
							DatabaseManager.engine(null).deleteSMSBox(mRowId);
						}
												
						for (int i = 0 ; i < strTo.length; i ++){
							int iRow = (int)DatabaseManager.engine(null).insertSMSBox(strTo[i], "", date, message, 812, 0, strKey);	
							// Only the first row's id is kept; iSmsId was still 0 when it was
							// passed to SendSms.
							if(iSmsId == 0)
								iSmsId = iRow; // only first one
						}
					}
					
					// The activity closes only on success; on failure the typed text stays for
					// another try.
					finish();
				}else{
					Receiver.getInstance().displayToast(getString(R.string.sms_failedtosend), Toast.LENGTH_SHORT);
				}
				}
				// Clearing the watcher's stored state lets the next recipient input attach
				// suggestions again, after success or failure alike.
				Receiver.getInstance().m_nSmsDigitCount = 0;
				Receiver.getInstance().m_nSmsbefore = 0;
				Receiver.getInstance().m_nSmsstart = 0;
				
				Log.v(TAG, "SMS sendSMS End");
			}
		}
	}
	
	private void AddSmsTo(){
		Log.d(TAG, "AddSmsTo: ");
	}
	
	private void RemoveSmsTo(boolean bCheckLength){
		Log.d(TAG, "RemoveSmsTo: " + bCheckLength);
		if(txtSmsNumTo != null){
			 txtSmsNumTo.getText().toString().length();
		}
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume: ");
		
		Receiver.getInstance().ResumeCheck();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "onDestroy: ");
	}

	public void onBackPressed()
	{
		Log.d(TAG, "onBackPressed: ");
		
		PageSMSBox.m_bShowWriter = false;
		super.onBackPressed();
	 }
	

	
        	/**
        	 * Reads up to 256 contacts from fetchAllContacts and appends each of number1 to
        	 * number4 longer than two characters to strListNumber, the first as "number(name)" so
        	 * the recipient filter can cut the name off; an exception is logged and leaves the
        	 * list partly filled.
        	 */
        	private synchronized void doReloadList()
        	{  	    
        	// Clears PhoneanDbAdapter's changed flag because the contacts are reread here.
        	PhoneanDbAdapter.m_bChangedCallLog1 = false;	

            txtSmsNumTo.setAdapter(null);

    	    Log.v(TAG, "SMS3 doReloadList 1");

            try {
        	    Log.v(TAG, "SMS3 doReloadList 2");
                m_iListCount = 0;
                
                String strDigits = txtSmsNumTo.getText().toString();
                C = DatabaseManager.engine(this).fetchAllContacts();
                
                if(C == null)
                {
            	    Log.v(TAG, "SMS3 doReloadList 3");
            	    return;
                }
                
                Log.v(TAG, "SMS3 doReloadList 4 = " + strDigits);              
        		
        		startManagingCursor(C);
        		
        		int colRowId 		= C.getColumnIndex("_id");
        		int colDisplayName 	= C.getColumnIndex("account_name");
        		int colNumber1 		= C.getColumnIndex("number1");
        		int colNumber2 		= C.getColumnIndex("number2");
        		int colNumber3 		= C.getColumnIndex("number3");
        		int colNumber4 		= C.getColumnIndex("number4");
        		
        		if(C.moveToFirst())
        		{
        			do{
        	    		String[] strNumber = new String[4];
        	    		String strDisplayName;
        	    		C.getLong(colRowId);
        	    		strDisplayName = C.getString(colDisplayName);
        	    		Log.v(TAG, "SMS3 doReloadList 5 = " + strDisplayName);
        	    		Log.v(TAG, "SMS3 doReloadList 6 = " + colNumber1);
        	    		strNumber[0] = C.getString(colNumber1);
        	    		strNumber[1] = C.getString(colNumber2);
        	    		strNumber[2] = C.getString(colNumber3);
        	    		strNumber[3] = C.getString(colNumber4);
        				
        				
        				if (strNumber[0].length() > 2)
        				{
        					strListNumber.add(strNumber[0] + "(" + strDisplayName + ")");
        				}
        				
        				if (strNumber[1].length() > 2)
        				{
        					strListNumber.add(strNumber[1]);
        				}
        				
        				if (strNumber[2].length() > 2)
        				{
        					strListNumber.add(strNumber[2]);
        				}
        				
        				if (strNumber[3].length() > 2)
        				{
        					strListNumber.add(strNumber[3]);
        				}
        				m_iListCount++;
        			}while(C.moveToNext() && m_iListCount < 256);
        		}
        		
        		// Stops managing and closes the cursor once read, so the activity no longer tracks
        		// it.
        		if(C != null){
        			stopManagingCursor(C);
        			C.close();
        			C = null;	
        		}
               
            } catch (Exception e) {
                Log.e(TAG, "doReloadList() e=" + e.toString());
            } finally {
                Log.v(TAG, "<-- doReloadList()");
            }
        	
        	Log.e(TAG, "Address1 m_iListCount() e=" + m_iListCount);
        }
        
    /**
     * Strips spaces, parentheses and hyphens, e.g. "(02) 123-4567" becomes "021234567", while
     * characters such as + or # are kept.
     */
    public String SetReplaceStartCallNumber(String strCallee){
    	String strNumber = strCallee;
    	Log.v(TAG, "StartCall onItemClick 1 = " + strNumber);
    	strNumber = strNumber.replaceAll(" ","").replaceAll("\\(","").replaceAll("\\)","").replaceAll("-","").replaceAll("", "");
    	Log.v(TAG, "StartCall onItemClick 2 = "+strNumber);
    	return strNumber;
    }
}
