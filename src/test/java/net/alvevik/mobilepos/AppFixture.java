/*
 * Before each test, CashRegister is started through its full lifecycle and the database file it
 * creates is opened; after the test, that handle is closed. The static helpers drive screens as a
 * user would. They run the main looper after each click, so dialogs, toasts and started intents
 * are in place before a test reads them through Robolectric's shadows.
 */
package net.alvevik.mobilepos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every test starts as the app does: the launcher's first launch creates the database. Data that
 * a job only reads goes in with SQL through db, and SQL reads the results back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

	CashRegister cash_register;
	SQLiteDatabase db;

	@Before
	public void first_launch() {
		cash_register = Robolectric.buildActivity(CashRegister.class).setup().get();
		// The path must match the one the app uses, getFilesDir()/LEBPOS/cashier.sqlite3; without
		// a create flag, opening fails if the launch did not make the file.
		db = SQLiteDatabase.openDatabase(cash_register.getFilesDir() + "/LEBPOS/cashier.sqlite3", null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	@After
	public void close_database() {
		db.close();
	}

	/**
	 * An Integer value goes in as an int extra and any other value, when a name is given, as a
	 * String. So open(X, "dealer_id", "1") and open(X, "installment_plan_id", 1) differ in type,
	 * and with no name and no Integer nothing is added.
	 */
	static <T extends Activity> T open(Class<T> screen, String extra, Object value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
		else if (extra != null) intent.putExtra(extra, (String) value);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null, null);
	}

	String query(String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			// Returns the first column of the first row, or null when there are no rows; the
			// cursor is closed either way.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	void item(String barcode, String name, double price) {
		// Positional insert: the values fill the item table's four columns in order, the last
		// being a fixed category.
		db.execSQL("insert into item values (?,?,?,'Drinks')", new Object[] { barcode, name, price });
	}

	void dealer(int id, String name, String email, String phone) {
		db.execSQL("insert into dealer(id,name,address,email,telephone) values (?,?,'Main St',?,?)",
				new Object[] { id, name, email, phone });
	}

	/**
	 * today(-1) is yesterday, in the same yyyy-MM-dd form that ProgressPlot uses for its days.
	 */
	static String today(int days_from_today) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days_from_today);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
	}

	/** As the user does: focus the field, then type. */
	static void type(Activity screen, int id, String text) {
		TextView field = screen.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	static void click(Activity screen, int id) {
		click(screen.findViewById(id));
	}

	static void click(View view) {
		view.performClick();
		// Runs whatever the click posted, such as a dialog or a toast, before the caller checks
		// for it.
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((android.view.ViewGroup) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	static String toast() {
		// Returns only the latest toast, so an earlier one is still returned if the action showed
		// none.
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void answer(int button) {
		click(dialog().getButton(button));
	}

	static Intent started() {
		// Each call takes the next started intent off the queue, so the same intent never comes
		// back twice; null means none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void assertStarted(Class<?> screen) {
		Intent intent = started();
		// A null intent compares as null, which gives an assertion message instead of a
		// NullPointerException.
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
	}

	/** Installs an app that answers the intent filter's action and type, as a real app would. */
	static void install(String package_name, String activity, String action, String type) throws Exception {
		ComponentName component = new ComponentName(package_name, activity);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
		// never match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null) filter.addDataType(type);
		packages.addIntentFilterForActivity(component, filter);
	}
}
