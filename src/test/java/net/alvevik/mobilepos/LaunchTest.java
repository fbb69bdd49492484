package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest extends AppFixture {

	@Test
	public void first_launch_opens_the_cash_register_and_creates_the_database() {
		assertNotNull(cash_register.findViewById(R.id.cash_register_tablelist));
		assertEquals("dealer,dealer_barcode,dealer_barcode_paid,dealer_installment_plans,item,receipt,"
				+ "receipt_barcode,settings,shortcut_button,single_installment,stockers_list_unpaid,users",
				query("select group_concat(lower(name)) from (select name from sqlite_master"
						+ " where type in ('table','view') and name not like 'sqlite%' and name not like 'android%' order by lower(name))"));
		assertEquals("view", query("select type from sqlite_master where name='stockers_list_unpaid'"));
		assertEquals("put your message here to the dealer",
				query("select app_value from settings where name='custom_message_to_dealer'"));
	}
}
