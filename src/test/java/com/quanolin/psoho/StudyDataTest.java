/*
 * Exercises the path from server files into the device's store without any network. install writes
 * plain XML under the storage path and converts it to an encrypted .xab with the device keys that
 * setUp loads. register wipes the tables and runs a converted schema script. The loaders then read
 * the installed study and survey files. setUp must run first, because both conversion and reading
 * need those keys. The tests check the parsed maps and the rows written to SQLite.
 */
package com.quanolin.psoho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StudyDataTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// no error report to the server from a logged exception (AppUtils.sendErrorAlert sends at most 10)
		AppUtils.saveLiveErrorCount(context, 10L);
		// The keys come from a fixed stored id, so each .xab written in a test can be read back by
		// the later steps of that test.
		ModelRulesTest.loadDeviceKeys(context, "R52N80QX7");
	}

	/** Writes a server file as the sync unzip step does (ZipExtractor): .xml turned into the device's .xab. */
	private String install(String relPath, String text) throws Exception {
		// The file goes to the given relative path under app storage, and mkdirs creates missing
		// folders such as imp/s_1 so the write does not fail.
		File xml = new File(AppUtils.getStoragePath(context) + "/" + relPath);
		xml.getParentFile().mkdirs();
		Files.write(xml.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The returned path assumes the .xab sits beside the source with only the extension
		// swapped; for example, imp/s_1/androiddb.xml becomes imp/s_1/androiddb.xab.
		assertTrue(XabHelper.convertXmlFile(context, xml.getPath()));
		return xml.getPath().replace(".xml", ".xab");
	}

	/** The registration step (SyncDialog.checkRegistrationFile): wipe the tables, then run androiddb.xab. */
	private boolean register(String script) throws Exception {
		String dbfile = install("imp/s_1/androiddb.xml", script);
		// The && runs the script only after a successful wipe, so a false result means either the
		// wipe or the script failed.
		return AppUtils.wipeData(context, true, false) && AppUtils.executeBatchSql(context, dbfile);
	}

	private String schemaScript() throws Exception {
		// The schema script is read from the app's assets as UTF-8 text and then goes through
		// install, the same way a server copy would arrive.
		try (InputStream in = context.getAssets().open("androiddb.xml")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The schema script creates every table; a script that fails reports so and leaves the next registration working. */
	@Test
	public void registrationRunsSchemaScript() throws Exception {
		// The second statement, "CREATE TABLE broken (", is left unclosed, so the batch must
		// report failure even though the first statement is valid.
		assertFalse(register("CREATE TABLE tblfirst (a TEXT)^\nCREATE TABLE broken (^\n"));
		assertTrue(register(schemaScript()));
		// After the good run, the schema's 14 tbl tables exist, and tblfirst from the failed
		// script is absent, so nothing from that run survives the next registration.
		assertEquals("14", AppUtils.queryFirstString("select count(1) from sqlite_master where type='table' and name like 'tbl%';", context));
		assertEquals("0", AppUtils.queryFirstString("select count(1) from sqlite_master where name='tblfirst';", context));
	}

	/** The sync download's unzip turns each .xml entry, whatever its case, into a .xab that reads back. */
	@Test
	public void unzipKeepsUpperCaseXmlEntries() throws Exception {
		// The unzip target is imp/s_2/, while the zip file itself sits at the storage root.
		String dir = AppUtils.getStoragePath(context) + "/imp/s_2/";
		File zip = new File(AppUtils.getStoragePath(context) + "/download.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An upper-case name inside a folder: the extractor must match the .XML extension
			// whatever its case and create STUDY_1 under the target.
			out.putNextEntry(new ZipEntry("STUDY_1/NOTES.XML"));
			out.write("<notes>kept</notes>".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new ZipExtractor(context, zip.getPath(), dir).unzip());
		// The result has a lower-case .xab extension in the same folder, and the plain upper-case
		// XML is not left behind.
		assertEquals("<notes>kept</notes>", XabHelper.xabToXmlString(context, dir + "STUDY_1/NOTES.xab").trim());
		assertFalse(new File(dir + "STUDY_1/NOTES.XML").exists());
	}

	/**
	 * This fixture mixes attribute case (ID, FieldName), puts an apostrophe in one display name
	 * and has one formaccess without surveyid, and the tests below rely on each of these.
	 */
	private static final String STUDY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<study ID=\"1\" name=\"Demo Study\" recordcolornew=\"#FFFF00\">\n"
			+ " <studyvisits>\n"
			+ "  <studyvisit id=\"11\" name=\"Screening\"><visitsurvey id=\"111\" surveyid=\"101\" required=\"1\"/></studyvisit>\n"
			+ "  <studyvisit id=\"12\" name=\"Follow-up\"><visitsurvey id=\"121\" surveyid=\"102\"/><visitsurvey id=\"122\" surveyid=\"101\"/></studyvisit>\n"
			+ " </studyvisits>\n"
			+ " <roledefinitions><role rolecode=\"CRC\" rolename=\"Coordinator\">"
			+ "<menu menucode=\"SUBJECTLIST\" menuname=\"Participants\"/><menu menucode=\"SYNC\" menuname=\"Upload\"/></role></roledefinitions>\n"
			+ " <subjectitems>\n"
			+ "  <subjectitem FieldName=\"subject_id\" displayname=\"Participant ID\" inlist=\"1\"/>\n"
			+ "  <subjectitem fieldname=\"enrolled\" displayname=\"Enrolled\" inlist=\"0\"/>\n"
			+ "  <subjectitem fieldname=\"initials\" displayname=\"O'Neil\" inlist=\"1\"/>\n"
			+ " </subjectitems>\n"
			+ " <formaccesses><formaccess surveyid=\"101\" allowview=\"DE\"/><formaccess allowview=\"DE\"/></formaccesses>\n"
			+ "</study>\n";

	/** Default loads the chosen study's definition (appState.studyId) and sets up its default sorting. */
	@Test
	public void studyXmlLoadedByStudyXmlLoader() throws Exception {
		// The schema has to be registered first, because the loader writes the default sort row
		// into tblandroid5.
		assertTrue(register(schemaScript()));
		// The file goes under main/STUDY_1 as study1, which is where the loader looks for study id
		// "1".
		install("main/STUDY_1/study1.xml", STUDY);
		QueryRecord appState = new QueryRecord(context, 800, 1280);
		appState.studyId = "1";
		appState.siteId = "1";
		StudyXmlLoader study = new StudyXmlLoader(context, appState.studyId, appState.siteId, appState);

		assertEquals("1", study.studyAttributes.get("studyid"));
		// The study's recordcolornew of #FFFF00 comes out as the hint colour Color.YELLOW.
		assertEquals(Color.YELLOW, appState.hintColor);
		assertTrue(appState.showHeader);
		// Visits keep document order, and the first visit, 11, becomes firstStudyVisitId.
		assertEquals(Arrays.asList("11", "12"), new ArrayList<Object>(study.studyVisits.keySet()));
		assertEquals("11", study.firstStudyVisitId);
		ListSettings followUp = study.studyVisits.get("12");
		assertEquals("Follow-up", followUp.settings.get("name"));
		// A visit's options are keyed by a zero-padded running index in document order, not by
		// their ids, so "001" is the second visitsurvey, 122, and its survey 101 is resolved.
		assertEquals(Arrays.asList("000", "001"), new ArrayList<Object>(followUp.options.keySet()));
		assertEquals("122", followUp.options.get("001").attributes.get("visitsurveyid"));
		assertEquals("101", followUp.options.get("001").survey.surveyId);
		// Roles are keyed by role name, not role code, and each role lists its menu names in
		// order.
		DualMapHolder role = (DualMapHolder) study.roles.get("Coordinator");
		assertEquals(Arrays.asList("Participants", "Upload"), new ArrayList<Object>(role.secondaryMap.keySet()));
		// The key subject_id comes from the capitalised FieldName attribute. Only inlist='1' items
		// feed the default sort checked next: Participant ID and O'Neil fill sort1 and sort2,
		// sort3 stays empty and the direction is ASC, with the apostrophe intact after the SQL
		// write.
		assertEquals(Arrays.asList("subject_id", "enrolled", "initials"), new ArrayList<Object>(study.subjectItems.keySet()));
		// a form access without surveyid is dropped
		assertEquals(Arrays.asList("101"), new ArrayList<Object>(study.formAccesses.keySet()));
		// default sorting: the first subject items shown in the list
		assertEquals("Participant ID|O'Neil||ASC", AppUtils.queryFirstString(
				"select sort1||'|'||sort2||'|'||sort3||'|'||sort1dir from tblandroid5 where studyid='1';", context));
	}

	/** As the server sends it: no layout between elements (SurveyLoader takes every child node of a page as a control). */
	private static final String SURVEY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<survey id=\"101\" SurveyName=\"Visit Form\" pagewidth=\"1000\">"
			+ "<radiodisplays><radiodisplay displayid=\"1\" forecolor=\"#FF0000\" fillcolor=\"#00FF00\"/></radiodisplays>"
			+ "<controls><page pageindex=\"0\">"
			+ "<label fieldname=\"lbl_smoker\" x=\"40\" y=\"420\" width=\"300\" height=\"60\" text=\"Smoker?\"/>"
			+ "<radiolist fieldname=\"smoker\" x=\"360\" y=\"420\" width=\"500\" height=\"60\" hidden=\"1\">"
			+ "<radio fieldname=\"smoker_yes\" x=\"0\" y=\"0\" width=\"200\" height=\"60\" displayid=\"1\" forecolor=\"#0000FF\"/>"
			+ "<radio fieldname=\"smoker_no\" x=\"250\" y=\"5\" width=\"200\" height=\"60\" displayid=\"1\" hidden=\"0\"/>"
			+ "</radiolist></page>"
			+ "<page pageindex=\"1\"><drawzone fieldname=\"signature\" x=\"40\" y=\"100\" width=\"600\" height=\"200\" detailalias=\"sig\"/></page>"
			+ "</controls>"
			+ "<pickers><picker pickername=\"sites\" columncount=\"1\"><pickercolumn>"
			+ "<pickeroption optionvalue=\"Left arm\"/><pickeroption optionvalue=\"Right arm\"/></pickercolumn></picker></pickers>"
			+ "<triggers><starttriggers/><fieldtriggers>"
			+ "<trigger triggerid=\"7\"><prereqs><triggercondition groupid=\"1\" objecttype=\"4\" objectname=\"smoker_yes\"/></prereqs>"
			+ "<results><triggercondition objecttype=\"4\" objectname=\"lbl_smoker\"/></results></trigger>"
			+ "<trigger triggerid=\"8\" triggername=\"no results\"/>"
			+ "</fieldtriggers><pagetriggers/><completetriggers/></triggers>"
			+ "</survey>";

	/** A form opened for a visit: the survey file of the study is parsed into pages, controls, pickers and triggers. */
	@Test
	public void surveyXmlLoadedBySurveyLoader() throws Exception {
		// The survey is installed as main/STUDY_1/101.xml, and the loader gets the storage root
		// plus the study id through appState.
		install("main/STUDY_1/101.xml", SURVEY);
		QueryRecord appState = new QueryRecord(context, 800, 1280);
		appState.studyId = "1";
		SurveyLoader survey = new SurveyLoader(context, "101", AppUtils.getStoragePath(context), appState);
		// The parse runs here rather than in the constructor, so every assertion below depends on
		// this call.
		survey.loadSurveyIfNeeded("test");

		// Attribute names come out lower-cased: SurveyName is read as surveyname, and id is stored
		// as surveyid.
		assertEquals("101", survey.surveyAttributes.get("surveyid"));
		assertEquals("Visit Form", survey.surveyAttributes.get("surveyname"));
		assertEquals(Arrays.asList("0", "1"), new ArrayList<Object>(survey.pages.keySet()));
		FilterMaps page0 = survey.pages.get("0");
		ControlData yes = page0.secondMap.get("smoker_yes");
		assertEquals("904", yes.attributes.get("type"));
		// A radio records its parent list's fieldname under "radiobutton".
		assertEquals("smoker", yes.attributes.get("radiobutton"));
		// positions are absolute; hidden passes down; the control's own colour wins over its radio display
		assertEquals("360", yes.attributes.get("x"));
		assertEquals("1", yes.attributes.get("hidden"));
		assertEquals("#0000FF", yes.attributes.get("forecolor"));
		// The radio sets no fillcolor, so it takes #00FF00 from radio display 1, while its own
		// forecolor overrides the display's.
		assertEquals("#00FF00", yes.attributes.get("fillcolor"));
		ControlData no = page0.secondMap.get("smoker_no");
		// Child positions are added to the list's: x is 360 + 250 = 610 and y is 420 + 5 = 425.
		assertEquals("610", no.attributes.get("x"));
		assertEquals("425", no.attributes.get("y"));
		// smoker_no says hidden="0" but reads "1", because the list's hidden value overrides the
		// child's.
		assertEquals("1", no.attributes.get("hidden"));
		// fourthMap maps the drawzone's detailalias, sig, to its fieldname.
		assertEquals("signature", survey.pages.get("1").fourthMap.get("sig"));
		assertEquals("908", survey.pages.get("1").secondMap.get("signature").attributes.get("type"));
		SubjectData picker = (SubjectData) survey.pickers.get("sites");
		// A picker's indexes hold its columns, and a column's entries hold its options in order,
		// so entry 1 is the second option.
		ResultMapHolder column = (ResultMapHolder) picker.indexes.get(0);
		assertEquals("Right arm", ((ResultMapHolder) column.entries.get(1)).entries.get("optionvalue"));
		// a trigger without results is not kept
		assertEquals(Arrays.asList("7"), new ArrayList<Object>(survey.triggers.keySet()));
	}
}
