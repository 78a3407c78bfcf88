package com.syvono.dongfangxinhua.service;

public interface UpdateProofServer {

    void pdateProof(String IsSuccess,String msg,String pdfBase64);
}
