/*
 * Implements the engine on Android's TextToSpeech, speaking a synthesizer's whole text with no
 * pause, seek or rate control. init creates the engine for a fixed engine package, and onInit sets
 * the language and posts EV_TTS_INIT_DONE. newSynthetizer stops and replaces any previous
 * synthesizer. play splits long text into chunks of about 3000 characters. The isPlaying flag
 * lives on the engine, so it is shared by whichever synthesizer is current.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TTS1 extends TTS implements TextToSpeech.OnInitListener {

	public static final boolean DBG = false;
	public static final String TAG = "TTS1";


	protected boolean isPlaying = false;
	protected TextToSpeech ttsEngine;
	protected TTS1 mTTS1;

	@Override
	protected void init() {
		mTTS1 = this;
		ttsEngine = new TextToSpeech(mContext, this,
				"com.google.android.tts");
	}

	@Override
	public Synthetizer newSynthetizer(String text, String id, List<String> utterancesToAnouce) {
		// The utterance list is ignored, and the text is spoken as a whole.
		return newSynthetizer(text, id);
	}
	
	@Override
	public Synthetizer newSynthetizer(String text, String id) {
		// Releasing stops the engine and posts EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED for the old
		// synthesizer before the new one takes its place.
		if (mCurrentSynthetizer != null) {
			releaseSynthetizer();
		}
		mCurrentSynthetizer = new TTS1Synthetizer(id, text);
		return mCurrentSynthetizer;
	}


	@Override
	public void onInit(int status) {
		boolean isSuccess = false;
		if (status == TextToSpeech.SUCCESS) {
			// LANG_MISSING_DATA opens the system voice-data installer yet still reports failure,
			// LANG_NOT_SUPPORTED fails, and any other result, such as LANG_AVAILABLE, counts as
			// success.
			int result = ttsEngine.setLanguage(new Locale(getLang())); 
			if (result == TextToSpeech.LANG_MISSING_DATA) {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				mContext.startActivity(installIntent);
			} else if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
				isSuccess = true;
			}
		}
		EV.post(TTS.EV_TTS_INIT_DONE, isSuccess ? mTTS1 : null);
	}



	@Override
	public boolean release() {
		// Speech is stopped before shutdown; a shut-down TextToSpeech cannot speak again, so a new
		// TTS has to be built.
		ttsEngine.stop();
		ttsEngine.shutdown();
		return true;
	}


	@Override
	public boolean releaseSynthetizer() {
		if (mCurrentSynthetizer == null) {
			return false;
		}
		mCurrentSynthetizer.stop();
		mCurrentSynthetizer = null;
		return true;
	}

	protected class TTS1Synthetizer extends Synthetizer {
		
		protected TTS1Synthetizer(String id, String text) {
			super(id, text);
		}

		/**
		 * Id of the final queued utterance; onDone ignores completions with any other id, so the
		 * stopped event follows the last chunk rather than each chunk.
		 */
		protected String mLastUtteranceId;

		protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, TTS1Synthetizer.this);
			}
			
			@Override
			public void onError(String utteranceId) {
				isPlaying = false;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS1Synthetizer.this);		
			}
			
			@Override
			public void onDone(String utteranceId) {
				if (mLastUtteranceId != null && !mLastUtteranceId.equals(utteranceId)) {
					return;
				}
				isPlaying = false;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS1Synthetizer.this);		
				
			}
		};
		
		protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
			
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				isPlaying = false;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS1Synthetizer.this);
				
			}
		};

		
		@Override
		public boolean play() {
			int i = 0;
			// Listeners are set on every play because the engine is shared and another
			// synthesizer's play may have replaced them.
			ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
			ttsEngine.setOnUtteranceProgressListener(mProgressListener);
			
			// Example: 7000 characters gives numPages 7000/3000 = 2, plus 1 for the remainder, so
			// 3 pages; each page ends at the first space at or after 3000 characters past its
			// start, or at the text's end.
			if (this.getText().length() >= 3000) {
				// chunk
				int textLength = this.getText().length();

				List<String> pages = new ArrayList<String>();
				int currPage = 1;
				int numPages = textLength / 3000;

				if (textLength % 3000 != 0)
					numPages += 1;

				int startIndex = 0;
				int endIndex = this.getText().indexOf(" ", 3000);
				if (endIndex < 0) {
					endIndex = textLength;
				}

				while (currPage <= numPages) {
					pages.add(this.getText().substring(startIndex, endIndex));

					startIndex = endIndex;
					endIndex = startIndex + 3000;

					if (endIndex < textLength) {
						int space = this.getText().indexOf(" ", endIndex);
						if (space < 0) {
							endIndex = textLength;
						} else {
							endIndex = space;
						}
					} else {
						endIndex = textLength;
					}

					currPage++;
				}

				for (i = 0; i < pages.size(); i++) {
					mLastUtteranceId = this.getId() + "-" + i;
					// QUEUE_ADD keeps the chunks in order; ids of the form id-0, id-1 and so on
					// keep each chunk distinct.
					ttsEngine.speak(pages.get(i),  android.speech.tts.TextToSpeech.QUEUE_ADD, null, this.getId() + "-" + i);
				}
			} else {
				mLastUtteranceId = this.getId();
				// Short text uses QUEUE_FLUSH, dropping anything still queued on the engine.
				ttsEngine.speak(this.getText(),  android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, this.getId());
			}
			isPlaying = true;
			EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, this);		
			return true;
		}

		@Override
		public boolean pause() {
			return false;
		}

		@Override
		public boolean stop() {
			ttsEngine.stop();
			isPlaying = false;
			EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, this);		
			return true;
		}

		@Override
		public boolean isPlaying() {
			return isPlaying;
		}

		@Override
		public float getSpeechRate() {
			return 1f;
		}

		@Override
		public boolean setSpeechRate(float speedRate) {
			return false;
		}

		@Override
		public int getCurrentProgress() {
			return 0;
		}

		@Override
		public boolean restartCurrentUtterance() {
			return false;
		}

		@Override
		public boolean nextUtterance() {
			return false;
		}

		@Override
		public boolean previousUtterance() {
			return false;
		}
	}


}
