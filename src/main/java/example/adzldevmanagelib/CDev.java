/*
 * Holds one device's 170-byte parameter packet and reads and writes its settings in place. Fixed
 * fields sit at set offsets near the front, most of them shifted by num. Getters turn those bytes
 * into dotted addresses, decimal ports, or hex or binary strings, and setters write the same
 * positions. The last 52 bytes, from index 118, hold tag-length-value entries: FindVar2Param and
 * FindVar2Param_10 walk them to read, and InsertVar2Param replaces or appends an entry by staging
 * the area in the scratch array bytes. The tag setters such as CM_SetWifi, CM_Set_jiami_type and
 * CM_Set_MULTI_DEST_IP build values for InsertVar2Param, and their getters decode them again.
 */
package example.adzldevmanagelib;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class CDev implements Serializable {

    private static final long serialVersionUID = -1013439705976871380L;
    private String LOG_TAG="CDEV";

    /**
     * Added to the base offsets, either in a field's initializer or inside the accessor, so
     * m_LocalIP+num reads index 3 and m_WorkMode+num reads index 23.
     */
    private int num=3;
    /**
     * Base offsets without num; the accessors add it, so the local IP spans indexes 3 to 6, the
     * net mask 7 to 10 and the gateway 11 to 14.
     */
    private int m_LocalIP		 = 0;
    private int m_NetMask		 = 4;
    private int m_GateWay		 = 8;
    private int m_DestIP		 = 12;
    /**
     * The two-byte ports end up at indexes 19-20 and 21-22, which are the bytes both the setters
     * and the hex-string getters use.
     */
    private int m_LocalPort		 = 16;
    private int m_DestPort		 = 18;
    private int m_WorkMode		 = 20;
    private int m_ParamKey 		 = 21;
    private int m_EtherAddr		 = 31;
    private int m_BaudRateIndex  = 37;
    private int m_DevName = 38;

    /**
     * These already include num, so m_checkbit is 51, m_GapTime 52 and m_FrameStartEn 57;
     * m_GapTime and m_FrameEndEn both resolve to 52.
     */
    private int m_checkbit     = num+48;
    private int m_GapTime      = num+49;
    private int m_MaxDataLen   = num+47;
    private int m_FrameEndEn   = num+49;
    private int m_FrameEndByte = num+50 ;
    private int m_FrameStartEn = num+54;
    private int m_FrameStartByte = num+55;
    /**
     * From here the two styles mix: m_IPMode and m_DataBits get num in their accessors (indexes 59
     * and 62), while m_AppProtocol, m_version, m_FuncEn and m_multiplehost carry it already (63,
     * 106, 113, 116).
     */
    private int m_IPMode		 = 56;
    private int m_FlowCtl		 = 57;
    private int m_DestDynamic       = 58;
    private int m_DataBits		 = 59;
    private int m_AppProtocol = num+60;
    private int m_Status = 61;

    private int m_DnsServerIP = 62;
    private int m_DnsName = 66;
    private int m_ReconnectTime = 96;
    private int m_KeepAliveTime = 97;
    private int m_WebPort = 98;
    private int m_UDPFilterPos = 100;
    private int m_UDPFilterCode = 101;
    private int m_UDPFilterMask = 102;
    private int m_Ver = 103;
    private int m_FuncSel = 104;
    private int m_UDPGroupIP = 105;
    private int m_version = num+103;

    private int m_IOSet = 109;
    private int m_FuncEn = num+110;
    private int m_ServerModeParamTime = 111;
    private int m_FuncSel2 = 112;
    private int m_multiplehost = num+113;
    private int wifi =num+114+13;
    private int wifipwd = num+114+18;



    /**
     * Fixed fields use the front of this array, and indexes 118 to 169 hold entries of tag byte,
     * length byte and value, with a zero tag ending the list.
     */
    private byte[]  m_ParamPacket = new byte[170];
    /**
     * Reused output buffers: CM_GetMac and CM_GetName fill and return these same arrays, so a
     * later call overwrites what an earlier caller holds.
     */
    private byte[]	m_DevMac      = new byte[6];
    private byte[]	m_Devnames	  = new byte[10];



    /**
     * Prints the shared static counter i and then increments it; the packet stays all zero.
     */
    public  CDev ()
    {
        System.out.println(  i++);
    }
    /**
     * Copies packet.length bytes from the start, so a shorter packet leaves the rest zero and one
     * longer than 170 bytes makes System.arraycopy throw ArrayIndexOutOfBoundsException.
     */
    public CDev(byte[] packet) {
        System.arraycopy(packet,0,m_ParamPacket,0,packet.length);
    }
    /**
     * Unsigned hex without a leading zero from index 106: a byte of 0x0A gives "a" and 0x1F gives
     * "1f".
     */
    public String m_getVersion(){
        return Integer.toHexString(m_ParamPacket[m_version] & 0xFF);
    }
    /**
     * Index 51, in the same hex form as m_getVersion.
     */
    public String m_getCheckBit(){
         return Integer.toHexString(m_ParamPacket[m_checkbit] & 0xFF);
    }
    public void CM_SetCheckBit(byte setcheckbit){
         m_ParamPacket[m_checkbit] = setcheckbit;
    }
    /**
     * Index 63, in the same hex form.
     */
    public String m_getAppPro(){
        return Integer.toHexString(m_ParamPacket[m_AppProtocol] & 0xFF);
    }
    public void CM_SetAppPro(byte setAppPro){
         m_ParamPacket[m_AppProtocol] = setAppPro;
    }
    public String m_GetGapTime(){
        // Decimal, as the settings screen shows it and parses it back for CM_SetGapTime.
        return (m_ParamPacket[m_GapTime] & 0xFF) + "";
    }
    public void CM_SetGapTime(byte setGapTime){
        m_ParamPacket[m_GapTime] = setGapTime;
    }
    /**
     * The hex round trip just yields the unsigned byte, which is multiplied by 32: a stored 3
     * returns "96".
     */
    public String m_GetMultiplehost(){
        return Integer.parseInt(Integer.toHexString(m_ParamPacket[m_multiplehost] & 0xFF), 16)*32+"";
    }
    public void CM_SetMultiplehost(byte setMultiplehost){
        m_ParamPacket[m_multiplehost] = setMultiplehost;
    }
    /**
     * Unsigned decimal of index 57, so a stored 0xAA returns "170".
     */
    public String m_GetFrameStartEn(){
        return  Integer.parseInt(Integer.toHexString(m_ParamPacket[m_FrameStartEn] & 0xFF), 16)+"";
    }
    public void CM_SetFrameStartEn(byte setFrameStartEn){
        m_ParamPacket[m_FrameStartEn] = setFrameStartEn;
    }
    public String m_GetFrameStartByte(){
        return  Integer.parseInt(Integer.toHexString(m_ParamPacket[m_FrameStartByte] & 0xFF), 16)+"";
    }
    public void CM_SetFrameStartByte(byte setFrameStartByte){
        m_ParamPacket[m_FrameStartByte] = setFrameStartByte;
    }
    /**
     * First value byte of tag 3 as eight binary digits, or "" when the tag is absent.
     */
    public String m_GetDHCP_type(){
        return FindVar2Param_10((byte)3);
    }
     /**
      * Shared by all instances and counted up by the no-argument constructor.
      */
     static int i;
     /**
      * Any string other than the literal tested here writes tag 3 with the byte 01000100 (0x44)
      * through the Type 2 path. The literal leaves the packet unchanged, and null throws
      * NullPointerException.
      */
     public void CM_SetDHCP_type(String setDHCP_type){
         if(!setDHCP_type.equals("启用")){
             InsertVar2Param(2,(byte)3,"01000100",1,null);
         }
     }
    /**
     * Reads the tag 5 byte that CM_Set_jiami_type builds, as eight binary digits.
     */
    public String m_Get_jiami_type(){
        return FindVar2Param_10((byte)5);
    }
    /**
     * Builds the tag 5 byte. The high nibble is 1000 when mode is 1 and 0100 otherwise. The low
     * nibble comes from the jiami_type code, so mode 1 with code 2 gives "10000101". Passing 0
     * and 0 leaves the packet unchanged.
     */
    public void CM_Set_jiami_type(int mode,int jiami_type){
        if(mode==0&&jiami_type==0){
            return;
        }
        String jiami_public="";

        if(mode==1){
            jiami_public +="1000";
        }else {
            jiami_public +="0100";
        }

        // Codes outside 0 to 5 take the default branch and get the same low nibble as code 0.
        switch (jiami_type) {
            case 0: InsertVar2Param(2,(byte)5,jiami_public+"0000",1,null);
                     break;
            case 1: InsertVar2Param(2,(byte)5,jiami_public+"0001",1,null);
                break;
            case 2: InsertVar2Param(2,(byte)5,jiami_public+"0101",1,null);
                break;
            case 3: InsertVar2Param(2,(byte)5,jiami_public+"0010",1,null);
                break;
            case 4: InsertVar2Param(2,(byte)5,jiami_public+"0100",1,null);
                break;
            case 5: InsertVar2Param(2,(byte)5,jiami_public+"0110",1,null);
                break;
            default: InsertVar2Param(2,(byte)5,jiami_public+"0000",1,null);
                break;
        }
    }


    /**
     * Decodes the tag 2 value as GBK; an absent tag or a decoding failure gives the empty string.
     */
    public String m_GetWifi(){
        byte[] bytes = FindVar2Param((byte)2);
        String variable="";
        if(bytes!=null){
            try {
                variable=new String(bytes,"gbk");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return variable;
    }
    public boolean CM_SetWifi(String setwifi){

        // The limit counts characters, but the length stored is the GBK byte count, so 19 two-byte
        // characters store 38 bytes. Twenty or more characters return false without touching the
        // packet.
        if(setwifi.length()<20){
            try {
                byte[] bytes=setwifi.getBytes("gbk");
                return InsertVar2Param(1,(byte)2,setwifi,bytes.length,null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Same decoding as m_GetWifi, for tag 4.
     */
    public String m_GetWifiPwd(){
        byte[] bytes = FindVar2Param((byte)4);
        String variable="";
        if(bytes!=null){
            try {
                variable=new String(bytes,"gbk");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return variable;
    }
    /**
     * Same limit and storage as CM_SetWifi, under tag 4.
     */
    public boolean CM_SetWifiPwd(String setwifipwd){

        if(setwifipwd.length()<20) {
            try {
                byte[] bytes = setwifipwd.getBytes("gbk");
               return InsertVar2Param(1,(byte)4,setwifipwd,bytes.length,null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Tag 7 holds up to two 6-byte groups, each of four address bytes followed by a big-endian
     * port. Each address byte is written as decimal plus a dot, and each port, at value offsets 4
     * and 10, is wrapped in semicolons.
     */
    public String m_Get_MULTI_DEST_IP(){
        byte[] bytes = FindVar2Param((byte)7);
        String variable="";
        if(bytes!=null){
            StringBuffer s2=new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Example: C0 A8 01 02 1F 90 gives "192.168.1.2.;8080;", with the dot before the
                // semicolon coming from the last address byte.
                if(i==4||i==10){
                    StringBuffer p=new StringBuffer();
                    // Each port byte is padded to two hex digits before the four digits are parsed
                    // together, so 0x1F and 0x90 give "1f90", which is 8080.
                    for (int j = i; j < i+2; j++) {
                        String f = Integer.toHexString(bytes[j] & 0xFF);
                        if (f.length() < 2) {
                            p.append(0);
                        }
                        p.append(f);
                    }
                     s2.append(";");//分割符
                    s2.append(Integer.parseInt(String.valueOf(p), 16));
                    s2.append(";");//分割符
                    // Together with the loop increment, this steps past both port bytes.
                    i++;
                    continue;
                }
                s2.append(Integer.parseInt(Integer.toHexString(bytes[i]& 0xFF), 16));
                s2.append(".");//分割符
            }
            variable=String.valueOf(s2);
        }
        return variable;
    }
    /**
     * A pair counts only when its address splits into exactly four parts and its port is
     * non-empty; each counted pair adds six bytes to n.
     */
    public boolean CM_Set_MULTI_DEST_IP(String destip1,String port1,String destip2,String port2){
        String arrs1[] =null;
        int n=0;
        byte []host=null;
        if(destip1.length()>0) {
            arrs1 = destip1.split("\\.");
            if(arrs1.length==4&&port1.length()>0) {
                n=arrs1.length+2;
            }
        }
        String []arrs2=null;
        if(destip2.length()>0) {
            arrs2 = destip2.split("\\.");
            if(arrs2.length==4&&port2.length()>0){
                n +=arrs2.length+2;
            }
        }
        if(n>0) {
            host = new byte[n];
            int k = 0;
            // If the first pair is left out, k stays 0 so the second pair starts the value.
            if (destip1.length()>0&&arrs1.length==4&&port1.length()>0) {
                for (int i = 0; i < arrs1.length; i++) {
                    // Parts are cast to byte, so 255 is stored as 0xFF, and a non-numeric part
                    // throws NumberFormatException.
                    host[i] = (byte) Integer.parseInt(arrs1[i]);
                    k++;
                }
                // The port is cast to short and split high byte first, so 8080 becomes 0x1F 0x90.
                short hos = (short) Integer.parseInt(port1);
                host[k] = (byte) (hos >> 8 & 0xff);
                k++;
                host[k] = (byte) (hos & 0xff);
                k++;
            }else{
                k = 0;
            }
            if (destip2.length()>0&&arrs2.length==4&&port2.length()>0) {
                for (int i = 0; i < arrs2.length; i++) {
                    host[k] = (byte) Integer.parseInt(arrs2[i]);
                    k++;
                }
                short hos = (short) Integer.parseInt(port2);
                host[k] = (byte) (hos >> 8 & 0xff);
                k++;
                host[k] = (byte) (hos & 0xff);
            }
            return InsertVar2Param(3,(byte)7,"",n,host);
        }
        return false;
    }
    /**
     * Tag 11 holds entries of a two-byte big-endian port, a GBK name and a zero byte; the result
     * lists each entry as port;name; in order.
     */
    public String m_Get_MULTI_DEST_IP_com(){
        byte[] bytes = FindVar2Param((byte)11);
        String variable="";
        if(bytes!=null){
            StringBuffer s2=new StringBuffer();
            int a=0,b=0;
            // The scan starts at 2 because bytes 0 and 1 are the first port and must not be taken
            // as a terminator.
            for (int i = 2; i < bytes.length; i++) {
                    if(bytes[i]==0){
                        b++;
                        // At the first zero, the port comes from bytes 0 and 1 and the name from
                        // byte 2 up to i-1, and a records where that name ended.
                        if(b==1){
                            StringBuffer p=new StringBuffer();
                            for (int j = 0; j < 2; j++) {
                                String f = Integer.toHexString(bytes[j] & 0xFF);
                                if (f.length() < 2) {
                                    p.append(0);
                                }
                                p.append(f);
                            }
                            s2.append(Integer.parseInt(String.valueOf(p), 16));
                            s2.append(";");//分割符
                            byte [] by=new byte[i-2];
                            System.arraycopy(bytes,2,by,0,i-2);
                            try {
                                s2.append(new String(by,"gbk"));
                                s2.append(";");//分割符
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            a=i;
                            // The extra steps here and the loop increment pass over the next two
                            // bytes, which are the port of the following entry.
                            i=i+2;
                            continue;
                        }else{
                            // Later zeros take the port from the two bytes after a and the name
                            // from a+3 up to the zero. Example: 01 F6 61 62 63 00 00 50 78 00
                            // gives "502;abc;80;x;".
                            StringBuffer p=new StringBuffer();
                            for (int j = a+1; j < a+3; j++) {
                                String f = Integer.toHexString(bytes[j] & 0xFF);
                                if (f.length() < 2) {
                                    p.append(0);
                                }
                                p.append(f);
                            }
                            s2.append(Integer.parseInt(String.valueOf(p), 16));
                            s2.append(";");//分割符

                            byte [] by=new byte[i-a-3];
                            System.arraycopy(bytes,a+3,by,0,i-a-3);
                            try {
                                s2.append(new String(by,"gbk"));
                                s2.append(";");//分割符
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                        }
                    }
                }
            }
            variable=String.valueOf(s2);
        }
        return variable;
    }
    /**
     * A pair is used when both name and port are non-empty. n counts two port bytes per pair, and
     * m counts the GBK bytes plus one terminator, so ("abc","502","","") gives n 2, m 4 and the
     * value 01 F6 61 62 63 00.
     */
    public boolean CM_Set_MULTI_DEST_IP_com(String destip1,String port1,String destip2,String port2){
        try {
            int n=0,m=0;
            if (destip1.length()>0&&port1.length()>0) {
                byte[] bytes1=destip1.getBytes("gbk");
                m += bytes1.length;
                n += 2;
                m +=1;
            }
            if (destip2.length()>0&&port2.length()>0) {
                byte[] bytes2=destip2.getBytes("gbk");
                m += bytes2.length;
                n += 2;
                m +=1;
            }
            if(m>0) {
                byte []host=new byte[n+m];
                int k=0;
                if (destip1.length()>0&&port1.length()>0) {
                    short hos = (short) Integer.parseInt(port1);
                    host[k] = (byte) (hos >> 8 & 0xff);
                    k++;
                    host[k] = (byte) (hos & 0xff);
                    k++;
                    byte[] bytes1=destip1.getBytes("gbk");
                    System.arraycopy(bytes1,0,host,k,bytes1.length);
                    k +=bytes1.length;
                    // This zero is what m_Get_MULTI_DEST_IP_com scans for to find where each name
                    // ends.
                    host[k] = 0x00;
                    k++;
                }
                if (destip2.length()>0&&port2.length()>0) {
                    short hos = (short) Integer.parseInt(port2);
                    host[k] = (byte) (hos >> 8 & 0xff);
                    k++;
                    host[k] = (byte) (hos & 0xff);
                    k++;
                    byte[] bytes2=destip2.getBytes("gbk");
                    System.arraycopy(bytes2,0,host,k,bytes2.length);
                    k +=bytes2.length;
                    host[k] = 0x00;
                }
                 return InsertVar2Param(3,(byte)11,"",n+m,host);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks the entry area from index 118, each step skipping the tag, the length byte and that
     * many value bytes. The first entry tagged Var gives its first value byte.
     */
    public String FindVar2Param_10(byte Var)//以8位二进制字符串返回
    {
        int nIndex = m_ParamPacket.length - 52;
        String strRet="";
        while(nIndex < m_ParamPacket.length)
        {
            if(m_ParamPacket[nIndex] == 0)
                return strRet; //条款分别结束

            if(m_ParamPacket[nIndex] == Var)
            {
                // %8s pads on the left with spaces, which are then turned into zeros, so a byte of
                // 5 gives "00000101". Masking with 0xFF keeps negative bytes to eight digits.
                return String.format("%8s", Integer.toBinaryString(m_ParamPacket[nIndex+2] & 0xFF)).replace(' ', '0');
            }
            nIndex += 2 + m_ParamPacket[nIndex+1];
        }
        return strRet;
    }

    /**
     * Same walk as FindVar2Param_10, but returns a new array holding the whole value, or null when
     * no matching tag comes before a zero tag or the end.
     */
    public byte[] FindVar2Param(byte Var)
    {
        int nIndex = m_ParamPacket.length - 52 ;
        byte [] strRet=null;
        while(nIndex < m_ParamPacket.length)
        {
            if(m_ParamPacket[nIndex] == 0)
                return strRet; //条款分别结束

            if(m_ParamPacket[nIndex] == Var)
            {
                // The hex round trip yields the length byte unsigned, from 0 to 255.
                String f = Integer.toHexString(m_ParamPacket[nIndex+1] & 0xFF);
                int len = Integer.parseInt(f, 16);
                 strRet=new byte[len];
                System.arraycopy(m_ParamPacket,nIndex+2,strRet,0,len);
                return strRet;
            }

            nIndex += 2 + m_ParamPacket[nIndex+1];
        }

        return strRet;
    }
    //Type:整型 字符串类型,Var-Type
    //data-内容，len-长度,   Plen-数据
    public boolean InsertVar2Param(int Type,byte Var,String data,int len,byte[] Plen) {
        try {
            int nIndex = m_ParamPacket.length - 52;
            while (nIndex < m_ParamPacket.length)
            {
                // Checked at every entry visited, before the tag is compared: with len 50 the walk
                // returns false on reaching an entry at index 120, since 120+1+50 is 171.
                if (nIndex + 1 + len > 170)
                return false;
                if (m_ParamPacket[nIndex] == 0)
                    break; //条款分别结束
                if (m_ParamPacket[nIndex] == Var)
                {
                    // Only the first value byte is overwritten and the length byte is kept.
                    if(Type==2){
                        String[] s = data.split(",");
                        byte[] b = new byte[s.length];
                        // Only the part before any comma is used. "01000100" parses to 68, and
                        // byteValue keeps the low eight bits of longer numbers.
                        b[0] = Long.valueOf(s[0], 2).byteValue();
                        m_ParamPacket[nIndex+2]=b[0];
                        return true;
                    }
                    if(Type==3){
                        // len1 is the old length, which tells where the following entries start.
                        String f = Integer.toHexString(m_ParamPacket[nIndex+1] & 0xFF);
                        int len1 = Integer.parseInt(f, 16);
                        // Written before the prefix copy, whose range ends at nIndex+2, so the new
                        // length reaches the scratch array with it.
                        m_ParamPacket[nIndex+1]=(byte)len;
                        // The area from 118 up to the value start is copied into the scratch
                        // array, the new value is placed after it, the entries that followed the
                        // old value come next, and then all 52 bytes go back.
                        System.arraycopy(m_ParamPacket, 118, bytes, 118, nIndex+2 - 118);
                        System.arraycopy(Plen, 0, bytes, nIndex+2, Plen.length);
                        CM_MoveFollowingEntries(nIndex, len1, len);
                        System.arraycopy(bytes, 118, m_ParamPacket, 118, 52);
                        return true;
                    }
                    // The other Type path, used by CM_SetWifi: it takes the same steps as Type 3
                    // with the GBK bytes of data as the value, and CM_SetWifi passes their count
                    // as len.
                    String f = Integer.toHexString(m_ParamPacket[nIndex+1] & 0xFF);
                    int len1 = Integer.parseInt(f, 16);
                    m_ParamPacket[nIndex+1]=(byte)len;
                    System.arraycopy(m_ParamPacket, 118, bytes, 118, nIndex+2 - 118);
                    System.arraycopy(data.getBytes("gbk"), 0, bytes, nIndex+2, data.getBytes("gbk").length);
                    CM_MoveFollowingEntries(nIndex, len1, len);
                    System.arraycopy(bytes, 118, m_ParamPacket, 118, 52);
                    return true;
                }

                nIndex += 2 + m_ParamPacket[nIndex + 1];
            }
            // An append needs room for the tag, the length byte and len value bytes: at index 150,
            // a len of 20 needs 172 bytes and returns false.
            if (nIndex + 2 + len > 170)
                return false;
            if (len > 0) {
                // For Type 2 the tag, a length of 1 and the parsed byte are written straight into
                // the scratch array after the prefix, whatever len was.
                if(Type==2){
                    String[] s = data.split(",");
                    byte[] b = new byte[s.length];
                    b[0] = Long.valueOf(s[0], 2).byteValue();
                    System.arraycopy(m_ParamPacket, 118, bytes, 118, nIndex - 118);
                    bytes[nIndex]=Var;
                    bytes[nIndex+1]=(byte)1;
                    bytes[nIndex+2]=b[0];
                    System.arraycopy(bytes, 118, m_ParamPacket, 118, 52);
                    return true;
                }else if(Type==3){
                    // Tag and length go into the packet first, so the prefix copy, which runs to
                    // nIndex+2, brings them into the scratch array.
                    m_ParamPacket[nIndex]=Var;
                    m_ParamPacket[nIndex+1]=(byte)len;
                    System.arraycopy(m_ParamPacket, 118, bytes, 118, nIndex+2 - 118);
                    System.arraycopy(Plen, 0, bytes, nIndex+2, Plen.length);
                    System.arraycopy(bytes, 118, m_ParamPacket, 118, 52);
                    return true;
                }else{
                    m_ParamPacket[nIndex]=Var;
                    m_ParamPacket[nIndex+1]=(byte)len;
                    System.arraycopy(m_ParamPacket, 118, bytes, 118, nIndex+2 - 118);
                    System.arraycopy(data.getBytes("gbk"), 0, bytes, nIndex+2, data.getBytes("gbk").length);
                    System.arraycopy(bytes, 118, m_ParamPacket, 118, 52);
                    return true;
                }

            } else
            {
                // With len 0 and no matching entry, nothing is added and true is returned.
                System.arraycopy(m_ParamPacket, 118, bytes, 118, nIndex - 118);
                System.arraycopy(bytes, 118, m_ParamPacket, 118, 52);
                return true;
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Puts the entries that followed a replaced value (old length len1) right after its new value
     * (length len) in the scratch array, and zeroes what is left of the area behind them.
     */
    private void CM_MoveFollowingEntries(int nIndex, int len1, int len) {
        // Using the larger length keeps both the read and the write inside 170 bytes. Example:
        // nIndex 118 shrinking from 8 to 5 gives tail 42, so bytes 128-169 move to 125-166 and
        // 167-169 are zeroed. Growing from 5 to 8 moves 125-166 to 128-169 and zeroes nothing.
        int tail = 170 - (nIndex + 2 + Math.max(len, len1));
        System.arraycopy(m_ParamPacket, nIndex + 2 + len1, bytes, nIndex + 2 + len, tail);
        java.util.Arrays.fill(bytes, nIndex + 2 + len + tail, 170, (byte) 0);
    }

    /**
     * Index 113 as eight binary digits, most significant first.
     */
    public String m_GetFuncEn(){
        String  f1 = String.format("%8s", Integer.toBinaryString(m_ParamPacket[m_FuncEn] & 0xFF)).replace(' ', '0');
        return  f1;
    }
    /**
     * Replaces the third and fourth digits, which are bits 5 and 4, with the two flags and keeps
     * the rest. For example, 10000011 with true and false becomes 10100011, 0xA3.
     */
    public void m_SetFuncEn(boolean  edbysz1,boolean  edbysz0){
        String ed1 = "0";
        String ed2 = "0";
        if(edbysz1){
            ed1 = "1";
        }
        if(edbysz0){
            ed2 = "1";
        }
        String s= m_GetFuncEn().substring(0,2) + ed1 + ed2 +m_GetFuncEn().substring(4,8);
        String[] str = s.split(",");
        byte[] b = new byte[str.length];
        b[0]=Long.valueOf(str[0], 2).byteValue();
        m_ParamPacket[m_FuncEn]=b[0];

    }
    /**
     * Scratch area for InsertVar2Param and CM_MoveFollowingEntries; only indexes 118 to 169 are
     * used, at the same positions as in the packet.
     */
    byte []bytes=new byte[170];
    /**
     * Returns the packet array itself, so changes the caller makes show up here and later setters
     * change what the caller holds.
     */
    public byte[] CM_Getbetys(){
        return  m_ParamPacket;
    }
    /**
     * Two lowercase hex digits per byte, 340 characters for the 170 bytes.
     */
    public String CM_Getbetystosthing(){
        StringBuffer s2=new StringBuffer();
        for (int i = 0; i <170; i++) {
            String f = Integer.toHexString(m_ParamPacket[i] & 0xFF);
            if (f.length() < 2) {
                s2.append(0);
            }
            s2.append(f);
        }
       return ""+s2;
    }
    /**
     * Sets index 2 to 2 on each call, then hands out the same live array as CM_Getbetys.
     */
    public byte[] CM_GetParamPacket()
    {
        m_ParamPacket[2]=2;
        return m_ParamPacket;
    }

    public byte CM_GetIPMode()
    {
        // Index 59.
        return m_ParamPacket[m_IPMode + num];
    }
    public String CM_GetIP()
    {
        // Indexes 3 to 6 as unsigned decimals joined by dots, the bytes that CM_SetLocalIP writes.
        return (m_ParamPacket[m_LocalIP+num] & 0xFF) + "." + (m_ParamPacket[4] & 0xFF)+"."+ (m_ParamPacket[5] & 0xFF)+"."+ (m_ParamPacket[6] & 0xFF);
    }
    public String CM_GetLocalPort()
    {
        StringBuffer s2=new StringBuffer();
        // The first 48 bytes become a 96-digit hex string. Characters 38 to 41 are bytes 19 and
        // 20, read big-endian, so 0x1F 0x90 gives "8080".
        for (int i = 0; i <48; i++) {
           String f = Integer.toHexString(m_ParamPacket[i] & 0xFF);
            if (f.length() < 2) {
                s2.append(0);
            }
            s2.append(f);
        }
        return  Integer.parseInt(String.valueOf(s2).substring(38, 42), 16)+"";
    }
    /**
     * Index 23.
     */
    public byte CM_GetWorkMode()
    {
        return m_ParamPacket[m_WorkMode + num];
    }
    public String CM_GetNetMask()
    {
        // Indexes 7 to 10, which CM_SetNetMask writes.
        return (m_ParamPacket[m_NetMask+num] & 0xFF) + "." + (m_ParamPacket[m_NetMask+4] & 0xFF)+"."+ (m_ParamPacket[m_NetMask+5] & 0xFF)+"."+ (m_ParamPacket[m_NetMask+6] & 0xFF);

    }
    public String CM_GetGateway()
    {
        // Indexes 11 to 14.
        return (m_ParamPacket[m_GateWay+num] & 0xFF) + "." + (m_ParamPacket[m_GateWay+4] & 0xFF)+"."+ (m_ParamPacket[m_GateWay+5] & 0xFF)+"."+ (m_ParamPacket[m_GateWay+6] & 0xFF);
    }
    public String CM_GetDestIPOrDomain()
    {
        // Decodes the 30 bytes from index 69 with the platform charset. trim removes all
        // characters up to U+0020, so it drops the zero padding that CM_SetDestIP leaves.
        String destip=new String(m_ParamPacket,m_DnsName+num,30).trim();
        return  destip;
    }
    public String CM_GetDestPort()
    {
        StringBuffer s2=new StringBuffer();
        for (int i = 0; i <48; i++) {
            String f = Integer.toHexString(m_ParamPacket[i] & 0xFF);
            if (f.length() < 2) {
                s2.append(0);
            }
            s2.append(f);
        }
        // Characters 42 to 45 are bytes 21 and 22, which CM_SetDestPort writes.
        return  Integer.parseInt(String.valueOf(s2).substring(42, 46), 16)+"";
    }
    public byte CM_GetBaudrate()
    {
        // Index 40; the leading plus is unary and changes nothing.
        return	m_ParamPacket[+num + m_BaudRateIndex];
    }
    public byte CM_GetDataBits()
    {
        // Index 62.
        return	m_ParamPacket[+num + m_DataBits];
    }
    public byte[]  CM_GetMac()
    {
        // Six bytes from index 34.
        System.arraycopy(m_ParamPacket,m_EtherAddr+num,m_DevMac,0,6);
        return	m_DevMac;
    }
    public byte[] CM_GetName()
    {
        // Ten bytes from index 41.
        System.arraycopy(m_ParamPacket,m_DevName+num,m_Devnames,0,10);
        return m_Devnames;
    }
    public void CM_SetName(String name){
        try {
            // The copy length is name.length(), the character count rather than the size of the
            // GBK array, and bytes after it are not cleared.
            System.arraycopy(name.getBytes("gbk"),0,m_ParamPacket,m_DevName+num,name.length());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    public void  CM_SetLocalIP(String localIP)
    {
        // Four bytes at index 3; StrIPToByte sets the parsing rules.
        System.arraycopy(StrIPToByte(localIP),0,m_ParamPacket,m_LocalIP+num,4);
    }
    public void CM_SetIPMode(byte selip)
    {
        m_ParamPacket[+num+m_IPMode] = selip;
    }
    public void  CM_SetLocalPort(String localPort)
    {
        // Big-endian into indexes 19 and 20. The short cast keeps 16 bits, so 65535 is stored as
        // 0xFF 0xFF and reads back as 65535.
        short rr = (short)Integer.parseInt(localPort);
        m_ParamPacket[num + m_LocalPort  ] =(byte) (rr>>8&0xFF);
        m_ParamPacket[+m_LocalPort+4  ] = (byte) (rr&0xFF);
    }
    public void  CM_SetDestIP(String destIP)
    {
        // The field is zeroed first so a shorter address leaves no old characters; the
        // platform-charset bytes are then cut at 30.
        java.util.Arrays.fill(m_ParamPacket,m_DnsName+num,m_DnsName+num+30,(byte)0);
        System.arraycopy(destIP.getBytes(),0,m_ParamPacket,m_DnsName+num,Math.min(destIP.getBytes().length,30));
    }
    public void CM_SetDestPort(String destPort)
    {
        short rr = (short)Integer.parseInt(destPort);
        // Indexes 21 and 22, high byte first.
        m_ParamPacket[num + m_DestPort  ] =(byte) (rr>>8&0xFF);
        m_ParamPacket[+m_DestPort+4  ] = (byte) (rr&0xFF);
    }
    public void CM_SetWorkMode(byte workMode)
    {
        m_ParamPacket[+num+m_WorkMode] = workMode;
    }
    public void CM_SetNetMask(String netMask)
    {
        System.arraycopy(StrIPToByte(netMask),0,m_ParamPacket,m_NetMask+num,4);
    }
    public void CM_SetGateWay(String gateway)
    {
        System.arraycopy(StrIPToByte(gateway),0,m_ParamPacket,m_GateWay+num,4);
    }
    public void CM_SetBaudrateIndex(byte baudrate)
    {
        m_ParamPacket[num+m_BaudRateIndex] = baudrate;
    }
    public void CM_SetDataBits(byte databit)
    {
        m_ParamPacket[num+m_DataBits] = databit;
    }
    public byte[] StrIPToByte(String strIP)
    {
        byte[] bip = null;
        String[] strips = strIP.split("\\.");
        int banip=Integer.parseInt(strips[0]);
        byte ip1=(byte)banip;
        int banip2=Integer.parseInt(strips[1]);
        byte ip2=(byte)banip2;
        int banip3=Integer.parseInt(strips[2]);
        byte ip3=(byte)banip3;
        int banip4= Integer.parseInt(strips[3]);
        byte ip4=(byte)banip4;
        bip = new byte[]{ip1,ip2,ip3,ip4};
        return bip;
    }
}
