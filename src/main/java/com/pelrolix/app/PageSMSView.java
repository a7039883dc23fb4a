/*
 * Shows one stored SMS, picked by a row id passed in the launching intent, and offers call, reply
 * or forward, delete and contact actions on it. onCreate wires the buttons and reads the row id,
 * and onNewIntent only replaces that id. onResume calls reloadView, which loads the row and fills
 * the views and the fields mNumber, mMessage, m_iCallType and m_clsPhoneType that the button and
 * menu handlers read later. Call, reply and forward first check the SIP registration and login
 * state held by Receiver; if either is missing they show a hint and ask Receiver to start
 * registration. Deletion goes through a confirmation dialog and returns a "delete" result to the
 * caller before finishing.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.AppUtils;
import com.pelrolix.common.CallType;
import com.pelrolix.common.PhoneType;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

public class PageSMSView extends Activity {
	
	private final String TAG = "SMSView";

	/**
	 * Row id of the shown message, used for every fetch, update and delete; it is 0 when the
	 * intent carries no "rowid" extra.
	 */
	private long mRowId;
	/**
	 * Filled by reloadView from the "number" column and stays null until a row has been loaded.
	 */
	private String mNumber = null;
	/**
	 * Assigned only for rows whose type is not 814, so replying to an incoming message sends a
	 * null "contents" unless an earlier load set it.
	 */
	private String mMessage = null;
	private int m_iCallType;
	/**
	 * Contact matched to mNumber in reloadView; null sends the view/add-contact menu item to the
	 * adder page instead of the contact page.
	 */
	PhoneType m_clsPhoneType = null;
	/**
	 * Assigned in reloadView; the forward menu item reads its text, so it needs onResume to have
	 * run first.
	 */
	TextView m_tvMessage = null;
	private int nSelecteditemNum = 0;
	private boolean result = true;
	
	/**
	 * Ids are offset from Menu.FIRST so that each menu action has its own value: Menu.FIRST + 1 to
	 * + 3.
	 */
	public static final int MENU_FORWARD_ID = Menu.FIRST + 1;
	public static final int MENU_VIEWADDCONTACT_ID = Menu.FIRST + 2;
	public static final int MENU_DELETE_ID = Menu.FIRST + 3;
	public String strSrcNum = new String();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.sms_view);
        
        Button btnCall = (Button)findViewById(R.id.btnCall);
        Button btnReply = (Button)findViewById(R.id.btnReply);
        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        
        //get rowid from parent activity
       	mRowId = getIntent().getLongExtra("rowid", 0L);
        
        //Add Call button click event handler
        btnCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Not logged in: show a hint and start registration, then still offer the call options
        		if (Receiver.mSipStack == null || Receiver.mSipStack.isRegistered() == false || Receiver.m_bLogin == false) {
        			Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
        			Receiver.getInstance().StateEvent(0, "startRegisterService");
        		} 
        		// Runs whether or not the login check passed, so the call options are still
        		// offered while registration starts.
        		dialogSelectOption(mNumber);
            }
        });
        
        //Add Reply button click event handler
        btnReply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Reply opens only when the stack exists, is registered and login is set;
        		// otherwise it shows the same hint and registration request as the call button.
        		if (Receiver.mSipStack == null || Receiver.mSipStack.isRegistered() == false || Receiver.m_bLogin == false) {
        			Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
        			Receiver.getInstance().StateEvent(0, "startRegisterService");
        		} else
        	    {
            	// Passes the number, message, row id and type loaded by reloadView as extras.
            	Intent i = new Intent(PageSMSView.this, PageSMSWrite.class);
            	Bundle bundle = new Bundle();
            	bundle.putString("number", mNumber);
            	bundle.putString("contents", mMessage);
            	bundle.putLong("rowid", mRowId);
            	bundle.putInt("calltype", m_iCallType);
            	i.putExtras(bundle);
            	startActivity(i);
        	    }
            }
        });
        
        //Add Delete button click event handler
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	deleteConfirm();
            }
        });

		DatabaseManager.engine(null);
		// Resets the shared static flag m_bDeletedSMSBox to false each time this activity is
		// created.
		PhoneanDbAdapter.m_bDeletedSMSBox = false;
    }
        
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");
        
        //get rowid from previous activity
    	mRowId = intent.getLongExtra("rowid", 0L);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
	    // Only forward and view/add contact are added here; delete is reached through its button.
	    menu.add(0, MENU_FORWARD_ID, 0, R.string.btnForward)
	    .setIcon(R.drawable.sms_forward);
	    
	    menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact)
	    .setIcon(android.R.drawable.ic_menu_info_details);
	    
	    return true;
	}    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        // applyMenuChoice returns false in every case, so the returned value always comes from
        // super.onContextItemSelected.
        return ( applyMenuChoice(item) || super.onContextItemSelected(item) );
	}
	
    private boolean applyMenuChoice(MenuItem item) {
        Log.d(TAG, "applyMenuChoice: " + item.getItemId());
    	switch (item.getItemId()) {
        case MENU_FORWARD_ID:
    		if (Receiver.mSipStack == null || Receiver.mSipStack.isRegistered() == false || Receiver.m_bLogin == false) {
    			Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
    			Receiver.getInstance().StateEvent(0, "startRegisterService");
    		} else
    	    {

        	// Forwarding carries only the text on screen, with no number or row id.
        	Intent i = new Intent(this, PageSMSWrite.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("contents", m_tvMessage.getText().toString());
        	i.putExtras(bundle);
        	startActivity(i);
    	    }
        	break;
        	
        case MENU_VIEWADDCONTACT_ID:

        	// A known contact opens its page by the contact's row id; an unknown number opens the
        	// adder with the number filled in.
        	if (m_clsPhoneType != null) {
            	Intent i = new Intent(this, PageContactsView.class);
            	Bundle bundle = new Bundle();
            	bundle.putLong("rowid", m_clsPhoneType.getRowId());
            	i.putExtras(bundle);
            	startActivity(i);
        	} else {
        		Intent i = new Intent(this, PageContactAdder.class);
        		Bundle bundle = new Bundle();
        		bundle.putString("number",mNumber);
        		i.putExtras(bundle);
        		startActivity(i);
        	}
        	break;
            
        case MENU_DELETE_ID:
        	deleteConfirm();
        	break;
        }
        return false;
    }
    
    /**
     * The dialog can't be dismissed by back, so one of its two buttons must be chosen; only OK
     * deletes and closes the page.
     */
    private void deleteConfirm() {
        Log.d(TAG, "deleteConfirm: ");
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.message_confirmdeletesms)
    	       .setCancelable(false)
    	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
              	// The row is deleted before the result is set and the activity finishes.
              	DatabaseManager.engine(null).deleteSMSBox(mRowId);

              	//send data to the parent view
              	Intent intent = new Intent();
              	Bundle extras = new Bundle();
              	extras.putString("data", "delete");
              	intent.putExtras(extras);
              	setResult(RESULT_OK, intent);
              	finish();    		    			
    	           }
    	       })
    	       .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       })
    	        .setTitle(android.R.string.dialog_alert_title);
    	AlertDialog alert = builder.create();
    	alert.show();    	
    }
    
    //This function is used for refreshing view
    private void reloadView() {
        Log.d(TAG, "reloadView: ");

    	ImageView ivType = (ImageView)findViewById(R.id.smsTypeImg);
    	TextView tvName = (TextView)findViewById(R.id.name);
    	TextView tvNumber = (TextView)findViewById(R.id.number);
    	TextView tvDate = (TextView)findViewById(R.id.date);
    	// Kept in a field because the forward menu item reads the displayed text later.
    	m_tvMessage = (TextView)findViewById(R.id.smsMessage);
        Button btnReply = (Button)findViewById(R.id.btnReply);
    	
		new CallType(this);
		    	
    	//load message from db
    	Cursor C = DatabaseManager.engine(null).fetchSMSBox(mRowId);
		// The cursor is read at its current position without moving it; an empty cursor counts as
		// after last.
		if( C !=null && !C.isAfterLast() ) {
    		int colNumber = C.getColumnIndex("number");
    		int colDate = C.getColumnIndex("date");
    		int colMessage = C.getColumnIndex("message");
    		int colType = C.getColumnIndex("type");
    		int colNew = C.getColumnIndex("new");
    		    		
    		mNumber = C.getString(colNumber);
    		tvNumber.setText(mNumber);
    		tvDate.setText(AppUtils.DateToString(C.getLong(colDate)));
    		m_tvMessage.setText(C.getString(colMessage));
    		m_iCallType = C.getInt(colType);
    		int iNew = C.getInt(colNew);
    		CallType callTypeIcon = new CallType(this);
    					        		        		
    		// 814: incoming SMS; 820: icon for an already read message
    		if ( m_iCallType == 814 ) {
		        // A new message gets the icon for its own type and a read one gets icon 820; for
		        // example iNew 0 leads to GetResource(820).
		        ivType.setImageResource(callTypeIcon.GetResource(( iNew == 1 )?m_iCallType:820));
    			btnReply.setText(R.string.btnReply);
    			
    			// The read flag is cleared after the icon is chosen, so the first view shows the
    			// new-message icon and later reloads show the read icon.
    			if (iNew == 1) {
    				//set this message read
                	DatabaseManager.engine(null).updateSMSBox(mRowId, m_iCallType, 0);
    			}    			
    		} else {
		        // Other types show their own icon, relabel the reply button as forward, and keep
		        // the text in mMessage for the reply bundle.
		        ivType.setImageResource(callTypeIcon.GetResource(m_iCallType));
		        btnReply.setText(R.string.btnForward2);
		        
		        mMessage = C.getString(colMessage);
    		}
		}
		// Closed whether or not a row was read.
		if (C != null) C.close();
		
		//Refresh name from db
        m_clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(mNumber);
        if ( m_clsPhoneType != null ) {
        	tvName.setText(m_clsPhoneType.getName());
        	tvName.setVisibility(View.VISIBLE);
        } else {        	
        	tvName.setText("");
        	tvName.setVisibility(View.GONE);
        }
    }
    
    //This function is used for processing dialog select options
 	public boolean dialogSelectOption(String Number)
 	{
         Log.d(TAG, "dialogSelectOption: "+Number);
  	  	// Marks the next call as locally started before the options dialog opens; the dialog's
  	  	// return value is stored in result and returned.
  	  	Receiver.getInstance().m_bLocalOutgoing = true;
  		DialogSelectOptions DlgSO = new DialogSelectOptions();
  		result = DlgSO.dialogSelectOptions(Number,this);

  		return result;
 	}
 	
    public void onResume() {
    	super.onResume();
        Log.d(TAG, "onResume: ");
    	// Runs each time the page returns to the front, so the record is read again after replies,
    	// contact edits or a new row id.
    	reloadView();
    	Receiver.getInstance().ResumeCheck();
     }
    
}
