// Stand-in for the IGAWorks SDK's DeferredLinkListener: receives a deferred deep link.
package com.igaworks.interfaces;

public interface DeferredLinkListener {
	void onReceiveDeeplink(String link);
}
