/*
 * Describes one image folder: its path, a display name derived from it, its first image and its
 * image count.
 */
package com.caltevo.haieryl.module.image;

/**
 * 图片文件夹
 */
public class FolderBean {
	/** 文件夹路径 */
	private String dir;
	/** 第一张图片的路径 */
	private String firstImagePath;
	/** 文件夹名 */
	private String name;
	/** 图片数量 */
	private int count;

	public String getDir() {
		return dir;
	}

	/**
	 * 设置路径,同时以路径的最后一段作为文件夹名
	 */
	public void setDir(String dir) {
		this.dir = dir;
		// lastIndexOf returns -1 when there is no slash, so the whole string becomes the name. For
		// example, /sdcard/DCIM gives DCIM. setName can override the name afterwards.
		this.name = dir.substring(dir.lastIndexOf("/") + 1);
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
