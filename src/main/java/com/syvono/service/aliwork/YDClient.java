/*
 * Calls the Yida form API through DingTalk's OpenAPI to search form instances page by page, fetch
 * one by id, or update one. Every request goes through call, which attaches a token and throws
 * McException on any status outside 200-299. The token comes from appKey and appSecret, is cached
 * in accessToken and expireTime, and is renewed a minute early. token() is synchronized, so
 * concurrent callers share one refresh.
 */
package com.syvono.service.aliwork;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.utils.UtilMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 宜搭表单接口(钉钉开放平台)
 */
@Component
public class YDClient {

    private static final int PAGE_SIZE = 100;

    @Value("${yida.url}")
    private String url;
    @Value("${yida.appKey}")
    private String appKey;
    @Value("${yida.appSecret}")
    private String appSecret;
    @Value("${yida.appType}")
    private String appType;
    @Value("${yida.systemToken}")
    private String systemToken;
    @Value("${yida.userId}")
    private String userId;

    /**
     * expireTime is the epoch millisecond after which token() fetches anew; it starts at 0, so the
     * first call always fetches.
     */
    private String accessToken;
    private long expireTime;

    @Data
    public static class Result {
        private List<Map> data;
        private Map formData;
    }

    /**
     * 查询表单实例: retrieve_search_form 按条件搜索(getData), retrieve_id 按实例Id(getFormData)
     */
    public Result queryData(YDParam param, YDConf.FORM_QUERY type){
        // Fetch by id sends the app fields as form parameters on a GET and maps the JSON answer
        // onto Result, which fills formData.
        if (type == YDConf.FORM_QUERY.retrieve_id){
            return call(HttpRequest.get(url + "/v1.0/yida/forms/instances/" + instanceId(param)).form(app()))
                    .toBean(Result.class);
        }
        Result result = new Result();
        result.setData(new ArrayList<>());
        // Pages are requested from 1 until page * 100 reaches totalCount: with totalCount 250 it
        // fetches pages 1, 2 and 3 and stops after 3 (300 >= 250); with totalCount 0 it stops
        // after page 1.
        for (int page = 1; ; page++){
            Map body = app();
            body.putAll(UtilMap.map("formUuid, searchFieldJson, currentPage, pageSize",
                    param.getFormUuid(), param.getSearchFieldJson(), page, PAGE_SIZE));
            JSONObject rsp = call(HttpRequest.post(url + "/v1.0/yida/forms/instances/search").body(JSONUtil.toJsonStr(body)));
            result.getData().addAll(rsp.getJSONArray("data").toList(Map.class));
            if (page * PAGE_SIZE >= rsp.getInt("totalCount")){
                return result;
            }
        }
    }

    /**
     * 更新表单实例
     */
    public JSONObject operateData(YDParam param, YDConf.FORM_OPERATION type){
        Map body = app();
        body.putAll(UtilMap.map("formInstanceId, updateFormDataJson", instanceId(param), param.getUpdateFormDataJson()));
        return call(HttpRequest.put(url + "/v1.0/yida/forms/instances").body(JSONUtil.toJsonStr(body)));
    }

    private String instanceId(YDParam param){
        return StrUtil.blankToDefault(param.getFormInstanceId(), param.getFormInstId());
    }

    private Map app(){
        return UtilMap.map("appType, systemToken, userId", appType, systemToken, userId);
    }

    private JSONObject call(HttpRequest request){
        HttpResponse rsp = request.header("x-acs-dingtalk-access-token", token()).execute();
        // A failing status throws with the raw response body as the message; an empty successful
        // body parses as an empty object.
        McException.assertAccessException(!rsp.isOk(), rsp.body());
        return JSONUtil.parseObj(StrUtil.blankToDefault(rsp.body(), "{}"));
    }

    private synchronized String token(){
        if (System.currentTimeMillis() >= expireTime){
            JSONObject rsp = JSONUtil.parseObj(HttpRequest.post(url + "/v1.0/oauth2/accessToken")
                    .body(JSONUtil.toJsonStr(UtilMap.map("appKey, appSecret", appKey, appSecret))).execute().body());
            McException.assertAccessException(rsp.getStr("accessToken") == null, rsp.toString());
            accessToken = rsp.getStr("accessToken");
            // The cache lapses 60 seconds early: with expireIn 7200, the next refresh comes 7140
            // seconds from now.
            expireTime = System.currentTimeMillis() + (rsp.getLong("expireIn") - 60) * 1000;
        }
        return accessToken;
    }
}
