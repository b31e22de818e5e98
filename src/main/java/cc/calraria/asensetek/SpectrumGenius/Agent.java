/*
 * Plain holder for one AGENT row: a nullable id, a name and a manufacturer id, built by AgentDao
 * through the constructor and refilled through the setters.
 */
package cc.calraria.asensetek.SpectrumGenius;

/**
 * Entity mapped to table "AGENT".
 */
public class Agent {

    /**
     * Null until the row is inserted; AgentDao then sets it to the SQLite row id.
     */
    private Long id;
    private String name;
    private Long manufacturerId;

    public Agent(Long id, String name, Long manufacturerId) {
        this.id = id;
        this.name = name;
        this.manufacturerId = manufacturerId;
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

}
