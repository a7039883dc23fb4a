/*
 * Turns a list of contact detail entries into list rows, picking one of two row layouts from each
 * entry's type code. Codes 1, 2, 3 and 7 go to Phone.getTypeLabel as phone types and get call, SMS
 * and shortcut icons. Codes 1001 to 1004 are e-mail entries, and their row opens a mail composer
 * when tapped. The call and SMS taps first read the Receiver singleton's SIP stack and login flag.
 * When it is not registered or not logged in, they show a toast and send the
 * "startRegisterService" state event. smsClick, mailClick and dialogSelectOption are public and
 * are also the targets of these row listeners.
 */
package com.pelrolix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrolix.app.CallService;
import com.pelrolix.app.DialogSelectOptions;
import com.pelrolix.app.PageContactsView;
import com.pelrolix.app.PageSMSWrite;
import com.pelrolix.app.R;
import com.pelrolix.app.ShortCut;
import com.pelrolix.callmanager.Receiver;

import java.util.ArrayList;

/**
 * The row count, items and ids come only from mItems, through the overrides below, not from
 * ArrayAdapter's own storage.
 */
public class BulletedContactsViewListAdapter extends ArrayAdapter {

	private Context mContext;
	/**
	 * setListItems replaces this reference outright, so a later addItem appends to whatever list
	 * was passed in.
	 */
	private ArrayList<ContactsViewListItem> mItems;
	private int mPosition;
	/**
	 * Holds the last value returned by dialogSelectOption.
	 */
	private boolean result = true;
	public CallService callservice;
	public static final String TAG = "BulletedContactsListAdapter"; 
	
	// 選択項目番号を保存するワーク
	private int nSelecteditemNum = 0;
	public String strSrcNum = new String();
	
	public BulletedContactsViewListAdapter(Context context) 
	{
		super(context, R.layout.contactsview_item);
		mContext = context;
		mItems = new ArrayList<ContactsViewListItem>();
	}

	public void addItem(ContactsViewListItem bt) 
	{
		mItems.add(bt);
	}
	
	// 電話帳の詳細表示ListViewにセットする。
	public void setListItems(ArrayList bti) 
	{
		// Keeps the caller's list itself rather than a copy, so the caller's later changes show up
		// in getCount and getView. Its elements must be ContactsViewListItem, or the cast in
		// getView fails.
		mItems = bti;
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public Object getItem(int position) 
	{
		return mItems.get(position);
	}
	
	public boolean areAllItemsSelectable() 
	{
		return false;
	}
	
	public boolean isSelectable(int position) 
	{
		return true;

	}
	
	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The recycled view is dropped, so every call inflates a fresh row of the right layout for
		// its type and attaches new listeners. The two layouts differ, so a recycled row could be
		// of the wrong kind.
		convertView = null;
		TextView tvPhoneNumberType;
		TextView tvPhoneNumber;
		ImageView ivPhoneIcon;
		ImageView ivSmsIcon;
		ImageView ivShortcutIcon;
		RelativeLayout phoneLayout;
		LinearLayout smsLayout;

		
		// Layout Inflaterを取得
		LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		
		mPosition = position;

		int iPhoneType = mItems.get(position).getType();
		
		if( (iPhoneType == 3) || (iPhoneType == 2) || (iPhoneType == 1) || (iPhoneType == 7) )
		{
			convertView = inflater.inflate(R.layout.contactsview_item, parent, false);
			
			tvPhoneNumberType = (TextView)convertView.findViewById(R.id.phoneNumberType);
			// The label is looked up from the context's resources, so it follows the device
			// language.
			tvPhoneNumberType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), iPhoneType, mContext.getString(R.string.undefinedTypeLabel)).toString());
			
			tvPhoneNumber = (TextView)convertView.findViewById(R.id.phoneNumber);
			tvPhoneNumber.setText(mItems.get(position).getNumber());
			
			ivPhoneIcon = (ImageView)convertView.findViewById(R.id.phoneIcon);
			ivSmsIcon = (ImageView)convertView.findViewById(R.id.smsIcon);
			ivShortcutIcon = (ImageView)convertView.findViewById(R.id.shortcutIcon);
			ivPhoneIcon.setImageResource(R.drawable.ic_call);
			ivSmsIcon.setImageResource(R.drawable.main_send_sms);
			ivShortcutIcon.setImageResource(android.R.drawable.ic_menu_set_as);
	
			phoneLayout =  (RelativeLayout)convertView.findViewById(R.id.phoneLayout);
			smsLayout =  (LinearLayout)convertView.findViewById(R.id.smsLayout);
			// The number is kept as the SMS layout's tag so the SMS listener can read it back at
			// click time.
			smsLayout.setTag(mItems.get(position).getNumber());
			
			// 短縮番号作成の場合に使用するナンバー
			final String strGetNumber = mItems.get(position).getNumber();
			
			ivPhoneIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the number shown in the row at tap time.
					TextView tvPhoneNumber = (TextView)phoneLayout.findViewById(R.id.phoneNumber);
					
					// ログインされたか?
					if ( (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered() )|| !Receiver.getInstance().m_bLogin) {
						Receiver.getInstance().displayToast(mContext.getString(R.string.login_first), 0);
						Receiver.getInstance().StateEvent(0, "startRegisterService");
					}

					// ダイアログ表示(通常、hidden番号)
					dialogSelectOption(tvPhoneNumber.getText().toString());
				}
			});
		
			ivSmsIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// SMS writing opens only when the stack is registered and logged in. smsClick
					// repeats this check itself.
					if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered() || !Receiver.getInstance().m_bLogin) {
						
						Receiver.getInstance().displayToast(mContext.getString(R.string.login_first), 0);
						Receiver.getInstance().StateEvent(0, "startRegisterService");
					} else {
					
					String strNumber = (String)smsLayout.getTag();
					TextView tvSmsNumber = (TextView)smsLayout.findViewById(R.id.phoneNumber);
					smsClick(strNumber);
					}
				}
			});
			
			
			// ショートカット作成アイコンのタップ処理
			ivShortcutIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					ShortCut shortcut = new ShortCut();
					
					if(strGetNumber != null)
					{
						Log.i(TAG, "strGetNumber != null");					
						// The shortcut name comes from a new PageContactsView instance, not from
						// this adapter's items. Nothing happens when that name is null.
						PageContactsView pagecontactsview = new PageContactsView();
						
						if(pagecontactsview.getName() != null) 					
						{
							Log.i(TAG, "pagecontactsviw.mstrName != null");
							shortcut.removeShortcut(pagecontactsview.getName());
							shortcut.addShortcut(pagecontactsview.getName(), strGetNumber);
						
							Receiver.getInstance().displayToast(R.string.Create_Shortcut, 0);						
						}		
					}			
				}											
			});
						
		}
		// e-mail address用
        else if (iPhoneType == 1002 || iPhoneType == 1004 || iPhoneType == 1001 || iPhoneType == 1003 )
		{
			// For e-mail codes, 1000 is subtracted to get the Email type passed to getTypeLabel,
			// so 1002 becomes 2. Only phoneLayout gets a listener in this layout. It passes the
			// shown address to mailClick.
			convertView = inflater.inflate(R.layout.contactsview_item2, parent, false);
			tvPhoneNumberType = (TextView)convertView.findViewById(R.id.phoneNumberType);
			tvPhoneNumberType.setText(ContactsContract.CommonDataKinds.Email.getTypeLabel(mContext.getResources(), iPhoneType-1000, mContext.getString(R.string.undefinedTypeLabel)).toString());
			tvPhoneNumber = (TextView)convertView.findViewById(R.id.phoneNumber);
			tvPhoneNumber.setText(mItems.get(position).getNumber());
			
			ivPhoneIcon = (ImageView)convertView.findViewById(R.id.phoneIcon);
			ivSmsIcon = (ImageView)convertView.findViewById(R.id.smsIcon);
			ivShortcutIcon = (ImageView)convertView.findViewById(R.id.shortcutIcon);
			ivPhoneIcon.setImageResource(R.drawable.main_mail_send);

			phoneLayout =  (RelativeLayout)convertView.findViewById(R.id.phoneLayout);
			smsLayout =  (LinearLayout)convertView.findViewById(R.id.smsLayout);	

			phoneLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView tvPhoneNumber = (TextView)phoneLayout.findViewById(R.id.phoneNumber);
					mailClick(tvPhoneNumber.getText().toString());
				}
			});
		}

		return convertView;
	}
	
	/**
	 * Does nothing when Receiver's mContext is null. When the stack is registered and logged in,
	 * it opens PageSMSWrite with the "number" extra stripped of hyphens, so "090-1234-5678"
	 * becomes "09012345678". A null number is passed on as null.
	 */
	public void smsClick(String strNumber) 
	{
		
		if (Receiver.getInstance().mContext != null) {
			if (Receiver.getInstance().mSipStack == null || !Receiver.getInstance().mSipStack.isRegistered() || !Receiver.getInstance().m_bLogin) {
				
				Receiver.getInstance().displayToast(getString(R.string.login_first), 0);
				Receiver.getInstance().StateEvent(0, "startRegisterService");
			} 
			else 
			{
				Intent intent = new Intent(getContext(), PageSMSWrite.class);
				intent.putExtra("number", strNumber != null ? strNumber.replace("-", "") : strNumber);
				// getContext() is the Activity given to the constructor, so the new screen starts
				// in the current task.
				getContext().startActivity(intent);
			}
		}
	}
	
	/**
	 * Resolves a string resource through the stored context for smsClick.
	 */
	private String getString(int loginFirst) {
		return mContext.getString(loginFirst);
	}
	
	public void mailClick(String strNumber) {
		// Sends to one recipient, the given address, with an empty subject and body. startActivity
		// throws ActivityNotFoundException if no app accepts the intent.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {strNumber});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		getContext().startActivity(emailIntent);
	}
	
	/** 
	 * ダイアログ表示(通常、hidden番号) 
	 * @param Number 相手先の番号 
	 */ 
	public boolean dialogSelectOption(String Number){ 
		// Receiver's m_bLocalOutgoing is set before the dialog opens, whatever the dialog then
		// returns.
		Receiver.getInstance().m_bLocalOutgoing = true;
		DialogSelectOptions DlgSO = new DialogSelectOptions();
		// The dialog's result is both stored in the field and returned.
		result = DlgSO.dialogSelectOptions(Number,mContext);

		return result;
	}
	
}
