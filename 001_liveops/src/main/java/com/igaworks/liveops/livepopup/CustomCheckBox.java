/*
 * Turns an ImageView into a two-state checkbox. Each constructor loads a normal and a pressed
 * bitmap, then installs a click listener that flips the checked flag and swaps the shown bitmap.
 * setChecked does the same swap from code, and isChecked reads the flag that both paths share.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.igaworks.liveops.utils.LiveOpsUtils;

public class CustomCheckBox extends ImageView{
	
	private Bitmap checkOn = null;
	private Bitmap checkOff = null;
	private boolean checked;
	
	/**
	 * Both bitmaps must be loaded before setClickListener runs, because it shows checkOff at once;
	 * every constructor keeps that order.
	 */
	private void getBitmapResource(Context context){
		
		checkOff = LiveOpsUtils.getResource(context, false, "ic_check_normal.png");
		checkOn = LiveOpsUtils.getResource(context, false, "ic_check_pressed.png");
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getBitmapResource(context);
		setClickListener();

	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		getBitmapResource(context);
		setClickListener();


	}

	public CustomCheckBox(Context context) {
		super(context);
		getBitmapResource(context);
		setClickListener();
	}	
	
	@SuppressWarnings("deprecation")
	private void setClickListener(){
		
		setImageBitmap(checkOff);
		
		setOnClickListener(new CustomCheckBoxClickListener() {
			
			@Override
			public void onClick(View v){
				
				onClick((CustomCheckBox) v);
				
			}
			
		});
		
	}
	
	public boolean isChecked(){
		
		return checked;
	}
	
	public void setChecked(boolean checked){
		if(checked){
			setImageBitmap(checkOn);
			
		}else{
			setImageBitmap(checkOff);
		}
		this.checked = checked;
	}
	
	/**
	 * Non-static inner class, so onClick(CustomCheckBox) toggles the enclosing view's checked
	 * field and image directly.
	 */
	public abstract class CustomCheckBoxClickListener implements View.OnClickListener{
		
		public void onClick(CustomCheckBox v) {
			checked = ! checked ;
			
			if(checked){
				setImageBitmap(checkOn);			
			}else{
				setImageBitmap(checkOff);
			}
		}
	}

}
