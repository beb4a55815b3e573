/*
 * Runs a TCP test screen that either listens as a server or connects as a client, chosen by the
 * work-mode spinner, and logs sent, received and notice rows in a list. In client mode connect()
 * opens the socket on its own thread, which then stays in receive() and reports to the
 * socketConnectError handler: arg1 marks connect success or failure, and arg2 marks received data
 * or a lost link. In server mode the sendable runnable binds the port and accepts clients. It
 * starts one Receive_Thread per client and keeps every client in socketList for sendserver(). The
 * second spinner picks text (GBK on receive) or hex for both directions. The click handlers read
 * the label of btn_tcp_on as the record of whether a link or server is open, so every branch that
 * changes that state also rewrites the label.
 */
package com.example.ZhuoLan.communication;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Utile.ShowTime;
import com.example.ZhuoLan.adapter.ListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TcpActivety extends Activity {

    private static final String TAG = TcpActivety.class.getSimpleName();
    private ImageButton btn_esc;
    private Button btn_tcp_on, btn_tcp_send;
    private EditText tcp_ip, tcp_port, tcp_content_send;
    private ListView tcp_content_receive;
    private TcpActivity_Center.OnReceiveCallbackBlock receivedCallback;
    private TcpActivity_Center.OnServerDisconnectedCallbackBlock disconnectedCallback;
    private TcpActivity_Center.OnServerConnectedCallbackBlock connectedCallback;
    private Socket tcpsocket;
    private String ipAddress;
    private int port;
    private InputStream tcpinputStream;
    private OutputStream tcpoutputStream;
    private Thread thread;
    private ServerSocket serverSocket;
    private boolean status;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Static and synchronized because it is added to by the accept thread, walked by sendserver
     * threads and cleared on the UI thread. Being static, it is shared by every instance of this
     * activity.
     */
    static List<Socket> socketList = Collections.synchronizedList(new ArrayList<Socket>());
    private  Spinner m_WorkModeSpinner ;
    private Spinner work_hex_spinner;
    /**
     * Runs on the thread made by connect() and blocks in read until data, end of stream or an
     * error arrives. Received text goes to the UI through the handler, because list rows must only
     * be added on the UI thread.
     */
    public void receive() {
        while (tcpsocket.isConnected()) {
            // A fresh Message is needed on each pass, since a sent Message belongs to the
            // handler's queue until it is handled.
            Message msg = new Message();
            try {
                byte[] buffer = new byte[1024];
                int len = tcpinputStream.read(buffer);
                if (len > 0) {
                    // Copies only the len bytes just read, so the decoded text never includes the
                    // stale tail of the 1024-byte buffer.
                    byte[] b = new byte[len];
                    System.arraycopy(buffer, 0, b, 0, len);
                    String text;
                    if (work_hex_spinner.getSelectedItemPosition() == 0) {
                         text = new String(b, "gbk");
                    } else {
                        text = bytesToString(b, b.length);
                    }
                    // arg1 is left at 0, so the handler skips its connect branches and shows
                    // msg.obj as a received row.
                    msg.arg2 = 1;
                    msg.obj = text;
                    socketConnectError.sendMessage(msg);
                    if (text != null && receivedCallback != null) {
                        receivedCallback.callback(text);
                    }
                } else if (len < 0) {
                    // The server closed the link, which is reported like a failed read.
                    msg.arg2 = 2;
                    socketConnectError.sendMessage(msg);
                    break;
                }
            } catch (IOException e) {
                msg.arg2 = 2;
                msg.arg1 = 0;
                socketConnectError.sendMessage(msg);
                break;
            }
        }
    }

    /**
     * Connects on a new thread so the UI never blocks. The same thread then serves as the receive
     * loop for the life of the link. The address and port are saved only after the socket is made,
     * and the saved values are what send() later falls back to.
     */
    public void connect(final String ipAddre,final int ports) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    tcpsocket = new Socket(ipAddre, ports);
                    if (tcpsocket.isConnected()) {
                        ipAddress = ipAddre;
                        port = ports;
                        if (connectedCallback != null) {
                            connectedCallback.callback();
                        }
                        // The streams must be fetched before the success message and before
                        // receive(), which reads tcpinputStream straight away.
                        tcpoutputStream = tcpsocket.getOutputStream();
                        tcpinputStream = tcpsocket.getInputStream();
                        msg.arg1 = 1;
                        msg.arg2 = 0;
                        socketConnectError.sendMessage(msg);
                        // Does not return until the link ends, so the connect thread doubles as
                        // the reader.
                        receive();
                    } else {
                        msg.arg1 = 2;
                        socketConnectError.sendMessage(msg);
                        if (disconnectedCallback != null) {
                            disconnectedCallback.callback(new IOException("连接失败"));
                        }
                    }
                } catch (IOException e) {
                    msg.arg1 = 2;
                    socketConnectError.sendMessage(msg);
                    e.printStackTrace();
                    if (disconnectedCallback != null) {
                        disconnectedCallback.callback(e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Writes on a background thread because socket I/O is not allowed on the UI thread. The
     * caller's row is added at once, whether or not the write succeeds.
     */
    public void send(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (tcpsocket != null) {
                    try {
                        tcpoutputStream.write(data);
                        tcpoutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // When no socket has been made yet, this starts a connect with the saved
                    // address and port instead of writing. The data passed in is not sent.
                    connect(ipAddress, port);
                }
            }
        }).start();
    }

    /**
     * Sets all three listeners to null, so later connect, disconnect and receive events notify no
     * listener.
     */
    private void removeCallback() {
        connectedCallback = null;
        disconnectedCallback = null;
        receivedCallback = null;
    }


/**
 * Expects tcpsocket to exist. Callers reach it only once the label shows a link, or from the
 * handler after a lost link. The output stream is closed before the socket, and the listener is
 * told only when the socket reports closed.
 */
public void disconnecttcp()  {
    if (tcpsocket.isConnected()) {
        try {
          if (tcpoutputStream !=null){
              tcpoutputStream.close();}
          tcpsocket.close();
            if (tcpsocket.isClosed()&&disconnectedCallback != null) {
                disconnectedCallback.callback(new IOException("断开连接"));
        }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
    /**
     * Writes to every accepted client on a background thread, as send() does. A client whose write
     * throws is dropped from the list.
     */
    public void sendserver(final byte[] data){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After a failed client is removed, i is stepped back so the loop does not skip an
                // entry. For example, with clients [A, B, C] and a failed write to B at i=1, B is
                // removed, i becomes 0, then the loop's increment lands on 1, which is now C.
                for(int i=0; i<socketList.size();i++) {
                    if (socketList.get(i).isConnected()) {
                        try {
                            socketList.get(i).getOutputStream().write(data);
                            socketList.get(i).getOutputStream().flush();
                        } catch (Exception e) {
                            socketList.remove(i);
                            i--;
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Clearing socktstutas first lets each Receive_Thread leave its loop at the next check.
     * Closing serverSocket makes the pending accept() in sendable throw. socktserver is left for
     * the caller to clear.
     */
    public  void disconnect(){
            socktstutas = false;
        try {
            serverSocket.close();
            // Every accepted client is closed, which also ends its Receive_Thread.
            for (Socket client : socketList) {
                client.close();
            }
            // socket holds only the most recently accepted client.
            if(socket.isConnected()){
                try {
                    socket.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads from the client accepted just before this thread was made. The thread ends when read
     * returns 0 or less, when a read fails, or when socktstutas is cleared.
     */
    class Receive_Thread extends Thread{
        /**
         * Captured when the thread object is made, so each thread keeps its own client's stream
         * even after the next accept overwrites the shared inputStream field. That is why sendable
         * builds the thread right after setting the field.
         */
        private final InputStream clientStream = inputStream;

        @Override
        public void run() {
            while (socktstutas) {
                try {
                    // A new buffer on every pass is needed because the UI runnable decodes it
                    // later. A shared buffer could be overwritten by the next read before the UI
                    // thread gets to it.
                    final byte[] buffer = new byte[1024];
                    final int len = clientStream.read(buffer);
                    if (len <= 0){
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String text;
                                if(work_hex_spinner.getSelectedItemPosition() == 0) {
                                    text = new String(buffer, 0, len, "gbk");
                                }else {
                                    text =bytesToString(buffer,len);
                                }
                                tcp_list_Addview("接收",text,0);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    // A reset or closed link fails every later read as well, so the thread ends.
                    return;
                }
            }

        }
    }

    /**
     * On each finger-down, hides the soft keyboard when a text field has focus and the touch lands
     * outside that field, then passes the event on as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Compares the touch point with the field's rectangle in window coordinates, using strict
     * bounds. For a field at left 100 with width 200, right is 300, so a touch at x=300 counts as
     * outside and hides the keyboard. A focused view that is not an EditText never hides it.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * The back key sends the task to the background rather than finishing the activity, so open
     * sockets and threads keep running.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		/*检测是否点击了返回键*/
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
				/*退至后台*/
            this.moveTaskToBack(true);
            return true;

        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * listView() must run before any row is added, because tcp_list_Addview uses the list and
     * adapter it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_tcpactivety);
        btn_esc = (ImageButton) findViewById(R.id.btn_esc);
    	btn_tcp_on = (Button) findViewById(R.id.btn_tcp_on);
        btn_tcp_send = (Button) findViewById(R.id.btn_tcp_send);
        tcp_ip = (EditText) findViewById(R.id.tcp_ip);
        tcp_port = (EditText) findViewById(R.id.tcp_ports);
        tcp_content_send = (EditText) findViewById(R.id.tcp_content_send);
        tcp_content_receive = (ListView) findViewById(R.id.tcp_content_receive);
        listView();
        m_WorkModeSpinner = (Spinner) findViewById(R.id.work_mode_spinner);
        work_hex_spinner = (Spinner) findViewById(R.id.work_hex_spinner);
        m_WorkModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-syncs the IP field and the button label with the real state of the socket for
                // the chosen mode, since both modes share the same button and fields.
                int i = m_WorkModeSpinner.getSelectedItemPosition();
                switch (i){
                    case 0://监听
                // serverSocket is null until a server has been opened once. The
                // NullPointerException catch treats that the same as closed.
                try {  if (!serverSocket.isClosed()) {
                    btn_tcp_on.setText("关闭");
                } else {
                    btn_tcp_on.setText("打开");
                }
                } catch(NullPointerException e){
                    btn_tcp_on.setText("打开");
                    e.printStackTrace();

                }
                        // In server mode the IP field shows this device's Wi-Fi address and is
                        // locked, since a server listens on its own address.
                        tcp_ip.setText(getLocalIpAddress());
                        tcp_ip.setEnabled(false);
                        break;
                    case 1://tcp连接
                        tcp_ip.setText("192.168.1.200");
                        try {
                            if (tcpsocket.isConnected()) {
                                // getInetAddress() prints with a leading "/", which is stripped so
                                // the field holds a bare address.
                                tcp_ip.setText((""+tcpsocket.getInetAddress()).replace("/",""));
                                tcp_port.setText(""+tcpsocket.getPort());
                                btn_tcp_on.setText("断开");
                            } else {
                                btn_tcp_on.setText("连接");
                            }

                        } catch(NullPointerException e){
                            btn_tcp_on.setText("连接");
                            e.printStackTrace();
                        }

                        tcp_ip.setEnabled(true);

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //打开tcp服务或 连接tcp服务
        btn_tcp_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = m_WorkModeSpinner.getSelectedItemPosition();
                switch (i){
                    case 0://监听
                        btn_tcp_on_server();
                        break;
                    case 1://tcp连接
                        btn_tcp_on_tcp();
                        break;
                }
            }
        });
        //发送文本或者16进制 到与服务器或者tcp服务器
        btn_tcp_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing and adds no row.
                if(tcp_content_send.getText().toString().isEmpty()){
                    return;
                }
                int i = m_WorkModeSpinner.getSelectedItemPosition();
                switch (i){
                    case 0://监听
                        // The label "打开" means the server is closed. The later "连接" check means no
                        // client link.
                        if (btn_tcp_on.getText().toString().equals("打开")){
                            tcp_list_Addview("通知","请先打开服务",2);
                        }else {
                            if (work_hex_spinner.getSelectedItemPosition() == 0) {
                                // 文本发送
                                sendserver(tcp_content_send.getText().toString().getBytes());
                                tcp_list_Addview("发送",tcp_content_send.getText().toString(),1);
                            } else {//16进制发送
                                // Spaces are removed before hex parsing. For example "0A 1b"
                                // becomes "0A1b" and then the bytes 0x0A, 0x1B. The row shows the
                                // text as typed.
                                sendserver(hexStringToByte(tcp_content_send.getText().toString().replaceAll(" ","")));
                                tcp_list_Addview("发送",tcp_content_send.getText().toString(),1);
                            }
                        }
                        break;
                    case 1://tcp连接
                        if (btn_tcp_on.getText().toString().equals("连接")){
                            tcp_list_Addview("通知","请先建立连接",2);
                        }else {
                            if (work_hex_spinner.getSelectedItemPosition() == 0) {
                                // 文本发送
                                send(tcp_content_send.getText().toString().getBytes());
                                tcp_list_Addview("发送",tcp_content_send.getText().toString(),1);
                            } else {
                                //16进制发送
                                send(hexStringToByte(tcp_content_send.getText().toString().replaceAll(" ","")));
                                tcp_list_Addview("发送",tcp_content_send.getText().toString(),1);
                            }
                        }
                        break;
                }
            }
        });
    btn_esc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				moveTaskToBack(true);
			}
		});
}

    /**
     * Created as a field, so it binds to the looper of the thread that builds the activity. That
     * lets the connect thread hand results to the UI.
     */
    Handler socketConnectError = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                btn_tcp_on.setText("断开");
                tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+tcp_port.getText().toString()+"连接成功",2);
            } else if (msg.arg1 == 2) {
                btn_tcp_on.setText("连接");
                tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+tcp_port.getText().toString()+"连接失败",2);
            } else {
                // Messages from receive() leave arg1 at 0, so they reach this branch. arg2 1
                // carries text and 2 means the link ended.
                if (msg.arg2 == 1) {
                    tcp_list_Addview("接收",msg.obj.toString(),0);
                } else if (msg.arg2 == 2) {
                    // Closes the client side here, on the UI thread, once the reader has reported
                    // the loss.
                    disconnecttcp();
                    btn_tcp_on.setText("连接");
                    tcp_list_Addview("通知","服务器断开连接",2);
                }
            }
        }

    };
    ArrayList tcp_list_item=null;
    public void listView() {
        //模型数据
        tcp_list_item = new ArrayList();
        //根据适配器显示ListItem的条目
         adapter = new ListAdapter(tcp_list_item,TcpActivety.this);
                tcp_content_receive.setAdapter(adapter);

    }
    ListAdapter adapter;
    /**
     * Each row is a map with name, time, content and type keys. Callers pass type 0 for received,
     * 1 for sent and 2 for a notice. It must run on the UI thread.
     */
    public void  tcp_list_Addview(String name,String content ,int resid){
        HashMap item = new HashMap() ;
        item.put("tcp_name", name);//名字
        item.put("tcp_time", ShowTime.showdataTime());//时间
        item.put("tcp_content_16", content);//内容
        item.put("tcp_type", resid);//类型
        tcp_list_item.add(item);
        // Setting the adapter again makes the list redraw with the new row. The selection then
        // scrolls to the last row.
        tcp_content_receive.setAdapter(adapter);
        tcp_content_receive.setSelection(tcp_list_item.size()-1);
    }

//打开本地监听服务
    public void btn_tcp_on_server(){
        // The label toggles open and closed. Opening sets both flags before starting the server
        // thread and shows "关闭" at once. If binding fails, sendable sets both flags back and
        // restores the label.
        if (btn_tcp_on.getText().toString().equals("打开")) {
            tcp_ip.setText(getLocalIpAddress());
            socktserver = true;
            socktstutas = true;
            new Thread(sendable).start();//打开服务
            btn_tcp_on.setText("关闭");
            tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+tcp_port.getText().toString()+"服务已打开",2);
        } else {
            // disconnect() runs before the list is cleared, so every accepted client is closed
            // first. socktserver is cleared afterwards, ending the accept loop.
            disconnect();
            socketList.clear();
            socktserver = false;
            socktstutas = false;
            btn_tcp_on.setText("打开");
            tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+tcp_port.getText().toString()+"服务已关闭",2);

        }
    }
//与服务器连接
    public void btn_tcp_on_tcp() {

        if (btn_tcp_on.getText().toString().equals("连接")) {
           // A connect to this device's own Wi-Fi address is refused with a notice.
           if (!tcp_ip.getText().toString().equals(getLocalIpAddress())){
               try {
                   // Spaces are removed from both fields. A port that is not a number makes
                   // Integer.valueOf throw, which is reported as a failed connect.
                   connect(tcp_ip.getText().toString().replaceAll(" ",""), Integer.valueOf(tcp_port.getText().toString().replaceAll(" ","")));
               } catch (NumberFormatException e) {
                   tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+tcp_port.getText().toString()+"连接失败",2);
               }
           }else {
               tcp_list_Addview("通知","指向ip不能为本机地址",2);
           }
        } else {
            disconnecttcp();
            // Uses the saved port field, the port of the last successful connect, not the current
            // text in the port field.
            tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+port+"已断开",2);
            btn_tcp_on.setText("连接");
        }
    }


    private String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }
    /**
     * Formats the first len bytes as two-digit lowercase hex, each followed by a space. For
     * example, bytes 0x0A and 0xFF give "0a ff ". A null array gives an empty string.
     */
    private String bytesToString(byte[] b, int len) {
        String Str = new String();
        String temp2;
        if (b != null) {
            for (int i = 0; i < len; i++) {
                String temp;
                // A negative byte plus 256 gives its unsigned value, so (byte)0xFF, which is -1,
                // becomes 255 and prints as "ff".
                if(b[i]<0){
                    temp = Integer.toHexString(b[i]+256);
                }else{
                    temp = Integer.toHexString(b[i]);
                }
                if (temp.length() == 1) {
                    temp2 = "0" + temp;
                } else {
                    temp2 = temp;
                }

                Str = Str + temp2 + " ";

            }
            return Str;
        }
        return "";
    }
    /**
     * Reads two characters per byte, high digit first. For example "1B" gives 1<<4 | 11 = 27 =
     * 0x1B. With an odd length the last character is dropped.
     */
    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }
    /**
     * Returns the digit's position in the lowercase hex alphabet, so case does not matter. A
     * character that is not a hex digit gives -1.
     */
    private static int toByte(char c) {
        byte b = (byte) "0123456789abcdef".indexOf(Character.toLowerCase(c));
        return b;
    }

    /**
     * socktserver keeps the accept loop running, and socktstutas keeps every Receive_Thread
     * reading. Both are set before a server starts and cleared when it is closed.
     */
    boolean socktserver = true;
    boolean socktstutas = true;
    /**
     * Runs on its own thread because accept() blocks. It binds the port from the field, then
     * accepts clients until socktserver is cleared.
     */
    Runnable sendable = new Runnable() {
        @Override
        public void run() {
                try {
                    int ports = Integer.valueOf(tcp_port.getText().toString().replaceAll(" ",""));
                    serverSocket = new ServerSocket(ports);
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                    // The server did not open, so the screen goes back to closed and says so.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            socktserver = false;
                            socktstutas = false;
                            btn_tcp_on.setText("打开");
                            tcp_list_Addview("通知",tcp_ip.getText().toString()+":"+tcp_port.getText().toString()+"服务打开失败",2);
                        }
                    });
                    return;
                }
            // When disconnect() closes serverSocket, accept() throws and the loop goes round
            // again. It ends only once socktserver is false.
            while (socktserver){
                try {
                    socket = serverSocket.accept();
                    socketList.add(socket);
                    // socket, inputStream and outputStream always hold the newest client. The
                    // Receive_Thread built next copies inputStream, so it must be made right after
                    // this assignment.
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    new Receive_Thread().start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    };



}
