/*
 * Checks the options menus: which screen each item starts, how many items each screen's menu
 * builds, and the about, tutorial and share actions. SCREENS pairs each item id with the screen it
 * should open, and WITH_MENU lists the screens whose menus are built and tried. screen opens a
 * screen with a dealer id. select fires one item on it and calls idle before the started intent is
 * read.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuTest extends AppFixture {

	/**
	 * LinkedHashMap keeps insertion order, so the items are tried in the same order every run.
	 */
	static final Map<Integer, Class<?>> SCREENS = new LinkedHashMap<>();
	static {
		SCREENS.put(R.id.menu_item_cash_register, CashRegister.class);
		SCREENS.put(R.id.menu_item_update_barcode_number, UpdateBarcodeNumber.class);
		SCREENS.put(R.id.menu_item_receipt_editor, ReceiptEditor.class);
		SCREENS.put(R.id.menu_item_dealer_details_editor, DealerDetailsEditor.class);
		SCREENS.put(R.id.menu_item_open_dealer_stock_profile, OpenDealerStockProfile.class);
		SCREENS.put(R.id.menu_item_stockers_list, StockersList.class);
		SCREENS.put(R.id.menu_item_installmenters_list, InstallmentersList.class);
		SCREENS.put(R.id.menu_item_daily_report, DailyIncomeReport.class);
		SCREENS.put(R.id.menu_item_progress_graph_report, ProgressPlot.class);
		SCREENS.put(R.id.menu_item_settings, ApplicationSettings.class);
		SCREENS.put(R.id.menu_item_export_database, ExportDatabase.class);
		SCREENS.put(R.id.menu_item_import_database, ImportDatabase.class);
		SCREENS.put(R.id.menu_item_our_apps, OtherApps.class);
	}

	/**
	 * Each of these is expected to build a 17-item menu in the test below.
	 */
	static final Class<?>[] WITH_MENU = { CashRegister.class, UpdateBarcodeNumber.class, ReceiptEditor.class,
			DealerDetailsEditor.class, OpenDealerStockProfile.class, StocksRegister.class, StockersList.class,
			InstallmentersList.class, InstallmentsRegister.class, DailyIncomeReport.class, ApplicationSettings.class };

	@SuppressWarnings("unchecked")
	static Activity screen(Class<?> screen) {
		// Every screen gets dealer_id "1" whether it reads it or not, so dealer screens open the
		// same way as the rest.
		return open((Class<Activity>) screen, "dealer_id", "1");
	}

	static void select(Activity screen, int item) {
		screen.onOptionsItemSelected(new RoboMenuItem(item));
		idle();
	}

	@Test
	public void every_screen_menu_opens_the_screens() {
		for (Map.Entry<Integer, Class<?>> item : SCREENS.entrySet()) {
			// The cash register item is not tried on the cash register itself, so this loop
			// asserts only starts of other screens.
			if (item.getValue() != CashRegister.class) {
				select(screen(CashRegister.class), item.getKey());
				assertStarted(item.getValue());
			}
		}
		for (Class<?> with_menu : WITH_MENU) {
			RoboMenu menu = new RoboMenu(cash_register);
			screen(with_menu).onCreateOptionsMenu(menu);
			// The screen's class name is the assertion message, so a wrong count names the screen
			// whose menu differs.
			assertEquals(with_menu.getName(), 17, menu.size());
			// A screen leaves out some items; each item it handles opens the screen named.
			for (Map.Entry<Integer, Class<?>> item : SCREENS.entrySet()) {
				select(screen(with_menu), item.getKey());
				// A null intent passes unchecked; otherwise the started component has to match the
				// screen SCREENS maps that item to.
				Intent intent = started();
				if (intent != null) assertEquals(with_menu.getName(), item.getValue().getName(), intent.getComponent().getClassName());
			}
		}
	}

	@Test
	public void about_tutorial_and_share() throws Exception {
		select(cash_register, R.id.menu_item_about);
		// The about item shows an alert dialog whose message is the about_message string.
		assertEquals(cash_register.getString(R.string.about_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		select(screen(DealerDetailsEditor.class), R.id.menu_item_application_tutorial);
		Intent video = started();
		// Action and data string are compared as one line, so a mismatch in either shows both.
		assertEquals(Intent.ACTION_VIEW + " vnd.youtube://00000000000", video.getAction() + " " + video.getDataString());

		select(screen(StockersList.class), R.id.menu_item_share);
		// With no share target installed, the app shows a toast and starts nothing. Once install
		// registers an ACTION_SEND handler for text/plain under that package, the same item starts
		// it with the app's download link as the text.
		assertEquals("Please install Facebook", toast());
		assertEquals(null, started());
		install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", Intent.ACTION_SEND, "text/plain");
		select(screen(StockersList.class), R.id.menu_item_share);
		Intent share = started();
		assertEquals("com.facebook.katana", share.getComponent().getPackageName());
		assertEquals(cash_register.getString(R.string.this_app_download_url), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void other_apps_shows_the_page_of_its_setting() {
		WebView page = open(OtherApps.class).other_apps_webview;
		assertNotNull(page);
		// The web view's last loaded URL has to equal the other_apps_url string resource.
		assertEquals(page.getContext().getString(R.string.other_apps_url), shadowOf(page).getLastLoadedUrl());
	}
}
