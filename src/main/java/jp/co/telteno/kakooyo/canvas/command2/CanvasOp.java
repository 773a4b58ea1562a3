/*
 * Base for canvas operations that run in steps and travel as SerialBuffer packets. newPacket
 * writes opType and then canvasIndex, and readHeader reads them back in that order. Subclasses set
 * opType in attach and count step up from zero in execute until it returns true.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * キャンバス操作イベント
 *
 */
public class CanvasOp {

	/**
	 * Weak, so getView yields null once the view is gone, and getDocument and getActivity then
	 * fail.
	 */
	public WeakReference<CanvasView> viewRef;

	public int canvasIndex;

	public int opType;

	public int step;

	public SerialBuffer save() {
		return null;
	}


	public void attach(CanvasView view, int index) {
		this.viewRef = new WeakReference<>(view);
		this.canvasIndex = index;

	}

	public void restore(SerialBuffer packet) {

	}


	public CanvasView getView() {
		return viewRef.get();
	}

	public void readHeader(SerialBuffer packet) {
		opType = packet.readInt();
		canvasIndex = packet.readInt();

	}

	public DrawCanvasView getDrawView() {
		return (DrawCanvasView) getView();
	}

	public AppRoot getDocument() {
		return getView().getBaseManager();
	}

	public ActivityBase getActivity() {
		return getView().getActivity();
	}

	public boolean execute(boolean redo) {
		return true;
	}

	public void release() {
	}

	public SerialBuffer newPacket() {
		SerialBuffer packet = new SerialBuffer();
		packet.writeInt(opType);
		packet.writeInt(canvasIndex);
		return packet;
	}

}
