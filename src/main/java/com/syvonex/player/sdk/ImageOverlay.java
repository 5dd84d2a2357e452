package com.syvonex.player.sdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap drawn as a quad in normalized device coordinates, where both axes run from -1 to 1.
 */
class ImageOverlay  {

    private final static String TAG = ImageOverlay.class.getSimpleName();

    FloatBuffer logoVertexBuffer;
    FloatBuffer logoTextureBuffer;
    private final static float MIN_WIDTH = -1;
    private final static float MIN_HEIGHT = -1;
    private final static float MAX_WIDTH = 1;
    private final static float MAX_HEIGHT = 1;

    private final float [] logoCoordinates = {
             0.5f, 1.0f, 0.0f,   // top left
             0.5f, 0.65f, 0.0f,  // bottom left
             0.5f + 0.3f,  0.65f, 0.0f, // bottom right
             0.5f + 0.3f, 1.0f, 0.0f  // top right
    };

    /**
     * Eight pairs, as the texture buffer below is built from the whole array.
     */
    private float [] logoTextureCoords ={
            0.0f, 1.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
    };

    final Bitmap bitmap;

    private final float widthAspect;
    private final float heightAspect;
    private final PointF topLeftNormalized;

    /**
     * @param bitmap the real source image.
     * @param topLeft normalized top left corner of image. When replace corner of image on plain all real coordinates are (-1; 1).
     * So:
     *  logoTopLeft(0.1f, 0.0f) is setting on screen from (-1 + 0.1 * 2; 1)
     * @param width normalized width of image. When replace corner of image on plain all real coordinates are (-1; 1).
     * So:
     * logo with widht = 0.1 will have width * 1/10 of all screen
     *
     * @param height normalized height of image. When replace corner of image on plain all real coordinates are (-1; 1).
     * So:
     * logo with height = 0.1 will have height * 1/10 of all screen
     * */
    ImageOverlay(Bitmap bitmap, PointF topLeft, float width, float height) {
        Utils.checkNotNull(bitmap, "bitmap");
        Utils.checkNotNull(topLeft, "topLeft");

        this.bitmap = bitmap;
        // Only values above 1 are rejected; negative corners pass and are clamped to -1 in
        // changeBuffer.
        if (topLeft.x > 1 || topLeft.y > 1) {
            throw new IllegalArgumentException("Logo top left corner is outside of the window:" + topLeft);
        }
        float aspectRatio = (float)bitmap.getWidth()/bitmap.getHeight();

        // Also rejects NaN, which a 0/0 division from an empty bitmap yields.
        if (!(aspectRatio > 0)) {
            throw new IllegalArgumentException("Aspect ratio is incorrect:" + aspectRatio);
        }

        // Sizes double because the device range is 2 wide: width 0.1 gives 0.2.
        this.widthAspect = width * 2;
        this.heightAspect = height * 2;

        // Maps 0..1 to -1..1 for x and 1..-1 for y, so topLeft (0.1, 0) gives (-0.8, 1).
        float left = -1 + topLeft.x * 2;
        float top = 1 - topLeft.y * 2;

        Log.d(TAG, "ImageOverlay. x:" + left + ", y: " + top
        + ", width:" + width + ", height " + height);

        // changeBuffer takes y as the bottom edge, so the top is lowered by the height.
        this.topLeftNormalized  = new PointF(left, top - heightAspect);

        changeBuffer();
    }

    /**
     * Clamps the corner so the quad stays on screen, then rebuilds both direct float buffers.
     */
    private void changeBuffer() {

        // Recalculate Overlay coordinates
        if(topLeftNormalized.x < MIN_WIDTH){
            topLeftNormalized.x = MIN_WIDTH;
        }

        if(heightAspect < 2){
            if(topLeftNormalized.y < MIN_HEIGHT){
                topLeftNormalized.y = MIN_HEIGHT;
            }
        }else{
            // Used only when the height covers the whole screen or more; heightAspect 3 gives dif
            // 0.5 and y -1.5, centring the quad.
            float dif = (heightAspect-2)/2;
            topLeftNormalized.y = -1 - dif;
        }

        // Pulls the quad left so its right edge does not pass 1.
        if(topLeftNormalized.x + widthAspect > MAX_WIDTH ){
            topLeftNormalized.x = MAX_WIDTH - widthAspect;
        }

        if(heightAspect < 1){
            if(topLeftNormalized.y + heightAspect > MAX_HEIGHT ){
                topLeftNormalized.y = MAX_HEIGHT - heightAspect;
            }
        }else{
            if(topLeftNormalized.y + heightAspect > MAX_HEIGHT ){
                topLeftNormalized.y = MAX_HEIGHT - heightAspect;
            }
        }

        // Vertex order is top left, bottom left, bottom right, top right, with y the bottom edge
        // and y plus height the top edge.
        logoCoordinates[0] = topLeftNormalized.x;
        logoCoordinates[1] = topLeftNormalized.y + heightAspect;

        logoCoordinates[3] = topLeftNormalized.x;
        logoCoordinates[4] = topLeftNormalized.y ;

        logoCoordinates[6] = topLeftNormalized.x + widthAspect;
        logoCoordinates[7] = topLeftNormalized.y ;

        logoCoordinates[9] = topLeftNormalized.x + widthAspect;
        logoCoordinates[10] = topLeftNormalized.y + heightAspect;

        // 4 bytes per float
        ByteBuffer bb = ByteBuffer.allocateDirect(logoCoordinates.length * 4);
        // Native byte order lets OpenGL read the floats as they are.
        bb.order(ByteOrder.nativeOrder());
        logoVertexBuffer = bb.asFloatBuffer();
        logoVertexBuffer.put(logoCoordinates);
        ((Buffer) logoVertexBuffer).position(0);

        bb = ByteBuffer.allocateDirect(logoTextureCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        logoTextureBuffer = bb.asFloatBuffer();
        logoTextureBuffer.put(logoTextureCoords);
        ((Buffer) logoTextureBuffer).position(0);
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageOverlay that = (ImageOverlay) o;

        if (Float.compare(that.heightAspect, heightAspect) != 0) return false;
        if (Float.compare(that.widthAspect, widthAspect) != 0) return false;
        if (!bitmap.equals(that.bitmap)) return false;
        return topLeftNormalized.equals(that.topLeftNormalized);

    }

    @Override
    public int hashCode() {
        int result = bitmap.hashCode();
        // Turning +0 into 0 keeps the hash matching Float.compare in equals.
        result = 31 * result + (heightAspect != +0.0f ? Float.floatToIntBits(heightAspect) : 0);
        result = 31 * result + topLeftNormalized.hashCode();
        result = 31 * result + (widthAspect != +0.0f ? Float.floatToIntBits(widthAspect) : 0);
        return result;
    }
}
