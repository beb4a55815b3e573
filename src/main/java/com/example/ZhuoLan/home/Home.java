/*
 * Lists devices found on the local network and opens a parameter screen for a chosen one. initView
 * builds the view, wires the refresh button, the parameter button and the list clicks, creates the
 * CDevManage with m_SearchCompleteHandle, and queues a refresh click on the UI thread. Each
 * search-complete message with code 1 reads the device count and appends one row per device
 * through CM_AddDev into dev_list_item, which backs the SimpleAdapter made in initData. When the
 * parameter screen returns result code 1, its "param" bytes go to CM_SetDevParam and the list is
 * searched again.
 */
package com.example.ZhuoLan.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.ZhuoLan.R;
import com.example.ZhuoLan.base.BaseFragment;

import example.adzldevmanagelib.CDev;
import example.adzldevmanagelib.CDevManage;
import example.adzldevmanagelib.HexStrConvertUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class Home extends BaseFragment 
{
	
	/** 设备列表视图对象 */
	private  ListView 	m_DevLstv;
	/** 设备列表 适配器 */
	SimpleAdapter DevListItemAdapter ;
	/** 刷新按钮 */
	private  Button m_DevRefreshBtn ;
	/** 参数设置按钮 */
	private  Button m_DevParamBtn ;
	private  Button m_DevSearchBtn ;
	/**
	 * Created at the end of initView; the handler and every click read devices from it by index.
	 */
	private  CDevManage m_DevManage ;
	/**
	 * Device count read at the last search-complete message; it bounds the loop in
	 * CM_ShowDevOnListView.
	 */
	private  int m_DevCount ;
		/** 设备列表数组 */
	ArrayList<HashMap<String, Object>> dev_list_item ;
	
	/**
	 * 本地打印TAG
	 */
	private static final String TAG = Home.class.getSimpleName();
	private  String LOG_TAG = "udp recv";

	private Toast mToast;
	private int i;


	/**
	 * 提示信息
	 */
	public void alertTitle(String str) {
			// mToast is created in initView, so this must not run before the view is built.
			mToast.setText(str);
			/**显示信息*/
			mToast.show();
		}

	//外部线程修改ui,使用handle(外部线程不能修改ui)
	private Handler m_SearchCompleteHandle = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        // Only message code 1 is handled, and any other code is ignored; the count is read
	        // again here so the rows match the finished search.
	        if(1 == msg.what) {
	        	
	        	m_DevCount	= m_DevManage.CM_GetDevCount() ;
	        	// If the GBK charset is unavailable, the first name decode throws before any row
	        	// is added, and the error is only printed.
	        	try {
					CM_ShowDevOnListView() ;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        }
	    }

	};
	

	@Override
    protected View initView() {
        mToast = Toast.makeText(mContext, "",
                Toast.LENGTH_SHORT);
       /** 设置提示信息在布局中的位置*/
        mToast.setGravity(Gravity.CENTER_VERTICAL,0,0);
       //1、视图的加载当前的界面布局View                   2、资源文件                文件夹
        View view =  View.inflate(mContext,R.layout.b_home,null);
      
		m_DevLstv			= (ListView)view.findViewById(R.id.dev_lstv);
        m_DevRefreshBtn		= (Button)view.findViewById(R.id.refresh) ;
        m_DevParamBtn 		= (Button)view.findViewById(R.id.devsetbtn);

        
		/************************   内部类      刷新按钮       ***************************/ 
		m_DevRefreshBtn.setOnClickListener(new View.OnClickListener()
		{
		   public void onClick(View v)
		   {
			   // The list is emptied first because CM_ShowDevOnListView only appends, so a second
			   // search would otherwise duplicate the rows.
			   dev_list_item.clear();
			   DevListItemAdapter.notifyDataSetChanged();
			   m_DevManage.CM_StartSearchDev() ;
			   m_DevManage.CM_StartSearchDev() ;
		   }
		} );

		/************************   内部类      参数设置按钮      ***************************/ 
		m_DevParamBtn.setOnClickListener(new View.OnClickListener()
		{
		   public void onClick(View v)
		   {
			   // With no rows this only shows a toast; otherwise it always opens the parameter
			   // screen for device 0, the first row.
			   if( 0 < dev_list_item.size() ) {
				   Intent intent = new Intent();
				   intent.setClass( mContext, DevParamActivity.class );
				   Bundle bundle = new Bundle();
				   bundle.putSerializable("dev", m_DevManage.CM_GetDev(0) );
				   intent.putExtras(bundle);
				   // The result comes back through onActivityResult, which switches on the result
				   // code only and ignores request code 100.
				   startActivityForResult( intent, 100 );
			   }else
				   alertTitle("暂无可设置设备！");
		   }
		} );
	
		/************************   内部类      设备列表项点击      ***************************/ 
		m_DevLstv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Intent intent = new Intent();
				intent.setClass( mContext, DevParamActivity.class );
				Bundle bundle = new Bundle();
				// Rows are appended in device index order after a clear, so the clicked position
				// equals the index passed to CM_GetDev.
				bundle.putSerializable("dev", m_DevManage.CM_GetDev(position) );
				intent.putExtras(bundle);
				startActivityForResult( intent, 100 );
			}
		}) ; //设置每个ListView item的点击监听器
			
		m_DevManage	=		new CDevManage(m_SearchCompleteHandle) ;
        // The queued click runs after initView returns, and by then dev_list_item and its adapter
        // must exist, because the click clears them.
        view.post(new Runnable()
		{
            @Override
            public void run()
            {
            	 m_DevRefreshBtn.performClick() ;//运行时自动点击刷新按钮
            }
        });

        return view;
        
       


    }

    @Override
    protected void initData(){
        super.initData();
        // m_DevLstv is assigned in initView, so this setup depends on initView having run first.
        dev_list_item = new ArrayList<HashMap<String, Object>>() ;
		DevListItemAdapter = new SimpleAdapter( mContext,dev_list_item,R.layout.b_home_device_list,
				new String[] { "dev_seq", "dev_ip", "dev_mac", "dev_name" },
				new int[] { R.id.dev_seq, R.id.dev_ip, R.id.dev_mac, R.id.dev_name } );
		m_DevLstv.setAdapter(DevListItemAdapter ) ;
    }
    
	/******************************* 处理消息源 *************************************/
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	     switch( resultCode ) {
	     case 1 : Log.d( LOG_TAG,"param activity return_image 1" );
		    	 // The returned "param" byte array is handed to the device manager, and a new
		    	 // search then refreshes the list.
		    	 m_DevManage.CM_SetDevParam(data.getExtras().getByteArray( "param" ));
		    	 m_DevRefreshBtn.performClick() ;//点击刷新按钮
	     	break ;
	     }
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void CM_InitDevLstv( )
	{
        // Replaces the list and adapter made in initData, so any rows already shown are dropped.
        dev_list_item = new ArrayList<HashMap<String, Object>>() ;
		DevListItemAdapter = new SimpleAdapter( mContext,dev_list_item,R.layout.b_home_device_list,
				new String[] { "dev_seq", "dev_ip", "dev_mac", "dev_name" },
				new int[] { R.id.dev_seq, R.id.dev_ip, R.id.dev_mac, R.id.dev_name } );
		m_DevLstv.setAdapter(DevListItemAdapter ) ;
	}
	
	
	public void CM_ShowDevOnListView() throws UnsupportedEncodingException
	{
		CDev m_Dev ;
		
		for( int j=0; j<m_DevCount;j++ ) {
			m_Dev = m_DevManage.CM_GetDev(j) ;
			// The MAC bytes are shown as hex text and the name bytes are decoded as GBK.
			CM_AddDev( j, m_Dev.CM_GetIP(),
					HexStrConvertUtil.toHex(m_Dev.CM_GetMac()),
					new String( m_Dev.CM_GetName() ,"gbk")) ;
		}
		if( dev_list_item.size() <= 0 ) {
				alertTitle("局域网内暂无设备！");
		}
		
	}
	
	public void CM_AddDev(int id, String IP, String Mac, String Name ) 
	{
        HashMap<String, Object> map = new HashMap<String, Object>() ;
        // Shown one-based, e.g. device index 0 appears as 1.
        map.put("dev_seq", id + 1 ) ;
        map.put("dev_ip", IP) ;
        map.put("dev_mac", Mac) ;
        map.put("dev_name", Name) ;
        dev_list_item.add(map) ;
        // Runs once per row, so the list view updates after each addition.
        DevListItemAdapter.notifyDataSetChanged(); 
	} 
	 
}
