/*
 * Holds one BOOK row: a type and icon as integers, a creation Date, and text fields for names,
 * readings, notes and photos. A book loaded or inserted through BookDao receives the session via
 * __setDaoSession. That lets delete remove the book, and lets deleteCascade first remove the
 * measurements and records whose BookId equals its id. Across processes a book travels as its id
 * alone: writeToParcel writes the key, and CREATOR loads the stored row with that key.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.os.Parcel;
import android.os.Parcelable;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "BOOK".
 */
public class Book implements Parcelable {

    /**
     * Null until inserted; BookDao then sets it to the row id, and delete, deleteCascade and
     * writeToParcel all use it.
     */
    private Long id;
    private Integer bookType;
    /**
     * Kept in an INTEGER column as milliseconds.
     */
    private java.util.Date createdAt;
    private String distance;
    private String growthHeight;
    private String humidity;
    private Integer icon;
    private String lampWarmUpPeriod;
    private String lightPhoto;
    private String manufacturer;
    private String name;
    private String note;
    private String plantName;
    private String plantPhoto;
    private String productName;
    private String temperature;
    private String user;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BookDao myDao;

    /**
     * Books made with these constructors stay detached until BookDao inserts or loads them.
     */
    public Book() {
    }

    public Book(Long id) {
        this.id = id;
    }

    public Book(Long id, Integer bookType, java.util.Date createdAt, String distance, String growthHeight, String humidity, Integer icon, String lampWarmUpPeriod, String lightPhoto, String manufacturer, String name, String note, String plantName, String plantPhoto, String productName, String temperature, String user) {
        this.id = id;
        this.bookType = bookType;
        this.createdAt = createdAt;
        this.distance = distance;
        this.growthHeight = growthHeight;
        this.humidity = humidity;
        this.icon = icon;
        this.lampWarmUpPeriod = lampWarmUpPeriod;
        this.lightPhoto = lightPhoto;
        this.manufacturer = manufacturer;
        this.name = name;
        this.note = note;
        this.plantName = plantName;
        this.plantPhoto = plantPhoto;
        this.productName = productName;
        this.temperature = temperature;
        this.user = user;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Both fields are set in one place, so a non-null myDao also means daoSession is set.
        // Passing null detaches the book again.
        myDao = daoSession != null ? daoSession.getBookDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getBookType() {
        return bookType;
    }

    public void setBookType(Integer bookType) {
        this.bookType = bookType;
    }

    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(java.util.Date createdAt) {
        this.createdAt = createdAt;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    // KEEP METHODS - put your custom methods here
    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the key is written; every other field is reloaded from the database on the
        // receiving side, so unsaved changes do not travel with the parcel.
        dest.writeLong(this.id);
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel source) {
            // Reads back the id written by writeToParcel and loads the Book with that key through
            // the BookDao of S.daoSession. The result therefore reflects the stored row, or is
            // null if no row has that key.
            return S.daoSession.getBookDao().load(source.readLong());
        }

        @Override
        public Book[] newArray(int size) {
            // Only allocates the array; its slots stay null.
            return new Book[size];
        }
    };

    /** Deletes this book with the measurements (and their points) and the records it holds. */
    public void deleteCascade() {
        // Checking myDao also covers daoSession, since __setDaoSession sets both together.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Children are found by matching BookId against this book's id and are removed first, each
        // through its own Measurement.deleteCascade.
        List<Measurement> measurements = daoSession.getMeasurementDao().queryBuilder().where(MeasurementDao.Properties.BookId.eq(id)).list();
        for (Measurement measurement : measurements) {
            measurement.deleteCascade();
        }
        // Records need no cascade and are removed one at a time with a plain delete.
        List<Record> records = daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.BookId.eq(id)).list();
        for (Record record : records) {
            record.delete();
        }
        // The book row goes last, once no measurement or record carrying its id remains.
        this.delete();
    }
    // KEEP METHODS END

}
