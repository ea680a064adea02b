/*
 * Receives callbacks from the WeChat client and turns each response into a short toast before
 * closing. Both onCreate and onNewIntent pass the incoming intent to the SDK's handleIntent, which
 * calls onReq or onResp on this activity. onReq ignores every request. onResp picks a message by
 * error code, shows it unless the response is a success tagged "signShare", and then finishes.
 */
package com.solrinor.creditserviceandroid.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // id替换为自己的
        api = WXAPIFactory.createWXAPI(this, WXHolder.AppId, false);
        //处理intent，调用响应的方法
        api.handleIntent(getIntent(), this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this callback rather than
        // the one that first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()) {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        String result=null;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "微信操作失败-未授权";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "微信操作取消";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                result = "微信分享成功";
                // A success whose transaction is "signShare" closes without a toast, while every
                // other success shows the share message.
                if (resp.transaction.equals("signShare")) {
                    finish();
                } else {
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                result = "微信操作失败-未知错误";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
        // Runs after finish() in every branch, because finish only schedules the close and this
        // code still executes.
        setTitle(result);
    }
}
