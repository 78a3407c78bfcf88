/*
 * Sends a JSON POST with optional query parameters, headers and timeout, and returns the response
 * body as text without checking the status.
 */
package com.syvono.utils;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UtilHttp {

    /**
     * POST JSON请求体, 返回响应文本
     * @param query   URL参数, 可为null
     * @param timeout 超时毫秒, 可为null
     * @param headers 请求头
     */
    public static String doPost(String url, Map<String, Object> query, Integer timeout, Map body, Map<String, String> headers){
        HttpRequest request = HttpRequest.post(HttpUtil.urlWithForm(url, query, StandardCharsets.UTF_8, false))
                .addHeaders(headers)
                .body(JSONUtil.toJsonStr(body));
        // Without a timeout, the request keeps Hutool's default.
        if (timeout != null){
            request.timeout(timeout);
        }
        return request.execute().body();
    }
}
