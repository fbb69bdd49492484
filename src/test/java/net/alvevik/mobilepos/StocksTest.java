/*
 * Tests a dealer's stock register and the list of dealers owing stock. Dealers 1 and 2, item 111
 * at 2.5 and item 222 at 4 are stored before each test. open_stocks opens the register for a
 * dealer id and keeps its row table. add types a barcode and repeat count and presses add, and
 * total reads the stock total label. Each action is checked in dealer_barcode, the row table and
 * the total.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;

public class StocksTest extends AppFixture {

	StocksRegister stocks;
	TableLayout rows;

	@Before
	public void dealers_and_items() {
		dealer(1, "Ann", "ann@shop.com", "555");
		dealer(2, "Bob", "bob@shop.com", "666");
		item("111", "Tea", 2.5);
		item("222", "Coffee", 4);
	}

	void open_stocks(String dealer_id) {
		stocks = open(StocksRegister.class, "dealer_id", dealer_id);
		rows = stocks.findViewById(R.id.stock_register_tablelist);
	}

	void add(String barcode, String times) {
		type(stocks, R.id.barcode_number_edittext, barcode);
		type(stocks, R.id.number_of_times_to_repeat_adding_the_same_barcode_edittext, times);
		click(stocks, R.id.add_item_btn);
	}

	String total() {
		return text(stocks, R.id.display_total_stock_textview);
	}

	@Test
	public void add_delete_and_pay_stock() {
		open_stocks("1");
		assertEquals("This dealer has an empty stocks profile", toast());
		// Repeat count 3 adds three 111 rows, and the blank count for 222 still adds one. That
		// gives 4 rows and 3 × 2.5 + 4 = 11.5, shown under the table's first row.
		add("111", "3");
		add("222", "");
		assertEquals("4|11.5", query("select count(*)||'|'||sum(price_at_request) from dealer_barcode where dealer_id=1 and is_paid=0"));
		assertEquals(5, rows.getChildCount());
		assertEquals("Total stock 11.5", total());

		click(rows.getChildAt(1));
		// The positive button deletes the clicked record: 2.5 comes off the total (11.5 to 9.0),
		// and the row count drops from 4 to 3.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("3", query("select count(*) from dealer_barcode"));
		assertEquals("Total stock 9.0", total());

		click(rows.getChildAt(1));
		// The negative button keeps the row but marks it paid with today's date. It shows up in
		// dealer_barcode_paid and leaves 6.5 unpaid.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("111|2.5|" + query("select date('now')"), query("select item_barcode||'|'||price_at_request||'|'||date_paid from dealer_barcode_paid"));
		assertEquals("1", query("select count(*) from dealer_barcode where is_paid=1 and date_paid=date('now')"));
		assertEquals("Total stock 6.5", total());

		click(stocks, R.id.move_all_items_to_paid_btn);
		// Moving all to paid turns the two remaining rows paid, so three rows show as paid and the
		// table keeps only its first row.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", query("select count(*) from dealer_barcode where is_paid=0"));
		assertEquals("3", query("select count(*) from dealer_barcode_paid"));
		assertEquals(1, rows.getChildCount());
		assertEquals("Total stock 0.0", total());
	}

	@Test
	public void delete_all_empties_only_this_dealers_stock_and_its_total() {
		open_stocks("2");
		add("222", "1");
		open_stocks("1");
		add("111", "2");
		click(stocks, R.id.delete_all_items_from_stock_profile_btn);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Deleting all for dealer 1 removes only dealer 1's rows, so group_concat over what
		// remains yields just dealer 2's id.
		assertEquals("2", query("select group_concat(dealer_id) from dealer_barcode"));
		assertEquals(1, rows.getChildCount());
		assertEquals("Total stock 0.0", total());
		click(stocks, R.id.move_all_items_to_paid_btn);
		// With nothing unpaid left, moving to paid only shows a toast.
		assertEquals("There is nothing to do", toast());
	}

	@Test
	public void about_from_the_menu_leaves_the_register_working() {
		open_stocks("1");
		MenuTest.select(stocks, R.id.menu_item_about);
		// The about dialog is dismissed first; the add still writes one row and shows it.
		answer(AlertDialog.BUTTON_POSITIVE);
		add("111", "1");
		assertEquals("1", query("select count(*) from dealer_barcode where dealer_id=1"));
		assertEquals(2, rows.getChildCount());
	}

	@Test
	public void empty_or_unknown_barcode_adds_nothing() {
		open_stocks("1");
		// A barcode of one space counts as empty, and the unknown 999 is refused with its own
		// message. Neither attempt writes a row.
		add(" ", "2");
		assertEquals("Barcode number: Please fill the whole form completely", toast());
		add("999", "2");
		assertEquals("Error: the barcode number is not defined", toast());
		assertEquals("0", query("select count(*) from dealer_barcode"));
	}

	@Test
	public void stockers_list_shows_search_edit_and_contact_dealers_owing_stock() {
		dealer(3, "Cid", "cid@shop.com", "777");
		// Dealer 3's only row is paid, so only dealers 1 and 2 owe stock.
		db.execSQL("insert into dealer_barcode(dealer_id,item_barcode,price_at_request,is_paid) values"
				+ " (1,'111',2.5,0),(1,'222',4,0),(2,'111',2.5,0),(3,'111',2.5,1)");
		StockersList list = open(StockersList.class);
		TableLayout table = list.findViewById(R.id.stockers_tablelist);
		// The first row plus one per dealer owing. Row 1 is Ann, whose 2.5 + 4 shows as 6.5 in the
		// sixth cell.
		assertEquals(3, table.getChildCount());
		assertEquals("Ann|6.5", cell(table, 1, 1) + "|" + cell(table, 1, 5));

		type(list, R.id.search_keyword, "bo");
		// A two-letter keyword leaves both dealers shown; at three letters the table narrows to
		// Bob alone.
		assertEquals(3, table.getChildCount());
		type(list, R.id.search_keyword, "bob");
		assertEquals(2, table.getChildCount());
		assertEquals("Bob", cell(table, 1, 1));

		// In a dealer row, cell 2 mails the dealer's address and cell 3 texts the phone with the
		// settings message as body. Cell 0 opens that dealer's stock register with the id as a
		// string extra.
		click(((ViewGroup) table.getChildAt(1)).getChildAt(2));
		assertEquals("mailto:bob@shop.com", started().getDataString());
		click(((ViewGroup) table.getChildAt(1)).getChildAt(3));
		Intent sms = started();
		assertEquals("smsto:666|put your message here to the dealer", sms.getDataString() + "|" + sms.getStringExtra("sms_body"));
		click(((ViewGroup) table.getChildAt(1)).getChildAt(0));
		Intent edit = started();
		assertEquals(StocksRegister.class.getName(), edit.getComponent().getClassName());
		assertEquals("2", edit.getStringExtra("dealer_id"));

		type(list, R.id.search_keyword, "nobody");
		// A keyword matching no dealer leaves only the first row.
		assertEquals(1, table.getChildCount());
	}
}
