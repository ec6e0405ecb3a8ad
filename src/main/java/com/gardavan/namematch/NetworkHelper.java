/*
 * Asks the connectivity service for the active network and reports whether one exists and is
 * available; any exception is swallowed and read as no network.
 */
package com.gardavan.namematch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {




			public static boolean IsNetworkAvailable(Context context) {
				boolean bIsNetWorkEnable = false;
				try {
					ConnectivityManager cManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo enabledNetInfo = cManager.getActiveNetworkInfo();
					// getActiveNetworkInfo returns null when no network is active, which gives
					// false, as does a network that is present but unavailable.
					if (enabledNetInfo == null || !enabledNetInfo.isAvailable()) {
						bIsNetWorkEnable = false;
					} else {
						bIsNetWorkEnable = true;
					}
				} catch (Exception e) {
				}
				return bIsNetWorkEnable;

			}

}
