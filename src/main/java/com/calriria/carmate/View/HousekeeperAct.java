package com.calriria.carmate.View;

import com.calriria.carmate.BaseAct;

public class HousekeeperAct extends BaseAct {
}
