/*
 * Splash screen: fades the logo in, then after a fixed delay a handler message opens
 * NoticeActivity and finishes this activity. SHOW_BOTTOM_LOADING picks one of two layouts. With it
 * set, a name image plays a shutter-style page effect and the delay is 9 s. Without it, that image
 * is hidden, the logo is resized and centred, and the delay is 6 s. Pressing back cancels the
 * pending message.
 */
package com.peldevo.measure.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldevo.measure.R;
import com.peldevo.measure.common.BitmapUtil;
import com.peldevo.measure.common.MeasureConstants;
import com.peldevo.measure.view.blinds.ShutterUp2Down;
import com.peldevo.measure.view.blinds.TurnPageView;

public class LoadingActivity extends BaseActivity {
    
    private ImageView mLogoImage;
    private TurnPageView mNameImage;
    private Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_main);
        
        mLogoImage = (ImageView)findViewById(R.id.loading_logo_image);
        mNameImage = (TurnPageView)findViewById(R.id.loading_name_image);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_alpha);  
        mLogoImage.startAnimation(animation); 
        
        // Created on the main thread, so the delayed message is handled there and may start
        // activities.
        mHandler = new TimerHandler();
        if (MeasureConstants.SHOW_BOTTOM_LOADING) {
            mNameImage.setTurnPageStyle(new ShutterUp2Down());
            int w = (int)getResources().getDimension(R.dimen.d_672px);
            int h = (int)getResources().getDimension(R.dimen.d_158px);
            Bitmap[] bitmaps = new Bitmap[1];
            // The name bitmap is fitted to the size given by the dimension resources read just
            // above.
            bitmaps[0] = BitmapUtil.getFitBitmapFromResource(getResources(), R.drawable.logo_name, w, h);
            mNameImage.setBitmaps(bitmaps);
            mHandler.sendEmptyMessageDelayed(0, 9000);
        } else {
            mNameImage.setVisibility(View.INVISIBLE);
            int w = (int)getResources().getDimension(R.dimen.d_483px);
            int h = (int)getResources().getDimension(R.dimen.d_375px);
            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(w, h);
            linearParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLogoImage.setLayoutParams(linearParams);
            mHandler.sendEmptyMessageDelayed(0, 6000);
        }
    }
    
    /**
     * Reacts to any message the same way: opens the notice screen and finishes the splash so back
     * does not return to it.
     */
    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(LoadingActivity.this, NoticeActivity.class);
            LoadingActivity.this.startActivity(intent);
            LoadingActivity.this.finish();
        }
        
    }
    
    /**
     * Without removing message 0, the delay would still run out after back has closed the splash
     * and would open NoticeActivity anyway.
     */
    @Override
    public void onBackPressed() {
        if (mHandler != null && mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
        super.onBackPressed();
    }
    
}
