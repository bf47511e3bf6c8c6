/*
 * Holds application state as public mutable fields and loads or saves part of it: credentials,
 * device registration, site and study identifiers, display colours and sizes, sync and paging
 * flags, and language settings. Other code reads these fields directly; PatientListFragment, for
 * example, reads loggedIn and siteId. saveState writes username, password, userId and deviceId
 * into table tblandroid, first inserting a row when the table is empty. loadDeviceInfo and
 * loadLanguageXml read deviceinfo.xab and langinfo.xab from the main folder under
 * AppUtils.getStoragePath and do nothing further when the file is absent. Each of the three
 * methods catches Exception itself and reports it through AppUtils.logMessage instead of throwing.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QueryRecord
{
	/**
	 * The fields from here to viewOnlySurveys have no initializer, so they start as null, 0 or 0.0
	 * until other code assigns them.
	 */
	public String queryId;
	public int tableHeaderBackgroundColor;
	public float scaleFactor;
	public String pendingItems;
	public String currentItem;
	public int tableHeaderFontColor;
	public int pageSize;
	public int headerBackgroundColor;
	public int buttonFontColor;
	public int dialogBackgroundColor;
	public int textColor;
	public int headerFontColor;
	public Vector pendingRequests;
	public Vector viewOnlySurveys;

	public int layoutMode = 0;
	public boolean dirty = false;
	public boolean portrait = true;
	public boolean autoSync = false;
	/**
	 * Read by PatientListFragment: while this is false, a row tap first looks up field1 and may
	 * ask the activity for confirmation.
	 */
	public boolean loggedIn = false;
	public String pathPrefix = "";
	public String username = "";
	public String password = "";
	/**
	 * Identifiers are kept as text starting at "0", and saveState writes them as quoted strings.
	 */
	public String userId = "0";
	public String deviceId = "0";
	/**
	 * Limits PatientListFragment's field1 lookup to rows with this siteid.
	 */
	public String siteId = "";
	public String siteName = "";
	public String modeLeft = "";
	public String modeTop = "";
	public String modeRight = "";
	public String modeDialog = "";
	public String subjectLabel = "0";
	public String address = "";
	public String studyId = "";
	public String email = "";
	public String studyVisitId = "";
	public String visitSurveyId = "";
	public String surveyId = "";
	public String pageIndex = "";
	public String subjectVisitId = "";
	public String subjectVisitSurveyId = "";
	public String languageKey = "";
	public String region = "";
	public String timezone = "";
	public String fieldOne = "0";
	public String fieldTwo = "0";
	public String fieldThree = "0";
	public String fieldFour = "1";
	public String lastMessage = "";
	public int navButtonWidth = 0;
	public int navButtonHeight = 0;
	public boolean isSyncing = false;
	public boolean isOffline = false;
	public boolean hasUpdates = false;
	public boolean isReady = false;
	public boolean isDirtyFlag = false;
	public String roleCode = "";
	public String mediaId = "";
	public int pageWidth = 0;
	public int startOffset = 0;
	public int endOffset = 0;
	public int pageHeight = 0;
	public boolean hidden = false;
	/**
	 * The fields from here to syncRequiredSeconds are filled by loadDeviceInfo from the first
	 * device record. A key missing from that record becomes an empty string instead of null.
	 */
	public String savedDeviceId = "";
	public String registration = "";
	public String collectDataOnly = "";
	public String subjectDevice = "";
	public String subjectId = "";
	public String syncRequiredSeconds = "";
	public String extraA = "";
	public String extraB = "";
	public String extraC = "";
	public String extraD = "";
	public String extraE = "";
	public String extraF = "";
	public String extraG = "";

	/**
	 * Colours are ARGB ints; the named Color constants are fully opaque.
	 */
	public int backgroundColor = Color.BLACK;
	public int foregroundColor = Color.WHITE;
	public String privacyUrl = "";
	public boolean showHeader = false;
	public int buttonColor = Color.WHITE;
	public int highlightColor = Color.WHITE;
	public int borderColor = Color.WHITE;
	public int shadowColor = Color.WHITE;
	public int dividerColor = Color.WHITE;
	public int hintColor = Color.WHITE;

	/**
	 * Raw LinkedHashMap, so iteration follows insertion order and the stored values need casts
	 * when read.
	 */
	public LinkedHashMap entriesByKey = new LinkedHashMap();
	public StudyXmlLoader syncTask = null;
	public SubjectLoader connectionInfo = null;

	public long lastSyncMillis = 0;
	public String lastSyncName = "";

	public int minPage = 1;
	public int maxPage = 1;
	public int scrollPosition = 0;
	public String searchText = "";
	public int searchIndex = 0;
	public String postSaveAction = "";
	public float zoomLevel = 1.0f;

	public boolean isBusy = false;
	public int progressPercent = 100;

	public Vector<String> queryFieldNames = new Vector<String>();
	public LinkedHashMap itemsByName = new LinkedHashMap();

	public Vector queue = new Vector();
	public int timeShiftMinutes = 0;
	public boolean syncPending = false;
	public String errorText = "";
	public String exceptionText = null;
	public int step = 1;
	public String stepName = "";

	public boolean skipErrors = false;
	public boolean waiting = false;

	public String visitGroup = "AutoPickNeeded";
	public float delaySeconds = 4;
	public String logPath = "";
	public String dbPath = "";
	public String webCallResult = "";
	public String tempPath = "";
	public boolean usingCache = false;
	public String loadedFile = "";
	public String loadedLanguage = "";

	/**
	 * Null until loadLanguageXml runs. Each call to that method first replaces it with a new
	 * FormData2, so a missing langinfo.xab leaves empty settings rather than the previous ones.
	 */
	public FormData2 languageSettings = null;

	public String closeLabel = "Close";
	public String menuLabel = "Menu";
	public String logoutLabel = "Logout";
	public String exitLabel = "Exit";
	public String syncLabel = "Sync";

	public int errorCount = 0;
	public int selectedRow = -1;

	public String statusOne = "";
	public String securityQuestion1 = "";
	public String securityQuestion2 = "";
	public String securityQuestion3 = "";
	public String securityAnswer1 = "";
	public String securityAnswer2 = "";
	public String securityAnswer3 = "";

	public int viewWidth;
	public int viewHeight;
	/**
	 * The only field the constructor creates; the other collections are either created in their
	 * declarations or left null.
	 */
	public Vector pendingItemsList;

	public String currentVisitName = "";
	public String queryFilterSubject = "";
	public String queryFilterStatus = "";
	public String userInitials = "";
	public String userFullName = "";
	public String studyName = "";
	public String welcomeName = "";
	public String newSubjectFork = "";
	public String printFlag = "";
	public String serverName = "";
	public String serverUrl = "";
	public String hideOldCompleted = "";
	public String subjectState = "";
	public boolean adminDebugMenu = false;
	public boolean hideLateVisits = false;
	public boolean hideClearButton = false;
	public boolean hideWelcomeName = false;
	public boolean isTestSite = false;
	public boolean overrideMode = false;
	public boolean visitSelected = false;
	public int escapeRequested = 0;
	public int dashValue = 0;
	public int pageColumns = 1;
	public int pageRows = 1;
	public int pageCount = 0;
	public int widthScale = 1;
	public int heightScale = 1;
	public float formDisplayHeight = 0;
	public float textScale = 1.0f;
	public Vector<String> triggerReports = new Vector<String>();

	/**
	 * Records the view size and creates pendingItemsList; the context is not kept, so each method
	 * that touches storage takes its own Context.
	 */
	public QueryRecord(Context context, int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		this.pendingItemsList = new Vector<String>();
	}

	public void saveState(Context c)
	{
		try
		{
			// When count(1) returns "0", a row with id '1' is inserted. This gives the UPDATE
			// below, which has no WHERE clause and so changes every row, something to change.
			if (AppUtils.queryFirstString("select count(1) from tblandroid;", c).equals("0"))
			{
				AppUtils.storeRecord(c, "insert into tblandroid (id) values ('1');");
			}

			// Single quotes in each value are doubled to keep the SQL literals intact: ab'c is
			// written as 'ab''c'.
			AppUtils.storeRecord(c, "update tblandroid set userstr='" + this.username.replace("'", "''") + "', passstr='" + this.password.replace("'", "''") + "', userid='" + this.userId.replace("'", "''") + "', deviceid='" + this.deviceId.replace("'", "''") + "';");
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
			e.printStackTrace();
		}
	}

	public void loadDeviceInfo(Context c)
	{
		try
		{
			// see if xab file exists, parse it, and write the contents to state manager
			String xmlPath  =  AppUtils.getStoragePath(c) + "/main";
			AppUtils.createDirIfNotExists(c, xmlPath);
			String xmlFile = xmlPath + "/deviceinfo.xab";
			// If the file is absent the device fields stay as they were, either earlier values or
			// the empty defaults.
			if (new File(xmlFile).exists() == false) return;

			int i = 0;
			// Only the first entry in the map's iteration order is read; later entries only
			// advance the counter.
			Iterator it = AppUtils.parseDevices(c, xmlFile).entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry nextPair = (Map.Entry) it.next();
				if (i == 0)
				{
					// this is the first record
					ResultMapHolder deviceInfoItem = (ResultMapHolder) nextPair.getValue();
					// A key absent from the record gives null here; the checks below turn each
					// such null into an empty string. syncRequiredSeconds is read from key
					// syncrequiredtime.
					this.savedDeviceId = (String) deviceInfoItem.entries.get("deviceid");
					this.registration  = (String) deviceInfoItem.entries.get("registration");
					this.collectDataOnly = (String) deviceInfoItem.entries.get("collectdataonly");
					this.subjectDevice  = (String) deviceInfoItem.entries.get("subjectdevice");
					this.subjectId = (String) deviceInfoItem.entries.get("subjectid");
					this.syncRequiredSeconds = (String) deviceInfoItem.entries.get("syncrequiredtime");
					if (this.savedDeviceId == null) this.savedDeviceId = "";
					if (this.registration == null) this.registration = "";
					if (this.collectDataOnly == null) this.collectDataOnly = "";
					if (this.subjectDevice == null) this.subjectDevice = "";
					if (this.subjectId == null) this.subjectId = "";
					if (this.syncRequiredSeconds == null) this.syncRequiredSeconds = "";
				}
				i++;
			}
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION: " + e.toString(), c);
			e.printStackTrace();
		}
	}

	public void loadLanguageXml(Context c)
	{
		AppUtils.logMessage(3, "STARTING: LoadDeviceXML", c);

		try
		{
			this.languageSettings = new FormData2();

			String xmlPath = AppUtils.getStoragePath(c) + "/main";
			AppUtils.createDirIfNotExists(c, xmlPath);
			String xmlFile = xmlPath + "/langinfo.xab";
			if (new File(xmlFile).exists())
			{
				String xmlString = AppUtils.readTextFile(c, xmlFile, true);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// The text is turned back into bytes with the platform default charset before the
				// parser reads it.
				InputSource inputSource = new InputSource(new ByteArrayInputStream(xmlString.getBytes()));
				Document document = builder.parse(inputSource);
				// The nesting read is langinfo, tbllanguagegroup, tbllanguagegroupaccess,
				// tbllanguage, tbllanguagestring. getElementsByTagName searches all descendants,
				// not only direct children.
				NodeList docElements = document.getElementsByTagName("langinfo");

				for (int i = 0; i < docElements.getLength(); i++)
				{
					Element langInfoElement = (Element) docElements.item(i);
					NodeList groupElements = langInfoElement.getElementsByTagName("tbllanguagegroup");
					for (int k = 0; k < groupElements.getLength(); k++)
					{
						Node node = groupElements.item(k);
						NamedNodeMap attributes = node.getAttributes();
						// Attribute names are lower-cased and trimmed, so matching ignores case;
						// values are only trimmed. Each group overwrites header, subheader,
						// summary and detail, so with several groups the last one wins.
						for (int j = 0; j < attributes.getLength(); j++)
						{
							String nextKey = attributes.item(j).getNodeName().toLowerCase().trim();
							String nextValue = attributes.item(j).getNodeValue().trim();
							if (nextKey.equals("languagegroupid"))
							{
								this.languageSettings.header = nextValue;
							}
							else if (nextKey.equals("languagegroupname"))
							{
								this.languageSettings.subheader = nextValue;
								AppUtils.logMessage(3, "A.langset languagegroupname: " + nextValue, c);
							}
							else if (nextKey.equals("defaultlanguagename"))
							{
								this.languageSettings.summary = nextValue;
							}
							else if (nextKey.equals("showloginpicker"))
							{
								this.languageSettings.detail = nextValue;
							}
						}

						NodeList langgroupaccessElements = ((Element)node).getElementsByTagName("tbllanguagegroupaccess");

						for (int m = 0; m < langgroupaccessElements.getLength(); m++)
						{
							// One ListItem per access element: languageid goes to label, active to
							// summary, and the first language element fills listItem.language.
							ListItem listItem = new ListItem();
							// the entry is stored under the iosfilename of its language
							String iosfilename = "";

							Node langgroupaccessNode = langgroupaccessElements.item(m);
							NamedNodeMap langgroupaccessAttributes = langgroupaccessNode.getAttributes();
							for (int p = 0; p < langgroupaccessAttributes.getLength(); p++)
							{
								String nextKey = langgroupaccessAttributes.item(p).getNodeName().toLowerCase().trim();
								String nextValue = langgroupaccessAttributes.item(p).getNodeValue().trim();
								if (nextKey.equals("languageid"))
								{
									listItem.label = nextValue;
									AppUtils.logMessage(3, "B.langset languageid: " + nextValue, c);
								}
								else if (nextKey.equals("active"))
								{
									listItem.summary = nextValue;
									AppUtils.logMessage(3, "B.langset active: " + nextValue, c);
								}
							}

							NodeList langElements = ((Element)langgroupaccessNode).getElementsByTagName("tbllanguage");

							// With no tbllanguage element, iosfilename stays empty, and the item
							// is dropped below.
							for (int q = 0; q < 1 && q < langElements.getLength(); q++) // only the first tbllanguage element is read
							{
								listItem.language = new FormData();
								String languagename = "";
								String displayname = "";

								Node langNode = langElements.item(q);
								NamedNodeMap langAttributes = langNode.getAttributes();

								for (int r = 0; r < langAttributes.getLength(); r++)
								{
									String nextKey = langAttributes.item(r).getNodeName().toLowerCase().trim();
									String nextValue = langAttributes.item(r).getNodeValue().trim();
									if (nextKey.equals("languagename"))
									{
										languagename = nextValue;
										listItem.language.text1 = languagename;
										AppUtils.logMessage(3, "C.classlanguage.langset languagename: " + languagename, c);
									}
									else if (nextKey.equals("displayname"))
									{
										displayname = nextValue;
										listItem.language.text2 = displayname;
									}
									else if (nextKey.equals("iosfilename"))
									{
										iosfilename = nextValue;
										listItem.language.text3 = iosfilename;
									}
								}

								// Searches only inside the language element currently being read.
								NodeList langStringElements = ((Element)langNode).getElementsByTagName("tbllanguagestring");
								for (int s = 0; s < langStringElements.getLength(); s++)
								{
									String stringid = "";
									String inputstring = "";
									String stringcontext = "";
									String outputstring = "";

									Node langStringNode = langStringElements.item(s);
									NamedNodeMap langStringAttributes = langStringNode.getAttributes();
									StringHolder stringHolder = new StringHolder();

									for (int t = 0; t < langStringAttributes.getLength(); t++)
									{
										String nextKey = langStringAttributes.item(t).getNodeName().toLowerCase().trim();
										String nextValue = langStringAttributes.item(t).getNodeValue().trim();
										if (nextKey.equals("stringid"))
										{
											stringid = nextValue;
										}
										else if (nextKey.equals("inputstring"))
										{
											inputstring = nextValue;
											stringHolder.primaryText = inputstring;
										}
										else if (nextKey.equals("stringcontext"))
										{
											stringcontext = nextValue;
											stringHolder.secondaryText = stringcontext;
										}
										else if (nextKey.equals("outputstring"))
										{
											outputstring = nextValue;
											stringHolder.tertiaryText = outputstring;
										}
									}
									// Each string goes under its stringid, with inputstring,
									// stringcontext and outputstring in the holder's three text
									// slots.
									listItem.language.values.put(stringid, stringHolder);
								}
							}

							// Items are stored in languageSettings.entries keyed by iosfilename;
							// access elements without one are parsed but not stored.
							if (iosfilename.length() > 0)
							{
								this.languageSettings.entries.put(iosfilename, listItem);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure midway leaves the new languageSettings holding only the groups and entries
			// read before it.
			AppUtils.logMessage(3, "EXCEPTION.LoadLangXML: " + e.toString(), c);
			e.printStackTrace();
		}
	}
}
