/*
 * Runs a foreground service that announces stopwatch time by speech and a short tone, using
 * settings read from shared preferences. onStartCommand takes a wake lock and loads the tone. Once
 * the shared TextToSpeech engine is ready, either at once or later through onInit, it calls
 * startTimer. startTimer reads the settings, picks a phase, posts the ongoing notification and
 * schedules tickTask on a worker looper. tickTask re-posts itself to speak a pre-start countdown,
 * then the time at each interval boundary with a short count before it, until stopTimer ends the
 * run. Bound clients send text to speak, or a stop request, through the Messenger; the static
 * fields tts, workHandler, running, bound and utteranceActive are shared with other classes.
 */
package com.jaldaren.stopwatch;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

public class SpeechService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Set true when a run starts in onStartCommand, and false by stopTimer, the stop message and
     * onDestroy.
     */
    static boolean running;
    /**
     * Static, so a later run in the service reuses the same worker looper instead of starting
     * another thread.
     */
    static Handler workHandler;
    /**
     * Params map used only below API 21, where the utterance id has to travel as a map entry.
     */
    HashMap<String, String> hash = new HashMap<String, String>();
    /**
     * Times are in milliseconds. now + clockOffset is the stopwatch timeline, and nextBoundary is the
     * next interval boundary on it, or 0 once no more boundaries remain.
     */
    long periodicFlag = 0, startTime, intervalMs, now, stopwatchTime, clockOffset, remainderSecond, countdownLeft, remainingMs, period, nextBoundary;
    long baseTime = 0;
    /**
     * frzbskey is spoken in place of "0" when the countdown ends, and frzcskey and frzdskey are
     * placed before and after each interval announcement.
     */
    String frzaskey, frzbskey, frzcskey, frzdskey;
    /**
     * Repeat count text for the notification: the infinity sign when kais is 301, otherwise the
     * number.
     */
    String kaish;

    /**
     * One engine shared by the service and its bound clients; it is created in onBind or
     * onStartCommand and released in stopTimer, shutdownTask or onDestroy.
     */
    static TextToSpeech tts;
    private Messenger messenger;
    /**
     * True while shutdownTask waits for current speech to end, so onDestroy leaves both the engine
     * and the worker thread to that task.
     */
    static boolean ttsShutdownPending = false;
    /**
     * While true, stopTimer and shutdownTask leave the engine running for the bound client.
     */
    static boolean bound = false;

    /**
     * 0 idle, 1 pre-start countdown, 2 interval speech; 3, 4 and 5 are end states that the next
     * tick turns into a stop with a matching notification mode.
     */
    int phase;
    /**
     * direction 0 counts up and other values count down; tspch 0 turns interval speech on; kais
     * limits the number of intervals, with 301 meaning no limit; leadMs is the pre-count lead;
     * cdDuration is the countdown length in seconds.
     */
    private int toneId, direction, lengthId, leadMs, cdDuration, kais, tspch;
    SharedPreferences pref;
    private PowerManager.WakeLock mWakeLock;
    private SoundPool mSoundPool;
    String indicator = "";
    private String txtH, txtM, txtS;
    private StringBuilder sb;
    /**
     * These keys and the preference file name have to match the ones the settings screens write.
     */
    final String PREFS_NAME = "preferenceTest";
    final String recordKey = "r";
    final String lastTimeKey = "n";
    final String directionKey = "13";
    final String periodKey = "14";
    final String languageKey = "Rkey";
    final String tspcKey = "tspchkey";
    final String kankakuKey = "kankakusetkey";
    final String cdscdhKey = "cdscdhkey";
    final String kaihKey = "kaihkey";
    final String tspccdhKey = "tspccdhkey";
    final String frzaKey = "frzaskey";
    final String frzbKey = "frzbskey";
    final String frzcKey = "frzcskey";
    final String frzdKey = "frzdskey";
    /**
     * True only while an engine created from onBind is initializing; onInit then reports to the
     * activity instead of starting the timer.
     */
    boolean bindInit = false;
    /**
     * Set in onStartCommand; stopTimer and onDestroy check it before removing tickTask from the
     * worker handler.
     */
    boolean handlerReady = false;
    float speechRate = 2.0f;
    private int languageIndex = 0;
    /**
     * True while an utterance with id "2" is in progress; the completion listener clears it, and
     * count speech is skipped while it is set.
     */
    static boolean utteranceActive = false;
    private int lightColor;

    /**
     * Creates the engine when none exists, with bindInit set so onInit does not start a run. If
     * that fails, it passes code 7 to the activity through kansetuh and a click on kansetu, shows
     * a toast, dismisses the open dialog if it is ready, and calls onDestroy. The binder is still
     * returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        try {
            if(tts == null) {
            	pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            	languageIndex = pref.getInt(languageKey, 0);
            	bindInit = true;
                tts = new TextToSpeech(getApplicationContext(), this);
            }
        } catch (Exception e) {
            FourFpsStopwatchActivity.kansetuh = 7;
            FourFpsStopwatchActivity.kansetu.performClick();
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.TTSError), Toast.LENGTH_LONG).show();
            try {
                if(AccountRegistDialog5.ready) {
                    AccountRegistDialog5.dismissButton.performClick();
                }
            } catch (Exception err) { }
            onDestroy();
        }
        bound = true;
        return messenger.getBinder();
    }

    /**
     * The Messenger is made here so that it exists before onBind hands out its binder. Its handler
     * runs on the main looper, because onCreate runs on the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new IncomingHandler(getApplicationContext()));
    }
    
    /**
     * Handles client messages: what 1 speaks text after flushing, what 2 queues text, and what 3
     * ends the run.
     */
    private class IncomingHandler extends Handler {
        private Context context;
        
        public IncomingHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            	// Id "2" makes the completion listener clear utteranceActive again, and the tick
            	// holds back its counts until then.
            	utteranceActive = true;
            	if(tts.isSpeaking()) tts.stop();
            	speak((String)msg.obj, "2", 1);
            	break;
            case 2:
            	utteranceActive = true;
            	speak((String)msg.obj, "2", 2);
            	break;
            // Mirrors stopTimer but keeps the engine and the service alive, so the client can keep
            // using speech after the run ends.
            case 3:
            	//タイマーストップ
    			SpeechService.this.stopForeground(true);
    			running = false;
                utteranceActive = false;
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                if(phase != 0) {
    				phase = 0;
    			}
    			if(tickTask != null && workHandler != null) {
    				workHandler.removeCallbacks(tickTask);
    			}
    			break;
    		default:
    			super.handleMessage(msg);
            }            
        }
    }
    
	/**
	 * Each call starts a fresh run. It rebuilds the string buffer and sound pool, then starts the
	 * timer at once when the engine exists, or leaves that to onInit.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sb = new StringBuilder();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock is held from start until the run stops or onDestroy, so ticks keep
        // running with the screen off.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // Another run in the same service makes a new pool, so the previous one is released.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        // Both branches allow one stream, so a new tone cuts off the one still playing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		/* Android 5.0 より下のバージョンの場合 */
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else {
		    /* Android 5.0 以上のバージョンの場合 */
            AudioAttributes attr = new AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .setMaxStreams(1)
                    .build();
        }
	mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		}
	});

        toneId = mSoundPool.load(getApplicationContext(), R.raw.pitch3, 1);

        languageIndex = pref.getInt(languageKey, 0);
        // A fresh run starts with no message utterance pending and ticks allowed to speak.
        utteranceActive = false;
        running = true;
        handlerReady = true;

        try {
            // With no engine yet, onInit starts the timer and sends the activity code 8 itself, so
            // this path returns early.
            if(tts == null) {
                tts = new TextToSpeech(getApplicationContext(), this);
                return START_STICKY;
            } else {
            	startTimer();
            }
        } catch (Exception e) {
        	// If starting fails, the activity gets code 7, a toast is shown, and the service is
        	// torn down.
        	if(FourFpsStopwatchActivity.kansetu != null) {
        		FourFpsStopwatchActivity.kansetuh = 7;
        		FourFpsStopwatchActivity.kansetu.performClick();
        	}
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.TTSError), Toast.LENGTH_LONG).show();
            onDestroy();
        	return START_STICKY;
        }
        try {
            // Code 8 tells the activity that the run has started.
            if(FourFpsStopwatchActivity.kansetu != null) {
                FourFpsStopwatchActivity.kansetuh = 8;
                FourFpsStopwatchActivity.kansetu.performClick();
            }
        } catch (Exception e) {
        }
        return START_STICKY;
    }

	/**
	 * Runs on engine initialization. It sets the voice language, falling back to English, fills
	 * the hour, minute and second words, and records a resolved languageIndex and speech rate.
	 * Then it starts the timer unless the engine came from onBind.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
            // languageIndex 0 uses the system locale, and 1 to 29 pick fixed three-letter language
            // codes, with China or Taiwan for 28 and 29. Any other value leaves loc null.
            Locale loc = null;
            if(languageIndex == 0) {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            		loc = Resources.getSystem().getConfiguration().getLocales().get(0);
            	} else {
            		loc = Resources.getSystem().getConfiguration().locale;
            	}
            } else if(languageIndex == 1) {
                loc = new Locale("ara");
            } else if(languageIndex == 2) {
                loc = new Locale("ces");
            } else if(languageIndex == 3) {
                loc = new Locale("dan");
            } else if(languageIndex == 4) {
                loc = new Locale("deu");
            } else if(languageIndex == 5) {
                loc = new Locale("ell");
            } else if(languageIndex == 6) {
                loc = new Locale("eng");
            } else if(languageIndex == 7) {
                loc = new Locale("spa");
            } else if(languageIndex == 8) {
                loc = new Locale("fin");
            } else if(languageIndex == 9) {
                loc = new Locale("fra");
            } else if(languageIndex == 10) {
                loc = new Locale("ind");
            } else if(languageIndex == 11) {
                loc = new Locale("ita");
            } else if(languageIndex == 12) {
                loc = new Locale("heb");
            } else if(languageIndex == 13) {
                loc = new Locale("jpn");
            } else if(languageIndex == 14) {
                loc = new Locale("kor");
            } else if(languageIndex == 15) {
                loc = new Locale("msa");
            } else if(languageIndex == 16) {
                loc = new Locale("nld");
            } else if(languageIndex == 17) {
                loc = new Locale("nob");
            } else if(languageIndex == 18) {
                loc = new Locale("pol");
            } else if(languageIndex == 19) {
                loc = new Locale("por");
            } else if(languageIndex == 20) {
                loc = new Locale("ron");
            } else if(languageIndex == 21) {
                loc = new Locale("rus");
            } else if(languageIndex == 22) {
                loc = new Locale("slk");
            } else if(languageIndex == 23) {
                loc = new Locale("swe");
            } else if(languageIndex == 24) {
                loc = new Locale("tha");
            } else if(languageIndex == 25) {
                loc = new Locale("tur");
            } else if(languageIndex == 26) {
                loc = new Locale("ukr");
            } else if(languageIndex == 27) {
                loc = new Locale("vie");
            } else if(languageIndex == 28) {
                loc = new Locale("zho", "CN");
            } else if(languageIndex == 29) {
                loc = new Locale("zho", "TW");
            }
            // Bind path: sets the activity flags that track the engine state, and ends with code 8
            // to the activity.
            if(bindInit) {
                FourFpsStopwatchActivity.menu10Flag = true;
            	// isLanguageAvailable and setLanguage return zero or more when the language is
            	// supported, and a negative code otherwise.
            	if(tts.isLanguageAvailable(loc) >= 0) {
                    tts.setLanguage(loc);
                    FourFpsStopwatchActivity.Enginesyokika = 3;
                    FourFpsStopwatchActivity.Dialog6Flag = false;
                    // A pending menu10Click is consumed here and answered with code 5.
                    if(FourFpsStopwatchActivity.menu10Click) {
                        FourFpsStopwatchActivity.menu10Click = false;
                        FourFpsStopwatchActivity.kansetuh = 5;
                        FourFpsStopwatchActivity.kansetu.performClick();
                    }
                    txtH = getApplicationContext().getString(R.string.hour);
                    txtM = getApplicationContext().getString(R.string.minute);
                    txtS = getApplicationContext().getString(R.string.second);
                } else {
                	// When the language is missing, index 6 and English unit words are used, so
                	// speech and unit words stay consistent.
                	languageIndex = 6;
                    txtH = "Hours";
                    txtM = "Minutes";
                    txtS = "Seconds";
            		if(Build.MANUFACTURER.indexOf("Amazon") != -1 || Build.MANUFACTURER.equals("Amazon")) {	//アマゾンの場合は変更指示しない
                    	tts.setLanguage(Locale.ENGLISH);    //言語は英語に設定
                    } else {
                        // Enginesyokika becomes 2 when English works and 1 when even English
                        // fails.
                        FourFpsStopwatchActivity.Dialog6Flag = true; //ダイアログ６表示用フラグ
                        if(tts.setLanguage(Locale.ENGLISH) >= 0) {
                            FourFpsStopwatchActivity.Enginesyokika = 2;
                        } else {
                            FourFpsStopwatchActivity.Enginesyokika = 1;
                        }
                        if(FourFpsStopwatchActivity.menu10Click) {
                            FourFpsStopwatchActivity.menu10Click = false;
                            FourFpsStopwatchActivity.kansetuh = 5;
                            FourFpsStopwatchActivity.kansetu.performClick();
                        }
                        //d6keyが0で英語が使える時、または英語も使えない時
                        if((pref.getInt("d6key",0) == 0 && FourFpsStopwatchActivity.Enginesyokika == 2) || FourFpsStopwatchActivity.Enginesyokika < 2) {
                            FourFpsStopwatchActivity.kansetuh = 6;
                            FourFpsStopwatchActivity.kansetu.performClick();
                        }
                        // The toast text has its "○○" placeholder replaced by the requested
                        // locale.
                        Toast.makeText(
                                getApplicationContext(),
                                getApplicationContext().getString(R.string.Bmesse).replaceAll("○○",loc.toString()),
                                Toast.LENGTH_LONG).show();
            		}
                }
                FourFpsStopwatchActivity.kansetuh = 8;
                FourFpsStopwatchActivity.kansetu.performClick();
            } else {
            	// Start path: same fallback, but it only shows the toast, and does so except on
            	// devices whose manufacturer name contains "Amazon".
            	if(tts.isLanguageAvailable(loc) >= 0) {
                    tts.setLanguage(loc);
                    txtH = getApplicationContext().getString(R.string.hour);
                    txtM = getApplicationContext().getString(R.string.minute);
                    txtS = getApplicationContext().getString(R.string.second);
                } else {
                    tts.setLanguage(Locale.ENGLISH);
                    languageIndex = 6;
                    txtH = "Hours";
                    txtM = "Minutes";
                    txtS = "Seconds";
                    if(Build.MANUFACTURER.indexOf("Amazon") != -1 || Build.MANUFACTURER.equals("Amazon")) {	//アマゾンの場合はメッセージを表示しない
                    } else {
                    	Toast.makeText(
                            getApplicationContext(),
                            getApplicationContext().getString(R.string.Bmesse).replaceAll("○○", loc.toString()),
                            Toast.LENGTH_LONG).show();
                    }                   
                }
                try {
                    if(FourFpsStopwatchActivity.kansetu != null) {
                        FourFpsStopwatchActivity.kansetuh = 8;
                        FourFpsStopwatchActivity.kansetu.performClick();
                    }
                } catch (Exception e) {
                }
            }
            // Index 0 (system default) is resolved to a concrete index from the default locale's
            // language code. "in" and "iw" are the legacy Java codes for Indonesian and Hebrew.
            // Any language not listed keeps index 0.
            if(languageIndex == 0) {
                switch(Locale.getDefault().getLanguage()) {
                    case "ar" :
                        languageIndex = 1; break;
                    case "cs" :
                        languageIndex = 2; break;
                    case "da" :
                        languageIndex = 3; break;
                    case "de" :
                        languageIndex = 4; break;
                    case "el" :
                        languageIndex = 5; break;
                    case "en" :
                        languageIndex = 6; break;
                    case "es" :
                        languageIndex = 7; break;
                    case "fi" :
                        languageIndex = 8; break;
                    case "fr" :
                        languageIndex = 9; break;
                    case "in" :
                        languageIndex = 10; break;
                    case "it" :
                        languageIndex = 11; break;
                    case "iw" :
                        languageIndex = 12; break;
                    case "ja" :
                        languageIndex = 13; break;
                    case "ko" :
                        languageIndex = 14; break;
                    case "ms" :
                        languageIndex = 15; break;
                    case "nl" :
                        languageIndex = 16; break;
                    case "no" :
                        languageIndex = 17; break;
                    case "pl" :
                        languageIndex = 18; break;
                    case "pt" :
                        languageIndex = 19; break;
                    case "ro" :
                        languageIndex = 20; break;
                    case "ru" :
                        languageIndex = 21; break;
                    case "sk" :
                        languageIndex = 22; break;
                    case "sv" :
                        languageIndex = 23; break;
                    case "th" :
                        languageIndex = 24; break;
                    case "tr" :
                        languageIndex = 25; break;
                    case "uk" :
                        languageIndex = 26; break;
                    case "vi" :
                        languageIndex = 27; break;
                    case "zh" :
                        languageIndex = 28; break;
                }
            }
            //言語ごとのグループ分け
            if(languageIndex==1 || languageIndex==3 || languageIndex==6 || languageIndex==12 || languageIndex==14 || languageIndex==15 || languageIndex==17 || languageIndex==28 || languageIndex==29) {
                lengthId = 1;
            } else if(languageIndex==4 || languageIndex==8 || languageIndex==10 || languageIndex==18 || languageIndex==20 || languageIndex==21 || languageIndex==24 || languageIndex==26) {
                lengthId = 4;
            } else if(languageIndex==7 || languageIndex==11 || languageIndex==13 || languageIndex==16 || languageIndex==19 || languageIndex==22 || languageIndex==5) {
                lengthId = 3;
            } else if(languageIndex==2 || languageIndex==9 || languageIndex==25 || languageIndex==23 || languageIndex==27) {
                lengthId = 2;
            }
            // Stored rate steps of 0.2 above 0.5. Example: the default 10 gives 10*0.2+0.5 = 2.5,
            // and 0 gives 0.5.
            speechRate = (pref.getInt("rate", 10)*0.2f)+0.5f;
            tts.setSpeechRate(speechRate);
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                	// Only id "2" (message text, the end-of-countdown phrase and interval
                	// announcements) clears the flag; ids "0" and "1" for counts do not.
                	if(utteranceId.equals("2")) {
                        utteranceActive = false;
                	}
                }
            });
        } else {
            // The failure toast is in Japanese when the default locale is Japanese, and in the
            // resource text otherwise.
            if( !Locale.JAPAN.equals(Locale.getDefault()) && !Locale.JAPANESE.equals(Locale.getDefault())) {
                Toast.makeText(this, getString(R.string.TTSError)
                        + "\n"
                        + getString(R.string.TTSEngine)
                        + "Initialization failure.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "TTS初期化エラー", Toast.LENGTH_LONG).show();
            }
            try {
                if(FourFpsStopwatchActivity.kansetu != null) {
                    FourFpsStopwatchActivity.kansetuh = 8;
                    FourFpsStopwatchActivity.kansetu.performClick();
                }
            } catch (Exception e) {
            }
        }
        // bindInit is cleared so a later onInit from onStartCommand would start the timer.
        if(!bindInit) startTimer();
        else bindInit = false;
    }

    /**
     * Reads the run settings, works out the phase and the first interval boundary, posts the
     * foreground notification, and schedules the first tick 100 ms later. onStartCommand or onInit
     * must have set pref and the engine first.
     */
    private void startTimer() {
        noInterval = false;
        countdownLeft = pref.getInt(cdscdhKey, 0);
        startTime = pref.getLong(recordKey, 0);
        intervalMs = pref.getLong(kankakuKey, 0);
        kais = pref.getInt(kaihKey, 1);
        leadMs = pref.getInt(tspccdhKey, 0);
        // clockOffset = startTime - n, so now + clockOffset equals startTime at the moment
        // elapsedRealtime reaches the stored n. Example: startTime 0 and n 10000 give stopwatch
        // time -2000 at now 8000.
        clockOffset = pref.getLong(lastTimeKey, 0) * -1 + startTime;
        cdDuration = pref.getInt(cdscdhKey, 0);
        period = pref.getLong(periodKey, 0);
        direction = pref.getInt(directionKey, 0);
        periodicFlag = pref.getLong("z2", 0);
        frzaskey = pref.getString(frzaKey, "");
        frzbskey = pref.getString(frzbKey, "");
        // The spaces keep the lead and trail phrases apart from the spoken time.
        frzcskey = pref.getString(frzcKey, "") + " ";
        frzdskey = " " + pref.getString(frzdKey, "");
        tspch = pref.getInt(tspcKey, 1);

        if(intervalMs == 0) {
        	noInterval = true;
        }
        // Periodic speech divides by period/1000 in tickTask, so it is switched off when period is
        // 0.
        if(period == 0 && periodicFlag == 1) {
        	periodicFlag = 0;
        }
        if(!noInterval) {
            // leadMs is in milliseconds. The pre-count is capped one second below the
            // interval. Example: interval 60000 and leadMs 5000 give a pre-count of 5.
            if(leadMs >= intervalMs) {
        		remainderSecond = intervalMs/1000 - 1;
        	} else {
        		remainderSecond = leadMs/1000;
        	}
    	}
        if(kais == 301) {
    		kaish = "\u221e";
    	} else {
    		kaish = String.valueOf(kais);
    	}
        // The stopwatch is before its start exactly when now is below the stored n, which gives
        // phase 1.
        now = SystemClock.elapsedRealtime();
        if(now + clockOffset - startTime < 0) {
            phase = 1;//カウントダウン
            // Seconds left before the start, rounded to the nearest. Example: -4300 ms gives 4,
            // and -2993 ms gives 3.
            countdownLeft = Math.round((now + clockOffset - startTime) / -1000.0);
            if (!noInterval) {
                // First multiple of intervalMs above startTime. Example: startTime 90000 and
                // interval 60000 give 120000.
                nextBoundary = startTime / intervalMs * intervalMs + intervalMs;
                // Past the repeat limit there is no boundary to announce. Example: interval 60000
                // and kais 3 put the limit at 180000.
                if (nextBoundary > intervalMs * kais && kais != 301) {
                    nextBoundary = 0;//設定回数を超えている
                }
                // A boundary closer than the pre-count shortens it. Example: 3000 ms from start to
                // boundary with a pre-count of 5 gives 3.
                if ((nextBoundary - startTime) / 1000 < remainderSecond) {
                    remainderSecond = (nextBoundary - startTime) / 1000;
                }
            }
        } else if (tspch == 0) {
            phase = 2;
            if (!noInterval) {
                // Next multiple of intervalMs after the current stopwatch time. Example: 125000
                // with interval 60000 gives 180000; with kais 2 that passes 120000, so phase 4
                // ends the run.
                nextBoundary = (now + clockOffset) / intervalMs * intervalMs + intervalMs;
                if (nextBoundary > intervalMs * kais && kais != 301) {
                    nextBoundary = 0;
                    phase = 4;
                }
                if ((nextBoundary - (now + clockOffset)) / 1000 < remainderSecond) {
                    remainderSecond = (nextBoundary - (now + clockOffset)) / 1000;
                }
            }
        } else {
            phase = 3;
        }

        // The notification text lists the countdown length, plus the interval, repeat count and
        // pre-count when interval speech is on. Phase 3 and 4 leave indicator unchanged.
        if (phase == 1) {
            if (tspch == 0) {
                indicator = getString(R.string.cdst) + String.valueOf(cdDuration) + getString(R.string.second)
                        + "  " + getString(R.string.tspct)
                        + String.format("%02d:%02d:%02d", intervalMs / (60 * 60 * 1000), intervalMs % (60 * 60 * 1000) / (60 * 1000), intervalMs % (60 * 1000) / 1000)
                        + "  " + getString(R.string.kait) + kaish + "  " + getString(R.string.tspccdt)
                        + String.valueOf(leadMs / 1000) + getString(R.string.second);
            } else {
                indicator = getString(R.string.cdst) + String.valueOf(cdDuration) + getString(R.string.second);
            }

        } else if (phase == 2) {
            indicator = getString(R.string.tspct)
                    + String.format("%02d:%02d:%02d", intervalMs / (60 * 60 * 1000), intervalMs % (60 * 60 * 1000) / (60 * 1000), intervalMs % (60 * 1000) / 1000)
                    + "  " + getString(R.string.kait) + kaish + "  " + getString(R.string.tspccdt)
                    + String.valueOf(leadMs / 1000) + getString(R.string.second);
         }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent noticeIntent = new Intent(getApplicationContext(), FourFpsStopwatchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, noticeIntent, 0);
        String NOTIFICATION_CHANNEL_ID = "channel_1";
        // From API 26 a notification needs its channel to exist; creating an existing channel
        // again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,getString(R.string.SpeechM),
                    NotificationManager.IMPORTANCE_LOW);
            lightColor = Color.BLUE;
            channel.enableLights(true);
            channel.setLightColor(lightColor);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "channel_1")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.stopwatch))
                .setTicker(getString(R.string.sttsM1))
                .setContentTitle(getString(R.string.sttsM2))
                .setContentText(indicator)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .build();
        // Id 2 is the one updateNotification replaces or cancels later.
        startForeground(2, notification);

        // The tick runs on its own looper thread, so speech and timing checks stay off the main
        // thread. One thread serves every run until onDestroy quits it.
        if (workHandler == null) {
            HandlerThread handlerThread = new HandlerThread("other");
            handlerThread.start();
            workHandler = new Handler(handlerThread.getLooper());
        }
        // Removing first keeps a second start from leaving two tick chains running.
        workHandler.removeCallbacks(tickTask);
        workHandler.postDelayed(tickTask,100);
	}

    /**
     * Polls every 100 ms until the engine stops speaking, then releases it when no client is bound
     * and stops the service.
     */
    Runnable shutdownTask = new Runnable() {
        @Override
        public void run() {
            if(tts.isSpeaking() && ttsShutdownPending) {
                workHandler.postDelayed(shutdownTask,100);
            } else {
                workHandler.removeCallbacks(this);

                if (tts != null && !bound) {
                    tts.shutdown();
                    tts = null;
                }
                ttsShutdownPending = false;
                stopSelf();
                return;
            }
        }
    };

    /**
     * True when the stored interval is 0, meaning no interval announcements.
     */
    boolean noInterval;
    /**
     * One tick: it speaks whatever falls due at the current stopwatch time, handles end states,
     * and schedules the next tick. It runs on the workHandler thread, and all phase and boundary
     * state is updated here.
     */
    Runnable tickTask = new Runnable() {
		
		@Override
		public void run() {
			 now = SystemClock.elapsedRealtime();
             stopwatchTime = now+clockOffset;
             if (phase == 1) {
                 remainingMs = (stopwatchTime - startTime) *-1;
                 //残り時間が次のカウント値の1秒以内に入ったら発声
                 if (remainingMs - countdownLeft*1000 < 0 && remainingMs - countdownLeft*1000 >= -1000) {
                 	mSoundPool.play(toneId, 1.0f, 1.0f, 0, 0, 1.0f);
                     if(countdownLeft != 0) {
                    	 // A count is dropped while a message or announcement is still playing,
                    	 // but the tone still sounds.
                    	 if(!utteranceActive){
                             if(tts.isSpeaking()) tts.stop();
                             speak(String.valueOf(countdownLeft), "0", 1);
                         }
                     } else {
                          // The zero call always interrupts current speech.
                          if(tts.isSpeaking()) tts.stop();
                          if(frzbskey.isEmpty()) {
                        	  speak("0", "0", 1);
                        	  } else {
                        		  utteranceActive = true;
                                  speak(frzbskey, "2", 1);
                    	  }
                      }
                     countdownLeft--;
                     // After 0 is spoken, the run moves on according to the interval settings, and
                     // the dispatch below acts on the new phase within the same tick.
                     if(countdownLeft==-1) {
                     	if(tspch == 0){
                         phase = 2;
                         updateNotification(0);
                         //インターバル設定なしの場合 phase = 5
                         if(noInterval) {
                             phase = 5;
                         //設定回数を超えている場合 phase = 4
                         } else if (nextBoundary == 0) {
                        	phase = 4; }
                     	} else {
                     		phase = 3;
                     	}
                     }
                }
           } else if (phase == 2) {
           		// Boundary hit: within the first second at or after nextBoundary.
           		if(stopwatchTime - nextBoundary < 1000 && stopwatchTime - nextBoundary >= 0) {
           			// Set before speaking so the next pre-count waits until the announcement ends.
           			utteranceActive = true;
                	mSoundPool.play(toneId, 1.0f, 1.0f, 0, 0, 1.0f);
            		if(tts.isSpeaking()) tts.stop();
           			/*定周期設定のときは周期内の時間を発声--------------------------------------------*/
           			if(periodicFlag == 1) {
           				if(direction == 0) {
           					if(stopwatchTime / 1000 % (period / 1000)  == 0) {
           						speak(frzcskey + formatTime(period) + frzdskey, "2", 1);
           					} else {
           						speak(frzcskey + formatTime(stopwatchTime % period) + frzdskey, "2", 1);
           					}
           				} else {
           					if(stopwatchTime / 1000 % (period / 1000)  == 0) {
           						speak(frzcskey + formatTime(0) + frzdskey, "2", 1);
           					} else {
           						speak(frzcskey + formatTime(period - (stopwatchTime % period)) + frzdskey, "2", 1);
           					}
           				}
           			} else {
           				// Counting down speaks period minus elapsed, the time left.
           				if(direction == 0) {
           					speak(frzcskey + formatTime(stopwatchTime) + frzdskey, "2", 1);
           				} else {
           					speak(frzcskey + formatTime(period - stopwatchTime) + frzdskey, "2", 1);
           				}
           			}
                    // The last allowed boundary sets nextBoundary to 0, so the run ends below. In
                    // periodic mode with period below the total span, the boundary keeps advancing
                    // and there is no limit.
                    if (nextBoundary >= intervalMs * kais && kais != 301 && !(periodicFlag == 1 && period < intervalMs * kais)) {
                        nextBoundary = 0;//設定回数を超えたら0にして終了させる
                    } else {
                        nextBoundary += intervalMs;
                    }

                    // The pre-count is restored for the next interval, since the count below has
                    // lowered it to 0.
                    if (leadMs >= intervalMs) {
                        remainderSecond = intervalMs / 1000 - 1;
                    } else {
                        remainderSecond = leadMs / 1000;
                    }
                } else if(stopwatchTime - (nextBoundary - remainderSecond * 1000) < 1000 && stopwatchTime - (nextBoundary - remainderSecond * 1000) >= 0 && remainderSecond > 0) {
              		mSoundPool.play(toneId, 1.0f, 1.0f, 0, 0, 1.0f);
                    if(!utteranceActive){
                         if(tts.isSpeaking()) tts.stop();
                         speak(String.valueOf(remainderSecond), "1", 1);
                    }
                	// Recomputes the count from the actual time left less 1 ms, so the next window
                	// is one second later, also from a window's first ms. Example: 4.8 s or 5 s left gives 4.
                	if (remainderSecond != (nextBoundary -stopwatchTime - 1)/1000) {
                        remainderSecond = (nextBoundary -stopwatchTime - 1)/1000;
                	}
                }
           		// At each period start, boundaries are realigned to the whole second plus one
           		// interval, and the pre-count is restored. This repeats on every tick within that
           		// second.
           		if(periodicFlag == 1 && stopwatchTime / 1000 % (period / 1000)  == 0) {
                    nextBoundary = stopwatchTime / 1000 * 1000 + intervalMs;
                    if (leadMs >= intervalMs) {
                        remainderSecond = intervalMs / 1000 - 1;
                    } else {
                        remainderSecond = leadMs / 1000;
                    }
           		}
           }
           // In phase 2, nextBoundary 0 means the limit has been reached (notification mode 2). A
           // lead shorter than interval minus period, or an interval of -1, stops the run with its
           // own toast.
           if(phase == 2) {
           		if(nextBoundary == 0) {
           			updateNotification(2);
           			stopTimer();
           		} else {
           			if(periodicFlag == 1 && intervalMs-leadMs > period) {
                       	updateNotification(1);
                        stopTimer();
                        Toast.makeText(getApplicationContext(), getString(R.string.SpcToast), Toast.LENGTH_LONG).show();
                   }
                    if(intervalMs == -1) {
                    	updateNotification(1);
                        stopTimer();
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.kankaku0), Toast.LENGTH_LONG).show();
                    }
           		}
           } else if(phase == 3) {
           		updateNotification(1);
             	stopTimer();

           } else if(phase == 4) {
               	updateNotification(3);
             	stopTimer();
           } else if(phase == 5) {
              	updateNotification(4);
             	stopTimer();
           }
           // Sleeps until 200 ms before the next pre-count window when that is more than 500 ms
           // away, otherwise polls every 50 ms. stopTimer sets phase to 0, so a stopped run posts
           // nothing. Example: boundary 60000, pre-count 5 and time 40000 give a 14800 ms delay.
           if(phase == 2 && (nextBoundary - remainderSecond*1000 - stopwatchTime > 500)) {
               workHandler.postDelayed(tickTask, nextBoundary - remainderSecond*1000 - stopwatchTime - 200 );
           } else if(phase != 0) {
        	   workHandler.postDelayed(tickTask, 50 );
           }
		}
	};

    /**
     * queueMode 1 flushes queued speech and 2 appends to it. Below API 21 the utterance id has to go
     * through the params map.
     */
    private void speak(String text, String utteranceId, int queueMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (queueMode == 1) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else if (queueMode == 2) {
                tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
            }
        } else {
        	// The same map is reused, so only the id entry is overwritten on each call.
        	hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        	if(queueMode == 1) {
            	tts.speak(text, TextToSpeech.QUEUE_FLUSH, hash);
            } else if(queueMode == 2) {
            	tts.speak(text, TextToSpeech.QUEUE_ADD, hash);
            }
        }
    }

    /**
     * Ends the run: it drops foreground and the wake lock, stops ticking, releases the engine
     * unless a client is bound, and stops the service. When speech is still playing, it hands the
     * release to shutdownTask instead.
     */
    final void stopTimer() {
        stopForeground(true);
    	running = false;
        utteranceActive = false;
        // A bound client keeps the service alive past stopSelf, so the run lets go of the lock here.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    	if(phase != 0) {
    		phase = 0;
            }
    	if(tickTask != null && handlerReady) {
    		workHandler.removeCallbacks(tickTask);
    	}
        // While unbound speech is playing, stopSelf is left to shutdownTask, so the utterance
        // finishes before onDestroy.
        if(tts != null && !bound) {
            if(tts.isSpeaking()) {
                ttsShutdownPending = true;
                workHandler.postDelayed(shutdownTask,100);
                return;
            }
            tts.shutdown();
            tts = null;
        } else if(tts != null && tts.isSpeaking()) {
        	ttsShutdownPending = true;
        	workHandler.postDelayed(shutdownTask,100);
        }
        stopSelf();
    }

    /**
     * mode: 0 refreshes the text for interval speech, 1 cancels silently, and 2, 3 and 4 cancel after
     * showing the matching toast.
     */
    final void updateNotification(int mode) {
        String mainText;
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Intent noticeIntent = new Intent(getApplicationContext(), FourFpsStopwatchActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, noticeIntent, 0);
    	// Mode 0 rebuilds the notification without the countdown part, once the countdown has
    	// finished, and reposts it through startForeground under the same id.
    	if(mode == 0){
    		mainText = getString(R.string.tspct)
				+ String.format("%02d:%02d:%02d", intervalMs/(60 * 60 * 1000), intervalMs % (60 * 60 * 1000)/(60 * 1000), intervalMs % (60 * 1000)/1000)
				+ "  " + getString(R.string.kait) + kaish + "  " + getString(R.string.tspccdt) + String.valueOf(leadMs / 1000) + getString(R.string.second);
    		String NOTIFICATION_CHANNEL_ID="channel_1";
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        	NotificationChannel channel=new NotificationChannel(
	        	        NOTIFICATION_CHANNEL_ID, getString(R.string.SpeechM),
	        	        NotificationManager.IMPORTANCE_LOW);
	        	channel.enableLights(true);
	        	channel.setLightColor(lightColor);
	        	channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	        	manager.createNotificationChannel(channel);
	    	}
	        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "channel_1")
                    .setSmallIcon(android.R.drawable.sym_action_chat)
	        	    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.stopwatch))
	        	    .setTicker(getString(R.string.sttsM1))
	        	    .setContentTitle(getString(R.string.sttsM2))
	        	    .setContentText(mainText)
	        	    .setContentIntent(pendingIntent)
	        	    .setAutoCancel(false)
	        	    .setChannelId(NOTIFICATION_CHANNEL_ID)
	        	    .build();
	        startForeground(2, notification);
    	} else if(mode == 1) {
   			// Cancel errors are ignored so that stopping the run always continues.
   			try {
   				manager.cancel(2);
   			} catch (Exception e) { }
    	} else if(mode == 2) {
        	Toast.makeText(getApplicationContext(), getString(R.string.sttsM3), Toast.LENGTH_LONG).show();
			try {
				manager.cancel(2);
			} catch (Exception e) { }
    	} else if(mode == 3) {
	    	Toast.makeText(getApplicationContext(), getString(R.string.sttsM4), Toast.LENGTH_LONG).show();
			try {
				manager.cancel(2);
			} catch (Exception e) { }
    	} else if(mode == 4) {
	    	Toast.makeText(getApplicationContext(), getString(R.string.sttsM5), Toast.LENGTH_LONG).show();
			try {
				manager.cancel(2);
			} catch (Exception e) { }
    	}
    }

    @Override
    public void onDestroy() {
        running = false;
        if(phase != 0) {
            phase = 0;
        }
        if(tickTask != null && handlerReady && workHandler != null) {
            workHandler.removeCallbacks(tickTask);
            tickTask = null;
        }
        // While shutdownTask is pending, the engine is left for it to release after speech ends.
        if (tts != null && !ttsShutdownPending) {
            if (tts.isSpeaking()) tts.stop();
            tts.shutdown();
            tts = null;
        }
        // The worker thread ends with the service, unless shutdownTask still has to run on it.
        if (workHandler != null && !ttsShutdownPending) {
            workHandler.getLooper().quitSafely();
            workHandler = null;
        }
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) { }
        if(mSoundPool != null) {
            try {
                mSoundPool.release();
            } catch (Exception e) { }
        }
        super.onDestroy();
    }

    /**
     * The argument is in milliseconds. It returns hours, minutes and seconds followed by the unit
     * words, leaving out zero parts, or "0" plus the seconds word for zero. It uses the shared
     * buffer, so it is meant for one thread, the tick thread.
     */
    private String formatTime(long second) {
        sb.setLength(0);
        BigDecimal d = new BigDecimal(second/1000.0); // 秒単位に丸める
        long dao;
        String result;
        // Counting up truncates and counting down rounds up, so a countdown never says less than
        // what remains. Example: 1500 ms gives 1 up and 2 down; -1500 ms down gives -1, spoken as
        // 1.
        if (direction == 0) {
        	dao = d.setScale(0, BigDecimal.ROUND_DOWN).longValue();
        } else {
        	dao = d.setScale(0, BigDecimal.ROUND_CEILING).longValue();
        	if(dao < 0) {
        		dao = dao * -1;
        	}
        }
        // Example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, spoken as "1" txtH
        // "2" txtM "5" txtS. 3605 s gives "1" txtH "5" txtS.
        if ((dao / 3600) == 0) {
            if (((dao % 3600) / 60) == 0) {
                if (dao % 60 == 0) {
                    result = "0" + txtS;
                } else {
                    sb.append(String.valueOf(dao % 60));
                    sb.append(txtS);
                    result = sb.toString();
                }
            } else {
                if (dao % 60 == 0) {
                    sb.append(String.valueOf((dao % 3600) / 60));
                    sb.append(txtM);
                    result = sb.toString();
                } else {
                    sb.append(String.valueOf((dao % 3600) / 60));
                    sb.append(txtM);
                    sb.append(String.valueOf(dao % 60));
                    sb.append(txtS);
                    result = sb.toString();
                }
            }
        } else {
            if (((dao % 3600) / 60) == 0) {
                if (dao % 60 == 0) {
                    sb.append(String.valueOf(dao / 3600));
                    sb.append(txtH);
                    result = sb.toString();
                } else {
                    sb.append(String.valueOf(dao / 3600));
                    sb.append(txtH);
                    sb.append(String.valueOf(dao % 60));
                    sb.append(txtS);
                    result = sb.toString();
                }
            } else {
                if (dao % 60 == 0) {
                    sb.append(String.valueOf(dao / 3600));
                    sb.append(txtH);
                    sb.append(String.valueOf((dao % 3600) / 60));
                    sb.append(txtM);
                    result = sb.toString();
                } else {
                    sb.append(String.valueOf(dao / 3600));
                    sb.append(txtH);
                    sb.append(String.valueOf((dao % 3600) / 60));
                    sb.append(txtM);
                    sb.append(String.valueOf(dao % 60));
                    sb.append(txtS);
                    result = sb.toString();
                }
            }
        }
        return result;
    }
}
