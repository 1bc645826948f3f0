/*
 * Handles connectivity change broadcasts. Once HttpDns is initialized, it refreshes the network
 * stack and clears the DNS cache together with its pending expiry tasks.
 */
package com.tencent.msdk.dns.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.msdk.dns.base.NetworkStack;
import com.tencent.msdk.dns.base.logging.Logger;

public final class NetworkChangeReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    Logger.debug("Network change.");
    if (!HttpDns.isInitialized()) {
      return;
    }
    NetworkStack.refreshStack();
    DnsCache.clear();
  }
}
