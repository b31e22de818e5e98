/*
 * Holds one radar point row with an order, title and value, linked to a measurement by
 * measurementsId. Once attached, it keeps its DaoSession and the RadarPointDao taken from that
 * session, so delete() can remove the row without the caller holding a DAO.
 */
package cc.calraria.asensetek.SpectrumGenius;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "RADAR_POINT".
 */
public class RadarPoint {

    private Long id;
    private Integer order;
    private String title;
    private Float value;
    private Long measurementsId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RadarPointDao myDao;

    public RadarPoint(Long id, Integer order, String title, Float value, Long measurementsId) {
        this.id = id;
        this.order = order;
        this.title = title;
        this.value = value;
        this.measurementsId = measurementsId;
    }

    /**
     * Copies only the five column fields; the session and DAO stay null. The copy is therefore
     * detached, and its delete() throws until a DAO attaches it.
     */
    public RadarPoint(RadarPoint other) {
        this.id = other.getId();
        this.order = other.getOrder();
        this.title = other.getTitle();
        this.value = other.getValue();
        this.measurementsId = other.getMeasurementsId();
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null and delete() then throws
        // DaoException.
        myDao = daoSession != null ? daoSession.getRadarPointDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public Long getMeasurementsId() {
        return measurementsId;
    }

    public void setMeasurementsId(Long measurementsId) {
        this.measurementsId = measurementsId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // The check turns a missing DAO into a DaoException with a clear message instead of a
        // NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

}
