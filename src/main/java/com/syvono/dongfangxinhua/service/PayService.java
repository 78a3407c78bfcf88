package com.syvono.dongfangxinhua.service;

import java.util.Map;

public interface PayService {

    void syncPayStatus();
    void syncPayBankInfo(Map map);
    void payMent(Map data);
    void handWorkPayment(Map data);
}
