/*
 * Defines an engine-neutral text-to-speech facade: newBuilder creates a Builder, setCountry
 * optionally stores a country, and build runs the chosen subclass's init. The static TTS_VERSION,
 * read when the Builder is constructed, decides which subclass is built. Speech goes through
 * Synthetizer objects from newSynthetizer. The engine keeps the latest one in mCurrentSynthetizer
 * so it can be stopped or replaced. Progress is reported under the EV_ event names.
 */
package com.obnomex.util.tts;

import android.content.Context;

import java.util.List;

/** Wrapper for different TTS engine implementations.
 */
public abstract class TTS {

    protected String mLang;
    protected String mCountry;
    protected Context mContext;
    protected Synthetizer mCurrentSynthetizer;


    public static final int VERSION_TTS1 = 1;
    public static final int VERSION_TTS2 = 2;
    /**
     * Mutable global switch that is read only in the Builder constructor, so changing it later
     * does not affect existing builders; any value other than VERSION_TTS2 yields a TTS1 engine.
     */
    public static int TTS_VERSION = VERSION_TTS1;
    
    protected TTS() {
    }   
    
    public static final  String EV_TTS_SYNTHETIZER_PLAYBACK_STARTED = "evTtsSynthetizerPlaybackStarted";
    public static final  String EV_TTS_SYNTHETIZER_PLAYBACK_FINISHED_UTTERANCE = "evTtsSynthetizerPlaybackFinishedUtterance";
    public static final  String EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED = "evTtsSynthetizerPlaybackStopped";

	/**
	 * build returns nothing, so the subclasses post this event with the initialized engine, or
	 * with null on failure.
	 */
	public static final String EV_TTS_INIT_DONE = "evTtsInitDone";
    

    public static TTS.Builder newBuilder(Context context, String lang) {
        return new Builder(context, lang);
    }
    
    protected abstract void init();
    
    /**
     * TTS1 ignores utterancesToAnouce; TTS2 falls back to the two-argument form when it is null.
     */
    public abstract TTS.Synthetizer newSynthetizer(String text, String id, List<String> utterancesToAnouce);

    public abstract TTS.Synthetizer newSynthetizer(String text, String id);
    
    public abstract boolean release();
    
    public abstract boolean releaseSynthetizer();


    public String getCountry() {
        return mCountry;
    }

    
    /** Current synthetizer - in case you want to control playback.
     */
    public Synthetizer getCurrentSynthetizer() {
		return mCurrentSynthetizer;
	}
    

    public String getLang() {
        return mLang;
    }
    
    
    /**
	 * Class which represents synthesizer - that will reproduce announcement from assigned text. 
	 */
	public abstract class Synthetizer {
		
		/**
		 * Non-static inner class, so each Synthetizer is bound to the TTS that made it, and
		 * subclasses reach that engine's fields directly.
		 */
		protected String mId;
		protected String mText;
        protected List<String> mUtterancesList;
        
        
        protected Synthetizer(String id, String text) {
			super();
			this.mId = id;
			this.mText = text;
		}
        
        protected Synthetizer(String id, String text, List<String> utterances) {
            super();
            this.mId = id;
            this.mText = text;
            this.mUtterancesList = utterances;
        }
		
        public String getId() {
            return mId;
        }
        
        public String getText() {
            return mText;
        }
        
        public List<String> getUtterancesList() {
            return mUtterancesList;
        }



        /**
         * TTS1 returns false from setSpeechRate and the utterance moves, and a fixed 1 from
         * getSpeechRate.
         */
        public abstract float getSpeechRate(); 
        public abstract boolean setSpeechRate(float speedRate); // for tts2
        public abstract boolean restartCurrentUtterance(); // for tts2
        public abstract boolean nextUtterance(); // for tts2
        public abstract boolean previousUtterance(); // for tts2
        public abstract boolean isPlaying();
        public abstract int getCurrentProgress();
        public abstract boolean play();
        public abstract boolean stop();
        public abstract boolean pause();

    }
	
	
	/**
	 * Builder for TTS.
	 */
	public static class Builder {
		
		protected TTS mTTS;

		protected Builder(Context context, String lang) {
			if (TTS_VERSION == VERSION_TTS1) {
				mTTS = new TTS1();
			} else if (TTS_VERSION == VERSION_TTS2) {
				mTTS = new TTS2();
			} else {
				mTTS = new TTS1();
			}
			// These fields are filled before init runs because init and the later onInit read
			// them.
			mTTS.mContext = context;
			mTTS.mLang = lang;
		}
		
		/**
		 * Build instance for current TTS configuration.
		 * 
		 */
		public void build() {
			// Engine creation finishes asynchronously; readiness arrives as EV_TTS_INIT_DONE.
			mTTS.init();
		}

		
		/**
		 * Assign country for TTS.
		 * 
		 */
		public Builder setCountry(String country) {
			mTTS.mCountry = country;
			return this;
		}
		
	}



}
