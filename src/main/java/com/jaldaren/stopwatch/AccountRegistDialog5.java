/*
 * Shows a dialog that edits an hours/minutes/seconds time, the cdCount, kaisuuCount and tspcCount
 * counters, three phrases, three toggles and a speech rate, all loaded from PreferenceData in
 * onCreate. These values live in static fields. The +/- buttons, the edit fields' done, Enter,
 * Back and focus listeners, and a 30 ms repeating Timer started by long presses all change them,
 * and after each change the labels are rebuilt from string templates by text replacement. A long
 * press records the held button in longPressCode, and RepeatStepTask posts steps to the main
 * handler until a touch up, a cancel or a click stops the Timer. The register button copies the
 * toggles and phrases into the static fields, computes totalMillis, calls the listener's
 * onConfirm, saves the rate and dismisses; Back and the second register button restore the stored
 * speech rate and dismiss.
 */
package com.jaldaren.stopwatch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Acts as the single click, long-click and touch listener for its buttons, telling them apart by
 * comparing the view against its button fields.
 */
public class AccountRegistDialog5 extends Dialog implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener

{RepeatStepTask timerTask = null;
 /**
  * Toggle states are stored inverted: 0 means the toggle is checked and 1 unchecked, both when
  * loading in onCreate and when saving on register. They are static, so they persist beyond one
  * dialog instance.
  */
 static int cdsOnOffState;
 static int tspcOnOffState;
 static int bspcOnOffState;
     /**
      * When stepped by the buttons, hours stays within 0 to 99 and minutes and seconds within 0 to
      * 59, and each step wraps to the other end.
      */
     static int hours;
     static int minutes;
     static int seconds;
     /**
      * When stepped by the buttons, cdCount stays within 1 to 100, kaisuuCount within 1 to 301
      * (301 is shown as ∞), and tspcCount within 0 to 100.
      */
     static int cdCount;
   	 static int kaisuuCount;
	 private String kaisuuString;
	 static int tspcCount;
 /**
  * onCreate reads this from preferences and splits it into hours, minutes and seconds; it is
  * assigned only on register, before onConfirm runs.
  */
 static long totalMillis;
 /**
  * These templates are read from string resources in onCreate, and their placeholder marks are
  * swapped for current values each time a label is refreshed.
  */
 private String cdLabel;
 private String kaisuuTemplate;
 private String tspcTemplate;
 private TextView cdsText;
 private TextView mirrorText;
 private TextView mirror2Text;
 private TextView kankakuText;
 private TextView kaisuuView;
 /**
  * Loaded from preferences in onCreate; B, C and D are overwritten from the three edit fields only
  * on register, and A is only loaded.
  */
 static String frzBKey;
 static String frzCKey;
 static String frzDKey;
 static String frzAKey;
 private EditText frzCEdit;
 private EditText frzDEdit;
 private EditText frzBEdit;
 /**
  * Tells RepeatStepTask which held button to step: 1/2 hours down/up, 3/4 minutes, 5/6 seconds,
  * 7/8 cdCount up/down, 9/10 kaisuuCount up/down, 11/12 tspcCount up/down. It is not reset when
  * the Timer stops.
  */
 public int longPressCode = 0;
     /**
      * Passed to addContentView so the inflated layout fills the dialog window.
      */
     private static final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
     
     private ToggleButton cdsToggle;
     private ToggleButton tspcToggle;
    private ToggleButton bspcToggle;
	
	
	  InputMethodManager inputMethodManager;
	  SeekBar rateSeekBar;
	  
	  // Strips leading zeros; empty or non-positive input becomes "0"
	  static String readNumberText(EditText edit) {
		  String str = edit.getText().toString();
		  if (!str.equals("")) {
	    	  // Integer.parseInt throws NumberFormatException for text that is not a valid int,
	    	  // such as a number past the int range. Example: "007" parses to 7 and is stripped to
	    	  // "7"; "000" parses to 0 and "-3" to -3, so both become "0".
	    	  if (Integer.parseInt(str) > 0) {
	    		  if (str.length() > 1) {
	    		  // The loop cannot run off the end, because a positive value holds a nonzero
	    		  // digit and stripping stops there.
	    		  while (str.charAt(0) == '0') {
	    			  str = str.substring(1, str.length());	    			
	    		  }}
	    	  } else {
	    		  str = "0";
	    	  }
	     } else {
	    	  str = "0";
	     }
	      return str;
	    }

	  CustomEditText hourEdit;
	  CustomEditText minuteEdit;
	  CustomEditText secondEdit;
	  private LinearLayout layout0;
	  private LinearLayout layout1;
	  private LinearLayout layout2;
	
     /**
      * RepeatStepTask posts each step through this handler instead of touching views from the
      * Timer thread.
      */
     static Handler mainHandler = new Handler();
    /**
     * Non-null only while a long-press repeat runs. Every stop path cancels it and sets it back to
     * null so that onLongClick can start a new one.
     */
    Timer timer= null;
	
	/**
	 * The seek bar position, mapped to a TTS rate as progress * 0.2 + 0.5; progress 10 gives 2.5.
	 */
	private int speechRate = 10;

private Button button_cdsoto;
private Button button_cdsue;
private Button button_cdsshita;
private Button button_hp5;
private Button button_mp5;
private Button button_sp5;
private Button button_hm5;
private Button button_mm5;
private Button button_sm5;
private Button button_tcdue;
private Button button_tcdshita;
private Button button_kaiue;
private Button button_kaishita;
private Button button_tspcoto;
private Button button_regist;
private Button button_regist2;
       PreferenceData preferences;
       private DialogListener listener;
       Activity activity;
       static Button dismissButton;
        /**
         * Set true at the end of onCreate and never reset in this class.
         */
        static boolean ready = false;
        private Context context;
	private String timeText;
	/**
	 * Filled in onCreate from the system configuration and used only in the NoOnseiData toast.
	 */
	Locale locale = null;

        /**
         * Only stores references; the views are built in onCreate.
         */
        public AccountRegistDialog5(Activity activity, DialogListener listener) {
        	super(activity);
        	this.context = activity;
        	this.listener = listener;
        	this.activity = activity;
    	}

       /**
        * Called once when the register button is pressed, after the static fields hold the new
        * values.
        */
       public static interface DialogListener {
               public void onConfirm();
       }

    	/**
    	 * Field initializers run after super(activity) returns, so getContext() already yields the
    	 * activity here.
    	 */
    	FormatTime timeFormatter = new FormatTime(this.getContext());
	  @Override
       public void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
       	// A window feature has to be requested before any content is
       	// added, so this must stay ahead of addContentView below.
       	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       	// The layout is inflated with no parent and added by addContentView at the end of
       	// onCreate, so every findViewById lookup goes through this local view.
       	LayoutInflater layoutInflater = LayoutInflater.from(context);
       final View layout = layoutInflater.inflate(R.layout.regist_dialog5, null);
       mirrorText = (TextView)layout.findViewById(R.id.mirror);
       mirror2Text = (TextView)layout.findViewById(R.id.mirror2);
       kankakuText = (TextView)layout.findViewById(R.id.kankakucd);
       kaisuuView = (TextView)layout.findViewById(R.id.kaisuu);
       cdsText = (TextView)layout.findViewById(R.id.cdst);
       cdsToggle = (ToggleButton) layout.findViewById(R.id.cdsonoff);
       tspcToggle = (ToggleButton) layout.findViewById(R.id.tspconoff);
       bspcToggle = (ToggleButton) layout.findViewById(R.id.bspconoff);
       frzBEdit = (EditText)layout.findViewById(R.id.frz2);
       frzCEdit = (EditText)layout.findViewById(R.id.frz3);
       frzDEdit = (EditText)layout.findViewById(R.id.frz4);
       button_cdsue = (Button) layout.findViewById(R.id.cdsue);
       button_cdsshita = (Button) layout.findViewById(R.id.cdsshita);
       button_cdsoto = (Button) layout.findViewById(R.id.cdsoto);
       button_hp5 = (Button) layout.findViewById(R.id.hp5);
       button_mp5 = (Button) layout.findViewById(R.id.mp5);
	  button_sp5 = (Button) layout.findViewById(R.id.sp5);
	  button_hm5 = (Button) layout.findViewById(R.id.hm5);
       button_mm5 = (Button) layout.findViewById(R.id.mm5);
	  button_sm5 = (Button) layout.findViewById(R.id.sm5);
	  button_tcdue = (Button) layout.findViewById(R.id.tcdue);
	  button_tcdshita = (Button) layout.findViewById(R.id.tcdshita);
	  button_kaiue = (Button) layout.findViewById(R.id.kaiue);
	  button_kaishita = (Button) layout.findViewById(R.id.kaishita);
	  button_tspcoto = (Button) layout.findViewById(R.id.tspcoto);
	  button_regist = (Button) layout.findViewById(R.id.button_regist);
       button_regist2 = (Button)layout.findViewById(R.id.button_regist2);
       rateSeekBar = (SeekBar) layout.findViewById(R.id.rate_id);


       // Every button routes its clicks here. Only the twelve step buttons also get long-click and
       // touch listeners, which drive the repeat Timer.
       button_cdsue.setOnClickListener(this);
       button_cdsshita.setOnClickListener(this);
       button_cdsoto.setOnClickListener(this);
	  button_hp5.setOnClickListener(this);
	  button_mp5.setOnClickListener(this);
	  button_sp5.setOnClickListener(this);
	  button_hm5.setOnClickListener(this);
	  button_mm5.setOnClickListener(this);
	  button_sm5.setOnClickListener(this);
	  button_tcdue.setOnClickListener(this);
	  button_tcdshita.setOnClickListener(this);
	  button_kaiue.setOnClickListener(this);
	  button_kaishita.setOnClickListener(this);
	  button_tspcoto.setOnClickListener(this);
	  button_regist.setOnClickListener(this);
	  button_regist2.setOnClickListener(this);
	  button_hp5.setOnLongClickListener(this);
	  button_mp5.setOnLongClickListener(this);
	  button_sp5.setOnLongClickListener(this);
	  button_hm5.setOnLongClickListener(this);
	  button_mm5.setOnLongClickListener(this);
	  button_sm5.setOnLongClickListener(this);
	  button_cdsue.setOnLongClickListener(this);
	  button_cdsshita.setOnLongClickListener(this);
	  button_tcdue.setOnLongClickListener(this);
	  button_tcdshita.setOnLongClickListener(this);
	  button_kaiue.setOnLongClickListener(this);
	  button_kaishita.setOnLongClickListener(this);
	  button_hp5.setOnTouchListener(this);
	  button_mp5.setOnTouchListener(this);
	  button_sp5.setOnTouchListener(this);
	  button_hm5.setOnTouchListener(this);
	  button_mm5.setOnTouchListener(this);
	  button_sm5.setOnTouchListener(this);
	  button_cdsue.setOnTouchListener(this);
	  button_cdsshita.setOnTouchListener(this);
	  button_tcdue.setOnTouchListener(this);
	  button_tcdshita.setOnTouchListener(this);
	  button_kaiue.setOnTouchListener(this);
	  button_kaishita.setOnTouchListener(this);
       	// Stored preferences seed every static value; the defaults given here apply when a key has
       	// never been written.
       	preferences = new PreferenceData(context);
	cdsOnOffState = preferences.getShowCd();
	tspcOnOffState = preferences.getIntervalSpeech();
       bspcOnOffState = preferences.prefs.getInt("bspchkey", 1);

       frzAKey = preferences.prefs.getString("frzaskey", "");
       	frzBKey = preferences.prefs.getString("frzbskey", preferences.context.getString(R.string.START));
       	frzCKey = preferences.prefs.getString("frzcskey", "");
       	frzDKey = preferences.prefs.getString("frzdskey", "");
       // Unless d5syokaikey is 1, frzBKey is adjusted by the activity's Enginesyokika value: with
       // 2, a phrase equal to the localized START string becomes the literal "START", and with 1
       // it is emptied.
       if (preferences.prefs.getInt("d5syokaikey", 0) != 1) {
       if (FourFpsStopwatchActivity.Enginesyokika == 2) {
       if (frzBKey.equals(context.getString(R.string.START))) {
       frzBKey = "START";
       }
       } else if (FourFpsStopwatchActivity.Enginesyokika == 1) {
       frzBKey = "";
       }
       }

// Example: 3,725,000 ms gives hours 1, minutes (3,725,000 % 3,600,000) / 60,000 = 2 and seconds
// (3,725,000 % 60,000) / 1000 = 5. The cast narrows totalMillis to int before dividing.
totalMillis = preferences.getIntervalMillis();

hours = (int) totalMillis / (60 * 60 * 1000) ;
minutes = ((int) totalMillis % (60 * 60 * 1000)) / (60 * 1000);
seconds =  ((int) totalMillis % (60 * 1000)) / 1000 ;

cdCount = preferences.getCdCount();


kaisuuCount = preferences.getKaisuuCount();
// Stored in milliseconds and shown in whole seconds, so a stored 2,500 becomes 2.
tspcCount = preferences.prefs.getInt("tspccdhkey", 0) / 1000;

setVolumeControlStream(FourFpsStopwatchActivity.stype(preferences.getStreamSetting()));
speechRate = preferences.getSpeechRate();
// A stored 0 checks the toggle, which matches the inverted encoding used on register.
if (cdsOnOffState == 0) {
cdsToggle.setChecked(true);
} else {
cdsToggle.setChecked(false);
}
if (tspcOnOffState == 0) {
tspcToggle.setChecked(true);
} else {
tspcToggle.setChecked(false);
}
if (bspcOnOffState == 0) {
bspcToggle.setChecked(true);
} else {
bspcToggle.setChecked(false);
}
 inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
  hourEdit = (CustomEditText) layout.findViewById(R.id.CustomEdit1s);
  minuteEdit = (CustomEditText) layout.findViewById(R.id.CustomEdit2s);
  secondEdit = (CustomEditText) layout.findViewById(R.id.CustomEdit3s);
  layout0 = (LinearLayout) layout.findViewById(R.id.EditLayout0);
  layout1 = (LinearLayout) layout.findViewById(R.id.EditLayout1);
  layout2 = (LinearLayout) layout.findViewById(R.id.EditLayout2);
  hourEdit.setText(String.valueOf(hours));
  minuteEdit.setText(String.valueOf(minutes));
  secondEdit.setText(String.valueOf(seconds));
  // The hour field gets MyFilter with argument 1, and the minute and second fields get it with 0;
  // the filters decide what text the fields accept.
  InputFilter[] inputfilter1 = {new MyFilter(context, 1)};
  InputFilter[] inputfilter2 = {new MyFilter(context, 0)};
  hourEdit.setFilters(inputfilter1);
  minuteEdit.setFilters(inputfilter2);
  secondEdit.setFilters(inputfilter2);
  
 // The hour, minute and second fields share one commit sequence, run on IME done, on Enter, on
 // Back and on focus loss. It parses the field through readNumberText into the static value,
 // writes the normalized text back, puts the cursor at the end, reformats timeText, and refreshes
 // kaisuuView and mirror2Text.
 hourEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        if (actionId == EditorInfo.IME_ACTION_DONE){
	         hours = Integer.parseInt(readNumberText(hourEdit));
		hourEdit.setText(readNumberText(hourEdit));
	   		hourEdit.setSelection(hourEdit.getText().length());
				timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	         refreshKaisuuText();
	         mirror2Text.setText(timeText);
		// Moving focus to layout1 takes it off the field, and the keyboard is then hidden with
		// that layout's window token.
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
    			} 
	        // For IME actions the event can be null, so it is checked before its key code is read.
	        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {    
		 hours = Integer.parseInt(readNumberText(hourEdit));
		hourEdit.setText(readNumberText(hourEdit));
	   		hourEdit.setSelection(hourEdit.getText().length());
			timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
	   		} 
	    // Returning false leaves the action unconsumed, so the default editor handling still runs.
	    return false;}					
	         });
	minuteEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        if (actionId == EditorInfo.IME_ACTION_DONE){	
	         minutes = Integer.parseInt(readNumberText(minuteEdit));
	   	 minuteEdit.setText(readNumberText(minuteEdit));
	   	 minuteEdit.setSelection(minuteEdit.getText().length());

		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
	     layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
	   		} 
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	   	 minutes = Integer.parseInt(readNumberText(minuteEdit));
                 minuteEdit.setText(readNumberText(minuteEdit));
	   	 minuteEdit.setSelection(minuteEdit.getText().length());

		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
	     layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
	   		}
	    return false;
	      }					
	         });
	
  secondEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        if (actionId == EditorInfo.IME_ACTION_DONE){
	            seconds = Integer.parseInt(readNumberText(secondEdit));
                    secondEdit.setText(readNumberText(secondEdit));
	   		secondEdit.setSelection(secondEdit.getText().length());
				timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
	   		} 
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	           seconds = Integer.parseInt(readNumberText(secondEdit));
                    secondEdit.setText(readNumberText(secondEdit));
	   		secondEdit.setSelection(secondEdit.getText().length());
				timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
	   		}
	    return false;}					
	         });

// Back given to CustomEditText's listener runs the same commit as done and Enter; returning false
// leaves the key unconsumed.
hourEdit.setOnKeyPreImeListener(new View.OnKeyListener() {

    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 hours = Integer.parseInt(readNumberText(hourEdit));
		hourEdit.setText(readNumberText(hourEdit));
	   		hourEdit.setSelection(hourEdit.getText().length());
		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
            } 

 
        return false;}});

minuteEdit.setOnKeyPreImeListener(new View.OnKeyListener() {

    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 minutes = Integer.parseInt(readNumberText(minuteEdit));
		minuteEdit.setText(readNumberText(minuteEdit));
	   		minuteEdit.setSelection(minuteEdit.getText().length());
		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
            } 

 
        return false;}});

secondEdit.setOnKeyPreImeListener(new View.OnKeyListener() {

    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	 seconds = Integer.parseInt(readNumberText(secondEdit));
		secondEdit.setText(readNumberText(secondEdit));
	   		secondEdit.setSelection(secondEdit.getText().length());
		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		layout1.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout1.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
            } 

 
        return false;}});

// Focus loss commits too, which covers moves to another field that skip done, Enter and Back. No
// keyboard hiding happens here.
hourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
        	 hours = Integer.parseInt(readNumberText(hourEdit));
		hourEdit.setText(readNumberText(hourEdit));
	   		hourEdit.setSelection(hourEdit.getText().length());
		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
}});

minuteEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
        	 minutes = Integer.parseInt(readNumberText(minuteEdit));
		minuteEdit.setText(readNumberText(minuteEdit));
	   		minuteEdit.setSelection(minuteEdit.getText().length());
		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
}});

secondEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
        	 seconds = Integer.parseInt(readNumberText(secondEdit));
		secondEdit.setText(readNumberText(secondEdit));
	   		secondEdit.setSelection(secondEdit.getText().length());
		timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
}});

// The phrase fields only drop focus and hide the keyboard on done or Enter. Their text is read on
// register and by the two test buttons.
frzBEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			layout0.requestFocus();
			inputMethodManager.hideSoftInputFromWindow(layout0.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
 		}if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			layout0.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout0.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
		}

	    return false;}					
	         });
frzCEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			layout2.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
 		}if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			layout2.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
			}

	    return false;}					
	         });

frzDEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	      @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			layout2.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
 		} if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			layout2.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
		}

	    return false;}					
	         });

       // On key down, Enter and Back move focus away and return true, so the key is consumed and
       // not passed on; key up and other keys fall through to the field.
       frzBEdit.setOnKeyListener(new View.OnKeyListener() {
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
   		if(event.getAction() == KeyEvent.ACTION_DOWN) {
   		if(keyCode == KeyEvent.KEYCODE_ENTER) {
	        layout0.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout0.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
             return true;
   		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
             layout0.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout0.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
             return true;
			}
		}	    		
     	return false;
   }
});
frzCEdit.setOnKeyListener(new View.OnKeyListener() {
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
   		if(event.getAction() == KeyEvent.ACTION_DOWN) {
   		if(keyCode == KeyEvent.KEYCODE_ENTER) {
	        layout2.requestFocus();
	            inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
	            return true;
		}else if (keyCode ==KeyEvent.KEYCODE_BACK) {	            
			layout2.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
			} 
		}	    		
    	return false;
   }
});
frzDEdit.setOnKeyListener(new View.OnKeyListener() {
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
     	if(event.getAction() == KeyEvent.ACTION_DOWN) {
		if(keyCode == KeyEvent.KEYCODE_ENTER) {
	        layout2.requestFocus();
             inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
             return true;
			}else if (keyCode == KeyEvent.KEYCODE_BACK) {               
				layout2.requestFocus();
            inputMethodManager.hideSoftInputFromWindow(layout2.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
			} 
		} 	    		
     	return false;
   }
});
frzBEdit.setText(String.valueOf(frzBKey));
frzCEdit.setText(String.valueOf(frzCKey));
frzDEdit.setText(String.valueOf(frzDKey));
cdLabel =context.getString(R.string.cdsts3);
        cdsText.setText(cdLabel.replace("○○", String.valueOf(cdCount)));
        // mirrorText lists up to three descending numbers: 5 shows "5.4.3…", 2 shows "2.1…", 1
        // shows "1…" and 0 shows nothing.
        if (cdCount > 2) {
        mirrorText.setText(String.valueOf(cdCount) + "." + String.valueOf(cdCount - 1) + "." + String.valueOf(cdCount - 2) +"…");
        } else if (cdCount == 2){
            mirrorText.setText(String.valueOf(cdCount) + "." + String.valueOf(cdCount - 1) +"…");
        	} else if (cdCount == 1){
            mirrorText.setText(String.valueOf(cdCount) +"…");
        	} else if (cdCount == 0) {
        		mirrorText.setText("");
        		}
	  // kaisuuTemplate and timeText must both be set before the first refreshKaisuuText call
	  // below, which reads both.
	  tspcTemplate = context.getString(R.string.spctsd);
	  kaisuuTemplate = context.getString(R.string.spcts2);
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     mirror2Text.setText(timeText);
	  kankakuText.setText(tspcTemplate.replace("○○", String.valueOf(tspcCount)));
		refreshKaisuuText();
	  // The seek bar position goes to the speech engine only when a drag ends, as a preview. The
	  // rate is saved under "rate" only on register, and Back or the second register button
	  // restore the stored rate.
	  rateSeekBar.setProgress(speechRate);
        rateSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                                public void onProgressChanged(
                                                SeekBar seekBar, int progress,
                                                boolean fromUser) {
                                        speechRate = progress;
                                }

                                public void onStartTrackingTouch(SeekBar seekBar) {
                                        // Do nothing.
                                }

                                public void onStopTrackingTouch(SeekBar seekBar) {
					SpeechService.tts.setSpeechRate(speechRate * 0.2F + 0.5F);
                                }
                        });
	  // This later call replaces the stream chosen from preferences above, so the volume keys
	  // drive the music stream while the dialog shows.
	  setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        // getLocales() exists from API 24; older versions read the deprecated locale field.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	   		locale = Resources.getSystem().getConfiguration().getLocales().get(0);
	   		} else {
	   			locale = Resources.getSystem().getConfiguration().locale;
		   		}

		// Devices whose manufacturer string contains the matched name get a full-screen window.
		// Every device gets FLAG_SHOW_WHEN_LOCKED, so the dialog can appear over the lock screen.
		if (Build.MANUFACTURER.indexOf("Amazon") != -1 || android.os.Build.MANUFACTURER.equals("Amazon")){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
                	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	ready = true;
			// This button is never shown. It is static, so a click on
			// it closes the dialog without a reference to the instance.
			dismissButton = new Button(context);
			dismissButton.setVisibility(View.GONE);
			dismissButton.setOnClickListener(this);
			addContentView(layout, fillParams);
    		// UIsafe stays true for 500 ms after setup. Then it is cleared, kansetuh is set to 16
    		// and the activity's kansetu view is clicked.
    		FourFpsStopwatchActivity.UIsafe = true;
    Handler mHandler = new Handler();
    mHandler.postDelayed( new Runnable() {
    @Override
    public void run() {
        FourFpsStopwatchActivity.UIsafe = false;
        FourFpsStopwatchActivity.kansetuh = 16;
        FourFpsStopwatchActivity.kansetu.performClick();
    }
    }, 500L );
}
    
/**
 * Fills □ with timeText and △ with kaisuuCount, showing ∞ for 301. timeText must be current, so
 * every caller that changes the time formats it first.
 */
private void refreshKaisuuText(){
kaisuuString = kaisuuTemplate.replace("□", timeText);
	    if (kaisuuCount == 301) {kaisuuView.setText(kaisuuString.replace("△", "∞"));} else {
	kaisuuView.setText(kaisuuString.replace("△", String.valueOf(kaisuuCount)));}
}
         @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 boolean result = false;
     	if((keyCode == KeyEvent.KEYCODE_BACK)) {
     		if (timer != null) {
    			timer.cancel();
    			timer = null;
    			}
     		SpeechService.tts.setSpeechRate(preferences.getSpeechRate() * 0.2F + 0.5F);
        	   	dismiss();
           	result = true;
     	} else {
     		result = super.onKeyDown(keyCode, event);
     	}
     	return result;
     	}
	
	/**
	 * The sum is computed in int and widened to long. Its maximum, 99 h 59 m 59 s = 359,999, is
	 * far inside int range. Example: 1, 2, 5 gives 3600 + 120 + 5 = 3725.
	 */
	private static long toTotalSeconds(int hours, int minutes, int seconds) {
		return hours * 60 * 60 + minutes * 60 + seconds;
	}
	  
	
@Override
public boolean onTouch(View v, MotionEvent event) {
			// Lifting the finger or cancelling the gesture stops the repeat Timer. Returning false
			// keeps the button's own press, click and long-click handling.
			switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// timerタスクのキャンセル
					if (timer != null) {
					timer.cancel();
					timer = null;
					}
					break;
				default:
					break;
			}
			return false;
		
}

@Override
public boolean onLongClick(View v) {
	if (v == button_hp5) {
		longPressCode = 2;
	}if (v == button_hm5) {
		longPressCode = 1;
	}if (v == button_mp5) {
		longPressCode = 4;
	}if (v == button_mm5) {
		longPressCode = 3;
	}if (v == button_sp5) {
		longPressCode = 6;
	}if (v == button_sm5) {
		longPressCode = 5;
	}if (v == button_cdsue) {
    	longPressCode = 7;
    }if (v == button_cdsshita) {
    	longPressCode = 8;
    }if (v == button_kaiue) {
    	longPressCode = 9;
    }if (v == button_kaishita) {
    	longPressCode = 10;
    }if (v == button_tcdue) {
    	longPressCode = 11;
    }if (v == button_tcdshita) {
    	longPressCode = 12;
    }if (timer == null){    
            timerTask = new RepeatStepTask();
        timer = new Timer(true);
                timer.schedule(timerTask, 20, 30);
	}
return false;
}

@Override
public void onClick(View v) {
	// Each step button changes one static value with wrap-around and writes it to its field. For
	// the time fields, it also reformats timeText and refreshes the two labels.
	if (v == button_hm5) {
			hours--;
	   // Example: 0 minus one wraps to 99; below, 99 plus one wraps to 0.
	   if(hours < 0) {
			hours = 99;
		}
	hourEdit.setText(String.valueOf(hours));
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
	}
	if (v == button_hp5) {
		hours++;
	    if(hours > 99) {
				        hours = 0;
	    }
	hourEdit.setText(String.valueOf(hours));
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
	if (v == button_mm5) {
			minutes--;	
	   if(minutes < 0) {
			minutes = 59;
		}
	minuteEdit.setText(String.valueOf(minutes));
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
	}
	if (v == button_mp5) {
		minutes++;
	   if(minutes > 59) {
					minutes = 0;
	}
	minuteEdit.setText(String.valueOf(minutes));
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
	if (v == button_sm5) {
		seconds--;
	   if(seconds < 0) {
			seconds = 59;
		}
	secondEdit.setText(String.valueOf(seconds));
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
	if (v == button_sp5) {
		seconds++;
	   if(seconds > 59) {
					seconds = 0;
	   }
	secondEdit.setText(String.valueOf(seconds));
	timeText = timeFormatter.formatDuration(toTotalSeconds(hours, minutes, seconds));
	     refreshKaisuuText();
	     mirror2Text.setText(timeText);
		}
      // A count above 99 is reset to 0 before adding one, so 100 steps up to 1. Stepping down from
      // 1 reaches 0 and wraps to 100.
      if( v == button_cdsue) {
      	 if(cdCount > 100 - 1) {
              cdCount = 0 ;
          } ;
              cdCount = cdCount + 1;
              cdsText.setText(cdLabel.replace("○○", String.valueOf(cdCount)));
              if (cdCount > 2) {
            	  mirrorText.setText(String.valueOf(cdCount) + "." + String.valueOf(cdCount - 1) + "." + String.valueOf(cdCount - 2) +"…");
              } else if (cdCount == 2){
            	  mirrorText.setText(String.valueOf(cdCount) + "." + String.valueOf(cdCount - 1) + "…");
              	} else if (cdCount == 1){
            	  mirrorText.setText(String.valueOf(cdCount) +"…");
            	} else if (cdCount == 0) {
            		mirrorText.setText("");
            		}
	}
      if( v == button_cdsshita) {
          cdCount = cdCount - 1;
	   if(cdCount <= 0) {
              cdCount = 100;
          } ;
          cdsText.setText(cdLabel.replace("○○", String.valueOf(cdCount)));
          if (cdCount > 2) {
        	  mirrorText.setText(String.valueOf(cdCount) + "." + String.valueOf(cdCount - 1) + "." + String.valueOf(cdCount - 2) +"…");
          } else if (cdCount == 2){
              mirrorText.setText(String.valueOf(cdCount) + "." + String.valueOf(cdCount - 1) +"…");
          	} else if (cdCount == 1){
        	  mirrorText.setText(String.valueOf(cdCount) +"…");
          	} else if (cdCount == 0) {
          		mirrorText.setText("");
          	}
      }
      // kaisuuCount cycles from 1 to 301 the same way, and 301 is the value shown as ∞.
      if (v == button_kaiue) {
    	  if(kaisuuCount > 301 - 1) {
    		  kaisuuCount = 0 ;
          } ;
    	  kaisuuCount = kaisuuCount + 1;
          refreshKaisuuText();
      }
      if (v == button_kaishita) {
          kaisuuCount = kaisuuCount - 1;
          if(kaisuuCount <= 0) {
        	  kaisuuCount = 301;
          } ;
          refreshKaisuuText();
      }
      // tspcCount wraps between 0 and 100 in both directions, so 0 is a valid value here, unlike
      // for cdCount.
      if (v == button_tcdue) {
          tspcCount = tspcCount + 1;
    	  if(tspcCount > 100) {
              tspcCount = 0 ;
          } ;
          kankakuText.setText(tspcTemplate.replace("○○", String.valueOf(tspcCount)));
      }
     if (v == button_tcdshita) {
            tspcCount = tspcCount - 1;
             if( tspcCount < 0) {
            	 tspcCount = 100;
             } ;
             kankakuText.setText(tspcTemplate.replace("○○", String.valueOf(tspcCount)));
             }
      // The static fields are all assigned before onConfirm is called. The listener runs before
      // the rate is saved and before dismiss.
      if(v == button_regist) {
          frzBKey = frzBEdit.getText().toString();
	   frzCKey = frzCEdit.getText().toString();
	   frzDKey = frzDEdit.getText().toString();

          if(cdsToggle.isChecked()){
        	  cdsOnOffState = 0;
        	  } else {
        	  cdsOnOffState = 1;
				}
          if(tspcToggle.isChecked()){
        	  tspcOnOffState = 0;
			} else {
			tspcOnOffState = 1;
				}
          if(bspcToggle.isChecked()){
        	  bspcOnOffState = 0;
			} else {
			bspcOnOffState = 1;
				}
	  // Example: 1 h 2 m 5 s gives 3725 * 1000L = 3,725,000 ms.
	  totalMillis = toTotalSeconds(hours, minutes, seconds) * 1000L;
	    listener.onConfirm();
	  preferences.prefs.edit().putInt("rate", speechRate).commit();
	        dismiss();
      }
      // Leaves without saving, after restoring the stored speech rate as Back does.
      if(v == button_regist2){
		  SpeechService.tts.setSpeechRate(preferences.getSpeechRate() * 0.2F + 0.5F);
          dismiss();
      }
     if (v == dismissButton) {
      		     dismiss();
      		}
      // Stops any current speech, puts the B phrase in the activity's frztest, sets kansetuh to 9
      // and clicks kansetu. With Enginesyokika 2, text that is not made wholly of letters a-z, A-Z
      // and digits shows the a11205 toast; empty text also does, since + needs one character. With
      // 1, the NoOnseiData toast names the system locale.
      if(v == button_cdsoto) {//for test
    	  	if(SpeechService.tts.isSpeaking())
				SpeechService.tts.stop();
    	  	FourFpsStopwatchActivity.frztest = frzBEdit.getText().toString();	
			 FourFpsStopwatchActivity.kansetuh = 9;
			 FourFpsStopwatchActivity.kansetu.performClick();
			 if(FourFpsStopwatchActivity.Enginesyokika == 2){
	  	if (!(Pattern.compile("^[0-9a-zA-Z]+$").matcher(frzBEdit.getText().toString()).find())) {
 		Toast.makeText(context, context.getString(R.string.a11205), Toast.LENGTH_SHORT).show();
      	}
			} else if (FourFpsStopwatchActivity.Enginesyokika == 1) {
		       	Toast.makeText(context, context.getString(R.string.NoOnseiData).replace("○○", locale.toString()), Toast.LENGTH_SHORT).show();
						}
	}
	if(v == button_tspcoto) {//for test
		if (SpeechService.tts.isSpeaking())
			SpeechService.tts.stop();
    	  	// Joins the C phrase, the formatted time and the D phrase with spaces. The check below
    	  	// also allows spaces, so only other characters outside letters and digits trigger the
    	  	// toast.
    	  	FourFpsStopwatchActivity.frztest = frzCEdit.getText().toString() + " " + timeText + " " + frzDEdit.getText().toString();
			 FourFpsStopwatchActivity.kansetuh = 9;
			 FourFpsStopwatchActivity.kansetu.performClick();
			 if(FourFpsStopwatchActivity.Enginesyokika == 2){
					if (!(Pattern.compile("^[0-9a-zA-Z ]+$").matcher(frzCEdit.getText().toString() + " " + timeText + " " + frzDEdit.getText().toString()).find())) {
					Toast.makeText(context, context.getString(R.string.a11205), Toast.LENGTH_SHORT).show();
			      	}
			} else if (FourFpsStopwatchActivity.Enginesyokika == 1) {
	  			Toast.makeText(context, context.getString(R.string.NoOnseiData).replace("○○", locale.toString()), Toast.LENGTH_SHORT).show();
			}

	}

    // Every click, including the one delivered on release after a long press, ends by stopping the
    // repeat Timer.
    if (timer != null) {
        timer.cancel();
        timer = null;
    }
}

	      	/**
	      	 * Does no view work on the Timer thread: each tick posts one step for longPressCode to
	      	 * mainHandler. Unlike onClick, the time steps here do not reformat timeText or
	      	 * mirror2Text, and the cdCount steps do not update mirrorText; the click delivered on
	      	 * release does that.
	      	 */
	      	class RepeatStepTask extends TimerTask {
			@Override
			public void run(){
			mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The codes and wrap rules match onClick. Codes 1 to 6 alternate down and
						// up for hours, minutes and seconds, and codes 7 to 12 alternate up and
						// down for each counter.
						switch (longPressCode) {
           					case 6:
           					seconds++;
             					if(seconds > 59) {
                   						seconds = 0;
             					}
           					secondEdit.setText(String.valueOf(seconds));
        					break;
           					case 5:
             					seconds--;
           					if(seconds < 0) {
                   						seconds = 59;
							}
           					secondEdit.setText(String.valueOf(seconds));
        					break;
           					case 4:
           					minutes++;
             					if(minutes > 59) {
                   						minutes = 0;
		}
           					minuteEdit.setText(String.valueOf(minutes));
       					break;
           					case 3:
           						minutes--;	
						if(minutes < 0){
                   						minutes = 59;
           					}
           					minuteEdit.setText(String.valueOf(minutes));
           					break;
           					case 2:
             					hours++;
             					if(hours > 99 )
                   					hours = 0;
           					hourEdit.setText(String.valueOf(hours));
         					break;
           					case 1:
           					hours--;
							if(hours < 0) {
                   						hours = 99;
             					}
           					hourEdit.setText(String.valueOf(hours));
						break;
           					case 7:
             					if(cdCount > 100 - 1 )
                   					cdCount = 0 ;
             					cdCount = cdCount + 1;
             					cdsText.setText(cdLabel.replace("○○", String.valueOf(cdCount)));
						break;
           					case 8:
           					cdCount = cdCount - 1;
			 				if(cdCount <= 0) {
									cdCount = 100;
             							} ;
             					cdsText.setText(cdLabel.replace("○○", String.valueOf(cdCount)));
					break;
           					case 9:
							if(kaisuuCount > 301 - 1) {
									kaisuuCount = 0 ;
          			} ;
							kaisuuCount = kaisuuCount + 1;
          					refreshKaisuuText();
          				break;
           					case 10:
							kaisuuCount = kaisuuCount - 1;
          					if(kaisuuCount <= 0) {
          						kaisuuCount = 301;
         			} ;
          				refreshKaisuuText();
          					break;
           					case 11:
          				tspcCount = tspcCount + 1;
							if(tspcCount > 100) {
              					tspcCount = 0 ;
          			} ;
           					kankakuText.setText(tspcTemplate.replace("○○", String.valueOf(tspcCount)));
            					break;
              				case 12:
            					tspcCount = tspcCount - 1;
             					if( tspcCount < 0) {
            					tspcCount = 100;
             					} ;
               					kankakuText.setText(tspcTemplate.replace("○○", String.valueOf(tspcCount)));
                			break;
                			       			// Code 0, the initial value, does nothing.
                			       			default:
           					break;
           				}
			}
			});
	}}
              
}
