/*
 * Stand-in for the call-service server that com.pelrolix.app.CallService asks for a call-back or a
 * call-through. The real server commands the maker's PBX and can't be had. This one listens on
 * 127.0.0.1 only and answers each POST (type, id, password, src, dest, form-encoded) with a result
 * code worked out from those fields and an accounts file:
 *   101  no account with this id and password
 *   102  the account may not use this type of service
 *   103  the number to be called (dest, and for a call-back also src) starts with a prefix the
 *        account is barred from
 *   100  accepted: the PBX order is printed on standard output (call-back: ring src, then connect
 *        it to dest; call-through: expect src on the access number and connect it to dest)
 * A request with another type or without the fields gets HTTP 400. Each request is logged on
 * standard output as one line "<type> id=<id> src=<src> dest=<dest> -> <code>".
 *
 * Accounts file, one account a line ('#' starts a comment):
 *   <id> <password> <types, comma-separated: callback,callthrough> [barred prefixes, comma-separated]
 *
 * Run (JDK 11 or later; port 0 picks a free port, the first line printed names it):
 *   java stubs/callservice/CallServiceServer.java 8090 stubs/callservice/accounts.txt
 * The URL for the settings ("Call_B_T server") or the provisioning key http_svc_url is then
 *   http://127.0.0.1:8090/
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallServiceServer {
	static class CAccount {
		String m_strPassword;
		List<String> m_arrTypes;
		List<String> m_arrBarred;
	}

	static final Map<String, CAccount> m_mapAccount = new HashMap<>();

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java CallServiceServer.java <port> <accounts file>");
			System.exit(2);
		}
		for (String strLine : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			int iComment = strLine.indexOf('#');
			String[] arrField = (iComment >= 0 ? strLine.substring(0, iComment) : strLine).trim().split("\\s+");
			if (arrField.length < 3) {
				continue;
			}
			CAccount clsAccount = new CAccount();
			clsAccount.m_strPassword = arrField[1];
			clsAccount.m_arrTypes = Arrays.asList(arrField[2].split(","));
			clsAccount.m_arrBarred = arrField.length > 3 ? Arrays.asList(arrField[3].split(",")) : Arrays.<String>asList();
			m_mapAccount.put(arrField[0], clsAccount);
		}

		HttpServer clsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		clsServer.createContext("/", CallServiceServer::Handle);
		clsServer.start();
		System.out.println("call service on http://127.0.0.1:" + clsServer.getAddress().getPort() + "/");
		System.out.flush();
	}

	static void Handle(HttpExchange clsExchange) throws IOException {
		Map<String, String> mapField = new HashMap<>();
		String strBody = new String(clsExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String strPair : strBody.split("&")) {
			int iEqual = strPair.indexOf('=');
			if (iEqual > 0) {
				mapField.put(URLDecoder.decode(strPair.substring(0, iEqual), StandardCharsets.UTF_8),
						URLDecoder.decode(strPair.substring(iEqual + 1), StandardCharsets.UTF_8));
			}
		}

		String strType = mapField.get("type");
		String strId = mapField.get("id");
		String strSrc = mapField.get("src");
		String strDest = mapField.get("dest");
		if (!"POST".equals(clsExchange.getRequestMethod()) || !("callback".equals(strType) || "callthrough".equals(strType))
				|| strId == null || mapField.get("password") == null || strSrc == null || strDest == null || strDest.isEmpty()) {
			Log(strType + " id=" + strId + " src=" + strSrc + " dest=" + strDest + " -> HTTP 400");
			Reply(clsExchange, 400, "bad request\n");
			return;
		}

		String strCode = Check(strType, strId, mapField.get("password"), strSrc, strDest);
		Log(strType + " id=" + strId + " src=" + strSrc + " dest=" + strDest + " -> " + strCode);
		if (strCode.equals("100")) {
			if (strType.equals("callback")) {
				Log("PBX: ring " + strSrc + ", then connect it to " + strDest + " for " + strId);
			} else {
				Log("PBX: a call from " + strSrc + " to the access number is connected to " + strDest + " for " + strId);
			}
		}
		Reply(clsExchange, 200, strCode + "\n");
	}

	static String Check(String strType, String strId, String strPassword, String strSrc, String strDest) {
		CAccount clsAccount = m_mapAccount.get(strId);
		if (clsAccount == null || !clsAccount.m_strPassword.equals(strPassword)) {
			return "101";
		}
		if (!clsAccount.m_arrTypes.contains(strType)) {
			return "102";
		}
		for (String strPrefix : clsAccount.m_arrBarred) {
			if (strDest.startsWith(strPrefix) || (strType.equals("callback") && strSrc.startsWith(strPrefix))) {
				return "103";
			}
		}
		return "100";
	}

	static synchronized void Log(String strLine) {
		System.out.println(strLine);
		System.out.flush();
	}

	static void Reply(HttpExchange clsExchange, int iStatus, String strText) throws IOException {
		byte[] arrBody = strText.getBytes(StandardCharsets.UTF_8);
		clsExchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		clsExchange.sendResponseHeaders(iStatus, arrBody.length);
		try (OutputStream clsOutput = clsExchange.getResponseBody()) {
			clsOutput.write(arrBody);
		}
	}
}
