/*
 * Holds one ad's type, numeric id, image path, link and APK path as a mutable record that Agency
 * fills in and YiView reads when drawing and reporting.
 */
package com.google.ads.internals;

// 保存广告信息
public class AdInfo {

	// 广告类型
	private String _Type;
	
	// 构造函数
	public AdInfo(String type) {
		// The type is fixed at construction; YiView treats the value "local" specially when
		// scaling the image.
		_Type = type;
	}

	// 返回广告类型
	public String type() {
		return _Type;
	}

	// 设置广告id
	public void setId(int id) {
		_Id = id;
	}

	// 设置广告图片路径
	public void setImagePath(String imagePath) {
		_sImagePath = imagePath;
	}

	// 设置广告链接url
	public void setLinkUrl(String linkUrl) {
		_sLinkUrl = linkUrl;
	}

	// 设置广告apk路径
	public void setApkPath(String apkPath) {
		_sApkPath = apkPath;
	}

	// 返回广告id
	public int getId() {
		return _Id;
	}

	// 返回广告图片路径
	public String getImagePath() {
		return _sImagePath;
	}

	// 返回广告链接url
	public String getLinkUrl() {
		return _sLinkUrl;
	}

	// 返回广告apk路径
	public String getApkPath() {
		return _sApkPath;
	}

	/**
	 * Fields left unset keep these defaults: id 0, empty image path and link, and a null APK path.
	 */
	private int _Id = 0;
	private String _sImagePath = "";
	private String _sLinkUrl = "";
	private String _sApkPath = null;

}
