package com.selvito.scanner.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * <p>CLASS: AdHelper</p>
 */
@SuppressWarnings("WeakerAccess")
public class AdHelper
{
	// Ad unit IDs
	private static final String bannerAdUnitId = AppUtils.shiftChars("42\\2AA\\AF3\\bbhccfbaeh_bfcea^eddhb_fdah");
	/**
	 * Both unit IDs pass through AppUtils.shiftChars once, when the class loads.
	 */
	private static final String interstitialAdUnitId = AppUtils.shiftChars("42\\2AA\\AF3\\bbhccfbaeh_bfcea^dffg_a`hfg");
	
	// Local fields
	private static boolean initialized = false;
	/**
	 * Holds null for no ad, Boolean.TRUE while a load is in flight, or the loaded ad once it is
	 * ready to show.
	 */
	private static Object interstitialAd = null;
	
	
	/**
	 * createAdRequest
	 */
	private static com.google.android.gms.ads.f createAdRequest()
	{
		return new com.google.android.gms.ads.f.a_2().c();
	}
	
	
	/**
	 * createBannerFragment
	 */
	public static Fragment createBannerFragment()
	{
		return new BannerFragment();
	}
	
	/**
	 * initialize
	 */
	public static void initialize(Context context)
	{
		// Determine if already initialized
		if (initialized)
		{
			return;
		}
		
		// Determine if context was passed
		if (context == null)
		{
			return;
		}
		
		// Determine if running on UI thread
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			return;
		}
		
		Logger.log("Advertising - Initialize: 1");
		// The application context is used, so this static state never holds an activity.
		context = context.getApplicationContext();
		
		// Initialize the ads sdk
		try
		{
			com.google.android.gms.ads.o.a(context);
			com.google.android.gms.ads.o.b(true);
			com.google.android.gms.ads.o.c(0F);
		}
		catch (Exception e)
		{
			// Ignore
		}
		
		Logger.log("Advertising - Initialize: 2");
		// This is set even if the SDK calls threw, so initialization is never retried.
		initialized = true;
		
		// Create the interstitial ad
		Logger.log("Advertising - Initialize: 3");
		loadInterstitial(context);
	}
	
	/**
	 * loadInterstitial
	 */
	private static void loadInterstitial(Context context)
	{
		// Determine if context was passed
		if (context == null)
		{
			return;
		}
		
		// Determine if already loaded or loading
		if (interstitialAd != null)
		{
			return;
		}
		
		// Load the interstitial
		try
		{
			context = context.getApplicationContext();
			Logger.log("Advertising - Loading Interstitial");
			
			// After this call the field becomes Boolean.TRUE until one of the callbacks replaces
			// it.
			com.google.android.gms.ads.b0.a_2.a(context, interstitialAdUnitId, createAdRequest(), new com.google.android.gms.ads.b0.b_2()
			{
				/**
				 * onAdFailedToLoad
				 */
				@Override
				public void a(com.google.android.gms.ads.m error)
				{
					// Clearing the field on failure lets the next loadInterstitial call retry.
					interstitialAd = null;
					Logger.logFormat("Advertising - Interstitial Failed: %s", error);
				}
				
				/**
				 * onAdLoaded
				 */
				@Override
				public void b(@NonNull com.google.android.gms.ads.b0.a_2 interstitial)
				{
					interstitialAd = interstitial;
					Logger.log("Advertising - Interstitial Loaded");
					// Posts an event so listeners know an interstitial is now ready to show.
					EventBus.post("InterstitialAdLoaded");
				}
			});
			
			// Mark the interstitial as loading
			interstitialAd = Boolean.TRUE;
		}
		catch (Exception e)
		{
			// Ignore
		}
	}
	
	/**
	 * showInterstitial
	 */
	public static boolean showInterstitial(Activity activity)
	{
		// Determine if context was passed
		if (activity == null)
		{
			return false;
		}
		
		// Determine if running on UI thread
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			return false;
		}
		
		// Initialize the ads sdk
		initialize(activity);
		
		// Show the interstitial
		try
		{
			// Show previously loaded interstitial
			if (interstitialAd instanceof com.google.android.gms.ads.b0.a_2)
			{
				Logger.log("Advertising - Showing Interstitial");
				com.google.android.gms.ads.b0.a_2 interstitial = (com.google.android.gms.ads.b0.a_2)interstitialAd;
				// The field is cleared before showing, so the same ad is never shown twice.
				interstitialAd = null;
				interstitial.d(activity);
			}
			
			// No interstitial loaded yet
			else
			{
				// This path also covers the Boolean.TRUE loading marker.
				return false;
			}
		}
		catch (Exception e)
		{
			// The finally block runs on every return, but it only starts a load when the field is
			// null.
			return false;
		}
		finally
		{
			// Prepare the next interstitial
			loadInterstitial(activity);
		}
		
		// Successfully showing interstitial
		return true;
	}
	
	
	/**
	 * <p>CLASS: BannerFragment</p>
	 */
	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	public static class BannerFragment extends Fragment
	{
		// Local fields
		private FrameLayout bannerContainer;
		private com.google.android.gms.ads.i bannerView;
		
		
		/**
		 * Fragment lifecycle callback, forwarded to the banner view
		 */
		@Override
		public void onResume()
		{
			super.onResume();
			
			if (bannerView != null)
			{
				try
				{
					bannerView.d();
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
		
		/**
		 * onCreateView
		 */
		@SuppressWarnings({"deprecation", "WrongConstant"})
		@Nullable
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
		{
			// Initialize ads
			Context context = requireContext();
			initialize(context);
			
			// Create the container
			bannerContainer = new FrameLayout(context);
			// The container is returned even if banner creation throws, so the fragment always has
			// a view.
			bannerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// Create the banner
			try
			{
				// Create the ad size
				com.google.android.gms.ads.g bannerSize = com.google.android.gms.ads.g.a(context, AppUtils.getScreenWidthDp(context));
				Logger.logFormat("Advertising - Creating Banner: %d x %d", bannerSize.d(), bannerSize.b());

				// Create the banner view
				bannerView = new com.google.android.gms.ads.i(context);
				bannerView.setAdSize(bannerSize);
				bannerView.setAdUnitId(bannerAdUnitId);
				bannerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				bannerView.setAdListener(new com.google.android.gms.ads.c_2()
				{
					/**
					 * onAdFailedToLoad
					 */
					@Override
					public void m(com.google.android.gms.ads.m error)
					{
						Logger.logFormat("Advertising - Banner Failed: %s", error);
					}
					
					/**
					 * onAdLoaded
					 */
					@Override
					public void p()
					{
						Logger.log("Advertising - Banner Loaded");
					}
				});
				
				// Add the banner
				bannerContainer.addView(bannerView);
				bannerContainer.setMinimumHeight(bannerSize.c(context));
				Logger.log("Advertising - Loading Banner");
				bannerView.b(createAdRequest());
			}
			catch (Exception e)
			{
				// Ignore
			}
			
			// Return the container
			return bannerContainer;
		}
		
		/**
		 * onDestroyView
		 */
		@Override
		public void onDestroyView()
		{
			super.onDestroyView();
			
			// Release the banner
			if (bannerView != null)
			{
				try
				{
					bannerView.a();
				}
				catch (Exception e)
				{
					// Ignore
				}
				
				// The field is cleared so the lifecycle forwards skip a released view.
				bannerView = null;
			}
		}
		
		/**
		 * Fragment lifecycle callback, forwarded to the banner view
		 */
		@Override
		public void onPause()
		{
			super.onPause();
			
			if (bannerView != null)
			{
				try
				{
					bannerView.c();
				}
				catch (Exception e)
				{
					// Ignore
				}
			}
		}
	}
}
