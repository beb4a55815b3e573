/*
 * Drives a network relay and I/O module from one fragment screen. A background thread opens a TCP
 * socket to the address and port the user typed. On success, a main-thread handler fetches the
 * socket streams, starts a receive thread and asks for device parameters. The relay and query
 * buttons and a one-second timer write fixed request frames to the shared output stream, in an
 * 8-byte layout or a 14- and 12-byte layout chosen by the mode spinner. The receive thread
 * hex-encodes each chunk it reads and posts it to a handler, which decodes it and updates the
 * input, relay and analog widgets. The socket, streams and m_FrameOffset are shared by the UI
 * thread, the timer thread and the two worker threads, and sends only reach the device after a
 * connect has set m_OS.
 */
package com.example.ZhuoLan.remoteIO;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.base.BaseFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class Pages extends BaseFragment {
    private static final String TAG = Pages.class.getSimpleName();
    /**
     * Both streams stay null until CM_GetISAndOS runs after the first successful connect, so every
     * sender before that throws NullPointerException, which its catch absorbs.
     */
    private InputStream m_IS;
    private OutputStream m_OS;
    /**
     * Replaced with a new Socket on every connect attempt by CConnectThread; CM_DisConn closes
     * whichever one is current.
     */
    private Socket m_Socket;
    /**
     * Replaced on each successful connect; CM_DisConn only clears its run flag.
     */
    private CReceivedThread m_RecvThread;
    /**
     * Set true only by the connect-success handler, and set false by the connect button, the
     * spinner handler and CM_DisConn; the connect button reads it to choose between connecting and
     * disconnecting.
     */
    private boolean m_IsConned = false;
    /**
     * The three fields below are filled only from a function-0x03 reply in CM_DataParse, which
     * normally answers the CM_GetDevParam request sent right after connecting.
     */
    private byte m_DevAddr;
    private boolean m_IsReport;
    private byte m_ReportDevAddr;
    private InputMethodManager imm;

    private EditText m_IPEdt;
    private EditText m_PortEdt;
    private TextView m_AI1ValueTxtv;
    private TextView m_AI2ValueTxtv;
    private TextView m_AI3ValueTxtv;
    private TextView m_AI4ValueTxtv;
    private TextView m_AI5ValueTxtv;
    private TextView m_AI6ValueTxtv;
    private TextView m_AI7ValueTxtv;
    private TextView m_AI8ValueTxtv;
    private Button m_Rl1OnBtn;
    private Button m_Rl1OffBtn;
    private Button m_Rl2OnBtn;
    private Button m_Rl2OffBtn;
    private Button m_Rl3OnBtn;
    private Button m_Rl3OffBtn;
    private Button m_Rl4OnBtn;
    private Button m_Rl4OffBtn;
    private Button m_Rl5OnBtn;
    private Button m_Rl5OffBtn;
    private Button m_Rl6OnBtn;
    private Button m_Rl6OffBtn;
    private Button m_Rl7OnBtn;
    private Button m_Rl7OffBtn;
    private Button m_Rl8OnBtn;
    private Button m_Rl8OffBtn;
    private Button m_ChkDIBtn;
    private Button m_ChkAIBtn;
    private Button m_NetConnBtn;
    /**
     * Element i of each array is channel i + 1 on screen; initView fills all eight slots, and
     * CM_DataParse indexes them by bit position or by the low nibble of a coil address.
     */
    private CheckBox m_DIStatusChb[] = new CheckBox[8];
    private CheckBox m_RLStatusChb[] = new CheckBox[8];
    /**
     * One Toast reused by alertTitle, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast mToast;

    /**
     * Byte offset of the Modbus unit/address byte in a received frame. It is 0 for the RTU layout
     * and 6 for the TCP layout, which skips the MBAP header. CM_DataParse reads the function code
     * at m_FrameOffset + 1.
     */
    private int m_FrameOffset;

    private Spinner mode_spinner;


    /**
     * Runs for the life of one connection: it blocks on m_IS, hex-encodes whatever bytes arrive
     * and posts them to mHandler, which parses them on the handler's thread so the widgets are
     * touched off this thread.
     */
    public class CReceivedThread extends Thread {
        public boolean m_IsRun = true;

        public void run() {
            // A read returns whatever bytes are available, up to 1024, so one chunk may hold part
            // of a frame or more than one frame; the parser treats each chunk as a single frame.
            byte[] m_RcvBuf1 = new byte[1024];
            int m_RcvLen;
            Message msg;
            while (m_IsRun) {
                try {
                    m_RcvLen = m_IS.read(m_RcvBuf1);
                    msg = new Message();
                    // read returns -1 when the peer closes the stream; that case posts arg1 = 1 so
                    // mHandler shows the disconnected toast, and the loop ends.
                    if (m_RcvLen >= 0) {
                        // bytesToString turns e.g. {0x01, (byte) 0xFF} into "01ff", and
                        // CM_DataParse decodes it back with hexStrToByteArray.
                        msg.obj = bytesToString(m_RcvBuf1, m_RcvLen);
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                        break;
                    }
                } catch (IOException e) {
                    // A reset or closed link fails every later read as well, so the thread ends.
                    System.out.println("Socket数据接收错误！");
                    break;
                } catch (NullPointerException e) {
                    System.out.println("Socket未连接！");
                    break;
                }
            }
        }

        /**
         * Clearing the flag stops the loop only between reads; a thread blocked in read is
         * released because CM_DisConn closes the streams and socket first, which makes read throw
         * IOException.
         */
        public void close() {
            m_IsRun = false;
        }
    }

    //弹出提示消息
    public void alertTitle(String msg) {
        // Calls the Toast and must run on a thread with a Looper; here it is called from the two
        // handlers and from CM_DataParse, which runs inside mHandler.
        mToast.setText(msg);
        mToast.show();
    }

    /**
     * Receives the outcome posted by CConnectThread: arg1 = 1 means the socket connected and arg1
     * = 0 means the attempt threw. The handler is bound to the Looper of the thread that built the
     * fragment.
     */
    Handler socketConnectError = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                alertTitle("连接成功！");
                m_NetConnBtn.setText("断开");
                m_IPEdt.setEnabled(false);
                m_PortEdt.setEnabled(false);

                m_IPEdt.clearFocus();
                m_PortEdt.clearFocus();

                // The order matters: the streams must be fetched before the receive thread starts,
                // because run reads m_IS at once, and before CM_GetDevParam, which writes to m_OS.
                m_IsConned = true;
                CM_GetISAndOS();
                m_RecvThread = new CReceivedThread();
                m_RecvThread.start();
                CM_GetDevParam();
            } else if (msg.arg1 == 0) {
                alertTitle("连接失败！");
            }
        }
    };

    /**
     * Receives chunks from CReceivedThread: arg1 = 0 carries a hex string for CM_DataParse, and
     * any other value means the stream ended.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                String tmp = (String) msg.obj;
                CM_DataParse(tmp);
            } else {
                alertTitle("客户端已断开连接，请重新连接");
            }
        }
    };

    @Override
    protected View initView() {
        Log.e(TAG, "常用框架被初始化了");

        // All views below are looked up from this inflated layout, so each findViewById id must
        // exist in it or the listener setup further down throws.
        View view = View.inflate(mContext, R.layout.d_pages, null);

        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        // The poll starts when the view is built, not when a connection is made. It first runs
        // after 1000 ms and repeats every 1000 ms; before a connect its writes hit a null m_OS,
        // and the task swallows the exception.
        m_Timer = new Timer();
        m_Timer.schedule(m_ChkTask, 1000, 1000);
        //初始化
        mode_spinner = (Spinner) view.findViewById(R.id.mode_spinner);

        m_NetConnBtn = (Button) view.findViewById(R.id.netconnbtn);
        m_IPEdt = (EditText) view.findViewById(R.id.ipedt);
        m_PortEdt = (EditText) view.findViewById(R.id.portedt);
        m_AI1ValueTxtv = (TextView) view.findViewById(R.id.ai1txtv);
        m_AI2ValueTxtv = (TextView) view.findViewById(R.id.ai2txtv);
        m_AI3ValueTxtv = (TextView) view.findViewById(R.id.ai3txtv);
        m_AI4ValueTxtv = (TextView) view.findViewById(R.id.ai4txtv);
        m_AI5ValueTxtv = (TextView) view.findViewById(R.id.ai5txtv);
        m_AI6ValueTxtv = (TextView) view.findViewById(R.id.ai6txtv);
        m_AI7ValueTxtv = (TextView) view.findViewById(R.id.ai7txtv);
        m_AI8ValueTxtv = (TextView) view.findViewById(R.id.ai8txtv);
        m_Rl1OnBtn = (Button) view.findViewById(R.id.rl1btnon);
        m_Rl1OffBtn = (Button) view.findViewById(R.id.rl1btnoff);
        m_Rl2OnBtn = (Button) view.findViewById(R.id.rl2btnon);
        m_Rl2OffBtn = (Button) view.findViewById(R.id.rl2btnoff);
        m_Rl3OnBtn = (Button) view.findViewById(R.id.rl3btnon);
        m_Rl3OffBtn = (Button) view.findViewById(R.id.rl3btnoff);
        m_Rl4OnBtn = (Button) view.findViewById(R.id.rl4btnon);
        m_Rl4OffBtn = (Button) view.findViewById(R.id.rl4btnoff);
        m_Rl5OnBtn = (Button) view.findViewById(R.id.rl5btnon);
        m_Rl5OffBtn = (Button) view.findViewById(R.id.rl5btnoff);
        m_Rl6OnBtn = (Button) view.findViewById(R.id.rl6btnon);
        m_Rl6OffBtn = (Button) view.findViewById(R.id.rl6btnoff);
        m_Rl7OnBtn = (Button) view.findViewById(R.id.rl7btnon);
        m_Rl7OffBtn = (Button) view.findViewById(R.id.rl7btnoff);
        m_Rl8OnBtn = (Button) view.findViewById(R.id.rl8btnon);
        m_Rl8OffBtn = (Button) view.findViewById(R.id.rl8btnoff);
        m_ChkDIBtn = (Button) view.findViewById(R.id.chkdibtn);
        m_ChkAIBtn = (Button) view.findViewById(R.id.chkaibtn);
        m_DIStatusChb[0] = (CheckBox) view.findViewById(R.id.di1statuschb);
        m_DIStatusChb[1] = (CheckBox) view.findViewById(R.id.di2statuschb);
        m_DIStatusChb[2] = (CheckBox) view.findViewById(R.id.di3statuschb);
        m_DIStatusChb[3] = (CheckBox) view.findViewById(R.id.di4statuschb);
        m_DIStatusChb[4] = (CheckBox) view.findViewById(R.id.di5statuschb);
        m_DIStatusChb[5] = (CheckBox) view.findViewById(R.id.di6statuschb);
        m_DIStatusChb[6] = (CheckBox) view.findViewById(R.id.di7statuschb);
        m_DIStatusChb[7] = (CheckBox) view.findViewById(R.id.di8statuschb);
        m_RLStatusChb[0] = (CheckBox) view.findViewById(R.id.rl1statuschb);
        m_RLStatusChb[1] = (CheckBox) view.findViewById(R.id.rl2statuschb);
        m_RLStatusChb[2] = (CheckBox) view.findViewById(R.id.rl3statuschb);
        m_RLStatusChb[3] = (CheckBox) view.findViewById(R.id.rl4statuschb);
        m_RLStatusChb[4] = (CheckBox) view.findViewById(R.id.rl5statuschb);
        m_RLStatusChb[5] = (CheckBox) view.findViewById(R.id.rl6statuschb);
        m_RLStatusChb[6] = (CheckBox) view.findViewById(R.id.rl7statuschb);
        m_RLStatusChb[7] = (CheckBox) view.findViewById(R.id.rl8statuschb);


        // Switches the frame layout used both for parsing and for sending: position 0 sets offset
        // 0 and port 4196, and position 1 sets offset 6 and port 502. A change while connected
        // drops the link, so frames of the old layout are not sent on it.
        mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 map to cases 1 and 2. Any other position leaves m_FrameOffset and
                // the port as they were.
                int selectedPosition = mode_spinner.getSelectedItemPosition();//0,1
                switch (selectedPosition + 1) {
                    case 1:
                        m_FrameOffset = 0;
                        m_PortEdt.setText("4196");
                        // The button text is "断开" only after a successful connect, so this test
                        // stands in for m_IsConned here.
                        if (m_NetConnBtn.getText().toString().equals("断开")) {
                            m_IsConned = false;
                            CM_DisConn();
                        }
                        break;
                    case 2:
                        m_FrameOffset = 6;
                        m_PortEdt.setText("502");
                        if (m_NetConnBtn.getText().toString().equals("断开")) {
                            m_IsConned = false;
                            CM_DisConn();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        /*
        连接主机
         */
        m_NetConnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One button toggles the link: when connected it disconnects at once on the UI
                // thread, and otherwise it starts a connect attempt.
                if (m_IsConned) {
                    m_IsConned = false;
                    CM_DisConn();
                } else {
                    // Android forbids network calls on the main thread, so the blocking connect
                    // runs on its own thread and reports back through socketConnectError.
                    CConnectThread connectT = new CConnectThread();
                    connectT.start();
                }
            }
        });
        /*
        开继电器
         */
        m_Rl1OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eight on and eight off listeners repeat one pattern: spinner position 1
                // selects the 12-byte sender and any other position the 8-byte one, and the
                // argument 0..7 is relay 1..8 on screen.
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(0);
                } else {
                    CM_RlCtlOn(0);
                }
            }
        });

        m_Rl1OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(0);
                } else {
                    CM_RlCtlOff(0);
                }

            }
        });
        m_Rl2OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(1);
                } else {
                    CM_RlCtlOn(1);
                }
            }
        });
        m_Rl2OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(1);
                } else {
                    CM_RlCtlOff(1);
                }
            }
        });
        m_Rl3OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(2);
                } else {
                    CM_RlCtlOn(2);
                }
            }
        });
        m_Rl3OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(2);
                } else {
                    CM_RlCtlOff(2);
                }
            }
        });
        m_Rl4OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(3);
                } else {
                    CM_RlCtlOn(3);
                }
            }
        });
        m_Rl4OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(3);
                } else {
                    CM_RlCtlOff(3);
                }
            }
        });
        m_Rl5OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(4);
                } else {
                    CM_RlCtlOn(4);
                }
            }
        });
        m_Rl5OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(4);
                } else {
                    CM_RlCtlOff(4);
                }
            }
        });
        m_Rl6OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(5);
                } else {
                    CM_RlCtlOn(5);
                }
            }
        });
        m_Rl6OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(5);
                } else {
                    CM_RlCtlOff(5);
                }
            }
        });
        m_Rl7OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(6);
                } else {
                    CM_RlCtlOn(6);
                }
            }
        });
        m_Rl7OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(6);
                } else {
                    CM_RlCtlOff(6);
                }
            }
        });
        m_Rl8OnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOn_tcp(7);
                } else {
                    CM_RlCtlOn(7);
                }
            }
        });
        m_Rl8OffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    CM_RlCtlOff_tcp(7);
                } else {
                    CM_RlCtlOff(7);
                }
            }
        });

        // Sends a one-off request whose second function byte is 0x01, the same frame the timer
        // sends first; the reply updates the eight DI checkboxes through the 0x01 branch of
        // CM_DataParse.
        m_ChkDIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (mode_spinner.getSelectedItemPosition() == 1) {
                        // The 14-byte layout is six header bytes followed by the same eight bytes
                        // the else branch sends, which matches a parse offset of 6.
                        byte[] myBuffer = new byte[14];
                        myBuffer[0] = 0x00;
                        myBuffer[1] = 0x00;
                        myBuffer[2] = 0x00;
                        myBuffer[3] = 0x00;
                        myBuffer[4] = 0x00;
                        myBuffer[5] = 0x08;
                        myBuffer[6] = 0x01;
                        myBuffer[7] = 0x01;
                        myBuffer[8] = 0x00;
                        myBuffer[9] = 0x00;
                        myBuffer[10] = 0x00;
                        myBuffer[11] = 0x08;
                        myBuffer[12] = 0x3d;
                        myBuffer[13] = (byte) 0xcc;
                        // Exceptions are caught and only printed, so a press before a connect,
                        // when m_OS is null, does nothing visible.
                        m_OS.write(myBuffer);
                    } else {
                        byte[] myBuffer = new byte[8];
                        myBuffer[0] = 0x01;
                        myBuffer[1] = 0x01;
                        myBuffer[2] = 0x00;
                        myBuffer[3] = 0x00;
                        myBuffer[4] = 0x00;
                        myBuffer[5] = 0x08;
                        myBuffer[6] = 0x3D;
                        myBuffer[7] = (byte) 0xCC;
                        m_OS.write(myBuffer);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Same as the DI button but with function byte 0x04, whose reply fills the AI text views
        // through the 0x04 branch of CM_DataParse.
        m_ChkAIBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mode_spinner.getSelectedItemPosition() == 1) {
                        byte[] myBuffer = new byte[14];
                        myBuffer[0] = 0x00;
                        myBuffer[1] = 0x00;
                        myBuffer[2] = 0x00;
                        myBuffer[3] = 0x00;
                        myBuffer[4] = 0x00;
                        myBuffer[5] = 0x08;
                        myBuffer[6] = 0x01;
                        myBuffer[7] = 0x04;
                        myBuffer[8] = 0x00;
                        myBuffer[9] = 0x00;
                        myBuffer[10] = 0x00;
                        myBuffer[11] = 0x08;
                        myBuffer[12] = (byte) 0xf1;
                        myBuffer[13] = (byte) 0xcc;
                        m_OS.write(myBuffer);

                    } else {
                        byte[] myBuffer = new byte[8];
                        myBuffer[0] = 0x01;
                        myBuffer[1] = 0x04;
                        myBuffer[2] = 0x00;
                        myBuffer[3] = 0x00;
                        myBuffer[4] = 0x00;
                        myBuffer[5] = 0x08;
                        myBuffer[6] = (byte) 0xF1;
                        myBuffer[7] = (byte) 0xCC;
                        m_OS.write(myBuffer);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    protected void initData() {
        super.initData();
        Log.e(TAG, "常用框架数据被初始化了");

    }

    @Override
    public void onDestroy() {
        // The connection is dropped before the timer is cancelled. If no connection was ever made,
        // CM_DisConn's exception is caught inside it and the timer is still cancelled.
        CM_DisConn();
        m_Timer.cancel();
        super.onDestroy();
    }

    /**
     * Makes one connect attempt per instance and always posts exactly one message: arg1 = 1 on
     * success and arg1 = 0 if anything in the try throws.
     */
    public class CConnectThread extends Thread {
        public void run() {
            Message msg = new Message();
            try {
                m_Socket = new Socket();
                // An empty or non-numeric port makes parseInt throw NumberFormatException, which
                // lands in the catch below and is reported as a failed connection.
                InetSocketAddress socketAddress = new InetSocketAddress(m_IPEdt.getText().toString(), Integer.parseInt(m_PortEdt.getText().toString()));
                // Blocks for at most 5000 ms before throwing SocketTimeoutException, which also
                // goes to the failure path.
                m_Socket.connect(socketAddress, 5000);
                if (m_Socket.isConnected()) {
                    msg.arg1 = 1;
                    socketConnectError.sendMessage(msg);
                    System.out.println("连接成功!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("连接失败！");
                try {
                    // The socket is closed on failure so the half-opened Socket does not linger;
                    // m_Socket keeps that closed object until the next attempt replaces it.
                    m_Socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                msg.arg1 = 0;
                socketConnectError.sendMessage(msg);
            }
        }
    }

    /**
     * Called once by the connect-success handler. It writes a request with function byte 0x03 and
     * unit byte 0xFF, and the reply is stored by the 0x03 branch of CM_DataParse into m_DevAddr,
     * m_IsReport and m_ReportDevAddr.
     */
    public void CM_GetDevParam() {
        try {
            if (mode_spinner.getSelectedItemPosition() == 1) {
                byte[] myBuffer = new byte[14];
                myBuffer[0] = 0x00;
                myBuffer[1] = 0x00;
                myBuffer[2] = 0x00;
                myBuffer[3] = 0x00;
                myBuffer[4] = 0x00;
                myBuffer[5] = 0x08;
                myBuffer[6] = (byte) 0xFF;
                myBuffer[7] = 0x03;
                myBuffer[8] = 0x00;
                myBuffer[9] = 0x3F;
                myBuffer[10] = 0x00;
                myBuffer[11] = 0x03;
                myBuffer[12] = 0x20;
                myBuffer[13] = 0x19;
                // Unlike the other senders, only IOException is caught here, so a null m_OS would
                // propagate to the handler that called this method.
                m_OS.write(myBuffer);

            } else {
                byte[] myBuffer = new byte[8];
                myBuffer[0] = (byte) 0xFF;
                myBuffer[1] = 0x03;
                myBuffer[2] = 0x00;
                myBuffer[3] = 0x3F;
                myBuffer[4] = 0x00;
                myBuffer[5] = 0x03;
                myBuffer[6] = 0x20;
                myBuffer[7] = 0x19;
                m_OS.write(myBuffer);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one fixed 8-byte request with function byte 0x01 and a starting address byte of 0x10,
     * in the 8-byte layout only, whatever the spinner shows.
     */
    public void CM_FirstRLChk() {

        byte myBuffer[] = new byte[8];
        myBuffer[0] = 0x01;
        myBuffer[1] = 0x01;
        myBuffer[2] = 0x00;
        myBuffer[3] = 0x10;
        myBuffer[4] = 0x00;
        myBuffer[5] = 0x04;
        myBuffer[6] = 0x3C;
        myBuffer[7] = 0x0C;

        try {
            m_OS.write(myBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds all eight 8-byte frames and writes only row rlIndex. Row i carries 0x10 + i in byte 3
     * and 0xFF in byte 4; its last two bytes differ per row and are kept as given. An index
     * outside 0..7 throws ArrayIndexOutOfBoundsException, which the catch below swallows.
     */
    public void CM_RlCtlOn(int rlIndex) {
        byte myBuffer[][] = new byte[8][8];
        myBuffer[0][0] = 0x01;
        myBuffer[0][1] = 0x05;
        myBuffer[0][2] = 0x00;
        myBuffer[0][3] = 0x10;
        myBuffer[0][4] = (byte) 0xFF;
        myBuffer[0][5] = 0x00;
        myBuffer[0][6] = (byte) 0x8d;
        myBuffer[0][7] = (byte) 0xFF;

        myBuffer[1][0] = 0x01;
        myBuffer[1][1] = 0x05;
        myBuffer[1][2] = 0x00;
        myBuffer[1][3] = 0x11;
        myBuffer[1][4] = (byte) 0xFF;
        myBuffer[1][5] = 0x00;
        myBuffer[1][6] = (byte) 0xdc;
        myBuffer[1][7] = 0x3f;

        myBuffer[2][0] = 0x01;
        myBuffer[2][1] = 0x05;
        myBuffer[2][2] = 0x00;
        myBuffer[2][3] = 0x12;
        myBuffer[2][4] = (byte) 0xFF;
        myBuffer[2][5] = 0x00;
        myBuffer[2][6] = 0x2c;
        myBuffer[2][7] = 0x3f;

        myBuffer[3][0] = 0x01;
        myBuffer[3][1] = 0x05;
        myBuffer[3][2] = 0x00;
        myBuffer[3][3] = 0x13;
        myBuffer[3][4] = (byte) 0xFF;
        myBuffer[3][5] = 0x00;
        myBuffer[3][6] = 0x7d;
        myBuffer[3][7] = (byte) 0xFF;

        myBuffer[4][0] = 0x01;
        myBuffer[4][1] = 0x05;
        myBuffer[4][2] = 0x00;
        myBuffer[4][3] = 0x14;
        myBuffer[4][4] = (byte) 0xFF;
        myBuffer[4][5] = 0x00;
        myBuffer[4][6] = (byte) 0xcc;
        myBuffer[4][7] = 0x3e;

        myBuffer[5][0] = 0x01;
        myBuffer[5][1] = 0x05;
        myBuffer[5][2] = 0x00;
        myBuffer[5][3] = 0x15;
        myBuffer[5][4] = (byte) 0xFF;
        myBuffer[5][5] = 0x00;
        myBuffer[5][6] = (byte) 0x9d;
        myBuffer[5][7] = (byte) 0xFE;

        myBuffer[6][0] = 0x01;
        myBuffer[6][1] = 0x05;
        myBuffer[6][2] = 0x00;
        myBuffer[6][3] = 0x16;
        myBuffer[6][4] = (byte) 0xFF;
        myBuffer[6][5] = 0x00;
        myBuffer[6][6] = 0x6d;
        myBuffer[6][7] = (byte) 0xFE;

        myBuffer[7][0] = 0x01;
        myBuffer[7][1] = 0x05;
        myBuffer[7][2] = 0x00;
        myBuffer[7][3] = 0x17;
        myBuffer[7][4] = (byte) 0xFF;
        myBuffer[7][5] = 0x00;
        myBuffer[7][6] = 0x3c;
        myBuffer[7][7] = 0x3e;
        try {
            // Nothing is sent when m_OS is null, since that NullPointerException is caught here
            // too; the relay checkbox changes only when the device echoes the frame and
            // CM_DataParse reads it.
            m_OS.write(myBuffer[rlIndex]);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 12-byte form of CM_RlCtlOn: six header bytes, then the first six bytes of the matching
     * 8-byte row without its last two. For example, index 2 sends byte 9 = 0x12 and byte 10 =
     * 0xFF, and the echo sets relay checkbox 3.
     */
    public void CM_RlCtlOn_tcp(int rlIndex) {
        byte myBuffer[][] = new byte[8][12];

        myBuffer[0][0] = 0x00;
        myBuffer[0][1] = 0x00;
        myBuffer[0][2] = 0x00;
        myBuffer[0][3] = 0x00;
        myBuffer[0][4] = 0x00;
        myBuffer[0][5] = 0x06;
        myBuffer[0][6] = 0x01;
        myBuffer[0][7] = 0x05;
        myBuffer[0][8] = 0x00;
        myBuffer[0][9] = 0x10;
        myBuffer[0][10] = (byte) 0xFF;
        myBuffer[0][11] = 0x00;

        myBuffer[1][0] = 0x00;
        myBuffer[1][1] = 0x00;
        myBuffer[1][2] = 0x00;
        myBuffer[1][3] = 0x00;
        myBuffer[1][4] = 0x00;
        myBuffer[1][5] = 0x06;
        myBuffer[1][6] = 0x01;
        myBuffer[1][7] = 0x05;
        myBuffer[1][8] = 0x00;
        myBuffer[1][9] = 0x11;
        myBuffer[1][10] = (byte) 0xFF;
        myBuffer[1][11] = 0x00;

        myBuffer[2][0] = 0x00;
        myBuffer[2][1] = 0x00;
        myBuffer[2][2] = 0x00;
        myBuffer[2][3] = 0x00;
        myBuffer[2][4] = 0x00;
        myBuffer[2][5] = 0x06;
        myBuffer[2][6] = 0x01;
        myBuffer[2][7] = 0x05;
        myBuffer[2][8] = 0x00;
        myBuffer[2][9] = 0x12;
        myBuffer[2][10] = (byte) 0xFF;
        myBuffer[2][11] = 0x00;

        myBuffer[3][0] = 0x00;
        myBuffer[3][1] = 0x00;
        myBuffer[3][2] = 0x00;
        myBuffer[3][3] = 0x00;
        myBuffer[3][4] = 0x00;
        myBuffer[3][5] = 0x06;
        myBuffer[3][6] = 0x01;
        myBuffer[3][7] = 0x05;
        myBuffer[3][8] = 0x00;
        myBuffer[3][9] = 0x13;
        myBuffer[3][10] = (byte) 0xFF;
        myBuffer[3][11] = 0x00;

        myBuffer[4][0] = 0x00;
        myBuffer[4][1] = 0x00;
        myBuffer[4][2] = 0x00;
        myBuffer[4][3] = 0x00;
        myBuffer[4][4] = 0x00;
        myBuffer[4][5] = 0x06;
        myBuffer[4][6] = 0x01;
        myBuffer[4][7] = 0x05;
        myBuffer[4][8] = 0x00;
        myBuffer[4][9] = 0x14;
        myBuffer[4][10] = (byte) 0xFF;
        myBuffer[4][11] = 0x00;

        myBuffer[5][0] = 0x00;
        myBuffer[5][1] = 0x00;
        myBuffer[5][2] = 0x00;
        myBuffer[5][3] = 0x00;
        myBuffer[5][4] = 0x00;
        myBuffer[5][5] = 0x06;
        myBuffer[5][6] = 0x01;
        myBuffer[5][7] = 0x05;
        myBuffer[5][8] = 0x00;
        myBuffer[5][9] = 0x15;
        myBuffer[5][10] = (byte) 0xFF;
        myBuffer[5][11] = 0x00;

        myBuffer[6][0] = 0x00;
        myBuffer[6][1] = 0x00;
        myBuffer[6][2] = 0x00;
        myBuffer[6][3] = 0x00;
        myBuffer[6][4] = 0x00;
        myBuffer[6][5] = 0x06;
        myBuffer[6][6] = 0x01;
        myBuffer[6][7] = 0x05;
        myBuffer[6][8] = 0x00;
        myBuffer[6][9] = 0x16;
        myBuffer[6][10] = (byte) 0xFF;
        myBuffer[6][11] = 0x00;

        myBuffer[7][0] = 0x00;
        myBuffer[7][1] = 0x00;
        myBuffer[7][2] = 0x00;
        myBuffer[7][3] = 0x00;
        myBuffer[7][4] = 0x00;
        myBuffer[7][5] = 0x06;
        myBuffer[7][6] = 0x01;
        myBuffer[7][7] = 0x05;
        myBuffer[7][8] = 0x00;
        myBuffer[7][9] = 0x17;
        myBuffer[7][10] = (byte) 0xFF;
        myBuffer[7][11] = 0x00;

        try {
            m_OS.write(myBuffer[rlIndex]);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of CM_RlCtlOn with byte 4 = 0x00 instead of 0xFF. When the device echoes it,
     * CM_DataParse sees a zero value byte and unchecks the relay, so row i again maps to checkbox
     * i + 1.
     */
    public void CM_RlCtlOff(int rlIndex) {
        byte myBuffer[][] = new byte[8][8];

        myBuffer[0][0] = 0x01;
        myBuffer[0][1] = 0x05;
        myBuffer[0][2] = 0x00;
        myBuffer[0][3] = 0x10;
        myBuffer[0][4] = 0x00;
        myBuffer[0][5] = 0x00;
        myBuffer[0][6] = (byte) 0xCC;
        myBuffer[0][7] = 0x0F;

        myBuffer[1][0] = 0x01;
        myBuffer[1][1] = 0x05;
        myBuffer[1][2] = 0x00;
        myBuffer[1][3] = 0x11;
        myBuffer[1][4] = 0x00;
        myBuffer[1][5] = 0x00;
        myBuffer[1][6] = (byte) 0x9d;
        myBuffer[1][7] = (byte) 0xCF;

        myBuffer[2][0] = 0x01;
        myBuffer[2][1] = 0x05;
        myBuffer[2][2] = 0x00;
        myBuffer[2][3] = 0x12;
        myBuffer[2][4] = 0x00;
        myBuffer[2][5] = 0x00;
        myBuffer[2][6] = 0x6d;
        myBuffer[2][7] = (byte) 0xCF;

        myBuffer[3][0] = 0x01;
        myBuffer[3][1] = 0x05;
        myBuffer[3][2] = 0x00;
        myBuffer[3][3] = 0x13;
        myBuffer[3][4] = 0x00;
        myBuffer[3][5] = 0x00;
        myBuffer[3][6] = 0x3c;
        myBuffer[3][7] = 0x0F;

        myBuffer[4][0] = 0x01;
        myBuffer[4][1] = 0x05;
        myBuffer[4][2] = 0x00;
        myBuffer[4][3] = 0x14;
        myBuffer[4][4] = 0x00;
        myBuffer[4][5] = 0x00;
        myBuffer[4][6] = (byte) 0x8d;
        myBuffer[4][7] = (byte) 0xCE;

        myBuffer[5][0] = 0x01;
        myBuffer[5][1] = 0x05;
        myBuffer[5][2] = 0x00;
        myBuffer[5][3] = 0x15;
        myBuffer[5][4] = 0x00;
        myBuffer[5][5] = 0x00;
        myBuffer[5][6] = (byte) 0xdc;
        myBuffer[5][7] = 0x0E;

        myBuffer[6][0] = 0x01;
        myBuffer[6][1] = 0x05;
        myBuffer[6][2] = 0x00;
        myBuffer[6][3] = 0x16;
        myBuffer[6][4] = 0x00;
        myBuffer[6][5] = 0x00;
        myBuffer[6][6] = 0x2c;
        myBuffer[6][7] = 0x0E;

        myBuffer[7][0] = 0x01;
        myBuffer[7][1] = 0x05;
        myBuffer[7][2] = 0x00;
        myBuffer[7][3] = 0x17;
        myBuffer[7][4] = 0x00;
        myBuffer[7][5] = 0x00;
        myBuffer[7][6] = 0x7d;
        myBuffer[7][7] = (byte) 0xCE;
        try {
            m_OS.write(myBuffer[rlIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 12-byte form of CM_RlCtlOff, with the same header as CM_RlCtlOn_tcp and a value byte of 0x00
     * at index 10. Indexes outside 0..7 are swallowed by the catch, as in the other senders.
     */
    public void CM_RlCtlOff_tcp(int rlIndex) {
        byte myBuffer[][] = new byte[8][12];

        myBuffer[0][0] = 0x00;
        myBuffer[0][1] = 0x00;
        myBuffer[0][2] = 0x00;
        myBuffer[0][3] = 0x00;
        myBuffer[0][4] = 0x00;
        myBuffer[0][5] = 0x06;
        myBuffer[0][6] = 0x01;
        myBuffer[0][7] = 0x05;
        myBuffer[0][8] = 0x00;
        myBuffer[0][9] = 0x10;
        myBuffer[0][10] = 0x00;
        myBuffer[0][11] = 0x00;

        myBuffer[1][0] = 0x00;
        myBuffer[1][1] = 0x00;
        myBuffer[1][2] = 0x00;
        myBuffer[1][3] = 0x00;
        myBuffer[1][4] = 0x00;
        myBuffer[1][5] = 0x06;
        myBuffer[1][6] = 0x01;
        myBuffer[1][7] = 0x05;
        myBuffer[1][8] = 0x00;
        myBuffer[1][9] = 0x11;
        myBuffer[1][10] = 0x00;
        myBuffer[1][11] = 0x00;

        myBuffer[2][0] = 0x00;
        myBuffer[2][1] = 0x00;
        myBuffer[2][2] = 0x00;
        myBuffer[2][3] = 0x00;
        myBuffer[2][4] = 0x00;
        myBuffer[2][5] = 0x06;
        myBuffer[2][6] = 0x01;
        myBuffer[2][7] = 0x05;
        myBuffer[2][8] = 0x00;
        myBuffer[2][9] = 0x12;
        myBuffer[2][10] = 0x00;
        myBuffer[2][11] = 0x00;

        myBuffer[3][0] = 0x00;
        myBuffer[3][1] = 0x00;
        myBuffer[3][2] = 0x00;
        myBuffer[3][3] = 0x00;
        myBuffer[3][4] = 0x00;
        myBuffer[3][5] = 0x06;
        myBuffer[3][6] = 0x01;
        myBuffer[3][7] = 0x05;
        myBuffer[3][8] = 0x00;
        myBuffer[3][9] = 0x13;
        myBuffer[3][10] = 0x00;
        myBuffer[3][11] = 0x00;

        myBuffer[4][0] = 0x00;
        myBuffer[4][1] = 0x00;
        myBuffer[4][2] = 0x00;
        myBuffer[4][3] = 0x00;
        myBuffer[4][4] = 0x00;
        myBuffer[4][5] = 0x06;
        myBuffer[4][6] = 0x01;
        myBuffer[4][7] = 0x05;
        myBuffer[4][8] = 0x00;
        myBuffer[4][9] = 0x14;
        myBuffer[4][10] = 0x00;
        myBuffer[4][11] = 0x00;

        myBuffer[5][0] = 0x00;
        myBuffer[5][1] = 0x00;
        myBuffer[5][2] = 0x00;
        myBuffer[5][3] = 0x00;
        myBuffer[5][4] = 0x00;
        myBuffer[5][5] = 0x06;
        myBuffer[5][6] = 0x01;
        myBuffer[5][7] = 0x05;
        myBuffer[5][8] = 0x00;
        myBuffer[5][9] = 0x15;
        myBuffer[5][10] = 0x00;
        myBuffer[5][11] = 0x00;

        myBuffer[6][0] = 0x00;
        myBuffer[6][1] = 0x00;
        myBuffer[6][2] = 0x00;
        myBuffer[6][3] = 0x00;
        myBuffer[6][4] = 0x00;
        myBuffer[6][5] = 0x06;
        myBuffer[6][6] = 0x01;
        myBuffer[6][7] = 0x05;
        myBuffer[6][8] = 0x00;
        myBuffer[6][9] = 0x16;
        myBuffer[6][10] = 0x00;
        myBuffer[6][11] = 0x00;

        myBuffer[7][0] = 0x00;
        myBuffer[7][1] = 0x00;
        myBuffer[7][2] = 0x00;
        myBuffer[7][3] = 0x00;
        myBuffer[7][4] = 0x00;
        myBuffer[7][5] = 0x06;
        myBuffer[7][6] = 0x01;
        myBuffer[7][7] = 0x05;
        myBuffer[7][8] = 0x00;
        myBuffer[7][9] = 0x17;
        myBuffer[7][10] = 0x00;
        myBuffer[7][11] = 0x00;

        try {
            m_OS.write(myBuffer[rlIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the function code at m_FrameOffset + 1. The offset is chosen by the spinner,
     * so a frame in the other layout is misread. A chunk shorter than expected throws
     * ArrayIndexOutOfBoundsException, which becomes a toast. A null or empty string is not guarded
     * here.
     */
    public void CM_DataParse(String str) {

        // The hex string came from bytesToString, so its length is always even and the array
        // length equals the number of bytes read.
        byte[] rcvBuf = hexStrToByteArray(str);
        try {
            // For example, the RTU reply bytes 01 01 01 80 with offset 0 give function 0x01 at
            // index 1 and a data byte of 0x80 at index 3, so only DI checkbox 8 is ticked.
            if (0x01 == rcvBuf[m_FrameOffset + 1]) //CoilStatus
            {
                for (int i = 0; i < 8; i++) {
                    // Bit i of the first data byte (m_FrameOffset + 3) is coil i + 1. For example,
                    // 0x05 sets checkboxes 1 and 3.
                    if (0x01 == ((rcvBuf[m_FrameOffset + 3] >> i) & 0x01)) {
                        m_DIStatusChb[i].setChecked(true);
                    } else {
                        m_DIStatusChb[i].setChecked(false);
                    }

                }
            } else if (0x05 == rcvBuf[m_FrameOffset + 1])//EditCoil
            {
                // In a write-coil echo, m_FrameOffset + 3 is the low address byte and
                // m_FrameOffset + 4 is the value high byte. The address 0x0012 gives 0x12 & 0x0F = 2,
                // which is relay 3. Any nonzero high byte counts as on.
                if (rcvBuf[m_FrameOffset + 4] == 0) {
                    // The low nibble picks the checkbox, so an echo for an address outside
                    // 0x10..0x17 whose low nibble is 8 or more throws and falls to the catch
                    // below.
                    m_RLStatusChb[rcvBuf[m_FrameOffset + 3] & 0x0F].setChecked(false);
                } else {
                    m_RLStatusChb[rcvBuf[m_FrameOffset + 3] & 0x0F].setChecked(true);
                }
            } else if (0x04 == rcvBuf[m_FrameOffset + 1]) {
                // The four-channel block reads up to index m_FrameOffset + 10, and the
                // eight-channel block below reads up to m_FrameOffset + 18. These length gates do
                // not include the offset, so a shorter TCP chunk still ends in the catch.
                if (rcvBuf.length > 8) {
                    //四个AI
                    int aiHigh = 0;
                    // The high byte keeps its sign, while the low byte goes through a hex round
                    // trip that equals rcvBuf[...] & 0xFF, giving 0..255.
                    aiHigh = rcvBuf[m_FrameOffset + 3];
                    String strtemp1 = Integer.toHexString(rcvBuf[m_FrameOffset + 4] & 0xFF);
                    int aiLow1 = Integer.parseInt(strtemp1, 16);
                    // Each value scales a 10-bit count to 0..5: high 0x02 and low 0x00 give (2 *
                    // 256 + 0) / 1024.0 * 5.0 = 2.5, and high 0x03 and low 0xFF give 1023 / 1024.0
                    // * 5.0 ≈ 4.995.
                    float aiValue1 = (float) ((aiHigh * 256 + aiLow1) / 1024.0 * 5.0);
                    m_AI1ValueTxtv.setText(aiValue1 + "");

                    aiHigh = rcvBuf[m_FrameOffset + 5];
                    String strtemp2 = Integer.toHexString(rcvBuf[m_FrameOffset + 6] & 0xFF);
                    int aiLow2 = Integer.parseInt(strtemp2, 16);
                    float aiValue2 = (float) ((aiHigh * 256 + aiLow2) / 1024.0 * 5.0);
                    m_AI2ValueTxtv.setText(aiValue2 + "");

                    aiHigh = rcvBuf[m_FrameOffset + 7];
                    String strtemp3 = Integer.toHexString(rcvBuf[m_FrameOffset + 8] & 0xFF);
                    int aiLow3 = Integer.parseInt(strtemp3, 16);
                    float aiValue3 = (float) ((aiHigh * 256 + aiLow3) / 1024.0 * 5.0);
                    m_AI3ValueTxtv.setText(aiValue3 + "");

                    aiHigh = rcvBuf[m_FrameOffset + 9];
                    String strtemp4 = Integer.toHexString(rcvBuf[m_FrameOffset + 10] & 0xFF);
                    int aiLow4 = Integer.parseInt(strtemp4, 16);
                    float aiValue4 = (float) ((aiHigh * 256 + aiLow4) / 1024.0 * 5.0);
                    m_AI4ValueTxtv.setText(aiValue4 + "");

                    // Channels 5 to 8 are updated only when the chunk is longer than 18 bytes.
                    // Otherwise their text views keep their earlier values while channels 1 to 4
                    // are refreshed.
                    if (rcvBuf.length > 18) {
                        aiHigh = rcvBuf[m_FrameOffset + 11];
                        String strtemp5 = Integer.toHexString(rcvBuf[m_FrameOffset + 12] & 0xFF);
                        int aiLow5 = Integer.parseInt(strtemp5, 16);
                        float aiValue5 = (float) ((aiHigh * 256 + aiLow5) / 1024.0 * 5.0);
                        m_AI5ValueTxtv.setText(aiValue5 + "");

                        aiHigh = rcvBuf[m_FrameOffset + 13];
                        String strtemp6 = Integer.toHexString(rcvBuf[m_FrameOffset + 14] & 0xFF);
                        int aiLow6 = Integer.parseInt(strtemp6, 16);
                        float aiValue6 = (float) ((aiHigh * 256 + aiLow6) / 1024.0 * 5.0);
                        m_AI6ValueTxtv.setText(aiValue6 + "");

                        aiHigh = rcvBuf[m_FrameOffset + 15];
                        String strtemp7 = Integer.toHexString(rcvBuf[m_FrameOffset + 16] & 0xFF);
                        int aiLow7 = Integer.parseInt(strtemp7, 16);
                        float aiValue7 = (float) ((aiHigh * 256 + aiLow7) / 1024.0 * 5.0);
                        m_AI7ValueTxtv.setText(aiValue7 + "");

                        aiHigh = rcvBuf[m_FrameOffset + 17];
                        String strtemp8 = Integer.toHexString(rcvBuf[m_FrameOffset + 18] & 0xFF);
                        int aiLow8 = Integer.parseInt(strtemp8, 16);
                        float aiValue8 = (float) ((aiHigh * 256 + aiLow8) / 1024.0 * 5.0);
                        m_AI8ValueTxtv.setText(aiValue8 + "");
                    }
                }

            } else if (0x03 == rcvBuf[m_FrameOffset + 1]) {
                // Register reply layout: m_FrameOffset + 2 is the byte count, and the next three
                // bytes are taken as the device address, the report flag (0x01 means true) and the
                // report address.
                m_DevAddr = rcvBuf[m_FrameOffset + 3];
                // Any byte other than 0x01 counts as false, including 0x02 or 0xFF.
                m_IsReport = (rcvBuf[m_FrameOffset + 4] == 0x01) ? true : false;
                m_ReportDevAddr = rcvBuf[m_FrameOffset + 5];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Only the index error is caught. A chunk whose function byte matches no branch leaves
            // every widget unchanged and shows nothing.
            alertTitle("请确认数据位、及通讯协议");
        }
    }

    /*
    获取输入输出流
     */
    public void CM_GetISAndOS() {
        // Each stream is fetched in its own try, so a failure on the input side still sets m_OS.
        // The failed stream stays null, or keeps the one from an earlier connection.
        try {
            m_IS = m_Socket.getInputStream();
        } catch (IOException e1) {
            System.out.println("获取IS失败");
            e1.printStackTrace();
        }
        try {
            m_OS = m_Socket.getOutputStream();
        } catch (IOException e1) {
            System.out.println("获取OS失败");
            e1.printStackTrace();
        }
    }

    //断开连接
    public void CM_DisConn() {
        // The steps run in one try, so the first one that throws skips the rest. With no earlier
        // connect, m_OS is null, so the flag, the edit fields and the button text stay as they
        // were.
        try {
            m_OS.close();
            m_IS.close();
            m_Socket.close();
            // Stopping the receive thread after the socket has closed means its blocked read has
            // already failed, so the loop ends whichever check it reaches first.
            m_RecvThread.close();
            m_IPEdt.setEnabled(true);
            m_PortEdt.setEnabled(true);
            m_NetConnBtn.setText("连接");
            m_IsConned = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the string by repeated concatenation, two lowercase hex digits per byte with no
     * separator. Only the first length bytes are used, and a null array gives "".
     */
    private String bytesToString(byte[] bs, int length) {
        String output = new String();
        if (bs != null) {
            for (int i = 0; i < length; i++) {
                // Maps a signed byte to 0..255, so (byte) 0xFF, which is -1, becomes 255 and is
                // printed as "ff" rather than "ffffffff".
                int recvED = bs[i] < 0 ? bs[i] + 256 : bs[i];
                // toHexString drops leading zeros, so values below 16 get a "0" prefix to keep
                // every byte two characters wide: 5 becomes "05".
                output = output + ((Integer.toHexString(recvED).length() == 1) ? ("0" + Integer.toHexString(recvED)) : Integer.toHexString(recvED)) + "";
            }
        }
        return output;
    }

    /**
     * Reverses bytesToString: null gives null, "" gives an empty array, and "01ff" gives {0x01,
     * (byte) 0xFF}.
     */
    public byte[] hexStrToByteArray(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new byte[0];
        }
        // Integer division drops an odd trailing character, so "01f" gives one byte. A non-hex
        // pair makes parseInt throw NumberFormatException, which CM_DataParse does not catch.
        byte[] byteArray = new byte[str.length() / 2];
        for (int i = 0; i < byteArray.length; i++) {
            String subStr = str.substring(2 * i, 2 * i + 2);
            // parseInt returns 0..255, and the cast folds values from 128 up back to negative
            // bytes, so 255 is stored as -1.
            byteArray[i] = ((byte) Integer.parseInt(subStr, 16));
        }
        return byteArray;
    }

    /*
    定时查询
     */
    private Timer m_Timer;
    /**
     * Runs once a second on the Timer thread and sends two requests in a row, a coil read
     * (function byte 0x01) and then an input read (function byte 0x04), in the layout the spinner
     * shows. Every failure, including a null m_OS, is swallowed.
     */
    private TimerTask m_ChkTask = new TimerTask() {
        public void run() {
            try {
                if (mode_spinner.getSelectedItemPosition() == 1) {
                    byte myBuffer[][] = new byte[2][14];
                    myBuffer[0][0] = 0x00;
                    myBuffer[0][1] = 0x00;
                    myBuffer[0][2] = 0x00;
                    myBuffer[0][3] = 0x00;
                    myBuffer[0][4] = 0x00;
                    myBuffer[0][5] = 0x08;
                    myBuffer[0][6] = 0x01;
                    myBuffer[0][7] = 0x01;
                    myBuffer[0][8] = 0x00;
                    myBuffer[0][9] = 0x00;
                    myBuffer[0][10] = 0x00;
                    myBuffer[0][11] = 0x08;
                    myBuffer[0][12] = 0x3d;
                    myBuffer[0][13] = (byte) 0xCC;

                    myBuffer[1][0] = 0x00;
                    myBuffer[1][1] = 0x00;
                    myBuffer[1][2] = 0x00;
                    myBuffer[1][3] = 0x00;
                    myBuffer[1][4] = 0x00;
                    myBuffer[1][5] = 0x08;
                    myBuffer[1][6] = 0x01;
                    myBuffer[1][7] = 0x04;
                    myBuffer[1][8] = 0x00;
                    myBuffer[1][9] = 0x00;
                    myBuffer[1][10] = 0x00;
                    myBuffer[1][11] = 0x08;
                    myBuffer[1][12] = (byte) 0xf1;
                    myBuffer[1][13] = (byte) 0xcc;
                    m_OS.write(myBuffer[0]);
                    // The 100 ms pause between the two writes leaves time for the first reply to
                    // arrive in a separate read, so the receive thread is less likely to get both
                    // replies in one chunk, which the parser would read as one frame.
                    Thread.sleep(100);
                    m_OS.write(myBuffer[1]);
                } else {
                    byte myBuffer[][] = new byte[2][8];
                    myBuffer[0][0] = 0x01;
                    myBuffer[0][1] = 0x01;
                    myBuffer[0][2] = 0x00;
                    myBuffer[0][3] = 0x00;
                    myBuffer[0][4] = 0x00;
                    myBuffer[0][5] = 0x08;
                    myBuffer[0][6] = (byte) 0x3D;
                    myBuffer[0][7] = (byte) 0xCC;

                    myBuffer[1][0] = 0x01;
                    myBuffer[1][1] = 0x04;
                    myBuffer[1][2] = 0x00;
                    myBuffer[1][3] = 0x00;
                    myBuffer[1][4] = 0x00;
                    myBuffer[1][5] = 0x08;
                    myBuffer[1][6] = (byte) 0xF1;
                    myBuffer[1][7] = (byte) 0xCC;
                    m_OS.write(myBuffer[0]);
                    Thread.sleep(100);
                    m_OS.write(myBuffer[1]);
                }
            } catch (Exception e) {
            }
        }
    };

    public void CM_SetDevParam() {
    }
}
