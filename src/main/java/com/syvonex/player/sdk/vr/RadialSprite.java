package com.syvonex.player.sdk.vr;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Draws a texture region cut radially: only the part swept clockwise from 12 o'clock through the
 * given angle (0..360 degrees) is drawn, as triangles fanned from the centre.
 */
class RadialSprite {
    private static final int VERTEX_SIZE = 5;
    private static final float OCTANT = 45;

    private final TextureRegion region;
    /** One quad per octant, each a triangle whose last corner repeats. */
    private final float[] vertices = new float[8 * 4 * VERTEX_SIZE];
    private float color = Color.WHITE.toFloatBits();
    private float angle = 360;

    public RadialSprite(TextureRegion region) {
        this.region = region;
    }

    public void setColor(Color color) {
        this.color = color.toFloatBits();
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void draw(Batch batch, float x, float y, float width, float height) {
        int count = 0;
        // Within one octant the region's edge is straight, so a triangle covers the slice exactly.
        for (float from = 0; from < angle; from += OCTANT) {
            float to = Math.min(angle, from + OCTANT);
            count = vertex(count, x, y, width, height, 0.5f, 0.5f);
            count = edge(count, x, y, width, height, from);
            count = edge(count, x, y, width, height, to);
            count = edge(count, x, y, width, height, to);
        }
        if (count > 0) {
            batch.draw(region.getTexture(), vertices, 0, count);
        }
    }

    /** The point where the ray from the centre at the given angle leaves the region. */
    private int edge(int index, float x, float y, float width, float height, float degrees) {
        double radians = Math.toRadians(degrees);
        float dx = (float) Math.sin(radians);
        float dy = (float) Math.cos(radians);
        float reach = 0.5f / Math.max(Math.abs(dx), Math.abs(dy));
        return vertex(index, x, y, width, height, 0.5f + dx * reach, 0.5f + dy * reach);
    }

    /** Writes the vertex at fraction (fx, fy) of the region, from its bottom left corner. */
    private int vertex(int index, float x, float y, float width, float height, float fx, float fy) {
        vertices[index++] = x + fx * width;
        vertices[index++] = y + fy * height;
        vertices[index++] = color;
        vertices[index++] = region.getU() + fx * (region.getU2() - region.getU());
        vertices[index++] = region.getV2() + fy * (region.getV() - region.getV2());
        return index;
    }
}
