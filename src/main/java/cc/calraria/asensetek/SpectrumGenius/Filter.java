package cc.calraria.asensetek.SpectrumGenius;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "FILTER".
 */
public class Filter {

    private Long id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Once loaded, this list is kept for the object's lifetime. Parameters inserted later are not
     * seen through it.
     */
    private List<Parameter> parameterList;

    public Filter(Long id) {
        this.id = id;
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Parameter> getParameterList() {
        if (parameterList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ParameterDao targetDao = daoSession.getParameterDao();
            List<Parameter> parameterListNew = targetDao._queryFilter_ParameterList(id);
            // The query runs outside the lock. If two threads race, the first result stored wins
            // and both threads return that same list.
            synchronized (this) {
                if(parameterList == null) {
                    parameterList = parameterListNew;
                }
            }
        }
        return parameterList;
    }

}
