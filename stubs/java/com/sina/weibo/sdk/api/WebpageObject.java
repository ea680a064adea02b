// Stand-in for the Weibo SDK: a shared web page.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String title;
    public String description;
    public String imageUrl;
    public String actionUrl;
}
