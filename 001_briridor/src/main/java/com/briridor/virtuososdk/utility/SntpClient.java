package com.briridor.virtuososdk.utility;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client class for retrieving network time.
 */
final class SntpClient 
{
    private long ntpTime;
    private long ntpTicks;

    /**
     * Sends an SNTP request to the given host and processes the response.
     *
     * @param host host name of the server.
     * @param timeout network timeout in milliseconds.
     */
    public boolean requestTime(String host, int timeout)
    {
    	DatagramSocket socket = null;
    	try 
    	{
    		socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // set mode to client, and version number to 3
            buffer[0] = 0x1B;

            // record time
            long stime = System.currentTimeMillis();
            long rtime = SystemClock.elapsedRealtime();

            // transmit timestamp
            writeNtpTimestamp(buffer, 40, stime);

            // send request
            socket.send(request);

            //wait for response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            
            long ertime = SystemClock.elapsedRealtime();
            // response time derived from the elapsed clock
            long etime  = stime + (ertime - rtime);

            // originate, receive and transmit timestamps from the response
            long originateTime = readNtpTimestamp(buffer, 24);
            long receiveTime = readNtpTimestamp(buffer, 32);
            long transmitTime = readNtpTimestamp(buffer, 40);

            long offset = ((receiveTime - originateTime) + (transmitTime - etime)) / 2;

            ntpTime = etime + offset;
            ntpTicks = ertime;
		} 
    	catch (Exception e)
    	{
    		return false;
        } 
    	finally 
    	{
            if(socket != null)
            {
            	socket.close();
            }
        }
        return true;
    }

    /**
     * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
     */
    private long readUnsignedInt(byte[] buffer, int offset) 
    {
         int b1 = buffer[offset];
         int b2 = buffer[offset+1];
         int b3 = buffer[offset+2];
         int b4 = buffer[offset+3];
         // convert signed bytes to their unsigned values
         if((b1 & 0x80) == 0x80)
             b1 = (b1 & 0x7f) + 0x80;
         if((b2 & 0x80) == 0x80)
             b2 = (b2 & 0x7f) + 0x80;
         if((b3 & 0x80) == 0x80)
             b3 = (b3 & 0x7f) + 0x80;
         if((b4 & 0x80) == 0x80)
             b4 = (b4 & 0x7f) + 0x80;
         return ((long)b1 << 24) + ((long)b2 << 16) + ((long)b3 << 8) + b4;
    }

    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns it
     * as a system time (milliseconds since January 1, 1970).
     */
    private long readNtpTimestamp(byte[] buffer, int offset)
    {
        long seconds = readUnsignedInt(buffer, offset);
        long fraction = readUnsignedInt(buffer, offset + 4);
        long test = ((long)seconds - 2208988800l) * 1000l ;
        long testf = (fraction * 1000l / 0x100000000l);
        return test + testf;
    }

    /**
     * Writes system time (milliseconds since January 1, 1970) as an NTP time stamp
     * at the given offset in the buffer.
     */
    private void writeNtpTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000;
        long milliseconds = time - seconds * 1000;
        // Add 70 years to Unix seconds to get epoch since 1900
        seconds += 2208988800l;

        // write seconds in big endian format
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        long fraction = milliseconds * 0x100000000l / 1000;
        // write fraction in big endian format
        buffer[offset++] = (byte)(fraction >> 24);
        buffer[offset++] = (byte)(fraction >> 16);
        buffer[offset++] = (byte)(fraction >> 8);
        // low order bits should be random data
        buffer[offset++] = (byte)(Math.random() * 255.0);
    }

    /**
     * Returns the time computed from the NTP transaction.
     *
     * @return time value computed from NTP server response.
     */
    public long getNtpTime() {
        return ntpTime;
    }


    /**
     * Returns the reference clock value (value of SystemClock.elapsedRealtime())
     * corresponding to the NTP time.
     *
     * @return reference clock corresponding to the NTP time.
     */
    public long getNtpTicks() {
        return ntpTicks;
    }
}
