// Stand-in for the Weibo SDK: the Weibo client's reply.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
}
