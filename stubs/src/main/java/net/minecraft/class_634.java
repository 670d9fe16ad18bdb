// Stand-in for the game's play network handler (class_634): the client end of the connection to the in-process server (host.server.ValtetecCore); see README.md.
package net.minecraft;

import host.server.CoreWorld;
import host.server.ValtetecCore;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Created by the connect stand-in (class_412) on join. What the client sends reaches the server at
 * once; the server's replies wait in an inbox until the connection's next tick(), which the host
 * runs once a game tick after the queued tasks and before the end-of-tick callbacks, and are given
 * to the receivers there, on the game thread. A reply sent while delivering waits for the next tick.
 */
public class class_634 {
    private final class_310 client;
    private final ValtetecCore server;
    private final Queue<byte[]> inbox = new ConcurrentLinkedQueue<>();

    public class_634(class_310 client, ValtetecCore server) {
        this.client = client;
        this.server = server;
    }

    /** The server at the other end. */
    public ValtetecCore server() {
        return server;
    }

    public boolean serverHasChannel(class_2960 channel) {
        return server.hasChannel(channel);
    }

    /** A payload on the server's one channel (canSend has checked that it is registered). */
    public void sendToServer(byte[] bytes) {
        inbox.addAll(server.receive(bytes));
    }

    /** A command typed in chat that is not a client command, run by the server (its commands: host.server.CoreWorld). */
    public void sendCommand(String command) {
        CoreWorld.command(client, server, command);
    }

    /**
     * One game tick of the connection: the server learns where the player is (the game's movement
     * packets) and ticks, then what it sent before and during this tick is delivered.
     */
    public void tick() {
        if (client.field_1724 != null) {
            server.dialogues().move(client.field_1724.x, client.field_1724.y, client.field_1724.z);
        }
        server.tick();
        inbox.addAll(server.takeSent());
        for (int count = inbox.size(); count > 0 && client.method_1562() == this; count--) {
            ClientPlayNetworking.receive(ValtetecCore.CHANNEL, inbox.poll());
        }
    }
}
