/*
 * Plain mutable bean of request inputs read by BuildControl and NetControl. servicetype picks the
 * target URL and whether interval is sent. It is compared with equals, so it must be set before
 * sending.
 */
package com.neusoft.kora.net;

/**
 * 请求内容实体类
 */
public class RequestData {

    /**
     * 请求服务类型
     */
    String servicetype;
    String vin;
    /**
     * Sent as the body's "interval" field only when servicetype is "0004".
     */
    String intervalet;

    public String getServicetype() {
        return servicetype;
    }

    public void setServicetype(String servicetype) {
        this.servicetype = servicetype;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getIntervalet() {
        return intervalet;
    }

    public void setIntervalet(String intervalet) {
        this.intervalet = intervalet;
    }
}
