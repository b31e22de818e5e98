/*
 * Parses a reference spectrum text file into a name, a note and a list of wavelength and value
 * points. The constructor reads every line into memory, then three passes pick out the "Reference
 * Name,", "Reference Note," and "Reference Spectrum," sections. CheckFileSpec reports whether all
 * three came out non-empty.
 */
package cc.calraria.asensetek.SpectrumGenius;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class SpectrumParData {
    private String name = "";
    private String note = "";

    private ArrayList<SpectTrumData> spectrumLine = null;

    public SpectrumParData(File parFile) {

        ArrayList<String> parStringArry = ReadParFile(parFile);

        setName(parStringArry);
        setNote(parStringArry);
        setSpectTrumList(parStringArry);
    }

    private ArrayList<String> ReadParFile(File parFile) {
        ArrayList<String> parSpectrumData = new ArrayList<String>();

        // On IOException the trace is printed and the lines read so far are returned, so a failed
        // read yields empty fields rather than an exception.
        try {
            FileReader fileReader = new FileReader(parFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                parSpectrumData.add(line);
            }

            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return parSpectrumData;
    }

    public ArrayList<SpectTrumData> getSpectTrumList() {
        return spectrumLine;
    }

    public String getName() {
        return name;
    }
    public String getNote() {
        return note;
    }

    public void setName(ArrayList<String> arrayList) {
        for (String line: arrayList) {
            // The first line with the prefix wins; without one the name stays empty.
            if (line.startsWith("Reference Name,")) {
                name = line.replace("Reference Name,", "");
                break;
            }else {
                name = "";
            }
        }
    }

    // The note may span several lines, up to the "Reference Spectrum," line.
    public void setNote(ArrayList<String> arrayList) {
        // Lines are joined without separators, and one pair of surrounding double quotes is
        // stripped: lines "abc and def" join to "abcdef" and become abcdef.
        String tempNote = "";
        Boolean noteData = false;

        for (String line : arrayList) {
            if (line.startsWith("Reference Note,")) {
                line = line.replace("Reference Note,", "");
                noteData = true;
            }
            if (noteData) {
                if (line.startsWith("Reference Spectrum,")) {
                    if (tempNote.startsWith("\"")&&tempNote.endsWith("\"")) {
                        note = tempNote.substring(1, tempNote.length()-1);
                    }else {
                        note = tempNote;
                    }
                    return;
                }
                tempNote = tempNote + line;
            }
        }
        // With no "Reference Spectrum," line the note runs to the end of the file and keeps any
        // quotes.
        note = tempNote;
    }

    public void setSpectTrumList(ArrayList<String> arrayList) {
        ArrayList<SpectTrumData> tempSpectrumLine = new ArrayList<SpectTrumData>();
        Boolean spectrum = false;

        for (String line : arrayList) {
            if (line.startsWith("Reference Spectrum,")) {
                line = line.replace("Reference Spectrum,", "");
                spectrum = true;
            }
            // Every non-empty line from the spectrum line to the end is parsed, including the rest
            // of that first line: "Reference Spectrum,380,0.12" gives wavelength 380 and value
            // 0.12.
            if (spectrum) {
                if (!line.isEmpty()) {
                    String str[] = line.split(",");
                    // Column 0 is parsed as an integer wavelength and column 1 as a double value,
                    // and the value is passed to SpectTrumData first. A malformed line throws out
                    // of the constructor.
                    tempSpectrumLine.add(new SpectTrumData(Double.valueOf(str[1]), Integer.valueOf(str[0])));
                }
            }
        }

        spectrumLine = tempSpectrumLine;
    }

    public Boolean CheckFileSpec() {
        Boolean isChecked = true;

        // The constructor always sets spectrumLine, so it is non-null here; if any of the three
        // parts is empty, the check fails.
        if (name.isEmpty() || note.isEmpty() || spectrumLine.isEmpty() ) {
            isChecked = false;
        }

        return isChecked;
    }

    @Override
    public String toString() {
        return "SpectrumParData{" +
                "name='" + name + '\'' +
                ", note='" + note + '\'' +
                ", spectrumLine=" + spectrumLine +
                '}';
    }
}
