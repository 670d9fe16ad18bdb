// Stand-in for the game's connect screen (class_412): records one connection attempt as plain state; see stubs/README.
package net.minecraft;

public class class_412 {
    /** Address the attempt was started with, as the player would type it ("host" or "host:port"). */
    public final String address;
    /** Set by the caller to drop the attempt. */
    public boolean cancelled;
    /** Why the attempt failed, or null while it has not; set by the stand-in host. */
    public String failure;

    private class_412(String address) {
        this.address = address;
    }

    /** Starts connecting the client to the address; here it only records the attempt. */
    public static class_412 method_36877(class_310 client, String address) {
        return new class_412(address);
    }
}
