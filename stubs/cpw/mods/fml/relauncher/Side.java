// Stand-in for the host: FML's side marker.
package cpw.mods.fml.relauncher;

public enum Side {
    SERVER
}
