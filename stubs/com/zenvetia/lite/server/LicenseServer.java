// Stand-in for the activation-code licence server (Register/PPRManage.dll): not the real server.
// It decodes each request with the shared EasyCodec and always refuses it: "ng:-2" when a field is
// missing or empty, "ng:-11" otherwise. Run: java -cp target/classes com.zenvetia.lite.server.LicenseServer <port>
// Plain sockets, because the app's URLs carry characters a strict HTTP parser rejects.
package com.zenvetia.lite.server;

import com.zenvetia.lite.EasyCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LicenseServer implements Closeable {
	private static final String PATH = "/Register/PPRManage.dll";
	private static final String[] FIELDS = { "cmd", "snid", "hwid", "dtype", "email" };
	private static final int RET_PARAM_ERR = -2;
	private static final int RET_NOFOUND = -11;

	private final ServerSocket mSocket;
	private final Thread mThread;

	private LicenseServer(ServerSocket aSocket) {
		mSocket = aSocket;
		mThread = new Thread(this::serve, "LicenseServer");
		mThread.setDaemon(true);
	}

	/** Starts the stand-in on the loopback address at aPort (0: any free port); close() stops it. */
	public static LicenseServer start(int aPort) throws IOException {
		LicenseServer server = new LicenseServer(new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress()));
		server.mThread.start();
		return server;
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}

	/** The refusal code for an encoded request body. */
	static int refusal(byte[] aBody) {
		byte[] decoded = EasyCodec.decode(aBody);
		if (decoded == null)
			return RET_PARAM_ERR;
		Map<String, String> fields = EasyCodec.fields(new String(decoded, StandardCharsets.UTF_8));
		for (String name : FIELDS) {
			String value = fields.get(name);
			if (value == null || value.isEmpty())
				return RET_PARAM_ERR;
		}
		return RET_NOFOUND;
	}

	private void serve() {
		while (!mSocket.isClosed()) {
			try (Socket socket = mSocket.accept()) {
				answer(socket);
			} catch (IOException e) {
				// closed, or a broken request: go on with the next one
			}
		}
	}

	private static void answer(Socket aSocket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
		String[] request = readLine(in).split(" ");
		int length = 0;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
				length = Integer.parseInt(line.substring(15).trim());
		}
		byte[] body = new byte[length];
		in.readFully(body);

		String status = "404 Not Found";
		byte[] answer = new byte[0];
		if (request.length > 1 && (request[1].equals(PATH) || request[1].startsWith(PATH + "?"))) {
			status = "200 OK";
			answer = ("ng:" + refusal(body)).getBytes(StandardCharsets.US_ASCII);
		}
		OutputStream out = aSocket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(answer);
		out.flush();
	}

	private static String readLine(InputStream aIn) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = aIn.read(); c != '\n'; c = aIn.read()) {
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		LicenseServer server = start(Integer.parseInt(args[0]));
		System.out.println("licence server stand-in on port " + server.getPort());
		server.mThread.join();
	}
}
