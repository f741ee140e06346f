/*
 * Payload of ip, port and company that `UdpDataPackage` carries as its data; company defaults to
 * "mass".
 */
package com.daltatro.bean.udp;

/**
 * 主动上报的认证数据包
 */
public class UdpAuth {
    public String ip;
    public int port;
    public String company = "mass";

}
