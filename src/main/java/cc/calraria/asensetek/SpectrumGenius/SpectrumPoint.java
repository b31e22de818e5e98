/*
 * Holds one SPECTRUM_POINT row as nullable boxed fields: a row key, a float value paired with a
 * float wavelength, and the key of the measurement row the point belongs to. SpectrumPointDao
 * fills these fields and, when it attaches the entity, hands over its session so that delete() can
 * work through the DAO.
 */
package cc.calraria.asensetek.SpectrumGenius;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SPECTRUM_POINT".
 */
public class SpectrumPoint {

    private Long id;
    private Float value;
    private Float wavelength;
    /**
     * Matched against the measurement key passed to
     * SpectrumPointDao._queryMeasurement_SpectrumPointList when a measurement's points are loaded.
     */
    private Long measurementsId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SpectrumPointDao myDao;

    public SpectrumPoint(Long id, Float value, Float wavelength, Long measurementsId) {
        this.id = id;
        this.value = value;
        this.wavelength = wavelength;
        this.measurementsId = measurementsId;
    }

    /**
     * Copies only the four column values; the session and DAO stay null, so delete() on the copy
     * throws until a DAO attaches it.
     */
    public SpectrumPoint(SpectrumPoint other) {
        this.id = other.getId();
        this.value = other.getValue();
        this.wavelength = other.getWavelength();
        this.measurementsId = other.getMeasurementsId();
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which returns the entity to the detached state that
        // delete() rejects.
        myDao = daoSession != null ? daoSession.getSpectrumPointDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public Float getWavelength() {
        return wavelength;
    }

    public void setWavelength(Float wavelength) {
        this.wavelength = wavelength;
    }

    public Long getMeasurementsId() {
        return measurementsId;
    }

    public void setMeasurementsId(Long measurementsId) {
        this.measurementsId = measurementsId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

}
