/*
 * Holds one saved multiple-record entry as fourteen plain fields: a creation time, an icon number,
 * seven Strings such as names, note, user and uuid, and five byte arrays for photos, params, param
 * settings and ppfd data. The single constructor fills every field, and each field is read or
 * replaced through its own getter and setter. No values are checked, defaulted or derived. It has
 * no id field and no DaoSession field, so nothing in this class loads, saves or deletes it.
 */
package cc.calraria.asensetek.SpectrumGenius;

/**
 * Entity mapped to table "MULTIPLE_RECORD".
 */
public class MultipleRecord {

    private java.util.Date createdAt;
    private Integer icon;
    /**
     * Each byte array field keeps the exact array reference it is given. The constructor and
     * setters store it and the getters return it without copying, so a caller that changes the
     * array changes this record too.
     */
    private byte[] lightPhoto;
    private String manufacturer;
    private String name;
    private String note;
    private byte[] params;
    private byte[] paramSetting;
    private String plantName;
    private byte[] plantPhoto;
    private byte[] ppfd;
    private String productName;
    private String user;
    private String uuid;

    /**
     * Arguments run in the same order as the fields. Neighbouring arguments often share a type
     * (five byte arrays, seven Strings), so swapped arguments still compile without any error.
     */
    public MultipleRecord(java.util.Date createdAt, Integer icon, byte[] lightPhoto, String manufacturer, String name, String note, byte[] params, byte[] paramSetting, String plantName, byte[] plantPhoto, byte[] ppfd, String productName, String user, String uuid) {
        this.createdAt = createdAt;
        this.icon = icon;
        this.lightPhoto = lightPhoto;
        this.manufacturer = manufacturer;
        this.name = name;
        this.note = note;
        this.params = params;
        this.paramSetting = paramSetting;
        this.plantName = plantName;
        this.plantPhoto = plantPhoto;
        this.ppfd = ppfd;
        this.productName = productName;
        this.user = user;
        this.uuid = uuid;
    }

    /**
     * Date is mutable and is returned as stored, so changing the returned object changes this
     * record's creation time.
     */
    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public byte[] getLightPhoto() {
        return lightPhoto;
    }

    public void setLightPhoto(byte[] lightPhoto) {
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

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public byte[] getParamSetting() {
        return paramSetting;
    }

    public void setParamSetting(byte[] paramSetting) {
        this.paramSetting = paramSetting;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public byte[] getPlantPhoto() {
        return plantPhoto;
    }

    public void setPlantPhoto(byte[] plantPhoto) {
        this.plantPhoto = plantPhoto;
    }

    public byte[] getPpfd() {
        return ppfd;
    }

    public void setPpfd(byte[] ppfd) {
        this.ppfd = ppfd;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
