/*
 * Part of the server stand-in (stubs/): a stand-in for the app's own server, which cannot be had.
 * Not app code. Keeps the stand-in's data in files and answers each action the app sends from them.
 */
package com.quanolin.psoho.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stand-in's data. The seed (stubs/data: server.properties, users.xml, tree/) is copied once into
 * the state folder; everything after that reads and writes the state folder only:
 * <pre>
 * server.properties          registration codes, device settings, colors, app version, maintenance flag
 * userinfo.xml               users and their site access; password = the app's hash (made at run time)
 * tree/                      the study data the download zip carries (studyinfo, STUDY_n/…, subjects)
 * devices/&lt;androidid&gt;.properties  registered devices; wipe=1 makes the next filestatus answer OKSD
 * uploads/&lt;exportName&gt;/    received parts, the unzipped upload (in/) and status.txt
 * downloads/s_&lt;exportName&gt;.zip  the download built for that upload, served by fileget in chunks
 * surveymediainfo.xml, events/, mail/ (temporary passwords), sms/, log/ (alerts, web calls, locks, acks)
 * </pre>
 */
final class StubStore {

	static final int CHUNK = 262144;
	private static final Pattern PART = Pattern.compile("^([A-Za-z0-9._-]+)_sub(\\d{5})\\.part$");
	private static final Pattern FETCH = Pattern.compile("^s_([A-Za-z0-9._-]+)_sub(\\d{5})\\.part$");
	private static final Pattern SAFE = Pattern.compile("^[A-Za-z0-9._-]+$");

	private final Path state;
	private final Path schemaFile;
	private final Object appContext;
	private final SecureRandom random = new SecureRandom();

	StubStore(Path seed, Path state, Path schemaFile, Object appContext) throws Exception {
		this.state = state;
		this.schemaFile = schemaFile;
		this.appContext = appContext;
		if (!Files.exists(state.resolve("userinfo.xml"))) {
			seed(seed);
		}
	}

	Path stateDir() {
		return state;
	}

	// ------------------------------------------------------------------ seed

	private void seed(Path seed) throws Exception {
		Files.createDirectories(state);
		Files.copy(seed.resolve("server.properties"), state.resolve("server.properties"));
		Path tree = seed.resolve("tree");
		try (Stream<Path> s = Files.walk(tree)) {
			for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path dest = state.resolve("tree").resolve(tree.relativize(p).toString());
				Files.createDirectories(dest.getParent());
				if (p.toString().endsWith(".xml")) {
					// re-written compact: the app's survey loader reads whitespace between controls as controls
					Document d = StubXml.load(p);
					StubXml.save(d, dest);
				} else {
					Files.copy(p, dest);
				}
			}
		}
		Document users = StubXml.load(seed.resolve("users.xml"));
		for (Element u : StubXml.children(users.getDocumentElement(), "tbluser")) {
			if (u.hasAttribute("plainpassword")) {
				u.setAttribute("password", hashPassword(u.getAttribute("plainpassword")));
				u.removeAttribute("plainpassword");
			}
		}
		StubXml.save(users, state.resolve("userinfo.xml"));
	}

	/** The app's own password hash (AppUtils.applyTransformRounds(ctx, pw, "UTF-16LE", 1)), called at run time. */
	String hashPassword(String plain) throws Exception {
		ClassLoader[] loaders = { StubStore.class.getClassLoader(), Thread.currentThread().getContextClassLoader() };
		Exception last = null;
		for (ClassLoader cl : loaders) {
			try {
				Class<?> c = Class.forName("com.quanolin.psoho.AppUtils", true, cl);
				for (Method m : c.getMethods()) {
					if (m.getName().equals("applyTransformRounds") && m.getParameterCount() == 4) {
						Object r = m.invoke(null, appContext, plain, "UTF-16LE", 1);
						if (r == null) {
							throw new IllegalStateException("the app's hashing code returned null");
						}
						return (String) r;
					}
				}
			} catch (ClassNotFoundException e) {
				last = e;
			}
		}
		throw new IllegalStateException("the app's class com.quanolin.psoho.AppUtils (applyTransformRounds) is not on the class path", last);
	}

	Properties props() throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(state.resolve("server.properties"), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private List<String> registrationCodes() throws IOException {
		List<String> out = new ArrayList<>();
		for (String c : props().getProperty("registration.codes", "").split(",")) {
			if (c.trim().length() > 0) {
				out.add(c.trim());
			}
		}
		return out;
	}

	static String now() {
		return stamp(new Date());
	}

	static String stamp(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private void log(String name, String line) throws IOException {
		Path f = state.resolve("log").resolve(name);
		Files.createDirectories(f.getParent());
		Files.write(f, (now() + "\t" + line.replace("\n", "\\n") + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	// ------------------------------------------------------------------ small actions

	synchronized String serverStatus() throws IOException {
		return "1".equals(props().getProperty("maintenance", "0")) ? "Server maintenance, please try again later" : "OK";
	}

	/** The colour plist for a server key: colors.&lt;key&gt;.&lt;name&gt; over colors.&lt;name&gt;. */
	synchronized String colors(String serverKey) throws IOException {
		Properties p = props();
		Map<String, String> values = new TreeMap<>();
		for (String k : p.stringPropertyNames()) {
			String[] parts = k.split("\\.");
			if (parts.length == 2 && parts[0].equals("colors")) {
				values.putIfAbsent(parts[1], p.getProperty(k));
			}
		}
		for (String k : p.stringPropertyNames()) {
			String[] parts = k.split("\\.");
			if (parts.length == 3 && parts[0].equals("colors") && parts[1].equalsIgnoreCase(serverKey.trim())) {
				values.put(parts[2], p.getProperty(k));
			}
		}
		StringBuilder sb = new StringBuilder(StubXml.HEADER).append("<plist version=\"1.0\"><dict>");
		for (Map.Entry<String, String> e : values.entrySet()) {
			sb.append("<key>").append(StubXml.esc(e.getKey())).append("</key><string>").append(StubXml.esc(e.getValue())).append("</string>");
		}
		return sb.append("</dict></plist>").toString();
	}

	private Document users() throws Exception {
		return StubXml.load(state.resolve("userinfo.xml"));
	}

	private Element userBy(Document users, String attr, String value) {
		for (Element u : StubXml.children(users.getDocumentElement(), "tbluser")) {
			if (u.getAttribute(attr).equalsIgnoreCase(value.trim())) {
				return u;
			}
		}
		return null;
	}

	/** quickcomms: "tryuser:&lt;name&gt;" answers 1 when the user exists here (sync recommended), else 2. */
	synchronized String quickComms(String device, String msg) throws Exception {
		log("quickcomms.log", device + "\t" + msg);
		if (msg.startsWith("tryuser:")) {
			return userBy(users(), "username", msg.substring("tryuser:".length())) != null ? "1" : "2";
		}
		return "OK";
	}

	/** chgpw: a temporary password for the user with that e-mail address, "mailed" into mail/. */
	synchronized String resetPassword(String device, String email) throws Exception {
		Document users = users();
		Element u = userBy(users, "emailaddress", email);
		if (u == null || email.trim().length() == 0) {
			log("chgpw.log", device + "\tunknown " + email);
			return "No user with the e-mail address " + email.trim();
		}
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			code.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		u.setAttribute("password", hashPassword(code.toString()));
		u.setAttribute("passwordexpiration", "2000-01-01 00:00:00.000");
		StubXml.save(users, state.resolve("userinfo.xml"));
		Path mail = state.resolve("mail").resolve(u.getAttribute("username") + ".txt");
		Files.createDirectories(mail.getParent());
		Files.write(mail, ("To: " + u.getAttribute("emailaddress") + "\nTemporary password: " + code + "\n").getBytes(StandardCharsets.UTF_8));
		log("chgpw.log", device + "\t" + u.getAttribute("emailaddress"));
		return "OK|" + u.getAttribute("emailaddress");
	}

	/** chkpw "user|hash": OK|userid when the hash is this user's (temporary) password here. */
	synchronized String checkPassword(String device, String msg) throws Exception {
		int bar = msg.indexOf('|');
		Element u = bar < 0 ? null : userBy(users(), "username", msg.substring(0, bar));
		log("chkpw.log", device + "\t" + (bar < 0 ? msg : msg.substring(0, bar)));
		if (u == null || !u.getAttribute("password").trim().equals(msg.substring(bar + 1).trim())) {
			return "Invalid username or temporary password";
		}
		return "OK|" + u.getAttribute("userid");
	}

	/** updatepw "user|newhash": stores it with a new expiry; OK|userid|hash|expiration. */
	synchronized String updatePassword(String device, String msg) throws Exception {
		int bar = msg.indexOf('|');
		Document users = users();
		Element u = bar < 0 ? null : userBy(users, "username", msg.substring(0, bar));
		if (u == null || msg.substring(bar + 1).trim().length() == 0) {
			log("updatepw.log", device + "\trefused " + msg);
			return "Unknown user";
		}
		String hash = msg.substring(bar + 1);
		int days = Integer.parseInt(props().getProperty("password.validdays", "90").trim());
		String expiration = stamp(new Date(System.currentTimeMillis() + days * 86400000L));
		u.setAttribute("password", hash);
		u.setAttribute("passwordexpiration", expiration);
		StubXml.save(users, state.resolve("userinfo.xml"));
		log("updatepw.log", device + "\t" + u.getAttribute("username"));
		return "OK|" + u.getAttribute("userid") + "|" + hash + "|" + expiration;
	}

	synchronized String softLock(String device, String subjectVisitId) throws IOException {
		Path f = state.resolve("log").resolve("softlocks.properties");
		Properties p = new Properties();
		if (Files.exists(f)) {
			try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		p.setProperty(subjectVisitId.trim(), device + " " + now());
		Files.createDirectories(f.getParent());
		try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
			p.store(w, "visits locked by a device (softlock)");
		}
		return "OK";
	}

	synchronized String alert(String action, String text) throws IOException {
		log(action + ".log", text);
		return "OK";
	}

	/** webcall: the message queued for that form in webcall/&lt;svsid&gt;.txt, else [empty]. */
	synchronized String webCall(String text) throws IOException {
		log("webcall.log", text);
		Matcher m = Pattern.compile("svsid: ([^,]*)").matcher(text);
		if (m.find() && SAFE.matcher(m.group(1).trim()).matches()) {
			Path f = state.resolve("webcall").resolve(m.group(1).trim() + ".txt");
			if (Files.exists(f)) {
				return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
			}
		}
		return "[empty]";
	}

	/** smspayload: the first queued line in sms/&lt;phone&gt;.txt, else "". */
	synchronized String smsPayload(String phone) throws IOException {
		log("sms.log", "payload " + phone);
		String p = phone.trim().replaceAll("[^0-9+]", "");
		Path f = state.resolve("sms").resolve(p + ".txt");
		if (p.length() > 0 && Files.exists(f)) {
			for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0) {
					return line;
				}
			}
		}
		return "";
	}

	/** smsack: removes the acknowledged message from every queue. */
	synchronized String smsAck(String sms) throws IOException {
		log("sms.log", "ack " + sms);
		Path dir = state.resolve("sms");
		if (Files.isDirectory(dir)) {
			try (Stream<Path> s = Files.list(dir)) {
				for (Path f : s.filter(x -> x.toString().endsWith(".txt")).collect(Collectors.toList())) {
					List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
					if (lines.remove(sms.trim())) {
						Files.write(f, lines, StandardCharsets.UTF_8);
					}
				}
			}
		}
		return "OK";
	}

	/** syncack "aid,key,version,type,tz, api: n": notes the sync; UP when the app is older than app.latestversion. */
	synchronized String syncAck(String text) throws IOException {
		log("syncack.log", text);
		String[] f = text.split(",");
		if (f.length >= 4) {
			Path dev = deviceFile(f[0].trim());
			if (dev != null && Files.exists(dev)) {
				Properties p = loadProps(dev);
				p.setProperty("lastsync", now());
				p.setProperty("lastsynctype", f[3].trim());
				if (f[3].trim().endsWith("SDVARIANT")) {
					p.setProperty("wipe", "0");
					p.setProperty("wiped", now());
				}
				saveProps(dev, p);
			}
			if (older(f[2].trim(), props().getProperty("app.latestversion", "0").trim())) {
				return "UP";
			}
		}
		return "OK";
	}

	private static boolean older(String have, String latest) {
		String[] a = have.split("\\.");
		String[] b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseInt(a[i]) : 0;
			int y = i < b.length ? parseInt(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Path deviceFile(String androidId) {
		return SAFE.matcher(androidId).matches() ? state.resolve("devices").resolve(androidId + ".properties") : null;
	}

	private static Properties loadProps(Path f) throws IOException {
		Properties p = new Properties();
		if (Files.exists(f)) {
			try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
				p.load(r);
			}
		}
		return p;
	}

	private static void saveProps(Path f, Properties p) throws IOException {
		Files.createDirectories(f.getParent());
		try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
			p.store(w, "device registered with the server stand-in");
		}
	}

	// ------------------------------------------------------------------ sync: parts up

	/** One upload part; the last one makes the stand-in join, unzip and apply the upload and build the download. */
	synchronized String receivePart(String partName, String lastFile, String base64) throws Exception {
		Matcher m = PART.matcher(partName.trim());
		if (!m.matches()) {
			return "Error: bad part name " + partName;
		}
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(base64.trim());
		} catch (IllegalArgumentException e) {
			return "Error: part " + partName + " is not Base64";
		}
		String exportName = m.group(1);
		Path dir = state.resolve("uploads").resolve(exportName);
		Files.createDirectories(dir);
		Files.write(dir.resolve(partName.trim()), bytes);
		Files.deleteIfExists(dir.resolve("status.txt"));
		if ("1".equals(lastFile.trim())) {
			String status;
			try {
				status = process(exportName, Integer.parseInt(m.group(2)));
			} catch (Exception e) {
				status = "error processing upload " + exportName + ": " + e;
				log("errors.log", status);
			}
			Files.write(dir.resolve("status.txt"), status.getBytes(StandardCharsets.UTF_8));
		}
		return "OK";
	}

	/** filestatus: OK|n or OKSD|n once the download is built, an error text, or "Waiting". */
	synchronized String fileStatus(String lastPartName) throws IOException {
		Matcher m = PART.matcher(lastPartName.trim());
		if (!m.matches()) {
			return "error: bad part name " + lastPartName;
		}
		Path dir = state.resolve("uploads").resolve(m.group(1));
		if (!Files.isDirectory(dir)) {
			return "error: no upload named " + m.group(1);
		}
		Path status = dir.resolve("status.txt");
		return Files.exists(status) ? new String(Files.readAllBytes(status), StandardCharsets.UTF_8) : "Waiting";
	}

	/** fileget: chunk n (1-based) of the download zip, 262,144 bytes each but the last. */
	synchronized byte[] fileGet(String chunkName) throws IOException {
		Matcher m = FETCH.matcher(chunkName.trim());
		if (!m.matches()) {
			return null;
		}
		Path zip = state.resolve("downloads").resolve("s_" + m.group(1) + ".zip");
		if (!Files.exists(zip)) {
			return null;
		}
		byte[] all = Files.readAllBytes(zip);
		int from = (Integer.parseInt(m.group(2)) - 1) * CHUNK;
		if (from < 0 || from >= Math.max(all.length, 1)) {
			return null;
		}
		return Arrays.copyOfRange(all, from, Math.min(all.length, from + CHUNK));
	}

	private String process(String exportName, int lastIndex) throws Exception {
		Path dir = state.resolve("uploads").resolve(exportName);
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 1; i <= lastIndex; i++) {
			Path part = dir.resolve(exportName + "_sub" + String.format("%05d", i) + ".part");
			if (!Files.exists(part)) {
				return "error: part " + i + " of " + exportName + " is missing";
			}
			joined.write(Files.readAllBytes(part));
		}
		Path in = dir.resolve("in");
		unzip(joined.toByteArray(), in);

		Map<String, byte[]> out = new LinkedHashMap<>();
		boolean wipe = false;
		Path register = in.resolve("register.ini");
		if (Files.exists(register)) {
			Map<String, String> ini = ini(register);
			String aid = ini.getOrDefault("ANDROIDID", "");
			String code = ini.getOrDefault("REGCODE", "");
			Path dev = deviceFile(aid);
			if (dev == null || !registrationCodes().contains(code)) {
				out.put("register.ini", text("Error: registration code '" + code + "' is not known to this server."));
				log("registration.log", "refused " + aid + " " + code);
			} else {
				Properties p = loadProps(dev);
				if (p.getProperty("deviceid", "").length() == 0) {
					p.setProperty("deviceid", "DEV" + String.format("%04d", countDevices() + 1));
				}
				p.setProperty("registration", code);
				p.setProperty("registered", now());
				p.setProperty("wipe", "0");
				for (String k : new String[] { "MAN", "MOD", "SDK", "TMZ" }) {
					p.setProperty(k.toLowerCase(), ini.getOrDefault(k, ""));
				}
				saveProps(dev, p);
				log("registration.log", "registered " + aid + " " + code + " as " + p.getProperty("deviceid"));
				out.put("register.ini", text("RESULT=OK\nDEVICEID=" + p.getProperty("deviceid") + "\nREGCODE=" + code + "\nREGISTERED=" + p.getProperty("registered") + "\n"));
				out.put("androiddb.xml", text(schemaScript()));
				addDeviceData(out, p);
				copyEvents(in, aid, exportName);
			}
		} else {
			Map<String, String> ini = Files.exists(in.resolve("auth.ini")) ? ini(in.resolve("auth.ini")) : new LinkedHashMap<>();
			String aid = ini.getOrDefault("ANDROIDID", "");
			Path dev = deviceFile(aid);
			Properties p = dev == null ? new Properties() : loadProps(dev);
			if (p.getProperty("deviceid", "").length() == 0 || !registrationCodes().contains(p.getProperty("registration", ""))) {
				out.put("error.ini", text("Error: this device (" + aid + ") is not registered with the server; please register it again."));
				log("sync.log", "refused " + aid);
			} else {
				applyUpload(in);
				copyEvents(in, aid, exportName);
				wipe = "1".equals(p.getProperty("wipe", "0"));
				addDeviceData(out, p);
				log("sync.log", "synced " + aid + " " + exportName + (wipe ? " (wipe requested)" : ""));
			}
		}
		byte[] zip = zip(out);
		Path dl = state.resolve("downloads").resolve("s_" + exportName + ".zip");
		Files.createDirectories(dl.getParent());
		Files.write(dl, zip);
		int chunks = Math.max(1, (zip.length + CHUNK - 1) / CHUNK);
		return (wipe ? "OKSD|" : "OK|") + chunks;
	}

	private int countDevices() throws IOException {
		Path d = state.resolve("devices");
		if (!Files.isDirectory(d)) {
			return 0;
		}
		try (Stream<Path> s = Files.list(d)) {
			return (int) s.count();
		}
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> ini(Path f) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return m;
	}

	/** The schema script from the main code, plus the study's subject items (tblsubjectitem) as inserts. */
	private String schemaScript() throws Exception {
		StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(schemaFile), StandardCharsets.UTF_8));
		Path tree = state.resolve("tree");
		for (Element st : StubXml.children(StubXml.load(tree.resolve("studyinfo.xml")).getDocumentElement(), "tblstudy")) {
			String studyId = st.getAttribute("studyid");
			Path studyFile = tree.resolve("STUDY_" + studyId).resolve("study" + studyId + ".xml");
			if (!SAFE.matcher(studyId).matches() || !Files.exists(studyFile)) {
				continue;
			}
			int itr = 0;
			for (Element si : elements(StubXml.load(studyFile).getDocumentElement().getElementsByTagName("subjectitem"))) {
				itr++;
				sb.append("\ninsert into tblsubjectitem (studyid,displayname,datatype,itr,inlist,filterusingdistinctcategory) values (")
						.append(sql(studyId)).append(',').append(sql(si.getAttribute("displayname"))).append(',')
						.append(sql(si.getAttribute("datatype"))).append(',').append(sql(String.valueOf(itr))).append(',')
						.append(sql(si.getAttribute("inlist"))).append(',').append(sql(si.getAttribute("filterusingdistinctcategory")))
						.append(")^");
			}
		}
		return sb.append('\n').toString();
	}

	private static List<Element> elements(org.w3c.dom.NodeList nl) {
		List<Element> out = new ArrayList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			out.add((Element) nl.item(i));
		}
		return out;
	}

	private static String sql(String v) {
		return "'" + v.replace("^", "").replace("'", "''") + "'";
	}

	/** deviceinfo, userinfo and the whole study tree: the full current data each time. */
	private void addDeviceData(Map<String, byte[]> out, Properties dev) throws Exception {
		Properties p = props();
		StringBuilder di = new StringBuilder(StubXml.HEADER).append("<deviceinfo><tbldevice");
		di.append(" deviceid=\"").append(StubXml.esc(dev.getProperty("deviceid"))).append('"');
		di.append(" registration=\"").append(StubXml.esc(dev.getProperty("registration"))).append('"');
		for (String k : new String[] { "collectdataonly", "subjectdevice", "subjectid", "syncrequiredtime" }) {
			di.append(' ').append(k).append("=\"").append(StubXml.esc(p.getProperty("device." + k, ""))).append('"');
		}
		out.put("deviceinfo.xml", text(di.append("/></deviceinfo>").toString()));
		out.put("userinfo.xml", Files.readAllBytes(state.resolve("userinfo.xml")));
		Path tree = state.resolve("tree");
		try (Stream<Path> s = Files.walk(tree)) {
			for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				out.put(tree.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
			}
		}
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bos, StandardCharsets.UTF_8)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	/** Unzips the device's upload (entries under root/) into dir; entries leaving dir are skipped. */
	private static void unzip(byte[] zip, Path dir) throws IOException {
		Path base = dir.toAbsolutePath().normalize();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
			ZipEntry e;
			while ((e = z.getNextEntry()) != null) {
				String name = e.getName().replace('\\', '/');
				if (name.startsWith("root/")) {
					name = name.substring(5);
				}
				Path dest = base.resolve(name).normalize();
				if (e.isDirectory() || name.length() == 0 || name.startsWith("/") || !dest.startsWith(base) || dest.equals(base)) {
					continue;
				}
				Files.createDirectories(dest.getParent());
				try (OutputStream os = Files.newOutputStream(dest)) {
					z.transferTo(os);
				}
			}
		}
	}

	private void copyEvents(Path in, String aid, String exportName) throws IOException {
		Path ev = in.resolve("events");
		if (Files.isDirectory(ev) && SAFE.matcher(aid).matches()) {
			copyTree(ev, state.resolve("events").resolve(aid).resolve(exportName));
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path dest = to.resolve(from.relativize(f).toString());
				Files.createDirectories(dest.getParent());
				Files.copy(f, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	// ------------------------------------------------------------------ sync: applying what the device sent

	private static String read(Path f) throws IOException {
		return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
	}

	private static List<Path> dirs(Path parent, String prefix) throws IOException {
		if (!Files.isDirectory(parent)) {
			return new ArrayList<>();
		}
		try (Stream<Path> s = Files.list(parent)) {
			return s.filter(Files::isDirectory).filter(p -> p.getFileName().toString().startsWith(prefix)).sorted().collect(Collectors.toList());
		}
	}

	private static Document loadOr(Path f, String root) throws Exception {
		return Files.exists(f) ? StubXml.load(f) : StubXml.newDocument(root);
	}

	/** Subjects, details, visits and visit folders (answers, audio), queries, media rows. */
	private void applyUpload(Path in) throws Exception {
		Path tree = state.resolve("tree");
		for (Path studyIn : dirs(in, "STUDY_")) {
			Path studyDir = tree.resolve(studyIn.getFileName().toString());
			if (!Files.isDirectory(studyDir)) {
				log("sync.log", "upload names an unknown study " + studyIn.getFileName());
				continue;
			}
			for (Path siteIn : dirs(studyIn, "SITE_")) {
				Path siteDir = studyDir.resolve(siteIn.getFileName().toString());
				if (!Files.isDirectory(siteDir)) {
					log("sync.log", "upload names an unknown site " + siteIn);
					continue;
				}
				String siteId = siteIn.getFileName().toString().substring(5);
				Path subjectInfo = siteDir.resolve("subjectinfo.xml");
				Document subjects = loadOr(subjectInfo, "subjectinfo");
				if (Files.exists(siteIn.resolve("subjectinfo.xml"))) {
					for (Map<String, String> rec : StubXml.records(read(siteIn.resolve("subjectinfo.xml")), "tblsubject")) {
						String id = rec.getOrDefault("subjectid", "");
						if (!SAFE.matcher(id).matches()) {
							continue;
						}
						Element e = StubXml.child(subjects.getDocumentElement(), "tblsubject", "subjectid", id);
						String lu = rec.getOrDefault("lastupdate", "");
						if (e == null) {
							Map<String, String> v = new LinkedHashMap<>();
							v.put("subjectid", id);
							v.put("siteid", siteId);
							v.put("lastupdate", lu);
							StubXml.upsert(subjects.getDocumentElement(), "tblsubject", "subjectid", v);
						} else if (lu.compareTo(e.getAttribute("lastupdate")) > 0) {
							e.setAttribute("lastupdate", lu);
						}
					}
				}
				for (Path subjIn : dirs(siteIn, "SUBJECT_")) {
					String subjectId = subjIn.getFileName().toString().substring(8);
					Path subjDir = siteDir.resolve(subjIn.getFileName().toString());
					Files.createDirectories(subjDir);
					if (StubXml.child(subjects.getDocumentElement(), "tblsubject", "subjectid", subjectId) == null) {
						Map<String, String> v = new LinkedHashMap<>();
						v.put("subjectid", subjectId);
						v.put("siteid", siteId);
						v.put("lastupdate", now());
						StubXml.upsert(subjects.getDocumentElement(), "tblsubject", "subjectid", v);
					}
					Path detailIn = subjIn.resolve("subjectdetailinfo.xml");
					if (Files.exists(detailIn)) {
						// the device sends all details of a changed subject: they replace ours
						Document d = StubXml.newDocument("subjectdetailinfo");
						for (Map<String, String> rec : StubXml.records(read(detailIn), "tblsubjectdetail")) {
							if (rec.getOrDefault("subjectdetailid", "").length() > 0) {
								StubXml.upsert(d.getDocumentElement(), "tblsubjectdetail", "subjectdetailid", rec);
							}
						}
						StubXml.save(d, subjDir.resolve("subjectdetailinfo.xml"));
					}
					Path visitsIn = subjIn.resolve("subjectvisitinfo.xml");
					if (Files.exists(visitsIn)) {
						Document d = loadOr(subjDir.resolve("subjectvisitinfo.xml"), "subjectvisitinfo");
						for (Map<String, String> rec : StubXml.records(read(visitsIn), "tblsubjectvisit")) {
							if (rec.getOrDefault("subjectvisitid", "").length() > 0) {
								StubXml.upsert(d.getDocumentElement(), "tblsubjectvisit", "subjectvisitid", rec);
							}
						}
						StubXml.save(d, subjDir.resolve("subjectvisitinfo.xml"));
					}
					for (Path svIn : dirs(subjIn, "SV_")) {
						copyTree(svIn, subjDir.resolve(svIn.getFileName().toString()));
					}
				}
				StubXml.save(subjects, subjectInfo);
			}
		}
		Path queries = in.resolve("queryinfo.xml");
		if (Files.exists(queries)) {
			for (Map<String, String> rec : StubXml.records(read(queries), "tblquery")) {
				Path f = subjectFolder(rec.getOrDefault("siteid", ""), rec.getOrDefault("subjectid", ""));
				if (f == null || rec.getOrDefault("queryid", "").length() == 0) {
					log("sync.log", "query for an unknown subject: " + rec);
					continue;
				}
				Document d = loadOr(f.resolve("subjectqueryinfo.xml"), "subjectqueryinfo");
				StubXml.upsert(d.getDocumentElement(), "tblquery", "queryid", rec);
				StubXml.save(d, f.resolve("subjectqueryinfo.xml"));
			}
		}
		Path fields = in.resolve("queryfieldinfo.xml");
		if (Files.exists(fields)) {
			for (Map<String, String> rec : StubXml.records(read(fields), "tblqueryfield")) {
				if (!applyQueryField(rec)) {
					log("sync.log", "query field for an unknown query: " + rec);
				}
			}
		}
		Path media = in.resolve("surveymediainfo.xml");
		if (Files.exists(media)) {
			Document d = loadOr(state.resolve("surveymediainfo.xml"), "surveymediainfo");
			for (Map<String, String> rec : StubXml.records(read(media), "tblsurveymedia")) {
				if (rec.getOrDefault("mediaid", "").length() > 0) {
					StubXml.upsert(d.getDocumentElement(), "tblsurveymedia", "mediaid", rec);
				}
			}
			StubXml.save(d, state.resolve("surveymediainfo.xml"));
		}
	}

	private Path subjectFolder(String siteId, String subjectId) throws IOException {
		if (!SAFE.matcher(subjectId).matches()) {
			return null;
		}
		for (Path study : dirs(state.resolve("tree"), "STUDY_")) {
			for (Path site : dirs(study, "SITE_")) {
				Path s = site.resolve("SUBJECT_" + subjectId);
				if (Files.isDirectory(s) && (siteId.length() == 0 || site.getFileName().toString().equals("SITE_" + siteId))) {
					return s;
				}
			}
		}
		return null;
	}

	private boolean applyQueryField(Map<String, String> rec) throws Exception {
		String queryId = rec.getOrDefault("queryid", "");
		if (queryId.length() == 0 || rec.getOrDefault("queryfieldid", "").length() == 0) {
			return false;
		}
		for (Path study : dirs(state.resolve("tree"), "STUDY_")) {
			for (Path site : dirs(study, "SITE_")) {
				for (Path subj : dirs(site, "SUBJECT_")) {
					Path f = subj.resolve("subjectqueryinfo.xml");
					if (!Files.exists(f)) {
						continue;
					}
					Document d = StubXml.load(f);
					Element q = StubXml.child(d.getDocumentElement(), "tblquery", "queryid", queryId);
					if (q != null) {
						StubXml.upsert(q, "tblqueryfield", "queryfieldid", rec);
						StubXml.save(d, f);
						return true;
					}
				}
			}
		}
		return false;
	}
}
