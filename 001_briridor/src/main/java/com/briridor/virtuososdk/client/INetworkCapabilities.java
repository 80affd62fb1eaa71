package com.briridor.virtuososdk.client;

/**
 * Interface that encapsulates the capabilities of the current network.
 */
public interface INetworkCapabilities {
    /**
     * These values match Android's NetworkCapabilities transport constants (cellular 0, Wi-Fi 1,
     * VPN 4). Keep them in step so they can be used interchangeably with the platform API.
     */
    int TRANSPORT_WIFI = 1;
    int TRANSPORT_CELLULAR = 0;
    int TRANSPORT_VPN = 4;

    /**
     * Queries whether this network has the given transport.
     * @param transport The transport being queried.
     * @return flag {@code true} if network has the transport and {@code false} otherwise.
     */
    boolean hasTransport(int transport);

    /**
     * Returns the transport type for the current network.
     */
    int getTransport();

    /**
     *  Determines whether the network is currently available or not.
     * @return flag {@code true} if network is available and {@code false} otherwise.
     */
    boolean isAvailable();

}
