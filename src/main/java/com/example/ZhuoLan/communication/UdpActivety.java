/*
 * Runs an Android screen that opens a UDP socket, either a plain unicast socket or one that joins
 * a multicast group, then sends typed text or hex payloads and lists every received datagram. The
 * mode spinner picks which path the open and send buttons take. Opening starts a background thread
 * that binds the socket and loops on receive. Each datagram is wrapped in a JSON object inside a
 * Message and posted to the Handler, which appends a row on the UI thread. Each send spawns its
 * own short thread that uses the shared socket. The volatile flags gate both the receive loops and
 * sending, and the open button's label doubles as the open/closed state.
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpActivety extends Activity {
	private Spinner udp_mode_spinner, work_hex_spinner;
	private ImageButton udp_esc;// 返回
	private EditText udp_local_ip, udp_local_ports, udp_send_ip, udp_send_ports, udp_send_zu, udp_send_content;
	private Button udp_send_on, udp_send_submit;// 打开、关闭&发送
	private ListView udpList;// 列表

	private ArrayList udp_list_item = null;
	private ListAdapter adapter;
	/**
	 * Each flag is true while its receive loop should keep running and sending is allowed. They
	 * are written on the UI thread and read on the receive threads, hence volatile.
	 */
	private volatile boolean udp_one_isFinish = false, zu_isFinish = false;
	private DatagramSocket socket;
	private MulticastSocket socket_zu;
	/**
	 * Address and port of the most recent unicast sender, written only by the unicast receive
	 * thread.
	 */
	private String ip;
	private int port;

	// 点击空白处,失去焦点，隐藏键盘

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a finger-down decides whether to hide the keyboard, so moves and lifts pass
		// straight through.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideKeyboard(v, ev)) {

				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			// The focused EditText's bounds in window coordinates, compared with the touch point
			// below. A touch exactly on an edge counts as outside and hides the keyboard.
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			} else {
				return true;
			}
		}
		// Focus on anything other than an EditText leaves the keyboard alone.
		return false;
	}

	/**
	 * 获取InputMethodManager，隐藏软键盘
	 */
	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 点击手机返回键触发事件
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Back only moves the task to the background instead of finishing it, so open sockets
			// and their receive threads keep running.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Open sockets close with the screen, which also ends their receive threads.
		if (udp_one_isFinish)
			UDP_dan_close();
		if (zu_isFinish)
			UDP_zu_close();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_udpactivety);
		udp_mode_spinner = (Spinner) findViewById(R.id.udp_mode_spinner);
		work_hex_spinner = (Spinner) findViewById(R.id.work_hex_spinner);
		udp_esc = (ImageButton) findViewById(R.id.udp_esc);
		udp_send_on = (Button) findViewById(R.id.udp_send_on);
		udp_send_submit = (Button) findViewById(R.id.udp_send_submit);
		udp_local_ip = (EditText) findViewById(R.id.udp_local_ip);
		udp_local_ports = (EditText) findViewById(R.id.udp_local_ports);
		udp_send_ip = (EditText) findViewById(R.id.udp_send_ip);
		udp_send_ports = (EditText) findViewById(R.id.udp_send_ports);
		udp_send_zu = (EditText) findViewById(R.id.udp_send_zu);
		udp_send_content = (EditText) findViewById(R.id.udp_send_content);
		udpList = (ListView) findViewById(R.id.udp_content_receive);

		listView();// 列表样式
		udp_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Changing mode first closes whichever socket is open, so a loop from the previous
				// mode cannot keep receiving. Case 0 disables the group field, and case 1 enables
				// it.
				switch (udp_mode_spinner.getSelectedItemPosition()) {
				case 0:
					if (udp_one_isFinish)
						UDP_dan_close();
					if (zu_isFinish)
						UDP_zu_close();
					udp_local_ip.setText(getLocalIpAddress());
					udp_local_ip.setEnabled(false);
					udp_send_zu.setEnabled(false);
					break;
				case 1:
					if (udp_one_isFinish)
						UDP_dan_close();
					if (zu_isFinish)
						UDP_zu_close();
					udp_local_ip.setText(getLocalIpAddress());
					udp_send_zu.setEnabled(true);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		udp_send_on.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Position 0 is unicast and any other position is multicast, both for opening and
				// for sending below.
				if (udp_mode_spinner.getSelectedItemPosition() == 0) {
					udp_one_btn_on_off();
				} else {
					udp_zu_on_off();
				}

			}
		});
		udp_send_submit.setOnClickListener(new View.OnClickListener() {// 发送
			@Override
			public void onClick(View v) {
				if (udp_mode_spinner.getSelectedItemPosition() == 0) {
					udp_one_sendmessage();
				} else {
					udp_zu_sendmessage();
				}

			}
		});
		udp_esc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveTaskToBack(true);
			}
		});

	}

	public void udp_one_btn_on_off() {//UDP单播打开关闭
		// The label "打开" means closed. Clicking then opens the socket, and clicking the other
		// label closes it.
		if (udp_send_on.getText().toString().equals("打开")) {
			udp_send_on.setText("关闭");
			// The flag is set before the thread starts, so the loop condition already holds when
			// binding succeeds.
			udp_one_isFinish = true;
			udp_list_Addview("通知", ShowTime.showdataTime(),
					udp_local_ip.getText() + ":" + udp_local_ports.getText() + "已开启", 2);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Spaces are stripped from the port text. Empty or non-numeric text throws
						// NumberFormatException, which takes the failure path below.
						socket = new DatagramSocket(Integer.valueOf(udp_local_ports.getText().toString().replaceAll(" ", "")));

					} catch (SocketException | NumberFormatException e) {
						e.printStackTrace();
						// The port could not be bound, so the screen goes back to closed and says so.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								udp_one_isFinish = false;
								udp_send_on.setText("打开");
								udp_list_Addview("通知", ShowTime.showdataTime(),
										udp_local_ip.getText() + ":" + udp_local_ports.getText() + "开启失败", 2);
							}
						});
						return;
					}
					while (udp_one_isFinish) {
						// A fresh 512-byte buffer is used per datagram. Longer datagrams are cut
						// to 512 bytes by receive.
						byte[] b = new byte[512];
						DatagramPacket packet = new DatagramPacket(b, b.length);
						try {
							socket.receive(packet);
							ip = packet.getAddress().getHostAddress();
							port = packet.getPort();
							String testb;
							// Text mode decodes with the platform default charset. Hex mode
							// renders bytes 0x0A 0xFF as "0a ff ".
							if (work_hex_spinner.getSelectedItemPosition() == 0) {
								testb = new String(b, 0, packet.getLength());
							} else {
								testb = bytesToString(b, packet.getLength());
							}
							Message message = new Message();
							// arg1 2 marks a unicast datagram. The Handler displays it the same
							// way as multicast.
							message.arg1 = 2;
							JSONObject json = new JSONObject();
							json.put("ip", ip + ":" + port);
							json.put("value", testb);
							message.obj = json;
							socketConnectError.sendMessage(message);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							udp_one_isFinish = false;
							socket.close();
						}
					}
				}
			}).start();

		} else {
			UDP_dan_close();
		}
	}

	/**
	 * Runs on the UI thread, from the button, the spinner or onDestroy, because it touches views.
	 */
	public void UDP_dan_close() {
		udp_send_on.setText("打开");
		udp_list_Addview("通知", ShowTime.showdataTime(), udp_local_ip.getText() + ":" + udp_local_ports.getText() + "已关闭", 2);
		// The receive thread is blocked in receive; the flag is cleared first, so the loop exits once
		// closing the socket wakes it up.
		udp_one_isFinish = false;
		if (socket != null)
			socket.close();
	}

	public void udp_one_sendmessage() {//单播发送
		// Sending needs the open unicast socket. Otherwise only a notice row naming the target is
		// added.
		if (!udp_one_isFinish) {
			udp_list_Addview("通知", udp_send_ip.getText().toString() + ":" + udp_send_ports.getText().toString(), "请先打开本机UDP服务", 2);
			return;
		}
		// The "sent" row is added before the worker thread sends, so it appears even if resolution
		// or sending fails.
		udp_list_Addview("发送", udp_send_ip.getText().toString() + ":" + udp_send_ports.getText().toString(), udp_send_content.getText().toString(), 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DatagramPacket packet;
					if (work_hex_spinner.getSelectedItemPosition() == 0) {
						// Text mode encodes with the default charset. Unlike the bind path, the
						// port text is not stripped of spaces.
						packet = new DatagramPacket(udp_send_content.getText().toString().getBytes(), udp_send_content.getText()
								.toString().getBytes().length, InetAddress.getByName(udp_send_ip.getText().toString()), Integer
								.valueOf(udp_send_ports.getText().toString()));
					} else {

						// Hex mode drops spaces, so "0A FF" becomes the two bytes 0x0A 0xFF.
						byte[] b = hexStringToByte(udp_send_content.getText().toString().replaceAll(" ", ""));
						packet = new DatagramPacket(b, b.length, InetAddress.getByName(udp_send_ip.getText().toString()), Integer
								.valueOf(udp_send_ports.getText().toString()));
					}
					// The packet goes out through the receiving socket, so it leaves from the
					// bound local port.
					socket.send(packet);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}//UDP单播发送

	public void udp_zu_on_off() {//UDP组播打开关闭
		if (udp_send_on.getText().toString().equals("打开")) {
			udp_send_on.setText("关闭");
			zu_isFinish = true;
			udp_list_Addview("通知", ShowTime.showdataTime(), udp_send_zu.getText() + "组播已开启", 2);
			new Thread(new Runnable() {
				public void run() {

					try {
						// The group is resolved and checked on this thread. A non-multicast
						// address throws a RuntimeException, which lands in the same failure path
						// as I/O errors.
						InetAddress mAddress = InetAddress.getByName(udp_send_zu.getText().toString());// 该编号区间[224.0.0.0 ~ 239.255.255.255]
						if (!mAddress.isMulticastAddress()) {
							throw new RuntimeException("please use multicast ip 224.0.0.0 to 239.255.255.255 ");
						}
						// The socket binds the local port field, and joining the group lets it
						// receive datagrams sent to that group on that port.
						socket_zu = new MulticastSocket(Integer.valueOf(udp_local_ports.getText().toString()));// 设置接受端口地址
						socket_zu.joinGroup(mAddress);// 加入组
					} catch (IOException | RuntimeException e) {
						e.printStackTrace();
						// No group socket to receive on, so the screen goes back to closed and says so.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								zu_isFinish = false;
								udp_send_on.setText("打开");
								udp_list_Addview("通知", ShowTime.showdataTime(), udp_send_zu.getText() + "组播开启失败", 2);
							}
						});
						return;
					}

					while (zu_isFinish) {
						byte[] b = new byte[512];
						DatagramPacket packet = new DatagramPacket(b, b.length);
						try {

							socket_zu.receive(packet);// 阻塞不能再放到UI线程里面
							String ip = packet.getAddress().getHostAddress();// 获取发送端ip地址
							int port = packet.getPort();// 获取发送端port
							String testb;
							if (work_hex_spinner.getSelectedItemPosition() == 0) {
								// Unlike unicast, multicast text is decoded as GBK and every space
								// is removed.
								testb = new String(b, 0, packet.getLength(), "gbk").replaceAll(" ", "");
							} else {
								testb = bytesToString(b, packet.getLength());
							}
							Message message = new Message();
							// arg1 1 marks a multicast datagram.
							message.arg1 = 1;
							JSONObject json = new JSONObject();
							json.put("ip", ip + ":" + port);
							json.put("value", testb);
							message.obj = json;
							socketConnectError.sendMessage(message);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} else {
			UDP_zu_close();
		}
	}

	public void UDP_zu_close() {
		udp_send_on.setText("打开");
		// The flag is cleared before closing, so the receive loop woken by the close does not go
		// round again.
		zu_isFinish = false;
		if (socket_zu != null)
			socket_zu.close();
		udp_list_Addview("通知", ShowTime.showdataTime(), udp_send_zu.getText() + "组播已关闭", 2);
	}

	public void udp_zu_sendmessage() {//组播发送
		if (!zu_isFinish) {
			udp_list_Addview("通知", udp_send_ip.getText().toString() + ":" + udp_send_ports.getText().toString(), "请先打开本机UDP服务", 2);
			return;
		}
		udp_list_Addview("发送", udp_send_ip.getText().toString() + ":" + udp_send_ports.getText().toString(), udp_send_content.getText().toString(), 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DatagramPacket packet;
					if (work_hex_spinner.getSelectedItemPosition() == 0) {
						packet = new DatagramPacket(udp_send_content.getText().toString().getBytes(), udp_send_content.getText()
								.toString().getBytes().length, InetAddress.getByName(udp_send_ip.getText().toString()), Integer
								.valueOf(udp_send_ports.getText().toString()));
					} else {

						byte[] b = hexStringToByte(udp_send_content.getText().toString().replaceAll(" ", ""));
						packet = new DatagramPacket(b, b.length, InetAddress.getByName(udp_send_ip.getText().toString()), Integer
								.valueOf(udp_send_ports.getText().toString()));
					}

					// The destination comes from the send IP and port fields, not from the group
					// field.
					socket_zu.send(packet);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * udp_list_item backs the adapter, so rows added to it show once the list refreshes.
	 */
	public void listView() {//listview样式
		udp_list_item = new ArrayList();
		adapter = new ListAdapter(udp_list_item, this);
		udpList.setAdapter(adapter);
	}

	public void udp_list_Addview(String name, String time, String content, int type) {//listview添加一项
		// The keys are the ones ListAdapter reads. Type is 0 for received rows, 1 for sent rows
		// and 2 for notices. Callers stay on the UI thread through the Handler or runOnUiThread.
		HashMap map = new HashMap();
		map.put("tcp_name", name);
		map.put("tcp_time", time);
		map.put("tcp_content_16", content);
		map.put("tcp_type", type);
		udp_list_item.add(map);
		// Setting the adapter again redraws the list, and setSelection scrolls to the newest row.
		udpList.setAdapter(adapter);
		udpList.setSelection(udp_list_item.size() - 1);
	}

	/**
	 * The Handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there. msg.obj holds a JSONObject, which is turned into a string and parsed again.
	 */
	Handler socketConnectError = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 2) {
				try {
					JSONObject jsonMessage = new JSONObject(msg.obj.toString());
					udp_list_Addview("接收", jsonMessage.get("ip").toString(), jsonMessage.get("value").toString(), 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.arg1 == 1) {
				try {
					JSONObject jsonMessage = new JSONObject(msg.obj.toString());
					udp_list_Addview("接收", jsonMessage.get("ip").toString(), jsonMessage.get("value").toString(), 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private String getLocalIpAddress() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// Wi-Fi is switched on if it is off before its connection info is read.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		// The int holds the first octet in its lowest byte. For example, 0x6401A8C0 gives 0xC0,
		// 0xA8, 0x01 and 0x64, which is 192.168.1.100.
		String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
		return ip;
	}

	private String bytesToString(byte[] src, int len) {

		String stmp = "";
		String strEcho = new String();
		if (src != null) {
			for (int n = 0; n < len; n++) {
				// Maps the signed byte into 0..255, so -1 becomes 255 and prints as "ff".
				int a = src[n] < 0 ? src[n] + 256 : src[n];
				stmp = Integer.toHexString(a);
				int b = stmp.length();
				// Single hex digits get a leading zero, so 10 gives "a" and then "0a".
				if (b == 1) {
					stmp = "0" + Integer.toHexString(src[n] < 0 ? src[n] + 256 : src[n]);
				} else {
					stmp = Integer.toHexString(src[n] < 0 ? src[n] + 256 : src[n]);
				}
				// Every byte, including the last, is followed by a space, so {1, -1} gives "01 ff
				// ".
				strEcho = strEcho + stmp + new String(" ");
			}

			return strEcho;
		} else {
			return "";
		}

	}

	public static byte[] hexStringToByte(String hex) {
		// Two characters make one byte, and an odd trailing character is ignored, so "abc" yields
		// only 0xab.
		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			// The first digit is the high nibble, so "1F" gives 1 << 4 | 15 = 0x1F.
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}

	private static int toByte(char c) {
		// Maps a hex digit to its index in the digit string. Lowercasing makes 'A' and 'a' both
		// 10.
		byte b = (byte) "0123456789abcdef".indexOf(Character.toLowerCase(c));
		return b;
	}

}
