/*
 * Holds app-wide static state (the current record and book, meter manager, database session and
 * preferences) next to constant tables of parameter keys, and maps those keys to localized labels,
 * format strings, chart ranges and decimal counts. The preference helpers need `pref` to be set
 * first, and the upgrade helpers need `daoSession` first. The upgrade methods rewrite stored rows
 * only when the old and new database versions cross a fixed version number. The PAR lookups treat
 * one selection index as spanning the built-in samples first and the imported list
 * `currentImportPar` after them.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class S {
	/**
	 * Record and book currently in use, shared by any code in the package through these static
	 * fields.
	 */
	static Record currentRecord;
	public static Book currentBook;
	
	/**
	 * Both version strings start empty, so reading them before they are assigned gives "" and not
	 * null.
	 */
	static String hw_version = "";
	static String fw_version = "";
	static String initial_mode;
	
	
	/**
	 * Imported PAR spectra, indexed after the built-in samples by the getCurrentPAR methods; it
	 * must be non-null before any index at or past the sample count is looked up.
	 */
	static ArrayList<SpectrumParData> currentImportPar;
	
	static SpectrumMeterManager meterManager;
	
	static DaoMaster daoMaster;
	static DaoSession daoSession;
    static SQLiteDatabase db;
    
    /**
     * Number of emails after which increaseEmailTimes turns on the stored AST flag.
     */
    static final int AST_EMAIL_LIMIT_COUNT = 3;
    static final int AST_IMPORT_LIMIT_COUNT = 5;
	/**
	 * Backing store for the AST flag and email counter; it must be assigned before getIsEnableAST
	 * or increaseEmailTimes runs, or they throw a NullPointerException.
	 */
	static SharedPreferences pref;
	
    static boolean hasDarkCalibrationData = false;
    static int importParIndex = 0; //index for importing pars
    
	/**
	 * Twenty-four display keys in fixed groups whose starting indices are marked below, so code
	 * that indexes this array by position depends on this order.
	 */
	public static final String[] myKeys =
	{
		//index(from 0): 
			//0~5
		"PPFD (400 - 700 nm)",
		"PPFD IR (701 - 780 nm)",
		"PPFD R (600 - 700 nm)"	,
		"PPFD G (500 - 599 nm)",
		"PPFD B (400 - 499 nm)",
		"PPFD UV (380 - 399 nm)",
        	//6~12
		"YPFD (400 - 700 nm)",
		"YPFD (380 - 780 nm)",
		"YPFD IR (701 - 780 nm)",
		"YPFD R (600 - 700 nm)",
		"YPFD G (500 - 599 nm)",
		"YPFD B (400 - 499 nm)",
		"YPFD UV (380 - 399 nm)",
		
		//13~15
		"R/B",
		"R/FR",
		"DLI",

		//16
		"Illuminance",

		//17~23
		"λp",
		"λD",
		"CCT",
		"CRI(Ra)",
		"Efficiency",           
		"CIE1931",
		"CIE1976",
	};
	
	/**
	 * Each row pairs a key with a string resource ID, kept as Object so the ID needs an Integer
	 * cast on lookup. Some keys appear twice ("PPFD", "YPFD" and the padded YPFD unit key), and
	 * localizedNameForParam takes the first row that matches. Padded keys must match character for
	 * character, spaces included.
	 */
	public static final Object[][] ParameterConfigs = {
			// PPFD 
			{ "PPFD",                  		R.string.label_ppfd },
			{ "PPFD (400 - 700 nm)",   		R.string.label_ppfd_wave },
			{ "PPFD IR (701 - 780 nm)", 	R.string.label_ppfd_ir },
			{ "PPFD R (600 - 700 nm)", 		R.string.label_ppfd_r },
			{ "PPFD G (500 - 599 nm)", 		R.string.label_ppfd_g },
			{ "PPFD B (400 - 499 nm)", 		R.string.label_ppfd_b },
			{ "PPFD UV (380 - 399 nm)", 	R.string.label_ppfd_uv },
			// YPFD
			{ "YPFD",                  		R.string.label_ypfd },
			{ "YPFD (380 - 780 nm)", 		R.string.label_ypfd_wave },
			{ "YPFD (400 - 700 nm)",   		R.string.label_ypfd_400_wave },
			{ "YPFD IR (701 - 780 nm)", 	R.string.label_ypfd_ir },
			{ "YPFD R (600 - 700 nm)", 		R.string.label_ypfd_r },
			{ "YPFD G (500 - 599 nm)", 		R.string.label_ypfd_g },
			{ "YPFD B (400 - 499 nm)", 		R.string.label_ypfd_b },
			{ "YPFD UV (380 - 399 nm)", 	R.string.label_ypfd_uv },

			//15~19
			{ "R/B", 						R.string.label_rb},
			{ "YPFD           (μmol/㎡s)", 	R.string.label_ypfdunit},
			{ "R/FR", 						R.string.label_rfr},
			{ "DLI",                   		R.string.label_dli},
			{ "Illuminance", 				R.string.label_illuminance},
			// wave length
			{ "λD", 						R.string.label_dominant},
			{ "λp",  						R.string.label_peak},
			{ "λD (380 - 780 nm)", 			R.string.label_dominant_wave},
			{ "λp (380 - 780 nm)", 			R.string.label_peak_wave},
			//quality
			{ "CCT",                   		R.string.label_cct},
			{ "CRI(Ra)",        			R.string.label_cri},
			{ "Efficiency", 				R.string.label_efficiency},
			
			{ "CIE1931", 					R.string.label_cie1931},
			{ "CIE1976", 					R.string.label_cie1976},
			
			{ "PPFD",                   	R.string.label_ppfd },
			{ "YPFD",                  		R.string.label_ypfd },
			{ "PPFD     (μmol/㎡s)", 		R.string.label_ppfdunit},
			{ "YPFD           (μmol/㎡s)", 	R.string.label_ypfdunit},
			{ "YPPFD     (μmol/㎡s)", 		R.string.label_yppfdunit},
			{ "Efficiency         (%)", 	R.string.label_efficiencyper},
			{ "DLI           (mol/㎡)", 	R.string.label_dliunit},
			
			
			{ "CCT                (K)", 	R.string.label_cctk},
			
			{ "Illuminance      (lux)", 	R.string.label_illuminancelux},
			{ "λp                    (nm)", 	R.string.label_ladapnm},
			{ "λD                   (nm)", 	R.string.label_ladadnm},
	};
	
	/**
	 * Each of these twelve padded keys has a branch in formattedStringForKey, so none of them
	 * formats as "Not Available".
	 */
	private static final String[] SummaryComparisonParameters =	
		{
				"PPFD     (μmol/㎡s)",
				"YPPFD     (μmol/㎡s)",
				"YPFD           (μmol/㎡s)",
				"Efficiency         (%)",
				"R/B",
				"R/FR",
				"DLI           (mol/㎡)",
				"CRI(Ra)",
				"CCT                (K)",
				"Illuminance      (lux)",
				"λp                    (nm)",
				"λD                   (nm)"				
		};
	
	private static final String[] SingleResultCommonParameters =	
		{
				"λp",
				"PPFD",
				"YPFD",
				"Efficiency",
		};
	
	private static final String[] SingleResultTotalParameters =	
	{
			"λp",
			"PPFD (400 - 700 nm)",
			"YPFD (400 - 700 nm)",
			"YPFD (380 - 780 nm)",
			"Efficiency",
	};
	
	private static final String[] SingleResultOtherParameters =		
		{
				"R/B",
				"R/FR",
				"DLI",
				"Illuminance",
				"λp (380 - 780 nm)",
				"λD (380 - 780 nm)",
				"CCT",
				"CRI(Ra)",
		};
	
	/**
	 * Every one of these sixteen keys has a branch in formattedValueForKey, so none of them
	 * formats as "??".
	 */
	private static final String[] EmailParameters = {
		"CCT",
		"CRI",
		"Re",
		"CQS",
		"Illuminance",
		"Foot Candle",
		"CIE1931x",
		"CIE1931y",
		"CIE1976u",
		"CIE1976v",
		"\ufffdfp",
		"\ufffdfD",
		"Purity",
		"Duv",
		"SPratio",
		"PPFD"
	};
	
	
	private static final String[] EssenceEmailParameters = {
			"CCT",
			"CRI",
			"CQS",
			"Illuminance",
			"Foot Candle",
			"CIE1931x",
			"CIE1931y",
			"CIE1976u",
			"CIE1976v",
			"\ufffdfp",
		};
	
	/**
	 * Also holds grouped entries such as "R1~R15", "Spectrum" and the chart standards, which
	 * formattedValueForKey has no branch for.
	 */
	private static final String[] ChooseParameters = 
		{
				"CCT",
				"CRI",
				"R1~R15",
				"Re",
				"CQS",
				"Illuminance",
				"Foot Candle",
				"CIE1931",
				"CIE1976",
				"Spectrum",
				"C78.377-2008",
				"IEC-SDCM",
				"\ufffdfp",
				"\ufffdfD",
				"Purity",
				"Duv",
				"SPratio",
				"PPFD",
		};
	
	/**
	 * Matches ContinuousResultChooseParameters except for the added "C78.377-2008" and "IEC-SDCM"
	 * entries.
	 */
	public static final String[] MultipleResultChooseParameters = 
		{
				"CCT",
				"CRI",
				"Re",
				"CQS",
				"Illuminance",
				"Foot Candle",
				"CIE1931",
				"CIE1976",
				"C78.377-2008",
				"IEC-SDCM",
				"\ufffdfp",
				"\ufffdfD",
				"Purity",
				"Duv",
				"SPratio",
				"PPFD"
		};
	
	public static final String[] ContinuousResultChooseParameters = 
		{
				"CCT",
				"CRI",
				"Re",
				"CQS",
				"Illuminance",
				"Foot Candle",
				"CIE1931",
				"CIE1976",
				"\ufffdfp",
				"\ufffdfD",
				"Purity",
				"Duv",
				"SPratio",
				"PPFD"
		};
	
	private static final String[] EssenceSingleMeasurementChooseParameters = 
		{
				"CCT",
				"CRI",
				"R1~R15",
				"CQS",
				"Illuminance",
				"Foot Candle",
				"CIE1931",
				"CIE1976",
				"Spectrum",
				"C78.377-2008",
				"IEC-SDCM",
				"\ufffdfp",
		};
		
	private static final String[] EssenceMultipleMeasurementChooseParameters = 
		{
				"CCT",
				"CRI",
				"CQS",
				"Illuminance",
				"Foot Candle",
				"CIE1931",
				"CIE1976",
				"\ufffdfp",
		};
		
	private static final String[] SettingParameter = {
		"Bluetooth Pairing",
		"User Setting",
		"Capture Images",
		"Integration Time",
		"Clean Device Cache",
	};
	
	/**
	 * Same as SettingParameter, with "Temperature & Humidity" and "Precision Mode" inserted before
	 * the cache entry.
	 */
	private static final String[] SettingParameterPro = {
		"Bluetooth Pairing",
		"User Setting",
		"Capture Images",
		"Integration Time",
		"Temperature & Humidity",
		"Precision Mode",
		"Clean Device Cache",
	};
	
	/**
	 * Returns the shared array itself, so changing its elements changes it for every caller; the
	 * other getters below do the same.
	 */
	public static final String[] getEmailParameters()
	{	
		return EmailParameters;
	}
	
	public static final String[] getSettingParameters(boolean isPro)
	{
		if (isPro)
			return SettingParameterPro;
		else
			return SettingParameter;	
	}
	
	public static final String[] getSingleResultTotalParameters()
	{
		return SingleResultTotalParameters;
	}
	
	public static final String[] getSingleResultCommonParameters()
	{
		return SingleResultCommonParameters;
	}
	
	public static final String[] getSingleResultOtherParameters()
	{
		return SingleResultOtherParameters;
	}
	
	public static final String[] getSummaryComparisonParameters()
	{
		return SummaryComparisonParameters;
	}
	
	/**
	 * "single" and "daily" get the full list, which includes "R1~R15" and "Spectrum"; any other
	 * mode string gets the multiple-result list. measureMode must not be null.
	 */
	public static final String[] getChooseParameters(String measureMode)
	{
		if(measureMode.equals("single") || measureMode.equals("daily"))
			return ChooseParameters;
		else
			return MultipleResultChooseParameters;
	}
	
	
	/**
	 * Picks a format resource by exact key match and applies it to input. For example "R/B" uses
	 * fmt_value_efficiency, and "CRI(Ra)" shares fmt_value_cri with the padded CCT, illuminance
	 * and wavelength keys.
	 */
	public static String formattedStringForKey(Context context, String key, double input) {
      int fmt = 0;
      
      if (key.equals("PPFD     (μmol/㎡s)") || key.equals("YPPFD     (μmol/㎡s)") || key.equals("YPFD           (μmol/㎡s)"))
        fmt = R.string.fmt_value_duv;
      else if (key.equals("Efficiency         (%)") || key.equals("R/B") || key.equals("R/FR"))
        fmt = R.string.fmt_value_efficiency;
      else if (key.equals("CRI(Ra)") || key.equals("CCT                (K)") || key.equals("Illuminance      (lux)")
          || key.equals("λp                    (nm)") || key.equals("λD                   (nm)"))
        fmt = R.string.fmt_value_cri;
      else if (key.equals("DLI           (mol/㎡)"))
        fmt = R.string.fmt_value_dli;
      
      // Android resource IDs are never 0, so 0 marks a key that matched no branch.
      if (fmt == 0) {
        return "Not Available";
      }
      
      return String.format(context.getString(fmt), input);
    }
	
	/**
	 * Works like formattedStringForKey but for the unpadded keys of the email and choose lists;
	 * the four CIE coordinate keys share one coordinate format. An unknown key gives "??".
	 */
	public static String formattedValueForKey(Context context, String key, float input)
	{
      int fmt = 0;
      if (key.equals("CCT"))
        fmt = R.string.fmt_value_cct;
      else if (key.equals("CRI"))
        fmt = R.string.fmt_value_cri;
      else if (key.equals("Re"))
        fmt = R.string.fmt_value_re;
      else if (key.equals("CQS"))
        fmt = R.string.fmt_value_cqs;
      else if (key.equals("Illuminance"))
        fmt = R.string.fmt_value_illuminance;
      else if (key.equals("Foot Candle"))
        fmt = R.string.fmt_value_footCandle;
      else if (key.equals("\ufffdfp"))
        fmt = R.string.fmt_value_peak;
      else if (key.equals("\ufffdfD"))
        fmt = R.string.fmt_value_dominant;
      else if (key.equals("Purity"))
        fmt = R.string.fmt_value_purity;
      else if (key.equals("Duv"))
        fmt = R.string.fmt_value_duv;
      else if (key.equals("SPratio"))
        fmt = R.string.fmt_value_spratio;
      else if (key.equals("PPFD"))
        fmt = R.string.fmt_value_ppfd;
      else if (key.equals("CIE1931x") || key.equals("CIE1931y") || key.equals("CIE1976u") || key.equals("CIE1976v"))
        fmt = R.string.fmt_value_coord;
      
      if (fmt == 0) {
        return "??";
      }
      
      return String.format(context.getString(fmt), input);
    }
	
	/**
	 * Scans ParameterConfigs in order and resolves the first matching row's resource ID to text; a
	 * key missing from the table returns "??".
	 */
	static String localizedNameForParam(Context context, String param) {
      int locNameResID = 0;
      for (int i = 0; i < ParameterConfigs.length; ++i) {
        if (param.equals(ParameterConfigs[i][0].toString())) {
          locNameResID = (Integer)ParameterConfigs[i][1];
          break;
        }
      }
      if (locNameResID == 0) {
        return "??";
      }
      return context.getString(locNameResID);
    }

    /**
     * Upper chart bound for a key, for example 10000 for "CCT" and 1 for each CIE coordinate; any
     * key not listed here falls through to 0.
     */
    static double maxRangeYForParam(String param) {
      if (param.equals("CCT"))
        return 10000;
      else if (param.equals("CRI"))
        return 100;
      else if (param.equals("Re"))
        return 100;
      else if (param.equals("CQS"))
        return 100;
      else if (param.equals("\ufffdfp"))
        return 780;
      else if (param.equals("\ufffdfD"))
        return 780;
      else if (param.equals("Illuminance"))
        return 0;
      else if (param.equals("Foot Candle"))
        return 5000;
      else if (param.equals("Purity"))
        return 100;
      else if (param.equals("CIE1931x"))
        return 1;
      else if (param.equals("CIE1931y"))
        return 1;
      else if (param.equals("CIE1976u"))
        return 1;
      else if (param.equals("CIE1976v"))
        return 1;
      else if (param.equals("Duv"))
        return 1;
      else if (param.equals("SPratio"))
        return 100;
      else if (param.equals("PPFD"))
        return 10000;
      return 0;
    }
    
    /**
     * Lower chart bound: 380 for both escaped wavelength keys, 10 for "Foot Candle", -1 for "Duv"
     * and 0 for everything else.
     */
    static double minRangeYForParam(String param) {
      if (param.equals("\ufffdfp"))
        return 380;
      else if (param.equals("\ufffdfD"))
        return 380;
      else if (param.equals("Foot Candle"))
        return 10;
      else if (param.equals("Duv"))
        return -1;
      return 0;
    }
    
    /**
     * CIE coordinates and "Duv" use 4 decimals, "SPratio" 1, "PPFD" 2, and every other key 0.
     */
    static int decimalsForParam(String param) {
      if (param.equals("CIE1931x"))
        return 4;
      else if (param.equals("CIE1931y"))
        return 4;
      else if (param.equals("CIE1976u"))
        return 4;
      else if (param.equals("CIE1976v"))
        return 4;
      else if (param.equals("Duv"))
        return 4;
      else if (param.equals("SPratio"))
        return 1;
      else if (param.equals("PPFD"))
        return 2;
      return 0;
    }
    
    public static boolean getIsEnableAST()
    {
    	// Returns false until increaseEmailTimes has stored the flag.
    	return pref.getBoolean("PREF_ENABLE_AST_FUNCTION", false);
    }
    
    /**
     * Reads, increments and writes the counter in one edit. For example a stored count of 2
     * becomes 3, which reaches AST_EMAIL_LIMIT_COUNT and sets the flag. Nothing here clears the
     * flag again.
     */
    public static void increaseEmailTimes()
    {
    	int emailTimes = pref.getInt("PREF_EMAIL_TIMES", 0) + 1;
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putInt("PREF_EMAIL_TIMES", emailTimes);
    	if(emailTimes >= AST_EMAIL_LIMIT_COUNT)	//enable Ast content
    	{
    		editor.putBoolean("PREF_ENABLE_AST_FUNCTION", true);
    	}
    	// commit writes the preferences synchronously before returning.
    	editor.commit();
    }
    public static void upgradeFileStructure(int oldVersion, int newVersion) {
        // Runs only when an upgrade moves from below 10003 to 10003 or above, calling each stored
        // Trial's own upgrade once.
        if (oldVersion < 10003 && newVersion >= 10003) {
          TrialDao tDao = daoSession.getTrialDao();
          for (Trial t : tDao.queryBuilder().list()) {
        	  t.upgradeFileStructure();
          }
        }
      }

      /**
       * Each step checks its own version condition, so a version pair matching none of them
       * changes nothing. daoSession must already be set.
       */
      public static void upgradeTable(int oldVersion, int newVersion) {
        upgradeFilterTable(oldVersion, newVersion);
        upgradeParameterTable(oldVersion, newVersion);
        upgradeTrialTable(oldVersion, newVersion);
      }

      /*
       * upgrade Filter table when database version changed from oldVersion to newVersion
       */
      private static void upgradeFilterTable(int oldVersion, int newVersion) {
        // Only the exact 0-to-29 transition inserts a parameter, once for each existing filter.
        // A config row holds only the key and its label, so max and min are the key's range.
        if (oldVersion == 0 && newVersion == 29) {
          ParameterDao paramdao = daoSession.getParameterDao();
          FilterDao filterDao = daoSession.getFilterDao();
          for (Filter f : filterDao.queryBuilder().list()) {
            // Index 15 of ParameterConfigs is the "R/B" row. Neither range method lists "R/B", so
            // both inserted bounds come out as 0.
            Object[] configs = ParameterConfigs[15];
            paramdao.insert(new Parameter(null, true, (float)maxRangeYForParam((String)configs[0]), (float)minRangeYForParam((String)configs[0]), (String)configs[0], f.getId()));
          }
        }
      }

      /*
       * upgrade Parameter table when database version changed from oldVersion to newVersion
       */
      private static void upgradeParameterTable(int oldVersion, int newVersion) {
        // Renames lower-case parameter names to the current keys by exact match; names matching no
        // branch keep their value.
        if (oldVersion < 10003 && newVersion >= 10003) {
          ParameterDao dao = daoSession.getParameterDao();
          for (Parameter p : dao.queryBuilder().list()) {
            if (p.getName().equals("cct")) {
              p.setName("CCT");
            }
            else if (p.getName().equals("cri")) {
              p.setName("CRI");
            }
            else if (p.getName().equals("re")) {
              p.setName("Re");
            }
            else if (p.getName().equals("cqs")) {
              p.setName("CQS");
            }
            else if (p.getName().equals("lux")) {
              p.setName("Illuminance");
            }
            else if (p.getName().equals("footCandle")) {
              p.setName("Foot Candle");
            }
            else if (p.getName().equals("peak")) {
              p.setName("\ufffdfp");
            }
            else if (p.getName().equals("dominant")) {
              p.setName("\ufffdfD");
            }
            else if (p.getName().equals("purity")) {
              p.setName("Purity");
            }
            else if (p.getName().equals("duv")) {
              p.setName("Duv");
            }
            else if (p.getName().equals("spratio")) {
              p.setName("SPratio");
            }
            else if (p.getName().equals("ppfd")) {
              p.setName("PPFD");
            }    
            // Every row is written back, renamed or not.
            dao.update(p);
          }
        }
      }

      /*
       * upgrade Trial table when database version changed from oldVersion to newVersion
       */
      private static void upgradeTrialTable(int oldVersion, int newVersion) {
        if (oldVersion < 10003 && newVersion >= 10003) {
          TrialDao dao = daoSession.getTrialDao();
          for (Trial t : dao.queryBuilder().list()) {
            // The replacements run in sequence over the whole stored string, and each replaces
            // every occurrence, so later rules see the output of earlier ones. For example
            // "cct,lux" becomes "CCT,lux" and then "CCT,Illuminance".
            String newString = t.getSelectedParams()
                .replace("cct", "CCT")
                .replace("cri", "CRI")
                .replace("radarPoints", "R1~R15")
                .replace("re", "Re")
                .replace("cqs", "CQS")                
                .replace("lux", "Illuminance")
                .replace("footCandle", "Foot Candle")
                .replace("cie1931", "CIE1931")
                .replace("cie1976", "CIE1976")
                .replace("spectrum", "Spectrum")
                .replace("c78377", "C78.377-2008")
                .replace("sdcm", "IEC-SDCM")
                .replace("peak", "\ufffdfp")
                .replace("dominant", "\ufffdfD")
                .replace("purity", "Purity")
                .replace("duv", "Duv")
                .replace("spratio", "SPratio")
                .replace("ppfd", "PPFD");
            t.setSelectedParams(newString);
            dao.update(t);
          }
        }
      }
      
      public static String getCurrentPARName(int selectionIndex) {
          String drawLabel;
          
          // Index ranges: [0, n) are built-in samples, [n, n+m) are imports, where m is the import
          // count. For example, with 3 samples and 2 imports, index 4 maps to import 1, and index
          // 5 falls back to sample 0.
          if (selectionIndex < SpectrumDataProcessor.GetSampleNumber())
          {
              drawLabel = SpectrumDataProcessor.GetSamplePARName(selectionIndex);
          }
          else if(selectionIndex < currentImportPar.size() + SpectrumDataProcessor.GetSampleNumber())
          {
        	  SpectrumParData spectrumParData = currentImportPar.get(selectionIndex - SpectrumDataProcessor.GetSampleNumber());
        	  drawLabel = spectrumParData.getName();
          }
          else
          {
        	  // Any index past both ranges falls back to the first built-in sample's name.
        	  drawLabel = SpectrumDataProcessor.GetSamplePARName(0);
          }
          return drawLabel;
      }
      
      /**
       * Same index split as getCurrentPARName, returning the note text instead of the name.
       */
      public static String getCurrentPARNote(int selectionIndex) {
          String note;
          
          if (selectionIndex < SpectrumDataProcessor.GetSampleNumber())
          {
              note = SpectrumDataProcessor.GetSamplePARNote(selectionIndex) ;
          }
          else if(selectionIndex < currentImportPar.size() + SpectrumDataProcessor.GetSampleNumber())
          {
        	  SpectrumParData spectrumParData = currentImportPar.get(selectionIndex - SpectrumDataProcessor.GetSampleNumber());
        	  note = spectrumParData.getNote();
          }
          else
          {
        	  note = SpectrumDataProcessor.GetSamplePARNote(0);
          }
          return note;
      }
      
      /**
       * Fills the caller's parData in place and returns nothing; the index split matches
       * getCurrentPARName.
       */
      public static void getCurrentPARData(int selectionIndex, double parData[]) {
          
          if (selectionIndex < SpectrumDataProcessor.GetSampleNumber())
          {
        	  SpectrumDataProcessor.GetSamplePAR(selectionIndex, parData);
          }
          else if(selectionIndex < currentImportPar.size() + SpectrumDataProcessor.GetSampleNumber())
          {
        	  SpectrumParData spectrumParData = currentImportPar.get(selectionIndex - SpectrumDataProcessor.GetSampleNumber());
        	  // Copies C.FULL_WAVE_LENGTH intensities in order, so parData must hold at least that
        	  // many slots and the import's spectrum list at least that many entries, or an index
        	  // exception is thrown.
        	  for(int i = 0; i < C.FULL_WAVE_LENGTH; i++)
        	  {
        		  parData[i] = spectrumParData.getSpectTrumList().get(i).getIntensity();
        	  }
          }
          else
          {
              // An index beyond both ranges is reset to 0, so the first built-in sample's data is
              // loaded.
              selectionIndex = 0;
        	  SpectrumDataProcessor.GetSamplePAR(selectionIndex, parData);
          }
      }
      

}
