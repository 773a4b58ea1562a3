/*
 * Base for canvas actions. A subclass writes the shared header (type, sheetIndex), its own fields
 * and a trailing extra int, and reads them back in the same order. It is driven by repeated run
 * calls that advance step. The view is held only through a WeakReference, so a pending action does
 * not keep it alive.
 */
package jp.co.telteno.kakooyo.canvas.command;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class CanvasAction
{
    public int type;
    public int sheetIndex;
    public int extra;
    public int step;
    public WeakReference<CanvasView> canvasRef;


    //  パケットから内容を復元する。
    public void deserialize(SerialBuffer pkt)
    {
    }


    // 内容をパケットに格納する。
    public SerialBuffer serialize()
    {
        return null;
    }


    // 共通ヘッダーを読み取る
    public void readHeader(SerialBuffer pkt)
    {
        // The buffer is switched to read mode before the first read, so readHeader must be the
        // first call on a received packet.
        pkt.switchMode(SerialBuffer.Mode.Read);
        this.type = pkt.readInt();
        this.sheetIndex = pkt.readInt();
    }

    // 共通トレーラーを読み取る
    public void readTrailer(SerialBuffer pkt)
    {
        // Runs after a subclass reads its body, matching buildPacket, which writes extra last.
        this.extra = pkt.readInt();
    }


    public boolean isReady()
    {
        return true;
    }

    public void attach(CanvasView canvas, int sheetIndex)
    {
        // getCanvas, and everything that uses it, needs attach to have run first, since canvasRef
        // is set only here.
        canvasRef = new WeakReference<>(canvas);
        this.sheetIndex = sheetIndex;
    }



    public boolean run()
    {
        return true;
    }


    public void release()
    {
    }



    public SerialBuffer buildPacket(SerialBuffer body)
    {
        // extra is appended to the body, then the whole body is written into a fresh buffer as one
        // nested buffer.
        body.writeInt(extra);
        SerialBuffer ret = new SerialBuffer();
        ret.writeBuffer(body);
        return ret;
    }


    public SerialBuffer newPacket()
    {
        SerialBuffer ret = new SerialBuffer();
        ret.writeInt(type);
        ret.writeInt(sheetIndex);
        return ret;
    }


    public AppRoot getEditor()
    {
        return getCanvas().getBaseManager();
    }


    public CanvasView getCanvas()
    {
        // Returns null once the view has been garbage-collected, and the callers here dereference
        // it directly.
        CanvasView ret = canvasRef.get();
        return ret;
    }
}
