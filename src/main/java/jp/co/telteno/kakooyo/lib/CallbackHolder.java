/*
 * Holds one object and passes it to an overridable handler, either alone or with an int code, a
 * boolean flag or extra data.
 */
package jp.co.telteno.kakooyo.lib;

public class CallbackHolder {
	private Object target;
	
	public CallbackHolder() {
	}
	
	public CallbackHolder(Object target) {
		this.target = target;
	}
	
	public void handle(Object target) {
	}
	
	/**
	 * Each dispatch method clears the held object after the handler returns, so a second dispatch
	 * passes null.
	 */
	public void dispatch() {
		handle(target);
		this.target = null;
	}
	
	public void handleCode(int code, Object target) {		
	}
	
	public void dispatchCode(int code) {
		handleCode(code, target);
		this.target = null;
	}
	
	public void handlePair(Object data, Object info) {
	}
	
	public void handleFlag(boolean flag, Object info) {
	}
	
	public void dispatchFlag(boolean flag) {
		handleFlag(flag, target);
		this.target = null;
	}

	public void dispatchWith(Object data) {
		handlePair(data, target);
		this.target = null;
	}
}
