package com.pelrolix.callmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.common.CallStateEvent;
import com.pelrolix.common.HangulUtils;
import com.pelrolix.common.PhoneType;
import com.pelrolix.database.DatabaseManager;
import com.pelrolix.database.PhoneanDbAdapter;
import java.util.Date;

// Call screen activity: the dialer panel, the back-press handling, and the per-call
// slide-down panels that show caller and state text.
public class PageCallControl extends Activity implements
		View.OnClickListener,CallStateEvent {
	
	private EditText mEditTextDigits ;
	
	private TextView[] m_tvCallerFirst;
	private TextView[] m_tvCallerSecond;

	private View m_btnDial;
	private View m_btnHangUp;
	public View[] m_btnHold;
	private View m_btnTransfer;
	private boolean m_bTobeClose;
	private boolean m_bDialer;
	private TextView[] m_tvCallState;
	public ImageView[] m_imageCallState;
	
	public boolean[] m_bHold;
	private int[] m_iInOutType;

	/**
	 * This is shared across instances and indexed by call slot, 0 or 1.
	 */
	public static boolean[] bCheckRejectCall = new boolean[2];
	
	private int mOri;
	
	public static Button m_btnDialer;

	public static LinearLayout t1, t2;
	
	void moveBack() {
		Log.v("PageCallControl", "moveBack()");
		onStop();
		return;
	}
	
	void disableKeyguard() {
		Log.d("PageCallControl", "disableKeyguard: ");
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion >= 5) {
			Integer.parseInt(Build.VERSION.SDK);
		}
		return;
	}
	
	void reenableKeyguard() {
		Log.d("PageCallControl", "reenableKeyguard: ");
		return;
	}
	
	private void HideDialer() {
		Log.d("PageCallControl", "HideDialer: ");
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.GONE);
		m_btnDialer.setSelected(false);
		m_bDialer = false;
		if( Receiver.getInstance().m_iCallState[0]!=1 && Receiver.getInstance().m_iCallState[1]!=1) {
			// The Dial button stays visible only while either slot is in state 1.
			m_btnDial.setVisibility(View.GONE);
		}

		//transfer mode caller phone
		if ( Receiver.getInstance().m_iCallID[0]> -1  && Receiver.getInstance().m_iCallID[1] == -1 && Receiver.getInstance().m_iCallType[0]==0 ) {
			if	( Receiver.getInstance().m_iCallState[0] == 3 || Receiver.getInstance().m_iCallState[1] == 3 ){
				m_btnTransfer.setVisibility(View.VISIBLE);
				Log.i("PageCallControl","20140617 m_btnTransfer.setVisibility(View.VISIBLE); 2222 HiderDialer");
				m_btnHangUp.setVisibility(View.VISIBLE);
			}
		}
		// Digits are cleared on every open and close, so the dialer always starts empty.
		mEditTextDigits.setText(null);
		EnableCheckDialerButton();

	}

	private void ShowDialer() {
		Log.d("PageCallControl", "ShowDialer: ");
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);

		m_btnDialer.setSelected(true);
		m_bDialer = true;
		// Transfer is hidden while the dialer is open and restored only by HideDialer.
		m_btnTransfer.setVisibility(View.GONE);
		if( Receiver.getInstance().m_iCallState[0]==1 || Receiver.getInstance().m_iCallState[1]==1) {
			m_btnDial.setVisibility(View.VISIBLE);
		}
		
		mEditTextDigits.setText(null);
		EnableCheckDialerButton();
	}

	private void EnableCheckDialerButton(){
		Log.d("PageCallControl", "EnableCheckDialerButton: ");
		boolean bEnable = false;
		// The button is enabled by any live group call, or by a live unicast call that is held
		// neither locally nor remotely.
		for (int iCallID = 0; iCallID < 2; iCallID++) {

			if ( Receiver.getInstance().m_iCallID[iCallID] != -1) {

				if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
					// unicast-call
					if ((Receiver.getInstance().engine() != null)
							&& (Receiver.getInstance().engine().m_bLocalHold[iCallID] == false)
							&& (Receiver.getInstance().engine().m_bRemoteHold[iCallID] == false)) {
						bEnable = true;
					}
				} else if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
					// group-call
					bEnable = true;
				}
			}

		}

		// This reads the dialer panel's visibility, which is why HideDialer and ShowDialer call it
		// only after changing that visibility. An open dialer always enables the button.
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		if ( tl.getVisibility()==View.VISIBLE || m_btnDialer.hasSelection()) {
			bEnable = true;
		}
		
		// With calls in both slots the dialer button is disabled whatever bEnable says.
		if( Receiver.getInstance().m_iCallID[0]!= -1 && Receiver.getInstance().m_iCallID[1]!= -1){
			Log.i("PageCallControl", "m_btnDialer.setEnabled(false) 5");
			m_btnDialer.setEnabled(false);
		}else{
			Log.i("PageCallControl", "m_btnDialer.setEnabled(" + bEnable + ") 5");
			m_btnDialer.setEnabled(bEnable);
		}
		
	}

	@Override
	public void onBackPressed() {
		Log.d("PageCallControl", "onBackPressed: ");
		// Back is ignored while slot 0 is in state 1.
		if (Receiver.getInstance().m_iCallState[0] == 1) {
			return;
		} else if (Receiver.getInstance().m_iCallState[0] == 3) {
			Log.d("PageCallControl", "onBackPressed: UA_STATE_INCALL. ");

			if(Receiver.getInstance().engine() == null) {
				Log.d("PageCallControl", "onBackPressed: UA_STATE_INCALL : Receiver.getInstance().engine() is null");
				return;
			}else if((Receiver.getInstance().engine().m_bLocalHold[0] == true) && m_bHold[0] == true) {
				Log.d("PageCallControl", "onBackPressed: UA_STATE_INCALL : m_bLocalHold[0] == true && m_bHold[0] == true ");
				Receiver.getInstance().displayToast(R.string.Releasetostop, Toast.LENGTH_LONG);
				return;
			}            
		}
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		// An open dialer absorbs back by closing itself; the reject prompt appears only when the
		// dialer is closed.
		if (tl.isShown()==true) {
			HideDialer();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.message_confirmrejectcall)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Log.i("PageCallControl", "rejectCall 4");
									// The call is rejected before the default back handling
									// finishes the screen. The qualified super is needed because
									// this runs inside the anonymous listener.
									rejectCall();

									PageCallControl.super.onBackPressed();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setTitle(android.R.string.dialog_alert_title);

			AlertDialog alert = builder.create();
			alert.show();
		}

	}
	
	private void UpdateSlideDown(int iCallID) {
		Log.d("PageCallControl", "UpdateSlideDown: iCallID=" + iCallID);
		String strNumber = null;
		Date dtDate = new Date();

		if(iCallID == 0) {
			// t1 and t2 are static and are only assigned in ChangeSlideDownSize, so that method
			// must have run before this one, or t2.isShown() throws. Slot 0's panel also opens
			// when slot 1 has no call and panel 2 is hidden, so at least one panel stays visible.
			if (Receiver.getInstance().m_iCallID[0] > -1 || (Receiver.getInstance().m_iCallID[1] == -1 && t2.isShown() == false)) {
				Log.i("PageCallControl", "devA iCallID = 0" );
				t1.setVisibility(View.VISIBLE);
			}
		}else if(iCallID == 1) {
			if (Receiver.getInstance().m_iCallID[iCallID] > -1
					&& m_bTobeClose == false
					&& Receiver.getInstance().m_iRejectCall == 0) {
				Log.i("PageCallControl", "devA iCallID = 1" );
				t2.setVisibility(View.VISIBLE);
			}
		}

		
		Log.v("PageCallControl", "corpdev UpdateSlideDown m_iCallID["
				+ iCallID + "]" + Receiver.getInstance().m_iCallID[iCallID] + ",m_bTobeClose="
				+ m_bTobeClose + ",m_iRejectCall="
				+ Receiver.getInstance().m_iRejectCall + ",m_strCaller["+ iCallID + "]"
				+ Receiver.getInstance().m_strCaller[iCallID] );

		if ((Receiver.getInstance().m_iCallID[iCallID] > -1)
				&& m_bTobeClose == false
				&& Receiver.getInstance().m_iRejectCall == 0) {

			m_btnHold[iCallID].setEnabled(false);

			// "vcc" is swapped for the stored old number before the emptiness test below. If that
			// number is null or empty, the call falls through to the incoming branch and shows the
			// caller.
			if ((Receiver.getInstance().m_strCallee[iCallID] != null)
					&& (Receiver.getInstance().m_strCallee[iCallID].equals("vcc")) == true) {
				Receiver.getInstance().m_strCallee[iCallID] = PhoneanDbAdapter.m_strOldNumber;
			}

			// A non-empty callee marks an outgoing call, shown as dialing with in/out type 2.
			// Otherwise the caller is shown as incoming, unicast or group.
			if ((Receiver.getInstance().m_strCallee[iCallID] != null)
					&& (Receiver.getInstance().m_strCallee[iCallID].length() > 0)) {
				m_tvCallState[iCallID].setText(R.string.callcontrol_dialing);
				m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_connected);
				strNumber = Receiver.getInstance().m_strCallee[iCallID];
				Receiver.getInstance().m_strCallOrg[iCallID] = Receiver.getInstance().m_strCallee[iCallID];
				Log.v("PageCallControl", "corpdevCall 31 strNumber out = "
						+ strNumber);
				m_btnDial.setVisibility(View.GONE);
				m_iInOutType[iCallID] = 2;
			} else {
				Log.i("PageCallControl", "m_iInOutType[iCallID] == " + m_iInOutType[iCallID]);
				if (Receiver.getInstance().m_iCallType[iCallID] == 0) {
					// unicast-call
					m_tvCallState[iCallID]
												.setText(R.string.callcontrol_incomingcall);
				} else if (Receiver.getInstance().m_iCallType[iCallID] == 1) {
					// group-call
					m_tvCallState[iCallID]
												.setText(R.string.callcontrol_incomingbroadcasting);
				}

				m_imageCallState[iCallID].setImageResource(R.drawable.picture_dialing_connected);

				Log.v("PageCallControl", "corpdevCall 31 111strNumber incom= "
						+ strNumber);
				strNumber = Receiver.getInstance().m_strCaller[iCallID];
				Log.v("PageCallControl", "corpdevCall 31 strNumber incom= "
						+ strNumber);

				// The in/out type is set only while it is still -1, so an incoming call keeps its
				// first classification (4 if a reject was flagged for this slot, otherwise 3, not
				// answered). The outgoing branch above sets 2 on every refresh.
				if(m_iInOutType[iCallID]==-1){
					Log.i("PageCallControl", "bCheckRejectCall[iCallID] = " + bCheckRejectCall[iCallID]);
					if (bCheckRejectCall[iCallID] == true) {
						m_iInOutType[iCallID] = 4;
						Log.i("PageCallControl", "m_iInOutType[iCallID] = " + m_iInOutType[iCallID]);
					}else{
						// incoming-call(not-answer)
						m_iInOutType[iCallID] = 3;
					}
				}
			}

			if ((strNumber == null) || (strNumber.length() == 0)) {
				strNumber = Receiver.getInstance().m_strCaller[iCallID];
				Log.v("PageCallControl", "corpdevCall 31 strNumber null= "
						+ strNumber);
			}
			// m_strCallOrg is overwritten whenever it differs from the number shown, so it always
			// follows the displayed number.
			if ((Receiver.getInstance().m_strCallOrg[iCallID] == null)
					|| (Receiver.getInstance().m_strCallOrg[iCallID].length() == 0)
					|| (Receiver.getInstance().m_strCallOrg[iCallID].equals(strNumber) == false)) {
				Receiver.getInstance().m_strCallOrg[iCallID] = strNumber;
				Log.v("PageCallControl",
						"corpdevCall 31 strNumber  m_strCallOrg null= " + strNumber);
			}

			Log.v("PageCallControl", "corpdevCall 31 displayname = " + Receiver.getInstance().m_strDisplayName[iCallID]);
			Log.v("PageCallControl", "corpdevCall 31-1 displayname = " + strNumber);

			
			Log.i("PageCallControl", "20141121 Receiver.getInstance().m_lRowId[iCallID] = "
					+ Receiver.getInstance().m_lRowId[iCallID]+ ", Receiver.getInstance().m_iCallType[iCallID] = "+ Receiver.getInstance().m_iCallType[iCallID] + ", Receiver.getInstance().m_iCallState[iCallID] = "+ Receiver.getInstance().m_iCallState[iCallID] );


			// An m_lRowId of 0 means no call-log row exists yet for this slot. Storing the
			// returned id stops later refreshes from inserting the same call again. If the insert
			// throws, the id stays 0 and the next refresh retries it.
			if ((Receiver.getInstance().m_lRowId[iCallID] == 0)
					&& (Receiver.getInstance().m_iCallType[iCallID] != 2)
					&& (Receiver.getInstance().m_iCallState[iCallID] != 0)  )
			{
				Log.v("PageCallControl", "20141211 devC insertCalls RowI[iCallID] = "+ Receiver.getInstance().m_lRowId[iCallID]  +
						", iCallType = "+ Receiver.getInstance().m_iCallType[iCallID] +
						", iCallState =" +Receiver.getInstance().m_iCallState[iCallID]);

				try {	
					Log.i("PageCallControl", "20141121 (1) insertcalls" );

					Receiver.getInstance().m_lRowId[iCallID] = DatabaseManager.engine(null).insertCalls(strNumber, Receiver.getInstance().m_strDisplayName[iCallID], dtDate, 0, m_iInOutType[iCallID], 0, "", 0, "", Receiver.getInstance().GetCallStrKey(iCallID));
					Log.v("PageCallControl", "devB 2 Receiver.getInstance().m_lRowId[iCallID] = "+ Receiver.getInstance().m_lRowId[iCallID]);
					Log.v("PageCallControl", "devB 2 Receiver.getInstance().GetCallStrKey(iCallID) = "+ Receiver.getInstance().GetCallStrKey(iCallID));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The second line is cleared first, so a number from an earlier call does not linger
			// when no branch below sets it, for example when the alias lookup returns null.
			m_tvCallerSecond[iCallID].setText("");

			PhoneType clsPhoneType = new PhoneType();
			clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType( strNumber );

			Log.i("PageCallControl", "devA 0719 clsPhoneType1 = " + clsPhoneType+
					", strNumber = " + strNumber+
					", displayname = " + Receiver.getInstance().SelectDisplayName(strNumber)+", "+m_tvCallerFirst[iCallID].getText().toString());

			if( clsPhoneType==null ){
				Log.i("PageCallControl", "devA clsPhoneType1 == null");
				// The address-book lookup is keyed by m_lRowId, so it has to come after the insert
				// above, which may have just set that id for a new call.
				clsPhoneType = DatabaseManager.engine(null).getAddressBookContactsPhoneType( strNumber, Receiver.getInstance().m_lRowId[iCallID] );
				Log.i("PageCallControl", "devA clsPhoneType1 name = " + clsPhoneType);
			}

			Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 0");
			if (clsPhoneType != null && Receiver.getInstance().m_iCallType[iCallID] == 0) {
				// "anonymous" and "wakeup" are matched ignoring case and shown as localized text.
				// An empty contact name falls back to the raw number. The second line reads as the
				// phone type label, a space, then the number, e.g. "Mobile 1001".
				if (clsPhoneType.getName().equalsIgnoreCase("anonymous")){
					m_tvCallerFirst[iCallID].setText(getString(R.string.anonymous));
				}else if (clsPhoneType.getName().equalsIgnoreCase("wakeup")){
					m_tvCallerFirst[iCallID].setText(getString(R.string.wakeup));
				}else if (clsPhoneType.getName().length() > 0){
					m_tvCallerFirst[iCallID].setText(clsPhoneType.getName().toString());
				}else{
					m_tvCallerFirst[iCallID].setText(strNumber);
				}
				m_tvCallerSecond[iCallID].setText(new StringBuilder(ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.getResources(), clsPhoneType.getType(), getString(R.string.undefinedTypeLabel)).toString())
						.append(" ").append(strNumber).toString());
			}else{

				Log.i("PageCallControl", "devA clsPhoneType1 0719 strNumber = " + strNumber+ ", callid = " + iCallID);
				Log.i("PageCallControl", "devA clsPhoneType1 0719 m_strDisplayName = " + Receiver.getInstance().m_strDisplayName[iCallID]+ ", callid = " + iCallID);
		
				if( strNumber!=null ) {

					Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 1");
					
					if(strNumber.equalsIgnoreCase("anonymous")){
						m_tvCallerFirst[iCallID].setText(getString(R.string.anonymous));
					}else if(strNumber.equalsIgnoreCase("wakeup")){
						m_tvCallerFirst[iCallID].setText(getString(R.string.wakeup));
					}else{
						m_tvCallerFirst[iCallID].setText(strNumber);
					}

					// A display name that came with the call wins over the number. Otherwise a
					// looked-up alias is stored into m_strDisplayName, so later refreshes skip the
					// lookup.
					if( (Receiver.getInstance().m_strDisplayName[iCallID]!=null) && (Receiver.getInstance().m_strDisplayName[iCallID].length()>0) ) {

						Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 2");
						
						m_tvCallerFirst[iCallID].setText(Receiver.getInstance().m_strDisplayName[iCallID]);
						m_tvCallerSecond[iCallID].setText(strNumber);
					}else {

						String strRemote = strNumber;
						String strRemoteDisplayName;

						// look up an alias in the DB
						strRemoteDisplayName = Receiver.getInstance().SelectDisplayName(strRemote);
						Log.v("PageCallControl", "strRemote = "+strRemote+", strRemoteDisplayName = "+strRemoteDisplayName );

						if (strRemoteDisplayName != null) {
							Log.i("PageCallControl","20151207 m_tvCallerFirst.setText 3");
							Receiver.getInstance().m_strDisplayName[iCallID] = strRemoteDisplayName;
							m_tvCallerFirst[iCallID].setText(strRemoteDisplayName);
							m_tvCallerSecond[iCallID].setText(strNumber);
						}
					}
				}
			}
		}
		Log.i("PageCallControl", "devA clsPhoneType1 caller " + Receiver.getInstance().m_strCaller[iCallID]+", callee "+Receiver.getInstance().m_strCallee[iCallID]+", ori= "+  Receiver.getInstance().m_strCallOrg[iCallID]);
	}
	
	private void ChangeSlideDownSize() {
		Log.d("PageCallControl", "ChangeSlideDownSize: ");
		TextView tvHint1 = (TextView) findViewById(R.id.slideDownHint1);
		TextView tvHint2 = (TextView) findViewById(R.id.slideDownHint2);
		LinearLayout llBtnGroup = (LinearLayout) findViewById(R.id.callBtnGroup);

		Drawable dIncomingCallxpmi = getResources().getDrawable(R.drawable.sym_incoming_call_answer_options);
		dIncomingCallxpmi.setBounds(0, 0, dIncomingCallxpmi.getIntrinsicWidth(), dIncomingCallxpmi.getIntrinsicHeight());
		Drawable dIncomingCallanswer = getResources().getDrawable(R.drawable.incoming_call_answer);
		dIncomingCallanswer.setBounds(0, 0, dIncomingCallanswer.getIntrinsicWidth(), dIncomingCallanswer.getIntrinsicHeight());
		Drawable dIncomingCalldontanswer = getResources().getDrawable(R.drawable.incoming_call_dont_answer);
		dIncomingCalldontanswer.setBounds(0, 0, dIncomingCalldontanswer.getIntrinsicWidth(), dIncomingCalldontanswer.getIntrinsicHeight());

		LinearLayout llcallerInfoFirst1_Sub = (LinearLayout) findViewById( R.id.callerInfoFirst1_Sub );
		LinearLayout llcallerInfoFirst2_Sub = (LinearLayout) findViewById( R.id.callerInfoFirst2_Sub );

		// Orientation is changed only for mOri 0 and 1; any other value leaves the layouts as they
		// were.
		if (mOri == 0) {
			tvHint1.setVisibility(View.VISIBLE);
			tvHint2.setVisibility(View.VISIBLE);
			llBtnGroup.setOrientation(LinearLayout.VERTICAL);

			llcallerInfoFirst1_Sub.setOrientation(LinearLayout.VERTICAL);
			llcallerInfoFirst2_Sub.setOrientation(LinearLayout.VERTICAL);

		} else if (mOri == 1) {
			tvHint1.setVisibility(View.GONE);
			tvHint2.setVisibility(View.GONE);
			llBtnGroup.setOrientation(LinearLayout.HORIZONTAL);

			llcallerInfoFirst1_Sub.setOrientation(LinearLayout.HORIZONTAL);
			llcallerInfoFirst2_Sub.setOrientation(LinearLayout.HORIZONTAL);

		}
		int i;
		
		t1 = (LinearLayout) findViewById( R.id.slideDown_Sub1 );
		t2 = (LinearLayout) findViewById( R.id.slideDown_Sub2 );
	    
		DisplayMetrics disp = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		
		// Half-width panels are used when both panels show, when both slots hold calls, or when
		// mOri is 1. On a 1080-pixel-wide screen each caller line gets 540 px at size 18, against
		// full width at 25 and 20 otherwise.
		if( ( (t1.isShown() == true) && (t2.isShown() == true) ) 
				|| ( (Receiver.getInstance().m_iCallID[0]>-1) && (Receiver.getInstance().m_iCallID[1]>-1) ) 
				|| (mOri == 1)){
			
			Log.i("PageCallControl", "devA 20131220 t1.isShown() && t2.isShown() true");
						
			for( i=0 ; i<2 ; i++ ){
				
				m_tvCallerFirst[i].setTextSize(18);
				m_tvCallerFirst[i].setWidth( disp.widthPixels / 2 );

				m_tvCallerSecond[i].setTextSize(18);
				m_tvCallerSecond[i].setWidth( disp.widthPixels / 2 );
				
			}
			
			
		}else {

			Log.i("PageCallControl", "devA 20131220 t1.isShown() && t2.isShown() false");

			for( i=0 ; i<2 ; i++ ){
				
				m_tvCallerFirst[i].setTextSize(25);
				m_tvCallerFirst[i].setWidth( disp.widthPixels);

				m_tvCallerSecond[i].setTextSize(20);
				m_tvCallerSecond[i].setWidth( disp.widthPixels );
				
			}			
		}

		for( i=0 ; i<2 ; i++ ){
			// State text longer than 22 by HangulUtils.StringLength is shrunk to 20. Nothing here
			// enlarges it again.
			if( HangulUtils.StringLength( m_tvCallState[i].getText().toString() ) > 22 ){
				m_tvCallState[i].setTextSize(20);
			}
				
		}
		
	}
	
	
}
