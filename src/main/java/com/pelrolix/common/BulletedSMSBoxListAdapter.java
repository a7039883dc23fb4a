/*
 * Turns SMS box entries into list rows that show a contact name or number, the message text, a
 * date and a status icon. For each row it asks DatabaseManager.engine(null) to match the number to
 * a contact. It also re-reads the entry's "new" column by row id and writes it back into the item
 * before choosing the icon. Incoming messages show the unread icon only while that flag is 1, and
 * the read icon otherwise. Every other type maps straight through CallType.GetResource.
 */
package com.pelrolix.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrolix.app.R;
import com.pelrolix.database.DatabaseManager;

import java.util.ArrayList;

public class BulletedSMSBoxListAdapter extends ArrayAdapter {

	private final String TAG = "BulletedSMSBoxListAdapter" ;
	private Context mContext;
	/**
	 * Used only for its icon lookup. It needs a context because CallType is a View.
	 */
	private CallType mCallTypeIcon = null;
	public ArrayList<SMSBoxListItem> mItems;
		
	public BulletedSMSBoxListAdapter(Context context) {
		super(context, R.layout.smsbox_item);
		mContext = context;
		mItems = new ArrayList<SMSBoxListItem>();
		mCallTypeIcon = new CallType(mContext);
	}

	public void addItem(SMSBoxListItem bt) {
		mItems.add(bt);
	}
	
	public void setListItems(ArrayList bti) {
		mItems = bti;
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	public boolean areAllItemsSelectable() {
		return false;
	}
	
	public boolean isSelectable(int position) {
		return true;
	}
	
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// 高速化向け
		if (convertView == null) 
		{
			// Layout Inflaterを取得
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			convertView = inflater.inflate(R.layout.smsbox_item, parent, false);
		}	
		
		TextView tvNumber = (TextView)convertView.findViewById(R.id.phonenumber);
			
		if(DatabaseManager.engine(null) != null)
		{
			try { 
				// Shows the contact name when the number matches a contact, and the raw number
				// otherwise.
				PhoneType clsPhoneType = DatabaseManager.engine(null).getContactsPhoneType(mItems.get(position).getNumber()); 
				if (clsPhoneType != null) { 
					tvNumber.setText(clsPhoneType.getName()); 
				} 
				else { 
					tvNumber.setText(mItems.get(position).getNumber()); 
				} 
				// 〃SMS Box - Message テキスト表示。
				TextView tvMessage = (TextView)convertView.findViewById(R.id.message);
				tvMessage.setText(mItems.get(position).getMessage());
			
				//〃SMS Box - SMS 受信 時間 表示。
				TextView smsdate = (TextView)convertView.findViewById(R.id.smsdate);
				
				// A date of 0 counts as missing, and the date view is hidden.
				if(mItems.get(position).getDate() != 0L){
					smsdate.setText(AppUtils.DateToShortString(mItems.get(position).getDate())); // 日付
					smsdate.setVisibility(View.VISIBLE);
				}
				else{
					smsdate.setVisibility(View.GONE);
				}
				
				ImageView img = (ImageView)convertView.findViewById(R.id.img);
				Cursor cursor = DatabaseManager.engine(null).fetchSMSBox(mItems.get(position).getRowId());
				
				// A null cursor, or one already past its last row, leaves the item's new flag as
				// it was.
				if(cursor != null && !cursor.isAfterLast())
				{
					int colNew = cursor.getColumnIndex("new");
					int iNew = cursor.getInt(colNew);
					mItems.get(position).setNew(iNew);
				}
				
				// Closed apart from the read above, so a cursor that had no row is closed as well.
				if (cursor != null) { 
					cursor.close(); 
				} 
				
				if(mItems.get(position).getType() == mCallTypeIcon.SMS_INCOMING) 
				{
					if(mItems.get(position).getNew() == 1) 
					{ 
						img.setImageResource(mCallTypeIcon.GetResource(mItems.get(position).getType()) ); 
						}
						else 
						{
						img.setImageResource(mCallTypeIcon.GetResource(mCallTypeIcon.SMS_RECEIVE) ); 
						} 
				} 
				else 
				{
					img.setImageResource(mCallTypeIcon.GetResource(mItems.get(position).getType()) ); 
				} 
			} catch (Exception e) { 
				Log.e(TAG, "getView() e="+e.toString());
			} 
		}
		return convertView; 
	}
}
