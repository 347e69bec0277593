/*
 * Checks that SttXmlParser turns gzipped server XML into the app's data objects. The parser helper
 * compresses a string the way the server's replies arrive, then moves the parser onto the root
 * element. Each test calls parseData and casts the result to the type that root element leads to:
 * a login response object, or a Vector of teams for a DataResponse holding a TeamList.
 */
package se.evvitor.sttmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SttXmlParserTest {

	/** The server gzips its UTF-8 XML; the parser reads it from the first element on. */
	private static SttXmlParser parser(String xml) throws IOException {
		// The XML is encoded as UTF-8 before gzip, so the parser has to decode those bytes back to
		// the same characters.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(xml.getBytes("UTF-8"));
		// close() writes the gzip trailer; toByteArray() taken before it would hold an unfinished
		// stream.
		gz.close();
		SttXmlParser parser = new SttXmlParser(bytes.toByteArray());
		// Moves past the XML declaration and whitespace onto the root element, where parseData
		// starts reading.
		parser.nextTag();
		return parser;
	}

	@Test
	public void readsLoginResponse() throws Exception {
		// The Unknown element, with nested children and one empty child, must be skipped whole
		// without disturbing the fields read after it.
		SttXmlParser p = parser("<?xml version=\"1.0\"?>\n<MELoginResponse>\n"
				+ "  <Status>Accepted</Status>\n"
				+ "  <Unknown><Nested>x</Nested><Nested/></Unknown>\n"
				+ "  <PersonnelID>P-17</PersonnelID>\n"
				+ "  <Application>Alarm, Action</Application>\n"
				+ "  <RequestTimeout>25</RequestTimeout>\n"
				+ "  <RequiredAppUrlAndroid/>\n"
				+ "  <PINCodeEnabled>true</PINCodeEnabled>\n"
				+ "</MELoginResponse>\n");

		LoginResponse r = (LoginResponse) p.parseData();

		assertEquals("Accepted", r.status);
		assertEquals("P-17", r.personnelId);
		assertEquals("Alarm, Action", r.application);
		assertEquals(25, r.requestTimeout);
		// An empty element reads as the empty string, not null.
		assertEquals("", r.requiredAppUrl);
		assertTrue(r.pinCodeEnabled);
	}

	@Test
	public void readsTeamListFromDataResponse() throws Exception {
		// The second Team lists Name before TeamID, so fields are matched by tag and not by
		// position; the &amp; entity must come back as a plain ampersand.
		SttXmlParser p = parser("<DataResponse>\n <TeamList>\n  <PersonnelID>P-17</PersonnelID>\n"
				+ "  <Team><TeamID>3</TeamID><Name>North &amp; East</Name></Team>\n"
				+ "  <Team><Name>South</Name><TeamID>4</TeamID></Team>\n"
				+ " </TeamList>\n</DataResponse>");

		@SuppressWarnings("unchecked")
		Vector<Team> teams = (Vector<Team>) p.parseData();

		assertEquals(2, teams.size());
		assertEquals("3", teams.get(0).id);
		assertEquals("North & East", teams.get(0).name);
		assertEquals("4", teams.get(1).id);
		assertEquals("South", teams.get(1).name);
	}

	@Test
	public void brokenResponseFailsWithIOException() throws Exception {
		// PersonnelID is never closed before the root's end tag, so the mismatched tags must
		// surface as an IOException rather than a partial result.
		SttXmlParser p = parser("<MELoginResponse><Status>Accepted</Status><PersonnelID>P-17</MELoginResponse>");
		try {
			p.parseData();
			fail("parsed a broken response");
		} catch (IOException expected) {
		}
	}
}
