/*
 * Hosts four tab fragments in one container and swaps them when a bottom radio button is checked.
 * onCreate inflates the layout, builds the fragment list, reusing any fragments the manager
 * restored, and only then attaches the listener and checks the first button, which triggers the
 * first switch. Each check maps the button id to an index into the list, and switchFrament hides
 * the current fragment and adds or shows the chosen one, tracking it in mContent. A touch going
 * down also passes the focused view to TextUtil.hideKeyboard.
 */
package com.example.ZhuoLan;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.example.ZhuoLan.Utile.TextUtil;
import com.example.ZhuoLan.base.BaseFragment;
import com.example.ZhuoLan.communication.Communication;
import com.example.ZhuoLan.home.Home;
import com.example.ZhuoLan.remoteIO.Pages;
import com.example.ZhuoLan.user.User;

import java.util.ArrayList;
import java.util.List;

public class Hall extends FragmentActivity {
    private RadioGroup mg_home_btn;
    private int position;

    private List<BaseFragment> mBaseFragment;
    private Fragment mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initFragment();
        // Must run after initFragment, because checking the button calls the listener, which reads
        // mBaseFragment.
        setListenter();
    }

    private void setListenter() { //对底部按钮的监听。
        mg_home_btn.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
        mg_home_btn.check(R.id.rd_home_btn1);
    }


    class MyOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i){
                case R.id.rd_home_btn1:
                    position = 0;
                    break;
                case R.id.rd_home_btn2:
                    position = 1;
                    break;
                case R.id.rd_home_btn3:
                    position = 2;
                    break;
                case R.id.rd_home_btn4:
                    position = 3;
                    break;
                // An unknown id falls back to the first tab.
                default:
                    position = 0;
                    break;
            }
            BaseFragment to = getFragment();

            switchFrament(mContent, to);
        }
    }

    private void switchFrament(Fragment mContent,Fragment to) {
        // Picking the fragment already shown starts no transaction.
        if (mContent != to) {
            // The field now holds the new fragment, while the parameter still refers to the
            // previous one, which is what gets hidden below.
            this.mContent = to;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A fragment is added to fl_content only the first time; later switches just show it,
            // so it keeps its views and state.
            if (!to.isAdded()) {
                if (mContent != null) {
                    transaction .hide(mContent);
                }
                if (to != null) {
                    transaction .add(R.id.fl_content, to).commit();
                }
            } else {
                if (mContent != null) {
                    transaction .hide(mContent);
                }
                if (to != null) {
                    transaction .show(to).commit();
                }
            }
        }
    }


    private BaseFragment getFragment() {
        // Index 0 to 3 follows the list order Home, Communication, Pages, User.
        BaseFragment TopFragment = mBaseFragment.get(position);
        return TopFragment;

    }

    private void initFragment() { //将Fragment实例化。
        mBaseFragment = new ArrayList<BaseFragment>();
        mBaseFragment.add(new Home());
        mBaseFragment.add(new Communication());
        mBaseFragment.add(new Pages());
        mBaseFragment.add(new User());
        // After a recreation the fragment manager already holds the restored tabs: use those.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            for (int i = 0; i < mBaseFragment.size(); i++) {
                // Matching by exact class swaps in the restored instance; otherwise the fresh one,
                // not yet added, would be added beside the restored copy.
                if (mBaseFragment.get(i).getClass() == restored.getClass()) {
                    mBaseFragment.set(i, (BaseFragment) restored);
                }
            }
        }
    }

    private void initView() {
        setContentView(R.layout.a_hall);
        mg_home_btn = (RadioGroup) findViewById(R.id.rg_main);
    }

    //点击空白键隐藏输入法键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs once per gesture, on the first touch, and the event is still dispatched normally
        // afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            TextUtil.hideKeyboard(ev, v, this);
        }
        return super.dispatchTouchEvent(ev);
    }
}
