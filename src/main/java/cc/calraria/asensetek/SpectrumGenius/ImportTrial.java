/*
 * Imports one saved measurement session from a JSON file into the local database through
 * S.daoSession. The file is read whole and parsed; a Manufacturer and an Agent are found by name
 * or created; a new Product and Trial are inserted; and each data_points entry becomes a
 * Measurement with its radar and spectrum point rows. Inserts go parent before child, so each
 * child can reference the row stored just before it. Any exception ends the import at that point
 * and is logged, and rows already inserted stay in place.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportTrial {

	/**
	 * mFile holds the JSON. iniFile is used only for its name, when the JSON has no usable
	 * timestamp. iFile, when non-null, supplies the stored image path.
	 */
	public void ImportTrialByFile(File iniFile, File mFile, File iFile){
		FileInputStream inputStream = null;
		Date date = new Date();
		BufferedReader reader = null;
		Trial trial = null;
		Product product = null;
		if(mFile ==null) return;
		try{
			inputStream = new FileInputStream(mFile);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			//JSON
            StringBuilder builder = new StringBuilder();
            String aux = "";
			trial = new Trial(null);
			product = new Product(null);
            // Lines are rejoined with newlines so the whole file is parsed as one JSON object.
            while ((aux = reader.readLine()) != null) {
                builder.append(aux+"\n");
            }
            String jsonStr = builder.toString();
            JSONObject jo = new JSONObject(jsonStr);
			//解析Timestamp
            try {
                // The stored timestamp is in seconds; multiplying by 1000 gives milliseconds, so a
                // value of 5 becomes 5000 ms.
                long ts = jo.getLong("timestamp");
                date = new Date(ts*1000L);
            }catch (Exception e){
                // Fallback: the date is cut from the ini file name between the last
                // "<measurement_type>-" and ".ini", then parsed as yyyyMMdd-HHmmss. A null iniFile
                // or a name that doesn't parse throws here, and the outer handler catches it,
                // ending the import.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String typePrefix = jo.getString("measurement_type") + "-";
                // If the prefix is absent from the name, date keeps the time at which this method
                // started.
                if ( iniFile.getName().lastIndexOf( typePrefix ) >= 0 ) {
                    date = sdf.parse(iniFile.getName().substring(iniFile.getName().lastIndexOf(typePrefix) + typePrefix.length(),iniFile.getName().lastIndexOf(".ini")));
                }
            }
			//Manufacturer設定
			String manufacturerStr = jo.getString("manufacturer");
			Manufacturer manufacturer = null;
			// An empty name leaves the manufacturer null. Otherwise the first row with exactly
			// that name is reused, and a new row is inserted only when none exists.
			if(manufacturerStr.length()>0){
				List<Manufacturer> mp = S.daoSession.getManufacturerDao().queryBuilder().where(ManufacturerDao.Properties.Name.eq(manufacturerStr)).list();
				if(mp.size()>0) manufacturer = mp.get(0);
				else {
					manufacturer = new Manufacturer(null, manufacturerStr);
					S.daoSession.getManufacturerDao().insert(manufacturer);
				}
			}
			//Agent設定
			String agentStr = jo.getString("agent");
			Agent agent = null;
			// Same rule as for the manufacturer: an empty name means no agent; otherwise reuse by
			// name or insert.
			if(agentStr.length()>0){
				// The agent lookup filters with the Name property of AgentDao.
				List<Agent> ap = S.daoSession.getAgentDao().queryBuilder().where(AgentDao.Properties.Name.eq(agentStr)).list();
				if(ap.size()>0) agent = ap.get(0);
				else {
					agent = new Agent(null, agentStr, null);
					S.daoSession.getAgentDao().insert(agent);
				}
			}
			//Product設定
            try {
                product.setName(jo.getString("product_name"));
            }catch(Exception e){
                Log.i("ImportTrial","import exception="+e.getMessage());
                // Without product_name, the product is named after the trial date in y/M/d
                // HH:mm:ss form.
                product.setName(new SimpleDateFormat("y/M/d HH:mm:ss").format(date));
            }
			product.setManufacturer(manufacturer);
			// A new product row is inserted on every import, even when one with the same name
			// already exists.
			S.daoSession.getProductDao().insert(product);
            //Agent設定
			trial.setAgent(agent);
			//Product設定
			trial.setProduct(product);
			//設定Type與ImagePath
			if(jo.getString("measurement_type").equals("single")) {
                trial.setType(0);
            }
            if(jo.getString("measurement_type").equals("multiple")) {
                trial.setType(1);
            }
			if(jo.getString("measurement_type").equals("continuous")) {
                trial.setType(2);
            }
			if(iFile==null){
				trial.setImagePath("");
			}else {
                trial.setImagePath(iFile.getAbsolutePath());
            }
			//設定Timestamp
			trial.setTimestamp(date);      
			//設定其他參數
            try {
                // These four keys are read in order, and the first missing one skips the rest. The
                // catch then replaces selectedParams with the default parameter list for the
                // measurement type, joined by ':', even if selectedParams itself was read.
                trial.setSelectedParams(jo.getString("selectedParams"));
                trial.setActiveEllipse(jo.getInt("activeEllipse"));
                trial.setActiveQuad(jo.getInt("activeQuad"));
                trial.setHasSavedImages(jo.getBoolean("hasSavedImages"));
            }catch (Exception e){
				Log.i("ImportTrial","import exception="+e.getMessage());
				trial.setSelectedParams( StringUtils.join(S.getChooseParameters(jo.getString("measurement_type")), ":") );
			}
			// Notes are optional; a missing key is only logged.
			try {
				trial.setNotes(jo.getString("notes"));
			}catch (Exception e){
				Log.i("ImportTrial","import exception="+e.getMessage());
			}
			// The trial is inserted before any measurement so each measurement can be linked to a
			// stored trial.
			S.daoSession.getTrialDao().insert(trial);
			//解析data_points
			JSONArray jArray = new JSONArray(jo.getString("data_points"));
			for(int i = 0; i < jArray.length(); i++){
				JSONObject cie1931_point = new JSONObject(jArray.getJSONObject(i).getString("cie1931Point"));
				JSONObject cie1976_point = new JSONObject(jArray.getJSONObject(i).getString("cie1976Point"));
				JSONObject waveLengthInfo = new JSONObject(jArray.getJSONObject(i).getString("waveLengthInfo"));
				JSONArray spectrum_point = new JSONArray(jArray.getJSONObject(i).getString("spectrumPoints"));
				JSONArray radar_points = new JSONArray(jArray.getJSONObject(i).getString("radarPoints"));
				Measurement measurement = new Measurement((Long) null);
				measurement.setIntegrationTime((long) jArray.getJSONObject(i).getInt("integrationTime"));
				// date is reassigned to a new Date per measurement, so the trial timestamp set
				// above is not changed.
				date = new Date(jArray.getJSONObject(i).getLong("timestamp")*1000L);
				measurement.setTimestamp(date);
				measurement.setRawPeak(jArray.getJSONObject(i).getInt("rawPeak"));
				measurement.setSpectrumPeak((float)jArray.getJSONObject(i).getDouble("spectrumPeak"));
				measurement.setSubbackground(jArray.getJSONObject(i).getInt("subBackground"));
				measurement.setTemperature((float)jArray.getJSONObject(i).getDouble("temperature"));
				measurement.setLux((float)jArray.getJSONObject(i).getDouble("lux"));
				measurement.setFootCandle((float)jArray.getJSONObject(i).getDouble("footCandle"));
				measurement.setPurity((float)jArray.getJSONObject(i).getDouble("purity"));
				measurement.setRe((float)jArray.getJSONObject(i).getDouble("re"));
				measurement.setCqs((float)jArray.getJSONObject(i).getDouble("cqs"));
				measurement.setDuv((float)jArray.getJSONObject(i).getDouble("duv"));
				measurement.setSpratio((float)jArray.getJSONObject(i).getDouble("spratio"));
				//1931
				measurement.setX((float)cie1931_point.getDouble("x"));
				measurement.setY((float)cie1931_point.getDouble("y"));
				//1976
				measurement.setU((float)cie1976_point.getDouble("u"));
				measurement.setV((float)cie1976_point.getDouble("v"));
				//波長
				measurement.setDominantWavelength((float)waveLengthInfo.getDouble("dominant"));
				measurement.setPeakWavelength((float)waveLengthInfo.getDouble("peak"));
				
				measurement.setTrial(trial);
				// The measurement is inserted before its points because they store
				// measurement.getId() as their link.
				S.daoSession.getMeasurementDao().insert(measurement);
				// Reads radarPoints elements 1 to 15, each under key R<x>, and stores them with
				// order x-1. So R1 gets order 0 and R15 gets order 14, and element 0 is not read.
				for(int x=1;x<16;x++){
					float r = (float)radar_points.getJSONObject(x).getDouble("R"+x);
					RadarPoint rp = new RadarPoint(null,x-1,"R"+x,r,measurement.getId());
					S.daoSession.getRadarPointDao().insert(rp);
				}
				// Spectrum element x is read under the key for wavelength C.MIN_WAVE+x, and that
				// wavelength is stored with the value. C.FULL_WAVE_LENGTH elements are expected; a
				// shorter array throws and ends the import.
				for(int x=0;x< C.FULL_WAVE_LENGTH;x++){
					float spect = (float) spectrum_point.getJSONObject(x).getDouble(String.valueOf(C.MIN_WAVE+x));
					SpectrumPoint sp = new SpectrumPoint(null,spect,(float)C.MIN_WAVE+x,measurement.getId());
					S.daoSession.getSpectrumPointDao().insert(sp);
				}
			}
	        // An exception skips this line; the catch below closes the reader then.
	        reader.close();
	    }catch(Exception e){
            // Failures are only logged: the caller gets no signal, and rows inserted before the
            // failure remain.
            Log.i("ImportTrial","import exception="+e.getMessage());
            try { if (reader != null) reader.close(); } catch (Exception x) {}
        }
		return;
	}
}
