/*
 * Runs an Android screen that acts as a Modbus master over a TCP host and port, using the shared
 * ModbusReq instance from modbus4And. The user opens a connection, then reads coils, discrete
 * inputs, holding registers or input registers, either once or repeatedly on a Timer. Library
 * callbacks arrive off the UI thread and post Messages with an arg1 code to the socketConnectError
 * Handler. The Handler updates the buttons and fills up to ten address/value rows. Editing a value
 * row and leaving it writes that coil or holding register back. The button captions double as
 * state: connection open or closed, and polling running or stopped.
 */
package com.example.ZhuoLan.communication;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.Utile.ButtonUtils;
import com.zgkxzx.modbus4And.requset.ModbusParam;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds all state in view fields and button captions; the only non-view state is the polling Timer
 * and the reused Toast.
 */
public class ModbusActivety extends Activity {
    private static final String TAG = ModbusActivety.class.getSimpleName();
    private ImageButton modbus_esc;                                               //返回键
    /**
     * Mode positions 0 to 3 select coils, discrete inputs, holding registers and input registers;
     * work_hex_spinner position 1 selects hex display for register values.
     */
    private Spinner modbus_mode_spinner,work_hex_spinner;                         //模式选择
    /**
     * input1 to input10 show and edit the data values, while value1 to value10 show the address
     * each row belongs to; rows are filled in order by showTrueOrFalse.
     */
    private EditText modbus_send_ip,                                              //IP
            modbus_send_ports,                                                    //端口号
            input1,input2,input3,input4,input5,input6,input7,input8,input9,input10,//修改数值
            modbus_send_time,                                                     //发送间隔时间
            modbus_send_cong,                                                     //从站站号
            modbus_send_begin,                                                    //读写地址
            modbus_send_num;                                                      //读写数据个数
    /**
     * modbus_send_on reads "打开" while closed, "..." while a connect attempt is pending and "关闭"
     * once connected; modbus_send_submit reads "关闭" while polling and "执行" otherwise, and the
     * click handlers branch on these exact strings.
     */
    private Button modbus_send_on,                                                //打开/关闭连接
            modbus_send_submit;                                                  //执行/停止定时读取
    private TextView value1,value2,value3,value4,value5,value6,value7,value8,value9,value10;
    private CheckBox get_time_check;                 //是否开启定时读取
    /**
     * Created by hiddeninput for each polling run and cancelled by showinput; a cancelled Timer
     * cannot be rescheduled, which is why a new one is built every time.
     */
    private Timer timer;                                                          //循环定时读取线程
    /**
     * One Toast is reused by alertTitle, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast mToast;                                                         //气泡提示

    // 点击EditText以外的区域时隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the press starts the check, and the event is always passed to super afterwards, so
        // the tap still reaches whatever view was touched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isShouldHideKeyboard(view, event)) {
                hideKeyboard(view.getWindowToken());
                view.clearFocus();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // 判断是否需要隐藏软键盘
    private boolean isShouldHideKeyboard(View view, MotionEvent event) {
        if (view instanceof EditText) {
            // Compares the touch point with the focused EditText's bounds in window coordinates;
            // for a field at left 100, top 200, 300 wide and 80 high, a touch at (150, 250) keeps
            // the keyboard, while (50, 250) hides it. The inequalities are strict, so a touch
            // exactly on an edge counts as outside.
            int[] l = {0, 0};
            view.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + view.getHeight(), right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    // 隐藏键盘
    private void hideKeyboard(IBinder token) {
        // A view not attached to a window has no token, so nothing is hidden in that case.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {     //用返回键模拟Home键功能:按一次切后台
        // Back sends the task to the background instead of finishing the activity, so onDestroy is
        // not reached and an open connection and any polling Timer keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Toast is prepared before the layout so alertTitle can be used from any later
        // callback.
        mToast = Toast.makeText(this,"",Toast.LENGTH_SHORT);//初始化Toast
        mToast.setGravity(Gravity.CENTER_VERTICAL,0,0);//设置Toast显示居中
        setContentView (R.layout.c_modbusactivety);
        modbus_mode_spinner = findViewById(R.id.modbus_mode_spinner);
        work_hex_spinner = findViewById(R.id.work_hex_spinner);
        modbus_send_ip = findViewById(R.id.modbus_send_ip);
        modbus_send_ports = findViewById(R.id.modbus_send_ports);
        value1 = findViewById(R.id.value1);
        input1 = findViewById(R.id.input1);
        value2 = findViewById(R.id.value2);
        input2 = findViewById(R.id.input2);
        value3 = findViewById(R.id.value3);
        input3 = findViewById(R.id.input3);
        value4 = findViewById(R.id.value4);
        input4 = findViewById(R.id.input4);
        value5 = findViewById(R.id.value5);
        input5 = findViewById(R.id.input5);
        value6 = findViewById(R.id.value6);
        input6 = findViewById(R.id.input6);
        value7 = findViewById(R.id.value7);
        input7 = findViewById(R.id.input7);
        value8 = findViewById(R.id.value8);
        input8 = findViewById(R.id.input8);
        value9 = findViewById(R.id.value9);
        input9 = findViewById(R.id.input9);
        value10 = findViewById(R.id.value10);
        input10 = findViewById(R.id.input10);
        modbus_send_time = findViewById(R.id.modbus_send_time);
        get_time_check = findViewById(R.id.get_time_check);
        modbus_send_cong = findViewById(R.id.modbus_send_cong);
        modbus_send_begin = findViewById(R.id.modbus_send_begin);
        modbus_send_num = findViewById(R.id.modbus_send_num);
        modbus_esc = findViewById(R.id.modbus_esc);                               //返回键
        modbus_send_on = findViewById(R.id.modbus_send_on);                       //打开/关闭连接
        modbus_send_submit = findViewById(R.id.modbus_send_submit);               //发送按钮

        // Positions 0 and 1 are the bit-valued modes, so the display base is forced back to
        // decimal for them; hex is only meaningful for registers.
        modbus_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int num = modbus_mode_spinner.getSelectedItemPosition()+1;
                if (num ==1 || num == 2){
                    work_hex_spinner.setSelection(0);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // A base change clears every row, because values formatted in the old base would be parsed
        // in the new base if written back.
        work_hex_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                deleteinput();
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        modbus_send_on.setOnClickListener(new View.OnClickListener() {  //打开连接/关闭连接
            @Override
            public void onClick(View v) {
                // While the caption is "..." neither branch matches, so repeated clicks are
                // ignored until the Handler reports code 1 or 2.
                if (modbus_send_on.getText().toString().equals("打开")){
                    // modbusInit parses the port with Integer.valueOf, which throws on an empty
                    // string, so an empty port is stopped here.
                    if (modbus_send_ports.getText().toString().replaceAll(" ","").isEmpty()){
                        alertTitle("参数不能为空");
                        return;
                    }
                    modbus_send_on.setText("...");
                    modbusInit(); //连接设置
                }else if (modbus_send_on.getText().toString().equals("关闭")){
                    // Closing also stops any polling before the shared connection is destroyed.
                    ModbusMasterdestory();
                    alertTitle(modbus_send_ip.getText().toString() + ":" + modbus_send_ports.getText().toString() + "已关闭");
                }
            }
        });

        // Each of the ten rows uses the same listener: on losing focus it strips spaces and
        // uppercases the value, writes the cleaned text back, and passes the row's address with
        // the new value to inputLoseEvent. Uppercasing turns "0xab" into "0XAB", which
        // charToDecimal needs because it only recognises capital A to F.
        input1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value1.getText().toString().replaceAll(" ","");
                    String input = input1.getText().toString().replaceAll(" ","").toUpperCase();
                    input1.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value2.getText().toString().replaceAll(" ","");
                    String input = input2.getText().toString().replaceAll(" ","").toUpperCase();
                    input2.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value3.getText().toString().replaceAll(" ","");
                    String input = input3.getText().toString().replaceAll(" ","").toUpperCase();
                    input3.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value4.getText().toString().replaceAll(" ","");
                    String input = input4.getText().toString().replaceAll(" ","").toUpperCase();
                    input4.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value5.getText().toString().replaceAll(" ","");
                    String input = input5.getText().toString().replaceAll(" ","").toUpperCase();
                    input5.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value6.getText().toString().replaceAll(" ","");
                    String input = input6.getText().toString().replaceAll(" ","").toUpperCase();
                    input6.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value7.getText().toString().replaceAll(" ","");
                    String input = input7.getText().toString().replaceAll(" ","").toUpperCase();
                    input7.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input8.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value8.getText().toString().replaceAll(" ","");
                    String input = input8.getText().toString().replaceAll(" ","").toUpperCase();
                    input8.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input9.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value9.getText().toString().replaceAll(" ","");
                    String input = input9.getText().toString().replaceAll(" ","").toUpperCase();
                    input9.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        input10.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    String value = value10.getText().toString().replaceAll(" ","");
                    String input = input10.getText().toString().replaceAll(" ","").toUpperCase();
                    input10.setText(input);
                    inputLoseEvent(value,input);
                }
            }
        });

        modbus_send_submit.setOnClickListener(new View.OnClickListener() {  //发送按钮
            @Override
            public void onClick(View v) {
                // A true result from ButtonUtils.isFastDoubleClick drops this click.
                if (ButtonUtils.isFastDoubleClick(R.id.modbus_send_submit)) {
                    return;
                }
                // Reads and polling are only allowed once the connection button shows "关闭", the
                // state set by Handler code 1.
                if (!modbus_send_on.getText().toString().equals("关闭")){
                    alertTitle("请先打开连接");
                    return;
                }
                // While polling, the same button stops it, so the button works as a start/stop
                // toggle.
                if (modbus_send_submit.getText().toString().equals("关闭")){
                    showinput();//restore input
                    return;
                }
                if (modbus_send_cong.getText().toString().isEmpty()){
                    alertTitle("参数不能为空");
                    return;
                }
                if (modbus_send_begin.getText().toString().isEmpty()){
                    alertTitle("参数不能为空");
                    return;
                }
                if (modbus_send_num.getText().toString().isEmpty()){
                    alertTitle("参数不能为空");
                    return;
                }
                // A timed read also needs an interval of at least 1 ms.
                String interval = modbus_send_time.getText().toString().replaceAll(" ","");
                if (get_time_check.isChecked() && (interval.isEmpty() || Integer.parseInt(interval) <= 0)){
                    alertTitle("参数不能为空");
                    return;
                }
                // Slave id, start address and count are parsed with spaces removed; for example "
                // 1 ", "100" and "5" give 1, 100 and 5.
                int congs = Integer.parseInt(modbus_send_cong.getText().toString().replaceAll(" ",""));
                int begins = Integer.parseInt(modbus_send_begin.getText().toString().replaceAll(" ",""));
                int numss = Integer.parseInt(modbus_send_num.getText().toString().replaceAll(" ",""));
                // The switch value is the spinner position plus one, so cases 1 to 4 are coils,
                // discrete inputs, holding registers and input registers. With the check box
                // ticked, each case starts a Timer; otherwise it sends a single read.
                switch (modbus_mode_spinner.getSelectedItemPosition()+1) {
                    case 1:
                        if (get_time_check.isChecked()){        //定时读
                            hiddeninput(1,congs,begins,numss);  //start timer
                        }else {
                            readCoilClickEvent(congs,begins,numss);      //读线圈状态
                        }
                        break;
                    case 2:
                        if (get_time_check.isChecked()){    //定时读
                            hiddeninput(2,congs,begins,numss);   //start timer
                        }else {
                            readDiscreteInputClickEvent(congs,begins,numss);      //读离散输入状态
                        }
                        break;
                    case 3:
                        if (get_time_check.isChecked()){       //定时读
                            hiddeninput(3,congs,begins,numss);   //start timer
                        }else {
                            readHoldingRegistersClickEvent(congs,begins,numss);   //读保存寄存器
                        }
                        break;
                    case 4:
                        if (get_time_check.isChecked()){      //定时读
                            hiddeninput(4,congs,begins,numss);  //start timer
                        }else {
                            readInputRegistersClickEvent(congs,begins,numss);     //读输入寄存器
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        modbus_esc.setOnClickListener(new View.OnClickListener() {   //退出按钮
            @Override
            public void onClick(View v) {
                // Like the back key, this only backgrounds the task and leaves the connection
                // open.
                moveTaskToBack(true);
            }
        });
    }

    /**
     * Built with the no-argument constructor while the Activity is created on the main thread, so
     * messages sent from library and Timer threads are handled on the UI thread. Codes: 1
     * connected, 2 connect failed, 3 read data as a comma-separated string in obj, 4 read failed,
     * 5 write failed.
     */
    Handler socketConnectError = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Host and port are locked while connected so the fields keep showing the endpoint in
            // use.
            if (msg.arg1 ==1){
                modbus_send_on.setText("关闭");          //连接状态
                modbus_send_ip.setEnabled(false);
                modbus_send_ports.setEnabled(false);
                alertTitle(modbus_send_ip.getText().toString() + ":" + modbus_send_ports.getText().toString() + "连接成功");
            }
            if (msg.arg1 ==2){
                modbus_send_on.setText("打开");          //连接状态
                modbus_send_ip.setEnabled(true);
                modbus_send_ports.setEnabled(true);
                alertTitle(modbus_send_ip.getText().toString() + ":" + modbus_send_ports.getText().toString() + "连接超时");
            }
            if (msg.arg1 ==3){
                // obj carries the joined values built by one of the four read callbacks.
                showTrueOrFalse(msg.obj.toString());
            }
            if (msg.arg1 ==4){
                // The failure text in obj is not shown; the same fixed hint is used for every read
                // failure.
                alertTitle("读取失败：请核对功能码及数据位");
            }
            if (msg.arg1 ==5){
                alertTitle("写入失败：请核对功能码及数据位");
            }
        }
    };
    /**
     * Gets the row's address as value and the new data as input; an empty row has no address, so
     * nothing is written for it.
     */
    public void inputLoseEvent(String value,String input){
        String cong = modbus_send_cong.getText().toString();
        if (value.equals("") || input.equals("")){
            return;
        }
        // Mode position 0 reads coils, so an edited row writes a coil; position 2 writes a holding
        // register at the address shown in the row. Discrete inputs (1) and input registers (3)
        // are read-only, so their rows write nothing.
        if (modbus_mode_spinner.getSelectedItemPosition()==1 || modbus_mode_spinner.getSelectedItemPosition()==3){
            return;
        }
        cong = cong.replaceAll(" ","");
        // Uses the current slave id. For example, mode position 0, slave "1", address "5" and
        // input "1" call writeCoil with 1, 5 and true.
        if (modbus_mode_spinner.getSelectedItemPosition()==0){
            writeCoilClickEvent(Integer.parseInt(cong),Integer.parseInt(value),input);
        }else {
            writeRegisterClickEvent(Integer.parseInt(cong),Integer.parseInt(value),input);
        }
    }

    public void hiddeninput(int type,int cong,int beginnum,int nums){
        // Locks the parameter fields because the Timer task captures slave, address and count
        // once; the fields then keep showing the values being polled.
        modbus_send_time.setEnabled(false);
        modbus_send_cong.setEnabled(false);
        modbus_send_begin.setEnabled(false);
        modbus_send_num.setEnabled(false);
        modbus_send_submit.setText("关闭");
        // 按设定的间隔时间（毫秒）循环执行读取
        timer = new Timer();
        // Schedules the first read at once and then one read per interval. For example, an
        // interval of "500" gives reads at about 0, 500 and 1000 ms. Each run only issues the
        // request, and its result arrives later through the Handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                switch (type){
                    case 1:
                        readCoilClickEvent(cong,beginnum,nums);
                        break;
                    case 2:
                        readDiscreteInputClickEvent(cong,beginnum,nums);
                        break;
                    case 3:
                        readHoldingRegistersClickEvent(cong,beginnum,nums);
                        break;
                    case 4:
                        readInputRegistersClickEvent(cong,beginnum,nums);
                        break;
                }
            }
        }, 0, Integer.parseInt(modbus_send_time.getText().toString().replaceAll(" ","")));
    }

    /**
     * Called only while the submit caption is "关闭", which is set just before a Timer is created.
     * cancel stops future runs, but a read already sent can still deliver a code 3 result
     * afterwards.
     */
    public void showinput(){
        modbus_send_time.setEnabled(true);
        modbus_send_cong.setEnabled(true);
        modbus_send_begin.setEnabled(true);
        modbus_send_num.setEnabled(true);
        modbus_send_submit.setText("执行");
        timer.cancel();
    }

    /**
     * Runs before each result is shown, so a reply with fewer values than the last one leaves no
     * stale rows.
     */
    public void deleteinput(){
        value1.setText("");
        input1.setText("");
        value2.setText("");
        input2.setText("");
        value3.setText("");
        input3.setText("");
        value4.setText("");
        input4.setText("");
        value5.setText("");
        input5.setText("");
        value6.setText("");
        input6.setText("");
        value7.setText("");
        input7.setText("");
        value8.setText("");
        input8.setText("");
        value9.setText("");
        input9.setText("");
        value10.setText("");
        input10.setText("");
    }
    public void showTrueOrFalse(String msg) {
        // Splits the joined values on commas and gives row n the address start+n-1. For example,
        // with a start of 100 and a message "0, 1, -1", the rows become 100→0, 101→1 and 102→-1
        // after spaces are removed. The loop runs once per value, but only the first ten reach a
        // row.
        deleteinput();
        int pr = 0;
        String[] strs = msg.split(",");
        // The start address is read from the field at display time; during polling that field is
        // disabled, so it matches the request.
        int begins = Integer.parseInt(modbus_send_begin.getText().toString().replaceAll(" ",""));
        for (int i = strs.length; i > 0; i--) {
            String value = pr+begins+"";
            String input;
            if (work_hex_spinner.getSelectedItemPosition()==1){
                if (modbus_mode_spinner.getSelectedItemPosition() ==2 || modbus_mode_spinner.getSelectedItemPosition() == 3){
                    // Only register modes are shown in hex. Coil and discrete values stay as 0 or
                    // 1 even when hex is selected.
                    // Registers arrive as signed shorts; the mask gives their unsigned 16-bit value.
                    input = decimalToHex(Integer.parseInt( strs[pr].replaceAll(" ","")) & 0xFFFF)+"";
                }else {
                    input = strs[pr].replaceAll(" ","");
                }
            }else {
                input = strs[pr].replaceAll(" ","");
            }
            // pr is advanced before the switch, so the first value lands in row 1.
            pr++;
            switch (pr){
                case 1 :
                    value1.setText(value);
                    input1.setText(input);
                    break;
                case 2 :
                    value2.setText(value);
                    input2.setText(input);
                    break;
                case 3 :
                    value3.setText(value);
                    input3.setText(input);
                    break;
                case 4 :
                    value4.setText(value);
                    input4.setText(input);
                    break;
                case 5 :
                    value5.setText(value);
                    input5.setText(input);
                    break;
                case 6 :
                    value6.setText(value);
                    input6.setText(input);
                    break;
                case 7:
                    value7.setText(value);
                    input7.setText(input);
                    break;
                case 8:
                    value8.setText(value);
                    input8.setText(input);
                    break;
                case 9:
                    value9.setText(value);
                    input9.setText(input);
                    break;
                case 10:
                    value10.setText(value);
                    input10.setText(input);
                    break;
                default:
                    break;
            }
        }
    }

    private void modbusInit() {
        // The host and port have their spaces removed. Retries are 0, so a single failed attempt
        // reports failure through code 2.
        ModbusReq.getInstance().setParam(new ModbusParam()
                .setHost(modbus_send_ip.getText().toString().replaceAll(" ",""))
                .setPort(Integer.valueOf(modbus_send_ports.getText().toString().replaceAll(" ","")))
                .setEncapsulated(false)
                .setKeepAlive(true)
                .setTimeout(100)
                .setRetries(0)//失败不重试
        ).init(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                // The connect result is handed to the Handler as code 1 or 2, which sets the
                // connection button's caption and the enabled state of the host and port fields.
                Message message = new Message();
                message.arg1 = 1;
                socketConnectError.sendMessage(message);
            }
            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.arg1 = 2;
                socketConnectError.sendMessage(message);
            }
        });
    }
    /**
     * 读线圈状态
     */
    public void readCoilClickEvent(int cong,int beginnum,int nums) {
        ModbusReq.getInstance().readCoil(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] data) {
                String str = "";
                // Joins the bits as "1," or "0," and then drops the final comma; for example,
                // true, false, true gives "1,0,1".
                for (int i = 0 ;i< data.length;i++){
                    if (data[i]) {
                        str +="1,";
                    }else {
                        str +="0,";
                    }
                }
                Message message = new Message();
                message.arg1 = 3;
                message.obj = str.substring(0, str.length() - 1);
                socketConnectError.sendMessage(message);
            }

            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                // The failure reaches the Handler as code 4, which shows a fixed hint.
                message.arg1 = 4;
                message.obj = msg;
                socketConnectError.sendMessage(message);
            }
        }, cong, beginnum, nums);
    }

    /**
     * 读离散输入状态
     */
    public void readDiscreteInputClickEvent(int cong,int beginnum,int nums) {
        ModbusReq.getInstance().readDiscreteInput(new OnRequestBack<boolean[]>() {
            @Override
            public void onSuccess(boolean[] data) {
                String str = "";
                // Uses the same "1,0,1" format as coils, so showTrueOrFalse handles both the same
                // way.
                for (int i = 0 ;i< data.length;i++){
                    if (data[i]) {
                        str +="1,";
                    }else {
                        str +="0,";
                    }
                }
                Message message = new Message();
                message.arg1 = 3;
                message.obj = str.substring(0, str.length() - 1);
                socketConnectError.sendMessage(message);
            }

            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.arg1 = 4;
                message.obj = msg;
                socketConnectError.sendMessage(message);
            }
        }, cong, beginnum, nums);
    }

    /**
     * 读保持寄存器
     */
    public void readHoldingRegistersClickEvent(int cong, int beginnum, int nums) {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] data) {
                Message message = new Message();
                message.arg1 = 3;
                // Arrays.toString yields text like "[1, -2, 3]"; removing the first and last
                // characters leaves "1, -2, 3", whose spaces showTrueOrFalse strips.
                String msg = Arrays.toString(data);
                message.obj = msg.substring(1,msg.length() - 1);
                socketConnectError.sendMessage(message);
            }

            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.arg1 = 4;
                // No text is attached because the Handler shows a fixed hint for code 4.
                socketConnectError.sendMessage(message);
            }
        }, cong, beginnum, nums);
    }

    /**
     * 读输入寄存器
     */
    public void readInputRegistersClickEvent(int cong, int beginnum, int nums) {
        ModbusReq.getInstance().readInputRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] data) {
                Message message = new Message();
                message.arg1 = 3;
                String msg = Arrays.toString(data);
                message.obj = msg.substring(1,msg.length() - 1);
                socketConnectError.sendMessage(message);
            }

            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.arg1 = 4;
                message.obj = msg;
                socketConnectError.sendMessage(message);
            }
        }, cong, beginnum, nums);
    }

    /**
     * 写线圈状态
     */
    public void writeCoilClickEvent(int cong, int beginnum, String value) {
        // Only the exact text "0" writes false; any other value, such as "1" or "2", writes true.
        boolean val = true;
        if (value.equals("0")) {
            val = false;
        }
        ModbusReq.getInstance().writeCoil(new OnRequestBack<String>() {
            // Success changes nothing on screen, because the row already shows the edited value.
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.arg1 = 5;
                message.obj = msg;
                socketConnectError.sendMessage(message);
            }
        }, cong, beginnum, val);
    }

    /**
     * 写保持寄存器
     */
    public void writeRegisterClickEvent(int cong, int beginnum, String value) {
        int val;
        // Hex parsing applies only when hex display is selected and the mode is a register mode;
        // input registers never get here because inputLoseEvent returns early for them.
        if (work_hex_spinner.getSelectedItemPosition() ==1 && modbus_mode_spinner.getSelectedItemPosition() > 1){
            // Exactly six characters are required: a two-character prefix and four hex digits,
            // matching the "0x0000" form that decimalToHex produces.
            if (value.length() != 6){
                alertTitle("请补齐数据位数");
                return;
            }
            int hex = 0;
            // 跳过"0X"前缀，只解析后4位十六进制数
            for (int i = 2;i<value.length();i++)
            {
                // Builds the value digit by digit; for example, "0X00FF" gives 0, 0, 15 and then
                // 255, and "0XFFFF" gives 65535.
                hex = 16*hex + charToDecimal(value.charAt(i));
            }
            val = hex;
        }else {
            try {
                // In decimal mode the text is sent as typed; for example, "-1" becomes -1, and
                // non-numeric text shows the write-failure hint instead of sending.
                val = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                alertTitle("写入失败：请核对功能码及数据位");
                return;
            }
        }
        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {

            }
            @Override
            public void onFailed(String msg) {
                Message message = new Message();
                message.arg1 = 5;
                message.obj = msg;
                socketConnectError.sendMessage(message);
            }
        }, cong, beginnum, val);
    }

    public void alertTitle(String string){
        // Called only from UI-thread code: click and focus listeners, the Handler, and
        // writeRegisterClickEvent reached through focus changes.
        mToast.setText(string);
        mToast.show();
    }

    @Override
    protected void onDestroy() {
        // The polling timer and the connection end with the screen.
        ModbusMasterdestory();
        // Releasing the connection before super.onDestroy means the views it updates are still
        // valid.
        super.onDestroy();
    }

    //释放ModbusMaster
    public void ModbusMasterdestory(){
        // Polling is stopped first, and only when running, so the Timer cannot issue reads against
        // a destroyed connection. The UI is then reset to the closed state.
        if (modbus_send_submit.getText().toString().equals("关闭")){
            showinput();//restore input
        }
        ModbusReq.getInstance().destory();
        modbus_send_on.setText("打开");          //连接状态
        modbus_send_ip.setEnabled(true);
        modbus_send_ports.setEnabled(true);
    }
    public static String decimalToHex(int decimal) {//返回"0x"开头的4位十六进制字符串
        // Converts by repeated division by 16, adding each remainder as a hex digit to the front,
        // then pads from the "0x0000" template. For example, 255 gives "FF" and then "0x00FF"; 0
        // skips the loop and returns "0x0000". The masked register values passed in stay between 0
        // and 65535, so at most four digits are produced.
        String hex="";
        while(decimal!=0)
        {
            int hexValue=decimal%16;
            hex=toHexChar(hexValue)+hex;
            decimal=decimal/16;
        }
        String reg = "0x0000";
        hex = reg.substring(0,(6-hex.length()))+hex;
        return hex;
    }
    public static int charToDecimal(char c){//十六进制字符转换为对应的数值
        // Capital A to F map to 10 to 15, for example 'C' gives 12; every other character is
        // treated as a decimal digit by subtracting '0'.
        if(c>='A' && c<='F') {
            return 10+c-'A';
        }
        else
            return c-'0';
    }
    public static char toHexChar(int i) {//0-15的数字转换为对应的十六进制字符
        // Maps 0 to 9 to '0' to '9' and 10 to 15 to 'A' to 'F'; for example, 11 gives 'B'.
        if((i>=0)&&(i<=9)) {
            return (char)('0'+i);
        }else {
            return (char)('A'+i-10);
        }
    }
}
