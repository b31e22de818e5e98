/*
 * Checks SpectrumParData's reading of reference spectrum files and the app's version comparison. A
 * file has rows starting Reference Name, Reference Note and Reference Spectrum, and CheckFileSpec
 * fails when the name, the note or the spectrum is empty or missing. Runs as a plain JUnit test,
 * with files in a TemporaryFolder.
 */
package cc.calraria.asensetek.SpectrumGenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cc.calraria.asensetek.SpectrumGenius.app.APP;
import cc.calraria.asensetek.SpectrumGenius.app.APPVersion;

public class SpectrumParDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String text) throws IOException {
        // Each call makes a new file in the per-test folder; FileWriter uses the platform's
        // default charset.
        File f = folder.newFile();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void referenceFileGivesNameNoteAndSpectrum() throws IOException {
        // The note is a quoted field across a line break and comes back with the break dropped.
        // The spectrum starts on its header row (380, 0.5) and continues one pair per line. The
        // blank line is skipped, giving 3 points.
        SpectrumParData par = new SpectrumParData(write("Reference Name,Lettuce\n"
                + "Reference Note,\"Measured in a\n growth chamber\"\n"
                + "Reference Spectrum,380,0.5\n381,0.75\n\n382,1.0\n"));

        assertEquals("Lettuce", par.getName());
        assertEquals("Measured in a growth chamber", par.getNote());
        assertEquals(3, par.getSpectTrumList().size());
        assertEquals(Integer.valueOf(381), par.getSpectTrumList().get(1).getWavelength());
        assertEquals(0.75, par.getSpectTrumList().get(1).getIntensity(), 0);
        assertTrue(par.CheckFileSpec());
    }

    @Test
    public void fileWithAnEmptyFieldFailsTheSpec() throws IOException {
        // An empty name, an empty note and a missing spectrum row each fail.
        assertFalse(new SpectrumParData(write("Reference Name,\nReference Note,n\nReference Spectrum,380,1\n")).CheckFileSpec());
        assertFalse(new SpectrumParData(write("Reference Name,a\nReference Note,\nReference Spectrum,380,1\n")).CheckFileSpec());
        assertFalse(new SpectrumParData(write("Reference Name,a\nReference Note,n\n")).CheckFileSpec());
    }

    @Test
    public void versionStateComparesDottedVersions() {
        // A first version below the second gives OLDER, equal or higher gives LATEST, and an empty
        // second version gives UNKNOWN.
        assertEquals(APPVersion.OLDER, APP.SGM.versionState("3.0.2", "3.0.3"));
        assertEquals(APPVersion.LATEST, APP.SGM.versionState("3.0.2", "3.0.2"));
        assertEquals(APPVersion.LATEST, APP.SGM.versionState("3.1.0", "3.0.2"));
        assertEquals(APPVersion.UNKNOWN, APP.SGM.versionState("3.0.2", ""));
    }
}
