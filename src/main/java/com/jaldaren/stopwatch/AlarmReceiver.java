/*
 * Handles the alarm broadcast: it holds a wake lock for 20 s, rebuilds the stopwatch's current
 * time from preferences and, if the target is at most 2 s away, brings FourFpsStopwatchActivity up
 * with an arm extra. The lock is kept in the static ScreenLockManager.wakeLock.
 */
package com.jaldaren.stopwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/** アラーム放送を受け取るレシーバクラス */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ScreenLockManager screenLockManager = new ScreenLockManager(context);
		// Below API 17 it takes a dim-screen lock that turns the screen on; from API 17 it takes a
		// partial lock that only keeps the CPU running.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
	        PowerManager pm = (PowerManager) screenLockManager.context.getSystemService(Context.POWER_SERVICE);
	        ScreenLockManager.wakeLock = pm
	                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
	                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
	                        | PowerManager.ON_AFTER_RELEASE,
	                        "Stopwatch and Timer");
	        // The timeout releases the lock by itself after 20000 ms.
	        ScreenLockManager.wakeLock.acquire(20 * 1000);
				
		}else{//アンドロイド4.2からの書き方
	        PowerManager pm = (PowerManager) screenLockManager.context.getSystemService(Context.POWER_SERVICE);
	        ScreenLockManager.wakeLock = pm
	                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
	                        "Stopwatch and Timer");
	        ScreenLockManager.wakeLock.acquire(20 * 1000);

		}
		 
		PreferenceData pref = new PreferenceData(context);
		 
		long alarmTime = pref.getTimerTarget();				// アラーム発射予定時刻の取得
	 
		long currentTime = SystemClock.elapsedRealtime() - pref.getLastTime();     // 記録時点からの経過時間
	 
		long recordTime = pref.getRecordTime();				// 記録時点のストップウォッチ計測時間を取得
	
	 
		// Example: last record at elapsed time 100000 ms, now 160000 ms, recorded 30000 ms gives
		// 90000 ms; a target of 91500 ms fires because 91500 ≤ 92000.
		currentTime += recordTime;							// 現在の計測時間を計算
		if(alarmTime <= currentTime + 2000){				// 予定時刻まで2秒以内ならアラーム発射
			
			// 画面を強制的にアクティブにするためにIntentを作成し、画面生成
			Intent i = new Intent(context, FourFpsStopwatchActivity.class);
			i.putExtra("arm", "ara-mu");
			// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
			// SINGLE_TOP reuses a running instance.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
			           | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
	         
		}
	        
	        }
	        
	    }
