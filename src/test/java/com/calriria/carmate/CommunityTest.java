/*
 * Exercises the community screens against a local Gateway, with user 1, nicknamed "老司机", logged in
 * by default. The small helpers read the rows of a screen's lv_List through the
 * HeaderViewListAdapter around it, and they build views for single cells. They also answer album
 * pickers with generated PNGs, and they find menu rows or text views by their exact text. The
 * tests click through topic and road lists, topic pages, posting with photos and the background
 * photo upload. They also cover replies, follows, likes, reading aloud, contacts, private
 * messages, friend requests, user search and ranking. Most checks wait on row counts or gateway
 * request counts, because answers arrive asynchronously.
 */
package com.calriria.carmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView3Act;
import com.calriria.carmate.Service.UploadChachePhoto;
import com.calriria.carmate.View.CaptureAct;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.ForumAct;
import com.calriria.carmate.View.PrivateMessageAct;
import com.calriria.carmate.View.RankAct;
import com.calriria.carmate.View.SendTopicAct;
import com.calriria.carmate.View.UserInfoAct;
import com.calriria.carmate.View.UserSearchAct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import DataBase.CacheDb;
import Tools.UserInfo;
import gateway.Gateway;

/** The community: topic lists, a topic's page, posting, replies, follows and likes, reading aloud. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
		TestSupport.storeLogin("<userid>1</userid><nickname>老司机</nickname>", "1");
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/**
	 * The main screen with the forum tab shown and its board list loaded. Robolectric's
	 * LocalActivityManager leaves the tabs' parent unset; the host mend sets it to the main screen.
	 */
	private static MainAct forumTab() {
		MainAct main = TestSupport.startMain();
		main.findViewById(R.id.btn_Tab3).performClick();
		// Waits until the first page of 20 boards has loaded.
		waitRows(TabView3Act.getInstance(), 20);
		return main;
	}

	private static ListView list(Activity act) {
		return act.findViewById(R.id.lv_List);
	}

	private static int rows(Activity act) {
		// Returns -1 until an adapter exists, so waiting for 0 rows means loaded and empty, not
		// just not loaded yet. The count leaves out the pull header and the footer.
		return list(act).getAdapter() == null ? -1 : ((HeaderViewListAdapter) list(act).getAdapter()).getWrappedAdapter().getCount();
	}

	private static void waitRows(Activity act, int count) {
		TestSupport.waitFor(count + " rows", () -> rows(act) == count, 10000);
	}

	private static CellEntityV2 row(Activity act, int i) {
		return (CellEntityV2) item(act, i);
	}

	private static Object item(Activity act, int i) {
		return ((HeaderViewListAdapter) list(act).getAdapter()).getWrappedAdapter().getItem(i);
	}

	private static String nickname(Activity act, int i) {
		return ((CellEntity) item(act, i)).nickname;
	}

	/** Answers the album picker this screen opened with a picture. */
	private static void album(Activity act, int colour) {
		// The colour number also makes the URI unique, so two albums in one test do not share a
		// stream.
		Uri album = Uri.parse("content://media/external/images/media/" + colour);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(album, new ByteArrayInputStream(png(colour)));
		// Item 1 of the photo dialog is the album choice. The picker's started intent is then
		// answered with RESULT_OK and the URI.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(act).receiveResult(next(act), Activity.RESULT_OK, new Intent().setData(album));
	}

	/** The cell view the list's adapter makes for row i. */
	private static View cell(Activity act, int i) {
		// Passing null builds a new view, so each call binds the row freshly.
		return ((HeaderViewListAdapter) list(act).getAdapter()).getWrappedAdapter().getView(i, null, list(act));
	}

	/**
	 * Searches depth first and returns the first TextView whose whole text equals the given text,
	 * or null when there is none.
	 */
	static TextView text(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = text(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the top bar's menu and clicks the row with this text. */
	static void menu(BaseAct act, String item) {
		act.findViewById(R.id.btn_TopRight).performClick();
		((View) text(act.popupView, item).getParent()).performClick();
	}

	static Intent next(Activity act) {
		return shadowOf(act).getNextStartedActivity();
	}

	static byte[] png(int colour) {
		// Makes a 40×30 bitmap in one solid colour, encoded as PNG at quality 100.
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Sends the text from a SendTopicAct opened with this intent; the screen closes when stored. */
	private static SendTopicAct send(Intent intent, String content) {
		SendTopicAct act = Robolectric.buildActivity(SendTopicAct.class, intent).setup().get();
		((EditText) act.findViewById(R.id.et_content)).setText(content);
		act.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitFor("the post stored", act::isFinishing, 10000);
		return act;
	}

	@Test
	public void forumTabPagesBoardAndRoadListsAndMenuOpensSubLists() {
		MainAct main = forumTab();
		TabView3Act tab = TabView3Act.getInstance();
		assertEquals("导航总是绕路", row(tab, 0).getValueWithKey("content"));
		// A footer click loads one more row, 21 in all. The footer is then hidden because nothing
		// more remains.
		tab.findViewById(R.id.xlistview_footer_content).performClick();
		waitRows(tab, 21);
		assertEquals(View.GONE, tab.findViewById(R.id.xlistview_footer_content).getVisibility());
		// A refresh goes back to the first page of 20 and shows the footer again.
		tab.onRefresh();
		waitRows(tab, 20);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.xlistview_footer_content).getVisibility());
		// getTalk was served three times: the first page, the next page and the refresh.
		assertEquals(2, gateway.served("Talk/getTalk") - 1);

		tab.findViewById(R.id.btn_Tab2).performClick();
		waitRows(tab, 2);
		assertEquals("机场高速出城方向畅通", row(tab, 0).getValueWithKey("contents"));

		menu(tab, "我关注的话题");
		Intent follows = next(main);
		assertEquals(TabView3Act.class.getName(), follows.getComponent().getClassName());
		assertEquals(4, follows.getIntExtra("Type", 0));
		menu(tab, "排行榜");
		assertEquals(RankAct.class.getName(), next(main).getComponent().getClassName());
	}

	/** Taps list row i and opens the page it asks for, of this Type, with the rows it should hold. */
	private static ForumAct page(MainAct main, int i, int type, int rows) {
		// Adds one to the position to skip the list's header row.
		list(TabView3Act.getInstance()).performItemClick(null, i + 1, 0);
		Intent opened = next(main);
		assertEquals(type, opened.getIntExtra("Type", 0));
		ForumAct forum = Robolectric.buildActivity(ForumAct.class, opened).setup().get();
		waitRows(forum, rows);
		return forum;
	}

	@Test
	public void tappedTopicOrRoadPostOpensItsPageWithReplies() {
		MainAct main = forumTab();
		// A tapped topic opens Type 6, with the topic in row 0 and its one reply below it.
		ForumAct forum = page(main, 0, 6, 2);
		assertEquals("导航总是绕路", row(forum, 0).getValueWithKey("content"));
		assertEquals("换个导航软件试试", row(forum, 1).getValueWithKey("content"));
		assertEquals(1, row(forum, 1).getType());
		View reply = cell(forum, 1);
		((HeaderViewListAdapter) list(forum).getAdapter()).getWrappedAdapter().getView(0, reply, list(forum));
		assertEquals("a reply's view bound to the topic shows its counters", View.VISIBLE,
				reply.findViewById(R.id.img_AttentionCount).getVisibility());
		assertEquals(View.VISIBLE, forum.findViewById(R.id.btn_TopRight).getVisibility());

		TabView3Act.getInstance().findViewById(R.id.btn_Tab2).performClick();
		waitRows(TabView3Act.getInstance(), 2);
		// A road post opens Type 7. Its page hides the top-right button.
		forum = page(main, 1, 7, 2);
		assertEquals("广园快速路往东方向车多缓行", row(forum, 0).getValueWithKey("contents"));
		assertEquals("刚路过，确实很堵", row(forum, 1).getValueWithKey("content"));
		assertEquals(View.INVISIBLE, forum.findViewById(R.id.btn_TopRight).getVisibility());
	}

	@Test
	public void postTopicWithAlbumAndCameraPhotosThenShowItsPicture() {
		MainAct main = forumTab();
		TabView3Act tab = TabView3Act.getInstance();
		menu(tab, "发表话题");
		SendTopicAct act = Robolectric.buildActivity(SendTopicAct.class, next(main)).setup().get();
		GridView grid = act.findViewById(R.id.gridView1);
		// The grid starts with the add cell. Each picked photo adds a cell, so two photos make
		// three.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_pic).performClick();
		album(act, 0xFFE53935);
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_pic).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent camera = next(act);
		assertEquals(CaptureAct.class.getName(), camera.getComponent().getClassName());
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("imageData", png(0xFF43A047)));
		assertEquals(3, grid.getAdapter().getCount());

		((EditText) act.findViewById(R.id.et_content)).setText("新手 求带+1");
		act.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitFor("the topic stored", act::isFinishing, 10000);
		assertEquals("新手 求带+1", row(tab, 0).getValueWithKey("content"));
		String topic = row(tab, 0).getValueWithKey("second");
		// Posting caches one row per photo, with key names that start "chacheid^" followed by the
		// topic id.
		assertEquals(2, CacheDb.getInstance().select("t_cache_info", new String[] { "key_name" },
				"key_name like ?", new String[] { "chacheid^" + topic + "^%" }).size());

		// Starting the upload service once makes it poll on a timer. Idling the looper 6 s runs
		// one poll.
		Robolectric.buildService(UploadChachePhoto.class).create().startCommand(0, 1);
		// Each poll uploads one photo; the next poll waits until the app has handled the answer.
		for (int left = 1; left >= 0; left--) {
			int rows = left;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			TestSupport.waitFor("an upload", () -> CacheDb.getInstance().selectCMD("select * from t_cache_info where key_name like 'chacheid%'").size() == rows, 10000);
		}
		assertEquals(2, gateway.served("Talk/addPic"));

		tab.onRefresh();
		// After the refresh, the new topic lists both uploaded pictures.
		TestSupport.waitFor("the pictures listed", () -> rows(tab) == 20 && row(tab, 0).getValuesWithKey("pic").size() == 2, 10000);
		View topicCell = cell(tab, 0);
		GridView pictures = topicCell.findViewById(R.id.gv_pic);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		CellEntityV2 small = (CellEntityV2) pictures.getAdapter().getItem(0);
		TestSupport.waitFor("the small picture", () -> small.getUserFace() != null, 10000);
		pictures.performItemClick(null, 0, 0);
		// Tapping a small picture opens a popup. Its progress bar is gone once the full picture
		// has loaded.
		TestSupport.waitFor("the full picture", () -> tab.popupView.findViewById(R.id.pb_the).getVisibility() == View.GONE, 10000);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// The same cell view, handed back for the seeded topic with one picture, shows that picture.
		((HeaderViewListAdapter) list(tab).getAdapter()).getWrappedAdapter().getView(1, topicCell, list(tab));
		// A reused cell must show only the new row's one picture, with none left from the
		// two-picture topic.
		assertEquals(1, pictures.getAdapter().getCount());
		assertEquals(row(tab, 1).getValuesWithKey("pic").get(0), ((CellEntityV2) pictures.getAdapter().getItem(0)).getValueWithKey("pic"));
	}

	@Test
	public void replyFromListCellAndFromTopicPageGrowsReplyCount() {
		MainAct main = forumTab();
		TabView3Act tab = TabView3Act.getInstance();
		// The reply icon in a list cell opens a Type 4 reply. After the refresh the topic counts
		// two replies.
		cell(tab, 0).findViewById(R.id.img_ReplyCount).performClick();
		Intent reply = next(main);
		assertEquals(4, reply.getIntExtra("Type", 0));
		send(reply, "我也遇到过");
		tab.onRefresh();
		TestSupport.waitFor("the new count", () -> rows(tab) == 20 && row(tab, 0).getValueWithKey("rnum").equals("2"), 10000);

		// The topic page now has three rows: the topic, then the newest reply, then the older one.
		ForumAct forum = page(main, 0, 6, 3);
		assertEquals("我也遇到过", row(forum, 1).getValueWithKey("content"));
		forum.findViewById(R.id.btn_TopRight).performClick();
		Intent again = next(forum);
		assertEquals(1, again.getIntExtra("Type", 0));
		SendTopicAct sent = send(again, "谢谢分享");
		// The reply page's result is handed back by hand. The page inserts the reply at row 1 and
		// raises the topic's rnum to 3 without reloading.
		shadowOf(forum).receiveResult(again, Activity.RESULT_OK, shadowOf(sent).getResultIntent());
		assertEquals(4, rows(forum));
		assertEquals("谢谢分享", row(forum, 1).getValueWithKey("content"));
		assertEquals("3", row(forum, 0).getValueWithKey("rnum"));
	}

	@Test
	public void followTopicAndLikeRoadPostRaiseCountersAndFollowsList() {
		forumTab();
		TabView3Act tab = TabView3Act.getInstance();
		View topic = cell(tab, 0);
		topic.findViewById(R.id.img_AttentionCount).performClick();
		TestSupport.waitFor("the follow", () -> "成功关注".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Following updates the cell's counter in place. The follows list, Type 4, then shows the
		// topic with the same count.
		assertEquals("1", row(tab, 0).getValueWithKey("fnum"));
		TabView3Act follows = Robolectric.buildActivity(TabView3Act.class, new Intent().putExtra("Type", 4)).setup().get();
		waitRows(follows, 1);
		assertEquals("导航总是绕路", row(follows, 0).getValueWithKey("content"));
		assertEquals("1", row(follows, 0).getValueWithKey("fnum"));
		cell(follows, 0).findViewById(R.id.img_ReplyCount).performClick();
		assertEquals(SendTopicAct.class.getName(), next(follows).getComponent().getClassName());
		cell(follows, 0).findViewById(R.id.img_Face).performClick();
		assertEquals(UserInfoAct.class.getName(), next(follows).getComponent().getClassName());

		tab.findViewById(R.id.btn_Tab2).performClick();
		waitRows(tab, 2);
		cell(tab, 0).findViewById(R.id.img_AttentionCount).performClick();
		TestSupport.waitFor("the like", () -> "成功赞一个".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Liking a road post raises its push count, and the count survives a reload.
		assertEquals("1", row(tab, 0).getValueWithKey("push"));
		tab.onRefresh();
		TestSupport.waitFor("the stored like", () -> rows(tab) == 2 && row(tab, 0).getValueWithKey("push").equals("1"), 10000);
	}

	@Test
	public void cellReadsItsTextAloud() {
		forumTab();
		View cell = cell(TabView3Act.getInstance(), 0);
		cell.findViewById(R.id.iv_voiceplay).performClick();
		// The progress bar shows while TextToSpeech is still starting up.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.pb_voice).getVisibility());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Initialisation is driven by hand. Once it has succeeded, the cell's content is spoken
		// and the play icon comes back.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("导航总是绕路", shadowOf(tts).getLastSpokenText());
		assertEquals(View.GONE, cell.findViewById(R.id.pb_voice).getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.iv_voiceplay).getVisibility());
	}

	@Test
	public void contactScreenListsFriendsBlacklistAndMessagesFromItsMenu() {
		ContactAct act = Robolectric.buildActivity(ContactAct.class).setup().get();
		waitRows(act, 1);
		assertEquals("小王", nickname(act, 0));
		menu(act, "黑名单");
		// Choosing the blacklist asks Friend/balckUser once. The list then empties and the title
		// changes.
		TestSupport.waitFor("the blacklist", () -> gateway.served("Friend/balckUser") == 1 && rows(act) == 0, 10000);
		assertEquals("黑名单", ((TextView) act.findViewById(R.id.tv_Title)).getText().toString());
		menu(act, "我的私信");
		waitRows(act, 1);
		assertEquals("系统消息", nickname(act, 0));
		assertEquals("请求加你为好友", ((CellEntity) item(act, 0)).first);
		menu(act, "添加好友");
		assertEquals(UserSearchAct.class.getName(), next(act).getComponent().getClassName());
	}

	@Test
	public void conversationSendsTextAndPhotoAndAcceptedRequestAddsFriend() {
		Intent intent = new Intent().putExtra("user", "21").putExtra("nickname", "小王");
		PrivateMessageAct chat = Robolectric.buildActivity(PrivateMessageAct.class, intent).setup().get();
		// Waits for an empty, loaded conversation before sending.
		waitRows(chat, 0);
		((EditText) chat.findViewById(R.id.et_content)).setText("明天一起洗车");
		TestSupport.findClickable(chat.getWindow().getDecorView(), "发送").performClick();
		waitRows(chat, 1);
		assertEquals("明天一起洗车", ((CellEntity) item(chat, 0)).first);
		TestSupport.findClickable(chat.getWindow().getDecorView(), "照片").performClick();
		album(chat, 0xFF3F51B5);
		waitRows(chat, 2);
		assertTrue(((CellEntity) item(chat, 1)).isLoadPic && ((CellEntity) item(chat, 1)).picbyte != null);
		// Each pass builds fresh cell views, so a second draw must show the same text and photo as
		// the first.
		for (int redraw = 0; redraw < 2; redraw++) {
			assertEquals("明天一起洗车", ((TextView) cell(chat, 0).findViewById(R.id.tv_content)).getText().toString());
			assertEquals(View.VISIBLE, cell(chat, 1).findViewById(R.id.img_pic).getVisibility());
		}

		PrivateMessageAct system = Robolectric.buildActivity(PrivateMessageAct.class,
				new Intent().putExtra("user", "cheyouhui").putExtra("nickname", "系统消息")).setup().get();
		waitRows(system, 1);
		// The system account's conversation hides the input bar. Its request row opens a dialog
		// instead.
		assertEquals(View.GONE, system.findViewById(R.id.ll_input).getVisibility());
		list(system).performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("the answer", () -> gateway.served("Friend/friendVerify") == 1, 10000);
		ContactAct friends = Robolectric.buildActivity(ContactAct.class).setup().get();
		// Accepting the request adds a second friend.
		waitRows(friends, 2);
	}

	@Test
	public void foundUserPageAddsFriendAndBlacklistAndOpensTopicsAndMessages() {
		UserSearchAct search = Robolectric.buildActivity(UserSearchAct.class).setup().get();
		((EditText) search.findViewById(R.id.et_Search)).setText("13800000022");
		search.findViewById(R.id.btn_TopRight).performClick();
		waitRows(search, 1);
		list(search).performItemClick(null, 1, 0);
		UserInfoAct user = Robolectric.buildActivity(UserInfoAct.class, next(search)).setup().get();
		// Both buttons are enabled only once the user's page has loaded.
		TestSupport.waitFor("the user", () -> user.findViewById(R.id.btn_AddFriends).isEnabled() && user.findViewById(R.id.btn_BlackList).isEnabled(), 10000);
		user.findViewById(R.id.btn_AddFriends).performClick();
		TestSupport.waitFor("the request", () -> !user.findViewById(R.id.btn_AddFriends).isEnabled(), 10000);
		user.findViewById(R.id.btn_BlackList).performClick();
		TestSupport.waitFor("the blacklist", () -> !user.findViewById(R.id.btn_BlackList).isEnabled(), 10000);
		// Type 2 opens the contact screen on the blacklist, which now holds the user.
		ContactAct blacklist = Robolectric.buildActivity(ContactAct.class, new Intent().putExtra("Type", 2)).setup().get();
		waitRows(blacklist, 1);

		TestSupport.findClickable(user.getWindow().getDecorView(), "Ta的话题").performClick();
		Intent topics = next(user);
		// "Ta的话题" opens that user's topics as Type 5, carrying the found user's id.
		assertEquals(5, topics.getIntExtra("Type", 0));
		assertEquals("22", topics.getStringExtra("userid"));
		TestSupport.findClickable(user.getWindow().getDecorView(), "发私信").performClick();
		assertEquals("22", next(user).getStringExtra("user"));
	}

	@Test
	public void rankingListsRowsOfTheChosenHotType() {
		RankAct rank = Robolectric.buildActivity(RankAct.class).setup().get();
		waitRows(rank, 3);
		assertEquals("老司机", ((CellEntity) item(rank, 0)).first);
		((Spinner) rank.findViewById(R.id.sp_HotType)).setSelection(1);
		TestSupport.waitFor("the experience ranking", () -> rows(rank) == 3 && ((CellEntity) item(rank, 0)).first.equals("小王"), 10000);
		assertEquals("600", ((CellEntity) item(rank, 0)).talknum);
	}

	@Test
	public void postingRefusesEmptyTextAndAsksForANicknameFirst() {
		// User 22 is stored without a nickname, so the first post asks for one.
		TestSupport.storeLogin("<userid>22</userid><pwd>123456</pwd>", "22");
		SendTopicAct act = Robolectric.buildActivity(SendTopicAct.class).setup().get();
		act.findViewById(R.id.btn_TopRight).performClick();
		assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
		((EditText) act.findViewById(R.id.et_content)).setText("第一次发帖");
		act.findViewById(R.id.btn_TopRight).performClick();
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The nickname dialog comes before any topic request.
		assertEquals(0, gateway.served("Talk/addTalk"));
		// The EditText is the first child of the first child of the dialog's custom frame.
		EditText nickname = (EditText) ((ViewGroup) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
		nickname.setText("新司机");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor("the nickname", () -> "新司机".equals(new UserInfo(act).getNickname()), 10000);
		act.findViewById(R.id.btn_TopRight).performClick();
		TestSupport.waitFor("the topic stored", act::isFinishing, 10000);
		// Saving the nickname keeps the stored password in the cached login.
		assertEquals("123456", new UserInfo(act).getPassword());
		// Type 2 lists the user's own topics, with the new nickname on the post.
		TabView3Act mine = Robolectric.buildActivity(TabView3Act.class, new Intent().putExtra("Type", 2)).setup().get();
		waitRows(mine, 1);
		assertEquals("新司机", row(mine, 0).getValueWithKey("nickname"));
	}

	@Test
	public void refusedFriendRequestAddsNoFriend() {
		PrivateMessageAct system = Robolectric.buildActivity(PrivateMessageAct.class,
				new Intent().putExtra("user", "cheyouhui").putExtra("nickname", "系统消息")).setup().get();
		waitRows(system, 1);
		list(system).performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor("the answer", () -> gateway.served("Friend/friendVerify") == 1, 10000);
		// The negative button sends agree "2", and the friend list keeps its one friend.
		assertEquals("2", gateway.served().stream().filter(r -> r.key.equals("Friend/friendVerify")).findFirst().get().get("agree"));
		ContactAct friends = Robolectric.buildActivity(ContactAct.class).setup().get();
		waitRows(friends, 1);
		assertEquals("小王", nickname(friends, 0));
	}

	@Test
	public void otherUsersTopicsListOnlyTheirs() {
		TabView3Act his = Robolectric.buildActivity(TabView3Act.class,
				new Intent().putExtra("Type", 5).putExtra("userid", "21").putExtra("nickname", "小王")).setup().get();
		// Type 5 with a userid lists only that user's topics, and the title is built from the
		// nickname.
		waitRows(his, 10);
		assertEquals("小王的话题", ((TextView) his.findViewById(R.id.tv_Title)).getText().toString());
		for (int i = 0; i < 10; i++)
			assertEquals("21", row(his, i).getValueWithKey("userid"));
	}
}
