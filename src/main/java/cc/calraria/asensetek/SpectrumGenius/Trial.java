/*
 * Trial is a persisted measurement trial: it mirrors one database row and lazily loads its agent,
 * product and measurement list through a DaoSession that __setDaoSession must attach first.
 * Otherwise the relation getters and delete, update and refresh throw DaoException. It also
 * derives a record folder from type, filename and timestamp on external storage. writeToFile fills
 * the metadata subfolder with a JSON record, profile.log and product.png. upgradeOldFile and
 * upgradeFileStructure migrate older records into that layout, and deleteCascade removes the
 * measurements, the row and the folders.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.content.Context;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Trial {

    private Long id;
    private Date timestamp;
    /**
     * Trial type code: the path helpers map 0 to single, 1 to multiple and anything else to
     * continuous, while getMeasurementMode maps only 2 to continuous.
     */
    private Integer type;
    private String notes;
    /**
     * Colon-separated parameter names, split by getSelectedParamsAsArrayList.
     */
    private String selectedParams;
    private String imagePath;
    private Integer activeEllipse;
    private Integer activeQuad;
    private Long agentId;
    private Boolean hasSavedImages;
    private Long productId;

    /**
     * Not among the persisted constructor arguments, yet it feeds Util.getFolderName for every
     * storage path and the JSON "filename" key.
     */
    private String filename;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TrialDao myDao;

    private Agent agent;
    /**
     * Agent id that the cached agent was loaded for; getAgent compares it with agentId so that
     * changing agentId forces a fresh load.
     */
    private Long agent__resolvedKey;

    private Product product;
    /**
     * Product id that the cached product was loaded for, used by getProduct the same way
     * agent__resolvedKey is used by getAgent.
     */
    private Long product__resolvedKey;

    /**
     * Null means not yet loaded; getMeasurementList fills it and resetMeasurementList clears it.
     */
    private List<Measurement> measurementList;

    public Trial() {
    }

    public Trial(Long id) {
        this.id = id;
    }

    /**
     * The arguments are not in field order (activeEllipse comes right after id, agentId and
     * productId come last), so callers must follow this exact order.
     */
    public Trial(Long id, Integer activeEllipse, Integer activeQuad, Boolean hasSavedImages, String imagePath, String notes, String selectedParams, Date timestamp, Integer type, Long agentId, Long productId) {
        this.id = id;
        this.activeEllipse = activeEllipse;
        this.activeQuad = activeQuad;
        this.hasSavedImages = hasSavedImages;
        this.imagePath = imagePath;
        this.notes = notes;
        this.selectedParams = selectedParams;
        this.timestamp = timestamp;
        this.type = type;
        this.agentId = agentId;
        this.productId = productId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getTrialDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSelectedParams() {
        return selectedParams;
    }

    public void setSelectedParams(String selectedParams) {
        this.selectedParams = selectedParams;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getActiveEllipse() {
        return activeEllipse;
    }

    public void setActiveEllipse(Integer activeEllipse) {
        this.activeEllipse = activeEllipse;
    }

    public Integer getActiveQuad() {
        return activeQuad;
    }

    public void setActiveQuad(Integer activeQuad) {
        this.activeQuad = activeQuad;
    }

    public Boolean getHasSavedImages() {
        return hasSavedImages;

    }

    public void setHasSavedImages(Boolean hasSavedImages) {
        this.hasSavedImages = hasSavedImages;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    /** To-one relationship, resolved on first access. */
    public Agent getAgent() {
        Long __key = this.agentId;
        // Example: agentId 5 with nothing cached loads agent 5; later calls with agentId 5 return
        // the cache; setting agentId to 7 reloads. While agentId is null the check stays true, so
        // every call goes to the DAO.
        if (agent__resolvedKey == null || !agent__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AgentDao targetDao = daoSession.getAgentDao();
            Agent agentNew = targetDao.load(__key);
            // The load runs outside the lock, but the object and its key are assigned together so
            // no thread sees an agent paired with another key.
            synchronized (this) {
                agent = agentNew;
            	agent__resolvedKey = __key;
            }
        }
        return agent;
    }

    public void setAgent(Agent agent) {
        synchronized (this) {
            this.agent = agent;
            // agentId and the resolved key are kept equal, so the next getAgent returns this
            // object without a query; an agent with a null id clears agentId.
            agentId = agent == null ? null : agent.getId();
            agent__resolvedKey = agentId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Product getProduct() {
        Long __key = this.productId;
        // Same caching rule as getAgent, keyed on productId.
        if (product__resolvedKey == null || !product__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProductDao targetDao = daoSession.getProductDao();
            Product productNew = targetDao.load(__key);
            synchronized (this) {
                product = productNew;
            	product__resolvedKey = __key;
            }
        }
        return product;
    }

    public void setProduct(Product product) {
        synchronized (this) {
            this.product = product;
            // Keeps productId and the resolved key in step, like setAgent does.
            productId = product == null ? null : product.getId();
            product__resolvedKey = productId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Measurement> getMeasurementList() {
        if (measurementList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MeasurementDao targetDao = daoSession.getMeasurementDao();
            // Loads all measurements whose trial key equals this id.
            List<Measurement> measurementListNew = targetDao._queryTrial_MeasurementList(id);
            synchronized (this) {
                // Second check under the lock: if another thread stored a list meanwhile, that
                // list is kept and this query's result is discarded.
                if(measurementList == null) {
                    measurementList = measurementListNew;
                }
            }
        }
        return measurementList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMeasurementList() {
        measurementList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public File getRawDataFile() { return null; }

    public File getNewRawDataFileForWrite() { return null; }

    public String getStoragePath() {
        // getType() is unboxed here, so type must be set before any storage path is built.
        String measurement_mode = (this.getType()==0) ? "single" : (this.getType() == 1) ? "multiple" : "continuous";
        String filename = Util.getFolderName(this.filename, measurement_mode, this.getTimestamp());
        // The record folder is external storage root + "/SpectrumGeniusAL/metadata/" + the folder
        // name from filename, mode and timestamp.
        return Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/metadata/" + filename;
    }

    public String getStorageMetaPath() {
        String measurement_mode = (this.getType()==0) ? "single" : (this.getType() == 1) ? "multiple" : "continuous";
        String filename = Util.getFolderName(this.filename, measurement_mode, this.getTimestamp());
        // Always getStoragePath plus "/metadata"; deleteCascade and upgradeFileStructure rely on
        // this nesting.
        return Environment.getExternalStorageDirectory().toString() + "/SpectrumGeniusAL/metadata/" + filename + "/metadata";
    }

    public File getProductImageFile() {
        return new File(this.getStorageMetaPath(), "product.png");
    }

    public ArrayList<String> getSelectedParamsAsArrayList() {
        ArrayList<String> arrayList = new ArrayList<String>();
        // StringUtils.split treats adjacent separators as one, so "a::b" gives [a, b]; an empty
        // string gives an empty list.
        Collections.addAll(arrayList, StringUtils.split(this.getSelectedParams(), ":"));
        return arrayList;
    }

    public Parcelable[] getMeasurementsAsParcelableArray() {
        List<Measurement> measurementList = this.getMeasurementList();
        Parcelable[] parcels = new Parcelable[measurementList.size()];
        // Each element is stored into a Parcelable array, so every Measurement must be Parcelable
        // or the copy throws.
        System.arraycopy(measurementList.toArray(), 0, parcels, 0, parcels.length);
        return parcels;
    }

    /**
     * Mode name written to the JSON "measurement_type" key; values other than 0, 1 and 2 keep the
     * default "single".
     */
    private String getMeasurementMode(){
        String _type = "single";

        if (this.type == 0) {
            _type = "single";
        } else if (this.type == 1) {
            _type = "multiple";
        } else if (this.type == 2) {
            _type = "continuous";
        }
        return _type;
    }

    /**
     * Builds the metadata folder, gathers all measurement raw data and the meter details, then
     * writes profile.log, product.png and the JSON record in that order. Any exception is only
     * logged, so files written before the failure stay on disk.
     */
    public void writeToFile(Context context, SpectrumMeter meter, String agent, String manufacturer, String swVersion, String osVersion, boolean hasAutoUpdateOnce) {
        try {

            // Create folder if it does not exist
            File recordPath = new File(this.getStorageMetaPath());
            // The folder must exist before profile.log is opened; the mkdirs result is ignored and
            // a failure surfaces as an exception when the stream is opened.
            recordPath.mkdirs();

            JSONArray data_points = new JSONArray();

            for (Measurement measure : this.getMeasurementList()) {
                data_points.put(measure.getRawData(Measurement.GET_DATA_MODE.All));
            }

            // Without a meter these empty, zero and false defaults are written to the JSON.
            String device_name = "", hw_version = "", fw_version = "";
            int battery = 0;
            boolean hasBackgroundSpectrum = false;
            JSONArray bgSpectrumData = null;

            if (meter != null ) {
                device_name = meter.getName();
                battery = meter.getBatteryLevel();
                hw_version = meter.getHWVersion();
                fw_version = meter.getFWVersion();
                hasBackgroundSpectrum = meter.getHasBackgroundSpectrum();
                bgSpectrumData = meter.getBackgroundSpectrumListData();
            }

            JSONObject data_object = new JSONObject();
            data_object.put("product_name", this.product.getName());
            data_object.put("filename", this.filename);
            // Milliseconds are cut to whole seconds by long division, e.g. 1500 ms becomes 1.
            data_object.put("timestamp", this.timestamp.getTime() / 1000);
            data_object.put("manufacturer", manufacturer);
            data_object.put("agent", agent);
            data_object.put("device_name", device_name);
            data_object.put("notes", this.notes);
            data_object.put("selectedParams", getSelectedParams());
            data_object.put("activeEllipse", getActiveEllipse());
            data_object.put("activeQuad", getActiveQuad());
            data_object.put("hasSavedImages", getHasSavedImages());
            data_object.put("measurement_type", getMeasurementMode());
            data_object.put("data_points", data_points);
            // The background spectrum is added only when the meter both reports one and returns
            // data.
            if (hasBackgroundSpectrum && bgSpectrumData != null) {
                data_object.put("bg_spectrum", bgSpectrumData);
            }
            data_object.put("autotime", hasAutoUpdateOnce);
            data_object.put("os_version", osVersion);
            data_object.put("sw_version", swVersion);
            data_object.put("battery", battery);
            data_object.put("hw_version", hw_version);
            data_object.put("fw_version", fw_version);

            // Profile
            final File profileNameFile = new File(recordPath, "profile.log");
            final BufferedOutputStream nameFout = new BufferedOutputStream(new FileOutputStream(profileNameFile));
            OutputStreamWriter profileWriter = new OutputStreamWriter(nameFout);
            // profile.log holds three lines: product name, agent and manufacturer.
            profileWriter.write(this.product.getName() + "\n" + agent + "\n" + manufacturer);
            profileWriter.close();

            // The image at imagePath is saved as metadata/product.png, the same file
            // getProductImageFile points to.
            UtilImageProcess.saveImageFileToRecordFolder(context, recordPath + "/product.png", this.getImagePath());

            final File rawDataFile = this.getNewRawDataFileForWrite();
            final BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(rawDataFile));
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fout);
            outputStreamWriter.write(data_object.toString());
            outputStreamWriter.close();

        } catch (Exception e) {
            Log.i("saveResults", "save exception="+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rewrites an older record: agent, manufacturer, device, battery, hardware and firmware
     * versions, autotime and background spectrum come from the old JSON file. Everything else is
     * rebuilt from this entity, and the given software and OS versions replace the old ones.
     * Values equal to notSpecified become empty strings.
     */
    public void upgradeOldFile(String swVersion, String osVersion, String notSpecified) {
        try {
            // Load data from old profile
            String agent = "", manufacturer = "", device_name = "", hw_version = "", fw_version = "";
            int battery = 0;
            boolean autotime = false;
            JSONArray bg_spectrum = null;

            final File rawDataFile = this.getRawDataFile();
            // When no old file exists, every carried-over field keeps its default.
            if(rawDataFile.exists()) {
                FileInputStream fis = new FileInputStream(rawDataFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with "\n" so the whole file parses as one JSON text.
                    sb.append(line + "\n");
                }
                String result = sb.toString();

                // parse JSON data
                JSONObject jsonObject = new JSONObject(result);

                // the manufacturer is only read when the agent could be read
                try {
                    agent = jsonObject.getString("agent");
                    if (agent.equals(notSpecified))
                        agent = "";

                    try {
                        manufacturer = jsonObject.getString("manufacturer");
                        if (manufacturer.equals(notSpecified))
                            manufacturer = "";
                    }
                    catch (Exception e) { /* do nothing */ }
                }
                catch (Exception e) { /* do nothing */ }

                // Each key is read in its own try, so a missing or mistyped key only leaves that
                // one default in place.
                try {
                    device_name = jsonObject.getString("device_name");
                }
                catch (Exception e) { /* do nothing */ }

                try {
                    battery = jsonObject.getInt("battery");
                }
                catch (Exception e) { /* do nothing */ }

                try {
                    hw_version = jsonObject.getString("hw_version");
                }
                catch (Exception e) { /* do nothing */ }

                try {
                    fw_version = jsonObject.getString("fw_version");
                }
                catch (Exception e) { /* do nothing */ }

                try {
                    autotime = jsonObject.getBoolean("autotime");
                }
                catch (Exception e) { /* do nothing */ }

                try {
                    bg_spectrum = jsonObject.getJSONArray("bg_spectrum");
                }
                catch (Exception e) { /* do nothing */ }

            }

            // Create new folder
            File recordPath = new File(this.getStorageMetaPath());
            recordPath.mkdirs();

            JSONArray data_points = new JSONArray();

            for (Measurement measure : this.getMeasurementList()) {
                data_points.put(measure.getRawData(Measurement.GET_DATA_MODE.All));
            }

            // The division is done on longs before widening, e.g. 1700000000123 ms becomes
            // 1700000000.0, with no fraction.
            double timestamp = this.getTimestamp().getTime() / 1000;

            JSONObject data_object = new JSONObject();
            data_object.put("product_name", this.product.getName());
            data_object.put("filename", this.filename);
            data_object.put("timestamp", timestamp);           // seconds since epoch, not milliseconds
            data_object.put("manufacturer", manufacturer);
            data_object.put("agent", agent);
            data_object.put("device_name", device_name);
            data_object.put("notes", this.notes);
            data_object.put("selectedParams", getSelectedParams());
            data_object.put("activeEllipse", getActiveEllipse());
            data_object.put("activeQuad", getActiveQuad());
            data_object.put("hasSavedImages", getHasSavedImages());
            data_object.put("measurement_type", getMeasurementMode());
            data_object.put("data_points", data_points);
            // Unlike writeToFile, an old background spectrum is kept without any meter check.
            if (bg_spectrum != null) {
                data_object.put("bg_spectrum", bg_spectrum);
            }
            data_object.put("autotime", autotime);
            data_object.put("os_version", osVersion);
            data_object.put("sw_version", swVersion);
            data_object.put("battery", battery);
            data_object.put("hw_version", hw_version);
            data_object.put("fw_version", fw_version);

            final File newRawDataFile = this.getNewRawDataFileForWrite();
            final BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(newRawDataFile));
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fout);
            outputStreamWriter.write(data_object.toString());
            outputStreamWriter.close();

        } catch (Exception e) {
            Log.i("saveResults", "upgradeOldFile exception="+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Deletes the measurements first, then this row, then the files; getMeasurementList and delete
     * both throw if the entity is detached. Only one directory level is cleared, and File.delete
     * fails on non-empty directories, so the record folder is removed only if metadata was its
     * sole content.
     */
    public void deleteCascade() {
        for (Measurement measure : this.getMeasurementList()) {
            measure.deleteCascade();
        }
        this.delete();

        File recordPath = new File(this.getStoragePath());
        File metaPath = new File(this.getStorageMetaPath());

        // delete directory
        if (recordPath.exists()) {
            // listFiles returns null when the metadata folder is missing or is not a directory.
            File fileOrDirectory[] = metaPath.listFiles();
            if (fileOrDirectory != null) {
                for (File f: fileOrDirectory) {
                    f.delete();
                }
            }
            metaPath.delete();

            recordPath.delete();
        }
    }

    /**
     * Moves an old-style record, whose files sit directly in the record folder, into the metadata
     * subfolder. It runs only while that subfolder is absent, so repeated calls do nothing.
     */
    public void upgradeFileStructure() {

        File recordPath = new File(this.getStoragePath());
        File metaPath = new File(this.getStorageMetaPath());

        // move the files into the metadata folder
        if (recordPath.exists() && !metaPath.exists()) {
            // The listing is taken before mkdir, so the new metadata folder is not itself moved
            // into itself.
            File fileOrDirectory[] = recordPath.listFiles();
            metaPath.mkdir();
            for (File f: fileOrDirectory) {
                f.renameTo(new File(metaPath, f.getName()));
                f.delete();
            }
        }
    }
}
