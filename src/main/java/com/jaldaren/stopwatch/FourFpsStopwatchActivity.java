/*
 * Runs the stopwatch screen without holding its time in memory: the running flag "startkey", the
 * record "r" and its base "n" sit in the shared preferences, and every tick recomputes the shown
 * time from elapsedRealtime. Start, stop and reset rewrite those keys first, then schedule or
 * cancel the AlarmManager alarm for the timer target and start or stop SpeechService, and a
 * main-looper tick redraws the time four times a second while running. Laps live only in lapList
 * and its adapter. Dialogs and SpeechService reach back through static fields and by clicking
 * kansetu after setting kansetuh. A Messenger bound to SpeechService carries lap times and phrases
 * to it.
 */
package com.jaldaren.stopwatch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/** The stopwatch screen and the program's start. */
public class FourFpsStopwatchActivity extends Activity implements AccountRegistDialog2.DialogListener {
	// Shared with the dialogs and SpeechService.
	static int Enginesyokika = 0;
	static int allkoukoku = 0;
	/**
	 * While true, the start, lap and reset clicks and every menuN method return without acting.
	 */
	static boolean UIsafe = false;
	/**
	 * Read by kansetu's click listener at click time, so it must be set before performClick on
	 * kansetu.
	 */
	static int kansetuh = 0;
	static Button kansetu;
	static boolean menu10Flag = false;
	static boolean menu10Click = false;
	static boolean Dialog6Flag = false;
	/**
	 * Sent to the bound service as the payload of message 1 when kansetuh is 9.
	 */
	static String frztest = "";
	/**
	 * The most recently created activity; toukadoset is static and draws through it, returning
	 * early while it is null.
	 */
	private static FourFpsStopwatchActivity current;

	static final int PICK_IMAGE = 1;

	/**
	 * Backs lapAdapter directly, so every change here must be followed by notifyDataSetChanged to
	 * reach the list.
	 */
	ArrayList<raptimelist> lapList = new ArrayList<raptimelist>();
	/**
	 * Both are written by LapClickListener just before showDialog reads them.
	 */
	raptimelist selectedLap;
	int selectedIndex;
	/**
	 * Loaded from preferences by countStart; the store listeners increment them and write them
	 * back.
	 */
	int rateCount, startCount, storeFlag;
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	PreferenceData data;
	FormatTime formatter;
	TextView timeView;
	ImageView backView;
	Button startButton;
	ArrayAdapter<raptimelist> lapAdapter;
	/**
	 * Number of digits passed to the formatter; set by toukadoset from "digitkey".
	 */
	int samplescale;
	/**
	 * Posts to the main looper, so tick can touch the views even when it is reposted.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable tick = this::tick;
	/**
	 * Non-null only between onServiceConnected and unbind or disconnect, so every send is guarded
	 * by a null check.
	 */
	Messenger messenger;
	/**
	 * Remembers that menu4 asked for the engine dialog while the service was still binding;
	 * kansetuh code 8 consumes it.
	 */
	boolean menu4Click;
	/**
	 * Created on the first ring and reused after that; released in onDestroy.
	 */
	SoundPool alarmSound;
	private final SpeechConnection connection = new SpeechConnection();

	/** One lap: its number, its own time and the total, both in stopwatch ms. */
	class raptimelist {
		int number;
		long lap;
		long total;

		raptimelist(int number, long lap, long total) {
			this.number = number;
			this.lap = lap;
			this.total = total;
		}

		@Override
		public String toString() {
			// The ArrayAdapter renders each row with this text, and showDialog uses it as the
			// dialog message.
			return number + ".  " + show(lap) + "   " + show(total);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must come before toukadoset below, which returns without acting while current is null.
		current = this;
		data = new PreferenceData(this);
		pref = data.prefs;
		formatter = new FormatTime(this);
		try {
			// Records the installed version code under "verkey"; a lookup failure is ignored and
			// the key is left unchanged.
			pref.edit().putInt("verkey", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode).commit();
		} catch (Exception e) {
		}
		timeView = (TextView) findViewById(R.id.time);
		backView = (ImageView) findViewById(R.id.backpic);
		startButton = (Button) findViewById(R.id.startstop);
		startButton.setOnClickListener(v -> { if (!UIsafe) startStop(); });
		findViewById(R.id.lap).setOnClickListener(v -> { if (!UIsafe) lap(); });
		findViewById(R.id.reset).setOnClickListener(v -> { if (!UIsafe) reset(); });
		findViewById(R.id.menu1).setOnClickListener(new Menu1Listener(this));
		findViewById(R.id.menu2).setOnClickListener(new Menu2Listener(this));
		findViewById(R.id.menu3).setOnClickListener(new Menu3Listener(this));
		findViewById(R.id.menu10).setOnClickListener(new Menu10Listener(this));
		findViewById(R.id.menu4).setOnClickListener(new Menu4Listener(this));
		findViewById(R.id.menu5).setOnClickListener(new Menu5Listener(this));
		findViewById(R.id.menu7).setOnClickListener(new Menu7Listener(this));
		findViewById(R.id.menu6).setOnClickListener(new Menu6Listener(this));
		kansetu = (Button) findViewById(R.id.kansetu);
		kansetu.setOnClickListener(v -> onKansetu(kansetuh));
		ListView laps = (ListView) findViewById(R.id.laps);
		lapAdapter = new ArrayAdapter<raptimelist>(this, android.R.layout.simple_list_item_1, lapList);
		laps.setAdapter(lapAdapter);
		laps.setOnItemClickListener(new LapClickListener(this));

		// The URI that onActivityResult stored is reopened on every create, so the picture
		// survives restarts.
		String picture = pref.getString("backpic", null);
		if (picture != null) {
			setBackPicture(Uri.parse(picture));
		}
		toukadoset(pref.getInt("touka", 100), data.getDigitCount(), data.getTextRed(), data.getTextGreen(), data.getTextBlue());
		// The run state comes from preferences, so a stopwatch started in an earlier process keeps
		// counting, and only the tick loop has to be restarted.
		if (data.getRunningFlag() == 1) {
			startButton.setText("Stop");
			handler.post(tick);
		}
		// Runs on every create, recreation included, so each one counts as a start.
		countStart();
		// With "bspchkey" 0 (lap speech on), binding now gives lap() a messenger before the first
		// lap is taken.
		if (pref.getInt("bspchkey", 1) == 0) {
			bindSpeech();
		}
		// A null savedInstanceState keeps a recreated activity from ringing again for the same
		// alarm intent.
		if (savedInstanceState == null && getIntent().getStringExtra("arm") != null) {
			ring();
		}
	}

	/** AlarmReceiver brings the running activity forward with the extra "arm". */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents that carry the "arm" extra ring; any other new intent is ignored here.
		if (intent.getStringExtra("arm") != null) {
			ring();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the self-reposting tick so the handler stops drawing into a destroyed activity.
		handler.removeCallbacks(tick);
		if (messenger != null) {
			// Unbinding only when messenger is set pairs each unbind with a connection that
			// actually completed.
			unbindService(connection);
			messenger = null;
		}
		if (alarmSound != null) {
			alarmSound.release();
		}
		super.onDestroy();
	}

	/** The stopwatch time in ms: negative while a countdown runs before the start. */
	long currentTime() {
		if (data.getRunningFlag() == 1) {
			// For example, record 5000 with base 100000 and now 103000 gives 8000. Right after a
			// start with a 3 s countdown, the base lies 3000 in the future, so the result is
			// -3000.
			return data.getRecordTime() + SystemClock.elapsedRealtime() - data.getLastTime();
		}
		return data.getRecordTime();
	}

	String show(long t) {
		// Passes the magnitude plus a sign flag of -1 for negative times, so a running countdown
		// shows a leading "-".
		return formatter.formatWithPrecision(Math.abs(t), t < 0 ? -1 : 0, samplescale, ".", "-");
	}

	void tick() {
		timeView.setText(show(currentTime()));
		// Clearing first means the direct calls from onCreate, startStop, reset and here never
		// leave two loops running.
		handler.removeCallbacks(tick);
		if (data.getRunningFlag() == 1) {
			// 250 ms gives four frames a second; once stopped, the loop ends after this final
			// redraw.
			handler.postDelayed(tick, 250);
		}
	}

	void startStop() {
		long now = SystemClock.elapsedRealtime();
		Intent speech = new Intent(this, SpeechService.class);
		if (data.getRunningFlag() == 1) {
			// Stopping freezes the current time into "r" and clears the flag; "n" is not read
			// again until the next start rewrites it.
			data.prefs.edit().putLong("r", currentTime()).putInt("startkey", 0).commit();
			if (messenger != null) {
				// Message 3 goes to the bound service before the started service is stopped.
				send(Message.obtain(null, 3));
			}
			stopService(speech);
			// Also clears notification 1, the timer notification that setAlarm shows.
			cancelAlarm();
			startButton.setText("Start");
		} else {
			long record = data.getRecordTime();
			long start = now;
			// The countdown applies only to a start from zero with "cdsonkey" 0. For example,
			// cdCount 3 puts the base 3000 ms ahead, so the display runs from -3 to 0.
			if (record == 0 && data.getShowCd() == 0) {
				start = now + data.getCdCount() * 1000L;
			}
			// "c_n" is the base moved onto the wall clock, because elapsedRealtime restarts after
			// a reboot. All keys are committed before scheduleAlarm, which reads them back through
			// data.
			data.prefs.edit().putLong("n", start).putLong("c_n", System.currentTimeMillis() + start - now)
					.putLong("r", record).putInt("startkey", 1).putInt("Flag2", 1).commit();
			scheduleAlarm();
			// The service is needed when interval speech is on with a nonzero interval, or when a
			// countdown is on.
			if ((data.getIntervalSpeech() == 0 && data.getIntervalMillis() != 0) || data.getShowCd() == 0) {
				// From Android O on, a background start must be a foreground-service start.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(speech);
				} else {
					startService(speech);
				}
			}
			startButton.setText("Stop");
		}
		// Redraws at once and, when now running, starts the 250 ms loop.
		tick();
	}

	void reset() {
		// Going through startStop stops the service and cancels the alarm before the record is
		// zeroed.
		if (data.getRunningFlag() == 1) {
			startStop();
		}
		// The base is set to now so that "n" stays current even while stopped.
		data.prefs.edit().putLong("r", 0).putLong("n", SystemClock.elapsedRealtime()).commit();
		lapList.clear();
		lapAdapter.notifyDataSetChanged();
		tick();
	}

	void lap() {
		long total = currentTime();
		// Each lap is measured from the previous lap's total, and the first from 0. Totals of
		// 12000 and then 20000 give a second lap of 8000.
		long last = lapList.isEmpty() ? 0 : lapList.get(lapList.size() - 1).total;
		// Numbering continues from the last row: after deleting lap 2 of 3 the next lap is 4, but
		// deleting lap 3 makes the next one 3 again.
		int number = lapList.isEmpty() ? 1 : lapList.get(lapList.size() - 1).number + 1;
		lapList.add(new raptimelist(number, total - last, total));
		lapAdapter.notifyDataSetChanged();
		if (pref.getInt("bspchkey", 1) == 0 && messenger != null) {
			// Message 2 carries whole seconds, since integer division drops the milliseconds: a
			// 1500 ms lap is sent as 1.
			send(Message.obtain(null, 2, formatter.formatDuration((total - last) / 1000)));
		}
	}

	/** Shows the lap selectedLap, at selectedIndex, and offers to delete it. */
	void showDialog() {
		new AlertDialog.Builder(this).setTitle("Lap " + selectedLap.number).setMessage(selectedLap.toString())
				.setPositiveButton("Delete", (dialog, which) -> {
					// Removes by the index captured at the click, so the list must not change
					// between the click and the press of Delete.
					lapList.remove(selectedIndex);
					lapAdapter.notifyDataSetChanged();
				}).setNegativeButton("Close", null).show();
	}

	/** Counts the start in "23" and asks for a rating every tenth start until one is given. */
	void countStart() {
		startCount = pref.getInt("23", 0);
		rateCount = pref.getInt("ratekazu", 0);
		storeFlag = data.getStoreFlag();
		// The count is stored before the check, so the prompt shows on the 10th, 20th and later
		// starts until a store visit makes rateCount nonzero.
		startCount++;
		editor = pref.edit();
		editor.putInt("23", startCount);
		editor.commit();
		if (startCount % 10 == 0 && rateCount == 0) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage("Do you like this app? Please rate it on the store.")
					.setPositiveButton("Rate", new StartPromptStoreListener(this))
					.setNegativeButton("Later", null).show();
		}
	}

	/** Acts on the code that a dialog or SpeechService set in kansetuh before clicking kansetu. */
	void onKansetu(int code) {
		switch (code) {
		// Opens the speech settings dialog; its confirm callback copies the dialog's fields into
		// preferences.
		case 5:
			new AccountRegistDialog5(this, this::saveSpeechSettings).show();
			break;
		case 6:
			showEngineDialog();
			break;
		// Clears both pending requests and Enginesyokika, so engineReady is false until the count
		// is raised again.
		case 7:
			menu10Click = false;
			menu4Click = false;
			Enginesyokika = 0;
			break;
		case 8:
			// Opens the engine dialog only if menu4 was the one waiting for it, and clears the
			// request first so it opens once.
			if (menu4Click) {
				menu4Click = false;
				showEngineDialog();
			}
			break;
		case 9:
			if (messenger != null) {
				send(Message.obtain(null, 1, frztest));
			}
			break;
		case 16:
			// Redraws the time once, without touching the tick loop.
			timeView.setText(show(currentTime()));
			break;
		}
	}

	void send(Message message) {
		try {
			// A RemoteException, raised for example when the service has gone, is dropped and the
			// message is lost.
			messenger.send(message);
		} catch (RemoteException e) {
		}
	}

	class SpeechConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the service's binder so that send() can reach the service.
			messenger = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			messenger = null;
		}
	}

	/** Binds SpeechService, whose onBind starts the engine when there is none. */
	void bindSpeech() {
		// Drops any existing connection first, so at most one binding is held at a time.
		if (messenger != null) {
			unbindService(connection);
			messenger = null;
		}
		bindService(new Intent(this, SpeechService.class), connection, Context.BIND_AUTO_CREATE);
	}

	static boolean engineReady() {
		// Needs both a created engine and a positive Enginesyokika; code 7 resets the count to 0.
		return SpeechService.tts != null && Enginesyokika > 0;
	}

	void saveSpeechSettings() {
		// Copies the dialog's static fields into the keys that PreferenceData and SpeechService
		// read. "tspccdhkey" is stored in ms, so a count of 5 is saved as 5000.
		pref.edit().putInt("cdsonkey", AccountRegistDialog5.cdsOnOffState)
				.putInt("tspchkey", AccountRegistDialog5.tspcOnOffState)
				.putInt("bspchkey", AccountRegistDialog5.bspcOnOffState)
				.putLong("kankakusetkey", AccountRegistDialog5.totalMillis)
				.putInt("cdscdhkey", AccountRegistDialog5.cdCount)
				.putInt("kaihkey", AccountRegistDialog5.kaisuuCount)
				.putInt("tspccdhkey", AccountRegistDialog5.tspcCount * 1000)
				.putString("frzbskey", AccountRegistDialog5.frzBKey)
				.putString("frzcskey", AccountRegistDialog5.frzCKey)
				.putString("frzdskey", AccountRegistDialog5.frzDKey)
				.putInt("d5syokaikey", 1).commit();
	}

	void showEngineDialog() {
		menu4Click = false;
		// The dialog gets bindSpeech as its callback, so the service can be bound again from
		// inside it.
		AccountRegistDialog6 dialog = new AccountRegistDialog6(this, this::bindSpeech);
		dialog.setOnDismissListener(d -> {
			// The check state is saved only when the dialog actually built its checkbox.
			if (dialog.checkBox != null) {
				pref.edit().putInt("d6key", AccountRegistDialog6.checkState).commit();
			}
		});
		dialog.show();
	}

	/** The AudioManager stream for a stored stream setting: 0 music, 1 alarm, 2 notification. */
	static int stype(int setting) {
		if (setting == 1) {
			return AudioManager.STREAM_ALARM;
		} else if (setting == 2) {
			return AudioManager.STREAM_NOTIFICATION;
		}
		// Any value other than 1 or 2, including an unset one, falls back to the music stream.
		return AudioManager.STREAM_MUSIC;
	}

	/** Applies the display settings: the picture at transparency %, the time in r,g,b with digits. */
	static void toukadoset(int transparency, int digits, int r, int g, int b) {
		if (current == null) {
			return;
		}
		// The transparency is a percentage turned into view alpha: 100 gives 1.0 (opaque) and 40
		// gives 0.4.
		current.backView.setAlpha(transparency / 100f);
		current.timeView.setTextColor(Color.rgb(r, g, b));
		current.samplescale = digits;
		// Redraws at once, so a digit or colour change shows even while the stopwatch is stopped.
		current.timeView.setText(current.show(current.currentTime()));
	}

	void setBackPicture(Uri uri) {
		try {
			// Any exception from opening the URI is swallowed and the current picture is left as
			// it was.
			backView.setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(uri)));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The URI is saved only for a successful pick that carries data; a cancelled picker
		// changes nothing.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && intent != null && intent.getData() != null) {
			pref.edit().putString("backpic", intent.getData().toString()).commit();
			setBackPicture(intent.getData());
		}
	}

	class DisplayListener implements AccountRegistDialog4.DialogListener {
		@Override
		public void onConfirm() {
			// The transparency is committed before the picker opens; choice 1 browses the media
			// store images and choice 2 accepts any image content.
			pref.edit().putInt("touka", AccountRegistDialog4.transparency).commit();
			if (AccountRegistDialog4.choice == 1) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			} else if (AccountRegistDialog4.choice == 2) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
			}
		}

		@Override
		public void onCancel() {
			// Reapplies the stored settings, so whatever the dialog changed on screen is undone.
			toukadoset(pref.getInt("touka", 100), data.getDigitCount(), data.getTextRed(), data.getTextGreen(), data.getTextBlue());
		}
	}

	class RatingListener implements AccountRegistDialogR.DialogListener {
		@Override
		public void onRated() {
			// Ratings of 4 or 5 offer the store page, and 1 to 3 show the report dialog. A rating
			// of 0, which menu5 sets before showing the dialog, shows nothing.
			if (AccountRegistDialogR.savedRating >= 4) {
				new AlertDialog.Builder(FourFpsStopwatchActivity.this).setTitle(R.string.app_name)
						.setMessage("Thank you! Would you rate it on the store?")
						.setPositiveButton("Rate", new HighRatingStoreListener(FourFpsStopwatchActivity.this))
						.setNegativeButton("Later", null).show();
			} else if (AccountRegistDialogR.savedRating > 0) {
				new AlertDialog.Builder(FourFpsStopwatchActivity.this).setTitle(R.string.report)
						.setMessage(R.string.link1)
						.setPositiveButton("Store page", new LowRatingStoreListener(FourFpsStopwatchActivity.this))
						.setNegativeButton("Later", null).show();
			}
		}

		@Override
		public void onCancelled() {
		}
	}

	/** Timer target: seconds and repeat, stored as "14" (ms) and "z2". */
	void menu1() {
		if (UIsafe) return;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText seconds = new EditText(this);
		seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
		seconds.setHint("seconds");
		long target = data.getTimerTarget();
		if (target > 0) {
			// Shows the stored target in whole seconds; no target leaves the hint visible.
			seconds.setText(String.valueOf(target / 1000));
		}
		final CheckBox repeat = new CheckBox(this);
		repeat.setText("repeat");
		repeat.setChecked(data.getTimerRepeat() == 1);
		layout.addView(seconds);
		layout.addView(repeat);
		new AlertDialog.Builder(this).setTitle(R.string.Timer).setView(layout)
				.setPositiveButton("OK", (dialog, which) -> {
					String text = seconds.getText().toString();
					// Empty input clears the target (0), and "10" becomes 10000 ms.
					long ms = text.isEmpty() ? 0 : Long.parseLong(text) * 1000;
					pref.edit().putLong("14", ms).putLong("z2", repeat.isChecked() ? 1 : 0).commit();
					// The old alarm is always cancelled, and one is set for the new target only
					// while the stopwatch runs.
					cancelAlarm();
					if (data.getRunningFlag() == 1) {
						scheduleAlarm();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	void menu2() {
		if (UIsafe) return;
		new AccountRegistDialog4(this, new DisplayListener()).show();
	}

	void menu3() {
		if (UIsafe) return;
		// Three colours are passed to the help fragment under the "List" key.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(Color.rgb(255, 250, 230));
		colors.add(Color.rgb(230, 245, 255));
		colors.add(Color.rgb(235, 255, 235));
		Bundle args = new Bundle();
		args.putIntegerArrayList("List", colors);
		CustomDialogFragment fragment = new CustomDialogFragment();
		fragment.setArguments(args);
		fragment.show(getFragmentManager(), "help");
	}

	void menu4() {
		if (UIsafe) return;
		// With no ready engine, the request is remembered and the service bound; kansetuh code 8
		// later opens the dialog.
		if (engineReady()) {
			showEngineDialog();
		} else {
			menu4Click = true;
			bindSpeech();
		}
	}

	void menu5() {
		if (UIsafe) return;
		// Cleared first, so dismissing the dialog without rating cannot reuse an earlier rating.
		AccountRegistDialogR.savedRating = 0;
		new AccountRegistDialogR(this, new RatingListener()).show();
	}

	void menu6() {
		if (UIsafe) return;
		startActivity(new Intent(this, SonotaActivity.class));
	}

	void menu7() {
		if (UIsafe) return;
		new AccountRegistDialog2(this, this).show();
	}

	void menu10() {
		if (UIsafe) return;
		// The same pattern as menu4, but a ready engine goes straight to code 5; otherwise
		// menu10Click marks the request for later.
		if (engineReady()) {
			onKansetu(5);
		} else {
			menu10Click = true;
			bindSpeech();
		}
	}

	PendingIntent alarmIntent() {
		// Builds the same request code and intent on every call, so cancel() matches the alarm
		// that was set.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
	}

	/** Sets the alarm for the moment the running stopwatch reaches its target, or the next one when it repeats. */
	void scheduleAlarm() {
		long target = data.getTimerTarget();
		long elapsed = currentTime();
		// Nothing is scheduled without a target or while stopped, so a stopped stopwatch never
		// rings.
		if (target <= 0 || data.getRunningFlag() != 1) {
			return;
		}
		// Target 10000 at elapsed 3000 rings in 7000. During a countdown, elapsed -3000 gives
		// 13000, so the countdown is included.
		if (elapsed < target) {
			setAlarm(target - elapsed);
		} else if (data.getTimerRepeat() == 1) {
			// With repeat on, the next multiple is used: elapsed 150000 with target 60000 rings in
			// 30000, and elapsed exactly 120000 rings a full 60000 later, not at once.
			setAlarm(target - elapsed % target);
		}
	}

	void setAlarm(long delay) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = alarmIntent();
		// The delay is in stopwatch ms but is added to the wall clock; the two advance at the same
		// rate while the stopwatch runs.
		am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, pending), pending);
		// Also posts notification 1 for the target, which cancelAlarm removes again.
		UpdateBroadcastReceiver.notifyTimer(this, data.getTimerTarget(), delay);
	}

	void cancelAlarm() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
	}

	/** The alarm is due: a tone, a dialog, and with repeat on the alarm one target later. */
	void ring() {
		if (alarmSound == null) {
			alarmSound = new SoundPool.Builder().setMaxStreams(1).build();
			// Loading is asynchronous, so playback starts from the load-complete callback, once
			// per loaded sound.
			alarmSound.setOnLoadCompleteListener((pool, id, status) -> pool.play(id, 1f, 1f, 0, 0, 1f));
		}
		alarmSound.load(this, R.raw.pitch3, 1);
		long target = data.getTimerTarget();
		new AlertDialog.Builder(this).setTitle(R.string.Timer)
				.setMessage(formatter.formatDuration(target / 1000)).setPositiveButton("OK", null).show();
		if (target > 0 && data.getTimerRepeat() == 1 && data.getRunningFlag() == 1) {
			long elapsed = currentTime();
			// Rounds elapsed to the nearest multiple of the target, so an alarm delivered slightly
			// early or late still counts as reaching it. With target 10000, elapsed 10020 or 9990
			// both give 10000, and the next alarm falls at 20000.
			long reached = (elapsed + target / 2) / target * target;
			setAlarm(reached + target - elapsed);
		}
	}

	static class LapClickListener implements AdapterView.OnItemClickListener {
		final FourFpsStopwatchActivity activity;

		LapClickListener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * pos indexes lapList directly. selectedLap and selectedIndex are set before showDialog() is
		 * called.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			activity.selectedLap = activity.lapList
					.get(pos);
			activity.selectedIndex = pos;
			activity.showDialog();
		}
	}

	static class Menu1Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu1Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu1(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu1();
		}
	}

	static class Menu2Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu2Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu2(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu2();
		}
	}

	static class Menu3Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu3Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu3(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu3();
		}
	}

	static class Menu10Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu10Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu10(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu10();
		}
	}

	static class Menu4Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu4Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu4(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu4();
		}
	}

	static class Menu5Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu5Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu5(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu5();
		}
	}

	static class Menu7Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu7Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu7(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu7();
		}
	}

	static class Menu6Listener implements View.OnClickListener {
		final FourFpsStopwatchActivity activity;

		Menu6Listener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Forwards every click to the activity's menu6(), whichever view was tapped.
		 */
		public void onClick(View v) {
			activity.menu6();
		}
	}

	static class HighRatingStoreListener implements DialogInterface.OnClickListener {
		final FourFpsStopwatchActivity activity;

		HighRatingStoreListener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Increments rateCount and startCount and commits them under "23" and "ratekazu" before the store
		 * page opens.
		 */
		public void onClick(DialogInterface dialog, int which) {
			activity.rateCount++;
			activity.startCount++;
			activity.editor = activity.pref.edit();
			activity.editor.putInt("23", activity.startCount);
			activity.editor.putInt("ratekazu", activity.rateCount);
			activity.editor.commit();

			Uri uri;
			// storeFlag 0 opens the Play Store listing, and any other value opens the Amazon one.
			if (activity.storeFlag==0)
				uri = Uri
						.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");
			else
				uri = Uri
						.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch");

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	static class StartPromptStoreListener implements DialogInterface.OnClickListener {
		final FourFpsStopwatchActivity activity;

		StartPromptStoreListener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Same as the other rating handlers. Both counters are incremented and committed synchronously
		 * before the store page launches.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			activity.rateCount++;
			activity.startCount++;
			activity.editor = activity.pref.edit();
			activity.editor.putInt("23", activity.startCount);
			activity.editor.putInt("ratekazu", activity.rateCount);
			activity.editor.commit();

			Uri uri;
			// storeFlag 0 selects the Play Store listing, and any other value selects the Amazon one.
			if (activity.storeFlag==0)
				uri = Uri
						.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");
			else
				uri = Uri
						.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch");

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}

	static class LowRatingStoreListener implements DialogInterface.OnClickListener {
		final FourFpsStopwatchActivity activity;

		LowRatingStoreListener(FourFpsStopwatchActivity activity) {
			this.activity = activity;
		}

		/**
		 * Increments rateCount and startCount and saves them with commit() under "23" and "ratekazu"
		 * before the store opens.
		 */
		public void onClick(DialogInterface dialogInterface, int whichButton) {
			activity.rateCount++;
			activity.startCount++;
			activity.editor = activity.pref.edit();
			activity.editor.putInt("23", activity.startCount);
			activity.editor.putInt("ratekazu", activity.rateCount);
			activity.editor.commit();

			Uri uri;

			// The Play Store is used only when storeFlag is 0. Otherwise the Amazon listing opens.
			if (activity.storeFlag==0)
				uri = Uri
						.parse("http://play.google.com/store/apps/details?id=com.jaldaren.stopwatch");
			else
				uri = Uri
						.parse("http://www.amazon.com/gp/mas/dl/android?p=com.jaldaren.stopwatch");

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	}
}
