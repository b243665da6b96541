package com.talvovex.nhd;

import static com.talvovex.nhd.MainActivityTest.INDEX;
import static com.talvovex.nhd.MainActivityTest.idle;
import static com.talvovex.nhd.MainActivityTest.loadedUrl;
import static com.talvovex.nhd.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.talvovex.farmer.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
  /**
   * Expected for both an extMsg payload of HAS_NO_PERMISSION and an errStr of "has no permission".
   */
  private static final String NO_PERMISSION = "微信未开通APP调起小程序权限，请在微信开放平台关联农户端小程序后重试";
  private ActivityController<MainActivity> main;
  private WXEntryActivity entry;

  @Before
  public void startBoth() {
    main = start(new Intent(Intent.ACTION_MAIN));
    entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
    idle();
    // Clears what setting up both activities started, so respond() reads only the intent caused by
    // the response.
    shadowOf(main.get()).clearNextStartedActivities();
  }

  /** Hands WeChat's response to WXEntryActivity and returns the intent that reopens MainActivity. */
  private Uri respond(BaseResp resp) {
    entry.onResp(resp);
    idle();
    return shadowOf(main.get()).getNextStartedActivity().getData();
  }

  private static WXLaunchMiniProgram.Resp mini(String extMsg, int errCode, String errStr) {
    WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
    resp.extMsg = extMsg;
    resp.errCode = errCode;
    resp.errStr = errStr;
    return resp;
  }

  @Test
  public void miniProgramAndAuthResponsesReopenThePage() {
    // The extMsg JSON values are trimmed, so " m1 " arrives as m1.
    Intent reopen = new Intent(Intent.ACTION_VIEW, respond(mini("{\"mini_code\":\" m1 \",\"phone_code\":\"p1\"}", 0, null)));
    main.newIntent(reopen);
    assertEquals(INDEX + "?mini_code=m1&phone_code=p1", loadedUrl(main.get()));
    // The entry activity finishes once it has passed the result on.
    assertTrue(entry.isFinishing());

    SendAuth.Resp auth = new SendAuth.Resp();
    auth.code = "c1";
    assertEquals("youjisongfarmer://auth?wechat_code=c1", respond(auth).toString());
  }

  @Test
  public void startWithoutAWeChatResultReportsIt() {
    // Starting the entry activity with no SDK data still reopens the page, carrying a
    // wechat_error.
    Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
    idle();
    Uri reopen = shadowOf(main.get()).getNextStartedActivity().getData();
    assertEquals("微信授权未返回结果", reopen.getQueryParameter("wechat_error"));
  }

  @Test
  public void miniProgramPayloadsAndErrors() {
    // The alternative keys code, phoneCode and error map to mini_code, phone_code and
    // wechat_error.
    Uri fallbackKeys = respond(mini("{\"code\":\"m2\",\"phoneCode\":\"p2\",\"error\":\"e2\"}", 0, null));
    assertEquals("youjisongfarmer://auth?mini_code=m2&phone_code=p2&wechat_error=e2", fallbackKeys.toString());
    // A payload in query-string form is read as well as JSON.
    assertEquals("youjisongfarmer://auth?mini_code=m3&phone_code=p3",
        respond(mini("mini_code=m3&phone_code=p3", 0, null)).toString());

    // With no payload and no errStr, the message is a generic one built around the error code,
    // here -2.
    assertEquals("微信授权失败(-2)", respond(mini("", BaseResp.ErrCode.ERR_USER_CANCEL, null)).getQueryParameter("wechat_error"));
    // A non-blank errStr is trimmed and used as the message instead.
    assertEquals("用户取消", respond(mini(null, BaseResp.ErrCode.ERR_USER_CANCEL, " 用户取消 ")).getQueryParameter("wechat_error"));
    assertEquals(NO_PERMISSION, respond(mini("{\"error\":\"HAS_NO_PERMISSION\"}", 0, null)).getQueryParameter("wechat_error"));
    assertEquals(NO_PERMISSION, respond(mini("", BaseResp.ErrCode.ERR_COMM, "has no permission")).getQueryParameter("wechat_error"));
  }
}
