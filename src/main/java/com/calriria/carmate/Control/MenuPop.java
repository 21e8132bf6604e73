/*
 * Builds a popup menu's rows from a list of name/icon maps and dispatches each click by the row's
 * tag. It can splice three fixed account rows in at position SystemMenu and append three share
 * rows at the end. Callers fill the list with AddMenu, set SystemMenu, Share, shareString and
 * shareUrl, then call CreateMenu once with the popup's content view. Share rows go to
 * ShareOnClick, which copies the text or sends it through the WeChat SDK; fixed rows go to
 * OnSystemClick; all other rows go to the caller's listener. Every handler first asks the hosting
 * BaseAct to dismiss the popup.
 */
package com.calriria.carmate.Control;

import NetWork.QueryString;

import Tools.Trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.R;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.IllegalOrderListView;
import com.calriria.carmate.View.WebAct;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuPop {
	private Activity context;
	private ArrayList<HashMap<String, Object>> MenuList;
	/**
	 * Insert position for the three fixed rows; -1 means none. Values from 0 up to the original
	 * list size place them before that item or at the end.
	 */
	public int SystemMenu = -1;
	/**
	 * When true, CreateMenu appends the copy, timeline and friend rows after all other rows.
	 */
	public boolean Share = false;
	/**
	 * A null shareUrl selects a plain text share; otherwise ShareWX sends a webpage share, with
	 * shareString as both its title and description.
	 */
	public String shareString, shareUrl;
	View.OnClickListener ShareOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((BaseAct) context).dismissPopup();
			// Text-only shares get an attribution line appended to shareString before it is copied
			// or sent.
			if (shareUrl == null)
				shareString += "\n\n信息来自\"示例应用\",http://www.demo.example";
			// Row tags already leave out the three fixed rows, so subtracting 3 from the count
			// gives the top of the tag range. Because the share rows are the last three, the
			// difference is 3 for copy, 2 for timeline and 1 for friend. Example: two caller
			// items, SystemMenu 1 and Share on give 8 rows and itemCount 5, and the copy row
			// tagged 2 yields 3.
			int itemCount = MenuList.size();
			if (SystemMenu > -1)
				itemCount -= 3;
			switch (itemCount - Integer.parseInt(v.getTag().toString())) {
			case 1:
				// Scene 0 sends to a friend's chat and scene 1 posts to the timeline, matching the
				// row order CreateMenu builds.
				ShareWX(0);
				break;
			case 2:
				ShareWX(1);
				break;
			case 3:
				ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				mClipboardManager.setText(shareString);
				Toast.makeText(context.getApplicationContext(), "已复制到剪贴板", Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	public MenuPop(Activity context) {
		this.context = context;
		MenuList = new ArrayList<HashMap<String, Object>>();
	}

	public void CreateMenu(View contentView, android.view.View.OnClickListener itemOnClick) {

		if (SystemMenu > -1) {
			ArrayList<HashMap<String, Object>> Al = new ArrayList<HashMap<String, Object>>();
			// Runs one past the end, so a SystemMenu equal to the list size inserts the fixed rows
			// last; any larger value inserts nothing.
			for (int i = 0; i < MenuList.size() + 1; i++) {
				if (i == SystemMenu) {
					HashMap<String, Object> Hs = new HashMap<String, Object>();
					Hs.put("Name", "我的消息");
					Hs.put("ImageId", R.drawable.menu_logo_systemmsg);
					Al.add(Hs);
					HashMap<String, Object> Hs1 = new HashMap<String, Object>();
					Hs1.put("Name", "我的订单");
					Hs1.put("ImageId", R.drawable.menu_logo_order);
					Al.add(Hs1);
					HashMap<String, Object> Hs2 = new HashMap<String, Object>();
					Hs2.put("Name", "咨询客服");
					Hs2.put("ImageId", R.drawable.menu_logo_cs);
					Al.add(Hs2);

				}
				if (i < MenuList.size())
					Al.add(MenuList.get(i));

			}
			// Replaces the list so that the indexes, tags and divider count below all see the
			// fixed rows.
			MenuList = new ArrayList<HashMap<String, Object>>();
			MenuList.addAll(Al);
		}
		LinearLayout ll_Menu = (LinearLayout) contentView.findViewById(R.id.ll_Menu);
		// Share rows are appended after the splice, so they are always last, which ShareOnClick's
		// arithmetic depends on.
		if (Share) {
			AddMenu("复制", R.drawable.menu_logo_copy);
			AddMenu("分享到微信朋友圈", R.drawable.menu_logo_xftime);
			AddMenu("发送给微信好友", R.drawable.menu_logo_wx);
		}
		int Index = 0;
		for (HashMap<String, Object> i : MenuList) {
			LinearLayout LL = new LinearLayout(context);
			LL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Trans.GetPX(44, context)));
			LL.setBackgroundResource(R.drawable.cell_select_menu);
			LL.setGravity(Gravity.CENTER_VERTICAL);
			// Caller rows are tagged with their position in the list as AddMenu built it, skipping
			// the three fixed rows. Fixed rows get SystemMenu-3 through SystemMenu-1, which
			// OnSystemClick compares against. Example: with SystemMenu 1, the rows item, three
			// fixed rows, item are tagged 0, -2, -1, 0, 1.
			if (SystemMenu == -1) {
				LL.setTag(String.valueOf(Index));
			} else {
				if (Index < SystemMenu)
					LL.setTag(String.valueOf(Index));
				else
					LL.setTag(String.valueOf(Index - 3));
			}
			LL.setOrientation(LinearLayout.HORIZONTAL);
			// Dispatch is by display name, so a caller item carrying one of these six names is
			// routed to the built-in handlers instead of itemOnClick.
			if (i.get("Name").toString().equals("发送给微信好友") || i.get("Name").toString().equals("分享到微信朋友圈") || i.get("Name").toString().equals("复制"))
				LL.setOnClickListener(ShareOnClick);
			else if (i.get("Name").toString().equals("我的消息") || i.get("Name").toString().equals("我的订单") || i.get("Name").toString().equals("咨询客服"))
				LL.setOnClickListener(new OnSystemClick(SystemMenu));
			else
				LL.setOnClickListener(itemOnClick);
			ll_Menu.addView(LL);

			ImageView img = new ImageView(context);

			LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(Trans.GetPX(30, context), Trans.GetPX(30, context));
			imageLP.setMargins(Trans.GetPX(10, context), 0, 0, 0);
			img.setLayoutParams(imageLP);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			// ImageId is stored boxed in the map and parsed back from its string form to a
			// resource id.
			img.setImageResource(Integer.valueOf(i.get("ImageId").toString()));
			LL.addView(img);

			TextView Tv = new TextView(context);
			LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvLP.setMargins(Trans.GetPX(5, context), 0, Trans.GetPX(5, context), 0);
			tvLP.weight = 1;
			Tv.setLayoutParams(tvLP);
			Tv.setTextColor(0xffd8efff);
			Tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			Tv.setText(i.get("Name").toString());
			LL.addView(Tv);
			Index++;
			// Adds a thin divider after every row except the last.
			if (Index < MenuList.size()) {
				View v = new View(context);
				v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Trans.GetPX(0.5, context)));
				v.setBackgroundColor(0xff196aac);
				ll_Menu.addView(v);
			}
		}
	}

	public void AddMenu(String Name, int ImageId) {
		HashMap<String, Object> Hs = new HashMap<String, Object>();
		Hs.put("Name", Name);
		Hs.put("ImageId", ImageId);
		MenuList.add(Hs);
	}

	private void ShareWX(int scene) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, CarMatApplication.getInstance().Weixin_APP_ID);
		// Each check shows a toast and returns before any request is built.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "需要安装微信后才能使用此功能", Toast.LENGTH_LONG).show();
			return;
		} else if (!api.isWXAppSupportAPI()) {
			Toast.makeText(context, "您安装的微信版本过低，不支持此功能。", Toast.LENGTH_LONG).show();
			return;
		}

		if (shareUrl == null) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = shareString;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = shareString;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			req.scene = scene;
			// Only a false return from sendReq is reported here.
			if (!api.sendReq(req))
				Toast.makeText(context.getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
		} else {
			// The bundled logo is decoded, scaled to a 96 by 96 thumbnail, and the full-size
			// bitmap is recycled once the scaled copy exists.
			InputStream is = context.getResources().openRawResource(R.drawable.cyhlogo);
			BitmapDrawable bmpDraw = new BitmapDrawable(is);
			Bitmap bitmap = bmpDraw.getBitmap();
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			WXWebpageObject webpageObj = new WXWebpageObject();
			webpageObj.webpageUrl = shareUrl;

			WXMediaMessage msg = new WXMediaMessage(webpageObj);
			msg.description = shareString;

			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
			bitmap.recycle();
			msg.setThumbImage(thumbBmp);
			msg.title = shareString;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The millisecond timestamp suffix gives each request its own transaction id.
			req.transaction = "img" + System.currentTimeMillis();
			req.message = msg;
			req.scene = scene;
			bmpDraw.setCallback(null);
			if (!api.sendReq(req))
				Toast.makeText(context.getApplicationContext(), "分享失败", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Prefixes the type to the current millisecond time, or uses the time alone when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Handles the three fixed rows by matching the row tag against offsets from the SystemMenu
	 * value captured at construction.
	 */
	private class OnSystemClick implements View.OnClickListener {

		private int SystemIndex = 0;

		public OnSystemClick(int SystemMenu) {
			SystemIndex = SystemMenu;
		}

		private DialogInterface.OnClickListener OnClientClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into the dialog's item array. 0 dials the hotline, 1 opens
				// the online chat page in WebAct with the default query string, 2 composes an
				// email, and 3 opens the official page in WebAct.
				if (which == 0) {
					Intent intent_call = new Intent();
					intent_call.setAction(Intent.ACTION_CALL);
					intent_call.setData(Uri.parse("tel:4000000000"));
					// An activity whose class name contains TabView is hosted in a MainAct parent,
					// so the parent launches the intent instead of the child.
					if (getActivityType() == 0)
						((MainAct) context.getParent()).ShowActivity(intent_call);
					else
						((BaseAct) context).ShowActivity(intent_call);
				} else if (which == 1) {
					Intent intent = new Intent(context, WebAct.class);
					String url = "http://ip.demo.example:8090/welive/chat.html?1=1&" + QueryString.getInstance().GetDefaultString(context);
					intent.putExtra("url", url);
					if (getActivityType() == 1)
						((BaseAct) context).ShowActivity(intent);
					else
						((MainAct) context.getParent()).ShowActivity(intent);
				} else if (which == 2) {
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					String[] extra = { "service@demo.example" };
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, extra);
					emailIntent.setType("message/rfc822");
					if (getActivityType() == 0)
						((MainAct) context.getParent()).ShowActivity(emailIntent);
					else
						((BaseAct) context).ShowActivity(emailIntent);
				} else if (which == 3) {
					Intent intent = new Intent(context, WebAct.class);
					intent.putExtra("url", "http://weibo.com/u/1000000000");
					if (getActivityType() == 0)
						((MainAct) context.getParent()).ShowActivity(intent);
					else
						((BaseAct) context).ShowActivity(intent);
				}
			}
		};

		@Override
		public void onClick(View v) {
			((BaseAct) context).dismissPopup();
			if (Integer.parseInt(v.getTag().toString()) == SystemIndex - 3) {
				Intent intent = new Intent(context, ContactAct.class);
				intent.putExtra("Type", 1);
				if (getActivityType() == 1)
					((BaseAct) context).ShowActivity(intent);
				else
					((MainAct) context.getParent()).ShowActivity(intent);
			} else if (Integer.parseInt(v.getTag().toString()) == SystemIndex - 2) {
				if (getActivityType() == 1)
					((BaseAct) context).ShowActivity(IllegalOrderListView.class);
				else
					((MainAct) context.getParent()).ShowActivity(IllegalOrderListView.class);
			} else if (Integer.parseInt(v.getTag().toString()) == SystemIndex - 1) {
				// The item order here fixes the which values that OnClientClick tests.
				new AlertDialog.Builder(context).setTitle("咨询客服").setItems(new String[] { "热线电话:400-000-0000", "在线客服", "发送电子邮件", "官方微博" }, OnClientClick).show();
			}

		}
	}

	/**
	 * Returns 0 for a tab-hosted activity and 1 otherwise; callers may test either value, since
	 * only these two exist.
	 */
	private int getActivityType() {
		return (context.getClass().getName().indexOf("TabView") > -1) ? 0 : 1;
	}
}
