// Stand-in for the core framework's CommonHttpManager: the base class of the library's
// PopupTrackingHttpManager. The library calls nothing on it.
package com.igaworks.net;

public class CommonHttpManager {
}
