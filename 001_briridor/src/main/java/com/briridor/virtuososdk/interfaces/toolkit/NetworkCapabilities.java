/*
 * Holds a fixed snapshot of four network flags (cellular, wifi, VPN, availability) and answers
 * transport queries from them. hasTransport checks one transport code at a time, getTransport
 * picks a single code by priority, and isAvailable returns a flag that is stored separately from
 * the transport flags.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.client.INetworkCapabilities;

public class NetworkCapabilities implements INetworkCapabilities {

    private final boolean cell;
    private final boolean wifi;
    private final boolean vpn;
    private final boolean available;

    /**
     * Package-private, so instances are built only from within this package; the four flags are
     * final and never change afterwards.
     */
    NetworkCapabilities(boolean cell, boolean wifi, boolean vpn, boolean available) {
        this.cell = cell;
        this.wifi = wifi;
        this.vpn = vpn;
        this.available = available;
    }

    // transport types: 0 = cellular, 1 = wifi, 4 = vpn
    @Override
    public boolean hasTransport(int transportType) {
        switch (transportType) {
            case 1:
                return this.wifi;
            case 4:
                return this.vpn;
            case 0:
                return this.cell;
        }
        // Any code other than 0, 1 or 4 reaches here and reports false.
        return false;
    }

    @Override
    public int getTransport() {
        // this order establishes the 'priorities' if multiple transports are available
        if(this.vpn) {
            return 4;
        } else if (this.wifi) {
            return 1;
        } else if (this.cell) {
            return 0;
        }
        // With all three transport flags false the result is -1, even if available is true; e.g.
        // (false, true, true, false) yields 4.
        return -1;
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }
}
