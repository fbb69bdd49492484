/*
 * Drives the cash register with two items in the database. Barcodes are typed and added, and rows
 * are tapped to remove them. The total button's dialog then stores a receipt and offers it by
 * email, keeps the bill, or drops it.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;

public class CashRegisterTest extends AppFixture {

	TableLayout bill;

	@Before
	public void items() {
		item("111", "Tea", 2.5);
		item("222", "Coffee", 4);
		// Row 0 stays when the bill is empty, so a count of 1 means no items.
		bill = cash_register.findViewById(R.id.cash_register_tablelist);
	}

	void add(String barcode) {
		type(cash_register, R.id.barcode_number, barcode);
		click(cash_register, R.id.add_item_btn);
	}

	@Test
	public void sell_remove_and_buy() {
		add("111");
		type(cash_register, R.id.barcode_number, "222");
		// Pressing Enter in the barcode field adds the item just as the button does.
		cash_register.findViewById(R.id.barcode_number).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(3, bill.getChildCount());
		assertEquals("Coffee", cell(bill, 2, 1));
		assertEquals("Total=6.5", text(cash_register, R.id.display_total_btn));

		// Tapping Tea's row removes it: 6.5 - 2.5 leaves 4.0.
		click(bill.getChildAt(1));
		assertEquals(2, bill.getChildCount());
		assertEquals("Total=4.0", text(cash_register, R.id.display_total_btn));
		assertTrue(toast(), toast().contains("Tea"));

		add("111");
		click(cash_register, R.id.display_total_btn);
		// Adding Tea back makes 6.5 again; confirming stores receipt 1 with both lines and empties
		// the bill.
		answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(1, bill.getChildCount());
		assertEquals("1", query("select count(*) from receipt"));
		assertEquals("2|6.5", query("select count(*)||'|'||sum(barcode_price) from receipt_barcode where rcpt_id=1"));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", email.getType());
		assertEquals("Your receipt number 1", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String html = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(html, html.contains("Coffee") && html.contains("Tea") && html.contains("Total===6.5"));
	}

	@Test
	public void cancel_keeps_the_bill_and_no_thanks_drops_it() {
		add("111");
		click(cash_register, R.id.display_total_btn);
		// Neutral keeps the bill; negative clears it and stores no receipt.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, bill.getChildCount());

		click(cash_register, R.id.display_total_btn);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, bill.getChildCount());
		assertEquals("Total=0.0", text(cash_register, R.id.display_total_btn));
		assertEquals("0", query("select count(*) from receipt"));
		assertEquals("0", query("select count(*) from receipt_barcode"));
	}

	@Test
	public void unknown_barcode_adds_nothing() {
		// Barcode 999 was never inserted.
		add("999");
		assertEquals("Undefined barcode number", toast());
		assertEquals(1, bill.getChildCount());
	}
}
