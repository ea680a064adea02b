// Stand-in for the WeChat SDK: the sign-in reply (sign-in itself is not rebuilt).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Resp extends BaseResp {
        public String state;
    }
}
