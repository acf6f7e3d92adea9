/*
 * Holds one sub-category id as a string, with no other fields.
 */
package com.selsaro.ling2dworld.model;

public class CategoryModel {
	public String sub_cate_id; // 分类ID
}
