/*
 * Hosts a WebView that loads bundled pages and gives their script a native bridge object named
 * "_nb", with a native bottom tab bar beneath it. Page script calls WebBridge for speech,
 * microphone recording, file storage, location, sharing, delivery notifications and WeChat
 * mini-program phone login. Results go back to the page in two ways: by evaluating JavaScript
 * (location callbacks and safe-area CSS variables), or by relaunching this activity with a
 * custom-scheme URI that resolveLaunchUrl turns into query parameters on the local index page. A
 * static weak reference to the live instance lets the static dispatchWeChatAuthResult reach the
 * activity from outside. UI work is funnelled through the main-thread handler h.
 */
package com.talvovex.nhd;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
  /**
   * ttsReady turns true only in the TextToSpeech init callback on success, and speak checks it
   * before using tts.
   */
  private WebView wv; private TextToSpeech tts; private boolean ttsReady=false;
  /**
   * Set in onCreate and cleared in onDestroy; a WeakReference does not keep a destroyed activity
   * from being collected, and get() returns null when no instance is live.
   */
  private static WeakReference<MainActivity> currentInstance = new WeakReference<>(null);
  /**
   * The invite code and state below are written into this private preferences file and read back
   * once by the consume methods.
   */
  private static final String PREFS_NAME = "fuel_app_wechat";
  private static final String PREF_WECHAT_INVITE = "wechat_invite_code";
  private static final String PREF_WECHAT_STATE = "wechat_state";
  /**
   * launchWeChatMiniPhoneAuth and initWeChatSdk stop early when these identifiers are empty.
   */
  private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  private static final String WECHAT_MINI_ORIGINAL_ID = "gh_YOUR_MINI_ORIGINAL_ID";
  private ValueCallback<Uri[]> uploadMessage;
  /**
   * audioRecording is volatile because the recording thread polls it in its loop while
   * stopNativeRecording clears it from the bridge thread.
   */
  private AudioRecord audioRecord; private volatile boolean audioRecording=false; private String audioFilePath;
  private LinearLayout navBar; private LocationManager lm; private boolean gpsRun=false;
  private LocationListener gpsListener;
  /**
   * Name of the global JavaScript function that receives location fixes; startGpsUpdates replaces
   * it on every call.
   */
  private String gpsCallbackName = "onGpsUpdate";
  /**
   * WebView calls JavascriptInterface methods on a background thread, so anything touching views,
   * TTS or the LocationManager setup is posted to this main-looper handler.
   */
  private Handler h=new Handler(Looper.getMainLooper());
  private ExecutorService exe=Executors.newSingleThreadExecutor();
  /**
   * Tab views in display order; each carries its tab key as its tag, which updateTabStyle compares
   * against.
   */
  private ArrayList<View> navItems=new ArrayList<>();
  /**
   * -1 means no insets received yet, so the first listener call always counts as a change;
   * cssInset maps -1 to 0 if a page finishes loading before then.
   */
  private int lastTopInset = -1;
  private int lastBottomInset = -1;
  private IWXAPI wxApi;

  // Converts a window inset in physical pixels to CSS pixels.
  private int cssInset(int pixels) {
    // Divides by screen density and rounds; for example 72 px at density 3.0 gives 24 CSS px, and
    // zero, negatives and the -1 sentinel give 0.
    if (pixels <= 0) return 0;
    float density = getResources().getDisplayMetrics().density;
    // The negated comparison also catches NaN, not just zero or negative values.
    if (!(density > 0f)) density = 1f;
    return Math.max(0, Math.round(pixels / density));
  }

  /**
   * Registered with the WebView as "_nb", so every page reaches these methods as window._nb.*;
   * methods that touch UI post their work to h, while the file and recording methods run directly
   * on the bridge thread.
   */
  private class WebBridge {
    /**
     * QUEUE_FLUSH cuts off any utterance still playing; calls made before TTS finishes
     * initialising are dropped.
     */
    @JavascriptInterface public void speak(String t){h.post(()->{if(ttsReady&&tts!=null)tts.speak(t,TextToSpeech.QUEUE_FLUSH,null,null);});}
    @JavascriptInterface public void showNav(){h.post(()->{if(navBar!=null)navBar.setVisibility(View.VISIBLE);});}
    @JavascriptInterface public void hideNav(){h.post(()->{if(navBar!=null)navBar.setVisibility(View.GONE);});}
    /**
     * Records 16 kHz mono 16-bit PCM into voice_temp.pcm in the files directory, with a buffer
     * twice the platform minimum (4096 when the minimum is an error code). It returns at once if a
     * recording is already running or the recorder fails to initialise or start. The spawned
     * thread writes raw samples until audioRecording is cleared, then closes the file and stops
     * and releases the recorder itself. Any exception here leaves audioRecording false.
     */
    @JavascriptInterface public void startNativeRecording(){if(audioRecording)return;try{int bs=AudioRecord.getMinBufferSize(16000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);if(bs<=0)bs=4096;audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC,16000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,bs*2);if(audioRecord.getState()!=AudioRecord.STATE_INITIALIZED){audioRecord=null;return;}audioRecord.startRecording();if(audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING){audioRecord.release();audioRecord=null;return;}audioFilePath=getFilesDir()+"/voice_temp.pcm";audioRecording=true;final AudioRecord rec=audioRecord;final int bufSize=bs;new Thread(()->{FileOutputStream fos=null;byte[]buf=new byte[bufSize];try{fos=new FileOutputStream(audioFilePath);while(audioRecording){int r=rec.read(buf,0,bufSize);if(r>0)fos.write(buf,0,r);}}catch(Exception e){Log.e("REC","thr",e);}finally{if(fos!=null)try{fos.close();}catch(Exception e){}try{rec.stop();}catch(Exception e){};try{rec.release();}catch(Exception e){}}}).start();}catch(Exception e){Log.e("REC","start",e);audioRecording=false;}}
    /**
     * Clears the flag, waits 120 ms for the writer loop to see it, then returns the whole file as
     * unwrapped Base64 and deletes it. A missing file, a file under 100 bytes or any error gives
     * "". For example, one second of audio is 16000 × 2 = 32000 bytes, which encodes to 42668
     * characters.
     */
    @JavascriptInterface public String stopNativeRecording(){audioRecording=false;try{Thread.sleep(120);}catch(Exception e){}try{File f=new File(audioFilePath);if(!f.exists()||f.length()<100)return "";FileInputStream fis=new FileInputStream(f);byte[]d=new byte[(int)f.length()];fis.read(d);fis.close();f.delete();return Base64.encodeToString(d,Base64.NO_WRAP);}catch(Exception e){Log.e("REC","stop",e);return "";}}
    @JavascriptInterface
    public void startGPS(){
      // Uses the default page callback name onGpsUpdate.
      startGpsUpdates("onGpsUpdate");
    }
    @JavascriptInterface
    public void saveFile(String fn,String d){
      try{
        File adir=new File(getFilesDir(),"audio");
        if(!adir.exists())adir.mkdirs();
        // The canonical path must lie strictly inside the audio directory, so names such as "../x"
        // or an empty name resolving to the directory itself are refused silently. Existing files
        // are overwritten, and invalid Base64 throws, which is caught and logged.
        File f=new File(adir,fn);if(!f.getCanonicalPath().startsWith(adir.getCanonicalPath()+File.separator))return;FileOutputStream fos=new FileOutputStream(f);
        fos.write(Base64.decode(d,Base64.DEFAULT));fos.close();
      }catch(Exception e){Log.e("FILE","save",e);}
    }
    @JavascriptInterface
    public String loadFile(String fn){
      try{
        File adir=new File(getFilesDir(),"audio"),f=new File(adir,fn);
        // Applies the same containment check as saveFile, and a missing file also returns "". The
        // result uses Base64.DEFAULT, which inserts line breaks, unlike the NO_WRAP output of
        // stopNativeRecording.
        if(!f.exists()||!f.getCanonicalPath().startsWith(adir.getCanonicalPath()+File.separator))return "";
        FileInputStream fis=new FileInputStream(f);
        ByteArrayOutputStream bo=new ByteArrayOutputStream();
        byte[]b=new byte[4096];int n;while((n=fis.read(b))!=-1)bo.write(b,0,n);
        fis.close();
        return Base64.encodeToString(bo.toByteArray(),Base64.DEFAULT);
      }catch(Exception e){return "";}
    }
    @JavascriptInterface
    public void startWatchingPosition(String cb){startGpsUpdates(cb);}
    @JavascriptInterface
    public void shareText(final String subject, final String text){
      h.post(()->{
        try{
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
          intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
          // Null extras become empty strings, and an empty subject gives the chooser a fixed
          // title.
          Intent chooser = Intent.createChooser(intent, subject == null || subject.isEmpty() ? "分享" : subject);
          startActivity(chooser);
        }catch(Exception e){
          Log.e("SHARE","shareText",e);
        }
      });
    }
    @JavascriptInterface
    public void openExternalUrl(final String url){
      h.post(()->{
        try{
          // Any scheme goes to ACTION_VIEW; if no app handles it, the exception is caught and
          // logged.
          if(url==null||url.trim().isEmpty())return;
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(intent);
        }catch(Exception e){
          Log.e("OPEN","openExternalUrl",e);
        }
      });
    }
    @JavascriptInterface
    public void startDeliveryStatusNotifications(String token){
      // On Android 13 and later it asks for the notification permission before passing the token
      // to DeliveryStatusService.sync; the request does not wait for the user's answer.
      requestNotificationPermissionIfNeeded();
      DeliveryStatusService.sync(MainActivity.this, token, "");
    }
    @JavascriptInterface
    public void stopDeliveryStatusNotifications(){
      DeliveryStatusService.clear(MainActivity.this);
    }
    @JavascriptInterface
    public void wechatLogin(String baseUrl, String inviteCode){
      // Delegates to wechatPhoneLogin, which does not use baseUrl.
      wechatPhoneLogin(baseUrl, inviteCode);
    }
    @JavascriptInterface
    public void wechatPhoneLogin(String baseUrl, String inviteCode){
      h.post(()->{
        try{
          // When the mini program cannot be launched, an error is sent through
          // dispatchWeChatAuthResult, which reloads the page with wechat_error set.
          if(launchWeChatMiniPhoneAuth(inviteCode)) return;
          dispatchWeChatAuthResult("", "", "请先安装微信后再使用手机号一键登录");
        }catch(Exception e){
          Log.e("WECHAT","wechatPhoneLogin",e);
          dispatchWeChatAuthResult("", "", "无法打开微信手机号授权页");
        }
      });
    }
  }

  /**
   * Drops the query from the current URL and reloads with only the tab key; for example
   * index.html?launch_token=x becomes index.html?tab=orders, losing launch parameters. Unknown
   * keys do nothing.
   */
  private void switchTab(String tab) {
    if (tab.equals("home")) { wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=home"); }
    else if (tab.equals("orders")) { wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=orders"); }
    else if (tab.equals("inventory")) { wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=inventory"); }
    else if (tab.equals("profile")) { wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=profile"); }
  }

  /**
   * Only tel: URLs are taken over, opening the dialer with the number filled in; every other URL
   * returns false so the WebView loads it itself. On failure it shows a toast but still returns
   * true, so the WebView does not try to load the tel: URL.
   */
  private boolean handleExternalScheme(String url) {
    try {
      if (url == null || url.trim().isEmpty()) return false;
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      if (scheme == null) return false;
      if (!"tel".equals(scheme.toLowerCase(Locale.ROOT))) return false;
      Intent intent = new Intent(Intent.ACTION_DIAL, uri);
      startActivity(intent);
      return true;
    } catch (Exception e) {
      Log.e("WV", "handleExternalScheme", e);
      Toast.makeText(this, "暂时无法打开拨号界面", Toast.LENGTH_SHORT).show();
      return true;
    }
  }

  /**
   * Gives the tab whose tag equals active the bar colour and makes all others transparent.
   */
  private void updateTabStyle(String active) {
    for(int i=0;i<navItems.size();i++){
      View item=navItems.get(i);
      if(item.getTag()!=null&&item.getTag().equals(active)){
        item.setBackgroundColor(Color.parseColor("#2e7d32"));
      } else {
        item.setBackgroundColor(Color.TRANSPARENT);
      }
    }
  }

  @Override protected void onCreate(Bundle s){
    super.onCreate(s);
    Window window=getWindow();
    // The app draws edge to edge; system bar space is handled by the insets listener below rather
    // than by window fitting.
    WindowCompat.setDecorFitsSystemWindows(window,false);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.parseColor("#ffffff"));
    // Dark status bar icons need API 23 and dark navigation bar icons need API 26, so each flag is
    // added only on those versions.
    int systemUiVisibility=View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M?View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR:View.SYSTEM_UI_FLAG_VISIBLE);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
      systemUiVisibility|=View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }
    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
      WindowManager.LayoutParams layoutParams=window.getAttributes();
      // From API 28, content may extend into short-edge display cutouts.
      PlatformApi.setLayoutInDisplayCutoutMode(layoutParams,WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
      window.setAttributes(layoutParams);
    }

    LinearLayout root=new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // The WebView is transparent, so this root colour shows wherever the page does not paint,
    // including behind the status bar.
    root.setBackgroundColor(Color.parseColor("#ff8c3d"));
    ViewGroup.LayoutParams rootLp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    root.setLayoutParams(rootLp);

    wv=new WebView(this);
    // Zero height with weight 1 lets the WebView fill whatever the nav bar leaves.
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1);
    wv.setLayoutParams(lp);
    wv.setBackgroundColor(Color.TRANSPARENT);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
      wv.setForceDarkAllowed(false);
    }
    wv.getSettings().setJavaScriptEnabled(true);
    wv.getSettings().setDomStorageEnabled(true);
    wv.getSettings().setAllowFileAccess(true);
    wv.getSettings().setAllowContentAccess(true);
    wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    wv.getSettings().setLoadWithOverviewMode(true);
    wv.getSettings().setUseWideViewPort(true);
    wv.getSettings().setBuiltInZoomControls(true);
    wv.getSettings().setDisplayZoomControls(false);
    wv.getSettings().setDatabaseEnabled(true);
    wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    wv.getSettings().setDefaultTextEncodingName("utf-8");
    wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    // Exposes the bridge before any page loads; helper functions are added on top of it in
    // onPageFinished.
    wv.addJavascriptInterface(new WebBridge(),"_nb");
    wv.setWebChromeClient(new WebChromeClient(){
      @Override public boolean onConsoleMessage(ConsoleMessage m){Log.d("WV",m.message()+" -- "+m.sourceId()+":"+m.lineNumber());return true;}
      // Keeps the page's callback for onActivityResult (request code 10001); returning true
      // commits the app to calling it. Any single file of any type may be picked.
      @Override public boolean onShowFileChooser(WebView w,ValueCallback<Uri[]> fp,FileChooserParams fcp){
        uploadMessage=fp;Intent i=new Intent(Intent.ACTION_GET_CONTENT);i.setType("*/*");startActivityForResult(Intent.createChooser(i,"选择文件"),10001);return true;
      }
    });
    wv.setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView w,String u){
        return handleExternalScheme(u);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest request){
        // Newer WebViews call this overload; both forms route to handleExternalScheme.
        return request != null && handleExternalScheme(String.valueOf(request.getUrl()));
      }
      @Override public void onPageStarted(WebView w,String u,android.graphics.Bitmap f){Log.d("WV","onPageStarted: "+u);}
      @Override public void onReceivedError(WebView w,int code,String d,String u){Log.e("WV","onReceivedError: "+code+" - "+d+" - "+u);}
      @Override public void onPageFinished(WebView w,String u){
        Log.d("WV","onPageFinished: "+u);
        // Each new document has a fresh window, so the _nbPlus guard adds the sp and tk helpers
        // once per page (tk reads farmer_token from localStorage). The safe-area variables are
        // applied again because the insets listener only sends values when they change, and a
        // newly loaded page has not received them.
        w.evaluateJavascript(
          "if(!window._nbPlus){"+
          "window._nbPlus=true;"+
          "var _nb=window._nb;"+
          "_nb.sp=function(t){_nb.speak(t);};"+
          "_nb.tk=function(){return localStorage.getItem('farmer_token')||'';};"+
          "}"+
          "document.documentElement.style.setProperty('--android-safe-top','"+cssInset(lastTopInset)+"px');"+
          "document.documentElement.style.setProperty('--android-safe-bottom','"+cssInset(lastBottomInset)+"px');",
          null
        );
      }
    });

    // 56 dp converted to pixels for the bar height.
    int navH=(int)(56*getResources().getDisplayMetrics().density);
    navBar=new LinearLayout(this);
    navBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,navH));
    navBar.setOrientation(LinearLayout.HORIZONTAL);
    navBar.setBackgroundColor(Color.parseColor("#2e7d32"));
    navBar.setGravity(Gravity.CENTER);

    // Each row holds the icon, the label and the key passed to switchTab and used as the view tag.
    String[][] tabs={{"🏠","首页","home"},{"📋","订单","orders"},{"🛢","库存","inventory"},{"👤","我的","profile"}};
    for(int i=0;i<tabs.length;i++){
      final String[] t=tabs[i];
      LinearLayout tab=new LinearLayout(this);
      tab.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
      tab.setOrientation(LinearLayout.VERTICAL);
      tab.setGravity(Gravity.CENTER);
      tab.setPadding(0,4,0,4);

      TextView ic=new TextView(this);
      ic.setText(t[0]);ic.setTextSize(20);ic.setTextColor(Color.WHITE);ic.setGravity(Gravity.CENTER);
      TextView tv=new TextView(this);
      tv.setText(t[1]);tv.setTextSize(10);tv.setTextColor(Color.WHITE);tv.setGravity(Gravity.CENTER);
      tab.addView(ic);tab.addView(tv);
      tab.setTag(t[2]);
      final String tag=t[2];
      tab.setOnClickListener(new View.OnClickListener(){
        // The highlight is updated before navigating, so it changes even when the reload fails.
        @Override public void onClick(View v){updateTabStyle(tag);switchTab(tag);}
      });
      navItems.add(tab);navBar.addView(tab);
    }

    root.addView(wv);
    // The bar starts hidden; the page reveals it with _nb.showNav().
    navBar.setVisibility(View.GONE);root.addView(navBar);
    updateTabStyle("home");

    setContentView(root);
    getWindow().setNavigationBarColor(Color.parseColor("#ffffff"));
    root.setFitsSystemWindows(false);
    // Sends top and bottom insets to the page as CSS variables only when either one changes, and
    // pads the nav bar by the bottom inset so its tabs sit above the system navigation area. For
    // example, a bottom inset of 126 px at density 3.0 sets --android-safe-bottom to 42px.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){
      @Override public android.view.WindowInsets onApplyWindowInsets(View v,android.view.WindowInsets insets){
        int top=insets.getSystemWindowInsetTop();
        int bottom=insets.getSystemWindowInsetBottom();
        if(top!=lastTopInset||bottom!=lastBottomInset){
          lastTopInset=top;
          lastBottomInset=bottom;
          wv.evaluateJavascript(
            "document.documentElement.style.setProperty('--android-safe-top','"+cssInset(top)+"px');"+
            "document.documentElement.style.setProperty('--android-safe-bottom','"+cssInset(bottom)+"px');",
            null
          );
        }
        v.setPadding(0,0,0,0);
        wv.setPadding(0,0,0,0);
        wv.setClipToPadding(false);
        wv.setFitsSystemWindows(false);
        navBar.setPadding(0,0,0,bottom);
        // Consuming the insets stops them from being applied again to child views; API 30 uses the
        // CONSUMED constant instead of the older method.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?android.view.WindowInsets.CONSUMED:insets.consumeSystemWindowInsets();
      }
    });
    // Asks for an inset pass, so the listener runs once the view is attached.
    root.requestApplyInsets();
    // The static instance and the WeChat API are set before the first page loads, so a page can
    // start login at once.
    currentInstance=new WeakReference<>(this);
    initWeChatSdk();
    wv.loadUrl(resolveLaunchUrl(getIntent()));
    // A token saved under "fuel_app_delivery_status" is passed back to DeliveryStatusService at
    // each start.
    SharedPreferences deliveryPrefs=getSharedPreferences("fuel_app_delivery_status",MODE_PRIVATE);
    String savedDeliveryToken=deliveryPrefs.getString("token","");
    if(savedDeliveryToken!=null&&!savedDeliveryToken.trim().isEmpty()){
      DeliveryStatusService.sync(this,savedDeliveryToken,"");
    }
    initTTS();checkPerms();
  }

  private String resolveLaunchUrl(Intent intent){
    String fallback="file:///android_asset/www/index.html";
    if(intent==null) return fallback;
    String explicitUrl=intent.getStringExtra("url");
    if(explicitUrl!=null&&!explicitUrl.isEmpty()&&isLaunchPageUrl(explicitUrl)) return explicitUrl;
    Uri data=intent.getData();
    if(data!=null&&"youjisongfarmer".equalsIgnoreCase(data.getScheme())){
      Uri.Builder builder=Uri.parse(fallback).buildUpon();
      String launchToken=data.getQueryParameter("launch_token");
      String wechatCode=data.getQueryParameter("wechat_code");
      String wechatError=data.getQueryParameter("wechat_error");
      String miniCode=data.getQueryParameter("mini_code");
      String phoneCode=data.getQueryParameter("phone_code");
      String wechatInviteCode=data.getQueryParameter("wechat_invite_code");
      if(launchToken!=null&&!launchToken.trim().isEmpty()){
        builder.appendQueryParameter("launch_token",launchToken.trim());
      }
      if(wechatCode!=null&&!wechatCode.trim().isEmpty()){
        builder.appendQueryParameter("wechat_code",wechatCode.trim());
      }
      if(wechatError!=null&&!wechatError.trim().isEmpty()){
        builder.appendQueryParameter("wechat_error",wechatError.trim());
      }
      if(miniCode!=null&&!miniCode.trim().isEmpty()){
        builder.appendQueryParameter("mini_code",miniCode.trim());
      }
      if(phoneCode!=null&&!phoneCode.trim().isEmpty()){
        builder.appendQueryParameter("phone_code",phoneCode.trim());
      }
      if(wechatInviteCode!=null&&!wechatInviteCode.trim().isEmpty()){
        builder.appendQueryParameter("wechat_invite_code",wechatInviteCode.trim());
      }
      return builder.build().toString();
    }
    return fallback;
  }

  private boolean isLaunchPageUrl(String url){
    try{
      Uri uri=Uri.parse(url);
      String authority=uri.getAuthority();
      String path=uri.getPath();
      return "file".equalsIgnoreCase(uri.getScheme())
        &&(authority==null||authority.isEmpty())
        &&path!=null&&path.startsWith("/android_asset/www/")&&!path.contains("..");
    }catch(Exception e){
      return false;
    }
  }

  /**
   * Auth results relaunch the activity with CLEAR_TOP and SINGLE_TOP, so they arrive here;
   * setIntent keeps getIntent current, and the page is reloaded with the new parameters.
   */
  @Override protected void onNewIntent(Intent intent){
    super.onNewIntent(intent);
    setIntent(intent);
    if(wv!=null){
      wv.loadUrl(resolveLaunchUrl(intent));
    }
  }

  private SharedPreferences getWechatPrefs(){
    return getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
  }

  /**
   * Null is stored as "", and other values are trimmed.
   */
  private void persistWechatInviteCode(String inviteCode){
    getWechatPrefs().edit().putString(PREF_WECHAT_INVITE,inviteCode==null?"":inviteCode.trim()).apply();
  }

  /**
   * Reads and then removes the value, so a stored invite code is handed out at most once; "" means
   * nothing was stored.
   */
  private String consumeWechatInviteCode(){
    SharedPreferences prefs=getWechatPrefs();
    String inviteCode=prefs.getString(PREF_WECHAT_INVITE,"");
    prefs.edit().remove(PREF_WECHAT_INVITE).apply();
    return inviteCode==null?"":inviteCode;
  }

  private void persistWechatState(String state){
    getWechatPrefs().edit().putString(PREF_WECHAT_STATE,state==null?"":state.trim()).apply();
  }

  /**
   * Read-once like the invite code; an empty result turns off the state comparison in
   * dispatchWeChatAuthResult.
   */
  private String consumeWechatState(){
    SharedPreferences prefs=getWechatPrefs();
    String state=prefs.getString(PREF_WECHAT_STATE,"");
    prefs.edit().remove(PREF_WECHAT_STATE).apply();
    return state==null?"":state;
  }

  private boolean launchWeChatSdkAuth(String inviteCode){
    return false;
  }

  /**
   * Creates and registers the WeChat API object; on an empty id or an exception, wxApi stays null
   * and callers treat login as unavailable.
   */
  private void initWeChatSdk(){
    try{
      if(WECHAT_APP_ID.isEmpty()) return;
      wxApi=WXAPIFactory.createWXAPI(this,WECHAT_APP_ID,true);
      wxApi.registerApp(WECHAT_APP_ID);
    }catch(Exception e){
      Log.e("WECHAT","initWeChatSdk",e);
    }
  }

  /**
   * Returns false unless both ids are set, the API object exists and the WeChat package is
   * installed (getPackageInfo throws otherwise). It then opens the login page of the release mini
   * program and returns the result of sendReq. For example, invite " A 1 " gives the path
   * /pages/login/index?app_auth=1&invite_code=A%201.
   */
  private boolean launchWeChatMiniPhoneAuth(String inviteCode){
    try{
      if(WECHAT_APP_ID.isEmpty()) return false;
      if(WECHAT_MINI_ORIGINAL_ID.isEmpty()) return false;
      if(WECHAT_MINI_ORIGINAL_ID.startsWith("gh_")) Log.e("WECHAT","小程序原始ID已配置: "+WECHAT_MINI_ORIGINAL_ID);
      if(wxApi==null) initWeChatSdk();
      if(wxApi==null) return false;
      try{
        getPackageManager().getPackageInfo("com.tencent.mm",0);
      }catch(Exception e){
        return false;
      }
      StringBuilder path=new StringBuilder("/pages/login/index?app_auth=1");
      if(inviteCode!=null&&!inviteCode.trim().isEmpty()){
        path.append("&invite_code=").append(Uri.encode(inviteCode.trim()));
      }
      // Stored even when blank, replacing any earlier code, so dispatchWeChatAuthResult adds it to
      // the result URI later.
      persistWechatInviteCode(inviteCode);
      WXLaunchMiniProgram.Req req=new WXLaunchMiniProgram.Req();
      req.userName=WECHAT_MINI_ORIGINAL_ID;
      req.path=path.toString();
      req.miniprogramType=WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
      return wxApi.sendReq(req);
    }catch(Exception e){
      Log.e("WECHAT","launchWeChatMiniPhoneAuth",e);
      return false;
    }
  }

  private void openWechatLandingPage(String baseUrl,String inviteCode){
    String apiOrigin=BuildConfig.WECHAT_API_BASE;
    if(baseUrl!=null&&!baseUrl.trim().isEmpty()){
      try{
        Uri apiUri=Uri.parse(baseUrl);
        if(apiUri.getScheme()!=null&&apiUri.getHost()!=null){
          StringBuilder sb=new StringBuilder();
          sb.append(apiUri.getScheme()).append("://").append(apiUri.getHost());
          if(apiUri.getPort()>0) sb.append(":").append(apiUri.getPort());
          apiOrigin=sb.toString();
        }
      }catch(Exception ignored){}
    }
    Uri.Builder builder=Uri.parse(apiOrigin+"/wechat-register.html").buildUpon();
    builder.appendQueryParameter("source","app");
    builder.appendQueryParameter("launch","app");
    if(inviteCode!=null&&!inviteCode.trim().isEmpty()){
      builder.appendQueryParameter("invite_code",inviteCode.trim());
    }
    Intent intent=new Intent(Intent.ACTION_VIEW,builder.build());
    startActivity(intent);
  }

  /**
   * Shorthand for results with no mini or phone code.
   */
  public static void dispatchWeChatAuthResult(String wechatCode,String state,String wechatError){
    dispatchWeChatAuthResult(wechatCode,state,wechatError,"","");
  }

  public static void dispatchWeChatAuthResult(String wechatCode,String state,String wechatError,String miniCode,String phoneCode){
    MainActivity instance=currentInstance.get();
    if(instance==null) return;
    instance.h.post(()->{
      String inviteCode=instance.consumeWechatInviteCode();
      String expectedState=instance.consumeWechatState();
      Uri.Builder builder=Uri.parse("youjisongfarmer://auth").buildUpon();
      if(wechatCode!=null&&!wechatCode.trim().isEmpty()){
        builder.appendQueryParameter("wechat_code",wechatCode.trim());
      }
      if(miniCode!=null&&!miniCode.trim().isEmpty()){
        builder.appendQueryParameter("mini_code",miniCode.trim());
      }
      if(phoneCode!=null&&!phoneCode.trim().isEmpty()){
        builder.appendQueryParameter("phone_code",phoneCode.trim());
      }
      if(wechatError!=null&&!wechatError.trim().isEmpty()){
        builder.appendQueryParameter("wechat_error",wechatError.trim());
      }
      if(inviteCode!=null&&!inviteCode.trim().isEmpty()){
        builder.appendQueryParameter("wechat_invite_code",inviteCode.trim());
      }
      // Compared only when both the received and the expected state are non-empty; on a mismatch
      // every parameter, the invite code included, is replaced by a single error.
      if(state!=null&&!state.trim().isEmpty()&&!expectedState.isEmpty()&&!state.trim().equals(expectedState)){
        builder.clearQuery();
        builder.appendQueryParameter("wechat_error","微信授权状态校验失败");
      }
      Intent intent=new Intent(instance,MainActivity.class);
      // Together these flags bring back the existing instance and deliver the intent to
      // onNewIntent instead of stacking a new activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.setData(builder.build());
      instance.startActivity(intent);
    });
  }

  /**
   * Uses request code 101, which onRequestPermissionsResult does not react to.
   */
  private void requestNotificationPermissionIfNeeded(){
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&(PlatformApi.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)){
      PlatformApi.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},101);
    }
  }

  /**
   * ttsReady is set only when the engine reports SUCCESS; the Chinese locale is applied at that
   * moment.
   */
  private void initTTS(){tts=new TextToSpeech(this,s->{if(s==TextToSpeech.SUCCESS){tts.setLanguage(Locale.CHINESE);ttsReady=true;}});}
  /**
   * Collects whichever of the microphone and the two location permissions are missing and asks for
   * them in one request, code 100.
   */
  private void checkPerms(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){ArrayList<String> l=new ArrayList<>();if(PlatformApi.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)l.add(Manifest.permission.RECORD_AUDIO);if(PlatformApi.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)l.add(Manifest.permission.ACCESS_FINE_LOCATION);if(PlatformApi.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)l.add(Manifest.permission.ACCESS_COARSE_LOCATION);if(!l.isEmpty())PlatformApi.requestPermissions(this,l.toArray(new String[0]),100);}}
  /**
   * Starts location for each granted location permission; when both are granted startGPS runs
   * twice, and the second call replaces the first listener.
   */
  @Override public void onRequestPermissionsResult(int c,String[]p,int[]r){super.onRequestPermissionsResult(c,p,r);if(c==100){for(int i=0;i<p.length;i++){if(r[i]==PackageManager.PERMISSION_GRANTED){String x=p[i];if(x.equals(Manifest.permission.ACCESS_FINE_LOCATION)||x.equals(Manifest.permission.ACCESS_COARSE_LOCATION))startGPS();}}}}

  /**
   * The JavascriptInterface annotation matters only on the object passed to
   * addJavascriptInterface; page script reaches the WebBridge copy.
   */
  @JavascriptInterface
  public void startWatchingPosition(String cb){startGpsUpdates(cb);}

  /**
   * Runs on the main thread and needs fine or coarse location permission. It removes any earlier
   * listener and sends the last known fix (GPS first, then network) at once. It then asks for
   * updates every 2 s with no minimum distance, from GPS and also from the network provider. Each
   * fix reaches the page as an object such as {"lat":31.2,"lng":121.5,"acc":12.0}.
   */
  private void startGpsUpdates(String callback){
    h.post(()->{
      try{
      gpsCallbackName = (callback == null || callback.trim().isEmpty()) ? "onGpsUpdate" : callback.trim();
      lm=(LocationManager)getSystemService(LOCATION_SERVICE);if(lm==null)return;
      if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){gpsRun=false;return;}
      if(gpsListener!=null){try{lm.removeUpdates(gpsListener);}catch(Exception e){}}
      gpsListener=new LocationListener(){
        @Override public void onLocationChanged(Location loc){
          String d="{\"lat\":"+loc.getLatitude()+",\"lng\":"+loc.getLongitude()+",\"acc\":"+loc.getAccuracy()+"}";
          String cb = (gpsCallbackName == null || gpsCallbackName.isEmpty()) ? "onGpsUpdate" : gpsCallbackName;
          // The call is guarded, so fixes that arrive before the page defines the callback are
          // dropped.
          wv.evaluateJavascript("if(window['"+cb+"'])window['"+cb+"']("+d+")",null);
        }
        @Override public void onProviderDisabled(String p){}
        @Override public void onProviderEnabled(String p){}
        @Override public void onStatusChanged(String p,int s,Bundle e){}
      };
      gpsRun=true;
      try{
        Location last=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(last==null)last=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(last!=null)gpsListener.onLocationChanged(last);
      }catch(Exception e){}
      // If the GPS request throws, network is tried; if both fail, gpsRun is cleared and the
      // method returns.
      try{lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,0,gpsListener,Looper.getMainLooper());}catch(Exception e){try{lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,2000,0,gpsListener,Looper.getMainLooper());}catch(Exception e2){gpsRun=false;Log.e("GPS","startGpsUpdates",e2);return;}}
      // Network updates are requested as well, so the page can receive fixes from both providers
      // one after another.
      try{lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,2000,0,gpsListener,Looper.getMainLooper());}catch(Exception e){}
      }catch(Exception e){gpsRun=false;Log.e("GPS","startGpsUpdates",e);}
    });
  }

  /**
   * Called from onRequestPermissionsResult once location access is granted.
   */
  @JavascriptInterface
  public void startGPS(){
    startGpsUpdates("onGpsUpdate");
  }

  @JavascriptInterface
  public void saveFile(String fn,String d){
    try{
      File adir=new File(getFilesDir(),"audio");
      if(!adir.exists())adir.mkdirs();
      File f=new File(adir,fn);if(!f.getCanonicalPath().startsWith(adir.getCanonicalPath()+File.separator))return;FileOutputStream fos=new FileOutputStream(f);
      fos.write(Base64.decode(d,Base64.DEFAULT));fos.close();
    }catch(Exception e){Log.e("FILE","save",e);}
  }

  @JavascriptInterface
  public String loadFile(String fn){
    try{
      File adir=new File(getFilesDir(),"audio"),f=new File(adir,fn);
      if(!f.exists()||!f.getCanonicalPath().startsWith(adir.getCanonicalPath()+File.separator))return "";
      FileInputStream fis=new FileInputStream(f);
      ByteArrayOutputStream bo=new ByteArrayOutputStream();
      byte[]b=new byte[4096];int n;while((n=fis.read(b))!=-1)bo.write(b,0,n);
      fis.close();
      return Base64.encodeToString(bo.toByteArray(),Base64.DEFAULT);
    }catch(Exception e){return "";}
  }

  /**
   * Passes the picked Uri, or null when cancelled or empty, to the stored callback and then clears
   * it, so the next chooser starts with a fresh callback.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==10001&&uploadMessage!=null){Uri[]r=null;if(data!=null&&resultCode==RESULT_OK&&data.getData()!=null)r=new Uri[]{data.getData()};uploadMessage.onReceiveValue(r);uploadMessage=null;}}
  /**
   * Releases the location listener, WebView, TTS and recorder; the static reference is cleared
   * only while it still points to this instance, since a newer instance may already have replaced
   * it.
   */
  @Override protected void onDestroy(){if(lm!=null&&gpsListener!=null){lm.removeUpdates(gpsListener);gpsListener=null;}if(wv!=null){wv.destroy();wv=null;}if(tts!=null){tts.stop();tts.shutdown();tts=null;}if(audioRecord!=null){try{audioRecord.stop();}catch(Exception e){}audioRecord.release();audioRecord=null;}if(currentInstance.get()==this){currentInstance.clear();}super.onDestroy();}
}
