/*
 * A compound switch widget that shows one of several children: an on button, an off button, an
 * animated waiting image, a tip text or a name text. Each setter changes the visibility of the
 * children it controls, and getCurState reads back which one is showing as an ITEM_ constant.
 * isOpen keeps the last value given to setSwitch, independent of what is displayed. Outside the
 * layout editor the widget starts in the waiting state.
 */
package com.norrerix.child_watch.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;

public class SwitchButton extends LinearLayout{
	/**
	 * Values returned by getCurState. They are numbered differently from SwitchMenuItem's
	 * constants, so the two must not be compared.
	 */
	public static final int ITEM_ON = 1;
	public static final int ITEM_OFF = 2;
	public static final int ITEM_RETRY = 3;
	public static final int ITEM_LOADING = 4;
	public static final int ITEM_TEXT = 5;
	private TextView tv_text;
	private TextView  tv_tip;
	private Button iv_switchOn;
	private Button iv_switchOff;
	private ImageView iv_waitting;
	private Context context;
	/**
	 * Only setSwitch changes this flag, so it survives later calls to update or setTip.
	 */
	private boolean isOpen=false;
	
	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		View.inflate(context, R.layout.view_switch_button, this);
		iv_switchOn = (Button) findViewById(R.id.ib_on);
		iv_switchOff = (Button) findViewById(R.id.ib_off);
		iv_waitting = (ImageView) findViewById(R.id.iv_waitting);
		tv_tip=(TextView) findViewById(R.id.tv_tip);
		tv_text=(TextView)findViewById(R.id.tv_text);
		
		// Only styleable index 2 is read, as a flag that defaults to true when absent. After
		// recycle() the TypedArray must not be touched.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwitchButton, defStyle, 0);	
        int n = a.getIndexCount();
        boolean mShowSwitchText = true;
        for (int i = 0; i < n; i++)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
            case 2:
            	mShowSwitchText = a.getBoolean(attr, true);
                break;
            }
        }
        a.recycle();
        
        // The layout editor preview skips styling, the animation start and the initial waiting
        // state.
        if (!isInEditMode()) {
			//设置开关按钮样式
			iv_switchOff.setBackgroundResource(R.drawable.cb_orange_off);
			iv_switchOn.setBackgroundResource(R.drawable.cb_orange_on);
			
			// The waiting image's background must be an AnimationDrawable or this cast fails. It
			// runs continuously from here, and visibility alone decides whether it is seen.
			AnimationDrawable anim = (AnimationDrawable) iv_waitting.getBackground();
			anim.start();
			// When the flag is false, the button labels are blanked so only their backgrounds
			// show.
			if (!mShowSwitchText){
				iv_switchOff.setText("");
				iv_switchOn.setText("");
			}
			update();
		}
	}
	
	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/**
	 * 设置指令项名字
	 * @param name
	 */
	public void setText(String name){
		tv_text.setText(name);
		tv_text.setVisibility(View.VISIBLE);
		iv_waitting.setVisibility(View.GONE);
		tv_tip.setVisibility(View.GONE);
		iv_switchOff.setVisibility(View.GONE);
		iv_switchOn.setVisibility(View.GONE);
	}
	
	public String getText(){
		return tv_text.getText().toString();
	}
	/**
	 * 设置开关指令状态
	 * @param isOn （true-开 /false-关）
	 */
	public void setSwitch(boolean isOn){
		iv_waitting.setVisibility(View.GONE);
		tv_tip.setVisibility(View.GONE);
		
		isOpen=isOn;
		if (isOn) {
			iv_switchOff.setVisibility(View.GONE);
			iv_switchOn.setVisibility(View.VISIBLE);
		}else {
			iv_switchOff.setVisibility(View.VISIBLE);
			iv_switchOn.setVisibility(View.GONE);
		}
	}
	/**
	 * 设置开关指令为等待发送状态
	 */
	public void update(){
		iv_switchOff.setVisibility(View.GONE);
		iv_switchOn.setVisibility(View.GONE);
		tv_tip.setVisibility(View.GONE);
		iv_waitting.setVisibility(View.VISIBLE);
		
	}
	/**
	 * 设置开关指令中信息提示
	 */
	public void setTip(String tip){
		iv_switchOff.setVisibility(View.GONE);
		iv_switchOn.setVisibility(View.GONE);
		iv_waitting.setVisibility(View.GONE);
		tv_tip.setVisibility(View.VISIBLE);
		tv_tip.setText(tip);
	}
	
	public String getTip() {
		return tv_tip.getText().toString();
	}
	
	/**
	 * resId must name a string resource, which is resolved through the stored context.
	 */
	public void setTip(int resId){
		setTip(context.getString(resId));
		
	}
	/**
	 * 获取当前状态
	 * @return ON = 1;OFF = 2;RETRY = 3;LOADING = 4;TEXT = 5;
	 */
	public int getCurState() {
		if (iv_waitting.isShown()) {
			return ITEM_LOADING;
		}
		if (iv_switchOn.isShown()) {
			return ITEM_ON;
		}
		if (iv_switchOff.isShown()) {
			return ITEM_OFF;
		}
		if (tv_tip.isShown()) {
			return ITEM_RETRY;
		}
		return ITEM_TEXT;
	}
	
	public boolean isOpen(){
		return isOpen;
	}

}
