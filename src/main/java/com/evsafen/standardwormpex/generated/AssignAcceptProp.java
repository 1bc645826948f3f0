/*
 * Sets build-specific static configuration on a fixed set of init helper classes in one pass:
 * environment variant and ids, map and push flags, React host and Rnx options, resource and
 * config-center settings, push credentials, SDK logging, HTTP DNS and crash-reporting fields.
 * AcceptPropHelper reaches this class by reflection through its full name and a no-argument static
 * assign, so both must stay unchanged; the class carries DoNotStrip.
 */
package com.evsafen.standardwormpex.generated;

import com.obdetro.react.bdmap.BDMapInitHelper;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.push.PushInitHelper;
import com.obdetro.reswizard.ResWizardInitHelper;
import com.obdetro.tool.RnxToolIniter;
import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.config.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.UncaughtExceptionHandlerInitHelper;
import com.evsafen.sdk.proguard.DoNotStrip;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.update.OriginUpdateInitHelper;

@DoNotStrip
public class AssignAcceptProp {
	/**
	 * Only plain assignments with no checks, so calling it again just writes the same values
	 * again.
	 */
	public static void assign() {
		GlobalEnvInitHelper.variantName = "release";
		BDMapInitHelper.enableBeaconLog = false;
		PushInitHelper.nativeBind = false;
		ReactHostManager.waitQPUpdate = false;
		ReactHostManager.waitQPTimeout = 4000;
		RnxInitHelper.mainProjectId = "garronix-school";
		RnxInitHelper.keepScreenOn = false;
		RnxInitHelper.betaJSBranch = "master";
		RnxInitHelper.defaultJSMode = "beta";
		RnxInitHelper.scheme = "bfengxuetang";
		RnxInitHelper.backTimerEnable = false;
		RnxInitHelper.enableV8 = false;
		RnxInitHelper.preInitX5 = false;
		RnxInitHelper.enableBlockMonitor = false;
		RnxInitHelper.enableBlockCrash = false;
		RnxToolIniter.backTimerEnable = false;
		ResWizardInitHelper.sAutoUpdate = true;
		ResWizardInitHelper.sUseBetaServerHost = true;
		ConfigCenterInitHelper.sInitTime = 600000;
		OriginUpdateInitHelper.sIsShopUpdate = false;
		// The release and beta push credentials receive identical values in this build.
		MiPushIniter.sAppId = "YOUR_MIPUSH_APP_ID";
		MiPushIniter.sAppKey = "YOUR_MIPUSH_APP_KEY";
		MiPushIniter.sAppIdBeta = "YOUR_MIPUSH_APP_ID";
		MiPushIniter.sAppKeyBeta = "YOUR_MIPUSH_APP_KEY";
		SdkInitHelper.sEnableGlobalTrafficControl = false;
		SdkInitHelper.sEnableClientAuthentication = true;
		SdkInitHelper.sLogImpl = "Default";
		SdkInitHelper.sEnableJSLog = true;
		SdkInitHelper.sUELogSendTimeInterval = 10000;
		SdkInitHelper.sUELogReleaseRemoteUrl = "https://log.example/stat/app/log/v2";
		SdkInitHelper.sLocalLogEnableEncryption = false;
		SdkInitHelper.sLocalLogEnableCompression = true;
		SdkInitHelper.sEnableNetworkWMonitorLog = true;
		SdkInitHelper.sEnableNetworkDetailLog = false;
		SdkInitHelper.sLogCrType = "STRIP";
		// The negative size is stored as given, and SdkInitHelper decides how to read it.
		SdkInitHelper.sLogCrDirSize = -1;
		SdkInitHelper.sEnableStorageMonitor = false;
		SdkInitHelper.sHttpDnsEnable = true;
		SdkInitHelper.sHttpDnsAppKey = "YOUR_HTTPDNS_APP_KEY";
		SdkInitHelper.sHttpDnsId = "YOUR_HTTPDNS_ID";
		SdkInitHelper.sHttpDnsKey = "YOUR_HTTPDNS_KEY";
		SdkInitHelper.sHttpDnsWaitMs = 1000;
		SdkInitHelper.sHttpDnsLogPercent = 10;
		SdkInitHelper.sEnableRecoveryModel = false;
		SdkInitHelper.sJSRequestPermission = false;
		UncaughtExceptionHandlerInitHelper.sInitBreakPad = true;
		UncaughtExceptionHandlerInitHelper.sInitJavaCrashCollector = true;
		// The version name and code are stored as strings, not numbers.
		UncaughtExceptionHandlerInitHelper.versionName = "7.2.1";
		UncaughtExceptionHandlerInitHelper.versionCode = "25";
		UncaughtExceptionHandlerInitHelper.buildNumber = "eH5rbSc4Ojg5Ojg6Mic4Oj47Pz8neWJrZX5ja2QkZ2s=";
		UncaughtExceptionHandlerInitHelper.sBuglyId = "YOUR_BUGLY_ID";
		// Both ids are strings here, unlike the int vid fields in the update model classes.
		GlobalEnvInitHelper.sPid = "80082";
		GlobalEnvInitHelper.sVid = "8010025";
	}
}
