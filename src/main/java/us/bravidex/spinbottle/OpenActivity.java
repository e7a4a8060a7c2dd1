/*
 * Runs the start screen. It initialises the ad SDK and splash, sends the play, policy, menu and
 * banner taps to showAd, and opens BottleActivity from the go button. It then finds which of nine
 * listed packages are not installed and shows up to four of their icons, each opening its store
 * page. A self-reposting handler callback animates one shown icon every 6 seconds, and onDestroy
 * removes it. With a network present, PackageFetchTask downloads a text naming a package; if that
 * package is missing, BitmapFetchTask loads a banner whose tap opens that package's store page.
 */
package us.bravidex.spinbottle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OpenActivity extends Activity {

	private ImageView goButton;
	private ImageView abButton;
	/**
	 * Parallel to iconResources: entry i uses iconResources[i], so both arrays need the same order
	 * and length.
	 */
	private static final String[] packageNames = {"us.bravidex.schoolbell", "us.bravidex.flashonsms", "us.bravidex.thermometer", "us.fakecall.bravidex", "us.bravidex.clapphonefinder", "us.bravidex.xperror", "us.bravidex.bigzoom", "us.bravidex.whistlephonefinder", "us.scarefriends.bravidex"};
	private static final int[] iconResources = {R.drawable.schoolbell, R.drawable.flashonsms, R.drawable.thermo, R.drawable.fakecall, R.drawable.clap, R.drawable.xpeerors, R.drawable.bigzoom, R.drawable.whistle, R.drawable.scare};
	/**
	 * These are static and shared by every instance; onCreate clears the lists before refilling
	 * them, so a new creation does not add duplicates.
	 */
	private static ImageView[] appIcons = new ImageView[4];
	private static List<String> missingPackages = new ArrayList<String>();
	private static List<Integer> missingIcons = new ArrayList<Integer>();
	/**
	 * Number of icons actually shown. Icons fill slots from 0 upward, so any index below this
	 * count is a visible icon.
	 */
	private int appCount = 0;
	private Handler handler = new Handler();
	ImageView adBanner;
	/**
	 * Package named by the downloaded text, set only when it is not installed; showBanner requires
	 * it.
	 */
	String adPackage;

	Interstitial interstitial = null;
	private Context context = this;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = false;        
		if (item.getItemId() == R.id.action_settings2)
		{
			new AlertDialog.Builder(context)
			.setTitle("PLAY")
			.setCancelable(false)
			.setMessage("Do you want to kiss someone? Play in spinning bottle! Spin the bottle and check who you have to kiss!")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					showAd();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
			val = true;
		}
		else
			val = super.onOptionsItemSelected(item);
		return val;
	}

	private void showAd() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if(interstitial.isAdLoaded()) {
				interstitial.showAd();
				interstitial.loadAd();
			}
			else {
				StartAppAd.showAd(this); 
				interstitial.loadAd();
			}
		}
		else {
			StartAppAd.showAd(this); 
		}
	}

	@Override
	public void onBackPressed() {
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Initialised before the splash and before any StartAppAd call that showAd can make later.
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig().setTheme(SplashConfig.Theme.BLAZE));

		setContentView(R.layout.open);

		// The interstitial is created only on ICE_CREAM_SANDWICH and later, matching the check
		// showAd makes before using it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			interstitial = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitial.loadAd();
		}

		final TextView policy = (TextView) findViewById(R.id.policy);
		policy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setTitle("Privacy policy")
				.setCancelable(false)
				.setMessage("Privacy policy is available under: https://docs.example/privacy-policy")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						showAd();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
		});

		// Until a downloaded banner arrives, tapping this view only shows an ad; showBanner later
		// replaces this listener.
		adBanner = (ImageView) findViewById(R.id.imageView3);	
		adBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAd();
			}
		});

		//get packge to install
		if(isNetworkAvailable()) {
			// The download runs in the background and its result is handled on the UI thread,
			// possibly after the rest of onCreate has finished.
			new PackageFetchTask(this).execute(new String[]{"http://apps.example/promo/ads.html"});
		}

		goButton = (ImageView) findViewById(R.id.go);
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), BottleActivity.class));
			}
		});
		abButton = (ImageView) findViewById(R.id.ab);		
		abButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setTitle("PLAY")
				.setCancelable(false)
				.setMessage("Do you want to kiss someone? Play in spinning bottle! Spin the bottle and check who you have to kiss!")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						showAd();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
		});

		appIcons[0] = (ImageView) findViewById(R.id.h1);
		appIcons[1] = (ImageView) findViewById(R.id.h2);
		appIcons[2] = (ImageView) findViewById(R.id.h3);
		appIcons[3] = (ImageView) findViewById(R.id.h4);

		// Missing packages keep their list order. For example, if only the first two are
		// installed, the four icons show the third to sixth entries.
		missingPackages.clear();
		missingIcons.clear();
		for(int i = 0; i < packageNames.length; i++) {
			if(!isPackageInstalled(packageNames[i], context)) {			
				missingPackages.add(packageNames[i]);
				missingIcons.add(iconResources[i]);
			}
		}

		// Fills at most four slots; with fewer missing packages, the later slots keep the
		// visibility the layout gave them.
		for(int i = 0; i < appIcons.length; i++) {
			if(missingIcons.size() > i) {
				appCount++;
				appIcons[i].setVisibility(View.VISIBLE);
				appIcons[i].setImageResource(missingIcons.get(i));	

				// Final copy of i, so each listener opens its own slot's package.
				final int appNum = i;

				appIcons[i].setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// If no app handles the market link, startActivity throws and an ad is
						// shown instead.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + missingPackages.get(appNum)));
							startActivity(intent);
						}
						catch (Exception e) {
							showAd();
						}				    	
					}
				});  
			}
		}

		// Every 6 seconds, a random index below appCount picks a shown icon to play the otherapps
		// animation. The runnable reposts itself, so it continues until onDestroy clears the
		// handler.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// only animate when at least one app icon is shown
				if (appCount > 0) {
					Animation anim = AnimationUtils.loadAnimation(OpenActivity.this, R.anim.otherapps);
					appIcons[new Random().nextInt(appCount)].startAnimation(anim);
				}
				handler.postDelayed(this, 6000);
			}


		}, 6000);			
	}

	@Override
	protected void onDestroy() {
		// Removes the self-reposting animation callback so it stops with the activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True whenever any active network exists; whether the server can be reached is not
		// checked, and a failed download later returns null.
		return connectivityManager.getActiveNetworkInfo() != null;
	}

	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Only the NameNotFoundException matters here; the returned info is unused.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Downloads the promo text off the UI thread, then parses it on the UI thread in
	 * onPostExecute.
	 */
	private class PackageFetchTask extends AsyncTask<String, Integer, String> {
		private Context context;

		public PackageFetchTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... urls) {
			return downloadText(urls);
		}

		@Override
		protected void onPostExecute(String result) {
			parsePackageName(result);
		}

		/* Downloads the text at the URL */
		protected String downloadText(String... stringUrls)
		{
			InputStream stream = null;
			try {
				URL url = new URL(stringUrls[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Waits up to 15 seconds to connect and 10 seconds per read; any exception makes
				// this return null, which parsePackageName ignores.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				stream = connection.getInputStream();

				return readStream(stream, 1000);
			} catch (Exception e) {
				return null;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		public String readStream(InputStream stream, int maxLength) throws IOException, UnsupportedEncodingException {
			Reader reader = new InputStreamReader(stream, "UTF-8");        
			char[] rawBuffer = new char[maxLength];
			// One read returns at most maxLength (1000) characters and may return fewer than the
			// stream holds; only what arrived is kept.
			int length = reader.read(rawBuffer);
			return new String(rawBuffer, 0, length);
		}

		/* Parses the package name from the first "key=value" token */
		protected void parsePackageName(String result) {
			if (result != null && result.length() > 0) {
				try {
					// Takes the first space-separated token and its second '='-separated field;
					// for "id=a.b.c more" the package is "a.b.c". A token without '=' throws on
					// parts[1], and the catch below ignores it.
					String[] tokens = result.split(" ");
					String[] parts = tokens[0].split("=");
					String packageName = parts[1];

					if (!isPackageInstalled(packageName, context)) {
						adPackage = packageName;				
						// The banner is fetched only when there is an uninstalled package to link
						// to.
						new BitmapFetchTask().execute(new String[]{"http://apps.example/promo/ads.png"});
					}				
				} catch (Exception e) {}
			}
		}  
	}


	/* AsyncTask subclass to perform the banner image download */
	private class BitmapFetchTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			return downloadBitmap(urls);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBanner(result);
		}

		/* Downloads bitmap from URL */
		protected Bitmap downloadBitmap(String... stringUrls) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(stringUrls[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();

				InputStream input = connection.getInputStream();
				// decodeStream gives null for data it cannot decode, and an IOException also
				// leaves null; showBanner then does nothing.
				bitmap = BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/* Shows downloaded banner */
		protected void showBanner(Bitmap bitmap) {
			// Both an image and a package are required; otherwise the banner keeps its earlier
			// state and its showAd action.
			if (bitmap != null && adPackage != null) {
				adBanner.setVisibility(View.VISIBLE);
				adBanner.setImageBitmap(bitmap);
				// Replaces the showAd listener set in onCreate. A failed store launch is ignored
				// here instead of falling back to an ad.
				adBanner.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + adPackage));
							startActivity(intent);
						}
						catch (Exception e) {}				    	
					}
				});  
				Animation anim = AnimationUtils.loadAnimation(OpenActivity.this, R.anim.houseads);
				adBanner.startAnimation(anim);
			}
		}
	}
}
