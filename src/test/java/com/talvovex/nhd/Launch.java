package com.talvovex.nhd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity in Robolectric, this app's host here, from the launcher or with the
 * deep link given as -Dlink=…, and prints what the WebView loaded. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void run() {
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView webView = (WebView) root.getChildAt(0);
    System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("tab bar: " + (root.getChildAt(1).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
  }
}
