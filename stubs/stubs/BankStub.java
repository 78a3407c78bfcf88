/*
 * Stand-in for the bank payment gateway, for local runs and tests only. A request is
 * "0000012001" + trade code + <body><head/><map/></body>; BY0004 looks banks up by name, BY0001
 * records a payment, BY0003 looks a payment up, over the banks and payments of stubs/data.json.
 */
package stubs;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BankStub implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String req = Stubs.read(exchange);
        Map<String, Object> rsp;
        try {
            Map map = (Map) XmlUtil.xmlToMap(req.substring(16)).get("map");
            rsp = req.startsWith("0000012001") && map != null ? deal(req.substring(10, 16), map) : head("9", "报文格式错误");
        } catch (Exception e) {
            rsp = head("9", "报文格式错误: " + e.getMessage());
        }
        Stubs.answer(exchange, 200, "text/xml", XmlUtil.mapToXmlStr(rsp, "body"));
    }

    private Map<String, Object> deal(String tradeCode, Map map) {
        JSONArray payments = Stubs.data.getJSONArray("payments");
        switch (tradeCode) {
            case "BY0004":
                List<Object> banks = Stubs.data.getJSONArray("banks").stream()
                        .filter(b -> ((JSONObject) b).getStr("bankName").contains(String.valueOf(map.get("bankName"))))
                        .collect(Collectors.toList());
                return banks.isEmpty() ? head("1", "未查询到银行信息") : rows(banks);
            case "BY0001":
                if (find(payments, "erpReqNo", map) != null) {
                    return head("1", "ERP请求流水号重复: " + map.get("erpReqNo"));
                }
                String billCode = "FK" + (1001 + payments.size());
                payments.add(JSONUtil.parseObj(map).set("billCode", billCode).set("payState", "00").set("payMsg", "交易成功"));
                Map<String, Object> rsp = head("0", "交易成功");
                rsp.put("map", JSONUtil.createObj().set("billCode", billCode));
                return rsp;
            case "BY0003":
                JSONObject payment = find(payments, "erpReqNo", map);
                payment = payment != null ? payment : find(payments, "billCode", map);
                return payment == null ? head("2", "未查询到该笔交易") : rows(List.of(payment));
            default:
                return head("9", "不支持的交易码: " + tradeCode);
        }
    }

    private JSONObject find(JSONArray payments, String key, Map map) {
        String value = (String) map.get(key);
        return StrUtil.isEmpty(value) ? null : payments.stream().map(JSONObject.class::cast)
                .filter(p -> value.equals(p.getStr(key))).findFirst().orElse(null);
    }

    private Map<String, Object> rows(List<Object> rows) {
        Map<String, Object> rsp = head("0", "查询成功");
        rsp.put("loopData", JSONUtil.createObj().set("row", rows));
        return rsp;
    }

    private Map<String, Object> head(String retCode, String retMsg) {
        Map<String, Object> rsp = new LinkedHashMap<>();
        rsp.put("head", JSONUtil.createObj().set("retCode", retCode).set("retMsg", retMsg));
        return rsp;
    }
}
