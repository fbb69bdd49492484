/*
 * Checks the daily report, the 30-day plot and the settings screen against rows written straight
 * to the database. For one day, income adds a receipt with one item, a paid dealer stock record
 * and a paid installment, each with its own amount. The @Before rows are unpaid and worth 1000
 * today, so any total that counted them would be off by 1000.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;

import org.junit.Before;
import org.junit.Test;

public class ReportsTest extends AppFixture {

	/**
	 * Receipt ids handed out by income, starting at 1, so each call's receipt and its item row
	 * share a fresh id.
	 */
	int receipts = 0;

	/** One receipt, one paid stock record and one paid installment on that day. */
	void income(String day, double receipt, double stock, double installment) {
		receipts++;
		// The receipt gets a full timestamp at noon, while date_paid, deadline_time and
		// payment_date take the bare day.
		db.execSQL("insert into receipt(id,timestamp) values (?,?)", new Object[] { receipts, day + " 12:00:00" });
		db.execSQL("insert into receipt_barcode(rcpt_id,barcode,barcode_price) values (?,'111',?)", new Object[] { receipts, receipt });
		db.execSQL("insert into dealer_barcode(dealer_id,item_barcode,price_at_request,is_paid,date_paid) values (1,'111',?,1,?)", new Object[] { stock, day });
		db.execSQL("insert into single_installment(deadline_time,is_paid,installment_amount,payment_date,installment_plan_id_fk) values (?,1,?,?,1)",
				new Object[] { day, installment, day });
	}

	@Before
	public void unpaid_records_count_nowhere() {
		db.execSQL("insert into dealer_barcode(dealer_id,item_barcode,price_at_request,is_paid,date_paid) values (1,'111',1000,0,?)", new Object[] { today(0) });
		db.execSQL("insert into single_installment(deadline_time,is_paid,installment_amount,payment_date,installment_plan_id_fk) values (?,0,1000,?,1)",
				new Object[] { today(0), today(0) });
	}

	@Test
	public void daily_report_follows_the_picked_date() {
		income(today(0), 6.5, 10, 7);
		income("2020-01-15", 1, 3, 5);
		DailyIncomeReport report = open(DailyIncomeReport.class);
		// Opened without a picked date, the report covers today, shown in brackets. The 2020
		// income does not count, leaving 6.5, 10.0 and 7.0.
		assertTrue(text(report, R.id.today_total_cash_register_income).endsWith("(" + today(0) + ") =6.5"));
		assertTrue(text(report, R.id.today_total_stocks_register_income).endsWith(" =10.0"));
		assertTrue(text(report, R.id.today_total_installments_register_income).endsWith(" =7.0"));

		((DatePicker) report.findViewById(R.id.datepicker)).updateDate(2020, 0, 15);
		assertEquals("Total cash register income (2020-01-15) =1.0", text(report, R.id.today_total_cash_register_income));
		assertEquals("Total stocks register income (2020-01-15) =3.0", text(report, R.id.today_total_stocks_register_income));
		assertEquals("Total installments register income (2020-01-15) =5.0", text(report, R.id.today_total_installments_register_income));
	}

	@Test
	public void progress_plot_sums_the_three_sources_per_day_over_30_days() {
		income(today(0), 6.5, 10, 7);
		income(today(-5), 1, 2, 3);
		income(today(-30), 100, 100, 100);
		ProgressPlot plot = open(ProgressPlot.class);
		double[] expected = new double[30];
		// Index 29 is today and index 0 is 29 days back. Today gives 6.5 + 10 + 7 = 23.5, and five
		// days back gives 1 + 2 + 3 = 6 at index 24. Thirty days back is outside the window, so
		// its 300 appears nowhere.
		expected[29] = 23.5;
		expected[24] = 6;
		assertArrayEquals(expected, plot.daily_income, 1e-9);
		// days runs from today(-29) to today(0), matching the indexes above.
		assertEquals(today(-29) + ".." + today(0), plot.days[0] + ".." + plot.days[29]);
	}

	@Test
	public void settings_store_the_message_to_dealers() {
		ApplicationSettings settings = open(ApplicationSettings.class);
		assertEquals("put your message here to the dealer", text(settings, R.id.custom_message_to_dealer_edittext));
		type(settings, R.id.custom_message_to_dealer_edittext, "Please pay by Friday");
		click(settings, R.id.save_settings_button);
		assertEquals("Please pay by Friday", query("select app_value from settings where name='custom_message_to_dealer'"));
		// Saving also returns to the cash register and finishes the settings screen.
		assertStarted(CashRegister.class);
		assertTrue(settings.isFinishing());
	}
}
