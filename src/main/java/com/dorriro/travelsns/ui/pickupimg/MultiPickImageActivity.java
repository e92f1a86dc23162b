/*
 * Lets the user pick images from the device's external media store, one folder at a time, and
 * returns the chosen ids and paths as the activity result. onCreate groups every jpeg and png id
 * by parent directory name. It then scans all images on a worker thread, which fills the parallel
 * path and id lists, marks grid positions already in selectedIds, and posts SCAN_OK. The handler
 * then builds the grid and, once, the folder dropdown. Choosing a folder stores the picks on
 * screen as ids and rescans. menuFinish merges the on-screen and stored picks and refuses more
 * than six.
 */
package com.dorriro.travelsns.ui.pickupimg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;

@EActivity
public class MultiPickImageActivity extends SherlockActivity {

	/**
	 * Sent by the scan thread only after subList, imgIdList and mSelectMap are filled, so the
	 * handler can build the grid from them.
	 */
	private static final int SCAN_OK = 1;
	/**
	 * The handler reads msg.arg1 as the number of picks in the folder on screen.
	 */
	public static final int UPDATE_SELECTED_COUNT = 2;
	
	private ProgressDialog mProgressDialog;

	/**
	 * Directory name to image ids, filled once by getFolderImgs in DATE_MODIFIED order; getImages
	 * looks a folder's ids up here.
	 */
	private HashMap<String, List<Integer>> mGroupMap = new HashMap<String, List<Integer>>();
	/**
	 * Dropdown entries; null until the first SCAN_OK builds them, and that null check keeps the
	 * dropdown from being built twice.
	 */
	private List<ImageBean> beanList;

	/**
	 * subList and imgIdList are parallel: index i holds the path and id of grid position i for the
	 * folder on screen.
	 */
	private ArrayList<String> subList = new ArrayList<String>();
	private List<Integer> imgIdList = new ArrayList<Integer>();

	private GridView mGridView;
	private ChildAdapter adapter;

	ActionBar bar;
	
	MenuItem menuItem;
	
	/**
	 * AndroidAnnotations fills this from the launching intent's extra of the same name; while
	 * browsing it also keeps the picks of folders not on screen.
	 */
	@Extra
	ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	/**
	 * Filled only by menuFinish, in the same order as selectedIds.
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();
	/** The path of each image id that a scan has listed. */
	HashMap<Integer, String> pathOfId = new HashMap<Integer, String>();
	/**
	 * Keys are grid positions, not image ids. The map is rebuilt on every scan from selectedIds,
	 * which takes the picks of the folder on screen before another folder is scanned.
	 */
	HashMap<Integer, Boolean> mSelectMap = new HashMap<Integer, Boolean>();
	
	/**
	 * 在UI线程中执行一些显示操作
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Runs on the thread that created mHandler; a new adapter is made per scan so it sees
			// the refilled subList and mSelectMap.
			case SCAN_OK:
				mProgressDialog.dismiss();
				adapter = new ChildAdapter(MultiPickImageActivity.this, subList, mGridView);
				adapter.setHandler(mHandler);
				adapter.setSelected(mSelectMap);
				mGridView.setAdapter(adapter);

				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// 点击小图时显示原图
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long rowId) {
						int imgId = imgIdList.get(position);
						getOriginImg(imgId);
					}
				});

				// The first scan lists all images, so subList then holds every image for the all
				// entry's count and cover; if no folder was found beanList stays null and this is
				// tried again on the next SCAN_OK.
				if (beanList == null) {
					beanList = subGroupOfImage(mGroupMap);
					SpinnerAdapter sAdapter = new GroupFolderAdapter(MultiPickImageActivity.this, beanList);
					bar.setListNavigationCallbacks(sAdapter, new ActionBar.OnNavigationListener() {
						@Override
						public boolean onNavigationItemSelected(int itemPosition, long itemId) {
							// The picks of the folder on screen are kept as ids, which the next
							// scan marks again.
							selectedIds.removeAll(imgIdList);
							for (int position : adapter.getSelectItems())
								selectedIds.add(imgIdList.get(position));
							// The adapter's positions are read above, before these lists are
							// cleared, because they index the old lists.
							subList.clear();
							imgIdList.clear();
							getImages(beanList.get(itemPosition).getFolderName());
							return true;
						}
					});
				}
				break;
			case UPDATE_SELECTED_COUNT:
				// msg.arg1 counts the folder on screen; the picks kept from other folders are added.
				for (Integer id : selectedIds)
					if (!imgIdList.contains(id))
						msg.arg1++;
				// More than six shows a warning here; the title still shows the real count, and
				// menuFinish refuses to finish with more than six.
				if(msg.arg1> 6)
					ToastUtil.toast("最多加载六张图片，请去除多余照片");
				// Example: arg1 arrives as 2 and selectedIds is {4, 8} with only 8 on screen; 8 is
				// skipped since arg1 already counts it, 4 adds one, so the title reads 完成(3).
				menuItem.setTitle("完成("+msg.arg1+")");
				break;
			}
		}
	};

	/**
     * 显示原图
     */
    private void getOriginImg(int id) {
    	// Looks the id up again in the media store, decodes the full file and shows a square
    	// center-cropped thumbnail photo_thumb_large_height pixels wide in a dialog; if no row
    	// matches, nothing is shown.
    	Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	ContentResolver mContentResolver = this.getContentResolver();
    	Cursor mCursor = mContentResolver.query(mImageUri, null, 
				"_id=? ",new String[] { id + "" }, null);
    	 if (mCursor.moveToFirst()) {
    		 String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
    		 LogX.print(path);
    		 ImageView imgV = new ImageView(this);
    		 imgV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    		 Bitmap bmp = BitmapFactory.decodeFile(path);
    		 int thumbSize = getResources().getDimensionPixelSize(R.dimen.photo_thumb_large_height);
    		 imgV.setImageBitmap(ThumbnailUtils.extractThumbnail(bmp, thumbSize, thumbSize));
    		 new AlertDialog.Builder(this).setView(imgV)
    		 	.setPositiveButton("关闭", null)
    		 	.create()
    		 	.show();
    	 }
    	 mCursor.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image_activity);
		//初始化组件
		bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		setTitle("选择图片");
		// mGridView must be set before getImages, whose SCAN_OK attaches the adapter;
		// getFolderImgs runs synchronously, so mGroupMap is complete before that first SCAN_OK
		// builds the dropdown.
		mGridView = (GridView) findViewById(R.id.child_grid);
		// 获取义件夹内的图片
		getFolderImgs();
		//获取全部图片并显示
		getImages("全部图片");
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item's id is R.id.menuFinish, which AndroidAnnotations routes to menuFinish;
		// UPDATE_SELECTED_COUNT later rewrites its title.
		menuItem = menu.add(Menu.NONE, R.id.menuFinish,Menu.NONE, "完成(0)");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}


	@OptionsItem
	public void menuFinish() {
		// Nothing listed yet (no storage, or the first scan still running): the selection stays.
		if (adapter == null) {
			finish();
			return;
		}
		// Positions come from the adapter and index into subList and imgIdList. Those lists must
		// therefore still hold the folder currently on screen; picks of other folders stay.
		List<Integer> positionList = adapter.getSelectItems();
		// Example: selectedIds {4, 8}, screen ids [8, 6], picked position 1: removing the screen
		// ids leaves {4} with path pathOfId(4), then id 6 and its path are appended, giving {4,
		// 6}.
		selectedIds.removeAll(imgIdList);
		selectedPaths.clear();
		for (Integer id : selectedIds)
			selectedPaths.add(pathOfId.get(id));
		for (int i = 0; i < positionList.size(); i++) {
			selectedIds.add(imgIdList.get(positionList.get(i)));
			selectedPaths.add(subList.get(positionList.get(i)));
		}
		// The publishing screen has six slots, so more than six is refused with the same warning.
		if (selectedIds.size() > 6) {
			ToastUtil.toast("最多加载六张图片，请去除多余照片");
			// selectedIds is already rewritten; a later tap repeats the merge, and removing the
			// screen ids first keeps them from being added twice.
			return;
		}

		Intent intent = new Intent();
		// The two lists are index-aligned: imgPaths entry i is the path of imgIds entry i.
		intent.putIntegerArrayListExtra("imgIds", selectedIds);
		intent.putStringArrayListExtra("imgPaths", selectedPaths);
		setResult(RESULT_OK, intent);
		finish();
	}
	@OptionsItem
	public void homeSelected(){
		// Finishes without setting a result, so the caller gets no ids.
		finish();
	}
	

	private void getImages(final String folderName) {
		// Without mounted storage only a toast shows and no scan runs, so adapter stays unchanged,
		// null on the first call.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// Dismissed by the SCAN_OK branch of the handler.
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread and appends to subList, imgIdList, pathOfId and
				// mSelectMap, which the UI thread reads only after SCAN_OK.
				ContentResolver mContentResolver = MultiPickImageActivity.this.getContentResolver();
				Cursor mCursor = null;
				String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
				Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				if(!"全部图片".equals(folderName)){
					List<Integer> imgIds = mGroupMap.get(folderName);
					String imgIdStr = "";
					// Joins the folder's ids for the IN clause: [12, 7, 3] gives _id in (12,7,3),
					// listed highest id first by the desc order.
					for (int i = 0; i < imgIds.size(); i++) {
						imgIdStr += imgIds.get(i);
						if (i != imgIds.size() - 1) {
							imgIdStr += ",";
						}
					}
					//排序
					mCursor = mContentResolver.query(imgUri, projection,
							MediaStore.Images.Media._ID +" in ("+imgIdStr+")", null,
							MediaStore.Images.Media._ID + " desc");
				}
				else{		
					// The all-images query has no selection, so unlike the folder groups it is not
					// limited to jpeg and png.
					mCursor = mContentResolver.query(imgUri, projection, 
							 null,null,MediaStore.Images.Media._ID + " desc");
				}
				
				// count is the grid position of the current row: rows [9, 5, 2] with 5 in
				// selectedIds give mSelectMap {1: true}.
				int count = 0;
				mSelectMap.clear();
				Label:
				while (mCursor.moveToNext()) {
					// 获取图片的路径
					String path = mCursor.getString(
							mCursor.getColumnIndex(MediaStore.Images.Media.DATA)
					);
					
					subList.add(path);
					//保存图片ID
					int imgId = mCursor.getInt(mCursor.getColumnIndex(
							MediaStore.Images.Media._ID));
					imgIdList.add(imgId);
					pathOfId.put(imgId, path);
					//标记已选的图片
					for (int i = 0; i < selectedIds.size(); i++) {
						if(selectedIds.get(i)==imgId){
							mSelectMap.put(count, true);
							count++;
							continue Label;
						}
					}
					count++;
				}
				mCursor.close();

				mHandler.sendEmptyMessage(SCAN_OK);// 通知Handler扫描图片完成
			}
		}).start();
	}

	/**
	 * 得到图片文义夹
	 */
	private void getFolderImgs() {
		// Runs on the calling thread; only jpeg and png rows are grouped, in ascending
		// DATE_MODIFIED order.
		Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver mContentResolver = this.getContentResolver();
		Cursor mCursor = mContentResolver.query(mImageUri, null,
				MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/png" },
				MediaStore.Images.Media.DATE_MODIFIED);
		while (mCursor.moveToNext()) {
			// 获取图片的路径
			String path = mCursor.getString(mCursor
					.getColumnIndex(MediaStore.Images.Media.DATA));
			Integer imgId = mCursor.getInt(mCursor
					.getColumnIndex(MediaStore.Images.Media._ID));
			// 获取该图片的父路径名
			String parentName = new File(path).getParentFile().getName();
			// 根据父路径名将图片放入到mGruopMap中
			if (!mGroupMap.containsKey(parentName)) {
				List<Integer> childList = new ArrayList<Integer>();
				childList.add(imgId);
				mGroupMap.put(parentName, childList);
			} else {
				mGroupMap.get(parentName).add(imgId);
			}
		}
		mCursor.close();
	}

	/**
	 * 组装分组下拉列表的数据源，因为我们扫描手机的时候将图片信息放在HashMap中
	 * 所以需要遍历HashMap将数据组装成List，并记录每个文件夹下第一张图片的路径
	 */
	private List<ImageBean> subGroupOfImage(HashMap<String, List<Integer>> mGroupMap) {
		// No folders: returns null, which leaves beanList null.
		if (mGroupMap.size() == 0) {
			return null;
		}
		List<ImageBean> list = new ArrayList<ImageBean>();
		
		//加入全部图片选项
		ImageBean allImg = new ImageBean();
		allImg.setFolderName("全部图片");
		// The all entry reads the scan lists, so this must run after the all-images scan, as
		// SCAN_OK does.
		allImg.setImageCounts(subList.size());
		allImg.setTopImagePath(subList.get(0));
        list.add(allImg);
		
		// Folders follow HashMap iteration order, so after the all entry they come in no set
		// order.
		Iterator<Map.Entry<String, List<Integer>>> it = mGroupMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<Integer>> entry = it.next();
			ImageBean mImageBean = new ImageBean();
			String key = entry.getKey();
			List<Integer> value = entry.getValue();
			
			mImageBean.setFolderName(key);
			mImageBean.setImageCounts(value.size());
			//保存每个文件夹下的第一张图片的路径
			if (value.size() != 0) {
				// The folder's first id, its oldest by DATE_MODIFIED, is searched in imgIdList for
				// its path; if the scan did not list it, the cover path stays unset.
				for (int i = 0; i < imgIdList.size(); i++) {
					if(imgIdList.get(i).intValue()==value.get(0).intValue()){
						mImageBean.setTopImagePath(subList.get(i));
						break;
					}
				}
			}
			
			list.add(mImageBean);
		}

		return list;

	}

}
