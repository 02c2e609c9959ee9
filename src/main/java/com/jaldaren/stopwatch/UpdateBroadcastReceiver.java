package com.jaldaren.stopwatch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//Receive Boot and Update Broadcast
public class UpdateBroadcastReceiver extends BroadcastReceiver {
	PreferenceData prefs;
	/**
	 * All branches use fresh preferences from this context. More than one branch can run for a
	 * single action, for example the reschedule in both the boot and the time-change paths.
	 */
	@Override
	 public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
	  String packageName = intent.getDataString();
	  prefs = new PreferenceData(context);
	  // when device shutdown
	  if (Intent.ACTION_SHUTDOWN.equals(action)) {
		  // Flag2 = 0 marks a clean shutdown. The boot branch only restores state when it sees 0.
		  prefs.setFlag2(0);
		  }
	  //When Boot completed
	  if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
		  if(this.prefs.getFlag2()==0){
			  migrateLegacyTimer();
				//resume audio
			 if(shouldStartSpeech()){
				 Intent speechIntent = new Intent(context, SpeechService.class);
				 // From API 26 a background receiver may only start the service as a foreground
				 // service.
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					 context.startForegroundService(speechIntent);
				 }else{
					 context.startService(speechIntent);
				 }

			}
			//Restart Timer alarm
			if(needsAlarmReschedule()){
				scheduleAlarmAndNotification(context);
				}
		 	}
	 	 }
	//When updated
	  //Android < Honeycomb MR1
	  if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB_MR1){
	  if(Intent.ACTION_PACKAGE_REPLACED.equals(action) && packageName.equals("package:" + context.getPackageName())){
		  migrateLegacyTimer();
			//resume audio
		  if(shouldStartSpeech()){
				 
				 Intent speechIntent = new Intent(context, SpeechService.class);
				 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					 context.startForegroundService(speechIntent);
				 }else{
					 context.startService(speechIntent);
				 }

			}
		  //Restart Timer alarm
		  if(needsAlarmReschedule()){
				scheduleAlarmAndNotification(context);
			}
	    }
	  }
	  //Android >= Honeycomb MR1
	  else{
	  if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)){
		  
		  migrateLegacyTimer();
		  //resume audio
		  if(shouldStartSpeech()){
			 
			 Intent speechIntent = new Intent(context, SpeechService.class);
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				 context.startForegroundService(speechIntent);
			 }else{
				 context.startService(speechIntent);
			 }

		  }
		  //Restart Timer alarm
		  if(needsAlarmReschedule()){
				scheduleAlarmAndNotification(context);  
			}
	    }
	  }
	  //when Date or Time updated
	  if(action.equals(Intent.ACTION_TIME_CHANGED)||action.equals(Intent.ACTION_DATE_CHANGED)){
		  if(this.prefs.getFlag2()!=0){
				long Last_Save=0;
				
					// Converts the elapsedRealtime-based last time to wall-clock. Example: wall
					// 1,000,000, elapsed 10,000, lastTime 4,000 gives 994,000.
					Last_Save = System.currentTimeMillis()-(SystemClock.elapsedRealtime()-this.prefs.getLastTime());
					this.prefs.sharedPreferences.edit().putLong("c_n", Last_Save).commit();
				
			  
		  }
		  
		  //Restart Timer alarm
		  if(needsAlarmReschedule()){
				scheduleAlarmAndNotification(context);
				
				
			}
	  }
	  
	  
	  
	  
}
	/**
	 * Rebases lastTime onto the elapsedRealtime clock, which restarts near zero at boot. The first
	 * branch runs once per install, because it sets Flag1. Otherwise the value is rebuilt from the
	 * wall-clock lastWallTime. Example: wall 1,000,000, lastWallTime 990,000, elapsed 5,000 gives
	 * -5,000; a negative value is allowed.
	 */
	private void migrateLegacyTimer() {
		if(this.prefs.sharedPreferences.getInt("verkey", 0)<76&&this.prefs.sharedPreferences.getInt("Flag1", 0)==0&&this.prefs.getRunningFlag()==1){
			  this.prefs.setLastTime(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastTime()));
			  this.prefs.sharedPreferences.edit().putInt("Flag1", 1).commit();
		  }else{
			  this.prefs.setLastTime(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime()));
			  this.prefs.setFlag2(1);
		  }
	}
	/**
	 * Only called after needsAlarmReschedule returned true, which requires getTimerTarget() > 0, so
	 * the modulo below never divides by zero.
	 */
	private void scheduleAlarmAndNotification(final Context context) {
		//Setting AlarmManager
		Intent alarmintent=new Intent(context,AlarmReceiver.class);
		// Request code 0 with flags 0 reuses one PendingIntent, so each call replaces the previous
		// alarm instead of adding one.
		PendingIntent pending=PendingIntent.getBroadcast(context, 0,alarmintent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		//alarm time at SystemClock.elapsedRealtime
		long Last_Time = this.prefs.getLastTime();
		long target=this.prefs.getTimerTarget();
		long recordTime = this.prefs.getRecordTime();
		long now = SystemClock.elapsedRealtime();
		long Elapsed_Time = recordTime+(now-Last_Time);
		// A negative now-Last_Time means the start is still in the future. The delay then also
		// covers the wait before the start.
		if (now-Last_Time < 0) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				// setAlarmClock takes a wall-clock trigger time, while the branches below use the
				// elapsedRealtime base.
				am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+(target-Elapsed_Time), pending), pending);
				}else{ 
			// From API 19, set() may be deferred, so setExact keeps the timer on time.
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT)am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (target-Elapsed_Time)+now,pending );
			else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (target-Elapsed_Time)+now, pending);
			}}else{
				//if Once or more
				if(this.prefs.getTimerRepeat()==1&&Elapsed_Time>target){
					// In repeat mode, wraps past the target. Example: target 60,000, elapsed
					// 150,000 gives 30,000, so the alarm fires in 30,000 ms.
					Elapsed_Time%=target;
				}
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
					am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+(target-Elapsed_Time), pending), pending);
					}else{ 
				if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT)am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, (target-Elapsed_Time)+now,pending );
				else am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (target-Elapsed_Time)+now, pending);
				}
				}

		notifyTimer(context, target, target-Elapsed_Time);
	}
	/**
	 * Posts the ongoing Timer notification for the target, whose alarm rings in delay ms.
	 * The activity calls it too whenever it sets the alarm.
	 */
	static void notifyTimer(final Context context, long target, long delay) {
		//Setting Notification
		NotificationManager manager;
		Notification notification;
		//ID
		int ID_NOTIFY_1;
		// A fixed id makes each reschedule replace the earlier notification.
		ID_NOTIFY_1=1;
		//Manager
		manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		//Open activity when tap notification
		PendingIntent pendingIntent =
		        PendingIntent.getActivity(
		                context,
		                0,
		                new Intent(context,FourFpsStopwatchActivity.class),
		                0);
		//Building Notification
		Bitmap largeicon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stopwatch);
			
				// Day of month, a literal character, then the time.
				DateFormat date = new SimpleDateFormat("dd日HH:mm:ss");
				Date Alarm_time = new Date(System.currentTimeMillis()+delay);
			
			String NOTIFICATION_CHANNEL_ID="channel_0";
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
				String channelDescription=context.getString(R.string.Timer);
				// Creating an existing channel id again does not duplicate it, so this is safe on
				// every call.
				NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelDescription, NotificationManager.IMPORTANCE_LOW);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				manager.createNotificationChannel(mChannel);
			}
				
				notification = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ara2)
				.setLargeIcon(largeicon)
				.setTicker(context.getString(R.string.Timer))
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.Timer)+" "+String.format("%02d:%02d:%02d", target/3600000,(target%3600000)/ 60000,(target%60000)/1000))
				.setContentText(context.getString(R.string.status3)+date.format(Alarm_time))
				.setContentIntent(pendingIntent)
				.setAutoCancel(false)
				.setOngoing(true)
				.setChannelId(NOTIFICATION_CHANNEL_ID)
				.build();
			//regist
		manager.notify(ID_NOTIFY_1, notification);
	}
	/**
	 * True while a target (> 0) is set, the timer is running, and the target is
	 * unreached or repeat mode is on. Side effect: it may rewrite lastTime from lastWallTime.
	 */
	private boolean needsAlarmReschedule() {
		long running = this.prefs.getRunningFlag();
		long target = this.prefs.getTimerTarget();
		long Last_Time = this.prefs.getLastTime(); 
		long recordTime = this.prefs.getRecordTime();
		
		if(target>0&&running==1){
			if(SystemClock.elapsedRealtime()-Last_Time<0){
				long sinceStart;
				if(this.prefs.getShowCd()==0){
					// This simplifies to wall now minus lastWallTime. When showCd is 0 it may be
					// negative by up to getCdCount() seconds; beyond that, the start is out of
					// range.
					sinceStart = SystemClock.elapsedRealtime()-(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime()));
				if(sinceStart<this.prefs.getCdCount()*-1000){
					return false;
					}else{
						Last_Time = SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime());
						this.prefs.setLastTime(Last_Time);
					}
				}else{
					sinceStart = SystemClock.elapsedRealtime()-(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime()));
					if(sinceStart<0){
						return false;
						}else{
							Last_Time = SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime());
							this.prefs.setLastTime(Last_Time);
						}
					}

				
				
				

			}
			if (target > (SystemClock.elapsedRealtime()-Last_Time+recordTime)||this.prefs.getTimerRepeat()==1) {	
							return true;
							}
				
		}
		return false;
	}
	
	
	/**
	 * Same rebasing as needsAlarmReschedule, and it writes lastTime first, because onReceive calls
	 * it before the alarm check.
	 */
	private boolean shouldStartSpeech() {
		long running = this.prefs.getRunningFlag();
		long intervalSpeech = this.prefs.getIntervalSpeech();
		long interval = this.prefs.getIntervalMillis();
		long repeatCount = this.prefs.getKaisuuCount();
		long Last_Time = this.prefs.getLastTime(); 
		long recordTime = this.prefs.getRecordTime();
		if(running==1){
			if(SystemClock.elapsedRealtime()-Last_Time<0){
					long	sinceStart;
	
					if(this.prefs.getShowCd()==0){
										sinceStart = SystemClock.elapsedRealtime()-(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime()));
											if(sinceStart<this.prefs.getCdCount()*-1000){
												return false;
												}else{
														Last_Time = SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime());
														this.prefs.setLastTime(Last_Time);
													}
										}else{
											sinceStart = SystemClock.elapsedRealtime()-(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime()));
											if(sinceStart<0){
												return false;
												}else{
														Last_Time = SystemClock.elapsedRealtime()-(System.currentTimeMillis()-this.prefs.getLastWallTime());
														this.prefs.setLastTime(Last_Time);
													}
										}
					
			
					}	
			
			// still counting down before the start, or interval speech is due
			if( (SystemClock.elapsedRealtime()-Last_Time<0) || (running == 1) && (intervalSpeech == 0) && (interval != 0) &&((interval * repeatCount > (SystemClock.elapsedRealtime()-Last_Time)+recordTime) || repeatCount==301) ){
							
					return true;
						}
					
			
			}
			return false;
		
	}
}
