package net.alvevik.mobilepos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the screens: view ids, message boxes, form checks, and the intents that hand
 * messages and receipts to other apps.
 */
public class UtilityClass {

	/**
	 * A new id on each call for the rows built in code. View.generateViewId stays below the
	 * 0x01000000 range, so it never clashes with the ids aapt assigns.
	 */
	public static int generateViewId() {
		return View.generateViewId();
	}

	public static void messageBox(Context context, int message_id) {
		new AlertDialog.Builder(context)
				.setMessage(message_id)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * False, with a message naming the field, when any of the views holds only blanks; the two
	 * arrays pair up by index.
	 */
	public static boolean isFormCompleted(Activity activity, int[] view_ids, int[] title_ids) {
		// title_ids must be at least as long as view_ids. The loop stops at the first empty field,
		// so only one toast is shown.
		for (int i = 0; i < view_ids.length; i++) {
			TextView view = activity.findViewById(view_ids[i]);
			if (view.getText().toString().trim().isEmpty()) {
				Toast.makeText(activity, activity.getString(title_ids[i]) + ": "
						+ activity.getString(R.string.please_fill_the_whole_form_completely),
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	public static boolean isFormCompleted(Activity activity, int view_id, int title_id) {
		return isFormCompleted(activity, new int[] { view_id }, new int[] { title_id });
	}

	public static boolean isValidEmail(String email) {
		// A null address is false rather than an exception.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void email_results(Context context, String message, String email_address) {
		// With ACTION_SENDTO and a mailto: URI, only apps that send email answer. If none is
		// installed, startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email_address));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		context.startActivity(intent);
	}

	public static void sms_results(Context context, String message, String phone_number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone_number));
		// Messaging apps read the text from "sms_body"; Intent has no constant for it.
		intent.putExtra("sms_body", message);
		context.startActivity(intent);
	}

	/** Lets the user pick the email app that sends the receipt. */
	public static void email_receipt_as_html(Context context, String receipt_id, String html_content) {
		// The subject doubles as the chooser's title.
		String subject = context.getString(R.string.your_receipt_number) + " " + receipt_id;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, html_content);
		context.startActivity(Intent.createChooser(intent, subject));
	}

	/** A short fade out and back in, as feedback for a tapped view. */
	public static void blink(View view) {
		// REVERSE with one repeat fades to 0.2 over 150 ms and back over 150 ms, so the blink
		// takes 300 ms in all.
		Animation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(150);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(1);
		view.startAnimation(animation);
	}

	/**
	 * Copies each file of the app's assets into getFilesDir()/LEBPOS. Entries that can't be read
	 * as files (folders) are skipped.
	 */
	public static void copyAssets(Context context) {
		AssetManager assets = context.getAssets();
		File folder = new File(context.getFilesDir(), "LEBPOS");
		String[] names;
		try {
			// "" lists the top level of the assets only.
			names = assets.list("");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (names == null) return;
		// mkdirs does nothing when the folder already exists.
		folder.mkdirs();
		for (String name : names) {
			// FileOutputStream truncates, so a file of the same name already in the folder is
			// overwritten.
			try (InputStream in = assets.open(name);
					OutputStream out = new FileOutputStream(new File(folder, name))) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				// a folder, or a file that can't be read: nothing to copy
			}
		}
	}
}
