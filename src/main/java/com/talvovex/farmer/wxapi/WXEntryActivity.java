/*
 * Receives WeChat SDK callbacks and turns each into one call to
 * MainActivity.dispatchWeChatAuthResult before closing the activity. initApi fills resolvedAppId
 * and wxApi, and handleIntent checks both before handing the current intent to the SDK, which
 * calls back onReq or onResp on this activity. onResp reads either a login code and state or
 * mini-program codes from the response, then supplies an error message when the SDK reports
 * failure without one.
 */
package com.talvovex.farmer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvovex.nhd.BuildConfig;
import com.talvovex.nhd.MainActivity;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    /**
     * Starts empty so handleIntent's emptiness check holds even if initApi returned early.
     */
    private String resolvedAppId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initApi must run first because handleIntent reads resolvedAppId and wxApi.
        initApi();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets handleIntent, which reads getIntent(), see the new
        // callback instead of the original one.
        setIntent(intent);
        handleIntent();
    }

    private void initApi() {
        resolvedAppId = BuildConfig.WECHAT_APP_ID;
        // An empty app id leaves wxApi null; handleIntent reports this case before the null-API
        // case.
        if (resolvedAppId.isEmpty()) {
            return;
        }
        wxApi = WXAPIFactory.createWXAPI(this, resolvedAppId, true);
        if (wxApi != null) {
            wxApi.registerApp(resolvedAppId);
        }
    }

    private void handleIntent() {
        if (resolvedAppId.isEmpty()) {
            MainActivity.dispatchWeChatAuthResult("", "", "微信APPID为空，请重新打包安装（包名：com.talvovex.farmer）");
            finish();
            return;
        }
        if (wxApi == null) {
            MainActivity.dispatchWeChatAuthResult("", "", "微信SDK初始化失败");
            finish();
            return;
        }
        try {
            // A false return means the SDK did not accept the intent, so the failure is reported
            // and the activity closed here.
            if (!wxApi.handleIntent(getIntent(), this)) {
                MainActivity.dispatchWeChatAuthResult("", "", "微信授权未返回结果");
                finish();
            }
        } catch (Exception e) {
            MainActivity.dispatchWeChatAuthResult("", "", "微信授权处理失败");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests close the activity without reporting anything to MainActivity.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String code = "";
        String state = "";
        String miniCode = "";
        String phoneCode = "";
        String errorMsg = "";
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            code = resp.code == null ? "" : resp.code;
            state = resp.state == null ? "" : resp.state;
        } else if (baseResp instanceof WXLaunchMiniProgram.Resp) {
            WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
            String extMsg = resp.extMsg == null ? "" : resp.extMsg.trim();
            try {
                JSONObject json = new JSONObject(extMsg);
                // Each key falls back to a second spelling, e.g. {"code":"abc"} yields miniCode
                // "abc" when mini_code is absent.
                miniCode = json.optString("mini_code", json.optString("code", ""));
                phoneCode = json.optString("phone_code", json.optString("phoneCode", ""));
                errorMsg = json.optString("error", "");
            } catch (Exception ignore) {
                // Not JSON: treat the payload as a query string
                try {
                    // The prefix lets Uri parse extMsg as a query, e.g. "mini_code=a&error=x"
                    // gives miniCode "a" and errorMsg "x"; absent keys return null.
                    Uri uri = Uri.parse("https://callback.local/?" + extMsg);
                    miniCode = uri.getQueryParameter("mini_code");
                    phoneCode = uri.getQueryParameter("phone_code");
                    errorMsg = uri.getQueryParameter("error");
                } catch (Exception ignore2) {
                    errorMsg = extMsg;
                }
            }
        }

        // With errCode -2 and a blank errStr, errorMsg becomes the generic message ending "(-2)".
        if (baseResp.errCode != BaseResp.ErrCode.ERR_OK && (errorMsg == null || errorMsg.trim().isEmpty())) {
            if (baseResp.errStr != null && !baseResp.errStr.trim().isEmpty()) {
                errorMsg = baseResp.errStr;
            } else {
                errorMsg = "微信授权失败(" + baseResp.errCode + ")";
            }
        }

        if ("has_no_permission".equalsIgnoreCase(errorMsg) || "has no permission".equalsIgnoreCase(errorMsg)) {
            errorMsg = "微信未开通APP调起小程序权限，请在微信开放平台关联农户端小程序后重试";
        }

        // miniCode, phoneCode and errorMsg can be null here after the query-string path.
        MainActivity.dispatchWeChatAuthResult(code, state, errorMsg, miniCode, phoneCode);
        finish();
    }
}
