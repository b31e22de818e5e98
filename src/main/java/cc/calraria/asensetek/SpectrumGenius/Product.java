/*
 * Holds a product row (id, name, manufacturerId) and lazily loads the Manufacturer that
 * manufacturerId points to. ProductDao gives each attached entity its DaoSession through
 * __setDaoSession. getManufacturer uses that session to load the target and caches it together
 * with the key it was loaded for. setManufacturer changes the object and the key together.
 */
package cc.calraria.asensetek.SpectrumGenius;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PRODUCT".
 */
public class Product {

    private Long id;
    private String name;
    private Long manufacturerId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Manufacturer manufacturer;
    private Long manufacturer__resolvedKey;

    public Product() {
    }

    public Product(Long id) {
        this.id = id;
    }

    public Product(Long id, String name, Long manufacturerId) {
        this.id = id;
        this.name = name;
        this.manufacturerId = manufacturerId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(Long manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    /** To-one relationship, resolved on first access. */
    public Manufacturer getManufacturer() {
        Long __key = this.manufacturerId;
        // A load happens when nothing has been resolved yet or manufacturerId has changed since
        // the last load. For example, after setManufacturerId(5) on a product cached for key 3,
        // the keys differ and key 5 is loaded. A null manufacturerId leaves the resolved key null,
        // so every call takes this branch and needs a session.
        if (manufacturer__resolvedKey == null || !manufacturer__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ManufacturerDao targetDao = daoSession.getManufacturerDao();
            Manufacturer manufacturerNew = targetDao.load(__key);
            synchronized (this) {
                manufacturer = manufacturerNew;
            	manufacturer__resolvedKey = __key;
            }
        }
        return manufacturer;
    }

    public void setManufacturer(Manufacturer manufacturer) {
        synchronized (this) {
            this.manufacturer = manufacturer;
            // Setting the object, its id and the resolved key together means the next
            // getManufacturer returns this object without a load.
            manufacturerId = manufacturer == null ? null : manufacturer.getId();
            manufacturer__resolvedKey = manufacturerId;
        }
    }

}
