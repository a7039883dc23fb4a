/*
 * Supplies contact rows, one per ContactsListItem, each showing a name, a phone number and the
 * contact photo. Items live in the adapter's own mItems list rather than in ArrayAdapter's list,
 * so getCount, getItem and getItemId all read mItems, and callers fill it through addItem or
 * setListItems. Each getView call uses the item's row id as a contact id to query the phone and
 * photo providers. The context must be an Activity, because rows are inflated and cursors are
 * managed through it.
 */
package com.pelrolix.common;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrolix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddressBookListItemAdapter extends ArrayAdapter{
	public static final String TAG = "AddressBookListItemAdapter";
	
	/**
	 * The column order is fixed by the index constants below, so inserting or reordering a column
	 * means updating those constants to match.
	 */
	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        Contacts._ID,                        	//0
        Contacts.DISPLAY_NAME,               	//1
        Contacts.STARRED,                    	//2
        Contacts.TIMES_CONTACTED,            	//3
        Contacts.CONTACT_PRESENCE,           	//4
        Contacts.PHOTO_ID,                   	//5
        Contacts.LOOKUP_KEY,                 	//6
        Contacts.HAS_PHONE_NUMBER,           	//7
    };
    
    static final int SUMMARY_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
    static final int SUMMARY_PRESENCE_statUS_COLUMN_INDEX = 4;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
    static final int SUMMARY_LOOKUP_KEY = 6;
    static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 7;

	
    /**
     * Backing list for all counts and lookups. Neither add method calls notifyDataSetChanged, so
     * the caller refreshes the list view after changing items.
     */
    private ArrayList<ContactsListItem> mItems;
    private Context mContext;

    public AddressBookListItemAdapter(Context context){
    	super(context, R.layout.addressbook_item);

    	mContext=context;
        mItems=new ArrayList<ContactsListItem>();
    }

    public void addItem(ContactsListItem bt){
        mItems.add(bt);
    }
    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up on the
     * next redraw.
     */
    public void setListItems(ArrayList bti){
        mItems=bti;
    }

    public int getCount(){
        return mItems.size();
    }

    public Object getItem(int position){
        return mItems.get(position);
    }

    public boolean areAllItemsSelectable(){
        return false;
    }

    public boolean isSelectable(int position){
        return true;
    }

    /**
     * The row id doubles as the contact id that getView uses for both the phone query and the
     * photo URI.
     */
    public long getItemId(int position){
        return mItems.get(position).getRowId();
    }

    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater=((Activity) mContext).getLayoutInflater();
        // A fresh row is inflated on every call and convertView is ignored, so each visible row
        // costs an inflate plus a provider query.
        View row=inflater.inflate(R.layout.addressbook_item, parent, false);
        TextView label=(TextView) row.findViewById(R.id.toptext); 
        TextView phonenumber=(TextView) row.findViewById(R.id.bottomtext); 
        ImageView icon =(ImageView)row.findViewById(R.id.iv);
        long lId=this.getItemId(position);;
        String strDisplayName = mItems.get(position).getDisplayString();
        label.setText(strDisplayName);
        Cursor phoneCursor = mContext.getContentResolver().query(Phone.CONTENT_URI, null,  
        		ContactsContract.Data.CONTACT_ID + "='" + lId +"'", null, null);  // all phone rows of this contact
        ((Activity)mContext).startManagingCursor(phoneCursor); 

        if(phoneCursor !=null){
            // Every phone row of the contact writes to the same text view, so the number left on
            // screen is the last one the cursor returns.
            while(phoneCursor.moveToNext()){ 
            	String number = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER)); 
            	String strNumberType = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE)); 

            	Log.v(TAG, "number=" + number);
            	// Known built-in types show the bare number. Anything else, such as the
            	// custom-label type stored as 0, gets its type code appended: number 12345 with
            	// type 0 shows as 12345(0).
            	switch (Integer.parseInt(strNumberType)){
            	case Phone.TYPE_ASSISTANT:
            	case Phone.TYPE_CALLBACK:
            	case Phone.TYPE_CAR:
            	case Phone.TYPE_COMPANY_MAIN:
            	case Phone.TYPE_FAX_HOME:
            	case Phone.TYPE_FAX_WORK:
            	case Phone.TYPE_HOME:
            	case Phone.TYPE_ISDN:
            	case Phone.TYPE_MAIN:
            	case Phone.TYPE_MMS:
            	case Phone.TYPE_MOBILE:
            	case Phone.TYPE_OTHER:
            	case Phone.TYPE_OTHER_FAX:
            	case Phone.TYPE_PAGER:
            	case Phone.TYPE_RADIO:
            	case Phone.TYPE_TELEX:
            	case Phone.TYPE_TTY_TDD:
            	case Phone.TYPE_WORK:
            	case Phone.TYPE_WORK_MOBILE:
            	case Phone.TYPE_WORK_PAGER:
            		phonenumber.setText(number);
            		break;
            	default:
            		phonenumber.setText(number+"("+strNumberType+")");
            		break;
            	
            	}
            } 
            
	        if(phoneCursor != null){
	            ((Activity)mContext).stopManagingCursor(phoneCursor);
	            phoneCursor.close();
	        }

            // The photo is found by contact URI. When no photo can be decoded, decodeStream yields
            // null and the image view is left without a bitmap.
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, lId);  
			InputStream input = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);  
            icon.setImageBitmap(BitmapFactory.decodeStream(input));
            if(input != null){
                // A close failure is only logged, because the bitmap has already been decoded by
                // this point.
                try {
                    input.close();
                } catch (IOException e) {
                    Log.w(TAG, "photo stream close failed", e);
                }
            }

	        if(phoneCursor != null){
	            ((Activity)mContext).stopManagingCursor(phoneCursor);
	            phoneCursor.close();
	        }
        }

        return row;
    }
    
}
