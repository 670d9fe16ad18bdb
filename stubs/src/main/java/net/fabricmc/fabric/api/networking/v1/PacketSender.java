// Stand-in for Fabric API's packet sender handed to connection callbacks (nothing here calls it); see README.md.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
