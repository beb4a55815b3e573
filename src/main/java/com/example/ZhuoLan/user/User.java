/*
 * Shows a user page with two text links that both open the same web address through a view intent.
 * initView inflates the layout and attaches the link listeners. initData only logs.
 */
package com.example.ZhuoLan.user;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.base.BaseFragment;

public class User extends BaseFragment {
	/**
	 * 本地打印TAG
	 */
	private static final String TAG = User.class.getSimpleName();

	private TextView zlan_url;
	private TextView zlan_url_jianjie;

	@Override
	protected View initView() {
		Log.e(TAG, "常用框架被初始化了");
		View view = View.inflate(mContext, R.layout.e_user, null);
		zlan_url = (TextView) view.findViewById(R.id.zlan_url);
		zlan_url_jianjie = (TextView) view.findViewById(R.id.zlan_url_jianjie);
		// The intent names no target app, so the system picks an app that can view the address.
		zlan_url.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 指定网页的路径
				Uri uri = Uri.parse("http://www.vendor.example/");
				// 定义一个意图（行为：查看；数据）
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// 跳转（会调用系统浏览器查看指定网页）
				startActivity(intent);
			}
		});
		// Same action as the first link: the same address opens the same way.
		zlan_url_jianjie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 指定网页的路径
				Uri uri = Uri.parse("http://www.vendor.example/");
				// 定义一个意图（行为：查看；数据）
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// 跳转（会调用系统浏览器查看指定网页）
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	protected void initData() {
		super.initData();
		Log.e(TAG, "常用框架数据被初始化了");
	}

}
