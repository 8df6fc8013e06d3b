/*
 * Checks whether a named byte stream is acceptable XML, and picks how strictly to check from the
 * name's extension. IMDI, KML and EAF files are validated against bundled XML schemas, a fixed set
 * of CGN extensions gets DTD validation, and anything else is only parsed. checkStream buffers the
 * whole stream and picks one of the static DocumentBuilders that parserInit builds once. It parses
 * with a fresh MyErrorHandler that collects every message and a shared MyEntityResolver that
 * serves known schemas and DTDs from class resources and logs what it resolved. EAF files are
 * versioned from their header first, and one that fails its own 2.0 to 2.5 schema is parsed again
 * against 2.6. Each result is one string beginning "true [okay]" or "false [BAD]", followed by the
 * kind of file, any messages and the resolver log; main runs this over command-line files.
 */
package nl.zendatix.bcarchive.typecheck;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLCheck {
    /**
     * Collects warnings, errors and fatal errors into one string, each tagged with its level;
     * because none of these methods throws, validity errors do not stop the parse, so one run
     * gathers all of them.
     */
    static class MyErrorHandler implements ErrorHandler {
        /**
         * Starts empty, and checkStream treats any non-empty value as a failed check.
         */
        String errors = "";

        public void warning(SAXParseException exception) {
            errors += (" WARN[ " + exception.getMessage() + " ]");
        }

        public void error(SAXParseException exception) {
            errors += (" ERROR[ " + exception.getMessage() + " ]");
        }

        public void fatalError(SAXParseException exception) {
            errors += (" FATAL[ " + exception.getMessage() + " ]");
        }

        public String getErrors() {
            return errors;
        }
    }

    // resolves known XSD/DTD names to local copies in the resources
    static class MyEntityResolver implements EntityResolver {
        /**
         * Log of entities resolved since the last getExternals call: a local hit adds "[ID]",
         * anything else adds "LOAD[publicId, systemId]".
         */
        String externals = "";

        /**
         * These three arrays are parallel: index x pairs the lower-case file name the parser asks
         * for, the short ID written to the log, and the file under resources/ served in its place.
         * A new entry must go at the same index in all three.
         */
        String[] resNormalNames = {
                "imdi_3.0.xsd",
                "eafv2.0.xsd",
                "eafv2.1.xsd",
                "eafv2.2.xsd",
                "eafv2.3.xsd",
                "eafv2.4.xsd",
                "eafv2.5.xsd",
                "eafv2.6.xsd",
                "ftext.dtd",
                "prtext.dtd",
                "stext.dtd",
                "ttext.dtd",
                "text.dtd",
                "ptext.dtd",
                "trans-13.dtd",
                "ogckml22.xsd",
        };

        String[] resId = {
                "IMDI3",
                "EAF2.0",
                "EAF2.1",
                "EAF2.2",
                "EAF2.3",
                "EAF2.4",
                "EAF2.5",
                "EAF2.6",
                "BPT",
                "PRX",
                "TIG",
                "SKP",
                "PRI",
                "TAG",
                "TRS",
                "KML"
        };

        String[] resNames = {
                "IMDI_3.0.xsd",
                "eaf-EAFv2.0.xsd",
                "eaf-EAFv2.1.xsd",
                "eaf-EAFv2.2.xsd",
                "eaf-EAFv2.3.xsd",
                "eaf-EAFv2.4.xsd",
                "eaf-EAFv2.5.xsd",
                "eaf-EAFv2.6.xsd",
                "bpt-ftext.dtd",
                "prx-prtext.dtd",
                "tig-stext.dtd",
                "skp-ttext.dtd",
                "pri-text.dtd",
                "tag-ptext.dtd",
                "trs-trans-13.dtd",
                "kml-ogckml22.xsd"
        };

        boolean cheatEAF = false;

        // anyEAF: resolve every EAF 2.x schema to the 2.6 one
        public MyEntityResolver(boolean anyEAF) {
            cheatEAF = anyEAF;
        }

        /**
         * Matches only the last path segment of systemId, lower-cased, so directory, host and
         * letter case do not matter: a systemId ending in "schemas\EAFv2.3.xsd" gives baseName
         * "eafv2.3.xsd". publicId is used only in the log.
         */
        public InputSource resolveEntity(String publicId, String systemId) throws IOException {
            // get the actual resource name
            int baseOff1 = systemId.lastIndexOf('/');
            int baseOff2 = systemId.lastIndexOf('\\');
            // If neither separator occurs, both offsets are -1, so baseOffset + 1 is 0 and the
            // whole systemId is kept.
            int baseOffset = (baseOff1 > baseOff2 ? baseOff1 : baseOff2);
            String baseName = systemId.substring(baseOffset + 1).toLowerCase();
            String realBase = null;

            // needed if we want to parse any XML EAF file
            if ((cheatEAF) && ((baseName.startsWith("eafv2.")) && (baseName.endsWith(".xsd")))) {
                // Character 6 of baseName is the minor version digit: "eafv2.3.xsd" gives realBase
                // "EAF2.6/2.3", which is logged instead of the plain ID so the result shows both
                // the schema requested and the one used. Only one digit is taken.
                realBase = ("EAF2.6/2." + baseName.substring(6, 7));
                baseName = "eafv2.6.xsd";
            }
            
            // look through list of resources using linear search
            // quick and dirty, well that will do for the occasional xml parse
            for(int x=0;x<resNormalNames.length;x++) {
            	if (baseName.equals(resNormalNames[x])) {
                    // we found a local copy
                    if (realBase != null) {
                        externals += ("[" + realBase + "]");
                    } else {
                        externals += ("[" + resId[x] + "]");
                    }
                    // Class.getResource resolves "resources/..." relative to this class's package;
                    // the opened stream is handed to the parser.
                    return new InputSource(XMLCheck.class.getResource("resources/"+resNames[x]).openStream());
                }
            }
            
            // Any name not in the table, including schema names that are not listed, is logged
            // with both IDs so the result shows what the file referred to.
            externals += ("LOAD[" + publicId + ", " + systemId + "]");
            // not a local copy: read nothing from outside, give the parser an empty entity
            return new InputSource(new StringReader(""));
        }

        /**
         * Returns the log and clears it, so the resolver can be reused from file to file;
         * checkStream calls this on its paths after a parse attempt, even when it discards the
         * value, to keep one file's entries out of the next result.
         */
        public String getExternals() {
            String retVal = externals;
            externals = "";
            return retVal;
        }
    }

    /**
     * One resolver serves each schema under its own name; the other redirects every EAF 2.x schema
     * to 2.6. Their logs persist between checkStream calls until drained.
     */
    MyEntityResolver myER = new MyEntityResolver(false);
    MyEntityResolver myERany = new MyEntityResolver(true);

    /**
     * 42 MiB, which is 44040192 bytes. Reading stops at MAXSIZE - 2 to leave room for an appended
     * CRLF, and anything over MAXSIZE - 42 is reported as too big instead of being parsed.
     */
    final static int MAXSIZE = (1024 * 1024 * 42);
    /**
     * Static and shared by all instances; parserInit creates them once, and each parse first sets
     * the resolver and error handler it needs.
     */
    static DocumentBuilder docBuilder = null;
    static DocumentBuilder valDocBuilder = null;
    static DocumentBuilder imdiDocBuilder = null;
    static DocumentBuilder kmlDocBuilder = null;
    static DocumentBuilder eaf20DocBuilder = null;
    static DocumentBuilder eaf21DocBuilder = null;
    static DocumentBuilder eaf22DocBuilder = null;
    static DocumentBuilder eaf23DocBuilder = null;
    static DocumentBuilder eaf24DocBuilder = null;
    static DocumentBuilder eaf25DocBuilder = null;
    static DocumentBuilder eaf26DocBuilder = null;
    static DocumentBuilder eafAnyDocBuilder = null;
    /**
     * Extensions that select DTD validation through valDocBuilder; the lookup is case-sensitive,
     * so only lower-case extensions match.
     */
    static HashSet cgnNames = new HashSet();

    /**
     * Builds every parser from one factory whose settings change step by step; each
     * newDocumentBuilder call takes the settings current at that moment, so the order of the set
     * calls decides what each builder checks. eafAnyDocBuilder is assigned last, and the
     * constructor relies on that.
     */
    private synchronized static void parserInit() {
        try {
            cgnNames = new HashSet();
            cgnNames.add("bpt");
            cgnNames.add("pri");
            cgnNames.add("prx");
            cgnNames.add("skp");
            cgnNames.add("tag");
            cgnNames.add("tig");

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            factory.setNamespaceAware(true);

            // Namespace-aware and non-validating, so it checks only well-formedness.
            docBuilder = factory.newDocumentBuilder();
            
            factory.setValidating(true);
            
            // Validation is on but no schema language is set yet, so this builder validates
            // against the DTD the document declares.
            valDocBuilder = factory.newDocumentBuilder();	// CGN stuff, DTD validation
            
            // From here on validation uses XML Schema, and each schemaSource call replaces the
            // previous one, choosing the schema for the next builder created.
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/IMDI_3.0.xsd").openStream());
            imdiDocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/kml-ogckml22.xsd").openStream());
            kmlDocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.0.xsd").openStream());
            eaf20DocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.1.xsd").openStream());
            eaf21DocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.2.xsd").openStream());
            eaf22DocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.3.xsd").openStream());
            eaf23DocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.4.xsd").openStream());
            eaf24DocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.5.xsd").openStream());
            eaf25DocBuilder = factory.newDocumentBuilder();
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.6.xsd").openStream());
    	    eaf26DocBuilder = factory.newDocumentBuilder();
    	    
    	    // used with the resolver that maps any EAF 2.x schema to 2.6
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XMLCheck.class.getResource("resources/eaf-EAFv2.6.xsd").openStream());
    	    eafAnyDocBuilder = factory.newDocumentBuilder();
        } catch (IllegalArgumentException iae) {
            System.out.println("XML Parser Attribute set error: " + iae.getMessage());
        } catch (ParserConfigurationException pce) {
            System.out.println("XML ParserConfigException when creating DocBuilder: " + pce.getMessage());
        } catch (IOException ioe) {
        	    // don't crash, just use docBuilder for it all
            System.out.println("XML resource IMDI_*.xsd, kml-ogckml22.xsd or eaf-EAFv2.?.xsd read error, using dummy validators: " + ioe);
            // Builders already created with their schema are overwritten too, so after a read
            // failure no file is schema-validated, only parsed; valDocBuilder keeps DTD
            // validation.
            imdiDocBuilder = docBuilder;
            kmlDocBuilder = docBuilder;
            eaf20DocBuilder = docBuilder;
            eaf21DocBuilder = docBuilder;
            eaf22DocBuilder = docBuilder;
            eaf23DocBuilder = docBuilder;
            eaf24DocBuilder = docBuilder;
            eaf25DocBuilder = docBuilder;
            eaf26DocBuilder = docBuilder;
	    eafAnyDocBuilder = docBuilder;
        } catch (NullPointerException npe) {
        		// similar use generic parser to be able to parse XML in general
            System.out.println("XML resource IMDI_*.xsd, kml-ogckml22.xsd or eaf-EAFv2.?.xsd missing, using dummy validators: " + npe);
            // Class.getResource returns null for a missing resource, so the openStream call raises
            // this; the fallback is the same as for a read error.
            npe.printStackTrace();
            imdiDocBuilder = docBuilder;
            kmlDocBuilder = docBuilder;
            eaf20DocBuilder = docBuilder;
            eaf21DocBuilder = docBuilder;
            eaf22DocBuilder = docBuilder;
            eaf23DocBuilder = docBuilder;
            eaf24DocBuilder = docBuilder;
            eaf25DocBuilder = docBuilder;
            eaf26DocBuilder = docBuilder;
    		eafAnyDocBuilder = docBuilder;
        }
    }

    /**
     * parserInit runs only while eafAnyDocBuilder is unset; the builders are static, so later
     * instances reuse them.
     */
    public XMLCheck() {
        if (eafAnyDocBuilder == null) {
            parserInit();
        }
    }


	/**
	 * Bad input comes back as a status string rather than an exception: empty, unreadable,
	 * oversized and invalid streams all return text. The name sets both the checking mode, through
	 * its extension, and the system ID that relative references are resolved against. The declared
	 * IOException can come from turning the name into a URL or from the parse itself, neither of
	 * which is caught here.
	 */
	public synchronized String checkStream(InputStream is, String name) throws IOException {
		if (name == null) {
            return "false [BAD] No name given";
        }

        // Stays -1 for non-EAF files; for EAF it becomes 20 to 26 for a known version or 0 for an
        // unknown one, and the error handling at the end depends on this range.
        int version = -1;
        String what = "Generic XML";
        boolean crlfAdded = false;

        // Allocated at full size on every call, whatever the stream's length.
        byte[] buf = new byte[MAXSIZE];
        int used = 0, read = 1;
        try {
            // read the whole stream, leaving room for an added CRLF
            while (read != -1 && used < MAXSIZE - 2) {
                // Each read is capped so used never exceeds MAXSIZE - 2; a longer stream is cut
                // there and then caught by the size test below.
                read = is.read(buf, used, MAXSIZE - 2 - used);
                if (read != -1) {
                    used += read;
                }
            }
            if (used==0) {
            	return "false [BAD] empty file";
            }
            // 10 is LF and 13 is CR; a stream ending in either one is left as it is.
            if ((buf[used - 1] != 10) && (buf[used - 1] != 13)) {
                // no line break at end of file, append CRLF
                buf[used] = 13;
                buf[used + 1] = 10;
                used += 2;
                crlfAdded = true;
            }
            // Tested after the CRLF is added, so a 44040149-byte file with no final line break
            // becomes 44040151 bytes and is reported as too big. The result is true, so such files
            // pass without a parse.
            if (used > MAXSIZE - 42) {
                return "true [okay] shallow/big: File is too big to actually check, limit: " + (MAXSIZE - 42);
            }
        } catch (IOException ioe) {
            return "false [BAD] I/O error: " + ioe.getMessage();
        }

        // Only the filled part of the buffer is parsed, including any added CRLF.
        ByteArrayInputStream bytes = new ByteArrayInputStream(buf, 0, used);
        MyErrorHandler errorHandler = new MyErrorHandler();
        Document parsed = null;

        // depending on the file extension we enable a specific entity (XSD) loader and parse the file
        String systemId = name;
        // The extension is the text after the last dot, case-sensitive, or the whole name if there
        // is no dot, so "X.EAF" is checked as generic XML. Below, the name is kept as the system
        // ID if it starts with a listed scheme, or if its first colon is missing, at index 0 to 2,
        // or beyond 6. That keeps plain paths and drive letters such as "C:"; only a colon at
        // index 3 to 6 after an unlisted prefix sends the name through File.
        String extension = name.substring(name.lastIndexOf('.') + 1);
    	// make the system id into a URL for the parser
        if (name.startsWith("http:") || name.startsWith("https:") || name.startsWith("file:") || name.startsWith("ftp:") || (name.indexOf(':')<3) || (name.indexOf(':') > 6)) {
        	// this needs to be a standard URL already so leave it as is
        	systemId = name;
        } else {
        	// non standard so first convert it to a File so it will be os and filesystem aware and then back to an URL string
        	systemId = new File(name).toURL().toString();
        }

	    try {
            // Each branch installs this call's error handler on a shared builder before parsing,
            // because a builder keeps the handler and resolver from the previous call.
            if (extension.equals("imdi")) {
                what = "XML IMDI 3";
                imdiDocBuilder.setEntityResolver(myER);
                imdiDocBuilder.setErrorHandler(errorHandler);
                parsed = imdiDocBuilder.parse(bytes, systemId);
            } else if (extension.equals("kml")) {
                what = "KML 2.2";
                kmlDocBuilder.setEntityResolver(myER);
                kmlDocBuilder.setErrorHandler(errorHandler);
                parsed = kmlDocBuilder.parse(bytes, systemId);
            } else if (extension.equals("eaf")) {
                what = "XML EAF";
                // first find out which EAF version it is, then use the matching XSD
                bytes.mark(MAXSIZE);
                // The version is searched for only within the first 4096 bytes.
                int end = 4095;
                if (end > used) {
                    end = used;
                }
                // don't cut the header in the middle of a multi-byte UTF-8 character
                while ((buf[end] & 0x80) != 0) {
                    end--;
                }
                String header = null;
                try {
                    header = new String(buf, 0, end + 1, "UTF8");
                    // Finds only the exact upper-case form followed by a double quote, and the
                    // first occurrence in the header wins.
                    int where = header.indexOf("VERSION=\"");
                    if (where == -1) {
                        // no version given, assume 2.6
                        version = 26;
                        what = "XML EAF 2.6/unspecified";
                    } else if (header.startsWith("2.0",where+9)) {
                        version = 20;
                        what = "XML EAF 2.0";
                    } else if (header.startsWith("2.1",where+9)) {
                        version = 21;
                        what = "XML EAF 2.1";
                    } else if (header.startsWith("2.2",where+9)) {
                        version = 22;
                        what = "XML EAF 2.2";
                    } else if (header.startsWith("2.3",where+9)) {
                        version = 23;
                        what = "XML EAF 2.3";
                    } else if (header.startsWith("2.4",where+9)) {
                        version = 24;
                        what = "XML EAF 2.4";
                    } else if (header.startsWith("2.5",where+9)) {
                        version = 25;
                        what = "XML EAF 2.5";
                    } else if (header.startsWith("2.6",where+9)) {
                        version = 26;
                        what = "XML EAF 2.6";
                    } else {
                    	// so it has a version but not one known to us
                		// that is XML files of unknown version are simply parsed, not checked against an xsd
                		// find the version string in the header buffer
                		String verString=header.substring(where+9);
                		where=verString.indexOf('"');
                		// For VERSION="2.7" the rest of the header starts with 2.7", the quote is
                		// at index 3, and verString becomes "2.7"; a quote at index 0, or none in
                		// the header, gives "unknown".
                		if (where<1) {
                			verString="unknown";
                		} else {
                			verString=verString.substring(0,where);
                		}
                		version=0; // generic (no validation)
                		what="Generic XML EAF version " + verString +" (no XSD available)";
                    }
                } catch (UnsupportedEncodingException uee) {
                    return "false [BAD] XML EAF header parse error: unsupported encoding";
                } catch (IndexOutOfBoundsException iee) {
                    return "false [BAD] XML EAF header parse error: index out of bounds";
                }
                // Every builder gets the plain resolver although only one of them parses;
                // eafAnyDocBuilder gets the redirecting one for a possible second pass.
                eaf20DocBuilder.setEntityResolver(myER);
                eaf21DocBuilder.setEntityResolver(myER);
                eaf22DocBuilder.setEntityResolver(myER);
                eaf23DocBuilder.setEntityResolver(myER);
                eaf24DocBuilder.setEntityResolver(myER);
                eaf25DocBuilder.setEntityResolver(myER);
                eaf26DocBuilder.setEntityResolver(myER);
                eafAnyDocBuilder.setEntityResolver(myERany);
                if (version == 20) {
                    eaf20DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf20DocBuilder.parse(bytes, systemId);
                } else if (version == 21) {
                    eaf21DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf21DocBuilder.parse(bytes, systemId);
                } else if (version == 22) {
                    eaf22DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf22DocBuilder.parse(bytes, systemId);
                } else if (version == 23) {
                    eaf23DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf23DocBuilder.parse(bytes, systemId);
                } else if (version == 24) {
                    eaf24DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf24DocBuilder.parse(bytes, systemId);
                } else if (version == 25) {
                    eaf25DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf25DocBuilder.parse(bytes, systemId);
                } else if (version == 26) {
                    eaf26DocBuilder.setErrorHandler(errorHandler);
                    parsed = eaf26DocBuilder.parse(bytes, systemId);
                } else {
                    // unknown version, only check well-formedness
                    docBuilder.setEntityResolver(myER);
                    docBuilder.setErrorHandler(errorHandler);
                    parsed = docBuilder.parse(bytes, systemId);
                }
            } else {
                if (cgnNames.contains(extension)) {
                    what = "XML CGN " + extension.toUpperCase();
                    valDocBuilder.setEntityResolver(myER);
                    valDocBuilder.setErrorHandler(errorHandler);
                    parsed = valDocBuilder.parse(bytes, systemId);
                } else {
                    // any other XML is only checked for well-formedness
                    docBuilder.setEntityResolver(myER);
                    docBuilder.setErrorHandler(errorHandler);
                    parsed = docBuilder.parse(bytes, systemId);
                }
            }
            // Reached only when parsing did not throw; the note tells the caller that the parsed
            // bytes differ from the file's.
            if (crlfAdded) {
                what += " [no trailing CRLF]";
            }
        } catch (SAXException se) {
            // Drains the resolver log so it does not carry into the next file's result; the
            // exception message is reported instead.
            myER.getExternals();
            return ("false [BAD] "+what+" [SAX error] " + se.getMessage());
        } catch (NullPointerException npe) {
            myER.getExternals();
            npe.printStackTrace();
            return ("false [BAD] "+what+" [SAX null pointer] " + npe.getMessage());
        }
        if (parsed == null) {
            return ("false [BAD] "+what+" [null parse] " + myER.getExternals());
        }

        // ok we checked so publish results
        if (errorHandler.getErrors().length() > 0) {
            // Non-EAF files (-1), EAF files of unknown version (0) and EAF 2.6 files fail here;
            // only versions 20 to 25 get the second pass.
            if ((version<20) || (version==26)) {
                return ("false [BAD] "+what+" " + errorHandler.getErrors() + " " + myER.getExternals());
            }
	    // an EAF file that fails against its own version's XSD gets a second try against 2.6
	    what="XML EAF 2.6/any";
	    // Discards the first pass's log; the result reports only the second pass, whose resolver
	    // logs redirected schemas, for example as [EAF2.6/2.3].
	    myER.getExternals();
	    errorHandler = new MyErrorHandler();
	    try {
		eafAnyDocBuilder.setEntityResolver(myERany);
		eafAnyDocBuilder.setErrorHandler(errorHandler);
		// Back to the mark set in the EAF branch, which is the first byte.
		bytes.reset();
		parsed = eafAnyDocBuilder.parse(bytes, systemId);
	    } catch (SAXException se) {
		myERany.getExternals();
		return ("false [BAD] "+what+" [SAX error] " + se.getMessage());
	    }
	    if (parsed == null) {
		return ("false [BAD] "+what+" [null parse] " + myERany.getExternals());
	    }
	    if (errorHandler.getErrors().length() > 0) {
		return ("false [BAD] "+what+" " + errorHandler.getErrors() + " " + myERany.getExternals());
	    }
	    // A pass against 2.6 alone still succeeds, but the "Generic ... 2.6/any" label sets it
	    // apart from a pass against the file's own version.
	    return ("true [okay] Validated Generic "+what+" " + myERany.getExternals());
    
        }
        // Generic XML and EAF files of unknown version were only parsed, so they are reported as
        // Parsed rather than Validated.
        if (what.startsWith("Generic XML")) {
            return ("true [okay] Parsed "+what+" " + myER.getExternals());
        }
        return ("true [okay] Validated "+what+" " + myER.getExternals());
    }

    /**
     * Checks each named file in turn and prints its result next to the name; a file that cannot be
     * opened or read is reported and skipped, and exit code 1 is used only when no names are
     * given.
     */
    public static void main(String[] args) {
        XMLCheck me = new XMLCheck();
        if (args.length < 1) {
            System.out.println("Give input filename(s) as argument(s)...");
            System.exit(1);
        }

        for (int i = 0; i < args.length; i++) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(args[i]);
            } catch (FileNotFoundException fnfe) {
                System.out.println("Could not open input file: " + fnfe);
                continue;
            }
            try {
                String result = me.checkStream(input, args[i]);
                // Reached only when checkStream returns; if an IOException escapes, the catch
                // below closes the stream instead.
                input.close();
                System.out.println(result + " file: " + args[i]);
            } catch (IOException ioe) {
                System.out.println("Could not check, I/O error: " + ioe + " file: " + args[i]);
                try {
                    input.close();
                } catch (IOException ioe2) {
                    // ignore
                }
            }
        }
    }
}
