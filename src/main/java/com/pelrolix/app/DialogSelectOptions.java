package com.pelrolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelrolix.callmanager.CallSelectionDialog;
import com.pelrolix.callmanager.Receiver;

/**
 * The in-app "call this number" step. Callers set Receiver.m_bLocalOutgoing first, so
 * CallSelectionDialog routes the number straight through CallSelectService (SIP, call-back,
 * call-through or VCC, as the settings choose).
 */
public class DialogSelectOptions {
	private static final String TAG = "DialogSelectOptions";

	/**
	 * Returns true when the call step was started. Without a registered, logged-in stack nothing is
	 * started (the callers have already asked the user to log in) and the one-shot outgoing flag is
	 * cleared again.
	 */
	public boolean dialogSelectOptions(String strNumber, Context context) {
		Log.d(TAG, "dialogSelectOptions: " + strNumber);
		String strCallee = (strNumber == null) ? "" : strNumber.replaceAll("[ ()\\-]", "");

		if (strCallee.length() == 0
				|| Receiver.getInstance().engine() == null
				|| !Receiver.getInstance().engine().isRegistered()
				|| !Receiver.m_bLogin) {
			Receiver.m_bLocalOutgoing = false;
			return false;
		}

		// The call-back branch of CallSelectService dials m_strCallOrg[0], not its argument.
		Receiver.getInstance().m_strCallOrg[0] = strCallee;

		Intent intent = new Intent(context, CallSelectionDialog.class);
		// CallSelectionDialog takes the callee from the whole data string, so no scheme is added.
		intent.setData(Uri.parse(strCallee));
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return true;
	}
}
