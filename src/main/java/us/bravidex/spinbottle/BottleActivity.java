/*
 * Runs the spin screen. A tap on the spin button starts a background loop that every 30 ms asks
 * BottleSurface to turn the bottle by the current spinSpeed. Meanwhile a chain of randomly delayed
 * handler callbacks lowers that speed from 20 to 15, 10 and 5, then stops the loop and shows the
 * button again. The clicked, spinning, spinThread and spinSpeed fields are the state shared by the
 * tap handler, the loop thread and the delayed callbacks. Every fifth spin and the menu's play
 * dialog go through showAd, which prefers a loaded interstitial and otherwise falls back to
 * StartAppAd.
 */
package us.bravidex.spinbottle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.appnext.ads.interstitial.Interstitial;
import com.startapp.android.publish.StartAppAd;

import java.util.Random;

public class BottleActivity extends Activity {

	/**
	 * Loop condition for spinThread. Once it is cleared, the thread leaves its loop at its next 30
	 * ms wake-up.
	 */
	private boolean spinning = false;
	/**
	 * True from a tap until the slow-down chain ends, so a second tap in that time does not start
	 * another chain.
	 */
	private boolean clicked = false;
	private ImageView spinView;
	private BottleSurface surface;

	//delay
	private Handler handler = new Handler();
	private Random random = new Random();
	/**
	 * Degrees added to the bottle's rotation on each frame, because BottleSurface accumulates this
	 * value into its matrix rather than treating it as an absolute angle.
	 */
	private int spinSpeed = 5;
	/**
	 * Counts started spins; each multiple of five (5, 10, 15 and so on) also calls showAd.
	 */
	private int spinCount = 0;

	//spinning thread
	private Thread spinThread;

	Interstitial interstitial = null;
	Context context = this;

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

	/**
	 * On ICE_CREAM_SANDWICH and later the interstitial exists, because onCreate creates it under
	 * the same check. It is shown if loaded and reloaded in both branches for the next call;
	 * otherwise StartAppAd shows instead.
	 */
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
		// requestWindowFeature has to come before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.spinning);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			interstitial = new Interstitial(this, "YOUR_APPNEXT_PLACEMENT_ID");
			interstitial.loadAd();
		}
		AppStartup.with(this).run();

		surface = (BottleSurface) findViewById(R.id.bottle);
		spinView = (ImageView) findViewById(R.id.spin);

		spinView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				if(!clicked) {    						
					spinCount++;   
					spinView.setVisibility(View.INVISIBLE);
					clicked = true;
					// Top speed: at one frame per 30 ms, 20 degrees per frame is about 667 degrees
					// per second.
					spinSpeed = 20;
					// Only one loop thread runs at a time; the field is set back to null when the
					// spin ends, so the next tap builds a fresh thread.
					if(spinThread == null) {
						spinning = true;
						spinThread = new Thread() {
							@Override
							public void run() {
								try {
									while (spinning) {
										Thread.sleep(30);
										// setSpinAngle touches the view, so the call is posted to
										// the UI thread instead of being made from this background
										// thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												surface.setSpinAngle(spinSpeed);
											}
										});
									}
								} catch (InterruptedException e) {
								}
							}
						};
						spinThread.start();
					}

					if(spinCount % 5 == 0) {
						showAd(); 
					}

					// Four nested delays step the speed down: 2000 to 6999 ms at 20, then 1300 to
					// 3999 ms at 15, 900 to 2799 ms at 10 and 1000 to 2999 ms at 5. A spin
					// therefore lasts from 5.2 to about 16.8 seconds.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							spinSpeed = 15;
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									spinSpeed = 10;
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											spinSpeed = 5;
											handler.postDelayed(new Runnable() {

												@Override
												public void run() {
													spinSpeed = 1;	
													// Resetting these lets the next tap start a new
													// spin; spinSpeed stays 1 until then, but with
													// spinning false no more frames are posted.
													clicked = false;	
													spinning = false;
													spinThread = null;	
													spinView.setVisibility(View.VISIBLE);
												}

											}, random.nextInt(2000)+1000);  
										}

									}, random.nextInt(1900)+900);  
								}

							}, random.nextInt(2700)+1300);  
						}

					}, random.nextInt(5000)+2000);  
				}
				else {
					// Stops the loop immediately. The delayed callbacks already posted are not
					// cancelled, so they still run and later reset these fields and show the
					// button.
					clicked = false;	
					spinning = false;
					spinThread = null;  	
				}
			}  		
		});        
	}
}
