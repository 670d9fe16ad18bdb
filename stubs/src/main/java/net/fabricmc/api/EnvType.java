// Stand-in for Fabric Loader's side marker; see README.md.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
