/*
 * Gson-mapped envelope holding an sn, a type that defaults to "RESPONSE_AUDIO" and a `UdpAuth`
 * payload; the constructor sets only data, so sn stays null until assigned.
 */
package com.daltatro.bean.udp;

import com.google.gson.annotations.SerializedName;

/**
 * 响应数据包
 */
public class UdpDataPackage{

    public UdpDataPackage(UdpAuth data) {
        this.data = data;
    }

    @SerializedName("sn")
    public String sn;

    @SerializedName("type")
    public String type = "RESPONSE_AUDIO";

    //  认证数据包
    @SerializedName("data")
    public UdpAuth data;

}
