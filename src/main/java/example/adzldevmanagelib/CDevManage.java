/*
 * Finds devices by UDP and keeps a list of unique responders. A search clears the list, sends a
 * 170-byte request through a background thread that owns the socket, and sets that thread's run
 * flag. The receive loop hands each reply to CM_AddDev, which keeps only well-formed replies with
 * a MAC not yet listed. The first 200 ms receive timeout ends the search and posts a message to
 * the optional Handler.
 */
package example.adzldevmanagelib;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class CDevManage {

    private ArrayList<CDev> m_DevList;
    private CUDPPacketProcess m_DevUdp;
    /**
     * Null when built with the no-argument constructor, in which case CM_NotifyUIThread posts
     * nothing.
     */
    private Handler m_SearchCompleteHandle;

    public CDevManage(){
        m_DevList = new ArrayList<CDev>();
        m_DevUdp = new CUDPPacketProcess();
        m_DevUdp.start();
    }

    public CDevManage(Handler handle){
        this.m_SearchCompleteHandle = handle;
        m_DevList = new ArrayList<CDev>();
        m_DevUdp = new CUDPPacketProcess();
        m_DevUdp.start();
    }

    //搜索设备
    public synchronized void CM_StartSearchDev(){
        // Apart from the two header bytes the request is all zeros, and its 170 bytes match the
        // minimum length CM_AddDev accepts for replies.
        byte[] bPacket = new byte[170];
        bPacket[0] = 0x5A;
        bPacket[1] = 0x4C;
        m_DevList.clear();
        m_DevUdp.CM_SendPacket(bPacket);
        // Replies that arrive before this flag is set wait in the socket buffer until the loop
        // calls receive.
        m_DevUdp.m_IsRun = true;
    }

    //获取指定的设备
    public synchronized CDev CM_GetDev(int index){
        // Throws IndexOutOfBoundsException for an index outside 0 to CM_GetDevCount() - 1.
        return (CDev)m_DevList.get(index);
    }

    //删除设备
    public void CM_DelDev(){

    }

    public void CM_InitDevManage(){

    }

    //设置网络参数
    public void CM_SetDevParam(int index){

    }


    public void CM_ExitDevManage(){

    }

    //发送UDP
    public void CM_SetDevParam(byte[] sendPacket){
        // The packet goes out twice, each copy on its own short-lived sender thread.
        m_DevUdp.CM_SendPacket(sendPacket);
        m_DevUdp.CM_SendPacket(sendPacket);
    }
    /**
     * Linear scan that compares MAC bytes and returns the first matching device, or null.
     */
    public CDev CM_FindDev(byte[] bMac) {
        CDev dev = null;
        int i = 0;
        for(i=0; i < m_DevList.size(); i++){
            dev = m_DevList.get(i);
            if(HexStrConvertUtil.ArrayEquals(bMac, dev.CM_GetMac())){
                return dev;
            }
        }
        return null;
    }
    public synchronized void CM_AddDev(byte[] recvPacket){
        // For example, a 100-byte reply returns here, while a 170-byte reply passes only if it has
        // the request's two header bytes and 0x01 at byte 2.
        if(recvPacket.length < 170){
            return;
        }
        if(recvPacket[0] != 0x5A || recvPacket[1] != 0x4C){
            return;
        }
        if(recvPacket[2] != 0x01){
            return;
        }
        CDev dev = null;
        dev = new CDev(recvPacket);
        // A repeated MAC keeps the entry that was added first.
        if(null == CM_FindDev(dev.CM_GetMac())){
            m_DevList.add(dev);
        }
    }

    public synchronized int CM_GetDevCount(){
        return m_DevList.size();
    }

    public void CM_NotifyUIThread(){
        if(m_SearchCompleteHandle == null){
            return;
        }
        Message msg = m_SearchCompleteHandle.obtainMessage();
        // Posted once per search, when the receive loop times out.
        msg.what = 1;
        msg.sendToTarget();
    }

    public class CUDPPacketProcess extends Thread {


        private DatagramSocket m_UDPSocket;
        private InetAddress m_DestIPAddr;

        /**
         * Volatile because the searching thread writes the flag and the loop thread reads it.
         */
        public volatile boolean m_IsRun = false;

        /**
         * Longer datagrams are cut to these 512 bytes.
         */
        private byte[] m_Packet = new byte[512];

        private DatagramPacket m_UDPRecvPacket;


        public CUDPPacketProcess(){
            // Failures here are only printed, which leaves the socket or the address null.
            try {
                m_UDPSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            try {
                // The system property can override the default limited broadcast address.
                m_DestIPAddr = InetAddress.getByName(System.getProperty("devmanage.search.address", "255.255.255.255"));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            m_UDPRecvPacket = new DatagramPacket(m_Packet, m_Packet.length);
        }



        @Override
        public void run() {
            while(true){
                if(m_IsRun){
                    try {
                        // Each receive waits up to 200 ms, so a search ends 200 ms after the last
                        // reply.
                        m_UDPSocket.setSoTimeout(200);
                        m_UDPSocket.receive(m_UDPRecvPacket);
                        // getLength is the size of this datagram, so only its bytes are copied.
                        byte[] bReceRet = new byte[m_UDPRecvPacket.getLength()];
                        System.arraycopy(m_UDPRecvPacket.getData(), 0, bReceRet, 0, bReceRet.length);
                        CM_AddDev(bReceRet);
                    } catch (SocketTimeoutException e) {
                        // With the flag cleared, the loop falls back to sleeping 300 ms until the
                        // next search.
                        m_IsRun = false;
                        CM_NotifyUIThread();
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }



        public void CM_SendPacket(byte[] sendData){

            new Thread(new Runnable() {
                // Built on the caller's thread when the Runnable is created, and aimed at port
                // 1092.
                DatagramPacket dataPacket = new DatagramPacket(sendData, sendData.length, m_DestIPAddr, 1092);
                public void run() {
                    try {
                        m_UDPSocket.send(dataPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

}
