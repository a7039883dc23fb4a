/*
 * Runs a phone dialer screen: a keypad types into a digits field, and a list below shows recent
 * calls or, once digits are typed, call-log rows and contacts whose numbers match. Each text
 * change restarts a 500 ms MSG_RELOADLIST timer on m_clsHandler; when it fires, reloadList starts
 * a background thread that rebuilds mCallsLList from database cursors and then posts
 * MSG_HIDEPROGRESS and MSG_REFRESHLIST so the UI thread hands the new list to the adapter. The
 * static flags bReloadList and bReloadListAddr, together with PhoneanDbAdapter.m_bChangedCallLog1,
 * decide whether a reload starts, repeats or also scans contacts. Calling, messaging, registration
 * and the status hint all go through the Receiver singleton.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.app.settings.PageAdminSettings;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.common.BulletedCallsListAdapter;
import com.pelrolix.common.CallsListItem;
import com.pelrolix.common.DialerStateEvent;
import com.pelrolix.common.HangulUtils;
import com.pelrolix.common.PhoneType;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself with Receiver as the DialerStateEvent target in onCreate and clears that in
 * onDestroy, so state strings reach setStateEvent only while an instance is alive.
 */
public class PageDialer extends Activity implements View.OnClickListener, DialerStateEvent {
    
	private static final String TAG = "PageDialer";
	
	/**
	 * Button view id to the character it stands for. The key set is also the list of buttons that
	 * get this activity as click listener in initDialScreen, which is why the delete, call and
	 * keypad buttons are in it; onClick passes only the twelve dial keys to playTone. Static, and
	 * refilled by each initDialScreen; put replaces equal keys, so repeated fills add no entries.
	 */
	private static final HashMap<Integer, Character> mDialMap = new HashMap<Integer, Character>();
	/**
	 * Button view id to the KeyEvent code that keyPressed replays into the digits field.
	 */
	private static final HashMap<Integer, Integer> mKeyCodeMap = new HashMap<Integer, Integer>();
	/**
	 * Dial character to its ToneGenerator DTMF constant; '#' maps to TONE_DTMF_P and '*' to
	 * TONE_DTMF_S.
	 */
	private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();
	

	public final static int MENU_TITLE_ID = 0;
    /**
     * Context-menu item ids matched in applyMenuChoice; they differ from the option-menu ids 2, 3,
     * 4 and 6 used in onCreateOptionsMenu.
     */
    public final static int MENU_CALL_ID = 12;
    public final static int MENU_WIRTESMS_ID = 13;
    public final static int MENU_VIEWADDCONTACT_ID = 14;
	public final static int MENU_DELETE_ID = 15;
	public final static int MENU_DELETEALL_ID = 16;

    CallService callservice;
    protected String strNumber;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // First hint value; later in onCreate it is replaced by Receiver's m_strNotifyText, and
        // setStateEvent replaces it again.
        m_strHint = Receiver.getInstance().getState(this, 0);

        // Density 120 and below, and 121 to 160, both load pagedialer2; anything above 160 loads
        // pagedialer. For example, a 240 dpi screen takes the last branch. CheckOrientationHeight
        // uses the same three bands.
        int densityDpi = metrics.densityDpi;
        Log.v(TAG, "densityDpi1 = " + densityDpi);
        // Pick the layout by screen density
        if (densityDpi <= 120) {
            // QVGA
            setContentView(R.layout.pagedialer2);
            Log.v(TAG, "densityDpi1 QVGA = " + densityDpi);
        } else if (densityDpi > 120 && densityDpi <= 160) {
            // HVGA
            setContentView(R.layout.pagedialer2);
            Log.v(TAG, "densityDpi1 HVGA = " + densityDpi);
        } else {
            // WVGA and above
            setContentView(R.layout.pagedialer);
            Log.v(TAG, "densityDpi1 WVGA over = " + densityDpi);
        }

        // The digits field must be found before initDialScreen runs, because that method sets its
        // input type. initDialScreen also finds mListView and mTvState, which the listener setup
        // below needs.
        mEditTextDigits = (EditText) findViewById(R.id.dial_edittext);
        initDialScreen();
		
		m_btnDelete = (Button) findViewById(R.id.dialdel_button);	
		
		mProgressBar = (ProgressBar) findViewById(R.id.progcircle);
		mllProgcircle = (LinearLayout) findViewById(R.id.llProgcircle);
		
		mBtnDialer = findViewById(R.id.dialsipcall_button);
		m_btnKeypad = (Button) findViewById(R.id.dialkeypad_button);
	    // Only the 0 key gets the long-click listener; a long press there appends "+".
	    findViewById(R.id.dial0_button).setOnLongClickListener(mLongClickListener);
		
		// The adapter is built here, but it is attached to the list only when MSG_REFRESHLIST
		// runs.
		itla = new BulletedCallsListAdapter(this, R.layout.calls_item_dialer);
		
		// Tapping a row replaces the digits with that row's number. setText(null) followed by
		// append leaves the cursor at the end, and the change fires the text watcher, which
		// schedules a reload filtered by that number.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallsListItem cci = mCallsLList.get(position);
				Log.v(TAG, "getDisplayName 1 " + cci.getType());
				Log.v(TAG, "getDisplayName 1 " + cci.getAddressType());
				mEditTextDigits.setText(null);
				mEditTextDigits.append(cci.getNumber());
			}
		});		

		// Builds the header from a PhoneType lookup. Address type 0 searches by number only, and
		// type 1 also passes the row id. For any other type the freshly built PhoneType is kept.
		// When a PhoneType is found, the header is its name followed by the number in parentheses.
		// Otherwise it is the number followed by the display name, and the parentheses are dropped
		// when that name is empty.
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
    		@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) {
    			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    			CallsListItem cci = mCallsLList.get(info.position);
    			
				PhoneType clsPhoneType = new PhoneType();
				if(cci.getAddressType()==0){
					if (DatabaseManager.engine(null) != null) {
						clsPhoneType= DatabaseManager.engine(null).getContactsPhoneType(cci.getNumber());
					}
				}else if(cci.getAddressType()==1){
					clsPhoneType= DatabaseManager.engine(null).getAddressBookContactsPhoneType(cci.getNumber(), cci.getRowId());
				}
				
				String no, nl;
				if(clsPhoneType != null){
					no = clsPhoneType.getName();
					nl = cci.getNumber();
				}else{
					no = cci.getNumber();
					nl = cci.getDisplayName();
				}
				
				// When the header text equals this fixed string, a toast is shown instead and no
				// menu items are added.
				if (no.equals("\ufffd??\ufffd?? ???")){
					Log.v(TAG,"Address setOnCreateContextMenuListener 2");
					Receiver.getInstance().displayToast(getString(R.string.message_Phone_Not_Info),1);
				} else{
					if (nl != null && nl.length()>0) {
						no += "("+nl+")";
					}
					// The header title is set only on SDK level 23 and below; on newer levels the
					// menu opens without it.
					if(Build.VERSION.SDK_INT <= 23){
						menu.setHeaderTitle(no);
					}
					menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
					menu.add(0, MENU_WIRTESMS_ID, 0, R.string.writemsg);
					menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
					menu.add(0, MENU_DELETE_ID, 0, R.string.btnDelete);
					menu.add(0, MENU_DELETEALL_ID, 0, R.string.btnDeleteAll);

				}
    		}
    	});
		
		mEditTextDigits.addTextChangedListener(new TextWatcher() {
			   public void afterTextChanged(Editable s) {
			   }
			   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			   }
			   public void onTextChanged(CharSequence s, int start, int before, int count) {
			    Log.i(TAG,"nordwind onTextChanged 1\n"+"String = "+s+", start = "+start+", before = "+before+", count = "+count);
		    	  
			    Log.i(TAG,"20141121 onTextChanged " + Receiver.getInstance().getState(0));
			    // Length drives the text size. Empty restores the hint at size 18, exactly 35
			    // characters leaves the size alone, and any other length uses 35. For example,
			    // typing "5" gives length 1, so the size becomes 35.
			    m_iDigitsLength = s.length();

 				if(mEditTextDigits == null) {
					mEditTextDigits.setHint(m_strHint);
				} else {
				    if(m_iDigitsLength == 0){
	 				    mEditTextDigits.setHint(m_strHint);
	 				    mEditTextDigits.setTextSize(18);
 				    }else if(m_iDigitsLength == 35){
 				    	
				    }else{
		 				mEditTextDigits.setTextSize(35);
 				    }
				    
				    // Marks that the digits changed, so the next reload also scans contacts.
				    // Removing the pending message before reposting it debounces typing: two keys
				    // pressed 300 ms apart produce a single reload, 500 ms after the second key.
				    bReloadListAddr = true;
				    m_clsHandler.removeMessages(MSG_RELOADLIST);
					m_clsHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 500);
				}
			   }
	   });
		
		// Starts at the small size with Receiver's notify text as the hint; the same text becomes
		// m_strHint, which the watcher restores whenever the field empties.
		mEditTextDigits.setTextSize(18);
		mEditTextDigits.setHint(Receiver.getInstance().m_strNotifyText);
		Log.i(TAG,"20141121 onCreate() " + Receiver.getInstance().m_strNotifyText);
		m_strHint = Receiver.getInstance().m_strNotifyText;
		
	    // The status bar opens Receiver's state list when tapped, but it is hidden right after.
	    mTvState.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Receiver.getInstance().showListState(PageDialer.this);
	        }
	    });		 	    
	    mTvState.setVisibility(View.GONE);
	    
	      // A long press on delete clears every digit at once after a 20 ms vibration, and it
	      // consumes the event so the single-character delete in onClick does not also run.
	      m_btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
	          public boolean onLongClick(View v) {
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
						.vibrate(20L);
	      		  mEditTextDigits.setText("");
	      		  return true;
	          }
	      });
		    
      	    IntentFilter m_intentFilter = new IntentFilter();
      	    m_intentFilter.addAction("android.intent.action.PHONE_STATE");
      	    // From here on, Receiver can push state text through setStateEvent.
      	    Receiver.getInstance().defineDialerStateEvent(this);
      	        	      
	    // Created on the UI thread, so every case below runs there. The reload thread reaches it
	    // only through sendMessage, which skips posting while the handler is still null.
	    m_clsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "handleMessage: "+msg.what);
				switch (msg.what) {
					// Binds the current mCallsLList to the adapter and re-enables the list that
					// MSG_RELOADLIST disabled. If binding throws, the list is emptied and shown
					// empty between a progress show and hide. Either way it sets
					// m_bChangedCallLog1, so the next reloadList or onResume performs a full
					// reload.
					case MSG_REFRESHLIST:
					{
						Log.v(TAG, "--> MSG_REFRESHLIST");
						try {
							itla.setListItems(mCallsLList);
							itla.notifyDataSetChanged();
							mListView.setAdapter(itla);
							mListView.setEnabled(true);
							((BulletedCallsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
						} catch (Exception e) {
							Log.e(TAG, "handleMessage(1) MSG_REFRESHLIST e="+e.toString());
							PageDialer.this.sendMessage(MSG_SHOWPROGRESS, 0, 0);
							mCallsLList.clear();
							mListView.setAdapter(null);
							itla.setListItems(mCallsLList);
							itla.notifyDataSetChanged();
							mListView.setAdapter(itla);
							((BulletedCallsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
							PageDialer.this.sendMessage(MSG_HIDEPROGRESS, 0, 0);
						}
						PhoneanDbAdapter.m_bChangedCallLog1 = true;
					
					break;
					}
					// Hides the list behind the spinner and opens one progress dialog on the
					// parent activity. The dialog is created only if the activity is not finishing
					// and PhoneanApp.mProgressDialog is still null, so repeated messages do not
					// stack dialogs.
					case MSG_SHOWPROGRESS:
						if (mListView.getAdapter() != null) {
							((BulletedCallsListAdapter) mListView.getAdapter()).notifyDataSetChanged();
						}
			            mListView.setVisibility(View.INVISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						mllProgcircle.setVisibility(View.VISIBLE);
		        		if(!isFinishing() && PhoneanApp.mProgressDialog == null){
		        			PhoneanApp.mProgressDialog = ProgressDialog.show(PageDialer.this.getParent(), "", getString(R.string.waitforfewseconds), false, false);	        			
		        		}				
						break;
					// Undoes MSG_SHOWPROGRESS and sets the shared dialog reference back to null,
					// so a later show can create a new one.
					case MSG_HIDEPROGRESS:
						if ( mListView.getAdapter() != null) {
							((BulletedCallsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
						}
			            mListView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.INVISIBLE);
						mllProgcircle.setVisibility(View.INVISIBLE);
        				if (PhoneanApp.mProgressDialog != null) {
        					PhoneanApp.mProgressDialog.dismiss();
        					PhoneanApp.mProgressDialog = null;
        				}				
				        break;
				
					// The list stays disabled while the reload thread rebuilds mCallsLList;
					// MSG_REFRESHLIST enables it again.
					case MSG_RELOADLIST:
						mListView.setEnabled(false);
						reloadList();
				        break;	
					// Applies the hint that setStateEvent stored and clears the digits; the clear
					// passes through the text watcher, which schedules a reload.
					case MSG_SETHINT:
					{	    
						Log.v(TAG, "--> MSG_SETHINT");
						if( mEditTextDigits != null){
							Log.v(TAG, "--> MSG_SETHINT if (mEditTextDigits != null) = "+String.valueOf(mEditTextDigits));
							mEditTextDigits.setHint(m_strHint);
							mEditTextDigits.setText(null);
						}
					break;
					}
					// Reads the current display orientation and the dialer layout height;
					// CheckOrientationHeight acts only when either has changed since the last
					// call.
					case MSG_REPOSITIONDIALER:
		            {
		               int iOri, iHeight;
		               iOri = getWindowManager().getDefaultDisplay().getOrientation();
		               iHeight = mDialerLayout.getHeight();
		               CheckOrientationHeight(iOri,iHeight);
		               break;
		            }		 
					// Drops any other queued enable messages, so the button is enabled once even
					// when several delays were posted.
					case MSG_ENABLESIPCALLBUTTON:
					{
						removeMessages(MSG_ENABLESIPCALLBUTTON);
						mBtnDialer.setEnabled(true);
						break;
					}
					
				}
			}
		};

		// Every scroll callback reposts the reposition check with a 1 ms delay, so a burst of
		// callbacks collapses into one check.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
				m_clsHandler.removeMessages(MSG_REPOSITIONDIALER);
				m_clsHandler.sendEmptyMessageDelayed(MSG_REPOSITIONDIALER, 1);
			}
		   
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
		// Forces the first onResume to do a full reload instead of only refreshing the adapter.
		PhoneanDbAdapter.m_bChangedCallLog1 = true;

		Log.i(TAG,"Option = Start");
        Intent i = getIntent();
        Uri uri = i.getData();
        String Number = null;        
            
        // A launch URI with this scheme is forwarded to PhoneanApp. finish() only marks this
        // activity for closing, so the rest of the block still runs. substring(6) drops the
        // five-letter scheme and its colon, and the hyphens are removed. For example, a data
        // string made of that scheme, a colon and "12-34" yields the extra "1234".
        if (uri != null && uri.getScheme().equals("ipecs")) {
            finish();
            // access to IPECS
            Number = uri.toString().substring(6).replaceAll("-", "");
                
            i = new Intent(this, PhoneanApp.class);
            i.putExtra("ipecs", Number);
            startActivity(i);
            Log.i(TAG,"intent.getScheme() = "+uri.getScheme());
            Log.i(TAG,"" + Number);
        } 
	}
	
	/**
	 * Counts characters below code 256 as 1 and all others as 2. For example, "a" followed by one
	 * Hangul syllable gives 1 + 2 = 3.
	 */
	private int StringLength(String strArg) {
		Log.d(TAG, "StringLength: "+strArg);
	       int len=strArg.length();
	       int cnt=0;
	       for(int i=0;i<len; i++){
	          if( (int)strArg.charAt(i) < 256 ) {
	             cnt++;
	          }else{
	             cnt= cnt+2;
	          }
	       }
	       return cnt;
	}

    /**
     * Unregisters from Receiver so no state event reaches a destroyed screen, and sets the changed
     * flag so the next instance reloads from scratch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        Receiver.getInstance().defineDialerStateEvent(null);
        
        PhoneanDbAdapter.m_bChangedCallLog1 = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		Log.v(TAG, "onCreateOptionsMenu: ");
       
        // Only About carries an intent, which opens PageAbout directly; Exit, Register and Setting
        // are added with icons only.
        menu.add(0, 2, 0, R.string.menuAbout).setIcon(
                R.drawable.ic_menu_info_details).setIntent(
                new Intent(this, PageAbout.class));
        
        menu.add(0, 3, 0, R.string.menuExit).setIcon(
                R.drawable.ic_menu_close_clear_cancel);
        
        menu.add(0, 4, 0, R.string.menuRegister).setIcon(
                R.drawable.ic_menu_register);
		
		menu.add(0, 6, 0, R.string.menuSetting).setIcon(
				R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Log.d(TAG, "onContextItemSelected: "+item.getItemId());
        // applyMenuChoice returns false on every path, so super.onContextItemSelected is always
        // asked as well.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    /**
     * Resolves the long-pressed row by the position stored in the menu info. If the list was
     * rebuilt shorter since the menu opened, the lookup throws, a toast is shown and nothing else
     * happens. strRowid comes from the intent that launched this activity and is only forwarded to
     * PageContactsView.
     */
    private boolean applyMenuChoice(MenuItem item) {
    	Log.d(TAG, "applyMenuChoice: "+item.getItemId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CallsListItem cci;
        try {
        	cci = mCallsLList.get(info.position);			
        } catch (IndexOutOfBoundsException e) {
        	Receiver.getInstance().displayToast(R.string.CallLogListup, 1);
        	return false;
        }        
    	String number = cci.getNumber();
    	long rowid = cci.getRowId();
    	String strRowid = this.getIntent().getStringExtra("strRowid");

    	switch (item.getItemId()) {
    	case MENU_CALL_ID:
        	// When not registered or not logged in, this toasts and asks Receiver to start
        	// registration, yet still goes on to the call dialog.
        	if((Receiver.getInstance().mSipStack==null|| !Receiver.getInstance().mSipStack.isRegistered()|| !Receiver.m_bLogin)){ 
        		Receiver.getInstance().displayToast(getString(R.string.login_first),0);
        		Receiver.getInstance().StateEvent(0, "startRegisterService");
        	}
    		dialogSelectOption(number);
         	
    		break;
    	case MENU_WIRTESMS_ID:
    		// Messaging requires registration. The number is passed to PageSMSWrite with hyphens
    		// removed, so "010-1234" arrives as "0101234".
    		if(Receiver.getInstance().mSipStack==null
    				|| !Receiver.getInstance().mSipStack.isRegistered()
    				|| !Receiver.m_bLogin){
   		       Receiver.getInstance().displayToast(getString(R.string.login_first),0);
		       Receiver.getInstance().StateEvent(0, "startRegisterService");    		
			}else{
		        Intent	mIntent = new Intent(this, PageSMSWrite.class);
		        if (number!=null) {
		        	number = number.replace("-","");
		        }
		        mIntent.putExtra("number",number);
		        startActivity(mIntent);
        	}
    		break;
 		case MENU_VIEWADDCONTACT_ID:
    		// The plain contacts lookup is tried first and the address-book lookup second.
    		// nAddressBookType becomes 1 only when the second lookup succeeds. A match opens
    		// PageContactsView; no match opens PageContactAdder with the number.
    		int nAddressBookType = 0;
			PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(cci.getNumber());    		
			if (clsPhoneType==null) {
				clsPhoneType = DatabaseManager.engine(null).getAddressBookContactsPhoneType(cci.getNumber(), cci.getRowId());
				if (clsPhoneType != null) {
					nAddressBookType = 1;
				}
			}
			Intent intent = null;
	       	if (clsPhoneType != null) {
				intent = new Intent(this, PageContactsView.class);
				intent.putExtra("rowid", clsPhoneType.getRowId());
				intent.putExtra("mbAddressBookType", nAddressBookType);
				intent.putExtra("strRowid", strRowid);
				intent.putExtra("number", number);
				startActivity(intent);
			} else {
	       		intent = new Intent(this, PageContactAdder.class);
	       		intent.putExtra("number", cci.getNumber());
	       		startActivity(intent);
	       	} 			
    		break;    		    		
    	case MENU_DELETE_ID:
            // Deletes the single call-log row by its row id and cancels notification 2004 before
            // reloading.
            DatabaseManager.engine(null).deleteCalls(rowid );
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(2004);		     	     
            reloadList();
            break;
            
    	case MENU_DELETEALL_ID:        
            // Deletes every call only after the user confirms with OK. The dialog cannot be
            // dismissed with back; choosing No just closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		     builder.setMessage(R.string.message_confirmdeleteall)
	           .setCancelable(false)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	         		DatabaseManager.engine(null).deleteAllCalls();
	        		reloadList();	            	 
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

		     break;   		
    	}
    	return false;
    }

    /**
     * Enables the call button immediately and cancels any delayed enable that is still queued.
     */
    public void EnableSipCallButton() {
		Log.d(TAG, "EnableSipCallButton: ");		
		m_clsHandler.removeMessages(MSG_ENABLESIPCALLBUTTON);
		mBtnDialer.setEnabled(true);
    }
    
    @Override
    public void onClick(View view) {
		Log.d(TAG, "onClick: "+view.getId());
        switch (view.getId()) {
            case R.id.dial1_button:
            case R.id.dial2_button:
            case R.id.dial3_button:
            case R.id.dial4_button:
            case R.id.dial5_button:
            case R.id.dial6_button:
            case R.id.dial7_button:
            case R.id.dial8_button:
            case R.id.dial9_button:
            case R.id.dialstar_button:
            case R.id.dial0_button:
			case R.id.dialpound_button:
			{
				// mDialMap supplies the character for the DTMF tone and mKeyCodeMap the key code;
				// both hold every id listed in this case.
				playTone(mDialMap.get(view.getId()));
        		keyPressed(mKeyCodeMap.get(view.getId()));            			
				break;
			}
			case R.id.dialdel_button:
			{
				keyPressed(KeyEvent.KEYCODE_DEL);         		
				break;
			}
			case R.id.dialsipcall_button:
			{
				// Disabled at once to stop repeat taps. Every path below, except the service-code
				// path, queues MSG_ENABLESIPCALLBUTTON after 500, 2000 or 5000 ms; onResume also
				// re-enables it.
				mBtnDialer.setEnabled(false);

				((Vibrator)getSystemService(Context.VIBRATOR_SERVICE))
				.vibrate(20L);
				
	    		Log.v(TAG, "Callee="+mEditTextDigits.getText().toString());
    			// A fixed service code typed in the field opens PageAdminSettings and clears the
    			// digits instead of dialling.
    			if (mEditTextDigits.getText().toString().equalsIgnoreCase("*#747")) {
    				mEditTextDigits.setText(null);
       	    		Intent PrinelioManager = new Intent(this, PageAdminSettings.class);
       	    		Log.v(TAG, "startActivity(PageAdminSettings)");
       	    		startActivity(PrinelioManager);
      	    		break;
    			}	
    			// With an empty field, a press fills in m_strFirstNumber, the newest usable number
    			// from the last reload, and re-enables after 500 ms. When there is no such number,
    			// it shows a prompt hint and waits 2000 ms.
    			if (mEditTextDigits.getText().toString().length() == 0) {
   					try {
						 if (m_strFirstNumber != null) {
							mEditTextDigits.setText(null);
							mEditTextDigits.append(m_strFirstNumber);
						   	m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 500);
						 } else {
							mEditTextDigits.setHint(getString(R.string.please_enter_phonenumber));
 				    		mEditTextDigits.setTextSize(18);
					   		m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
						 }									
					} catch (Exception e) {
				   		m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
						Log.e(TAG, "mEditTextDigits.append exception");
						
					}
				} else {
					//start call
			        boolean result = true;
			        if (mEditTextDigits.getText().toString().length() != 0) {
					 // Hands the top list row to Receiver before dialling, when the list has one.
					 if (mCallsLList.size() > 0) {
						 CallsListItem cli = mCallsLList.get(0);
						 Receiver.getInstance().mCallsLList = cli;
			        }
			        result = dialogSelectOption(mEditTextDigits.getText().toString());
			        Log.i(TAG,"nResult = "+result);
					}
					
			        // When not registered or logged in, this toasts, starts registration and waits
			        // 5000 ms. Otherwise the button comes back after 2000 ms, whether or not
			        // dialogSelectOption returned true.
			        if( Receiver.getInstance().mSipStack==null
			        		|| !Receiver.getInstance().mSipStack.isRegistered()
			        		|| Receiver.getInstance().engine()==null
			        		|| !Receiver.m_bLogin){
			        	Receiver.getInstance().displayToast(getString(R.string.login_first),0);
			        	Receiver.getInstance().StateEvent(0, "startRegisterService");
				   		m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 5000);    	
			        } else {
						 if (Receiver.getInstance().engine()!=null && !result) {
						   		m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);
						   		break;
						 }
				       	if (Receiver.getInstance().engine()==null) {
				       		Receiver.getInstance().displayToast(getString(R.string.login_first),0);
				            Receiver.getInstance().StateEvent(0, "startRegisterService");
				       	}
				   		m_clsHandler.sendEmptyMessageDelayed(MSG_ENABLESIPCALLBUTTON, 2000);    	
			        }
		        }

			break;
			}
			case R.id.dialkeypad_button:
			{
			    // Toggles the keypad table and swaps the tab icon to match; onResume always shows
			    // the keypad again.
			    TableLayout tl = (TableLayout)findViewById(R.id.TableLayout01);								
				if(tl.isShown()) {
					tl.setVisibility(View.GONE);
					m_btnKeypad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_selected_dialer, 0, 0, 0);
				} else {
					tl.setVisibility(View.VISIBLE);
					m_btnKeypad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_unselected_dialer, 0, 0, 0);
				}
				break;
			}
       } 
    }

    View.OnLongClickListener mLongClickListener =
            new View.OnLongClickListener() {
        // Returning true consumes the long press, so the 0 key's normal click does not also add a
        // "0".
        public boolean onLongClick(View view) {
        	Log.d(TAG, "onLongClick: "+view.getId());

            switch (view.getId()) {
                case R.id.dial0_button: {
                	mEditTextDigits.append("+");
                    return true;
                }
                default: {
                    break;
                }
            }
            return false;
        }
    };
    
    
    
    public void initDialScreen() {
    	Log.d(TAG, "initDialScreen: ");
 		// TYPE_NULL keeps the soft keyboard from editing the field, so digits arrive only through
 		// keyPressed, while the cursor stays visible.
 		mEditTextDigits.setInputType(android.text.InputType.TYPE_NULL);
    	mEditTextDigits.setCursorVisible(true);

		mDialMap.put(R.id.dial1_button   , '1');
		mDialMap.put(R.id.dial2_button   , '2');
		mDialMap.put(R.id.dial3_button   , '3');
		mDialMap.put(R.id.dial4_button   , '4');
		mDialMap.put(R.id.dial5_button   , '5');
		mDialMap.put(R.id.dial6_button   , '6');
		mDialMap.put(R.id.dial7_button   , '7');
		mDialMap.put(R.id.dial8_button   , '8');
		mDialMap.put(R.id.dial9_button   , '9');
		mDialMap.put(R.id.dial0_button   , '0');
		mDialMap.put(R.id.dialpound_button  , '#');
		mDialMap.put(R.id.dialstar_button   , '*');
		mDialMap.put(R.id.dialdel_button  , '<');
		mDialMap.put(R.id.dialsipcall_button  , '&');
		mDialMap.put(R.id.dialkeypad_button  , ']');
		
		mKeyCodeMap.put(R.id.dial1_button   , KeyEvent.KEYCODE_1);
		mKeyCodeMap.put(R.id.dial2_button   , KeyEvent.KEYCODE_2);
		mKeyCodeMap.put(R.id.dial3_button   , KeyEvent.KEYCODE_3);
		mKeyCodeMap.put(R.id.dial4_button   , KeyEvent.KEYCODE_4);
		mKeyCodeMap.put(R.id.dial5_button   , KeyEvent.KEYCODE_5);
		mKeyCodeMap.put(R.id.dial6_button   , KeyEvent.KEYCODE_6);
		mKeyCodeMap.put(R.id.dial7_button   , KeyEvent.KEYCODE_7);
		mKeyCodeMap.put(R.id.dial8_button   , KeyEvent.KEYCODE_8);
		mKeyCodeMap.put(R.id.dial9_button   , KeyEvent.KEYCODE_9);
		mKeyCodeMap.put(R.id.dial0_button   , KeyEvent.KEYCODE_0);
		mKeyCodeMap.put(R.id.dialpound_button, KeyEvent.KEYCODE_POUND);
		mKeyCodeMap.put(R.id.dialstar_button , KeyEvent.KEYCODE_STAR);
		mKeyCodeMap.put(R.id.dialdel_button, KeyEvent.KEYCODE_DEL);		

		mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
		mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
		mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
		mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
		mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
		mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
		mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
		mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
		mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
		mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
		mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
		mToneMap.put('*', ToneGenerator.TONE_DTMF_S);
				
		// Each id in mDialMap must exist in the chosen layout; a missing id makes findViewById
		// return null and the next call throws.
		for (Integer viewId : mDialMap.keySet()) {
			button = findViewById(viewId);
			button.setOnClickListener(this);
		}
		
        mListView = (ListView) findViewById(R.id.callslist);
        if ( mListView.getAdapter() != null) {
			((BulletedCallsListAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
        mListView.setBackgroundColor(0xFFFFFFFF);
        mTvState = (TextView) findViewById(R.id.statusbar);
        mDialerLayout = (RelativeLayout) findViewById(R.id.DialerLayout);
    }	
    
    @Override
    protected void onPause() {    	
		super.onPause();
        Log.i(TAG,"onPause()");
		// Cancels a pending debounced reload so none starts while paused; a reload thread that is
		// already running continues.
		m_clsHandler.removeMessages(MSG_RELOADLIST);
	}
    
    @Override
    protected void onResume() {    	
    	super.onResume();
        Log.i(TAG,"onResume()");
		// A changed call log triggers a full reload after 500 ms. Otherwise only the adapter is
		// refreshed with the list already in memory.
		if (PhoneanDbAdapter.m_bChangedCallLog1) {
			m_clsHandler.removeMessages(MSG_RELOADLIST);
			m_clsHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 500);
			Log.i(TAG,"onResume() ReloadList");
		} else {
	        Log.i(TAG,"onResume() RefreshList");
			m_clsHandler.removeMessages(MSG_REFRESHLIST);
			m_clsHandler.sendEmptyMessageDelayed(MSG_REFRESHLIST, 500);
		}
		// Resets the call button, which may have been left disabled when another screen was
		// opened, and shows the keypad again.
		mBtnDialer.setPressed(false);
		m_clsHandler.removeMessages(MSG_ENABLESIPCALLBUTTON);
		mBtnDialer.setEnabled(true);

	    TableLayout tl = (TableLayout)findViewById(R.id.TableLayout01);								
	    tl.setVisibility(View.VISIBLE);
		m_btnKeypad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tab_unselected_dialer, 0, 0, 0);
    }
    
	/**
	 * Rows added by the reload thread; each cursor loop stops once it reaches 256.
	 */
	private int m_iListCount = 0;
	private int nCallCount = 0;
	private boolean mDTMFToneEnabled = true;
	private EditText mEditTextDigits = null;
	/**
	 * Orientation and dialer height from the last CheckOrientationHeight that changed anything;
	 * both start at 0.
	 */
	private int mOri = 0, mHeight = 0;
	private TextView mTvState = null;
	private RelativeLayout mDialerLayout = null;
	/**
	 * Pixel height window used above 160 dpi: a dialer strictly between 178 and 520 hides the
	 * keypad.
	 */
	private static final int DIALERHEIGHT_MAX = 520;
	private static final int DIALERHEIGHT_MIN = 178;
	private ListView mListView;
	/**
	 * Filled by the reload thread and read on the UI thread by the click listener, the context
	 * menu and MSG_REFRESHLIST.
	 */
	private ArrayList<CallsListItem> mCallsLList = new ArrayList<CallsListItem>();
	private ProgressBar mProgressBar = null;
	private LinearLayout mllProgcircle = null;
	private View button;
    private boolean mIsNew = false;
    private int m_iDigitsLength = 0;
    /**
     * First matched number from the latest reload that is neither "anonymous" nor "wakeup"; it is
     * null when nothing qualified.
     */
    private String m_strFirstNumber = null;
    private String m_strHint = "";
    private Handler m_clsHandler = null;
    final int MSG_REFRESHLIST = 1;
    final int MSG_SHOWPROGRESS = 2;
    final int MSG_HIDEPROGRESS = 3;
    final int MSG_RELOADLIST = 4;
    final int MSG_SETHINT = 5;
    final int MSG_REPOSITIONDIALER = 6;
    final int MSG_ENABLESIPCALLBUTTON = 7;
    BulletedCallsListAdapter itla = null;
	public String strSrcNum = new String();
    private int nSelecteditemNum = 0;
    private Button	m_btnDelete;
    public Button m_btnKeypad;
    private View mBtnDialer = null;
    private boolean result = true;
    
    /**
     * Hides or shows the keypad, delete and keypad-toggle buttons together, and only when
     * orientation or height changed. They are hidden for orientation 1, or when the height lies
     * strictly inside the band's window: 52 to 203 up to 120 dpi, 121 to 324 up to 160 dpi, 178 to
     * 520 above. Above 120 dpi, orientation 3 also hides them. For example, at 240 dpi with
     * orientation 0, a height of 400 hides them and 600 shows them. A height of 0 falls outside
     * every window, so the buttons show.
     */
    private void CheckOrientationHeight(int iOri, int iHeight){
    	if (mOri != iOri || mHeight != iHeight) {
    		mOri = iOri;
    		mHeight = iHeight;
    		
   	    	TableLayout tl = (TableLayout)findViewById(R.id.TableLayout01);
    		Button btnDelete = (Button) findViewById(R.id.dialdel_button);
    		
    		Log.v(TAG, "mHeight="+mHeight);
    		Log.v(TAG, "mOri="+mOri);
    		
    		WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int densityDpi = metrics.densityDpi;
            Log.v(TAG, "densityDpi1 = " + densityDpi);
            
            // Hide the keypad when the dialer area is too small for it
            if (densityDpi <= 120){
               // QVGA
               if (mOri == 1 || (mHeight < 203 && mHeight > 52) ) {
            	   Log.v(TAG, "Dial Del GONE 1");
            	   tl.setVisibility(View.GONE);
            	   btnDelete.setVisibility(View.GONE);
            	   m_btnKeypad.setVisibility(View.GONE);
               }else {
            	   Log.v(TAG, "Dial Del VISIBLE 1");
            	   tl.setVisibility(View.VISIBLE);
            	   btnDelete.setVisibility(View.VISIBLE);
            	   m_btnKeypad.setVisibility(View.VISIBLE);
               }
            } 
            else if(densityDpi > 120 && densityDpi <= 160) {
               // HVGA
               if ( mOri == 1 || ( mHeight < 324 && mHeight > 121 ) ) {
            	   tl.setVisibility(View.GONE);
            	   btnDelete.setVisibility(View.GONE);
            	   m_btnKeypad.setVisibility(View.GONE);
               }else {
                   if (mOri == 3) {
                	   tl.setVisibility(View.GONE);
	              	   btnDelete.setVisibility(View.GONE);
	              	   m_btnKeypad.setVisibility(View.GONE);
                   } else {
	              	   tl.setVisibility(View.VISIBLE);
	              	   btnDelete.setVisibility(View.VISIBLE);
	              	   m_btnKeypad.setVisibility(View.VISIBLE);
                   }
               }
            }
            else { 
               // WVGA and above
               if ( mOri == 1 || ( mHeight < DIALERHEIGHT_MAX && mHeight > DIALERHEIGHT_MIN ) ){
            	   tl.setVisibility(View.GONE);
            	   btnDelete.setVisibility(View.GONE);
            	   m_btnKeypad.setVisibility(View.GONE);
               }else {
                   if (mOri == 3) {	
                	   tl.setVisibility(View.GONE);
                	   btnDelete.setVisibility(View.GONE);
                	   m_btnKeypad.setVisibility(View.GONE);
                   } else {
                	   tl.setVisibility(View.VISIBLE);
                	   btnDelete.setVisibility(View.VISIBLE);
                	   m_btnKeypad.setVisibility(View.VISIBLE);
                   }
               }
            }
        }	    	
    }

    private int getScreenOrientation()
    {
    	Display display = getWindowManager().getDefaultDisplay();
    	// Returns the display's rotation value as reported by Display.getOrientation.
    	int orientation = display.getOrientation();
    	return orientation;   	    
    }
    
	/**
	 * Vibrates for 20 ms, then sends a synthetic ACTION_DOWN for keyCode to the field, which
	 * inserts the digit at the cursor or, for KEYCODE_DEL, removes the character before it.
	 */
	private void keyPressed(int keyCode) {
		Log.d(TAG, "keyPressed: "+keyCode);
				
		((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20L);

		if (mEditTextDigits.getText().toString().length() == 0)
			mEditTextDigits.setText(null);
	
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		mEditTextDigits.onKeyDown(keyCode, event);

	}
	
	@SuppressWarnings("unused")	
	void appendDigit( char cDigit )
	{
		Log.d(TAG, "appendDigit: "+cDigit);
		// Appends directly to the field's text, without the key event, vibration or tone that
		// keyPressed and onClick add.
		mEditTextDigits.getText().append(cDigit);
	}
	
	void playTone(char chTone) {
		Log.d(TAG, "playTone: "+chTone);
		// Sends the DTMF digit through Receiver's engine. mDTMFToneEnabled starts true and nothing
		// in this class changes it, so the engine being present is the deciding check.
		if (mDTMFToneEnabled && Receiver.getInstance().engine() != null){
			Receiver.getInstance().engine().SendDtmf(String.valueOf(chTone));
		}
	}

	/**
	 * Static, so shared by every instance. bReloadList asks the running thread to start another
	 * reload when it finishes, and bReloadListAddr asks the next reload to scan contacts too.
	 */
	private static boolean bReloadList = false;
	private static boolean bReloadListAddr = false;
	private static Thread  reloadThread = null;
	private static Cursor sCursor = null;
	
	/**
	 * Starts at most one reload thread. While one is alive, a request only sets bReloadList. With
	 * no thread running, a reload starts only if m_bChangedCallLog1 is set; otherwise the call
	 * does nothing.
	 */
	private void reloadList()
	{
		Log.d(TAG, "reloadList: ");
		if ( (reloadThread!=null) &&
			 (reloadThread.isAlive())
		   ) {
			bReloadList = true;
		} else if( PhoneanDbAdapter.m_bChangedCallLog1 ) {
			doReloadList();
		}
	}

	private synchronized void doReloadList() {
		// Clears the flag before work starts. Further reloadList calls stay idle until
		// MSG_REFRESHLIST sets it again.
		PhoneanDbAdapter.m_bChangedCallLog1 = false;        

        // The list is emptied and detached on the calling thread before the worker starts filling
        // it.
        mCallsLList.clear();
        mListView.setAdapter(null);

		reloadThread = new Thread() {
	        @SuppressWarnings("deprecation")
			@Override
			public void run() {
	        	try {
					// Cap on rows added per cursor loop; it is checked only after a row, so it
					// stops at exactly 256 call-log rows.
					final int nCallLogCount = 256;
		        	m_iListCount = 0;
			        String strState = Receiver.getInstance().getState(0);
					Log.i(TAG,"20141121 strState = "+strState+", strHint = "+m_strHint);
					// The digits are read once, so a reload filters by the text as it was when the
					// thread started.
					String strDigits = mEditTextDigits.getText().toString();		
			        Log.i(TAG,"20141121 doReloadList() strDigits = "+mEditTextDigits.getHint().toString());	
					// Empty field: lists the newest calls unfiltered and returns before the
					// contacts scan; the finally block still hides the progress and refreshes.
					if (strDigits == null || strDigits.length() <= 0) {
						PageDialer.sCursor = DatabaseManager.engine(PageDialer.this).fetchAllViewCallsContacts();
						m_strFirstNumber = null;

						Log.v(TAG,"DatabaseManager C == "+String.valueOf(PageDialer.sCursor));
						if (PageDialer.sCursor == null) {
							sendMessage(MSG_REFRESHLIST, 0, 0);				
							return ;
						}
						startManagingCursor(PageDialer.sCursor);			
						final int columnRowId       = PageDialer.sCursor.getColumnIndex("_id");
						final int numberColumn      = PageDialer.sCursor.getColumnIndex("number");			
						final int nameColumn       = PageDialer.sCursor.getColumnIndex("display_name");			
						final int columnStartTime   = PageDialer.sCursor.getColumnIndex("date");
						final int columnDuration    = PageDialer.sCursor.getColumnIndex("duration");
						final int columnType 		= PageDialer.sCursor.getColumnIndex("type");
						final int columnIsNew       = PageDialer.sCursor.getColumnIndex("new");
						final int columnAccountName = PageDialer.sCursor.getColumnIndex("account_name");
						
						if (PageDialer.sCursor.moveToFirst()) {
							String prevnumber = null;
							long prevstartTime = 0;
							long prevduration = 0;
							int prevcallType = 0;
							int previsnew = 0;
							do {
								final long rowid      = PageDialer.sCursor.getLong(columnRowId);
								// Hyphens are stripped, so "010-1234-5678" is stored and matched
								// as "01012345678". A null number skips the row.
								final String number = PageDialer.sCursor.getString(numberColumn) == null ? null : PageDialer.sCursor.getString(numberColumn).replaceAll("-", "");
								final String displayname = PageDialer.sCursor.getString(nameColumn);
								String strAccountName = null;
								if (columnAccountName != -1 ) {
									strAccountName = PageDialer.sCursor.getString(columnAccountName);
								}
								// continue inside do-while jumps to the loop condition, so
								// moveToNext still advances the cursor.
								if (number == null) {
									continue;
								}
								Log.d(TAG, "strNumber= " + number +
										", strDisplayName=" + displayname +
										", strAccountName=" + strAccountName);
								
								boolean bFilter = false;
								if (strDigits == null || strDigits.trim().length() == 0) {
						            bFilter = true;
								} else {
									if (number != null && number.trim().length() > 0) {
										String sGenToken = HangulUtils.getHangulInitialSound(number, strDigits);
						    		    if ( sGenToken.indexOf(strDigits) >= 0 ) {
						    		    	bFilter = true;
						    		    }
									}
								}
								if (bFilter) {
									final long startTime = PageDialer.sCursor.getLong(columnStartTime);
									final long duration  = PageDialer.sCursor.getLong(columnDuration);
									final int callType = PageDialer.sCursor.getInt(columnType);
									final int isnew = PageDialer.sCursor.getInt(columnIsNew);
									if ((m_strFirstNumber == null)
										&& (!number.equalsIgnoreCase("anonymous"))
										&& (!number.equalsIgnoreCase("wakeup"))
										) {
										m_strFirstNumber = number;
									}
									// Skip an entry identical to the previous one
									if ((prevstartTime == startTime)
										&& (prevduration == duration)
										&& (prevcallType == callType)
										&& (previsnew == isnew)
										&& (prevnumber.equals(number))
										) {
										Log.v(TAG,"Redundant data = " + number);
										continue;
									}
									prevnumber = number;
									prevstartTime = startTime;
									prevduration = duration;
									prevcallType = callType;
									previsnew = isnew;

									mCallsLList.add(new CallsListItem(rowid, number, displayname, startTime, callType, isnew, 0));
									m_iListCount++;
								}
							} while (PageDialer.sCursor.moveToNext()
									&& m_iListCount < nCallLogCount );							
						}
						// The static cursor is closed and set to null, so the next reload starts
						// without one.
						if (PageDialer.sCursor != null) {
							stopManagingCursor(PageDialer.sCursor);
							PageDialer.sCursor.close();
							PageDialer.sCursor = null;
						}							
						return ;
					}

					// Non-empty field: the same call-log scan, but a row is kept only when it
					// passes the digit filter.
					PageDialer.sCursor = DatabaseManager.engine(PageDialer.this).fetchAllViewCallsContacts();
					m_strFirstNumber = null;
					Log.v(TAG,"DatabaseManager C == "+ String.valueOf(PageDialer.sCursor));
					if (PageDialer.sCursor == null) {
						sendMessage(MSG_REFRESHLIST, 0, 0);				
						return ;
					}
					startManagingCursor(PageDialer.sCursor);			
					final int columnRowId       = PageDialer.sCursor.getColumnIndex("_id");
					final int numberColumn      = PageDialer.sCursor.getColumnIndex("number");			
					final int nameColumn       = PageDialer.sCursor.getColumnIndex("display_name");
					final int columnStartTime   = PageDialer.sCursor.getColumnIndex("date");
					final int columnDuration    = PageDialer.sCursor.getColumnIndex("duration");
					final int columnType 		= PageDialer.sCursor.getColumnIndex("type");
					final int columnIsNew       = PageDialer.sCursor.getColumnIndex("new");
					final int columnAccountName = PageDialer.sCursor.getColumnIndex("account_name");
					
					if (PageDialer.sCursor.moveToFirst()) {
						String prevnumber = null;
						long prevstartTime = 0;
						long prevduration = 0;
						int prevcallType = 0;
						int previsnew = 0;
						do {
							final long rowid      = PageDialer.sCursor.getLong(columnRowId);
							final String number = PageDialer.sCursor.getString(numberColumn) == null ? null : PageDialer.sCursor.getString(numberColumn).replaceAll("-", "");
							final String displayname = PageDialer.sCursor.getString(nameColumn);
							String strAccountName = null;
							if (columnAccountName != -1 ) {
								strAccountName = PageDialer.sCursor.getString(columnAccountName);
							}
							if (number == null) {
								continue;
							}
							boolean bFilter = false;
							if (strDigits == null || strDigits.trim().length() == 0) {
					            bFilter = true;
							} else {
								if (number != null && number.trim().length() > 0) {
									// A row matches when the typed digits occur anywhere in the
									// token that HangulUtils.getHangulInitialSound returns for the
									// number and the digits.
									String sGenToken = HangulUtils.getHangulInitialSound(number, strDigits);
					    		    if ( sGenToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter = true;
					    		    }
								}
							}
							if (bFilter) {
								final long startTime = PageDialer.sCursor.getLong(columnStartTime);
								final long duration  = PageDialer.sCursor.getLong(columnDuration);
								final int callType = PageDialer.sCursor.getInt(columnType);
								final int isnew = PageDialer.sCursor.getInt(columnIsNew);
								if ((m_strFirstNumber == null)
									&& (!number.equalsIgnoreCase("anonymous"))
									&& (!number.equalsIgnoreCase("wakeup"))
									) {
									m_strFirstNumber = number;
								}
								// Skip an entry identical to the previous one
								if ((prevstartTime == startTime)
									&& (prevduration == duration)
									&& (prevcallType == callType)
									&& (previsnew == isnew)
									&& (prevnumber.equals(number))
									) {
									Log.v(TAG,"Redundant data = " + number);
									continue;
								}
								prevnumber = number;
								prevstartTime = startTime;
								prevduration = duration;
								prevcallType = callType;
								previsnew = isnew;

								mCallsLList.add(new CallsListItem(rowid, number, displayname, startTime, callType, isnew, 0));
								m_iListCount++;
							}
						} while (PageDialer.sCursor.moveToNext()
								&& m_iListCount < nCallLogCount );							
					}
					if (PageDialer.sCursor != null) {
						stopManagingCursor(PageDialer.sCursor);
						PageDialer.sCursor.close();
						PageDialer.sCursor = null;
					}
					
					// Contacts are scanned only when the digits changed since the last scan. Each
					// text change sets the flag and this reload clears it, so repeat reloads of
					// the same text list call-log rows only.
					if (!bReloadListAddr) {
		                return;
					}
					
		            // The counter restarts, so contacts get their own cap. The cap is checked
		            // after each contact, which can add up to four rows, so the list can hold 256
		            // to 259 contact rows.
		            nCallCount = 0;
		            m_iListCount = 0;
		            bReloadListAddr = false;
		            
		            if (strDigits == null || strDigits.length() <= 0) {
						sendMessage(MSG_REFRESHLIST, 0, 0);				
						return ;
		            }
					// Each contact has up to four numbers; every matching number becomes its own
					// row that shares the contact's row id and name. A contact whose first number
					// is null is skipped whole, even if its other numbers match.
					PageDialer.sCursor = DatabaseManager.engine(PageDialer.this).fetchAllContacts();
					m_strFirstNumber = null;

					if (PageDialer.sCursor != null) {
						startManagingCursor(PageDialer.sCursor);
						final int contactRowIdColumn = PageDialer.sCursor.getColumnIndex("_id");
						final int displaynameColumn      = PageDialer.sCursor.getColumnIndex("account_name");			
						final int numberColumn1      = PageDialer.sCursor.getColumnIndex("number1");	
						final int numbertypeColumn1      = PageDialer.sCursor.getColumnIndex("number1_type");				
						final int numberColumn2      = PageDialer.sCursor.getColumnIndex("number2");
						final int numbertypeColumn2      = PageDialer.sCursor.getColumnIndex("number2_type");		
						final int numberColumn3      = PageDialer.sCursor.getColumnIndex("number3");			
						final int numbertypeColumn3 = PageDialer.sCursor.getColumnIndex("number3_type");
						final int numberColumn4      = PageDialer.sCursor.getColumnIndex("number4");			
						final int numbertypeColumn4      = PageDialer.sCursor.getColumnIndex("number4_type");			
							
						if (PageDialer.sCursor.moveToFirst()) {
							do {
								final long rowid =  PageDialer.sCursor.getLong(contactRowIdColumn);
								final String displayname = PageDialer.sCursor.getString(displaynameColumn);
								final String number1 = PageDialer.sCursor.getString(numberColumn1) == null ? null : PageDialer.sCursor.getString(numberColumn1).replaceAll("-", "");
								PageDialer.sCursor.getString(numbertypeColumn1);
								final String number2 = PageDialer.sCursor.getString(numberColumn2) == null ? null : PageDialer.sCursor.getString(numberColumn2).replaceAll("-", "");
								PageDialer.sCursor.getString(numbertypeColumn2);
								final String number3 = PageDialer.sCursor.getString(numberColumn3) == null ? null : PageDialer.sCursor.getString(numberColumn3).replaceAll("-", "");
								PageDialer.sCursor.getString(numbertypeColumn3);
								final String number4 = PageDialer.sCursor.getString(numberColumn4) == null ? null : PageDialer.sCursor.getString(numberColumn4).replaceAll("-", "");
								PageDialer.sCursor.getString(numbertypeColumn4);
								if (displaynameColumn != -1) {
									PageDialer.sCursor.getString(displaynameColumn);
								}
								if (number1 == null) {
									continue;
								}					
				
								boolean bFilter1 = false, bFilter2 = false, bFilter3 = false, bFilter4 = false;
	
								if (number1 != null && number1.trim().length() > 0) {
									String sGenToken = HangulUtils.getHangulInitialSound(number1, strDigits);
					    		    if ( sGenToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter1 = true;
					    		    }
								}
								if (number2 != null && number2.trim().length() > 0) {
									String sGenToken = HangulUtils.getHangulInitialSound(number2, strDigits);
					    		    if ( sGenToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter2 = true;
					    		    }
								}
								if (number3 != null && number3.trim().length() > 0) {
									String sGenToken = HangulUtils.getHangulInitialSound(number3, strDigits);
					    		    if ( sGenToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter3 = true;
					    		    }
								}
								if (number4 != null && number4.trim().length() > 0) {
									String sGenToken = HangulUtils.getHangulInitialSound(number4, strDigits);
					    		    if ( sGenToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter4 = true;
					    		    }
								}
					   		    if ( bFilter1 ) {			
									mCallsLList.add(new CallsListItem(rowid, number1, displayname, 0, numbertypeColumn1, 0, 0));
									m_iListCount++;
					   		    }
					   		    if ( bFilter2 ) {
									mCallsLList.add(new CallsListItem(rowid, number2, displayname, 0, numbertypeColumn2, 0, 0));
									m_iListCount++;
					   		    }
					   		    if ( bFilter3 ) {
									mCallsLList.add(new CallsListItem(rowid, number3, displayname, 0, numbertypeColumn3, 0, 0));
									m_iListCount++;
					   		    }
					   		    if ( bFilter4 ) {
									mCallsLList.add(new CallsListItem(rowid, number4, displayname, 0, numbertypeColumn4, 0, 0));
									m_iListCount++;
					   		    }
							} while (PageDialer.sCursor.moveToNext() && m_iListCount < nCallLogCount );
						}
						if (PageDialer.sCursor != null) {
							stopManagingCursor(PageDialer.sCursor);
							PageDialer.sCursor.close();
							PageDialer.sCursor = null;
						}
					
				        // Also search the phone's own contacts when linked
				        if (AppSettings.m_bUsePhoneContactInterlockOnOff) { 
							String[] projection =
								new String[] {
								    Phone._ID,
								    Phone.DISPLAY_NAME,
								    Phone.NUMBER,
								    Phone.TYPE,
								    };
							Cursor cursor = managedQuery(
									  Phone.CONTENT_URI,  // uri to query
									  projection,         // projection
									  null,               // selection
									  null,               // selectionArgs
									  Phone.DISPLAY_NAME + "," + Phone._ID + " COLLATE LOCALIZED ASC");
			
							int nIndex1 = 0; 
							int nIndex2 = 1;  			
							int nIndex3 = 2;
							int nIndex4 = 3;
							long nid;
							String Name; 
							String Number; 
							while (cursor.moveToNext()) {
								boolean bFilter = false;
								nid = cursor.getLong(nIndex1);
								cursor.getString(nIndex1);
								Name = cursor.getString(nIndex2);
								cursor.getInt(nIndex4);
								Number = cursor.getString(nIndex3).replaceAll("-", "");
								
								if (strDigits == null || strDigits.trim().length() == 0) {
						            bFilter = true;
								} else {
									String sGenNameToken = HangulUtils.getHangulInitialSound(Name, strDigits);
					    		    if ( sGenNameToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter = true;
					    		    }
					    		    String sGenNumberToken = HangulUtils.getHangulInitialSound(Number, strDigits);
					    		    if ( sGenNumberToken.indexOf(strDigits) >= 0 ) {
					    		    	bFilter = true;
					    		    }
								}
								
					            if (bFilter) {
									mCallsLList.add(new CallsListItem(nid, Number, Name, 0, 0, 0, 0));
									m_iListCount++;
					            }
							}	
							stopManagingCursor(cursor);
							cursor.close();
				        }
					} else {
						// A null contacts cursor just posts a refresh of the call-log rows already
						// collected.
						sendMessage(MSG_REFRESHLIST, 0, 0);
					}
			        
				} catch(Exception e) {
					// Any exception ends the scan with whatever rows were collected so far.
					Log.e(TAG, "doReloadList() e="+e.toString());
				} finally {
					// Always runs: it hides the progress, posts a refresh and releases
					// reloadThread only if it still points at this thread. A queued rerun then
					// goes through reloadList; because the refresh message is handled first and
					// sets m_bChangedCallLog1 again, the rerun is not skipped.
					sendMessage(MSG_HIDEPROGRESS, 0, 0);
					sendMessage(MSG_REFRESHLIST, 0, 0);
					if (reloadThread == this) {
						reloadThread = null;
					}
					if (bReloadList) {
						bReloadList = false;
						sendMessage(MSG_RELOADLIST, 0, 0);
					}
					Log.v(TAG, "<-- doReloadList()");
				}
			}
		}; 
		reloadThread.start();	 
	}

	@Override
	public void setStateEvent(int type, String state) {
        Log.v(TAG,"setStateEvent(" + state + ")");
		m_strHint = state;
		sendMessage(MSG_SETHINT, 0, 0);
	}
	
	/**
	 * Synchronized, so the reload thread and the UI thread can both post. iData travels in the
	 * message bundle under the key "data". Nothing is sent while the handler is still null.
	 */
	public synchronized void sendMessage(int what, long delay, int iData) {
		Log.d(TAG, "sendMessage: what"+what+", delay="+", iData="+iData);
		if (m_clsHandler != null) {
			Bundle b = new Bundle();
			Message m = m_clsHandler.obtainMessage();
			m.what = what;
			b.putInt("data", iData);
			m.setData(b);
		    m_clsHandler.sendMessageDelayed(m, delay);
		}
	}
	
	/**
	 * Marks the call as locally outgoing in Receiver before handing the number to
	 * DialogSelectOptions. The outcome is kept in the result field and returned; onClick uses it
	 * to decide when to re-enable the call button.
	 */
	public boolean dialogSelectOption(String Number){
		Log.d(TAG, "dialogSelectOption: ");
		
		Receiver.getInstance().m_bLocalOutgoing = true;

		DialogSelectOptions DlgSO = new DialogSelectOptions();
		Log.i(TAG,"Number = "+Number);
		result=DlgSO.dialogSelectOptions(Number,this);
		return result;
	}
}
