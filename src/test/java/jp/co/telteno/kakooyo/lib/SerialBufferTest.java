/*
 * Writes values into a SerialBuffer, saves it to a file in a temporary folder, reloads it and
 * reads the values back. It also nests one buffer inside another. Reads follow the exact write
 * order and come after switchMode to Read.
 */
package jp.co.telteno.kakooyo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telteno.kakooyo.model.FloatRect;

/** The buffer that canvases, layers and the socket protocol are saved and sent through. */
@RunWith(RobolectricTestRunner.class)
public class SerialBufferTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void valuesSurviveAFileRoundTrip() {
		SerialBuffer out = new SerialBuffer();
		out.writeInt(-123456);
		out.writeString("layer 1");
		out.writeFloat(2.5f);
		out.writeBoolean(true);
		out.writeDate(new Date(1700000000000L));
		FloatRect area = new FloatRect();
		area.set(1, 2, 30, 40);
		out.writeRectF(area);
		String path = new File(dir.getRoot(), "sheet.bin").getPath();
		assertTrue(out.saveToFile(path, false));

		SerialBuffer in = new SerialBuffer();
		assertTrue(in.loadFromFile(path, false));
		assertTrue(in.switchMode(SerialBuffer.Mode.Read));
		assertEquals(-123456, in.readInt());
		assertEquals("layer 1", in.readString());
		assertEquals(2.5f, in.readFloat(), 0f);
		assertTrue(in.readBoolean());
		assertEquals(1700000000000L, in.readDate().getTime());
		FloatRect rect = in.readRectF();
		assertEquals(30f, rect.width, 0f);
		// Nothing is left over, so each value took exactly the bytes its read consumed.
		assertEquals(0, in.remaining());
	}

	@Test
	public void nestedBufferAndSizeHeader() {
		SerialBuffer inner = new SerialBuffer();
		inner.writeInt(7);
		SerialBuffer outer = new SerialBuffer();
		outer.writeBuffer(inner);
		outer.writeBuffer(new SerialBuffer());
		outer.switchMode(SerialBuffer.Mode.Read);
		// readBuffer returns a buffer that can be read at once, without its own switchMode.
		SerialBuffer back = outer.readBuffer();
		assertEquals(7, back.readInt());
		// The empty inner buffer, written second, comes back as null.
		assertNull(outer.readBuffer());

		// A file that claims more bytes than it holds is refused.
		String path = new File(dir.getRoot(), "short.bin").getPath();
		SerialBuffer bad = new SerialBuffer();
		bad.writeInt(100);
		bad.writeInt(1);
		assertTrue(bad.saveToFile(path, false));
		// Loading with true reads the leading 100 as a length that the four remaining bytes cannot
		// meet, so the load fails.
		assertFalse(new SerialBuffer().loadFromFile(path, true));
	}
}
