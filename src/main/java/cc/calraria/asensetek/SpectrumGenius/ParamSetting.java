/*
 * Entity whose only state is a nullable Long key, read and replaced through its getter and setter.
 */
package cc.calraria.asensetek.SpectrumGenius;

/**
 * Entity mapped to table "PARAM_SETTING".
 */
public class ParamSetting {

    private Long id;

    public ParamSetting(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
