/*
 * Shows two caller-supplied strings on a plain page: the "title" extra goes in the top bar and the
 * "content" extra goes in the body.
 */
package com.calriria.carmate.View;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

/**
 * 显示文本: the "title" and "content" extras of its caller.
 */
public class ShowTextAct extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_showtext);
		((TextView) findViewById(R.id.tv_Title)).setText(getIntent().getStringExtra("title"));
		// The top-right button is hidden because this page has no action.
		findViewById(R.id.btn_TopRight).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tv_content)).setText(getIntent().getStringExtra("content"));
	}
}
