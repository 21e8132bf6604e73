/*
 * Hosts four tab activities inside a ViewFlipper and starts app-wide services: the location
 * client, JPush and the push-alias upload. Tabs change by tapping a tab button whose tag is its
 * index, by a horizontal fling longer than Trans.GetPX(200.0), or once, one second after start, to
 * a positive "Index" extra. SwitchingView resets all four tab backgrounds, highlights the chosen
 * one, calls SetInit on the tab activity for indexes 1 to 3 when it exists, and records currIndex
 * for the gesture bounds. Back must be pressed twice within the 3 s window to close the app. A
 * fast-menu popup opens topic, note and periphery activities, and some activity results are
 * forwarded to tab activities.
 */
package com.calriria.carmate.Main;

import NetWork.ProgressSocket;
import NetWork.QueryString;
import NetWork.ThreadSleep;

import Tools.Tools;
import Tools.Trans;
import Tools.UserInfo;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calriria.carmate.CarMatApplication;
import com.calriria.carmate.Push.JUtil;
import com.calriria.carmate.R;
import com.calriria.carmate.View.NoteAddAct;
import com.calriria.carmate.View.PeripherySubmitAct;
import com.calriria.carmate.View.SendTopicAct;

public class MainAct extends ActivityGroup {
    private ViewFlipper v_Main;
    /**
     * Stays -1 unless an "Index" extra above 0 arrives.
     */
    private int DefaultIndex = -1;
    /**
     * Lets InitApplication run only at this instance's first onResume.
     */
    private boolean IsInit = false;
    int currIndex = 0;
    /**
     * True only during the window after the first Back press.
     */
    boolean isClose = false;
    protected final Handler sleepHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            int state = msg.getData().getInt("state");
            // 0:再按一次退出程序 1:跳转中间view
            if (state == 0) {
                isClose = false;
            } else if (state == 1) {
                // Animations are cleared so the jump to the requested tab isn't animated; a fling
                // sets them again.
                v_Main.setInAnimation(null);
                v_Main.setOutAnimation(null);
                SwitchingView(DefaultIndex);
            }
        }
    };
    private GestureDetector detector;
    GestureDetector.OnGestureListener OnGesture = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent arg0, MotionEvent arg1,
                               float arg2, float arg3) {

            // arg0 is the down event and arg1 the up, so the difference is negative when the
            // finger moves right: with a threshold T px, down at 100 and up at 500 give -400,
            // which selects the previous tab if T is under 400.
            if (arg0.getX() - arg1.getX() < -Trans.GetPX(200.0, MainAct.this)) {
                RightGesture();
            } else if (arg0.getX() - arg1.getX() > Trans.GetPX(200.0, MainAct.this)) {
                LeftGesture();
            }
            // Returning false leaves the event unconsumed; dispatchTouchEvent calls super whatever
            // the detector returns.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent arg0) {
        }

        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
                                float arg2, float arg3) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return false;
        }
    };

    private View popupView;
    private PopupWindow popupWindow;

    private BitmapDrawable bmpDra = new BitmapDrawable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_main);

        // The client is kept on the application object and asks for a GPS-enabled fix every 1000
        // ms in bd09ll coordinates.
        CarMatApplication.getInstance().mLocationClient = new LocationClient(this);
        CarMatApplication.getInstance().mLocationClient.registerLocationListener(CarMatApplication.getInstance().mMyLocationListener); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        CarMatApplication.getInstance().mLocationClient.setLocOption(option);
        CarMatApplication.getInstance().mLocationClient.start();

        // The alias is built from the stored user id and sent with updateTokenAndroid under code
        // 0; SocketHandler gives it to JPush only after the server answers "00".
        JPushInterface.init(this);
        JPushInterface.register(this);
        JPushInterface.resumePush(this);
        String alias = JUtil.createAlias(this, new UserInfo(this).getUserId());
        new ProgressSocket(SocketHandler, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.updateTokenAndroid, alias), 0).start();
        v_Main = (ViewFlipper) this.findViewById(R.id.v_Main);
        v_Main.removeAllViews();
        // The order the children are added defines indexes 0–3. SwitchingView, the tab button tags
        // and the gesture bounds (currIndex > 0, currIndex < 3) all rely on this order. Each tab has
        // its own id, since a start under an id in use destroys the activity there.
        v_Main.addView(this.getLocalActivityManager().startActivity("TabView1Act",
                new Intent(this, TabView1Act.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
        v_Main.addView(this.getLocalActivityManager().startActivity("TabView2Act",
                new Intent(this, TabView2Act.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
        v_Main.addView(this.getLocalActivityManager().startActivity("TabView3Act",
                new Intent(this, TabView3Act.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
        v_Main.addView(this.getLocalActivityManager().startActivity("TabView4Act",
                new Intent(this, TabView4Act.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());

        detector = new GestureDetector(this, OnGesture);

        // Only indexes above 0 schedule a jump, since child 0 is already shown; the one-second
        // ThreadSleep with code 1 gives the handler the switch.
        if (this.getIntent().getIntExtra("Index", -1) > 0) {
            DefaultIndex = this.getIntent().getIntExtra("Index", -1);
            new ThreadSleep(sleepHandler, 1000, 1).start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!IsInit) {
            IsInit = true;
            CarMatApplication.getInstance().InitApplication();
        }

        // If the client exists but isn't running, every resume starts it again.
        if (CarMatApplication.getInstance().mLocationClient != null && !CarMatApplication.getInstance().mLocationClient.isStarted()) {
            CarMatApplication.getInstance().mLocationClient.start();
        }
    }

    public void CloseView() {
        // AllFinish is set before CloseApplication and finish are called.
        CarMatApplication.getInstance().AllFinish = true;
        CarMatApplication.getInstance().CloseApplication();
        this.finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    public void tabOnClick(View v) {
        v_Main.setInAnimation(null);
        v_Main.setOutAnimation(null);
        // The tag must parse as an integer, or Integer.valueOf throws NumberFormatException.
        SwitchingView(Integer.valueOf(v.getTag().toString()));
    }

    /**
     * Index 0 highlights its tab but calls no SetInit; an index outside 0 to 3 highlights no tab,
     * and the ViewFlipper wraps it to the first or last child.
     */
    void SwitchingView(int Index) {
        this.findViewById(R.id.btn_Tab1)
                .setBackgroundResource(R.drawable.menu1);
        this.findViewById(R.id.btn_Tab2)
                .setBackgroundResource(R.drawable.menu2);
        this.findViewById(R.id.btn_Tab3)
                .setBackgroundResource(R.drawable.menu3);
        this.findViewById(R.id.btn_Tab4)
                .setBackgroundResource(R.drawable.menu4);
        switch (Index) {
            case 0:
                this.findViewById(R.id.btn_Tab1)
                        .setBackgroundResource(R.drawable.menu1b);
                break;
            case 1:
                this.findViewById(R.id.btn_Tab2)
                        .setBackgroundResource(R.drawable.menu2b);
                if (TabView2Act.getInstance() != null)
                    TabView2Act.getInstance().SetInit();
                break;
            case 2:
                this.findViewById(R.id.btn_Tab3)
                        .setBackgroundResource(R.drawable.menu3b);
                if (TabView3Act.getInstance() != null)
                    TabView3Act.getInstance().SetInit();
                break;
            case 3:
                this.findViewById(R.id.btn_Tab4)
                        .setBackgroundResource(R.drawable.menu4b);
                if (TabView4Act.getInstance() != null)
                    TabView4Act.getInstance().SetInit();
                break;
        }
        v_Main.setDisplayedChild(Index);
        currIndex = Index;
    }

    public void ShowActivity(Class<?> showView) {
        startActivity(new Intent(this, showView));
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * The requestCode reaches onActivityResult below when the started activity finishes.
     */
    public void ShowActivity(Class<?> showView, int requestCode) {
        startActivityForResult(new Intent(this, showView), requestCode);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    public void ShowActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
            // The first press sets isClose and starts a 3 s ThreadSleep with code 0, which clears
            // it; a second press in that window closes the app, and other keys take the default
            // handling.
            if (isClose)
                CloseView();
            else {
                isClose = true;
                Toast.makeText(getApplicationContext(), "再按一次返回键退出程序",
                        Toast.LENGTH_LONG).show();
                new ThreadSleep(sleepHandler, 3000, 0).start();
            }
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    protected void RightGesture() {
        v_Main.setInAnimation(AnimationUtils.loadAnimation(this,
                R.anim.slide_tab_right_in));
        v_Main.setOutAnimation(AnimationUtils.loadAnimation(this,
                R.anim.slide_tab_right_out));
        // currIndex stays within 0 to 3, so a fling past either end sets the animation but
        // switches nothing.
        if (currIndex > 0) {
            SwitchingView(currIndex - 1);
        }
    }

    protected void LeftGesture() {
        v_Main.setInAnimation(AnimationUtils.loadAnimation(this,
                R.anim.slide_tab_left_in));
        v_Main.setOutAnimation(AnimationUtils.loadAnimation(this,
                R.anim.slide_tab_left_out));
        if (currIndex < 3) {
            SwitchingView(currIndex + 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (detector != null) {
            return detector.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event passes through the detector before the children get it, so flings are seen
        // even over tab content that consumes touches.
        if (detector != null) {
            detector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void FastMenuOnClick(View v) {//快捷菜单
        // Any open menu is dismissed first, so only one popup exists at a time.
        dismissPopup();
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = mLayoutInflater.inflate(R.layout.pop_fastmenu, null);
        popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so the popup reacts to outside touches and Back; it is a
        // full-screen, focusable window.
        popupWindow.setBackgroundDrawable(bmpDra);
        popupWindow.showAtLocation(getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onDestroy() {
        bmpDra.setCallback(null);
        super.onDestroy();
    }

    /**
     * Safe to call with no popup; it also drops both references, so the next FastMenuOnClick
     * builds a new one.
     */
    public void dismissPopup() {
        if (popupWindow == null) return;
        if (popupWindow.isShowing())
            popupWindow.dismiss();
        popupWindow = null;
        popupView = null;
    }

    public void CloseFastMenuOnClick(View v) {
        dismissPopup();
    }

    public void SendTopicOnClick(View v) {
        Intent intent = new Intent(this, SendTopicAct.class);
        // The button tag must parse as an integer; it becomes the "inputType" extra.
        intent.putExtra("inputType", Integer.valueOf(v.getTag().toString()));
        ShowActivity(intent);
    }

    public void SendTopicContentOnClick(View v) {
        Button btn = (Button) v;
        Intent intent = new Intent(this, SendTopicAct.class);
        // The button's own label is passed as the topic content.
        intent.putExtra("content", btn.getText().toString());
        ShowActivity(intent);
    }

    public void NotesOnClick(View v) {
        Intent intent = new Intent(this, NoteAddAct.class);
        intent.putExtra("DefaultType", v.getTag().toString());
        ShowActivity(intent);
    }

    public void SubmitPeripheryOnClick(View v) {//发布周边事件
        Intent intent = new Intent(this, PeripherySubmitAct.class);
        // Type 1 is the only value this screen sends to PeripherySubmitAct.
        intent.putExtra("Type", 1);
        ShowActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 308 is forwarded to TabView2Act, an OK result of 0 (UserEditAct) to TabView4Act.
        if (requestCode == 308) {
            TabView2Act.getInstance().receiveUpLoad(resultCode, data);
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            TabView4Act.getInstance().ActivityRequest(requestCode, data);
        }
    }

    /**
     * State 0 is the updateTokenAndroid reply: a code other than "00" shows returnflag in a toast,
     * and "00" gives JPush the alias, rebuilt from the current user id, with null tags.
     */
    protected final Handler SocketHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            int state = msg.getData().getInt("state");
            String res = msg.getData().getString("res");
            if (state == 0) {
                if (!Tools.getMarkString(res, "return").equals("00")) {
                    Toast.makeText(getApplicationContext(), Tools.getMarkString(res, "returnflag"), Toast.LENGTH_LONG).show();
                } else {
                    JPushInterface.setAliasAndTags(MainAct.this, JUtil.createAlias(MainAct.this, new UserInfo(MainAct.this).getUserId()), null);
                }
            }
        }
    };
}
