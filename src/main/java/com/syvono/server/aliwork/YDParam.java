/*
 * Arguments for YDClient calls; YDClient takes the instance id from formInstanceId, or from
 * formInstId when that is blank.
 */
package com.syvono.server.aliwork;

import lombok.Builder;
import lombok.Getter;

/**
 * 宜搭表单接口参数
 */
@Getter
@Builder
public class YDParam {

    private String formUuid;
    private String searchFieldJson;
    private String formInstanceId;
    private String formInstId;
    private String updateFormDataJson;
}
