/*
 * Shows one topic's reply thread on TabView3Act's paged list. LoadList asks for a page of replies
 * for the id in the "second" extra. BindAdapter puts the static ForumEntity in front of page 1.
 * Replies written in SendTopicAct come back through ActivityRequest. The caller must set
 * ForumEntity before opening this screen; both binding and replying read it.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.Adapter.ForumCellAdapter;
import com.calriria.carmate.Adapter.ImageDownloadThreadV2;
import com.calriria.carmate.Main.TabView3Act;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * A topic's page: the tapped topic first, then its replies as type 1 cells, page by page. Type 6
 * shows a talk's replies, Type 7 a road post's comments. The top bar's button replies to a talk.
 */
public class ForumAct extends TabView3Act {
	/** The topic that was tapped in a list. */
	public static CellEntityV2 ForumEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every reply cell gets this type, including those added later in ActivityRequest.
		CellType = 1;
		((TextView) findViewById(R.id.tv_Title)).setText("话题详情");
		if (TalkType == 6)
			CreateSubmitRightButton("回复");
	}

	@Override
	protected void LoadList(boolean IsDialog) {
		// TalkType 7 asks for road-post comments and any other value asks for talk replies; Page
		// and PageSize from the base choose the slice.
		SendSocketMessage(IsDialog, QueryString.getInstance().GetQueryString(this, TalkType == 7 ? QueryString.APIKey.getWeiboRoadReplyList
				: QueryString.APIKey.getTalkReplyWithId, getIntent().getStringExtra("second"), PageSize, Page), 0);
	}

	/** The first page goes under the topic. */
	@Override
	protected void BindAdapter(ArrayList<CellEntityV2> Entitys) {
		// Only page 1 gets the topic, so later pages add replies alone.
		if (Page == 1) {
			ArrayList<CellEntityV2> FirstPage = new ArrayList<CellEntityV2>();
			FirstPage.add(ForumEntity);
			FirstPage.addAll(Entitys);
			Entitys = FirstPage;
		}
		super.BindAdapter(Entitys);
	}

	/**
	 * Tapping a cell does nothing on this screen.
	 */
	@Override
	protected void CellClick(CellEntityV2 Entity, int Index) {
	}

	@Override
	public void topRightOnClock(View v) {
		Intent intent = new Intent(this, SendTopicAct.class);
		// Type 1 makes SendTopicAct reply to this topic's row and return the new row; request code
		// 0 links the result to ActivityRequest.
		intent.putExtra("Type", 1);
		intent.putExtra("Title", "回复");
		intent.putExtra("rowString", ForumEntity.getRowString());
		ShowActivity(intent, 0);
	}

	/** A sent reply comes back as its row: it goes under the topic, whose reply count grows. */
	@Override
	protected void ActivityRequest(int requestCode, Intent data) {
		// Nothing is added if no list has been bound yet.
		if (requestCode == 0 && Adapter != null) {
			CellEntityV2 Entity = new CellEntityV2();
			Entity.setRowString(data.getStringExtra("rowString"));
			Entity.setType(CellType);
			Entity.setPhotoBase64(true);
			// rnum is read, raised by one and written back ("4" becomes "5"), so the topic's count
			// is current without a reload; it must hold a number.
			ForumEntity.replaceValueWithKey("rnum", String.valueOf(Integer.parseInt(ForumEntity.getValueWithKey("rnum")) + 1));
			((ForumCellAdapter) Adapter).addTowFirstItem(Entity);
			ArrayList<CellEntityV2> Entitys = new ArrayList<CellEntityV2>();
			Entitys.add(Entity);
			// Downloads the photourl image for the new reply only, into the shared adapter.
			new ImageDownloadThreadV2(this, Adapter, Entitys, "photourl", null, 0).execute();
		}
	}
}
