/*
 * Shows one surrounding-area entry and a paged list of its comments. The entry arrives as a
 * marked-up row string: its "first" field is the text, "star" the rating and "second" the id used
 * to fetch comments. Page starts at 1, grows with each pull-to-load and returns to 1 on refresh or
 * after a comment is posted. Each reply either starts a new adapter for page 1 or appends rows to
 * the existing one. The top-right button opens the comment editor with the same row string.
 */
package com.calriria.carmate.View;

import NetWork.QueryString;

import Tools.Tools;
import Tools.Trans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.Adapter.ForumCellAdapter;
import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.XListView;
import com.calriria.carmate.R;

import java.util.ArrayList;

/**
 * 周边详情界面
 *
 */
public class PeripheryAct extends BaseAct implements XListView.IXListViewListener{

	protected BaseAdapter Adapter;
	private String rowString;
	private XListView listView;
	/**
	 * Page to request next. InitList must run before the first LoadList so the first request asks
	 * for page 1 and not 0.
	 */
	private int Page = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_peripheryinfo);

		rowString = this.getIntent().getStringExtra("rowString");
		
		this.CreateSubmitRightButton("评论");
	}

	@Override
	protected void InitView() {
		
		this.InitList();
		
		((TextView)this.findViewById(R.id.tv_content))
			.setText(Tools.getMarkString(rowString, "first"));
		
		// Fills the first star buttons up to the rating, so star 3 fills Star1 to Star3 and leaves
		// 4 and 5 as laid out; a field that is not an integer makes parseInt throw
		// NumberFormatException.
		int star = Integer.parseInt(Tools.getMarkString(rowString, "star"));
		if(star>0){
			findViewById(R.id.btn_Star1).setBackgroundResource(R.drawable.star_b);
		}
		if(star>1){
			findViewById(R.id.btn_Star2).setBackgroundResource(R.drawable.star_b);
		}
		if(star>2){
			findViewById(R.id.btn_Star3).setBackgroundResource(R.drawable.star_b);
		}
		if(star>3){
			findViewById(R.id.btn_Star4).setBackgroundResource(R.drawable.star_b);
		}
		if(star>4){
			findViewById(R.id.btn_Star5).setBackgroundResource(R.drawable.star_b);
		}
		
		listView = (XListView) this.findViewById(R.id.lv_List);
		// Enabled for the first load, then set on each reply from the page count.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		this.LoadList(true);
	}
	
	private void InitList() {
		Page = 1;
	}
	
	private void LoadList(boolean isLoad) {
		SendSocketMessage(isLoad,
				QueryString.getInstance().GetQueryString(this, QueryString.APIKey.getCommentListWithId, 
						Tools.getMarkString(rowString, "second"), Page), 
				0);
	}
	
	/**
	 * Closes with RESULT_OK and no extras.
	 */
	public void RouteOnClick(View v) {
		this.setResult(Activity.RESULT_OK);
		CloseView();
	}
	
	@Override
	protected void SocketResultList(ArrayList<String> list, int state, String pagecount) {
		if (state == 0) {
			
			// Stops whichever of the refresh or load-more indicators started this request and
			// stamps the refresh time.
			listView.stopLoadMore();
			listView.stopRefresh();
			listView.setRefreshTime(Trans.currTime());
			
			// Pull-to-load is on until the current page reaches the server's page count, e.g. page 3
			// of 3.
			listView.setPullLoadEnable(Page<Integer.parseInt(pagecount));
			
			ArrayList<CellEntityV2> Entitys = new ArrayList<CellEntityV2>();
			for(String i:list){
				// Each comment row becomes a type 1 cell whose photo is flagged as Base64.
				CellEntityV2 entity = new CellEntityV2();
				entity.setType(1);
				entity.setRowString(i);
				entity.setPhotoBase64(true);
				Entitys.add(entity);
			}

			// Page 1 starts a new adapter; later pages are added below the rows already shown.
			if (Page == 1) {
				Adapter = new ForumCellAdapter(this, Entitys);
				listView.setAdapter(Adapter);
			} else
				((ForumCellAdapter) Adapter).addItem(Entitys);
		}
	}
	
	@Override
	public void onRefresh() {
		// Pull-down refresh restarts at page 1 without the blocking dialog; the page 1 reply then
		// replaces the adapter.
		this.InitList();
		LoadList(false);
	}

	@Override
	public void onLoadMore() {
		// Increments before loading, so the request asks for the page after the last one shown.
		Page++;
		LoadList(false);
	}
	
	/**
	 * 评论
	 */
	@Override
	public void topRightOnClock(View v){
		Intent intent = new Intent(this, SendTopicAct.class);
		intent.putExtra("Type", 3);
		intent.putExtra("Title", "评论");
		intent.putExtra("rowString", rowString);
		// Request code 0 is the one ActivityRequest checks to reload the comments.
		this.ShowActivity(intent, 0);
	}
	
	@Override
	protected void ActivityRequest(int requestCode,Intent data) {
		if(requestCode==0){ 
			//评论返回刷新数据
			this.InitList();
			this.LoadList(true);
		}
	}
}
