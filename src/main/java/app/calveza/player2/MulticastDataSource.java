/*
 * Reads a UDP or RTP stream for Media3 from a MulticastSocket, one datagram at a time. open binds
 * the socket to the URI's port, joins the host as a group when it is a multicast address and holds
 * a Wi-Fi multicast lock. read receives a datagram into packetBuffer and hands it out through
 * packetStream over as many calls as needed before receiving the next. close leaves the group,
 * closes the socket and releases the lock. Mode 0 strips each datagram's RTP header; other modes
 * pass it through whole.
 */
package app.calveza.player2;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

public final class MulticastDataSource extends BaseDataSource {
public final int mode;
/**
 * Not reference-counted, so the single release in the close helpers frees it however often it was
 * acquired.
 */
public WifiManager.MulticastLock multicastLock;
public final Context context;
/**
 * Joined and left only when it is a multicast address; a unicast or empty host just means
 * listening on the port.
 */
public InetAddress group;
public MulticastSocket socket;
/**
 * Unread bytes of the last datagram. It reads from packetBuffer without a copy, and read receives
 * into that buffer again only after these bytes are used up.
 */
public ByteArrayInputStream packetStream;
public Uri uri;
/**
 * 65507 bytes is the largest UDP payload over IPv4: 65535 minus the 20-byte IP header and the
 * 8-byte UDP header. A larger datagram would be cut to this length by DatagramPacket.
 */
public final byte[] packetBuffer;

public MulticastDataSource(Context context, int mode) {
    // true marks this as a network source for transfer listeners. Both branches keep the
    // application context, so the source does not hold on to the activity it was given.
    super(true);
    this.mode = mode;
    switch (mode) {
        case 1:
            this.context = context.getApplicationContext();
            this.packetBuffer = new byte[65507];
            return;
        default:
            this.context = context.getApplicationContext();
            this.packetBuffer = new byte[65507];
            return;
    }
}

@Override
public final void close() {
    switch (this.mode) {
        case 0:
            this.uri = null;
            this.packetStream = null;
            closeUdpSocket();
            transferEnded();
            break;
        default:
            this.uri = null;
            this.packetStream = null;
            closeSocket();
            transferEnded();
            break;
    }
}

/**
 * Each step checks for null or for the lock being held first, so a second call, or a call after a
 * failed open, only clears fields. A failed leaveGroup is ignored so that the socket is still
 * closed.
 */
public void closeSocket() {
    if (this.socket != null) {
        if (this.group != null && this.group.isMulticastAddress()) {
            try {
                this.socket.leaveGroup(this.group);
            } catch (IOException ignored) {
            }
        }
        this.socket.close();
        this.socket = null;
        this.group = null;
    }
    if (this.multicastLock != null && this.multicastLock.isHeld()) {
        this.multicastLock.release();
    }
    this.multicastLock = null;
}

public void closeUdpSocket() {
    if (this.socket != null) {
        if (this.group != null && this.group.isMulticastAddress()) {
            try {
                this.socket.leaveGroup(this.group);
            } catch (IOException ignored) {
            }
        }
        this.socket.close();
        this.socket = null;
        this.group = null;
    }
    if (this.multicastLock != null && this.multicastLock.isHeld()) {
        this.multicastLock.release();
    }
    this.multicastLock = null;
}

@Override
public final Uri getUri() {
    switch (this.mode) {
        case 0:
            return this.uri;
        default:
            return this.uri;
    }
}

@Override
public final long open(DataSpec dataSpec) throws IOException {
    switch (this.mode) {
        case 0:
            this.uri = dataSpec.uri;
            String host = this.uri.getHost();
            int port = this.uri.getPort();
            if (port != -1) {
                try {
                    WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        // The lock lets the Wi-Fi interface deliver multicast packets to the app
                        // while the stream is open. Its tag differs between modes.
                        this.multicastLock = wifiManager.createMulticastLock("RtpDataSource");
                        this.multicastLock.setReferenceCounted(false);
                        this.multicastLock.acquire();
                    }
                    if (host != null && !host.isEmpty()) {
                        this.group = InetAddress.getByName(host);
                    }
                    // Created unbound so that setReuseAddress takes effect before bind; the null
                    // address is cast to pick that constructor.
                    this.socket = new MulticastSocket((SocketAddress) null);
                    this.socket.setReuseAddress(true);
                    this.socket.bind(new InetSocketAddress(port));
                    this.socket.setSoTimeout(8000);
                    if (this.group != null && this.group.isMulticastAddress()) {
                        this.socket.joinGroup(this.group);
                    }
                    transferStarted(dataSpec);
                    return C.LENGTH_UNSET;
                } catch (IOException e) {
                    // Frees whatever was acquired before the failure, then rethrows with the URI.
                    // The uri field stays set.
                    closeUdpSocket();
                    throw new IOException("Failed to open RTP socket for " + this.uri, e);
                }
            }
            throw new IOException("Invalid RTP URI (missing port): " + this.uri, null);
        default:
            this.uri = dataSpec.uri;
            String host2 = this.uri.getHost();
            int port2 = this.uri.getPort();
            if (port2 != -1) {
                try {
                    WifiManager wifiManager2 = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager2 != null) {
                        this.multicastLock = wifiManager2.createMulticastLock("UdpDataSource");
                        this.multicastLock.setReferenceCounted(false);
                        this.multicastLock.acquire();
                    }
                    if (host2 != null && !host2.isEmpty()) {
                        this.group = InetAddress.getByName(host2);
                    }
                    this.socket = new MulticastSocket((SocketAddress) null);
                    this.socket.setReuseAddress(true);
                    this.socket.bind(new InetSocketAddress(port2));
                    this.socket.setSoTimeout(8000);
                    if (this.group != null && this.group.isMulticastAddress()) {
                        this.socket.joinGroup(this.group);
                    }
                    transferStarted(dataSpec);
                    return C.LENGTH_UNSET;
                } catch (IOException e) {
                    closeSocket();
                    throw new IOException("Failed to open UDP socket for " + this.uri, e);
                }
            }
            throw new IOException("Invalid UDP URI (missing port): " + this.uri, null);
    }
}

@Override
public final int read(byte[] buffer, int offset, int length) throws IOException {
    switch (this.mode) {
        case 0:
            // A zero-length request returns at once without touching the socket. Leftover bytes
            // from the previous datagram are served before a new one is received.
            if (length == 0) {
                return 0;
            }
            if (this.packetStream != null && this.packetStream.available() > 0) {
                int bytesRead = this.packetStream.read(buffer, offset, length);
                if (bytesRead > 0) {
                    bytesTransferred(bytesRead);
                }
                return bytesRead;
            }
            DatagramPacket datagramPacket = new DatagramPacket(this.packetBuffer, this.packetBuffer.length);
            try {
                this.socket.receive(datagramPacket);
                int packetLength = datagramPacket.getLength();
                // Skip the RTP header (CSRC list and extension); fall back to the whole packet if it is malformed
                int payloadOffset = 0;
                // An RTP header is 12 fixed bytes plus 4 per CSRC, counted in the low 4 bits of
                // byte 0. Bits 6-7 must hold version 2, and bit 4 flags an extension whose 4-byte
                // header carries its length in 32-bit words at bytes 2-3. Example: byte 0 = 0x90
                // with an extension length of 1 gives 12 + 4 + 4 = 20. Shorter packets, or packets
                // not of version 2, are served whole.
                if (packetLength >= 12) {
                    byte firstByte = this.packetBuffer[0];
                    if (((firstByte & 192) >> 6) == 2) {
                        payloadOffset = 12 + ((firstByte & 15) * 4);
                        if ((firstByte & 16) != 0) {
                            if (packetLength < payloadOffset + 4) {
                                payloadOffset = 0;
                            } else {
                                payloadOffset += (((this.packetBuffer[payloadOffset + 3] & 255) | ((this.packetBuffer[payloadOffset + 2] & 255) << 8)) * 4) + 4;
                            }
                        }
                        if (payloadOffset > packetLength) {
                            payloadOffset = 0;
                        }
                    }
                }
                // A packet that is all header, such as a 12-byte one with no CSRCs, has no
                // payload, so the call returns 0 and the next call receives again.
                int payloadLength = packetLength - payloadOffset;
                if (payloadLength <= 0) {
                    return 0;
                }
                this.packetStream = new ByteArrayInputStream(this.packetBuffer, payloadOffset, payloadLength);
                int bytesRead = this.packetStream.read(buffer, offset, length);
                if (bytesRead > 0) {
                    bytesTransferred(bytesRead);
                }
                return bytesRead;
            } catch (IOException e) {
                // This includes the socket timeout, so 8 seconds without data ends the read with
                // an IOException.
                throw new IOException("Error receiving RTP packet from " + this.uri, e);
            }
        default:
            if (length == 0) {
                return 0;
            }
            if (this.packetStream != null && this.packetStream.available() > 0) {
                int bytesRead2 = this.packetStream.read(buffer, offset, length);
                if (bytesRead2 > 0) {
                    bytesTransferred(bytesRead2);
                }
                return bytesRead2;
            }
            DatagramPacket datagramPacket2 = new DatagramPacket(this.packetBuffer, this.packetBuffer.length);
            try {
                this.socket.receive(datagramPacket2);
                int packetLength2 = datagramPacket2.getLength();
                // Unlike mode 0, no header is removed. A zero-length datagram returns 0, and the
                // next call receives again.
                if (packetLength2 == 0) {
                    return 0;
                }
                this.packetStream = new ByteArrayInputStream(this.packetBuffer, 0, packetLength2);
                int bytesRead2 = this.packetStream.read(buffer, offset, length);
                if (bytesRead2 > 0) {
                    bytesTransferred(bytesRead2);
                }
                return bytesRead2;
            } catch (IOException e) {
                throw new IOException("Error receiving UDP packet from " + this.uri, e);
            }
    }
}
}
