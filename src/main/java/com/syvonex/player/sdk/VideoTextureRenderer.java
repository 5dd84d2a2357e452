/*
 * Renders video frames onto the surface by splitting it into a grid of 128-pixel blocks and
 * warping each block with its own 3x3 perspective matrix. Frames arrive through a SurfaceTexture
 * bound to an external OES texture; onFrameAvailable marks a frame pending, and draw consumes it,
 * draws every block and reports whether anything was drawn. Pan, tilt, zoom, roll and rotation
 * requests are queued as movements. The calcTansform runnable applies them in one batch to the
 * frame camera and recomputes every block matrix from the panorama camera. Geometry, index lists
 * and texture coordinates all use one column-major block order, and draw reads the matrices in
 * that same order.
 */
package com.syvonex.player.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.opengles.GL10;

class VideoTextureRenderer extends TextureSurfaceRenderer implements
		SurfaceTexture.OnFrameAvailableListener, MovementsHandler {
	private static final String TAG = "VideoTextureRenderer";
	private static final boolean DEBUG = false;

	/**
	 * Serves as the byte size of a float, and in the setup runnable also as a count of four in the
	 * array sizes.
	 */
	private static final int COUNT_OF_BYTES_FOR_FLOAT = 4;
	private static final int COUNT_OF_POINTS_TO_DESCRIBE_VERTEX = 3;
	private static final int COUNT_OF_VERTEXES_PER_BLOCK = 4;
	
	/**
	 * Holds six indices per block, each block's indices offset by four vertices per earlier block;
	 * it is the single-block drawOrder until setupVertexBuffer rebuilds it.
	 */
	private short[] fullDrawOrder;
	/**
	 * Two triangles per quad, 0-1-2 and 0-2-3, over the top-left, bottom-left, bottom-right,
	 * top-right vertex order that evaluateBlocksArray writes.
	 */
	private static short[] drawOrder = { 0, 1, 2, 0, 2, 3 }; // order to draw
																// vertices

	private Context ctx;
	private FloatBuffer vertexBuffer;
	private ShortBuffer drawListBuffer;
	private FloatBuffer textureBuffer;
	private static float squareSize = 1.0f;
	/**
	 * One full-surface quad in normalized device coordinates, three floats per vertex.
	 */
	private static float squareCoords[] = { -squareSize, squareSize, 0.0f,  
			-squareSize, -squareSize, 0.0f,  
			squareSize, -squareSize, 0.0f,  
			squareSize, squareSize, 0.0f }; 
	/**
	 * Static, so every instance reads this array and each instance's setup runnable replaces it;
	 * until then it holds the single quad.
	 */
	private static float blockCoordinates[] = squareCoords;
	/**
	 * Sixteen floats, four components for each of one block's four vertices; the setup runnable
	 * replaces it with sixteen floats per block.
	 */
	private float textureCoords[] = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f }; 
	/**
	 * textures[0] is the external OES texture the SurfaceTexture writes into; both names are
	 * generated and deleted together.
	 */
	private int[] textures = new int[2];

	private int shaderProgram;
	private SurfaceTexture videoTexture;
	/**
	 * Overwritten by getTransformMatrix on each consumed frame before it is uploaded to the
	 * shader.
	 */
	private float[] videoTextureTransform = {

	1f, 0, 0, -1f, 0, -1f, 0, -1f, 0, 0, 1f, 0, 0, 1f, 0, 1f

	};
	/**
	 * Guarded by this: set when a frame is signalled and cleared by draw.
	 */
	private boolean frameAvailable = false;

	/**
	 * Half the surface width in pixels, so moveX turns a drag of half the width into 1.0.
	 */
	private double widthMultiplier;
	private double heightMultiplier;
	/**
	 * True until the first drawn frame has set the viewport.
	 */
	private boolean adjustViewport = true;
	/**
	 * Integer division by BLOCK_SIZE, e.g. a 1080x1920 surface gives 8 by 15 blocks, 120 in all;
	 * leftover pixels still get drawn because the blocks are stretched over the whole clip space.
	 */
	private int countOfBlocksHor;
	private int countOfBlocksVer;
	private int totalCountOfBlocks;
	/**
	 * Nine floats per block in the order draw reads them; empty until the first matrix
	 * calculation.
	 */
	private float[] perspectiveTransformBuffer = {};
	/**
	 * Filled by the movement methods and drained by calcTansform; the concurrent queue lets
	 * callers add while the drain polls.
	 */
	private Queue<Movement> movements = new LinkedBlockingQueue<Movement>();
	/**
	 * Drains every pending movement before recomputing the matrices once, so a burst of gestures
	 * costs one recalculation. The casts rely on START_PAN, END_PAN and both rotation codes being
	 * posted only as CameraMovement objects, as the methods below do.
	 */
	private Runnable calcTansform = new Runnable() {
		@Override
		public void run() {
			Movement movement;
			while( (movement = movements.poll())  != null){
				if (movement.move==CameraCalibration.START_PAN){
					CameraMovement move = (CameraMovement) movement;
					frameCamera.startMovementFrom(move.x, move.y);
				}else if (movement.move==CameraCalibration.END_PAN){
					CameraMovement move = (CameraMovement) movement;
					frameCamera.endMovementAt(panoCamera.getNativeObj(),move.x, move.y);
				}else if (movement.move==CameraCalibration.ROTATION_MATRIX){
					CameraMovement move = (CameraMovement) movement;
					frameCamera.updateRotation(move.rotationMatrix, false,panoCamera.getNativeObj());
				}else if (movement.move==CameraCalibration.ROTATION_MATRIX_RESET){
					CameraMovement move = (CameraMovement) movement;
					frameCamera.updateRotation(move.rotationMatrix, true,panoCamera.getNativeObj());
				}
				else{
					// Pan, tilt, zoom and roll carry only a single delta.
					frameCamera.processMove(movement.move, movement.delta,panoCamera.getNativeObj());
				}
			}
			calculatePerspectiveTransformUsingBlocks();
		}
	};
	/**
	 * One-shot flag: only the very first frame, or the first frame after waitOnFrameAwailable,
	 * reaches the listener.
	 */
	private boolean onFrameAvailableSend = true;
	private OnFrameAvailableListener onFrameAvailableListener;
	/**
	 * panoCamera is built from the calibration alone and frameCamera also from the surface size;
	 * movements update frameCamera, and block matrices are computed from panoCamera against it.
	 */
	private CameraCalibration panoCamera;
	private CameraCalibration frameCamera;
	/**
	 * The last raw double matrices, which are copied to floats for GL.
	 */
	private double[] result;
	public VideoTextureRenderer(final Context context,
			SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight, String calibrationString,OnFrameAvailableListener onFrameAvailableListener) {
		super(surfaceTexture, surfaceWidth, surfaceHeight);
		
		this.fullDrawOrder = drawOrder;
		this.widthMultiplier = surfaceWidth * 0.5;
		this.heightMultiplier = surfaceHeight * 0.5;
		this.countOfBlocksHor = surfaceWidth / BLOCK_SIZE;
		this.countOfBlocksVer = surfaceHeight / BLOCK_SIZE;
		this.onFrameAvailableListener = onFrameAvailableListener;
		totalCountOfBlocks = countOfBlocksHor * countOfBlocksVer;
		ctx = context;
		panoCamera = new CameraCalibration(calibrationString);
		frameCamera = new CameraCalibration(calibrationString,surfaceWidth, surfaceHeight);
		
		// Assigned to the inherited runnable field; rebuilds block positions, the index list and
		// texture coordinates for the whole grid and computes the first block matrices, e.g. 120
		// blocks give 1440 position floats and 1920 texture floats.
		this.runnable = new Runnable() {
			@Override
			public void run() {
				textureCoords = new float[totalCountOfBlocks
						* COUNT_OF_BYTES_FOR_FLOAT * COUNT_OF_VERTEXES_PER_BLOCK];
				blockCoordinates = new float[totalCountOfBlocks
						* COUNT_OF_BYTES_FOR_FLOAT
						* COUNT_OF_POINTS_TO_DESCRIBE_VERTEX];
				// Positions span -1 to 1 on both axes.
				evaluateBlocksArray(countOfBlocksHor, countOfBlocksVer, -1.0f,
						1.0f, blockCoordinates);

				setupVertexBuffer();

				evaluateTextureArray(countOfBlocksHor, countOfBlocksVer, 0.0f,
						1.0f, 0.0f, 1.0f, textureCoords);
				calculatePerspectiveTransformUsingBlocks();

				ByteBuffer bb = ByteBuffer
						.allocateDirect(textureCoords.length * 4);
				bb.order(ByteOrder.nativeOrder());
				textureBuffer = bb.asFloatBuffer();
				textureBuffer.put(textureCoords);
				textureBuffer.position(0);

			}

		};

	}

	@Override
	protected boolean draw() {
		// Shares the lock with onFrameAvailable, so a frame signalled during the update sets the
		// flag again after it is cleared.
		synchronized (this) {
			// While paused the texture is refreshed on every call even without a new frame;
			// otherwise returning false reports that nothing was drawn.
			if (frameAvailable || isPaused) {
				videoTexture.updateTexImage();
				videoTexture.getTransformMatrix(videoTextureTransform);
				frameAvailable = false;
			} else {
				return false;
			}
		}

		if (adjustViewport)
			adjustViewport();

		// Red with zero alpha; pixels that no block covers keep this value.
		GLES20.glClearColor(1.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// Block (hor, ver) counts ver from the top row, because evaluateBlocksArray writes each
		// column top-down.
		for (int hor = 0; hor < countOfBlocksHor; hor++) {
			for (int ver = 0; ver < countOfBlocksVer; ver++) {
				GLES20.glUseProgram(shaderProgram);
				int vSamplerHandle = GLES20
						.glGetUniformLocation(shaderProgram, SAMPLER_TEXTURE);
				int vTextureCoordinatesHandle = GLES20.glGetAttribLocation(
						shaderProgram, VERTEX_TEXTURE_COORDINATE);
				int vPositionHandle = GLES20.glGetAttribLocation(
						shaderProgram, ATTRIBUTE_VERTEX_POSITION);
				int vTextureTransform = GLES20.glGetUniformLocation(
						shaderProgram, TEXTURE_TRANSFORM);
				int vMatrix = GLES20.glGetUniformLocation(shaderProgram, MATRIX_TRANSFORM);

				GLES20.glEnableVertexAttribArray(vPositionHandle);
				// Both attribute pointers span all blocks' data; the index slice chosen below
				// picks this block's four vertices.
				GLES20.glVertexAttribPointer(vPositionHandle,
						COUNT_OF_POINTS_TO_DESCRIBE_VERTEX, GLES20.GL_FLOAT,
						false,
						COUNT_OF_POINTS_TO_DESCRIBE_VERTEX
								* COUNT_OF_BYTES_FOR_FLOAT, vertexBuffer);

				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
						textures[0]);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glUniform1i(vSamplerHandle, 0);

				GLES20.glEnableVertexAttribArray(vTextureCoordinatesHandle);
				GLES20.glVertexAttribPointer(vTextureCoordinatesHandle, 4,
						GLES20.GL_FLOAT, false, 0, textureBuffer);

				GLES20.glUniformMatrix4fv(vTextureTransform, 1, false,
						videoTextureTransform, 0);

				// Nine floats per block in column-major block order, e.g. with 15 rows, hor 2 and
				// ver 3 is block 33 and starts at float 297.
				int startIndex = (ver + (countOfBlocksVer * hor)) * 9;
				// Transpose is true because each matrix is stored row by row.
				GLES20.glUniformMatrix3fv(vMatrix, 1, true,
						perspectiveTransformBuffer, startIndex);

				// For block 33 this loads indices 132, 133, 134, 132, 134, 135.
				changeDrawListBuffer(hor, ver);
				
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length,
						GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

				GLES20.glDisableVertexAttribArray(vPositionHandle);
				GLES20.glDisableVertexAttribArray(vTextureCoordinatesHandle);
			}
		}
		return true;
	}

	@Override
	protected void initGLComponents() {
		setupVertexBuffer();
		setupTexture(ctx);
		loadShaders();
	}

	@Override
	protected void deinitGLComponents() {
		GLES20.glDeleteTextures(textures.length, textures, 0);
		GLES20.glDeleteProgram(shaderProgram);
		videoTexture.release();
		videoTexture.setOnFrameAvailableListener(null);
	}

	@Override
	protected void startRecordingInternal(File mediaFile) {
	}

	@Override
	protected void stopRecordingInternal() {
	}

	@Override
	protected void record(long time) {
	}

	@Override
	public long getRecordingDuration() {
		return 0;
	}

	public void calculatePerspectiveTransformUsingBlocks() {

		// Returns nine values per block; the float buffer is replaced as a whole on each call
		// rather than updated in place.
		result = panoCamera.calculateTransformMatrixByBlock(frameCamera, surfaceWidth,
				surfaceHeight, countOfBlocksHor, countOfBlocksVer);
		perspectiveTransformBuffer = new float[result.length];
		for (int i = 0; i < result.length; i++) {
			perspectiveTransformBuffer[i] = (float) result[i];
		}
	}

	public void checkGlError(String op) {
		int error;
		// glGetError returns one flag per call, so the loop drains and logs every pending error.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
		}
	}

	@Override
	public int displayLogo(Bitmap logo, PointF position, PointF size) {
		throw new IllegalStateException("This method is not implemented");
	}

	@Override
	public void hideLogo(int id) {
		throw new IllegalStateException("This method is not implemented");
	}

	@Override
	public SurfaceTexture getVideoTexture() {
		return videoTexture;
	}

	@Override
	public double getCurrentZoom() {
		throw new IllegalStateException("This method is not implemented");
	}

	@Override
	public int getVideoWidth() {
		throw new IllegalStateException("This method is not implemented");
	}

	@Override
	public int getVideoHeight() {
		throw new IllegalStateException("This method is not implemented");
	}

	@Override
	public void waitOnFrameAwailable() {
		// Re-arms the one-shot listener notification.
		onFrameAvailableSend = true;
	}

	@Override
	public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
		this.onFrameAvailableListener = listener;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {

		synchronized (this) {
			frameAvailable = true;
		}
		if (onFrameAvailableSend) {
			onFrameAvailableSend = false;
			onFrameAvailableListener.onFrameAvailable();
		}

	}

	private void adjustViewport() {

		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);


		adjustViewport = false;

	}

	private void changeDrawListBuffer(int hor, int ver) {
		// Six shorts, allocated on first use and reused for every block.
		if (drawListBuffer == null) {
			ByteBuffer dlb = ByteBuffer
					.allocateDirect(drawOrder.length * 2);
			dlb.order(ByteOrder.nativeOrder());
			drawListBuffer = dlb.asShortBuffer();
		}
		drawListBuffer.clear();
		if (fullDrawOrder.length > 0) {
			// Block index times six, the same block index draw uses for the matrix.
			int offset = (hor * countOfBlocksVer + ver)
					* drawOrder.length;
			try {
				// copyOfRange throws only when offset is past the array end; a range that runs
				// past the end is padded with zeros.
				short[] part = Arrays.copyOfRange(fullDrawOrder, offset,
						offset + drawOrder.length);
				drawListBuffer.put(part);
				drawListBuffer.position(0);
			} catch (ArrayIndexOutOfBoundsException e) {
				// The buffer keeps its earlier indices here, since clear() resets only position
				// and limit.
				Log.w(TAG,"ArrayIndexOutOfBounds. Offset:" +offset+".Length"+fullDrawOrder.length);
			}
		}
	}

	/**
	 * Writes four vertices per block, columns left to right and each column from the top row down;
	 * for 8 columns from -1 to 1 the step is 0.25 and column 2 spans x from -0.5 to -0.25, all at
	 * z 1.
	 */
	private void evaluateBlocksArray(int blocksHor, int blocksVer, float min,
			float max, float[] destArray) {
		float stepHor = (max - min) / blocksHor;
		float stepVer = (max - min) / blocksVer;
		int arrayPosition = 0;
		for (int hor = 0; hor < blocksHor; hor++) {
			for (int ver = blocksVer - 1; ver >= 0; ver--) {
				float xMin = hor * stepHor + min;
				float yMin = ver * stepVer + min;
				float zMin = 1.0f;
				destArray[arrayPosition++] = xMin;
				destArray[arrayPosition++] = yMin + stepVer;
				destArray[arrayPosition++] = zMin;

				destArray[arrayPosition++] = xMin;
				destArray[arrayPosition++] = yMin;
				destArray[arrayPosition++] = zMin;

				destArray[arrayPosition++] = xMin + stepHor;
				destArray[arrayPosition++] = yMin;
				destArray[arrayPosition++] = zMin;

				destArray[arrayPosition++] = xMin + stepHor;
				destArray[arrayPosition++] = yMin + stepVer;
				destArray[arrayPosition++] = zMin;
			}
		}
	}

	// every block gets the full texture range; the per-block perspective
	// matrix selects the visible part
	private void evaluateTextureArray(int blocksHor, int blocksVer, float xMin,
			float xMax, float yMin, float yMax, float[] destArray) {
		// Each block gets the same corners; r = 1 acts as the homogeneous coordinate for the 3x3
		// block matrix and q = 1 lets the 4x4 texture transform apply its translation.
		float stepHor = xMax - xMin;
		float stepVer = yMax - yMin;
		float zMin = 1.0f;
		float Q = 1.0f;
		int arrayPosition = 0;
		for (int hor = 0; hor < blocksHor; hor++) {
			for (int ver = 0; ver < blocksVer; ver++) {
				destArray[arrayPosition++] = xMin;
				destArray[arrayPosition++] = yMin + stepVer;
				destArray[arrayPosition++] = zMin;
				destArray[arrayPosition++] = Q;

				destArray[arrayPosition++] = xMin;
				destArray[arrayPosition++] = yMin;
				destArray[arrayPosition++] = zMin;
				destArray[arrayPosition++] = Q;

				destArray[arrayPosition++] = xMin + stepHor;
				destArray[arrayPosition++] = yMin;
				destArray[arrayPosition++] = zMin;
				destArray[arrayPosition++] = Q;

				destArray[arrayPosition++] = xMin + stepHor;
				destArray[arrayPosition++] = yMin + stepVer;
				destArray[arrayPosition++] = zMin;
				destArray[arrayPosition++] = Q;
			}
		}
	}

	/**
	 * Compiles and links the program; a failed link is only logged, and shaderProgram keeps the
	 * handle.
	 */
	private void loadShaders() {
		// prepare shaders and OpenGL program
		int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vertexShader, vertexShaderCode);
		GLES20.glCompileShader(vertexShader);
		checkGlError("Vertex shader compile");

		int pixelShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(pixelShader, fragmentShaderCode);
		GLES20.glCompileShader(pixelShader);
		checkGlError("Pixel shader compile");

		shaderProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(shaderProgram, vertexShader);
		GLES20.glAttachShader(shaderProgram, pixelShader);
		GLES20.glLinkProgram(shaderProgram);
		checkGlError("Shader program compile");

		int[] status = new int[1];
		GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			String error = GLES20.glGetProgramInfoLog(shaderProgram);
			Log.e("SurfaceTest", "Error while linking program:\n" + error);
		}
	}

	@Override
	public void move(double x, double y) {
		// Queues a pan, then a tilt.
		moveX(x);
		moveY(y);
	}

	@Override
	public void move(double[] rotationMatrix, boolean back) {
		// back picks the reset variant of the rotation update.
		if (back) {
			movements.add(new CameraMovement(CameraCalibration.ROTATION_MATRIX_RESET, rotationMatrix));
		} else {
			movements.add(new CameraMovement(CameraCalibration.ROTATION_MATRIX, rotationMatrix));
		}
		performMove();
	}

	@Override
	public void moveFrom(double x, double y) {
		Log.d(TAG, "MoveFrom:" + x + "|" + y);
		movements.add(new CameraMovement(CameraCalibration.START_PAN, x, y));
		performMove();
	}

	@Override
	public void moveTo(double x, double y) {
		Log.d(TAG, "MoveTo:" + x + "|" + y);
		movements.add(new CameraMovement(CameraCalibration.END_PAN, x, y));
		performMove();
	}

	@Override
	public void moveX(double x) {
		// E.g. width 1080 and a 54-pixel drag give 0.1.
		double value = x / widthMultiplier;
		movements.add(new Movement(CameraCalibration.PAN, value));
		performMove();
		
	}

	@Override
	public void moveY(double y) {
		double value = y / heightMultiplier;
		movements.add(new Movement(CameraCalibration.TILT, value));
		performMove();
	}

	@Override
	public void zoom(double delta) {
		
		movements.add(new Movement(CameraCalibration.ZOOM, delta));
		performMove();
	}

	@Override
	public void zoom(double x, float focusX, float focusY) {
		
	}

	@Override
	public void roll(double r) {
		movements.add(new Movement(CameraCalibration.ROLL, r));
		performMove();

	}
	private void setupVertexBuffer() {
		// Draw list buffer
		fullDrawOrder = new short[drawOrder.length*totalCountOfBlocks];

		for (int i = 0; i < totalCountOfBlocks; i++) {
			for (int j = 0; j < drawOrder.length; j++) {
				fullDrawOrder[(drawOrder.length * i) + j] = (short) (drawOrder[j] + i
						* COUNT_OF_VERTEXES_PER_BLOCK);
			}
		}

		// GL reads client arrays from direct buffers in native byte order, hence allocateDirect
		// and nativeOrder.
		ByteBuffer dlb = ByteBuffer.allocateDirect(blockCoordinates.length * 4);
		dlb.order(ByteOrder.nativeOrder());

		vertexBuffer = dlb.asFloatBuffer();
		vertexBuffer.put(blockCoordinates);
		vertexBuffer.position(0);
	}

	// the pending movements are applied by the render loop
	private synchronized void performMove() {
		// Repeated calls only set the same runnable again; the queue keeps every movement until
		// the drain.
		runnable = calcTansform;
	}
	/**
	 * Copies the current textureCoords into a direct buffer, creates the external texture with
	 * linear filtering and wraps textures[0] in the SurfaceTexture whose frames this class listens
	 * for.
	 */
	private void setupTexture(Context context) {
		ByteBuffer texturebb = ByteBuffer
				.allocateDirect(textureCoords.length * 4);
		texturebb.order(ByteOrder.nativeOrder());

		textureBuffer = texturebb.asFloatBuffer();
		textureBuffer.put(textureCoords);
		textureBuffer.position(0);

		// Generate the actual texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenTextures(textures.length, textures, 0);
		checkGlError("Texture generate");

		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		checkGlError("Texture bind");

		videoTexture = new SurfaceTexture(textures[0]);
		videoTexture.setOnFrameAvailableListener(this);
	}

	/**
	 * Passes positions through unchanged and applies the SurfaceTexture matrix to the texture
	 * coordinate.
	 */
	private static final String vertexShaderCode =
	"attribute vec4 vPosition;" + "attribute vec4 vTexCoordinate;"
			+ "uniform mat4 textureTransform;" + "varying vec3 v_TexCoordinate;"
			+ "void main() { "
			+ "v_TexCoordinate = (textureTransform * vTexCoordinate).xyz;"
			+ "   gl_Position = vPosition;" + "}";

	/**
	 * Applies the block matrix, divides x and y by z, and outputs transparent black wherever the
	 * result leaves the 0.0001 to 1 range on either axis.
	 */
	private static final String fragmentShaderCode =
	"#extension GL_OES_EGL_image_external : require\n" +
			"precision highp float;" +
			// Notre texture
			"uniform samplerExternalOES texture;" + 
			
			"uniform mat3 texm;" +
			// Entrée provenant du vertex shader
			"varying vec3 v_TexCoordinate;" + "void main () {"
			+ "vec3 texCoord =   texm * v_TexCoordinate; " 
			+ "vec2 oTexCoord = vec2(texCoord.x/texCoord.z, texCoord.y/texCoord.z);"
			// Formule de la couleur
			+ "if (!all(equal(clamp(oTexCoord, vec2(0.0001,0.0001), vec2(1.0,1.0)), oTexCoord)))\n"
			+ "      gl_FragColor = vec4(0,0,0,0);\n" + "   else\n"
			+ "      gl_FragColor = texture2D(texture, oTexCoord);\n" +
			"}";

	/**
	 * Block edge length in pixels, used only to derive the grid size.
	 */
	private static final int BLOCK_SIZE = 128;

	private static final String ATTRIBUTE_VERTEX_POSITION = "vPosition";
	private static final String VERTEX_TEXTURE_COORDINATE = "vTexCoordinate";
	private static final String MATRIX_TRANSFORM = "texm";
	private static final String TEXTURE_TRANSFORM = "textureTransform";
	private static final String SAMPLER_TEXTURE = "texture";
}
