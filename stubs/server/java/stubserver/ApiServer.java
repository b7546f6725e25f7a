// Stand-in for the app's server (the fixed addresses 203.0.113.x, paths .../api/*.do and help.jsp),
// which cannot be had here. It listens on 127.0.0.1 only and answers SOCKS5 (no authentication,
// CONNECT to any address) and then the HTTP/1.1 that follows on that same connection; a plain HTTP
// request (no SOCKS greeting) is served too. The JVM's -DsocksProxyHost/-DsocksProxyPort point the
// app's HTTP clients here. The work itself is done by Api from the data in seed.json.
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

	private static ServerSocket sServer;
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** One HTTP request: headers have lower-case names; params come from the query and the body */
	static class Request {
		String method, path;
		final Map<String, String> headers = new HashMap<>();
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("socksProxyPort", 18089);
		start(port);
		System.out.println("stand-in API server on 127.0.0.1:" + port);
		new CountDownLatch(1).await();
	}

	/** Starts the server on a daemon thread; a second call in the same JVM does nothing */
	public static synchronized void start(int port) {
		if (sServer != null)
			return;
		final Api api = new Api();
		try {
			sServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
		}
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					final Socket s = sServer.accept();
					Thread t = new Thread(() -> serve(s, api), "stubserver-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "stubserver-accept");
		accept.setDaemon(true);
		accept.start();
	}

	private static void serve(Socket s, Api api) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			in.mark(1);
			int first = in.read();
			if (first < 0)
				return;
			if (first == 5)
				socks(in, out);
			else
				in.reset();
			while (true) {
				Request r = read(in, out);
				if (r == null)
					return;
				boolean close = "close".equalsIgnoreCase(r.headers.get("connection"));
				String name = r.path.substring(r.path.lastIndexOf('/') + 1);
				int code = 200;
				String body;
				try {
					body = api.handle(name, r);
					if (body == null) {
						code = 404;
						body = Api.reply(404, "no such path: " + r.path).toString();
					}
				} catch (RuntimeException e) {
					code = 500;
					body = Api.reply(1, "服务器错误: " + e).toString();
				}
				String type = name.endsWith(".jsp") ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8";
				byte[] data = body.getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
						+ "\r\nContent-Length: " + data.length + "\r\nConnection: " + (close ? "close" : "keep-alive")
						+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(data);
				out.flush();
				if (close)
					return;
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** SOCKS5 after the version byte: no authentication, CONNECT to whatever address, always granted */
	private static void socks(InputStream in, OutputStream out) throws IOException {
		int methods = in.read();
		in.readNBytes(methods);
		// This stub always picks method 0 (no authentication) without looking at the methods the
		// client offered, whereas a SOCKS5 server answers 0xFF when none of them is acceptable.
		out.write(new byte[] { 5, 0 });
		out.flush();
		byte[] head = in.readNBytes(4); // VER CMD RSV ATYP
		if (head.length < 4)
			throw new IOException("short SOCKS request");
		int len = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.read();
		in.readNBytes(len + 2); // address and port
		// This stub grants every command, not only CONNECT, and opens no outbound connection; the
		// HTTP that follows is served here. A SOCKS5 server reports a failure code for unsupported
		// commands or unreachable hosts.
		out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
		out.flush();
	}

	/** Reads one request; null at the end of the stream */
	private static Request read(InputStream in, OutputStream out) throws IOException {
		String line = line(in);
		while (line != null && line.isEmpty())
			line = line(in);
		if (line == null)
			return null;
		String[] parts = line.split(" ");
		Request r = new Request();
		r.method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0)
			form(target.substring(q + 1), r.params);
		for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
			int c = h.indexOf(':');
			if (c > 0)
				r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
		}
		if (line.endsWith("HTTP/1.0"))
			r.headers.putIfAbsent("connection", "close");
		if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		byte[] body;
		if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in))
				b.write(in.readNBytes(n));
			for (String t = line(in); t != null && !t.isEmpty(); t = line(in))
				; // trailers
			body = b.toByteArray();
		} else {
			body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
		}
		String type = r.headers.getOrDefault("content-type", "");
		if (type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
		else if (body.length > 0)
			form(new String(body, StandardCharsets.UTF_8), r.params);
		return r;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		String s = b.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void form(String s, Map<String, String> params) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int e = pair.indexOf('=');
			params.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
		}
	}

	/** URL-decodes as UTF-8; a value that is not valid percent-encoding stays as it is */
	static String decode(String s) {
		if (s == null)
			return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	private static void multipart(byte[] body, String boundary, Request r) {
		String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0)
				continue;
			String head = part.substring(0, end);
			String data = part.substring(end + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			Matcher file = FILE_NAME.matcher(head);
			Matcher name = NAME.matcher(head);
			if (file.find())
				r.files.put(file.group(1), bytes);
			else if (name.find())
				r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}
}
