/*
 * Checks how SgpUtility keeps one account in two storage areas, the app's own and a common one.
 * Each area holds a terminal id on its first line, then rows of the form
 * package=authCode\tgoogleId\tfacebookId. Each test is one sequence: data is written straight in
 * with saveData, an SgpUtility call aligns the areas, and the text left in each area is compared.
 * Every step therefore rests on what the step before left. The play tests run SgpPlay against the
 * test server and record its callbacks in order.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solrodex.sgp.activity.SgpWebviewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules start-up rests on: SgpUtility's terminal id and auth rows in the app and the
 * common storage area, and SgpPlay's create/get choice and JSON error paths.
 */
public class SgpUtilityAccountTest extends SgpTestBase {

	/**
	 * Fails unless saveData answers 0; true picks the common area, false the app area.
	 */
	private void write(boolean common, String data) throws Exception {
		assertEquals(0, SgpUtility.saveData(app, null, common, data));
	}

	private String read(boolean common) throws Exception {
		return SgpUtility.loadData(app, null, common);
	}

	/**
	 * For example row("AUTH1\tg1\t") is the package name, '=', auth code AUTH1, Google id g1, an
	 * empty Facebook id and a newline.
	 */
	private String row(String info) {
		return app.getPackageName() + "=" + info + "\n";
	}

	@Test
	public void termIdIsAlignedWithTheCommonAreaWinningAndRowsKept() throws Exception {
		// only in the app area: copied to the common area
		write(false, "APP1\nrowA\n");
		// With the common area empty, only the id line is copied there; rowA stays in the app area
		// alone.
		assertEquals("APP1", SgpUtility.getTermId(app));
		assertEquals("APP1\n", read(true));

		// both, differing: the common one wins, the app area's other rows stay
		write(true, "CMN1\nrowC\n");
		assertEquals("CMN1", SgpUtility.getTermId(app));
		assertEquals("CMN1\nrowA\n", read(false));

		// a first line that is no id is rewritten from the other area
		write(false, "bad id!\nrowA\n");
		// "bad id!" is refused as an id, so the common area's CMN1 is written back over it.
		assertEquals("CMN1", SgpUtility.getTermId(app));
		assertEquals("CMN1\nrowA\n", read(false));

		// setTermId replaces the first lines only, and refuses what is no id
		SgpUtility.setTermId(app, "NEW2");
		assertEquals("NEW2\nrowA\n", read(false));
		assertEquals("NEW2\nrowC\n", read(true));
		try {
			SgpUtility.setTermId(app, "a-b");
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("NEW2\nrowA\n", read(false));
		}
	}

	@Test
	public void authRowIsKeptInBothAreasWithTheCommonRowWinning() throws Exception {
		try {
			SgpUtility.saveAuthInfo(app, "AUTH1", "g1", null);
			fail("no term id yet");
		} catch (Exception expected) {
			// The throw comes before anything is written to the app area.
			assertNull(read(false));
		}
		assertNull(SgpUtility.loadTermInfo(app));
		// a bad first line and no row: the first lines are aligned, no row is made up
		write(true, "x y\n");
		assertNull(SgpUtility.loadTermInfo(app));
		assertNull(SgpUtility.loadTermInfo(app));

		SgpUtility.setTermId(app, "TERM1");
		SgpUtility.saveAuthInfo(app, "AUTH1", "g1", null);
		// A null Facebook id is stored as an empty last field.
		assertEquals("TERM1\n" + row("AUTH1\tg1\t"), read(false));
		assertEquals("TERM1\n" + row("AUTH1\tg1\t"), read(true));

		// saved again: the row is replaced where it is, other rows stay
		write(false, "TERM1\nother=1\n" + row("AUTH1\tg1\t"));
		SgpUtility.saveAuthInfo(app, "AUTH2", null, "f2");
		// A null Google id becomes an empty middle field, and the row keeps its place after
		// other=1.
		assertEquals("TERM1\nother=1\n" + row("AUTH2\t\tf2"), read(false));
		assertArrayEquals(new String[] { "AUTH2", "", "f2" }, SgpUtility.loadTermInfo(app));

		// rows differ: the common row is copied over the app row
		write(false, "TERM1\nother=1\n" + row("OLD\t\t"));
		assertEquals("AUTH2", SgpUtility.loadTermInfo(app)[0]);
		assertEquals("TERM1\nother=1\n" + row("AUTH2\t\tf2"), read(false));

		// a bad first line in the common area takes the app's id; a missing row is added
		write(true, "x y\n");
		assertEquals("AUTH2", SgpUtility.loadTermInfo(app)[0]);
		assertEquals("TERM1\n" + row("AUTH2\t\tf2"), read(true));
	}

	/** Records what SgpPlay reports. */
	private static class Result implements SgpPlay.PlayCallback {
		/**
		 * Success adds the auth code and failure adds "error " and the code, in the order SgpPlay
		 * reports them.
		 */
		final List<String> calls = new ArrayList<String>();

		public void onSuccess(String termId, String authCode, String googleId, String facebookId) {
			calls.add(authCode);
		}

		public void onError(int error) {
			calls.add("error " + error);
		}
	}

	private SgpPlay play() {
		SgpWebviewActivity activity = Robolectric.buildActivity(SgpWebviewActivity.class).setup().get();
		return new SgpPlay(activity);
	}

	@Test
	public void playCreatesOnlyWithoutAuthCodeOutsideContinue() {
		SgpPlay play = play();
		Result result = new Result();

		// An empty auth code counts as none, so create/ is called.
		play.startPlay(result, "TERM9", "", null, null);
		waitFor(() -> result.calls.size() == 1);
		assertEquals(1, server.requests("/api/create/").size());
		String created = result.calls.get(0);

		// continue without an auth code asks get/ by the linked id
		server.player(created).googleId = "g9";
		play.startPlayContinue(result, "TERM9", null, "g9", null, true);
		waitFor(() -> result.calls.size() == 2);
		assertEquals(created, result.calls.get(1));
		assertEquals(1, server.requests("/api/create/").size());
		assertEquals("g9", server.requests("/api/get/").get(0).param("googleId"));
	}

	@Test
	public void playAnswersThatAreNoPlayerAreJsonErrors() throws Exception {
		SgpPlay play = play();
		Result result = new Result();
		play.startPlay(result, "TERM9", "AUTH9", null, null);
		waitFor(() -> result.calls.size() == 1);
		assertEquals("error 404", result.calls.get(0));

		String[] answers = {
				"{status:200}",
				"{status:200, entry:{termId:'T9', authCode:' '}}",
				"{status:201, entry:{termId:'T9', authCode:'A9', status:'x'}}",
				"{status:'200'}" };
		for (String answer : answers) {
			// org.json accepts these unquoted keys and single quotes; the four answers map in
			// order onto the last four errors asserted below.
			play.resultListener.onPostFinished(new JSONObject(answer));
		}
		assertEquals("[error 404, error 424, error 424, error 900, error 900]", result.calls.toString());
		assertNull(app.getTermId());
	}
}
