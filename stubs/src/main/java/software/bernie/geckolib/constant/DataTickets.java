// Stand-in for GeckoLib's DataTickets, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.constant;

public class DataTickets {
}
