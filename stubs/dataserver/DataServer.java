/*
 * Stand-in for the comic's data server, which can't be had here: serves the files below a folder
 * by their path, answers "Range: bytes=N-" with 206 and the rest of the file, a missing file with
 * 404. By hand: java stubs/dataserver/DataServer.java 8080 stubs/dataserver
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DataServer {

	private final HttpServer server;
	private final File root;

	public DataServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
			from = Long.parseLong(range.substring(6, range.length() - 1));
		if (from > 0)
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		DataServer s = new DataServer(port, new File(args.length > 1 ? args[1] : "stubs/dataserver"));
		System.out.println("Serving on http://127.0.0.1:" + s.getPort() + "/files/");
	}
}
