package com.tencent.ads.common.dataservice.impl;

import com.tencent.ads.common.dataservice.DataRequest;

/**
 * 通用的 数据请求
 * 
 */
public class StringRequest implements DataRequest {

    /** 请求的Url地址 */
    protected String url;

    /**
	 * StringRequest 构造函数
	 * 
	 * @param url
	 *            请求的Url地址
	 */
    public StringRequest(String url) {
        this.url = url;
    }

    /**
     * 获取请求URL
     * 
     * @return 具体请求的URL
     */
    @Override
    public String getUrl() {
        return url;
    }

    /**
     * toString returns the URL so log lines and string concatenation show the request target
     * directly.
     */
    @Override
    public String toString() {
        return getUrl();
    }

}
