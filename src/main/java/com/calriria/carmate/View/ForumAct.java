package com.calriria.carmate.View;

import com.calriria.carmate.Adapter.CellEntityV2;
import com.calriria.carmate.BaseAct;

public class ForumAct extends BaseAct {
	/** The topic that was tapped in a list. */
	public static CellEntityV2 FourmEntity;
}
