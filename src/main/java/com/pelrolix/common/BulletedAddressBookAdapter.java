package com.pelrolix.common;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrolix.app.R;

import java.util.ArrayList;

/**
 * Lists the phone's contacts for PageAddressBook: the name, and below it the number type label and
 * the number.
 */
public class BulletedAddressBookAdapter extends ArrayAdapter {
	public static final String TAG = "BulletedAddressBookAdapter";

	private ArrayList<AddressBookItem> mItems;
	private Context mContext;

	public BulletedAddressBookAdapter(Context context) {
		super(context, R.layout.addrlistview);

		mContext = context;
		mItems = new ArrayList<AddressBookItem>();
	}

	/**
	 * Replaces the list by reference, so the loader's later additions show after
	 * notifyDataSetChanged.
	 */
	public void setListItems(ArrayList<AddressBookItem> bti) {
		mItems = bti;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(R.layout.addrlistview, parent, false);
		}
		try {
			AddressBookItem item = mItems.get(position);
			TextView tvName = (TextView) row.findViewById(R.id.callName);
			TextView tvNumber = (TextView) row.findViewById(R.id.callNUmber);

			tvName.setText(item.getDisplayString());
			// for example "Mobile 010-1234-5678"; unknown type codes use undefinedTypeLabel
			CharSequence strPhoneType = Phone.getTypeLabel(mContext.getResources(), item.getType(),
					mContext.getString(R.string.undefinedTypeLabel));
			tvNumber.setText(strPhoneType + " " + item.getNumber());
		} catch (Exception e) {
			Log.e(TAG, "getView() e=" + e.toString());
		}

		return row;
	}
}
