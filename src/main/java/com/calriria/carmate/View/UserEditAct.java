package com.calriria.carmate.View;

import com.calriria.carmate.BaseAct;

public class UserEditAct extends BaseAct {
}
