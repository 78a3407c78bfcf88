package com.syvono.dongfangxinhua;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;
import com.syvono.dongfangxinhua.schedule.ScheduleTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 各接口经由stubs/的替身服务(宜搭、银行、ERP)测试
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spel.scheduling=true")
@TestPropertySource("file:stubs/stubs.properties")
class DFXHControllerTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ScheduleTask scheduleTask;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws IOException {
        HttpServer server = Stubs.start(0);
        // Port 0 lets the OS pick a free port; the actual port is read back from the started
        // server.
        registry.add("stubs", () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @BeforeEach
    void seed() {
        Stubs.seed();
    }

    private Map post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    /**
     * Throws NoSuchElementException when no instance has this id, which fails the test instead of
     * returning null.
     */
    private JSONObject form(String formInstanceId) {
        return Stubs.data.getJSONArray("instances").stream().map(JSONObject.class::cast)
                .filter(i -> formInstanceId.equals(i.getStr("formInstanceId"))).findFirst().get().getJSONObject("formData");
    }

    private String erp() {
        return Stubs.data.getJSONArray("erp").toString();
    }

    @Test
    void bankListsMatchesEvenASingleOneAndFailsWithBankMessage() {
        assertEquals(3, ((List) post("/bank?name=银行", null).get("data")).size());
        // A single match must still come back as a one-element list, not as a bare object.
        assertEquals(List.of(Map.of("bankName", "浙江稠州商业银行金华分行", "bankNo", 313338707013L)), post("/bank?name=稠州", null).get("data"));
        assertEquals("未查询到银行信息", post("/bank?name=花旗", null).get("message"));
    }

    @Test
    void paymentRecordsAtBankAndWritesRecordOrFailsWithBankMessage() {
        Map payment = Map.of("erpReqNo", "ERP-9", "payAmount", "100.00", "formInstId", "PAY-5");
        post("/payment", payment);
        JSONObject record = form("PAY-5");
        assertEquals("FK1004", record.getStr("textField_lra9fqfv"));
        assertEquals("交易成功", record.getStr("textareaField_lraa9mhe"));
        assertEquals("付款中", record.getStr("textField_lr08rrpc"));
        // Posting the same erpReqNo again must return the bank's duplicate message instead of
        // recording a second payment.
        assertEquals("ERP请求流水号重复: ERP-9", post("/payment", payment).get("message"));
    }

    @Test
    void stateShowsBankState() {
        Map state = (Map) post("/state?payNo=ERP-1", null).get("data");
        assertEquals("FK1001", state.get("billCode"));
        assertEquals("00", state.get("payState"));
    }

    @Test
    void syncCopiesAccountFieldsOntoRecord() {
        // The account fields are looked up by code and account, then written onto the record named
        // by formInstId.
        post("/sync?code=DFXH01&account=6222020001&formInstId=PAY-5", null);
        JSONObject record = form("PAY-5");
        assertEquals("对私", record.getStr("textField_lr7tmvy9"));
        assertEquals("PAYEE-1", record.getStr("textField_lr7tmvya"));
        assertEquals("15606486", record.getStr("selectField_li1y52z3"));
    }

    @Test
    void syncPayMovesEachPaymentOnByBankState() {
        // One run is checked against several seeded payments, each in a different bank state, so
        // the assertions below depend on stubs/data.json.
        post("/syncPay", null);
        // 付款成功: 明源ERP回写ERP, 其他来源不回写
        assertEquals("付款成功", form("PAY-1").getStr("textField_lr08rrpc"));
        assertEquals("凭证未生成", form("PAY-1").getStr("textField_lof4wiqt"));
        assertEquals("付款成功", form("APPLY-1").getStr("textField_loeg6msg"));
        assertEquals("付款成功", form("PAY-2").getStr("textField_lr08rrpc"));
        assertEquals("[{\"PayGUID\":\"GUID-1\",\"BillCode\":\"FK1001\"}]", erp());
        // 付款失败(95-99): 回到待付款
        assertEquals("待付款", form("PAY-3").getStr("textField_lr08rrpc"));
        // Only the prefix is fixed; the rest of the value is not asserted.
        assertTrue(form("PAY-3").getStr("textField_lraevvod").startsWith("FK1003-"));
        assertEquals("账户余额不足", form("APPLY-3").getStr("textField_loeg6msg"));
        // 银行无此交易(retCode 2)
        assertEquals("付款中", form("PAY-4").getStr("textField_lr08rrpc"));
        assertEquals("未查询到该笔交易", form("PAY-4").getStr("textareaField_loeg6msh"));
    }

    @Test
    void nightlyTaskSyncsPayStatus() {
        // Calls the scheduled method directly instead of waiting for its schedule.
        scheduleTask.syncPayStatus();
        assertEquals("付款成功", form("PAY-2").getStr("textField_lr08rrpc"));
    }

    @Test
    void handWorkPaymentWritesBackOnlyAMatchingRecord() {
        // PAY-6 must produce no write-back, while PAY-5 produces exactly one, with an empty
        // BillCode.
        post("/handWorkPayment", Map.of("formInstId", "PAY-6"));
        assertEquals("[]", erp());
        post("/handWorkPayment", Map.of("formInstId", "PAY-5"));
        assertEquals("[{\"PayGUID\":\"GUID-5\",\"BillCode\":\"\"}]", erp());
    }

    @Test
    void syncErpMarksVouchersGenerated() {
        post("/syncErp", null);
        assertEquals("凭证已生成", form("PAY-6").getStr("textField_lof4wiqt"));
    }

    @Test
    void testPassesBodyToBankAndAnswersItAsJson() {
        // The endpoint forwards this raw frame to the bank and is expected to return the parsed
        // XML under data.
        String xml = "0000012001BY0004<body><head><tradeName>BY0004</tradeName></head><map><bankName>工商</bankName></map></body>";
        Map rsp = post("/test", xml.getBytes(StandardCharsets.UTF_8));
        assertEquals("工商", JSONUtil.parseObj(rsp.get("data")).getByPath("body.map.bankName"));
    }
}
