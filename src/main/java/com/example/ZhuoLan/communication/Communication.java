/*
 * Shows a screen with three buttons, and each button opens its own screen for TCP, UDP or Modbus
 * communication by starting an explicit Intent for the matching activity. The layout is inflated
 * and the listeners are wired in initView, using the context held by the base fragment. initData
 * adds nothing beyond the base behavior.
 */
package com.example.ZhuoLan.communication;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.base.BaseFragment;

public class Communication extends BaseFragment {

    private static final String TAG = Communication.class.getSimpleName();
    private Button button_tcp;
    private Button button_udp;
    private Button button_modbus;
    private int index = 0;

    @Override
    protected View initView() {
        // The layout is inflated with no parent, so the view is returned unattached for the base
        // fragment to place.
        View view = View.inflate(mContext, R.layout.c_communication, null);
        button_tcp = view.findViewById(R.id.button_tcp);
        button_udp = view.findViewById(R.id.button_udp);
        button_modbus = view.findViewById(R.id.button_modbus);

        button_tcp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener builds its Intent in the same way, and only the target activity
                // class differs.
                Intent i = new Intent();
                i.setClass(mContext, TcpActivety.class);
                startActivity(i);
            }
        });
        button_udp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, UdpActivety.class);
                startActivity(i);
            }
        });

        button_modbus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, ModbusActivety.class);
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    protected void initData() {
        super.initData();

    }


}
