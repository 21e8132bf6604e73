/*
 * Runs the "me" tab: it shows the user's face and nickname, fills a six-entry settings list, and
 * asks the server for extra counters whose reply (state 0) fills the stat fields. isLoadView makes
 * the header and list build only once, but every SetInit call resends the counter request.
 * Navigation and dialog results all go through the parent MainAct, so this activity must be hosted
 * inside it. ActivityRequest with code 0 clears isLoadView and calls SetInit again, so the header
 * picks up changes made in UserEditAct.
 */
package com.calriria.carmate.Main;

import DataBase.AdDb;
import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;
import Tools.UserInfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.Control.RoundImageView;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;
import com.calriria.carmate.View.ContactAct;
import com.calriria.carmate.View.FeedBackAct;
import com.calriria.carmate.View.ModifyPwdAct;
import com.calriria.carmate.View.PushSettingAct;
import com.calriria.carmate.View.ShowTextAct;
import com.calriria.carmate.View.UserEditAct;
import com.calriria.carmate.View.WebAct;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我
 */
public class TabView4Act extends BaseAct{
	
	/**
	 * Guards the one-time build in SetInit; ActivityRequest resets it to force a rebuild.
	 */
	boolean  isLoadView=false;
	
	/**
	 * Holds the most recently created instance; it stays null until onCreate runs.
	 */
	static TabView4Act  instance;

	public static TabView4Act getInstance() {
		return instance;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tabview4);
		instance = this;
		
		((TextView)this.findViewById(R.id.tv_Title)).setText("我");
		this.findViewById(R.id.btn_TopLeft).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.btn_TopRight).setVisibility(View.VISIBLE);
	}
	@Override
	protected void GestureInit() {}
	
	/**
	 * Must run after onCreate because it looks up views from act_tabview4; a second call skips the
	 * build but still sends the counter request.
	 */
	public void SetInit(){
		if(!isLoadView){
			isLoadView=true;
			
			UserInfo u = new UserInfo(this);
			// Falls back to defaultface in three cases: no face bytes, bytes that decodeStream
			// cannot turn into a bitmap (it returns null), or any exception while decoding.
			if(u.getFace()!=null){
				try{
					InputStream Is = new ByteArrayInputStream(u.getFace());
					Bitmap bmp = BitmapFactory.decodeStream(Is);
					if(bmp!=null){
						((RoundImageView)findViewById(R.id.img_Face)).setImageBitmap(bmp);
					}else{
						((RoundImageView)findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
					}
				}catch(Exception e){
					((RoundImageView)findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
				}
			}else{
				((RoundImageView)findViewById(R.id.img_Face)).setImageResource(R.drawable.defaultface);
			}
			((TextView)findViewById(R.id.tv_nickname)).setText(u.getNickname());
			
			// MenuLogo and MenuText are parallel arrays. The loop runs to MenuText.length and
			// indexes MenuLogo with the same i, so MenuLogo must be at least as long or the loop
			// throws.
			int[] MenuLogo = {R.drawable.set_menu2,R.drawable.set_menu11,
					R.drawable.set_menu4,R.drawable.set_menu6,
					R.drawable.set_menu7,R.drawable.set_menu8};
			String[] MenuText = {"修改密码","消息通知设置","意见反馈","联系我们","清除缓存","重要申明"};
			
			ArrayList<HashMap<String, Object>> Al=new ArrayList<HashMap<String,Object>>();
			for(int i=0;i<MenuText.length;i++){
				HashMap<String, Object> Hs=new HashMap<String, Object>();
				Hs.put("image", MenuLogo[i]);
				Hs.put("text", MenuText[i]);
				Al.add(Hs);
			}
			XListView listView = (XListView)findViewById(R.id.lv_List);
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);
			
			// Each row of cell_setting shows the map's "image" value in img_logo and its "text"
			// value in tv_Title.
			SimpleAdapter listItemAdapter = new SimpleAdapter(this, Al, R.layout.cell_setting, 
					new String[] {"image","text"}, new int[] {R.id.img_logo,R.id.tv_Title});
			listView.setAdapter(listItemAdapter);
			
			listView.setOnItemClickListener(SettingOnClick);
		}
		// Request tag 0 sends the reply to the first branch of SocketResultAllContent.
		SendSocketMessage(false,QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getUserExtraInfo, new UserInfo(this).getUserId()), 0);
	}
	
	@Override
	protected void SocketResultAllContent(String res,int state){
		// Each counter is pulled out of the reply by its tag name. Experience and level get a
		// label prefix; the other counters are shown as bare values.
		if(state==0){
			((TextView)findViewById(R.id.tv_huigold)).setText(Tools.getMarkString(res, "gold"));
			((TextView)findViewById(R.id.tv_myforum)).setText(Tools.getMarkString(res, "talknum"));
			((TextView)findViewById(R.id.tv_myfans)).setText(Tools.getMarkString(res, "fnum"));
			((TextView)findViewById(R.id.tv_myattention)).setText(Tools.getMarkString(res, "befnum"));
			((TextView)findViewById(R.id.tv_jifen)).setText("经验:"+Tools.getMarkString(res, "jifen"));
			((TextView)findViewById(R.id.tv_rankname)).setText("等级:"+Tools.getMarkString(res, "rankname"));
		}else if(state==1){
			ShowToast("上传成功");
			// Caches only when the reply carries a non-empty userid. The stored value is the reply
			// with the local password appended inside pwd tags, keyed by that userid.
			if(!Tools.getMarkString(res,"userid").equals("")){
				CacheDb.getInstance().setInfo("login_info", res+"<pwd>"+new UserInfo(this).getPassword()+"</pwd>", Tools.getMarkString(res, "userid"));
			}
		}
	}
	
	/**
	 * Each of these handlers builds an intent and passes it to the parent MainAct. Here the extra
	 * is Type 2, and MyAddfriendsOnClick uses Type 3 for the same TabView3Act.
	 */
	public void MyForumOnClick(View v){
		Intent intent=new Intent(this,TabView3Act.class);
		intent.putExtra("Type", 2);
		((MainAct)this.getParent()).ShowActivity(intent);
	}
	public void MyAddfriendsOnClick(View v){
		Intent intent=new Intent(this,TabView3Act.class);
		intent.putExtra("Type", 3);
		((MainAct)this.getParent()).ShowActivity(intent);
	}
	public void MyFriendOnClick(View v){
		Intent intent=new Intent(this,ContactAct.class);
		intent.putExtra("Type", 0);
		((MainAct)this.getParent()).ShowActivity(intent);
	}
	/**
	 * Request code 0 pairs with ActivityRequest, which rebuilds the header when the edit screen
	 * returns.
	 */
	public void FaceOnClick(View v){
		((MainAct)this.getParent()).ShowActivity(UserEditAct.class,0);
	}
	AdapterView.OnItemClickListener SettingOnClick=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions 1 to 6 act in MenuText order, so position 1 opens password change and
			// position 6 opens the statement. Any other position does nothing.
			switch (position) {
			case 1:
				((MainAct)getParent()).ShowActivity(ModifyPwdAct.class);
				break;
			case 2:
				((MainAct)getParent()).ShowActivity(PushSettingAct.class);
				break;
			case 3:
				((MainAct)getParent()).ShowActivity(FeedBackAct.class);
				break;
			case 4:
				// Tag 0 makes AlertViewSubmit treat the chosen index as 0 for the hotline, 1 for
				// email and 2 for the weibo page.
				createDialog("联系我们", new String[]{"热线：400-000-0000","发送电子邮件","官方微博"}, 0);
				break;
			case 5:
				// Tag 1 sends the confirmation to the cache-clearing branch.
				ShowAlertView("确认要清除缓存吗？", "确定", "取消", 1);
				break;
			case 6:
				// Prefixes the statement with the running versionName and hands it to ShowTextAct
				// as the "content" extra.
				String str="车友惠"+CarMatApplication.getInstance().versionName+"\n"
						 + "        任何使用车友惠的用户均应仔细阅读本声明，用户使用本产品的行为将被视为对本声明全部内容的认可。\n"
						 + "        车友惠尊重并保护所有使用用户的个人隐私权，用户注册和使用过程中涉及的用户名、手机号码、电子邮件地址、Cookie等个人资料，非经用户亲自许可或根据相关法律的强制性规定，车友惠绝对不会主动地泄露给第三方。\n"
						 + "        任何单位或个人认为通过车友惠所提供的内容可能涉嫌侵犯其合法权益，应该及时向车友惠书面反馈，并提供身份证明、权属证明及详细侵权情况证明，我们在收到上述法律文件后，将会尽快移除被控侵权内容。\n"
						 + "        车友惠承诺：除了因使用软件产生的移动数据流量通信费用外，免费提供下载，不收取其他任何附加费用。车友惠严正抗议所有用\"车友惠\"盈利的行为，并保留追究其法律责任的权利。";
				Intent intent=new Intent(TabView4Act.this, ShowTextAct.class);
				intent.putExtra("title", "重要申明");
				intent.putExtra("content", str);
				((MainAct)getParent()).ShowActivity(intent);
				break;
			}
		}
	};
	
	@Override
	protected void AlertViewSubmit(int Index,int Tag){
		if(Tag==0){
			switch (Index) {
			case 0:
				Intent intent_call=new Intent();
				intent_call.setAction(Intent.ACTION_CALL);
				// ACTION_CALL places the call at once rather than only opening the dialer.
				intent_call.setData(Uri.parse("tel:"+"4000000000"));
				((MainAct)getParent()).ShowActivity(intent_call);
				break;
			case 1:
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
				String[] extra={"service@mail.example"};
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,extra);
				// The message/rfc822 type limits the chooser to apps that handle email.
				emailIntent.setType("message/rfc822");
				((MainAct)getParent()).ShowActivity(emailIntent);
				break;
			case 2:
				Intent intent=new Intent(this,WebAct.class);
				intent.putExtra("url", "http://weibo.com/u/1000000000");
				((MainAct)getParent()).ShowActivity(intent);
				break;
			}
		}else if(Tag==1){
			// Empties both the ad cache and the general cache, then asks the parent to close this
			// view.
			AdDb.getInstance().deleteCache();
			CacheDb.getInstance().deleteCache();
			((MainAct)this.getParent()).CloseView();
		}
	}
	@Override
	protected void ActivityRequest(int requestCode,Intent data){
		if(requestCode==0){
			// Resetting the flag first makes SetInit rebuild and read UserInfo again; if it stayed
			// set, the old face and nickname would remain on screen.
			isLoadView=false;
			SetInit();
		}
	}
	@Override
	public void topRightOnClock(View v){
		// Opens the pop_menu layout below the top bar. MenuPop then fills popupView with system
		// menu 0 and routes taps to MenuOnClick, and it runs after showPopupAtDown in this order.
		showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
		MenuPop Mp = new MenuPop(this);
		Mp.SystemMenu=0;
		Mp.CreateMenu(popupView, MenuOnClick);
	}
}
