/*
 * Implements the engine on Android's TextToSpeech with per-utterance navigation. Each
 * synthesizer's utterances are queued as separate requests with ids of the form id-index. The
 * progress listener decodes that index to track lastStartedIndex and lastEndedIndex, which play
 * resumes from and getCurrentProgress is computed from. Pause, rate change, restart and
 * next/previous all work by stopping the engine; apart from pause, they set advancePending so that
 * onStop replays from lastStartedIndex. isPlaying and speedRate live on the engine and are shared
 * by its synthesizers.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTS2 extends TTS implements TextToSpeech.OnInitListener {

	public static final boolean DBG = false;
	public static final String TAG = "TTS2";

	protected boolean isPlaying = false;
	protected float speedRate = 1f;
	
	protected TextToSpeech ttsEngine;
	protected TTS2 mTTS1;

	
	@Override
	protected void init() {
		mTTS1 = this;
		ttsEngine = new TextToSpeech(mContext, this,
				"com.google.android.tts");
	}

	@Override
	public Synthetizer newSynthetizer(String text, String id, List<String> utterancesToAnouce) {
		if (utterancesToAnouce == null) {
			return newSynthetizer(text, id);
		}
		
		// A request with the current synthesizer's id returns it unchanged, keeping its position,
		// even if the text or utterances differ; any other id stops and drops the old one.
		if (mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(id)) {
			releaseSynthetizer();
		} else if (mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(id)) {
			return mCurrentSynthetizer;
		}

		mCurrentSynthetizer = new TTS2Synthetizer(id, text, utterancesToAnouce);
		return mCurrentSynthetizer;
	}

	@Override
	public Synthetizer newSynthetizer(String text, String id) {
		if (mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(id)) {
			releaseSynthetizer();
		} else if (mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(id)) {
			return mCurrentSynthetizer;
		}

		mCurrentSynthetizer = new TTS2Synthetizer(id, text, TTSUtils.utterancesSeparetedByNewLinesAndDots(text));
		return mCurrentSynthetizer;
	}


	@Override
	public void onInit(int status) {
		boolean isSuccess = false;
		if (status == TextToSpeech.SUCCESS) {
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

	/**
	 * Class which represents synthesizer - that will reproduce announcement from assigned text. 
	 */
	protected class TTS2Synthetizer extends Synthetizer {
		
		/**
		 * -1 means no utterance has started or ended yet; stop resets both to -1, so the next play
		 * starts from the first utterance.
		 */
		protected int lastStartedIndex = -1;
		protected int lastEndedIndex = -1;
		
		protected TTS2Synthetizer(String id, String text, List<String> utterances) {
			super(id, text, utterances);
		}

		
		protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				
				isPlaying = true;
				// play resumes from this index, so an interrupted utterance is spoken again from
				// its beginning.
				int lastIndex = decodeIndexFromUtteranceId(utteranceId);
				if (lastIndex != -1)
				lastStartedIndex = lastIndex;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, TTS2Synthetizer.this);		
			}
			
			@Override
			public void onError(String utteranceId) {
				isPlaying = false;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);		
			}
			
			@Override
			public void onDone(String utteranceId) {	
				int lastIndex = decodeIndexFromUtteranceId(utteranceId);
				if (lastIndex != -1)
					lastEndedIndex = lastIndex;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_FINISHED_UTTERANCE, TTS2Synthetizer.this);		

				// Reaching the last index ends playback; for example, with 4 utterances the
				// stopped event follows onDone for id-3.
				if (lastIndex == mUtterancesList.size() - 1) {
					isPlaying = false;
					EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);
				}
					
			}
			
			
			@Override
			public void onStop(String utteranceId, boolean interrupted) {
                // The engine reports interrupted true for the utterance cut off mid-speech and
                // false for those only flushed from the queue, so the replay runs once per stop.
                if (advancePending && interrupted) {
                    EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_FINISHED_UTTERANCE, TTS2Synthetizer.this);        
                    advancePending = false;
                    // Re-queues from lastStartedIndex, which next or previous may already have
                    // moved, at the engine's current rate.
                    play();
                    return;
                }
                
                if (interrupted) {
                    isPlaying = false;
                    EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);
                }
			}
		};
		
		
		protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
			
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				isPlaying = false;
				EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);	
			}
		};

		
		
		@Override
		public boolean play() {
			int i = 0;

				ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
				ttsEngine.setOnUtteranceProgressListener(mProgressListener);
				

				
				if (mUtterancesList.size() > 0) {
					// Resumes at the last started utterance instead of the first.
					if (lastStartedIndex >= 0) {
						i = lastStartedIndex;
					}
					for (; i < mUtterancesList.size(); i++) {
						// The id suffix is the list index that decodeIndexFromUtteranceId recovers
						// in the callbacks.
						ttsEngine.speak(mUtterancesList.get(i),  android.speech.tts.TextToSpeech.QUEUE_ADD, null, this.getId() + "-" + i);
					}
				} else {
					return false; // nothing to speak
				}

			isPlaying = true;
			EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, this);		
			return true;
		}

		@Override
		public boolean pause() {
			// The indices are kept, so a later play restarts the interrupted utterance rather than
			// the whole text.
			ttsEngine.stop(); // pause not supported by TTS engine
			isPlaying = false;
			EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, this);		
			return true;
		}

		@Override
		public boolean stop() {
			lastStartedIndex = -1;
			lastEndedIndex = -1;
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
			return speedRate;
		}

        // set before stopping the engine so that onStop restarts playback from lastStartedIndex
        boolean advancePending = false;
        
        
		@Override
		public boolean setSpeechRate(float speedRate) {
			// The parameter shadows the engine field, hence the TTS2.this qualification; an
			// unchanged rate does nothing but still returns true.
			if (TTS2.this.speedRate != speedRate) {
				if (isPlaying()) {
				    advancePending = true;
					ttsEngine.setSpeechRate(speedRate);
					ttsEngine.stop(); // stop so that playback restarts from the current index with the new rate
				} else {
					ttsEngine.setSpeechRate(speedRate);
				}
               
				TTS2.this.speedRate = speedRate;
			}
			return true;
		}

		@Override
		public int getCurrentProgress() {
			// Example: utterances of lengths 10, 20 and 70, with lastEndedIndex 0 and
			// lastStartedIndex 1, give (10+20)/100 = 30, because the started utterance counts as
			// read.
			if (lastEndedIndex == mUtterancesList.size() - 1) {
				return 100;
			}
			
			if (lastEndedIndex == -1) {
				return 0;
			}
			
			int wholeTextLength = 0;
			int readedSoFar = 0;
			for (int i = 0; i < mUtterancesList.size(); i++) {
				if (i <= lastStartedIndex) {
					readedSoFar += mUtterancesList.get(i).length();
				}
				wholeTextLength = wholeTextLength + mUtterancesList.get(i).length();
			}
			return (int) ((float) readedSoFar / (float) wholeTextLength * 100f);
		}

		@Override
		public boolean restartCurrentUtterance() {
			// When idle there is no in-progress utterance to be interrupted, so onStop would not
			// trigger a replay.
			if(!isPlaying()){
				return false;
			}

            advancePending = true;
            ttsEngine.stop(); // stop and start playing once again from this index                
			return true;
		}

		@Override
		public boolean nextUtterance() {
			if(!isPlaying()){
				return false;
			}
			if(lastStartedIndex + 1 >= mUtterancesList.size()){
				pause(); // no further utterance to move to
			} else {
				// Both indices move together, so progress and the replay in onStop point at the
				// next utterance.
				lastStartedIndex++;
				lastEndedIndex++;
			
				// stop and start playing once again from this index
                advancePending = true;
			    ttsEngine.stop();                 
			}
			return true;
		}

		@Override
		public boolean previousUtterance() {
			if(!isPlaying()){
				return false;
			}
			// lastStartedIndex stops at 0, so on the first utterance this restarts it;
			// lastEndedIndex can fall to -1, which getCurrentProgress reports as 0.
			if (lastStartedIndex > 0) {
				lastStartedIndex--;
			}
			if (lastEndedIndex >= 0) {
				lastEndedIndex--;
			}
            
			
			// stop and start playing once again from this index
            advancePending = true;
			ttsEngine.stop();     
			return true;
		}
	}

	/** Returns the last number in the utterance id, or -1 if there is none. */
	private int decodeIndexFromUtteranceId(String utteranceId) {
		// The negative lookahead matches a digit run with no digit anywhere after it, so p7-12
		// yields 12 and no digits yields -1; a run too large for an int makes Integer.valueOf
		// throw NumberFormatException.
		Pattern p = Pattern.compile("(\\d+)(?!.*\\d)");
		Matcher m = p.matcher(utteranceId);
		String indexStr = null;
		while (m.find()) {
			indexStr = m.group(0);
		}
		return (indexStr != null) ? Integer.valueOf(indexStr) : -1;
	}

}
