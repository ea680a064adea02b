// Stand-in for the Weibo SDK: receives the Weibo client's reply.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
