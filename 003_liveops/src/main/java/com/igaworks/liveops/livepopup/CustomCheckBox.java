/*
 * An ImageView that behaves as a checkbox by swapping two bitmaps loaded from LiveOps image
 * resources. Every constructor loads both bitmaps and then installs a click listener that shows
 * the unchecked image and flips the checked flag on each click. setChecked sets the state directly
 * without a click.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.igaworks.liveops.utils.LiveOpsUtils;

public class CustomCheckBox extends ImageView {

	private Bitmap checkOn = null;
	private Bitmap checkOff = null;

	private boolean checked;
	
	/**
	 * Must run before setClickListener, which immediately displays checkOff.
	 */
	private void getBitmapResource(Context context) {
		checkOff = LiveOpsUtils.getImageResourceForLiveOps(context, "ic_check_normal.png");
		checkOn =  LiveOpsUtils.getImageResourceForLiveOps(context, "ic_check_pressed.png");
	}
	
	public CustomCheckBox(Context context) {
		super(context);
		getBitmapResource(context);
		setClickListener();
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		getBitmapResource(context);
		setClickListener();
	}

	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getBitmapResource(context);
		setClickListener();
	}

	private void setClickListener(){
		// Starts on the unchecked image, matching the default false of checked.
		setImageBitmap(checkOff);
		setOnClickListener(new CustomCheckBoxClickListener() {
			@Override
			public void onClick(View v) {
				// The cast selects the CustomCheckBox overload defined in the inner class, which
				// does the actual toggle.
				onClick((CustomCheckBox)v);
				
			}
		});
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		if(checked) setImageBitmap(checkOn);
		else setImageBitmap(checkOff);
		this.checked = checked;
	}
	
	/**
	 * Non-static, so the toggle writes the enclosing checkbox's checked field and image.
	 */
	public abstract class CustomCheckBoxClickListener implements OnClickListener {
		public void onClick(CustomCheckBox v) {
			checked = !checked;
			if(checked) setImageBitmap(checkOn);
			else setImageBitmap(checkOff);
		}
	}

}
