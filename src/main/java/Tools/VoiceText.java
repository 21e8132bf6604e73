/*
 * Holds one TextToSpeech engine per instance. The first PlayText stores the text and creates the
 * engine with this object as its init listener. onInit then sets the Chinese locale, attaches a
 * progress listener and speaks the stored text. StopPlay shuts the engine down and clears it, so
 * the next PlayText starts a new one. Completion and errors both reach the OnVoicePlayListening
 * callback on the UI thread.
 */
package Tools;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Locale;

/**
 * Reads a text aloud with Android's TextToSpeech. While the engine prepares, the progress bar
 * shows in place of the play image; the listener hears when a reading is done.
 */
public class VoiceText implements TextToSpeech.OnInitListener {

	public interface OnVoicePlayListening {
		void onCompleted();
	}

	private Activity context;
	private ImageView PlayImage;
	private ProgressBar Progress;
	private OnVoicePlayListening listening;
	private TextToSpeech tts;
	private boolean isReady = false;
	/**
	 * This is the latest requested text. onInit speaks whatever was stored last, even if PlayText
	 * was called again while the engine was starting.
	 */
	private String Text;

	public VoiceText(Activity context, ImageView PlayImage, ProgressBar Progress) {
		this.context = context;
		this.PlayImage = PlayImage;
		this.Progress = Progress;
	}

	public void setOnVoicePlayListening(OnVoicePlayListening listening) {
		this.listening = listening;
	}

	/** The first call starts the engine and reads once it is ready; later calls read at once. */
	public void PlayText(String Text) {
		this.Text = Text;
		if (tts == null) {
			setPreparing(true);
			tts = new TextToSpeech(context, this);
		} else if (isReady)
			tts.speak(Text, TextToSpeech.QUEUE_FLUSH, null, "VoiceText");
	}

	public void StopPlay() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		isReady = false;
		setPreparing(false);
	}

	@Override
	public void onInit(int status) {
		setPreparing(false);
		// tts is null when StopPlay ran before initialisation finished. In that case nothing is
		// spoken.
		if (status != TextToSpeech.SUCCESS || tts == null)
			return;
		isReady = true;
		tts.setLanguage(Locale.CHINA);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				// Progress callbacks arrive on a TextToSpeech thread, so the listener is moved
				// onto the UI thread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listening != null)
							listening.onCompleted();
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
				// An error is reported as completion, so the listener is not left waiting.
				onDone(utteranceId);
			}
		});
		// QUEUE_FLUSH drops anything still queued. The utterance id is what makes the progress
		// callbacks fire.
		tts.speak(Text, TextToSpeech.QUEUE_FLUSH, null, "VoiceText");
	}

	private void setPreparing(boolean preparing) {
		if (Progress != null)
			Progress.setVisibility(preparing ? View.VISIBLE : View.GONE);
		if (PlayImage != null)
			PlayImage.setVisibility(preparing ? View.GONE : View.VISIBLE);
	}
}
