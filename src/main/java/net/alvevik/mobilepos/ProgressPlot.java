/*
 * Fills days with the last NUMBER_OF_DAYS dates, reads each day's summed income from the app's
 * SQLite file into daily_income, and hands both arrays to an IncomeGraph that draws them. The date
 * strings come first because they serve both as the query's bounds and as the keys that place each
 * result row. If the database can't be opened or read, a toast shows and the graph is still drawn,
 * with every day at zero.
 */
package net.alvevik.mobilepos;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * A bar graph of the shop's income per day over the last 30 days up to today. A day's income
 * sums the same three sources as the daily report: receipts, paid stock and paid installments.
 */
public class ProgressPlot extends Activity {

	static final int NUMBER_OF_DAYS = 30;

	/** days[i] is a date as yyyy-MM-dd, oldest first; daily_income[i] is its income. */
	String[] days = new String[NUMBER_OF_DAYS];
	double[] daily_income = new double[NUMBER_OF_DAYS];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Calendar calendar = Calendar.getInstance();
		// Steps back 29 days (1 - 30), so the loop below ends on today rather than tomorrow.
		calendar.add(Calendar.DAY_OF_MONTH, 1 - NUMBER_OF_DAYS);
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		for (int i = 0; i < NUMBER_OF_DAYS; i++) {
			days[i] = date_format.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		try {
			SQLiteDatabase mdb = SQLiteDatabase.openDatabase(getFilesDir() + File.separator
					+ "LEBPOS/cashier.sqlite3", null, SQLiteDatabase.OPEN_READONLY);
			// With union all, equal rows are kept; plain union would count two receipt lines of
			// the same price on one day only once. The between filter compares text, and
			// yyyy-MM-dd strings sort in date order.
			String query = "select day, sum(amount) from ("
					+ " select date(receipt.timestamp) as day, receipt_barcode.barcode_price as amount from receipt, receipt_barcode where receipt_barcode.rcpt_id=receipt.id"
					+ " union all select date_paid, price_at_request from dealer_barcode where is_paid=1"
					+ " union all select payment_date, installment_amount from single_installment where is_paid=1"
					+ ") where day between ? and ? group by day";
			Cursor c = mdb.rawQuery(query, new String[] { days[0], days[NUMBER_OF_DAYS - 1] });
			while (c.moveToNext()) {
				// A date in any other text form gives -1 and is dropped, and days with no rows
				// keep their zero.
				int index = Arrays.asList(days).indexOf(c.getString(0));
				if (index >= 0) daily_income[index] = c.getDouble(1);
			}
			c.close();
			mdb.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.error_creating_database_file, Toast.LENGTH_LONG).show();
		}

		setContentView(new IncomeGraph(this, days, daily_income));
	}

	/** One bar per day, its height in proportion to the largest day; a day without income has none. */
	static class IncomeGraph extends View {
		final String[] days;
		final double[] income;
		final Paint bar_paint = new Paint();
		final Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		IncomeGraph(Context context, String[] days, double[] income) {
			super(context);
			this.days = days;
			this.income = income;
			bar_paint.setColor(Color.rgb(46, 125, 50));
			text_paint.setColor(Color.BLACK);
			text_paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			float text_height = text_paint.getTextSize();
			float left = text_height, right = getWidth() - text_height;
			float top = text_height * 2, bottom = getHeight() - text_height * 2;
			double max = 0;
			// If no day is above zero, max stays 0; skipping the non-positive days below means it
			// is never divided by.
			for (double amount : income) max = Math.max(max, amount);

			canvas.drawLine(left, bottom, right, bottom, text_paint);
			float bar_width = (right - left) / income.length;
			for (int i = 0; i < income.length; i++) {
				if (income[i] <= 0) continue;
				// With max 200, income 50 and 400 px between top and bottom, the bar rises 100 px
				// above the baseline.
				float bar_top = bottom - (float) (income[i] / max) * (bottom - top);
				canvas.drawRect(left + i * bar_width + 1, bar_top, left + (i + 1) * bar_width - 1, bottom, bar_paint);
			}

			canvas.drawText(String.valueOf(max), left, text_height * 1.5f, text_paint);
			canvas.drawText(days[0], left, bottom + text_height * 1.5f, text_paint);
			// The paint is reused on every draw, so alignment is set back to LEFT after the
			// right-hand date.
			text_paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(days[days.length - 1], right, bottom + text_height * 1.5f, text_paint);
			text_paint.setTextAlign(Paint.Align.LEFT);
		}
	}
}
