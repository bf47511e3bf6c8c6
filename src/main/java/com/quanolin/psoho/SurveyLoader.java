/*
 * Loads one survey definition from an XML file in the study's folder and parses it into public
 * maps: survey attributes, per-page control maps, radio display presets, pickers and triggers,
 * with embedded images decoded into the study record's cache. loadSurveyIfNeeded reads the file
 * once and calls parseSurveyXml, which walks each survey element, hands each page to the recursive
 * loadControls and each trigger section to loadTriggers. calculateRelevantTriggers is meant to run
 * after loading: it classifies FIELD triggers and, through markTriggerRelevance, attaches trigger
 * ids to controls already stored in pages. reset clears the parsed state so the next
 * loadSurveyIfNeeded parses again. Each method logs and swallows its own exceptions, so whatever
 * was parsed before a failure stays in the maps.
 */
package com.quanolin.psoho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the parsed state for the single survey id and study record given to the constructor;
 * nothing is parsed until loadSurveyIfNeeded runs.
 */
public class SurveyLoader {
	// PUBLIC PROPERTIES.
	public Context context;

	/**
	 * Used to build the survey file name and in log messages.
	 */
	public String surveyId;

	/**
	 * Attributes of the survey element, with its "id" attribute stored under "surveyid".
	 */
	public LinkedHashMap<String, String> surveyAttributes = new LinkedHashMap<String, String>();

	/**
	 * Keyed by each page's pageindex attribute, or by its position when that attribute is absent;
	 * a repeated key replaces the earlier page.
	 */
	public LinkedHashMap<String, FilterMaps> pages = new LinkedHashMap<String, FilterMaps>();

	/**
	 * Keyed by picker name; when two pickers share a name the first one parsed is kept.
	 */
	public LinkedHashMap pickers = new LinkedHashMap();

	/**
	 * Keyed by triggerid; only triggers with at least one results condition are stored, and the
	 * first of a duplicated id wins.
	 */
	public LinkedHashMap triggers = new LinkedHashMap();

	public LinkedHashMap groupMap = new LinkedHashMap();

	public LinkedHashMap fieldMap = new LinkedHashMap();

	/**
	 * Display presets keyed by displayid, each a ResultMapHolder of attributes; filled before the
	 * controls so loadControls can look them up.
	 */
	public LinkedHashMap radioDisplays = new LinkedHashMap();
	
	
	private int objectCounter = 0; // SOURCE OF EACH CONTROL'S OBJECTINDEX.

	/**
	 * Guards loadSurveyIfNeeded; it is set only after the survey file was found and parsed, and
	 * cleared by reset.
	 */
	private boolean loaded = false;

	/**
	 * Counts FIELD triggers found to be relevant to every non-image control.
	 */
	public int relevantTriggerCount = 0;

	/**
	 * Makes calculateRelevantTriggers do its work once per load; reset clears it.
	 */
	private boolean relevanceComputed = false;

	/**
	 * Supplies studyId for the folder name and the entriesByKey cache that receives decoded
	 * images.
	 */
	private QueryRecord study;

	/**
	 * Base folder plus "/main"; the survey file is read from
	 * <surveyPath>/STUDY_<studyId>/<surveyId>.xab.
	 */
	private String surveyPath;

	public Bitmap headerBitmap = null;

	public Bitmap footerBitmap = null;

	public Bitmap logoBitmap = null;

	public Bitmap thumbBitmap = null;

	/**
	 * Caps duplicate-triggerid log messages at three for the life of this loader; reset does not
	 * restore it.
	 */
	private int warningsLeft = 3;

	/**
	 * Only stores the arguments; no file access or parsing happens here.
	 */
	public SurveyLoader(Context p_context, String p_surveyid, String p_survey,
			QueryRecord p_study) {
		try {
			context = p_context;
			surveyId = p_surveyid;
			study = p_study;
			surveyPath = p_survey;
			surveyPath += "/main";
		} catch (Exception ex) {
			AppUtils.logMessage(
					3,
					"EXCEPTION.3: " + ex.toString(), p_context);
			ex.printStackTrace();
		}

	}

	/**
	 * Returns the survey's surveyname attribute in name-only mode when it is found,
	 * "FORM_NAME_NOT_FOUND" when the first survey element lacks it, and "OK" otherwise, including
	 * after an exception was logged.
	 */
	private String parseSurveyXml(String xml, String surveyid, Context context,
			boolean getSurveyNameOnly) {
		AppUtils.logMessage(3,
				"STARTING ReadSurveyXML, surveyid: " + surveyid, context);
		try {
			SystemClock.uptimeMillis();

			// getBytes() encodes with the platform default charset before the DOM parser reads the
			// bytes.
			ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes());
			Document xmlDoc = ((DocumentBuilderFactory
					.newInstance()).newDocumentBuilder()).parse(new InputSource(
                            xmlStream));

			SystemClock.uptimeMillis();

			NodeList surveys = xmlDoc.getElementsByTagName(AppUtils.asIs(
					"survey", 1));
			// One options object serves every embedded image; inScaled false keeps decoded bitmaps
			// at their stored pixel size regardless of screen density.
			BitmapFactory.Options subjetoptions = new BitmapFactory.Options();
			subjetoptions.inPreferredConfig = AppUtils.bitmapConfig;
			subjetoptions.inDither = true;
			subjetoptions.inScaled = false;
			for (int i = 0; i < surveys.getLength(); i++) {
				Node survey = surveys.item(i);
				NamedNodeMap attrlist = survey.getAttributes();
				for (int z = 0; z < attrlist.getLength(); z++) {
					String attrName = attrlist.item(z).getNodeName()
							.toLowerCase();
					String attrVal = attrlist.item(z).getNodeValue();

					String saveAs = AppUtils.passThrough(attrName, 2);
					// The survey's own id is kept as "surveyid" so it cannot be confused with
					// other id attributes.
					if (saveAs.toLowerCase().equals("id")) {
						saveAs = "surveyid";
					} else {
						// In name-only mode the method returns as soon as surveyname is met, so
						// only the attributes before it land in surveyAttributes.
						if ((getSurveyNameOnly)
								&& (saveAs.toLowerCase().equals("surveyname"))) {
							return attrVal;
						}
					}

					if ((saveAs.equals("pagewidth"))
							|| (saveAs.equals("pageheight")))
						attrVal = attrVal;

					if (saveAs.equals("surveytype"))
						attrVal = attrVal;

					surveyAttributes.put(saveAs, attrVal);
				}

				// Name-only mode never goes past the attributes of the first survey element.
				if (getSurveyNameOnly)
					return "FORM_NAME_NOT_FOUND";

				Element electem = (Element) survey;
				// Radio displays are parsed before the controls because loadControls copies preset
				// attributes from radioDisplays by displayid.
				NodeList radiodisplays = electem.getElementsByTagName(AppUtils
						.asIs("radiodisplays", 1));

				for (int sz = 0; sz < radiodisplays.getLength(); sz++) {
					Element elsiblings = (Element) radiodisplays.item(sz);
					NodeList radiodisplaylist = elsiblings
							.getElementsByTagName(AppUtils.asIs("radiodisplay",
									1));

					for (int zs = 0; zs < radiodisplaylist.getLength(); zs++) {

						Node radiodisplay = radiodisplaylist.item(zs);

						NamedNodeMap attrlist2 = radiodisplay.getAttributes();

						ResultMapHolder innerMap = new ResultMapHolder();

						// Entries without a displayid all land under the key "null", each
						// replacing the one before.
						String displayIdVal = "null";

						for (int q = 0; q < attrlist2.getLength(); q++) {
							String attrName = attrlist2.item(q).getNodeName()
									.toLowerCase();
							String attrVal = attrlist2.item(q).getNodeValue();

							String saveAs = AppUtils
									.passThrough(attrName, 2);
							if (saveAs.toLowerCase().equals("id")) {
								AppUtils.logMessage(
										3,
										"b.unspecific 'id' tag hit", context);
							}

							if (saveAs.equals("displayid"))
								displayIdVal = attrVal;

							innerMap.entries.put(saveAs, attrVal);
						}

						radioDisplays.put(displayIdVal, innerMap);

					}
				}

				NodeList controls = electem.getElementsByTagName(AppUtils.asIs(
						"controls", 1));

				for (int b = 0; b < controls.getLength(); b++) {
					NodeList inpages = ((Element) controls.item(b))
							.getElementsByTagName(AppUtils.asIs("page", 1));

					for (int h = 0; h < inpages.getLength(); h++) {
						Node page = inpages.item(h);
						NamedNodeMap pageattr = page.getAttributes();

						String pageindex;
						// A page's key defaults to its position within its controls element, e.g.
						// the third page becomes "2", unless it carries a pageindex attribute.
						pageindex = String.valueOf(h);
						if (pageattr.getNamedItem(AppUtils.asIs("pageindex", 2)) != null) {
							pageindex = (pageattr.getNamedItem(AppUtils.asIs(
									"pageindex", 2))).getNodeValue();
						}

						FilterMaps inMaps = new FilterMaps();
						inMaps.firstMap.put("pageindex", pageindex);
						
						// Top-level controls start at origin 0,0, inherit an empty hidden value,
						// sit at depth 1, belong to no radio list and use a scale of 1.
						loadControls(inMaps, page, 0, 0, "", 1, "", 1, 1, context);

						pages.put(pageindex, inMaps);
					}

					
				}

				SystemClock.uptimeMillis();

				String wantPickers = AppUtils.asIs("pickers", 1);
				NodeList pickers2 = ((Element) survey)
						.getElementsByTagName(wantPickers);

				for (int q = 0; q < pickers2.getLength(); q++) {
					Element elsiblings = (Element) pickers2.item(q);
					NodeList inpicker = elsiblings
							.getElementsByTagName(AppUtils
									.asIs("picker", 1));

					for (int j = 0; j < inpicker.getLength(); j++) {
						Node pickerwow = inpicker.item(j);

						NamedNodeMap pickerattr = pickerwow.getAttributes();

						// getNamedItem returns null when pickername is absent, so getNodeValue
						// throws, the catch logs it and the "[NULL]" marker makes the loop skip
						// that picker.
						String pickerName = "[NULL]";

						try {
							pickerName = (pickerattr.getNamedItem(AppUtils.asIs( "pickername", 2))).getNodeValue();
						} catch (Exception ex) {
							AppUtils.logMessage(
									1,
									"skipping picker of no name", context);
						}

						if (pickerName.equals("[NULL]"))
							continue;

						SubjectData oSubjectData = new SubjectData();
						oSubjectData.entries.put("pickername", pickerName);

						// OK TO PROSPECT OPTIONS?
						Node ncolumncount = pickerattr.getNamedItem(AppUtils
								.asIs("columncount", 2));
						// Options are only collected when columncount holds a number; otherwise
						// the picker is stored with its name alone.
						if (AppUtils.isNumeric(ncolumncount.getNodeValue())) {
							Element elprospects = (Element) pickerwow;
							NodeList pickercolumn = elprospects
									.getElementsByTagName(AppUtils.asIs(
											"pickercolumn", 1));

							// Each pickercolumn g gets a map from option position l to a holder
							// carrying that option's optionvalue.
							for (int g = 0; g < pickercolumn.getLength(); g++) {
								ResultMapHolder fieldMaps = new ResultMapHolder();
								Element cc = (Element) pickercolumn.item(g);
								NodeList pickeroption = cc
										.getElementsByTagName(AppUtils.asIs(
												"pickeroption", 1));
								for (int l = 0; l < pickeroption.getLength(); l++) {
									Node pickeroptionx = pickeroption.item(l);
									NamedNodeMap pickeroptionx_attr = pickeroptionx
											.getAttributes();

									String optionvalue = "";

									// An option without an optionvalue attribute is stored with an
									// empty string.
									try {
										optionvalue = pickeroptionx_attr
												.getNamedItem(
														AppUtils.asIs("optionvalue",2)).getNodeValue();
									} catch (Exception ex) {
									}

									ResultMapHolder innerMaps = new ResultMapHolder();
									innerMaps.entries.put("optionvalue",
											optionvalue);

									fieldMaps.entries.put(l, innerMaps);
								}
								oSubjectData.indexes.put(g, fieldMaps);

							}
						}

						if (!this.pickers.containsKey(pickerName))
							this.pickers.put(pickerName, oSubjectData);
					}
				}

				SystemClock.uptimeMillis();

				NodeList obTriggers = electem.getElementsByTagName(AppUtils
						.asIs("triggers", 1));

				// Each triggers element contributes four sections, each tagged with its trigger
				// type; loadTriggers reads only the first element found for a section.
				for (int t = 0; t < obTriggers.getLength(); t++) {
					Node e = obTriggers.item(t);

					NodeList starttriggers = ((Element) e)
							.getElementsByTagName(AppUtils.asIs(
									"starttriggers", 1));
					loadTriggers(starttriggers, "START", context, surveyid);

					NodeList fieldtriggers = ((Element) e)
							.getElementsByTagName(AppUtils.asIs(
									"fieldtriggers", 1));
					loadTriggers(fieldtriggers, "FIELD", context, surveyid);

					NodeList pagetriggers = ((Element) e)
							.getElementsByTagName(AppUtils.asIs(
									"pagetriggers", 1));
					loadTriggers(pagetriggers, "PAGE", context, surveyid);

					NodeList completetriggers = ((Element) e)
							.getElementsByTagName(AppUtils.asIs(
									"completetriggers", 1));
					loadTriggers(completetriggers, "COMPLETE", context,
							surveyid);

				}

				SystemClock.uptimeMillis();

				// LETS COMPUTE AND REMEMBER IMAGEFILES:
				NodeList globalimage_controls = electem
						.getElementsByTagName(AppUtils.asIs("imagefiles", 1));

				for (int b0 = 0; b0 < globalimage_controls.getLength(); b0++) {
					NodeList innerimage_controls = ((Element) globalimage_controls
							.item(b0)).getElementsByTagName(AppUtils.asIs(
							"imagefile", 1));

					for (int x1 = 0; x1 < innerimage_controls.getLength(); x1++) {
						Node xpagrecords = innerimage_controls.item(x1);

						NamedNodeMap pageattr = xpagrecords.getAttributes();

						String fileName = pageattr.getNamedItem(
								AppUtils.asIs("imagefilename", 2))
								.getNodeValue();

						// Images already in the study's cache are not decoded again, so surveys of
						// the same study and reloads after reset reuse them.
						if (!study.entriesByKey.containsKey(fileName)) {
							// DECODE THE EMBEDDED BASE64 IMAGE.
							String blob = (pageattr.getNamedItem(AppUtils.asIs("imageblob", 2))).getNodeValue();

							// Base64 flag 0 is the default alphabet; the blob is decoded once for
							// the bytes and once more for their length.
							Bitmap decodedByte = BitmapFactory.decodeByteArray(
									Base64.decode(blob, 0), 0, Base64.decode(
											blob, 0).length, subjetoptions);
							study.entriesByKey.put(fileName, decodedByte);
						}

					}

				}

			}
		} catch (Exception ex) {
			AppUtils.logMessage(
					3,
					"EXCEPTION.4: " + ex.toString(), context);
			ex.printStackTrace();
		}
		return "OK";
	}

	/**
	 * Recursively turns each element child of toInspect into a ControlData and files it in inMaps
	 * by fieldname. x and y become absolute by scaling and adding the parent's position, while
	 * width and height are only scaled: with mulx 1, a child x of 10 inside a container at x 100
	 * is stored as "110". Hidden values and radio-list membership flow down from parent to
	 * children through the arguments.
	 */
	private void loadControls(FilterMaps inMaps, Node toInspect, int parentx, int parenty, String parenthidden, int depthcount, String belongsToRadioList, int mulx, int muly, Context context) {
		try {
			NodeList controlsList = toInspect.getChildNodes();
			for (int s = 0; s < controlsList.getLength(); s++) {
				Node inspected = controlsList.item(s);
				// Text and comment nodes are skipped here, so they never consume an objectindex.
				if (inspected.getNodeType() != Node.ELEMENT_NODE)
					continue;

				String ruleobjname = inspected.getNodeName().toLowerCase();
				ruleobjname = AppUtils.passThrough(ruleobjname,1);

				ControlData innerMaps = new ControlData(context);
				// OBJECTCOUNTER IS NOT RESET BETWEEN PAGES, SO OBJECTINDEX STAYS UNIQUE ACROSS THE
				// WHOLE SURVEY UNTIL RESET() ZEROES IT. EVERY ELEMENT CHILD TAKES A NUMBER, EVEN ONE
				// THAT LATER THROWS.
				String objectId = String.valueOf(this.objectCounter);
				innerMaps.attributes.put("objectindex", objectId);
				this.objectCounter++;
				innerMaps.attributes.put("parentx", String.valueOf(parentx));
				innerMaps.attributes.put("parenty", String.valueOf(parenty));

				// The element name picks the type code; an unrecognized name is logged and its
				// control gets no "type" attribute.
				if (ruleobjname.equals("label")){
					innerMaps.attributes.put("type", String.valueOf(902));
				}else if (ruleobjname.equals("drawzone")){
					innerMaps.attributes.put("type", String.valueOf(908));
				}else if (ruleobjname.equals("graphic")) {
					innerMaps.attributes.put("type", String.valueOf(906));
				} else if (ruleobjname.equals("image"))
					innerMaps.attributes.put("type", String.valueOf(907));
				else if (ruleobjname.equals("radio")) {
					innerMaps.attributes.put("type", String.valueOf(904));
					// A radio nested in a radiolist records the radiolist's fieldname, passed down
					// as belongsToRadioList.
					if (belongsToRadioList.length() > 0)
						innerMaps.attributes.put("radiobutton",belongsToRadioList);
				} else if (ruleobjname.equals("radiolist")) {
					innerMaps.attributes.put("type",String.valueOf(905));
					
				} else if ((ruleobjname.equals("textbox"))
						|| (ruleobjname.equals("textview"))) {
					innerMaps.attributes.put("type", String.valueOf(901));
				} else if (ruleobjname.equals("picturezone")){
					innerMaps.attributes.put("type", String.valueOf(909));
				}else
					AppUtils.logMessage(
							3,
							"NEW XML NODE TYPE: " + ruleobjname, context); 

				
				String detailAlias = "";
				String text = "";
				String pickerName = "";
				NamedNodeMap attributes = inspected.getAttributes();
				int t0 = 0;
				// Controls without a fieldname all use the key "null" in secondMap and thirdMap,
				// so a later one replaces an earlier one.
				String pushto = "null";
				String uneditableVal = "";
				String yVal = "null";
				String radioListId = "";
				String fillcolor = "";
				String backcolor = "";
				String innerhidden = "";
				String forecolor = "";
				String bordercolor = "";
				// Stays "null" when the element has no x; a container without x makes
				// Integer.parseInt throw before recursing, and the catch ends the loop over the
				// remaining siblings at this level, while callers higher up continue.
				String xVal = "null";
				String displayidVal = "null";
				
								
				for (; t0 < attributes.getLength(); t0++) {
					String attrName = attributes.item(t0).getNodeName().toLowerCase();
					String attrVal = attributes.item(t0).getNodeValue();

					String saveAs = AppUtils.passThrough(attrName, 2);
					if (saveAs.toLowerCase().equals("id")) {
						AppUtils.logMessage(
								3,
								"f.unspecific 'id' tag hit", context);
					}
					
					if (saveAs.equals("fieldname")) {
						pushto = attrVal;
					} else if (saveAs.equals("x")) {
						// The computed absolute x replaces the raw value both in attributes and in
						// innerMaps.x.
						xVal = String.valueOf((Integer.parseInt(attrVal) * mulx)
								+ parentx);
						attrVal = xVal;
						innerMaps.x = xVal;
					} else if (saveAs.equals("y")) {
						attrVal = String.valueOf((Integer.parseInt(attrVal) * muly)
								+ parenty);
						yVal = attrVal;
						innerMaps.y = attrVal;
					} 
					else if (saveAs.equals("width"))
						attrVal = String.valueOf((Integer.parseInt(attrVal) * mulx));
					else if (saveAs.equals("height"))
						attrVal = String.valueOf((Integer.parseInt(attrVal) * muly));
					else if (saveAs.equals("displayid")) {
						displayidVal = attrVal;
					}
					else if (saveAs.equals("radiolistid")) {
						radioListId = attrVal;
					}
					else if (saveAs.equals("hidden")) {
						innerhidden = attrVal;
					} else if (saveAs.equals("fillcolor")) {
						fillcolor = attrVal;
					} else if (saveAs.equals("forecolor")) {
						forecolor = attrVal;
					} else if (saveAs.equals("backcolor")) {
						backcolor = attrVal;
					} else if (saveAs.equals("bordercolor")) {
						bordercolor = attrVal;
					} else if (saveAs.equals("uneditable")) {
						uneditableVal = attrVal;
					} else if (saveAs.equals("detailalias")) {
						detailAlias = attrVal;
					} else if (saveAs.equals("text")) {
						text = attrVal;
					} else if (saveAs.equals("pickername")) {
						pickerName = attrVal;
					}
					
					// Every attribute is stored, with x, y, width and height in their converted
					// form.
					innerMaps.attributes.put(saveAs, attrVal);
				}
				
				// OVERRIDE DEFAULT HIDDENNESS.
				String childHidden;
				// hidden="1" forces this control and all its descendants hidden; any other value
				// lets the control take its parent's inherited value, empty at the top level.
				if (innerhidden.equals("1")){
					innerMaps.attributes.put("hidden", "1");
					childHidden = "1";
				}else {
					innerMaps.attributes.put("hidden", parenthidden);
					childHidden = parenthidden;
				}
				
				// SINK THE SPECIALS.
				innerMaps.defaultHidden = parenthidden;
				innerMaps.hiddenText = innerhidden;
				innerMaps.fillColor = fillcolor;
				innerMaps.foreColor = forecolor;
				innerMaps.backColor = backcolor;
				innerMaps.borderColor = bordercolor;
				// lastValue is seeded from the uneditable attribute.
				innerMaps.lastValue = uneditableVal;
				innerMaps.detailAlias = detailAlias;
				innerMaps.text = text;
				innerMaps.pickerName = pickerName;
								
				// SAVE INTO APPROPRIATE MAP.
				if (detailAlias.length() > 0)
					inMaps.fourthMap.put(detailAlias, pushto);
				if (radioListId.length() > 0)
					inMaps.fifthMap.put(radioListId, pushto);
				
				// UPDATE SELF FROM RADIO-DISPLAY.
				if (AppUtils.isNumeric(displayidVal)) {
					ResultMapHolder rawDisplay = (ResultMapHolder) this.radioDisplays.get(displayidVal);
					Set inputSet = rawDisplay.entries.entrySet();
					for (Iterator it = inputSet.iterator();it.hasNext();) {
						Map.Entry me = (Map.Entry) it.next();

						String keyXX = me.getKey().toString();
						String valueXX = me.getValue().toString();

						if (innerMaps.attributes.containsKey(keyXX)) // OWN ATTRIBUTES WIN.
							continue;

						// A preset only fills attributes the control lacks, and a preset color
						// also updates the matching color field so it stays in step with
						// attributes.
						innerMaps.attributes.put(keyXX, valueXX);
						if (keyXX.equals("forecolor"))
							innerMaps.foreColor = valueXX;
						else if (keyXX.equals("fillcolor"))
							innerMaps.fillColor = valueXX;
						else if (keyXX.equals("backcolor"))
							innerMaps.backColor = valueXX;
						else if (keyXX.equals("bordercolor"))
							innerMaps.borderColor = valueXX;
					}
				}

				// Every control is registered at its depth in secondMap and thirdMap; containers
				// then recurse with their absolute x and y as the children's origin and depth plus
				// one, and a radiolist also passes its own fieldname.
				if (inspected.hasChildNodes()) { // ADD AS PRIVATE FIELD AND RECURSIVE INNERS.
					innerMaps.level = depthcount;
					inMaps.secondMap.put(pushto, innerMaps);
					inMaps.thirdMap.put(pushto, depthcount);

					if (ruleobjname.equals("radiolist")) {
						loadControls(inMaps, inspected, Integer.parseInt(xVal),Integer.parseInt(yVal), childHidden, depthcount + 1, pushto, mulx, muly, context);
					} else {
						loadControls(inMaps, inspected, Integer.parseInt(xVal),Integer.parseInt(yVal), childHidden, depthcount + 1, "", mulx,muly, context);
					}

				} else {
					innerMaps.level = depthcount;
					inMaps.secondMap.put(pushto, innerMaps);
					inMaps.thirdMap.put(pushto, depthcount);
				}
			}
		} catch (Exception ex) {
			AppUtils.logMessage(3,"EXCEPTION.6: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Walks every control of every page and adds triggerid to its triggerNames when the trigger is
	 * relevant everywhere and the control's type is not 907, or when the control's fieldname key
	 * appears in matches.
	 */
	private void markTriggerRelevance(String triggerid, boolean isRelevant, Vector matches) {
		try {
			for (Iterator it = pages.entrySet().iterator(); it.hasNext();) {
				Map.Entry me = (Map.Entry) it.next();

				FilterMaps innerFilterMaps = (FilterMaps) me.getValue();
				
				for (Iterator it2 = innerFilterMaps.secondMap.entrySet().iterator(); it2.hasNext();) {
					Map.Entry me2 = (Map.Entry) it2.next();
					String keyX2 = me2.getKey().toString();
					ControlData innerX = (ControlData) me2.getValue();
					String typeX = (String) innerX.attributes.get("type");

					// ALWAYS-RELEVANT TRIGGERS REACH EVERY NON-IMAGE CONTROL, OTHERS ONLY THEIR OBJECTS.
					if ((isRelevant && !typeX.equals(String.valueOf(907)))
							|| matches.contains(keyX2)) {
						innerX.triggerNames.add(triggerid);
					}
				}

			}
		} catch (Exception ex) {
			AppUtils.logMessage(3,
					"EXCEPTION.8: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Parses the trigger elements of the first element in fld_triggers; when the section is absent
	 * item(0) is null and the resulting exception is logged as EXCEPTION.5, adding nothing for
	 * that type.
	 */
	private void loadTriggers(NodeList fld_triggers, String triggertype,
			Context context, String surveyId) {
		try {

			NodeList fieldtriggers = ((Element) fld_triggers.item(0))
					.getElementsByTagName(AppUtils.asIs("trigger", 1));

			for (int w = 0; w < fieldtriggers.getLength(); w++) {

				Node le = fieldtriggers.item(w);
				NamedNodeMap triggerattributes = le.getAttributes();

				String triggerid = (triggerattributes
						.getNamedItem(AppUtils.asIs("triggerid", 2)))
						.getNodeValue();
				// Used when the trigger has no triggername, e.g. triggerid 12 gives "[unnamed
				// (12)]".
				String triggername = "[unnamed (" + triggerid + ")]";

				if (triggerattributes.getNamedItem(AppUtils.asIs(
						"triggername", 2)) != null)
					triggername = (triggerattributes
							.getNamedItem(AppUtils.asIs("triggername", 2)))
							.getNodeValue();

				// visitsById carries the trigger's id, name and type, surveysById its prereq
				// conditions and formsById its result conditions.
				SurveyRegistry surveyRegistry = new SurveyRegistry(); // <prereqs> and <results>.

				surveyRegistry.visitsById.put("triggerid", triggerid);
				surveyRegistry.visitsById.put("triggername", triggername);
				surveyRegistry.visitsById.put("triggertype", triggertype);

				NodeList trippleFields = ((Element) le)
						.getElementsByTagName(AppUtils.asIs("prereqs", 1));

				for (int k = 0; k < trippleFields.getLength(); k++) {
					NodeList trippleInners = ((Element) trippleFields.item(k))
							.getElementsByTagName(AppUtils.asIs(
									"triggercondition", 1));

					for (int f = 0; f < trippleInners.getLength(); f++) {
						Node xpagrecords = trippleInners.item(f);

						NamedNodeMap pageattr = xpagrecords.getAttributes();

						ResultMapHolder innerMaps = new ResultMapHolder();

						for (int q = 0; q < pageattr.getLength(); q++) {
							String attrName = pageattr.item(q).getNodeName()
									.toLowerCase();
							String attrVal = pageattr.item(q).getNodeValue();

							String saveAs = AppUtils.passThrough(
									attrName, 2);

							if (saveAs.toLowerCase().equals("id")) {
								AppUtils
										.logMessage(
												3,
												"d.unspecific 'id' tag hit",
												context);
							}

							innerMaps.entries.put(saveAs, attrVal);
						}

						// Each condition carries its trigger id alongside its own attributes.
						innerMaps.entries.put("triggerid", triggerid);

						// Conditions are keyed by position within one prereqs element, so a second
						// prereqs element overwrites the same positions.
						surveyRegistry.surveysById.put(f, innerMaps);
					}
				}

				// Both values are derived from the prereq conditions alone, which is why the
				// prereqs are read before the results.
				surveyRegistry.nextId = AppUtils.firstGroupId(context,
						surveyRegistry.surveysById);
				surveyRegistry.maxRecords = AppUtils.getLastGroupId(context,
						surveyRegistry.surveysById);

				NodeList resultTagsList = ((Element) le)
						.getElementsByTagName(AppUtils.asIs("results", 1));

				for (int k = 0; k < resultTagsList.getLength(); k++) {
					NodeList subresults = ((Element) resultTagsList.item(k))
							.getElementsByTagName(AppUtils.asIs(
									"triggercondition", 1));

					for (int f = 0; f < subresults.getLength(); f++) {
						Node xpagrecords = subresults.item(f);

						NamedNodeMap pageattr = xpagrecords.getAttributes();

						ResultMapHolder innerMaps = new ResultMapHolder();

						for (int q = 0; q < pageattr.getLength(); q++) {
							String attrName = pageattr.item(q).getNodeName()
									.toLowerCase();
							String attrVal = pageattr.item(q).getNodeValue();

							String saveAs = AppUtils.passThrough(
									attrName, 2);

							if (saveAs.toLowerCase().equals("id")) {
								AppUtils
										.logMessage(
												3,
												"e.unspecific 'id' tag hit",
												context);
							}

							innerMaps.entries.put(saveAs, attrVal);
						}

						innerMaps.entries.put("triggerid", triggerid);

						// Result conditions are keyed by position in the same way as prereqs.
						surveyRegistry.formsById.put(f, innerMaps);
					}
				}

				// A trigger with no result conditions is dropped, and a repeated triggerid keeps
				// the first registry and only logs.
				if (surveyRegistry.formsById.size() > 0) {
					if (triggers.containsKey(triggerid)) {
						if (warningsLeft > 0) {
							AppUtils.logMessage(
									3,
									"EXCEPTION.classsurvey.loadtriggers.duplicate triggerid: "
											+ triggerid + " (" + surveyId + ")",
									context);
							warningsLeft--;
						}
					} else
						triggers.put(triggerid, surveyRegistry);
				}

			}
		} catch (Exception ex) {
			AppUtils.logMessage(3,
					"EXCEPTION.5: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * For each stored FIELD trigger, decides whether it applies to every non-image control or only
	 * to named objects, counts the former in relevantTriggerCount and marks controls through
	 * markTriggerRelevance. Other trigger types are left untouched.
	 */
	public void calculateRelevantTriggers() {
		AppUtils.logMessage(3,
				"STARTING: CalculateRelevantTriggers", context);
		try {
			if (!relevanceComputed) {
				for (Iterator<?> it = triggers.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry<?, ?> me = (Map.Entry<?, ?>) it.next();

					String keyX = me.getKey().toString();
					SurveyRegistry survey = (SurveyRegistry) me.getValue();
					String triggertype = (String) survey.visitsById
							.get("triggertype");

					if (triggertype.equals("FIELD")) {
						boolean isRelevant = false;
						String triggerId = (String) survey.visitsById
								.get("triggerid");

						Vector triggerRelevantObjects = new Vector(); // ALSO NOT RELEVANT WITH IMAGES
						// A trigger with no prereq conditions is relevant everywhere.
						if (survey.surveysById.size() == 0)
							isRelevant = true; // ZERO RELEVANCE CONDITIONS = ALWAYS VISIBLE
						else {
							boolean shouldBreak = false;
							String got0 = null;
							// Conditions are read in the map's iteration order and only while they
							// share the first condition's groupid, with a missing groupid counting
							// as "0".
							for (Iterator it2 = survey.surveysById.entrySet()
									.iterator(); it2.hasNext()
									&& (!shouldBreak);) {
								Map.Entry me2 = (Map.Entry) it2.next();
								ResultMapHolder innerX = (ResultMapHolder) me2
										.getValue();
								// ONLY THE FIRST CONDITION GROUP IS INSPECTED.
								String groupId = (String) innerX.entries
										.get("groupid");
								if (groupId == null)
									groupId = "0";

								if (got0 == null)
									got0 = groupId;

								if (!groupId.equals(got0)) {
									shouldBreak = true;
									continue;
								}

								String objecttype = (String) innerX.entries.get("objecttype");
								if (objecttype == null)
									objecttype = "";

								if (!objecttype.equals("4")) { // ANY OTHER OBJECT TYPE MAKES THE TRIGGER ALWAYS RELEVANT
									shouldBreak = true;
									isRelevant = true;
									continue;
								}

								// With conditions {groupid 1, objecttype 4, objectname A},
								// {groupid 1, objecttype 4, objectname B}, {groupid 2}, the loop
								// collects A and B, stops at the third, and the trigger is marked
								// only on controls keyed A and B.
								triggerRelevantObjects.add((String) innerX.entries.get("objectname"));
							}
						}

						if (isRelevant)
							relevantTriggerCount++;

						markTriggerRelevance(keyX, isRelevant, triggerRelevantObjects);
					}
				}
				// Set only after every trigger was handled; an exception before this leaves it
				// false.
				relevanceComputed = true;
			} else {
				AppUtils.logMessage(3,
						"CalculateRelevantTriggers.already done", context);
			}
		} catch (Exception ex) {
			AppUtils.logMessage(3,
					"EXCEPTION.7: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Reads and parses the survey file once, creating the survey folder first; a missing file is
	 * logged and loaded stays false, so a later call tries again.
	 */
	public void loadSurveyIfNeeded(String surveyId2) {
		try {
			if (!this.loaded) {

				AppUtils.createDirIfNotExists(context, surveyPath);

				String studyFolder = surveyPath + "/STUDY_"+ study.studyId;

				String surveyFile = studyFolder + "/" + surveyId + ".xab";

				if (new File(surveyFile).exists()) {
					String fileContents = AppUtils.readTextFile(context, surveyFile, true);

					parseSurveyXml(fileContents, surveyId, context, false);

					// Set even when parseSurveyXml logged an exception, because that method
					// swallows its own errors.
					this.loaded = true;

				} else {
					AppUtils
							.logMessage(
									3,
									"EXCEPTION TO LOAD SURVEY XML, XML NOT FOUND: "+ surveyFile,
									context);
				}

			}
		} catch (Exception ex) {
			AppUtils.logMessage(
					3,
					"EXCEPTION.readxmlifneeded: " + ex.toString(), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns 1 after clearing a loaded survey and 0 when nothing was loaded. Decoded images in
	 * the study's cache are kept, so the next load skips decoding them.
	 */
	public int reset(){
		int toReturn = 0;
		
		try {
			if (this.loaded) {
				AppUtils.logMessage(3,"clearing surveyid " + surveyId, context);

				this.surveyAttributes.clear();
				this.pages.clear();
				this.pickers.clear();
				this.triggers.clear();
				this.groupMap.clear();
				this.fieldMap.clear();
				this.radioDisplays.clear();
				
				// Zeroing the counter makes objectindex numbering start again from 0 on the next
				// load.
				this.objectCounter = 0;
				this.loaded = false;
				this.relevantTriggerCount = 0;
				this.relevanceComputed = false;
				this.headerBitmap = null;
				this.footerBitmap = null;
				this.thumbBitmap = null;
				
				toReturn = 1;
			}
		} catch (Exception e) {
			AppUtils.logMessage(3,"EXCEPTION.9: "+e.toString(), context);
			e.printStackTrace();
		}
		
		return toReturn;
	}
	
}
