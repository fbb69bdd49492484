/*
 * Tests the receipt editor on two stored receipts: receipt 1 holds Tea 2.5 and Coffee 4, and
 * receipt 2 holds one Tea. Lookup fills the row table. Adding or removing items changes
 * receipt_barcode and the total label, whose second line gives the balance against the total the
 * receipt had when opened. Saving closes the receipt and resets the form.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;

public class ReceiptEditorTest extends AppFixture {

	ReceiptEditor editor;
	TableLayout rows;

	@Before
	public void receipts() {
		item("111", "Tea", 2.5);
		item("222", "Coffee", 4);
		// Two receipts exist, so the editor reports 2 as the most recent id.
		db.execSQL("insert into receipt(id) values (1),(2)");
		db.execSQL("insert into receipt_barcode(rcpt_id,barcode,barcode_price) values (1,'111',2.5),(1,'222',4),(2,'111',2.5)");
		editor = open(ReceiptEditor.class);
		rows = editor.findViewById(R.id.receipt_tablelist);
	}

	String total() {
		return text(editor, R.id.receipt_total_textview);
	}

	@Test
	public void look_up_add_remove_and_close_a_receipt() {
		assertEquals("Most recent issued receipt id=2", text(editor, R.id.most_recent_issued_receipt_id_textview));
		type(editor, R.id.receipt_id_edittext, "1");
		click(editor, R.id.lookup_receipt_button);
		// Three rows are the table's first row plus receipt 1's two items, and 2.5 + 4 gives
		// Total=6.5.
		assertEquals(3, rows.getChildCount());
		assertEquals("Total=6.5\nOnly return and exchange the items if needed", total());

		type(editor, R.id.barcode_number_edittext, "222");
		click(editor, R.id.add_item_btn);
		assertEquals("3|10.5", query("select count(*)||'|'||sum(barcode_price) from receipt_barcode where rcpt_id=1"));
		// 10.5 against the 6.5 the receipt held when opened means the customer pays 4.0.
		assertEquals("Total=10.5\nCustomer pays=4.0", total());

		for (int removed = 0; removed < 2; removed++) {
			// Row order is not assumed: each pass clicks whichever of rows 1 and 2 holds 222. Two
			// passes remove both Coffees and leave Tea at 2.5.
			int row = cell(rows, 1, 1).equals("222") ? 1 : 2;
			click(rows.getChildAt(row));
		}
		assertEquals("1|2.5", query("select count(*)||'|'||sum(barcode_price) from receipt_barcode where rcpt_id=1"));
		// 2.5 is 4.0 below the opening 6.5, so the balance line turns to money given back.
		assertEquals("Total=2.5\nCustomer gets back=4.0", total());
		click(rows.getChildAt(1));
		assertEquals("Total=0.0\nCustomer gets back=6.5", total());

		click(editor, R.id.save_and_close_receipt_button);
		// Saving leaves only the table's first row and a cleared, enabled receipt id field, with
		// the total at 0.0 and no balance line.
		assertEquals(1, rows.getChildCount());
		assertEquals("", text(editor, R.id.receipt_id_edittext));
		assertTrue(editor.findViewById(R.id.receipt_id_edittext).isEnabled());
		assertEquals("Total=0.0", total());
	}

	@Test
	public void unknown_receipt_id_opens_nothing() {
		type(editor, R.id.receipt_id_edittext, "99");
		click(editor, R.id.lookup_receipt_button);
		// An unknown id leaves the barcode field disabled, so no item can be added.
		assertEquals("Error: no such receipt", toast());
		assertFalse(editor.findViewById(R.id.barcode_number_edittext).isEnabled());
		assertEquals(1, rows.getChildCount());
	}
}
