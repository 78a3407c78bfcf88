/*
 * Returns a request's query or form parameters as a string map, delegating to Hutool's
 * ServletUtil.
 */
package com.syvono.utils;

import cn.hutool.extra.servlet.ServletUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UtilServlet {

    /**
     * 请求参数(query或表单)
     */
    public static Map<String, String> getParamMap(HttpServletRequest request){
        return ServletUtil.getParamMap(request);
    }
}
