/*
 * Checks that each screen with a scanner toggle acts on the scanned barcode. Before each test, an
 * activity is registered for the SCAN action, and item 111, dealer 1 and receipt 5 with one item
 * 111 are stored. scan clicks the toggle and takes the intent started for result. It answers with
 * RESULT_OK and a SCAN_RESULT extra, then calls idle.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The ZXing app is asked for each scan; its answer comes back as an activity result. */
public class ScanTest extends AppFixture {

	@Before
	public void scanner_app_and_item() throws Exception {
		// A handler for the SCAN action must be present for the toggle to start it; the last
		// argument, a MIME type in the share test, is left null here.
		install("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity",
				"com.google.zxing.client.android.SCAN", null);
		item("111", "Tea", 2.5);
		dealer(1, "Ann", "ann@shop.com", "555");
		db.execSQL("insert into receipt(id) values (5)");
		db.execSQL("insert into receipt_barcode(rcpt_id,barcode,barcode_price) values (5,'111',2.5)");
	}

	static void scan(Activity screen, String barcode) {
		click(screen, R.id.zxing_barcode_reader_toggle_button);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// Each scan first asserts the request is the SCAN action, so a screen that started
		// something else fails here.
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		idle();
	}

	@Test
	public void each_scanner_button_uses_the_scanned_barcode() {
		cash_register.findViewById(R.id.barcode_number).requestFocus();
		scan(cash_register, "111");
		// In scanner mode each added item asks for the next scan.
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(cash_register).getNextStartedActivityForResult().intent.getAction());
		// One Tea at 2.5 is on the bill after the single scan.
		assertEquals("Total=2.5", text(cash_register, R.id.display_total_btn));

		UpdateBarcodeNumber items = open(UpdateBarcodeNumber.class);
		scan(items, "111");
		assertEquals("Tea", text(items, R.id.product_name_edittext));

		StocksRegister stocks = open(StocksRegister.class, "dealer_id", "1");
		scan(stocks, "111");
		assertEquals("1", query("select count(*) from dealer_barcode where dealer_id=1 and item_barcode='111'"));

		ReceiptEditor receipts = open(ReceiptEditor.class);
		type(receipts, R.id.receipt_id_edittext, "5");
		click(receipts, R.id.lookup_receipt_button);
		scan(receipts, "111");
		// Receipt 5 had one item, and the scan adds a second. The table shows its first row plus
		// the two items.
		assertEquals("2", query("select count(*) from receipt_barcode where rcpt_id=5"));
		assertEquals(3, ((TableLayout) receipts.findViewById(R.id.receipt_tablelist)).getChildCount());

		InstallmentPlanner planner = open(InstallmentPlanner.class, "dealer_id", "1");
		scan(planner, "111");
		assertEquals("111", text(planner, R.id.barcode_number_edittext));
		// The planner fills the barcode field and shows the item's details, including its name.
		assertTrue(text(planner, R.id.item_details_textview).contains("Tea"));
	}

	@Test
	public void a_cancelled_scan_leaves_the_planner_as_it_was() {
		InstallmentPlanner planner = open(InstallmentPlanner.class, "dealer_id", "1");
		click(planner, R.id.zxing_barcode_reader_toggle_button);
		ShadowActivity.IntentForResult request = shadowOf(planner).getNextStartedActivityForResult();
		// The toast count is taken before the cancelled result, so the check afterwards proves no
		// toast was shown.
		int toasts = ShadowToast.shownToastCount();
		// A cancelled scan carries no data intent, and the planner's barcode field stays empty.
		shadowOf(planner).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("", text(planner, R.id.barcode_number_edittext));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
