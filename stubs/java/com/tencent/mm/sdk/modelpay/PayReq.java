// Stand-in for the WeChat SDK's payment request (billing is not rebuilt; nothing here pays).
package com.tencent.mm.sdk.modelpay;

public class PayReq {
}
