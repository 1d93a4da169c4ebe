package zenvizo.transform.mapplets;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class FileMapMappletTest {

    @Test
    public void mapsBothWaysWithADefault() throws Exception {
        File f = File.createTempFile("map", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("FR=France\nDE=Germany\n");
        w.close();
        assertEquals("France", FileMapMapplet.fileMap("FR", f.getPath(), null, "=", "default"));
        assertEquals("DE", FileMapMapplet.fileMapReverse("Germany", f.getPath(), null, "=", "default"));
        assertEquals("default", FileMapMapplet.fileMap("XX", f.getPath(), null, "=", "default"));
    }

    @Test
    public void skipsABlankLineBeforeTheMatch() throws Exception {
        File f = File.createTempFile("map", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("FR=France\n\nDE=Germany\n");
        w.close();
        assertEquals("Germany", FileMapMapplet.fileMap("DE", f.getPath(), null, "=", "default"));
    }
}
