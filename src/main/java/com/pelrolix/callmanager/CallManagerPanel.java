/*
 * Horizontal LinearLayout that fills its parent and exposes public fields for caller info, call
 * status, duration and a slide-down hint; the constructor sets only layout and orientation and
 * assigns none of these fields.
 */
package com.pelrolix.callmanager;

import android.content.Context;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallManagerPanel extends LinearLayout
{
	public TextView m_tvCallerInfoFirst;
	public TextView m_tvCallerInfoSecond;

	public ImageView m_ivCallStatus;
	public TextView m_tvCallStatus;
	public LinearLayout m_llCallerInfo;

	public Chronometer m_crCallduration;
	public TextView m_tvSlideDownHint;

	@SuppressWarnings("deprecation")
	public CallManagerPanel(Context context){
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		setOrientation(HORIZONTAL);

		new TextView(context);
	}
}
