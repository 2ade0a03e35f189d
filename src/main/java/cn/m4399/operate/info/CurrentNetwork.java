/*
 * Holds the network type and name that DeviceJson writes as its currentNet object; both are fixed
 * at construction.
 */
package cn.m4399.operate.info;

/**
 * The current network as the device JSON names it: its type and name.
 */
public class CurrentNetwork {
    private final String type;
    private final String name;

    public CurrentNetwork(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
