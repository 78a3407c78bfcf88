/*
 * Exposes the payment HTTP endpoints. Bank lookups and payment-state queries go straight to the
 * bank gateway through the private _doPost helper, which wraps a trade code and a query map in an
 * XML envelope and returns the reply's body element. Creating payments, manual payments and the
 * sync callbacks are handed to PayService, and the voucher callback to UpdateProofServer. Each
 * endpoint answers McR.success once that work returns, so failures reach the caller as exceptions.
 */
package com.syvono.dongfangxinhua.controller;

import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.XML;

import com.syvono.dongfangxinhua.service.PayService;
import com.syvono.dongfangxinhua.service.UpdateProofServer;
import com.syvono.server.common.McException;
import com.syvono.server.common.McR;
import com.syvono.service.aliwork.YDClient;
import com.syvono.utils.UtilMap;
import com.syvono.utils.UtilServlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class DFXHController {
    private static final Logger log = LoggerFactory.getLogger(DFXHController.class);

    @Value("${bank.api}")
    private String bankApi;
    @Autowired
    UpdateProofServer updateProofServer;
    @Autowired
    private YDClient ydClient;
    @Autowired
    private PayService payService;

    /**
     * Builds {head:{erpSysCode, custNo, tradeName}, map:condition}, serialises it as XML under a
     * body root, puts a fixed prefix and the trade code in front, and posts the string as the raw
     * request body. The XML reply is read into JSON and its body element returned. The condition
     * handed to McException.assertAccessException is true for any head.retMsg other than 查询成功, and
     * retMsg doubles as its message.
     */
    private JSONObject _doPost(String tradeCode,Map condition){
        Map head = UtilMap.map("erpSysCode, custNo, tradeName", "XYYGLXT", "300200632",tradeCode);
        Map body = UtilMap.map("head, map",head,condition);

        String data = XmlUtil.mapToXmlStr(body,"body");
        log.info("请求入参, {}", XML.toJSONObject(data));
        data = "0000012001"+tradeCode+data;
        String rsp = HttpRequest.post(bankApi).body(data).execute().body();
        JSONObject result = XML.toJSONObject(rsp);
        log.info("请求响应, {}",result);
        result = result.getJSONObject("body");
        String message = result.getJSONObject("head").getStr("retMsg");

        McException.assertAccessException(!"查询成功".equals(message), message);
        return result;
    }

    @PostMapping("bank")
    McR bank(String name){
        // Trade BY0004 with isPreciseQuery 0. The name arrives as a request parameter, not a JSON
        // body.
        JSONObject rsp = _doPost("BY0004",UtilMap.map("bankName, isPreciseQuery",name,0));
        Object row = rsp.getJSONObject("loopData").get("row");
        // A single match comes back from the XML conversion as one object rather than an array, so
        // it is wrapped in a one-element JSONArray, and callers get a list either way.
        JSONArray list = row instanceof JSONArray ? (JSONArray) row : new JSONArray().set(row);

        return McR.success(list);
    }


    @PostMapping("payment")
    McR payment(@RequestBody Map data){
       payService.payment(data);
        return McR.success();
    }

    @PostMapping("handWorkPayment")
    McR handWorkPayment(@RequestBody Map data){
        payService.handWorkPayment(data);
        return McR.success();
    }

    @PostMapping("state")
    McR state(String payNo){
        // Trade BY0003 keyed by the ERP request number. The reply's loopData.row is read as one
        // object.
        JSONObject rsp = _doPost("BY0003", UtilMap.map("erpReqNo", payNo));
        JSONObject state = rsp.getJSONObject("loopData").getJSONObject("row");
        return McR.success(state);
    }

    /**
     *  付款信息同步
     */
    @SneakyThrows
    @PostMapping(value = "sync")
    McR sync(HttpServletRequest request){
        // The request thread blocks for two seconds before the parameters are read, and the call
        // answers only after that pause and the sync both finish.
        Thread.sleep(2000);
        Map data = UtilServlet.getParamMap(request);
        log.info("付款银行信息同步, {}", data);

        payService.syncPayBankInfo(data);

        return McR.success();
    }

    /**
     * 付款单状态同步
     */
    @PostMapping(value = "syncPay")
    McR syncPay(HttpServletRequest request) {
        // The parameters are only logged. syncPayStatus takes no arguments and works from its own
        // search of in-progress records.
        Map data = UtilServlet.getParamMap(request);
        log.info("付款状态同步, {}", data);

        payService.syncPayStatus();
        return McR.success();
    }

    /**
     * 凭证推送同步
     */
    @PostMapping("syncErp")
    McR pushErp(HttpServletRequest request){
        Map pushData = UtilServlet.getParamMap(request);
        log.info("同步Erp凭证数据, {}", pushData);

        // Passes msg "1" with an empty isSuccess and pdfBase64, whatever the posted parameters
        // hold.
        updateProofServer.updateProof("","1","");
        return McR.success();
    }

    /**
     * 测试数据
     */
    @PostMapping("test")
    McR test(String name,HttpServletRequest request){
        // Reads the raw request body line by line, dropping the line breaks, and forwards that XML
        // to the bank gateway. The name parameter is not used.
        StringBuffer reqXmlData = new StringBuffer();
        try {
            //获取请求流，从流中解析出xml串
            InputStream inputStream = request.getInputStream();
            BufferedReader in  = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String s;
            while ((s = in.readLine())!= null){
                reqXmlData.append(s);
            }
            in.close();
            inputStream.close();
        } catch (IOException e) {
            System.out.println("流解析xml数据异常!");
            e.printStackTrace();
            throw new McException("流解析xml数据异常!");
        }
        if (reqXmlData.length() <= 0){
            System.out.println("请求数据为空!");
        }

        JSONObject jsonObject = XML.toJSONObject(reqXmlData.toString());


        log.info("xxxx,, {}", jsonObject);

        String data = reqXmlData.toString();

        log.info("xxx, {}", "0000012001"+"BY0004"+"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?>\\n\""+jsonObject.toString());



        // Posts the body exactly as received, without the prefix that _doPost adds. The endpoint
        // returns the parsed request rather than the gateway reply, which is only logged.
        String rsp = HttpRequest.post(bankApi).body(data).execute().body();

        log.info("xxx, {}",  rsp);

        return McR.success(jsonObject.toString());
    }
}
