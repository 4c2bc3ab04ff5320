// Stand-in for the heartbeat server, which is not part of this project: plain JDK, run as
// `java stubs/HeartbeatServer.java [port]` (default 9527). It decodes each frame that
// HeartbeatEncode writes (id, then content, each an int length and UTF-8 bytes), prints it and
// answers with a reply built from it.
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HeartbeatServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9527);
        System.out.println("listening on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            System.out.println("connected " + socket.getRemoteSocketAddress());
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                String id = read(in);
                String content = read(in);
                System.out.println("heartbeat id=" + id + " content=" + content);
                socket.getOutputStream().write(("pong " + id + " " + content).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            System.out.println("closed " + socket.getRemoteSocketAddress());
        }
    }

    private static String read(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
