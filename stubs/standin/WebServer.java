/*
 * Stand-in for the app's web servers, on the JDK's com.sun.net.httpserver: the SIP web API
 * (/oneworld/: accounts, balance, vouchers, virtual numbers, conference PINs, call history,
 * callbacks and SMS), the web server under web_server_root (user-ID check, profile photos and
 * pages) and the credit top-up. Every answer comes from its state, which a test or an operator
 * seeds (vouchers, free numbers, calls). Accounts are keyed by phone number, as the chat server's
 * are, and user IDs and photos are read from the chat server: the two are one world.
 * Start it by hand with: java standin.WebServer <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebServer implements HttpHandler {

	public static class SipAccount {
		public final String number;
		public final String pincode;
		final String password;
		final String apiToken;
		public String name;
		public String email;
		public long balanceCents;
		final List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();
		public final List<String> sms = new ArrayList<String>();

		SipAccount(String number, String pincode, String password, String apiToken) {
			this.number = number;
			this.pincode = pincode;
			this.password = password;
			this.apiToken = apiToken;
		}
	}

	static class Did {
		final String id;
		final String did;
		final String country;
		final long fixrateCents;
		String owner;

		Did(String id, String did, String country, long fixrateCents) {
			this.id = id;
			this.did = did;
			this.country = country;
			this.fixrateCents = fixrateCents;
		}
	}

	/** Prices of the services that debit the balance, in cents. */
	public static final long SMS_PRICE_CENTS = 500;
	public static final long CALLBACK_PRICE_CENTS = 1000;

	private static WebServer instance;

	private final HttpServer http;
	private final Map<String, SipAccount> accounts = new LinkedHashMap<String, SipAccount>();
	private final Map<String, Long> vouchers = new HashMap<String, Long>();
	private final Map<String, Did> dids = new LinkedHashMap<String, Did>();
	private final Map<String, String[]> conferences = new LinkedHashMap<String, String[]>();
	private int nextId = 1;
	/** Tokens of approved card payments, with their amount in kobo; each credits once. */
	private static final Map<String, Integer> payments = new HashMap<String, Integer>();

	private WebServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Web stand-in on http://127.0.0.1:" + args[0]);
	}

	public static synchronized WebServer start(int port) throws IOException {
		if (instance == null)
			instance = new WebServer(port);
		return instance;
	}

	/** The server at the port of the dalvozo.server setting, started if need be, with empty state. */
	public static synchronized WebServer startForSetting() throws IOException {
		start(URI.create(System.getProperty("dalvozo.server")).getPort());
		instance.reset();
		return instance;
	}

	public synchronized void reset() {
		accounts.clear();
		vouchers.clear();
		dids.clear();
		conferences.clear();
	}

	/** The payment gateway approved a payment of amountKobo under token. */
	public static void paymentApproved(String token, int amountKobo) {
		synchronized (payments) {
			payments.put(token, amountKobo);
		}
	}

	// ---- seeding ----

	public synchronized void addVoucher(String id, long cents) {
		vouchers.put(id, cents);
	}

	public synchronized void addFreeNumber(String id, String did, String country, long fixrateCents) {
		dids.put(id, new Did(id, did, country, fixrateCents));
	}

	/** A call of the account, as the SIP network bills it. */
	public synchronized void addCall(String number, String calledStation, long startMillis, int durationSeconds, long chargeCents) {
		Map<String, Object> call = new LinkedHashMap<String, Object>();
		call.put("calledstation", calledStation);
		call.put("start", startMillis);
		call.put("duration", String.valueOf(durationSeconds));
		call.put("charge", money(chargeCents));
		accounts.get(number).calls.add(call);
		accounts.get(number).balanceCents -= chargeCents;
	}

	public synchronized SipAccount getAccount(String number) {
		return accounts.get(number);
	}

	public synchronized boolean isOwned(String didId) {
		return dids.get(didId).owner != null;
	}

	// ---- HTTP ----

	static String money(long cents) {
		return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) value)
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			return sb.append(']').toString();
		}
		if (value == null)
			return "null";
		return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static Map<String, Object> result(boolean success, String msg) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("success", String.valueOf(success));
		if (msg != null)
			out.put("msg", msg);
		return out;
	}

	static Map<String, String> parseForm(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		if (body.size() > 0)
			params.putAll(parseForm(body.toString("UTF-8")));
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		synchronized (this) {
			Object reply;
			if (path.startsWith("/oneworld/"))
				reply = json(sipApi(path.substring("/oneworld/".length()), params));
			else if (path.endsWith("/users/ws_topup"))
				reply = topUp(params);
			else
				reply = web(path.substring(path.lastIndexOf('/') + 1), params);
			if (reply == null) {
				status = 404;
				reply = "not found";
			}
			if (reply instanceof byte[]) {
				type = "image/jpeg";
				out = (byte[]) reply;
			} else {
				if (!path.startsWith("/oneworld/"))
					type = path.endsWith(".htm") || path.endsWith(".php") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				out = reply.toString().getBytes("UTF-8");
			}
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private Map<String, Object> sipApi(String call, Map<String, String> p) {
		if (call.equals("reg")) {
			String number = (p.containsKey("countrycode") ? p.get("countrycode") : "") + p.get("number");
			if (p.get("number") == null || p.get("number").length() == 0)
				return result(false, "Number required");
			if (accounts.containsKey(number))
				return result(false, "Number already registered");
			SipAccount account = new SipAccount(number, String.valueOf(1000 + nextId * 7919 % 9000),
					"sip" + Integer.toHexString(number.hashCode()), "tok" + Integer.toHexString((number + nextId).hashCode()));
			nextId++;
			account.name = p.get("name");
			account.email = p.get("email");
			accounts.put(number, account);
			Map<String, Object> out = result(true, null);
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("number", number);
			user.put("pincode", account.pincode);
			out.put("user", user);
			return out;
		}
		if (call.equals("login")) {
			SipAccount account = accounts.get(p.get("number"));
			if (account == null || !account.pincode.equals(p.get("pincode")))
				return result(false, "Wrong number or pincode");
			Map<String, Object> out = result(true, null);
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("api_token", account.apiToken);
			user.put("number", account.number);
			user.put("password", account.password);
			user.put("pincode", account.pincode);
			out.put("user", user);
			return out;
		}
		SipAccount me = null;
		for (SipAccount a : accounts.values())
			if (a.apiToken.equals(p.get("api_token")))
				me = a;
		if (me == null)
			return result(false, "Invalid api token");
		if (call.equals("balance")) {
			Map<String, Object> out = result(true, null);
			out.put("balance", money(me.balanceCents));
			return out;
		}
		if (call.equals("voucher")) {
			Long value = vouchers.remove(p.get("voucher_id"));
			if (value == null)
				return result(false, "Invalid or used voucher");
			me.balanceCents += value;
			return result(true, null);
		}
		if (call.equals("did_list")) {
			List<Object> data = new ArrayList<Object>();
			String country = p.get("country"), prefix = p.get("prefix"), maxRate = p.get("max_rate");
			for (Did d : dids.values()) {
				if (d.owner != null || (country != null && country.length() > 0 && !country.equalsIgnoreCase(d.country))
						|| (prefix != null && !d.did.startsWith(prefix))
						|| (maxRate != null && maxRate.length() > 0 && d.fixrateCents > Math.round(Double.parseDouble(maxRate) * 100)))
					continue;
				data.add(did(d));
			}
			Map<String, Object> out = result(true, null);
			out.put("data", data);
			return out;
		}
		if (call.equals("did_buy")) {
			Did d = dids.get(p.get("did_id"));
			if (d == null || d.owner != null)
				return result(false, "Number not available");
			if (me.balanceCents < d.fixrateCents)
				return result(false, "Insufficient balance");
			me.balanceCents -= d.fixrateCents;
			d.owner = me.number;
			return result(true, null);
		}
		if (call.equals("did_mine_list")) {
			List<Object> data = new ArrayList<Object>();
			for (Did d : dids.values())
				if (me.number.equals(d.owner))
					data.add(did(d));
			if (data.isEmpty())
				return result(false, "You have no number");
			Map<String, Object> out = result(true, null);
			out.put("data", data);
			return out;
		}
		if (call.equals("did_release")) {
			Did d = dids.get(p.get("did_id"));
			if (d == null || !me.number.equals(d.owner))
				return result(false, "Not your number");
			d.owner = null;
			return result(true, null);
		}
		if (call.equals("conf_create")) {
			String pin = p.get("pin");
			if (pin == null || pin.length() == 0)
				return result(false, "PIN required");
			for (String[] c : conferences.values())
				if (c[1].equals(pin))
					return result(false, "PIN already in use");
			String confno = String.valueOf(7000 + nextId++);
			conferences.put(confno, new String[] { me.number, pin });
			return result(true, null);
		}
		if (call.equals("conf_list")) {
			List<Object> data = new ArrayList<Object>();
			for (Map.Entry<String, String[]> c : conferences.entrySet()) {
				if (!c.getValue()[0].equals(me.number))
					continue;
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("confno", c.getKey());
				row.put("pin", c.getValue()[1]);
				data.add(row);
			}
			Map<String, Object> out = result(true, null);
			out.put("data", data);
			return out;
		}
		if (call.equals("conf_del")) {
			String[] c = conferences.get(p.get("confno"));
			if (c == null || !c[0].equals(me.number))
				return result(false, "Not your conference");
			conferences.remove(p.get("confno"));
			return result(true, null);
		}
		if (call.equals("call_history")) {
			long since = System.currentTimeMillis() - Long.parseLong(p.get("hours")) * 3600000L;
			List<Object> data = new ArrayList<Object>();
			for (int i = me.calls.size() - 1; i >= 0; i--) {
				Map<String, Object> call0 = me.calls.get(i);
				if ((Long) call0.get("start") < since)
					continue;
				Map<String, Object> row = new LinkedHashMap<String, Object>(call0);
				row.put("starttime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(row.remove("start")));
				data.add(row);
			}
			Map<String, Object> out = result(true, null);
			out.put("data", data);
			return out;
		}
		if (call.equals("callback_create")) {
			if (p.get("number") == null || p.get("number").length() == 0)
				return result(false, "Number required");
			if (me.balanceCents < CALLBACK_PRICE_CENTS)
				return result(false, "Insufficient balance");
			addCall(me.number, p.get("number"), System.currentTimeMillis(), 0, CALLBACK_PRICE_CENTS);
			return result(true, null);
		}
		if (call.equals("send_sms_message")) {
			if (p.get("to") == null || p.get("to").length() == 0 || p.get("text") == null || p.get("text").length() == 0)
				return result(false, "Number and text required");
			if (me.balanceCents < SMS_PRICE_CENTS)
				return result(false, "Insufficient balance");
			me.balanceCents -= SMS_PRICE_CENTS;
			me.sms.add(p.get("to") + ": " + p.get("text"));
			return result(true, null);
		}
		return null;
	}

	/** Credits an approved, unused payment of the same amount (in naira) to the account of mobile. */
	private String topUp(Map<String, String> p) {
		SipAccount account = accounts.get(p.get("mobile"));
		Integer kobo;
		synchronized (payments) {
			kobo = payments.get(p.get("token"));
			if (account != null && kobo != null && p.get("amount") != null && kobo == Integer.parseInt(p.get("amount")) * 100)
				payments.remove(p.get("token"));
			else
				kobo = null;
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		if (kobo == null) {
			out.put("msg", "The payment could not be verified.");
			out.put("status", 2);
		} else {
			account.balanceCents += kobo;
			out.put("msg", "Your account was credited.");
			out.put("status", 1);
		}
		return json(out);
	}

	private static Map<String, Object> did(Did d) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", d.id);
		row.put("countryname", d.country);
		row.put("did", d.did);
		row.put("fixrate", money(d.fixrateCents));
		return row;
	}

	private Object web(String page, Map<String, String> p) {
		if (page.equals("checkuserid.php")) {
			String id = p.get("userid");
			if (id == null || id.length() == 0 || id.length() > 20)
				return "1";
			return ChatServer.getInstance().isUserIdTaken(id, p.get("phone")) ? "1" : "0";
		}
		if (page.equals("getphoto.php")) {
			ChatServer.Account a = ChatServer.getInstance().getAccount(p.get("phone"));
			return a == null ? null : a.photo;
		}
		String title = PAGES.get(page);
		return title == null ? null : "<html><body><h1>" + title + "</h1></body></html>";
	}

	private static final Map<String, String> PAGES = new HashMap<String, String>();
	static {
		PAGES.put("privacy_en.htm", "Privacy policy");
		PAGES.put("privacy_mn.htm", "Privacy policy (Mongolian)");
		PAGES.put("eventhelp_en.htm", "Student event help");
		PAGES.put("eventhelp_mn.htm", "Student event help (Mongolian)");
		PAGES.put("terms_mn.htm", "Terms of service");
		PAGES.put("notice.php", "Notices");
	}
}
