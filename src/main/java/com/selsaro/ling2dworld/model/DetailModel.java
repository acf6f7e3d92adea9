/*
 * App detail: the base fields plus a list of picture URLs and a version.
 */
package com.selsaro.ling2dworld.model;

import java.util.List;

public class DetailModel extends BaseModel {
	public List<String> big_pic;
	public String version;
}
