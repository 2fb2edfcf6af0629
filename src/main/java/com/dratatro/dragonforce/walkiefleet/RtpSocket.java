/*
 * Wraps a DatagramSocket to move RTP packets and raw byte arrays over UDP. Receiving fills the
 * caller's packet buffer in place through one reused DatagramPacket. Both send methods copy the
 * bytes into a new datagram addressed to the remote address and port fixed at construction.
 */
package com.dratatro.dragonforce.walkiefleet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RtpSocket
{
	public static boolean verbose = false;

	private static final String TAG = "RtpSocket";

	
	DatagramSocket socket;
	DatagramPacket datagram;
	InetAddress remoteAddress;
    int remotePort;


    public RtpSocket(DatagramSocket s)
    {
    	try
    	{
	        socket = s;
	        remoteAddress = null;
	        remotePort = 0;
	        datagram = new DatagramPacket(new byte[1], 1);
        }
    	catch (Exception e)
    	{
    	}
    }


    public RtpSocket(DatagramSocket socket, InetAddress remoteAddress, int remotePort)
    {

    	try
    	{
    		this.socket = socket;
    		this.remoteAddress = remoteAddress;
    		this.remotePort = remotePort;
    		datagram = new DatagramPacket(new byte[1], 1);
    	}
    	catch (Exception e)
    	{
    	}
    }


    public DatagramSocket getDatagramSocket()
    {
        return socket;
    }


    /**
     * Blocks until a datagram arrives. The bytes land directly in rtpp.packet, with no copy, and
     * packet_len becomes the received length. For example, a 172-byte datagram read into a
     * 1500-byte buffer sets packet_len to 172.
     */
    public void receive(RtpPacket rtpp) throws IOException
    {
        datagram.setData(rtpp.packet);
        datagram.setLength(rtpp.packet.length);
        socket.receive(datagram);
        rtpp.packet_len = datagram.getLength();
    }


    /**
     * Only the first packet_len bytes of rtpp.packet are sent. They are copied into a fresh array,
     * so later changes to the packet buffer do not reach this datagram.
     */
    public void send(RtpPacket rtpp) throws IOException
    {
        int len = rtpp.packet_len;
        byte[] pkt = new byte[len];

        if (verbose) rtpp.getSequenceNumber();

        System.arraycopy(rtpp.packet, 0, pkt, 0, rtpp.packet_len);

        DatagramPacket dgram = new DatagramPacket(pkt, len);

        dgram.setAddress(remoteAddress);
        dgram.setPort(remotePort);

        socket.send(dgram);
    }


    public void send(byte[] bytes) throws IOException
    {
        int len = bytes.length;
        byte[] pkt = new byte[len];

        System.arraycopy(bytes, 0, pkt, 0, bytes.length);

        DatagramPacket dgram = new DatagramPacket(pkt, len);

        dgram.setAddress(remoteAddress);
        dgram.setPort(remotePort);

        socket.send(dgram);
    }


    public void close()
    {
        socket.close();
    }
}
