/*
 * Runs the coin shop and receipt recovery end to end against the BillingService stub and the test
 * server. A purchase goes from the buy button to the billing purchase screen and back to
 * SgpBillingActivity, which saves a receipt file, consumes the product and reports it to Tapjoy,
 * Facebook and Adjust. When the shop's result reaches the game screen, the game sends the saved
 * receipts to the server. Recovery sends unsent receipts while a dialog lists them and reports how
 * many were sent.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBillingActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpPfSender;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.BillingService;
import stub.PlatformServer;

/**
 * The coin shop and the receipt recovery, each from its start.
 */
public class CoinShopTest extends SgpTestBase {

	/** Presses a row's buy button and lets the billing service's purchase screen answer. */
	static void buy(SgpBillingActivity shop, View row) {
		row.findViewById(R.id.sgpBillingBtn).performClick();
		// The shop starts the purchase through an IntentSender; its request code is needed to
		// route the result back.
		ShadowActivity.IntentSenderRequest req = shadowOf(shop).getLastIntentSenderRequest();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Building the purchase screen yields its result, paid only for skus passed to
		// BillingService.makePaid.
		BillingService.BuyActivity buy = Robolectric.buildActivity(BillingService.BuyActivity.class, started).setup().get();
		// Delivers that result to the shop as the platform would.
		shadowOf(shop).callOnActivityResult(req.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
	}

	private File[] receiptFiles() {
		File[] files = new File(app.getFilesDir(), "gb").listFiles();
		return files == null ? new File[0] : files;
	}

	private static View row(ListAdapter adapter, int i) {
		return adapter.getView(i, null, null);
	}

	private static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	@Test
	public void shopShowsProductsBySkuWithPricesAndBalance() {
		bindBillingStandIn();
		BillingService.sell("coin100", "¥120", "100 coins (Game)", "100 coins");
		BillingService.sell("coin500", "¥600", "500 coins (Game)", "500 coins");
		BillingService.sell("coin1200", "¥1,200", "1200 coins (Game)", "1200 coins");
		storePlayer();
		server.player("AUTH1").balance = 250;

		SgpBillingActivity shop = openShop();
		ListAdapter items = shopItems(shop);

		assertEquals(3, items.getCount());
		View first = row(items, 0), second = row(items, 1), third = row(items, 2);
		assertEquals("¥120", text(first, R.id.sgpBillingBtn));
		// The caption is GET plus the product title without its bracketed part: "100 coins (Game)"
		// becomes "GET 100 coins".
		assertEquals("GET 100 coins", text(first, R.id.sgpBillingItem));
		// The subitem keeps a trailing space after the description.
		assertEquals("100 coins ", text(first, R.id.sgpBillingSubItem));
		// The second row reads as in preparation and hides its buy button, and coin1200 appears in
		// no row.
		assertEquals(shop.getString(R.string.SGP_CAPTION_IN_PREPARATION), text(second, R.id.sgpBillingItem));
		assertEquals(View.GONE, second.findViewById(R.id.sgpBillingBtn).getVisibility());
		assertEquals("¥600", text(third, R.id.sgpBillingBtn));
		assertEquals("GET 500 coins", text(third, R.id.sgpBillingItem));
		View screen = shop.getWindow().getDecorView();
		assertEquals("Coin Shop", text(screen, R.id.sgpBillingTitle));
		// The message ends with the balance the server holds for AUTH1, 250.
		assertEquals("Which coins would you like?\n\nCoins held: 250", text(screen, R.id.sgpBillingCharMessage));

		// Cancel finishes the shop.
		shop.findViewById(R.id.sgpBillingButtonCancel).performClick();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void paidPurchaseIsSavedConsumedReportedAndSentOnReturnToGame() {
		SgpWebviewActivity game = openGame();
		BillingService.sell("coin100", "¥120", "100 coins", "100 coins");
		BillingService.makePaid("coin100");

		SgpUtility.startBilling(game);
		// The shop was started for a result, so the game later gets it back.
		Intent shopIntent = shadowOf(game).getNextStartedActivityForResult().intent;
		SgpBillingActivity shop = Robolectric.buildActivity(SgpBillingActivity.class, shopIntent).setup().get();
		buy(shop, row(shopItems(shop), 0));

		assertTrue(shop.isFinishing());
		// A paid purchase finishes the shop with result code 0.
		assertEquals(0, shadowOf(shop).getResultCode());
		assertEquals(1, receiptFiles().length);
		assertEquals(Arrays.asList("coin100"), BillingService.consumedSkus());
		// Tapjoy gets sku, currency, price as a double and null; Facebook gets 120 JPY; Adjust's
		// revenue has five decimals, 120.00000, all from the price "¥120".
		assertEquals(Arrays.asList("coin100 JPY 120.0 null"), Tapjoy.PURCHASES);
		assertTrue(AppEventsLogger.EVENTS.contains("logPurchase 120 JPY"));
		List<ActivityPackage> adjustEvents = adjustPackages(ActivityKind.EVENT);
		assertEquals("120.00000", adjustEvents.get(adjustEvents.size() - 1).getParameters().get("revenue"));

		// Handing the shop's result to the game starts the receipt send; the file is gone once the
		// server has taken it.
		shadowOf(game).receiveResult(shopIntent, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
		waitFor(() -> receiptFiles().length == 0);
		assertEquals(1, server.receipts().size());
		PlatformServer.Receipt receipt = server.receipts().get(0);
		assertEquals("coin100", receipt.productId);
		assertEquals("AUTH1", receipt.authCode);
		// coin100 added 100 coins to the player's balance on the server.
		assertEquals(100, server.player("AUTH1").balance);
	}

	@Test
	public void unpaidPurchaseLeavesTheShopOpen() {
		bindBillingStandIn();
		BillingService.sell("coin100", "¥120", "100 coins", "100 coins");
		storePlayer();
		SgpBillingActivity shop = openShop();

		buy(shop, row(shopItems(shop), 0));

		// An unpaid purchase keeps the shop open with no dialog, and saves, consumes and reports
		// nothing.
		assertFalse(shop.isFinishing());
		assertNull(latestDialog());
		assertEquals(0, receiptFiles().length);
		assertTrue(BillingService.ownedSkus().isEmpty());
		assertTrue(BillingService.consumedSkus().isEmpty());
		assertTrue(Tapjoy.PURCHASES.isEmpty());
	}

	@Test
	public void recoverySendsUnsentReceiptsUnderADialogAndReportsTheCount() throws Exception {
		SgpWebviewActivity game = openGame();
		BillingService.sell("coin100", "¥120", "100 coins", "100 coins");
		SgpPfSender sender = new SgpPfSender(game);
		for (String order : new String[] {"ORDER.1", "ORDER.2"}) {
			Thread.sleep(2); // a receipt file is named by the time in ms
			String json = "{\"orderId\":\"" + order + "\",\"productId\":\"coin100\",\"purchaseToken\":\"t\"}";
			sender.saveReceiptData(SgpPfSender.makeData(game, null, json, "sig"), order);
		}
		List<Integer> reported = new ArrayList<Integer>();

		// The listener receives the number of receipts sent.
		game.startBillingRecovery(reported::add);
		waitFor(() -> !reported.isEmpty());
		AlertDialog dialog = latestDialog();
		// The dialog shown during recovery lists the unsent order ids and is closed once sending
		// is done.
		String unsent = dialogMessage();

		assertTrue(unsent.contains("ORDER.1") && unsent.contains("ORDER.2"));
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList(2), reported);
		assertEquals(0, receiptFiles().length);
		assertEquals(2, server.receipts().size());

		// With no receipts left, a second recovery still asks /pf/get but reports nothing and
		// shows no new dialog.
		int asked = server.requests("/pf/get").size();
		game.startBillingRecovery(reported::add);
		waitFor(() -> server.requests("/pf/get").size() > asked);
		// Gives any late report or dialog time to appear before the checks.
		idleFor(100);
		assertEquals(Arrays.asList(2), reported);
		assertTrue(latestDialog() == dialog);
	}
}
