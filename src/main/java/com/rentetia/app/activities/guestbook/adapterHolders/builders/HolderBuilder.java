package com.rentetia.app.activities.guestbook.adapterHolders.builders;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentetia.app.utils.ApplicationContext;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;

/**
 * T is the holder and E is the model. T must be the first type argument of a direct subclass and
 * needs a public no-arg constructor, because build creates it by reflection.
 */
public abstract class HolderBuilder<T, E> {
	
	protected HashMap<Integer, Object> mParameters;
	protected T mHolder;
	protected E mModel;
	
	protected abstract void inflateComponents(T holder, View v);
	
	protected abstract void reset();
	
	protected abstract void init(E model);
	
	/**
	 * If a step throws, the exception is logged and the row is returned as far as it was built.
	 * Only the first params map is used, and with none mParameters is null.
	 */
	public View build(ViewGroup parent, View view, E model, int layout, HashMap<Integer, Object>... params) {
		
		View result = null;
		T holder = null;
		
		try {
			boolean viewIsTagged = false;
			
			if (view == null)
				view = createView(parent, layout);
			
			if (view.getTag() != null)
				viewIsTagged = true;
			
			// the holder class is the first type argument of the concrete builder
			if (!viewIsTagged)
				holder = (T) ((Class) (((ParameterizedType) getClass().getGenericSuperclass())).getActualTypeArguments()[0])
						.newInstance();
			else
				holder = (T) view.getTag();
			
			// These are set before inflateComponents runs, so subclasses may fill either the
			// holder argument or mHolder. Both refer to the same object.
			mModel = model;
			this.mHolder = holder;
			this.mParameters = params.length > 0 ? params[0] : null;
			
			// A tagged view already has its holder. inflateComponents and setEventsHandlers run
			// once per view, while reset, init and setEventsHandlersVolatile run on every bind.
			if (!viewIsTagged) {
				inflateComponents(holder, view);
				view.setTag(holder);
			}
			
			reset();
			
			init(mModel);
			
			if (!viewIsTagged)
				setEventsHandlers();
			
			setEventsHandlersVolatile();
			
			result = view;
			
		} catch (Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
			result = view;
		}
		
		return result;
	}
	
	protected View createView(ViewGroup parent, int layout) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent is passed for layout params only. With attachToRoot false, the caller adds
		// the row.
		return inflater.inflate(layout, parent, false);
	}
	
	protected void setEventsHandlers() {
	
	}
	
	protected void setEventsHandlersVolatile() {
	
	}
	
	protected Resources resources() {
		return ApplicationContext.getInstance().getResources();
	}
	
}
