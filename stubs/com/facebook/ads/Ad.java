// Stand-in for Facebook Audience Network's Ad, written for this app: the plain type that
// listener callbacks receive (here always the AdView stand-in).
package com.facebook.ads;

public interface Ad {
}
