/*
 * Holds one DaoConfig and one DAO for each of the fourteen entities and gives access to them for a
 * single session. The constructor clones every config from the master's map, gives each clone an
 * identity scope of the requested type, builds the DAOs from those clones and registers each DAO
 * under its entity class. clear empties all of those identity scopes, and the getters return the
 * DAO instances built once in the constructor. Other code such as the daily screen reaches the
 * database through S.daoSession and these getters.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; clear reaches each DAO's identity scope through
     * them.
     */
    private final DaoConfig bookDaoConfig;
    private final DaoConfig measurementDaoConfig;
    private final DaoConfig multipleRecordDaoConfig;
    private final DaoConfig singleRecordDaoConfig;
    private final DaoConfig paramSettingDaoConfig;
    private final DaoConfig recordDaoConfig;
    private final DaoConfig radarPointDaoConfig;
    private final DaoConfig productDaoConfig;
    private final DaoConfig manufacturerDaoConfig;
    private final DaoConfig filterDaoConfig;
    private final DaoConfig agentDaoConfig;
    private final DaoConfig spectrumPointDaoConfig;
    private final DaoConfig parameterDaoConfig;
    private final DaoConfig trialDaoConfig;

    /**
     * Built once in the constructor; every getter call returns the same instance for the life of
     * the session.
     */
    private final BookDao bookDao;
    private final MeasurementDao measurementDao;
    private final MultipleRecordDao multipleRecordDao;
    private final SingleRecordDao singleRecordDao;
    private final ParamSettingDao paramSettingDao;
    private final RecordDao recordDao;
    private final RadarPointDao radarPointDao;
    private final ProductDao productDao;
    private final ManufacturerDao manufacturerDao;
    private final FilterDao filterDao;
    private final AgentDao agentDao;
    private final SpectrumPointDao spectrumPointDao;
    private final ParameterDao parameterDao;
    private final TrialDao trialDao;

    /**
     * daoConfigMap must hold an entry for every DAO class below, otherwise get returns null and
     * the clone call throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the master's shared config, so sessions
        // opened with different scope types do not share cached entities.
        bookDaoConfig = daoConfigMap.get(BookDao.class).clone();
        bookDaoConfig.initIdentityScope(type);

        measurementDaoConfig = daoConfigMap.get(MeasurementDao.class).clone();
        measurementDaoConfig.initIdentityScope(type);

        multipleRecordDaoConfig = daoConfigMap.get(MultipleRecordDao.class).clone();
        multipleRecordDaoConfig.initIdentityScope(type);

        singleRecordDaoConfig = daoConfigMap.get(SingleRecordDao.class).clone();
        singleRecordDaoConfig.initIdentityScope(type);

        paramSettingDaoConfig = daoConfigMap.get(ParamSettingDao.class).clone();
        paramSettingDaoConfig.initIdentityScope(type);

        recordDaoConfig = daoConfigMap.get(RecordDao.class).clone();
        recordDaoConfig.initIdentityScope(type);

        radarPointDaoConfig = daoConfigMap.get(RadarPointDao.class).clone();
        radarPointDaoConfig.initIdentityScope(type);

        productDaoConfig = daoConfigMap.get(ProductDao.class).clone();
        productDaoConfig.initIdentityScope(type);

        manufacturerDaoConfig = daoConfigMap.get(ManufacturerDao.class).clone();
        manufacturerDaoConfig.initIdentityScope(type);

        filterDaoConfig = daoConfigMap.get(FilterDao.class).clone();
        filterDaoConfig.initIdentityScope(type);

        agentDaoConfig = daoConfigMap.get(AgentDao.class).clone();
        agentDaoConfig.initIdentityScope(type);

        spectrumPointDaoConfig = daoConfigMap.get(SpectrumPointDao.class).clone();
        spectrumPointDaoConfig.initIdentityScope(type);

        parameterDaoConfig = daoConfigMap.get(ParameterDao.class).clone();
        parameterDaoConfig.initIdentityScope(type);

        trialDaoConfig = daoConfigMap.get(TrialDao.class).clone();
        trialDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, and each receives
        // this session.
        bookDao = new BookDao(bookDaoConfig, this);
        measurementDao = new MeasurementDao(measurementDaoConfig, this);
        multipleRecordDao = new MultipleRecordDao(multipleRecordDaoConfig, this);
        singleRecordDao = new SingleRecordDao(singleRecordDaoConfig, this);
        paramSettingDao = new ParamSettingDao(paramSettingDaoConfig, this);
        recordDao = new RecordDao(recordDaoConfig, this);
        radarPointDao = new RadarPointDao(radarPointDaoConfig, this);
        productDao = new ProductDao(productDaoConfig, this);
        manufacturerDao = new ManufacturerDao(manufacturerDaoConfig, this);
        filterDao = new FilterDao(filterDaoConfig, this);
        agentDao = new AgentDao(agentDaoConfig, this);
        spectrumPointDao = new SpectrumPointDao(spectrumPointDaoConfig, this);
        parameterDao = new ParameterDao(parameterDaoConfig, this);
        trialDao = new TrialDao(trialDaoConfig, this);

        // Maps each entity class to its DAO so the session's generic operations taking an entity
        // can find the right DAO.
        registerDao(Book.class, bookDao);
        registerDao(Measurement.class, measurementDao);
        registerDao(MultipleRecord.class, multipleRecordDao);
        registerDao(SingleRecord.class, singleRecordDao);
        registerDao(ParamSetting.class, paramSettingDao);
        registerDao(Record.class, recordDao);
        registerDao(RadarPoint.class, radarPointDao);
        registerDao(Product.class, productDao);
        registerDao(Manufacturer.class, manufacturerDao);
        registerDao(Filter.class, filterDao);
        registerDao(Agent.class, agentDao);
        registerDao(SpectrumPoint.class, spectrumPointDao);
        registerDao(Parameter.class, parameterDao);
        registerDao(Trial.class, trialDao);
    }
    
    /**
     * Empties the entity cache of all fourteen DAOs, so later loads read rows from the database
     * instead of returning cached objects.
     */
    public void clear() {
        bookDaoConfig.getIdentityScope().clear();
        measurementDaoConfig.getIdentityScope().clear();
        multipleRecordDaoConfig.getIdentityScope().clear();
        singleRecordDaoConfig.getIdentityScope().clear();
        paramSettingDaoConfig.getIdentityScope().clear();
        recordDaoConfig.getIdentityScope().clear();
        radarPointDaoConfig.getIdentityScope().clear();
        productDaoConfig.getIdentityScope().clear();
        manufacturerDaoConfig.getIdentityScope().clear();
        filterDaoConfig.getIdentityScope().clear();
        agentDaoConfig.getIdentityScope().clear();
        spectrumPointDaoConfig.getIdentityScope().clear();
        parameterDaoConfig.getIdentityScope().clear();
        trialDaoConfig.getIdentityScope().clear();
    }

    /**
     * DailyActivity reaches this through S.daoSession to query books by type.
     */
    public BookDao getBookDao() {
        return bookDao;
    }

    public MeasurementDao getMeasurementDao() {
        return measurementDao;
    }

    public MultipleRecordDao getMultipleRecordDao() {
        return multipleRecordDao;
    }

    public SingleRecordDao getSingleRecordDao() {
        return singleRecordDao;
    }

    public ParamSettingDao getParamSettingDao() {
        return paramSettingDao;
    }

    public RecordDao getRecordDao() {
        return recordDao;
    }

    public RadarPointDao getRadarPointDao() {
        return radarPointDao;
    }

    public ProductDao getProductDao() {
        return productDao;
    }

    public ManufacturerDao getManufacturerDao() {
        return manufacturerDao;
    }

    public FilterDao getFilterDao() {
        return filterDao;
    }

    public AgentDao getAgentDao() {
        return agentDao;
    }

    public SpectrumPointDao getSpectrumPointDao() {
        return spectrumPointDao;
    }

    public ParameterDao getParameterDao() {
        return parameterDao;
    }

    public TrialDao getTrialDao() {
        return trialDao;
    }

}
