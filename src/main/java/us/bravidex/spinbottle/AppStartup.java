/*
 * Reads a start counter from private shared preferences, increments and saves it, and shows a
 * dialog only when the new value is exactly three. A caller gets an instance from with(activity)
 * and calls run() once per start.
 */
package us.bravidex.spinbottle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/* Start-up step of the game screen: counts its starts and, on the third, asks once to rate the app. */
public class AppStartup {

	private final Activity activity;

	private AppStartup(Activity activity) {
		this.activity = activity;
	}

	public static AppStartup with(Activity activity) {
		return new AppStartup(activity);
	}

	public void run() {
		SharedPreferences prefs = activity.getSharedPreferences("startup", Context.MODE_PRIVATE);
		// A missing key reads as 0, so the first start saves 1.
		int starts = prefs.getInt("starts", 0) + 1;
		prefs.edit().putInt("starts", starts).apply();
		// Equality, not at-least, means starts four and later never ask again.
		if(starts == 3) {
			new AlertDialog.Builder(activity)
			.setTitle("Rate us")
			.setCancelable(false)
			.setMessage("Do you like Spin the Bottle? Rate it in the store!")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
						// If no app can open the store link, startActivity throws and the empty
						// catch just lets the dialog close.
						activity.startActivity(intent);
					}
					catch (Exception e) {}
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}
	}
}
