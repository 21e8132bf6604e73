/*
 * Collects text, plus photos or stars depending on Type, and posts it as a topic, a reply or a
 * place review. onCreate shapes the screen by Type, InitView can open the album or camera right
 * away, and PhotographResult adds each photo to the grid. topRightOnClock checks the text and the
 * nickname before sending with state 0, 3 or 1. Any reply closes the screen with RESULT_OK and the
 * reply as rowString.
 */
package com.calriria.carmate.View;

import DataBase.CacheDb;

import NetWork.QueryString;

import Tools.Tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntity;
import com.calriria.carmate.Adapter.PhotographGridAdapter;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.NicknameUpdateDialog;
import com.calriria.carmate.Main.TabView3Act;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * Writes a new topic (Type 0, with photos), a reply (1 from a topic page, 4 from a list cell) to
 * the row's topic and author, or a nearby point's comment with stars (3). Extras: Title,
 * rowString (the row answered), content (prefilled text), inputType (0 text, 1 album, 2 camera:
 * that input opens at start). Voice is sent empty.
 */
public class SendTopicAct extends BaseAct {
	private int Type;
	/**
	 * Stays 0 until a star is tapped, and is sent as is with Type 3.
	 */
	private int Star = 0;
	private String rowString;
	private PhotographGridAdapter PhotoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sendtopic);
		Type = getIntent().getIntExtra("Type", 0);
		// A missing rowString becomes "", so the later field reads get a string.
		rowString = getIntent().getStringExtra("rowString") == null ? "" : getIntent().getStringExtra("rowString");
		((TextView) findViewById(R.id.tv_Title)).setText(getIntent().getStringExtra("Title") == null ? "发表话题" : getIntent().getStringExtra("Title"));
		CreateSubmitRightButton("发送");
		if (getIntent().getStringExtra("content") != null)
			((EditText) findViewById(R.id.et_content)).setText(getIntent().getStringExtra("content"));
		if (Type == 3)
			findViewById(R.id.ll_star).setVisibility(View.VISIBLE);
		// Only Type 0 gets a photo grid and PhotoAdapter.
		if (Type == 0) {
			PhotoAdapter = new PhotographGridAdapter(this, new ArrayList<CellEntity>());
			((GridView) findViewById(R.id.gridView1)).setAdapter(PhotoAdapter);
		} else
			findViewById(R.id.gridView1).setVisibility(View.GONE);
	}

	@Override
	protected void InitView() {
		int inputType = getIntent().getIntExtra("inputType", 0);
		// inputType 1 calls AlertViewSubmit(1, 301) and 2 calls it with 0; 0 opens nothing.
		if (inputType == 1)
			AlertViewSubmit(1, 301);
		else if (inputType == 2)
			AlertViewSubmit(0, 301);
	}

	/** A star button: its tag is the rating, and that many stars light up. */
	public void StarOnClick(View v) {
		// Tag "3" lights the first three children and dims the rest.
		Star = Integer.parseInt(v.getTag().toString());
		LinearLayout stars = (LinearLayout) findViewById(R.id.ll_star);
		for (int i = 0; i < stars.getChildCount(); i++)
			stars.getChildAt(i).setBackgroundResource(i < Star ? R.drawable.star_b : R.drawable.star);
	}

	@Override
	protected void PhotographResult(byte[] PhotoByte) {
		CellEntity Entity = new CellEntity();
		Entity.photo = PhotoByte;
		// Each new photo goes to the front of the grid.
		PhotoAdapter.addFirstItem(Entity);
	}

	@Override
	public void topRightOnClock(View v) {
		String Text = ((EditText) findViewById(R.id.et_content)).getText().toString().trim();
		if (Text.equals("")) {
			ShowToast("请输入内容！");
			return;
		}
		// A user without a nickname is asked for one first.
		if (!new NicknameUpdateDialog().Create(this))
			return;
		// The state tells the reply handler what was sent. A review carries Star, which is 0 if no
		// star was tapped, and a reply names both the row's topic and its author.
		if (Type == 0)
			SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.sendTalkWithBoardId, Text, "", 0), 0);
		else if (Type == 3)
			SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.sendPeripheryReviewWithId,
					Tools.getMarkString(rowString, "second"), Text, Star), 3);
		else
			SendSocketPostMessage(true, QueryString.getInstance().GetQueryString(this, QueryString.APIKey.sendTalkReplyWithtId,
					Tools.getMarkString(rowString, "second"), Text, "", 0, Tools.getMarkString(rowString, "userid")), 1);
	}

	/**
	 * A stored topic's photos wait in t_cache_info as "chacheid^topicId^n" for UploadChachePhoto,
	 * and the topic goes on top of the board list; a reply goes back to the caller as its row.
	 */
	@Override
	protected void SocketResultContent(String res, int state) {
		if (state == 0) {
			String TalkId = Tools.getMarkString(res, "second");
			// Each photo keeps its grid index in the key: the first photo of topic 42 is stored as
			// chacheid^42^0.
			for (int i = 0; i < PhotoAdapter.AdapterEntitys.size(); i++)
				if (PhotoAdapter.AdapterEntitys.get(i).photo != null)
					CacheDb.getInstance().setInfo("chacheid^" + TalkId + "^" + i, Base64.encodeToString(PhotoAdapter.AdapterEntitys.get(i).photo, Base64.DEFAULT), "");
			// The board list gets the new topic only while a TabView3Act instance exists.
			if (TabView3Act.getInstance() != null)
				TabView3Act.getInstance().AdapterAddItem(res);
			ShowToast("发表成功");
		}
		// Runs for every state, so reviews and replies also close with the reply row, which
		// ForumAct reads back as its new cell.
		setResult(Activity.RESULT_OK, new Intent().putExtra("rowString", res));
		CloseView();
	}
}
