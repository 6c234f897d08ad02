// Stand-in for the computer that receives wireless MIDI: listens on RemoteMidi's port on this
// machine and prints each MIDI message it gets. Run with: java stubs/MidiReceiver.java
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MidiReceiver {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(5012, 1, InetAddress.getLoopbackAddress());
		System.out.println("listening on port 5012");
		while (true) {
			Socket socket = server.accept();
			System.out.println("connected: " + socket.getInetAddress().getHostAddress());
			InputStream in = socket.getInputStream();
			// Every message is a status byte and its data bytes: two, or one for a program change.
			for (int status = in.read(); status >= 0; status = in.read()) {
				int type = status & 0xF0;
				int data1 = in.read();
				if (type == 0xC0) System.out.println("program change " + data1);
				else {
					int data2 = in.read();
					if (type == 0x90 && data2 > 0) System.out.println("note on " + data1 + ", velocity " + data2);
					else if (type == 0x80 || type == 0x90) System.out.println("note off " + data1);
					else System.out.println("message " + status + " " + data1 + " " + data2);
				}
			}
			System.out.println("closed");
			socket.close();
		}
	}
}
