/*
 * Read-only result of an image upload; with no setters, both fields start as null.
 */
package com.solrinor.creditserviceandroid.bean;

public class UploadResultBean {

    private String url;/*图片地址*/
    private String fid;/*图片编号*/

    public String getUrl() {
        return url;
    }

    public String getFid() {
        return fid;
    }
}
