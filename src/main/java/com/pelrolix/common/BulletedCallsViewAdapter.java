/*
 * Shows CallsViewItem entries as rows with a number, an optional second number and a call-type
 * icon taken from CallType. Items are kept in mItems, which getCount and getItem read and addItem
 * or setListItems change. Rows are inflated from calls_view_item through the context, which must
 * be an Activity.
 */
package com.pelrolix.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrolix.app.R;

import java.util.ArrayList;

public class BulletedCallsViewAdapter extends ArrayAdapter {
	public static final String TAG = "BulletedCallsViewAdapter";
	
    private ArrayList<CallsViewItem> mItems;
    private CallType mCallTypeIcon = null;
    private Context mContext;

    public BulletedCallsViewAdapter(Context context){
        super(context, R.layout.calls_item);

        mContext=context;
        mItems=new ArrayList<CallsViewItem>();
        
        mCallTypeIcon = new CallType(mContext);
    }

    public void addItem(CallsViewItem bt){
        mItems.add(bt);
    }
    
    public void setListItems(ArrayList<CallsViewItem> bti){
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
     * Positions serve as ids, so ids are not stable when the list changes.
     */
    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        View row=convertView;

        // A recycled convertView is reused, so inflation happens only when no old row is offered.
        if (row == null) {
            LayoutInflater inflater=((Activity) mContext).getLayoutInflater();
            row=inflater.inflate(R.layout.calls_view_item, parent, false);
        }
        TextView tvPhoneNumber = (TextView) row.findViewById(R.id.phonenumber);
        TextView tvPhoneNumber2 = (TextView) row.findViewById(R.id.phonenumber2);
        
        
        tvPhoneNumber.setText( mItems.get(position).getNumber());
        // The second line is hidden when it is empty, and getNumber2 must not return null.
        // Visibility is set on both branches so that a recycled row does not keep its previous
        // state.
        if( mItems.get(position).getNumber2().length() >0 ){
        	tvPhoneNumber2.setText( mItems.get(position).getNumber2());
        	tvPhoneNumber2.setVisibility(View.VISIBLE);
        }else{
        	tvPhoneNumber2.setVisibility(View.GONE);
        }
        
        
        ImageView img=(ImageView) row.findViewById(R.id.img); 
    	int resId=mCallTypeIcon.GetResource(mItems.get(position).getType());
        img.setImageResource(resId);

        return row;
    }
}
