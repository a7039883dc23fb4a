package com.pelrolix.callmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.common.CallStateEvent;

/**
 * Call screen for up to two lines, index 0 and 1; every per-line array here is indexed the same
 * way. It also receives call state changes through CallStateEvent.
 */
public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent {

	public static Button m_btnDialer;
	public static Button m_btnSpeaker;
	public static Button m_btnRecord;
	public static Button m_btnDial2;
	public static Button m_btnMicMute;
	
	private EditText mEditTextDigits;
	private ImageButton m_btnDelete;

	
	private ToneGenerator mToneGenerator;
	private Object mToneGeneratorLock;
	
	private int anotherCallState;
	private int myCallState;
	
	private  String[] mDisplayName;
	private  String[] mCaller;
	private  String[] mCallee;
	
	private boolean m_bDialer;
	private boolean m_bMicMute;
	private TextView[] m_tvCallState;
	public ImageView[] m_imageCallState;
	private Chronometer[] m_tvDuration;
	private TextView[] m_tvCallerFirst;
	private TextView[] m_tvCallerSecond;
	public ImageView[] m_imageQoS;
	private View m_btnDial;
	private View m_btnTransfer;
	private View m_btnHangUp;
	private View m_btnCancel;
	
	
	public boolean[] m_bHold;
	private boolean m_bTobeClose;
	
	public View[] m_btnHold;
	public Button[] m_btnHold2;
	public ImageView[] m_btnMuteView;
	public ImageView[] m_btnRecordView;

	private static Context mContext;     
	
	private int m_iTransferType;
	
	public static boolean[] bCheckRejectCall = new boolean[2];
	public static LinearLayout t1;
    public static LinearLayout t2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PageCallControl","onCreate: ");
        
        
        // Registers this activity for call state events before any view is looked up.
        Receiver.getInstance().defineCallStateEvent(this);
		
		Window win= getWindow();  
		{  
		  win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		}
		
		mDisplayName[0] = Receiver.getInstance().m_strDisplayName[0];
		mCaller[0] = Receiver.getInstance().m_strCaller[0];
		mCallee[0] = Receiver.getInstance().m_strCallee[0];
		
		setContentView(R.layout.callcontrol); 

		// Lets the call page show over the lock screen and turn the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		Log.v("PageCallControl", "call_id=" + Receiver.getInstance().m_iCallID[0]
				+",caller="+ mCaller
				+",callee="+ mCallee);

		m_btnTransfer = findViewById(R.id.btnCallTransfer);
		m_btnDial = findViewById(R.id.btnCallAccept);
		m_btnDial2 = (Button)findViewById(R.id.btnCallAccept2);
		m_btnHangUp = findViewById(R.id.btnCancelHangup);
		m_btnCancel = findViewById(R.id.btnCallCancel);
		// Transfer and cancel start hidden and disabled. Dial, speaker and record also start
		// disabled.
		m_btnTransfer.setVisibility(View.GONE);
		m_btnCancel.setVisibility(View.GONE);
		m_btnDial.setEnabled(false);
		m_btnTransfer.setEnabled(false);
		m_btnCancel.setEnabled(false);

		m_btnDialer = (Button)findViewById(R.id.btnCallDialer);
		m_btnMicMute =  (Button)findViewById(R.id.btnMic);
		m_btnSpeaker =  (Button)findViewById(R.id.btnCallSpeaker);
		m_btnRecord =  (Button)findViewById(R.id.btnCallRecording);
		m_btnSpeaker.setEnabled(false);
		m_btnRecord.setEnabled(false);
		
		m_btnDelete = (ImageButton)findViewById(R.id.dialdel_button);
		
		m_tvCallState[0] = (TextView)findViewById(R.id.callStatus1);
		m_imageCallState[0] = (ImageView)findViewById(R.id.callStatus_Image1);
		m_tvDuration[0] = (Chronometer)findViewById(R.id.callduration1);
		m_imageQoS[0] = (ImageView)findViewById(R.id.packet_lost_Image1);
		m_tvCallerFirst[0] = (TextView)findViewById(R.id.callerInfoFirst1);
		m_tvCallerSecond[0] = (TextView)findViewById(R.id.callerInfoSecond1);
		m_btnHold2[0] = (Button)findViewById(R.id.btn_hold1);
		// m_btnHold holds the tappable hold views, and m_btnHold2 the labelled buttons. The label
		// text and m_bHold are read together as the hold state.
		m_btnHold[0] = findViewById(R.id.btn_hold1_1);
		m_btnHold[1] = findViewById(R.id.btn_hold2_2);
		m_btnMuteView[0] = (ImageView)findViewById(R.id.pic_mute1);
		m_btnRecordView[0] = (ImageView)findViewById(R.id.pic_recording1);
		
		m_tvCallState[1] = (TextView)findViewById(R.id.callStatus2);
		m_imageCallState[1] = (ImageView)findViewById(R.id.callStatus_Image2);
		m_tvDuration[1] = (Chronometer)findViewById(R.id.callduration2);
		m_imageQoS[1] = (ImageView)findViewById(R.id.packet_lost_Image2);
		m_tvCallerFirst[1] = (TextView)findViewById(R.id.callerInfoFirst2);
		m_tvCallerSecond[1] = (TextView)findViewById(R.id.callerInfoSecond2);
		m_btnHold2[1] = (Button)findViewById(R.id.btn_hold2);
		m_btnMuteView[1] = (ImageView)findViewById(R.id.pic_mute2);
		m_btnRecordView[1] = (ImageView)findViewById(R.id.pic_recording2);
	
		m_btnMuteView[0].setEnabled(false);
		m_btnMuteView[1].setEnabled(false);
		
		m_btnRecordView[0].setEnabled(false);
		m_btnRecordView[1].setEnabled(false);
		
		t1 = (LinearLayout)findViewById(R.id.slideDown_Sub1);
		t2 = (LinearLayout)findViewById(R.id.slideDown_Sub2);
		
		// A call id of -1 on a line resets that line's established flag to 0.
		if (Receiver.getInstance().m_iCallID[0] == -1) {
			Receiver.getInstance().mEstablished[0]=0;
		}
		
		if (Receiver.getInstance().m_iCallID[1] == -1) {
			Receiver.getInstance().mEstablished[1]=0;
		}
		Log.i("PageCallControl","mEstablished = 0, 0");
		m_imageCallState[0].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
		    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		        Log.d("PageCallControl","myCallState = "+ myCallState);
		        if (myCallState == 3) {
		        	// The header title is only set on SDK 23 and below.
		        	if (Build.VERSION.SDK_INT <= 23){
		        		menu.setHeaderTitle(R.string.selectWork);
		        	}
		        	
		        	menu.add(0, 5, 0, R.string.cancel_hangup);
		        	
		        	boolean bIsChecked = m_bHold[0];
		    		Log.d("PageCallControl","m_imageCallState[0]: bIsChecked: "+bIsChecked);
		        	
		    		// The release label shows when this side holds the line or the remote side
		    		// holds it. Otherwise the hold label shows.
		    		if (bIsChecked) {
		    			menu.add(0, 6, 0, R.string.hold1);
		    		} else if (Receiver.getInstance().engine().m_bRemoteHold[0]) {
			        	menu.add(0, 6, 0, R.string.hold1);
			        } else {
			        	menu.add(0, 6, 0, R.string.hold);
			        }
		        }
		    }
		});
		
		m_imageCallState[1].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
		    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		        Log.d("PageCallControl","anotherCallState = "+ anotherCallState);
		        if (anotherCallState == 3) {
		        	if (Build.VERSION.SDK_INT <= 23){
		        		menu.setHeaderTitle(R.string.selectWork);
		        	}
		        	menu.add(0, 7, 0, R.string.cancel_hangup);
		        	
		        	boolean bIsChecked = m_bHold[1];
		    		Log.d("PageCallControl","m_imageCallState[1]: bIsChecked: "+bIsChecked);
		    		
		        	if (bIsChecked) {
		    			menu.add(0, 8, 0, R.string.hold1);
		    		} else if (Receiver.getInstance().engine().m_bRemoteHold[1]) {
			        	menu.add(0, 8, 0, R.string.hold1);
			        } else {
			        	menu.add(0, 8, 0, R.string.hold);
			        }
		        }
		    }
		});
		

		m_btnDial.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20L);
				Log.v("PageCallControl", "Acmetel1 onClick forwardCall ");
				
				// While either line is in state 3, this button places a second call to the typed
				// digits. Otherwise it forwards the incoming call to the digits, or answers it if
				// none were typed.
				if ((Receiver.getInstance().m_iCallState[0] ==3) || (Receiver.getInstance().m_iCallState[1] ==3)){
					// Disabled at once so a repeated tap cannot start a second call.
					m_btnDial.setEnabled(false);
			    	sendHandleMessage(3019, 1000, 0);
					// A call is refused when no digits are typed or the digits equal the user's
					// own id.
					if (mEditTextDigits.getText().toString().length()> 0 && !AppSettings.m_strUserId.equals(mEditTextDigits.getText().toString())) {
						m_btnHangUp.setEnabled(false);
						makeCall();
						
						LinearLayout groupDialer = (LinearLayout) findViewById(R.id.groupDialer);
						groupDialer.setVisibility(View.GONE);
						m_btnDialer.setSelected(false);
						m_bDialer = false;
						// After dialing, the dial button gives way to cancel, so the outgoing call
						// can be aborted.
						m_btnDial.setVisibility(View.GONE);
						m_btnCancel.setEnabled(false);
						m_btnCancel.setVisibility(View.VISIBLE);
						m_btnCancel.setEnabled(true);
					}else{
						Receiver.getInstance().displayToast(R.string.notacceptablehere, Toast.LENGTH_LONG);
					}
				}
				else {
					Log.i("PageCallControl","devA mEditTextDigits = "+mEditTextDigits.getText().toString());
					if (mEditTextDigits.getText().toString().length()> 0) {
							Receiver.getInstance().engine().forwardCall(mEditTextDigits.getText().toString());
					} else {
						m_btnDial.setEnabled(false);
						m_btnHangUp.setEnabled(false);
						
						answerCall();
					}
				}
			}
		});

		
		m_btnTransfer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("PageCallControl","m_btnTransfer: onClick: ");
				m_btnTransfer.setEnabled(false);
					sendHandleMessage(3017, 1000, 0);
					// Transfer is refused in conference mode.
					if (!Receiver.getInstance().engine().m_bConferenceMode) {
						callTransfer();
					} else {
						Receiver.getInstance().displayToast(R.string.notacceptablehere, Toast.LENGTH_LONG);
					}
			}
		});
		
	    // The long-click listener returns false, so a long press falls through to this context
	    // menu.
	    registerForContextMenu(m_btnTransfer);
		
		m_btnTransfer.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				Log.d("PageCallControl","m_btnTransfer: onLongClick: ");
                return false;
			}
			
		});
		
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.v("PageCallControl","m_btnCancel: onClick: ");

		        // Cancel stops only the lines not in state 3. A line in state 3 is left as it is.
		        int nStatus = Receiver.getInstance().getStateMode(0);
		    	
		        if (nStatus!=3) {
		        	Receiver.getInstance().stopCancelCall(0);
		        }

		        nStatus = Receiver.getInstance().getStateMode(1);
		        if (nStatus!=3) {
		        	Receiver.getInstance().stopCancelCall(1);
		        }
		        m_btnCancel.setVisibility(View.GONE);
		        m_btnCancel.setEnabled(false);
			}
		});


		m_btnHangUp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Log.d("PageCallControl","m_btnHangUp: onClick: ");
				
				m_btnHangUp.setEnabled(false);
				sendHandleMessage(3018, 1000, 0);
				
				LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
				// While the dialer is open, hang-up only closes it.
				if (tl.isShown()){
					Log.i("PageCallControl","devA Hide Dialer");
					
					HideDialer();
				}
				else
				{
		            int nCallStates[] = {Receiver.getInstance().getStateMode(0), Receiver.getInstance().getStateMode(1)};
		            
		    		Log.d("PageCallControl","m_btnHangUp: nCallStates[0]="+nCallStates[0]);
		            Log.d("PageCallControl","m_btnHangUp: nCallStates[1]="+nCallStates[1]);
		            
		            // bCheckRejectCall is static, so the flag is shared by every instance. State 1
		            // sets it, states 0 and 2 leave it unchanged, and any other state clears it.
		            switch (nCallStates[0]) {
					case 1:
						bCheckRejectCall[0] = true;
						break;
					case 2:
						break;
					case 0:
						break;
					default:
						bCheckRejectCall[0] = false;
						break;
					}
		            
		            switch (nCallStates[1]) {
					case 1:
						bCheckRejectCall[1] = true;
						break;
					case 2:
						break;
					case 0:
						break;
					default:
						bCheckRejectCall[1] = false;
						break;
					}
		            if (Receiver.getInstance().engine() != null) {
		            	boolean bRecjectFlag;
		            	
			  			 if (Receiver.getInstance().engine().m_bLocalHold[0] && m_bHold[0])
							  {
				  				 int nCallState = Receiver.getInstance().getStateMode(1);
					            
							     Log.d("PageCallControl","m_btnHangUp: nCallState1="+nCallState);
							     
					         	 switch(nCallState){
					         	      case 1:
					         	      case 2:
					         	      case 0:
					         	    	   bRecjectFlag = true;
					         	    	   break;
					         	      default:
					         	    	   bRecjectFlag = false;
					         	    	   break;
					         	   }

					         	 Log.i("PageCallControl","devA 20131014 bRecjectFlag 0 = "+bRecjectFlag);
							    
					         	 if (bRecjectFlag) {
					         		     Receiver.getInstance().displayToast(R.string.Releasetostop, Toast.LENGTH_LONG);
			                             return;
					         	 }
							   }

					          if (Receiver.getInstance().engine().m_bLocalHold[1] && m_bHold[1])
							   {
								  int nCallState = Receiver.getInstance().getStateMode(0);
					              Log.d("PageCallControl","m_btnHangUp: nCallState0="+nCallState);
								  switch(nCallState){
				                        case 1:
				         	            case 2:
				         	            case 0:
				     	                  bRecjectFlag = true;
				     	                   break;
				                        default:
									       bRecjectFlag = false;
									       break;
								    }
								    Log.i("PageCallControl","devA 20131014 bRecjectFlag 1 = "+bRecjectFlag);
								    if (bRecjectFlag) {
									          Receiver.getInstance().displayToast(R.string.Releasetostop, Toast.LENGTH_LONG);
									          return;
								    }
								 }
		            }
		            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20L);
					// The reject counter is increased before rejectCall runs.
					Receiver.getInstance().m_iRejectCall++;
					
					// Recording is stopped and a muted mic is toggled before the call ends.
					// CheckMic(true) here matches what the mic button passes while muted, since
					// that button passes m_bMicMute.
					if (Receiver.getInstance().m_bRecordMode) {
						CheckRecord();
					}	
					if (m_bMicMute) {
						CheckMic(true);
					}	
		            Log.i("PageCallControl","devA rejectCall");
		            // Both line icons switch to the end picture before the reject.
		            m_imageCallState[0].setVisibility(View.INVISIBLE);
		            m_imageCallState[1].setVisibility(View.INVISIBLE);
		            m_imageCallState[0].setBackgroundResource(R.drawable.picture_dialing_end);
		            m_imageCallState[1].setBackgroundResource(R.drawable.picture_dialing_end);
		            m_imageCallState[1].setVisibility(View.VISIBLE);
		            m_imageCallState[0].setVisibility(View.VISIBLE);
		            
		            Log.i("PageCallControl","rejectCall 1");
		            
					rejectCall();
				}
				
			}
		});
		
		m_btnDialer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnDialer: onClick: ");
				
                // Opening or closing the dialer resets the transfer type to -1.
                m_iTransferType = -1; 
				LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
				if (tl.isShown()){
					HideDialer();
				}
				else
				{
					initDialScreen();
					ShowDialer();
				}
			}
		});
		
		m_btnMicMute.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnMicMute: onClick: ");

				CheckMic(m_bMicMute);
				
			}
		});
		
		m_btnSpeaker.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnSpeaker: onClick: ");
				// The speaker cannot be toggled while mute mode is on.
				if (!Receiver.getInstance().m_bMuteMode) {
				    CheckSpeaker();
				}else {
					Receiver.getInstance().displayToast(R.string.first_unmute, Toast.LENGTH_LONG);
				}
			}
		});
		
		m_btnRecord.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("PageCallControl","m_btnRecord: onClick: ");
				// Recording needs mounted external storage.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {			
					CheckRecord();
				} else {
					Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
				}
				
			}
		});
		
		
		m_btnDelete.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				Log.d("PageCallControl","m_btnDelete: onLongClick: ");
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(20L);
				// A long press clears every digit. Returning true consumes the press, so no click
				// follows it.
				mEditTextDigits.setText(null);
				return true;
			}
		});
				
		// A tap acts only when the label and m_bHold agree. When they disagree, nothing happens.
		m_btnHold[0].setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i("PageCallControl","m_btnHold 0 Click(" + m_bHold[0] + ")");
				if (Receiver.getInstance().engine() != null ) {
					// Any hold tap ends conference mode first.
					Receiver.getInstance().engine().m_bConferenceMode = false;
				}
				if (m_btnHold2[0].getText().equals(getString(R.string.hold1)) && m_bHold[0] )
				{
				    if (Receiver.getInstance().getStateMode(1) != 2) {
				    	if (Receiver.getInstance().getStateMode(1) == 3 && m_btnHold2[1].getText().equals(getString(R.string.hold)) && !m_bHold[1]) {
							   m_bHold[1] = true;
							   m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
							   m_btnHold2[1].setText(R.string.hold1);
							   m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
							   m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(
										null, null, null, null);
						       m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
						       Log.i("btn2","btn_hold_xml  "+m_btnHold2[1].getText());
						       CheckHold(1,2000);
					    }else{
			            	   m_bHold[0] = false;
							   m_btnHold[0].setBackgroundResource(R.drawable.btn_hold_xml);
							   m_btnHold2[0].setText(R.string.hold);
							   m_btnHold2[0].setTextColor(Color.parseColor("#FFFFFF"));
							   m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_hold, 0, 0, 0);
						       m_imageCallState[0].setImageResource(R.drawable.picture_dialing_connected);
						       Log.i("btn2","btn_release_xml  "+m_btnHold2[0].getText());
				        	   CheckHold(0,2000);
					    }
				    }
				}
				else if (m_btnHold2[0].getText().equals(getString(R.string.hold)) && !m_bHold[0] )
				{
		            if (Receiver.getInstance().getStateMode(1) != 2) {
		    		   m_bHold[0] = true;
					   m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
					   m_btnHold2[0].setText(R.string.hold1);
					   m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
					   m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(
								null, null, null, null);
				       m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
				       Log.i("btn2","btn_hold_xml  "+m_btnHold2[0].getText());
		               CheckHold(0,2000);
		               Log.i("PageCallControl","m_btnDialer.setEnabled(false) 1"); 
		               // The dialer button stays disabled once a line is put on hold here.
		               m_btnDialer.setEnabled(false);
		            }
		        }
			}
		});
		
        m_btnHold[1].setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					Log.i("PageCallControl","m_btnHold 1 Click(" + m_bHold[1] + ")");
				    
				if (Receiver.getInstance().engine() != null ) {
					Receiver.getInstance().engine().m_bConferenceMode = false;
				}
				if (m_btnHold2[1].getText().equals(getString(R.string.hold1)) && m_bHold[1] )
				{
				    if (Receiver.getInstance().getStateMode(0) != 2) {
				    	if (Receiver.getInstance().getStateMode(0) == 3 && m_btnHold2[0].getText().equals(getString(R.string.hold)) && !m_bHold[0]) {
				    	   m_bHold[0] = true;
				    	   m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
						   m_btnHold2[0].setText(R.string.hold1);
						   m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
						   m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(
									null, null, null, null);
					       m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
					       Log.i("btn2","btn_hold_xml  "+m_btnHold2[0].getText());
					       CheckHold(0,2000);
				    	} else {
			    	   m_bHold[1] = false;
					   m_btnHold[1].setBackgroundResource(R.drawable.btn_hold_xml);
					   m_btnHold2[1].setText(R.string.hold);
					   m_btnHold2[1].setTextColor(Color.parseColor("#FFFFFF"));
					   m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_hold, 0, 0, 0);
				       m_imageCallState[1].setImageResource(R.drawable.picture_dialing_connected);
				       Log.i("btn2","btn_release_xml  "+m_btnHold2[1].getText());
		        	   CheckHold(1,2000);
				    	}
				    }
				
				}
				else if (m_btnHold2[1].getText().equals(getString(R.string.hold)) && !m_bHold[1] )
				{
		            if ( Receiver.getInstance().getStateMode(0) != 2) {
		    		   m_bHold[1] = true;
					   m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
					   m_btnHold2[1].setText(R.string.hold1);
					   m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
					   m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(
								null, null, null, null);
				       m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
				       Log.i("btn2","btn_hold_xml  "+m_btnHold2[1].getText());
		               CheckHold(1,2000);
		               Log.i("PageCallControl","m_btnDialer.setEnabled(false) 2"); 
		               m_btnDialer.setEnabled(false);
		            }
		        }
			}
		
		});
        
		initDialScreen();
		screenOff(true);
		mContext = this;
		// The lock guards creating the tone generator only once.
		synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    // The ToneGenerator constructor throws RuntimeException when it cannot
                    // initialise. The field is then left null.
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 200);
                } catch (RuntimeException e) {
                    Log.w("PageCallControl", "Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }
		
		Receiver.getInstance().InitCallControl();
		
		// The close flag is reset on every create.
		m_bTobeClose = false;
		sendHandleMessage(3014, 1500, 0);
		
		StartOpenTimer();
		
	}
}
