/*
 * Plain string fields for a version code, URL, update status, description and package.
 */
package com.selsaro.ling2dworld.model;

public class ResultModel {
    public String version_code;
    public String url;
    public String update_status;
    public String desc;
    public String pack;
}
