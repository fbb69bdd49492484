/*
 * Checks the state a first launch leaves behind. The cash register screen is open with its table,
 * and the database holds the twelve listed tables and views plus a default dealer message. Screens
 * that cannot reach the database report it by toast yet still get through create and destroy.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

public class LaunchTest extends AppFixture {

	@Test
	public void first_launch_opens_the_cash_register_and_creates_the_database() {
		assertNotNull(cash_register.findViewById(R.id.cash_register_tablelist));
		// Names are lowercased and sorted, and SQLite's and Android's own bookkeeping entries are
		// filtered out, so the list holds only the app's schema.
		assertEquals("dealer,dealer_barcode,dealer_barcode_paid,dealer_installment_plans,item,receipt,"
				+ "receipt_barcode,settings,shortcut_button,single_installment,stockers_list_unpaid,users",
				query("select group_concat(lower(name)) from (select name from sqlite_master"
						+ " where type in ('table','view') and name not like 'sqlite%' and name not like 'android%' order by lower(name))"));
		assertEquals("view", query("select type from sqlite_master where name='stockers_list_unpaid'"));
		assertEquals("put your message here to the dealer",
				query("select app_value from settings where name='custom_message_to_dealer'"));
		// Updating a receipt stamps it with the time of the update.
		db.execSQL("insert into receipt(id,timestamp) values (1,'2000-01-01 00:00:00')");
		// Even setting the old date explicitly leaves no row in 2000, so on update the stored
		// value is replaced rather than taken from the statement.
		db.execSQL("update receipt set timestamp='2000-01-01 00:00:00' where id=1");
		assertEquals("0", query("select count(*) from receipt where timestamp like '2000%'"));
	}

	@Test
	public void screens_that_cannot_open_the_database_still_close() throws Exception {
		db.close();
		File folder = new File(cash_register.getFilesDir(), "LEBPOS");
		// Removing every file and then the LEBPOS folder leaves each screen below with no database
		// to open.
		for (File file : folder.listFiles()) file.delete();
		folder.delete();
		for (Class<? extends Activity> screen : Arrays.asList(DailyIncomeReport.class, UpdateBarcodeNumber.class, ReceiptEditor.class)) {
			Robolectric.buildActivity(screen).create().destroy();
			assertEquals("Error creating the database file", toast());
		}
		first_launch();
	}
}
