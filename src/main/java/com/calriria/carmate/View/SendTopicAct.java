package com.calriria.carmate.View;

import com.calriria.carmate.BaseAct;

public class SendTopicAct extends BaseAct {
}
