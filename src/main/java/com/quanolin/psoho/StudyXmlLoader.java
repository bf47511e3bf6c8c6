/*
 * Reads one study's XML file from the app's storage and unpacks it into maps of study attributes,
 * visits with their surveys, roles with menus, subject items and form accesses. It also writes
 * colour settings into the shared QueryRecord. The constructor reads the file and calls loadStudy,
 * which parses the XML and then inserts a default sort row into tblandroid5 when the study has
 * none. Each stage catches and logs its own exceptions, so a bad file leaves the maps empty or
 * partly filled rather than throwing. restoreStatic later walks the loaded visits to reset one
 * survey's controls to their stored defaults.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StudyXmlLoader
{
	public Context context;
	public String studyName;
	public String studyXml;
	/**
	 * Holds the lowercased attribute names of each study element, with "id" stored as "studyid"; a
	 * later study element overwrites keys from an earlier one.
	 */
	public LinkedHashMap studyAttributes;
	/**
	 * Keyed by visit id. Each ListSettings keeps the visit's attributes in settings and its
	 * visitsurveys in options. A visit without an id goes under "", and a repeated id replaces the
	 * earlier visit.
	 */
	public LinkedHashMap<String, ListSettings> studyVisits;
	/**
	 * Maps rolename to a DualMapHolder whose primaryMap has the role's attributes and whose
	 * secondaryMap has its menus keyed by menuname.
	 */
	public LinkedHashMap roles;
	public LinkedHashMap subjectItems;
	public LinkedHashMap formAccesses;
	public String studyCode;
	/**
	 * Set from the first studyvisit of each studyvisits group, so with several groups the last
	 * group's first visit wins; it stays "" when there are none.
	 */
	public String firstStudyVisitId;
	public QueryRecord studyConfig;

	public StudyXmlLoader(Context ct, String n, String c, QueryRecord q)
	{
		// The maps are created before the try, so they exist even when reading or parsing fails.
		this.studyAttributes = new LinkedHashMap();
		this.studyVisits = new LinkedHashMap<String, ListSettings>();
		this.roles = new LinkedHashMap();
		this.subjectItems = new LinkedHashMap();
		this.formAccesses = new LinkedHashMap();
		this.firstStudyVisitId = "";
		try
		{
			this.context = ct;
			this.studyName = n;
			this.studyCode = c;
			this.studyConfig = q;
			String mainPath = AppUtils.getStoragePath(this.context) + "/main";
			AppUtils.createDirIfNotExists(this.context, mainPath);
			// The path comes from studyConfig.studyId, not from the code argument. For example,
			// phone "42" reads <storage>/main/STUDY_42/study42.xab.
			String thisStudyRootDir = mainPath + "/STUDY_" + this.studyConfig.studyId;
			String studyFile = thisStudyRootDir + "/study" + this.studyConfig.studyId + ".xab";
			this.studyXml = AppUtils.readTextFile(this.context, studyFile, true);
			loadStudy();
		}
		catch (Exception E)
		{
			AppUtils.logMessage(3, "EXCEPTION.13: " + E.toString(), this.context);
			E.printStackTrace();
		}
	}

	private void loadStudy()
	{
		try
		{
			// Parsing must come first because ensureSortSettings reads the subjectItems it fills.
			parseXml(this.studyXml);
			ensureSortSettings(this.studyConfig.studyId);
		}
		catch (Exception E)
		{
			AppUtils.logMessage(3, "EXCEPTION.14: " + E.toString(), this.context);
			E.printStackTrace();
		}
	}

	private void parseXml(String source)
	{
		try
		{
			// getBytes uses the platform default charset before the parser decodes the bytes.
			InputStream sin = new ByteArrayInputStream(source.getBytes());
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document dom = db.parse(new InputSource(sin));
			// getElementsByTagName searches all descendants, not only direct children, and every
			// nested lookup below relies on this.
			NodeList outerNl = dom.getElementsByTagName(AppUtils.asIs("study", 0));
			for (int k = 0; k < outerNl.getLength(); k++)
			{
				Node currentOuterNode = outerNl.item(k);
				NamedNodeMap nnm = currentOuterNode.getAttributes();
				for (int h = 0; h < nnm.getLength(); h++)
				{
					String key = nnm.item(h).getNodeName().toLowerCase();
					String value = nnm.item(h).getNodeValue();
					String key2 = key.toLowerCase().equals("id") ? "studyid" : key;
					// Each colour attribute is parsed with light grey as the fallback into its own
					// QueryRecord field, and it is still stored in studyAttributes afterwards.
					if (key.equals("recordcolorlate"))
					{
						int finalcolor = AppUtils.parseFillColor(this.context, value, Color.LTGRAY);
						this.studyConfig.buttonColor = finalcolor;
					}
					else if (key.equals("recordcolorearly"))
					{
						int finalcolor = AppUtils.parseFillColor(this.context, value, Color.LTGRAY);
						this.studyConfig.highlightColor = finalcolor;
					}
					else if (key.equals("recordcolorunavailable"))
					{
						int finalcolor = AppUtils.parseFillColor(this.context, value, Color.LTGRAY);
						this.studyConfig.borderColor = finalcolor;
					}
					else if (key.equals("recordcolorcomplete"))
					{
						int finalcolor = AppUtils.parseFillColor(this.context, value, Color.LTGRAY);
						this.studyConfig.shadowColor = finalcolor;
					}
					else if (key.equals("recordcolorinprogress"))
					{
						int finalcolor = AppUtils.parseFillColor(this.context, value, Color.LTGRAY);
						this.studyConfig.dividerColor = finalcolor;
					}
					else if (key.equals("recordcolornew"))
					{
						// Only the "new" colour also turns on showHeader.
						this.studyConfig.showHeader = true;
						int finalcolor = AppUtils.parseFillColor(this.context, value, Color.LTGRAY);
						this.studyConfig.hintColor = finalcolor;
					}
					this.studyAttributes.put(key2, value);
				}
				Element ele2 = (Element) currentOuterNode;
				AppUtils.logMessage(3, "seeking studyvisit nodes", this.context);
				NodeList nlvisits = ele2.getElementsByTagName(AppUtils.asIs("studyvisits", 0));
				for (int j = 0; j < nlvisits.getLength(); j++)
				{
					AppUtils.logMessage(3, "j: " + j, this.context);
					NodeList nlvisitssiblings = ((Element) nlvisits.item(j)).getElementsByTagName(AppUtils.asIs("studyvisit", 0));
					for (int i = 0; i < nlvisitssiblings.getLength(); i++)
					{
						String thisStudyVisitId = "";
						Node currentInnerNode = nlvisitssiblings.item(i);
						ListSettings ptlist = new ListSettings();
						nnm = currentInnerNode.getAttributes();
						for (int l = 0; l < nnm.getLength(); l++)
						{
							String key = nnm.item(l).getNodeName().toLowerCase();
							String value = nnm.item(l).getNodeValue();
							if (key.equals("id"))
							{
								// i restarts at 0 for each studyvisits group, so each group's
								// first visit overwrites firstStudyVisitId.
								if (i == 0)
								{
									this.firstStudyVisitId = value;
								}
								key = "studyvisitid";
								ptlist.settings.put(key, value);
								thisStudyVisitId = value;
							}
							else
							{
								ptlist.settings.put(key, value);
							}
						}
						Element ele3 = (Element) currentInnerNode;
						NodeList visitsurveynodes = ele3.getElementsByTagName(AppUtils.asIs("visitsurvey", 0));
						for (int m = 0; m < visitsurveynodes.getLength(); m++)
						{
							Node currentVisitsurveyNode = visitsurveynodes.item(m);
							VisitSurvey visurv = new VisitSurvey();
							NamedNodeMap vnnm = currentVisitsurveyNode.getAttributes();
							String thisSurveyId = "";
							try
							{
								// getNamedItem returns null when surveyid is absent, so
								// getNodeValue throws and the catch names the survey by position.
								// The third such visitsurvey becomes "null(2)".
								thisSurveyId = vnnm.getNamedItem(AppUtils.asIs("surveyid", 0)).getNodeValue();
							}
							catch (Exception etd)
							{
								thisSurveyId = "null(" + m + ")";
							}
							for (int p = 0; p < vnnm.getLength(); p++)
							{
								String vkey = vnnm.item(p).getNodeName().toLowerCase();
								String vvalue = vnnm.item(p).getNodeValue();
								if (vkey.toLowerCase().equals("id"))
								{
									vkey = "visitsurveyid";
								}
								visurv.attributes.put(vkey, vvalue);
							}
							visurv.survey = new SurveyLoader(this.context, thisSurveyId, AppUtils.getStoragePath(this.context), this.studyConfig);
							// Keys come from the visitsurvey's position m, so options keeps
							// document order.
							String key2 = AppUtils.padToThreeDigits(m);
							ptlist.options.put(key2, visurv);
						}
						this.studyVisits.put(thisStudyVisitId, ptlist);
					}
				}
				NodeList roledefsnodes = ((Element) currentOuterNode).getElementsByTagName(AppUtils.asIs("roledefinitions", 0));
				for (int iRoleDefs = 0; iRoleDefs < roledefsnodes.getLength(); iRoleDefs++)
				{
					NodeList roledefsiblings = ((Element) roledefsnodes.item(iRoleDefs)).getElementsByTagName(AppUtils.asIs("role", 0));
					for (int i = 0; i < roledefsiblings.getLength(); i++)
					{
						Node currentInnerNode = roledefsiblings.item(i);
						DualMapHolder dmh = new DualMapHolder();
						String thisRoleName = "";
						NamedNodeMap roleAttributesObj = currentInnerNode.getAttributes();
						for (int l = 0; l < roleAttributesObj.getLength(); l++)
						{
							String key = roleAttributesObj.item(l).getNodeName().toLowerCase();
							String value = roleAttributesObj.item(l).getNodeValue();
							// A role without rolename is stored under "", and such roles replace
							// one another.
							thisRoleName = key.equals("rolename") ? value : thisRoleName;
							dmh.primaryMap.put(key, value);
						}
						Element ele3 = (Element) currentInnerNode;
						NodeList menudefsnodes = ele3.getElementsByTagName(AppUtils.asIs("menu", 0));
						for (int m = 0; m < menudefsnodes.getLength(); m++)
						{
							Node currentmenudefsNode = menudefsnodes.item(m);
							ResultMapHolder transientpickermap = new ResultMapHolder();
							String thisMenuName = "";
							NamedNodeMap menunnm = currentmenudefsNode.getAttributes();
							for (int vm = 0; vm < menunnm.getLength(); vm++)
							{
								String vmkey = menunnm.item(vm).getNodeName().toLowerCase();
								String vmvalue = menunnm.item(vm).getNodeValue();
								if (vmkey.equals("menuname"))
								{
									thisMenuName = vmvalue;
								}
								transientpickermap.entries.put(vmkey, vmvalue);
							}
							// Menus without menuname share the key "", so only the last one
							// survives.
							dmh.secondaryMap.put(thisMenuName, transientpickermap);

						}
						this.roles.put(thisRoleName, dmh);

					}
				}
				NodeList subjectItemsNodes = ((Element) currentOuterNode).getElementsByTagName(AppUtils.asIs("subjectitems", 0));
				if (subjectItemsNodes.getLength() == 0)
				{
					// Without the tag, subjectItems stays empty and ensureSortSettings finds no
					// sort columns.
					AppUtils.logMessage(3, "NO SUBJITEMS TAG FOUND", this.context);
				}
				else
				{
					for (int ii = 0; ii < subjectItemsNodes.getLength(); ii++)
					{
						NodeList subjectItemsSiblings = ((Element) subjectItemsNodes.item(ii))
								.getElementsByTagName(AppUtils.asIs("subjectitem", 0));
						if (subjectItemsSiblings.getLength() == 0)
						{
							// An empty subjectitems element gets one placeholder item with every
							// flag set to "1". Its inlist is "1", so ensureSortSettings uses its
							// displayname "dummyid" as sort1.
							AppUtils.logMessage(3, "HIT DUMMY ITEM INSERT BRANCH", this.context);
							ResultMapHolder dbsicollection = new ResultMapHolder();
							dbsicollection.entries.put("fieldname", "dummyid");
							dbsicollection.entries.put("inaddnew", "1");
							dbsicollection.entries.put("indisplay", "1");
							dbsicollection.entries.put("inlist", "1");
							dbsicollection.entries.put("inname", "1");
							dbsicollection.entries.put("required", "1");
							dbsicollection.entries.put("displayname", "dummyid");
							this.subjectItems.put("dummyid", dbsicollection);
						}
						else
						{
							for (int j = 0; j < subjectItemsSiblings.getLength(); j++)
							{
								Node currentInnerNode = subjectItemsSiblings.item(j);
								String k2 = "";
								ResultMapHolder dbsicollection = new ResultMapHolder();
								NamedNodeMap nnmsi = currentInnerNode.getAttributes();
								for (int kk = 0; kk < nnmsi.getLength(); kk++)
								{
									String key = nnmsi.item(kk).getNodeName().toLowerCase();
									String value = nnmsi.item(kk).getNodeValue();
									if (key.toLowerCase().equals("id"))
									{
										// An "id" attribute is only logged; it is still stored
										// under "id".
										AppUtils.logMessage(3, "k.unspecific 'id' tag hit", this.context);
									}
									if (key.equals("fieldname"))
									{
										k2 = value;
									}
									dbsicollection.entries.put(key, value);
								}
								// An item without fieldname is stored under "", replacing any
								// earlier one there.
								this.subjectItems.put(k2, dbsicollection);
							}
						}
					}
				}
				// end of subjectitems loading ============

				// ========= loading formaccesses =========
				NodeList formaccessesnodes = ((Element) currentOuterNode).getElementsByTagName(AppUtils.asIs("formaccesses", 0));
				if (formaccessesnodes.getLength() == 0)
				{
					AppUtils.logMessage(3, "NO form accesses TAG FOUND", this.context);
				}
				else
				{
					AppUtils.logMessage(3, "YES form accesses TAG FOUND", this.context);
					for (int ii = 0; ii < formaccessesnodes.getLength(); ii++)
					{
						NodeList formAccessSiblings = ((Element) formaccessesnodes.item(ii))
								.getElementsByTagName(AppUtils.asIs("formaccess", 0));
						for (int j = 0; j < formAccessSiblings.getLength(); j++)
						{
							Node currentInnerNode = formAccessSiblings.item(j);
							String k2 = "";
							FormEntry featherollections = new FormEntry();
							NamedNodeMap nnmsi = currentInnerNode.getAttributes();
							for (int kk = 0; kk < nnmsi.getLength(); kk++)
							{
								String key = nnmsi.item(kk).getNodeName().toLowerCase();
								String value = nnmsi.item(kk).getNodeValue();
								if (key.equals("surveyid"))
								{
									k2 = value;
								}
								featherollections.attributes.put(key, value);
							}
							// A form access without surveyid is logged and left out of
							// formAccesses.
							if (k2.length() > 0)
							{
								featherollections.label = k2;
								this.formAccesses.put(k2, featherollections);
							}
							else
							{
								AppUtils.logMessage(3, "EXCEPTION.malformed form access?", this.context);
							}
						}
					}
				}
				// end of loading formaccesses ===================================

			}
		}
		catch (Exception E)
		{
			AppUtils.logMessage(3, "EXCEPTION.15: " + E.toString(), this.context);
			E.printStackTrace();
		}
	}

	private void ensureSortSettings(String studyId)
	{
		try
		{
			// String.valueOf turns a null id into "null", and doubling single quotes keeps the SQL
			// literal intact, so O'Neil becomes O''Neil.
			String quotedStudyId = String.valueOf(studyId).replace("'", "''");
			// A non-numeric result makes parseInt throw; the catch logs it and no row is inserted.
			int n = Integer.parseInt(AppUtils
					.queryFirstString("SELECT count(1) from tblandroid5 where studyid='" + quotedStudyId + "';", this.context));
			if (n == 0)
			{
				String s1 = "";
				String s2 = "";
				String s3 = "";
				// Walks subject items in insertion order and takes the displaynames of the first
				// three whose inlist is "1". Items A (inlist 1), B (inlist 0) and C (inlist 1)
				// give s1 = A's name, s2 = C's name and s3 = "".
				Iterator iter = subjectItems.entrySet().iterator();
				int zz = 0;
				while (iter.hasNext())
				{
					Map.Entry mEntry = (Map.Entry) iter.next();
					String key = mEntry.getKey().toString();
					ResultMapHolder ttdh = (ResultMapHolder) mEntry.getValue();
					// Items without an inlist entry are skipped.
					if (ttdh.entries.get("inlist") != null)
					{
						if (ttdh.entries.get("inlist").toString().equals("1"))
						{
							String v = ttdh.entries.get("displayname") == null ? "" : (String) ttdh.entries.get("displayname");
							if (zz == 0)
							{
								s1 = v;
							}
							else if (zz == 1)
							{
								s2 = v;
							}
							else if (zz == 2)
							{
								s3 = v;
							}
							zz++;
						}
					}
				}
				// Each sort type is '1' and each direction is ASC; unfilled sort slots are stored
				// as empty strings.
				AppUtils.executeSqlWithRetry("insert into tblandroid5 (studyid,"
						+ "sort1,sort2,sort3,sort1type,sort2type,sort3type,sort1dir,sort2dir,sort3dir) values "
						+ "('" + quotedStudyId + "', '" + s1.replace("'", "''") + "', '" + s2.replace("'", "''") + "', '"
						+ s3.replace("'", "''") + "', " + "'1','1','1','ASC','ASC','ASC');", this.context, true);
			}
		}
		catch (Exception E)
		{
			AppUtils.logMessage(3, "EXCEPTION.17: " + E.toString(), this.context);
			E.printStackTrace();
		}
	}

	/**
	 * Resets every control of the visitsurvey whose visitsurveyid equals studyConfig.visitSurveyId,
	 * inside the visit whose studyvisitid equals studyConfig.studyVisitId. loadSurveyIfNeeded runs before
	 * the id check, so every survey of that visit is loaded.
	 */
	public void restoreStatic(String whoami)
	{
		AppUtils.logMessage(3, "STARTING: RestoreStatic xstudyvisitid: " + this.studyConfig.studyVisitId + ", whoami: " + whoami,
				this.context);
		try
		{
			long startTime = SystemClock.uptimeMillis();
			Iterator iter1 = this.studyVisits.entrySet().iterator();
			while (iter1.hasNext())
			{
				Map.Entry mEntry1 = (Map.Entry) iter1.next();
				String key1 = mEntry1.getKey().toString();
				ListSettings lsett = (ListSettings) mEntry1.getValue();
				String studyVisitId1 = (String) lsett.settings.get("studyvisitid");
				// A visit stored without an id has no studyvisitid, so it is skipped.
				if (studyVisitId1 != null && studyVisitId1.equals(this.studyConfig.studyVisitId))
				{
					Iterator iter2 = lsett.options.entrySet().iterator();
					while (iter2.hasNext())
					{
						long t1 = SystemClock.uptimeMillis();
						Map.Entry mEntry2 = (Map.Entry) iter2.next();
						String key2 = mEntry2.getKey().toString();
						VisitSurvey vs1 = (VisitSurvey) mEntry2.getValue();
						vs1.survey.loadSurveyIfNeeded("restorestatic");
						// A visitsurvey stored without an id gives null here, so equals throws and
						// the outer catch ends the whole walk.
						String thisvisitsurveyid = (String) vs1.attributes.get("visitsurveyid");
						if (thisvisitsurveyid.equals(this.studyConfig.visitSurveyId))
						{
							Iterator iter3 = vs1.survey.pages.entrySet().iterator();
							while (iter3.hasNext())
							{
								Map.Entry mEntry3 = (Map.Entry) iter3.next();
								key1 = mEntry3.getKey().toString();
								FilterMaps fms = (FilterMaps) mEntry3.getValue();
								// fourthMap is rebuilt from scratch and maps each control's
								// detailAlias to its key in secondMap; when aliases repeat, the
								// last key wins.
								fms.fourthMap.clear();
								Iterator iter4 = fms.secondMap.entrySet().iterator();
								while (iter4.hasNext())
								{
									Map.Entry mEntry4 = (Map.Entry) iter4.next();
									String key4 = mEntry4.getKey().toString();
									ControlData cd = (ControlData) mEntry4.getValue();
									// reset runtime state, then restore the control's defaults
									cd.currentValue = null;
									cd.currentText = null;
									cd.currentView = null;
									cd.columnPosition = -1;
									cd.rowPosition = -1;
									cd.valueColumn = -1;
									cd.textColumn = -1;
									cd.left = -1;
									cd.top = -1;
									cd.right = -1;
									cd.bottom = -1;
									cd.selectionIndex = -1;
									cd.fixedValue = -1;
									cd.enteredValue = -1;
									cd.fixedText = null;
									cd.guidColumn = -1;
									cd.subjectIdColumn = -1;
									cd.studyIdColumn = -1;
									cd.studyVisitIdColumn = -1;
									cd.visitColumn = -1;
									cd.recnoColumn = -1;
									// Writes the stored defaults back over the attribute map,
									// discarding values set while the survey was in use.
									cd.attributes.put("backcolor", cd.backColor);
									cd.attributes.put("bordercolor", cd.borderColor);
									cd.attributes.put("detailalias", cd.detailAlias);
									cd.attributes.put("text", cd.text);
									fms.fourthMap.put(cd.detailAlias, key4);
									cd.attributes.put("fillcolor", cd.fillColor);
									cd.attributes.put("forecolor", cd.foreColor);
									cd.attributes.put("uneditable", cd.lastValue);
									// hiddenText "1" overrides defaultHidden.
									if (cd.hiddenText.equals("1"))
									{
										cd.attributes.put("hidden", "1");
									}
									else
									{
										cd.attributes.put("hidden", cd.defaultHidden);
									}
									cd.attributes.put("pickername", cd.pickerName);
								}
							}
						}
						// Timing is logged for every survey of the matching visit, including those
						// whose id did not match.
						AppUtils.logMessage(3, "surveyload time: " + String.valueOf(SystemClock.uptimeMillis() - t1),
								this.context);
					}
				}
			}
		}
		catch (Exception e)
		{
			AppUtils.logMessage(3, "EXCEPTION.16: " + e.toString(), this.context);
			e.printStackTrace();
		}
	}
}
