/*
 * Shows a grid of media-store images whose files lie in a fixed icon folder under external
 * storage, and turns the tapped image into a square icon bitmap. onCreate builds an ImageAdapter,
 * whose constructor queries the store once and fills two parallel lists of row IDs and file paths.
 * getView decodes the path for each cell, and a click passes the grid position to callImageViewer.
 * That method queries the store again by row ID to get the path, draws the image at the system app
 * icon size, keeps the result in the static mbitmap and closes the activity. The most recent
 * query's cursor is kept in imageCursor and closed in onDestroy.
 */
package com.pelrolix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageList extends Activity{
	private static final String TAG = "ImageList";
	
	/**
	 * Set to this activity in onCreate and again by the adapter constructor; getView uses it to
	 * create new ImageViews.
	 */
	private Context mContext; 
	/**
	 * Holds whichever cursor was queried last, by getThumbInfo or getImageInfo; onDestroy closes
	 * only that one.
	 */
	public Cursor imageCursor;
	/**
	 * Must be looked up before the adapter is built, because the adapter constructor writes a
	 * prompt into it when no icon images are found.
	 */
	public TextView tv_imgSelect;
	
	/**
	 * Static, so the icon outlives this activity after callImageViewer finishes it; no setResult
	 * is used to hand it over.
	 */
	public static Bitmap mbitmap;		// Icon 이미지 적용을 위한 비트맵
	ProgressDialog mProgressDlg= null;

	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate: ");
		setContentView(R.layout.image_list);
		mContext = this;

		GridView gv = (GridView) this.findViewById(R.id.ImgGridView);
		tv_imgSelect =  (TextView) this.findViewById(R.id.img_select);
		// The constructor runs the media query at once and may touch tv_imgSelect, so it has to
		// come after the findViewById on the line above.
		final ImageAdapter ia = new ImageAdapter(this);
		gv.setAdapter(ia);
		gv.setOnItemClickListener (new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					// The grid position is used directly as an index into thumbsIDList, because
					// getView draws cell n from the same index n.
					ia.callImageViewer(position);
				}
			}
		);
	}
	
	
	@SuppressLint("NewApi")
	public class ImageAdapter extends BaseAdapter
	{
		private ArrayList<String> thumbsDataList;
		private ArrayList<String> thumbsIDList;
		
		ImageAdapter(Context c)
		{
			mContext = c;
			thumbsDataList = new ArrayList<String>();
			thumbsIDList = new ArrayList<String>();

			getThumbInfo(thumbsIDList, thumbsDataList);
			
			// An empty ID list means no image path matched the icon folder, so the text view shows
			// a prompt to add icon images.
			if (thumbsIDList.size() == 0)
				tv_imgSelect.setText(getString(R.string.Add_Icon_Image));
		}
		
		/**
		 * If getImageInfo finds no matching path it returns "", and when the drawable below comes
		 * back null the method returns without finishing, so the grid stays open.
		 */
		public final void callImageViewer(int selectedIndex)
		{
			String imgPath = getImageInfo(imgData , geoData, thumbsIDList.get(selectedIndex));
			BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inSampleSize = 1;  //원본으로 읽어오기 위한 값 세팅
		
			Bitmap bmp = BitmapFactory.decodeFile(imgPath);			
			
			DisplayMetrics dis = new DisplayMetrics();								// 기기의 DPI를 가져오기 위한 선언
			getWindowManager().getDefaultDisplay().getMetrics(dis);		// DPI를 가져오기 위한 윈도우 매니저
			int dpi = dis.densityDpi;														// DPI 값을 저장
			
			Log.i(TAG , "dpi_mertrics " + "\n densityDpi = " + dis.densityDpi +
					"\n heightPixels = " + dis.heightPixels + "/n widthPixels = " + dis.widthPixels
					+ "\n xdpi = " + dis.xdpi + "\n ydpi = " + dis.ydpi);
			
			int final_size = 0;				//바로가기에 사용할 아이콘의 사이즈 값 선언
			
			// getDimension returns pixels for the current density as a float and the cast
			// truncates it; for example 144.0 gives a 144x144 icon.
			int pixel_size = (int) getResources().getDimension(android.R.dimen.app_icon_size);
			Log.i(TAG , "Shortcut Size = " + pixel_size);
			final_size = pixel_size;
			
			//이미지를 원하는 사이즈로 만들기 위한 드로어블 선언 및 비트 매핑
			Drawable draw = Drawable.createFromPath(imgPath);			
			if (draw == null)
				return;
			// The drawable is stretched into the square whatever its aspect ratio, so a 400x200
			// image drawn into 144x144 is squashed horizontally.
			Bitmap bm = Bitmap.createBitmap(final_size, final_size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			draw.setBounds(0, 0, final_size,final_size);
			draw.draw(canvas);
			
			mbitmap = bm;
			ShortCut sh = new ShortCut();
			sh.mBitmap = bm;			// bitmap
			sh.img_Path = imgPath;		// 파일 위치
			
			// Closes the picker; the icon reaches other code only through the static mbitmap.
			finish();
		}

		/**
		 * Returns true for any index and leaves both lists unchanged.
		 */
		public boolean deleteSelected(int sIndex){
			return true;
		}
		
		@Override
		public int getCount() {
			return thumbsIDList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position itself, not the file path or row ID.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// New cells are 64x64 pixels, since AbsListView.LayoutParams takes pixel sizes;
			// recycled cells keep those settings.
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(64, 64));
				imageView.setAdjustViewBounds(false);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView = (ImageView) convertView;
			}

		    BitmapFactory.Options bo = new BitmapFactory.Options();
			bo.inSampleSize = 1;
			bo.inPurgeable = true;
			bo.inDither = true;

			Bitmap bmp = BitmapFactory.decodeFile(thumbsDataList.get(position), bo);
						
			// An unreadable file yields an empty cell; clearing the image matters because a
			// recycled view could still show an earlier picture.
			if (bmp == null) {
				imageView.setImageBitmap(null);
				return imageView;
			}
			int nWidth = bmp.getWidth();
			int nHeight = bmp.getHeight();
			
			// Only when both sides exceed 512 is the file decoded again at a quarter per side,
			// e.g. 1024x768 becomes 256x192; a 2000x400 image stays full size.
			if(nWidth > 512 && nHeight>512)
			{
				bo.inSampleSize = 4;	
				bmp = BitmapFactory.decodeFile(thumbsDataList.get(position), bo);
				imageView.setImageBitmap(bmp);
			}
			else
			{
	            // Width and height equal the source's, so this is a same-size copy of the decoded
	            // bitmap.
	            Bitmap resized = Bitmap.createScaledBitmap(bmp,  bmp.getWidth(), bmp.getHeight(), false);
				imageView.setImageBitmap(resized);
			}
								
			return imageView;
		}

		private String imgData, geoData;
		
		@SuppressLint("NewApi")
		private void getThumbInfo(ArrayList<String> thumbsIDs, ArrayList<String> thumbsDatas)
		{
			String proj[] = {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE};
			imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);   
			
			// An empty result makes moveToFirst false, leaving both lists empty so the constructor
			// shows the prompt.
			if(imageCursor != null && imageCursor.moveToFirst())
			{     
				String thumbsID;
				String thumbsData;
				String thumbsImgID;
				String imgSize;
	
				int thumbsIDCol = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int thumbsDataCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int thumbsImageIDCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				int thumbsSizeCol = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				
				int nThumbsDataCol = 0;
				int nCurrentCount = 0;
	
				String strImage = new String();

				nThumbsDataCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				
				do
				{ 
					strImage = imageCursor.getString(nThumbsDataCol);
					Log.i(TAG , "strImage = "+strImage);
					// Gallery에서 경로를 받아옴. (/사용)

					String SD_CardPath = Environment.getExternalStorageDirectory() + "/iPECS_Communicator/icon"+"/.*";
					
					// String.matches must match the whole path, so the pattern built from the
					// absolute storage root accepts only files somewhere below that folder,
					// including subfolders.
					if( strImage != null && strImage.matches( SD_CardPath ) )
					{
						thumbsID = imageCursor.getString(thumbsIDCol);
						thumbsData = imageCursor.getString(thumbsDataCol);    
						thumbsImgID = imageCursor.getString(thumbsImageIDCol);
						imgSize = imageCursor.getString(thumbsSizeCol);
						
						Log.i(TAG , "Size = "+imgSize);
						
						nCurrentCount++;
														
						if (thumbsImgID != null)
						{                                                
								thumbsIDs.add(thumbsID); 
								thumbsDatas.add(thumbsData);                        
						}                 
					}
				}while(imageCursor.moveToNext());
			}
		}
		
		/**
		 * Queries the single row whose _ID equals thumbID, passed as a bound selection argument.
		 * It returns the DATA path only if it contains the icon folder segment, and "" for no row
		 * or no match. The leading ".*" accepts that folder under any root, unlike the pattern in
		 * getThumbInfo.
		 */
		private String getImageInfo(String ImageData, String Location,String thumbID)
		{
			String proj[] = {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE};
			imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media._ID+"=?", new String[] { thumbID }, null);   

			if(imageCursor != null && imageCursor.moveToFirst() && imageCursor.getCount() > 0)
			{
				int nThumbsDataPath = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				String imageDataPath = imageCursor.getString(nThumbsDataPath);
				
				Log.i(TAG , "imageDataPath = "+imageDataPath);
				// Gallery에서 경로를 받아옴. (/사용)
				String SD_CardPath = ".*"+ "/iPECS_Communicator/icon" + "/.*";
				
				if( imageDataPath != null && imageDataPath.matches( SD_CardPath ) )
					return imageDataPath;
				else
					return "";
			}
			else
				return "";
		}
	}

	
	/**
	 * True only when the state is exactly MEDIA_MOUNTED; a read-only mount gives false.
	 */
	public boolean isExternalStorageAvail(){
		Log.d(TAG, "isExternalStorageAvail: ");
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i(TAG , "onDestroy()");
		
		if(imageCursor != null)
			imageCursor.close();


	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG , "OnPause()");
	}
	
}
