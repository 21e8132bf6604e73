/*
 * Builds a dialog from superman_alertdialog, fills the title and content, wires ok to close it,
 * hides cancel and shows it. The dialog is returned so callers such as BaseAct.ShowAlertView can
 * rewire ok or show cancel.
 */
package Tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calriria.carmate.R;

/**
 * A message dialog on superman_alertdialog with one button that closes it.
 */
public class MessageBox {

	public static Dialog Show(Context context, String Title, String Content) {
		return Show(context, Title, Content, context.getString(R.string.superman_ok));
	}

	public static Dialog Show(Context context, String Title, String Content, String OkText) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.superman_alertdialog);
		((TextView) dialog.findViewById(R.id.title)).setText(Title);
		((TextView) dialog.findViewById(R.id.content)).setText(Content);
		TextView ok = (TextView) dialog.findViewById(R.id.ok);
		ok.setText(OkText);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Cancel starts hidden, and a caller that wants it must make it visible again.
		dialog.findViewById(R.id.cancel).setVisibility(View.GONE);
		dialog.show();
		return dialog;
	}
}
