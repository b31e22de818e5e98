/*
 * Holds the shared constants for the SpectrumGenius package: file suffixes, storage folder paths,
 * format patterns, display labels for measured light parameters, preference names, intent extra
 * names, JSON field names, older JSON field names and measurement mode tags. The class has no
 * methods and no mutable state. Every member is a static final field set from a literal or from
 * other fields here, so no value changes at run time. Only MIN_WAVE, FULL_WAVE_LENGTH and the two
 * STR_ format patterns are public; the rest can be read only by classes in this package. Several
 * groups reuse the same text, so keys from different groups collide if they are put into one map
 * or JSON object.
 */
package cc.calraria.asensetek.SpectrumGenius;

/**
 * No constructor is declared, so Java supplies a public no-argument one; an instance carries no
 * fields of its own. Because each String field is a compile-time constant, the compiler copies its
 * text into the code that reads it.
 */
public class C {

    /**
     * Each suffix includes its leading dot, so "report" + IMAGEFILE_SUFFIX gives "report.png".
     * Adding STRING_DOT as well would give "report..png".
     */
    static final String IMAGEFILE_SUFFIX = ".png";
    static final String HEADERFILE_SUFFIX = ".ini";
    static final String ASTFILE_SUFFIX = ".ast";
    static final String SAVEFILE_SUFFIX = ".txt";
    /**
     * Despite the STRING_ prefix, this is a file suffix like the four above and also carries its
     * dot.
     */
    static final String STRING_CSV = ".csv";

    //Parameter Settings
    public static final int MIN_WAVE = 380;
    /**
     * 401 is exactly the number of whole nanometres from MIN_WAVE to 780 inclusive: 380 + 401 - 1
     * = 780. That matches the "380 - 780 nm" ranges in the labels below.
     */
    public static final int FULL_WAVE_LENGTH = 401;

    /**
     * Used with String.format, an int 450 gives "450nm". The %d conversion rejects a float or
     * double argument with IllegalFormatConversionException.
     */
    public static final String STR_NM_FORMAT = "%dnm";
    /**
     * Rounds to four decimals, so 1.23456 becomes "1.2346". String.format without a Locale uses
     * the default format locale, so some locales print a decimal comma, as in "1,2346".
     */
    public static final String STR_SPECTRUM_POINT_FORMAT = "%.4f";

    static final String SPECTRUMGENISAL = "/SpectrumGeniusAL/";
    /**
     * Built by concatenation at compile time, giving "/SpectrumGeniusAL/temp/". The leading and
     * trailing slashes let a file name be appended directly.
     */
    static final String TEMP_PATH = SPECTRUMGENISAL + "temp/";
    static final String PARAMS_PATH = SPECTRUMGENISAL + "params/";
    /**
     * The folder name here has the same text as METADATA.
     */
    static final String RAWDATA_PATH = SPECTRUMGENISAL + "metadata/";
    /**
     * The value is "/SpectrumGeniusAL/metadata/Reference" with no trailing slash, unlike the three
     * paths above. Appending a file name therefore needs STRING_SLASH in between.
     */
    static final String REFERENCE_DATA_PATH = SPECTRUMGENISAL + "metadata/" + "Reference";

    static final int PARAMETER_NUM = 28;

    /**
     * Each pattern takes two %s arguments: "light" and "20" give "light-single-20". Passing only
     * one argument throws MissingFormatArgumentException.
     */
    static final String STRING_SINGLE_NAME = "%s-single-%s";
    static final String STRING_MULTIPLE_NAME = "%s-multiple-%s";
    static final String STRING_DAILY_NAME = "%s-daily-%s";
    /**
     * Ends in a dash, so it is a prefix and not a whole name.
     */
    static final String STRING_IMAGE = "image-";
    static final String STRING_LIGHT = "light";
    static final String STRING_PLANT = "plant";
    static final String STRING_PRODUCT = "product";
    static final String STRING_TEMP = "temp";
    static final String STRING_COMMA = ",";
    static final String STRING_SPACE = " ";
    static final String STRING_DASH = "-";
    static final String STRING_DOT = ".";
    static final String STRING_SLASH = "/";
    static final String STRING_TABLE = "table";
    static final String STRING_TOTAL = "Total";
    static final String STRING_ADD = "Additional Parameters";
    static final String STRING_COLON = ":";
    /**
     * The five band labels abut with no gap or overlap: UV 380-399 (20 points), blue 400-499
     * (100), green 500-599 (100), red 600-700 (101) and IR 701-780 (80). Together they make 401,
     * equal to FULL_WAVE_LENGTH.
     */
    static final String STRING_REDWAVE = "Red (600 ~ 700nm)";
    static final String STRING_GREENWAVE = "Green (500 ~ 599 nm)";
    static final String STRING_BLUEWAVE = "Blue (400 ~ 499nm)";
    static final String STRING_IRWAVE = "IR (701 ~ 780 nm)";
    static final String STRING_UVWAVE = "UV (380 ~ 399 nm)";
    static final String STRING_HEADER = "header";
    static final String STRING_DATA = "data";
    /**
     * "UTF-16LE" is one of the charsets every Java platform must support, so Charset.forName with
     * this name does not throw UnsupportedCharsetException.
     */
    static final String STRING_CHARSET_UTF16LE = "UTF-16LE";

    // Parameter keys
    static final String PARAM_KEY_CCTK = "CCT                (K)";
    static final String PARAM_KEY_PPFDUNIT = "PPFD     (\u03BCmol/\u33A1s)";
    static final String PARAM_KEY_YPPFDUNIT = "YPPFD     (\u03BCmol/\u33A1s)";
    static final String PARAM_KEY_YPFDUNIT = "YPFD           (\u03BCmol/\u33A1s)";
    static final String PARAM_KEY_DLIUNIT = "DLI           (mol/\u33A1)";
    static final String PARAM_KEY_EFFICIENCYPER = "Efficiency         (%)";
    static final String PARAM_KEY_ILLUMINANCELUX = "Illuminance      (lux)";
    /**
     * The same unit text as inside the parentheses of the PPFD, YPPFD and YPFD keys above, without
     * the padding.
     */
    static final String PARAM_KEY_MEASUREMENT_UNIT = "\u03BCmol/\u33A1s";
    static final String PARAM_KEY_LADADNM = "\u03BBD                   (nm)";
    static final String PARAM_KEY_LADAPNM = "\u03BBp                    (nm)";
    static final String PARAM_KEY_CIE1931 = "CIE1931";
    static final String PARAM_KEY_CIE1976 = "CIE1976";
    static final String PARAM_KEY_ENVIORMENT_TEMPERATURE = "enviormentTemperature";
    static final String PARAM_KEY_ENVIORMENT_HUMIDITY = "enviormentHumidity";
    static final String PARAM_KEY_ORIGSPECTRUM = "original";
    /**
     * "ppfd" is also the value of ACTIVITY_PARAM_PPFD, JSON_PPFD and OLD_PARAM_KEY_PPFD, so all
     * four name the same key wherever they are mixed.
     */
    static final String PARAM_KEY_PPFDSPECTRUM = "ppfd";
    static final String PARAM_KEY_YPFDSPECTRUM = "ypfd";

    static final String PARAM_KEY_DLI = "DLI";
    static final String PARAM_KEY_CRI = "CRI";
    /**
     * "CRI" and "CRI(Ra)" are distinct keys; no space separates CRI from the parenthesis.
     */
    static final String PARAM_KEY_CRIRA = "CRI(Ra)";
    static final String PARAM_KEY_RE = "Re";
    /**
     * These three values are the same text as JSON_FLICKER_FREQUENCY, JSON_FLICKER_PERCENT and
     * JSON_FLICKER_INDEX.
     */
    static final String PARAM_KEY_FLICKER_FREQUENCY = "flickerFrequency";
    static final String PARAM_KEY_FLICKER_PERCENT = "flickerPercent";
    static final String PARAM_KEY_FLICKER_INDEX = "flickerIndex";

    /**
     * Each preference value repeats its own field name. The text is the key, so changing a value
     * means entries stored under the old text no longer match.
     */
    static final String PREF_DEFAULT_SINGLE_PARAMS = "PREF_DEFAULT_SINGLE_PARAMS";
    static final String PREF_DEFAULT_CONTINUOUS_PARAMS = "PREF_DEFAULT_CONTINUOUS_PARAMS";
    static final String PREF_DEFAULT_MULTIPLE_PARAMS = "PREF_DEFAULT_MULTIPLE_PARAMS";
    static final String PREF_ENVIORMENT_TEMPERATURE = "PREF_ENVIORMENT_TEMPERATURE";
    static final String PREF_ENVIORMENT_HUMIDITY = "PREF_ENVIORMENT_HUMIDITY";
    static final String PREF_DEFAULT_MANUFACTURER_ID = "PREF_DEFAULT_MANUFACTURER_ID";
    static final String PREF_DEFAULT_AGENT_ID = "PREF_DEFAULT_AGENT_ID";
    static final String PREF_DEFAULT_FILTER_ID = "PREF_DEFAULT_FILTER_ID";
    static final String PREF_CHECK_VERSION = "PREF_CHECK_VERSION";
    static final String PREF_ENABLE_AST_FUNCTION = "PREF_ENABLE_AST_FUNCTION";
    static final String PREF_UNLOCK_PPE = "PREF_UNLOCK_PPE";
    static final String PREF_VERSION_CODE = "PREF_VERSION_CODE";
    static final String PREF_FIRST_TIME_UPDATE = "PREF_FIRST_TIME_UPDATE";
    static final String PREF_PC_ADDRESS = "PREF_PC_ADDRESS";
    static final String PREF_PC_PORT = "PREF_PC_PORT";
    static final String PREF_PREFERRED_METER_NAME = "PREF_PREFERRED_METER_NAME";
    static final String PREF_RECORDS_LAST_VIEWED_TIME = "PREF_RECORDS_LAST_VIEWED_TIME";
    static final String PREF_FIRST_TIME_INSTALL = "PREF_FIRST_TIME_INSTALL";
    static final String PREF_UNIT_SETTING = "PREF_UNIT_SETTING";
    static final String PREF_SHOULD_SAVE_IMAGES = "PREF_SHOULD_SAVE_IMAGES";
    static final String PREF_SHOULD_SAVE_GPS = "PREF_SHOULD_SAVE_GPS";
    static final String PREF_INTEGRATION_TIME = "PREF_INTEGRATION_TIME";
    static final String PREF_SHOULD_USE_AUTO_INTEGRATION_TIME = "PREF_SHOULD_USE_AUTO_INTEGRATION_TIME";
    static final String PREF_IMPORT_TIMES = "PREF_IMPORT_TIMES";
    static final String PREF_EMAIL_TIMES = "PREF_EMAIL_TIMES";
    static final String PREF_SAVE_PARINDEX = "PREF_SAVE_PARINDEX";
    static final String PREF_SHOW_GUIDE = "PREF_SHOW_GUIDE";
    static final String PREF_HAS_TEMP_HUM = "PREF_HAS_TEMP_HUM";
    static final String PREF_SAVE_IMAGE_SIZE = "PREF_SAVE_IMAGE_SIZE";
    static final String PREF_HAS_SHOWN_AST_MESSAGE = "PREF_HAS_SHOWN_AST_MESSAGE";
    static final String PREF_SLOW_MODE = "PREF_SLOW_MODE";

    // Intent Keys
    static final String ACTIVITY_PARAM_TITLE = "title";
    static final String ACTIVITY_PARAM_USER = "user";
    static final String ACTIVITY_PARAM_NOTES = "notes";
    static final String ACTIVITY_PARAM_DEVICE_NAME = "device_name";
    /**
     * "product" here equals STRING_PRODUCT, and ACTIVITY_PARAM_MEASUREMENT equals
     * JSON_MEASUREMENT, so the paired constants can be swapped without changing behaviour.
     */
    static final String ACTIVITY_PARAM_PRODUCT = "product";
    static final String ACTIVITY_PARAM_MANUFACTURER = "manufacturer";
    static final String ACTIVITY_PARAM_MEASUREMENT = "measurement";
    static final String ACTIVITY_PARAM_WITH_BACKGROUND_LIGHT = "with_background_light";
    static final String ACTIVITY_PARAM_MEASUREMENTS = "measurements";
    static final String ACTIVITY_PARAM_LATITUDE = "latitude";
    static final String ACTIVITY_PARAM_LONGITUDE = "longitude";
    static final String ACTIVITY_PARAM_TEMPERATURE = "temperature";
    static final String ACTIVITY_PARAM_HUMIDITY = "humidity";
    static final String ACTIVITY_PARAM_PPFD = "ppfd";
    static final String ACTIVITY_PARAM_URL = "url";

    static final String ACTIVITY_PARAM_MEASUREMENT_MODE = "measurementMode";
    static final String ACTIVITY_PARAM_KEY = "key";
    static final String ACTIVITY_PARAM_TIME = "time";
    static final String ACTIVITY_PARAM_TRIAL_IMAGE_PATH = "trialImagePath";
    static final String ACTIVITY_PARAM_FIRST_TRIAL_IMAGE_PATH = "firstTrialImagePath";
    static final String ACTIVITY_PARAM_SECOND_TRIAL_IMAGE_PATH = "secondTrialImagePath";
    static final String ACTIVITY_PARAM_TRIAL_STORAGE_FOLDER = "trialStorageFolder";
    static final String ACTIVITY_PARAM_DISTANCE = "distance";
    static final String ACTIVITY_PARAM_TOTAL_TIMES = "totalTimes";

    static final String ACTIVITY_PARAM_RECORD_TYPE = "recordtype";
    static final String ACTIVITY_PARAM_FILENAME = "filename";
    static final String ACTIVITY_PARAM_SPECTRUM_DATA = "spectrumdata";
    static final String ACTIVITY_PARAM_TRANS_TOANALYZE = "translateToAnalyze";
    static final String ACTIVITY_PARAM_TRANS_TORECORD = "translateToRecord";
    static final String ACTIVITY_PARAM_LAMP_WARMING_TIME = "lamp_warming_time";
    static final String ACTIVITY_PARAM_PARAMETER_ID = "parameterId";
    static final String ACTIVITY_PARAM_FILTER_ID = "filterId";
    static final String ACTIVITY_PARAM_MEASURE_DELAY = "measureDelay";
    static final String ACTIVITY_PARAM_ERROR_CODE = "errorCode";
    static final String ACTIVITY_PARAM_ISEDITING_MODE = "editMode";
    static final String ACTIVITY_PARAM_ISSAVE_MODE = "saveMode";
    static final String ACTIVITY_PARAM_PAR_MODE = "parMode";
    static final String ACTIVITY_PARAM_VALUE_FORMAT = "valueFormat";
    static final String ACTIVITY_PARAM_VALUE_MAX = "valueMax";
    static final String ACTIVITY_PARAM_VALUE_MIN = "valueMin";
    static final String ACTIVITY_PARAM_VALUE_STEP = "valueStep";
    static final String ACTIVITY_PARAM_SELECTED_PARAMS = "selectedParameters";
    static final String ACTIVITY_PARAM_COMPARISON1 = "compParam1";
    static final String ACTIVITY_PARAM_COMPARISON2 = "compParam2";
    static final String ACTIVITY_PARAM_PARCELABLE = "parcelParameter";
    static final String ACTIVITY_PARAM_HIDE_SAVE_BUTTON = "hideSaveButton";
    static final String ACTIVITY_PARAM_HIDE_EMAIL_BUTTON = "hideEmailButton";
    static final String ACTIVITY_PARAM_TRIAL_SAVE_IMAGES = "saveImages";

    static final String NOTE_MODE_READONLY = "readonly";
    static final String SAVE_FROM_MEASUREMENT = "saveMeasurement";
    static final String PARAM_KEY_LADAD = "\u03BBD";
    static final String PARAM_KEY_LADAP = "\u03BBp";
    static final String PARAM_KEY_DOMINANT = "\ufffdfD";
    static final String PARAM_KEY_PEAK = "\ufffdfp";
    static final String PARAM_KEY_PURITY = "Purity";
    /**
     * These labels spell out the wavelength span inside the key itself. A band label and its total
     * are therefore separate keys, even when the values come from the same spectrum.
     */
    static final String PARAM_KEY_LADAP_WAVE = "\u03BBp (380 - 780 nm)";
    static final String PARAM_KEY_LADAD_WAVE = "\u03BBD (380 - 780 nm)";
    static final String PARAM_KEY_YPFD_B_WAVE = "YPFD B (400 - 499 nm)";
    static final String PARAM_KEY_YPFD_G_WAVE = "YPFD G (500 - 599 nm)";
    static final String PARAM_KEY_YPFD_R_WAVE = "YPFD R (600 - 700 nm)";
    static final String PARAM_KEY_YPFD_WAVE = "YPFD (380 - 780 nm)";
    /**
     * YPFD has two totals, one over 380 - 780 nm and one over 400 - 700 nm. The blue, green and
     * red bands sum only to the second.
     */
    static final String PARAM_KEY_YPFD_400_WAVE = "YPFD (400 - 700 nm)";
    static final String PARAM_KEY_YPFD_UV_WAVE = "YPFD UV (380 - 399 nm)";
    static final String PARAM_KEY_YPFD_IR_WAVE = "YPFD IR (701 - 780 nm)";

    /**
     * 400 - 700 nm covers the blue, green and red bands: 100 + 100 + 101 = 301 of the 401
     * wavelengths. UV and IR sit outside this total.
     */
    static final String PARAM_KEY_PPFD_WAVE = "PPFD (400 - 700 nm)";
    static final String PARAM_KEY_PPFD_B_WAVE = "PPFD B (400 - 499 nm)";
    static final String PARAM_KEY_PPFD_G_WAVE = "PPFD G (500 - 599 nm)";
    static final String PARAM_KEY_PPFD_R_WAVE = "PPFD R (600 - 700 nm)";
    static final String PARAM_KEY_PPFD_UV_WAVE = "PPFD UV (380 - 399 nm)";
    static final String PARAM_KEY_PPFD_IR_WAVE = "PPFD IR (701 - 780 nm)";

    // Json Keys
    static final String JSON_INFO = "info";
    static final String JSON_RECORDS = "records";
    static final String JSON_DIARY = "diary";
    static final String JSON_MEASUREMENT = "measurement";
    /**
     * The singular and plural keys differ only by the final "s", and both may appear as separate
     * fields.
     */
    static final String JSON_MEASUREMENTS = "measurements";
    static final String JSON_MEASUREMENT_TIME = "measureTime";
    static final String JSON_PPFDINFOS = "ppfdInfos";
    static final String JSON_PPFDINFO = "ppfdInfo";
    static final String JSON_PRODUCT_NAME = "product_name";
    static final String JSON_HW_VERSION = "hw_version";
    static final String JSON_FW_VERSION = "fw_version";
    static final String JSON_SW_VERSION = "sw_version";
    static final String JSON_MANUFACTURER = "manufacturer";
    static final String JSON_DEVICE_NAME = "device_name";
    static final String JSON_LAMPWARMING_TIME = "lampWarmingTime";
    static final String JSON_AGENT = "agent";
    static final String JSON_HW = "hw";
    static final String JSON_FW = "fw";
    static final String JSON_OS_VERSION = "os_version";
    static final String JSON_BATTERY = "battery";
    static final String JSON_HUMIDITY = "humidity";
    static final String JSON_TEMPERATURE = "temperature";
    static final String JSON_ENVIORMENT_TEMPERATURE = "enviorment_temperature";
    static final String JSON_ENVIORMENT_HUMIDITY = "enviorment_humidity";
    static final String JSON_DISTANCE = "distance";
    static final String JSON_LATITUDE = "latitude";
    static final String JSON_LONGITUDE = "longitude";
    static final String JSON_NOTES = "notes";
    static final String JSON_HAS_SAVED_IMAGES = "hasSavedImages";
    static final String JSON_STATISTICS = "statistics";
    static final String JSON_PAR = "PAR";
    static final String JSON_INTEGRATION_TIME = "integrationTime";
    static final String JSON_PAR_NAME = "name";
    static final String JSON_PAR_VALUE = "value";
    static final String JSON_PAR_NOTE = "note";
    static final String JSON_PARINDEX = "parindex";
    static final String JSON_BG_SPECTRUM = "bg_spectrum";
    static final String JSON_ACTIVE_ELLIPSE = "activeEllipse";
    static final String JSON_ACTIVE_QUAD = "activeQuad";
    static final String JSON_SPECTRUM_POINTS = "spectrumPoints";
    static final String JSON_DATA_POINTS = "data_points";
    static final String JSON_MAX_SPEC = "maxSpectrumPoint";
    static final String JSON_MIN_SPEC = "minSpectrumPoint";
    static final String JSON_SPECTRUM_PEAK = "spectrumPeak";
    static final String JSON_LUX = "lux";
    static final String JSON_PPFD = "ppfd";
    static final String JSON_FOOTCANDLE = "footCandle";
    static final String JSON_CIE1931_POINT = "cie1931Point";
    static final String JSON_CIE1976_POINT = "cie1976Point";
    static final String JSON_DOMINANT = "dominant";
    static final String JSON_PEAK = "peak";
    static final String JSON_PURITY = "purity";
    static final String JSON_CRI = "cri";
    static final String JSON_CQS = "cqs";
    /**
     * "Ra" is capitalised while the surrounding JSON keys start in lower case. JSON field names
     * are case-sensitive, so "ra" would not match.
     */
    static final String JSON_RA = "Ra";
    static final String JSON_RE = "re";
    static final String JSON_X = "x";
    static final String JSON_Y = "y";
    static final String JSON_U = "u";
    static final String JSON_V = "v";
    static final String JSON_DUV = "duv";
    static final String JSON_MAX = "max";
    static final String JSON_MIN = "min";
    static final String JSON_SUM = "sum";
    static final String JSON_RAW = "raw";
    static final String JSON_FILENAME = "filename";
    static final String JSON_SUBBACKGROUND = "subBackground";
    static final String JSON_PPFD_SPEC = "ppfdSpectrum";
    /**
     * The stored text is "yppfdSpectrum" and the min/max keys below use "YPPFD". Readers must go
     * through these constants and not rebuild the key from the field name.
     */
    static final String JSON_YPFD_SPEC = "yppfdSpectrum";
    static final String JSON_MINPPFD = "minPPFDSpectrum";
    static final String JSON_MAXPPFD = "maxPPFDSpectrum";
    static final String JSON_MINYPFD = "minYPPFDSpectrum";
    static final String JSON_MAXYPFD = "maxYPPFDSpectrum";
    static final String JSON_RAW_PEAK = "rawPeak";
    static final String JSON_SPRATIO = "spratio";
    static final String JSON_TIMESTAMP = "timestamp";
    static final String JSON_CREATEDAT = "createdAt";
    static final String JSON_AUTOTIME = "autotime";
    static final String JSON_WAVELENGTH_INFO = "waveLengthInfo";
    static final String JSON_WAVELENGTH = "waveLength";
    /**
     * "name" is also the value of JSON_PAR_NAME. If both fields were written into the same JSON
     * object, the second put would replace the first.
     */
    static final String JSON_DIARYNAME = "name";

    static final String JSON_WITHBACKGROUNDLIGHT = "withBackgroundLight";
    static final String JSON_MEASUREMENT_TYPE = "measurement_type";
    static final String JSON_SELECTED_PARAMS = "selectedParams";
    static final String JSON_RADAR_POINTS = "radarPoints";

    static final String JSON_FLICKER_PERCENT = "flickerPercent";
    static final String JSON_FLICKER_INDEX = "flickerIndex";
    static final String JSON_FLICKER_FREQUENCY = "flickerFrequency";

    //old spectrum info constants
    static final String OLD_PARAM_KEY_C78377 = "c78377";
    /**
     * Many old keys have the same text as current JSON keys: cqs, cri, re, duv, lux, ppfd, peak,
     * purity, dominant, footCandle, spratio and radarPoints. "cct" differs from PARAM_KEY_CCT only
     * in case, so equalsIgnoreCase matches them while equals does not.
     */
    static final String OLD_PARAM_KEY_CCT = "cct";
    static final String OLD_PARAM_KEY_CIE1931 = "cie1931";
    static final String OLD_PARAM_KEY_CIE1931x = "cie1931x";
    static final String OLD_PARAM_KEY_CIE1931y = "cie1931y";
    static final String OLD_PARAM_KEY_CIE1976 = "cie1976";
    static final String OLD_PARAM_KEY_CIE1976u = "cie1976u";
    static final String OLD_PARAM_KEY_CIE1976v = "cie1976v";
    static final String OLD_PARAM_KEY_CQS = "cqs";
    static final String OLD_PARAM_KEY_CRI = "cri";
    static final String OLD_PARAM_KEY_DOMINANT = "dominant";
    static final String OLD_PARAM_KEY_DUV = "duv";
    static final String OLD_PARAM_KEY_FOOT_CANDLE = "footCandle";
    static final String OLD_PARAM_KEY_ILLUMINANCE = "lux";
    static final String OLD_PARAM_KEY_PEAK = "peak";
    static final String OLD_PARAM_KEY_PPFD = "ppfd";
    static final String OLD_PARAM_KEY_PURITY = "purity";
    static final String OLD_PARAM_KEY_RADAR_POINTS = "radarPoints";
    static final String OLD_PARAM_KEY_RE = "re";
    static final String OLD_PARAM_KEY_SDCM = "sdcm";
    static final String OLD_PARAM_KEY_SPRATIO = "spratio";
    static final String OLD_PARAM_KEY_SPECTRUM = "spectrum";

    /**
     * These are the display names that stand beside the old lower-case keys; for example,
     * "Illuminance" pairs with the old key "lux".
     */
    static final String PARAM_KEY_PPFD = "PPFD";
    static final String PARAM_KEY_YPFD = "YPFD";
    static final String PARAM_KEY_ILLUMINANCE = "Illuminance";
    static final String PARAM_KEY_FOOT_CANDLE = "Foot Candle";
    static final String PARAM_KEY_SPECTRUM = "Spectrum";
    static final String PARAM_KEY_EFFICIENCY = "Efficiency";
    static final String PARAM_KEY_CCT = "CCT";
    static final String PARAM_KEY_DUV = "Duv";
    static final String PARAM_KEY_CIE1931x = "CIE1931x";
    static final String PARAM_KEY_CIE1931y = "CIE1931y";
    static final String PARAM_KEY_CIE1976u = "CIE1976u";
    static final String PARAM_KEY_CIE1976v = "CIE1976v";
    static final String PARAM_KEY_SDCM = "IEC-SDCM";
    static final String PARAM_KEY_C78377 = "C78.377-2008";
    static final String PARAM_KEY_SPRATIO = "SPratio";
    static final String PARAM_KEY_RB = "R/B";
    static final String PARAM_KEY_RFR = "R/FR";
    /**
     * One label covers all fifteen radar values as a single key.
     */
    static final String PARAM_KEY_RADAR_POINTS = "R1~R15";
    static final String PARAM_KEY_CQS = "CQS";
    /**
     * Same text as the metadata folder name inside RAWDATA_PATH and REFERENCE_DATA_PATH.
     */
    static final String METADATA = "metadata";


    static final int SPLASH_TIMEOUT = 2000;
    static final String PICASA_IMAGE_URL = "https://lh5.googleusercontent.com";
    static final String HTTP_URL = "http://";
    static final String HTTPS_URL = "https://";
    /**
     * The _C tags are capitalised display forms. String.equals is case-sensitive, so
     * "single".equals("Single") is false. MEASUREMENT_MODE_DAILY_C is "Diary", not "Daily", so
     * even equalsIgnoreCase does not pair it with "daily".
     */
    static final String MEASUREMENT_MODE_SINGLE = "single";
    static final String MEASUREMENT_MODE_SINGLE_C = "Single";
    static final String MEASUREMENT_MODE_MULTIPLE_SINGLE = "multiplesingle";
    /**
     * "multiple" is a prefix of both "multiplesingle" and "multipleAnalyze", so a startsWith test
     * on it matches three tags. Only equals picks out this one.
     */
    static final String MEASUREMENT_MODE_MULTIPLE = "multiple";
    static final String MEASUREMENT_MODE_MULTIPLE_C = "Multiple";
    static final String MEASUREMENT_MODE_MULTIPLE_ANALYZE = "multipleAnalyze";
    static final String MEASUREMENT_MODE_DAILY = "daily";
    static final String MEASUREMENT_MODE_DAILY_C = "Diary";
    static final String MEASUREMENT_MODE_CONTINUOUS = "continuous";
    static final String MEASUREMENT_MODE_RECORD = "record";
    /**
     * Each record tag is "record" followed by another mode tag: "record" + "single" =
     * "recordsingle". startsWith("record") therefore matches all four record tags.
     */
    static final String MEASUREMENT_MODE_RECORD_SINGLE = "recordsingle";
    static final String MEASUREMENT_MODE_RECORD_MULTIPLE_SINGLE = "recordmultiplesingle";
    static final String MEASUREMENT_MODE_RECORD_MULTIPLE = "recordmultiple";
    static final String MEASUREMENT_MODE_COMPARISON = "comparison";
    /**
     * "global" and "local" are the only two PAR mode values defined here.
     */
    static final String PAR_MODE_GLOBAL = "global";
    static final String PAR_MODE_LOCAL = "local";
}
