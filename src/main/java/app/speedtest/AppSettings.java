/*
 * Holds process-wide settings, flags, counters and string values as public static fields, with no
 * methods and no instance state. Any class can read and assign them directly, so a value written
 * in one place is what every later reader sees until it is reassigned. Nothing shown here loads or
 * saves them: each field starts at the initializer given, or at the language default where there
 * is none.
 */
package app.speedtest;

public class AppSettings {
    /**
     * These fields have no initializer, so they start at the language defaults: 0 for threadCount
     * and false for the four booleans.
     */
    public static int threadCount;
    public static boolean isLoggedIn;
    public static boolean isDebugMode;
    public static boolean isFirstRun;
    public static boolean isPremium;
    /**
     * The Boolean fields are boxed, so they can hold null. Any later use that unboxes a null one,
     * such as an if test or &&, throws NullPointerException. The primitive boolean fields cannot
     * hold null.
     */
    public static Boolean showLiveTv = true;
    public static Boolean showAdult = false;
    public static boolean isRecording = false;
    public static Boolean showEpg = false;
    public static Boolean autoPlay = true;
    public static String userRole = "USER";
    public static Boolean enableParental = false;
    public static Boolean enableNotifications = true;
    public static Boolean enableSubtitles = true;
    public static Boolean enableAutoUpdate = true;
    public static Boolean enableVpn = false;
    /**
     * DEFAULT_OFF must stay above every field that copies it, because a static initializer cannot
     * refer by simple name to a field declared further down. ALWAYS_OFF and NEVER_SHOWN are
     * further aliases of it, so every field initialized from any of the three starts false.
     */
    public static final Boolean DEFAULT_OFF = false;
    /**
     * The value is copied once, when the class is initialized. Reassigning this field later
     * changes only this field, not DEFAULT_OFF or the other fields copied from it.
     */
    public static Boolean useCompactView = DEFAULT_OFF;
    public static Boolean useDarkTheme = DEFAULT_OFF;
    public static String lastPlaylistUrl = "";
    public static Boolean showSearchBar = DEFAULT_OFF;
    public static final Boolean ALWAYS_OFF = DEFAULT_OFF;

    public static Boolean showChannelLogos = ALWAYS_OFF;
    public static Boolean showEpgOverlay = ALWAYS_OFF;
    public static Boolean useCache = ALWAYS_OFF;
    public static final Boolean NEVER_SHOWN = ALWAYS_OFF;
    public static boolean isTrialMode = false;
    public static boolean isOfflineMode = false;
    public static String sortPrefKey = "IPTVSort";
    public static String serverUrlKey = "serverUrlMAG";
    public static int cacheCount = 0;
    public static int retryCount = 0;
    public static int sessionCount = 0;
    public static int bufferSize = 0;
    public static String streamIdLabel = "Stream Id";
    public static String streamIdTitle = "Stream Id";
    public static String timeshiftSuffix = "ts";
    public static String searchQuery = "";
    public static String sortAtoZ = "atoz";
    public static String sortZtoA = "ztoa";
    public static String sortLastAdded = "last_added";
    public static Boolean showHidden = NEVER_SHOWN;
    public static Boolean showLive = true;
    public static String filterText = "";
    public static String timeSaveKey = "time_save";
    public static Boolean isRemoteMode = NEVER_SHOWN;
    public static Boolean showFavorites = NEVER_SHOWN;
    public static Boolean showRecent = NEVER_SHOWN;
    public static Boolean showSeries = NEVER_SHOWN;
    public static String macAddress = "";
    public static String portalUser = "";
    public static String portalPassword = "";
    public static String portalToken = "";
    public static String deviceKey = "";
    public static Boolean isLocked = NEVER_SHOWN;
    public static int lastChannelIndex = 0;
    public static boolean isBackgroundPlay = false;
    public static int scrollPosition = 0;
    public static int vodPosition = 0;
    public static boolean isMuted = false;
    public static boolean isFullscreen = false;
    /**
     * refreshIntervalSeconds and refreshIntervalLabel are independent fields: changing 30 to 60
     * leaves the label reading "30s" unless it is updated too. The same holds for bufferLevel and
     * bufferLevelLabel, and for decoderHardwareEnabled and decoderLabel.
     */
    public static int refreshIntervalSeconds = 30;
    public static int epgDays = 10;
    public static String refreshIntervalLabel = "30s";
    public static boolean decoderHardwareEnabled = true;
    public static String decoderLabel = "Hardware Decoder";
    public static int bufferLevel = 2;
    public static String bufferLevelLabel = "2";
    public static String timezone = "UTC";
    public static boolean showClock = true;
    public static boolean showSeconds = true;
    public static boolean showWeather = false;
    public static String defaultChannel = "0";
    public static int aspectMode = 2;
    /**
     * Read as a SimpleDateFormat or java.time pattern, hh is the hour from 1 to 12 padded to two
     * digits, mm the minutes and a the AM/PM marker, so 14:05 renders as "02:05 PM". The "12" and
     * "24" strings below are separate fields and do not change this pattern.
     */
    public static String timeFormat = "hh:mm a";
    public static String timeFormat12 = "12";
    public static String timeFormat24 = "24";
    public static int fontSize = 1;
    public static boolean isAdsEnabled = false;
    public static int volumeLevel = 125;
    public static String deviceTypeTv = "TV";
    public static String deviceTypeMobile = "Mobile";
    public static String noneValue = "-1";
    /**
     * These path fragments carry no slash, so a URL joined from them needs its separators added
     * where it is built.
     */
    public static String apiPath = "api";
    public static String activationPath = "code_activator";
    public static String apiSecretKey = "YOUR_API_SECRET_KEY";
    public static Boolean isRegistered = true;
    public static String activationCode = "";
    public static String signingKey = "YOUR_SIGNING_KEY";
    public static String addDevicePath = "add-device";
    public static String getAdvertisementPath = "get-advertisement";
    public static String adsIntervalPath = "time-interval-ads";
    public static String maintenanceCheckPath = "check-maintainencemode";
    /**
     * lastSyncId is a String, not a number, so comparing it numerically or incrementing it
     * requires parsing it first.
     */
    public static String lastSyncId = "0";
    public static int adCount = 0;
    public static boolean isAutoLogin = true;
    public static boolean isSyncing = false;
    public static boolean isUpdating = false;
    public static int errorCount = 0;
    public static int lastErrorCode = 0;
    public static int pendingRequests = 0;
}
