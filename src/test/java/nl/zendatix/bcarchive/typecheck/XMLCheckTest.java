/*
 * Tests XMLCheck by feeding UTF-8 strings to checkStream along with a file name, whose extension
 * picks the document kind: plain XML, IMDI, KML, EAF, CGN layers and Transcriber. Each result
 * starts with true or false, [okay] or [BAD], and says whether the document was only parsed or
 * also validated, so most assertions compare prefixes. A single checker instance serves every call
 * in a test.
 */
package nl.zendatix.bcarchive.typecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class XMLCheckTest {
    final XMLCheck checker = new XMLCheck();

    String check(String xml, String name) throws IOException {
        // A null name is passed through unchanged, which is the case errorPaths checks for the "No
        // name given" result.
        return checker.checkStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), name);
    }

    static void assertStarts(String prefix, String result) {
        assertTrue(result, result.startsWith(prefix));
    }

    static String eaf(String version, String body) {
        // Wraps the body in an EAF root that has the AUTHOR, DATE and VERSION attributes and an
        // empty HEADER, so the cases differ only in the version and the body.
        return "<ANNOTATION_DOCUMENT AUTHOR=\"a\" DATE=\"2010-01-01T00:00:00\" VERSION=\"" + version + "\">"
            + "<HEADER/>" + body + "</ANNOTATION_DOCUMENT>\n";
    }

    @Test
    public void genericXml() throws IOException {
        assertStarts("true [okay] Parsed Generic XML", check("<a><b/></a>\n", "x.xml"));
        assertStarts("false [BAD] Generic XML [SAX error]", check("<a><b></a>\n", "x.xml"));
        assertEquals("false [BAD] empty file", check("", "x.xml"));
        assertEquals("false [BAD] No name given", check("<a/>", null));
        // an entity outside the local resources is not read: this file's content would break the parse
        File outside = File.createTempFile("outside", ".dtd");
        outside.deleteOnExit();
        Files.write(outside.toPath(), "<!BOGUS".getBytes(StandardCharsets.UTF_8));
        String uri = outside.toURI().toString();
        // The expected result records the DTD request as null followed by the file's URI, and the
        // parse still succeeds.
        assertEquals("true [okay] Parsed Generic XML LOAD[null, " + uri + "]",
            check("<!DOCTYPE a SYSTEM \"" + uri + "\"><a/>\n", "x.xml"));
    }

    @Test
    public void imdi() throws IOException {
        String ns = " xmlns=\"http://www.mpi.nl/IMDI/Schema/IMDI\"";
        assertStarts("true [okay] Validated XML IMDI 3",
            check("<METATRANSCRIPT" + ns + " Type=\"SESSION\" Date=\"2010-01-01\" Version=\"0\">"
                + "<Session><Name>s</Name></Session></METATRANSCRIPT>\n", "x.imdi"));
        // A Session root, without the METATRANSCRIPT wrapper and its attributes, is expected to
        // fail IMDI validation.
        assertStarts("false [BAD] XML IMDI 3", check("<Session" + ns + "><Name>s</Name></Session>\n", "x.imdi"));
    }

    @Test
    public void kml() throws IOException {
        String placemark = "<Placemark><name>p</name></Placemark>";
        assertStarts("true [okay] Validated KML 2.2",
            check("<kml xmlns=\"http://www.opengis.net/kml/2.2\">" + placemark + "</kml>\n", "x.kml"));
        // Two Placemark elements directly under kml are expected to fail validation, while the
        // single one above passes.
        assertStarts("false [BAD] KML 2.2",
            check("<kml xmlns=\"http://www.opengis.net/kml/2.2\">" + placemark + placemark + "</kml>\n", "x.kml"));
    }

    @Test
    public void eafEachVersionValidates() throws IOException {
        for (String version : new String[] {"2.0", "2.1", "2.2", "2.3", "2.4", "2.5", "2.6"})
            assertStarts("true [okay] Validated XML EAF " + version,
                check(eaf(version, "<TIME_ORDER/><TIER TIER_ID=\"t\"/>"), "x.eaf"));
    }

    @Test
    public void eafRetryAgainst26() throws IOException {
        // A 2.6 document with an empty body, lacking TIME_ORDER, is expected to fail.
        assertStarts("false [BAD] XML EAF 2.6", check(eaf("2.6", ""), "x.eaf"));
        // A 2.3 document containing EXTERNAL_REF is expected to pass only after the retry against
        // the 2.6 schema, which the "2.6/any" label marks.
        assertStarts("true [okay] Validated Generic XML EAF 2.6/any",
            check(eaf("2.3", "<TIME_ORDER/><EXTERNAL_REF EXT_REF_ID=\"e\"/>"), "x.eaf"));
        assertStarts("true [okay] Validated XML EAF 2.6", check(eaf("2.6", "<TIME_ORDER/>"), "x.eaf"));
        // Version 3.0 has no matching XSD, so the document is only checked for being well-formed.
        assertStarts("true [okay] Parsed Generic XML EAF version 3.0 (no XSD available)",
            check(eaf("3.0", "<TIME_ORDER/>"), "x.eaf"));
    }

    @Test
    public void cgnLayers() throws IOException {
        // Each pair gives a file extension and its root element; the root also names the DTD in
        // the DOCTYPE line, and the result names the layer in upper case.
        String[][] layers = {{"bpt", "ftext"}, {"prx", "prtext"}, {"tig", "stext"}, {"skp", "ttext"},
            {"pri", "text"}, {"tag", "ptext"}};
        for (String[] layer : layers) {
            String doctype = "<!DOCTYPE " + layer[1] + " SYSTEM \"" + layer[1] + ".dtd\">";
            assertStarts("true [okay] Validated XML CGN " + layer[0].toUpperCase(),
                check(doctype + "<" + layer[1] + "><tau ref=\"1\"/></" + layer[1] + ">\n", "x." + layer[0]));
        }
        assertStarts("false [BAD] XML CGN BPT",
            check("<!DOCTYPE ftext SYSTEM \"ftext.dtd\"><ftext><bogus/></ftext>\n", "x.bpt"));
    }

    @Test
    public void transcriber() throws IOException {
        String result = check("<!DOCTYPE Trans SYSTEM \"trans-13.dtd\"><Trans><Episode><Section type=\"report\""
            + " startTime=\"0\" endTime=\"1\"><Turn startTime=\"0\" endTime=\"1\"><Sync time=\"0\"/>hallo"
            + "</Turn></Section></Episode></Trans>\n", "x.trs");
        // The Transcriber file is expected to be parsed but not validated, with [TRS] marking that
        // it was recognised.
        assertStarts("true [okay] Parsed Generic XML", result);
        assertTrue(result, result.contains("[TRS]"));
    }
}
