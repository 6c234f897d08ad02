package zenrebex.musical.pro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP connection to a computer that plays the MIDI messages sent to it, each as its raw bytes.
 * The socket is only used on its own thread, since Android refuses network calls on the UI
 * thread.
 */
public class RemoteMidi {
	public static final int PORT = 5012;
	volatile Socket socket;
	ExecutorService network = Executors.newSingleThreadExecutor();

	/**
	 * Returns whether the computer at ip answered within a second.
	 */
	public boolean connect(final String ip) {
		disconnect();
		try {
			socket = network.submit(new Callable<Socket>() {
				public Socket call() throws IOException {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(ip, PORT), 1000);
					s.setTcpNoDelay(true);
					return s;
				}
			}).get();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isConnected() {
		return socket != null;
	}

	public void disconnect() {
		final Socket s = socket;
		socket = null;
		if (s != null) network.execute(new Runnable() {
			public void run() {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		});
	}

	/**
	 * Sends a message such as a note on (0x90, note, velocity) while connected; a failed write
	 * ends the connection.
	 */
	public void send(final byte[] message) {
		final Socket s = socket;
		if (s != null) network.execute(new Runnable() {
			public void run() {
				try {
					s.getOutputStream().write(message);
				} catch (IOException e) {
					if (socket == s) socket = null;
				}
			}
		});
	}
}
