/*
 * Covers DealerDetailsEditor, where a save matches dealers by email, and OpenDealerStockProfile,
 * which turns an email and a profile type into another screen opened with the dealer's id.
 * Database state is read back with SQL, and the email, SMS and screen intents through the
 * started-activity queue.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;

import org.junit.Test;

public class DealersTest extends AppFixture {

	static void fill(DealerDetailsEditor editor, String name, String email, String phone, String address) {
		type(editor, R.id.dealer_name_edittext, name);
		type(editor, R.id.dealer_email_edittext, email);
		type(editor, R.id.dealer_phone_number_edittext, phone);
		type(editor, R.id.dealer_home_address_edittext, address);
	}

	@Test
	public void add_edit_contact_and_delete_dealers() {
		DealerDetailsEditor editor = open(DealerDetailsEditor.class);
		TableLayout dealers = editor.findViewById(R.id.dealers_list);
		fill(editor, "Bob", "bob@shop.com", "666", "Side St");
		click(editor, R.id.save_dealer_profile_button);
		fill(editor, "Ann", "ann@shop.com", "555", "Main St");
		click(editor, R.id.save_dealer_profile_button);
		assertEquals(2, dealers.getChildCount());
		// Ann is in row 0 though Bob was saved first, so the rows do not follow save order.
		assertEquals("Ann", cell(dealers, 0, 0));

		click(dealers.getChildAt(0));
		assertEquals("ann@shop.com", text(editor, R.id.dealer_email_edittext));
		// Tapping a row loads that dealer and locks the email field, which is the key the next
		// save matches on.
		assertFalse(editor.findViewById(R.id.dealer_email_edittext).isEnabled());
		type(editor, R.id.dealer_home_address_edittext, "New St");
		click(editor, R.id.save_dealer_profile_button);
		// Still two dealers: the save updated Ann instead of adding a new one, and then unlocked
		// the email field.
		assertEquals("2", query("select count(*) from dealer"));
		assertEquals("New St|555", query("select address||'|'||telephone from dealer where email='ann@shop.com'"));
		assertTrue(editor.findViewById(R.id.dealer_email_edittext).isEnabled());

		// Column 1 of a row starts an email and column 2 an SMS, both carrying a fixed text.
		click(((ViewGroup) dealers.getChildAt(0)).getChildAt(1));
		Intent email = started();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:ann@shop.com", email.getDataString());
		assertEquals("put your message here to the dealer", email.getStringExtra(Intent.EXTRA_TEXT));
		click(((ViewGroup) dealers.getChildAt(0)).getChildAt(2));
		Intent sms = started();
		assertEquals("smsto:555", sms.getDataString());
		assertEquals("put your message here to the dealer", sms.getStringExtra("sms_body"));

		// A long press on Bob's row, once confirmed, deletes him from both the table and the list.
		dealers.getChildAt(1).performLongClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("ann@shop.com", query("select group_concat(email) from dealer"));
		assertEquals(1, dealers.getChildCount());
	}

	@Test
	public void saving_a_known_email_on_a_fresh_form_updates_that_dealer() {
		dealer(1, "Ann", "ann@shop.com", "555");
		dealer(2, "Bob", "bob@shop.com", "666");
		DealerDetailsEditor editor = open(DealerDetailsEditor.class);
		fill(editor, "Bob", "bob@shop.com", "777", "Side St");
		click(editor, R.id.save_dealer_profile_button);
		// Bob keeps id 2 and gets the new phone number, and Ann is untouched: a known email
		// updates that dealer even when no row was tapped first.
		assertEquals("1:Ann:555,2:Bob:777", query("select group_concat(id||':'||name||':'||telephone) from (select * from dealer order by id)"));
	}

	@Test
	public void empty_field_or_bad_email_stores_nothing() {
		DealerDetailsEditor editor = open(DealerDetailsEditor.class);
		// A name of only blanks counts as empty, and the toast starts with that field's title.
		fill(editor, " ", "ann@shop.com", "555", "Main St");
		click(editor, R.id.save_dealer_profile_button);
		assertTrue(toast(), toast().startsWith("Dealer name"));
		fill(editor, "Ann", "ann@", "555", "Main St");
		click(editor, R.id.save_dealer_profile_button);
		assertEquals("Error: invalid email address", toast());
		assertEquals("0", query("select count(*) from dealer"));
	}

	@Test
	public void open_each_profile_type_of_a_dealer() {
		dealer(7, "Ann", "ann@shop.com", "555");
		OpenDealerStockProfile profile = open(OpenDealerStockProfile.class);
		Spinner types = profile.findViewById(R.id.profile_type_spinner);
		Class<?>[] screens = { StocksRegister.class, InstallmentPlanner.class, InstallmentsRegister.class };
		type(profile, R.id.dealer_email_edittext, "ann@shop.com");
		// Spinner position i must start screens[i], and each start carries the dealer id as the
		// String "7".
		for (int position = 2; position >= 0; position--) {
			types.setSelection(position);
			idle();
			click(profile, R.id.open_dealer_stock_profile_button);
			Intent intent = started();
			assertEquals(screens[position].getName(), intent.getComponent().getClassName());
			assertEquals("7", intent.getStringExtra("dealer_id"));
		}
	}

	@Test
	public void unknown_dealer_bad_or_empty_email_opens_nothing() {
		dealer(7, "Ann", "ann@shop.com", "555");
		OpenDealerStockProfile profile = open(OpenDealerStockProfile.class);
		// The empty case shows the field's title, a colon, and then the shared fill-the-form
		// message.
		String[][] cases = { { "bob@shop.com", "Error: the dealer does not exist" },
				{ "ann", "Error: invalid email address" },
				{ "", "Dealer email address: Please fill the whole form completely" } };
		for (String[] c : cases) {
			type(profile, R.id.dealer_email_edittext, c[0]);
			click(profile, R.id.open_dealer_stock_profile_button);
			assertEquals(c[1], toast());
		}
		// None of the three cases started a screen.
		assertEquals(null, started());
	}
}
