/*
 * Receives push broadcasts and acts on each by its action. A custom message has its title, message
 * and extra logged. Opening a notification starts ReceivePush with the alert text so that screen
 * can choose where to go. The registration and notification-received actions do nothing, and any
 * other action is logged.
 */
package com.calriria.carmate.Push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

public class JPushReceiver extends BroadcastReceiver{

	private static final String TAG = "JPushReceiver";

	private NotificationManager manager;

	@Override
	public void onReceive( Context context, Intent intent ) {
		if ( null == manager )
			manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		Bundle bundle = intent.getExtras( );

		if ( JPushInterface.ACTION_REGISTRATION_ID.equals( intent.getAction( ) ) ) {
			// 在这里可以自己写代码去定义用户收到RegistrationId之后的事情
		} else if ( JPushInterface.ACTION_MESSAGE_RECEIVED.equals( intent.getAction( ) ) ) {
			processCustomMessage( context , bundle );
		} else if ( JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals( intent.getAction( ) ) ) {

		} else if ( JPushInterface.ACTION_NOTIFICATION_OPENED.equals( intent.getAction( ) ) ) {
			Intent in = new Intent( context , ReceivePush.class ); // 自定义打开的界面
			// The alert text travels under the key "content", which ReceivePush reads to pick its
			// target screen.
			in.putExtra( "content" , bundle.getString( JPushInterface.EXTRA_ALERT ) );
			// A broadcast receiver's context is not an activity, so the new activity must start in
			// a new task.
			in.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity( in );
		} else {
			Log.d( TAG , intent.getAction( ) );
		}

	}

	private void processCustomMessage( Context context , Bundle bundle ) {
		String title = bundle.getString( JPushInterface.EXTRA_TITLE );
		String message = bundle.getString( JPushInterface.EXTRA_MESSAGE );
		String extra = bundle.getString( JPushInterface.EXTRA_EXTRA );
		// String.valueOf turns a missing extra into the text "null", so Log.i never gets a null
		// message.
		Log.i( TAG , String.valueOf( title ) );
		Log.i( TAG , String.valueOf( message ) );
		Log.i( TAG , String.valueOf( extra ) );
	}

}
