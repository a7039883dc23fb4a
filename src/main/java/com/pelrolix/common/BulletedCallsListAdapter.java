/*
 * Builds call-log rows from CallsListItem entries and pairs each number with a saved phone type
 * when one is found. For every row it first asks DatabaseManager.engine(null) for the number's
 * contacts phone type. If that finds nothing, it tries the address-book lookup by number and row
 * id, then fills the two text lines from whichever answer comes back. The date line, the icon from
 * CallType and the colours are set on every call. The context must be an Activity, and the
 * constructor argument chooses the row layout.
 */
package com.pelrolix.common;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

public class BulletedCallsListAdapter extends ArrayAdapter {
	public static final String TAG = "BulletedCallsListAdapter";
	
    private ArrayList<CallsListItem> mItems;
    private CallType mCallTypeIcon = null;
    private Context mContext;
	/**
	 * Layout inflated for new rows; the constructor replaces this default with its argument.
	 */
	private int m_iResID=R.layout.calls_item;

    public BulletedCallsListAdapter(Context context, int iResID){
        super(context, iResID);
        m_iResID=iResID;

        mContext=context;
        mItems=new ArrayList<CallsListItem>();
        
        mCallTypeIcon = new CallType(mContext);
    }

    public void addItem(CallsListItem bt){
        mItems.add(bt);
    }
    
    public void setListItems(ArrayList<CallsListItem> bti){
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
     * Ids are positions, so they change whenever items are inserted or the list is replaced.
     */
    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        View row=convertView;
        
        // Recycled rows are reused, which is why every text, colour and visibility below is set
        // again rather than assumed.
        if (row == null) {
            LayoutInflater inflater=((Activity) mContext).getLayoutInflater();
            row=inflater.inflate(m_iResID, parent, false);
        }
        
        try {
    		row.setBackgroundColor(0xffCCCCCC);
        	
    		TextView tvPhoneNumber = (TextView) row.findViewById(R.id.phonenumber);
    		TextView tvPhoneNumber2 = (TextView) row.findViewById(R.id.phonenumber2);
    		tvPhoneNumber.setTextColor(0xff000000);
    	    tvPhoneNumber2.setTextColor(0xff000000);
        	
			PhoneType clsPhoneType=null;
			// The engine is checked before each use. With no engine, both lookups are skipped and
			// the raw number branch is taken.
			if(DatabaseManager.engine(null) != null){
				clsPhoneType=DatabaseManager.engine(null).getContactsPhoneType( mItems.get(position).getNumber());
			}
			if(clsPhoneType == null && DatabaseManager.engine(null) != null){
				clsPhoneType=DatabaseManager.engine(null).getAddressBookContactsPhoneType( mItems.get(position).getNumber(), mItems.get(position).getRowId());
			}

			if(clsPhoneType != null){
				// A non-empty display name is appended in parentheses to the stored name, so name
				// Office with display Front desk gives Office(Front desk).
				if(mItems.get(position).getDisplayName() != null && mItems.get(position).getDisplayName().length() > 0 ){
					tvPhoneNumber.setText( clsPhoneType.getName() +"(" +mItems.get(position).getDisplayName()+")");
				}else{
					tvPhoneNumber.setText( clsPhoneType.getName());
				}
				// Custom or unknown type codes fall back to the undefinedTypeLabel string, and the
				// second line then reads that label followed by the number.
				CharSequence strPhoneType=Phone.getTypeLabel(mContext.getResources(),clsPhoneType.getType(),mContext.getString(R.string.undefinedTypeLabel));
				tvPhoneNumber2.setText( strPhoneType +" "+ mItems.get(position).getNumber() );
			}else{
				Log.v(TAG, "prinelioCall 1");
				if(mItems.get(position).equals("vcc") || mItems.get(position).equals("") ){
					
					tvPhoneNumber.setText( mItems.get(position+1).getNumber());
					Log.v(TAG, "prinelioCall 3 getNumber = " + mItems.get(position+1).getNumber() );
			
					tvPhoneNumber2.setText( mItems.get(position+1).getDisplayName());
				    Log.v(TAG, "prinelioCall 3 getDisplayName = " + mItems.get(position+1).getDisplayName() );
			        }
				else
				  {    
				    tvPhoneNumber.setText( mItems.get(position).getNumber());
				    Log.v(TAG, "prinelioCall 1 getNumber = " + mItems.get(position).getNumber() );
			
					tvPhoneNumber2.setText( mItems.get(position).getDisplayName());
					Log.v(TAG, "prinelioCall 1 getDisplayName = " + mItems.get(position).getDisplayName() );
			        }
			}

    		TextView calldate = (TextView) row.findViewById(R.id.calldate);
    		calldate.setTextColor(0xff000000);
    	    // A zero date means none was recorded, so the date view is hidden; otherwise it shows
    	    // the short MM/dd HH:mm form.
    	    if (mItems.get(position).getDate() != 0) {
    	    	     calldate.setVisibility(View.VISIBLE);
    	    	     calldate.setText(AppUtils.DateToShortString(mItems.get(position).getDate()));
    	    	     Log.i(TAG,"born calldate = " + AppUtils.DateToShortString(mItems.get(position).getDate()));
    	    	     }
    	   else{ calldate.setVisibility(View.GONE);
    	   }
        	
        	
	    	ImageView img=(ImageView) row.findViewById(R.id.img); 
    		Log.v(TAG, "getView getType = " + mItems.get(position).getType()
					+", position=" + position
					+", size = " + mItems.size());
    	    int resId=mCallTypeIcon.GetResource(mItems.get(position).getType());
	    	img.setImageResource(resId);
	    	((TextView) row.findViewById(R.id.callrecord)).setTextColor(0xffff0000);
        } catch (Exception e) {
			Log.e(TAG, "getView() e=" + e.toString());

        }    
        return row;
    }
}
