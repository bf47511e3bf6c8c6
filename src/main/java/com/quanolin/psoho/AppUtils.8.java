package com.quanolin.psoho;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Base64;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Random;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

/**
 * The static state fields are shared by the whole process, so every caller sees and changes the
 * same values.
 */
public class AppUtils {

	public static float defaultScale = 1.0F;
	public static float largeScale = 2.25F;
	public static int backgroundColor = Color.rgb(240, 240, 255);
	public static int primaryState = 0;
	public static int secondaryState = 0;
	public static boolean busy = false;
	public static boolean paused = false;
	public static boolean dirty = false;
	public static boolean ready = false;
	public static boolean locked = false;
	public static boolean visible = false;
	public static boolean pending = false;
	public static final int colorOrange = Color.rgb(255, 90, 0);
	public static final int colorLightBlue = Color.rgb(175, 175, 255);
	public static final int colorGray = Color.rgb(132, 131, 129);
	public static final int colorLightGreen = Color.rgb(195, 253, 184);
	public static final int colorDarkRed = Color.rgb(102, 0, 0);

	
	
	
	/**
	 * Only the first visit whose subjectvisitid equals ss.sessionId is searched. Returns true on
	 * the first survey matching the target by any of its three ids, false when that visit has no
	 * such survey, when no visit matches, or when an exception is caught.
	 */
	public static boolean changeSvsProperty(Context appl, SyncSettings ss, 
			String prop, String newTime, String targetSvsId) {
		boolean result = false;
		String match = "";
		logMessage(3, "STARTING: XChangeSVSProperty, prop: " + prop + ", newtime: " + newTime, appl);
		try {
			// a blank target means the current survey
			if (targetSvsId.length() == 0) {
				targetSvsId = ss.lastError;
			}
		    Iterator<?> it = ss.connectionInfo.visitMap.entrySet().iterator();
		    while (it.hasNext()) {
		    	ParamMap pmap = (ParamMap) ((Entry<?, ?>) it.next()).getValue();
		    	match = (String) pmap.attributes.get("subjectvisitid");
				if (match.equals(ss.sessionId)) {
		    		// loop through the surveys of this visit
					for (Object svsEntry : pmap.entries.entrySet()) {
						QueryParams qp = (QueryParams) ((Entry<?, ?>) svsEntry).getValue();
						String subjectVisitSurveyId = (String) qp.attributes.get("subjectvisitsurveyid");
						String visitSurveyId = (String) qp.attributes.get("visitsurveyid");
						// A survey without surveyid throws here and the method returns false from
						// the catch.
						String surveyId = ((String) qp.attributes.get("surveyid")).toString();
						//
						if (subjectVisitSurveyId.equals(targetSvsId) ||
						    visitSurveyId.equals(targetSvsId) ||
						    surveyId.equals(targetSvsId)) {
							qp.attributes.put(prop, newTime);
							// startdate may be unset, so set it now
							if (prop.equals("enddate")) {
								String test = "";
								if (qp.attributes.containsKey("startdate")) {
									test = (String) qp.attributes.get("startdate");
									if (test == null) {
										test = "";
									}
								}
								if (test.length() == 0) {
									qp.attributes.put("startdate", newTime);
								}
							}
							return true;
						}
					}
					logMessage(3, "EXCEPTION.XChangeSVSProperty SVS No Hit", appl);
					return false;
		    	}
		    }
	        logMessage(3, "EXCEPTION.XChangeSVSProperty SV No Hit", appl);
		} catch (Exception e) {
	        logMessage(3, "EXCEPTION: " + e.toString(), appl);
			e.printStackTrace();
		}
		return result;
	}
	

	
	
	/** GetRandom10Alpha
	 * 
	 * @return six random characters from 0-9 and A-Z, or "Ran10Fail" on error
	 */
	public static String randomAlphaCode(Context appl) {
		String randomStr = "";
		try {
			Random rnd = new Random();
			String validIds = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		    StringBuilder sb = new StringBuilder( 6 );
		    for( int i = 0; i < 6; i++ ) {
		    	sb.append(validIds.charAt( rnd.nextInt(validIds.length()) ) );
		    }
			randomStr = sb.toString();
			
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XGetRandom10Alpha: " + e.toString(), appl);
		}
		// Only an exception leaves the string empty, so "Ran10Fail" marks that case.
		if (randomStr.length() == 0) {
			randomStr = "Ran10Fail";
		}
		return randomStr;
	}

	
	
	
	public static String getMenuCodeList(Context appl, SyncSettings ss) {
		String menuCodeList = "";
		logMessage(3, "STARTING: XGetMenuCodeList", appl);
		try {
			boolean success = false;
			// Get a set of the entries
			Iterator<?> setIt = ss.syncTask.roleMap.entrySet().iterator();
			// look for the current role by code or name
			while(setIt.hasNext() && !success){
				RoleGroup rg = (RoleGroup) ((Entry<?, ?>) setIt.next()).getValue();
				String rolecode = (String) rg.attributes.get("rolecode");
				if (rolecode == null) {
					rolecode = "null";
				}
				String rolename = (String) rg.attributes.get("rolename");
				if (rolename == null) {
					rolename = "null";
				}
				if (rolecode.toLowerCase().equals(ss.subtitle.toLowerCase()) || 
					rolename.toLowerCase().equals(ss.subtitle.toLowerCase())) {
					// collect the menu codes of this role
					for (Object rowEntry : rg.members.entrySet()) {
						ResultMapHolder rmh = (ResultMapHolder) ((Entry<?, ?>) rowEntry).getValue();
						String menuCode = (String) rmh.entries.get("menucode");
						if (menuCodeList.length() > 0) {
							menuCodeList += ",";
						}
						menuCodeList += menuCode;
					}
					success = true;
				}
			}
			// Any exception discards a partly built list and returns "".
			logMessage(3, "result: " + menuCodeList, appl);
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XGetMenuCodeList: " + e.toString(), appl);
			e.printStackTrace();
			menuCodeList = "";
		}
		return menuCodeList;
	}

    
    
    
    /**
     * Returns "" when connectionInfo or demoMap is null or no entry matches, the stored demovalue
     * (possibly null) on a match, and null when an exception is caught.
     */
    public static String getDemoValue(Context appl, SyncSettings ss, String demofield) {
        String result = "";
    	try {
           	if (ss.connectionInfo == null) {
           		return "";
           	}
            if (ss.connectionInfo.demoMap == null) {
            	return "";
            }
    	    Iterator<?> it1 = ss.connectionInfo.demoMap.entrySet().iterator();
    	    while (it1.hasNext()) {
    	    	ResultMapHolder rm = (ResultMapHolder) ((Entry<?, ?>) it1.next()).getValue();
    	    	if (((String) rm.entries.get("demofield")).equals(demofield)) {
    	    		return (String) rm.entries.get("demovalue");
    	    	}
    	    }
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION103: " + e.toString(), appl);
			e.printStackTrace();
			result = null;
        }
    	return result;
    }

    
    /**
     * uTF8 is the charset name for the string bytes; Base64.DEFAULT inserts line breaks in the
     * output, and null is returned on any exception.
     */
    public static String encryptToBase64(Context appl, String dataString, String uTF8) {
        String value = null;
        try {
            byte[] compress = dataString.getBytes(uTF8);
            compress = org.a.a.a.a.a.a(compress);
            value = Base64.encodeToString(compress, Base64.DEFAULT);
        } catch (Exception e1) {
            logMessage(3, "EXCEPTION: " + e1.toString(), appl);
    		e1.printStackTrace();
        }
        return value;
    }

    
    /**
     * For non-notes, for example a"b<c becomes a&#34;b[lt]c. A null value throws into the catch
     * and null is returned.
     */
    public static String makeSafeText(Context appl, String value, boolean isNote) {
        String fixString = value;
    	try {
	    	if (isNote == true) {
	    		// do not do anything, allow 
	    	} else {
		    	if (fixString.contains("\"")) {
		    		fixString = fixString.replace("\"", "&#34;");	
		    	}
		    	if (fixString.contains("'")) {
		    		fixString = fixString.replace("'", "&#39;");	
		    	}
		    	// Quotes become numeric entities, while angle brackets become bracket tokens
		    	// rather than entities.
		    	if (fixString.contains("<")) {
		    		fixString = fixString.replace("<", "[lt]");	
		    	}
		    	if (fixString.contains(">")) {
		    		fixString = fixString.replace(">", "[gt]");	
		    	}
		    	if (fixString.contains("&")) {
		    	}
	    	}
            // Runs for notes as well, so every value ends up on one trimmed line. The separator is
            // used as a regex; "\n" and "\r\n" match literally.
            fixString = fixString.replaceAll(System.getProperty("line.separator"), " ");
            fixString = fixString.trim();
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION.XSafeText: " + e.toString(), appl);
			e.printStackTrace();
    	}
        return fixString;
    }

    

    
    
	/**
	 * For example "7" gives "007" and "42" gives "042"; empty or longer strings are returned
	 * unchanged, and null throws.
	 */
	public static String padToThreeDigits(String valueString) {
		String result = valueString;
		if (valueString.length() == 3) {
			result = valueString;	
		} else if (valueString.length() == 2) {
			result = "0" + valueString;
		} else if (valueString.length() == 1) {
			result = "00" + valueString;
		}
		return result;
	}

	

	/** SendSmsAck
	 * 
	 * @param smsString
	 * @param ctx
  	 * send message back to server for acknowledgement
	 */
	public static String sendSmsAck(String smsString, Context ctx) {
        logMessage(3, "STARTING: bgXSafeSMSSendAck", null);
        try {
	        if (AppUtils.isOnline(ctx, "bgXSafeSMSSendAck")) {
	            if (smsString.length() > 0) {
		            String msg = "    <str>device: AndroidSMSReceiver(appl482), msg: " + smsString + "</str>\n";
		            msg = "    <key>smsack</key>\n" + msg;
		            msg = AppUtils.launchBlobToServer(msg, ctx, "bgXSafeSMSSendAck", "", false);
		            return msg;
	            }
	        } else {
				logMessage(3, "skipping bgXSafeSMSSendAck because not online", ctx);
	        }
	    } catch (Exception e) {
	        logMessage(3, "Exception.bgXSafeSMSSendAck: " + e.toString(), null);
			e.printStackTrace();
	    }
		return "";
	}

	
	
	
	/**
	 * Sets the detail alias on the first page of the current visit survey whose secondMap holds
	 * objectId; a missing object is only logged.
	 */
	public static void setDetailAlias(Context appl, SyncSettings ss, 
			String objectId, String detailAlias) {
		logMessage(3, "Starting: XSurveyElementDetailAlias, obj: " + objectId + ", newdetailalias: " + detailAlias, appl);
		try {
			Iterator<?> it = ss.syncTask.studyVisitMap.entrySet().iterator();
            boolean foundSv = false;
            RecordData rd;
			while (it.hasNext() && !foundSv) {
				rd = (RecordData) ((Entry<?, ?>) it.next()).getValue();
				// Search stops at the first study visit matching ss.notes even when none of its
				// surveys match ss.status.
				if (((String) rd.settings.get("studyvisitid")).equals(ss.notes)) {
		            boolean foundSvs = false;
		            Iterator<?> opSet = rd.options.entrySet().iterator();
		            VisitSurvey vs;
		            while (opSet.hasNext() && !foundSvs) {
		            	vs = (VisitSurvey) ((Entry<?, ?>) opSet.next()).getValue();
		            	if (((String) vs.attributes.get("visitsurveyid")).equals(ss.status)) { 
							boolean foundSubPage = false;
				            Iterator<?> pageSet = vs.survey.pages.entrySet().iterator();
				            FilterMaps fm;
				            while (pageSet.hasNext() && !foundSubPage) {
				            	fm = (FilterMaps) ((Entry<?, ?>) pageSet.next()).getValue();
				                if (fm.secondMap.containsKey(objectId)) {
				                	ControlData cd = (ControlData) fm.secondMap.get(objectId);
				                	cd.attributes.put("detailalias", detailAlias);
				                	// fourthMap keeps the reverse lookup from alias to object id,
				                	// so both maps change together.
				                	fm.fourthMap.put(detailAlias, objectId);
				                	foundSubPage = true;
				                }
				            }
							if (!foundSubPage) {
				                logMessage(3, " trying to operated on nonexistent object: " + objectId, appl);
							}
							foundSvs = true;
		            	}
		            }
		            foundSv = true;
		        }
			}
		} catch (Exception e) {
            logMessage(3, "EXCEPTION116: " + e.toString(), appl);
			e.printStackTrace();
		}
	}

	
	

	/**
	 * saveServerKey, does not change memory object
	 * @param ctx
	 * @param serverKey
	 */
	public static void saveServerKey(Context ctx, String serverKey) {
		logMessage(3, "STARTING: globSetServerKey", ctx);
		try {
            SharedPreferences pref = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("serverkey", serverKey);
            editor.commit();
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.globSetServerKey: " + e.toString(), ctx);
			e.printStackTrace();
		}
	}

	
    
	/**
	 * Same role lookup as getMenuCodeList, but collects menuname values.
	 */
	public static String getMenuFriendlyList(Context appl, SyncSettings ss) {
		String menuFriendlyList = "";
		logMessage(3, "STARTING: XGetMenuFriendlyList", appl);
		try {
			boolean success = false;
			// Get a set of the entries
			Iterator<?> setIt = ss.syncTask.roleMap.entrySet().iterator();
			// look for the current role by code or name
			while(setIt.hasNext() && !success){
				RoleGroup rg = (RoleGroup) ((Entry<?, ?>) setIt.next()).getValue();
				String rolecode = (String) rg.attributes.get("rolecode");
				if (rolecode == null) {
					rolecode = "null";
				}
				String rolename = (String) rg.attributes.get("rolename");
				if (rolename == null) {
					rolename = "null";
				}
				if (rolecode.toLowerCase().equals(ss.subtitle.toLowerCase()) || 
					rolename.toLowerCase().equals(ss.subtitle.toLowerCase())) {
					// collect the menu names of this role
					for (Object rowEntry : rg.members.entrySet()) {
						ResultMapHolder rmh = (ResultMapHolder) ((Entry<?, ?>) rowEntry).getValue();
						String friendlyName = (String) rmh.entries.get("menuname");
						if (menuFriendlyList.length() > 0) {
							menuFriendlyList += ",";
						}
						menuFriendlyList += friendlyName;
					}
					success = true;
				}
			}
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XGetMenuFriendlyList: " + e.toString(), appl);
			e.printStackTrace();
			menuFriendlyList = "";
		}
		return menuFriendlyList;
	}

	
    
	
	public static String getDemoValueForVisit(Context appl, SyncSettings ss, String demofield) {
		String resultValue = "";
    	try {
    	    // connectionInfo and demoMap are not null-checked here; a null one lands in the catch
    	    // and yields an empty string.
    	    Iterator<?> setIt = ss.connectionInfo.demoMap.entrySet().iterator();
    	    while (setIt.hasNext()) {
    	    	ResultMapHolder rm = (ResultMapHolder) ((Entry<?, ?>) setIt.next()).getValue();
    	    	if (((String) rm.entries.get("demofield")).equals(demofield)) {
    	        	String value = (String) rm.entries.get("subjectvisitid");
    	    		if (value == null) {
    	    			value = "";
    	    		}
    	    		// An entry without subjectvisitid applies to every visit; otherwise it must
    	    		// belong to ss.sessionId. The first match in map iteration order wins.
    	    		boolean match = (((value.length() == 0) || (value.equals(ss.sessionId))));
    	    		if (match) {
    	    			value = (String) rm.entries.get("demovalue");
    	    			if (value == null) {
    	    				value = "";
    	    			}
    	    			resultValue = value;
    	    			break;
    	    		}
    	    	}
    	    }
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION107: " + e.toString(), appl);
			e.printStackTrace();
			resultValue = "";
        }
    	return resultValue;
    }

	
	
	
	/**
	 * "nullno" is returned only when an exception is caught.
	 */
	public static String sendQuickComms(Context appl, String message, String option) {
		logMessage(3, "STARTING: XServerServicesQuickComms, str: " + message, appl);
		String result;
		try {
			String msg = "    <str>device: " + getDeviceName(appl) + ", msg: " + message + "</str>\n";
			result = launchBlobToServer("    <key>quickcomms</key>\n" + msg, appl, "XServerServicesQuickComms", option, false);
			logMessage(3, "result: " + result, appl);
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.XServerServicesQuickComms: " + e.toString(), appl);
			e.printStackTrace();
			result = "nullno";
		}
		return result;
	}

    
    
	
	/**
	 * For example "123" gives "00123"; empty or longer strings are returned unchanged.
	 */
	public static String padToFiveDigits(String valueString) {
		String result = valueString;
		if (valueString.length() == 5) {
			result = valueString;	
		} else if (valueString.length() == 4) {
			result = "0" + valueString;
		} else if (valueString.length() == 3) {
			result = "00" + valueString;
		} else if (valueString.length() == 2) {
			result = "000" + valueString;
		} else if (valueString.length() == 1) {
			result = "0000" + valueString;
		}
		return result;
	}

	
    
	
	/** ChangeVisitAliasNameTargeted
	 * 
	 * @param appl
	 * @param ss
	 * @param aliasName new alias name of the visit
	 * @param target study visit id of the visit to rename
	 */
	public static void changeVisitAliasTargeted(Context appl, SyncSettings ss, 
			String aliasName, String target) {
		logMessage(3, "STARTING: XChangeVisitAliasNameTargeted, newname: " + aliasName + ", target: " + target, appl);
		try {
			String myLastUpdate = currentDateString(ss, 0, true, true);
            // Single quotes in the alias become underscores, while quotes in the ids are doubled
            // as SQL escapes; localnew='1' marks the row as changed locally.
            executeSqlWithRetry("update tblsubjectvisit set localnew='1',lastupdate='" + 
            		myLastUpdate + "', aliasname='" + aliasName.replace("'", "_") + "' where subjectid='"
            		+ String.valueOf(ss.visitId).replace("'", "''") + "' and studyvisitid='"
            		+ String.valueOf(target).replace("'", "''") + "'", appl, false);
		} catch (Exception e) {
            logMessage(3, "EXCEPTION120: " + e.toString(), appl);
			e.printStackTrace();
		}
	}


	
	
	
	/**
	 * Writes only the "colors" preference; commit is synchronous.
	 */
	public static void saveColors(Context ctx, String colorStr) {
		logMessage(3, "STARTING: globSetColors", ctx);
		try {
            SharedPreferences pref = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("colors", colorStr);
            editor.commit();
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.globSetColors: " + e.toString(), ctx);
			e.printStackTrace();
		}
	}
	
    
	
	/**
	 * Any exception counts as no record.
	 */
	public static boolean hasAndroidRecord(Context appl) {
		boolean result = false;
		try {
			if (AppUtils.hasRecord(appl, "select * from tblandroid;")) {
				result = true;
			}    		
        } catch (Exception e) {
		}
		return result;
	}

	


	
	
	
	
	/**
	 * Returns the decoded server reply, or null when building, sending or decoding throws; both
	 * timeouts are 15 seconds.
	 */
	public static byte[] sendBlobToServer(String message, Context appl) {
        byte[] inputStream = null;
        try {
            byte[] output = GzipCompressor.compress(message.getBytes());
            String compressedData = Base64.encodeToString(output, Base64.URL_SAFE);
            String strUrl = AppUtils.getServerUrl(appl, "", false);
            URL url = new URL(strUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
    		OutputStream os = conn.getOutputStream();
    		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    		String serverKey = AppUtils.getServerKey(appl);
			// Body is form-encoded as keystr=<server key>&actionstr=<gzip then URL-safe Base64 of
			// message>; URLEncoder still has to escape the '=' padding and the line breaks that
			// Base64.URL_SAFE emits without NO_WRAP.
			String uri = URLEncoder.encode("keystr", "UTF-8") + "=" + URLEncoder.encode(serverKey, "UTF-8");
			uri += "&" + URLEncoder.encode("actionstr", "UTF-8") + "=" + URLEncoder.encode(compressedData, "UTF-8");
    		writer.write(uri);
            writer.flush();
    		writer.close();
            os.close();
    		//
            StringBuilder stringBuilder = new StringBuilder();
    		String line;
			// A non-200 reply leaves the builder empty, so an empty string is passed on for
			// decoding; readLine also drops the line breaks between reply lines.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
			}
			try {
				conn.disconnect();
			} catch (Exception e1) {}
			String sb = stringBuilder.toString();
	        inputStream = AppUtils.decodeUrlSafeBase64(appl, sb);
        } catch (Exception e) {
            logMessage(3, "EXCEPTION.LaunchBlobToServerReturnByte: " + e.toString(), appl);
            e.printStackTrace();
        }
        return inputStream;
    }
	

	
	
	/**
	 * "DBFAIL" is returned only when executeSqlWithRetry throws.
	 */
	public static String clearUserCredentials(Context appl) {
		String result = "OK";
		try {
			executeSqlWithRetry("update tblandroid set userstr='',passstr='',userid='';", appl, false);
		} catch (Exception e) {
			result = "DBFAIL";
		}
		return result;
	}

    
    private static String decodeUrlSafeText(Context appl, String urlSafeText, String charSetName) throws IOException {
    	// instead of java.net.URLDecoder workaround, manually change characters
    	charSetName = "UTF-8";
        Charset cs = Charset.forName(charSetName);
        String serverBlob = urlSafeText;
        // replace-start
        String newBlob = serverBlob.replace("-", "+");
        String newBlob2 = newBlob.replace("_", "/");
        // replace-end
        byte[] decoded = Base64.decode(newBlob2.getBytes(), Base64.DEFAULT);
        byte[] result = AppUtils.gunzip(appl, decoded, cs);
        return new String(result, "UTF8");
    }

    
    
    
	/**
	 * Changes only the in-memory visit map, stopping at the first visit whose subjectvisitid
	 * equals ss.sessionId; nothing is written to the database.
	 */
	public static void changeVisitAliasName(Context appl, SyncSettings ss, String aliasName) {
		logMessage(3, "STARTING: XChangeVisitAliasName, newname: " + aliasName,appl);
		try {
			boolean foundVisitId = false;
	        Iterator<?> it = ss.connectionInfo.visitMap.entrySet().iterator();
		    while (it.hasNext() && !foundVisitId) {
		    	Entry<?, ?> pairs = (Entry<?, ?>)it.next();
		    	String key = pairs.getKey().toString();
		    	ParamMap rd = (ParamMap) pairs.getValue();
		    	String id = (String) rd.attributes.get("subjectvisitid");
		    	if (id.equals(ss.sessionId)) {
		    		rd.attributes.put("aliasname", aliasName);
		    		foundVisitId = true;
		    	}
		    }
		} catch (Exception e) {
            logMessage(3, "EXCEPTION119: " + e.toString(), appl);
			e.printStackTrace();
		}
	}

    
    
	
	/** ChangeVisitStatus
	 * 
	 * @param appl
	 * @param ss
	 * @param newStatus
	 * @param whoami caller info, only logged
	 */
	public static void changeVisitStatus(Context appl, SyncSettings ss, String newStatus, String whoami) {
		logMessage(3, "STARTING: XChangeVisitStatus, whoami: " + whoami, appl);
		try {
			boolean foundVisitId = false;
	        Iterator<?> it = ss.connectionInfo.visitMap.entrySet().iterator();
		    while (it.hasNext() && !foundVisitId) {
		    	Entry<?, ?> pairs = (Entry<?, ?>)it.next();
		    	String key = pairs.getKey().toString();
		    	ParamMap rd = (ParamMap) pairs.getValue();
		    	String id = (String) rd.attributes.get("subjectvisitid");
		    	if (id.equals(ss.sessionId)) {
		    		rd.attributes.put("status", newStatus);
	                // The status is already written into rd before this put, so a key that is not
	                // an integer string throws here after the in-memory change but before the
	                // event file, extraF and auto-sync flag.
	                ss.connectionInfo.visitMap.put(Integer.parseInt(key), rd);
					ss.extraF = newStatus;
					String alias = getSubjectAliasName(appl, ss, ss.sessionId);
					// Write out event logfile
					EventLogWriter.writeEventFile(appl, 1110, ss, "", "Visit" + ", " + alias + ", status set to: " + statusCodeToLabel(newStatus), 
							"", "", "XChangeVisitStatus");
					// a completed visit requests an auto sync when the study visit asks for it
		    		if (newStatus.equals("1")) {
						String syncOnCompletion = getStudyVisitField(appl, ss, ss.notes, "synconcompletion");
						// Status "1" requests an auto sync only when the study visit's
						// synconcompletion is also "1".
						if (syncOnCompletion.equals("1")) {
		    				logMessage(3, "Setting AN_AUTO_SYNC_IS_REQUESTED.A", appl);
		    				ss.flagOne = true;
						}
		    		}
					foundVisitId = true;
		    	}
		    }
		} catch (Exception e) {
            logMessage(3, "EXCEPTION123: " + e.toString(), appl);
			e.printStackTrace();
		}
	}

	
	
	
	

	/**
	 * saveLangKey, does not change memory object
	 * @param ctx
	 * @param langKey
	 */
	public static void saveLangKey(Context ctx, String langKey) {
		logMessage(3, "STARTING: globSetLangKey", ctx);
		try {
            SharedPreferences pref = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("langkey", langKey);
            editor.commit();
		} catch (Exception e) {
			logMessage(3, "EXCEPTION.globSetLangKey: " + e.toString(), ctx);
			e.printStackTrace();
		}
	}

	

	public static boolean saveStepRecovery(Context appl, SyncSettings ss) {
		boolean result = true;
		try {
			logMessage(3, "TBW -> XSaveStepRecoveryAndAudit", appl);
	    } catch (Exception e) {
        	logMessage(3, "EXCEPTION135: " + e.toString(), appl);
			e.printStackTrace();
			result = false;
		} 
		return result;
	}
	

	
	
	

	/**
	 * IsValidDateString: the part before the first space must hold
	 * three numeric parts separated by '-'.
	 */
	public static boolean isValidDateString(String timeStr) {
		String compareUs = "";
		if (timeStr.contains(" ")) {
			int pos = timeStr.indexOf(" ");
			compareUs = timeStr.substring(0, pos).trim();
		} else {
			compareUs = timeStr;
		}
		// StringTokenizer skips empty tokens, so "2021--03-07" still yields three parts; any
		// tokens after the third are ignored, and no range check is made here.
		StringTokenizer st = new StringTokenizer(compareUs, "-");
		String yearStr = "";
		if (st.hasMoreTokens()) {
			yearStr = st.nextToken();
		}
		String monStr = "";
		if (st.hasMoreTokens()) {
			monStr = st.nextToken();
		}
		String dayStr = "";
		if (st.hasMoreTokens()) {
			dayStr = st.nextToken();
		}
		return isNumeric(yearStr)&&isNumeric(monStr)&&isNumeric(dayStr);
	}

    
	
	
	
	/**
	 * CheckDatabase: reads tblandroid to check the database.
	 * @param appl
	 * @return "OK" or "DBFAIL"
	 */
    public static String checkDatabase(Context appl) {
    	String resultMsg = "OK";
        DbAdapter dbdb = new DbAdapter(appl);
        Cursor dbCursor = null;
        try {
        	dbdb.openRead(appl);
			String selectSql = "SELECT * from tblandroid;";
            dbCursor = dbdb.query(selectSql);
            // Stepping through every row exercises the table read; any exception reports "DBFAIL".
            if (dbCursor.moveToFirst()) {
                while (dbCursor.moveToNext()) {
                    /* nothing */
                }
            }
            dbCursor.close();
            dbdb.close();
        } catch (Exception e) {
        	resultMsg = "DBFAIL";
			logMessage(3, resultMsg, appl);
        	//
			try {
				dbCursor.close();
			} catch (Exception ex) {
		    	// nothing
			}
			try {
		        dbdb.close();
			} catch (Exception ex) {
		    	// nothing
			}
        }
        //
        return resultMsg;
        //
    }
    
    
    
    
    
    
    /**
     * Returns "" when the study visit exists but lacks the field, and null when no study visit
     * matches or an exception is caught; callers must handle both.
     */
    public static String getStudyVisitField(Context appl, SyncSettings ss, 
    		String studyVisitId, String fieldName) {
    	try {
    		String value = null;
    	    Iterator<?> it = ss.syncTask.studyVisitMap.entrySet().iterator();
    	    while (it.hasNext()) {
    	        Entry<?, ?> pairs = (Entry<?, ?>)it.next();
    	        String key = pairs.getKey().toString();
    	        RecordData sv = (RecordData) pairs.getValue();
    	    	String studyVisitIdSv = (String) sv.settings.get("studyvisitid");
            	if (studyVisitIdSv.equals(studyVisitId)) {
                    value = (String)sv.settings.get(fieldName);
                    if (value == null) {
                    	value = "";
                    }
                	return value;
            	}
    	    }
    	} catch (Exception e) {
            logMessage(3, "EXCEPTION: " + e.toString(), appl);
			e.printStackTrace();
        }
        return null;
    }



    
    
    
    /**
     * Returns one self-closing tblsubjectdetail element per row with no separator, "" when no rows
     * match, and null when an exception is caught.
     */
    private static String buildSubjectDetailXml(Context appl, String subjectIdFk, String subjectVisitId) {
    	String result = null;
        try {
    		String dataStr = "";
            DbAdapter dbdb = new DbAdapter(appl);
    		dbdb.openRead(appl);
			// Ids are quote-doubled for SQL, but the values written into the XML attributes are
			// used as read.
			Cursor dbCursor = dbdb.query("SELECT subjectdetailid, demofield, demovalue, lastupdate from tblsubjectdetail where subjectid='"
					+ String.valueOf(subjectIdFk).replace("'", "''") + "' and (subjectvisitid='"
					+ String.valueOf(subjectVisitId).replace("'", "''") + "');");
            if (dbCursor.moveToFirst()) {
                do {
                	String subjectDetailId = dbCursor.getString(0);
                	String demofield = dbCursor.getString(1);
                	String demovalue = dbCursor.getString(2);
                	String lastupdate = dbCursor.getString(3);
                	dataStr += "<tblsubjectdetail subjectdetailid" + "=\"" + subjectDetailId + "\" ";
                	dataStr += "subjectid" + "=\"" + subjectIdFk + "\" ";
                	dataStr += "demofield" + "=\"" + demofield + "\" ";
                	dataStr += "demovalue" + "=\"" + demovalue + "\" ";
                	dataStr += "subjectvisitid" + "=\"" + subjectVisitId + "\" ";
                	dataStr += "lastupdate" + "=\"" + lastupdate + "\"";
                	dataStr += "/>";
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
            dbdb.close();
            result = dataStr;
        } catch (Exception e) {
        	logMessage(3, "EXCEPTION: " + e.toString(), appl);
			e.printStackTrace();
        }
        return result;
    }
}
