/*
 * Payment operations called by the controller and the scheduler, implemented by PayServiceImpl.
 */
package com.syvono.dongfangxinhua.service;

import java.util.Map;

public interface PayService {

    void syncPayStatus();
    void syncPayBankInfo(Map map);
    void payment(Map data);
    void handWorkPayment(Map data);
}
