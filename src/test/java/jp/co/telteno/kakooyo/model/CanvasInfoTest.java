/*
 * Checks that CanvasInfo reads a canvas from the server's JSON and that saveToFile and
 * loadFromFile carry its fields through a file in a per-test temporary folder.
 */
package jp.co.telteno.kakooyo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A canvas's info as the server sends it and as a local canvas keeps it beside its sheets. */
@RunWith(RobolectricTestRunner.class)
public class CanvasInfoTest {
	/**
	 * Each test gets its own folder, which is deleted after the test, so the saved info.json never
	 * outlives the run.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void serverJsonAndLocalFileRoundTrip() {
		JsonStore json = new JsonStore("{\"id\":\"42\",\"title\":\"Sea\",\"type_id\":2,\"time_limit\":0,"
				+ "\"created_at\":\"Tue, 14 Nov 2023 22:13:20 +0000\","
				+ "\"players\":{\"count\":2,\"p1\":[1,\"ann\",\"a.png\",\"u1\"],\"p2\":[2,\"bob\",\"b.png\",\"u2\"]},"
				+ "\"tags\":{\"count\":1,\"tag1\":[\"7\",\"blue\"]}}");
		CanvasInfo info = new CanvasInfo();
		info.fromJson(json);
		// type_id 2 gives the Landscape canvas width.
		assertEquals(CanvasInfo.CanvasType.Landscape.canvasSize.width, info.canvasSize.width, 0f);
		// A time_limit of 0 is read as 120.
		assertEquals(120, info.timeLimit);
		assertEquals(1700000000000L, info.createdAt.getTime());
		// findPlayer matches the fourth element of a player array, so "u2" finds "bob".
		assertEquals("bob", info.findPlayer("u2").name);
		assertEquals("blue", info.tags.get(0).first);

		String path = new File(dir.getRoot(), "info.json").getPath();
		assertTrue(info.saveToFile(path));
		CanvasInfo back = new CanvasInfo();
		assertTrue(back.loadFromFile(path));
		assertEquals("Sea", back.title);
		assertEquals(2, back.typeId);
		assertEquals(2, back.players.size());
		assertEquals("7", back.tags.get(0).second);
		// A path with no file makes loadFromFile return false instead of throwing.
		assertFalse(back.loadFromFile(new File(dir.getRoot(), "none.json").getPath()));
	}
}
