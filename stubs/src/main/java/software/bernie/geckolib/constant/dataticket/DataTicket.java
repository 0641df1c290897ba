// Stand-in for GeckoLib's DataTicket, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.constant.dataticket;

public record DataTicket<D>(String id, Class<? extends D> objectType) {
}
