/*
 * Covers the installment screens. InstallmentPlanner splits an item's price into parts, and
 * InstallmentersList lists dealers who still have unpaid parts. InstallmentsRegister shows one
 * dealer's plans, and SingleInstallmentEditor marks single parts paid or unpaid. plan() writes
 * plans and parts straight into the tables so each screen opens on known data, and the screens'
 * writes are then read back with SQL.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class InstallmentsTest extends AppFixture {

	@Before
	public void dealers_and_items() {
		dealer(1, "Ann", "ann@shop.com", "555");
		dealer(2, "Bob", "bob@shop.com", "666");
		item("111", "Tea set", 100);
		item("222", "Tea pot", 150);
	}

	/**
	 * Each part is "deadline:amount:paid", so "2026-01-10:30:0" is 30 due on 2026-01-10, unpaid.
	 * The bind values follow the column list, so part[2] (paid) comes before part[1] (amount).
	 * Every plan is for item 111, with one fixed date.
	 */
	void plan(int id, int dealer_id, double price, String... installments) {
		db.execSQL("insert into dealer_installment_plans values (?,?,'111',?,'2026-01-01')", new Object[] { id, dealer_id, price });
		for (String installment : installments) {
			String[] part = installment.split(":");
			db.execSQL("insert into single_installment(deadline_time,is_paid,installment_amount,installment_plan_id_fk) values (?,?,?,?)",
					new Object[] { part[0], part[2], part[1], id });
		}
	}

	static TextView amount(InstallmentPlanner planner, int row) {
		TableLayout parts = planner.findViewById(R.id.installment_milestone_dates_tablelist);
		return (TextView) ((ViewGroup) parts.getChildAt(row)).getChildAt(1);
	}

	/**
	 * Adds a row, sets its amount directly and returns the new last row's index for later edits.
	 */
	static int add_part(InstallmentPlanner planner, String amount) {
		click(planner, R.id.add_new_installment_milestone_date);
		int row = ((TableLayout) planner.findViewById(R.id.installment_milestone_dates_tablelist)).getChildCount() - 1;
		amount(planner, row).setText(amount);
		return row;
	}

	static InstallmentPlanner planner_with_item() {
		// The dealer id travels as a String extra; item 111 costs 100.
		InstallmentPlanner planner = open(InstallmentPlanner.class, "dealer_id", "1");
		type(planner, R.id.barcode_number_edittext, "111");
		click(planner, R.id.lookup_item_button);
		return planner;
	}

	@Test
	public void plan_installments_for_an_item() {
		InstallmentPlanner planner = planner_with_item();
		assertTrue(text(planner, R.id.item_details_textview).contains("Tea set"));
		assertEquals(View.GONE, planner.findViewById(R.id.save_plan_button).getVisibility());
		add_part(planner, "40");
		TextView sum = planner.findViewById(R.id.total_sum_of_installment_parts_textview);
		assertEquals("Total sum of installment parts 40.0", sum.getText().toString());
		// 40 is below the price of 100, so the sum shows in red.
		assertEquals(Color.RED, sum.getCurrentTextColor());
		int extra = add_part(planner, "25");
		add_part(planner, "60");
		// 40 + 25 + 60 = 125 reaches the price, so the sum turns green; removing the 25 row
		// through its child 2 then leaves exactly 100.
		assertEquals(Color.GREEN, sum.getCurrentTextColor());
		TableLayout parts = planner.findViewById(R.id.installment_milestone_dates_tablelist);
		click(((ViewGroup) parts.getChildAt(extra)).getChildAt(2));
		assertEquals("Total sum of installment parts 100.0", sum.getText().toString());

		click(planner, R.id.save_plan_button);
		assertEquals("Plan saved", toast());
		assertEquals("1|111|100", query("select dealer_id||'|'||item_barcode||'|'||price_at_request from dealer_installment_plans"));
		// Two unpaid parts totalling 100 are stored; after saving, the planner starts
		// CashRegister.
		assertEquals("2|100|0", query("select count(*)||'|'||sum(installment_amount)||'|'||sum(is_paid) from single_installment where installment_plan_id_fk=1"));
		assertStarted(CashRegister.class);
	}

	@Test
	public void plan_with_an_empty_amount_a_short_sum_or_unknown_item_is_refused() {
		InstallmentPlanner planner = planner_with_item();
		int empty = add_part(planner, "");
		click(planner, R.id.save_plan_button);
		assertEquals("Fix the installment at row 1", toast());
		amount(planner, empty).setText(".");
		// A "." counts as 0 in the shown sum but is still refused at save.
		assertEquals("Total sum of installment parts 0.0", text(planner, R.id.total_sum_of_installment_parts_textview));
		click(planner, R.id.save_plan_button);
		assertEquals("Fix the installment at row 1", toast());
		amount(planner, empty).setText("30");
		add_part(planner, "30");
		click(planner, R.id.save_plan_button);
		// 30 + 30 = 60 is under the price of 100.
		assertEquals("Error: the sum of all installments is under the item price", toast());
		// A barcode typed after the lookup is saved at its own price.
		amount(planner, empty).setText("70");
		type(planner, R.id.barcode_number_edittext, "222");
		// 70 + 30 = 100 equals the price of 111 but falls short of 222's 150.
		click(planner, R.id.save_plan_button);
		assertEquals("Error: the sum of all installments is under the item price", toast());
		// None of the refused saves wrote a plan or a part.
		assertEquals("0", query("select count(*) from dealer_installment_plans"));
		assertEquals("0", query("select count(*) from single_installment"));

		type(planner, R.id.barcode_number_edittext, "999");
		click(planner, R.id.lookup_item_button);
		assertEquals("Error: the barcode number is not defined", toast());
	}

	@Test
	public void installmenters_list_shows_search_edit_and_contact_dealers_owing() {
		// Ann owes 30 + 20 = 50 on plan 1, and her 50 already paid is not counted. Bob's only part
		// is paid, so he is not listed.
		plan(1, 1, 100, "2026-01-10:30:0", "2026-02-10:20:0", "2025-12-10:50:1");
		plan(2, 2, 100, "2026-01-10:100:1");
		InstallmentersList list = open(InstallmentersList.class);
		TableLayout table = list.findViewById(R.id.installmenters_tablelist);
		assertEquals(1, table.getChildCount());
		// Column 1 holds the name and column 5 the amount owed.
		assertEquals("Ann|50", cell(table, 0, 1) + "|" + cell(table, 0, 5));

		type(list, R.id.search_keyword, "ann@");
		assertEquals(1, table.getChildCount());
		// Columns 2 and 3 contact the dealer, and column 0 opens InstallmentsRegister with that
		// dealer's id.
		click(((ViewGroup) table.getChildAt(0)).getChildAt(2));
		Intent email = started();
		assertEquals("mailto:ann@shop.com|put your message here to the dealer", email.getDataString() + "|" + email.getStringExtra(Intent.EXTRA_TEXT));
		click(((ViewGroup) table.getChildAt(0)).getChildAt(3));
		assertEquals("smsto:555", started().getDataString());
		click(((ViewGroup) table.getChildAt(0)).getChildAt(0));
		Intent edit = started();
		assertEquals(InstallmentsRegister.class.getName() + "|1", edit.getComponent().getClassName() + "|" + edit.getStringExtra("dealer_id"));

		type(list, R.id.search_keyword, "nobody");
		assertEquals(0, table.getChildCount());
	}

	@Test
	public void register_pays_deletes_and_edits_plans() {
		plan(1, 1, 100, "2026-01-10:30:0", "2026-02-10:20:0", "2025-12-10:50:1");
		plan(2, 1, 100, "2026-03-10:60:0");
		plan(3, 1, 100, "2026-04-10:40:0");
		InstallmentsRegister register = open(InstallmentsRegister.class, "dealer_id", "1");
		TableLayout rows = register.findViewById(R.id.installment_register_tablelist);
		// There are four rows for three plans, so row 0 is not a plan; 150 is the unpaid 50 + 60 +
		// 40.
		assertEquals(4, rows.getChildCount());
		assertEquals("50", cell(rows, 1, 4));
		assertEquals("Total installment 150.0", text(register, R.id.display_total_installment_textview));

		click(rows.getChildAt(1));
		// Negative on plan 1's dialog marks all three of its parts paid.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("3", query("select sum(is_paid) from single_installment where installment_plan_id_fk=1"));
		// Plan 1, now fully paid, has left the list, so row 1 is plan 2; positive deletes it,
		// leaving only plan 3's 40 owed.
		click(rows.getChildAt(1));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1,3", query("select group_concat(installment_plan_id) from dealer_installment_plans"));
		assertEquals("Total installment 40.0", text(register, R.id.display_total_installment_textview));
		assertEquals(2, rows.getChildCount());

		click(rows.getChildAt(1));
		// Neutral opens plan 3's parts, with its id sent as an int extra.
		answer(AlertDialog.BUTTON_NEUTRAL);
		Intent edit = started();
		assertEquals(SingleInstallmentEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(3, edit.getIntExtra("installment_plan_id", -1));
	}

	@Test
	public void register_move_all_and_delete_all_act_on_the_plans_shown() {
		plan(1, 1, 100, "2026-01-10:30:0");
		plan(2, 1, 100, "2026-02-10:20:0");
		db.execSQL("insert into dealer_barcode(record_id,dealer_id,item_barcode,price_at_request) values (1,2,'111',5),(2,2,'111',5)");
		InstallmentsRegister register = open(InstallmentsRegister.class, "dealer_id", "1");
		// Moving all marks both of Ann's unpaid parts paid, which brings the total to 0.
		click(register, R.id.move_all_items_to_paid_btn);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", query("select sum(is_paid) from single_installment"));
		assertEquals("Total installment 0.0", text(register, R.id.display_total_installment_textview));

		plan(3, 1, 100, "2026-03-10:40:0");
		register = open(InstallmentsRegister.class, "dealer_id", "1");
		// Delete all removes only plan 3, the one still shown. The paid plans 1 and 2 stay, and
		// Bob's two dealer_barcode rows stay unpaid, with none moved to dealer_barcode_paid.
		click(register, R.id.delete_all_items_from_installment_profile_btn);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1,2", query("select group_concat(installment_plan_id) from dealer_installment_plans"));
		assertEquals("Total installment 0.0", text(register, R.id.display_total_installment_textview));
		assertEquals("2|0|0", query("select count(*)||'|'||sum(is_paid) from dealer_barcode") + "|" + query("select count(*) from dealer_barcode_paid"));
	}

	@Test
	public void single_installments_are_marked_paid_and_unpaid() {
		plan(1, 1, 100, "2026-02-10:20:0", "2026-01-10:30:1");
		db.execSQL("update single_installment set payment_date='2026-11-03' where is_paid=1");
		TableLayout rows = open(SingleInstallmentEditor.class, "installment_plan_id", 1)
				.findViewById(R.id.single_installment_plan_editor_tablelist);
		// Rows come in deadline order, so the part due earlier is row 0 even though it was
		// inserted second.
		assertEquals("2026-01-10|30", cell(rows, 0, 0) + "|" + cell(rows, 0, 1));
		assertEquals("1|2026-11-03,0|-", query("select group_concat(is_paid||'|'||ifnull(payment_date,'-')) from"
				+ " (select * from single_installment order by deadline_time)"));
		// Child 2 of row 1 is the paid spinner of the 2026-02-10 part. Selecting position 1 must
		// store a payment date equal to SQLite's date('now'), which is a UTC date.
		Spinner paid = (Spinner) ((ViewGroup) rows.getChildAt(1)).getChildAt(2);
		paid.setSelection(1);
		idle();
		assertEquals("Updated", toast());
		assertEquals("1|" + query("select date('now')"), query("select is_paid||'|'||payment_date from single_installment where deadline_time='2026-02-10'"));
		paid.setSelection(0);
		idle();
		assertEquals("0", query("select is_paid from single_installment where deadline_time='2026-02-10'"));
	}
}
