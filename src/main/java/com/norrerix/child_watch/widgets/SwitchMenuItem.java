/*
 * A settings row with a title, an on image, an off image, an animated waiting image and a tip
 * text. The constructor applies the styled attributes for the title, its colour, both switch
 * images and the background, then leaves the row in the on state. setSwitch, update and setTip
 * each make one of the right-hand children visible and hide the others, and getCurState reports
 * which one is showing. The row keeps no separate on/off flag, so displayed visibility is its only
 * state.
 */
package com.norrerix.child_watch.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrerix.child_watch.R;

public class SwitchMenuItem extends LinearLayout{

    /**
     * Numbered differently from SwitchButton's constants, with OFF as 0 and the non-switch states
     * negative.
     */
    public static final int ITEM_ON = 1;
    public static final int ITEM_OFF = 0;
    public static final int ITEM_RETRY = -1;
    public static final int ITEM_LOADING = -2;
    
    private TextView tv_itemName;
    private TextView  tv_tip;
    private ImageView iv_switchOn;
    private ImageView iv_switchOff;
    private ImageView iv_waitting;
    private Context context;
    
    public SwitchMenuItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwitchMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
		View.inflate(context, R.layout.view_switch, this);
		iv_switchOn = (ImageView) findViewById(R.id.ib_on);
		iv_switchOff = (ImageView) findViewById(R.id.ib_off);
		iv_waitting = (ImageView) findViewById(R.id.iv_waitting);
		tv_itemName=(TextView) findViewById(R.id.tv_itemName);
		tv_tip=(TextView) findViewById(R.id.tv_tip);
		
		// The waiting image's background must be an AnimationDrawable, and it is started here even
		// in the layout editor.
		AnimationDrawable anim = (AnimationDrawable) iv_waitting.getBackground();
		anim.start();
		
		String mTitleText = "";
        // These default images are used unless the attributes below supply replacements.
        Bitmap mSwitchOn = BitmapFactory.decodeResource(SwitchMenuItem.this.getResources(), R.drawable.on); 
        Bitmap mSwitchOff = BitmapFactory.decodeResource(SwitchMenuItem.this.getResources(), R.drawable.off);
        ColorStateList mTextColor = null;
		// Index 0 gives the title, 1 the text colour as a state list, 2 and 3 the on and off
		// images decoded from resource IDs, and 4 the background drawable. Any other index is
		// ignored.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwitchMenu, defStyle, 0);	
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
            case 0:
                mTitleText = a.getString(attr);
                break;
            case 1:
                a.getColor(attr, R.color.black);
                mTextColor = a.getColorStateList(attr);
                break;
            case 2:
                mSwitchOn =  BitmapFactory.decodeResource(SwitchMenuItem.this.getResources(), a.getResourceId(attr, 0));
                break;
            case 3:
                mSwitchOff = BitmapFactory.decodeResource(SwitchMenuItem.this.getResources(), a.getResourceId(attr, 0));
                break;
            case 4:
            	Drawable drawable=context.getResources().getDrawable(a.getResourceId(attr, 0));
            	setBackground(drawable);
                break;
            }
        }
        a.recycle();
        tv_itemName.setText(mTitleText);
        iv_switchOff.setImageBitmap(mSwitchOff);
    	iv_switchOn.setImageBitmap(mSwitchOn);
    	// Without a colour attribute, the title falls back to plain black.
    	tv_itemName.setTextColor(mTextColor == null ? ColorStateList.valueOf(Color.BLACK) : mTextColor);
    	
    	// Every newly built row therefore starts showing the on image.
    	setSwitch(true);
	}
	/**
	 * 设置开关指令状态
	 * @param isOn （true-开 /false-关）
	 */
	public void setSwitch(boolean isOn){
		iv_waitting.setVisibility(View.GONE);
		tv_tip.setVisibility(View.GONE);
		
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
		// The tip replaces both switch images and the waiting image until setSwitch or update is
		// called.
		iv_switchOff.setVisibility(View.GONE);
		iv_switchOn.setVisibility(View.GONE);
		iv_waitting.setVisibility(View.GONE);
		tv_tip.setVisibility(View.VISIBLE);
		tv_tip.setText(tip);
	}
	/**
	 * id must name a string resource, which is resolved through the stored context.
	 */
	public void setTip(int id){
		setTip(context.getString(id));
	}
	/**
	 * 获取当前状态
	 * @return ON = 1;OFF = 0;RETRY = -1;LOADING = -2;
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
		return ITEM_RETRY;
	}
}
