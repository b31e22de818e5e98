/*
 * Holds one parameter row: a nullable id, an active flag, min and max bounds, a name, and the
 * filterId of the filter it belongs to. Every field is boxed and may be null, and nothing here
 * checks that min is not above max.
 */
package cc.calraria.asensetek.SpectrumGenius;

/**
 * Entity mapped to table "PARAMETER".
 */
public class Parameter {

    private Long id;
    private Boolean active;
    private Float max;
    private Float min;
    private String name;
    private Long filterId;

    /**
     * Argument order matches the column order ParameterDao reads from a cursor, id first and
     * filterId last.
     */
    public Parameter(Long id, Boolean active, Float max, Float min, String name, Long filterId) {
        this.id = id;
        this.active = active;
        this.max = max;
        this.min = min;
        this.name = name;
        this.filterId = filterId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Float getMax() {
        return max;
    }

    public void setMax(Float max) {
        this.max = max;
    }

    public Float getMin() {
        return min;
    }

    public void setMin(Float min) {
        this.min = min;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }

}
