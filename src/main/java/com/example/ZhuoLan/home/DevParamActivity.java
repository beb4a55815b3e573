/*
 * Lets the user view and edit the settings of one device object received in the launching intent
 * under "dev". On creation, CM_UIInit binds the views, attaches watchers and listeners, and then
 * fills the fields from the device. Several fields coordinate the listeners: baudrateShown,
 * rs485status and jiami_type_status suppress the selection events that Android replays after
 * layout, so stored values are not overwritten. wifiValid and the "msg" entry in map carry the
 * current Wi-Fi validation result to the save step. CM_SetAllParam validates the fields, writes
 * them back to the device, and returns the device's parameter packet with result code 1.
 */
package com.example.ZhuoLan.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.ZhuoLan.R;

import example.adzldevmanagelib.CDev;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevParamActivity extends Activity
{
	private EditText m_ParamIPEdt = null;
	private EditText m_LocalPortEdt = null;
	private EditText m_NetMaskEdt = null;
	private EditText m_GateWayEdt = null;
	private EditText m_DestIPEdt = null;
	private EditText m_DestPortEdt = null;

	private EditText devicename_edt = null;
	private EditText deviceversion_edt = null;
	private Spinner m_IPModeSpinner = null;
	private Spinner m_WorkModeSpinner = null;
	private Spinner m_BaudrateSpinner = null;
	private Spinner m_DataBitsSpinner = null;
	private Spinner checkbit_spinner = null;
	private Spinner AppPro_spinner = null;
	private EditText gaptime_edt = null;
	private EditText multiplehost_edit = null;
	private EditText frameStartEn_edit = null;
	private EditText frameStartbyte_edit = null;
	private Spinner wifi_spinner = null;
	private Spinner wifi_type = null;
	private Spinner wifi_jiami_type = null;
	private CheckBox tcp_submit_mac = null;
	private CheckBox p2p_off_on = null;
	private EditText wifiname_edit = null;
	private EditText wifipwd_edit = null;
	private EditText dhcp_edit = null;
	private EditText mudiIP_1 = null;
	private EditText mudiport_1 = null;
	private EditText mudiIP_2 = null;
	private EditText mudiport_2 = null;
	private Button wifilistBtnBtn = null;
	private Button m_ParamSetBtn = null;
	private Button m_ParamCancelBtn = null;
	private CDev m_Dev = null;
	/**
	 * While this is 1, the next Rs485toBaudrate call loads the device's stored values. Once it is
	 * 2, Rs485toBaudrate uses defaults based on the baud rate.
	 */
	private int rs485status = 1;
	/**
	 * While this is 1, the encryption listener does nothing, and the first Wi-Fi mode event only
	 * clears it. This keeps the encryption type loaded from the device from being replaced.
	 */
	private int jiami_type_status = 1;
	/**
	 * Starts at -1, so any real selection differs from it until CM_UIInit copies in the device's
	 * baud index.
	 */
	private int baudrateShown = -1;

	/**
	 * Holds the result of the last attempt to store the target hosts. It is checked only when at
	 * least one host field has text.
	 */
	private boolean ipportcom = true;
	/**
	 * The save step is refused while this is false. The reason is kept in map under "msg".
	 */
	private boolean wifiValid = true;
	private Map<String,Object> map = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b_home_device_list_set);
		CM_UIInit();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only the start of a touch is checked, so a drag or a lift never hides the keyboard.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev))
				hideKeyboard(v.getWindowToken());
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when an EditText has focus and the touch lies strictly outside its
	 * on-screen rectangle. A touch exactly on an edge counts as outside. A null or non-EditText
	 * focus returns false.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event)
	{
		if ((v != null) && (v instanceof EditText))
		{
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if ((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom))
				return false;
			else
				return true;
		}
		return false;
	}

	private void hideKeyboard(IBinder token)
	{
		// A null token means no focused window, so there is nothing to hide.
		if (token != null)
		{
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void CM_UIInit()
	{
		// Every later getter and setter uses this device instance, so the "dev" extra must be
		// present.
		m_Dev = (CDev) getIntent().getSerializableExtra("dev");

		devicename_edt = (EditText) findViewById(R.id.devicename_edt);
		deviceversion_edt = (EditText) findViewById(R.id.deviceversion_edt);
		m_IPModeSpinner = (Spinner) findViewById(R.id.ip_mode_spinner);
		m_ParamIPEdt = (EditText) findViewById(R.id.localip_edt);
		m_LocalPortEdt = (EditText) findViewById(R.id.localport_edt);
		m_WorkModeSpinner = (Spinner) findViewById(R.id.work_mode_spinner);

		m_NetMaskEdt = (EditText) findViewById(R.id.netmask_edt);
		m_GateWayEdt = (EditText) findViewById(R.id.gateway_edt);
		m_DestIPEdt = (EditText) findViewById(R.id.destip_edt);
		m_DestPortEdt = (EditText) findViewById(R.id.destport_edt);
		m_BaudrateSpinner = (Spinner) findViewById(R.id.baud_spinner);
		m_DataBitsSpinner = (Spinner) findViewById(R.id.databits_spinner);
		checkbit_spinner = (Spinner) findViewById(R.id.checkbit_spinner);
		AppPro_spinner = (Spinner) findViewById(R.id.AppPro_spinner);
		gaptime_edt = (EditText) findViewById(R.id.gaptime_edt);
		wifi_spinner = (Spinner) findViewById(R.id.wifi_spinner);
		multiplehost_edit = (EditText) findViewById(R.id.multiplehost_edit);
		frameStartEn_edit = (EditText) findViewById(R.id.frameStartEn_edit);
		frameStartbyte_edit = (EditText) findViewById(R.id.frameStartbyte_edit);
		wifi_type = (Spinner) findViewById(R.id.wifi_type);
		wifiname_edit = (EditText) findViewById(R.id.wifiname_edit);
		wifipwd_edit = (EditText) findViewById(R.id.wifipwd_edit);
		wifi_jiami_type = (Spinner) findViewById(R.id.wifi_jiami_type);
		p2p_off_on = (CheckBox) findViewById(R.id.p2p_off_on);
		tcp_submit_mac = (CheckBox) findViewById(R.id.tcp_submit_mac);
		dhcp_edit = (EditText) findViewById(R.id.dhcp_edit);
		mudiIP_1 = (EditText) findViewById(R.id.mudiIP_1);
		mudiport_1 = (EditText) findViewById(R.id.mudiport_1);
		mudiIP_2 = (EditText) findViewById(R.id.mudiIP_2);
		mudiport_2 = (EditText) findViewById(R.id.mudiport_2);
		wifilistBtnBtn = (Button) findViewById(R.id.wifilistBtn);
		m_ParamSetBtn = (Button) findViewById(R.id.param_set);
		m_ParamCancelBtn = (Button) findViewById(R.id.param_cancel);

		//名称输入长度限制
		devicename_edt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
                    // GBK stores a Chinese character in 2 bytes and ASCII in 1. For example, five
                    // Chinese characters take 10 bytes, which is over the limit of 9.
                    int bytelen = s.toString().getBytes("gbk").length;

                    if (bytelen > 9)
                    {
                        // 删除多余输入的字
                        s.delete(s.length() - 1, s.length());
                    }
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		});

        multiplehost_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field becomes "0", so the save step can always parse it. setText
                // fires the watcher again with the new text.
                if(s.toString().length() < 1){
                    multiplehost_edit.setText("0");
                    return;
                }
                // 8191 is the upper bound because the save step divides by 32 and stores a byte.
                // 8191 / 32 = 255.
                if (Integer.parseInt(s.toString().trim()) > 8191) {
                    multiplehost_edit.setText("8191");
                }
                if (Integer.parseInt(s.toString().trim()) < 0) {
                    multiplehost_edit.setText("0");
                }

            }
        });

        frameStartEn_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This clamps the field to 0..255, the range of one unsigned byte, in the same way
                // as the field above.
                if(s.toString().length() < 1){
                    frameStartEn_edit.setText("0");
                    return;
                }
                if (Integer.parseInt(s.toString().trim()) > 255) {
                    frameStartEn_edit.setText("255");
                }
                if (Integer.parseInt(s.toString().trim()) < 0) {
                    frameStartEn_edit.setText("0");
                }
            }
        });

		m_BaudrateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting a baud rate sets a default gap time, and it overwrites any value the
				// user entered. The selection made during setup is delivered later, during layout;
				// it repeats the rate already shown, so the device's stored gap time stays.
				if (position == baudrateShown){
					return;
				}
				baudrateShown = position;
				// Maps baud position to gap time: 0→14, 1→7, 2→4, 3→3. Any higher position gets 3.
				switch (position){
					case 0:
						gaptime_edt.setText("14");
						break;
					case 1:
						gaptime_edt.setText("7");
						break;
					case 2:
						gaptime_edt.setText("4");
						break;
					case 3:
						gaptime_edt.setText("3");
						break;
					default:
						gaptime_edt.setText("3");
						break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		AppPro_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This also fires for the selection replayed after setup. If the device's protocol
				// is position 1, the local port is then set to 502. The first Rs485toBaudrate call
				// loads stored values because rs485status is still 1.
				switch (position){
					case 0:
						multiplehost_edit.setText("0");
						frameStartEn_edit.setText("0");
						break;
					case 1:
						m_LocalPortEdt.setText("502");
						Rs485toBaudrate();
						break;
					default:
						multiplehost_edit.setText("0");
						frameStartEn_edit.setText("0");
						break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		wifi_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 shows DHCP as enabled and resets encryption to none (index 0). Other
				// positions show it as disabled and pick index 5. The first event after load only
				// clears jiami_type_status.
				if (position == 0){
					dhcp_edit.setText("启用");
					if(jiami_type_status == 1){
						jiami_type_status = 0;
					}else{
						wifi_jiami_type.setSelection(0);
					}
				}else{
					dhcp_edit.setText("禁用");
					if(jiami_type_status == 1){
						jiami_type_status = 0;
					}else{
						wifi_jiami_type.setSelection(5);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		wifi_jiami_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions map as 0 none, 1 WEP64, 2 WEP128, 3 WPA-PSK, 4 WPA-PSK2, 5 WPA/WPA2,
				// following the order used when loading.
				if(jiami_type_status != 1){
					// In AP mode, positions 3 to 5 are rejected. wifiValid is set to false, which
					// blocks saving until a valid choice is made.
					if (wifi_type.getSelectedItemPosition() == 0){
						if (position == 3){
							wifiValid = false;
							map.put("msg","AP模式下仅支持 无加密、WEP64、WEP128 加密模式");
							alertTitle();
							return;
						}else if (position == 4){
							map.put("msg","AP模式下仅支持 无加密、WEP64、WEP128 加密模式");
							wifiValid = false;
							alertTitle();
							return;
						}else if (position == 5){
							map.put("msg","AP模式下仅支持 无加密、WEP64、WEP128 加密模式");
							wifiValid = false;
							alertTitle();
							return;
						}else{
							wifiValid = true;
						}
					}
					if (position == 1){
						// WEP64 requires exactly 5 password characters, and WEP128 requires
						// exactly 13. The password watcher re-checks this on each edit so that
						// wifiValid follows the current text.
						if (!(wifipwd_edit.getText().toString().length() == 5)){
							map.put("msg","WEP64加密方式的密码长度必须为5位");
							wifiValid = false;
							alertTitle();
						}else{
							wifiValid = true;
						}

					}else if (position == 2){
						if (!(wifipwd_edit.getText().toString().length() == 13)){
							map.put("msg","WEP128加密方式的密码长度必须为13位");
							wifiValid = false;
							alertTitle();
						}else{
							wifiValid = true;
						}
					}else {
						wifiValid = true;
					}
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		wifi_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder entry that getWifiList puts first. Choosing it
				// leaves the typed network name as it is.
				if (position == 0){
					return;
				}else{
					wifiname_edit.setText(""+parent.getItemAtPosition(position));
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		wifilistBtnBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Scanning needs location permission on API 23 and later, so the list is built
				// only after the permission check.
				registerPermission();
			}
		});

		wifipwd_edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Only wifiValid and the message are updated here, with no toast. The message is
				// shown when the user tries to save.
				if(wifi_jiami_type.getSelectedItemPosition() == 1 ){
					if (!(wifipwd_edit.getText().toString().length() == 5)) {
						map.put("msg","WEP64加密方式的密码长度必须为5位");
						wifiValid = false;
					}else{
						wifiValid = true;
					}
				}

				if(wifi_jiami_type.getSelectedItemPosition() == 2){
					if (!(wifipwd_edit.getText().toString().length() == 13)) {
						map.put("msg","WEP128加密方式的密码长度必须为13位");
						wifiValid = false;
					}else{
						wifiValid = true;
					}
				}

			}
		});

		m_ParamSetBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CM_SetAllParam();
			}
		});

		m_ParamCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		try
		{
			// The name bytes are decoded as GBK and trimmed. The save step pads the name back to 9
			// characters with %-9s.
			devicename_edt.setText(new String(m_Dev.CM_GetName(), "gbk").trim());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// The version string is parsed as hex and offset by 383. For example, "01" gives 1 + 383 =
		// 384, which is shown as "1.384".
		deviceversion_edt.setText("1."+(Integer.parseInt(m_Dev.m_getVersion().trim(),16) + 255 + 128));
		deviceversion_edt.setEnabled(false); //不可编辑
		// The indices returned by the device are used directly as spinner positions, so they must
		// be within each spinner's item count.
		m_IPModeSpinner.setSelection(m_Dev.CM_GetIPMode());
		m_ParamIPEdt.setText(m_Dev.CM_GetIP());
		m_LocalPortEdt.setText(m_Dev.CM_GetLocalPort());
		m_WorkModeSpinner.setSelection(m_Dev.CM_GetWorkMode());
		m_NetMaskEdt.setText(m_Dev.CM_GetNetMask());
		m_GateWayEdt.setText(m_Dev.CM_GetGateway());
		m_DestIPEdt.setText(m_Dev.CM_GetDestIPOrDomain());
		m_DestPortEdt.setText(m_Dev.CM_GetDestPort());

		// This is set before setSelection so that the baud event replayed after layout matches it.
		// The gap time loaded from the device is then kept.
		baudrateShown = m_Dev.CM_GetBaudrate();
		m_BaudrateSpinner.setSelection(m_Dev.CM_GetBaudrate());
		m_DataBitsSpinner.setSelection(m_Dev.CM_GetDataBits());

		checkbit_spinner.setSelection(Integer.parseInt(m_Dev.m_getCheckBit()));
		AppPro_spinner.setSelection(Integer.parseInt(m_Dev.m_getAppPro()));
		// For protocol 1 the RS485 fields stay empty here. The replayed protocol event fills them
		// from the device. For any other protocol, rs485status becomes 2, so a later switch to 1
		// applies baud-based defaults.
		if (Integer.parseInt(m_Dev.m_getAppPro()) == 1){

		}else{
			rs485status = 2;
			multiplehost_edit.setText("0");
			frameStartEn_edit.setText("0");
			frameStartbyte_edit.setText("0");
		}
		gaptime_edt.setText(m_Dev.m_GetGapTime());
		// The encryption string must have at least 8 characters when it is non-empty. Its first
		// character selects STA ("1") or AP. Characters 4 to 7 select the encryption type. For
		// example, "1xxx0101" gives STA with WEP128 (position 2).
		if (m_Dev.m_Get_jiami_type().length()>0){
			if(m_Dev.m_Get_jiami_type().substring(0,1).equals("1")){
				wifi_type.setSelection(1);//STA 连接WIFI
			}else{
				wifi_type.setSelection(0);//AP
			}

			// AP、STA 无加密、WPA-PSK、WPA-PSK2、WPA/WPA2、WEP128、WEP64
			if(m_Dev.m_Get_jiami_type().substring(4,8).equals("0001")){
				wifi_jiami_type.setSelection(1);//WEP64 64位
			}else if(m_Dev.m_Get_jiami_type().substring(4,8).equals("0101")){
				wifi_jiami_type.setSelection(2);//WEP128      128位
			}else if(m_Dev.m_Get_jiami_type().substring(4,8).equals("0010")){
				wifi_jiami_type.setSelection(3);//WPA-PSK
			}else if(m_Dev.m_Get_jiami_type().substring(4,8).equals("0100")){
				wifi_jiami_type.setSelection(4);//WPA-PSK2
			}else if(m_Dev.m_Get_jiami_type().substring(4,8).equals("0110")){
				wifi_jiami_type.setSelection(5);//WPA/WPA2
			}else{
				wifi_jiami_type.setSelection(0);//无加密
			}
		}else {
			// With no stored encryption string, nothing is protected from replay, so the listeners
			// act from their first event.
			jiami_type_status = 0;
		}
		wifiname_edit.setText(m_Dev.m_GetWifi());
		wifipwd_edit.setText(m_Dev.m_GetWifiPwd());
		// Characters 2 and 3 of the function flags turn on the MAC-report and P2P boxes. The
		// string needs at least 4 characters.
		if(m_Dev.m_GetFuncEn().substring(2,3).equals("1")){
			tcp_submit_mac.setChecked(true);
		}
		if(m_Dev.m_GetFuncEn().substring(3,4).equals("1")){
			p2p_off_on.setChecked(true);
		}
		String[] multi_DEST =  m_Dev.m_Get_MULTI_DEST_IP().split(";");
		if(multi_DEST.length > 1){
			mudiIP_1.setText(multi_DEST[0].substring(0,multi_DEST[0].length()-1));
			mudiport_1.setText(multi_DEST[1]);
		}
		if (multi_DEST.length > 3){
			mudiIP_2.setText(multi_DEST[2].substring(0,multi_DEST[2].length()-1));
			mudiport_2.setText(multi_DEST[3]);
		}

		// The domain variant lists the port before the host. It runs second, so when it has at
		// least two entries its values replace those set above.
		String[] multi_DEST_com =  m_Dev.m_Get_MULTI_DEST_IP_com().split(";");
		if(multi_DEST_com.length > 1){
			mudiport_1.setText(multi_DEST_com[0]);
			mudiIP_1.setText(multi_DEST_com[1]);
		}
		if (multi_DEST_com.length > 3){
			mudiport_2.setText(multi_DEST_com[2]);
			mudiIP_2.setText(multi_DEST_com[3]);
		}

	}

	/**
	 * Called when protocol position 1 is selected. The first call restores the device's stored
	 * values. Each later call applies defaults for the current baud position.
	 */
	public void Rs485toBaudrate () {
		if (rs485status == 1){
			multiplehost_edit.setText(m_Dev.m_GetMultiplehost());
			frameStartEn_edit.setText(m_Dev.m_GetFrameStartEn());
			frameStartbyte_edit.setText(m_Dev.m_GetFrameStartByte());
			rs485status = 2;
		}else {
			frameStartbyte_edit.setText("3");
			switch (m_BaudrateSpinner.getSelectedItemPosition()){
				// The host values are multiples of 32, because the save step divides by 32. For
				// example, 608 is stored as 19. Positions above 13 leave both fields unchanged.
				case 0:
					multiplehost_edit.setText("608");
					frameStartEn_edit.setText("51");
					break;
				case 1:
					multiplehost_edit.setText("384");
					frameStartEn_edit.setText("51");
					break;
				case 2:
					multiplehost_edit.setText("288");
					frameStartEn_edit.setText("29");
					break;
				case 3:
					multiplehost_edit.setText("256");
					frameStartEn_edit.setText("29");
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					multiplehost_edit.setText("224");
					frameStartEn_edit.setText("29");
					break;
				case 11:
				case 12:
				case 13:
					multiplehost_edit.setText("192");
					frameStartEn_edit.setText("29");
					break;
			}
		}
	}

	/**
	 * Scans from the last character to the first. An empty string has no characters, so it counts
	 * as numeric. Character.isDigit also accepts non-ASCII digits.
	 */
	public static boolean isNumeric(String str) {
		for (int i = str.length(); --i >= 0; ) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public void CM_SetAllParam()
	{
		// When wifiValid is false, the message stored by the last Wi-Fi check is shown and nothing
		// is saved.
		if (wifiValid){
			// Only these two fields are checked for emptiness. The RS485 watchers keep the other
			// parsed fields from being empty.
			if (gaptime_edt.getText().toString().trim().isEmpty() || frameStartbyte_edit.getText().toString().trim().isEmpty()){
				map.put("msg","参数不能为空");
				alertTitle();
				return;
			}
			m_Dev.CM_SetName(String.format("%-9s",devicename_edt.getText().toString()));
			m_Dev.CM_SetLocalIP(m_ParamIPEdt.getText().toString());
			m_Dev.CM_SetLocalPort(m_LocalPortEdt.getText().toString());
			m_Dev.CM_SetIPMode((byte) m_IPModeSpinner.getSelectedItemPosition());
			m_Dev.CM_SetWorkMode((byte) m_WorkModeSpinner.getSelectedItemPosition());
			m_Dev.CM_SetNetMask(m_NetMaskEdt.getText().toString());
			m_Dev.CM_SetGateWay(m_GateWayEdt.getText().toString());
			m_Dev.CM_SetDestIP(m_DestIPEdt.getText().toString());
			m_Dev.CM_SetDestPort(m_DestPortEdt.getText().toString());
			m_Dev.CM_SetBaudrateIndex((byte) m_BaudrateSpinner.getSelectedItemPosition());
			m_Dev.CM_SetDataBits((byte) m_DataBitsSpinner.getSelectedItemPosition());
			m_Dev.CM_SetCheckBit((byte) checkbit_spinner.getSelectedItemPosition());
			m_Dev.CM_SetAppPro((byte) AppPro_spinner.getSelectedItemPosition());
			// The (byte) casts keep only the low 8 bits. For example, 300 becomes 44. The division
			// by 32 truncates, so 100 is stored as 3.
			m_Dev.CM_SetGapTime((byte) Integer.parseInt(gaptime_edt.getText().toString().trim()));
			m_Dev.CM_SetMultiplehost((byte) (Integer.parseInt(multiplehost_edit.getText().toString().trim())/32));
			m_Dev.CM_SetFrameStartEn((byte) Integer.parseInt(frameStartEn_edit.getText().toString().trim()));
			m_Dev.CM_SetFrameStartByte((byte) Integer.parseInt(frameStartbyte_edit.getText().toString().trim()));
			m_Dev.m_SetFuncEn(tcp_submit_mac.isChecked(), p2p_off_on.isChecked());
			m_Dev.CM_SetWifi(wifiname_edit.getText().toString());
			m_Dev.CM_SetDHCP_type(dhcp_edit.getText().toString());
			m_Dev.CM_Set_jiami_type(wifi_type.getSelectedItemPosition(),wifi_jiami_type.getSelectedItemPosition());
			// With no network name, any password is cleared before it is stored.
			if (wifiname_edit.getText().toString().equals("")){
				wifipwd_edit.setText("");
			}
			m_Dev.CM_SetWifiPwd(wifipwd_edit.getText().toString());

			if(isNumeric(mudiIP_1.getText().toString().replaceAll("\\.",""))){
				if (mudiIP_1.getText().toString().equals("")){
					if(isNumeric(mudiIP_2.getText().toString().replaceAll("\\.",""))){
						ipportcom = m_Dev.CM_Set_MULTI_DEST_IP(mudiIP_1.getText().toString().trim(),mudiport_1.getText().toString().trim(),mudiIP_2.getText().toString().trim(),mudiport_2.getText().toString().trim());
					}else {
						ipportcom = m_Dev.CM_Set_MULTI_DEST_IP_com(mudiIP_1.getText().toString().trim(),mudiport_1.getText().toString().trim(),mudiIP_2.getText().toString().trim(),mudiport_2.getText().toString().trim());
					}
				}else {
					if(!isNumeric(mudiIP_2.getText().toString().replaceAll("\\.",""))){
						map.put("msg","DNS域名长度超限：ip+域名 两种模式长度超限，请重新编辑");
						alertTitle();
						return;
					}else{
						ipportcom = m_Dev.CM_Set_MULTI_DEST_IP(mudiIP_1.getText().toString().trim(),mudiport_1.getText().toString().trim(),mudiIP_2.getText().toString().trim(),mudiport_2.getText().toString().trim());
					}
				}
			}else {
				if(mudiIP_2.getText().toString().equals("")){
					ipportcom = m_Dev.CM_Set_MULTI_DEST_IP_com(mudiIP_1.getText().toString().trim(),mudiport_1.getText().toString().trim(),mudiIP_2.getText().toString().trim(),mudiport_2.getText().toString().trim());
				}else {
					if (isNumeric(mudiIP_2.getText().toString().replaceAll("\\.",""))){
						map.put("msg","DNS域名长度超限：ip+域名 两种模式长度超限，请重新编辑");
						alertTitle();
						return;
					}else{
						ipportcom = m_Dev.CM_Set_MULTI_DEST_IP_com(mudiIP_1.getText().toString().trim(),mudiport_1.getText().toString().trim(),mudiIP_2.getText().toString().trim(),mudiport_2.getText().toString().trim());
					}
				}
			}

			// A target host that was entered but could not be stored keeps the screen open.
			if (!ipportcom && !(mudiIP_1.getText().toString().isEmpty() && mudiIP_2.getText().toString().isEmpty())){
				map.put("msg","DNS域名长度超限：ip+域名 两种模式长度超限，请重新编辑");
				alertTitle();
				return;
			}
			Intent it = new Intent();
			// The caller receives the device's assembled parameter packet under "param" with
			// result code 1. Cancel finishes without setting any result.
			it.putExtra("param", m_Dev.CM_GetParamPacket());
			setResult(1, it);
			finish();
		}else{
			alertTitle();
		}

	}

	public void alertTitle() {

		// The message must already be in map; otherwise get() returns null and toString() throws.
		// wifiValid can be false only after a message has been stored.
		Toast toast = Toast.makeText(DevParamActivity.this, map.get("msg").toString(),
				Toast.LENGTH_LONG);
		// Centers the toast vertically instead of using the default bottom position.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);//设置中间显示
		toast.show();
	}

	private void registerPermission() {
		// Below API 23, or when permission is already granted, the scan results are read at once.
		// Otherwise request code 100 ties the answer to onRequestPermissionsResult.
		if ((Build.VERSION.SDK_INT >= 23) && (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
		} else {
			getWifiList();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The list is built whenever the request returns, whether or not the permission was
		// granted.
		if (requestCode == 100) {
			getWifiList();
		}
	}

	public void getWifiList() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// This reads the results of the most recent system scan. No new scan is started here.
		List<ScanResult> scanresults = wifiManager.getScanResults();
		String wifilist = "暂不选择,zlan,";

		if (scanresults != null) {
			if (scanresults.size() > 0) {
				HashMap<String,Integer> filter = new HashMap<>();
				for (int i = 0; i < scanresults.size(); i++) {
					ScanResult scanResult = scanresults.get(i);

					if (!scanResult.SSID.isEmpty()){
						// Networks are de-duplicated by SSID plus capabilities. The same SSID with
						// different security settings appears twice. Empty (hidden) SSIDs are
						// skipped.
						String key = scanResult.SSID + " " + scanResult.capabilities;
						if (!filter.containsKey(key)) {
							filter.put(key, i);
							wifilist = wifilist + scanResult.SSID + ",zlan,";
						}
					}
				}
			}
		}
		// Removes the trailing six-character separator before splitting. For example, networks A
		// and B give the placeholder, A and B, with the placeholder at position 0 as the spinner
		// listener expects.
		String wifi_list = wifilist.substring(0,wifilist.length()-6);
		String[] SSID = wifi_list.split(",zlan,");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.b_home_device_list_set_wifi, R.id.textwifi, SSID);
		wifi_spinner.setAdapter(adapter);
		wifi_spinner.setPrompt("请选择网络");
	}

	/**
	 * Adds no items to the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
}
