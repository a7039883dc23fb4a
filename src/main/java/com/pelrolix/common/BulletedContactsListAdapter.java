/*
 * Renders ContactsListItem entries as rows with a display string and an icon chosen by address
 * type. Items live in mItems, which getCount and getItem read and which addItem or setListItems
 * change. The caller refreshes the view after making changes. The context must be an Activity for
 * inflation.
 */
package com.pelrolix.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrolix.app.R;

import java.util.ArrayList;

public class BulletedContactsListAdapter extends ArrayAdapter {
	public static final String TAG = "BulletedContactsListAdapter";
	
    private ArrayList<ContactsListItem> mItems;
    private Context mContext;
	private int mnAddressType;

    public BulletedContactsListAdapter(Context context){
        super(context, R.layout.contacts_item);

        mContext=context;
        mnAddressType=0;
        mItems=new ArrayList<ContactsListItem>();
    }

    public void addItem(ContactsListItem bt){
        mItems.add(bt);
    }
    
    /**
     * Stores the given raw list itself. Its elements are read as ContactsListItem, so an element
     * of another type fails inside getView's try block.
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

    public View getView(int position, View convertView, ViewGroup parent){
        View row=convertView;

        if (row == null) {
            LayoutInflater inflater=((Activity) mContext).getLayoutInflater();
            row=inflater.inflate(R.layout.contacts_item, parent, false);
        }
        try {
            TextView label=(TextView) row.findViewById(R.id.contactEntryText); 

	        label.setText(mItems.get(position).getDisplayString());
	        // Address type 0 shows the name-card icon, and every other value shows the contacts
	        // icon. Both branches set the image, so a recycled row loses its old icon.
	        if(mItems.get(position).getAddressType() == 0){
		        ImageView img=(ImageView) row.findViewById(R.id.contactIcon); 
		        img.setImageResource(R.drawable.namecard);
	        }else{
		        ImageView img=(ImageView) row.findViewById(R.id.contactIcon); 
		        img.setImageResource(R.drawable.contacts);
	        }
		} catch (Exception e) {
			Log.e(TAG, "getView() e=" + e.toString());
		}
       
        return row;
    }
}
