// Stand-in for Architectury's NetworkManager, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.networking;

public class NetworkManager {
}
