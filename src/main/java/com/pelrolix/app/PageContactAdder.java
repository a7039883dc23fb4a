/*
 * Screen for creating or editing one contact of four phone numbers, a name and an email, stored in
 * the app's contacts table through DatabaseManager. onCreate wires the fields and spinners, then
 * Initialize reads the launching intent's row id, name, number and phone type and calls reloadList
 * to fill the form from a stored row and/or the passed number. A row id of 0 means a new contact;
 * if the passed name already exists, a dialog lets the user pick a new entry or the existing one,
 * which reloadList loads. The save button validates name and email, then createContactEntry
 * inserts or updates the row and the activity finishes on success.
 */
package com.pelrolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.database.DatabaseManager;

import java.util.ArrayList;

public final class PageContactAdder extends Activity 
{
	public final static String TAG = "ContactsAdder";

    public static final String ACCOUNT_NAME = "com.pelrolix.app.ContactsAdder.ACCOUNT_NAME";
    public static final String ACCOUNT_TYPE = "com.pelrolix.app.ContactsAdder.ACCOUNT_TYPE";
	
	/**
	 * Index i of mNumberEditText and mNumberTypeSpinner is the same slot, stored as column
	 * number{i+1} and number{i+1}_type.
	 */
	private EditText mContactNameEditText;
	private EditText[]mNumberEditText;
	private EditText mContactEmailEditText;
	private Button mContactSaveButton;
	/**
	 * Spinner position to Phone type table: 0 work, 1 mobile, 2 home, 3 other; createContactEntry
	 * maps selections through it and reloadList maps stored types back by hand in the same order.
	 */
	private ArrayList<Integer> mContactPhoneTypes;
	private Spinner[] mNumberTypeSpinner;

    /**
     * 0 when the user wants a new contact, 1 when they chose the existing contact in
     * showTypeSelect; reloadList only queries by name when this is 1.
     */
    private int mTypeSelect = 0;
    private InputFilter []mFilter = null;
    /**
     * 0 means insert on save; any other value is the _id of the row to update, and reloadList
     * overwrites it with the _id of whatever row it loads.
     */
    private long mRowId;
    private String mStrName;
    private String mStrNumber;
    private int mnPhoneType;

	/**
	 * Kept as a field so the dialog's click listener can cancel the dialog that contains it.
	 */
	AlertDialog alert = null;
	/**
	 * Runs during construction, before onCreate, so DatabaseManager.engine(null) must already be
	 * set up when this activity is created.
	 */
	private  SQLiteDatabase db = DatabaseManager.engine(null).GetDatabase();
    	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.v(TAG, "Activity State: onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_adder);       

        // Both filters go on every number field: at most 60 characters, and only the listed
        // dialling characters.
        mFilter = new InputFilter[2];
        mFilter[0] = new InputFilter.LengthFilter(60); 
        // Rebuilds the inserted text keeping only allowed characters, so pasting "12a3" inserts
        // "123" and typing a letter inserts nothing because the empty result replaces it.
        mFilter[1] = new InputFilter() {
			
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
			{
				String strAvalible = "";
				
				for (int i = start; i < end; i++) 
				{
					if("0123456789#*+(-) ".indexOf(source.charAt(i)) >= 0)
						strAvalible += source.charAt(i);
				}
		        return strAvalible;
			}
				
		}; 

        //Get views for text fields
        mContactNameEditText = (EditText) findViewById(R.id.contactNameEditText);
        mNumberEditText = new EditText[4];
        mNumberEditText[0] = (EditText) findViewById(R.id.contactWorkEditText);
        mNumberEditText[1] = (EditText) findViewById(R.id.contactMobileEditText);
        mNumberEditText[2] = (EditText) findViewById(R.id.contactHomeEditText);
        mNumberEditText[3] = (EditText) findViewById(R.id.contactOtherEditText);
        // The phone input type only picks the keyboard; the filters are what actually restrict the
        // characters.
        for(int i=0; i<4; i++) 
        {
        	mNumberEditText[i].setInputType(InputType.TYPE_CLASS_PHONE);
            mNumberEditText[i].setFilters(mFilter);
        }
        
        
        //Spinner
        mNumberTypeSpinner = new Spinner[4];
        mNumberTypeSpinner[0] = (Spinner) findViewById(R.id.contactWorkTypeSpinner);
        mNumberTypeSpinner[1] = (Spinner) findViewById(R.id.contactMobileTypeSpinner);
        mNumberTypeSpinner[2] = (Spinner) findViewById(R.id.contactHomeTypeSpinner);
        mNumberTypeSpinner[3] = (Spinner) findViewById(R.id.contactOtherTypeSpinner);
        mContactEmailEditText = (EditText) findViewById(R.id.contactEmailEditText);
        mContactSaveButton = (Button) findViewById(R.id.contactSaveButton);
        
        //Fill in spinner 
        mContactPhoneTypes = new ArrayList<Integer>();
        mContactPhoneTypes.add(Phone.TYPE_WORK);
        mContactPhoneTypes.add(Phone.TYPE_MOBILE);
        mContactPhoneTypes.add(Phone.TYPE_HOME);
        mContactPhoneTypes.add(Phone.TYPE_OTHER);
        
        // One adapter is shared by all four spinners, so they all offer the same four labels in
        // the order of mContactPhoneTypes.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for(int phonetype : mContactPhoneTypes) 
        {
            // The last argument is the label used for a type without a built-in label.
            adapter.add(Phone.getTypeLabel(getResources(), phonetype,
                            getString(R.string.undefinedTypeLabel)).toString());
        }
        
        for(int i=0; i<4; i++)
        {
        	mNumberTypeSpinner[i].setAdapter(adapter);
            mNumberTypeSpinner[i].setPrompt(getString(R.string.selectType));
            adapter.notifyDataSetChanged();
        }
        
		mContactSaveButton.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View view) 
            {
            	// The name is required; the email is optional but, if given, must pass CheckEmail
            	// before saving.
            	String strName = mContactNameEditText.getText().toString().trim();
            	String []strNumber = new String[]{mNumberEditText[0].getText().toString(),
            			mNumberEditText[1].getText().toString(),
            			mNumberEditText[2].getText().toString(),
            			mNumberEditText[3].getText().toString()};
            	
				Log.v(TAG, "Toast mContactSaveButton.setOnClickListener(new View.OnClickListener() ");
				if(strName.length() > 0)
	            {
					String strEmail = mContactEmailEditText.getText().toString().trim();
					if(strEmail.length() > 0 && CheckEmail(strEmail) == false)
					{
						Receiver.getInstance().displayToast(getString(R.string.please_enter_a_contact_mail), Toast.LENGTH_SHORT);
					}
					else 
					{
						onSaveButtonClicked();
					}
	            }
	            else
	            {
	   				Receiver.getInstance().displayToast(getString(R.string.please_enter_a_contact_name), Toast.LENGTH_SHORT);
	            }
            }
        });
         
    	// The fields must already be bound above, since Initialize and reloadList write into them.
    	Initialize(getIntent());
    	PageContacts.m_bShowWriter = true;	
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        Log.d(TAG, "onNewIntent: ");
    }

    private void Initialize(Intent intent)
    {
        // Missing extras give rowid 0 (new contact), null name and number, and phone type 0, which
        // reloadList places in the "other" slot.
        mRowId = intent.getLongExtra("rowid", 0L);
    	mStrName = intent.getStringExtra("name");
    	mStrNumber = intent.getStringExtra("number");
    	mnPhoneType = intent.getIntExtra("phonetype", 0);

    	Log.v(TAG, "mnPhoneType  = " + mnPhoneType);
    	Log.v(TAG, "mnPhoneType  mStrNumber = " + mStrNumber);

        mContactNameEditText.setText("");
        mNumberEditText[0].setText("");
        mNumberEditText[1].setText("");
        mNumberEditText[2].setText("");
        mNumberEditText[3].setText("");
        mContactEmailEditText.setText("");
        
        for(int i=0; i<4; i++)
        {
        	// Each slot starts on its own type: work, mobile, home, other.
        	mNumberTypeSpinner[i].setSelection(i);
        }
        
    	if(mRowId == 0)
    	{
       		boolean bExist = false;
	    	// A non-empty result means a contact with this name is stored, so the user is asked
	    	// whether to add a new one or edit it.
	    	Cursor cursor = DatabaseManager.engine(null).fetchContactsByName(mStrName);
	    	if(cursor != null && cursor.isAfterLast() == false)
	    	{
	    		bExist = true;
	    	}
	       
			if(cursor != null)
				cursor.close();
	    	
	    	if(bExist == true)
	    	{
	    		showTypeSelect();
	    	}
    	}

    	if(mStrNumber != null && mStrNumber.length() > 0)
		{
    		// Strips formatting before reloadList's check, which drops the number if anything
    		// other than digits, '#', '*' or '+' remains.
    		mStrNumber = SetReplaceStartCallNumber(mStrNumber);
		}

        reloadList();
        
   }

    public String SetReplaceStartCallNumber(String strCallee)
    {
    	String strNumber = strCallee;
		Log.v(TAG, "StartCall onItemClick 1 = " + strNumber);
		// Removes spaces, parentheses and dashes: "(02) 555-1234" becomes "025551234".
		strNumber = strNumber.replaceAll(" ", "");
		strNumber = strNumber.replaceAll("\\(", "");
		strNumber = strNumber.replaceAll("\\)", "");
		strNumber = strNumber.replaceAll("-", "");
		strNumber = strNumber.replaceAll("", "");
		Log.v(TAG, "StartCall onItemClick 2 = " + strNumber);
		
		return strNumber;
    }

    
	private void showTypeSelect() 
	{
		Log.d(TAG, "showTypeSelect: ");
		// Item 0 is a new contact and item 1 the existing one, matching the values reloadList
		// tests in mTypeSelect.
		CharSequence[] Countries = {getText(R.string.addContactsNew), getText(R.string.addContactsExist)};   
    
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);    
		
		alt_bld.setTitle(getText(R.string.addContactButtonLabel));
		alt_bld.setSingleChoiceItems(Countries, 0, new DialogInterface.OnClickListener() 
		{            
			public void onClick(DialogInterface dialog, int item) 
			{ 
				// Choosing item 1 makes reloadList fetch the row by name and set mRowId to its
				// _id, so a later save updates that row instead of inserting.
				mTypeSelect = item;
				if(reloadList() == false)
				{
					mTypeSelect = 0;
					mRowId = 0;
					reloadList();
				}
				else 
				{
					Log.v(TAG, "Toast alt_bld.setSingleChoiceItems(Countries, 0,  ");
					Receiver.getInstance().displayToast(Countries[item].toString(), Toast.LENGTH_LONG);
				}
				
				// Closes the dialog on the first choice; alert was assigned before show, so it is
				// set here.
				alert.cancel();
			}    
		});    
		
		alert = alt_bld.create();    
		alert.show();    
	}	
    
    private void onSaveButtonClicked() 
    {
    	Log.v(TAG, "Save button clicked");

    	// Cleared before the save attempt, so it stays false even when validation below fails and
    	// the screen stays open.
    	PageContacts.m_bShowWriter = false;
    	if(createContactEntry() == true)
    	{
	        finish();
    	}
    }
    
    
    protected boolean createContactEntry()
    {
        Log.d(TAG, "createContactEntry: ");

        String []strNumber = new String[4];
		int []iNumberType = new int[4];
		String strEmail;
        // Every email is saved with the home type; the form has no email type choice.
        int iTypeEmail = Email.TYPE_HOME;

		String strName = mContactNameEditText.getText().toString().trim();
        for(int i=0; i<4; i++)
        {
			strNumber[i] = mNumberEditText[i].getText().toString().trim();
			// The spinner position indexes mContactPhoneTypes, so position 2 saves
			// Phone.TYPE_HOME.
			iNumberType[i] = mContactPhoneTypes.get(mNumberTypeSpinner[i].getSelectedItemPosition()); 	
        }

		strEmail = mContactEmailEditText.getText().toString().trim();
	
        // Every stored contact is read once so new numbers can be checked against existing rows.
        String sql = "select * from contacts";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        db.getMaximumSize();        
        int n1 = 0, n2 = 0, n3 = 0, n4 = 0, i, cols;
        Log.i(TAG, "mRowId = " + mRowId);
        
        // Runs once; each early return closes the cursor itself before leaving.
        do 
        {
	        // At least one of the four numbers must be non-empty, whatever else is filled in.
	        if(strNumber[0].toString().length() > 0 || strNumber[1].toString().length() > 0 || strNumber[2].toString().length() > 0 || strNumber[3].toString().length() > 0)
	        {        
	            if(mRowId == 0)
	            {
	                // refuse new contacts once the configured maximum is reached
	                if(AppSettings.m_iScreenMaxContacts == DatabaseManager.engine(null).getCountContacts())
	                {
						Receiver.getInstance().displayToast(getString(R.string.contactsisexceeding), Toast.LENGTH_SHORT);
						cursor.close();
	                    return false;
	                }

					// Duplicates are checked slot by slot: a number typed in the second field only
					// matches rows whose number2 equals it, so "123" as mobile does not clash with
					// a row holding "123" as number1; empty fields never match.
					if (cursor.moveToFirst()) 
					{
						cols = cursor.getColumnCount();
						do
						{
							for (i = 0; i < cols; i ++) 
							{
								if(cursor.getColumnName(i).equals("number1")) 
								{
									if(strNumber[0].equals(cursor.getString(i)) && strNumber[0].toString().length() > 0)
										n1 ++;
								}
								else if(cursor.getColumnName(i).equals("number2")) 
								{
									if(strNumber[1].equals(cursor.getString(i)) && strNumber[1].toString().length() > 0)
										n2 ++;
								}
								else if(cursor.getColumnName(i).equals("number3")) 
								{
									if(strNumber[2].equals(cursor.getString(i)) && strNumber[2].toString().length() > 0)
										n3 ++;
								}
								else if(cursor.getColumnName(i).equals("number4")) 
								{
									if(strNumber[3].equals(cursor.getString(i)) && strNumber[3].toString().length() > 0)
										n4 ++;
								}
							}
						}while(cursor.moveToNext());			
					}
					
					// Any match in any slot rejects the whole new contact.
					if(n1 != 0 || n2 != 0 || n3 != 0 || n4 != 0) 
					{
						Receiver.getInstance().displayToast(getString(R.string.msgDuplicatedReceipant), Toast.LENGTH_SHORT);
						cursor.close();
						return false;
					}
	                
					// Numbers are stored as the trimmed field text, so spaces, dashes and
					// parentheses allowed by the input filter are kept.
					DatabaseManager.engine(null).insertContacts(strName, "", "", strNumber, iNumberType, 0, strEmail, iTypeEmail, "", "");
	            }
	            else
	            {
					if (cursor.moveToFirst()) 
					{
						cols = cursor.getColumnCount();
						do
						{
							for (i = 0; i < cols; i ++) 
							{
					    		if(cursor.getColumnName(i).equals("number1")) 
								{
									if(strNumber[0].equals(cursor.getString(i)) && strNumber[0].toString().length() > 0)
										n1 ++;
									
									Log.i(TAG, "numner1 = " + strNumber[0] + ", 1 = " + cursor.getString(i) + ", n1 = " + n1);
								}
								else if(cursor.getColumnName(i).equals("number2")) 
								{
									if(strNumber[1].equals(cursor.getString(i)) && strNumber[1].toString().length() > 0)
										n2 ++;
									Log.i(TAG, "numner2 = " + strNumber[1] + ", 2 = " + cursor.getString(i) + ", n2 = " + n2);
								}
								else if(cursor.getColumnName(i).equals("number3")) 
								{
									if(strNumber[2].equals(cursor.getString(i)) && strNumber[2].toString().length() > 0)
										n3 ++;
                                    Log.i(TAG, "numner3 = " + strNumber[2] + ", 3 = " + cursor.getString(i) + ", n3 = " + n3);
								}
								else if(cursor.getColumnName(i).equals("number4")) 
								{
									if(strNumber[3].equals(cursor.getString(i)) && strNumber[3].toString().length() > 0)
										n4 ++;
                                    Log.i(TAG, "numner4 = " + strNumber[3] + ", 4 = " + cursor.getString(i) + ", n4 = " + n4);
								}
							}
						}while(cursor.moveToNext());			
					}

					// Updates the row chosen by mRowId with the current form values; no count
					// limit or duplicate rejection applies on this path.
					DatabaseManager.engine(null).updateContacts(mRowId, strName, "", "", strNumber, iNumberType, 0, strEmail, iTypeEmail, "", "");
	            }
	        }
	        else 
	        {
				Receiver.getInstance().displayToast(getBaseContext().getResources().getString(R.string.please_enter_phonenumber), Toast.LENGTH_SHORT);
				cursor.close();
	        	return false;
	        }
        }while(false);

    	if(cursor != null)
    		cursor.close();

        return true;
    }
    
    public boolean reloadList()
    {
        Log.d(TAG, "reloadList: ");
        int []iNumberColumn;
        int []iNumberTypeColumn;
    	int rowidColumn;
    	int nameColumn;
    	int idColumn;
    	int mainPhoneColumn;
    	int emailColumn;
    	int groupColumn;

    	int i, j;
        Cursor cursor = null;
    	
        iNumberColumn = new int[4];
        iNumberTypeColumn = new int[4];

        String []strNumber = new String[4];
		int []iNumberType = new int[4];
		// Resets numbers, types and email before loading; the name field is only overwritten below
		// when a name or row is available.
		for(i=0; i<4; i++)
		{
			mNumberEditText[i].setText("");
			mNumberTypeSpinner[i].setSelection(i);
		}
        mContactEmailEditText.setText("");
        
    	// A row id takes priority; otherwise the name is copied to the form, and the stored row is
    	// fetched only if the user chose the existing contact.
    	if(mRowId != 0)
    	{
            cursor = DatabaseManager.engine(null).fetchContacts(mRowId);
    	}
    	else if(mStrName != null && mStrName.length() > 0)
    	{
    		mContactNameEditText.setText(mStrName);
    		if(mTypeSelect == 1)
    			cursor = DatabaseManager.engine(null).fetchContactsByName(mStrName);
    	}
    	
    	// Only the first row of the cursor is loaded.
    	if(cursor != null && cursor.isAfterLast() == false)
    	{
            rowidColumn = cursor.getColumnIndex("_id");
            nameColumn = cursor.getColumnIndex("account_name");
            idColumn = cursor.getColumnIndex("contact_id");
            iNumberColumn[0] = cursor.getColumnIndex("number1");
            iNumberTypeColumn[0] = cursor.getColumnIndex("number1_type");
            iNumberColumn[1] = cursor.getColumnIndex("number2");
            iNumberTypeColumn[1] = cursor.getColumnIndex("number2_type");
            iNumberColumn[2] = cursor.getColumnIndex("number3");
            iNumberTypeColumn[2] = cursor.getColumnIndex("number3_type");
            iNumberColumn[3] = cursor.getColumnIndex("number4");
            iNumberTypeColumn[3] = cursor.getColumnIndex("number4_type");
            
            mainPhoneColumn = cursor.getColumnIndex("main_phone");
            emailColumn = cursor.getColumnIndex("email");
            groupColumn = cursor.getColumnIndex("groupname");
            
            // Taking the loaded row's id makes the next save update this row.
            mRowId = cursor.getLong(rowidColumn);
    		String strName = cursor.getString(nameColumn);
    		cursor.getString(idColumn);
    		cursor.getInt(mainPhoneColumn);
			String strEmail = cursor.getString(emailColumn);
    		cursor.getString(groupColumn);
    		
        	mContactNameEditText.setText(strName);
        	
            for(i=0; i<4; i++)
            {
				strNumber[i] = cursor.getString(iNumberColumn[i]);
				iNumberType[i] = cursor.getInt(iNumberTypeColumn[i]);
            	if(strNumber[i] != null && strNumber[i].length() > 0)
            	{
            		mNumberEditText[i].setText(strNumber[i]);
                    // Stored types outside the four spinner types leave the slot's spinner at its
                    // default position.
                    if (Phone.TYPE_WORK == iNumberType[i]) 
                    {
                        mNumberTypeSpinner[i].setSelection(0);
                    }
                    else if (Phone.TYPE_MOBILE== iNumberType[i]) 
                    {
                        mNumberTypeSpinner[i].setSelection(1);
                    }
                    else if (Phone.TYPE_HOME == iNumberType[i]) 
                    {
                        mNumberTypeSpinner[i].setSelection(2);
                    }
                    else if (Phone.TYPE_OTHER == iNumberType[i]) 
                    {
                        mNumberTypeSpinner[i].setSelection(3);
                    }
            	}
            }
    		
			if(strEmail != null && strEmail.length() > 0)
				mContactEmailEditText.setText(strEmail);
    	}
    	
		if(cursor != null)
			cursor.close();
		
		// Any character other than digits, '#', '*' or '+' discards the passed number; after
		// normalization "025551234" is kept but "025x" is not.
		if(mStrNumber != null)
		{
			for(j=0; j<mStrNumber.length(); j++)
			{
				if("0123456789#*+".indexOf(mStrNumber.charAt(j)) < 0)
				{
					mStrNumber = null;
					break;
				}
			}
		}
		
		if(mStrNumber != null)
		{
			// The passed number overwrites whichever slot matches its phone type, even one just
			// filled from the database, and is selected and focused so the user can retype it.
			if(mnPhoneType == Phone.TYPE_WORK)
			{
				mNumberEditText[0].setText(mStrNumber);
				mNumberTypeSpinner[0].setSelection(0);     
				
				mNumberEditText[0].selectAll();
				mNumberEditText[0].requestFocus();
			}
			else if(mnPhoneType == Phone.TYPE_MOBILE)
			{
				mNumberEditText[1].setText(mStrNumber);
				mNumberTypeSpinner[1].setSelection(1);   
				
				mNumberEditText[1].selectAll();
				mNumberEditText[1].requestFocus();
			}
			else if(mnPhoneType == Phone.TYPE_HOME)
			{
				mNumberEditText[2].setText(mStrNumber);
				mNumberTypeSpinner[2].setSelection(2);  
				
				mNumberEditText[2].selectAll();
				mNumberEditText[2].requestFocus();
			}
			else 
			{
				mNumberEditText[3].setText(mStrNumber);
				mNumberTypeSpinner[3].setSelection(3);   
				
				mNumberEditText[3].selectAll();
				mNumberEditText[3].requestFocus();
			}
		}
		
		if(mContactNameEditText.getText().toString().length() == 0)
		{
			mContactNameEditText.requestFocus();
		}
		
		// The result is true on every path shown.
		return true;
    }
    
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		// itemCallback handles no items, so every menu item falls through to the base Activity.
		return itemCallback(item) || super.onOptionsItemSelected(item);			
	}
	
    private boolean itemCallback(MenuItem item) 
    {
        Log.d(TAG, "itemCallback: " + item.getItemId());    	
		return false;
	}
 
    public boolean CheckEmail(String strEmail)
    {
        Log.d(TAG, "CheckEmail: " + strEmail);

    	if(
    		strEmail.indexOf("/") < 0 && 
    		strEmail.indexOf(".@") < 0 && 
    		strEmail.indexOf("@.") < 0 && 
    		strEmail.indexOf("@@") < 0 && 
    		strEmail.indexOf(",") < 0 && 
    	    strEmail.indexOf(" ") < 0 && 
    	    strEmail.indexOf("http") < 0 && 
    	    strEmail.indexOf("@") != -1 && 
    	    strEmail.indexOf(".") != -1 && 
    	    strEmail.indexOf("@") != 0 &&
    	    strEmail.indexOf(".") != 0
    	)
    	{
    		return true;
		}

        return false;        	
    }


    public void onResume()
    {
    	super.onResume();
        Log.d(TAG, "onResume: ");
        Receiver.getInstance().ResumeCheck();
    }
    
	public void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy: ");
    }    
    
    @Override
    public void onBackPressed()
    {
		// Cleared before the base class finishes the activity, matching the save path.
		PageContacts.m_bShowWriter = false;
		super.onBackPressed();
    	Log.d(TAG, "onBackPressed: ");
    }
}
