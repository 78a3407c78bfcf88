/*
 * Marks payment records whose voucher is not yet generated as generated. YDClient's search first
 * collects every instance across all pages where textField_lof4wiqt reads 凭证未生成. Each of those
 * instances then gets its own update call that sets the field to 凭证已生成.
 */
package com.syvono.dongfangxinhua.service.Impl;

import com.alibaba.fastjson.JSON;
import com.syvono.dongfangxinhua.service.UpdateProofServer;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.service.aliwork.YDClient;
import com.syvono.utils.UtilMap;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateProofServerImpl implements UpdateProofServer {

    private static final Logger log = LoggerFactory.getLogger(UpdateProofServerImpl.class);

    @Autowired
    private YDClient ydClient;

    /**
     * 凭证推送同步: 付款单凭证未生成的数据更新为凭证已生成
     */
    @Override
    public void updateProof(String isSuccess, String msg, String pdfBase64) {
        YDParam ydParam = YDParam.builder()
                .formUuid("FORM-6L966171YHZA0OJOAUKWG89JTZA635EV3Y1ILR")
                .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lof4wiqt", "凭证未生成")))
                .build();
        // With retrieve_search_form, queryData keeps fetching pages of 100 until the total count
        // is reached, so dataList holds every match, or is empty when there are none; a failed
        // HTTP call throws McException before any update is sent.
        List<Map> dataList = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_form).getData();
        log.info("凭证推送同步, {}条", dataList.size());
        dataList.forEach(item -> ydClient.operateData(
                YDParam.builder()
                        .formInstanceId((String) item.get("formInstanceId"))
                        .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_lof4wiqt", "凭证已生成")))
                        .build(),
                YDConf.FORM_OPERATION.update));
    }
}
