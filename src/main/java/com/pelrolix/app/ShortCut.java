/*
 * Lets the user put a launcher shortcut to PhoneanApp on the home screen with a chosen label and
 * icon, by broadcasting the launcher's install-shortcut action. The change button starts ImageList
 * for a result, and the picked icon lives in the static mBitmap and img_Path, which onResume shows
 * in the preview and onDestroy clears. The create button reads the label, chooses mBitmap or the
 * bundled icon64 depending on img_Path, broadcasts, shows a toast and finishes. addShortcut and
 * removeShortcut send install and uninstall broadcasts through Receiver's context. The inner
 * ImageAdapter lists MediaStore images under the app's icon folder and renders one as an
 * app-icon-sized bitmap.
 */
package com.pelrolix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelrolix.callmanager.Receiver;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ShortCut extends Activity  {
	protected static final String TAG                       = ShortCut.class.getSimpleName();
	
	public  ImageView 					img_Icon;
	public  EditText                    etShortcut_name;

	public  Button                      btn_change_shortcut;
	public  Button                      btn_create_shortcut;
	public  Button                      btn_cancel_shortcut;

	/**
	 * Assigned only by the ImageAdapter constructor and used by getView to create grid cells, so
	 * it stays null until an adapter exists.
	 */
	private Context                     mContext;
	
	/**
	 * Static, so the chosen icon outlives a single ShortCut instance; it is sent as the shortcut
	 * icon only when img_Path is non-empty.
	 */
	public static Bitmap mBitmap = null;
	/**
	 * Set by setImage and reset to null in onDestroy; a non-null, non-empty value selects mBitmap
	 * as the shortcut icon.
	 */
	public static String img_Path = null;
	
	/** Cursor used to access the results from querying for images on the SD card. */
	public Cursor imageCursor;
	
	/** Called when the activity is first created. */
	@Override
	public void	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		// The layout must be set before the findViewById calls below, or they would return null
		// and the listener setup would throw.
		setContentView(R.layout.shortcutview);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		img_Icon = (ImageView) findViewById(R.id.img_shortcut);		

		btn_change_shortcut = (Button)findViewById(R.id.btn_change_short);
		etShortcut_name		= (EditText)findViewById(R.id.change_shortcut_name);
		btn_create_shortcut	= (Button)findViewById(R.id.create_shortcut);
		btn_cancel_shortcut = (Button)findViewById(R.id.cancel_shortcut);
		
		btn_change_shortcut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "btn_change_shortcut: onClick: ");
				Intent intent = new Intent();
				intent.setClass(ShortCut.this, ImageList.class);
				// Request code 100 identifies the icon picker's result when ImageList returns to
				// this activity.
				startActivityForResult(intent,100);
			}
		});
		
		btn_cancel_shortcut.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Log.d(TAG, "btn_cancel_shortcut: onClick: ");
				// Cancelling goes through back handling, so the activity closes without
				// broadcasting anything.
				onBackPressed();
			}
		});

		btn_create_shortcut.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				Log.d(TAG, "btn_create_shortcut: onClick: ");
				String strAppName = etShortcut_name.getText().toString();

				// The launch intent carries no extras, so this shortcut simply opens PhoneanApp's
				// main entry, unlike those built by addShortcut.
				Intent shortcutIntent = new Intent(getApplicationContext(), PhoneanApp.class);
				shortcutIntent.setAction(Intent.ACTION_MAIN);
				
				Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				
				// An empty label falls back to the app name, e.g. "" becomes
				// getString(R.string.app_name).
				if (strAppName != null && strAppName.length() > 0) {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strAppName);
				}
				else {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
				}
				
				// The choice is keyed on img_Path, but the bitmap sent is whatever mBitmap holds
				// at that moment; with no path the packaged icon64 resource is used instead.
				if (img_Path != null && img_Path.length() > 0) {
					Log.i(TAG, "icon == mBitmap");
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mBitmap);
				}
				else {
					Log.i(TAG, "icon == icom64");
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(Receiver.getInstance().mContext, R.drawable.icon64));
				}

				// The broadcast is fire-and-forget, so the toast below is shown without any
				// confirmation from the launcher.
				addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				getApplicationContext().sendBroadcast(addIntent);

				Receiver.getInstance().displayToast(R.string.Create_Shortcut, 1);
				// Finishing leads to onDestroy, which clears img_Path so the next shortcut starts
				// from the default icon.
				finish();
			}
		});
	}
	
	/**
	 * Updates the preview and the path only; mBitmap is left unchanged.
	 */
	public void setImage(Bitmap icon, String path) {
		Log.d(TAG, "setImage: path=" + path);
		img_Icon.setImageBitmap(icon);
		img_Path = path;
	}
	
	/**
	 * Builds a shortcut whose launch intent carries Category and Number extras and whose label is
	 * the category. "Direct" gets icon64 and any other category the platform call icon.
	 * strCategory must not be null, since equals is called on it.
	 */
	public void addShortcut(String strCategory, String strNum) {
		Log.d(TAG, "addShortcut: strCategory=" + strCategory + ", strNum=" + strNum);
		Intent shortcutIntent = new Intent(Receiver.getInstance().mContext, PhoneanApp.class);

		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("Category", strCategory);
		shortcutIntent.putExtra("Number", strNum);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strCategory);
		if( strCategory.equals("Direct") )
		{
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(Receiver.getInstance().mContext, R.drawable.icon64));				
		}
		else
		{
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(Receiver.getInstance().mContext, android.R.drawable.sym_action_call));
		}
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		Receiver.getInstance().mContext.sendBroadcast(addIntent);
	}

	/**
	 * Sends the uninstall action with the given label and a PhoneanApp ACTION_MAIN intent that has
	 * no extras.
	 */
	public void removeShortcut(String strCategory) {
		Log.d(TAG, "removeShortcut: strCategory=" + strCategory);
		Intent shortcutIntent = new Intent(Receiver.getInstance().mContext, PhoneanApp.class);

		shortcutIntent.setAction(Intent.ACTION_MAIN);
		
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strCategory);

		addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		Receiver.getInstance().mContext.sendBroadcast(addIntent);
	}
	
	/**
	 * Non-static inner class, so it reads and writes the enclosing activity's mContext,
	 * imageCursor and views and calls its managedQuery and getResources.
	 */
	@SuppressLint("NewApi")
	public class ImageAdapter extends BaseAdapter {

		/** The file paths of the images displayed in the grid. */
		private ArrayList<String> thumbsDataList;

		/** The strings that make up the unique ID for each of the images displayed in the grid. */
		private ArrayList<String> thumbsIDList;

		private String imgData, geoData;

		ImageAdapter(Context c)
		{
			mContext = c;

			thumbsDataList = new ArrayList<String>();
			thumbsIDList = new ArrayList<String>();

			// The media query runs once here, so images added later do not appear until a new
			// adapter is built.
			getThumbInfo(thumbsIDList, thumbsDataList);
		}

		/**
		 * selectedIndex must be between 0 and getCount()-1. The ID at that index is resolved to a
		 * path, drawn scaled into a square app-icon-sized bitmap, shown in the preview and
		 * returned.
		 */
		public final Bitmap callImageViewer(int selectedIndex) {
			String ism;
			ism = getImageInfo(imgData, geoData, thumbsIDList.get(selectedIndex));

			BitmapFactory.Options bm0 = new BitmapFactory.Options();
			bm0.inSampleSize = 1;

			Bitmap bitmap = BitmapFactory.decodeFile(ism);
			// getDimension gives pixels as a float; the cast truncates, e.g. 72.0f becomes 72.
			int appIconSize = (int)getResources().getDimension(android.R.dimen.app_icon_size);
			
	        Drawable icon = Drawable.createFromPath(ism);
	        // The canvas is an appIconSize square and the drawable is scaled to fill it.
	        Bitmap bm = Bitmap.createBitmap(appIconSize, appIconSize, Bitmap.Config.ARGB_8888);
	        Canvas canvas2 = new Canvas(bm);
			icon.setBounds(0, 0, appIconSize, appIconSize);
			icon.draw(canvas2);		
			
			// This is the same view as img_Icon, so the preview updates at once.
			ImageView img_ShortIcon = (ImageView)findViewById(R.id.img_shortcut);			
			img_ShortIcon.setImageBitmap(bm);
			
			return bm;
		}

		public boolean deleteSelected(int sIndex) {
			return true;
		}

		/** Returns the number of images on the SD card. */
		public int getCount()
		{
			// The ID and path lists are appended together in getThumbInfo, so this size also
			// bounds thumbsDataList.
			return thumbsIDList.size();
		}

		/**
		 * Metodo que retorna el item seleccionado en la coleccion.
		 **/
		public Object getItem(int position)
		{
			// Returns the position rather than the path; callers resolve images through
			// callImageViewer.
			return position;
		}

		/**
		 * Este metodo retorna el id que tiene un item en una posicion dada
		 * dentro de la colección.
		 **/
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Aqui se retorna la vista que tendra cada uno de los elementos a
		 * mostrar.
		 **/
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;

			if (convertView == null) {  // if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				// Each grid cell is a fixed 64 by 64 pixels, and FIT_CENTER fits the full-size
				// bitmap into it.
				imageView.setLayoutParams(new AbsListView.LayoutParams(64, 64));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else {
				imageView = (ImageView) convertView;
			}

			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inSampleSize = 1;
			
			// Decodes the full image at sample size 1 on every call; decodeFile yields null for
			// unreadable files.
			Bitmap bm = BitmapFactory.decodeFile(thumbsDataList.get(position), bo);

			// Guards the copy for unreadable files; a null bitmap leaves the cell blank.
			if (bm != null) {
				bm = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), false);
			}
			imageView.setImageBitmap(bm);

			return imageView;
		}

		/**
		 * Fills thumbsIDs and thumbsDatas in parallel from one MediaStore scan, keeping only rows
		 * whose path lies in the icon folder.
		 */
		@SuppressLint("NewApi")
		private void getThumbInfo(ArrayList<String> thumbsIDs, ArrayList<String> thumbsDatas)
		{
			// Create a String array for the columns we want to get back from the database.
			String[] proj = new String[]
			{	
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.SIZE,
			};

			Uri myImages = Uri.parse("/sdcard/iPECS_Communicator/icon/");
			// managedQuery ties the cursor to the activity lifecycle; the result replaces the
			// shared imageCursor, which getImageInfo also overwrites later.
			imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);

			// An empty result makes moveToFirst return false, leaving both lists empty and
			// getCount at 0.
			if ((imageCursor != null) && (imageCursor.moveToFirst()))
			{
				int thumbsIDCol = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int thumbsDataCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int thumbsImageIDCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				int thumbsSizeCol = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);

				String thumbsID;
				String thumbsData;
				String thumbsImageID;
				String strImagePath;
				int nCount = 0;
				
				strImagePath = new String();

				int nImageCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				do
				{
					strImagePath = imageCursor.getString(nImageCol);
					// Only images in the application's icon folder are listed
					if( strImagePath != null && strImagePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/iPECS_Communicator/icon/"))
					{
						thumbsID = imageCursor.getString(thumbsIDCol);
						thumbsData = imageCursor.getString(thumbsDataCol);
						thumbsImageID = imageCursor.getString(thumbsImageIDCol);
						imageCursor.getString(thumbsSizeCol);

						nCount++;

						// Rows without a display name are skipped for both lists, so an index
						// means the same image in each.
						if (thumbsImageID != null)
						{
							thumbsIDs.add(thumbsID);
							thumbsDatas.add(thumbsData);
						}
					}
				}
				while (imageCursor.moveToNext());
			}
		}

		/**
		 * Looks up one image by its MediaStore ID and returns its path, or "" when no row matches
		 * or the path lies outside the icon folder. The first two arguments are not read.
		 */
		private String getImageInfo(String ImageData, String Location, String thumbID)
		{
			// Create a String array for the columns we want to get back from the database.
			String[] proj = new String[]
			{
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.SIZE,
			};

			String strImagePath = "";
			
			// The ID is passed as a bound selection argument rather than joined into the query
			// text.
			imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_ID=?", new String[] { thumbID }, null);

			if (imageCursor != null && imageCursor.moveToFirst())
			{
				int imgData = 0;
				if (imageCursor.getCount() > 0)
				{
					imgData = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					strImagePath = imageCursor.getString(imgData);
	
					// Rejects paths outside the icon folder, so callers never get an image from
					// elsewhere.
					if( !( strImagePath != null && strImagePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/iPECS_Communicator/icon/") ) )
					{
						strImagePath = "";
					}
				}
			}

			return strImagePath;
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume()");

		// Restores the chosen icon in the preview when returning from ImageList, as long as a path
		// was recorded.
		if (img_Path != null)
		{
			img_Icon.setImageBitmap(mBitmap);	
				
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Closes only the cursor last stored here; earlier managedQuery cursors stay under the
		// activity's management.
		if (imageCursor != null)
		{
			imageCursor.close();
		}
			
		// Resets the preview and the static path, so a later ShortCut starts with icon64; mBitmap
		// is kept but ignored while img_Path is null.
		img_Icon.setImageResource(R.drawable.icon64);
		img_Path = null;	

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleanup is left to onDestroy, so a pause keeps img_Path and the preview.
	}
}
