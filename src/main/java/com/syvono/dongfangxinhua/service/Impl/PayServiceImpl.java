/*
 * Implements the payment workflow against the bank gateway, the form records reached through
 * YDClient, and an ERP webhook. payment submits trade BY0001 and writes the returned bill code and
 * the status 付款中 onto the form record. syncPayStatus later polls BY0003 for each record whose
 * textField_lr08rrpc holds 付款中 and moves it to paid or back to 待付款. syncPayBankInfo copies payer
 * and payee account details onto a record, and handWorkPayment notifies the webhook for qualifying
 * manual records. The status text that payment writes is exactly what syncPayStatus searches for.
 */
package com.syvono.dongfangxinhua.service.Impl;

import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.XML;

import com.alibaba.fastjson.JSON;
import com.syvono.dongfangxinhua.service.PayService;
import com.syvono.server.aliwork.YDConf;
import com.syvono.server.aliwork.YDParam;
import com.syvono.server.common.McException;
import com.syvono.service.aliwork.YDClient;
import com.syvono.utils.UtilHttp;
import com.syvono.utils.UtilMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PayServiceImpl implements PayService {

    private static final Logger log = LoggerFactory.getLogger(PayServiceImpl.class);

    @Autowired
    private YDClient ydClient;
    @Value("${bank.api}")
    private String bankApi;
    @Value("${erp.webhook}")
    private String erpWebhook;
    /**
     * Uses the same envelope and prefix as the controller's helper, but returns the whole parsed
     * reply with no retMsg check, so callers read body.head themselves.
     */
    private JSONObject _doPost(String tradeCode,Map condition){
        Map head = UtilMap.map("erpSysCode, custNo, tradeName", "XYYGLXT", "300200632",tradeCode);
        Map body = UtilMap.map("head, map",head,condition);

        String data = XmlUtil.mapToXmlStr(body,"body");
        log.info("请求入参, {}", XML.toJSONObject(data));
        data = "0000012001"+tradeCode+data;
        String rsp = HttpRequest.post(bankApi).body(data).execute().body();
        JSONObject result = XML.toJSONObject(rsp);
        log.info("请求响应, {}", result);

        return result;
    }

    /**
     * 付款状态同步
     */
    @Override
    public void syncPayStatus() {

        YDParam ydParam = YDParam.builder()
                .formUuid("FORM-6L966171YHZA0OJOAUKWG89JTZA635EV3Y1ILR")
                .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lr08rrpc", "付款中")))//付款状态： 读取付款中的数据
                .build();
        // Each record carries formInstanceId plus a formData map of field values. Its
        // textField_lra9fqfv holds the bill code written by payment, and the BY0003 query below is
        // keyed by that code alone, with erpReqNo and erpBatchNo sent as null.
        List<Map> dataList = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_search_form).getData();
        // dataList就是根据条目添加的付款单数据
        dataList.forEach(item -> {
            String payState = "";
            String payMsg = "";
            // 当前的付款单
            JSONObject rsp = _doPost("BY0003", UtilMap.map("erpReqNo, billCode, erpBatchNo",
               null , ((Map) item.get("formData")).get("textField_lra9fqfv").toString(), null));
            JSONObject head = rsp.getJSONObject("body").getJSONObject("head");
            // For retCode 2 no row is read. The bill code and retMsg go to textField_loeg6mse and
            // textareaField_loeg6msh, and textField_lr08rrpc keeps 付款中, so the record is queried
            // again on the next run.
            if ("2".equals(head.getStr("retCode"))) {
                payMsg = head.getStr("retMsg");
                ydClient.operateData(
                        YDParam.builder()
                                .formInstanceId((String) item.get("formInstanceId"))
                                .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_loeg6mse, textareaField_loeg6msh",
                                       ((Map) item.get("formData")).get("textField_lra9fqfv").toString() , payMsg)))
                                .build(),
                        YDConf.FORM_OPERATION.update); // 更新表单数据
            } else {
                // Any payState other than 00, 95, 96, 98 or 99 changes nothing, so the record
                // stays 付款中 and is polled again.
                JSONObject state = rsp.getJSONObject("body").getJSONObject("loopData").getJSONObject("row");
                payState = state.getStr("payState");
                payMsg = state.getStr("payMsg");
                //付款成功
                if(payState.equals("00")){
                    // State 00 is handled as paid. The webhook is called first when the source
                    // field matches. Then the record is set to 付款成功 with voucher state 凭证未生成, and
                    // the record whose instance id sits in textField_lr0ct6da gets the bill code
                    // and message.
                    payMsg="付款成功";
                    String sqly=((Map) item.get("formData")).get("selectField_lqalbx96").toString();
                    String guid = ((Map) item.get("formData")).get("textField_li1y52yh").toString();
                    String billCode = ((Map) item.get("formData")).get("textField_lra9fqfv").toString();
                    if("明源ERP".equals(sqly)){//申请来源为明源ERP时先回写ERP
                        // Posts PayGUID and BillCode. The reply's boolean status only picks which
                        // log line is written, so an ERP failure does not stop the form updates
                        // below.
                        String erpRsp = UtilHttp.doPost(erpWebhook, null, null, UtilMap.map("PayGUID, BillCode",guid, billCode), new HashMap<String, String>());
                        Map result = (Map) JSON.parse(erpRsp);
                        Boolean status = (Boolean) result.get("status");
                        if (status ){
                            log.info("回写ERP成功{}", result);
                        }else {
                            log.info("回写ERP失败{}", result);
                        }
                    }
                    ydClient.operateData(
                            YDParam.builder()
                                    .formInstanceId((String) item.get("formInstanceId"))
                                    .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_lr08rrpc, textField_lof4wiqt",
                                            "付款成功", "凭证未生成")))
                                    .build(),
                            YDConf.FORM_OPERATION.update);
                    ydClient.operateData(
                            YDParam.builder()//更新付款单的提示信息（付款成功）
                                    .formInstanceId(((Map) item.get("formData")).get("textField_lr0ct6da").toString())
                                    .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_loeg6mse, textField_loeg6msg",
                                           ((Map) item.get("formData")).get("textField_lra9fqfv").toString() , payMsg)))
                                    .build(),
                            YDConf.FORM_OPERATION.update); // 更新表单数据
                }else if(payState.equals("95")||payState.equals("96")||payState.equals("98")||payState.equals("99")){
                    // The record goes back to 待付款, and textField_lraevvod gets the bill code, a
                    // dash and a random number from 0 to 999, so B100 becomes, say, B100-417. The
                    // record linked through textField_lr0ct6da receives the bank's payMsg.
                    ydClient.operateData(
                            YDParam.builder()
                                    .formInstanceId((String) item.get("formInstanceId"))
                                    .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_lr08rrpc, textField_lraevvod",
                                            "待付款", ((Map) item.get("formData")).get("textField_lra9fqfv").toString() + '-' + new Random().nextInt(1000))))
                                    .build(),
                            YDConf.FORM_OPERATION.update);
                    ydClient.operateData(
                            YDParam.builder()//更新付款单的提示信息（状态为待付款的情况）
                                    .formInstanceId(((Map) item.get("formData")).get("textField_lr0ct6da").toString())
                                    .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_loeg6mse, textField_loeg6msg",
                                           ((Map) item.get("formData")).get("textField_lra9fqfv").toString() , payMsg)))
                                    .build(),
                            YDConf.FORM_OPERATION.update); // 更新表单数据
                }

            }
        });

    }

    /**
     * 付款银行信息同步
     */
    @Override
    public void syncPayBankInfo(Map map) {

        // Finds the payer record whose textField_lmhlzvdl equals the posted code and the payee
        // record whose textField_li1w31c2 equals the posted account. Only the first match of each
        // is used.
        YDParam ydParam1 = YDParam.builder()
                .formUuid("FORM-OS566L91HS1B78LW7GMUQ6AQA6C9288Y2W1IL4")
                .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_lmhlzvdl", map.get("code"))))
                .build();
        List<Map> mapList = ydClient.queryData(ydParam1, YDConf.FORM_QUERY.retrieve_search_form).getData();
        // An empty lookup is handed to McException.assertAccessException, with the missing value
        // in the message, before any update is made.
        McException.assertAccessException(mapList.isEmpty(), "未查询到付款账户: " + map.get("code"));
        Map fkmap = ((Map) mapList.get(0).get("formData"));

        YDParam ydParam2 = YDParam.builder()
                .formUuid("FORM-NO9667913LKF3GE09L0EHA3YMDGU3GF9NEEOLX1")
                .searchFieldJson(JSON.toJSONString(UtilMap.map("textField_li1w31c2", map.get("account"))))
                .build();
        List<Map> mapList1 = ydClient.queryData(ydParam2, YDConf.FORM_QUERY.retrieve_search_form).getData();
        McException.assertAccessException(mapList1.isEmpty(), "未查询到收款账户: " + map.get("account"));
        Map skmap = ((Map) mapList1.get(0).get("formData"));

        // The key list and the value list line up by position across all nine entries, so their
        // order must change together. Most values come from the payer record. The first value
        // comes from the payee's formData, and the third is the payee record's instance id.
        ydClient.operateData(
                YDParam.builder()
                        .formInstId(map.get("formInstId").toString())
                        .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_lr7tmvy9, textField_lr7tmvy8, textField_lr7tmvya, textField_lmhln79w, selectField_lqalbx97, textField_li1y52z5, textField_li1y52z4, selectField_li1y52z3, selectField_lqalbx98"
                                , skmap.get("selectField_lof5vr7d"), fkmap.get("textField_li1w31c4") ,mapList1.get(0).get("formInstanceId"), fkmap.get("textField_lmhln79w"),
                                fkmap.get("textField_lqais1c1"), fkmap.get("textField_li1w31c1"), fkmap.get("textField_li1w31c3"), fkmap.get("textField_li1w31c2"), fkmap.get("selectField_li1w31c8") )))
                        .build(),
                YDConf.FORM_OPERATION.update); // 更新表单数据
    }

    /**
     * 创建付款单
     */
    @Override
    public void payment(Map data) {
        // The whole posted map, formInstId included, becomes the map element of the envelope.
        JSONObject rsp = _doPost("BY0001", data);
        JSONObject head = rsp.getJSONObject("body").getJSONObject("head");
        // Any retMsg other than 交易成功 is handed to McException.assertAccessException as its own
        // message.
        McException.assertAccessException(!"交易成功".equals(head.get("retMsg")), head.get("retMsg").toString());

        // Writes the bank's billCode, the message and 付款中 onto the record, which makes it visible
        // to syncPayStatus.
        if("交易成功".equals(head.get("retMsg"))){
            JSONObject objectMap = rsp.getJSONObject("body").getJSONObject("map");
            String billCode = (String) objectMap.get("billCode");
           ydClient.operateData(
                    YDParam.builder()
                            .formInstanceId(data.get("formInstId").toString())
                            .updateFormDataJson(JSON.toJSONString(UtilMap.map("textField_lra9fqfv, textareaField_lraa9mhe, textField_lr08rrpc",
                                    billCode, head.get("retMsg"), "付款中")))
                            .build(),
                    YDConf.FORM_OPERATION.update); // 更新表单数据
        }

    }

    /**
     * 手工付款单回写ERP
     */
    @Override
    public void handWorkPayment(Map data) {
        // 拿到手工付款单传给我的
        log.info("手工付款单{}", data);
        // Reads the record by instance id through retrieve_id rather than by search, so formData
        // is a single map.
        YDParam ydParam = YDParam.builder()
                .formInstId(data.get("formInstId").toString())//表单实例Id,动态的
                .build();
        Map formData = ydClient.queryData(ydParam, YDConf.FORM_QUERY.retrieve_id).getFormData();
        log.info("formData{}", formData);
        // 申请来源为明源ERP且收款单位匹配时回写ERP
        if ("明源ERP".equals(formData.get("selectField_lqalbx96")) && "稠州银行金华6486".equals(formData.get("textField_loe5he57"))){
            // Runs only when the source field and textField_loe5he57 both match fixed values.
            // BillCode is sent empty, and the reply's status is only logged.
            String erpRsp = UtilHttp.doPost(erpWebhook, null, null, UtilMap.map("PayGUID, BillCode",formData.get("textField_li1y52yh"), ""), new HashMap<String, String>());
            Map result = (Map) JSON.parse(erpRsp);
            Boolean status = (Boolean) result.get("status");
            if (status ){
                log.info("回写ERP成功{}", result);
            }else {
                log.info("回写ERP失败{}", result);
            }

        }

    }

}
