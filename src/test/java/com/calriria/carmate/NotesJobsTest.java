/*
 * Drives the car expense notebook screens through Robolectric against a local Gateway that records
 * every request it serves. Each test gets a fresh device, a fresh Gateway and a stored login for
 * user 1 from setUp, and tearDown stops the Gateway. openNoteAdd waits on the add screen's
 * asynchronous type load, save fills the form and presses save, and pickDate answers the date
 * dialog a button opens. The tests then check the toasts, the requests the Gateway served and what
 * the notes list shows.
 */
package com.calriria.carmate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.Main.TabView1Act;
import com.calriria.carmate.View.HousekeeperAct;
import com.calriria.carmate.View.NoteAddAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

/** The car expense notebook against the gateway stand-in: adding notes and types, the notes list. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

	private Gateway gateway;

	@Before
	public void setUp() throws Exception {
		// Must come before startGateway and storeLogin so both act on the freshly prepared device.
		TestSupport.prepareDevice();
		gateway = TestSupport.startGateway();
		// The screens read this stored login, so it has to be in place before any activity is
		// built.
		TestSupport.storeLogin("<userid>1</userid><phone>13800000001</phone>", "1");
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	private static NoteAddAct openNoteAdd(Intent intent) {
		// setup() runs the activity through create, start and resume, which starts the type
		// download.
		NoteAddAct act = Robolectric.buildActivity(NoteAddAct.class, intent).setup().get();
		Spinner types = act.findViewById(R.id.sp_Type);
		// The spinner's adapter is only set once the types arrive, so filling the form earlier
		// would race the load.
		TestSupport.waitFor("the note types", () -> types.getAdapter() != null, 10000);
		return act;
	}

	/** Types the amount and place and presses save. */
	private static void save(NoteAddAct act, String money, String company) {
		((EditText) act.findViewById(R.id.et_money)).setText(money);
		((EditText) act.findViewById(R.id.et_company)).setText(company);
		act.findViewById(R.id.btn_TopRight).performClick();
	}

	/**
	 * month is 1-based here and DatePicker's is 0-based, so pickDate(button, 2026, 6, 30) calls
	 * updateDate(2026, 5, 30).
	 */
	private static void pickDate(Button button, int year, int month, int day) {
		button.performClick();
		// The click opens the dialog asynchronously in the app's eyes, but Robolectric shows it at
		// once, so the latest alert dialog is the one just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void fastMenuNoteKeepsItsTypeAndNeedsANumericAmount() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		((ViewGroup) main.findViewById(R.id.btn_Tab1).getParent()).getChildAt(2).performClick();
		// The third child of the tab bar opens the fast menu as a PopupWindow, which Robolectric
		// tracks on the application.
		PopupWindow fastMenu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TestSupport.findClickable(fastMenu.getContentView(), "停车").performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NoteAddAct.class.getName(), intent.getComponent().getClassName());

		NoteAddAct act = openNoteAdd(intent);
		// A note started from the fast menu arrives with its type already selected in the spinner.
		assertEquals("停车", ((Spinner) act.findViewById(R.id.sp_Type)).getSelectedItem());
		save(act, "十元", "天河路");
		// A non-numeric amount is rejected on the device, so the Gateway must not see any
		// Note/addNote request.
		assertEquals("请输入正确的金额！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gateway.served("Note/addNote"));

		save(act, "15.5", "天河路");
		TestSupport.waitFor("the note saved", act::isFinishing, 10000);
		// Saving finishes the screen with RESULT_OK, which the notes list relies on to refresh.
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The last request the Gateway served is the add, and typeId 3 is the id sent for the type
		// picked from the fast menu.
		Gateway.Request added = gateway.served().get(gateway.served().size() - 1);
		assertEquals("3", added.get("typeId"));
		assertEquals("15.5", added.get("money"));
	}

	@Test
	public void addedTypeIsSelectedAndSaved() {
		NoteAddAct act = openNoteAdd(new Intent(RuntimeEnvironment.getApplication(), NoteAddAct.class));
		// The new type is sent to the Gateway before the spinner reloads, so the test waits for
		// the selection instead of reading it at once.
		TestSupport.findClickable(act.getWindow().getDecorView(), "添加类型").performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("过路费");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Spinner types = act.findViewById(R.id.sp_Type);
		TestSupport.waitFor("the new type selected", () -> "过路费".equals(types.getSelectedItem()), 10000);

		save(act, "20", "");
		TestSupport.waitFor("the note saved", act::isFinishing, 10000);
		// A fresh notes screen loads today's notes from the Gateway, so the note saved above must
		// be the only entry.
		HousekeeperAct notes = Robolectric.buildActivity(HousekeeperAct.class).setup().get();
		ListView list = notes.findViewById(R.id.lv_List);
		TestSupport.waitFor("today's note", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
		assertEquals("过路费", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("type"));
	}

	@Test
	public void notesListShowsTheChosenDatesAndTheirTotal() {
		// Opens the home tab, whose notebook entry starts HousekeeperAct through the main
		// activity.
		MainAct main = TestSupport.startMain();
		TestSupport.findClickable(TabView1Act.getInstance().getWindow().getDecorView(), "记事本").performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		HousekeeperAct act = Robolectric.buildActivity(HousekeeperAct.class, intent).setup().get();
		ListView list = act.findViewById(R.id.lv_List);
		TextView total = act.findViewById(R.id.tv_mouneyCount);
		// The list starts on today's date with no notes, so the total reads 0.00 until something
		// is added.
		TestSupport.waitFor("today's notes", () -> "合计：0.00元".equals(total.getText().toString()), 10000);
		assertEquals(0, list.getAdapter().getCount());

		act.findViewById(R.id.btn_TopRight).performClick();
		// The list opens the add screen for a result; the same intent is needed later to deliver
		// that result back.
		Intent add = shadowOf(act).getNextStartedActivityForResult().intent;
		NoteAddAct note = openNoteAdd(add);
		save(note, "200", "中石化");
		TestSupport.waitFor("the note saved", note::isFinishing, 10000);
		// Robolectric does not route results between separately built activities, so RESULT_OK is
		// delivered by hand to trigger the reload.
		shadowOf(act).receiveResult(add, Activity.RESULT_OK, null);
		TestSupport.waitFor("the added note", () -> "合计：200.00元".equals(total.getText().toString()), 10000);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("加油", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("type"));

		pickDate((Button) act.findViewById(R.id.btn_StartDate), 2026, 1, 1);
		// Widening the start date to 2026-01-01 adds one earlier note: 580.00 minus today's 200.00
		// leaves 380.00 for it.
		TestSupport.waitFor("the year's notes", () -> "合计：580.00元".equals(total.getText().toString()), 10000);
		assertEquals(2, list.getAdapter().getCount());
		pickDate((Button) act.findViewById(R.id.btn_EndDate), 2026, 6, 30);
		// Ending at 2026-06-30 keeps only the 380.00 note, so the 200.00 note added above falls
		// outside that range.
		TestSupport.waitFor("the first half's notes", () -> "合计：380.00元".equals(total.getText().toString()), 10000);
		assertEquals(1, list.getAdapter().getCount());
	}
}
