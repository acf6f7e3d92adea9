/*
 * One directory name; CommonUtil.getRootFile chains a list of these into nested folders.
 */
package com.selsaro.ling2dworld.model;

public class FileModel {
    public String name; // 目录名称
}
