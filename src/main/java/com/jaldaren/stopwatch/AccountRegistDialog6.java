/*
 * Decides which text-to-speech engine package the app wants, checks whether it is installed and
 * whether it is the device default, and shows one of four panels: a store prompt when no speech
 * service exists, a voice-data install offer when the package is already default, a request to
 * switch the default, or a notice that the package is missing. onCreate fills the counters and
 * strings that the show methods turn into text, and loadEngines reads the default from the shared
 * SpeechService.tts. The confirm buttons re-read that default, release SpeechService.tts and tell
 * the listener. Opening also sets static flags of FourFpsStopwatchActivity and clicks its kansetu
 * button after half a second.
 */
package com.jaldaren.stopwatch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/* TTSエンジンに関するダイアログ */
@SuppressLint({ "NewApi", "HandlerLeak", "DefaultLocale"})
public class AccountRegistDialog6 extends Dialog implements View.OnClickListener{
	// Tapping this view steps through the four panels in order and rebuilds each panel's text on
	// the way (see onClick).
	TextView cycleView;
	// Each patternN layout is one panel; a panel is shown by making it VISIBLE, and onClick finds
	// the current panel by which one is visible. visibleLayout is the checkbox row, shown only
	// when Enginesyokika is 2.
	LinearLayout pattern1Layout,pattern2Layout,pattern3Layout,pattern4Layout,visibleLayout;
	
	// storeButton opens storeUri and closes, installPacButton asks the target engine to install
	// voice data, and noInstallButton just closes.
	Button storeButton,installPacButton,noInstallButton;//インストールパッケージ
	
	// Each dialog holds its own. It is never added to a layout and stays GONE, so only
	// performClick reaches it.
	Button dismissButton;
	
	Button changeYesButton,changeNoButton,changeYes2Button,changeNo2Button;//変更はい・いいえ
	TextView recommend2View, recommend3View, recommend4View, settingsLinkView,settingsLink2View,linkView;
	TextView text2View, text4View;
	
	CheckBox checkBox;
	
	// Store page for enginePackage, chosen together with it in onCreate and opened by storeButton
	// and linkView.
	Uri storeUri;
	// From API 14, the number of speech services whose package equals enginePackage; below that, 1
	// if enginePackage is installed. Zero selects the not-installed panel.
	int installedCount;
	// Speech services found; below API 14 it counts enginePackage and com.svox.pico when they are
	// installed. Zero selects the store prompt.
	int serviceCount;
    // engineLabel is the service label of enginePackage, set only when a matching service is found
    // from API 14; it fills the bracketed placeholder of the change panel.
    String engineMessage, engineLabel, defaultEngine, defaultEngineLabel, defaultEnginePackage;
	List<TextToSpeech.EngineInfo> engineInfos;
	List<String> engineLabels;
	List<String> serviceNames;
	PreferenceData preferenceData;
	// Static, so the value set by the last dialog is seen by other code. previousEngine records
	// the default engine at the moment a confirm button released the TTS instance.
	static String enginePackage, previousEngine;
	// 1 while the checkbox is ticked, 0 otherwise; static so it outlasts the dialog.
	static int checkState=0;
	
	/*
	 * あんどろいどのバージョンによって開くエンジンが変わる
	 * Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH-----googleのエンジンパッケージ(com.google.android.tts)
	 * Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH-----espeak(com.googlecode.eyesfree.espeak)又はN2TTS(jp.kddilabs.n2tts)のエンジンパッケージ
	 * 
	*/
	

    private static final LinearLayout.LayoutParams fullLayoutParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
    private Context context;
    private DialogListener listener;
    
    // Set at the end of onCreate and never cleared in this class.
    static boolean initialized=false;
    
    // The system's primary locale; its toString form, such as en_US, fills the placeholders in the
    // messages.
    Locale locale=null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before any content is added, because the window rejects feature requests
		// after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Inflated with no parent; addContentView attaches it below with full-size layout
		// parameters.
		View v =
                LayoutInflater.from(context).inflate(R.layout.regist_dialog6, null);
		
		cycleView = (TextView)v.findViewById(R.id.dialog6test);
		pattern1Layout = (LinearLayout)v.findViewById(R.id.pattern1);
		pattern2Layout = (LinearLayout)v.findViewById(R.id.pattern2);
		pattern3Layout = (LinearLayout)v.findViewById(R.id.pattern3);
		pattern4Layout = (LinearLayout)v.findViewById(R.id.pattern4);
		storeButton = (Button)v.findViewById(R.id.EngineInstall);
		recommend2View = (TextView)v.findViewById(R.id.osusume2);
		installPacButton = (Button)v.findViewById(R.id.Installpac);
		noInstallButton = (Button)v.findViewById(R.id.NoInstall);
		recommend3View = (TextView)v.findViewById(R.id.osusume3);
		settingsLinkView = (TextView)v.findViewById(R.id.Enginehenkou);
		changeYesButton = (Button)v.findViewById(R.id.henkousita);
		changeNoButton = (Button)v.findViewById(R.id.henkousinai);
		recommend4View = (TextView)v.findViewById(R.id.osusume4);
		linkView = (TextView)v.findViewById(R.id.EngineLink);
		settingsLink2View = (TextView)v.findViewById(R.id.Enginehenkou2);
		changeYes2Button = (Button)v.findViewById(R.id.henkousita2);
		changeNo2Button = (Button)v.findViewById(R.id.henkousinai2);
		
		text2View = (TextView)v.findViewById(R.id.d6t2);
		text4View = (TextView)v.findViewById(R.id.d6t4);
		
		visibleLayout = (LinearLayout)v.findViewById(R.id.d6visible);
		
		// Wired in every state so the panels can always be cycled.
		cycleView.setOnClickListener(this);
		
		
		// Only in this state is checkBox looked up; otherwise it stays null and the row is hidden,
		// so the checkbox branches of onClick cannot run.
		if(FourFpsStopwatchActivity.Enginesyokika==2){//ちゃんとインストールされていて、呼びだされているときのみ
			checkBox = (CheckBox)v.findViewById(R.id.d6check);
			visibleLayout.setOnClickListener(this);
			checkBox.setOnClickListener(this);
			checkBox.setChecked(false);
			visibleLayout.setVisibility(View.VISIBLE);
		}else{
			visibleLayout.setVisibility(View.GONE);
		}
		
		
		// From API 24 the configuration holds a locale list, and its first entry is the primary
		// locale.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){//アンドロイド7.0からの書き方
			locale = Resources.getSystem().getConfiguration().getLocales().get(0);
		}else{
			locale = Resources.getSystem().getConfiguration().locale;
		}
		
		preferenceData = new PreferenceData(context);
		// From API 14 the target is com.google.android.tts. Below it, voice language setting 13,
		// or setting 0 with a default locale equal to Locale.JAPAN or Locale.JAPANESE, picks
		// jp.kddilabs.n2tts, and anything else picks com.googlecode.eyesfree.espeak; for example
		// setting 0 on an en_US device picks the latter.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			storeUri = Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.tts");//android4~のエンジンパッケージ
			enginePackage="com.google.android.tts";
		}else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(preferenceData.getVoiceLanguage()==13||(preferenceData.getVoiceLanguage()==0&&Locale.JAPAN.equals(Locale.getDefault()))||(preferenceData.getVoiceLanguage()==0&&Locale.JAPANESE.equals(Locale.getDefault()))){
				//初期設定が13又は初期設定が0で端末の言語がJAPAN又はJAPANESEの場合はN2TTSにする。あとはespeak
			        storeUri = Uri.parse("http://play.google.com/store/apps/details?id=jp.kddilabs.n2tts");//android2~のエンジンパッケージ
			        enginePackage="jp.kddilabs.n2tts";
			}else{
				storeUri = Uri.parse("http://play.google.com/store/apps/details?id=com.googlecode.eyesfree.espeak");//android2~のエンジンパッケージ
				enginePackage="com.googlecode.eyesfree.espeak";
			}
		}

		
		// Counts every service answering the TTS_SERVICE intent and notes whether one of them
		// belongs to enginePackage.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			
			serviceCount = 0;//初期値
			this.installedCount=0;
			this.engineMessage = "端末にインストールされているTTSエンジン\n";
			
	        final PackageManager pm = context.getPackageManager();
	        final Intent intent = new Intent("android.intent.action.TTS_SERVICE");
	        final List<ResolveInfo> services =
	                pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        
			
            this.serviceNames = new ArrayList<String>();
            if (services != null) {
                for (final ResolveInfo service : services) {
                    final ServiceInfo serviceInfo = service.serviceInfo;
                    if (serviceInfo != null) {
                    	
                    	
                        // Entries take the form package----label; loadEngines rebuilds this list
                        // as well.
                        this.serviceNames.add(serviceInfo.packageName +
                                "----" + (String) serviceInfo.loadLabel(pm));
                        
                    	serviceCount++;
                    	
						this.engineMessage = engineMessage + "・"
	                        + (String) serviceInfo.loadLabel(pm)
	                        + "\n";
						// Example: services from com.svox.pico and com.google.android.tts, with
						// the latter as target, give serviceCount 2, installedCount 1 and
						// engineLabel set to the second service's label.
						if(serviceInfo.packageName.equals(enginePackage)){
							this.installedCount++;
		                    this.engineLabel = (String) serviceInfo.loadLabel(pm);
						}
                    }
                }
            }
			
		}else{
			// With no service query, installation is probed by package name; NameNotFoundException
			// means not installed and leaves the counters unchanged.
			PackageManager packageManager = context.getPackageManager();
			try{
				packageManager.getApplicationInfo(enginePackage, 0);
				installedCount++;
				serviceCount++;
			}catch(PackageManager.NameNotFoundException e){
			}
			
			try{
				packageManager.getApplicationInfo("com.svox.pico", 0);
				serviceCount++;
			}catch(PackageManager.NameNotFoundException e){
			}
			
		}
		
        // No service gives the store prompt. Otherwise the default is read, and the panel depends
        // on the target: installed and already default gives the install panel, installed but not
        // default gives the change panel, and missing gives the not-installed panel.
        if (serviceCount==0){	    		              
        	showInstallPrompt();
        } else {
			loadEngines();
			if (installedCount != 0) {
				// Checked against both forms because loadEngines may have replaced the default's
				// package name with its label.
				if (this.defaultEngine.equals(enginePackage) || this.defaultEngine.equals(engineLabel)) {//インストールパッケージがデフォルトになっている場合
					showInstallEngineView();
				} else {//インストールパッケージがデフォルトになっていない場合＝変更しましか？
					showChangeEngineView();
				}				
			}else{//指定のパッケージがインストールされていない場合
				showNotInstalledView();
			}
	    }
        
		initialized = true;
		
        // Created in code and never attached to the view tree.
        this.dismissButton = new Button(context);
        dismissButton.setVisibility(View.GONE);
        dismissButton.setOnClickListener(this);
        
		addContentView(v, fullLayoutParams);
        
        // Keeps the activity's events off while the dialog opens; the Runnable below clears the
        // flag after 500 ms, sets kansetuh to 16 and clicks kansetu.
        FourFpsStopwatchActivity.UIsafe = true;//ダイアログ開いている間イベント呼び出さない
        
		// 0.5秒後にイベント呼び出しを再開し、kansetuボタンを押す
		final Handler handler = new Handler();
		
		// The Handler is bound to the thread running onCreate, so the Runnable runs on that same
		// thread.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
				FourFpsStopwatchActivity.UIsafe = false;
				FourFpsStopwatchActivity.kansetuh = 16;
				FourFpsStopwatchActivity.kansetu.performClick();
		    }
		    
		}, 500);

		
	}
	
	// Keeps the Activity as context; onCreate uses it for inflation, preferences and the package
	// manager.
	public AccountRegistDialog6(Activity context, DialogListener listener) {
		super(context);
		this.context = context;
        this.listener = listener;
	}
	
    // Called after a confirm button has shut down SpeechService.tts and set it to null.
    public interface DialogListener{
        public void onEngineChanged();
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the dialog without calling the listener and reports the key as handled;
        // other keys go to Dialog.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }  
    
	private void loadEngines() {
        // Skipped when Enginesyokika is 0 or less, which leaves defaultEngine unset; otherwise
        // SpeechService.tts must be non-null.
        if (0<FourFpsStopwatchActivity.Enginesyokika) {
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	        this.engineInfos = SpeechService.tts.getEngines();
	        this.engineLabels = new ArrayList<String>();

            // engineLabels holds the labels from getEngines in the same order.
            for (int i = 0; i < this.engineInfos.size(); i++){
                this.engineLabels.add(engineInfos.get(i).label);
            }
            
            // At first this holds the default engine's package name. Below API 14 it stays that
            // way. defaultEnginePackage keeps the package name for the yes buttons.
            this.defaultEngine = this.defaultEnginePackage = SpeechService.tts.getDefaultEngine();
            
            final PackageManager pm = context.getPackageManager();
            final Intent intent = new Intent("android.intent.action.TTS_SERVICE");
            final List<ResolveInfo> services =
                    pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
            
            this.serviceNames = new ArrayList<String>();
            if (services != null) {
                for (final ResolveInfo service : services) {
                    final ServiceInfo serviceInfo = service.serviceInfo;
                    if (serviceInfo != null) {
                        this.serviceNames.add(serviceInfo.packageName +
                                "----" + (String) serviceInfo.loadLabel(pm));
                        // Example: if the default is com.svox.pico and that service's label is L,
                        // defaultEngine becomes L while defaultEnginePackage keeps com.svox.pico;
                        // with no matching service, defaultEngine stays the package name.
                        if(serviceInfo.packageName.equals(this.defaultEngine)){
                        	defaultEngineLabel = (String) serviceInfo.loadLabel(pm);
                        	defaultEngine=defaultEngineLabel;
                        }
                    }
                }
            }

            }else{
            	this.defaultEngine = this.defaultEnginePackage = SpeechService.tts.getDefaultEngine();
            }
        }
    }
	
	
	/**tTSインストールバージョン*/
	private void showInstallPrompt(){

		// storeButton is wired only here, so it responds only once this panel has been built.
		storeButton.setOnClickListener(this);
		
		//strings.xml内のテキストの「○○」を置き換える
		storeButton.setText(context.getString(R.string.d6text6).replace("\u25cb\u25cb", context.getString(R.string.GoogleTTS)));			
		// Both texts take the locale string, for example en_US.
		text2View.setText(context.getString(R.string.d6text2).replace("\u25cb\u25cb", locale.toString()));
		text4View.setText(context.getString(R.string.d6text4).replace("\u25cb\u25cb", locale.toString()));
		
		pattern1Layout.setVisibility(View.VISIBLE);
	}	
	
	/**エンジンのバージョンインストールがされていることの表示*/
	private void showInstallEngineView(){
		
		// Wired here, so these buttons respond only after this panel has been built.
		installPacButton.setOnClickListener(this);
		noInstallButton.setOnClickListener(this);
		 
		//エンジンパッケージごとのテキスト
		if(enginePackage=="com.google.android.tts"){
			// The espeak target gets the same message, and the n2tts target shows the fixed text
			// instead.
			recommend2View.setText(context.getString(R.string.Bmesse).replaceAll("\u25cb\u25cb", locale.toString()));
			
		}else if(enginePackage=="com.googlecode.eyesfree.espeak"){
			recommend2View.setText(context.getString(R.string.Bmesse).replaceAll("\u25cb\u25cb", locale.toString()));
		}else if(enginePackage=="jp.kddilabs.n2tts"){
			recommend2View.setText("error");
		}
		pattern2Layout.setVisibility(View.VISIBLE);
	}
	
	/**エンジン変更View*/
	private void showChangeEngineView(){
		recommend3View.setText(
				context.getString(R.string.Cmesse).replace("\u25cb\u25cb", locale.toString()).
				replace("\u25b3",defaultEngine).replace("\u25a1", "["+engineLabel+"]"));
		// Opens the system TTS settings; the yes and no buttons decide what to do after the user
		// returns.
		settingsLinkView.setOnClickListener(this);
		settingsLinkView.setText(context.getString(R.string.EngineSetLink));
		
		changeYesButton.setOnClickListener(this);
		changeNoButton.setOnClickListener(this);
		
		pattern3Layout.setVisibility(View.VISIBLE);
	}
	
	/**パッケージがインストールされていないときのView*/
	private void showNotInstalledView(){
		
		// Swaps the package name for the GoogleTTS display string used in the messages;
		// enginePackage is static, so later uses see the display string.
		if(enginePackage.equals("com.google.android.tts")){
			enginePackage = context.getString(R.string.GoogleTTS);
		}
		recommend4View.setText(
				context.getString(R.string.Cmesse).replace("\u25cb\u25cb", locale.toString()).
				replace("\u25b3",
						defaultEngine).replace("\u25a1","["+enginePackage+"]")+
				context.getString(R.string.Dmesse));
		// Opens storeUri but, unlike storeButton, leaves the dialog open.
		linkView.setOnClickListener(this);
		linkView.setText(context.getString(R.string.woInstall).replace("\u25cb\u25cb", "["+enginePackage+"]"));
		settingsLink2View.setOnClickListener(this);
		settingsLink2View.setText(context.getString(R.string.EngineSetLink));
		
		changeYes2Button.setOnClickListener(this);
		changeNo2Button.setOnClickListener(this);
		
		pattern4Layout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View view) {
		
		// The order is 1, 2, 3, 4 and back to 1; each step hides the current panel and rebuilds
		// the next one's text and listeners.
		if(view == cycleView){				//表示パターンを順に切り替える
			if(pattern1Layout.getVisibility()==View.VISIBLE){
				pattern1Layout.setVisibility(View.GONE);
				showInstallEngineView();
				pattern2Layout.setVisibility(View.VISIBLE);
			}else if(pattern2Layout.getVisibility()==View.VISIBLE){
				pattern2Layout.setVisibility(View.GONE);
				showChangeEngineView();
				pattern3Layout.setVisibility(View.VISIBLE);
			}
			else if(pattern3Layout.getVisibility()==View.VISIBLE){
				pattern3Layout.setVisibility(View.GONE);
				showNotInstalledView();
				pattern4Layout.setVisibility(View.VISIBLE);
			}else if(pattern4Layout.getVisibility()==View.VISIBLE){
				pattern4Layout.setVisibility(View.GONE);
				showInstallPrompt();
				pattern1Layout.setVisibility(View.VISIBLE);
			}
		}
		
		// Opens the store page for the target and closes the dialog.
		if(view == storeButton){
			Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
			view.getContext().startActivity(intent);
			dismiss();
		}
		if(view == linkView){
			Intent intent2 = new Intent(Intent.ACTION_VIEW, storeUri);
			view.getContext().startActivity(intent2);
		}
		
		// Uses the non-short-circuit |, which gives the same result as || here. From API 14 the
		// settings screen is reached by its action; below that, by naming the settings component
		// directly.
		if(view == settingsLinkView | view == settingsLink2View){
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				Intent intent = new Intent();
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}else{
				Intent intent = new Intent(); 
				intent.addCategory(Intent.CATEGORY_LAUNCHER); 
				ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"); 
				intent.setComponent(cn); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				getContext().startActivity(intent); 
			}
		}
		
		// setPackage limits the install-data request to the target engine; the dialog closes after
		// starting it.
		if(view == installPacButton){
			Intent installIntent = new Intent();
			//インストール対象のエンジンパッケージを指定する
			installIntent.setPackage(enginePackage);
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			context.startActivity(installIntent);
			dismiss();
		}
		if(view == noInstallButton){
			dismiss();
		}
		
		// The TTS instance is released and the listener notified when the reported default equals
		// the chosen package, or when it differs from the default package read at opening. The order
		// is stop, shutdown, null, then listener, so the listener never sees a released but
		// non-null instance.
		if(view == changeYesButton){
			
			// Example: the dialog opened with com.svox.pico as default, the user switched to the
			// target in settings and tapped yes, so this branch matches, the instance is released
			// and the listener runs.
			if(SpeechService.tts.getDefaultEngine().equals(enginePackage)){
			previousEngine = SpeechService.tts.getDefaultEngine();
			
			if(SpeechService.tts.isSpeaking()){
				SpeechService.tts.stop();
			}
			SpeechService.tts.shutdown();
			SpeechService.tts = null;
			
            listener.onEngineChanged();
            
            }else if(!SpeechService.tts.getDefaultEngine().equals(defaultEnginePackage)){//インストールパッケージ以外（ユーザーインストールしている音声エンジンの場合）
    			previousEngine = SpeechService.tts.getDefaultEngine();
    			
    			if(SpeechService.tts.isSpeaking()){
    				SpeechService.tts.stop();
    			}
    			SpeechService.tts.shutdown();
    			SpeechService.tts = null;
    			
                listener.onEngineChanged();
                
            }
            else{
            	
            	// Default unchanged: with menu10Flag false the instance is released without
            	// notifying the listener; otherwise a toast says nothing changed, and
            	// Enginesyokika chooses its text.
            	if(FourFpsStopwatchActivity.menu10Flag==false){
            	SpeechService.tts.shutdown();
				SpeechService.tts = null;
				
            	}else if(FourFpsStopwatchActivity.Enginesyokika==2){
            		Toast.makeText(context,
                            context.getString(R.string.NoChange1),
                            Toast.LENGTH_LONG).show();
            	}else{
            		Toast.makeText(context,
                            context.getString(R.string.NoChange2),
                            Toast.LENGTH_LONG).show();
            	}
			}
			dismiss();
		}
		
		// Gives the same outcome as the unchanged case of changeYesButton.
		if(view == changeNoButton){
			
			if(FourFpsStopwatchActivity.menu10Flag==false){
            	SpeechService.tts.shutdown();
				SpeechService.tts = null;
            }else if(FourFpsStopwatchActivity.Enginesyokika==2){
				Toast.makeText(context,
                        context.getString(R.string.NoChange1),
                        Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context,
                        context.getString(R.string.NoChange2),
                        Toast.LENGTH_LONG).show();
				
			}
			dismiss();
		}
		
		// Mirrors changeYesButton for the not-installed panel.
		if(view == changeYes2Button){
			if(SpeechService.tts.getDefaultEngine().equals(enginePackage)){
			previousEngine = SpeechService.tts.getDefaultEngine();
			
			if(SpeechService.tts.isSpeaking()){
				SpeechService.tts.stop();
			}
			SpeechService.tts.shutdown();
			SpeechService.tts = null;
			
            listener.onEngineChanged();
            
            }else if(!SpeechService.tts.getDefaultEngine().equals(defaultEnginePackage)){//インストールパッケージ以外（ユーザーインストールしている音声エンジンの場合）
    			previousEngine = SpeechService.tts.getDefaultEngine();
    			
    			if(SpeechService.tts.isSpeaking()){
    				SpeechService.tts.stop();
    			}
    			SpeechService.tts.shutdown();
    			SpeechService.tts = null;
    			
                listener.onEngineChanged();
                
                }
            else{
            	if(FourFpsStopwatchActivity.menu10Flag==false){
            	SpeechService.tts.shutdown();
				SpeechService.tts = null;
            }else if(FourFpsStopwatchActivity.Enginesyokika==2){
				
				Toast.makeText(context,
                        context.getString(R.string.NoChange1),
                        Toast.LENGTH_LONG).show();
				
			}else{
				Toast.makeText(context,
                        context.getString(R.string.NoChange2),
                        Toast.LENGTH_LONG).show();
				
			}
			}
			
			dismiss();
		}
		// Mirrors changeNoButton for the not-installed panel.
		if(view == changeNo2Button){
			if(FourFpsStopwatchActivity.menu10Flag==false){
				SpeechService.tts.shutdown();
				SpeechService.tts = null;
				
            }else if(FourFpsStopwatchActivity.Enginesyokika==2){
				
				Toast.makeText(context,
                        context.getString(R.string.NoChange1),
                        Toast.LENGTH_LONG).show();
				
			}else{
				Toast.makeText(context,
                        context.getString(R.string.NoChange2),
                        Toast.LENGTH_LONG).show();
				
			}
			
			dismiss();
		}
		
		// Keeps checkState in step with the tick the checkbox has just taken.
		if(view == checkBox){
			boolean check = checkBox.isChecked();
			
			if(check==true){
				checkState = 1;
			}
			
			if(check==false){
				checkState = 0;
			}
		}
		
		// Taps on the row toggle the box by hand. check is read once beforehand, so the second
		// test does not undo the first; for example, ticked becomes unticked and checkState
		// becomes 0.
		if(view == visibleLayout){
			boolean check = checkBox.isChecked();
			
			if(check==true){
				checkBox.setChecked(false);
				checkState = 0;
			}
			
			if(check==false){
				checkBox.setChecked(true);
				checkState = 1;
			}
		}
	
		// Closes without notifying the listener.
		if(view == dismissButton){//非表示の終了ボタンが押されたらダイアログを閉じる
			dismiss();
		}
	}
	}
