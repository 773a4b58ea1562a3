/*
 * Wraps one Android Bitmap together with a Canvas that draws into it, and converts that image to
 * and from streams, files, byte arrays, a SerialBuffer, and PNG or JPEG bytes. Every loader and
 * setBitmap first calls release, which detaches the canvas and recycles the bitmap held so far. So
 * an instance owns one image at a time, and a reference taken from getBitmap becomes unusable
 * after the next load. A canvas exists only while the held bitmap is mutable, so after an
 * immutable decode getCanvas returns null. toStore wraps PNG bytes in a SerialBuffer, and
 * loadFromStore switches such a buffer to read mode and decodes the bytes that remain.
 */
package jp.co.telteno.kakooyo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Bitmapキャンバス
 */
public class BitmapCanvas {

    /** ビットマップ */
    private Bitmap bitmap;

    /** ビットマップへの描画用キャンバス */
    private Canvas canvas;

    /**
     * ビットマップを取得します。
     * @return ビットマップ
     */
    public Bitmap getBitmap() {
        return this.bitmap;
    }

    /**
     * Returns an independent copy with the same Config, so the caller can keep it after this
     * instance recycles its own bitmap; returns null when nothing is held.
     */
    public Bitmap copyBitmap(boolean isMutable) {
        if (bitmap != null) {
            return bitmap.copy(bitmap.getConfig(), isMutable);
        } else {
            return null;
        }
    }

    /**
     * ビットマップをセットします。
     * @param bitmap - ビットマップ（mutableの場合のみキャンバスを作成）
     */
    public void setBitmap(Bitmap bitmap) {
        // The bitmap given here becomes owned by this instance, and the next release or load
        // recycles it.
        release();

        this.bitmap = bitmap;
        // An immutable bitmap gets no canvas, so getCanvas stays null because release just cleared
        // it.
        if (this.bitmap.isMutable()) {
            this.canvas = new Canvas(this.bitmap);
        }
    }

    /**
     * インプットストリームから画像を設定します。
     * @param is - インプットストリーム
     * @return true = 読み込み成功
     */
    public boolean loadFromStream(InputStream is) {
        release();

        if (is != null) {
            Bitmap tempBitmap = null;
            try {
                //
                // ビットマップを読み込みます。
                //
                tempBitmap = BitmapFactory.decodeStream(is);
                // The decoded bitmap is copied as mutable so that a Canvas can be attached, and
                // the decoded original is then recycled. If decoding yields null, the copy call
                // throws, and the catch turns that into a false result.
                this.bitmap = tempBitmap.copy(tempBitmap.getConfig(), true);

                tempBitmap.recycle();

                this.canvas = new Canvas(bitmap);
            } catch (Exception ex) {
                this.bitmap = null;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * PNG画像としてファイルへ保存します。
     * @param filePath - 保存先のファイルパス
     * @return true = 保存成功
     */
    public boolean saveToPng(String filePath) {
        // Whatever exists at the path is removed through FileUtil.deleteRecursive before the
        // output stream is opened.
        FileUtil.deleteRecursive(filePath);

        FileOutputStream fos = null;
        boolean result = false;
        try {
            fos = new FileOutputStream(filePath);
            if (bitmap != null) {
                // PNG is lossless, so compress ignores the quality of 100.
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
        // True only when a bitmap was held and compress reported success; errors while closing are
        // ignored and don't change the result.
        return result;
    }

    /**
     * ファイルパスから画像を読込みます。
     * @param filePath - 読込先のファイルパス
     * @param decodeMode - デコードモード
     * @return true = ファイルを読み込めた
     */
    public boolean loadFromPath(String filePath, KKG.DecodeMode decodeMode) {
        release();

        byte[] bytes = FileUtil.readFile(filePath, null);
        if (bytes != null) {
            this.bitmap = KKG.decodeBytes(bytes, decodeMode);
            if (this.bitmap != null && decodeMode != KKG.DecodeMode.Immutable) {
                //
                // mutableビットマップ時のみキャンバスを作成します。
                //
                this.canvas = new Canvas(this.bitmap);
            }
            // True only means the file bytes were read; a decode that yields null still returns
            // true with no bitmap held, so callers check hasBitmap.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 空のビットマップを作成します。
     * @param size - ビットマップのサイズ
     * @param colorConfig - 色空間
     * @return true = 作成成功
     */
    public boolean createBlank(FloatSize size, Bitmap.Config colorConfig) {
        release();

        try {
            // Float sizes are truncated, so 724.9 x 1024.0 gives a 724 x 1024 bitmap. A zero or
            // negative dimension makes createBitmap throw, which returns false with nothing held.
            this.bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, colorConfig);
            this.canvas = new Canvas(this.bitmap);
            return true;
        } catch (Exception ex) {
            this.bitmap = null;
            return false;
        }
    }

    /**
     * SerialBufferから画像を読み込みます。
     * @param store - SerialBuffer
     * @param decodeMode - デコードモード
     * @return true = 読込成功
     */
    public boolean loadFromStore(SerialBuffer store, KKG.DecodeMode decodeMode) {
        //
        // データ部の存在チェックを行います。
        //
        release();

        // release has already run, so a null store still discards the previously held bitmap.
        if (store == null) return false;
        store.switchMode(SerialBuffer.Mode.Read);
        byte[] bytes = store.readRemaining();
        // A null or empty remainder returns false before any decoding is attempted.
        if (bytes == null || bytes.length <= 0) {
            return false;
        }

        //
        // ビットマップを読み込みます。
        //
        this.bitmap = KKG.decodeBytes(bytes, decodeMode);
        if (this.bitmap != null && decodeMode != KKG.DecodeMode.Immutable) {
            //
            // mutableビットマップ時のみキャンバスを作成します。
            //
            this.canvas = new Canvas(this.bitmap);
        }
        // Returns true even when decodeBytes yields null, so callers check hasBitmap for the
        // decode result.
        return true;
    }

    /**
     * バイトデータからビットマップを読み込みます。
     * @param bytes - バイトデータ
     * @return true = 読み込み成功
     */
    public boolean loadFromBytes(byte[] bytes) {
        release();

        if (bytes == null || bytes.length <= 0) {
            return false;
        }

        try {
            BitmapFactory.Options options= new BitmapFactory.Options();
            // inMutable makes the decoder return a mutable bitmap directly, so no extra copy is
            // needed before attaching the canvas.
            options.inMutable = true;
            this.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            this.canvas = new Canvas(this.bitmap);
        } catch (Exception ex) {
            this.bitmap = null;
            return false;
        }
        return true;
    }

    /**
     * JPEG画像としてバイトデータへ変換し、取得します。
     * @param reduction - JPEG品質（0-100）
     * @return JPEG画像データ
     */
    public byte[] toJpegBytes(int reduction) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = null;
            byte[] packet = null;
            try {
                baos = new ByteArrayOutputStream();
                // reduction is the JPEG quality, from 0 (smallest output) to 100 (best quality).
                bitmap.compress(Bitmap.CompressFormat.JPEG, reduction, baos);
                baos.flush();
                packet = baos.toByteArray();
            } catch (Exception ex) {
                return null;
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return packet;
        }
        return null;
    }

    /**
     * ビットマップ描画用キャンバスを取得します。
     * @return ビットマップ描画用キャンバス
     */
    public Canvas getCanvas() {
        return this.canvas;
    }

    /**
     * ビットマップを解放します。
     */
    public void release() {
        if (this.canvas != null) {
            // The canvas is detached before the bitmap is recycled, and both fields are nulled, so
            // calling release again does nothing.
            this.canvas.setBitmap(null);
            this.canvas = null;
        }
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    /**
     * 指定モードで画像を変換し、置き換えます。
     * @param mode - 変換モード
     */
    public void scale(int mode) {
        if (this.bitmap != null) {
            // KKG.flip has to run before release, because release recycles the source bitmap that
            // flip reads; the result then becomes the held bitmap through setBitmap.
            Bitmap copy = KKG.flip(this.bitmap, mode);
            release();
            setBitmap(copy);
        }
    }

    /**
     * 画像の幅を取得します。
     * @return 画像幅
     */
    public int getWidth() {
        // Width and height report 0 when no bitmap is held.
        if (this.bitmap != null) {
            return this.bitmap.getWidth();
        }
        return 0;
    }

    /**
     * 画像の高さを取得します。
     * @return 画像高さ
     */
    public int getHeight() {
        if (this.bitmap != null) {
            return this.bitmap.getHeight();
        }
        return 0;
    }

    /*** 基本情報 **********************/

    /**
     * ビットマップの有無を取得します。
     * @return true = ビットマップを保持している。
     */
    public boolean hasBitmap() {
        return this.bitmap != null;
    }

    /**
     * SerialBufferへ変換し、取得します。
     * @return SerialBuffer
     */
    public SerialBuffer toStore() {
        if (bitmap != null) {
            // The PNG bytes are what loadFromStore later decodes.
            byte[] bytes = toPngBytes();
            return new SerialBuffer(bytes);
        }
        return null;
    }

    /**
     * PNG画像としてバイトデータへ変換し、取得します。
     * @return PNG画像データ
     */
    public byte[] toPngBytes() {
        if (bitmap != null) {
            ByteArrayOutputStream baos = null;
            byte[] packet = null;
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                packet = baos.toByteArray();
            } catch (Exception ex) {
                return null;
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return packet;
        }
        return null;
    }

    /**
     * 指定サイズ以下になるように縮小させます。
     * @param reductionSize - 縮小サイズ
     */
    public void reduceUntil(int reductionSize) {
        byte[] compressedImage = BitmapCanvas.this.toPngBytes();
        // Returns at once when nothing is held or the first PNG encoding fails.
        if (compressedImage == null) return;
        Utils.logMessage("reductionSize", "********** size = " + compressedImage.length + "/" + reductionSize);

        // Each pass halves both dimensions with integer division and a floor of 1, until the PNG
        // size is no larger than reductionSize. For example, 1600x1130 becomes 800x565, then
        // 400x282.
        while (reductionSize < compressedImage.length) {
            int width = BitmapCanvas.this.bitmap.getWidth() / 2;
            int height = BitmapCanvas.this.bitmap.getHeight() / 2;
            if (width == 0) width = 1;
            if (height == 0) height = 1;
            // composite builds the smaller bitmap from the current one, so it must run before
            // release recycles that bitmap.
            Bitmap reduced = KKG.composite(BitmapCanvas.this.bitmap, new FloatSize(width, height));
            BitmapCanvas.this.release();
            BitmapCanvas.this.setBitmap(reduced);

            compressedImage = BitmapCanvas.this.toPngBytes();
            Utils.logMessage("reductionSize", "********** size = " + compressedImage.length + "/" + reductionSize);
        }
    }

}
