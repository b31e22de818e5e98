/*
 * Holds one stored light measurement as a database entity: scalar readings, three optional parent
 * links and two lazily loaded child lists of radar and spectrum points. A DAO session attached
 * through __setDaoSession is what the relation getters and delete, update and refresh use; without
 * it they throw DaoException. The child-list setters, the parcel creator and the hardware and
 * firmware fields in the JSON export instead reach through the static holder S. Readings leave the
 * object either one at a time by display key through getValueForKey or as a JSON document through
 * getRawData.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Measurement implements Parcelable {


    /**
     * Chooses which parts getRawData emits: All adds radarPoints, dominant wavelength, purity and
     * spectrumPoints; Essence_Single_Result keeps spectrumPoints only; Essence_Multiple_Result
     * drops all four. The remaining fields are written in every mode.
     */
    public enum GET_DATA_MODE{
        All, // all data
        Essence_Single_Result, // measure single time, need the basic spectrum data only.
        Essence_Multiple_Result, // measure multiple times
    };

    /**
     * Primary key; it is also written into each child point's measurementsId, used as the query
     * argument for both child lists and sent as the whole parcel payload.
     */
    private Long id;
    private Float cqs;
    private Float dominantWavelength;
    private Float duv;
    private Float footCandle;
    private Long integrationTime;
    private Float lux;
    private Float peakWavelength;
    private Float purity;
    private Integer rawPeak;
    private Float re;
    private Float spectrumPeak;
    private Float spratio;
    private Integer subbackground;
    private Float temperature;
    private java.util.Date timestamp;
    private Float cri;
    private Integer parIndex;
    private Float u;
    private Float v;
    private Float x;
    private Float y;
    /**
     * Foreign keys for the three to-one relations; the relation getters compare these against the
     * matching resolvedKey fields to decide whether the cached object is stale.
     */
    private Long bookId;
    private Long trialId;
    private Long recordId;
    private Float enviorTemperature;
    private Float enviorHumidity;
    private Float flickerPercent;
    private Float flickerIndex;
    private Float flickerFrequency;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MeasurementDao myDao;

    /**
     * Cached parent and the bookId it was loaded for; a mismatch between the two makes getBook
     * load again, so changing bookId directly invalidates the cache.
     */
    private Book book;
    private Long book__resolvedKey;

    private Trial trial;
    private Long trial__resolvedKey;

    private Record record;
    private Long record__resolvedKey;

    /**
     * A null list means not yet loaded; the getters fill it from the database on first use and the
     * reset methods set it back to null.
     */
    private List<RadarPoint> radarPointList;
    private List<SpectrumPoint> spectrumPointList;

    public Measurement() {
    }

    public Measurement(Long id) {
        this.id = id;
    }

    /**
     * Assigns every column but leaves the relation caches and child lists empty, so related
     * objects are fetched only when first requested.
     */
    public Measurement(Long id, Float cqs, Float dominantWavelength, Float duv, Float footCandle, Long integrationTime, Float lux, Float peakWavelength, Float purity, Integer rawPeak, Float re, Float spectrumPeak, Float spratio, Integer subbackground, Float temperature, java.util.Date timestamp, Float cri, Integer parIndex, Float u, Float v, Float x, Float y, Long bookId, Long trialId, Long recordId, Float enviorTemperature, Float enviorHumidity, Float flickerPercent, Float flickerIndex, Float flickerFrequency) {
        this.id = id;
        this.cqs = cqs;
        this.dominantWavelength = dominantWavelength;
        this.duv = duv;
        this.footCandle = footCandle;
        this.integrationTime = integrationTime;
        this.lux = lux;
        this.peakWavelength = peakWavelength;
        this.purity = purity;
        this.rawPeak = rawPeak;
        this.re = re;
        this.spectrumPeak = spectrumPeak;
        this.spratio = spratio;
        this.subbackground = subbackground;
        this.temperature = temperature;
        this.timestamp = timestamp;
        this.cri = cri;
        this.parIndex = parIndex;
        this.u = u;
        this.v = v;
        this.x = x;
        this.y = y;
        this.bookId = bookId;
        this.trialId = trialId;
        this.recordId = recordId;
        this.enviorTemperature = enviorTemperature;
        this.enviorHumidity = enviorHumidity;
        this.flickerPercent = flickerPercent;
        this.flickerIndex = flickerIndex;
        this.flickerFrequency =  flickerFrequency;
    }

    /**
     * Copies every reading including id, but clears all three foreign keys so the copy belongs to
     * no book, trial or record. Child lists and the DAO session are not copied, so the new object
     * stays detached until a session is attached.
     */
    public Measurement(Measurement ms) {
        this.id = ms.getId();
        this.cqs = ms.getCqs();
        this.dominantWavelength = ms.getDominantWavelength();
        this.duv = ms.getDuv();
        this.footCandle = ms.getFootCandle();
        this.integrationTime = ms.getIntegrationTime();
        this.lux = ms.getLux();
        this.peakWavelength = ms.getPeakWavelength();
        this.purity = ms.getPurity();
        this.rawPeak = ms.getRawPeak();
        this.re = ms.getRe();
        this.spectrumPeak = ms.getSpectrumPeak();
        this.spratio = ms.getSpratio();
        this.subbackground = ms.getSubbackground();
        this.temperature = ms.getTemperature();
        this.timestamp = ms.getTimestamp();
        this.cri = ms.getCri();
        this.parIndex = ms.getParIndex();
        this.u = ms.getU();
        this.v = ms.getV();
        this.x = ms.getX();
        this.y = ms.getY();
        this.bookId = this.trialId = this.recordId = null;
        this.enviorTemperature = ms.getEnviorTemperature();
        this.enviorHumidity = ms.getEnviorHumidity();
        this.flickerPercent = ms.getFlickerPercent();
        this.flickerIndex = ms.getFlickerIndex();
        this.flickerFrequency =  ms.getFlickerFrequency();
    }

    /**
     * Duplicates each given point, clears its id so insert assigns a new key, points it at this
     * measurement's id and inserts it at once through S.daoSession. The source points are left
     * unchanged and the cached list is replaced by the copies. this.id should be set first,
     * otherwise the copies are stored with a null measurementsId; a null list throws at
     * list.size().
     */
    public void setRadarPointList(List<RadarPoint> list){
        this.radarPointList = new ArrayList<RadarPoint>(list.size());

        for (RadarPoint rp : list) {
            RadarPoint cp = new RadarPoint(rp);

            // set id to null, so it behave like a totally new entity
            cp.setId(null);
            cp.setMeasurementsId(this.id);
            S.daoSession.getRadarPointDao().insert(cp);
            this.radarPointList.add(cp);
        }
    }

    /**
     * Same copy-and-insert steps as setRadarPointList, applied to spectrum points: ids cleared,
     * linked to this.id, inserted through S.daoSession and cached in input order.
     */
    public void setSpectrumPointList(List<SpectrumPoint> list){
        this.spectrumPointList = new ArrayList<SpectrumPoint>(list.size());
        for (SpectrumPoint sp : list) {
            SpectrumPoint cp = new SpectrumPoint(sp);

            // set id to null, so it behave like a totally new entity
            cp.setId(null);
            cp.setMeasurementsId(this.id);
            S.daoSession.getSpectrumPointDao().insert(cp);
            this.spectrumPointList.add(cp);
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The entity DAO is derived from the session; passing null clears both, which makes
        // delete, update, refresh and the lazy getters throw DaoException.
        myDao = daoSession != null ? daoSession.getMeasurementDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Float getCqs() {
        return cqs;
    }

    public void setCqs(Float cqs) {
        this.cqs = cqs;
    }

    public Float getDominantWavelength() {
        return dominantWavelength;
    }

    public void setDominantWavelength(Float dominantWavelength) {
        this.dominantWavelength = dominantWavelength;
    }

    public Float getDuv() {
        return duv;
    }

    public void setDuv(Float duv) {
        this.duv = duv;
    }

    public Float getFootCandle() {
        return footCandle;
    }

    public void setFootCandle(Float footCandle) {
        this.footCandle = footCandle;
    }

    public Long getIntegrationTime() {
        return integrationTime;
    }

    public void setIntegrationTime(Long integrationTime) {
        this.integrationTime = integrationTime;
    }

    public Float getLux() {
        return lux;
    }

    public void setLux(Float lux) {
        this.lux = lux;
    }

    public Float getPeakWavelength() {
        return peakWavelength;
    }

    public void setPeakWavelength(Float peakWavelength) {
        this.peakWavelength = peakWavelength;
    }

    public Float getPurity() {
        return purity;
    }

    public void setPurity(Float purity) {
        this.purity = purity;
    }

    public Integer getRawPeak() {
        return rawPeak;
    }

    public void setRawPeak(Integer rawPeak) {
        this.rawPeak = rawPeak;
    }

    public Float getRe() {
        return re;
    }

    public void setRe(Float re) {
        this.re = re;
    }

    public Float getSpectrumPeak() {
        return spectrumPeak;
    }

    public void setSpectrumPeak(Float spectrumPeak) {
        this.spectrumPeak = spectrumPeak;
    }

    public Float getSpratio() {
        return spratio;
    }

    public void setSpratio(Float spratio) {
        this.spratio = spratio;
    }

    public Integer getSubbackground() {
        return subbackground;
    }

    public void setSubbackground(Integer subbackground) {
        this.subbackground = subbackground;
    }

    public Float getTemperature() {
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public Float getCri() {
        return cri;
    }

    public void setCri(Float cri) {
        this.cri = cri;
    }

    public Integer getParIndex() {
        return parIndex;
    }

    public void setParIndex(Integer parIndex) {
        this.parIndex = parIndex;
    }

    public Float getU() {
        return u;
    }

    public void setU(Float u) {
        this.u = u;
    }

    public Float getV() {
        return v;
    }

    public void setV(Float v) {
        this.v = v;
    }

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }

    public Float getEnviorTemperature() {
        return enviorTemperature;
    }

    public void setEnviorTemperature(Float enviorTemperature) {
        this.enviorTemperature = enviorTemperature;
    }

    public Float getEnviorHumidity() {
        return enviorHumidity;
    }

    public void setEnviorHumidity(Float enviorHumidity) {
        this.enviorHumidity = enviorHumidity;
    }

    public Float getFlickerPercent() {
        return flickerPercent;
    }

    public void setFlickerPercent(Float flickerPercent) {
        this.flickerPercent = flickerPercent;
    }

    public Float getFlickerIndex() {
        return flickerIndex;
    }

    public void setFlickerIndex(Float flickerIndex) {
        this.flickerIndex = flickerIndex;
    }

    public Float getFlickerFrequency() {
        return flickerFrequency;
    }

    public void setFlickerFrequency(Float flickerFrequency) {
        this.flickerFrequency = flickerFrequency;
    }

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public Long getTrialId() {
        return trialId;
    }

    public void setTrialId(Long trialId) {
        this.trialId = trialId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /** To-one relationship, resolved on first access. */
    public Book getBook() {
        // The key is read once into a local so the staleness test and the load use the same value.
        // A null resolved key counts as unresolved, so while bookId is null the lookup runs again
        // on every call. The load runs outside the lock; only publishing the result and its key is
        // synchronized.
        Long __key = this.bookId;
        if (book__resolvedKey == null || !book__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Book bookNew = daoSession.getBookDao().load(__key);
            synchronized (this) {
                book = bookNew;
            	book__resolvedKey = __key;
            }
        }
        return book;
    }

    public void setBook(Book book) {
        synchronized (this) {
            this.book = book;
            // Marking the new id as resolved lets the next getBook return this object directly
            // without a database load.
            bookId = book == null ? null : book.getId();
            book__resolvedKey = bookId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Trial getTrial() {
        // Same resolve-on-key-change steps as getBook, keyed by trialId.
        Long __key = this.trialId;
        if (trial__resolvedKey == null || !trial__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Trial trialNew = daoSession.getTrialDao().load(__key);
            synchronized (this) {
                trial = trialNew;
            	trial__resolvedKey = __key;
            }
        }
        return trial;
    }

    public void setTrial(Trial trial) {
        synchronized (this) {
            this.trial = trial;
            // Keeps trialId and the cache in step so getTrial does not reload the object just set.
            trialId = trial == null ? null : trial.getId();
            trial__resolvedKey = trialId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Record getRecord() {
        // Same resolve-on-key-change steps as getBook, keyed by recordId.
        Long __key = this.recordId;
        if (record__resolvedKey == null || !record__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Record recordNew = daoSession.getRecordDao().load(__key);
            synchronized (this) {
                record = recordNew;
            	record__resolvedKey = __key;
            }
        }
        return record;
    }

    public void setRecord(Record record) {
        synchronized (this) {
            this.record = record;
            // Keeps recordId and the cache in step so getRecord does not reload the object just
            // set.
            recordId = record == null ? null : record.getId();
            record__resolvedKey = recordId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RadarPoint> getRadarPointList() {
        // Queries by id only while the list is null. The second null check inside the lock means
        // that when two threads load at once, the first result stored is the one that stays.
        if (radarPointList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<RadarPoint> radarPointListNew = daoSession.getRadarPointDao()._queryMeasurement_RadarPointList(id);
            synchronized (this) {
                if(radarPointList == null) {
                    radarPointList = radarPointListNew;
                }
            }
        }
        return radarPointList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRadarPointList() {
        radarPointList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SpectrumPoint> getSpectrumPointList() {
        // Same lazy, double-checked load as getRadarPointList, for spectrum points queried by id.
        if (spectrumPointList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<SpectrumPoint> spectrumPointListNew = daoSession.getSpectrumPointDao()._queryMeasurement_SpectrumPointList(id);
            synchronized (this) {
                if(spectrumPointList == null) {
                    spectrumPointList = spectrumPointListNew;
                }
            }
        }
        return spectrumPointList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSpectrumPointList() {
        spectrumPointList = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs a session attached through __setDaoSession; child points are not touched here,
        // which is why deleteCascade exists.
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

    // KEEP METHODS - put your custom methods here
    @Override
    public int describeContents() {
        // Zero because the parcel holds only a primitive id and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id crosses the parcel, so unsaved field changes are not carried; the receiver
        // reloads the stored row. id must be non-null, since writeLong unboxes it.
        dest.writeLong(this.id);
    }

    public static final Creator<Measurement> CREATOR = new Creator<Measurement>() {
        @Override
        public Measurement createFromParcel(Parcel source) {
            // Rebuilds the entity by loading the parceled id through the static S.daoSession, so
            // the result reflects what is stored at read time.
            return S.daoSession.getMeasurementDao().load(source.readLong());
        }

        @Override
        public Measurement[] newArray(int size) {
            return new Measurement[size];
        }
    };

    /**
     * The getter calls force both child lists to load, because the loops read the fields directly
     * and those may still be null. Children are deleted first, then the measurement row itself.
     */
    public void deleteCascade() {
        getRadarPointList();
        for (RadarPoint rp : radarPointList) {
            rp.delete();
        }
        getSpectrumPointList();
        for(SpectrumPoint sp : spectrumPointList) {
            sp.delete();
        }

        this.delete();
    }

    /**
     * Maps a display key to a reading as a primitive float. Matching is exact and case-sensitive,
     * so "cct" falls through to 0f. Only the five environment and flicker keys substitute 0f for a
     * null value; the other keys unbox their field directly.
     */
    public float getValueForKey(String key){
        if (key.equals("CCT")) {
            return getTemperature();
        }
        else if (key.equals("CQS")) {
            return getCqs();
        }
        else if (key.equals("\ufffdfD")) {
            return getDominantWavelength();
        }
        else if (key.equals("Foot Candle")) {
            return getFootCandle();
        }
        else if (key.equals("Illuminance")) {
            return getLux();
        }
        else if (key.equals("\ufffdfp")) {
            return getPeakWavelength();
        }
        else if (key.equals("Purity")) {
            return getPurity();
        }
        else if (key.equals("CIE1931x")) {
            return getX();
        }
        else if (key.equals("CIE1931y")) {
            return getY();
        }
        else if (key.equals("CIE1976u")) {
            return getU();
        }
        else if (key.equals("CIE1976v")) {
            return getV();
        }
        else if (key.equals("CRI")) {
            return getCri();
        }
        else if (key.equals("Re")) {
            return getRe();
        }
        else if (key.equals("Duv")) {
            return getDuv();
        }
        else if (key.equals("SPratio")) {
            return getSpratio();
        }
        else if (key.equals("enviormentTemperature")) {
            return getEnviorTemperature() == null ? 0f : getEnviorTemperature();
        }
        else if (key.equals("enviormentHumidity")) {
            return getEnviorHumidity() == null ? 0f : getEnviorHumidity();
        }
        else if (key.equals("flickerIndex")) {
            return getFlickerIndex() == null ? 0f : getFlickerIndex();
        }
        else if (key.equals("flickerPercent")) {
            return getFlickerPercent() == null ? 0f : getFlickerPercent();
        }
        else if (key.equals("flickerFrequency")) {
            return getFlickerFrequency() == null ? 0f : getFlickerFrequency();
        }

        return 0f;
    }

    /**
     * Builds the export document field by field. Both child lists are loaded in every mode, even
     * when the mode leaves them out of the result, so the entity needs an attached session.
     */
    public JSONObject getRawData(GET_DATA_MODE mode) throws JSONException {
        JSONObject root = new JSONObject();

        {
            JSONObject point = new JSONObject();
            point.put("x", getX());
            point.put("y", getY());
            root.put("cie1931Point", point);
        }

        root.put("re", getRe());
        root.put("temperature", getTemperature());
        root.put("integrationTime", getIntegrationTime());

        {
            JSONObject point = new JSONObject();
            point.put("u", getU());
            point.put("v", getV());
            root.put("cie1976Point", point);
        }

        root.put("lux", getLux());

        {
            JSONArray array = new JSONArray();

            List<RadarPoint> rpList = getRadarPointList();
            // Sums the values until index 7, then divides by eight; for example, eight points each
            // valued 90 give 720 / 8 = 90, and any points after the eighth are not included.
            float Ra = 0;
            // Ra is the average of the first eight radar points
            for (int i = 0; i < rpList.size(); i++) {
                Ra += rpList.get(i).getValue();
                if (i == 7) {
                    Ra = Ra / (i + 1);
                    break;
                }
            }
            // The Ra object comes first in the array, followed by one single-entry object per
            // radar point keyed by its title.
            JSONObject ra = new JSONObject();
            ra.put("Ra", Ra);
            array.put(ra);
            for (RadarPoint rp : rpList) {
                JSONObject point = new JSONObject();
                point.put(rp.getTitle(), rp.getValue());
                array.put(point);
            }

            if(mode == GET_DATA_MODE.All)
                root.put("radarPoints", array);
        }

        root.put("cri", getCri());

        // Hardware and firmware versions come from the static holder, not from the measurement, so
        // they reflect the values held at export time.
        root.put("hw", S.hw_version);
        root.put("fw", S.fw_version);

        root.put("duv", getDuv());
        {
            JSONObject object = new JSONObject();

            object.put("peak", getPeakWavelength());
            // The peak wavelength is always written, while the dominant wavelength is added only
            // in All mode.
            if(mode == GET_DATA_MODE.All)
                object.put("dominant", getDominantWavelength());

            root.put("waveLengthInfo", object);
        }

        root.put("footCandle", getFootCandle());

        if(mode == GET_DATA_MODE.All)
            root.put("purity", getPurity());

        root.put("spectrumPeak", getSpectrumPeak());

        root.put("rawPeak", getRawPeak());

        root.put("subBackground", getSubbackground());



        // JSONObject rejects non-finite numbers with a JSONException, so either infinity is
        // written as 0 instead of aborting the whole export.
        if(getSpratio() == Float.NEGATIVE_INFINITY || getSpratio() == Float.POSITIVE_INFINITY)
            root.put("spratio", 0);
        else
            root.put("spratio", getSpratio());

        root.put("enviorment_temperature", getEnviorTemperature());

        root.put("enviorment_humidity", getEnviorHumidity());

        root.put("flickerPercent", getFlickerPercent());

        root.put("flickerIndex", getFlickerIndex());

        root.put("flickerFrequency", getFlickerFrequency());

        // Milliseconds are turned into whole seconds and written as a string; for example,
        // 1500000500123 becomes "1500000500". A null timestamp throws at getTime.
        root.put("timestamp", String.format("%s", getTimestamp().getTime()/1000) );

        {
            JSONArray array = new JSONArray();

            for (SpectrumPoint sp : getSpectrumPointList()) {
                JSONObject point = new JSONObject();
                point.put("waveLength", sp.getWavelength());
                // The value key is taken from the DAO's property name, so the JSON key matches
                // that property.
                point.put(SpectrumPointDao.Properties.Value.name, sp.getValue());

                array.put(point);
            }

            // Both All and Essence_Single_Result carry the full spectrum; Essence_Multiple_Result
            // leaves it out.
            if(mode == GET_DATA_MODE.All || mode == GET_DATA_MODE.Essence_Single_Result)
                root.put("spectrumPoints", array);
        }


        root.put("cqs", getCqs());

        root.put("parindex", getParIndex());


        return root;
    }

    /**
     * Matches on each point's order field, not its position in the list. It returns the first
     * match and returns null when no point has that order.
     */
    public RadarPoint getRadarPointAtIndex(int index) {


        List<RadarPoint> rpList = getRadarPointList();

        for (int i = 0; i < rpList.size(); i++){
            RadarPoint rp = rpList.get(i);

            if (rp.getOrder() == index)
                return rp;
        }

        return null;
    }
    // KEEP METHODS END

}
