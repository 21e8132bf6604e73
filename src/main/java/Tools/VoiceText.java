package Tools;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class VoiceText {

	public interface OnVoicePlayListening {
		void onCompleted();
	}

	public VoiceText(Activity context, ImageView PlayImage, ProgressBar Progress) {
	}

	public void setOnOnVoicePlayListening(OnVoicePlayListening listening) {
	}

	public void PlayText(String Text) {
	}

	public void StopPlay() {
	}
}
