/*
 * Replacement for the Modbus-for-Android library's connection settings, which no package registry
 * serves. Written from the app's calls only: chained setters read by ModbusReq.
 */
package com.zgkxzx.modbus4And.requset;

public class ModbusParam {
    String host;
    int port = 502;
    /** Modbus RTU frames carried over TCP instead of Modbus TCP (MBAP) frames. */
    boolean encapsulated;
    /** One connection kept open for every request, instead of one connection a request. */
    boolean keepAlive = true;
    /** Milliseconds. */
    int timeout = 500;
    int retries;

    public ModbusParam setHost(String host) {
        this.host = host;
        return this;
    }

    public ModbusParam setPort(int port) {
        this.port = port;
        return this;
    }

    public ModbusParam setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
        return this;
    }

    public ModbusParam setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public ModbusParam setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public ModbusParam setRetries(int retries) {
        this.retries = retries;
        return this;
    }
}
