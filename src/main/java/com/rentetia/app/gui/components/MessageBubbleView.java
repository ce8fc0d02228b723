/*
 * Builds a chat message bubble in code from a Message: the text, a delivery time and, for the
 * user's own messages, a delivered-or-pending icon, all inside an inner RelativeLayout. The
 * constructor creates the child views, fills in the text and time, and gives them generated ids.
 * init then sets fonts and paddings in pixels derived from dp, caps the text width, and wires the
 * RelativeLayout rules that place the time and icon to the right of the text.
 */
package com.rentetia.app.gui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetia.app.R;
import com.rentetia.app.gui.utils.UiUtil;
import com.rentetia.app.models.Message;
import com.rentetia.app.utils.ApplicationContext;
import com.rentetia.app.utils.time.GlanceTimeUtil;

public class MessageBubbleView extends RelativeLayout {
	private Context mContext;
	private Message mMessage;
	private RelativeLayout mainRelativeWrapper;
	private ImageView mImgDelivery;
	private TextView mTxtTimeDelivery,mTxtMexText;

	public MessageBubbleView(Context context,Message message) {
			super(context);
			this.mContext = context;
			this.mainRelativeWrapper= new RelativeLayout(mContext);
			mTxtTimeDelivery=new TextView(mContext);
			mImgDelivery=new ImageView(mContext);
			mTxtMexText=new TextView(mContext);
			mMessage=message;
			mTxtMexText.setText(message.text);
			// A timestamp of -1 leaves the time text empty; any other value is divided by 1000
			// before GlanceTimeUtil formats it in its LONG format.
			if(mMessage.timestamp!=-1){
				String time=GlanceTimeUtil.getInstance(message.timestamp/1000).getTimeFromTimestamp(GlanceTimeUtil.CG_TIME_FORMAT.LONG);
				mTxtTimeDelivery.setText(time);
			}
			// The ids must exist before init runs, because the layout rules there refer to sibling
			// views through getId.
			mainRelativeWrapper.setId(ApplicationContext.generateViewId());
			mTxtTimeDelivery.setId(ApplicationContext.generateViewId());
			mTxtMexText.setId(ApplicationContext.generateViewId());
			init();
	}
	
	private void init() {
		// applyDimension turns dp into pixels for the current density; at density 2.0, this 30 dp
		// minimum time width becomes 60 px.
		int timeTextWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, this.getResources().getDisplayMetrics());
		LayoutParams bubbleWrapperRules=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams txtTimeRules=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams imgDeliverRules=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams arrowRules=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		
		int arrowMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, this.getResources().getDisplayMetrics());
		int textPadding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, this.getResources().getDisplayMetrics());
		int deliveryPadding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, this.getResources().getDisplayMetrics());
		int bubbleWrappeTBmargin =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, this.getResources().getDisplayMetrics());
		
		UiUtil.setCustomFont(mTxtMexText, mContext, "Roboto-Regular.ttf");
		UiUtil.setCustomFont(mTxtTimeDelivery, mContext, "Roboto-Light.ttf");
		int mexTextSize = (int) getResources().getDimension(R.dimen.h3_textsize);
		mTxtMexText.setTextSize(TypedValue.COMPLEX_UNIT_PX ,mexTextSize);
		mTxtTimeDelivery.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimension(R.dimen.h5_textsize));
		mTxtTimeDelivery.setMinimumWidth(timeTextWidth);
		
		// The text is measured with a plain Paint at the message text size, plus one padding.
		// Beyond 250 dp it gets that fixed width and wraps. At density 2.0 the cap is 500 px, so
		// text of 470 px plus 20 px padding (490) stays wrap-content, while 490 px plus 20 (510)
		// is capped.
		int boundedWidth=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f, this.getResources().getDisplayMetrics());
		Paint p = new Paint();
		p.setTextSize(mexTextSize);
		int expectedWidthText=(int) p.measureText(mMessage.text)+textPadding;
		LayoutParams txtMessageRules =  expectedWidthText > boundedWidth 
			? new LayoutParams(boundedWidth, LayoutParams.WRAP_CONTENT) 
			: new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		// Messages from others hide the delivery icon; the user's own messages keep it.
		if(!mMessage.isMine()){
			arrowRules.addRule(ALIGN_PARENT_LEFT); 
			mImgDelivery.setVisibility(View.GONE);
		}
		else
			arrowRules.addRule(ALIGN_PARENT_RIGHT);
		// An mDelivered value of 1 picks the delivered icon; any other value shows the clock.
		Bitmap bitmapDelivery=BitmapFactory.decodeResource(getResources(), 
				mMessage.mDelivered==1? R.drawable.icon_delivered: R.drawable.icon_clock);
		
		//Set rules and padding
		bubbleWrapperRules.bottomMargin=bubbleWrappeTBmargin;
		bubbleWrapperRules.topMargin=bubbleWrappeTBmargin;
		mTxtMexText.setPadding(textPadding, textPadding, textPadding, textPadding);
		mTxtTimeDelivery.setPadding(deliveryPadding, deliveryPadding, deliveryPadding, deliveryPadding);
		mImgDelivery.setImageBitmap(bitmapDelivery);
		mImgDelivery.setPadding(0, deliveryPadding, deliveryPadding, deliveryPadding);
		
		// The icon sits right of the time and the time right of the message text, and both are
		// aligned to the text's bottom edge.
		imgDeliverRules.addRule(RIGHT_OF,mTxtTimeDelivery.getId()); 
		imgDeliverRules.addRule(CENTER_VERTICAL,mTxtTimeDelivery.getId());
		
		imgDeliverRules.addRule(ALIGN_BOTTOM,mTxtMexText.getId());
		txtTimeRules.addRule(RIGHT_OF,mTxtMexText.getId());
		txtTimeRules.addRule(ALIGN_BOTTOM,mTxtMexText.getId());
		txtTimeRules.addRule(ALIGN_BASELINE,mainRelativeWrapper.getId());
		
		//Add views
		mainRelativeWrapper.addView(mTxtMexText,txtMessageRules );
		mainRelativeWrapper.addView(mTxtTimeDelivery, txtTimeRules);
		mainRelativeWrapper.addView(mImgDelivery, imgDeliverRules);
		addView(mainRelativeWrapper,bubbleWrapperRules);
	}
	
}
