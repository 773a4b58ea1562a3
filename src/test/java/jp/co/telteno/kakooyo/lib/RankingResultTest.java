/*
 * Feeds RankingResult.parseResponse one success body and three failures, reusing one instance, and
 * checks the parsed fields and the ResultCode each status maps to.
 */
package jp.co.telteno.kakooyo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.telteno.kakooyo.model.ApiResult.ResultCode;

/** The ranking page's reply from the server. */
@RunWith(RobolectricTestRunner.class)
public class RankingResultTest {
	@Test
	public void parsesRankingAndItsFailures() {
		RankingResult ranking = new RankingResult();
		String body = "{\"response_status\":\"Success\",\"result_data\":{\"total\":2,"
				+ "\"next_ranking_date\":\"null\",\"prev_ranking_date\":\"2023-11-13\","
				+ "\"aggregate_start_date\":\"Tue, 14 Nov 2023 22:13:20 +0000\","
				+ "\"aggregate_end_date\":\"Wed, 15 Nov 2023 22:13:20 +0000\","
				+ "\"canvases\":[{\"id\":\"5\",\"type_id\":0},{\"id\":\"9\",\"type_id\":4}]}}";
		assertEquals(ResultCode.Success, ranking.parseResponse(body.getBytes()));
		assertEquals(2, ranking.total);
		// The literal string "null" becomes a real null.
		assertNull(ranking.nextRankingDate);
		assertEquals("2023-11-13", ranking.prevRankingDate);
		// The date text parses to 1700000000000 epoch milliseconds, with its +0000 offset applied.
		assertEquals(1700000000000L, ranking.aggregateStartDate.getTime());
		// getItem counts from 0 in list order, and getItemByName matches the canvas id.
		assertEquals("9", ranking.getItem(1).id);
		assertEquals("5", ranking.getItemByName("5").id);

		assertEquals(ResultCode.AppVersion,
				ranking.parseResponse("{\"response_status\":\"InvalidClientVersion\"}".getBytes()));
		assertEquals(ResultCode.Response, ranking.parseResponse("{\"response_status\":\"Error\"}".getBytes()));
		// A null body maps to Disconnect instead of throwing.
		assertEquals(ResultCode.Disconnect, ranking.parseResponse(null));
	}
}
