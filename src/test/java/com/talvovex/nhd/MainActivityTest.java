/*
 * Tests MainActivity and holds the helpers the other test classes import: view lookups that take
 * the content root's first child as the WebView and its second as the tab bar, looper draining,
 * reflective bridge calls, and activity starters. start() sets the activity up, drains the main
 * looper and clears recorded started activities, so each test sees only the intents it causes. The
 * tests cover the loaded URL from the launcher, a deep link and a url extra, the permission
 * request, restarting the delivery service from a saved token, the tab bar, injected JavaScript
 * with safe-area insets, tel links and the file chooser.
 */
package com.talvovex.nhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebView;


import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every page load is this asset URL, with a query added for a tab or for deep-link values.
   */
  static final String INDEX = "file:///android_asset/www/index.html";

  /**
   * The layout's root under android.R.id.content; webView and navBar depend on the order of its
   * children.
   */
  static ViewGroup root(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static WebView webView(Activity activity) {
    return (WebView) root(activity).getChildAt(0);
  }

  static ViewGroup navBar(Activity activity) {
    return (ViewGroup) root(activity).getChildAt(1);
  }

  static String loadedUrl(Activity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls the page's bridge `_nb` as the page's JavaScript would. */
  static Object callBridge(Activity activity, String name, Object... args) throws Exception {
    // The bridge is whatever object was registered under the name _nb.
    Object bridge = shadowOf(webView(activity)).getJavascriptInterface("_nb");
    // Takes the first public method with this name and argument count; argument types are not
    // checked here, so a mismatch throws from invoke.
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        Object result = method.invoke(bridge, args);
        // Drains the main looper so anything the bridge posted has run before the caller asserts.
        idle();
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  static ActivityController<MainActivity> start(Intent intent) {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    // Only started activities are cleared; a service start made during launch stays readable
    // through getNextStartedService.
    shadowOf(controller.get()).clearNextStartedActivities();
    return controller;
  }

  static MainActivity launch() {
    return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
  }

  static MainActivity deepLink(String link) {
    return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
  }

  @Test
  public void launchShowsThePageAndAsksForPermissions() {
    Application app = RuntimeEnvironment.getApplication();
    // Saves a token in the same preferences file the delivery service uses, so launch restarts the
    // service with it.
    app.getSharedPreferences("fuel_app_delivery_status", Context.MODE_PRIVATE).edit().putString("token", "tok-1").commit();
    MainActivity activity = launch();

    assertEquals(INDEX, loadedUrl(activity));
    assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("_nb"));
    // The tab bar stays hidden until the page calls showNav.
    assertEquals(View.GONE, navBar(activity).getVisibility());
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(100, request.requestCode);
    // The three permissions are requested together, in this order, under request code 100.
    assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
    // A TextToSpeech engine is created at launch, ready for the speak bridge call.
    assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(DeliveryStatusService.class.getName(), service.getComponent().getClassName());
    assertEquals("tok-1", service.getStringExtra("token"));
  }

  @Test
  public void launchWithoutSavedTokenStartsNoService() {
    launch();
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void deepLinkPassesTrimmedNonBlankParameters() {
    // launch_token is trimmed; wechat_error of one space and the empty phone_code are dropped; the
    // remaining keys keep their order.
    ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW,
        Uri.parse("youjisongfarmer://auth?launch_token=%20t1%20&wechat_code=abc&wechat_error=%20&mini_code=m"
            + "&phone_code=&wechat_invite_code=INV")));
    assertEquals(INDEX + "?launch_token=t1&wechat_code=abc&mini_code=m&wechat_invite_code=INV",
        loadedUrl(controller.get()));

    // A new intent replaces the whole earlier query, not just the keys it carries.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("youjisongfarmer://auth?phone_code=p9")));
    assertEquals(INDEX + "?phone_code=p9", loadedUrl(controller.get()));

    // A url extra that points inside the app's pages is loaded as given.
    controller.newIntent(new Intent().putExtra("url", INDEX + "?tab=orders"));
    assertEquals(INDEX + "?tab=orders", loadedUrl(controller.get()));
  }

  @Test
  public void launchUrlOutsideTheAppPagesFallsBackToIndex() {
    // The four cases differ by scheme, by host, by a ".." step out of www, and by path; each falls
    // back to INDEX.
    for (String url : new String[] {"https://example.com/android_asset/www/index.html",
        "file://host/android_asset/www/index.html", "file:///android_asset/www/../secret.html",
        "file:///data/index.html"}) {
      MainActivity activity = start(new Intent().putExtra("url", url)).get();
      assertEquals(url, INDEX, loadedUrl(activity));
    }
  }

  @Test
  public void tabBarShowsHidesAndReloadsTheTappedTab() throws Exception {
    MainActivity activity = launch();
    callBridge(activity, "showNav");
    assertEquals(View.VISIBLE, navBar(activity).getVisibility());

    // Child 1 is the orders tab and child 3 the profile tab; tapping one reloads INDEX with its
    // tab name.
    View orders = navBar(activity).getChildAt(1);
    assertTrue(orders.performClick());
    assertEquals(INDEX + "?tab=orders", loadedUrl(activity));
    // The tapped tab gets the solid color and the others go transparent (0).
    assertEquals(0xff2e7d32, ((ColorDrawable) orders.getBackground()).getColor());
    assertEquals(0, ((ColorDrawable) navBar(activity).getChildAt(0).getBackground()).getColor());

    navBar(activity).getChildAt(3).performClick();
    assertEquals(INDEX + "?tab=profile", loadedUrl(activity));

    callBridge(activity, "hideNav");
    assertEquals(View.GONE, navBar(activity).getVisibility());
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void pageSetUpSendsHelpersAndSafeAreaInCssPixels() {
    MainActivity activity = launch();
    WebView webView = webView(activity);
    root(activity).dispatchApplyWindowInsets(
        new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 30)).build());
    String insetsJs = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(insetsJs, insetsJs.contains("'--android-safe-top','30px'"));
    assertTrue(insetsJs, insetsJs.contains("'--android-safe-bottom','15px'"));

    // Finishing the page injects the helpers and the current safe-area values in one script.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("_nb.sp=function(t){_nb.speak(t);}"));
    assertTrue(js, js.contains("_nb.tk=function(){return localStorage.getItem('farmer_token')||'';}"));
    assertTrue(js, js.contains("'--android-safe-top','30px'"));
    assertTrue(js, js.contains("'--android-safe-bottom','15px'"));
  }

  @Test
  public void telLinksOpenTheDialerAndOtherLinksStay() {
    MainActivity activity = launch();
    WebView webView = webView(activity);
    // Returning false lets the WebView load ordinary links itself.
    assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/a"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals(Uri.parse("tel:10086"), dial.getData());
  }

  @Test
  public void fileChooserHandsThePickedUriOrNullToThePage() {
    MainActivity activity = launch();
    WebView webView = webView(activity);
    // One-element holder so the lambda can store what it receives.
    Uri[][] received = new Uri[1][];
    ValueCallback<Uri[]> callback = value -> received[0] = value;
    Uri picked = Uri.parse("content://media/external/images/1");

    // Returning true tells the WebView the app has taken the file request and will answer the
    // callback.
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // An OK result with data gives the page an array of that one URI.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(Arrays.asList(picked), Arrays.asList(received[0]));

    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
    chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A cancelled result delivers null to the same callback.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertNull(received[0]);
  }
}
