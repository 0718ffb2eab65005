// A plain stand-in for the PC program (not part of this project): it plays the PC's part of the protocol with the phone.
package pc;

import com.jalrilor.audiosync.Core;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Driven by console commands: a thread reads control packets from host port 14128 (8-byte
 * little-endian header, payload length in its last short) into received, while commands send
 * control packets or push a file's bytes to port 14127 over TCP or as 4096-byte UDP datagrams.
 */
public class PcStandIn {
	public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final String host;
	private final Socket control;

	public PcStandIn(String host) throws IOException {
		this.host = host;
		control = new Socket(host, 14128);
		new Thread(this::read).start();
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(control.getInputStream());
			while (true) {
				ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());
				ByteBuffer data = ByteBuffer.allocate(header.getShort(6) & 0xffff).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(data.array());
				String packet = String.format("id 0x%x state %d", header.getShort(4), data.capacity() < 4 ? -1 : data.getInt());
				System.out.println(packet);
				received.add(packet);
			}
		} catch (IOException e) {
			System.out.println("closed");
			received.add("closed");
		}
	}

	public void send(short id, int... values) throws IOException {
		ByteBuffer packet = ByteBuffer.allocate(8 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		packet.put(new byte[] { 1, 0x5A, 0, 0 }).putShort(id).putShort((short) (4 * values.length));
		for (int value : values)
			packet.putInt(value);
		control.getOutputStream().write(packet.array());
	}

	public void play(String file) throws IOException {
		try (Socket audio = new Socket(host, 14127)) {
			audio.getOutputStream().write(Files.readAllBytes(Paths.get(file)));
		}
	}

	public void udp(String file) throws IOException, InterruptedException {
		byte[] pcm = Files.readAllBytes(Paths.get(file));
		try (DatagramSocket audio = new DatagramSocket()) {
			for (int i = 0; i < pcm.length; i += 4096) {
				audio.send(new DatagramPacket(pcm, i, Math.min(4096, pcm.length - i), InetAddress.getByName(host), 14127));
				Thread.sleep(1);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		PcStandIn pc = new PcStandIn(args[0]);
		Scanner in = new Scanner(System.in);
		String[] line = { "" };
		while (!line[0].equals("disconnect") && in.hasNextLine()) {
			line = in.nextLine().trim().split(" +");
			switch (line[0]) {
			case "format":
				pc.send(Core.ID_AUDIOFORMAT, Integer.parseInt(line[1]));
				break;
			case "state":
				pc.send(Core.ID_STATESYNC, Integer.parseInt(line[1]));
				break;
			case "play":
				pc.play(line[1]);
				break;
			case "udp":
				pc.udp(line[1]);
				break;
			case "sync":
				pc.send(Core.ID_SYNCFILE);
				break;
			case "disconnect":
				pc.send(Core.ID_DISCONNECT);
				break;
			default:
				System.out.println("format RATE | state N | play FILE | udp FILE | sync | disconnect");
			}
		}
		pc.control.close();
	}
}
