package com.dorriro.travelsns;

import static com.dorriro.travelsns.TravelTest.choose;
import static com.dorriro.travelsns.TravelTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.dorriro.travelsns.fragment.JournalListFragment;
import com.dorriro.travelsns.ui.ImageActivity_;
import com.dorriro.travelsns.ui.JournalDetailsActivity_;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.PubJournalActivity_;
import com.dorriro.travelsns.ui.pickupimg.ImageBean;
import com.dorriro.travelsns.ui.pickupimg.MultiPickImageActivity_;
import com.dorriro.travelsns.ui.view.PhotoGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Journals: the journal tab (J14), publishing with picked pictures (J15) and a journal's details (J16). */
public class JournalTest extends AppTestBase {

	@Test
	public void journalTabPagesAndItsRowsTakeFavouritesRepliesAndOpenPictures() throws Exception {
		JSONObject a = newUser("阿丽", "丽江", 2), b = newUser("阿江", "丽江", 1);
		for (int i = 1; i <= 11; i++)
			journal(a, "丽江", "丽江" + i, i == 11 ? new int[] { 40, 60 } : new int[0]);
		JSONObject me = signIn("阿看", "丽江");
		locate("丽江市");
		JournalListFragment.shouldRefresh = true;
		MainActivity_ main = startMain().get();
		PullToRefreshListView pull = (PullToRefreshListView) tab(main, R.id.journalTab).findViewById(R.id.pullListV);
		ListView list = pull.getRefreshableView();
		waitFor(() -> texts(list).size() == 10);
		assertEquals(Arrays.asList(TravelTest.range("丽江", 11, 2)), texts(list));

		// A pull pages in what the list lacks: older journals, then newer ones.
		pull(pull, Mode.PULL_FROM_START);
		assertEquals(Arrays.asList(TravelTest.range("丽江", 11, 1)), texts(list));
		journal(b, "丽江", "丽江12");
		pull(pull, Mode.PULL_FROM_START);
		assertEquals(Arrays.asList(TravelTest.range("丽江", 12, 1)), texts(list));

		// The row's popup: a favourite and a reply, kept by the server and shown in the row.
		int journalId = findJournal("丽江", "丽江11").getInt("journalId");
		popup(row(list, "丽江11")).getContentView().findViewById(R.id.favV).performClick();
		waitFor(() -> row(list, "丽江11").findViewById(R.id.favLayout).isShown());
		popup(row(list, "丽江11")).getContentView().findViewById(R.id.replyV).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputV)).setText("真美");
		dialog.findViewById(R.id.send).performClick();
		waitFor(() -> "回复成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screenText(row(list, "丽江11")).contains("真美"));
		// A reply the server refuses is not said to be sent.
		popup(row(list, "丽江11")).getContentView().findViewById(R.id.replyV).performClick();
		((EditText) dialog.findViewById(R.id.inputV)).setText(" ");
		dialog.findViewById(R.id.send).performClick();
		waitFor(() -> "请填写text".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject held = call("getJournalDetails", "journalId", "" + journalId).getJSONObject("data");
		assertEquals(me.getInt("userId"), held.getJSONArray("favList").getJSONObject(0).getInt("userId"));
		assertEquals("真美", held.getJSONArray("replyList").getJSONObject(0).getString("text"));

		// A picture opens the viewer on that picture.
		GridView photos = row(list, "丽江11").findViewById(R.id.photoGridV);
		assertEquals(2, photos.getAdapter().getCount());
		photos.getAdapter().getView(1, null, photos).performClick();
		Intent viewer = nextStarted(main);
		assertEquals(ImageActivity_.class.getName(), viewer.getComponent().getClassName());
		assertEquals(held.getString("pics"), String.join(";", viewer.getStringArrayExtra("imgUrl")));
		assertEquals(1, viewer.getIntExtra("index", 0));
	}

	@Test
	public void publishingAJournalWithPickedPicturesListsIt() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Without storage the picker lists nothing, and "完成" leaves the selection as it was.
		Activity none = open(new Intent(app(), MultiPickImageActivity_.class));
		choose(none, "完成");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dcim = new File(app().getCacheDir(), "DCIM/Camera"), trip = new File(app().getCacheDir(), "Pictures/Trip");
		long[] ids = { image(new File(dcim, "a.jpg"), 30), image(new File(dcim, "b.jpg"), 40), image(new File(trip, "c.jpg"), 50) };
		signIn("阿写", "保山");
		locate("保山市");
		JournalListFragment.shouldRefresh = true;
		ActivityController<MainActivity_> main = startMain();
		ListView list = ((PullToRefreshListView) tab(main.get(), R.id.journalTab).findViewById(R.id.pullListV)).getRefreshableView();
		Intent next = choose(main.get(), "发布");
		assertEquals(PubJournalActivity_.class.getName(), next.getComponent().getClassName());
		Activity pub = open(next);

		choose(pub, "完成");
		EditText input = pub.findViewById(R.id.inputV);
		assertEquals("说点什么吧", input.getError().toString());
		input.setText("怒江边骑车");
		pub.findViewById(R.id.locationV).performClick();
		assertEquals("保山市古城", ((TextView) pub.findViewById(R.id.locationV)).getText().toString());

		// The picker: the folders of MediaStore's images, a count in the title, "完成" hands them back.
		pub.findViewById(R.id.img1).performClick();
		Intent pickIntent = nextStarted(pub);
		Activity picker = open(pickIntent);
		MenuBuilder menu = menu(picker);
		GridView grid = picker.findViewById(R.id.child_grid);
		// Once laid out, the action bar selects its first folder (全部图片), which scans again.
		settle(grid, 3);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("[Camera(2), Trip(1), 全部图片(3)]", selectFolder(picker, "Camera"));
		// Robolectric's spinner reports the selection at once and again when laid out: two scans.
		settle(grid, 2);
		tick(grid, 0, 2);
		assertEquals("完成(2)", menu.findItem(R.id.menuFinish).getTitle().toString());
		// The picks stay when another folder is opened; the pictures themselves are handed back.
		selectFolder(picker, "Trip");
		settle(grid, 1);
		tick(grid, 0, 1);
		assertEquals("完成(3)", menu.findItem(R.id.menuFinish).getTitle().toString());
		choose(picker, "完成");
		shadowOf(pub).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(Arrays.asList((int) ids[1], (int) ids[0], (int) ids[2]), shadowOf(picker).getResultIntent().getIntegerArrayListExtra("imgIds"));
		assertEquals(Arrays.asList(dcim + "/b.jpg", dcim + "/a.jpg", trip + "/c.jpg"), shadowOf(picker).getResultIntent().getStringArrayListExtra("imgPaths"));
		assertTrue(pub.findViewById(R.id.img2).isShown());
		assertTrue(pub.findViewById(R.id.img3).isShown());

		// Picking again: seven are refused; one fewer than before leaves its slot as the add slot.
		for (int i = 0; i < 4; i++)
			image(new File(trip, i + ".jpg"), 20);
		pub.findViewById(R.id.img4).performClick();
		pickIntent = nextStarted(pub);
		picker = open(pickIntent);
		grid = picker.findViewById(R.id.child_grid);
		settle(grid, 7);
		tick(grid, 0, 4);
		choose(picker, "完成");
		assertFalse(picker.isFinishing());
		tick(grid, 0, 5);
		choose(picker, "完成");
		shadowOf(pub).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertNull(((ImageView) pub.findViewById(R.id.img3)).getDrawable());
		assertFalse(pub.findViewById(R.id.img4).isShown());

		choose(pub, "完成");
		waitFor(pub::isFinishing);
		assertEquals("发布成功!", ShadowToast.getTextOfLatestToast());
		JSONObject held = findJournal("保山", "怒江边骑车");
		assertEquals("保山", held.getString("city"));
		assertEquals("保山市古城", held.getString("location"));
		String[] pics = held.getString("pics").split(";");
		assertEquals(2, pics.length);
		for (String p : pics)
			assertEquals(200, status("files/" + p.replace(".jpg", "_thumb.jpg")));

		main.pause().resume();
		waitFor(() -> texts(list).size() > 0 && texts(list).get(0).equals("怒江边骑车"));
		GridView photos = row(list, "怒江边骑车").findViewById(R.id.photoGridV);
		assertEquals(2, photos.getAdapter().getCount());
	}

	@Test
	public void journalDetailsRefreshTakeFavouriteAndReplyAndPageThePictures() throws Exception {
		JSONObject a = newUser("阿洱", "洱源", 2), c = newUser("阿海", "洱源", 1);
		journal(a, "洱源", "洱源风光", 30, 40, 50);
		JSONObject fromList = findJournal("洱源", "洱源风光");
		call("replyJournal", "userId", c.getString("userId"), "journalId", fromList.getString("journalId"), "text", "好地方");
		signIn("阿详", "洱源");
		Activity details = open(new Intent(app(), JournalDetailsActivity_.class).putExtra("dataStr", fromList.toString()));
		assertEquals("洱源风光", ((TextView) details.findViewById(R.id.textV)).getText().toString());
		waitFor(() -> screenText(details.findViewById(R.id.replyListV)).contains("好地方"));

		details.findViewById(R.id.operateV).performClick();
		latestPopup().getContentView().findViewById(R.id.favV).performClick();
		GridView favs = details.findViewById(R.id.favGridView);
		waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 1);
		details.findViewById(R.id.operateV).performClick();
		latestPopup().getContentView().findViewById(R.id.replyV).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputV)).setText("同去");
		dialog.findViewById(R.id.send).performClick();
		waitFor(() -> screenText(details.findViewById(R.id.replyListV)).contains("同去"));
		assertEquals(2, findJournal("洱源", "洱源风光").getJSONArray("replyList").length());

		// The viewer pages the pictures from the tapped one and saves the one shown.
		GridView photos = details.findViewById(R.id.photoGridV);
		photos.getAdapter().getView(1, null, photos).performClick();
		Activity viewer = open(nextStarted(details));
		assertEquals("2/3", viewer.getTitle().toString());
		ViewPager pager = viewer.findViewById(R.id.vp);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals("3/3", viewer.getTitle().toString());
		waitFor(() -> {
			choose(viewer, "保存");
			return ShadowToast.getTextOfLatestToast().startsWith("已保存到");
		});
		File saved = new File(ShadowToast.getTextOfLatestToast().substring("已保存到".length()));
		assertEquals(50, ImageIO.read(saved).getWidth());
	}

	/** A journal's picture grid (PhotoGridView): four to six thumbnails in two rows of three, one_dp apart. */
	@Test
	public void photoGridPutsFiveThumbnailsInTwoRowsOfThree() {
		PhotoGridView grid = new PhotoGridView(app());
		grid.setLayoutParams(new ViewGroup.LayoutParams(302, ViewGroup.LayoutParams.WRAP_CONTENT));
		grid.setData(new String[] { "a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg" });
		grid.measure(View.MeasureSpec.makeMeasureSpec(302, View.MeasureSpec.EXACTLY), 0);
		grid.layout(0, 0, 302, grid.getMeasuredHeight());
		int h = app().getResources().getDimensionPixelSize(R.dimen.photo_thumb_height);
		int gap = app().getResources().getDimensionPixelSize(R.dimen.one_dp);
		for (int i = 0; i < 5; i++) {
			View cell = grid.getChildAt(i);
			assertEquals(i % 3 * ((302 - 2 * gap) / 3 + gap), cell.getLeft());
			assertEquals(i / 3 * (h + gap), cell.getTop());
			assertEquals(h, cell.getHeight());
		}
	}

	/** Publishes a journal as another user's app would, with pictures of the given widths. */
	static void journal(JSONObject user, String city, String text, int... widths) throws Exception {
		byte[][] pics = new byte[widths.length][];
		for (int i = 0; i < widths.length; i++)
			pics[i] = picture("jpg", widths[i], 48);
		postPictures("pubJournal", "jpg", pics, "userId", user.getString("userId"), "city", city, "text", text);
	}

	static JSONObject findJournal(String city, String text) throws Exception {
		JSONArray all = call("getJournalList", "city", city).getJSONArray("data");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("text").equals(text))
				return all.getJSONObject(i);
		throw new AssertionError("no journal " + text);
	}

	/** A location fix and its address, as the device reports them to the location service. */
	static void locate(String city) {
		locate(25.6, 100.2, city);
		((MyApplication) app()).mLocationClient.requestLocation();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of a journal list's rows, top to bottom. */
	static List<String> texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textV)).getText().toString());
		return out;
	}

	/** The row on screen that shows the text, once the list has been laid out. */
	static View row(ListView list, String text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.textV);
			if (t != null && t.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row on screen " + text);
	}

	static PopupWindow popup(View row) {
		row.findViewById(R.id.operateV).performClick();
		return latestPopup();
	}

	static PopupWindow latestPopup() {
		return shadowOf((Application) app()).getLatestPopupWindow();
	}

	/** Picks a folder in the picker's drop-down; returns the folders it offers, with their counts, sorted. */
	/** Waits for each scan of the picker to end with the grid holding count pictures, one frame apart. */
	static void settle(GridView grid, int count) throws Exception {
		for (int i = 0; i < 2; i++) {
			waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count
					&& !ShadowDialog.getLatestDialog().isShowing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Taps the check boxes of the picker's grid from position from up to, not including, to. */
	static void tick(GridView grid, int from, int to) {
		for (int i = from; i < to; i++)
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.child_checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String selectFolder(Activity picker, String name) {
		Spinner folders = spinner(picker.getWindow().getDecorView());
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			ImageBean folder = (ImageBean) folders.getAdapter().getItem(i);
			offered.add(folder.getFolderName() + "(" + folder.getImageCounts() + ")");
			if (folder.getFolderName().equals(name))
				folders.setSelection(i);
		}
		Collections.sort(offered);
		return offered.toString();
	}

	static Spinner spinner(View v) {
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinner(((ViewGroup) v).getChildAt(i)) != null)
				return spinner(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** An image file and its MediaStore row, as the device's gallery holds them; returns its id. */
	static long image(File f, int width) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), picture("jpg", width, 48));
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getPath());
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.Media.DATE_MODIFIED, f.lastModified());
		long id = Long.parseLong(app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
				.getLastPathSegment());
		// A device keeps two thumbnails of each image (mini and micro), in files of their own.
		for (int kind = 1; kind <= 3; kind += 2) {
			ContentValues t = new ContentValues();
			t.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
			t.put(MediaStore.Images.Thumbnails.DATA, f.getParent() + "/.thumbnails/" + id + "_" + kind + ".jpg");
			app().getContentResolver().insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, t);
		}
		return id;
	}
}
