// Stand-in for Google's AdMob mediation adapter: the app only names its class for the network
// extras of an ad request.
package com.google.ads.mediation.admob

class AdMobAdapter
