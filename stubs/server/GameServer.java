/*
 * Stand-in for the game's server, which is not rebuilt: the JDK's HTTP server on a port of
 * 127.0.0.1, reached through the JAD's Proxy-Host. It answers the resolve request with the address
 * to post to, and each post with a new session id and the level's package, assembled at request
 * time from the files in levels/<level> ("map" is the map block, every other file is a named file)
 * and a "save" entry with the level number, with the check value that makes the package's checksum
 * zero. An unknown level gets the error type with a message.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	/** The address the game posts to, with the level appended. */
	static final String POST_ADDRESS = "http://game.example/wans/map?level=";

	public static HttpServer start(int port, final File levels) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wans/resolve2", exchange -> {
			exchange.getResponseHeaders().set("wansaddr", POST_ADDRESS);
			reply(exchange, POST_ADDRESS.getBytes("UTF-8"));
		});
		server.createContext("/wans/map", exchange -> {
			InputStream body = exchange.getRequestBody();
			while (body.read() >= 0) {
			}
			String query = exchange.getRequestURI().getQuery();
			int level = Integer.parseInt(query.replaceAll(".*level=(\\d+).*", "$1"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(new Random().nextInt());
			bytes.write(pack(level, new File(levels, String.valueOf(level))));
			reply(exchange, bytes.toByteArray());
		});
		server.start();
		return server;
	}

	/** The package of that level's folder, or the error type when there is none. */
	public static byte[] pack(int level, File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 'R', 'P', 'G' });
		File map = new File(folder, "map");
		out.writeByte(map.isFile() ? 0 : 1);
		out.writeInt(0); // total length, set below
		out.writeShort(0); // check value, set below
		out.writeShort(0);
		if (!map.isFile()) {
			out.writeUTF("\u6ca1\u6709\u8fd9\u4e2a\u5730\u56fe\uff1a" + level);
		} else {
			block(out, Files.readAllBytes(map.toPath()));
			out.writeShort(0);
			List<String> names = new ArrayList<String>(Arrays.asList(folder.list()));
			names.remove("map");
			names.add("save");
			out.writeShort(names.size());
			for (String name : names) {
				out.writeUTF(name);
			}
			for (String name : names) {
				block(out, name.equals("save") ? new byte[] { (byte) (level >> 8), (byte) level }
						: Files.readAllBytes(new File(folder, name).toPath()));
			}
		}
		byte[] pack = bytes.toByteArray();
		pack[4] = (byte) (pack.length >> 24);
		pack[5] = (byte) (pack.length >> 16);
		pack[6] = (byte) (pack.length >> 8);
		pack[7] = (byte) pack.length;
		for (int i = 0; i < pack.length; i++) {
			if (i != 8 && i != 9) {
				pack[8 + i % 2] ^= pack[i];
			}
		}
		return pack;
	}

	private static void block(DataOutputStream out, byte[] data) throws IOException {
		out.writeShort(data.length);
		out.write(data);
	}

	private static void reply(HttpExchange exchange, byte[] data) throws IOException {
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File levels = new File(args.length > 1 ? args[1] : "stubs/levels");
		start(port, levels);
		System.out.println("game server stand-in on 127.0.0.1:" + port + ", levels from " + levels);
	}
}
