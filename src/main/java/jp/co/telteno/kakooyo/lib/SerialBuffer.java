/*
 * Binary serializer backed by in-memory streams. In Write mode values are appended to a
 * ByteArrayOutputStream; switchMode(Read) snapshots those bytes into a ByteArrayInputStream that
 * is read front to back. Integers and floats are stored little-endian. Variable-size items
 * (strings, nested buffers, canvases and bitmaps) are framed as a 4-byte length followed by that
 * many bytes, with length 0 marking an absent value. Nothing in the data tags a value's type, so
 * reads must follow the same order and types as the writes. Errors are swallowed: writes without a
 * writer are dropped, and reads without a reader return defaults.
 */
package jp.co.telteno.kakooyo.lib;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.HsvColor;
import jp.co.telteno.kakooyo.model.RgbColor;

public class SerialBuffer {

    /**
     * Collects output in Write mode; set to null when switchMode(Read) succeeds and rebuilt by
     * switchMode(Write).
     */
    private ByteArrayOutputStream writer;
    /**
     * Snapshot of the written bytes that the read methods consume; rewind and switchMode(Write)
     * reset it to its start.
     */
    private ByteArrayInputStream reader;
    /**
     * Current mode as set by switchMode, readFromStream and loadFromFile.
     */
    public Mode mode;
    public enum Mode {
        Read,
        Write
    }

    public SerialBuffer() {
        this.switchMode(Mode.Write);
    }

    public SerialBuffer(byte[] bytes) {
        // Copies the bytes and flips to Read so the content can be parsed at once. With an empty
        // or null array no snapshot is made, and switchMode(Read) has already cleared the writer,
        // so the buffer neither reads nor writes until switchMode(Write) is called.
        this.switchMode(Mode.Write);
        this.writeBytes(bytes);
        this.switchMode(Mode.Read);
    }

    // Write

    public void writeByteRange(byte[] bytes, int offset, int length) {
        // Without a writer the bytes are dropped; an out-of-range offset or length throws inside
        // the stream and is ignored.
        if (null != this.writer) {
            try {
                this.writer.write(bytes, offset, length);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeBytes(byte[] bytes) {
        if (null != this.writer) {
            try {
                this.writer.write(bytes);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeBoolean(boolean boolValue) {
        // A boolean takes one byte, which readBoolean converts back.
        this.writeByte(Utils.boolToInt(boolValue));
    }

    public void writeBuffer(SerialBuffer buffer) {
        if (null != buffer) {
            // As a side effect the source buffer is put into Read mode, or rewound if it was
            // already reading, so all of its bytes are copied, including any it had already read.
            // They are written as one length-prefixed block that readBuffer turns back into a new
            // SerialBuffer; a null or empty source writes length 0.
            if (Mode.Write == buffer.mode) {
                buffer.switchMode(Mode.Read);
            } else {
                buffer.rewind();
            }
            byte[] bytes = buffer.readRemaining();
            if (null != bytes && bytes.length > 0) {
                this.writeInt(bytes.length);
                this.writeBytes(bytes);
                return;
            }
        }
        this.writeInt(0);
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality argument has no effect. If
     * compression fails, length 0 is written and readCanvas returns null.
     */
    public void writeCanvas(BitmapCanvas layer) {
        // With no writer nothing is written, not even a zero length; a null layer, by contrast,
        // writes length 0.
        if (null != this.writer) {
            if (null != layer) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] bytes = null;
                if (layer.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    bytes = os.toByteArray();
                }
                if (null != bytes && bytes.length > 0) {
                    this.writeInt(bytes.length);
                    this.writeBytes(bytes);
                    return;
                }
            }
            this.writeInt(0);
        }
    }

    public void writeHsv(HsvColor header) {
        // Six bytes in all: the hue as a 4-byte int, then saturation and value as single bytes
        // that keep only their low 8 bits.
        this.writeInt(header.hue);
        this.writeByte(header.saturation);
        this.writeByte(header.value);
    }

    public void writePointF(FloatPoint point) {
        // Eight bytes, x then y, each as a little-endian float.
        this.writeFloat(point.x);
        this.writeFloat(point.y);
    }

    public void writeArgb(ArgbColor color) {
        if (null != this.writer) {
            try {
                byte[] buf = new byte[4];
                // Stored in R, G, B, A order, one byte each keeping the low 8 bits; readArgb reads
                // the same order.
                buf[0] = (byte) (color.red);
                buf[1] = (byte) (color.green);
                buf[2] = (byte) (color.blue);
                buf[3] = (byte) (color.alpha);
                this.writer.write(buf);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeRgb(RgbColor color) {
        if (null != this.writer) {
            try {
                byte[] buf = new byte[3];
                // Three bytes in R, G, B order, matched by readRgb.
                buf[0] = (byte) (color.red);
                buf[1] = (byte) (color.green);
                buf[2] = (byte) (color.blue);
                this.writer.write(buf);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeRectF(FloatRect rect) {
        // Sixteen bytes in the order left, top, width, height, which readRectF relies on.
        this.writeFloat(rect.left);
        this.writeFloat(rect.top);
        this.writeFloat(rect.width);
        this.writeFloat(rect.height);
    }

    public void writeSizeF(FloatSize size) {
        this.writeFloat(size.width);
        this.writeFloat(size.height);
    }

    public void writeDate(Date date) {
        // The date is written as text in this pattern, and readDate parses with the same literal,
        // so the two strings must change together.
        String str = Utils.formatDate(date, "EEE, dd MMM yyyy HH:mm:ss Z");
        this.writeString(str);
    }

    public void writeString(String str) {
        if (null != this.writer) {
            if (null != str) {
                // getBytes uses the platform default charset, and the prefix counts bytes, not
                // characters. A null string and an empty string both write length 0, and
                // readString returns null for either.
                byte[] bytes = str.getBytes();
                this.writeInt(bytes.length);
                try {
                    this.writer.write(bytes);
                } catch (Exception ignored) {
                }
            } else {
                this.writeInt(0);
            }
        }
    }

    /**
     * Uses the same framing as writeCanvas: a 4-byte length and then PNG bytes, or length 0 when
     * there is no bitmap or encoding fails.
     */
    public void writeBitmap(Bitmap bitmap) {
        if (null != this.writer) {
            byte[] bytes = null;
            if (null != bitmap) {
                ByteArrayOutputStream os = null;
                try {
                    os = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                    bytes = os.toByteArray();
                } catch (Exception ignored) {
                } finally {
                    if (null != os) {
                        try {
                            os.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            if (null != bytes && bytes.length > 0) {
                this.writeInt(bytes.length);
                this.writeBytes(bytes);
            } else {
                this.writeInt(0);
            }
        }
    }

    public void writeShort(int wordValue) {
        if (null != this.writer) {
            try {
                byte[] buf = new byte[2];
                // Low 16 bits, low byte first: 0x1234 is written as 34 12.
                buf[0] = (byte) (wordValue & 0xff);
                buf[1] = (byte) ((wordValue >> 8) & 0xff);
                this.writer.write(buf);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeInt(int value) {
        if (null != this.writer) {
            try {
                byte[] buf = new byte[4];
                // Little-endian: 0x12345678 is written as 78 56 34 12.
                buf[0] = (byte) (value & 0xff);
                buf[1] = (byte) ((value >> 8) & 0xff);
                buf[2] = (byte) ((value >> 16) & 0xff);
                buf[3] = (byte) ((value >> 24) & 0xff);
                this.writer.write(buf);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeFloat(float value) {
        if (null != this.writer) {
            try {
                // ByteBuffer is big-endian by default, so the bytes are written in reverse to
                // match writeInt's order. For example, 1.0f is 3F 80 00 00 big-endian and is
                // stored as 00 00 80 3F.
                byte[] buf = ByteBuffer.allocate(4).putFloat(value).array();
                this.writer.write(buf[3]);
                this.writer.write(buf[2]);
                this.writer.write(buf[1]);
                this.writer.write(buf[0]);
            } catch (Exception ignored) {
            }
        }
    }

    public void writeByte(int byteValue) {
        if (null != this.writer) {
            try {
                // ByteArrayOutputStream keeps only the low 8 bits, so 300 is stored as 44.
                this.writer.write(byteValue);
            } catch (Exception ignored) {
            }
        }
    }

    // Read

    public byte[] readBytes(int length) {
        byte[] result = null;
        // Returns null for a length of 0 or less. Otherwise the array always has the requested
        // length, and if fewer bytes remain its tail stays zero, which is why the framed readers
        // compare the length with available() first.
        if (null != this.reader && length > 0) {
            try {
                byte[] buf = new byte[length];
                this.reader.read(buf);
                result = buf;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public byte[] readRemaining() {
        byte[] result = null;
        if (null != this.reader) {
            // Takes everything from the current position to the end; null when nothing is left.
            int length = this.reader.available();
            if (length > 0) {
                try {
                    byte[] buf = new byte[length];
                    this.reader.read(buf);
                    result = buf;
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    public boolean readBoolean() {
        // Consumes one byte.
        return Utils.intToBoolean(this.readByte());
    }

    public SerialBuffer readBuffer() {
        if (null != this.reader) {
            int remaining = this.reader.available();
            // The 4-byte prefix is consumed whenever it is present. This holds even when the
            // length is then rejected as zero, negative or larger than the bytes that follow, so a
            // failed read still advances the position.
            if (4 <= remaining) {
                int length = this.readInt();
                remaining -= 4;
                if (length > 0 && length <= remaining) {
                    byte[] bytes = this.readBytes(length);
                    if (null != bytes && bytes.length > 0) {
                        // The nested content comes back as its own buffer, already in Read mode.
                        return new SerialBuffer(bytes);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the framing written by writeCanvas. Length 0 or an oversized length gives null.
     */
    public BitmapCanvas readCanvas() {
        if (null != this.reader) {
            int remaining = this.reader.available();
            if (4 <= remaining) {
                int length = this.readInt();
                remaining -= 4;
                if (length > 0 && length <= remaining) {
                    byte[] bytes = this.readBytes(length);
                    // The bytes go to a new BitmapCanvas through loadFromBytes. As in readBuffer,
                    // a rejected length still consumes the prefix.
                    if (null != bytes && bytes.length > 0) {
                        BitmapCanvas codec = new BitmapCanvas();
                        codec.loadFromBytes(bytes);
                        return codec;
                    }
                }
            }
        }
        return null;
    }

    public HsvColor readHsv() {
        HsvColor header = new HsvColor();
        // Mirrors writeHsv: a 4-byte hue, then saturation and value as unsigned bytes from 0 to
        // 255.
        header.hue = this.readInt();
        header.saturation = this.readByte();
        header.value = this.readByte();
        return header;
    }

    public FloatPoint readPointF() {
        FloatPoint point = new FloatPoint();
        // Mirror of writePointF, x then y.
        point.x = this.readFloat();
        point.y = this.readFloat();
        return point;
    }

    public ArgbColor readArgb() {
        ArgbColor color = new ArgbColor();
        if (null != this.reader) {
            try {
                byte[] buf = new byte[4];
                // A short read leaves the missing channels at 0, since a new byte array starts
                // zeroed; each channel is masked to the range 0 to 255.
                this.reader.read(buf);
                color.red = buf[0] & 0xff;
                color.green = buf[1] & 0xff;
                color.blue = buf[2] & 0xff;
                color.alpha = buf[3] & 0xff;
            } catch (Exception ignored) {
                color.set(0,0,0,0);
            }
        }
        return color;
    }

    public RgbColor readRgb() {
        RgbColor color = new RgbColor();
        if (null != this.reader) {
            try {
                byte[] buf = new byte[3];
                // Same rules as readArgb, for three bytes.
                this.reader.read(buf);
                color.red = buf[0] & 0xff;
                color.green = buf[1] & 0xff;
                color.blue = buf[2] & 0xff;
            } catch (Exception ignored) {
                color.set(0, 0, 0);
            }
        }
        return color;
    }

    public FloatRect readRectF() {
        FloatRect rect = new FloatRect();
        // Mirror of writeRectF: left, top, width, height.
        rect.left = this.readFloat();
        rect.top = this.readFloat();
        rect.width = this.readFloat();
        rect.height = this.readFloat();
        return rect;
    }

    public FloatSize readSizeF() {
        FloatSize size = new FloatSize();
        size.width = this.readFloat();
        size.height = this.readFloat();
        return size;
    }

    public Date readDate() {
        Date date = null;
        String str = this.readString();
        if (null != str) {
            // Null when no string is stored; otherwise the text is parsed with the same pattern
            // writeDate used.
            date = Utils.parseDate(str, "EEE, dd MMM yyyy HH:mm:ss Z");
        }
        return date;
    }

    public String readString() {
        String result = null;
        if (null != this.reader) {
            int remaining = this.reader.available();
            // Needs the 4-byte prefix and a positive length no larger than what follows, otherwise
            // it returns null. new String uses the default charset, matching writeString.
            if (4 <= remaining) {
                int length = this.readInt();
                remaining -= 4;
                if (length > 0 && length <= remaining) {
                    byte[] buf = this.readBytes(length);
                    if (null != buf && buf.length > 0) {
                        try {
                            result = new String(buf);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return result;
    }

    public Bitmap readBitmap(KKG.DecodeMode decodeMode) {
        Bitmap bitmap = null;
        if (null != this.reader) {
            // Like readString, the length is compared with the remaining bytes before reading.
            int remaining = this.reader.available() - 4;
            int length = this.readInt();
            // With fewer than four bytes left, remaining is negative, so every length fails this
            // check; the prefix read is still consumed.
            if (length > 0 && length <= remaining) {
                byte[] bytes = this.readBytes(length);
                if (null != bytes && bytes.length > 0) {
                    bitmap = KKG.decodeBytes(bytes, decodeMode);
                }
            }
        }
        return bitmap;
    }

    public float readFloat() {
        float result = 0;
        if (null != this.reader) {
            try {
                byte[] buf = new byte[4];
                this.reader.read(buf);
                // Reverses the stored little-endian bytes back into ByteBuffer's big-endian order,
                // undoing writeFloat.
                result = ByteBuffer.wrap(new byte[]{buf[3], buf[2], buf[1], buf[0]}).getFloat();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public int readInt() {
        int result = 0;
        if (null != this.reader) {
            try {
                byte[] buf = new byte[4];
                this.reader.read(buf);
                // Each byte is masked before shifting; without the mask a byte such as 0xFF would
                // sign-extend to -1 and set every higher bit. At the end of the data buf stays
                // zero, so the result is 0.
                result = (buf[0] & 0xff) | ((buf[1] & 0xff) << 8) | ((buf[2] & 0xff) << 16) | ((buf[3] & 0xff) << 24);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public int readByte() {
        int result = 0;
        if (null != this.reader) {
            try {
                byte[] buf = new byte[1];
                this.reader.read(buf);
                // Unsigned, from 0 to 255; 0 once the data is exhausted.
                result = buf[0] & 0xff;
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    // Common

    public int size() {
        int length = 0;
        if (null != this.writer) {
            // Bytes written so far; 0 when there is no writer.
            length = this.writer.size();
        }
        return length;
    }

    public int remaining() {
        int remaining = 0;
        if (null != this.reader) {
            // Unread bytes in the snapshot; 0 when there is no reader.
            remaining = this.reader.available();
        }
        return remaining;
    }

    public void rewind() {
        if (Mode.Read == this.mode && null != this.reader) {
            // reset returns to the mark, which is the start of the array because no mark is set,
            // so reading starts over. The call is ignored outside Read mode.
            this.reader.reset();
        }
    }

    public boolean readFromStream(FileInputStream stream, boolean containSize) {
        boolean result = false;
        // Any current content is discarded and the buffer restarts in Write mode, so on success
        // the caller must call switchMode(Read) before reading. The stream is not closed here.
        this.reader = null;
        this.writer = new ByteArrayOutputStream();
        this.mode = Mode.Write;
        try {
            int length = stream.available();
            int size = -1;
            // With containSize, the first 4 bytes are a little-endian length, accepted only if it
            // is not negative and fits in the bytes after it. With 108 bytes available, a prefix
            // of 100 copies 100 bytes and leaves 4 unread. A prefix of 200 leaves size at -1 and
            // returns false, as does having fewer than 4 bytes. Without a prefix, everything
            // available() reports is copied.
            if (containSize) {
                if (4 <= length) {
                    byte[] buf = new byte[4];
                    stream.read(buf);
                    int fileSize = 0;
                    fileSize |= ((int)buf[0] & 0x000000FF) << (8 * 0);
                    fileSize |= ((int)buf[1] & 0x000000FF) << (8 * 1);
                    fileSize |= ((int)buf[2] & 0x000000FF) << (8 * 2);
                    fileSize |= ((int)buf[3] & 0x000000FF) << (8 * 3);
                    int available = length - 4;
                    if (fileSize >= 0 && available >= fileSize) {
                        size = fileSize;
                    }
                }
            } else {
                size = length;
            }
            byte[] buffer = new byte[16 * 1024];
            while (size > 0) {
                int read = stream.read(buffer, 0, size > buffer.length ? buffer.length : size);
                if (read <= 0) {
                    break;
                }
                this.writer.write(buffer, 0, read);
                size -= read;
            }
            // True only when exactly size bytes were copied, since an early end of data leaves
            // size above 0. A prefix of 0 gives true with an empty buffer.
            result = (0 == size);
        } catch (Exception ignored) {
        }
        return result;
    }

    public boolean switchMode(Mode mode) {
        if (Mode.Read == mode) {
            // To Read: the written bytes become the read snapshot and the writer is dropped.
            // Switching an empty buffer returns false and still leaves the writer null, so later
            // writes are lost until switchMode(Write) creates a new one.
            if (null != this.writer) {
                byte[] data = null;
                try {
                    data = this.writer.toByteArray();
                    this.writer = null;
                } catch (Exception ignored) {
                }
                if (null != data && data.length > 0) {
                    try {
                        this.reader = new ByteArrayInputStream(data);
                        this.mode = mode;
                        return true;
                    } catch (Exception ignored) {
                        this.reader = null;
                    }
                }
            }
        } else {
            // To Write: the reader is reset to its start, and all of its bytes, read or not, seed
            // the new writer, so later writes append after the earlier content.
            byte[] bytes = null;
            if (null != this.reader) {
                try {
                    this.reader.reset();
                    bytes = new byte[this.reader.available()];
                    this.reader.read(bytes);
                } catch (Exception ignored) {
                }
            }
            try {
                this.writer = new ByteArrayOutputStream();
                if (null != bytes && bytes.length > 0) {
                    this.writer.write(bytes);
                }
                this.mode = mode;
                return true;
            } catch (Exception ignored) {
                this.writer = null;
            }
        }
        return false;
    }

    public boolean loadFromFile(String filePath, boolean containSize) {
        boolean result = false;
        File file = new File(filePath);
        // A missing file returns false before anything changes, so the current content is kept.
        // Otherwise the content is replaced under the same prefix rules as readFromStream, with
        // the file opened and closed by this method.
        if (null != file && file.exists()) {
            this.reader = null;
            this.writer = new ByteArrayOutputStream();
            this.mode = Mode.Write;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int length = fis.available();
                int size = -1;
                if (containSize) {
                    if (4 <= length) {
                        byte[] buf = new byte[4];
                        fis.read(buf);
                        int fileSize = 0;
                        fileSize |= ((int)buf[0] & 0x000000FF) << (8 * 0);
                        fileSize |= ((int)buf[1] & 0x000000FF) << (8 * 1);
                        fileSize |= ((int)buf[2] & 0x000000FF) << (8 * 2);
                        fileSize |= ((int)buf[3] & 0x000000FF) << (8 * 3);
                        int available = length - 4;
                        if (fileSize >= 0 && available >= fileSize) {
                            size = fileSize;
                        }
                    }
                } else {
                    size = length;
                }
                byte[] buffer = new byte[16 * 1024];
                while (size > 0) {
                    int read = fis.read(buffer, 0, size > buffer.length ? buffer.length : size);
                    if (read <= 0) {
                        break;
                    }
                    this.writer.write(buffer, 0, read);
                    size -= read;
                }
                fis.close();
                result = (0 == size);
            } catch (Exception ignored) {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (Exception ignored2) {
                    }
                }
            }
        }
        return result;
    }

    public boolean saveToFile(String filePath, boolean append) {
        // A buffer in Read mode is switched back first so the writer holds every byte; the buffer
        // stays in Write mode afterwards.
        if (Mode.Read == this.mode) {
            this.switchMode(Mode.Write);
        }
        boolean result = false;
        FileOutputStream fos = null;
        try {
            this.writer.flush();

            File file = new File(filePath);
            // Without append, an existing file is deleted, so the file ends up holding exactly
            // this buffer's bytes. No length prefix is added here, while loadFromFile with
            // containSize true expects one at the start.
            if (!append) {
                if (true == file.exists()) {
                    file.delete();
                }
            }
            fos = new FileOutputStream(file, append);
            this.writer.writeTo(fos);
            fos.flush();
            result = true;
        } catch (Exception ignored) {
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }
}
