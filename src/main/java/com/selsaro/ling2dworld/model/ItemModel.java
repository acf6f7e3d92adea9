/*
 * List item: the base app fields plus category id and sort id strings.
 */
package com.selsaro.ling2dworld.model;

public class ItemModel extends BaseModel {
    public String cate_id;
    public String sort_id;
}
