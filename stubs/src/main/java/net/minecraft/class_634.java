// Stand-in for the game's play network handler (class_634): present while connected to a server; see stubs/README.
package net.minecraft;

public class class_634 {
}
