/*
 * Exercises the item-editing screen UpdateBarcodeNumber through its four form fields. fill types
 * all four, form reads them back joined by "|", and each test checks the widgets together with
 * rows queried from the item table. open_items opens the screen anew before every test.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

public class ItemsTest extends AppFixture {

	UpdateBarcodeNumber items;

	@Before
	public void open_items() {
		items = open(UpdateBarcodeNumber.class);
	}

	void fill(String barcode, String name, String price, String category) {
		type(items, R.id.barcode_number_edittext, barcode);
		type(items, R.id.product_name_edittext, name);
		type(items, R.id.product_price_edittext, price);
		type(items, R.id.product_category_edittext, category);
	}

	/**
	 * An all-empty form reads "|||": three separators and no text.
	 */
	String form() {
		return text(items, R.id.barcode_number_edittext) + "|" + text(items, R.id.product_name_edittext) + "|"
				+ text(items, R.id.product_price_edittext) + "|" + text(items, R.id.product_category_edittext);
	}

	@Test
	public void update_lookup_and_clear() {
		fill("111", "Tea", "2.5", "Drinks");
		click(items, R.id.update_item_btn);
		assertEquals("|||", form());
		fill("222", "Coffee", "4", "Hot drinks");
		click(items, R.id.update_item_btn);
		// Saving barcode 111 a second time is expected to overwrite its row rather than add one,
		// so the next checks see the new values and only two rows for two barcodes. The price 3
		// comes back from SQL as 3.0.
		fill("111", "Green tea", "3", "Drinks");
		click(items, R.id.update_item_btn);
		assertEquals("Green tea|3.0|Drinks", query("select description||'|'||PurchasePrice||'|'||AssetCategoryID from item where BarcodeNumber='111'"));
		assertEquals("2", query("select count(*) from item"));

		type(items, R.id.barcode_number_edittext, "222");
		click(items, R.id.lookup_item_button);
		// Lookup shows the stored price as the typed text "4", unlike the 3.0 read straight from
		// SQL.
		assertEquals("222|Coffee|4|Hot drinks", form());

		type(items, R.id.barcode_number_edittext, "111");
		// Pressing Enter in the barcode field is expected to do the same lookup as the button.
		items.findViewById(R.id.barcode_number_edittext).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("111|Green tea|3|Drinks", form());

		click(items, R.id.clear_form_btn);
		assertEquals("|||", form());
	}

	@Test
	public void incomplete_form_and_unknown_barcode_are_refused() {
		// A price of a single space counts as blank, so the save is refused and no row is written.
		fill("333", "Milk", " ", "Dairy");
		click(items, R.id.update_item_btn);
		assertEquals("Please fill the whole form completely", toast());
		assertEquals("0", query("select count(*) from item"));

		type(items, R.id.barcode_number_edittext, "999");
		click(items, R.id.lookup_item_button);
		assertEquals("Undefined barcode number", toast());
	}
}
