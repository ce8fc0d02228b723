package com.cg.utils;

/**
 * One step of an {@link AsyncStack} line-up. State 1 lets the line-up go on; any other state
 * stops it. The tag is the simple name of the concrete class.
 */
public abstract class GlanceAction {

	/** state that lets the line-up go on */
	private int state = 1;

	/** resources shared by every action of the line-up */
	private AsyncStackResponse resources;

	public GlanceAction() {
	}

	public abstract void execute(Object... params);

	public void catchResources(AsyncStackResponse resources) {
		this.resources = resources;
	}

	public AsyncStackResponse getResources() {
		return resources;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getActionTag() {
		return getClass().getSimpleName();
	}
}
