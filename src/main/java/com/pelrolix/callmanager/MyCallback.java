/*
 * Network callback that makes each network it hears about the default for the whole process. When
 * a network becomes available, it logs the SIP server address as resolved on that network, then
 * binds the process to it. A change of link properties binds the process again. The other
 * callbacks only log.
 */
package com.pelrolix.callmanager;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.UnknownHostException;

class MyCallback extends ConnectivityManager.NetworkCallback
{
    static String TAG="MyCallback";

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        try {
            // A failed lookup is only printed; the binding below still happens.
            Log.i(TAG, "onAvailable network : " + network.getByName(Receiver.getInstance().engine().m_clsSetup.m_strSipServerIp));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Later sockets and lookups of the process go through this network until the process is
        // bound to another; the logged result is false when binding fails.
        boolean bResult = ConnectivityManager.setProcessDefaultNetwork(network);
        Log.i(TAG, "setProcessDefaultNetwork : " + bResult);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        Log.i(TAG, "onCapabilitiesChanged network: " + network + ", networkCapabilities: " + networkCapabilities);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
        Log.i(TAG, "onLosing network: " + network + ", maxMsToLive: " + maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.i(TAG, "onLost network: " + network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
        Log.i(TAG, "onLinkPropertiesChanged network: " + network + ", linkProperties: " + linkProperties);

        boolean bResult = ConnectivityManager.setProcessDefaultNetwork(network);
        Log.i(TAG, "setProcessDefaultNetwork : " + bResult);
    }


}
