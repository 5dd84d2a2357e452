// Stand-in for libGDX Cardboard backend's CardBoardAndroidApplication: the host Activity.
// It sets up libGDX (app, graphics, files from the app's assets, input, a stand-in GPU), creates the
// listener and drives its frames as the viewer does: head view from the device's rotation, both eyes.
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * Nothing here ever calls listener.onCardboardTrigger, whereas the libGDX Cardboard backend
 * forwards the viewer's trigger press to it; a test has to call the screen's handler itself.
 */
public class CardBoardAndroidApplication extends Activity {
    /** Half the distance between the lenses, in metres: each eye's view is shifted by it. */
    private static final float HALF_IPD = 0.032f;
    private static final long FRAME_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float[] headView = new float[16];
    private final HeadTransform headTransform = new HeadTransform(headView);
    private final Eye leftEye = new Eye(Eye.Type.LEFT);
    private final Eye rightEye = new Eye(Eye.Type.RIGHT);
    private final Viewport viewport = new Viewport();
    private CardBoardApplicationListener listener;
    private InputProcessor inputProcessor;
    private boolean paused;

    /** Head tracking: the device's game rotation vector is the head's rotation in the scene. */
    private final SensorEventListener headTracker = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(headView, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            listener.onNewFrame(headTransform);
            drawEye(leftEye, HALF_IPD);
            drawEye(rightEye, -HALF_IPD);
            listener.onFinishFrame(viewport);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public void initialize(CardBoardApplicationListener listener, AndroidApplicationConfiguration config) {
        GdxNativesLoader.load();
        this.listener = listener;
        Matrix.setIdentityM(headView, 0);
        Gdx.app = stand(Application.class);
        Gdx.graphics = stand(Graphics.class);
        Gdx.files = stand(Files.class);
        Gdx.input = stand(Input.class);
        // GL calls go to a proxy that draws nothing and returns set values, where the real backend
        // renders through an OpenGL ES surface.
        Gdx.gl = Gdx.gl20 = stand(GL20.class);
        // The viewer's GL surface.
        setContentView(new View(this));
        listener.create();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        listener.resize(metrics.widthPixels, metrics.heightPixels);
    }

    private void drawEye(Eye eye, float offset) {
        float[] eyeView = eye.getEyeView();
        System.arraycopy(headView, 0, eyeView, 0, 16);
        eyeView[12] += offset;
        listener.onDrawEye(eye);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listener == null) {
            return;
        }
        if (paused) {
            listener.resume();
            paused = false;
        }
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (rotation != null) {
            sensorManager.registerListener(headTracker, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listener == null) {
            return;
        }
        handler.removeCallbacks(frame);
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(headTracker);
        listener.pause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener == null) {
            return;
        }
        handler.removeCallbacks(frame);
        listener.onRendererShutdown();
        listener.dispose();
        Mesh.clearAllMeshes(Gdx.app);
        Texture.clearAllTextures(Gdx.app);
        ShaderProgram.clearAllShaderPrograms(Gdx.app);
    }

    /** One object per libGDX interface; the GL20 one is the stand-in GPU (ints 1, booleans true). */
    private <T> T stand(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this::invoke));
    }

    private Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "getWidth": return getResources().getDisplayMetrics().widthPixels;
            case "getHeight": return getResources().getDisplayMetrics().heightPixels;
            // Always 0.016 s here; libGDX's Android graphics measures the time between frames.
            case "getDeltaTime": return FRAME_MS / 1000f;
            case "internal": return new Asset((String) args[0]);
            case "classpath": return new FileHandle((String) args[0], Files.FileType.Classpath) { };
            case "setInputProcessor": inputProcessor = (InputProcessor) args[0]; return null;
            case "getInputProcessor": return inputProcessor;
            case "glGetIntegerv": case "glGetShaderiv": case "glGetProgramiv":
                int name = (Integer) args[args.length - 2];
                boolean ok = name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS;
                ((IntBuffer) args[args.length - 1]).put(0, ok ? 1 : name == GL20.GL_MAX_TEXTURE_IMAGE_UNITS ? 16 : 0);
                return null;
        }
        Class<?> result = method.getReturnType();
        boolean gpu = method.getDeclaringClass() == GL20.class;
        if (result == int.class) return gpu ? 1 : 0;
        if (result == boolean.class) return gpu;
        if (result == float.class) return 0f;
        if (result == long.class) return 0L;
        return result == String.class ? "" : null;
    }

    /** An internal file: read from the app's assets. */
    private class Asset extends FileHandle {
        Asset(String path) {
            super(path, Files.FileType.Internal);
        }

        @Override
        public InputStream read() {
            try {
                return getAssets().open(path());
            } catch (IOException e) {
                throw new GdxRuntimeException("Error reading file: " + path(), e);
            }
        }
    }
}
