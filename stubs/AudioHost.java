/*
 * Stand-in for the audio host that the playlist's track URLs name (http://localhost:8765/tracks/).
 * A small HTTP server on this machine: each of the playlist's tracks is a short WAV tone made
 * when it is asked for. Any other path gets 404.
 *
 * Start: java stubs/AudioHost.java [port]   (port 8765 by default)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public class AudioHost {
    /** Track file name and the pitch of its tone, in Hz. */
    private static final Map<String, Integer> TRACKS = Map.of(
            "opening.wav", 220, "peak.wav", 440, "closing.wav", 330);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tracks/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
            Integer pitch = TRACKS.get(name);
            byte[] body = pitch == null ? new byte[0] : tone(pitch, 2);
            exchange.getResponseHeaders().set("Content-Type", pitch == null ? "text/plain" : "audio/wav");
            exchange.sendResponseHeaders(pitch == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + (pitch == null ? 404 : 200));
        });
        server.start();
        System.out.println("Audio host serving " + TRACKS.keySet() + " on http://localhost:" + port + "/tracks/");
    }

    /** A mono 16-bit 8 kHz WAV file holding a sine tone. */
    static byte[] tone(int pitch, int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(samples * 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(data.array());
        return out.toByteArray();
    }
}
