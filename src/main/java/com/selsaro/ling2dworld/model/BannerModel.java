/*
 * Banner entry: the shared app fields plus poster image URL, comment and sort id.
 */
package com.selsaro.ling2dworld.model;

public class BannerModel extends BaseModel {
    public String poster_url; // 图片Url
    public String comment;
    public String sort_id;
}
