/*
 * Collects device identifiers and hardware facts: telephony IDs, Android ID, serial, MAC and
 * Bluetooth addresses, kernel version, sensors, ABIs, CPU cores and the serving cell. Many getters
 * read the Application from ApplicationUtil and return "", null or an empty list when it is
 * absent. Telephony and serial getters also return "" when a permission is missing.
 * getSyntheticDeviceID combines several of these into one UUID, which is cached in a static field
 * and persisted to a file. getCellInfo keeps its last result for ten seconds in static fields.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsafen.GlobalEnv;
import com.evsafen.PrivacyService;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.bean.CellInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceInfoUtils {

  private static final String TAG = "DeviceInfoUtils";

  /**
   * These are interface names for getMacAddressByKey, and they also act as GlobalEnv keys whose
   * non-empty value overrides the lookup.
   */
  public static final String KEY_GLOBAL_ENV_ETH0_REPLACER = "eth0";
  public static final String KEY_GLOBAL_ENV_WLAN0_REPLACER = "wlan0";

  /**
   * Guards the first computation and persistence of sSyntheticDeviceId so that concurrent first
   * callers produce a single ID.
   */
  private static final Object SYNTHETIC_LOCK = new Object();

  /**
   * Stays null until the first successful getSyntheticDeviceID, and after that it is returned
   * without locking.
   */
  private static String sSyntheticDeviceId;


  /**
   * Looks for the ID in order: the cached field, the stored file, HookUtils.getDeviceId, then
   * IMEI, Android ID and SIM serial in turn, but only when SdkInitHelper.sJSRequestPermission is
   * false. A found source ID becomes a name-based UUID, so the same input always gives the same
   * ID, and with no source a random UUID is used. The result is written to the file either way, so
   * later runs read it back.
   */
  public static String getSyntheticDeviceID() {
    if (sSyntheticDeviceId != null) {
      return sSyntheticDeviceId;
    }
    // Checked again inside the lock because another thread may have set the ID while this one
    // waited.
    synchronized (SYNTHETIC_LOCK) {
      if (sSyntheticDeviceId != null) {
        return sSyntheticDeviceId;
      }
      String locallyStoredId = readSyntheticDeviceId();
      if (!TextUtils.isEmpty(locallyStoredId)) {
        sSyntheticDeviceId = locallyStoredId;
        return sSyntheticDeviceId;
      }
      String id = HookUtils.getDeviceId();

      if (!SdkInitHelper.sJSRequestPermission) {
        if (TextUtils.isEmpty(id)) {
          id = getIMEI();
        }
        if (TextUtils.isEmpty(id)) {
          id = getAndroidId();
        }
        if (TextUtils.isEmpty(id)) {
          id = getSimSerialNumber();
        }
      }
      try {
        if (!TextUtils.isEmpty(id)) {
          sSyntheticDeviceId = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
        } else {
          sSyntheticDeviceId = UUID.randomUUID().toString();
        }
        writeSyntheticDeviceId(sSyntheticDeviceId);
        return sSyntheticDeviceId;
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "Unsupported encoding", e);
      }
    }
    // Reached only if the utf8 encoding is reported unsupported. Nothing is cached then, so the
    // next call retries.
    return "";
  }


  private static String readSyntheticDeviceId() {
    return FileUtils.read(getStorageFile());
  }

  private static void writeSyntheticDeviceId(String sessionId) {
    FileUtils.write(getStorageFile(), sessionId);
  }

  /**
   * The file "synthetic" in the files directory is created empty when absent, and a creation
   * failure is logged while the File is still returned. Returns null when there is no Application.
   */
  private static File getStorageFile() {
    Application context = ApplicationUtil.getApplication();
    if (context == null) {
      return null;
    }
    File filesDir = context.getFilesDir();
    File storageFile = new File(filesDir, "synthetic");
    if (!storageFile.exists()) {
      try {
        storageFile.createNewFile();
      } catch (IOException e) {
        Log.e(TAG, "create file error", e);
      }
    }
    return storageFile;
  }


  /**
   * 不需要READ_PHONE_STATE权限。 缺点：有些设备获取到的ID是相同的；需要工厂复位才能还原；
   * 如果设备有多个用户，每个用户看到的ID都是相同的
   *
   */
  public static String getAndroidId() {
    Context context = ApplicationUtil.getApplication();
    if (context == null) {
      return "";
    }
    String id = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // Values that fail isValid, and one fixed value compared literally, become "".
    if (!isValid(id) || "9774d56d682e549c".equals(id)) {
      id = "";
    }
    return id;
  }

  /**
   * 申请READ_PHONE_STATE权限
   *
   */
  private static String getDeviceId() {
    // Returns "" unless privacy consent is recorded and, on API 23+, READ_PHONE_STATE is granted.
    // Without the grant it asks the top activity for the permission with request code 1000000,
    // except on a SplashActivity or when there is no activity. That call still returns "", so only
    // a later call after the grant can yield the ID.
    if (!PrivacyService.isPrivacyAgreed()) {
      return "";
    }
    Context context = ApplicationUtil.getApplication();
    if (context == null) {
      return "";
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        Activity topActivity = ActivityStackUtil.getCurrentTopActivity();
        if (topActivity == null) {
          return "";
        }
        // splash页面不做授权请求
        if (topActivity.getLocalClassName().contains("SplashActivity")) {
          Log.e(TAG, "checkPermissions: splash页 不进行授权");
          return "";
        }
        topActivity
            .requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                1000000
            );
        return "";
      }
    }
    String id = "";
    try {
      TelephonyManager tm = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      id = tm.getDeviceId();
      if (!isValid(id)) {
        id = "";
      }
    } catch (Exception e) {
      Log.e(TAG, "getDeviceId", e);
    }
    return id;
  }


  /**
   * 获取IMEI（国际移动设备识别码）
   */
  public static String getIMEI() {
    // Gives the same value as getDeviceId, including its permission request side effect.
    return getDeviceId();
  }

  /**
   * 获取SIM卡的ICCID，需要READ_PHONE_STATE权限
   */
  public static String getSimSerialNumber() {
    // Unlike getDeviceId, this never requests the permission and returns "" without it. Any
    // Throwable from TelephonyManager is logged and also gives "".
    Context context = ApplicationUtil.getApplication();
    if (context == null) {
      return "";
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && PackageManager.PERMISSION_GRANTED != context
        .checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
      return "";
    }
    String id = "";
    try {
      TelephonyManager tm = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      id = tm.getSimSerialNumber();
      if (!isValid(id)) {
        id = "";
      }
    } catch (Throwable t) {
      Log.e(TAG, "getSimSerialNumberError", t);
    }
    return id;
  }

  /**
   * On API 28+, Build.getSerial is called by reflection and only when READ_PHONE_STATE is granted,
   * otherwise the result is "". Older versions read Build.SERIAL directly.
   */
  @SuppressLint("HardwareIds")
  public static String getSerial() {
    Application context = ApplicationUtil.getApplication();
    if (context == null) {
      return "";
    }
    String serial = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.
          READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        try {
          @SuppressLint("SoonBlockedPrivateApi")
          Method method = Build.class.getDeclaredMethod("getSerial");
          serial = (String) method.invoke(null);
        } catch (Exception ex) {
          Log.e(TAG, "Error while invoke getSerial method", ex);
        }
      }
    } else {
      serial = Build.SERIAL;
    }
    return serial;
  }

  /**
   * Rejects empty values, all-zero strings such as "000000", and masked values that contain '*'.
   */
  private static boolean isValid(String snId) {
    return !TextUtils.isEmpty(snId) && !snId.matches("0+") && !snId.contains("*");
  }


  /**
   * 获取CPU核心数
   *
   */
  public static int getNumberOfCPUCores() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return Runtime.getRuntime().availableProcessors();
    }
    return getNumCoresOldPhones();
  }

  /**
   * Counts entries named cpu followed by digits in /sys/devices/system/cpu, so cpu0 to cpu3 gives
   * 4. If listFiles returns null, the length access throws and the count falls back to 1.
   */
  private static int getNumCoresOldPhones() {
    //Private Class to display only CPU devices in the directory listing
    class CpuFilter implements FileFilter {

      @Override
      public boolean accept(File pathname) {
        //Check if filename is "cpu", followed by one or more digits
        if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
          return true;
        }
        return false;
      }
    }

    try {
      //Get directory containing CPU info
      File dir = new File("/sys/devices/system/cpu/");
      //Filter to only list the devices we care about
      File[] files = dir.listFiles(new CpuFilter());
      //Return the number of cores (virtual CPU devices)
      return files.length;
    } catch (Exception e) {
      return 1; //Default to return 1 core
    }
  }


  /**
   * 按网卡名获取mac地址
   *
   * @param keyReplacer {@link DeviceInfoUtils#KEY_GLOBAL_ENV_ETH0_REPLACER}, {@link DeviceInfoUtils#KEY_GLOBAL_ENV_WLAN0_REPLACER}
   * @return
   */
  public static String getMacAddressByKey(String keyReplacer) {
    // Returns null for a null key, and a non-empty GlobalEnv value for the key wins. Otherwise the
    // first interface whose name matches case-insensitively is formatted as lower-case
    // colon-separated hex, so bytes 0A 1B FF become "0a:1b:ff". No hardware address, no match or
    // an exception gives "".
    if (keyReplacer == null) {
      return null;
    }
    String envVal = GlobalEnv.getEnvironment(keyReplacer, null);
    if (!TextUtils.isEmpty(envVal)) {
      return envVal;
    }
    try {
      List<NetworkInterface> all = Collections
          .list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        if (nif.getName().equalsIgnoreCase(keyReplacer)) {
          byte[] macBytes = nif.getHardwareAddress();
          if (macBytes == null) {
            return "";
          }

          StringBuilder res1 = new StringBuilder();
          for (byte b : macBytes) {
            // %02X prints a byte as its unsigned value, so 0xFF becomes "FF", and the trailing
            // colon is removed afterwards.
            res1.append(String.format("%02X:", b));
          }

          if (res1.length() > 0) {
            res1.deleteCharAt(res1.length() - 1);
          }
          return res1.toString().toLowerCase();
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, "exception", ex);
    }

    return "";
  }

  /**
   * 获取有线网卡mac地址
   *
   * @return 有线网卡mac地址，可能为“”
   */
  public static String getMacAddr() {
    // Tries the eth0 lookup first, then below API 23 the Wi-Fi connection MAC from WifiManager,
    // and otherwise the wlan0 lookup.
    Application context = ApplicationUtil.getApplication();
    if (context == null) {
      return "";
    }
    String macAddr = getMacAddressByKey(KEY_GLOBAL_ENV_ETH0_REPLACER);
    if (macAddr != null && macAddr.length() > 0) {
      return macAddr;
    }

    if (VERSION.SDK_INT < Build.VERSION_CODES.M) {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = wifiManager.getConnectionInfo();
      return info.getMacAddress() != null ? info.getMacAddress().toLowerCase()
          : "";
    }

    return getMacAddressByKey(KEY_GLOBAL_ENV_WLAN0_REPLACER);

  }

  /**
   * 获取蓝牙地址
   *
   * @return 蓝牙地址
   */
  public static String getBluetoothAddr() {
    Application context = ApplicationUtil.getApplication();
    if (context == null) {
      return "";
    }
    // Below API 23 this reads the default BluetoothAdapter address, otherwise the
    // bluetooth_address secure setting. The result is lower-cased, and null or any exception gives
    // "".
    try {
      String res;
      if (VERSION.SDK_INT < Build.VERSION_CODES.M) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        res = adapter != null ? adapter.getAddress() : "";
      } else {
        res = Settings.Secure.getString(context.getContentResolver(),
            "bluetooth_address");
      }
      return res != null ? res.toLowerCase() : "";
    } catch (Exception ex) {
      Log.e(TAG, "exception", ex);
      return "";
    }
  }

  public static DisplayMetrics getDisplayMetrics(Context context) {
    DisplayMetrics res = new DisplayMetrics();
    WindowManager mWm = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);
    Display display = mWm.getDefaultDisplay();
    // Returns null when the WindowManager reports no default display, so callers must check before
    // using the metrics.
    if (display == null) {
      return null;
    }
    display.getMetrics(res);
    return res;
  }


  /**
   * 获取内核版本
   *
   * @return 内核版本号，可能为“”，格式: linux版本号
   */
  public static String getKernelVersion() {
    // Joins all lines of /proc/version and takes the text after the first "version " up to the
    // next space, so "Linux version 4.9.0 (gcc ...)" gives "4.9.0". A missing file gives "". An
    // out-of-range index is caught and logged, and the value held at that point is returned.
    String kernelVersion = "";
    FileInputStream inputStream;

    try {
      inputStream = new FileInputStream("/proc/version");
    } catch (FileNotFoundException e) {
      Log.e(TAG, "cannot get kernel version", e);
      return kernelVersion;
    }

    BufferedReader bufferedReader = new BufferedReader(
        new InputStreamReader(inputStream), 8 * 1024);
    String info = "";
    String line;
    try {
      while ((line = bufferedReader.readLine()) != null) {
        info += line;
      }
    } catch (IOException ex) {
      Log.e(TAG, "error", ex);
    } finally {
      try {
        bufferedReader.close();
      } catch (IOException e) {
      }
    }
    try {
      if (!TextUtils.isEmpty(info)) {
        String dmsg = HACK_STRING_KERNEL_VERSION_TAG_MSG;
        kernelVersion = info.substring(info.indexOf(dmsg) + dmsg.length());
        dmsg = HACK_STRING_KERNEL_VERSION_TAG_SIGN;
        kernelVersion = kernelVersion
            .substring(0, kernelVersion.indexOf(dmsg));
      }
    } catch (IndexOutOfBoundsException ex) {
      Log.e(TAG, "error", ex);
    }

    return kernelVersion;
  }

  /**
   * These delimiters mark, for getKernelVersion, the text just before the version number and the
   * character that ends it.
   */
  @Deprecated
  private static final String HACK_STRING_KERNEL_VERSION_TAG_MSG = "version ";
  @Deprecated
  private static final String HACK_STRING_KERNEL_VERSION_TAG_SIGN = " ";


  /**
   * 获取输入传感器 名称列表
   *
   * @return 名称列表
   */
  public static List<String> getSensorNameList() {
    List<String> nameList = new ArrayList<>();
    Application context = ApplicationUtil.getApplication();
    if (context == null) {
      return nameList;
    }
    SensorManager sensorManager = (SensorManager) context
        .getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> senserList = sensorManager.getSensorList(Sensor.TYPE_ALL);
    if (senserList != null) {
      for (Sensor sensor : senserList) {
        nameList.add(sensor.getName());
      }
    }
    return nameList;
  }


  /**
   * 获取设备支持的abi列表
   *
   * @return abi列表，可能为空
   */
  public static List<String> getSupportedABIList() {
    // API 21+ returns Build.SUPPORTED_ABIS as a fixed-size list, and older devices get the two
    // legacy ABI fields.
    if (VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return Arrays.asList(Build.SUPPORTED_ABIS);
    }
    return Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2);
  }

  /**
   * Holds the last successful cell lookup and its SystemClock.elapsedRealtime stamp, where a stamp
   * of 0 means it was never fetched.
   */
  private static CellInfo sCellInfo;
  private static long sCellLastTime;


  /**
   * Returns sCellInfo while it is under ten seconds old. Otherwise it needs an Application and, on
   * API 23+, ACCESS_COARSE_LOCATION, and returns null without them. Null results are not cached,
   * so the next call tries again.
   */
  public static CellInfo getCellInfo() {
    if (!isCellExpired()) {
      return sCellInfo;
    }
    Application context = ApplicationUtil.getApplication();
    if (context == null) {
      return null;
    }
    if (VERSION.SDK_INT >= Build.VERSION_CODES.M
        && PackageManager.PERMISSION_GRANTED != context
        .checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      return null;
    }
    CellInfo cellInfo = new CellInfo();
    TelephonyManager telephonyManager = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    String operatorStr = telephonyManager.getNetworkOperator();
    // The operator string is a three-digit MCC followed by the MNC, so "123456" gives mcc "123"
    // and mnc "456". Strings shorter than four characters leave both unset.
    if (operatorStr != null && operatorStr.length() >= 4) {
      cellInfo.mcc = operatorStr.substring(0, 3);
      cellInfo.mnc = operatorStr.substring(3);
    }
    CellLocation cellLocation = null;
    try {
      cellLocation = telephonyManager.getCellLocation();
    } catch (SecurityException e) {
      Log.e(TAG, "Cannot get cell location", e);
      return null;
    }
    // For GSM, cid and lac come from the cell ID and LAC, while CDMA puts the base station ID and
    // network ID in those fields. Any other location type leaves them at their defaults.
    if (cellLocation instanceof GsmCellLocation) {
      GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
      cellInfo.cid = gsmCellLocation.getCid();
      cellInfo.lac = gsmCellLocation.getLac();
    } else if (cellLocation instanceof CdmaCellLocation) {
      CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
      cellInfo.cid = cdmaCellLocation.getBaseStationId();
      cellInfo.lac = cdmaCellLocation.getNetworkId();
    }
    sCellInfo = cellInfo;
    sCellLastTime = SystemClock.elapsedRealtime();
    return sCellInfo;
  }


  private static boolean isCellExpired() {
    // elapsedRealtime is monotonic, so wall-clock changes do not shift the ten-second window.
    return sCellLastTime == 0
        || SystemClock.elapsedRealtime() - sCellLastTime >= 10 * 1000;
  }

  private final static String ETHERNET_DOWN_RECEIVER_ACTION = "com.garronix.action.ethernet.noudid";
  private static LocalBroadcastManager lbm = null;
  private static Intent it = null;
  private static String deviceUdid = null;
  private static long startSendTime = System.currentTimeMillis();
  private static boolean sendFirst = true;

}
