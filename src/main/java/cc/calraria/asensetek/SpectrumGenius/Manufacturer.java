/*
 * Plain holder for one MANUFACTURER row, an id and a name, built and refilled by ManufacturerDao.
 */
package cc.calraria.asensetek.SpectrumGenius;

/**
 * Entity mapped to table "MANUFACTURER".
 */
public class Manufacturer {

    /**
     * Null before insert; ManufacturerDao then fills it from the new row id.
     */
    private Long id;
    private String name;

    public Manufacturer(Long id, String name) {
        this.id = id;
        this.name = name;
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

}
