/*
 * One screen showing one of three lists chosen by Type: friends (0), private messages (1) or
 * blacklist (2). The starting Type comes from the "Type" intent extra, which defaults to 0, and
 * ReceivePush passes 1 for private messages. The top-right popup menu either opens user search or
 * switches Type through setInit and reloads. Tapping a contact opens PrivateMessageAct. When a
 * screen opened with request code 0 returns, the current list reloads without a dialog.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.ContactCellAdapter;
import com.calriria.carmate.Control.MenuPop;
import com.calriria.carmate.R;

import java.util.ArrayList;

public class ContactAct extends RankAct {
    private int Type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	LayoutId = R.layout.act_contact;
	super.onCreate(savedInstanceState);
	// A missing extra gives 0, the friends list.
	int Type = getIntent().getIntExtra("Type", 0);
	setInit(Type);
    }

    @Override
    protected void UiCreate() {

    }

    /**
     * Keeps Type and CellType equal, and titles the list.
     */
    private void setInit(int inType) {
	Type = inType;
	CellType = inType;
	// Values other than 0, 1 and 2 leave the title unchanged, and LoadList then sends no request.
	TextView tv_Title = (TextView) findViewById(R.id.tv_Title);

	if (inType == 0) {
	    tv_Title.setText("我的好友");
	} else if (inType == 1) {
	    tv_Title.setText("我的私信");
	} else if (inType == 2) {
	    tv_Title.setText("黑名单");
	}

    }

    @Override
    protected void LoadList(boolean IsDialog) {
	// Each Type asks for a different API with the same result state 1, so all three lists share
	// one result path.
	switch (Type) {
	case 0:
	    SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getFriendList, ""), 1);
	    break;
	case 1:
	    SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getMessage, ""), 1);
	    break;
	case 2:
	    SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getBlackList, ""), 1);
	    break;
	default:
	    break;
	}
    }

    @Override
    public void onRefresh() {
	// A pull refresh reloads the current list without a progress dialog.
	LoadList(false);
    }

    @Override
    protected void BindAdapter(ArrayList<CellEntity> Entitys) {
	Adapter = new ContactCellAdapter(this, Entitys);
	listView.setAdapter(Adapter);
    }

    public void topRightOnClock(View v) {
	// The popup is opened under the top bar before CreateMenu fills popupView with the four
	// entries below.
	showPopupAtDown(R.layout.pop_menu, findViewById(R.id.ll_TopBar), 0, 0);
	MenuPop Mp = new MenuPop(this);
	Mp.AddMenu("添加好友", R.drawable.menu_logo_addfriends);
	Mp.AddMenu("我的好友", R.drawable.menu_logo_friends);
	Mp.AddMenu("黑名单", R.drawable.menu_logo_blacklist);
	Mp.AddMenu("我的私信", R.drawable.menu_logo_private);
	Mp.CreateMenu(popupView, MenuOnClick);
    }

    /**
     * Index follows the AddMenu order, not the Type numbers. Entry 2 (blacklist) maps to Type 2,
     * while entry 3 (private messages) maps to Type 1.
     */
    protected void TopMenuOnClick(int Index) {
	switch (Index) {
	case 0:
	    // Request code 0 matches ActivityRequest, which reloads the list without a dialog on
	    // return.
	    ShowActivity(UserSearchAct.class, 0);
	    break;
	case 1:
	    setInit(0);
	    LoadList(true);
	    break;
	case 2:
	    setInit(2);
	    LoadList(true);
	    break;
	case 3:
	    setInit(1);
	    LoadList(true);
	    break;
	default:
	    break;
	}
    }

    @Override
    protected void CellClick(CellEntity Entity, int Index) {
	Intent intent = new Intent(this, PrivateMessageAct.class);
	// Contacts with an empty nickname are titled with their "first" field instead.
	if (Entity.nickname.equals("")) {
	    intent.putExtra("nickname", Entity.first);
	} else {
	    intent.putExtra("nickname", Entity.nickname);
	}
	intent.putExtra("user", Entity.user);
	intent.putExtra("face", Entity.photo);
	// Request code 0 makes ActivityRequest reload the list after the conversation closes.
	ShowActivity(intent, 0);

    }

    @Override
    protected void ActivityRequest(int requestCode, Intent data) {
	if (requestCode == 0)
	    LoadList(false);
    }
}
