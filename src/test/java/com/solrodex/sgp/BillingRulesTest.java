/*
 * Tests the rules the coin shop and receipt recovery rest on. Receipts are files under files/gb
 * named by save time in ms, so the helpers sleep before each save. The test server's refusals
 * choose which status each receipt send gets. Shop error paths open SgpBillingActivity, advance
 * the clock and press OK on the error dialog, which must finish the shop with RESULT_OK.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.billing.SgpBillingUtility;
import com.solrodex.sgp.billing.SgpPfSender;
import com.solrodex.sgp.billing.SgpReceiptMaker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.BillingService;

/**
 * The rules the coin shop and receipt recovery rest on: price splitting, receipt files and their
 * send statuses, billing response texts, the shop's error paths and the purchase lock.
 */
public class BillingRulesTest extends SgpTestBase {

	/** Opens the shop, waits for its error dialog, presses OK; returns the message. */
	private String shopError(long clock) {
		// Taken before opening so waitForDialog can tell the shop's new dialog from an older one.
		AlertDialog before = latestDialog();
		SgpBillingActivity shop = openShop();
		// 0 for errors that show at once; 1000 for the billing connection check, which gives up
		// only after a second.
		idleFor(clock);
		AlertDialog dialog = waitForDialog(before);
		String message = dialogMessage();
		clickPositive(dialog);
		assertTrue(shop.isFinishing());
		// Error dialogs end the shop with RESULT_OK, not a cancel result.
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		return message;
	}

	private File[] receiptFiles() {
		File[] files = new File(app.getFilesDir(), "gb").listFiles();
		// listFiles returns null while the gb directory doesn't exist yet, which counts as no
		// receipts.
		return files == null ? new File[0] : files;
	}

	/** A receipt as the shop saves it (file names are the save time in ms, so one ms apart). */
	private int save(SgpPfSender sender, String orderId) throws InterruptedException {
		// Sleeping keeps each save's ms timestamp, and so its file name, apart from the last one.
		Thread.sleep(2);
		String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"coin100\",\"purchaseToken\":\"t\"}";
		// Returns saveReceiptData's result: 0 for a new order, 1 when that order already has a
		// file.
		return sender.saveReceiptData(SgpPfSender.makeData(app, null, json, "sig"), orderId);
	}

	/** Sends every stored receipt; returns {error, count} as the listener got them. */
	private Object[] send(SgpPfSender sender) {
		List<Object[]> results = new ArrayList<Object[]>();
		sender.sendReceiptData((error, count) -> results.add(new Object[] {error, count}));
		// The listener may be called later, so the test waits for its first call.
		waitFor(() -> !results.isEmpty());
		return results.get(0);
	}

	@Test
	public void makePriceSplitsUnitAndNumber() {
		// Spaces are trimmed and thousands separators dropped; the unit may lead or trail; text
		// with no digits becomes the unit with number 0; null gives null.
		assertArrayEquals(new String[] {"¥", "1200"}, SgpReceiptMaker.makePrice("¥1,200"));
		assertArrayEquals(new String[] {"$", "4.99"}, SgpReceiptMaker.makePrice(" $4.99 "));
		assertArrayEquals(new String[] {"円", "1200"}, SgpReceiptMaker.makePrice("1,200円"));
		assertArrayEquals(new String[] {"", "120"}, SgpReceiptMaker.makePrice("120"));
		assertArrayEquals(new String[] {"free", "0"}, SgpReceiptMaker.makePrice("free"));
		assertNull(SgpReceiptMaker.makePrice(null));
	}

	@Test
	public void pfSenderSavesOneFilePerOrder() throws Exception {
		storePlayer();
		SgpPfSender sender = new SgpPfSender(app);

		assertEquals(0, save(sender, "ORDER.1"));
		// Saving ORDER.1 again returns 1 and adds no file.
		assertEquals(1, save(sender, "ORDER.1"));
		assertEquals(0, save(sender, "ORDER.2"));

		assertEquals(2, receiptFiles().length);
		// getReceiptData lists one line per stored receipt.
		assertEquals(2, sender.getReceiptData().split("\n").length);
	}

	@Test
	public void pfSenderDeletesWhatTheServerTookAndKeepsTheRest() throws Exception {
		storePlayer();
		SgpPfSender sender = new SgpPfSender(app);
		save(sender, "ORDER.1");
		save(sender, "ORDER.2");
		// count is the number of receipts sent and error stays false; both files are deleted after
		// the 201s.
		assertArrayEquals(new Object[] {false, 2}, send(sender));            // 201, 201
		assertEquals(0, receiptFiles().length);

		save(sender, "ORDER.1");
		app.saveAuth("NOBODY", null, null);
		save(sender, "ORDER.3");
		assertArrayEquals(new Object[] {false, 2}, send(sender));            // 430, 404
		// The 430 deletes ORDER.1's file and the 404 keeps ORDER.3's, so getReceiptData returns
		// just that order id.
		assertEquals("ORDER.3", sender.getReceiptData());

		server.setRefusal("/api/put", 437);
		// A 437 also deletes the receipt without setting the error flag.
		assertArrayEquals(new Object[] {false, 1}, send(sender));            // 437
		assertNull(sender.getReceiptData());

		server.setRefusal("/api/put", 400);
		save(sender, "ORDER.4");
		// A 400 sets the error flag, yet the receipt is still deleted.
		assertArrayEquals(new Object[] {true, 1}, send(sender));             // 400
		assertNull(sender.getReceiptData());
		// Only the first two receipts, answered 201, reached the server's store.
		assertEquals(2, server.receipts().size());
	}

	@Test
	public void responseDescNamesBillingAndHelperCodes() {
		// Each text is the code, a colon and its name; 9 and -1 have no name and read Unknown,
		// while -1011 reads Unknown IAB Helper Error.
		assertEquals("0:OK", SgpBillingUtility.getResponseDesc(0));
		assertEquals("7:Item Already Owned", SgpBillingUtility.getResponseDesc(7));
		assertEquals("9:Unknown", SgpBillingUtility.getResponseDesc(9));
		assertEquals("-1:Unknown", SgpBillingUtility.getResponseDesc(-1));
		assertEquals("-1003:Purchase signature verification failed", SgpBillingUtility.getResponseDesc(-1003));
		assertEquals("-1010:Invalid consumption attempt", SgpBillingUtility.getResponseDesc(-1010));
		assertEquals("-1011:Unknown IAB Helper Error", SgpBillingUtility.getResponseDesc(-1011));
	}

	@Test
	public void shopErrorsShowTheirTextsAndLeave() throws Exception {
		storePlayer();
		bindBillingStandIn();
		BillingService.sell("coin100", "¥120", "100 coins", "100 coins");

		// a product withdrawn from sale after the list showed: the purchase error's text
		SgpBillingActivity shop = openShop();
		// The button is taken while the product is still on sale; the reset then withdraws it
		// before the press.
		View buyButton = shopItems(shop).getView(0, null, null).findViewById(R.id.sgpBillingBtn);
		BillingService.reset();
		buyButton.performClick();
		// Billing response 4 with its text, formatted as getResponseDesc does.
		assertEquals("4:Item unavailable", dialogMessage());
		clickPositive(latestDialog());
		assertTrue(shop.isFinishing());

		server.setProducts();
		// With the server listing no products, the shop shows the no-item text.
		assertEquals(app.getString(R.string.SGP_MSG_ERR_NO_ITEM), shopError(0));

		server.reset();
		storePlayer();
		server.setRefusal("/pf/get", 503);
		// A 503 from /pf/get adds CODE:SGPBA and the HTTP status to the general error text.
		assertEquals(app.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:SGPBA503", shopError(0));

		server.stop();
		try {
			// With the server stopped, the network text carries CODE:SGPBA01.
			assertEquals(app.getString(R.string.SGP_MSG_ERR_NETWORK) + "\nCODE:SGPBA01", shopError(0));
		} finally {
			// Restarted in finally so a failed assertion doesn't leave the server down.
			server.start();
		}

		// the billing service never connects: init's 1-second check gives up with -2
		shadowOf(app).declareActionUnbindable(BillingService.ACTION_BIND);
		// shopError advances 1000 ms so the connection check runs and shows its text.
		assertEquals(app.getString(R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE), shopError(1000));
	}

	@Test
	public void buyIsLockedUntilThePurchaseAnswers() {
		bindBillingStandIn();
		BillingService.sell("coin100", "¥120", "100 coins", "100 coins");
		storePlayer();
		SgpBillingActivity shop = openShop();
		View buyButton = shopItems(shop).getView(0, null, null).findViewById(R.id.sgpBillingBtn);

		buyButton.performClick();
		Intent purchaseScreen = shadowOf(app).getNextStartedActivity();
		// A second press while the purchase screen is pending starts nothing.
		buyButton.performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		BillingService.BuyActivity unpaid = Robolectric.buildActivity(BillingService.BuyActivity.class, purchaseScreen).setup().get();
		// Handing the purchase screen's result back to the shop releases the lock, even for an
		// unpaid purchase.
		shadowOf(shop).callOnActivityResult(shadowOf(shop).getLastIntentSenderRequest().requestCode,
				shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
		buyButton.performClick();
		// After the result the button starts a purchase screen again.
		assertNotNull(shadowOf(app).getNextStartedActivity());
	}
}
