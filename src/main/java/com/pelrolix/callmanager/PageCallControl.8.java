package com.pelrolix.callmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.PageAudioSettings;
import com.pelrolix.common.CallStateEvent;
import java.util.HashMap;

public class PageCallControl extends Activity implements View.OnClickListener, CallStateEvent
{
	public ImageView[] m_imageCallState;
	public View[] m_btnHold;

	public Button[] m_btnHold2;
	public static Button m_btnDialer;

	public boolean[] m_bHold;
	private boolean m_bDialer;

	private boolean mDTMFToneEnabled;
	private int m_iTransferType;
	private View m_btnDial;
	private View m_btnTransfer;

	private EditText mEditTextDigits;

	private View button;

	Handler mHandler;

	// Hashmaps to map a view ID to a keypad display character,
	// a view ID to a dialer field key press, and a character to a DTMF tone
	private static final HashMap<Integer, Character> mDialMap = new HashMap<Integer, Character>();
	/**
	 * Static maps are shared by all instances; put replaces existing entries, so refilling them on
	 * every initDialScreen call leaves one entry per key.
	 */
	private static final HashMap<Integer, Integer> mKeyCodeMap = new HashMap<Integer, Integer>();
	private static final HashMap<Character, Integer> mToneMap = new HashMap<Character, Integer>();

	public AudioManager Audiomanager;

	/**
	 * Every view ID in mDialMap must exist in the current layout, or setOnClickListener throws.
	 * Safe to call repeatedly, since map entries and listeners are replaced rather than added.
	 */
	private void initDialScreen() {
		Log.d("PageCallControl", "initDialScreen: " );
		mEditTextDigits = (EditText) findViewById(R.id.dial_edittext);

		// Map buttons to keypad characters
		mDialMap.put(R.id.dial1_button, '1');
		mDialMap.put(R.id.dial2_button, '2');
		mDialMap.put(R.id.dial3_button, '3');
		mDialMap.put(R.id.dial4_button, '4');
		mDialMap.put(R.id.dial5_button, '5');
		mDialMap.put(R.id.dial6_button, '6');
		mDialMap.put(R.id.dial7_button, '7');
		mDialMap.put(R.id.dial8_button, '8');
		mDialMap.put(R.id.dial9_button, '9');
		mDialMap.put(R.id.dial0_button, '0');
		mDialMap.put(R.id.dialpound_button, '#');
		mDialMap.put(R.id.dialstar_button, '*');
		mDialMap.put(R.id.dialdel_button, '<');		// Delete

		// Map buttons to KeyEvents for EditText view
		mKeyCodeMap.put(R.id.dial1_button, KeyEvent.KEYCODE_1);
		mKeyCodeMap.put(R.id.dial2_button, KeyEvent.KEYCODE_2);
		mKeyCodeMap.put(R.id.dial3_button, KeyEvent.KEYCODE_3);
		mKeyCodeMap.put(R.id.dial4_button, KeyEvent.KEYCODE_4);
		mKeyCodeMap.put(R.id.dial5_button, KeyEvent.KEYCODE_5);
		mKeyCodeMap.put(R.id.dial6_button, KeyEvent.KEYCODE_6);
		mKeyCodeMap.put(R.id.dial7_button, KeyEvent.KEYCODE_7);
		mKeyCodeMap.put(R.id.dial8_button, KeyEvent.KEYCODE_8);
		mKeyCodeMap.put(R.id.dial9_button, KeyEvent.KEYCODE_9);
		mKeyCodeMap.put(R.id.dial0_button, KeyEvent.KEYCODE_0);
		mKeyCodeMap.put(R.id.dialpound_button, KeyEvent.KEYCODE_POUND);
		mKeyCodeMap.put(R.id.dialstar_button, KeyEvent.KEYCODE_STAR);
		mKeyCodeMap.put(R.id.dialdel_button, KeyEvent.KEYCODE_DEL);		/* Delete a single char */

		// Map chars to DTMF tones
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

		for( int viewId : mDialMap.keySet() ) {
			button = findViewById( viewId );
			button.setOnClickListener(this);
		}

		// Keeps touches from the user's face from pressing keypad buttons during a call.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES );
	}	// initDialScreen

	// Called for all button clicks on the keypad.
	@Override
	public void onClick(View v) {
		Log.d("PageCallControl", "onClick: " );
		initDialScreen();

		int viewId = v.getId();

		// Convert the view ID to a keypad character to send as DTMF
		playTone( mDialMap.get( viewId ) );
		// Send to the EditText view to display it
		keyPressed( mKeyCodeMap.get( viewId ) );
	}	// onClick

	/* Generate a key down event for the dial edittext component (which displays the digits,
	 * but is not a button) */

	private void keyPressed(int keyCode){
		Log.d("PageCallControl", "keyPressed: " + keyCode );
		// Only ACTION_DOWN is sent; the EditText inserts the digit at the cursor, or deletes one
		// character for KEYCODE_DEL.
		KeyEvent event = new KeyEvent( KeyEvent.ACTION_DOWN, keyCode);
		mEditTextDigits.onKeyDown( keyCode, event);
	}	// keyPressed

	/**
	 * Appends at the end regardless of cursor position and plays no tone.
	 */
	void appendDigit( char cDigit ){
		Log.d("PageCallControl", "appendDigit: " + cDigit );
		Editable editable = mEditTextDigits.getText();
		editable.append(cDigit);
	}	// appendDigit

	/**
	 * Send a DTMF tone corresponding to the specified character
	 *
	 * @param chTone character code of the dialer button to send ( 0 - 9, #, *, <)
	 */
	void playTone( char chTone )
	{
		Log.d("PageCallControl", "playTone: " + chTone );

		// No DTMF while either line is in call state 1
		if (Receiver.getInstance().m_iCallState[0] == 1 ||
				Receiver.getInstance().m_iCallState[1] == 1) {
			;
		} else {
			// Ignore the delete button, and do not send while dialing for a transfer or conference
			if (chTone != '<' && mDTMFToneEnabled && m_iTransferType == -1) {
				// Send the tone if the engine is available; the result is not checked
				if (Receiver.getInstance().engine() != null) {
					// Sends a one-character string, for example "5".
					Receiver.getInstance().engine().SendDtmf(String.valueOf(chTone));
				}
			}
		}
	}	// playTone

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d("PageCallControl", "onCreateContextMenu: " );

		if (v == m_btnTransfer) {
		
			menu.setHeaderIcon(null);
			// The header title is set only on API level 23 and below.
			if(Build.VERSION.SDK_INT <=23){
				menu.setHeaderTitle(R.string.selectWork);
			}
			
			// Item IDs 2 to 4 must match the cases in applyContextMenuChoice.
			menu.add(0, 2, 0, R.string.menu_transfer);
			menu.add(0, 3, 0, R.string.menu_transfer_immediate);
			menu.add(0, 4, 0, R.string.menu_conference_call);

		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		Log.d("PageCallControl", "onContextItemSelected: " + item.getItemId() );
		// applyContextMenuChoice returns false only when a transfer is refused in conference mode,
		// so super handles only that case.
		return applyContextMenuChoice( item ) || super.onContextItemSelected(item);
	}

	// Process the context menu once selected
	private boolean applyContextMenuChoice( MenuItem item )
	{
		Log.d("PageCallControl", "applyContextMenuChoice: " + item.getItemId() );

		switch( item.getItemId() ){
			case 2:
				if( Receiver.getInstance().engine().m_bConferenceMode == true ){
					Receiver.getInstance().displayToast( R.string.notacceptablehere, Toast.LENGTH_LONG );
					return false;
				}
				Receiver.getInstance().engine().m_bConferenceMode = false;
				callTransfer();
				return true;

			case 3:
				if( Receiver.getInstance().engine().m_bConferenceMode == true ){
					Receiver.getInstance().displayToast( R.string.notacceptablehere, Toast.LENGTH_LONG );
					return false;
				}
				Receiver.getInstance().engine().m_bConferenceMode = false;
				callTransferImmediate();
				return true;
			case 4:
				Receiver.getInstance().engine().m_bConferenceMode = true;
				callConference();
				return true;

			case 5:
				// End the call on line 0 unless it is held locally
				if ((Receiver.getInstance().engine().m_bLocalHold[0] == true) && (m_bHold[0] == true)) {
					Log.d("PageCallControl", "applyContextMenuChoice: UA_STATE_INCALL : m_bLocalHold[0] == true && m_bHold[0] == true " );
					Receiver.getInstance().displayToast( R.string.Releasetostop, Toast.LENGTH_LONG );
					return true;
				}

				Receiver.getInstance().stopCall( 0 );
				return true;

			case 6:
				if (Receiver.getInstance().engine() != null)
					Receiver.getInstance().engine().m_bConferenceMode = false;
				if (m_btnHold2[0].getText().equals(getString(R.string.hold1))
						&& m_bHold[0]) {
					if (Receiver.getInstance().getStateMode(1) == 3
							&& m_btnHold2[1].getText().equals(getString(R.string.hold))
							&& !m_bHold[1]) {
						m_bHold[1] = true;
						m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[1].setText(R.string.hold1);
						m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  "+m_btnHold2[1].getText());
						CheckHold(1,2000);
					} else {
						m_bHold[0] = false;
						m_btnHold[0].setBackgroundResource(R.drawable.btn_hold_xml);
						m_btnHold2[0].setText(R.string.hold);
						m_btnHold2[0].setTextColor(Color.parseColor("#FFFFFF"));
						m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0);
						m_imageCallState[0].setImageResource(R.drawable.picture_dialing_connected);
						Log.i("btn2", "btn_release_xml  "+m_btnHold2[0].getText());
						CheckHold(0,2000);
					}
				} else {
					if (m_btnHold2[0].getText().equals(getString(R.string.hold))
							&& !m_bHold[0]) {
						m_bHold[0] = true;
						m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[0].setText(R.string.hold1);
						m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  "+m_btnHold2[0].getText());
						CheckHold(0,2000);
						Log.i("PageCallControl", "m_btnDialer.setEnabled(false) 1");
						m_btnDialer.setEnabled(false);
					}
				}
				return true;

			case 7:
				Receiver.getInstance().stopCall(1);
				return true;

			case 8:
				if (Receiver.getInstance().engine() != null)
					Receiver.getInstance().engine().m_bConferenceMode = false;
				if (m_btnHold2[1].getText().equals(getString(R.string.hold1))
						&& m_bHold[1]) {
					if (Receiver.getInstance().getStateMode(0) == 3
							&& m_btnHold2[0].getText().equals(getString(R.string.hold))
							&& !m_bHold[0]) {
						m_bHold[0] = true;
						m_btnHold[0].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[0].setText(R.string.hold1);
						m_btnHold2[0].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[0].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[0].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  "+m_btnHold2[0].getText());
						CheckHold(0,2000);
					} else {
						m_bHold[1] = false;
						m_btnHold[1].setBackgroundResource(R.drawable.btn_hold_xml);
						m_btnHold2[1].setText(R.string.hold);
						m_btnHold2[1].setTextColor(Color.parseColor("#FFFFFF"));
						m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hold, 0, 0, 0);
						m_imageCallState[1].setImageResource(R.drawable.picture_dialing_connected);
						Log.i("btn2", "btn_release_xml  "+m_btnHold2[1].getText());
						CheckHold(1,2000);
					}
				} else {
					if (m_btnHold2[1].getText().equals(getString(R.string.hold))
							&& !m_bHold[1]) {
						m_bHold[1] = true;
						m_btnHold[1].setBackgroundResource(R.drawable.btn_release_xml);
						m_btnHold2[1].setText(R.string.hold1);
						m_btnHold2[1].setTextColor(Color.parseColor("#F89521"));
						m_btnHold2[1].setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						m_imageCallState[1].setImageResource(R.drawable.picture_dialing_hold);
						Log.i("btn2", "btn_hold_xml  " + m_btnHold2[1].getText());
						CheckHold(1, 2000);
						Log.i("PageCallControl", "m_btnDialer.setEnabled(false) 2");
						m_btnDialer.setEnabled(false);
					}
				}
				return true;
		}
		// Unknown item IDs are also reported as handled.
		return true;
	}	// applyContextMenuChoice

	private void callTransfer() {
		Log.d("PageCallControl", "callTransfer: " );
		// Any value other than -1 stops playTone from sending DTMF, so digits typed for the
		// transfer target are not heard by the current call.
		m_iTransferType = 2;
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);

		Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[0] = " + Receiver.getInstance().m_iCallID[0]);
		Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[1] = " + Receiver.getInstance().m_iCallID[1]);
		if (Receiver.getInstance().m_iCallID[0] > -1) {
			Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[0] > ");
			m_bHold[0] = true;
			setHold(0, m_bHold[0]);
			CheckHold(0,0);
		} else {
			Log.v("PageCallControl","XrosTransfer Receiver.getInstance().m_iCallID[0] < ");
			m_bHold[1] = true;
			setHold(1, m_bHold[1]);
			CheckHold(1,0);
		}

		EnableCheckDialerButton();
	}	// callTransfer

	/**
	 * Same setup as callTransfer, with type 3.
	 */
	private void callTransferImmediate() {
		Log.d("PageCallControl", "callTransferImmediate: " );
		m_iTransferType = 3;
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		if (Receiver.getInstance().m_iCallID[0] > -1) {
			m_bHold[0] = true;
			setHold(0, m_bHold[0]);
			CheckHold(0,0);
		} else {
			m_bHold[1] = true;
			setHold(1, m_bHold[1]);
			CheckHold(1,0);
		}

		EnableCheckDialerButton();
	}	// callTransferImmediate

	/**
	 * Same setup as callTransfer, with type 4; the conference flag is set by the caller before
	 * this runs.
	 */
	private void callConference() {
		Log.d("PageCallControl", "callConference: " );
		m_iTransferType = 4;
		LinearLayout tl = (LinearLayout) findViewById(R.id.groupDialer);
		tl.setVisibility(View.VISIBLE);
		m_btnDialer.setSelected(true);
		m_bDialer = true;
		m_btnDial.setVisibility(View.VISIBLE);
		m_btnDial.setEnabled(true);
		m_btnTransfer.setVisibility(View.GONE);
		if (Receiver.getInstance().m_iCallID[0] > -1) {
			System.out.println("callConference iCallId == 0");
			m_bHold[0] = true;
			setHold(0, m_bHold[0]);
			CheckHold(0,0);
		} else {
			System.out.println("callConference iCallId == 1");
			m_bHold[1] = true;
			setHold(1, m_bHold[1]);
			CheckHold(1,0);
		}
		EnableCheckDialerButton();
	}	// callConference


	// Event handler responsible for updating the call screen state
	@Override
	public void setStateEvent(int type, String state) {
		Log.v("PageCallControl", "setStateEvent(" + type + "," + state + ")");
		if (state.equals("MediaActive")) {
			// Cancels any pending delayed caller-info update so it cannot overwrite the newer
			// media state.
			mHandler.removeMessages(3013);
			sendHandleMessage(3006, 0L, type);
		} else if (state.equals("MediaLocalHold")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3007, 0L, 0);
		} else if (state.equals("MediaRemoteHold")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3008, 0L, 0);
		} else if (state.equals("MediaNone")) {
			sendHandleMessage(3009, 0L, type);
		} else if (state.equals("MediaHold")) {
			sendHandleMessage(3021, 0L, 0);
		} else if (state.equals("CallStopped")) {
			Log.i("PageCallControl", "20151211 CallStopped");
			sendHandleMessage(3010, 0L, type);
		} else if (state.equals("UpdateCallerInfo")) {
			mHandler.removeMessages(3013);
			sendHandleMessage(3013, 0L, type);
		} else if (state.equals("UpdateCallerInfo_Delay")) {
			// Because sendHandleMessage removes earlier 3013 messages first, repeated delayed
			// events restart the 2000 ms wait.
			sendHandleMessage(3013, 2000L, type);
			Log.v("PageCallControl", "Lege UpdateCallerInfo_Delay");
		} else if (state.equals("CheckRecord")) {
			// Runs directly on the calling thread, not through the handler.
			CheckRecord(type);
		}else if (state.equals("MSG_BACK")) {
			sendHandleMessage(3003, 0L, 0);
			Log.i("PageCallControl", "setStateEvent MSG_BACK");
		}
	} // SetStateEvent

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		int action, keycode;
		action = event.getAction();
		keycode = event.getKeyCode();

		Log.d("PageCallControl", "dispatchKeyEvent: action=" + action + ", keycode=" + keycode );

		// The ring stream is adjusted while either line is in call state 1, and the voice call
		// stream otherwise.
		int streamType = AudioManager.STREAM_VOICE_CALL;

		if (Receiver.getInstance().m_iCallState[0] == 1
				|| Receiver.getInstance().m_iCallState[1] == 1) {
			streamType = AudioManager.STREAM_RING;
		}

		switch (keycode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Adjust the volume when the key is released
				if (action == KeyEvent.ACTION_UP) {
					// Fetched on first use and kept for later key events.
					if (Audiomanager == null)
						Audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
					Audiomanager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
				}
				// Both down and up events are consumed so the system does not adjust volume as
				// well. Only the release adjusts, so a held key changes the volume one step.
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Adjust the volume when the key is released
				if (action == KeyEvent.ACTION_UP) {
					if (Audiomanager == null)
						Audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
					Audiomanager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
				}
				return true;

			default:
				return super.dispatchKeyEvent(event);
		}	// switch

	}	// dispatchKeyEvent

	/**
	 * Removes any queued message with the same code before posting, so at most one message per
	 * code is pending and the latest arg1 wins. For example, two 3013 messages sent 500 ms apart
	 * with a 2000 ms delay deliver once, 2000 ms after the second. Does nothing when mHandler is
	 * null.
	 */
	public void sendHandleMessage( int what, long delay, int iData  ) {
		Log.d("PageCallControl", "sendHandleMessage: what=" + what + ", delay=" + delay + ", iData=" + iData );

		if( mHandler != null ) {
			Message m = mHandler.obtainMessage();
			m.what   = what;
			m.arg1   = iData;

			// Remove any messages of this type that are queued up
			mHandler.removeMessages( what );
			mHandler.sendMessageDelayed( m, delay );
		}	// if
	}	// sendHandleMessage

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		Log.d("PageCallControl", "onOptionsItemSelected: " + item.getItemId() );
		return applyMenuChoice( item ) || super.onContextItemSelected(item);
	}

	// Process options menu selections
	private boolean applyMenuChoice( MenuItem item )
	{
		Log.d("PageCallControl", "applyMenuChoice: " + item.getItemId() );

		// Every item ID leads to a return of true, so the super fallback in onOptionsItemSelected
		// is never reached.
		switch( item.getItemId() ){
			case 92:
				// Show a page with audio settings
				Intent mPreferenceIntent = new Intent(this, PageAudioSettings.class);
				Log.v("PageCallControl", "startActivityForResult(PageAudioSettings.class)");
				// The request code equals the menu item ID, 92; a result handler must test the
				// same value.
				startActivityForResult( mPreferenceIntent, 92 );
				break;
		}	// switch

		// Indicate the selection has been handled
		return true;
	} // applyMenuChoice
}	// PageCallControl
