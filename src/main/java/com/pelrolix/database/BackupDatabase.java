/*
 * Screen that backs up and restores app data as XML files in the iPECS_Communicator folder on
 * external storage. Each button handler checks storage, lists existing backups, shows a naming or
 * choice dialog where needed, and starts one of three AsyncTasks: database tables, system
 * settings, or account settings. Imports first stop RegisterService and release the OneShotAlarm2
 * alarm; each task restarts both in the background after its work. Only in the database task is
 * that restart not tied to a successful import. The shared list field carries the backup names
 * from ReadFileList into the dialogs that check or offer them.
 */
package com.pelrolix.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrolix.app.R;
import com.pelrolix.app.settings.AppSettings;
import com.pelrolix.callmanager.OneShotAlarm2;
import com.pelrolix.callmanager.Receiver;
import com.pelrolix.callmanager.RegisterService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity holding ten buttons, each wired in onCreate to one export or import flow, plus the
 * file-list helper and the three background tasks they start.
 */
public class BackupDatabase extends Activity {

	private static final String TAG = "PortDatabase";
	/**
	 * ReadFileList empties this list before it reads the folder, so names from an earlier listing
	 * (one whose dialog was left with back, say) never show up again as duplicates or as import
	 * choices.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private Button mBtnExportContactsToSdButton;
	private Button mBtnImportContactsFromSdButton;
	private Button mBtnExportCallsToSdButton;
	private Button mBtnImportCallsFromSdButton;
	private Button mBtnExportsmsboxToSdButton;
	private Button mBtnImportsmsboxFromSdButton;
	private Button mBtnExportStXmlToSdButton;
	private Button mBtnImportStXmlFromSdButton;
	private Button mBtnExportStXmlToAccountButton;
	private Button mBtnImportStXmlToAccountButton;
	/**
	 * Set at the end of onCreate; the settings and account tasks call restore methods on it after
	 * a successful import. Clicks can only come after onCreate returns, so it is already set when
	 * a task runs.
	 */
	public AppSettings mAppSetting = null;
	/**
	 * Replaced with a new exporter each time an account task runs its background step.
	 */
	public SettingXmlExporterAccount cSettingXmlExporterAccount = null;

	public static final String XMLFileName = "Account.xml";// settings file name
	/**
	 * Name picked in an import dialog, without prefix or ".xml"; written by the single-choice
	 * listener and read by the OK handler.
	 */
	private String selectFilename = new String();
	private String strAccountName = new String(); 

	/**
	 * Wires every button; nothing runs until a button is tapped, and the last step fetches the app
	 * settings object used by the tasks.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		setContentView(R.layout.backupdatabase);

		// Declared final so the anonymous click handlers below can inflate the save-dialog layout
		// with it.
		final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mBtnExportContactsToSdButton = (Button) findViewById(R.id.exportcontactstosdbutton);
		mBtnExportContactsToSdButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "mBtnExportContactsToSdButton: onClick: ");
						if (isExternalStorageAvail()) {
							final ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
							mExportData.m_StrMethod = "export";
							// Arguments are folder name, file name and method; the task reads them
							// in that order as args[0..2].
							mExportData.execute("iPECS_Communicator", "User_Contacts_Data.xml", "export");
						}
						else
						{
							Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
						}
					}
				});

		mBtnImportContactsFromSdButton = (Button) findViewById(R.id.importcontactsfromsdbutton);
		mBtnImportContactsFromSdButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "mBtnImportContactsFromSdButton: onClick: ");
						if (isExternalStorageAvail()) {
							//即先stop RegisterService 和 OneShotAlarm2
							
							BackupDatabase.this.stopService(new Intent(BackupDatabase.this, RegisterService.class));
					    	Receiver.getInstance().releaseAlarm(OneShotAlarm2.class);
							
							final ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
							mExportData.m_StrMethod = "import";
							mExportData.execute("iPECS_Communicator", "User_Contacts_Data.xml", "import");
						}
						else
						{
							Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
						}
					}
				});

		mBtnExportCallsToSdButton = (Button) findViewById(R.id.exportcallstosdbutton);
		mBtnExportCallsToSdButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "mBtnExportCallsToSdButton: onClick: ");
						if (isExternalStorageAvail()) {
							final ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
							mExportData.m_StrMethod = "export";
							mExportData.execute("iPECS_Communicator", "User_Calls_Data.xml", "export");
						}
						else
						{
							Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
						}
					}
				});

		mBtnImportCallsFromSdButton = (Button) findViewById(R.id.importcallsfromsdbutton);
		mBtnImportCallsFromSdButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "mBtnImportCallsFromSdButton: onClick: ");
						if (isExternalStorageAvail()) {
							
							//即先stop RegisterService 和 OneShotAlarm2
							BackupDatabase.this.stopService(new Intent(BackupDatabase.this, RegisterService.class));
					    	Receiver.getInstance().releaseAlarm(OneShotAlarm2.class);
							
							final ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
							mExportData.m_StrMethod = "import";
							mExportData.execute("iPECS_Communicator", "User_Calls_Data.xml", "import");
						}
						else
						{
							Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
						}
					}
				});
		
		mBtnExportsmsboxToSdButton = (Button) findViewById(R.id.exportsmsboxtosdbutton);
		mBtnExportsmsboxToSdButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "mBtnExportsmsboxToSdButton: onClick: ");
						if (isExternalStorageAvail()) {
							final ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
							mExportData.m_StrMethod = "export";
							mExportData.execute("iPECS_Communicator", "User_Smsbox_Data.xml", "export");
						}
						else
						{
							Receiver.getInstance().displayToast(getString(R.string.storagefail), Toast.LENGTH_SHORT);
						}
					}
				});

		mBtnImportsmsboxFromSdButton = (Button) findViewById(R.id.importsmsboxfromsdbutton);
		mBtnImportsmsboxFromSdButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "mBtnImportsmsboxFromSdButton: onClick: ");
						if (isExternalStorageAvail()) {
							//即先stop RegisterService 和 OneShotAlarm2
							BackupDatabase.this.stopService(new Intent(BackupDatabase.this, RegisterService.class));
					    	Receiver.getInstance().releaseAlarm(OneShotAlarm2.class);
					    	
							final ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
							mExportData.m_StrMethod = "import";
							mExportData.execute("iPECS_Communicator", "User_Smsbox_Data.xml", "import");
						}
						else
						{
							Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
						}
					}
				});
		
	mBtnExportStXmlToSdButton = (Button) findViewById(R.id.exportsettingxmlfromsdbutton);
	mBtnExportStXmlToSdButton .setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "mBtnExportStXmlToSdButton: onClick: ");
			// Runs before the storage check, so the list is filled even when the export is then
			// refused.
			ReadFileList("Config");
			if (isExternalStorageAvail()) {

				// A new layout is inflated on every click, because one view cannot be set on two
				// dialogs.
				final LinearLayout SaveLayout = (LinearLayout) inflater.inflate(R.layout.savesettingxml, null);
				AlertDialog.Builder mSaveDlg = new AlertDialog.Builder(BackupDatabase.this);
				EditText filename = ((EditText) SaveLayout.findViewById(R.id.savefilename));								
				// The hint shows the first server address only while the field is empty; it is
				// never used as the file name.
				filename.setHint(Receiver.getInstance().mAppSetting.m_strServerAddress[0]);
						
				final TextView view = (TextView) SaveLayout.findViewById(R.id.tv_savesettingxml);	
				mSaveDlg.setTitle(getString(R.string.SaveSetting_systemconfigtitle))
						.setView(SaveLayout)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
									
							public void onClick(DialogInterface dialog,int which) {
										Log.d(TAG, "mBtnExportStXmlToSdButton: onClick: OK ");
										EditText filename = ((EditText) SaveLayout.findViewById(R.id.savefilename));
										filename.setHint(Receiver.getInstance().mAppSetting.m_strSipServerIp);
										TextView view = (TextView) SaveLayout.findViewById(R.id.tv_savesettingxml);
			
										// Both branches build the same name from the typed text,
										// so an empty entry gives a name made of the SIP server IP
										// alone.
										if (filename.getText().toString().length() == 0) 
										{
											// Built in the same form ReadFileList stores: typed
											// "A" with IP "x" gives "A (x)", which is matched
											// against the stripped names in list.
											String find = filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ")";																
											for (int i = 0; i < list.size(); i++)
											{
												
												if(find.equals(list.get(i)))
												{
													// A matching name stops the export here, so an
													// existing backup is never overwritten from this
													// dialog.
													Receiver.getInstance().displayToast(R.string.Duplicatefilenames, Toast.LENGTH_SHORT);
													list.clear();		
													return;
												}
																			
											}
																							
											final ExportSTDataAsXmlTask mExportData = new ExportSTDataAsXmlTask();
											// Adds the prefix and extension that ReadFileList
											// strips: "A (x)" is written as "Systemconfig_A
											// (x).xml".
											mExportData.execute("iPECS_Communicator", "Systemconfig_"+filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ").xml", "export");
										}
										else
										{
											String find = filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ")";																
											for (int i = 0; i < list.size(); i++)
											{
												
												if(find.equals(list.get(i)))
												{
													Receiver.getInstance().displayToast(R.string.Duplicatefilenames, Toast.LENGTH_SHORT);
													list.clear();		
													return;
												}										
											}
											
											final ExportSTDataAsXmlTask mExportData = new ExportSTDataAsXmlTask();
											mExportData.execute("iPECS_Communicator", "Systemconfig_"+filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ").xml", "export");	
										}
										// Clears the names after the task starts, so the next
										// click reads the folder again.
										list.clear();		
									}
								})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Log.d(TAG, "mBtnExportStXmlToSdButton: onClick: NO ");
										// Starts another instance of this activity on top of the
										// current one; the current one is not finished here.
										final Intent refresh = new Intent(BackupDatabase.this,BackupDatabase.class);
										startActivity(refresh);
										list.clear();
									}
								}).create();
						mSaveDlg.show();
			} 
			else 
			{
				Receiver.getInstance().displayToast("External storage is not available, unable to export data.",Toast.LENGTH_SHORT);
			}
		}
	});
	

	mBtnImportStXmlFromSdButton = (Button) findViewById(R.id.importsettingxmlfromsdbutton);
	mBtnImportStXmlFromSdButton .setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "mBtnImportStXmlFromSdButton: onClick: ");
			// Lists system-config backups; an empty result shows the existFile toast instead of a
			// dialog.
			ReadFileList("Config");
			if (list.size() != 0) {
				// Copies the names into an array for the dialog, so clearing list after show()
				// leaves its choices intact.
				final String[] filename = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					filename[i] = list.get(i);
					Log.i(TAG, "File name = " + filename[i]);
				}
				
				// Matches the item checked by default (index 0), so tapping OK without picking
				// imports the first listed file.
				selectFilename = filename[0];
				Log.i(TAG, "born filename = " + filename[0]);  		        
				AlertDialog.Builder mImportDlg = new AlertDialog.Builder(BackupDatabase.this);
				mImportDlg.setTitle(R.string.ImportSetting_systemconfigtitle)
						.setSingleChoiceItems(filename, 0,
								new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog,int which) {
										if(filename[which].length() >= 0) {
											selectFilename = filename[which];
											Log.i(TAG, "born filename = " + filename[which]);
										}

									}
								})
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Log.d(TAG, "mBtnImportStXmlFromSdButton: onClick: ok");
										
										//即先stop RegisterService 和 OneShotAlarm2
										BackupDatabase.this.stopService(new Intent(BackupDatabase.this, RegisterService.class));
								    	Receiver.getInstance().releaseAlarm(OneShotAlarm2.class);
								    	
										Log.i(TAG, "born selectFilename= " + selectFilename);  
										if (isExternalStorageAvail()) 
										{
											final ExportSTDataAsXmlTask mExportData = new ExportSTDataAsXmlTask();
											// Rebuilds the full file name from the shown entry: "A
											// (x)" becomes "Systemconfig_A (x).xml".
											mExportData.execute("iPECS_Communicator", "Systemconfig_"	+ selectFilename+".xml", "import");
										}
										else
										{
											Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
										}
									}
								})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Log.d(TAG, "mBtnImportStXmlFromSdButton: onClick: no");
										final Intent refresh = new Intent(BackupDatabase.this,BackupDatabase.class);
										startActivity(refresh);
									}
								}).show();
				// Runs right after the dialog is shown, not after it is closed; the dialog reads
				// the array copy, not list.
				list.clear();
			} 
			else 
			{
				Receiver.getInstance().displayToast(R.string.existFile,Toast.LENGTH_SHORT);
			}
		}
	});


	mBtnExportStXmlToAccountButton = (Button) findViewById(R.id.exportsettingxmlfromaccountbutton);
	mBtnExportStXmlToAccountButton = (Button) findViewById(R.id.exportsettingxmlfromaccountbutton);
	mBtnExportStXmlToAccountButton .setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			
			Log.d(TAG, "mBtnExportStXmlToAccountButton: onClick: ");
			// Lists files with the "Account_" prefix, so the duplicate check below compares
			// against account backups only.
			ReadFileList("Account");
						
			if (isExternalStorageAvail()) {

				final LinearLayout SaveLayout = (LinearLayout) inflater.inflate(R.layout.savesettingxml, null);
				AlertDialog.Builder mSaveDlg = new AlertDialog.Builder(BackupDatabase.this);
				EditText filename = ((EditText) SaveLayout.findViewById(R.id.savefilename));
				filename.setHint(Receiver.getInstance().mAppSetting.m_strServerAddress[0]);
				final TextView view = (TextView) SaveLayout.findViewById(R.id.tv_savesettingxml);
				mSaveDlg.setTitle(getString(R.string.SaveSetting_systemconfigtitle))
						.setView(SaveLayout)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Log.d(TAG, "mBtnExportStXmlToAccountButton: onClick: ok");
										EditText filename = ((EditText) SaveLayout.findViewById(R.id.savefilename));
										filename.setHint(Receiver.getInstance().mAppSetting.m_strSipServerIp);
										TextView view = (TextView) SaveLayout.findViewById(R.id.tv_savesettingxml);
			
										if (filename.getText().toString().length() == 0) 
										{
											String find = filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ")";																
											for (int i = 0; i < list.size(); i++)
											{
												
												if(find.equals(list.get(i)))
												{
													Receiver.getInstance().displayToast(R.string.Duplicatefilenames, Toast.LENGTH_SHORT);
													list.clear();																	
													return;
												}
																			
											}
			
											final ExportAccountDataAsXmlTask mExportData = new ExportAccountDataAsXmlTask();									
											// Written as "Account_" + typed text + " (" + SIP IP +
											// ").xml", the form ReadFileList("Account") strips
											// back to "text (IP)".
											mExportData.execute("iPECS_Communicator", "Account_"+filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ").xml", "export");
										}
										else 
										{
											String find = filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ")";																
											for (int i = 0; i < list.size(); i++)
											{
												
												if(find.equals(list.get(i)))
												{
													Receiver.getInstance().displayToast(R.string.Duplicatefilenames, Toast.LENGTH_SHORT);
													list.clear();
													return;
												}
											}
											final ExportAccountDataAsXmlTask mExportData = new ExportAccountDataAsXmlTask();
											mExportData.execute("iPECS_Communicator","Account_"+filename.getText().toString()+" ("+ Receiver.getInstance().mAppSetting.m_strSipServerIp + ").xml","export");
										
										}
										list.clear();
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										Log.d(TAG, "mBtnExportStXmlToAccountButton: onClick: no");
										final Intent refresh = new Intent(BackupDatabase.this,BackupDatabase.class);
										startActivity(refresh);
										list.clear();
									}
								}).create();
										mSaveDlg.show();
			} 
			else 
			{
				Receiver.getInstance().displayToast(getString(R.string.storagefail),Toast.LENGTH_SHORT);
			}
		}
	});
	

	mBtnImportStXmlToAccountButton = (Button) findViewById(R.id.importsettingxmlfromaccountbutton);
	mBtnImportStXmlToAccountButton .setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "mBtnImportStXmlToAccountButton: onClick: ");
			// Same flow as the system-config import, but it reads account backups and runs
			// ExportAccountDataAsXmlTask.
			ReadFileList("Account");
			
			if (list.size() != 0) {
			final String[] filename = new String[list.size()];
			
			for (int i = 0; i < list.size(); i++) {
				filename[i] = list.get(i);
				Log.i(TAG, "File name = " + filename[i]);
			}
			
			selectFilename = filename[0];
			Log.i(TAG, "born filename = " + filename[0]);  
			
							AlertDialog.Builder mImportDlg = new AlertDialog.Builder(BackupDatabase.this);
							mImportDlg.setTitle(R.string.ImportSetting_accounttitle)
									.setSingleChoiceItems(filename, 0,
											new DialogInterface.OnClickListener() {
												public void onClick( DialogInterface dialog,int which) {
													if(filename[which].length() >= 0) {
														selectFilename = filename[which];
														Log.i(TAG, "born filename = " + filename[which]);
													}
							
												}
											})
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													
													Log.d(TAG, "mBtnImportStXmlToAccountButton: onClick: ok");
													
												  	// Stops the service before the storage check and
												  	// task start; the task restarts it only when its
												  	// import returns null.
												  	BackupDatabase.this.stopService(new Intent(BackupDatabase.this, RegisterService.class));
											    	Receiver.getInstance().releaseAlarm(OneShotAlarm2.class);
													
													Log.i(TAG, "born selectFilename= " + selectFilename);
													
													if (isExternalStorageAvail()) {
														final ExportAccountDataAsXmlTask mExportData = new ExportAccountDataAsXmlTask();
														// Same rebuild as for settings: "A (x)" becomes
														// "Account_A (x).xml".
														mExportData.execute("iPECS_Communicator", "Account_"	+ selectFilename+".xml", "import");
														
													}
													else
													{
														Receiver.getInstance().displayToast(R.string.storagefail, Toast.LENGTH_SHORT);
													}
												}
											})
									.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													Log.d(TAG, "mBtnImportStXmlToAccountButton: onClick: no");
													final Intent refresh = new Intent(BackupDatabase.this,BackupDatabase.class);
													startActivity(refresh);
												}
											}).show();
											
							list.clear();
						} 		
						else 
						{
							Receiver.getInstance().displayToast(R.string.existFile,Toast.LENGTH_SHORT);
						}
					}
				});
	
	// Fetched after all listeners are set; the background tasks use this object to apply imported
	// settings.
	mAppSetting = Receiver.getInstance().getAppSetting(BackupDatabase.this);
	}
	
	/**
	 * Fills list with the names of matching files in the iPECS_Communicator folder of external
	 * storage, where the exporters write them ("Log" still looks in the fixed /sdcard path). If
	 * the folder is missing, listFiles returns null and list is left empty. Any key other than
	 * "Config", "Account" or "Log" adds nothing.
	 */
	private void ReadFileList(String filename) {
		Log.d(TAG, "ReadFileList: " + filename);
		// Emptied before reading, so a missing folder or an unknown key leaves an empty list,
		// which the import handlers report with a toast.
		list.clear();
		
		if(filename.equals("Config"))
		{
			// The folder sits under the root reported by Environment, the same place the exports
			// are written.
			File root = new File(Environment.getExternalStorageDirectory(), "iPECS_Communicator/");
			File[] files = root.listFiles();
			if (files != null) {
				for (File file : files) {							
					if (file.getName().endsWith(".xml") && file.getName().startsWith("Systemconfig_")) {
						
						int SystemconfigNumber = file.getName().length();
						// Drops the 13-character "Systemconfig_" prefix and the 4-character
						// ".xml": "Systemconfig_A (x).xml" is 22 long, and substring(13, 18) gives
						// "A (x)".
						String SystemconfigImport = file.getName().substring(13,SystemconfigNumber-4);			
						list.add(SystemconfigImport);
					}
				}
			}
		}
		else if(filename.equals("Account"))
		{
			File root = new File(Environment.getExternalStorageDirectory(), "iPECS_Communicator/");
			File[] files = root.listFiles();
			if (files != null) {
				for (File file : files) {
									
					if (file.getName().endsWith(".xml") && file.getName().startsWith("Account_")) {
						
						int SystemconfigNumber = file.getName().length();
						// Drops the 8-character "Account_" prefix and ".xml": "Account_A (x).xml"
						// is 17 long, and substring(8, 13) gives "A (x)".
						String SystemconfigImport = file.getName().substring(8,SystemconfigNumber-4);			
						list.add(SystemconfigImport);
					}
				}
			}
		}
		else if(filename.equals("Log"))
		{
			File root = new File("/sdcard/iPECS_Communicator/Log");
			File[] files = root.listFiles();
			if (files != null) {
				for (File file : files) {
					
					if (file.getName().endsWith(".txt")&& file.getName().startsWith("Log_")) {
									
						int SystemconfigNumber = file.getName().length();
						// Starts the kept name at index 8, four characters past the 4-character
						// "Log_" prefix, and drops the 4-character ".txt".
						String SystemconfigImport = file.getName().substring(8,SystemconfigNumber-4);			
						list.add(SystemconfigImport);
					}
				}
			}
		}
	}
		
	/**
	 * True only when the state is MEDIA_MOUNTED; a read-only mount or missing card returns false,
	 * and the caller shows a toast instead of starting a task.
	 */
	public boolean isExternalStorageAvail() 
	{
		Log.d(TAG, "isExternalStorageAvail: ");
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Runs a database export or import through DataXmlExporter. A null result is reported as
	 * success and any other result as failure.
	 */
	private class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {
		/**
		 * A new non-cancelable spinner per task, bound to this activity, shown before the work and
		 * dismissed in onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				BackupDatabase.this);
		private String m_StrMethod = null;

		/**
		 * Runs on the UI thread before doInBackground; the message depends on the method set by
		 * the caller before execute.
		 */
		protected void onPreExecute() {
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (m_StrMethod == null)
				dialog.setMessage(getString(R.string.SettingXML) + "\n" + getString(R.string.wroningbackup));
			else if (m_StrMethod.equals("export"))
				dialog.setMessage(getString(R.string.Exporting) + "\n" + getString(R.string.wroningbackup));
			else if (m_StrMethod.equals("import"))
				dialog.setMessage(getString(R.string.Importing) + "\n" + getString(R.string.wroningbackup));
			
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {			
			
			// Builds the exporter over the database handle from DatabaseManager.engine(null) each
			// time the task runs.
			DataXmlExporter dm =new DataXmlExporter(DatabaseManager.engine(null).GetDatabase());
			String errmsg = new String();
			String dbName = new String();
			String FileName = new String();
			try {
				dbName = args[0];
				FileName = args[1];
				// Set again from args[2] so onPostExecute picks the toast from the same method
				// string that drove the work.
				m_StrMethod = args[2];
				if (m_StrMethod.equals("export")) 
					errmsg = dm.exportData(dbName, FileName);
				else if (m_StrMethod.equals("import")) 
					errmsg = dm.importData(dbName, FileName);

				//開始啟動
				BackupDatabase.this.startService(new Intent(BackupDatabase.this, RegisterService.class));
				Receiver.getInstance().alarm(30, OneShotAlarm2.class);
				return errmsg;
			} 
			catch (IOException ioe) {
				Log.e("in BackupDatabase.java ",""+ ioe.getMessage(), ioe);
				return ""+ ioe.getMessage();
			} 
		}
		

		@Override
		protected void onPostExecute(final String package_) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}			
			Log.e(TAG, "3 package = " + package_);
			if (package_ == null) {
				if (m_StrMethod.equals("export"))
					Receiver.getInstance().displayToast(R.string.ExportSuccess,Toast.LENGTH_SHORT);
				else if (m_StrMethod.equals("import"))
					Receiver.getInstance().displayToast(R.string.ImportSuccess,Toast.LENGTH_SHORT);
			} else {
				if (m_StrMethod.equals("export"))
					Receiver.getInstance().displayToast(R.string.ExportFail,Toast.LENGTH_SHORT);
				else if (m_StrMethod.equals("import"))
					Receiver.getInstance().displayToast(R.string.ImportFail,Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Exports or imports the system settings through SettingXmlExporter and applies an imported
	 * set to mAppSetting.
	 */
	private class ExportSTDataAsXmlTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				BackupDatabase.this);
		private String m_StrMethod = null;

		protected void onPreExecute() {
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// No caller sets m_StrMethod before execute, so this task always shows the SettingXML
			// message.
			if (m_StrMethod == null)
				dialog.setMessage(getString(R.string.SettingXML) + "\n" + getString(R.string.wroningbackup));
			else if (m_StrMethod.equals("export"))
				dialog.setMessage(getString(R.string.Exporting) + "\n" + getString(R.string.wroningbackup));
			else if (m_StrMethod.equals("import"))
				dialog.setMessage(getString(R.string.Importing) + "\n" + getString(R.string.wroningbackup));
			
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			
			SettingXmlExporter st = new SettingXmlExporter();
			String result = null;
			String dbName = new String();
			String FileName = new String();
	
				dbName = args[0];
				FileName = args[1];
				m_StrMethod = args[2];
				Log.i(null, "dbName = " + args[0] + ", FileName = " + args[1] + ", m_StrMethod = " + args[2]);
				// The return value of exportData is not kept, so after an export result stays null
				// and the success toast is shown.
				if (m_StrMethod.equals("export")) 
				{
					st.exportData(dbName, FileName);					
				}
				else if (m_StrMethod.equals("import"))
				{
					result = st.importData(dbName, FileName);
					// Only a null import result applies the settings, restarts RegisterService and
					// re-arms the alarm; any other result leaves them as they were.
					if(result == null)
					{
						// Applies the values in the static map held by SettingXmlExporter to the
						// app settings object fetched in onCreate.
						mAppSetting.restore(SettingXmlExporter.map); //set back the settings
						Log.i(TAG, "SipList -----4 ");				
								
						//開始啟動RegisterService
						BackupDatabase.this.startService(new Intent(BackupDatabase.this, RegisterService.class));
						
						Receiver.getInstance().alarm(30, OneShotAlarm2.class);			
						Log.i(TAG, "SipList ----- 5 ");	
					}								
				}							
			return result; 
		}

		@Override
		protected void onPostExecute(final String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			Log.e(TAG, "Option = " + result);
			if (result == null) {
				
				if (m_StrMethod.equals("export"))
				{
					Log.i(TAG, "Button == " + m_StrMethod);
					Receiver.getInstance().displayToast(R.string.ExportSuccess,Toast.LENGTH_SHORT);			
				}
				else if (m_StrMethod.equals("import"))
				{
					Log.i(TAG, "Button == " + m_StrMethod);
					Receiver.getInstance().displayToast(R.string.ImportSuccess,Toast.LENGTH_SHORT);
				}
			} else {
				
				if (m_StrMethod.equals("export"))
				{
					Receiver.getInstance().displayToast(R.string.ExportFail,Toast.LENGTH_SHORT);				
				}
				else if (m_StrMethod.equals("import"))
				{
					Receiver.getInstance().displayToast(R.string.ImportFail,Toast.LENGTH_SHORT);			
				}	
			}
		}
	}
	
	/**
	 * Same flow as the settings task, but for account data, through SettingXmlExporterAccount and
	 * AccountData_Restore.
	 */
	private class ExportAccountDataAsXmlTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(BackupDatabase.this);
		private String m_StrMethod = null;
		private String m_strAccountNodeName = null; 

		protected void onPreExecute() {
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (m_StrMethod == null)
				dialog.setMessage(getString(R.string.SettingXML) + "\n" + getString(R.string.wroningbackup));
			else if (m_StrMethod.equals("export"))
				dialog.setMessage(getString(R.string.Exporting) + "\n" + getString(R.string.wroningbackup));
			else if (m_StrMethod.equals("import"))
				dialog.setMessage(getString(R.string.Importing) + "\n" + getString(R.string.wroningbackup));
			
			dialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			
			// Stored in the outer field rather than a local, so the activity keeps the last
			// exporter used.
			cSettingXmlExporterAccount = new SettingXmlExporterAccount();
			
			String result = null;
			String dbName = new String();
			String FileName = new String();
	
				dbName = args[0];
				FileName = args[1];
				m_StrMethod = args[2];
				Log.i(null, "dbName = " + args[0] + ", FileName = " + args[1] + ", m_StrMethod = " + args[2]);
				if (m_StrMethod.equals("export")) 
				{
					cSettingXmlExporterAccount.exportData(dbName, FileName);					
				}
				else if (m_StrMethod.equals("import"))
				{
					result = cSettingXmlExporterAccount.importData(dbName, FileName);
					if(result == null)
					{
						// Runs only on a null import result, and only then are the service and
						// alarm started again below.
						mAppSetting.AccountData_Restore(SettingXmlExporterAccount.map); //set back the settings
						Log.i(TAG, "SipList -----4 ");				
								
						//開始啟動RegisterService
						BackupDatabase.this.startService(new Intent(BackupDatabase.this, RegisterService.class));
								
								
						Receiver.getInstance().alarm(30, OneShotAlarm2.class);			
						Log.i(TAG, "SipList ----- 5 ");	
					}		
						
				}	
				
				return result; 
		}
		

		/**
		 * Null result gives the success toast, any other the fail toast; m_StrMethod was set in
		 * doInBackground from args[2].
		 */
		@Override
		protected void onPostExecute(final String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			Log.e(TAG, "Option = " + result);
			if (result == null) {
				
				if (m_StrMethod.equals("export"))
				{
					Log.i(TAG, "Button == " + m_StrMethod);
					Receiver.getInstance().displayToast(R.string.ExportSuccess,Toast.LENGTH_SHORT);			
				}
				else if (m_StrMethod.equals("import"))
				{
					Log.i(TAG, "Button == " + m_StrMethod);
					Receiver.getInstance().displayToast(R.string.ImportSuccess,Toast.LENGTH_SHORT);
				}
			} else {
				
				if (m_StrMethod.equals("export"))
				{
					Receiver.getInstance().displayToast(R.string.ExportFail,Toast.LENGTH_SHORT);				
				}
				else if (m_StrMethod.equals("import"))
				{
					Receiver.getInstance().displayToast(R.string.ImportFail,Toast.LENGTH_SHORT);			
				}	
			}
		}
	}
	
}
