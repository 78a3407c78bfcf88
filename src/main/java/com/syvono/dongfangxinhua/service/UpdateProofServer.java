/*
 * Voucher update callback. The controller calls it with fixed arguments.
 */
package com.syvono.dongfangxinhua.service;

public interface UpdateProofServer {

    void updateProof(String isSuccess,String msg,String pdfBase64);
}
