/*
 * Exercises the `_nb` JavaScript bridge that MainActivity gives its WebView by calling bridge
 * methods through MainActivityTest.callBridge and then reading what reached Robolectric's shadows:
 * spoken text, recorded PCM, files under files/audio, location callbacks run as JavaScript, and
 * started intents. Each test builds its own activity with launch() or start(), which drains the
 * main looper and clears earlier started activities, so getNextStartedActivity sees only what the
 * bridge call caused. callBridge also idles the looper after each call, so work the bridge posts
 * to the main thread has run before the assertions.
 */
package com.talvovex.nhd;

import static com.talvovex.nhd.MainActivityTest.INDEX;
import static com.talvovex.nhd.MainActivityTest.callBridge;
import static com.talvovex.nhd.MainActivityTest.idle;
import static com.talvovex.nhd.MainActivityTest.launch;
import static com.talvovex.nhd.MainActivityTest.loadedUrl;
import static com.talvovex.nhd.MainActivityTest.start;
import static com.talvovex.nhd.MainActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Runs under Robolectric, so TextToSpeech, AudioRecord, LocationManager and the WebView are
 * shadows whose recorded calls the tests read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  @Test
  public void speakWaitsForTheEngineThenSpeaks() throws Exception {
    MainActivity activity = launch();
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // The engine has not reported onInit yet, so this text must not reach it; getLastSpokenText
    // stays null.
    callBridge(activity, "speak", "太早");
    assertNull(tts.getLastSpokenText());

    // Completing init by hand with SUCCESS is what lets later calls through to the engine.
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    callBridge(activity, "speak", "您的订单已送达");
    assertEquals("您的订单已送达", tts.getLastSpokenText());
  }

  /** Records these bytes from the microphone, then silence, between start and stop. */
  private static String record(MainActivity activity, byte[] pcm) throws Exception {
    // Counts down once the first chunk has been handed out, which is how the caller knows the
    // recorder has actually read the bytes.
    CountDownLatch served = new CountDownLatch(1);
    // The provider is set through a static setter, so every AudioRecord created after this point
    // reads from this source.
    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // After the first read every call returns 0 bytes, so the recording holds exactly pcm
        // followed by silence.
        if (served.getCount() == 0) return 0;
        // Copies all of pcm at offset; the recorder's buffer must have room for pcm.length bytes
        // past offset, or arraycopy throws.
        System.arraycopy(pcm, 0, data, offset, pcm.length);
        served.countDown();
        return pcm.length;
      }
    });
    callBridge(activity, "startNativeRecording");
    // Waits up to 5 seconds for the recording thread; stopping earlier could end the recording
    // before any bytes were read.
    assertTrue(served.await(5, TimeUnit.SECONDS));
    // The stop call returns the recording as Base64 text, or "" when it is too short, as
    // bridgeEdgeCases checks with 60 bytes.
    return (String) callBridge(activity, "stopNativeRecording");
  }

  @Test
  public void recordingReturnsThePcmAsBase64() throws Exception {
    MainActivity activity = launch();
    byte[] pcm = new byte[640];
    // Each byte is i*7 cut to 8 bits, e.g. index 37 gives 259, stored as 3, so a dropped or
    // reordered byte breaks the equality.
    for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
    // Base64.DEFAULT decodes both wrapped and unwrapped output, so this does not depend on how the
    // bridge encodes.
    assertArrayEquals(pcm, Base64.decode(record(activity, pcm), Base64.DEFAULT));
  }

  @Test
  public void audioFilesAreStoredAndReadBack() throws Exception {
    MainActivity activity = launch();
    byte[] audio = {1, 2, 3, 4, 5};
    // saveFile takes a bare name and Base64 text; NO_WRAP keeps the payload on one line.
    callBridge(activity, "saveFile", "note.pcm", Base64.encodeToString(audio, Base64.NO_WRAP));
    // The bytes land in files/audio/, not directly in files/.
    assertArrayEquals(audio, Files.readAllBytes(new File(activity.getFilesDir(), "audio/note.pcm").toPath()));
    assertArrayEquals(audio, Base64.decode((String) callBridge(activity, "loadFile", "note.pcm"), Base64.DEFAULT));

    // A name that leads out of files/audio is neither written nor read.
    callBridge(activity, "saveFile", "../note.pcm", Base64.encodeToString(audio, Base64.NO_WRAP));
    // "../note.pcm" would resolve to files/note.pcm, so its absence shows the write was refused.
    assertFalse(new File(activity.getFilesDir(), "note.pcm").exists());
    // Puts a real file one level above files/audio, so an empty result below means the read was
    // refused, not that the file was missing.
    Files.write(new File(activity.getFilesDir(), "token.txt").toPath(), audio);
    assertEquals("", callBridge(activity, "loadFile", "../token.txt"));
  }

  /**
   * Accuracy 5f is what appears as "acc":5.0 in the JSON the page receives.
   */
  private static Location fix(double lat, double lng) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lng);
    location.setAccuracy(5f);
    return location;
  }

  /**
   * Enables GPS and seeds a last known fix at 30.5, 114.3; the bridge sends that fix to the page
   * as soon as watching starts, before any update arrives.
   */
  private static ShadowLocationManager gps(Context context) {
    ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5, 114.3));
    return lm;
  }

  @Test
  public void locationFixesGoToThePageCallback() throws Exception {
    // Keeps the controller so the test can destroy the activity at the end.
    ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
    MainActivity activity = controller.get();
    // Fine location must be granted first; without any location permission nothing is sent, as
    // bridgeEdgeCases shows.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager lm = gps(activity);
    // The callback name is used both in the existence check on window and in the call, so a page
    // that has not defined it gets no error.
    callBridge(activity, "startWatchingPosition", "onFix");
    assertEquals("if(window['onFix'])window['onFix']({\"lat\":30.5,\"lng\":114.3,\"acc\":5.0})",
        shadowOf(webView(activity)).getLastEvaluatedJavascript());

    // The new fix reaches the activity's listener only once the main looper runs, hence idle()
    // before reading the JavaScript.
    lm.simulateLocation(fix(30.6, 114.4));
    idle();
    assertEquals("if(window['onFix'])window['onFix']({\"lat\":30.6,\"lng\":114.4,\"acc\":5.0})",
        shadowOf(webView(activity)).getLastEvaluatedJavascript());

    // Destroying the activity stops the updates.
    controller.destroy();
    // An empty request list shows the activity removed its GPS listener when it was destroyed.
    assertTrue(lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void locationStartsWhenThePermissionIsGranted() {
    MainActivity activity = launch();
    gps(activity);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Replays the answer to request code 100 with audio denied and coarse location granted; one
    // granted location permission is enough to start updates, which use the onGpsUpdate callback.
    activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED,
        PackageManager.PERMISSION_GRANTED});
    idle();
    assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().startsWith("if(window['onGpsUpdate'])"));
  }

  @Test
  public void shareOpensAChooserWithSubjectAndText() throws Exception {
    MainActivity activity = launch();
    // Arguments are subject then text; the subject also titles the chooser.
    callBridge(activity, "shareText", "订单", "油已送达");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("订单", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("订单", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("油已送达", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void openExternalUrlStartsAView() throws Exception {
    MainActivity activity = launch();
    callBridge(activity, "openExternalUrl", "https://example.com/help");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Uri.equals compares the string form, so the link must pass through unchanged.
    assertEquals(Uri.parse("https://example.com/help"), view.getData());
  }

  @Test
  public void bridgeEdgeCases() throws Exception {
    MainActivity activity = launch();
    // Recording under 100 bytes and a missing file give "".
    assertEquals("", record(activity, new byte[60]));
    assertEquals("", callBridge(activity, "loadFile", "missing.pcm"));

    // Without location permission nothing is sent; a blank callback name falls back to onGpsUpdate.
    gps(activity);
    // Remembers the JavaScript last run during page setup (the safe-area insets), so an equal
    // value afterwards proves startGPS evaluated nothing.
    String insetsJs = shadowOf(webView(activity)).getLastEvaluatedJavascript();
    callBridge(activity, "startGPS");
    assertEquals(insetsJs, shadowOf(webView(activity)).getLastEvaluatedJavascript());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // A blank name of one space counts as no name.
    callBridge(activity, "startWatchingPosition", " ");
    assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().startsWith("if(window['onGpsUpdate'])"));

    // A blank url starts nothing; an empty subject titles the chooser "分享".
    callBridge(activity, "openExternalUrl", " ");
    assertNull(shadowOf(activity).getNextStartedActivity());
    callBridge(activity, "shareText", "", "t");
    assertEquals("分享", shadowOf(activity).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
  }

  @Test
  public void wechatLoginWithoutWeChatReopensThePageWithAnError() throws Exception {
    ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
    callBridge(controller.get(), "wechatPhoneLogin", "https://api.example", " INV1 ");
    Intent reopen = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals("youjisongfarmer://auth?wechat_error=" + Uri.encode("请先安装微信后再使用手机号一键登录"),
        reopen.getDataString());

    // Handing the reopen intent to the running activity makes it reload the index page with that
    // query, encoded the same way.
    controller.newIntent(reopen);
    assertEquals(INDEX + "?wechat_error=" + Uri.encode("请先安装微信后再使用手机号一键登录"), loadedUrl(controller.get()));
  }

  @Test
  public void wechatLoginRefusedBySdkKeepsTheInviteCode() throws Exception {
    // Registers a package named com.tencent.mm with a signature so it counts as installed; the
    // reopen link still carries the same error text as when it is absent.
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    wechat.signatures = new Signature[] {new Signature("308201")};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    MainActivity activity = launch();
    // " INV1 " is trimmed before it goes into wechat_invite_code.
    callBridge(activity, "wechatLogin", "https://api.example", " INV1 ");
    Uri reopen = shadowOf(activity).getNextStartedActivity().getData();
    assertEquals("INV1", reopen.getQueryParameter("wechat_invite_code"));
    assertEquals("请先安装微信后再使用手机号一键登录", reopen.getQueryParameter("wechat_error"));
  }
}
