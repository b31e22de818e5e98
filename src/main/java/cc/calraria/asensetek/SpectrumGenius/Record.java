/*
 * Holds one stored record: its id, creation time and data string; text fields such as distance,
 * growth height, humidity, temperature and lamp warm-up period; an icon number; photo, name, note
 * and user text; a params byte array; and the bookId of the book it belongs to. Once attached, it
 * keeps its DaoSession and the RecordDao taken from that session, so delete() can remove the
 * record. Every other method only reads or replaces a field.
 */
package cc.calraria.asensetek.SpectrumGenius;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "RECORD".
 */
public class Record {

    /**
     * Every field is a boxed value or a reference and may be null. The no-argument and id-only
     * constructors leave every field except id null.
     */
    private Long id;
    private java.util.Date createdAt;
    private String dataString;
    private String distance;
    private String growthHeight;
    private String humidity;
    private Integer icon;
    private String lampWarmUpPeriod;
    /**
     * lightPhoto and plantPhoto are Strings here, whereas MultipleRecord keeps its photos as byte
     * arrays.
     */
    private String lightPhoto;
    private String manufacturer;
    private String note;
    /**
     * params is the only binary field. The constructor and setter store the given array and the
     * getter returns it as is, so callers share the same array.
     */
    private byte[] params;
    private String plantName;
    private String plantPhoto;
    private String productName;
    private String temperature;
    private String user;
    private Long bookId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RecordDao myDao;

    public Record() {
    }

    public Record(Long id) {
        this.id = id;
    }

    /**
     * Takes all eighteen fields in declaration order. Many neighbouring arguments are Strings, so
     * swapped arguments compile without notice.
     */
    public Record(Long id, java.util.Date createdAt, String dataString, String distance, String growthHeight, String humidity, Integer icon, String lampWarmUpPeriod, String lightPhoto, String manufacturer, String note, byte[] params, String plantName, String plantPhoto, String productName, String temperature, String user, Long bookId) {
        this.id = id;
        this.createdAt = createdAt;
        this.dataString = dataString;
        this.distance = distance;
        this.growthHeight = growthHeight;
        this.humidity = humidity;
        this.icon = icon;
        this.lampWarmUpPeriod = lampWarmUpPeriod;
        this.lightPhoto = lightPhoto;
        this.manufacturer = manufacturer;
        this.note = note;
        this.params = params;
        this.plantName = plantName;
        this.plantPhoto = plantPhoto;
        this.productName = productName;
        this.temperature = temperature;
        this.user = user;
        this.bookId = bookId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the record so that delete() throws.
        myDao = daoSession != null ? daoSession.getRecordDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the stored Date itself, so changing it changes this record.
     */
    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getGrowthHeight() {
        return growthHeight;
    }

    public void setGrowthHeight(String growthHeight) {
        this.growthHeight = growthHeight;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public String getLampWarmUpPeriod() {
        return lampWarmUpPeriod;
    }

    public void setLampWarmUpPeriod(String lampWarmUpPeriod) {
        this.lampWarmUpPeriod = lampWarmUpPeriod;
    }

    public String getLightPhoto() {
        return lightPhoto;
    }

    public void setLightPhoto(String lightPhoto) {
        this.lightPhoto = lightPhoto;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public String getPlantPhoto() {
        return plantPhoto;
    }

    public void setPlantPhoto(String plantPhoto) {
        this.plantPhoto = plantPhoto;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Long getBookId() {
        return bookId;
    }

    /**
     * Changing bookId only updates the field; nothing in this class checks that a book with that
     * id exists.
     */
    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Without an attached DAO the record cannot reach the database, so this raises
        // DaoException rather than a NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

}
