// Stand-in for the Bukkit API (no registry serves it here): only the members the plug-in calls.
package org.bukkit.util;

public class Vector {
    /**
     * The fields are final with no setters, unlike Bukkit's Vector, whose setters change it in
     * place.
     */
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }
}
