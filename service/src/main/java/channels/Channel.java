/*
 * Base listener thread for one multicast group. The constructor binds a MulticastSocket to the
 * port, joinChannelGroup joins the group address, and captureData blocks for one datagram and
 * parses it into a Message. Subclasses run their receive loop on this thread. sendMessage sends to
 * this channel's own group, while sendHeader sends a bare header to the Cloud's controlRoom
 * address and port.
 */
package channels;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Random;

import service.Cloud;
import service.Constants;

abstract class Channel extends Thread {
	protected MulticastSocket socket;
	protected InetAddress address;
	protected int port;
	protected DatagramPacket rcv;
	protected DatagramPacket send;

	protected int serverId;

	protected Cloud father;

	protected Channel(String addr, String portString, int id, Cloud cloud) throws IOException {
		address = InetAddress.getByName(addr);
		port = Integer.parseInt(portString);
		socket = new MulticastSocket(port);
		serverId = id;
		father = cloud;
	}

	protected MulticastSocket getSocket() {
		return socket;
	}

	protected void setSocket(MulticastSocket socket) {
		this.socket = socket;
	}

	protected InetAddress getAddress() {
		return address;
	}

	protected void setAddress(InetAddress address) {
		this.address = address;
	}

	protected int getPort() {
		return port;
	}

	protected void setPort(int port) {
		this.port = port;
	}

	protected int getServerId() {
		return serverId;
	}

	protected void resetMyPacket(byte[] data) {
		rcv = new DatagramPacket(data, Constants.MAX_MESSAGE_SIZE);
	}

	/**
	 * Sleeps between 1 and 400 ms: nextInt(400) yields 0 to 399, and adding low shifts the range
	 * up by one.
	 */
	public void waitRandomTime() throws InterruptedException {
		Random r = new Random();
		int low = 1;
		int high = 401;
		int result = r.nextInt(high-low) + low;
		
		Thread.sleep(result);
	}
	
	protected Message captureData() throws IOException {
		byte[] data = new byte[Constants.MAX_MESSAGE_SIZE];
		resetMyPacket(data);
		socket.receive(rcv);

		// A new zeroed buffer of full size. Message is told the real length, so bytes past it are
		// not taken as body.
		byte[] filtredData = new byte[Constants.MAX_MESSAGE_SIZE];

		System.arraycopy(rcv.getData(), rcv.getOffset(), filtredData, 0, rcv.getLength());

		Message m;
		try {
			m = new Message(filtredData, rcv.getLength());
		} catch (IllegalArgumentException e) {
			System.out.println("Error receiving message: " + e.getMessage());
			// A datagram whose header can't be parsed yields null, which the subclasses' loops
			// skip.
			return null;
		}
		

		return m;
	}

	/**
	 * Synchronized because both send methods write the shared send field. An IOException is
	 * reported as false, not thrown.
	 */
	public synchronized boolean sendMessage(Message m) {

		send = new DatagramPacket(m.toBytes(), m.toBytes().length, this.address, this.port);

		try {
			socket.send(send);
		} catch (IOException e) {
			return false;
		}
		return true;

	}

	public synchronized boolean sendHeader(MessageHeader h) {

		send = new DatagramPacket(h.headerToBytes(), h.headerToBytes().length, father.controlRoom.address,
				father.controlRoom.port);

		try {
			socket.send(send);
		} catch (IOException e) {
			return false;
		}

		return true;

	}

	protected void joinChannelGroup() throws IOException {
		socket.joinGroup(address);
	}

	protected void leaveGroupChannel() throws IOException {
		socket.leaveGroup(address);
	}

}
