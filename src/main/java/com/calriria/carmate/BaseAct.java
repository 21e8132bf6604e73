/*
 * Gives screens their shared behaviour. InitView runs once from onStart, and the back key, the
 * top-left button and a right fling all end in CloseView. Gateway requests run on ProgressSocket
 * threads and come back through SocketHandler on the main thread, which splits the tag reply into
 * overridable result hooks. The class also keeps one popup window and one loading dialog at a
 * time. It sends the photo dialog's camera or album picture through Trans.densityImageByte to
 * PhotographResult.
 */
package com.calriria.carmate;

import NetWork.ProgressSocket;
import NetWork.ProgressSocketPost;

import Tools.MessageBox;
import Tools.Tools;
import Tools.Trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calriria.carmate.View.CaptureAct;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The base of every screen: top bar, gateway replies, popups, dialogs, the photo dialog and the
 * right fling that closes the screen.
 */
public class BaseAct extends Activity {
	/** Request codes of the photo dialog (tag 301): camera and album. */
	static final int PHOTO_CAPTURE = 301, PHOTO_ALBUM = 302;

	/**
	 * This is the content of the current popup, replaced on every showPopup call. Subclasses find
	 * its widgets here.
	 */
	public View popupView;
	protected PopupWindow popupWindow;
	private Dialog loadingDialog;
	protected View btn_TopLeft;
	/**
	 * onStart runs each time the screen comes back, and this flag keeps InitView to the first
	 * time.
	 */
	private boolean isInitView = false;
	private GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GestureInit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The subclass has set its content by now, so its views can be looked up.
		if (!isInitView) {
			isInitView = true;
			btn_TopLeft = findViewById(R.id.btn_TopLeft);
			InitView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once AllFinish is set, every screen that resumes closes itself. Each finish resumes the
		// screen below it, so the whole stack closes in turn.
		if (CarMatApplication.getInstance().AllFinish)
			finish();
	}

	@Override
	protected void onDestroy() {
		// Open windows are closed before destruction so that none outlives the activity.
		dismissPopup();
		dismissLoadingPopup();
		super.onDestroy();
	}

	/** Runs once, after the subclass's onCreate has set its content. */
	protected void InitView() {
	}

	/** A right fling closes the screen. */
	protected void GestureInit() {
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the down event was not seen. The fling must move right by
				// more than Trans.GetPX(200.0) pixels.
				if (e1 != null && e2.getX() - e1.getX() > Trans.GetPX(200.0, BaseAct.this))
					CloseView();
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch first, but its result is ignored, so child views still
		// receive the event.
		if (detector != null)
			detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through CloseView for the slide-out animation, and returning true stops the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CloseView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void CloseView() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Public with a single View argument, the shape an android:onClick handler needs.
	 */
	public void topLeftOnClock(View v) {
		CloseView();
	}

	public void topRightOnClock(View v) {
	}

	/** Turns the top bar's right button into a text button. */
	protected void CreateSubmitRightButton(String Text) {
		Button btn = (Button) findViewById(R.id.btn_TopRight);
		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setTextColor(Color.WHITE);
		btn.setText(Text);
		btn.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		btn.setVisibility(View.VISIBLE);
	}

	public void ShowToast(String Text) {
		Toast.makeText(getApplicationContext(), Text, Toast.LENGTH_LONG).show();
	}

	public void ShowActivity(Class<?> showView) {
		ShowActivity(new Intent(this, showView));
	}

	public void ShowActivity(Class<?> showView, int RequestCode) {
		ShowActivity(new Intent(this, showView), RequestCode);
	}

	public void ShowActivity(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	public void ShowActivity(Intent intent, int RequestCode) {
		startActivityForResult(intent, RequestCode);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	// ---- gateway ----

	public void SendSocketMessage(boolean IsLoading, String QueryString, int state) {
		if (IsLoading)
			showLoadingPopup();
		// state is carried back in the reply message so that one handler can tell the replies
		// apart.
		new ProgressSocket(SocketHandler, QueryString, state).start();
	}

	public void SendSocketPostMessage(boolean IsLoading, String QueryString, int state) {
		if (IsLoading)
			showLoadingPopup();
		new ProgressSocketPost(SocketHandler, QueryString, state).start();
	}

	/**
	 * States 998 and 999 report upload progress. Any other reply closes the loading popup; a
	 * "00" return goes to the result calls, anything else to SocketError.
	 */
	protected final Handler SocketHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int state = msg.getData().getInt("state");
			// Upload progress returns before the loading popup is dismissed, so it stays up until
			// the final reply.
			if (state == 998 || state == 999)
				return;
			dismissLoadingPopup();
			byte[] bytes = msg.getData().getByteArray("bytearry");
			// Byte replies skip the return-code check and go straight to SocketResultByte.
			if (bytes != null) {
				SocketResultByte(bytes, state);
				return;
			}
			String res = msg.getData().getString("res");
			// All three hooks run for each success, and a subclass overrides the one that fits its
			// reply. For example,
			// "<return>00</return><pagecount>3</pagecount><row>a</row><row>b</row>" gives content
			// "a", list [a, b] and pagecount "3". A null res fails this test and goes to
			// SocketError.
			if (Tools.getMarkString(res, "return").equals("00")) {
				SocketResultAllContent(res, state);
				SocketResultContent(Tools.getMarkString(res, "row"), state);
				SocketResultList(Tools.getMarkStringList(res, "row"), state, Tools.getMarkString(res, "pagecount"));
			} else
				SocketError(res, state);
		}
	};

	protected void SocketResultAllContent(String res, int state) {
	}

	protected void SocketResultContent(String res, int state) {
	}

	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
	}

	protected void SocketResultByte(byte[] result, int state) {
	}

	protected void SocketError(String res, int state) {
		String error = "网络错误！";
		// A returnflag text in the reply replaces the default message. A null res finds no tag and
		// keeps the default.
		if (!Tools.getMarkString(res, "returnflag").equals(""))
			error = Tools.getMarkString(res, "returnflag");
		ShowToast(error);
	}

	// ---- timers and background tasks ----

	protected final Handler sleepHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			sleepResult(msg.getData().getInt("state"));
		}
	};

	/**
	 * Background threads post a state here to run taskResult on the main thread.
	 */
	protected final Handler taskHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			taskResult(msg.getData().getInt("state"));
		}
	};

	protected void sleepResult(int state) {
	}

	protected void taskResult(int state) {
	}

	// ---- popups ----

	public void showPopup(int Layout, View Anchor) {
		// The popup fills the screen and is centred.
		createPopup(Layout, LayoutParams.MATCH_PARENT);
		popupWindow.showAtLocation(Anchor, Gravity.CENTER, 0, 0);
	}

	public void showPopupAtDown(int Layout, View Anchor, int x, int y) {
		// The popup is sized to its content and dropped below the anchor, aligned by
		// Gravity.RIGHT.
		createPopup(Layout, LayoutParams.WRAP_CONTENT);
		popupWindow.showAsDropDown(Anchor, x, y, Gravity.RIGHT);
	}

	private void createPopup(int Layout, int Size) {
		// The previous popup is closed first, so at most one is open.
		dismissPopup();
		popupView = LayoutInflater.from(this).inflate(Layout, null);
		// The popup is focusable, and the transparent background is set so that touches outside it
		// close it.
		popupWindow = new PopupWindow(popupView, Size, Size, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
		popupWindow = null;
	}

	public void showLoadingPopup() {
		// Repeated calls while the dialog is showing keep a single dialog. It cannot be cancelled
		// by the user, so it stays up until dismissLoadingPopup runs.
		if (loadingDialog != null && loadingDialog.isShowing())
			return;
		loadingDialog = new Dialog(this, R.style.dialog);
		loadingDialog.setContentView(R.layout.pop_loading);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public void dismissLoadingPopup() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog = null;
	}

	/** A menu row: its tag is the index handed to TopMenuOnClick. */
	protected View.OnClickListener MenuOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissPopup();
			// The popup closes first. The row's tag must be an integer string, because parseInt
			// throws otherwise.
			TopMenuOnClick(Integer.parseInt(v.getTag().toString()));
		}
	};

	protected void TopMenuOnClick(int Index) {
	}

	/** Fills a spinner with the Key value of each row. */
	protected void BindSpinner(Spinner spinner, ArrayList<String> rows, String Key) {
		// Spinner position i matches rows.get(i). A row without the Key tag becomes an empty item.
		String[] items = new String[rows.size()];
		for (int i = 0; i < rows.size(); i++)
			items[i] = Tools.getMarkString(rows.get(i), Key);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	// ---- dialogs ----

	/** Ok calls AlertViewSubmit(0, Tag); cancel only closes. */
	public void ShowAlertView(String Message, String OkText, String CancelText, final int Tag) {
		final Dialog dialog = MessageBox.Show(this, getString(R.string.superman_title), Message, OkText);
		// The MessageBox ok listener is replaced, so ok both closes the dialog and reports index
		// 0.
		dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AlertViewSubmit(0, Tag);
			}
		});
		TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
		cancel.setText(CancelText);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/** A list dialog: the chosen item's index goes to AlertViewSubmit(index, Tag). */
	public void createDialog(String Title, String[] Items, final int Tag) {
		new AlertDialog.Builder(this).setTitle(Title).setItems(Items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the chosen item in Items.
				AlertViewSubmit(which, Tag);
			}
		}).show();
	}

	/** Tag 301 is the photo dialog: 0 takes a picture, 1 picks one from the album. */
	protected void AlertViewSubmit(int Index, int Tag) {
		// A subclass that overrides this for other tags must still call it for tag 301, or the
		// photo dialog does nothing.
		if (Tag == 301) {
			if (Index == 0) {
				startActivityForResult(new Intent(this, CaptureAct.class), PHOTO_CAPTURE);
			} else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_ALBUM);
			}
		}
	}

	/** The picture of the photo dialog, as JPEG bytes. */
	protected void PhotographResult(byte[] PhotoByte) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results reach neither PhotographResult nor ActivityRequest.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == PHOTO_CAPTURE || requestCode == PHOTO_ALBUM) {
			byte[] photo = null;
			try {
				if (requestCode == PHOTO_CAPTURE) {
					// The camera screen hands back its picture in the imageData extra.
					photo = data.getByteArrayExtra("imageData");
				} else {
					// The album returns a content Uri, which is read through the content resolver.
					InputStream is = getContentResolver().openInputStream(data.getData());
					photo = Trans.toByteArray(is);
					is.close();
				}
			} catch (Exception e) {
				// After a read failure the photo stays null, so the format-error toast follows
				// this one.
				ShowToast(e.getMessage());
			}
			// A null result from densityImageByte is also reported as a format error.
			photo = photo == null ? null : Trans.densityImageByte(photo);
			if (photo != null)
				PhotographResult(photo);
			else
				ShowToast("图片格式错误！");
		} else
			ActivityRequest(requestCode, data);
	}

	protected void ActivityRequest(int requestCode, Intent data) {
	}
}
