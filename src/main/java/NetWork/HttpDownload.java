/*
 * Holds an activity and a URL; Start only shows the progress popup over the window's decor view.
 */
package NetWork;

import android.util.Log;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

public class HttpDownload {
	
	private BaseAct context;
	private String Url;
	
	public HttpDownload(BaseAct context,String Url){
		this.context = context;
		this.Url = Url;
		if(this.Url!=null){
			// The URL is logged only when not null.
			Log.w("w", this.Url);
		}
	}
	
	//显示进度弹窗
	public void Start(){
		context.showPopup(R.layout.pop_progress, context.getWindow().getDecorView());
	}
}
