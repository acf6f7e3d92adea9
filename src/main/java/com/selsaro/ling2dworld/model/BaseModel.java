/*
 * Public string fields describing a downloadable app, plus a DownloadInfo slot. BannerModel,
 * DetailModel and ItemModel inherit them, and CommonUtil derives local file names from
 * download_url.
 */
package com.selsaro.ling2dworld.model;

import com.selsaro.ling2dworld.download.DownloadInfo;

public class BaseModel {
    public DownloadInfo info;
    public String app_id;
    public String download_url;
    public String download_count;
    public String download_log_url;
    public String name;
    public String logo_url;
    public String pack;
    public String size;
    public String score;
    public String version_code;
    public String developer;
    public String cache_time;
    public String update_time;
    public String file_ext; // 下载文件的类型
    public String desc;
}
