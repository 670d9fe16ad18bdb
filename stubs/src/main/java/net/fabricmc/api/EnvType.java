// Stand-in for Fabric Loader's side marker; see stubs/README.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
