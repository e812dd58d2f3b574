package com.solvenix.mileagetracker.data;

/**
 * A 3D vector of floats. The operations return new vectors and leave this one unchanged.
 */
public class FloatVector {
    public final float x;
    public final float y;
    public final float z;

    public FloatVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Same direction with length 1; a zero vector stays zero.
     */
    public FloatVector toUnit() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length == 0) {
            return this;
        }
        return new FloatVector(x / length, y / length, z / length);
    }

    public FloatVector add(FloatVector v) {
        return new FloatVector(x + v.x, y + v.y, z + v.z);
    }

    /**
     * This plus v scaled, e.g. a point moved a distance along a unit direction.
     */
    public FloatVector add(FloatVector v, float scale) {
        return new FloatVector(x + v.x * scale, y + v.y * scale, z + v.z * scale);
    }

    /**
     * Cross product of this with (vx, vy, vz).
     */
    public FloatVector cross(float vx, float vy, float vz) {
        return new FloatVector(y * vz - z * vy, z * vx - x * vz, x * vy - y * vx);
    }
}
