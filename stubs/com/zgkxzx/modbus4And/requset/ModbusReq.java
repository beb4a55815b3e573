/*
 * Replacement for the Modbus-for-Android library's request class, which no package registry serves.
 * Written from the app's calls only; the Modbus master work is handed on to j2mod. Every request
 * runs in order on one background thread, and its result comes back only through its callback.
 */
package com.zgkxzx.modbus4And.requset;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModbusReq {
    private static ModbusReq instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ModbusReq");
        t.setDaemon(true);
        return t;
    });
    private ModbusParam param = new ModbusParam();
    private volatile ModbusTCPMaster master;

    public static synchronized ModbusReq getInstance() {
        if (instance == null) {
            instance = new ModbusReq();
        }
        return instance;
    }

    public ModbusReq setParam(ModbusParam param) {
        this.param = param;
        return this;
    }

    /** Connects with the settings given; onSuccess once the link is up. */
    public void init(OnRequestBack<String> back) {
        final ModbusParam p = param;
        submit(back, () -> {
            closeMaster();
            ModbusTCPMaster m = new ModbusTCPMaster(p.host, p.port, p.timeout, !p.keepAlive, p.encapsulated);
            m.setRetries(p.retries);
            m.connect();
            master = m;
            return "connected " + p.host + ":" + p.port;
        }, false);
    }

    public void readCoil(OnRequestBack<boolean[]> back, int slaveId, int start, int len) {
        submit(back, () -> bits(master.readCoils(slaveId, start, len), len), true);
    }

    public void readDiscreteInput(OnRequestBack<boolean[]> back, int slaveId, int start, int len) {
        submit(back, () -> bits(master.readInputDiscretes(slaveId, start, len), len), true);
    }

    public void readHoldingRegisters(OnRequestBack<short[]> back, int slaveId, int start, int len) {
        submit(back, () -> shorts(master.readMultipleRegisters(slaveId, start, len)), true);
    }

    public void readInputRegisters(OnRequestBack<short[]> back, int slaveId, int start, int len) {
        submit(back, () -> shorts(master.readInputRegisters(slaveId, start, len)), true);
    }

    public void writeCoil(OnRequestBack<String> back, int slaveId, int address, boolean value) {
        submit(back, () -> {
            master.writeCoil(slaveId, address, value);
            return "ok";
        }, true);
    }

    public void writeRegister(OnRequestBack<String> back, int slaveId, int address, int value) {
        submit(back, () -> {
            master.writeSingleRegister(slaveId, address, new SimpleRegister(value));
            return "ok";
        }, true);
    }

    /** Drops the connection; requests after this fail until init connects again. */
    public void destory() {
        worker.execute(this::closeMaster);
    }

    private void closeMaster() {
        ModbusTCPMaster m = master;
        master = null;
        if (m != null) {
            m.disconnect();
        }
    }

    private <T> void submit(OnRequestBack<T> back, Callable<T> request, boolean needsLink) {
        worker.execute(() -> {
            if (needsLink && master == null) {
                back.onFailed("not connected");
                return;
            }
            T result;
            try {
                result = request.call();
            } catch (Exception e) {
                back.onFailed(String.valueOf(e.getMessage()));
                return;
            }
            back.onSuccess(result);
        });
    }

    private static boolean[] bits(BitVector v, int len) {
        boolean[] out = new boolean[len];
        for (int i = 0; i < len; i++) {
            out[i] = v.getBit(i);
        }
        return out;
    }

    private static short[] shorts(InputRegister[] regs) {
        short[] out = new short[regs.length];
        for (int i = 0; i < regs.length; i++) {
            out[i] = regs[i].toShort();
        }
        return out;
    }
}
