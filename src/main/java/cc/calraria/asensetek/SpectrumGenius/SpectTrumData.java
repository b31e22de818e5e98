/*
 * Holds one spectrum point, an intensity and the integer wavelength it belongs to, set once in the
 * constructor and only read afterwards; toString prints both fields, which may be null.
 */
package cc.calraria.asensetek.SpectrumGenius;

public class SpectTrumData {

    private Double intensity;
    private Integer wavelength;

    public SpectTrumData( Double intensity, Integer wavelength) {
        super();
        this.intensity = intensity;
        this.wavelength = wavelength;
    }

    public Double getIntensity() {
        return intensity;
    }

    public Integer getWavelength() {
        return wavelength;
    }

    @Override
    public String toString() {
        return "SpectTrumData{" +
                "intensity=" + intensity +
                ", wavelength=" + wavelength +
                '}';
    }

}
