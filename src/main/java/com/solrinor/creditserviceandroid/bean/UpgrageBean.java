/*
 * Holds three strings that describe an app update: its notes, its version and its download
 * location. Each field has a plain getter and setter with no checking, so any field may be null
 * until it is set.
 */
package com.solrinor.creditserviceandroid.bean;

public class UpgrageBean {

    private String app_content_apk;/*版本内容*/
    private String app_version_apk;/*版本号*/
    private String app_download_and;/*版本下载地址*/

    public String getApp_content_apk() {
        return app_content_apk;
    }

    public void setApp_content_apk(String app_content_apk) {
        this.app_content_apk = app_content_apk;
    }

    public String getApp_version_apk() {
        return app_version_apk;
    }

    public void setApp_version_apk(String app_version_apk) {
        this.app_version_apk = app_version_apk;
    }

    public String getApp_download_and() {
        return app_download_and;
    }

    public void setApp_download_and(String app_download_and) {
        this.app_download_and = app_download_and;
    }
}
