/*
 * Shows a centered toast whose view is inflated from the app's toast layout, with the message
 * placed in the layout's text view. The resource-id overload resolves the string through the
 * stored context and hands it to the string overload.
 */
package com.pelrolix.common;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.R;

public class ToastPlayer {
    private Context mContext = null;

    public ToastPlayer(Context context)
    {
        this.mContext = context;
    }

    public void displayToast(int iID, int iPeriod)
    {
        Resources res = mContext.getResources();
        displayToast(res.getString(iID), iPeriod);
    }

    public void displayToast(String strMessage, int iPeriod)
    {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.toast,
                null);

        TextView text = (TextView) linear.findViewById(R.id.toastText);
        text.setText(strMessage);

        Toast toast = new Toast(mContext);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // iPeriod goes straight to setDuration, so it must be a Toast duration value such as
        // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toast.setDuration(iPeriod);
        toast.setView(linear);
        toast.show();
    }

}
